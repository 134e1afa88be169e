/*
 * Shows one table row per vehicle track from the list the model publishes under TRACK_DATA_TRACKS.
 * paramsUpdated turns each track into a row of vehicle, track length and colour, sorts the rows by
 * vehicle and swaps them into the table model on the Swing event thread. A null or empty list
 * yields one placeholder row instead. Selecting rows sends the chosen vehicles back to the model
 * as POINTED_VEHICLES. Custom renderers centre text, tint selected cells and paint the colour
 * column as a swatch.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleTrack;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXMapViewer;

/**
 * Таблица, отображающая общую информацию о треках
 * на основе значений TRACK_DATA_TRACKS модели
 *
 */
public class TrackGeneralTableView extends JTable implements MView, MModelListener {


    /**
     * Rows order by their vehicle's compareTo, which is the order Collections.sort gives them in
     * paramsUpdated.
     */
    private class TrackTableRow implements Comparable<TrackTableRow> {

        Vehicle vehicle;
        double distance;
        Color color;

        public int compareTo(TrackTableRow o) {
            return vehicle.compareTo(o.vehicle);
        }
    }

    private static final String[] columns = {"ТС", "Номер", "Пробег (км.)", "Цвет"};

    private MModel model;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set up in the constructor for whole numbers with grouping, so a distance of 1234.6 is shown
     * rounded to 1235 with the locale's thousands separator.
     */
    private final NumberFormat nf = NumberFormat.getInstance();

    private class TrackTableModel extends DefaultTableModel {
        /**
         * Replaced as a whole list by paramsUpdated rather than edited in place; getRowCount
         * treats a null list as zero rows.
         */
        List<TrackTableRow> data = new LinkedList<TrackTableRow>();

        public String getColumnName(int i) {
            return columns[i];
        }


        public int getColumnCount() {
            return columns.length;
        }

        public int getRowCount() {
            if (data != null) {
                return data.size();
            } else {
                return 0;
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex) {

            TrackTableRow dao = data.get(rowIndex);
            if (columnIndex == 0)
                return dao.vehicle.getName();
            else if (columnIndex == 1)
                return dao.vehicle.getRegNumber();
            else if (columnIndex == 2) {
                // The placeholder row built when there are no tracks carries this marker name, so
                // its distance cell is blank instead of showing 0.
                if (dao.vehicle.getName().equals("нет данных"))
                    return " ";

                else
                    return nf.format(dao.distance);
            } else if (columnIndex == 3)
                return dao.color;
            else
                return null;
        }

        /**
         * Linear scan that returns the position of the first row whose vehicle equals v, or -1
         * when none does; v must be non-null because equals is called on it.
         */
        public int indexOfVehicle(Vehicle v) {
            int count = 0;
            for (TrackTableRow row : data) {
                if (v.equals(row.vehicle)) {
                    return count;
                }
                count++;
            }
            return -1;
        }

        /**
         * Left empty, so a value entered through the table never reaches the row data.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

        }
    }

    public TrackGeneralTableView() {
        super();
        nf.setMaximumFractionDigits(0);
        nf.setGroupingUsed(true);

        // The model must be set before the renderers are attached, because the columns fetched by
        // index below are created from its four column names.
        super.setModel(new TrackTableModel());
        super.setAutoCreateColumnsFromModel(true);
        super.setEnabled(true);
        super.setRowSelectionAllowed(true);

        // цвет
        getColumnModel().getColumn(3).setCellRenderer(new ColorCellRenderer());
        getColumnModel().getColumn(2).setCellRenderer(new ColCellRenderer());
        getColumnModel().getColumn(1).setCellRenderer(new ColCellRenderer());
        getColumnModel().getColumn(0).setCellRenderer(new ColCellRenderer());

        setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setDragEnabled(false);
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Waiting until the selection stops adjusting sends one update per finished
                // gesture instead of one for each intermediate drag step.
                if (!getSelectionModel().getValueIsAdjusting()) {
                    int[] rowIds = getSelectedRows();
                    List<Vehicle> vehicles = new ArrayList<>();
                    for (Integer rowId : rowIds) {
                        vehicles.add(((TrackTableModel) getModel()).data.get(rowId).vehicle);
                    }
                    // model is set by init and cleared by destroy, so this relies on selection
                    // changing only while the view is attached.
                    model.setParam(MModel.Param.POINTED_VEHICLES, vehicles);
                }
            }
        });
    }

    public void destroy(JXMapViewer viewer, MModel model) {
        // The field is cleared, but the listener is removed from the argument, so callers must
        // pass the same model they gave to init.
        this.model = null;
        model.removeMModelListener(this);
    }

    public void init(JXMapViewer viewer, MModel model) {
        this.model = model;
        model.addMModelListener(this);
    }

    public void paramsUpdated(Map<MModel.Param, Object> updatedParams, MModel.Param... params) {
        for (MModel.Param param : params) {
            switch (param) {
                // Loading state needs no handling here, and params without a case are ignored as
                // well.
                case LOADING_DATA:
                    break;
                case TRACK_DATA_TRACKS:
                    // Rows are built on the calling thread and handed over only through
                    // invokeLater, so the Swing model's list is swapped only on the event thread.
                    final List<TrackTableRow> rows = new LinkedList<TrackTableRow>();
                    List<VehicleTrack> tracks = (List<VehicleTrack>) updatedParams.get(MModel.Param.TRACK_DATA_TRACKS);
                    if (tracks != null && tracks.size() > 0) {
                        for (VehicleTrack track : tracks) {
                            TrackTableRow row = new TrackTableRow();
                            row.vehicle = track.getVehicle();
                            row.distance = track.getTrackLength();
                            row.color = track.getTrackColor();
                            rows.add(row);
                        }
                        // Sorting happens before the hand-off, so the event thread receives an
                        // already ordered list.
                        Collections.sort(rows);

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ((TrackTableModel) getModel()).data = rows;
                                ((TrackTableModel) getModel()).fireTableDataChanged();
                            }
                        });
                    } else {
                        //заглушка на случай отсутствия треков
                        TrackTableRow row = new TrackTableRow();
                        // Placeholder vehicle whose name matches the marker checked in getValueAt;
                        // paired with zero distance and a white colour.
                        Vehicle v = new Vehicle(0, 0, 0, "нет данных", "", 0, null, 0, null, "нет данных");
                        row.vehicle = v;
                        row.distance = 0.0;
                        row.color = new Color(255, 255, 255);
                        rows.add(row);
                        SwingUtilities.invokeLater(new Runnable() {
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

    private class ColorCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // An empty string is passed as the value so no text appears, and the Color from column
            // 3 then replaces the background, including the selection highlight.
            Component comp = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            comp.setBackground((Color) value);
            return comp;
        }
    }

    private class ColCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer component is reused for every cell, so the background is reset on each
            // call before a selected cell gets its translucent red overlay, with an alpha of 100
            // out of 255.
            comp.setBackground(table.getBackground());
            setHorizontalAlignment(SwingConstants.CENTER);
            if (isSelected)
                comp.setBackground(new Color(255, 0, 0, 100));
            return comp;
        }
    }
}
