/*
 * Wraps one shared ComGpsReader that reads a GPS stream URL, creating and starting it in the
 * constructor, and passes listener and last-fix requests to it. The reader writes the fix status
 * back through setState (1 for a valid fix, 2 for none), and stop sets 3.
 */
package app.gps;

import app.gps.nmea.GpsFix;
import app.gps.nmea.GpsListener;
import app.gps.nmea.GpsProvider;
import app.ui.AppConfig;
import app.util.Log;

import java.io.IOException;

public final class ComGpsProvider extends GpsProvider
{
  private static ComGpsProvider instance = null;
  private ComGpsReader reader = null;

  private int state = 2;

  private ComGpsProvider(String url, int type) throws IOException
  {
    ComGpsReader receiver = new ComGpsReader(this, url, type);
    receiver.start();
    this.reader = receiver;
    if (AppConfig.gpsTrace)
    {
      if (this.reader == null) Log.log("GPS not set for com GPS !!");
      else Log.log("GPS set for com gps");
    }
  }
  
  public static ComGpsProvider getInstance(String url, int type) throws IOException
  {
    // url and type count only on the first call, or on the first call after stop; any other call
    // gets the existing provider.
    if (instance == null) instance = new ComGpsProvider(url, type);
    return instance;
  }
  
  public final int getState()
  {
    return this.state;
  }
  
  public final void setState(int status)
  {
    this.state = status;
  }
  
  protected final GpsFix getLastFix()
  {
    if (AppConfig.gpsTrace) Log.log("last known location for com GPS asked");
    return this.reader.getLastLocation();
  }
  
  public final void setListener(GpsListener listener, int interval, int timeout, int maxAge)
  {
    if (AppConfig.gpsTrace)
    {
      if (listener != null) Log.log("Setting COM location listener");
      else Log.log("Trying to set null COM location listener !");
    }
    // interval, timeout and maxAge are not passed on; -1 gives the reader its one-second minimum
    // gap.
    this.reader.setListener(listener, -1);
  }
  
  public final void stop()
  {
    if (this.reader != null)
    {
      this.reader.stop();
      this.state = 3;
      this.reader.setListener(null, -1);
    }
    // a stopped receiver lets the next getInstance open its URL again
    if (instance == this) instance = null;
  }
}
