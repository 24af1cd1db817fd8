/*
 * Stand-in for the JSR-179 class javax.microedition.location.LocationException (internal GPS API).
 */
package javax.microedition.location;

public class LocationException extends Exception {

	/**
	 * No no-argument constructor, unlike JSR-179.
	 */
	public LocationException(String message) {
		super(message);
	}
}
