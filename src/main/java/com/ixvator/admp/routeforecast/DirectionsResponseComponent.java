/*
 * Shows a table of vehicles with forecast travel times and keeps it in step with a
 * RouteForecastModel that it listens to after init. When POSITION_DATA arrives, each vehicle
 * position becomes exactly one row in one of two staging table models, chosen by whether its cargo
 * fits. Both staging models are reordered and then merged into dtm_last with a percentage column,
 * the table is pointed at dtm_last, and the staging models are emptied. A directions response
 * fills the distance, duration and summary fields, POINTED_VEHICLES selects matching rows, and
 * JTABLE_CLEAR_FROM_DRC empties the displayed rows. Clicking a row publishes the vehicles with
 * that row's name back to the model as POINTED_VEHICLES.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.map.directions.DirectionsStepSeletionListener;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GRoute;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.map.directions.mapping.GStep;
import com.ixvator.admp.util.TimeLib;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

/**
 * Acts both as the route-forecast panel attached through init and destroy and as a listener of the
 * model. init must run before any row click, because the click handler writes to the model field
 * that init sets.
 */
public class DirectionsResponseComponent extends JPanel implements RouteForecastComponent, RouteForecastModelListener {
    private static final Log log = LogFactory.getLog(DirectionsResponseComponent.class);

    /**
     * Set in init and used by the row-click handler to publish POINTED_VEHICLES; it is null until
     * init runs.
     */
    private RouteForecastModel model;
    public GDirectionsResponse response;

    private JTable stepsTable;
    private JTextField distance = createTextField();
    private JTextField duration = createTextField();
    private JTextPane summary = new JTextPane();
    private JScrollPane stepTableScroll;


    /**
     * Forwards a selected directions step to the model as GSTEP_SELECTED; it is created in init
     * and set back to null in destroy.
     */
    private DirectionsStepSeletionListener listener;
	private int routeMeters = 0;
	/**
	 * Holds the latest POSITION_DATA set and is replaced on each update. The row-click handler
	 * iterates it to map a row's name back to Vehicle objects.
	 */
	private Set<VehiclePosition> positions;
	private DefaultTableModel fittingCargoModel;
	private DefaultTableModel otherCargoModel;
	private DefaultTableModel dtm_last;
	
