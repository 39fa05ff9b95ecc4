/*
 * Tests Config's path and flag lookups, which read system properties when they are called. Each
 * test sets user.home, user.dir, uclient or uclient.home, and the AfterEach puts these back or
 * clears them.
 */
package org.pellero.launcher.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * JUnit creates a new instance for each test by default, so these hold the values as they were
     * before each test.
     */
    final String home = System.getProperty("user.home"), dir = System.getProperty("user.dir");

    @AfterEach
    void restore() {
        System.setProperty("user.home", home);
        System.setProperty("user.dir", dir);
        System.clearProperty("uclient");
        System.clearProperty("uclient.home");
    }

    @Test
    void placeholdersResolveWhenRead() {
        System.setProperty("user.home", "/h");
        System.setProperty("user.dir", "/w");
        String javaHome = System.getProperty("java.home");
        // The placeholders are resolved at call time, so the /h and /w just set show up in the
        // results.
        assertEquals(javaHome + "/lib/security/cacerts", Config.getSystemRootKeyStoreFile());
        assertEquals(javaHome + "/lib/security/trusted.jssecerts", Config.getSystemTrustedKeyStoreFile());
        assertEquals("/h/security/trusted.jssecerts", Config.getUserTrustedCertificateFile());
        assertEquals("/w/security/.sessioncerts", Config.getSessionKeyStoreFile());
        assertEquals("/w/app.log", Config.getStringProperty(Config.OUT_KEY));
        // CLIENTAUTH_AUTO_KEY defaults to true and CERT_AUTO_ACCEPT_KEY to false; an unknown key
        // gives null.
        assertTrue(Config.getBooleanProperty(Config.CLIENTAUTH_AUTO_KEY));
        assertFalse(Config.getBooleanProperty(Config.CERT_AUTO_ACCEPT_KEY));
        assertNull(Config.getStringProperty("no.such.key"));
    }

    @Test
    void uclientHomeRule() {
        System.setProperty("user.home", "/h");
        System.setProperty("uclient", "TRUE");
        System.setProperty("user.dir", "/a/UClient/app/bin");
        // With uclient set, "TRUE" in any case, a user.dir that contains a UClient folder makes
        // the user home the path up to that folder: /a/UClient/app/bin gives /a/UClient.
        assertEquals("/a/UClient", Config.getUserHome());
        // This file is still built on user.home, /h, not on the UClient folder.
        assertEquals("/h/security/trusted.jssecerts", Config.getTrustedCertificateFileAtUserDir());
        System.setProperty("user.dir", "/a/other/app/bin");
        // Without a UClient folder in user.dir, user.home is used.
        assertEquals("/h", Config.getUserHome());
        System.setProperty("uclient.home", "/u");
        // uclient.home takes over here, and the path is joined with File.separator rather than the
        // "/" seen in the paths above.
        assertEquals("/u" + File.separator + "security" + File.separator + "cacerts", Config.getUserRootKeyStoreFile());
        System.setProperty("uclient", "false");
        // uclient=false switches the UClient-folder rule off.
        assertEquals("/h", Config.getUserHome());
    }

    @Test
    void versionFlagsAndOsName() {
        // Each version flag is true on the JVM that runs these tests.
        assertTrue(Config.isUp13() && Config.isUp16() && Config.isUp17() && Config.isUp18());
        assertEquals(System.getProperty("os.name"), Config.getOSName());
    }
}
