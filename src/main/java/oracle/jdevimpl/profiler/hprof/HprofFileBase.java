/*
 * Parses a binary HPROF profile by memory-mapping the file and walking its records with one shared
 * buffer cursor. read maps the file and reads the header, which sets the ID width that every later
 * ID read depends on. It then decodes top-level records one after another and hands each to a
 * protected hook; heap-dump records are further split into sub-records. Most hooks are empty so
 * that subclasses can override them, but three default hooks fill lookup tables: strings by ID,
 * class names by class object ID and class layouts by class ID. Records that refer to those
 * entries need them to appear earlier in the file, and instance dumps are decoded field by field
 * from the stored layouts, walking up the superclass chain.
 */
package oracle.jdevimpl.profiler.hprof;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses plug in by overriding the tag hooks. An instance holds the parse state for one file:
 * a second read replaces fileSize, mapFile and idLength, while the maps keep their earlier
 * entries.
 */
public class HprofFileBase implements HprofConstants {

    /**
     * Byte length of the mapped file; readBody stops once the buffer position reaches it.
     */
    long fileSize;
    /**
     * Read-only mapping of the whole file. Its position is the single cursor that every read
     * method advances, so reads must follow file order, and any hook that reads or skips data
     * moves the parse for all later code.
     */
    MappedByteBuffer mapFile;
    /**
     * Width in bytes of every object, string, class and frame ID, taken from the header. readId
     * and the count checks depend on it, so nothing can be decoded before readLength sets it.
     */
    int idLength;

    /**
     * Maps a string ID to its text; filled by the default tagStringInUTF8 and read by getString.
     */
    HashMap<Long, String> stringMap = new HashMap();
    /**
     * Maps a class object ID to its class name; filled by the default tagLoadClass and read by
     * getClassName.
     */
    HashMap<Long, String> classToNameMap = new HashMap();
    /**
     * Maps a class ID to its field layout; filled by the default tagClassDump. Instance dumps and
     * superclass lookups fail without an entry, so an override of tagClassDump needs to keep
     * adding to this map.
     */
    HashMap<Long, ClassInfo> classMap = new HashMap();

    /**
     * Called once per read with the header string and the 8-byte timestamp that follows the ID
     * width.
     */
    protected void header(String id, long timestamp) {

    }

    /**
     * The default keeps the text so that later records can resolve names by ID; an override that
     * skips this leaves getString returning its placeholder.
     */
    protected void tagStringInUTF8(long id, String text) {
        stringMap.put(id, text);
    }

    protected void tagLoadClass(int serialNumber, long classObjectId, int stackTraceId,
                                long classNameId, String className) {
        // className is already resolved from the string table when this runs; storing it lets
        // getClassName answer for the class object ID.
        classToNameMap.put(classObjectId, className);
    }

    /**
     * Called for every top-level record with its raw tag, time and body length, before the body is
     * decoded.
     */
    protected void tagBegin(char tag, int time, int recordLength) {

    }

    protected void tagUnloadClass(int classId) {

    }

    protected void tagStackFrame(long frameId, long methodNameId,
                                 long methodSigId, long sourceFileId,
                                 int classId, int lineNumber) {

    }

    protected void tagStackTrace(int stackTraceId, int threadId,
                                 int numFrames, long[] frames) {
    }

    protected void tagAllocSites(char flags, float cutoffRatio,
                                 int totalLiveBytes, int totalLiveCount,
                                 long totalLiveBytes2, long totalLiveCount2,
                                 int numberOfSites, AllocSite[] sites) {
    }

    protected void tagHeapSummary(int liveBytes, int liveCount,
                                  long liveBytes2, long liveCount2) {
    }

    protected void tagStartThread(int threadId, long threadObjId, int stackTraceId,
                                  long threadNameId, long threadGroupNameId, long threadParentNameId) {
    }

    protected void tagEndThread(int threadId) {
    }

    /**
     * Called before the dump's sub-records are parsed, so recordlen is the body size still to be
     * read.
     */
    protected void tagHeapDump(int recordlen) {
    }

    protected void tagHeapDumpSegment(int recordlen) {
    }

    protected void tagHeapDumpEnd() {
    }

    protected void tagCpuSamples(int totalNumberOfSamples,
                                 Trace[] traces) {
    }

