/*
 * Shows a combo box of route tasks loaded through DBProvider, and for the picked task fills nine
 * read-only fields and pushes its POIs and track points into the shared RouteTaskModel. A pick
 * goes from the combo's action listener to getIDRouteNameSelectedItem, which finds the Route by
 * its text, sets the IDs, updates the model and starts a RouteTaskInitDataThread whose result
 * comes back through saveDone. paramsUpdated switches the list between getRouteTask and
 * getRouteTaskDone through flagDoingDone. The Update, Restart and Reset buttons refresh, recompute
 * or clear the current pick. init must supply the model before any pick, since every lookup writes
 * to it.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.Route;
import com.ixvator.admp.map.data.RoutePoints;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

/**
 * RouteTaskComponent supplies the init/destroy pair that attaches the model.
 * RouteTaskModelListener supplies paramsUpdated, which receives the mode switches.
 */
public class RequestPanel extends JPanel implements RouteTaskComponent, RouteTaskModelListener{

    private static final Log log = LogFactory.getLog(RequestPanel.class);
    /**
     * Set by init and cleared by destroy; the lookup, the catch path and saveDone all write to it.
     */
    private RouteTaskModel model;
    private GDirectionsRequest request;
    private GDirectionsResponse response;
    private JPanel buttonPanel;
    private JPanel buttonZ;
    private boolean disableMoveMapToWaypoint;
    /**
     * The loader started by the most recent pick; volatile because the Swing thread writes it and
     * saveDone reads it on the loader's own thread.
     */
    private volatile RouteTaskInitDataThread saveThread;
    
   
    private JComboBox routeName;
    
    private JButton update;
    private JButton restart;
    private JButton reset;
    
    /**
     * Read-only fields, filled from the matched Route and set to null when no route matches.
     */
    private JTextField is_time_loading;  
    private JTextField is_time_unloading;
    private JTextField is_date_dost; 
    private JTextField is_factdate_dost; 
    private JTextField is_datefree_tc; 
    private JTextField is_fact_track;  
    private JTextField is_perc_complete; 
    private JTextField is_statuslist_tc; 
    private JTextField is_statuslist_tz; 
    
    /**
     * The list behind the combo, replaced on each refill; the lookup searches it by toString, not
     * by index.
     */
    private ArrayList<Route> route;
    private ArrayList<RoutePoints> routePoints;
    /**
     * Zero in all three IDs means no route is selected.
     */
    private long routeID = 0;
    private long tranportationID = 0;
    private long TID = 0;
    /**
     * Text of the last matched route; it is left unchanged when a lookup finds no match.
     */
    private String selectedItem;
    private int selectedRouteNameIndex;
    /**
     * True while the shown model is emptied and given its blank entry, so the action listener
     * ignores the events those changes fire.
     */
    private boolean fillingRouteList;
    
    /**
     * False while the list comes from getRouteTask, true while it comes from getRouteTaskDone;
     * only paramsUpdated changes it.
     */
    private boolean flagDoingDone;

    public  long getTranportationID() {
    	return tranportationID;
    }

    protected void setTranportationID(long ID) {
    	this.tranportationID = ID;        
    }

    public  long getRouteID() {
    	return routeID;
    }

    protected void setRouteID(long ID) {
    	this.routeID = ID;        
    }
    
