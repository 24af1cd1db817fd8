/*
 * Stand-in for the Nokia UI class com.nokia.mid.ui.DeviceControl (the phone's backlight control),
 * with the one member WeTravel calls. There is no backlight here: the stand-in checks the level and
 * prints each request on the standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	private DeviceControl() {
	}

	/**
	 * @param num the light: 0 is the display backlight
	 * @param level 0 (off) to 100 (full)
	 */
	public static void setLights(int num, int level) {
		if (level < 0 || level > 100) {
			throw new IllegalArgumentException("level " + level);
		}
		System.out.println("DeviceControl: lights " + num + " at " + level);
	}
}
