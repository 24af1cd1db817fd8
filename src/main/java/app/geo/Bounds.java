/*
 * Tests whether a point lies in the latitude/longitude box spanned by two corner points, checking
 * each axis separately with edges counted as inside; RasterMap uses it both for calibrated level
 * extents and to decide whether a cached tile layer still covers the view center.
 */
package app.geo;

/**
 * Geographic bounds
 */
public final class Bounds {
    
    /**
     * Check if geopoint p is within the bounding box
     * with corners a and b, given in either order
     */
    public static boolean contains(
        GeoPoint a, GeoPoint b,
        GeoPoint p)
    {
        // A missing corner means no box, so every point counts as outside.
        if(a == null || b == null) {
            return false;
        }
        boolean result = true;
        if(a.getLatitude() > b.getLatitude()) {
            if(p.getLatitude() < b.getLatitude() ||
               p.getLatitude() > a.getLatitude())
            {
                result = false;
            }
        } else {
            if(p.getLatitude() > b.getLatitude() ||
               p.getLatitude() < a.getLatitude())
            {
                result = false;
            }
        }
        if(a.getLongitude() > b.getLongitude()) {
            if(p.getLongitude() < b.getLongitude() ||
               p.getLongitude() > a.getLongitude())
            {
                result = false;
            }
        } else {
            if(p.getLongitude() > b.getLongitude() ||
               p.getLongitude() < a.getLongitude())
            {
                result = false;
            }
        }
        return result;
    }
}
