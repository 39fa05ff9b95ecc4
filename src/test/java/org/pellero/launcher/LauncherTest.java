/*
 * Tests Dummy, which runs the main class named by its first argument and passes it the remaining
 * arguments.
 */
package org.pellero.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import testsupport.Child;

class LauncherTest {

    @Test
    void dummyRunsTheNamedMainClass() throws Exception {
        File dir = Files.createTempDirectory("dummy").toFile();
        // PostSetup with no arguments writes its usage to postSetup.log in the working folder,
        // which proves Dummy ran it.
        Child c = Child.start(dir, Collections.emptyList(), "org.pellero.launcher.Dummy", "nc.uclient.starter.PostSetup");
        assertEquals(0, c.waitFor(60));
        String log = new String(Files.readAllBytes(new File(dir, "postSetup.log").toPath()));
        assertTrue(log.contains("Usage: PostSetup [setup]"), log);
    }

    @Test
    void dummyExitsTwoWithoutOrWithAnUnknownClass() throws Exception {
        File dir = Files.createTempDirectory("dummy").toFile();
        // Both a missing class name and an unknown class give exit status 2.
        assertEquals(2, Child.start(dir, Collections.emptyList(), "org.pellero.launcher.Dummy").waitFor(60));
        assertEquals(2, Child.start(dir, Collections.emptyList(), "org.pellero.launcher.Dummy", "no.such.Main").waitFor(60));
    }
}
