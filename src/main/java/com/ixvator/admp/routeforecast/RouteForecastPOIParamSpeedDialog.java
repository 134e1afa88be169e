/*
 * Shows a modal dialog that asks for a name and a whole-number speed limit for a point or zone of
 * interest. The caller builds it, shows it, and reads the getters once it closes. Listeners on
 * both text fields keep the OK button enabled only while both fields hold text. Pressing OK parses
 * the speed, stores the trimmed name and closes the dialog. If the dialog is closed any other way,
 * getName and getDescription stay null and getNumSpeed stays -1.
 */
package com.ixvator.admp.routeforecast;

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
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteForecastPOIParamSpeedDialog extends JDialog{
	private final static Log log = LogFactory.getLog(RouteForecastPOIParamSpeedDialog.class);
	private String name;
	private String description;
	/**
	 * -1 means no speed was accepted. The constructor parameter of the same name only fills the
	 * text field and never writes this field, so it stays -1 until OK succeeds.
	 */
	private long numSpeed = -1;
	private ArrayList<RouteStatusTask> routeTask;
	private ArrayList<RouteStatusTC> routeTC;
	final JTextField nameGeo;
	final JTextField numberSpeed;
	/**
	 * Number of fields that must be non-empty. updateOkEnabled compares its count against this, so
	 * a new required field needs both a higher value here and its own check there.
	 */
	private int numberOfBixes = 2;
	private JButton ok;
	private long routeID = 0;

	private boolean flag_final = true;

	/**
	 * Opens with empty fields, no preset speed (-1) and route 0.
	 */
	public RouteForecastPOIParamSpeedDialog( Component parent,boolean isZone) {
		this(parent, null, null, -1l, 0,isZone);
	}
	// enables the OK button only when every input field is filled
	private void updateOkEnabled(){
		int i =0;
		// The raw text is tested, so a field holding only spaces counts as filled. Trimming
		// happens only on OK, where "  " as a name becomes "".
		if(!nameGeo.getText().isEmpty()){
			i++;
		}
		if(!numberSpeed.getText().isEmpty()){
			i++;
		}

		ok.setEnabled(numberOfBixes ==  i);
	}

	public RouteForecastPOIParamSpeedDialog( Component parent,  String initName, String initDescription,long numSpeed, long routeID,boolean isZone) {
		super(SwingUtilities.windowForComponent(parent));
		// Being modal, setVisible(true) blocks until dispose(), so the caller can read the getters
		// on the next line.
		setModal(true);
		setLayout(new GridBagLayout());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		if(isZone){
			setTitle("Зона интереса");
		}else{
			setTitle("Точка интереса");
		}

		int row = 0;
		if(initName != null){
			flag_final = false;
		}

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
		// Starts disabled. The setText calls further down fire insertUpdate, so the button turns
		// on when both initial values are supplied.
		ok.setEnabled(false);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Text that is not an int, such as "60 km/h" or a value over 2147483647, shows a
				// warning and the dialog stays open.
				int speed;
				try {
					speed = Integer.parseInt(numberSpeed.getText().trim());
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(RouteForecastPOIParamSpeedDialog.this,
							"Ограничение скорости должно быть целым числом", getTitle(), JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The fields are assigned only after the parse succeeds, so a rejected entry
				// leaves all getters unchanged.
				name = nameGeo.getText().trim();
				description = nameGeo.getText().trim();
				RouteForecastPOIParamSpeedDialog.this.numSpeed = speed;
				dispose();
			}

		});

		// This must run after ok is created and the listeners are attached, because setText fires
		// updateOkEnabled, which calls ok.setEnabled.
		if(initName!=null){
			nameGeo.setText(initName);
		}

		// -1 leaves the field blank. A value of 60 shows as "60".
		if(numSpeed!=-1){
			numberSpeed.setText(""+numSpeed);
		}


		if(routeID != 0){
			this.routeID = routeID;
		}


		int  c = 0;
		// Labels sit in column 0 with weightx 0, and the fields sit in column 1 with weightx 1.0,
		// so the fields take all extra width.
		add(new JLabel("Название:", SwingConstants.RIGHT), new GridBagConstraints(c, row, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));

		add(nameGeo, new GridBagConstraints(c+1, row, 1, 1, 1.0,0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		row++;



		c = 0;
		add(new JLabel("Ограничение скорости:",SwingConstants.RIGHT), new GridBagConstraints(c, row, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));

		add(numberSpeed, new GridBagConstraints(c+1, row, 1, 1, 1.0,0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		row++;

		c = 0;
		// gridwidth 2 centres the button under both columns. c++ passes 0 and only then
		// increments.
		GridBagConstraints gbc = new GridBagConstraints(c++, row,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(2,5,5,5),0,0);
		add(ok,gbc);





		// A fixed size is used instead of pack(), then the dialog is centred over the parent.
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

	public long getNumSpeed(){
		return numSpeed;
	}



}
