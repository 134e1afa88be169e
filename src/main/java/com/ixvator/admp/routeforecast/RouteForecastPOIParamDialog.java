/*
 * Collects the parameters of a route zone or point of interest in a modal dialog: a name, a
 * number, a stay time in hours, start and end-of-route flags, and four status choices whose
 * options come from DBProvider. getRouteTaskTC fills the four combo boxes. Each combo listener
 * turns the selected text into a status ID through the getIDRouteStatus lookups. Every text or
 * combo change runs updateOkEnabled, which enables OK only once all seven inputs are present.
 * Presets given to the full constructor go through the same listeners, and the caller reads the
 * results through the getters after the modal call returns.
 */
package com.ixvator.admp.routeforecast;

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

public class RouteForecastPOIParamDialog  extends JDialog
{
    private static final Log log = LogFactory.getLog(RouteForecastPOIParamDialog.class);
    /**
     * Stays null until OK is pressed, because the constructor's name parameter shadows it. A null
     * from getName therefore means the dialog was closed without OK.
     */
    private String name;
    private String description;
    /**
     * Status options loaded by getRouteTaskTC. Their order matches the zone combo entries after
     * the leading blank, which getIDStatusTZ relies on when it adds 1 to a list index.
     */
    private ArrayList<RouteStatusTask> routeTask;
    /**
     * Same role as routeTask for the two TC boxes; getIDStatusTC relies on the same order.
     */
    private ArrayList<RouteStatusTC> routeTC;
    final JTextField nameGeo ;
    final JTextField  numberDoc;
    final JTextField timeOfbin ;
    final JComboBox statusZ ;
    final JComboBox statusTC ;
    final JComboBox statusExitZ ;
    final JComboBox statusExitTC ;
    final JCheckBox startR;
    final JCheckBox endR;
    /**
     * The four IDs are set by the combo listeners, not by OK. Each holds "-1" when the selected
     * text matches no entry, including the blank; otherwise it holds the matching entry's
     * getValue(). They keep the last selection even if the window is closed without OK.
     */
    private String statusZID;
    private String statusTCID;
    private String statusExitZID;
    private String statusExitTCID;
    /**
     * Number of inputs updateOkEnabled must count before OK is enabled: the three text fields plus
     * the four status IDs.
     */
    private int numberOfBixes = 7;

    private JButton ok;

    /**
     * Like name, numDoc and timeBin are assigned only in the OK handler.
     */
    private String numDoc ;
    private String timeBin;
    /**
     * start and end mirror the check boxes. The click listeners toggle them, and the constructor
     * sets them directly from the presets, because setSelected fires no action event.
     */
    private boolean start = false;
    private boolean end = false;
    /**
     * Passed through from the constructor to getRouteID; the dialog itself never reads it.
     */
    private long routeID = 0;

    private boolean flag_final = true;

    /**
     * Opens with every preset null and routeID 0, so every box starts on its blank entry and OK
     * stays disabled until the user fills all seven inputs.
     */
    public  RouteForecastPOIParamDialog(Component parentWindow,  boolean isZone)
    {
   	 	this(parentWindow,null, null,null,null,null,null,null,null,null,null,0,isZone);   
    }
    
