package oracle.jdevimpl.profiler.snapshot;

/**
 *  Lengauer/Tarjan Dominators algorithm.
 */
public class ClassicLT {

    /**
     * semi[v] = dfs number of v, later the semidominator number of v.
     */
    private int[]   semi;

    /**
     * parent[v] = parent of v in spanning tree, 0 if root.
     */
    private int[]   parent;

    /**
     * ancestor[v] = ancestor of v in the linked forest, 0 if none.
     */
    private int[]   ancestor;

    /**
     * vertex[i] = vertex with dfs number i, defined for all i in the range
     * 1..n.
     */
    private int[]   vertex;

    /**
     * label[v] = a vertex on the path from v to the root of its tree in the
     * linked forest whose semidominator has the minimum semi number.
     */
    private int[]   label;

    /**
     * Succ(v)
     */
    private int[][] succ;

    /**
     * Pred(v)
     */
    private int[][] pred;

    /**
     * bucket[v] = set of all vertices whose semidominator is v.
     */
    private int[][] bucket;

    /**
     * Last assigned dfs number.
     */
    private int     npre; 

    /**
     * Insert element w into bucket[v]. A new bucket has length 4 and
     * element 0 holds the next free slot.
     *
     * @param v - the index of the bucket.
     * @param w - the new element to insert into the bucket.
     */
    private void addToBucket(int v, int w) {

        int[] arc = bucket[v];

        if (arc == null) {
            arc = (bucket[v] = new int[4]);
            arc[0] = 1;
        } else {
            if (arc[0] == arc.length) {
                final int[] tmp = new int[arc.length * 2];

                System.arraycopy(arc, 0, tmp, 0, arc.length);
                arc = (bucket[v] = tmp);
            }
        }

        arc[arc[0]++] = w;
    }

    /**
     * Depth-first search algorithm. Fills vertex[], parent[], the dfs
     * numbers in semi[] and label[]. Note: dfs number starts at 1.
     *
     * @param v - The vertex to search from.
     */
    private void DFS(int v) {

        vertex[++npre] = v;
        semi[v] = npre; // note: dfs number starts at 1
        label[v] = v;
        ancestor[v] = 0;

        if (succ[v] != null) {
            final int[] arc = succ[v];

            for (int i = 0; i < arc.length; i++) {
                final int w = arc[i];

                if (semi[w] == 0) {
                    parent[w] = v;
                    DFS(w);
                }
            }
        }

        // semi[] computed for G.
    }

    /**
     * COMPRESS(u) performs path compression of the linked forest.
     * It calls itself recursively.
     */
    private void COMPRESS(int v) {

        if (ancestor[ancestor[v]] != 0) {
            COMPRESS(ancestor[v]);

            if (semi[label[ancestor[v]]] < semi[label[v]]) {
                label[v] = label[ancestor[v]];
            }

            ancestor[v] = ancestor[ancestor[v]];
        }
    }

    /**
     * Returns the label[v] of vertex v on the path from
     * the root of the forest of the current trees to the root of v.
     * If v is root, EVAL(v) return v.
     */
    private int EVAL(int v) {

        if (ancestor[v] == 0) {
            return v;
        }

        COMPRESS(v);

        return label[v];
    }

    private void LINK(int v, int w) {
        ancestor[w] = v;
    }

    /**
     * This procedure determines the immediate dominator dom[v]
     * of each vertex v of the flowgraph rooted at r.
     */
    public void DOMINATORS(int[][] succ, int[][] pred, int r, int n, int[] dom) {

        final int nsize = n + 1;

        semi = new int[nsize];
        parent = new int[nsize];
        ancestor = new int[nsize];
        vertex = new int[nsize];
        label = new int[nsize];
        bucket = new int[nsize][];

        this.pred = pred;
        this.succ = succ;

        // COMPUTE semi[] using (1) and (2.a)

        DFS(r);

        // STEP 2: PROCESS VERTEXES
        // in decreasing order of vertex

        for (int i = n; i >= 2; i--) {
            final int w = vertex[i];

            // COMPUTE semi[]

            if (pred[w] != null) {
                final int[] p = pred[w];

                for (int j = 0; j < p.length; j++) {
                    final int v = p[j];
                    final int u = EVAL(v);

                    if (semi[u] < semi[w]) // min
                    {
                        semi[w] = semi[u];
                    }
                }
            }     

            addToBucket(vertex[semi[w]], w);
            LINK(parent[w], w);

            // COMPUTE immediate dominator of those vertexes v whose
            // semi[v] = semi[w]

            if (bucket[parent[w]] != null) {
                final int[] b = bucket[parent[w]];
                final int jn = b[0];

                for (int j = 1; j < jn; j++) {
                    final int v = b[j];
                    final int u = EVAL(v);

                    dom[v] = semi[u] < semi[v] ? u : parent[w];
                }

                bucket[parent[w]] = null;
            }
        }

        // STEP 3: COMPUTE IMMEDIATE DOMINATORS OF VERTEXES
        // STEP 4: Compute actual dominators of each vertex

        for (int i = 2; i <= n; i++) {
            final int w = vertex[i];

            if (dom[w] != vertex[semi[w]]) {
                dom[w] = dom[dom[w]];
            }
        }

        dom[r] = 0;
    }
}
