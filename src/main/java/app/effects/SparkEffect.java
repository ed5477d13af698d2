/*
 * Defines a pooled actor with no state machine of its own. It accepts only SparkSpec tiles,
 * attaches a SpriteNode skin's target as a request and can start only when selected. Activation
 * hands the actor to the controller's pointer through onEnter when there is one, and each reused
 * instance is made interactive again.
 */
package app.effects;

import neat.system.PooledInstanceFactory;

public class SparkEffect
    extends app.effects.BaseActor
    implements app.effects.InputHandler, app.effects.PlayerState
{

    /**
     * The pool is built from the class object returned by loadClass; pooledClass is still null
     * when this runs, so the lookup happens once.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(SparkEffect.pooledClass != null ? SparkEffect.pooledClass : (SparkEffect.pooledClass = app.effects.SparkEffect.loadClass(unscramble(""))));
    private static Class pooledClass;

    protected void loadFrom(app.core.event.BaseTile data)
    {
        super.loadFrom(data);
        // Any tile other than a SparkSpec throws after the base class has loaded it.
        if (!(data instanceof app.model.SparkSpec))
        {
            throw new RuntimeException(new StringBuffer(unscramble(""))
                .append(data).toString());
        }
        app.model.SparkSpec spec = (app.model.SparkSpec)data;
    }

    public void setSkin(app.model.EffectData data)
    {
        super.setSkin(data);
        // Only SpriteNode skins with a target attach a request; other skins are handled by the
        // base class alone.
        if (data instanceof app.model.SpriteNode)
        {
            app.model.SpriteNode sprite = (app.model.SpriteNode)data;
            if (sprite.target != null)
            {
                attachRequest(sprite.target);
            }
        }
    }

    protected boolean hasExtra()
    {
        // Returns true, where the other effects in this package return false.
        return true;
    }

    protected boolean canStart(boolean selected)
    {
        // Skips the base class check: starting is allowed exactly when selected is true.
        return selected;
    }

    public void onActivate()
    {
        // Without a pointer, activation does nothing.
        app.effects.PointerController c = getController().getPointer();
        if (c != null)
        {
            c.onEnter(this);
        }
    }

    public boolean isActive()
    {
        return false;
    }

    public static app.effects.SparkEffect obtain()
    {
        return (app.effects.SparkEffect)pool.acquire();
    }

    public void delete()
    {
        pool.release(this);
    }

    /**
     * Pooled instances come back interactive.
     */
    public void reuse()
    {
        super.reuse();
        setInteractive(true);
    }

    public void recycle()
    {
        super.recycle();
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, which fails the pool's static
     * initialization.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    // Reverses the XOR scrambling of string literals
    private static String unscramble(String input)
    {
        char[] chars = input.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length <= 1)
        {
            checkEnd = 0;
        }
        else
        {
            checkEnd = 1;
        }
        while (true)
        {
            if (checkEnd != 0)
            {
                if (index >= length)
                {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int position = index;
            while (true)
            {
                char c = buffer[position];
                int key;
                // The key depends on index modulo 5, so the same five keys repeat along the
                // string.
                switch (index % 5)
                {
                case 0:
                    key = 110;
                    break;

                case 1:
                    key = 124;
                    break;

                case 2:
                    key = 59;
                    break;

                case 3:
                    key = 76;
                    break;

                default:
                    key = 112;
                    break;
                }
                buffer[position] = (char)(c ^ key);
                index++;
                if (length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                position = length;
            }
        }
    }
}
