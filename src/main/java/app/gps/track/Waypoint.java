package app.gps.track;

import app.ui.AppConfig;
import app.util.TileMath;

import java.io.InputStream;

public final class Waypoint {
    public String name;
    public long longitude;
    public long latitude;
    public int screenX = Integer.MIN_VALUE;
    public int screenY = Integer.MIN_VALUE;
    private static int precision = 10;
    
    public Waypoint() {}
    
    public Waypoint(int i, int i2, String str) {
        screenX = i;
        screenY = i2;
        name = str;
    }
    
    public final void updateScreen() {
        screenY = (int) TileMath.toGridY(latitude, 26);
        screenX = (int) TileMath.toGridX(longitude, 26);
    }
    
    public final MapPoint toPoint() {
        MapPoint point;
        point = new MapPoint(longitude, latitude, 26);
        return point;
    }
    
    public static Waypoint[] parseGpx(InputStream stream, boolean inTrack, TrackLogger tl) {
        GpxParser gpxParser = new GpxParser(new Waypoint());
        GpxParser.setInTrack(gpxParser, inTrack);
        GpxParser.setRecorder(gpxParser, tl);
        try {
            GpxParser.getBuffer(gpxParser).parse(stream, gpxParser, 1024);
        } catch (Exception ex) {
            if (AppConfig.debug) {
                System.out.println(new StringBuffer("Exception parsing gpx file : ").append(ex.getMessage()).toString());
            }
        }
        return GpxParser.getPoints(gpxParser);
    }
    
    public static Waypoint[] append2(Waypoint[] input, Waypoint element) {
        Waypoint[] result = input;
        if (input == null) {
            result = new Waypoint[precision];
            
            for (int index = 0; index < precision; ++index) {
                result[index] = null;
            }
            
            result[0] = element;
            return result;
        } else if (input[input.length - 1] != null) {
            // full: grow by one block
            result = new Waypoint[input.length + precision];
            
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
            for (index = (input.length - 1) / precision * precision; index < input.length && result[index] != null; ++index) {
            }
            
            result[index] = element;
        }
        
        return result;
    }
}
