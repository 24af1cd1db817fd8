/*
 * Feeds NMEA text from the Nmea helper into one NmeaParser, checking the bitmask each feed returns
 * and the raw text fields the parser keeps. The masks show RMC as bit 1 and GGA and GSA as the
 * other two bits; a sentence with a bad checksum, another talker or no line end yet adds nothing.
 */
package app.gps.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The NMEA rules the GPS jobs rest on: sentence kinds and fields, checksum, framing, empty course. */
public class NmeaParserTest {

	NmeaParser parser = new NmeaParser();

	int feed(String s) {
		byte[] b = s.getBytes();
		return parser.feed(b, b.length);
	}

	@Test
	public void rmcGgaGsaFieldsLandInTheFix() {
		assertEquals(1 | 2 | 4, feed(Nmea.epoch(-51.0289383, -3.7098393, "2", "084.4")
				+ Nmea.sentence("GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45")));
		NmeaData d = parser.getFix();
		// RMC
		assertEquals("5101.7363", d.latitude);
		assertEquals('S', d.latHemisphere);
		assertEquals("00342.5904", d.longitude);
		assertEquals('W', d.lonHemisphere);
		assertEquals("022.4", d.speedKnots);
		assertEquals("084.4", d.trueHeading);
		assertEquals("010324", d.date);
		assertEquals("123510.00", d.time);
		// GGA: fix quality, satellites, altitude
		assertEquals("2", d.fixQuality);
		assertEquals("08", d.satellites);
		assertEquals("12.3", d.altitude);
		// GSA: HDOP, VDOP
		assertEquals("1.3", d.hdop);
		assertEquals("2.1", d.vdop);
	}

	@Test
	public void badChecksumOrOtherTalkerIsDropped() {
		String epoch = Nmea.epoch(51.0, 3.7, "1", "084.4");
		int rmc = epoch.indexOf("$GPRMC");
		String badRmc = epoch.substring(0, epoch.length() - 4) + "00\r\n";
		assertEquals(2 | 4, feed(badRmc));
		parser.reset();
		// Rebuilds the RMC body after "$GP" as a GNRMC sentence with a correct checksum, so only
		// the talker differs.
		String glonass = epoch.substring(0, rmc) + Nmea.sentence(epoch.substring(rmc + 3, epoch.indexOf('*', rmc)).replace("RMC", "GNRMC"));
		assertEquals(2 | 4, feed(glonass));
	}

	@Test
	public void sentenceSplitOverTwoReadsIsKept() {
		String epoch = Nmea.epoch(51.0, 3.7, "1", "084.4");
		// The last 20 characters are ",010324,003.1,W*HH" plus CR LF, so the cut falls just after
		// the RMC course field, and the heading checked below comes from the buffered first part.
		int cut = epoch.length() - 20;
		assertEquals(2 | 4, feed(epoch.substring(0, cut)));
		assertEquals(1, feed(epoch.substring(cut)));
		assertEquals("084.4", parser.getFix().trueHeading);
	}

	@Test
	public void emptyCourseLeavesNoHeading() {
		assertEquals(7, feed(Nmea.epoch(51.0, 3.7, "1", "")));
		assertNull(parser.getFix().trueHeading);
	}
}
