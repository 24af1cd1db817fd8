/*
 * Decodes a tile record: a 4-byte key, a skipped type byte and two 4-byte lengths, then the two
 * payloads in that order into superTileData and tileData. The isSuper flag only switches the name
 * reported by getName, and decode never sets it.
 */
package app.gps.track;

import app.util.ByteBuffer;
import app.util.Codec;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A tile record holding two data blocks.
 */
public final class TileSet implements Codec {

    public int tileKey;
    public ByteBuffer superTileData;
    public ByteBuffer tileData;
    public boolean isSuper;

    private int firstLength;
    private int secondLength;

    public final Codec newInstance() {
        return new TileSet();
    }

    {
        superTileData = new ByteBuffer();
        tileData = new ByteBuffer();

        firstLength = 0;
        secondLength = 0;

        isSuper = false;
    }

    public final String getName() {
        if (isSuper) {
            return "SuperTiles";
        }
        return "Tiles";
    }

    public final int getKey(int oid) {
        if (oid == 0) {
            return tileKey;
        }
        return -1;
    }

    public final int decode(InputStream in) {
        int len;
        DataInputStream dis;

        len = 0;
        dis = new DataInputStream(in);

        try {
            tileKey = dis.readInt();
            len += 4;

            dis.readByte(); // discard type
            len++;

            firstLength = dis.readInt();
            len += 4;

            secondLength = dis.readInt();
            len += 4;
            // Payloads are read from the underlying stream in the same order as their lengths.
            superTileData.readFrom(in, firstLength);
            // There are 13 header bytes plus the first payload, e.g. 13 + 100 = 113, and the
            // second length is then added.
            len = 13 + firstLength;
            tileData.readFrom(in, secondLength);
            len += secondLength;

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return len;
    }
}
