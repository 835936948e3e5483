/*
 * Indexes heap nodes by class ID and object ID, creating a Node the first time a pair is looked up
 * through getNode. Each new node gets the next sequence number after the constructor's nodes and
 * is appended to the optional allNodes list. It is also linked, through setNodeClassesNext, onto a
 * chain that starts at the last constructor node. Per-class offsets live in a separate array that
 * is sized once, on first use.
 */
package oracle.jdevimpl.profiler.snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class NodeClasses 
{
  /**
   * Maps each class ID to its nodes, indexed by object ID. Entries are created by getObject or
   * addEmptyClass.
   */
  HashMap<Integer, BigArray<Node>> classObjects = new HashMap<Integer, BigArray<Node>>();
  int  classOffsets[];
  int  numNodes;
  ArrayList<Node> allNodes;
  Node lastNode;
  int hiClassID = -1; // highest class ID seen so far

  /**
   * nodes must be non-empty, because its last element is the chain tail that new nodes link after.
   * With 3 nodes, numNodes starts at 4, so the first created node gets num 5.
   */
  public NodeClasses(Node[] nodes, ArrayList<Node> allNodesSet) 
  {
    numNodes = nodes.length + 1 /** so that the num > 0 */;
    allNodes = allNodesSet;
    lastNode = nodes[nodes.length - 1];
  }

  public int getNumNodes() 
  {
    return numNodes;
  }

  /**
   * Returns the registered class IDs in ascending order.
   */
  public int[] getClassIDs() 
  {
    int[] tmp = new int[classObjects.size()];
    int n = 0;
    for (Integer i : classObjects.keySet()) 
    {
      tmp[n++] = i;
    }
    Arrays.sort(tmp);
    return tmp;
  }

  Node[] getInternalObjects(int classID) 
  {
    BigArray<Node> v = classObjects.get(classID);
    if (v == null) return new Node[0];
    return v.internalArray();
  }

  public static class NodeArrayMaker implements TMaker<Node> 
  {
    public Node[] makeArray(int size) {
      return new Node[size];
    }
    public Node[][] makeArrayArray(int size) {
      return new Node[size][];
    }
    public ArrayList<Node> makeArrayList(int size) {
      return new ArrayList<Node>(size);
    }
  }
  
  private NodeArrayMaker nodeArrayMaker = new NodeArrayMaker();

  public NodeArrayMaker getNodeArrayMaker() 
  {
    return nodeArrayMaker;
  }
  
  public int getNumObjects() {
    int num = 0;
    for (BigArray<Node> v: classObjects.values()) {
      num += v.size();
    }
    return num;
  }

  public void clear() {
    classObjects  = null;
    classOffsets  = null;
  }

  public Node getNode(int classID, int objectID) {
    return getObject(classID, objectID);
  }

  /**
   * classOffsets is sized once, from the highest class ID registered at the first call, so classID
   * must not exceed that bound on later calls.
   */
  public void setClassOffset(int classID, int offset) {
    if (classOffsets == null) {
      int hiClassID = 0;
      for (Integer i: classObjects.keySet()) {
        if (hiClassID < i) hiClassID = i;
      }
      classOffsets = new int[hiClassID+1];
    }
    classOffsets[classID] = offset;
  }

  /**
   * Returns 0 both for an unknown class and when highIndex reports a negative value.
   */
  public int getHighObjectID(int classID) 
  {
    BigArray<Node> v =  classObjects.get(classID);
    int nodesNum = -1;
    
    if (v != null)
      nodesNum = v.highIndex();
    
    if (nodesNum < 0)
      nodesNum = 0; //no objects in this class. set result to zero
    
    return nodesNum;
  }

  public int getClassOffset(int classID) {
    return classOffsets[classID];
  }

  public int getNumClasses() {
    return classObjects.size();
  }

  public Collection<Integer> getClasses() {
    return classObjects.keySet();
  }

  public int getNumObjects(int classID) {
    BigArray<Node> objects = classObjects.get(classID);
    if (objects == null) return 0;
    return objects.size();
  }

  public Node[] getObjects(int classID) {
    BigArray<Node> objects = classObjects.get(classID);
    if (objects == null) return new Node[0];
    return objects.internalArray();
  }

  private BigArray<Node> makeBigArray(int classID) {
    BigArray<Node> objects = new IntNodeArray<Node>(1000, nodeArrayMaker); 
    classObjects.put(classID, objects);   
    return objects;
  }
  
  /**
   * Lazily creates the class's array and the node. A new node is numbered, added to allNodes when
   * that list was given, and linked after lastNode, which then moves to it.
   */
  private Node getObject(int classID, int objectID)
  {
    BigArray<Node> objects = classObjects.get(classID);
    
    if (objects == null) {
      objects = makeBigArray(classID);
      if (hiClassID < classID) hiClassID = classID;
    } 

    Node object = objects.get(objectID);
    if (object == null)
    {
        object = new Node(classID, objectID);
        objects.replace(objectID, object);

        object.num = ++numNodes;
        if (allNodes != null) allNodes.add(object);

        lastNode.setNodeClassesNext(object);
        lastNode = object;
    } 
    return object;
  }
  
  /**
   * Registers a class with an empty array, so it appears in getClasses and getClassIDs without any
   * nodes being created.
   */
  void addEmptyClass(int classID) {
    BigArray<Node> objects = classObjects.get(classID);
    if (objects == null) {
      classObjects.put(classID, new IntNodeArray<Node>(0, nodeArrayMaker));
      if (hiClassID < classID) hiClassID = classID;
    }
  }

  /**
   * Stays -1 until getObject or addEmptyClass has registered a class.
   */
  public int getHighClassID() {
		return hiClassID;
	}
  
}
