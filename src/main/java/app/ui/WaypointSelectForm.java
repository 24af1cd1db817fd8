/*
 * A form listing waypoints read from the file named by the public path, which must be set before
 * the first run. On its first call, run builds the form and loads the waypoints into an exclusive
 * choice list; later calls only show the existing form. "Use as Destination" stores the chosen
 * waypoint in selectedWaypoint and advances the controller, and Cancel goes back. Entries in the
 * list and in the waypoints array share indices.
 */
package app.ui;

import java.io.InputStream;

import app.gps.track.Waypoint;
import app.util.CacheFiles;
import app.util.Log;
import app.util.TraceFiles;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class WaypointSelectForm implements Screen, Runnable,
		CommandListener, ItemStateListener {

	public String path;

	private static final Command useCommand = new Command(
			"Use as Destination", Command.OK, 0);
	private static final Command cancelCommand = new Command(
			"Cancel", Command.CANCEL,
			2);
	private static final Command detailCommand = new Command("Detail",
			Command.ITEM, 2);

	private Form form = null;
	private ChoiceGroup waypointChoices = new ChoiceGroup(
			"", Choice.EXCLUSIVE);

	/**
	 * Parsed waypoints; entry i matches choice i in waypointChoices.
	 */
	private Waypoint[] waypoints = null;

	public Waypoint selectedWaypoint = null;

	private Display display;
	private NavigationController controller;
	
	/**
	 * Creates a new waypoint selection form.
	 */
	public WaypointSelectForm() {
		waypoints = null;
		selectedWaypoint = null;
	}

	public final void init(Display display, NavigationController controller) {
		this.controller = controller;
		this.display = display;
	}

	public void dismiss() {
	}

	public void run() {
		System.out.println("Entering activate select waypoint");

		// Loading happens once, so a later change to path has no effect on an already built form.
		if ( form == null ) {
			form = new Form("Select Waypoint");
			form.addCommand(useCommand);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);
			form.setItemStateListener(this);
			loadWaypoints();
			
			form.append(waypointChoices);
		}
		display.setCurrent(form);

	}

	private void loadWaypoints() {
		// For files named wpt.gpx or wpt.kml, TraceFiles.closeStreams is called before the file is
		// opened.
		if (path.endsWith("/wpt.gpx") || path.endsWith("/wpt.kml"))
			TraceFiles.closeStreams();

		InputStream in = CacheFiles.openStream(path);
		try {
			waypoints = Waypoint.parseGpx(in, true, null);
			if (waypoints != null) {
				for (int i = 0; i < waypoints.length; i++) {
					if (waypoints[i].name != null) {
						waypointChoices.append(waypoints[i].name, null);
					} else {
						// Nameless waypoints get an empty label so choice indices stay aligned
						// with the array.
						waypointChoices.append("", null);
					}
				}
			}
		} catch (Exception e) {
			// Errors are written out only when logging is enabled; choices appended before the
			// failure remain.
			if (AppConfig.loggingEnabled)
				Log.log("Exception while loading waypoints : " + e.getMessage());
		} finally {
			try {
				// Any failure while closing is ignored.
				in.close();
			} catch (Exception e2) {
			}
		}
	}

	public void itemStateChanged(Item item) {
	}

	public void commandAction(Command c, Displayable _form) {
		// getSelectedIndex is -1 when the list is empty, so Use then does nothing.
		if (c == useCommand && waypointChoices.getSelectedIndex() >= 0) {
			selectedWaypoint = waypoints[waypointChoices.getSelectedIndex()];
			controller.advanceFlow();
		} else if (c == cancelCommand) {
			controller.goBack();
		}
	}
}
