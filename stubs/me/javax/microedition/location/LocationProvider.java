/*
 * Stand-in for the JSR-179 class javax.microedition.location.LocationProvider (the phone's internal GPS),
 * with only the members WeTravel calls. The internal GPS itself is the device stand-in device.gps.InternalGps
 * (stubs/se): it is handed out while the system property gps.nmea.file names an NMEA file to replay;
 * without it the phone has no internal GPS and getInstance gives null.
 */
package javax.microedition.location;

public abstract class LocationProvider {

	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	protected LocationProvider() {
	}

	/**
	 * @param criteria wanted qualities (the stand-in has one provider)
	 * @return the internal GPS, or null when the phone has none
	 * @throws LocationException when the internal GPS cannot be started
	 */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		if (System.getProperty("gps.nmea.file") == null) {
			return null;
		}
		try {
			return (LocationProvider) Class.forName("device.gps.InternalGps").newInstance();
		} catch (Exception e) {
			throw new LocationException(e.toString());
		}
	}

	/**
	 * Registers the listener that gets each position and state change; null stops the updates.
	 * An interval of -1 means the provider's own interval.
	 */
	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);
}
