/*
 * Tests three snapshot containers directly, without running a job: IntSet for membership and
 * ascending iteration, ContiguousArray for sparse replace and get, and IntNodeArray for the same
 * operations past its rehash. Each test builds a container, fills it, and then checks the returned
 * old values, misses, size, low and high index, index list and internal array.
 */
package oracle.jdevimpl.profiler.snapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SnapshotArraysTest {

    @Test
    void intSetIteratesItsMembersInAscendingOrder() {
        IntSet set = new IntSet();
        // A fresh set iterates nothing.
        assertFalse(set.interator().hasNext());
        // Values are added out of order, so the ascending result shows that iteration follows
        // value, not insertion.
        for (int n : new int[] {130, 3, 64, 63, 0}) {
            set.add(n);
        }
        set.remove(3);
        // Removing a value that was never added, here one above every member, changes nothing and
        // does not throw.
        set.remove(1000);
        List<Integer> members = new ArrayList<Integer>();
        for (IntSet.Interator it = set.interator(); it.hasNext(); ) {
            members.add(it.next());
        }
        assertEquals(List.of(0, 63, 64, 130), members);
        // Negative values are refused by both add and remove with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> set.add(-1));
        assertThrows(IllegalArgumentException.class, () -> set.remove(-1));
    }

    @Test
    void contiguousArrayReplacesAndGets() {
        // The TMaker gives the container typed String arrays and lists of whatever size it asks
        // for.
        ContiguousArray<String> array = new ContiguousArray<String>(2, new TMaker<String>() {
            public String[] makeArray(int size) {
                return new String[size];
            }

            public ArrayList<String> makeArrayList(int size) {
                return new ArrayList<String>(size);
            }

            public String[][] makeArrayArray(int size) {
                return new String[size][];
            }
        });
        // Before any insert, lowIndex is -1.
        assertEquals(-1, array.lowIndex());
        // replace returns the previous value, or null for a new index. Inserting 5 before 2 checks
        // that lowIndex tracks the smallest index, not the first one inserted.
        assertNull(array.replace(5, "a"));
        assertNull(array.replace(2, "b"));
        assertEquals("a", array.replace(5, "c"));
        assertEquals("c", array.get(5));
        // Index 3 lies between stored indices and 100 lies past the highest; both read as null
        // rather than failing.
        assertNull(array.get(3));
        assertNull(array.get(100));
        assertEquals(2, array.size());
        assertEquals(2, array.lowIndex());
        assertEquals(5, array.highIndex());
        // Only occupied slots are listed, in index order, so position 1 of each array pairs index
        // 5 with c.
        assertArrayEquals(new int[] {2, 5}, array.getIndices());
        assertArrayEquals(new String[] {"b", "c"}, array.internalArray());
    }

    @Test
    void intNodeArrayReplacesAndGetsPastItsRehash() {
        IntNodeArray<Node> array = new IntNodeArray<Node>(0, new NodeClasses.NodeArrayMaker());
        // Inserts the 100 even indices from 200 down to 2. Each node's objectID equals its index,
        // so a returned node shows which entry it was.
        for (int i = 200; i > 0; i -= 2) {
            assertNull(array.replace(i, new Node(3, i)));
        }
        Node node = new Node(3, 40);
        Node old = array.replace(40, node);
        assertEquals(40, old.objectID);
        assertEquals(node, array.get(40));
        // 41 is odd and was never stored.
        assertNull(array.get(41));
        assertEquals(100, array.size());
        assertEquals(2, array.lowIndex());
        assertEquals(200, array.highIndex());
        // The order of getIndices is not relied on, so it is sorted before its ends are checked.
        int[] indices = array.getIndices();
        Arrays.sort(indices);
        assertEquals(2, indices[0]);
        assertEquals(200, indices[99]);
        Node[] nodes = array.internalArray();
        assertEquals(100, nodes.length);
        // 40 is the 20th even index counting up from 2, since (40-2)/2 = 19, so the internal array
        // holds the nodes in ascending index order.
        assertEquals(node, nodes[19]);
    }
}
