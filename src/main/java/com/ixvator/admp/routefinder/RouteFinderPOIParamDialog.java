/*
 * Collects the parameters of a point or zone of interest on a route in a modal Swing form. The
 * inputs are a name, a zone number, a stay time, start and end flags, and four statuses picked
 * from lists that DBProvider supplies. The constructor builds the inputs and their listeners,
 * fills the four combos through getRouteTaskTC, creates the OK button, applies any preset values
 * and then lays out the rows. Each combo selection maps its shown name back to a status value held
 * in one of four ID fields. Each text edit or selection reruns updateOkEnabled, so OK is enabled
 * only while all seven inputs are set. OK copies the trimmed text into fields and disposes the
 * dialog, and the getters expose what was stored.
 */
package com.ixvator.admp.routefinder;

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

public class RouteFinderPOIParamDialog extends JDialog {
	
	private static final Log log = LogFactory.getLog(RouteFinderPOIParamDialog.class);

	/**
	 * Only the OK action writes this; the constructor parameter of the same name shadows it, so it
	 * stays null if the dialog closes any other way.
	 */
	private String name;
	private String description;
	/**
	 * Loaded by getRouteTaskTC, then read by both zone-status combos and by the name-to-value and
	 * value-to-index lookups, so its order must match the combo order.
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
	 * Null until the statusZ listener first runs, "-1" when the selected name matches no entry,
	 * otherwise the matching entry's value.
	 */
	private String statusZID;
	private String statusTCID;
	private String statusExitZID;
	private String statusExitTCID;
	/**
	 * Seven is the number of checks in updateOkEnabled: three text fields plus four status IDs.
	 */
	private int numberOfBixes=7;
	private JButton ok;
	private String numDoc;
	private String timeBin;
	/**
	 * Kept in step with startR by the click listener and by the presets, rather than read from the
	 * box when needed.
	 */
	private boolean start=false;
	private boolean end=false;
    /**
     * Stays 0 unless the constructor receives a nonzero route_id; nothing else in the dialog
     * writes it.
     */
    private long routeID = 0;
    private boolean flag_final =true;


    public RouteFinderPOIParamDialog(Component parent, boolean isZone) {

        // Passing null for every preset and 0 for the route opens a blank form with OK disabled,
        // and isZone only picks the title.
        this(parent, null, null, null, null, null, null, null, null, null, null, 0, isZone);

    }
    
    /**
     * Each combo gets a leading "" entry, so a combo index is always one more than the matching
     * list index. statusZ and statusExitZ list routeTask, and statusTC and statusExitTC list
     * routeTC. If loading throws, the error is logged, a null list becomes empty and an empty combo
     * gets its "" entry. The combos may otherwise be partly filled.
     */
    private void getRouteTaskTC(){
            	

         try {
          	 	routeTask=DBProvider.getRouteStatusTask();
                DefaultComboBoxModel model = (DefaultComboBoxModel)statusZ.getModel();
                model.removeAllElements();
                model.addElement("");
                Object[] routeT= routeTask.toArray();
      			for (Object obj : routeT) {
      				model.addElement(obj.toString());
  				}          			
                DefaultComboBoxModel modelV = (DefaultComboBoxModel)statusExitZ.getModel();
                modelV.removeAllElements();
                modelV.addElement("");    			
      			for (Object obj : routeT) {
     				modelV.addElement(obj.toString());	
  				} 
      			
      			 routeTC=DBProvider.getRouteStatusTC();
                DefaultComboBoxModel modelTC = (DefaultComboBoxModel)statusTC.getModel();
                modelTC.removeAllElements();
                modelTC.addElement("");
                Object[] routeTCT= routeTC.toArray();
      			for (Object obj : routeTCT) {
      				modelTC.addElement(obj.toString());
  				}   
    		 		  
      			 // Any listener call that reaches updateOkEnabled while this runs cannot touch ok, which
      			 // is still null. That holds because updateOkEnabled leaves a null ok alone and the text
      			 // fields are empty, so the count never reaches seven here.
      			 DefaultComboBoxModel modelTV = (DefaultComboBoxModel)statusExitTC.getModel();
      			 modelTV.removeAllElements();
      			 modelTV.addElement("");	
      			for (Object obj : routeTCT) {
      				modelTV.addElement(obj.toString());
  				}   
      			
              } catch (Exception e) {
                  log.info(new StringBuilder().append(e.getMessage()).toString());
             	 e.printStackTrace();
                 if (routeTask == null) {routeTask = new ArrayList<RouteStatusTask>();}
                 if (routeTC == null) {routeTC = new ArrayList<RouteStatusTC>();}
                 if (statusZ.getItemCount() == 0) {statusZ.addItem("");}
                 if (statusExitZ.getItemCount() == 0) {statusExitZ.addItem("");}
                 if (statusTC.getItemCount() == 0) {statusTC.addItem("");}
                 if (statusExitTC.getItemCount() == 0) {statusExitTC.addItem("");}
              }

    }
    
