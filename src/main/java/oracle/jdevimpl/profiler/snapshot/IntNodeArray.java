package oracle.jdevimpl.profiler.snapshot;

import java.util.Arrays;

/**
 * This array takes advantages the fact that items have a next node field and
 * uses that instead of adding more internal node objects.
 */
public class IntNodeArray<T> implements BigArray<T> {
    /**
     * Backing hash table.
     */
    private Node[]   headers;

    /**
     * Size of array stored.
     */
    private int    size;

    /**
     * Lowest index in table.
     */
    private int lowIndex = Integer.MAX_VALUE;

    /**
     * Highest index in table.
     */
    private int highIndex = Integer.MIN_VALUE;

    TMaker<T>         tmaker;
    T[]               internal;

    /**
     * Minimum possible header size.
     */
    private static final int  MIN_HEADER_SIZE = 31;

    /**
     * Constructor.
     * @param initialSize Size sufficient to store a certain number of
     * items.
     * @param maker Convertor to typed arrays.
     */
    public IntNodeArray(int initialSize, TMaker<T> maker) {
        this.tmaker = maker;

        if (initialSize < MIN_HEADER_SIZE) {
            initialSize = MIN_HEADER_SIZE;
        }

        headers = new Node[initialSize];
        size = 0;
    }

    public int size() {
        return size;
    }

    public T replace(int index, T t) {
        final int headerIndex = index % headers.length;
        Node   node = headers[headerIndex];
        Node   last = null;

        while (node != null && node.objectID != index) {
            last = node;
            node = node.next;
        }

        if (node != null) {
            if (last != null) {
                last.next = node.next;
            } else {
                headers[headerIndex] = node.next;
            }
        }

        // Add to front of list.
        Node   tnode = (Node) t;
        
        tnode.next = headers[headerIndex];
        headers[headerIndex] = tnode;

        if (lowIndex > index) {
            lowIndex = index;
        }

        if (highIndex < index) {
            highIndex = index;
        }

        if (node == null) {
            size++;

            if (size > headers.length << 1) {
                rehash();
            }
        }

        return (T) node;
    }

    /**
     * Build a new table to double the number of slots in the
     * array to handle all of the items.
     *
     */
    private void rehash() {

        // Keep old table.
        Node[]   tmp = headers;

        // Rehash into new array.
        headers = new Node[tmp.length << 1];

        for (int i = 0; i < tmp.length; i++) {
            Node   node = tmp[i];

            while (node != null) {
                Node   next = node.next;
                final int headerIndex = node.objectID % headers.length;

                node.next = headers[headerIndex];
                headers[headerIndex] = node;

                node = next;
            }
        }
    }

    public T get(int index) {
        Node   node = headers[index % headers.length];

        while (node != null) {
            if (node.objectID == index) {
                break;
            }

            node = node.next;
        }

        return (T) node;
    }

    public T[] toArray() {
        if (internal != null) {
            return internal;
        }

        return makeArray();
    }

    public T[] internalArray() {
        if (internal == null) {
            internal = makeArray();
            headers = null;
        }

        return internal;
    }

    private T[]   makeArray() {
        T[]   tmp = tmaker.makeArray(size);
        int      n = 0;

        for (int i = 0; i < headers.length; i++) {
            for (Node node = headers[i]; node != null; node = node.next) {
                tmp[n++] = (T) node;
            }
        }

        Arrays.sort(tmp);

        return tmp;
    }

    public int lowIndex() {
        return lowIndex == Integer.MAX_VALUE ? -1 : lowIndex;
    }

    public int highIndex() {
        return highIndex == Integer.MIN_VALUE ? -1 : highIndex;
    }

    public int[]    getIndices() {
        int[]   tmp = new int[size];
        int       n = 0;

        for (int i = 0; i < headers.length; i++) {
            for (Node node = headers[i]; node != null; node = node.next) {
                tmp[n++] = node.objectID;
            }
        }

        return tmp;
    }
}
