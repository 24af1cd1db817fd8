package location.gps;

import app.gps.nmea.GpsFix;
import app.gps.nmea.GpsListener;
import app.gps.nmea.GpsProvider;
import app.gps.nmea.ProviderUnavailableException;
import app.gps.nmea.ReceiverConfig;

import java.io.IOException;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Wrapper for the J2ME JSR-179 internal GPS provider access
 * 
 */
public final class InternalGpsProvider extends GpsProvider {
    /**
     * provider and listener are static, so they are shared by all instances, and each successful
     * open replaces them.
     */
    private static LocationProvider provider = null;
    private static JsrLocationListener listener = null;
    private int state = LocationProvider.TEMPORARILY_UNAVAILABLE;
    private GpsFix lastFix;

    /**
     * Opens and initialize the internal GPS location provider
     * 
     * @param config provider settings
     * @return the provider wrapper
     * @throws ProviderUnavailableException when the phone has no internal GPS or it is out of service
     */
    public static GpsProvider open(ReceiverConfig config) throws ProviderUnavailableException, IOException {
        // When the location API is disabled or missing, no lookup happens and the static provider
        // from an earlier open is reused.
        if (config.isLocationApiEnabled()) {
            if (GpsProvider.hasLocationApi()) {
                try {
                    Criteria criteria = new Criteria();
                    criteria.setAltitudeRequired(false);
                    criteria.setCostAllowed(config.isCostAllowed());
                    criteria.setHorizontalAccuracy(config.getHorizontalAccuracy());
                    criteria.setPreferredResponseTime(config.getPreferredResponseTime());
                    criteria.setSpeedAndCourseRequired(true);
                    criteria.setVerticalAccuracy(config.getVerticalAccuracy());
                    System.out.println("Trying to connect internal GPS");
                    // the provider opened before stops sending to its listener
                    if (provider != null) provider.setLocationListener(null, -1, -1, -1);
                    // Passing null criteria accepts any provider the platform offers.
                    provider = javax.microedition.location.LocationProvider.getInstance(null);
                    if (provider == null) {
                        // there is no internal GPS
                        System.out.println("No internal GPS returned");
                    } else {
                        // there is a internal GPS
                        System.out.println("Found internal GPS returned");
                        InternalGpsProvider.listener = new JsrLocationListener();
                        // In JSR-179, -1 for interval, timeout and maximum age selects the
                        // provider defaults.
                        provider.setLocationListener(listener, -1, -1, -1);
                    }
                } catch (LocationException e1) {
                    System.out.println("Location exception");
                    // The LocationException message is carried over into the
                    // ProviderUnavailableException.
                    throw new ProviderUnavailableException(e1.getMessage());
                }
            }
        }
        if (provider == null) throw new ProviderUnavailableException("No internal GPS");
        return new InternalGpsProvider();
    }

    /**
     * Gets directly the last received fix
     * 
     * @return the last received fix
     */
    public static GpsFix getCurrentFix() {
        // Returns null until open has registered a listener. After that it returns the last fix
        // received, which may be old.
        if (InternalGpsProvider.listener == null) {
            return null;
        } else {
            return listener.fix;
        }
    }

    /**
     * Always null. Fixes are read through getCurrentFix instead.
     */
    protected final GpsFix getLastFix() {
        return null;
    }

    public final void setListener(GpsListener listener, int interval, int timeout, int maximumAge) {
        // The bridge registered here replaces the one from open, so the static listener stops
        // receiving fixes. The interval, timeout and maximumAge arguments are not passed on.
        JsrLocationListener jsrListener = new JsrLocationListener();
        jsrListener.listener = listener;
        if (provider != null) {
            provider.setLocationListener(jsrListener, -1, -1, -1);
        }
    }

    /**
     * Release internal resources used by the internal GPS receiver provider
     */
    public final void stop() {
        if (state != LocationProvider.OUT_OF_SERVICE) {
            state = LocationProvider.OUT_OF_SERVICE;
        }
        if (provider != null) {
            // Detaching the listener stops callbacks. The static listener keeps its last fix.
            provider.setLocationListener(null, -1, -1, -1);
        }
        this.lastFix = null;
    }
}
