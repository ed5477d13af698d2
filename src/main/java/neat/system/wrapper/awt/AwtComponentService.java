/*
 * Wraps an AWT component and its applet context as one pooled SourceHolder, giving the rest of the
 * program a single object for size, offscreen images, input listeners and the code base URL.
 * Callers take an instance with obtain, which fills in the component, context and size, and return
 * it with delete, which hands it back to the shared PooledInstanceFactory. Listener registration
 * is forwarded to the component according to which AWT listener interfaces the object implements.
 * isNative reports false and getRootPath returns null, so location comes only from getRootURL.
 */
package neat.system.wrapper.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.EventListener;

import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.applet.AppletContext2;
import neat.system.applet.SourceHolder;

public class AwtComponentService implements SourceHolder, Recyclable
{
    /**
     * Built during class initialization. The Class handed to the factory is resolved once through
     * loadClass and stored in cachedClass; because cachedClass has no initializer of its own, the
     * value assigned inside this expression is not overwritten afterwards.
     */
    private static PooledInstanceFactory pool
        = new PooledInstanceFactory(
            AwtComponentService.cachedClass != null
            ? AwtComponentService.cachedClass
            : (AwtComponentService.cachedClass = loadClass(decodeString(""))));

    /**
     * Assigned by obtain and set to null by recycle; every forwarding method dereferences it, so
     * it must be non-null from obtain until recycle.
     */
    private Component component = null;
    /**
     * Assigned by obtain; recycle leaves it untouched, so the value stays until the next obtain
     * overwrites it.
     */
    private AppletContext2 appletService = null;
    /**
     * Recorded once by obtain rather than read from the component, so getWidth and getHeight
     * report the size given at obtain even if the component is later resized.
     */
    private int width, height;
    private static Class cachedClass;

    
    public boolean isAppletActive()
    {
        // Dereferences the context directly, so a null context passed to obtain surfaces here as a
        // NullPointerException.
        return this.appletService.isActive();
    }
    
    
    Image createImage(int _width, int _height)
    {
        return this.component.createImage(_width, _height);
    }
    
    
    public int getWidth()
    {
        return this.width;
    }
    
    
    public int getHeight()
    {
        return this.height;
    }
    
    
    /**
     * Each interface check is independent, so an object that implements both MouseListener and
     * KeyListener is registered twice, once on each list. EventListener types other than these
     * three are ignored without error.
     */
    public void addListener(EventListener _listener)
    {
        if ((_listener instanceof MouseListener) == true)
        {
            this.component.addMouseListener((MouseListener)_listener);
        }
        
        if ((_listener instanceof MouseMotionListener) == true)
        {
            this.component.addMouseMotionListener((MouseMotionListener)_listener);
        }
        
        if ((_listener instanceof KeyListener) == true)
        {
            this.component.addKeyListener((KeyListener)_listener);
        }
    }
    
    
    /**
     * Mirrors addListener check for check, so an object is removed from every component list it
     * could have been added to.
     */
    public void removeListener(EventListener _listener)
    {
        if ((_listener instanceof MouseListener) == true)
        {
            this.component.removeMouseListener((MouseListener)_listener);
        }
        
        if ((_listener instanceof MouseMotionListener) == true)
        {
            this.component.removeMouseMotionListener((MouseMotionListener)_listener);
        }
        
        if ((_listener instanceof KeyListener) == true)
        {
            this.component.removeKeyListener((KeyListener)_listener);
        }
    }
    
    
    public Component getComponent()
    {
        return this.component;
    }
    
    
    public AppletContext2 getAppletService()
    {
        return this.appletService;
    }
    
    
    public URL getRootURL()
    {
        return this.appletService.getCodeBase();
    }
    
    
    public TextBuffer getRootPath()
    {
        return null;
    }
    
    
    public boolean isNative()
    {
        return false;
    }
    
    
    public static AwtComponentService obtain(Component _component, AppletContext2 _appletService, int _width, int _height)
    {
        // Every field is overwritten below, so nothing from an earlier user of a pooled instance
        // carries over.
        AwtComponentService service = (AwtComponentService)AwtComponentService.pool.acquire();
        
        service.component = _component;
        service.appletService = _appletService;
        service.width = _width;
        service.height = _height;

        return service;
    } 
    
    
    public void delete()
    {
        // Returns this instance to the same pool that obtain draws from.
        AwtComponentService.pool.release(this);
    }
    
    
    /**
     * Nothing to prepare here because obtain assigns every field before handing the instance out.
     */
    public void reuse()
    {
    }
    
    
    public void recycle()
    {
        // Only the component reference is dropped; the context and size keep their values until
        // the next obtain.
        this.component = null;
    }
    
    
    public static int instanceCount;
    
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which can be thrown
     * from the static field initializer that calls this.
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
        // For strings longer than one character the flag starts true and is cleared on the first
        // pass before any character is touched. After that, each inner pass XORs one character,
        // advances i, sets the flag and breaks, and the next outer pass returns once i reaches
        // length. A one-character string skips the first clearing pass but follows the same path.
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
                
                // The key cycles with the position modulo 5, so positions 0, 5 and 10 share a key,
                // and position 7 takes the case-2 key.
                switch (i % 5)
                {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 86;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 125;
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
