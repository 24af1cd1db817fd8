package app.gps.track;

import app.util.Codec;

import java.io.DataInputStream;
import java.io.InputStream;

/** Codec reading a count-prefixed list of int values for a way */
public final class CityWayReader implements Codec {

	public final Codec newInstance() { return new CityWayReader(); }
	public final String getName() { return "CityWay"; }
	
	public int[] values;
	public int count=0;
	
	public final int getKey(int i) {
		return -11;	// No data
	}
	
	/**
	 * A count of 3 reads 2 + 3*4 = 14 bytes. On a failed read, the return holds only the bytes
	 * read before the failure.
	 */
	public final int decode(InputStream is) {
		int read=0; // Count bytes actually read
		DataInputStream in = new DataInputStream(is);
		try {
			count=in.readShort(); read+=2;
			values=new int[count];
			for (int m=0; m<count; m++) {
				values[m]=in.readInt(); read+=4;
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return read;
	}
}
