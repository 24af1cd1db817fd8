/*
 * Runs a thread that holds its own lock and loops forever, alternating a wait of up to timeout
 * milliseconds (3100) with a wait that lasts until a notify.
 */
package app.gps;

final class Watchdog extends Thread
{
  private short timeout = 3100;

  Watchdog(Thread master, short timeout)
  {

  }

  public final synchronized void pulse()
  {
  }

  public final synchronized void setReceiving(boolean bool)
  {
  }

  public final synchronized void run()
  {
    while (true)
    {
      try
      {
        wait(this.timeout);
      }
      catch (InterruptedException e)
      {
      }
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
      }
    }
  }
}
