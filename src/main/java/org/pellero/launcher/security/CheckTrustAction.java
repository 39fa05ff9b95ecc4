package org.pellero.launcher.security;

import java.security.cert.CertificateException;

/**
 * This interface define the method to be invoked for checkClientTrusted and
 * checkServerTrusted
 */
public interface CheckTrustAction {

    /**
     * Check client/server different X509extendedTrustmanager base on different
     * implementation.
     * 
     * @throws CertificateException
     */
    public void checkTrust() throws CertificateException;
    
    /**
     * Throw CertificateException if not trust 
     * @throws CertificateException
     */
    public void throwCertificateException() throws CertificateException;

    /**
     * Verify server host is reasonable for certificate or not
     * 
     * @return true if hostname verified
     */
    public boolean verifyHost();

    /**
     * Get the peer host
     * 
     * @return peer host
     */
    public String getPeer();

    /**
     * Get the connect url
     * 
     * @return input url
     */
    public String getURL();
}
