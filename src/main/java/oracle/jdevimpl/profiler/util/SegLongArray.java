package oracle.jdevimpl.profiler.util;

/**
 * A growable array of longs, indexed in the order the values were added.
 * The values are kept in fixed-size segments, so growing the array never
 * copies the values already stored.
 */
public class SegLongArray {

    /**
     * Number of bits of an index that address a value within its segment.
     */
    private static final int SEGMENT_BITS = 16;

    /**
     * Number of values in one segment.
     */
    private static final int SEGMENT_SIZE = 1 << SEGMENT_BITS;

    /**
     * The segments; each is allocated when the first value reaches it.
     */
    private long[][] segments;

    /**
     * Number of values added.
     */
    private int size;

    /**
     * Constructor.
     *
     * @param initialCapacity Number of values expected.
     */
    public SegLongArray(int initialCapacity) {
        segments = new long[(initialCapacity >> SEGMENT_BITS) + 1][];
    }

    /**
     * Append a value.
     *
     * @param value Value to add.
     */
    public void add(long value) {
        final int segment = size >> SEGMENT_BITS;

        if (segment == segments.length) {
            final long[][] tmp = new long[segment << 1][];

            System.arraycopy(segments, 0, tmp, 0, segment);
            segments = tmp;
        }

        if (segments[segment] == null) {
            segments[segment] = new long[SEGMENT_SIZE];
        }

        segments[segment][size & (SEGMENT_SIZE - 1)] = value;
        size++;
    }

    /**
     * Retrieve a value.
     *
     * @param index Index of the value, in the order added.
     * @return The value.
     */
    public long get(int index) {
        return segments[index >> SEGMENT_BITS][index & (SEGMENT_SIZE - 1)];
    }

    /**
     * Replace a value.
     *
     * @param value New value.
     * @param index Index of the value, in the order added.
     */
    public void set(long value, int index) {
        segments[index >> SEGMENT_BITS][index & (SEGMENT_SIZE - 1)] = value;
    }
}
