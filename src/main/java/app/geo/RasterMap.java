/*
 * Reads per-level calibration files to learn each zoom level's corner coordinates and pixel size,
 * then works out which 256-pixel tiles surround a map center. updateTiles keeps the given
 * TileCache when its zoom matches and its center-tile bounds still contain the center; otherwise
 * it builds a new cache holding the center tile's bounds (start, end), the 3x3 block's bounds
 * (origin, target) and the pixel offsets of its nine tiles. Calibration is read once per level
 * into the corner and size arrays, and a failed read is marked so it is not repeated.
 */
package app.geo;

import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.Log;
import app.util.ReadAheadStream;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Raster map read from tile folders per zoom level, each level with a
 * .map calibration file.
 */
public final class RasterMap {
    
    int screenHeight;
    int screenWidth;
    /**
     * maxLevel is static, so it is set before these instance arrays are sized: each holds 21
     * entries, for levels 0 to 20.
     */
    private GeoPoint[] minCorners = new GeoPoint[maxLevel+1];
    private GeoPoint[] maxCorners = new GeoPoint[maxLevel+1];
    private int[] widths = new int[maxLevel+1];
    private int[] heights = new int[maxLevel+1];
    
    public TileCache layer;
    public String baseUrl = null;
    public String mapName = null;
    private static int maxLevel = 20;
    
    /**
     * Cleared when the current layer still covers the requested center
     */
    public boolean changed;
    /**
     * The tile arithmetic in updateTiles uses the literal 256, so this value has to stay equal to
     * it.
     */
    protected int tileSize = 256;
 
    public RasterMap(String baseUrl, String mapName, int screenHeight, int screenWidth) {
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.mapName = mapName;
        this.baseUrl = baseUrl;
    }

    /**
     * Path of a tile image as string:
     * baseUrl/map-level/map-level-001/set/map-level-001_tileX_tileY.png
     */
    public final  String tileUrl(int zoom, int tileX, int tileY, int format) {
        // Any format other than 0 yields a .jpg path; the level text in every path segment comes
        // from CacheFiles.padTwoDigits.
        if (format == 0) { // PNG file
            return baseUrl + "/" + mapName + "-" + CacheFiles.padTwoDigits(zoom)
                + "/" + mapName + "-" + CacheFiles.padTwoDigits(zoom)
                + "-001/set/" + mapName + "-" + CacheFiles.padTwoDigits(zoom)
                + "-001_" + Integer.toString(tileX)
                + "_" + Integer.toString(tileY) + ".png";
        } else { // JPEG file
            return baseUrl + "/" + mapName + "-" + CacheFiles.padTwoDigits(zoom)
                + "/" + mapName + "-" + CacheFiles.padTwoDigits(zoom)
                + "-001/set/" + mapName + "-" + CacheFiles.padTwoDigits(zoom)
                + "-001_" + Integer.toString(tileX) + "_" + Integer.toString(tileY)
                + ".jpg";
        }
    }

