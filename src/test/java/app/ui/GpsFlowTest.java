package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Location;

import org.junit.BeforeClass;
import org.junit.Test;

import app.gps.nmea.GpsProvider;
import app.gps.nmea.Nmea;
import app.gps.track.MapPoint;
import app.gps.track.TestMap;
import app.map.NavCanvas;
import device.gps.BluetoothGps;
import location.gps.InternalGpsProvider;
import location.gps.JsrLocationListener;
import math.fixed.FixedMath;
import wt.Phone;
import wt.WeTravelMain;

/**
 * Jobs 11-16: the GPS type chosen in the menu starts its receiver (Bluetooth, COM, internal) and its fixes move the
 * position; with no GPS the position is picked by street and moved by the keys; the backlight is kept on.
 */
public class GpsFlowTest {

	/**
	 * Shared by every test: the app starts once in startApp, so each test finds the GPS type,
	 * receiver and position the previous one left, and sets what it needs itself.
	 */
	static Display display;
	static NavCanvas nav;
	static NavigationController nc;
	static Canvas map;

	/** stands for the menu the "gps" command comes from */
	static class Menu implements Screen {
		public void init(Display d, NavigationController c) {}
		public void dismiss() {}
		public void run() {}
	}

	@BeforeClass
	public static void startApp() throws Exception {
		TestMap.layInto(Phone.start().getParentFile().getParentFile());
		AppConfig.rootPath = "//localhost/c/WeTravel/";
		AppConfig.mapPath = "//localhost/c/WeTravel/Map";
		// Saved before the midlet starts, so it comes up with type 2 (no GPS) and opens no
		// receiver.
		AppConfig.gpsType = 2;
		AppConfig.save();
		WeTravelMain midlet = new WeTravelMain();
		midlet.startApp();
		display = Display.getDisplay(midlet);
		nav = (NavCanvas) field(midlet, "navApp");
		nc = (NavigationController) field(nav, "navState");
		// Polls up to 100 × 50 ms = 5 s; if the map never shows, the cast below fails instead.
		for (int i = 0; i < 100 && !(display.getCurrent() instanceof app.map.MapCanvas); i++)
			Thread.sleep(50);
		map = (Canvas) display.getCurrent();
		// the first paint places the start position
		((app.map.MapCanvas) map).paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
	}

	@Test
	public void noGpsPositionIsPickedByStreetAndMovedByKeys() throws Exception {
		choose(2);
		assertEquals(2, AppConfig.gpsType);
		// no recent cities: the matches shown are the lookup's
		AppConfig.cityIds = new int[] { -1, -1, -1, -1, -1 };
		pick(CityPicker.class, "Gent");
		pick(StreetSearchForm.class, "Veldstraat");
		// awaitPosition also needs gpsState 1, which a picked street reaches without any receiver;
		// 300 m leaves room for where on Veldstraat the position is placed.
		awaitPosition(new MapPoint(TestMap.J1X, TestMap.Y0 + 2000, (byte) 0), 300);
		MapPoint before = nav.getPosition();
		// keyPressed is protected on Canvas, so it is called by reflection, as the platform would
		// call it.
		java.lang.reflect.Method key = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		key.setAccessible(true);
		// a step of more than 15 m moves the position
		for (int i = 0; i < 30 && nav.getPosition().distanceTo(before) == 0; i++) {
			// RIGHT is a game action, so it is turned into this device's key code; # and * below
			// are key codes already.
			key.invoke(map, map.getKeyCode(Canvas.RIGHT));
			Thread.sleep(200);
		}
		assertTrue(nav.getPosition().distanceTo(before) > 0);
		// on the north-up map RIGHT steps east
		assertTrue(nav.getPosition().x > before.x);
	}

	/** Job 8: # and * turn the map's heading by 10 degrees */
	@Test
	public void headingOffsetTurnsTheMap() throws Exception {
		java.lang.reflect.Method key = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		key.setAccessible(true);
		Image frame = Image.createImage(map.getWidth(), map.getHeight());
		((app.map.MapCanvas) map).paint(frame.getGraphics());
		int before = app.gps.track.MapProjection.getRotation();
		key.invoke(map, Canvas.KEY_POUND);
		((app.map.MapCanvas) map).paint(frame.getGraphics());
		// The wrap matters near north: 355 + 10 gives 5, not 365.
		assertEquals((before + 10) % 360, app.gps.track.MapProjection.getRotation());
		key.invoke(map, Canvas.KEY_STAR);
		((app.map.MapCanvas) map).paint(frame.getGraphics());
		assertEquals(before, app.gps.track.MapProjection.getRotation());
	}

