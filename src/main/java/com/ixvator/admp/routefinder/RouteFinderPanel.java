/*
 * Builds the route-finder screen: a map, a command panel on the left, and a path-cost panel on the
 * right. The command panel holds either a route request form with a directions-response view, or a
 * SaleMan form. All parts talk only through one shared RouteFinderModel. Setting a param on the
 * model fires the listeners added here: a tile-provider change reloads the map tiles, and a
 * calculate command sends the model's directions request to DirectionsProcessor and stores the
 * reply as GDIRECTIONS_RESPONSE. The order button and the route view react to that stored reply.
 * init must build the map before the command and cost panels, because both bind to the map and the
 * model.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.LoadingPainter;
import com.ixvator.admp.map.directions.DirectionsProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.routefinder.RouteFinderModel.MapTileProvider;
import com.ixvator.admp.routefinder.RouteFinderModel.Param;
import com.ixvator.admp.routefinder.RouteFinderModel.SwitchPathCost;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CButton;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapKit.DefaultProviders;
import org.jdesktop.swingx.mapviewer.CachedTileFactory;
import org.jdesktop.swingx.mapviewer.CachedTileFactoryGoogle;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.painter.CompoundPainter;

@SuppressWarnings("serial")
public class RouteFinderPanel extends JPanel implements RouteFinderModelListener {

	/**
	 * Shared by all instances and used for the geo-zone and loading messages.
	 */
	private static final Log log = LogFactory.getLog(RouteFinderPanel.class);

	private JXMapKit map;
	private RouteFinderModel model;
	private ActionListener orderActionListener;
	/**
	 * Screen point of the last right-click that opened the map popup.
	 */
	private Point mapPopupLocation;
	private JPopupMenu mapPopup;
	private RequestPanel requestPanel;

	private RequestPanel getRequestPanel() {
		return requestPanel;
	}
	private SaleMan saleMan;

	private SaleMan getSaleMan() {
		return saleMan;
	}

	/**
	 * Route id taken from the ROUTE_FINDER_ID param; 0 means no route is known to this panel yet.
	 */
	private long routeID = 0L;
	private JSplitPane split;
	private LoadingPainter loadingLayerPainter;
	/**
	 * Holds the data overlays. paramsUpdated swaps it out for loadingLayerPainter while data loads
	 * and puts it back afterwards.
	 */
	CompoundPainter dataLayerPainter;
	/**
	 * Static, so one flag covers every panel. While it is false, right-clicks on any map open no
	 * popup.
	 */
	public static boolean mouseFree = true;
	/**
	 * Picks the command panel (RequestPanel or SaleMan) and is passed to RouteFinderMapPainter.
	 */
	private boolean routeLaying = false;

	/**
	 * With routeLaying true the command panel uses RequestPanel and computes directions. With false it
	 * uses SaleMan. No order listener is set here, so the path cost panel stays hidden.
	 */
	public RouteFinderPanel(boolean routeLaying){
		this.routeLaying = routeLaying;
		init();
	}
	/**
	 * Route-laying mode with the order button: the order takes the route's origin and destination.
	 */
	public RouteFinderPanel(ActionListener orderActionListener){
		this.orderActionListener = orderActionListener;
		this.routeLaying = true;
		init();
	}
	
	public void init() {
		// A new model is made for each init call, and this panel listens to it first so it can
		// track the route id and loading state.
		this.model = new RouteFinderModel();
		this.model.addModelListener(this);

		// Must come first: initCommandPanel and the popup use the map's main viewer.
		initMap();
		JPanel commandPanel = initCommandPanel();
		JPanel costPathPanel = initPathCostPanel();
		mapPopup = initMapPopup();
		// Without an order listener the cost panel has no order button, so the whole right pane is
		// hidden.
		if(orderActionListener == null) {
			costPathPanel.setVisible(false);
		}
		
		
		split= new JSplitPane();
		split.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		split.setLeftComponent(commandPanel);
		// Nested split: the map on the left of the right pane and the cost panel beside it.
		split.setRightComponent(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, map, costPathPanel));
		split.setDividerLocation(440);
		
		commandPanel.setMinimumSize(new Dimension(440, 0));
		map.setMinimumSize(new Dimension(300, 0));
		// With a weight of 0.99, almost all extra width on resize goes to the map side, and the
		// command panel keeps about its 440 px.
		split.setResizeWeight(0.99);
		
		map.getMainMap().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The popup opens only on a single right-click that no other handler has consumed,
				// and only while mouseFree is set.
				if(e.getClickCount() == 1 && mouseFree) {
					if(e.getButton() == MouseEvent.BUTTON3) {
						if(!e.isConsumed()) {
							Boolean rulerEnabled = (Boolean) model.getParam(Param.DISTANCE_RULER_PAINTING);
							// A null ruler flag counts as off. While the distance ruler is
							// drawing, right-clicks are left to it.
							if(rulerEnabled == null || rulerEnabled == false) {
								mapPopupLocation = e.getPoint();
								mapPopup.show(map.getMainMap(),(int)e.getPoint().getX(),(int)e.getPoint().getY());
								// Consuming the event keeps other mouse listeners from handling
								// the same click.
								e.consume();
							}
						}
					}
				}
			};
		});
	
		// Turned on only after all painters and listeners are attached to the model.
		model.setParam(Param.POI_PAINTING, true);
		
		setLayout(new BorderLayout());
		add(split);
	}

	@SuppressWarnings("unchecked")
	private void initMap() {
		this.map = new JXMapKit();
		this.map.setPreferredSize(new Dimension(600, 400));

		// Painters are added at the end of initMap, once each has been bound to the map and the
		// model.
		dataLayerPainter = new CompoundPainter<>();
		this.map.getMainMap().setOverlayPainter(dataLayerPainter);

		// Reads the model's default provider. This works because init creates the model before
		// calling initMap.
		MapTileProvider tileProvider = (MapTileProvider) model
				.getParam(Param.MAP_TILE_PROVIDER);
		setTileProvider(model, this.map, tileProvider);

		// setTileProvider keeps the current view, so the start zoom and center are set after it.
		this.map.getMainMap().setZoom(12);
		this.map.getMainMap().setCenterPosition(GeoLib.getDefaultCenterPosition());

		// подключение объекта для управления картой
		this.model.setMapControlProvider(new MapControlProvider() {

			@Override
			public void setZoom(final int zoom) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Skips the call when the map is already at this zoom.
						if (map.getMainMap().getZoom() != zoom) {
							map.setZoom(zoom);
						}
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
						// Centers closer than 1e-7 degrees in both latitude and longitude count as
						// equal, so tiny float differences do not re-center the map.
						boolean shouldChange = Math.abs(curCenter
								.getLatitude() - centerPosition.getLatitude()) > 0.0000001
								|| Math.abs(curCenter.getLongitude()
										- centerPosition.getLongitude()) > 0.0000001;
						if (shouldChange) {
							map.setCenterPosition(centerPosition);
						}
					}
				});
			}

			@Override
			public void setLocation(final int zoom,
					final GeoPosition centerPosition) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Same check as setCenterPosition. The center is applied before the zoom.
						GeoPosition curCenter = map.getMainMap()
								.getCenterPosition();
						boolean changeCenterPosition = Math.abs(curCenter
								.getLatitude() - centerPosition.getLatitude()) > 0.0000001
								|| Math.abs(curCenter.getLongitude()
										- centerPosition.getLongitude()) > 0.0000001;
						if (changeCenterPosition) {
							map.setCenterPosition(centerPosition);
						}
						if (map.getMainMap().getZoom() != zoom) {
							map.setZoom(zoom);
						}
					}
				});
			}

			@Override
			public Rectangle2D getViewportBounds() {
				// Runs on the calling thread, not through invokeLater, and returns the bounds as
				// they are right now.
				return map.getMainMap().getViewportBounds();
			}
		});

		this.map.getMainMap().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
			}
		});

		// Sends every zoom change, whether from the user or from the control provider, back into
		// the model.
		this.map.getMainMap().addPropertyChangeListener("zoom",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						Integer zoom = (Integer) evt.getNewValue();
						model.setMapZoom(zoom);
					}
				});

		model.addModelListener(new RouteFinderModelListener() {
			@Override
			public void paramsUpdated(Map<Param, Object> params,
					Param... updatedParams) {
				for (final Param param : updatedParams) {
					if (param == Param.MAP_TILE_PROVIDER) {
						// Deferred to the event thread. The provider is read from the model when
						// the task runs, so if several updates are queued, each task applies the
						// latest value.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								MapTileProvider tileProvider = (MapTileProvider) model
										.getParam(Param.MAP_TILE_PROVIDER);
								setTileProvider(model, map, tileProvider);
							}
						});
					}
				}
			}
		});

		
		
		//инициализация отрисовщика
				RouteFinderFieldPainterView fieldPainter = new RouteFinderFieldPainterView();
				fieldPainter.init(map.getMainMap(), model);
				RouteFinderTrackPainter trackPainter = new RouteFinderTrackPainter();
				trackPainter.init(map.getMainMap(), model);
				RouteFinderPOIPainter poiPainter = new RouteFinderPOIPainter();
				poiPainter.init(map.getMainMap(), model);
				//route bounds
				RouteFinderMapPainter routeMapView = new RouteFinderMapPainter(routeLaying);
				routeMapView.init(map.getMainMap(), model);
				
				//показ границ
				RouteFinderQuickFieldView quickFieldView =  new RouteFinderQuickFieldView();
				quickFieldView.init(map.getMainMap(), model);
							
				// CompoundPainter paints in array order, so tracks are drawn first and the
				// route-bounds painter ends up on top.
				dataLayerPainter.setPainters(trackPainter,poiPainter,fieldPainter,quickFieldView,routeMapView);
		
		// Made once and shown only while LOADING_DATA is in effect.
		loadingLayerPainter = new LoadingPainter("Сохранение маршрута...");
			}

	/**
	 * Меню для отрисовки полигона
	 */	
	private JPopupMenu initMapPopup() {
		JPopupMenu popup = new JPopupMenu();
		
		JMenuItem newSinglePointPOI = new JMenuItem("Новая гео зона контроля скорости");
		newSinglePointPOI.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Route id choice: the form's id (RequestPanel or SaleMan) wins, then this panel's
				// routeID. For example, a form id of 0 and a routeID of 57 gives zone creation for
				// route 57. If both are 0, an error dialog is shown (message type 0 is
				// ERROR_MESSAGE).
				if(routeLaying){
					if(getRequestPanel().getRouteID()!=0 || getRouteID()!=0){
					if(getRequestPanel().getRouteID() != 0) { 
						log.info("Номер маршрута = "+getRequestPanel().getRouteID());
						model.setParam(Param.NEW_POLYGON_SPEED, getRequestPanel().getRouteID(),true);
					} else { 
							log.info("Номер маршрута = "+getRouteID());
						model.setParam(Param.NEW_POLYGON_SPEED, getRouteID(), true);
					}
				}else {
					JOptionPane.showMessageDialog(map, "Для создания гео зоны контроля скорости, сохраните новый маршрут", "Сообщение",0);
				}
				} else {
					if(getSaleMan().getRouteID()!=0 || getRouteID()!=0){
					if(getSaleMan().getRouteID() != 0) { 
						log.info("Номер маршрута = "+getSaleMan().getRouteID());
						model.setParam(Param.NEW_POLYGON_SPEED, getSaleMan().getRouteID(),true);
					} else { 
							log.info("Номер маршрута = "+getRouteID());
						model.setParam(Param.NEW_POLYGON_SPEED, getRouteID(), true);
					}
				}else {
					JOptionPane.showMessageDialog(map, "Для создания гео зоны контроля скорости, сохраните новый маршрут", "Сообщение",0);
				}
				}
			};
		});
		popup.add(newSinglePointPOI);
		
		JMenuItem newPolygonPOI = new JMenuItem("Новая гео зона");
		// Same route id choice as the speed zone item, but it requests a plain geo zone with
		// NEW_POLYGON_POI.
		newPolygonPOI.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					if(routeLaying){
						if(getRequestPanel().getRouteID()!=0 || getRouteID()!=0){
							if(getRequestPanel().getRouteID() != 0) { 
								log.info("Номер маршрута = "+getRequestPanel().getRouteID());
								model.setParam(Param.NEW_POLYGON_POI, getRequestPanel().getRouteID(),true);
							} else { 
									log.info("Номер маршрута = "+getRouteID());
								model.setParam(Param.NEW_POLYGON_POI, getRouteID(), true);
							}
						}else {
							JOptionPane.showMessageDialog(map, "Для создания гео зоны, сохраните новый маршрут", "Сообщение",0);
						}
					} else  {
						if(getSaleMan().getRouteID()!=0 || getRouteID()!=0){
							if(getSaleMan().getRouteID() != 0) { 
								log.info("Номер маршрута = "+getSaleMan().getRouteID());
								model.setParam(Param.NEW_POLYGON_POI, getSaleMan().getRouteID(),true);
							} else { 
									log.info("Номер маршрута = "+getRouteID());
								model.setParam(Param.NEW_POLYGON_POI, getRouteID(), true);
							}
						}else {
							JOptionPane.showMessageDialog(map, "Для создания гео зоны, сохраните новый маршрут", "Сообщение",0);
						}
					}
			
					
				}
			});
			popup.add(newPolygonPOI);
		
		return popup;
	}

	private JPanel initCommandPanel() {
		JPanel commandPanel = new JPanel();
		commandPanel.setPreferredSize(new Dimension(350, 600));

		commandPanel.setLayout(new GridBagLayout());

		//инициализация панели запросов расчета
		if(routeLaying){
			requestPanel = new RequestPanel();
			// Needs map to exist, which is why init calls initMap before this method.
			requestPanel.init(map.getMainMap(), model);
		
				model.addModelListener(new RouteFinderModelListener() {
					@Override
					public void paramsUpdated(Map<Param, Object> params,
							Param... updatedParams) {
						for (final Param param : updatedParams) {
							// A calculate command only starts work when the model's request has
							// both an origin and a destination. Otherwise it is silently ignored.
							if (param == Param.CALCULATE_ROUTE_COMMAND) {
								
								
								final GDirectionsRequest request = model
										.getDirectionsRequest();
		
								if (request.getOrigin() != null
										&& request.getDestination() != null) {
									final AFuture<GDirectionsResponse> future = DirectionsProcessor
											.calculateRoute(request);
									// The directions call runs asynchronously. A successful result
									// becomes the GDIRECTIONS_RESPONSE param, which drives the
									// response view and the order button. A failure is only logged
									// and leaves the previous response in place.
									future.addListener(new AFutureListener() {
										@Override
										public void operationComplete() {
											if (future.isComplete()
													&& future.getException() == null) {
												// сохраняем результат в модели
												GDirectionsResponse response = future
														.getResult();
												model.setParam(
														Param.GDIRECTIONS_RESPONSE,
														response);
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
					}
				});
		}else{
			saleMan = new SaleMan();
			saleMan.init(map.getMainMap(), model);
			model.addModelListener(new RouteFinderModelListener() {
				@Override
				public void paramsUpdated(Map<Param, Object> params,
						Param... updatedParams) {
					for (final Param param : updatedParams) {
						if (param == Param.CALCULATE_ROUTE_COMMAND) {
						}
					}
				}
			});
		}
		
		// инициализация панели с подробным описанием расчета
		
		DirectionsResponseComponent responsePanel = new DirectionsResponseComponent();
		responsePanel.init(map.getMainMap(), model);
		
		// Row 0 holds the form with weighty 0, so it keeps its height and only stretches across.
		if(routeLaying)
			commandPanel.add(requestPanel, new GridBagConstraints(0, 0, 1, 1,
					1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
					new Insets(5, 5, 2, 5), 0, 0));
		else
			commandPanel.add(saleMan, new GridBagConstraints(0, 0, 1, 1, 1,
					0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
					new Insets(5, 5, 2, 5), 0, 0));
		
		// Row 1 has weighty 1 and fills both ways, so the response panel takes all the extra
		// height.
		commandPanel.add(responsePanel, new GridBagConstraints(0, 1, 1, 1,
				1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(2, 5, 5, 5), 0, 0));
		
		return commandPanel;
	}

	

	private JPanel initPathCostPanel() {
		JPanel costPanel = new JPanel();
		costPanel.setPreferredSize(new Dimension(320, 500));
		costPanel.setLayout(new BorderLayout());

		PathCostComponent pathCostPanel = new PathCostComponent();
		// Bound to the model only, with no map viewer.
		pathCostPanel.init(null, model);
		costPanel.add(pathCostPanel, BorderLayout.NORTH);
		
		
		if(orderActionListener!=null) {
			final CButton order = new CButton("Заказ");
			// The button starts disabled and is enabled by the first GDIRECTIONS_RESPONSE whose
			// status is OK. Nothing here disables it again.
			order.setEnabled(false);
			order.addActionListener(orderActionListener);
			costPanel.add(order,BorderLayout.SOUTH);
			
			model.addModelListener(new RouteFinderModelListener() {
				@Override
				public void paramsUpdated(final Map<Param, Object> params,
						Param... updatedParams) {
					for (final Param p : updatedParams) {
						if (p == Param.GDIRECTIONS_RESPONSE) {
							GDirectionsResponse response = (GDirectionsResponse) params.get(p);
							if(response.getStatus() == GStatus.OK) {
								order.setEnabled(true);
							}
						}
					}
				}
			});//model.addModelListener
		}//if

		return costPanel;
	}

	private void setTileProvider(RouteFinderModel model, JXMapKit map,
			MapTileProvider tileProvider) {

		// The current center and zoom are saved so the view can be put back after the tile factory
		// is replaced.
		GeoPosition centerPosition = map.getMainMap().getCenterPosition();
		int zoom = map.getMainMap().getZoom();

		File cacheFolder = CacheDirFactory.getMapCacheDir();
		log.info("cacheFolder=" + cacheFolder);

		AurumTileInfo mapInfo = null;
		// Each provider gets its own cache subfolder, named by its tile info, under the shared map
		// cache directory. Only Visicom also switches the kit to the Custom default provider. The
		// provider must be one of these three, or mapInfo stays null before it is used below.
		if (tileProvider == MapTileProvider.OPEN_STREET_MAPS) {
			
			mapInfo = new OpenStreetTileInfo();
			map.setTileFactory(new CachedTileFactory((TileFactoryInfo) mapInfo,new File(cacheFolder, mapInfo.getCacheFolderName())));
		} else if (tileProvider == MapTileProvider.VISICOM) {
			map.setDefaultProvider(DefaultProviders.Custom);
			mapInfo = new VisicomTileInfo();
			map.setTileFactory(new CachedTileFactory((TileFactoryInfo) mapInfo,new File(cacheFolder, mapInfo.getCacheFolderName())));

		} else if (tileProvider == MapTileProvider.GOOGLE_SAT) {
			
			mapInfo = new GoogleHybridTileInfoWorking();
			map.setTileFactory( new CachedTileFactoryGoogle(	(TileFactoryInfo) mapInfo,  new File(cacheFolder, mapInfo.getCacheFolderName())));
			
			

		}

		// Publishes the zoom limits of the new provider to the model.
		model.setParam(Param.MAP_GUARANTEED_ZOOM_LEVEL,
				mapInfo.getGuaranteedMinZoom());
		model.setParam(Param.MAP_MAX_ZOOM, map.getMainMap().getTileFactory()
				.getInfo().getTotalMapZoom());

		
		map.getMainMap().setCenterPosition(centerPosition);
		// Restores the old zoom but never below the provider's guaranteed minimum. For example, a
		// guaranteed minimum of 3 and an old zoom of 1 gives 3, while an old zoom of 8 stays 8.
		map.getMainMap().setZoom(Math.max(mapInfo.getGuaranteedMinZoom(), zoom));
	}

	public JMenuBar getMenu() {
		JMenuBar menu = new JMenuBar();
		JMenu view = new JMenu("Вид");
		menu.add(view);

		JMenu mapView = new JMenu("Карта");
		final JCheckBoxMenuItem hidePathCost = new JCheckBoxMenuItem("Расчет стоимости");
		view.add(mapView);
		view.add(hidePathCost);
		

		final JRadioButtonMenuItem openStreetMap = new JRadioButtonMenuItem(
				"Open Street Maps");
		final JRadioButtonMenuItem visicomMap = new JRadioButtonMenuItem(
				"Визиком");
		final JRadioButtonMenuItem googleSat = new JRadioButtonMenuItem(
				"Google спутник");

		// The button group makes the three tile sources mutually exclusive.
		ButtonGroup mapGroup = new ButtonGroup();
		mapGroup.add(openStreetMap);
		mapGroup.add(visicomMap);
		mapGroup.add(googleSat);

		mapView.add(openStreetMap);
		mapView.add(visicomMap);
		mapView.add(googleSat);

		MapTileProvider defaultProvider = (MapTileProvider) model
				.getParam(Param.MAP_TILE_PROVIDER);
		// Only the OSM and Visicom defaults are preselected here.
		if (defaultProvider == MapTileProvider.OPEN_STREET_MAPS) {
			openStreetMap.setSelected(true);
		} else if (defaultProvider == MapTileProvider.VISICOM) {
			visicomMap.setSelected(true);
		}

		openStreetMap.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The model is written only when the item is selected. The tile listener in
				// initMap then swaps the map tiles.
				if (openStreetMap.isSelected()) {
					model.setParam(Param.MAP_TILE_PROVIDER,
							MapTileProvider.OPEN_STREET_MAPS);
				}
			};
		});
		visicomMap.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (visicomMap.isSelected()) {
					model.setParam(Param.MAP_TILE_PROVIDER,
							MapTileProvider.VISICOM);
				}
			};
		});

		googleSat.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (googleSat.isSelected()) {
					model.setParam(Param.MAP_TILE_PROVIDER,
							MapTileProvider.GOOGLE_SAT);
				}
			};
		});
		hidePathCost.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// A checked item sends SHOW and an unchecked one sends HIDE. Nothing is sent until
				// the first click.
				if(hidePathCost.isSelected()) {
					model.setParam(Param.HIDE_PATH_COST, SwitchPathCost.SHOW);
				}else {
					model.setParam(Param.HIDE_PATH_COST, SwitchPathCost.HIDE);
				}
				
			};
		});
		

		return menu;
	}

	public GDirectionsResponse getCalculatedRoute() {
		// Returns whatever the last successful calculation stored in the model.
		return (GDirectionsResponse) model
				.getParam(Param.GDIRECTIONS_RESPONSE);
	}
	
	public GDirectionsRequest getCalculatedRouteRequest() {
		// Returns the request the model holds now, which may have changed since the last
		// calculation.
		return model.getDirectionsRequest();
	}

	private void setRouteID(long ID) {
		routeID = ID;
	}

	private long getRouteID() {
		return routeID;
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		
		for (final Param param : updatedParams) {
			if (param == Param.ROUTE_FINDER_ID)
				
				setRouteID(  Integer.valueOf( (params.get(Param.ROUTE_FINDER_ID)).toString())  );
			else if (param == Param.LOADING_DATA) {
				// While loading, the map is disabled and only the loading message is painted in
				// place of the data layers.
				map.setEnabled(false);
				map.getMainMap().setOverlayPainter(loadingLayerPainter);
				map.repaint();
				log.info("LOADING");
			} else if (param == Param.LOADING_DATA_COMPLITE) {
				map.setEnabled(true);
				// Puts the data layers back and enables the map again.
				map.getMainMap().setOverlayPainter(dataLayerPainter);
				map.repaint();
				log.info("WORKING");
			}
		}
	}
}
