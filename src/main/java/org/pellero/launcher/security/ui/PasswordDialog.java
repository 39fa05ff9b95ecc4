/*
 * Asks the user for the password of a certificate store file and returns the typed text, or null
 * when cancelled. The application-modal dialog shows a label built from a resource message with
 * the store name and file, a password field below it that masks the typed text, and OK and
 * Cancel buttons. Each button stores result and disposes the dialog, which ends the blocking
 * setVisible call in showDialog.
 */
package org.pellero.launcher.security.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import org.pellero.launcher.resource.Resources;

public class PasswordDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
    private String result;
    
    private JButton okButton;
    private JButton cancelButton;
    
	private JPasswordField textInput;
	
	/**
	 * Create the dialog.
	 */
	public PasswordDialog(Window owner, String file, String name) {
		super(owner, Resources.getMessage("password.dialog.title"), 
			Dialog.ModalityType.APPLICATION_MODAL);
		
		JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        
        okButton = new JButton(Resources.getMessage("common.ok_btn"));
        cancelButton = new JButton(Resources.getMessage("common.cancel_btn"));
        
        btnPanel.add(okButton);
        btnPanel.add(cancelButton);
		
        // A null name becomes a single space, so the message argument is never null.
        String storeType = name == null ? " " : name;
		String message = Resources.getString("certstore.password.dialog.text", storeType, file);
		
		JPanel panel = new JPanel();		
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);		
		JLabel label = new JLabel(message);
		textInput = new JPasswordField();
		
		panel.add(label);
		panel.add(textInput);
		
		layout.putConstraint(SpringLayout.NORTH, label, 5, SpringLayout.NORTH, panel);
		layout.putConstraint(SpringLayout.WEST, label, 5, SpringLayout.WEST, panel);
		// This constraint and the SOUTH one below tie the panel's edges to the label and field, so
		// the panel's preferred size follows its children plus a 5-pixel margin.
		layout.putConstraint(SpringLayout.EAST, panel, 5, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.NORTH, textInput, 5, SpringLayout.SOUTH, label);
		layout.putConstraint(SpringLayout.SOUTH, panel, 5, SpringLayout.SOUTH, textInput);
		
		//Allow longer width
		Dimension d = textInput.getPreferredSize();
		// Gives the field the label's preferred width while keeping its own height, so it spans
		// the message text.
		d.setSize(label.getPreferredSize().getWidth(), d.getHeight());
		textInput.setPreferredSize(d);
				
		JPanel content = new JPanel();
		panel.setBorder(new EmptyBorder(10,10,10,10));
		content.setLayout(new BorderLayout());
		
		content.add(panel, BorderLayout.CENTER);
		content.add(btnPanel, BorderLayout.SOUTH);
		
		getContentPane().add(content, BorderLayout.CENTER);
		
		okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Closing the dialog by its frame runs neither handler, so result stays null, the
            	// same as Cancel.
            	result = new String(textInput.getPassword());
            	PasswordDialog.this.dispose();
            }
        });
        
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = null;
                PasswordDialog.this.dispose();
            }
        });

        setIconImage(Resources.getLogo());
		pack();
        setLocationRelativeTo(getOwner());
	}
	
	public String getResult() {
        return result;
    }
	
	public static String showDialog(Window w, String file, String name) {
        PasswordDialog pcd = new PasswordDialog(w, file, name);
        pcd.setResizable(false);
        // Blocks here because the dialog is application-modal; the OK or Cancel handler sets
        // result before disposing, so the value read next is final.
        pcd.setVisible(true);
        
        return pcd.result;
    }

}
