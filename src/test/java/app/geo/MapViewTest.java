package app.geo;

import static org.junit.Assert.assertEquals;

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
		assertEquals(16, view.map.findLevel(20, true, view.center));
		Image screen = Image.createImage(176, 176);
		view.paint(screen.getGraphics());
		assertEquals(TestMap.COLOURS[1][1], pixel(screen, 88, 88));
		assertEquals(TestMap.COLOURS[0][0], pixel(screen, 30, 30));
		assertEquals(TestMap.COLOURS[1][0], pixel(screen, 150, 30));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