    protected void tagControlSettings(int flags, char stackTraceDepth) {
    }

    protected void tagRootUnknown(long id) throws IOException {
    }

    protected void tagRootJniGlobal(long id, long jniRef) throws IOException {
    }

    protected void tagRootJniLocal(long id, int threadId, int stackFrameNumber) throws IOException {
    }

    protected void tagRootJavaFrame(long id, int threadId, int stackFrameNumber) throws IOException {
    }

    protected void tagRootNativeStack(long id, int threadId) throws IOException {
    }

    protected void tagRootStickyClass(long id) throws IOException {
    }

    protected void tagRootThreadBlock(long id, int threadId) throws IOException {
    }

    protected void tagRootMonitorUsed(long id) throws IOException {
    }

    protected void tagRootThreadObject(long id, int threadId, int stackTraceId) throws IOException {
    }

    protected void tagClassDump(long id, int stackTraceId, long superId, long cLoaderID, long signersID, long pdID, long reserved1, long reserved2,
                                int instanceSize, String[] fieldNames, byte[] fieldTypes,
                                CpEntry[] cpEntries, StaticField[] staticFields, InstanceField[] instanceFields, int jdevClassID) throws IOException {
        // Records only what instance decoding needs: the superclass link, the instance field names
        // and types, the static field count and the instance size.
        classMap.put(id, new ClassInfo(superId, fieldNames, fieldTypes, jdevClassID, staticFields.length, instanceSize));
    }

    /**
     * fields holds the decoded values in the order collectFields read them: the class's own fields
     * first, then those of each superclass.
     */
    protected void tagInstanceDump(long id, int stackTraceId, long classId, int numBytes, ClassInfo classInfo, ArrayList<Object> fields) throws IOException {
    }

    protected void tagObjectArrayDump(long id, int stackTraceId, long classId, long[] refIds) throws IOException {
    }

    protected void tagPrimitiveArrayDump(long id, int stackTraceId, char elementType, Object[] elements) throws IOException {
    }


    // Class Information for jdev
    protected class ClassInfo {
        /**
         * 0 means the class has no superclass; getNumSuperFields, readFields and collectFields
         * stop their walk there.
         */
        long superClassId;
        String[] fieldNames;
        byte[] fieldTypes;
        int jdevClassID;
        int nextObjectID = 1;
        int numStaticFields;
        /**
         * Cached by getNumSuperFields, where 0 also means the total has not been computed yet.
         */
        int numSuperFields; // combined
        int instanceSize;

        public ClassInfo(long superClassId, String[] fieldNames, byte[] fieldTypes, int jdevClassID, int numStaticFields, int instanceSize) {
            this.superClassId = superClassId;
            this.fieldNames = fieldNames;
            this.fieldTypes = fieldTypes;
            this.jdevClassID = jdevClassID;
            this.numStaticFields = numStaticFields;
            this.instanceSize = instanceSize;
        }

        /**
         * Sums the static and instance field counts of all ancestors by recursing up the chain,
         * then caches the total. Example: class A has no superclass, 1 static and 2 instance
         * fields; for B extending A this gives 1 + 2 + A's own total of 0 = 3. A total of 0 is
         * recomputed on every call, and each ancestor must already be in classMap, because a
         * missing entry leaves superClassInfo null.
         */
        public int getNumSuperFields() {
            if (numSuperFields == 0) {
                if (superClassId != 0) {
                    ClassInfo superClassInfo = classMap.get(superClassId);
                    numSuperFields = superClassInfo.numStaticFields + superClassInfo.fieldNames.length + superClassInfo.getNumSuperFields();
                }
            }
            return numSuperFields;
        }
    }


    public HprofFileBase() {
    }


    /**
     * Wraps an object reference read by readValue, so that inside Object lists a reference stays
     * distinguishable from the Long value of a long-typed field.
     */
    protected static class Id {
        public long value;

        public Id(long id) {
            this.value = id;
        }
    }


    /**
     * One constant pool entry from a class dump; value is whatever readValue returned for type.
     */
    protected static class CpEntry {
        char index;
        char type;
        Object value;
    }

    /**
     * One static field from a class dump: its name string ID, type code and the value read for
     * that type.
     */
    protected static class StaticField {
        long nameStringId;
        char type;
        Object value;
    }


