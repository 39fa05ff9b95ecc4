/*
 * Drives three security dialogs. A background thread waits for each dialog through Ui and presses
 * its buttons, while the test thread blocks in the call that shows it. One test covers a
 * password-protected FileCertStore: its prompt and what the store still allows after the prompt is
 * cancelled. The others check that MessageDialog embeds the given panel and reports the closing
 * button, and that ClientCertSelectDialog returns the chosen alias or null.
 */
package org.pellero.launcher.security.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.TreeMap;

import javax.swing.JList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.pellero.launcher.security.FileCertStore;

import testsupport.Certs;
import testsupport.Ui;

class SecurityDialogsTest {

    @Test
    void protectedStoreAsksItsPasswordWhenCheckedForIntegrity() throws Exception {
        File dir = Files.createTempDirectory("pw").toFile();
        X509Certificate c = Certs.cert(dir, "p", "CN=p", null);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("p", c);
        File f = new File(dir, "trusted.jssecerts");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The file is protected with "secret", which the typist thread has to type when
            // load(true) asks.
            ks.store(out, "secret".toCharArray());
        }
        FileCertStore store = new FileCertStore(f, "user trusted", "t");
        // The typist starts before load(true) because that call blocks until the modal prompt
        // closes. The prompt's label is expected to name the file's absolute path.
        Thread typist = new Thread(() -> {
            try {
                Dialog d = Ui.dialog(30);
                assertTrue(Ui.find(d, JLabel.class).getText().contains(f.getAbsolutePath()));
                JPasswordField field = Ui.find(d, JPasswordField.class);
                // The field is filled on the event thread with invokeAndWait, so the text is set
                // before OK is pressed.
                if (field != null) SwingUtilities.invokeAndWait(() -> field.setText("secret"));
                Ui.click(d, "OK");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        typist.start();
        store.load(true);
        // Waits for the typist to finish before the store is inspected.
        typist.join();
        assertTrue(store.contains(c));
        // Started before the next load(true) for the same reason; it presses Cancel on the prompt.
        Ui.answerLater("Cancel");
        store.load(true);
        // The same store, reloaded with its prompt cancelled, refuses additions even though the
        // earlier load had the password.
        assertFalse(store.add(c), "a reload whose password was not given refuses changes");

        FileCertStore cancelled = new FileCertStore(f, "user trusted", "t");
        Ui.answerLater("Cancel");
        cancelled.load(true);
        // A fresh store whose first prompt is cancelled holds none of the file's certificates.
        assertFalse(cancelled.contains(c));
        assertFalse(cancelled.add(c), "a store whose password was not given refuses changes");
        // save on the refused store must leave the file alone. A plain load(), with no answer
        // thread waiting, still finds the certificate.
        cancelled.save();
        FileCertStore unchecked = new FileCertStore(f, "user trusted", "t");
        unchecked.load();
        assertTrue(unchecked.contains(c), "and does not write over the file");
    }

    @Test
    void messageDialogShowsItsOwnPanelAndAnswersWhichButtonClosedIt() throws Exception {
        JPanel details = new JPanel();
        // Pressing OK is expected to make showDialog return true.
        assertEquals(true, Ui.run(() -> MessageDialog.showDialog(null, "Title", "Text", details, 2, true), "OK"));
        // The ancestor is non-null only if showDialog put this very panel into a window.
        assertNotNull(SwingUtilities.getWindowAncestor(details), "the panel is inside the dialog");
    }

    @Test
    void clientCertificateChoiceReturnsTheAliasOrNull() throws Exception {
        File dir = Files.createTempDirectory("cc").toFile();
        // A TreeMap orders the aliases, so the chooser expects beta's entry at index 1.
        TreeMap<String, X509Certificate[]> certs = new TreeMap<>();
        certs.put("alpha", new X509Certificate[] { Certs.cert(dir, "a", "CN=Alice", null) });
        certs.put("beta", new X509Certificate[] { Certs.cert(dir, "b", "CN=Bob", null) });
        Thread chooser = new Thread(() -> {
            try {
                Dialog d = Ui.dialog(30);
                @SuppressWarnings("unchecked")
                JList<String> list = Ui.find(d, JList.class);
                SwingUtilities.invokeAndWait(() -> {
                    // The row for CN=Bob reads "Bob:Bob", not the alias, yet selecting it must
                    // return beta.
                    assertEquals("Bob:Bob", list.getModel().getElementAt(1));
                    list.setSelectedIndex(1);
                });
                Ui.click(d, "OK");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        chooser.start();
        assertEquals("beta", ClientCertSelectDialog.showDialog(null, certs));
        chooser.join();
        Ui.answerLater("Cancel");
        // Cancel is expected to yield null.
        assertNull(ClientCertSelectDialog.showDialog(null, certs));
    }
}
