package app.map;

import app.gps.nmea.GpsCoordinates;
import app.ui.AppConfig;
import app.util.Log;

/**
 * Runs the fix handling and the map update for one received location.
 * The creator waits on this object until the run has finished.
 * If drawing runs out of memory, the map is unlocked and flagged so
 * that the caller can flush it and restart the task.
 */
final class MapDrawTask implements Runnable {
	/**
	 * the map
	 */
	private NavCanvas map;
	/**
	 * position
	 */
	private GpsCoordinates fix;
	/**
	 * speed of the fix
	 */
	private long speed;
	/**
	 * fix time - if not Integer.MIN_VALUE, the fix handler is called first
	 */
	private long timestamp;
	/**
	 * owner
	 */
	private NavCanvas owner;
	
    /**
     * The creator is expected to {@link Object#wait wait} on this task
     * until it has run.
     * 
     * @param owner  the owner
     * @param map  the map
     * @param loc  received location
     * @param speed  speed of the fix
     * @param timestamp  fix time
     */
    MapDrawTask(NavCanvas owner, NavCanvas map, GpsCoordinates loc, long speed, long timestamp) {
    	
    	this.owner = owner;
        this.map = map;
        this.fix = loc;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    /**
     * Executes map drawing operation on the received location object.
     */
    public final void run() {
    	if (AppConfig.debugLog)
    		Log.log("draw thread run");
        synchronized (this) {
        	try {
	            // startDrawThread passes Integer.MIN_VALUE to redraw the last fix without adding
	            // another trace point.
	            if (timestamp != Integer.MIN_VALUE)
	            	map.onFix(fix, speed, timestamp);
	            if (!map.isLocked()) NavCanvas.updateLocation(map, fix, speed);
        	}
        	catch (OutOfMemoryError e) {
        		if (AppConfig.debugLog)
        			Log.log("Out of memory in drawing, flusing all !");
        		// updateLocation catches only Exception, so after an OutOfMemoryError its unlock
        		// is never reached; the lock is released here instead.
        		NavCanvas.releaseLock(map); 
        		NavCanvas.setOutOfMemory(map, true);
        	}
        	finally {
        		// This runs on every path, so the creator's wait always ends and the next update
        		// is not refused as busy.
        		NavCanvas.clearBusy(owner, false);
	            notify();
        	}
        }
    }
}
