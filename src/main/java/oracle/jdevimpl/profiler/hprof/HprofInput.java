/*
 * Converts an HPROF heap dump into the profiler's snapshot files: an opr file with a header, class
 * and field definition records and a trailing catalog, and, on the standalone path, an opi file
 * holding object counts. The dump is read twice. readBody first runs readTagPass1 over every
 * record to register strings and loaded classes with the base class, assign class IDs and create a
 * Node in the shared Process for each class, instance and array. It then rewinds and lets the base
 * class replay the records, so the tag callbacks can add reference edges between nodes that all
 * exist by then. initOprFile must run before any record is read and finishOprFile after, since
 * definition records are appended in between.
 */
package oracle.jdevimpl.profiler.hprof;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.jdeveloper.profiler.jvmti.Events;
import oracle.jdevimpl.profiler.io.Catalog;
import oracle.jdevimpl.profiler.io.UseCase;
import oracle.jdevimpl.profiler.snapshot.Node;

/**
 * Reader for HPROF heap dumps. The dump is converted into an <opr> file and,
 * when converting a standalone HPROF file, an <opi> file.
 */
public class HprofInput extends HprofFileBase implements HprofConstants, JvmtiConstants {

    /**
     * Exit status codes main uses for bad arguments and for each failure type it catches; all are
     * negative.
     */
    private static final int EXIT_WRONG_ARGS = -1;
    private static final int EXIT_FILE_NOT_FOUND = -2;
    private static final int EXIT_IO_EXCEPTION = -3;
    private static final int EXIT_INTERNAL_ERROR = -4;

    /**
     * Open while converting; class and field definition records are appended during the second
     * pass, between the dictionary marker and the configuration section.
     */
    BufferedFileDataOutput oprFile;
    /**
     * Opened only by the two-argument read; the Process-based read never touches it.
     */
    BufferedFileDataOutput opiFile;
    /**
     * Incremented for each node created in the first pass (class objects, instances and both array
     * kinds) and written into the opi catalog.
     */
    private int numObjects;
    private int numReferences;

    /**
     * Class IDs are handed out in CLASS_DUMP order; counting starts at 2 because 1 is reserved for
     * java/lang/Class.
     */
    private int nextClassId = 2;

    /**
     * Maps primitive array class names such as "[I" to their HPROF class object ID, since
     * primitive array dumps carry only an element type.
     */
    private HashMap<String, Long> nameToClassMap = new HashMap<String, Long>();

    /**
     * Node graph shared by both passes; nodes are created by class and object ID and looked up
     * again by HPROF object ID.
     */
    private oracle.jdevimpl.profiler.snapshot.Process process;

    /**
     * File positions of the dashboard and dictionary markers, handed to the catalog by
     * finishOprFile.
     */
    private long dashboardStart;
    private long dictionaryStart;
    /**
     * Use case start and duration written into the opr header and repeated in the catalog's use
     * case.
     */
    private long useCaseStartTime;
    private long useCaseDuration;

    /**
     * Command-line entry: takes the dump path and an output path, forces the output to end in .opr
     * and maps each caught exception type to its own exit code.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: oracle.jdevimpl.profiler.hprof.HprofRead <hprof-path> <opr-path>");
            System.exit(EXIT_WRONG_ARGS);
        }
        HprofConverter reader = new HprofConverter();
        String oprFilePath = args[1];
        // Comparing the last dot with the last separator keeps a dot in a directory name from
        // counting as an extension: "out.d/heap" becomes "out.d/heap.opr", "out/heap.bin" becomes
        // "out/heap.opr", and "out/heap.opr" is kept. With no dot at all, -1 <= -1 holds and
        // ".opr" is appended.
        int dot = oprFilePath.lastIndexOf('.');
        if (dot <= oprFilePath.lastIndexOf(File.separatorChar)) {
            oprFilePath = oprFilePath + ".opr";
        } else if (!".opr".equals(oprFilePath.substring(dot))) {
            oprFilePath = oprFilePath.substring(0, dot) + ".opr";
        }
        try {
            reader.read(args[0], oprFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
            System.exit(EXIT_FILE_NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace(System.err);
            System.exit(EXIT_IO_EXCEPTION);
        } catch (IllegalStateException e) {
            e.printStackTrace(System.err);
            System.exit(EXIT_INTERNAL_ERROR);
        }
    }

    /**
     * Converts a dump already open as a buffered input into the Process the caller supplies; only
     * the opr file is written on this path.
     */
    public void read(BufferedFileDataInput in, String opdPath, oracle.jdevimpl.profiler.snapshot.Process process) throws IOException {
        // The opr path comes from cutting the file name at its first underscore, or else at its
        // first dot: "/tmp/snap_3.opd" gives "/tmp/snap.opr".
        int name = opdPath.lastIndexOf(File.separatorChar) + 1;
        int dot = opdPath.indexOf('_', name);
        if (dot < 0) {
            dot = opdPath.indexOf('.', name);
        }
        String oprPath = (dot < 0 ? opdPath : opdPath.substring(0, dot)) + ".opr";

        initOprFile(oprPath, opdPath);

        // readBody parses this buffer directly, so it and fileSize must be set before parsing
        // starts.
        mapFile = in.getByteBuffer();
        fileSize = in.length();

        this.process = process;

        try {
            // Consumes the file header, given the expected format string, before the record loop.
            readLength("JAVA PROFILE 1.0.2");
            readBody();

            finishOprFile(in.getFilePath());
        } finally {
            oprFile.close();
        }
    }

