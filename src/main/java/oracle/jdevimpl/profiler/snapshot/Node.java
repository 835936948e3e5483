/*
 * Models one heap object as a graph node with outgoing references (refs, with parallel refsIndex
 * and refsType arrays) and back references (pred), and builds the dominator tree over that graph.
 * Arrays grow by doubling through ensure and are trimmed to exact size by pack, packRefs and
 * makeUnique. DFS and calcDomTree walk refs.length, so refs must be packed before traversal.
 * Several fields double as scratch storage: dom is also the NodeClasses chain link, stack is the
 * hash chain link, and dominatedNum and domRefsIndex hold the hprof id until clearHprofScratch
 * resets them for dominator work. bucket serves first as a work bucket and later as the list of
 * dominated children.
 */
package oracle.jdevimpl.profiler.snapshot;

import java.util.HashSet;

/**
 * A node represents an object on the heap.
 * A node keeps a list of nodes that points to this node as well as
 * a list of nodes that the node references.
 */
public class Node implements Comparable<Node>
{

  /**
   * Back references: nodes whose refs contain this node. Only the first predSize slots are valid,
   * and they may hold duplicates until makeUnique runs.
   */
  public Node[]      pred;
  
  /**
    * Index of the first empty index location in refs (= number of entries) .
    */
  public int         refsSize;
  public int         predSize;
  /** class of this object */
  public int  classID;
  /** id of this object */
  public int  objectID;
  /** instance size of the object */
  public long size;

  /**
   * Outgoing references. refsIndex and refsType at the same position hold the index and flag byte
   * that were passed to addRef for that reference.
   */
  public Node[]   refs;
  int[]           refsIndex;
  byte[]          refsType;
  
  /**
   * Sequence number, which NodeClasses.getObject assigns from a running counter.
   */
  public int  num; 
  public Node parent;
  public Node ancestor;
  public Node label;
  public Node[] bucket;       // also used for domChildren
  public int bucketSize;
  public Node dom;            // immediate dominator, also the next node in NodeClasses

  public Node stack;          // also the next node in a hash chain
  public int  dominatedNum;   // also the low half of the hprof id
  public long dominatedSize;
  public int  domRefsIndex;   // also the high half of the hprof id

  public int  offset;
  public Node next;
  public int  semi;           // visited mark of the DFS

  /**
   * These are distinct bits, so both can be set together in flags.
   */
  public static final byte  IS_REFERENCE = 1;
  public static final byte  IS_REACHABLE = 2;

  public byte flags;
  
  public Node(int classID, int objectID) 
  {
    this.classID  = classID;
    this.objectID = objectID;
  }

  public Node(int classID, int objectID, long id)
  {
    this(classID, objectID);
    setHprofId(id);
  }

  /**
   * Clears the fields shared with the hprof id, the NodeClasses chain and the hash chain, which
   * unlinks this node from both chains. Dominator work cannot reuse them until this has run.
   */
  public void clearHprofScratch() 
  {
    dom = null;
    stack = null;
    domRefsIndex = 0;
    dominatedNum = 0;
  }
  
  /**
   * Splits the 64-bit id: the low 32 bits go into dominatedNum and the high 32 bits into
   * domRefsIndex. For example, 0x100000005 stores 5 and 1.
   */
  public void setHprofId(long id) 
  {
    dominatedNum = (int)id;
    domRefsIndex = (int)(id >> 32);
  }
  
  /**
   * The mask stops a low half with bit 31 set from sign-extending. For id 0x80000000, dominatedNum
   * is -2147483648, and masking turns it back into 2147483648 instead of subtracting it from the
   * high half.
   */
  public long getHprofId() 
  {
    return ((long)domRefsIndex << 32) + ((long)dominatedNum & 0xffffffffL);
  }

  public Node getNodeClassesNext() 
  {
    return dom;
  }

  public void setNodeClassesNext(Node aNext) 
  {
    dom = aNext;
  }
  
  /**
   * Duplicates and self-references are accepted here; makeUnique removes them later.
   */
  public void addPred(Node backRef) 
  {
    pred = ensure(pred, predSize);
    pred[predSize++] = backRef;
  }

  /**
   * Trims refs and its parallel arrays to refsSize, then removes duplicate and self predecessors
   * and trims pred to the remaining count.
   */
  public void makeUnique() 
  {
    packRefs();
    predSize = unique(pred, predSize);
    pred  =  pack(pred, predSize);
  }
 
  /**
   * The three parallel arrays all grow against the same refsSize, so an entry's node, index and
   * flag stay at one position.
   */
  public void addRef(Node node, byte flags, int index) 
  {
    refs = ensure(refs, refsSize);
    refsIndex = ensure(refsIndex, refsSize);
    refsType = ensure(refsType, refsSize);
    refs[refsSize] = node;
    refsIndex[refsSize] = index;
    refsType[refsSize] = flags;
    refsSize++;
  }

  private void replaceRefs(Node o, Node n) 
  {
    for(int i = 0; i < refsSize; ++i) 
    {
      if (refs[i] == o) refs[i] = n;
    }
  }
  
