/*
 * Shows a modal form for the parameters of a route-task zone or point of interest, and holds the
 * entered values for the caller to read back afterwards. The constructor builds the widgets and
 * their listeners, fills the four status combos from DBProvider through getRouteTaskTC, and then
 * applies any preset values, so text and combo presets pass through the same listeners as user
 * input. Each combo selection is resolved to a status value ID held in a field. Every text or
 * combo change reruns updateOkEnabled, which keeps OK disabled until all inputs count as filled.
 * Pressing OK copies the trimmed texts into fields and disposes the dialog, and the getters expose
 * the results.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.RouteStatusTC;
import com.ixvator.admp.map.data.RouteStatusTask;
import com.ixvator.admp.util.DBProvider;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Диалог параметров зоны или точки интереса задания маршрута.
 */
public class RouteTaskPOIParamDialog extends JDialog {

	private static final Log log = LogFactory.getLog(RouteTaskPOIParamDialog.class);
	//частные поля класс
	private String name;
	private String description;
	/**
	 * Status lists loaded from DBProvider. In each combo, index 0 is a blank entry and index k (k
	 * ≥ 1) shows list element k-1, which the index lookups below depend on.
	 */
	private ArrayList<RouteStatusTask> routeTask;
	private ArrayList<RouteStatusTC> routeTC;
	final JTextField nameGeo;
	final JTextField numberDoc;
	final JTextField timeOfbin;
	final JComboBox statusZ;
	final JComboBox statusTC;
	final JComboBox statusExitZ;
	final JComboBox statusExitTC;
	final JCheckBox startR;
	final JCheckBox endR;
	/**
	 * Value IDs of the selected statuses. Each is "-1" when the selection matches no list entry,
	 * and null until its combo first fires.
	 */
	private String statusZID;
	private String statusTCID;
	private String statusExitZID;
	private String statusExitTCID;
	/**
	 * Number of inputs updateOkEnabled checks: three text fields plus four status combos. OK is enabled
	 * only when all seven count as filled.
	 */
	private int numberOfBixes = 7;
	
	
	private JButton ok;
	/**
	 * Set only by the OK handler, so they stay null if the dialog is closed another way.
	 */
	private String numDoc;
	private String timeBin;
	/**
	 * Mirror the two checkboxes; changed by their listeners and by the preset code in the
	 * constructor.
	 */
	private boolean start = false;
	private boolean end = false;
	private long routeID = 0;
	private long tranportationID = 0;
	private boolean flag_final = true;

	/**
	 * Opens an empty dialog: no preset values, route and transportation IDs stay 0; isZone chooses
	 * the title only.
	 */
	public RouteTaskPOIParamDialog(Component parent, boolean isZone) {
		this(parent, null,null, null, null, null, null, null, null, null, null, 0, 0, isZone);
	}