    /**
     * Describes one instance field by its name string ID and type code only; the values come later
     * from instance dumps.
     */
    protected static class InstanceField {
        long nameStringId;
        char type;
    }

    public void read(String filename)
            throws FileNotFoundException, IOException {
        File file = new File(filename);

        // Missing paths and directories are both rejected before any file is opened.
        if (!file.exists() || file.isDirectory()) {
            throw new FileNotFoundException("Can't find file: " + filename);
        }
        RandomAccessFile raFile = new RandomAccessFile(file, "r");
        FileChannel fc = raFile.getChannel();
        try {
            this.fileSize = raFile.length();

            // The whole file is mapped at once, and FileChannel.map accepts at most
            // Integer.MAX_VALUE bytes, so larger files fail here with an exception. The buffer
            // keeps its default big-endian byte order, which all the multi-byte reads below rely
            // on.
            this.mapFile = fc.map(FileChannel.MapMode.READ_ONLY,
                    0L,
                    this.fileSize);

            // Initialize reader
            this.readHeader();

            // Read all records
            this.readBody();
        } finally {
            // Runs whether parsing finished normally or threw.
            fc.close();
        }
    }

    protected void readBody() throws IOException {
        // Each readTag call consumes at least a record header, so the loop ends once the cursor
        // reaches or passes the end of the file.
        while (this.mapFile.position() < this.fileSize) {
            this.readTag();
        }
    }

    //
    // Protected methods
    //

    protected int readU4() {
        // Signed 4-byte big-endian read; unsigned values of 2^31 or more come back negative.
        return this.mapFile.getInt();
    }

    protected char readU1() {
        // Casting a byte to char sign-extends it, so byte 0x80 becomes 0xff80; callers that need
        // 0..255 mask with 0xff, as readHeapDump and readId do.
        return (char) this.mapFile.get();
    }

    protected char readU2() {
        // Reads 2 bytes as an unsigned char in the range 0..65535.
        return this.mapFile.getChar();
    }

    /**
     * Reads one ID of idLength bytes into a long. Widths 4 and 8 use a single buffer read; any
     * other width is assembled byte by byte.
     */
    protected long readId() {
        if (this.idLength == 4) {
            // 4-byte ids are sign-extended
            return mapFile.getInt();
        } else if (this.idLength == 8) {
            return mapFile.getLong();
        } else {
            // Assemble big-endian id of arbitrary length
            long id = 0L;
            for (int j = 0; j < this.idLength; j++) {
                // Each byte lands just below the previous one. For idLength 2 and bytes 0x12,
                // 0x34, the first is shifted left by 8 to give 0x1200 and the second by 0, giving
                // 0x1234.
                id |= (readU1() & 0x0ffL) << (8 * (this.idLength - j - 1));
            }
            return id;
        }
    }

    protected String printId(long id) {
        return "0x" + Long.toHexString(id);
    }

    protected String printStringId(long id) {
        // A zero ID prints as "0". Otherwise the result is the hex ID plus the looked-up text,
        // e.g. ID 26 with text "main" gives "0x1a main", or the placeholder when the string is
        // unknown.
        return (id != 0L) ? printId(id) + " " + getString(id) : "0";
    }

    protected String printStringId() {
        // Consumes one ID from the buffer.
        return printStringId(readId());
    }

    protected void readHeader() {
        // Read '\0' terminated identifier string
        int length = 0;
        // Counts bytes up to the terminating zero, then rewinds to 0 so the same bytes can be read
        // into an array of exactly that size. A file with no zero byte runs off the buffer with
        // BufferUnderflowException.
        while (this.mapFile.get() != '\0')
            length++;
        this.mapFile.position(0);
        byte[] id = new byte[length];

        this.mapFile.get(id);
        // Read and discard terminating zero
        // of format version string.
        this.mapFile.get();

        // Decoded with the platform default charset.
        String version = new String(id);
        // Continues at the byte after the terminator, where the ID width and the timestamp follow.
        readLength(version);
    }

    protected void readLength(String id) {
        // This must come before any readId call.
        this.idLength = readU4();
        long timestamp = mapFile.getLong();
        this.header(id, timestamp);
    }

