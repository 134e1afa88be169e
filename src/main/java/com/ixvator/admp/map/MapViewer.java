/*
 * Builds the Swing window for watching vehicles on a map: a JXMapKit map with overlay painters, a
 * lower area that switches between position and track tables, and a right-hand control panel with
 * a vehicle list, Position/Route tabs and Apply/Save buttons. Every part shares one MModel.
 * Widgets write parameters into it with setParam/setParams, and this panel, registered as a
 * listener, reacts in paramsUpdated by locking and unlocking controls, swapping overlays and
 * tables, changing the tile source and opening SMS windows. After construction, init() must run
 * first: it creates the model, the DBDataController and the views that initControlPanel and
 * initMenuBar read. init(CFrame) then starts the first load through applyOnLoad. DeleteThread and
 * SaveDataRouteThread receive this panel and report back through deleteDone and saveDone.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.CA;
import com.ixvator.admp.addroute.TestRoute;
import com.ixvator.admp.map.MModel.DisplayMode;
import com.ixvator.admp.map.MModel.MapTileProvider;
import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.MModel.PositionDisplaySubMode;
import com.ixvator.admp.map.MModel.PositionsDatePaintMode;
import com.ixvator.admp.map.controller.DBDataController;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.map.data.WPPusBounds;
import com.ixvator.admp.map.directions.DirectionsResponseMapView;
import com.ixvator.admp.map.sms.SMSModule;
import com.ixvator.admp.petrolchart.PetrolVSVelocityChart;
import com.ixvator.admp.routefinder.TestRouteFinder;
import com.ixvator.admp.routefinder.TestSaleMan;
import com.ixvator.admp.routeforecast.TestRouteForecast;
import com.ixvator.admp.routetask.TestRouteTask;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.DBProvider.Mode;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.geo.AurumTileInfo;
import com.ixvator.geo.CacheDirFactory;
import com.ixvator.geo.GoogleHybridTileInfoWorking;
import com.ixvator.geo.GoogleSatTileInfoWorking;
import com.ixvator.geo.LisTileInfo;
import com.ixvator.geo.OpenStreetTileInfo;
import com.ixvator.geo.VisicomTileInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.grid.ed.VDate;
import org.compiere.swing.CButton;
import org.compiere.swing.CCheckBox;
import org.compiere.swing.CDialog;
import org.compiere.swing.CFrame;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.compiere.swing.CTabbedPane;
import org.compiere.swing.CTextField;
import org.compiere.util.DisplayType;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.CachedTileFactory;
import org.jdesktop.swingx.mapviewer.CachedTileFactoryGoogle;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;
import org.jdesktop.swingx.mapviewer.TileFactory;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.painter.CompoundPainter;

/**
 * Implements FormPanel so the host form framework can call init(int, FormFrame) and dispose(), and
 * MModelListener so model changes arrive in paramsUpdated.
 */
public class MapViewer extends CPanel implements FormPanel, MModelListener {

	public VehiclesListView getVehiclesListView() {
		return vehiclesList;
	}

	public MModel getModel() {
		return model;
	}

	private static final Log log = LogFactory.getLog(MapViewer.class);

	/**
	 * Created in init(). Until init has run it is null, and so are the controller, map and views
	 * built from it.
	 */
	private MModel model;
	private JXMapKit map;
	/**
	 * Set only by init(CFrame) when a non-null frame is passed; dispose() clears it.
	 */
	private CFrame frame;
	private VehiclesListView vehiclesList;
	private VDate routeStartDate;
	private VDate routeFinishDate;
	private CTabbedPane controlTabbedPane;
	private CButton apply;
	private CButton saveRoute;

	/**
	 * Installed as the map overlay in place of dataLayerPainter while LOADING_DATA is true, and
	 * replaced again when TRACK_DATA_TRACKS arrives.
	 */
	private LoadingPainter loadingLayerPainter;
	/**
	 * Overlay shown from the moment saveRoute locks the controls until saveDone puts
	 * dataLayerPainter back.
	 */
	private LoadingPainter saveLayerPainter;

	/**
	 * The normal overlay, holding every data painter built in initMap. The loading and saving
	 * overlays replace it for a while, and it must be restored afterwards.
	 */
	private CompoundPainter<JXMapViewer> dataLayerPainter;
	/**
	 * The bottom half of mapSplit holds either this component or trackTableView, chosen by
	 * DISPLAY_MODE in paramsUpdated and by setTableVisible.
	 */
	private JComponent positionTableView;
	private JComponent trackTableView;
	/**
	 * Read-only field that shows QUICK_FIELD_AREA_VALUE, formatted by areaFormatter with the
	 * suffix "га".
	 */
	private CTextField quickFieldArea;
	private JSplitPane mainSplit;
	private JSplitPane mapSplit;
	private AgroFieldEditor agroFieldEditor;

	private SMSModule smsModule;

	/**
	 * The constructors limit this formatter to one fraction digit with half-up rounding, using the
	 * default locale's separator. For example 3.14159 becomes 3.1 and 2.96 becomes 3, because no
	 * minimum number of fraction digits is set.
	 */
	private final NumberFormat areaFormatter = NumberFormat.getInstance();

	private JPopupMenu mapPopup;

	private CFrame routeFinderFrame;

	private CDialog destinationFinderDialog;

	/**
	 * A new delete is started only when this is null or its thread has finished, so at most one
	 * delete started from the popup runs at a time.
	 */
	private DeleteThread deleteThread;

	private Reports reportsInMenu = null;

	/**
	 * Pixel position of the last right-click that opened the map popup. The "new point of
	 * interest" item passes it to the model.
	 */
	private Point mapPopupLocation;

	private DBDataController controller;

	private CPanel controlPanel;

	/**
	 * When it is not null it is appended to the frame title in init(CFrame).
	 */
	private String nameClient = null;

	/**
	 * Becomes true on the first LOADING_DATA notification. Until then, TRACK_DATA_TRACKS
	 * notifications leave the controls alone.
	 */
	private boolean firstLoadingData = false;

	/**
	 * The last list published under SAVE_DATA_TRACS_ROUTE. saveRoute sends only its first element
	 * and does nothing when the list is null or empty.
	 */
	private List<VehicleTrack> trackData;

	/**
	 * A new save starts only when no earlier save thread is still alive.
	 */
	private SaveDataRouteThread saveThread;

	/**
	 * Both constructors set up the area formatter and take the shared SMSModule instance. Neither
	 * builds any component; init() does that.
	 */
	public MapViewer() {
		CA.ca();
		smsModule = SMSModule.getInstance();
		areaFormatter.setMaximumFractionDigits(1);
		areaFormatter.setRoundingMode(RoundingMode.HALF_UP);
	}
	/**
	 * Same as the no-argument constructor, but also keeps a client name for the window title.
	 */
	public MapViewer(String client) {
		CA.ca();
		smsModule = SMSModule.getInstance();
		areaFormatter.setMaximumFractionDigits(1);
		areaFormatter.setRoundingMode(RoundingMode.HALF_UP);
		nameClient =  client;
	}

	/**
	 * Closes the owning frame, if any, and lets the controller detach from the model. The
	 * controller is created in init(), so this relies on init having run.
	 */
	@Override
	public void dispose() {
		if (frame != null)
			frame.dispose();
		frame = null;
		controller.destroy(model);
	}

