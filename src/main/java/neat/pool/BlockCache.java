package neat.pool;

class BlockCache
{
    private static final byte[] EMPTY_BYTES = new byte[0];

    private Object lock = new Object();
    /* id to meta data map */
    private PooledArrayList table = null;

    /* stream oldest entry */
    private BufferSlot head = null;

    /* stream latest entry */
    private BufferSlot tail = null;

    /* the block size */
    private int blockSize;

    private PooledArrayList2 pages = null;
    private PooledArrayList2 freePages = null;
    private PooledArrayList2 freeBuffers = null;

    void flush()
    {
	return;
    }

    /*
     * create a block cache entry for buffer.
     * @buffer: the buffer
     */
    BufferSlot createEntry(ByteBuffer buffer)
    {
	BufferSlot slot = BufferSlot.obtainFor(buffer);
	slot.start = table.add(slot);
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+slot.start);
	}
	return slot;
    }
    
    void removeEntry(BufferSlot slot)
    {
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}
	/*
	 * unlink before de-associating its owner (unlink does nothing
	 * for a slot without owner).
	 */
	unlink(slot);

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}

	if (slot.owner != null)
	{
	    if (slot.start >= 0)
	    {
		if (table.removeAt(slot.start) != slot)
		{
		    throw new RuntimeException(decodeString("")+slot);
		}
		/*
		 * mark it is removed from the cache table.
		 */
		slot.start = -1;
	    }
	    slot.owner = null;
	}

	slot.delete();
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}
    }

    /*
     * write the buffer into cache.
     * @slot: the slot.
     * @bytes: the buffer.
     * @offset: the index of first byte to write.
     * @length: the number of bytes to write.
     */
    void writeBytes(BufferSlot slot, byte [] bytes, int offset, int length)
    {
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+bytes+decodeString("")+offset+decodeString("")+length);
	}

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}

	unlink(slot);
	
	if (slot.owner == null)
	{
	    return;
	}
	
	if (length <= 0)
	{
	    return;
	}

	/* the start of this buffer */
	int bufferStart = 0; 

	/* append this entry */
	if (tail == null)
	{
	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString(""));
	    }
	    tail = slot;
	    head = slot;
	    slot.prev = null;
	    slot.next = null;
	}
	else
	{
	    bufferStart = tail.end+tail.length;
	    slot.prev = tail;
	    slot.next = null;
	    tail.next = slot;
	    tail = slot;
	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString("")+slot.prev);
	    }
	}
	slot.length = length;
	slot.end = bufferStart;
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+slot.end);			       
	}
	
	/* the starting position of this buffer. */
	int start = bufferStart; 

	/* the target page */
	int page = start/blockSize;

	/* the offset in pages[page] to store this buffer */
	int pageOffset = start%blockSize;

	ByteArray buf = null;
	while (length > 0)
	{
	    if (page >= pages.count())
	    {
		ByteArray pag = null;
		if (freePages.count() > 0)
		{
		    pag = (ByteArray)freePages.pop();
		}
		else
		{
		    pag = ByteArray.allocate(blockSize);
		}
		pages.add(pag);
		buf = pag;
	    }
	    else
	    {
		buf = (ByteArray)pages.get(page);
	    }
	    
	    /* calculate the number of bytes to write. */
	    int capacity = (blockSize-pageOffset);
	    int numberToWrite = length;

	    /* do not write more than what is left */
	    if (capacity > numberToWrite)
	    {
		capacity = numberToWrite;
	    }

	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString("")+offset+decodeString("")+page+""+pageOffset+decodeString("")+capacity);
	    }
	    /* copy bytes into pages. */
	    System.arraycopy(bytes, offset, 
			     buf.bytes, pageOffset, capacity);
	    
	    
	    pageOffset += capacity;
	    
	    if (pageOffset >= blockSize)
	    {
		pageOffset = pageOffset-blockSize;
		page++;
	    }
	    
	    offset += capacity;
	    length -= capacity;
	}

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));	
	}
    }

    /*
     * unlink a buffer slot from the block cache and move the data of
     * the following slots down. Releases its acquired data; the caller
     * has to remove it from the table.
     */
    void unlink(BufferSlot slot)
    {
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}

	if (slot.owner == null)
	{
	    return;
	}

	if (slot.end < 0)
	{
	    return;
	}

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+slot.state);
	}

	releaseData(slot);
	/* an array still held elsewhere stays with its holders */
	slot.data = null;
	slot.state = 0;

	/* the start (inclusive) of the old location of this entry */
	int oldStart = slot.end; 
	/* the end (exclusive) of the old block of the buffer. */
	int oldEnd = slot.end+slot.length;
	/* mark the removed buffer. */
	slot.end = -1;
	slot.length = 0;

	if (oldEnd <= oldStart)
	{
	    /* empty buffer */
	    return;
	}

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+slot.prev+decodeString("")+slot.next);
	}
	if (slot.prev == null)
	{
	    head = slot.next;
	}
	else
	{
	    slot.prev.next = slot.next;
	}

	if (slot.next == null)
	{
	    tail = slot.prev;
	}
	else
	{
	    slot.next.prev = slot.prev;
	}

	BufferSlot next = slot.next;

	/* remove this buffer. */
	slot.prev = null;
	slot.next = null;

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+(oldStart-oldEnd));
	}
	while (next != null)
	{
	    slot = next;
	    if (slot.end >= oldEnd)
	    {
		slot.end = slot.end+(oldStart-oldEnd);		
	    }
	    next = slot.next;
	}
	
	int dstPage = oldStart/blockSize;
	int srcPage = oldEnd/blockSize;
	int dstOffset = oldStart%blockSize;
	int srcOffset = oldEnd%blockSize;
	ByteArray pag = null;

	if ((dstPage+1) >= srcPage)
	{
	    /* need an additional page to buffer */
	    if (freePages.count() > 0)
	    {
		pag = (ByteArray)freePages.pop();
	    }
	    else
	    {
		pag = ByteArray.allocate(blockSize);
	    }
	}
        if ((ByteBuffer.traceEnabled == true))
        {
	    System.err.println(decodeString("")+slot+decodeString(""));
	}
	while (srcPage < pages.count())
	{
	    ByteArray src = (ByteArray)pages.get(dstPage);
	    ByteArray dst = (ByteArray)pages.get(srcPage);

	    int srcCapacity = blockSize-dstOffset;
	    int dstCapacity = blockSize-srcOffset;
	    int numberToMove = (srcCapacity < dstCapacity) ? srcCapacity : dstCapacity;

	    if ((ByteBuffer.traceEnabled == true))
	    {			    
		System.err.println(decodeString("")+slot+decodeString("")+srcPage+""+srcOffset+decodeString("")+dstPage+""+dstOffset+decodeString("")+numberToMove+decodeString("")+(dstPage==srcPage));
	    }
	    if (dstPage == srcPage)
	    {
		System.arraycopy(dst.bytes, srcOffset, pag.bytes, 0, numberToMove);
		System.arraycopy(pag.bytes, 0, src.bytes, dstOffset, numberToMove);
	    }
	    else
	    {
		System.arraycopy(dst.bytes, srcOffset, src.bytes, dstOffset, numberToMove);
	    }
		
	    dstOffset += numberToMove;
	    if (dstOffset >= blockSize)
	    {			    
		dstOffset -= blockSize;
		dstPage++;
	    }
	    
	    srcOffset += numberToMove;
	    if (srcOffset >= blockSize)
	    {			    
		srcOffset -= blockSize;
		srcPage++;
	    }
	}

	if (dstOffset == 0)
	{
			
	    /* its dstPage holds no data */
	}
	else
	{
	    /* its dstPage is partly used, keep it */
	    dstPage++;
	}

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+dstPage+decodeString("")+dstOffset+decodeString("")+(pages.count()-1));		    
	}

	while (dstPage < pages.count())
	{
	    ByteArray pag2 = (ByteArray)pages.pop();
	    freePages.add(pag2);
	}
	
	if (pag != null)
	{
	    freePages.add(pag);
	}

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}
    }

    /*
     * acquire the data of a slot as one array, copied out of the pages
     * when it is not held yet.
     */
    byte [] acquireData(BufferSlot slot)
    {
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}

	if (slot.owner == null)
	{
	    return null;
	}

	if (slot.end < 0)
	{
	    return null;
	}

	slot.state++;
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+slot.state);
	}

	boolean toCache = false;
		
	if (slot.data != null)
	{
	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString("")+slot.data);					   
	    }
	}
	else
	{
	    if (slot.length == 0)
	    {
		if ((ByteBuffer.traceEnabled == true))
		{
		    System.err.println(decodeString("")+slot+decodeString(""));
		}
		slot.data = EMPTY_BYTES;
	    }
	    else
	    {
		toCache = true;
		
		if (freeBuffers.isEmpty() == false)
		{
		    int maxPos = -1;
		    int maxSize = 0;
		    int pos = 0;
		    while (pos < freeBuffers.count())
		    {
			byte [] buf = (byte [])freeBuffers.get(pos);
			if (buf.length >= slot.length)
			{
			    freeBuffers.removeAt(pos);
			    slot.data = buf;
			    maxPos = -1;
			    
			    if ((ByteBuffer.traceEnabled == true))
			    {
				System.err.println(decodeString("")+slot+decodeString("")+slot.data);
			    }
			    break;
			}
			else
			{
			    if (buf.length > maxSize)
			    {
				maxPos = pos;
				maxSize = buf.length;
			    }
			}
			pos++;
		    }
		    
		    if (maxPos >= 0)
		    {
			freeBuffers.removeAt(maxPos);
			slot.data = new byte[slot.length+slot.length/2+1000];
			if ((ByteBuffer.traceEnabled == true))
			{
			    System.err.println(decodeString("")+slot+decodeString("")+slot.data);
			}
		    }
		}
		else
		{
		    slot.data = new byte[slot.length+slot.length/2+1000];
		    if ((ByteBuffer.traceEnabled == true))
		    {
			System.err.println(decodeString("")+slot+decodeString("")+slot.data);
		    }
		    
		}
	    }
	}

	if (slot.data == null)
	{
	    /* no buffer could be obtained. */
	    slot.state = 0;
	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString(""));
	    }
	    return null;
	}

	if (toCache == true)
	{
	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString(""));
	    }
		    
	    /* copy bytes into slot.data */
	    int page = slot.end/blockSize;
 	    int pageOffset = slot.end%blockSize;
	    int numberToCopy = slot.length;

	    int nextByte = 0;
	    while (numberToCopy > 0)
	    {
		ByteArray pag = (ByteArray)pages.get(page);
		int capacity = (blockSize-pageOffset);
		
		if (capacity > numberToCopy)
		{
		    capacity = numberToCopy;
		}
		
		if ((ByteBuffer.traceEnabled == true))
		{
		    System.err.println(decodeString("")+slot+decodeString("")+page+""+pageOffset+decodeString("")+nextByte+decodeString("")+capacity);
		}
		System.arraycopy(pag.bytes, pageOffset, 
				 slot.data, nextByte, capacity);
		
		numberToCopy-=capacity;
		pageOffset += capacity;

		if (pageOffset >= blockSize)
		{
		    pageOffset = pageOffset-blockSize;
		    page++;
		}
		
		
		nextByte+=capacity;
	    }
	}

	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}

	return slot.data;
    }

    /*
     * release acquired data; the array goes back to the free buffers
     * once it is no longer held.
     */
    void releaseData(BufferSlot slot)
    {
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}

	if (slot.owner == null)
	{
	    return;
	}

	if (slot.end < 0)
	{
	    return;
	}

	if (slot.data == null)
	{
	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString(""));
	    }
	    /* this slot has no acquired data */
	    return;
	}

	slot.state--;
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString("")+slot.state);
	}
	if (slot.state <= 0)
	{
	    if ((ByteBuffer.traceEnabled == true))
	    {
		System.err.println(decodeString("")+slot+decodeString("")+slot.data);
	    }
	    freeBuffers.add(slot.data);

	    slot.data = null;
	    slot.state = 0;
	}
	if ((ByteBuffer.traceEnabled == true))
	{
	    System.err.println(decodeString("")+slot+decodeString(""));
	}
    }
    
    BlockCache(int blockSize_)
    {
	blockSize = blockSize_;
	table = PooledArrayList.obtain();
	table.setSize(100);
	pages = PooledArrayList2.obtain();
	freePages = PooledArrayList2.obtain();
	freeBuffers = PooledArrayList2.obtain();
    }

    /* xor every char with a key repeating every 5 chars */
    private static String decodeString(String encodedString)
    {
	char[] chars = encodedString.toCharArray();
	int pos = 0;
	do
	{
	    int key;
	    switch (pos % 5)
	    {
	    case 0:
		key = 3;
		break;
	    case 1:
		key = 31;
		break;
	    case 2:
		key = 31;
		break;
	    case 3:
		key = 70;
		break;
	    default:
		key = 66;
		break;
	    }
	    chars[pos] = (char)(chars[pos] ^ key);
	    pos++;
	}
	while (pos < chars.length);
	return new String(chars);
    }
}
