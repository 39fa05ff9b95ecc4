/*
 * Keeps a set of certificates in a KeyStore that is read from and written back to a single file.
 * load must be called before the other methods, since keyStore starts null; it rereads the file
 * only when its modification time changes. Until a load finishes, or finds no file, the disable
 * flag makes contains, add, remove and getCertificates report false or empty and save write
 * nothing; verify does not check it. add and remove change only the in-memory store until save
 * writes it out.
 */
package org.pellero.launcher.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.TreeSet;

import org.pellero.launcher.security.ui.PasswordDialog;

public class FileCertStore implements CertStore {

  private File storeFile;
  /**
   * Timestamp recorded by load(boolean) and compared with the file's current time to decide
   * whether to reread; starts at 0.
   */
  private long lastModified;
  
  private String aliasPrefix;
  private KeyStore keyStore;
  /**
   * Password that save stores the file with; stays empty unless the user enters one during an
   * integrity-checked load.
   */
  private char[] keyPassphrase = new char[0];
  /**
   * Cleared only when a load completes or the file is missing or has been replaced, so a store
   * whose load failed refuses all changes.
   */
  private boolean disable = true;
  private String name;

  public FileCertStore(String f, String name, String aliasPrefix) {
    this(new File(f), name, aliasPrefix);
  }