    /**
     * initTable must run first so that stepsTable exists when the scroll pane below wraps it.
     */
    public DirectionsResponseComponent() {
        this.initTable();
        this.setLayout(new GridBagLayout());
        int row = 0;
        this.summary.setEditable(false);
        this.summary.setBorder(BorderFactory.createLineBorder(this.summary.getSelectionColor(), 1));
        this.stepTableScroll = new JScrollPane(this.stepsTable);
        // The scroll pane is the only child added to the panel. It spans two grid columns with
        // weights 1.0 and BOTH fill, so it takes all the panel's space inside a 5-pixel margin.
        this.add(this.stepTableScroll, new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * A null response clears all three fields. With status OK, only the first route is read: the
     * distances in metres and durations in seconds of all its legs are summed, the distance is
     * shown in whole kilometres and the duration is formatted by TimeLib. Any other status clears
     * distance and duration and puts a message for known statuses into the summary; an unlisted
     * status leaves the summary as it was.
     */
    private void setDirectionsResponse(GDirectionsResponse response) {
    	
        if (response == null) {
        	
            this.distance.setText("");
            this.duration.setText("");
            this.summary.setText("");
           
        } else {
            if (response.getStatus() == GStatus.OK) {
                // Assumes an OK response carries at least one route, since iterator().next()
                // throws NoSuchElementException on an empty collection.
                GRoute route = response.getRoutes().iterator().next();

                int distanceMetres = 0;
                int durationSeconds = 0;
                
                List<GStep> steps = new LinkedList<GStep>();
                for (GLeg leg : route.getLegs()) {
                    distanceMetres += leg.getDistance().getValue();
                    durationSeconds += leg.getDuration().getValue();
                    steps.addAll(leg.getSteps());
                    
                }
                this.summary.setText(route.getSummary());
                // Rounds to whole kilometres: 12,499 m gives 12.499 and prints 12 км, while 12,500
                // m gives 12.5 and prints 13 км.
                this.distance.setText(Math.round(distanceMetres/(double)1000) + " км");
                // Writes the same rounded kilometre count back into the response object, so any
                // other holder of this response sees that distance.
                response.setDistance((int)Math.round(distanceMetres/(double)1000) );
                this.duration.setText(TimeLib.toDate(durationSeconds));
               
            } else {
                this.distance.setText("");
                this.duration.setText("");
                
                if (response.getStatus() == GStatus.OVER_QUERY_LIMIT) {
                	this.summary.setText("Превышен лимит запросов");
                }  else if (response.getStatus() == GStatus.NOT_FOUND) {
                	this.summary.setText("Начальная или конечня точка маршрута не найдена");
                	
                } else if(response.getStatus() == GStatus.INVALID_REQUEST) {
                	this.summary.setText("Неверный запрос");
                
                } else if(response.getStatus() == GStatus.REQUEST_DENIED) {
                	this.summary.setText("Запрос отклонен сервером");
                	
                } else if(response.getStatus() == GStatus.MAX_WAYPOINTS_EXCEEDED) {
                	this.summary.setText("Слишком много промежуточных пунктов");
                	
                } else if(response.getStatus() == GStatus.MAX_WAYPOINTS_EXCEEDED) {
                	this.summary.setText("Слишком много промежуточных пунктов");
                	
                } else if(response.getStatus() == GStatus.UNKNOWN_ERROR) {
                	this.summary.setText("Неизвестная ошибка. Повторите запрос");
                }
                
   
            }
        }
    }
    
    /**
     * Used by the field initialisers so that the distance and duration fields are read-only.
     */
    private static JTextField createTextField() {
        JTextField tf = new JTextField();
        tf.setEditable(false);
        return tf;
    }
    
    private class HTMLCellRenderer extends DefaultTableCellRenderer {

        public HTMLCellRenderer() {
        }
        
        /**
         * Builds a fresh read-only HTML pane on every call and casts the cell value to String, so
         * a non-String value raises ClassCastException. The background follows stepsTable's
         * selection colour or its normal colour.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
        	
            JTextPane textPane = new JTextPane();
            textPane.setEditable(false);
            textPane.setContentType("text/html");
            textPane.setText((String) value);
            textPane.setBackground(isSelected ? stepsTable
                    .getSelectionBackground() : stepsTable.getBackground());
            return textPane;
        }
    }

    
    /**
     * All three models share the same seven columns, which the code below reads by index: 0
     * vehicle name, 1 cargo text, 2 travel time, 3 distance, 4 status text, 5 free time, 6
     * percentage. fittingCargoModel holds vehicles with fitting cargo, otherCargoModel holds the
     * others, and dtm_last is the merged list that is displayed.
     */
    private void initTable() {
        
    	this.fittingCargoModel = new DefaultTableModel();
     	fittingCargoModel.setColumnIdentifiers(new String[]{
				"ТС", 
				"Груз", 
				"Время",
				"Расстояние (км)",
				"Статус ТС",
				"Время освобождения ТС",
				"%"});
    	
    	this.otherCargoModel = new DefaultTableModel();
       	otherCargoModel.setColumnIdentifiers(new String[]{
				"ТС", 
				"Груз", 
				"Время",
				"Расстояние (км)",
				"Статус ТС",
				"Время освобождения ТС",
				"%"});
       	
       	this.dtm_last = new DefaultTableModel();
       	dtm_last.setColumnIdentifiers(new String[]{
				"ТС", 
				"Груз", 
				"Время",
				"Расстояние (км)",
				"Статус ТС",
				"Время освобождения ТС",
				"%"});
       	
    	// The table starts on fittingCargoModel and is switched to dtm_last after the first position
    	// update.
    	this.stepsTable = new JTable(this.fittingCargoModel);
    	
		this.stepsTable.addMouseListener(new MouseListener() {
	
			@Override
			public void mouseClicked(MouseEvent event) {
				// This requires POSITION_DATA to have arrived, so that positions is non-null. With
				// no row selected nothing matches. Vehicles are matched by name against column 0.
				Set<Vehicle> intersectingVehicles = new HashSet<Vehicle>();
				int selectedRow = stepsTable.getSelectedRow();
	 			for (VehiclePosition w : positions){
	 						if (selectedRow >= 0 && w.getVehicle().getName().equals(stepsTable.getValueAt(selectedRow, 0)))
	 							{intersectingVehicles.add(w.getVehicle());}
	 			}
	 			// setParam is called on every click, so a click on a non-matching row or with no
	 			// selection replaces any earlier POINTED_VEHICLES value with an empty set.
	 			DirectionsResponseComponent.this.model.setParam(RouteForecastModel.Param.POINTED_VEHICLES, intersectingVehicles);

			}
	
			@Override
			public void mouseEntered(MouseEvent event) {
			}
	
			@Override
			public void mouseExited(MouseEvent event) {
			}
	
			@Override
			public void mousePressed(MouseEvent event) {
			}
	
			@Override
			public void mouseReleased(MouseEvent event) {
			}
	
		});
    	
    	// With auto-creation on, every setModel call rebuilds the columns from the new model's
    	// identifiers. The three models share identical identifiers, so switching between them
    	// keeps the same column set.
    	this.stepsTable.setAutoCreateColumnsFromModel(true);
    	this.stepsTable.setRowSelectionAllowed(true);
    	this.stepsTable.setRowHeight(20);
    	this.stepsTable.setDragEnabled(false);
    	this.stepsTable.getTableHeader().setReorderingAllowed(false);
    	
    	// This mode also governs the POINTED_VEHICLES handler, because DefaultListSelectionModel
    	// in single selection collapses setSelectionInterval(a, b) to index b.
    	this.stepsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.stepsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				
			}
        	
        });
    }


	/**
	 * Unregisters from the model passed in, which must be the one given to init for the removal to
	 * take effect. The model field and positions are kept.
	 */
	@Override
    public void destroy(JXMapViewer map, RouteForecastModel model) {
		
		model.removeModelListener(this);
		
        this.listener = null;
        
    }

    /**
     * Registers this panel for parameter updates and stores the model for the click handler. The
     * parameter is final because the anonymous step listener captures it.
     */
    @Override
    public void init(JXMapViewer map, final RouteForecastModel model) {
    	
        model.addModelListener(this);
        this.model = model;
        
        this.listener = new DirectionsStepSeletionListener() {
            @Override
            public void stepSelected(GStep step) {
                model.setParam(RouteForecastModel.Param.GSTEP_SELECTED, step);
            }
        };
		
    }

    /**
     * True until the first POSITION_DATA pass finishes; on that first pass dtm_last is not cleared
     * before new rows are appended.
     */
    private boolean flagFirstEnter = true;
    
