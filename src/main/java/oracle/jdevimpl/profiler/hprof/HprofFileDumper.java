/*
 * Prints a readable text dump of an hprof heap profile, read through a read-only memory mapping of
 * the whole file. The header is read first because it sets the identifier width that every later
 * id read depends on. After that, top-level records are read one by one until the file ends, and
 * heap dump records are handed to a sub-record loop. All reads share one buffer cursor, so each
 * reader has to consume exactly the bytes the format lays out in order. Strings, class names and
 * class field layouts are saved in maps as they appear, so later records can print names and
 * decode instance field values.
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
import java.util.Date;
import java.util.HashMap;

/**
 * Dump contents of an hprof file for debugging.
 */
public class HprofFileDumper implements HprofConstants {
    
    /**
     * Takes exactly one argument, the path of the file. It is stored in the static filePath before
     * the dumper is built, because dump() reads it from there.
     */
    public static void main(String [] argv) {
        if (argv.length != 1) {
            System.out.println("Usage: oracle.jdevimpl.profiler.hprof.HprofFileDumper <file-path>");
            // Running with no arguments is treated as a request for usage and exits with status 0.
            // Any other wrong count exits with status 1.
            System.exit(argv.length == 0 ? 0: 1); 
        }    
        filePath = argv[0];
        HprofFileDumper dumper = new HprofFileDumper();
        try {
            dumper.dump();
        } catch (FileNotFoundException e) {
            System.err.println("File not found: " + filePath);
            System.exit(1);
        } catch (IOException e) {
            // Just show the stack.  It seems rare to need a message.
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }
    
    /**
     * Prints the message to stderr and ends the JVM with status 1, so the caller never continues
     * past this call.
     */
    private void errorExit(String msg) {
        System.err.println(msg);
        System.exit(1);
    }
    
    /**
     * Maps the file, prints the header, then reads records until the buffer position reaches the
     * file size. Opening the RandomAccessFile can throw FileNotFoundException, which main reports
     * and turns into exit status 1.
     */
    private void dump() throws FileNotFoundException, IOException {
        File file = new File(filePath);
        if (!file.exists() || file.isDirectory()) {
            errorExit("File not found: " + filePath);          
        }        
            
        RandomAccessFile randomFile = new RandomAccessFile(file, "r");
        FileChannel channel = randomFile.getChannel();
                
        // TODO: For large files, we'll need to remap
        fileSize = randomFile.length();
        // The whole file is mapped at once. Every relative get on the buffer moves its position
        // forward, and that position is the only record of how far parsing has got.
        mapFile = channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
        
        // Must run before any readId call, since it sets idLength.
        readHeader();
        
        // Each readTag consumes one full record, so the loop stops exactly when the last record
        // ends at fileSize.
        while (mapFile.position() < fileSize) {
            readTag();
        }
        channel.close();
    }

    /*
     * Return an unsigned integer (a u4 type in hprof).
     * TODO: How do we handle as large as Java long.
     */
    private int readU4() {
        // The mapped buffer uses Java's default big-endian order, matching hprof. Values at or
        // above 2^31 come back as negative ints.
        return mapFile.getInt();
    }
    
    /*
     * Return unsigned byte (a u1 type in hprof).
     */
    private char readU1() {
        return (char)mapFile.get();
    }
       
    /*
     * Return unsigned short (a u2 type in hprof).
     */
    private char readU2() {
        return mapFile.getChar();
    }
    
    /*
     * Return an unsigned integer value that is used as an identifier for
     * an object or thread.  
     * TODO: Should the result be a long or larger?
     */
    private long readId() {
        // With a 4-byte id, masking with 0xFFFFFFFFL keeps it unsigned. For example, bytes FF FF
        // FF FE give 0xFFFFFFFE rather than -2.
        if (idLength == 4) {
            return mapFile.getInt() & 0xFFFFFFFFL;
        } else if (idLength == 8) {
            return mapFile.getLong();
        } else {
            // Could optimize with "right-justified" encoding
            long id = 0;
            for (int i=0; i < idLength; ++i) {
                id |= ((long)(readU1() & 0xff)) << (8 * (idLength - i - 1));
            }
            return id;
        }        
    }
    
    private String printId(long id) {
        return "0x" + Long.toHexString(id);
    }
    /**
     * An id of 0 prints as "0" with no lookup. Any other id prints as hex followed by its text
     * from stringMap, or "UNDEFINED STRING" if no STRING_IN_UTF8 record for it has been read yet.
     */
    private String printStringId(long id) {
        return (id != 0) ? printId(id) + ' ' + getString(id) : "0";
    }
    private String printStringId() {
        long id = readId();
        return printStringId(id);
    }

    /**
     * The header starts with a zero-terminated format name. Its length is found by scanning to the
     * zero byte, then the position is rewound to 0 so the name can be read in one bulk get. The
     * name is decoded with the platform default charset.
     */
    private void readHeader() {        
        int byteLength = 0;
        while (mapFile.get() != 0) {
            ++byteLength;
        }
        mapFile.position(0);
        byte[] bytes = new byte[byteLength];
        mapFile.get(bytes);
        mapFile.get();  // skip zero byte
        String name = new String(bytes);
        System.out.println(name);
        // The u4 after the name is the byte width of every id in the file.
        idLength = readU4();
        // Next comes an 8-byte timestamp, read as milliseconds since the epoch.
        long time = mapFile.getLong();
        Date date = new Date(time);
        System.out.println("timestamp=" + date.toString());
    }

    /**
     * Reads exactly length bytes as UTF-8 and moves the cursor past them. Every Java platform must
     * support UTF-8, so the catch only keeps the compiler satisfied.
     */
    private String readString(int length) {
        byte[] bytes = new byte[length];
        mapFile.get(bytes);
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            System.err.println("The impossible happened");
            e.printStackTrace(System.err);
            System.exit(1);
            return "fubar";
        }           
    }
    
