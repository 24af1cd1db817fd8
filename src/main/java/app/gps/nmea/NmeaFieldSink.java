package app.gps.nmea;

interface NmeaFieldSink {

    public void handle(short fieldType, byte[] buffer, int pos, int length);
    public void onFix(NmeaData data);
}
