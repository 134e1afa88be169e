/*
 * Loads route task points from DBProvider on a background thread and hands the list to a
 * RequestPanel through saveDone. Every query argument is captured in the constructor, so the
 * thread does no work until it is started, and each instance performs exactly one load.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.RoutePoints;
import com.ixvator.admp.util.DBProvider;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteTaskInitDataThread extends Thread {

	private RequestPanel panel;

	private String sName;
	private long routeID;
	private long is_d2track_id_first;
	private long is_d2track_id;
	private String is_starttime_zone;
	private BufferedImage icon;
	private boolean flag;
	private long tranportationID;
	private String is_datefree_tc;
	private String is_factdate_dost;
	private String is_d2track_is_time;
	private int is_obj_id;

	private static final Log log = LogFactory.getLog(RouteTaskInitDataThread.class);

	/**
	 * Only stores the arguments; the database call happens in run.
	 */
	public RouteTaskInitDataThread(RequestPanel panel, String sName, long routeID, long is_d2track_id_first,
			long is_d2track_id, BufferedImage icon, boolean flag, long tranportationID, String is_datefree_tc,
			String is_starttime_zone, String is_factdate_dost, String is_d2track_is_time, int is_obj_id) {
		super("RouteTaskInitDataThread");
		this.panel = panel;
		this.sName = sName;
		this.routeID = routeID;
		this.is_d2track_id_first = is_d2track_id_first;
		this.is_d2track_id = is_d2track_id;
		this.icon = icon;
		this.flag = flag;
		this.tranportationID = tranportationID;
		this.is_datefree_tc = is_datefree_tc;
		this.is_starttime_zone = is_starttime_zone;
		this.is_factdate_dost = is_factdate_dost;
		this.is_d2track_is_time = is_d2track_is_time;
		this.is_obj_id = is_obj_id;
	}

	@Override
	public void run() {
		ArrayList<RoutePoints> routePoints = null;
		// The two calls differ only in the boolean argument, which always equals flag.
		if (!flag) {
			routePoints = DBProvider.getRouteTaskPoints(sName, routeID, is_d2track_id_first, is_d2track_id, icon, false,
					tranportationID, is_datefree_tc, is_starttime_zone, is_factdate_dost, is_d2track_is_time,
					is_obj_id);
		} else {
			routePoints = DBProvider.getRouteTaskPoints(sName, routeID, is_d2track_id_first, is_d2track_id, icon, true,
					tranportationID, is_datefree_tc, is_starttime_zone, is_factdate_dost, is_d2track_is_time,
					is_obj_id);
		}
		// saveDone is invoked on this worker thread rather than the Swing event thread, so the
		// panel must move any user-interface work onto that thread itself.
		panel.saveDone(routePoints);
	}

}
