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
      while (owner.getProgress().getValue() < owner.getProgress().getMaxValue())
      {
        if (!owner.isSearching())
          return;
        Thread.sleep(1500);
        owner.getProgress().setValue(owner.getProgress().getValue() + 10);
      }
      owner.getProgress().setLabel("Process Completed.");
    } 
    catch (InterruptedException e) 
    {
      throw new RuntimeException(e.getMessage());
    }
  }
}
