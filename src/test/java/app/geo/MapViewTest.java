package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.gps.track.TestMap;
import app.util.TileMath;

/** Raster map: a calibrated map (.map file and 256 pixel tiles) drawn around the centre. */
public class MapViewTest {

	@Test
	public void drawsTheTilesAroundTheCentre() throws Exception {
		TestMap.atlas(new File(wt.Phone.start(), "c/Atlas"), "gent", 16);
		MapView view = new MapView("file:///c/Atlas", "gent", 176, 176);
		// the centre near map pixel (300, 300): in the lower right tile
		double lat = TestMap.NORTH - (TestMap.NORTH - TestMap.SOUTH) * 300 / 512;
		double lon = TestMap.WEST + (TestMap.EAST - TestMap.WEST) * 300 / 512;
		view.setCenter(TileMath.fromLatLon(new GeoPoint(lat, lon, (byte) 0)));
		assertEquals(lat, view.center.getLatitude(), 1e-5);
		// Only level 16 was written, so asking for 20 gives 16.
		assertEquals(16, view.map.findLevel(20, true, view.center));
		Image screen = Image.createImage(176, 176);
		view.paint(screen.getGraphics());
		// At one screen pixel per map pixel, screen (88, 88) is about map (300, 300) in tile
		// [1][1], (30, 30) is (242, 242) in [0][0] and (150, 30) is (362, 242) in [1][0], all away
		// from the grey tile borders.
		assertEquals(TestMap.COLOURS[1][1], pixel(screen, 88, 88));
		assertEquals(TestMap.COLOURS[0][0], pixel(screen, 30, 30));
		assertEquals(TestMap.COLOURS[1][0], pixel(screen, 150, 30));
	}

	/** the deepest zoom level, 20, has its scale: a pan moves the centre a little north */
	@Test
	public void pansAtZoomLevel20() throws Exception {
		TestMap.atlas(new File(wt.Phone.start(), "c/Atlas"), "deep", 20);
		MapView view = new MapView("file:///c/Atlas", "deep", 176, 176);
		view.setCenter(TileMath.fromLatLon(new GeoPoint(51.05, 3.72, (byte) 0)));
		view.zoom = view.map.findLevel(20, true, view.center);
		view.paint(Image.createImage(176, 176).getGraphics());
		assertEquals(20, view.zoom);
		view.panNorth();
		// The pan must move the centre north, but by less than 0.001 degrees.
		assertEquals(51.05, view.center.getLatitude(), 1e-3);
		assertTrue(view.center.getLatitude() > 51.05);
	}

	/** the first update of a raster map, with no layer before it, builds the layer of the level */
	@Test
	public void firstUpdateBuildsTheLayer() throws Exception {
		TestMap.atlas(new File(wt.Phone.start(), "c/Atlas"), "gent", 16);
		RasterMap map = new RasterMap("file:///c/Atlas", "gent", 176, 176);
		map.updateTiles(new GeoPoint(51.05, 3.72, (byte) 0), 16, null);
		assertEquals(16, map.layer.zoom);
	}

	/** a tile that cannot be decoded is tried again on each paint, and leaves no file open */
	@Test
	public void undecodableTileLeavesNoFileOpen() throws Exception {
		File atlas = new File(wt.Phone.start(), "c/Atlas");
		TestMap.atlas(atlas, "bad", 16);
		// Overwrites the tile at x 256, y 256, the one under the centre, with bytes that are no
		// PNG.
		java.io.FileOutputStream bad = new java.io.FileOutputStream(
				new File(atlas, "bad-16/bad-16-001/set/bad-16-001_256_256.png"));
		bad.write("no image".getBytes());
		bad.close();
		MapView view = new MapView("file:///c/Atlas", "bad", 176, 176);
		// the centre near map pixel (300, 300): in the tile that cannot be decoded
		double lat = TestMap.NORTH - (TestMap.NORTH - TestMap.SOUTH) * 300 / 512;
		double lon = TestMap.WEST + (TestMap.EAST - TestMap.WEST) * 300 / 512;
		view.setCenter(TileMath.fromLatLon(new GeoPoint(lat, lon, (byte) 0)));
		Image screen = Image.createImage(176, 176);
		view.paint(screen.getGraphics());
		// Open descriptors of this process, counted through /proc/self/fd as on Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 30; i++)
			view.paint(screen.getGraphics());
		// Thirty more paints each retry the bad tile; one file left open per try would add about
		// 30.
		assertTrue(new File("/proc/self/fd").list().length - open < 10);
		// The neighbouring tile still draws.
		assertEquals(TestMap.COLOURS[0][0], pixel(screen, 30, 30));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so the value compares with the 0xRRGGBB entries of COLOURS.
		return rgb[0] & 0xFFFFFF;
	}
}
