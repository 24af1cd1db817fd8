/*
 * Draws a 3x3 block of 256-pixel raster tiles around a movable center point. Each paint asks the
 * RasterMap to keep or rebuild the tile layer for the current center and zoom, adopts that layer
 * and its zoom, places the block so the center lands at mid-screen, and draws only tiles
 * overlapping the screen. Panning shifts the center in Mercator coordinates by a pixel step scaled
 * through per-zoom tables that initScales fills first.
 */
package app.geo;

import app.gps.track.MapPoint;
import app.ui.AppConfig;
import app.util.Log;
import app.util.TileMath;
import math.decimal.DecimalMath;
import numeric.DoubleText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the tiles of a given RasterMap instance around a maintained
 * map center.
 */
public final class MapView {
    
    /** Map zoom level */
    public int zoom = 16;
    
    /** Center of sreen, on the map */
    public GeoPoint center;

    private TileCache layer;

    /**
     * Mercator meters spanned by 256 pixels at each zoom, indexed 0 to 20, so zoom must stay in
     * that range wherever these are read.
     */
    private double[] yScales = new double[21];
    private double[] xScales = new double[21];
    
    /** Raster map source */
    public RasterMap map = null;

    private int panStep = 8;
    

    public final void releaseTiles()
    {
        layer.clear();
    }
    
    /** Tell layer to invalidate all map tiles */
    public final void invalidate(){
        // Unlike releaseTiles, this also sets the layer's stopped flag after emptying it.
        this.layer.clear();
        this.layer.stopped = true;
    }

    public MapView(String baseUrl, String mapName, int screenW, int screenH) {

        // Scales must exist before any pan or cornerAt call; RasterMap takes the screen height
        // before the width.
        initScales();
        map = new RasterMap(baseUrl, mapName, screenH, screenW);
        layer = new TileCache(map);
        this.center = new GeoPoint(51.059467, 3.743167, (byte)0);
     }
    
    public final boolean hasMapSource() {
        if(map.mapName == null) return false;
        if(map.mapName.length() < 1) return false;
        if(map.baseUrl == null) return false;
        return true;
    }

    /**
     * Convert to lat lon and assign this as the map view center.
     */
    public final void setCenter(MapPoint p) {
        this.center = TileMath.toLatLon(p);
    }

    /**
     * Update the tiles around the center and draw them
     */
    public final void paint(Graphics g) {
      if (AppConfig.debugEnabled)
          Log.log("Starting raster draw");
        GeoPoint mapUL = cornerAt(true);
        GeoPoint mapLR = cornerAt(false);

        // Check the images
        map.updateTiles(center, zoom, layer);
        // updateTiles may swap in a new layer, so the view takes back the map's layer and that
        // layer's zoom instead of keeping its own.
        layer = map.layer;
        zoom  = layer.zoom;

        if (AppConfig.debugEnabled)
          Log.log("Raster layer loaded");
        // Figure out the relative position of the center
        // between the targets
        double cX = 768.0 *
            (center.getX() - layer.origin.getX()) /
             (layer.target.getX() - layer.origin.getX());
        // cX and cY are the center's pixel position inside the 768-pixel (3x256) block spanned
        // from origin to target; a center halfway across gives 384.
        double cY = 768.0 *
            (center.getY() - layer.origin.getY()) /
             (layer.target.getY() - layer.origin.getY());

        Image tile= null;

       // i steps across x and j down y, so 3*i+j follows the same index order RasterMap uses when
       // filling the nine tile offsets.
       for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 3; j++) {
                // Draw the map at the appropriate location
              tile = null;
                int ix = (int)(map.screenWidth / 2 - cX) + map.tileSize * i;
                int iy = (int)(map.screenHeight / 2 - cY) + map.tileSize * j;

              // Tiles wholly off screen are never loaded; with screenWidth 240 and cX 384, column
              // 0 spans x from -264 to -8 and is skipped.
              if(ix+map.tileSize > 0 &&
                 iy+map.tileSize > 0 &&
                 ix < map.screenWidth &&
                 iy < map.screenHeight)
              {
                tile = layer.loadTile(3*i+j);
              }
              if(tile != null) {
                g.drawImage(tile, ix, iy, 0);
              }
            }
        }
   }

    // initialize the scale factors
    private void initScales() {
      // z is tanh(pi), so lat_degrees is asin(tanh(pi)) in degrees, the latitude at which
      // spherical Mercator y equals pi.
      double z =
            (DecimalMath.exp(6.283185307179586) - 1)
            /
            (DecimalMath.exp(6.283185307179586) + 1);

        DoubleText t = new DoubleText( Double.toString(z) );
        t.asin();

        double lat_degrees = Double.longBitsToDouble(t.toLongBits()) * 180 / Math.PI;

    for(int i = 0; i < 21; i++) {
      // At zoom i one scale entry spans 256 pixels, halving per level; at zoom 2 xScales is
      // lonToX(180), so 256 pixels cover 180 degrees of longitude.
      yScales[i] = Projection.lonToX(
                 2*lat_degrees
                 )/ DecimalMath.pow(2.0,i-2);
      xScales[i] =
                  Projection.lonToX(180.0)/ DecimalMath.pow(2.0,i-2);
    }
    }

    private GeoPoint cornerAt(boolean upperLeft) {
        GeoPoint g = null;
        if (upperLeft)
            g = new GeoPoint(
                 ((256.0 * center.getX() /
                          xScales[zoom]) - 256.0) *
                 xScales[zoom] / 256.0,
               ((256.0 * center.getY() /
                          yScales[zoom]) + 256.0) *
                 yScales[zoom] / 256.0);
        else
            g = new GeoPoint(
                 ((256.0 * center.getX() /
                          xScales[zoom]) + 256.0) *
                 xScales[zoom] / 256.0,
               ((256.0 * center.getY() /
                          yScales[zoom]) - 256.0) *
                 yScales[zoom] / 256.0);
        return g;
    }

    public final void panNorth() {
      if(zoom < 0) return;
        this.center.setY(
                 (
                       (256.0 * center.getY() /
                        yScales[zoom]
                      ) + panStep
                 ) * yScales[zoom] / 256.0
                 );
    }
    public final void panSouth() {
      if(zoom < 0) return;
        this.center.setY(
                 (
                       (256.0 * center.getY() /
                        yScales[zoom]
                      ) - panStep
                  ) * yScales[zoom] / 256.0
                 );
    }
    public final void panEast() {
      if(zoom < 0) return;
        // Converts x to pixels, adds panStep, converts back; at zoom 2 the default step of 8 moves
        // 8/256 of 180 degrees, which is 5.625 degrees of longitude.
        this.center.setX(
                  (
                       (256.0 * center.getX() /
                        xScales[zoom]
                      ) + panStep
                 ) * xScales[zoom] / 256.0
                 );
    }
    public final void panWest() {
      if(zoom < 0) return;
        this.center.setX(
                  (
                       (256.0 * center.getX() /
                        xScales[zoom]
                      ) - panStep
                 ) * xScales[zoom] / 256.0
                 );
    }
}
