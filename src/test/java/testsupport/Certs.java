/*
 * Builds test certificates by running the JDK's keytool in a child process. keystore makes a
 * PKCS12 store holding one RSA key pair with a self-signed certificate, and cert reads that
 * certificate back. signed has a CA store's "ca" key sign a fresh leaf. The stores use the
 * password changeit and, unless extra options say otherwise, 30-day validity, which load and the
 * callers rely on.
 */
package testsupport;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes self-signed certificates with keytool. */
public class Certs {
    public static File keystore(File dir, String alias, String dname, String san, String... extra) throws Exception {
        dir.mkdirs();
        File ks = new File(dir, alias + ".p12");
        // An old file with the same alias is removed first, since keytool -genkeypair fails when
        // the alias already exists in the store.
        ks.delete();
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "30"));
        // A null san adds no extension. The extra options are appended after the standard ones.
        if (san != null) cmd.addAll(Arrays.asList("-ext", "SAN=" + san));
        cmd.addAll(Arrays.asList(extra));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts keytool's output in the test log; a non-zero exit becomes an exception.
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        return ks;
    }

    public static X509Certificate cert(File dir, String alias, String dname, String san, String... extra) throws Exception {
        return (X509Certificate) load(keystore(dir, alias, dname, san, extra)).getCertificate(alias);
    }

    /** Reads a key store that keystore made. */
    public static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(f)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /** A certificate for dname signed by the CA key store's "ca" key: [leaf, ca]. */
    public static X509Certificate[] signed(File dir, File ca, String alias, String dname, String san, String... extra) throws Exception {
        // The leaf is made without san. Any SAN is added by -gencert, so only the signed
        // certificate carries it.
        File leaf = keystore(dir, alias, dname, null);
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process req = new ProcessBuilder(keytool, "-certreq", "-keystore", leaf.getPath(), "-storepass", "changeit", "-alias", alias)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The request is read to the end before waitFor, so keytool cannot block on a full output
        // pipe.
        byte[] csr = req.getInputStream().readAllBytes();
        req.waitFor();
        List<String> cmd = new ArrayList<>(Arrays.asList(keytool, "-gencert", "-keystore", ca.getPath(), "-storepass", "changeit",
                "-alias", "ca", "-validity", "30"));
        if (san != null) cmd.addAll(Arrays.asList("-ext", "SAN=" + san));
        cmd.addAll(Arrays.asList(extra));
        Process gen = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // -gencert reads the request on standard input; closing the stream ends that input so
        // keytool can sign.
        gen.getOutputStream().write(csr);
        gen.getOutputStream().close();
        java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
        // The signed certificate is parsed straight from keytool's output before waitFor, for the
        // same pipe reason.
        X509Certificate c = (X509Certificate) cf.generateCertificate(gen.getInputStream());
        gen.waitFor();
        // The second element is the CA's own certificate, read from the CA store.
        return new X509Certificate[] { c, (X509Certificate) load(ca).getCertificate("ca") };
    }
}
