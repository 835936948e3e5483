/*
 * Stores values by integer index in a list padded with nulls up to the highest index written, and
 * tracks the lowest and highest filled index plus a count. replace is the only writer, while get,
 * toArray and getIndices read the list, and toArray relies on the count to size its result.
 */
package oracle.jdevimpl.profiler.snapshot;

import java.util.ArrayList;

/**
 * Manages a large array of references but without lots of empty array space.
 */
public class ContiguousArray<T> implements BigArray<T>  {
    /*
     * Backing array.
     */
    private ArrayList<T>    array;

    /*
     * Number of non-null entries.
     */
    private int     size;

    /*
     * Convertor between array list and typed arrays.
     */
    private TMaker<T>  tmaker;

    /**
     * These sentinels let the first filled index replace both bounds, and lowIndex() and
     * highIndex() report -1 instead while size is zero.
     */
    int     lowIndex = Integer.MAX_VALUE;
    int     highIndex = Integer.MIN_VALUE;

    /**
     * @param initialSize Initial capacity of the backing list.
     * @param maker Convertor between array list and typed arrays.
     */
    public ContiguousArray(int initialSize, TMaker<T> maker) {
        this.tmaker = maker;
        array = tmaker.makeArrayList(initialSize);
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public T replace(int index, T t) {
        // Pads with nulls so set() can reach index; for example, an empty list and index 3 give
        // four slots.
        while (index >= array.size()) {
            array.add(null);
        }

        T    replaced = array.get(index);

        array.set(index, t);

        // Only a write into an empty slot counts as new and may widen the bounds.
        if (replaced == null) {
            size++;

            if (lowIndex > index) {
                lowIndex = index;
            }

            if (highIndex < index) {
                highIndex = index;
            }
        }

        return replaced;
    }

    @Override
    public T get(int index) {
        // Indices past the padded end read as empty rather than throwing.
        if (index >= array.size()) {
            return null;
        }

        return array.get(index);
    }

    @Override
    public T[] toArray() {
        // The result is sized by the count, and non-null entries are packed into it in index
        // order.
        T[] tmp = tmaker.makeArray(size);
        int      n = 0;

        for (int i = 0, len = array.size(); i < len; i++) {
            final T   t = array.get(i);

            if (t != null) {
                tmp[n++] = t;
            }
        }

        return tmp;
    }

    @Override
    public T[] internalArray() {
        return toArray();
    }

    public int lowIndex() {
        return size == 0 ? -1 : lowIndex;
    }

    public int highIndex() {
        return size == 0 ? -1 : highIndex;
    }

    /**
     * Counts first and fills second, so the result is exactly as long as the number of non-null
     * slots.
     */
    public int[]    getIndices() {
        int     count = 0;

        for (int i = 0, n = array.size(); i < n; i++) {
            if (array.get(i) != null) {
                count++;
            }
        }

        int[]   tmp = new int[count];

        for (int i = 0, n = array.size(), j = 0; i < n; i++) {
            if (array.get(i) != null) {
                tmp[j++] = i;
            }
        }

        return tmp;
    }
}
