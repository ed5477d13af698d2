/*
 * Keeps a growable stack of ints in an array taken from a shared PooledInstanceFactory, with size
 * marking the used prefix. obtain or obtainWithCapacity takes an instance from the pool and makes
 * sure it has an array. add, insert, openGap and grow widen it through ensureCapacity, which swaps
 * in a larger pooled array and hands the old one back. delete returns the whole instance, while
 * reuse only resets size and keeps the array.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class PooledIntStack implements Recyclable {
    public static final int INITIAL_CAPACITY = 10;
    private static PooledInstanceFactory POOL = new PooledInstanceFactory(
            PooledIntStack.holderClass != null ? PooledIntStack.holderClass
                    : (PooledIntStack.holderClass = loadClass(decodeString(""))));
    private static Class holderClass;

    /**
     * Capacity; slots from size up to items.length hold leftover values.
     */
    private int[] items = null;
    private int size;
    /**
     * Last requested capacity, used as extra headroom when growing.
     */
    private int hint;

    /**
     * An instance coming back from the pool keeps its existing array, whatever its length; only
     * hint takes the new capacity.
     */
    private void allocate(int capacity) {
        hint = capacity;
        if (items == null) {
            items = POOL.newIntArray(capacity);
        }
    }

    /**
     * Example: with length 10, hint 10 and required 11, doubling gives 20 and required + hint
     * gives 21, so the new array has 21 slots.
     */
    private void ensureCapacity(int required) {
        if (items.length < required) {
            int newLength = items.length + items.length;
            int preferred = required + hint;
            if (preferred > newLength) {
                newLength = preferred;
            }

            int[] newItems = POOL.newIntArray(newLength);
            System.arraycopy(items, 0, newItems, 0, size);
            POOL.releaseIntArray(items);
            items = newItems;
        }
    }

    /**
     * Raises size to minSize when smaller; the new slots keep whatever the array held.
     */
    public void ensureSize(int minSize) {
        ensureCapacity(minSize);
        if (size < minSize) {
            size = minSize;
        }
    }

    public int[] getItems() {
        return items;
    }

    public int getSize() {
        return size;
    }

    public boolean isEmpty() {
        return size <= 0;
    }

    /**
     * Bounds are checked against the array length, not size.
     */
    public int get(int index) {
        if (index < 0 || index >= items.length) {
            throw new ArrayIndexOutOfBoundsException(decodeString("") + index);
        }
        return items[index];
    }

    public void set(int index, int value) {
        items[index] = value;
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        items[size++] = value;
    }

    /**
     * Example: with items 1 2 3, insert(1, 9) shifts 2 and 3 up one and gives 1 9 2 3.
     */
    public void insert(int index, int value) {
        ensureCapacity(size + 1);
        openGap(index, 1);
        items[index] = value;
    }

    public void openGap(int index, int width) {
        if (width < 0) {
            throw new IllegalArgumentException(decodeString("") + width + decodeString(""));
        }

        ensureCapacity(size + width);
        // Copies from the top down so no value is overwritten before it moves.
        for (int i = size - 1; i >= index; i--) {
            items[i + width] = items[i];
        }
        size += width;
    }

    public void grow(int delta) {
        if (delta < 0) {
            throw new IllegalArgumentException(decodeString("") + delta + decodeString(""));
        }
        ensureCapacity(size + delta);
        size += delta;
    }

    public void removeRange(int from, int count) {
        if (count < 0) {
            throw new IllegalArgumentException(decodeString("") + count + decodeString(""));
        }

        // When the range reaches the end, the stack is cut to from; for example, size 5 with
        // removeRange(3, 4) gives size 3.
        if (from + count >= size) {
            if (from < 0 || from >= size) {
                throw new ArrayIndexOutOfBoundsException(decodeString("") + from + decodeString(""));
            }
            size = from;
            return;
        }

        // Example: size 5 with removeRange(1, 2) leaves size 3, with items[1] = old items[3] and
        // items[2] = old items[4].
        size -= count;
        for (int i = from; i < size; i++) {
            items[i] = items[i + count];
        }
    }

    /**
     * Drops count values from the top; a count at or above size empties the stack.
     */
    public void discard(int count) {
        if (count < 0) {
            throw new IllegalArgumentException(decodeString("") + count + decodeString(""));
        }

        if (count >= size) {
            size = 0;
        } else {
            size -= count;
        }
    }

    /**
     * An empty stack yields 0, the same as a stored 0.
     */
    public int pop() {
        if (size > 0) {
            --size;
            return items[size];
        }
        return 0;
    }

    public void clear() {
        size = 0;
    }

    /**
     * Scans from the top, so recently pushed values are found first.
     */
    public boolean contains(int value) {
        for (int i = size - 1; i >= 0; i--) {
            if (items[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static PooledIntStack obtain() {
        PooledIntStack stack = (PooledIntStack) POOL.acquire();
        stack.allocate(INITIAL_CAPACITY);
        return stack;
    }

    public static PooledIntStack obtainWithCapacity(int capacity) {
        PooledIntStack stack = (PooledIntStack) POOL.acquire();
        stack.allocate(capacity);
        return stack;
    }

    public void delete() {
        POOL.release(this);
    }

    public void reuse() {
        size = 0;
    }

    public void recycle() {
    }

    /**
     * Converts the checked exception to an Error so the static field initializer can use it.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XORs each character with a key that repeats every five positions.
    private static String decodeString(String source) {
        char[] chars = source.toCharArray();
        int length = chars.length;
        int idx = 0;
        int key = 0;
        do {
            char ch = chars[idx];
            switch (idx % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[idx] = (char) (ch ^ key);
            idx++;
        } while (idx < length);
        return new String(chars);
    }
}
