/*
 * Drives the route finder through its Swing forms as a user would. Helpers open a RouteFinderForm
 * in a frame, type places into the editable boxes and pick the geocoder's match, click buttons by
 * their text and poll until results arrive. All component access goes through the event thread.
 * Tests lay routes or round trips and check the calculated legs, the rows save() writes, the stop
 * zones, the toll cost and the messages shown when a save is refused. savedRoute keeps the last
 * saved id, so close() can remove that route's rows after each test.
 */
package com.ixvator.admp.routefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.compiere.util.DB;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.util.DBProvider;

import host.Launcher;

/**
 * The route finder's jobs as its forms build them, against the replacement for the directions and
 * geocoding services and the test database.
 */
public class RouteFinderTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own frame, which close()
	 * disposes.
	 */
	private JFrame frame = new JFrame();
	/**
	 * Stays 0 until save() records an id; close() skips the deletes while it is 0.
	 */
	private int savedRoute;

	@BeforeClass
	public static void start() throws Exception {
		Launcher.connect();
		// Called after connect, before any test builds a form.
		Launcher.useReplacement();
	}

	@After
	public void close() throws Exception {
		onEdt(() -> frame.dispose());
		if (savedRoute != 0) {
			// Zones are found through the stops that name them, so this must run before the stop
			// rows are deleted.
			DB.executeUpdateEx("delete from adempiere.is_poi_pol where is_poi_pol_id in (select is_poi_pol_id from adempiere.is_stops_route where is_route_id = ?)", new Object[] {savedRoute}, null);
			// Stops and points are deleted before the route row they belong to.
			for (String table : new String[] {"is_stops_route", "is_route_points", "is_route"})
				DB.executeUpdateEx("delete from adempiere." + table + " where is_route_id = ?", new Object[] {savedRoute}, null);
		}
	}

	@Test
	public void routeModeLaysARouteThroughTheServicesAndSavesItWithItsStopZones() throws Exception {
		RouteFinderPanel panel = open(true);
		List<JComboBox> points = combos(frame);
		choose(points.get(0), "Киев");
		choose(points.get(1), "Львов");
		GDirectionsResponse response = calculate(panel);

		GLeg leg = response.getRoutes().get(0).getLegs().get(0);
		assertEquals("Киев, Украина", leg.getStartAddress());
		assertEquals("Львов, Украина", leg.getEndAddress());
		// Only origin and destination are in the request: two points.
		assertEquals(2, panel.getCalculatedRouteRequest().getPointsRoute().size());

		save();
		// The expected name is "origin - destination", is_route_to holds the end address, and both
		// the line and the point rows count 2.
		assertEquals("Киев, Украина - Львов, Украина|Львов, Украина|2|2", DB.getSQLValueStringEx(null,
				"select name || '|' || is_route_to || '|' || ST_NPoints(line) || '|' || (select count(*) from adempiere.is_route_points p where p.is_route_id = r.is_route_id)"
						+ " from adempiere.is_route r where is_route_id = ?", savedRoute));
		// One entry per stop from stops(): the first stop flags start and not end, and the second
		// the reverse.
		assertEquals("YN1122,NY3340", stops());
		assertEquals(2, DBProvider.RouteFindergetPOIsTest(savedRoute).size());
	}

	@Test
	public void salesmanRoundTripIsSavedWithItsStopsAndPointsAndThenSelected() throws Exception {
		RouteFinderPanel panel = open(false);
		for (int i = 0; i < 3; i++)
			onEdt(() -> button(frame, "Добавить").doClick());
		List<JComboBox> points = combos(frame);
		choose(points.get(0), "Киев");
		choose(points.get(1), "Полтава");
		choose(points.get(2), "Харьков");
		choose(points.get(3), "Житомир");
		GDirectionsResponse response = calculate(panel);

		List<GLeg> legs = response.getRoutes().get(0).getLegs();
		// Four places give four legs because the trip returns to its start, so the last leg ends
		// at Киев.
		assertEquals(4, legs.size());
		assertEquals("Киев, Украина", legs.get(3).getEndAddress());

		save();
		String name = "Киев - Полтава - Харьков - Житомир";
		assertEquals(name + "|Киев, Украина|" + panel.getCalculatedRouteRequest().getPointsRoute().size(), DB.getSQLValueStringEx(null,
				"select name || '|' || is_route_from || '|' || (select count(*) from adempiere.is_route_points p where p.is_route_id = r.is_route_id)"
						+ " from adempiere.is_route r where is_route_id = ?", savedRoute));
		// The five stop rows begin with one flagged as both start and end.
		assertEquals("YY1122,NN2222,NN2222,NN2222,NN0000", stops());
		// once its message is closed, the saved route is the one shown, and it can't be edited
		JComboBox routeName = find(frame, JComboBox.class).get(0);
		// The selection and the disabled save button come only after the message closes, so they
		// are polled.
		waitFor(() -> name.equals(routeName.getSelectedItem()) && !button(frame, "Сохранить маршрут в БД").isEnabled());
	}

	@Test
	public void salesmanSaveAfterAResetAsksForTheRouteAndLeavesThePanelOpen() throws Exception {
		RouteFinderPanel panel = open(false);
		onEdt(() -> button(frame, "Добавить").doClick());
		List<JComboBox> points = combos(frame);
		choose(points.get(0), "Киев");
		choose(points.get(1), "Полтава");
		calculate(panel);
		onEdt(() -> button(frame, "Сброс").doClick());
		// Posted with invokeLater because the message dialog blocks the event thread, and
		// invokeAndWait would wait on it.
		SwingUtilities.invokeLater(() -> button(frame, "Сохранить маршрут в БД").doClick());
		waitFor(() -> message() != null);
		assertEquals("Для сохранения маршрута нужно указать пункт отправки и пункт прибытия", find(message(), JOptionPane.class).get(0).getMessage());
		onEdt(() -> message().dispose());
		// After the refused save, both the add and save buttons are still enabled, so the panel
		// can be used again.
		assertTrue(button(frame, "Добавить").isEnabled());
		assertTrue(button(frame, "Сохранить маршрут в БД").isEnabled());
	}

	@Test
	public void orderPanelOffersTheLaidRouteWithItsOriginAndDestination() throws Exception {
		final List<String> ordered = new ArrayList<String>();
		// A one-element array lets the listener reach the panel that is created inside the lambda.
		final RouteFinderPanel[] panel = new RouteFinderPanel[1];
		onEdt(() -> {
			panel[0] = new RouteFinderPanel(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					GDirectionsRequest request = panel[0].getCalculatedRouteRequest();
					ordered.add(request.getOrigin().getAddress() + " - " + request.getDestination().getAddress());
				}
			});
			frame.add(panel[0]);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		JButton order = button(frame, "Заказ");
		assertTrue(order.isShowing());
		// The order button is shown from the start but is enabled only once a route is laid.
		assertFalse(order.isEnabled());

		List<JComboBox> points = combos(frame);
		choose(points.get(0), "Киев");
		choose(points.get(1), "Львов");
		calculate(panel[0]);
		// The button is enabled after the calculation, possibly later than the OK status, so this
		// polls.
		waitFor(() -> order.isEnabled());
		onEdt(() -> order.doClick());
		assertEquals("[Киев, Украина - Львов, Украина]", ordered.toString());
	}

	@Test
	public void waypointStopsAreSavedInTheRoutesOrder() throws Exception {
		lay("Киев", "Житомир", "Ровно", "Львов", "Чоп");
		save();
		// Each stop is joined to its zone, the place is taken as the name up to the first comma,
		// and stops are ordered by line.
		assertEquals("Киев,Житомир,Ровно,Львов,Чоп", DB.getSQLValueStringEx(null, "select string_agg(split_part(p.name, ',', 1), ',' order by s.is_stopsrouteline)"
				+ " from adempiere.is_stops_route s join adempiere.is_poi_pol p on p.is_poi_pol_id = s.is_poi_pol_id where s.is_route_id = ?", savedRoute));
	}

	@Test
	public void aPickedWaypointZoneIsTheStopSaved() throws Exception {
		// Removes zones left by earlier runs under this name, so the max id read at 498 is the row
		// inserted here.
		DB.executeUpdateEx("delete from adempiere.is_poi_pol where name = ?", new Object[] {"Зона Ровно"}, null);
		DB.executeUpdateEx("insert into adempiere.is_poi_pol (ad_client_id, ad_org_id, geom, name) values (1000001, 1000001,"
				+ " ST_Buffer(ST_GeomFromText('POINT(26.2516 50.6199)', 4326), 0.03), ?)", new Object[] {"Зона Ровно"}, null);
		int zone = DB.getSQLValueEx(null, "select max(is_poi_pol_id) from adempiere.is_poi_pol where name = ?", "Зона Ровно");
		lay("Киев", "Ровно", "Львов");
		// the waypoint's letter button opens the zone picker, which holds the event thread
		SwingUtilities.invokeLater(() -> button(frame, RouteFinderModel.alphabet[1]).doClick());
		waitFor(() -> picker() != null);
		onEdt(() -> {
			find(picker(), JComboBox.class).get(0).setSelectedItem("Зона Ровно");
			// Closing by a WINDOW_CLOSING event takes the path of the window's close box, not the
			// Сохранить button.
			picker().dispatchEvent(new WindowEvent(picker(), WindowEvent.WINDOW_CLOSING));
		});
		// closed without Сохранить, so nothing was picked and the picker opens on the blank entry
		SwingUtilities.invokeLater(() -> button(frame, RouteFinderModel.alphabet[1]).doClick());
		waitFor(() -> picker() != null);
		onEdt(() -> {
			assertEquals("", find(picker(), JComboBox.class).get(0).getSelectedItem());
			find(picker(), JComboBox.class).get(0).setSelectedItem("Зона Ровно");
			button(picker(), "Сохранить").doClick();
		});
		save();
		assertEquals(zone, DB.getSQLValueEx(null, "select is_poi_pol_id from adempiere.is_stops_route where is_route_id = ? and is_stopsrouteline = 2", savedRoute));
	}

	@Test
	public void aRouteLeavingUkraineBillsTheTollsOfTheCountriesItCrosses() throws Exception {
		Preferences rates = Preferences.userNodeForPackage(PathCompute.class);
		// Clears the stored rates and sets the EUR course to 1, so the expected cost at 528 is the
		// toll sum in EUR.
		rates.clear();
		rates.putDouble("EURO_COURSE", 1);
		lay("Киев", "Будапешт", "Вена");
		JTextField cost = find(find(frame, PathCostComponent.class).get(0), JTextField.class).get(0);
		// The cost field is filled after the route arrives, so the test waits until it holds text.
		waitFor(() -> !cost.getText().isEmpty());
		// tolls only, at 1 UAH a EUR: Hungary 557 km, 2 * 12 EUR; Austria 107 km * 0.33 EUR
		assertEquals("59.31", cost.getText());
	}

	@Test
	public void anUnknownPlaceLaidAfterARouteLeavesNothingToSave() throws Exception {
		lay("Киев", "Львов");
		RouteFinderPanel panel = find(frame, RouteFinderPanel.class).get(0);
		JComboBox destination = combos(frame).get(1);
		onEdt(() -> {
			destination.getEditor().setItem("Эльдорадо");
			((JTextField) destination.getEditor().getEditorComponent()).postActionEvent();
			button(frame, "Проложить маршрут").doClick();
		});
		// The failed lookup replaces the earlier OK route with a NOT_FOUND result.
		waitFor(() -> panel.getCalculatedRoute().getStatus() == GStatus.NOT_FOUND);
		int last = DB.getSQLValueEx(null, "select coalesce(max(is_route_id), 0) from adempiere.is_route");
		SwingUtilities.invokeLater(() -> button(frame, "Сохранить маршрут в БД").doClick());
		waitFor(() -> message() != null);
		assertEquals("Для сохранения маршрута нужно указать пункт отправки и пункт прибытия", find(message(), JOptionPane.class).get(0).getMessage());
		onEdt(() -> message().dispose());
		// An unchanged maximum route id shows that the refused save wrote no route.
		assertEquals(last, DB.getSQLValueEx(null, "select coalesce(max(is_route_id), 0) from adempiere.is_route"));

		// a known place again lays and saves
		choose(destination, "Ровно");
		calculate(panel);
		save();
		assertEquals("Киев, Украина - Ровно, Украина", DB.getSQLValueStringEx(null, "select name from adempiere.is_route where is_route_id = ?", savedRoute));
	}

	/** The form's panel, built as the form builds it, in a shown frame. */
	private RouteFinderPanel open(boolean route) throws Exception {
		// The form is built and shown on the event thread, as Swing requires.
		onEdt(() -> {
			new RouteFinderForm(route).init(frame);
			frame.pack();
			frame.setVisible(true);
		});
		return find(frame, RouteFinderPanel.class).get(0);
	}

	/** Lays a route in route mode over the places given, the first the origin and the last the destination. */
	private void lay(String... places) throws Exception {
		RouteFinderPanel panel = open(true);
		// Two place boxes already exist, so each place past two needs one Добавить click; five
		// places take three clicks.
		for (int i = 2; i < places.length; i++)
			onEdt(() -> button(frame, "Добавить").doClick());
		List<JComboBox> points = combos(frame);
		for (int i = 0; i < places.length; i++)
			choose(points.get(i), places[i]);
		calculate(panel);
	}

	/** Types text into a place box, and picks the first place of that name the geocoder offers. */
	private static void choose(JComboBox box, String text) throws Exception {
		onEdt(() -> {
			box.getEditor().setItem(text);
			((JTextField) box.getEditor().getEditorComponent()).postActionEvent();
		});
		// A one-element array carries the match found inside the waitFor lambda out to the
		// selection step.
		Object[] place = new Object[1];
		waitFor(() -> {
			for (int i = 0; i < box.getItemCount(); i++)
				if (box.getItemAt(i) instanceof GPlacemark && box.getItemAt(i).toString().startsWith(text + ","))
					return (place[0] = box.getItemAt(i)) != null;
			return false;
		});
		onEdt(() -> box.setSelectedItem(place[0]));
	}

	private GDirectionsResponse calculate(RouteFinderPanel panel) throws Exception {
		onEdt(() -> button(frame, "Проложить маршрут").doClick());
		// Waits up to 20 s for an OK status; if it never comes, waitFor's final assertion fails,
		// and 596 fails on any other status.
		waitFor(() -> panel.getCalculatedRoute() != null && panel.getCalculatedRoute().getStatus() == GStatus.OK);
		assertEquals(GStatus.OK, panel.getCalculatedRoute().getStatus());
		return panel.getCalculatedRoute();
	}

	/** Saves the route and closes the message that tells it is saved. */
	private void save() throws Exception {
		// The highest id before saving; the new route's id must be greater than it.
		int last = DB.getSQLValueEx(null, "select coalesce(max(is_route_id), 0) from adempiere.is_route");
		// later: a message that the route can't be saved would hold the event thread
		SwingUtilities.invokeLater(() -> button(frame, "Сохранить маршрут в БД").doClick());
		waitFor(() -> message() != null);
		// Read once the message is showing, by which time the route row has been written.
		int saved = DB.getSQLValueEx(null, "select max(is_route_id) from adempiere.is_route");
		assertTrue(saved > last);
		savedRoute = saved;
		onEdt(() -> message().dispose());
	}

	/** Each stop of the saved route in order: start, end and its four statuses. */
	private String stops() {
		// Joins, per stop, its start and end flags and four status values, with stops separated by
		// commas in stop-line order.
		return DB.getSQLValueStringEx(null, "select string_agg(start_route || end_route || is_statuslist_tz || is_statuslist_tc || is_statuslist1_tz || is_statuslist1_tc, ','"
				+ " order by is_stopsrouteline) from adempiere.is_stops_route where is_route_id = ?", savedRoute);
	}

	private static JDialog message() {
		// The message is the showing dialog titled Сообщение; null means none is open yet.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && "Сообщение".equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/** The editable place boxes in layout order. */
	private static List<JComboBox> combos(Container c) {
		List<JComboBox> boxes = new ArrayList<JComboBox>();
		for (JComboBox box : find(c, JComboBox.class))
			if (box.isEditable())
				boxes.add(box);
		return boxes;
	}

	private static RouteFinderDialogLoadPolygon picker() {
		for (Window w : Window.getWindows())
			if (w instanceof RouteFinderDialogLoadPolygon && w.isShowing())
				return (RouteFinderDialogLoadPolygon) w;
		return null;
	}

	private static JButton button(Container c, String text) {
		for (JButton b : find(c, JButton.class))
			if (text.equals(b.getText()))
				return b;
		// Throws an AssertionError, so a missing button fails the test with the button text in the
		// message.
		throw new AssertionError("no button " + text);
	}

	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first, with each component added before its children, so the list follows the
		// layout tree order.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}

	private static void onEdt(Runnable r) throws Exception {
		// invokeAndWait passes an exception thrown in the task back to the caller, so the test
		// fails.
		SwingUtilities.invokeAndWait(r);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls at most 200 times 100 ms, about 20 s, then asserts once more, so a timeout fails
		// instead of passing silently.
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}
}
