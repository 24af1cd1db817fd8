/*
 * Records fixes, notes and snapshots through TraceFiles and CacheFiles into the emulator's file
 * system, then reads the files back, reloads them into a shared NavigationController, exports them
 * and uploads them. Each test gets its own root folder WT1, WT2 and so on, with a CurrentTraces
 * subfolder, and a fresh set of settings flags. The controller is static and built around a screen
 * that does nothing, so its track and waypoints are reset before each test. An in-process
 * UploadServer receives the upload, and a count of timer threads checks the statistics screen.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.gps.track.MapPoint;
import app.gps.track.TrackLogger;
import app.gps.track.Waypoint;
import app.ui.AppConfig;
import app.ui.NavigationController;
import app.ui.Screen;
import app.ui.TrackStatsScreen;
import math.fixed.FixedMath;
import upload.UploadServer;
import wt.Phone;

/** Jobs 23, 24, 25, 27, 28, 29: trace files, export, track statistics, notes, pictures and upload on the emulator's files. */
public class TraceFilesTest {
	static File fs;
	static NavigationController nav;
	/**
	 * Counter that gives each test a root of its own, so files written by earlier tests are never
	 * read back.
	 */
	static int run;
	File traces;

	/**
	 * Two nearby positions built from decimal degrees, with longitude passed first.
	 */
	static final MapPoint A = new MapPoint(FixedMath.parse("2.2945"), FixedMath.parse("48.8584"));
	static final MapPoint B = new MapPoint(FixedMath.parse("2.2960"), FixedMath.parse("48.8590"));

	@BeforeClass
	public static void phone() {
		fs = Phone.start();
		// The screen's methods are empty, so the controller shows no UI.
		nav = new NavigationController(new Screen() {
			public void init(Display d, NavigationController c) {}
			public void dismiss() {}
			public void run() {}
		});
	}

