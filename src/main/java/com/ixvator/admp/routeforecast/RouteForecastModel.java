/*
 * Keeps a map of named settings for a route-forecast map view and tells registered listeners about
 * changes on one background thread. A spin lock that stores the owning thread's ID guards the map,
 * the listener set and the origin list. The constructor sets defaults and starts a thread that
 * loads POIs, agro fields and origin requests from the database, then announces them. setParam and
 * setParams fire only for values that differ, unless forced. Map movement goes to an optional
 * MapControlProvider, and lockUI/unlockUI keep a nesting counter that switches LOADING_DATA.
 */
package com.ixvator.admp.routeforecast;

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

public class RouteForecastModel {
	public enum Param {
		MAP_TILE_PROVIDER,
		MAP_MAX_ZOOM,
		MAP_GUARANTEED_ZOOM_LEVEL,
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
		AGRO_FIELDS,
		QUICK_FIELD_PAINTING,
		QUICK_FIELD_AREA_VALUE,
		AGRO_FIELD_PAINTING,
		SAVE_AGRO_FIELDS,
		UDPATE_AGRO_FIELDS,
		LOADING_DATA,
		TRACK_DATA_TRACKS,
		POINTED_VEHICLES,
		TRACK_DISPLAY_SUBMODE,
		TRACK_DATA_ACTIVITIES,
		PERIOD_END,
		PERIOD_START,
		SELECTED_VEHICLES,
		TRACK_MODE_SELECTED_VEHICLE,
		TRACK_MODE_SELECTED_ACTIVITY,
		SHOW_SPEED_LIMIT_TABLE_FOR,
		ROUTE_FINDER_ID,
		NEW_POLYGON_SPEED,
		EDIT_POLYGON_SPEED,
		LOADING_DATA_COMPLITE,
		POSITION_PAINT_VEHICLE_LABELS,
		POSITION_DATA,
		VEHICLE_GROUPS,
		VEHICLES_LIST_UPDATED,
		GET_ORIGIN_POINT,
		SETS_VEHICLES_TO_TABLE,
		JTABLE_CLEAR_FROM_DRC
	}
	
	public enum MapTileProvider {
		OPEN_STREET_MAPS, VISICOM, GOOGLE_SAT
	}

	public enum SwitchPathCost {
		HIDE,
		SHOW
	}

	public enum DisplayMode {
		POSITIONS,
		TRACKS
	}

	private static final Log log = LogFactory.getLog(RouteForecastModel.class);

	/**
	 * The TreeMap orders keys by enum ordinal. Listeners receive this same map instance, so they
	 * read it with any later changes.
	 */
	private Map<Param, Object> params = new TreeMap<RouteForecastModel.Param, Object>();
	private ArrayList<GDirectionsRequest> directionsRequest = new ArrayList<GDirectionsRequest>();

	private GlobalSettings globalSettings;

	/**
	 * With one thread, listener tasks run in the order they were queued and off the caller's
	 * thread.
	 */
	private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();;

	private Set<RouteForecastModelListener> modelListeners = new HashSet<RouteForecastModelListener>();

	/**
	 * Holds the ID of the thread that owns the model, or 0 when no thread does.
	 */
	private AtomicLong modelLock = new AtomicLong(0);

	/**
	 * lockUI and unlockUI cast and unbox LOADING_DATA, so it needs this default before either is
	 * called.
	 */
	public RouteForecastModel() {
		params.put(Param.LOADING_DATA, Boolean.valueOf(false));
		params.put(Param.MAP_TILE_PROVIDER, MapTileProvider.OPEN_STREET_MAPS);
		params.put(Param.AGRO_FIELD_PAINTING, Boolean.valueOf(true));
		params.put(Param.POI_PAINTING, Boolean.valueOf(true));

		ModelInitializer modelInitializer = new ModelInitializer();
		// Loading runs on its own thread, so the constructor returns before POIS, AGRO_FIELDS and
		// directionsRequest are filled.
		modelInitializer.start();
	}

	private class ModelInitializer extends Thread {
		public ModelInitializer() {
			super("RouteForecastPanelModelInitializer");
		}

		@Override
		public void run() {
			// Загрузить карту
			globalSettings = new GlobalSettings();

			// If the agro field query throws, the stack trace is printed and AGRO_FIELDS is stored
			// as null.
			List<RouteForecastAgroField> agroFields = null;
			// Загрузить агро поля
			try {
				agroFields = DBProvider.getAgroFieldsRouteForecast();
				log.info("agroFields=" + agroFields);
			} catch (Exception e) {
				e.printStackTrace();
			}

			lock();
			try {

			// Обновить POI
			params.put(Param.POIS, DBProvider.RouteFindergetPOIsTest(0L));

			// Обновить агро поля
			params.put(Param.AGRO_FIELDS, agroFields);

			// One event names both keys, so listeners see POIs and fields arrive together.
			fireParamsUpdated(params, Param.AGRO_FIELDS, Param.POIS);

			// Загрузить настройки точки отправления
			directionsRequest.addAll(DBProvider.getRequestDestination());

			} finally {
				unlock();
			}
		}
	}

	/**
	 * Reads without taking the model lock, the same as getParamUnlocked.
	 */
	public Object getParam(Param param) {
		return params.get(param);
	}
	
	public Object getParamUnlocked(Param param) {
		return params.get(param);
	}

	public void setParam(Param param, Object value) {
		setParam(param, value, false);
	}