    /**
     * Maps an HPROF class object ID to the class ID assigned in the first pass; the class needs a
     * ClassInfo entry in classMap.
     */
    private int getJdevClassID(long classObjectId) {
        ClassInfo info = classMap.get(classObjectId);
        return info.jdevClassID;
    }

    /**
     * Looks a node up by its HPROF object ID; callers treat null as an object that got no node in
     * the first pass.
     */
    private Node getNode(long objectId) {
        return process.getNode(objectId);
    }

    private static class TestHashMap extends HashMap<Long, Long> {
        public void add(long key, int classID, int objectID) {
            super.put(key, ((long)classID<<32) | objectID);
        }

        public void buildHashMap() {
        }
    }

    /**
     * Places the opi next to the opr: "out/heap.opr" gives "out/heap_1.opi". The path must contain
     * a dot.
     */
    private String getOpiFilePath(String oprFilePath) {
        int dot = oprFilePath.lastIndexOf('.');
        return oprFilePath.substring(0, dot) + "_1.opi";
    }

    /**
     * Writes the opr header in a fixed order: magic, version, the use case start time and a
     * duration measured right after it, so it covers only these few writes, then the dashboard and
     * dictionary markers.
     */
    private void initOprFile(String filePath, String opiFilePath) throws FileNotFoundException, IOException {
        oprFile = new BufferedFileDataOutput(filePath);

        byte[] magic = { 'O', 'J', 'P', 'R' }; // magic
        oprFile.write(magic);
        oprFile.writeInt(4); // version

        oprFile.write(23);
        oprFile.writeInt(0);
        
        useCaseStartTime = System.currentTimeMillis();
        oprFile.writeLong(useCaseStartTime);

        oprFile.write(8);
        oprFile.write(24);
        
        useCaseDuration = System.currentTimeMillis() - useCaseStartTime;
        oprFile.writeLong(useCaseDuration);

        // Each position is captured before its marker byte, so the catalog points at the markers
        // themselves.
        dashboardStart = oprFile.position();
        oprFile.write(30);
        
        dictionaryStart = oprFile.position();
        oprFile.write(31);
    }

    /**
     * Everything written since dictionaryStart, the class and field records, ends where the
     * configuration section started here begins.
     */
    private void finishOprFile(String hprofFilePath) throws IOException {
        long configurationStart = oprFile.position();
        oprFile.write(32);
        oprFile.writeInt(0);

        // The catalog length counts from here to the end of catalog.write and is written after the
        // catalog.
        long catalogStart = oprFile.position();
        
        Catalog catalog = new Catalog();

        File hprofFile = new File(hprofFilePath);

        // A single use case named after the dump's file name, reusing the start time and duration
        // from the header.
        UseCase useCase = new UseCase(8, useCaseStartTime,
                hprofFile.getName(), 0, 8L);
        useCase.duration = useCaseDuration;
        catalog.addUseCase(useCase);

        catalog.setStarts(dashboardStart, dictionaryStart, configurationStart);
        catalog.write(oprFile);

        long catalogLength = oprFile.position() - catalogStart;
        Catalog.writeLength(oprFile, (int)catalogLength);
    }

    /**
     * opi header: the snapshot magic from Events followed by version 3.
     */
    private void initOpiFile(String filePath) throws FileNotFoundException, IOException {
        opiFile = new BufferedFileDataOutput(filePath);

        opiFile.write(Events.SNAPSHOT_NEW_MAGIC);
        opiFile.writeInt(3);
    }

