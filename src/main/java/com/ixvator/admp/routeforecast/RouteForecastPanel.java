/*
 * Lays out a split pane with a command panel (route request and response components) on the left
 * and a JXMapKit map on the right. Everything shares one RouteForecastModel that the panel
 * creates. The model is wired both ways: map zoom changes are pushed into it, and it moves the map
 * through a MapControlProvider that defers each change to the Swing event thread. Several model
 * listeners react to parameter updates. A tile provider change swaps the map's tile factory, a
 * route command sends each complete directions request and stores the response back in the model,
 * and the loading flags swap the map overlay.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.LoadingPainter;
import com.ixvator.admp.map.directions.DirectionsProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.routeforecast.RouteForecastModel.MapTileProvider;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.admp.routeforecast.RouteForecastModel.SwitchPathCost;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.geo.AurumTileInfo;
import com.ixvator.geo.CacheDirFactory;
import com.ixvator.geo.GoogleSatTileInfo;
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
import java.util.ArrayList;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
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
import org.jdesktop.swingx.JXMapKit.DefaultProviders;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.CachedTileFactory;
import org.jdesktop.swingx.mapviewer.DoubleCachedTileFactory;
import org.jdesktop.swingx.mapviewer.DoubleTileFactoryInfo;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.painter.CompoundPainter;

public class RouteForecastPanel  extends  JPanel implements RouteForecastModelListener {
	private final static  Log log = LogFactory.getLog(RouteForecastPanel.class);
	private JXMapKit map;
	private RouteForecastModel model;
	private ActionListener orderActionListener;
	private Point mapPopupLocation;
	private JPopupMenu mapPopup;
	private RequestPanelForecast requestPanel;
	private long routeID=0;
	private JSplitPane split;
	private LoadingPainter loadingLayerPainter;
	/**
	 * The overlay holding every data painter, restored when loading finishes.
	 */
	CompoundPainter dataLayerPainter;



	private RequestPanelForecast getRequestPanel() {
		return requestPanel;
	}

	public RouteForecastPanel(){
		init();
	}

	public RouteForecastPanel(ActionListener orderActionListener){
		this.orderActionListener = orderActionListener;
		init();
	}


	public void init() {
		model = new RouteForecastModel();
		model.addModelListener(this);
		// initMap must run before initCommandPanel, because the request and response components
		// are initialised with map.getMainMap(). In the other order map would still be null.
		initMap();
		JPanel commandPanel= initCommandPanel();

		mapPopup = initMapPopup();


		split = new JSplitPane();
		split.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		split.setLeftComponent(commandPanel);
		split.setRightComponent(map);
		// The command panel's minimum width equals the divider position. A resize weight of 0.99
		// gives the left command panel 99% of any extra width: widening by 100 px gives it 99 px
		// and the map 1 px.
		split.setDividerLocation(440);
		commandPanel.setMinimumSize(new Dimension(440,0));
		map.setMinimumSize(new Dimension(300,0));

		split.setResizeWeight(0.99);
		// This is set only after all listeners and painters are registered, so they all receive
		// the update.
		model.setParam(Param.POI_PAINTING, true);

		this.setLayout(new BorderLayout());
		this.add(split);
	}

	private void initMap() {

		map = new JXMapKit();
		map.setPreferredSize(new Dimension(600, 400));


		dataLayerPainter = new CompoundPainter<JXMapViewer>();

		map.getMainMap().setOverlayPainter(dataLayerPainter);



		MapTileProvider tileProvider = (MapTileProvider) model.getParam(Param.MAP_TILE_PROVIDER);



		// setTileProvider reads and reapplies the current centre and zoom. The two lines below
		// then replace them with zoom 12 and the default centre.
		setTileProvider(model, map, tileProvider);



		map.getMainMap().setZoom(12);
		map.getMainMap().setCenterPosition(GeoLib.getDefaultCenterPosition());
		model.setMapControlProvider(new MapControlProvider() {
			// Each method posts its work with invokeLater, so the model can call from any thread.
			// Values are compared first, so an unchanged zoom fires no zoom property change for
			// the listener below to forward back to the model.
			public void setZoom(final int zoom) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if(map.getMainMap().getZoom()!=zoom)
							map.setZoom(zoom);
					}
				});
			}

			public void setCenterPosition(final GeoPosition centerPosition) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						GeoPosition curCenter = map.getMainMap().getCenterPosition();

						// Differences up to 1e-7 degrees (about 1 cm of latitude) count as equal,
						// which ignores floating-point drift from round trips.
						boolean shouldChange =  Math.abs(curCenter.getLatitude()-centerPosition.getLatitude())>0.0000001 || Math.abs(curCenter.getLongitude()-centerPosition.getLongitude())>0.0000001;
						if(shouldChange)
							map.setCenterPosition(centerPosition);

					}
				});
			}

			public void setLocation(final int zoom, final GeoPosition centerPosition) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						GeoPosition curCenter = map.getMainMap().getCenterPosition();


						// The centre is applied before the zoom.
						boolean changeCenterPosition = Math.abs(curCenter.getLatitude()-centerPosition.getLatitude())>0.0000001 || Math.abs(curCenter.getLongitude()-centerPosition.getLongitude())>0.0000001;
						if(changeCenterPosition)
							map.setCenterPosition(centerPosition);

						if(map.getMainMap().getZoom()!=zoom)
							map.setZoom(zoom);

					}
				});
			}

			// Unlike the setters, this runs directly on the caller's thread.
			public Rectangle2D getViewportBounds() {
				return map.getMainMap().getViewportBounds();
			}
		});


		map.getMainMap().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {

			}

		});

		map.getMainMap().addPropertyChangeListener("zoom", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Reports every zoom change on the main map to the model, whether it came from the
				// user or from setZoom above.
				Integer zoom = (Integer)evt.getNewValue();
				model.setMapZoom(zoom);
			}
		});

		model.addModelListener(new RouteForecastModelListener() {
			@Override
			public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
				for(final Param param:updatedParams){
					if(param==Param.MAP_TILE_PROVIDER){
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The provider is read from the model when the task runs, not from
								// the params map, so if several changes are queued each task
								// applies the latest one.
								setTileProvider(model, map, (MapTileProvider) model.getParam(Param.MAP_TILE_PROVIDER));
							};
						});
					}
				}
			}
		});
		final RouteForecastPositionPainter positionPainter = new RouteForecastPositionPainter();
		positionPainter.init(map.getMainMap(), model);
		final RouteForecastTrackPainter trackPainter = new RouteForecastTrackPainter();
		trackPainter.init(map.getMainMap(), model);
		final RouteForecastMapPainter routeMapView = new RouteForecastMapPainter();
		routeMapView.init(map.getMainMap(), model);
		final RouteForecastQuickFieldView quickFieldView = new RouteForecastQuickFieldView();
		quickFieldView.init(map.getMainMap(), model);

		// CompoundPainter paints in array order: track first, then quick fields and route, with
		// positions on top.
		dataLayerPainter.setPainters(trackPainter,quickFieldView,routeMapView,positionPainter);
		// Swapped in for dataLayerPainter by paramsUpdated while data loads.
		loadingLayerPainter = new LoadingPainter("Загрузка...");

	}

	private JPopupMenu initMapPopup() {
		JPopupMenu popup = new JPopupMenu();
		return popup;
	}




	private JPanel initCommandPanel() {
		JPanel commandPanel = new JPanel();
		commandPanel.setPreferredSize(new Dimension(350, 600));
		commandPanel.setLayout(new GridBagLayout());


		//Параметры путевой задачи
		requestPanel = new RequestPanelForecast();
		requestPanel.init(map.getMainMap(), model);

		model.addModelListener(new RouteForecastModelListener() {

			@Override
			public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
				for(Param param:updatedParams){
					if(param  == Param.CALCULATE_ROUTE_COMMAND){
						ArrayList<GDirectionsRequest> request = model.getDirectionsRequest();
						for(final GDirectionsRequest req :request){
							// Requests missing an origin or a destination are skipped.
							if(req.getOrigin() != null && req.getDestination()!= null){
								final AFuture<GDirectionsResponse> future = DirectionsProcessor.calculateRoute(req);

								try {
									// Pauses 500 ms after each submission on the thread that
									// delivered the update, so three complete requests hold it for
									// at least 1.5 s.
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								future.addListener(new AFutureListener() {
									@Override
									public void operationComplete() {
										// A response is stored only on completion without an
										// exception. Each success overwrites GDIRECTIONS_RESPONSE,
										// so with several requests the last to finish remains.
										if (future.isComplete() && future.getException() == null) {

											final GDirectionsResponse response = future.getResult();

											model.setParam(Param.GDIRECTIONS_RESPONSE, response);
										}else {
											log.error("Error getting directions response", future.getException());

										}
									}
								});
							}
						}

					}
				}
			}

		});

		DirectionsResponseComponent responsePanel = new DirectionsResponseComponent();
		responsePanel.init(map.getMainMap(), model);

		// The request row has weighty 0 and the response row weighty 1.0, so the response
		// component fills the remaining height.
		commandPanel.add(requestPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 2, 5), 0, 0));
		commandPanel.add(responsePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 0, 0));

		return commandPanel;
	}



	/**
	 * Replaces the tile factory while keeping the view. After the swap it reapplies the saved
	 * centre and sets the zoom to the larger of the saved zoom and the provider's guaranteed
	 * minimum: a guaranteed 5 with zoom 3 gives 5, while zoom 12 stays 12. It also publishes both
	 * zoom limits to the model.
	 */
	private void setTileProvider( RouteForecastModel model, JXMapKit map, MapTileProvider tileProvider) {
		GeoPosition centerPosition = map.getMainMap().getCenterPosition();
		int zoom = map.getMainMap().getZoom();
		AurumTileInfo mapInfo;
		File cacheFolder = CacheDirFactory.getMapCacheDir();
		log.info("cacheFolder="+cacheFolder);
		mapInfo = null;
		if(tileProvider==MapTileProvider.OPEN_STREET_MAPS) {
			mapInfo = new OpenStreetTileInfo();
			map.setTileFactory(new CachedTileFactory((TileFactoryInfo)mapInfo,new File(cacheFolder,
					mapInfo.getCacheFolderName())));
		} else if(tileProvider==MapTileProvider.VISICOM){
			map.setDefaultProvider(DefaultProviders.Custom);
			mapInfo = new VisicomTileInfo();
			map.setTileFactory(new CachedTileFactory((TileFactoryInfo)mapInfo,new File(cacheFolder,
					mapInfo.getCacheFolderName())));
		}else if(tileProvider==MapTileProvider.GOOGLE_SAT){
			map.setDefaultProvider(DefaultProviders.Custom);
			mapInfo = new GoogleSatTileInfo();

			// Google satellite uses DoubleCachedTileFactory with two cache folders, so its info
			// object is cast to DoubleTileFactoryInfo.
			map.setTileFactory(new DoubleCachedTileFactory((DoubleTileFactoryInfo)mapInfo,new File(cacheFolder,
					mapInfo.getCacheFolderName()),new File(cacheFolder,
							((GoogleSatTileInfo)mapInfo).getCacheFolderName2())));

		}

		model.setParam(Param.MAP_GUARANTEED_ZOOM_LEVEL, mapInfo.getGuaranteedMinZoom());
		// Read from the factory installed just above, so it reflects the new provider.
		model.setParam(Param.MAP_MAX_ZOOM, map.getMainMap().getTileFactory().getInfo().getTotalMapZoom());
		map.getMainMap().setCenterPosition(centerPosition);
		map.getMainMap().setZoom(Math.max(mapInfo.getGuaranteedMinZoom(), zoom));
	}

	/**
	 * Builds a new menu bar on each call. The ButtonGroup keeps exactly one provider item selected
	 * after a click, and a selection sets MAP_TILE_PROVIDER, which the tile listener in initMap
	 * turns into a factory swap.
	 */
	public JMenuBar getMenu(){
		JMenuBar menu = new JMenuBar();


		JMenu view=new JMenu("Вид");
		menu.add(view);



		JMenu mapView = new JMenu("Карта");
		final JCheckBoxMenuItem hidePathCost = new JCheckBoxMenuItem("Расчет стоимости");


		view.add(mapView);

		final JRadioButtonMenuItem openStreetMap =new JRadioButtonMenuItem("Open Street Maps");
		final JRadioButtonMenuItem visicomMap =new JRadioButtonMenuItem("Визиком");
		final JRadioButtonMenuItem googleSat =new JRadioButtonMenuItem("Google спутник");
		ButtonGroup mapGroup = new ButtonGroup();
		mapGroup.add(openStreetMap);
		mapGroup.add(visicomMap);
		mapGroup.add(googleSat);

		mapView.add(openStreetMap);
		mapView.add(visicomMap);
		mapView.add(googleSat);


		// Only OPEN_STREET_MAPS and VISICOM are preselected, so a GOOGLE_SAT default leaves no
		// item selected.
		final MapTileProvider defaultProvider = (MapTileProvider)model.getParam(Param.MAP_TILE_PROVIDER);
		if(defaultProvider==MapTileProvider.OPEN_STREET_MAPS){
			openStreetMap.setSelected(true);
		}else if(defaultProvider==MapTileProvider.VISICOM){
			visicomMap.setSelected(true);
		}

		openStreetMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The isSelected guard ignores action events on an item that is not selected.
				if(openStreetMap.isSelected())
					model.setParam(Param.MAP_TILE_PROVIDER, MapTileProvider.OPEN_STREET_MAPS);
			}
		});

		visicomMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(visicomMap.isSelected())
					model.setParam(Param.MAP_TILE_PROVIDER, MapTileProvider.VISICOM);
			}
		});
		googleSat.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(googleSat.isSelected())
					model.setParam(Param.MAP_TILE_PROVIDER, MapTileProvider.GOOGLE_SAT);
			}
		});
		hidePathCost.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Checked maps to SHOW and unchecked to HIDE.
				if(hidePathCost.isSelected())
					model.setParam(Param.HIDE_PATH_COST, SwitchPathCost.SHOW);
				else
					model.setParam(Param.HIDE_PATH_COST, SwitchPathCost.HIDE);

			}
		});

		return menu;
	}






	public GDirectionsResponse getCalculatedRoute() {
		// Returns the response most recently stored by the route-calculation listener.
		return (GDirectionsResponse) model.getParam(Param.GDIRECTIONS_RESPONSE);
	}

	public ArrayList<GDirectionsRequest> getCalculatedRouteRequest() {
		return model.getDirectionsRequest();
	}
	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		// LOADING_DATA disables the map and shows the loading painter in place of the data
		// overlay. LOADING_DATA_COMPLITE reverses both.
		for (Param param : updatedParams) {
			if (param == Param.ROUTE_FINDER_ID) {

			} else if (param == Param.LOADING_DATA) {
				map.setEnabled(false);
				map.getMainMap().setOverlayPainter(loadingLayerPainter);
				map.repaint();
				log.info("LOADING");
			} else if (param == Param.LOADING_DATA_COMPLITE) {
				map.setEnabled(true);
				map.getMainMap().setOverlayPainter(dataLayerPainter);
				map.repaint();
				log.info("WORKING");
			}
		}
	}

}
