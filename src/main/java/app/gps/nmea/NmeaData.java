package app.gps.nmea;

public final class NmeaData {

  public String date;
  public String time;
  public String latitude;
  public char latHemisphere;
  public String altitude;
  public String course;
  public String longitude;
  public char lonHemisphere;
  public String fixQuality;
  public String speedKnots;
  public String trueHeading;
  public String satellites;
  public String hdop;

  public NmeaData() {
    date = null;
    time = null;
    latitude = null;
    latHemisphere = '\0';
    altitude = null;
    longitude = null;
    lonHemisphere = '\0';
    fixQuality = null;
    satellites = null;
    hdop = null;
    course = null;
    speedKnots = null;
    trueHeading = null;
  }

  public NmeaData(NmeaData nmeaData) {
    date = null;
    time = null;
    latitude = null;
    latHemisphere = '\0';
    altitude = null;
    longitude = null;
    lonHemisphere = '\0';
    fixQuality = null;
    satellites = null;
    hdop = null;
    course = null;
    speedKnots = null;
    trueHeading = null;
    course = nmeaData.course;
    date = nmeaData.date;
    time = nmeaData.time;
    altitude = nmeaData.altitude;
    latitude = nmeaData.latitude;
    latHemisphere = nmeaData.latHemisphere;
    longitude = nmeaData.longitude;
    lonHemisphere = nmeaData.lonHemisphere;
    fixQuality = nmeaData.fixQuality;
    satellites = nmeaData.satellites;
    hdop = nmeaData.hdop;
    speedKnots = nmeaData.speedKnots;
    trueHeading = nmeaData.trueHeading;
  }
}
