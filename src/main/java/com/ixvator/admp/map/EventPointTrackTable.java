/*
 * Lists the timed events of one vehicle's track in a three-column read-only table and keeps it in
 * step with a shared map model. Tracks arrive through paramsUpdated when the model signals
 * SAVE_DATA_TRACS_ROUTE, and they fill the vehicle combo. While flagOpen is set, each rebuild
 * fetches the track's events from DBProvider when needed, ties each event to a waypoint by time
 * and installs a new EventPointTrackTableModel. Clicking or wheeling through rows pushes the
 * chosen point, map centre, event time and filter back into the model, and a point pointed at on
 * the map selects the matching row. init must run before any listener fires, because every handler
 * uses the model field.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.DrozdEvent;
import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.MyTableCellRenderer;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.map.data.WPPusBounds;
import com.ixvator.admp.util.DBProvider;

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

/**
 * Acts as a view, attached by init and detached by destroy, and as a listener on the model whose
 * changes reach paramsUpdated.
 */
public class EventPointTrackTable extends CPanel implements MView, MModelListener {

    private static final Log log = LogFactory.getLog(EventPointTrackTable.class);

    /**
     * Headers for the three columns; getValueAt maps index 0 to the formatted event time, 1 to the
     * note and 2 to the event format.
     */
    private static final String[] columns = { "Время", "Событие", "Формат" };


    /**
     * Set by init and cleared by destroy, so it is null before init and after destroy.
     */
    private MModel model;

    /**
     * Used both to render column 0 and to parse that text back, so every time that goes through it
     * is cut to whole seconds.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public JTable table;
    private Map<Vehicle, List<VehicleActivity>> activities;

    private JComboBox vehicleCombo = new JComboBox();
    private JComboBox eventCombo = new JComboBox();

    /**
     * Column-0 text of the selected row at the last mouse click; the event filter uses it to find
     * the same event again in the full list.
     */
    private String stringEventDateForRow = null;
    /**
     * One-based position of the remembered event in the track's full event list, or 1 under a
     * specific filter; the event filter subtracts 1 to get a table row.
     */
    private int rowSelected = 0;

    private JScrollPane tableScroller;
    /**
     * Replaced with the TRACK_DATA_TRACKS list on each SAVE_DATA_TRACS_ROUTE update; tracks are
     * matched to vehicles by identity (==) everywhere except applySelection, which uses equals.
     */
    private List<VehicleTrack> trackData;
    private JXMapViewer map;
    /**
     * Vehicle last chosen in either combo or pointed at on the map; the selection listener
     * rebuilds the table when the combo disagrees with it.
     */
    private Vehicle vehicleNow = null;
    private DrozdWaypoint pointNow = null;
    /**
     * Last row picked by applySelection; the vehicle combo reselects it after a rebuild.
     */
    private int row = 0;
    /**
     * Vehicle last handled by the vehicle combo listener; a repeated action for the same item
     * returns early.
     */
    private Vehicle veh;
    /**
     * While false, no listener or update rebuilds the table; setFlagOpen sets it and fills the
     * table at once.
     */
    private boolean flagOpen = false;