	//функция получения состояния задчи для маршрута
	private void getRouteTaskTC() {

		try {
			// Adding the first element to an empty model selects it and fires the combo's action
			// listener, whose lookup reads routeTask. That is why the list is assigned before any
			// model is filled.
			routeTask = DBProvider.getRouteStatusTask();
			DefaultComboBoxModel statusZModel = (DefaultComboBoxModel) statusZ.getModel();
			statusZModel.removeAllElements();
			// The blank entry at index 0 lets the user clear a choice; selecting it resolves to
			// "-1".
			statusZModel.addElement("");
			for (Object p : routeTask.toArray()) {
				statusZModel.addElement(p.toString());
			}
			DefaultComboBoxModel statusExitZModel = (DefaultComboBoxModel) statusExitZ.getModel();
			statusExitZModel.removeAllElements();
			statusExitZModel.addElement("");
			for (Object p : routeTask.toArray()) {
				statusExitZModel.addElement(p.toString());
			}
			// Assigned before the TC models are filled, for the same reason as routeTask above.
			routeTC = DBProvider.getRouteStatusTC();
			DefaultComboBoxModel statusTcModel = (DefaultComboBoxModel) statusTC.getModel();
			statusTcModel.removeAllElements();
			statusTcModel.addElement("");
			for (Object p : routeTC.toArray()) {
				statusTcModel.addElement(p.toString());
			}
			DefaultComboBoxModel statusExitTcModel = (DefaultComboBoxModel) statusExitTC.getModel();
			statusExitTcModel.removeAllElements();
			statusExitTcModel.addElement("");
			for (Object p : routeTC.toArray()) {
				statusExitTcModel.addElement(p.toString());
			}
		} catch (Exception e) {
			log.info(e.getMessage());
			e.printStackTrace();
			// Keeps both lists non-null so the lookups can call size(). Every empty combo gets a
			// blank entry so a later setSelectedIndex(0) is a valid index.
			if (routeTask == null) {
				routeTask = new ArrayList<RouteStatusTask>();
			}
			if (routeTC == null) {
				routeTC = new ArrayList<RouteStatusTC>();
			}
			for (JComboBox box : new JComboBox[] { statusZ, statusExitZ, statusTC, statusExitTC }) {
				if (box.getItemCount() == 0) {
					box.addItem("");
				}
			}
		}
	}

	//функция возвращения ID по состояния задчи по статусу Z
	private void getIDRouteStatusZ(String item) {
		// Linear search of routeTask by name against the selected text. Ending with i equal to
		// size means no match, including the blank entry or a null selection, and gives "-1". The
		// three methods below follow the same pattern for their own field and list.
		int i = 0;
		for (i = 0; i < routeTask.size(); i++) {
			if (routeTask.get(i).getName().equals(item)) {
				break;
			}
		}
		if (i == routeTask.size()) {
			statusZID = "-1";
			return;
		}
		log.info("routeTask ID = " + routeTask.get(i).getValue() + " name = " + routeTask.get(i).getName());
		statusZID = routeTask.get(i).getValue();

	}
	
		//функция возвращения ID по состояния выхода из задчи по статусу Z
	private void getIDRouteStatusExitZ(String item) {
		int i = 0;
		for (i = 0; i < routeTask.size(); i++) {
			if (routeTask.get(i).getName().equals(item)) {
				break;
			}
		}
		if (i == routeTask.size()) {
			statusExitZID = "-1";
			return;
		}
		log.info("routeTask ID = " + routeTask.get(i).getValue() + " name = " + routeTask.get(i).getName());
		statusExitZID = routeTask.get(i).getValue();

	}	

	//функция возвращения ID по состояния задчи по статусу TC
	private void getIDRouteStatusTC(String item) {
		int i = 0;
		for (i = 0; i < routeTC.size(); i++) {
			if (routeTC.get(i).getName().equals(item)) {
				break;
			}
		}
		if (i == routeTC.size()) {
			statusTCID = "-1";
			return;
		}
		log.info("routeTC ID = " + routeTC.get(i).getValue() + " name = " + routeTC.get(i).getName());
		statusTCID = routeTC.get(i).getValue();
	}

	//функция возвращения ID по состояния выхода из задчи по статусу TC
	private void getIDRouteStatusExitTC(String item) {
		int i = 0;
		for (i = 0; i < routeTC.size(); i++) {
			if (routeTC.get(i).getName().equals(item)) {
				break;
			}
		}
		if (i == routeTC.size()) {
			statusExitTCID = "-1";
			return;
		}
		log.info("routeTC ID = " + routeTC.get(i).getValue() + " name = " + routeTC.get(i).getName());
		statusExitTCID = routeTC.get(i).getValue();
	}

