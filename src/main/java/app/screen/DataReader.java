package app.screen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the strings of a bitmap font's .dat file: each one is stored as a
 * modified UTF-8 string with a two-byte length (DataOutputStream.writeUTF),
 * like the strings of the map data files.
 */
final class DataReader
{
	static String readString(InputStream is) throws IOException
	{
		return new DataInputStream(is).readUTF();
	}
}
