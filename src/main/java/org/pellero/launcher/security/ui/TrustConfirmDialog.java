/*
 * Asks the user whether to trust an unverified certificate chain for a URL and returns a code for
 * the choice. The constructor passes the chain, the from and to bounds and the URL to init, which
 * builds a message label, a chain panel from DialogHelper.getCertificateChainPanel, an
 * always-trust checkbox and Yes/No buttons. Being application-modal, the dialog holds showDialog
 * inside setVisible until a button sets result and disposes it.
 */
package org.pellero.launcher.security.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.Certificate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.pellero.launcher.resource.Resources;

public class TrustConfirmDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;

	JButton okButton;
    JButton cancelButton;
    JCheckBox ac;
    
	Certificate[] chain;
	int from;
	int to;
	
	// 0 = trust once, 1 = rejected, 2 = trust always
	int result = 1;
	
	public TrustConfirmDialog(Window owner, Certificate[] chain, int from, int to, 
		String url) {
		super(owner, Resources.getMessage("certstore.dialog.title"), 
			Dialog.ModalityType.APPLICATION_MODAL);
		init(chain, from, to, url);
	}
	
	private void init(Certificate[] chain, int from, int to, String url) {
		this.chain = chain;
	    this.from = from;
	    this.to = to;
	    
		String btnContinueTitle = Resources.getMessage("common.yes_btn");
		String btnCancelTitle = Resources.getMessage("common.no_btn");
		
        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        
        okButton = new JButton(btnContinueTitle);
        cancelButton = new JButton(btnCancelTitle);
        
        btnPanel.add(okButton);
        btnPanel.add(cancelButton);
        
        JPanel alwaysPanel = new JPanel();
        alwaysPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        ac = new JCheckBox(Resources.getMessage("certstore.dialog.always"));
        // Pre-checked, so pressing Yes without touching it yields 2 rather than 0.
        ac.setSelected(true);
        alwaysPanel.add(ac);
        
        JPanel contentPanel = new JPanel();        
        contentPanel.setLayout(new BorderLayout());
        
        JLabel l = new JLabel(Resources.getFormattedMessage(
        	"certstore.dialog.unverified.message", url == null ? "" : url));
        l.setBorder(new EmptyBorder(10,5,5,5));
        contentPanel.add(l, BorderLayout.NORTH);
        contentPanel.add(DialogHelper.getCertificateChainPanel(chain, from, to), BorderLayout.CENTER);
        contentPanel.add(alwaysPanel, BorderLayout.SOUTH);
        
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The checkbox only matters on Yes: checked gives 2, unchecked gives 0; No always
            	// gives 1 whatever its state.
            	if (ac.isSelected())
            		result = 2;
            	else
            		result = 0;
            	TrustConfirmDialog.this.dispose();
            }
        });
        
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = 1;
                TrustConfirmDialog.this.dispose();
            }
        });
        
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);

        setIconImage(Resources.getLogo());
        pack();
        setLocationRelativeTo(getOwner());
	}

    static Object waitObject = new Object();

    public static int showDialog(Window parent, Certificate[] chain, int from, 
    	int to, String url) {
    	TrustConfirmDialog tcd = new TrustConfirmDialog(parent, chain, from, to, url);            
        tcd.setResizable(false);
        tcd.setVisible(true);
        
        // Read after setVisible returns, which for this modal dialog is after a handler or a frame
        // close has ended it.
        return tcd.result;
    }
}
