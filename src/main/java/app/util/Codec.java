package app.util;

import java.io.InputStream;

/*
 * A kind of record of the map files: getName names its files, getKey(0) gives
 * a record's key, decode reads one record and returns the bytes it took,
 * newInstance makes an empty record of the same kind.
 */
public interface Codec
{
  String getName();

  int getKey(int field);

  /**
   * The result counts bytes taken from in, not records.
   */
  int decode(InputStream in);

  Codec newInstance();
}
