package app.gps.nmea;

public final class ReceiverConfig {

	private int accuracy;

	private int timeout;

	private int satelliteCount;

	private boolean running;

	private boolean enabled;

	private String address;

	public ReceiverConfig() {
		satelliteCount = 0;
		accuracy = 0;
		timeout = 0;
		running = true;
		enabled = true;
		address = null;
	}

	public final boolean isRunning() {
		return running;
	}

	public final int getAccuracy() {

		return accuracy;

	}

	public final int getSatelliteCount() {

		return satelliteCount;

	}

	public final int getTimeout() {

		return timeout;

	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final String getAddress() {

		return address;

	}

	public final void setSatelliteCount(int count) {

		satelliteCount = count;

	}

	public final void setAccuracy(int value) {

		accuracy = value;

	}

	public final void setTimeout(int value) {
		// the argument is ignored
		timeout = 500;

	}

	public final void setRunning(boolean value) {
		// the argument is ignored; running is always turned off
		value = false;

		running = value;
	}

	public final void setEnabled(boolean value) {

		enabled = value;

	}

	public final void setAddress(String value) {

		address = value;

	}
}
