/*
 * Parses a small GPX document with two waypoints and a two-segment track through
 * Waypoint.parseGpx, plus a KML placemark and the destinations text, checking waypoints, track
 * statistics and read-back points. The TrackLogger passed in collects the track, while the
 * returned array holds only waypoints.
 */
package app.gps.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import math.fixed.FixedMath;

public class GpxParserTest {

	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "  <wpt lat=\"48.858370\" lon=\"2.294481\"><ele>35</ele><name>Eiffel</name></wpt>\n"
			+ "  <wpt lat=\"48.853000\" lon=\"2.349800\"><name>Notre-Dame</name></wpt>\n"
			+ "  <trk><name>walk</name>\n    <trkseg>\n"
			+ "      <trkpt lat=\"48.858370\" lon=\"2.294481\"><ele>35</ele><time>2024-03-16T09:30:00Z</time></trkpt>\n"
			+ "      <trkpt lat=\"48.859000\" lon=\"2.296000\"><ele>36</ele><time>2024-03-16T09:31:00Z</time></trkpt>\n"
			+ "    </trkseg>\n    <trkseg>\n"
			+ "      <trkpt lat=\"48.860000\" lon=\"2.298000\"><ele>38</ele><time>2024-03-16T09:40:00Z</time></trkpt>\n"
			+ "    </trkseg>\n  </trk>\n</gpx>\n";

	/**
	 * Wraps the text as a UTF-8 stream; names selects whether waypoint names are kept, and tl may
	 * be null, as in the KML case.
	 */
	static Waypoint[] parse(String doc, boolean names, TrackLogger tl) throws Exception {
		return Waypoint.parseGpx(new ByteArrayInputStream(doc.getBytes("UTF-8")), names, tl);
	}

	/** Job 26: a loaded GPX gives its waypoints and, with times, a track with statistics (job 25). */
	@Test
	public void waypointsAndTimedTrack() throws Exception {
		TrackLogger tl = new TrackLogger();
		// Set before parsing so the trkpt times are used; total time then runs from the first
		// point to the last across both segments, ten minutes.
		tl.hasTime = true;
		Waypoint[] w = parse(GPX, true, tl);
		assertEquals("Eiffel", w[0].name);
		assertEquals(FixedMath.parse("48.858370"), w[0].latitude);
		assertEquals(FixedMath.parse("2.294481"), w[0].longitude);
		assertEquals(new MapPoint(w[0].longitude, w[0].latitude).x, w[0].gridX);
		assertEquals("Notre-Dame", w[1].name);
		// The array is longer than the two wpt elements and ends in null; trkpt elements add no
		// waypoints.
		assertNull(w[2]);
		assertEquals(10 * 60000L, tl.getTotalTime());
		assertEquals(35, tl.getMinElevation());
		assertEquals(38, tl.getMaxElevation());
		// Climb sums the rises 35 to 36 and 36 to 38, giving 3.
		assertEquals(3, tl.getTotalClimb());
		// metres: 131 within the first segment, 184 more to the second one (counted only in the total)
		assertEquals(131, tl.getMovingDistance(), 5);
		assertEquals(315, tl.getTotalDistance(), 10);
	}

	/** Without names and times: the track is just points, each segment starting absolute. */
	@Test
	public void untimedTrackKeepsPointsAndSegments() throws Exception {
		TrackLogger tl = new TrackLogger();
		Waypoint[] w = parse(GPX, false, tl);
		assertNull(w[0].name);
		assertEquals(0, tl.getTotalTime());
		MapProjection p = new MapProjection();
		int n = 0;
		// Each call moves the projection to the next track point and returns false after the last,
		// so p ends on the third point, the only one of the second segment.
		while (tl.readNextPoint(p))
			n++;
		assertEquals(3, n);
		assertEquals(new MapPoint(FixedMath.parse("2.298000"), FixedMath.parse("48.860000")).x, (int) p.mapX);
	}

	@Test
	public void kmlLookAtIsAWaypoint() throws Exception {
		// The spaces around the longitude text are trimmed before it is parsed.
		Waypoint[] w = parse("<kml><Document><Placemark><name>Cafe</name><LookAt><longitude> 2.2945 </longitude>"
				+ "<latitude>48.8584</latitude></LookAt></Placemark></Document></kml>", true, null);
		assertEquals("Cafe", w[0].name);
		assertEquals(FixedMath.parse("2.2945"), w[0].longitude);
		assertEquals(FixedMath.parse("48.8584"), w[0].latitude);
		assertNull(w[1]);
	}

	/** The recent destinations string (DestinationParser) gives back what Destination.toGpx wrote. */
	@Test
	public void destinationsRoundTrip() throws Exception {
		Waypoint src = new Waypoint();
		src.name = "Home";
		src.longitude = FixedMath.parse("2.5");
		src.latitude = FixedMath.parse("48.5");
		Destination a = new Destination(src);
		a.wayId = 7;
		// The trailing null entry and every unused slot come back null in an array of the asked
		// length 10.
		Destination[] list = Destination.parseGpx(Destination.toGpx(new Destination[] { a, null }), 10);
		assertEquals(10, list.length);
		assertEquals("Home", list[0].name);
		assertEquals(7, list[0].wayId);
		// Positions pass through text, so they are compared with a tolerance of 2 grid units.
		assertEquals(a.getPosition().x, list[0].getPosition().x, 2);
		assertEquals(a.getPosition().y, list[0].getPosition().y, 2);
		assertNull(list[1]);
	}
}
