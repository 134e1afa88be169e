/*
 * Keeps the route-task map view's state as a table of enum-keyed parameters and reports each
 * change to registered listeners on one background thread. Access to the table is guarded by a
 * spin lock that records the owning thread's id. The constructor seeds defaults and starts a
 * thread that loads agro fields and POIs from the database and publishes them. Both setters store
 * and report a value only when it differs from the stored one, unless forced. Map zoom, centre and
 * viewport calls are passed on to an optional map control provider.
 */
package com.ixvator.admp.routetask;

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

public class RouteTaskModel {

	public enum DisplayMode {
		POSITIONS, TRACKS
	}

	public enum Param {
		MAP_TILE_PROVIDER, MAP_MAX_ZOOM, MAP_GUARANTEED_ZOOM_LEVEL,
		GDIRECTIONS_RESPONSE, CALCULATE_ROUTE_COMMAND, GSTEP_SELECTED, HIDE_PATH_COST, POI_PAINTING, POI_LABEL_PAINTING, POIS, NEW_SINGLE_POINT_POI, NEW_POLYGON_POI, EDIT_POLYGON_POI, DISTANCE_RULER_PAINTING, EDITING_AGRO_FIELD,
		DISPLAY_MODE, AGRO_FIELDS, QUICK_FIELD_PAINTING, QUICK_FIELD_AREA_VALUE, AGRO_FIELD_PAINTING, SAVE_AGRO_FIELDS, UDPATE_AGRO_FIELDS, LOADING_DATA, TRACK_DATA_TRACKS, POINTED_VEHICLES, TRACK_DISPLAY_SUBMODE, TRACK_DATA_ACTIVITIES, PERIOD_END, PERIOD_START, SELECTED_VEHICLES, TRACK_MODE_SELECTED_VEHICLE, TRACK_MODE_SELECTED_ACTIVITY, SHOW_SPEED_LIMIT_TABLE_FOR, ROUTE_FINDER_ID,
		NEW_POLYGON_SPEED, EDIT_POLYGON_SPEED, LOADING_DATA_COMPLITE, DOING_ROUTE_SELECTED, DONE_ROUTE_SELECTED;
	}

	public enum MapTileProvider {
		OPEN_STREET_MAPS, VISICOM, GOOGLE_SAT;

	}

	public enum SwitchPathCost {
		HIDE, SHOW,
	}

	private static final Log log = LogFactory.getLog(RouteTaskModel.class);

	private GlobalSettings globalSettings;

	/**
	 * Shared parameter table; the TreeMap keeps keys in enum declaration order. Every access goes
	 * through lock() except getParamUnlocked.
	 */
	private Map<Param, Object> params = new TreeMap<Param, Object>();

	private GDirectionsRequest directionsRequest = new GDirectionsRequest();

	/**
	 * One worker thread delivers all listener callbacks, so they run in the order they were queued
	 * and never on the caller's thread.
	 */
	private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

	private Set<RouteTaskModelListener> modelListeners = new HashSet<RouteTaskModelListener>();

	/**
	 * Id of the thread that owns the model, or 0 when it is free.
	 */
	private AtomicLong modelLock = new AtomicLong(0);

	/**
	 * Only these three defaults exist at first; POIS and AGRO_FIELDS read as null until the
	 * initializer thread has stored them.
	 */
	public RouteTaskModel() {

		params.put(Param.MAP_TILE_PROVIDER, MapTileProvider.OPEN_STREET_MAPS);
		params.put(Param.AGRO_FIELD_PAINTING, true);
		params.put(Param.POI_PAINTING, true);

		new ModelInitializer().start();
	}

	private class ModelInitializer extends Thread {

		public ModelInitializer() {
			super("RouteTaskPanelModelInitializer");
		}

		/**
		 * If loading agro fields throws, the trace is printed and AGRO_FIELDS is stored as null,
		 * but listeners are still told about both keys.
		 */
		public void run() {
			globalSettings = new GlobalSettings();
			List<RouteTaskAgroField> agroFields = null;
			try {
				agroFields = DBProvider.getAgroFieldsRouteTask();
				log.info("agroFields=" + agroFields);
			} catch (Exception e) {
				e.printStackTrace();
			}

			lock();
			params.put(Param.POIS, DBProvider.RouteTaskgetPOIsTest(0L));
			params.put(Param.AGRO_FIELDS, agroFields);
			fireParamsUpdated(params, Param.AGRO_FIELDS, Param.POIS);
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
	 * Skips the lock, so it never waits on another thread; the value may be changing concurrently.
	 */
	public Object getParamUnlocked(Param param) {
	     
	    return params.get(param);
	}

	public void setParam(Param param, Object value) {
		setParam(param, value, false);
	}

	/**
	 * Example: setting POI_PAINTING to true while it already holds true stores nothing and
	 * notifies no one, unless forceUpdateListeners is true. A null value counts as a change only
	 * when a non-null value is stored.
	 */
	public void setParam(Param param, Object value, boolean forceUpdateListeners) {
		lock();
		if (forceUpdateListeners || ((value == null) ? params.get(param) != null : !value.equals(params.get(param)))) {
			params.put(param, value);
			fireParamsUpdated(params, param);
		}

		unlock();
	}

	public void setParams(List<Param> params, Object... values) {
		setParams(false, params, values);

	}

	/**
	 * Values are matched to params by position, so values needs at least as many entries as
	 * params. Only the changed keys are stored and reported, in a single notification per
	 * listener.
	 */
	public void setParams(boolean forceUpdateListeners, List<Param> params, Object... values) {
		lock();
		int i = 0;
		List<Param> updatedParams = null;
		for (Param param : params) {
			if (forceUpdateListeners || ((values[i] == null) ? this.params.get(param) != null : !values[i].equals(this.params.get(param)))) {
				if (updatedParams == null) {
					updatedParams = new ArrayList<Param>();
				}
				updatedParams.add(param);
				this.params.put(param, values[i]);
			}
			i++;

		}
		if (updatedParams != null && updatedParams.size() > 0) {
			fireParamsUpdated(this.params, updatedParams.toArray(new Param[0]));
		}
		unlock();
	}

	public void addModelListener(RouteTaskModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.add(listener);
			unlock();
		}
	}

