package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.GeoCoderProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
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
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXMapViewer;

/**
 * Panel to hold directions request options and waypoints definitions: origin, waypoints and
 * destination of a laid route. The route itself is computed by RouteFinderPanel on
 * CALCULATE_ROUTE_COMMAND.
 */
public class RequestPanel extends JPanel implements RouteFinderComponent, RouteFinderModelListener
{
    /** Combo indexes of the two ends; waypoint combos use their position. */
    private static final int ORIGIN = -1, DESTINATION = -2;

    private RouteFinderModel model;
    private JXMapViewer map;
    private GDirectionsRequest request;
    private GDirectionsResponse response;

    private JComboBox originTF = createComboBox(ORIGIN);
    private JComboBox destinationTF = createComboBox(DESTINATION);
    private ArrayList<JComboBox> waypointsTF = new ArrayList<JComboBox>();
    private List<JButton> waypointsTFButtons = new ArrayList<JButton>();
    private List<waypointsTFNameId> waypointsNameId = new ArrayList<waypointsTFNameId>();
    /** Stored geo zones picked for the two ends; id 0 while none is picked. */
    private waypointsTFNameId originZone = new waypointsTFNameId(null, 0);
    private waypointsTFNameId destinationZone = new waypointsTFNameId(null, 0);
    private JButton originTFButton = createZoneButton(originZone);
    private JButton destinationTFButton = createZoneButton(destinationZone);

    private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JButton saveTrackButton = new JButton("Сохранить маршрут в БД");
    private RouteFinderInitDataThread saveThread;
    private JScrollPane scrollpane;
    private PaintRoutePanel routePanel;

    /** The route saved last, 0 while none is saved. */
    private long routeID = 0;

    public long getRouteID()
    {
        return routeID;
    }

