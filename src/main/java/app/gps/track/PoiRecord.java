package app.gps.track;

import app.ui.AppConfig;
import app.util.CacheFiles;

import java.io.InputStream;

// Data class for a POI entry in a TT binary file
public final class PoiRecord {

    public int x, y;
    public short category;
    public String name = null;

    // Read the next record from the stream
    // Returns true if the record tag is not the expected one
    public static boolean readNext(InputStream is) {
        boolean invalid = false;
        try {
            int tag = is.read();
            if (tag != 2) {
                invalid = true;
            } else {
                int junk = CacheFiles.readInt32(is);
                junk = CacheFiles.readInt32(is);
                junk = CacheFiles.readInt32(is);
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                System.out.println("Exception reading TT file " + e.getMessage());
            }
        }
        return invalid;
    }
}
