/*
 * Checks SecurityUtil's host name matching against a list of names, and the names it pulls out of
 * certificates made by keytool.
 */
package org.pellero.launcher.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Certs;

class SecurityUtilTest {

    @Test
    void hostNamesMatchExactlyOrByOneWildcardLabel() {
        List<String> names = Arrays.asList("Server.Example.com", "*.apps.example.com");
        // Both the host and the listed name differ in case here, yet they match.
        assertTrue(SecurityUtil.checkWildcardDomainList("server.example.COM", names));
        assertTrue(SecurityUtil.checkWildcardDomainList("a.apps.example.com", names));
        // The wildcard stands for exactly one leftmost label: two labels, or none, under
        // apps.example.com fail. A null host is answered with false rather than an exception.
        assertFalse(SecurityUtil.checkWildcardDomainList("a.b.apps.example.com", names));
        assertFalse(SecurityUtil.checkWildcardDomainList("apps.example.com", names));
        assertFalse(SecurityUtil.checkWildcardDomainList("other.example.com", names));
        assertFalse(SecurityUtil.checkWildcardDomainList(null, names));
    }

    @Test
    void certificateNamesAndAliases() throws Exception {
        File dir = Files.createTempDirectory("names").toFile();
        X509Certificate c = Certs.cert(dir, "n", "CN=main.example, O=Org", "dns:alt.example,ip:127.0.0.1,email:a@b.c");
        // The expected server names are the subject CN first, then the DNS and IP alternative
        // names; the email entry is left out.
        assertEquals(Arrays.asList("main.example", "alt.example", "127.0.0.1"), SecurityUtil.getServername(c));
        assertEquals("main.example", SecurityUtil.extractSubjectAliasName(c));
        X509Certificate noCn = Certs.cert(dir, "o", "O=Only Org, C=US", null);
        // The certificate is self-signed, so its issuer is its subject. Lacking a CN, the expected
        // alias is the O=Only Org part of the name, not the whole name.
        assertEquals("O=Only Org", SecurityUtil.extractIssuerAliasName(noCn));
    }
}
