/*
 * A Swing panel for building a multi-stop route: the user picks a saved route from a combo box, or
 * types an origin and up to nine waypoints, which are geocoded into selectable placemarks. The
 * user then asks for a computed route and saves it. Choices in the combo boxes are written
 * straight into the GDirectionsRequest shared with the RouteFinderModel, so init must run before
 * any listener fires. As a model listener, the panel stores each GDIRECTIONS_RESPONSE, which
 * saving needs, and on a CALCULATE_ROUTE_COMMAND rebuilds its waypoint rows from the request.
 * Saving hands a PostGIS line plus per-stop names and IDs to a background thread, and saveDone
 * later refreshes the route list.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.data.Route;
import com.ixvator.admp.map.directions.DirectionsProcessor;
import com.ixvator.admp.map.directions.GeoCoderProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GLatLonBox;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.util.AFuture;
import com.ixvator.util.AFutureListener;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

/**
 * Panel to hold directions request options and waypoints definitions.
 */
public class SaleMan extends JPanel implements RouteFinderComponent, RouteFinderModelListener
{
    private static final Log log = LogFactory.getLog(RequestPanel.class);

    /**
     * Assigned in init and cleared in destroy; the listeners and reset read this field at event
     * time rather than capturing a copy.
     */
    private RouteFinderModel model;
    
    private JXMapViewer map; 
    /**
     * The directions request taken from the model in init; setPlacemark, reset, change and the
     * save listener all read or write this same object.
     */
    private GDirectionsRequest request;
    /**
     * Last directions response delivered through paramsUpdated; the save button refuses to save
     * while it is null.
     */
    private GDirectionsResponse response;
    
    /**
     * Built with index -1, so its listeners write to the request's origin rather than to a
     * waypoint slot.
     */
    private JComboBox originTF;
    private JButton originTFButton;
    /**
     * waypointsTF, waypointsTFButtons and waypointsNameId are parallel lists indexed by waypoint
     * position; the add button appends to all three together and reset clears all three.
     */
    private ArrayList<JComboBox> waypointsTF = new ArrayList<JComboBox>();
    private List<JButton> waypointsTFButtons = new ArrayList<JButton>();
    private List<waypointsTFNameId> waypointsNameId = new ArrayList<waypointsTFNameId>(); 
    private JButton makeRoute;
    
    private JButton add;
    private JButton reset;
    private JPanel buttonPanel;
    private boolean disableMoveMapToWaypoint;
    
    private JButton SaveTrackButton;
    /**
     * Kept so that a second save click while this thread is alive returns early instead of
     * starting another.
     */
    private RouteFinderInitDataThread saveThread;
    private int distance;
    
    private JComboBox routeName;
    /**
     * Saved routes as last loaded by getRoute; entry k here is item k+1 of routeName, because item
     * 0 is the blank entry.
     */
    private ArrayList<Route> route;
    
    /**
     * Zero is held whenever no saved route is selected; getIDRouteNameSelectedItem sets it from
     * the chosen route.
     */
    private long routeID = 0;
    /**
     * The origin name and ID returned by the origin's dialog button; a null name together with ID
     * 0 makes that button open an empty dialog instead of a pre-filled one.
     */
    private String originTFname;
    private long originTFID;
    private String destinationTFname;
    private long destinationTFID;
    
    public long getRouteID()
    {
    	return routeID;
    }
    
    protected void setRouteID(long ID)
    {
    	routeID = ID;
    }
    
    protected JXMapViewer getMap()
    {
    	return map;
    }
    
    /**
     * Reloads the saved routes from the database and refills routeName with a blank first item
     * followed by each route's toString text. Any exception is logged, and the combo box is left
     * in whatever state it had reached, possibly already emptied.
     */
    private void getRoute()
    {	
    	try
	     {
	     	route = DBProvider.getRoute();
	     	// This local model is the combo box model and shadows the RouteFinderModel field.
	     	DefaultComboBoxModel model = (DefaultComboBoxModel)routeName.getModel();
	    	model.removeAllElements();
	    	model.addElement("");
	     	for(Object p : route.toArray())
	        {
	     		model.addElement(p.toString());
	        }	
	    }
    	catch (Exception e1) {
	    	log.info(e1.getMessage());
			e1.printStackTrace();
		} 
    }
    
