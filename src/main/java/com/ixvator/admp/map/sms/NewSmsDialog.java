/*
 * Modal dialog for composing one SMS to a given vehicle. Three listeners hold the text to
 * SMS.MAX_TEXT_LENGTH: a key listener rejects typing past it, a caret listener trims longer text
 * such as a paste on a later event-thread turn, and a document listener keeps the
 * remaining-characters label current. Send builds an SMS with status UV_NEW and closes the dialog;
 * callers read it afterwards through getSms, which stays null if the dialog was closed any other
 * way.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewSmsDialog extends JDialog {
	private static final Font vehFont = new Font("Arial", Font.BOLD, 18);
	private JTextPane text;
	private JButton send;
	private Vehicle vehicle;
	private SMS sms;
	private JLabel symbolsLeftLabel;

	/**
	 * Without a parent the dialog has no owner and is centered on screen; the other constructor
	 * uses the parent's window as owner and centers on the parent.
	 */
	public NewSmsDialog(final Vehicle vehicle) {
		this.text = new JTextPane();
		this.send = new JButton("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c");
		this.symbolsLeftLabel = new JLabel(" ");

		// Fields are created before init because its listeners and layout use them; the label
		// starts at the full limit.
		setCurrentMessageLength(0);

		init(vehicle);
		setLocationRelativeTo(null);
	}

	

	public NewSmsDialog(final Component parent, final Vehicle vehicle) {
		super(SwingUtilities.windowForComponent(parent));
		this.text = new JTextPane();
		this.send = new JButton("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c");
		this.symbolsLeftLabel = new JLabel(" ");

		setCurrentMessageLength(0);
			
		init(vehicle);
		setLocationRelativeTo(parent);
	}

	private void init(Vehicle vehicle) {
		setModal(true);
		setTitle("\u041d\u043e\u0432\u043e\u0435 SMS - " + vehicle.getName() + " " + vehicle.getRegNumber());

		this.vehicle = vehicle;
		
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Key listeners run before the typed character is inserted, so the length excludes
				// it; at 235 characters one more key still gets through, making 236, and the caret
				// listener trims it back.
				if (text.getText().length() > SMS.MAX_TEXT_LENGTH) {
					e.consume();
				} else {
					setCurrentMessageLength(text.getText().length());
				}
			}
		});
		
		text.addCaretListener(new CaretListener() {
			
			@Override
			public void caretUpdate(CaretEvent e) {
				// The trim is deferred because the caret event arrives while the pane is still
				// handling the current text change.
				if (text.getText().length() > SMS.MAX_TEXT_LENGTH) {
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							// Keeps the first MAX_TEXT_LENGTH characters, e.g. 240 pasted
							// characters become 235; setText then fires the document listener
							// again.
							text.setText(text.getText().substring(0, SMS.MAX_TEXT_LENGTH));						
						}
					});					
				}				
			}
		});
		
		// Refreshes the counter after every change to the text, including pastes and trims.
		text.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				refreshMessageLength();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				refreshMessageLength();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				refreshMessageLength();
			}
		});
		
		final JLabel vehLabel = new JLabel(vehicle.getName() + " " + vehicle.getRegNumber());
		vehLabel.setFont(vehFont);
		
		send.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Surrounding whitespace is trimmed, so the stored text can be shorter than the
				// counter showed; the id is 0 and SMSHelper.sendSMS does not write it.
				sms = new SMS(0, vehicle, SMS.Status.UV_NEW, text.getText().trim(), new Date());
				dispose();
			}
		});
		
		
		getContentPane().setLayout(new GridBagLayout());
		int row = 0;
		getContentPane().add(
				vehLabel,
				new GridBagConstraints(0, row++, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(5, 5, 2, 5), 0, 0));
		final JScrollPane scroll = new JScrollPane(text);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		getContentPane().add(
				scroll,
				new GridBagConstraints(0, row++, 1, 1, 1, 1, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
		getContentPane().add(
				symbolsLeftLabel,
				new GridBagConstraints(0, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		getContentPane().add(
				send,
				new GridBagConstraints(0, row++, 1, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));
		row++;

		setSize(400, 250);
	}
	
	

	private void refreshMessageLength() {
		// Capped at the limit so the label never shows a negative count while over-long text waits
		// to be trimmed, e.g. 240 characters show 0 left.
		setCurrentMessageLength(Math.min(text.getText().length(), SMS.MAX_TEXT_LENGTH));
	}

	private void setCurrentMessageLength(int len) {
		// With the 235 limit, lengths of 225 and up leave 10 or fewer and turn the label
		// translucent red; shorter text stays grey.
		if (SMS.MAX_TEXT_LENGTH - len <= 10) {
			symbolsLeftLabel.setForeground(new Color(255, 0, 0, 50));
		} else {
			symbolsLeftLabel.setForeground(new Color(150, 150, 150));
		}
		symbolsLeftLabel.setText("\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c " + String.valueOf(SMS.MAX_TEXT_LENGTH - len) + " \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432.");
	}

	/**
	 * Null until send is pressed.
	 */
	public SMS getSms() {
		return sms;
	}

}
