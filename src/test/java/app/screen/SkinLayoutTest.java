/*
 * Writes a skin folder with layout.xml, a red icon and a two-glyph bitmap font under the emulated
 * phone's file root, loads it through NavigationController.reset and checks painted pixels. The
 * other tests feed layout XML straight to SkinLayoutReader.parseScreens and paint each screen's
 * element chain into Recorder, which logs strings and pixel arrays instead of drawing. The asserts
 * then compare draw order, placement, anchors and token text.
 */
package app.screen;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.map.NavCanvas;
import app.ui.AppConfig;
import app.ui.NavigationController;
import math.fixed.FixedMath;

/**
 * A skin's layout.xml, its image and its bitmap font, read by the controller
 * and drawn; then the rules of the layout grammar and of the label tokens.
 */
public class SkinLayoutTest {

	/**
	 * One label at 10 %, 20 % showing 71 in the bitmap font digits, drawn green, and the icon at
	 * 50 %, 50 %; on a 100-pixel screen both land at those same pixel numbers.
	 */
	static final String SKIN = "<layout>\n"
			+ "<screen name=\"main\">\n"
			+ " <label><x>10</x><y>20</y><value>71</value><font>digits</font><color>00FF00</color>"
			+ "<hanchor>left</hanchor><vanchor>top</vanchor><beveltype>none</beveltype><filltype>none</filltype></label>\n"
			+ " <image><x>50</x><y>50</y><file>icon.png</file><hanchor>left</hanchor><vanchor>top</vanchor></image>\n"
			+ "</screen>\n</layout>\n";

	@BeforeClass
	public static void writeSkin() throws Exception {
		File skin = new File(wt.Phone.start(), "c/WeTravel/Skins/test");
		skin.mkdirs();
		// font "digits": '1' is 2 px wide, '7' is 3 px wide, 4 px high, black on white
		BufferedImage font = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 4; y++)
				font.setRGB(x, y, 0);
		ImageIO.write(font, "png", new File(skin, "digits.png"));
		// The first string's characters pair in order with the widths in the second, '1' 2 px and
		// '7' 3 px, so the strip image is their sum, 5 px, wide.
		DataOutputStream dat = new DataOutputStream(new FileOutputStream(new File(skin, "digits.dat")));
		dat.writeUTF("17");
		dat.writeUTF("23");
		dat.close();
		BufferedImage icon = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 3; x++)
			for (int y = 0; y < 3; y++)
				icon.setRGB(x, y, 0xFF0000);
		ImageIO.write(icon, "png", new File(skin, "icon.png"));
		FileWriter xml = new FileWriter(new File(skin, "layout.xml"));
		xml.write(SKIN);
		xml.close();
	}

	private static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	@Test
	public void chosenSkinIsDrawnWithItsImageAndBitmapFont() {
		AppConfig.rootPath = "//localhost/c/WeTravel/";
		AppConfig.skinName = "test";
		NavigationController nc = new NavigationController(new NavCanvas(null));
		// Set again after the controller is built, so reset reads this skin whatever the
		// constructor left in the two fields.
		AppConfig.rootPath = "//localhost/c/WeTravel/";
		AppConfig.skinName = "test";
		nc.reset();
		assertNotNull(nc.skinLayout.main);

		Image screen = Image.createImage(100, 100);
		nc.skinLayout.main.paint(screen.getGraphics(), nc);
		// "71" at 10 %, 20 % (+2 px): '7' over x 10-12, a 1 px gap, '1' over x 14-15
		assertEquals(0xFFFFFF, rgb(screen, 11, 21));
		assertEquals(0x00FF00, rgb(screen, 11, 23));
		assertEquals(0x00FF00, rgb(screen, 15, 25));
		assertEquals(0xFFFFFF, rgb(screen, 17, 23));
		// The 3 x 3 red icon covers x and y 50 to 52.
		assertEquals(0xFF0000, rgb(screen, 51, 51));
	}

	/** Records the strings drawn with system fonts. */
	static class Recorder extends Graphics {
		Vector drawn = new Vector();

		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		/**
		 * This 200 x 100 clip is the screen the percentages refer to: x 50 % gives 100 and y 25 %
		 * gives 25 in the anchor test.
		 */
		public int getClipWidth() {
			return 200;
		}

		public int getClipHeight() {
			return 100;
		}

		public void drawString(String s, int x, int y, int anchor) {
			drawn.addElement(s + "@" + x + "," + y + "/" + anchor);
		}

		public void setColor(int rgb) {
		}

		public void setFont(Font font) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
			// Only the first pixel is logged, alpha byte included, so an opaque red fill reads
			// ffff0000.
			drawn.addElement("rgb " + Integer.toHexString(rgb[offset]));
		}
	}

	private static Vector paint(ScreenElement chain, NavigationController nc) {
		Recorder g = new Recorder();
		// A screen the XML never defined stays null and paints nothing, giving an empty list.
		if (chain != null)
			chain.paint(g, nc);
		return g.drawn;
	}

	private static SkinLayout parse(String xml) {
		return SkinLayoutReader.parseScreens(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void elementsGoToTheirScreenLastFirst() {
		// The label outside any screen and the screen named other are not kept; main paints its
		// labels last one first, b before a.
		SkinLayout layout = parse("<label><value>stray</value></label>"
				+ "<screen name=\"main\"><label><value>a</value></label><label><value>b</value></label></screen>"
				+ "<screen name=\"info\"><label><value>i</value></label></screen>"
				+ "<screen name=\"other\"><label><value>o</value></label></screen>");
		// no font given: the default system font draws them
		assertEquals("[b@0,0/0, a@0,0/0]", paint(layout.main, null).toString());
		assertEquals("[i@0,0/0]", paint(layout.info, null).toString());
	}

	@Test
	public void labelIsPlacedInPercentOfTheScreenByItsAnchors() {
		SkinLayout layout = parse("<screen name=\"main\"><label><x>50</x><y>25</y><value>x</value>"
				+ "<font>sys:PBL</font><hanchor>right</hanchor><vanchor>bottom</vanchor></label></screen>");
		assertEquals("[x@100,25/" + (Graphics.RIGHT | Graphics.BOTTOM) + "]", paint(layout.main, null).toString());
		// a solid background with no transparency is drawn opaque
		layout = parse("<screen name=\"main\"><label><value>x</value><fillcolor1>FF0000</fillcolor1>"
				+ "<filltype>solid</filltype><transparency>0</transparency></label></screen>");
		assertEquals("rgb ffff0000", paint(layout.main, null).firstElement());
	}

	@Test
	public void tokensShowSpeedStreetAndRouteDistance() {
		NavCanvas canvas = new NavCanvas(null);
		NavigationController nc = new NavigationController(canvas);
		SkinLayout layout = parse("<screen name=\"main\">"
				+ "<label><value>{actiondist.m} m</value></label>"
				+ "<label><value>{curspd.pkmh} km/h {streetname}</value></label></screen>");
		// 10 m/s shows as 36 km/h, 10 x 3.6.
		canvas.gpsSpeed = FixedMath.fromInt(10); // m/s
		canvas.statusText = "Veldstraat";
		nc.remainingDistance = 0; // no route: the distance label is hidden
		assertEquals("[36 km/h Veldstraat@0,0/0]", paint(layout.main, nc).toString());
		nc.remainingDistance = 1200;
		nc.nextActionDistance = 250;
		// With a route the distance label shows as well, painted after the speed label because it
		// was declared first.
		assertEquals("[36 km/h Veldstraat@0,0/0, 250 m@0,0/0]", paint(layout.main, nc).toString());
	}
}
