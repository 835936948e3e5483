package oracle.jdevimpl.profiler.snapshot;

/**
 * Lengauer/Tarjan Dominators algorithm.
 * <p>
 * ClassicLT algorithm requires vertex numbers not pointers in those table.
 * <p>
 * This version works on Node pointers instead.
 */
public class ClassicLTPointer {

    /**
     * Last assigned dfs number.
     */
    private int  npre;

    /**
     *  A[i] = vertex with dfs number i, defined for all i in the range
     * A[1..n].
     */
    private Node[] vertex;

    /**
     *  B[v] = a vertex on the path from v to root(LINK, v). On the path there
     *  exists a vertex u such that semi(u) is minimum.
     */
    private int[]  label;

    /**
     * Depth-first search algorithm using an explicit stack.
     */
    private void stackDFS(Node v) {
        // Popping back to this sentinel ends the search; a non-null stack marks a node as already
        // seen.
        final Node bottom = new Node(0, 0);

        v.stack = bottom;

        while (true) {

            // PRECYCLE
            // in here start all those computations we can do already at
            // the first time
            // we visit this node

            if (v.offset == 0) {
                // Offset 0 means first arrival. Numbers start at 1, so vertex[0] stays unused and
                // n must cover every reachable node.
                vertex[++npre] = v;
                v.semi = npre;
                v.label = v;
                v.ancestor = null;

                v.flags |= Node.IS_REACHABLE;
            }
            // CYCLE
            while (v.refs != null && v.offset < v.refs.length && v.refs[v.offset].stack != null) {
                v.offset++;
            }

            if (v.refs != null && v.offset < v.refs.length) {
                // there are non-visited edges
                final Node w = v.refs[v.offset++];

                w.parent = v;
                // Marked before descending so later edges to w are skipped; stack is also the
                // return path.
                w.stack = v;
                v = w;
            } else {
                // POSTCYCLE

                v = v.stack;

                if (v == bottom) {
                    break;
                }
            }
        }
    }

    /**
     * Performs path compression of the linked forest iteratively, using the
     * stack field of the nodes.
     */
    private void stackCOMPRESS(Node v) {

        // Walk up, recording reverse links in stack, then back down, so each node reads an already
        // compressed ancestor.
        if (v.ancestor.ancestor != null) {
            // Null stops the downward walk at the starting node.
            v.stack = null;

            while (v.ancestor.ancestor != null) {
                v.ancestor.stack = v;
                v = v.ancestor;
            }

            while ((v = v.stack) != null) {

                // The label is updated before the ancestor is shortcut, since it reads the old
                // ancestor's label.
                if (v.ancestor.label.semi < v.label.semi) { // min
                    v.label = v.ancestor.label;
                }

                v.ancestor = v.ancestor.ancestor;
            }
        }
    }

    /**
     * COMPRESS(u) performs path compression of the linked forest,
     * compressing the ancestor path through stackCOMPRESS.
     */
    private void COMPRESS(Node v) {

        if (v.ancestor.ancestor != null) {
            stackCOMPRESS(v.ancestor);

            if (v.ancestor.label.semi < v.label.semi) { // min
                v.label = v.ancestor.label;
            }

            v.ancestor = v.ancestor.ancestor;
        }
    }

    /**
     *  Returns the label[v] of vertex v on the path from the root of the
     * forest of the current trees to the root of v. If v is root, EVAL(v)
     * return v.
     */
    private Node EVAL(Node v) {

        if (v.ancestor == null) {
            return v;
        }

        COMPRESS(v);

        return v.label;
    }

    private void LINK(Node v, Node w) {
       w.ancestor = v;
    }

    /**
     * This procedure determines the immediate dominator of each vertex v
     * of the flowgraph.
     */
    public void DOMINATORS(Node root, int n) {

        final int nsize = n + 1;

        vertex = new Node[nsize];
        npre = 0;

        // COMPUTE semi[] using (1) and (2.a)
        stackDFS(root);

        // STEP 2: PROCESS VERTEXES
        // in decreasing order of vertex
        for (int i = npre; i >= 2; i--) {
            // Decreasing dfs order; vertex 1 is the root and gets no semidominator.
            Node w = vertex[i];

            // COMPUTE semi[]

            if (w.pred != null) {
                final Node[] p = w.pred;

                for (int j = 0; j < p.length; j++) {
                    final Node v = p[j];
                    final Node u;

                    // Unreachable predecessors have no dfs number. A predecessor not yet linked is
                    // its own EVAL, yielding its dfs number.
                    if ((v.flags & Node.IS_REACHABLE) != 0) {
                        u = EVAL(v);

                        if (u.semi < w.semi) { // min
                            w.semi = u.semi;
                        }
                    }
                }
            }

            vertex[w.semi].addBucket(w);

            // Must follow the semi computation, so that bucket members evaluate paths through w.
            w.ancestor = w.parent;

            // COMPUTE immediate dominator of those vertexes v whose
            // semi[v] = semi[w]
           if (w.parent.bucket != null) {
                final Node[] b = w.parent.bucket;
                final int bn = w.parent.bucketSize;

                for (int j = 0; j < bn; j++) {
                    final Node v = b[j];
                    final Node u = EVAL(v);

                    // Equal semi means the semidominator is the immediate dominator; otherwise u
                    // is kept and resolved in step 3.
                    v.dom = u.semi < v.semi ? u : w.parent;
                }

                // Emptied so these vertices are not evaluated again for another child of the same
                // parent.
                w.parent.bucket = null;
                w.parent.bucketSize = 0;
            }
        }

        // STEP 3: COMPUTE IMMEDIATE DOMINATORS OF VERTEXES
        // STEP 4: Compute actual dominators of each vertex

        for (int i = 2; i <= npre; i++) {
            // Increasing order guarantees w.dom.dom is already final when read.
            final Node w = vertex[i];

            if (w.dom != vertex[w.semi]) {
                w.dom = w.dom.dom;
            }
        }

        // The root has no immediate dominator.
        root.dom = null;
    }
}
