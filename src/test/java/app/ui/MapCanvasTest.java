package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.gps.track.MapPoint;
import app.gps.track.MapProjection;
import app.gps.track.TestMap;

/** The map browser (View_Map): the streets around the camera are drawn, the arrow keys pan it. */
public class MapCanvasTest {

	@Test
	public void drawsTheStreetsAroundTheCameraAndPans() throws Exception {
		TestMap.write(new File(wt.Phone.start(), "c/WeTravel/Map"));
		MapCanvas canvas = new MapCanvas();
		canvas.controller = new NavigationController(null);
		AppConfig.mapPath = "//localhost/c/WeTravel/Map";
		AppConfig.mapName = "";
		MapPoint camera = new MapPoint(TestMap.J1X, TestMap.J1Y, (byte) 0);
		canvas.setCamera(camera);
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image image = Image.createImage(w, h);
		canvas.drawContent(image.getGraphics());
		// Kortrijksesteenweg through the centre, Veldstraat up from it
		assertEquals(AppConfig.routeColors[2], pixel(image, w / 2 + 30, h / 2));
		assertEquals(AppConfig.routeColors[4], pixel(image, w / 2, h / 2 - 30));

		canvas.handleKey(canvas.getKeyCode(Canvas.LEFT));
		// The pan changes the camera object passed to setCamera, by one scale step in map units.
		assertEquals(TestMap.J1X - MapProjection.getScale(), camera.x);
		canvas.drawContent(image.getGraphics());
		assertTrue(pixel(image, w / 2, h / 2 - 30) != AppConfig.routeColors[4]);
		// the street moved right by the pan step in pixels
		int shift = (MapProjection.getScale() * 1000 / MapProjection.xScale) >> 2;
		assertEquals(AppConfig.routeColors[4], pixel(image, w / 2 + shift, h / 2 - 30));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so the value compares with the RGB route colours.
		return rgb[0] & 0xFFFFFF;
	}
}
