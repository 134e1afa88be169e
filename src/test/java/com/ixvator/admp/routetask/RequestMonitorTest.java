/*
 * Exercises the route-task request panel and the DBProvider queries behind it against a live
 * database. Login happens once per class. Before each test, RequestRows.insert puts the fixture
 * rows for request 7709001 back. After the class, RequestRows.remove runs the fixture's leading
 * deletes. Tests find that request in DBProvider.getRouteTask by its id and walk the panel's Swing
 * tree to reach its combo box and buttons. Several tests change rows in place (restart, a nulled
 * track time, removed rows), so each test relies on the per-test reinsert to start from the
 * fixture again.
 */
package com.ixvator.admp.routetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.compiere.util.DB;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.data.Route;
import com.ixvator.admp.map.data.RoutePoints;
import com.ixvator.admp.util.DBProvider;

import host.Launcher;

public class RequestMonitorTest
{
	@BeforeClass
	public static void login() throws Exception
	{
		Launcher.connect();
	}

	@Before
	public void rows() throws Exception
	{
		RequestRows.insert();
	}

	/**
	 * Linear search for fixture request 7709001. Returns null when the fixture row is absent, so
	 * callers that dereference the result then fail with a NullPointerException.
	 */
	static Route request(List<Route> list)
	{
		for (Route r : list)
			if (r.getIs_tranportation_id() == 7709001)
				return r;
		return null;
	}

	/**
	 * Counts the track points whose time is set and skips those without one. The fixture's request
	 * yields 19.
	 */
	static int travelled(List<RoutePoints> points)
	{
		int n = 0;
		for (RoutePoints p : points)
			if (p.getTime() != null)
				n++;
		return n;
	}

