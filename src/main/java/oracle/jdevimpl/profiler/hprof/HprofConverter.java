/*
 * Converts a binary hprof heap dump into a pair of profiler snapshot files: an .opr file with
 * header blocks, class and field definitions and a catalog, and an .opi file with object reference
 * records and totals. Parsing takes two passes over the dump. The first pass registers strings and
 * classes with the base class, gives every class and object a packed 64-bit id in idMap, and
 * records object sizes. The second pass, run by the base class's readBody, calls back into the tag
 * methods here, which translate each record into definitions and references. read() must open both
 * outputs before parsing and finish them after it, in that order.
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

/**
 * Converts an .hprof file to profiler snapshot files (.opr/.opi)
 */
public class HprofConverter extends HprofFileBase
    implements HprofConstants,
               JvmtiConstants {

    /**
     * Process exit codes from main: wrong argument count, a missing input file, an I/O failure,
     * and an IllegalStateException raised by the parser for a dump it cannot interpret.
     */
    private final static int EXIT_WRONG_ARGS      = -1;
    private final static int EXIT_FILE_NOT_FOUND  = -2;
    private final static int EXIT_IO_EXCEPTION    = -3;
    private final static int EXIT_INTERNAL_ERROR  = -4;

    /**
     * The .opr output holds the header blocks, class definitions (tag 2), field definitions (tag
     * 3) and the catalog; the .opi output holds the reference records.
     */
    BufferedFileDataOutput        oprFile;
    BufferedFileDataOutput        opiFile;
    /**
     * Maps hprof object and class ids to a packed value with the owning class id in the high 32
     * bits and a per-class object number in the low 32 bits; filled only in pass 1 and built
     * before any lookup in pass 2.
     */
    private IdToIdMap idMap = new IdToIdMap(1000000);
    /**
     * Totals written into the .opi catalog: numObjects counts class objects and instances, and
     * numReferences counts each reference record written.
     */
    private int numObjects;
    private int numReferences;
    private int nextClassId = 2;    // skip class id=1 that we use for java.lang.Class
    /**
     * Holds only primitive array classes such as "[I", keyed by VM name, because primitive array
     * dumps carry an element type instead of a class id.
     */
    private HashMap<String, Long> nameToClassMap = new HashMap<String, Long>();
    /**
     * Instance size per converted class id, or -1 for array classes, whose size is then taken per
     * object from arrayLengthMap, which is keyed by hprof object id.
     */
    private HashMap<Integer, Integer> classLengthMap = new HashMap<Integer, Integer>();
    private HashMap<Long, Long> arrayLengthMap = new HashMap<Long, Long>();
    /**
     * File positions of the class and field dictionary blocks, handed to the catalog so a reader
     * can find them.
     */
    private long dashboardStart;
    private long dictionaryStart;
    private long useCaseStartTime;
    private long useCaseDuration;

    /**
     * Exactly two arguments are expected: the hprof path and the .opr path; the .opi path is
     * derived from the latter.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: oracle.jdevimpl.profiler.hprof.HprofRead <hprof-path> <opr-path>");
            System.exit(EXIT_WRONG_ARGS);
        }
        HprofConverter reader = new HprofConverter();
        String oprFilePath = args[1];
        // Forces the output extension to ".opr": "out/snap.txt" becomes "out/snap.opr", and
        // "dir.v2/snap" gets ".opr" appended because its only dot comes before the last separator.
        int dot = oprFilePath.lastIndexOf('.');
        if (dot <= oprFilePath.lastIndexOf(File.separatorChar))
            oprFilePath += ".opr";
        else
        if (!".opr".equals(oprFilePath.substring(dot)))
            oprFilePath = oprFilePath.substring(0,dot)+".opr";

        // Any exception other than the three caught here propagates out of main rather than
        // mapping to an exit code.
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


    private static class TestHashMap extends HashMap<Long, Long> {
        public void add(long key, int classID, int objectID) {
            super.put(key, (((long)classID) << 32) | objectID);
        }
        public void buildHashMap() {

        }
    }

    /**
     * Swaps the extension for "_1.opi", so "out/snap.opr" yields "out/snap_1.opi"; the path must
     * contain a dot, which main guarantees.
     */
    private String getOpiFilePath(String oprFilePath) {
        int dot = oprFilePath.lastIndexOf('.');
        return oprFilePath.substring(0,dot) + "_1.opi";
    }

    /**
     * Writes the .opr header and the fixed blocks that come before the dictionaries, leaving the
     * file positioned where pass 2 appends class and field definition records.
     */
    private void initOprFile(String filePath, String opiFilePath) throws FileNotFoundException, IOException {
        oprFile = new BufferedFileDataOutput(filePath);
        byte[] magic = {'O','J','P','R'};
        oprFile.write(magic);
        oprFile.writeInt(4);        // version id
        oprFile.write(23);
        oprFile.writeInt(0);        // block length
        // The start time is kept because finishOprFile builds the use case from it.
        oprFile.writeLong(useCaseStartTime = System.currentTimeMillis());
        oprFile.write(8);
        oprFile.write(21);
        oprFile.writeInt(0);        //block length
        oprFile.writeUTF(opiFilePath);
        oprFile.write(22);
        oprFile.writeInt(0);        // block length
        oprFile.write(1);

        oprFile.write(24);
        // The duration covers only the time elapsed since the start time was taken a few writes
        // earlier.
        oprFile.writeLong(useCaseDuration = System.currentTimeMillis() - useCaseStartTime);
        // dashboardStart and dictionaryStart are positions captured just before their block
        // markers and are later passed to Catalog.setStarts.
        dashboardStart = oprFile.position();
        oprFile.write(30);      // class dictionary
        dictionaryStart = oprFile.position();
        oprFile.write(31);  // field dictionary

    }

    /**
     * Must run after parsing, once every definition record has been written, because the
     * configuration block and catalog follow them.
     */
    private void finishOprFile(String hprofFilePath) throws IOException {
        long configurationStart = oprFile.position();
        oprFile.write(32);
        oprFile.writeInt(0);        // no properties

        long catalogStart = oprFile.position();
        Catalog catalog = new Catalog();
        File hprofFile = new File(hprofFilePath);
        UseCase useCase = new UseCase(8, useCaseStartTime, hprofFile.getName(), 0, 8L);
        useCase.duration = useCaseDuration;
        catalog.addUseCase(useCase);
        // The configuration block start is captured above at the current position, so all three
        // starts point into this file.
        catalog.setStarts(dashboardStart, dictionaryStart, configurationStart);
        catalog.write(oprFile);
        // The catalog's byte length is measured after writing it and then written by
        // Catalog.writeLength.
        long catalogLength = oprFile.position() - catalogStart;
        Catalog.writeLength(oprFile, (int)catalogLength);
    }

    private void initOpiFile(String filePath) throws FileNotFoundException, IOException {
        opiFile = new BufferedFileDataOutput(filePath);
        // The .opi file begins with its magic and version; reference records are appended after it
        // during pass 2.
        opiFile.write(Events.SNAPSHOT_NEW_MAGIC);
        opiFile.writeInt(3);        // version id
    }

    /**
     * Writes a trailing catalog block with two counts and then its own offset twice. catOff covers
     * the marker byte and three ints, 1 + 4 + 4 + 4 = 13, so the file ends with -13 then 13.
     */
    private void finishOpiFile() throws IOException {
        long catalogBegin = opiFile.position();
        opiFile.write(33);
        opiFile.writeInt(2);        // number of elements
        opiFile.writeInt(numObjects);
        opiFile.writeInt(numReferences);

        long catOff = opiFile.position() - catalogBegin;
        opiFile.writeInt((int)-catOff); // negative offset to catalog begin
        opiFile.writeInt((int)catOff); // offset to catalog begin
    }

    /**
     * Order matters: both outputs are opened first, the dump is parsed (which triggers readBody),
     * and only then are the trailers written; the finally block closes both outputs even when
     * parsing throws.
     */
    public void read(String hprofFilePath, String oprFilePath) throws FileNotFoundException, IOException {
        String opiFilePath = getOpiFilePath(oprFilePath);
        initOprFile(oprFilePath, opiFilePath);
        initOpiFile(opiFilePath);
        try {
            read(hprofFilePath);
            finishOprFile(hprofFilePath);
            finishOpiFile();
        } finally {
            oprFile.close();
            opiFile.close();
        }
    }

    /**
     * Two-pass parse: pass 1 scans every record from the current position to fileSize to collect
     * ids and sizes; then the position is restored and the base class replays the records, calling
     * the overriding tag methods.
     */
    @Override
    protected void readBody() throws IOException {
        int save = mapFile.position();
        while(mapFile.position() < fileSize) {
            readTagPass1();
        }
        // Every id was added during pass 1, so the map is built once here, before any contains or
        // get in pass 2.
        idMap.buildHashMap();
        mapFile.position(save);
        super.readBody();
    }

    /**
     * Reads one top-level record header (tag, timestamp, length) and handles only what pass 1
     * needs; other records are skipped by their length.
     */
    private void readTagPass1() throws IOException {
        char tag;
        int length;

        tag = readU1();
        readU4();       // timestamp
        length = readU4();
        switch(tag) {
            default:
                break;
            case STRING_IN_UTF8:
                long id = readId();
                // The record length includes the string id, so the text occupies length - idLength
                // bytes.
                String text = readString(length - idLength);
                // The base implementations are called directly because this class overrides both
                // with no-ops, which keeps pass 2 from processing them again.
                super.tagStringInUTF8(id, text);
                break;
            case LOAD_CLASS:
                int serial = readU4();
                long classId = readId();
                int stackTraceSerial = readU4();
                long stringId = readId();
                String name = getString(stringId);
                super.tagLoadClass(serial,classId,stackTraceSerial,stringId,name);
                // Only one-dimensional primitive array classes are kept: "[I" qualifies, while
                // "[[I" and "[Ljava/lang/String;" do not, because charAt(1) is '[' or 'L'.
                if (name.startsWith("[") && isPrimitiveType(name.charAt(1)))
                    nameToClassMap.put(name, classId);
                break;
            case UNLOAD_CLASS:
            case STACK_FRAME:
            case STACK_TRACE:
            case ALLOC_SITES:
            case HEAP_SUMMARY:
            case START_THREAD:
            case END_THREAD:
                skip(length);
                break;
            // Heap dumps and heap dump segments share the same sub-record layout and are parsed
            // the same way.
            case HEAP_DUMP:
                readHeapDumpPass1(length);
                break;

            // handled in super.readBody()
            case CPU_SAMPLES:
            case CONTROL_SETTINGS:
            case HEAP_DUMP_END:
                skip(length);
                break;
            case HEAP_DUMP_SEGMENT:
                readHeapDumpPass1(length);
                break;
        }
    }

    /**
     * Walks the heap sub-records of one dump record until its byte length is used up, assigning
     * ids to classes and objects and consuming every value so the position stays aligned.
     */
    private void readHeapDumpPass1(int length) throws IOException {
        int end = mapFile.position() + length;
        int tag;
        while (mapFile.position() < end) {
            // Masked to 0..255 so it can match the tag constants.
            tag = readU1() & 0xff;
            switch (tag) {
                // Root records are skipped by their fixed sizes: object ids plus u4 serials, for
                // example a JNI local root is one id plus a thread serial and a frame number,
                // idLength + 8 bytes.
                case ROOT_JNI_GLOBAL:
                    skip(idLength * 2);
                    break;
                case ROOT_JNI_LOCAL:
                    skip(idLength + 4 * 2);
                    break;
                case ROOT_JAVA_FRAME:
                    skip(idLength + 4 * 2);
                    break;
                case ROOT_NATIVE_STACK:
                    skip(idLength + 4);
                    break;
                case ROOT_STICKY_CLASS:
                    skip(idLength);
                    break;
                case ROOT_THREAD_BLOCK:
                    skip(idLength + 4);
                    break;
                case ROOT_MONITOR_USED:
                    skip(idLength);
                    break;
                case ROOT_THREAD_OBJECT:
                    skip(idLength + 4 * 2);
                    break;
                // A class dump is fully parsed because the base class needs the constant pool,
                // static fields and instance field names and types.
                case CLASS_DUMP: {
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
                    CpEntry[] cpEntries = new CpEntry[cpSize];
                    for (int i = 0; i < cpSize; i++) {
                        CpEntry entry = new CpEntry();
                        entry.index = readU2();
                        entry.type = readU1();
                        entry.value = readValue(entry.type);
                        cpEntries[i] = entry;
                    }
                    char numStatic = readU2();
                    StaticField[] staticFields = new StaticField[numStatic];
                    for (int i = 0; i < numStatic; i++) {
                        StaticField field = new StaticField();
                        field.nameStringId = readId();
                        field.type = readU1();
                        field.value = readValue(field.type);
                        staticFields[i] = field;
                    }
                    char numInstance = readU2();
                    InstanceField[] instanceFields = new InstanceField[numInstance];
                    byte[] types = new byte[numInstance];
                    String names[] = new String[numInstance];
                    for (int i = 0; i < numInstance; i++) {
                        InstanceField field = new InstanceField();
                        field.nameStringId = readId();
                        // Field names are resolved now, so their string records must precede the
                        // class dump in the file.
                        names[i] = getString(field.nameStringId);
                        field.type = readU1();
                        types[i] = (byte)field.type;
                        instanceFields[i] = field;
                    }
                    // create a new id for each class; java/lang/Class always gets id 1

                    String className = classToNameMap.get(classId);
                    if (className == null)
                        throw new IllegalStateException("Class " + classId + " was not loaded");

                    // Converted class ids start at 2 and follow dump order, except
                    // java/lang/Class, which always gets 1.
                    int jdevClassID;
                    if ("java/lang/Class".equals(className)) {
                        jdevClassID = 1;
                    } else
                       jdevClassID = nextClassId++;
                    // Each class object is itself recorded as an instance of java/lang/Class
                    // (class id 1), with its own converted class id as object number, so its low
                    // 32 bits equal jdevClassID.
                    idMap.add(classId, 1, jdevClassID);
                    numObjects++;

                    // Array classes get -1 because their instances vary in size.
                    if (className.startsWith("["))
                        classLengthMap.put(jdevClassID, -1);
                    else
                        classLengthMap.put(jdevClassID, instanceSize);

                    // The base handler receives the converted id so the class's ClassInfo carries
                    // jdevClassID, which addToIdMap later reads for instances; the overriding
                    // tagClassDump, which writes output, is left for pass 2.
                    super.tagClassDump(classId, stackTraceSerial, superClassId, classLoaderObjectId,
                                       signersObjectId, protectionDomainObjectId, reservedId1, reservedId2,
                                       instanceSize, names, types, cpEntries, staticFields, instanceFields, jdevClassID);
                    break;

                }
                case INSTANCE_DUMP: {
                    long objectId = readId();
                    readU4();   // stack trace serial #
                    long classId = readId();
                    // The class dump must come before its instances, otherwise addToIdMap throws.
                    ClassInfo info = addToIdMap(classId, objectId);
                    readU4();   // length of data
                    ArrayList<Object> fields = new ArrayList<Object>();
                    // Field values are read only to advance past the instance data; the list is
                    // discarded.
                    collectFields(info, fields);
                    break;
                }
                case OBJECT_ARRAY_DUMP: {
                    long objectId = readId();
                    readU4();    // stack trace
                    int numElements = readU4();
                    // for determining length we have to add length to the array size...
                    arrayLengthMap.put(objectId, ((long)idLength) * numElements);
                    long arrayClassId = readId();
                    addToIdMap(arrayClassId, objectId);
                    // Element ids are read only to keep the position aligned; references are
                    // written in pass 2.
                    long[] elementIds = new long[numElements];
                    for (int i = 0; i < numElements; i++) {
                        elementIds[i] = readId();
                    }
                    break;
                }
                case PRIMITIVE_ARRAY_DUMP: {
                    long objectId = readId();
                    readU4();       // stack trace
                    int numElements = readU4();
                    char elementType = readU1();
                    String className = getPrimitiveArrayClass(elementType);
                    // The lookup needs a matching LOAD_CLASS record, such as "[B" for a byte
                    // array.
                    Long classId = nameToClassMap.get(className);
                    if (classId == null)
                        throw new IllegalStateException("Primitive array class undefined " + className);
                    // for showing in type view we have to add an instance for the array type
                    addToIdMap(classId, objectId);

                    // for determining length we have to add length to the array size...
                    arrayLengthMap.put(objectId, ((long)getElementSize(elementType)) * numElements);

                    // Values are read only to move past them.
                    Object[] elements = new Object[numElements];
                    for (int i = 0; i < numElements; i++) {
                        elements[i] = readValue(elementType);
                    }
                    break;
                }
                case ROOT_UNKNOWN:
                    skip(idLength);
                    break;
                // An unknown tag cannot be skipped because its size is unknown, so parsing stops.
                default:
                    throw new IllegalStateException("UNKNOWN HEAP TAG " + tag);
            }
        }
    }

    /**
     * True unless the character starts a nested array or an object type.
     */
    private boolean isPrimitiveType(char c) {
        return (c != '[' && c != 'L');
    }

    /**
     * Assigns the object the next per-class number from its ClassInfo and packs it with the
     * converted class id, so objects of a class are numbered in dump order.
     */
    private HprofFileBase.ClassInfo addToIdMap(long classId, long objectId) {
        ClassInfo info = classMap.get(classId);
        if (info == null)
            throw new IllegalStateException("Undefined class id="+classId);
        idMap.add(objectId, info.jdevClassID, info.nextObjectID++);
        numObjects++;
        return info;
    }

    /**
     * Maps an hprof element type to the VM name of its one-dimensional array class, the key used
     * in nameToClassMap.
     */
    private String getPrimitiveArrayClass(char elementType) {
        switch(elementType) {
        case BOOLEAN_TYPE: return "[Z";
        case BYTE_TYPE: return "[B";
        case SHORT_TYPE: return "[S";
        case CHAR_TYPE: return "[C";
        case INT_TYPE: return "[I";
        case LONG_TYPE: return "[J";
        case FLOAT_TYPE: return "[F";
        case DOUBLE_TYPE: return "[D";
        default:
            throw new IllegalStateException("Unknown primitive value type "+elementType);
        }
    }

    /**
     * Byte size of one element; object elements take the dump's id size.
     */
    private int getElementSize(char elementType) {
        switch(elementType) {
            case OBJECT_TYPE: return idLength;
            case BOOLEAN_TYPE: return 1;
            case BYTE_TYPE: return 1;
            case SHORT_TYPE: return 2;
            case CHAR_TYPE: return 2;
            case INT_TYPE: return 4;
            case LONG_TYPE: return 8;
            case FLOAT_TYPE: return 4;
            case DOUBLE_TYPE: return 8;
            default:
                throw new IllegalStateException("Unknown element type "+elementType);
        }
    }

    /**
     * No-op so pass 2 does not register strings again; pass 1 already routed them to the base
     * implementation.
     */
    protected void tagStringInUTF8(long stringId, String value) {
    }

    protected void tagLoadClass(int serial, long classId, int stackTraceSerial, long stringId, String s) {
    }

    /**
     * Root records become references whose source is 0, which writeReference passes through
     * without a map lookup; index -1 marks a reference with no slot.
     */
    protected void tagRootUnknown(long objectId) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_OTHER, -1);
    }


    protected void tagRootJniGlobal(long objectId, long jniGlobalId) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_JNI_GLOBAL, -1);
    }

    protected void tagRootJniLocal(long objectId,int threadSerial,int frameNumInTrace) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_JNI_LOCAL, -1);
    }

    protected void tagRootJavaFrame(long objectId,int threadSerial,int frameNumInTrace) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_STACK_LOCAL, -1);
    }

    /**
     * Native stack roots are reported with the same reference kind as Java frame roots.
     */
    protected void tagRootNativeStack(long objectId,int threadSerial) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_STACK_LOCAL, -1);
    }

    protected void tagRootStickyClass(long objectId) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_SYSTEM_CLASS, -1);
    }

    /**
     * Blocked-thread roots and thread object roots both map to the thread reference kind.
     */
    protected void tagRootThreadBlock(long objectId, int threadSerial) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_THREAD, -1);
    }

    protected void tagRootMonitorUsed(long objectId) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_MONITOR, -1);
    }

    protected void tagRootThreadObject(long objectId,int threadSerial,int stackTraceSerial) throws IOException {
        writeReference(0, objectId, JVMTI_HEAP_REFERENCE_THREAD, -1);
    }

    /**
     * Pass 2 handler for a class: writes its definition, references from the class object to its
     * superclass, loader, signers, protection domain, constant pool objects and static field
     * objects (zero ids skipped), and a definition for every static and instance field.
     */
    protected void tagClassDump(long classId, int stackTraceSerial, long superClassId, long classLoaderObjectId, long signersObjectId, long protectionDomainObjectId, long reservedId1, long reservedId2, int instanceSize, String[] names, byte[] types, CpEntry[] cpEntries, StaticField[] staticFields, InstanceField[] instanceFields, int jdevClassID) throws IOException {

        writeClassDefinition(classId, superClassId,classLoaderObjectId);

        // superclass
        if (superClassId != 0) {
            // class hierarchy: super class reference, ref class ref index=-1,
            writeReference(classId, superClassId, JVMTI_HEAP_REFERENCE_SUPERCLASS,-1);
        }
        if (classLoaderObjectId != 0) {
            // object ref classloader
            writeReference(classId, classLoaderObjectId, JVMTI_HEAP_REFERENCE_CLASS_LOADER,-1);
        }
        if (signersObjectId != 0) {
            //  object ref signers(array)
            writeReference(classId, signersObjectId, JVMTI_HEAP_REFERENCE_SIGNERS,-1);
        }
        if (protectionDomainObjectId != 0) {
            //  object ref protection domain, ref index=-1,
            writeReference(classId, protectionDomainObjectId, JVMTI_HEAP_REFERENCE_PROTECTION_DOMAIN,-1);
        }

        for (CpEntry entry : cpEntries) {
            if (entry.value instanceof Id) {
                Id id = (Id)entry.value;
                if (id.value != 0)
                    writeReference(classId, id.value,JVMTI_HEAP_REFERENCE_CONSTANT_POOL, entry.index);
            }
        }
        ClassInfo info = classMap.get(classId);
        // Field indices continue past the count info.getNumSuperFields returns: with 3 there, 2
        // statics and 2 instance fields, statics get 3 and 4 and instance fields 5 and 6.
        // writeInstanceFieldReferences uses the same numbering, so the two must stay in step.
        int numSuperFields = info.getNumSuperFields();
        for (int i = 0; i < staticFields.length; i++) {
            StaticField field = staticFields[i];
            if (field.value instanceof Id) {
                Id id = (Id)field.value;
                if (id.value != 0) {
                    // class static object reference, ref index is static field index
                    writeReference(classId, id.value,JVMTI_HEAP_REFERENCE_STATIC_FIELD, i + numSuperFields);
                }
            }
            // need field id of static field
            writeFieldDefinition(info.jdevClassID, getString(field.nameStringId), i + numSuperFields);
        }
        int firstInstanceField = numSuperFields + staticFields.length;
        for (int i = 0; i < instanceFields.length; i++) {
            InstanceField field = instanceFields[i];
            // need field id of instance field

            writeFieldDefinition(info.jdevClassID, getString(field.nameStringId), i + firstInstanceField);
        }
    }

    /**
     * Writes references for the object's reference-valued fields through its superclass chain,
     * then a reference to its class.
     */
    protected void tagInstanceDump(long objectId, int stackTraceSerial, long classId, int numBytes, ClassInfo info, ArrayList<Object> fields) throws IOException {
        // instance of reference
        // object ref from, object ref to, long,int ref type,int ref index
        writeInstanceFieldReferences(objectId, info, fields,0);
        // instance of ref
        writeReference(objectId, classId, JVMTI_HEAP_REFERENCE_CLASS, -1);
    }

    /**
     * Writes one reference per non-null element, indexed by position, then a reference from the
     * array to its class.
     */
    protected void tagObjectArrayDump(long objectId, int stackTraceSerial, long arrayClassId, long[] elementIds) throws IOException {
        // element of array references, elements
        for (int i = 0; i < elementIds.length; i++) {
            long elementId = elementIds[i];
            if (elementId != 0)
                writeReference(objectId, elementIds[i], JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT, i);
        }
        // instance of
        writeReference(objectId, arrayClassId, JVMTI_HEAP_REFERENCE_CLASS, -1);
    }

    protected void tagPrimitiveArrayDump(long objectId, int stackTraceSerial, char elementType, Object[] elements) throws IOException {
        String className = getPrimitiveArrayClass(elementType);
        // The class is found by name because the record has no class id; pass 1 already threw if
        // it was missing.
        long classId = nameToClassMap.get(className);
        writeReference(objectId, classId, JVMTI_HEAP_REFERENCE_CLASS, -1);
    }

    /// ---------------------------------- write methods


    private void writeReference(long fromObjectId, long toObjectId, int type, int index) throws IOException {
        // References to ids that received no number in pass 1 are dropped. The recorded length is
        // the size of the target object: the instance size of its class, or the byte size computed
        // for an array.
        if (idMap.contains(toObjectId)) {
            long fromObjectID = (fromObjectId == 0) ? 0L : idMap.get(fromObjectId);
            long toObjectID = idMap.get(toObjectId);
            // The high 32 bits of the packed id give the target's converted class id; class
            // objects yield 1, so referencing one needs java/lang/Class to have been dumped.
            int toClassID = (int) (toObjectID >> 32);
            Integer classLength = classLengthMap.get(toClassID);
            if (classLength == null)
                throw new IllegalStateException("Class length not defined for classID "+toClassID);
            long length = classLength;
            if (length < 0)
                length = arrayLengthMap.get(toObjectId);
            // Record layout: marker byte, source id, target id, target length as longs, reference
            // kind byte, index int.
            opiFile.write(Events.OBJECT_REFERENCE);
            opiFile.writeLong(fromObjectID);
            opiFile.writeLong(toObjectID);
            opiFile.writeLong(length);
            opiFile.write(type);
            opiFile.writeInt(index);
            numReferences++;
        }
    }

    /**
     * Write a class definition to the opr stream
     *
     * @param classObjectId ID of the class object that defines the class
     * @param superClassObjectId ID of the super class object
     * @param classLoaderObjectId ID of the classloader object
     * @throws IOException some i/o related problem
     */
    private void writeClassDefinition(long classObjectId, long superClassObjectId, long classLoaderObjectId) throws IOException {
        // The class object's packed id has the converted class id in its low 32 bits (see pass 1),
        // so the int casts below recover it for the class and its superclass; the loader keeps its
        // full packed id.
        long classObjectID = idMap.get(classObjectId);
        long superObjectID = (superClassObjectId == 0) ? 0L : idMap.get(superClassObjectId);
        long loaderObjectID = (classLoaderObjectId == 0) ? 0L : idMap.get(classLoaderObjectId);

        int classID = (int)classObjectID;
        int superID = (int)superObjectID;
        String className = classToNameMap.get(classObjectId);
        if (className == null)
            throw new IllegalStateException("Undefined classname for "+classObjectId);
        oprFile.write(2);
        oprFile.writeInt(classID);
        oprFile.writeUTF(makePrettyName(className));
        oprFile.writeUTF("");
        oprFile.writeInt(superID);
        oprFile.writeLong(loaderObjectID);
        // The trailing flag is 2 for array classes and 0 otherwise.
        oprFile.write(className.startsWith("[") ? 2 : 0);
    }

    /**
     * Creates a pretty java name from the vm class name.
     *
     * @param className name of the class in the vm syntax
     *
     * @return name in the java syntax
     */
    private String makePrettyName(String className) {
        // Examples: "[[Ljava/lang/String;" becomes "java.lang.String[][]", "[I" becomes "int[]",
        // and "java/util/Map$Entry" becomes "java.util.Map$Entry".
        StringBuilder pretty = new StringBuilder();
        int arrayCount = 0;
        // arrays
        for (int i = 0; i < className.length(); i++) {
            if (className.charAt(i) != '[')
                break;
            arrayCount++;
        }
        // arrayCount is the number of leading '[' characters and also the index of the element
        // descriptor that follows them.
        if (arrayCount > 0) {
            char c = className.charAt(arrayCount);
            switch (c) {
                case 'L':

                    for (int i = arrayCount + 1;; i++) {
                        char ch = className.charAt(i);
                        if (ch == ';') break;
                        pretty.append((ch == '/') ? '.' : ch);
                    }
                    break;
                case 'Z':
                    pretty.append("boolean");
                    break;
                case 'J':
                    pretty.append("long");
                    break;
                case 'F':
                    pretty.append("float");
                    break;
                case 'D':
                    pretty.append("double");
                    break;
                case 'I':
                    pretty.append("int");
                    break;
                case 'C':
                    pretty.append("char");
                    break;
                case 'S':
                    pretty.append("short");
                    break;
                case 'B':
                    pretty.append("byte");
                    break;
            }
            // One "[]" pair is appended per dimension after the element type name.
            while (arrayCount-- > 0)
                pretty.append("[]");

        } else {
            for (int i = 0; i < className.length(); i++) {
                char c = className.charAt(i);
                pretty.append((c == '/') ? '.' : c);
            }
        }
        return pretty.toString();
    }

    /**
     * Write a field definition to the Opr stream
     * @param classID id of the declaring class
     * @param fieldName Name of the field
     * @param fieldIndex Field index
     * @throws IOException some i/o related problem
     */
    private void writeFieldDefinition(int classID, String fieldName, int fieldIndex) throws IOException {
        // Record layout: marker byte 3, declaring converted class id, field index, field name.
        oprFile.write(3);
        oprFile.writeInt(classID);
        oprFile.writeInt(fieldIndex);
        oprFile.writeUTF(fieldName);
    }

    /**
     * Write instance references for all instance fields, recursively continuing
     * with the super class.
     *
     * @param objectId Id of the object
     * @param info {@linkplain ClassInfo} this object is instance of
     * @param fields The fields
     * @param index Passed recursively down the super classes
     *
     * @throws IOException some i/o related problem
     */
    private void writeInstanceFieldReferences(long objectId, ClassInfo info, ArrayList<Object> fields, int index) throws IOException {
        // fields holds the values of this class's fields at positions index to n - 1 and those of
        // its superclasses after them. For B with 2 fields extending A with 1, B's refs use
        // positions 0 and 1 and the recursion handles A at position 2, each numbered from that
        // class's getNumSuperFields plus its static count.
        int n = index + info.fieldNames.length;
        int firstFieldIndex = info.getNumSuperFields() + info.numStaticFields;
        for (int i = index; i < n; i++) {
            Object field = fields.get(i);
            if (field instanceof Id) {
                Id id = (Id)field;
                if (id.value != 0)
                    writeReference(objectId, id.value,JVMTI_HEAP_REFERENCE_FIELD, firstFieldIndex+i-index);
            }
        }
        if (info.superClassId != 0) {
            ClassInfo superInfo = classMap.get(info.superClassId);
            writeInstanceFieldReferences(objectId, superInfo, fields, n);
        }
    }
}
