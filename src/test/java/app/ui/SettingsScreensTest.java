/*
 * Drives the display, trace, upload and file-browser settings screens the way a user would, then
 * checks what was saved to AppConfig and what took effect. One emulator display and one NavCanvas
 * are set up once for the class, and each test gets a fresh NavigationController on them. show()
 * puts a screen on the controller's stack and builds it. choice() finds an item by its label, and
 * ok() or a command read from a static field presses the screen's button. Most tests then clear
 * the values in memory and call AppConfig.load(), so that a passing assert proves the value was
 * saved and not just left in memory.
 */
package app.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.map.NavCanvas;
import app.util.CacheFiles;
import app.util.Log;

/**
 * The display settings (job 4), the debug trace switches with the log
 * file (job 6), the upload settings (job 29) and the file browser (job 10),
 * set on their screens as a user does.
 */
public class SettingsScreensTest {

	/**
	 * Same folder as root, as a connector URL; it is used as both the settings root and the log
	 * root.
	 */
	static final String ROOT = "//localhost/c/WeTravel/";

	static File root;

	static Display display;

	/**
	 * Shared by every test; only the controller is rebuilt per test.
	 */
	static NavCanvas canvas;

	NavigationController nc;

	/**
	 * A MIDlet with empty lifecycle methods, needed only so Display.getDisplay has an owner.
	 */
	public static class Midlet extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	@BeforeClass
	public static void startPhone() throws Exception {
		root = new File(wt.Phone.start(), "c/WeTravel");
		// A night skin with a one-label layout gives the Skin choice a "night" entry to pick.
		new File(root, "Skins/night").mkdirs();
		new File(root, "LogFiles").mkdirs();
		FileWriter xml = new FileWriter(new File(root, "Skins/night/layout.xml"));
		xml.write("<screen name=\"main\"><label><value>night</value></label></screen>");
		xml.close();
		Midlet midlet = new Midlet();
		display = Display.getDisplay(midlet);
		canvas = new NavCanvas(null);
		canvas.start(midlet);
	}

	@Before
	public void controller() {
		// A new controller per test so that the screen stack and skin from an earlier test do not
		// carry over.
		nc = new NavigationController(canvas);
		nc.display = display;
		AppConfig.rootPath = ROOT;
		AppConfig.logRootPath = ROOT;
		AppConfig.applyPaths();
	}

	/** Shows the screen as the controller does and returns its form. */
	private Form show(Screen screen) throws Exception {
		// Pushed and made current before init, in the same way the controller shows a screen,
		// because init is given the controller.
		nc.screenStack.push(screen);
		nc.currentScreen = screen;
		screen.init(display, nc);
		Field form = screen.getClass().getDeclaredField("form");
		form.setAccessible(true);
		return (Form) form.get(screen);
	}

	/**
	 * Matches on the exact label; a missing item fails with that label as the message.
	 */
	private static ChoiceGroup choice(Form form, String label) {
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return (ChoiceGroup) form.get(i);
		throw new AssertionError(label);
	}

	private static void ok(Screen screen, Form form) throws Exception {
		// Read with get(null): okCommand is a static field of the screen class.
		Field ok = screen.getClass().getDeclaredField("okCommand");
		ok.setAccessible(true);
		((javax.microedition.lcdui.CommandListener) screen).commandAction((Command) ok.get(null), form);
	}

	@Test
	public void displaySettingsAreSavedAndTakeEffect() throws Exception {
		AppConfig.settingsFlags = "0";
		AppConfig.skinName = "";
		ScreenDetailsScreen screen = new ScreenDetailsScreen();
		Form form = show(screen);
		choice(form, "Show Speed").setSelectedIndex(0, true);
		ChoiceGroup skins = choice(form, "Skin");
		// Selects only the entry named night and clears all the others.
		for (int i = 0; i < skins.size(); i++)
			skins.setSelectedIndex(i, "night".equals(skins.getString(i)));
		ok(screen, form);

		assertTrue(CacheFiles.isFlagSet(AppConfig.settingsFlags, 4));
		assertFalse(CacheFiles.isFlagSet(AppConfig.settingsFlags, 3));
		// reset() loaded the chosen skin
		assertNotNull(nc.skinLayout.main);
		// kept: back after the next start
		AppConfig.settingsFlags = "";
		AppConfig.skinName = "";
		AppConfig.load();
		assertTrue(CacheFiles.isFlagSet(AppConfig.settingsFlags, 4));
		assertEquals("night", AppConfig.skinName);
	}