    /**
     * Writes the opi catalog (marker byte, an int, then the object and reference counts), followed
     * by two offsets.
     */
    private void finishOpiFile() throws IOException {
        long catalogBegin = opiFile.position();
        opiFile.write(33);
        opiFile.writeInt(2);
        opiFile.writeInt(numObjects);
        opiFile.writeInt(numReferences);

        // catOff is the catalog size so far: one marker byte plus three 4-byte ints, 13 bytes. It
        // is written negated and then as is.
        long catOff = opiFile.position() - catalogBegin;
        opiFile.writeInt((int)-catOff);

        opiFile.writeInt((int)catOff);
    }

    /**
     * Standalone conversion: creates both output files and a fresh Process, parses the dump, then
     * finishes both files. Both outputs are closed even when parsing fails.
     */
    public void read(String hprofFilePath, String oprFilePath) throws FileNotFoundException, IOException {
        String opiFilePath = getOpiFilePath(oprFilePath);
        initOprFile(oprFilePath, opiFilePath);
        initOpiFile(opiFilePath);

        process = new oracle.jdevimpl.profiler.snapshot.Process();
        process.initNodes();
        try {
            // Parsing is delegated to the base class's read of the dump path.
            read(hprofFilePath);

            finishOprFile(hprofFilePath);
            finishOpiFile();
        } finally {
            oprFile.close();
            opiFile.close();
        }
    }

    /**
     * Runs pass 1 over the whole file, restores the saved position, then lets the base class read
     * the same records again as pass 2. Two passes are needed because a record can reference an
     * object or superclass dumped later in the file; pass 1 creates every node and class ID first.
     */
    @Override
    protected void readBody() throws IOException {
        int save = mapFile.position();
        while (mapFile.position() < fileSize) {
            readTagPass1();
        }

        mapFile.position(save);
        super.readBody();
    }

    /**
     * Each top-level record is a one-byte tag, a four-byte time offset and a four-byte body
     * length; bodies of records this pass does not need are skipped by that length.
     */
    private void readTagPass1() throws IOException {
        char tag = readU1();
        long timeOffset = readU4();
        int length = readU4();
        switch (tag) {
            case STRING_IN_UTF8: {
                long id = readId();
                // The body is an ID followed by the UTF-8 text, so the text length is the body
                // length minus the ID size.
                String s = readString(length - idLength);
                // Registered through super here because the pass 2 override is empty, so each
                // string is stored once.
                super.tagStringInUTF8(id, s);
                break;
            }

            case LOAD_CLASS: {
                int serial = readU4();
                long classId = readId();
                int stackTraceSerial = readU4();
                long stringId = readId();
                String s = getString(stringId);
                // Registered once here for the same reason; pass 2's tagLoadClass does nothing.
                super.tagLoadClass(serial, classId, stackTraceSerial, stringId, s);
                // Only one-dimensional primitive array classes are kept: "[I" qualifies, while
                // "[[I" and "[Ljava/lang/String;" fail isPrimitiveType.
                if (s.startsWith("[") && isPrimitiveType(s.charAt(1))) {
                    nameToClassMap.put(s, classId);
                }
                break;
            }

            case UNLOAD_CLASS: {
                skip(length);
                break;
            }
            
            case STACK_FRAME: {
                skip(length);
                break;
            }
            
            case STACK_TRACE: {
                skip(length);
                break;
            }
            
            case ALLOC_SITES: {
                skip(length);
                break;
            }
            
            case HEAP_SUMMARY: {
                skip(length);
                break;
            }
            
            case START_THREAD: {
                skip(length);
                break;
            }

            case END_THREAD: {
                skip(length);
                break;
            }

            // Whole heap dumps and heap dump segments carry the same sub-records.
            case HEAP_DUMP: {
                readHeapDumpPass1(length);
                break;
            }
            
            case HEAP_DUMP_SEGMENT: {
                readHeapDumpPass1(length);
                break;
            }

            case CPU_SAMPLES: {
                skip(length);
                break;
            }

            case CONTROL_SETTINGS: {
                skip(length);
                break;
            }

            case HEAP_DUMP_END: {
                skip(length);
                break;
            }
        }
    }

