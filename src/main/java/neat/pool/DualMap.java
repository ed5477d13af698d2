/*
 * Two parallel lists pooled from PooledArrayList2, where pair i is made of element i of first and
 * element i of second. Each mutator changes both lists at the same index, which keeps them the
 * same length and aligned. Lookups by one side find an index in that list and then read the other
 * list at it. reuse obtains both lists and recycle deletes them, so the map is usable only between
 * those calls, and obtain and delete move the instance in and out of its pool.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;

public class DualMap extends ReusableBase
{
	private static PooledInstanceFactory pool = new PooledInstanceFactory(DualMap.classCache != null? DualMap.classCache : (DualMap.classCache = loadClass(decodeString(""))) );

	public static DualMap obtain()
	{
		return (DualMap) pool.acquire();
	}
	
	public void delete()
	{
		pool.release(this);
	}
	
	/**
	 * These two lists must stay aligned by index, because size and isEmpty look only at first and
	 * trust that second matches it.
	 */
	private PooledArrayList2 first;
	private PooledArrayList2 second;
	
	public void reuse()
	{
		first = PooledArrayList2.obtain();
		second = PooledArrayList2.obtain();
	}
	
	public void recycle()
	{
		first.delete();
		first = null;
		
		second.delete();
		second = null;
	}
	
	public void clear()
	{
		first.clear();
		second.clear();
	}
	
	public DualMap()
	{}
	
	/**
	 * Appending to both lists keeps the new pair at the same index in each.
	 */
	public void addPair(Object aFirst, Object aSecond)
	{
		first.add(aFirst);
		second.add(aSecond);
	}
	
	public void insertAt(int index, Object aFirst, Object aSecond)
	{
		first.insert(index, aFirst);
		second.insert(index, aSecond);
	}
	
	public boolean containsFirst(Object anElement)
	{
		return first.contains(anElement);
	}
	
	public boolean containsSecond(Object anElement)
	{
		return second.contains(anElement);
	}
	
	/**
	 * Equality is delegated to each side's list equals, and any object that is not a DualMap, null
	 * included, gives false.
	 */
	public boolean equals(Object anObject)
	{
		if (!( anObject instanceof DualMap)) return false;
		
		DualMap dm = (DualMap) anObject;
		if (!first.equals(dm.first)) return false;
		if (!second.equals(dm.second)) return false;
		return true;
	}
	
	public Object getFirstAt(int index)
	{
		return  first.get(index);
	}
	
	public Object getSecondAt(int index)
	{
		return second.get(index);
	}
	
	/**
	 * Only the first match in second is used, and null comes back both when aSecond is absent and
	 * when the first value paired with it is null.
	 */
	public Object getFirstBySecond(Object aSecond)
	{
		int index = second.indexOf(aSecond);
		if (index < 0) return null;
		return  getFirstAt(index);
	}
	
	public Object getSecondByFirst(Object aFirst)
	{
		int index = first.indexOf(aFirst);
		if (index < 0) return null;
		return getSecondAt(index);
	}
	
	public int indexOfFirst(Object aFirst)
	{
		return first.indexOf(aFirst);
	}
	
	public int indexOfSecond(Object aSecond)
	{
		return second.indexOf(aSecond);
	}
	
	public boolean isEmpty()
	{
		return first.isEmpty();
	}
	
	/**
	 * The cursor is registered with the list it reads and is returned as a Poolable.
	 */
	public Poolable firstIterator()
	{
		ReadOnlyCursor roc = ReadOnlyCursor.obtainReadOnly(first);
		first.register(roc);
		return roc;
	}
	
	public Poolable secondIterator()
	{
		ReadOnlyCursor roc = ReadOnlyCursor.obtainReadOnly(second);
		second.register(roc);
		return roc;
	}
	
	/**
	 * Unlike indexOfFirst, this uses lastIndexOf, so when a value repeats it gives the last
	 * matching index.
	 */
	public int slotOfFirst(Object aFirst)
	{
		return first.lastIndexOf(aFirst);
	}
	
	public int slotOfSecond(Object aSecond)
	{
		return second.lastIndexOf(aSecond);
	}
	
	/**
	 * Removing at the same index from both lists shifts the later pairs down together, which keeps
	 * them aligned.
	 */
	public void removeAt(int index)
	{
		first.removeAt(index);
		second.removeAt(index);
	}
	
	/**
	 * Only the first matching pair is removed, and false means nothing changed.
	 */
	public boolean removeFirst(Object aFirst)
	{
		int index = first.indexOf(aFirst);
		if (index < 0) return false;
		removeAt(index);
		return true;
	}
	
	public boolean removeSecond(Object aSecond)
	{
		int index = second.indexOf(aSecond);
		if (index < 0) return false;
		removeAt(index);
		return true;
	}
	
	public Object setFirstAt(int index, Object aFirst)
	{
		return  first.set(index, aFirst);
	}
	
	public Object setSecondAt(int index, Object aSecond)
	{
		return second.set(index, aSecond);
	}
	
	public int size()
	{
		return first.count();
	}
	
	/**
	 * Both lists are sent deleteAll rather than clear.
	 */
	public void trim()
	{
		first.deleteAll();
		second.deleteAll();
	}
	
	/**
	 * The text gets one line per pair, holding the index, the first value and the second value
	 * separated by decoded labels. For two pairs this gives two lines, each ending in a newline,
	 * and the builder's contents is returned.
	 */
	public String toString()
	{
      PooledStringBuilder bld = PooledStringBuilder.obtain();
      bld.append(decodeString(""));
      for (int cnt = 0; cnt < size(); cnt++)
      {
         bld.append(decodeString(""));
         bld.append(cnt);
         bld.append(decodeString(""));
         bld.append( getFirstAt(cnt));
         bld.append(decodeString(""));
         bld.append( getSecondAt(cnt));
         bld.append( "\n" );
      }
      bld.append("");
      return bld.contents();
	}

    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	private static String decodeString(String s)
	{
		char a[] = s.toCharArray();
		int len = a.length;
		int t = 0;

		// each char is XORed with a key chosen by its position modulo 5; at least one pass always runs
		do
		{
			switch(t%5)
			{
			case 0:
				a[t] ^= '\007';
				break;
			
			case 1:
				a[t] ^= 'k';
				break;
			
			case 2:
				a[t] ^= '\'';
				break;
		
			case 3:
				a[t] ^= '<';
				break;
		
			default:
				a[t] ^= 96;
				break;
			}
			t++;
		}
		while(t < len);
		return new String(a);
	}

	// Cached class object for the pool factory
	private static Class classCache;
}
