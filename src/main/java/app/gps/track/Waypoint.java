/*
 * Holds a named position in fixed-point latitude and longitude and, once updateGrid runs, in
 * level-26 grid coordinates. The static helpers run a GPX parse and grow waypoint arrays.
 */
package app.gps.track;

import app.ui.AppConfig;
import app.util.TileMath;

import java.io.InputStream;

public final class Waypoint {
    public String name;
    public long longitude;
    public long latitude;
    /**
     * Integer.MIN_VALUE means the grid position has not yet been computed from latitude and
     * longitude.
     */
    public int gridX = Integer.MIN_VALUE;
    public int gridY = Integer.MIN_VALUE;
    private static int blockSize = 10;
    
    public Waypoint() {}
    
    public Waypoint(int x, int y, String label) {
        gridX = x;
        gridY = y;
        name = label;
    }
    
    public final void updateGrid() {
        gridY = (int) TileMath.toGridY(latitude, 26);
        gridX = (int) TileMath.toGridX(longitude, 26);
    }
    
    public final MapPoint toPoint() {
        MapPoint point;
        point = new MapPoint(longitude, latitude, 26);
        return point;
    }
    
    public static Waypoint[] parseGpx(InputStream stream, boolean inTrack, TrackLogger tl) {
        GpxParser gpxParser = new GpxParser(new Waypoint());
        // The flag and recorder must be set before the parse starts, since the callbacks read
        // them. The result is null when no waypoint closed, and a parse error still returns the
        // points collected before it.
        GpxParser.setInTrack(gpxParser, inTrack);
        GpxParser.setRecorder(gpxParser, tl);
        try {
            GpxParser.getParser(gpxParser).parse(stream, gpxParser, 1024);
        } catch (Exception ex) {
            if (AppConfig.debug) {
                System.out.println(new StringBuffer("Exception parsing gpx file : ").append(ex.getMessage()).toString());
            }
        }
        return GpxParser.getPoints(gpxParser);
    }
    
    /**
     * Arrays grow by blockSize and keep filled slots contiguous from index 0, with nulls after
     * them. A null input gets a new 10-slot array, and a full array of 10 becomes 20 with the
     * element at index 10. Otherwise the element goes into the first null of the last block of the
     * same array, which is changed in place, so callers must keep the returned array.
     */
    public static Waypoint[] append(Waypoint[] input, Waypoint element) {
        Waypoint[] result = input;
        if (input == null) {
            result = new Waypoint[blockSize];
            
            for (int index = 0; index < blockSize; ++index) {
                result[index] = null;
            }
            
            result[0] = element;
            return result;
        } else if (input[input.length - 1] != null) {
            // full: grow by one block
            result = new Waypoint[input.length + blockSize];
            
            int n;
            for (n = 0; n < input.length; ++n) {
                result[n] = input[n];
            }
            
            for (n = input.length; n < result.length; ++n) {
                result[n] = null;
            }
            
            result[input.length] = element;
            return result;
        } else {
            // find the first free slot in the last block
            int index;
            for (index = (input.length - 1) / blockSize * blockSize; index < input.length && result[index] != null; ++index) {
            }
            
            result[index] = element;
        }
        
        return result;
    }
}