    private void getRouteTaskTC()
    {
    	try {
    		routeTask = DBProvider.getRouteStatusTask();

    		// Adding entries can fire the combo listeners, which call updateOkEnabled while ok is
    		// still null. updateOkEnabled leaves ok alone while it is null.
    		DefaultComboBoxModel zModel = (DefaultComboBoxModel) statusZ.getModel();  
    		zModel.removeAllElements(); 
    	
    		// The blank entry at index 0 maps to ID "-1" and is the index returned for an unknown
    		// preset. Adding it to the empty model makes it the initial selection, which fires the
    		// box listener.
    		zModel.addElement("");
    		for (Object element : routeTask.toArray()) {
    			// Entries show each element's toString(), but the listeners match the selected
    			// text against getName(). A status is found only when those two strings agree.
    			zModel.addElement(element.toString());
    		}
    		
    		DefaultComboBoxModel exitZModel = (DefaultComboBoxModel) statusExitZ.getModel();  
    		exitZModel.removeAllElements(); 
    	
    		exitZModel.addElement("");
    		for (Object element : routeTask.toArray()) {
    			exitZModel.addElement(element.toString());
    		}
    		
    		// Fetched after both zone boxes are filled. A failure here leaves routeTask loaded and
    		// routeTC null, and the catch block then replaces routeTC with an empty list.
    		routeTC = DBProvider.getRouteStatusTC();
    		
    		DefaultComboBoxModel tcModel = (DefaultComboBoxModel) statusTC.getModel();  
    		tcModel.removeAllElements(); 
    	
    		tcModel.addElement("");
    		for (Object element : routeTC.toArray()) {
    			tcModel.addElement(element.toString());
    		}
    		
    		DefaultComboBoxModel exitTCModel = (DefaultComboBoxModel) statusExitTC.getModel();  
    		exitTCModel.removeAllElements(); 
    	
    		exitTCModel.addElement("");
    		for (Object element : routeTC.toArray()) {
    			exitTCModel.addElement(element.toString());
    		}
    		
		} catch (Exception ex) {
			// After any failure the dialog stays usable. Missing lists become empty, so the
			// lookups find nothing and give "-1" or index 0. Each empty box still gets its blank
			// entry, so setSelectedIndex(0) on a preset stays in range.
			log.info(ex.getMessage());
			ex.printStackTrace();;
			if (routeTask == null) routeTask = new ArrayList<RouteStatusTask>();
			if (routeTC == null) routeTC = new ArrayList<RouteStatusTC>();
			if (statusZ.getItemCount() == 0) statusZ.addItem("");
			if (statusExitZ.getItemCount() == 0) statusExitZ.addItem("");
			if (statusTC.getItemCount() == 0) statusTC.addItem("");
			if (statusExitTC.getItemCount() == 0) statusExitTC.addItem("");
		}		
    }

    /**
     * Linear search of routeTask by name. When the loop runs off the end, i equals size and the ID
     * becomes "-1". Example: with three tasks and item "", i ends at 3, so statusZID is "-1". If
     * names repeat, the first match wins.
     */
    private void getIDRouteStatusZ(String item)
    {
    	int i = 0;
    	for(i = 0; i < routeTask.size(); i++){
    		
    		if(routeTask.get(i).getName().equals(item)){
    			
    			break;
    		}
    	}
    	
    	if(i == routeTask.size()){
    		statusZID="-1";
    			
    	}else{
    		
    		log.info("routeTask ID = "+routeTask.get(i).getValue()+" name = "+routeTask.get(i).getName());
    	
    	statusZID = routeTask.get(i).getValue();
    	}
    }
    
    /**
     * Same search as getIDRouteStatusZ over routeTask, writing statusExitZID; both zone boxes
     * share that list.
     */
    private void getIDRouteStatusExitZ(String item)
    {
    	int i = 0;
    	for(i = 0; i < routeTask.size(); i++){
    		
    		if(routeTask.get(i).getName().equals(item)){
    			
    			break;
    		}
    	}
    	
    	if(i == routeTask.size()){
    		statusExitZID="-1";
    			
    	}else{
    		
    		log.info("routeTask ID = "+routeTask.get(i).getValue()+" name = "+routeTask.get(i).getName());
    	
    	statusExitZID = routeTask.get(i).getValue();
    	}
    }
    
    /**
     * Same search over routeTC, writing statusTCID.
     */
    private void getIDRouteStatusTC(String item)
    {
    	int i = 0;
    	for(i = 0; i < routeTC.size(); i++){
    		
    		if(routeTC.get(i).getName().equals(item)){
    			
    			break;
    		}
    	}
    	
    	if(i == routeTC.size()){
    		statusTCID="-1";
    			
    	}else{
    		
    		log.info("routeTC ID = "+routeTC.get(i).getValue()+" name = "+routeTC.get(i).getName());
    	
    	statusTCID = routeTC.get(i).getValue();
    	}
    }
    
