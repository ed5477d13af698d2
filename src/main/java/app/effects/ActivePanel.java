/*
 * A pooled scene effect tied to a PooledIcon handle that owns sprites in its scene and removes
 * itself once it is both inactive and owns no sprites. Instances come from obtain() and go back
 * through delete(). reuse() clears the active flag, so step() removes a reused panel from the
 * scene unless activate() was called or the panel still owns sprites. getTarget attaches a sprite
 * for the icon texture with this panel as owner, and step and lateUpdate drive sprite depth and
 * updates. recycle strips owned sprites before the base cleanup.
 */
package app.effects;

import app.core.Animatable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.Sprite;
import app.engine.SpriteOwner;
import app.model.PooledIcon;
import neat.system.PooledInstanceFactory;

public class ActivePanel extends BaseEffect implements Animatable, Updatable, SpriteOwner {

    /**
     * Shared pool behind obtain() and delete(); its class is looked up by name once and kept in
     * cachedClass. Because cachedClass has no initializer, the value assigned while this
     * initializer runs is not overwritten when the later declaration is reached.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
        ActivePanel.cachedClass != null 
        ? ActivePanel.cachedClass
        : (cachedClass = loadClass(decodeString(""))));

    private boolean active;


    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public PathSprite getTarget() {

        PooledIcon pooledIcon = (PooledIcon) getHandle();

        if (pooledIcon.iconTexture == null) {
            return null;

        } else {
            // Passes this panel as the sprite's owner; step() only drops the panel once
            // countSpritesOf(this) reaches zero.
            return (PathSprite) ownerScene.attachSprite(pooledIcon.iconTexture, this); // create target
        }
    }

    protected void loadFrom(BaseTile data) {

        super.loadFrom(data);

        if (data instanceof PooledIcon) {
            // nothing

        } else {
            throw new RuntimeException(decodeString("") + data);
        }

        PooledIcon pooledIcon = (PooledIcon) data;
    }

    public void prepare() {
    }

    public void step(int delta) {

        // Runs before the removal check, so depth is still applied on the step in which the panel
        // removes itself.
        ownerScene.setSpritesDepth(this, delta);

        // drop the panel once it is inactive and owns no sprites
        if (!active && ownerScene.countSpritesOf(this) == 0) {
            ownerScene.removeNode(this);
        }
    }

    public void lateUpdate() {
        ownerScene.updateSprites(this);
    }

    public void onRelease() {
    }

    public void onHide() {
    }

    public void onSpriteRemoved(Sprite sprite) {
        // nothing
    }

    public static ActivePanel obtain() {
        return (ActivePanel) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();

        // reset values
        active = false;
    }

    public void recycle() {

        // Owned sprites are removed before the base recycle runs, while ownerScene is still in use
        // here.
        ownerScene.removeOwnerSprites((SpriteOwner) this);

        super.recycle();
    }

    private static Class cachedClass;

    static Class loadClass(String fullClassName) {

        try {
            return Class.forName(fullClassName);

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Turns an encoded literal into text by XORing each character with one of five constants
     * chosen by its index modulo 5; the result feeds loadClass and exception messages.
     */
    private static String decodeString(String str) {

        char[] arr = str.toCharArray();
        int size = arr.length;
        int i = 0;
        boolean update = size > 1;
        while (true) {
            if(update) {
                if(i >= size)
                    return new String(arr);
                update = false;
                continue;
            }

            int code = arr[i];
            code ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 71 : 36 : 89 : 14 : 80;
            arr[i] = (char)code;
            i++;
            update = true;
        }
    }
}