    private String getString(long stringId) {
        String s = stringMap.get(stringId);
        return (s != null) ? s : "UNDEFINED STRING";
    }

    /**
     * Every top-level record starts with a u1 tag, a u4 time and a u4 body length. The fields of
     * each body are read in the order the format stores them.
     */
    private void readTag() {      
        char tag = readU1();
        int time = readU4();
        int length = readU4();

        // Output uses the spec labels with each entry value following an
        // equals sign.
        System.out.println("TAG time=" + time + " length=" + length);
        
        switch (tag) {
        // The body length counts the id as well as the text, so the text is length minus idLength
        // bytes. For example, a length of 12 with 8-byte ids leaves 4 bytes of text.
        case STRING_IN_UTF8:
            long stringId = readId();
            System.out.println("STRING_IN_UTF8 id=" + printStringId(stringId));
            String s = readString(length - idLength);
            System.out.println("value=" + s);
            // Saved so later records that refer to this string id can print its text. A string id
            // used before its record appears prints as undefined.
            stringMap.put(stringId, s);
            break;
        case LOAD_CLASS:
            int serial = readU4();
            long classId = readId();
            System.out.println("LOAD_CLASS serial=" + serial + " id=" + classId);
            System.out.println("stack-trace-serial=" + readU4());
            stringId = readId();
            String name = getString(stringId);
            System.out.println("class-name-string-id=" + printId(stringId) + ' ' + name);  
            // Maps the class object id to its name string. CLASS_DUMP, INSTANCE_DUMP and
            // OBJECT_ARRAY_DUMP use this map to label class ids.
            classToNameMap.put(classId, name);
            break;
        case UNLOAD_CLASS:
            System.out.println("UNLOAD_CLASS serial=" + readU4());
            break;
        case STACK_FRAME:
            System.out.println("STACK_FRAME id=" + printId());
            System.out.println("method-name-string-id=" + printStringId());
            System.out.println("method-sig-string-id=" + printStringId());
            System.out.println("source-file-name-string-id=" + printStringId());
            System.out.println("class-serial=" + readU4());
            System.out.println("line-number=" + readU4());
            break;
        case STACK_TRACE:
            System.out.println("STACK_TRACE serial=" + readU4());
            System.out.println("thread-serial=" + readU4());
            int numFrames = readU4();
            System.out.println("num-frames=" + numFrames);
            for (int i=0; i < numFrames; ++i) {
                System.out.println("frame-id=" + printId());
            }
            break;
        case ALLOC_SITES:
            System.out.println("ALLOC_SITES flags=" + toHex(readU2()));
            System.out.println("cutoff-ratio=" + mapFile.getFloat());
            System.out.println("total-live-bytes=" + readU4());
            System.out.println("total-live-instances=" + readU4());
            System.out.println("total-bytes-allocated=" + mapFile.getLong());  // maybe u8
            System.out.println("total-instances-allocated=" + mapFile.getLong());  // maybe u8
            int numSites = readU4();
            System.out.println("num-alloc-sites=" + numSites);
            for (int i=0; i < numSites; ++i) {
                System.out.println("  ALLOC_SITE array-type=" + readU1());  // just u1 ok?
                System.out.println("  class-serial=" + readU4());  // MAYBE CLASS-NAME???
                System.out.println("  stack-trace-serial=" + readU4());
                System.out.println("  num-live-bytes=" + readU4());
                System.out.println("  num-live-instances" + readU4());
                System.out.println("  num-bytes-allocated=" + readU4());
                System.out.println("  num-instances-allocated=" + readU4());
            }
            break;
        case HEAP_SUMMARY:
            System.out.println("HEAP_SUMMARY");
            System.out.println("total-live-bytes=" + readU4());
            System.out.println("total-live-instances=" + readU4());
            System.out.println("total-bytes-allocated=" + mapFile.getLong());  // maybe u8
            System.out.println("total-instances-allocated=" + mapFile.getLong());  // maybe u8
            break;
        case START_THREAD:
            System.out.println("START_THREAD serial=" + readU4());
            System.out.println("thread-object-id=" + printId());
            System.out.println("stack-trace-serial=" + readU4());
            System.out.println("thread-name-string-id=" + printStringId());
            System.out.println("thread-group-name-id=" + printStringId());
            System.out.println("thread-parent-group-name-id=" + printStringId());
            break;
        case END_THREAD:
            System.out.println("END_THREAD serial=" + readU4());
            break;
        // Both heap dump forms carry the same sub-record stream, so both go to readHeapDump with
        // the record's body length.
        case HEAP_DUMP:
            System.out.println("HEAP_DUMP length=" + length);
            readHeapDump(length);
            break;
        case CPU_SAMPLES:
            System.out.println("CPU_SAMPLES num-samples=" + readU4());  // yes, it should be u4, not id
            int numTraces = readU4();
            System.out.println("num-traces=" + numTraces);
            for (int i=0; i < numTraces; ++i) {
                System.out.println("  num-samples=" + readU4());
                System.out.println("  stack-trace-serial=" + readU4());
            }
            break;
        case CONTROL_SETTINGS:
            System.out.println("CONTROL_SETTINGS flags=" + readU4());
            // The depth is a u2 and is printed through printU2, so it shows as unsigned.
            System.out.println("stack-trace-depth=" + printU2());
            break;
        case HEAP_DUMP_SEGMENT:
            System.out.println("HEAP_DUMP_SEGMENT length=" + length);
            readHeapDump(length);
            break;
        case HEAP_DUMP_END:
            System.out.println("HEAP_DUMP_END");
            break;
        }    
    }

