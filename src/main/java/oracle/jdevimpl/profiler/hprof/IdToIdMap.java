package oracle.jdevimpl.profiler.hprof;

import oracle.jdevimpl.profiler.util.SegLongArray;

/**
 * This class maps from long id to int id.
 */
public class IdToIdMap {
    /**
     * Backing array.
     */
    SegLongArray array;

    /**
     * Number of items in map.
     */
    int          size;

    /**
     * Constructor.
     *
     * @param initialCapacity Initial size of array.
     */
    public IdToIdMap(int initialCapacity) {
        // Each entry is a triple: id, class/object pair, link word. The three zeros reserve triple
        // 0, so offset 0 means no entry.
        array = new SegLongArray(initialCapacity * 3);
        array.add(0);
        array.add(0);
        array.add(0);
    }

    /**
     * Add an id to the map.
     *
     * @param hprofID HPROF id.
     * @param classID Class id.
     * @param objectID Object id.
     */
    public void add(long hprofID, int classID, int objectID) {
        final long combine = (long) classID << 32 | objectID & 0xFFFFFFFF;

        array.add(hprofID);
        array.add(combine);
        array.add(0);
        size++;
    }

    /**
     * Return number of items in map.
     *
     * @return Map size.
     */
    public int size() {
        return size;
    }

    /**
     * Build hash retrieval map.
     */
    public void buildHashMap() {
        // Call once, after the last add and before get or contains: the hash depends on size, and
        // link words stay zero until now.
        for (int i = 1; i <= size; i++) {

            final int index = i * 3;

            // Get hash index.
            final long hprofID = array.get(index);
            // Bucket h keeps its head in the high half of triple h's link word; hashes run 0..size
            // and triples 0..size exist. E.g. hash 1 uses offset 5, the link word of the entry at
            // offset 3.
            final int hashIndex = getHash(hprofID) * 3 + 2;

            // Add to front of linked list.
            long work = array.get(hashIndex);
            final int oldHeader = (int) (work >> 32);
            final int headerNext = (int) work;
            // The low half is that triple's own next pointer and must survive.
            long rewrite = (long) (index) << 32 | headerNext;

            array.set(rewrite, hashIndex);

            // Adjust next pointer.
            work = array.get(index + 2);
            // The high half may already be a bucket head; only the next pointer changes.
            rewrite = work & 0xFFFFFFFF00000000L | oldHeader;
            array.set(rewrite, index + 2);
        }
    }

    /**
     * Retrieve combined class and object id for HPROF id.
     *
     * @param hprofID HPROF id.
     * @return Id or throws exception if id not found.
     */
    public long get(long hprofID) {
        final int hashIndex = getHash(hprofID) * 3 + 2;
        int index = (int) (array.get(hashIndex) >> 32);

        while (index > 0) {
            final long value = array.get(index);

            if (value == hprofID) {
                break;
            }

            index = (int) (array.get(index + 2) & 0xFFFFFFFFL);
        }

        // Offset 0 is the reserved triple, so reaching it means the chain ended without a match.
        if (index == 0) {
            throw new IllegalStateException("hprofID not found " +
                                            Long.toHexString(hprofID));
        }

        // Class id in the high half, object id in the low half.
        return array.get(index + 1);
    }

    /**
     * Return whether or not id has already been added.
     *
     * @param hprofID HPROF id.
     *
     * @return True if id exists.
     */
    public boolean contains(long hprofID) {
        final int hashIndex = getHash(hprofID) * 3 + 2;
        int index = (int) (array.get(hashIndex) >> 32);

        while (index > 0) {
            final long value = array.get(index);

            if (value == hprofID) {
                break;
            }

            index = (int) (array.get(index + 2) & 0xFFFFFFFFL);
        }

        return index != 0;
    }

    /**
     * Retrieve retrieval table index.
     *
     * @param hprofID HPROF id;
     *
     * @return Table index.
     */
    private int getHash(long hprofID) {
        // With size 0 every id hashes to 0, whose head is empty, so lookups fail.
        int hash = (int) ((hprofID >> 3) + (hprofID >> 23));

        hash &= 0x7FFFFFFF;
        hash %= size + 1;

        return hash;
    }
}
