/*
 * Shows the waypoints of one vehicle's track in a read-only Swing table, with a combo box above it
 * for choosing the vehicle. Track data comes in through paramsUpdated from the shared MModel: a
 * SAVE_DATA_TRACS_ROUTE update fills the combo and the table, and a POINTED_POINT_ON_TRACK update
 * selects the matching row. Selecting a row writes the point back to the model and centres the map
 * on it. A click stores the point's time in the global settings, and setFlagOpen later uses that
 * time to find a row. The listeners dereference model and map, so init must run before the user
 * interacts with the panel.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.MyTableCellRenderer;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.map.data.WPPusBounds;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Таблица треков по блоку точек
 */
public class TrackPointTrackTable extends CPanel implements MView, MModelListener {

    private static final Log log = LogFactory.getLog(TrackPointTrackTable.class);

    /**
     * Названия колонок
     */
    private static final String[] columns = new String[]{"Широта", "Долгота", "Время", "Скорость, км/ч", "GPS спутники", "Уровень GSM"};


    /**
     * Модель приложения с данными для всех компонентов.
     */
    private MModel model;

    /**
     * Форматирование времени
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Its model is replaced with a new TrackPointTrackTableModel whenever the vehicle changes, and
     * every listener casts getModel() to that type.
     */
    private JTable table;

    private Map<Vehicle, List<VehicleActivity>> activities;

    private JComboBox vehicleCombo = new JComboBox();

    private JScrollPane tableScroller;

    /**
     * Tracks from the model parameter TRACK_DATA_TRACKS, stored on each SAVE_DATA_TRACS_ROUTE
     * update. It is null until the first such update, and the combo and selection listeners
     * iterate over it.
     */
    private List<VehicleTrack> trackData;

    private JXMapViewer map;

    /**
     * Vehicle last pointed at on the map or last chosen in the combo; the selection listener
     * compares it with the combo to decide whether to switch tracks.
     */
    private Vehicle vehicleNow = null;

    private DrozdWaypoint pointNow = null;

    /**
     * Row to restore when the combo switches vehicles; applySelection updates it, and it is reset
     * to 0 when it would fall outside the new track.
     */
    private int row = 0;

    /**
     * Last vehicle the combo listener handled, so that a repeated action event for the same item
     * returns early instead of reloading the table.
     */
    private Vehicle veh;

    private LoadingPainter loadingLayerPainter = new LoadingPainter("Загрузка...");

