/*
 * Reads an HPROF binary heap or profile file and prints each record it contains as labelled text
 * lines on standard output. main builds one instance and calls the inherited read, which parses
 * the file and calls back into the tag and header overrides here, one call per record. Each
 * override only formats its arguments. The class-dump and instance-dump paths also rely on the
 * inherited class table (classMap, getClassName) to show class names and to walk inherited fields.
 * The string, load-class and class-dump overrides call the base implementation first, so the base
 * still does its own handling of those records.
 */
package oracle.jdevimpl.profiler.hprof;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * This program reads an HPROF binary file and dumps its contents
 * in textual form.
 */
public class HprofDump extends HprofFileBase {

    //
    // Public methods
    //

    public static void main(String[] argv) {
        // Exactly one argument, the file path, is accepted. With no arguments, usage is printed
        // and the exit status is 0; with two or more, the status is 1.
        if (argv.length != 1) {
            System.out.println("Usage: " + HprofDump.class.getName() +
                               " <file-path>");
            System.exit(argv.length == 0 ? 0 : 1);
        }
        HprofDump hprof = new HprofDump();
        // Failures map to distinct exit statuses: -1 for a missing file, -2 for other I/O errors
        // and -3 for IllegalStateException. FileNotFoundException must be caught before
        // IOException because it is a subclass; in the reverse order the compiler rejects the
        // unreachable catch.
        try {
            hprof.read(argv[0]);
        }
        catch(FileNotFoundException e) {
            System.err.println("File not found: "+argv[0]);
            System.exit(-1);
        }
        catch(IOException e) {
            e.printStackTrace(System.err);
            System.exit(-2);
        }
        catch(IllegalStateException e) {
            e.printStackTrace(System.err);
            System.exit(-3);
        }

    } // main()

    //
    // HprofFileBase overrides
    //

    @Override
    protected void header(String format, long timestamp) {
        System.out.println(format);
        // idLength is the inherited identifier width for this file, printed so readers know how
        // wide the ids that follow are.
        System.out.println("identifier-size="+idLength);
        // java.util.Date treats the value as milliseconds since the Unix epoch, and toString
        // renders it in the local time zone.
        Date date = new Date(timestamp);
        System.out.println("timestamp="+date.toString());

    } // header(String,long)

    @Override
    protected void tagBegin(char tag, int time, int length) {
        // The char tag widens to int for Integer.toHexString, which does not zero-pad; a tag of
        // 0x01 prints as "0x1".
        System.out.println("TAG tag=0x"+Integer.toHexString(tag)+
                           " time="+time+
                           " length="+length);

    } // tagBegin(char,int,int)

    @Override
    protected void tagStringInUTF8(long stringId,String string) {
        // The base implementation runs before anything is printed, so its handling of the string
        // record is kept. Dropping this call would leave only the printed output.
        super.tagStringInUTF8(stringId,string);
        System.out.println("STRING_IN_UTF8 id="+printId(stringId));
        System.out.println("value="+string);

    } // tagStringInUTF8(long,String)

    @Override
    protected void tagLoadClass(int classSerial,long classObjectId,
                                int stackTraceSerial,
                                long classNameStringId,String className) {
        // Delegates to the base class first so its handling of the load-class record is kept, as
        // with the string record.
        super.tagLoadClass(classSerial,classObjectId,
                           stackTraceSerial,
                           classNameStringId,className);
        System.out.println("LOAD_CLASS serial="+classSerial+
                           " id="+printId(classObjectId));
        System.out.println("stack-trace-serial="+stackTraceSerial);
        System.out.println("class-name-string-id="+
                           printId(classNameStringId)+" "+
                           className);

    } // tagLoadClass(int,long,int,long,String)

    @Override
    protected void tagUnloadClass(int classSerial) {
        System.out.println("UNLOAD_CLASS serial="+classSerial);

    } // tagUnloadClass(int)

