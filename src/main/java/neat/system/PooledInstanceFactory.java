package neat.system;

import java.io.PrintStream;

import neat.pool.Poolable;
import neat.pool.PooledArrayList2;
import neat.pool.PooledHashMap;
import neat.pool.PooledStringBuilder;
import neat.pool.TextBuffer;

/**
 * This class contains objects which can be allocated and reused dynamically.
 */
public class PooledInstanceFactory extends InstanceFactory {

	// Private mutexed static data
	
	// Object lock
	private static Object lock = new Object();
	
	// Instances
	private static PooledArrayList2 instances = null;
	
	// Sorted pool list
	private static PooledArrayList2 sortedPools = null;
	
	// In-use object total
	public static int inUseTotal = 0;
	
	// Pending pool
	private static PooledInstanceFactory pendingFactory = null;
	
	// Default capacity
	public static final int DEFAULT_CAPACITY = 10;
	
	// Private fields
	
	// Index
	private int index;
	
	// Log output stream
	private PrintStream stream;
	
	// Stream behind the log output
	private LogStream handler;
	
	// Shared object list
	private Object[] sharedObjects;
	
	// Shared object names
	private String[] names;
	
	// Active instances
	private int inUseCount;
	
	// Free object storage
	private Object[] freeObjects;
	
	// Free objects in the storage
	private int freeCount;
	
	// Growth increment
	private int growth;
	
	// The underlying object class name
	private String className;
	
	// Cached class looked up when registering pools
	private static Class cachedClass;
	
	/**
	 * Obtains a free object from the underlying free object storage list.
	 * @param index a free index in the range zero to the free count minus one.
	 * @return the specified object or null if the index was invalid.
	 */
	public Object getPooled(int index) {
		synchronized (this) {
			if ((index >= 0) && (index < freeCount))
				return freeObjects[index];
			return null;
		}
	}
	
	/**
	 * Allocates an instance from the pool.
	 * @return a new or reused instance.
	 * @exception RuntimeException if the construction failed.
	 */
	public Object acquire() {
		Object object;
		
		// Try to find a previously allocated instance in the pool
		synchronized (this) {
			if (freeCount == 0)
				object = super.acquire();
			else {
				object = freeObjects[--freeCount];
				freeObjects[freeCount] = null;
			}
		
			// Increment the instance count
			inUseCount++;
		}
		
		// Reset the object and return it to the caller
		if (object instanceof Recyclable)
			((Recyclable) object).reuse();
		return object;
	}
	
	/**
	 * Clears an instance for reuse in the pool.
	 * @param object an instance.
	 * @exception RuntimeException if the release was unexpected.
	 */
	public void release(Object object) {
		
		// Recycle objects in this category
		if (object instanceof Recyclable)
			((Recyclable) object).recycle();
		
		// Release the object
		synchronized (this) {
			
			// Validate the instance count
			inUseCount--;
			if (inUseCount < 0)
				throw new RuntimeException(decodeString9("") + object);
			
			// Ensure the storage is large enough
			if (freeCount >= freeObjects.length) {
				Object[] temp = new Object[freeObjects.length + growth];
				System.arraycopy(freeObjects, 0, temp, 0, freeCount);
				freeObjects = temp;
			}
			
			// Return the instance to the free list
			freeObjects[freeCount++] = object;
		}
	}
	
	/**
	 * Obtains the name of the underlying object class.
	 * @return the class name.
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Obtains the dynamic in-use object count.
	 * @return the in-use object count.
	 */
	public int getInUseCount() {
		return inUseCount;
	}
	
	/**
	 * Obtains an instance by its index.
	 * @param index an index.
	 * @return always null.
	 */
	public Object getObjectAt(int index) {
		return null;
	}
	
	/**
	 * Obtains the name of a shared object by its index.
	 * @param index an index.
	 * @return always null.
	 */
	public String getNameAt(int index) {
		return null;
	}
	
	/**
	 * Clears the items on the free list.
	 */
	public void clearFreeList() {
		synchronized (this) {
			for (int i = 0; i < freeCount; i++)
				freeObjects[i] = null;
			freeCount = 0;
		}
	}
	
	/**
	 * Adds the pool to the static pool list.
	 * @param pool the specified instance factory.
	 * @param newClass the class of objects created by the factory.
	 * @return the pool position.
	 */
	private int registerPool(PooledInstanceFactory pool, Class newClass) {
		int index;
		synchronized (lock) {
		  if (instances == null) {
		  	
		  	// Defer this pool until the pool lists exist
		  	if (newClass == (cachedClass != null ? cachedClass : (cachedClass = PooledInstanceFactory.loadClass(decodeString9(""))))) {
		  		pendingFactory = pool;
		  		return -1;
		  	}
		  	instances = PooledArrayList2.obtain();
		  	sortedPools = PooledArrayList2.obtain();
		  	if (pendingFactory != null) {
		  		registerPool(pendingFactory, (cachedClass != null ? cachedClass : (cachedClass = PooledInstanceFactory.loadClass(decodeString9("")))));
		  		pendingFactory = null;
		  	}
		  }
		  index = instances.count();
		  instances.add(pool);
		}
		return index;
	}
	
	/**
	 * Looks up the pool for a class.
	 * @param target a class.
	 * @return always null.
	 */
	public static PooledInstanceFactory getPoolFor(Class target) {
		PooledInstanceFactory pool;
		synchronized (lock) {
			pool = null;
		}
		return pool;
	}
	
