/*
 * Stand-in for sun.audio.AudioPlayer, the shared sound-mixer of JDK 8 and earlier
 * (removed from later JDKs). Only what neat.system.graphics.AudioStreamPlayer calls:
 * AudioPlayer.player.start(stream) / stop(stream). It plays through javax.sound.sampled;
 * data without a known file header is taken as 8 kHz 8-bit mono mu-law, the format the
 * old player took. Without an audio device it stays silent.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Unlike the JDK class, a Thread that mixes every started stream into one output, this stub is a
 * plain object that plays each stream on a separate Clip.
 */
public final class AudioPlayer
{
	public static final AudioPlayer player = new AudioPlayer();

	private static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, true);

	private final Map<InputStream, Clip> clips = new IdentityHashMap<InputStream, Clip>();

	private AudioPlayer()
	{
	}

	public synchronized void start(InputStream in)
	{
		stop(in);
		try
		{
			InputStream source = in.markSupported() ? in : new BufferedInputStream(in);
			AudioInputStream stream;
			try
			{
				stream = AudioSystem.getAudioInputStream(source);
			}
			catch (UnsupportedAudioFileException headerless)
			{
				byte[] data = source.readAllBytes();
				if (data.length == 0)
					return;
				stream = new AudioInputStream(new ByteArrayInputStream(data), ULAW, data.length);
			}
			if (!AudioFormat.Encoding.PCM_SIGNED.equals(stream.getFormat().getEncoding()))
				stream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);

			final Clip clip = AudioSystem.getClip();
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP)
					finished(in, clip);
			});
			clip.open(stream);
			clips.put(in, clip);
			clip.start();
		}
		catch (LineUnavailableException | IllegalArgumentException | IOException silent)
		{
			// no audio device or unplayable data: stay silent
		}
	}

	public synchronized void stop(InputStream in)
	{
		Clip clip = clips.remove(in);
		if (clip != null)
		{
			clip.stop();
			clip.close();
		}
	}

	private synchronized void finished(InputStream in, Clip clip)
	{
		if (clips.get(in) == clip)
			clips.remove(in);
		clip.close();
	}
}
