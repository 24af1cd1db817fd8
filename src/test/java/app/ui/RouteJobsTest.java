package app.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.gps.track.MapPoint;
import app.gps.track.TestMap;
import app.map.MapCanvas;
import app.map.NavCanvas;
import app.route.ExitAnnouncer;
import app.route.RouteCalculator;
import app.route.RouteNode;
import wt.Phone;
import wt.WeTravelMain;

/**
 * Jobs 17-19 and 21 on the test map, in no-GPS mode: a destination is chosen, the route is computed from
 * Kortrijksesteenweg (driving east) and applied on the next position, then followed to the arrival.
 */
public class RouteJobsTest {

	/**
	 * Row of the starting road, 1000 grid units south of Veldstraat's north end at Y0 + 3000;
	 * larger y is further north.
	 */
	static final int Y = TestMap.Y0 + 2000;
	/** Veldstraat's north end, left of junction J1 */
	static final long VELD_NORTH = TestMap.key(TestMap.J1X, TestMap.Y0 + 3000);

	static Display display;
	NavCanvas nav;
	NavigationController nc;

	@BeforeClass
	public static void writeMap() throws Exception {
		File fs = Phone.start();
		TestMap.layInto(fs.getParentFile().getParentFile());
		// Grid to degrees: x spans 2^26 units over 360° and y over 180°, so x = 2^25 gives lon 0
		// and y = 2^25 gives lat 0.
		double lon = TestMap.J1X * 360.0 / (1 << 26) - 180, lat = (TestMap.Y0 + 3000) * 180.0 / (1 << 26) - 90;
		// The waypoint file that waypointDestinationIsGuidedToArrival browses to.
		FileOutputStream gpx = new FileOutputStream(new File(fs, "c/WeTravel/dest.gpx"));
		gpx.write(("<gpx><wpt lat=\"" + lat + "\" lon=\"" + lon + "\"><name>Veldstraat Noord</name></wpt></gpx>")
				.getBytes());
		gpx.close();
	}

	@Before
	public void startOnKortrijksesteenweg() throws Exception {
		// gpsType 2 is the no-GPS mode this class runs in; positions are given by setPosition.
		AppConfig.gpsType = 2;
		AppConfig.rootPath = "//localhost/c/WeTravel/";
		AppConfig.mapPath = "//localhost/c/WeTravel/Map";
		AppConfig.mapName = "";
		AppConfig.routeMode = 1;
		AppConfig.savedDestinations = "";
		// no recent cities (earlier tests pick Gent): the picker's list only grows with the lookup's matches
		AppConfig.cityIds = new int[] { -1, -1, -1, -1, -1 };
		AppConfig.save();
		// The calculator is a single instance for the whole JVM; state 0 here keeps a route from
		// an earlier test from carrying over.
		RouteCalculator.getInstance().setState(0);
		WeTravelMain midlet = new WeTravelMain();
		nav = new NavCanvas(midlet);
		nav.start(midlet);
		nav.run();
		display = Display.getDisplay(midlet);
		Displayable map = shown(MapCanvas.class);
		((MapCanvas) map).paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
		// navState is private, so reflection is used to reach the controller the canvas drives.
		Field f = NavCanvas.class.getDeclaredField("navState");
		f.setAccessible(true);
		nc = (NavigationController) f.get(nav);
		// Start 600 units east of X0 on row Y, then wait until the controller has put the position
		// on a segment.
		nav.setPosition(new MapPoint(TestMap.X0 + 600, Y, (byte) 0));
		waitFor(() -> nc.currentSegment != null);
		// the menu the commands come from
		nc.showMenu(0);
	}