    /**
     * Refills the combo from DBProvider.getRouteTask() with a blank first entry. The previous
     * selection is kept when its text is still listed: current "A" with new list [B, A] gives ["",
     * B, A] with A selected, and if A is gone, "" is selected.
     */
    private void getRoute() {
    	DefaultComboBoxModel comboModel;
    	String names[];
        String numNames[];
		try {
			// If this call throws, the route list and the combo are left as they were, and the
			// error is only logged.
			route = com.ixvator.admp.util.DBProvider.getRouteTask();
	    	comboModel = (DefaultComboBoxModel)routeName.getModel();
	    	Object current = comboModel.getSelectedItem();
	    	fillingRouteList = true;
			// These two changes act on the model the combo is showing, so they fire action events
			// that the fillingRouteList guard suppresses.
			comboModel.removeAllElements();
			comboModel.addElement("");
	    	fillingRouteList = false;
	    	names = new String[route.size()];
	    	numNames = new String[route.size()];
			for (int h = 0; h< route.size(); h++) {							
				names[h] = route.get(h).toString();    	        	
				numNames[h] = route.get(h).getNumNameTS();    	        	
			}	    	
	    	// The new model is filled before setModel attaches it, so its insert and selection
	    	// reach no combo listener.
	    	comboModel = new DefaultComboBoxModel<String>(names);
	    	comboModel.insertElementAt("", 0);
	    	// getIndexOf returns -1 for a selection that is null or no longer listed, which falls
	    	// back to the blank entry.
	    	comboModel.setSelectedItem(comboModel.getIndexOf(current) >= 0 ? current : "");
	    	routeName.setModel(comboModel);  
        } catch (Exception e) {
             log.info(e.getMessage());
             e.printStackTrace();
        }
    }
    
   
    /**
     * Does the same refill as getRoute, but from DBProvider.getRouteTaskDone(); it is used while
     * flagDoingDone is true.
     */
    private void getRouteDone() {
    	DefaultComboBoxModel comboModel;
    	String names[];
        String numNames[];
		try {
			route = com.ixvator.admp.util.DBProvider.getRouteTaskDone();
	    	comboModel = (DefaultComboBoxModel)routeName.getModel();
	    	Object current = comboModel.getSelectedItem();
	    	fillingRouteList = true;
			comboModel.removeAllElements();
			comboModel.addElement("");
	    	fillingRouteList = false;
	    	names = new String[route.size()];
	    	numNames = new String[route.size()];
			for (int h = 0; h< route.size(); h++) {							
				names[h] = route.get(h).toString();    	        	
				numNames[h] = route.get(h).getNumNameTS();    	        	
			}	    	
	    	comboModel = new DefaultComboBoxModel<String>(names);
	    	comboModel.insertElementAt("", 0);
	    	comboModel.setSelectedItem(comboModel.getIndexOf(current) >= 0 ? current : "");
	    	routeName.setModel(comboModel);  
        } catch (Exception e) {
             log.info(e.getMessage());
             e.printStackTrace();
        }
    }
    
    private void setSelectedItem(String item) {
    	this.selectedItem = item;
    }
    
    private String getSelectedItem() {
    	return selectedItem;
    }
    
    private void setTID(long TID) {
    	this.TID = TID;            	
    }
    private long getTID() {
    	return this.TID;
    }
    