	//поиск ID по статусу Z
	private int getIDStatusTZ(String item) {
		// Search by value rather than name, returning a combo index. Example: a value found at
		// list index 2 returns 3, the index of its combo entry behind the blank. No match returns
		// 0, which selects the blank.
		int i = 0;
		for (i = 0; i < routeTask.size(); i++) {
			if (routeTask.get(i).getValue().equals(item)) {
				log.info("r = " + routeTask.get(i).getValue() + " item = " + item + "i = " + i + "n = " + routeTask.get(i).getName());
				return i + 1;
			}
		}
		if (i == routeTask.size()) {
			return 0;
		}
		return 0;
	}

	//поиск ID по статусу TC
	private int getIDStatusTC(String item) {
		// Same index mapping as getIDStatusTZ, against routeTC.
		int i = 0;
		for (i = 0; i < routeTC.size(); i++) {
			if (routeTC.get(i).getValue().equals(item)) {

				// Runs before the combo's selection changes. The setSelectedIndex call that
				// follows fires the listener, which checks again with the new ID.
				updateOkEnabled();
				log.info("r = " + routeTC.get(i).getValue() + " item = " + item + "i = " + i + "n = " + routeTC.get(i).getName());
				return i + 1;
			}
		}
		if (i == routeTC.size()) {
			return 0;
		}
		return 0;
	}

	//Функция проверки заполнения всех полей
	private void updateOkEnabled() {
		// Counts filled inputs: a text field counts when not empty, and a status counts when its
		// ID is neither null nor "-1". Example: name and number typed, time empty, all four
		// statuses chosen gives i = 6, so OK stays disabled.
		int i = 0;
		//заполняем name
		if (!nameGeo.getText().isEmpty()) {
			i++;
		}
		//заполняем numberDoc
		if (!numberDoc.getText().isEmpty()) {
			i++;
		}
		//заполняем timeOfbin
		if (!timeOfbin.getText().isEmpty()) {
			i++;
		}
		//заполняем статус задачи по статусу Z
		if ((statusZID == null) || statusZID.equals("-1")) {
		} else {
			i++;
		}
		//заполняем Статус задчи по статусу выхода из зоны Z
		if ((statusExitZID == null) || statusExitZID.equals("-1")) {
		} else {
			i++;
		}
		//заполняем состояние задачи по статусу TC
		if ((statusTCID == null) || statusTCID.equals("-1")) {
		} else {
			i++;
		}
		//заполняем Статус задчи по статусу выхода из зоны TC
		if ((statusExitTCID == null) || statusExitTCID.equals("-1")) {
		} else {
			i++;
		}
		// ok is enabled when all seven inputs count as filled and disabled otherwise once it exists.
		// All seven cannot count as filled while the models are first filled in the constructor,
		// before ok exists, because the text fields are still empty then.
		if (numberOfBixes == i) {
			ok.setEnabled(true);
		} else if (ok != null) {
			ok.setEnabled(false);
		}
	}

