/*
 * Opens a single Bluetooth serial GPS receiver and hands the work to a BtNmeaReader. open checks
 * the configuration and keeps at most one live instance in a static field. The constructor builds
 * a btspp URL and starts the reader, which connects at once, so a connection failure surfaces from
 * open. Fixes, listener registration and shutdown all go through the reader, and stop clears the
 * static field so a later open can connect again.
 */
package app.gps.nmea;

import java.io.IOException;

final class BtGpsProvider extends GpsProvider {

  private BtNmeaReader reader;

  private String address;

  private int state;

  private static BtGpsProvider instance = null;

  private BtGpsProvider(String deviceAddress, String reserved) throws IOException {
    reader = null;
    address = null;
    state = 2;
    // try channel 1 first, then channel 2
    for (int i = 1; i <= 2; i++)
      try {
        String channel = Integer.toString(i);
        String url;
        if (channel == null || deviceAddress == null)
          url = null;
        else {
          StringBuffer buffer = new StringBuffer();
          if (!deviceAddress.substring(0, "btspp://".length()).equals("btspp://"))
            buffer.append("btspp://");
          buffer.append(deviceAddress);
          if (deviceAddress.indexOf(':', "btspp://".length() + 1) < 0)
            buffer.append(':').append(channel);
          if (deviceAddress.indexOf(';') < 0)
            buffer.append(";master=false;encrypt=false;authenticate=false");
          url = buffer.toString();
        }
        address = url;
        // start opens the connection synchronously, so an IOException on channel 1 lands in the
        // catch and the loop tries channel 2; only the channel 2 failure is thrown.
        reader = new BtNmeaReader(this, address);
        reader.start();
        return;
      } catch (IOException e) {
        if (i == 2)
          throw e;
      }

  }

  public static GpsProvider open(ReceiverConfig config) {
    try {

      if (instance != null)
        throw new ProviderUnavailableException("Bluetooth GPS socket already in use.");

      boolean valid = true;

      // A horizontal accuracy below 1 or a missing address makes open return null instead of
      // connecting.
      if (config.getHorizontalAccuracy() < 1)
        valid = false;
      else
        if (config.getAddress() == null)
          valid = false;

      if (valid) {
        String deviceAddress = config.getAddress();

        if (instance == null)
          instance = new BtGpsProvider(deviceAddress, null);
        return instance;
      }
      return null;
    } catch (Throwable t) {
      // Checked exceptions such as the IOException from the constructor leave open unwrapped
      // through rethrow, even though open declares none.
      throw rethrow(t);
    }
  }

  public final int getState() {

    return state;

  }

  public final void setState(int newState) {

    state = newState;

  }

  protected final GpsFix getLastFix() {

    return reader.getLastFix();

  }

  public final void setListener(GpsListener locationListener, int interval, int timeout, int maxAge) {

    // The interval, timeout and maxAge arguments are not passed on; -1 makes the reader fall back
    // to at most one notification per second.
    reader.setListener(locationListener, -1);

  }

  public final void stop() {

    if (reader != null) {
      reader.stop();
      state = 3;
      reader.setListener(null, -1);
    }
    // a stopped receiver frees the socket for the next open
    if (instance == this)
      instance = null;
  }

  // rethrows any throwable, checked or not, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets the caller's inference pick RuntimeException for T, so the compiler
    // accepts the throw while the original throwable passes through unchanged.
    throw (T) thrown;
  }
}
