/*
 * Receives callbacks from HtmlParser while a GPX-style file is read and turns them into two
 * outputs: waypoints, collected into a growing array, and track points, forwarded to an optional
 * TrackLogger. Attribute and text callbacks fill pending state, either the current Waypoint or the
 * lat, lon, elevation and time strings. Closing tags commit that state, so a point is stored only
 * once its element closes. Waypoint.parseGpx sets the track flag and recorder through the static
 * helpers before the parse starts, and reads the points afterwards.
 */
package app.gps.track;

import app.parse.HtmlHandler;
import app.parse.HtmlParser;
import app.ui.AppConfig;
import math.fixed.FixedMath;

final class GpxParser implements HtmlHandler {
    private Waypoint current;
    private HtmlParser parser;
    private Waypoint[] points;
    private boolean inTrack;
    private TrackLogger recorder;
    
    private String lat;
    private String lon;
    private String time;
    private String elevation;
    
    GpxParser(Waypoint waypoint) {
        current = new Waypoint();
        parser = new HtmlParser();
        points = null;
        inTrack = false;
        recorder = null;
        lat = null;
        lon = null;
        time = null;
        elevation = null;
    }
    
    /**
     * Waypoint coordinates are parsed to fixed point at once. Track-point coordinates are kept as
     * raw strings because TrackLogger converts them itself. A malformed value is logged in debug
     * mode and the attribute is skipped.
     */
    public final void onAttribute(String element, String key, String value) {
        if (element.equalsIgnoreCase("wpt")) {
            try {
                value = value.trim();
                if (key.trim().equalsIgnoreCase("lat")) {
                    current.latitude = FixedMath.parse(value);
                } else {
                    if (key.trim().equalsIgnoreCase("lon")) {
                        current.longitude = FixedMath.parse(value);
                    }
                }
            } catch (Exception ex) {
                if (AppConfig.debug) {
                    System.out.println(new StringBuffer("Exception while parsing attribute ").append(key).append(" : ").append(ex.getMessage()).toString());
                }
            }
        }
        
        if (element.equalsIgnoreCase("trkpt")) {
            try {
                value = value.trim();
                if (key.trim().equalsIgnoreCase("lat")) {
                    lat = value;
                    return;
                } else {
                    if (key.trim().equalsIgnoreCase("lon")) {
                        lon = value;
                    }
                }
            } catch (Exception ex) {
                if (AppConfig.debug) {
                    System.out.println(new StringBuffer("Exception while parsing attribute ").append(key).append(" : ").append(ex.getMessage()).toString());
                }
            }
        }
    }
    
    public final void onTagName(String element) {}
    
    public final void onTagClose(String element) {
        if (element.equalsIgnoreCase("wpt") || element.equalsIgnoreCase("lookat")) {
            current.updateGrid();
            // append may return a new array, so the field is reassigned. The fresh Waypoint then
            // keeps the next element's values from overwriting the one just stored.
            points = Waypoint.append(points, current);
            current = new Waypoint();
        }
        
        if (element.equalsIgnoreCase("trkpt") && recorder != null) {
            try {
                // The timed path also feeds elevation and timestamp statistics. Otherwise only the
                // position is encoded.
                if (recorder.hasTime) {
                    recorder.addTrackPoint(lat, lon, elevation, time);
                } else {
                    recorder.addStringPoint(lat, lon);
                }
            } catch (Exception ex) {
                if (AppConfig.debug) {
                    System.out.println(new StringBuffer("Exception adding trackpoint : ").append(ex.getMessage()).toString());
                }
            }
            
            // Cleared so that a following trkpt lacking ele or time does not inherit the previous
            // point's values.
            lat = null;
            lon = null;
            elevation = null;
            time = null;
        }
        if (element.equalsIgnoreCase("trkseg") && recorder != null) {
            // Closing a segment writes a break marker, so the next point starts a new segment.
            recorder.markSegmentEnd();
        }
    }
    
    public final void onElementText(String element, String value) {
        // Names are taken only when the track flag is set. They go to the pending Waypoint
        // whatever element encloses the name.
        if (element.equalsIgnoreCase("name") && inTrack) {
            current.name = value;
        }
        
        // These parses are not wrapped in a try block here, so a failure propagates out of the
        // parser to parseGpx, which catches it.
        if (element.equalsIgnoreCase("longitude")) {
            current.longitude = FixedMath.parse(value);
        }
        
        if (element.equalsIgnoreCase("latitude")) {
            current.latitude = FixedMath.parse(value);
        }
        
        if (recorder != null && recorder.hasTime) {
            if (element.equalsIgnoreCase("ele")) {
                elevation = value;
            } else {
                if (element.equalsIgnoreCase("time")) {
                    time = value;
                }
            }
        }
    }
    
    public final void onCharacter(char c) {}
    
    static void setInTrack(GpxParser parser, boolean inTrack) {
        parser.inTrack = inTrack;
    }
    
    static void setRecorder(GpxParser parser, TrackLogger recorder) {
        parser.recorder = recorder;
    }
    
    static HtmlParser getParser(GpxParser gpxParser) {
        return gpxParser.parser;
    }
    
    static Waypoint[] getPoints(GpxParser parser) {
        return parser.points;
    }
}
