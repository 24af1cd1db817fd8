/*
 * Stand-in for the phone's internal GPS behind JSR-179: the provider that the stand-in
 * javax.microedition.location.LocationProvider.getInstance (stubs/me) hands out. It replays the NMEA file of the
 * system property gps.nmea.file (device.gps.NmeaReplay): each epoch's $GPRMC (position, speed, course, time),
 * $GPGGA (altitude) and $GPGSA (HDOP, VDOP) become one Location for the registered listener.
 */
package device.gps;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class InternalGps extends LocationProvider implements Runnable {

	private final NmeaReplay replay;
	private LocationListener listener;
	private Thread thread;

	public InternalGps() throws IOException {
		replay = new NmeaReplay();
	}

	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		this.listener = listener;
		if (listener != null && thread == null) {
			thread = new Thread(this, "internal GPS");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run() {
		LocationListener told = null;
		while (true) {
			LocationListener current;
			synchronized (this) {
				current = listener;
				if (current == null) {
					thread = null;
					return;
				}
			}
			if (current != told) {
				current.providerStateChanged(this, AVAILABLE);
				told = current;
			}
			Location fix = toLocation(replay.nextEpoch());
			if (fix != null) {
				current.locationUpdated(this, fix);
			}
			try {
				Thread.sleep(replay.getInterval());
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** @return the epoch's position, or null when its RMC has no valid fix */
	static Location toLocation(String epoch) {
		String[] rmc = null;
		float altitude = Float.NaN, hdop = Float.NaN, vdop = Float.NaN;
		for (String sentence : epoch.split("\r\n")) {
			int star = sentence.indexOf('*');
			String[] f = (star < 0 ? sentence : sentence.substring(0, star)).split(",", -1);
			if (f[0].equals("$GPGGA") && f.length > 9 && !f[9].isEmpty()) {
				altitude = Float.parseFloat(f[9]);
			} else if (f[0].equals("$GPGSA") && f.length > 17) {
				hdop = f[16].isEmpty() ? Float.NaN : Float.parseFloat(f[16]);
				vdop = f[17].isEmpty() ? Float.NaN : Float.parseFloat(f[17]);
			} else if (f[0].equals("$GPRMC") && f.length > 9 && f[2].equals("A")) {
				rmc = f;
			}
		}
		if (rmc == null) {
			return null;
		}
		double lat = degrees(rmc[3], 2) * (rmc[4].equals("S") ? -1 : 1);
		double lon = degrees(rmc[5], 3) * (rmc[6].equals("W") ? -1 : 1);
		float speed = rmc[7].isEmpty() ? Float.NaN : Float.parseFloat(rmc[7]) * 0.514444f;
		float course = rmc[8].isEmpty() ? Float.NaN : Float.parseFloat(rmc[8]);
		long time = LocalDateTime.parse(rmc[9] + rmc[1].substring(0, 6), DateTimeFormatter.ofPattern("ddMMyyHHmmss"))
				.toInstant(ZoneOffset.UTC).toEpochMilli();
		return new Fix(new QualifiedCoordinates(lat, lon, altitude, hdop, vdop), speed, course, time);
	}

	/** "ddmm.mmmm" (or "dddmm.mmmm") to degrees */
	private static double degrees(String value, int degreeDigits) {
		return Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
	}

	private static final class Fix extends Location {
		Fix(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
			super(coordinates, speed, course, timestamp);
		}
	}
}