    /**
     * Examine and update underlying tilemap
     */
    public final void updateTiles(GeoPoint center, int zoom, TileCache layerold) {

        // Examine the old layout
        layer = layerold;

        // Compare coordinates
        if (layer != null && zoom == layer.zoom && Bounds.contains
             (layer.start, layer.end
              , center))
        {
            // if this.layer is still ok, then we are done
            changed = false;
        }
        else {
            // make a new layer
            layer = new TileCache(this);
            // Goes on only when this level's calibration was read and contains the center;
            // otherwise the new layer is left without bounds or tile offsets.
            if (loadLevel(center, zoom)) {
                try {
                  
                    double centerTileX = 0;
                    double centerTileY = 0;

                    if (AppConfig.debugEnabled)
                        Log.log("Start raster tile name creation");
                    GeoPoint minCorner = minCorners[zoom];
                    GeoPoint maxCorner = maxCorners[zoom];
                    // Fractions of the level's extent from minCorner (Point01) toward maxCorner
                    // (Point04); the vertical fraction uses Mercator y rather than latitude.
                    double centerX = (center.getLongitude() - minCorner.getLongitude())
                        /
                        (maxCorner.getLongitude() - minCorner.getLongitude());
                    double centerY = (center.getY() - minCorner.getY())
                        /
                        (maxCorner.getY() - minCorner.getY());
                    // Snaps to the containing tile's pixel offset: with width 1024 and centerX
                    // 0.6, 614.4/256 = 2.4 floors to 2, the lines below make it 512, and the
                    // center tile spans pixels 512 to 768.
                    centerTileX = Math.floor((double) (centerX * widths[zoom])
                                                  / 256.0);
                    centerTileY = Math.floor((double) (centerY * heights[zoom])
                                                  / 256.0);
                    centerTileX = centerTileX * 256.0;
                    centerTileY = centerTileY * 256.0;

                    // Calculate longitude and y coordinates corresponding
                    // to the center tile corners
                    int tileMinIdx = (int) (centerTileX);
                    int tileMinIdy = (int) (centerTileY);
                    int tileMaxIdx = (int) (centerTileX + 256.0);
                    int tileMaxIdy = (int) (centerTileY + 256.0);

                    // Maps pixel offsets back to longitude and y by the same linear ratio; offsets
                    // 512 and 768 yield the center tile's edges.
                    double minContainTileLong =
                        (minCorner.getLongitude()
                         + (double) tileMinIdx
                         * Math.abs(maxCorner.getLongitude()
                                    - minCorner.getLongitude())
                         / (double) widths[zoom]);
                    double minContainTileLat =
                        (minCorner.getY()
                         + (double) tileMinIdy
                         * (maxCorner.getY()
                            - minCorner.getY())
                         / (double) heights[zoom]);
                    double maxContainTileLong =
                        (minCorner.getLongitude()
                         + (double) tileMaxIdx
                         * (maxCorner.getLongitude()
                            - minCorner.getLongitude())
                         / (double) widths[zoom]);
                    double maxContainTileLat =
                        (minCorner.getY()
                         + (double) tileMaxIdy
                         * (maxCorner.getY()
                            - minCorner.getY())
                         / (double) heights[zoom]);

                    // setY recomputes latitude and longitude from y and the x that setLongitude
                    // just set, so both fields of start and end agree.
                    layer.start =
                        new GeoPoint(0.0, 0.0, (byte) 0);
                    layer.start.setLongitude(minContainTileLong);
                    layer.start.setY(minContainTileLat);
                    layer.end =
                        new GeoPoint(0.0, 0.0, (byte) 0);
                    layer.end.setLongitude(maxContainTileLong);
                    layer.end.setY(maxContainTileLat);

                    // Calculate longitude and y coordinates corresponding
                    // to the corners of the surrounding 3x3 tiles
                    minContainTileLong =
                        (minCorner.getLongitude()
                         + (centerTileX - 256.0)
                         * Math.abs(maxCorner.getLongitude()
                                    - minCorner.getLongitude())
                         / (double) widths[zoom]);
                    // The block reaches one tile before the center tile and two past its start,
                    // offsets -256 to +512, the 768-pixel span MapView divides by.
                    minContainTileLat =
                        (minCorner.getY()
                         + (centerTileY - 256.0)
                         * (maxCorner.getY()
                            - minCorner.getY())
                         / (double) heights[zoom]);
                    maxContainTileLong =
                        (minCorner.getLongitude()
                         + (centerTileX + 512.0)
                         * (maxCorner.getLongitude()
                            - minCorner.getLongitude())
                         / (double) widths[zoom]);
                    maxContainTileLat =
                        (minCorner.getY()
                         + (centerTileY + 512.0)
                         * (maxCorner.getY()
                            - minCorner.getY())
                         / (double) heights[zoom]);

                    layer.origin =
                        new GeoPoint(0.0, 0.0, (byte) 0);
                    layer.origin.setLongitude(minContainTileLong);
                    layer.origin.setY(minContainTileLat);

                    // target is updated in place, while origin is replaced by a new point.
                    layer.target.setLongitude(maxContainTileLong);
                    layer.target.setY(maxContainTileLat);

                    layer.tiles =
                        new Image[9];

                    if (AppConfig.debugEnabled)
                      Log.log("Dummy map created");

                    for (int i = (-tileSize);
                          i <= (tileSize);
                          i += tileSize) {
                        for (int j = (-tileSize);
                             j <= (tileSize);
                             j += tileSize) {
                             int tileX = (int)(centerTileX+i);
                             int tileY = (int)(centerTileY+j);

                             // i/tileSize and j/tileSize are -1, 0 or 1, so idx runs 0 to 8 with x
                             // as the major step; i=-256 with j=256 gives 2.
                             int idx = ((int) (i / tileSize)+1)*3
                                 +((int)(j / tileSize)+1);
                          // Offsets outside the level's pixel size are stored as -1 in both
                          // arrays.
                          if (tileX >= 0 &&
                             tileY >= 0 &&
                             tileX < widths[zoom] &&
                             tileY < heights[zoom]) {
                             layer.tileX[idx] = tileX;
                             layer.tileY[idx] = tileY;
                          } else {
                             // tile lies outside the map
                             layer.tileX[idx] = -1;
                             layer.tileY[idx] = -1;
                          }
                    }
                }
                if (AppConfig.debugEnabled)
                  Log.log("Raster names resolved");
                } catch(Exception xcptn) {
                  if (AppConfig.debugEnabled)
                      System.out.println("Exception creating tile names :" + xcptn.getMessage());
                }
                // take over the old layer's data when the zoom is unchanged
                if (layerold != null &&
                    layerold.zoom==
                    zoom)
                {
                  layer.copyFrom(layerold);
                }
                // Set even when the offset computation threw, so the next call compares its zoom
                // against this level.
                layer.zoom = zoom;
            }
        }
    }

