/*
 * Wraps an AudioClip drawn from a named resource so it can be handed around as a pooled
 * PlaybackHandle. setup looks the name up as a layer, keeps the audio clip when the layer is an
 * ImageBuffer and then deletes the layer, so only the clip outlives the call. duplicate gives a
 * second pooled handle sharing the same AudioClip, and recycle drops the reference when an
 * instance goes back to the pool.
 */
package neat.system.graphics;

import java.applet.AudioClip;

import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.applet.ResourceProvider;
import neat.system.graphics.renderer.SourceInfo;

public class SoundClip implements PlaybackHandle {
    private AudioClip clip = null;

    /**
     * Null until setup has found an ImageBuffer, and null again after recycle.
     */
    AudioClip getClip() {
        return clip;
    }

    public void setup(final ResourceProvider scene, final TextBuffer name) {
        final SourceInfo handle = scene.peekLayer(name) ;
        // Any other kind of layer, or no layer at all, leaves the clip from earlier setups
        // unchanged.
        if ((handle instanceof ImageBuffer)) {
            clip = ((ImageBuffer)handle).getAudioClip();
        }
        if (handle != null) {
            // The layer is deleted whether or not it yielded a clip, since only the clip is kept.
            handle.delete();
        }
    }

    public PlaybackHandle duplicate() {
        final SoundClip result = obtain();
        // Both handles now refer to the same AudioClip object, so playing or stopping through
        // either one acts on that single clip.
        result.clip = clip;
        return result;
    }

//********************************************
//  Utility methods
//********************************************

    public static SoundClip obtain() {
        return (SoundClip) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

//********************************************
//  Pool lifecycle
//********************************************

    public void reuse() {
    }

    public void recycle() {
        // Dropping the clip keeps a pooled instance from holding the previous owner's audio.
        clip = null;
    }

//********************************************
//  Class members
//********************************************

    private static PooledInstanceFactory pool;

    static {
        pool = new PooledInstanceFactory(SoundClip.cachedClass != null ? SoundClip.cachedClass : (SoundClip.cachedClass = SoundClip.loadClass(decode("")))
        );
    }

    private static Class cachedClass;

    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(final String s) {
        final char[] value = s.toCharArray();
        final int count = value.length;
        int index = 0;
        boolean again;
        if (count <= 1) {
            again = false;
        }
        else {
            again = true;
        }
        do {
            if (again) {
                if (index >= count) {
                    return new String(value);
                }
            }
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 8;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 97;
                    break;
            }
            value[index] ^= mask;
            ++index;
            again = true;
        } while (true);
    }
}
