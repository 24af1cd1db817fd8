package app.gps.nmea;

import java.io.IOException;
import java.util.TimerTask;

final class PollTask extends TimerTask {
    
    private BtNmeaReader owner;
    
    PollTask(BtNmeaReader owner) {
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