    /**
     * Finds the first Route whose toString equals item; with duplicates, the earliest wins. A null
     * or blank item matches nothing and takes the clearing branch. Requires init to have set the
     * model.
     */
    private void getIDRouteNameSelectedItem(String item) {
    	
    	int  i;
		log.info("\n----------------------------------------------------------\nitem = "+item);
	  	for ( i= 0; i< route.size(); i++) {
			if (route.get(i).toString().equals(item)) {
		        setSelectedItem(route.get(i).toString());
		        
		        break;
			}
		}

	  	// no matching route: clear the map data and the fields
	  	if (i == route.size()) {
	  		setRouteID(0);
	  		setTranportationID(0);
	  		setTID(0);
	  		// Asks DBProvider for POIs and points with id 0, so the map shows what it returns for
	  		// id 0 instead of keeping the previous route.
	  		model.setParam(RouteTaskModel.Param.POIS, com.ixvator.admp.util.DBProvider.RouteTaskgetPOIsTest(0), true);
	        model.setParam(RouteTaskModel.Param.TRACK_DATA_TRACKS,  com.ixvator.admp.util.DBProvider.getRoutePoints(0), true);
	        
	        is_time_loading.setText(null);
	        is_time_unloading.setText(null);
	        is_date_dost.setText(null);
	        is_factdate_dost.setText(null); 
	        is_datefree_tc.setText(null); 
	        is_fact_track.setText(null);  
	        is_perc_complete.setText(null); 
	        is_statuslist_tc.setText(null); 
	        is_statuslist_tz.setText(null);
	        
	  	} else { 
	        	  
	        setRouteID(route.get(i).getId());
	        setTranportationID(route.get(i).getIs_tranportation_id());
			setTID(route.get(i).getTid());
			// POIs are keyed by transportation ID, while the track points below are keyed by route
			// ID.
			model.setParam(RouteTaskModel.Param.POIS, com.ixvator.admp.util.DBProvider.RouteTaskgetPOIsTest(getTranportationID() ), true);	        
     
			log.info("tranportation ID = "+getTranportationID()+" name = " + route.get(i).getName());
			// Starts the loading state, which ends with LOADING_DATA_COMPLITE from saveDone or
			// from the catch below.
			model.setParam(RouteTaskModel.Param.LOADING_DATA, null, true);

			is_time_loading.setText(route.get(i).getIs_time_loading());
			is_time_unloading.setText(route.get(i).getIs_time_unloading());
			is_date_dost.setText(route.get(i).getIs_date_dost());
			is_factdate_dost.setText(route.get(i).getIs_factdate_dost()); 
			is_datefree_tc.setText(route.get(i).getIs_datefree_tc()); 
			// A zero distance shows a blank; 125 shows "125 км". The percentage below follows the
			// same rule, so 87 shows "87 %".
			if (route.get(i).getIs_fact_track() != 0) {
		        is_fact_track.setText(route.get(i).getIs_fact_track()+" км");
			} else {
		        is_fact_track.setText(" ");
			}
			if (route.get(i).getIs_perc_complete() != 0) {
			    is_perc_complete.setText(route.get(i).getIs_perc_complete()+" %");
			} else {
			    is_perc_complete.setText(" ");
		    }
			is_statuslist_tc.setText(route.get(i).getIs_statuslist_tc()); 
			is_statuslist_tz.setText(route.get(i).getIs_statuslist_tz());
		    
		    
			try {

				setRouteID(route.get(i).getId());
				setTranportationID(route.get(i).getIs_tranportation_id());
				// Publishes the points from DBProvider at once; the background load later replaces
				// them through saveDone.
				model.setParam(RouteTaskModel.Param.TRACK_DATA_TRACKS,  com.ixvator.admp.util.DBProvider.getRoutePoints(getRouteID()), true);
				
		    	log.info("obj = "+route.get(i).getIs_obj_id()+" first = " + route.get(i).getIs_starttime_zone()+" last = "+route.get(i).getIs_d2track_id_time()+"\n--------------------------------------------------");
		    	
		        // Each pick starts its own load; saveDone drops what a load replaced by a later pick
		        // returns, so the map keeps the route picked last.
		            saveThread = new RouteTaskInitDataThread(this, 
		            		route.get(i).getSname(),
		            		this.getRouteID(),
		            		route.get(i).getIs_d2track_id_first(),
		            		route.get(i).getIs_d2track_id(),
		                    route.get(i).getIcon(),
		                    flagDoingDone, 
		                    getTranportationID(),
		                    route.get(i).getIs_datefree_tc(),
		                    route.get(i).getIs_starttime_zone(),
		                    route.get(i).getIs_factdate_dost(),
		                    route.get(i).getIs_d2track_id_time(),
		                    route.get(i).getIs_obj_id());
		            // Assigned before start, so saveDone on this thread sees itself as the current
		            // loader.
		            saveThread.start(); 
		        
		   } catch (Exception e) {
		        log.info("No points to draw"+e.getMessage());
		        // Ends the loading state set above, because no loader was started to do it.
		        model.setParam(RouteTaskModel.Param.LOADING_DATA_COMPLITE, null, true);
		        e.printStackTrace();
		   }
        	        
		        
	  	}	  	
		
	}
    
    private void setSelectedRouteNameIndex(int selectedIndex) {
    	
    	this.selectedRouteNameIndex = selectedIndex;
    }
    
    private int getSelectedRouteNameIndex() {
    	return this.selectedRouteNameIndex;
    }
    
