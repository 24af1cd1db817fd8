/*
 * Drives screen navigation and route setup: a stack of screens whose bottom entry is the map
 * canvas, plus two flow counters that decide which screen follows when a step of a multi-screen
 * flow completes. Menu commands arrive through handleCommand, which usually dismisses and pops the
 * menu, pushes the next screen, initialises it and queues it on the display's event thread.
 * advanceFlow then steps the chosen flow (city and street search, GPS setup, POI search or filter,
 * waypoint file, recent destination), and destination flows end by storing a Destination and
 * calling startRouteCalc. startRouteCalc resolves a start node and launches the shared
 * RouteCalculator on its own thread. applyRoute takes that calculator's result, links the nodes,
 * builds actions with cumulative distance and time, and marks them, while clearRoute undoes the
 * marking and resets the route state.
 */
package app.ui;

import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.gps.track.City;
import app.gps.track.CacheEntry;
import app.gps.track.MapPoint;
import app.gps.track.PoiLoader;
import app.gps.track.Segment;
import app.gps.track.Street;
import app.gps.track.StreetLocation;
import app.gps.track.TileManager;
import app.gps.track.TileSet;
import app.gps.track.TrackLogger;
import app.gps.track.Waypoint;
import app.gps.track.Destination;
import app.map.NavCanvas;
import app.route.ExitAnnouncer;
import app.route.RouteCalculator;
import app.route.RouteNode;
import app.screen.SkinLayout;
import app.screen.SkinLayoutReader;
import app.util.CacheFiles;
import app.util.IntTree;
import app.util.LongTree;
import app.util.Log;
import app.util.ReadAheadStream;
import app.util.RecordIndex;
import app.util.TileMath;
import app.util.TraceFiles;

public final class NavigationController {
	/**
	 * Screens in display order. Element 0 is the screen passed to the constructor, and
	 * getMapScreen and reset cast it to NavCanvas, so it must stay at the bottom. goBack peeks
	 * after popping, so the stack needs at least two entries then, or java.util.Stack throws
	 * EmptyStackException.
	 */
	Stack screenStack = new Stack();
	public City city;
	private Destination destination = null;
	public StreetLocation selectedStreet = null;
	Screen currentScreen;
	public Display display;
	/**
	 * The flow that advanceFlow continues: -1 just goes back, 1 city and street search, 2 GPS
	 * setup, 3 POI search, 4 POI type filter, 5 waypoint from a file, 6 recent destination.
	 * flowSubState counts the step within the flow.
	 */
	int flowState;
	private int flowSubState;
	public Segment currentSegment = null;
	public Street currentStreet = null;
	public MapPoint startPosition = null;
	/**
	 * A value of 1 makes startRouteCalc use the current segment's start node as origin, and any
	 * other value its end node. It is also the direction passed to findTileForce when the start
	 * node is resolved.
	 */
	public int travelDirection = 1;
	/**
	 * Long.MIN_VALUE means no start node has been resolved yet. handleCommand("navigate_to") and
	 * startRouteCalc look one up only while it holds this value.
	 */
	public long startNodeId = Long.MIN_VALUE;
	public MapPoint routeOrigin = null;
	/**
	 * Way id of the segment a calculation was started from, stored by startRouteCalc and passed to
	 * markSegmentActions; Integer.MIN_VALUE when no route is set.
	 */
	public int routeEndWayId = Integer.MIN_VALUE;
	/**
	 * Taken from the current segment's street when a calculation starts, and reset to
	 * Integer.MIN_VALUE when there is no current segment.
	 */
	public int targetWayId = Integer.MIN_VALUE;
	/**
	 * Direction actually used for the start node: travelDirection, or travelDirection ^ 1 when
	 * startRouteCalc fell back to the opposite direction.
	 */
	public int routeProfile = 1;
	public boolean routeReady = false;
	public RouteNode lastRouteNode = null;
	/** metres to the next instruction, to the destination; seconds to the destination */
	public int nextActionDistance = 0;
	public long remainingDistance = 0L;
	public long remainingTime = 0L;
	/**
	 * Built by applyRoute. Each route node id maps to the node visited just before it on the walk
	 * from the result through its parents, so the result maps to null. It is passed to fixCosts,
	 * computeAction, loadParent and markSegmentActions.
	 */
	private LongTree routeNodeQueue = null;
	/**
	 * The last node reached by following parent links from the result. The cost conversion in
	 * buildInstructions starts from it.
	 */
	private RouteNode lastVisitedNode = null;
	/**
	 * Created fresh for each applied route. computeAction fills it, and getAction reads the action
	 * stored for a node.
	 */
	public LongTree routeNodeMap = null;
	public TileManager tileManager = new TileManager(this);
	public PoiLoader poiLoader = new PoiLoader();
	/**
	 * Result node of the last applied route. When it is null, clearRoute and startRouteCalc skip
	 * unmarking and refreshRoute does nothing.
	 */
	public RouteNode calculatedRoute = null;
	/** 0 connecting, 1 fixed, 2 temporarily unavailable, 3 unavailable */
	public int gpsState = -1;
	public MIDlet midlet;
	/**
	 * Stays -1 unless the constructor can load the Nokia DeviceControl class, in which case it
	 * becomes 0.
	 */
	public int backlightSupport = -1;
	/** the position of the last map paint: where POIs near the position are searched */
	public MapPoint lastPosition = null;
	/**
	 * Set by startRouteCalc: 7 without a current segment, 10 when no start node can be found, 8
	 * without a destination, and 0 once those checks pass.
	 */
	public int errorCode = 0;
	public CacheEntry selectedPoi = null;
	/** where POIs are searched: 0 near the position, 1 at the destination, 2 in a city */
	private int poiSearchMode = 0;
	public MapPoint routeEndPosition = null;
	/** the position when the menu was opened: where a note or picture is placed */
	public MapPoint notePosition = null;
	/**
	 * Read from CurrentTraces/wpt.gpx at construction. Stays null when the file does not open or
	 * fails to parse.
	 */
	public Waypoint[] waypoints = null;
	public Waypoint[] altWaypoints = null;
	public TrackLogger loadedTrack = null;
	/**
	 * loadTrack assigns it in every case, including a missing file or a parse error, in which case
	 * it is whatever the logger had gathered.
	 */
	public TrackLogger trackData = null;
	/**
	 * Set to true by applyRoute after a found route has been marked.
	 */
	public boolean routeApplied = true;
	public SkinLayout skinLayout = null;
	/** the GPS type picked in GpsTypeForm, see AppConfig.gpsType */
	int chosenGpsType = -1;

