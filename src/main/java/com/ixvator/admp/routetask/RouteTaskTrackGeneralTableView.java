/*
 * Shows one table row per vehicle track from a shared route-task model: vehicle name, registration
 * number, track length and track color. init registers the table as a model listener, and destroy
 * removes it. When TRACK_DATA_TRACKS changes, rows are built and sorted in the calling thread,
 * then swapped into the table model on the Swing event thread. Selecting rows writes the selected
 * vehicles back into the model as POINTED_VEHICLES.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.routetask.RouteTaskModel.Param;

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

public class RouteTaskTrackGeneralTableView extends JTable implements RouteTaskMView, RouteTaskModelListener {

	/**
	 * Rows sort by Vehicle's own ordering, which sets the display order.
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

	private static final String[] columns = new String[] { "ТС", "Номер", "Пробег (км.)", "Цвет" };

	private RouteTaskModel model;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");


	public RouteTaskTrackGeneralTableView() {
		// nf is already built here because field initializers run before the constructor body. It
		// shows whole kilometers with grouping, so 12345.6 shows as 12,346 in a comma-grouping
		// locale.
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(true);

		setModel(new TrackTableModel());
		setAutoCreateColumnsFromModel(true);
		setEnabled(false);
		setRowSelectionAllowed(true);

		// The color column draws a swatch rather than text.
		getColumnModel().getColumn(3).setCellRenderer(new ColorCellRenderer());

		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setDragEnabled(false);

		getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Waiting until the selection settles sends one POINTED_VEHICLES update per
				// gesture. An empty selection sends an empty set.
				if (!getSelectionModel().getValueIsAdjusting()) {
					int[] selectedRows = getSelectedRows();
					Set<Vehicle> pointedVehicles = new HashSet<>();
					for (Integer index : selectedRows) {
						pointedVehicles.add(((TrackTableModel) getModel()).data.get(index).vehicle);
					}
					model.setParam(Param.POINTED_VEHICLES, pointedVehicles);
				}

			}
		});

	}

	private final NumberFormat nf = NumberFormat.getInstance();


	@Override
	public void destroy(JXMapViewer map, RouteTaskModel model) {
		// The model that was passed in is the one unregistered, because the field is cleared
		// first.
		this.model = null;
		model.removeModelListener(this);
	}

	@Override
	public void init(JXMapViewer map, RouteTaskModel model) {
		this.model = model;
		model.addModelListener(this);
	}

	private class TrackTableModel extends DefaultTableModel {

		List<TrackTableRow> data = new LinkedList<>();

		public TrackTableModel() {
		}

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
			// A null list counts as an empty table.
			if (data != null)
				return data.size();
			else
				return 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			TrackTableRow tableRow = data.get(row);
			if (column == 0)
				return tableRow.vehicle.getName();
			else if (column == 1)
				return tableRow.vehicle.getRegNumber();
			else if (column == 2)
				return nf.format(tableRow.distance);
			else if (column == 3)
				return tableRow.color;
			// Columns outside 0 to 3 yield null.
			return null;
		}

		/**
		 * Left empty, so edits never change the data.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		/**
		 * Linear scan by equals. Returns the row position, or -1 if no row matches.
		 */
		public int indexOfVehicle(Vehicle v) {
			int index = 0;
			for (TrackTableRow row : data) {
				if (v.equals(row.vehicle))
					return index;
				index++;
			}
			return -1;
		}

	}

	@Override
	public void paramsUpdated(final Map<Param, Object> params, Param... updatedParams) {
		for (Param param : updatedParams) {

			switch (param) {
			// Loading changes leave the table as is. Params not listed here are ignored too.
			case LOADING_DATA:
				break;

			case TRACK_DATA_TRACKS: {

				final List<TrackTableRow> rows = new LinkedList<>();
				List<VehicleTrack> tracks = (List<VehicleTrack>) params.get(Param.TRACK_DATA_TRACKS);
				// A null track list keeps the rows already shown.
				if (tracks != null) {
					for (VehicleTrack track : tracks) {
						TrackTableRow row = new TrackTableRow();
						row.vehicle = track.getVehicle();
						row.distance = track.getTrackLength();
						row.color = track.getTrackColor();
						rows.add(row);
					}
					Collections.sort(rows);

					// The fully built list is swapped in and announced on the event thread, so
					// painting never sees a half-filled list.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							((TrackTableModel) getModel()).data = rows;
							((TrackTableModel) getModel()).fireTableDataChanged();
						}
					});

				}
				break;
			}
			}
		}
	}

	private class ColorCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Passing "" as the value stops the color's text from showing. Only the background
			// carries the color.
			Component component = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			component.setBackground((Color) value);
			return component;
		}
	}

}
