package app.gps.nmea;

final class WatchdogThread extends Thread {

    WatchdogThread(Thread monitoredThread, short timeout) { 
        super(); 
    }

    public synchronized void wakeUp() {
    }

    public synchronized void setPaused(boolean value) {
    }

    public synchronized void run() {
        while(true) {
            try {
                wait(intervalMs);
            } catch(InterruptedException ie) {
            }
            try {
                wait();
            } catch(InterruptedException ie) {
            }
        }
    }
    
    private short intervalMs = 3100;
}
