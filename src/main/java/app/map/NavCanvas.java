/*
 * Holds the state of the map screen and turns each location fix into trace storage, street
 * matching, route guidance and a repaint. LocationHandler starts a MapDrawTask thread for each
 * fix; that thread calls onFix, which stores the fix and follows the heading, and then
 * updateLocation, unless the map is locked. updateLocation claims the busy flag and then the
 * drawing lock, both guarded by this object's monitor, so only one update proceeds at a time and a
 * GPS fix arriving meanwhile is dropped. start must run before run, setProvider or reloadProvider,
 * and run creates the canvas that setPosition, setProvider and onGpsStatus use.
 */
package app.map;

import app.gps.nmea.QualifiedGpsCoordinates;
import app.gps.nmea.GpsCoordinates;
import app.gps.nmea.GpsProvider;
import app.gps.nmea.ManualLocationProvider;
import app.gps.track.MapPoint;
import app.gps.track.Segment;
import app.gps.track.TileManager;
import app.geo.MapView;
import app.route.ExitAnnouncer;
import app.route.RouteCalculator;
import app.route.RouteNode;
import app.ui.NavigationController;
import app.ui.Screen;
import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.LongTree;
import app.util.Log;
import app.util.Slot;
import app.util.TraceFiles;
import math.fixed.FixedMath;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import wt.WeTravelMain;

/**
 * This is the navigation application state.
 *
 */
public final class NavCanvas implements Screen, Runnable {
	
	public boolean ready = false;

    /** whether this screen is visible */
    private boolean visible = false;

    /** indicates whether this screen is enabled */
    private boolean enabled = true;

    /** parent MIDlet */
    private WeTravelMain midlet;

    /** source of location updates */
    private GpsProvider provider;

    /** handler of location updates */
    private LocationHandler locationHandler;

    /** built-in manual location provider */
    public ManualLocationProvider manualProvider = new ManualLocationProvider();

    /**
     * Only read and written through the static getManualCoordinates and setManualCoordinates
     * accessors.
     */
    private QualifiedGpsCoordinates manualCoordinates = null;
    
    /**
     * Position used by the current location update
     */
    MapPoint currentPosition = null;
    /**
     * Manually set position, consumed by the next location update
     */
    public MapPoint pendingPosition = null;
    

    /** graphics canvas */
    private MapCanvas canvas = null;

    /** links with device screen */
    private Display display = null;

    /** status information */
    public String statusText = null;

    /** indicates whether the map is locked by the drawing thread */
    private boolean locked = false;

    /** route calculation status shown on the canvas */
    int routeStatus = -1;

    int lastGpsStatus = -1;

    /** state of navigation */
    NavigationController navState;

    int pressX = -1;

    /** speed of the location update being handled, fixed point m/s: picks the map scale */
    public long updateSpeed;

    /** speed of the last GPS fix, fixed point m/s */
    public long gpsSpeed = FixedMath.fromInt(0L);

    /** indicates whether drawing thread is active */
    private boolean busy = false;

    static int statusRowHeight = -1;
    static int statusRows = 3;
    static int statusTextOffset = 5;

    /** 
     * previously received position, used to follow the movement direction
     */
    private MapPoint lastPosition = null;

    /** bearing of the last significant movement */
    private int heading = 90;
	
	/**
	 * Last received location
	 */
	private static GpsCoordinates lastFix;

	/**
	 * speed of the last received location
	 */
	private static long lastFixSpeed;
        
    /** time of the last manual move of the position, in millis */
    private long lastManualMoveTime = Long.MIN_VALUE;

	/**
	 * pixels of the bullets image
	 */
	private int[] bulletPixels;
	
	/**
	 * Taken from the bullets image by start or loadBullets; they stay 0 if the image cannot be
	 * loaded.
	 */
	private int bulletHeight;
	private int bulletWidth;

	/**
	 * Allocated by start only, with bulletWidth / bulletScale * bulletHeight entries; e.g. a 32 by
	 * 16 image with scale 4 gives 8 * 16 = 128 entries.
	 */
	int[] bulletColors;
	
	/**
	 * divisor applied to the bullets image width
	 */
	private static int bulletScale = 4;
	
	/**
	 * Static, so the size is shared by every instance and is set through setLabelFontSize.
	 */
	private static int labelFontSize;
	
