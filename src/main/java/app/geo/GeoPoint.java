package app.geo;

/**
 * Point on Earth surface stored as latitude and longitude. On set of latitude
 * or longitude recalculates related coordinates in Mercator projection.
 */
public final class GeoPoint {

    /** Latitude and longitude coordinates */
    private double latitude, longitude;

    /** x and y coordinates in Mercator projection */
    private double x, y;

    /** Projection converter */
    private Projection converter = new Projection();

    /**
     * Create geographic point and update x and y coordinates.
     * @param latitude Earth latitude in degrees
     * @param longitude Earth longitude in degrees
     * @param update unused
     */
    public GeoPoint(double latitude, double longitude, byte update) {
        // The byte parameter only tells this overload apart from GeoPoint(double, double), which
        // takes Mercator x and y. The fields must be set before updateXY because it reads them.
        this.latitude = latitude;
        this.longitude = longitude;
        updateXY();
    }

    /**
     * Create geographic point from x and y coordinates and update latitude
     * and longitude coordinates.
     * @param x X-coordinate in Mercator projection
     * @param y Y-coordinate in Mercator projection
     */
    public GeoPoint(double x, double y) {
        // Latitude and longitude are derived from these; latitude comes from the iterative yToLat.
        this.x = x;
        this.y = y;
        updateLatLon();
    }

    /** Update Mercator x and y values */
    private void updateXY() {
        // latToY clamps to 89.5 degrees either way, so any point nearer a pole gets the y of 89.5
        // degrees.
        this.x = Projection.lonToX(longitude);
        this.y = Projection.latToY(latitude);
    }

    /** Update latitude and longitude */
    private void updateLatLon() {
        longitude = Projection.xToLon(x);
        latitude = Projection.yToLat(y);
    }

    /**
     * Latitude of geographic point.
     */
    public final double getLatitude() {
        return latitude;
    }

    /** 
     * Longitude of geographic point.
     */
    public final double getLongitude() {
        return longitude;
    }

    /** 
     * Update longitude and also update related x and y coordinates.
     * @param longitude in degrees
     */
    public final void setLongitude(double longitude) {
        // Also recomputes y from the stored latitude, which setY had derived from y, so y can
        // shift slightly.
        this.longitude = longitude;
        updateXY();
    }

    /** X-coordinate in Mercator projection */
    public final double getX() {
        return x;
    }

    /** Update x coordinate and also update related latitude and longitude.
     * @param x coordinate in Mercator projection
     */
    public final void setX(double x) {
        // Also recomputes latitude from the current y.
        this.x = x;
        updateLatLon();
    }

    /** Update y coordinate and also update related latitude and longitude.
     * @param y coordinate in Mercator projection
     */
    public final void setY(double y) {
        this.y = y;
        updateLatLon();
    }

    /** Y-coordinate in Mercator projection */
    public final double getY() {
        return y;
    }
}
