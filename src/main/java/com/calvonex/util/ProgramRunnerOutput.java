package com.calvonex.util;

import java.util.Arrays;

/**
 * The result of running a program with ProgramRunner.
 *
 */
@SuppressWarnings("nls")
public class ProgramRunnerOutput {
    private final String[] command;
    /**
     * Stays -1 unless the program ends within the timeout.
     */
    int exitcode = -1;
    /**
     * Non-null exactly when threw() is true. It holds the IOException, InterruptedException or
     * TimeoutException caught by exec.
     */
    Exception exception;
    /**
     * Empty rather than null, so toString never prints "null" for a stream.
     */
    String output = "";
    String error = "";

    ProgramRunnerOutput(String[] command) {
        this.command = command;
    }

    /**
     * Tell whether the program failed to run to its end.
     *
     * @return true if the program could not be started, the wait for it
     *         was interrupted, or it did not finish in time.
     */
    public boolean threw() {
        return exception != null;
    }

    /**
     * Get the exit code of the program.
     *
     * @return the exit code, or -1 if the program did not run to its end.
     */
    public int get_exitcode() {
        return exitcode;
    }

    /**
     * Describe the run: the command, its exit code, the failure if any,
     * and what the program printed on its output and error streams.
     *
     * @return the description of the run.
     */
    @Override
    public String toString() {
        return "Command: " + Arrays.toString(command) +
               "\nExit code: " + exitcode +
               ( threw() ? "\nFailure: " + exception : "" ) +
               "\nOutput: " + output +
               "\nError: " + error;
    }
}