    /**
     * Walks sub-records up to the end of the enclosing record and creates a Node for each class,
     * instance and array. Values read here only advance the position; roots are left for pass 2.
     */
    private void readHeapDumpPass1(int length) throws IOException {
        int end = mapFile.position() + length;
        while (mapFile.position() < end) {
            int tag = readU1() & 0xff;
            switch (tag) {
                default:
                    // An unknown sub-tag has no known length, so the walk cannot continue past it.
                    throw new IllegalStateException("UNKNOWN HEAP TAG " + tag);

                case ROOT_UNKNOWN: {
                    skip(idLength);
                    break;
                }

                // Root records are skipped by their fixed size: an object ID plus any thread
                // serial and frame number. A JNI local root, for example, is one ID and two 4-byte
                // ints, idLength + 8.
                case ROOT_JNI_GLOBAL: {
                    skip(2 * idLength);
                    break;
                }

                case ROOT_JNI_LOCAL: {
                    skip(idLength + 8);
                    break;
                }

                case ROOT_JAVA_FRAME: {
                    skip(idLength + 8);
                    break;
                }

                case ROOT_NATIVE_STACK: {
                    skip(idLength + 4);
                    break;
                }

                case ROOT_STICKY_CLASS: {
                    skip(idLength);
                    break;
                }

                case ROOT_THREAD_BLOCK: {
                    skip(idLength + 4);
                    break;
                }

                case ROOT_MONITOR_USED: {
                    skip(idLength);
                    break;
                }

                case ROOT_THREAD_OBJECT: {
                    skip(idLength + 8);
                    break;
                }

                case CLASS_DUMP: {

                    // Class dump layout: class ID, stack trace serial, superclass, loader,
                    // signers, protection domain, two reserved IDs and the instance size, then the
                    // constant pool, static fields and instance fields.
                    long classId = readId();
                    int stackTraceSerial = readU4();
                    long superClassId = readId();
                    long classLoaderObjectId = readId();
                    long signersObjectId = readId();
                    long protectionDomainObjectId = readId();
                    long reservedId1 = readId();
                    long reservedId2 = readId();
                    int instanceSize = readU4();
                    
                    char cpSize = readU2();
                    // The class object's size sums its constant pool and static values: with
                    // 8-byte IDs, two static ints and one static reference give 4 + 4 + 8 = 16.
                    int classInstanceSize = 0;
                    CpEntry[] cpEntries = new CpEntry[cpSize];
                    for (int i = 0; i < cpSize; i++) {
                        CpEntry entry = new CpEntry();
                        entry.index = readU2();
                        entry.type = readU1();
                        classInstanceSize += getElementSize(entry.type);
                        entry.value = readValue(entry.type);
                        cpEntries[i] = entry;
                    }

                    char numStatic = readU2();
                    StaticField[] staticFields = new StaticField[numStatic];
                    for (int i = 0; i < numStatic; i++) {
                        StaticField field = new StaticField();
                        field.nameStringId = readId();
                        field.type = readU1();
                        classInstanceSize += getElementSize(field.type);
                        field.value = readValue(field.type);
                        staticFields[i] = field;
                    }

                    char numInstance = readU2();
                    InstanceField[] instanceFields = new InstanceField[numInstance];
                    byte[] types = new byte[numInstance];
                    String[] names = new String[numInstance];
                    // Instance fields carry no values in a class dump; only their names and types
                    // are gathered and passed to tagClassDump.
                    for (int i = 0; i < numInstance; i++) {
                        InstanceField field = new InstanceField();
                        field.nameStringId = readId();
                        names[i] = getString(field.nameStringId);
                        field.type = readU1();
                        types[i] = (byte)field.type;
                        instanceFields[i] = field;
                    }

                    String className = classToNameMap.get(classId);
                    // The name must come from an earlier LOAD_CLASS record; a class dump without
                    // one stops the conversion.
                    if (className == null) {
                        throw new IllegalStateException("Class " + classId + " was not loaded");
                    }
                    
                    int jdevClassID;
                    // java/lang/Class always gets ID 1, which is what the classID == 1 test in
                    // INSTANCE_DUMP checks; every other class takes the next ID in dump order.
                    if ("java/lang/Class".equals(className)) {
                        jdevClassID = 1;
                    } else {
                        jdevClassID = nextClassId;
                        nextClassId++;
                    }
                    
                    // A class object is a node of class 1 whose object ID is its own class ID, so
                    // the class dump and any reported Class instance land on the same node.
                    Node node = getNode(1, jdevClassID, classId);

                    node.size = classInstanceSize;
                    numObjects++;
                    // The assigned jdevClassID goes to the base class with the rest of the dump;
                    // later classMap lookups read it back as info.jdevClassID.
                    super.tagClassDump(classId, stackTraceSerial, superClassId, classLoaderObjectId,
                                       signersObjectId, protectionDomainObjectId, reservedId1, reservedId2,
                                       instanceSize, names, types, cpEntries, staticFields,
                                       instanceFields, jdevClassID);

                    break;
                }

                case INSTANCE_DUMP: {
                    long objectId = readId();
                    int stackTraceSerial = readU4();
                    long classId = readId();
                    // The instance's class must have been dumped earlier in the file, or its
                    // ClassInfo is missing here.
                    ClassInfo info = classMap.get(classId);
                    int numBytes = readU4();
                    ArrayList<Object> fields = new ArrayList<Object>();
                    collectFields(info, fields);
                    
                    // Instances of java.lang.Class reuse the ID of the class they describe
                    int classID = info.jdevClassID;
                    int objectID;
                    if (classID == 1) {
                        ClassInfo instanceInfo = classMap.get(objectId);
                        String className = classToNameMap.get(objectId);
                        if (instanceInfo == null) {
                            if (className == null) {
                                System.out.println("Class instance " + printId(objectId) + " never loaded");
                                // continue moves on to the next sub-record without creating a
                                // node; pass 2 then finds no node for this ID.
                                continue;
                            } else {
                                System.out.println("Class " + className + " loaded but not defined (yet)");
                                continue;
                            }
                        } else {
                            objectID = instanceInfo.jdevClassID;
                            System.out.println("Class " + className + " instance reported");
                        }
                    } else {
                        // Ordinary instances are numbered from their class's own counter, so each
                        // (classID, objectID) pair is distinct.
                        objectID = info.nextObjectID++;
                    }
                    Node node = getNode(classID, objectID, objectId);
                    // The node size comes from the class dump's instance size, not from numBytes.
                    node.size = info.instanceSize;
                    numObjects++;
                    break;
                }

                case OBJECT_ARRAY_DUMP: {
                    long objectId = readId();
                    int stackTraceSerial = readU4();
                    int numElements = readU4();
                    long arrayClassId = readId();
                    ClassInfo info = classMap.get(arrayClassId);
                    // Arrays are numbered from their array class's counter, like instances.
                    Node node = getNode(info.jdevClassID, info.nextObjectID++, objectId);
                    // Size is one ID per element: 10 elements with 8-byte IDs give 80 bytes.
                    node.size = numElements * idLength;
                    numObjects++;
                    // Element IDs are only read to move past the record here; pass 2 turns them
                    // into edges.
                    long[] elementIds = new long[numElements];
                    for (int i = 0; i < numElements; i++) {
                        elementIds[i] = readId();
                    }
                    break;
                }

                case PRIMITIVE_ARRAY_DUMP: {
                    long objectId = readId();
                    int stackTraceSerial = readU4();
                    int numElements = readU4();
                    char elementType = readU1();
                    // The record names only an element type, so the class is found through the
                    // name recorded during LOAD_CLASS; an int array maps to "[I".
                    String className = getPrimitiveArrayClass(elementType);
                    Long classId = nameToClassMap.get(className);
                    if (classId == null) {
                        throw new IllegalStateException("Primitive array class undefined " + className);
                    }
                    ClassInfo info = classMap.get(classId);
                    Node node = getNode(info.jdevClassID, info.nextObjectID++, objectId);
                    // For example, 100 int elements give 100 * 4 = 400 bytes.
                    node.size = numElements * getElementSize(elementType);
                    numObjects++;

                    Object[] elements = new Object[numElements];
                    for (int i = 0; i < numElements; i++) {
                        elements[i] = readValue(elementType);
                    }

                    break;
                }
            }
        }
    }
    
