/*
 * Holds an entry's first name, an optional second name, and two pairs of maps, one for rules and
 * one for alternates. isCompatible and isAltCompatible pass duplicates of the two texts to the
 * forward map's remove and the reversed pair to the reverse map's remove, and return false as soon
 * as either call gives back a non-null object. resolve, findRule and their alternate forms only
 * read the forward maps. All four maps are obtained in reuse and deleted together with their
 * values in recycle.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class OrderConstraint implements Recyclable
{
    private TextBuffer first = null;
    private TextBuffer second = null;

    private PooledHashMap ruleForward = null;
    private PooledHashMap ruleReverse = null;
    private PooledHashMap altForward = null;
    private PooledHashMap altReverse = null;

    /**
     * Deletes the held text before storing value.duplicate(), so the caller keeps its own
     * argument; passing null just clears the name.
     */
    public void setFirst(TextBuffer value) {
        if (first != null) {
            first.delete();
            first = null;
        }
        if (value != null) first = value.duplicate();
    }

    public TextBuffer getFirst() {return first;}

    public void setSecond(TextBuffer value) {
        if (second != null) {
            second.delete();
            second = null;
        }
        if (value != null) second = value.duplicate();
    }

    public TextBuffer getSecond() {return second;}

 
    public boolean isCompatible(TextBuffer first, TextBuffer second)
    {
        // Returns before the reverse map is touched when the forward call finds something.
        Object fwdTest = ruleForward.remove(first.duplicate(),second.duplicate());
        if (fwdTest != null) return false;
        Object revTest = ruleReverse.remove(second.duplicate(),first.duplicate());
        if (revTest != null) return false;
        return true;
    }

    /**
     * Falls back to line itself, so when nothing is stored under line the same object comes back;
     * findRule returns null in that case instead.
     */
    public TextBuffer resolve(TextBuffer line)
    {
        TextBuffer value = (TextBuffer)ruleForward.get(line);
        if (value == null) value = line;
        return value;
    }

    public TextBuffer findRule(TextBuffer line)
    {
        return (TextBuffer)ruleForward.get(line);
    }


    public boolean isAltCompatible(TextBuffer first, TextBuffer second)
    {
        Object fwdTest = altForward.remove(first.duplicate(),second.duplicate());
        if (fwdTest != null) return false;
        Object revTest = altReverse.remove(second.duplicate(),first.duplicate());
        if (revTest != null) return false;
        return true;
    }

    public TextBuffer resolveAlt(TextBuffer line)
    {
        TextBuffer value = (TextBuffer)altForward.get(line);
        if (value == null) value = line;
        return value;
    }

    public TextBuffer findAlt(TextBuffer line)
    {
        return (TextBuffer)altForward.get(line);
    }


    private static PooledInstanceFactory pool = new PooledInstanceFactory(loadClass(decode("")));

    public static OrderConstraint obtain() {
        return (OrderConstraint) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        ruleForward = PooledHashMap.obtain();
        ruleReverse = PooledHashMap.obtain();
        altForward = PooledHashMap.obtain();
        altReverse = PooledHashMap.obtain();
    }

    /**
     * Calls into all four maps with no null checks, so it relies on reuse having run.
     */
    public void recycle() {
        if (first != null) {
            first.delete();
            first = null;
        }
        if (second != null) {
            second.delete();
            second = null;
        }
        ruleForward.deleteAllValues();
        ruleForward.delete();
        ruleForward = null;
        ruleReverse.deleteAllValues();
        ruleReverse.delete();
        ruleReverse = null;
        altForward.deleteAllValues();
        altForward.delete();
        altForward = null;
        altReverse.deleteAllValues();
        altReverse.delete();
        altReverse = null;
    }
    static Class loadClass(String path) {
        try {
            return Class.forName(path);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // strings are stored XOR-scrambled with a five-value key
    private static String decode(String value) {
        char[] data = value.toCharArray();
        for (int i=0; i<data.length; i++) {
            int key;
            switch (i%5) {
            case 0: key = 121; break;
            case 1: key = 124; break;
            case 2: key = 125; break;
            case 3: key = 74; break;
            default: key = 89; break;
            }
            data[i] = (char)(data[i] ^ key);
        }
        return new String(data);
    }

}