    /**
     * Handles a pick in routeName by name. A name that matches a saved route locks the editing
     * controls and loads that route's POIs and points. Anything else, including the blank entry or
     * null, unlocks them and loads data for ID 0. Names are compared with equals in list order, so
     * the first route with a given name wins.
     */
    private void getIDRouteNameSelectedItem(String item)
    {
    	int i = 0;
    	if (originTF.getEditor().getItem() != null)
    	{
    		// reset(false) skips selecting the blank route, which would fire routeName's listener
    		// and re-enter this method.
    		reset(false);
	    }
    	// The loop leaves i equal to route.size() only when no name matched, and the check below
    	// relies on that; with three routes and a match at the second, i stops at 1.
    	for (i = 0; i < route.size(); i++) {	 
    		if ( route.get(i).getName().equals(item))
    		{
    			SaveTrackButton.setEnabled(false);
				add.setEnabled(false);
				makeRoute.setEnabled(false);
				originTF.setEnabled(false); 	
				originTFButton.setEnabled(false);
				break;	
    		}
	    }
    	if (i == route.size())
    	{	
    		SaveTrackButton.setEnabled(true);
			add.setEnabled(true);
			makeRoute.setEnabled(true);
			originTF.setEnabled(true); 	
			originTFButton.setEnabled(true);	
			setRouteID(0);		
			// Loads POIs and track points for ID 0, the same value routeID holds when no saved
			// route is chosen.
			model.setParam(RouteFinderModel.Param.POIS, DBProvider.RouteFindergetPOIsTest(0), true);
			model.setParam(RouteFinderModel.Param.TRACK_DATA_TRACKS, DBProvider.getRoutePoints(0), true);  			
    		return;
    	}
    	else
		{
    		setRouteID(route.get(i).getId());
    		model.setParam(RouteFinderModel.Param.POIS, DBProvider.RouteFindergetPOIsTest(getRouteID()), true);
    		log.info("route ID = "+getRouteID()+" name = "+ route.get(i).getName());		
			// Point loading is wrapped so that a failure only logs, leaving the POIs set above in
			// place.
			try {
				 setRouteID(route.get(i).getId());
				 model.setParam(RouteFinderModel.Param.TRACK_DATA_TRACKS, DBProvider.getRoutePoints(getRouteID()), true);
			} catch (Exception e1) {
				log.info("No points to draw" + e1.getMessage());
			    e1.printStackTrace();
			}
		}			   
    }
    private JScrollPane scrollpane = null;
    private PaintRoutePanel routePanel = null;
    /**
     * Builds every control, wires its listeners, loads the saved route list and lays out the
     * panel; model, map and request stay null until init is called.
     */
    public SaleMan()
    {
    	log.info("SaleMan");
        // Index -1 marks the origin for createComboBox and setPlacemark.
        originTF = createComboBox(-1);
        originTF.setEditable(true);
        
        originTFButton = new JButton();
        // Starts disabled and is enabled when an unsaved entry is chosen in routeName.
        originTFButton.setEnabled(false);
        originTFButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
            	// With no name and ID 0 the dialog opens empty; otherwise it opens with the
            	// current name and ID. In both cases the values read from the dialog after
            	// setVisible returns replace the stored ones.
            	if((getOriginTFName() == null) && (getOriginTFID() == 0))
                {
                	 RouteFinderDialogLoadPolygon dialog = new RouteFinderDialogLoadPolygon(SaleMan.this, false);
                	 dialog.setVisible(true);
             		 log.info("NAME = "+dialog.getName());
             		 log.info("ID = "+dialog.getID());
             		 setOriginTFID(dialog.getID());
             		 setOriginTFName(dialog.getName()); 
                }
            	else
            	{
            		RouteFinderDialogLoadPolygon dialog = new RouteFinderDialogLoadPolygon(SaleMan.this, getOriginTFName(), getOriginTFID(), false);
               	 	dialog.setVisible(true);
            		log.info("NAME = "+dialog.getName());
            		log.info("ID = "+dialog.getID());
            		setOriginTFID(dialog.getID());
            		setOriginTFName(dialog.getName());
            	} 			
            }
        });
               
        routeName = new JComboBox();
        routeName.setEditable(false);
     
        // Fills routeName before its listener is attached, so this first fill does not trigger a
        // route selection.
        getRoute();
                
        routeName.addActionListener(new ActionListener()
        {  
            public void actionPerformed(ActionEvent e)
            {
            	log.info("routeName = "+routeName.getSelectedIndex());
            	JComboBox box = (JComboBox) e.getSource();
            	// Items are the strings added by getRoute, so the cast holds.
            	String item = (String) box.getSelectedItem();
            	getIDRouteNameSelectedItem(item);	            	
            }
        });
        
        SaveTrackButton = new JButton("Сохранить маршрут в БД");
        SaveTrackButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent arg0)
            {          
            	// Saving needs at least one route point in the request and a response from a route
            	// calculation; otherwise an error dialog is shown and nothing is saved.
            	if (!request.getPointsRoute().isEmpty() && response != null)
            	{	
            		// PostGIS LINESTRING of the route points as "lon lat" pairs
            		String line = "public.geometryfromtext('LINESTRING(";
            		// Points (lat 55.7, lon 37.6) and (lat 56.8, lon 35.9) give
            		// public.geometryfromtext('LINESTRING(37.6 55.7,35.9 56.8)', 4326); a comma
            		// goes before every point but the first.
            		for (int h =  0; h < request.getPointsRoute().size(); h++)
            		{
            			if(h != 0)
		         		{
            				line += ",";
            			}
		         		line += request.getPointsRoute().get(h).getLongitude()+" "+request.getPointsRoute().get(h).getLatitude();	
            		}
            		line += ")', 4326)";
            		
            		// Controls are locked before the running-thread check, so a click during a
            		// save locks them again and then returns.
            		SaveTrackButton.setEnabled(false);
            		add.setEnabled(false);
            		makeRoute.setEnabled(false);
            		originTF.setEnabled(false); 	
            		originTFButton.setEnabled(false);
            		response.getDistance();
            		           		
            		if (saveThread != null && saveThread.isAlive())
                    {
                		return;
            		}
            		// LOADING_DATA is signalled before the thread starts, and saveDone signals
            		// LOADING_DATA_COMPLITE. The thread receives the geometry text, the origin's
            		// text, the response distance, the origin dialog ID, and the same
            		// waypointsNameId list and request objects that this panel keeps editing.
            		model.setParam(RouteFinderModel.Param.LOADING_DATA, null, true);
            		saveThread = new RouteFinderInitDataThread(SaleMan.this, line, request.getOrigin().toString(), null, response.getDistance(), originTFID, -1, waypointsNameId, request);
            		saveThread.start();
            	}
            	else
            	{
            		JOptionPane.showMessageDialog(SaleMan.this, "Для сохранения маршрута нужно указать пункт отправки и пункт прибытия", "Сообщение", JOptionPane.ERROR_MESSAGE);
                		return;
                	}
            }
        });
                                      
                 
        add = new JButton("Добавить");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
            	// Allows at most nine waypoints: sizes 0 to 8 add one row, so the new index always
            	// equals the old size.
            	if (waypointsTF.size() < 9)
            	{
	                int index = waypointsTF.size();
	                waypointsTF.add(createComboBox(index));
	                waypointsNameId.add(new waypointsTFNameId(null, 0));  
	                waypointsTFButtons.add(createButton(index));
	                // The whole layout is rebuilt so that PaintRoutePanel is updated with the
	                // lengthened lists.
	                SaleMan.this.removeAll();
		            initGUI();
		            SaleMan.this.revalidate();
            	}
            }
        });          
     	
        makeRoute = new JButton("Проложить маршрут");
        makeRoute.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reads the request from the model at click time. A route is requested only when
                // an origin is set, and the result arrives asynchronously as a
                // GDIRECTIONS_RESPONSE update on the model; a failure is only logged.
                final GDirectionsRequest request = model.getDirectionsRequest();
                if (request.getOrigin() != null)
                {
                    final AFuture<GDirectionsResponse> future = DirectionsProcessor.calculateSaleMan(request);
                    future.addListener(new AFutureListener()
                    {
                        public void operationComplete()
                        {
                            if (future.isComplete() && future.getException() == null)
                            {
                                GDirectionsResponse response = future.getResult();
                                model.setParam(RouteFinderModel.Param.GDIRECTIONS_RESPONSE, response);                      
                            }
                            else
                            {
                                log.error("Error getting directions response", future.getException());
                            }
                        }
                    });
                }
            }
        });
     
        reset = new JButton("Сброс");
        reset.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// reset(true) also selects the blank route, and routeName's listener then unlocks
            	// the controls.
            	reset(true);
            }
        });

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(add);
        buttonPanel.add(makeRoute);
        buttonPanel.add(reset);
                
        initGUI();
    }
    
    /**
     * Lays the panel out in four rows: route selector, scrolling waypoint panel, action buttons
     * and save button. Callers removeAll first and revalidate after. routePanel and scrollpane are
     * created once and reused, and later calls only update routePanel with the current lists. The
     * first call comes from the constructor, before init, so it passes a null request and model.
     */
    protected void initGUI()
    {
        setLayout(new GridBagLayout()); 
      
        int row = 0;
        
        add(routeName, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));     
        row++;
        
        if (routePanel == null)
        	routePanel = new PaintRoutePanel(SaleMan.this, this.request, this.model, this.originTF, this.originTFButton, this.waypointsTF, this.waypointsTFButtons, this.waypointsNameId, scrollpane);
        else
        	routePanel.update(SaleMan.this, this.request, this.model, this.originTF, this.originTFButton, this.waypointsTF, this.waypointsTFButtons, this.waypointsNameId, scrollpane);
        if (scrollpane == null)
        	scrollpane = new JScrollPane(routePanel);
    	  	
        // The scroll area's minimum height grows 25 pixels per waypoint, from 100 with none to 200
        // at four, and stays at 200 for more.
        if (waypointsTF != null && waypointsTF.size() == 0)
        	scrollpane.setMinimumSize(new Dimension (250, 100));
        else if (waypointsTF.size() == 1)
        	scrollpane.setMinimumSize(new Dimension (250, 125));
        else if (waypointsTF.size() == 2)
        	scrollpane.setMinimumSize(new Dimension (250, 150));
        else if (waypointsTF.size() == 3)
        	scrollpane.setMinimumSize(new Dimension (250, 175));
        else if (waypointsTF.size() == 4)
        	scrollpane.setMinimumSize(new Dimension (250, 200));
        else if (waypointsTF.size() > 4)
        	scrollpane.setMinimumSize(new Dimension (250, 200));
        
        add(scrollpane, new GridBagConstraints(0, row, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));              
        row++;

        add(buttonPanel, new GridBagConstraints(0, row, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
        row++;
        
        add(SaveTrackButton, new GridBagConstraints(0, row, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
        row++;
    }
    
    private static JTextField createTextField()
    {
    	JTextField textField = new JTextField();
    	textField.setPreferredSize(new Dimension(100, 20));
        return textField;
    }
    
    
    /**
     * Builds an editable stop selector whose index says where its choice goes: -1 for the origin,
     * otherwise that waypoint slot. Pressing Enter in the editor geocodes the typed text and
     * appends the results as placemarks, and choosing an item writes it into the request through
     * setPlacemark.
     */
    private JComboBox createComboBox(final int index)
    {
        final JComboBox combo = new JComboBox();
        combo.setEditable(true);
        
        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {  
            	log.info("ТУТ1");
            	Object data = null;
           	 
                combo.getEditor().selectAll();	      	     
        		Object selectedValue = combo.getSelectedItem();
        		
        		if(index == -1)
        		{
        			if (data != null)
        			{
        				data = null;
        				originTF.setEnabled(false);
        				map.repaint();
        				return;
        			}
        			else
        			{
	        			data = originTF.getEditor().getItem();
	        			log.info(data);
	        			originTF.setActionCommand("ACTION_PERFORMED");
	        			originTF.setActionCommand("AcceleratorKey");
	        			map.repaint();
        			}
        		}
        		else
        		{
            	
            		if (!waypointsTF.isEmpty())
            		{
            			try
            			{
            				if (data != null)
                			{
                				data = null;
                				waypointsTF.get(index - 1).setEnabled(false);
                				map.repaint();
                				return;
                			}
                			else
                			{
                				data = waypointsTF.get(index - 1).getEditor().getItem();
                    			log.info(data);
                    			waypointsTF.get(index - 1).setActionCommand("ACTION_PERFORMED");
                    	    	waypointsTF.get(index - 1).setActionCommand("AcceleratorKey");
                    	    	map.repaint();
                			}
            			}
            			catch (IndexOutOfBoundsException aio) {}
                	}
        		}
            	 
        		
                // A GPlacemark comes from geocoding results and is stored as is, with the map
                // fitted to its bounding box when it has extended data; a String is typed text and
                // is wrapped in a new GPlacemark.
                if (selectedValue instanceof GPlacemark)
                {
                    GPlacemark placemark = (GPlacemark)selectedValue;
                    setPlacemark(index, placemark);
                    
                    if (placemark.getExtendedData() != null)
                    {
                        GLatLonBox box = placemark.getExtendedData().getLatLonBox();
                        model.moveMapToFit(box.getSouth(), box.getNorth(), box.getWest(), box.getEast());
                    }
                }
                else if (selectedValue instanceof String)
                {
                    setPlacemark(index, new GPlacemark((String)selectedValue));
                }
            }
        });

        // The editor fires on Enter. The box is disabled while the geocoder runs and re-enabled
        // with its popup open once the result arrives. Results are appended after the items
        // already listed, and an empty or null result only re-enables the box.
        combo.getEditor().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	log.info("ТУТ2");
                Object data = combo.getEditor().getItem();
                
                if (data instanceof String)
                {
                	combo.setEnabled(false);
                    final AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode((String)data);
                    future.addListener(new AFutureListener()
                    {
                        public void operationComplete()
                        {
                            GGeoCoderResponse response = future.getResult();
                            DefaultComboBoxModel model = (DefaultComboBoxModel)combo.getModel();
                            if (response != null && response.getPlacemarks() != null && response.getPlacemarks().size() > 0)
                            {
                                for (GPlacemark p : response.getPlacemarks())
                                {
                                    model.addElement(p);
                                }
                            }
                            combo.setEnabled(true);
                            combo.getEditor().selectAll();
                            combo.setPopupVisible(true);
                        }
                    });
                }
            }
        });
        
        return combo;
    }
      
    /**
     * Stores a placemark in the request: index -1 sets the origin, and any other index sets that
     * waypoint after padding the list with empty GPlacemarks. With two waypoints and index 4,
     * slots 2, 3 and 4 are added, then slot 4 is replaced.
     */
    private void setPlacemark(int index, GPlacemark placemark)
    {    	
        if (index != -1)
        {
            while (index >= request.getWaypoints().size())
            {
            	log.info("request.getWaypoints().size()="+request.getWaypoints().size()+" index="+index);
            	request.getWaypoints().add(new GPlacemark());
            }
            request.getWaypoints().set(index, placemark);
        }
        else
        {
            request.setOrigin(placemark);
        }
    }
    
    /**
     * Stops receiving model updates and drops the model reference; the map and request fields keep
     * their references.
     */
    public void destroy(JXMapViewer map, RouteFinderModel model)
    {
        model.removeModelListener(this);
        this.model = null;
    }

    /**
     * Supplies the request, model and map that the listeners use, registers this panel for model
     * updates and sets POIS to null on the model.
     */
    public void init(JXMapViewer map, RouteFinderModel model)
    {
        model.addModelListener(this);
        this.request = model.getDirectionsRequest();
        this.model = model;
        this.map = map;
       	
        model.setParam(RouteFinderModel.Param.POIS, null, true);
    }

    /**
     * Handles each parameter named in updatedParams, reading its value from params. A response
     * update is stored for saving, and a calculate-route command copies the request's origin and
     * waypoints back into the combo boxes.
     */
    public void paramsUpdated(Map<RouteFinderModel.Param, Object> params, RouteFinderModel.Param ... updatedParams)
    {    
        for (RouteFinderModel.Param param: updatedParams)
        {  
            if (param == RouteFinderModel.Param.GDIRECTIONS_RESPONSE)
            {  
            	this.response = (GDirectionsResponse)params.get(RouteFinderModel.Param.GDIRECTIONS_RESPONSE);
            }        
            if (param == RouteFinderModel.Param.CALCULATE_ROUTE_COMMAND)
            {
                disableMoveMapToWaypoint = true;

                // The origin box is refilled only when its selection differs from the request's
                // origin, using the null-aware equals below.
                if (!equals(originTF.getSelectedItem(), request.getOrigin()))
                {
                    ((DefaultComboBoxModel)originTF.getModel()).removeAllElements();
                    ((DefaultComboBoxModel)originTF.getModel()).addElement(request.getOrigin());
                }
                   
                // When the counts differ, every waypoint row is rebuilt from the request.
                // waypointsNameId is trimmed to the new count, so surviving names and IDs keep
                // their slots, and it is padded with blank entries when too short; going from
                // three rows to two keeps the first two entries. index++ numbers the combos 0, 1
                // and so on, and index - 1 gives each button the same number.
                if(request.getWaypoints().size() != waypointsTF.size())
                {
                    waypointsTF.clear();
                    waypointsTFButtons.clear();
                    while (waypointsNameId.size() > request.getWaypoints().size())
                        waypointsNameId.remove(waypointsNameId.size() - 1);
                    int index = 0;
                    for(GPlacemark wp : request.getWaypoints())
                    {
                        JComboBox combo = createComboBox(index++ );
                        ((DefaultComboBoxModel)combo.getModel()).addElement(wp);
                        waypointsTF.add(combo);
                        if (waypointsNameId.size() < index)
                            waypointsNameId.add(new waypointsTFNameId(null, 0));
                        waypointsTFButtons.add(createButton(index - 1));
                    }
                    	// The layout is rebuilt later on the event thread, once the three lists
                    	// are complete.
                    	SwingUtilities.invokeLater(new Runnable()
	                    {
	                        public void run()
	                        {	
				                SaleMan.this.removeAll();
				                initGUI();
				                SaleMan.this.revalidate();
				            }
	                    });
                }
                else
                {			                    						          
                    // With equal counts, only boxes whose selection differs from the request's
                    // waypoint are refilled; matching boxes keep their item lists.
                    for(int j = 0; j < waypointsTF.size(); j++)
                    {
                        GPlacemark wp = request.getWaypoints().get(j);
                        JComboBox wpCom = waypointsTF.get(j);
                        if (!equals(wpCom.getSelectedItem(), wp))
                        {
                            ((DefaultComboBoxModel)wpCom.getModel()).removeAllElements();
                            ((DefaultComboBoxModel)wpCom.getModel()).addElement(wp);
                        }
                    }
                }
                disableMoveMapToWaypoint = false;
            }
        }
    }
    
    /**
     * Null-aware equality: two nulls are equal, exactly one null is not, and otherwise the first
     * object's equals decides.
     */
    private boolean equals(Object o1, Object o2)
    {
        if ((o1 != null) && (o2 != null))
        {
            return o1.equals(o2);
        }
        else if ((o1 == null) && (o2 == null))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Makes the dialog button for waypoint slot index. It does nothing while waypointsNameId is
     * empty. Otherwise it opens the dialog empty, or pre-filled from that slot's name and ID, the
     * same way the origin button does, and writes the dialog's values back into the slot. The slot
     * must exist in waypointsNameId when the button is clicked.
     */
    protected JButton createButton(final int index)
    {
    	final JButton button = new JButton();
    	button.setEnabled(false);
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
            		if (!waypointsNameId.isEmpty())
            		{
	            		 if((waypointsNameId.get(index).getName() == null) && (waypointsNameId.get(index).getId() == 0))
                         {
	            			 RouteFinderDialogLoadPolygon dialog = new RouteFinderDialogLoadPolygon(SaleMan.this, false);
	                    	 dialog.setVisible(true);
	                 		 log.info("NAME = "+dialog.getName());
	                 		 log.info("ID = "+dialog.getID());
	                 		 waypointsNameId.get(index).setId(dialog.getID());
	                 		 waypointsNameId.get(index).setName(dialog.getName());
             	        
                          }
	            		 else
	                 	{
	                 		RouteFinderDialogLoadPolygon dialog = new RouteFinderDialogLoadPolygon(SaleMan.this, waypointsNameId.get(index).getName(), waypointsNameId.get(index).getId(), false);
	                    	 dialog.setVisible(true);
	                 		log.info("NAME = "+dialog.getName());
	                 		log.info("ID = "+dialog.getID());
	                 		waypointsNameId.get(index).setId(dialog.getID());
	                 		waypointsNameId.get(index).setName(dialog.getName());
	                 	} 	
            		}        				
            }
        });
         
        return button;
    }
    
    /**
     * Clears the parallel waypoint lists, the stored names and IDs, and the request, then rebuilds
     * the layout and clears the directions response. With selectBlankRoute true it also selects the blank
     * route entry, and that listener then unlocks editing and loads data for route ID 0.
     */
    private void reset(boolean selectBlankRoute)
    {
    	((DefaultComboBoxModel)originTF.getModel()).removeAllElements();
    	waypointsTF.clear();
    	waypointsTFButtons.clear();
    	waypointsNameId.clear();
    	
    	setOriginTFID(0);
    	setOriginTFName(null);
    	setDestinationTFID(0);
    	setDestinationTFName(null);
    	
    	// This is the request shared with the model, so clearing it also empties what the route
    	// button sends.
    	request.setOrigin(null);
    	request.setDestination(null);
    	request.getWaypoints().clear();
    	
    	SaleMan.this.removeAll();
    	initGUI();
    	SaleMan.this.revalidate();
    	
    	model.setParam(RouteFinderModel.Param.GDIRECTIONS_RESPONSE, null);
    	
    	if (selectBlankRoute)
    	{
    		routeName.setSelectedIndex(0);
    	}
    }
    
    /**
     * Sets the scroll area's height to y plus 5 pixels, keeping its width, and passes the current
     * waypoint boxes to request.copy.
     */
    protected void change(int x, int y)
    {
    	scrollpane.setSize(new Dimension(scrollpane.getWidth(), y+5));
    	request.copy(waypointsTF);
    }
    
    /**
     * Finishes a save for the new route ID. It signals that loading is complete, shows a message
     * naming the route, publishes the ID and its POIs to the model, clears the stored dialog names
     * and IDs, reloads the route list and selects the new entry.
     */
    public void saveDone(long ID)
    {
    	int num = routeName.getItemCount();
    	model.setParam(RouteFinderModel.Param.LOADING_DATA_COMPLITE, null, true);
		// The route name is the text before the first comma of the origin and of each waypoint
		// address. For example, "Moscow, Russia" and "Tver, Russia" give "Moscow - Tver". An
		// address without a comma is used whole, and a missing address gives an empty part.
		String name = RouteFinderInitDataThread.beforeComma(request.getOrigin().toString());
		
		for (int j = 0; j < request.getWaypoints().size(); j++)
		{	
			name+=" - "+RouteFinderInitDataThread.beforeComma(request.getWaypoints().get(j).getAddress());
		}
		
		JOptionPane.showMessageDialog(SaleMan.this, "Маршрут "+name+" удачно сохранён", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
		model.setParam(RouteFinderModel.Param.ROUTE_FINDER_ID, ID, true);
		model.setParam(RouteFinderModel.Param.POIS, DBProvider.RouteFindergetPOIsTest(ID), true);
			
		setOriginTFID(0);
		setOriginTFName(null);
		setDestinationTFID(0);
		setDestinationTFName(null);
			
		// Only the names and IDs are cleared; the waypoint boxes and the request keep the saved
		// stops.
		waypointsNameId.clear();
			
		getRoute();
	
		// num was counted before getRoute reloaded the list, so this selects the first item past
		// the old end; with the blank item and three routes, num is 4. The selection change fires
		// routeName's listener, which loads that route.
		routeName.setSelectedIndex(num);	
    }
    
    public void setDistance(int distance)
    {
    	this.distance = distance;
    }
    
    public int getDistance()
    {
    	return distance;
    }
    
    /**
     * These accessors hold the names and IDs from the dialog buttons; reset and saveDone set them
     * back to null and 0, the values the origin button treats as empty.
     */
    private void setOriginTFName(String name)
	{
		originTFname = name;
	}
	
	private String getOriginTFName()
	{
		return originTFname;
	}
	
	private void setOriginTFID(long ID)
	{
		originTFID = ID;
	}
	
	private long getOriginTFID()
	{
		return originTFID;
	}
	
	private void setDestinationTFName(String name)
	{
		destinationTFname = name;
	}
	
	private String getDestinationTFName()
	{
		return destinationTFname;
	}
	
	private void setDestinationTFID(long ID)
	{
		destinationTFID = ID;
	}
	
	private long getDestinationTFID()
	{
		return destinationTFID;
	}
    
}
