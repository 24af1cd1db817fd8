/*
 * Receives sentence fields by index from NmeaParser; copyTo runs only after the checksum matches.
 */
package app.gps.nmea;

interface NmeaFieldSink {

    public void setField(short fieldIndex, byte[] buffer, int pos, int length);
    public void copyTo(NmeaData data);
}
