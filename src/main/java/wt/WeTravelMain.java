package wt;

import app.map.NavCanvas;
import app.ui.AppSetup;
import app.ui.NavigationController;
import app.ui.AppConfig;
import app.util.Log;
import location.gps.BtGpsConnector;
import location.gps.InternalGpsConnector;

import javax.microedition.midlet.MIDlet;

/**
 * WeTravelMain is the midlet main class. It sets up the application, starts
 * the main application thread and selects the location provider.
 */

public class WeTravelMain extends MIDlet {

	/**
	 * Main application thread. Runs navApp.
	 */
	private Thread appThread;
	private NavCanvas navApp;
	private static BtGpsConnector btProvider = null;
	private static InternalGpsConnector internalProvider = null;

	/**
	 * informs the system that the (actual) BTprovider and the (actual)
	 * InternalProvider is gone.
	 */
	public final synchronized void clearProviders() {
		btProvider = null;
		internalProvider = null;
	}

	/**
	 * selects the locationProvider according to gpsSource.
	 */
	public final synchronized void selectProvider(
			NavigationController controller, NavCanvas canvas) {

		// Both connectors are cancelled first so that at most one started connector remains
		// running when a new source is chosen. The fields keep the cancelled objects until they
		// are replaced or cleared.
		if (btProvider != null) {
			btProvider.cancel();
		}
		if (internalProvider != null) {
			internalProvider.cancel();
		}

		if (AppConfig.gpsType == 0) {
			if (AppConfig.debugLog) {
				Log.log("set Provider BT");
			}
			controller.gpsState = 0;
			btProvider = new BtGpsConnector(canvas, controller);
			new Thread(btProvider).start();
			return;
		}
		if (AppConfig.gpsType == 1) {
			if (AppConfig.debugLog) {
				Log.log("set provider internal");
			}
			controller.gpsState = 0;
			internalProvider = new InternalGpsConnector(canvas,
					controller);
			new Thread(internalProvider).start();
			return;
		}
		// Types 2 and -1 switch to the manual provider and start no connector. Unknown values
		// start nothing.
		if (AppConfig.gpsType == 2 || AppConfig.gpsType == -1) {
			canvas.setProvider(canvas.manualProvider);
		}
		// Types 3 and 4 reuse BtGpsConnector, like type 0.
		if (AppConfig.gpsType != 3 && AppConfig.gpsType != 4) {
			return;
		}
		// use com connection
		if (AppConfig.debugLog) {
			Log.log("set provider com");
		}
		controller.gpsState = 0;
		btProvider = new BtGpsConnector(canvas, controller);
		new Thread(btProvider).start();
	}

	/**
	 * On the first call runs the application setup, creates the NavCanvas,
	 * initialises it and starts it in the main application thread.
	 */

	public void startApp() {

		System.out.println("Starting  app");
		// MIDP calls startApp again on resume, so setup runs only on the first call.
		if (appThread == null) {
			AppSetup appSetup = new AppSetup();
			appSetup.init(this);
			appSetup.show();
			System.out.println("Creating NavApp");
			navApp = new NavCanvas(this);
			System.out.println("About to start init");
			navApp.start(this);

			appThread = new Thread(navApp);
			appThread.start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {

		// Null navApp means startApp never ran and there is no thread to wait for.
		if (navApp == null) return;
		navApp.hideCanvas();

		try {
			// Blocks until the main application thread has ended.
			appThread.join();
		} catch (InterruptedException e) {
			// ignore interruption while waiting for the application thread
		}
	}

}