    public EventPointTrackTable() {

        table = new JTable();
        // A null event list makes getRowCount return 0, so the table starts empty.
        table.setModel(new EventPointTrackTableModel(null));
        table.setAutoCreateColumnsFromModel(true);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setDragEnabled(false);
        // A DefaultTableModel reports Object.class for every column, so this renderer is installed
        // for all three columns.
        table.setDefaultRenderer(table.getColumnClass(1), new MyTableCellRenderer());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // When a row is selected while vehicleNow differs from the combo's vehicle (as after a map
        // pointer event), the table is rebuilt for vehicleNow before the combo is moved to it.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void valueChanged(ListSelectionEvent e) {
                int rowIndex = table.getSelectedRow();

                // The index is -1 when the selection is cleared, for example after setModel.
                if(rowIndex>-1){
                    if(vehicleNow != null) {
                        if (!vehicleCombo.getSelectedItem().equals(vehicleNow)) {
                            if (flagOpen) {
                                // lockUI and unlockUI bracket the database fetch and the rebuild.
                                model.lockUI();
                                for (VehicleTrack track : trackData) {
                                    if (track.getVehicle() == vehicleNow) {
                                        // Events are fetched only when the list is null or empty,
                                        // for the span from the first to the last waypoint time;
                                        // the track must hold at least one waypoint or get(0)
                                        // throws.
                                        if (track.getEvent() != null) {
                                            if (track.getEvent().size() <= 0){
                                                track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                        track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                            }
                                        } else {
                                            track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                    track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                        }
                                        // The model keeps the track's own event list, not a copy,
                                        // so setPoint below also shows through the table.
                                        EventPointTrackTableModel dtm_last = new EventPointTrackTableModel(track.getEvent());

                                        // Example: an event at 10:00:05 with waypoints at 10:00:00
                                        // and 10:00:10 gets the 10:00:10 waypoint. An event after
                                        // the last waypoint keeps whatever point it had before.
                                        for (DrozdEvent ev : track.getEvent()) {
                                            for (DrozdWaypoint p : (List<DrozdWaypoint>) track.getWaypoints()) {
                                                // This matcher keeps the first waypoint whose time
                                                // is at or after the event time, as the other
                                                // rebuilds do.
                                                if (ev.getDate().getTime() <= p.getTime().getTime()) {
                                                    ev.setPoint(p);
                                                    break;
                                                }
                                            }
                                        }

                                        table.setModel(dtm_last);
                                    }
                                }
                                model.unlockUI();
                            }
                            // Moving the combo here fires its listener, which then rebuilds for
                            // the same vehicle.
                            vehicleCombo.setSelectedItem(vehicleNow);
                        }
                    }
                    rowIndex = table.convertRowIndexToModel(rowIndex);
                    DrozdWaypoint activity = null;

                    try {
                        activity = ((EventPointTrackTableModel) table.getModel()).data.get(rowIndex).getPoint();
                    } catch (Exception e1) {}
                }
            }
        });


        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {

                // Captured before the click is hit-tested, from the current selection index used
                // as a model row.
                stringEventDateForRow = table.getModel().getValueAt(table.getSelectedRow(), 0).toString();

                // rowAtPoint gives -1 for a click below the last row, which the check below
                // filters out.
                int row = table.rowAtPoint(e.getPoint());
                if(row >= 0 && row <= table.getRowCount()) {
                    // The event time is stored both as text and as a parsed Date; setFlagOpen
                    // later uses both to reselect this event after the table is rebuilt.
                    model.getGlobalSettings().setEvt_ftime(dateFormat.format(((EventPointTrackTableModel) table.getModel()).data.get(row).getDate().getTime()));

                    try {
                        model.getGlobalSettings().setEvt_ftime_date(dateFormat.parse(dateFormat.format(((EventPointTrackTableModel) table.getModel()).data.get(row).getDate().getTime())));
                    } catch (ParseException f) {
                    }

                    // The current filter text is saved so setFlagOpen can restore the same filter.
                    model.getGlobalSettings().setNote(eventCombo.getSelectedItem().toString());

                    // Publishes the event's waypoint as the selected point and centres the map on
                    // its position.
                    model.setParam(MModel.Param.TRACK_MODE_SELECTED_POINT, ((EventPointTrackTableModel) table.getModel()).data.get(row).getPoint());
                    model.setMapCenterPosition(((EventPointTrackTableModel) table.getModel()).data.get(row).getPoint().getPosition());
                }


                // A double click also zooms the map to the level held in
                // MAP_GUARANTEED_ZOOM_LEVEL.
                if (e.getClickCount() >= 2) {
                    if (row > -1) {
                        row = table.convertRowIndexToModel(row);
                        DrozdWaypoint activity = ((EventPointTrackTableModel) table.getModel()).data.get(row).getPoint();

                        // instanceof is false only when the event has no point, so a double click
                        // on such a row does not zoom.
                        if(activity instanceof DrozdWaypoint){
                            model.setMapZoom( (Integer)model.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL) );
                        }
                    }

                }



            }
        });


        vehicleCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Compares by identity with the vehicle last handled, so the action fired again by
                // setSelectedItem inside the deferred runnable ends here.
                if (vehicleCombo.getSelectedItem() == veh) return;

                final Vehicle vehicle = getSelectedVehicle();

                veh = vehicle;
                vehicleNow = veh;
                // The selected vehicle is published to the model before the table is rebuilt.
                model.setParam(MModel.Param.TRACK_MODE_SELECTED_VEHICLE, vehicle);

                if (vehicle != null) {
                    if (vehicleCombo.getModel().getSize() > 0) {
                        // The rebuild is deferred to a later event-thread turn, after the current
                        // action event finishes.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                vehicleCombo.setSelectedItem(vehicle);

                                if (flagOpen) {
                                    for (VehicleTrack track : trackData) {
                                        if (track.getVehicle() == vehicle) {

                                            if (track.getEvent() != null) {
                                                if (track.getEvent().size() <= 0){
                                                    track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                            track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                                }
                                            } else {
                                                track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                        track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                            }
                                            EventPointTrackTableModel dtm_last = new EventPointTrackTableModel(track.getEvent());

                                            for (DrozdEvent ev : track.getEvent()) {
                                                for (DrozdWaypoint p : (List<DrozdWaypoint>) track.getWaypoints()) {
                                                    if (ev.getDate().getTime() <= p.getTime().getTime()) {
                                                        ev.setPoint(p);
                                                        break;
                                                    }
                                                }
                                            }

                                            table.setModel(dtm_last);

                                            // The remembered row may exceed the new vehicle's
                                            // event count. It resets to 0, and a vehicle without
                                            // events gets no selection.
                                            if(row >= table.getModel().getRowCount()) row = 0;
                                            if(table.getModel().getRowCount() > 0) table.setRowSelectionInterval(row,row);
                                            // setFlagOpen then also refills the event filter for
                                            // the new vehicle and restores any saved selection.
                                            setFlagOpen(true);
                                        }
                                    }
                                    return;
                                }
                            }});
                    }
                }

            }
        });

        eventCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Returns while the filter holds no entries, as it does for a vehicle without
                // events.
                if (eventCombo.getModel().getSize() == 0) return;

                final Vehicle vehicle = getSelectedVehicle();

                veh = vehicle;
                vehicleNow = veh;
                model.setParam(MModel.Param.TRACK_MODE_SELECTED_VEHICLE, vehicle);

                if (vehicleCombo.getModel().getSize() > 0) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            vehicleCombo.setSelectedItem(vehicle);

                            if (flagOpen) {
                                for (VehicleTrack track : trackData) {
                                    if (track.getVehicle() == vehicle) {
                                        if (track.getEvent() != null) {
                                            if (track.getEvent().size() <= 0){
                                                track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                        track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                            }
                                        } else {
                                            track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                    track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                        }
                                        // Starts empty; "Все события" swaps in the whole track
                                        // list, and any other choice gets only the events with
                                        // that note appended in the loop.
                                        EventPointTrackTableModel dtm_last = new EventPointTrackTableModel();

                                        if (eventCombo.getSelectedItem().toString().equals("Все события"))
                                            dtm_last = new EventPointTrackTableModel(track.getEvent());
                                        else
                                            rowSelected = 1;

                                        // index is the one-based position in the full list.
                                        // Example: events at 10:00:00, 10:05:00 and 10:10:00 with
                                        // a remembered text ending in 10:05:00 give rowSelected 2,
                                        // which becomes table row 1.
                                        int index = 0;
                                        for (DrozdEvent ev : track.getEvent()) {
                                            index ++;

                                            if (eventCombo.getSelectedItem().toString().equals(ev.getNote())) {
                                                dtm_last.addEventPointTrackTableModel(ev);
                                            }

                                            if (stringEventDateForRow != null){ //выборка строки при переходе предыдущая-последующая
                                                if (stringEventDateForRow.equals(dateFormat.format(ev.getDate().getTime()))) //выборка строки из предыдущий/последующий
                                                    rowSelected = index;
                                            }

                                            for (DrozdWaypoint p : (List<DrozdWaypoint>) track.getWaypoints()) {
                                                if (ev.getDate().getTime() <= p.getTime().getTime()) {
                                                    ev.setPoint(p);
                                                    break;
                                                }
                                            }
                                        }
                                        // Under a specific filter rowSelected is 1, but the
                                        // selection step below only runs for "Все события", so a
                                        // filtered table gets no automatic selection.
                                        if (!eventCombo.getSelectedItem().toString().equals("Все события"))
                                            rowSelected = 1;
                                        table.setModel(dtm_last);

                                        if(row > table.getModel().getRowCount()) row = 0;

                                        // Any exception here, such as one from a row index of -1
                                        // when rowSelected is 0, is dropped and leaves the table
                                        // without a selection.
                                        try {
                                            if (eventCombo.getSelectedItem().toString().equals("Все события")) {
                                                int rowViewIndex = table.convertRowIndexToView(rowSelected - 1);
                                                table.scrollRectToVisible(table.getCellRect(rowViewIndex, 0, true));
                                                table.setRowSelectionInterval(rowViewIndex, rowViewIndex);
                                            }
                                        } catch (Exception e3) {
                                        }
                                    }
                                }
                                return;
                            }
                        }});
                }

            }
        });


        // Row 0 holds the two labels and two combos in columns 0 to 3, and row 1 holds the table.
        setLayout(new GridBagLayout());
        int col = 0;
        add(new CLabel("Транспортное средство:"), new GridBagConstraints(col++,0,1,1,0,0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(vehicleCombo, new GridBagConstraints(col++,0,1,1,0,0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
        add(new CLabel("Фильтр событий:"), new GridBagConstraints(col++,0,1,1,0,0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
        add(eventCombo, new GridBagConstraints(col++,0,1,1,0,0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));

        tableScroller = new JScrollPane(table);
        // Built-in wheel scrolling is off; the wheel moves the selection instead, one row per
        // notch (rotation +1 or -1, so row 4 becomes row 5).
        tableScroller.setWheelScrollingEnabled(false);
        tableScroller.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                int row = -1;
                row = table.getSelectedRow();

                if(row >= 0 && row <= table.getRowCount()) {
                    row += e.getWheelRotation();
                    table.scrollRectToVisible(table.getCellRect(row, 0, true));

                    // Past either end, the view is scrolled but the selection and model are left
                    // as they were.
                    if(row < 0 || row >= table.getRowCount()) return;
                    table.setRowSelectionInterval(row, row);
                    row = table.convertRowIndexToModel(row);
                    DrozdWaypoint activity = ((EventPointTrackTableModel) table.getModel()).data.get(row).getPoint();
                    model.setParam(MModel.Param.TRACK_MODE_SELECTED_POINT, ((EventPointTrackTableModel) table.getModel()).data.get(row).getPoint());
                    model.setMapCenterPosition(((EventPointTrackTableModel) table.getModel()).data.get(row).getPoint().getPosition());

                    if (activity instanceof DrozdWaypoint) {
                        model.getGlobalSettings().setEvt_ftime(dateFormat.format(((EventPointTrackTableModel) table.getModel()).data.get(row).getDate().getTime()));

                        try {
                            model.getGlobalSettings().setEvt_ftime_date(dateFormat.parse(dateFormat.format(((EventPointTrackTableModel) table.getModel()).data.get(row).getDate().getTime())));
                        } catch (ParseException f) {
                        }
                        // Keeps the map's current zoom, unlike a double click, which forces the
                        // guaranteed zoom level.
                        model.setMapZoom(map.getZoom());
                    }
                }
            }});
        // col is 4 after the four adds above, so the table spans the whole header row and takes
        // all spare space.
        add(tableScroller, new GridBagConstraints(0,1,col,1,1,1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
    }



    /**
     * The field is cleared first, so the listener is removed through the model passed in, not
     * through the field.
     */
    public void destroy(JXMapViewer map, MModel model) {
        this.model = null;
        model.removeMModelListener(this);
    }


    /**
     * Must run before any listener fires, since every handler dereferences model and the wheel
     * handler also reads map.
     */
    public void init(JXMapViewer mapViewer, MModel model) {
        this.model = model;
        this.map = mapViewer;
        model.addMModelListener(this); 
    }


    /**
     * Stores the flag and rebuilds for the vehicle in the combo: it fetches and links events,
     * builds a filter list of distinct notes headed by "Все события", installs the table, then
     * restores the time and filter saved in the global settings. With no vehicle or no track data,
     * only the flag changes.
     */
    public void setFlagOpen(boolean flag){
        this.flagOpen = flag;

        boolean flagEventCombo = false;

        Vehicle vehicle = (Vehicle)vehicleCombo.getSelectedItem();

        if(vehicle != null && trackData != null){
            model.lockUI();
            final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();

            for (VehicleTrack track : trackData){
                if (track.getVehicle()==vehicle){
                    if (track.getEvent() != null) {
                        if (track.getEvent().size() <= 0){
                            track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                    track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                        }
                    } else {
                        track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                    }
                    EventPointTrackTableModel dtm_last = new EventPointTrackTableModel(track.getEvent());

                    for (DrozdEvent ev : track.getEvent()){
                        for (DrozdWaypoint p : (List<DrozdWaypoint>)track.getWaypoints()){
                            if(ev.getDate().getTime() <= p.getTime().getTime()){
                                ev.setPoint(p);
                                break;
                            }
                        }

                        // The "Все события" entry is added just before the first note, so a
                        // vehicle without events leaves the filter list empty.
                        if(comboModel.getSize() == 0) comboModel.addElement("Все события");

                        // A linear duplicate check keeps the first occurrence of each note: notes
                        // A, B, A give the entries "Все события", A, B.
                        for (short h = 0; h < comboModel.getSize(); h++){
                            if (comboModel.getElementAt(h).toString().equals(ev.getNote())) {
                                flagEventCombo = true;
                                break;
                            }
                        }

                        if (!flagEventCombo) comboModel.addElement(ev.getNote());
                        flagEventCombo = false;
                    }

                    // The filter model is installed on a later event-thread turn, after the table
                    // model below.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            eventCombo.setModel(comboModel);}});

                    table.setModel(dtm_last);

                    // Selects the first row whose time is at or after the saved time: with a saved
                    // 10:04:30 and rows at 10:00:00 and 10:05:00, the 10:05:00 row is chosen.
                    if(model.getGlobalSettings().getEvt_ftime() != null){
                        for (int h = 0; h < table.getModel().getRowCount(); h++) {
                            try {
                                if(dateFormat.parse(table.getModel().getValueAt(h, 0).toString()).getTime() >= model.getGlobalSettings().getEvt_ftime_date().getTime()){
                                    table.setRowSelectionInterval(h,h);
                                    table.scrollRectToVisible(table.getCellRect(h, 0, true));
                                    break;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // When a specific note was saved, that note is selected in the new filter
                        // list and the table is rebuilt with only its events.
                        if(model.getGlobalSettings().getNote() != null && !model.getGlobalSettings().getNote().equals("Все события")){
                            for (int j = 0; j < comboModel.getSize(); j++){
                                if(comboModel.getElementAt(j).toString().equals(model.getGlobalSettings().getNote())){
                                    comboModel.setSelectedItem(comboModel.getElementAt(j));
                                    break;
                                }
                            }

                            table.removeAll();
                            EventPointTrackTableModel dtm_last1 = new EventPointTrackTableModel();

                            for (int h = 0; h < track.getEvent().size(); h++){
                                if(track.getEvent().get(h).getNote().equals(model.getGlobalSettings().getNote())){
                                    // These rows go into the new model's own list, so the track's
                                    // event list is not touched.
                                    dtm_last1.data.add(track.getEvent().get(h));
                                }
                            }

                            table.setModel(dtm_last1);

                            // Here the time text must match exactly, unlike the at-or-after search
                            // above.
                            for (int h = 0; h < table.getModel().getRowCount(); h++) {
                                if(table.getModel().getValueAt(h, 0).toString().equals(model.getGlobalSettings().getEvt_ftime())){
                                    table.setRowSelectionInterval(h,h);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            model.unlockUI();
        }
    }


    public void paramsUpdated(Map<MModel.Param,Object> params, MModel.Param ... updatedParams) {

        for(MModel.Param param : updatedParams) {
            // Loading and period changes are skipped here, with no effect on the table.
            if(param==MModel.Param.LOADING_DATA || param==MModel.Param.PERIOD_END || param == MModel.Param.PERIOD_START) continue;

            if(param== MModel.Param.SAVE_DATA_TRACS_ROUTE){
		        // Replaces the tracks with the list from the model parameters.
		        trackData=(List<VehicleTrack>) params.get(MModel.Param.TRACK_DATA_TRACKS);

                // DefaultComboBoxModel selects the first element added, so the combo shows the
                // first track's vehicle.
                final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();

                for(VehicleTrack entry:trackData){
                    comboModel.addElement(entry.getVehicle());
                }

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        vehicleCombo.setModel(comboModel);

                        // The table is cleared only when there are no tracks; otherwise the old
                        // rows stay until a rebuild while flagOpen is set.
                        if(trackData.size() <= 0){
                            ((EventPointTrackTableModel)table.getModel()).data = new LinkedList<DrozdEvent>();
                            ((EventPointTrackTableModel)table.getModel()).fireTableDataChanged();
                        }

                        Vehicle vehicle = (Vehicle) vehicleCombo.getSelectedItem();

                        if (flagOpen) {
                            model.lockUI();
                            for (VehicleTrack track : trackData) {
                                if (track.getVehicle() == vehicle) {
                                    if (track.getEvent() != null) {
                                        if (track.getEvent().size() <= 0){
                                            track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                    track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                        }
                                    } else {
                                        track.setEvent(DBProvider.getEvent(track.getVehicle().getDevID(),
                                                track.getWaypoints().get(0).getTime(), (track.getWaypoints().get(track.getWaypoints().size() - 1)).getTime()));
                                    }
                                    EventPointTrackTableModel dtm_last = new EventPointTrackTableModel(track.getEvent());

                                    for (DrozdEvent ev : track.getEvent()) {
                                        for (DrozdWaypoint p : (List<DrozdWaypoint>) track.getWaypoints()) {
                                            if (ev.getDate().getTime() <= p.getTime().getTime()) {
                                                ev.setPoint(p);
                                                break;
                                            }
                                        }
                                    }

                                    table.setModel(dtm_last);
                                }
                            }
                            model.unlockUI();
                            return;
                        }
                    }});
            }

            if(param== MModel.Param.POINTED_POINT_ON_TRACK_EVENT){
                WPPusBounds pointed=(WPPusBounds) params.get(MModel.Param.POINTED_POINT_ON_TRACK_EVENT);

                // The pointed vehicle and point are kept in fields; applySelection reads pointNow
                // later on the event thread.
                vehicleNow = pointed.getVehicle();
                pointNow = pointed.getPoint();

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        applySelection(pointNow);}});
            }
        }
    }


    /**
     * Clears the selection, finds the track of vehicleNow by equals, finds its first waypoint
     * whose latitude and longitude equal the pointed point exactly, and selects the first table
     * row whose event point has an equal position. Nothing is selected if any step finds no match,
     * but the map is still repainted.
     */
    private void applySelection(DrozdWaypoint pointedVehicles) {
        table.getSelectionModel().clearSelection();
        if(pointedVehicles != null) {
            int index = -1;

            table.getSelectionModel().setValueIsAdjusting(true);
            if(vehicleNow != null && trackData != null) {
                int indexOfVehicle = -1;
                for(VehicleTrack track : trackData) {
                    if(track.getVehicle().equals(vehicleNow)) {
                        indexOfVehicle = trackData.indexOf(track);
                        break;
                    }
                }
                if(indexOfVehicle != -1) {
                    for (DrozdWaypoint point : trackData.get(indexOfVehicle).getWaypoints()) {
                        if (point.getPosition().getLatitude() == pointedVehicles.getPosition().getLatitude() && point.getPosition().getLongitude() == pointedVehicles.getPosition().getLongitude()) {
                            // index is the first table row whose event is tied to a point at this
                            // place, or -1 if no row is.
                            List<DrozdEvent> rows = ((EventPointTrackTableModel) table.getModel()).data;
                            for (int r = 0; rows != null && r < rows.size(); r++) {
                                if (rows.get(r).getPoint() != null && rows.get(r).getPoint().getPosition().equals(point.getPosition())) {
                                    index = r;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Because the selection was cleared at the start, the set branch is the normal path.
            if (index > -1) {
                table.scrollRectToVisible(table.getCellRect(index, 0, true));

                if(table.getSelectionModel().isSelectionEmpty()) table.getSelectionModel().setSelectionInterval(index, index);
                else table.getSelectionModel().addSelectionInterval(index, index);

                // Remembered so that a vehicle change can restore this row.
                row = index;
                model.setParam(MModel.Param.TRACK_MODE_SELECTED_POINT, pointedVehicles);
                model.setMapCenterPosition(pointedVehicles.getPosition());
            }
        }
        map.repaint();
    }


    /**
     * Returns whatever the vehicle combo holds, or null when it is empty.
     */
    private Vehicle getSelectedVehicle(){
        return (Vehicle) vehicleCombo.getSelectedItem();
    }


    /**
     * Rows come straight from the data list; the outer class reads and replaces that list
     * directly.
     */
    public class EventPointTrackTableModel extends DefaultTableModel {
        /**
         * When built from a track's list this is that same list object, so appending through the
         * model also appends to the track.
         */
        List<DrozdEvent> data;

        /**
         * Gives a fresh empty list, which filtered views fill through addEventPointTrackTableModel
         * or data.
         */
        public EventPointTrackTableModel() {

            Date ourFilterDate = new Date();
            ourFilterDate.setTime(30000);

            data = new LinkedList<DrozdEvent>();
        }

        public EventPointTrackTableModel(List<DrozdEvent> events) {

            data = events;

        }

        public void addEventPointTrackTableModel(DrozdEvent event){
            data.add(event);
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
            // A null list counts as zero rows, which is how the table starts.
            if (data != null) {
                return data.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getValueAt(int row, int column) {

            // No bounds check: a row outside the list makes get throw.
            DrozdEvent dao = data.get(row);

            if(column == 0) return dateFormat.format(dao.getDate().getTime());
            if(column == 1) return dao.getNote();
            if(column == 2) return dao.getEvt_format();

            // Not reached through the JTable, since getColumnCount limits columns to 0 to 2.
            return "не определён";
        }


        /**
         * Edits are ignored, and isCellEditable below keeps the editor from opening.
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {}

        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }


    /**
     * Paints every row that holds an event light gray with centred text, and a selected row red
     * with alpha 100 out of 255 over it.
     */
    private class ColorCellRenderer extends DefaultTableCellRenderer {


        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus,
                int row, int column ) {
            Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            // The list is typed DrozdEvent, so this is false only for a null entry, which gets the
            // table's own background.
            if( ((EventPointTrackTableModel)table.getModel()).data.get(row) instanceof DrozdEvent ) {
                c.setBackground( Color.LIGHT_GRAY );
            } else {
                c.setBackground( table.getBackground() );
            }

            this.setHorizontalAlignment(SwingConstants.CENTER);

            if (isSelected) {
                c.setBackground( new Color( 255, 0, 0, 100 ) );
            }
            return c;
        }
    }

}
