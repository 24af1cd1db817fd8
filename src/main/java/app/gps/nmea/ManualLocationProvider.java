/*
 * Lets the application feed positions by hand instead of from a receiver: updatePosition sets
 * state 1 and passes a new GpsFix to the listener, and stop sets state 3 and forgets the last fix.
 */
package app.gps.nmea;

import app.log.Log;

public final class ManualLocationProvider extends GpsProvider {

	private int state;

	private GpsFix lastFix;

	private GpsListener listener;

	public ManualLocationProvider() {
		state = 2;
	}

	private void setState(int s) {
		// Only states 1, 2 and 3 are accepted; a listener that throws on a state change is logged
		// and does not undo the change.
		if (s != 3 && s != 2 && s != 1) {
			throw new IllegalArgumentException("state must be  OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, AVAILABLE.");
		}

		if (state != s) {
			state = s;
			if (listener != null) {
				try {
					listener.onStateChanged(state);
				} catch (Throwable t) {
					Log.warn("Unhandled exception in LP " + s, t);
				}
			}
		}
	}

	public final void updatePosition(QualifiedGpsCoordinates coordinates, long speed) {

		if (coordinates == null) {
			throw new IllegalArgumentException("coordinates null");
		}

		setState(1);
		// Without a listener no fix is built, so getLastFix keeps returning the previous value;
		// course is always 0 and the time is the device clock.
		if (listener != null) {
			lastFix = new GpsFix(coordinates, speed, 0L, System.currentTimeMillis());
		} else {
			return;
		}

		try {
			listener.onFix(lastFix);
		} catch (Throwable t) {
		}

	}

	protected final GpsFix getLastFix() {

		return lastFix;

	}

	public final void setListener(GpsListener locationListener, int interval, int timeout, int maxAge) {

		listener = locationListener;

	}

	public final void stop() {

		setState(3);
		lastFix = null;

	}
}
