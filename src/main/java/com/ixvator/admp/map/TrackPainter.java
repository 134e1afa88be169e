/*
 * Draws vehicle tracks on a map viewer as one painter layer: sector polygons, coloured track lines
 * with direction arrows, vehicle icons, stops, refuelments, GSM fixes, a target marker and one
 * info label. Data and display flags come in through paramsUpdated, which copies model values into
 * fields and usually asks for a repaint. doPaint then draws from those fields, and while drawing
 * it records each item's screen rectangle in sorted maps keyed by GUILib.locationIndex.
 * TrackMouseAdapter tests clicks against those maps and writes selections back into the model.
 * init has to run before any event reaches the painter, and destroy undoes its registrations.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleGSM;
import com.ixvator.admp.map.data.VehicleMovement;
import com.ixvator.admp.map.data.VehicleRefuelment;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.map.data.VehicleStop;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.map.data.WPPusBounds;
import com.ixvator.admp.map.directions.mapping.IntervalStops;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.admp.util.TimeLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactory;
import org.jdesktop.swingx.painter.AbstractPainter;

/*
 * Отображение треков, остановок, заправок и точек на треках
 */
public class TrackPainter extends AbstractPainter<JXMapViewer> implements MModelListener, MView, PropertyChangeListener {
	private static final Log log = LogFactory.getLog(TrackPainter.class);
	/**
	 * Bold 20-point font, used only for sector names that paintAgroFields draws at zoom 7 or
	 * lower.
	 */
	private static final Font agroFieldNameFont = new Font("Dialog", Font.BOLD, 20);
	
	/**
	 * Set by init and set to null by destroy; painting callbacks, model updates and clicks all
	 * dereference them.
	 */
	private MModel model; 
	private JXMapViewer map; 
	/**
	 * Replaced as a whole on a TRACK_DATA_TRACKS update; when it is null or empty, doPaint stops
	 * after the sector layer.
	 */
	private List<VehicleTrack> trackData; 
	/**
	 * GSM fixes, drawn only while GSM_PAINTING is on.
	 */
	private List<VehicleGSM> trackGSM; 
	/**
	 * Stops and refuelments per vehicle, looked up by the selected vehicle in
	 * paintVehicleActivities.
	 */
	private Map<Vehicle, List<VehicleActivity>> activities;
	/**
	 * Hit index for track waypoints. The key is GUILib.locationIndex of a hit rectangle's
	 * lower-right edge, and the value holds the rectangle and its waypoint. The map is cleared and
	 * refilled on every visible paint, so clicks test exactly what the last frame drew. A put with
	 * an equal key replaces the earlier entry.
	 */
	private SortedMap<Integer, WPPusBounds> pointBoundsMap = new TreeMap<Integer, WPPusBounds>(); 
	/**
	 * Same keying scheme, for stop, refuelment, GSM and target icons.
	 */
	private SortedMap<Integer, VehicleActivityBounds> activityBoundsMap = new TreeMap<Integer, VehicleActivityBounds>(); 
	/**
	 * Same keying scheme, for vehicle icons at track ends; only right clicks read it.
	 */
	private SortedMap<Integer, VehiclePositionBounds> vehiclePositionBounds = new TreeMap<Integer, VehiclePositionBounds>(); 
	private TrackMouseAdapter mouseAdapter; 
	private List<AgroField> agroFields; 
	private AgroField editingField; 
	/**
	 * Waypoint picked by a left click; paintLabel shows its details when no activity is picked.
	 */
	private WPPusBounds clickedWaypointBounds; 
	/**
	 * Waypoint picked by a right click, handed to the model under DELETE_POINT_SHOW.
	 */
	private WPPusBounds clickedWaypointBoundsDELETE;
	/**
	 * Rectangle of the picked activity icon; paintLabel gives it priority over
	 * clickedWaypointBounds. The painting methods reset it and set it again when they reach the
	 * selected item.
	 */
	private VehicleActivityBounds clickedActivityBounds; 
	/**
	 * Vehicle icon that was right-clicked last; the popup menu action reads it when it fires.
	 */
	private VehiclePositionBounds clickedVehiclePosBounds; 
	/**
	 * After a non-null TRACK_MODE_SELECTED_ACTIVITY update, at most one of these four selections
	 * is non-null. selectedMovement also drives the highlighted stretch in paintTrack.
	 */
	private VehicleStop selectedStop; 
	private VehicleMovement selectedMovement; 
	private VehicleRefuelment selectedRefuelment;
	private VehicleGSM selectedGSM; 

	/**
	 * Year-month-day, 24-hour time pattern shared by every label.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	/**
	 * Two fraction digits rounded half up, so an average speed of 7.456 prints as 7.46. The
	 * decimal separator follows the default locale.
	 */
	private final NumberFormat numberFromat = NumberFormat.getInstance(); 
	/**
	 * Loaded once in the constructor; an icon whose read did not complete stays null.
	 */
	private final BufferedImage stopIcon;
	private final BufferedImage refuelBlueIcon;
	private final BufferedImage refuelRedIcon;
	private final BufferedImage target;
	private final BufferedImage GSMIcon;
	private boolean paintAgroFieldNames; 
	private boolean paintAgroFields; 
	/**
	 * Screen position of the selected stop, refuelment or GSM icon found during the current
	 * drawing loop. Zero in either coordinate counts as no selection, and both are reset to zero
	 * afterwards.
	 */
	private int selectedX, selectedY; 
	/**
	 * Recomputed by isPointLabelsDisabled whenever quick-field painting or sector editing changes.
	 */
	private boolean disableOnClickLabelPainting; 
	
	private Rectangle renderedTrackContext; 
	private BufferedImage renderedTracks;

	/**
	 * Copy of GSM_PAINTING. When true, GSM fixes are drawn in doPaint and again inside
	 * paintVehicleActivities.
	 */
	private boolean disableOnClickGSMPainting; 

	/**
	 * Vehicle picked in track mode. Its track is painted last, and its stops, refuelments and
	 * target are drawn; null skips all of these.
	 */
	private Vehicle selectedVehicle; 
	/**
	 * True while DISPLAY_MODE is TRACKS. When false, doPaint draws nothing and clicks are ignored.
	 */
	private boolean visible; 
	/**
	 * Source of the stop-length threshold in paintVehicleActivities; null falls back to the fixed
	 * value 30.
	 */
	private IntervalStops intervalStop; 
	/**
	 * Waypoint marked with the target icon in the TRACK and EVENT submodes.
	 */
	private DrozdWaypoint selectedPoint;

	/**
	 * Set true on each paint that has a selected vehicle, then set false for TRACK and EVENT; with
	 * no selected vehicle it keeps its last value.
	 */
	private boolean paintLableFlag = true;
	/**
	 * Set by a left click or a TRACK_MODE_SELECTED_POINT update, and cleared when new tracks
	 * arrive; the target icon is drawn only while it is true.
	 */
	private boolean flagPaintTarget = false;
	/**
	 * True while the submode is EVENT; a left-clicked waypoint is then published as
	 * POINTED_POINT_ON_TRACK_EVENT instead of POINTED_POINT_ON_TRACK.
	 */
	private boolean flagSubModeEvent = false;
	
