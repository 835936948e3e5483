package oracle.jdevimpl.profiler.snapshot;

/**
 * Interface used to hold cross reference tables in the snapshot.
 */
public interface BigArray<T> {
    /**
     * @return  Actual size of array, not maximum possible.
     */
    int size();

    /**
     * @param index  Index of item to store.
     * @param t  Object to store.
     * @return Object that index already held, otherwise null.
     */
    T replace(int index, T t);

    /**
     * @param index  Index of object to retrieve.
     * @return Object to retrieve, otherwise null.
     */
    T get(int index);

    /**
     * Turns array into an actual object array.
     * @return Objects in an array.
     */
    T[] toArray();

    /**
     * @return Either a direct reference to the array or a converted
     * referenced.
     */
    T[] internalArray();

    /**
     * @return The lowest non-null index in the array, otherwise (-1).
     */
    int lowIndex();

    /**
     * @return The highest non-null index in the array, otherwise (-1).
     */
    int highIndex();

    /**
     * @return All of the non-null index entries.
     */
    int[] getIndices();
}
