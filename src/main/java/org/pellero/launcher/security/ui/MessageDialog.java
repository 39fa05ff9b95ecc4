/*
 * Builds a message box with an optional text, an optional custom panel and one or two buttons, and
 * reports which button closed it. The constructor assembles the layout and wires each button to
 * set result and hide the dialog. showDialog makes it modal, shows it and so waits until it is
 * hidden, disposes it and then reads result. Closing the window by its frame runs no handler, so
 * result keeps its default of false.
 */
package org.pellero.launcher.security.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.pellero.launcher.resource.Resources;

public class MessageDialog extends JDialog {

    private static final long serialVersionUID = 5001671902874018308L;

    private JButton okButton;
    private JButton cancelButton;

    /**
     * True only after the first button is pressed; the second button or a frame close leaves it
     * false.
     */
    private boolean result;

    /**
     * Create the dialog.
     */
    public MessageDialog(Window owner, String title, String message, JPanel content, int style, boolean confirm) {
        super(owner, title);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

        // Styles 0 and 1 get yes/no buttons, all others ok/cancel
        if (style == 0 || style == 1) {
            okButton = new JButton(Resources.getMessage("common.yes_btn"));
            // Without confirm no second button is made, so cancelButton stays null and the null
            // check below skips adding and wiring it.
            if (confirm)
                cancelButton = new JButton(Resources.getMessage("common.no_btn"));
        } else {
            okButton = new JButton(Resources.getMessage("common.ok_btn"));
            if (confirm)
                cancelButton = new JButton(Resources.getMessage("common.cancel_btn"));
        }

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = true;
                setVisible(false);
            }
        });

        btnPanel.add(okButton);

        if (cancelButton != null) {
            btnPanel.add(cancelButton);
            
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    result = false;
                    setVisible(false);
                }
            });
        }

        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
        }

        if (message != null) {
            JTextArea textArea = new JTextArea(message);
            textArea.setEditable(false);
            // Borrows a label's background so the read-only text area blends into the dialog
            // instead of looking like an input field.
            textArea.setBackground(new JLabel("").getBackground());

            if (content == null) {
                panel.add(textArea, BorderLayout.CENTER);
            }
            else {
                panel.add(textArea, BorderLayout.NORTH);
            }
        }

        panel.add(btnPanel, BorderLayout.SOUTH);
        setContentPane(panel);
        setIconImage(Resources.getLogo());
        // pack must run before centring so that the final size is known when the position is
        // worked out.
        pack();

        setLocationRelativeTo(getOwner());
    }

    public boolean getResult() {
        return result;
    }

    public static boolean showDialog(Window owner, String title, String message, JPanel content, int style, boolean confirm) {
        MessageDialog md = new MessageDialog(owner, title, message, content, style, confirm);
        // Modality is set before setVisible so that call blocks until a button handler hides the
        // dialog; only then is result read.
        md.setModal(true);
        md.setResizable(false);
        md.setVisible(true);
        md.dispose();

        return md.getResult();
    }
}
