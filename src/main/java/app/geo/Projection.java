package app.geo;

import math.decimal.DecimalMath;
import numeric.DoubleText;

/**
 * Projection converter between degrees and Mercator projection meters.
 */
public final class Projection {

    /** Equatorial radius in meters */
    private static double R_earth = 6378137.0;
    /** Polar radius in meters */
    private static double r_earth = 6356752.3142;
    /** Ratio of polar to equatorial radius */
    private static double f = r_earth / R_earth;
    /** Eccentricity factor */
    private static double eps = Math.sqrt(1 - f * f);
    /** Half the eccentricity */
    private static double halfEps = 0.5 * eps;
    
    /** Half pi */
    private static double pih = 1.5707963267948966;
    /** Degrees to radians */
    private static double dr = 0.017453292519943295;
    /** Radians to degrees */
    private static double rd = 57.29577951308232;

    public Projection() { }

    /**
     * Simple linear conversion from degrees longitude to meters.
     */
    public static final double lonToX(double lon_degrees) {
        // Linear: one degree is about 111319.5 m along the equator.
        return lon_degrees * dr * R_earth;
    }

    /**
     * Conversion from degrees latitude to meters using Mercator projection.
     */
    public static final double latToY(double lat_degrees) {
        // Clamped because Mercator y grows without bound toward the poles. At 90 degrees ts would
        // be zero and its logarithm infinite.
        lat_degrees = Math.min(89.5, Math.max(lat_degrees, -89.5));
        double phi = lat_degrees * dr;
        double sinphi = Math.sin(phi);
        double eSinphi = eps * sinphi;

        double eRatio = (1 - eSinphi) / (1 + eSinphi);

        double eFactor = DecimalMath.pow(eRatio, halfEps);
        
        // Ellipsoidal Mercator: ts is tan(pi/4 - phi/2) divided by eRatio^(eps/2), and y is -R ln
        // ts. At latitude 0, ts is 1 and y is 0.
        double ts = Math.tan (0.5 * (pih - phi)) / eFactor;
        // natural logarithm of ts, computed in place
        DoubleText t = new DoubleText( Double.toString( ts ) );
        // ln() changes t itself; the result is read back through its bit pattern.
        t.ln();
        return 0.0 - R_earth * (Double.longBitsToDouble( t.toLongBits()) );
    }

    /**
     * Simple linear conversion from meters to degrees longitude.
     */
    public static double xToLon(double x_meters) {
        return x_meters * rd / R_earth;
    }

    /**
     * Conversion from meters to degrees latitude using Mercator projection.
     */
    public static double yToLat(double y_meters) {
        // Starts from the spherical inverse and refines phi until a step is below 1e-9 radians.
        double ts = DecimalMath.exp(-y_meters / R_earth);
        double phi = pih - 2 * DecimalMath.atan(ts);
        double difference = 1;
        int count = 0; // Bound the number of iterations
        // The 15-round cap makes the loop end even if it does not converge.
        while (Math.abs(difference) > 0.000000001 && count < 15) {
            double eSinphi = (eps * Math.sin(phi));
            double halfAngle = DecimalMath.atan(ts * DecimalMath.pow((1 - eSinphi) / (1 + eSinphi), halfEps));           
            double nextPhi = pih - 2 * halfAngle;
            difference = nextPhi - phi;
            phi += difference;
            count += 1;
        }
 
        return phi * rd;
    }
}
