package oracle.jdevimpl.profiler.snapshot;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import oracle.jdeveloper.profiler.jvmti.Events;
import oracle.jdevimpl.profiler.ProfilerConstants;
import oracle.jdevimpl.profiler.hprof.BufferedFileDataInput;
import oracle.jdevimpl.profiler.hprof.HprofInput;
import oracle.jdevimpl.profiler.hprof.JvmtiConstants;

/**************************************************************
 * Preprocessing of HPROF-format and OPI-format snapshots.
 * This process object accumulates an in-memory
 * representation of the HPROF or OPI input format. Once we have
 * finished reading the input data, we process and output the object
 * data and relationships in a binary data format.
 */

public class Process extends Events.SpecificHandlers {
	private static final int OPEN_INPUT = 1;
	private static final int IO_INPUT = 2;
	private static final int OPEN_OUTPUT = 3;
	private static final int IO_OUTPUT = 4;
	private static final int OUT_OF_MEMORY = 5;
	private static final int STACK_OVERFLOW = 6;
	private static final int ILLEGAL_ARGS = 7;
	private static final int UNKNOWN_ERROR = 8;
	private Tracer tracer;
	private static int returnCode;
	private long numReferences = 0;
	private int numNodes = 0;

	/**
	 * version of input file: HPROF_FORMAT_102 for hprof, otherwise 0 to 3
	 */
	private int inputVersion;
	/** hprof format */
	private static final int HPROF_FORMAT_102 = -1;

	
	
	public Node getNode(int classID, int objectID){
		return nodes.getNode(classID, objectID);
	}
	public Node getRootNode(int objectID){
		// Object ID 0 is the super root; IDs 1 to 7 select rootNodes[0] to rootNodes[6].
		if(objectID==0){
			return root;
		}else{
			return rootNodes[objectID-1];
		}
	}

	/**
	 * Finds a node by its hprof object ID, building a hash index of all nodes
	 * on first use.
	 */
	public Node getNode(long hprofObjectId){
		if(nodeHeaders==null){
			nodeHeaders=new Node[nodes.getNumNodes()];
			for(Node node=root;node!=null;node=node.getNodeClassesNext()){
				long hprofId=node.getHprofId();
				// The low four bits of the ID are dropped and the sign masked off before the
				// modulo, so the bucket is never negative. The index is built once; nodes added
				// later are not in it, and clearHprofScratch discards it.
				int hash=((int)(hprofId>>4)&0x7fffffff)%nodeHeaders.length;
				Node next=nodeHeaders[hash];
				node.setHashNext(next);
				nodeHeaders[hash]=node;
			}
		}
		int hash=((int)(hprofObjectId>>4)&0x7fffffff)%nodeHeaders.length;
		Node node;
		// Walks the bucket chain; returns null when no node has this ID.
		for(node=nodeHeaders[hash];node!=null&&node.getHprofId()!=hprofObjectId;node=node.getHashNext()){
		}
		return node;
	}

	private void printGraph(){
		long numRefs=0; // HprofInput adds references without counting them
		for (Node node:nodeArray){
			numRefs+=node.refsSize;
		}
		// Header line: node count, arc count and two fixed fields, then one "a from to" line per
		// reference.
		System.out.println("p "+nodes.getNumNodes()+' '+numRefs+" 1 1");
		for (Node node:nodeArray){
			if (node.refs!=null){
				for(int j=0; j<node.refsSize;j++){
					Node ref=node.refs[j];
					System.out.println("a "+node.num+' '+ref.num);
				}
			}
		}
	}

	private void printDom(){
		// Root is its own dominator, so it prints its own number; nodes with no dominator print 0.
		root.dom=root;
		for (Node node:nodeArray){
			System.out.println(
					new StringBuffer()
						.append(node.num)
						.append(' ')
						.append(node.dom==null?0:node.dom.num)
						.toString()
				);
		}
	}

