/*
 * Marks n as present by setting bit n&63 of word n>>6 in a growable word array. add grows the
 * array, remove clears a bit and clear drops the array, while Interator walks the words to yield
 * members in ascending order.
 */
package oracle.jdevimpl.profiler.snapshot;

/**
 * Set of non-negative ints stored as a bit set.
 */
public class IntSet {
    private long[] bits;

    public void add(int n) {
        if (n < 0) {
            throw new IllegalArgumentException();
        }

        if (bits == null || n >= bits.length << 6) {
            // Allocates just enough words to hold n; for n = 100, (164)>>6 = 2 words, covering 0
            // to 127.
            long[] tmp = new long[(n + 64) >> 6];

            if (bits != null) {
                System.arraycopy(bits, 0, tmp, 0, bits.length);
            }

            bits = tmp;
        }

        bits[n >> 6] |= 1L << (n & 63);
    }

    public void remove(int n) {
        if (n < 0) {
            throw new IllegalArgumentException();
        }

        // A value beyond the stored words was never added, so there is nothing to clear.
        if (bits == null || n >= bits.length << 6) {
            return;
        }

        bits[n >> 6] &= ~(1L << (n & 63));
    }

    public Interator interator() {
        return new Interator();
    }

    public void clear() {
        bits = null;
    }


    public class Interator {
        /**
         * add is the bit offset of the current word; starting it at -64 makes the first word's
         * offset 0.
         */
        int  next = -1, add = -64, index = -1;
        long cur;

        public Interator() {
            if (bits != null) {
                advance();
            }
        }

        public boolean hasNext() {
            return next >= 0;
        }

        public int next() {
            final int n = next;
            advance();

            return n;
        }

        private void advance() {
            // Skips empty words, loading each next word and moving the offset up 64 bits.
            while ((cur == 0) && (++index < bits.length)) {
                cur = bits[index];
                add += 64;
            }

            if (index == bits.length) {
                next = -1;
            } else {
                // Take the lowest set bit; its position is the count of
                // ones at and below it, minus one.
                long lsb = cur & (-cur);
                cur &= ~lsb;

                if (lsb == Long.MIN_VALUE) {
                    next = add + 63;
                } else {
                    // lsb | (lsb - 1) sets every bit up to and including lsb, so counting them
                    // gives its position plus one; for lsb = 8 that mask is 15, with four ones, so
                    // next = add + 3.
                    next = add + ones(lsb | (lsb - 1L)) - 1;
                }
            }
        }
    }

    /**
     * Counts the set bits.
     */
    private int ones(long x) {
        x -= (x >> 1) & 0x5555555555555555L;
        x = ((x >> 2) & 0x3333333333333333L) + (x & 0x3333333333333333L);
        x = ((x >> 4) + x) & 0x0F0F0F0F0F0F0F0FL;
        x += x >> 8;
        x += x >> 16;
        x += x >> 32;

        // A count of at most 64 fits in seven bits.
        return (int) (x & 0x7F);
    }
}