	@Test
	public void traceSwitchSavedAndLogFileFills() throws Exception {
		AppConfig.gpsTrace = AppConfig.fileIoTrace = AppConfig.calculationTrace = AppConfig.networkTrace = false;
		// no log left open by an earlier test
		Field open = app.util.TraceFiles.class.getDeclaredField("logStream");
		open.setAccessible(true);
		open.set(null, null);
		DebugTraceScreen screen = new DebugTraceScreen();
		Form form = show(screen);
		choice(form, "Trace GPS").setSelectedIndex(0, true);
		ok(screen, form);
		// Set to false so that load() has to bring back true.
		AppConfig.gpsTrace = false;
		AppConfig.load();
		assertTrue(AppConfig.gpsTrace);

		Log.log("first message");
		Log.log("second message");
		String log = new String(java.nio.file.Files.readAllBytes(new File(root, "LogFiles/log.log").toPath()));
		int first = log.indexOf(" first message\r\n");
		// The first message must have text before it and come before the second; lastIndexOf equal
		// to indexOf shows it was written only once.
		assertTrue(log, first > 0 && log.indexOf(" second message\r\n") > first);
		assertEquals(log, first, log.lastIndexOf(" first message"));
	}

	/** Jobs 10 and 1: a root without map data is flagged, so that the map says "No Map Data!!" */
	@Test
	public void missingMapDataIsFlagged() throws Exception {
		AppConfig.mapName = "";
		// A folder that does not exist; the second half writes the test map under root and expects
		// the flag cleared.
		AppConfig.mapPath = "//localhost/c/NoMap/Map";
		nc.reset();
		assertTrue(AppConfig.noMapData);
		app.gps.track.TestMap.write(new File(root, "Map"));
		AppConfig.mapPath = ROOT + "Map";
		nc.reset();
		assertFalse(AppConfig.noMapData);
	}

	/** Jobs 29 and 3: an interval field left empty keeps its value, on Ok and on Synchronize now; the rest is saved */
	@Test
	public void emptyIntervalKeepsItsValue() throws Exception {
		AppConfig.settingsFlags = "";
		// 600 must survive the empty field. In the second half, entering 2 saves 120, so the
		// field's value is multiplied by 60 (2 × 60 = 120) while the stored value stays as it is.
		AppConfig.syncInterval = 600;
		AppConfig.gpsInterval = 5;
		CommPrefsScreen screen = new CommPrefsScreen();
		Form form = show(screen);
		((TextField) form.get(2)).setString("");
		((TextField) form.get(3)).setString("10");
		ok(screen, form);
		assertEquals(600, AppConfig.syncInterval);
		assertEquals(10, AppConfig.gpsInterval);

		((TextField) form.get(2)).setString("2");
		((TextField) form.get(3)).setString("");
		Field sync = CommPrefsScreen.class.getDeclaredField("syncCommand");
		sync.setAccessible(true);
		screen.commandAction((Command) sync.get(null), form);
		// -1 cannot come from the form, so the asserts show that Synchronize now saved both
		// values, the kept gps value of 10 included.
		AppConfig.syncInterval = AppConfig.gpsInterval = -1;
		AppConfig.load();
		assertEquals(120, AppConfig.syncInterval);
		assertEquals(10, AppConfig.gpsInterval);
	}

	/** Job 10: the file browser shown again lists the folders and takes its commands (Browse) */
	@Test
	public void fileBrowserShownAgainTakesCommands() throws Exception {
		FileBrowser browser = new FileBrowser();
		browser.init(display, nc);
		// run twice, as when the browser is shown again; the list and its listener are checked
		// after the second run.
		browser.run();
		browser.run();
		Field shown = FileBrowser.class.getDeclaredField("fileList");
		shown.setAccessible(true);
		List list = (List) shown.get(browser);
		assertEquals("c/", list.getString(0));
		// getCommandListener is not public, so it is called through reflection.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		assertSame(browser, listener.invoke(list));
	}
}