	/** Job 17: navigate_to, a city, a street: the route ends on that street, it is kept as recent, time is shown */
	@Test
	public void streetDestinationIsRoutedAndKept() throws Exception {
		nc.handleCommand("navigate_to");
		Form cities = (Form) shown(Form.class);
		((TextField) cities.get(0)).setString("gent");
		act("Ok");
		ChoiceGroup found = (ChoiceGroup) cities.get(1);
		// both matches of "gent": the lookup is done with the list before it is picked from
		waitFor(() -> found.size() > 2);
		found.setSelectedIndex(1, true);
		// A selection set from code notifies no ItemStateListener, so itemStateChanged is called
		// by hand on the event thread.
		onEventThread(() -> ((CityPicker) nc.currentScreen).itemStateChanged(found));
		// Wait for both the controller and the display, since the street form replaces the city
		// form.
		waitFor(() -> nc.currentScreen instanceof StreetSearchForm && display.getCurrent() != cities);
		Form streets = (Form) display.getCurrent();
		((TextField) streets.get(0)).setString("veld");
		act("Ok");
		ChoiceGroup matches = (ChoiceGroup) streets.get(1);
		waitFor(() -> matches.size() > 1);
		matches.setSelectedIndex(1, true);
		onEventThread(() -> ((StreetSearchForm) nc.currentScreen).itemStateChanged(matches));

		RouteNode route = applied();
		// The route reaches Veldstraat through junction J1, so the last node's parent is J1.
		assertEquals(TestMap.key(TestMap.J1X, TestMap.J1Y), route.parent.nodeId);
		assertTrue(AppConfig.savedDestinations.indexOf("<name>Veldstraat</name>") >= 0);
		assertTrue(nc.remainingTime > 0);
	}

