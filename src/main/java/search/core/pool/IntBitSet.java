/*
 * Fixed-size set of non-negative int ids, stored one bit each in 32-bit words.
 */
package search.core.pool;

import java.io.Serializable;
import java.util.Arrays;

public class IntBitSet implements Serializable {

    private final int[] bits;

    public IntBitSet(int count) {
        // The word count is count/32 plus one, so count 40 gives 2 words covering ids 0 to 63.
        bits = new int[(count >> 5) + 1];
    }

    public IntBitSet(IntBitSet other, int count) {
        bits = Arrays.copyOf(other.bits, (count >> 5) + 1);
    }

    public boolean contains(int id) {
        // The word index is id/32 and the bit is id mod 32; id 37 reads bit 5 of word 1.
        int carrier = bits[id >> 5];
        return ((1 << (id & 31)) & carrier) != 0;
    }

    public void set(int id) {
        int mask = (1 << (id & 31));
        int index = id >> 5;
        bits[index] |= mask;
    }

    public void clear(int id) {
        int mask = (1 << (id & 31));
        int index = id >> 5;
        bits[index] &= ~mask;
    }

    public void clearAll(){
        Arrays.fill(bits, 0);
    }
}
