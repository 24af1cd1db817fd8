package math.decimal;

import numeric.DoubleText;

/**
 * Basic arithmetic operations on decimal numbers
 * 
 */
public final class DecimalMath {

    /**
     * Adds two decimal numbers represented as double
     * 
     * @param a the first number
     * @param b the second number
     * @return the sum of the two numbers
     */
    public static final double add(double a, double b) {
        DoubleText x = new DoubleText(Double.toString(a));
        DoubleText y = new DoubleText(Double.toString(b));
        x.add(y);
        return Double.longBitsToDouble(x.toBits());
    }

    /**
     * Normalizes a decimal number represented as double
     * 
     * @param a a number
     * @return the normalized number
     */
    public static final double normalize(double a) {
        DoubleText x = new DoubleText(Double.toString(a));
        x.normalize();
        return Double.longBitsToDouble(x.toBits());
    }

    /**
     * Changes sign of a decimal number represented as a double
     * 
     * @param a a number
     * @return the negated number
     */
    public static final double negate(double a) {
        DoubleText x = new DoubleText(Double.toString(a));
        x.negate();
        return Double.longBitsToDouble(x.toBits());
    }

}