    /**
     * True unless the character starts a nested array or an object type; the caller passes the
     * character after the leading '['.
     */
    private boolean isPrimitiveType(char c) {
        return (c != '[') && (c != 'L');
    }

    /**
     * Builds the JVM descriptor name of a one-dimensional primitive array from an HPROF basic type
     * code; any other code throws.
     */
    private String getPrimitiveArrayClass(char elementType) {
        switch (elementType) {
            default:
                throw new IllegalStateException("Unknown primitive value type " + elementType);
            case BOOLEAN_TYPE:
                return "[Z";
            case CHAR_TYPE:
                return "[C";
            case FLOAT_TYPE:
                return "[F";
            case DOUBLE_TYPE:
                return "[D";
            case BYTE_TYPE:
                return "[B";
            case SHORT_TYPE:
                return "[S";
            case INT_TYPE:
                return "[I";
            case LONG_TYPE:
                return "[J";
        }
    }
    /**
     * Byte size of one value of the given basic type; object references take the dump's ID size.
     */
    private int getElementSize(char elementType) {
        switch (elementType) {
            default:
                throw new IllegalStateException("Unknown element type " + elementType);
            case OBJECT_TYPE:
                return idLength;
            case BOOLEAN_TYPE:
            case BYTE_TYPE:
                return 1;
            case CHAR_TYPE:
            case SHORT_TYPE:
                return 2;
            case FLOAT_TYPE:
            case INT_TYPE:
                return 4;
            case DOUBLE_TYPE:
            case LONG_TYPE:
                return 8;
        }
    }

