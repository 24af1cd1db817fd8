/*
 * Keeps fields 6, 7 and 9 as strings as setField delivers them; copyTo then writes all three into
 * an NmeaData, and each value lasts until its index comes again.
 */
package app.gps.nmea;

final class GgaFields
  implements NmeaFieldSink
{

  private String fixQuality;

  private String satellites;

  private String altitude;

  GgaFields()
  {
    fixQuality = null;
    satellites = null;
    altitude = null;
  }

  public final void setField(short fieldIndex, byte buffer[], int offset, int length)
  {
    switch (fieldIndex)
    {

    case 6:
      fixQuality = new String(buffer, offset, length);
      break;

    case 7:
      satellites = new String(buffer, offset, length);
      break;

    case 9:
      // An empty field 9 gives null, not an empty string as fields 6 and 7 would.
      if (length > 0)
      {
        altitude = new String(buffer, offset, length);
      }
      else
      {
        altitude = null;
      }
      break;
    }
  }

  public final void copyTo(NmeaData nmeaData)
  {
    nmeaData.fixQuality = fixQuality;
    nmeaData.satellites = satellites;
    nmeaData.altitude = altitude;
  }
}
