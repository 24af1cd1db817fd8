package app.gps.nmea;

import java.io.IOException;

import app.gps.ComGpsProvider;
import app.log.Log;

/**
 * Provides access to GPS receivers connected via Bluetooth,
 * a serial port or a socket.
 *
 * @see GpsFix
 * @see GpsListener
 * @see QualifiedGpsCoordinates
 **/
public abstract class GpsProvider {

    /**
     * The provider that open last returned. open stops it before a new one is opened, and
     * getLastKnownFix reads from it.
     */
    private static GpsProvider current;

    protected GpsProvider() { }
    
    /**
     * Attempts to discover locally available Bluetooth devices.
     **/
    public static String[][] discoverDevices() throws IOException {
        BluetoothScanner scanner = null;
        
        // Without the JSR-82 classes no scan is tried, and the result is null, the same as when
        // the scanner cannot be created.
        if(!hasBluetoothApi()) return null;
        
        try {
            scanner = new BluetoothScanner();
        } catch(Exception e) {
            Log.warn("Cannot discover Bluetooth devices", e);
            return null;
        }
        
        return scanner.scan();
    }

    /**
     * Returns a new provider instance, usable with
     * a GPS receiver.
     *
     * @return New instance
     * @throws ProviderUnavailableException
     * @throws IOException when the receiver cannot be reached
     **/
    public static GpsProvider open(ReceiverConfig receiver, int gpsType) throws ProviderUnavailableException, IOException {
            GpsProvider provider = null;
            // the receiver opened before is let go, so that its socket is free again
            if(current != null) current.stop();
            boolean locationApi = receiver.isLocationApiEnabled() && hasLocationApi();
        
            if(receiver.getAddress().toLowerCase().startsWith("comm:") || receiver.getAddress().toLowerCase().startsWith("socket://")) 
                provider = ComGpsProvider.getInstance(receiver.getAddress(), gpsType); 
            else
                provider = BtGpsProvider.open(receiver);
            
            // current is replaced only once a new provider is obtained. If opening throws, current
            // still refers to the provider stopped above.
            current = provider;

            return current;
    }

    /**
     * @return true if device supports location api, false otherwise
     **/
    public static boolean hasLocationApi() {
        // Probes by class name so the code also loads on devices without JSR-179. Any Throwable,
        // linkage errors included, means the API is absent.
        try {
            Class.forName("javax.microedition.location.LocationProvider");
            return true;
        } catch(Throwable e) {
            return false;
        }
    }

    private static boolean hasBluetoothApi() {
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            return true;
        } catch(Throwable t) {
            return false;
        }
    }
    
    /**
     * Sets the parameters for this provider.
     * @param listener interested in notifications; passed to {@link GpsListener#onStateChanged} and {@link GpsListener#onFix}
     * @param interval update interval
     * @param timeout timeout
     * @param maxAge maximum age
     **/
    public abstract void setListener(GpsListener listener, int interval, int timeout, int maxAge);

    /**
     * Stops this provider.
     **/
    public abstract void stop();

    public static GpsFix getLastKnownFix() {
        // Null until open has succeeded once.
        if(current == null) return null;
        return current.getLastFix();
    }
    
    protected abstract GpsFix getLastFix();
}
