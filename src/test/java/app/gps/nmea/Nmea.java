package app.gps.nmea;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Test helper: NMEA sentences with their checksums, and the NMEA file the GPS stand-ins replay (gps.nmea.file). */
public final class Nmea {

	/** "$body*HH" plus CR LF */
	public static String sentence(String body) {
		// XOR of every character between '$' and '*'; the '$' is not part of body.
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
	}

	/**
	 * one receiver epoch (GGA, GSA, RMC last) at lat/lon degrees; altitude 12.3 m, HDOP 1.3, VDOP 2.1, 22.4 knots,
	 * at 2024-03-01 12:35:10 UTC
	 */
	public static String epoch(double lat, double lon, String fixQuality, String course) {
		// Absolute degrees, with the sign turned into a hemisphere; latitude takes two degree
		// digits and longitude three.
		String pos = ddmm(Math.abs(lat), "%02d") + (lat < 0 ? ",S," : ",N,") + ddmm(Math.abs(lon), "%03d")
				+ (lon < 0 ? ",W" : ",E");
		return sentence("GPGGA,123510.00," + pos + "," + fixQuality + ",08,0.9,12.3,M,46.9,M,,")
				+ sentence("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1")
				+ sentence("GPRMC,123510.00,A," + pos + ",022.4," + course + ",010324,003.1,W");
	}

	private static String ddmm(double degrees, String degreeFormat) {
		int d = (int) degrees;
		// Minutes as mm.mmmm: 51.0289383 gives 51 and 0.0289383 × 60 = 1.7363, so "5101.7363".
		// Locale.ROOT keeps '.' as the separator.
		return String.format(degreeFormat, d) + String.format(java.util.Locale.ROOT, "%07.4f", (degrees - d) * 60);
	}

	/** writes the epochs to a file, names it in gps.nmea.file and replays one epoch each 200 ms */
	public static File replay(String... epochs) throws IOException {
		File f = File.createTempFile("gps", ".nmea");
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("", epochs).getBytes("US-ASCII"));
		// System properties stay set for the whole JVM, so each call replaces the file for every
		// test that runs after it.
		System.setProperty("gps.nmea.file", f.getPath());
		System.setProperty("gps.nmea.interval", "200");
		return f;
	}

	/** a listener that keeps the last fix and state */
	public static final class Listener implements GpsListener {
		/**
		 * Volatile so values set on another thread are seen by the polling test.
		 */
		public volatile GpsFix fix;
		public volatile int state = -1;

		public void onStateChanged(int s) {
			state = s;
		}

		public void onFix(GpsFix l) {
			fix = l;
		}

		/** waits up to 10 s for a fix */
		public GpsFix await() throws InterruptedException {
			// 100 × 100 ms = 10 s; returns null when no fix came.
			for (int i = 0; i < 100 && fix == null; i++)
				Thread.sleep(100);
			return fix;
		}
	}

	/** latitude of a fix in degrees */
	public static double lat(GpsFix l) {
		// Coordinates are fixed point with 24 fraction bits.
		return l.getCoordinates().getLatitude() / (double) (1 << 24);
	}

	public static double lon(GpsFix l) {
		return l.getCoordinates().getLongitude() / (double) (1 << 24);
	}
}
