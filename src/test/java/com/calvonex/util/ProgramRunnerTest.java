/*
 * Runs ProgramRunner.exec through /bin/sh and sleep, checking the exit code and both streams, and
 * that threw() is true for a missing program and for a timeout.
 */
package com.calvonex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProgramRunnerTest {

    @Test
    void givesExitCodeAndBothStreams() {
        ProgramRunnerOutput out = ProgramRunner.exec(
                new String[] { "/bin/sh", "-c", "echo to-out; echo to-err >&2; exit 3" }, null, 10, false);
        assertFalse(out.threw());
        assertEquals(3, out.get_exitcode());
        // With merge_errors false, each stream is kept in its own field; toString prints both.
        assertTrue(out.toString().contains("to-out") && out.toString().contains("to-err"), out.toString());
    }

    @Test
    void threwForMissingProgramAndTimeout() {
        assertTrue(ProgramRunner.exec(new String[] { "/no/such/program" }, null, 10, false).threw());
        long start = System.nanoTime();
        assertTrue(ProgramRunner.exec(new String[] { "sleep", "30" }, null, 1, false).threw());
        // The ten-second bound is well under sleep 30, so passing shows the one-second timeout
        // ended the wait.
        assertTrue(System.nanoTime() - start < 10_000_000_000L, "waited past the timeout");
    }
}
