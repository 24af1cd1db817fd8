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
    private static int zone;
    private static long cosLon;
    private static long sinLon;
    private static long cosLat;
    private static long sinLat;
    private static long rotA;
    private static long rotB;
    private static long rotC;
    private static long rotD;
    public static long originCos = FixedMath.parse("0.5");
    private static long doubleCos;
    public static long doubleCosSquared;
    public static long cosSquaredScaled;
    public static short timeScale;
    public static long doubleCosSquaredScaled;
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
    private static long pixelsPerDegree;
    private static int scaleFactor = 2;
    private static boolean tileMode = false;
    private static double centerX;
    private static double centerY;
    private static double tileWidth;
    private static double tileHeight;
    
    static {
        doubleCos = FixedMath.parse("1");
        multiply(originCos, originCos);
        doubleCosSquared = FixedMath.parse("2");
        cosSquaredScaled = 250;
        doubleCosSquaredScaled = 1000;
        depth = 0;
        pixelsPerDegree = fromInt(1024);
    }
    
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
        MapProjection projection;
        int pixelX;
        int pixelY;
        int factorX;
        int factorY;
        int factorZ;
        if (tileMode) {
            // grid coordinates back to degrees, then relative to the tile's projected extent
            projection = this;
            double lon = projection.mapX * 360.0 / 6.7108864E07 - 180.0;
            double lat = projection.mapY * 180.0 / 6.7108864E07 - 90.0;
            double projectedX = Projection.lonToX(lon);
            double projectedY = Projection.latToY(lat);
            double offsetX = 768.0 * (centerX - projectedX) / tileWidth;
            double offsetY = 768.0 * (centerY - projectedY) / tileHeight;
            projection.screenX = (long) -offsetX;
            projection.screenY = (long) offsetY;
            projection.visible = true;
            
            return;
        }
        try {
             factorX = (int) (1000L * (mapX - originX)) / timeScale;
             factorY = (int) (mapY - originY);
             factorZ = depth;
             pixelX = (projA * factorX + projB * factorY) / 1024;
             pixelY = (projC * factorX + projD * factorY + projE * factorZ) / 1024;
             factorZ = (projF * factorX + projG * factorY + projH * factorZ) / 1024;
             // points behind the viewer are not drawn
             if (factorZ <= 0) {
                 visible = false;
                 return;
             }
             visible = true;
             factorZ = 1024 * viewScale / factorZ;
             screenX = factorZ * (pixelX - viewOffsetX) / 1024;
             screenY = factorZ * (pixelY - viewOffsetY) / 1024;
             return;
         } catch (Exception ex) {
             System.out.println("Projection failed");
         }
        
        factorX = (int) (1000L * (mapX - originX)) / timeScale;
        factorY = (int) (mapY - originY);
        factorZ = depth;
        pixelX = (projA * factorX + projB * factorY) / 1024;
        pixelY = (projC * factorX + projD * factorY + projE * factorZ) / 1024;
        factorZ = (projF * factorX + projG * factorY + projH * factorZ) / 1024;
        if (factorZ <= 0) {
            visible = false;
            return;
        }
        visible = true;
        factorZ = 1024 * viewScale / factorZ;
        screenX = factorZ * (pixelX - viewOffsetX) / 1024;
        screenY = factorZ * (pixelY - viewOffsetY) / 1024;
    }
    
    public static int getScale() {
        return 3276800 / scaleFactor;
    }
    
    public final void projectLinear() {
        try {
            long dx = (int) (1000L * (mapX - originX)) / timeScale;
            long dy = (int) (mapY - originY);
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
        scaleFactor = 1 << 16 - (16 - level);
    }
    
    public static void setOrigin(long x, long y, long offset) {
        tileMode = false;
        originX = x;
        originY = y;
        depth = 100;
        initialized = true;
        doubleCos = multiply(originCos = cos(CacheFiles.toRadians(TileMath.fromGridY(y, 26))), fromInt(2));
        multiply(originCos, originCos);
        doubleCosSquared = multiply(doubleCos, doubleCos);
        timeScale = (short) toInt(multiply(originCos, fromInt(1000)));
        multiply(originCos, fromInt(1024));
        cosSquaredScaled = toInt(multiply(multiply(originCos, originCos), fromInt(1000)));
        doubleCosSquaredScaled = toInt(multiply(doubleCosSquared, fromInt(1000)));
    }
    
    private static long toRadians(int degrees) {
        return divide(multiply(fromInt(degrees), FixedMath.PI), fromInt(180));
    }
    
    public static int getZone() {
        return zone;
    }
    
    public static void setMatrix(int lat, int lon) {
        cosLon = cos(toRadians(lon));
        sinLon = sin(toRadians(lon));
        cosLat = cos(toRadians(lat));
        sinLat = sin(toRadians(lat));
        rotA = multiply(cosLat, sinLon);
        rotA = multiply(rotA, fromInt(-1));
        rotB = multiply(cosLat, cosLon);
        rotC = multiply(sinLat, sinLon);
        rotD = multiply(sinLat, cosLon);
        rotD = multiply(rotD, fromInt(-1));
        zone = lon;
        projA = (int) toInt(multiply(cosLon, pixelsPerDegree));
        projB = (int) toInt(multiply(sinLon, pixelsPerDegree));
        projC = (int) toInt(multiply(rotA, pixelsPerDegree));
        projD = (int) toInt(multiply(rotB, pixelsPerDegree));
        projE = (int) toInt(multiply(sinLat, pixelsPerDegree));
        projF = (int) toInt(multiply(rotC, pixelsPerDegree));
        projG = (int) toInt(multiply(rotD, pixelsPerDegree));
        projH = (int) toInt(multiply(cosLat, pixelsPerDegree));
    }
    
    public static void setViewport(int offsetX, int offsetY, int zoom) {
        viewScale = zoom;
        viewOffsetX = 0;
        viewOffsetY = 0;
    }
}