	@Test
	public void backlightIsKeptOnWhilePositionsArrive() throws Exception {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
		// The backlight request shows only as this printed line. Autoflush lets the loop below see
		// it as soon as it is printed.
		System.setOut(new java.io.PrintStream(seen, true));
		try {
			AppConfig.backlight = true;
			nav.setPosition(new MapPoint(TestMap.J2X, TestMap.J2Y, (byte) 0));
			for (int i = 0; i < 50 && !seen.toString().contains("DeviceControl: lights 0 at 100"); i++)
				Thread.sleep(100);
		} finally {
			System.setOut(out);
			AppConfig.backlight = false;
		}
		assertTrue(seen.toString().contains("DeviceControl: lights 0 at 100"));
	}

	/** types the name into the picker's field, Ok, then picks it from the matches */
	static void pick(Class screen, String name) throws Exception {
		Form form = shown(screen);
		((TextField) form.get(0)).setString(name);
		act("Ok");
		final ChoiceGroup matches = (ChoiceGroup) form.get(1);
		for (int i = 0; i < 100; i++) {
			// Index 0 is not a match; the matches start at 1.
			for (int j = 1; j < matches.size(); j++) {
				if (matches.getString(j).equalsIgnoreCase(name)) {
					matches.setSelectedIndex(j, true);
					// Taken now, because the controller may move to another screen before the
					// serial call runs.
					final Object picker = nc.currentScreen;
					// setSelectedIndex notifies no listener, so itemStateChanged is delivered by
					// hand on the event thread, as a user's pick would be.
					display.callSerially(() -> ((ItemStateListener) picker).itemStateChanged(matches));
					return;
				}
			}
			// The matches fill in after Ok on another thread; up to 100 × 50 ms = 5 s.
			Thread.sleep(50);
		}
		throw new AssertionError(name + " not found");
	}

	@Test
	public void bluetoothReceiverIsFoundChosenAndRead() throws Exception {
		Nmea.replay(Nmea.epoch(51.2194475, 4.4024643, "1", "084.4"));
		BluetoothGps.start();
		// Threads alive before the choice, so the one the Bluetooth receiver adds can be told
		// apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		choose(0);
		for (int i = 0; i < 100 && !(display.getCurrent() instanceof List); i++)
			Thread.sleep(100);
		List devices = (List) display.getCurrent();
		assertEquals("EmuDevice0B1000000000 (0B1000000000)", devices.getString(0));
		devices.setSelectedIndex(0, true);
		act("OK KA");
		assertEquals("0B1000000000", AppConfig.btAddress);
		assertEquals(0, AppConfig.gpsType);
		awaitPosition(51.2194475, 4.4024643);
		assertEquals(Instant.parse("2024-03-01T12:35:10Z").toEpochMilli(), GpsProvider.getLastKnownFix().getTimestamp());
		// the keep-alive timer ends with the receiver when another GPS type is chosen
		Set<Thread> keepAlive = new HashSet<>(Thread.getAllStackTraces().keySet());
		keepAlive.removeAll(before);
		// java.util.Timer names its threads "Timer-N" by default.
		keepAlive.removeIf(t -> !t.getName().startsWith("Timer-"));
		assertEquals(1, keepAlive.size());
		choose(1);
		Thread timer = keepAlive.iterator().next();
		// join with a limit, so a timer that keeps running fails the assert instead of hanging the
		// test.
		timer.join(5000);
		assertFalse(timer.isAlive());
	}

