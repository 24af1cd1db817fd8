/*
 * Decodes a POI record: a 4-byte id, a type byte that is skipped, a 4-byte length, then that many
 * bytes copied into the reused poiData buffer.
 */
package app.gps.track;

import app.util.ByteBuffer;
import app.util.Codec;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A tile record holding the POI data.
 */
public final class PoiTile implements Codec {
    public ByteBuffer poiData;
    private int poiId;
    private int dataLength; // the length of the data

    public final Codec newInstance() {
        return new PoiTile();
    }

    {
        poiData = new ByteBuffer();
        dataLength = 0;
    }

    {
        // Runs after the first initializer, so poiData already exists here.
        poiData.clear();
    }

    public final String getName() {
        return "POITile";
    }

    /**
     * Only oid 0 yields the POI id; any other oid gives -1.
     */
    public final int getKey(int oid) {
        if (oid == 0) {
            return poiId;
        }
        return -1;
    }

    public final int decode(InputStream is) {
        int len;
        DataInputStream dis;

        len = 0;
        dis = new DataInputStream(is);

        try {
            poiId = dis.readInt();
            len += 4;

            dis.readByte(); // discard type
            len++;

            dataLength = dis.readInt();

            len += 4;
            poiData.readFrom(is, dataLength);
            // The total is 9 header bytes (id 4, type 1, length 4) plus the payload, e.g. 9 + 20 =
            // 29.
            len = 9 + dataLength;

        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return len;
    }
}
