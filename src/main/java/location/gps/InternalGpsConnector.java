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
 * Asynchronous caller to connect to the internal GPS provider
 */
public final class InternalGpsConnector implements Runnable {
    private NavCanvas callback;
    private NavigationController context;
    /**
     * Set by cancel() from another thread and read through the synchronized isCancelled().
     */
    private boolean cancelled = false;

    public InternalGpsConnector(NavCanvas callback, NavigationController gpsStateContext) {
        this.callback = callback;
        this.context = gpsStateContext;
    }

    /**
     * Initialize the connection asynchronously and call back when ready
     */
    public final void run() {
        GpsProvider provider = null;
        ReceiverConfig gpsconf = new ReceiverConfig();
        gpsconf.setCostAllowed(false);
        gpsconf.setHorizontalAccuracy(100);
        gpsconf.setVerticalAccuracy(100);
        gpsconf.setPreferredResponseTime(500);
        // enables the JSR-179 lookup in the internal provider
        gpsconf.setLocationApiEnabled(true);
        try {
            // Without the location API flag set above, open succeeds only if an earlier call left
            // a provider in place.
            provider = InternalGpsProvider.open(gpsconf);
        } catch (ProviderUnavailableException e) {
            // On any failure here, the state is set and the callback is never called.
            context.gpsState = 3;
            if (AppConfig.debugLog) {
                Log.log("No location provider connecting internal GPS");
            }
            return;
        } catch (SecurityException e1) {
            if (AppConfig.debugLog) {
                Log.log("Internal GPS : security blocked connection");
            }
            context.gpsState = 3;
            return;
        } catch (IOException e) {
            if (AppConfig.debugLog) {
                Log.log("Internal GPS : IO Exception");
            }
            context.gpsState = 3;
            return;
        }
        QualifiedGpsCoordinates gpsFix = null;
        // idem BT GPS provider
        context.gpsState = 0;
        callback.repaintCanvas();
        // Polls the fix stored by the JSR-179 listener every 15 ms until it has coordinates or
        // cancel() is called.
        while (!this.isCancelled() && gpsFix == null) {
            GpsFix f = InternalGpsProvider.getCurrentFix();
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
        if (this.isCancelled()) {
            if (AppConfig.debugLog) {
                Log.log("Internal GPS fix wait canceled");
            }
            context.gpsState = 3;
            this.callback.setProvider(null);
            return;
        }
        // The state is set before the provider is handed to the callback.
        context.gpsState = 1;
        if (AppConfig.debugLog) {
            Log.log("Internal GPS connected");
        }
        this.callback.setProvider(provider);
    }

    /**
     * Mark the initial fix wait loop for cancellation
     */
    public final synchronized void cancel() {
        this.cancelled = true;
    }

    /**
     * Is the current connector to the Internal GPS cancelled ?
     * 
     * @return true once cancel() was called
     */
    private synchronized boolean isCancelled() {
        return this.cancelled;
    }
}
