package wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.map.MapCanvas;
import app.map.NavCanvas;
import app.ui.AppConfig;

/** Job 1, Start: splash, then the live map with its Menu command; the saved GPS type is started. */
public class WeTravelMainTest {

	@Test
	public void startShowsTheMapWithItsMenuCommandAndStartsTheSavedGps() throws Exception {
		Phone.start();
		// no internal GPS and no fix left by an earlier test: the connector ends, showing the GPS unavailable
		System.clearProperty("gps.nmea.file");
		// The listener is static, so without this a fix from an earlier test in the same JVM would
		// stay.
		Field fix = location.gps.InternalGpsProvider.class.getDeclaredField("listener");
		fix.setAccessible(true);
		fix.set(null, null);
		AppConfig.gpsType = 1;
		AppConfig.save();
		WeTravelMain midlet = new WeTravelMain();
		midlet.startApp();
		Display display = Display.getDisplay(midlet);
		// Waits at most 100 × 50 ms = 5 s for the splash to give way to the map.
		for (int i = 0; i < 100 && !(display.getCurrent() instanceof MapCanvas); i++)
			Thread.sleep(50);
		Displayable map = display.getCurrent();
		assertTrue("map shown, not " + map, map instanceof MapCanvas);

		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(map);
		assertEquals(1, list.size());
		assertEquals("Menu", ((Command) list.elementAt(0)).getLabel());

		Field internal = WeTravelMain.class.getDeclaredField("internalProvider");
		internal.setAccessible(true);
		// internalProvider is static. Null here shows startup alone has not started the internal
		// GPS.
		assertNull(internal.get(null));
		// the first paint places the start position and starts the saved (internal) GPS
		((MapCanvas) map).paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
		assertNotNull(internal.get(null));

		// Type 2 is saved and the provider reloaded, so type 1 is not left saved for later tests
		// in this JVM.
		AppConfig.gpsType = 2;
		AppConfig.save();
		Field nav = WeTravelMain.class.getDeclaredField("navApp");
		nav.setAccessible(true);
		((NavCanvas) nav.get(midlet)).reloadProvider();
	}
}