    /** 
     * parse map calibration file and populate abs coordinates
     */
    private boolean loadLevel(GeoPoint point, int level) {
        // this reads in the information from the map calibration file
        // if it has not yet been read in
        if (minCorners[level] == null && widths[level] != Integer.MAX_VALUE) {
            // Reads only when the level has no lower corner yet and is not marked failed; a file
            // with Point01 but no Point04 leaves the lower corner set, is never reread, and Bounds
            // then rejects every point.
            String relurl;
            FileConnection fConn = null;
            try {
                  // Calibration path: baseUrl/name-LL/name-LL-001/name-LL-001.map, LL being the
                  // padded level.
                  relurl = baseUrl + "/" + mapName +
                           "-" + CacheFiles.padTwoDigits(level) +
                           "/" + mapName +
                           "-" + CacheFiles.padTwoDigits(level) +
                           "-001/" + mapName +
                           "-" + CacheFiles.padTwoDigits(level) +
                           "-001.map";

                fConn = (FileConnection)
                        Connector.open(relurl);
                System.out.println( "Reading mapka : " + fConn.getURL() );
                String line;
                ReadAheadStream netInput =
                    new ReadAheadStream(
                    fConn.openInputStream()
                    );

                boolean stop = false;
                GeoPoint p = null;
                while ((line = readLine(netInput)) != null &&
                       !stop) {
                    // Point01 gives the lower corner and Point04 the upper corner plus pixel size;
                    // reading stops after Point04, so a Point01 appearing later is never seen.
                    if (line.startsWith("Point01")) {
                        minCorners[level] = RasterMap.parsePoint(line);
                    } else if (line.startsWith("Point04")) {
                        maxCorners[level] = RasterMap.parsePoint(line);
                        // EXTRACT WIDTH AND HEIGHT
                        String end;
                        String start;
                        int w;
                        int h;
                        int[] out;
                        start = line;
                        String typ =  "xy,";
                        // Width and height are the two comma-separated numbers after "xy,"; for
                        // "...,xy,1024,768,..." w is 1024 and h is 768.
                        int ixv = start.indexOf (typ, 0) + typ.length();
                        end =  ",";
                        int ixe = start.indexOf (end, ixv);
                        w = Integer.parseInt(start.substring (ixv, ixe));

                        ixv = ixe+1;
                        end =  ",";
                        ixe = start.indexOf (end, ixv);
                        h = Integer.parseInt(start.substring (ixv, ixe));
                        out = new int[2];
                        out[0] = w;
                        out[1] = h;
                        widths[level] = out[0];
                        heights[level] = out[1];

                        stop = true;
                    }
                }
                netInput.close();
                fConn.close();
            } catch (Exception e) {
                if (AppConfig.debugEnabled)
                      Log.log("File not found or error parsing: "+fConn.getURL());
                // Marks the level failed so later calls skip the read; the point is then reported
                // outside unless both corners were parsed before the failure.
                widths[level] = Integer.MAX_VALUE;
            }
            }
        // if we have the coordinate limits, check the requested point
        return Bounds.contains(minCorners[level],
                                maxCorners[level],
                                point);
    }

