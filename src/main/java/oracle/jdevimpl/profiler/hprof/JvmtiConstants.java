package oracle.jdevimpl.profiler.hprof;

/**
 * Data structure definitions for JVM TI heap profiling.
 */
public interface JvmtiConstants {

    /**
     * Reference is from object to its class.
     */
    byte JVMTI_HEAP_REFERENCE_CLASS = 1;

    /**
     * Reference is from field to its value.
     */
    byte JVMTI_HEAP_REFERENCE_FIELD = 2;

    /**
     * Reference is from array to its element.
     */
    byte JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT = 3;

    /**
     * Reference is from class to class loader.
     */
    byte JVMTI_HEAP_REFERENCE_CLASS_LOADER = 4;

    /**
     * Reference is from class to its signers array.
     */
    byte JVMTI_HEAP_REFERENCE_SIGNERS = 5;

    /**
     * Reference is from class to its protection domain.
     */
    byte JVMTI_HEAP_REFERENCE_PROTECTION_DOMAIN = 6;

    /**
     * Reference is from class to one of its interfaces.
     */
    byte JVMTI_HEAP_REFERENCE_INTERFACE = 7;

    /**
     * Reference is from a class definition to the value of a static
     * field.
     */
    byte JVMTI_HEAP_REFERENCE_STATIC_FIELD = 8;

    /**
     * Reference is from a class to its constant pool entry.
     */
    byte JVMTI_HEAP_REFERENCE_CONSTANT_POOL = 9;

    /**
     * Reference is from class to its superclass.
     */
    byte JVMTI_HEAP_REFERENCE_SUPERCLASS = 10;

    /**
     * Base value of the heap root kinds.
     */
    int JVMTI_ROOT_REFERENCE_BASE = 20;

    /**
     * JNI global reference.
     */
    byte JVMTI_HEAP_REFERENCE_JNI_GLOBAL = 21;

    /**
     * Heap root kind is "System Class".
     */
    byte JVMTI_HEAP_REFERENCE_SYSTEM_CLASS = 22;

    /**
     * Heap root kind is "Heap Monitor".
     */
    byte JVMTI_HEAP_REFERENCE_MONITOR = 23;

    byte JVMTI_HEAP_REFERENCE_STACK_LOCAL = 24;

    byte JVMTI_HEAP_REFERENCE_JNI_LOCAL = 25;

    byte JVMTI_HEAP_REFERENCE_THREAD = 26;

    byte JVMTI_HEAP_REFERENCE_OTHER = 27;
}
