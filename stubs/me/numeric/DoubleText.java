package numeric;

/**
 * Stand-in for the decimal math library the MIDlet bundled (not in this
 * repository): a number given as text, with the functions CLDC 1.1 lacks.
 * Own code written from its callers (math.decimal.DecimalMath,
 * app.geo.Projection, app.geo.MapView); each operation replaces the value
 * in place: pow, exp, atan, ln, asin. It runs on the phone, so it stays in
 * the MIDlet jar.
 */
public final class DoubleText {

	private static final double LN2 = 0.6931471805599453;
	private static final double PI_2 = 1.5707963267948966;

	private double value;

	public DoubleText(String text) {
		value = Double.parseDouble(text.trim());
	}

	/** value = value ^ exponent */
	public void pow(DoubleText exponent) {
		double e = exponent.value;
		if (e == Math.floor(e) && Math.abs(e) < 64) {
			double r = 1.0;
			for (int i = (int) Math.abs(e); i > 0; i--) {
				r *= value;
			}
			value = e < 0 ? 1.0 / r : r;
		} else if (value == 0.0) {
			value = e > 0 ? 0.0 : Double.POSITIVE_INFINITY;
		} else {
			value = exp(e * ln(value));
		}
	}

	/** value = e ^ value */
	public void exp() {
		value = exp(value);
	}

	/** value = arc tangent of value */
	public void atan() {
		value = atan(value);
	}

	public void ln() {
		value = ln(value);
	}

	public void asin() {
		double c = 1.0 - value * value;
		if (c <= 0.0) {
			value = value > 0 ? PI_2 : -PI_2;
		} else {
			value = atan(value / Math.sqrt(c));
		}
	}

	public long toLongBits() {
		return Double.doubleToLongBits(value);
	}

	public String toString() {
		return Double.toString(value);
	}

	private static double exp(double x) {
		if (x > 709.0) {
			return Double.POSITIVE_INFINITY;
		}
		if (x < -745.0) {
			return 0.0;
		}
		int k = (int) Math.floor(x / LN2 + 0.5);
		double r = x - k * LN2;
		double term = 1.0;
		double sum = 1.0;
		for (int i = 1; i < 25; i++) {
			term *= r / i;
			sum += term;
		}
		for (; k > 0; k--) {
			sum *= 2.0;
		}
		for (; k < 0; k++) {
			sum *= 0.5;
		}
		return sum;
	}

	private static double ln(double x) {
		if (x <= 0.0) {
			return x == 0.0 ? Double.NEGATIVE_INFINITY : Double.NaN;
		}
		int k = 0;
		while (x >= 2.0) {
			x *= 0.5;
			k++;
		}
		while (x < 1.0) {
			x *= 2.0;
			k--;
		}
		// ln(x) = 2 atanh(s), s = (x - 1) / (x + 1) < 1/3
		double s = (x - 1.0) / (x + 1.0);
		double s2 = s * s;
		double term = s;
		double sum = 0.0;
		for (int i = 1; i < 60; i += 2) {
			sum += term / i;
			term *= s2;
		}
		return 2.0 * sum + k * LN2;
	}

	private static double atan(double x) {
		if (x < 0.0) {
			return -atan(-x);
		}
		if (x > 1.0) {
			return PI_2 - atan(1.0 / x);
		}
		// halve the angle twice: atan(x) = 2 atan(x / (1 + sqrt(1 + x^2)))
		int doubling = 1;
		for (int i = 0; i < 2; i++) {
			x = x / (1.0 + Math.sqrt(1.0 + x * x));
			doubling *= 2;
		}
		double x2 = x * x;
		double term = x;
		double sum = 0.0;
		for (int i = 1; i < 40; i += 2) {
			sum += term / i;
			term *= -x2;
		}
		return doubling * sum;
	}
}
