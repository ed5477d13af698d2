/*
 * Builds a bracketed, comma-separated list of quoted strings, ints, longs and booleans in a pooled
 * string builder, and reads such text back one bracketed group at a time. Writing goes through
 * separate(), which opens the bracket on a group's first value and writes commas after that;
 * endArray or finish closes the group. Reading keeps two cursors: position moves from group to
 * group through the whole buffer, and keyPosition moves from item to item inside the current
 * group. hasArray and hasNextItem scan ahead into pending copies, which nextArray and the next*
 * readers then take over. Instances come from a shared pool: reuse gives each one a fresh builder
 * and recycle releases it.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class JsonDocument implements Recyclable
{
    public static final char QUOTE = '\"';
    public static final char OPEN_BRACKET = '[';
    public static final char CLOSE_BRACKET = ']';
    public static final char COMMA = ',';

    /**
     * Obtained in reuse and released in recycle, so it is null while the instance sits in the
     * pool; every append or read needs reuse to have run first.
     */
    private PooledStringBuilder buffer = null;
    /**
     * True from a group's first value until endArray, and decides whether separate() writes '[' or
     * ','.
     */
    private boolean hasItems;

    /**
     * Offset in buffer where hasArray expects the next '['.
     */
    private int position;
    /**
     * Inner text of the group being read; pending holds a group already found by hasArray but not
     * yet taken by nextArray.
     */
    private TextBuffer current = null;
    private TextBuffer pending = null;

    /**
     * Offset within current of the next item; key holds the last item taken and pendingKey one
     * found ahead by hasNextItem.
     */
    private int keyPosition;
    private TextBuffer key = null;
    private TextBuffer pendingKey = null;

    /**
     * Empties the text and drops all read state, so the document can be written again from the
     * start.
     */
    public JsonDocument clear() {
        buffer.setLength(0);
        hasItems=false;
        resetCursor();
        return this;
    }

    /**
     * For example, intValue(1), intValue(2) and intValue(3) produce "[1,2,3", and endArray then
     * turns this into "[1,2,3]".
     */
    private JsonDocument separate() {
        if (!hasItems) {
            hasItems = true;
            buffer.append(OPEN_BRACKET);
        } else {
            buffer.append(COMMA);
        }
        return this;
    }

    public JsonDocument endArray() {
        // With no open group nothing is written, so a second call adds no stray ']' and a document
        // with no values finishes as empty text rather than "[]".
        if (hasItems) {
            hasItems = false;
            buffer.append(CLOSE_BRACKET);
        }
        return this;
    }

    public JsonDocument stringValue(TextBuffer value) {
        separate();
        buffer.append(QUOTE);
        // The characters are copied as given, with no escaping.
        buffer.append(value);
        buffer.append(QUOTE);
        return this;
    }

    public JsonDocument stringValue(String value) {
        separate();
        buffer.append(QUOTE);
        buffer.append(value);
        buffer.append(QUOTE);
        return this;
    }

    public JsonDocument intValue(int value) {
        separate();
        buffer.append(value);
        return this;
    }

    public JsonDocument longValue(long value) {
        separate();
        buffer.append(value);
        return this;
    }

    public JsonDocument booleanValue(boolean value) {
        separate();
        buffer.append(value);
        return this;
    }

    public JsonDocument appendJson(JsonDocument other) {
        // This document's own group is closed first, so the other text follows as a separate
        // group: "[1]" followed by "[2]" gives "[1][2]".
        endArray();
        TextBuffer text = other.finish();
        buffer.append(text);
        // The view returned by finish is deleted once its characters have been appended.
        text.delete();
        return this;
    }

    public TextBuffer finish() {
        // Closes any open group, then returns a view of the whole text; appendJson shows that the
        // caller deletes this view after use.
        endArray();
        return buffer.view();
    }

    /**
     * Reading starts again at offset 0, and because hasItems is false, any value written
     * afterwards opens a new group after the loaded text.
     */
    public JsonDocument setContent(TextBuffer content) {
        clear();
        buffer.append(content);
        return this;
    }

    private void resetCursor() {
        position=0;
        if (current != null) {
            current.delete();
            current = null;
        }
        if (pending != null) {
            pending.delete();
            pending = null;
        }
        resetKey();
    }

    /**
     * Rewinds reading to the start of the text without changing the text.
     */
    public void reset() {
        resetCursor();
    }

    /**
     * Rewinds item reading inside the current group; nextArray calls this so that each group
     * starts at its first item.
     */
    public void resetKey() {
        keyPosition=0;
        if (key != null) {
            key.delete();
            key = null;
        }
        if (pendingKey != null) {
            pendingKey.delete();
            pendingKey = null;
        }
    }

    /**
     * Expects '[' exactly at position (no whitespace is skipped), then copies characters, quotes
     * included, up to the first ']' outside quotes into pending and moves position past it. On
     * failure nothing changes. For example, at offset 0 of [1,"a]"] the quoted ']' is passed over,
     * pending becomes 1,"a]" and position becomes 8.
     */
    public boolean hasArray() {
        // A group already found is reported again without scanning, so repeated calls do not skip
        // groups.
        if (pending != null) return true;
        // The scan works on a local copy, so a failed search leaves the field unchanged.
        int position = this.position;
        if (position >= buffer.size()) return false;
        if (buffer.charAt(position) != OPEN_BRACKET) return false;
        position++;
        PooledStringBuilder sb = PooledStringBuilder.obtain();
        boolean inQuote = false;
        for (int index = position ; index < buffer.size(); ) {
            char ch = buffer.charAt(index++);
            if (ch == QUOTE) {
                inQuote = !inQuote;
            } else if (!inQuote && ch == CLOSE_BRACKET) {
                this.position = index;
                pending = sb.snapshot();
                return true;
            }
            sb.append(ch);
        }
        sb.delete();
        return false;
    }

    public boolean nextArray() {
        if (!hasArray()) return false;
        if (current != null) current.delete();
        current = pending;
        pending = null;
        resetKey();
        return true;
    }

    /**
     * Copies from keyPosition up to the next comma outside quotes, or to the end of current, into
     * pendingKey, and moves keyPosition past that comma. Needs nextArray to have set current. For
     * example, in 1,"a,b",true the calls yield 1, then "a,b" with its quotes, then true. An empty
     * group yields nothing.
     */
    public boolean hasNextItem() {
        if (pendingKey != null) return true;
        int keyPosition = this.keyPosition;
        if (keyPosition >= current.getLength()) return false;
        PooledStringBuilder sb = PooledStringBuilder.obtain();
        boolean inQuote = false;
        int index = keyPosition;
        for (;index < current.getLength(); ) {
            char ch = current.charAt(index++);
            if (ch == QUOTE) {
                inQuote = !inQuote;
            } else if (!inQuote && ch == COMMA) {
                // The comma has already been read past, so it is left out of the item while the
                // cursor still moves beyond it.
                break;
            }
            sb.append(ch);
        }
        if (inQuote) {
            // unterminated quote
            sb.delete();
            return false;
        }
        this.keyPosition = index;
        pendingKey = sb.snapshot();
        return true;
    }

    /**
     * Throws when no item is left, so callers check hasNextItem first; the previously taken key is
     * deleted as it is replaced.
     */
    private void nextItem()
    {
        if (!hasNextItem()) throw new RuntimeException(decode("")+current+decode(""));
        if (key != null) key.delete();
        key = pendingKey;
        pendingKey = null;
    }
    
    public TextBuffer nextString(TextBuffer value) {
        nextItem();
        if ((key.charAt(0) != QUOTE)&&(key.charAt(key.getLength()-1) != QUOTE)) throw new RuntimeException(decode("")+key+decode(""));
        // Cuts off the first and last character, which gives the text between the quotes for an
        // item written by stringValue.
        return key.substring(1,key.getLength()-1);
    }        

    public int nextInt(int fallback) {
        this.nextItem();
        // The item is consumed whether or not parsing succeeds; fallback is handed to
        // Errors.parseInt together with the raw item text.
        return Errors.parseInt(key, fallback);
    }

    public long nextLong(long fallback) {
        this.nextItem();
        return Errors.parseLong(key, fallback);
    }

    public boolean nextBoolean(boolean fallback) {
        this.nextItem();
        return Errors.parseBoolean(key, fallback);
    }

    /**
     * A single pool shared by every instance of this class; obtain, obtainFrom and delete all go
     * through it.
     */
    private static PooledInstanceFactory pool = new PooledInstanceFactory(loadClass(decode("")));

    public static JsonDocument obtain() {
        return (JsonDocument) pool.acquire();
    }

    /**
     * Returns a document loaded with a copy of text and ready for hasArray and nextArray.
     */
    public static JsonDocument obtainFrom(TextBuffer text) {
        JsonDocument document = (JsonDocument) pool.acquire();
        document.setContent(text);
        return document;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        buffer=(PooledStringBuilder.obtain());
        this.clear();
    }

    /**
     * Once this has run, the instance has no builder and cannot be used until reuse runs again.
     */
    public void recycle() {
        resetCursor();
        buffer.delete();
        buffer=null;
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, an unchecked error, so that it can
     * be thrown from the static pool initializer.
     */
    static Class loadClass(String path) {
        try {
            return Class.forName(path);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // strings are stored XOR-scrambled with a five-value key
    private static String decode(String value) {
        // Applying the same pass twice restores the input, because each character is XORed with
        // the same key value both times.
        char[] data = value.toCharArray();
        for (int i=0; i<data.length; i++) {
            int key;
            switch (i%5) {
            case 0: key = 62; break;
            case 1: key = 75; break;
            case 2: key = 8; break;
            case 3: key = 89; break;
            default: key = 31; break;
            }
            data[i] = (char)(data[i] ^ key);
        }
        return new String(data);
    }

}
