/*
 * Reads one or more directed graphs from an edge-list file, computes their dominators and prints
 * the results. readGraphs splits the file into graphs at blank lines, maps each name to a Node,
 * links each edge both ways, and rejects a graph whose nodes are not all reachable from its root.
 * main then runs the dominator computation and the dominator-tree build on each graph, and
 * collects pre- and post-order by depth-first search. It prints the edges, immediate dominators,
 * dominator tree and both orders. The print walks share the static semiValue stamp and each node's
 * semi field as a visited mark.
 */
package oracle.jdevimpl.profiler.snapshot;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;

public class TestRig {

  /**
   * Visitor that records nodes in the order the DFS hands them over, so one instance serves for
   * preorder and another for postorder.
   */
  private static class TestOrder extends Node.DefaultVisitor {
    public ArrayList<Node> order = new ArrayList<Node>();

    public void visit(Node v) {
      order.add(v);
    }
  }

  public static void main(String[] args) {
    if (args.length != 1) {
      System.out.println("Usage: java ...TestRig <graph-file-path>");
      System.out.println("  where graph-file contains one edge per line");
      System.out.println("  in the format:");
      System.out.println("    a>b");
      System.out.println("    b>c");
      System.out.println("    a>c");
      System.out.println("    etc.");
      System.out.println("  The lhs of the first edge must be the root");
      System.out.println("  of the graph.");
      return;
    }
    LineNumberReader in = null;
    try {
        in = new LineNumberReader(new FileReader(args[0]));
        // readGraphs ends the process on malformed or disconnected input, so every graph reaching
        // this loop parsed and is connected.
        Graph[] graphs = new TestRig().readGraphs(in);
        ClassicLTPointer dom = new ClassicLTPointer();
        for (int i = 0; i < graphs.length; ++i) {
          Graph graph = graphs[i];
          // The second argument is the node count, which equals the names array length because
          // each new name was numbered in turn.
          dom.DOMINATORS(graph.root, graph.names.length);
          Node.calcDomTree(graph.root);
          // now both trees (reference and dominator) are available
          TestOrder preOrder = new TestOrder();
          TestOrder postOrder = new TestOrder();
          // The first and third visitor slots collect the two orders; the middle slot gets the
          // no-op visitor.
          Node.DFS(graph.root, preOrder, Node.NULL_VISITOR, postOrder);
          System.out.println("Graph:");
          printGraph(graph);
          System.out.println("Dominators:");
          printDom(graph);
          System.out.println("Dominator tree:");
          printDomTree(graph);
          System.out.println();
          System.out.println("Preorder:");
          printOrder(graph, preOrder);
          System.out.println();
          System.out.println("Postorder:");
          printOrder(graph, postOrder);
          System.out.println();
        }
    } catch (FileNotFoundException ex) {
        System.err.println("File not found " + args[0]);
        System.exit(1);
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (IOException ex) {
          // ignore
        }
    }
  }

  private static void printOrder(Graph graph, TestOrder testOrder) {
    for (Node v : testOrder.order) {
      System.out.print(graph.names[v.objectID]);
      System.out.print(" ");
    }
  }

  private static void printDomTree(Graph graph) {
    // Bumping the stamp makes every node's older semi value count as unvisited, so no reset pass
    // is needed before the walk.
    ++semiValue;
    printDomNode(graph.root, graph.names);
  }

  /**
   * Treats the bucket list as the node's children in the dominator tree, printing all parent>child
   * lines for a node before descending; the semi stamp guards against revisiting a node.
   */
  private static void printDomNode(Node v, String[] names) {
    v.semi = semiValue;
    if (v.bucket != null) {
      for (Node w : v.bucket) {
        System.out.print("  ");
        System.out.print(names[v.objectID]);
        System.out.print('>');
        System.out.println(names[w.objectID]);
      }
      for (Node w : v.bucket) {
        if (w.semi != semiValue) {
          printDomNode(w, names);
        }
      }
    }
  }

  /**
   * Visit stamp shared by the print passes; each pass increments it and writes it into semi of the
   * nodes it reaches.
   */
  private static int semiValue = 1;

  private static void printGraph(Graph graph) {
    ++semiValue;
    printGraphNode(graph.root, graph.names);
  }

  /**
   * Prints every outgoing edge of v, then recurses into targets not yet stamped this pass, so
   * cycles terminate and each reachable node's edges print once.
   */
  private static void printGraphNode(Node v, String[] names) {
    v.semi = semiValue;
    if (v.refs != null) {
      for (Node w: v.refs) {
        System.out.print("  ");
        System.out.print(names[v.objectID]);
        System.out.print('>');
        System.out.println(names[w.objectID]);
      }
      for (Node w : v.refs) {
        if (w.semi != semiValue) {
          printGraphNode(w, names);
        }
      }
    }
  }

  /**
   * Returns null at end of input; any other read failure ends the process with status 1.
   */
  private String readLine(LineNumberReader in) {
    String line = null;
    try {
      line = in.readLine();
    } catch (EOFException ex) {
      line = null;
    } catch (IOException ex) {
      System.err.println("Error reading input file");
      System.exit(1);
    }
    return line;
  }

