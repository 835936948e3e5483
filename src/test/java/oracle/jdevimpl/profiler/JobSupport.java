package oracle.jdevimpl.profiler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the programs as a user does, and writes their input files.
 */
public class JobSupport {

    /** What a program gave back. */
    public static class Result {
        public int exit;
        public String out;
        public String err;
    }

    /** Runs java -cp target/classes MAIN ARGS in a new JVM. */
    public static Result run(String mainClass, String... args)
        throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/classes", mainClass));
        cmd.addAll(Arrays.asList(args));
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
        out.writeBytes("JAVA PROFILE 1.0.2");
        out.writeByte(0);
        out.writeInt(8);
        out.writeLong(1700000000000L);
        String[] strings = {"java/lang/Object", "java/lang/Class", "A", "next",
                            "main", "()V", "A.java", "COUNT"};
        for (int i = 0; i < strings.length; i++) {
            byte[] text = strings[i].getBytes(StandardCharsets.UTF_8);
            record(out, 0x01, 8 + text.length);
            out.writeLong(i + 1);
            out.write(text);
        }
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
        record(out, 0x05, 20);
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(1);
        out.writeLong(0x10);

        record(out, 0x1c, 9 + 2 * 71 + 104 + 2 * 33);
        out.writeByte(0xff);
        out.writeLong(0x1000);
        classDump(out, 0x100, 0);
        out.writeInt(0);
        out.writeShort(0);
        classDump(out, 0x200, 0x100);
        out.writeInt(0);
        out.writeShort(0);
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
        record(out, 0x2c, 0);
        out.close();
        return file;
    }

    private static void record(DataOutputStream out, int tag, int length) throws IOException {
        out.writeByte(tag);
        out.writeInt(0);
        out.writeInt(length);
    }

    /** Class dump up to its constant pool; 65 bytes. */
    private static void classDump(DataOutputStream out, long id, long superId) throws IOException {
        out.writeByte(0x20);
        out.writeLong(id);
        out.writeInt(1);
        out.writeLong(superId);
        for (int i = 0; i < 5; i++) {
            out.writeLong(0);
        }
        out.writeInt(superId == 0 ? 0 : 8);
    }

    private static void instanceDump(DataOutputStream out, long id, long next) throws IOException {
        out.writeByte(0x21);
        out.writeLong(id);
        out.writeInt(1);
        out.writeLong(0x300);
        out.writeInt(8);
        out.writeLong(next);
    }
}
