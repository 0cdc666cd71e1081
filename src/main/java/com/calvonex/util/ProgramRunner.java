package com.calvonex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs an external program and collects its exit code and output.
 *
 */
@SuppressWarnings("nls")
public class ProgramRunner {

    /**
     * Run a program and wait for it, at most timeout seconds.
     * A program that is still running then is ended.
     * This method does not throw: a failure is kept in the output.
     *
     * @param command the program and its arguments; command[0] can be
     *                a full path.
     * @param directory the working directory of the program, or null
     *                  for the current directory.
     * @param timeout the most seconds to wait for the program.
     * @param merge_errors true to put the error stream into the output
     *                     stream, false to keep them apart.
     * @return the exit code and output of the program, or the reason
     *         why it did not run to its end.
     */
    public static ProgramRunnerOutput exec(String[] command, File directory,
            int timeout, boolean merge_errors) {

        final ProgramRunnerOutput result = new ProgramRunnerOutput(command);
        // Declared outside the try so the finally can read and delete whichever temp files exist.
        // They stay null if creating them failed.
        File out_file = null, err_file = null;
        try {
            out_file = File.createTempFile("program", ".out");
            err_file = File.createTempFile("program", ".err");
            // Output goes to files, not pipes, so a program that prints a lot cannot block while
            // waitFor waits. When merge_errors is true, redirectError is ignored and err_file
            // stays empty.
            final Process process = new ProcessBuilder(command).directory(directory)
                    .redirectErrorStream(merge_errors)
                    .redirectOutput(out_file).redirectError(err_file).start();
            try {
                if ( !process.waitFor(timeout, TimeUnit.SECONDS) )
                    throw new TimeoutException("Timed out after " + timeout + " seconds");
                // waitFor returned true, so the program has ended and exitValue does not throw.
                result.exitcode = process.exitValue();
            } finally {
                // End the program and its children if it is still running.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                // Descendants are ended first, while they are still listed under the running
                // parent.
                process.destroyForcibly();
            }
        } catch ( IOException | InterruptedException | TimeoutException e ) {
            result.exception = e;
        } finally {
            // This runs on every path, so partial output is still returned after a timeout and
            // both temp files are removed.
            result.output = readAndDelete(out_file);
            result.error = readAndDelete(err_file);
        }
        return result;
    }

    // Read the text of a temporary file and delete it.
    // Return an empty string if the file is null or cannot be read.
    private static String readAndDelete(File file) {
        if ( file == null )
            return "";
        try {
            // Decoded with the platform default charset.
            return new String(Files.readAllBytes(file.toPath()));
        } catch ( IOException e ) {
            return "";
        } finally {
            file.delete();
        }
    }
}
