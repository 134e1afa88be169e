package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.util.DBProvider;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;

/**
 * Central parameter store for the map screen. Values live in one map keyed by Param. Listeners are
 * notified asynchronously on a single background thread, one task per listener per change.
 */
public class MModel {

	private static final Log log = LogFactory.getLog(MModel.class);

	public enum MapTileProvider {
		OPEN_STREET_MAPS,
		VISICOM,
		GOOGLE_SAT,
		GOOGLE_HYBRID,
		LIS
	}

	public enum DisplayMode {
		POSITIONS,
		TRACKS
	}

	public enum PositionDisplaySubMode {
		GENERAL_POSITION,
		CONTROL_POSITION
	}

	public enum PositionsDatePaintMode {
		ABSOLUTE,
		RELATIVE
	}

	public enum TrackDisplaySubMode {
		GENERAL,
		STOPS,
		REFUEL,
		TRACK,
		EVENT
	}

	// operable parameters
	public enum Param {
		// UI
		SHOW_ALL_FROM_LIST,
		// -- runtime
		VEHICLES_LIST_UPDATED, // return true, if list has been recently updated due to last period query. If no - return false

		PERIOD_START, // start of period; is set by UI and is read by controller
		PERIOD_END, // end of period; is set by UI and is read by controller
		VEHICLE_GROUPS, // set of availiable VehicleGroup; is updated, when new VehicleGroup created or existing is updated
		SELECTED_VEHICLE_GROUPS, // set of Vehicle Groups, which have their vehicles selected for show. If null or empty set - nothing selected. If no reduce - OVERLOAD!
		SELECTED_VEHICLES, // filtered from selected Vehicle Groups set of Vehicles. Maybe completed manually in list of POINTED_VEHICLES and TYPED_VEHICLES 

		DISPLAY_MODE, // DisplayMode - POSITIONS | TRACKS, is set by UI and is read by controller
		LOADING_DATA, // true, when data are loading now; do not allow user to interact with UI components - get attention
		POINTED_VEHICLES, // vehicles were displayed on the table and were marked by user
		TYPED_VEHICLES, // vehicles wer typed and were not displayed but loaded in some query; in this case all queries for all tracks

		TRACK_DATA_TRACKS, // filled from server on user choice or automatically;

		// POSITIONs tab
		POSITION_DATA, // filled from server on user choice or automatically;
		POSITION_PAINT_VEHICLE_LABELS, // true = Show label for each selected vehicle with current position; false - do not paint every vehicle labels

		// TRACKs tab
		TRACK_DATA_ACTIVITIES, // filled from server on user choice or automatically;

		TRACK_MODE_SELECTED_VEHICLE, // vehicle, selected in tracks table
		TRACK_MODE_SELECTED_ACTIVITY, // activity, selected in tracks table
		TRACK_MODE_SELECTED_POINT, // point, selected in tracks table

		POINTED_POINT_ON_TRACK, // mouse pointer points on this point on track

		TRACK_DISPLAY_SUBMODE, // TrackDisplaySubMode

		// BOTH tabs
		POSITION_DISPLAY_SUBMODE, // PositionDisplaySubMode

		MAP_TILE_PROVIDER, // MapTileProvider
		MAP_MAX_ZOOM,
		MAP_GUARANTEED_ZOOM_LEVEL,

		QUICK_FIELD_PAINTING, // Quick field painting MODE
		QUICK_FIELD_AREA_VALUE, // area value of quick field

		DISTANCE_RULER_PAINTING, // Distance ruler painting mode

		AGRO_FIELD_NAME_PAINTING, // Flag of need to show agro fields names
		AGRO_FIELD_PAINTING, // Flag of need to show agro fields on the map
		AGRO_FIELDS, // fetch agro fields for user organizations
		EDITING_AGRO_FIELD, // One of agro fields in edit mode at this moment
		SAVE_AGRO_FIELDS, // save all changes, that maded by user
		UDPATE_AGRO_FIELDS,

		SHOW_SPEED_LIMIT_TABLE_FOR,
		SPEEED_LIMIT_DATA_CHANGED,
		SHOW_SMS_HISTORY_FOR_VEHICLE,
		OPEN_NEW_SMS_DIALOG,

		POI_PAINTING, // Points Of Interest
		POI_LABEL_PAINTING,
		POIS, // fetch POIs for user organizations
		NEW_SINGLE_POINT_POI, // pointed for double click to add name to poi
		NEW_POLYGON_POI, // pointed for add polygon
		EDIT_POLYGON_POI, // pointed for edit polygon

		GDIRECTIONS_RESPONSE, // GDirections object
		GSTEP_SELECTED, // int value of selected step

