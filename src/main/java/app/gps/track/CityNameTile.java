/*
 * Decodes a city-name record: a 4-byte id, a UTF name, a 2-byte count and that many 4-byte related
 * ids, all kept in public fields.
 */
package app.gps.track;

import app.util.Codec;
import app.util.TileMath;

import java.io.DataInputStream;
import java.io.InputStream;

public final class CityNameTile implements Codec {

    public int cityId;
    public String cityName;
    public int idCount = 0;
    public int[] relatedIds;

    public final Codec newInstance() {
        return new CityNameTile();
    }

    public CityNameTile() {
    }

    public final String getName() {
        return "CityName";
    }

    /**
     * Returns -11 whatever oid is passed.
     */
    public final int getKey(int oid) {
        return -11;
    }

    /**
     * Reads the city id, the city name and the related ids.
     * 
     * @param in
     *            the data of the record
     * @return the length of the decoded data
     *
     */
    public final int decode(InputStream in) {
        int i;
        int len = 0;


        DataInputStream dis = new DataInputStream(in);

        try {
            cityId = dis.readInt();
            len += 4;

            cityName=dis.readUTF();
            // Resets len instead of adding, so the total becomes 4 for the id plus what
            // TileMath.utfFieldLength reports for the name.
            len=4+ TileMath.utfFieldLength(cityName);

            idCount=dis.readShort();
            len+=2;

            relatedIds=new int[idCount];
            for (i=0;i<idCount; i++){
                relatedIds[i]= dis.readInt();
                len+=4;
            }
        } catch (Exception e) {

            // Read failures are only printed, and decode still returns the bytes counted so far.
            System.out.println(e.getMessage());
        }

        return len;
    }
}
