/*
 * Helpers for the job tests. run starts a tool's main class in a fresh JVM and keeps its exit code
 * and both output streams. smallHprof and writeOpi build input files byte by byte, and readOpd and
 * readOprClasses read checked values back out of the tools' output files. dominators recomputes
 * immediate dominators from the text graph that Process prints, so Process's own answer can be
 * compared with it. The methods share no state, and each opens and closes its own files. The byte
 * layouts written here follow the event layout that Events.readEvents decodes and the -length,
 * length trailer that Catalog.writeLength writes, so a change to either format must be made here
 * too.
 */
package oracle.jdevimpl.profiler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the programs as a user does, and writes their input files.
 */
public class JobSupport {

    /** What a program gave back. */
    public static class Result {
        /**
         * Exit status of the child JVM, as waitFor returns it.
         */
        public int exit;
        /**
         * Both streams are decoded as ISO-8859-1, so each byte becomes one char and no output can
         * fail to decode.
         */
        public String out;
        public String err;
    }

    /** Runs java -cp target/classes MAIN ARGS in a new JVM. */
    public static Result run(String mainClass, String... args)
        throws IOException, InterruptedException {
        // The launcher comes from this JVM's java.home. The class path target/classes is relative,
        // so it resolves only when the tests run from the directory that holds target.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/classes", mainClass));
        cmd.addAll(Arrays.asList(args));
        // Output goes to temp files rather than pipes, so the child never stalls on an unread pipe
        // while waitFor waits. The finally removes the files even when start or waitFor throws.
        File out = File.createTempFile("job", ".out");
        File err = File.createTempFile("job", ".err");
        try {
            java.lang.Process p = new ProcessBuilder(cmd)
                .redirectOutput(out).redirectError(err).start();
            Result result = new Result();
            result.exit = p.waitFor();
            result.out = Files.readString(out.toPath(), StandardCharsets.ISO_8859_1);
            result.err = Files.readString(err.toPath(), StandardCharsets.ISO_8859_1);
            return result;
        } finally {
            out.delete();
            err.delete();
        }
    }