    protected String readString(int length) {
        // A negative length, or more bytes than remain, throws before the array is allocated.
        byte[] str = new byte[checkCount(length, 1)];
        this.mapFile.get(str);
        try {
            return new String(str, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            System.err.println("The impossible happened");
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        return "fubar";
    }

    protected String getString(long id) {
        // Returns "UNDEFINED STRING" for a missing ID instead of null, so a reference to a string
        // not yet seen still yields text.
        String name = stringMap.get(id);
        return (name != null) ? name : "UNDEFINED STRING";
    }

    /**
     * Guards an array allocation: count must be non-negative, and count times the smallest size an
     * element can occupy must fit in the bytes left. The long multiply avoids int overflow, e.g.
     * 0x40000000 elements of 8 bytes is 2^33, which int would wrap. Math.max treats sizes below 1
     * as 1, and count is returned so callers can use the check inline.
     */
    private int checkCount(int count, int minElementSize) {
        if (count < 0 || (long) count * Math.max(minElementSize, 1) > this.mapFile.remaining()) {
            throw new IllegalStateException("Invalid element count " + count);
        }
        return count;
    }


    // 
    // Internal class
    //

    protected class AllocSite {
        /**
         * One entry of an allocation-sites record; it takes 1 + 6 × 4 = 25 bytes in the file, the
         * figure readTag passes to checkCount.
         */
        char arrayIndicator;
        int classSerial;
        int stackTraceSerial;
        int numLiveBytes;
        int numLiveInstances;
        int numBytesAllocated;
        int numInstancesAllocated;
    }

    protected void readTag() throws IOException {
        // Each top-level record starts with a 1-byte tag, a 4-byte time and a 4-byte body length.
        char tag = readU1();
        int time = readU4();
        int recordLength = readU4();
        tagBegin(tag, time, recordLength);

        // A tag without a case here reads nothing beyond the header.
        switch (tag) {
            case STRING_IN_UTF8: {
                // UTF-8 string in HPROF format
                long id = readId();
                // The body is the ID followed by the text bytes, so the text length is the record
                // length minus the ID width; e.g. recordLength 12 with idLength 8 gives 4 bytes.
                String text = readString(recordLength - this.idLength);
                tagStringInUTF8(id, text);
                break;
            }

            case LOAD_CLASS: {
                // Load class event
                int serialNumber = readU4();
                long classId = readId();
                int stackTraceId = readU4();
                long classNameId = readId();
                // The name is looked up in stringMap at this moment, so its string record must
                // come earlier in the file.
                String className = getString(classNameId);
                tagLoadClass(serialNumber, classId, stackTraceId, classNameId, className);
                break;
            }

            case UNLOAD_CLASS: {
                // Unload class event
                int classSerialNumber = readU4();
                tagUnloadClass(classSerialNumber);
                break;
            }

            case STACK_FRAME: {
                // Stack frame event
                long stackFrameId = readId();
                long methodNameId = readId();
                long methodSigId = readId();
                long sourceFileNameId = readId();
                int classSerialId = readU4();
                int lineNumber = readU4();

                tagStackFrame(stackFrameId, methodNameId, methodSigId, sourceFileNameId, classSerialId, lineNumber);
                break;
            }

            case STACK_TRACE: {
                // Stack trace event
                int stackTraceId = readU4();
                int threadId = readU4();
                // Each frame is one ID, so idLength is the minimum number of bytes per element.
                int frameCount = checkCount(readU4(), this.idLength);
                long[] frameIds = new long[frameCount];
                for (int i = 0; i < frameCount; ++i) {
                    // Frame ID
                    frameIds[i] = readId();
                }

                tagStackTrace(stackTraceId, threadId, frameCount, frameIds);
                break;
            }

            case ALLOC_SITES: {
                // Allocation sites
                char bitMasks = readU2();
                float cutoffRatio = mapFile.getFloat();
                int totalLiveBytes = readU4();
                int totalLiveInstances = readU4();
                long totalBytesAllocated = mapFile.getLong();
                long totalInstancesAllocated = mapFile.getLong();
                // Uses 25 bytes per site, matching the seven reads in the loop below.
                int numberOfSites = checkCount(readU4(), 25);
                AllocSite[] allocSites = new AllocSite[numberOfSites];
                for (int i = 0; i < numberOfSites; ++i) {
                    AllocSite allocSite = new AllocSite();
                    allocSite.arrayIndicator = readU1();
                    allocSite.classSerial = readU4();
                    allocSite.stackTraceSerial = readU4();
                    allocSite.numLiveBytes = readU4();
                    allocSite.numLiveInstances = readU4();
                    allocSite.numBytesAllocated = readU4();
                    allocSite.numInstancesAllocated = readU4();
                    allocSites[i] = allocSite;
                }

                tagAllocSites(bitMasks, cutoffRatio, totalLiveBytes, totalLiveInstances, totalBytesAllocated, totalInstancesAllocated, numberOfSites, allocSites);
                break;
            }

            case HEAP_SUMMARY: {
                // Heap summary
                int totalLiveBytes = readU4();
                int totalLiveInstances = readU4();
                long totalBytesAllocated = mapFile.getLong();
                long totalInstancesAllocated = mapFile.getLong();

                tagHeapSummary(totalLiveBytes, totalLiveInstances, totalBytesAllocated, totalInstancesAllocated);
                break;
            }

            case START_THREAD: {
                // Start thread
                int threadSerialNumber = readU4();
                long threadObjectId = readId();
                int stackTraceSerialNumber = readU4();
                long threadNameId = readId();
                long threadGroupNameId = readId();
                long threadParentGroupNameId = readId();
                tagStartThread(threadSerialNumber, threadObjectId, stackTraceSerialNumber, threadNameId, threadGroupNameId, threadParentGroupNameId);
                break;
            }

            case END_THREAD: {
                // End thread
                int threadSerialNumber = readU4();
                tagEndThread(threadSerialNumber);
                break;
            }

            case HEAP_DUMP: {
                // Heap dump
                tagHeapDump(recordLength);
                // The sub-records fill this record's body, and readHeapDump stops when the cursor
                // reaches the end of it.
                this.readHeapDump(recordLength);
                break;
            }

            case HEAP_DUMP_SEGMENT: {
                // Heap dump segment
                tagHeapDumpSegment(recordLength);
                this.readHeapDump(recordLength);
                break;
            }

            case HEAP_DUMP_END: {
                // Heap dump end
                tagHeapDumpEnd();
                break;
            }

            case CPU_SAMPLES: {
                // CPU samples
                int totalNumberOfSamples = readU4();
                // Each trace is two 4-byte values, so 8 bytes per element.
                int numberOfTraces = checkCount(readU4(), 8);
                Trace[] traces = new Trace[numberOfTraces];
                for (int i = 0; i < numberOfTraces; ++i) {
                    Trace trace = new Trace();
                    trace.numSamples = readU4();
                    trace.stackTraceSerial = readU4();
                    traces[i] = trace;
                }
                tagCpuSamples(totalNumberOfSamples, traces);
                break;
            }

            case CONTROL_SETTINGS: {
                // Control settings
                int bitMask = readU4();
                char stackTraceDepth = readU2();

                tagControlSettings(bitMask, stackTraceDepth);
                break;
            }

        }
    }

    /**
     * Sample count and stack trace serial for one CPU-samples entry.
     */
    protected static class Trace {
        int numSamples;
        int stackTraceSerial;
    }


    protected String printId() {
        // Consumes one ID from the buffer.
        return printId(readId());
    }

    protected String getClassName(long classId) {
        String name = classToNameMap.get(classId);
        // Returns "UNDEFINED CLASS NAME" for a class with no load-class record yet seen.
        return (name != null) ? name : "UNDEFINED CLASS NAME";
    }


    protected String printU2(char v) {
        // Prints the value as an unsigned decimal, e.g. 0xffff gives "65535".
        return (v & 0x0ffff) + "";
    }

    protected String printU2() {
        return printU2(readU2());
    }

    protected void readHeapDump(int len) throws IOException {
        // The end offset is fixed from the cursor on entry, which readTag leaves at the start of
        // the record body. Sub-records carry no length of their own, so each case must read
        // exactly its own fields to keep the cursor aligned.
        int end = this.mapFile.position() + len;
        while (this.mapFile.position() < end) {
            // Masked to 0..255 because readU1 sign-extends.
            int type = readU1() & 0xff;
            switch (type) {
                // Root
                case ROOT_UNKNOWN: {
                    long id = readId();
                    tagRootUnknown(id);
                    break;
                }

                case ROOT_JNI_GLOBAL: {
                    long id = readId();
                    long jniRef = readId();
                    tagRootJniGlobal(id, jniRef);
                    break;
                }

                case ROOT_JNI_LOCAL: {
                    long id = readId();
                    int threadId = readU4();
                    int stackFrameNumber = readU4();

                    tagRootJniLocal(id, threadId, stackFrameNumber);
                    break;
                }

                case ROOT_JAVA_FRAME: {
                    long id = readId();
                    int threadId = readU4();
                    int stackFrameNumber = readU4();
                    tagRootJavaFrame(id, threadId, stackFrameNumber);
                    break;
                }

                case ROOT_NATIVE_STACK: {
                    long id = readId();
                    int threadId = readU4();
                    tagRootNativeStack(id, threadId);
                    break;
                }

                case ROOT_STICKY_CLASS: {
                    long id = readId();
                    tagRootStickyClass(id);
                    break;
                }

                case ROOT_THREAD_BLOCK: {
                    long id = readId();
                    int threadId = readU4();
                    tagRootThreadBlock(id, threadId);
                    break;
                }

                case ROOT_MONITOR_USED: {
                    long id = readId();
                    tagRootMonitorUsed(id);

                    break;
                }

                case ROOT_THREAD_OBJECT: {
                    long id = readId();
                    int threadId = readU4();
                    int stackTraceId = readU4();
                    tagRootThreadObject(id, threadId, stackTraceId);
                    break;
                }

                // Class
                case CLASS_DUMP: {
                    long id = readId();
                    int stackTraceId = readU4();
                    long superId = readId();
                    long cLoaderID = readId();
                    long signersID = readId();
                    long pdID = readId();
                    long reserved1 = readId();
                    long reserved2 = readId();

                    int instanceSize = readU4();

                    // Const pool entries
                    char cpSize = readU2();
                    CpEntry[] cpEntries = new CpEntry[cpSize];
                    for (int j = 0; j < cpSize; ++j) {
                        CpEntry cpEntry = new CpEntry();
                        cpEntry.index = readU2();
                        cpEntry.type = readU1();
                        cpEntry.value = readValue(cpEntry.type);
                        cpEntries[j] = cpEntry;
                    }

                    // Static fields
                    char numStatic = readU2();
                    StaticField[] staticFields = new StaticField[numStatic];
                    for (int j = 0; j < numStatic; ++j) {
                        StaticField staticField = new StaticField();
                        staticField.nameStringId = readId();
                        staticField.type = readU1();
                        // The width of the value depends on the declared type, so the type byte
                        // has to be read before the value.
                        staticField.value = readValue(staticField.type);
                        staticFields[j] = staticField;
                    }

                    // Instance field descriptors
                    char numInstanceFields = readU2();
                    InstanceField[] instanceFields = new InstanceField[numInstanceFields];
                    byte[] fieldTypes = new byte[numInstanceFields];
                    String[] fieldNames = new String[numInstanceFields];

                    // Get Field Info
                    for (int j = 0; j < numInstanceFields; ++j) {
                        InstanceField instanceField = new InstanceField();
                        instanceField.nameStringId = readId();
                        // Names are resolved while the class dump is read, so their string records
                        // must come before it.
                        fieldNames[j] = getString(instanceField.nameStringId);
                        instanceField.type = readU1();
                        // The type code is narrowed to a byte for ClassInfo and widened back to
                        // char in collectFields and readFields.
                        fieldTypes[j] = (byte) instanceField.type;
                        instanceFields[j] = instanceField;
                    }

                    tagClassDump(id, stackTraceId, superId, cLoaderID, signersID, pdID, reserved1, reserved2, instanceSize, fieldNames, fieldTypes, cpEntries, staticFields, instanceFields, 0);
                    break;
                }

                case INSTANCE_DUMP: {
                    long id = readId();      // instance id
                    int stackTraceId = readU4();   // stack trace indicator
                    long classId = readId();   // class
                    // The byte count is only passed to the hook; the field values themselves are
                    // consumed by collectFields from the stored class layouts, not by skipping
                    // this many bytes.
                    int length = readU4();   // number of bytes of field values
                    ClassInfo classInfo = classMap.get(classId);
                    // A class dump for this class must come before any of its instances.
                    if (classInfo == null) throw new IllegalStateException("Undefined class id=" + classId);

                    // Instance dump doesn't declare the field types, each class reads its instance fields
                    ArrayList<Object> fields = new ArrayList<Object>();
                    collectFields(classInfo, fields);

                    tagInstanceDump(id, stackTraceId, classId, length, classInfo, fields);
                    break;
                }

                case OBJECT_ARRAY_DUMP: {
                    long id = readId();
                    int stackTraceId = readU4();
                    int numElements = readU4();
                    long arrayClassId = readId();
                    // The result is discarded; the call is there only to throw on a bad count
                    // before the array is made.
                    checkCount(numElements, this.idLength);
                    long[] refIds = new long[numElements]; // references to instances !
                    for (int j = 0; j < numElements; ++j) {
                        refIds[j] = readId();
                    }

                    tagObjectArrayDump(id, stackTraceId, arrayClassId, refIds);

                    break;
                }

                case PRIMITIVE_ARRAY_DUMP: {
                    long id = readId();
                    int stackTraceId = readU4();
                    int numElements = readU4();
                    char elementType = readU1(); // array type !

                    // Each element takes at least one byte, and boolean and byte elements take
                    // exactly one.
                    checkCount(numElements, 1);
                    Object[] elements = new Object[numElements];
                    for (int j = 0; j < numElements; ++j) {
                        elements[j] = readValue(elementType);
                    }
                    tagPrimitiveArrayDump(id, stackTraceId, elementType, elements);

                    break;
                }

                default: {
                    // Sub-records have no length, so an unknown one cannot be skipped and parsing
                    // stops here.
                    throw new IllegalStateException("UNKNOWN HEAP TAG " + type);
                }
            }
        }
    }

    protected String toHex(long v) {
        // The long form gets an 'L' suffix, e.g. 255 gives "0xffL".
        return "0x" + Long.toHexString(v) + 'L';
    }

    protected String toHex(int v) {
        return "0x" + Integer.toHexString(v);
    }

    protected String toHex(byte v) {
        // The mask keeps negative bytes unsigned: -1 gives "0xff" rather than "0xffffffff".
        return "0x" + Integer.toHexString(v & 0x0ff);
    }

    protected String toHex(short v) {
        // The mask keeps negative shorts unsigned: -1 gives "0xffff".
        return "0x" + Integer.toHexString(v & 0x0ffff);
    }

    /**
     * Maps a type code to its Java type name; unknown codes throw.
     */
    protected String printType(char type) {
        switch (type) {
            case OBJECT_TYPE:
                return "object";
            case BOOLEAN_TYPE:
                return "boolean";
            case CHAR_TYPE:
                return "char";
            case FLOAT_TYPE:
                return "float";
            case DOUBLE_TYPE:
                return "double";
            case BYTE_TYPE:
                return "byte";
            case SHORT_TYPE:
                return "short";
            case INT_TYPE:
                return "int";
            case LONG_TYPE:
                return "long";
            default:
                throw new IllegalStateException("UNKNOWN TYPE " + type);
        }
    }

    /**
     * Reads one value of the given type, advances the cursor by its width and boxes the result.
     * Object references come back as Id, not Long.
     */
    protected Object readValue(char type) {
        switch (type) {
            case OBJECT_TYPE:
                return new Id(readId());

            case BOOLEAN_TYPE: {
                // Any nonzero byte counts as true.
                return (mapFile.get() == 0) ? Boolean.FALSE : Boolean.TRUE;
            }

            case CHAR_TYPE:
                return new Character(mapFile.getChar());

            case FLOAT_TYPE:
                return new Float(mapFile.getFloat());

            case DOUBLE_TYPE:
                return new Double(mapFile.getDouble());

            case BYTE_TYPE:
                return mapFile.get();

            case SHORT_TYPE:
                return new Short(mapFile.getShort());
            case INT_TYPE:
                return new Integer(mapFile.getInt());

            case LONG_TYPE:
                return new Long(mapFile.getLong());

            default:
                throw new IllegalStateException("UNKNOWN VALUE TYPE " + type);
        }
    }

    /**
     * Makes the same reads as readValue but returns text with a type prefix, e.g. an int of -1
     * gives "int=-1 0xffffffff".
     */
    protected String printValue(char type) {
        switch (type) {
            case OBJECT_TYPE:
                return "object=" + printId();

            case BOOLEAN_TYPE: {
                char v = (char) (0x0ff & mapFile.get());
                return "boolean=" + ((v == '\0') ? "false" : "true");
            }

            case CHAR_TYPE: {
                char v = mapFile.getChar();
                // The char goes to toHex(int) by widening, so 'A' prints as "char='A' 0x41".
                return "char='" + v + "' " + toHex(v);
            }

            case FLOAT_TYPE:
                return "float=" + mapFile.getFloat();

            case DOUBLE_TYPE:
                return "double=" + mapFile.getDouble();

            case BYTE_TYPE: {
                byte v = mapFile.get();
                return "byte=" + v + " " + toHex(v);
            }

            case SHORT_TYPE: {
                short v = mapFile.getShort();
                return "short=" + v + " " + toHex(v);
            }

            case INT_TYPE: {
                int v = mapFile.getInt();
                return "int=" + v + " " + toHex(v);
            }

            case LONG_TYPE: {
                long v = mapFile.getLong();
                return "long=" + v + "L " + toHex(v);
            }

            default:
                throw new IllegalStateException("UNKNOWN VALUE TYPE " + type);
        }
    }

    /**
     * Works like printValue without the type prefix, e.g. an int of -1 gives "-1 0xffffffff".
     */
    protected String printValueOnly(char type) {
        switch (type) {
            case OBJECT_TYPE:
                return printId();

            case BOOLEAN_TYPE: {
                char v = (char) (0x0ff & mapFile.get());
                return ((v == '\0') ? "false" : "true");
            }

            case CHAR_TYPE: {
                char v = mapFile.getChar();
                return "'" + v + "' " + toHex(v);
            }

            case FLOAT_TYPE:
                return "" + mapFile.getFloat();

            case DOUBLE_TYPE:
                return "" + mapFile.getDouble();

            case BYTE_TYPE: {
                byte v = mapFile.get();
                return "" + v + " " + toHex(v);
            }

            case SHORT_TYPE: {
                short v = mapFile.getShort();
                return "" + v + " " + toHex(v);
            }

            case INT_TYPE: {
                int v = mapFile.getInt();
                return "" + v + " " + toHex(v);
            }

            case LONG_TYPE: {
                long v = mapFile.getLong();
                return "" + v + "L " + toHex(v);
            }

            default:
                throw new IllegalStateException("UNKNOWN VALUE TYPE " + type);
        }
    }

    protected void skip(int numBytes) {
        // Moves the shared cursor; a target below 0 or beyond the buffer limit makes
        // Buffer.position throw IllegalArgumentException.
        this.mapFile.position(this.mapFile.position() + numBytes);
    }

    /**
     * Prints one instance's values to standard output, its own fields first and then each
     * superclass's, consuming them from the buffer. It returns false when a superclass is missing
     * from classMap, and that instance's remaining field bytes are then left unread.
     */
    protected boolean readFields(ClassInfo classInfo) {

        for (int i = 0; i < classInfo.fieldNames.length; i++) {
            System.out.println("  " + classInfo.fieldNames[i] + ' ' + printValue((char) classInfo.fieldTypes[i]));
        }

        if (classInfo.superClassId != 0) { // object has a superclass
            ClassInfo superClassInfo = classMap.get(classInfo.superClassId);
            if (superClassInfo == null) {
                System.out.println("UNDEFINED SUPERCLASS " + printId(classInfo.superClassId) + " skipping remaining fields");
                return false;
            } else
                return readFields(superClassInfo); // print fields of super object
        } else {
            return true;
        }

    }

    /**
     * Follows the same walk as readFields but appends boxed values to fieldList, and throws when a
     * superclass is missing. For B extending A, B's values are appended first, then A's.
     */
    protected void collectFields(ClassInfo classInfo, ArrayList<Object> fieldList) {

        for (int i = 0; i < classInfo.fieldNames.length; i++) {
            fieldList.add(readValue((char) classInfo.fieldTypes[i]));
        }

        if (classInfo.superClassId != 0) { // object has a superclass
            ClassInfo superClassInfo = classMap.get(classInfo.superClassId);
            if (superClassInfo == null) {
                throw new IllegalStateException("Undefined superclass id=" + classInfo.superClassId);
            }
            collectFields(superClassInfo, fieldList); // collect fields of super object
        }

    }

}