    // ---------------------------------- PASS 2 ----------------------------------
    
    @Override
    protected void tagStringInUTF8(long stringId, String value) {
    }

    /**
     * Empty in pass 2 because readTagPass1 already passed each string and loaded class to the base
     * class.
     */
    @Override
    protected void tagLoadClass(int serial, long classId, int stackTraceSerial,
                                long stringId, String s) {
    }

    /**
     * Links the root node for this reference kind to the object, using index -1 because a root has
     * no slot, and records the reverse predecessor edge. Root kinds are indexed by their offset
     * from JVMTI_ROOT_REFERENCE_BASE. Objects with no node get no edge.
     */
    private void addRootRef(long objectId, byte type) {
        Node node = process.getRootNode(type - JVMTI_ROOT_REFERENCE_BASE);
        Node ref = getNode(objectId);
        if (ref != null) {
            node.addRef(ref, type, -1);
            ref.addPred(node);
        }
    }

    /**
     * Each HPROF root kind is mapped onto a JVMTI heap reference kind; thread blocks and thread
     * objects share the thread kind.
     */
    @Override
    protected void tagRootUnknown(long objectId) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_OTHER);  // Unknown root
    }

    @Override
    protected void tagRootJniGlobal(long objectId, long jniGlobalId) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_JNI_GLOBAL);  // JNI global
    }

    @Override
    protected void tagRootJniLocal(long objectId, int threadSerial, int frameNumInTrace) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_JNI_LOCAL);  // JNI local
    }

    @Override
    protected void tagRootJavaFrame(long objectId, int threadSerial, int frameNumInTrace) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_STACK_LOCAL);  // Java stack frame
    }

    @Override
    protected void tagRootNativeStack(long objectId, int threadSerial) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_STACK_LOCAL);  // Native stack, reported as a stack frame
    }

    @Override
    protected void tagRootStickyClass(long objectId) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_SYSTEM_CLASS);  // System class
    }

    @Override
    protected void tagRootThreadBlock(long objectId, int threadSerial) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_THREAD);  // Thread block
    }

    @Override
    protected void tagRootMonitorUsed(long objectId) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_MONITOR);  // Monitor object
    }

    @Override
    protected void tagRootThreadObject(long objectId, int threadSerial, int stackTraceSerial) throws IOException {
        addRootRef(objectId, JVMTI_HEAP_REFERENCE_THREAD);  // Thread object
    }

    /**
     * Gets the node for a class and object ID pair and stamps it with the HPROF ID, which the pass
     * 2 lookups take as their key.
     */
    private Node getNode(int classID, int objectID, long hprofObjectId) {
        Node node = process.getNode(classID, objectID);
        node.setHprofId(hprofObjectId);
        return node;
    }

    /**
     * Only Id values are references; primitive values are ignored, a zero ID is a null reference,
     * and IDs with no node are skipped. Each edge is added in both directions, as a reference and
     * as a predecessor.
     */
    private void addRef(Node node, Object value, byte type, int index) {
        if (value instanceof Id) {
            Id id = (Id)value;
            Node ref = (id.value == 0) ? null : getNode(id.value);
                if (ref != null) {
                    node.addRef(ref, type, index);
                    ref.addPred(node);
                }
        }
    }

    /**
     * Writes the class definition record and adds edges from the class object node to its
     * superclass, loader, signers, protection domain and referenced constant pool and static
     * values, then writes a field record for each static and instance field.
     */
    @Override
    protected void tagClassDump(long classId, int stackTraceSerial, long superClassId,
                                long classLoaderObjectId, long signersObjectId,
                                long protectionDomainObjectId, long reservedId1,
                                long reservedId2, int instanceSize, String[] names, byte[] types,
                                CpEntry[] cpEntries, StaticField[] staticFields,
                                InstanceField[] instanceFields, int jdevClassID) throws IOException {
        
        // The definition record looks up the superclass's class ID, which works in any dump order
        // because pass 1 assigned every ID.
        writeClassDefinition(classId, superClassId, classLoaderObjectId);

        Node node = getNode(classId);

        // A zero ID means no such object; java/lang/Object, for example, has superclass ID 0.
        Node superClass = (superClassId == 0) ? null : getNode(superClassId);
        Node classLoader = (classLoaderObjectId == 0) ? null : getNode(classLoaderObjectId);
        Node signer = (signersObjectId == 0) ? null : getNode(signersObjectId);
        Node protect = (protectionDomainObjectId == 0) ? null : getNode(protectionDomainObjectId);

        if (superClass != null) {
            node.addRef(superClass, JVMTI_HEAP_REFERENCE_SUPERCLASS, -1);
            superClass.addPred(node);
        }
        if (classLoader != null) {
            node.addRef(classLoader, JVMTI_HEAP_REFERENCE_CLASS_LOADER, -1);
            classLoader.addPred(node);
        }
        if (signer != null) {
            node.addRef(signer, JVMTI_HEAP_REFERENCE_SIGNERS, -1);
            signer.addPred(node);
        }
        if (protect != null) {
            node.addRef(protect, JVMTI_HEAP_REFERENCE_PROTECTION_DOMAIN, -1);
            protect.addPred(node);
        }
        for (CpEntry entry : cpEntries) {
            // Constant pool edges use the entry's own pool index as the slot.
            addRef(node, entry.value, JVMTI_HEAP_REFERENCE_CONSTANT_POOL, entry.index);
        }

        ClassInfo info = classMap.get(classId);
        // Field slots are numbered after all superclass fields, statics first and instance fields
        // next: with 3 superclass fields, 2 statics and 2 instance fields, the statics take 3 and
        // 4 and the instance fields 5 and 6.
        int numSuperFields = info.getNumSuperFields();
        for (int i = 0; i < staticFields.length; i++) {
            StaticField field = staticFields[i];
            addRef(node, field.value, JVMTI_HEAP_REFERENCE_STATIC_FIELD, i + numSuperFields);
            writeFieldDefinition(info.jdevClassID, getString(field.nameStringId), i + numSuperFields);
        }
        
        int firstInstanceField = numSuperFields + staticFields.length;
        for (int i = 0; i < instanceFields.length; i++) {
            InstanceField field = instanceFields[i];
            writeFieldDefinition(info.jdevClassID, getString(field.nameStringId), i + firstInstanceField);
        }
        
        // Called only after the last edge for this node has been added.
        node.packRefs();
    }

    /**
     * Adds field reference edges from the instance's node, starting with its own class's fields at
     * list offset 0.
     */
    @Override
    protected void tagInstanceDump(long objectId, int stackTraceSerial, long classId, int numBytes, ClassInfo info,
                                 ArrayList<Object> fields) throws IOException {
        Node node = getNode(objectId);
        if (node == null) {
            return; // a Class instance the first pass dropped: never loaded
        }
        writeInstanceFieldReferences(node, info, fields, 0);
        node.packRefs();
    }

    @Override
    protected void tagObjectArrayDump(long objectId, int stackTraceSerial,
                                      long arrayClassId, long[] elementIds) throws IOException {
        Node node = getNode(objectId);
        // The element's position in the array is the edge's slot; zero and unknown element IDs get
        // no edge.
        for (int i = 0; i < elementIds.length; i++) {
            long refId = elementIds[i];
            Node ref = (refId == 0) ? null : getNode(refId);
            if (ref != null) {
                node.addRef(ref, JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT, i);
                ref.addPred(node);
            }
        }
        node.packRefs();
    }

    /**
     * Primitive arrays hold no references, so pass 2 adds nothing for them.
     */
    @Override
    protected void tagPrimitiveArrayDump(long objectId, int stackTraceSerial, char elementType,
                                         Object[] elements) throws IOException {
    }

    /**
     * Packs a node into one long, class ID in the high 32 bits and object ID in the low 32: class
     * 5, object 7 gives 0x0000000500000007. The mask keeps a negative object ID from spreading
     * into the class half. Returns 0 when the object has no node.
     */
    private long getJdevID(long hprofId) {
        Node node = getNode(hprofId);
        if (node != null) {
            return ((long)node.classID << 32) + (node.objectID & 0xffffffffL);
        } else {
            return 0;
        }
    }

    /**
     * Record 2 carries the class ID, display name, an empty string, the superclass ID (0 for
     * none), the loader ID packed as in getJdevID (0 for none) and a flag byte that is 2 for array
     * classes and 0 otherwise.
     */
    private void writeClassDefinition(long classObjectId, long superClassObjectId, long classLoaderObjectId) throws IOException {
        long loaderObjectID = (classLoaderObjectId == 0) ? 0 : getJdevID(classLoaderObjectId);
        int classID = getJdevClassID(classObjectId);
        int superID = (superClassObjectId == 0) ? 0 : getJdevClassID(superClassObjectId);
        String className = classToNameMap.get(classObjectId);
        if (className == null) {
            throw new IllegalStateException("Undefined classname for " + classObjectId);
        }
        oprFile.write(2);
        oprFile.writeInt(classID); // class ID
        oprFile.writeUTF(makePrettyName(className)); // class name
        oprFile.writeUTF("");
        oprFile.writeInt(superID); // super class ID
        oprFile.writeLong(loaderObjectID); // class loader object ID
        oprFile.write(className.startsWith("[") ? 2 : 0);
    }

    /**
     * Turns a JVM internal name into source form: "[[Ljava/lang/String;" becomes
     * "java.lang.String[][]", "[I" becomes "int[]" and "java/util/Map$Entry" becomes
     * "java.util.Map$Entry".
     */
    private String makePrettyName(String className) {
        StringBuilder pretty = new StringBuilder();
        int arrayCount = 0;
        // Counts the leading '[' to get the dimension count; the next character then gives the
        // element type.
        for (int i = 0; i < className.length() && className.charAt(i) == '['; i++) {
            arrayCount++;
        }
        if (arrayCount > 0) {
            char c = className.charAt(arrayCount);
            switch (c) {
                case 'L': {
                    for (int i = arrayCount + 1; (c = className.charAt(i)) != ';'; i++) {
                        pretty.append(c == '/' ? '.' : c);
                    }
                    break;
                }
                case 'Z': { pretty.append("boolean"); break; }
                case 'B': { pretty.append("byte"); break; }
                case 'C': { pretty.append("char"); break; }
                case 'S': { pretty.append("short"); break; }
                case 'I': { pretty.append("int"); break; }
                case 'J': { pretty.append("long"); break; }
                case 'F': { pretty.append("float"); break; }
                case 'D': { pretty.append("double"); break; }
            }
            while (arrayCount-- > 0) {
                pretty.append("[]");
            }
        } else {
            for (int i = 0; i < className.length(); i++) {
                char c = className.charAt(i);
                pretty.append(c == '/' ? '.' : c);
            }
        }
        return pretty.toString();
    }

    /**
     * Record 3 names one field slot of a class; the index follows the same numbering as the
     * reference edges.
     */
    private void writeFieldDefinition(int classID, String fieldName, int fieldIndex) throws IOException {
            oprFile.write(3);
            oprFile.writeInt(classID); // class ID
            oprFile.writeInt(fieldIndex); // field index
            oprFile.writeUTF(fieldName); // simple field name
    }

    /**
     * The list holds this class's values first, then each superclass's in turn, as the recursion
     * with offset n assumes. Each class's values map to slots after its superclass fields and its
     * own statics. For example, if B extends A and has 2 fields of its own, B's values are entries
     * 0 and 1 and A's start at 2 in the recursive call.
     */
    private void writeInstanceFieldReferences(Node node, ClassInfo info, ArrayList<Object> fields, int index) throws IOException {
        int n = index + info.fieldNames.length;
        int firstFieldIndex = info.getNumSuperFields() + info.numStaticFields;
        for (int i = index; i < n; i++) {
            Object field = fields.get(i);
            addRef(node, field, JVMTI_HEAP_REFERENCE_FIELD, i - index + firstFieldIndex);
        }
        if (info.superClassId != 0) {
            ClassInfo superInfo = classMap.get(info.superClassId);
            writeInstanceFieldReferences(node, superInfo, fields, n);
        }
    }
}