    /**
     * For finding desired zoom level 
     */
    public final int findLevel(int found, boolean decreasing, GeoPoint point) {
        // Tries levels from found toward 0 or toward maxLevel and returns the first whose
        // calibration contains the point, swallowing exceptions and moving on; if none does, lev
        // ends at the limit and the current layer's zoom is returned when above 0, otherwise -1.
        // Found 16 decreasing tries 16 down to 0.
        int delta = decreasing ? -1 : 1;
        int limit = decreasing ? -1 : maxLevel+1;

        int lev = found;
        while (lev != limit) {
            // the loadLevel method might throw an exception
            // so we catch it, just in case
            try {
                if (loadLevel(point, lev)) {
                    return lev;
                }
            } catch (Exception e) {
                // try the next level
            }
            lev += delta;
        }
        // check if there is already a previous level there
        if (layer == null) {
            // no previous layers
            return -1;
        } else if (lev == -1 && layer.zoom > 0) {
            // we went backwards to -1
            return layer.zoom;
        } else if (lev == maxLevel+1 && layer.zoom > 0) {
            //we went forward too far
            return layer.zoom;
        } else {
            // no previous layers
            return -1;
        }
    }

    /**
     * Next line longer than 20 characters starting with "Point",
     * or null at the end of the stream.
     */
    static private String readLine(ReadAheadStream netInput) throws IOException {

        // Lines end at newline or carriage return, so a CR LF pair leaves an empty line that is
        // skipped; a line longer than 200 characters overflows chars and throws.
        StringBuffer b = new StringBuffer();
        int i;
        char c;
        int len;
        char[] chars = new char[200];
        boolean stop = false;

        while (!stop) {
            len = 0;
            while ((i = netInput.read()) != -1 &&
                    (c = (char) i) != '\n' && c != '\r') {
                    chars[len++] = c;
            }
            // End of stream returns null even when the unterminated last line was a Point line.
            if(i == -1) {
                stop = true;
            } else {
                if(len > 20 &&
                    chars[0] == 'P' && chars[1] == 'o' &&
                    chars[2] == 'i' && chars[3] == 'n' &&
                    chars[4] == 't'
                )
                {
                    return new String(chars, 0, len);
                }
            }
        }
        return null;
    }
    
    private static GeoPoint parsePoint(String line) {
        double lati; double longi;
        int i1;
        int comma = 0;
        
        // Fields after "deg," are latitude degrees, minutes, hemisphere, then longitude degrees,
        // minutes, hemisphere; "deg,51,3.5,N,3,44.6,E," gives latitude 51.0583 and longitude
        // 3.7433, negated for S or W.
        i1 = line.indexOf("deg,",0)+4;
        comma = line.indexOf(",", i1);
        lati = Double.parseDouble( line.substring(i1,comma));
        i1 = comma+1;
        comma = line.indexOf(",", i1);
        lati += Double.parseDouble( line.substring(i1,comma)) / 60.0;
        if (line.charAt(comma+1) == 'S') lati = -lati;
        i1 = line.indexOf(",", comma+1) + 1;
        comma = line.indexOf(",", i1);
        longi = Double.parseDouble( line.substring(i1,comma));
        i1 = comma + 1;
        comma = line.indexOf(",", i1);
        longi += Double.parseDouble( line.substring(i1,comma)) / 60.0;
        if (line.charAt(comma+1) == 'W') longi = -longi;
        return new GeoPoint(lati, longi, (byte)0);
    } 
}