	/** Job 13: a wait for the first fix that another GPS choice cancels stops the receiver it opened */
	@Test
	public void cancelledFixWaitStopsTheReceiver() throws Exception {
		Field current = GpsProvider.class.getDeclaredField("current");
		current.setAccessible(true);
		// The receiver current before the choice; the loop below waits until another one replaces
		// it.
		Object before = current.get(null);
		Nmea.replay(Nmea.epoch(50.8503396, 4.3517103, "0", "084.4"));
		choose(3);
		((TextField) shown(CommSettingsForm.class).get(0)).setString("comm:GPS4;baudrate=4800");
		act("Ok");
		for (int i = 0; i < 100 && current.get(null) == before; i++)
			Thread.sleep(50);
		// The COM receiver's reader thread, reached through its private fields.
		Thread reader = (Thread) field(field(current.get(null), "reader"), "thread");
		// no fix comes: the internal GPS is chosen instead, and the COM receiver's reader ends
		choose(1);
		reader.join(5000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void comReceiverUrlIsSavedAndRead() throws Exception {
		Nmea.replay(Nmea.epoch(50.8503396, 4.3517103, "1", "084.4"));
		choose(3);
		Form form = shown(CommSettingsForm.class);
		((TextField) form.get(0)).setString("comm:GPS2;baudrate=4800");
		act("Ok");
		assertEquals(3, AppConfig.gpsType);
		assertEquals("comm:GPS2;baudrate=4800", AppConfig.commSettings);
		awaitPosition(50.8503396, 4.3517103);
	}

	@Test
	public void internalGpsIsRead() throws Exception {
		Nmea.replay(Nmea.epoch(50.4541, 3.9523, "1", "084.4"));
		choose(1);
		assertEquals(1, AppConfig.gpsType);
		awaitPosition(50.4541, 3.9523);
		// the JSR-179 time is in ms since 1970, as the NMEA readers give it
		assertEquals(Instant.parse("2024-03-01T12:35:10Z").toEpochMilli(), InternalGpsProvider.getCurrentFix().getTimestamp());
		// an invalid location (no coordinates, as the platform sends while it has no fix) is no fix
		JsrLocationListener jsr = new JsrLocationListener();
		jsr.locationUpdated(null, new Location(null, Float.NaN, Float.NaN, 0L) {});
		assertNull(jsr.fix);
		// Job 4: the speed box of the New GUI view shows the replayed 22.4 knots
		String flags = AppConfig.settingsFlags;
		AppConfig.settingsFlags = "30"; // flags 4 (speed) and 5 (New GUI)
		nc.skinLayout = new app.screen.SkinLayout();
		final java.util.Vector drawn = new java.util.Vector();
		((app.map.MapCanvas) map).paint(new javax.microedition.lcdui.Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				drawn.addElement(s);
			}
		});
		// Restored before the assert, so a failure does not leave the New GUI flags to later
		// tests.
		AppConfig.settingsFlags = flags;
		// 22.4 kn × 1.852 = 41.48 km/h, shown as "41 km/h".
		assertTrue(drawn.toString(), drawn.contains("41 km/h"));
	}

	/** Job 14 on a phone without internal GPS: the GPS state shows unavailable instead of connecting for ever */
	@Test
	public void missingInternalGpsIsReported() throws Exception {
		// Without a replay file the phone has no internal GPS to read.
		System.clearProperty("gps.nmea.file");
		choose(1);
		// gpsState 3 is the unavailable state the method name names; up to 5 s.
		for (int i = 0; i < 50 && nc.gpsState != 3; i++)
			Thread.sleep(100);
		assertEquals(3, nc.gpsState);
	}

	/** menu command "gps", then the type chosen in GpsTypeForm and Ok */
	static void choose(int type) throws Exception {
		Menu menu = new Menu();
		// The "gps" command is handled as coming from the current menu, so one is pushed and made
		// current first.
		nc.screenStack.push(menu);
		nc.currentScreen = menu;
		nc.handleCommand("gps");
		Form form = shown(GpsTypeForm.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(type, true);
		act("Ok");
	}

	static void awaitPosition(double lat, double lon) throws Exception {
		// x is the longitude and y the latitude, both parsed as fixed point; 5 m is the tolerance
		// for a fix.
		awaitPosition(new MapPoint(FixedMath.parse(String.valueOf(lon)), FixedMath.parse(String.valueOf(lat))), 5);
	}

	static void awaitPosition(MapPoint expected, int metres) throws Exception {
		// Up to 150 × 100 ms = 15 s; both the GPS state and the distance must hold at once.
		for (int i = 0; i < 150; i++) {
			MapPoint at = nav.getPosition();
			if (nc.gpsState == 1 && at != null && at.distanceTo(expected) < metres)
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("state " + nc.gpsState + ", position " + nav.getPosition());
	}

	static Form shown(Class screen) throws Exception {
		for (int i = 0; i < 100; i++) {
			Object form = screen.isInstance(nc.currentScreen) ? field(nc.currentScreen, "form") : null;
			// The controller can switch screens before the display does, so the form must also be
			// the one on screen.
			if (form != null && form == display.getCurrent())
				return (Form) form;
			Thread.sleep(50);
		}
		throw new AssertionError(screen.getName() + " not shown");
	}

	static void act(String label) throws Exception {
		Phone.act(display, nc.currentScreen, label);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at fields its superclasses
		// declare.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
