/*
 * Stand-in for the JSR-179 class javax.microedition.location.Criteria (internal GPS API):
 * the setters WeTravel calls; the stand-in's single provider keeps them but needs none of them.
 */
package javax.microedition.location;

/**
 * Setters only. JSR-179's Criteria also has a getter for each.
 */
public class Criteria {

	private boolean altitudeRequired;
	private boolean costAllowed = true;
	private int horizontalAccuracy;
	private int verticalAccuracy;
	private int preferredResponseTime;
	private boolean speedAndCourseRequired;

	public Criteria() {
	}

	public void setAltitudeRequired(boolean required) {
		altitudeRequired = required;
	}

	public void setCostAllowed(boolean allowed) {
		costAllowed = allowed;
	}

	public void setHorizontalAccuracy(int metres) {
		horizontalAccuracy = metres;
	}

	public void setVerticalAccuracy(int metres) {
		verticalAccuracy = metres;
	}

	public void setPreferredResponseTime(int ms) {
		preferredResponseTime = ms;
	}

	public void setSpeedAndCourseRequired(boolean required) {
		speedAndCourseRequired = required;
	}
}