	public TrackPainter(){
		numberFromat.setMaximumFractionDigits(2);
		numberFromat.setRoundingMode(RoundingMode.HALF_UP);

		BufferedImage stop = null;
		BufferedImage refuelBlue = null;
		BufferedImage refuelRed = null;
		BufferedImage targetLoad = null;
		BufferedImage targetGSM = null;
		// All five reads share one try block, so an IOException skips the reads after it; those
		// icons, like the failed one, stay null, and the painter is still built. The paths start
		// with a slash, so they resolve from the classpath root rather than the package of
		// PositionPainter.
		try {
			stop = ImageIO.read(PositionPainter.class.getResource("/com/ixvator/admp/map/icons/stop20.png")); 
			refuelBlue = ImageIO.read(PositionPainter.class.getResource("/com/ixvator/admp/map/icons/filling-blue.png")); 
			refuelRed = ImageIO.read(PositionPainter.class.getResource("/com/ixvator/admp/map/icons/filling-red.png")); 
			targetLoad = ImageIO.read(PositionPainter.class.getResource("/com/ixvator/admp/map/icons/target.png"));
			targetGSM = ImageIO.read(PositionPainter.class.getResource("/com/ixvator/admp/map/icons/gsm.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.refuelBlueIcon = refuelBlue;
		this.refuelRedIcon = refuelRed;
		this.stopIcon = stop;
		this.target = targetLoad;
		this.GSMIcon = targetGSM;
	}
	
	/**
	 * Функция добавления/отображения компонентов трека на карте
	 */
	@Override protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		// While the layer is hidden it waits 50 ms and draws nothing.
		if (!visible) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e){ 
				e.printStackTrace();
			}
			return;
		}
		
		Color labelColor = java.awt.Color.BLACK;
		// The origin of this rectangle is subtracted from every geoToPixel result to get drawing
		// coordinates on the component.
		Rectangle2D mapBounds = GeoLib.getMapBounds(map); 

		// Отображение секторов
		if (agroFields != null && paintAgroFields) {
			// Sectors go first, under everything else, and still appear when there are no tracks.
			paintAgroFields(agroFields, editingField, g, map, mapBounds);
		}
		
		if (trackData == null || trackData.size() <= 0) return; 
		
		// Отображение треков транспорта
		activityBoundsMap.clear();
		// The hit maps are rebuilt from scratch, so click tests only see what this frame draws.
		pointBoundsMap.clear();
		vehiclePositionBounds.clear();
		// The selected vehicle's track is held back and drawn after all others. Its lines
		// therefore sit on top, and its waypoints win any hit-map key they share with other
		// tracks.
		VehicleTrack lastTrack = null; 
		for (VehicleTrack track : trackData) {
			if (selectedVehicle != null && selectedVehicle.equals(track.getVehicle())) {
				lastTrack = track;
				continue;
			}
			paintTrack(track, g, map.getTileFactory(), map.getZoom(), mapBounds, pointBoundsMap); 
		}
		if (lastTrack != null) {
			paintTrack(lastTrack, g, map.getTileFactory(), map.getZoom(), mapBounds, pointBoundsMap); 
		}
		
		// Отображение рисунка транспорта на последней точке трека
		paintLatestVehiclePositionOnTracks(g, map, mapBounds); 

		// Отображение точек по GSM
		if (disableOnClickGSMPainting && trackGSM != null) {
			paintVehicleGSM(selectedVehicle, g, map, mapBounds);
		}


		// Отображение элементов режимов Остановок, Заправок, Событий транспорта
		if (editingField == null) {
			// Activity overlays and labels are drawn only when no sector is being edited; while
			// editing, painting ends after the vehicle icons and GSM fixes.
			if (selectedVehicle != null){
				paintLableFlag = true;
				// Отображение остановок и заправок

				MModel.TrackDisplaySubMode subMode = (MModel.TrackDisplaySubMode)model.getParam(MModel.Param.TRACK_DISPLAY_SUBMODE); 
				if (subMode == MModel.TrackDisplaySubMode.REFUEL) {
					flagSubModeEvent = false;
					paintVehicleActivities(selectedVehicle, g, map, mapBounds, false, true);
				} else if (subMode == MModel.TrackDisplaySubMode.STOPS) {
					flagSubModeEvent = false;
					paintVehicleActivities(selectedVehicle, g, map, mapBounds, true, false);
				}  else if (subMode == MModel.TrackDisplaySubMode.TRACK) {
					paintLableFlag = false;
					flagSubModeEvent = false;
					if (flagPaintTarget == true) {
						paintVehicleTrackTarget(selectedVehicle, g, map, mapBounds);
					}
				} else if (subMode == MModel.TrackDisplaySubMode.EVENT) {
					flagSubModeEvent = true;
					paintLableFlag = false;
					if (flagPaintTarget == true) {
						paintVehicleTrackTarget(selectedVehicle, g, map, mapBounds);
					}
				}

			}
			// Labels come last so they cover tracks and icons.
			if (paintLableFlag == true){
				paintLabel(labelColor, g, map, mapBounds);
			}
			return;
		}
	}

	/**
	 * Функция принимает обновленные данные, свойства и режимы отображения, производит их переинициализацию
	 */
	@Override public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
		boolean startDateChanged = false;
		boolean endDateChanged = false;
		boolean vehiclesChanged = false;
		boolean modeChanged = false;

		// Some keys are read from the params map and others straight from the model.
		for (MModel.Param param : updatedParams) {

			if (param == MModel.Param.DISPLAY_MODE) {
				modeChanged = true;
			} else if (param == MModel.Param.PERIOD_END) {
				endDateChanged = true;
			} else if (param == MModel.Param.PERIOD_START) {
				startDateChanged = true;
			} else if (param == MModel.Param.SELECTED_VEHICLES) {
				vehiclesChanged = true; 

			} else if (param == MModel.Param.TRACK_DATA_TRACKS) {

				// New tracks drop the target marker until a point is picked again. The list is
				// written back under SAVE_DATA_TRACS_ROUTE, and this branch does not repaint by
				// itself.
				flagPaintTarget = false;
				this.trackData = (List<VehicleTrack>)params.get(MModel.Param.TRACK_DATA_TRACKS); 
				log.info("REPAINT this.trackData="+this.trackData);
				model.setParam(MModel.Param.SAVE_DATA_TRACS_ROUTE, this.trackData, true);

			} else if (param == MModel.Param.TRACK_DATA_GSM) {
				this.trackGSM = (List<VehicleGSM>)params.get(MModel.Param.TRACK_DATA_GSM); 
				map.repaint();
			} else if (param == MModel.Param.TRACK_DATA_ACTIVITIES) {
				this.activities = (Map<Vehicle, List<VehicleActivity>>)model.getParam(MModel.Param.TRACK_DATA_ACTIVITIES); 
			} else if (param == MModel.Param.LOAD_INTREVAL_STOPS) {
				IntervalStops response = (IntervalStops) params.get(MModel.Param.LOAD_INTREVAL_STOPS);
				intervalStop = response;
				map.repaint();
			} else if (param == MModel.Param.TRACK_DISPLAY_SUBMODE) {
				// Clearing the movement means no orange stretch carries over into the new submode.
				selectedMovement = null;
				map.repaint(); 
			} else if (param == MModel.Param.EDITING_AGRO_FIELD) {
				editingField = (AgroField) model.getParam(MModel.Param.EDITING_AGRO_FIELD); 
				// Opening or closing a sector for editing changes whether point labels are
				// suppressed.
				disableOnClickLabelPainting = isPointLabelsDisabled();
				map.repaint(); 
			} else if (param == MModel.Param.AGRO_FIELDS) {
				agroFields = (List<AgroField>) model.getParam(MModel.Param.AGRO_FIELDS); 
				map.repaint();
			} else if (param == MModel.Param.AGRO_FIELD_NAME_PAINTING) {
				// The cast value is unboxed into a boolean, so a null here throws
				// NullPointerException; the same holds for AGRO_FIELD_PAINTING and GSM_PAINTING
				// below.
				paintAgroFieldNames = (Boolean) model.getParam(MModel.Param.AGRO_FIELD_NAME_PAINTING); 
				map.repaint(); 
			} else if (param == MModel.Param.AGRO_FIELD_PAINTING) {
				paintAgroFields = (Boolean) model.getParam(MModel.Param.AGRO_FIELD_PAINTING); 
				map.repaint(); 
			} else if (param == MModel.Param.QUICK_FIELD_PAINTING) {
				disableOnClickLabelPainting = isPointLabelsDisabled();
				map.repaint(); 
			} else if (param == MModel.Param.GSM_PAINTING) {
				disableOnClickGSMPainting = (Boolean) model.getParam(MModel.Param.GSM_PAINTING);
				map.repaint();
			} else if (param == MModel.Param.TRACK_MODE_SELECTED_VEHICLE) {
				selectedVehicle = (Vehicle) model.getParam(MModel.Param.TRACK_MODE_SELECTED_VEHICLE);
				map.repaint();
			} else if (param == MModel.Param.TRACK_MODE_SELECTED_POINT) {

				// The point is stored without a repaint of its own; the marker appears on the next
				// paint.
				flagPaintTarget = true;
				selectedPoint = (DrozdWaypoint)model.getParam(MModel.Param.TRACK_MODE_SELECTED_POINT);
			} else if (param == MModel.Param.TRACK_MODE_SELECTED_ACTIVITY) {
				VehicleActivity activity = (VehicleActivity)model.getParam(MModel.Param.TRACK_MODE_SELECTED_ACTIVITY);
				// A null activity clears the clicked bounds and only the first non-null selection,
				// checked in the order stop, refuelment, movement, GSM.
				if (activity == null){
					if (selectedStop != null) {
						selectedStop = null;
					} else if (selectedRefuelment != null) {
						selectedRefuelment = null;
					} else if (selectedMovement != null) {
						selectedMovement = null;
					} else if (selectedGSM != null){
						selectedGSM = null;
					}
					clickedActivityBounds = null;
					map.repaint();
				} else if (activity != null) {
						// A new activity takes the slot for its own type and clears the other
						// three, unless it equals one of those other selections; in that case
						// every slot is cleared. For example, a VehicleStop arriving while nothing
						// is selected becomes selectedStop.
						if (activity instanceof VehicleStop && !activity.equals(selectedRefuelment) && !activity.equals(selectedMovement) && !activity.equals(selectedGSM)) {
							selectedStop = (VehicleStop)activity;
							selectedMovement = null;
							selectedGSM = null;
							selectedRefuelment = null;
						} else if (activity instanceof VehicleRefuelment && !activity.equals(selectedStop) && !activity.equals(selectedMovement) && !activity.equals(selectedGSM)) {
							selectedRefuelment = (VehicleRefuelment)activity;
							selectedGSM = null;
							selectedStop = null;
							selectedMovement = null;
						} else if (activity instanceof VehicleMovement && !activity.equals(selectedStop) && !activity.equals(selectedRefuelment) && !activity.equals(selectedGSM)) {
							selectedMovement = (VehicleMovement)activity;
							selectedStop = null;
							selectedGSM = null;
							selectedRefuelment = null;
						}	else if (activity instanceof VehicleGSM && !activity.equals(selectedStop) && !activity.equals(selectedRefuelment) && !activity.equals(selectedMovement)){
							selectedGSM = (VehicleGSM)activity;
							selectedMovement = null;
							selectedStop = null;
							selectedRefuelment = null;
						}	else {
							selectedGSM = null;
							selectedMovement = null;
							selectedStop = null;
							selectedRefuelment = null;
						}
					map.repaint();
					}
			}
		}

