/*
 * Holds a decoded street record (way id, name, locality, district, country and a bounding box). It
 * implements Codec so records can be created, keyed and read from a binary stream.
 */
package app.gps.track;

import app.util.Codec;
import app.util.TileMath;

import java.io.DataInputStream;
import java.io.InputStream;

public final class StreetLocation implements Codec {
    public int wayId;
    public String streetName;
    private String locality;
    private String district;
    private String country;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    
    /**
     * Returns 'district - street' when both are non-empty and differ, for example 'Centre - Main'.
     * Equal values give the street alone. Otherwise any non-null parts are concatenated, district
     * first, and the result may be empty.
     */
    public final String getDisplayName() {
        String text = "";
        int parts = 0;
        
        if (streetName != null && streetName.length() > 0) {
            ++parts;
        }
        
        if (district != null && district.length() > 0) {
            ++parts;
        }
        
        if (parts == 2) {
            if (streetName.compareTo(district) != 0) {
                text = new StringBuffer(String.valueOf(district)).append(" - ").append(streetName).toString();
            } else {
                text = streetName;
            }
        } else {
            if (district != null) {
                text = new StringBuffer(String.valueOf(text)).append(district).toString();
            }
            
            if (streetName != null) {
                text = new StringBuffer(String.valueOf(text)).append(streetName).toString();
            }
        }
        
        return text;
    }
    
    public final Codec newInstance() {
        return new StreetLocation();
    }
    
    public final String getName() {
        return "Street";
    }
    
    public final int getKey(int format) {
        // Only format 0 has a key, the way id. Any other format gets -11.
        return format == 0 ? wayId : -11;
    }
    
    /**
     * Field order must match the stream layout: an int id, four UTF strings, one skipped byte and
     * four ints for the box. The returned count grows only after each field is read, so after a
     * failure it reflects the fields read so far. The failure is printed rather than thrown.
     */
    public final int decode(InputStream stream) {
        int totalRead = 0;
        DataInputStream dis = new DataInputStream(stream);
        try {
            wayId = dis.readInt();
            totalRead += 4;
            streetName = dis.readUTF();
            totalRead = 4 + TileMath.utfFieldLength(streetName);
            locality = dis.readUTF();
            totalRead += TileMath.utfFieldLength(locality);
            district = dis.readUTF();
            totalRead += TileMath.utfFieldLength(district);
            country = dis.readUTF();
            totalRead += TileMath.utfFieldLength(country);
            dis.readByte();
            totalRead += 1;
            minX = dis.readInt();
            totalRead += 4;
            minY = dis.readInt();
            totalRead += 4;
            maxX = dis.readInt();
            totalRead += 4;
            maxY = dis.readInt();
            totalRead += 4;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        
        return totalRead;
    }
}
