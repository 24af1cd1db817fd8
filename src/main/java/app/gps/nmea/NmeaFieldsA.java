package app.gps.nmea;

final class NmeaFieldsA implements NmeaFieldSink {

	private String date;
	private String time;
	private String latitude;
	private String longitude;
	private String speedKnots;
	private String trueHeading;
	private char latHemisphere;
	private char lonHemisphere;

	private NmeaFieldsA(byte ignored) {
		date = null;
		time = null;
		latitude = null;
		longitude = null;
		speedKnots = null;
		trueHeading = null;
	}

	public final void setField(short fieldIndex, byte buffer[], int offset, int length) {
		switch (fieldIndex) {
		case 1: // '\001'
			time = new String(buffer, offset, length);
			break;

		case 3: // '\003'
			latitude = new String(buffer, offset, length);
			break;

		case 4: // '\004'
			if (length > 0)
				latHemisphere = (char) buffer[offset];
			break;

		case 5: // '\005'
			longitude = new String(buffer, offset, length);
			break;

		case 6: // '\006'
			if (length > 0)
				lonHemisphere = (char) buffer[offset];
			break;

		case 7: // '\007'
			speedKnots = new String(buffer, offset, length);
			break;

		case 8: // '\b'
			if (length > 0)
				trueHeading = new String(buffer, offset, length);
			break;

		case 9: // '\t'
			if (length == 6)
				date = new String(buffer, offset, length);
			break;

		case 2: // '\002'
		default:
			break;
		}
	}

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

	NmeaFieldsA() {
		this((byte) 0);

	}
}
