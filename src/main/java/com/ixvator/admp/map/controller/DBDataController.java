/*
 * Listens to map model parameter changes and turns them into background work and database saves.
 * init registers the controller as a listener, caches the current field list and starts the
 * position-polling thread and the track-loading thread. destroy, called with the same model,
 * unregisters it and stops both threads. paramsUpdated first scans every updated parameter,
 * setting flags or running field and speed-limit saves at once. It then uses the current display
 * mode either to feed vehicles to the position thread or to hand a period and vehicle list to the
 * track thread.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.map.MModel.DisplayMode;
import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.MModelListener;
import com.ixvator.admp.map.SpeedLimitView.SpeedLimitUpdateResult;
import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.map.data.VehicleTrack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBDataController implements MModelListener {
	private static final Log log = LogFactory.getLog(DBDataController.class);
	private MModel model;
	private PositionUpdateThread positionUpdateThread;
	private TracksDataLoadingThread taskThread;
	private UpdateFieldsThread updateFieldsThread;
	/**
	 * Cached field list, replaced whenever AGRO_FIELDS is updated and changed in place by the save
	 * and update paths before being set back on the model.
	 */
	private List<AgroField> agroFields; 

	public void init(MModel model) {
		this.model = model;
		model.addMModelListener(this);
		agroFields = (List<AgroField>) model.getParam(Param.AGRO_FIELDS);
		positionUpdateThread = new PositionUpdateThread(model);
		positionUpdateThread.start();		
		taskThread = new TracksDataLoadingThread(model);
		taskThread.start();
	}

	/**
	 * PositionUpdateThread.shutdown only sets its flag and wakes the thread; it does not wait for
	 * the loop to end.
	 */
	public void destroy(MModel model) {
		model.removeMModelListener(this);
		positionUpdateThread.shutdown();
		taskThread.shutdown();
		this.model = null;
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		// Flags are collected over the whole updatedParams array, so several parameters changed in
		// one notification are acted on together after the loop.
		boolean modeChanged = false;
		boolean periodEndChanged = false;
		boolean periodStartChanged = false;
		boolean selectedVehiclesChanged = false;
		boolean updatedVehiclesList = false;
		boolean doLoadTracks = false;
		
		for( Param updated: updatedParams ) {
			if( updated == Param.DISPLAY_MODE ) {
				modeChanged = true;
			} else if( updated == Param.SELECTED_VEHICLES ) {
				selectedVehiclesChanged = true;
			} else if( updated == Param.DO_LOAD_TRACKS  ) {
				doLoadTracks = true;
			} else if( updated == Param.VEHICLES_LIST_UPDATED && model.getParam(Param.VEHICLES_LIST_UPDATED) != null ) {
				updatedVehiclesList = true;
			} else if( updated == Param.PERIOD_START ) {
				periodStartChanged = true;
			} else if( updated == Param.PERIOD_END ) {
				periodEndChanged = true;
			} else if( updated == Param.E_AGRO_FIELDS ) {
				updateAgroFields((AgroField)model.getParam(Param.E_AGRO_FIELDS));
			} else if( updated == Param.SPEEED_LIMIT_DATA_CHANGED ) {
				// A speed-limit save returns at once, so flags collected earlier in this
				// notification are not acted on.
				saveSpeedLimitChanges((SpeedLimitUpdateResult)model.getParam(Param.SPEEED_LIMIT_DATA_CHANGED));
				return;
			} else if( updated == Param.SAVE_AGRO_FIELDS ) {
				saveAgroFields((AgroField) model.getParam(Param.SAVE_AGRO_FIELDS));
				return;
			} else if( updated == Param.AGRO_FIELDS ) {
				agroFields =  (List<AgroField>)model.getParam(Param.AGRO_FIELDS);
			} else if( updated == Param.UDPATE_AGRO_FIELDS && (updateFieldsThread == null || !updateFieldsThread.isAlive())  ) {
				updateFieldsThread = new UpdateFieldsThread(model);  
				updateFieldsThread.start();
			}		
		}
		
		DisplayMode mode = (DisplayMode)model.getParam(Param.DISPLAY_MODE);
		
		// In position mode only selection and vehicle-list changes matter; period and load flags
		// are ignored.
		if( mode == DisplayMode.POSITIONS ) {
			if( selectedVehiclesChanged ) {
				Collection<Vehicle> selectedVehicles = (Collection<Vehicle>)model.getParam(Param.SELECTED_VEHICLES);
				positionUpdateThread.updateParam(selectedVehicles);
			}
			if( updatedVehiclesList ) {
				positionUpdateThread.updateParam((List<Vehicle>)model.getParam(Param.VEHICLES_LIST_UPDATED));
			}
		} else {
			// Tracks load only when DO_LOAD_TRACKS came in this same call and the loader is idle.
			// At least one of period, selection or mode must also have changed. Example:
			// PERIOD_END together with DO_LOAD_TRACKS starts a load; DO_LOAD_TRACKS alone does
			// not.
			if( doLoadTracks  && ! taskThread.isRunning() ) {
				if( periodStartChanged || periodEndChanged || selectedVehiclesChanged || modeChanged ) {
					Date startDate = (Date)model.getParam(Param.PERIOD_START);
					Date endDate = (Date)model.getParam(Param.PERIOD_END);
					List<Vehicle> vehicles = (List<Vehicle>)model.getParam(Param.SELECTED_VEHICLES);
					// A missing start or end date or an empty selection skips the load with no
					// other action.
					if( startDate != null && endDate != null && vehicles.size() > 0 ) {
						taskThread.setData(startDate, endDate, vehicles);
					}
				}
			}			
		}
	}

	/**
	 * Persists one vehicle's edited speed limits, puts the same list on the first track of that
	 * vehicle, and republishes the track list.
	 */
	private void saveSpeedLimitChanges(SpeedLimitUpdateResult res) {
		Vehicle vehicle = res.getVehicle();
		List<VehicleSpeedLimit> data = res.getData();
		log.info("BEFORE data="+data);
		log.info("----------------------------");
		SpeedLimitSaveHelper.save(vehicle, data);
		log.info("----------------------------");
		log.info("AFTER data="+data);
		//after save replace old data for this tracks with new change
		List<VehicleTrack> tracks = (List<VehicleTrack>)model.getParam(Param.TRACK_DATA_TRACKS);
		for(VehicleTrack track: tracks ) {
			if( track.getVehicle().equals(vehicle) ) {
				track.setSpeedLimits(data);
				break;
			}
		}		
		model.setParam(Param.TRACK_DATA_TRACKS, tracks, true);
	}

	/**
	 * Only fields marked as agricultural are handled. One with fewer than three points is not
	 * written to the database, but it still clears the editing state and is added to the list.
	 */
	private void saveAgroFields(AgroField field ) {
		if( field.isAgroField() ) {
			if (field.getPoints() != null && field.getPoints().size() > 2) {
				AgroFieldHelper.saveField(field, model.getGlobalSettings());
			}
			model.setParam(Param.EDITING_AGRO_FIELD, null);
			agroFields.add(field);
			model.setParam(Param.AGRO_FIELDS, agroFields, true);
		}
	}
	
	
	/**
	 * Replaces an edited field: every cached entry with the same id is removed, the field is saved
	 * if it has at least three points, then it is appended. Example: ids [4, 7, 4] with an edit of
	 * id 4 become [7], then [7, 4].
	 */
	private void updateAgroFields(AgroField field) {
		if( agroFields == null ) {
			agroFields = new ArrayList<AgroField>();
		}
		if( agroFields != null ) {
			for(int i = 0; i < agroFields.size(); i++) {
				if( agroFields.get(i).getId() == field.getId()) {
					// i-- keeps the index on the element that slid into the removed slot, so
					// adjacent matches are all removed.
					agroFields.remove(i--);
				}
			}
		}
		
		// Also removes the first entry equal to the field by equals.
		agroFields.remove(field);
		
		if (field.getPoints() != null && field.getPoints().size() > 2) {
			AgroFieldHelper.saveField(field, model.getGlobalSettings());
		}
		model.setParam(Param.EDITING_AGRO_FIELD, null);
		agroFields.add(field);
		model.setParam(Param.AGRO_FIELDS, agroFields, true);	
	}
}
