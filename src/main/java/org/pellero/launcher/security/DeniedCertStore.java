/*
 * The certificates the user refused in this run, kept in memory only: load and save do nothing,
 * so a refusal lasts until the program ends.
 */
package org.pellero.launcher.security;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashSet;

public class DeniedCertStore implements CertStore {
  private HashSet<Certificate> certs = new HashSet<Certificate>();

  public synchronized boolean contains(Certificate cert) {
    return certs.contains(cert);
  }

  public boolean contains(Certificate cert, boolean timeStamp) {
    return contains(cert);
  }

  public synchronized boolean remove(Certificate cert) {
    certs.remove(cert);
    return true;
  }

  public synchronized boolean add(Certificate cert) {
    certs.add(cert);
    return true;
  }

  public boolean add(Certificate cert, boolean timeStamp) {
    return add(cert);
  }

  public boolean verify(Certificate cert) {
    return false;
  }

  public synchronized Collection<Certificate> getCertificates() {
    return new HashSet<Certificate>(certs);
  }

  public void load() {
  }

  public void load(boolean checkIntegrity) {
  }

  public void save() {
  }
}