    /**
     * Maps a selected display name to its value and stores it in statusZID. The first matching
     * name wins. The "" entry, a null item or an unknown name leaves the loop without a break and
     * gives "-1", which updateOkEnabled treats as unset.
     */
    private void getIDRouteStatusZ(String item) 
    {
    	  // i is declared outside the loop so the check after it can tell a break (i below size)
    	  // from a full pass (i equal to size).
    	  int i=0;

                    for (i = 0; i < routeTask.size(); i++) {
                                  if (routeTask.get(i).getName().equals(item)) {
                                  	
                                	  statusZID=routeTask.get(i).getValue();
                                	  log.info(new StringBuilder("routeTask ID = ").append(routeTask.get(i).getValue()).append(" name = ").append(routeTask.get(i).getName()).toString());
                                       break;
                                  }
                   }
                 	
                   // With names [A, B], item "B" breaks at i = 1 and stores B's value, while item
                   // "" runs to i = 2 and stores "-1".
                   if(i==routeTask.size())
                   {
                   	statusZID="-1";
                   }
    	
    }
    
    /**
     * Same lookup as getIDRouteStatusZ over routeTask, but it writes statusExitZID.
     */
    private void getIDRouteStatusExitZ(String item) 
    {
    	  int i=0;

                    for (i = 0; i < routeTask.size(); i++) {
                                  if (routeTask.get(i).getName().equals(item)) {
                                  	
                                	  statusExitZID=routeTask.get(i).getValue();
                                	  log.info(new StringBuilder("routeTask ID = ").append(routeTask.get(i).getValue()).append(" name = ").append(routeTask.get(i).getName()).toString());
                                       break;
                                  }
                   }
                 	
                   if(i==routeTask.size())
                   {
                   	statusExitZID="-1";
                   }
    	
    }
    
    /**
     * Same lookup over routeTC, writing statusTCID; the "" entry and unknown names give "-1".
     */
    private void getIDRouteStatusTC(String item) 
    {
    	  int i=0;

                    for (i = 0; i < routeTC.size(); i++) {
                                  if (routeTC.get(i).getName().equals(item)) {
                                	  statusTCID=routeTC.get(i).getValue();
                                	  log.info(new StringBuilder("routeTC ID = ").append(routeTC.get(i).getValue()).append(" name = ").append(routeTC.get(i).getName()).toString());
                                       break;
                                  }
                   }
                 	
                   if(i==routeTC.size())
                   {
                   	statusTCID="-1";
                   }
    	
    }  
    
    /**
     * Same lookup over routeTC, writing statusExitTCID.
     */
    private void getIDRouteStatusExitTC(String item) 
    {
    	  int i=0;

                    for (i = 0; i < routeTC.size(); i++) {
                                  if (routeTC.get(i).getName().equals(item)) {
                                	  statusExitTCID=routeTC.get(i).getValue();
                                	  log.info(new StringBuilder("routeTC ID = ").append(routeTC.get(i).getValue()).append(" name = ").append(routeTC.get(i).getName()).toString());
                                       break;
                                  }
                   }
                 	
                   if(i==routeTC.size())
                   {
                   	statusExitTCID="-1";
                   }
    	
    } 

    // Returns the combo box index for the value; index 0 is the empty entry.
    private int getIDStatusTZ(String item) 
    {
  	  // Matches on the stored value, the reverse of getIDRouteStatusZ, and adds one for the
  	  // leading "" entry: values [10, 20] with item "20" give index 2.
  	  int i=0;


                  for (i = 0; i < routeTask.size(); i++) {
                				 if (routeTask.get(i).getValue().equals(item)) {
                                	 
                				 log.info(new StringBuilder("r = ").append(routeTask.get(i).getValue()).append(" item = ").append(item).append("i = ").append(i).append("n = ").append(routeTask.get(i).getName()).toString());
                                	return i+1;
                                	
                                 }
                 }
                  // Both branches return 0, so any unmatched value selects the empty entry and its
                  // status stays unset.
                  if(i==routeTask.size())
                  {
                	  return 0;
                  }else
                	  {
                	  return 0;
                	  }
  	
    }
    
    /**
     * Same value-to-index mapping over routeTC, giving i + 1 on a match and 0 otherwise.
     */
    private int getIDStatusTC(String item) 
    {
  	  int i=0;


                  for (i = 0; i < routeTC.size(); i++) {
                				 
                				 if (routeTC.get(i).getValue().equals(item)) {
                                	 
                                	// The count here sees the state before the caller selects the
                                	// returned index.
                                	updateOkEnabled();
                				 log.info(new StringBuilder("r = ").append(routeTC.get(i).getValue()).append(" item = ").append(item).append("i = ").append(i).append("n = ").append(routeTC.get(i).getName()).toString());
                                	
                                	return i+1;
                                	
                                 }
                 }
                  if(i==routeTC.size())
                  {
                  	return 0;
                  }else
                	  {
                	  return 0;
                	  }
  	
    }
    
