/*
 * Runs the hprof tools on the file that JobSupport.smallHprof writes and checks what they print,
 * what HprofConverter writes and how they fail. HprofDump, HprofFileDumper, HprofConverter and the
 * failure cases each start a separate JVM through JobSupport.run. HprofInput.read is called in
 * this JVM instead. Each test writes into the per-test dir.
 */
package oracle.jdevimpl.profiler.hprof;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdevimpl.profiler.JobSupport;
import oracle.jdevimpl.profiler.JobSupport.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HprofJobsTest {

    @TempDir
    Path dir;

    @Test
    void hprofDumpPrintsHeaderAndEveryRecord() throws Exception {
        Result r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofDump",
                                  JobSupport.smallHprof(dir.resolve("a.hprof")).toString());
        assertEquals(0, r.exit, r.err);
        // identifier-size comes from the int 8 after the header string; the timestamp's value is
        // not checked.
        assertTrue(r.out.startsWith("JAVA PROFILE 1.0.2\nidentifier-size=8\ntimestamp="), r.out);
        // the constant-pool entry, then the records after it
        assertTrue(r.out.contains("  index=7\n  type=object\n  value=0x1001\n"
                                  + "num-static-fields=1\n"), r.out);
        // a1's instance dump and its next field, which points at a2, are checked as separate
        // lines.
        assertTrue(r.out.contains("INSTANCE_DUMP id=0x1000\n"), r.out);
        assertTrue(r.out.contains("  next=0x1001\n"), r.out);
        assertTrue(r.out.contains("frame-id=0x10\n"), r.out);
        assertTrue(r.out.contains("ROOT_UNKNOWN id=0x1000\n"), r.out);
        // HEAP_DUMP_END is the last record smallHprof writes, so nothing may be printed after it.
        assertTrue(r.out.endsWith("HEAP_DUMP_END\n"), r.out);
    }

    @Test
    void hprofFileDumperPrintsEveryRecord() throws Exception {
        Result r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofFileDumper",
                                  JobSupport.smallHprof(dir.resolve("a.hprof")).toString());
        assertEquals(0, r.exit, r.err);
        // The last string record, COUNT, must be followed directly by the first LOAD_CLASS header,
        // with time 0 and body length 24.
        assertTrue(r.out.contains("value=COUNT\nTAG time=0 length=24\n"), r.out);
        assertTrue(r.out.contains("num-frames=1\nframe-id=0x10\n"), r.out);
        assertTrue(r.out.contains("ROOT_UNKNOWN id=0x1000\n"), r.out);
        // Class A's constant-pool entry 7 and a1's next field, in this tool's wording.
        assertTrue(r.out.contains("  index=7\n  object=0x1001\n"), r.out);
        assertTrue(r.out.contains("  next object=0x1001\n"), r.out);
        assertTrue(r.out.endsWith("HEAP_DUMP_END\n"), r.out);
    }

    @Test
    void hprofConverterWritesOneEventPerReference() throws Exception {
        Path hprof = JobSupport.smallHprof(dir.resolve("a.hprof"));
        // The output name snap lies in a directory named v1.2, and the asserts expect snap.opr and
        // snap_1.opi there.
        Path out = Files.createDirectory(dir.resolve("v1.2"));
        Result r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofConverter",
                                  hprof.toString(), out.resolve("snap").toString());
        assertEquals(0, r.exit, r.err);
        assertTrue(Files.readString(out.resolve("snap.opr"), java.nio.charset.StandardCharsets.ISO_8859_1)
                   .startsWith("OJPR"));

        // classes: Class (1,1), Object (1,2), A (1,3); a1 (3,1), a2 (3,2)
        List<String> refs = new ArrayList<String>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(out.resolve("snap_1.opi").toFile()))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            assertArrayEquals(new byte[] {'O', 'J', 'P', 'I'}, magic);
            assertEquals(3, in.readInt());
            // Reads every reference event and drops its size. The loop ends on the first other
            // byte, which it consumes, so the catalog's ints come next.
            for (int code = in.read(); code == 19; code = in.read()) {
                long from = in.readLong();
                long to = in.readLong();
                in.readLong();
                refs.add((from >> 32) + "," + (int)from + ">" + (to >> 32) + "," + (int)to
                         + " " + in.readByte() + " " + in.readInt());
            }
            // The catalog holds 2, then 5 objects (three classes plus a1 and a2) and the reference
            // count, then the -13, 13 trailer, then end of file.
            assertEquals(2, in.readInt());
            assertEquals(5, in.readInt());          // objects
            assertEquals(refs.size(), in.readInt()); // references
            assertEquals(-13, in.readInt());
            assertEquals(13, in.readInt());
            assertEquals(-1, in.read());
        }
        // Traced from smallHprof: the root to a1 (27); Class and A to their superclass Object
        // (10); A to a2 through constant-pool index 7 (9); a1's next to a2 (2, index 1); and each
        // instance to A (1). a2's null next and the int COUNT yield no reference.
        assertEquals(List.of("0,0>3,1 27 -1",
                             "1,1>1,2 10 -1",
                             "1,3>1,2 10 -1", "1,3>3,2 9 7",
                             "3,1>3,2 2 1", "3,1>1,3 1 -1",
                             "3,2>1,3 1 -1"), refs);
    }

    @Test
    void hprofInputReadsADumpIntoOprAndOpiWithoutAProcess() throws Exception {
        new HprofInput().read(JobSupport.smallHprof(dir.resolve("a.hprof")).toString(),
                              dir.resolve("in.opr").toString());
        // The names come back with dots, though smallHprof wrote them with slashes.
        assertEquals(Map.of("java.lang.Class", 1, "java.lang.Object", 2, "A", 3),
                     JobSupport.readOprClasses(dir.resolve("in.opr")));
        byte[] opi = Files.readAllBytes(dir.resolve("in_1.opi"));
        // Offset 8 is the four magic bytes plus the int version, so no event precedes the catalog.
        assertEquals(33, opi[8]); // the catalog, after the header
    }

    @Test
    void missingFilesAndWrongArgumentsGiveTheirMessagesAndExitCodes() throws Exception {
        // Each tool fails in its own way. With no argument HprofDump prints usage to stdout and
        // exits 0. The dumpers print File not found to stderr but with different codes.
        // HprofConverter given one argument prints usage, and HprofInput prints the exception's
        // class name.
        String missing = dir.resolve("missing.hprof").toString();
        Result r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofDump");
        assertEquals(0, r.exit);
        assertTrue(r.out.startsWith("Usage: "), r.out);
        r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofDump", missing);
        assertEquals(255, r.exit);
        assertEquals("File not found: " + missing + "\n", r.err);
        r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofFileDumper", missing);
        assertEquals(1, r.exit);
        assertEquals("File not found: " + missing + "\n", r.err);
        r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofConverter", missing);
        assertEquals(255, r.exit);
        assertTrue(r.err.startsWith("Usage: "), r.err);
        r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofInput", missing,
                           dir.resolve("out.opr").toString());
        assertEquals(254, r.exit);
        assertTrue(r.err.startsWith("java.io.FileNotFoundException"), r.err);
    }
}
