/*
 * Pooled SourceHolder for a native host reached through a handle. It owns a DxControl for that
 * handle and passes the control's input events to registered DxInputListener objects.
 * newDirectXService takes an instance from the pool and binds it to the handle, throwing
 * RuntimeException when the handle is 0 or no control is produced. Each dispatchEvents call drains
 * the pending events through one shared event object. The AWT-oriented accessors return null and
 * isNative reports true; reuse empties the listener list, and recycle also releases it.
 */
package neat.system.wrapper.directx;

import java.awt.Component;
import java.net.URL;
import java.util.EventListener;

import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.applet.AppletContext2;
import neat.system.applet.SourceHolder;

public class DirectXService implements SourceHolder, Recyclable
{
    /**
     * Resolved once at class initialization through loadClass and kept in cachedClass, which has
     * no initializer of its own that could overwrite it.
     */
    private static PooledInstanceFactory pool
        = new PooledInstanceFactory(
            DirectXService.cachedClass != null
            ? DirectXService.cachedClass
            : (DirectXService.cachedClass = loadClass(decodeString(""))));
    
    /**
     * Set from the handle in newDirectXService and reset to 0 by both reuse and recycle.
     */
    private long nativeHandle;
    private DxControl control;
    /**
     * Shared by addListener, removeListener and dispatchEvents. It is created with the instance,
     * emptied by reuse, and deleted and nulled by recycle.
     */
    private PooledArrayList2 dispatcher = PooledArrayList2.obtain();
    /**
     * One event object serves every event: getNextInputEvent fills it in place, so listeners see
     * the same object each time and must copy out any values they need after their call returns.
     */
    private DxInputEvent inputEvent = DxInputEvent.newDxInputEvent();
    private static Class cachedClass;
    
    
    public DxControl getDxControl()
    {
        return this.control;
    }
    
    
    public void addListener(EventListener _listener)
    {
        // Only DxInputListener objects are stored; any other EventListener passed here is ignored.
        if ((_listener instanceof DxInputListener) == true)
        {
            this.dispatcher.add((DxInputListener)_listener);
        }
    }
    
    
    public void removeListener(EventListener _listener)
    {
        if ((_listener instanceof DxInputListener) == true)
        {
            this.dispatcher.remove((DxInputListener)_listener);
        }
    }
    
    
    public Component getComponent()
    {
        return null;
    }
    
    
    public AppletContext2 getAppletService()
    {
        return null;
    }
    
    
    public URL getRootURL()
    {
        return null;
    }
    
    
    public TextBuffer getRootPath()
    {
        return null;
    }
    
    
    public boolean isNative()
    {
        return true;
    }
    
    
    public void dispatchEvents()
    {
        // Runs until the control reports no further event; each true result means inputEvent now
        // holds the next event, which then goes to every listener in the list.
        while (this.control.getNextInputEvent(this.inputEvent) == true)
        {
            Poolable it = this.dispatcher.iterator();
            
            while (it.isInUse() == true)
            {
                ((DxInputListener)it.getValue()).dxEventHappened(this.inputEvent);
            }
            
            // The iterator is a pooled object, so it is deleted after each event's pass rather
            // than reused across events.
            it.delete();
            it = null;            
        }
    }
    
    
    public static DirectXService newDirectXService(long _nativeHandle)
    {
        DirectXService service = (DirectXService)DirectXService.pool.acquire();
        
        // A zero handle is rejected before anything is bound to the instance.
        if (_nativeHandle == 0L)
        {
            throw new RuntimeException(decodeString(""));
        }
        
        service.nativeHandle = _nativeHandle;
        // The control is created from the same handle; a null result ends creation with a
        // RuntimeException.
        service.control = DxControl.newDxControl(_nativeHandle);
        
        if (service.control == null)
        {
            throw new RuntimeException(decodeString(""));
        }
        
        return service;
    }
    
    
    public void delete()
    {
        DirectXService.pool.release(this);
    }
    
    
    public void reuse()
    {
        // Unlike recycle, this keeps the dispatcher object and only empties it, so a reused
        // instance starts with no listeners but still has a list to add to.
        this.control = null;
        this.nativeHandle = 0;
        this.dispatcher.clear();
    }
    
    
    public void recycle()
    {
        this.control = null;
        this.nativeHandle = 0;
        this.dispatcher.clear();
        // The listener list is deleted and nulled here, so after recycle this instance is unusable
        // for listeners until something assigns a new list.
        this.dispatcher.delete();
        this.dispatcher = null;
    }
    
    
    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError so it can escape the
     * static pool initializer.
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
        // The flag loop processes each character exactly once: the first pass clears the flag,
        // each inner pass XORs the character at i and advances it, and the outer loop returns when
        // i reaches length.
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
                
                // The key depends on the position modulo 5; for example, position 6 takes the
                // case-1 key, the same as position 1.
                switch (i % 5)
                {
                    case 0:
                        key = 24;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 78;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 38;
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
