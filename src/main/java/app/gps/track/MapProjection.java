/*
 * Maps level-26 grid coordinates to screen offsets, using shared static settings and per-point
 * instance fields. In tile mode, set by configure, a point is converted back to degrees and placed
 * relative to a tile's projected extent. Otherwise setOrigin fixes the reference point and
 * latitude scaling, setMatrix the tilt and rotation, and setViewport the perspective scale;
 * project then applies a perspective transform and projectLinear a flat zoom. setOrigin leaves
 * tile mode, so whichever of configure and setOrigin ran last decides which branch project takes.
 */
package app.gps.track;

import app.geo.Projection;
import app.geo.TileCache;
import app.util.CacheFiles;
import app.util.TileMath;
import math.fixed.FixedMath;

import static math.fixed.FixedMath.cos;
import static math.fixed.FixedMath.divide;
import static math.fixed.FixedMath.fromInt;
import static math.fixed.FixedMath.multiply;
import static math.fixed.FixedMath.sin;
import static math.fixed.FixedMath.toInt;

public final class MapProjection {
    public long mapX;
    public long mapY;
    public long screenX;
    public long screenY;
    public boolean visible;
    public boolean enabled;
    
    public static boolean initialized = false;
    public static long originX;
    public static long originY;
    private static int rotation;
    private static long cosRotation;
    private static long sinRotation;
    private static long cosTilt;
    private static long sinTilt;
    private static long rotA;
    private static long rotB;
    private static long rotC;
    private static long rotD;
    public static long originCos = FixedMath.parse("0.5");
    private static long doubleCos;
    public static long doubleCosSquared;
    public static long cosSquaredScaled;
    public static short xScale;
    public static long doubleCosSquaredScaled;
    /**
     * Rotation and tilt matrix entries, multiplied by matrixScale (1024) and truncated to int.
     * project therefore divides each row sum by 1024.
     */
    private static int projA;
    private static int projB;
    private static int projC;
    private static int projD;
    private static int projE;
    private static int projF;
    private static int projG;
    private static int depth;
    private static int projH;
    private static int viewScale;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static long matrixScale;
    private static int scaleFactor = 2;
    private static boolean tileMode = false;
    private static double centerX;
    private static double centerY;
    private static double tileWidth;
    private static double tileHeight;
    
    static {
        doubleCos = FixedMath.parse("1");
        doubleCosSquared = FixedMath.parse("2");
        cosSquaredScaled = 250;
        doubleCosSquaredScaled = 1000;
        depth = 0;
        matrixScale = fromInt(1024);
    }
    
    /**
     * The tile extent is the projected width and height between the tile's origin and target.
     * project divides by these values, so they must be non-zero.
     */
    public static void configure(MapPoint coordinate, TileCache tileFile) {
        centerX = TileMath.toLatLon(coordinate).getX();
        centerY = TileMath.toLatLon(coordinate).getY();
        tileWidth = tileFile.target.getX() - tileFile.origin.getX();
        tileHeight = tileFile.target.getY() - tileFile.origin.getY();
        tileMode = true;
    }
    
    public MapProjection() {
        mapX = 0;
        mapY = 0;
    }
    
    public MapProjection(long x, long y) {
        mapX = x;
        mapY = y;
    }
    
    public final void project() {
        int pixelX;
        int pixelY;
        int dx;
        int dy;
        int dz;
        if (tileMode) {
            // grid coordinates back to degrees, then relative to the tile's projected extent
            double lon = mapX * 360.0 / 6.7108864E07 - 180.0;
            double lat = mapY * 180.0 / 6.7108864E07 - 90.0;
            double projectedX = Projection.lonToX(lon);
            double projectedY = Projection.latToY(lat);
            double offsetX = 768.0 * (centerX - projectedX) / tileWidth;
            double offsetY = 768.0 * (centerY - projectedY) / tileHeight;
            // screenX grows as projectedX exceeds centerX, while screenY grows as projectedY falls
            // below centerY. Each is scaled to 768 units per tile extent.
            screenX = (long) -offsetX;
            screenY = (long) offsetY;
            visible = true;
            
            return;
        }
        try {
             // Dividing 1000*dx by xScale (the origin cosine times 1000) stretches east-west
             // distance. At cosine 0.5, xScale is 500 and a dx of 100 becomes 200.
             dx = (int) (1000L * (mapX - originX)) / xScale;
             dy = (int) (mapY - originY);
             dz = depth;
             // Applies the rotation and tilt rows. With tilt and rotation 0, projA, projD and
             // projH are 1024 and the rest are 0, so pixelX = dx, pixelY = dy and dz keeps depth.
             pixelX = (projA * dx + projB * dy) / 1024;
             pixelY = (projC * dx + projD * dy + projE * dz) / 1024;
             dz = (projF * dx + projG * dy + projH * dz) / 1024;
             // points behind the viewer are not drawn
             if (dz <= 0) {
                 visible = false;
                 return;
             }
             visible = true;
             // Perspective divide. With depth 100 and no tilt, dz becomes 1024*viewScale/100, and
             // each screen coordinate is that factor times the pixel offset, divided by 1024.
             dz = 1024 * viewScale / dz;
             screenX = dz * (pixelX - viewOffsetX) / 1024;
             screenY = dz * (pixelY - viewOffsetY) / 1024;
             return;
         } catch (Exception ex) {
             System.out.println("Projection failed");
         }
        
        dx = (int) (1000L * (mapX - originX)) / xScale;
        dy = (int) (mapY - originY);
        dz = depth;
        pixelX = (projA * dx + projB * dy) / 1024;
        pixelY = (projC * dx + projD * dy + projE * dz) / 1024;
        dz = (projF * dx + projG * dy + projH * dz) / 1024;
        if (dz <= 0) {
            visible = false;
            return;
        }
        visible = true;
        dz = 1024 * viewScale / dz;
        screenX = dz * (pixelX - viewOffsetX) / 1024;
        screenY = dz * (pixelY - viewOffsetY) / 1024;
    }
    