	/**
	 * The three label widths stay -1 until their static setters are called.
	 */
	private static int speedLabelWidth = -1;
	private static int timeLabelWidth = -1;
	private static int distanceLabelWidth = -1;

	/** image of flag */
	private Image flagImage = null;
		
	/**
	 * the (at most four) streets labelled on the map, heaviest first
	 */
	private Slot[] labelSlots = new Slot[4];
	private int minLabelWeight = 0;
	
	/**
	 * Set when the drawing thread ran out of memory
	 */
	private boolean outOfMemory = false;

	/**
	 * Dropped by resetViews, invalidated by clearViews and exchanged through the static view
	 * accessors.
	 */
	private MapView zoomOutView;
	private MapView detailView;

	/**
	 * A value of -1 means no zoom-out; updateLocation resets it to -1 for fixes whose status is
	 * not 2, skips the segment search when it is 0 or more, and skips POI and tile loading when it
	 * is above 0.
	 */
	public short zoomOutLevel = -1;
	public short detailLevel = -1;
	public short lastDetailLevel = 21;

	/**
	 * Invalidates whichever views exist and keeps the references, unlike resetViews, which drops
	 * them.
	 */
	public final void clearViews(boolean force) {
		if (zoomOutView != null) zoomOutView.invalidate();
		if (detailView != null) detailView.invalidate();
		
	}

	/**
	 * After this, the view getters return null until the setters supply new views, and the levels
	 * return to their start values.
	 */
	public final void resetViews() {
		zoomOutView = null;
		detailView = null;
		this.lastDetailLevel = 21;
		this.detailLevel = -1;
		this.zoomOutLevel = -1;
	}
	/**
	 * Both accessors use this object's monitor, the same one as tryBeginUpdate, so a clear can
	 * never interleave with a check-and-set.
	 */
	private synchronized void setBusy(boolean busy) { this.busy = busy;}
	private synchronized boolean isBusy() {return busy;}
	

	/**
	 * Sets a manual position, drawn on the next location update.
	 * @param loc
	 */
	public final void setPosition(MapPoint loc) {
		// Clearing lastPosition makes the next onFix take its fix as the new reference without the
		// bearing check.
		this.lastPosition = null;
		// The next updateLocation uses this point instead of the fix coordinates, and waits for a
		// busy update instead of skipping.
		this.pendingPosition = loc;
		this.canvas.updateLocation(loc);
	}
	
	/**
	 * Null after setPosition or reloadProvider, and until the first traced fix arrives.
	 */
	public final MapPoint getPosition() {
		return this.lastPosition;
	}
	
    
	/**
	 * Check-and-set under the monitor: only the caller that flips busy from false to true gets
	 * true, and that caller must clear it again.
	 */
	private synchronized boolean tryBeginUpdate() {
		if (!this.busy) { busy = true; return true; }
		else return false;
	}
	
	/**
	 * Waits up to about 10 seconds for the drawing thread to become free.
	 */
	private boolean waitForUpdate() {
		// Polls every 100 ms and gives up when the counter passes 100, i.e. after about 101 sleeps
		// or 10 seconds; an interrupted sleep skips the increment and so does not count.
		int c = 0;
		while (true) {
			if (tryBeginUpdate()) return true;
			try { Thread.sleep(100); if (++c > 100) {return false;} }
			catch (Exception e) {}
		}
	}
	
	public final void startDrawThread() {
		// Redraws the last stored fix; the timestamp Integer.MIN_VALUE makes the task skip onFix,
		// so no track point is added.
		MapDrawTask dt = new MapDrawTask(this, this, lastFix, 
				lastFixSpeed, Integer.MIN_VALUE);
		// The monitor is taken before the thread starts, so the task cannot enter its own
		// synchronized block and notify until wait has released the monitor; without this the
		// notify could come first and wait would block.
		synchronized (dt) {
			// Start thread to draw the last location
			new Thread(dt).start();
			try {
				// Returns once the task has notified in its finally block; any exception here is
				// swallowed.
				dt.wait();
			} catch (Exception e) {}
		}
		
	}

