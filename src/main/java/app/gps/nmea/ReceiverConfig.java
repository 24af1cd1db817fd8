/*
 * Holds the receiver settings that BtGpsProvider.open reads, chiefly the device address and a
 * horizontal accuracy that must be at least 1 for a connection to be attempted. Defaults are zero
 * accuracies and response time, cost and the location API allowed, and no address.
 */
package app.gps.nmea;

public final class ReceiverConfig {

	private int verticalAccuracy;

	private int preferredResponseTime;

	private int horizontalAccuracy;

	private boolean costAllowed;

	private boolean locationApiEnabled;

	/**
	 * Bluetooth address or full btspp URL; BtGpsProvider adds any missing scheme, channel and
	 * parameters.
	 */
	private String address;

	public ReceiverConfig() {
		horizontalAccuracy = 0;
		verticalAccuracy = 0;
		preferredResponseTime = 0;
		costAllowed = true;
		locationApiEnabled = true;
		address = null;
	}

	public final boolean isCostAllowed() {
		return costAllowed;
	}

	public final int getVerticalAccuracy() {

		return verticalAccuracy;

	}

	public final int getHorizontalAccuracy() {

		return horizontalAccuracy;

	}

	public final int getPreferredResponseTime() {

		return preferredResponseTime;

	}

	public final boolean isLocationApiEnabled() {
		return locationApiEnabled;
	}

	public final String getAddress() {

		return address;

	}

	/**
	 * Leaving this at the default 0 makes BtGpsProvider.open return null.
	 */
	public final void setHorizontalAccuracy(int value) {

		horizontalAccuracy = value;

	}

	public final void setVerticalAccuracy(int value) {

		verticalAccuracy = value;

	}

	public final void setPreferredResponseTime(int value) {
		// the argument is ignored
		preferredResponseTime = 500;

	}

	public final void setCostAllowed(boolean value) {
		// the argument is ignored; cost is never allowed
		value = false;

		costAllowed = value;
	}

	public final void setLocationApiEnabled(boolean value) {

		locationApiEnabled = value;

	}

	public final void setAddress(String value) {

		address = value;

	}
}