    public RequestPanel()
    {
        JButton add = new JButton("Добавить");
        add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // At most 9 waypoint rows; the three lists stay parallel by position (the button
                // picks into the zone added before it).
                if (waypointsTF.size() < 9)
                {
                    waypointsNameId.add(new waypointsTFNameId(null, 0));
                    waypointsTFButtons.add(createButton(waypointsTF.size()));
                    waypointsTF.add(createComboBox(waypointsTF.size()));
                    relayout();
                }
            }
        });

        JButton makeRoute = new JButton("Проложить маршрут");
        makeRoute.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                model.setParam(RouteFinderModel.Param.CALCULATE_ROUTE_COMMAND, true, true);
            }
        });

        JButton reset = new JButton("Сброс");
        reset.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reset();
            }
        });

        saveTrackButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                save();
            }
        });

        buttonPanel.add(add);
        buttonPanel.add(makeRoute);
        buttonPanel.add(reset);
        initGUI();
    }

    /**
     * Lays out the rows top to bottom: route points, buttons, save button. Callers run removeAll
     * first, since each call adds all components again.
     */
    void initGUI()
    {
        setLayout(new GridBagLayout());

        if (routePanel == null)
            routePanel = new PaintRoutePanel(this, request, model, originTF, originTFButton, destinationTFButton, destinationTF, waypointsTF, waypointsTFButtons, waypointsNameId, scrollpane);
        else
            routePanel.update(this, request, model, originTF, originTFButton, destinationTFButton, destinationTF, waypointsTF, waypointsTFButtons, waypointsNameId, scrollpane);
        if (scrollpane == null)
            scrollpane = new JScrollPane(routePanel);
        // 25 px more per waypoint: 100 with none, at most 200.
        scrollpane.setMinimumSize(new Dimension(250, Math.min(100 + 25 * waypointsTF.size(), 200)));

        add(scrollpane, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
        add(buttonPanel, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
        add(saveTrackButton, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
    }

    private void relayout()
    {
        removeAll();
        initGUI();
        revalidate();
    }

    /**
     * An editable combo: typed text (once edited, not again as the selection it becomes) is the
     * request's point at this index and is geocoded, and the places found are offered in the list;
     * a chosen place replaces the text.
     */
    private JComboBox createComboBox(final int index)
    {
        final JComboBox combo = new JComboBox();
        combo.setEditable(true);
        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object selectedValue = combo.getSelectedItem();
                if (selectedValue instanceof GPlacemark)
                    setPlacemark(index, (GPlacemark) selectedValue);
                else if (selectedValue instanceof String && "comboBoxEdited".equals(e.getActionCommand()))
                {
                    setPlacemark(index, new GPlacemark((String) selectedValue));
                    final AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode((String) selectedValue);
                    future.addListener(new AFutureListener()
                    {
                        public void operationComplete()
                        {
                            if (future.getResult() != null)
                                for (GPlacemark p : future.getResult().getPlacemarks())
                                    combo.addItem(p);
                            combo.setPopupVisible(true);
                        }
                    });
                }
            }
        });
        return combo;
    }

    private void setPlacemark(int index, GPlacemark placemark)
    {
        if (index == ORIGIN)
            request.setOrigin(placemark);
        else if (index == DESTINATION)
            request.setDestination(placemark);
        else
        {
            // Pads the waypoint list with empty placemarks so that index is valid before set.
            while (index >= request.getWaypoints().size())
                request.getWaypoints().add(new GPlacemark());
            request.getWaypoints().set(index, placemark);
        }
        map.repaint();
    }

    /**
     * The letter button of waypoint index: picks a stored geo zone for it.
     */
    JButton createButton(int index)
    {
        return createZoneButton(waypointsNameId.get(index));
    }

    private JButton createZoneButton(final waypointsTFNameId zone)
    {
        JButton button = new JButton();
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opens on the current choice, or without a preset while nothing is picked.
                RouteFinderDialogLoadPolygon dialog = new RouteFinderDialogLoadPolygon(RequestPanel.this, zone.getName(), zone.getId(), false);
                dialog.setVisible(true);
                zone.setId(dialog.getID());
                zone.setName(dialog.getName());
            }
        });
        return button;
    }

    /**
     * Saves the laid route, its stops and points through RouteFinderInitDataThread, which calls
     * saveDone when it ends.
     */
    private void save()
    {
        if (request.getPointsRoute().isEmpty() || response == null)
        {
            JOptionPane.showMessageDialog(this, "Для сохранения маршрута нужно указать пункт отправки и пункт прибытия", "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (saveThread != null && saveThread.isAlive())
            return;
        // PostGIS LINESTRING of the route points as "lon lat" pairs, as SaleMan writes it
        StringBuilder line = new StringBuilder();
        for (Location point : request.getPointsRoute())
            line.append(line.length() == 0 ? "" : ",").append(point.getLongitude()).append(' ').append(point.getLatitude());
        model.setParam(RouteFinderModel.Param.LOADING_DATA, null, true);
        saveThread = new RouteFinderInitDataThread(this, "public.geometryfromtext('LINESTRING(" + line + ")', 4326)",
                String.valueOf(request.getOrigin()), String.valueOf(request.getDestination()), response.getDistance(),
                originZone.getId(), destinationZone.getId(), waypointsNameId, request);
        saveThread.start();
    }

    public void saveDone(long ID)
    {
        model.setParam(RouteFinderModel.Param.LOADING_DATA_COMPLITE, null, true);
        routeID = ID;
        JOptionPane.showMessageDialog(this, "Маршрут " + request.getOrigin() + " - " + request.getDestination() + " удачно сохранён", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        model.setParam(RouteFinderModel.Param.ROUTE_FINDER_ID, ID, true);
        model.setParam(RouteFinderModel.Param.POIS, DBProvider.RouteFindergetPOIsTest(ID), true);
    }

    /**
     * Clears the points, the zone picks and the laid route.
     */
    private void reset()
    {
        ((DefaultComboBoxModel) originTF.getModel()).removeAllElements();
        ((DefaultComboBoxModel) destinationTF.getModel()).removeAllElements();
        waypointsTF.clear();
        waypointsTFButtons.clear();
        waypointsNameId.clear();
        for (waypointsTFNameId zone : new waypointsTFNameId[] { originZone, destinationZone })
        {
            zone.setId(0);
            zone.setName(null);
        }
        request.setOrigin(null);
        request.setDestination(null);
        request.clear();
        routeID = 0;
        relayout();
        model.setParam(RouteFinderModel.Param.GDIRECTIONS_RESPONSE, null);
        model.setParam(RouteFinderModel.Param.POIS, DBProvider.RouteFindergetPOIsTest(0), true);
    }

    /**
     * Called by PaintRoutePanel after a waypoint row is deleted: fits the list's height and drops
     * the request's waypoints no row shows any more.
     */
    void change(int x, int y)
    {
        scrollpane.setSize(new Dimension(scrollpane.getWidth(), y + 5));
        request.copy(waypointsTF);
    }

    public void init(JXMapViewer map, RouteFinderModel model)
    {
        model.addModelListener(this);
        this.request = model.getDirectionsRequest();
        this.model = model;
        this.map = map;
    }

    public void destroy(JXMapViewer map, RouteFinderModel model)
    {
        model.removeModelListener(this);
        this.model = null;
    }

    public void paramsUpdated(Map<RouteFinderModel.Param, Object> params, RouteFinderModel.Param... updatedParams)
    {
        for (RouteFinderModel.Param param : updatedParams)
        {
            if (param == RouteFinderModel.Param.GDIRECTIONS_RESPONSE)
            {
                response = (GDirectionsResponse) params.get(param);
            }
            else if (param == RouteFinderModel.Param.CALCULATE_ROUTE_COMMAND)
            {
                // The map may have set or moved points of the request: the combos follow it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        showPlacemark(originTF, request.getOrigin());
                        showPlacemark(destinationTF, request.getDestination());
                        if (request.getWaypoints().size() != waypointsTF.size())
                        {
                            waypointsTF.clear();
                            waypointsTFButtons.clear();
                            while (waypointsNameId.size() > request.getWaypoints().size())
                                waypointsNameId.remove(waypointsNameId.size() - 1);
                            for (GPlacemark wp : request.getWaypoints())
                            {
                                if (waypointsNameId.size() <= waypointsTF.size())
                                    waypointsNameId.add(new waypointsTFNameId(null, 0));
                                waypointsTFButtons.add(createButton(waypointsTF.size()));
                                JComboBox combo = createComboBox(waypointsTF.size());
                                combo.addItem(wp);
                                waypointsTF.add(combo);
                            }
                            relayout();
                        }
                        else
                        {
                            for (int j = 0; j < waypointsTF.size(); j++)
                                showPlacemark(waypointsTF.get(j), request.getWaypoints().get(j));
                        }
                    }
                });
            }
        }
    }

    /**
     * Makes combo show the placemark, leaving it alone when it already does.
     */
    private static void showPlacemark(JComboBox combo, GPlacemark placemark)
    {
        if (!Objects.equals(combo.getSelectedItem(), placemark))
        {
            ((DefaultComboBoxModel) combo.getModel()).removeAllElements();
            if (placemark != null)
                combo.addItem(placemark);
        }
    }
}
