/*
 * Produces pseudo-random 16-bit values from a table of 250 words: each output XORs one slot with
 * the slot 103 places further on, wrapping around the table, and stores the result back into that
 * slot. regenerate fills the table from a linear congruential sequence started by setSeed, and
 * index records the next slot to use. Instances come from a shared pool, and reuse reseeds each
 * one from Math.random.
 */
package neat.pool;

import neat.system.PooledInstanceFactory;
import neat.system.Recyclable;

public class LaggedRandom implements Recyclable
{
    public static int SHIFT = 16;
    /**
     * Equals 65536, one more than the largest value next() can return.
     */
    public static double SCALE = (1 << SHIFT);

    private int index;
    private int[] state = new int[250];
    private long seed;
        
    /**
     * Fills every slot with a 15-bit draw, then sets bit 15 in the slots where another draw
     * exceeds 16384. After that, slots 3, 14, 25 … 168 each get a distinct top bit, from bit 15
     * down to bit 0, with every bit above it cleared. This makes those 16 words linearly
     * independent, so XOR mixing cannot reduce the table to zeros.
     */
    public void regenerate()
    {
        // The seed is saved here and restored at the end, so building the table leaves seed
        // unchanged: currentSeed returns the value that was set, and the same seed always rebuilds
        // the same table.
        long seed = this.seed;

        index = 0;
        for (int i=0; i<250; i++)
          state[i]=nextSeed();
        for (int i=0; i<250; i++)
        {
          if (nextSeed() > 16384) state[i]|=0x8000;
        }

        int maskX=0xFFFF;
        int maskY=0x8000;
        for (int i=0; i<16; i++)
        {
          int idx = (11*i)+3;
          state[idx]&=(maskX);
          state[idx]|=(maskY);
          maskX>>=1;
          maskY>>=1;
        }

        this.seed = seed;
    }

    public int next()
    {
        int v = 0;
        // The partner slot is index+103 taken modulo 250; for example, index 0 pairs with slot 103
        // and index 147 pairs with slot 0.
        if (index >= 147) v=(index-147);
        else v=(index+103);
        int scrambled = state[index]^=state[v];
        if (index >= 249) index=0;
        else index++;
        return scrambled;
    }

    public int nextInt(int max)
    {
        // Gives 0..max-1 while next()*max fits in an int, which holds for any max up to 32768.
        return (next()*max) >> SHIFT;
    }

    public float nextFloat()
    {
        return (float)(next()/(SCALE));
    }

    private int nextSeed()
    {
        // Multiplier 22695477 and increment 1; the value returned is bits 16 to 30 of the new
        // seed, so it lies in 0..32767.
        seed = ((seed * 22695477) + 1);
        return (int) ((seed>>16) & 0x7FFF);
    }

    public int currentSeed()
    {
        return (int)seed;
    }

    public void setSeed(int seed)
    {
        this.seed = seed;
        regenerate();
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Together with getIndex, this lets a caller save and restore the position; a value outside
     * 0..249 makes next() throw ArrayIndexOutOfBoundsException.
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    private static PooledInstanceFactory pool = new PooledInstanceFactory(loadClass(decode("")));

    public static LaggedRandom obtain() {
        return (LaggedRandom) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        // The seed is in 0..65535.
        this.setSeed((int)(Math.random()*SCALE));
    }

    public void recycle() {} // nothing to do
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
            case 0: key = 31; break;
            case 1: key = 81; break;
            case 2: key = 57; break;
            case 3: key = 74; break;
            default: key = 19; break;
            }
            data[i] = (char)(data[i] ^ key);
        }
        return new String(data);
    }

}
