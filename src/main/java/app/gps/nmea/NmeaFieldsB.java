package app.gps.nmea;

final class NmeaFieldsB implements NmeaFieldSink {

	private String nmeaAltitude;

	private String geoidSeparation;

	private NmeaFieldsB(byte ignored) {
		nmeaAltitude = null;
		geoidSeparation = null;
	}

	public final void setField(short fieldIndex, byte buffer[], int offset, int length) {
		switch (fieldIndex) {

		case 16: // '\020'
			nmeaAltitude = new String(buffer, offset, length);
			break;

		case 17: // '\021'
			geoidSeparation = new String(buffer, offset, length);
			break;

		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		default:
			break;
		}
	}

	public final void copyTo(NmeaData nmeaData) {
		nmeaData.altitude = nmeaAltitude;
		nmeaData.hdop = geoidSeparation;
	}

	NmeaFieldsB() {
		this((byte) 0);

	}
}