	public void removeModelListener(RouteTaskModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.remove(listener);
			unlock();
		}
	}

	/**
	 * Returns at once if this thread already owns the model; otherwise it busy-waits, yielding,
	 * until it can swap the owner id from 0 to its own.
	 */
	private void lock() {
		long currentThreadID = Thread.currentThread().getId();
		if (modelLock.get() == currentThreadID) { // lock by same thread.
		} else {
			// spin until the model is free, then mark it as owned by this thread
			while (!modelLock.compareAndSet(0, currentThreadID)) {
				Thread.yield();
			}
		}
	}

	/**
	 * Only the owning thread can release the lock; a call from any other thread leaves ownership
	 * unchanged and just logs the mismatch.
	 */
	private void unlock() {
		long currentThreadID = Thread.currentThread().getId();
		if (!modelLock.compareAndSet(currentThreadID, 0)) {
			log.info("ERROR unlocking model. Expected ThreadID=" + currentThreadID + " name=" + Thread.currentThread().getName() + " but model locked by " + modelLock.get());
		}
	}

	/**
	 * Called while the model lock is held, but each listener's task runs on the executor thread
	 * without taking the lock. It receives the model's own table object.
	 */
	private void fireParamsUpdated(final Map<Param, Object> params, final Param... updatedParams) {
		for (final RouteTaskModelListener listener : modelListeners) {
			Runnable task = new Runnable() {

				public void run() {
					listener.paramsUpdated(params, updatedParams);
				}
			};
			singleThreadExecutor.execute(task);
		}
	}

	/**
	 * GeoLib computes a centre and zoom for the bounds, and the callback applies them through the
	 * provider. MAP_MAX_ZOOM and MAP_GUARANTEED_ZOOM_LEVEL must already hold Integer values, or
	 * the unboxing throws.
	 */
	public void moveMapToFit(double minLatitude, double maxLatitude, double minLongtitude, double maxLongtitude) {

		Rectangle2D mapViewport = getMapViewportBounds();
		int maxZoom = ((Integer) getParam(Param.MAP_MAX_ZOOM)).intValue();
		int guaranteedZoom = ((Integer) getParam(Param.MAP_GUARANTEED_ZOOM_LEVEL)).intValue();

		GeoLib.moveMapToFit(new GeoLib.MoveMapParamListener() {

			public void viewChanged(GeoPosition centerPosition, int zoom) {
				setMapCenterPosition(centerPosition);
				setMapZoom(zoom);
			}
		}, minLatitude, maxLatitude, minLongtitude, maxLongtitude, false, mapViewport, maxZoom, guaranteedZoom);

	}

	// ==================================ROUTE TASK==================================

	public GDirectionsRequest getDirectionsRequest() {
		return directionsRequest;
	}

	/**
	 * While null, the map setters do nothing and getMapViewportBounds returns null.
	 */
	private MapControlProvider mapControlProvider;

	static final  String[]alphabet={"A","B","C","D","E","F","G","H","I","J"};
	public void setMapControlProvider(MapControlProvider mapControlProvider) {
		this.mapControlProvider = mapControlProvider;
	}

	public void setMapZoom(int zoom) {
		if (mapControlProvider != null)
			mapControlProvider.setZoom(zoom);
	}

	public void setMapCenterPosition(GeoPosition centerPosition) {
		if (mapControlProvider != null)
			mapControlProvider.setCenterPosition(centerPosition);
	}

	public Rectangle2D getMapViewportBounds() {
		if (mapControlProvider != null)
			return mapControlProvider.getViewportBounds();
		return null;
	}

	public void setMapLocation(int zoom, GeoPosition centerPosition) {
		if (mapControlProvider != null)
			mapControlProvider.setLocation(zoom, centerPosition);
	}

	/**
	 * Count of UI holds; unlockUI lowers it and clears the loading flag at zero.
	 */
	private AtomicInteger uiLock = new AtomicInteger(0);

	/**
	 * Decrements only when the count is positive, so extra calls at zero have no effect. Example:
	 * at 1 it drops to 0, and a LOADING_DATA of true becomes false and is reported. LOADING_DATA
	 * must hold a Boolean by then, or the unboxing fails.
	 */
	public void unlockUI() {
		if (uiLock.get() > 0) {
			int currentValue = uiLock.decrementAndGet();
			if (currentValue == 0) {
				lock();
				if (((Boolean) params.get(Param.LOADING_DATA)).booleanValue()) {
					params.put(Param.LOADING_DATA, false);
					fireParamsUpdated(params, Param.LOADING_DATA);
				}
				unlock();
			}
		}

	}
}
