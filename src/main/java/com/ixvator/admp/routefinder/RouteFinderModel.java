/*
 * Holds the route finder's shared state as a map from Param keys to values, guards it with a spin
 * lock keyed on thread ID, and tells registered listeners about changes. Setters compare each new
 * value with the stored one and, when it differs or an update is forced, store it and queue one
 * task per listener on a single-thread executor, passing a snapshot of the map. The constructor
 * seeds defaults and starts a background thread that loads agro fields and POIs from the database
 * and publishes them the same way. Map movement calls are forwarded to a MapControlProvider and
 * are dropped until one is set.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.GlobalSettings;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.GeoLib;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;

public class RouteFinderModel {

	private static final Log log = LogFactory.getLog(RouteFinderModel.class);

	/**
	 * TreeMap keeps keys in enum declaration order; after the constructor, writes happen only
	 * while lock() is held.
	 */
	private Map<Param, Object> params = new TreeMap<Param, Object>();
	private GDirectionsRequest directionsRequest = new GDirectionsRequest();

	public enum MapTileProvider {
		OPEN_STREET_MAPS, VISICOM, GOOGLE_SAT
	}

	public enum DisplayMode {
		POSITIONS, TRACKS
	}

	public enum SwitchPathCost {
		HIDE, SHOW
	}

	public enum Param {
		MAP_TILE_PROVIDER, MAP_MAX_ZOOM, MAP_GUARANTEED_ZOOM_LEVEL,
		GDIRECTIONS_RESPONSE, 
		CALCULATE_ROUTE_COMMAND,
		
		GSTEP_SELECTED,
		HIDE_PATH_COST, 
		POI_PAINTING, 
		POI_LABEL_PAINTING,
		POIS,
		NEW_SINGLE_POINT_POI,
		NEW_POLYGON_POI,
		EDIT_POLYGON_POI,
		DISTANCE_RULER_PAINTING,

		EDITING_AGRO_FIELD, 
		DISPLAY_MODE, 
		AGRO_FIELDS, QUICK_FIELD_PAINTING, QUICK_FIELD_AREA_VALUE, AGRO_FIELD_PAINTING, SAVE_AGRO_FIELDS, UDPATE_AGRO_FIELDS,
		
		LOADING_DATA,
		TRACK_DATA_TRACKS, POINTED_VEHICLES,
		TRACK_DISPLAY_SUBMODE, TRACK_DATA_ACTIVITIES,
		PERIOD_END, PERIOD_START,
		SELECTED_VEHICLES,
		TRACK_MODE_SELECTED_VEHICLE,
		TRACK_MODE_SELECTED_ACTIVITY,
		SHOW_SPEED_LIMIT_TABLE_FOR,
		ROUTE_FINDER_ID,
		NEW_POLYGON_SPEED, EDIT_POLYGON_SPEED, LOADING_DATA_COMPLITE
		};

	private GlobalSettings globalSettings;

	/**
	 * Listener notifications run off the caller's thread, one at a time, in the order they were
	 * queued.
	 */
	private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
	private Set<RouteFinderModelListener> modelListeners = new HashSet<RouteFinderModelListener>();

	/**
	 * Zero means the model is free; otherwise it holds the ID of the owning thread.
	 */
	private AtomicLong modelLock = new AtomicLong(0);

	public RouteFinderModel() {
		super();

		params.put(Param.MAP_TILE_PROVIDER, MapTileProvider.OPEN_STREET_MAPS);
		params.put(Param.AGRO_FIELD_PAINTING, true);
		params.put(Param.POI_PAINTING, true);

		// Defaults are stored before the loader starts, so POIS and AGRO_FIELDS are absent until
		// the loader publishes them.
		ModelInitializer modelInitializer = new ModelInitializer();
		modelInitializer.start();
	}

	private class ModelInitializer extends Thread {

		public ModelInitializer() {
			super("RouteFinderPanelModelInitializer");
		}
		
		@Override
		public void run() {
			globalSettings = new GlobalSettings();
		
			// Stays null if loading fails, and that null is then stored and published.
			List<RouteFinderAgroField> agroFields = null;
			try {
				agroFields = DBProvider.getAgroFieldsRouteFinder();
				log.info("agroFields="+agroFields);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Both values are stored and announced in a single event, so listeners see them
			// together.
			lock();
			params.put(Param.POIS, DBProvider.RouteFindergetPOIsTest(0l));
			params.put(Param.AGRO_FIELDS, agroFields);
			fireParamsUpdated(params, new Param[] { Param.AGRO_FIELDS, Param.POIS });
			unlock();
		}
	}

	public Object getParam(Param param) {
		lock();
		try {
			return params.get(param);
		} finally {
			unlock();
		}
	}

	/**
	 * Never waits on the lock, even when another thread owns the model.
	 */
	public Object getParamUnlocked(Param param) {
		return params.get(param);
	}

	public void setParam(Param param, Object value) {
		setParam(param, value, false);
	}
	
	public void setParam(Param param, Object value, boolean forceUpdateListeners) {
		lock();
		if (forceUpdateListeners
				|| (value == null ? params.get(param) != null : !value.equals(params.get(param)))) {
			params.put(param, value);
			fireParamsUpdated(params, new Param[] { param });
		}
		unlock();
	}
	
	public void setParams(List<Param> params, Object... values) {
		setParams(false, params, values);
	}
	
	/**
	 * Values pair with params by position, so values needs at least as many entries as params; the
	 * parameter shadows the field, hence this.params.
	 */
	public void setParams(boolean forceUpdateListeners, List<Param> params, Object... values) {
		lock();
		int index = 0;
		List<Param> changedParams = null;
		for (Param param : params) {
			if (forceUpdateListeners
					|| (values[index] == null ? this.params.get(param) != null : !values[index].equals(this.params.get(param)))) {
				if (changedParams == null) {
					changedParams = new ArrayList<RouteFinderModel.Param>();
				}
				changedParams.add(param);
				this.params.put(param, values[index]);
			}
			
			index++;
		}
		
		// One event lists only the keys whose values changed; if nothing changed, no event is
		// queued.
		if (changedParams != null && changedParams.size() > 0) {
			fireParamsUpdated(this.params, changedParams.toArray(new Param[0]));
		}
		
		unlock();
	}

	public void addModelListener(RouteFinderModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.add(listener);
			unlock();
		}
	}

	public void removeModelListener(RouteFinderModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.remove(listener);
			unlock();
		}
	}

	// Spins until the model is owned by the current thread; a thread already holding it passes through.
	private void lock() {
		long currentThreadID = Thread.currentThread().getId();

		// The owner passes straight through, but unlock() has no hold count, so an inner unlock()
		// frees the model for the outer caller too.
		if (modelLock.get() != currentThreadID) {
			while (!modelLock.compareAndSet(0L, currentThreadID)) {
				Thread.yield();
			}
		}
	}

	private void unlock() {
		long currentThreadID = Thread.currentThread().getId();

		// A release by a thread that does not own the model only logs; the owner ID stays in
		// place.
		if (!modelLock.compareAndSet(currentThreadID, 0L)) {
			log.info("ERROR unlocking model. Expected ThreadID="
					+ currentThreadID + " name="
					+ Thread.currentThread().getName() + " but model locked by "
					+ modelLock.get());
		}
	}

	/**
	 * A copy of the map taken when this event is queued is passed, so a listener sees the values
	 * as of this event. Tasks run one at a time in submission order.
	 */
	private void fireParamsUpdated(final Map<Param, Object> params, final Param... updatedParams) {
		// Every caller holds the model lock, which also keeps modelListeners stable during this
		// loop.
		final Map<Param, Object> paramsCopy = new TreeMap<Param, Object>(params);
		for (final RouteFinderModelListener listener : modelListeners) {
			Runnable paramsUpdatedTask = new Runnable() {
				public void run() {
					listener.paramsUpdated(paramsCopy, updatedParams);
				}
			};

			singleThreadExecutor.execute(paramsUpdatedTask);
		}
	}

	public void moveMapToFit(double minLatitude, double maxLatitude, double minLongtitude, double maxLongtitude) {
		Rectangle2D mapViewport = getMapViewportBounds();
		// MAP_MAX_ZOOM and MAP_GUARANTEED_ZOOM_LEVEL must already hold Integers; unboxing a
		// missing value throws. The viewport is null when no provider is set.
		int maxZoom = (Integer) getParam(Param.MAP_MAX_ZOOM);
		int guaranteedZoom = (Integer) getParam(Param.MAP_GUARANTEED_ZOOM_LEVEL);

		// The center and zoom computed by GeoLib are applied through the provider-guarded setters
		// below.
		GeoLib.MoveMapParamListener listener = new GeoLib.MoveMapParamListener() {
			@Override
			public void viewChanged(GeoPosition centerPosition, int zoom) {
				setMapCenterPosition(centerPosition);
				setMapZoom(zoom);
			}
		};
		GeoLib.moveMapToFit(listener, minLatitude, maxLatitude, minLongtitude, maxLongtitude, false,
				mapViewport, maxZoom, guaranteedZoom);		
	}

	public GDirectionsRequest getDirectionsRequest() {
		return directionsRequest;
	}

	/**
	 * Every map call below does nothing while this is null.
	 */
	private MapControlProvider mapControlProvider;
	public void setMapControlProvider(MapControlProvider mapControlProvider) {
		this.mapControlProvider = mapControlProvider;
		
	}

	public void setMapZoom(int zoom) {
		if (mapControlProvider != null) {
			mapControlProvider.setZoom(zoom);
		}
	}

	public void setMapCenterPosition(GeoPosition centerPosition) {
		if (mapControlProvider != null) {
			mapControlProvider.setCenterPosition(centerPosition);
		}
	}
	
	public Rectangle2D getMapViewportBounds() {
		if (mapControlProvider != null) {
			return mapControlProvider.getViewportBounds();
		}
		else {
			return null;
		}
	}

	public void setMapLocation(int mapZoomLevel, GeoPosition geoPosition) {
		if (mapControlProvider != null) {
			mapControlProvider.setLocation(mapZoomLevel, geoPosition);
		}
	}

	/**
	 * Count of outstanding UI holds; LOADING_DATA is cleared when the count drops to zero.
	 */
	private AtomicInteger uiLock = new AtomicInteger(0);
	public void unlockUI() {
		// The count is never decremented below zero; for example, from 2 the first call leaves 1
		// and fires nothing, and the second reaches 0 and clears LOADING_DATA.
		if (uiLock.get() > 0) {
			int currentValue = uiLock.decrementAndGet();
			
			if (currentValue == 0) {
				lock();
				// LOADING_DATA must already hold a Boolean, since unboxing a missing value throws;
				// an event fires only when it flips from true.
				if ((Boolean)params.get(Param.LOADING_DATA) == true) {
					params.put(Param.LOADING_DATA, false);
					fireParamsUpdated(params, Param.LOADING_DATA);
				}
				unlock();
			}
		}
	}

	/**
	 * Holds 36 entries: the letters A to Z in order, then the digits 0 to 9.
	 */
	static final String[] alphabet = new String[]{"A","B","C","D","E","F","G","H","I","J",
        "K","L","M","N","O","P","Q","R","S","T","U","V","W","X",
        "Y","Z","0","1","2","3","4","5","6","7","8","9"};
}
