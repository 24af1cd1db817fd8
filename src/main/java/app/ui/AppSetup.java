/*
 * Shows a full-canvas white background with one image from CacheFiles centred on it. init must run
 * before show, because show uses the Display that init takes from the MIDlet. The image is loaded
 * again on every paint.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.util.CacheFiles;

/*
 * Displays a logo image.
 */
public final class AppSetup extends Canvas {
	private Display display = null;

	/** Constructor */
	public AppSetup() {
	}

	public final void init(final MIDlet midlet) {
		display = Display.getDisplay(midlet);
	}

	public final void show() {
		display.setCurrent(this);
	}

	/** Called when screen needs updating. */
	public final void paint(final Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		try {
			// Any exception from loading or drawing is ignored, and the white background stays on
			// screen.
			Image img = CacheFiles.loadImage("/Images/wt76.png");
			g.drawImage(img, g.getClipWidth() / 2, g.getClipHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		} catch (Exception ignoreMe) {
		}
	}
}