    private String printId() {
        return printId(readId());
    }
    
    /**
     * Looks up names saved by LOAD_CLASS records. An id with no such record prints as "UNDEFINED
     * CLASS NAME".
     */
    private String getClassName(long classId) {
        String s = classToNameMap.get(classId);
        return (s != null) ? s : "UNDEFINED CLASS NAME";
    }
    
    /**
     * Masking the char widens it to an int from 0 to 65535, so it prints as a number rather than
     * as a character. For example, 0xFFFF prints "65535".
     */
    private String printU2(char value) {
        return "" + (value & 0xffff);
    }
    private String printU2() {
        return printU2(readU2());
    }
        
    /**
     * The cursor already sits just past the record header, so end marks the last byte of this heap
     * dump body. Sub-records carry no length of their own, so each one must be parsed completely
     * for the next tag to line up.
     */
    private void readHeapDump(int length) {
        int end = mapFile.position() + length;
        while (mapFile.position() < end) {
            int tag = readU1() & 0xff;  // keep unsigned for case vs 255
            switch (tag) {
            case ROOT_JNI_GLOBAL:
                System.out.println("ROOT_JNI_GLOBAL id=" + printId());
                System.out.println("JNI-global-id=" + printId());
                break;
            case ROOT_JNI_LOCAL:
                System.out.println("ROOT_JNI_LOCAL id=" + printId());
                System.out.println("thread-serial=" + readU4());
                System.out.println("frame-num-in-stack-trace=" + readU4());
                break;
            case ROOT_JAVA_FRAME:
                System.out.println("ROOT_JAVA_FRAME id=" + printId());
                System.out.println("thread-serial=" + readU4());
                System.out.println("frame-num-in-stack-trace=" + readU4());
                break;
            case ROOT_NATIVE_STACK:
                System.out.println("ROOT_NATIVE_STACK id=" + printId());  
                System.out.println("thread-serial=" + readU4());
                break;
            case ROOT_STICKY_CLASS:
                System.out.println("ROOT_STICKY_CLASS id=" + printId());
                break;
            case ROOT_THREAD_BLOCK:
                System.out.println("ROOT_THREAD_BLOCK id=" + printId());  
                System.out.println("thread-serial=" + readU4());
                break;
            case ROOT_MONITOR_USED:
                System.out.println("ROOT_MONITOR_USED id=" + printId());
                break;
            case ROOT_THREAD_OBJECT:
                System.out.println("ROOT_THREAD_OBJECT id=" + printId());
                System.out.println("thread-serial=" + readU4());
                System.out.println("stack-trace-serial=" + readU4());
                break;
            case ROOT_UNKNOWN:
                System.out.println("ROOT_UNKNOWN id=" + printId());
                break;
            // A class dump lists constant pool entries (u2 index, u1 type, value), static fields
            // (name id, type, value), and instance fields (name id and type only). Only the
            // instance field layout is kept, in classMap, so that INSTANCE_DUMP can decode values
            // later.
            case CLASS_DUMP:
                long classId = readId();
                String name = getClassName(classId);
                System.out.println("CLASS_DUMP class-object-id=" + printId(classId) + ' ' + name);
                System.out.println("stack-trace-serial=" + readU4());
                long superClassId = readId();
                System.out.println("super-class-object-id=" + printId(superClassId) + ' ' + getClassName(superClassId));
                System.out.println("class-loader-object-id=" + printId());
                System.out.println("signers-object-id=" + printId());
                System.out.println("protection-domain-object-id=" + printId());
                System.out.println("reserved1=" + printId());
                System.out.println("reserved2=" + printId());
                System.out.println("instance-size=" + readU4());
                char cpSize = readU2();
                System.out.println("size-of-constant-pool=" + printU2(cpSize));
                for (int i=0; i < cpSize; ++i) {
                    System.out.println("  index=" + printU2());
                    char entryType = readU1();
                    System.out.println("  " + printValue(entryType));
                }
                char numStatic = readU2();
                System.out.println("num-static-fields=" + printU2(numStatic));
                for (int i=0; i < numStatic; ++i) {
                    System.out.println("  static-field-name-string-id=" + printStringId());
                    char entryType = readU1();
                    System.out.println("  " + printValue(entryType));
                }
                char numInstance = readU2();
                System.out.println("num-instance-fields=" + printU2(numInstance));
                ArrayList<Byte> types = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                for (int i=0; i < numInstance; ++i) {
                    long nameStringId = readId();
                    String fieldName = getString(nameStringId);
                    System.out.println("  instance-field-name-string-id=" + printId(nameStringId) + ' ' + fieldName);
                    char entryType = readU1();
                    System.out.println("  type=" + printType(entryType));
                    names.add(fieldName);
                    types.add((byte)entryType);
                }
                // ArrayList<Byte> cannot be turned straight into a byte[], so the types are copied
                // into one by hand. They stay in the same order as names.
                byte[] typeBytes = new byte[types.size()];
                for (int i=0; i < types.size(); ++i) {
                    typeBytes[i] = types.get(i);
                }
                classMap.put(classId, new ClassInfo(superClassId, 
                        names.toArray(new String[names.size()]),typeBytes));
                break;
            case INSTANCE_DUMP:
                System.out.println("INSTANCE_DUMP id=" + printId());
                System.out.println("stack-trace-serial=" + readU4());
                classId = readId();
                System.out.println("class-object-id=" + printId(classId) + ' ' + getClassName(classId));
                int numBytes = readU4();
                System.out.println("num-field-bytes=" + numBytes);
                // Field values can only be decoded if this class's CLASS_DUMP came earlier in the
                // file. Otherwise the whole num-field-bytes block is skipped to stay aligned.
                ClassInfo classInfo = classMap.get(classId);
                if (classInfo == null) {
                    System.out.println("UNDEFINED CLASS cannot interpret fields");
                    skip(numBytes);
                } else {
                    int start = mapFile.position();
                    // If an ancestor's layout is unknown, the bytes not yet read are skipped. For
                    // example, with 24 field bytes of which 8 were read before the missing
                    // superclass, the cursor skips 16. When every field is read, the cursor is
                    // already at the end of the block.
                    if (!readFields(classInfo)) {
                        // We skipped a superclass because it was unknown
                        skip(numBytes - (mapFile.position() - start));
                    }
                }
                break;
            case OBJECT_ARRAY_DUMP:
                System.out.println("OBJECT_ARRAY_DUMP id=" + printId());
                System.out.println("stack-trace-serial=" + readU4());
                int numElements = readU4();
                System.out.println("number-of-elements=" + numElements);
                classId = readId();
                System.out.println("element-class-id=" + printId(classId) + ' ' + getClassName(classId));
                // Each element is a single id, so the loop reads numElements ids of idLength bytes
                // each.
                for (int i=0; i < numElements; ++i) {
                    System.out.println("  [" + i + "] " + printId());
                }
                break;
            case PRIMITIVE_ARRAY_DUMP:
                System.out.println("PRIMITIVE_ARRAY_DUMP id=" + printId());
                System.out.println("stack-trace-serial=" + readU4());
                numElements = readU4();
                System.out.println("number-of-elements=" + numElements);
                // All elements share this one type code. It decides how many bytes printValueOnly
                // reads for each element.
                char elementType = readU1();
                System.out.println("element-type=" + printType(elementType));
                for (int i=0; i < numElements; ++i) {
                    System.out.println("  [" + i + "] " + printValueOnly(elementType));
                }
                break;
            // An unknown sub-record tag gives no way to know its size, so parsing cannot go on and
            // the program exits with status 1.
            default:
                System.err.println("UNKNOWN HEAP TAG " + tag);
                System.exit(1);
            }
        }
    }
    
    
    /**
     * The L suffix marks the text as a long value.
     */
    private String toHex(long value) {
        return "0x" + Long.toHexString(value) + "L";
    }

