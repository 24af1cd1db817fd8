package wt;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the phone (MicroEmulator) without a window, as org.microemu.app.Headless builds it, so that
 * tests can use lcdui, record stores and files. Files live under the folder returned by {@link #start()}
 * ("file://localhost/c/..." is its c/ sub-folder); record stores are kept in memory.
 */
public final class Phone {

	/**
	 * Null until the first start. Once set, it also marks the phone as started for the rest of
	 * this JVM.
	 */
	private static File home;

	/** Starts the phone once per test run; returns the emulator's file system root. */
	public static synchronized File start() {
		if (home == null) {
			// A fresh folder for each JVM, so files left by an earlier run are not seen.
			home = new File(System.getProperty("java.io.tmpdir"), "wt-phone-" + System.nanoTime());
			// Must be set before Common is set up, because the path returned below assumes the
			// emulator keeps its files under user.home.
			System.setProperty("user.home", home.getPath());
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent component = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay display = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return component; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			// "--rms memory" keeps record stores in memory, so they last only as long as this JVM.
			List params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			new Common(context).initParams(params, new DeviceEntry("Default device",
					null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		return new File(home, ".microemulator/filesystem");
	}

	/** Runs r on the phone's event thread and waits until it and what it queued have run */
	public static void onEventThread(Display display, Runnable r) throws InterruptedException {
		display.callSerially(r);
		// The marker is queued after r, so its notify comes only once r has run.
		final Object done = new Object();
		// The lock is taken before the marker is queued, so notify cannot fire before wait starts.
		// Wait releases the lock.
		synchronized (done) {
			display.callSerially(() -> {
				synchronized (done) {
					done.notify();
				}
			});
			// Returns after 5 s even if the marker never ran, and gives the caller no sign of it.
			done.wait(5000);
		}
	}

	/** Sends the screen's command with that label to it, on the event thread as the phone does */
	public static void act(Display display, Object screen, String label) throws Exception {
		// Only fields declared on the screen's own class are searched, not inherited ones. The
		// first Command with that label wins.
		for (Field f : screen.getClass().getDeclaredFields()) {
			if (f.getType() == Command.class) {
				f.setAccessible(true);
				final Command c = (Command) f.get(screen);
				if (c.getLabel().equals(label)) {
					// The screen must be its own CommandListener. The current Displayable is
					// passed as the source.
					onEventThread(display, () -> ((CommandListener) screen).commandAction(c, display.getCurrent()));
					return;
				}
			}
		}
		throw new AssertionError("no command " + label);
	}
}
