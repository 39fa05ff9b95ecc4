/*
 * Builds the parts the security dialogs share.
 */
package org.pellero.launcher.security.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DialogHelper {

	/**
	 * A panel listing the certificates chain[from] to chain[to - 1]: subject, issuer, validity and
	 * SHA-256 fingerprint of each.
	 */
	public static JPanel getCertificateChainPanel(Certificate[] chain, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to && i < chain.length; i++) {
			Certificate c = chain[i];
			if (c instanceof X509Certificate) {
				X509Certificate x = (X509Certificate) c;
				sb.append("Subject: ").append(x.getSubjectX500Principal().getName()).append('\n');
				sb.append("Issuer: ").append(x.getIssuerX500Principal().getName()).append('\n');
				sb.append("Valid: ").append(x.getNotBefore()).append(" - ").append(x.getNotAfter()).append('\n');
			}
			sb.append("SHA-256: ").append(fingerprint(c)).append("\n\n");
		}
		JTextArea text = new JTextArea(sb.toString().trim());
		text.setEditable(false);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(560, 200));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}

	private static String fingerprint(Certificate c) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(c.getEncoded());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < d.length; i++) {
				if (i > 0) sb.append(':');
				sb.append(String.format("%02X", d[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
