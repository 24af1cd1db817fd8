package app.map;

import app.gps.nmea.QualifiedGpsCoordinates;
import app.gps.nmea.GpsFix;
import app.gps.nmea.GpsListener;
import app.ui.AppConfig;
import app.util.Log;

/**
 * Receives location updates and hands each of them to a drawing thread.
 *
 */
final class LocationHandler implements GpsListener {
    /**
     * the map
     */
    private NavCanvas map;
    /**
     * owner
     */
    private NavCanvas owner;

    /**
     * Constructs the handler
     * 
     * @param owner  the owner
     * @param map  the map
     */
    LocationHandler(NavCanvas owner, NavCanvas map) {
    	this.owner = owner;
        this.map = map;
    }

    /**
     * Accepts new location parameters and schedules it for drawing.
     *
     * @param loc   received location parameters
     */
    public final void onFix(GpsFix loc) {
    	
    	if (AppConfig.debugLog)
    		Log.log("Location update received");
    	
    	QualifiedGpsCoordinates coords = loc.getCoordinates();
    	MapDrawTask dt = new MapDrawTask(owner, map, coords, 
    			loc.getSpeed(), loc.getTimestamp());
        // The task's monitor is taken before its thread starts, so run blocks at its own
        // synchronized block until wait releases the monitor; the task's notify cannot come before
        // this thread waits.
        synchronized (dt) {
        	if (AppConfig.debugLog) Log.log("Trying to start draw thread");
        	new Thread(dt).start();
            try {
            	// wait for the drawing thread to complete
                dt.wait();
            } catch (Exception e) {
            	if (AppConfig.debugLog) Log.log("Exception waiting for drawthread completion");
            }
        }
        // MapDrawTask sets this flag on OutOfMemoryError; here the tiles are reset and the same
        // task is run once more, without waiting for it to finish.
        if (NavCanvas.isOutOfMemory(map)) {
        	if (AppConfig.debugLog) Log.log("Draw thread went out of memory");
        	NavCanvas.setOutOfMemory(map, false);
        	// Flush the map
        	map.navState.tileManager.reset();
        	System.out.println("Map flushed !");
        	// restart the thread
        	new Thread(dt).start();
        	if (AppConfig.debugLog) Log.log("Map flushed, drawthread restarted");
        }
    }
    
    /**
     * Forwards GPS status changes to the map.
     */
    public final void onStateChanged(int status) {
    	NavCanvas.onGpsStatus(map, status);
    }
}
