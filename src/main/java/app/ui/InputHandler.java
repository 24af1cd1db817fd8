package app.ui;

import javax.microedition.lcdui.CommandListener;

import app.util.Cursor;
import app.util.IntTree;

/**
 * This class handles routing of events to the intended listener
 * */
public final class InputHandler {
	private HitRegion pending = null;
	private ButtonCanvas canvas;
	CommandListener listener;
	IntTree buffer = new IntTree();
	int counter = 0;
	public InputHandler(ButtonCanvas c) {
	  canvas = c;
	}
	public boolean findHandler(int x, int y) {
	  Cursor crs = buffer.iterator();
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
	  if (pending.contains(canvas, x, y)) {
      if (listener != null)
        listener.commandAction(pending.command, canvas);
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
