package app.gps.nmea;

import math.fixed.FixedMath;

/**
 * Encapsulates a latitude and longitude, including
 * estimates on the (horizontal and vertical) accuracy of
 * the measurement.
 **/

public final class QualifiedGpsCoordinates extends GpsCoordinates {

    /**
     * The accuracies play no part in equals, which is inherited from GpsCoordinates.
     */
    private long horizontalAccuracy;
    private long verticalAccuracy;
    
    /**
     * @param latitude latitude
     * @param longitude longitude
     * @param altitude altitude
     * @param horizontalAccuracy in meters
     * @param verticalAccuracy in meters
     **/
    public QualifiedGpsCoordinates(long latitude, 
                       long longitude, 
                       long altitude,
                       long horizontalAccuracy,
                       long verticalAccuracy) {
                           
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;

    }

    /** {@inheritDoc} */
    public String toString() {
        String val = super.toString();
        val = val + " \u00b1" + FixedMath.format(horizontalAccuracy) + "mH";
        val = val + " \u00b1" + FixedMath.format(verticalAccuracy) + "mV";
        return val; 
    } 
}
