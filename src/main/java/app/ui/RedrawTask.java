package app.ui;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/*
 * Repaints a canvas once, if it is still shown; the canvas schedules it again
 * when it paints.
 */
final class RedrawTask extends TimerTask {
	private Canvas canvas;

	RedrawTask(Canvas canvas, Object owner) {
		this.canvas = canvas;
	}

	public void run() {
		if (canvas.isShown()) {
			canvas.repaint();
		}
	}
}
