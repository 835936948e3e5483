/*
 * Checks that ClassicLT on index arrays and ClassicLTPointer on Node objects find the same
 * immediate dominators for one five-node graph. It then checks the child lists that
 * Node.calcDomTree builds from them.
 */
package oracle.jdevimpl.profiler.snapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Both dominator algorithms on the graph r>a r>b a>c b>c c>d d>a,
 * where d>a closes a cycle and c is reached through a and b.
 */
class DominatorsTest {

    @Test
    void classicLTOnIntArrays() {
        // r=1 a=2 b=3 c=4 d=5
        int[][] succ = {null, {2, 3}, {4}, {4}, {5}, {2}};
        // Slot 0 is unused and the root 1 has no predecessors; d=5 leads back into a=2.
        int[][] pred = {null, null, {1, 5}, {1}, {2, 3}, {4}};
        int[] dom = new int[6];
        new ClassicLT().DOMINATORS(succ, pred, 1, 5, dom);
        // dom holds each node's immediate dominator, with 0 for the unused slot and the root: c
        // dominates d, and the root dominates all the rest.
        assertArrayEquals(new int[] {0, 0, 1, 1, 1, 4}, dom);
    }

    @Test
    void classicLTPointerAndDominatorTree() {
        // Nodes are zero-based here: r=0, a=1, b=2, c=3, d=4. Each edge is recorded both as a
        // reference and as a predecessor, and makeUnique runs on every node before DOMINATORS.
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = new Node(0, i);
        }
        int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {4, 1}};
        for (int[] e : edges) {
            n[e[0]].addRef(n[e[1]], (byte)0, 0);
            n[e[1]].addPred(n[e[0]]);
        }
        for (Node node : n) {
            node.makeUnique();
        }
        new ClassicLTPointer().DOMINATORS(n[0], n.length);
        assertNull(n[0].dom);
        assertEquals(n[0], n[1].dom);
        assertEquals(n[0], n[2].dom);
        assertEquals(n[0], n[3].dom);
        assertEquals(n[3], n[4].dom);

        Node.calcDomTree(n[0]);
        // The root's children come out as a, c, b in this order, and a leaf such as a gets no
        // bucket.
        assertArrayEquals(new Node[] {n[1], n[3], n[2]}, n[0].bucket);
        assertArrayEquals(new Node[] {n[4]}, n[3].bucket);
        assertNull(n[1].bucket);
    }
}