		// Runs after every update, whatever changed: visibility follows DISPLAY_MODE being TRACKS.
		// Only a switch from hidden to visible, with tracks loaded, refits the map.
		MModel.DisplayMode mode = (MModel.DisplayMode) model.getParam(MModel.Param.DISPLAY_MODE); 
		boolean visible = mode == MModel.DisplayMode.TRACKS; 
		if (this.visible != visible) {
			this.visible = visible; 

			if (trackData != null && visible) {

				// The start values lie outside any valid latitude or longitude, so the first real
				// position replaces them. Waypoints without a position are skipped.
				double minLongtitude = 200;
				double minLatitude = 200;
				double maxLongtitude = -200;
				double maxLatitude = -200;

				for (VehicleTrack track : trackData) {
					for (DrozdWaypoint p : track.getWaypoints()) {
						
						if (p.getPosition() != null){
						double lon = p.getPosition().getLongitude();
						double lat = p.getPosition().getLatitude();
						minLongtitude = Math.min(minLongtitude, lon);
						minLatitude = Math.min(minLatitude, lat);
						maxLongtitude = Math.max(maxLongtitude, lon);
						maxLatitude = Math.max(maxLatitude, lat);
						}
					}
				}

				Rectangle2D mapViewport = model.getMapViewportBounds(); 
				// Both casts unbox Integer values, so both zoom parameters must be present in the
				// model.
				int maxZoom = (Integer) model.getParam(MModel.Param.MAP_MAX_ZOOM);
				int guaranteedZoom = (Integer) model.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);
				// The fitted centre and zoom are written to the model rather than applied to the
				// viewer directly.
				GeoLib.MoveMapParamListener listener = new GeoLib.MoveMapParamListener() {
					@Override public void viewChanged(GeoPosition centerPosition, int zoom) {
						model.setMapLocation(zoom, centerPosition);
					}
				};

				GeoLib.moveMapToFit(listener, minLatitude, maxLatitude, minLongtitude, maxLongtitude, true, mapViewport, maxZoom, guaranteedZoom);
			}
		}
	}

	private boolean isPointLabelsDisabled() {
		// Null counts as off. The result is true when quick-field painting is on or a sector is
		// open for editing.
		Boolean quickField = (Boolean) model.getParam(MModel.Param.QUICK_FIELD_PAINTING); 
		quickField = quickField == null? false : quickField;

		Boolean agroField = model.getParam(MModel.Param.EDITING_AGRO_FIELD) != null; 
		agroField = agroField == null? false : agroField;

		return quickField || agroField;
	}

	@Override public void destroy(JXMapViewer map, MModel model) {
		// Reverses each registration made in init, then drops the model and viewer references.
		model.removeMModelListener(this);
		map.removePropertyChangeListener("center", this); 
		map.removePropertyChangeListener("zoom", this); 

		if (mouseAdapter != null) {
			map.removeMouseListener(mouseAdapter);
			mouseAdapter = null; 
		}
		this.model = null; 
		this.map = null; 
	}
	
	/**
	 * Функция производит инициализцию TrackPainter с получением параметров модели карты и исходных данных для отображения на карте
	 */
	@SuppressWarnings("unchecked") @Override public void init(JXMapViewer map, MModel model) {
		// Model and viewer are stored before the listeners are added, since the listeners read
		// these fields.
		this.model = model; 
		this.map = map; 

		model.addMModelListener(this);
		map.addPropertyChangeListener("center", this); //$NON-NLS-1$
		map.addPropertyChangeListener("zoom", this); //$NON-NLS-1$
		
		this.mouseAdapter = new TrackMouseAdapter();
		map.addMouseListener(mouseAdapter); 

		// Seeds the sector state, which would otherwise wait for the next AGRO_FIELDS update.
		// AGRO_FIELD_PAINTING must be non-null because it is unboxed into a boolean.
		this.agroFields = (List<AgroField>) model.getParam(MModel.Param.AGRO_FIELDS);
		this.paintAgroFields = (Boolean) model.getParam(MModel.Param.AGRO_FIELD_PAINTING); 

	}

	/**
	 * Registered for center and zoom changes in init, but it takes no action.
	 */
	@Override public void propertyChange(PropertyChangeEvent evt) {
	}
	
	/*
	 * Производит отображение трека транспорта
	 */
	@SuppressWarnings({"boxing", "null"}) private final void paintTrack(VehicleTrack track, Graphics2D g, TileFactory tileFactory, int zoom, Rectangle2D mapBounds, SortedMap<Integer, WPPusBounds> pointBoundsMap) {
		Color trackColor = track.getTrackColor();
		List<DrozdWaypoint> waypoints = track.getWaypoints();
		Vehicle vehicle = track.getVehicle();
		List<VehicleSpeedLimit> speedLimits = track.getSpeedLimits();
		
		g.setColor(trackColor);

		// Each segment is sorted into one class: normal or preview, over or under the active speed
		// limit, or part of the selected movement. Each class is then stroked once in its own
		// style.
		TrackShape mainTrackPath = new TrackShape(); 
		TrackShape speedOverLimitPath = new TrackShape(); 
		TrackShape speedUnderLimitPath = new TrackShape(); 
		TrackShape tempSpeedOverLimitPath = new TrackShape(); 
		TrackShape tempSpeedUnderLimitPath = new TrackShape(); 
		TrackShape tempTrackPath = new TrackShape(); 
		TrackShape selectedTrack = new TrackShape();

		boolean first = true; 
		Point2D previousPoint = null; 
		VehicleSpeedLimit activeSpeedLimit = null;
		int activeSpeedLimitIndex = -1;
		// The limits are sorted by their natural ordering, and the first active one is taken. If
		// none is active, the last one stays current, and its own isActive check keeps it from
		// applying.
		if (speedLimits != null && speedLimits.size() > 0) {
			Collections.sort(speedLimits);
			do {
				activeSpeedLimitIndex++;
				activeSpeedLimit = speedLimits.get(activeSpeedLimitIndex);
			} while (!activeSpeedLimit.isActive() && activeSpeedLimitIndex < speedLimits.size() - 1 );
		}
		
		for (DrozdWaypoint w : waypoints) {

			Point2D point = tileFactory.geoToPixel(w.getPosition(), zoom); 

			boolean speedLimitApplied = false;
			boolean paintArrow = false; 
			// The first waypoint has no segment; it only gets a hit rectangle.
			if (previousPoint != null) {
				
				double x1 = previousPoint.getX() - mapBounds.getX(); 
				double y1 = previousPoint.getY() - mapBounds.getY(); 
				double x2 = point.getX() - mapBounds.getX(); 
				double y2 = point.getY() - mapBounds.getY();
				
				// An arrow is drawn only when the segment spans at least 12 pixels on some axis. A
				// move of 5 by 13 pixels gets one; a move of 11 by 11 does not.
				paintArrow = !(Math.abs(x2 - x1) < 12) || !(Math.abs(y2 - y1) < 12); 
				// A segment takes its class from its end waypoint. The limit applies when that
				// waypoint's time lies strictly between the limit's from and to dates, and the
				// average speed is then compared with the minimum and maximum.
				speedLimitApplied = activeSpeedLimit != null && activeSpeedLimit.isActive() && activeSpeedLimit.getFromDate().before(w.getTime()) && activeSpeedLimit.getToDate().after(w.getTime()); 
				if (activeSpeedLimit != null && activeSpeedLimit.isActive() && activeSpeedLimit.getFromDate().before(w.getTime()) && activeSpeedLimit.getToDate().after(w.getTime()) && (w.getAvgVelocity() < activeSpeedLimit.getSpeedMin() || w.getAvgVelocity() > activeSpeedLimit.getSpeedMax())) {			
					// Preview waypoints go into the dashed shapes and the rest into the solid
					// ones.
					if (w.isPreview()) {
						if (w.getAvgVelocity() < activeSpeedLimit.getSpeedMin()) {
							tempSpeedUnderLimitPath.addLine(x1, y1, x2, y2);	
						} else if (w.getAvgVelocity() > activeSpeedLimit.getSpeedMax()) {
							tempSpeedOverLimitPath.addLine(x1, y1, x2, y2);
						}
					} else if (w.getAvgVelocity() < activeSpeedLimit.getSpeedMin()) {
						speedUnderLimitPath.addLine(x1, y1, x2, y2);
					} else if (w.getAvgVelocity() > activeSpeedLimit.getSpeedMax()) {
						speedOverLimitPath.addLine(x1, y1, x2, y2);
					}
				} else {
					if (w.isPreview()) {
						tempTrackPath.addLine(x1, y1, x2, y2);
					} else {
						mainTrackPath.addLine(x1, y1, x2, y2);
					}
				}
				// The movement window is shifted one second later at both ends and includes both
				// ends. A movement that starts at second 100 and finishes at second 400 highlights
				// end waypoints from 101 to 401, and only on that movement's own vehicle.
				Date selectionEnd = null; 
				Date selectionStart = null; 
				if (selectedMovement != null) {
					selectionEnd = new Date(selectedMovement.getFinish().getTime() + 1000);
					selectionStart = new Date(selectedMovement.getStart().getTime() + 1000); 
				}
				if (selectedMovement != null && selectionStart.getTime() <= w.getTime().getTime() && selectionEnd.getTime() >= w.getTime().getTime() && selectedMovement.getVehicle().equals(track.getVehicle())) {
					selectedTrack.addLine(x1, y1, x2, y2);
				}
			}
			
			// Once a waypoint passes the current limit's end, the index moves to the next active
			// limit, or to the last one. This waypoint was already classified with the old limit.
			if (activeSpeedLimit != null && activeSpeedLimit.getToDate().before(w.getTime()) && activeSpeedLimitIndex < speedLimits.size() - 1) {
				do {
					activeSpeedLimitIndex++;
					activeSpeedLimit = speedLimits.get(activeSpeedLimitIndex);
				} while (!activeSpeedLimit.isActive() && activeSpeedLimitIndex < speedLimits.size() - 1 );
			}
		 
			// Вычисление угла для поворота стрелок для отображения направления
			if (paintArrow && previousPoint != null) {
				int x  = (int)(previousPoint.getX() - mapBounds.getX()); 
				int y = (int)(previousPoint.getY() - mapBounds.getY());
				// The arrow sits at the previous point; the rotation and translation are undone in
				// reverse order.
				g.translate(x, y);

				// The arrow polygon points along positive x and is turned toward the current
				// point. A zero dx gives a right angle up or down, atan covers the other slopes,
				// and adding pi flips leftward moves: dx -3 with dy 0 gives atan(0) plus pi,
				// pointing left.
				double dy = (point.getY() - previousPoint.getY());
				double dx = (point.getX() - previousPoint.getX());
				double theta = dy >= 0 ? Math.PI / 2 : 3 * Math.PI / 2;
				if (dx != 0) {
					theta = Math.atan(dy / dx);
				}
				if (dx < 0) {
					theta += Math.PI;
				}
				
				g.rotate(theta);
				g.fill(triangle);
				g.rotate(-theta);
				g.translate(-x, -y);
			}

			int x  = (int)(point.getX() - mapBounds.getX()); 
			int y = (int)(point.getY() - mapBounds.getY());

				// Each waypoint gets an 8x8 hit rectangle centred on it, keyed from x+4, y+4, the
				// rectangle's lower-right edge. The speed limit is stored only when it applied to
				// this waypoint, for the label.
				pointBoundsMap.put(GUILib.locationIndex(x + 3 + 1, y + 3 + 1), new WPPusBounds(w, new Rectangle(x - 3 - 1, y - 3 - 1,8, 8), vehicle, speedLimitApplied ? activeSpeedLimit : null)); 
			previousPoint = point;
		}

		// The drawing order sets the layering: normal and preview lines, then red over-limit and
		// darker red under-limit lines, solid before dashed, with the selected movement last.
		Stroke strokeBackup = g.getStroke();
		g.setColor(trackColor);
		g.setStroke(new BasicStroke(1.5f)); 
		g.draw(mainTrackPath.getPath());

		g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f, new float[] {5f, 5f}, 0f)); 
		g.draw(tempTrackPath.getPath());

		g.setColor(Color.red);
		g.setStroke(new BasicStroke(2f)); 
		g.draw(speedOverLimitPath.getPath());
		
		g.setColor(Color.red.darker());
		g.draw(speedUnderLimitPath.getPath());

		g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f, new float[] {5f, 5f}, 0f)); 
		g.setColor(Color.red);
		g.draw(tempSpeedOverLimitPath.getPath());
		g.setColor(Color.red.darker());
		g.draw(tempSpeedUnderLimitPath.getPath());
	
	
		// The selected movement is drawn twice, a 7-pixel black line under a 5-pixel orange one,
		// which leaves a 1-pixel black edge on each side.
		g.setStroke(new BasicStroke(7));
		g.setColor(Color.BLACK);
		g.draw(selectedTrack.getPath());

		
		g.setStroke(new BasicStroke(5));
		g.setColor(Color.ORANGE);
		g.draw(selectedTrack.getPath());



	// Restores the caller's stroke; the colour is left at the last one set.
	g.setStroke(strokeBackup);
	}


	/**
	 * Draws at most one info box. A clicked activity wins over a clicked waypoint. A stop shows
	 * vehicle, start, finish and duration; a refuelment shows fuel change and start, taken from
	 * selectedRefuelment; a GSM fix shows cell data and time. Each activity branch also requires
	 * the activity not to equal the selections of the other kinds.
	 */
	private void paintLabel(Color color, Graphics2D g, JXMapViewer map, Rectangle2D mapBounds) {
		if (clickedActivityBounds != null){

			if (clickedActivityBounds.activity instanceof VehicleStop && !clickedActivityBounds.activity.equals(selectedGSM) && !clickedActivityBounds.activity.equals(selectedRefuelment)) {			
				Point2D point = map.getTileFactory().geoToPixel(((VehicleStop)clickedActivityBounds.activity).getLocation(), map.getZoom()); 
				int x  = (int)(point.getX() - mapBounds.getX()); 
				int y = (int)(point.getY() - mapBounds.getY());
				g.translate(x, y);
				VehicleLabelPainter.paintLabel(g, color, Color.black, clickedActivityBounds.vehicle.getName() + " " + clickedActivityBounds.vehicle.getRegNumber(), "Начало: " + dateFormatter. format(clickedActivityBounds.activity.getStart()),
						"Окончание: " +  dateFormatter. format(clickedActivityBounds.activity.getFinish()),
						"Длительность:" + TimeLib.formatTime(clickedActivityBounds.activity.getDuration())
						);
				g.translate(-x, -y);
			} else if (clickedActivityBounds.activity instanceof VehicleRefuelment && !clickedActivityBounds.activity.equals(selectedGSM) && !clickedActivityBounds.activity.equals(selectedStop)) {
				Point2D point = map.getTileFactory().geoToPixel(selectedRefuelment.getLocation(), map.getZoom()); 
				int x  = (int)(point.getX() - mapBounds.getX()); 
				int y = (int)(point.getY() - mapBounds.getY());
				g.translate(x, y);
				VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, selectedRefuelment.getFuelChange() + " л. " + dateFormatter.format(selectedRefuelment.getStart()));
				g.translate(-x, -y);
			} else if (clickedActivityBounds.activity instanceof VehicleGSM && !clickedActivityBounds.activity.equals(selectedStop) && !clickedActivityBounds.activity.equals(selectedRefuelment)) {			
				Point2D point = map.getTileFactory().geoToPixel(((VehicleGSM)clickedActivityBounds.activity).getLocation(), map.getZoom()); 
				int x  = (int)(point.getX() - mapBounds.getX()); 
				int y = (int)(point.getY() - mapBounds.getY());
				g.translate(x, y);
				List<String> rows = new LinkedList<String>();
				rows.add("cell: " + ((VehicleGSM)clickedActivityBounds.activity).getCellid());
				rows.add("lac: " + ((VehicleGSM)clickedActivityBounds.activity).getLac() );
				rows.add("mccmnc: " + ((VehicleGSM)clickedActivityBounds.activity).getMccmnc() );
				rows.add("Время: " + dateFormatter.format(((VehicleGSM)clickedActivityBounds.activity).getEvt_ftime().getTime()));
				VehicleLabelPainter.paintLabel(g, color, Color.black, rows.toArray(new String[0]));
				g.translate(-x, -y);
			}
			
		} else if (clickedWaypointBounds != null){
			Point2D point = map.getTileFactory().geoToPixel(clickedWaypointBounds.getPoint().getPosition(), map.getZoom()); 
			int x  = (int)(point.getX() - mapBounds.getX()); 
			int y = (int)(point.getY() - mapBounds.getY());
			g.translate(x, y);
			
			List<String> rows = new LinkedList<String>();
			rows.add(clickedWaypointBounds.getVehicle().getName() + " " + clickedWaypointBounds.getVehicle().getRegNumber());
			rows.add("Время: " + dateFormatter.format(clickedWaypointBounds.getPoint().getTime())); 
			rows.add("Скорость: " + clickedWaypointBounds.getPoint().getVelocity() + " км/ч");
			rows.add("C\u0440. Скорость: " + numberFromat.format(clickedWaypointBounds.getPoint().getAvgVelocity()) + " км/ч");
			// The limit row appears only when a speed limit applied to this waypoint in
			// paintTrack.
			if (clickedWaypointBounds.getSpeedLimit() != null) {
				rows.add("Ограничение: " + clickedWaypointBounds.getSpeedLimit().getSpeedMin() + "-" + clickedWaypointBounds.getSpeedLimit().getSpeedMax() + " км/ч");
			}
			rows.add("GSM Связь: " + getGSMLevelString(clickedWaypointBounds.getPoint()));
			rows.add("GPS Связь: " + getGPSLevelString(clickedWaypointBounds.getPoint()));

			VehicleLabelPainter.paintLabel(g, color, Color.black, rows.toArray(new String[0]));
			
			g.translate(-x, -y);
		}
	}
	
	/*
	 * Отображение иконки транспорта на его текущей позиции
	 */
	private void paintLatestVehiclePositionOnTracks(Graphics2D g, JXMapViewer map, Rectangle2D mapBounds) {
		// A track without a current position gets no icon and no entry in vehiclePositionBounds.
		for (VehicleTrack vtrack : trackData) {
			GeoPosition position = vtrack.getCurrentPosition(); 
			if (position == null) continue; 

			// The vehicle icon must be non-null, because its size is read at once.
			BufferedImage icon = vtrack.getVehicle().getIcon();
			int iconWidth = icon.getWidth();
			int iconHeight = icon.getHeight();
		
			Point2D point = map.getTileFactory().geoToPixel(position, map.getZoom()); 
			int x  = (int)(point.getX() - mapBounds.getX()); 
			int y = (int)(point.getY() - mapBounds.getY());
			g.translate(x, y);
		
			// A negative direction draws the icon as it is. Otherwise the destination x runs from
			// +w/2 to -w/2, which mirrors the icon horizontally about the point.
			if (getVehicleIconPaintDirection(vtrack) < 0) {
				g.drawImage(icon, null, -iconWidth/2, -iconHeight/2);
			} else {
				g.drawImage(icon, iconWidth / 2, -iconHeight / 2, -iconWidth / 2, iconHeight/2, 0, 0, iconWidth, iconHeight, null);
			}
			// Keyed from the icon rectangle's lower-right corner plus one pixel, like the other
			// hit maps.
			vehiclePositionBounds.put(GUILib.locationIndex(x + iconWidth/2 + 1, y + iconHeight / 2 + 1), new VehiclePositionBounds(vtrack.getVehicle(), new Rectangle(x - iconWidth/2, y - iconHeight/2, iconWidth, iconHeight)));

			g.translate(-x, -y);
		}
	}
	
	@SuppressWarnings("boxing") 
	private int getVehicleIconPaintDirection(VehicleTrack track) {
		// Returns the sign of the longitude change between the last two waypoints: -1 westward, 0
		// unchanged, 1 eastward. With two or fewer waypoints it returns 1. Anything but -1 is
		// drawn mirrored.
		if (track.getWaypoints().size() > 2) {
			DrozdWaypoint w0 = track.getWaypoints().get(track.getWaypoints().size() - 2);
			DrozdWaypoint w1 = track.getWaypoints().get(track.getWaypoints().size() - 1); 
			int result = (int) Math.signum(w1.getPosition().getLongitude() - w0.getPosition().getLongitude());
			return result;
		}
		return 1;
	}
	
	/*
	 * Отображение маркера выбранной точки на треке транспорта
	 */
	private void paintVehicleTrackTarget(Vehicle vehicle, Graphics2D g, JXMapViewer map, Rectangle2D mapBounds) {
		// Clears any clicked activity, so a label picked in another submode is dropped.
		clickedActivityBounds = null;
		if(selectedPoint == null){
			return;
		}
		DrozdWaypoint refuelment = selectedPoint;
		Point2D point = map.getTileFactory().geoToPixel(refuelment.getPosition(), map.getZoom()); 

		int x  = (int)(point.getX() - mapBounds.getX()); 
		int y = (int)(point.getY() - mapBounds.getY());
		g.translate(x, y);
		
		BufferedImage icon = null;

			// The target icon must have loaded, since its width and height are read below.
			icon = target;

		VehicleActivityBounds vehicleActivityBounds = new VehicleActivityBounds(refuelment, 
				new Rectangle(x - icon.getWidth()/2, y - icon.getHeight()/2, icon.getWidth(), icon.getHeight()), vehicle); 

			g.drawImage(icon, null, -icon.getWidth() / 2, -icon.getHeight() / 2);

		// This entry holds a waypoint, not an activity, so its activity field is null. A left
		// click on the target therefore publishes a null TRACK_MODE_SELECTED_ACTIVITY.
		activityBoundsMap.put(GUILib.locationIndex(x + icon.getWidth() / 2 + 1, y + icon.getHeight() / 2 + 1), new VehicleActivityBounds(refuelment, 
				new Rectangle(x - icon.getWidth()/2, y - icon.getHeight()/2, icon.getWidth(), icon.getHeight()), vehicle));
			
		g.translate(-x, -y);

		selectedX = 0;
		selectedY = 0;
		
	}

	private void paintVehicleGSM(Vehicle vehicle, Graphics2D g, JXMapViewer map, Rectangle2D mapBounds) {
		// Reset so that only the fix matching selectedGSM in this pass becomes the clicked bounds.
		clickedActivityBounds = null;  

		for (VehicleGSM gsm : trackGSM) {
			 
			Point2D point = map.getTileFactory().geoToPixel(gsm.getLocation(), map.getZoom()); 

			int x  = (int)(point.getX() - mapBounds.getX()); 
			int y = (int)(point.getY() - mapBounds.getY());
			g.translate(x, y);
			
			
			VehicleActivityBounds vehicleActivityBounds = new VehicleActivityBounds(gsm, 
					new Rectangle(x - GSMIcon.getWidth() / 2, y - GSMIcon.getHeight() / 2, GSMIcon.getWidth(), GSMIcon.getHeight()), vehicle); 

			// A match needs equals and the same getEvt_ftime object, compared with ==. The
			// matching fix skips its normal icon here and gets the enlarged one below.
			if (selectedGSM != null && selectedGSM.equals(gsm) && selectedGSM.getEvt_ftime() == gsm.getEvt_ftime()) {
				clickedActivityBounds = vehicleActivityBounds;
			selectedX = x;
			selectedY = y;
			} else {
				g.drawImage(GSMIcon, null, -GSMIcon.getWidth() / 2, -GSMIcon.getHeight() / 2);
			}
			activityBoundsMap.put(GUILib.locationIndex(x + GSMIcon.getWidth() / 2 + 1, y + GSMIcon.getHeight() / 2 + 1), vehicleActivityBounds);
			
			g.translate(-x, -y);

			// The enlarged icon is drawn inside the loop, right after its own fix, and registered
			// again under a key for its position.
			if (clickedActivityBounds != null && selectedX != 0 && selectedY != 0) {
				if (clickedActivityBounds.activity instanceof VehicleGSM) {
					g.translate(selectedX, selectedY);
					double iconZoomFactor = 0.8d; 
					// The destination spans -0.8w to +0.8w, so a 20-pixel icon is drawn 32 pixels
					// wide, centred on the point.
					g.drawImage(GSMIcon, (int)(-GSMIcon.getWidth() * iconZoomFactor), (int)(-GSMIcon.getHeight() * iconZoomFactor), (int)(GSMIcon.getWidth() * iconZoomFactor), (int)(GSMIcon.getHeight() * iconZoomFactor), 0, 0, GSMIcon.getWidth(), GSMIcon.getHeight(), null);
					activityBoundsMap.put(GUILib.locationIndex(selectedX + GSMIcon.getWidth() / 2 + 1, selectedY + GSMIcon.getHeight() / 2 + 1), clickedActivityBounds);
					g.translate(-selectedX, -selectedY);
				} 
			}
			
			selectedX = 0;
			selectedY = 0;
			
			// Радиус зоны точности GSM в пикселях для текущего масштаба
			int rad = 0;
			
			// The radius in pixels is precision_range / 10 times a factor that roughly halves at
			// each zoom step. A range of 500 at zoom 3 gives 500 / 10 * 4 = 200 pixels; at zoom 9
			// it gives 2. Zoom levels outside 1 to 13 leave it at zero.
			switch (map.getZoom()) {
				case 1: rad = (int)((gsm.getPrecision_range() / 10d)*14);
					break;
				case 2: rad = (int)((gsm.getPrecision_range() / 10d)*7);
					break;
				case 3: rad = (int)((gsm.getPrecision_range() / 10d)*4);
					break; 
				case 4: rad = (int)((gsm.getPrecision_range() / 10d)*1.8);
					break; 
				case 5: rad = (int)((gsm.getPrecision_range() / 10d)*0.8);
					break;
				case 6: rad = (int)((gsm.getPrecision_range() / 10d)*0.4);
					break;
				case 7: rad = (int)((gsm.getPrecision_range() / 10d)*0.2);
					break;
				case 8: rad = (int)((gsm.getPrecision_range() / 10d)*0.1);
					break;
				case 9: rad = (int)((gsm.getPrecision_range() / 10d)*0.05);
					break;
				case 10: rad = (int)((gsm.getPrecision_range() / 10d)*0.025);
					break;
				case 11: rad = (int)((gsm.getPrecision_range() / 10d)*0.012);
					break;
				case 12: rad = (int)((gsm.getPrecision_range() / 10d)*0.006);
					break;
				case 13: rad = (int)((gsm.getPrecision_range() / 10d)*0.003);
					break;
			}
			// A zero radius, from a small range or an unlisted zoom, draws no circle. Otherwise a
			// light red outline goes around a translucent yellow fill.
			if (rad != 0 ) {
				g.setColor(Color.red.brighter().brighter());
				g.drawOval(x - rad, y- rad, rad * 2, rad * 2);
				g.setColor(new Color(255, 250, 0, 50));
				g.fillOval(x - rad, y- rad, rad * 2, rad * 2);
			}
		}
	}

	private void paintVehicleActivities(Vehicle vehicle, Graphics2D g, JXMapViewer map, Rectangle2D mapBounds, boolean paintStops, boolean paintRefuelments) {
		// Returning here also skips the GSM block at the end.
		if (!paintStops && !paintRefuelments) {
			return;
		}
		
		// activities must be non-null for a STOPS or REFUEL paint. For a vehicle with no list,
		// this method also returns before its GSM block.
		List<VehicleActivity> vacts = activities.get(vehicle);
		if (vacts == null){
			return;
		}
		// Reset only after the checks above pass; an early return keeps the previous clicked
		// bounds.
		clickedActivityBounds = null;

		for (VehicleActivity activity: vacts) {
			if (activity instanceof VehicleStop && paintStops) {
				VehicleStop stop = (VehicleStop) activity;
				// Short stops are hidden. Without an interval the threshold is 30. With one it is
				// (interval milliseconds + 7200000) / 1000, so an interval of 600000 gives 7800,
				// and a stop whose getIntervalStop is 7000 is skipped.
				if (intervalStop == null) {
					if (stop.getIntervalStop() < 30) {
						continue;
					}
				} else if (stop.getIntervalStop() < (intervalStop.getInterval().getTime()+7200000)/1000) {
					continue;
				}
			
				Point2D point = map.getTileFactory().geoToPixel(stop.getLocation(), map.getZoom()); 
				int x  = (int)(point.getX() - mapBounds.getX()); 
				int y = (int)(point.getY() - mapBounds.getY());
				g.translate(x, y);

				VehicleActivityBounds vehicleActivityBounds = new VehicleActivityBounds(stop, 
						new Rectangle(x - stopIcon.getWidth()/2, y - stopIcon.getHeight()/2, stopIcon.getWidth(), stopIcon.getHeight()), vehicle); 

				// The selected stop is not drawn here; its position is kept and it is drawn
				// enlarged after the loop, above the other icons.
				if (selectedStop != null && selectedStop.equals(stop)) {
					clickedActivityBounds = vehicleActivityBounds;
					selectedX = x;
					selectedY = y;
				} else {
					g.drawImage(stopIcon, null, -stopIcon.getWidth() / 2, -stopIcon.getHeight() / 2);
				}

				activityBoundsMap.put(GUILib.locationIndex(x + stopIcon.getWidth() / 2 + 1, y + stopIcon.getHeight() / 2 + 1), vehicleActivityBounds);
				
				g.translate(-x, -y);
				
			} else if (activity instanceof VehicleRefuelment && paintRefuelments) {
				VehicleRefuelment refuelment = (VehicleRefuelment) activity;
				
				Point2D point = map.getTileFactory().geoToPixel(refuelment.getLocation(), map.getZoom()); 
				int x  = (int)(point.getX() - mapBounds.getX()); 
				int y = (int)(point.getY() - mapBounds.getY());
				g.translate(x, y);
				
				BufferedImage icon = null;
				// A negative fuel change uses the red icon, anything else the blue one.
				if (refuelment.getFuelChange() < 0) {
					icon = refuelRedIcon;					
				} else {
					icon = refuelBlueIcon;
				}
			
				VehicleActivityBounds vehicleActivityBounds = new VehicleActivityBounds(refuelment, 
						new Rectangle(x - icon.getWidth()/2, y - icon.getHeight()/2, icon.getWidth(), icon.getHeight()), vehicle); 
				if (selectedRefuelment != null && selectedRefuelment.equals(refuelment)) {
					clickedActivityBounds = vehicleActivityBounds;
					selectedX = x;
					selectedY = y;
				} else {
					g.drawImage(icon, null, -icon.getWidth() / 2, -icon.getHeight() / 2);
				}
				activityBoundsMap.put(GUILib.locationIndex(x + icon.getWidth() / 2 + 1, y + icon.getHeight() / 2 + 1), new VehicleActivityBounds(refuelment, 
						new Rectangle(x - icon.getWidth()/2, y - icon.getHeight()/2, icon.getWidth(), icon.getHeight()), vehicle));
				
				g.translate(-x, -y);
			}
		}

		// Draws the enlarged icon of the selected stop or refuelment last, so it covers
		// neighbouring icons.
		if (clickedActivityBounds != null && selectedX != 0 && selectedY != 0) {
			if (clickedActivityBounds.activity instanceof VehicleStop) {
				g.translate(selectedX, selectedY);
				double iconZoomFactor = 0.8d; 
				g.drawImage(stopIcon, (int)(-stopIcon.getWidth() * iconZoomFactor), (int)(-stopIcon.getHeight() * iconZoomFactor), (int)(stopIcon.getWidth() * iconZoomFactor), (int)(stopIcon.getHeight() * iconZoomFactor), 0, 0, stopIcon.getWidth(), stopIcon.getHeight(), null);
				activityBoundsMap.put(GUILib.locationIndex(selectedX + stopIcon.getWidth() / 2 + 1, selectedY + stopIcon.getHeight() / 2 + 1), clickedActivityBounds);
				g.translate(-selectedX, -selectedY);
			} else if (clickedActivityBounds.activity instanceof VehicleRefuelment) {
				g.translate(selectedX, selectedY);
				BufferedImage icon = null;
				if (((VehicleRefuelment)clickedActivityBounds.activity).getFuelChange() < 0) {
					icon = refuelRedIcon;					
				} else {
					icon = refuelBlueIcon;
				}
				double iconZoomFactor = 0.8d; 
				g.drawImage(icon, (int)(-icon.getWidth() * iconZoomFactor), (int)(-icon.getHeight() * iconZoomFactor), (int)(icon.getWidth() * iconZoomFactor), (int)(icon.getHeight() * iconZoomFactor), 0, 0, icon.getWidth(), icon.getHeight(), null);
				activityBoundsMap.put(GUILib.locationIndex(selectedX + icon.getWidth() / 2 + 1, selectedY + icon.getHeight() / 2 + 1), new VehicleActivityBounds(clickedActivityBounds.activity, 
						new Rectangle(selectedX - icon.getWidth()/2, selectedY - icon.getHeight()/2, icon.getWidth(), icon.getHeight()), vehicle));
				g.translate(-selectedX, -selectedY);
			}
		}

		selectedX = 0;
		selectedY = 0;

		// GSM fixes are drawn here the same way as in paintVehicleGSM, but without accuracy
		// circles.
		if (disableOnClickGSMPainting && trackGSM != null) {
			for (VehicleGSM gsm : trackGSM) {
				 
				Point2D point = map.getTileFactory().geoToPixel(gsm.getLocation(), map.getZoom()); 

				int x  = (int)(point.getX() - mapBounds.getX()); 
				int y = (int)(point.getY() - mapBounds.getY());
				g.translate(x, y);
				
				
				VehicleActivityBounds vehicleActivityBounds = new VehicleActivityBounds(gsm, 
						new Rectangle(x - GSMIcon.getWidth() / 2, y - GSMIcon.getHeight() / 2, GSMIcon.getWidth(), GSMIcon.getHeight()), vehicle); 

				if (selectedGSM != null && selectedGSM.equals(gsm) && selectedGSM.getEvt_ftime() == gsm.getEvt_ftime()) {
					clickedActivityBounds = vehicleActivityBounds;
				selectedX = x;
				selectedY = y;
				} else {
					g.drawImage(GSMIcon, null, -GSMIcon.getWidth() / 2, -GSMIcon.getHeight() / 2);
				}
				activityBoundsMap.put(GUILib.locationIndex(x + GSMIcon.getWidth() / 2 + 1, y + GSMIcon.getHeight() / 2 + 1), vehicleActivityBounds);
				
				g.translate(-x, -y);
				if (clickedActivityBounds != null && selectedX != 0 && selectedY != 0) {
					if (clickedActivityBounds.activity instanceof VehicleGSM) {
						g.translate(selectedX, selectedY);
						double iconZoomFactor = 0.8d; 
						g.drawImage(GSMIcon, (int)(-GSMIcon.getWidth() * iconZoomFactor), (int)(-GSMIcon.getHeight() * iconZoomFactor), (int)(GSMIcon.getWidth() * iconZoomFactor), (int)(GSMIcon.getHeight() * iconZoomFactor), 0, 0, GSMIcon.getWidth(), GSMIcon.getHeight(), null);
						activityBoundsMap.put(GUILib.locationIndex(selectedX + GSMIcon.getWidth() / 2 + 1, selectedY + GSMIcon.getHeight() / 2 + 1), clickedActivityBounds);
						g.translate(-selectedX, -selectedY);
					} 
				}
				selectedX = 0;
				selectedY = 0;
			}
		}
	}
	
	@SuppressWarnings("boxing")
	private String getGSMLevelString(DrozdWaypoint w) {
		// No network is checked before the unknown-level case. Any other level becomes a
		// percentage of MAX_GSM_LEVEL; a level equal to half of it gives 50%.
		if (w.getGSMLevel() == DrozdWaypoint.UNKNOWN_GSM_NETWORK) {
			return "нет сети";
		}
		if (w.getGSMLevel() == DrozdWaypoint.UNKNOWN_GSM_LEVEL) {
			return "невозможно определить";
		} else {
			return Math.round((w.getGSMLevel() * 100.0d / DrozdWaypoint.MAX_GSM_LEVEL)) + "%";
		}
	} 
	
	@SuppressWarnings("boxing")
	private String getGPSLevelString(DrozdWaypoint w) {
		// The satellite count maps linearly from MIN_GPS_NSAT_LEVEL at 0% to MAX_GPS_NSAT_LEVEL at
		// 100% and is clamped: counts below the minimum read 0% and counts above the maximum read
		// 100%.
		return Math.max(0l, Math.min(100l, Math.round(100 * (w.getGPSNSat() - (double) DrozdWaypoint.MIN_GPS_NSAT_LEVEL) / (DrozdWaypoint.MAX_GPS_NSAT_LEVEL - DrozdWaypoint.MIN_GPS_NSAT_LEVEL)))) + "%";
	} 
	
	
	/**
	 * Hit rectangle of a drawn activity or target icon, with its vehicle. The waypoint constructor
	 * fills point and leaves activity null; the other two fill activity.
	 */
	private class VehicleActivityBounds {
		VehicleActivity activity; 
		Rectangle bounds; 
		private Vehicle vehicle; 
		DrozdWaypoint point;
		
		public VehicleActivityBounds(VehicleActivity stop, Rectangle bounds, Vehicle vehicle) {
			this.activity = stop; 
			this.bounds = bounds; 
			this.vehicle = vehicle; 
		}
		
		/**
		 * Java picks this overload for a VehicleGSM argument because it is more specific; it
		 * stores the same fields as the first constructor.
		 */
		public VehicleActivityBounds(VehicleGSM gsm, Rectangle bounds, Vehicle vehicle) {
			this.activity = gsm; 
			this.bounds = bounds;
			this.vehicle = vehicle;
		}

		public VehicleActivityBounds(DrozdWaypoint point, Rectangle bounds, Vehicle vehicle) {
			this.point = point; 
			this.bounds = bounds; 
			this.vehicle = vehicle; 
		}
		
		@Override public String toString() {
			return "VehicleActivityBounds[" + bounds + "]"; 
		}
	}
	
	/**
	 * Hit rectangle of a vehicle icon, with the vehicle the popup menu acts on.
	 */
	private class VehiclePositionBounds {
		private Rectangle bounds; 
		private Vehicle vehicle; 
		
		public VehiclePositionBounds(Vehicle vehicle, Rectangle bounds) {
			this.bounds = bounds; 
			this.vehicle = vehicle; 
		}
		
		@Override public String toString() {
			return "VehiclePositionBounds[" + bounds + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
    private class TrackMouseAdapter extends MouseAdapter {

		@SuppressWarnings("boxing")
		@Override public void mouseClicked(MouseEvent e) {
			// Clicks on a hidden layer are ignored, even though the hit maps may still hold
			// entries from its last visible paint.
			if (!visible) return;

            // Scan window for the sorted hit maps. Entries are read from the click's own index,
            // and the scan stops after the first key past the index of the point 40 pixels right
            // and below. Only the rectangle test decides a hit.
            int minIndex = GUILib.locationIndex(e.getPoint().x, e.getPoint().y); 
            int maxIndex = GUILib.locationIndex(e.getPoint().x + 40, e.getPoint().y + 40);
            // Right click: vehicle icons open the popup, then a waypoint under the pointer is
            // offered for deletion; otherwise the delete control is hidden.
            if (e.getButton() == MouseEvent.BUTTON3) {
    			//create the popup menu
				log.info("right mouse button");

                // This loop starts at the lowest key rather than at minIndex and does not stop at
                // a hit. Overlapping icons each reopen the popup, and the last one is left in
                // clickedVehiclePosBounds.
                for (Map.Entry<Integer, VehiclePositionBounds> entry : vehiclePositionBounds.entrySet()) {
                    if (entry.getValue().bounds.contains(e.getPoint())) {
                        clickedVehiclePosBounds = entry.getValue();
                        
                        showVehiclePopup(e.getPoint());
                    }
                    if (entry.getKey() > maxIndex) {
                    	break;
                    }
                }

				// Отображение кнопки удаления точки
				SortedMap<Integer, WPPusBounds> tail = pointBoundsMap.tailMap(minIndex);
				for (Map.Entry<Integer, WPPusBounds> entry : tail.entrySet()) {
					if (entry.getValue().getBounds().contains(e.getPoint())) {
						clickedWaypointBoundsDELETE = entry.getValue();
						model.setParam(MModel.Param.DELETE_POINT_SHOW, clickedWaypointBoundsDELETE, true);
						map.repaint();
						return;
					}
					if (entry.getKey() > maxIndex) {
						break;
					}
				}
				// Reached only when no waypoint rectangle held the click.
				clickedWaypointBoundsDELETE = null;
				// Снятие отображения кнопки удаления точки
				if (clickedWaypointBoundsDELETE == null) {
					model.setParam(MModel.Param.DELETE_POINT_HIDE, null, true);
				}
				return;
            } 
            
            // Left click: activity icons are tested first, then waypoints, and a hit on either
            // returns at once.
            if (e.getButton() == MouseEvent.BUTTON1) {
            	flagPaintTarget = true;
    			SortedMap<Integer, VehicleActivityBounds> stopTail = activityBoundsMap.tailMap(minIndex);
            	for (Map.Entry<Integer, VehicleActivityBounds> entry : stopTail.entrySet()) {

					if (entry.getValue().bounds.contains(e.getPoint())) {
		            	clickedActivityBounds = entry.getValue(); 
		            	model.setParam(MModel.Param.TRACK_MODE_SELECTED_ACTIVITY, clickedActivityBounds.activity, true);
		            	map.repaint();
		            	return; 
		            }
					if (entry.getKey() > maxIndex) {
						break;
					}
				} 

            	// A click that misses every icon drops the current activity selection in the
            	// model.
            	if (clickedActivityBounds != null) {
            		clickedActivityBounds = null; 
            		model.setParam(MModel.Param.TRACK_MODE_SELECTED_ACTIVITY, null);
            	}

            	// Waypoint rectangles are 8 pixels, so the scan end narrows to 12 pixels from the
            	// click.
            	maxIndex = GUILib.locationIndex(e.getPoint().x + 12, e.getPoint().y + 12);
            	

            	SortedMap<Integer, WPPusBounds> tail = pointBoundsMap.tailMap(minIndex);
            	for (Map.Entry<Integer, WPPusBounds> entry : tail.entrySet()) {
            		if (entry.getValue().getBounds().contains(e.getPoint())) {
            			clickedWaypointBounds = entry.getValue(); 
            			// Centres the map on the clicked waypoint at the current zoom before
            			// publishing it.
            			model.setMapLocation(map.getZoom(), entry.getValue().getPoint().getPosition());

						if (flagSubModeEvent == true) {
							model.setParam(MModel.Param.POINTED_POINT_ON_TRACK_EVENT, entry.getValue());
						} else {
							
							model.setParam(MModel.Param.POINTED_POINT_ON_TRACK, entry.getValue());
						}
            			
            			return; 
            		}
					if (entry.getKey() > maxIndex) {
						break;
					}
	            	
            	} 
            	
            	// Clicking empty space removes the waypoint label.
            	if (clickedWaypointBounds != null) {
            		clickedWaypointBounds = null; 
            		map.repaint(); 
            	} 
            return;
            }
        }
    }

	/**
	 * Splits an index into its upper 16 bits and its low 16 bits read as a signed short; 65539
	 * becomes "1 3".
	 */
	private String toID(int index) {
		return (index >> 16) + " " + (short)index; //$NON-NLS-1$
	}

	
	private static final int triangleSize = 6;
	private static final Polygon triangle;
	static {
		// Arrow pointing along positive x, with its tip at 9, its base at -3 and a base 6 pixels
		// tall; paintTrack rotates it to each segment's direction.
		int x[] = new int[] { -triangleSize/2, triangleSize*3/2, -triangleSize/2 };
		int y[] = new int[] { triangleSize/2, 0, -triangleSize/2 };
		triangle = new Polygon(x, y, 3);
	}
	
	/**
	 * Collects one class of track segments into a single path, so each class is stroked once.
	 */
	private static class TrackShape {
		private GeneralPath path = new GeneralPath();
	    /**
	     * End point of the last added segment; addLine compares the next segment's start with it.
	     */
	    double lastX;
		double lastY;
		
		public TrackShape() {
		}
		
		public GeneralPath getPath() {
			return path;
		}
		
		public void addLine(double x1, double y1, double x2, double y2){
			// A new subpath starts with the first segment and whenever a segment does not begin
			// where the last one ended. Consecutive segments of the same class join into one
			// stroked line, while gaps left by segments of other classes stay open.
			if (path.getCurrentPoint() == null || lastX != x1 || lastY != y1) {
				path.moveTo(x1, y1);
			}
			path.lineTo(x2, y2);
			lastX = x2;
			lastY = y2;
		}
	}
	
	/**
	 * Built on first use and reused; its action reads clickedVehiclePosBounds at the moment it
	 * fires.
	 */
	private JPopupMenu cachedPopup = null;
	
	private void showVehiclePopup(Point2D point) {
		if (cachedPopup == null) {
			cachedPopup = createPopup();
		}
		cachedPopup.show(map, (int) point.getX(), (int) point.getY());
	}
	
	@SuppressWarnings("serial") 
	private JPopupMenu createPopup() {
		JPopupMenu popup = new JPopupMenu();
		
		JMenuItem speedLimits = new JMenuItem("Ограничения скорости");
		popup.add(speedLimits);
		speedLimits.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Does nothing if no vehicle icon has been right-clicked yet.
				if (clickedVehiclePosBounds != null) {
					model.setParam(MModel.Param.SHOW_SPEED_LIMIT_TABLE_FOR, clickedVehiclePosBounds.vehicle, true);
				}
			}
		});
		
		return popup;
	}
	
	/*
	 * Отображение полигонов Секторов на карте
	 */
	private void paintAgroFields(List<AgroField> agroFields, AgroField editingField, Graphics2D g, JXMapViewer map, Rectangle2D mapBounds) {
		// The fill has alpha 100 of 255, so tiles and lines beneath stay visible; the border is
		// the same colour, opaque.
		Color fillColor = new Color(250, 218, 94, 100);
		Color borderColor = new Color(250, 218, 94);

		g.setStroke(new BasicStroke(2f)); 

		for (AgroField field : agroFields){
			// The field being edited is left out of this layer.
			if (field.equals(editingField)) continue; 
			Polygon polygon = null; 
			// The polygon conversion depends on zoom: one for 10 and up, one for 7 to 9, one below
			// 7. A null polygon skips the field.
			if (map.getZoom() >= 10) {
				polygon = GeoLib.toPolygon10(field.getPoints(), map, mapBounds); 
			} else if (map.getZoom() < 10 && map.getZoom() >= 7){
				polygon = GeoLib.toPolygon5(field.getPoints(), map, mapBounds); 
			} else {
				polygon = GeoLib.toPolygon(field.getPoints(), map, mapBounds);
			}
			if (polygon == null) continue; 
			g.setColor(fillColor);
			g.fill(polygon); 
			g.setColor(borderColor);
			g.draw(polygon);

			// Names appear only at zoom 7 or lower, centred horizontally on the polygon's bounding
			// box, with the baseline at its vertical centre.
			if (paintAgroFieldNames && map.getZoom() <= 7) {
				String text = field.getName(); 
				Rectangle2D stringBounds = g.getFontMetrics(agroFieldNameFont).getStringBounds(text, g); 
				
				Rectangle2D shapeBounds = polygon.getBounds2D();
				double x = (shapeBounds.getCenterX() - stringBounds.getWidth() / 2.0); 
				double y = shapeBounds.getCenterY(); 
				
				g.setFont(agroFieldNameFont);
				g.setColor(Color.orange.darker());
				g.drawString(text, (float) x, (float)y); 
			}
		}
		// Leaves a 1-pixel stroke for the layers drawn next, rather than restoring the caller's
		// stroke.
		g.setStroke(new BasicStroke(1f)); 
	}
}
