/*
 * Routes pointer input to on-screen buttons described as HitRegions whose edges are given in
 * percent of the canvas size. findHandler remembers the first region containing the press point.
 * dispatch fires that region only if the release point is still inside it, and forgets the region
 * in every case. A listener command and an optional key code can both be triggered from one
 * region.
 */
package app.ui;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import app.util.Cursor;
import app.util.IntTree;

/**
 * This class handles routing of events to the intended listener
 * */
public final class InputHandler {
	private HitRegion pending = null;
	private ButtonCanvas canvas;
	CommandListener listener;
	IntTree regions = new IntTree();
	int count = 0;
	public InputHandler(ButtonCanvas c) {
	  canvas = c;
	}
	public void add(HitRegion r) {
	  // The running count gives each region its own key, in the order the regions are added.
	  regions.put(count++, r);
	}
	public void setListener(CommandListener l) {
	  listener = l;
	}
	/** Draws each region as a framed label. */
	public void draw(Graphics g, ButtonCanvas c) {
	  Cursor crs = regions.iterator();
	  while (crs.hasNext()) {
	    HitRegion r = (HitRegion)crs.next();
	    // Percentages scale to pixels: left 10 and right 60 on a 240-pixel-wide canvas give x 24
	    // and width 120.
	    int x = r.left * c.getWidth() / 100;
	    int y = r.top * c.getHeight() / 100;
	    int w = (r.right - r.left) * c.getWidth() / 100;
	    int h = (r.bottom - r.top) * c.getHeight() / 100;
	    g.setColor(0xFFFFFF);
	    g.fillRect(x, y, w, h);
	    g.setColor(0x000000);
	    g.drawRect(x, y, w, h);
	    if (r.label != null) {
	      g.drawString(r.label, x + w / 2, y + h / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	    }
	  }
	}
	public boolean findHandler(int x, int y) {
	  Cursor crs = regions.iterator();
	  HitRegion r = null;
	  while (crs.hasNext()) {
	    HitRegion test = (HitRegion)crs.next();
	    if (test.contains(canvas, x, y)) {
	      r = test;
	      break;
	    }
	  }
	  if (r != null) {
	    pending = r;
	    return true;
	  }
	  return false;
	}
	public boolean hasPending() {
	  if (pending != null) {
	    return true;
	  }
	  return false;
	}
	public boolean dispatch(int x, int y) {
	  if (pending != null && pending.contains(canvas, x, y)) {
      if (listener != null)
        listener.commandAction(pending.command, canvas);
      // Integer.MIN_VALUE marks a region with no key; any other tag is also passed to keyPressed
      // as a key code.
      if (pending.tag != Integer.MIN_VALUE) {
        canvas.keyPressed(pending.tag);
      }
      pending = null;
	    return true;
	  }
	  pending = null;
	  return false;
	}
}
