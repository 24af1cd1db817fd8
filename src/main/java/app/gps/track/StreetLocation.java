package app.gps.track;

import app.util.Codec;
import app.util.TileMath;

import java.io.DataInputStream;
import java.io.InputStream;

public final class StreetLocation implements Codec {
    public int zoneId;
    public String streetName;
    private String locality;
    private String district;
    private String country;
    public int lowerBound;
    public int upperBound;
    public int flagsInt;
    public int size;
    
    public final String getDisplayName() {
        String len = "";
        int k = 0;
        
        if (streetName != null && streetName.length() > 0) {
            ++k;
        }
        
        if (district != null && district.length() > 0) {
            ++k;
        }
        
        if (k == 2) {
            if (streetName.compareTo(district) != 0) {
                len = new StringBuffer(String.valueOf(district)).append(" - ").append(streetName).toString();
            } else {
                len = streetName;
            }
        } else {
            if (district != null) {
                len = new StringBuffer(String.valueOf(len)).append(district).toString();
            }
            
            if (streetName != null) {
                len = new StringBuffer(String.valueOf(len)).append(streetName).toString();
            }
        }
        
        return len;
    }
    
    public final Codec copy() {
        return new StreetLocation();
    }
    
    public final String getName() {
        return "Street";
    }
    
    public final int encode(int format) {
        return format == 0 ? zoneId : -11;
    }
    
    public final int decode(InputStream stream) {
        int totalRead = 0;
        DataInputStream dis = new DataInputStream(stream);
        try {
            zoneId = dis.readInt();
            totalRead += 4;
            streetName = dis.readUTF();
            totalRead = 4 + TileMath.utf8Length(streetName);
            locality = dis.readUTF();
            totalRead += TileMath.utf8Length(locality);
            district = dis.readUTF();
            totalRead += TileMath.utf8Length(district);
            country = dis.readUTF();
            totalRead += TileMath.utf8Length(country);
            dis.readByte();
            totalRead += 1;
            lowerBound = dis.readInt();
            totalRead += 4;
            upperBound = dis.readInt();
            totalRead += 4;
            flagsInt = dis.readInt();
            totalRead += 4;
            size = dis.readInt();
            totalRead += 4;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        
        return totalRead;
    }
}
