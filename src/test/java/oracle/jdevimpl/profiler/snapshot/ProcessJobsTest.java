/*
 * Runs Process in a separate JVM on a heap dump of this test JVM and on the .opi that
 * HprofConverter makes from that dump, then reads the results back through JobSupport. The dump
 * and the conversion happen once in @BeforeAll into a static @TempDir, so every test shares
 * heap.hprof, snap.opr and snap_1.opi. Two tests check what held dominates, and two compare
 * Process's -dom output with dominators recomputed from its -graph output.
 */
package oracle.jdevimpl.profiler.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.management.HotSpotDiagnosticMXBean;

import oracle.jdevimpl.profiler.JobSupport;
import oracle.jdevimpl.profiler.JobSupport.OpdObject;
import oracle.jdevimpl.profiler.JobSupport.Result;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Process on a heap dump of this JVM, and on the .opi HprofConverter
 * writes from it.
 */
class ProcessJobsTest {

    /** Held only through this static field; holds a list of 5 items. */
    static Holder held;

    static class Holder {
        ArrayList<Item> list = new ArrayList<Item>();
    }

    static class Item {
        String name;

        Item(String name) {
            this.name = name;
        }
    }

    @TempDir
    static Path dir;

    static Path dump;

    static Path opi;

    @BeforeAll
    static void dumpOwnHeapAndConvertIt() throws Exception {
        // The objects must exist before dumpHeap, and held must stay set.
        held = new Holder();
        for (int i = 0; i < 5; i++) {
            held.list.add(new Item("item-" + i));
        }
        dump = dir.resolve("heap.hprof");
        // With live true the dump holds only reachable objects.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
            .dumpHeap(dump.toString(), true);
        // The converter writes snap.opr and, next to it, snap_1.opi, which the .opi tests read.
        Result r = JobSupport.run("oracle.jdevimpl.profiler.hprof.HprofConverter",
                                  dump.toString(), dir.resolve("snap.opr").toString());
        assertEquals(0, r.exit, r.err);
        opi = dir.resolve("snap_1.opi");
    }

    @Test
    void processOnHprofWritesOpdWhereHeldObjectDominatesWhatItAloneHolds() throws Exception {
        // Process gets heap_1.opd as its output, and the assertion reads heap.opr from the same
        // directory.
        Path out = Files.createDirectory(dir.resolve("out_dir.1"));
        Result r = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process",
                                  dump.toString(), out.resolve("heap_1.opd").toString());
        assertEquals(0, r.exit, r.err);
        assertTrue(r.out.contains("status: Preprocessing complete"), r.out);
        assertHeldDominatesWhatItAloneHolds(out.resolve("heap.opr"), out.resolve("heap_1.opd"));
    }

    @Test
    void processOnOpiWritesOpdWhereHeldObjectDominatesWhatItAloneHolds() throws Exception {
        Result r = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process",
                                  opi.toString(), dir.resolve("snap_1.opd").toString());
        assertEquals(0, r.exit, r.err);
        assertHeldDominatesWhatItAloneHolds(dir.resolve("snap.opr"), dir.resolve("snap_1.opd"));
    }

    private void assertHeldDominatesWhatItAloneHolds(Path opr, Path opd) throws Exception {
        Map<String, Integer> classes = JobSupport.readOprClasses(opr);
        // Class IDs are looked up by name in the .opr rather than fixed in the test.
        int holder = classes.get(Holder.class.getName());
        int test = classes.get(ProcessJobsTest.class.getName());
        Map<String, OpdObject> objects = JobSupport.readOpd(opd);
        // The single Holder is expected as object 1 of its class. 1 list + 1 array + 5 items + 5
        // Strings + 5 arrays gives the 17 below.
        OpdObject held = objects.get(holder + ",1");
        // the list, its array, 5 items, their Strings and the Strings' arrays
        assertEquals(17, held.dominatedNum);
        // The dominator is the test class's class object: classes are objects of class 1, numbered
        // by class ID, and its static field held reaches the Holder.
        assertEquals("1," + test, held.dom);
        // Kind 2 with index 1 is the reference through Holder's only instance field, as a1's next
        // field showed 2 1 in HprofJobsTest; kind 8 is the static field.
        assertTrue(held.refs.stream().anyMatch(ref -> ref.endsWith(" 2 1")), held.refs.toString());
        assertTrue(objects.get("1," + test).refs.stream()
                   .anyMatch(ref -> ref.startsWith(holder + ",1 8 ")));  // static held
    }

    @Test
    void graphAndDomOnHprofAgreeWithDominatorsComputedFromTheEdges() throws Exception {
        assertDomAgreesWithGraph(dump);
    }

    @Test
    void graphAndDomOnOpiAgreeWithDominatorsComputedFromTheEdges() throws Exception {
        assertDomAgreesWithGraph(opi);
    }

    private void assertDomAgreesWithGraph(Path input) throws Exception {
        Result graph = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process",
                                      "-graph", input.toString());
        assertEquals(0, graph.exit, graph.err);
        // -graph prints edge lines starting with "a " and a "p " line whose tail holds the edge
        // count followed by 1 1.
        List<String> edges = Arrays.stream(graph.out.split("\n"))
            .filter(line -> line.startsWith("a ")).collect(Collectors.toList());
        String header = graph.out.substring(graph.out.indexOf("p "));
        assertTrue(header.startsWith("p ") && header.contains(" " + edges.size() + " 1 1\n"));

        Result dom = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process",
                                    "-dom", input.toString());
        assertEquals(0, dom.exit, dom.err);
        // -dom prints one "NODE DOMINATOR" line per node, which must equal JobSupport.dominators
        // run on the same graph text, in node order.
        List<String> printed = Arrays.stream(dom.out.split("\n"))
            .filter(line -> line.matches("\\d+ \\d+")).collect(Collectors.toList());
        assertEquals(JobSupport.dominators(graph.out), printed);
    }

    @Test
    void missingInputAndWrongArgumentCountExit() throws Exception {
        // A missing input exits 1; a single argument exits 7 with usage on stderr.
        Result r = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process",
                                  dir.resolve("missing.hprof").toString(), "out_1.opd");
        assertEquals(1, r.exit);
        r = JobSupport.run("oracle.jdevimpl.profiler.snapshot.Process", "only-one");
        assertEquals(7, r.exit);
        assertTrue(r.err.startsWith("Usage: "), r.err);
    }
}
