/*
 * TextBuffer is a pooled, recyclable character sequence that reads a window chars[offset,
 * offset+length) of a char array. Instances come from a static PooledInstanceFactory through the
 * obtain factories and go back through delete(); chars arrays are also taken from and released to
 * that factory. Buffers made by copying or slicing view the source's array instead of copying it.
 * Such buffers are linked into a circular doubly linked ring, guarded by a lock object shared by
 * every member. recycle unlinks a buffer and hands its chunk or set-aside array to a neighbour.
 * Derived operations such as substring, concat, replace and case changes return buffers obtained
 * from the pool, which either share this array or hold new content.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public final class TextBuffer implements Recyclable
{
    /**
     * Supplies TextBuffer instances (acquire/release) and char arrays (newCharArray/release). It
     * is assigned in the static initializer, which must run before any instance exists because the
     * chars field initializer calls it.
     */
    private static PooledInstanceFactory pool;

    /**
     * Holds a String equal to the current window, set by copyString, copyFrom and toString. Every
     * method that changes the window sets it back to null.
     */
    private String cachedString = null;
    private boolean cacheValid = false;
    /**
     * The value -1 means the hash is not computed yet, which is why hashCode maps a real -1 result
     * to -2.
     */
    private int cachedHash;

    /**
     * Non-null only while this buffer is in a sharing ring. It is the same object for every ring
     * member: the char array of the first buffer that was shared from.
     */
    private Object lock = null;
    /**
     * This buffer's own array, set aside by setArray while chars points at a borrowed array;
     * recycle puts it back.
     */
    private char[] savedChars = null;

    /**
     * Ring of buffers viewing one shared array; a buffer alone points to itself in both
     * directions.
     */
    private TextBuffer next = this, prev = this;
    /**
     * Builder whose backing array this buffer views after a sharing setChunk; this buffer deletes
     * it in recycle unless it passes it to prev.
     */
    private PooledStringBuilder chunk = null;
    /**
     * Starts at zero capacity; ensureCapacity replaces it with a larger pooled array when needed.
     */
    private char[] chars = pool.newCharArray(0);
    private int offset, length;

    private static Class lookupClass;

    public static boolean enabled;


    /**
     * reset empties the window but keeps the current chars array, so its capacity is reused. The
     * casts need the pool's class to be TextBuffer or a subclass, otherwise a ClassCastException
     * is thrown.
     */
    public static TextBuffer obtain()
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).reset();
        return (TextBuffer)$this;
    }

    /**
     * The copy views from's array instead of copying characters, and joins from's sharing ring.
     */
    public static TextBuffer obtainCopy
        (final TextBuffer from)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).copyFrom(from);
        return (TextBuffer)$this;
    }

    /**
     * s is an absolute index into from.chars, not relative to from.offset; substring adds the
     * offset before calling.
     */
    public static TextBuffer obtainSlice
        (final TextBuffer from, final int s, final int l)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).copyRange(from, s, l);
        return (TextBuffer)$this;
    }

    /**
     * Copies the String's characters into this buffer's own array and keeps the String as the
     * cached value.
     */
    public static TextBuffer obtainFrom
        (final String from)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).copyString(from);
        return (TextBuffer)$this;
    }

    public static TextBuffer obtainChar
        (final char ch)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).setChar(ch);
        return (TextBuffer)$this;
    }

    /**
     * Copies the builder's content, so the builder stays owned by the caller.
     */
    public static TextBuffer obtainChunk
        (final PooledStringBuilder from)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).setChunk(from, false);
        return (TextBuffer)$this;
    }

    /**
     * With opt true the buffer views the builder's array and takes ownership of the builder,
     * deleting it on recycle; with false it copies as obtainChunk does.
     */
    public static TextBuffer obtainChunkOpt
        (final PooledStringBuilder from, final boolean opt)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).setChunk(from, opt);
        return (TextBuffer)$this;
    }

    /**
     * The buffer views the caller's array directly, so later writes to that array show through.
     */
    public static TextBuffer obtainChars
        (final char[] from, final int s, final int l)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).copyChars(from, s, l);
        return (TextBuffer)$this;
    }

    /**
     * t supplies the high byte of every char; for example, t = 0x04 and byte 0x10 give char
     * 0x0410.
     */
    public static TextBuffer obtainBytes
        (final byte[] from, final int t, final int s, final int l)
    {
        Object $this = pool.acquire();
        ((TextBuffer)$this).copyBytes(from, t, s, l);
        return (TextBuffer)$this;
    }

    /**
     * Returns this instance to the pool, after which obtain may hand it out again.
     */
    public void delete()
    {
        pool.release(this);
    }

    /**
     * Empties the window and marks the hash as uncomputed, so the next hashCode call computes it
     * again.
     */
    public void reuse()
    {
        length = 0;
        offset = 0;
        prev = this;
        cachedHash = -1;
        cachedString = null;
    }

    public void recycle()
    {
        cachedString = null;

        // The shared lock is held while unlinking, so concurrent ring changes in shareFrom and
        // recycle do not interleave.
        if (lock != null) {
        synchronized (lock) {
            // A chunk owner passes the builder to prev, so the array the other ring members still
            // view is not deleted with this buffer.
            if (chunk != null) {
                prev.chunk = chunk;
                chunk = null;
            }
            else if (savedChars == null) {
                chars = prev.savedChars;
                prev.savedChars = null;
            }
            lock = null;

            // With prev == next only one other member remains; clearing its lock makes it an
            // unshared buffer again.
            if (prev == next) {
                prev.lock = null;
            }

            prev.next = next;
            next.prev = prev;
            prev = this;
            next = this;
        }
        }

        // Puts back the buffer's own array if it was still set aside, so the pool instance keeps a
        // private array.
        if (savedChars != null) {
            chars = savedChars;
            savedChars = null;
        }

        if (chunk != null) {
            chunk.delete();
            chunk = null;
        }
    }

    /**
     * The whole window is shared, and the cached String stays valid because the content is
     * identical.
     */
    private void copyFrom
        (final TextBuffer from)
    {
        shareFrom(from, from.offset, from.length);
        cachedString = from.cachedString;
    }

    private void copyRange
        (final TextBuffer str, final int s, final int l)
    {
        if (s < 0) throw new StringIndexOutOfBoundsException(s);
        if (l < 0) throw new StringIndexOutOfBoundsException(l);
        // The end is checked against the whole source array, not against the source window. For
        // example, with str.chars.length = 10, s = 8 and l = 3, this throws with index 11.
        if (s+l > str.chars.length) throw new StringIndexOutOfBoundsException(s+l);
        shareFrom(str, s, l);
    }

    private void shareFrom
        (final TextBuffer from, final int s, final int l)
    {
        // An unshared source gets its own array as the lock, so every later member of the ring
        // synchronizes on that same object.
        lock = from.lock;
        if (lock == null) {
            lock = from.chars;
        }

synchronized (lock) {
        from.lock = lock;
        setArray(from.chars, s, l);
        // Inserts this buffer just before from. If A is copied to B and B to C, the ring becomes
        // A, C, B.
        prev = from.prev;
        next = from;
        from.prev = this;
        prev.next = this;
}
    }

    private void copyString
        (final String from)
    {
        // ensureCapacity sets length first, so getChars copies exactly the string's characters
        // into position 0.
        ensureCapacity(from.length());
        from.getChars(0, length, chars, 0);
        cachedString = from;
    }

    private void setChar
        (final char ch)
    {
        ensureCapacity(1);
        chars[0] = ch;
        offset = 0;
        length = 1;
        cachedString = null;
    }

    private void setChars
        (final char[] from)
    {
        setArray(from, 0, from.length);
    }

    private void copyChars
        (final char[] from, final int s, final int l)
    {
        if (s < 0) throw new StringIndexOutOfBoundsException(s);
        if (l < 0) throw new StringIndexOutOfBoundsException(l);
        if (s+l > from.length) throw new StringIndexOutOfBoundsException(s+l);
        setArray(from, s, l);
    }

    private void setChunk
        (final PooledStringBuilder from, final boolean share)
    {
        // The sharing path deletes a builder this buffer already owned before taking ownership of
        // the new one.
        if (share) {
            setArray(from.chars(), from.startOffset(), from.count());
            if (chunk != null) {
                chunk.delete();
            }
            chunk = from;
        }
        else {
            // The copy path sizes the array from size() and copies into position 0 only when there
            // is something to copy.
            ensureCapacity(from.size());
            if (length > 0) {
                from.getChars(0, length, chars, 0);
            }
        }
    }

    private void setArray
        (final char[] from, final int s, final int l)
    {
        // Only the first own array is set aside. Later setArray calls leave it in place, so a
        // borrowed array is never mistaken for the buffer's own.
        if (savedChars == null) {
            savedChars = chars;
        }
        chars = from;
        offset = s;
        length = l;
        cachedString = null;
    }

    public TextBuffer duplicate()
    {
        return obtainCopy(this);
    }

    /**
     * Inside a sharing ring this reports the capacity of this buffer's own array, or nothing extra
     * when it holds a chunk. Outside a ring it reports the window length. Either way the cached
     * String's length is added when cacheValid is set.
     */
    public int totalLength()
    {
        int result = 0;
        if (cachedString != null && cacheValid) {
            result += cachedString.length();
        }

        if (lock != null) {
        synchronized (lock) {
            if (chunk == null) {
                if (savedChars != null) {
                    return result + savedChars.length;
                }
                else {
                    return result + chars.length;
                }
            }
            return result;
        }
        }

        return result + getLength();
    }

    public boolean isShared()
    {
        if (lock == null) return false;

        synchronized (lock) {
            // Any link to a different buffer means the array is viewed by more than this buffer.
            return prev != this;
        }
    }

    /**
     * Only the window and cached String are cleared; the array, the set-aside array and the ring
     * links stay as they are.
     */
    private void reset()
    {
        offset = 0;
        length = 0;
        cachedString = null;
    }

    private void copyBytes
        (final byte[] from, final int t, final int s, final int l)
    {
        if (s < 0) throw new StringIndexOutOfBoundsException(s);
        if (l < 0) throw new StringIndexOutOfBoundsException(l);
        if (s+l > from.length) throw new StringIndexOutOfBoundsException(s+l);

        // ensureCapacity sets length to l. Characters are written from index l-1 down to 0 of this
        // buffer's own array.
        ensureCapacity(l);
        if (t == 0) {
            int i = l;
            while (i-- > 0) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes char 0x00FF rather
                // than 0xFFFF.
                chars[i] = (char)(from[i+s] & 0xFF);
            }
        }
        else {
            // For t = 1 and byte 0x41 the stored char is 0x0141.
            int x = t << 8;
            int i = l;
            while (i-- > 0) {
                chars[i] = (char)(x | (from[i+s] & 0xFF));
            }
        }
    }

    private void setBytes
        (final byte[] from, final int t)
    {
        copyBytes(from, t, 0, from.length);
    }

    /**
     * Sets the new length before checking capacity. A too-small array is released to the pool and
     * replaced without keeping its contents, so callers must fill the array after this call.
     * offset is left unchanged.
     */
    private void ensureCapacity
        (final int l)
    {
        length = l;
        if (chars.length < length) {
            pool.release(chars);
            chars = pool.newCharArray(length);
        }
        cachedString = null;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * i is relative to the window, and the bounds check uses length, not the array size.
     */
    public char charAt
        (final int i)
    {
        if (i < 0 || i >= length) {
            throw new StringIndexOutOfBoundsException(i);
        }
        return chars[i + offset];
    }

    /**
     * s and e are window-relative; a bad range surfaces as System.arraycopy's
     * IndexOutOfBoundsException.
     */
    public void getChars
        (final int s, final int e, final char[] d, final int o)
    {
        System.arraycopy(this.chars, this.offset + s, d, o, e - s);
    }

    /**
     * Each char is cut to its low 8 bits. At most the room left in d is written, and the return
     * value is the number of bytes written.
     */
    public int getBytes
        (final int s, final int e, final byte[] d, final int o)
    {
        if (s < 0) {
            final StringBuffer $ = new StringBuffer(TextBuffer.decodeString(""));
            $.append(s);
            throw new ArrayIndexOutOfBoundsException($.toString());
        }
        if (e < s) {
            final StringBuffer $ = new StringBuffer(TextBuffer.decodeString(""));
            $.append(e);
            throw new ArrayIndexOutOfBoundsException($.toString());
        }
        if (o < 0 || o > d.length) {
            final StringBuffer $ = new StringBuffer(TextBuffer.decodeString(""));
            $.append(o);
            throw new ArrayIndexOutOfBoundsException($.toString());
        }
        final char[] chars = this.chars;

        int index = o;
        int i = this.offset + e;
        int n = this.offset + s;
        // Clamps the copy to the space in d; for example, d.length = 10, o = 7 and e - s = 5 write
        // 3 bytes.
        if (d.length - index < i - n) {
            i = d.length - index + n;
        }

        int count = i - n;
        while (n < i) {
            d[index++] = (byte)chars[n++];
        }
        return count;
    }

    public boolean equals
        (final Object o)
    {
        if (o == null) {
            return false;
        }
        if (o instanceof TextBuffer) {
            // Unequal hashes reject quickly; equal hashes still need the full length and character
            // comparison below.
            if (o.hashCode() == hashCode()) {
                final TextBuffer other = (TextBuffer)o;
                int n = length;
                if (n == other.length) {
                    final char[] a = chars;
                    final char[] b = other.chars;
                    int i = offset, j = other.offset;
                    while (n-- != 0) {
                        if (a[i++] != b[j++]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        else if (o instanceof String) {
            final String str = (String)o;
            int n = length;
            if (n == str.length()) {
                final char[] data = chars;
                int i = offset;
                int j = 0;
                while (n-- != 0) {
                    if (data[i++] != str.charAt(j++)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean contentEquals
        (final TextBuffer other)
    {
        // Compares with case ignored, over equal lengths only.
        return (other != null && other.length == length
            && regionMatchesCase(true, 0, other, 0, length));
    }

    /**
     * Orders by the first differing char code, then by length. For example, "b" versus "a" gives
     * 1, and "ab" versus "abc" gives -1.
     */
    public int compareTo
        (final TextBuffer other)
    {
        final int i1 = length;
        final int i2 = other.length;
        int n = Math.min(i1, i2);
        final char[] a1 = chars;
        final char[] a2 = other.chars;
        int i = offset;
        int j = other.offset;
        while (n-- != 0) {
            final char c1 = a1[i++];
            final char c2 = a2[j++];
            if (c1 != c2) {
                return c1 - c2;
            }
        }
        return i1 - i2;
    }

    public boolean regionMatches
        (int o1, final TextBuffer other, int o2, int l)
    {
        final char[] chars = this.chars;
        final int c1 = this.offset + o1;
        final int e1 = this.offset + this.length;
        final char[] otherChars = other.chars;
        final int c2 = other.offset + o2;
        final int e2 = other.offset + other.length;
        // Offsets are window-relative, and an out-of-range region returns false instead of
        // throwing.
        if (o2 < 0 || o1 < 0 || c1 + l > e1 || c2 + l > e2) {
            return false;
        }
        int i = c1;
        int j = c2;
        while (l-- > 0) {
            if (chars[i++] != otherChars[j++]) {
                return false;
            }
        }
        return true;
    }

    public boolean regionMatchesCase
        (final boolean ignoreCase, int o1, final TextBuffer other, int o2, int l)
    {
        final char[] chars = this.chars;
        final int c1 = this.offset + o1;
        final int e1 = this.offset + this.length;
        final char[] otherChars = other.chars;
        final int c2 = other.offset + o2;
        final int e2 = other.offset + other.length;
        if (o2 < 0 || o1 < 0 || c1 + l > e1 || c2 + l > e2) {
            return false;
        }
        int i = c1;
        int j = c2;
        while (l-- > 0) {
            char c = chars[i++];
            char d = otherChars[j++];
            if (c == d) {
                continue;
            }
            // A case-insensitive match is tried in two steps, first on the uppercase forms and
            // then on the lowercase forms of those.
            if (!ignoreCase) return false;
            c = Character.toUpperCase(c);
            d = Character.toUpperCase(d);
            if (c == d) {
                continue;
            }
            c = Character.toLowerCase(c);
            d = Character.toLowerCase(d);
            if (c == d) {
                continue;
            }
            return false;
        }
        return true;
    }

    public boolean matchesAt
        (final TextBuffer sub, final int o)
    {
        final char[] chars = this.chars;
        final int c1 = this.offset + o;
        final int e1 = this.offset + this.length;
        final char[] sc = sub.chars;
        int c2 = sub.offset;
        int l = sub.length;
        final int e2 = c2 + l;
        // The whole of sub must fit inside this window starting at window offset o.
        if (o < 0 || c1 + l > e1) {
            return false;
        }
        int i = c1;
        int j = c2;
        while (l-- > 0) {
            if (chars[i++] != sc[j++]) {
                return false;
            }
        }
        return true;
    }

    public boolean startsWith
        (final TextBuffer prefix)
    {
        return matchesAt(prefix, 0);
    }

    public boolean endsWith
        (final TextBuffer suffix)
    {
        // A suffix longer than this buffer gives a negative offset, which matchesAt rejects.
        return matchesAt(suffix, length - suffix.length);
    }

    public int hashCode()
    {
        if (cachedHash == -1) {
            int a = 0;
            int ofs = offset;
            final char[] b = chars;
            int n = length;
            // Texts under 16 chars hash every char with multiplier 37.
            if (n < 16) {
                for (int i = n; i > 0; --i) {
                    a = a*37 + b[ofs++];
                }
            }
            else {
                // Long texts sample about eight evenly spaced chars
                final int step = n / 8;
                // The loop samples chars at ofs, ofs + step, and so on while i stays positive. For
                // example, n = 20 gives step 2 and 10 samples at window positions 0, 2, …, 18.
                for (int i = n; i > 0; ofs += step, i -= step) {
                    a = a*39 + b[ofs];
                }
            }
            cachedHash = (a == -1) ? -2 : a;
        }
        return cachedHash;
    }

    public int indexOf
        (final int c)
    {
        return indexOfFrom(c, 0);
    }

    public int indexOfFrom
        (final int ch, int from)
    {
        int n = offset + length;
        final char[] chars = this.chars;
        // from is window-relative, and the returned index is converted back to window-relative.
        for (int i = offset + from; i < n; ++i) {
            if (chars[i] == ch) {
                return i - offset;
            }
        }
        return -1;
    }

    public int indexOfLimit
        (final int ch, int s, final int e)
    {
        int n = offset + length;
        // The search end is the smaller of the window end and the window-relative limit e.
        if (n > offset + e) n = offset + e;
        final char[] chars = this.chars;
        for (int i = offset + s; i < n; ++i) {
            if (chars[i] == ch) {
                return i - offset;
            }
        }
        return -1;
    }

    public int lastIndexOf
        (final int c)
    {
        return lastIndexOfFrom(c, length - 1);
    }

    public int lastIndexOfFrom
        (final int ch, final int from)
    {
        final int start = offset;
        final char[] chars = this.chars;
        // A from past the end is clamped to the last char. An empty buffer starts below offset and
        // returns -1.
        for (int i = offset + (from < length ? from : length - 1); i >= start; --i) {
            if (chars[i] == ch) {
                return i - offset;
            }
        }
        return -1;
    }

    public int indexOf
        (final TextBuffer sub)
    {
        return indexOfFrom(sub, 0);
    }

    public int indexOfFrom
        (final TextBuffer sub, final int s)
    {
        final char[] chars = this.chars;
        final char[] sc = sub.chars;
        final int l = sub.length;
        // e is the last absolute start at which sub still fits; for example, length 5 and sub
        // length 2 give offset + 3.
        final int e = offset + (length - l);
        outer:
        for (int i = offset + ((s < 0) ? 0 : s); i <= e; ++i) {
            int n = l;
            int j = i;
            int k = sub.offset;
            while (n-- != 0) {
                if (chars[j++] != sc[k++]) {
                    continue outer;
                }
            }
            return i - offset;
        }
        return -1;
    }

    public int lastIndexOf
        (final TextBuffer sub)
    {
        return lastIndexOfFrom(sub, length);
    }

    public int lastIndexOfFrom
        (final TextBuffer sub, int from)
    {
        if (from < 0) {
            return -1;
        }
        // from is clamped to the last position where sub fits. An empty sub then returns that
        // clamped position without scanning.
        if (from > length - sub.length) {
            from = length - sub.length;
        }
        final int l = sub.length;
        if (l == 0) {
            return from;
        }
        final char[] chars = this.chars;
        final char[] sc = sub.chars;
        outer:
        for (int i = offset + from; i >= offset; --i) {
            int n = l;
            int j = i;
            int k = sub.offset;
            // A do-while is enough because l is at least 1 here.
            do {
                if (chars[j++] != sc[k++]) continue outer;
            } while (--n > 0);
            return i - offset;
        }
        return -1;
    }

    public TextBuffer substring
        (final int s)
    {
        return substring(s, getLength());
    }

    public TextBuffer substring
        (int s, int e)
    {
        // Reversed bounds are swapped, so substring(5, 2) is the same as substring(2, 5).
        if (s > e) {
            final int tmp = s;
            s = e;
            e = tmp;
        }
        if (s < 0) {
            throw new StringIndexOutOfBoundsException(s);
        }
        if (e > length) {
            throw new StringIndexOutOfBoundsException(e);
        }
        // The slice shares this array and uses the absolute start offset + s.
        return obtainSlice(this, offset + s, e - s);
    }

    public TextBuffer concat
        (final TextBuffer str)
    {
        final int l = str.getLength();
        // Concatenating nothing returns a buffer that shares this array.
        if (l == 0) {
            return obtainCopy(this);
        }
        final TextBuffer result = obtain();
        // ensureCapacity sets length to the sum. This window is copied to 0..length-1 and str
        // right after it.
        result.ensureCapacity(length + l);
        getChars(0, length, result.chars, 0);
        str.getChars(0, l, result.chars, length);
        return result;
    }

    public TextBuffer concat
        (final String str)
    {
        final int l = str.length();
        if (l == 0) {
            return obtainCopy(this);
        }
        final TextBuffer result = obtain();
        result.ensureCapacity(length + l);
        getChars(0, length, result.chars, 0);
        str.getChars(0, l, result.chars, length);
        return result;
    }

    /** Returns a new TextBuffer with occurrences of old char replaced with new. */
    public TextBuffer replace
        (final char old, final char ch)
    {
        // Scans for the first occurrence. If there is none, or old == ch, a sharing copy is
        // returned without allocating.
        if (old != ch) {
            final int n = length;
            int i = -1;
            while (++i < n) {
                if (chars[offset + i] == old) {
                    break;
                }
            }
            if (i < n) {
                final TextBuffer result = obtain();
                result.ensureCapacity(n);
                final char[] array = result.chars;
                // The prefix before the first match is copied unchanged; replacement starts at the
                // first match.
                for (int idx = 0; idx < i; ++idx) {
                    array[idx] = chars[offset + idx];
                }
                while (i < n) {
                    final char c = chars[offset + i];
                    array[i] = (c == old) ? ch : c;
                    ++i;
                }
                return result;
            }
        }
        return obtainCopy(this);
    }

    /** Returns a new TextBuffer converted to lowercase. */
    public TextBuffer toLowerCase()
    {
        final int n = length;
        int i = 0;
        // Finds the first char that changes under lowercasing. For "abC" that is index 2, so "ab"
        // is copied as is and the rest is lowercased.
        while (i < n) {
            final char c = chars[offset + i];
            final char lower = Character.toLowerCase(c);
            if (c != lower) {
                final TextBuffer result = obtain();
                result.ensureCapacity(n);
                final char[] array = result.chars;
                int k;
                for (k = 0; k < i; ++k) {
                    array[k] = chars[offset + k];
                }
                array[k++] = lower;
                while (k < n) {
                    array[k] = Character.toLowerCase(chars[offset + k]);
                    ++k;
                }
                return result;
            }
            ++i;
        }
        return obtainCopy(this);
    }

    /** Returns a new TextBuffer converted to uppercase. */
    public TextBuffer toUpperCase()
    {
        final int n = length;
        int i = 0;
        // Same scheme as toLowerCase: the unchanged prefix is copied, then the rest is uppercased
        // from the first char that changes.
        while (i < n) {
            final char c = chars[offset + i];
            final char upper = Character.toUpperCase(c);
            if (c != upper) {
                final TextBuffer result = obtain();
                result.ensureCapacity(n);
                final char[] array = result.chars;
                int k;
                for (k = 0; k < i; ++k) {
                    array[k] = chars[offset + k];
                }
                array[k++] = upper;
                while (k < n) {
                    array[k] = Character.toUpperCase(chars[offset + k]);
                    ++k;
                }
                return result;
            }
            ++i;
        }
        return obtainCopy(this);
    }

    /** Returns a new TextBuffer with leading and trailing whitespace removed. */
    public TextBuffer trim()
    {
        int start = 0;
        int end = length;
        // Every char up to and including the space (control chars among them) counts as
        // whitespace. An all-whitespace buffer trims to an empty slice.
        while (start < end && chars[offset + start] <= ' ') {
            ++start;
        }
        while (start < end && chars[offset + end - 1] <= ' ') {
            --end;
        }
        // Nothing was trimmed, so a sharing copy of the whole window is returned.
        if (start <= 0 && end >= length) {
            return obtainCopy(this);
        }
        return substring(start, end);
    }

    public String toString()
    {
        if (cachedString == null) {
            // A window that runs past the array returns a text built from offset, length and the
            // array size instead of throwing. That text is not cached.
            if (offset + length > chars.length) {
                final StringBuffer $ = new StringBuffer();
                $.append(TextBuffer.decodeString(""));
                $.append(offset);
                $.append(TextBuffer.decodeString(""));
                $.append(length);
                $.append(TextBuffer.decodeString(""));
                $.append(chars.length);
                return $.toString();
            }
            // Built once from the window; later calls return the same String until the window
            // changes.
            cachedString = new String(chars, offset, length);
        }
        return cachedString;
    }

    public char[] toCharArray()
    {
        final int l = getLength();
        // The result is a separate array from the pool, so writing to it does not affect this
        // buffer.
        final char[] result = pool.newCharArray(l);
        getChars(0, l, result, 0);
        return result;
    }

    public static TextBuffer fromObject(final Object obj)
    {
        // A null argument does not throw; a fixed replacement text is used.
        return obtainFrom((obj == null) ? TextBuffer.decodeString("") : obj.toString());
    }

    public static TextBuffer fromCharArray(final char[] buf)
    {
        // Views buf without copying, like obtainChars.
        return obtainChars(buf, 0, buf.length);
    }

    public static TextBuffer fromCharRange(final char[] buf, final int s, final int l)
    {
        return obtainChars(buf, s, l);
    }

    public static TextBuffer fromCharSpan(final char[] buf, final int s, final int l)
    {
        return obtainChars(buf, s, l);
    }

    public static TextBuffer fromCharsAll(final char[] buf)
    {
        return fromCharSpan(buf, 0, buf.length);
    }

    public static TextBuffer fromBoolean(final boolean v)
    {
        return obtainFrom(v ? TextBuffer.decodeString("") : TextBuffer.decodeString(""));
    }

    public static TextBuffer fromChar(final char v)
    {
        final TextBuffer result = obtain();
        // ensureCapacity sets length to 1; offset is already 0 from obtain's reset.
        result.ensureCapacity(1);
        result.chars[0] = v;
        return result;
    }

    public static TextBuffer fromInt(final int v)
    {
        // Decimal text, copied into the buffer's own array with the String cached.
        return obtainFrom(Integer.toString(v, 10));
    }

    public static TextBuffer fromLong(final long v)
    {
        return obtainFrom(Long.toString(v, 10));
    }

    public static TextBuffer fromFloat(final float v)
    {
        return obtainFrom(Float.toString(v));
    }

    public static TextBuffer fromDouble(final double v)
    {
        return obtainFrom(Double.toString(v));
    }

    int byteCount()
    {
        int result = 0, i = offset;
        final int e = i + this.length;

        while (i < e) {
            final char c = chars[i++];
            if (c >= '\001' && c <= '\177') {
                ++result;
            }
            else if (c >  '\u07FF') {
                result += 3;
            }
            else {
                result += 2;
            }
        }
        return result;
    }

    /**
     * Runs during class initialization, before any instance is created, which the chars field
     * initializer relies on. The resolved class is kept in lookupClass.
     */
    static
    {
        // The pool hands out instances of the class looked up by name
        pool = new PooledInstanceFactory(TextBuffer.lookupClass != null ? TextBuffer.lookupClass
            : (TextBuffer.lookupClass = loadClass(TextBuffer.decodeString(""))));
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error that can escape
     * the static initializer.
     */
    static Class loadClass
        (final String cls)
    {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decodeString
        (final String msg)
    {
        // Works on a char copy from toCharArray, so the argument String itself is not changed.
        final char[] chars = msg.toCharArray();
        final int l = chars.length;
        boolean check = l > 1;
        int i = 0;

        while (true) {
            if (check) {
                if (i >= l) {
                    return new String(chars);
                }
                check = false;
                continue;
            }
            char[] buf = chars; int j = i;
            for (;;) {
                // XOR each char with a key cycling through five values
                char c = buf[j];
                c ^= (char)(i % 5 == 0 ? 53 : i % 5 == 1 ? 45 :
                i % 5 == 2 ? 37 : i % 5 == 3 ? 47 : 61);
                buf[j] = c;
                ++i;
                if (l != 0) {
                    check = true;
                    break;
                }
                buf = chars; j = l;
            }
        }
    }

}
