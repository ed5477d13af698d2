package neat.system.applet;

import neat.pool.Poolable;
import neat.pool.PooledHashMap;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;
import neat.system.graphics.renderer.AnimShadow;
import neat.system.graphics.renderer.SourceInfo;

public class PackRequest implements Recyclable {
    private TextBuffer sourcePath = null; // name of the zip that generated this
                                          // data
    private ByteChunk pendingData = null; // packed source data (stays packed
                                          // till it's decoded)
    private boolean loaded; // decoded yet?
    private PooledHashMap resources = null; // unpacked and decoded resources

    // management
    private int refCount; // number of users of this pack

    // set the pack source
    private void setData(TextBuffer srcZip, ByteChunk zipData) {
        // check data
        if (sourcePath != null) {
            sourcePath.delete();
            sourcePath = null;
        }
        if (srcZip != null) {
            sourcePath = srcZip.duplicate();
        }
        if (pendingData != null) {
            pendingData.delete();
        }
        pendingData = zipData;
    }

    // load
    public boolean load() {
        // check for repeat load
        refCount++;
        if (loaded) {
            return true;
        }

        // load
        // include all files, not just primary.
        ResourceLoader loader = ResourceLoader.obtain();
        loader.startWithData(sourcePath, pendingData, true);

        // if failed, return an error
        if (loader.isFailed()) {
            // failed
            loader.delete();
            refCount = 0;

            // report failure
            return false;
        }

        // if finished, mark as loaded
        if (loader.isFinished()) {
            loaded = true;

            PooledHashMap results = loader.takeResults();
            Poolable i = results.iterator();

            // store the main results
            while (i.isInUse()) {
                TextBuffer key = (TextBuffer) i.getValue();
                Object value = results.get(key);
                resources.remove(key, value);
            }
            i.delete();
            i = null;

            results.delete();
            results = null;

            loader.delete();
            loader = null;

            // completed!
            return true;
        } else {
            loader.delete();
            loader = null;

            // not loaded
            refCount = 0;

            // report failure and move on.
            return false;
        }
    }

    // unload from memory
    public void unload() {
        // check refs
        if (refCount > 0) {
            refCount--;
        }

        // no refs
        if (refCount <= 0) {
            // check unloaded
            if (loaded) {
                // no longer loaded
                loaded = false;

                // clear out resources
                resources.deleteAllValues();
                return;
            }
        }
    }

    // are we loaded
    public boolean isLoaded() {
        return loaded;
    }

    // find existings for layer
    public SourceInfo getOrCreateLayer(ResourceProvider manager,
            AnimShadow anim, TextBuffer path) {
        // look for it
        Object findEntry = resources.get(path);
        // still packed?
        if (findEntry instanceof ByteChunk) {
            ByteChunk source = (ByteChunk) findEntry;

            // decode it to a layer
            SourceInfo image = manager.decodeLayer(source, anim.width,
                    anim.height);
            if (image == null) {
                return null;
            }

            // update resources
            resources.removeEntry(path);
            resources.remove(path.duplicate(), image);

            // return it
            return image;
        }
        // already a layer!
        else if (findEntry instanceof SourceInfo) {
            SourceInfo returnLayer = (SourceInfo) findEntry;

            return returnLayer;
        }

        // missing
        return null;
    }

    // approximate memory use
    public int getTotalSize() {
        int i = 0;
        i += pendingData.size();

        // if loaded
        if (loaded) {
            Poolable it = resources.iterator();

            while (it.isInUse()) {
                TextBuffer k = (TextBuffer) it.getValue();

                // get source; a still packed entry counts its bytes
                Object entry = resources.get(k);
                if (entry instanceof ByteChunk) {
                    i += (k.totalLength() + ((ByteChunk) entry).size());
                    continue;
                }
                SourceInfo img = (SourceInfo) entry;

                // remember it's size
                i += (k.totalLength() + img.getHeight());
            }
            it.delete();
            it = null;
        }

        // return mem usage
        return i;
    }

    private static Class loaderClass;

    // fetch an existing object or create one if missing
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            ((loaderClass != null) ? loaderClass : (loaderClass = loadClass(decrypt(""))))
            );

    public static PackRequest obtain(TextBuffer srcZip, ByteChunk zipData) {
        PackRequest loader = (PackRequest) pool.acquire();
        loader.setData(srcZip, zipData);
        return loader;
    }

    // clean up
    public void delete() {
        pool.release(this);
    }

    // reset for reuse
    public void reuse() {
        loaded = false;
        resources = PooledHashMap.obtain();

        // zero references
        refCount = 0;
    }

    // clean up and recycle
    public void recycle() {
        // clean up sources
        if (sourcePath != null) {
            sourcePath.delete();
            sourcePath = null;
        }
        if (pendingData != null) {
            pendingData.delete();
            pendingData = null;
        }

        // clear out resources
        resources.deleteAllValues();
        resources.delete();
        resources = null;
    }

    // look up a class by name
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // decodes an obfuscated string constant
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 61;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < len);
        return new String(chars);
    }
}
