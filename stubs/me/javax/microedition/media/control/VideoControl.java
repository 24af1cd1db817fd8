package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/*
 * Compile-time stand-in for the JSR-135 (MMAPI) VideoControl, which no served
 * jar holds: only the members WeTravel's CameraCanvas and SnapshotSaver call.
 * The phone supplies the real one; MicroEmulator has no camera.
 */
public interface VideoControl extends Control {
	/**
	 * MMAPI also defines USE_GUI_PRIMITIVE and setDisplayFullScreen.
	 */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
