/*
 * Numeric tags of the hprof binary format, grouped as top-level record types, heap-dump subrecord
 * types, garbage-collection root kinds and basic value types.
 */
package oracle.jdevimpl.profiler.hprof;

/**
 * Constants used in the hprof format.
 */
public interface HprofConstants {

    // hprof record types

    int STRING_IN_UTF8    =  1;
    int LOAD_CLASS        =  2;
    int UNLOAD_CLASS      =  3;
    int STACK_FRAME       =  4;
    int STACK_TRACE       =  5;
    int ALLOC_SITES       =  6;
    int HEAP_SUMMARY      =  7;
    int START_THREAD      = 10;
    int END_THREAD        = 11;
    int HEAP_DUMP         = 12;
    /**
     * A segmented dump spreads the heap over several HEAP_DUMP_SEGMENT records and closes with one
     * HEAP_DUMP_END.
     */
    int HEAP_DUMP_SEGMENT = 28;
    int HEAP_DUMP_END     = 44;
    int CPU_SAMPLES       = 13;
    int CONTROL_SETTINGS  = 14;

    // heap subrecord types

    int CLASS_DUMP           = 32;
    int INSTANCE_DUMP        = 33;
    int OBJECT_ARRAY_DUMP    = 34;
    int PRIMITIVE_ARRAY_DUMP = 35;

    // heap root types

    int ROOT_UNKNOWN     = 255;
    /**
     * Root tags reuse values 1 to 8 from the record-type group, so a tag is read by its context.
     */
    int ROOT_JNI_GLOBAL  = 1;
    int ROOT_JNI_LOCAL   = 2;
    int ROOT_JAVA_FRAME  = 3;
    int ROOT_NATIVE_STACK = 4;
    int ROOT_STICKY_CLASS = 5;
    int ROOT_THREAD_BLOCK = 6;
    int ROOT_MONITOR_USED = 7;
    int ROOT_THREAD_OBJECT = 8;

    // Java types

    int OBJECT_TYPE  = 2;
    int BOOLEAN_TYPE = 4;
    int CHAR_TYPE    = 5;
    int FLOAT_TYPE   = 6;
    int DOUBLE_TYPE  = 7;
    int BYTE_TYPE    = 8;
    int SHORT_TYPE   = 9;
    int INT_TYPE     = 10;
    int LONG_TYPE    = 11;
}
