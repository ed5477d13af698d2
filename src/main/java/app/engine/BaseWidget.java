/*
 * Gives pooled scene nodes an integer tag, copied from a WidgetData handle when the handle is
 * attached, and an owning Scene reference. setOwner stores the owner, and recycle clears it after
 * the base Node has recycled. Subclasses must provide delete, which the shown subclass uses to
 * return the instance to its pool.
 */
package app.engine;

import app.core.Node;
import app.core.event.BaseTile;
import app.engine.data.WidgetData;

/**
 * Base for pooled widgets that belong to a {@link Scene}.
 */
public abstract class BaseWidget extends Node
{
    /**
     * Copied from the handle in attachHandle and not reset by recycle, so it keeps its last value
     * until the next attach.
     */
    private int tag;

    /** Owning configuration; set by setOwner, cleared on recycle. */
    protected Scene ownerScene = null;

    public int getTag()
    {
        return tag;
    }

    /**
     * Package-private, so only classes in app.engine can assign the owner.
     */
    void setOwner(Scene config)
    {
        ownerScene = config;
    }

    protected void attachHandle(BaseTile handle)
    {
        // The base call runs before the type check, so a handle that is then rejected has already
        // been passed to Node.
        super.attachHandle(handle);

        if (!(handle instanceof WidgetData)) {
            throw new RuntimeException(unscramble("") + handle);
        }
        tag = ((WidgetData) handle).tag;
    }

    public void reuse()
    {
        super.reuse();
    }

    public void recycle()
    {
        super.recycle();
        // Cleared after the base recycle so the owner is still set while Node recycles.
        ownerScene = null;
    }

    public abstract void delete();

    public static int counter;

    /** Decodes an XOR-scrambled string. */
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        int index = 0;

        for (;;) {
            chars[index] ^= ">\032\"\017\"".charAt(index % 5);
            index++;
            if (chars.length == 0) {
                chars = (char[]) chars;
                index = (int) 0;
                continue;
            }
            if (index >= (int) chars.length) {
                return new String(chars);
            }
        }
    }
}