    /**
     * Builds the combo and fills it, wires the three buttons, creates the read-only fields, and
     * only then lays them out.
     */
    public RequestPanel() {
    	log.info("RequestPanel");

    	routeName = new JComboBox();
    	routeName.setEditable(false);
    	// Runs before the action listener is attached, so this first fill triggers no lookup while
    	// the model is still null.
    	getRoute();
    	  	
    	routeName.addMouseListener(new MouseListener(){

			@Override
			public void mouseClicked(MouseEvent arg0) {
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {				
			}									
			@Override
			public void mouseExited(MouseEvent arg0) {				
			}
									
			@Override
			public void mousePressed(MouseEvent arg0) {
				
				// Reloads the list that matches the current mode on each press, before the popup
				// opens.
				if (!flagDoingDone) {
					getRoute();
				} else {
					getRouteDone();			
				}
				
			}

			@Override
			public void mouseReleased(MouseEvent arg0) {
				
			}    		
    	});
    	    	
    	routeName.addActionListener(new ActionListener(){	
				    		
    		public void actionPerformed(ActionEvent e){		
    			log.info("routeName");
    			// Skips events fired while getRoute or getRouteDone empties the shown model.
    			if (fillingRouteList) {
    				return;
    			}
	            	            	
    			// The index of the current selection is stored before the lookup.
    			setSelectedRouteNameIndex(routeName.getSelectedIndex());
    			  
    			JComboBox box = (JComboBox)e.getSource();
    			// Every entry is a String, because both refills build the model from toString
    			// texts.
    			String item = (String) box.getSelectedItem();
    			
    			getIDRouteNameSelectedItem(item);
	      	    			
    		}});
    	  		

        update = new JButton("Обновить");															 
			update.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				
				update();
				
				}});
			
         restart = new JButton("Пересчитать");
	        restart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {					
									
			 // The two dialog texts differ by mode; restart runs only on YES.
			 if (!flagDoingDone) {
				int result = JOptionPane.showConfirmDialog(RequestPanel.this, "Пересчитать выполняемую заявку?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				
					if (result == JOptionPane.YES_OPTION) {
						restart(flagDoingDone);
					}
			  } else {
				if (flagDoingDone) {
					int result = JOptionPane.showConfirmDialog(RequestPanel.this, "Пересчитать выполненую заявку?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
     				
					if (result == JOptionPane.YES_OPTION) {
						restart(flagDoingDone);
					}					
			      }
			   }						
			 }});
			
	        // Clears the fields and map by selecting the blank entry through reset.
	        reset = new JButton("Сброс");
	        reset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
        	        	
		       	reset(true);
             }});
    
        
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // Holds a caption above the combo box.
        buttonZ = new JPanel();
        buttonZ.setLayout(new BorderLayout());
        
        buttonZ.add(new JLabel("Выбор выполняемой заявки",
				JLabel.CENTER), BorderLayout.NORTH);
        
        buttonZ.add(routeName, BorderLayout.SOUTH);
        
        buttonPanel.add(update);
        buttonPanel.add(restart);        
        buttonPanel.add(reset);
        
        
	    is_time_loading = new JTextField();	    
	    is_time_loading.setEditable(false);
	    is_time_unloading = new JTextField();
	    is_time_unloading.setEditable(false);
	    is_date_dost = new JTextField();
	    is_date_dost.setEditable(false); 
	    is_factdate_dost = new JTextField();
	    is_factdate_dost.setEditable(false); 
	    is_datefree_tc = new JTextField();
	    is_datefree_tc.setEditable(false); 
	    is_fact_track = new JTextField();
	    is_fact_track.setEditable(false);  
	    is_perc_complete = new JTextField();
	    is_perc_complete.setEditable(false); 
	    is_statuslist_tc = new JTextField();
	    is_statuslist_tc.setEditable(false); 
	    is_statuslist_tz = new JTextField();
	    is_statuslist_tz.setEditable(false); 

        // Called last, because initGUI adds the fields created just above.
        initGUI();
    }

    /**
     * Lays out from scratch: the combo block on row 0, the buttons on row 1, then nine label/field
     * rows where only the fields take extra width. reset depends on this, because it calls it
     * again after removeAll.
     */
    private void initGUI() {    	        
        setLayout(new GridBagLayout());

        int row = 0;
		add(buttonZ, new GridBagConstraints(0, row, 2, 1, 2.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
		++row;	

        add(buttonPanel, new GridBagConstraints(0, row, 4, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
        ++row;
        
        add(new JLabel("Время загрузки:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
       
        add(is_time_loading, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                                                                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                                  new Insets(5, 2, 2, 5), 0, 0));
        ++row;
        add(new JLabel("Плановая выгрузка:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(is_time_unloading, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));

        ++row;
        add(new JLabel("Предп. доставка:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(is_date_dost, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));
        ++row;
        add(new JLabel("Факт. доставка:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(is_factdate_dost, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));
        ++row;
        add(new JLabel("Плановое осв. ТС:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(is_datefree_tc, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));
        ++row;
        add(new JLabel("Факт. пробег:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(is_fact_track, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));
        ++row;
        add(new JLabel("Процент выполнения:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(is_perc_complete, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));
        ++row;
        add(new JLabel("Статус ТС:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        
        add(is_statuslist_tc, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));
        ++row;
        add(new JLabel("Статус заявки:", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(is_statuslist_tz, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 2, 2, 5), 0, 0));                
        ++row;
        
        // Ten one-space labels add empty rows 11 to 20 below the last field.
        for (int i = 0; i< 10; i++) {
        	add(new JLabel(" ", SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));        	
            ++row;
        }
    }

    private static JTextField createTextField() {
        JTextField textField = new JTextField();
        textField.setPreferredSize(new Dimension(100, 20));
        return textField;
    }

    /**
     * Unregisters this panel and drops the model; init must run again before further picks.
     */
    public void destroy(JXMapViewer map, RouteTaskModel model) {
        model.removeModelListener(this);
        this.model = null;
    }

    public void init(JXMapViewer map, RouteTaskModel model) {
        model.addModelListener(this);
        this.model = model;
        // Sends null POIs to the model as soon as the panel attaches.
        model.setParam(RouteTaskModel.Param.POIS, null, true);
    }
       
    /**
     * Only the params named in updatedParams are handled; the values are read from the full params
     * map.
     */
    public void paramsUpdated(Map<RouteTaskModel.Param, Object> params, RouteTaskModel.Param... updatedParams) {

        for (RouteTaskModel.Param param : updatedParams) {
        	
            if (param == RouteTaskModel.Param.GDIRECTIONS_RESPONSE) {
                this.response = (GDirectionsResponse) params.get(RouteTaskModel.Param.GDIRECTIONS_RESPONSE);

		    } else if (param == RouteTaskModel.Param.DOING_ROUTE_SELECTED) {
		    	// Acts only on a switch from completed mode; a repeated event just sets the flag.
		    	// reset runs before the refill, so the blank pick clears the previous task.
		    	if ( flagDoingDone) {
				  restart.setEnabled(true);
			      update.setEnabled(true);
			      reset(true);
				  getRoute();	
		    	}
				flagDoingDone = false;
		    	
		  	} else if 	(param == RouteTaskModel.Param.DONE_ROUTE_SELECTED) {
				// On switching to completed mode, Update is disabled, so update() from the button
				// only ever reloads the getRouteTask list.
				if ( !flagDoingDone) {
				 update.setEnabled(false);
				 reset(true);
				 getRouteDone();				 
				}
				flagDoingDone = true;				
			}
		} 
 
    }

    /**
     * Null-aware equality: (null, null) gives true, (x, null) gives false, and otherwise
     * x.equals(y). This two-argument overload does not override Object.equals.
     */
    private boolean equals(Object o1, Object o2) {
        if (o1 != null && o2 != null) {
            return o1.equals(o2);
        }
        if (o1 == null && o2 == null) {
            return true;
        }
        return false;
    }    

    
   /**
    * Rebuilds the layout with the same component instances, and revalidate makes Swing lay them
    * out again.
    */
   private void reset(boolean flag) {

	  this.removeAll();
	  initGUI();
      revalidate();
      if (flag)	{
      // Selecting index 0, the blank entry, fires the combo's action listener. Unless a route's
      // text is empty, no route matches, so the IDs, fields and map data are cleared.
      routeName.setSelectedIndex(0);
      }
   }
   
   /**
    * The item and index are read before getRoute for the log. getRoute keeps the current selection
    * when it is still listed, otherwise it selects the blank entry; the lookup then runs once.
    */
   private void update() {
	   String str = getSelectedItem();
       int index = getSelectedRouteNameIndex();
	   getRoute();
	   log.info("str = "+str+" index = "+index);
       getIDRouteNameSelectedItem((String) routeName.getSelectedItem());
       setSelectedRouteNameIndex(routeName.getSelectedIndex());
   }
   
   /**
    * Uses the TID of the current pick, which is 0 when nothing matches, then refreshes the view
    * for the current mode.
    */
   private void restart(boolean flagDone) {	
      // restartTZ0 runs before restartTZ1, and both finish before the list is reloaded.
      com.ixvator.admp.util.DBProvider.restartTZ0(getTID());
      com.ixvator.admp.util.DBProvider.restartTZ1(getTID());
      // In the first mode, update re-picks the same task if it is still listed; in completed mode,
      // the list is reloaded and the pick is cleared.
      if (!flagDone)
	     update();
      else {
    	  getRouteDone();
    	  reset(true);
      }
	  // Shown after the refresh has already run.
	  JOptionPane.showMessageDialog(this, "Заявка обнулена, обновите данные для получения результата", "Сообщение", JOptionPane.INFORMATION_MESSAGE);	   	   
   }

	/**
	 * Called by RouteTaskInitDataThread when its load finishes. It publishes the loaded points and
	 * then signals completion, in that order; a load that a later pick replaced publishes nothing.
	 */
	public void saveDone(ArrayList<RoutePoints> pointsRoute) {
		// A null saveThread lets the call through. Otherwise only the loader started by the latest
		// pick passes; a loader replaced by a later pick returns without touching the model.
		if (saveThread != null && saveThread != Thread.currentThread())
			return;

		model.setParam(RouteTaskModel.Param.TRACK_DATA_TRACKS, pointsRoute, true);
		model.setParam(RouteTaskModel.Param.LOADING_DATA_COMPLITE, null, true);	
	}
    
}
