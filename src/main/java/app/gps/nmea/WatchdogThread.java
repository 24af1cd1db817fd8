package app.gps.nmea;

/**
 * Interrupts the monitored reader thread when a read, armed by
 * {@link #wakeUp}, has not brought data within the timeout; the reader
 * then drops its connection and opens it again.
 **/
public final class WatchdogThread extends Thread {

    /**
     * timeout is in milliseconds and is a short, so at most 32767.
     */
    public WatchdogThread(Thread monitoredThread, short timeout) { 
        super(); 
        this.monitored = monitoredThread;
        this.intervalMs = timeout;
    }

    /** Arms the watch for the read that follows. */
    public synchronized void wakeUp() {
        received = false;
        deadline = System.currentTimeMillis() + intervalMs;
        notify();
    }

    /** Called with true when the read has returned data. */
    public synchronized void setReceived(boolean value) {
        received = value;
    }

    public synchronized void run() {
        deadline = System.currentTimeMillis() + intervalMs;
        while(monitored != null && monitored.isAlive()) {
            long left = deadline - System.currentTimeMillis();
            // A deadline of 0 means disarmed. After firing once, the watch waits for the next
            // wakeUp.
            if(deadline != 0 && left <= 0) {
                // Interrupts only when setReceived(true) has not come since the watch was armed.
                if(!received) monitored.interrupt();
                deadline = 0;
            }
            try {
                // wait releases the lock so wakeUp and setReceived can run. When disarmed it wakes
                // every intervalMs to check that the monitored thread is still alive. At least 1
                // ms, because wait(0) would never time out.
                wait(deadline == 0 ? intervalMs : Math.max(left, 1));
            } catch(InterruptedException ie) {
            }
        }
    }
    
    private short intervalMs = 3100;
    private Thread monitored;
    private boolean received;
    private long deadline;
}
