/*
 * Stand-in for the JSR-179 class javax.microedition.location.Location (internal GPS API):
 * one position with speed (m/s), course (degrees) and time (ms). Made by the provider only.
 */
package javax.microedition.location;

public class Location {

	private QualifiedCoordinates coordinates;
	private float speed;
	private float course;
	private long timestamp;

	protected Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
