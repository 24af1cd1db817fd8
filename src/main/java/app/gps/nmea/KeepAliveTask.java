/*
 * Timer task that writes a single zero byte to its reader's output on each run, and cancels itself
 * once that output is null or a write throws IOException.
 */
package app.gps.nmea;

import java.io.IOException;
import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {
    
    private BtNmeaReader owner;
    
    KeepAliveTask(BtNmeaReader owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            if(BtNmeaReader.getOutput(owner) == null) { cancel(); return; }
            BtNmeaReader.getOutput(owner).write(0);
        } catch(IOException ioe) {
            cancel();
        }
    }
}
