/*
 * Keeps fields 16 and 17 as strings from setField and ignores other indices; copyTo writes both
 * into an NmeaData, null until each index has arrived.
 */
package app.gps.nmea;

final class GsaFields implements NmeaFieldSink {

	private String hdop;

	private String vdop;

	GsaFields() {
		hdop = null;
		vdop = null;
	}

	public final void setField(short fieldIndex, byte buffer[], int offset, int length) {
		switch (fieldIndex) {

		case 16:
			hdop = new String(buffer, offset, length);
			break;

		case 17:
			vdop = new String(buffer, offset, length);
			break;

		default:
			break;
		}
	}

	public final void copyTo(NmeaData nmeaData) {
		nmeaData.hdop = hdop;
		nmeaData.vdop = vdop;
	}
}
