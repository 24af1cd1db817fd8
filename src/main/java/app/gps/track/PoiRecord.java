package app.gps.track;

import app.ui.AppConfig;
import app.util.CacheFiles;
import math.fixed.FixedMath;

import java.io.InputStream;

// Data class for a POI entry in a TT binary file
public final class PoiRecord {

    public int x, y;
    public short category;
    public String name = null;

    // Read the next record from the stream into this one
    // Returns true if the record tag is not the expected one
    public boolean readNext(InputStream is) {
        boolean invalid = false;
        try {
            // Layout: tag byte 2, int32 length, then lon and lat as int32 scaled by 100000, then
            // the name.
            int tag = is.read();
            // Any other tag, including -1 at end of stream, reports true, which callers treat as
            // the end.
            if (tag != 2) {
                invalid = true;
            } else {
                int length = CacheFiles.readInt32(is);
                long lon = FixedMath.divide(FixedMath.fromInt(CacheFiles.readInt32(is)), FixedMath.fromInt(100000));
                long lat = FixedMath.divide(FixedMath.fromInt(CacheFiles.readInt32(is)), FixedMath.fromInt(100000));
                MapPoint p = new MapPoint(lon, lat);
                x = p.x;
                y = p.y;
                // the zero-terminated name fills the rest of the record
                StringBuffer sb = new StringBuffer();
                // 13 header bytes are already read (1+4+4+4), so length 20 leaves 7 name bytes.
                // Zero bytes are dropped.
                for (int i = 13; i < length; i++) {
                    int c = is.read();
                    if (c > 0) {
                        sb.append((char) c);
                    }
                }
                name = sb.toString();
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                System.out.println("Exception reading TT file " + e.getMessage());
            }
        }
        return invalid;
    }
}
