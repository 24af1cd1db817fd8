package app.gps.nmea;

/**
 * One fix of a location provider: the coordinates with their accuracy,
 * the speed, the course and the time of the fix, all in fixed point.
 *
 * @see GpsProvider
 * @see GpsListener
 * @see QualifiedGpsCoordinates
 **/
public final class GpsFix {

    /**
     * All four values are kept exactly as passed in; the constructor neither checks nor converts
     * them.
     */
    private QualifiedGpsCoordinates coordinates;
    private long speed;
    private long course;
    private long timestamp;

    /**
     * @param coordinates position and accuracy
     * @param speed speed over ground in m/s
     * @param course course over ground in degrees
     * @param timestamp time of the fix in ms
     **/
    public GpsFix(QualifiedGpsCoordinates coordinates, long speed, long course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    /**
     * Returns the instance given to the constructor, not a copy.
     */
    public QualifiedGpsCoordinates getCoordinates() {
        return coordinates;
    }

    /**
     * @return the speed in m/s: the map shows it and picks its zoom by it
     **/
    public long getSpeed() {
        return speed;
    }

    /**
     * @return the time of the fix in ms, kept with each track point
     **/
    public long getTimestamp() {
        return timestamp;
    }
}
