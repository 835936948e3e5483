/*
 * Runs the Process tool as a separate job on a small event list written as an .opi file, then
 * reads back the .opd it produces and checks the dominator data of each object. The helper process
 * drives every run. It requires exit code 0, checks that the unknown ID is gone and that the
 * renamed object kept its references, and then formats one dom line per defined object. The tests
 * compare that output for files with and without a header, and check the exit status for an
 * unknown event.
 */
package oracle.jdevimpl.profiler.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import oracle.jdevimpl.profiler.JobSupport;
import oracle.jdevimpl.profiler.JobSupport.OpdObject;
import oracle.jdevimpl.profiler.JobSupport.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Process on small .opi files: a root reference with the heap-root bit
 * to an unknown object u (class 0, id 70) that is then defined as a (2,1);
 * a reaches d (2,4) through both b (2,2) and c (2,3); d and e (2,5) form
 * a cycle, and e refers back to a by its old unknown ID.
 */
class ProcessOpiRulesTest {

    /**
     * Each row is one event with its code first, and rows are written in this order. The last row
     * still refers to ID 70 after that ID has been defined, so the output must resolve it to 2,1.
     */
    static final int[][] EVENTS = {
        {19, 0, 0, 0, 70, 10, 0x81, -1},
        {19, 0, 70, 2, 2, 20, 2, 0},
        {19, 0, 70, 2, 3, 30, 2, 1},
        {20, 70, 2, 1},
        {19, 2, 2, 2, 4, 40, 2, 0},
        {19, 2, 3, 2, 4, 40, 2, 0},
        {19, 2, 4, 2, 5, 50, 2, 0},
        {19, 2, 5, 2, 4, 40, 2, 0},
        {19, 2, 5, 0, 70, 10, 2, 1},
    };

    @TempDir
    Path dir;

    /**
     * Returns one line per object in the form "id dom <dominator> <dominatedNum> <dominatedSize>".
     * The .opd name is fixed, so a second call overwrites the first; each call reads its file
     * before returning.
     */
    private List<String> process(Path opi) throws Exception {
        Path opd = dir.resolve("out_1.opd");
        Result r = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process",
                                  opi.toString(), opd.toString());
        assertEquals(0, r.exit, r.err);
        Map<String, OpdObject> objects = JobSupport.readOpd(opd);
        assertFalse(objects.containsKey("0,70"));
        // The references recorded while a was still 0,70 must keep their order and fields under
        // the new ID 2,1.
        assertEquals(List.of("2,2 2 0", "2,3 2 1"), objects.get("2,1").refs);
        return List.of("2,1", "2,2", "2,3", "2,4", "2,5").stream()
            .map(id -> id + " dom " + objects.get(id).dom + " " + objects.get(id).dominatedNum
                 + " " + objects.get(id).dominatedSize)
            .toList();
    }

    @Test
    void dominatorsOfVersion3FileFollowTheGraph() throws Exception {
        // a dominates b, c, d and e, which is 4 objects of sizes 20+30+40+50 = 140. d is reached
        // through both b and c, so only a dominates it. d alone dominates e, giving 1 and 50.
        assertEquals(List.of("2,1 dom 0,1 4 140", "2,2 dom 2,1 0 0", "2,3 dom 2,1 0 0",
                             "2,4 dom 2,1 1 50", "2,5 dom 2,4 0 0"),
                     process(JobSupport.writeOpi(dir.resolve("v3_1.opi"), true, EVENTS)));
    }

    @Test
    void headerlessFileIsReadToItsEnd() throws Exception {
        // The flag false writes the same events without a header, and the result must match the
        // version 3 run line for line, so every event is read in both cases.
        assertEquals(process(JobSupport.writeOpi(dir.resolve("v3_1.opi"), true, EVENTS)),
                     process(JobSupport.writeOpi(dir.resolve("old_1.opi"), false, EVENTS)));
    }

    @Test
    void unknownEventCodeExits2() throws Exception {
        // Only the first row is a valid event. The lone code 99 must make Process exit with status
        // 2 and name the code on stderr.
        Path opi = JobSupport.writeOpi(dir.resolve("bad_1.opi"), true, EVENTS[0], new int[] {99});
        Result r = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process",
                                  opi.toString(), dir.resolve("bad_1.opd").toString());
        assertEquals(2, r.exit);
        assertTrue(r.err.contains("Unknown event code 99"), r.err);
    }
}
