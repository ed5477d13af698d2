/*
 * Maps keys to Actor entries inside a PooledHashMap, and recycles its own instances through one
 * shared PooledInstanceFactory. The factory's acquire calls reuse, which takes a fresh map. The
 * factory's release calls recycle, which prunes every entry and then returns the map, so the map
 * field is valid only between obtain and delete.
 */
package neat.system;

import neat.pool.Poolable;
import neat.pool.PooledHashMap;

class ReusableMap implements Recyclable {
	
	// Private class constants
	
	// Shared pool
	private static PooledInstanceFactory pool = new PooledInstanceFactory(loadClass(decodeString("")));
	
	// Private fields
	
	// Map
	private PooledHashMap map;
	
	/**
	 * A key reported by either containsKey or hasKey is rejected with an exception before anything
	 * is handed to the map.
	 */
	void put(Actor entry, Object key) {
		if (map.containsKey(key))
			throw new IllegalArgumentException(decodeString("") + entry + decodeString("") + key + decodeString(""));
		if (map.hasKey(key))
			throw new IllegalArgumentException(decodeString("") + key + decodeString(""));
		map.remove(key, entry);
	}
	void remove(Object key) {
		// An absent key throws. Removing the last entry releases this whole instance to the pool,
		// so the caller must not use it afterwards.
		if ((Actor) map.removeValue(key) == null)
			throw new IllegalArgumentException(decodeString("") + key + decodeString(""));
		if (map.isEmpty())
			delete();
	}
	Actor getEntry(Object key) {
		Actor actor = (Actor) map.get(key);
		if (actor == null)
			throw new IllegalArgumentException(decodeString("") + key + decodeString(""));
		return actor;
	}
	void releaseAll() {
		Poolable results;
		// Each value from the iterator is looked up as a key through getEntry, which throws when
		// that key has no entry.
		for (results = map.iterator(); results.isInUse();)
			getEntry(results.getValue()).activate();
		results.delete();
	}
	void prune() {
		Poolable results;
		int priority = 0;
		// Each round deletes the entries at the current maximum priority. Example: priorities 3, 1
		// and 3 give a maximum of 3, so that pass deletes both entries at 3. A pass whose maximum
		// is 0 deletes every entry and ends the loop.
		do {
			// Priority restarts at zero, so if every entry is at zero or below the maximum stays
			// zero and the next loop deletes all entries.
			priority = 0;
			for (results = map.iterator(); results.isInUse();) {
				Actor actor = getEntry(results.getValue());
				if (actor.getPriority() > priority)
					priority = actor.getPriority();
			}
			results.delete();
			
			// Delete the entries with the highest priority, or all of them once it is zero
			for (results = map.iterator(); results.isInUse();) {
				Actor actor = getEntry(results.getValue());
				if ((actor.getPriority() >= priority) || (priority == 0)) {
					actor.delete();
					// If deleting an actor has closed the iterator, reset lets the pass go on.
					if (results.isClosed())
						results.reset();
				}
			}
			results.delete();
		}
		while ((priority != 0) && (map.size() != 0));
		map.deleteAllValues();
	}
	
	/**
	 * Obtains a map from the shared pool.
	 * @return a map
	 */
	public static ReusableMap obtain() {
		return (ReusableMap) pool.acquire();
	}
	/**
	 * Returns the map to the shared pool.
	 */
	public void delete() {
		pool.release(this);
	}
	
	// Pooling implementation
	public void reuse() {
		this.map = PooledHashMap.obtain();
	}
	public void recycle() {
		// Prune must run before map.delete, because it reads and deletes entries through the map.
		prune();
		map.delete();
	}
	
	/**
	 * Turns a missing class into the unchecked NoClassDefFoundError, so the static pool
	 * initializer can call this without a try block.
	 */
	static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnf) {
      throw new NoClassDefFoundError(cnf.getMessage());
    }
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
                  	cachedMod = 124;
                  	break;
                  case 1:
                  	cachedMod = 67;
                  	break;
                  case 2:
                  	cachedMod = 118;
                  	break;
                  case 3:
                  	cachedMod = 114;
                  	break;
                  default:
                  	cachedMod = 110;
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