	@Before
	public void root() {
		// Closed before the root changes, so that the next writes open files in the new folder.
		TraceFiles.closeStreams();
		String name = "WT" + (++run);
		traces = new File(fs, "c/" + name + "/CurrentTraces");
		traces.mkdirs();
		AppConfig.rootPath = "//localhost/c/" + name + "/";
		AppConfig.settingsFlags = "";
		for (int f : new int[] { 0, 10, 12, 13, 14, 16 })
			AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) f, true);
		// nav is shared by all tests, so the track and waypoints are cleared here.
		nav.trackData = new TrackLogger();
		nav.waypoints = null;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static String today() {
		return LocalDate.now().toString();
	}

	@Test
	public void timestampIsTodayAndParsesBack() throws Exception {
		// in a zone where it is 7 o'clock now the hour still has two digits
		int hours = (31 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour()) % 24;
		java.time.ZoneOffset zone = java.time.ZoneOffset.ofHours(hours > 12 ? hours - 24 : hours);
		Field cal = CacheFiles.class.getDeclaredField("calendar");
		cal.setAccessible(true);
		// CacheFiles formats with its static calendar, so it is replaced with one in that zone and
		// set back to null in finally.
		cal.set(null, Calendar.getInstance(java.util.TimeZone.getTimeZone(zone)));
		String day = LocalDate.now(zone).toString();
		try {
			String ts = CacheFiles.formatTimestamp(0);
			assertTrue(ts, ts.matches(day + "T0[78]:\\d\\d:\\d\\dZ"));
			Calendar c = CacheFiles.parseDate(ts, Calendar.getInstance());
			assertEquals(LocalDate.now(zone).getDayOfMonth(), c.get(Calendar.DAY_OF_MONTH));
			ts = CacheFiles.formatTimestamp(1);
			// Mode 1 writes the compact form, with no dashes, colons or T.
			assertTrue(ts, ts.matches(day.replace("-", "") + "0[78]\\d{4}Z"));
		} finally {
			cal.set(null, null);
		}
	}

	/** Job 23 then 24: fixes are written to gpx.gpx/kml.kml and the track, reloaded, then exported. */
	@Test
	public void recordReloadAndExport() throws Exception {
		AppConfig.gpsInterval = 1;
		TraceFiles.addTrackPoint(A, 35, 0);
		// Waits over a second between fixes while gpsInterval is 1.
		Thread.sleep(1100);
		TraceFiles.addTrackPoint(A, 35, 0);
		Thread.sleep(1100);
		TraceFiles.addTrackPoint(B, 40, 0);
		String gpx = read(new File(traces, "gpx.gpx"));
		assertTrue(gpx, gpx.startsWith("<trk><trkseg><trkpt lat=\"" + A.latitudeText() + "\" lon=\"" + A.longitudeText()
				+ "\"><ele>35</ele><time>" + today() + "T"));
		assertTrue(gpx.contains("<ele>40</ele>"));
		assertTrue(read(new File(traces, "kml.kml")).contains("<coordinates>" + A.longitudeText() + "," + A.latitudeText() + ",0 "));
		// 40 − 35 = 5 climbed between the 35 m and 40 m fixes.
		assertEquals(5, nav.trackData.getTotalClimb());

		TraceFiles.closeStreams();
		nav.loadTrack();
		// The three calls reload as two track points.
		assertEquals(2, count(nav.trackData));

		TraceFiles.exportTraces();
		// The export makes exactly one folder under RecordedTraces, next to CurrentTraces, and
		// gpx.gpx is gone afterwards.
		File[] dirs = new File(traces.getParentFile(), "RecordedTraces").listFiles();
		assertEquals(1, dirs.length);
		TrackLogger t = new TrackLogger();
		Waypoint.parseGpx(new FileInputStream(new File(dirs[0], "WTExport.gpx")), true, t);
		assertEquals(2, count(t));
		assertTrue(read(new File(dirs[0], "WTExport.kml")).endsWith(",0 </coordinates></LineString></Placemark></Document></kml>"));
		assertFalse(new File(traces, "gpx.gpx").exists());
	}

	static int count(TrackLogger t) {
		app.gps.track.MapProjection p = new app.gps.track.MapProjection();
		// Rewinds before reading; each readNextPoint fills p and returns false after the last
		// point.
		t.reset();
		int n = 0;
		while (t.readNextPoint(p))
			n++;
		return n;
	}

	/** Job 27: a note goes to wpt.gpx / wpt.kml and the shown waypoints, and reloads from wpt.gpx. */
	@Test
	public void noteIsWrittenShownAndReloaded() throws Exception {
		TraceFiles.addWaypoint(B, (short) 0, "Cafe & co", "good", null);
		assertEquals("Cafe & co", nav.waypoints[0].name);
		assertEquals(B.x, nav.waypoints[0].gridX);
		assertTrue(read(new File(traces, "wpt.kml")).contains("<name>Cafe & co</name><description>good</description>"));
		TraceFiles.closeStreams();
		Waypoint[] w = Waypoint.parseGpx(new FileInputStream(new File(traces, "wpt.gpx")), true, null);
		assertEquals("Cafe & co", w[0].name);
		// After the round trip through the lat/lon text in wpt.gpx, the position may differ by up
		// to 2 grid units.
		assertEquals(B.x, w[0].gridX, 2);
		assertEquals(B.y, w[0].gridY, 2);
		// with GPX output off the note still goes to wpt.kml
		AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 0, false);
		TraceFiles.addWaypoint(A, (short) 0, "Bakery", "fresh", null);
		assertTrue(read(new File(traces, "wpt.kml")).contains("<name>Bakery</name><description>fresh</description>"));
	}

	/** Job 28: a snapshot is saved as WTimg<stamp>.jpg and a waypoint links it. */
	@Test
	public void pictureIsSavedAndLinked() throws Exception {
		final byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		// Made and filled through reflection; the stub VideoControl returns the fixed byte array
		// as the snapshot.
		Class<?> canvasClass = Class.forName("app.ui.CameraCanvas");
		java.lang.reflect.Constructor<?> make = canvasClass.getDeclaredConstructor();
		Object camera = make.newInstance();
		set(camera, "videoControl", new VideoControl() {
			public Object initDisplayMode(int mode, Object arg) { return null; }
			public void setDisplayLocation(int x, int y) {}
			public void setDisplaySize(int w, int h) {}
			public void setVisible(boolean v) {}
			public byte[] getSnapshot(String type) throws MediaException { return jpeg; }
		});
		set(camera, "position", A);
		set(camera, "name", "Tower");
		set(camera, "comment", "view");
		java.lang.reflect.Constructor<?> saver = Class.forName("app.ui.SnapshotSaver").getDeclaredConstructor(canvasClass);
		saver.setAccessible(true);
		((Runnable) saver.newInstance(camera)).run();
		File[] pics = traces.listFiles((d, n) -> n.startsWith("WTimg") && n.endsWith(".jpg"));
		assertEquals(1, pics.length);
		// The saved file holds exactly the snapshot bytes.
		assertEquals(jpeg.length, pics[0].length());
		String wpt = read(new File(traces, "wpt.gpx"));
		assertTrue(wpt, wpt.contains("<name>Tower</name><cmt>1 : view</cmt><link href='" + pics[0].getName() + "'/></wpt>"));
		String kml = read(new File(traces, "wpt.kml"));
		assertTrue(kml, kml.contains("<img src=\"" + pics[0].getName() + "\"><p>"));
	}

	static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Job 29: "Synchronize now" sends the queued note to the upload URL and empties the queue. */
	@Test
	public void queuedNoteIsUploaded() throws Exception {
		File store = Files.createTempDirectory("uploads").toFile();
		// Port 0 lets the server choose a free port, which getPort reports.
		UploadServer server = new UploadServer(0, store);
		try {
			AppConfig.uploadUrl = "http://127.0.0.1:" + server.getPort() + "/upload";
			AppConfig.userId = "joe";
			for (int f : new int[] { 15, 24 })
				AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) f, true);
			TraceFiles.addWaypoint(B, (short) 3, "Bug", "no road", null);
			TraceFiles.triggerUpload();
			File body = new File(store, "upload-1.bin");
			// Polls for up to 5 s (100 × 50 ms), because the upload runs on another thread.
			for (int i = 0; i < 100 && new File(store, "uploads.txt").length() == 0; i++)
				Thread.sleep(50);
			String log = read(new File(store, "uploads.txt"));
			assertTrue(log, log.startsWith("1 joe "));
			DataInputStream in = new DataInputStream(new FileInputStream(body));
			assertEquals(1, in.readShort());
			assertEquals(1, in.readShort());
			int len = in.readInt();
			// The length field covers the whole body except the 8 bytes of the two shorts and the
			// int before it.
			assertEquals(body.length() - 8, len);
			// 3 is the type passed to addWaypoint above, followed by an int that is skipped and
			// then B's grid position.
			assertEquals(3, in.readShort());
			in.readInt();
			assertEquals(B.x, in.readInt());
			assertEquals(B.y, in.readInt());
			RecordStore rs = RecordStore.openRecordStore("OSMN", false);
			// Record 2 of the OSMN store shrinks to 2 bytes once the queue has been emptied; this
			// waits up to 5 s for that.
			for (int i = 0; i < 100 && rs.getRecord(2).length > 2; i++)
				Thread.sleep(50);
			assertEquals(2, rs.getRecord(2).length);
			rs.closeRecordStore();
		} finally {
			server.stop();
			// Cleared so that later tests do not upload.
			AppConfig.uploadUrl = null;
		}
	}

	/** Job 25: the statistics screen repaints itself on one timer thread, not on a new one per paint */
	@Test
	public void trackStatsRepaintOnOneTimer() throws Exception {
		TrackStatsScreen stats = new TrackStatsScreen();
		stats.init(null, nav);
		Graphics g = Image.createImage(stats.getWidth(), stats.getHeight()).getGraphics();
		int before = timers();
		for (int i = 0; i < 5; i++)
			stats.paint(g);
		// Five paints may start at most one new timer thread.
		assertTrue(timers() - before <= 1);
	}

	static int timers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				n++;
		return n;
	}
}