  private void replacePred(Node o, Node n) 
  {
    for(int i = 0; i < predSize; ++i) 
    {
      if (pred[i] == o) pred[i] = n;
    }
  }
  
  /**
   * Takes over the references of unknown and redirects
   * its neighbours to this node.
   */
  public void copyFromUnknown(Node unknown) 
  {
    // The arrays are shared with unknown, not copied. Afterwards, every neighbour link that
    // pointed at unknown, forward or back, points at this node. unknown keeps this node's classID,
    // and its objectID in semi.
    refs     = unknown.refs;
    refsIndex= unknown.refsIndex;
    refsType = unknown.refsType;
    pred    = unknown.pred;
    refsSize = unknown.refsSize;
    predSize = unknown.predSize;
    size     = unknown.size;

    for(int i = 0; i < refsSize; ++i) 
    {
       refs[i].replacePred(unknown, this);
    }

    for(int i = 0; i < predSize; ++i) 
    {
       pred[i].replaceRefs(unknown, this);
    }
    unknown.classID = classID;
    unknown.semi = objectID;
  }
    
  /**
   * Returns a 2-slot array for null and doubles a full array, keeping the first end entries
   * (length 2 at end 2 becomes 4). Otherwise the same array comes back, so callers must store the
   * result.
   */
  protected int[] ensure(int[] array, int end) 
  {
    if (array == null) 
    {
      array = new int[2];
    }
    else 
    if (end == array.length) 
    {
      int[] b = new int[end << 1];
      System.arraycopy(array, 0, b, 0, end);
      array = b;
    }
    return array;
  }
  
  protected byte[] ensure(byte[] array, int end) 
  {
    if (array == null) 
    {
      array = new byte[2];
    }
    else 
    if (end == array.length) 
    {
      byte[] b = new byte[end << 1];
      System.arraycopy(array, 0, b, 0, end);
      array = b;
    }
    return array;
  }
  
  public void addBucket(Node w) 
  {
    bucket = ensure(bucket, bucketSize);
    bucket[bucketSize++] = w;
  }

  /**
   * Removes duplicate entries, keeping first occurrences in order, then trims bucket to
   * bucketSize. Sizes up to 2 are handled without a HashSet. For example, [a, b, a] becomes [a, b]
   * with bucketSize 2.
   */
  public void reduceBucket() 
  {
    switch (bucketSize) 
    {
  	  case 0: 
  		break;
  	  case 1: 
  		if (bucket.length > bucketSize) bucket =  pack(bucket, bucketSize);
  		break;
  	  case 2: 
  		if (bucket[0] == bucket[1]) bucketSize--;
  		if (bucket.length > bucketSize) bucket =  pack(bucket, bucketSize);
  		break;
  	  default:
  		java.util.HashSet<Node> hs = new java.util.HashSet<Node>(bucketSize);
  		int n=0;
  		for (int i = 0; i < bucketSize;i++) {
  	      if (!hs.contains(bucket[i])) {
  	    	hs.add(bucket[i]);
  	    	bucket[n++]=bucket[i];
  	      }
  	    }
  		bucketSize = n;
  		if (bucket.length > bucketSize) bucket =  pack(bucket, bucketSize);
  		break;
    }
  }
  
  public void clearBucket() 
  {
    bucket = null;
    bucketSize = 0;
  }

  /**
   * Uses the same storage as addBucket: once the dominator is known, bucket holds the dominated
   * children.
   */
  public void addDominated(Node w) 
  {
    bucket = ensure(bucket, bucketSize);
    bucket[bucketSize++] = w;
  }
  
  public void packDominated()
  {
    bucket = pack(bucket, bucketSize);
  }

  /**
   * Compacts b in place, keeping first occurrences and dropping this node. [a, this, b, a] becomes
   * [a, b, ...] and 2 is returned. Slots past the result keep stale entries.
   */
  protected int unique(Node[] b, int end) {
    java.util.HashSet<Node> hs = new java.util.HashSet<Node>();
    int n=0;
    for (int i = 0; i < end; i++) {
      Node no = b[i];
      if (no == this) continue;
      if (!hs.contains(no)) {
        b[n++]=no;
        hs.add(no);
      }
    }
    return n;
  }
  
  protected Node[] ensure(Node[] array, int end) {
    if (array == null) {
      array = new Node[2];
    }
    else if (end == array.length) {
      Node[] b = new Node[end << 1];
      System.arraycopy(array, 0, b, 0, end);
      array = b;
    }
    return array;
  }

  /**
   * Returns the same array when it is null or already exact; otherwise returns a copy of the first
   * end entries.
   */
  public Node[] pack(Node[] array, int end) 
  {
    if (array == null || end == array.length) return array;
    Node[] b = new Node[end];
    System.arraycopy(array, 0, b, 0, end);
    return b;
  }
  public int[] packIndex(int[] array, int end) 
  {
    if (array == null || end == array.length) return array;
    int[] b = new int[end];
    System.arraycopy(array, 0, b, 0, end);
    return b;
  }
  public byte[] packType(byte[] array, int end) 
  {
    if (array == null || end == array.length) return array;
    byte[] b = new byte[end];
    System.arraycopy(array, 0, b, 0, end);
    return b;
  }
  
