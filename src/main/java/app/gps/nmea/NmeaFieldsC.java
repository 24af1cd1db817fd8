package app.gps.nmea;

final class NmeaFieldsC
  implements NmeaFieldSink
{

  private String magneticVariation;

  private String magneticDirection;

  private String mode;

  private NmeaFieldsC(byte ignored)
  {
    magneticVariation = null;
    magneticDirection = null;
    mode = null;
  }

  public final void setField(short fieldIndex, byte buffer[], int offset, int length)
  {
    switch (fieldIndex)
    {

    case 6: // '\006'
      magneticVariation = new String(buffer, offset, length);
      break;

    case 7: // '\007'
      magneticDirection = new String(buffer, offset, length);
      break;

    case 9: // '\t'
      if (length > 0)
      {
        mode = new String(buffer, offset, length);
      }
      else
      {
        mode = null;
      }
      break;

    case 8: // '\b'
    }
  }

  public final void copyTo(NmeaData nmeaData)
  {
    nmeaData.fixQuality = magneticVariation;
    nmeaData.satellites = magneticDirection;
    nmeaData.course = mode;
  }

  NmeaFieldsC() {
    this((byte) 0);

  }
}
