/*
 * Selects one block of search results and maintains its hit list, either in a local block list or
 * in the current document's block list; a boolean argument picks the list, true meaning local.
 * selectPair starts an asynchronous search for a local block's content. lateUpdate then arms it,
 * and each step call runs advance, which sends one request through the owner scene, locks pathing
 * and polls until a reply can be parsed into the local list. Hits are kept in descending position
 * order and capped at each block's capacity. collectText and parseEntries write and read them as
 * comma-separated text.
 */
package app.engine;

import app.core.Animatable;
import app.core.Updatable;
import app.core.event.BaseTile;
import app.engine.model.Block;
import app.engine.model.BlockList;
import app.engine.model.Document;
import app.engine.model.Hit;
import app.engine.model.HitList;
import app.engine.model.Query;
import app.config.SceneBase;
import neat.pool.Errors;
import neat.pool.PooledStringBuilder;
import neat.pool.Poolable;
import neat.pool.TextBuffer;
import neat.system.PooledInstanceFactory;

public class SearchController
    extends BaseWidget
    implements Animatable, Updatable
{
    /**
     * Name given to the local block list each time it is created.
     */
    private static final TextBuffer baseKey = TextBuffer.obtainFrom(
        decode(""));
    /**
     * Name given to every copied block and its hit list in the local list.
     */
    private static final TextBuffer altKey = TextBuffer.obtainFrom(
        decode(""));
    private static PooledInstanceFactory pool = new PooledInstanceFactory(
            ( SearchController.cls != null ? SearchController.cls
                    : ( SearchController.cls = loadClass(decode(""))) ));
    /**
     * True while current points at a selected block. Every getter returns its empty value when
     * this is false.
     */
    private boolean loaded;
    /**
     * Records which list the selection came from. When true, addHit also sends each new hit out.
     */
    private boolean reversed;
    /**
     * Owned duplicates of the selected block's keys and content, released by clearSelection.
     */
    private TextBuffer startKey = null;
    private TextBuffer endKey = null;
    private TextBuffer content = null;
    private Block current = null;
    /**
     * Slot chosen by selectMatch or seekMatch, or -1 after clearSelection. It may equal the hit
     * count when seekMatch picks the free slot at the end.
     */
    private int index;
    private Hit currentHit = null;
    private BlockList items = null;
    /**
     * Owned copy of the content being searched for, sent by advance.
     */
    private TextBuffer selection = null;
    /**
     * Search state: pending is set by selectPair, ready by lateUpdate, dispatched once the request
     * is sent, and stalled when sending fails or the reply is empty.
     */
    private boolean searchPending;
    private boolean resultReady;
    private boolean dispatched;
    private boolean stalled;
    private static Class cls;

    /**
     * True goes to the local list and starts a search. False only makes sure the matching document
     * block has a hit list.
     */
    public boolean seekPair(boolean isCurrent, TextBuffer hwm, TextBuffer low)
    {
        if (isCurrent)
        {
            return this.selectPair(hwm, low);
        }
        return this.ensureEntry(hwm, low);
    }

    public boolean isSearching()
    {
        // True while a search started by selectPair has not finished or been abandoned.
        if (this.isSearchPending())
        {
            return true;
        }
        if (this.hasPendingSearch())
        {
            return true;
        }
        return false;
    }

    public boolean hasPendingWork()
    {
        // Reports a stalled search, either a failed send or an empty reply, until reset clears the
        // flag.
        if (this.isStalled())
        {
            return true;
        }
        if (this.checkIdle())
        {
            return true;
        }
        return false;
    }

    public void reset()
    {
        this.clearStalled();
        this.onIdle();
    }

    public TextBuffer getDocumentText()
    {
        // Null when the scene has no toolbar controller or the controller has no document.
        PageController session = ownerScene.getToolbar();
        if (session == null)
        {
            return null;
        }
        Document document = session.getDocument();
        if (document == null)
        {
            return null;
        }
        return document.text;
    }

    public TextBuffer collectText(boolean isCurrent)
    {
        // Returns null when the chosen list is unavailable. Otherwise it returns the text of every
        // block's records, concatenated in list order.
        BlockList items = this.resolveItems(isCurrent);
        if (items == null)
        {
            return null;
        }
        PooledStringBuilder builder = PooledStringBuilder.obtain();
        Poolable iterator = items.iterator();
        while (iterator.isInUse())
        {
            Block item = (Block)iterator.getValue();
            this.writeEntry(builder, item);
        }
        // The iterator is released with delete once isInUse reports false.
        iterator.delete();
        return builder.snapshot();
    }

    // Writes one record per hit: position,0,content,text,
    private void writeEntry(PooledStringBuilder builder, Block entry)
    {
        // Blocks without content or without a hit list contribute nothing.
        if (entry.content == null)
        {
            return;
        }
        if (entry.hits == null)
        {
            return;
        }
        Poolable iterator = entry.hits.iterator();
        while (true)
        {
            if (!iterator.isInUse())
            {
                iterator.delete();
                break;
            }
            Hit hit = (Hit)iterator.getValue();
            // Records are only produced when SceneBase.num16 is 0 or 1. For example, a hit at 12
            // with text x in a block with content abc gives "12,0,abc,x," and a newline.
            switch (SceneBase.num16)
            {
            case 0:
            case 1:
                builder.append(hit.position);
                builder.append(',');
                builder.append(0);
                builder.append(',');
                builder.append(entry.content);
                builder.append(',');
                builder.append(hit.text);
                builder.append(',');
                builder.append('\n');
                break;
            }
        }
    }

    // Reads records in the format written by writeEntry and stops at the
    // first one that cannot be used.
    public void parseEntries(TextBuffer text, boolean isCurrent)
    {
        int position = 0;
        TextBuffer lastKey = null;
        int length = text.getLength();
        for (int i = 0; i < length; ++i)
        {
            // A group of -1 and null fields mark a record that could not be split, which makes it
            // unaccepted and ends parsing.
            int group = -1;
            TextBuffer out = null;
            TextBuffer key = null;
            boolean accepted = false;
            switch (SceneBase.num16)
            {
            case 0:
            case 1:
                int first = text.indexOfFrom(',', position);
                // Each of the four commas must exist and must not be the last character. The last
                // record therefore needs something after its final comma, such as the newline the
                // writer adds.
                if (first < 0 || first + 1 >= length)
                {
                    break;
                }
                int second = text.indexOfFrom(',', first + 1);
                if (second < 0 || second + 1 >= length)
                {
                    break;
                }
                int third = text.indexOfFrom(',', second + 1);
                if (third < 0 || third + 1 >= length)
                {
                    break;
                }
                int fourth = text.indexOfFrom(',', third + 1);
                if (fourth < 0 || fourth + 1 >= length)
                {
                    break;
                }
                // For "12,0,abc,x,\n" the commas sit at 2, 4, 8 and 10, giving group 12, key abc
                // and text x. The next record starts at 11, and trimming removes that newline from
                // its first field.
                TextBuffer temp = text.substring(position, first);
                TextBuffer token = temp.trim();
                temp.delete();
                group = Errors.parseInt(token);
                temp = text.substring(second + 1, third);
                key = temp.trim();
                temp.delete();
                temp = text.substring(third + 1, fourth);
                out = temp.trim();
                temp.delete();
                position = fourth + 1;
                break;
            };
            // The second field is skipped. selectByKey runs only for well-formed records with a
            // positive position, so a malformed record keeps the last accepted block selected,
            // while an unknown key clears the selection.
            if (group > 0 && out != null && key != null && this.selectByKey(
                    isCurrent, key))
            {
                accepted = true;
                // The first record for each block empties its hit list, so a reply replaces old
                // hits. Consecutive records with the same key accumulate instead.
                if (!key.equals(lastKey))
                {
                    if (lastKey != null)
                    {
                        lastKey.delete();
                    }
                    // A duplicate is kept because key itself is released at the end of this pass.
                    lastKey = key.duplicate();
                    this.compactMatches();
                }
                // addMatch is called directly rather than addHit, so parsed hits are never sent
                // back out.
                this.addMatch(out, group);
            }
            // Both parsed fields are released whether or not they were accepted. addMatch stores
            // its own duplicate of the text.
            if (out != null)
            {
                out.delete();
            }
            if (key != null)
            {
                key.delete();
            }
            if (!accepted)
            {
                break;
            }
        }
        if (lastKey != null)
        {
            lastKey.delete();
        }
    }

    public boolean selectByKey(boolean idx, TextBuffer key)
    {
        // Any previous selection is released first, so a failed lookup leaves nothing selected.
        this.clearSelection();
        this.current = this.findByKey(idx, key);
        if (this.current == null)
        {
            return false;
        }
        this.loaded = true;
        this.reversed = idx;
        if (this.current.startKey != null)
        {
            this.startKey = this.current.startKey.duplicate();
        }
        if (this.current.endKey != null)
        {
            this.endKey = this.current.endKey.duplicate();
        }
        if (this.current.content != null)
        {
            this.content = this.current.content.duplicate();
        }
        return true;
    }

    public boolean selectRange(boolean instance, TextBuffer hwm, TextBuffer low)
    {
        // Same as selectByKey, but it matches on the start and end keys, where a block's null key
        // matches anything.
        this.clearSelection();
        this.current = this.findRange(instance, hwm, low);
        if (this.current == null)
        {
            return false;
        }
        this.loaded = true;
        this.reversed = instance;
        if (this.current.startKey != null)
        {
            this.startKey = this.current.startKey.duplicate();
        }
        if (this.current.endKey != null)
        {
            this.endKey = this.current.endKey.duplicate();
        }
        if (this.current.content != null)
        {
            this.content = this.current.content.duplicate();
        }
        return true;
    }

    public boolean clearSelection()
    {
        // Returns false when nothing was selected, letting callers tell a real release from a
        // no-op.
        if (!this.loaded)
        {
            return false;
        }
        this.loaded = false;
        this.reversed = false;
        if (this.startKey != null)
        {
            this.startKey.delete();
            this.startKey = null;
        }
        if (this.endKey != null)
        {
            this.endKey.delete();
            this.endKey = null;
        }
        if (this.content != null)
        {
            this.content.delete();
            this.content = null;
        }
        this.current = null;
        // -1 marks no chosen hit, so getMatchIndex cannot return a stale slot.
        this.index = -1;
        this.currentHit = null;
        return true;
    }

    public TextBuffer getHeader()
    {
        if (!this.loaded)
        {
            return null;
        }
        // Returns the block's own buffer rather than a copy, so callers must not release it.
        return this.current.header;
    }

    public TextBuffer getContent()
    {
        if (!this.loaded)
        {
            return null;
        }
        // Returns the block's buffer, not the duplicate held in content.
        return this.current.content;
    }

    public TextBuffer getStartKey()
    {
        if (!this.loaded)
        {
            return null;
        }
        return this.current.startKey;
    }

    public TextBuffer getEndKey()
    {
        if (!this.loaded)
        {
            return null;
        }
        return this.current.endKey;
    }

    public int getMatchCount()
    {
        if (!this.loaded)
        {
            return 0;
        }
        if (this.current.hits == null)
        {
            return 0;
        }
        return this.current.hits.size();
    }

    public boolean selectMatch(int pos)
    {
        if (!this.loaded)
        {
            return false;
        }
        if (this.current.hits == null)
        {
            return false;
        }
        // Valid positions run from 0 to the hit count minus one, so this cannot pick the free slot
        // that seekMatch can.
        if (pos < 0 || pos >= this.current.hits.size())
        {
            return false;
        }
        this.index = pos;
        this.currentHit = (Hit)this.current.hits.get(this.index);
        return true;
    }

    // Moves to the first hit whose position does not exceed the target, or
    // to the free slot at the end while capacity remains.
    public boolean seekMatch(int target)
    {
        if (!this.loaded)
        {
            return false;
        }
        if (this.current.hits == null)
        {
            return false;
        }
        // With hits at 30, 20 and 10, target 25 stops at index 1 because 25 is at least 20. Target
        // 5 gets slot 3 only if capacity exceeds 3. An equal position lands before the existing
        // hit.
        int count = this.current.hits.size();
        for (int i = 0; i < count; ++i)
        {
            Hit item = (Hit)this.current.hits.get(i);
            if (target >= item.position)
            {
                this.index = i;
                this.currentHit = item;
                return true;
            }
        }
        if (count < this.current.capacity)
        {
            this.index = count;
            this.currentHit = null;
            return true;
        }
        return false;
    }

    public int getMatchIndex()
    {
        if (!this.loaded)
        {
            return -1;
        }
        return this.index;
    }

    public TextBuffer getMatchText()
    {
        if (!this.loaded)
        {
            return null;
        }
        if (this.currentHit == null)
        {
            return null;
        }
        return this.currentHit.text;
    }

    public int getMatchStart()
    {
        if (!this.loaded)
        {
            return 0;
        }
        if (this.currentHit == null)
        {
            return 0;
        }
        return this.currentHit.position;
    }

    public TextBuffer getMatchEnd()
    {
        if (!this.loaded)
        {
            return null;
        }
        if (this.currentHit == null)
        {
            return null;
        }
        return this.currentHit.end;
    }

    /**
     * The hit goes where seekMatch points, which keeps the list in descending position order. When
     * seekMatch fails, because the list is full and the position is below every hit, the text is
     * dropped.
     */
    private void addMatch(TextBuffer text, int position)
    {
        if (text == null)
        {
            return;
        }
        if (!this.seekMatch(position))
        {
            return;
        }
        Hit hit = Hit.create();
        TextBuffer key = TextBuffer.obtainFrom(decode(""));
        hit.setName(key);
        hit.text = text.duplicate();
        hit.position = position;
        // count is read before the insert, so after an insert the old last hit sits at index
        // count.
        int count = this.current.hits.size();
        if (this.index >= count)
        {
            this.current.hits.add(key, hit);
        }
        else
        {
            this.current.hits.insert(this.index, key, hit);
            // Drop the last hit once the list is over capacity.
            if (count >= this.current.capacity)
            {
                Hit item = (Hit)this.current.hits.get(count);
                this.current.hits.removeAt(count);
                item.delete();
            }
        }
        key.delete();
    }

    public void compactMatches()
    {
        if (!this.loaded)
        {
            return;
        }
        if (this.current.hits == null)
        {
            return;
        }
        // Clears the selected block's hit list in place. The selection itself and its chosen slot
        // index are left untouched.
        this.current.hits.clear();
    }

    public void addHit(TextBuffer text, int position)
    {
        if (!this.loaded)
        {
            return;
        }
        this.addMatch(text, position);
        // Hits on a block selected from the local list are also sent out through writeEntryValue.
        if (this.reversed)
        {
            this.writeEntryValue(this.content, text, position);
        }
    }

    private BlockList resolveItems(boolean source)
    {
        // True always gives the local list. False gives the document's list, or null when there is
        // no toolbar controller or document.
        if (source)
        {
            return this.items;
        }
        PageController session = ownerScene.getToolbar();
        if (session == null)
        {
            return null;
        }
        Document document = session.getDocument();
        if (document == null)
        {
            return null;
        }
        return document.blockList;
    }

    private Block findRange(boolean items, TextBuffer hwm, TextBuffer low)
    {
        BlockList list = this.resolveItems(items);
        if (list == null)
        {
            return null;
        }
        Poolable iterator = list.iterator();
        while (true)
        {
            if (!iterator.isInUse())
            {
                iterator.delete();
                break;
            }
            Block entry = (Block)iterator.getValue();
            // A null start or end key on a block acts as a wildcard, so the first block in list
            // order that fits both keys wins.
            if ((entry.startKey == null || entry.startKey.equals(hwm)) &&
                    (entry.endKey == null || entry.endKey.equals(low)))
            {
                // The iterator is released on both the match exit and the exhausted exit.
                iterator.delete();
                return entry;
            }
        }
        return null;
    }

    private Block findByKey(boolean idx, TextBuffer key)
    {
        BlockList list = this.resolveItems(idx);
        if (list == null)
        {
            return null;
        }
        Poolable iterator = list.iterator();
        while (true)
        {
            if (!iterator.isInUse())
            {
                iterator.delete();
                break;
            }
            Block entry = (Block)iterator.getValue();
            // Blocks with no content never match.
            if (entry.content != null && entry.content.equals(key))
            {
                iterator.delete();
                return entry;
            }
        }
        return null;
    }

    // Copies the document's blocks into the local list with empty hit lists.
    private void rebuildItems()
    {
        PageController session = ownerScene.getToolbar();
        if (session == null)
        {
            return;
        }
        Document document = session.getDocument();
        if (document == null)
        {
            return;
        }
        // The local list is reset even when the document has no block list, leaving it empty. A
        // missing controller or document returns earlier and keeps the old list.
        this.resetItems();
        if (document.blockList == null)
        {
            return;
        }
        Poolable iterator = document.blockList.iterator();
        while (iterator.isInUse())
        {
            Block source = (Block)iterator.getValue();
            // Each copy duplicates the source buffers, so local blocks share no text with the
            // document. It also starts with an empty hit list of the same capacity.
            Block master = Block.create();
            master.setName(altKey);
            if (source.header != null)
            {
                master.header = source.header.duplicate();
            }
            if (source.content != null)
            {
                master.content = source.content.duplicate();
            }
            if (source.startKey != null)
            {
                master.startKey = source.startKey.duplicate();
            }
            if (source.endKey != null)
            {
                master.endKey = source.endKey.duplicate();
            }
            master.capacity = source.capacity;
            master.hits = HitList.create();
            master.hits.setName(altKey);
            this.items.setAttribute(altKey, master);
        }
        iterator.delete();
    }

    private void resetItems()
    {
        // The selection is cleared first because it may point into the list being deleted. The
        // search state is reset with it.
        this.clearSelection();
        this.items.delete();
        this.searchPending = false;
        if (this.selection != null)
        {
            this.selection.delete();
            this.selection = null;
        }
        this.items = BlockList.create();
        this.items.setName(baseKey);
    }

    private boolean selectPair(TextBuffer hwm, TextBuffer low)
    {
        // Only one search may run at a time.
        if (this.searchPending)
        {
            return false;
        }
        // The local list is rebuilt from the document only when no block matches, and then the
        // lookup runs again.
        if (this.findRange(true, hwm, low) == null)
        {
            this.rebuildItems();
        }
        Block item = this.findRange(true, hwm, low);
        if (item == null)
        {
            return false;
        }
        if (item.content == null)
        {
            return false;
        }
        if (this.selection != null)
        {
            this.selection.delete();
        }
        this.selection = item.content.duplicate();
        // The flags restart the search cycle: lateUpdate sets resultReady, and the following step
        // sends the request.
        this.searchPending = true;
        this.resultReady = false;
        this.dispatched = false;
        this.stalled = false;
        return true;
    }

    private boolean isSearchPending()
    {
        return this.searchPending;
    }

    private boolean isStalled()
    {
        return this.stalled;
    }

    private void clearStalled()
    {
        this.stalled = false;
    }

    private boolean hasPendingSearch()
    {
        return false;
    }

    private boolean checkIdle()
    {
        return false;
    }

    private void onIdle()
    {
    }

    // Sends the pending search request once, then polls for its result.
    private void advance()
    {
        // Nothing happens until selectPair has started a search and lateUpdate has armed it.
        if (!this.searchPending)
        {
            return;
        }
        if (!this.resultReady)
        {
            return;
        }
        if (!this.dispatched)
        {
            PooledStringBuilder builder = PooledStringBuilder.obtain();
            // The message is SceneBase.text12 followed by the search text, written as a bare value
            // or as a field named SceneBase.text17 when that is set.
            builder.append(SceneBase.text12);
            if (SceneBase.text17 == null)
            {
                Errors.writeValue(builder, this.selection);
            }
            else
            {
                Errors.writeField(builder, SceneBase.text17, this.selection);
            }
            TextBuffer message = builder.snapshot();
            TextBuffer dest = null;
            // The destination is SceneBase.text11 when set, otherwise the input system's host
            // string. Either way this method releases its copy after the call.
            if (SceneBase.text11 == null)
            {
                dest = ownerScene.getInputSystem().getHostString();
            }
            else
            {
                dest = SceneBase.text11.duplicate();
            }
            boolean result = ownerScene.requestPath(dest, SceneBase.num15,
                    message, SceneBase.flag34);
            if (dest != null)
            {
                dest.delete();
            }
            message.delete();
            // A refused send abandons the search and marks it stalled, which hasPendingWork then
            // reports.
            if (!result)
            {
                this.searchPending = false;
                this.stalled = true;
                return;
            }
            // Pathing stays locked from a successful send until a poll below unlocks it.
            ownerScene.lockPathing();
            this.dispatched = true;
        }
        if (this.dispatched)
        {
            // With no result available the lock is released and the search is dropped. A result
            // that is available but not yet found leaves everything in place for the next step.
            if (!ownerScene.hasPathResult())
            {
                ownerScene.unlockPathing();
                this.searchPending = false;
                return;
            }
            if (ownerScene.hasPathFound())
            {
                ownerScene.unlockPathing();
                this.searchPending = false;
                TextBuffer response = ownerScene.takePathResult();
                if (response != null)
                {
                    // The reply is parsed into the local list, replacing hits of the blocks it
                    // names. An empty reply marks the search stalled.
                    this.parseEntries(response, true);
                    response.delete();
                }
                else
                {
                    this.stalled = true;
                }
            }
        }
    }

    private void markResultReady()
    {
        // Only arms a search that is already pending, so a lateUpdate outside a search has no
        // effect.
        if (!this.searchPending)
        {
            return;
        }
        this.resultReady = true;
    }

    // Sends a single new hit for the given content.
    private void writeEntryValue(TextBuffer content, TextBuffer text,
            int position)
    {
        // Positions of zero or below are never sent, which matches the rule parseEntries uses to
        // accept records.
        if (text == null || content == null || position <= 0)
        {
            return;
        }
        PooledStringBuilder builder = PooledStringBuilder.obtain();
        // The message carries SceneBase.text13 and then the content, hit text and position as
        // named fields. The send result is ignored, and nothing is locked or polled.
        builder.append(SceneBase.text13);
        Errors.writeField(builder, SceneBase.text14, content);
        Errors.writeField(builder, SceneBase.text15, text);
        TextBuffer number = TextBuffer.fromInt(position);
        Errors.writeField(builder, SceneBase.text16, number);
        number.delete();
        TextBuffer message = builder.snapshot();
        TextBuffer dest = null;
        if (SceneBase.text11 == null)
        {
            dest = ownerScene.getInputSystem().getHostString();
        }
        else
        {
            dest = SceneBase.text11.duplicate();
        }
        ownerScene.requestPath(dest, SceneBase.num15, message, SceneBase.flag34);
        if (dest != null)
        {
            dest.delete();
        }
        message.delete();
    }

    private boolean ensureEntry(TextBuffer hwm, TextBuffer low)
    {
        // Looks only in the document's list, and returns false when no block matches the keys.
        Block item = this.findRange(false, hwm, low);
        if (item == null)
        {
            return false;
        }
        if (item.hits == null)
        {
            item.hits = HitList.create();
            // A new hit list takes the block's own name.
            item.hits.setName(item.getName());
        }
        return true;
    }

    public void prepare()
    {
    }

    public void step(int sessionActive)
    {
        this.advance();
    }

    protected void attachHandle(BaseTile tile)
    {
        super.attachHandle(tile);
        // A handle that is not a Query is rejected with a RuntimeException whose message ends with
        // the tile's string form.
        if (!(tile instanceof Query))
        {
            throw new RuntimeException(
                    new StringBuffer(decode("")).append(tile).
                        toString());
        }
        Query query = (Query)tile;
    }

    public void lateUpdate()
    {
        // Runs after step in the update cycle and arms a pending search for the next advance.
        this.markResultReady();
    }

    public static SearchController obtain()
    {
        return (SearchController)pool.acquire();
    }

    public void delete()
    {
        pool.release(this);
    }

    public void reuse()
    {
        super.reuse();
        // Each reused controller gets a fresh, empty local list and no pending search.
        this.items = BlockList.create();
        this.items.setName(baseKey);
        this.searchPending = false;
        this.loaded = false;
    }

    public void recycle()
    {
        // The selection is released before the list it may point into is deleted.
        this.clearSelection();
        this.items.delete();
        this.items = null;
        super.recycle();
    }

    /**
     * Wraps the checked ClassNotFoundException in an Error so it can run inside the static pool
     * initializer.
     */
    static Class loadClass(String value)
    {
        try
        {
            return Class.forName(value);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes an obfuscated string literal, starting with the first character.
    private static String decode(String value)
    {
        char[] buf = value.toCharArray();
        int len = buf.length;
        int i = 0;
        do
        {
            char c = buf[i];
            // The key cycles through five values by position, so characters 0 and 5 share one key.
            // XORing twice restores the input.
            switch (i % 5)
            {
            case 0:
                c ^= 0x42;
                break;
            case 1:
                c ^= 0x0F;
                break;
            case 2:
                c ^= 0x02;
                break;
            case 3:
                c ^= 0x18;
                break;
            default:
                c ^= 0x75;
                break;
            };
            buf[i] = c;
        }
        while (++i < len);
        return new String(buf);
    }
}