	//конструктор класса
	public RouteTaskPOIParamDialog(Component parent, String name, String description, String statusZ,
			String statusExitZ, String statusTC, String statusExitTC, String number, String timeBin, 
			String start, String end, long routeID, long tranportationID, boolean isZone) {
		
		// The owner is the window containing parent. Being modal, setVisible blocks the caller
		// until the dialog is disposed. The start and end parameters are "Y"/"y" flags, and every
		// other argument may be null to leave its input at its default.
		super(SwingUtilities.windowForComponent(parent));
		setModal(true);
		setLayout(new GridBagLayout());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if(isZone){
			setTitle("Зона интереса");
		}else{
			setTitle("Точка интереса");
		}
		
		int row = 0;
		
		if(name != null){
			flag_final = false;
		}
		
		
		nameGeo = new JTextField();
		// Insertions and deletions recheck completeness; attribute changes do nothing.
		nameGeo.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			public void insertUpdate(DocumentEvent e) {
				updateOkEnabled();
			}

			public void removeUpdate(DocumentEvent e) {
				updateOkEnabled();
			}
		});
		
		numberDoc = new JTextField();
		numberDoc.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			public void insertUpdate(DocumentEvent e) {
				updateOkEnabled();
			}

			public void removeUpdate(DocumentEvent e) {
				updateOkEnabled();
			}
		});
		
		
		timeOfbin = new JTextField();
		timeOfbin.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			public void insertUpdate(DocumentEvent e) {
				updateOkEnabled();
			}

			public void removeUpdate(DocumentEvent e) {
				updateOkEnabled();
			}
		});
		
		this.statusZ = new JComboBox();
		// Fires on user picks, when the model gets its first element, and on the setSelectedIndex
		// preset calls below. Each time it resolves statusZID and rechecks OK.
		this.statusZ.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				String item = (String) box.getSelectedItem();
				getIDRouteStatusZ(item);
				updateOkEnabled();
			}
		});
		
		this.statusTC = new JComboBox();
		// Resolves statusTCID from the selected name in routeTC.
		this.statusTC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				String item = (String) box.getSelectedItem();
				getIDRouteStatusTC(item);
				updateOkEnabled();
			}
		});
		
		this.statusExitZ = new JComboBox();
		// Resolves statusExitZID, looked up in the same routeTask list as statusZ.
		this.statusExitZ.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				String item = (String) box.getSelectedItem();
				getIDRouteStatusExitZ(item);
				updateOkEnabled();
			}
		});
		
		this.statusExitTC = new JComboBox();
		// Resolves statusExitTCID, looked up in routeTC.
		this.statusExitTC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				String item = (String) box.getSelectedItem();
				getIDRouteStatusExitTC(item);
				updateOkEnabled();
			}
		});		
		
		
		startR = new JCheckBox();
        // Flips the flag on each click instead of reading isSelected(). It stays in step because
        // the constructor sets the widget and the flag together, and setSelected fires no action
        // event.
        startR.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (RouteTaskPOIParamDialog.this.start) {
                    RouteTaskPOIParamDialog.this.start = false;                  
                } else {
                    RouteTaskPOIParamDialog.this.start = true;                   
                }
            }
        }
        );
		
		endR = new JCheckBox();
        // Same toggle for the end flag.
        endR.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (RouteTaskPOIParamDialog.this.end) {
                    RouteTaskPOIParamDialog.this.end = false;                   
                } else {
                    RouteTaskPOIParamDialog.this.end = true;                   
                }
            }
        }
        );		
		
		
		// Must run after the four combos exist, since it casts their models, and before the
		// presets select indexes in them.
		this.getRouteTaskTC();

		
		// Created disabled; updateOkEnabled enables it once all seven inputs count as filled.
		ok = new JButton("ОК");
		ok.setEnabled(false);
		// The only place name, numDoc and timeBin are set. Status IDs and start/end flags are kept
		// up to date while editing, so their getters do not depend on OK being pressed.
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				RouteTaskPOIParamDialog.this.name = nameGeo.getText().trim();
				RouteTaskPOIParamDialog.this.description = nameGeo.getText().trim();
				RouteTaskPOIParamDialog.this.numDoc = numberDoc.getText().trim();
				RouteTaskPOIParamDialog.this.timeBin = timeOfbin.getText().trim();	

				// Disposing ends the modal wait in the caller, which can then read the getters.
				RouteTaskPOIParamDialog.this.dispose();
			}
		});

		log.info("sZID = " + statusZ);
		// Presets come after the listeners and OK exist, so setText and setSelectedIndex resolve
		// IDs and recheck OK exactly as user edits would. A preset status value found in no list
		// selects the blank entry and gives "-1".
		if (name != null) {
			nameGeo.setText(name);
		}
		if (statusZ != null) {
			this.statusZ.setSelectedIndex(getIDStatusTZ(statusZ));
		}
		// The caller (RouteTaskPOIPainter) passes the statuses as Z, TC, exit Z, exit TC, so
		// statusExitZ holds the TC status and statusTC the exit-zone status.
		if (statusExitZ != null) {
			this.statusExitZ.setSelectedIndex(getIDStatusTZ(statusTC));
		}
		if (statusTC != null) {
			this.statusTC.setSelectedIndex(getIDStatusTC(statusExitZ));
		}
		
		if (statusExitTC != null) {
			// The exit TC value is looked up in routeTC, the list that fills this combo.
			this.statusExitTC.setSelectedIndex(getIDStatusTC(statusExitTC));
		}		
		
		if (number != null) {
			numberDoc.setText(number);
		}
		if (timeBin != null) {
			timeOfbin.setText(timeBin);
		}
        // "Y" or "y" checks the box. Any other non-null value unchecks it, and null keeps the
        // default false. The widget and the flag are set together because the checkbox listener
        // only flips the flag.
        if (start != null) {
        	if (start.equals("Y") || start.equals("y")) {
        		this.startR.setSelected(true);
        		this.start = true;
        	}else{
        		this.startR.setSelected(false);
        		this.start = false;
        	}
        }
        
        if (end != null) {
        	if (end.equals("Y") || end.equals("y")) {
        		this.endR.setSelected(true);
        		this.end = true;
        	}else{
        		this.endR.setSelected(false);
        		this.end = false;
        	}
        }		
		
		// Zero means no ID was given; the fields already start at 0.
		if (routeID != 0) {
			this.routeID = routeID;
		}
		if (tranportationID != 0) {
			this.tranportationID = tranportationID;
		}
		
		
		
		// Each row puts a right-aligned label in column 0, with weight 0, and its input in column
		// 1, with weight 1, so only the inputs widen when the dialog grows.
		this.add(new JLabel("Название:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(nameGeo,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;
		
		this.add(new JLabel("№п/п зоны:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(numberDoc,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;
	
		this.add(new JLabel("Начало маршрута", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(startR,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;
		
		this.add(new JLabel("Конец маршрута", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(endR,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;		
		
		this.add(new JLabel("Время пребывания, часов:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(timeOfbin,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;
		
		this.add(new JLabel("Статус заявки:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(this.statusZ,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;
		
		this.add(new JLabel("Cтатус выхода из зоны заявки:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(this.statusExitZ,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;
		
		this.add(new JLabel("Cтатус TC:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(this.statusTC,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;		
		
		this.add(new JLabel("Cтатус выхода из зоны TC:", SwingConstants.RIGHT),
				new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		this.add(this.statusExitTC,
				new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
		++row;		


		// OK spans both columns of the last row and keeps its natural size.
		this.add(ok, new GridBagConstraints(0, row, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));

		// The size is fixed here instead of calling pack(); setLocationRelativeTo then centers the
		// dialog over parent.
		setSize(400, 350);
		setLocationRelativeTo(parent);

	}
	
	/**
	 * Zero unless a nonzero route ID was passed to the constructor.
	 */
	public long getRouteID(){
		return routeID;
	}
	
	public long getTranportationID(){
		return tranportationID;
	}

	/**
	 * Overrides Component.getName to return the entered name, which stays null until OK is
	 * pressed.
	 */
	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getNumDoc() {
		return numDoc;
	}

	public String getTimeOfBin() {
		return timeBin;
	}

	/**
	 * Reflects the checkbox as last set, whether or not OK was pressed.
	 */
	public boolean getStart() {
		return start;
	}

	public boolean getEnd() {
		return end;
	}

	/**
	 * Holds a status value from routeTask, "-1" for no match or the blank entry, or null if the
	 * combo never fired.
	 */
	public String getStatusZID() {
		return statusZID;
	}

	/**
	 * Same convention as getStatusZID, using routeTC values.
	 */
	public String getStatusTCID() {
		return statusTCID;
	}

	public String getStatusExitZID() {
		return statusExitZID;
	}

	public String getStatusExitTCID() {
		return statusExitTCID;
	}
}