	/**
	 * Counts the number of active instances in the pool.
	 * @return the number of active instances.
	 */
	public static int countInUse() {
		synchronized (lock) {
			int count = 0;
			PooledInstanceFactory pool;
			Poolable results;
			for (results = instances.iterator(); results.isInUse();) {
				pool = (PooledInstanceFactory) results.getValue();
				count += pool.inUseCount;
			}
			results.delete();
			inUseTotal = count;
			return count;
		}
	}
	
	/**
	 * Estimates the total number of bytes of memory allocated to all in-use objects in the pool.
	 * @return the estimated bytes of memory in use.
	 */
	public static int estimateInUseSize() {
		synchronized (lock) {
		  int size = 0;
		  PooledInstanceFactory pool;
		  Poolable results;
		  for (results = instances.iterator(); results.isInUse();) {
			  pool = (PooledInstanceFactory) results.getValue();
			  size += pool.inUseCount * pool.estimateSize();
			  for (int i = 0; i < pool.sharedObjects.length; i++) {
			    Object object = pool.sharedObjects[i];
			    if (object instanceof TextBuffer)
			      size += ((TextBuffer) object).totalLength() * 2;
			    else if (object instanceof PooledStringBuilder)
			      size += ((PooledStringBuilder) object).size() * 2;
			    else if (object instanceof PooledArrayList2)
			    	size += ((PooledArrayList2) object).count() * 2 * 2;
			    else if (object instanceof PooledHashMap)
			    	size += ((PooledHashMap) object).size() * 2 * 2;
			  }
		  }
		  results.delete();
		  return size;
		}
	}
	
	/**
	 * Estimates the total number of bytes of memory allocated to all free objects in the pool.
	 * @return the estimated bytes of memory free.
	 */
	public static int estimateFreeSize() {
		synchronized (lock) {
		  int size = 0;
		  PooledInstanceFactory pool;
		  Poolable results;
		  for (results = instances.iterator(); results.isInUse();) {
			  pool = (PooledInstanceFactory) results.getValue();
			  size += pool.freeCount * pool.estimateSize();
			  for (int i = 0; i < pool.freeObjects.length; i++) {
			    Object object = pool.freeObjects[i];
			    if (object instanceof TextBuffer)
			      size += ((TextBuffer) object).getLength() * 2;
			    else if (object instanceof PooledStringBuilder)
			      size += ((PooledStringBuilder) object).size() * 2;
			    else if (object instanceof PooledArrayList2)
			    	size += ((PooledArrayList2) object).count() * 2 * 2;
			    else if (object instanceof PooledHashMap)
			    	size += ((PooledHashMap) object).size() * 2 * 2;
			  }
		  }
		  results.delete();
		  return size;
		}
	}
	
	/**
	 * Sorts the pool list in descending in use count order.
	 * @return a list of all object pools sorted by in use count.
	 */
	public static PooledArrayList2 sortPools() {
		Poolable results;
		PooledInstanceFactory pool;
		sortedPools.clear();
		for (results = instances.iterator(); results.isInUse();) {
			pool = (PooledInstanceFactory) results.getValue();
			Poolable results2 = sortedPools.iterator();
			boolean inserted = false;
			while (results2.isInUse()) {
				if (((PooledInstanceFactory) results2.getValue()).inUseCount < pool.inUseCount) {
					sortedPools.insert(results2.getSize(), pool);
					inserted = true;
					break;
				}
			}
			if (!inserted)
				sortedPools.add(pool);
			results2.delete();
		}
		results.delete();
		return sortedPools;
	}
	
	static Class loadClass(String className) {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException cnf) {
	      throw new NoClassDefFoundError(cnf.getMessage());
	    }
	}
	
	// Constructors
	public PooledInstanceFactory(Class newClass) {
		this(newClass, 10);
	}
	public PooledInstanceFactory(Class newClass, int capacity) {
		super(newClass);
		className = newClass.getName();
		index = registerPool(this, newClass);
		freeObjects = new Object[0];
		sharedObjects = new Object[0];
		names = new String[0];
		handler = new LogStream(this);
		stream = new PrintStream(handler);
		growth = capacity;
	}
	
	private static String decodeString9(String text) {
      char[] cachedData = text.toCharArray();
      int cachedCount = cachedData.length;
      boolean cachedErrored = false;
      if (cachedCount <= 1)
         cachedErrored = false;
      else
         cachedErrored = true;
      int cachedIndex = 0;
      for (;;) {
         if (cachedErrored) {
            if (cachedIndex >= cachedCount)
               return new String(cachedData);
            cachedErrored = false;
         }
         else {
            char[] cachedBuffer = cachedData;
            int cachedOffset = cachedIndex;
            for (;;) {
               char cachedChar = cachedBuffer[cachedOffset];
               int cachedMod;
               switch (cachedIndex % 5) {
                  case 0:
                  	cachedMod = 43;
                  	break;
                  case 1:
                  	cachedMod = 119;
                  	break;
                  case 2:
                  	cachedMod = 6;
                  	break;
                  case 3:
                  	cachedMod = 125;
                  	break;
                  default:
                  	cachedMod = 124;
                  	break;
               }
               cachedBuffer[cachedOffset] = (char) (cachedChar ^ cachedMod);
               cachedIndex++;
               if (cachedCount == 0)
                  break;
               cachedErrored = true;
               break;
            }
            cachedBuffer = cachedData;
            cachedOffset = cachedCount;
         }
      }
   }
}
