package app.gps.track;

import app.ui.AppConfig;
import app.util.Log;
import app.parse.HtmlHandler;
import app.parse.HtmlParser;
import math.fixed.FixedMath;

import java.io.InputStream;

/**
 * Collects destinations from "wpt" or "lookat" elements. Coordinates come either as lat/lon
 * attributes of wpt or as latitude/longitude element text.
 */
final class DestinationParser implements HtmlHandler {

    private Destination current = new Destination();
    private HtmlParser xml = new HtmlParser();
    /**
     * Not reset between entries, so an entry without its own coordinates gets the previous entry's
     * position.
     */
    private long lat, lon;
    private int count = 0;
    private Destination[] waypoints;

    DestinationParser(Destination owner) {
    }

    public final void parse(InputStream input) {
        try {
            xml.parse(input, this, 256);
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                Log.log("Exception parsing destination xml" + e.getMessage());
            }
        }
    }

    /**
     * Must run before parse: onTagClose indexes this array without a null check.
     */
    public final void setCapacity(int value) {
        waypoints = new Destination[value];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = null;
        }
    }

    /**
     * Only attributes of wpt tags count. Names are matched ignoring case and surrounding spaces,
     * and parse failures here are only logged.
     */
    public final void onAttribute(String tag, String attribute, String value) {
        if (!tag.equalsIgnoreCase("wpt")) {
            return;
        }
        try {
            value = value.trim();
            if (attribute.trim().equalsIgnoreCase("lat")) {
                lat = FixedMath.parse(value);
                return;
            }
            if (attribute.trim().equalsIgnoreCase("lon")) {
                lon = FixedMath.parse(value);
                return;
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                System.out.println("Exception while parsing attribute " + attribute + " : " + e.getMessage());
            }
        }
    }

    public final void onTagName(String tag) {
    }

    /**
     * Entries past the capacity are dropped, but current is still replaced so later fields don't
     * leak into a stored entry.
     */
    public final void onTagClose(String tag) {
        if (tag.equalsIgnoreCase("wpt") || tag.equalsIgnoreCase("lookat")) {
            current.position = new MapPoint(lon, lat);
            if (count < waypoints.length) {
                waypoints[count++] = current;
            }
            current = new Destination();
        }
    }

    /**
     * A malformed type or wayid number is not caught here.
     */
    public final void onElementText(String tag, String text) {
        if (tag.equalsIgnoreCase("name")) {
            current.name = text;
        }
        if (tag.equalsIgnoreCase("longitude")) {
            lon = FixedMath.parse(text);
        }
        if (tag.equalsIgnoreCase("latitude")) {
            lat = FixedMath.parse(text);
        }
        if (tag.equalsIgnoreCase("type")) {
            Destination.setType(current, Integer.parseInt(text));
        }
        if (tag.equalsIgnoreCase("wayid")) {
            current.wayId = Integer.parseInt(text);
        }
    }

    public final void onCharacter(char c) {
    }

    static Destination[] getWaypoints(DestinationParser parser) {
        return parser.waypoints;
    }
}