	/** Job 18: recent -> Use as Destination */
	@Test
	public void recentDestinationIsRouted() throws Exception {
		MapPoint p = new MapPoint(VELD_NORTH);
		AppConfig.savedDestinations = "<wpt lat=\"" + p.latitudeText() + "\" lon=\"" + p.longitudeText()
				+ "\"><name>Veldstraat Noord</name><type>2</type><wayid>-2</wayid></wpt>";
		nc.handleCommand("recent");
		shown(Form.class);
		act("Use as Destination");
		assertEquals(VELD_NORTH, applied().nodeId);
		// on along the route: its streets go to the top bucket, drawn last; of an area class, the frame still ends
		moveTo(TestMap.X0 + 1400, Y);
		moveTo(TestMap.J1X, TestMap.Y0 + 2600);
		Displayable map = shown(MapCanvas.class);
		Thread frame = new Thread(() -> ((MapCanvas) map).paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics()));
		// Area class 2 is on while one frame paints on its own thread; a frame still running after
		// 5 s counts as hung. AppConfig is static, so the flag is cleared in finally.
		AppConfig.areaClasses[2] = true;
		try {
			frame.start();
			frame.join(5000);
			assertFalse(frame.isAlive());
		} finally {
			AppConfig.areaClasses[2] = false;
		}
	}

	/** Job 18: Remove keeps the other destinations under their names, also a name with &, < and > */
	@Test
	public void recentDestinationRemovedKeepsTheOthersNames() throws Exception {
		MapPoint p = new MapPoint(VELD_NORTH);
		String wpt = "<wpt lat=\"" + p.latitudeText() + "\" lon=\"" + p.longitudeText() + "\"><name>";
		AppConfig.savedDestinations = wpt + "Frituur &lt;Jozef&gt; &amp; Co</name><type>2</type><wayid>-2</wayid></wpt>"
				+ wpt + "Veldstraat Noord</name><type>2</type><wayid>-2</wayid></wpt>";
		nc.handleCommand("recent");
		ChoiceGroup list = (ChoiceGroup) ((Form) shown(Form.class)).get(0);
		list.setSelectedIndex(1, true);
		act("Remove");
		assertEquals(1, list.size());
		assertEquals("Frituur <Jozef> & Co", list.getString(0));
	}

	/** Jobs 19 and 21: a GPX waypoint; the turn ahead is pre-announced, the arrival announced and the route ended */
	@Test
	public void waypointDestinationIsGuidedToArrival() throws Exception {
		nc.handleCommand("waypointnav");
		((FileBrowser) nc.currentScreen).selectedPath = "//localhost/c/WeTravel/dest.gpx";
		nc.advanceFlow();
		shown(Form.class);
		act("Use as Destination");
		RouteNode route = applied();
		assertEquals(VELD_NORTH, route.nodeId);
		// 300 m before the left turn: pre-announced only
		ExitAnnouncer turn = route.parent.getAction(nc.routeNodeMap);
		// The delta of 2 accepts any action code from 1 to 5.
		assertEquals(3, turn.actionCode, 2);
		assertTrue(turn.played);
		assertFalse(turn.prompted);

		ExitAnnouncer arrival = route.getAction(nc.routeNodeMap);
		assertEquals(9, arrival.actionCode);
		// Steps 200 units north toward Veldstraat's north end and stops as soon as the route has
		// ended.
		for (int y = Y + 200; y < TestMap.Y0 + 3000 && nc.routeReady; y += 200)
			moveTo(TestMap.J1X, y);
		assertTrue(arrival.prompted);
		assertFalse(nc.routeReady);
		assertNull(nc.calculatedRoute);
	}

	/** Moves the manual position there and waits until the map has handled it */
	void moveTo(int x, int y) throws Exception {
		// a position that comes while the map is busy (a prompt playing) is dropped: send it again
		for (int i = 0; i < 200 && (i == 0 || nav.pendingPosition != null || nav.isLocked()); i++) {
			if (i % 10 == 0 && (i == 0 || nav.pendingPosition != null))
				nav.setPosition(new MapPoint(x, y, (byte) 0));
			Thread.sleep(50);
		}
		assertNull(nav.pendingPosition);
	}

	/** Moves on until the computed route has been applied and is followed; returns it */
	RouteNode applied() throws Exception {
		// x alternates between X0 + 700 and X0 + 701, so no two positions in a row are the same.
		for (int i = 0; i < 10 && nc.remainingDistance <= 0; i++)
			moveTo(TestMap.X0 + 700 + i % 2, Y);
		assertTrue(nc.remainingDistance > 0);
		return nc.calculatedRoute;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception {
		// Polls up to 200 × 50 ms = 10 s. The final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 200 && !c.holds(); i++)
			Thread.sleep(50);
		assertTrue(c.holds());
	}

	Displayable shown(Class type) throws Exception {
		waitFor(() -> type.isInstance(display.getCurrent()));
		return display.getCurrent();
	}

	void act(String label) throws Exception {
		Phone.act(display, nc.currentScreen, label);
	}

	static void onEventThread(Runnable r) throws Exception {
		Phone.onEventThread(display, r);
	}

	/** Jobs 18 and 19: a list left empty (the last recent destination removed, a GPX file without waypoints):
	 * Use as Destination does nothing and Cancel goes back to the map */
	@Test
	public void emptyDestinationListsIgnoreUse() throws Exception {
		MapPoint p = new MapPoint(VELD_NORTH);
		AppConfig.savedDestinations = "<wpt lat=\"" + p.latitudeText() + "\" lon=\"" + p.longitudeText()
				+ "\"><name>Veldstraat Noord</name><type>2</type><wayid>-2</wayid></wpt>";
		nc.handleCommand("recent");
		Form recent = (Form) shown(Form.class);
		// Removing the only entry leaves the list empty. Use as Destination must then do nothing,
		// and Cancel must still return to the map.
		act("Remove");
		assertEquals(0, ((ChoiceGroup) recent.get(0)).size());
		act("Use as Destination");
		act("Cancel");
		shown(MapCanvas.class);

		File none = new File(Phone.start(), "c/WeTravel/none.gpx");
		FileOutputStream gpx = new FileOutputStream(none);
		gpx.write("<gpx></gpx>".getBytes());
		gpx.close();
		// Cancel closed the menu, so it is opened again before the next command.
		nc.showMenu(0);
		nc.handleCommand("waypointnav");
		((FileBrowser) nc.currentScreen).selectedPath = "//localhost/c/WeTravel/none.gpx";
		nc.advanceFlow();
		Form waypoints = (Form) shown(Form.class);
		assertEquals(0, ((ChoiceGroup) waypoints.get(0)).size());
		act("Use as Destination");
		act("Cancel");
		shown(MapCanvas.class);
	}
}