	/**
	 * Depth-first search in child order that returns the first JComboBox at any depth. A child
	 * container is searched only when it holds one, and null comes back when none exists.
	 */
	static JComboBox combo(Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JComboBox)
				return (JComboBox) child;
			if (child instanceof Container && combo((Container) child) != null)
				return combo((Container) child);
		}
		return null;
	}

	/**
	 * Same depth-first search as combo, matching a button by its exact text. The text must not be
	 * null, since equals is called on it.
	 */
	static JButton button(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			if (child instanceof Container && button((Container) child, text) != null)
				return button((Container) child, text);
		}
		return null;
	}

	@AfterClass
	public static void removeRows() throws Exception
	{
		RequestRows.remove();
	}

	@Test
	public void selectedRequestLoadsItsTrackAndZones() throws Exception
	{
		final RouteTaskModel model = new RouteTaskModel();
		final RequestPanel panel = new RequestPanel();
		panel.init(null, model);
		final Route r = request(DBProvider.getRouteTask());
		// The label checked is the one the panel's combo lists, which later tests use to select
		// the request.
		assertEquals("AA1234BB - 7709001 <<Киев - Житомир>>", r.toString());
		assertEquals(2, DBProvider.RouteTaskgetPOIsTest(r.getIs_tranportation_id()).size());

		// run() is called directly instead of start(), so the loading happens on this thread and
		// the model holds the track before the assertions read it.
		new RouteTaskInitDataThread(panel, r.getSname(), r.getId(), r.getIs_d2track_id_first(), r.getIs_d2track_id(), r.getIcon(), false,
				r.getIs_tranportation_id(), r.getIs_datefree_tc(), r.getIs_starttime_zone(), r.getIs_factdate_dost(), r.getIs_d2track_id_time(), r.getIs_obj_id()).run();
		final List<RoutePoints> track = (List<RoutePoints>) model.getParam(RouteTaskModel.Param.TRACK_DATA_TRACKS);
		assertEquals(19, travelled(track));
		// The point 20 places before the end of the track must have this X value, to within 1e-9.
		assertEquals(30.5234, track.get(track.size() - 20).getX(), 1e-9);
	}

	@Test
	public void restartClearsTheRequestAndItsZones() throws Exception
	{
		final Route r = request(DBProvider.getRouteTask());
		// Both restart calls take the request's tid and run in this order. The list is then reread
		// so the assertions see the stored state, not the old Route object.
		DBProvider.restartTZ0(r.getTid());
		DBProvider.restartTZ1(r.getTid());

		final Route restarted = request(DBProvider.getRouteTask());
		// The four status fields are joined with spaces so a single assertion reports all of them
		// when any differs.
		assertEquals("0 10 0 0", restarted.getIs_statuslist_tc() + " " + restarted.getIs_statuslist_tz() + " " + restarted.getIs_perc_complete() + " " + restarted.getIs_fact_track());
		assertEquals("1970-01-01 00:00:00", restarted.getIs_d2track_id_time());
		assertNull(restarted.getIs_starttime_zone());
		// After the restart, no zone row of the request may still be active.
		assertEquals(0, DB.getSQLValueEx(null, "select count(*) from adempiere.is_transportation_zone where is_tranportation_id = 7709001 and is_statusactive = 'Y'"));
	}

	@Test
	public void startedRequestWithoutTrackTimeLoadsItsTrackUpToNow() throws Exception
	{
		// Clears the track time directly so getRouteTaskPoints must cope with a null one. The next
		// test's reinsert restores it.
		DB.executeUpdateEx("update adempiere.is_tranportation set is_d2track_id_time = null where is_tranportation_id = 7709001", null);
		final Route r = request(DBProvider.getRouteTask());
		// Track ids are passed as 0 and the other dates as null, leaving only the start-zone time
		// and the nulled track time to bound the points.
		assertEquals(19, travelled(DBProvider.getRouteTaskPoints(r.getSname(), r.getId(), 0, 0, null, false, r.getIs_tranportation_id(),
				null, r.getIs_starttime_zone(), null, r.getIs_d2track_id_time(), r.getIs_obj_id())));
	}

	@Test
	public void refreshAfterTheSelectedRequestLeftTheListLoadsNoOtherRequest() throws Exception
	{
		final RequestPanel panel = new RequestPanel();
		panel.init(null, new RouteTaskModel());
		combo(panel).setSelectedItem(request(DBProvider.getRouteTask()).toString());
		// Selecting the label through the combo is what sets the panel's transportation id.
		assertEquals(7709001, panel.getTranportationID());

		// The rows are removed mid-test, so the refresh finds the selected request gone. doClick
		// runs the button's listeners on this thread, which lets the assertion follow it at once.
		RequestRows.remove();
		button(panel, "Обновить").doClick();
		assertEquals(0, panel.getTranportationID());
	}

	@Test
	public void openingTheRequestListKeepsTheSelectedRequest() throws Exception
	{
		final RequestPanel panel = new RequestPanel();
		panel.init(null, new RouteTaskModel());
		final JComboBox box = combo(panel);
		final String name = request(DBProvider.getRouteTask()).toString();
		box.setSelectedItem(name);
		assertEquals(7709001, panel.getTranportationID());

		// Only listeners whose class name starts with the panel's class name, such as its inner
		// and anonymous classes, get the synthetic press. Swing's own combo listeners are left
		// out.
		for (MouseListener l : box.getMouseListeners())
			if (l.getClass().getName().startsWith(RequestPanel.class.getName()))
				l.mousePressed(new MouseEvent(box, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		assertEquals(7709001, panel.getTranportationID());
		assertEquals(name, box.getSelectedItem());
	}

	@Test
	public void aRoutePickedWhileTheLastOneLoadsKeepsItsOwnTrack() throws Exception
	{
		// A second request, 7709002, is inserted so there is something to pick while the first
		// request is still loading.
		DB.executeUpdateEx("insert into adempiere.is_tranportation (is_tranportation_id, ad_client_id, ad_org_id, is_route_id, s_resource_id, documentno, processed)"
				+ " values (7709002, 1000001, 1000001, 7700000, 7700102, '7709002', 'N')", null);
		final RouteTaskModel model = new RouteTaskModel();
		final RequestPanel panel = new RequestPanel();
		panel.init(null, model);
		// A separate connection with autocommit off takes PostgreSQL's default exclusive lock on
		// public.is_d2track. Any query on that table from another connection waits until the
		// rollback below.
		final Connection lock = DB.createConnection(false, Connection.TRANSACTION_READ_COMMITTED);
		lock.createStatement().execute("lock table public.is_d2track");
		combo(panel).setSelectedItem(request(DBProvider.getRouteTask()).toString());
		for (Route r : DBProvider.getRouteTask())
			if (r.getIs_tranportation_id() == 7709002)
				combo(panel).setSelectedItem(r.toString());
		// The rollback releases the lock, letting the blocked loads finish in whatever order they
		// complete.
		lock.rollback();
		lock.close();
		// Waits, up to 10 s through RequestRows.waitFor, until no thread named
		// RouteTaskInitDataThread is alive.
		RequestRows.waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("RouteTaskInitDataThread"))
					return false;
			return true;
		});
		assertEquals(7709002, panel.getTranportationID());
		// The model must hold the track of 7709002, which has no points with a time, not the 19 of
		// the first request.
		assertEquals(0, travelled((List<RoutePoints>) model.getParam(RouteTaskModel.Param.TRACK_DATA_TRACKS)));
	}
}
