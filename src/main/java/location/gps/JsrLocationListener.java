/*
 * Receives JSR-179 location callbacks, turns each Location that has coordinates into a GpsFix
 * whose values are fixed-point numbers with 24 fraction bits, keeps the newest one in the public
 * fix field for polling by InternalGpsProvider.getCurrentFix, and forwards fixes and state changes
 * to an optional GpsListener.
 */
package location.gps;

import app.gps.nmea.QualifiedGpsCoordinates;
import app.gps.nmea.GpsFix;
import app.gps.nmea.GpsListener;
import app.ui.AppConfig;
import app.util.Log;
import math.fixed.FixedMath;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Bridge between J2ME JSR 179 location API and internal model
 * 
 */
public final class JsrLocationListener implements LocationListener {
    /**
     * Set directly by InternalGpsProvider.setListener; while it is null, updates are only stored
     * in fix.
     */
    GpsListener listener = null;
    // last received fix
    public GpsFix fix = null;

    /**
     * The divide gets a whole-number divisor and returns fixed unchanged, so 1.5 becomes 25165824;
     * the cast truncates toward zero and turns NaN into 0.
     */
    private static long toFixed(double x) {
        long fixed = (long) (x * (1L << 24));
        long result = FixedMath.divide(FixedMath.fromInt(fixed), FixedMath.fromInt(1L << 24));
        return result;
    }

    public final void locationUpdated(LocationProvider provider, Location location) {
        if (AppConfig.debugLog) {
            Log.log("JSR-179 location updated received");
        }
        // an invalid location has no coordinates
        if (location.getQualifiedCoordinates() == null) {
            // An update without coordinates leaves the previous fix in place.
            return;
        }
        QualifiedGpsCoordinates coordinates = new QualifiedGpsCoordinates(toFixed(location.getQualifiedCoordinates().getLatitude()), toFixed(location.getQualifiedCoordinates()
                .getLongitude()), toFixed(location.getQualifiedCoordinates().getAltitude()), toFixed(location.getQualifiedCoordinates().getHorizontalAccuracy()), toFixed(location
                .getQualifiedCoordinates().getVerticalAccuracy()));
        GpsFix f = new GpsFix(coordinates, toFixed(location.getSpeed()), toFixed(location.getCourse()), location.getTimestamp());
        this.fix = f;
        if (listener != null) {
            this.listener.onFix(f);
        }
    }

    public final void providerStateChanged(LocationProvider provider, int newState) {
        if (AppConfig.debugLog) {
            Log.log("JSR-179 state changed : " + newState);
        }
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }
}
