/*
 * Shows one table row per vehicle track, with the vehicle's name, registration number, track
 * length and track color, and publishes the vehicles of the selected rows back to the
 * route-forecast model. init registers the table as a model listener. Each TRACK_DATA_TRACKS
 * update builds rows from the tracks, sorts them by vehicle and swaps them into the private table
 * model on the event dispatch thread. Selecting rows rebuilds the set of vehicles and stores it as
 * POINTED_VEHICLES, so the model from init must be set before the user selects anything.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXMapViewer;

public class RouteForecastTrackGeneralTableView extends JTable implements RouteForecastMView, RouteForecastModelListener {

	
	
	/**
	 * One table row; compareTo orders rows by their vehicles, which gives the table its row order
	 * after Collections.sort.
	 */
	private class TrackTableRow implements Comparable<TrackTableRow>{
		Vehicle vehicle;
		double distance;
		Color color;
		
		@Override
		public int compareTo(TrackTableRow o) {
			return vehicle.compareTo(o.vehicle);
		}
	}
	
	/**
	 * Header texts for the four columns; index 3 holds the track color and is drawn by
	 * ColorCellRenderer.
	 */
	private static final String columns[] = {"ТС", "Номер", "Пробег (км.)", "Цвет"};
	
	private RouteForecastModel model;
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
	/**
	 * Per-instance formatter for the mileage column with no fraction digits and grouping on, so
	 * 12345.6 shows as 12,346 in an English locale.
	 */
	private final NumberFormat nf = NumberFormat.getInstance();
	
	public RouteForecastTrackGeneralTableView(){

		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(true);
		
		setModel(new TrackTableModel());
		
		setAutoCreateColumnsFromModel(true);
		
		setEnabled(true);
		setRowSelectionAllowed(true);
		
		
		// setModel already created the columns from the four-column model, so index 3 is valid
		// here.
		this.getColumnModel().getColumn(3).setCellRenderer(new ColorCellRenderer());
		
		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setDragEnabled(false);
		
		getSelectionModel().addListSelectionListener(new ListSelectionListener(){

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag are ignored; only the final selection is
				// published.
				if(!getSelectionModel().getValueIsAdjusting()){
					Set<Vehicle> pointedVehicles = new HashSet<Vehicle>();
					
					int[] selectedRows = getSelectedRows();
					// Selected indices are used directly as indices into the row list; view and
					// model order coincide while no row sorter is set.
					for(Integer rowIdx : selectedRows)
						pointedVehicles.add(((TrackTableModel)getModel()).data.get(rowIdx).vehicle);
					
					// An empty selection publishes an empty set, not null.
					model.setParam(Param.POINTED_VEHICLES, pointedVehicles);
				}
			}});
	}

	@Override
	public void destroy(JXMapViewer map, RouteForecastModel model) {
		// The field is cleared but the argument is used to unregister, so the caller must pass the
		// same model that was given to init.
		this.model = null;
		model.removeModelListener(this);
	}



	@Override
	public void init(JXMapViewer map, RouteForecastModel model) {
		this.model = model;
		model.addModelListener(this);
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		for(Param param : updatedParams){
			if(param == Param.LOADING_DATA){
			
			}else if(param == Param.TRACK_DATA_TRACKS){
				final List<TrackTableRow> rows = new LinkedList<TrackTableRow>();
				
				// A null list leaves the current rows in place.
				List<VehicleTrack> tracks = (List<VehicleTrack>)params.get(Param.TRACK_DATA_TRACKS);
				
				if(tracks != null){
					for(VehicleTrack vehicleTrack : tracks){
						TrackTableRow row = new TrackTableRow();
						row.vehicle = vehicleTrack.getVehicle();
						row.distance = vehicleTrack.getTrackLength();
						row.color = vehicleTrack.getTrackColor();
						rows.add(row);
					}
					
					// Rows are sorted before the handoff and the list is not touched again after
					// invokeLater, so only the Swing thread reads it afterwards.
					Collections.sort(rows);
					
					// The row list is replaced and the table told to reload on the event dispatch
					// thread, so the table model changes only where Swing reads it.
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							((TrackTableModel)getModel()).data = rows;
							((TrackTableModel)getModel()).fireTableDataChanged();
						}
					});
				}
			}
		}
	}
	
	private class TrackTableModel extends DefaultTableModel{

		List<TrackTableRow> data = new LinkedList<TrackTableRow>();
		
		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		} 

		@Override
		public int getRowCount() {
			// Before any data arrives the list is empty and the table shows no rows; the null
			// check also covers a list set to null.
			if(data != null) return data.size();
			return 0;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			TrackTableRow row = data.get(rowIndex);
			if(columnIndex == 0){
				return row.vehicle.getName();
			}
			if(columnIndex == 1){
				return row.vehicle.getRegNumber();
			}
			if(columnIndex == 2){
				return nf.format(row.distance);
			}
			if(columnIndex == 3){
				return row.color;
			}
			
			// Column indices past 3 yield null.
			return null;
		}
		
		/**
		 * Edits are discarded, so cell values change only through new track data.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}
		
		
		/**
		 * Linear scan using the argument's equals, returning the row index or -1 when the vehicle
		 * is absent; a null argument throws.
		 */
		public int indexOfVehicle(Vehicle vehicle){
			int idx = 0;
			for(TrackTableRow row : data){
				if(vehicle.equals(row.vehicle)){
					return idx;
				}
				idx++;
			}
			return -1;
		}
	}
	
	private class ColorCellRenderer extends DefaultTableCellRenderer{

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			
			// An empty string is passed as the value so the cell shows no text, then the track
			// color replaces the background, including on selected rows.
			Component p = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			p.setBackground((Color)value);
			
			return p;
		}
		
	}
}
