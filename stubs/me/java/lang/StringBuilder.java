package java.lang;

/**
 * Stand-in for the compile only: javac (source/target 8) turns every string
 * "+" into StringBuilder calls, which CLDC 1.1 lacks. The members javac emits,
 * on a StringBuffer. At run time the JDK's own class is used.
 */
public final class StringBuilder {

	/**
	 * Only append and toString here. The JDK class also has insert, length and more.
	 */
	private final StringBuffer buffer;

	public StringBuilder() {
		buffer = new StringBuffer();
	}

	public StringBuilder(String s) {
		buffer = new StringBuffer(s);
	}

	public StringBuilder append(String s) {
		buffer.append(s);
		return this;
	}

	public StringBuilder append(Object o) {
		buffer.append(o);
		return this;
	}

	public StringBuilder append(char[] c) {
		buffer.append(c);
		return this;
	}

	public StringBuilder append(char c) {
		buffer.append(c);
		return this;
	}

	public StringBuilder append(boolean b) {
		buffer.append(b);
		return this;
	}

	public StringBuilder append(int i) {
		buffer.append(i);
		return this;
	}

	public StringBuilder append(long l) {
		buffer.append(l);
		return this;
	}

	public StringBuilder append(float f) {
		buffer.append(f);
		return this;
	}

	public StringBuilder append(double d) {
		buffer.append(d);
		return this;
	}

	public String toString() {
		return buffer.toString();
	}
}