	/**
	 * Resets the root map canvas's views, reloads the cached configuration, swaps in a new tile
	 * manager and POI loader, reparses the skin layout and only then resets CacheFiles' init
	 * state.
	 */
	public final void reset() {
		((NavCanvas) this.screenStack.elementAt(0)).resetViews();
		CacheFiles.loadConfig();
		this.tileManager = new TileManager(this);
		this.poiLoader = new PoiLoader();
		this.loadLayout();
		CacheFiles.resetInitState();
	}

	/**
	 * Tries rootPath + "Skins/" + skinName + "/layout.xml" when a skin name is set. It falls back
	 * to rootPath + "skins/layout.xml" when no name is set or that file does not open. The parsed
	 * result replaces skinLayout.
	 */
	private void loadLayout() {
		InputStream layoutStream = null;
		if (AppConfig.skinName != null && AppConfig.skinName.length() > 0) {
			layoutStream = CacheFiles.openStream(new StringBuffer().append(AppConfig.rootPath).append("Skins/")
							.append(AppConfig.skinName).append("/layout.xml").toString());
		}

		if (layoutStream == null) {
			layoutStream = CacheFiles.openStream(new StringBuffer().append(AppConfig.rootPath).append("skins/layout.xml")
							.toString());
		}

		this.skinLayout = SkinLayoutReader.parseScreens(new ReadAheadStream(layoutStream));
	}

	/**
	 * Drops the current segment, street, start position and last route node so none of them
	 * outlive the tile manager reset in onPause.
	 */
	public final void clearScreenRefs() {
		this.currentSegment = null;
		this.currentStreet = null;
		this.startPosition = null;
		this.lastRouteNode = null;
	}

	public final NavCanvas getMapScreen() {
		return (NavCanvas) this.screenStack.elementAt(0);
	}

	/**
	 * Disables the tile manager before resetting it, then clears the cached references and the map
	 * views. It is synchronized with onResume so the two cannot interleave on the disabled flag.
	 */
	public final synchronized void onPause() {
		this.tileManager.disabled = true;
		this.tileManager.reset();
		this.clearScreenRefs();
		this.getMapScreen().clearViews(true);
	}

	/**
	 * Re-enables the tile manager and clears the map views again. The references that onPause
	 * cleared are not restored here.
	 */
	public final synchronized void onResume() {
		this.tileManager.disabled = false;
		this.getMapScreen().clearViews(true);
	}

	/**
	 * The given screen becomes the stack's root and must be a NavCanvas. AppConfig is loaded first
	 * because the waypoint and layout paths are built from AppConfig.rootPath. The Nokia lookup
	 * only tests whether the class exists; a failure leaves backlightSupport at -1.
	 */
	public NavigationController(Screen screen) {
		this.screenStack.push(screen);
		AppConfig.load();
		CacheFiles.loadConfig();
		CacheFiles.initCosineTable();

		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			System.out.println("Trying Nokia backlight ");
			this.backlightSupport = 0;
		} catch (Exception ex) {
			System.out.println("No Nokia backlight support");
		}

