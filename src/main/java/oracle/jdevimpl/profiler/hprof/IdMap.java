package oracle.jdevimpl.profiler.hprof;

/**
 * This class maps from id to object value.
 */
public class IdMap {

    /**
     * Initial hash slot count.
     */
    private static final int    INITIAL_SIZE = 2047;

    /**
     * Hash header table.
     */
    int[]                       header;

    /**
     * Next table.
     */
    int[]                       next;

    /**
     * Integer keys.
     */
    int[]                       intKeys;

    /**
     * Long keys.
     */
    long[]                      longKeys;

    /**
     * Values.
     */
    Object[]                    values;

    /**
     * Number of slots filled.
     */
    int                         size;

    /**
     * Create id map using the fixed byte size for the keys.
     * @param idLength Key size in bytes.
     */
    public IdMap(int idLength) {
        // Buckets and chain links hold entry positions plus one, so 0 marks an empty bucket or the
        // end of a chain.
        header = new int[INITIAL_SIZE];
        next = new int[INITIAL_SIZE];

        // Only one key array exists, and the null check on intKeys selects the key width
        // everywhere.
        if (idLength == 4) {
            intKeys = new int[INITIAL_SIZE + 1];
        } else {
            longKeys = new long[INITIAL_SIZE + 1];
        }

        values = new Object[INITIAL_SIZE + 1];
    }

    /**
     * Make room for more items.
     */
    private void rehash() {
        final int oldLength = header.length;
        // Grows 2047 to 4095: (old + 1) * 2 - 1, since + binds tighter than <<.
        final int newLength = (oldLength + 1 << 1) - 1;

        header = new int[newLength];

        final int[] oldNext = next;

        next = new int[newLength];

        if (intKeys != null) {
            final int[] tmp = new int[newLength];

            System.arraycopy(intKeys, 0, tmp, 0, oldLength);
            intKeys = tmp;
        } else {
            final long[] tmp = new long[newLength];

            System.arraycopy(longKeys, 0, tmp, 0, oldLength);
            longKeys = tmp;
        }

        final Object[] oldValues = values;

        values = new Object[newLength];
        System.arraycopy(oldValues, 0, values, 0, oldLength);

        // The new header starts empty, so every old entry is chained again under the new modulus;
        // size equals oldLength here.
        for (int i = 0; i < oldLength; i++) {
            final long key =
                intKeys != null ? intKeys[i] : longKeys[i];

            final int hash = ((int) (key >> 3) & 0x7fffffff) % header.length;

            next[i] = header[hash];
            header[hash] = i + 1;
        }
    }

    /**
     * Add item to map.
     *
     * @param key Key id.
     * @param value Value to store.
     */
    public void put(long key, Object value) {
        if (size == header.length) {
            rehash();
        }

        // The low three bits are dropped and the sign bit cleared, so the remainder is never
        // negative.
        final int hash = ((int) (key >> 3) & 0x7fffffff) % header.length;

        values[size] = value;
        // The new entry becomes the head of its chain, so get returns the latest value put for a
        // duplicate key.
        next[size] = header[hash];
        header[hash] = size + 1;

        if (intKeys != null) {
            intKeys[size] = (int) key;
        } else {
            longKeys[size] = key;
        }

        size++;
    }

    /**
     * Retrieve stored object.
     *
     * @param key Key id to use.
     * @return Stored value matching the key.
     */
    public Object get(long key) {
        final int hash = ((int) (key >> 3) & 0x7fffffff) % header.length;

        for (int index = header[hash] - 1; index >= 0;
             index = next[index] - 1) {

            boolean isEqual = false;

            if (intKeys != null) {
                isEqual = intKeys[index] == key;
            } else {
                isEqual = longKeys[index] == key;
            }

            if (isEqual) {
                return values[index];
            }
        }

        // An absent key and a stored null both give null.
        return null;
    }
}
