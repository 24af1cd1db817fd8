package app.ui;

import app.gps.nmea.GpsProvider;

/**
 * Searches the Bluetooth devices in range and hands the result to the
 * device screen: the list of { name, address } pairs, or a message.
 */
final class DeviceSearcher implements Runnable
{
  private BluetoothDeviceScreen screen;
  private BluetoothDeviceScreen result;

  DeviceSearcher(BluetoothDeviceScreen screen, BluetoothDeviceScreen result)
  {
    this.screen = screen;
    this.result = result;
  }

  public void run()
  {
    try
    {
      // Null means no Bluetooth and an empty array no device in range; only a non-empty list is
      // stored in devices.
      String[][] found = GpsProvider.discoverDevices();
      if (found == null)
        result.message = "No Bluetooth on this device";
      else if (found.length == 0)
        result.message = "No device found";
      else
        result.devices = found;
    }
    catch (Exception e)
    {
      result.message = "Search failed: " + e.getMessage();
    }
    // Runs after a failed search too, so the screen always gets the result.
    BluetoothDeviceScreen.showDevices(screen);
  }
}
