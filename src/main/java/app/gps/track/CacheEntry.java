/*
 * Decodes one cached map entry from a ByteBuffer record into public fields: coordinates, type,
 * descriptive strings, a rating byte and up to eight optional tag strings chosen by a bit mask.
 */
package app.gps.track;

import app.util.ByteBuffer;

public final class CacheEntry {
    public int x;
    public int type;
    public int y;
    public String name;
    public String operator;
    public String openingHours;
    public String description;
    public String imageUrl;
    public short rating;
    public String articleUrl;
    public String website;
    public String phone;
    private String[] tags;
    private int tagMask = 0;
    public CacheEntry next = null;
    public int distance = Integer.MAX_VALUE;
    
    /**
     * Reads must follow the record layout exactly. Values that are not kept are still read and
     * discarded so that every later field stays aligned.
     */
    public final void readFrom(ByteBuffer buffer) {
        buffer.readShort();
        buffer.readInt();
        type = buffer.readShort();
        buffer.readShort();  
        x = buffer.readInt();
        y = buffer.readInt();
        buffer.readInt();
        name = buffer.readString();
        operator = buffer.readString();
        openingHours = buffer.readString();
        description = buffer.readString();
        imageUrl = buffer.readString();
        rating = (short) buffer.readUnsignedByte();
        buffer.readUnsignedByte();
        buffer.readString();
        articleUrl = buffer.readString();
        buffer.readString();
        website = buffer.readString();
        phone = buffer.readString();
        tagMask = buffer.readUnsignedByte();
        tags = new String[8];

        // each set bit of the mask announces one tag string
        for(int i = 0; i < 8; ++i) {
            // Slots whose bit is clear stay null, and strings are consumed in bit order. A mask of
            // 0b101 fills tags[0] and tags[2] only.
            if ((tagMask & 1 << i) != 0) {
                tags[i] = buffer.readString();
            }
        }

    }
}
