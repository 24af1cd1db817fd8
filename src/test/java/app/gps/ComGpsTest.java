package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.time.Instant;

import org.junit.Test;

import app.gps.nmea.GpsFix;
import app.gps.nmea.GpsProvider;
import app.gps.nmea.Nmea;
import app.gps.nmea.ReceiverConfig;

/** The reader's rules on a COM receiver (the comm: stand-in): units of a fix, and fix quality 0 = no fix. */
public class ComGpsTest {

	@Test
	public void fixUnitsAndLostFixQuality() throws Exception {
		String lost = Nmea.epoch(51.03, 3.71, "0", "084.4");
		// One epoch with fix quality 1, then six with quality 0; at one epoch per 200 ms the fix
		// stays lost for about 1.2 s.
		Nmea.replay(Nmea.epoch(51.0289383, 3.7098393, "1", "084.4"), lost, lost, lost, lost, lost, lost);
		ReceiverConfig config = new ReceiverConfig();
		config.setHorizontalAccuracy(10);
		config.setAddress("comm:GPS1;baudrate=4800");
		GpsProvider provider = GpsProvider.open(config, 3);
		Nmea.Listener l = new Nmea.Listener();
		provider.setListener(l, -1, -1, -1);
		try {
			GpsFix fix = l.await();
			assertNotNull(fix);
			assertEquals(51.0289383, Nmea.lat(fix), 1e-5);
			assertEquals(3.7098393, Nmea.lon(fix), 1e-5);
			// GGA altitude in m, RMC 22.4 knots as m/s
			assertEquals(12.3, fix.getCoordinates().getAltitude() / (double) (1 << 24), 1e-5);
			assertEquals(11.52, fix.getSpeed() / (double) (1 << 24), 0.01);
			// RMC time 123510.00 and date 010324 as ms since 1970
			assertEquals(Instant.parse("2024-03-01T12:35:10Z").toEpochMilli(), fix.getTimestamp());
			// then fix quality 0: temporarily unavailable, the last fix stays
			for (int i = 0; i < 30 && l.state != 2; i++)
				Thread.sleep(100);
			// The wait above lasts at most 30 × 100 ms = 3 s.
			assertEquals(2, l.state);
			assertEquals(51.0289383, Nmea.lat(l.fix), 1e-5);
		} finally {
			// In finally, so the reader stops even when an assertion fails.
			provider.stop();
		}
	}
}
