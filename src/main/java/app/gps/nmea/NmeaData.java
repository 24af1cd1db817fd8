/*
 * Carries the raw text of one NMEA fix between the parser and BtNmeaReader, which converts the
 * strings to fixed-point numbers itself. Fields stay null, or '\0' for the hemisphere letters,
 * until a sentence supplies them; RmcFields fills only the date, time, position, speed and
 * heading.
 */
package app.gps.nmea;

public final class NmeaData {

  public String date;
  public String time;
  public String latitude;
  public char latHemisphere;
  public String hdop;
  public String altitude;
  public String longitude;
  public char lonHemisphere;
  /**
   * BtNmeaReader accepts only "1", "2" or "3" here as a usable fix.
   */
  public String fixQuality;
  public String speedKnots;
  public String trueHeading;
  public String satellites;
  public String vdop;

  public NmeaData() {
    date = null;
    time = null;
    latitude = null;
    latHemisphere = '\0';
    hdop = null;
    longitude = null;
    lonHemisphere = '\0';
    fixQuality = null;
    satellites = null;
    vdop = null;
    altitude = null;
    speedKnots = null;
    trueHeading = null;
  }

  /**
   * Copies every field of the given object, which must not be null; the strings are shared rather
   * than duplicated.
   */
  public NmeaData(NmeaData nmeaData) {
    date = null;
    time = null;
    latitude = null;
    latHemisphere = '\0';
    hdop = null;
    longitude = null;
    lonHemisphere = '\0';
    fixQuality = null;
    satellites = null;
    vdop = null;
    altitude = null;
    speedKnots = null;
    trueHeading = null;
    altitude = nmeaData.altitude;
    date = nmeaData.date;
    time = nmeaData.time;
    hdop = nmeaData.hdop;
    latitude = nmeaData.latitude;
    latHemisphere = nmeaData.latHemisphere;
    longitude = nmeaData.longitude;
    lonHemisphere = nmeaData.lonHemisphere;
    fixQuality = nmeaData.fixQuality;
    satellites = nmeaData.satellites;
    vdop = nmeaData.vdop;
    speedKnots = nmeaData.speedKnots;
    trueHeading = nmeaData.trueHeading;
  }
}