  /**
   * Reads a name starting at beg[0], which serves as an in/out cursor: spaces are dropped
   * anywhere, and scanning stops at '>', '#' or line end, leaving beg[0] on the stopping
   * character. For "a > b" it returns "a" with beg[0] at 2; the caller then steps past '>' and
   * reads "b".
   */
  private String parseName(String line, int[] beg) {
    StringBuilder sb = new StringBuilder();
    int len = line.length();
    for (; beg[0] < len; ++beg[0]) {
      char c = line.charAt(beg[0]);
      if (c != ' ') {
        if (c == '>' || c == '#')
          break;
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Only meaningful right after packNode, which sets classID to 1 on every node reachable from
   * root.
   */
  boolean isConnected(Node root, int numNodes) {
    return countNodes(root) == numNodes;
  }

  /**
   * Clears classID as each node is entered and only descends into children still marked, so every
   * reachable node counts once even with cycles or shared children; for a>b, a>c, b>c it returns
   * 3.
   */
  int countNodes(Node node) {
    node.classID = 0;
    int count = 0;
    if (node.refs != null) {
      for (Node child : node.refs) {
        if (child.classID != 0) {
          count += countNodes(child);
        }
      }
    }
    return count + 1;
  }

  private static void printDom(Graph graph) {
    ++semiValue;
    printDom(graph.root, graph.names);
  }

  /**
   * Walks the reference graph from v and prints each node's immediate dominator as dom>>node; a
   * node with no dom set prints nothing but its children are still visited.
   */
  private static void printDom(Node v, String[] names) {
    v.semi = semiValue;
    if (v.dom != null) {
      System.out.print(names[v.dom.objectID]);
      System.out.print(">>");
      System.out.println(names[v.objectID]);
    }
    if (v.refs != null) {
      for (Node w : v.refs) {
        if (w.semi != semiValue) { // skip cycled links
          printDom(w, names);
        }
      }
    }
  }

  private static class Graph {

    public Node root;
    public String[] names;

    public Graph(Node root, String[] names) {
      this.root = root;
      this.names = names;
    }

  }

  private void checkName(String name, String line) {
    if (name.length() == 0) {
      System.err.println("Zero-length node name in line " + line);
      System.exit(1);
    }
  }

  /**
   * Marks every node reachable from node with classID 1 and calls makeUnique on each;
   * already-marked nodes are skipped, so cycles end.
   */
  private void packNode(Node node) {
    node.classID = 1;
    node.makeUnique();
    if (node.refs != null) {
      for (Node child : node.refs) {
        if (child.classID == 0) {
          packNode(child);
        }
      }
    }
  }

  /**
   * Blank or whitespace-only lines end the current graph, and repeated blank lines do nothing
   * because root is then null. The first name on a graph's first line becomes its root. Numbers
   * are handed out in first-seen order matching the names list, so the list index lines up with
   * the number given to each Node. Each edge is stored forward with addRef and backward with
   * addPred.
   */
  private Graph[] readGraphs(LineNumberReader in) {
    HashMap<String, Node> nameMap = new HashMap<String, Node>();
    ArrayList<Graph> graphs = new ArrayList<Graph>();
    ArrayList<String> names = new ArrayList<String>();
    Node root = null;
    String rootName = null;
    int numNodes = 0;
    // Every edge is added with type 0.
    byte edgeType = 0;
    String line;
    while ((line = readLine(in)) != null) {
      if (line.trim().length() == 0) {
        if (root != null) {
          packNode(root);
          if (!isConnected(root, numNodes)) {
            System.err.println("Graph with root " + rootName +
                " is not fully connected");
            System.exit(1);
          }
          String[] nameArray = names.toArray(new String[names.size()]);
          graphs.add(new Graph(root, nameArray));
          // Names and map are cleared per graph, so a name reused in a later graph gets a fresh
          // Node.
          names.clear();
          nameMap.clear();
          root = null;
          numNodes = 0;
          rootName = null;
        }
        continue;
      }
      int[] pos = new int[1];
      String from = parseName(line, pos);
      checkName(from, line);
      Node fromNode = nameMap.get(from);
      if (fromNode == null) {
        fromNode = new Node(0, numNodes++);
        nameMap.put(from, fromNode);
        names.add(from);
      }
      if (root == null) {
        root = fromNode;
        rootName = from;
      }
      // The from name must be followed by '>'; a line that ends or reaches '#' first is rejected.
      if (pos[0] == line.length() || line.charAt(pos[0]) != '>') {
        System.err.println("No > after first name in " + line);
        System.exit(1);
      }
      ++pos[0];
      String to = parseName(line, pos);
      checkName(to, line);
      Node toNode = nameMap.get(to);
      if (toNode == null) {
        toNode = new Node(0, numNodes++);
        nameMap.put(to, toNode);
        names.add(to);
      }
      fromNode.addRef(toNode, edgeType, 0);
      toNode.addPred(fromNode);
    }
    // Flushes the last graph when the file does not end with a blank line.
    if (root != null) {
      packNode(root);
      if (!isConnected(root, numNodes)) {
        System.err.println("Graph with root " + rootName +
            " is not fully connected");
        System.exit(1);
      }
      String[] nameArray = names.toArray(new String[names.size()]);
      graphs.add(new Graph(root, nameArray));
    }
    return graphs.toArray(new Graph[graphs.size()]);
  }

}
