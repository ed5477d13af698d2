package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

/**
 * This class provides random distribution which selects entries based on their
 * probabilistic weights.  Negative weights are rejected during entry insertion.
 * Under certain weight settings it may not be possible for
 * all entries to be picked in a single selection round, therefore the
 * current element can have its weight reduced as soon as it is picked.
 */
public class WeightedPool implements Recyclable
{
  private static PooledInstanceFactory POOL = new PooledInstanceFactory(WeightedPool.class);
  private DualMap entries;
  private boolean dirty;
  private boolean weightsDirty;
  private int totalWeight;
  private int slots;
  private int cap;
  private Object current;
  private PooledInteger currentEntry;

  private WeightedPool snapshot;
  private LaggedRandom seeder;

  public WeightedPool()
  {
    this.entries = null;
    this.current = null;
    this.currentEntry = null;
    this.seeder = null;
    this.snapshot = null;
  }

	/**
	 * Inserts a new entry into the pool.
   * @param obj the entry
   * @param weight the entry weight
	 */
	public void put(Object obj, int weight)
  {
    if(weight < 0)
      throw new RuntimeException(decode(""));
    if(this.entries.containsFirst(obj))
      throw new RuntimeException(decode("")+obj);

    this.entries.addPair(obj, PooledInteger.obtain(weight));
    this.dirty = true;
    this.weightsDirty = true;

    if(this.snapshot != null)
    {
      this.snapshot.put(obj, weight);
    }
	}

	/**
	 * Removes an entry from the pool.
	 */
	public void remove(Object obj)
  {
    PooledInteger entry = (PooledInteger) this.entries.getSecondByFirst(obj);

    if(entry == null)
      throw new RuntimeException(decode("")+obj);

    this.entries.removeFirst(obj);
    entry.delete();

    if(obj == this.current)
    {
      this.current = null;
      this.currentEntry = null;
    }

    this.dirty = true;
    this.weightsDirty = true;

    if(this.snapshot != null)
    {
      this.snapshot.remove(obj);
    }
	}

	/**
	 * Deletes all entries from the pool.
	 */
	public void clear()
  {
    Poolable iter = this.entries.firstIterator();
    while(iter.isInUse())
    {
      this.remove(iter.getValue());
    }
    iter.delete();
	}

	/**
	 * Creates a new iterator over the entries in this pool.
	 * @see neat.pool.DualMap#firstIterator()
	 */
	public Poolable iterator()
  {
    return this.entries.firstIterator();
	}

	/**
	 * Sets the number of slots the largest weight is divided into when
   * computing the step by which the current entry's weight gets reduced.
   * The step never exceeds the smallest non-zero weight.
	 */
	public void setSlots(int num)
  {
    if(num < 1)
      throw new RuntimeException(decode(""));

    this.slots = num;
    this.dirty = true;
    this.weightsDirty = true;

    if(this.snapshot != null)
    {
      this.snapshot.setSlots(num);
    }
	}

	/**
	 * Recomputes the total weight of the entries and, if the weights changed,
   * the step used when reducing the current entry.
	 */
	private void recalculate()
  {
    if(!(this.dirty || this.weightsDirty))
      return;

    this.dirty = false;

    // scans the values for total weight, and
    // finds the smallest and largest non-zero weight values
    int lowest = -1;
    int highest = -1;
    int total = 0;
    Poolable iter = this.entries.secondIterator();
    while(iter.isInUse())
    {
      PooledInteger pins = (PooledInteger) iter.getValue();

      int weight = pins.getValue();
      total += weight;

      if(weight > 0)
      {
        if(lowest < 0 || weight < lowest)
          lowest = weight;

        if(highest < 0 || weight > highest)
          highest = weight;
      }
    }
    iter.delete();

    this.totalWeight = total;

    if(this.weightsDirty)
    {
      this.weightsDirty = false;

      // recalculates the auto-value
      int accuracy = 0;

      if(highest > 0)
        accuracy = highest / this.slots;

      // never step by more than the smallest non-zero weight
      if(lowest > 0 && (accuracy > lowest))
        accuracy = lowest;

      this.cap = accuracy;

      if(accuracy == 0)
      {
        // falls back to the total weight when the per-slot step came out as zero
        this.cap = this.totalWeight / this.slots;
      }
    }
	}

  public void setSeed(int seed)
  {
    if(this.seeder != null)
      this.seeder.delete();

    this.seeder = LaggedRandom.obtain();
    this.seeder.setSeed(seed);
  }

  public Object pickRandom()
  {
    if(this.seeder == null)
      setSeed((int)(java.lang.Math.random() * 1000.0d));

    return pick(this.seeder.nextInt(1000));
  }