    /**
     * Handles the updated parameters in the order given and reads each current value from params.
     * Parameters not listed here are ignored, and several updated parameters in one call are each
     * processed.
     */
    @Override
    public void paramsUpdated(Map<RouteForecastModel.Param, Object> params, RouteForecastModel.Param... updatedParams) {
    	
    	for (RouteForecastModel.Param param : updatedParams) {
            if (param == RouteForecastModel.Param.GDIRECTIONS_RESPONSE) {
                
            	GDirectionsResponse response = (GDirectionsResponse) params.get(RouteForecastModel.Param.GDIRECTIONS_RESPONSE);
                
                this.setDirectionsResponse(response);
                log.info("dtm_last.getRowCount() = " + this.dtm_last.getRowCount());
                
            } else if (param == RouteForecastModel.Param.POINTED_VEHICLES) {
            	
            	// The set must be non-null, since it is iterated directly.
            	Set<Vehicle> intersectingVehicles = (Set<Vehicle>) params.get(RouteForecastModel.Param.POINTED_VEHICLES);
            	
            	for (Vehicle w : intersectingVehicles){
            	    
            		// Each match calls setRowSelectionInterval, which replaces the previous
            		// selection. With several matches, the last matched row of the last iterated
            		// vehicle stays selected.
            		for (int i = 0 ; i <  this.stepsTable.getRowCount() ; i++){
              				
            			if (w.getName().equals(this.stepsTable.getValueAt(i, 0)))
            			{	
            				// Under SINGLE_SELECTION the interval i-1..i collapses to row i, so
            				// both branches leave only the matching row selected. For i = 3 the
            				// call asks for rows 2 to 3, and row 3 ends up selected.
            				if (i > 0) {this.stepsTable.setRowSelectionInterval(i-1, i);}
            					else {this.stepsTable.setRowSelectionInterval(i, i);}
            			}  
              		}
            	}
            	
            } else if (param == RouteForecastModel.Param.JTABLE_CLEAR_FROM_DRC) {
            	
            	// Rows are removed from the end so that earlier indexes do not shift during the
            	// loop. When the table is already empty, the model is not set again.
            	if(this.dtm_last.getRowCount() > 0)
            	{
            		for(int o=this.dtm_last.getRowCount()-1;o>=0;o--) {
            			this.dtm_last.removeRow(o);
            		}
            		
            		this.stepsTable.setModel(this.dtm_last);
            	}
            	
            } else if (param == RouteForecastModel.Param.POSITION_DATA) {
        		 
        		    // The stored set is replaced before any row is built. A null or empty set
        		    // leaves both staging models empty, so the passes below only clear dtm_last
        		    // (except on the first pass) and show it.
        		    this.positions = (Set<VehiclePosition>) params.get(RouteForecastModel.Param.POSITION_DATA);
        		    
        		    int i = this.fittingCargoModel.getRowCount();
        		    int n = this.otherCargoModel.getRowCount();
        		    String BagYesOrNo = null;
        		    boolean anyFittingCargo = false;
        		    
        		    if (this.positions != null && this.positions.size() != 0)
        		    {
	        		    // The flag is true only if some vehicle carries fitting cargo. Only such
	        		    // vehicles go to fittingCargoModel, so fittingCargoModel receives rows
	        		    // exactly when the flag is set, and it is emptied at the end of those passes.
	        		    for (VehiclePosition w : positions){
	       						
	       						if (w.getIsBagYesOrNo()){
	       							 anyFittingCargo = true;
	       						}	
	       					}
       	   				
	       				for (VehiclePosition w : positions){
	       				    
						        	  // Narrowed to float for the distance column; the travel time
						        	  // column uses the double distance instead.
						        	  float distanceKm = (float) w.getDistance();
	       							
	       							// The sorting passes below test this column-1 label, so both
	       							// strings must stay identical to those checks.
	       							if (w.getIsBagYesOrNo() == false){ BagYesOrNo = "Не подходящий груз"; }
	       							else { BagYesOrNo = "Груз можно перевозить"; }
	       							
	       							log.info(w.getIsBagYesOrNo());
	       							
	       							// A non-zero getStatusList_tc adds job, the remaining
	       							// kilometres of the last transportation entry, to both the
	       							// travel time and the distance. In this branch the vehicle
	       							// counts as free only when that entry's free date is strictly
	       							// before its route start date.
	       							if (w.getStatusList_tc() != 0) { 
	       								
	       								int job = 0;
	       								
	       								// job is taken from the last entry only when its percent
	       								// is at most 100 and not 0; otherwise it stays 0. The
	       								// result is assigned to an int without a cast, so the
	       								// arithmetic is integral: km 250 with percent 33 gives 250
	       								// - 8250/100 = 250 - 82 = 168.
	       								if (w.getTranportation().isEmpty() == false 
	           							   && w.getTranportation().get((w.getTranportation().size()-1)).getPercent() <= 100 
	           							   && w.getTranportation().get((w.getTranportation().size()-1)).getPercent() != 0) { 
	           								 
	           								 job = w.getTranportation().get((w.getTranportation().size()-1)).getKm() - w.getTranportation().get((w.getTranportation().size()-1)).getKm()*w.getTranportation().get((w.getTranportation().size()-1)).getPercent()/100; 
	           							}
	           							else { job = 0; }	
	       								
	       									// A non-null free date needs a route start date on the
	       									// same entry, because both are compared through
	       									// getTime().
	       									if (w.getTranportation().isEmpty() == false && w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc() != null) { 
	       									
		       									// A strictly earlier free date gives status
		       									// Свободен, and an equal or later one gives В рейсе.
		       									// In both cases column 5 holds the String.valueOf
		       									// text of the free date.
		       									if (w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc().getTime() < w.getTranportation().get((w.getTranportation().size()-1)).getRouteStartDate().getTime()) {
		       									  
		       									  	if (w.getIsBagYesOrNo()==true) {
						       									this.fittingCargoModel.addRow(new String[]{
						       											w.getVehicle().getName(), 
						       											BagYesOrNo,
						       											KmHour(w.getDistance()+job, w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
						       											Long.toString(Math.round(distanceKm+job)),
						       											"Свободен", 
						       											String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
						       											" "
						       											});
						       									} else {
						       										this.otherCargoModel.addRow(new String[]{
						       												w.getVehicle().getName(), 
						       												BagYesOrNo,
						       												KmHour(w.getDistance()+job,w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
						       												Long.toString(Math.round(distanceKm+job)),
						       												"Свободен", 
								       										String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
								       										" "
						       												});
			       									} 
		       									}
				       									else {
				       										
				       										if (w.getIsBagYesOrNo()==true) {
							       									    this.fittingCargoModel.addRow(new String[]{
							       									    		w.getVehicle().getName(), 
							       									    		BagYesOrNo,
							       									    		KmHour(w.getDistance()+job,w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
							       									    		Long.toString(Math.round(distanceKm+job)),
							       									    		"В рейсе", 
								       									    	String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
								       									    	" "
							       									    		});
							       									    
							       									} 
							       									else {
							       										this.otherCargoModel.addRow(new String[]{
							       											w.getVehicle().getName(), 
							       											BagYesOrNo,
							       											KmHour(w.getDistance()+job,w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
							       											Long.toString(Math.round(distanceKm+job)),
							       											"В рейсе", 
						       												String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
						       												" "
							       											});
							       										
							       									} 
											
											  }
										
	       								}
	       								else { 
	       									// When there is transportation history but no free
	       									// date, the vehicle counts as free, uses the last
	       									// entry's average speed and leaves column 5 blank.
	       									if (w.getTranportation().isEmpty() == false )
       										 {
       										 
      	       									if (w.getIsBagYesOrNo() == true)  {
      	       										
      								       			this.fittingCargoModel.addRow(new String[]{
      								       					w.getVehicle().getName(), 
    						       					    	BagYesOrNo,
    						       					    	KmHour(w.getDistance()+job,w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
    						       					    	Long.toString(Math.round(distanceKm+job)), 
    						       					    	"Свободен", 
	    						       					    	" ", 
	    						       					    	" "
    						       					    	});
      								       			
	       											} 
	       											else {
	       												
	       												this.otherCargoModel.addRow(new String[]{
	       														w.getVehicle().getName(), 
	       														BagYesOrNo,
	       														KmHour(w.getDistance()+job,w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
	       														Long.toString(Math.round(distanceKm+job)), 
	       														"Свободен", 
		       													" ", 
		       													" "});
		       											
	       											} }
	       										else {
		       											// With no transportation entries job is 0, and a
		       											// fixed speed of 50 is used for the travel time. For
		       											// example, 100 km gives 7,200 s, shown as 02 час. 00
		       											// мин. 00 сек.
		       											if (w.getIsBagYesOrNo() == true) {
		       												this.fittingCargoModel.addRow(new String[]{
		       														w.getVehicle().getName(), 
		       														BagYesOrNo,
		       														KmHour(w.getDistance()+job, 50), 
		       														Long.toString(Math.round(distanceKm+job)), 
		       														"Свободен", 
		       														" ", 
		       														" "
		       														});
		       												
		       											}
		       											else {
		       												this.otherCargoModel.addRow(new String[]{
		       														w.getVehicle().getName(), 
		       														BagYesOrNo,
		       														KmHour(w.getDistance()+job, 50), 
		       														Long.toString(Math.round(distanceKm+job)), 
		       														"Свободен", 
		       														" ", 
		       														" "
		       														});
		       												
		       											}
	       										}
	       										}
	       						} else { if ( w.getTranportation().isEmpty() == false && w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc() != null ) { 
	       									
		       									// With getStatusList_tc equal to 0 no job is added
		       									// and the date test is reversed: a free date
		       									// strictly after the route start date gives В рейсе,
		       									// and an equal or earlier one gives Свободен.
		       									if (w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc().getTime() > w.getTranportation().get((w.getTranportation().size()-1)).getRouteStartDate().getTime()) {
		       									  
		       									  		if (w.getIsBagYesOrNo()==true) {
		       									  			this.fittingCargoModel.addRow(new String[]{
		       									  					w.getVehicle().getName(), 
		       									  					BagYesOrNo,
		       									  					KmHour(w.getDistance(),w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
		       									  					Long.toString(Math.round(distanceKm)), 
		       									  					"В рейсе",
		       									  					String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
		       									  					" "
		       									  					});
		       									  		   } else {
		       									  			this.otherCargoModel.addRow(new String[]{
		       									  					w.getVehicle().getName(), 
		       									  					BagYesOrNo,
		       									  					KmHour(w.getDistance(),w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
		       									  					Long.toString(Math.round(distanceKm)), 
		       									  					"В рейсе", 
	       									  						String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
	       									  						" "
		       									  					});
		       										}
		       									} else {
		       										
			       									 if (w.getIsBagYesOrNo()==true) {
			       										
			       										this.fittingCargoModel.addRow(new String[]{
					       									  	w.getVehicle().getName(),
					       									  	BagYesOrNo, 
					       									  	KmHour(w.getDistance(),w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
					       									  	Long.toString(Math.round(distanceKm)), 
					       									  	"Свободен",
					       									  	String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
					       									  	" "
					       									  	});
			       										
			       										  } else {
			       											this.otherCargoModel.addRow(new String[]{
					       									 	w.getVehicle().getName(), 
					       									 	BagYesOrNo,
					       									 	KmHour(w.getDistance(),w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
					       									 	Long.toString(Math.round(distanceKm)), 
							       								"Свободен",
					       									 	String.valueOf(w.getTranportation().get((w.getTranportation().size()-1)).getIs_datefree_tc()),
					       									 	" "
					       									 	});
			       										}
			       										
			       									}} 
	       								else { if ( w.getTranportation().isEmpty() == false ) { 
	       									 	// Transportation history without a free date counts
	       									 	// as free and leaves column 5 blank, as in the
	       									 	// non-zero status branch.
	       									 	if (w.getIsBagYesOrNo()==true) {
	       									 	
	       									 		this.fittingCargoModel.addRow(new String[]{
	       									 				w.getVehicle().getName(),
	       													BagYesOrNo,
	       									 				KmHour(w.getDistance(),w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()), 
	       									 				Long.toString(Math.round(distanceKm)), 
	       									 				"Свободен",
	       									 				" ",
	       									 				" "
	       									 					});
	       									 	
	       									 	} 
	       									 	else {
	       									 			this.otherCargoModel.addRow(new String[]{
	       									 				w.getVehicle().getName(), 
	       									 				BagYesOrNo,
	       									 				KmHour(w.getDistance(),w.getTranportation().get((w.getTranportation().size()-1)).getIs_average_speed()),
	       									 				Long.toString(Math.round(distanceKm)), 
	       									 				"Свободен",
	       									 				" ",
	       									 				" "
	       									 					});
	       									 	}
	       								  }
	       								  	else { 
	       									 	// With no history the row uses only the raw distance
	       									 	// and the fixed speed of 50.
	       									 	if (w.getIsBagYesOrNo()==true) {
	       									 		this.fittingCargoModel.addRow(new String[]{
	       									 			w.getVehicle().getName(),
	       												BagYesOrNo,
	       												KmHour(w.getDistance(),50), 
	       												Long.toString(Math.round(distanceKm)), 
	       												"Свободен",
	       												" ",
	       												" "
	       									 					});
	       										 	} 
	       									 	else {
	       									 		this.otherCargoModel.addRow(new String[]{
	       									 			w.getVehicle().getName(),
	       									 			BagYesOrNo,
	       									 			KmHour(w.getDistance(),50), 
	       									 			Long.toString(Math.round(distanceKm)), 
	       									 			"Свободен",
	       									 			" ",
	       									 			" "
	       									 					});
	       									 			}
	       									} }} 
          
	       				}
        		    }
	       				
	       				// dist and buff are scratch values for the field-by-field row swaps below.
	       				// Column 3 is written back as an Integer, so every later read of it goes
	       				// through toString() before parsing.
	       				int dist = 0;
	       				String buff = null;
	       				int numberFreeTC = 0;
	       				
	       				// Skipped when the flag is off, because fittingCargoModel then has no
	       				// rows.
	       				if(anyFittingCargo){
		       				for(int k = 0 ; k< this.fittingCargoModel.getRowCount() ; k++)
		       				{
		       					// Every fitting row carries the label Груз можно перевозить, so
		       					// this counts the free rows. The count marks where the second pass
		       					// starts.
		       					if(this.fittingCargoModel.getValueAt(k, 4).toString().equals("Свободен") && this.fittingCargoModel.getValueAt(k, 1).toString().equals("Груз можно перевозить"))
		       					{ numberFreeTC++; } 
		       				}
		       				
		               		// For each k, j walks over all rows, and whenever the row currently at
		               		// k is free, rows k and j are exchanged in all seven columns. Traced
		               		// on two rows [В рейсе, Свободен]: k = 0 swaps nothing, and at k = 1,
		               		// j = 0 the free row moves to the front, giving [Свободен, В рейсе].
		               		for(int k = 0 ; k< this.fittingCargoModel.getRowCount() ; k++)
		               		{
		               			for(int j = 0 ; j< this.fittingCargoModel.getRowCount() ; j++)
		               			{
		               				if(this.fittingCargoModel.getValueAt(k, 4).toString().equals("Свободен") && this.fittingCargoModel.getValueAt(k, 1).toString().equals("Груз можно перевозить")) {
		               					// parseInt expects column 3 to hold a whole number, which
		               					// the rows built above provide through Math.round.
		               					dist = Integer.parseInt(this.fittingCargoModel.getValueAt(k, 3).toString());
		               					
		               					this.fittingCargoModel.setValueAt(Integer.parseInt(this.fittingCargoModel.getValueAt(j, 3).toString()), k, 3);
		               					 this.fittingCargoModel.setValueAt(dist, j, 3);
		               					
		               					
		               					 buff = this.fittingCargoModel.getValueAt(k, 1).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 1), k, 1);
		               					 this.fittingCargoModel.setValueAt(buff, j, 1);
		               					 
		               					
		               					 buff = this.fittingCargoModel.getValueAt(k, 0).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 0), k, 0);
		               					 this.fittingCargoModel.setValueAt(buff, j, 0);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 2).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 2), k, 2);
		               					 this.fittingCargoModel.setValueAt(buff, j, 2);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 4).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 4), k, 4);
		               					 this.fittingCargoModel.setValueAt(buff, j, 4);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 5).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 5), k, 5);
		               					 this.fittingCargoModel.setValueAt(buff, j, 5);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 6).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 6), k, 6);
		               					 this.fittingCargoModel.setValueAt(buff, j, 6);
		               					 
		               				}
		               			}
		               		}
		               		
		               		log.info("numberFreeTC = " + numberFreeTC);
		               		
		               		// The second pass covers the rows from numberFreeTC on: row k is
		               		// exchanged with any row j of greater distance while row k is in
		               		// transit. When those rows are all В рейсе, this ends in ascending
		               		// distance. Traced on [300, 100]: k = 0 swaps nothing, and at k = 1, j
		               		// = 0 the test 100 < 300 swaps them, giving [100, 300].
		               		for(int k = numberFreeTC ; k< this.fittingCargoModel.getRowCount() ; k++)
		               		{
		               			for(int j = numberFreeTC ; j< this.fittingCargoModel.getRowCount() ; j++)
		               			{
		               				if(Integer.parseInt(this.fittingCargoModel.getValueAt(k, 3).toString()) < Integer.parseInt(this.fittingCargoModel.getValueAt(j, 3).toString())  && this.fittingCargoModel.getValueAt(k, 4).toString().equals("В рейсе")) {
		               					dist = Integer.parseInt(this.fittingCargoModel.getValueAt(k, 3).toString());
		               					
		               					this.fittingCargoModel.setValueAt(Integer.parseInt(this.fittingCargoModel.getValueAt(j, 3).toString()), k, 3);
		               					 this.fittingCargoModel.setValueAt(dist, j, 3);
		               					 
		               					
		               					
		               					 buff = this.fittingCargoModel.getValueAt(k, 1).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 1), k, 1);
		               					 this.fittingCargoModel.setValueAt(buff, j, 1);
		               					 
		               					
		               					 buff = this.fittingCargoModel.getValueAt(k, 0).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 0), k, 0);
		               					 this.fittingCargoModel.setValueAt(buff, j, 0);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 2).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 2), k, 2);
		               					 this.fittingCargoModel.setValueAt(buff, j, 2);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 4).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 4), k, 4);
		               					 this.fittingCargoModel.setValueAt(buff, j, 4);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 5).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 5), k, 5);
		               					 this.fittingCargoModel.setValueAt(buff, j, 5);
		               					 
		               					 
		               					 buff = this.fittingCargoModel.getValueAt(k, 6).toString();
		               					 this.fittingCargoModel.setValueAt(this.fittingCargoModel.getValueAt(j, 6), k, 6);
		               					 this.fittingCargoModel.setValueAt(buff, j, 6);
		               					 
		               					 
		               				}
		               			}
		               		}
	       				}	
	               		
	               		// The same two passes run on otherCargoModel, without any condition. Here
	               		// the count uses the label Не подходящий груз, which every row of this
	               		// model carries.
	               		numberFreeTC = 0;
		       				for(int k = 0 ; k< this.otherCargoModel.getRowCount() ; k++)
		       				{
		       					if(this.otherCargoModel.getValueAt(k, 4).toString().equals("Свободен") && this.otherCargoModel.getValueAt(k, 1).toString().equals("Не подходящий груз"))
		       					{ numberFreeTC++; } 
		       				}
	               		
	               		for(int k = 0 ; k< this.otherCargoModel.getRowCount() ; k++)
	               		{
	               			for(int j = 0 ; j< this.otherCargoModel.getRowCount() ; j++)
	               			{
	               				// Only the status is tested here. The result is the same as in the
	               				// fitting pass, since every row in this model has the same label.
	               				if(this.otherCargoModel.getValueAt(k, 4).toString().equals("Свободен")) {
	               					dist = Integer.parseInt(this.otherCargoModel.getValueAt(k, 3).toString());
	               					
	               					this.otherCargoModel.setValueAt(Integer.parseInt(this.otherCargoModel.getValueAt(j, 3).toString()), k, 3);
	               					 this.otherCargoModel.setValueAt(dist, j, 3);
	               					
	               					
	               					 buff = this.otherCargoModel.getValueAt(k, 1).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 1), k, 1);
	               					 this.otherCargoModel.setValueAt(buff, j, 1);
	               					 
	               					
	               					 buff = this.otherCargoModel.getValueAt(k, 0).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 0), k, 0);
	               					 this.otherCargoModel.setValueAt(buff, j, 0);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 2).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 2), k, 2);
	               					 this.otherCargoModel.setValueAt(buff, j, 2);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 4).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 4), k, 4);
	               					 this.otherCargoModel.setValueAt(buff, j, 4);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 5).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 5), k, 5);
	               					 this.otherCargoModel.setValueAt(buff, j, 5);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 6).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 6), k, 6);
	               					 this.otherCargoModel.setValueAt(buff, j, 6);
	               					 
	               				}
	               			}
	               		}
	               		
	               		
	               		// Orders the in-transit part by distance, as was done for
	               		// fittingCargoModel.
	               		for(int k = numberFreeTC ; k< this.otherCargoModel.getRowCount() ; k++)
	               		{
	               			for(int j = numberFreeTC ; j< this.otherCargoModel.getRowCount() ; j++)
	               			{
	               				if(Integer.parseInt(this.otherCargoModel.getValueAt(k, 3).toString()) < Integer.parseInt(this.otherCargoModel.getValueAt(j, 3).toString())  && this.otherCargoModel.getValueAt(k, 4).toString().equals("В рейсе")) {
	               					dist = Integer.parseInt(this.otherCargoModel.getValueAt(k, 3).toString());
	               					
	               					this.otherCargoModel.setValueAt(Integer.parseInt(this.otherCargoModel.getValueAt(j, 3).toString()), k, 3);
	               					 this.otherCargoModel.setValueAt(dist, j, 3);
	               					 
	               					
	               					
	               					 buff = this.otherCargoModel.getValueAt(k, 1).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 1), k, 1);
	               					 this.otherCargoModel.setValueAt(buff, j, 1);
	               					 
	               					
	               					 buff = this.otherCargoModel.getValueAt(k, 0).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 0), k, 0);
	               					 this.otherCargoModel.setValueAt(buff, j, 0);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 2).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 2), k, 2);
	               					 this.otherCargoModel.setValueAt(buff, j, 2);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 4).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 4), k, 4);
	               					 this.otherCargoModel.setValueAt(buff, j, 4);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 5).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 5), k, 5);
	               					 this.otherCargoModel.setValueAt(buff, j, 5);
	               					 
	               					 
	               					 buff = this.otherCargoModel.getValueAt(k, 6).toString();
	               					 this.otherCargoModel.setValueAt(this.otherCargoModel.getValueAt(j, 6), k, 6);
	               					 this.otherCargoModel.setValueAt(buff, j, 6);
	               					 
	               					 
	               				}
	               			}
	               		}

						        
						log.info("otherCargoModel.getRowCount() = " + this.otherCargoModel.getRowCount());
						
							// Empties dtm_last from its last row on every pass but the first, so
							// each POSITION_DATA update replaces the displayed rows rather than
							// appending to them. n is reused as the loop counter.
							if(flagFirstEnter == false){
								 for(n = this.dtm_last.getRowCount(); n != 0; n--) {
		              				this.dtm_last.removeRow(n-1);
		              			} 
							} 
							
							if(anyFittingCargo){
								  // Free fitting rows get 100 %. Each in-transit fitting row gets
								  // 10 points less than the one before, starting from 90: three
								  // in-transit rows read 90 %, 80 %, 70 %, the tenth reads 0 %,
								  // and later ones go negative.
								  short procent = 90;
	    	       			  // Rows are copied in the order left by the sorting passes, and
	    	       			  // fitting rows always come before the other rows in dtm_last.
	    	       			  for (int j = 0 ; j < this.fittingCargoModel.getRowCount() ; j++)
								  {	
	    	       				    
									 if (this.fittingCargoModel.getValueAt(j, 4).toString().equals("Свободен"))  { 
										 
									    	this.dtm_last.addRow(new String []{
									    			this.fittingCargoModel.getValueAt(j, 0).toString(),
									    			this.fittingCargoModel.getValueAt(j, 1).toString(),
									    			this.fittingCargoModel.getValueAt(j, 2).toString(),
									    			this.fittingCargoModel.getValueAt(j, 3).toString(),
									    			this.fittingCargoModel.getValueAt(j, 4).toString(),
									    			this.fittingCargoModel.getValueAt(j, 5).toString(),
									    			"100 %" });
									    	
									    }
									  
									 if (this.fittingCargoModel.getValueAt(j, 4).toString().equals("В рейсе"))  { 
										 
									    	this.dtm_last.addRow(new String []{
									    			this.fittingCargoModel.getValueAt(j, 0).toString(),
									    			this.fittingCargoModel.getValueAt(j, 1).toString(),
									    			this.fittingCargoModel.getValueAt(j, 2).toString(),
									    			this.fittingCargoModel.getValueAt(j, 3).toString(),
									    			this.fittingCargoModel.getValueAt(j, 4).toString(),
									    			this.fittingCargoModel.getValueAt(j, 5).toString(),
									    			procent + " %" });
									    	
									    	procent = (short)(procent-10);
									    	
									    }
								  }
							}
								 
									// Other-cargo rows get fixed percentages, 30 % if free and 20
									// % if in transit, whatever their position.
									for (int j = 0 ; j < this.otherCargoModel.getRowCount() ; j++)
				       				 {
				       					 if (this.otherCargoModel.getValueAt(j, 4).toString().equals("Свободен"))  { 
					       				    	this.dtm_last.addRow(new String []{
					       				    			this.otherCargoModel.getValueAt(j, 0).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 1).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 2).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 3).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 4).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 5).toString(),
					       				    			"30 %" });
					       				 }
				       				 
										 if (this.otherCargoModel.getValueAt(j, 4).toString().equals("В рейсе"))  { 
					       				    	this.dtm_last.addRow(new String []{
					       				    			this.otherCargoModel.getValueAt(j, 0).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 1).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 2).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 3).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 4).toString(), 
					       				    			this.otherCargoModel.getValueAt(j, 5).toString(),
					       				    			"20 %" });
					       				    	
										 }
				       				 }

							  flagFirstEnter = false;
							  
							  // otherCargoModel is always emptied here. fittingCargoModel is emptied
							  // only when the flag is set, since it holds no rows otherwise. After
							  // each pass, only dtm_last keeps the result.
							  for(n = this.otherCargoModel.getRowCount(); n != 0; n--) {
		              				this.otherCargoModel.removeRow(n-1);
							  }
							  
							  	if(anyFittingCargo){
				              			for(n = this.fittingCargoModel.getRowCount(); n != 0; n--) {
				             				this.fittingCargoModel.removeRow(n-1);
				             			} 
							  	}
							  
							  
							  log.info("otherCargoModel    ============ " + this.otherCargoModel.getRowCount());
							  
							  // Pointing the table at dtm_last on every pass switches it away from
							  // fittingCargoModel after the first pass and rebuilds its columns.
							  this.stepsTable.setModel(this.dtm_last);
							  
       		}
		}
	}
	
    
    /**
     * Turns distance over speed per hour into seconds, truncated toward zero, and formats them
     * through DateTime. Distance 150 at speed 60 is 2.5 hours, 9,000 s, shown as 02 час. 30 мин.
     * 00 сек. A zero speed with a positive distance divides to Infinity, which the int cast turns
     * into Integer.MAX_VALUE and so into >30 дней; 0 over 0 gives NaN, which casts to 0.
     */
    private String KmHour(double distance, double speed){
    	
    	int travelSeconds = (int)((distance/speed)*3600);
    	
    	return String.valueOf(new DateTime(travelSeconds).getTime());
    	
    };
	
	
	/**
	 * Splits a second count into days, hours, minutes and seconds and builds the Russian text
	 * once, in the constructor; getTime only returns it.
	 */
	private class DateTime
	{
		
		 private int day;
		 private int hour;
		 private int min;
		 private int sec;
		 private String Time;
		 
		 /**
		  * Anything above 2,592,000 seconds, which is 30 days of 86,400 seconds, becomes >30 дней,
		  * and all the fields stay 0. Exactly 30 days is still broken down into units.
		  */
		 public DateTime(long sec){

			 if(sec>2592000)
			 {
				 Time = ">30 дней";
			 } else {
			 
				 // After each subtraction the remainder is always below the next bound, so the
				 // following guards always pass and every unit is filled. For example, 90,061 s
				 // gives 1 day, 1 hour, 1 minute and 1 second, printed as 1 день 01 час. 01 мин.
				 // 01 сек.
				 if (sec >= 86400)
					{
						this.day = (int)(sec / 86400); //д.
						sec = sec - this.day*86400;
					}
					
					if (sec < 86400)
					{
						this.hour = (int)(sec / 3600);  //ч.
						sec = sec - this.hour*3600;
					}
					
					if (sec < 3600)
					{
						this.min = (int)(sec / 60);     //мин.
						sec = sec - this.min*60;
					}
					if (sec < 60)
					{
						this.sec = (int)sec;           //сек.
					}
					
					// The day word follows the count: 1 gives день, 2 to 4 give дня, and 5 or more
					// give дней. Zero days leaves the text empty, so it starts with the hours.
					if(this.day < 1)
					{
						Time = "";
						
					} else if (this.day == 1)
					{
						Time = this.day + " день ";
						
					} else if(this.day > 1 && this.day < 5)
					{
						Time = this.day + " дня ";
					} else if(this.day > 4)
					{
						Time = this.day + " дней ";
					}
					
					
					// Hours, minutes and seconds are each printed with two digits: 0 becomes 00 by
					// appending a 0, 1 to 9 get a leading 0, and 10 or more is printed as is. The
					// branches for 1, for 2 to 4 and for 5 to 9 produce the same form.
					if (this.hour < 1)
					{
						Time = Time + this.hour + "0 час. ";
						
					} else if (this.hour == 1)
					{
						Time = Time + "0" + this.hour + " час. ";
						
					} else if(this.hour > 1 && this.hour < 5)
					{
						Time = Time + "0" + this.hour + " час. ";
					} else if(this.hour > 4 && this.hour < 10)
					{
						Time = Time + "0" + this.hour + " час. ";
					} else if(this.hour > 9)
					{
						Time = Time + this.hour + " час. ";
					}
					
					
					if (this.min < 1)
					{
						Time = Time + this.min + "0 мин. ";
						
					} else if (this.min == 1)
					{
						Time = Time + "0" + this.min + " мин. ";
						
					} else if(this.min > 1 && this.min < 5)
					{
						Time = Time + "0" + this.min + " мин. ";
					} else if(this.min > 4 && this.min < 10)
					{
						Time = Time + "0" + this.min + " мин. ";
					} else if(this.min > 9)
					{
						Time = Time + this.min + " мин. ";
					}
					
					
					// The seconds part ends without a trailing space, unlike the earlier parts.
					if (this.sec < 1)
					{
						Time = Time + this.sec + "0 сек.";
						
					} else if (this.sec == 1)
					{
						Time = Time + "0" + this.sec + " сек.";
						
					} else if(this.sec > 1 && this.sec < 5)
					{
						Time = Time + "0" + this.sec + " сек.";
					} else if(this.sec > 4 && this.sec < 10)
					{
						Time = Time + "0" + this.sec + " сек.";
					} else if(this.sec > 9)
					{
						Time = Time + this.sec + " сек.";
					}
			 }
				 
		 }
		 
		 /**
		  * Returns the text built in the constructor. Every constructor path assigns it, including
		  * zero and negative input, which both give zero days.
		  */
		 public String getTime()
		 {
			 return this.Time;
		 }
		 
	}
}
