package app.gps.nmea;

public interface LocationListener2 {

	public abstract void onStateChanged(int i);

	public abstract void onFix(Location2 location2);

}
