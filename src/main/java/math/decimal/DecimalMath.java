package math.decimal;

import numeric.DoubleText;

/**
 * Power, exponential and arc tangent of doubles, which CLDC 1.1 lacks
 * 
 */
public final class DecimalMath {

    /**
     * Raises a number to a power
     * 
     * @param a the base
     * @param b the exponent
     * @return a to the power b
     */
    public static final double pow(double a, double b) {
        // Operands go through their decimal string form, so the input precision is what
        // Double.toString prints.
        DoubleText x = new DoubleText(Double.toString(a));
        DoubleText y = new DoubleText(Double.toString(b));
        x.pow(y);
        // The result is read back as IEEE 754 bits and rebuilt into a double.
        return Double.longBitsToDouble(x.toLongBits());
    }

    /**
     * Exponential function
     * 
     * @param a a number
     * @return e to the power a
     */
    public static final double exp(double a) {
        DoubleText x = new DoubleText(Double.toString(a));
        x.exp();
        return Double.longBitsToDouble(x.toLongBits());
    }

    /**
     * Arc tangent
     * 
     * @param a a number
     * @return the arc tangent of a, in radians
     */
    public static final double atan(double a) {
        DoubleText x = new DoubleText(Double.toString(a));
        x.atan();
        return Double.longBitsToDouble(x.toLongBits());
    }

}
