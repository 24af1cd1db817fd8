/*
 * Callbacks that take an int state and a GpsFix.
 */
package app.gps.nmea;

public interface GpsListener {

	public abstract void onStateChanged(int state);

	public abstract void onFix(GpsFix fix);

}
