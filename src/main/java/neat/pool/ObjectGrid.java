/*
 * Grid whose int cells hold keys into a PooledObjectList, where -1 marks an empty cell. putAt adds
 * the object to the list and stores the returned key, and getAt turns the key back into the
 * object. Its clearCell and releaseCell hooks make inserted cells empty and free the key of a
 * removed cell, so the shape changes inherited from IntGrid keep the list in step. reuse sets up
 * the base grid before obtaining the list, and recycle deletes the list before the base clears its
 * state.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;

public class ObjectGrid extends IntGrid
{
	private static PooledInstanceFactory pool = new PooledInstanceFactory(ObjectGrid.classCache != null? ObjectGrid.classCache : (ObjectGrid.classCache = loadClass(decodeString(""))) );

	public static ObjectGrid obtainObjectGrid()
	{
		return (ObjectGrid) pool.acquire();
	}

	protected PooledObjectList objects = null;

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();
		objects = PooledObjectList.obtain();
	}
	
	public void recycle()
	{
		objects.delete();
		objects = null;
		super.recycle();
	}
	
	public ObjectGrid()
	{}
	
	/**
	 * The cell's old key is freed before the duplicate check, and an object still in the list
	 * throws, so each object occupies at most one cell.
	 */
	public void putAt( Object anObject, int aPosX, int aPosY )
	{
		int index = toIndex(aPosX,aPosY);
		int oldkey = cells[index];
		if (oldkey >= 0)
		{
			objects.free(oldkey);
		}
		if (objects.contains(anObject))
		{
			throw new RuntimeException(decodeString("") + anObject + decodeString(""));
		}
		cells[index] = objects.add(anObject);
	}
	
	/**
	 * The key is freed first and only then is the cell holding it searched for and set to -1. An
	 * absent object, or a key held by no cell, throws.
	 */
	public void removeValue( Object anObject )
	{
		int index = objects.indexOf(anObject);
		if (index < 0)
		{
			throw new RuntimeException(decodeString("") + anObject + decodeString(""));
		}
		objects.free(index);
		
		int ndx = indexOfValue(index);
		
		if (ndx < 0)
		{
			throw new RuntimeException(decodeString("") + anObject + decodeString("") + index + "");
		}
		
		cells[ndx] = -1;
	}
	
	public Object getAt(int aPosX, int aPosY)
	{
		int index = toIndex(aPosX,aPosY);
		int key = cells[index];
		if (key < 0) return null;
		return  objects.get(key);
	}
	
	/**
	 * The linear position splits into column and row by width, so with width 4, cell 9 is column 1
	 * and rowOf gives row 2.
	 */
	public int columnOf(Object anObject)
	{
		int index = objects.indexOf(anObject);
		if (index < 0)
		{
			return -1;
		}
		return indexOfValue(index) % width;
	}
	
	public int rowOf(Object anObject)
	{
		int index = objects.indexOf(anObject);
		if (index < 0)
		{
			return -1;
		}
		return indexOfValue(index) / width;
	}
	
	public boolean containsKey( Object anObject )
	{
		return objects.contains(anObject);
	}
	
	public Poolable keys()
	{
		return objects.iterator();
	}
	
	/**
	 * The list is emptied first, so fillRect's direct write of -1 skips releaseCell and frees
	 * nothing twice.
	 */
	public void clearAll()
	{
		objects.clear();
		fillRect(0,0,width,height,-1);
	}
	
	protected void clearCell(int cellPos)
	{
		cells[cellPos] = -1;
	}

	/**
	 * Empty cells hold no key, so there is nothing to free.
	 */
	protected void releaseCell(int cellPos)
	{
		int key = cells[cellPos];
		if (key < 0) return;
		objects.free(key);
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
				a[t] ^= 'I';
				break;
		
			case 1:
				a[t] ^= 24;
				break;
			
			case 2:
				a[t] ^= '\022';
				break;
			
			case 3:
				a[t] ^= 'Y';
				break;
		
			default:
				a[t] ^= 26;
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
