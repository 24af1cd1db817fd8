/*
 * Raises the owner's progress gauge by 10 every 1.5 seconds until the gauge is full, then relabels
 * it. It stops early without relabelling once the owner is no longer searching.
 */
package app.ui;

/**
 * Advances the progress gauge every 1.5 seconds while the search is running.
 *
 */
final class ProgressUpdater implements Runnable
{
  private BluetoothDeviceScreen owner;
  
  ProgressUpdater(BluetoothDeviceScreen screen)
  {
    owner = screen;
  }
  
  public void run()
  {
    try 
    {
      while (BluetoothDeviceScreen.getProgress(owner).getValue() < BluetoothDeviceScreen.getProgress(owner).getMaxValue())
      {
        // The search state is checked before each sleep, so the last step can still land after the
        // search ends.
        if (!BluetoothDeviceScreen.isSearching(owner))
          return;
        Thread.sleep(1500);
        // With a maximum of 100, the gauge fills in ten steps, about 15 seconds.
        BluetoothDeviceScreen.getProgress(owner).setValue(BluetoothDeviceScreen.getProgress(owner).getValue() + 10);
      }
      BluetoothDeviceScreen.getProgress(owner).setLabel("Process Completed.");
    } 
    catch (InterruptedException e) 
    {
      throw new RuntimeException(e.getMessage());
    }
  }
}