    public static int getScale() {
        // At zoom level 16, scaleFactor is 65536 and this gives 50. Each level lower doubles the
        // result.
        return 3276800 / scaleFactor;
    }
    
    public final void projectLinear() {
        try {
            long dx = (int) (1000L * (mapX - originX)) / xScale;
            long dy = (int) (mapY - originY);
            // Flat scaling. At level 16 the factor 65536 and the shift by 16 cancel, so screen
            // offsets equal grid deltas; each level lower halves them.
            screenX = dx * scaleFactor >> 16;
            screenY = dy * scaleFactor >> 16;
            visible = true;
            return;
        } catch (Exception ex) {
            System.out.println("Projection failed");
            return;
        }
    }
    
    public final void setPosition(long x, long y) {
        mapX = x;
        mapY = y;
    }
    
    public static void setZoom(int level) {
        // Subtraction binds tighter than the shift, so this evaluates to 1 << level.
        scaleFactor = 1 << 16 - (16 - level);
    }
    
    public static void setOrigin(long x, long y, long offset) {
        tileMode = false;
        originX = x;
        originY = y;
        depth = 100;
        initialized = true;
        // The origin's grid Y is turned back into a latitude and its cosine is stored. The derived
        // values are twice the cosine, the square of that, and the cosine and squares scaled by
        // 1000 to ints.
        doubleCos = multiply(originCos = cos(CacheFiles.toRadians(TileMath.fromGridY(y, 26))), fromInt(2));
        doubleCosSquared = multiply(doubleCos, doubleCos);
        xScale = (short) toInt(multiply(originCos, fromInt(1000)));
        cosSquaredScaled = toInt(multiply(multiply(originCos, originCos), fromInt(1000)));
        doubleCosSquaredScaled = toInt(multiply(doubleCosSquared, fromInt(1000)));
    }
    
    private static long toRadians(int degrees) {
        return divide(multiply(fromInt(degrees), FixedMath.PI), fromInt(180));
    }
    
    public static int getRotation() {
        return rotation;
    }
    
    public static void setMatrix(int tiltDegrees, int rotationDegrees) {
        cosRotation = cos(toRadians(rotationDegrees));
        sinRotation = sin(toRadians(rotationDegrees));
        cosTilt = cos(toRadians(tiltDegrees));
        sinTilt = sin(toRadians(tiltDegrees));
        // rotA and rotB form the second row (-cosTilt*sinRot, cosTilt*cosRot), and rotC and rotD
        // the third (sinTilt*sinRot, -sinTilt*cosRot). sinTilt and cosTilt complete these rows as
        // the depth column.
        rotA = multiply(cosTilt, sinRotation);
        rotA = multiply(rotA, fromInt(-1));
        rotB = multiply(cosTilt, cosRotation);
        rotC = multiply(sinTilt, sinRotation);
        rotD = multiply(sinTilt, cosRotation);
        rotD = multiply(rotD, fromInt(-1));
        rotation = rotationDegrees;
        projA = (int) toInt(multiply(cosRotation, matrixScale));
        projB = (int) toInt(multiply(sinRotation, matrixScale));
        projC = (int) toInt(multiply(rotA, matrixScale));
        projD = (int) toInt(multiply(rotB, matrixScale));
        projE = (int) toInt(multiply(sinTilt, matrixScale));
        projF = (int) toInt(multiply(rotC, matrixScale));
        projG = (int) toInt(multiply(rotD, matrixScale));
        projH = (int) toInt(multiply(cosTilt, matrixScale));
    }
    
    public static void setViewport(int offsetX, int offsetY, int zoom) {
        viewScale = zoom;
        viewOffsetX = 0;
        viewOffsetY = 0;
    }
}