		POSITION_DATE_PAINT_MODE,
		POSITION_TRANSPORT_TAB_VISIBILITY,
		POSITION_TABLE_TAB_VISIBILITY,

		DO_LOAD_TRACKS,
		LOCATION_MARKER,
		LOAD_INTREVAL_STOPS,
		SAVE_DATA_TRACS_ROUTE,
		DELETE_POI,
		DELETE_POINT_HIDE,
		DELETE_POINT_SHOW,
		LOAD_INTREVAL_STOPS_CONTROL,
		CONTROL_TIME,
		UPDATE_CONTROL_TABLE,

		GSM_PAINTING,

		TRACK_DATA_GSM,
		E_AGRO_FIELDS,
		DELETE_FIELD_TRACK_POINTS,

		POINTED_POINT_ON_TRACK_EVENT,
		ORG,

		HAVE_DATA_TRACK,
		HAVE_NO_DATA_TRACK
	}

	private GlobalSettings globalSettings;

	/**
	 * TreeMap on an enum key keeps entries in declaration order. A missing key reads as null.
	 */
	private Map<Param, Object> params = new TreeMap<>(); // Map from Parameter name to object of it

	// list of listeners on model
	private Set<MModelListener> modelListeners = new HashSet<>();

	/**
	 * Holds the id of the thread that owns the model, or 0 when free. The lock does not count
	 * nesting: a repeated lock() by the owner is a no-op, so the first unlock() frees it.
	 */
	private AtomicLong modelLock = new AtomicLong(0);
	/**
	 * Count of outstanding lockUI calls. LOADING_DATA stays true while this is above zero.
	 */
	private AtomicInteger uiLock = new AtomicInteger(0);

	private MapControlProvider mapControlProvider;
	private ExecutorService singleThreadExecutor;