    /**
     * Same search over routeTC, writing statusExitTCID.
     */
    private void getIDRouteStatusExitTC(String item)
    {
    	int i = 0;
    	for(i = 0; i < routeTC.size(); i++){
    		
    		if(routeTC.get(i).getName().equals(item)){
    			
    			break;
    		}
    	}
    	
    	if(i == routeTC.size()){
    		statusExitTCID="-1";
    			
    	}else{
    		
    		log.info("routeTC ID = "+routeTC.get(i).getValue()+" name = "+routeTC.get(i).getName());
    	
    	statusExitTCID = routeTC.get(i).getValue();
    	}
    }
   
    // Returns the combo box index; +1 skips the empty first entry
    private int getIDStatusTZ(String item)
    {
    	
    	// Reverse of getIDRouteStatusZ: it searches by getValue() to turn a preset ID into a combo
    	// index. Example: a value matching routeTask.get(2) returns 3. No match returns 0, the
    	// blank. Both zone boxes use it.
    	int i = 0;
    	for(i = 0; i < routeTask.size(); i++){
    		
    		if(routeTask.get(i).getValue().equals(item)){
    			 log.info("r = "+routeTask.get(i).getValue()+
    					 " item = "+item+"i = "+i+"n = "+routeTask.get(i).getName());
    			 
    			 return ++i;
    		}
    	}
    	
    	if(i == routeTask.size()){
   		    return 0;	
    	}
    	
    	return 0;
    }
    
    // Returns the combo box index; +1 skips the empty first entry
    private int getIDStatusTC(String item)
    {
    	// Same as getIDStatusTZ over routeTC, for the two TC boxes. Its updateOkEnabled call runs
    	// before the caller applies the index, so it counts the old inputs. The listener fired by
    	// setSelectedIndex repeats the check with the new ID.
    	int i = 0;
    	for(i = 0; i < routeTC.size(); i++){
    		
    		if(routeTC.get(i).getValue().equals(item)){
    			 updateOkEnabled();
    			 log.info("r = "+routeTC.get(i).getValue()+
    					 " item = "+item+"i = "+i+"n = "+routeTC.get(i).getName());
    			 return ++i;
    		}
    	}
    	
    	if(i == routeTC.size()){
   		    return 0;	
    	}
    	
    return 0;
    }
    
    /**
     * Counts the filled inputs and enables OK only when all seven are present. For example, with
     * six filled the count is 6 and the button stays disabled. It is disabled again whenever an
     * input is missing.
     */
    private void updateOkEnabled()
    {
    	int i = 0;
    	
    	if(!nameGeo.getText().isEmpty()){
    		i++;
    	}
    	if(!numberDoc.getText().isEmpty()){
    		i++;
    	}
    	if(!timeOfbin.getText().isEmpty()){
    		i++;
    	}
    	// A status counts only when it is resolved. Null means its box never fired, and "-1" means
    	// the blank or an unmatched entry. Text fields count when non-empty, so a field of spaces
    	// counts, although OK will store it trimmed to "".
    	if(statusZID != null && !(statusZID.equals("-1"))){
    		i++;
    	}
    	if(statusExitZID != null && !(statusExitZID.equals("-1"))){
    		i++;
    	}
    	if(statusTCID != null && !(statusTCID.equals("-1"))){
    		i++;
    	}
    	if(statusExitTCID != null && !(statusExitTCID.equals("-1"))){
    		i++;
    	}
    	
    	if(numberOfBixes == i){
    		ok.setEnabled(true);
    	}else if(ok != null){
    		ok.setEnabled(false);
    	}
    }
    
    /**
     * Builds every control and listener before applying presets, so presets take the same path as
     * user input. The order matters: getRouteTaskTC fills the boxes before the status presets pick
     * indexes. sZ, sExitZ, sTC and sExitTC are status values matched by getValue(); start and end
     * are "Y" for checked.
     */
    public RouteForecastPOIParamDialog(Component parentWindow, String name, String description, 
       	 		String sZ, String sExitZ, String sTC,String sExitTC, 
       		 	String numDoc, String timeBin, String start, String end, long routeID, boolean isZone)
    {
        super(SwingUtilities.windowForComponent(parentWindow));
        setModal(true);        
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // isZone only chooses the title; the fields are the same for both.
        if(isZone){
            setTitle("Зона интереса");
        }else{
            setTitle("Точка интереса");
        }

        // Row counter for the GridBagLayout. Each label and control pair takes row i, and the OK
        // button takes the row after the last pair.
        int i = 0;
        if(name != null){
        	flag_final = false;
        }
        
        // Inserts and removals in each text field re-run updateOkEnabled. changedUpdate stays
        // empty because it reports attribute changes, which do not alter the text being counted.
        nameGeo =  new JTextField();
        nameGeo.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent event){}
            public void insertUpdate(DocumentEvent event)
            {
            	updateOkEnabled();
            }

