/*
 * Collects the fields of an RMC sentence as the parser passes them one at a time, then copies them
 * into an NmeaData through copyTo. Field indices follow the sentence's comma order, and values
 * persist between sentences until overwritten.
 */
package app.gps.nmea;

final class RmcFields implements NmeaFieldSink {

	private String date;
	private String time;
	private String latitude;
	private String longitude;
	private String speedKnots;
	private String trueHeading;
	private char latHemisphere;
	private char lonHemisphere;

	RmcFields() {
		date = null;
		time = null;
		latitude = null;
		longitude = null;
		speedKnots = null;
		trueHeading = null;
	}

	/**
	 * Indices 0, 2 and those above 9 are ignored; empty hemisphere or heading fields and dates not
	 * exactly six characters long keep the earlier value, while the other text fields are
	 * overwritten even when empty.
	 */
	public final void setField(short fieldIndex, byte buffer[], int offset, int length) {
		switch (fieldIndex) {
		case 1:
			time = new String(buffer, offset, length);
			break;

		case 3:
			latitude = new String(buffer, offset, length);
			break;

		case 4:
			if (length > 0)
				latHemisphere = (char) buffer[offset];
			break;

		case 5:
			longitude = new String(buffer, offset, length);
			break;

		case 6:
			if (length > 0)
				lonHemisphere = (char) buffer[offset];
			break;

		case 7:
			speedKnots = new String(buffer, offset, length);
			break;

		case 8:
			if (length > 0)
				trueHeading = new String(buffer, offset, length);
			break;

		case 9:
			if (length == 6)
				date = new String(buffer, offset, length);
			break;

		default:
			break;
		}
	}

	/**
	 * Only the RMC fields are written; hdop, altitude, fix quality, satellites and vdop in the
	 * target keep whatever they held.
	 */
	public final void copyTo(NmeaData nmeaData) {
		nmeaData.date = date;
		nmeaData.time = time;
		nmeaData.latitude = latitude;
		nmeaData.latHemisphere = latHemisphere;
		nmeaData.longitude = longitude;
		nmeaData.lonHemisphere = lonHemisphere;
		nmeaData.speedKnots = speedKnots;
		nmeaData.trueHeading = trueHeading;
	}
}
