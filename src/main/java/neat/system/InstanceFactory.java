package neat.system;

/**
 * This class defines a factory for dynamically obtaining, sizing and recycling instances.
 */
public class InstanceFactory {
   
	// Protected fields
	
	// Object class
	protected Class objectClass;
	
	// Size estimate in bytes
	protected int estimatedSize;
	
	// Private fields
	
	// Active count
	private int activeCount;
	
	// Global static data
	public static int totalCount;
	
	/**
	 * Estimates the size of object instances created by the factory.
	 * @return the estimated size in bytes.
	 */
	public int estimateSize() {
		Object[] tempStorage;
		Object tempObject;
		int tempInstances;
		long tempFree;
		
		// Estimate requires at least one sample allocation
		if (estimatedSize <= 0)
			try {
				
				// Estimate size based on free memory before and after construction of an array of items
				estimatedSize = 0;
				tempInstances = 0;
				tempStorage = new Object[10];
				for (int i = 0; i < tempStorage.length; i++) {
					tempFree = Runtime.getRuntime().freeMemory();
					tempObject = objectClass.newInstance();
					tempStorage[i] = tempObject;
					tempFree -= Runtime.getRuntime().freeMemory();
					if (tempFree > 0L) {
						tempInstances++;
						estimatedSize += tempFree;
					}
				}
				
				// Average results
				if (tempInstances > 1)
					estimatedSize /= tempInstances;
				
			} catch (Throwable t) {
				estimatedSize = 0;
			}
		
		// Return the estimated size
		return estimatedSize;
	}
	
	/**
	 * Allocates an instance from the factory.
	 * @return a new instance.
	 * @exception RuntimeException if the construction failed.
	 */
	public synchronized Object acquire() {
		Object tempObject;
		
		// Increment object in use
		activeCount++;
		
		// Allocate a new instance, translating exceptions to the specified error
		try {
			tempObject = objectClass.newInstance();
		} catch (IllegalAccessException t) {
			throw new RuntimeException(decodeString("") + t.getMessage());
		} catch (InstantiationException i) {
			throw new RuntimeException(decodeString("") + i.getMessage());
		} catch (NoSuchMethodError n) {
			throw new RuntimeException(decodeString("") + n.getMessage());
		}
		
		// Return the new instance
		return tempObject;
	}
	
	/**
	 * Deallocates an instance from the factory.
	 * @param object an instance.
	 * @exception RuntimeException if the release was unexpected.
	 */
	public synchronized void release(Object object) {
		
		// Validate the instance count
		activeCount--;
		if (activeCount < 0)
			throw new RuntimeException(decodeString("") + object);
	}
	
	/**
	 * Allocates a character array of the specified size.
	 * @return a new character array.
	 * @param capacity the specified size.
	 */
	public char[] newCharArray(int capacity) {
		char[] tempArray;
		
		// Return a new array to the caller
		tempArray = new char[capacity];
		return tempArray;
	}
	
	/**
	 * Allocates a byte array of the specified size.
	 * @return a new byte array.
	 * @param capacity the specified size.
	 */
	public byte[] newByteArray(int capacity) {
		byte[] tempArray;
		
		// Return a new array to the caller
		tempArray = new byte[capacity];
		return tempArray;
	}
	
	/**
	 * Allocates an array of integers of the specified size.
	 * @return a new integer array.
	 * @param capacity the specified size.
	 */
	public int[] newIntArray(int capacity) {
		int[] tempArray;
		
		// Return a new array to the caller
		tempArray = new int[capacity];
		return tempArray;
	}
	
	/**
	 * Allocates an array of objects of the specified size.
	 * @return a new object array.
	 * @param capacity the specified size.
	 */
	public Object[] newObjectArray(int capacity) {
		Object[] tempArray;
		
		// Return a new array to the caller
		tempArray = new Object[capacity];
		return tempArray;
	}
	
	/**
	 * Allocates a matrix of objects of the specified size.
	 * @return a new object matrix.
	 * @param capacity the specified size.
	 */
	public Object[][] newObjectMatrix(int capacity) {
		Object[][] tempArray;
		
		// Return a new array to the caller
		tempArray = new Object[capacity][];
		return tempArray;
	}
	
	/**
	 * Allocates an array of classes of the specified size.
	 * @return a new class array.
	 * @param capacity the specified size.
	 */
	public Class[] newClassArray(int capacity) {
		Class[] tempArray;
		
		// Return a new array to the caller
		tempArray = new Class[capacity];
		return tempArray;
	}
	
	public void releaseCharArray(char[] array) {
	}
	
	public void releaseByteArray(byte[] array) {
	}
	
	public void releaseIntArray(int[] array) {
	}
	
	public void releaseObjectArray(Object[] array) {
	}
	
	/**
	 * Obtains the class of objects created by the factory.
	 * @return the class of objects created by the factory.
	 */
	public Class getObjectClass() {
		return objectClass;
	}
	
	// Constructor
	public InstanceFactory(Class objectClass) {
		this.objectClass = objectClass;
		activeCount = 0;
		estimatedSize = 0;
	}
	
	private static String decodeString(String text) {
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
                  	cachedMod = 119;
                  	break;
                  case 1:
                  	cachedMod = 119;
                  	break;
                  case 2:
                  	cachedMod = 126;
                  	break;
                  case 3:
                  	cachedMod = 79;
                  	break;
                  default:
                  	cachedMod = 118;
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
