/*
 * Connects to an external GPS receiver on its own thread and reports progress through the shared
 * gpsState field of NavigationController: 0 while opening and waiting, 3 on any failure or cancel,
 * 1 once a fix arrives. The run method picks the receiver address, opens a GpsProvider with it,
 * then polls the last known fix every 15 ms until one has coordinates or cancel() is called from
 * another thread. Only after that does it hand the open provider to the NavCanvas; a missing
 * address or a cancelled wait hands it null instead.
 */
package location.gps;

import app.gps.nmea.QualifiedGpsCoordinates;
import app.gps.nmea.GpsFix;
import app.gps.nmea.GpsProvider;
import app.gps.nmea.ProviderUnavailableException;
import app.gps.nmea.ReceiverConfig;
import app.map.NavCanvas;
import app.ui.AppConfig;
import app.ui.NavigationController;
import app.util.Log;

import java.io.IOException;

/**
 * Asynchronous caller to connect to a Bluetooth GPS provider
 * 
 */
public final class BtGpsConnector implements Runnable {
    private NavCanvas callback;
    private NavigationController context;
    /**
     * Written by cancel() and read by the polling loop on different threads; both go through
     * synchronized methods so the loop sees the change.
     */
    private boolean cancelled = false;

    public BtGpsConnector(NavCanvas callback, NavigationController gpsStateContext) {
        this.callback = callback;
        this.context = gpsStateContext;
    }

    /**
     * Initialize the connection asynchronously and call back when ready
     */
    public final void run() {
        GpsProvider provider = null;
        // a COM or HGE-100 receiver is reached through the URL of the COM settings
        String address = AppConfig.gpsType >= 3 ? AppConfig.commSettings : AppConfig.btAddress;
        // A missing address ends the attempt at once with state 3 and a null provider, before
        // anything is opened.
        if (address == null) {
            if (AppConfig.debugLog) {
                Log.log("BT GPS : BT Address null");
            }
            context.gpsState = 3;
            callback.setProvider(null);
            return;
        }
        if (address.equals("")) {
            // empty address
            if (AppConfig.debugLog) {
                Log.log("BT GPS : empty address");
            }
            context.gpsState = 3;
            callback.setProvider(null);
            return;
        }
        if (AppConfig.debugLog) {
            Log.log("Connecting to BT GPS");
        }
        // State 0 and a repaint let the canvas show the connection in progress before the blocking
        // open call.
        context.gpsState = 0;
        this.callback.repaintCanvas();
        // The settings ask for no paid service, an accuracy of 10 and a response time of 500, and
        // leave the JSR-179 lookup flag off for this receiver.
        ReceiverConfig btconf = new ReceiverConfig();
        btconf.setCostAllowed(false);
        btconf.setHorizontalAccuracy(10);
        btconf.setVerticalAccuracy(10);
        btconf.setPreferredResponseTime(500);
        btconf.setLocationApiEnabled(false);
        btconf.setAddress(address);
        try {
            provider = GpsProvider.open(btconf, AppConfig.gpsType);
        } catch (ProviderUnavailableException e) {
            if (AppConfig.debugLog) {
                Log.log("BT : location provider out of service (?) : " + e.getMessage());
            }
            context.gpsState = 3;
            return;
        } catch (SecurityException e) {
            if (AppConfig.debugLog) {
                Log.log("BT GPS : security access blocked");
            }
            context.gpsState = 3;
            return;
        } catch (IOException e) {
            if (AppConfig.debugLog) {
                Log.log("BT : IO exception");
                Log.log(e.getMessage());
            }
            context.gpsState = 3;
            return;
        }
        QualifiedGpsCoordinates gpsFix = null;
        if (AppConfig.debugLog) {
            Log.log("BT : wating fix");
        }
        context.gpsState = 0;
        this.callback.repaintCanvas();
        // Polls the shared last known fix rather than listening, so a fix with null coordinates
        // keeps the loop going; cancellation is checked before each poll.
        while (!this.isCancelled() && gpsFix == null) {
            GpsFix f = GpsProvider.getLastKnownFix();
            if (AppConfig.debugLog) {
                Log.log("Waiting initial GPS fix");
            }
            if (f != null) {
                gpsFix = f.getCoordinates();
            }
            // this if is here to avoid potential useless sleep/contextSwitch
            if (gpsFix == null) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    // ignore this exception
                }
            }
        }
        // On cancel the provider opened above is released with stop() before a null provider is
        // reported to the canvas.
        if (this.isCancelled()) {
            if (AppConfig.debugLog) {
                Log.log("BT GPS fix wait canceled");
            }
            context.gpsState = 3;
            callback.setProvider(null);
            provider.stop();
            return;
        }
        if (AppConfig.debugLog) {
            Log.log("BT GPS fixed");
        }
        context.gpsState = 1;
        this.callback.setProvider(provider);
    }

    /**
     * Mark the initial fix wait loop for cancellation
     */
    public final synchronized void cancel() {
        this.cancelled = true;
    }

    /**
     * Is the current connector to the BT GPS cancelled ?
     * 
     * @return true once cancel() was called
     */
    private synchronized boolean isCancelled() {
        return this.cancelled;
    }
}
