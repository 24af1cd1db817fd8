package app.gps.track;

import app.util.ByteBuffer;

public final class CacheEntry {
    public int flags;
    public int recordId;
    public int count;
    public String code;
    public String name;
    public String description;
    public String url;
    public String owner;
    public short kind;
    public String location;
    public String note;
    public String category;
    private String[] tags;
    private int tagMask = 0;
    public CacheEntry parent = null;
    public int sortKey = 2147483647;
    
    public final void readFrom(ByteBuffer buffer) {
        buffer.readShort();
        buffer.readInt();
        recordId = buffer.readShort();
        buffer.readShort();  
        flags = buffer.readInt();
        count = buffer.readInt();
        buffer.readInt();
        code = buffer.readString();
        name = buffer.readString();
        description = buffer.readString();
        url = buffer.readString();
        owner = buffer.readString();
        kind = (short) buffer.readUnsignedByte();
        buffer.readUnsignedByte();
        buffer.readString();
        location = buffer.readString();
        buffer.readString();
        note = buffer.readString();
        category = buffer.readString();
        tagMask = buffer.readUnsignedByte();
        tags = new String[8];

        // each set bit of the mask announces one tag string
        for(int i = 0; i < 8; ++i) {
            if ((tagMask & 1 << i) != 0) {
                tags[i] = buffer.readString();
            }
        }

    }
}