    /**
     * Handle new location fix (for trace storage)
     */
    public final synchronized void onFix(GpsCoordinates fix, 
    		long speed, long timestamp) {
    	// A null fix is ignored before lastFix is touched, so the last non-null fix stays stored.
    	if (fix == null) return;
    	MapPoint curPt = new MapPoint(fix.getLongitude(), fix.getLatitude());
    	// Static, so the fix is shared by every instance; startDrawThread redraws it.
    	lastFix = fix; 
    	lastFixSpeed = speed;
    	// Fixes with status 2, which updateLocation handles as manual positions, are stored but
    	// not traced or used for heading unless gpsType is 2.
    	if (fix.status == 2 && 
    			AppConfig.gpsType != 2) {
	    	return;
    	}
    	// Altitude is converted from fixed point to an int before being stored with the point.
    	TraceFiles.addTrackPoint(curPt, (int) FixedMath.toInt(
    			fix.getAltitude()), timestamp);
    	// The first traced fix after a reset only seeds the reference point.
    	if (lastPosition == null) { lastPosition = curPt; return; }

		short bearing;
		// if gps moved
		if (lastPosition.distanceTo(curPt) > 15) {
			// A move of more than 15 distance units is treated as real movement and sets the
			// heading to the bearing from the old reference.
			this.heading = lastPosition.bearingTo(curPt);
		} 
		else {
			bearing =  lastPosition.bearingTo(curPt);
			// For a short move the bearing is compared with the heading; a normalized difference
			// of 5 accepts the point, while 50 rejects it and keeps the old reference.
			int deltaDir = CacheFiles.normalizeDegrees(
					heading - bearing);
			// heading changed without real movement: keep the last position
			if (deltaDir >= 10 && deltaDir <= 350) return;
		}
    	// The accepted point becomes the reference for the next bearing.
    	lastPosition = curPt;
    }

    /**
     * Loads the bullets image.
     */
	public final void loadBullets(Display display,
			NavigationController controller) {
				
		// Resets the status text and reloads the bullet pixels; unlike start it does not allocate
		// bulletColors, and a load failure leaves the old values.
		this.statusText = "";
		
		try {
			Image bullets = CacheFiles.loadImage("/Images/bullets.png");
			this.bulletPixels = new int[bullets.getHeight() * bullets.getWidth()];
			// getRGB fills the array row by row, using the image width as scan length.
			bullets.getRGB(this.bulletPixels, 0, bullets.getWidth(), 0, 0, 
					bullets.getWidth(), bullets.getHeight());
			this.bulletHeight = bullets.getHeight();
			this.bulletWidth = bullets.getWidth();
		} catch (Exception e) {}
	}

    /**
     * Marks this screen as not visible.
     */
	public final void hideStatus() {
		// While not visible, updateLocation returns at once and onGpsStatus ignores status
		// changes.
		this.visible = false;
	}

	public final void repaintCanvas() {
		// Does nothing before run has created the canvas.
		if (this.canvas != null) ((Canvas) this.canvas).repaint();
	}
	
    /**
     * Constructor of this class.
     * 
     * @param midlet  MIDlet
     */
    public NavCanvas(WeTravelMain midlet) {
		super();
		System.out.println("in navapp constructor");
        // Only the MIDlet is stored; display, navigation state and provider are set up later by
        // start.
        this.midlet = midlet;
    }
    
	private NavCanvas() {}

	/** The map screen is set up by start and shown by run. */
	public final void init(Display display, NavigationController controller) {}

	public final void dismiss() {}
    
    /**
     * Checks whether the map is locked by the drawing thread.
     * 
     * @return <code>true</code> if locked, <code>false</code> otherwise
     */
    public final synchronized boolean isLocked() {
        // MapDrawTask reads this before calling updateLocation, which skips a locked map.
        return this.locked;
    }

    /**
     * Locks the map for drawing by the GPS-event thread.
     * 
     * @return <code>true</code> if the lock was obtained,  
     * <code>false</code> otherwise
     */
    private synchronized boolean tryLock() {
        // Check-and-set under the monitor, so only one updateLocation holds the lock.
        if (!this.locked) {
            this.locked = true;
            return true;
        }
        return false;
    }

    /**
     * Releases the lock of the GPS-event thread.
     */
    private synchronized void unlock() {
        this.locked = false;
    }

