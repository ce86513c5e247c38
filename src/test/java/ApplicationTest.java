/*
 * Starts Application in a child JVM with the current java binary and class path, so its
 * System.exit ends only the child. The test then checks the exit code and a piece of the output
 * for help, bad flags, a missing output directory and a run with no beans.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Help and option errors, with Application run in a child java process as the launcher runs it,
 * since it ends with System.exit.
 */
public class ApplicationTest {

    /**
     * Returns the exit code as text, then everything the child printed. The output is read to its
     * end before waitFor, so the child cannot block on a full pipe.
     */
    static String[] run(String... args) throws Exception {
        ArrayList command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("Application");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(process.waitFor()), output };
    }

    static void assertRun(String exitCode, String expectedOutput, String... args) throws Exception {
        String[] result = run(args);
        // The child's output is the failure message, so a wrong exit code shows what it printed.
        assertEquals(result[1], exitCode, result[0]);
        assertTrue(result[1], result[1].contains(expectedOutput));
    }

    @Test
    public void helpAndOptionErrors() throws Exception {
        assertRun("0", "Usage: OpenEJBTool", "-h");
        assertRun("1", "Usage: OpenEJBTool", "-x", "a.jar");
        assertRun("1", "The flag '-v' can only be followed by 'true' or 'false'", "-v", "maybe", "a.jar");
        assertRun("1", "Usage: OpenEJBTool", "-o");
        assertRun("1", "Output directory 'no/such/dir' does not exist. Please create it first.", "-o", "no/such/dir", "a.jar");
        assertRun("0", "No beans found. Nothing to do.", "-f");
    }
}
