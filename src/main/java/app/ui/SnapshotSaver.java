/*
 * Takes a camera snapshot and writes it under rootPath in CurrentTraces with a timestamped name.
 * It then adds the file as a waypoint at the camera position, using the camera's name and comment,
 * and clears both. When settings flag 20 is set, it also decodes the image and scales it to 64.
 * Any failure is logged.
 */
package app.ui;

import app.log.Log;
import app.util.CacheFiles;
import app.util.TraceFiles;
import javax.microedition.lcdui.Image;

/**
 * Takes a camera snapshot, saves it and adds it as a waypoint to the current
 * trace.
 *
 */
final class SnapshotSaver implements Runnable 
{
  private CameraCanvas camera;
  
  SnapshotSaver(CameraCanvas camera)
  {
    this.camera = camera;
  }
  
	public final void run()
	{
		try
		{
      byte[] snapshot;
			// A null or empty encoding both fall back to getSnapshot(null), which uses the
			// platform's default format.
			if (AppConfig.snapshotEncoding != null)
      {
        if (AppConfig.snapshotEncoding.length() > 0)
          snapshot = 
            CameraCanvas.getVideoControl(camera).getSnapshot(AppConfig.snapshotEncoding);
        else
          snapshot = CameraCanvas.getVideoControl(camera).getSnapshot(null);
      }
      else 
        snapshot = CameraCanvas.getVideoControl(camera).getSnapshot(null);
      
      Image image = null;
      String fileName = "WTimg" + CacheFiles.formatTimestamp(1) + ".jpg";
      CacheFiles.saveBytes(
        "file:" + AppConfig.rootPath + 
        "CurrentTraces/" + fileName, snapshot);
      // The waypoint stores only the file name, without the path.
      TraceFiles.addWaypoint(camera.position, (short) 1, 
        camera.name, camera.comment, fileName);
      // Clearing these keeps the next snapshot from reusing this one's name and comment.
      camera.name = "";
      camera.comment = "";

			// When flag 20 is clear, the work ends here: the image is saved but not decoded or
			// scaled.
			if (!CacheFiles.isFlagSet(AppConfig.settingsFlags, 20))
				return;

			image = Image.createImage(snapshot, 0, snapshot.length);
			CameraCanvas.scaleImage(camera, image, 64);
		}
		catch (Exception e) 
		{
			Log.error("Get snapshot failed, exception : " + e.getMessage());
		}
	}

}