    /**
     * Writes a small HPROF file with 8-byte ids: classes java/lang/Object,
     * java/lang/Class and A (extends Object; constant-pool entry 7 holding
     * a2, static int COUNT=42, instance field next), a stack trace of one
     * frame 0x10, a ROOT_UNKNOWN for a1 and instances a1 (0x1000, next=a2)
     * and a2 (0x1001, next=null).
     */
    public static Path smallHprof(Path file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()));
        // Header: the format string with its NUL terminator, identifier size 8 and a millisecond
        // timestamp.
        out.writeBytes("JAVA PROFILE 1.0.2");
        out.writeByte(0);
        out.writeInt(8);
        out.writeLong(1700000000000L);
        // Each string's id is its position + 1: Object=1, Class=2, A=3, next=4, main=5, ()V=6,
        // A.java=7, COUNT=8. The records below refer to the strings by these numbers.
        String[] strings = {"java/lang/Object", "java/lang/Class", "A", "next",
                            "main", "()V", "A.java", "COUNT"};
        for (int i = 0; i < strings.length; i++) {
            byte[] text = strings[i].getBytes(StandardCharsets.UTF_8);
            record(out, 0x01, 8 + text.length);
            out.writeLong(i + 1);
            out.write(text);
        }
        // LOAD_CLASS records of 4+8+4+8=24 bytes each: serial i, class id i*0x100, stack serial 1
        // and name string i. So 0x100 is java/lang/Object, 0x200 is java/lang/Class and 0x300 is
        // A.
        for (int i = 1; i <= 3; i++) {
            record(out, 0x02, 24);
            out.writeInt(i);
            out.writeLong(i * 0x100);
            out.writeInt(1);
            out.writeLong(i);
        }
        record(out, 0x04, 40);
        out.writeLong(0x10);
        out.writeLong(5);
        out.writeLong(6);
        out.writeLong(7);
        out.writeInt(3);
        out.writeInt(7);
        // Stack trace serial 1 on thread serial 1, holding its one frame 0x10, in 4+4+4+8=20
        // bytes.
        record(out, 0x05, 20);
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(1);
        out.writeLong(0x10);

        // The segment length is summed from its parts: the 9-byte ROOT_UNKNOWN, Object and Class
        // at 71 each (a 65-byte class dump plus 6 bytes of zero counts), A at 104 and two 33-byte
        // instance dumps. A wrong sum shifts every later record.
        record(out, 0x1c, 9 + 2 * 71 + 104 + 2 * 33);
        out.writeByte(0xff);
        out.writeLong(0x1000);
        classDump(out, 0x100, 0);
        // One int 0 covers the constant-pool and static-field counts, which are two shorts; the
        // short 0 is the instance-field count.
        out.writeInt(0);
        out.writeShort(0);
        classDump(out, 0x200, 0x100);
        out.writeInt(0);
        out.writeShort(0);
        // A takes 65 bytes, plus a constant pool of 2+11 (index 7, type 2 object, id 0x1001), plus
        // statics of 2+13 (name 8 COUNT, type 10 int, value 42), plus instance fields of 2+9 (name
        // 4 next, type 2), for a total of 104.
        classDump(out, 0x300, 0x100);
        out.writeShort(1);
        out.writeShort(7);
        out.writeByte(2);
        out.writeLong(0x1001);
        out.writeShort(1);
        out.writeLong(8);
        out.writeByte(10);
        out.writeInt(42);
        out.writeShort(1);
        out.writeLong(4);
        out.writeByte(2);
        instanceDump(out, 0x1000, 0x1001);
        instanceDump(out, 0x1001, 0);
        // A HEAP_DUMP_END record with an empty body closes the dump.
        record(out, 0x2c, 0);
        out.close();
        return file;
    }

    /**
     * Record header: the tag, time offset 0 and body length. The length must equal the number of
     * bytes written after it.
     */
    private static void record(DataOutputStream out, int tag, int length) throws IOException {
        out.writeByte(tag);
        out.writeInt(0);
        out.writeInt(length);
    }

    /** Class dump up to its constant pool; 65 bytes. */
    private static void classDump(DataOutputStream out, long id, long superId) throws IOException {
        // 1+8+4+8+5*8+4=65 bytes: tag, id, stack serial, super id, five zero ids and the instance
        // size. The size is 0 for the class without a super and 8 otherwise.
        out.writeByte(0x20);
        out.writeLong(id);
        out.writeInt(1);
        out.writeLong(superId);
        for (int i = 0; i < 5; i++) {
            out.writeLong(0);
        }
        out.writeInt(superId == 0 ? 0 : 8);
    }

    /**
     * 1+8+4+8+4+8=33 bytes: tag, id, stack serial, class A (0x300), 8 bytes of field data and the
     * id held in next.
     */
    private static void instanceDump(DataOutputStream out, long id, long next) throws IOException {
        out.writeByte(0x21);
        out.writeLong(id);
        out.writeInt(1);
        out.writeLong(0x300);
        out.writeInt(8);
        out.writeLong(next);
    }

    /** An object of an .opd file. */
    public static class OpdObject {
        public long size;
        public long dominatedNum;
        public long dominatedSize;
        /** "class,object kind index" per reference */
        public List<String> refs = new ArrayList<String>();
        /** "class,object" */
        public String dom;
    }

    /** Reads the objects of an .opd file, keyed "class,object", through its catalogs. */
    public static Map<String, OpdObject> readOpd(Path file) throws IOException {
        // The file ends with the catalog, then -length and length. The last int gives the length,
        // and limit - 8 - length is where the catalog starts; the catalog's first int is skipped.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file));
        Map<String, OpdObject> objects = new HashMap<String, OpdObject>();
        int catalogLength = in.getInt(in.limit() - 4);
        in.position(in.limit() - 8 - catalogLength + 4);
        // Each class entry is a class ID and the absolute offset of its section. The object list
        // starts 4 + 4*8 bytes into that section, as a count followed by pairs of object ID and
        // offset. Duplicates share the bytes but keep their own positions, so in, cls and obj each
        // walk their own part.
        for (int numClasses = in.getInt(); numClasses > 0; numClasses--) {
            int classID = in.getInt();
            ByteBuffer cls = in.duplicate().position((int)in.getLong());
            cls.position(cls.position() + 4 + 4 * 8);
            for (int n = cls.getInt(); n > 0; n--) {
                int objectID = cls.getInt();
                // Each object record is read 12 bytes past its offset. It holds the size, the
                // dominated count and size, the references, the predecessors (skipped at 8 bytes
                // each) and then the dominator's class and object.
                ByteBuffer obj = in.duplicate().position((int)cls.getLong() + 12);
                OpdObject o = new OpdObject();
                o.size = obj.getLong();
                o.dominatedNum = obj.getLong();
                o.dominatedSize = obj.getLong();
                for (int r = obj.getInt(); r > 0; r--) {
                    o.refs.add(obj.getInt() + "," + obj.getInt() + " " + obj.getInt() + " " + obj.getInt());
                }
                int preds = obj.getInt();
                obj.position(obj.position() + 8 * preds);
                o.dom = obj.getInt() + "," + obj.getInt();
                objects.put(classID + "," + objectID, o);
            }
        }
        return objects;
    }

    /** Reads the class names of an .opr file, with their class IDs. */
    public static Map<String, Integer> readOprClasses(Path file) throws IOException {
        // The fixed prefix is skipped by byte count, so these counts must match the .opr writer
        // exactly.
        Map<String, Integer> classes = new HashMap<String, Integer>();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            in.skipBytes(4 + 4 + 1 + 4 + 8 + 1); // magic, version, use case start
            // This byte is consumed whether or not it is 21; only with 21 is the extra block read
            // past.
            if (in.read() == 21) { // HprofConverter names the .opi
                in.readInt();
                in.readUTF();
                in.skipBytes(1 + 4 + 1 + 1);
            }
            in.skipBytes(8 + 1 + 1); // duration, dashboard, field dictionary
            // Class entries carry code 2 or 3. The loop stops at the first other code or at end of
            // file (-1). Code 3 entries add no name, and a repeated name keeps the last class ID
            // put.
            for (int code = in.read(); code == 2 || code == 3; code = in.read()) {
                int classID = in.readInt();
                if (code == 3) {
                    in.readInt();
                    in.readUTF();
                } else {
                    classes.put(in.readUTF(), classID);
                    in.readUTF();
                    in.skipBytes(13);
                }
            }
        }
        return classes;
    }

    /**
     * Writes an .opi file: OJPI version 3, the events and the catalog, or
     * with no header, the events alone. An event is {19, fromClass,
     * fromObject, toClass, toObject, size, kind, index}, {20, oldID,
     * newClassID, newObjectID} or any other code alone.
     */
    public static Path writeOpi(Path file, boolean header, int[]... events) throws IOException {
        // With header false the file holds only the event bytes, with neither magic nor catalog.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()));
        if (header) {
            out.writeBytes("OJPI");
            out.writeInt(3);
        }
        for (int[] e : events) {
            out.writeByte(e[0]);
            // The class goes in the high and the object in the low 32 bits of each long, which are
            // the shifts Events.readEvents undoes. Object IDs must not be negative: the int is
            // sign-extended before the OR and would fill the class half.
            if (e[0] == 19) {
                out.writeLong((long)e[1] << 32 | e[2]);
                out.writeLong((long)e[3] << 32 | e[4]);
                out.writeLong(e[5]);
                out.writeByte(e[6]);
                out.writeInt(e[7]);
            } else if (e[0] == 20) {
                out.writeInt(e[1]);
                out.writeInt(e[2]);
                out.writeInt(e[3]);
            }
        }
        // A 13-byte catalog: code 33 and three ints, namely 2, an object count of 0 and the number
        // of event arrays as the reference count. Then -13 and 13 follow, as Catalog.writeLength
        // writes them.
        if (header) {
            out.writeByte(33);
            out.writeInt(2);
            out.writeInt(0);
            out.writeInt(events.length);
            out.writeInt(-13);
            out.writeInt(13);
        }
        out.close();
        return file;
    }

    /**
     * Immediate dominators of the graph that Process -graph printed, by the
     * iterative algorithm of Cooper, Harvey and Kennedy: "NODE DOMINATOR"
     * per node, the root (1) its own dominator, 0 for a node the root
     * doesn't reach.
     */
    public static List<String> dominators(String graph) {
        // Lines before the one starting "p " are skipped, and its second token is the node count
        // n. Every later line is read as an edge whose tokens 1 and 2 are source and target, so
        // nodes are 1..n and index 0 stays unused.
        String[] lines = graph.split("\n");
        int first = 0;
        while (!lines[first].startsWith("p ")) {
            first++;
        }
        int n = Integer.parseInt(lines[first].split(" ")[1]);
        List<List<Integer>> succ = new ArrayList<List<Integer>>();
        List<List<Integer>> pred = new ArrayList<List<Integer>>();
        for (int i = 0; i <= n; i++) {
            succ.add(new ArrayList<Integer>());
            pred.add(new ArrayList<Integer>());
        }
        for (int i = first + 1; i < lines.length; i++) {
            String[] edge = lines[i].split(" ");
            succ.get(Integer.parseInt(edge[1])).add(Integer.parseInt(edge[2]));
            pred.get(Integer.parseInt(edge[2])).add(Integer.parseInt(edge[1]));
        }
        // reverse postorder from the root
        int[] order = new int[n + 1];
        int[] rpo = new int[n + 1];
        int count = 0;
        // Iterative depth-first search from node 1. next[v] counts the successors of v already
        // tried, and v is appended to order once they run out. So order is a postorder with the
        // root last.
        int[] stack = new int[n + 1];
        int[] next = new int[n + 1];
        boolean[] seen = new boolean[n + 1];
        int sp = 0;
        stack[sp++] = 1;
        seen[1] = true;
        while (sp > 0) {
            int v = stack[sp - 1];
            if (next[v] < succ.get(v).size()) {
                int w = succ.get(v).get(next[v]++);
                if (!seen[w]) {
                    seen[w] = true;
                    stack[sp++] = w;
                }
            } else {
                sp--;
                order[count++] = v;
            }
        }
        // rpo numbers the reached nodes from 1 at the root upward. Nodes the root does not reach
        // never enter order and keep rpo 0 and idom 0.
        for (int i = 0; i < count; i++) {
            rpo[order[i]] = count - i;
        }
        int[] idom = new int[n + 1];
        idom[1] = 1;
        // Passes run over the nodes in reverse postorder, skipping the root at order[count-1],
        // until one pass changes no idom.
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = count - 2; i >= 0; i--) {
                int v = order[i];
                int d = 0;
                for (int p : pred.get(v)) {
                    // A predecessor with idom 0 is either unreached or not yet set in this pass.
                    // Skipping it lets the first pass start from the root alone.
                    if (idom[p] == 0) {
                        continue;
                    }
                    int a = p;
                    int b = d;
                    // d = 0 means no predecessor has been taken yet, so the first one is used as
                    // is. Otherwise both fingers climb their idom chains, always moving the one
                    // with the higher rpo, until they meet at the common dominator.
                    while (b != 0 && a != b) {
                        while (rpo[a] > rpo[b]) {
                            a = idom[a];
                        }
                        while (rpo[b] > rpo[a]) {
                            b = idom[b];
                        }
                    }
                    d = a;
                }
                // For r>a r>b a>c b>c c>d d>a numbered 1..5, order is 5,4,2,3,1. The first pass
                // gives 2, 3 and 4 dominator 1 and 5 dominator 4, and the second pass changes
                // nothing, so the result is 1 1, 2 1, 3 1, 4 1, 5 4.
                if (idom[v] != d) {
                    idom[v] = d;
                    changed = true;
                }
            }
        }
        List<String> result = new ArrayList<String>();
        for (int v = 1; v <= n; v++) {
            result.add(v + " " + idom[v]);
        }
        return result;
    }
}
