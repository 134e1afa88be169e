/*
 * Modal dialog that asks for the name and speed limit of a point or zone of interest, titled by
 * isZone. Both text fields report edits to updateOkEnabled through document listeners, so OK can
 * be clicked only while both hold text. Pressing OK copies the inputs into fields and disposes the
 * dialog. The caller reads them through the getters once the modal call returns; if the dialog was
 * closed any other way they stay null and -1.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.RouteStatusTC;
import com.ixvator.admp.map.data.RouteStatusTask;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteTaskPOIParamSpeedDialog extends JDialog {
	private static final Log log = LogFactory
			.getLog(RouteTaskPOIParamSpeedDialog.class);

	private String name;
	private String description;
	/**
	 * Stays -1 until OK succeeds, so -1 tells the caller that no speed was confirmed; the
	 * constructor parameter of the same name shadows this field.
	 */
	private long numSpeed = -1;
	private ArrayList<RouteStatusTask> routeTask;
	private ArrayList<RouteStatusTC> routeTC;

	final JTextField nameGeo;
	final JTextField numberSpeed;

	private int numberOfBixes = 2;
	private JButton ok;
	private long routeID = 0;

	private boolean flag_final = true;

	/**
	 * Opens with both fields empty and routeID 0, so OK starts disabled and getRouteID returns 0.
	 */
	public RouteTaskPOIParamSpeedDialog(Component parent, boolean isZone) {
		this(parent, null, null, -1, 0, isZone);
	}

	/**
	 * Enables OK once both fields hold text, i.e. the count reaches numberOfBixes (2), and
	 * disables it again when either field is emptied.
	 */
	private void updateOkEnabled() {
		int i = 0;
		if (!nameGeo.getText().isEmpty()) {
			i++;
		}
		if (!numberSpeed.getText().isEmpty()) {
			i++;
		}

		ok.setEnabled(numberOfBixes == i);
	}

	public RouteTaskPOIParamSpeedDialog(Component parent, String geoName,
			String geoDescription, long numSpeed, long routeID, boolean isZone) {
		// The owner is the window that contains parent, and setModal(true) makes setVisible block
		// until dispose runs.
		super(SwingUtilities.windowForComponent(parent));
		setModal(true);
		setLayout(new GridBagLayout());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		if (isZone) {
			setTitle("Зона интереса");
		} else {
			setTitle("Точка интереса");
		}
		int row = 0;


		if (geoName != null)
			flag_final = false;
		nameGeo = new JTextField();
		nameGeo.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateOkEnabled();
			}
			
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				updateOkEnabled();				
			}
			
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				
			}
		});
		


		numberSpeed = new JTextField();
		numberSpeed.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateOkEnabled();
			}
			
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				updateOkEnabled();				
			}
			
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				
			}
		});
		
		

		ok = new JButton("ОК");
		// OK starts disabled; updateOkEnabled() turns it on only after both fields hold text.
		ok.setEnabled(false);

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Text is trimmed here but not in updateOkEnabled, so a field holding only spaces
				// still enables OK and yields an empty name.
				name = nameGeo.getText().trim();
				description = nameGeo.getText().trim();
				// parseInt throws NumberFormatException for text that is not a whole number in int
				// range, such as "60.5" or "abc"; dispose() is then skipped and the dialog stays
				// open.
				RouteTaskPOIParamSpeedDialog.this.numSpeed = Integer.parseInt(numberSpeed.getText().trim());
				dispose();
			}
		});
		
		// Prefilled after the listeners are attached, so inserting this text also runs updateOkEnabled().
		// Filling both fields enables OK straight away.
		if (geoName != null)
			nameGeo.setText(geoName);
		// -1 means there is no speed to prefill; a speed of 60 becomes the text "60".
		if (numSpeed != -1)
			numberSpeed.setText(numSpeed + "");
		// An id of 0 leaves routeID at its default of 0, so only a non-zero id is kept.
		if (routeID != 0)
			this.routeID = routeID;

		// Two-column grid: labels sit in column 0 and do not stretch, fields sit in column 1 with
		// weightx 1 and take the extra width, and OK spans both columns on the last row.
		add(new JLabel("Название:", SwingConstants.RIGHT), new GridBagConstraints(
				0, row, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));

		add(nameGeo, new GridBagConstraints(1, row, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 2, 2, 5), 0, 0));
		row++;
		add(new JLabel("Ограничение скорости:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(5, 5, 2, 2), 0, 0));
	
		add(numberSpeed, new GridBagConstraints(1, row, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 2, 2, 5), 0, 0));

		row++;
		add(ok, new GridBagConstraints(0, row, 2, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 5,
						5), 0, 0));


		setSize(300, 130);
		setLocationRelativeTo(parent);
	}

	public long getRouteID() {
		return routeID;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getNumSpeed() {
		return numSpeed;
	}

}