		this.loadWaypoints();
		TraceFiles.setController(this);
		this.loadLayout();
	}

	/**
	 * Bit 14 of settingsFlags is passed as parseGpx's second argument, and null is passed where
	 * loadTrack passes a TrackLogger. Errors are logged only when debugLogging is on. The stream
	 * is closed in finally, and close errors are ignored.
	 */
	private synchronized void loadWaypoints() {
		InputStream stream = null;

		try {
			try {
				stream = CacheFiles.openStream(new StringBuffer().append(AppConfig.rootPath).append("CurrentTraces/wpt.gpx").toString());
				if (stream != null) {
					this.waypoints = Waypoint.parseGpx(stream, CacheFiles.isFlagSet(AppConfig.settingsFlags, 14), null);
				}
			} catch (Exception ex) {
				if (AppConfig.debugLogging) {
					Log.log(new StringBuffer().append("Exception while loading initial waypoint set : ").append(ex.getMessage()).toString());
				}
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * Bit 16 of settingsFlags decides hasTime. The same GPX parser fills the logger from
	 * CurrentTraces/gpx.gpx, and markSegmentEnd then closes its last segment.
	 */
	public final synchronized void loadTrack() {
		InputStream in = null;
		TrackLogger logger = new TrackLogger();
		if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 16)) {
			logger.hasTime = true;
		} else {
			logger.hasTime = false;
		}

		if (AppConfig.debugLogging) {
			Log.log("About to load trace file");
		}

		try {
			try {
				in = CacheFiles.openStream(new StringBuffer().append(AppConfig.rootPath).append("CurrentTraces/gpx.gpx").toString());
				if (in != null) {
					Waypoint.parseGpx(in, false, logger);
					logger.markSegmentEnd();
				}

				if (AppConfig.debugLogging) {
					Log.log("Track loaded !");
				}
			} catch (Exception ex) {
				if (AppConfig.debugLogging) {
					Log.log(new StringBuffer().append("Exception while loading initial waypoint set : ").append(ex.getMessage()).toString());
				}
			}
		} finally {
			// Assigned in finally, so a missing file or a parse error still replaces trackData
			// with the partly filled or empty logger.
			this.trackData = logger;
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * City searches (mode 2) start at step 5 with the city picker; the other modes start at step 1
	 * with the group screen. The new screen is shown but not pushed, so the stack top stays the
	 * screen that issued the command, and the pop in advanceFlow's step 1 removes that screen.
	 */
	private void startPoiFlow() {
		this.flowState = 3;
		if (this.poiSearchMode == 2) {
			this.flowSubState = 5;
			this.currentScreen = new CityPicker();
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		} else {
			this.flowSubState = 1;
			this.currentScreen = new PoiGroupScreen();
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}
	}

	/**
	 * Maps a toggle key to its AppConfig flag; null and any unknown key report true.
	 */
	public static boolean isSettingEnabled(String key) {
		if (key == null) {
			return true;
		} else if (key.equals("rotate")) {
			return AppConfig.rotateMap;
		} else if (key.equals("map3D")) {
			return AppConfig.map3D;
		} else if (key.equals("showfullscreen")) {
			return AppConfig.fullScreen;
		} else {
			return key.equals("backlight") ? AppConfig.backlight : true;
		}
	}

	/**
	 * Flips the flag for a known key and saves it. For an unknown key nothing changes, but
	 * AppConfig.save still runs.
	 */
	public final void toggleSetting(String key) {
		if (key == null) {
			return;
		}
		boolean newValue;
		boolean enabled = isSettingEnabled(key);
		if (enabled) {
			newValue = false;
		} else {
			newValue = true;
		}

		if (key.equals("rotate")) {
			AppConfig.rotateMap = newValue;
		}

		if (key.equals("map3D")) {
			AppConfig.map3D = newValue;
		}

		if (key.equals("showfullscreen")) {
			AppConfig.fullScreen = newValue;
		}

		if (key.equals("backlight")) {
			AppConfig.backlight = newValue;
		}

		AppConfig.save();
	}

	/**
	 * Each test is a separate if, so a command runs every branch it matches. Most screen-opening
	 * branches dismiss and pop the top screen (the menu) before pushing the new one, so the menu
	 * is replaced rather than stacked.
	 */
	public final void handleCommand(String command) {
		if (command == null) {
			return;
		}
		if (command.startsWith("menu_")) {
			// For "menu_12", substring(5) is "12", so the top screen, which must be a MenuScreen,
			// switches to menu 12 with its first entry selected. A non-numeric suffix throws
			// NumberFormatException out of this method.
			int menuId = Integer.parseInt(command.substring(5));
			((MenuScreen) this.screenStack.peek()).setMenu(menuId);
			MenuScreen menu = (MenuScreen) this.screenStack.peek();
			menu.selected = 0;
		}

		if (command.equals("Return")) {
			this.goBack();
		}

		if (command.equals("navigate_to")) {
			MapPoint resolved;
			// Resolves the start node from the current segment now, before the menu is popped, and
			// only when none is known yet. A failed lookup leaves Long.MIN_VALUE for
			// startRouteCalc to retry.
			if (this.startNodeId == Long.MIN_VALUE && this.currentSegment != null
					&& (resolved = this.tileManager.findTileForce(this.travelDirection, this.currentSegment.street.wayId, this.currentSegment.index)) != null) {
				this.startNodeId = resolved.key();
			}

			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.flowState = 1;
			this.flowSubState = 1;
			this.currentScreen = new CityPicker();
			this.screenStack.push(this.currentScreen);
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		// The three POI commands differ only in poiSearchMode, which advanceFlow reads in step 2
		// to choose the search origin.
		if (command.equals("POIcu")) {
			this.poiSearchMode = 0;
			this.startPoiFlow();
		}

		// The group screen is pushed over the menu without popping it. For that reason, step 2 of
		// flow 4 pops twice to get back to the map.
		if (command.equals("poidetails")) {
			this.flowState = 4;
			this.flowSubState = 1;
			this.currentScreen = new PoiGroupScreen();
			this.screenStack.push(this.currentScreen);
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("POIde")) {
			this.poiSearchMode = 1;
			this.startPoiFlow();
		}

		if (command.equals("POIci")) {
			this.poiSearchMode = 2;
			this.startPoiFlow();
		}

		if (command.equals("recent")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			RecentScreen recent = new RecentScreen();
			this.currentScreen = recent;
			this.screenStack.push(recent);
			this.flowState = 6;
			this.flowSubState = 1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		// FileBrowser in mode 1 starts flow 5; advanceFlow then reads its selectedPath.
		if (command.equals("waypointnav")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			FileBrowser browser = new FileBrowser();
			this.currentScreen = browser;
			browser.mode = 1;
			this.screenStack.push(this.currentScreen);
			this.flowState = 5;
			this.flowSubState = 1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("logging")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.currentScreen = new DebugTraceScreen();
			this.screenStack.push(this.currentScreen);
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("gps")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.flowState = 2;
			this.flowSubState = 1;
			this.currentScreen = new GpsTypeForm();
			this.screenStack.push(this.currentScreen);
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		// Any command ending in "Report" reuses whatever poiSearchMode was set last.
		if (command.endsWith("Report")) {
			this.startPoiFlow();
		}

		if (command.equals("View_Map")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.flowState = -1;
			this.currentScreen = new MapCanvas();
			// After the menu is popped, the screen below it is read as a NavCanvas, and its
			// position centres the new MapCanvas.
			MapPoint center = new MapPoint(
					((NavCanvas) this.screenStack.peek()).getPosition()
			);
			((MapCanvas) this.currentScreen).setCamera(center);
			this.screenStack.push(this.currentScreen);
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("View_Track")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.flowState = -1;
			this.currentScreen = new TrackStatsScreen();
			((TrackStatsScreen) this.currentScreen).track = this.trackData;
			this.screenStack.push(this.currentScreen);
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("communicationsettings")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.currentScreen = new CommPrefsScreen();
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("bug")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			// The bug, camera, waypoint and rating commands open the same PoiEditor with modes 3,
			// 4, 1 and 0, each placed at notePosition.
			PoiEditor editor = new PoiEditor();
			this.currentScreen = editor;
			editor.mode = 3;
			editor.poi = this.notePosition;
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("camera")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			PoiEditor editor = new PoiEditor();
			this.currentScreen = editor;
			editor.mode = 4;
			editor.poi = this.notePosition;
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("picture")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			CameraCanvas cameraCanvas = new CameraCanvas();
			cameraCanvas.position = this.notePosition;
			this.currentScreen = cameraCanvas;
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("waypoint")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			PoiEditor editor = new PoiEditor();
			editor.poi = this.notePosition;
			this.currentScreen = editor;
			editor.mode = 1;
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("rating")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			PoiEditor editor = new PoiEditor();
			this.currentScreen = editor;
			editor.mode = 0;
			editor.poi = this.notePosition;
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("mode_car")) {
			// Route modes are car 0, bike 1 and foot 2, and mode_hybrid also stores 2. Each mode
			// is saved at once and the menu is closed with goBack.
			AppConfig.routeMode = 0;
			AppConfig.save();
			this.goBack();
		}

		if (command.equals("mode_bike")) {
			AppConfig.routeMode = 1;
			AppConfig.save();
			this.goBack();
		}

		if (command.equals("mode_foot")) {
			AppConfig.routeMode = 2;
			AppConfig.save();
			this.goBack();
		}

		if (command.equals("mode_hybrid")) {
			AppConfig.routeMode = 2;
			AppConfig.save();
			this.goBack();
		}

		if (command.equals("exit")) {
			this.midlet.notifyDestroyed();
		}

		if (command.equals("file")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.currentScreen = new FileBrowser();
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			(new Thread(this.currentScreen)).start();
		}

		if (command.equals("screendetails")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.currentScreen = new ScreenDetailsScreen();
			this.screenStack.push(this.currentScreen);
			this.currentScreen.init(this.display, this);
			this.display.callSerially(this.currentScreen);
		}

		if (command.equals("volume")) {
			this.currentScreen.dismiss();
			this.screenStack.pop();
			this.currentScreen = new VolumeScreen();
			this.screenStack.push(this.currentScreen);
			this.flowState = -1;
			this.currentScreen.init(this.display, this);
			(new Thread(this.currentScreen)).start();
		}

	}

	/**
	 * Moves the active flow one step on. flowState is never changed here, so at most one block
	 * below acts per call. Destination steps save the destination, pop the flow's screen, start
	 * route calculation and queue the map screen again.
	 */
	public final void advanceFlow() {
		if (this.flowState == -1) {
			this.goBack();
		}

		if (this.flowState == 6 && this.flowSubState == 1) {
			this.destination = ((RecentScreen) this.currentScreen).selected;
			Destination.saveWaypoint(this.destination);
			this.currentScreen.dismiss();
			this.screenStack.pop();
			// startRouteCalc casts the stack top to NavCanvas, so it must run after the flow's
			// screen is popped. routeReady is set even when startRouteCalc returns early with an
			// errorCode.
			this.startRouteCalc();
			this.display.callSerially((Screen) this.screenStack.peek());
			this.routeReady = true;
		}

		WaypointSelectForm selectForm;
		if (this.flowState == 5) {
			if (this.flowSubState == 1) {
				selectForm = new WaypointSelectForm();
				// The file chosen in the browser tells the waypoint form which file to list.
				selectForm.path = ((FileBrowser) this.currentScreen).selectedPath;
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.currentScreen = selectForm;
				this.currentScreen.init(this.display, this);
				this.screenStack.push(this.currentScreen);
				this.display.callSerially(this.currentScreen);
				this.flowSubState = 2;
			} else if (this.flowSubState == 2) {
				this.destination = new Destination(
						((WaypointSelectForm) this.currentScreen).selectedWaypoint
				);
				Destination.saveWaypoint(this.destination);
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.startRouteCalc();
				this.display.callSerially((Screen) this.screenStack.peek());
				this.routeReady = true;
			}
		}

		if (this.flowState == 4) {
			if (this.flowSubState == 1) {
				PoiTypeScreen typeScreen = new PoiTypeScreen();
				// The hex string of chosen groups filters which types the type screen offers.
				typeScreen.filter = ((PoiGroupScreen) this.currentScreen).selectedGroupsHex;
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.currentScreen = typeScreen;
				this.currentScreen.init(this.display, this);
				this.screenStack.push(this.currentScreen);
				this.display.callSerially(this.currentScreen);
				this.flowSubState = 2;
			} else if (this.flowSubState == 2) {
				AppConfig.poiTypes = ((PoiTypeScreen) this.currentScreen).selectedTypes;
				AppConfig.customPoiTypes = ((PoiTypeScreen) this.currentScreen).customTypes;
				AppConfig.save();
				// The stack here is map, menu, type screen, so the two pops below return to the
				// map. The loader is reset after the new types are saved.
				this.poiLoader.reset();
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.screenStack.pop();
				this.display.callSerially((Runnable) this.screenStack.peek());
			}
		}

		if (this.flowState == 3) {
			PoiTypeScreen typeScreen;
			PoiSearchScreen searchScreen;
			if (this.flowSubState == 5) {
				// Step 5 follows only the city picker of a city search. It shows the group screen
				// without touching the stack, and the return stops the step-1 block below from
				// running in this same call now that flowSubState is 1.
				this.flowSubState = 1;
				this.currentScreen = new PoiGroupScreen();
				this.currentScreen.init(this.display, this);
				this.display.callSerially(this.currentScreen);
				return;
			}

			if (this.flowSubState == 1) {
				typeScreen = new PoiTypeScreen();
				typeScreen.filter = ((PoiGroupScreen) this.currentScreen).selectedGroupsHex;
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.currentScreen = typeScreen;
				this.currentScreen.init(this.display, this);
				this.screenStack.push(this.currentScreen);
				this.display.callSerially(this.currentScreen);
				this.flowSubState = 2;
			} else if (this.flowSubState == 2) {
				searchScreen = new PoiSearchScreen();
				searchScreen.typeFlags = ((PoiTypeScreen) this.currentScreen).selectedTypes;
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.currentScreen = searchScreen;
				this.currentScreen.init(this.display, this);
				this.screenStack.push(this.currentScreen);
				// The origin is the last painted position for mode 0. For mode 1 it is the
				// calculated route's point, which needs calculatedRoute to be non-null or a
				// NullPointerException follows. For mode 2 it is a MapPoint built from the picked
				// city's population field.
				if (this.poiSearchMode == 0) {
					searchScreen.origin = this.lastPosition;
				}

				if (this.poiSearchMode == 1) {
					searchScreen.origin = this.calculatedRoute.getPoint();
				}

				if (this.poiSearchMode == 2) {
					searchScreen.origin = new MapPoint(this.city.population);
				}
				// the screen runs on the event thread, which may not wait for this command
				this.display.callSerially(this.currentScreen);

				this.flowSubState = 3;
			} else if (this.flowSubState == 3) {
				// Step 3 routes to the POI held in selectedPoi.
				this.destination = new Destination(this.selectedPoi);
				Destination.saveWaypoint(this.destination);
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.startRouteCalc();
				this.display.callSerially((Screen) this.screenStack.peek());
				this.routeReady = true;
			}
		}

		if (this.flowState == 1) {
			if (this.flowSubState == 1) {
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.currentScreen = new StreetSearchForm();
				this.screenStack.push(this.currentScreen);
				this.currentScreen.init(this.display, this);
				this.display.callSerially(this.currentScreen);
				this.flowSubState = 2;
			} else if (this.flowSubState == 2) {
				System.out.println("Starting route calculation");
				// Step 2 routes to the street chosen in the search form.
				this.destination = new Destination(this.selectedStreet);
				Destination.saveWaypoint(this.destination);
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.startRouteCalc();
				this.display.callSerially((Screen) this.screenStack.peek());
				this.routeReady = true;
			}
		}

		if (this.flowState == 2) {
			if (this.flowSubState == 1) {
				// Type 2 is stored and saved, then steps 3 and 4 pick a city and street to centre
				// the map. Types 0, 3 and 4 open a device or port screen and leave gpsType
				// unassigned here; step 2 then reloads the provider. Type 1 is stored and applied
				// at once.
				if (this.chosenGpsType == 2) {
					AppConfig.gpsType = this.chosenGpsType;
					this.flowSubState = 3;
					AppConfig.save();
					this.currentScreen.dismiss();
					this.screenStack.pop();
					this.currentScreen = new CityPicker();
					this.screenStack.push(this.currentScreen);
					this.currentScreen.init(this.display, this);
					this.display.callSerially(this.currentScreen);
				}

				if (this.chosenGpsType == 0) {
					this.currentScreen.dismiss();
					this.screenStack.pop();
					this.currentScreen = new BluetoothDeviceScreen();
					this.screenStack.push(this.currentScreen);
					this.currentScreen.init(this.display, this);
					this.display.callSerially(this.currentScreen);
					this.flowSubState = 2;
				}

				if (this.chosenGpsType == 3 || this.chosenGpsType == 4) {
					this.currentScreen.dismiss();
					this.screenStack.pop();
					this.currentScreen = new CommSettingsForm();
					this.screenStack.push(this.currentScreen);
					this.currentScreen.init(this.display, this);
					this.display.callSerially(this.currentScreen);
					this.flowSubState = 2;
				}

				if (this.chosenGpsType == 1) {
					this.currentScreen.dismiss();
					AppConfig.gpsType = this.chosenGpsType;
					this.screenStack.pop();
					Object top;
					((NavCanvas) (top = this.screenStack.peek())).reloadProvider();
					this.display.callSerially((Screen) top);
					AppConfig.save();
					return;
				}
			} else if (this.flowSubState == 2) {
				this.currentScreen.dismiss();
				this.screenStack.pop();
				Object top;
				((NavCanvas) (top = this.screenStack.peek())).reloadProvider();
				this.display.callSerially((Screen) top);
				AppConfig.save();
				return;
			} else if (this.flowSubState == 3) {
				this.currentScreen.dismiss();
				this.screenStack.pop();
				this.currentScreen = new StreetSearchForm();
				this.screenStack.push(this.currentScreen);
				this.currentScreen.init(this.display, this);
				this.display.callSerially(this.currentScreen);
				this.flowSubState = 4;
				return;
			} else if (this.flowSubState == 4) {
				this.currentScreen.dismiss();
				this.screenStack.pop();
				// The centre is the midpoint of the street's bounding box, with integer division:
				// minX 101 and maxX 300 give 401 / 2 = 200.
				AppConfig.centerX = (this.selectedStreet.maxX + this.selectedStreet.minX) / 2;
				AppConfig.centerY = (this.selectedStreet.maxY + this.selectedStreet.minY) / 2;
				AppConfig.save();
				MapPoint center = new MapPoint(
						(this.selectedStreet.maxX + this.selectedStreet.minX) / 2,
						(this.selectedStreet.maxY + this.selectedStreet.minY) / 2,
						(byte) 0
				);
				((NavCanvas) this.screenStack.peek()).reloadProvider();
				((NavCanvas) this.screenStack.peek()).setPosition(center);
				this.display.callSerially((Screen) this.screenStack.peek());
				this.routeReady = false;
			}
		}

	}

	/**
	 * Proceeds only when the calculator moves from state 2 to 5, so a result is applied once. The
	 * calculator ends in state 0 after success or an empty result, and in state 4 when anything
	 * throws.
	 */
	public final void applyRoute() {
		RouteCalculator calculator;
		RouteNode result = (calculator = RouteCalculator.getInstance()).result;

		try {
			if (!calculator.transition(2, 5)) {
				return;
			}

			this.calculatedRoute = result;
			if (result != null) {
				RouteNode node = result;
				RouteNode previous = null;

				// For a parent chain R→A→B, this gives R→null, A→R, B→A, leaves lastVisitedNode at
				// B and previous at B.
				for (this.routeNodeQueue = new LongTree(); node != null; node = node.parent) {
					this.lastVisitedNode = node;
					if (node.nodeId == 2298254836518857L) {
						System.out.println(
								new StringBuffer().append("shortest distance for ").append(node.nodeId).append(" : ").append(node.cost).toString()
						);
					}

					this.routeNodeQueue.put(node.nodeId, previous);
					previous = node;
				}

				this.lastVisitedNode.fixCosts(this.routeNodeQueue);
				if (AppConfig.routeDebug) {
					Log.log("finished route calculation");
					Log.log(new StringBuffer().append("distance :  ").append(result.cost).toString());
				}

				node = result;
				previous = null;

				// The link map is built again after fixCosts has run, and this copy is the one
				// that buildInstructions and markSegmentActions receive.
				for (this.routeNodeQueue = new LongTree(); node != null; node = node.parent) {
					this.lastVisitedNode = node;
					if (node.nodeId == 2298254836518857L) {
						System.out.println(
								new StringBuffer().append("shortest distance for ").append(node.nodeId).append(" : ").append(node.cost).toString()
						);
					}

					this.routeNodeQueue.put(node.nodeId, previous);
					previous = node;
				}

				// Must be new before buildInstructions, which stores the actions, and before
				// markSegmentActions receives it.
				this.routeNodeMap = new LongTree();
				this.buildInstructions(result);
				result.markSegmentActions(this.routeNodeMap, this.tileManager, false, this.routeOrigin, this.routeEndWayId, this.routeProfile, this.routeNodeQueue);
				// previous now holds the far end of the chain (B in the example above).
				this.lastRouteNode = previous;
				this.routeApplied = true;
			} else {
				System.out.println("No Route found !");
			}

			if (AppConfig.routeDebug) {
				Log.log("Calculation done, applied to map");
			}

			calculator.setState(0);
		} catch (Exception ex) {
			System.out.println("Failure in applying route after calculation");
			ex.printStackTrace();
			System.out.println(ex.getMessage());
			calculator.setState(4);
		}

	}

	/**
	 * Loads the tiles that the route crosses into a temporary low-memory TileManager, creates
	 * actions for the nodes when routeOrigin is set, then turns raw costs into cumulative distance
	 * and time. Any exception is printed and leaves the instructions partly built.
	 */
	private void buildInstructions(RouteNode route) {
		if (route == null) {
			return;
		}
		try {
			IntTree cells = new IntTree();

			// Keyed by tile key, so several nodes in the same tile add a single entry.
			for (RouteNode node = route; node != null; node = node.parent) {
				int cell = TileMath.tileKey(node.getX(), node.getY());
				cells.put(cell, new Integer(cell));
			}

			TrackListener listener;
			(listener = new TrackListener(this)).routes = this.routeNodeQueue;
			listener.tileManager = new TileManager();
			listener.tileManager.lowMemory = true;
			new RecordIndex().fetchByTree(new TileSet(), AppConfig.getIndexFile(), cells, 0, 1, listener);
			ExitAnnouncer action = null;

			// Each newly computed action's next points to the previous node's action, so the
			// actions form a linked chain. getAction then reads the stored action, and
			// computeAction runs again when none is stored.
			for (RouteNode node = route; node != null; node = node.parent) {
				if (listener.tileManager.getNode(node.nodeId) == null) {
					System.out.println(new StringBuffer().append("Did not find node ").append(node.nodeId).append(" in result set").toString());
				}

				ExitAnnouncer previousAction = action;
				if (this.routeOrigin != null) {
					ExitAnnouncer created;
					(created = node.computeAction(this.routeNodeMap, listener.tileManager, this.routeNodeQueue, this.routeOrigin)).next = previousAction;
					if ((action = node.getAction(this.routeNodeMap)) == null) {
						action = node.computeAction(this.routeNodeMap, listener.tileManager, this.routeNodeQueue, this.routeOrigin);
					} else if (action.route == null) {
						System.out.println(new StringBuffer().append("With null reference ! ").append(node.nodeId).toString());
					}
				}
			}

			long elapsed = 0L;
			long convertedTotal = 0L;
			long previousCost = 0L;

			// turn the accumulated route costs into cumulative travel values per node
			for (RouteNode node = this.lastVisitedNode.loadParent(this.routeNodeQueue); node != null; node = node.loadParent(this.routeNodeQueue)) {
				long cost = node.cost;
				int level = node.getLevel();
				long step;
				if (AppConfig.routeMode == 0) {
					// Subtraction binds tighter than the shift, so the cost difference is
					// multiplied by 256. Example: a difference of 10 gives 2560, and a divisor of
					// 4 × 8 = 32 gives a step of 80. Car mode divides by the class cost, the other
					// modes by the mode factor. A zero divisor throws ArithmeticException, which
					// is caught below.
					step = (cost - previousCost << 8)
							/ (AppConfig.classCosts[level] * AppConfig.classFactors[AppConfig.routeMode][level]);
					convertedTotal += CacheFiles.getTravelTime(step, level);
				} else {
					step = (cost - previousCost << 8)
							/ (AppConfig.modeFactors[AppConfig.routeMode] * AppConfig.classFactors[AppConfig.routeMode][level]);
					convertedTotal += CacheFiles.getTravelTime(step, level);
				}

				elapsed += step;
				// Must read the raw cost before node.cost is overwritten with the cumulative
				// value, or the next difference would mix raw and converted units.
				previousCost = node.cost;
				node.cost = (int) elapsed;
				ExitAnnouncer nodeAction;
				// The action gets the cumulative converted distance and time; a node without an
				// action is only reported.
				if ((nodeAction = node.getAction(this.routeNodeMap)) != null) {
					nodeAction.distance = (int) elapsed;
					nodeAction.time = (int) convertedTotal;
				} else {
					System.out.println(new StringBuffer().append("Missing locaction for node ").append(node.nodeId).toString());
				}
			}

			// Drops the temporary tile manager so it is not kept with the listener.
			listener.tileManager = null;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Exception creating instructions : ").append(ex.getMessage()).toString());
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * markSegmentActions with true runs first, while routeNodeMap, routeOrigin and the other old
	 * parameters are still set. startNodeId, targetWayId and routeProfile are not reset here.
	 */
	public final void clearRoute() {
		if (this.calculatedRoute != null) {
			this.calculatedRoute.markSegmentActions(this.routeNodeMap, this.tileManager, true, this.routeOrigin, this.routeEndWayId, this.routeProfile, this.routeNodeQueue);
		}

		this.nextActionDistance = 0;
		this.routeReady = false;
		this.routeNodeMap = null;
		this.lastRouteNode = null;
		this.routeNodeQueue = null;
		this.lastVisitedNode = null;
		this.calculatedRoute = null;
		this.destination = null;
		this.routeEndPosition = null;
		this.routeOrigin = null;
		this.routeEndWayId = Integer.MIN_VALUE;
	}

	/**
	 * Validates destination, current segment and start node, setting errorCode and calculator
	 * state 4 on the first failure. It then claims the calculator by moving it from state 0, 2 or
	 * 4 into 1 and runs it on a new thread. If no transition succeeds, it only prints and returns.
	 */
	public final void startRouteCalc() {
		if (this.destination == null) {
			return;
		}

		RouteCalculator calculator = RouteCalculator.getInstance();
		if (this.destination != null) {
			this.routeEndPosition = this.destination.getPosition();
		}

		if (this.currentSegment == null) {
			this.errorCode = 7;
			calculator.setState(4);
			this.targetWayId = Integer.MIN_VALUE;
			return;
		}

		byte routeType = this.currentSegment.street.routeType;
		int profile = this.travelDirection;
		int index = this.currentSegment.index;
		MapPoint origin;
		if (this.travelDirection == 1) {
			origin = new MapPoint(this.currentSegment.startNode);
		} else {
			origin = new MapPoint(this.currentSegment.endNode);
		}

		int wayId = this.currentSegment.street.wayId;
		if (this.currentSegment.street != null) {
			this.targetWayId = this.currentSegment.street.wayId;
		}

		if (this.startNodeId == Long.MIN_VALUE) {
			MapPoint startNode;
			// fall back to the opposite direction when no start node is found
			if ((startNode = this.tileManager.findTileForce(this.travelDirection, wayId, index)) == null
					&& (routeType == 0 || this.travelDirection == 0 || routeType == 1 || this.travelDirection == 1)
					&& (startNode = this.tileManager.findTileForce(this.travelDirection ^ 1, wayId, index)) != null) {
				// Example: no start node for travelDirection 1, so 1 ^ 1 = 0 is tried, and on
				// success 0 becomes the profile.
				profile = this.travelDirection ^ 1;
			}

			if (startNode != null) {
				this.startNodeId = startNode.key();
			}
		}

		if (this.startNodeId == Long.MIN_VALUE) {
			this.errorCode = 10;
			calculator.setState(4);
			return;
		}

		this.errorCode = 0;
		if (!calculator.transition(0, 1) && !calculator.transition(2, 1) && !calculator.transition(4, 1)) {
			System.out.println("Can't start recalculation");
			return;
		}

		// Unmarks the previous route with its old origin, way id and profile, so this must happen
		// before those fields are overwritten below.
		if (this.calculatedRoute != null) {
			this.calculatedRoute.markSegmentActions(this.routeNodeMap, this.tileManager, true, this.routeOrigin, this.routeEndWayId, this.routeProfile, this.routeNodeQueue);
		}

		this.routeOrigin = origin;
		this.routeEndWayId = wayId;
		this.routeProfile = profile;
		if (this.startNodeId == Long.MIN_VALUE) {
			this.errorCode = 7;
			calculator.transition(2, 5);
			return;
		}

		if (this.destination == null) {
			this.errorCode = 8;
			calculator.transition(2, 5);
			return;
		}

		// The stack top must be a NavCanvas here; the advanceFlow callers pop their flow screen
		// first.
		NavCanvas canvas = (NavCanvas) this.screenStack.peek();
		if (this.destination != null) {
			calculator.configure(this, canvas, this.startNodeId, this.destination.getPosition().key(), this.destination.wayId);
			this.routeEndPosition = this.destination.getPosition();
		}

		(new Thread(calculator)).start();
	}

	/**
	 * Marks the current route's actions again with the stored parameters; does nothing when no
	 * route is applied.
	 */
	public final void refreshRoute() {
		if (this.calculatedRoute != null) {
			this.calculatedRoute.markSegmentActions(this.routeNodeMap, this.tileManager, false, this.routeOrigin, this.routeEndWayId, this.routeProfile, this.routeNodeQueue);
		}

	}

	/**
	 * Pushes a MenuScreen showing menu 0 with its first entry selected and puts flow 3 at step 1.
	 */
	public final void showMenu(int menuId) {
		this.flowState = 3;
		this.flowSubState = 1;
		MenuScreen menu;
		(menu = new MenuScreen()).setMenu(0);
		menu.selected = 0;
		this.currentScreen = menu;
		this.screenStack.push(this.currentScreen);
		this.currentScreen.init(this.display, this);
		this.display.callSerially(this.currentScreen);
	}

	/**
	 * Pushes a MessageScreen for the URL on top of the current screen without popping it, so
	 * goBack returns there; the download flag is stored as remote.
	 */
	public final void openArticle(String url, boolean download) {
		MessageScreen messageScreen;
		(messageScreen = new MessageScreen()).url = url;
		messageScreen.remote = download;
		this.currentScreen = messageScreen;
		this.screenStack.push(this.currentScreen);
		this.currentScreen.init(this.display, this);
		this.display.callSerially(this.currentScreen);
	}

	/** Opens the camera for a picture waypoint with the name and comment of a note */
	public final void addPicture(String name, String comment) {
		// handleCommand("picture") leaves a CameraCanvas in currentScreen, which makes the casts
		// below hold. The name and comment are set after the screen has been queued with
		// callSerially.
		this.handleCommand("picture");
		((CameraCanvas) this.currentScreen).name = name;
		((CameraCanvas) this.currentScreen).comment = comment;
	}

	/**
	 * Dismisses and pops the top screen, then queues the one below it for display.
	 */
	public final void goBack() {
		this.currentScreen.dismiss();
		this.screenStack.pop();
		this.display.callSerially((Runnable) this.screenStack.peek());
	}
}
