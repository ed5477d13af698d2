/*
 * Java front end for a native control identified by a handle. Factory methods create pooled
 * surface, sprite, sound, music, resource and set wrappers and fill them through native calls;
 * each delete method frees the native side first and then returns the wrapper to its pool. Text
 * arguments go to native code both as a String and as bytes copied into the shared boxBuffer,
 * together with their length. Surface, sprite and resource creation throw RuntimeException when
 * the native pointer stays 0, while sound creation from data or from a resource returns null
 * instead. newDxControl binds the handle and captures a default set; recycle deletes that set
 * before destroying the native side.
 */
package neat.system.wrapper.directx;

import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class DxControl extends DxNative implements Recyclable, DxSurfaceOperator
{
    /**
     * Resolved once during class initialization and cached in cachedClass, whose missing
     * initializer means the assignment made here stands.
     */
    private static PooledInstanceFactory pool
        = new PooledInstanceFactory(
            DxControl.cachedClass != null
            ? DxControl.cachedClass
            : (DxControl.cachedClass = loadClass(decodeString(""))));
    
    /**
     * Values for the _type argument of getResource(int, byte[], int).
     */
    public static final int ENCODE_BITMAP_TYPE__NOT_DEFINED = -1;
    public static final int ENCODE_BITMAP_TYPE__JPG = 0;
    public static final int ENCODE_BITMAP_TYPE__GIF = 1;
    public static final int ENCODE_BITMAP_TYPE__RAW_8BIT = 2;
    
    
    /**
     * Created by newDxControl, refilled in place by getSet, and deleted by recycle.
     */
    private DxSet defaultSet;
    /**
     * Shared by every call that passes text to native code. It grows to fit the longest text seen
     * so far and never shrinks, so bytes past the current text's length can hold leftovers from an
     * earlier, longer one. That is why each native call also receives the length.
     */
    private byte[] boxBuffer = new byte[0];
    /**
     * Kept separate from boxBuffer so that getBox's result area never overlaps the query bytes it
     * passes in the same call.
     */
    private byte[] scratchBuffer = new byte[0];
    private static Class cachedClass;


    private int lengthOf(TextBuffer _collection)
    {
        return _collection.getLength();
    }   
    
    
    private void ensureBoxCapacity(int _length)
    {
        if (this.boxBuffer.length < _length)
        {
            this.boxBuffer = new byte[_length];
        }
    }
    
    
    /**
     * Reallocates only when the text is longer than the buffer. For example, after a 5-character
     * name, a 2-character name reuses the 5-byte array and overwrites only its first two bytes.
     */
    private byte[] copyToBox(TextBuffer _string)
    {
        int len = _string.getLength();
        
        if (this.boxBuffer.length < len)
        {
            this.boxBuffer = new byte[len];
        }
        
        _string.getBytes(0, len, this.boxBuffer, 0);
        
        return this.boxBuffer;
    }
    
    
    private TextBuffer wrapBytes(byte[] _bytes, int _length)
    {
        return TextBuffer.obtainBytes(_bytes, 0, 0, _length);
    }
    
    
    /**
     * Stops at the first zero byte or at the end of the array; for example, the bytes a, b, 0, c
     * give a length of 2.
     */
    private TextBuffer toByteString(byte[] _bytes)
    {
        int i = 0;
        
        while (i < _bytes.length && _bytes[i] != 0)
        {
            ++i;
        }
        
        return this.wrapBytes(_bytes, i);
    }
    
    
    private byte[] getScratchBuffer(int _length)
    {
        if (this.scratchBuffer.length < _length)
        {
            this.scratchBuffer = new byte[_length];
        }
        
        return this.scratchBuffer;
    }
    
    
    public DxSet createSet()
    {
        // The set is filled by getSetNative before being returned, so its contents reflect the
        // native state at creation time.
        DxSet set = DxSet.newDxSet();
        
        this.getSetNative(set);
        
        return set;
    }
    
    
    public void deleteSet(DxSet _set)
    {
        // The native side is freed first, while the set still carries what that call needs, and
        // only then is the wrapper returned to its pool.
        this.deleteNativeSet(_set);
        _set.delete();
    }
    
    
    public DxSet getSet()
    {
        // Refills the one defaultSet object on every call, so all callers share the returned set
        // and it is overwritten by the next call; createSet gives a caller a separate set.
        this.getSet(this.defaultSet);
        return this.defaultSet;
    }
    
    
    public DxSurface getSurface(String _path)
    {
        DxSurface surface = DxSurface.newDxSurface();
        
        this.getSurfaceNative1(surface, _path);
        
        // A pointer still at 0 after the native call marks a failed creation, and the message
        // includes the requested path.
        if (surface.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(_path).toString());
        }
        
        return surface;
    }
    
    
    public DxSurface getSurface(int _width, int _height, boolean _system)
    {
        DxSurface surface = DxSurface.newDxSurface();
        
        this.getSurfaceNative2(surface, _width, _height, _system);
        
        if (surface.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer().append(decodeString("")).append(_width).append("").append(_height).toString());
        }

        return surface;
    }

    
    public DxSurface getSurface(int _width, int _height, int[] _imageData, boolean _system)
    {
        // A null array or one too short for the requested size falls back to a blank surface. For
        // example, 4 by 3 needs 12 ints, so an 11-element array gives getSurface(4, 3, _system).
        if (_imageData == null)
        {
            return this.getSurface(_width, _height, _system);
        }
        
        if (_imageData.length < _width * _height)
        {
            return this.getSurface(_width, _height, _system);
        }
        
        DxSurface surface = DxSurface.newDxSurface();
        
        this.getSurfaceNative3(surface, _width, _height, _imageData, _system);
        
        if (surface.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer().append(decodeString("")).append(_width).append("").append(_height).append(decodeString("")).append(_imageData.length).toString());
        }
        
        return surface;
    }

    
    public DxSurface getSurface(DxResource _resource, boolean _system)
    {
        // A null resource gives null rather than an exception; only a failed native creation
        // throws.
        if (_resource == null)
        {
            return null;
        }
        
        DxSurface surface = DxSurface.newDxSurface();
        
        this.getSurfaceNative4(surface, _resource, _system);
        
        if (surface.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(_resource).toString());
        }
        
        return surface;
    }
    
    
    public DxSurface getSurface(DxSurface _prototype, boolean _system)
    {
        // As with resources, a null prototype returns null, and only a zero native pointer after
        // creation throws.
        if (_prototype == null)
        {
            return null;
        }
        
        DxSurface surface = DxSurface.newDxSurface();
        
        this.getSurfaceNative5(surface, _prototype, _system);
        
        if (surface.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(_prototype).toString());
        }
        
        return surface;
    }
    
    
    public void deleteSurface(DxSurface _surface)
    {
        this.deleteSurfaceNative(_surface);
        _surface.delete();
    }
    
    
    public DxSprite getSprite()
    {
        DxSprite sprite = DxSprite.newDxSprite();
        
        this.getSpriteNative(sprite);
        
        if (sprite.nativePointer == 0L)
        {
            throw new RuntimeException(decodeString(""));
        }
        
        return sprite;
    }
    
    
    public void deleteSprite(DxSprite _sprite)
    {
        this.deleteSpriteNative(_sprite);
        _sprite.delete();
    }
    
    
    public TextBuffer getBox(TextBuffer _name)
    {
        // The result goes into a 512-byte scratch area, and toByteString then reads it only up to
        // the first zero byte.
        byte[] buffer = this.getScratchBuffer(512);
        
        this.getBoxNative(buffer, _name.toString(), this.copyToBox(_name), this.lengthOf(_name));
        
        return toByteString(buffer);
    }

    
    public void setBox(TextBuffer _name, TextBuffer _content)
    {
        PooledStringBuilder query = PooledStringBuilder.obtain();
        
        // Name and content are joined by a zero character. For example, name "vol" and content "7"
        // become "vol", zero, "7" as one query.
        query.append(_name);
        query.append('\0');
        query.append(_content);
        
        TextBuffer queryImage = query.snapshot();
        
        // The query is passed as a String, as its bytes in boxBuffer, and as its length, like the
        // other text-passing calls.
        this.setBoxNative(queryImage.toString(), this.copyToBox(queryImage), this.lengthOf(queryImage));
        queryImage.delete();
    }
    
    
    public DxSound getSound(TextBuffer _path)
    {
        DxSound sound = DxSound.newDxSound();
        
        // Unlike the byte-array and resource overloads below, this one returns the sound without
        // checking its native pointer.
        this.getSoundNative1(sound, _path.toString(), this.copyToBox(_path), this.lengthOf(_path));
        
        return sound;
    }
    
    
    public DxSound getSound(byte[] _data, int _length)
    {
        DxSound sound = DxSound.newDxSound();
        
        this.getSoundNative2(sound, _data, _length);
        
        // Failure here gives null instead of an exception, so callers of this overload must check
        // the result.
        if (sound.nativePointer == 0L)
        {
            return null;
        }
        
        return sound;
    }


    public DxSound getSound(DxResource _resource)
    {
        if (_resource == null)
        {
            return null;
        }
        
        DxSound sound = DxSound.newDxSound();
        
        this.getSoundNative3(sound, _resource);
        
        // A null resource and a failed native load both give null.
        if (sound.nativePointer == 0L)
        {
            return null;
        }
        
        return sound;
    }
    
    
    public void deleteSound(DxSound _sound)
    {
        this.deleteSoundNative(_sound);
        _sound.delete();
    }
    
    
    public DxMusic getMusic(TextBuffer _path)
    {
        DxMusic music = DxMusic.newDxMusic();
        
        this.getMusicNative1(music, _path.toString(), this.copyToBox(_path), this.lengthOf(_path));
        
        return music;
    }
    
    
    public DxMusic getMusic(byte[] _midiBytes, int _length)
    {
        DxMusic music = DxMusic.newDxMusic();
        
        this.getMusicNative2(music, _midiBytes, _length);
        
        return music;
    }

    
    public void deleteMusic(DxMusic _music)
    {
        this.deleteMusicNative(_music);
        _music.delete();
    }
    
    
    public DxResource getResource(int[] _leveledRgbBitmap, int _width, int _height)
    {
        DxResource resource = DxResource.newDxResource();
        
        this.getResourceByRGBBitmap(resource, _leveledRgbBitmap, _width, _height);
        
        // The failure message carries the array length and both dimensions so a size mismatch can
        // be seen.
        if (resource.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer().append(decodeString("")).append(_leveledRgbBitmap.length).append(decodeString("")).append(_width).append(decodeString("")).append(_height).append(decodeString("")).toString());
        }
        
        return resource;
    }
    
    
    public DxResource getResource(int _type, byte[] _encodedBitmap, int _defaultLevel)
    {
        DxResource resource = DxResource.newDxResource();
        
        this.getResourceByEncodedBitmap(resource, _type, _encodedBitmap, _defaultLevel);
        
        if (resource.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer().append(decodeString("")).append(_defaultLevel).append(decodeString("")).toString());
        }
        
        return resource;
    }
    
    
    public DxResource getResource(byte[] _bitmap, int _defaultLevel)
    {
        DxResource resource = DxResource.newDxResource();
        
        this.getResourceByByteArray(resource, _bitmap, _defaultLevel);
        
        if (resource.nativePointer == 0L)
        {
            throw new RuntimeException(new StringBuffer().append(decodeString("")).append(_defaultLevel).append(decodeString("")).toString());
        }
        
        return resource;
    }

    
    public void deleteResource(DxResource _resource)
    {
        this.deleteResourceNative(_resource);
        _resource.delete();
    }
    
    
    public void exit(TextBuffer _command)
    {
        // A null command becomes a null String, null bytes and length 0 rather than being copied
        // into boxBuffer.
        if (_command != null)
        {
            this.exitNative(_command.toString(), this.copyToBox(_command), this.lengthOf(_command));
        }
        
        else
        {
            this.exitNative(null, null, 0);
        }
    }
    
    
    public void openDocument(TextBuffer _document)
    {
        // A null document is ignored, with no native call made.
        if (_document == null)
        {
            return;
        }
        
        this.openDocumentNative(_document.toString(), this.copyToBox(_document), this.lengthOf(_document));
    }
    
    
    private native void constructNative();
    

    private native void setNativeID(long _address);


    private native void destructNative();
    
    
    private native void getSetNative(DxSet _set);
    
    
    private native void deleteNativeSet(DxSet _set);
    
    
    public native boolean update(DxSet _set);
    

    public native void shutDown();
    
    
    public native void getSet(DxSet _result);


    public native void getOptimalSet(DxSet _result);


    public native void getMinimumSet(DxSet _result);
    
    
    public native void getSurfaceNative1(DxSurface _result, String _path);
    
    
    public native void getSurfaceNative2(DxSurface _result, int _width, int _height, boolean _system);
    
    
    public native void getSurfaceNative3(DxSurface _result, int _width, int _height, int[] _imageData, boolean _system);
    
    
    public native void getSurfaceNative4(DxSurface _result, DxResource _resource, boolean _system);


    public native void getSurfaceNative5(DxSurface _result, DxSurface _prototype, boolean _system);


    public native void deleteSurfaceNative(DxSurface _surface);
    
    
    public native int getSurfaceAllocatedLength(DxSurface _surface);
    
    
    public native void getSpriteNative(DxSprite _result);
    
    
    public native void deleteSpriteNative(DxSprite _sprite);
    

    public native boolean getGraphicsLost();
    
    
    public native void getBoxNative(byte[] _result, String _query, byte[] _queryImage, int _length);
        
    
    public native void setBoxNative(String _query, byte[] _queryImage, int _length);
    
    
    public native void clearTransparentRect();
    
    
    public native void setTransparentRect(int _x, int _y, int _width, int _height);
    
    
    public native void addTransparentRect(int _x, int _y, int _width, int _height);
    
    
    public native void clearDisplay();
        
    
    public native void beginPainting();
    
    
    public native void endPainting();
    
    
    public native void showDisplay();
    
    
    /**
     * DxControl itself implements DxSurfaceOperator, so the control can be passed here as a target
     * as well as a surface.
     */
    public native void surfaceSetTarget(DxSurfaceOperator _target);
    
    
    public native void surfaceSetPixel(int _x, int _y, DxColor _color);
    
    
    public native void surfaceGetPixel(int _x, int _y, DxColor _result);
    
    
    public native void surfaceFill(float _x, float _y, float _width, float _height, DxColor _color);
    
    
    public native void surfaceCopy(float _dstX, float _dstY, float _dstWidth, float _dstHeight, DxSurface _source, float _srcX, float _srcY, float _srcWidth, float _srcHeight);
    
    
    public native boolean getNextInputEvent(DxInputEvent _event);
    

    public native void getSoundNative1(DxSound _result, String _path, byte[] _pathImage, int _length);
    
    
    public native void getSoundNative2(DxSound _result, byte[] _data, int _length);


    public native void getSoundNative3(DxSound _result, DxResource _resource);


    public native void deleteSoundNative(DxSound _sound);
    
    
    public native int getSoundAllocatedLength(DxSound _sound);
    
    
    public native void getMusicNative1(DxMusic _result, String _path, byte[] _pathImage, int _length);
        
    
    public native void getMusicNative2(DxMusic _result, byte[] _midiData, int _length);
    
    
    public native void deleteMusicNative(DxMusic _music);
    

    public native int getMusicAllocatedLength(DxMusic _music);
    
    
    private native void getResourceByRGBBitmap(DxResource _result, int[] _leveledRgbBitmap, int _width, int _height);
    
    
    private native void getResourceByEncodedBitmap(DxResource _result, int _type, byte[] _encodedBitmap, int _level);
    
    
    private native void getResourceByByteArray(DxResource _result, byte[] _array16, int _level);
    
    
    private native void deleteResourceNative(DxResource _resource);
    
    
    public native int getResourceAllocatedLength(DxResource _resource);
    
    
    public native int getResouceBitmapWidth(DxResource _resource);
    
    
    public native int getResouceBitmapHeight(DxResource _resource);
    

    public native void exitNative(String _command, byte[] _commandImage, int _length);
    
    
    public native void openDocumentNative(String _document, byte[] _documentImage, int _length);
    
    
    public native boolean isActive();
    
    
    public native void updateActive();
        
    
    public static DxControl newDxControl(long _nativeHandle)
    {
        // The handle is bound before createSet, so the default set is read from the control for
        // this handle.
        DxControl control = (DxControl)DxControl.pool.acquire();
        
        control.setNativeID(_nativeHandle);
        control.defaultSet = control.createSet();

        return control;
    }
    
    
    public void delete()
    {
        DxControl.pool.release(this);
    }
    
    
    public void reuse()
    {
        // Each time the pool reuses this instance, a fresh native control is constructed before
        // newDxControl binds a handle to it.
        this.constructNative();
    }
    
    
    public void recycle()
    {
        // The default set is deleted through a native call on this control, so it must be released
        // before destructNative tears the native side down.
        this.deleteSet(this.defaultSet);
        this.defaultSet = null;
        this.destructNative();
    }
    
    
    /**
     * Lets the static pool initializer fail with NoClassDefFoundError, since it cannot throw the
     * checked ClassNotFoundException.
     */
    static Class loadClass(String _name)
    {
        try
        {
            return Class.forName(_name);
        }
        
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
        
    
    // Reverses the XOR masking applied to string literals.
    private static String decodeString(String _string)
    {
        char[] encoded = _string.toCharArray();
        int length = encoded.length;
        int i = 0;
        // The flag loop touches each character once: the first outer pass clears the flag, each
        // inner pass XORs the character at i and advances it, and the outer loop returns once i
        // reaches length.
        boolean flag = length > 1;
        
        while (true)
        {
            if (flag == true)
            {
                if (i >= length)
                {
                    return new String(encoded);
                }
                
                flag = false;
                continue;
            }
            
            char[] target = encoded;
            int index = i;
            
            while (true)
            {
                char character = target[index];
                int key;
                
                // The key repeats every five positions; for example, position 8 takes the case-3
                // key, the same as position 3.
                switch (i % 5)
                {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 11;
                        break;
                    case 3:
                        key = 75;
                        break;
                    default:
                        key = 32;
                        break;
                }
                
                target[index] = (char)(character ^ key);
                i += 1;
                
                if (length != 0)
                {
                    flag = true;
                    break;
                }
                
                target = encoded;
                index = length;
            }
        }
    }
}