    private String toHex(int value) {
        return "0x" + Integer.toHexString(value);
    }

    /**
     * Masking clears sign extension, so a byte of -1 prints as 0xff instead of 0xffffffff.
     */
    private String toHex(byte value) {
        // clear sign extension
        return "0x" + Integer.toHexString(value & 0xff);
    }

    private String toHex(short value) {
        // clear sign extension
        return "0x" + Integer.toHexString(value & 0xffff);
    }
    
    /**
     * Turns a basic type code into its name without reading from the buffer. An unknown code is
     * written to both stdout and stderr, so it shows in the dump as well as on the console, and
     * then the program exits with status 1.
     */
    private String printType(char entryType) {
        switch (entryType) {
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
        }
        System.out.println("UNKNOWN TYPE " + entryType);
        System.err.println("UNKNOWN TYPE " + entryType);
        System.exit(1);
        return "fubar";
    }
    
    /**
     * Reads one value whose width comes from the type code: an id for objects, 1 byte for boolean
     * and byte, 2 for char and short, 4 for float and int, and 8 for double and long. The text is
     * prefixed with the type name. A char passed to toHex widens to the int overload.
     */
    private String printValue(char entryType) {
        switch (entryType) {
        case OBJECT_TYPE:
            return "object=" + printId();
        case BOOLEAN_TYPE:
            // Any nonzero byte prints as true.
            return "boolean=" + ((mapFile.get() == 0) ? "false" : "true");
        case CHAR_TYPE:
            char charValue = mapFile.getChar();
            return "char='" + charValue + "' " + toHex(charValue);
        case FLOAT_TYPE:
            return "float=" + mapFile.getFloat();
        case DOUBLE_TYPE:
            return "double=" + mapFile.getDouble();
        case BYTE_TYPE:
            byte byteValue = mapFile.get();
            return "byte=" + byteValue + ' ' + toHex(byteValue);
        case SHORT_TYPE:
            short shortValue = mapFile.getShort();
            return "short=" + shortValue + ' ' + toHex(shortValue);
        case INT_TYPE:
            int intValue = mapFile.getInt();
            return "int=" + intValue + ' ' + toHex(intValue);
        case LONG_TYPE:
            long longValue = mapFile.getLong();
            return "long=" + longValue + 'L' + ' ' + toHex(longValue);
        }
        System.out.println("UNKNOWN VALUE TYPE " + entryType);
        System.err.println("UNKNOWN VALUE TYPE " + entryType);
        System.exit(1);
        return "fubar";
    }
    
