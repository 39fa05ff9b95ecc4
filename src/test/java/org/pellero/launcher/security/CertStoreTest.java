/*
 * Tests the certificate stores: FileCertStore over a keystore file, FederateCertStore over several
 * stores, ImmutableCertStore as a read-only wrapper, and DeniedCertStore. Two self-signed
 * certificates, made once in BeforeAll, serve every test, and each test uses its own file names in
 * the shared temp folder.
 */
package org.pellero.launcher.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Certs;

class CertStoreTest {
    static File dir;
    static X509Certificate a, b;

    @BeforeAll
    static void certs() throws Exception {
        dir = Files.createTempDirectory("certstore").toFile();
        a = Certs.cert(dir, "a", "CN=a.example", null);
        b = Certs.cert(dir, "b", "CN=b.example", null);
    }

    @Test
    void fileStoreSavesAndReadsBack() throws Exception {
        // The "sub" folder does not exist yet. save creates it, because the second store finds a
        // after loading.
        File f = new File(dir, "sub/plain.jks");
        FileCertStore s = new FileCertStore(f, "plain", "p");
        // Loading a missing file gives an empty store, and add returns true for a new certificate.
        s.load();
        assertTrue(s.add(a));
        s.save();
        FileCertStore again = new FileCertStore(f, "plain", "p");
        again.load();
        assertTrue(again.contains(a));
        assertFalse(again.contains(b));
        // The two-argument contains checks the time-stamp variant, and a plain add stores no
        // "$tsflag" alias.
        assertFalse(again.contains(a, true), "no $tsflag alias");
        assertTrue(again.verify(a), "self-signed: its own key verifies it");
        assertTrue(again.remove(a));
        assertFalse(again.contains(a));
    }

    @Test
    void timeStampFlagIsKeptInTheAlias() throws Exception {
        File f = new File(dir, "ts.jks");
        FileCertStore s = new FileCertStore(f, "ts", "ts");
        s.load();
        // Adding with true stores the time-stamp flag in the alias, and the flag survives a save
        // and a reload.
        s.add(a, true);
        s.save();
        FileCertStore again = new FileCertStore(f, "ts", "ts");
        again.load();
        assertTrue(again.contains(a, true));
    }

    @Test
    void unreadableFileIsReplacedByAnEmptyStore() throws Exception {
        File f = new File(dir, "broken.jks");
        // A file that is not a keystore is deleted on load, and the store starts out empty.
        Files.write(f.toPath(), "not a keystore".getBytes());
        FileCertStore s = new FileCertStore(f, "broken", "x");
        s.load();
        assertFalse(f.exists());
        assertTrue(s.add(a));
    }

    @Test
    void federateWritesOnlyToItsMainStore() throws Exception {
        FileCertStore main = new FileCertStore(new File(dir, "main.jks"), "main", "m");
        FileCertStore other = new FileCertStore(new File(dir, "other.jks"), "other", "o");
        // Index 1 makes main the only writable store. fed.load loads both stores, and an add goes
        // only to main.
        FederateCertStore fed = new FederateCertStore(new CertStore[] { other, main }, 1);
        fed.load();
        fed.add(b);
        assertTrue(main.contains(b));
        assertFalse(other.contains(b));
        assertTrue(fed.contains(b));
        // Counting across both stores gives one certificate: b in main and nothing in other.
        assertEquals(1, fed.getCertificates().size());

        // Without an index the federation is read-only, so add and remove throw KeyStoreException.
        FederateCertStore readOnly = new FederateCertStore(new CertStore[] { main });
        assertThrows(KeyStoreException.class, () -> readOnly.add(a));
        assertThrows(KeyStoreException.class, () -> readOnly.remove(b));
        // Index 1 lies past the end of a one-store array, so the constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new FederateCertStore(new CertStore[] { main }, 1));
    }

    @Test
    void immutableAndDeniedStores() throws Exception {
        FileCertStore inner = new FileCertStore(new File(dir, "imm.jks"), "imm", "i");
        inner.load();
        inner.add(a);
        ImmutableCertStore imm = new ImmutableCertStore(inner);
        assertTrue(imm.contains(a));
        assertThrows(KeyStoreException.class, () -> imm.add(b));
        // inner was never saved, and saving through the wrapper writes nothing either, so the file
        // never appears.
        imm.save();
        assertFalse(new File(dir, "imm.jks").exists());

        DeniedCertStore denied = new DeniedCertStore();
        denied.add(a);
        denied.save();
        // The denied store keeps what was added, even across a save followed by a load.
        denied.load();
        assertTrue(denied.contains(a));
        assertFalse(denied.contains(b));
        assertEquals(Arrays.asList(a), denied.getCertificates().stream().toList());
    }
}