    // Enables the OK button once all fields and statuses are filled in.
    private void updateOkEnabled() 
    {
    	// Counts the three non-empty text fields and the four status IDs that are neither null nor
    	// "-1". When all seven are present, OK is enabled, otherwise it is disabled once ok
    	// exists. removeUpdate also calls it, so clearing a field disables OK again.
    	int i=0;
    	
    	if(!nameGeo.getText().isEmpty()){i++;}
    	if(!numberDoc.getText().isEmpty()){i++;}
    	if(!timeOfbin.getText().isEmpty()){i++;}
		if (statusZID!=null) {if(!statusZID.equals("-1")){i++;}}
		if (statusExitZID!=null) {if(!statusExitZID.equals("-1")){i++;}}
		if (statusTCID!=null) {if(!statusTCID.equals("-1")){i++;}}
		if (statusExitTCID!=null) {if(!statusExitTCID.equals("-1")){i++;}}
    	// With name, number and time filled and three statuses chosen the count is 6, so OK stays
    	// disabled until the fourth status is picked.
    	if(numberOfBixes==i){ok.setEnabled(true);}else if(ok!=null){ok.setEnabled(false);}
    }


    /**
     * Status presets are stored values, not display names, and getIDStatusTZ or getIDStatusTC turn
     * them into combo indices. A null preset leaves its input at the default.
     */
    public RouteFinderPOIParamDialog(Component parent, String name,String description,String sZID, String sExitZID, String sTCID, String sEXITTCID,String numDoc, String timeBin , String setstart, String setend, long route_id, boolean isZone) {
        // The owner is the window that holds parent, so the modal dialog blocks that window.
        super(SwingUtilities.windowForComponent(parent));

        // Being modal, setVisible(true) returns to the caller only after dispose, whether from OK
        // or from closing the window.
        setModal(true);
        setLayout(new GridBagLayout());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        
        // isZone only selects which of the two titles is shown.
        if(isZone){this.setTitle("Зона интереса");}else {this.setTitle("Точка интереса");}
        int row = 0;
        
        if (name != null) flag_final = false;
        
        nameGeo = new JTextField();        
        // Insert and remove both recheck OK, so typing enables it and deleting can disable it
        // again.
        nameGeo.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateOkEnabled();
				
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				updateOkEnabled();
				
			}