    /**
     * Reads the same widths as printValue but leaves out the type name prefix. Array elements use
     * it because their type is printed once for the whole array.
     */
    private String printValueOnly(char entryType) {
        switch (entryType) {
        case OBJECT_TYPE:
            return printId();
        case BOOLEAN_TYPE:
            return (mapFile.get() == 0) ? "false" : "true";
        case CHAR_TYPE:
            char charValue = mapFile.getChar();
            return "'" + charValue + "' " + toHex(charValue);
        case FLOAT_TYPE:
            return "" + mapFile.getFloat();
        case DOUBLE_TYPE:
            return "" + mapFile.getDouble();
        case BYTE_TYPE:
            byte byteValue = mapFile.get();
            return "" + byteValue + ' ' + toHex(byteValue);
        case SHORT_TYPE:
            short shortValue = mapFile.getShort();
            return "" + shortValue + ' ' + toHex(shortValue);
        case INT_TYPE:
            int intValue = mapFile.getInt();
            return "" + intValue + ' ' + toHex(intValue);
        case LONG_TYPE:
            long longValue = mapFile.getLong();
            return "" + longValue + 'L' + ' ' + toHex(longValue);
        }
        System.out.println("UNKNOWN VALUE TYPE " + entryType);
        System.exit(1);
        return "fubar";
    }