    /**
     * Initializes the navigation state, the built-in location provider
     * and the images.
     * 
     * @param midlet  parent MIDlet
     */
    public final void start(MIDlet midlet) {
		// The display must exist before navState, which receives it below.
		this.display = Display.getDisplay(midlet);
        this.navState = new NavigationController(this);
		this.navState.midlet = midlet;
		// Null when the MIDlet has no such application property.
		AppConfig.uploadUrl = midlet.getAppProperty("WeTravel-Upload-URL");
		this.locationHandler = new LocationHandler(this, this);
		// The manual provider gets the handler first, so manual positions reach the drawing path
		// before any other provider is installed.
		this.manualProvider.setListener(this.locationHandler, 
				-1, -1, -1);
        
        this.navState.display = this.display;
		this.statusText = "";
		
		try {
			// On failure the flag image stays null.
			this.flagImage = CacheFiles.loadImage("/Images/Chequered_flag.png");
		} catch (Exception e) {}
		try {
			Image bullets = CacheFiles.loadImage("/Images/bullets.png");
			this.bulletPixels = new int[bullets.getHeight() * bullets.getWidth()];
			bullets.getRGB(this.bulletPixels, 0, bullets.getWidth(), 0, 0,
					bullets.getWidth(), bullets.getHeight());
			this.bulletHeight = bullets.getHeight();
			this.bulletWidth = bullets.getWidth();
			// Integer division by bulletScale; a width below the scale gives an empty array.
			this.bulletColors = new int[
			     		bulletWidth / bulletScale * bulletHeight];
		} catch (Exception e) {}
	}
    
    /**
     * Creates the map canvas if needed and shows it.
     */
    public final void run() {
        // Created once and reused on each later showing.
        if (this.canvas == null) {
            this.canvas = new MapCanvas(this, this);
        }
        this.visible = true;
        this.display.setCurrent(this.canvas);
    }

    /**
     * Installs provider and restarts location listening process/thread
     */
    public final synchronized void 
    		setProvider(final GpsProvider provider) {
    	// The repaint needs the canvas, so run must have been called first.
    	this.installProvider(provider);
		((Canvas) this.canvas).repaint();
    }

    private synchronized void 
    		installProvider(final GpsProvider provider) {
		if (AppConfig.debugLog)
			Log.log("New location provider created, installing handler");
		
		// The manual provider is never stopped, since it is kept as the fallback.
		if (this.provider != null && this.provider != this.manualProvider) 
			this.provider.stop();
		
		// A null provider falls back to the manual provider and sets the GPS state to 1.
		if (provider == null) {
			this.provider = this.manualProvider;
			if (AppConfig.debugLog)
				Log.log("Mock provider fixed, given provider was null");
			this.navState.gpsState = 1;
		}
		else {
			this.provider = provider;
		}
		// A new handler is created on every install and attached to the chosen provider.
		this.locationHandler = new LocationHandler(this, this);
        this.provider.setListener(this.locationHandler, -1, -1, -1);
        this.midlet.clearProviders(); 
    }


	public final synchronized void reloadProvider() {
		// reset position and route state before selecting a provider
		this.lastPosition = null;
		// With no current segment, the next update searches all loaded tiles again; the null
		// lastPosition makes the next fix seed the heading reference.
		this.navState.currentSegment = null;
		this.navState.currentStreet = null;
		this.navState.travelDirection = 0;
		this.statusText = "";
		this.midlet.selectProvider(this.navState, this);
	}

	public final void hideCanvas() {
		this.visible = false;
	}

	private void checkLights() {
    	// When backlight support is 0 and the backlight option is on, each handled update sets
    	// light 0 to level 100 through DeviceControl.
    	if (this.navState.backlightSupport == 0 && AppConfig.backlight) {
    		CacheFiles.isFlagSet(AppConfig.settingsFlags, 19);
    		DeviceControl.setLights(0, 100);
    	}
	}

	/**
	 * These static accessors take the instance as argument and give the other classes of the
	 * package access to private state.
	 */
	static QualifiedGpsCoordinates getManualCoordinates(NavCanvas form) {
		return form.manualCoordinates;
	}

	static boolean isEnabled(NavCanvas form) {
		return form.enabled;
	}

	static int getSpeedLabelWidth() {
		return speedLabelWidth;
	}

	static void setLabelFontSize(int size) {
		labelFontSize = size;
	}

	static int getLabelFontSize() {
		return labelFontSize;
	}

	static void setSpeedLabelWidth(int width) {
		speedLabelWidth = width;
	}

	static void setTimeLabelWidth(int width) {
		timeLabelWidth = width;
	}

	static void setDistanceLabelWidth(int width) {
		distanceLabelWidth = width;
	}

