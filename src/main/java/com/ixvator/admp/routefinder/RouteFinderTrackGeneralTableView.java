/*
 * Shows the vehicle tracks held by a RouteFinderModel as a read-only table of vehicle name,
 * registration number, track length and track colour. When the model reports new track data, rows
 * are rebuilt, sorted by vehicle, and swapped into the table model on the Swing event thread.
 * Selecting rows sends the chosen vehicles back to the model as POINTED_VEHICLES. init must run
 * before a selection is made, because the selection listener uses the model field that init sets.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.routefinder.RouteFinderModel.Param;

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

public class RouteFinderTrackGeneralTableView extends JTable implements RouteFinderMView, RouteFinderModelListener
{
	/**
	 * Rows sort by the vehicle's own ordering.
	 */
	private class TrackTableRow implements Comparable<TrackTableRow> {
		Vehicle vehicle;
		double distance;
		Color color;

		@Override
		public int compareTo(TrackTableRow o) {
			return vehicle.compareTo(o.vehicle);
		}
	}
	private static final String columns[] = { "ТС", "Номер", "Пробег (км.)", "Цвет" };
	private RouteFinderModel model;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
	private final NumberFormat nf = NumberFormat.getInstance();

	private class TrackTableModel extends DefaultTableModel {
		/**
		 * This list is replaced whole on the event thread and never edited in place.
		 */
		List<TrackTableRow> data = new LinkedList<>();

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
			if (data != null)
				return data.size();
			else
				return 0;
		}

		/**
		 * Left empty so cell values can't be changed.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			TrackTableRow dao = data.get(rowIndex);

			if (columnIndex == 0)
				return dao.vehicle.getName();
			else if (columnIndex == 1)
				return dao.vehicle.getRegNumber();
			else if (columnIndex == 2)
				return nf.format(dao.distance);
			else if (columnIndex == 3)
				return dao.color;
			else
				return null;
		}
		
		/**
		 * Linear search by equals, returning -1 when the vehicle has no row.
		 */
		public int indexOfVehicle(Vehicle v) {
			int index = 0;
			for (TrackTableRow r : data) {
				if (v.equals(r.vehicle))
					return index;
				index++;
			}
			
			return -1;
		}
	}
	
	private class ColorCellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// An empty string is passed as the value so no text is drawn and only the background
			// colour shows; the value must be a Color.
			Component c = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			c.setBackground((Color) value);
			return c;
		}
	}
	
	public RouteFinderTrackGeneralTableView () {
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(true);
		
		setModel(new TrackTableModel());
		setAutoCreateColumnsFromModel(true);
		setEnabled(false);
		setRowSelectionAllowed(true);
		// Column 3 exists here because columns are built from the model when it is set.
		getColumnModel().getColumn(3).setCellRenderer(new ColorCellRenderer());
		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setDragEnabled(false);
		
		getSelectionModel().addListSelectionListener(new ListSelectionListener () {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag are ignored, so only the final selection
				// reaches the model.
				if (getSelectionModel().getValueIsAdjusting())
					return;

				int [] rnum = getSelectedRows();

				Set<Vehicle> pointedVehicles = new HashSet<>();

				for (int row : rnum) {
					// Selected view row numbers are used directly as positions in the data list.
					Vehicle v = ((TrackTableModel)getModel()).data.get(row).vehicle;
					pointedVehicles.add(v);
				}

				model.setParam(Param.POINTED_VEHICLES, pointedVehicles);
			}
		});
	}

	@Override
	public void destroy(JXMapViewer map, RouteFinderModel model)
	{
		// The argument, not the cleared field, is used to unregister the listener.
		this.model = null;
		model.removeModelListener(this);
	}

	@Override
	public void init(JXMapViewer map, RouteFinderModel model)
	{
		this.model = model;
		model.addModelListener(this);
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams)
	{
		for (Param updatedParam : updatedParams)
		{
			// Loading state changes cause no action.
			if (updatedParam == Param.LOADING_DATA)
			{
				
			}
			else if (updatedParam == Param.TRACK_DATA_TRACKS)
			{
				final List<TrackTableRow>rows = new LinkedList<>();
				@SuppressWarnings("unchecked")
				List<VehicleTrack> tracks = (List<VehicleTrack>) params.get(Param.TRACK_DATA_TRACKS);
				if (tracks != null) {
					for (VehicleTrack track : tracks) {
						TrackTableRow row = new TrackTableRow();
						row.vehicle = track.getVehicle();
						row.distance = track.getTrackLength();
						row.color = track.getTrackColor();
						rows.add(row);
					}
				} else {
					// A missing track list leaves the current table unchanged.
					continue;
				}
				
				Collections.sort(rows);
				
				// The sorted list is built off the event thread and is not touched again after
				// being handed over.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((TrackTableModel)getModel()).data = rows;
						((TrackTableModel)getModel()).fireTableDataChanged();
					}
				});
			}
		}
	}

}