	private void setRefsSizeToMax(Node root) {
		Node stack = root;
		root.stack = null;
		root.refsSize = Integer.MAX_VALUE;
		while (stack != null) {
			Node v = stack;
			stack = stack.stack;
			if (v.refs != null) {
				for (Node w : v.refs) {
					// refsSize 0 is the unvisited mark; a reachable node already holding another
					// value is neither pushed nor walked past. The stack field serves as the link
					// of an explicit stack, so deep graphs do not recurse.
					if (w.refsSize == 0) {
						w.refsSize = Integer.MAX_VALUE;
						w.stack = stack;
						stack = w;
					}
				}
			}
		}
	}

	private void calcPathDepth(Node root) {
		// Every node reachable from root must start at refsSize 0 so the marking pass reaches it
		// and the relaxation below can lower it.
		setRefsSizeToMax(root);
		NodeQueue queue = new NodeQueue();
		queue.add(root);
		root.refsSize = 0;
		while (!queue.isEmpty()) {
			Node v = queue.remove();
			if (v.refs != null) {
				for (Node w : v.refs) {
					// Breadth-first shortest distance in edges from root. Once a referrer is a
					// reference object, REFERENCE_DISTANCE is set and carried down: with v at
					// depth 2 and flagged, w gets 3 | 0x40000000, which compares larger than any
					// plain path.
					if (w.refsSize > v.refsSize + 1) {
						w.refsSize = v.refsSize + 1;
						if ((v.flags & Node.IS_REFERENCE) != 0) {
							w.refsSize |= REFERENCE_DISTANCE;
						}
						queue.add(w);
					}
				}
			}
		}
	}

	/**
	 * Simple FIFO queue linked through the nodes' stack field.
	 */
	private static class NodeQueue {
		Node head;
		Node tail;

		public NodeQueue() {
		}

		public void add(Node node) {
			// Nodes link through their stack field from older to newer; head is the newest end and
			// tail the oldest, so remove takes from tail. Adding overwrites the node's stack
			// field.
			node.stack = null;
			if (head == null) {
				tail = node;
				head = node;
			} else {
				head.stack = node;
				head = node;
			}
		}

		public Node remove() {
			if (tail != null) {
				Node tmp = tail;
				tail = tail.stack;
				if (tail == null)
					head = null;
				return tmp;
			} else {
				throw new IllegalStateException();
			}
		}

		public boolean isEmpty() {
			return tail == null;
		}
	}

	public static void exit(int n) {
		// Throws instead of calling System.exit so doMain can unwind and return the code.
		// returnCode is static, so doMain resets it on each call.
		returnCode = n;
		throw new ExitException("exit " + n);
	}

	private static class ExitException extends RuntimeException {
		public ExitException(String msg) {
			super(msg);
		}
	}

	public static void main(String[] args) {
		System.exit(doMain(args));
	}

	public static int doMain(String[] args) {
		Process process = new Process();
		returnCode = 0;
		try {
			if (args.length != 2) {
				System.err.println("Usage: Preprocess inputpath outputpath");
				Process.exit(ILLEGAL_ARGS);
			}
			process.makeOutput(args[0], args[1]);
		} catch (ExitException e) {
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			returnCode = OUT_OF_MEMORY;
		} catch (StackOverflowError e) {
			e.printStackTrace();
			returnCode = STACK_OVERFLOW;
		} catch (Throwable t) {
			t.printStackTrace();
			returnCode = UNKNOWN_ERROR;
		} finally {
			// Runs on every outcome to release the node table.
			if (process.nodes != null) {
				process.nodes.clear();
			}
		}
		System.out.flush();
		System.err.flush();
		return returnCode;
	}

	/**************************************************************/
	/* Main code */
	/**************************************************************/