	/**
	 * Goes through the synchronized isBusy, so it sees the flag under the monitor.
	 */
	static boolean isDrawBusy(NavCanvas form) {
		return form.isBusy();
	}

	static void setManualCoordinates(NavCanvas form, QualifiedGpsCoordinates manualCoordinates) {
		form.manualCoordinates = manualCoordinates;
	}

	static MapView getDetailView(NavCanvas form) {
		return form.detailView;
	}

	static MapView getZoomOutView(NavCanvas form) {
		return form.zoomOutView;
	}

	static void setZoomOutView(NavCanvas form, MapView view) {
		form.zoomOutView = view;
	}

	static void setDetailView(NavCanvas form, MapView view) {
		form.detailView = view;
	}

	/**
	 * Same contract as tryBeginUpdate: a true result obliges the caller to clear busy later.
	 */
	static boolean beginUpdate(NavCanvas form) {
		return form.tryBeginUpdate();
	}

	static void setMinLabelWeight(NavCanvas form, int weight) {
		form.minLabelWeight = weight;
	}

	static Slot[] getLabelSlots(NavCanvas form) {
		return form.labelSlots;
	}

	static int getMinLabelWeight(NavCanvas form) {
		return form.minLabelWeight;
	}

	static Image getFlagImage(NavCanvas form) {
		return form.flagImage;
	}

	static int[] getBulletPixels(NavCanvas form) {
		return form.bulletPixels;
	}

	static int getBulletWidth(NavCanvas form) {
		return form.bulletWidth;
	}

	static int getBulletHeight(NavCanvas form) {
		return form.bulletHeight;
	}

	static int getBulletScale() {
		return bulletScale;
	}

	static int getTimeLabelWidth() {
		return timeLabelWidth;
	}

	static int getDistanceLabelWidth() {
		return distanceLabelWidth;
	}

	static int getHeading(NavCanvas form) {
		return form.heading;
	}

	static void clearBusy(NavCanvas form, boolean busy) {
		// Always clears busy whatever the second argument; MapDrawTask calls this in its finally
		// block, so the flag is cleared after each run.
		form.setBusy(false);
	}

	static void setLastManualMoveTime(NavCanvas form, long time) {
		form.lastManualMoveTime = time;
	}

	/**
	 * Set by MapDrawTask after an out-of-memory error; LocationHandler reads it, resets it,
	 * flushes the tiles and restarts the task.
	 */
	static boolean isOutOfMemory(NavCanvas form) {
		return form.outOfMemory;
	}

	static void setOutOfMemory(NavCanvas form, boolean outOfMemory) {
		form.outOfMemory = outOfMemory;
	}
	
	static void onGpsStatus(NavCanvas form, int status) {
		// Statuses 1 to 3 are copied into the navigation state; other values only trigger the
		// repaint, and nothing happens while hidden.
		if (form.visible) {
			if (AppConfig.debugLog)
				Log.log("Main GPS Status update to " + status);

			if (status == 1)
				form.navState.gpsState = 1;
			
			if (status == 2)
				form.navState.gpsState = 2;
			
			if (status == 3)
				form.navState.gpsState = 3;
			
			((Canvas) form.canvas).repaint();
			
		}
	}
	