  public FileCertStore(File f, String name, String aliasPrefix) {
    this.storeFile = f;
    this.name = name;
    // A null prefix becomes "", so generated aliases are then just the random number.
    this.aliasPrefix = aliasPrefix == null ? "" : aliasPrefix;
  }

  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#contains(java.security.cert.Certificate)
   */
  public boolean contains(Certificate cert) throws KeyStoreException {
    return contains(cert, false);
  }
  
  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#contains(java.security.cert.Certificate, boolean)
   */
  public boolean contains(Certificate cert, boolean timeStamp) throws KeyStoreException {
    if (disable)
      return false;

    String sa = keyStore.getCertificateAlias(cert);
    // With timeStamp set, a match counts only if its alias contains the marker "$tsflag";
    // otherwise any alias match counts.
    if (timeStamp) {
      if (sa != null && sa.indexOf("$tsflag") > -1)
        return true;
      return false;
    }
    
    return sa != null ? true : false;
  }

  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#remove(java.security.cert.Certificate)
   */
  public boolean remove(Certificate cert) throws IOException, KeyStoreException {
    if (disable)
      return false;

    String sa = keyStore.getCertificateAlias(cert);
    if (sa != null)
      keyStore.deleteEntry(sa);
    // Returns true whether or not the certificate was present.
    return true;
  }

  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#add(java.security.cert.Certificate)
   */
  public boolean add(Certificate cert) throws KeyStoreException {
    return add(cert, false);
  }
  
  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#add(java.security.cert.Certificate, boolean)
   */
  public boolean add(Certificate cert, boolean timeStamp) throws KeyStoreException {
    if (disable)
      return false;

    // An existing alias means the certificate is already stored, so nothing is added twice.
    String sa = keyStore.getCertificateAlias(cert);
    if (sa == null) {
      Random r = new Random();
      boolean found = false;
      // Draws random longs until the alias is free; for example prefix "user" and a draw of -42
      // give "user-42", or "user$tsflag-42" for a timestamp certificate.
      do {
        sa = aliasPrefix + (timeStamp ? "$tsflag" : "") + r.nextLong();
        Certificate found_a = keyStore.getCertificate(sa);
        if (found_a == null)
          found = true;
      }
      while (!found);

      keyStore.setCertificateEntry(sa, cert);
    }
    return true;
  }

  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#verify(java.security.cert.Certificate)
   */
  public boolean verify(Certificate cert) throws KeyStoreException {
    // Tries each stored certificate's public key in turn and returns on the first key that
    // verifies cert's signature; keys that fail are skipped by swallowing their exceptions.
    Enumeration<String> ae = keyStore.aliases();
    while (ae.hasMoreElements()) {
      Certificate lcert = keyStore.getCertificate(ae.nextElement());
      try {
        cert.verify(lcert.getPublicKey());
        return true;
      }
      catch (GeneralSecurityException gse) {
        //ignore
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#getCertificates()
   */
  public Collection<Certificate> getCertificates() throws KeyStoreException {
    if (disable) {
      return Collections.<Certificate>emptySet();
    }
    
    HashSet<Certificate> set = new HashSet<Certificate>();
    Enumeration<String> eks = keyStore.aliases();
    // Aliases are sorted before lookup, but the result is a HashSet, so that order is not kept and
    // equal certificates under different aliases appear once.
    TreeSet<String> aliasSet = new TreeSet<String>();
    
    while (eks.hasMoreElements()) {
      aliasSet.add(eks.nextElement());
    }
    
    for (String alias : aliasSet) {
      Certificate c = keyStore.getCertificate(alias);
      if (c != null)
        set.add(c);
    }
    
    return set;
  }

  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#load()
   */
  public void load() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    load(false);
  }
  
  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#load(boolean)
   */
  public void load(final boolean checkIntegrity) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {

    if (storeFile == null) {
      return;
    }
    
    // On the first call keyStore is null, so the file is loaded and lastModified stays 0; the next
    // call then sees the file's real time, reloads once more and records it.
    long t = lastModified;
    if (keyStore != null) {
      t = SecurityUtil.getFileLastModified(storeFile);
    }

    if (keyStore == null || t != lastModified) {
      loadCertStore(storeFile, checkIntegrity);
      lastModified = t;
    }
  }

  /**
   * disable is cleared only if ks.load returns normally; the streams are closed in every case.
   */
  private void load(KeyStore ks, File file, char[] pass) throws NoSuchAlgorithmException, CertificateException, IOException {
    FileInputStream fin = null;
    BufferedInputStream bin = null;
    try {
      fin = new FileInputStream(file);
      bin = new BufferedInputStream(fin);
      ks.load(bin, pass);
      disable = false;
    }
    finally {
      if (bin != null) bin.close();
      if (fin != null) fin.close();
    }
  }
  
  private void loadCertStore(final File file, final boolean checkIntegrity) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    // A fresh store replaces the old one, so a reload drops any unsaved add or remove; it stays
    // disabled until this load succeeds.
    keyStore = SecurityUtil.createEmptyKeyStore();
    disable = true;

    // does it exist yet?
    if (!file.exists()) {
      // no, so don't bother
      disable = false;
      // A missing file yields an enabled, empty store; the next save creates the file.
      return;
    }

    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
          FileInputStream fin = null;
          BufferedInputStream bin = null;
          try {
            // An empty password makes the KeyStore check the file's integrity, while null loads it
            // without that check.
            if (checkIntegrity) {
              load(keyStore, file, new char[0]);
            }
            else {
              load(keyStore, file, null);
            }
          }
          finally {
            if (bin != null) bin.close();
            if (fin != null) fin.close();
          }
          return null;
        }
      });
    }
    catch(PrivilegedActionException pae) {
      Exception e = pae.getException();
      // With the integrity check, an IOException prompts the user for the password and retries
      // outside the privileged block, letting any failure propagate; a cancelled dialog leaves the
      // store disabled. Without it, the file is deleted and an empty, enabled store takes its
      // place.
      if (e instanceof IOException) {
        if (checkIntegrity) {
          String password = PasswordDialog.showDialog(null, file.getAbsolutePath(), name);
          if (password != null) {
            keyPassphrase = password.toCharArray();
            load(keyStore, file, keyPassphrase);
          }
        }
        else {
          file.delete();
          keyStore = SecurityUtil.createEmptyKeyStore();
          disable = false;
          e.printStackTrace();
        }
      }
      else {
        // Other failures are rethrown with their original checked type.
        if (e instanceof CertificateException) {
          throw (CertificateException)e;
        }
        else if (e instanceof KeyStoreException) {
          throw (KeyStoreException)e;
        }
        else if (e instanceof NoSuchAlgorithmException) {
          throw (NoSuchAlgorithmException)e;
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see org.pellero.launcher.security.CertStore#save()
   */
  public void save() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
    // A store whose load failed holds none of the file's certificates, so it must not overwrite it.
    if (disable)
      return;
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
          // Missing parent directories are created first so the FileOutputStream can open the
          // file.
          storeFile.getParentFile().mkdirs();
          FileOutputStream fout = null;
          BufferedOutputStream bout = null;
          try {
            fout = new FileOutputStream(storeFile);
            bout = new BufferedOutputStream(fout);
            // The whole store is written over the existing file, protected with keyPassphrase.
            keyStore.store(bout, keyPassphrase);
          }
          finally {
            if (bout != null) bout.close();
            if (fout != null) fout.close();
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException pae) {
      // Unwraps the privileged failure so callers see the original exception type.
      Exception e = pae.getException();
      if (e instanceof IOException) {
        throw (IOException)e;
      }
      else if (e instanceof CertificateException) {
        throw (CertificateException)e;
      }
      else if (e instanceof KeyStoreException) {
        throw (KeyStoreException)e;
      }
      else if (e instanceof NoSuchAlgorithmException) {
        throw (NoSuchAlgorithmException)e;
      }
    }
  }
}
