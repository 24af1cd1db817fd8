/*
 * Stand-in for the JSR-179 class javax.microedition.location.Coordinates (internal GPS API):
 * latitude and longitude in degrees, altitude in metres.
 */
package javax.microedition.location;

public class Coordinates {

	private double latitude;
	private double longitude;
	private float altitude;

	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}
}
