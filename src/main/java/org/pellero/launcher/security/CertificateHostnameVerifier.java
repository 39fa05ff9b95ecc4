/*
 * Decides whether an HTTPS hostname may be accepted for a TLS session's peer certificate. verify
 * takes the first peer certificate and derives a display name from the CN of its subject DN. It
 * accepts when SecurityUtil.checkWildcardDomainList matches the hostname against the names
 * SecurityUtil.getServername gives for that certificate. Failing that, it accepts a hostname/CN
 * pair the user already allowed, and otherwise asks the user through a dialog. A yes is remembered
 * in a static whitelist shared by every instance until reset is called.
 */
package org.pellero.launcher.security;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.pellero.launcher.resource.Resources;
import org.pellero.launcher.security.ui.MessageDialog;

public final class CertificateHostnameVerifier implements HostnameVerifier {
    // The whitelist is a cache array of [Original hostname:SubjectCN]
    private static HashSet<String[]> whiteList = new HashSet<String[]>();

    /**
     * Verify the hostname/CN
     */
    public boolean verify(final String hostname, final SSLSession session) {
        // Fallback name used for the whitelist when the subject has no CN, so certName is never
        // null.
        String certName = Resources.getMessage("config.unknownHost");
        X509Certificate cert;
        try {
            // Throws SSLPeerUnverifiedException when the peer was not authenticated; that case,
            // like a non-X509 first certificate, ends in the catch below as a rejection with no
            // dialog shown.
            Certificate[] certs = session.getPeerCertificates();

            // use the first certificate
            if (!(certs[0] instanceof X509Certificate))
                throw new SSLPeerUnverifiedException("Only support X509 Certificate");
            cert = (X509Certificate) certs[0];

            // get certificate name
            String name = cert.getSubjectDN().getName();
            if (name != null) {
                // The search for "CN=" ignores case, but substring indexes the original string, so
                // the value keeps its case. Example: "cn=app.example.com, O=Org" gives i=0 and
                // j=18, so certName is "app.example.com". With no comma after the CN, the rest of
                // the string is taken.
                int i = name.toUpperCase().indexOf("CN=");
                if (i != -1) {
                    int j = name.indexOf(",", i);
                    if (j != -1)
                        certName = name.substring(i + 3, j);
                    else
                        certName = name.substring(i + 3);
                }
            }

        } catch (SSLPeerUnverifiedException e) {
            // peer not verified or certificate is not X509
            return false;
        }

        // try to see whether the hostname can be verified by servername
        // in certificate
        ArrayList<String> names = SecurityUtil.getServername(cert);

        // A certificate name match is accepted outright, without reading or updating the
        // whitelist.
        if (SecurityUtil.checkWildcardDomainList(hostname, names)){
            return true;
        }
        // look for a hostname and sub name pair the user already accepted
        Iterator<String[]> itr = whiteList.iterator();
        while (itr.hasNext()) {
            String[] entry = itr.next();
            // Both the hostname and the CN must match, ignoring case, so an accepted pair does not
            // carry over to a different certificate name on the same host.
            if (entry[0].toString().equalsIgnoreCase(hostname)
                    && entry[1].toString().equalsIgnoreCase(certName)){
                return true;
            }
        }
        // can't find hostname and subname in whitelist
        // show up the dialog
        return showHostnameMismatchDialog(hostname, certName);

    }

    /**
     * Asks the user whether to proceed despite the mismatch; only the resource title and masthead
     * text reach the dialog, not the hostname or CN.
     */
    private boolean showHostnameMismatchDialog(String hostname, String certName) {

        String title = Resources.getMessage("hv.dialog.caption");
        String message = Resources.getMessage("hv.dialog.masthead");
        // show the dailog to user

        boolean isAllow = MessageDialog.showDialog(null, title, message, null,
                0, true);
        if (isAllow) {
            // Only an accepted pair is stored; a refusal is not remembered, so the next verify for
            // that host asks again.
            whiteList.add(new String[] { hostname, certName });
        }
        return isAllow;

    }

    /**
     * Forgets every accepted pair, so later mismatches prompt the user again.
     */
    public static void reset() {
        whiteList.clear();
    }
}
