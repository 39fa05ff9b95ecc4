/*
 * A set of certificates that can be loaded, queried, changed and saved. With the timeStamp flag a
 * certificate counts only when it was stored with the "$tsflag" marker.
 */
package org.pellero.launcher.security;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;

public interface CertStore {

  public boolean contains(Certificate cert) throws KeyStoreException;

  public boolean contains(Certificate cert, boolean timeStamp) throws KeyStoreException;

  public boolean remove(Certificate cert) throws IOException, KeyStoreException;

  public boolean add(Certificate cert) throws KeyStoreException;

  public boolean add(Certificate cert, boolean timeStamp) throws KeyStoreException;

  /**
   * Whether a stored certificate's public key verifies the signature of cert.
   */
  public boolean verify(Certificate cert) throws KeyStoreException;

  public Collection<Certificate> getCertificates() throws KeyStoreException;

  public void load() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException;

  public void load(boolean checkIntegrity) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException;

  public void save() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException;
}
