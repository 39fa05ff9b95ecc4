/*
 * Shows a modal dialog that lets the user pick one client certificate alias from a map of alias to
 * certificate chain, or cancel. Each row shows the subject and issuer of a chain's first
 * certificate. Rows are built in the map's key order, and the OK handler turns the selected row
 * index back into a key by walking the keys in that same order. showDialog blocks until the dialog
 * closes and then returns the chosen alias, or null.
 */
package org.pellero.launcher.security.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import org.pellero.launcher.resource.Resources;
import org.pellero.launcher.security.SecurityUtil;

public final class ClientCertSelectDialog extends JDialog {

	
	/**
	 * Stays null unless OK is pressed; Cancel also resets it to null.
	 */
	private String result;
	
	public ClientCertSelectDialog(Window owner, String title, String tip, final TreeMap<String, X509Certificate[]> certMap) {
		super(owner, title);
		
		// Rows follow the TreeMap's sorted key order, which the OK handler depends on to map a row
		// index back to its alias.
		Vector<String> model = new Vector<String>();
		Iterator<String> aliasItr = certMap.keySet().iterator();
		while(aliasItr.hasNext()) {
			String alias = aliasItr.next();
			X509Certificate[] cert = certMap.get(alias);
			String subject = SecurityUtil.extractSubjectAliasName(cert[0]);
			String issuer = SecurityUtil.extractIssuerAliasName(cert[0]);
			String display = subject+":"+issuer;
			model.add(display);
		}
		final JList<String> list = new JList<String>();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setListData(model);
		// Preselects the first row so OK returns the first alias without a click; an empty map
		// leaves nothing selected.
		if(model.size() > 0)
			list.setSelectedIndex(0);
		
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		final JButton btnOK = new JButton(Resources.getMessage("common.ok_btn"));
		final JButton btnCancel = new JButton(Resources.getMessage("common.cancel_btn"));
		panel.add(btnOK);
		panel.add(btnCancel);
		
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		JLabel label = new JLabel(tip);
		label.setBorder(new EmptyBorder(10,5,10,5));
		p.add(label, BorderLayout.NORTH);
		
		JScrollPane jsp = new JScrollPane();
		jsp.add(list);
		jsp.setViewportView(list);
		p.add(jsp, BorderLayout.CENTER);
		p.add(panel, BorderLayout.SOUTH);
		
		btnOK.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The loop advances the iterator i+1 times, so row 2 yields the third key; with no
				// selection i is -1, the loop never runs and the result is null.
				int i = list.getSelectedIndex();
				Iterator<String> itr = certMap.keySet().iterator();
				String r = null;
				while(i >= 0 && itr.hasNext()) {
					r = itr.next();
					i--;
				}
				result = r;
				setVisible(false);
				dispose();
			}
		});
		
		btnCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				result = null;
				setVisible(false);
				dispose();
				
			}
		});
		
		// Fixed 600x300 size; showDialog also turns resizing off.
		p.setPreferredSize(new Dimension(600, 300));
		setContentPane(p);
		setIconImage(Resources.getLogo());
		pack();
		setLocationRelativeTo(getOwner());	
	}
	
	public String getResult() {
		return result;
	}
	
	/**
	 * setVisible on a modal dialog blocks until a button disposes it, so getResult is read only
	 * after the user has chosen.
	 */
	public static String showDialog(Window owner, final TreeMap<String, X509Certificate[]> certMap) {
		ClientCertSelectDialog dlg = new ClientCertSelectDialog(owner, Resources.getMessage("certlist.dialog.caption"), Resources.getMessage("certlist.dialog.text"), certMap);
		dlg.setModal(true);
		dlg.setResizable(false);
		dlg.setVisible(true);
		return dlg.getResult();
	}
}
