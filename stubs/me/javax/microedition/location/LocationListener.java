/*
 * Stand-in for the JSR-179 interface javax.microedition.location.LocationListener (internal GPS API):
 * the two callbacks WeTravel implements.
 */
package javax.microedition.location;

public interface LocationListener {

	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