	public MModel() {
		singleThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}
		});

		// Must start as a non-null Boolean, because lockUI and unlockUI unbox it directly.
		params.put(Param.LOADING_DATA, false);

		params.put(Param.MAP_TILE_PROVIDER, MapTileProvider.OPEN_STREET_MAPS);
		params.put(Param.AGRO_FIELD_PAINTING, true);
		params.put(Param.POI_PAINTING, true);

		// initialize Model
		ModelInitializer modelInitializer = new ModelInitializer();
		// Loading runs on its own thread. Until it finishes, VEHICLE_GROUPS, AGRO_FIELDS and POIS
		// are absent and getGlobalSettings() returns null.
		modelInitializer.start();
	}

	public Object getParam(Param param) {
		return params.get(param);
	}

	/**
	 * Set parameter and notify listetners
	 * 
	 * @param param
	 * @param value
	 */
	public void setParam(Param param, Object value) {
		setParam(param, value, false);
	}

	/**
	 * @param param
	 * @param value
	 * @param alwaysNotify
	 *            notify listeners even if set the same value
	 */
	public void setParam(Param param, Object value, boolean alwaysNotify) {
		lock();
		Object oldValue = params.get(param);
		// Null-safe equality check. Setting an equal value fires nothing unless alwaysNotify is
		// true.
		if (alwaysNotify || !(value == null ? oldValue == null : value.equals(oldValue))) {
			params.put(param, value);
			// Listeners receive a snapshot of the map taken at this call.
			fireParamsUpdated(params, param);
		}
		unlock();
	}

	/**
	 * 
	 * @param params
	 *            list of modelParams
	 * @param values
	 *            array of Object
	 */
	public void setParams(List<Param> params, Object... values) {
		setParams(false, params, values);
	}

	/**
	 * Allows to set several params and notify about it once time
	 * 
	 * @param alwaysNotify
	 *            notify listeners even if set the same value
	 * @param params
	 *            list of modelParams
	 * @param values
	 *            array of Object
	 */
	public void setParams(boolean alwaysNotify, List<Param> params, Object... values) {
		lock();
		int i = 0;
		List<Param> changedParams = null;
		for (Param param : params) {
			Object oldValue = this.params.get(param);
			// values is read in step with params. Fewer values than params throws
			// ArrayIndexOutOfBoundsException, and extra values are ignored.
			if (alwaysNotify || !(values[i] == null ? oldValue == null : values[i].equals(oldValue))) {
				if (changedParams == null) {
					changedParams = new ArrayList<>();
				}
				changedParams.add(param);
				this.params.put(param, values[i]);
			}
			i++;
		}
		if (changedParams != null && changedParams.size() > 0) {
			// Sends a single notification that names only the params whose values changed.
			fireParamsUpdated(this.params, changedParams.toArray(new Param[] {}));
		}
		unlock();
	}

	/**
	 * Add MModelListener to list. If listener already in list - set will be not changed.
	 * 
	 * @param listener
	 */
	public void addMModelListener(MModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.add(listener);
			unlock();
		}
	}

	/**
	 * Remove MModelListener if exists in list
	 * 
	 * @param listener
	 */
	public void removeMModelListener(MModelListener listener) {
		if (listener != null) {
			lock();
			modelListeners.remove(listener);
			unlock();
		}
	}

	/**
	 * Lock UI to prevent user actions
	 */
	public void lockUI() {
		// Each call must be paired with one unlockUI. Only the first call in a nested run actually
		// flips LOADING_DATA.
		int value = uiLock.incrementAndGet();
		if (value > 0) {
			lock();
			if (!(Boolean) params.get(Param.LOADING_DATA)) {
				params.put(Param.LOADING_DATA, true);
				fireParamsUpdated(params, Param.LOADING_DATA);
			}
			unlock();
		}
	}

	public void unlockUI() {
		// An unlockUI with no matching lockUI leaves the counter at zero.
		if (uiLock.get() > 0) {
			int value = uiLock.decrementAndGet();
			// Only the last outstanding unlock clears LOADING_DATA.
			if (value == 0) {
				lock();
				if ((Boolean) params.get(Param.LOADING_DATA)) {
					params.put(Param.LOADING_DATA, false);
					fireParamsUpdated(params, Param.LOADING_DATA);
				}
				unlock();
			}
		}
	}

	private class ModelInitializer extends Thread {

		public ModelInitializer() {
			super("MapViewerModelInitializer");
		}

		public void run() {
			// preparing data
			// 1. Initialize Global Settings
			globalSettings = new GlobalSettings();
			// 2. load vehicle groups
			Set<VehicleGroup> vehicleGroups = null;
			List<AgroField> agroFields = null;
			// If either query throws, its value stays null and is still stored and announced
			// below. If the vehicle groups query fails, agro fields are not fetched.
			try {
				vehicleGroups = DBProvider.getVehicleGroups(globalSettings.getS_resourcetypeTableID());
				log.info("vehicleGroups=" + vehicleGroups);
				// 2.1 Load AgroField
				agroFields = DBProvider.getAgroFields();
				log.info("agroFields=" + agroFields);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// set into Model
			lock();
			params.put(Param.VEHICLE_GROUPS, vehicleGroups);
			// 2.2 Set Fields into Model
			params.put(Param.AGRO_FIELDS, agroFields);
			// 3 Load POIs
			params.put(Param.POIS, DBProvider.getPOIs());
			fireParamsUpdated(params, Param.VEHICLE_GROUPS, Param.AGRO_FIELDS, Param.POIS);
			unlock();
		}
	}

	/**
	 * lock model for controllers (allow same thread from which lock was applied to read model)
	 */
	private void lock() {
		// Spins, yielding the thread, until the lock can move from 0 to this thread's id. The
		// owning thread passes straight through.
		long threadID = Thread.currentThread().getId();
		if (modelLock.get() != threadID) {
			while (true) {
				if (modelLock.compareAndSet(0, threadID)) {
					break;
				} else {
					Thread.yield();
				}
			}
		}
	}

	/**
	 * unlock model for controllers
	 * 
	 */
	private void unlock() {
		long threadID = Thread.currentThread().getId();
		// A release from a thread that does not own the lock is only logged, and ownership is left
		// unchanged.
		if (!modelLock.compareAndSet(threadID, 0)) {
			log.info("ERROR unlocking model. Expected ThreadID=" + threadID + " name=" + Thread.currentThread().getName() + " but model locked by " + modelLock.get());
		}
	}

	/**
	 * Callers hold the model lock, so add and remove cannot change the listener set during this
	 * loop. The single-thread executor runs notifications one at a time, in submission order.
	 */
	private void fireParamsUpdated(final Map<Param, Object> params, final Param... updatedParams) {
		final Map<Param, Object> snapshot = new TreeMap<>(params);
		for (final MModelListener listener : modelListeners) {
			Runnable doRun = new Runnable() {
				@Override
				public void run() {
					listener.paramsUpdated(snapshot, updatedParams);
				}
			};
			singleThreadExecutor.execute(doRun);
		}
	}

	public GlobalSettings getGlobalSettings() {
		return globalSettings;
	}

	public void setMapControlProvider(MapControlProvider mcp) {
		this.mapControlProvider = mcp;
	}

	/**
	 * The map methods below do nothing, or return null, until a MapControlProvider has been set.
	 */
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
		} else {
			return null;
		}
	}

	public void setMapLocation(int zoom, GeoPosition centerPosition) {
		if (mapControlProvider != null) {
			mapControlProvider.setLocation(zoom, centerPosition);
		}
	}

}