	/**
	 * Entry point used by the form framework. It builds the UI on the event dispatch thread
	 * through invokeAndWait, so the frame is complete when this returns. WindowNo is not used.
	 */
	@Override
	public void init(final int WindowNo, final FormFrame frame) {
		try {
			
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					CA.ca();
					init(frame);
				}
			});
		} catch (InterruptedException | InvocationTargetException e) {
			// InvocationTargetException wraps whatever init(frame) threw on the dispatch thread.
			// After an interruption the thread's interrupt flag is set again so callers can still
			// see it.
			log.error("MapViewer initialization failed", e);
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
	}

	/**
	 * Builds the components first, because initMenuBar reads model parameters. It then installs
	 * the menu, title and a 1000x750 size, centres the window on screen and loads data for all
	 * listed vehicles. With a null frame only the panel is built and nothing is loaded.
	 */
	public void init(CFrame frame) {
		init();
		if (frame != null) {
			this.frame = frame;
			frame.setJMenuBar(initMenuBar());
			
			if(nameClient == null) frame.setTitle("Карта (ver. 0.925.b)");
			else frame.setTitle("Карта (ver. 0.925.b) " + nameClient);
			
			frame.getContentPane().add(this, BorderLayout.CENTER);
			frame.setSize(1000, 750);
			frame.setLocationRelativeTo(null);
			applyOnLoad(false);
		}
	}

	/**
	 * @param all
	 *            Если true, то будут получены данные только по выделенным
	 *            транспортным средствам, иначе - по всем, отображаемым в
	 *            программе.
	 */
	private void applyOnLoad(boolean all) {
		// Tab index 1 is the route tab and maps to TRACKS. Any other index, including 0 and -1,
		// means POSITIONS.
		DisplayMode mode = controlTabbedPane.getSelectedIndex() == 1 ? DisplayMode.TRACKS
				: DisplayMode.POSITIONS;
		// The model is locked around this update. paramsUpdated also calls unlockUI when
		// POSITION_DATA arrives.
		model.lockUI();
		// The parameter list is paired in order with the values that follow: DISPLAY_MODE takes
		// mode and SELECTED_VEHICLES takes the vehicle list. The route tab and the initial load
		// pass false and therefore send every listed vehicle; the position tab passes true and
		// sends only the selected ones.
		model.setParams(
				true,
				Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES),
				mode,
				all ? vehiclesList.getSelectedVehicles() : vehiclesList
						.getVehicles());
		model.unlockUI();
	}

	/**
	 * Order matters here. The model and controller exist before initMap, whose painters register
	 * on the model. initControlPanel runs after the map exists, because VehiclesListView is
	 * initialised with map.getMainMap(). The SMS module is first loaded with the vehicles from
	 * DBProvider.
	 */
	public void init() {
		model = new MModel();
		model.addMModelListener(this);
		smsModule.init(DBProvider.getVehicles());
		controller = new DBDataController();
		controller.init(model);

		map = initMap(model);

		positionTableView = initPositionTableView(map.getMainMap(), model);
		trackTableView = initTrackTableView(map.getMainMap(), model);
		mapPopup = initMapPopup();

		// The map sits above the table. A resize weight of 0.99 gives almost all extra height to
		// the map, and the divider starts 600 pixels from the top.
		mapSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mapSplit.setRightComponent(positionTableView);
		mapSplit.setLeftComponent(map);
		mapSplit.setDividerLocation(600);
		mapSplit.setResizeWeight(0.99);

		// The map column is on the left and the control panel on the right. Extra width goes
		// almost entirely to the map, and the divider is placed at 70% of the width.
		mainSplit = new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT);
		mainSplit.setLeftComponent(mapSplit);

		controlPanel = initControlPanel();
		mainSplit.setRightComponent(controlPanel);
		mainSplit.setResizeWeight(0.99);
		mainSplit.setDividerLocation(0.7);

		// Point-of-interest painting starts off here. When a frame is supplied, initMenuBar runs
		// afterwards and switches it back on.
		model.setParam(Param.POI_PAINTING, false);
		
		// A single right-click that no other listener has consumed opens the popup at the click
		// point, unless the distance ruler is on. The point is saved for the "new point of
		// interest" item, and the event is consumed so other listeners that check isConsumed skip
		// it.
		map.getMainMap().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {
					if (e.getButton() == MouseEvent.BUTTON3 && !e.isConsumed()) {
						Boolean rulerEnabled = (Boolean) model
								.getParam(Param.DISTANCE_RULER_PAINTING);
						if (rulerEnabled == null || !rulerEnabled) {
							mapPopupLocation = e.getPoint();
							mapPopup.show(map.getMainMap(), (int) e.getPoint()
									.getX(), (int) e.getPoint().getY());
							e.consume();
						}
					}
				}
			}
		});

		setLayout(new BorderLayout());
		add(mainSplit);
	}
	/**
	 * Package-private reference to the position table, assigned in initPositionTableView.
	 */
	PositionTableView table = null;
	/**
	 * Builds two tabs, the scrolled position table and the control view. Switching tabs writes
	 * POSITION_DISPLAY_SUBMODE and adjusts the date-mode radio buttons created later in
	 * initControlPanel.
	 */
	private JComponent initPositionTableView(final JXMapViewer map, MModel model) {
		table = new PositionTableView(map);
		table.init(map, model);

		JScrollPane scroll = new JScrollPane(table);

		PositionTableControlView control = new PositionTableControlView(map);
		control.init(map, model);

		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Any index other than 0 or 1, such as -1 when nothing is selected, leaves submode
				// null, and null is written to the model.
				PositionDisplaySubMode submode = null;
				int tabIndex = tabbedPane.getSelectedIndex();
				if (tabIndex == 0) {
					submode = PositionDisplaySubMode.GENERAL_POSITION;
					// JTabbedPane selects its first tab as soon as that tab is added, which fires
					// this listener before initControlPanel has created the radio buttons. The
					// null checks cover that first call.
					if (buttonRel != null)
						buttonRel.setEnabled(true);
				} else if (tabIndex == 1) {
					submode = PositionDisplaySubMode.CONTROL_POSITION;
					// The control tab allows only absolute dates. Relative mode is disabled, and
					// selecting buttonAbs fires its ChangeListener, which writes ABSOLUTE to the
					// model.
					if (buttonRel != null)
						buttonRel.setEnabled(false);
					if (buttonAbs != null)
						buttonAbs.setSelected(true);
				}
				model.setParam(Param.POSITION_DISPLAY_SUBMODE, submode);
			}
		});
		scroll.setPreferredSize(new Dimension(600, 200));
		tabbedPane.addTab("Позиция", scroll);
		tabbedPane.addTab("Контроль", control);
		return tabbedPane;
	}

	/**
	 * Kept as a field because saveRoute reads cell (0, 2) of this table.
	 */
	TrackGeneralTableView generalTable = null;

	/**
	 * Builds five track tabs. Their order must match the index-to-submode mapping below: 0
	 * GENERAL, 1 STOPS, 2 REFUEL, 3 TRACK, 4 EVENT.
	 */
	private JComponent initTrackTableView(final JXMapViewer map, MModel model) {
		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				MModel.TrackDisplaySubMode submode = null;
				int tabIndex = tabbedPane.getSelectedIndex();
				if (tabIndex == 0)
					submode = MModel.TrackDisplaySubMode.GENERAL;
				else if (tabIndex == 1)
					submode = MModel.TrackDisplaySubMode.STOPS;
				else if (tabIndex == 2)
					submode = MModel.TrackDisplaySubMode.REFUEL;
				else if (tabIndex == 3)
					submode = MModel.TrackDisplaySubMode.TRACK;
				else if (tabIndex == 4)
					submode = MModel.TrackDisplaySubMode.EVENT;
				model.setParam(Param.TRACK_DISPLAY_SUBMODE, submode);
			}
		});
		generalTable = new TrackGeneralTableView();
		generalTable.init(map, model);
		JScrollPane generalTableScrool = new JScrollPane(generalTable);
		tabbedPane.addTab("Общие данные", generalTableScrool);

		final TrackStopAndGoTableView stopsTable = new TrackStopAndGoTableView();
		stopsTable.init(map, model);
		tabbedPane.addTab("Движение/стоянка", stopsTable);

		// Marks the stops table as opened the first time it becomes visible. Nothing here sets the
		// flag back to false.
		stopsTable.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent arg0) {
				stopsTable.setFlagOpen(true);
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {

			}

			@Override
			public void componentHidden(ComponentEvent arg0) {

			}
		});

		final TrackRefuelmentTableView refuelTable = new TrackRefuelmentTableView();
		refuelTable.init(map, model);
		tabbedPane.addTab("Заправки/сливы", refuelTable);

		final TrackPointTrackTable trackpointTable = new TrackPointTrackTable();
		trackpointTable.init(map, model);
		tabbedPane.addTab("Точки маршрута", trackpointTable);

		// Same shown-once flag, for the route-points table.
		trackpointTable.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent arg0) {
				trackpointTable.setFlagOpen(true);
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {

			}

			@Override
			public void componentHidden(ComponentEvent arg0) {

			}
		});

		final EventPointTrackTable eventpointTable = new EventPointTrackTable();
		eventpointTable.init(map, model);
		tabbedPane.addTab("События маршрута", eventpointTable);

		// Same shown-once flag, for the route-events table.
		eventpointTable.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent arg0) {
				eventpointTable.setFlagOpen(true);
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {

			}

			@Override
			public void componentHidden(ComponentEvent arg0) {

			}
		});
		SpeedLimitView speedLimitView = new SpeedLimitView();
		speedLimitView.init(map, model);
		return tabbedPane;
	}

	public JXMapKit getMap() {
		return map;
	}

	/**
	 * Creates the map kit, installs the compound overlay, applies the tile source stored in the
	 * model, and then sets zoom 12 at GeoLib's default centre. The painters are wired to the model
	 * here.
	 */
	private JXMapKit initMap(MModel model) {
		final JXMapKit map = new JXMapKit();
		map.setPreferredSize(new Dimension(600, 600));

		dataLayerPainter = new CompoundPainter<>();
		map.getMainMap().setOverlayPainter(dataLayerPainter);

		// setTileProvider keeps the new map's current centre and zoom. The two lines after it then
		// override both.
		MapTileProvider tileProvider = (MapTileProvider) model
				.getParam(MModel.Param.MAP_TILE_PROVIDER);
		setTileProvider(model, map, tileProvider);
		map.getMainMap().setZoom(12);
		map.getMainMap().setCenterPosition(GeoLib.getDefaultCenterPosition());

		// Each time the map becomes shown, the view is fitted around the current POSITION_DATA
		// points. Positions without a location are skipped, and the HashSet collapses identical
		// points to one.
		map.getMainMap().addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// SHOWING_CHANGED is reported for both showing and hiding, so visibility is also
				// checked. Nothing happens when the model has no position data.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0
						&& map.getMainMap().isVisible()) {
					Set<VehiclePosition> posSet = null;
					if ((posSet = (Set<VehiclePosition>) model
							.getParam(Param.POSITION_DATA)) != null) {
						Set<GeoPosition> geoPositions = new HashSet<>();
						for (VehiclePosition p : posSet) {
							if (p.getPosition() != null
									&& p.getPosition() != null)
								geoPositions.add(p.getPosition().getPosition());
						}
						GeoLib.moveMapToFitPoints(geoPositions, model, true);
					}
				}
			}
		});

		// Lets code holding the model move and zoom the map. Each change is queued on the event
		// dispatch thread with invokeLater, while getViewportBounds reads the viewer directly.
		model.setMapControlProvider(new MapControlProvider() {

			@Override
			public void setZoom(final int zoom) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (map.getMainMap().getZoom() != zoom)
							map.setZoom(zoom);
					}
				});
			}

			@Override
			public void setCenterPosition(final GeoPosition centerPosition) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						GeoPosition curCenter = map.getMainMap()
								.getCenterPosition();
						// The map is re-centred only when latitude or longitude differs by more
						// than 1e-7 degrees, about 1.1 cm of latitude. Smaller differences skip
						// the call and the repaint it causes.
						boolean shouldChange = (Math.abs(curCenter
								.getLatitude() - centerPosition.getLatitude()) > 1.0e-7)
								|| (Math.abs(curCenter.getLongitude()
										- centerPosition.getLongitude()) > 1.0e-7);
						if (shouldChange)
							map.setCenterPosition(centerPosition);
					}
				});
			}

			@Override
			public void setLocation(final int zoom,
					final GeoPosition centerPosition) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						GeoPosition curCenter = map.getMainMap()
								.getCenterPosition();
						// Same tolerance as setCenterPosition. The centre is applied first and the
						// zoom second, and each is applied only if it differs.
						boolean changeCenterPosition = (Math.abs(curCenter
								.getLatitude() - centerPosition.getLatitude()) > 1.0e-7)
								|| (Math.abs(curCenter.getLongitude()
										- centerPosition.getLongitude()) > 1.0e-7);
						if (changeCenterPosition)
							map.setCenterPosition(centerPosition);
						if (map.getMainMap().getZoom() != zoom)
							map.setZoom(zoom);
					}
				});
			}

			@Override
			public Rectangle2D getViewportBounds() {
				return map.getMainMap().getViewportBounds();
			}

		});

		LocationPainter locationPainter = new LocationPainter(model);
		locationPainter.init(map.getMainMap(), model);

		PositionPainter positionPainter = new PositionPainter();
		positionPainter.init(map.getMainMap(), model);

		FieldPainterView fieldPainter = new FieldPainterView();
		fieldPainter.init(map.getMainMap(), model);

		TrackPainter trackPainter = new TrackPainter();
		trackPainter.init(map.getMainMap(), model);

		POIPainter poiPainter = new POIPainter();
		poiPainter.init(map.getMainMap(), model);
		
		DirectionsResponseMapView routeMapView = new DirectionsResponseMapView();
		routeMapView.init(map.getMainMap(), model);

		QuickFieldView quickFieldView = new QuickFieldView();
		quickFieldView.init(map.getMainMap(), model);

		DeleteFieldTrackPoints dftp = new DeleteFieldTrackPoints();
		dftp.init(map.getMainMap(), model);

		DistanceRulerView dfv = new DistanceRulerView();
		dfv.init(map.getMainMap(), model);
		// CompoundPainter draws its painters in array order. Positions therefore sit at the bottom
		// and the directions view is drawn last, on top of everything else.
		dataLayerPainter.setPainters(positionPainter, trackPainter,
				locationPainter, fieldPainter, poiPainter, quickFieldView, dfv, dftp, routeMapView);

		// The labels read "Loading..." and "Saving route..."; the two painters are swapped in as
		// overlays while the matching work runs.
		loadingLayerPainter = new LoadingPainter("Загрузка...");

		saveLayerPainter = new LoadingPainter("Сохранение маршрута...");
		map.getMainMap().addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent arg0) {
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
			}

			@Override
			public void keyTyped(KeyEvent arg0) {

				// keyChar is case-sensitive, so only a typed capital D, for example with Shift,
				// sets DELETE_FIELD_TRACK_POINTS. The map must have keyboard focus to receive the
				// key.
				if (arg0.getKeyChar() == 'D') {
					model.setParam(Param.DELETE_FIELD_TRACK_POINTS, true);

				}
			}
		});

		return map;
	}

	/**
	 * Picks tile info and a cached tile factory for the chosen source. Each source caches in its
	 * own subfolder of the map cache directory, and the two Google sources use
	 * CachedTileFactoryGoogle. An unmatched or null provider leaves the map unchanged.
	 */
	private void setTileProvider(MModel model, JXMapKit map,
			MapTileProvider tileProvider) {
		// The centre and zoom are read before the factory is swapped so they can be restored
		// afterwards.
		GeoPosition centerPosition = map.getMainMap().getCenterPosition();
		int zoom = map.getMainMap().getZoom();
		File cacheFolder = CacheDirFactory.getMapCacheDir();
		log.info("cacheFolder=" + cacheFolder);
		AurumTileInfo mapInfo = null;
		TileFactory tileFactory = null;
		if (tileProvider == MapTileProvider.OPEN_STREET_MAPS) {
			mapInfo = new OpenStreetTileInfo();
			tileFactory = new CachedTileFactory((TileFactoryInfo) mapInfo,
					new File(cacheFolder, mapInfo.getCacheFolderName()));
		} else if (tileProvider == MapTileProvider.VISICOM) {
			mapInfo = new VisicomTileInfo();
			tileFactory = new CachedTileFactory((TileFactoryInfo) mapInfo,
					new File(cacheFolder, mapInfo.getCacheFolderName()));
		} else if (tileProvider == MapTileProvider.GOOGLE_SAT) {
			mapInfo = new GoogleSatTileInfoWorking();
			tileFactory = new CachedTileFactoryGoogle(
					(TileFactoryInfo) mapInfo, new File(cacheFolder,
							mapInfo.getCacheFolderName()));
		} else if (tileProvider == MapTileProvider.GOOGLE_HYBRID) {
			mapInfo = new GoogleHybridTileInfoWorking();
			tileFactory = new CachedTileFactoryGoogle(
					(TileFactoryInfo) mapInfo, new File(cacheFolder,
							mapInfo.getCacheFolderName()));
		} else if (tileProvider == MapTileProvider.LIS) {
			mapInfo = new LisTileInfo();
			tileFactory = new CachedTileFactory((TileFactoryInfo) mapInfo,
					new File(cacheFolder, mapInfo.getCacheFolderName()));
		}

		// Publishes the source's guaranteed minimum zoom and maximum zoom to the model, then
		// raises the old zoom to at least the guaranteed minimum. With zoom 3 and minimum 5 the
		// result is 5; with zoom 12 and minimum 5 it stays 12.
		if (mapInfo != null && tileFactory != null) {
			model.setParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL,
					mapInfo.getGuaranteedMinZoom());
			model.setParam(MModel.Param.MAP_MAX_ZOOM, mapInfo.getMaxZoom());
			map.setTileFactory(tileFactory);
			map.getMainMap().setCenterPosition(centerPosition);
			map.getMainMap().setZoom(
					Math.max(mapInfo.getGuaranteedMinZoom(), zoom));
		}
	}

	/**
	 * Right-click menu with three items. The point item sends the saved click location, the
	 * geo-zone item sends true, and the delete item removes the waypoint last published through
	 * DELETE_POINT_SHOW.
	 */
	private JPopupMenu initMapPopup() {
		JPopupMenu popup = new JPopupMenu();

		JMenuItem newSinglePointPOI = new JMenuItem("Новая точка интереса");
		newSinglePointPOI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.NEW_SINGLE_POINT_POI, mapPopupLocation,
						true);
			}
		});
		popup.add(newSinglePointPOI);

		JMenuItem newPolygonPOI = new JMenuItem("Новая гео зона");
		newPolygonPOI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.NEW_POLYGON_POI, true, true);
			}
		});
		popup.add(newPolygonPOI);

		deletePOI = new JMenuItem("Удаление точки");
		deletePOI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				int result = JOptionPane.showConfirmDialog(map,
						"Удалить точку?", "Подтверждение",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// After a Yes, a DeleteThread gets the vehicle's object id and the point's time,
				// and only if a waypoint is stored and no delete is running. The stored waypoint
				// is cleared after any Yes, so another delete needs a new DELETE_POINT_SHOW. After
				// a No it stays stored.
				if (result == JOptionPane.YES_OPTION) {

					if (clickedWaypointBoundsDELETE != null
							&& (deleteThread == null || !deleteThread.isAlive())) {
						deleteThread = new DeleteThread(
								MapViewer.this,
								clickedWaypointBoundsDELETE.getVehicle()
										.getObjID(),
								clickedWaypointBoundsDELETE.getPoint().getTime());
						deleteThread.start();
					}
					clickedWaypointBoundsDELETE = null;
				}

			}
		});

		popup.add(deletePOI);

		return popup;
	}

	/**
	 * Reports a finished delete and asks the user to reload the route. The time is padded by hand
	 * as dd.MM.yyyy HH:mm:ss. For example, day 5, Calendar month 2 (zero-based, hence +1), hour 9,
	 * minute 7 and second 3 give "05.03.<year> 09:07:03".
	 */
	public void deleteDone(Date rmc_ftime) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(rmc_ftime);

		JOptionPane.showMessageDialog(
				MapViewer.this,
				"Точка с временем - "
						+ (cal.get(Calendar.DAY_OF_MONTH) < 10 ? "0"
								+ cal.get(Calendar.DAY_OF_MONTH) : cal
								.get(Calendar.DAY_OF_MONTH))
						+ "."
						+ ((cal.get(Calendar.MONTH) + 1) < 10 ? "0"
								+ (cal.get(Calendar.MONTH) + 1) : (cal
								.get(Calendar.MONTH) + 1))
						+ "."
						+ cal.get(Calendar.YEAR)
						+ " "
						+ (cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0"
								+ cal.get(Calendar.HOUR_OF_DAY) : cal
								.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ (cal.get(Calendar.MINUTE) < 10 ? "0"
								+ cal.get(Calendar.MINUTE) : cal
								.get(Calendar.MINUTE))
						+ ":"
						+ (cal.get(Calendar.SECOND) < 10 ? "0"
								+ cal.get(Calendar.SECOND) : cal
								.get(Calendar.SECOND))
						+ " удачно удалена, пожалуйста обновите маршрут",
				"Сообщение", JOptionPane.INFORMATION_MESSAGE);

	}

	/**
	 * Created in initControlPanel. Package-private so the position-tab listener can reach them,
	 * which is why that listener checks them for null.
	 */
	JRadioButton buttonAbs = null;
	JRadioButton buttonRel = null;

	/**
	 * Stacks the vehicle list, the Save Route button, the Position/Route tabs and Apply in one
	 * GridBag column. Only the list row has weighty 1, so it takes all extra height.
	 */
	private CPanel initControlPanel() {
		CPanel panel = new CPanel();

		CLabel vehicleLabel = new CLabel("Транспорт");
		vehiclesList = new VehiclesListView();
		vehiclesList.init(map.getMainMap(), model);
		

		CPanel positionPanel = new CPanel();
		final CCheckBox checkBox = new CCheckBox("Показывать номера ТС на карте");
		checkBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.POSITION_PAINT_VEHICLE_LABELS,
						checkBox.isSelected());
			}
		});

		CPanel dateModePanel = new CPanel();
		// BoxLayout axis 1 is Y_AXIS. The title border uses justification 1 (LEFT) and position 2
		// (TOP).
		dateModePanel.setLayout(new BoxLayout(dateModePanel, 1));
		dateModePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Режим отображения даты", 1, 2));
		buttonAbs = new JRadioButton("Абсолютные значения");
		buttonRel = new JRadioButton("Относительно текущего времени");
		ButtonGroup dateModeGroup = new ButtonGroup();
		dateModeGroup.add(buttonRel);
		dateModeGroup.add(buttonAbs);
		dateModePanel.add(buttonAbs);
		dateModePanel.add(buttonRel);
		buttonAbs.setOpaque(false);
		buttonRel.setOpaque(false);
		// Absolute mode is selected before any listener is attached, so no
		// POSITION_DATE_PAINT_MODE value is written at construction.
		buttonAbs.setSelected(true);
		// Only buttonAbs has a listener. Because both buttons share one group, choosing the
		// relative button deselects this one, and the listener writes RELATIVE. ChangeListener
		// also fires on press and rollover, so the same value can be written several times.
		buttonAbs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if ((((JRadioButton) e.getSource()).isSelected())) {
					model.setParam(Param.POSITION_DATE_PAINT_MODE,
							PositionsDatePaintMode.ABSOLUTE);
				} else {
					model.setParam(Param.POSITION_DATE_PAINT_MODE,
							PositionsDatePaintMode.RELATIVE);
				}
			}
		});
		positionPanel.setLayout(new GridBagLayout());
		int r = 0;
		positionPanel.add(checkBox, new GridBagConstraints(0, r, 2, 1, 1.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 3, 3, 5), 0, 0));
		++r;
		positionPanel.add(dateModePanel, new GridBagConstraints(0, r, 2, 1,
				1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 3, 3, 5), 0, 0));

		CPanel routePanel = new CPanel();
		CLabel routeStartLabel = new CLabel("Начальная дата");
		CLabel routeFinishLabel = new CLabel("Конечная дата");
		routeStartDate = new VDate(DisplayType.DateTime);
		routeStartDate.setMinimumSize(new Dimension(100, 20));
		routeStartDate.setPreferredSize(new Dimension(200, 20));
		// The default route period runs from 24 hours ago to now.
		routeStartDate.setValue(new Date(System.currentTimeMillis()
				- TimeUnit.DAYS.toMillis(1)));
		routeFinishDate = new VDate(DisplayType.DateTime);
		routeFinishDate.setPreferredSize(new Dimension(200, 20));
		routeFinishDate.setMinimumSize(new Dimension(100, 20));
		routeFinishDate.setValue(new Date());

		final CCheckBox fieldCheckBox = new CCheckBox("Рисовать поле");
		fieldCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.QUICK_FIELD_PAINTING,
						fieldCheckBox.isSelected());
			}
		});
		quickFieldArea = new CTextField();
		quickFieldArea.setEditable(false);

		final CCheckBox gsmCheckBox = new CCheckBox("Показывать GSM вышки");
		gsmCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.GSM_PAINTING, gsmCheckBox.isSelected());
			}
		});

		routePanel.setLayout(new GridBagLayout());
		r = 0;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the GSM checkbox spans the rest of
		// its row.
		routePanel.add(gsmCheckBox, new GridBagConstraints(0, r, 0, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		++r;
		routePanel.add(routeStartLabel, new GridBagConstraints(0, r, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 3, 3), 0, 0));
		routePanel.add(routeStartDate, new GridBagConstraints(1, r, 1, 1, 1.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 3, 3, 5), 0, 0));
		++r;
		routePanel.add(routeFinishLabel, new GridBagConstraints(0, r, 1, 1,
				0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(3, 5, 5, 3), 0, 0));
		routePanel.add(routeFinishDate, new GridBagConstraints(1, r, 1, 1, 1.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 3, 5, 5), 0, 0));
		++r;
		routePanel.add(fieldCheckBox, new GridBagConstraints(0, r, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 3, 3, 3), 0, 0));
		routePanel.add(quickFieldArea, new GridBagConstraints(1, r, 1, 1, 1.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 2, 3, 5), 0, 0));
		apply = new CButton("Применить");

		apply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		});

		saveRoute = new CButton("Сохранить маршрут");

		saveRoute.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveRoute();
			}
		});
		// Hidden until the route tab is selected.
		saveRoute.setVisible(false);

		controlTabbedPane = new CTabbedPane();
		controlTabbedPane.addTab("Позиция", positionPanel);
		controlTabbedPane.addTab("Маршрут", routePanel);
		// Switching tabs sets the display mode and reloads. The position tab loads only the
		// selected vehicles, and the route tab loads all listed vehicles.
		controlTabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {

				int tabIndex = controlTabbedPane.getSelectedIndex();
				if (tabIndex == 0) {

					saveRoute.setVisible(false);

					model.setParam(Param.DISPLAY_MODE, DisplayMode.POSITIONS);
					applyOnLoad(true);

				} else if (tabIndex == 1) {

					saveRoute.setVisible(true);

					model.setParam(Param.DISPLAY_MODE, DisplayMode.TRACKS);
					applyOnLoad(false);
				}
			}
		});

		panel.setLayout(new GridBagLayout());
		int row = 0;
		// row++ hands out rows 0 to 4 in the order the components are added.
		panel.add(vehicleLabel, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 2, 5), 0, 0));
		panel.add(new JScrollPane(vehiclesList), new GridBagConstraints(0,
				row++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));
		panel.add(saveRoute, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(2, 5, 5, 5), 0, 0));
		panel.add(controlTabbedPane, new GridBagConstraints(0, row++, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));
		panel.add(apply, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(2, 5, 5, 5), 0, 0));
		return panel;
	}

	/**
	 * Runs the same checks as Apply and then asks for a name, start and end through
	 * RouteSaveDialog. It returns without a message if any of those is null or no track data has
	 * been published. Otherwise it locks the controls, shows the save overlay and starts
	 * SaveDataRouteThread. saveDone undoes the lock.
	 */
	private void saveRoute() {

		Date periodStart = null;
		Date periodEnd = null;
		List<Vehicle> selectedVehicles = vehiclesList.getSelectedVehicles();
		periodStart = routeStartDate.getTimestamp();
		periodEnd = routeFinishDate.getTimestamp();

		// A failed check shows its own error first and then the message below, so the user sees
		// two dialogs.
		if (verifyTrackModeInput(periodStart, periodEnd, selectedVehicles)) {

			RouteSaveDialog dialog = new RouteSaveDialog(map, true);
			dialog.setVisible(true);
			String name = dialog.getName();
			String start = dialog.getStart();
			String end = dialog.getEnd();

			if (name == null || start == null || end == null
					|| trackData == null || trackData.isEmpty()
					|| trackData.size() == 0)
				return;

			apply.setEnabled(false);
			saveRoute.setEnabled(false);
			vehiclesList.setEnabled(false);
			map.setEnabled(false);
			map.getMainMap().setOverlayPainter(saveLayerPainter);
			map.repaint();
			saveRoute.setEnabled(false);
			// If an earlier save thread is still alive, no new one starts and the controls stay
			// locked until that thread calls saveDone.
			if (saveThread == null || !saveThread.isAlive()) {

				// Takes the text of general-table cell (0, 2). Strings longer than 3 characters
				// lose the character at index 1 before parsing. For example "1 234" becomes "1234"
				// and then 1234, while "987" is parsed unchanged. Text that is still not an
				// integer makes parseInt throw NumberFormatException.
				String ffff = generalTable.getValueAt(0, 2).toString().trim();

				// Удаляем второй символ строки
				if (ffff.length() > 3) {
					ffff = generalTable.getValueAt(0, 2).toString().trim()
							.substring(0, 1)
							+ generalTable.getValueAt(0, 2).toString().trim()
									.substring(2, generalTable.getValueAt(0, 2)
											.toString().trim().length());
				}

				// Only the first track in trackData is passed to the save thread.
				saveThread = new SaveDataRouteThread(this, name, start, end,
						Integer.parseInt(ffff.trim()), trackData.get(0));
				saveThread.start();
			}
		} else {
			JOptionPane
					.showMessageDialog(
							this,
							"Для сохранения маршрута нужно сначала его проложить",
							"Сообщение", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Reverses the lock done in saveRoute. It must restore dataLayerPainter, or the map keeps
	 * showing the save overlay. saved is false when the route row could not be written.
	 */
	void saveDone(String name, boolean saved) {
		apply.setEnabled(true);
		saveRoute.setEnabled(true);
		vehiclesList.setEnabled(true);
		map.setEnabled(true);
		map.getMainMap().setOverlayPainter(dataLayerPainter);
		map.repaint();
		if (saved) {
			JOptionPane.showMessageDialog(this, "Маршрут " + name
					+ " удачно сохранён", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, "Маршрут " + name
					+ " не сохранён", "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Applies the current tab's inputs to the model. Track mode sends the period, the vehicles and
	 * a trigger value; position mode sends the display mode and the selection. Each path runs only
	 * when its validation passes.
	 */
	private void apply() {
		DisplayMode mode = controlTabbedPane.getSelectedIndex() == 1 ? DisplayMode.TRACKS
				: DisplayMode.POSITIONS;
		Date periodStart = null;
		Date periodEnd = null;
		List<Vehicle> selectedVehicles = vehiclesList.getSelectedVehicles();
		if (mode == DisplayMode.TRACKS) {
			periodStart = routeStartDate.getTimestamp();
			periodEnd = routeFinishDate.getTimestamp();
			if (verifyTrackModeInput(periodStart, periodEnd, selectedVehicles)) {
				// Math.random() gives DO_LOAD_TRACKS a new value on every press, so pressing again
				// with the same period and vehicles still changes that parameter.
				model.setParams(
						true,
						Arrays.asList(Param.PERIOD_START, Param.PERIOD_END,
								Param.SELECTED_VEHICLES, Param.DO_LOAD_TRACKS),
						periodStart, periodEnd, selectedVehicles, Math.random());

			}

		} else if (mode == DisplayMode.POSITIONS) {
			if (verifyPositionModeInput(selectedVehicles)) {
				model.setParams(true,
						Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES),
						mode, selectedVehicles);
			}
		}
	}

	/**
	 * Handles each updated parameter in turn. The loading lock, tile-source change, table swap and
	 * new-SMS dialog are queued with invokeLater. The delete-item visibility, area text and SMS
	 * history run on the thread that called this method.
	 */
	@Override
	public void paramsUpdated(final Map<Param, Object> params, Param... updatedParams) {
		for (Param param : updatedParams) {
			if (param == Param.POSITION_DATA) {
				model.unlockUI();

			} else if (param == Param.LOADING_DATA) {
				// The flag is set at once rather than inside the queued task, so a
				// TRACK_DATA_TRACKS handled right after it already sees true. A LOADING_DATA value
				// of false changes nothing; controls are released only when track data arrives.
				// Disabling tab 0 prevents switching to positions mid-load.
				firstLoadingData = true;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if ((Boolean) params.get(Param.LOADING_DATA)) {
							controlTabbedPane.setEnabledAt(0, false);
							apply.setEnabled(false);
							saveRoute.setEnabled(false);
							vehiclesList.setEnabled(false);
							map.setEnabled(false);
							map.getMainMap().setOverlayPainter(
									loadingLayerPainter);
							map.repaint();
						}
					}
				});
			} else if (param == Param.TRACK_DATA_TRACKS && firstLoadingData) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						controlTabbedPane.setEnabledAt(0, true);
						apply.setEnabled(true);
						saveRoute.setEnabled(true);
						vehiclesList.setEnabled(true);
						map.setEnabled(true);
						map.getMainMap().setOverlayPainter(dataLayerPainter);
						map.repaint();
					}
				});
			} else if (param == Param.SAVE_DATA_TRACS_ROUTE) {
				// Cached for saveRoute, which saves the first track in this list.
				trackData = (List<VehicleTrack>) params
						.get(Param.SAVE_DATA_TRACS_ROUTE);
			}
			else if (param == Param.MAP_TILE_PROVIDER) {
				// The task reads the provider when it runs, so after several quick changes the
				// latest one is applied.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						setTileProvider(model, map,
								(MapTileProvider) model
										.getParam(Param.MAP_TILE_PROVIDER));
					}
				});
			} else if (param == Param.DELETE_POINT_HIDE) {
				deletePOI.setVisible(false);
			} else if (param == Param.DELETE_POINT_SHOW) {
				deletePOI.setVisible(true);
				// DELETE_POINT_SHOW carries the bounds of the clicked waypoint, whose vehicle and
				// time the delete item needs.
				clickedWaypointBoundsDELETE = (WPPusBounds) model
						.getParam(Param.DELETE_POINT_SHOW);
			} else if (param == Param.DISPLAY_MODE) {
				// The delete item is hidden for positions and shown for tracks, and the matching
				// table goes into the bottom pane with the divider at 80% of the height. This also
				// brings the table back if it was hidden through the Table menu item.
				if (((DisplayMode) params.get(Param.DISPLAY_MODE)) == DisplayMode.POSITIONS) {
					deletePOI.setVisible(false);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							mapSplit.setRightComponent(positionTableView);
							mapSplit.revalidate();
							mapSplit.setDividerLocation(0.8);
						}
					});
				} else if (((DisplayMode) params.get(Param.DISPLAY_MODE)) == DisplayMode.TRACKS) {
					deletePOI.setVisible(true);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							mapSplit.setRightComponent(trackTableView);
							mapSplit.revalidate();
							mapSplit.setDividerLocation(0.8);
						}
					});
				}
			} else if (param == Param.SHOW_SMS_HISTORY_FOR_VEHICLE) {
				Vehicle vehicle = (Vehicle) model
						.getParam(Param.SHOW_SMS_HISTORY_FOR_VEHICLE);
				// Opens the history for whatever vehicle the model holds. The new-SMS dialog below
				// runs later on the event thread and is skipped for a null vehicle.
				smsModule.showSMSHistory(vehicle);
			} else if (param == Param.OPEN_NEW_SMS_DIALOG) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						Vehicle vehicle = (Vehicle) model
								.getParam(Param.OPEN_NEW_SMS_DIALOG);
						if (vehicle != null)
							smsModule.newSMSDialog(MapViewer.this, vehicle);
					}
				});
			} else if (param == Param.QUICK_FIELD_AREA_VALUE) {
				Double area = (Double) model
						.getParam(Param.QUICK_FIELD_AREA_VALUE);
				// A null area leaves the previous text. For example 3.14159 is shown as "3.1 га".
				if (area != null) {
					String s = areaFormatter.format(area);
					quickFieldArea.setText(s + " га");
				}
			} else if (param == Param.QUICK_FIELD_PAINTING) {
				Boolean value = (Boolean) model
						.getParam(Param.QUICK_FIELD_PAINTING);
				// Unchecking field drawing clears the area text. true and null leave the text
				// unchanged.
				if (value != null && !value)
					quickFieldArea.setText("");
			} else if (param == Param.POSITION_TRANSPORT_TAB_VISIBILITY) {
				Boolean value = (Boolean) model
						.getParam(Param.POSITION_TRANSPORT_TAB_VISIBILITY);
				// The boolean is passed to the side-panel method below; the table visibility
				// branch works the same way for the bottom table.
				setTransportVisible(value);
			} else if (param == Param.POSITION_TABLE_TAB_VISIBILITY) {
				Boolean value = (Boolean) model
						.getParam(Param.POSITION_TABLE_TAB_VISIBILITY);
				setTableVisible(value);
			}
		}
	}

	/**
	 * Set by DELETE_POINT_SHOW and cleared once a delete is confirmed.
	 */
	private WPPusBounds clickedWaypointBoundsDELETE;
	private JMenuItem deletePOI;

	/**
	 * Returns false, after an error dialog, when no vehicle is selected.
	 */
	private boolean verifyPositionModeInput(List<Vehicle> selectedVehicles) {
		if (selectedVehicles.size() == 0) {
			JOptionPane.showMessageDialog(this,
					"Не выбрано ни одно транспортное средство!", "Ошибка",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order (start set, end set, end not before start, at least one vehicle) and
	 * only the first failure is reported. Equal start and end pass; an end one hour before the
	 * start fails.
	 */
	private boolean verifyTrackModeInput(Date periodStart, Date periodEnd,
			List<Vehicle> selectedVehicles) {
		if (periodStart == null) {
			JOptionPane.showMessageDialog(this,
					"Не указана начальная дата!", "Ошибка",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (periodEnd == null) {
			JOptionPane.showMessageDialog(this,
					"Не указана конечная дата!",
					"Ошибка", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (periodEnd.before(periodStart)) {
			JOptionPane.showMessageDialog(this,
					"Начальная дата должна быть меньше конечной!", "Ошибка",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (selectedVehicles.size() == 0) {
			JOptionPane.showMessageDialog(this,
					"Не выбрано ни одно транспортное средство!", "Ошибка",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Builds the Editor, View, Tools, Route and Support menus. Several items read or write model
	 * parameters, so the model must exist before this runs.
	 */
	private JMenuBar initMenuBar() {
		JMenuBar menu = new JMenuBar();
		JMenu edit = new JMenu("Редактор");
		JMenuItem editAgroFields = new JMenuItem("Редактирование полей");
		editAgroFields.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only one field editor is open at a time. Closing its window destroys it and
				// clears the reference, so the next click creates a new editor.
				if (agroFieldEditor == null) {
					agroFieldEditor = new AgroFieldEditor(frame);
					agroFieldEditor.init(null, model);
					agroFieldEditor.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							agroFieldEditor.destroy(null, model);
							agroFieldEditor = null;
						}
					});
					agroFieldEditor.setVisible(true);
				}
			}
		});

		edit.add(editAgroFields);
		menu.add(edit);

		JMenu view = new JMenu("Вид");
		menu.add(view);

		JMenu mapView = new JMenu("Карта");
		view.add(mapView);

		final JRadioButtonMenuItem openStreetMap = new JRadioButtonMenuItem(
				"Open Street Maps");

		final JRadioButtonMenuItem visicomMap = new JRadioButtonMenuItem(
				"Визиком");
		final JRadioButtonMenuItem googleSat = new JRadioButtonMenuItem(
				"Google дорожная");
		final JRadioButtonMenuItem googleHyb = new JRadioButtonMenuItem(
				"Google гибрид");
		final JRadioButtonMenuItem lisMap = new JRadioButtonMenuItem("Лес");
		ButtonGroup mapGroup = new ButtonGroup();
		mapGroup.add(openStreetMap);
		mapGroup.add(visicomMap);
		// The two Google sources are added to the button group and the menu only in mode M1235.
		// Their listeners are attached below in every mode.
		if (DBProvider.mode == Mode.M1235)
			mapGroup.add(googleSat);
		if (DBProvider.mode == Mode.M1235)
			mapGroup.add(googleHyb);
		mapView.add(openStreetMap);
		mapView.add(visicomMap);
		if (DBProvider.mode == Mode.M1235)
			mapView.add(googleSat);
		if (DBProvider.mode == Mode.M1235)
			mapView.add(googleHyb);
		mapGroup.add(lisMap);
		mapView.add(lisMap);

		// Preselects the item for the model's current source. Only OpenStreetMap, Visicom and the
		// forest map are matched; no item is selected for a Google source.
		MapTileProvider defaultProvider = (MapTileProvider) model
				.getParam(MModel.Param.MAP_TILE_PROVIDER);
		if (defaultProvider == MapTileProvider.OPEN_STREET_MAPS) {
			openStreetMap.setSelected(true);
		} else if (defaultProvider == MapTileProvider.VISICOM) {
			visicomMap.setSelected(true);
		} else if (defaultProvider == MapTileProvider.LIS) {
			lisMap.setSelected(true);
		}

		openStreetMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Writing MAP_TILE_PROVIDER reaches paramsUpdated, which queues setTileProvider to
				// switch the map's tiles.
				if (openStreetMap.isSelected())
					model.setParam(MModel.Param.MAP_TILE_PROVIDER,
							MapTileProvider.OPEN_STREET_MAPS);
			}
		});
		visicomMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (visicomMap.isSelected())
					model.setParam(MModel.Param.MAP_TILE_PROVIDER,
							MapTileProvider.VISICOM);
			}
		});
		googleSat.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (googleSat.isSelected())
					model.setParam(MModel.Param.MAP_TILE_PROVIDER,
							MapTileProvider.GOOGLE_SAT);
			}
		});
		googleHyb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (googleHyb.isSelected())
					model.setParam(MModel.Param.MAP_TILE_PROVIDER,
							MapTileProvider.GOOGLE_HYBRID);
			}
		});
		lisMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (lisMap.isSelected())
					model.setParam(MModel.Param.MAP_TILE_PROVIDER,
							MapTileProvider.LIS);
			}
		});

		JMenu fields = new JMenu("Поля");
		view.add(fields);
		final JCheckBoxMenuItem viewAgroFieldNames = new JCheckBoxMenuItem(
				"Показывать названия полей");
		viewAgroFieldNames.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.AGRO_FIELD_NAME_PAINTING,
						viewAgroFieldNames.isSelected());
			}
		});
		final JCheckBoxMenuItem viewAgroFields = new JCheckBoxMenuItem(
				"Показывать поля");
		// The initial check state copies the model's AGRO_FIELD_PAINTING value.
		viewAgroFields.setSelected((Boolean) model
				.getParam(Param.AGRO_FIELD_PAINTING));
		viewAgroFields.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean selected = viewAgroFields.isSelected();
				// The field-names item is enabled only while fields are drawn. Its enabled state
				// is first synchronised here, on the first click.
				viewAgroFieldNames.setEnabled(selected);
				model.setParam(Param.AGRO_FIELD_PAINTING, selected);
			}
		});
		fields.add(viewAgroFields);
		fields.add(viewAgroFieldNames);

		JMenu pois = new JMenu("Гео зоны");
		view.add(pois);

		final JCheckBoxMenuItem viewPOILabels = new JCheckBoxMenuItem(
				"Показывать названия гео зон");
		viewPOILabels.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.POI_LABEL_PAINTING,
						viewPOILabels.isSelected());
			}
		});
		
		// The Transport and Table items write visibility parameters, which paramsUpdated passes to
		// setTransportVisible and setTableVisible.
		final JCheckBoxMenuItem transport = new JCheckBoxMenuItem(
				"Транспорт", true);
		transport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.POSITION_TRANSPORT_TAB_VISIBILITY,
						transport.isSelected());
			}
		});
		view.add(transport);
		
		final JCheckBoxMenuItem table = new JCheckBoxMenuItem(
				"Таблица", true);
		table.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.POSITION_TABLE_TAB_VISIBILITY,
						table.isSelected());
			}
		});
		view.add(table);

		final JCheckBoxMenuItem viewPOIs = new JCheckBoxMenuItem(
				"Показывать гео зоны", true);

		Boolean poiPainting = (Boolean) model.getParam(Param.POI_PAINTING);
		poiPainting = poiPainting == null ? false : poiPainting;
		// Point-of-interest painting is forced on, replacing the false written in init().
		viewPOIs.setSelected(true);
		model.setParam(Param.POI_PAINTING, true);
		viewPOIs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean selected = viewPOIs.isSelected();
				viewPOILabels.setEnabled(selected);
				model.setParam(Param.POI_PAINTING, selected);
			}
		});
		pois.add(viewPOIs);
		pois.add(viewPOILabels);

		JMenu tools = new JMenu("Инструменты");
		menu.add(tools);

		// Each click opens a new fuel-chart window. The later setDefaultCloseOperation call wins,
		// so closing the window disposes only that window.
		JMenuItem fuel = new JMenuItem("График топлива");
		fuel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PetrolVSVelocityChart panel = new PetrolVSVelocityChart();
				JFrame frame = new JFrame();
				frame.setTitle("График топлива");
				panel.init(1, null);
				frame.getContentPane().add(panel);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(1000, 600);
				frame.setLocationRelativeTo(MapViewer.this);
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setVisible(true);
				frame.toFront();
			}
		});
		tools.add(fuel);

		JMenuItem destination = new JMenuItem();
		// The Find dialog is built once and reused afterwards. It is disposed when closed, but the
		// reference is kept, and setVisible shows the disposed dialog again.
		destination.setAction(new AbstractAction("Найти  Ctrl+F") {
			{
				putValue(ACTION_COMMAND_KEY, getValue(NAME));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				if (destinationFinderDialog != null) {
					destinationFinderDialog.setVisible(true);
					destinationFinderDialog.toFront();
				} else {
					DestinationFinderPanel panel = new DestinationFinderPanel();
					panel.init(null, model);
					CDialog findDialog = new CDialog();
					findDialog.setTitle("Найти");
					findDialog.setLayout(new BorderLayout());

					findDialog.getContentPane().add(panel, BorderLayout.NORTH);
					findDialog.setSize(300, 100);
					findDialog.setLocationRelativeTo(MapViewer.this);
					findDialog.setDefaultCloseOperation(CDialog.DISPOSE_ON_CLOSE);
					destinationFinderDialog = findDialog;

					findDialog.setVisible(true);
					findDialog.toFront();
				}
			}
		});
		tools.add(destination);
		// Ctrl+F is bound in this panel's WHEN_IN_FOCUSED_WINDOW input map, so it works while
		// focus is anywhere in the window. The item label only names the shortcut.
		int c = JComponent.WHEN_IN_FOCUSED_WINDOW;
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F,
				KeyEvent.CTRL_DOWN_MASK);
		getInputMap(c).put(ks, "Find");
		getActionMap().put("Find", destination.getAction());

		JMenuItem ruler = new JMenuItem();
		ruler.setAction(new AbstractAction("Линейка CTRL+L") {
			{
				putValue(ACTION_COMMAND_KEY, getValue(NAME));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Boolean value = (Boolean) model
						.getParam(Param.DISTANCE_RULER_PAINTING);
				if (value == null) {
					value = false;
				}
				// Toggles the ruler, treating a missing value as off. While it is on, right-clicks
				// do not open the map popup.
				model.setParam(Param.DISTANCE_RULER_PAINTING, !value, true);
			}
		});
		tools.add(ruler);

		KeyStroke kss = KeyStroke.getKeyStroke(KeyEvent.VK_L,
				KeyEvent.CTRL_DOWN_MASK);
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(kss, "Ruler");
		getActionMap().put("Ruler", ruler.getAction());

		// Each route item opens a new, screen-centred instance of its form on every click.
		JMenu route = new JMenu("Прокладка маршрута");
		JMenuItem rou = new JMenuItem("Маршрут");
		route.add(rou);
		rou.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TestRouteFinder form = new TestRouteFinder();
				form.setLocationRelativeTo(null);
				form.setVisible(true);
			}
		});

		JMenuItem saleMan = new JMenuItem("Функция коммивояжёра");
		route.add(saleMan);
		saleMan.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TestSaleMan form = new TestSaleMan();
				form.setLocationRelativeTo(null);
				form.setVisible(true);
			}
		});
		
		JMenuItem routask = new JMenuItem("Выполнение маршрута");
		route.add(routask);
		routask.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TestRouteTask form = new TestRouteTask();
				form.setLocationRelativeTo(null);
				form.setVisible(true);
			}
		});
		
		JMenuItem rouforecast = new JMenuItem("Прогнозирование маршрута");
		route.add(rouforecast);
		rouforecast.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				TestRouteForecast form = new TestRouteForecast();
				form.setLocationRelativeTo(null);
				form.setVisible(true);
			}
		});
		
		JMenu zayavki = new JMenu("Заявки");
		JMenuItem rep0 = new JMenuItem("Новая заявка");
		rep0.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// true opens the form for a new request and false for updating an existing one,
				// matching the item labels.
				TestRoute form = new TestRoute(true);
				form.setLocationRelativeTo(null);
				form.setVisible(true);
			}
		});
		JMenuItem rep1 = new JMenuItem("Обновить заявку");
		rep1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TestRoute form = new TestRoute(false);
				form.setLocationRelativeTo(null);
				form.setVisible(true);
			}
		});
		zayavki.add(rep0);
		zayavki.add(rep1);
		
		route.add(zayavki);
		menu.add(route);
		
		JMenu help = new JMenu("Поддержка");
		menu.add(help);
		JMenuItem HelpButton = new JMenuItem("Отправить письмо");
		HelpButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the support-message dialog with the map as its parent component.
				HelpDialog dialog = new HelpDialog(map, true);
				dialog.setVisible(true);
				

			}
		});
		help.add(HelpButton);

		return menu;
	}

	/**
	 * Hiding removes the control panel and moves the divider fully right with resize weight 1, so
	 * the map takes the whole width. Showing puts the panel back with a 70% divider and weight
	 * 0.99. The layout change runs on the event thread.
	 */
	private void setTransportVisible(final boolean visible) {
		log.info("visible=" + visible);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					mainSplit.setRightComponent(controlPanel);
					mainSplit.setResizeWeight(0.99);
					mainSplit.setDividerLocation(0.7);
				} else {
					mainSplit.setRightComponent(null);
					mainSplit.setResizeWeight(1);
					mainSplit.setDividerLocation(1.0);
				}
				mainSplit.revalidate();
			}
		});
	}
	
	/**
	 * Showing puts back the table that matches the current DISPLAY_MODE: the position table for
	 * POSITIONS, and the track tables for any other value, including null. The divider goes to 600
	 * pixels. Hiding gives the map the full height.
	 */
	private void setTableVisible(final boolean visible) {
	log.info("visible=" + visible);
	SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
			if (visible) {
				MModel.DisplayMode mode =  (MModel.DisplayMode) model
				 .getParam(Param.DISPLAY_MODE);
				mapSplit.setRightComponent(mode == MModel.DisplayMode.POSITIONS	? positionTableView : trackTableView);
				mapSplit.setDividerLocation(600);
				mapSplit.setResizeWeight(0.99);
				
			} else {
				mapSplit.setRightComponent(null);
				mapSplit.setDividerLocation(1.0);
			    mapSplit.setResizeWeight(1);
			}
			mapSplit.revalidate();
		}
	});
}
}