	/**
	 * Selects an entry based on the given probability value.
   * @param chance the relative probability, from 0 to 1000
	 * @return the selected entry
   * @see #pickRandom()
   * @see #setSeed(int)
	 */
	public Object pick(int chance)
  {
    if(this.snapshot != null)
    {
      return this.snapshot.pick(chance);
    }

    this.recalculate();

    if(chance < 0)
      chance = 0;
    else if(chance > 1000)
      chance = 1000;

    int adjusted = (chance * this.totalWeight) / 1000;
    this.current = null;
    this.currentEntry = null;

    // walks the weights until the scaled chance falls within one of them,
    // the last entry being taken if none matched
    Poolable iter = this.entries.secondIterator();
    while(iter.isInUse())
    {
      PooledInteger pins = (PooledInteger) iter.getValue();
      int weight = pins.getValue();

      if(adjusted < weight || !iter.isInUse())
      {
        this.current = this.entries.getFirstAt(iter.getSize());
        this.currentEntry = pins;
        break;
      }
      adjusted -= weight;
    }
    iter.delete();

    return this.current;
	}

	/**
	 * Manually assigns a given element as current.  If it is in the pool.
   * @param obj the entry to be current
	 */
	public void setCurrent(Object obj)
  {
    int index = this.entries.indexOfFirst(obj);

    if(index < 0)
      return;   // do nothing if not found

    PooledInteger pins = (PooledInteger) this.entries.getSecondAt(index);

    this.current = obj;
    this.currentEntry = pins;

    if(this.snapshot != null)
    {
      this.snapshot.setCurrent(obj);
    }
	}

	/**
	 * Reduces the weight of the current element.
	 */
	public void reduceCurrent()
  {
    if(this.snapshot != null)
    {
      this.snapshot.reduceCurrent();
      this.refreshSnapshot();
      return;
    }
    if(this.currentEntry == null)
      return;

    int weight = this.currentEntry.getValue() - this.cap;
    if(weight < 0)
      weight = 0;

    this.currentEntry.setValue(weight);
    this.dirty = true;
	}

  public WeightedPool copy()
  {
    this.recalculate();

    WeightedPool dup = WeightedPool.obtain();

    Poolable iter = this.entries.firstIterator();
    while(iter.isInUse())
    {
      dup.put(iter.getValue(), ((PooledInteger)this.entries.getSecondAt(iter.getSize())).getValue());
    }
    iter.delete();

    dup.setSlots(this.slots);

    return dup;
  }

	/**
	 * Returns the current entry weight sum.
   * @see #getWeight()
   * @see #setSnapshotEnabled(boolean)
	 */
	public int getTotalWeight()
  {
    this.recalculate();
    return this.totalWeight;
	}

  /**
   * Returns the pool's weight.  In case the snapshot feature is enabled,
   * it will return the snapshot's weight value, otherwise it returns the true
   * weight sum.
   * @see #getTotalWeight()
   * @see #setSnapshotEnabled(boolean)
   */
  public int getWeight()
  {
    if(this.snapshot != null)
    {
      return this.snapshot.getWeight();
    }
    return this.getTotalWeight();
  }

  /**
   * Enables or disables the keeping of a copy of the pool, where all operations
   * get relayed to both the primary and the backup pools, but where the weights are decreased only
   * via the backup pool, while the primary one remains in pristine condition.
   * The backup is recreated as soon as all the weights are reduced to zero.
   * @param value true to enable the backup, false to disable it
   * @see #getWeight()
   */
  public void setSnapshotEnabled(boolean value)
  {
    if(value)
    {
      if(this.snapshot == null)
      {
        this.snapshot = this.copy();
      }
    }
    else
    {
      if(this.snapshot != null)
      {
        this.snapshot.delete();
        this.snapshot = null;
      }
    }
  }

  private void refreshSnapshot()
  {
    if(this.snapshot == null)
      return;

    // recreates the snapshot once all its weights have been reduced to zero
    if(this.snapshot.getTotalWeight() <= 0)
    {
      this.snapshot.delete();
      this.snapshot = this.copy();
    }
  }

  public static WeightedPool obtain()
  {
    return (WeightedPool) POOL.acquire();
  }

  public void delete()
  {
    POOL.release(this);
  }

  public void reuse()
  {
    this.dirty = true;
    this.entries = DualMap.obtain();
    this.totalWeight = 0;
    this.cap = 0;
    this.slots = 1;
  }

  public void recycle()
  {
    this.clear();
    if(this.seeder != null)
    {
      this.seeder.delete();
      this.seeder = null;
    }
    this.entries.delete();
    this.entries = null;
    this.current = null;
    this.currentEntry = null;

    if(this.snapshot != null)
    {
      this.snapshot.delete();
      this.snapshot = null;
    }
  }

	public String toString()
  {
    if(this.snapshot != null)
    {
      return  decode("")+this.snapshot.toString()+"";
    }
		return decode("")+this.cap+decode("")+this.getWeight()+decode("")+this.entries+"";
	}

  /**
   * Unscrambles an obfuscated string literal.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    int n = 0;
    do
    {
      int key;
      switch(n % 5)
      {
        case 0: key = 4; break;
        case 1: key = 10; break;
        case 2: key = 42; break;
        case 3: key = 9; break;
        default: key = 7; break;
      }
      chars[n] = (char)(chars[n] ^ key);
      n++;
    }
    while(n < chars.length);
    return new String(chars);
  }

}
