package app.gps.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.AppConfig;
import app.ui.NavigationController;
import app.util.ByteBuffer;
import app.util.CacheFiles;
import app.util.LongTree;
import app.util.RouteRenderer;
import app.util.TileMath;
import math.fixed.FixedMath;

/** Vector map: the tiles around a position load from the test map, the streets are found and drawn. */
public class TileManagerTest {

	static NavigationController controller;

	@BeforeClass
	public static void layMap() throws Exception {
		// The map files go under the emulated file root, and mapPath below names the same
		// directory in its "//localhost/..." form.
		TestMap.write(new File(wt.Phone.start(), "c/WeTravel/Map"));
		controller = new NavigationController(null);
		AppConfig.mapPath = "//localhost/c/WeTravel/Map";
		AppConfig.mapName = "";
	}

	@Test
	public void streetsAroundThePositionLoadAndDraw() throws Exception {
		TileManager tiles = new TileManager(controller);
		// 150 grid units east and 400 south of J1 (y falls to the south, as the bearing check
		// below shows); bearing 270 in that convention is south.
		MapPoint here = new MapPoint(TestMap.J1X + 150, TestMap.J1Y - 400, (byte) 0);
		assertTrue(tiles.loadTile(here, false));
		// the ways just parsed are found before update sorts them into the buckets
		assertEquals(TestMap.VELDSTRAAT, tiles.findClosestSegmentLoaded(here, 270, true, 0).street.wayId);
		tiles.update(here, 14, false);
		// heading south, on Veldstraat; its name comes from the street records
		Segment seg = tiles.findClosestSegmentLoaded(here, 270, true, 0);
		assertEquals(TestMap.VELDSTRAAT, seg.street.wayId);
		seg.street.loadDetails();
		assertEquals("Veldstraat", seg.street.details.getDisplayName());
		MapPoint j1 = tiles.getNode(TestMap.key(TestMap.J1X, TestMap.J1Y));
		assertTrue(j1.routed);
		// Kortrijksesteenweg goes on in the tile east, loaded as a neighbour
		while (tiles.createTile(new MapPoint(TestMap.KX - 2000, TestMap.KY, (byte) 0), -1, -1)) {
		}
		Segment last = tiles.getStreet(TestMap.KORTRIJKSESTEENWEG).firstSegment;
		// The segments keep their indices 0, 1, 2 across the tile border; after the loop, last is
		// the segment following index 2, and it must end at K.
		for (int i = 0; i < 3; i++, last = last.next) {
			assertEquals(i, last.index);
		}
		assertEquals(TestMap.key(TestMap.KX, TestMap.KY), last.endNode.key());
		// a manager without a listener (the route instructions' one) loads as well
		assertTrue(new TileManager().loadTile(here, false));

		// drawn around J1: the road lies under the centre of the screen
		Image image = Image.createImage(200, 200);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 200, 200);
		MapProjection.setOrigin(TestMap.J1X, TestMap.J1Y, 100L);
		// a bearing (east 0, counter-clockwise) weighs x as the distances do: Veldstraat leaves J1 south-south-east
		double cos = Math.cos(Math.toRadians(TestMap.J1Y * 180.0 / (1 << 26) - 90));
		assertEquals(360 + Math.toDegrees(Math.atan2(-500, 2 * cos * 200)),
				j1.bearingTo(new MapPoint(TestMap.J1X + 200, TestMap.Y0 + 1500, (byte) 0)), 1);
		MapProjection.setZoom(14);
		RouteRenderer.setViewport(-100, -100, 100, 100, 100, 100);
		// After update every loaded street hangs in one of the bucket chains, so this walk draws
		// all of them.
		for (int b = 0; b < TileManager.BUCKET_COUNT; b++) {
			for (Street s = tiles.buckets[b]; s != null; s = s.next) {
				for (Segment sg = s.firstSegment; sg != null; sg = sg.next) {
					RouteRenderer.drawLinkLod(null, g, sg, 14);
				}
			}
		}
		// Kortrijksesteenweg at J1, Veldstraat north of it, nothing to the north-west
		assertEquals(AppConfig.routeColors[2], pixel(image, 100, 100));
		assertEquals(AppConfig.routeColors[4], pixel(image, 100, 20));
		// 0 is the black fill from above: no road reaches the north-west corner.
		assertEquals(0, pixel(image, 20, 20));
	}

	@Test
	public void gridCoordinatesConvertBackAtTheirZoom() {
		long lon = FixedMath.parse("3.7145"), lat = FixedMath.parse("51.048");
		// one grid step at zoom 16
		long step = FixedMath.fromInt(360) >> 16;
		assertEquals(lon, TileMath.fromGridX(TileMath.toGridX(lon, 16), 16), step);
		assertEquals(lat, TileMath.fromGridY(TileMath.toGridY(lat, 16), 16), step);
	}

	@Test
	public void jarBasedMapIsReadFromTheClassPath() throws Exception {
		// The map is written into the class path root. The names already there are kept so that
		// finally deletes only the files this test added.
		File root = new File(TileManagerTest.class.getResource("/").toURI());
		java.util.List before = java.util.Arrays.asList(root.list());
		TestMap.write(root);
		// With an empty mapPath the tiles are read from the class path.
		AppConfig.mapPath = "";
		try {
			TileManager tiles = new TileManager(controller);
			assertTrue(tiles.loadTile(new MapPoint(TestMap.J1X, TestMap.J1Y, (byte) 0), false));
			assertNotNull(tiles.getStreet(TestMap.NEDERKOUTER));
		} finally {
			// Puts back the path layMap set, which the other tests read.
			AppConfig.mapPath = "//localhost/c/WeTravel/Map";
			File[] files = root.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!before.contains(files[i].getName())) {
					files[i].delete();
				}
			}
		}
	}

	@Test
	public void poiIconsAreDrawnAroundThePosition() throws Exception {
		CacheFiles.loadConfig();
		AppConfig.settingsFlags = "2";
		AppConfig.poiTypes = "28";
		PoiLoader pois = new PoiLoader();
		pois.load(new MapPoint(TestMap.J1X, TestMap.J1Y, (byte) 0));
		assertEquals(3, pois.count);
		// the TomTom files of the filter: a field past the last one is none
		assertNull(CacheFiles.getSemicolonField("a.ov2;b.ov2;c.ov2", 4));
		Image image = Image.createImage(200, 200);
		MapProjection.setOrigin(TestMap.J1X, TestMap.J1Y, 100L);
		MapProjection.setMatrix(0, 0);
		MapProjection.setViewport(0, 0, 16);
		RouteRenderer.setViewport(-100, -100, 100, 100, 100, 100);
		RouteRenderer.drawNodeImages(image.getGraphics(), pois);
		// Pizzeria Roma, 200 x 100 grid units north-east of J1: the food icon
		MapProjection at = new MapProjection(TestMap.J1X + 200, TestMap.J1Y + 100);
		at.project();
		assertEquals(0xD02020, pixel(image, 100 + (int) at.screenX, 100 - (int) at.screenY));
		// POI names turned on after the records were first held without them: the next load keeps the names
		AppConfig.settingsFlags = "6";
		// Records already held without names must be dropped, or the next load would keep them
		// nameless.
		pois.reset();
		pois.load(new MapPoint(TestMap.J1X, TestMap.J1Y, (byte) 0));
		assertEquals("Hotel Gent", pois.getRecord(2, true).name);
	}

	@Test
	public void wayWithOnlyOneJunctionInTheTileLoads() throws Exception {
		// Kortrijksesteenweg's junction J2 alone: its next node and next junction (the way's end) lie outside
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream nav = new DataOutputStream(data);
		// The low 12 bits of x and y are packed into 24 bits and written as a byte plus a short.
		// Example: 0xABC and 0xDEF give 0xABCDEF.
		int offset = ((TestMap.J2X & 0xFFF) << 12) | (TestMap.J2Y & 0xFFF);
		nav.writeByte(offset >> 16);
		nav.writeShort(offset);
		nav.writeByte(2);
		nav.writeByte(255);
		nav.writeByte(4);
		nav.writeByte(0);
		nav.writeShort(300);
		// The way's next junction is written as full coordinates and lies outside TILE.
		nav.writeInt(TestMap.KX);
		nav.writeInt(TestMap.KY);
		ByteBuffer navNodes = new ByteBuffer();
		navNodes.readFrom(new ByteArrayInputStream(data.toByteArray()), data.size());
		Street way = new Street();
		way.wayId = TestMap.KORTRIJKSESTEENWEG;
		way.buildSegments(TestMap.TILE, new ByteBuffer(), navNodes, new LongTree());
		// Only one end of the way lies in the tile, so no segment is built and buildSegments must
		// not fail.
		assertNull(way.firstSegment);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so the result compares with plain RGB values.
		return rgb[0] & 0xFFFFFF;
	}
}
