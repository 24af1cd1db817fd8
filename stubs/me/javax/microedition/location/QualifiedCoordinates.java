/*
 * Stand-in for the JSR-179 class javax.microedition.location.QualifiedCoordinates (internal GPS API):
 * coordinates with their horizontal and vertical accuracy in metres.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

	private float horizontalAccuracy;
	private float verticalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy,
			float verticalAccuracy) {
		super(latitude, longitude, altitude);
		this.horizontalAccuracy = horizontalAccuracy;
		this.verticalAccuracy = verticalAccuracy;
	}

	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}

	public float getVerticalAccuracy() {
		return verticalAccuracy;
	}
}