	public void setParam(Param param, Object value, boolean forceUpdateListeners) {
		lock();

		// An unchanged value fires nothing: storing Boolean true over true, or null over null, is
		// skipped unless forced.
		if (forceUpdateListeners || (value == null ? params.get(param) != null : !value.equals(params.get(param)))) {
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
	 * params. For example, with [POIS, AGRO_FIELDS] and only the field value changed, one event
	 * names AGRO_FIELDS alone.
	 */
	public void setParams(boolean forceUpdateListeners, List<Param> params, Object... values) {
		lock();

		int i = 0;
		List<Param> changedParams = null;
		for (Param param : params) {
			if (forceUpdateListeners || (values[i] == null ? this.params.get(param) != null : !values[i].equals(this.params.get(param)))) {
				if (changedParams == null)
					changedParams = new ArrayList<RouteForecastModel.Param>();
				changedParams.add(param);
				this.params.put(param, values[i]);
			}
			i++;
		}

		// All changed keys go out in a single event. If nothing changed, no event is sent.
		if (changedParams != null && changedParams.size() > 0)
			fireParamsUpdated(this.params, changedParams.toArray(new Param[0]));

		unlock();
	}

	public void addModelListener(RouteForecastModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.add(listener);
			unlock();
		}
	}

	public void removeModelListener(RouteForecastModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.remove(listener);
			unlock();
		}
	}

	/**
	 * If the current thread already owns the model, this returns at once. Otherwise it yields
	 * until it can swap 0 for its own ID.
	 */
	private void lock() {
		long currentThreadID = Thread.currentThread().getId();

		if (modelLock.get() != currentThreadID)
			while (!modelLock.compareAndSet(0, currentThreadID))
				Thread.yield();
	}

	/**
	 * Releases the lock only if the current thread owns it. Otherwise it logs and leaves the owner
	 * unchanged.
	 */
	private void unlock() {
		long currentThreadID = Thread.currentThread().getId();
		if (!modelLock.compareAndSet(currentThreadID, 0))
			log.info("ERROR unlocking model. Expected ThreadID=" + currentThreadID + " name=" + Thread.currentThread().getName() + " but model locked by " + modelLock.get());
	}

	/**
	 * Every caller holds the model lock, so the listener set cannot change during this loop. Each
	 * listener gets its own queued task.
	 */
	private void fireParamsUpdated(final Map<Param, Object> params, final Param... updatedParams) {
		for (final RouteForecastModelListener listener : modelListeners) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					listener.paramsUpdated(params, updatedParams);
				}
			};

			singleThreadExecutor.execute(task);
		}

	}

	/**
	 * MAP_MAX_ZOOM and MAP_GUARANTEED_ZOOM_LEVEL must already hold Integers, because they are
	 * unboxed here. The callback sets the center and then the zoom.
	 */
	public void moveMapToFit(double minLatitude, double maxLatitude, double minLongtitude, double maxLongtitude) {
		Rectangle2D mapViewport = getMapViewportBounds();
		int maxZoom = (Integer) getParam(Param.MAP_MAX_ZOOM);
		int guaranteedZoom = (Integer) getParam(Param.MAP_GUARANTEED_ZOOM_LEVEL);

		GeoLib.moveMapToFit(new GeoLib.MoveMapParamListener() {
			@Override
			public void viewChanged(GeoPosition centerPosition, int zoom) {
				setMapCenterPosition(centerPosition);
				setMapZoom(zoom);
			}
		}, minLatitude, maxLatitude, minLongtitude, maxLongtitude, false, mapViewport, maxZoom, guaranteedZoom);
	}

	/**
	 * Returns the live list that the initializer fills while holding the lock.
	 */
	public ArrayList<GDirectionsRequest> getDirectionsRequest() {
		return directionsRequest;
	}

	private MapControlProvider mapControlProvider;

	public void setMapControlProvider(MapControlProvider mapControlProvider) {
		this.mapControlProvider = mapControlProvider;
	}

	/**
	 * Calls to the map do nothing until setMapControlProvider has been given a provider.
	 */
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

	private AtomicInteger uiLock = new AtomicInteger(0);

	/**
	 * Calls nest. The first call sets LOADING_DATA to true and fires; later calls find it already
	 * true. For example, two lockUI calls and one unlockUI leave the counter at 1, so loading
	 * still shows.
	 */
	public void lockUI() {
		int currentValue = uiLock.incrementAndGet();

		if (currentValue > 0) {
			lock();
			if (!(Boolean) params.get(Param.LOADING_DATA)) {
				params.put(Param.LOADING_DATA, Boolean.valueOf(true));
				fireParamsUpdated(params, Param.LOADING_DATA);
			}
			unlock();
		}
	}

	public void unlockUI() {
		int previousValue;
		// Decrements only while the counter is positive, so extra unlockUI calls leave it at 0 and
		// do nothing.
		do {
			previousValue = uiLock.get();
		} while (previousValue > 0 && !uiLock.compareAndSet(previousValue, previousValue - 1));
		if (previousValue > 0) {
			int currentValue = previousValue - 1;

			// Only the call that brings the count to 0 clears LOADING_DATA and notifies listeners.
			if (currentValue == 0) {
				lock();
				if ((Boolean) params.get(Param.LOADING_DATA)) {
					params.put(Param.LOADING_DATA, Boolean.valueOf(false));
					fireParamsUpdated(params, Param.LOADING_DATA);
				}
				unlock();
			}
		}
	}

	static final String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };
}
