/*
 * Runs the app on the emulated phone, waits for the map canvas, opens its menu through the map's
 * first command, and taps menu items at the centres of their configured percentage boxes, checking
 * each setting it toggles, the map's tilt field and the screen shown afterwards. The shown helper
 * needs the display field, which the test sets before its first call; each tap uses the coordinate
 * table of the page number passed in.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.map.MapCanvas;
import app.map.NavCanvas;
import wt.Phone;
import wt.WeTravelMain;

/** Job 2, Menu: opened from the map, sub-menus, a toggle, a command and back to the map. */
public class MenuScreenTest {

	Display display;

	@Test
	public void menuOpensSubMenusTogglesAndReturnsToTheMap() throws Exception {
		Phone.start();
		AppConfig.gpsType = 2;
		AppConfig.save();
		WeTravelMain midlet = new WeTravelMain();
		NavCanvas nav = new NavCanvas(midlet);
		nav.start(midlet);
		nav.run();
		display = Display.getDisplay(midlet);
		Displayable map = shown(MapCanvas.class);
		((MapCanvas) map).paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());

		MenuScreen menu = openMenu(map);
		// menu_<n>: the sub-menu n, with or without a leading zero
		Field page = MenuScreen.class.getDeclaredField("menuIndex");
		page.setAccessible(true);
		Field controller = MenuScreen.class.getDeclaredField("callback");
		controller.setAccessible(true);
		((NavigationController) controller.get(menu)).handleCommand("menu_4");
		assertEquals(4, page.getInt(menu));
		tap(menu, 4, 4); // Main menu
		boolean rotate = AppConfig.rotateMap;
		tap(menu, 0, 2); // View
		tap(menu, 3, 3); // Rotate on/off
		assertEquals(!rotate, AppConfig.rotateMap);
		// Forced to true first so the 2D/3D tap has a known result: true becomes false.
		AppConfig.map3D = true;
		tap(menu, 3, 4); // 2D/3D
		assertFalse(AppConfig.map3D);
		tap(menu, 3, 7); // Back to the main menu
		tap(menu, 0, 6); // Map
		assertEquals(map, shown(MapCanvas.class));
		// 2D: the flat view, not tilted
		((MapCanvas) map).paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
		// offsetY is read through reflection after a fresh paint; in 2D it must be 0.
		Field tilt = MapCanvas.class.getDeclaredField("offsetY");
		tilt.setAccessible(true);
		assertEquals(0, tilt.getInt(map));

		menu = openMenu(map);
		tap(menu, 0, 3); // Mode
		tap(menu, 4, 1); // Bike
		assertEquals(1, AppConfig.routeMode);
		assertEquals(map, shown(MapCanvas.class));
	}

	MenuScreen openMenu(Displayable map) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// The map's menu command is expected to be the first one it registered.
		Command menu = (Command) ((Vector) commands.invoke(map)).elementAt(0);
		((CommandListener) map).commandAction(menu, map);
		return (MenuScreen) shown(MenuScreen.class);
	}

	/** Taps the middle of item i of menu m */
	static void tap(MenuScreen menu, int m, int i) {
		// Integer maths: left 10 and right 30 give 20 percent, so on a 240-pixel-wide menu x = 20
		// * 240 / 100 = 48.
		int x = (AppConfig.itemLeft[m][i] + AppConfig.itemRight[m][i]) / 2 * menu.getWidth() / 100;
		int y = (AppConfig.itemTop[m][i] + AppConfig.itemBottom[m][i]) / 2 * menu.getHeight() / 100;
		menu.pointerPressed(x, y);
		menu.pointerReleased(x, y);
	}

	Displayable shown(Class type) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, because the new screen may not be
		// current yet.
		for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
			Thread.sleep(50);
		assertTrue(type.getName() + " shown", type.isInstance(display.getCurrent()));
		return display.getCurrent();
	}
}