  public void setHashNext(Node hashNext) 
  {
    stack = hashNext;
  }
  public Node getHashNext() 
  {
    return stack;
  }
  
  /**
   * Skipped when no reference was ever added. Packing lets DFS and calcDomTree, which iterate
   * refs.length, avoid the unused null slots.
   */
  public void packRefs() 
  {
    if (refs != null)
    {
      refs = pack(refs, refsSize);
      refsIndex = packIndex(refsIndex, refsSize);
      refsType = packType(refsType, refsSize);
    }
  }

  /**
   * In-order step of calcDomTreeWithRefsDFS: v.domRefsIndex ends up as the index of the ref the
   * search examined last, which is the one it descends through.
   */
  private static class SetRefsIndex extends DefaultVisitor
  {
    @Override
    public void visit(Node v, int i) 
    {
      v.domRefsIndex = i;
    }
  }

  /**
   * Post-order step. Nodes that v dominates are reached through v, so they finish first, and v's
   * dominatedSize and dominatedNum are complete when folded into its dominator. v copies the
   * dominator's domRefsIndex, which is the index of the dominator's ref the search went down to
   * reach v.
   */
  private static class AddChild extends DefaultVisitor 
  {
    public void visit(Node v) 
    {
      if (v.dom != null) {
        v.dom.addDominated(v);  
        v.domRefsIndex = v.dom.domRefsIndex;
        v.dom.dominatedSize += v.size + v.dominatedSize;
        v.dom.dominatedNum  += 1 + v.dominatedNum;
      }
      v.packDominated();
    }
  }
  
  /**
   * Needs dom set on every reachable node. Children are appended to bucket, so bucket must be
   * empty beforehand.
   */
  public static void calcDomTreeWithRefsDFS(Node v) 
  {
    DFS(v, NULL_VISITOR, new SetRefsIndex(), new AddChild());
  }
  
  public interface Visitor 
  {
    void visit(Node v);
    void visit(Node v, int index);
  }
  
  public static class DefaultVisitor implements Visitor 
  {
    public void visit(Node v) {}
    public void visit(Node v, int index) {}
  }

  public static Visitor NULL_VISITOR = new DefaultVisitor();

  /**
   * One suspended frame of DFS: node v resumes its ref scan at index i, and next links to the
   * frame below.
   */
  private static class DFSEntry 
  {
    public int i;
    public Node v;
    public DFSEntry next;
    
    public DFSEntry(Node v, int i, DFSEntry next) 
    {
      this.v = v;
      this.i = i;
      this.next = next;  
    }
  }
  
  /**
   * Iterative depth first search over refs. The visited mark in semi
   * flips between 1 and -1 on every run.
   */
  public static void DFS(Node v, Visitor preOrder, Visitor inOrder, Visitor postOrder) 
  {
    int i = 0;
    DFSEntry call = null;
    // The mark is the opposite of the root's: a root semi of 0 or 1 gives -1, and -1 gives 1.
    // After a full run every reached node carries m, so the next run can reuse semi without a
    // reset. Nodes that already hold m count as visited.
    int m = v.semi < 0 ? 1 : -1;
    while (true) 
    {
      // Resumed frames come back with i > 0, so preOrder runs once per node.
      if (i == 0) 
      {
        v.semi = m;
        preOrder.visit(v);
      }
      if (v.refs != null)
      for (; i < v.refs.length; i++) 
      {
        inOrder.visit(v, i);
        if (v.refs[i].semi == m) continue; 
        // Saves the resume point i+1 before descending into refs[i].
        call = new DFSEntry(v, i+1, call);
        break;
      }
      // Scan finished: post-visit, then pop the parent frame, or stop at the root.
      if(v.refs == null || i == v.refs.length) 
      {
        postOrder.visit(v);
        if (call == null) break;
        v = call.v;
        i = call.i;
        call = call.next;
      } 
      else 
      {
        v = v.refs[i];
        i = 0;
      }
    } 
  }

  /**
   * Recursive variant with a fixed mark of -1, so nodes already marked -1 are skipped. A dominator
   * is reached before the nodes it dominates, so its bucket has been cleared before v is appended
   * to it.
   */
  public static void calcDomTree(Node v) 
  {
    v.semi = -1;
    v.bucket = null;
    v.bucketSize = 0;
    if (v.dom != null) v.dom.addDominated(v);  
    if (v.refs != null) {
      for (Node w: v.refs) {
        if (w.semi != -1) calcDomTree(w);
      }
    }
    v.packDominated();
  }

  /**
   * Orders by classID, then by objectID.
   */
  public int compareTo(Node o) 
  {
  	int x = classID-o.classID;
  	if (x == 0)
  	 x = objectID - o.objectID;
    return x;
  }
}