    @Override
    protected void tagStackFrame(long stackFrameId, long methodStringId,
                                 long methodSigStringId,
                                 long srcStringId, int classSerial,
                                 int lineNumber) {
        System.out.println("STACK_FRAME id="+printId(stackFrameId));
        System.out.println("method-name-string-id="+
                           printStringId(methodStringId));
        System.out.println("method-sig-string-id="+
                           printStringId(methodSigStringId));
        System.out.println("source-file-name-string-id="+
                           printStringId(srcStringId));
        System.out.println("class-serial="+classSerial);
        System.out.println("line-number="+lineNumber);

    } // tagStackFrame(long,long,long,long,int,int)

    @Override
    protected void tagStackTrace(int stackTraceSerial, int threadSerial,
                                 int numFrames, long[] frameIds) {
        System.out.println("STACK_TRACE serial="+stackTraceSerial);
        System.out.println("thread-serial="+threadSerial);
        System.out.println("num-frames="+numFrames);
        // The loop is bounded by numFrames rather than frameIds.length. frameIds must hold at
        // least numFrames entries, or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < numFrames; i++) {
            System.out.println("frame-id="+printId(frameIds[i]));
        }

    } // tagStackTrace(int,int,int,long[])

    @Override
    protected void tagAllocSites(char flags,
                                 float cutoffRatio,
                                 int totalLiveBytes, int totalLiveInstances,
                                 long totalBytesAllocated, long totalInstancesAllocated,
                                 int numSites,
                                 AllocSite[] allocSites) {
       // flags and each site's arrayIndicator go through the inherited toHex helper rather than
       // being printed as raw chars.
       System.out.println("ALLOC_SITES flags="+toHex(flags));
       System.out.println("cutoff-ratio="+cutoffRatio);
       System.out.println("total-live-bytes="+totalLiveBytes);
       System.out.println("total-live-instances="+totalLiveInstances);
       System.out.println("total-bytes-allocated="+totalBytesAllocated);
       System.out.println("total-instances-allocated="+totalInstancesAllocated);
       System.out.println("num-alloc-sites="+numSites);
       // As with stack traces, numSites bounds the loop. allocSites must therefore have at least
       // numSites elements.
       for (int i = 0; i < numSites; i++) {
           AllocSite site = allocSites[i];
           System.out.println("  ALLOC_SITE array-indicator="+toHex(site.arrayIndicator));
           System.out.println("  class-serial="+site.classSerial);
           System.out.println("  stack-trace-serial="+site.stackTraceSerial);
           System.out.println("  num-live-bytes="+site.numLiveBytes);
           System.out.println("  num-live-instances"+site.numLiveInstances);
           System.out.println("  num-bytes-allocated="+site.numBytesAllocated);
           System.out.println("  num-instances-allocated="+site.numInstancesAllocated);
       }

    } // tagAllocSites(char,float,int,int,long,long,int,AllocSite[])

    @Override
    protected void tagHeapSummary(int totalLiveBytes, int totalLiveInstances,
                                  long totalBytesAllocated, long totalInstancesAllocated) {
       System.out.println("HEAP_SUMMARY");
       System.out.println("total-live-bytes="+totalLiveBytes);
       System.out.println("total-live-instances="+totalLiveInstances);
       System.out.println("total-bytes-allocated="+totalBytesAllocated);
       System.out.println("total-instances-allocated="+totalInstancesAllocated);

    } // tagHeapSummary(int,int,long,long)

    @Override
    protected void tagStartThread(int threadSerial, long threadObjectId,
                                  int stackTraceSerial, long nameStringId,
                                  long groupNameId, long parentGroupNameId) {
        System.out.println("START_THREAD serial="+threadSerial);
        System.out.println("thread-object-id="+printId(threadObjectId));
        System.out.println("stack-trace-serial="+stackTraceSerial);
        System.out.println("thread-name-string-id="+printStringId(nameStringId));
        System.out.println("thread-group-name-id="+printStringId(groupNameId));
        System.out.println("thread-parent-group-name-id="+printStringId(parentGroupNameId));

    } // tagStartThread(int,long,int,long,long,long)

    @Override
    protected void tagEndThread(int threadSerial) {
        System.out.println("END_THREAD serial="+threadSerial);

    } // tagEndThread(int)

    @Override
    protected void tagHeapDump(int length) {
        System.out.println("HEAP_DUMP length="+length);

    } // tagHeapDump(int)

    @Override
    protected void tagHeapDumpSegment(int length) {
        System.out.println("HEAP_DUMP_SEGMENT length="+length);
    }

    @Override
    protected void tagHeapDumpEnd() {
        System.out.println("HEAP_DUMP_END");
    }

    @Override
    protected void tagCpuSamples(int totalNumSamples,Trace[] traces) {

        System.out.println("CPU_SAMPLES num-samples="+totalNumSamples);

        // Unlike the stack-trace and alloc-site callbacks, the trace count comes from the array
        // length, not from a separate count argument. totalNumSamples is printed as given and is
        // not checked against the per-trace sums.
        int numTraces = traces.length;

        System.out.println("num-traces="+numTraces);

        for (int i = 0; i < numTraces; i++) {
            Trace trace = traces[i];
            System.out.println("  num-samples="+
                               trace.numSamples);
            System.out.println("  stack-trace-serial="+
                               trace.stackTraceSerial);
        }

    } // tagCpuSamples(int,Trace[])

    @Override
    protected void tagControlSettings(int flags,char stackTraceDepth) {
        System.out.println("CONTROL_SETTINGS flags="+flags);
        // The cast makes the depth print as a number; without it, a depth of 4 would print as the
        // character with code 4, not as "4".
        System.out.println("stack-trace-depth="+(int)stackTraceDepth);

    } // tagControlSettings(int,char)

    @Override
    protected void tagRootUnknown(long objectId) {
        System.out.println("ROOT_UNKNOWN id="+printId(objectId));

    } // tagRootUnknown(long)

    @Override
    protected void tagRootJniGlobal(long objectId, long JNIGlobalRef) {
        System.out.println("ROOT_JNI_GLOBAL id="+printId(objectId));
        System.out.println("JNI-global-id="+printId(JNIGlobalRef));

    } // tagRootJniGlobal(long,long)

    @Override
    protected void tagRootJniLocal(long objectId, int threadSerial,
                                   int frameNumInStackTrace) {
        System.out.println("ROOT_JNI_LOCAL id="+printId(objectId));
        System.out.println("thread-serial="+threadSerial);
        System.out.println("frame-num-in-stack-trace="+frameNumInStackTrace);

    } // tagRootJniLocal(long,int,int)

    @Override
    protected void tagRootJavaFrame(long objectId, int threadSerial,
                                    int frameNumInStackTrace) {
        System.out.println("ROOT_JAVA_FRAME id="+printId(objectId));
        System.out.println("thread-serial="+threadSerial);
        System.out.println("frame-num-in-stack-trace="+frameNumInStackTrace);

    } // tagRootJavaFrame(long,int,int)

    @Override
    protected void tagRootNativeStack(long objectId, int threadSerial) {
        System.out.println("ROOT_NATIVE_STACK id="+printId(objectId));
        System.out.println("thread-serial="+threadSerial);

    } // tagRootNativeStack(long,int)

    @Override
    protected void tagRootStickyClass(long objectId) {
        System.out.println("ROOT_STICKY_CLASS id="+printId(objectId));

    } // tagRootStickyClass(long)

    @Override
    protected void tagRootThreadBlock(long objectId, int threadSerial) {
        System.out.println("ROOT_THREAD_BLOCK id="+printId(objectId));
        System.out.println("thread-serial="+threadSerial);

    } // tagRootThreadBlock(long,int)

    @Override
    protected void tagRootMonitorUsed(long objectId) {
        System.out.println("ROOT_MONITOR_USED id="+printId(objectId));

    } // tagRootMonitorUsed(long)

    @Override
    protected void tagRootThreadObject(long objectId, int threadSerial,
                                       int stackTraceSerial) {
        System.out.println("ROOT_THREAD_OBJECT id="+printId(objectId));
        System.out.println("thread-serial="+threadSerial);
        System.out.println("stack-trace-serial="+stackTraceSerial);

    } // tagRootThreadObject(long,int,int)

    /**
     * This method prints out a class and its fields.
     */
    @Override
    protected void tagClassDump(long classId,int stackTraceSerial,long superClassId,
                                long classLoaderId, long signerObjectId,long protectionDomainId,
                                long reserved1,long reserved2,
                                int instSize,String[] fieldNames, byte[] fieldTypes,
                                CpEntry[] cpEntries,StaticField[] staticFields,
                                InstanceField[] instanceFields, int jdevClassID)
    throws IOException {

        // The base implementation runs first, so getClassName and the other inherited lookups
        // below are called only after the base class has handled this dump. The base call also
        // receives the field names and types that are not printed here.
        super.tagClassDump(classId,stackTraceSerial,superClassId,
                           classLoaderId,signerObjectId,protectionDomainId,
                           reserved1,reserved2,instSize,
                           fieldNames,fieldTypes,
                           cpEntries,staticFields,instanceFields,
                           jdevClassID);

        String className = getClassName(classId);
        System.out.println("CLASS_DUMP class-object-id="+printId(classId)+" "+className);
        System.out.println("stack-trace-serial="+stackTraceSerial);
        // The superclass is shown both as a raw id and as a resolved name through the same
        // getClassName lookup used for the class itself.
        System.out.println("super-class-object-id="+printId(superClassId)+" "+getClassName(superClassId));
        System.out.println("class-loader-object-id="+printId(classLoaderId));
        System.out.println("signers-object-id="+printId(signerObjectId));
        System.out.println("protection-domain-object-id="+printId(protectionDomainId));
        System.out.println("reserved1="+printId(reserved1));
        System.out.println("reserved2="+printId(reserved2));
        System.out.println("instance-size="+instSize);

        System.out.println("size-of-constant-pool="+cpEntries.length);
        for (int i = 0; i < cpEntries.length; i++) {
            CpEntry cpEntry = cpEntries[i];
            // The int cast prints the constant-pool index as a number rather than as a char.
            System.out.println("  index="+(int)cpEntry.index);
            System.out.println("  type="+printType(cpEntry.type));
            System.out.println("  value="+printValue(cpEntry.value));
        }

        System.out.println("num-static-fields="+staticFields.length);
        for (int i = 0; i < staticFields.length; i++) {
            StaticField staticField = staticFields[i];
            // Static fields print their name as a string-id reference plus a formatted value.
            // Instance fields, further down, print only name and type, because a class dump
            // carries no instance values.
            System.out.println("  static-field-name-string-id="+
                               printStringId(staticField.nameStringId));
            System.out.println("  type="+printType(staticField.type));
            System.out.println("  value="+printValue(staticField.value));
        }

        System.out.println("num-instance-fields="+instanceFields.length);
        for (int i = 0; i < instanceFields.length; i++) {
            InstanceField instanceField = instanceFields[i];
            System.out.println("  instance-field-name-string-id="+
                               printStringId(instanceField.nameStringId));
            System.out.println("  type="+printType(instanceField.type));
        }

    } // tagClassDump(long,int,long,long,long,long,
      //              long,long,int,String[],byte[],
      //              CpEntry[],StaticField[],InstanceField[],int)

    /**
     * This method is called to print the value of a field. Subclasses can
     * override it to do their own special formatting of the values.
     */
    protected String printValue(Object obj) {

        // Id wrappers are unwrapped so object references print in the same id form used everywhere
        // else in the dump.
        if (obj instanceof Id) {
            Id id = (Id)obj;
            return printId(id.value);
        }

        // Characters print both quoted and in hex. A value of 'A', for example, prints as 'A'
        // followed by toHex of that char, which keeps control or unprintable chars visible.
        if (obj instanceof Character) {
            return "'"+obj.toString()+"' "+toHex(((Character)obj).charValue());
        }

        // Every other boxed primitive falls back to toString. A null value fails both instanceof
        // tests and throws a NullPointerException here.
        return obj.toString();

    } // printValue(Object)

    @Override
    protected void tagInstanceDump(long objectId,int stackTraceSerial,
                                   long classId, int numBytes, ClassInfo classInfo,
                                   ArrayList<Object> fieldValues) {
        System.out.println("INSTANCE_DUMP id="+printId(objectId));
        System.out.println("stack-trace-serial="+stackTraceSerial);
        System.out.println("class-object-id="+
                           printId(classId)+" "+
                           getClassName(classId));
        System.out.println("num-field-bytes="+numBytes);
        // Field printing starts at index 0 of fieldValues, with the instance's own class as the
        // first level of the walk.
        printFields(classInfo, fieldValues, 0);

    } // tagInstanceDump(long,int,long,int,ClassInfo,ArrayList<Object>)

    /**
     * fieldValues is one flat list covering the whole class chain. fieldNum is the position where
     * the current class's values start. Each level consumes one value per field name and passes
     * the next position up to the superclass. For example, if class B has two fields and extends A
     * with one, B uses indices 0 and 1, and A uses index 2.
     */
    protected void printFields(ClassInfo info,ArrayList<Object> fieldValues,int fieldNum) {

        for (int i=0; i<info.fieldNames.length; i++) {
            // fieldNum++ advances the local copy, so the recursive call below receives the first
            // index not yet used by this class.
            System.out.println("  " +info.fieldNames[i] + '=' + printValue(fieldValues.get(fieldNum++)));
        }

        // A superclass id of 0 ends the recursion. Any other id must be present in classMap; a
        // missing entry yields null, and the next level fails with a NullPointerException on
        // info.fieldNames.
        if (info.superClassId != 0L) {
            info = classMap.get(info.superClassId);
            printFields(info,fieldValues,fieldNum);
        }

    } // printFields(ClassInfo,ArrayList<Object>,int)

    @Override
    protected void tagObjectArrayDump(long objectId, int stackTraceSerial,
                                      long elementClassId, long[] elementIds) {
        System.out.println("OBJECT_ARRAY_DUMP id="+printId(objectId));
        System.out.println("stack-trace-serial="+stackTraceSerial);
        int numElements = elementIds.length;
        System.out.println("number-of-elements="+numElements);
        // The element class id is resolved to a name the same way class ids are resolved in class
        // and instance dumps.
        System.out.println("element-class-id="+printId(elementClassId)+" "+getClassName(elementClassId));
        for (int i = 0; i < numElements; i++) {
            // Elements are object ids and print through printId, each prefixed with its array
            // position.
            System.out.println("  ["+i+"] "+printId(elementIds[i]));
        }

    } // tagObjectArrayDump(long,int,long,long[])

    @Override
    protected void tagPrimitiveArrayDump(long objectId, int stackTraceSerial,
                                         char elementType, Object[] elements) {
        System.out.println("PRIMITIVE_ARRAY_DUMP id="+printId(objectId));
        System.out.println("stack-trace-serial="+stackTraceSerial);
        int numElements = elements.length;
        System.out.println("number-of-elements="+numElements);
        // elementType is a char type code, formatted by the inherited printType like field types
        // in class dumps.
        System.out.println("element-type="+printType(elementType));

        for (int i = 0; i < numElements; i++) {
            // Elements arrive boxed, so printValue applies its usual formatting. A char array, for
            // instance, prints each element quoted and in hex through the Character branch.
            System.out.println("  ["+i+"] "+printValue(elements[i]));
        }

    } // tagPrimitiveArrayDump(long,int,char,Object[])

} // class HprofDump