    public TrackPointTrackTable() {
        table = new JTable();
        table.setModel(new TrackPointTrackTableModel(null));
        table.setAutoCreateColumnsFromModel(true);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setDragEnabled(false);
        // The model does not override getColumnClass, so it returns Object.class for every column,
        // and this renderer becomes the default for all six columns.
        table.setDefaultRenderer(table.getColumnClass(1), new MyTableCellRenderer());

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(final ListSelectionEvent e) {
                int rowIndex = table.getSelectedRow();
                if (rowIndex > -1) {
                    // When the selection follows a point pointed at on another vehicle's track,
                    // the table is first switched to that vehicle's waypoints and the combo is
                    // synced to match.
                    if (vehicleNow != null
                            && !vehicleCombo.getSelectedItem().equals(vehicleNow)) {
                        for (final VehicleTrack vehicleTrack : trackData) {
                            if (vehicleTrack.getVehicle() == vehicleNow) {
                                TrackPointTrackTableModel dtm_last = new TrackPointTrackTableModel(vehicleTrack.getWaypoints());
                                table.setModel(dtm_last);
                            }
                        }
                        vehicleCombo.setSelectedItem(vehicleNow);
                    }
                    rowIndex = table.convertRowIndexToModel(rowIndex);
                    final DrozdWaypoint activity = ((TrackPointTrackTableModel) table.getModel()).data.get(rowIndex);
                    // Only a point that differs from TRACK_MODE_SELECTED_ACTIVITY is published as
                    // the selected point and used as the new map centre.
                    if (activity instanceof DrozdWaypoint && !activity.equals(model.getParam(MModel.Param.TRACK_MODE_SELECTED_ACTIVITY))) {
                        DrozdWaypoint point = (DrozdWaypoint) activity;
                        GeoPosition location = point.getPosition();
                        model.setParam(MModel.Param.TRACK_MODE_SELECTED_POINT, point);
                        model.setMapCenterPosition(location);
                    }
                }
            }
        });

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Formatting and then parsing with the seconds-only pattern drops milliseconds, so
                // 12:00:05.750 is stored as 12:00:05, which is the form setFlagOpen compares
                // against. A parse failure is swallowed.
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && row <= table.getRowCount()
                        && ((TrackPointTrackTableModel) table.getModel()).data.get(row).getTime() != null) {
                    model.getGlobalSettings().setEvt_ftime(dateFormat.format(((TrackPointTrackTableModel) table.getModel()).data.get(row).getTime().getTime()));
                    try {
                        model.getGlobalSettings().setEvt_ftime_date(dateFormat.parse(dateFormat.format(((TrackPointTrackTableModel) table.getModel()).data.get(row).getTime().getTime())));
                    } catch (final ParseException ex) {
                    }
                }
                // A double click also sets the map to the zoom level held in
                // MAP_GUARANTEED_ZOOM_LEVEL.
                if (e.getClickCount() >= 2 && row > -1) {
                    row = table.convertRowIndexToModel(row);
                    final DrozdWaypoint activity = ((TrackPointTrackTableModel) table.getModel()).data.get(row);
                    if (activity instanceof DrozdWaypoint) {
                        model.setMapZoom((Integer) model.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL));
                    }
                }
            }
        });

        vehicleCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // setSelectedItem inside the deferred block fires this listener again, and this
                // check stops that second event from reloading the table.
                if (vehicleCombo.getSelectedItem() == veh) {
                    return;
                }
                final Vehicle vehicle = getSelectedVehicle();
                veh = vehicle;
                vehicleNow = veh;
                model.setParam(MModel.Param.TRACK_MODE_SELECTED_VEHICLE, vehicle);
                if (vehicle != null && vehicleCombo.getModel().getSize() > 0) {
                    // The reload is deferred to the event thread. It keeps the remembered row when
                    // it fits: row 40 on a new 25-point track falls back to row 0, and an empty
                    // track selects nothing.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            vehicleCombo.setSelectedItem(vehicle);
                            for (final VehicleTrack vehicleTrack : trackData) {
                                if (vehicleTrack.getVehicle() == vehicle) {
                                    TrackPointTrackTableModel dtm_last = new TrackPointTrackTableModel(vehicleTrack.getWaypoints());
                                    table.setModel(dtm_last);
                                    if (row >= table.getModel().getRowCount()) {
                                        row = 0;
                                    }
                                    if (table.getModel().getRowCount() > 0) {
                                        table.setRowSelectionInterval(row, row);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
        );

        // The label and combo sit in grid row 0, so col ends at 2, and the table below spans both
        // columns.
        this.setLayout(new GridBagLayout());
        int col = 0;
        this.add(new CLabel("Транспортное средство:"), new GridBagConstraints(col++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        this.add(vehicleCombo, new GridBagConstraints(col++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));

        tableScroller = new JScrollPane(this.table);
        // Built-in wheel scrolling is off. The wheel instead moves the selection: with row 5
        // selected, a rotation of +1 selects row 6, and that selection then recentres the map
        // through the selection listener.
        this.tableScroller.setWheelScrollingEnabled(false);
        this.tableScroller.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(final MouseWheelEvent e) {
                int row = -1;
                row = table.getSelectedRow();
                // With nothing selected, row is -1 and the wheel does nothing. At either end of
                // the table the view scrolls but the selection stays where it is.
                if (row >= 0 && row <= table.getRowCount()) {
                    row += e.getWheelRotation();
                    table.scrollRectToVisible(table.getCellRect(row, 0, true));
                    if (row < 0 || row >= table.getRowCount()) {
                        return;
                    }
                    table.setRowSelectionInterval(row, row);
                    row = table.convertRowIndexToModel(row);
                    final DrozdWaypoint activity = ((TrackPointTrackTableModel) table.getModel()).data.get(row);
                    if (activity instanceof DrozdWaypoint) {
                        // Reapplies the map's current zoom after the selection has moved the
                        // centre.
                        model.setMapZoom(map.getZoom());
                    }
                }
            }
        });

        this.add(tableScroller, new GridBagConstraints(0, 1, col, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
    }

    @Override
    public void destroy(final JXMapViewer map, final MModel model) {
        // The listener is removed from the model passed in, not from the field that has just been
        // cleared.
        this.model = null;
        model.removeMModelListener(this);
    }

    @Override
    public void init(final JXMapViewer mapViewer, final MModel model) {
        this.model = model;
        this.map = mapViewer;
        model.addMModelListener(this);
    }

    @Override
    public void paramsUpdated(final Map<Param, Object> params, final Param... updatedParams) {
        for (final Param param : updatedParams) {
            if (param == Param.LOADING_DATA) {
            } else if (param == Param.PERIOD_END) {
            } else if (param == Param.PERIOD_START) {
            } else if (param == Param.SAVE_DATA_TRACS_ROUTE) {
                trackData = (List<VehicleTrack>) params.get(Param.TRACK_DATA_TRACKS);

                if (trackData != null && trackData.size() > 0) {
                    // One combo entry is added per track, in list order. Adding to an empty
                    // DefaultComboBoxModel selects the first element, so the deferred block below
                    // loads the first vehicle's waypoints.
                    final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
                    for (final VehicleTrack entry : trackData) {
                        comboModel.addElement(entry.getVehicle());
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            vehicleCombo.setModel(comboModel);
                            if (trackData.size() > 0) {

                            } else {
                                ((TrackPointTrackTableModel) table.getModel()).data = new LinkedList();
                                ((TrackPointTrackTableModel) table.getModel()).fireTableDataChanged();
                            }
                            Vehicle vehicle = (Vehicle) vehicleCombo.getSelectedItem();
                            for (final VehicleTrack vehicleTrack : trackData) {
                                if (vehicleTrack.getVehicle() == vehicle) {
                                    TrackPointTrackTableModel dtm_last = new TrackPointTrackTableModel(vehicleTrack.getWaypoints());
                                    table.setModel(dtm_last);
                                }
                            }
                        }
                    });
                } else {

                    // With no tracks, the combo is emptied and the table is given the waypoints of
                    // a placeholder track labelled "нет данных". This runs on the calling thread,
                    // not through invokeLater.
                    final Vehicle vehicle = new Vehicle(0L, 0L, 0L, "нет данных", "", 0.0, null, 0L, null, "нет данных");
                    vehicleCombo.removeAllItems();
                    VehicleTrack vehicleTrack = new VehicleTrack(vehicle, null, new Color(255, 255, 255), 0.0, null, null);
                    TrackPointTrackTableModel dtm_last = new TrackPointTrackTableModel(vehicleTrack.getWaypoints());
                    table.setModel(dtm_last);
                }
            } else if (param == Param.POINTED_POINT_ON_TRACK) {
                final WPPusBounds pointed = (WPPusBounds) params.get(Param.POINTED_POINT_ON_TRACK);
                // The pointed vehicle is stored before the deferred selection runs, because
                // applySelection and the selection listener both read vehicleNow.
                vehicleNow = pointed.getVehicle();
                pointNow = (DrozdWaypoint) pointed.getPoint();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        applySelection(pointed.getPoint());
                    }
                });

            }
        }
    }

    /**
     * Clears the selection, finds the pointed vehicle's track in trackData by equals, and looks up
     * the point's index in that track's waypoint list. It then scrolls to that row, selects it and
     * stores it in row. If the table shows another vehicle, the selection listener switches the
     * table and combo to the pointed one. The map is repainted even when the point is null or not
     * found.
     */
    private void applySelection(final DrozdWaypoint pointedVehicles) {
        table.getSelectionModel().clearSelection();
        if (pointedVehicles != null) {
            int index = -1;
            table.getSelectionModel().setValueIsAdjusting(true);
            if (vehicleNow != null && trackData != null) {
                int indexOfVehicle = -1;
                for (final VehicleTrack track : trackData) {
                    if (track.getVehicle().equals(vehicleNow)) {
                        indexOfVehicle = trackData.indexOf(track);
                        break;
                    }
                }
                if (indexOfVehicle != -1) {

                    index = trackData.get(indexOfVehicle).getWaypoints().indexOf(pointedVehicles);
                }
            }
            if (index > -1) {
                table.scrollRectToVisible(table.getCellRect(index, 0, true));
                if (table.getSelectionModel().isSelectionEmpty()) {
                    table.getSelectionModel().setSelectionInterval(index, index);
                } else {
                    table.getSelectionModel().addSelectionInterval(index, index);
                }
                row = index;
            }
        }
        map.repaint();
    }

    /**
     * Выбранное тр.средство в выпадающем списке
     */
    private Vehicle getSelectedVehicle() {
        return (Vehicle) vehicleCombo.getSelectedItem();
    }

    /**
     * Таблица для трека по блоку точек
     */
    private class TrackPointTrackTableModel extends DefaultTableModel {

        /**
         * Waypoints behind the rows. When it is null the table shows zero rows, and the panel's
         * listeners read it directly by model row index.
         */
        List<DrozdWaypoint> data;

        public TrackPointTrackTableModel(final List<DrozdWaypoint> tableData) {
            this.data = tableData;
        }

        @Override
        public String getColumnName(final int column) {
            return columns[column];
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public int getRowCount() {
            if (data != null) {
                return data.size();
            }
            return 0;
        }

        // Возвращает значение для ячейки
        @Override
        public Object getValueAt(final int row, final int column) {
            // A waypoint with a null time has no fix: column 0 shows "нет данных" and the other
            // time-based columns are blank. Speed is blank when it is 0. Satellite and GSM values
            // of 99 or more show as undetermined, so 7 satellites shows 7 and 99 shows "не
            // определено". Column 2 uses dateFormat, so setFlagOpen can parse it back.
            final DrozdWaypoint dao = data.get(row);
            if (column == 0) {
                if (dao.getTime() == null) {
                    return "нет данных";
                } else {
                    return dao.getPosition().getLatitude();
                }
            } else if (column == 1) {
                if (dao.getTime() == null) {
                    return " ";
                } else {
                    return dao.getPosition().getLongitude();
                }
            } else if (column == 2) {
                if (dao.getTime() == null) {
                    return " ";
                } else {
                    return dateFormat.format(dao.getTime().getTime());
                }
            } else if (column == 3) {
                if (dao.getVelocity() == 0) {
                    return " ";
                } else {
                    return dao.getVelocity();
                }
            } else if (column == 4) {
                if (dao.getTime() == null) {
                    return " ";
                } else {
                    if (dao.getGPSNSat() < 99) {
                        return dao.getGPSNSat();
                    } else {
                        return "не определено";
                    }
                }
            } else if (column == 5) {
                if (dao.getTime() == null) {
                    return " ";
                } else {
                    if (dao.getGSMLevel() < 99) {
                        return dao.getGSMLevel();
                    } else {
                        return "не определён";
                    }
                }
            }
            return null;
        }

        /**
         * Edits are discarded; with isCellEditable returning false the table never starts one.
         */
        @Override
        public void setValueAt(final Object aValue, final int row, final int column) {
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }
    }

    private class ColorCellRenderer extends DefaultTableCellRenderer {

        /**
         * Paints a row light gray when its element is a DrozdWaypoint and uses the table
         * background otherwise. Text is centred, and a selected row is tinted red with alpha 100
         * over either colour.
         */
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (((TrackPointTrackTableModel) table.getModel()).data.get(row) instanceof DrozdWaypoint) {
                component.setBackground(Color.LIGHT_GRAY);
            } else {
                component.setBackground(table.getBackground());
            }
            setHorizontalAlignment(SwingConstants.CENTER);
            if (isSelected) {
                component.setBackground(new Color(0xff, 0x00, 0x00, 100));
            }
            return component;
        }
    }

    /**
     * When an event time is stored, scans the rows from the top and selects the first whose column
     * 2 time is at or after it. With 12:00:05 stored and rows at 12:00:00 and 12:00:10, the second
     * row is chosen. Rows shown as " " fail to parse and are skipped. The selection then recentres
     * the map through the selection listener.
     */
    public void setFlagOpen(final boolean b) {
        if (model.getGlobalSettings().getEvt_ftime() != null) {
            for (int h = 0; h < table.getModel().getRowCount(); h++) {
                try {
                    final Date first_date = dateFormat.parse(table.getModel().getValueAt(h, 2).toString());
                    if (first_date.getTime() >= model.getGlobalSettings().getEvt_ftime_date().getTime()) {
                        table.setRowSelectionInterval(h, h);
                        table.scrollRectToVisible(table.getCellRect(h, 0, true));
                        return;
                    }
                } catch (final ParseException e) {

                }
            }
        }
    }
}