	/**
	 * Handles a location update: matches the position to a segment,
	 * updates the route state and announcements, and repaints the map.
	 */
	static void updateLocation(NavCanvas me, 
			GpsCoordinates fix, long speed) {
		
		boolean searchSegment = true;
		boolean holdPosition = false;
		RouteCalculator mCalc = null; 
		
		if (fix.status == 2 && 
				AppConfig.gpsType != 2) {
			// A manual move opens a 7.5 s window: with a move at 1000 ms, a GPS fix at 5000 ms is
			// ignored and one at 8500 ms is handled.
			me.lastManualMoveTime = System.currentTimeMillis();
			searchSegment = false;
		}
		else {
			// Only GPS fixes update the shown speed; unless gpsType is 2 they also end any
			// zoom-out.
			me.gpsSpeed = speed;
			if (AppConfig.gpsType != 2) me.zoomOutLevel = -1;
		}
		// manual positions are handled at once, GPS fixes only 7.5 s after the last manual move
		if (fix.status == 2 || 
				System.currentTimeMillis() >= me.lastManualMoveTime + 7500L) {
			if (fix.status != 2)
				me.zoomOutLevel = -1;
			// A zoom-out, possible only for status 2 fixes here, suppresses the segment search.
			if (me.zoomOutLevel >= 0) searchSegment = false;
			if (AppConfig.debugLog)
				Log.log("Entering main location update");
			if (!me.visible) {
				if (AppConfig.debugLog)
					Log.log("Window not visible - skipping frame");
				// Returns before claiming busy, so there is nothing to release.
				return;
			}
			if (me.pendingPosition != null) {
				// A pending manual position waits up to about 10 s for the previous update; a GPS
				// fix is dropped at once.
				if (!me.waitForUpdate()) return;
			}
			else if (!me.tryBeginUpdate()) {
				if (AppConfig.debugTrace)
					Log.log("Previous draw still active - skiping coordiante");
				return;
			}
			try {
		    	me.checkLights();
		    	if (!me.tryLock()) { 
		    		// The busy flag was just set, so it must be cleared on this early return.
		    		me.setBusy(false);
		    		return; 
		    	}

	    		me.updateSpeed = speed;
	    		       
				long longitude = fix.getLongitude();
				long latitude = fix.getLatitude();
				
				if (me.pendingPosition == null) {
				    me.currentPosition = new MapPoint(longitude, latitude);
				}
				else {
					// The pending position is used once and then cleared.
					me.currentPosition = me.pendingPosition;
					me.pendingPosition = null;
				}

				// The zoom step is derived from the speed bucket of the fix speed.
				int step = CacheFiles.getZoomLevel(
						CacheFiles.getSpeedBucket(me.updateSpeed));
				if (me.zoomOutLevel > 0) holdPosition = true;
				if (!holdPosition) {
					me.navState.poiLoader.load(me.currentPosition);
				}

				boolean onCurrentTile = true;
				if (me.navState.currentSegment != null 
						&&
						me.navState.currentSegment.startNode.tileKey() != 
			    		me.currentPosition.tileKey()
			    		&& me.navState.currentSegment.endNode.tileKey() != 
			    		me.currentPosition.tileKey()) {
					// Off the current tile means neither end node of the current segment shares
					// the position's tile key.
					onCurrentTile = false;
				}
				if (!holdPosition) {
					me.navState.tileManager.loadTile(me.currentPosition, onCurrentTile);
					// The tile is created with the current street's way id, or -1 when there is no
					// segment.
					if (me.navState.currentSegment != null) 
						me.navState.tileManager.createTile(me.currentPosition, 
							me.navState.currentSegment.street.wayId, -1);
					else me.navState.tileManager.createTile(me.currentPosition, 
						 -1, -1);
				}
				if (!holdPosition) {
					me.navState.tileManager.update(me.currentPosition, step, false);
				}

				if (searchSegment) {
					Segment selected;
					if (me.navState.currentSegment == null) {
						// Without a current segment, all loaded tiles are searched within 300
						// units using heading and the restrictions of the route mode.
						selected = me.navState.tileManager.findClosestSegmentLoaded(
								me.currentPosition, 
								me.heading, 
								AppConfig.ignoreRestrictions[AppConfig.routeMode],
								300);
						me.navState.startNodeId = Long.MIN_VALUE;
					}
					else {
						// Nodes near the current segment are tried first (30 units), then a wider
						// set (100 units).
						LongTree candidates = me.navState.currentSegment.collectNodes(30L, true);
						selected = TileManager.findClosestSegment(
								me.currentPosition, 
								candidates,
								me.heading, 
								AppConfig.ignoreRestrictions[AppConfig.routeMode]);
						if (selected == null) {
							// retry with a wider set of nodes
							candidates = me.navState.currentSegment.collectNodes(100L, false);
							selected = TileManager.findClosestSegment(me.currentPosition, candidates,
									me.heading, AppConfig.ignoreRestrictions[AppConfig.routeMode]);
						}
						// drop a match that is too far or turns too much
						if (selected != null
								&& selected.distanceToPoint(me.currentPosition)
								+ selected.angleDiff(me.heading,
										AppConfig.ignoreRestrictions[AppConfig.routeMode]) > 80L) {
							// Example: distance 50 plus angle difference 40 gives 90, above 80, so
							// the match is dropped and the wide search follows; 50 plus 20 keeps
							// it.
							selected = null;
						}
					}
					if (selected == null) selected = me.navState.tileManager.findClosestSegmentLoaded(
							me.currentPosition, 
							me.heading, 
							AppConfig.ignoreRestrictions[AppConfig.routeMode],
							300);
					
					me.navState.startNodeId = Long.MIN_VALUE;
					// The segment may become null here when no search found one.
					me.navState.currentSegment = selected;

					if (selected == null) {
						System.out.println("No current segment !!");
						me.navState.startNodeId = Long.MIN_VALUE;
					}
					else {
						if (me.navState.currentStreet == null) me.navState.currentStreet = me.navState.currentSegment.street;
						else {
							if (me.navState.currentStreet.wayId != me.navState.currentSegment.street.wayId) {
								me.navState.currentStreet = me.navState.currentSegment.street;
								// On a change of street the travel direction is recomputed from
								// the heading.
								me.navState.travelDirection = me.navState.currentSegment.turnDirection(
										me.heading);
								me.navState.startNodeId = Long.MIN_VALUE;
							}
						}
						me.navState.startPosition = new MapPoint(me.currentPosition);
						
						me.navState.currentStreet.loadDetails();
						me.statusText = me.navState.currentStreet.details.getDisplayName();
						if (me.navState.startPosition == null)
							me.navState.startPosition = new MapPoint(me.currentPosition);
						else {
							// A negative turn direction keeps the previous travel direction and
							// start position.
							int startMode = me.navState.currentSegment.turnDirection(me.heading);
							if (startMode >= 0) {
								me.navState.startPosition = new MapPoint(me.currentPosition);
								me.navState.travelDirection = startMode;
							}
						}
					}
				}
				else {
					// Without a search the segment is cleared, which also skips the guidance
					// below.
					me.navState.currentSegment = null;
				}

				mCalc = RouteCalculator.getInstance();
				int calcState = mCalc.getState();
				me.routeStatus = -1;
				
				// In state 4 the route is cancelled when there is no target way or the current
				// street differs; otherwise the origin is taken from the end matching the travel
				// direction.
				if (calcState == 4) {
					me.routeStatus = -10;
					if (me.navState.currentSegment != null && me.navState.currentSegment.street != null) {
						if (me.navState.targetWayId == Integer.MIN_VALUE ||
							me.navState.currentSegment.street.wayId != me.navState.targetWayId) {
							// moved to another street: cancel the route
							mCalc.setState(0);
							me.routeStatus = 0;
						}
						else {
							if (me.navState.currentSegment != null) {
								if (me.navState.travelDirection == 1)
									me.navState.routeOrigin = me.navState.currentSegment.startNode;
								else me.navState.routeOrigin = me.navState.currentSegment.endNode;
								me.navState.routeEndWayId = me.navState.currentSegment.street.wayId;
								me.navState.routeProfile = me.navState.travelDirection;
							}
						}
					}
				}
				
				// State 2 applies the computed route, rereads the state and shows 110; state 1
				// shows the calculator's progress.
				if (calcState == 2) {
					me.navState.tileManager.loadTile(me.currentPosition, true);
					me.navState.applyRoute();
					calcState = mCalc.getState();
					
					me.routeStatus = 110;
				}
				else if (calcState == 1) {
					me.routeStatus = mCalc.getProgress();
				}

				// Guidance runs only with a ready route, state 0 and a matched segment.
				if (me.navState.routeReady && calcState == 0 && me.navState.currentSegment != null) {
					int routeDistance = 0; 
					int routeTime = 0;
					RouteNode startNode = null;

					if (me.navState.currentSegment != null) startNode = me.navState.currentSegment.target;
					
					me.navState.lastRouteNode = startNode;
					if (me.navState.lastRouteNode == null) {
						if (fix.status == 2 && AppConfig.gpsType != 2) {
							me.lastManualMoveTime = System.currentTimeMillis();
						}
						if (fix.status != 2 &&
								System.currentTimeMillis() < me.lastManualMoveTime + 7500L) {
							return;
						}
						if (AppConfig.gpsType != 2 && fix.status != 2 &&
								System.currentTimeMillis() > me.lastManualMoveTime + 7500L) {
							// A GPS fix with gpsType other than 2 starts a new route calculation
							// when the segment has no route target.
							me.navState.startRouteCalc();
							me.routeStatus = 0;
						}
					}
					else {
						// Distance is the segment cost plus the distance from the position, both
						// with the segment's access penalty; the time is derived from it and the
						// road class.
						routeDistance += me.navState.currentSegment.cost(me.navState.currentSegment.accessPenalty);
						routeDistance += me.navState.currentSegment.distanceTo(me.currentPosition,
								me.navState.currentSegment.accessPenalty);
						routeTime = (int) (0L + CacheFiles.getTravelTime(routeDistance,
								me.navState.currentSegment.street.roadClass));

						if (me.navState.travelDirection != me.navState.currentSegment.accessPenalty) {
							// U-turn prompts play once, because routeApplied is then cleared.
							if (me.navState.routeApplied) {
								ExitAnnouncer.play("UTurn.wav");
								ExitAnnouncer.play("TryUTurn.wav");
							}
							me.navState.routeApplied = false;
						}
							
						ExitAnnouncer current = null;
						if (me.navState.currentSegment.target != null) 
							current = me.navState.currentSegment.target.getAction(me.navState.routeNodeMap);
						
						ExitAnnouncer adviceData;
						if (current != null)
							adviceData = current.findSignificant();
						else adviceData = null;
						
						ExitAnnouncer dest = null;
						if (me.navState.calculatedRoute != null)
							dest = me.navState.calculatedRoute.getAction(me.navState.routeNodeMap);
						if (dest == null) System.out.println("No action found for destination - ok ?");
						if (adviceData == null) { 
							System.out.println("no node with action found on current segment" + 
									" - apply problem ?");
						}
						else {
							// Example: routeDistance 120, route cost 5000 and last node cost 3000
							// give 2120 remaining.
							me.navState.remainingDistance = routeDistance + me.navState.calculatedRoute.cost
									- me.navState.lastRouteNode.cost;
							if (dest != null) {
								me.navState.remainingTime = routeTime + dest.time
										- me.navState.lastRouteNode.getAction(me.navState.routeNodeMap).time;
							}
							else {
								me.navState.remainingTime = 0L;
							}
							// Same scheme toward the next action: 120 + 3400 - 3000 gives 520.
							me.navState.nextActionDistance = routeDistance + adviceData.distance
									- me.navState.lastRouteNode.cost;
							// Inside the speed-dependent announce distance an unprompted action is
							// announced, with a following one too if close enough, and action 9
							// clears the route.
							if (me.navState.nextActionDistance < CacheFiles.getAnnounceDistance(
									CacheFiles.getSpeedBucket(speed)) && !adviceData.prompted) {
								if (adviceData.actionCode == 10 && !adviceData.played) {
									adviceData.selectExitFile(me.navState.tileManager);
								}
								adviceData.playExit();
								ExitAnnouncer following;
								if ((following = adviceData.findNext()) != null && adviceData.actionCode != 10
										&& following.distance - adviceData.distance < CacheFiles.getAnnounceDistance(
												CacheFiles.getSpeedBucket(speed))) {
									following.playThen();
								}
								if (adviceData.actionCode == 9) {
									me.navState.clearRoute();
								}
							}
							else if (me.navState.nextActionDistance < CacheFiles.getPreAnnounceDistance(
									CacheFiles.getSpeedBucket(speed)) && !adviceData.played) {
								// Farther out, inside the pre-announce distance, an action not yet
								// played gets its pre-announcement.
								if (adviceData.actionCode == 10) {
									adviceData.selectExitFile(me.navState.tileManager);
								}
								adviceData.playFile();
							}
						}
					}
				}
				// Busy is cleared before the repaint, while the lock stays held until the unlock
				// below.
				me.setBusy(false);
				((Canvas) me.canvas).repaint();
				Thread.yield();
			}
			catch (Exception ex) {
				// Only Exception is caught; an OutOfMemoryError reaches MapDrawTask, which
				// releases the lock and sets the out-of-memory flag.
				System.out.println("Exception in location update handling : " + ex.getMessage());
				ex.printStackTrace();
				me.unlock();
				me.setBusy(false);
			}
			Thread.yield();
			// Runs after normal completion and after a caught exception; a second unlock only sets
			// the flag false again.
			me.unlock();
			if (AppConfig.debugLog)
				Log.log("End of main update routine");
		}
	}

	static void releaseLock(NavCanvas form) {
		// Used by MapDrawTask after an out-of-memory error, since the update could not release the
		// lock itself.
		form.unlock();
	}
}