			// Left empty since plain text documents report typing through insert and remove; this
			// callback is for attribute changes.
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				
			}
        });
        
        numberDoc = new JTextField();
        numberDoc.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateOkEnabled();
				
			}
			
			public void insertUpdate(DocumentEvent arg0) {
				updateOkEnabled();
				
			}

			@Override
			public void changedUpdate(DocumentEvent arg0) {
				
			}
        });
        
        
        timeOfbin = new JTextField();
        timeOfbin.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				updateOkEnabled();
				
			}
			
			public void insertUpdate(DocumentEvent arg0) {
				updateOkEnabled();
				
			}

			@Override
			public void changedUpdate(DocumentEvent arg0) {
				
			}
        });

        statusZ = new JComboBox();        
        // Programmatic selections made by setSelectedIndex in the presets reach this listener too,
        // so presets fill statusZID the same way a click does.
        statusZ.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
	            	
				JComboBox comboBox = (JComboBox) e.getSource();
	            // The cast holds because getRouteTaskTC adds only String items.
	            String item = (String) comboBox.getSelectedItem();
	            getIDRouteStatusZ(item);
	            updateOkEnabled();
				
			}
        });
        
        statusTC = new JComboBox();        
        statusTC.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
	            	
				JComboBox comboBox = (JComboBox) e.getSource();
	            String item = (String) comboBox.getSelectedItem();
	            getIDRouteStatusTC(item);
	            updateOkEnabled();
				
			}
        });
        
        statusExitZ = new JComboBox();        
        statusExitZ.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
	            	
				JComboBox comboBox = (JComboBox) e.getSource();
	            String item = (String) comboBox.getSelectedItem();
	            getIDRouteStatusExitZ(item);
	            updateOkEnabled();
				
			}
        });
        
        statusExitTC = new JComboBox();        
        statusExitTC.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
	            	
				JComboBox comboBox = (JComboBox) e.getSource();
	            String item = (String) comboBox.getSelectedItem();
	            getIDRouteStatusExitTC(item);
	            updateOkEnabled();
				
			}
        });
        
        startR = new JCheckBox();
        startR.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Flips on each click instead of reading startR.isSelected(); setSelected in the
				// presets fires no action event, so the presets set start themselves.
				if (start) {start=false;}else{start=true;};
				
			}
        });
        
        endR = new JCheckBox();
        endR.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Same toggle as the start box, for end.
				if (end) {end=false;}else{end=true;};
				
			}
        });
        
        
        // This must run before the presets at 419-425, which select indices in the models it
        // fills. The ok button is created next, before those presets, because selecting an item or
        // setting text reaches updateOkEnabled, which may call ok.setEnabled.
        getRouteTaskTC();
        // Created disabled; only updateOkEnabled can turn it on once all seven inputs count.
        ok = new JButton("ОК");
        ok.setEnabled(false);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
            

            	// A field of only spaces counts as filled for enabling OK but is stored here as ""
            	// after trim.
            	RouteFinderPOIParamDialog.this.name = nameGeo.getText().trim();
            	// description takes the same trimmed text as name.
            	RouteFinderPOIParamDialog.this.description = nameGeo.getText().trim();
            	RouteFinderPOIParamDialog.this.numDoc=numberDoc.getText().trim();
            	RouteFinderPOIParamDialog.this.timeBin=timeOfbin.getText().trim();
            	// Status IDs were already stored by the combo listeners, so OK only has to copy
            	// the text fields before dispose ends the modal wait.
            	dispose();

            }
        });
        log.info(new StringBuilder("sZID = ").append(sZID).toString());
        	// Setting text fires the document listener, so each text preset reruns the OK check as
        	// it is applied.
        	if (name!=null) nameGeo.setText(name);
        	// A preset value with no match selects index 0, the empty entry, which leaves that
        	// status at "-1".
        	if (sZID!=null) {statusZ.setSelectedIndex(getIDStatusTZ(sZID));}
        	if (sExitZID!=null) {statusExitZ.setSelectedIndex(getIDStatusTZ(sTCID));}
        	if (sTCID!=null) {statusTC.setSelectedIndex(getIDStatusTC(sExitZID));}
        	if (sEXITTCID!=null) {statusExitTC.setSelectedIndex(getIDStatusTC(sEXITTCID));}
        	if (numDoc!=null) numberDoc.setText(numDoc);
        	if (timeBin!=null) timeOfbin.setText(timeBin);
        	if(setstart!=null){
        		// Any value but "Y" clears both the box and the flag, and a null preset leaves
        		// both false.
        		if(setstart.equals("Y")){ startR.setSelected(true); start=true; }else{startR.setSelected(false); start=false;}
        		}
        	
        	if(setend!=null){
        		if(setend.equals("Y")){ endR.setSelected(true); end=true; }else{endR.setSelected(false); end=false;}
        		}
        
        // A zero route_id changes nothing, since routeID already starts at 0.
        if (route_id != 0) {
            this.routeID = route_id;
        }

     // Labels sit right-aligned in column 0, and inputs stretch across column 1.
     add(new JLabel("Название:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(nameGeo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));

     // row advances once per label and input pair, giving rows 0 to 8 for inputs and row 9 for OK.
     row++;
     add(new JLabel("№п/п зоны:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(numberDoc, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));

     row++;
     add(new JLabel("Начало маршрута", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(startR, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
     
     row++;
     add(new JLabel("Конец маршрута", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(endR, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
     
     row++;
     add(new JLabel("Время пребывания, часов:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(timeOfbin, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
     
     row++;
     add(new JLabel("Статус заявки:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(statusZ, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
     
     row++;
     add(new JLabel("Cтатус выхода из зоны заявки:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(statusExitZ, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
     
     row++;
     add(new JLabel("Cтатус TC:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(statusTC, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
     
     row++;
     add(new JLabel("Cтатус выхода из зоны TC:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
     add(statusExitTC, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
     

     row++;
     // OK spans both columns and is centered without stretching because its fill is NONE.
     add(ok, new GridBagConstraints(0, row, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));

      // Fixed size rather than pack(), so long labels or items are not given extra room.
      setSize(400, 350);

        // Centers the dialog over parent.
        this.setLocationRelativeTo(parent);
    }

    public long getRouteID(){
        return routeID;
    }

    /**
     * Overrides Component.getName, so it returns the text stored by OK, or null if OK was never
     * pressed, rather than a component name.
     */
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
     * Reflects the last toggle or preset even when the dialog closed without OK.
     */
    public boolean getStart() {
        return start;
    }
    public boolean getEnd() {
        return end;
    }
    /**
     * Unlike the text getters, status IDs are set by combo selections, so they hold values even
     * when the dialog closed without OK; "-1" means no match was selected.
     */
    public String getStatusZID() {
        return statusZID;
    }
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
