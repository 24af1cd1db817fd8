/*
 * Holds a position as fixed-point latitude and longitude in degrees plus an altitude, with a
 * public status field that starts at -1. equals treats two positions as the same when latitude and
 * longitude each differ by at most 0.000001, and toString prints them with compass letters and
 * metres.
 */
package app.gps.nmea;

import math.fixed.FixedMath;

public class GpsCoordinates
{

    private long latitude;

    private long longitude;

    private long altitude;

    public int status;

    public GpsCoordinates(long la, long lo, long alt)
    {
        status = -1;
        latitude = la;
        longitude = lo;
        altitude = alt;
    }

    public final long getLatitude()
    {
        return latitude;
    }

    public final void setLatitude(long value)
    {
        latitude = value;
    }

    public final long getLongitude()
    {
        return longitude;
    }

    public final void setLongitude(long value)
    {
        longitude = value;
    }

    public final long getAltitude()
    {
        return altitude;
    }

    public boolean equals(Object other)
    {
        // The tolerance is parsed into FixedMath units so it compares directly with the
        // fixed-point values the fields store.
        long tolerance = FixedMath.parse("0.000001");

        if (other == null)
        {
            return false;
        }

        if (!(other instanceof GpsCoordinates))
        {
            return false;
        }

        // Altitude and status play no part, so two readings at the same place but different
        // heights are equal.
        GpsCoordinates that = (GpsCoordinates)other;

        // The bounds are inclusive: a latitude exactly 0.000001 away still counts as equal.
        if (latitude < that.latitude - tolerance || latitude > that.latitude
                + tolerance)
        {

            return false;

        }
        if (longitude < that.longitude - tolerance || longitude > that.longitude
                + tolerance)
        {

            return false;

        }
        return true;

    }

    public String toString()
    {

        String result = "";

        // Negative values are printed as their formatted magnitude with S or W, so a latitude of
        // -33.5 is shown followed by °S; \260 is the octal escape for the degree sign.
        if (latitude >= FixedMath.fromInt(0L))
        {
            result = (new StringBuffer(String.valueOf(result)))
                    .append(FixedMath.format(latitude)).append("\260N ")
                    .toString();
        }
        else
        {
            result = (new StringBuffer(String.valueOf(result)))
                    .append(FixedMath.format(FixedMath.multiply(FixedMath.fromInt(-1L),
                            latitude))).append("\260S ").toString();
        }

        if (longitude >= FixedMath.fromInt(0L))
        {
            result = (new StringBuffer(String.valueOf(result)))
                    .append(FixedMath.format(longitude)).append("\260E")
                    .toString();
        }
        else
        {
            result = (new StringBuffer(String.valueOf(result)))
                    .append(FixedMath
                            .format(FixedMath.multiply(FixedMath.fromInt(-1L),
                                    longitude))).append("\260W").toString();
        }

        // The altitude follows after a space with an m suffix and keeps its sign.
        result = (new StringBuffer(String.valueOf(result))).append(" ")
                .append(FixedMath.format(altitude)).append("m").toString();

        return result;

    }

}
