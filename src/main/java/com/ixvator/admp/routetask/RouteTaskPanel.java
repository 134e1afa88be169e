/*
 * Builds the route task screen: a split pane with a request panel on the left and a JXMapKit map
 * on the right, both bound to one RouteTaskModel. The model is the hub. The map pushes zoom
 * changes into it, and the model drives the map back through a MapControlProvider, through tile
 * provider changes and through the loading states handled in paramsUpdated. A route calculation
 * command starts a directions request whose response is stored back into the model. init must run
 * initMap before initCommandPanel, because the request panel binds to the map built there, and the
 * menu from getMenu writes its choices into the same model.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.LoadingPainter;
import com.ixvator.admp.map.directions.DirectionsProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.routetask.RouteTaskModel.MapTileProvider;
import com.ixvator.admp.routetask.RouteTaskModel.Param;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.geo.AurumTileInfo;
import com.ixvator.geo.CacheDirFactory;
import com.ixvator.geo.GoogleHybridTileInfoWorking;
import com.ixvator.geo.OpenStreetTileInfo;
import com.ixvator.geo.VisicomTileInfo;
import com.ixvator.util.AFuture;
import com.ixvator.util.AFutureListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.mapviewer.CachedTileFactory;
import org.jdesktop.swingx.mapviewer.CachedTileFactoryGoogle;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.painter.CompoundPainter;

public class RouteTaskPanel extends JPanel implements RouteTaskModelListener {
	private static final Log log = LogFactory.getLog(RouteTaskPanel.class);
	private JXMapKit map;
	private RouteTaskModel model;
	private ActionListener orderActionListener;
	private Point mapPopupLocation;
	private JPopupMenu mapPopup;
	private RequestPanel requestPanel;
	private long routeID = 0;
	private JSplitPane split;
	/**
	 * Shown as the overlay only while data loads; dataLayerPainter is the normal overlay, and
	 * paramsUpdated swaps between the two.
	 */
	private LoadingPainter loadingLayerPainter;
	private CompoundPainter dataLayerPainter;

	private RequestPanel getRequestPanel() {
		return requestPanel;
	}

	public RouteTaskPanel() {
		init();
	}

	public RouteTaskPanel(ActionListener orderActionListener) {
		this.orderActionListener = orderActionListener;
		init();
	}

	/**
	 * Registers this panel as a model listener before anything else, so route id and loading
	 * updates reach paramsUpdated.
	 */
	public void init() {
		model = new RouteTaskModel();
		model.addModelListener(this);
		initMap();
		JPanel commandPanel = initCommandPanel();
		split = new JSplitPane();
		split.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		split.setLeftComponent(commandPanel);
		split.setRightComponent(map);
		// The divider starts 340 px from the left, matching the command panel's minimum width, and
		// a resize weight of 0.99 gives nearly all extra width on resize to the left component.
		split.setDividerLocation(340);
		commandPanel.setMinimumSize(new Dimension(340, 0));
		map.setMinimumSize(new Dimension(300, 0));
		split.setResizeWeight(.99d);

		setLayout(new BorderLayout());
		add(split);

	}

	private void initMap() {
		map = new JXMapKit();
		map.setPreferredSize(new Dimension(600, 400));
		dataLayerPainter = new CompoundPainter();
		map.getMainMap().setOverlayPainter(dataLayerPainter);
		// Reads the model's starting provider, so the map opens on the same tiles that getMenu
		// marks as selected.
		MapTileProvider tileProvider = (MapTileProvider) model
				.getParam(Param.MAP_TILE_PROVIDER);
		setTileProvider(model, map, tileProvider);
		map.getMainMap().setZoom(12);
		map.getMainMap().setCenterPosition(GeoLib.getDefaultCenterPosition());

		// The model calls these to move the map. Each call posts its change to the Swing event
		// thread with invokeLater, so it may be made from any thread, and the map is touched only
		// when the target differs from its current state.
		model.setMapControlProvider(new MapControlProvider() {

			public void setZoom(final int zoom) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (map.getMainMap().getZoom() != zoom) {
							map.setZoom(zoom);
						}
					}
				});
			}

			public void setCenterPosition(final GeoPosition centerPosition) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						GeoPosition curCenter = map.getMainMap()
								.getCenterPosition();
						boolean shouldChange = false;
						// Positions within 1e-7 degrees on both axes count as equal: a latitude
						// difference of 5e-8 with equal longitude leaves the map where it is.
						if (Math.abs(curCenter.getLatitude()
								- centerPosition.getLatitude()) > 1e-7) {
							shouldChange = true;
						} else if (Math.abs(curCenter.getLongitude()
								- centerPosition.getLongitude()) > 1e-7) {
							shouldChange = true;
						}
						if (shouldChange) {
							map.setCenterPosition(centerPosition);
						}
					}
				});
			}

			public void setLocation(final int zoom,
					final GeoPosition centerPosition) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						GeoPosition curCenter = map.getMainMap()
								.getCenterPosition();
						boolean changeCenterPosition = false;
						if (Math.abs(curCenter.getLatitude()
								- centerPosition.getLatitude()) > 1e-7) {
							changeCenterPosition = true;
						} else if (Math.abs(curCenter.getLongitude()
								- centerPosition.getLongitude()) > 1e-7) {
							changeCenterPosition = true;
						}
						if (changeCenterPosition) {
							map.setCenterPosition(centerPosition);
						}
						if (map.getMainMap().getZoom() != zoom) {
							map.setZoom(zoom);
						}
					}
				});
			}

			// Runs directly rather than through invokeLater, so it returns the viewport straight
			// away on the caller's thread.
			public Rectangle2D getViewportBounds() {
				return map.getMainMap().getViewportBounds();
			}
		});

		map.getMainMap().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
			}
		});

		// Every zoom change on the main map is pushed into the model as an int, including changes
		// made through the provider above.
		map.getMainMap().addPropertyChangeListener("zoom",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						Integer zoom = (Integer) evt.getNewValue();
						model.setMapZoom(zoom.intValue());
					}
				});

		model.addModelListener(new RouteTaskModelListener() {
			public void paramsUpdated(Map<Param, Object> params,
					Param... updatedParams) {
				// One update can carry several params; only MAP_TILE_PROVIDER matters here, and
				// the tile factory swap is deferred to the event thread.
				for (Param param : updatedParams) {
					if (param == Param.MAP_TILE_PROVIDER) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setTileProvider(
										model,
										map,
										(MapTileProvider) model
												.getParam(Param.MAP_TILE_PROVIDER));
							}
						});
					}
				}
			}
		});


		RouteTaskFieldPainterView fieldPainter = new RouteTaskFieldPainterView();
		fieldPainter.init(map.getMainMap(), model);

		RouteTaskTrackPainter trackPainter = new RouteTaskTrackPainter();
		trackPainter.init(map.getMainMap(), model);

		RouteTaskPOIPainter poiPainter = new RouteTaskPOIPainter();
		poiPainter.init(map.getMainMap(), model);

		RouteTaskMapPainter routeMapView = new RouteTaskMapPainter();
		routeMapView.init(map.getMainMap(), model);
		
		RouteTaskQuickFieldView quickFieldView = new RouteTaskQuickFieldView();
		quickFieldView.init(map.getMainMap(), model);
		
		// CompoundPainter paints in this order, so tracks are drawn first and routeMapView last,
		// on top of the other layers.
		dataLayerPainter.setPainters(trackPainter, poiPainter, fieldPainter, quickFieldView, routeMapView);

		loadingLayerPainter = new LoadingPainter("Загрузка...");
		


	}

	/**
	 * map must already exist, because RequestPanel.init binds to map.getMainMap().
	 */
	private JPanel initCommandPanel() {
		JPanel commandPanel = new JPanel();
		commandPanel.setPreferredSize(new Dimension(350, 600));
		commandPanel.setLayout(new GridBagLayout());

		requestPanel = new RequestPanel();
		requestPanel.init(map.getMainMap(), model);
		model.addModelListener(new RouteTaskModelListener() {
			public void paramsUpdated(Map<Param, Object> params,
					Param... updatedParams) {
				for (Param param : updatedParams) {
					if (param == Param.CALCULATE_ROUTE_COMMAND) {
						final GDirectionsRequest request = model
								.getDirectionsRequest();
						// A request that lacks an origin or a destination is skipped without any
						// call, and the loop moves on to any later params.
						if (request.getOrigin() == null
								|| request.getDestination() == null) {
							continue;
						}
						// The result comes back through the returned future, and the listener
						// below handles it once the future completes.
						final AFuture<GDirectionsResponse> future = DirectionsProcessor
								.calculateRoute(request);
						future.addListener(new AFutureListener() {
							public void operationComplete() {
								// Only a completed future with no exception publishes
								// GDIRECTIONS_RESPONSE; any other outcome is logged and the model
								// param is left as it was.
								if (future.isComplete()
										&& (future.getException() == null)) {
									model.setParam(
											Param.GDIRECTIONS_RESPONSE,
											future.getResult());
								} else {
									log.error(
											"Error getting directions response",
											future.getException());
								}
							}
						});
					}
				}
			}
		});
		commandPanel.add(requestPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
				GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 2, 5), 0, 0));
		return commandPanel;
	}

	/**
	 * Replaces the map's tile factory while keeping the current center and zoom, then publishes
	 * the new source's zoom limits to the model.
	 */
	private void setTileProvider(RouteTaskModel model, final JXMapKit map,
			MapTileProvider mapTileProvider) {
		// Captured before the factory swap so that the view can be restored afterwards.
		GeoPosition centerPosition = map.getMainMap().getCenterPosition();
		int zoom = map.getMainMap().getZoom();
		File cacheFolder = CacheDirFactory.getMapCacheDir();
		log.info("cacheFolder=" + cacheFolder);
		AurumTileInfo mapInfo = null;
		if (mapTileProvider == MapTileProvider.OPEN_STREET_MAPS) {
			mapInfo = new OpenStreetTileInfo();
			// Each source caches its tiles in its own subfolder of the shared map cache directory,
			// named by getCacheFolderName.
			map.setTileFactory(new CachedTileFactory((TileFactoryInfo) mapInfo, new File(
					cacheFolder, mapInfo.getCacheFolderName())));
		} else if (mapTileProvider == MapTileProvider.VISICOM) {
			map.setDefaultProvider(JXMapKit.DefaultProviders.Custom);
			mapInfo = new VisicomTileInfo();
			map.setTileFactory(new CachedTileFactory((TileFactoryInfo) mapInfo, new File(
					cacheFolder, mapInfo.getCacheFolderName())));
		} else if (mapTileProvider == MapTileProvider.GOOGLE_SAT) {
			map.setDefaultProvider(JXMapKit.DefaultProviders.Custom);
			mapInfo = new GoogleHybridTileInfoWorking();
			map.setTileFactory(new CachedTileFactoryGoogle((TileFactoryInfo) mapInfo, new File(
					cacheFolder, mapInfo.getCacheFolderName())));
		}
		model.setParam(Param.MAP_GUARANTEED_ZOOM_LEVEL,
				mapInfo.getGuaranteedMinZoom());
		model.setParam(Param.MAP_MAX_ZOOM, map.getMainMap().getTileFactory()
				.getInfo().getTotalMapZoom());
		map.getMainMap().setCenterPosition(centerPosition);
		// Zoom is raised to at least the guaranteed minimum: with a guaranteed level of 3, a
		// current zoom of 1 becomes 3 and a zoom of 12 stays 12.
		map.getMainMap().setZoom(Math.max(mapInfo.getGuaranteedMinZoom(), zoom));
	}

	/**
	 * Builds a new menu bar on each call, and each item writes its choice into the model rather
	 * than acting on the map directly.
	 */
	public JMenuBar getMenu() {
		final JMenuBar menu = new JMenuBar();
		final JMenu view = new JMenu("Вид");
		menu.add(view);

		final JMenu routeTask = new JMenu("Маршруты");
		menu.add(routeTask);

		final JRadioButtonMenuItem doing = new JRadioButtonMenuItem(
				"Выполняемые");
		final JRadioButtonMenuItem done = new JRadioButtonMenuItem("Выполненые");
		final ButtonGroup mapGroupRoute = new ButtonGroup();
		mapGroupRoute.add(doing);
		mapGroupRoute.add(done);

		routeTask.add(doing);
		routeTask.add(done);

		doing.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (doing.isSelected()) {
					model.setParam(Param.DOING_ROUTE_SELECTED, null, true);
				}
			}
		});
		// setSelected does not fire action events, so this only marks the item and sends nothing
		// to the model.
		doing.setSelected(true);
		done.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (done.isSelected()) {
					model.setParam(Param.DONE_ROUTE_SELECTED, null, true);
				}
			}
		});
		final JMenu mapView = new JMenu("Карта");
		view.add(mapView);
		final JRadioButtonMenuItem openStreetMap = new JRadioButtonMenuItem(
				"Open Street Maps");
		final JRadioButtonMenuItem visicomMap = new JRadioButtonMenuItem(
				"Визиком");

		final JRadioButtonMenuItem googleSat = new JRadioButtonMenuItem(
				"Google спутник");

		final ButtonGroup mapGroup = new ButtonGroup();
		mapGroup.add(openStreetMap);
		mapGroup.add(visicomMap);
		mapGroup.add(googleSat);

		mapView.add(openStreetMap);
		mapView.add(visicomMap);
		mapView.add(googleSat);

		MapTileProvider defaultProvider = (MapTileProvider) model
				.getParam(Param.MAP_TILE_PROVIDER);
		// Only OPEN_STREET_MAPS and VISICOM are pre-marked; if the model starts on GOOGLE_SAT, no
		// map item is selected.
		if (defaultProvider == MapTileProvider.OPEN_STREET_MAPS) {
			openStreetMap.setSelected(true);
		} else if (defaultProvider == MapTileProvider.VISICOM) {
			visicomMap.setSelected(true);
		}

		openStreetMap.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (openStreetMap.isSelected()) {
					model.setParam(Param.MAP_TILE_PROVIDER,
							MapTileProvider.OPEN_STREET_MAPS);
				}
			}
		});
		visicomMap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (visicomMap.isSelected()) {
					model.setParam(Param.MAP_TILE_PROVIDER,
							MapTileProvider.VISICOM);
				}
			}
		});
		googleSat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (googleSat.isSelected()) {
					model.setParam(Param.MAP_TILE_PROVIDER,
							MapTileProvider.GOOGLE_SAT);
				}
			}
		});
		return menu;
	}

	private void setRouteID(long id) {
		routeID = id;
	}

	private long getRouteID() {
		return routeID;
	}

	/**
	 * Called by the model for each update; it handles the route id and the loading overlay swap
	 * and ignores all other params.
	 */
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		for (Param param : updatedParams)
			if (param == Param.ROUTE_FINDER_ID) {
				// The value is converted through its string form, so it must be a number in int
				// range, or Integer.valueOf throws NumberFormatException; the result then widens
				// to long.
				setRouteID(Integer.valueOf(params.get(Param.ROUTE_FINDER_ID)
						.toString()));
			} else if (param == Param.LOADING_DATA) {
				
				// While loading, the map is disabled and the data overlay gives way to the loading
				// painter, until LOADING_DATA_COMPLITE puts it back.
				map.setEnabled(false);
				map.getMainMap().setOverlayPainter(loadingLayerPainter);
				map.repaint();
				log.info("LOADING");
			} else if (param == Param.LOADING_DATA_COMPLITE) {
				map.setEnabled(true);
				map.getMainMap().setOverlayPainter(dataLayerPainter);
				map.repaint();
			}
	}
}
