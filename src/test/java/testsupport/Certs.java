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
        ks.delete();
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "30"));
        if (san != null) cmd.addAll(Arrays.asList("-ext", "SAN=" + san));
        cmd.addAll(Arrays.asList(extra));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        return ks;
    }

    public static X509Certificate cert(File dir, String alias, String dname, String san, String... extra) throws Exception {
        File f = keystore(dir, alias, dname, san, extra);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(f)) {
            ks.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) ks.getCertificate(alias);
    }
}
