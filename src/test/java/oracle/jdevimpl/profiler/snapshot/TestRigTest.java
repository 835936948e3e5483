/*
 * Runs the TestRig tool on a text file of graphs and checks its output and exit status. Each line
 * is an edge a>b, and a blank line starts the next graph. For each graph the tool prints
 * dominators and a dominator tree, and for the x graph also its preorder and postorder. Malformed
 * or disconnected input makes it exit 1 with a message on stderr.
 */
package oracle.jdevimpl.profiler.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.jdevimpl.profiler.JobSupport;
import oracle.jdevimpl.profiler.JobSupport.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestRigTest {

    @TempDir
    Path dir;

    private Result testRig(String graphs) throws Exception {
        // Each call rewrites graphs.txt, so one test can run several cases.
        Path file = Files.writeString(dir.resolve("graphs.txt"), graphs);
        return JobSupport.run("oracle.jdevimpl.profiler.snapshot.TestRig", file.toString());
    }

    @Test
    void printsEveryGraphOfTheFile() throws Exception {
        // c is reached through both a and b, so only r dominates it. d is reached only through c,
        // so c dominates d. The edge d>a leaves a's dominator as r.
        Result r = testRig("r>a\nr>b\na>c\nb>c\nc>d\nd>a\n\nx>y\ny>z\nx>z\n");
        assertEquals(0, r.exit, r.err);
        assertTrue(r.out.contains("Dominators:\nr>>a\nr>>c\nc>>d\nr>>b\nDominator tree:\n"
                                  + "  r>a\n  r>c\n  r>b\n  c>d\n"), r.out);
        assertTrue(r.out.contains("Dominators:\nx>>y\nx>>z\nDominator tree:\n  x>y\n  x>z\n"
                                  + "\nPreorder:\nx y z \nPostorder:\nz y x \n"), r.out);
    }

    @Test
    void badGraphFilesAreRefused() throws Exception {
        // With no file argument the tool prints its usage and still exits 0.
        Result r = JobSupport.run("oracle.jdevimpl.profiler.snapshot.TestRig");
        assertEquals(0, r.exit);
        assertTrue(r.out.startsWith("Usage: "), r.out);
        r = testRig("a>\n");
        assertEquals(1, r.exit);
        assertEquals("Zero-length node name in line a>\n", r.err);
        // b>c has no path from the root r, so the graph is refused.
        r = testRig("r>a\nb>c\n");
        assertEquals(1, r.exit);
        assertEquals("Graph with root r is not fully connected\n", r.err);
    }
}