	/**
	 * Main entry point, from elsewhere in the profiler Produces preprocessed
	 * snapshot from the captured snapshot
	 */
	private void makeOutput(String inputPath, String outputPath)
			throws IOException {
		BufferedFileDataInput in = null;
		CountingDataOutputStream out = null;
		boolean graph = false;
		boolean dom = false;
		// With "-graph" or "-dom" the second argument is the input, and no output file is written.
		if ("-graph".equals(inputPath)) {
			graph = true;
			inputPath = outputPath;
		} else if ("-dom".equals(inputPath)) {
			dom = true;
			inputPath = outputPath;
		}
		if (dom || graph) {
			// Must exist before initNodes, since NodeClasses is given this list.
			nodeArray = new ArrayList<Node>();
		}
		initNodes();
		tracer = new Tracer(graph || dom);
		tracer.trace("Begin preprocessing");
		long startTime = System.currentTimeMillis();
		long beginTime = startTime;
		// open input
		try {
			in = new BufferedFileDataInput(inputPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Process.exit(OPEN_INPUT);
		}
		try {
			readInputFile(in, outputPath);

			tracer.trace("Input file read", startTime);
			writeStats();
			startTime = System.currentTimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
			Process.exit(IO_INPUT);
		}

		if (graph) {
			printGraph();
			// Graph mode stops right after reading.
			return;
		}

		processInput(dom);
		tracer.trace("Input processed", startTime);
		if (dom) {
			// Dominator mode stops after printing the dominators, before path depths and output.
			return;
		}

		// open output
		try {
			out = new CountingDataOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File(outputPath))));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Process.exit(OPEN_OUTPUT);
		}
		startTime = System.currentTimeMillis();
		try {
			prepareToWrite();
			writeOutputFile(out);

			tracer.trace("Output written", startTime);
			tracer.trace("Total snapshot memory " + totalMemory);
		} catch (IOException ex) {
			ex.printStackTrace();
			Process.exit(IO_OUTPUT);
		} finally {
			// Reached only after the output opened; a failed open exits before this block.
			out.close();
			tracer.trace("Preprocessing complete", beginTime);
		}
	} // end method makeOutput()

	public void writeStats() {
		tracer.trace("" + nodes.getNumObjects() + " objects");
		tracer.trace("" + numReferences + " references");
		tracer.trace("" + numInvalid + " refs to invalid");
		tracer.trace("" + numFromUnknown + " refs from unknown");
		tracer.trace("" + numToUnknown + " refs to unknown");
	}

	/** Array of the root nodes in memory format */
	public Node[] rootNodes = new Node[7];
	/** All nodes, grouped by class */
	private NodeClasses nodes;
	/** The "super" root node representing all of the root nodes */
	private Node root;
	/** All nodes in creation order; only kept for -graph and -dom output */
	private ArrayList<Node> nodeArray;
	/** Hash buckets for lookup by hprof object ID */
	private Node[] nodeHeaders;

	/**
	 * Sets up the root nodes and the node table: for makeOutput, and for a
	 * reader that fills them without makeOutput.
	 */
	public void initNodes() {
		initRootNodes();
		nodes = new NodeClasses(rootNodes, nodeArray);
	}

	private void initRootNodes() {
		int numNodes=0;
		// create (0,0) node
		root = new Node(0, 0);
		root.num=++numNodes;
		if (nodeArray!=null){
			nodeArray.add(root);
		}
		// create and link all of the root nodes
		for ( int i = 0; i < rootNodes.length; i++ ) {
			rootNodes[i] = new Node (0, i+1);
			rootNodes[i].num=++numNodes;
			if(nodeArray!=null){
				nodeArray.add(rootNodes[i]);
			}
			// Every root node is referenced from the super root and chained in class order right
			// after it.
			root.addRef ( rootNodes[i], (byte)0, 0 );
			rootNodes[i].pred=new Node[]{root};
			rootNodes[i].predSize=1;
			numReferences++;
			if ( i == 0 )
			root.setNodeClassesNext ( rootNodes[i] );
			else {
				rootNodes[i-1].setNodeClassesNext ( rootNodes[i] );
			}
		} // end for()
		root.refs = root.pack(root.refs, root.refsSize);
		// Root plus seven root nodes, numbered 1 to 8. NUM_ROOT_NODES is initialized from
		// rootNodes.length, so its declaration must stay after rootNodes.
		if ( numNodes != NUM_ROOT_NODES )
			throw new IllegalStateException();
	} // end method initRootNodes()

	/** Number of root nodes, including the "super" root node. */
	private final int NUM_ROOT_NODES = rootNodes.length+1;

	private void readHeader (BufferedFileDataInput in) throws IOException {
		byte[] magic = new byte[4];
		byte[] opiMagic = Events.SNAPSHOT_MAGIC, opiNewMagic = Events.SNAPSHOT_NEW_MAGIC;
		in.readFully ( magic );
		// Each of the first three bytes may match either magic, and the fourth is checked against
		// both separately.
		if ( (magic[0] == opiMagic[0]) && (magic[1] == opiMagic[1]) // read header magic number
				&& (magic[2] == opiMagic[2])
				|| (magic[0] == opiNewMagic[0]) && (magic[1] == opiNewMagic[1])
				&& (magic[2] == opiNewMagic[2]) ) {
			if ( (magic[3] != opiMagic[3]) && (magic[3] != opiNewMagic[3]) )
				throw new IOException("Invalid input file magic number " + (char)magic[0] +
						(char)magic[1] + (char)magic[2] + (char)magic[3] );
			inputVersion = in.readInt(); // read header version number
			if ( inputVersion > 3 ) // max supported version number
				throw new IOException("Invalid input file version " + inputVersion);
		} else { // no OPI header
			// No OPI magic: reads a zero-terminated string from the start to test for an hprof
			// header; anything else is read as a headerless version 0 stream.
			in.position ( 0 );
			int len = 0;
			while (in.readByte()!=0) { // read string up to zero terminator
				len++;
			}
			byte[] bytes = new byte[len];
			in.position ( 0 );
			in.readFully ( bytes );
			in.readByte(); // skip the zero terminator
			String hprofMagic = new String(bytes, "ASCII");
			if ( hprofMagic.startsWith ( "JAVA PROFILE" ) ) {
				inputVersion = HPROF_FORMAT_102; // for hprof input
			} else {
				in.position ( 0 ); // no header; read from the beginning
				inputVersion = 0;
			} // end if ... else
		} // end if ... else
	} // end method readHeader()

	private void clearHprofScratch(){
		nodeHeaders=null;
		// next is taken before the node is cleared, so the walk does not rely on what
		// clearHprofScratch leaves in the link.
		for(Node node=root,next;node!=null;node=next){
			next=node.getNodeClassesNext();
			node.clearHprofScratch();
		}
	}

	private void readInputFile ( BufferedFileDataInput in, String outputPath )
	throws IOException {
		readHeader ( in ); // read header and determine version being read
		if ( inputVersion == HPROF_FORMAT_102 ) { // hprof format
			HprofInput reader = new HprofInput();
			reader.read( in, outputPath, this );
		} else { // OPI format
			Events events = new Events ();
			events.addEventHandler ( this ); // add our event handler
			if ( inputVersion >= FIRST_CATALOG_VERSION )
				events.readUntilEvent ( in, (byte) 33 ); // read until catalog, if any
			else
				events.readFully ( in ); // earlier versions have no catalog
		} // end if ... else
		clearHprofScratch(); // dom holds the class chain, not a dominator
	} // end method readInputFile(BufferedFileDataInput)

	/** Invalid object id's in reference tables */
	private int numInvalid = 0;
	/** Number of references to unknown objects */
	private int numToUnknown = 0;
	/** Number of references from unknown objects */
	private int numFromUnknown = 0;

	/**
	 * Event handler that records object references during input file reading.
	 * References from heap roots are attached to the matching root node.
	 */
	public void handleEvent(byte eventCode, Events.ObjectReferenceEvent eventData)
	throws IOException {
		boolean fromIsReference = false; // referrer is a reference object
		// From version 3, a negative fromClass marks the referrer as a reference object; the sign
		// bit is cleared here, changing the event in place.
		if (inputVersion>=FIRST_REFERENCE_TAG_VERSION && eventData.fromClass<0){
			fromIsReference=true;
			eventData.fromClass=eventData.fromClass&Integer.MAX_VALUE;
		}
		if ((eventData.refKind & HEAP_ROOT_KIND)!=0 ){
			// Heap root kinds arrive with bit 0x80 set; they are moved up by HEAP_ROOT_BASE, so
			// 0x81 becomes 21, the JVMTI JNI global kind.
			eventData.refKind&=~HEAP_ROOT_KIND;
			eventData.refKind+=HEAP_ROOT_BASE;
		}
		Node fromObj;
		Node toObj;
		if(eventData.refKind<JvmtiConstants.JVMTI_HEAP_REFERENCE_JNI_GLOBAL||eventData.refKind>JvmtiConstants.JVMTI_HEAP_REFERENCE_OTHER){
			fromObj = nodes.getNode(eventData.fromClass, eventData.fromObject);
			// A class-0 ID whose node now has a real class is redirected to the node for that
			// class and semi and counted as invalid.
			if ( eventData.fromClass == 0 && eventData.fromClass != fromObj.classID ) {
				// Object ID 0; treat as reference to nullref, count it and
				// move on.
				fromObj = nodes.getNode(fromObj.classID,fromObj.semi);
				numInvalid++;
			}
			if ( fromObj.classID == 0 )
				numFromUnknown++;
			ensureClass ( eventData.fromClass, eventData.fromObject ); // create empty class
		}else{
			// The seven JVMTI root kinds, JNI global (21) through other (27), map to rootNodes[0]
			// through rootNodes[6].
			fromObj=rootNodes[eventData.refKind-HEAP_ROOT_BASE-1];
		}
		if ( fromIsReference ) { // set bit in flags field to indicate referent
			fromObj.flags|=Node.IS_REFERENCE;
		}
		toObj = nodes.getNode(eventData.toClass, eventData.toObject);
		if (eventData.toClass==0 && eventData.toClass != toObj.classID){
			toObj=nodes.getNode(toObj.classID,toObj.semi);
			numInvalid++;
		}
		if (toObj.classID==0) {
			numToUnknown++;
		}
		ensureClass(eventData.toClass,eventData.toObject);
		// Overwritten by every reference to this object; the last event wins.
		toObj.size = eventData.size; 
		fromObj.addRef(toObj,eventData.refKind,eventData.index);
		toObj.addPred(fromObj);
		numReferences++;
	} // end method handleEvent(byte, ObjectReferenceEvent)

	/**
	 * Replaces an unknown object with its now known class and object ID.
	 */
	public void handleEvent(byte eventCode, Events.DefineUnknownObject event)
			throws IOException {
		Node oldObject = nodes.getNode(0,event.oldID);
		Node newObject = nodes.getNode(event.newClassID, event.newObjectID);
		// The new node takes over what was gathered under the unknown ID.
		newObject.copyFromUnknown(oldObject);
		ensureClass(event.newClassID, event.newObjectID);
	}

	/**
	 * Objects of class 1 are classes; make sure each has an entry.
	 */
	private void ensureClass(int classID, int objectID) {
		// Class 1 holds class objects; each gets an entry so its class exists even with no
		// instances.
		if (classID == 1) nodes.addEmptyClass(objectID);
	}

	private void processInput ( boolean dom ) {
		numNodes=nodes.getNumNodes();
		long startTime = System.currentTimeMillis();
		// Root node IDs must be set before packing and dominators so later output uses them.
		setObjectIDsInRootRefs();
		packNodes();
		tracer.trace("packNodes",startTime);
		startTime = System.currentTimeMillis();
		ClassicLTPointer dominators = new ClassicLTPointer();
		try {
			dominators.DOMINATORS(root, numNodes);
			for (int i = 0; i < rootNodes.length; i++) {
				// Root nodes have root (0,0) as their only predecessor; writeObject rejects a back
				// reference to (0,0), so these must be cleared before writing.
				rootNodes[i].pred = null; // we are done with pred's
				rootNodes[i].predSize = 0;
			}
		} catch (StackOverflowError e) {
			System.err.println("Stack overflow in calcDominators");
			Process.exit(STACK_OVERFLOW);
		}
		tracer.trace("dominators", startTime);
		startTime = System.currentTimeMillis();
		if (dom) {
			printDom();
			return;
		}
		calcPathDepth(root);
		Node.calcDomTreeWithRefsDFS(root);
		tracer.trace("makeDominatorTree", startTime);
	} // end method processInput(boolean)

	private void packNodes() {
		for (int i = 0; i < rootNodes.length; i++) {
			// Every node, including the root nodes, is passed to makeUnique before dominators are
			// computed.
			rootNodes[i].makeUnique();
		}
		int[] classes = nodes.getClassIDs();
		for (int classID : classes) {
			Node[] objects = nodes.getInternalObjects(classID);
			for (Node node : objects) {
				node.makeUnique();
			}
		}
	}

	/** Class ID's to write */
	private int[] sortedClassIDs;

	/**
	 * Array indexed by class ID containing total amount of memory dominated by
	 * objects of that class
	 */
	private long[] classDominatedSize;

	/**
	 * Array indexed by class ID containing total number of objects dominated by
	 * objects of that class
	 */
	private int[] classDominatedNum;

	/** Object ID of the first "real" root object */
	private int firstRootReferenceID;

	private void prepareToWrite() {
		getSortedClassIDs();
		calcClassDominated();
		discardUniqueRefsAndSortDominated();
	}

	private void setObjectIDsInRootRefs() {
		// The root nodes get object ID's following the highest object ID
		// among the objects of class 0.
		nodes.addEmptyClass(0);
		Node[] classZeroObjects = nodes.getInternalObjects(0);
		firstRootReferenceID = 0;
		for (int i = 0; i < classZeroObjects.length; i++) {
			Node czObject = classZeroObjects[i];
			// Class-0 entries whose node has since been given a real class are skipped. With a
			// highest remaining ID of 41, the root nodes get 42 to 48.
			if (czObject.classID == 0 && firstRootReferenceID < czObject.objectID)
				firstRootReferenceID = czObject.objectID;
		}
		firstRootReferenceID++;

		for (int i = 0; i < rootNodes.length; i++) {
			Node rootNode = rootNodes[i];
			rootNode.objectID = firstRootReferenceID + i;
		}
	}

	private void writeOutputFile (CountingDataOutputStream out)
	throws IOException {
		writeHeader(out);
		writeObjects(out);
		writeClasses(out);
		writeCatalog(out);
	}

	/** first version of OPI snapshot format with a catalog. */ 
	private static final int FIRST_CATALOG_VERSION = 2;
	/**
	 * first version that marks referrers which are reference objects by
	 * setting the sign bit of their class ID
	 */
	private static final int FIRST_REFERENCE_TAG_VERSION = 3;
	/** Flag added to the path depth of nodes referenced by a reference object */
	private static final int REFERENCE_DISTANCE = 0x40000000;
	private static final int SIGN_BIT = 0x80000000;
	/** Bit in the reference kind marking a heap root */
	private static final int HEAP_ROOT_KIND = 0x80;
	/** Offset added to heap root reference kinds */
	private static final int HEAP_ROOT_BASE = 20;

	private void writeHeader(CountingDataOutputStream out) throws IOException {
		out.write(ProfilerConstants.OPD_MAGIC, 0, 4);
		// Output is always written as the first catalog version.
		out.writeInt(FIRST_CATALOG_VERSION);
	}

	private void writeObjects(CountingDataOutputStream out) throws IOException {
		// Write class (0,0) objects
		writeClassZeroObjects(out);
		// Write root node objects
		for (int i = 0; i < rootNodes.length; i++) {
			Node root = rootNodes[i];
			writeObject(root, root.classID, root.objectID, out);
		}
		// Write class objects
		for (int i = 0; i < sortedClassIDs.length; i++) {
			// Class 0 is skipped here because writeClassZeroObjects already wrote its remaining
			// members.
			if (sortedClassIDs[i] > 0)
				writeObjects(sortedClassIDs[i],out);
		}
	}

	private void writeClassZeroObjects(CountingDataOutputStream out)
			throws IOException {
		Node[] objects = nodes.getInternalObjects(0);
		for (Node node : objects) {
			if (node.classID == 0) {
				writeObject(node, node.classID, node.objectID, out);
			}
		}
	}

	private void writeObjects(int classID, CountingDataOutputStream out)
			throws IOException {
		Node[] objects = nodes.getInternalObjects(classID);
		for (Node node : objects) {
			writeObject(node, node.classID, node.objectID, out);
		}
	}

	/**
	 * Write out the information for a single object: its ID's, size,
	 * dominated totals, references, back references, dominator and the
	 * objects it dominates.
	 */
	private void writeObject(Node object, int classID, int objectID,
			CountingDataOutputStream out) throws IOException {
		// Offset is recorded before the record is written; writeClass later lists it as the
		// object's file position.
		object.offset = out.getCount();
		out.writeInt(classID);
		out.writeInt(objectID);
		out.writeInt(object.refsSize);
		out.writeLong(object.size);
		out.writeLong(object.dominatedNum);
		out.writeLong(object.dominatedSize);
		if (object.refs != null) {
			out.writeInt(object.refs.length);
			for (int i = 0; i < object.refs.length; i++) {
				Node ref = object.refs[i];
				if(ref==null){
					System.out.println("bug!");
				}
				out.writeInt(ref.classID);
				out.writeInt(ref.objectID);
				out.writeInt(object.refsType[i]);
				out.writeInt(object.refsIndex[i]);
			}
		} else
			out.writeInt(0);
		if (object.pred != null) {
			out.writeInt(object.pred.length);
			for (int i = 0; i < object.pred.length; i++) {
				Node ref = object.pred[i];
				out.writeInt(ref.classID);
				out.writeInt(ref.objectID);
				if (ref.classID == 0 && ref.objectID==0)
					throw new IllegalStateException("Backref to (0,0) object");
			}
		} else
			out.writeInt(0);
		if (object.dom != null) {
			out.writeInt(object.dom.classID);
			out.writeInt(object.dom.objectID);
			out.writeInt(object.domRefsIndex);
		} else {
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
		}
		if (object.bucket != null) {
			out.writeInt(object.bucketSize);
			for (int i = 0; i < object.bucketSize; i++) {
				Node dominated = object.bucket[i];
				assert dominated.classID != 0 || dominated.objectID != 0;
				out.writeInt(dominated.classID);
				out.writeInt(dominated.objectID);
			}
		} else
			out.writeInt(0);

	} // end method writeObject(Node,int,int,CountingDataOutputStream)

	private void writeClasses(CountingDataOutputStream out) throws IOException {
		for (int i = 0; i < sortedClassIDs.length; i++) {
			writeClass(sortedClassIDs[i], out);
		}
	}

	private void writeClass(int classID, CountingDataOutputStream out)
			throws IOException {
		// Classes follow all objects, so every object offset is already set. The class offset is
		// kept for the catalog.
		nodes.setClassOffset(classID, out.getCount());
		out.writeInt(classID);
		long totalNum = 0L;
		long totalSize = 0L;
		Node[] objects = nodes.getInternalObjects(classID);
		for (Node object : objects) {
			// The class-0 list still holds objects later given a real class; only those still of
			// class 0 are counted here.
			if (classID !=0 || object.classID==0) {
				totalNum++;
				totalSize += object.size;
			} // end if
		}
		out.writeLong(totalNum);
		out.writeLong(totalSize);
		out.writeLong(classDominatedNum[classID]);
		out.writeLong(classDominatedSize[classID]);
		// Class 0 also lists the root nodes, written after its own objects.
		out.writeInt((int) totalNum + ((classID == 0) ? rootNodes.length : 0));
		// Write object offsets; for class zero only objects still of class zero
		for (Node object : objects) {
			if (classID!=0 || object.classID==0) {
				out.writeInt(object.objectID);
				out.writeLong(object.offset);
			} // end if
		}
		// Write root reference objects
		if (classID == 0) {
			for (Node object : rootNodes) {
				out.writeInt(object.objectID);
				out.writeLong(object.offset);
			}
		}
		totalMemory += totalSize;
	}

	/** total snapshot memory */
	long totalMemory = 0;

	private void writeCatalog(CountingDataOutputStream out) throws IOException {
		int catalogBegin = out.getCount();
		int version = 1;
		out.writeInt(version);
		out.writeInt(sortedClassIDs.length);
		for (int classID : sortedClassIDs) {
			out.writeInt(classID);
			out.writeLong(nodes.getClassOffset(classID));
		}
		out.writeInt(firstRootReferenceID);
		int catalogLength = out.getCount() - catalogBegin;
		// Trailer holds minus the length, then the length, so a reader can find the catalog from
		// the end of the file. With 10 classes the catalog is 4 + 4 + 10 * 12 + 4 = 132 bytes.
		out.writeInt(-catalogLength);
		out.writeInt(catalogLength);
	}

	/**
	 * This prepares objects for writing: resets refsSize, packs the list of
	 * dominated objects and sorts it by class ID and object ID.
	 */
	private void discardUniqueRefsAndSortDominated() {
		Comparator<Node> compareIDs = new Comparator<Node>() {
			public int compare(Node o1, Node o2) {
				int cmp = o1.classID - o2.classID;
				if (cmp == 0)
					cmp = o1.objectID - o2.objectID;
				return cmp;
			}
		};
		for (int i = 0; i < rootNodes.length; i++) {
			Node object = rootNodes[i];
			packAndSort(object,compareIDs);
		}
		for (int classID : sortedClassIDs) {
			Node[] objects = nodes.getInternalObjects(classID);
			for (Node object : objects) {
				packAndSort(object,compareIDs);
			}
		}
	} // end method discardUniqueRefsAndSortDominated()

	private void packAndSort(Node object,Comparator<Node> compareIDs){
		// Path depths stored in refsSize are no longer needed once the dominator tree is built.
		object.refsSize = 0;
		object.packDominated();
		if (object.bucket != null) {
			Arrays.sort(object.bucket, compareIDs);
		}
	}

	private void getSortedClassIDs() {
		sortedClassIDs = nodes.getClassIDs();
	}

	/**
	 * Walks the dominator tree and sums the dominated totals per class,
	 * skipping objects dominated by another object of the same class.
	 */
	private void calcClassDominated() {
		int nclasses = nodes.getHighClassID() + 1;
		classDominatedNum = new int[nclasses];
		classDominatedSize = new long[nclasses];
		int[] classFlags = new int[nclasses];
		Node v = root;
		v.stack = null;
		v.offset = 0;
		while (true) {
			// Iterative depth-first walk of the dominator tree: offset is the index of the next
			// child to visit and stack links back to the parent. Totals are added only on a node's
			// first visit (offset 0) and only when no ancestor on the current path has the same
			// class, so nested same-class objects are not counted twice. Root is class 0, so every
			// class-0 node below it is skipped. This reuses offset, so it must run before
			// writeObject stores file positions there.
			if (v.offset == 0 && classFlags[v.classID] == 0) {
				classDominatedNum[v.classID] += v.dominatedNum;
				classDominatedSize[v.classID] += v.dominatedSize;
			}
			if (v.bucket != null && v.offset < v.bucket.length) {
				classFlags[v.classID]++;
				Node w = v.bucket[v.offset++];
				w.offset = 0;
				w.stack = v;
				v = w;
			} else {
				v = v.stack;
				if (v == null)
					break;
				classFlags[v.classID]--;
			}
		}
	}
} // end class Process