            public void removeUpdate(DocumentEvent event){ updateOkEnabled(); }
        });
        
        numberDoc = new  JTextField();
        numberDoc.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent event){ }
            public void insertUpdate(DocumentEvent event)
            {
            	updateOkEnabled();
            }

            public void removeUpdate(DocumentEvent event) { updateOkEnabled(); }
        });
        
        timeOfbin = new  JTextField();
        timeOfbin.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent event) { }
            public void insertUpdate(DocumentEvent event)
            {
            	updateOkEnabled();
            }

            public void removeUpdate(DocumentEvent event) { updateOkEnabled(); }
        });
        
        // A selection runs getIDRouteStatusZ and then updateOkEnabled; the other three boxes use
        // the same chain with their own lookup. The cast to String holds because only Strings are
        // ever added.
        statusZ = new JComboBox();
        statusZ.addActionListener(new ActionListener(){
        	 public void actionPerformed(ActionEvent e) {
                 JComboBox box = (JComboBox)e.getSource();
                 String item  = (String)box.getSelectedItem();
                 getIDRouteStatusZ(item);
                 updateOkEnabled();
             }
        });
        
        statusTC = new JComboBox();
        statusTC.addActionListener(new ActionListener(){
        	 public void actionPerformed(ActionEvent e) {
                 JComboBox box = (JComboBox)e.getSource();
                 String item  = (String)box.getSelectedItem();
                 getIDRouteStatusTC(item);
                 updateOkEnabled();
             }
        });
        
        statusExitZ = new JComboBox();
        statusExitZ.addActionListener(new ActionListener(){
        	 public void actionPerformed(ActionEvent e) {
                 JComboBox box = (JComboBox)e.getSource();
                 String item  = (String)box.getSelectedItem();
                 getIDRouteStatusExitZ(item);
                 updateOkEnabled();
             }
        });

        statusExitTC = new JComboBox();
        statusExitTC.addActionListener(new ActionListener(){
        	 public void actionPerformed(ActionEvent e) {
                 JComboBox box = (JComboBox)e.getSource();
                 String item  = (String)box.getSelectedItem();
                 getIDRouteStatusExitTC(item);
                 updateOkEnabled();
             }
        });
        
        startR = new JCheckBox();
        // Flips start on each click instead of reading isSelected(). It stays in step because a
        // click both toggles the box and fires one action event, and the constructor sets box and
        // flag together.
        startR.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
            	if(RouteForecastPOIParamDialog.this.start){
            		RouteForecastPOIParamDialog.this.start = false;
            	}else{
            		RouteForecastPOIParamDialog.this.start = true;
            	}
            }
        });
        
        endR = new JCheckBox();
        endR.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
            	if(RouteForecastPOIParamDialog.this.end){
            		RouteForecastPOIParamDialog.this.end = false;
            	}else{
            		RouteForecastPOIParamDialog.this.end = true;
            	}
            }
        });
        
        // Must run after the four boxes exist and before the presets below. While it fills the
        // boxes, their listeners already set all four IDs to "-1".
        getRouteTaskTC();
        
        // Starts disabled; only updateOkEnabled enables it.
        ok = new JButton("ОК");
        ok.setEnabled(false);
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Only this handler fills name, numDoc and timeBin, so closing the window leaves
                // them null. The status IDs and flags already hold the last selections either way.
                RouteForecastPOIParamDialog.this.name = nameGeo.getText().trim();
                RouteForecastPOIParamDialog.this.description = nameGeo.getText().trim();
                RouteForecastPOIParamDialog.this.numDoc = numberDoc.getText().trim();
                RouteForecastPOIParamDialog.this.timeBin = timeOfbin.getText().trim();
                // Disposing ends the modal wait, so control returns to the code that showed the
                // dialog.
                dispose();
            }
        });
        
        		log.info("sZID = "+sZ);
        
        if(name != null){
        	nameGeo.setText(name);
        }
        // The value sZ becomes an index through getIDStatusTZ. setSelectedIndex then fires the box
        // listener, which maps the shown name back to statusZID. An unknown value selects the
        // blank and leaves the ID "-1".
        if(sZ != null){
        statusZ.setSelectedIndex(getIDStatusTZ(sZ));
        }
        if(sExitZ != null){
        	statusExitZ.setSelectedIndex(getIDStatusTZ(sExitZ));
        }
        if(sTC != null){
        statusTC.setSelectedIndex(getIDStatusTC(sTC));
        }
        if(sExitTC != null){
        	statusExitTC.setSelectedIndex(getIDStatusTC(sExitTC));
        }
        if(numDoc != null){
        	numberDoc.setText(numDoc);
        }
        if(timeBin != null){
        	// If every other input was preset, this insertion is the one whose updateOkEnabled
        	// enables OK. An empty string inserts nothing, so it does not trigger the check.
        	timeOfbin.setText(timeBin);
        }
        
        // "Y" checks the box and any other text clears it. Null leaves both the box and the flag
        // at their defaults, unchecked and false.
        if(start != null){
        	if(start.equals("Y")){
        		startR.setSelected(true);
        	}else{
        		startR.setSelected(false);
        	}
        	this.start = startR.isSelected();
        }
        if(end != null){
        	if(end.equals("Y")){
        		endR.setSelected(true);
        	}else{
        		endR.setSelected(false);
        	}
        	this.end = endR.isSelected();
        }
        
        if(routeID != 0){
        	this.routeID = routeID;
        }


        // Labels sit in column 0 with weight 0, aligned right. Controls sit in column 1 with
        // weightx 1.0 and fill horizontally, so they take up the extra width.
        add(new JLabel("Название:", SwingConstants.RIGHT),new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(nameGeo, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));
        
        i++;
        
        add(new JLabel("№п/п зоны:", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(numberDoc, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
        
        add(new JLabel("Начало маршрута", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(startR, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
        
        add(new JLabel("Конец маршрута", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(endR, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
      
        add(new JLabel("Время пребывания, часов:", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(timeOfbin, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
        
        add(new JLabel("Статус заявки:", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(statusZ, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
        
        add(new JLabel("Cтатус выхода из зоны заявки:", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(statusExitZ, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
        
        add(new JLabel("Cтатус TC:", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(statusTC, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
        
        add(new JLabel("Cтатус выхода из зоны TC:", SwingConstants.RIGHT), new  GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 2, 2), 0, 0));
        add(statusExitTC, new  GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        		new Insets(5, 2, 2, 5), 0, 0));
        i++;
        
        // gridwidth 2 centres OK under both columns, and NONE keeps it at its natural size.
        add(ok, new GridBagConstraints(0, i, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(2, 5, 5, 5), 0, 0));

        // Uses a fixed size rather than pack(), then centres the dialog over the parent.
        setSize(400, 350);
        setLocationRelativeTo(parentWindow);
    }

    
    /**
     * The routeID given to the constructor, or 0 for a new entry.
     */
    public long getRouteID(){
    	return routeID;
    }
    
    /**
     * Overrides Component.getName. It returns the trimmed name from OK, or null when the window
     * was closed another way, which lets callers tell the two apart.
     */
    public String getName()
    {
        return name;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public String getNumDoc(){
    	return numDoc;
    }
    
    /**
     * The trimmed stay-time text from OK; no numeric check is made.
     */
    public String getTimeOfBin(){
    	return timeBin;
    }
    
    /**
     * Current check box state, kept whether or not OK was pressed.
     */
    public boolean getStart(){
    	return start;
    }
    
    public boolean getEnd(){
    	return end;
    }
    
    /**
     * The ID of the last statusZ selection, or "-1" when that selection was the blank or matched
     * no entry.
     */
    public String getStatusZID(){
    	return statusZID;
    }
    
    public String getStatusTCID(){
    	return statusTCID;
    }
    
    public String getStatusExitZID(){
    	return statusExitZID;
    }
    
    public String getStatusExitTCID(){
    	return statusExitTCID;
    }

}
