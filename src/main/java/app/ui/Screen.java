package app.ui;

import javax.microedition.lcdui.Display;

/*
 * Screen interface implemented by the application's screens.
 */

public interface Screen extends Runnable {
	/** Start the Screen and set the reference to the controller */
	public abstract void init(Display display, NavigationController listener);
	
	/** Stop the Screen and release resources */
	public abstract void dismiss();
}
