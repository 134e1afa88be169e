/*
 * A Swing panel that shows vehicle groups in a list above a sortable, regex-filterable table of
 * the vehicles in the chosen groups, and keeps that choice in step with a shared MModel parameter
 * map. Choosing groups publishes SELECTED_VEHICLE_GROUPS; paramsUpdated reacts to that by
 * reloading the table, and to VEHICLE_GROUPS by rebuilding the group list. Row selection, the
 * filter box and the show-all box publish SELECTED_VEHICLES, POINTED_VEHICLES and
 * VEHICLES_LIST_UPDATED, while POINTED_VEHICLES changes reported by the model re-select rows under
 * rowSelectionLock. init must run before any user input, because every handler reads the model
 * field, and all list and table rebuilds are deferred to the Swing event thread.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.MModel.DisplayMode;
import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.map.data.VehiclePosition;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.jdesktop.swingx.JXMapViewer;

/**
 * A view with a lifecycle (init/destroy) that also listens to the model, so everything it shares
 * with the map passes through model parameters.
 */
public class VehiclesListView 
	extends 	CPanel
	implements  MView, MModelListener
{
	private static final Log log = LogFactory.getLog( VehiclesListView.class );	
	
	/**
	 * ALL_NAME and ALL_ID build a synthetic group that stands for every group; when it is among
	 * the selected groups, VEHICLE_GROUPS is used instead. It is matched by building a new
	 * instance with the same id and name, so VehicleGroup's comparison must treat such instances
	 * as equal.
	 */
	private final static String ALL_NAME = "Все";
	private final static long   ALL_ID = -1L;
	
	
	private JList 	  groups   = new JList();
	private JTable	  vehicles = new JTable();
	private MModel    model;
	/**
	 * The vehicle under the last right-click, read later by the popup menu items.
	 */
	private Vehicle   pointedVehicle;
	private JPopupMenu popup;
	
	//data layer
	private static final String[] columns = new String[]{"Транспортные средства" };
	/**
	 * Sorting and filtering reorder view rows, so every lookup into the table model's data goes
	 * through convertRowIndexToModel.
	 */
	private TableRowSorter<VehicleTableModel> sorter;
	/**
	 * Held while paramsUpdated rebuilds the selection from POINTED_VEHICLES, so the row listener
	 * does not publish those programmatic changes back to the model.
	 */
	private boolean rowSelectionLock = false;
	
	/**
	 * model is still null here and is only set by init, so none of the listeners built below may
	 * fire before init.
	 */
	public VehiclesListView() {
		
		final JCheckBox showAll = new JCheckBox();
		final JTextField filterText = new JTextField("");
		
		groups.setModel(new DefaultListModel());
		groups.addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// TreeSet orders the groups by their natural ordering, so VehicleGroup must be
				// Comparable or adding throws ClassCastException.
				Set<VehicleGroup> selectedGroups = new TreeSet<VehicleGroup>();
				for ( Object item : groups.getSelectedValues() ) {
					selectedGroups.add( (VehicleGroup) item );
				}
				// setSelected does not fire action events, which is why the show-all listener is
				// called by hand below.
				showAll.setSelected(true);
				filterText.setText("");
				// Groups are published first, because the show-all listener reads
				// SELECTED_VEHICLE_GROUPS to rebuild the vehicle list.
				model.setParam(MModel.Param.SELECTED_VEHICLE_GROUPS, selectedGroups);
				// Index 0 is the show-all listener added further down, the only action listener
				// this class registers on the box.
				showAll.getActionListeners()[0].actionPerformed(new ActionEvent("showAll", 1, "setSelected") );
			}
		});
		
		//add vehicles table
		VehicleTableModel vehModel = new VehicleTableModel(); 
		vehicles.setModel( vehModel );
		vehicles.setAutoCreateColumnsFromModel(true);
		vehicles.setRowSelectionAllowed(true);
		vehicles.setColumnSelectionAllowed(false);
		vehicles.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sorter = new TableRowSorter<VehicleTableModel>( vehModel );
		vehicles.setRowSorter( sorter );
		
		//add listener to set selected vehicles of model from vehicles list 
		vehicles.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Events fired mid-drag are skipped, so only the final selection is published.
				if ( rowSelectionLock || e.getValueIsAdjusting() ) {
					return;
				}
				List<Vehicle> selectedVehicles = new ArrayList<Vehicle>();
				for ( int index : vehicles.getSelectedRows() ) {
					int row = vehicles.convertRowIndexToModel( index );
					selectedVehicles.add( 
						((VehicleTableModel) vehicles.getModel()).data.get(row) 
					);
				}
				// Selection is published only in POSITIONS mode. SELECTED_VEHICLES changes only
				// when show-all is explicitly false (null counts as on), while POINTED_VEHICLES is
				// always set.
				if ( model.getParam( Param.DISPLAY_MODE ) == DisplayMode.POSITIONS ) {
					Boolean showAll =  (Boolean) model.getParam( Param.SHOW_ALL_FROM_LIST );
					if ( showAll != null && !showAll.booleanValue() ) {
						model.setParam( Param.SELECTED_VEHICLES, selectedVehicles );
					}
					model.setParam( Param.POINTED_VEHICLES, selectedVehicles );
				}
			}
		});
		
		//context menu on right click, center map on vehicle on double click
		vehicles.addMouseListener(new MouseAdapter() {
			// The right-click and double-click checks are independent, so a right-button double
			// click both shows the menu and centres the map.
			@Override
			public void mouseClicked(final MouseEvent e) {
				try {
					if ( e.getButton() == MouseEvent.BUTTON3 ) { // show available commands on right click
						int index = vehicles.rowAtPoint( e.getPoint() );
						if ( index > -1 ) {
							index = vehicles.convertRowIndexToModel( index );
							Vehicle vehicle = ((VehicleTableModel) vehicles.getModel()).data.get( index );
							pointedVehicle = vehicle;
							popup.show(vehicles, (int) e.getPoint().getX(), (int) e.getPoint().getY());
						} 
					}
					if ( e.getClickCount() >= 2 ) { 
						int index = vehicles.rowAtPoint( e.getPoint() );
						if ( index > -1 ) {
							index = vehicles.convertRowIndexToModel( index );
							Vehicle vehicle = ((VehicleTableModel) vehicles.getModel()).data.get( index );
							if ( vehicle != null && model.getParam( Param.DISPLAY_MODE ) == DisplayMode.POSITIONS ) {
								VehiclePosition position = null;
								// The position set is scanned linearly, and the first entry whose
								// vehicle equals the clicked one wins.
								Set<VehiclePosition> positions = (Set<VehiclePosition>) model.getParam( Param.POSITION_DATA );
								if ( positions == null ) {
									return;
								}
								for ( VehiclePosition pos : positions ) {
									if ( pos.getVehicle().equals(vehicle) ) {
										position = pos;
										break;
									}
								}
								// Both the position record and its inner coordinate must exist;
								// the zoom comes from MAP_GUARANTEED_ZOOM_LEVEL, cast to Integer.
								if ( position != null && position.getPosition().getPosition() != null ) {
									model.setMapLocation(
										(Integer) model.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL), 
										position.getPosition().getPosition()
									);
								}
							}
						}
					} 
				}  catch ( Exception ex ) {
					// Any failure inside the handler, such as a bad cast of a model parameter, is
					// logged instead of propagating into Swing.
					log.error( "Vehicle list click handling failed", ex );
				}
			}
		});
		
		initPopup();
		
		CPanel topPanel = new CPanel();
		topPanel.setLayout( new GridBagLayout());
		topPanel.add(new CLabel("Виды ТС", CLabel.LEFT), 
			new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0)
		);
		topPanel.add(new JScrollPane(groups), 
			new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, 
			GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0)
		);
		
		CPanel buttom = new CPanel();
		buttom.setLayout( new GridBagLayout());

		//filter box itself
		filterText.getDocument().addDocumentListener(new DocumentListener() {
			// Attribute changes do not alter the text, so they need no refiltering.
			public void changedUpdate(DocumentEvent e) {
			}

			// insertUpdate and removeUpdate do the same work, so any change to one must be copied
			// to the other.
			public void insertUpdate(DocumentEvent e) {
				String text = filterText.getText();
				Boolean showAll = (Boolean) model.getParam( Param.SHOW_ALL_FROM_LIST );
			     try {
			    	// Empty text removes the filter. Otherwise regexFilter uses a partial match
			    	// against each cell's string, here Vehicle.toString(), so typing 12 keeps
			    	// every vehicle whose text contains 12.
			    	if (text.length() == 0) {
			    		sorter.setRowFilter(null);
			    	} else {
			    		sorter.setRowFilter(RowFilter.regexFilter(text));
			    	}
			    	
			    	// The loop runs over view indices: isRowSelected takes a view index and data
			    	// takes a model index.
			    	int viewCount = sorter.getViewRowCount();
			    	List<Vehicle> listFromView = new LinkedList<Vehicle>();
			    	for ( int i =0; i < viewCount; i ++ ) {
			    		int modelIndex = vehicles.convertRowIndexToModel( i );
			    		// With show-all on (a null flag counts as off), every visible row is
			    		// published; otherwise only the visible rows that are selected.
			    		if ( showAll != null && showAll ) {
			    			listFromView.add( ((VehicleTableModel) vehicles.getModel()).data.get(modelIndex) );
			    		} else if ( vehicles.isRowSelected(i) ) {
			    			listFromView.add( ((VehicleTableModel) vehicles.getModel()).data.get(modelIndex) );
			    		}
			    	}
			    	model.setParam( Param.SELECTED_VEHICLES, listFromView );
			     } catch (PatternSyntaxException pse) {
			       // An incomplete pattern such as [ throws here; the previous filter stays active
			       // and nothing is published.
			       System.err.println("Bad regex pattern");
			     }
			 
			}

			public void removeUpdate(DocumentEvent e) {
				String text = filterText.getText();
				Boolean showAll = (Boolean) model.getParam( Param.SHOW_ALL_FROM_LIST );
			     try {
			    	if (text.length() == 0) {
			    		sorter.setRowFilter(null);
			    	} else {
			    		sorter.setRowFilter(RowFilter.regexFilter(text));
			    	}
			    	
			    	int viewCount = sorter.getViewRowCount();
			    	List<Vehicle> listFromView = new LinkedList<Vehicle>();
			    	for ( int i =0; i < viewCount; i ++ ) {
			    		int modelIndex = vehicles.convertRowIndexToModel( i );
			    		if ( showAll != null && showAll ) {
			    			listFromView.add( ((VehicleTableModel) vehicles.getModel()).data.get(modelIndex) );
			    		} else if ( vehicles.isRowSelected(i) ) {
			    			listFromView.add( ((VehicleTableModel) vehicles.getModel()).data.get(modelIndex) );
			    		}
			    	}
			    	model.setParam( Param.SELECTED_VEHICLES, listFromView );
			     } catch (PatternSyntaxException pse) {
			       System.err.println("Bad regex pattern");
			     }
			}
	    });
		
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout( new BorderLayout() );
		filterPanel.add(filterText, BorderLayout.CENTER);
		try {
			filterPanel.add(
				new JLabel(
						new ImageIcon(
							ImageIO.read(
								PositionPainter.class.getResource("/com/ixvator/admp/map/icons/spotlight-3.png")
							)
						)
				), 
				BorderLayout.WEST
			);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		buttom.add(filterPanel, 
			new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0)
		);
		
		// Sized from the table while it is still empty.
		vehicles.setPreferredScrollableViewportSize(vehicles.getPreferredSize());
		buttom.add(new JScrollPane(vehicles), 
			new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, 
				GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0)
		);
		
		//add select all button
		JButton buttonSelect = new JButton("Выделить все");
		buttonSelect.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only rows passing the filter are selected. With 5 visible rows the interval is
				// 0..4, and zero rows are skipped because an interval ending at -1 would be
				// invalid.
				int viewRowCount = vehicles.getRowSorter().getViewRowCount();
				if ( viewRowCount > 0 ) {
					vehicles.setRowSelectionInterval(
						0, viewRowCount - 1
					);
				}
			}
		});
		
		buttom.add(buttonSelect, 
			new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0)
		);
		
		//add check box and actions binding it to vehicles change
		showAll.setSelected( true );
		showAll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Turning show-all on collects every vehicle of the selected groups, or of all
				// groups when the synthetic entry is selected, and publishes the list sorted by
				// Vehicle's natural order.
				if ( showAll.isSelected() ) {
					model.setParam( MModel.Param.SHOW_ALL_FROM_LIST , true );
					List<Vehicle> vehicleList = new LinkedList<Vehicle>();
					Set<VehicleGroup> vehicleGroups = (Set<VehicleGroup>) model.getParam(Param.SELECTED_VEHICLE_GROUPS);
					if ( vehicleGroups.contains( new VehicleGroup( ALL_ID, ALL_NAME, null)) ) {
						vehicleGroups = (Set<VehicleGroup>) model.getParam(Param.VEHICLE_GROUPS);
					}
					// A vehicle that belongs to two chosen groups is added twice, since the list
					// keeps duplicates.
					for ( VehicleGroup group : vehicleGroups ) {
						for ( Iterator<Vehicle> iterVeh = group.getVehicles().iterator(); iterVeh.hasNext(); ) {
							vehicleList.add( iterVeh.next() );
						}
					}
					Collections.sort( vehicleList );
					model.setParam( Param.VEHICLES_LIST_UPDATED, vehicleList );		
				} else {
					// Turning show-all off narrows the published list to the rows currently
					// selected, mapped through the sorter.
					model.setParam( MModel.Param.SHOW_ALL_FROM_LIST , false );
					List<Vehicle> selectedVehicles = new ArrayList<Vehicle>();
					for ( Integer index : vehicles.getSelectedRows() ) {
						int row = vehicles.convertRowIndexToModel( index );
						selectedVehicles.add( 
							((VehicleTableModel) vehicles.getModel()).data.get(row) 
						);
					}
					// SELECTED_VEHICLES is published here, because the row listener does not
					// publish it while show-all is on.
					model.setParam( Param.SELECTED_VEHICLES, selectedVehicles);
					model.setParam( Param.VEHICLES_LIST_UPDATED, selectedVehicles );
					model.setParam( Param.POINTED_VEHICLES , selectedVehicles );
				}
			}
		});
		
		buttom.add(new JLabel("Показывать все"), 
			new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0)
		);
		
		buttom.add(showAll, 
			new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0)
		);
		
		JSplitPane mainSplit = new JSplitPane( JSplitPane.VERTICAL_SPLIT);
		mainSplit.setRightComponent(buttom);
		mainSplit.setLeftComponent( topPanel);
		mainSplit.setDividerLocation(200);
		// A weight of 0.99 gives nearly all extra height to the group panel in the top half, which
		// starts 200 pixels tall.
		mainSplit.setResizeWeight(0.99);
		
		setLayout(new BorderLayout());
		add(mainSplit, BorderLayout.CENTER);
		
	}
	
	/**
	 * Both menu items act on pointedVehicle and pass an extra true argument to setParam, unlike
	 * the other calls in this class.
	 */
	private void initPopup() {
		popup = new JPopupMenu();
    		JMenuItem showSMSHistory = new JMenuItem("История SMS");
    		showSMSHistory.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if ( pointedVehicle != null ) {
						model.setParam( MModel.Param.SHOW_SMS_HISTORY_FOR_VEHICLE, pointedVehicle, true );
					}
				}
			});
    		popup.add( showSMSHistory );
    		
    		JMenuItem newSMS = new JMenuItem("Отослать SMS");
    		newSMS.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					if ( pointedVehicle != null ) {
						model.setParam( MModel.Param.OPEN_NEW_SMS_DIALOG, pointedVehicle, true );
					}
				}
			});
    		popup.add( newSMS );
	}

	/**
	 * Must receive the model that init registered with; afterwards the handlers have no model to
	 * read.
	 */
	@Override
	public void destroy(JXMapViewer map, MModel model) {
		model.removeMModelListener(this);
		this.model = null;
	}

	/**
	 * The model is stored before registering, because the listener callback reads the field. If
	 * VEHICLE_GROUPS is not yet set, the group list waits for paramsUpdated.
	 */
	@Override
	public void init(JXMapViewer map, MModel model) {
		Object vehiclesList = null;
		this.model = model;
		model.addMModelListener(this);
		if ( (vehiclesList = model.getParam( MModel.Param.VEHICLE_GROUPS )) != null ) {
			insertVehicleGroups();
		}
	}

	/**
	 * Each updated parameter is handled on its own, so one call may rebuild the groups, reload the
	 * table and re-select rows.
	 */
	@Override
	public void paramsUpdated( Map<Param, Object> params, Param ... updatedParams ) {
		for ( Param param : updatedParams ) {
			if ( param == MModel.Param.VEHICLE_GROUPS ) { 
				insertVehicleGroups();
			} else if ( param == MModel.Param.SELECTED_VEHICLE_GROUPS ) { 
				insertVehiclesFromSelectedGroups();
			} else if ( param == MModel.Param.POINTED_VEHICLES
					&& (Boolean) model.getParam( MModel.Param.SHOW_ALL_FROM_LIST ) ) {
				// Runs only while the show-all flag is true. The selection is rebuilt later on the
				// event thread from the list captured now.
				final List<Vehicle> pointedVeh = (List<Vehicle>) model.getParam( Param.POINTED_VEHICLES );
				
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						// The lock also covers the event fired by setValueIsAdjusting(false),
						// which runs before the lock is released, so none of these changes reach
						// the model.
						rowSelectionLock = true;
						vehicles.clearSelection();
						if ( pointedVeh != null && pointedVeh.size() > 0 ) {
							vehicles.getSelectionModel().setValueIsAdjusting( true );
							for ( Vehicle vehicle : pointedVeh ) {
								// indexOf uses equals on a copy of the model data; a row hidden by
								// the filter converts to -1 in the view and is skipped.
								int rowIndexBeg = getVehicles().indexOf( vehicle );
								if ( rowIndexBeg > -1 ) {
									rowIndexBeg = vehicles.convertRowIndexToView( rowIndexBeg );
								}
								if ( rowIndexBeg > -1  
									&& rowIndexBeg < vehicles.getRowCount()) {
									vehicles.addRowSelectionInterval( rowIndexBeg, rowIndexBeg);
								}
							}
							vehicles.getSelectionModel().setValueIsAdjusting( false );
						}
					
						rowSelectionLock = false;
					}
				});
				
			} 
		}
	}
	
	
	/**
	 * Rows live in the data list, not in DefaultTableModel's own storage. Code that changes data
	 * must call fireTableDataChanged so the table and sorter see the new rows.
	 */
	private class VehicleTableModel extends DefaultTableModel {
		/**
		 * Field initialisers run after the superclass constructor, which already calls
		 * getRowCount, so data is briefly null; getRowCount allows for that.
		 */
		List<Vehicle> data = new LinkedList<Vehicle>();
		
		public VehicleTableModel() {
		}

		/**
		 * Vehicle has no renderer of its own, so JTable falls back to the Object renderer and
		 * shows toString(), the same text the filter matches.
		 */
		@Override
		public Class getColumnClass( int column ) {
			return Vehicle.class;
		}
		
		@Override
	    public Object getValueAt( int row, int column ) {
			// Only column 0 exists, and it holds the Vehicle object itself.
			if ( data.size() > 0 ) {
				Vehicle vehicle = data.get(row);
				if ( column == 0 ) {
					return vehicle;
				}
			}
			return null;
	    }
		
		@Override
	    public boolean isCellEditable(int row, int column) {
	        return false;
	    }
		
		@Override
		public String getColumnName( int column ) {
			return columns[column];
		}
		
		public int getColumnCount() {
			return columns.length;
		}
		
		public int getRowCount() {
			return data != null ? data.size() : 0;
		}
		
		/**
		 * Together with isCellEditable, this keeps the table read-only.
		 */
		@Override
		public void setValueAt(Object aValue, int row, int column) {
		}
	}
	
	/**
	 * @return the selectedVehicles
	 */
	public List<Vehicle> getSelectedVehicles() {
		// Vehicles come back in view (sorted) order, each mapped to its model row.
		List<Vehicle> selectedVehicles = new LinkedList<Vehicle>();
		for ( Integer index : vehicles.getSelectedRows() ) {
			int row = vehicles.convertRowIndexToModel( index );
			selectedVehicles.add( 
				((VehicleTableModel) vehicles.getModel()).data.get(row) 
			);
		}
		return selectedVehicles;
	}
	
	/**
	 * @return list of all vehicles
	 */
	public List<Vehicle> getVehicles() {
		// A copy in model order, ignoring the filter, so callers cannot alter the table's rows
		// through it.
		VehicleTableModel vehicleModel = (VehicleTableModel) vehicles.getModel();
		List<Vehicle> vehiclesList = new LinkedList<Vehicle>();
		for ( Object item : vehicleModel.data.toArray() ) {
			vehiclesList.add( (Vehicle) item );
		}
		return vehiclesList;
	}
	
	
	private void insertVehicleGroups() {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				Set<VehicleGroup> vehicleGroups = (Set<VehicleGroup>) 
					model.getParam( MModel.Param.VEHICLE_GROUPS);
				
				
				DefaultListModel groupsModel = (DefaultListModel) groups.getModel();
				groupsModel.clear();
				// The synthetic all-groups entry is always first, followed by the groups in the
				// set's iteration order.
				groupsModel.addElement( new VehicleGroup(ALL_ID, ALL_NAME, null));
				
				for ( VehicleGroup group : vehicleGroups) {
					groupsModel.addElement( group );
				}
				
				// Selecting index 0 fires the group listener, which publishes
				// SELECTED_VEHICLE_GROUPS with the all-groups entry and re-runs the show-all
				// logic.
				groups.setSelectedIndex(0);				
			}
		});
		
	}
	
	
	/**
	 * The vehicle list is built on the calling thread from the groups as they are now; only the
	 * table update is deferred.
	 */
	private void insertVehiclesFromSelectedGroups() {
		//collect selected vehicle groups
		final List<Vehicle> vehicleList = new LinkedList<Vehicle>();
		Set<VehicleGroup> vehicleGroups = (Set<VehicleGroup>) model.getParam(MModel.Param.SELECTED_VEHICLE_GROUPS);
		if ( vehicleGroups.contains( new VehicleGroup( ALL_ID, ALL_NAME, null)) ) {
			vehicleGroups = (Set<VehicleGroup>) model.getParam(MModel.Param.VEHICLE_GROUPS);
		}
		
		for ( VehicleGroup group : vehicleGroups ) {
			for ( Iterator<Vehicle> iterVeh = group.getVehicles().iterator(); iterVeh.hasNext(); ) {
				vehicleList.add( iterVeh.next() );
			}
		}
		
		// Sorting uses Vehicle's natural order, the same order the show-all listener uses.
		Collections.sort( vehicleList );
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				VehicleTableModel vehicleModel = (VehicleTableModel) vehicles.getModel();
				vehicleModel.data.clear();
				for ( Vehicle vehicle : vehicleList ) {
					vehicleModel.data.add( vehicle );
				}
				// If rows were selected, clearing them runs the row listener without the lock, so
				// in POSITIONS mode an empty pointed list is published before the new rows appear.
				vehicles.clearSelection();
				vehicleModel.fireTableDataChanged();
				
				// A missing flag counts as show-all on; with the flag false, VEHICLES_LIST_UPDATED
				// is set to null.
				boolean all = 
					model.getParam( Param.SHOW_ALL_FROM_LIST ) == null
					|| (Boolean) model.getParam( Param.SHOW_ALL_FROM_LIST );
				
				model.setParam( Param.VEHICLES_LIST_UPDATED, all ? vehicleList : null );
				
			}
		});
	}
}
