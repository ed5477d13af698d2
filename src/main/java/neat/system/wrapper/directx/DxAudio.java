/*
 * Declares the playback controls for native audio objects; every operation is implemented natively
 * on top of DxNative.
 */
package neat.system.wrapper.directx;

public abstract class DxAudio extends DxNative
{
    public native void setLooping(boolean _looping);

    public native void reset();

    public native void play();

    public native boolean isPlaying();

    public native void stop();

    public native void setVolume(float _volume);
}
