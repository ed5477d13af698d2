/*
 * Pooled wrapper for a native RGB colour. newDxColor takes an instance from the pool and zeroes
 * all three channels; reuse calls constructNative to rebuild the native side. set(int) and get()
 * convert between a packed 0xRRGGBB int and the per-channel native accessors. delete hands the
 * instance back to the pool.
 */
package neat.system.wrapper.directx;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class DxColor extends DxNative implements Recyclable
{
    /**
     * The class for the pool is resolved once at class initialization and stored in cachedClass,
     * which has no initializer of its own that could reset it.
     */
    private static PooledInstanceFactory pool
        = new PooledInstanceFactory(
            DxColor.cachedClass != null
            ? DxColor.cachedClass
            : (DxColor.cachedClass = loadClass(decodeString(""))));
    private static Class cachedClass;
    
    
    public void set(int _rgb)
    {
        // Unpacks one byte per channel. For example, 0x336699 gives r=0x33, g=0x66, b=0x99; the
        // masks drop any bits above bit 23, so 0xFF336699 yields the same three channels.
        this.set((_rgb >> 16) & 0xff, (_rgb >> 8) & 0xff, _rgb & 0xff);
    }


    public int get()
    {
        // Repacks the three channels. For example, r=0x33, g=0x66, b=0x99 gives 0x336699, which
        // matches what set(int) unpacked.
        return (getR() << 16) | (getG() << 8) | getB();
    }


    private native void constructNative();

    
    public native void set(int _r, int _g, int _b);

    
    public native int getR();

    
    public native int getG();

    
    public native int getB();

    
    public static DxColor newDxColor()
    {
        DxColor color = (DxColor)pool.acquire();
        
        // Clearing to 0 keeps a pooled colour from starting with the previous user's value.
        color.set(0);
        
        return color;
    }
    
    
    public void delete()
    {
        DxColor.pool.release(this);
    }
    
    
    public void reuse()
    {
        // Rebuilds the native colour each time the pool reuses this instance.
        constructNative();
    }
    
    
    public void recycle()
    {
    }
    
    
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
                
                switch (i % 5)
                {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 72;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 94;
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