    /*
     * Skip a number of bytes in the binary file.
     */
    private void skip(int numBytes) {
        // Moves the cursor forward without reading, which keeps later reads aligned past data that
        // cannot be decoded.
        mapFile.position(mapFile.position() + numBytes);
    }
    
    /*
     * Loop over a single class info and then its parent.
     * Return true if all fields processed, else false if skipped a superclass.
     */
    private boolean readFields(ClassInfo info) {
       // The class's own fields are read first, then each ancestor's in turn up the superclass
       // chain, and the bytes are consumed in that order. fieldNames and fieldTypes are parallel
       // arrays, so index i gives both the name and the type of one field.
       for (int i=0; i < info.fieldNames.length; ++i) {
           System.out.println("  " + info.fieldNames[i] + ' ' + printValue((char)info.fieldTypes[i]));
        }
        // A superclass id of 0 ends the chain with every field read. A nonzero id with no saved
        // layout stops there and returns false, so the caller skips whatever remains.
        if (info.superClassId != 0) {
            ClassInfo pinfo = classMap.get(info.superClassId);
            if (pinfo == null) {
                System.out.println("UNDEFINED SUPERCLASS "
                        + printId(info.superClassId) + " skipping remaining fields");
            } else {
                return readFields(pinfo);
            }
            return false;
        }
        return true;
    }

    /**
     * Holds one class's superclass id and its instance field layout, as recorded from CLASS_DUMP.
     */
    private static class ClassInfo {
        public ClassInfo(long superClassId, String[] fieldNames, byte[] fieldTypes) {
            this.superClassId = superClassId;
            this.fieldNames = fieldNames;
            this.fieldTypes = fieldTypes;
        }
        
        long superClassId;
        String[] fieldNames;
        byte[] fieldTypes;
    }
    
    /**
     * Maps each string id to its text, filled by STRING_IN_UTF8 records.
     */
    HashMap<Long, String> stringMap = new HashMap<>();
    /**
     * Maps each class object id to its name, filled by LOAD_CLASS records.
     */
    HashMap<Long, String> classToNameMap = new HashMap<>();
    /**
     * Maps each class object id to its instance field layout, filled by CLASS_DUMP records.
     */
    HashMap<Long, ClassInfo> classMap = new HashMap<>();
    
    /**
     * Set once by main before dump runs.
     */
    static String filePath;
    long fileSize;
    /**
     * The single shared cursor over the file. Every read helper moves it forward.
     */
    MappedByteBuffer mapFile;
    
    // Length of id value.
    int idLength;
}
