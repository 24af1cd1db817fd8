package app.util;

import java.io.InputStream;

public interface Codec
{
  String getName();

  int encode(int value);

  int decode(InputStream in);

  Codec copy();
}
