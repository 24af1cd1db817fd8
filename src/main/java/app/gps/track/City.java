/*
 * Decodes one city record from a binary stream as a Codec: an int id, a long population, then the
 * name and region as modified-UTF strings. Key type 0 yields the id and any other type yields -11.
 */
package app.gps.track;

import app.util.Codec;
import app.util.TileMath;

import java.io.DataInputStream;
import java.io.InputStream;

// A city/town including population data
public final class City implements Codec {

    public String name;
    public int id;
    public long population;
    public String region;

    public final String getName() {
        return "City";
    }

    public final Codec newInstance() {
        return new City();
    }

    public final int getKey(int type) {
        if (type == 0) {
            return id;
        }
        return -11;
    }

    /**
     * Returns the bytes consumed, 12 plus each string's encoded field length; on a read failure it
     * prints the message and returns the count reached so far.
     */
    public final int decode(InputStream is) {
        int read = 0;
        DataInputStream input = new DataInputStream(is);
        try {
            id = input.readInt();
            read += 4;
            population = input.readLong();
            read += 8;
            name = input.readUTF();
            read = 4 + 8 + TileMath.utfFieldLength(name);
            region = input.readUTF();
            read += TileMath.utfFieldLength(region);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return read;
    }
}
