/*
 * Splits text into records at each RECORD_MARK, tags each record by the marker texts it contains,
 * and runs a four-state machine over them that starts entries and feeds key/value pairs into the
 * current OrderConstraint. Each new entry is passed to keyIndex.remove under its key, and its key
 * to valueIndex.remove under its value; findEntry, resolveValue and lookupIndex read these two
 * maps. A malformed record stops parsing with a RuntimeException that carries the record number
 * and the line. Both maps are obtained in reuse and freed with their values in recycle.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class RuleParser implements Recyclable
{
    private static final TextBuffer LINE_MARK = TextBuffer.obtainFrom(decode(""));
    private static final TextBuffer BLOCK_MARK = TextBuffer.obtainFrom(decode(""));
    private static final TextBuffer ENTRY_SEPARATOR = TextBuffer.obtainFrom(decode(""));
    private static final TextBuffer FIELD_MARK = TextBuffer.obtainFrom(decode(""));
    private static final TextBuffer VALUE_MARK = TextBuffer.obtainFrom(decode(""));
    private static final TextBuffer RECORD_MARK = TextBuffer.obtainFrom(decode(""));

    /**
     * State 0 waits for an entry header (a record with LINE_MARK), state 1 follows a header, state
     * 2 sends pairs to isCompatible and state 3 sends pairs to isAltCompatible. entry carries over
     * from one record to the next.
     */
    public void parseRecords(TextBuffer text)
    {
        int index = 0;
        int record = 0;
        int state = 0;
        OrderConstraint entry = null;

        for (;;)
        {
            int lim = text.indexOfFrom(RECORD_MARK,index);
            // Text after the last RECORD_MARK is never parsed.
            if (lim < 0) return;
            TextBuffer line = text.substring(index,lim);
            index = (lim+RECORD_MARK.getLength());

            TextBuffer key = null;
            TextBuffer value = null;
            TextBuffer error = null;

            // Only the first occurrence is tested, so when it follows a non-whitespace character a
            // later occurrence cannot make the record a header.
            int commentIndex = line.indexOf(LINE_MARK);
            boolean isComment = (commentIndex >= 0);
            // the mark only counts at the line start or after whitespace
            if ((isComment)&&(commentIndex > 0))
            {
              if (!Character.isWhitespace(line.charAt(commentIndex-1))) isComment = false;
            }
            boolean isField = (line.indexOf(BLOCK_MARK) >= 0);
            boolean isChange = (line.indexOf(ENTRY_SEPARATOR) >= 0);
            int fieldIndex = line.indexOf(FIELD_MARK);
            boolean isKey = (fieldIndex >= 0);
            int changeIndex = line.indexOf(VALUE_MARK);
            boolean isValue = (changeIndex >= 0);

            // key: the last word before the value mark, or else before the field mark
            if ((isValue)||(isKey))
            {
                int st = -1;
                // Scans backward past whitespace to the end of the word, then stops at the
                // whitespace before it. Index 0 is not examined, so a word starting at the line
                // start is taken by the fallback below: for "ab M", where M stands for the mark,
                // st ends at 1 and the key is "ab". A mark at index 0 or 1 leaves key null.
                for (int idx = (((isValue)?changeIndex:fieldIndex)-1); idx >0; idx--)
                {
                    char ch = line.charAt(idx);
                    if (Character.isWhitespace(ch))
                    {
                        if (st >= 0)
                        {
                            key = line.substring(idx+1,st+1);
                            break;
                        }
                    }
                    else
                    {
                        if (st < 0) st = idx;
                    }
                }
                if ((st >= 0)&&(key == null))
                {
                    key = line.substring(0,st+1);
                }
            }

            // value: the first word after the value mark
            if (isValue)
            {
                int st = -1;
                int idx = changeIndex+VALUE_MARK.getLength();
                // Takes the first word after the mark, for example "v1" from "k M v1 v2"; a word
                // that runs to the end of the line is taken by the fallback below.
                for (; idx <line.getLength(); idx++)
                {
                    char ch = line.charAt(idx);
                    if (Character.isWhitespace(ch))
                    {
                        if (st >= 0)
                        {
                            value = line.substring(st,idx);
                            break;
                        }
                    }
                    else
                    {
                        if (st < 0) st = idx;
                    }
                }
                if ((st >= 0)&&(value == null))
                {
                    if (idx > line.getLength()) idx = line.getLength();
                    value = line.substring(st,idx);
                }
            }

            // a line that returns to state 0 is handled again in that state
            for (;;)
            {
                // A break inside a case leaves only the switch, and the break after the switch
                // ends the loop, so only continue repeats the switch with the new state.
                switch (state)
                {
                case 2:
                    if (isComment)
                    {
                        state = 0;
                        continue;
                    }
                    if (isChange)
                    {
                        state = 3;
                        break;
                    }
                    // BLOCK_MARK records and records with neither VALUE_MARK nor FIELD_MARK are
                    // skipped, and a FIELD_MARK-only record with a key makes no call.
                    if ((isField)||((!isValue)&&(!isKey))) break;
                    if (key == null) {
                        error=TextBuffer.obtainFrom(decode(""));
                        break; }
                    if (isValue)
                    {
                        if (value == null) {
                            error=TextBuffer.obtainFrom(decode(""));
                            break; }
                        entry.isCompatible(key,value);
                    }
                    break;
                case 0:
                    // Before any header, a section mark is an error, and records without LINE_MARK
                    // are ignored.
                    if ((isField)||(isChange))
                    {
                        error=TextBuffer.obtainFrom(decode(""));
                        break;
                    }
                    if (isComment)
                    {
                        if (key == null) {
                            error=TextBuffer.obtainFrom(decode(""));
                            break; }
                        entry = OrderConstraint.obtain();
                        entry.setFirst(key);
                        // A non-null result from keyIndex is reported as an error; entry has
                        // already been created and given its first name by this point.
                        Object test = keyIndex.remove(key.duplicate(),entry);
                        if (test != null) {
                            error=TextBuffer.obtainFrom(decode(""));
                            break;
                        }
                        if (isValue)
                        {
                            if (value == null) {
                                error=TextBuffer.obtainFrom(decode(""));
                                break; }
                            test = valueIndex.remove(value.duplicate(),key.duplicate());
                            if (test != null) {
                                error=TextBuffer.obtainFrom(decode(""));
                                break; }
                            entry.setSecond(value);
                        }
                        state = 1;
                    }
                    break;
                // Right after a header, only a new header, BLOCK_MARK or ENTRY_SEPARATOR changes
                // state; BLOCK_MARK is tested first, so a record with both marks enters state 2.
                case 1:
                    if (isComment)
                    {
                        state = 0;
                        continue;
                    }
                    if (isField)
                    {
                        state = 2;
                        break;
                    }
                    if (isChange)
                    {
                        state = 3;
                        break;
                    }
                    break;
                case 3:
                    if (isComment)
                    {
                        state = 0;
                        continue;
                    }
                    if (isField)
                    {
                        state = 2;
                        break;
                    }
                    // Mirrors state 2 for alternates, with BLOCK_MARK switching back to state 2.
                    if ((isChange)||((!isValue)&&(!isKey))) break;
                    if (key == null) {
                        error=TextBuffer.obtainFrom(decode(""));
                        break; }
                    if (isValue)
                    {
                        if (value == null) {
                            error=TextBuffer.obtainFrom(decode(""));
                            break; }
                        entry.isAltCompatible(key,value);
                    }
                    break;
                }
                break;
            }

            // The exception is thrown before key, value and line are deleted.
            if (error != null) throw new RuntimeException(decode("")+record+decode("")+error+decode("")+line+"");

            // Everything kept from key and value was passed on as duplicate() results, so both can
            // be released after every record.
            if (key != null) key.delete();
            if (value != null) value.delete();
            line.delete();

            // Counts every record, skipped ones included, so the number in an error message is the
            // zero-based position of the record in text.
            record ++;
        }
    }

    public OrderConstraint findEntry(TextBuffer name)
    {
        return (OrderConstraint)keyIndex.get(name);
    }

    /**
     * Returns the entry's second name, or name itself when there is no entry or it has no second
     * name.
     */
    public TextBuffer resolveValue(TextBuffer name)
    {
        OrderConstraint uni = (OrderConstraint)keyIndex.get(name);
        if (uni == null) return name;
        TextBuffer value = uni.getSecond();
        if (value == null) return name;
        return value;
    }

    /**
     * Looks up the key text stored under a value by parseRecords.
     */
    public TextBuffer lookupIndex(TextBuffer type)
    {
        return (TextBuffer)valueIndex.get(type);
    }

    private PooledHashMap keyIndex = null;
    private PooledHashMap valueIndex = null;

    private static PooledInstanceFactory pool = new PooledInstanceFactory(loadClass(decode("")));

    public static RuleParser obtain() {
        return (RuleParser) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        valueIndex = PooledHashMap.obtain();
        keyIndex = PooledHashMap.obtain();
    }

    public void recycle() {
        valueIndex.deleteAllValues();
        valueIndex.delete();
        valueIndex = null;
        keyIndex.deleteAllValues();
        keyIndex.delete();
        keyIndex = null;
    }
    /**
     * Rethrows the checked exception as an error so that it can be thrown from the static pool
     * initializer.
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
        char[] data = value.toCharArray();
        for (int i=0; i<data.length; i++) {
            int key;
            switch (i%5) {
            case 0: key = 9; break;
            case 1: key = 75; break;
            case 2: key = 50; break;
            case 3: key = 54; break;
            default: key = 87; break;
            }
            data[i] = (char)(data[i] ^ key);
        }
        return new String(data);
    }

}
