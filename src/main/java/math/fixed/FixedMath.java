/*
 * Signed fixed-point arithmetic on long values with 24 fraction bits, so a raw value v stands for
 * v / 2^24 and fromInt(1) is 16777216. Parsing and formatting work in eight decimal digits;
 * multiply and divide split or pre-shift their operands to keep the 64-bit intermediates in range,
 * and sqrt, sin, cos and atan are built on top of multiply and divide with polynomial
 * approximations.
 */
package math.fixed;

/**
 * Arithmetical fixed point math
 * 
 */
public abstract class FixedMath {
    private static int FRAC_BITS = 24;
    private static int DECIMAL_DIGITS = 8;
    /**
     * ONE is 1.0 in this format, and FRACTION_MASK keeps its 24 low fraction bits.
     */
    private static long ONE = 1 << FRAC_BITS;
    private static long FRACTION_MASK = ONE - 1;
    /**
     * 10^8, matching the eight decimal digits that parse and format read and write.
     */
    private static long SCALE = 100000000;
    private static long ZERO = 0;
    private static long PI_RAW = 52707178;
    private static long[] SERIES = { ONE, 45605201, 123967790, 336979391, 916004956 };

    public static long PI = PI_RAW;

    /**
     * Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3, because the negative case
     * rounds the magnitude and then restores the sign.
     */
    public static long toInt(long value) {
        if (value < 0) {
            return -(roundHalfUp(-value, 0) >> FRAC_BITS);
        } else {
            return roundHalfUp(value, 0) >> FRAC_BITS;
        }
    }

    public static long fromInt(long value) {
        return value << FRAC_BITS;
    }

    public static long parse(String value) {
        int sign = 0;
        if (value.charAt(sign) == '-') {
            sign = 1;
        }
        int dotpos = value.indexOf('.');
        int end = dotpos >= 0 ? dotpos : value.length();
        // The test sign == end covers inputs such as .5 or -.5, whose integer part is empty.
        long result = sign == end ? 0 : Long.parseLong(value.substring(sign, end));
        String decimal = "-1";
        if (dotpos >= 0) {
            decimal = value.substring(dotpos + 1, value.length());
            while (decimal.length() < DECIMAL_DIGITS) {
                decimal += "0";
            }
            if (decimal.length() > DECIMAL_DIGITS) {
                decimal = decimal.substring(0, DECIMAL_DIGITS);
            }
        }
        // Without a dot, decimal stays -1, so the +1 makes dec zero and only the integer part
        // remains.
        long dec = (Long.parseLong(decimal) + 1) << FRAC_BITS;
        result = (result << FRAC_BITS) + dec / SCALE;
        if (sign == 1) {
            result = -result;
        }
        return result;
    }

    public static String format(long value) {
        String tmp = "";
        if (value < 0) {
            tmp += "-";
            value = -value;
        }
        long integerPart = value >> FRAC_BITS;
        // Fraction bits are scaled to eight decimal digits and left-padded with zeros: 0.5 gives
        // 50000000, so 1.5 prints as 1.50000000, and a negative value prints its magnitude after a
        // minus sign.
        long decimalPart = SCALE * (value & FRACTION_MASK) >> FRAC_BITS;
        String s = Long.toString(decimalPart);
        while (s.length() < DECIMAL_DIGITS) {
            s = "0" + s;
        }
        tmp += Long.toString(integerPart) + "." + s;
        return tmp;
    }

    private static long max(long x, long y) {
        return x < y ? y : x;
    }

    /**
     * Adds one half, away from zero, to a fixed-point number so that a
     * following truncation rounds it half-up
     * 
     * @param x the number to round
     * @param threshold not used
     * @return the number moved by one half away from zero
     */
    private static long roundHalfUp(long x, int threshold) {
        long half = FixedMath.divide(FixedMath.fromInt(5), FixedMath.fromInt(10));
        long temp = x;
        temp += (x < 0) ? -half : half;
        return temp;
    }

    /**
     * Multiplies two fixed-point numbers
     * 
     * @param a the first number to multiply
     * @param b the second number to multiply
     * @return the multiplication result
     */
    public static long multiply(long a, long b) {
        final int fracBits = FixedMath.FRAC_BITS;
        final long fracMask = FixedMath.FRACTION_MASK;
        boolean negative = false;
        // If either operand has no fraction bits, multiplying by its integer part is exact: 3.0
        // times 0.5 is 3 * 8388608, which is 1.5.
        if ((a & fracMask) == 0) {
            return (a >> fracBits) * b;
        } else if ((b & fracMask) == 0) {
            return a * (b >> fracBits);
        } else {
            if ((a < 0) && (b > 0) || (a > 0) && (b < 0)) {
                negative = true;
            }
            if (a < 0) {
                a = -a;
            }
            if (b < 0) {
                b = -b;
            }
            int k = fracBits;
            long m = fracMask;
            // Both magnitudes are halved, and the precision k lowered, until neither reaches
            // 2^(63-k), so the partial products below fit in a long; large operands lose low bits
            // this way.
            while (max(a, b) >= 1L << (63 - k)) {
                a >>= 1;
                b >>= 1;
                m >>= 1;
                k--;
            }
            // Sums the integer-by-integer product and the three products involving fraction parts,
            // each rescaled by k bits, then shifts back up to 24 fraction bits; a negative sum
            // means the magnitude wrapped.
            long result = (((a >> k) * (b >> k)) << k) + (((((a & m) * (b & m)) >> k) + ((a & ~m) * (b & m) >> k)) + ((a & m) * (b & ~m) >> k)) << (fracBits - k);
            if (result < 0) {
                throw new ArithmeticException("Overflow");
            }
            if (negative) {
                return -result;
            }
            return result;
        }
    }

