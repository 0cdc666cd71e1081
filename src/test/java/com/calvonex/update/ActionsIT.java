/*
 * Each test copies example/ into a fresh temporary directory and runs the p2-director script
 * there. The script installs from that copy as a file repository into inst, and the test then
 * checks the files, the symbolic link and the registry file inst/uninstall/addons.properties.
 * Every assertion on an exit code shows the director's combined output log when it fails, so the
 * director's own messages explain the failure.
 */
package com.calvonex.update;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged plug-in in the p2 director (./p2-director) on a copy of example/.
 */
class ActionsIT {
    /**
     * Naming both -os linux and -arch x86 lets the host be resolved;
     * unknownHostWarnsAndInstallsTheRest leaves out -arch to get the unknown-host path.
     */
    static final String[] INSTALL = { "-installIU", "com.calvonex.example", "-os", "linux", "-arch", "x86" };
    static final String[] UNINSTALL = { "-uninstallIU", "com.calvonex.example", "-os", "linux", "-arch", "x86" };
    /**
     * File name of the link program inside the repository copy; failedLinkProgramFailsAndIsUndone
     * overwrites it with a failing script.
     */
    static final String CREATE_LINKS = "create-links-com.calvonex.example-i686-pc-linux-gnu";

    @TempDir Path dir;
    Path inst, registry;
    String log;

    @BeforeEach
    void copyExample() throws Exception {
        Files.createDirectory(dir.resolve("example"));
        // The stream from Files.list is closed by the try block; the cast to Iterable allows a
        // for-each loop, so an IOException from Files.copy escapes to JUnit instead of being
        // trapped in a lambda.
        try (var files = Files.list(Path.of("example"))) {
            // Each f is relative, such as example/x, so resolving it against dir puts the copy
            // under dir/example; COPY_ATTRIBUTES keeps attributes such as file permissions.
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, dir.resolve(f.toString()), StandardCopyOption.COPY_ATTRIBUTES);
        }
        inst = dir.resolve("inst");
        registry = inst.resolve("uninstall/addons.properties");
    }

    // Run the director in dir against the example repository; its log goes to 'log'.
    int director(String... args) throws Exception {
        // The director path is made absolute because the process runs with dir as its working
        // directory, where the relative "file:example" names the copied repository.
        List<String> cmd = new ArrayList<>(List.of(Path.of("p2-director").toAbsolutePath().toString(),
                "-repository", "file:example", "-destination", inst.toString(), "-profile", "Example"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a director that writes much cannot block on a full
        // pipe.
        log = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void installUnzipsLinksAndRegisters() throws Exception {
        assertEquals(0, director(INSTALL), log);
        assertTrue(Files.isRegularFile(inst.resolve("addon.txt")), "CSUnzip");
        assertEquals(Path.of("addon.txt"), Files.readSymbolicLink(inst.resolve("addon-link")), "CreateLinks");
        assertTrue(Files.readString(registry).contains("com.calvonex.example=1.0.0"), "RegisterAddon");
    }

    @Test
    void uninstallRemovesFilesLinkAndEntry() throws Exception {
        assertEquals(0, director(INSTALL), log);
        assertEquals(0, director(UNINSTALL), log);
        assertFalse(Files.exists(inst.resolve("addon.txt")), "CSCleanupzip");
        assertFalse(Files.exists(inst.resolve("addon-link"), LinkOption.NOFOLLOW_LINKS), "RemoveLinks");
        assertFalse(Files.readString(registry).contains("com.calvonex.example"), "UnregisterAddon");
    }

    @Test
    void unknownHostWarnsAndInstallsTheRest() throws Exception {
        // No -arch is given, so the host is unknown; the install must still succeed with exit code
        // 0 and skip only the link.
        assertEquals(0, director("-installIU", "com.calvonex.example", "-os", "linux"), log);
        assertTrue(log.contains("Warning: Unknown host. Link creation program will not run."), log);
        assertFalse(Files.exists(inst.resolve("addon-link"), LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.isRegularFile(inst.resolve("addon.txt")));
        assertTrue(Files.readString(registry).contains("com.calvonex.example=1.0.0"));
    }

    @Test
    void failedLinkProgramFailsAndIsUndone() throws Exception {
        // Replaces the copied link program with a script that prints a line and exits 1, which
        // must make the director return 13 and undo the unzip.
        Files.writeString(dir.resolve("example").resolve(CREATE_LINKS), "#!/bin/sh\necho no room for links\nexit 1\n");
        assertEquals(13, director(INSTALL), log);
        assertTrue(log.contains("Link creation failed") && log.contains("no room for links"), log);
        assertFalse(Files.exists(inst.resolve("addon.txt")), "the undo of CSUnzip");
        assertFalse(Files.exists(registry));
    }

    @Test
    void uninstallKeepsOtherVersionAndFailsWithoutRegistry() throws Exception {
        assertEquals(0, director(INSTALL), log);
        // Replacing the entry with version 2.0.0 checks that uninstalling 1.0.0 leaves another
        // version's entry in place.
        Files.writeString(registry, "com.calvonex.example=2.0.0\n");
        assertEquals(0, director(UNINSTALL), log);
        assertTrue(Files.readString(registry).contains("com.calvonex.example=2.0.0"));

        assertEquals(0, director(INSTALL), log);
        // With the registry deleted, the uninstall must fail with 13 and name the registry path in
        // its log.
        Files.delete(registry);
        assertEquals(13, director(UNINSTALL), log);
        assertTrue(log.contains("Could not remove com.calvonex.example from registry file " + registry), log);
    }
}
