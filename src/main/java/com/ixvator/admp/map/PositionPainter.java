/*
 * Paints vehicle positions and agricultural field outlines as a layer over a JXMapViewer, driven
 * by an MModel. init attaches a mouse listener and a model listener, and destroy detaches them.
 * paramsUpdated caches positions, fields and flags from the model and asks for repaints. doPaint
 * draws the fields first, then each vehicle icon, recording every drawn icon's box in
 * vehicleLabelPositions. A click is tested against those boxes, recenters the map on the first hit
 * and publishes all hits as POINTED_VEHICLES, which comes back through paramsUpdated so those
 * vehicles are drawn enlarged with an info label.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.util.GeoLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.painter.AbstractPainter;

public class PositionPainter extends AbstractPainter<JXMapViewer> implements MView, MModelListener
{
    /**
     * Formats the position and last-contact timestamps in the info label drawn for pointed
     * vehicles.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Шрифт для отображения названия поля
     */
    private static final Font agroFieldNameFont = new Font("Dialog", Font.BOLD, 20);

    /**
     * Список прямоугольников в которые рисуются надписи техники
     */
    private Map<Vehicle, Rectangle> vehicleLabelPositions = new HashMap<Vehicle, Rectangle>();
    /**
     * Created in init and removed in destroy; it is null while the painter is not attached to a
     * map.
     */
    private PositionLayerMouseListener mouseListener;
    /**
     * Gates click handling. It is cleared when the display mode leaves POSITIONS, and set again
     * when the period end, vehicle selection or mode changes while in POSITIONS.
     */
    private boolean enabled = true;
    /**
     * The model and map are held only between init and destroy, which set them to null.
     */
    private MModel model;
    private JXMapViewer map;
    /**
     * Vehicles from the last accepted POINTED_VEHICLES update. These are drawn 1.4 times larger,
     * get the info label and are painted after the other positions.
     */
    private List<Vehicle> pointedVehicles = new ArrayList<Vehicle>();
    /**
     * Set from POSITION_DATA and set to null when the display mode is not POSITIONS; both painting
     * and click handling read it.
     */
    private Set<VehiclePosition> positions;

    /**
     * Список всех полей
     */
    private List<AgroField> agroFields;

    /**
     * Нужно ли отображать название агрополей
     */
    private boolean paintAgroFieldNames;

    /**
     * Нужно ли отображать агрополя
     */
    private boolean paintAgroFields;

    /**
     * Текущее редактируемое поле (или нулл, что значит что полей не редактируется)
     */
    private AgroField editingField;

    /**
     * Icons for control mode: red marks a position older than the threshold, green a recent one. A
     * failed read in the constructor leaves them null.
     */
    private BufferedImage greenIcon = null;
    private BufferedImage redIcon = null;
    /**
     * Copied from POSITION_DISPLAY_SUBMODE during each paint. True selects the red/green age
     * icons, false uses the vehicle's own icon, and any other submode keeps the previous value.
     */
    private boolean flag_control = false;
    /**
     * Age threshold in milliseconds, set from CONTROL_TIME. If control mode paints before any
     * value arrives, it defaults to 300000 ms.
     */
    private Date stopTimeBottomLimit;
    private static final Log log = LogFactory.getLog(PositionPainter.class);

    /**
     * True only while DISPLAY_MODE is POSITIONS; doPaint draws nothing otherwise.
     */
    private boolean visible;

    /**
     * Translation of the Graphics at the start of the current paint (the component origin), in
     * device pixels, which the Graphics' scale turns into component pixels
     */
    private double baseTranslateX;
    /**
     * Vertical counterpart, captured together with the X value at the start of doPaint and read by
     * paintWaypoint.
     */
    private double baseTranslateY;

    /**
     * Reads both control-mode icons from the classpath once per painter. On IOException the stack
     * trace is printed and the icon stays null.
     */
    public PositionPainter()
    {
        try
        {
            greenIcon = ImageIO.read(PositionPainter.class.getResourceAsStream(
                    "/com/ixvator/admp/map/icons/green.png"
            ));

            redIcon = ImageIO.read(PositionPainter.class.getResourceAsStream(
                    "/com/ixvator/admp/map/icons/red.png"
            ));
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Undoes init: the mouse listener and model listener are removed and the model and map links
     * are cleared. Pass the same map and model that init received.
     */
    @Override
    public void destroy(JXMapViewer _map, MModel _model)
    {
        if (mouseListener != null) _map.removeMouseListener(mouseListener);
        mouseListener = null;
        _model.removeMModelListener(this);
        this.model = null;
        this.map = null;
    }

    /**
     * Attaches to the map and model, then reads the current field list and painting flag so the
     * first paint does not wait for an update. Unboxing the Boolean requires the model to hold a
     * value for AGRO_FIELD_PAINTING. paintAgroFieldNames stays false until an update arrives.
     */
    @Override
    public void init(JXMapViewer _map, MModel _model)
    {
        this.mouseListener = new PositionLayerMouseListener(_map);
        _map.addMouseListener(mouseListener);
        this.map = _map;
        this.model = _model;
        _model.addMModelListener(this);

        agroFields = (List<AgroField>) model.getParam(MModel.Param.AGRO_FIELDS);
        paintAgroFields = (Boolean) model.getParam(MModel.Param.AGRO_FIELD_PAINTING);
    }

    /**
     * Turns a click on the map into a pointed-vehicle selection, using the boxes recorded by the
     * last paint.
     */
    private class PositionLayerMouseListener extends MouseAdapter
    {
        /**
         * The viewer this listener was added to; its current zoom is kept when recentering.
         */
        private JXMapViewer map;

        public PositionLayerMouseListener(JXMapViewer _map)
        {
            this.map = _map;
        }

        @Override
        public void mouseClicked(MouseEvent _e)
        {
            if (enabled)
            {
                // определяем, какие транспортные средства попапали под клик
                Point p = _e.getPoint();
                // Collects every vehicle whose last-drawn box contains the click. The map is a
                // HashMap, so the list order is unspecified.
                List<Vehicle> intersectingVehicles = new ArrayList<Vehicle>();
                for (Map.Entry<Vehicle, Rectangle> entry : vehicleLabelPositions.entrySet())
                {
                    if (entry.getValue().contains(p))
                        intersectingVehicles.add(entry.getKey());
                }

                // Only the first element of the hit list is taken; the loop always breaks after
                // one step.
                Vehicle vehPosition = null;

                if (intersectingVehicles.size() != 0)
                {
                    for (Iterator<Vehicle> i = intersectingVehicles.iterator(); i.hasNext();)
                    {
                        Vehicle position = i.next();
                        vehPosition = position;
                        break;
                    }
                }

                // Looks up the clicked vehicle's current position by object ID and stops at the
                // first match.
                if (positions != null && vehPosition != null)
                {
                    VehiclePosition matchedPosition = null;

                    for (VehiclePosition position : positions)
                    {
                        if (position.getVehicle().getObjID() == vehPosition.getObjID())
                        {
                            matchedPosition = position;
                            break;
                        }
                    }

                    if (matchedPosition != null)
                    {
                        // Recenters on that position at the current zoom.
                        model.setMapLocation(map.getZoom(), matchedPosition.getPosition().getPosition());
                    }
                }
                // Published even when empty, so clicking empty space clears the pointed set
                // through paramsUpdated.
                model.setParam(MModel.Param.POINTED_VEHICLES, intersectingVehicles);
            }
        }
    }

    /**
     * _params2 names the parameters that changed and _params holds their values. The loop records
     * flags and handles the simple cases at once; the display-mode logic below then runs once for
     * the whole batch.
     */
    @Override
    public void paramsUpdated(Map<MModel.Param, Object> _params, MModel.Param... _params2)
    {
        boolean dateChanged = false;
        boolean vehiclesChanged = false;
        boolean modeChanged = false;
        boolean pointedVehiclesUpdated = false;
        for (MModel.Param param : _params2)
        {
            if (param == MModel.Param.DISPLAY_MODE)
            {
                modeChanged = true;
            } else if (param == MModel.Param.POSITION_PAINT_VEHICLE_LABELS)
                map.repaint();
            else if (param == MModel.Param.PERIOD_END)
                dateChanged = true;
            else if (param == MModel.Param.SELECTED_VEHICLES)
                vehiclesChanged = true;
            else if (param == MModel.Param.POINTED_VEHICLES)
                pointedVehiclesUpdated = true;
            else if (param == MModel.Param.POSITION_DATA)
            {
                try
                {
                    // Stale hit boxes are cleared on the Swing event thread, where painting and
                    // click handling use this map. The call waits, so the clear finishes before
                    // the new position set is installed.
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            vehicleLabelPositions.clear();
                        }
                    });

                } catch (Exception _e)
                {
                }

                // Taken from the update map rather than from model.getParam.
                positions = (Set<VehiclePosition>) _params.get(MModel.Param.POSITION_DATA);
                map.repaint();
            } else if (param == MModel.Param.POSITION_DISPLAY_SUBMODE)
            {
            } else if (param == MModel.Param.EDITING_AGRO_FIELD)
            {
                // A null editing field means nothing is being edited, and every field is drawn.
                editingField = (AgroField) model.getParam(MModel.Param.EDITING_AGRO_FIELD);
                map.repaint();
            } else if (param == MModel.Param.AGRO_FIELDS)
            {
                agroFields = (List<AgroField>) model.getParam(MModel.Param.AGRO_FIELDS);
                log.info("AGRO_FIELDS");
                map.repaint();
            } else if (param == MModel.Param.AGRO_FIELD_NAME_PAINTING)
            {
                // Names are drawn only when this flag is set and the zoom is 7 or less.
                paintAgroFieldNames = (Boolean) model.getParam(MModel.Param.AGRO_FIELD_NAME_PAINTING);
                log.info("AGRO_FIELD_NAME_PAINTING");
                map.repaint();

            } else if (param == MModel.Param.AGRO_FIELD_PAINTING)
            {
                paintAgroFields = (Boolean) model.getParam(MModel.Param.AGRO_FIELD_PAINTING);
                log.info("AGRO_FIELD_PAINTING");
                map.repaint();

            }else if (param == MModel.Param.CONTROL_TIME){
                // смещение часового пояса в часах
                Date offsetDate = new Date(1000);

                // new Date(1000) is one second after the epoch; the local zone's offset at that
                // moment is taken in whole hours. For UTC+3 it is 3, which adds 3 * 3600000 =
                // 10800000 ms to the control time.
                this.stopTimeBottomLimit = new Date(((Date) _params.get(MModel.Param.CONTROL_TIME)).getTime()+ 3600000*(TimeZone.getDefault().getOffset(offsetDate.getTime()) / 3600000));
                log.info("YEAH!! = "+stopTimeBottomLimit);



                // Refreshes the viewer so the next paint recolors control icons against the new
                // threshold.
                map.updateUI();
            }

        }

        // The field is written only when the mode-derived value differs; the local variable
        // shadows it.
        MModel.DisplayMode mode = (MModel.DisplayMode) model.getParam(MModel.Param.DISPLAY_MODE);
        boolean visible = mode == MModel.DisplayMode.POSITIONS;
        if (this.visible != visible)
        {
            this.visible = visible;
        }
        // These branches exclude each other. If a pointed update arrives in the same batch as a
        // period, selection or mode change, only the first branch runs and the pointed list is not
        // replaced.
        if (mode == MModel.DisplayMode.POSITIONS && (dateChanged || vehiclesChanged || modeChanged))
        {
            Date date = (Date) model.getParam(MModel.Param.PERIOD_END);
            List<Vehicle> vehicles = (List<Vehicle>) model.getParam(MModel.Param.SELECTED_VEHICLES);
            enabled = true;
        } else if (pointedVehiclesUpdated && mode == MModel.DisplayMode.POSITIONS
                && _params.get(MModel.Param.POINTED_VEHICLES) != null
                && !_params.get(MModel.Param.POINTED_VEHICLES).equals(pointedVehicles))
        {
            // Accepted only in POSITIONS mode, when non-null and different from the current list.
            // For example, a click on empty space publishes an empty list, which differs from a
            // list holding one vehicle; the list is replaced and the repaint drops that vehicle's
            // enlargement.
            this.pointedVehicles = (List<Vehicle>) _params.get(MModel.Param.POINTED_VEHICLES);
            map.repaint();
        } else if (mode != MModel.DisplayMode.POSITIONS)
        {
            // Leaving POSITIONS drops the positions and disables clicks. Positions return only
            // with the next POSITION_DATA update.
            positions = null;
            enabled = false;
        }
    }

    /**
     * Draws the fields, then every position, using both the normal and the wrapped viewport so
     * points across the world's horizontal seam still appear.
     */
    @Override
    protected void doPaint(Graphics2D _g, JXMapViewer _map, int _width, int _height)
    {
        // While hidden, the painting thread pauses 50 ms and draws nothing. Hit boxes from the
        // last visible paint are kept, but clicks are disabled outside POSITIONS mode.
        if (!visible)
        {
            try
            {
                Thread.sleep(50);
            } catch (InterruptedException _e)
            {
                _e.printStackTrace();
            }
            return;
        }
        // Rebuilt on every paint, so only vehicles drawn this time can be clicked.
        vehicleLabelPositions.clear();
        // The origin translation is recorded so paintWaypoint can turn its current translation
        // into component pixels.
        baseTranslateX = _g.getTransform().getTranslateX();
        baseTranslateY = _g.getTransform().getTranslateY();
        Rectangle viewportBounds = _map.getViewportBounds();
        int zoom = _map.getZoom();
        Dimension sizeInTiles = _map.getTileFactory().getMapSize(zoom);
        int tileSize = _map.getTileFactory().getTileSize(zoom);
        // World width in pixels at this zoom; for example, 4 tiles of 256 pixels give 1024.
        Dimension sizeInPixels = new Dimension(sizeInTiles.width * tileSize, sizeInTiles.height * tileSize);

        // Fields are painted before the icons so vehicles appear on top of them.
        Rectangle2D mapBounds = GeoLib.getMapBounds(_map);

        if(agroFields != null && paintAgroFields)
            paintAgroFields(agroFields, editingField, _g, _map, mapBounds);

        // приводим координату окна к диапазону [0, ширина карты]
        double viewportX = viewportBounds.getX();
        // With a 1024-pixel world, a viewport x of -300 becomes 724 and 1500 becomes 476. A value
        // exactly equal to the width is left as it is.
        while (viewportX < 0)
        {
            viewportX += sizeInPixels.getWidth();
        }
        while (viewportX > sizeInPixels.getWidth())
        {
            viewportX -= sizeInPixels.getWidth();
        }

        // Both rectangles are in world pixels; the wrapped one is shifted left by one world width.
        // Example: world 1024, viewport x 900 and width 400 cover 900 to 1300. A point at world x
        // 100 misses the first rectangle but lies in the wrapped one (-124 to 276), so it is drawn
        // at 100 - (-124) = 224.
        Rectangle2D viewportRect = new Rectangle2D.Double(viewportX, viewportBounds.getY(),
                viewportBounds.getWidth(), viewportBounds.getHeight());
        Rectangle2D wrappedViewportRect = new Rectangle2D.Double(viewportX
                - sizeInPixels.getWidth(), viewportBounds.getY(), viewportBounds.getWidth(),
                viewportBounds.getHeight());


        // The most recent position of a pointed vehicle seen so far in the loop.
        VehiclePosition lastPosition = null;


        if (positions != null)
        {
        for (VehiclePosition vp : positions)
        {
            // Read for every position, so the submode in force decides the icon for the whole
            // paint.
            MModel.PositionDisplaySubMode subMode = (MModel.PositionDisplaySubMode) model.getParam(MModel.Param.POSITION_DISPLAY_SUBMODE);
            if(subMode == MModel.PositionDisplaySubMode.CONTROL_POSITION)
                flag_control=true;
            else if(subMode == MModel.PositionDisplaySubMode.GENERAL_POSITION)
                flag_control=false;


            // Pointed vehicles are not drawn here; the lastPosition block draws them.
            if (pointedVehicles.size() != 0 && pointedVehicles.contains(vp.getVehicle()))
            {
                lastPosition = vp;
            } else
            {
                if (vp.getPosition() != null)
                {
                    // Converts latitude and longitude to world pixels at the current zoom.
                    Point2D point = _map.getTileFactory().geoToPixel(vp.getPosition().getPosition(), _map.getZoom());

                    if (viewportRect.contains(point))
                    {
                        // The offset into the viewport is the component coordinate. Translating
                        // there lets paintWaypoint draw centered on the origin, and translating
                        // back gives the next position the same origin.
                        int x = (int) (point.getX() - viewportRect.getX());
                        int y = (int) (point.getY() - viewportRect.getY());
                        _g.translate(x, y);
                        paintWaypoint(_g, _map, vp);
                        _g.translate(-x, -y);
                    }

                    if (wrappedViewportRect.contains(point))
                    {
                        int x = (int) (point.getX() - wrappedViewportRect.getX());
                        int y = (int) (point.getY() - wrappedViewportRect.getY());
                        _g.translate(x, y);
                        paintWaypoint(_g, _map, vp);
                        _g.translate(-x, -y);
                    }
                }
            }

            // Because this block runs inside the loop, the last pointed position seen is drawn
            // again after every later position, so it ends up on top of them.
            if (lastPosition != null && lastPosition.getPosition() != null)
            {
                Point2D point = _map.getTileFactory().geoToPixel(
                    lastPosition.getPosition().getPosition(), _map.getZoom());

                if (viewportRect.contains(point))
                {
                    int x = (int) (point.getX() - viewportRect.getX());
                    int y = (int) (point.getY() - viewportRect.getY());
                    _g.translate(x, y);
                    paintWaypoint(_g, _map, lastPosition);
                    _g.translate(-x, -y);
                }

                if (wrappedViewportRect.contains(point))
                {
                    int x = (int) (point.getX() - wrappedViewportRect.getX());
                    int y = (int) (point.getY() - wrappedViewportRect.getY());
                    _g.translate(x, y);
                    paintWaypoint(_g, _map, lastPosition);
                    _g.translate(-x, -y);
                }
            }
        }

        }
        _map.updateUI();
    }


    // рисуем точку и метку, если нужно
    private boolean paintWaypoint(Graphics2D _g, JXMapViewer _map, VehiclePosition _position)
    {
        // A null value is treated as off.
        Boolean paintLabel = (Boolean) model.getParam(MModel.Param.POSITION_PAINT_VEHICLE_LABELS);
        Vehicle vehicle = _position.getVehicle();

        BufferedImage tractorIcon = null;

        if(flag_control == false){
            tractorIcon = _position.getVehicle().getIcon();
           }
        else{

            if(stopTimeBottomLimit == null){
                    this.stopTimeBottomLimit = new Date();
                    stopTimeBottomLimit.setTime(300000);
            }

            // The cutoff is now minus the threshold. With 300000 ms at 12:00:00 the cutoff is
            // 11:55:00; a point from 11:54:59 is red, one from 11:56:00 is green.
            Calendar now = GregorianCalendar.getInstance();
            Date tmp = new Date(now.getTime().getTime());

            tmp.setTime(now.getTime().getTime() - this.stopTimeBottomLimit.getTime());

            if(tmp.getTime() > _position.getLatestPointDate().getTime()){
                tractorIcon = redIcon;
                // The flag records the last color, so UPDATE_CONTROL_TABLE fires only when a
                // vehicle changes color, not on every paint.
                if(_position.getFlagColorIconControl()){
                    _position.setFlagColorIconControl(false);
                    model.setParam(MModel.Param.UPDATE_CONTROL_TABLE, null, true);
                }
            }

            else{
                tractorIcon = greenIcon;
                if(!_position.getFlagColorIconControl()){
                    _position.setFlagColorIconControl(true);
                    model.setParam(MModel.Param.UPDATE_CONTROL_TABLE, null, true);
                }
            }

        }

        int w = tractorIcon.getWidth(), h = tractorIcon.getHeight();

        // Pointed vehicles are enlarged; a 32-pixel icon becomes 44.8 pixels.
        double scale = 1;
        if (pointedVehicles.contains(vehicle))
        {
            scale = 1.4;
        }

        // Above 180 the icon is drawn upright, moved to center it with a one-pixel shift from the
        // transform. Otherwise the destination x corners are swapped (16 to -16 for a 32-pixel
        // icon at scale 1), so the image is mirrored left to right.
        if(180 < _position.getVec()){
            AffineTransform t =  AffineTransform.getTranslateInstance(-1, 1);
            t.scale(scale, scale);
            _g.translate(-w * scale / 2, -h * scale / 2);
            _g.drawImage(tractorIcon, t, null);
            _g.translate(w * scale / 2, h * scale / 2);
        }
        else
            _g.drawImage(tractorIcon, (int) (w * scale / 2), (int) (-h * scale / 2), (int) (-w * scale / 2), (int) (h * scale / 2), 0, 0, w, h, null);

        // The label starts half an icon width to the right of the center, and the translation is
        // undone afterwards.
        if ((paintLabel != null) && (paintLabel.booleanValue() == true))
        {
            _g.translate(0.5 * w, 0);
            VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.black,
                    _position.getVehicle().getName() + " " + _position.getVehicle().getRegNumber());
            _g.translate(-0.5 * w, 0);
        }
        // The last-contact line shows the later of the latest point date and the last update time.
        // A non-null getEvt_format turns the text red and adds that value as an extra line.
        if (pointedVehicles.contains(vehicle))
        {
            _g.translate(0.5 * w, 0);
            // With a fuel value of -2 no fuel line is added; the branch below adds the fuel value
            // and getEvt_ftime.
            if(_position.getGet_fuel_liters() == -2){
                if(_position.getLatestPointDate().getTime() > _position.getLastUpdateTime().getTime())
                {
                if(_position.getVehicle().getEvt_format() != null)
                VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.red, "ТС: " + _position.getVehicle(),
                        "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                        "Последняя связь: " + dateFormat.format(_position.getLatestPointDate()),
                        "Cкорость: " + _position.getLatestPointVelocity() + " км/ч",_position.getVehicle().getEvt_format()
                );
                    else
                        VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.black, "ТС: " + _position.getVehicle(),
                    "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                    "Последняя связь: " + dateFormat.format(_position.getLatestPointDate()),
                    "Cкорость: " + _position.getLatestPointVelocity() + " км/ч"

            );
                }
        else{
                    if(_position.getVehicle().getEvt_format() != null)
                    VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.red, "ТС: " + _position.getVehicle(),
                            "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                            "Последняя связь: " + dateFormat.format(_position.getLastUpdateTime()),
                            "Cкорость: " + _position.getLatestPointVelocity() + " км/ч",_position.getVehicle().getEvt_format()
                    );
                else
              VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.black, "ТС: " + _position.getVehicle(),
                    "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                    "Последняя связь: " + dateFormat.format(_position.getLastUpdateTime()),
                    "Cкорость: " + _position.getLatestPointVelocity() + " км/ч"
            );
                }
                }
            else{
                // Same selection as above, with the fuel line appended.
                if(_position.getLatestPointDate().getTime() > _position.getLastUpdateTime().getTime())
                {
                    if(_position.getVehicle().getEvt_format() != null)
                    VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.red, "ТС: " + _position.getVehicle(),
                        "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                        "Последняя связь: " + dateFormat.format(_position.getLatestPointDate()),
                        "Cкорость: " + _position.getLatestPointVelocity() + " км/ч",
                        "Топливо: " + _position.getGet_fuel_liters() + " л," + " в " + dateFormat.format(_position.getEvt_ftime()),_position.getVehicle().getEvt_format()
                );
                    else
                        VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.black, "ТС: " + _position.getVehicle(),
                    "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                    "Последняя связь: " + dateFormat.format(_position.getLatestPointDate()),
                    "Cкорость: " + _position.getLatestPointVelocity() + " км/ч",
                    "Топливо: " + _position.getGet_fuel_liters() + " л," + " в " + dateFormat.format(_position.getEvt_ftime())
            );
                }
            else{
                    if(_position.getVehicle().getEvt_format() != null)
                    VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.red, "ТС: " + _position.getVehicle(),
                        "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                        "Последняя связь: " + dateFormat.format(_position.getLastUpdateTime()),
                        "Cкорость: " + _position.getLatestPointVelocity() + " км/ч",
                        "Топливо: " + _position.getGet_fuel_liters() + " л," + " в " + dateFormat.format(_position.getEvt_ftime()),_position.getVehicle().getEvt_format()
                );
                    else
                        VehicleLabelPainter.paintLabel(_g, Color.BLACK, Color.black, "ТС: " + _position.getVehicle(),
                    "Положение: " + dateFormat.format(_position.getLatestPointDate()),
                    "Последняя связь: " + dateFormat.format(_position.getLastUpdateTime()),
                    "Cкорость: " + _position.getLatestPointVelocity() + " км/ч",
                    "Топливо: " + _position.getGet_fuel_liters() + " л," + " в " + dateFormat.format(_position.getEvt_ftime())
            );
                }
            }

            _g.translate(-0.5 * w, 0);
        }

        // Translation relative to the paint's origin, divided by the scale, gives component
        // pixels. The box is the unscaled icon size plus a one-pixel margin. Example: scale 2 and
        // translation 400 give 200, so a 32-pixel icon gets x 183 and width 34.
        Rectangle r = new Rectangle((int) ((_g.getTransform().getTranslateX() - baseTranslateX) / _g.getTransform().getScaleX()) - tractorIcon.getWidth() / 2 - 1,
                (int) ((_g.getTransform().getTranslateY() - baseTranslateY) / _g.getTransform().getScaleY()) - tractorIcon.getHeight() / 2 - 1, tractorIcon.getWidth() + 2, tractorIcon.getHeight() + 2);

        // A later draw of the same vehicle replaces its box, so the wrapped copy or a repeated
        // pointed draw wins.
        vehicleLabelPositions.put(vehicle, r);

        return true;
    }

    /**
     * Рисуем все агрополя
     *
     * @param agroFields     массив всех агрополей
     * @param editingField   редактируемое сейчас поле, или нулл если ничего не редактируется
     */
    private synchronized void paintAgroFields(List<AgroField> agroFields, AgroField editingField, Graphics2D _g, JXMapViewer map, Rectangle2D mapBounds)
    {
            // The fill is the border color at alpha 100 of 255, so the map shows through.
            Color fillColor = new Color(250, 218, 94, 100);
            Color borderColor = new Color(250, 218, 94);
        _g.setStroke(new BasicStroke(2));

        for (AgroField agroField : agroFields)
        {
            // не отрисовываем поле, которое сейчас редактируется
            if (agroField.equals(editingField))
                continue;

            Polygon p = null;
            // The polygon builder depends on zoom: toPolygon10 at 10 and above, toPolygon5 from 7
            // to 9, and toPolygon below 7.
            if(map.getZoom()>=10)
                p= GeoLib.toPolygon10(agroField.getPoints(),map, mapBounds);
            else if(map.getZoom()<10 && map.getZoom()>=7)
                p= GeoLib.toPolygon5(agroField.getPoints(),map, mapBounds);
            else
                p= GeoLib.toPolygon(agroField.getPoints(),map, mapBounds);

            // Fields that yield no polygon are skipped.
            if (p != null)
            {
                _g.setColor(fillColor);
                _g.fill(p);
                _g.setColor(borderColor);
                _g.draw(p);

                if (paintAgroFieldNames && map.getZoom() <= 7)
                {
                    String text = agroField.getName();

                    Rectangle2D stringBouns = _g.getFontMetrics(agroFieldNameFont).getStringBounds(text, _g);

                    Rectangle2D shapeBounds = p.getBounds2D();
                    // Centered horizontally on the polygon's bounds; y is the text baseline, so
                    // the name sits just above the center.
                    double x = shapeBounds.getCenterX() - stringBouns.getWidth() / 2;
                    double y = shapeBounds.getCenterY();


                    // рисуем текст
                    _g.setFont(agroFieldNameFont);
                    _g.setColor(Color.orange.darker());

                    _g.drawString(text, (float) x, (float) y);
                }
            }
        }
        // Leaves a stroke of width 1 for the vehicle painting that follows.
        _g.setStroke(new BasicStroke(1));
    }
}