    /**
     * Divides two fixed-point numbers
     * 
     * @param a the dividend
     * @param b the divisor
     * @return the quotient
     */
    public static long divide(long a, long b) {
        boolean negative = false;
        long m = FRACTION_MASK;
        int k = FRAC_BITS;
        // Dividing by 1.0 or by a whole number needs no rescaling, since a / (b >> 24) keeps the
        // scale of a.
        if (b == ONE) {
            return a;
        } else if ((b & m) == 0) {
            return a / (b >> k);
        } else {
            if ((a < 0) && (b > 0) || (a > 0) && (b < 0)) {
                negative = true;
            }
            if (a < 0) {
                a = -a;
            }
            if (b < 0) {
                b = -b;
            }
            k = FRAC_BITS;
            while (max(a, b) >= 1L << (63 - k)) {
                a >>= 1;
                b >>= 1;
                k--;
            }
            // The dividend is shifted up by k before the integer division so the quotient keeps k
            // fraction bits: 1.0 / 1.5 is 2^48 / (3 * 2^23) = 11184810, about 0.6667.
            long result = ((a << k) / b) << (FRAC_BITS - k);
            if (negative) {
                return -result;
            } else {
                return result;
            }
        }
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long subtract(long a, long b) {
        return a - b;
    }

    private static long abs(long a) {
        return a < 0 ? -a : a;
    }

    /**
     * Compute square root
     * 
     * @param a the operand
     * @return square root
     */
    public static long sqrt(long a) {
        final int frac_bits = FRAC_BITS;
        long op = a;
        if (op < 0) {
            throw new ArithmeticException("Bad Input");
        } else if (op == 0) {
            return 0;
        } else {
            // Starts from (a + 1) / 2 and runs 24 Newton steps guess = (guess + a / guess) / 2;
            // for 4.0 the guesses go 2.5, 2.05 and close in on 2.0.
            long guess = ((op + ONE) >> 1);
            for (int i = 0; i < frac_bits; i++) {
                guess = (guess + divide(op, guess)) >> 1;
            }
            if (guess < 0) {
                throw new ArithmeticException("Overflow");
            }
            return guess;
        }
    }

    /**
     * Compute sine
     * 
     * @param x the angle expressed in radians multiplied by 2^24
     * @return the trigonometric sine
     */
    public static long sin(long x) {
        /* convert radians to degrees */
        long degrees = FixedMath.multiply(x, FixedMath.divide(FixedMath.fromInt(180), FixedMath.PI));
        // The remainder works on raw values, so the fraction of a degree is kept; a negative
        // remainder is moved into 0..360.
        long value = degrees % FixedMath.fromInt(360);
        if (value < 0) {
            value = FixedMath.fromInt(360) + value;
        }
        /* fold the angle into the range -90..90 degrees */
        long angle = value;
        // Uses sin(180 - v) = sin(v) and sin(v - 360) = sin(v), so 120 degrees folds to 60 and 300
        // folds to -60.
        if ((value >= FixedMath.fromInt(90)) && (value < FixedMath.fromInt(270))) {
            angle = FixedMath.fromInt(180) - value;
        } else if ((value >= FixedMath.fromInt(270)) && (value < FixedMath.fromInt(360))) {
            angle = -(FixedMath.fromInt(360) - value);
        }
        /* odd polynomial in the angle expressed in quarter turns */
        long quarter = angle / 90;
        // Dividing the raw degrees by the plain integer 90 gives the angle in quarter turns, 60
        // degrees becoming 2/3, and the polynomial uses only odd powers of it.
        long quarterSquare = FixedMath.multiply(quarter, quarter);
        return FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(-73190, quarterSquare) + 1333581, quarterSquare) - 10836755, quarterSquare) + 26353564, quarter);
    }

    /**
     * Compute cosinus
     * 
     * @param x the angle expressed in radians multiplied by 2^24
     * @return the trigonometric cosine
     */
    public static long cos(long x) {
        long pihalf = FixedMath.divide(FixedMath.PI, FixedMath.fromInt(2));
        return FixedMath.sin(pihalf - x);
    }

    /*
     * arctangent
     * 
     * @param x the tangent value multiplied by 2^24
     * 
     * @return the angle in radians multiplied by 2^24
     */
    public static long atan(long x) {
        // x / sqrt(1 + x*x) is the sine of the angle whose tangent is x, so it lies in -1..1; the
        // rest evaluates pi/2 minus sqrt(1 - s) times a polynomial in s, an arcsine of s, and
        // restores the sign at the end.
        long x_over = FixedMath.divide(x, FixedMath.sqrt(FixedMath.ONE + FixedMath.multiply(x, x)));
        if (abs(x_over) > ONE) {
            throw new ArithmeticException("Bad Input");
        } else {
            boolean negative = x_over < 0 ? true : false;
            x_over = abs(x_over);
            long s = FixedMath.add(26353447,
                                   FixedMath.multiply(x_over,
                                                      FixedMath.add(-3592413,
                                                                    FixedMath.multiply(x_over, FixedMath.add(1420468, FixedMath.multiply(x_over, FixedMath.add(-599880, FixedMath.multiply(x_over, 145103))))))));
            long pihalf = FixedMath.divide(FixedMath.PI, FixedMath.fromInt(2));
            x_over = pihalf - FixedMath.multiply(FixedMath.sqrt(FixedMath.ONE - x_over), s);
            if (negative) {
                return -x_over;
            }
            return x_over;
        }
    }
}
