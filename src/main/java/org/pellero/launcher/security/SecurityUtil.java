/*
 * Helpers shared by the trust managers, the host-name verifier, the certificate stores and the
 * dialogs: the names a certificate is issued for, host-name matching against them, display names,
 * and the certificate stores that Config names.
 */
package org.pellero.launcher.security;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.pellero.launcher.config.Config;

public class SecurityUtil {

  private static final int DNS_NAME = 2;
  private static final int IP_ADDRESS = 7;

  /**
   * The subject's CN followed by the DNS and IP alternative names of the certificate.
   */
  public static ArrayList<String> getServername(X509Certificate cert) {
    ArrayList<String> names = new ArrayList<String>();
    String cn = getCommonName(cert.getSubjectX500Principal());
    if (cn != null)
      names.add(cn);
    try {
      Collection<List<?>> alt = cert.getSubjectAlternativeNames();
      if (alt != null) {
        for (List<?> entry : alt) {
          Object type = entry.get(0);
          if (type instanceof Integer && ((Integer) type == DNS_NAME || (Integer) type == IP_ADDRESS))
            names.add(entry.get(1).toString());
        }
      }
    }
    catch (CertificateParsingException e) {
      e.printStackTrace();
    }
    return names;
  }

  /**
   * True when the host equals one of the names, or a name "*.domain" covers it with exactly one
   * more label ("a.domain", not "a.b.domain"); case is ignored and a null host never matches.
   */
  public static boolean checkWildcardDomainList(String host, List<String> names) {
    if (host == null || names == null)
      return false;
    for (String name : names) {
      if (name == null)
        continue;
      if (name.equalsIgnoreCase(host))
        return true;
      if (name.startsWith("*.")) {
        String suffix = name.substring(1).toLowerCase();
        String h = host.toLowerCase();
        if (h.endsWith(suffix)) {
          String label = h.substring(0, h.length() - suffix.length());
          if (label.length() > 0 && label.indexOf('.') < 0)
            return true;
        }
      }
    }
    return false;
  }

  public static String extractSubjectAliasName(X509Certificate cert) {
    return extractAliasName(cert.getSubjectX500Principal());
  }

  public static String extractIssuerAliasName(X509Certificate cert) {
    return extractAliasName(cert.getIssuerX500Principal());
  }

  /**
   * The CN of the name, else its first part as written.
   */
  private static String extractAliasName(X500Principal principal) {
    String cn = getCommonName(principal);
    if (cn != null)
      return cn;
    String name = principal.getName();
    int i = name.indexOf(',');
    return i < 0 ? name : name.substring(0, i);
  }

  private static String getCommonName(X500Principal principal) {
    try {
      List<Rdn> rdns = new LdapName(principal.getName()).getRdns();
      // LdapName lists the parts from the last one written, so the first CN is searched backwards
      for (int i = rdns.size() - 1; i >= 0; i--) {
        if ("CN".equalsIgnoreCase(rdns.get(i).getType()))
          return rdns.get(i).getValue().toString();
      }
    }
    catch (InvalidNameException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static long getFileLastModified(File file) {
    return file.lastModified();
  }

  public static KeyStore createEmptyKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    return ks;
  }

  /**
   * The four root stores Config names, read together and never changed.
   */
  public static CertStore getRootCertStore() {
    return new FederateCertStore(new CertStore[] {
        new FileCertStore(Config.getSystemRootKeyStoreFile(), "system root", "sroot"),
        new FileCertStore(Config.getUserRootKeyStoreFile(), "user root", "uroot"),
        new FileCertStore(Config.getUserSSLRootKeyStoreFile(), "user SSL root", "ussl"),
        new FileCertStore(Config.getSystemSSLRootKeyStoreFile(), "system SSL root", "sssl") });
  }

  /**
   * The user's trusted store, where "always" trusted certificates are added, beside the read-only
   * system trusted store.
   */
  public static CertStore getTrustCertStore() {
    return new FederateCertStore(new CertStore[] {
        new FileCertStore(Config.getUserTrustedCertificateFile(), "user trusted", "trusted"),
        new ImmutableCertStore(new FileCertStore(Config.getSystemTrustedKeyStoreFile(), "system trusted", "strusted")) }, 0);
  }

  public static CertStore getSessionCertStore() {
    return new FileCertStore(Config.getSessionKeyStoreFile(), "session", "session");
  }
}
