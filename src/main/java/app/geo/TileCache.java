/*
 * Keeps up to nine tile images, each slot keyed by a tile column and row, and reads them lazily
 * from file URLs that the RasterMap builds in one of two variants. loadTile records for each slot
 * whether its image loaded or both variants failed, so such slots are not opened again, and the
 * cache settles on whichever variant works first. copyFrom carries images over from another cache
 * by matching coordinates, and clear resets every slot to not yet tried.
 */
package app.geo;

import app.ui.AppConfig;
import app.util.Log;
import app.util.ReadAheadStream;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class TileCache
{
  public Image tiles[];
  /**
   * Column of each slot; -1 marks an empty slot, for which loadTile returns null.
   */
  int tileX[] = new int[9];
  int tileY[] = new int[9];
  /**
   * -1 not tried yet, 0 image loaded, 1 both variants failed.
   */
  private int loadStates[] = new int[9];
  public GeoPoint origin = new GeoPoint(0.0, 0.0, (byte) 0);
  public GeoPoint target = new GeoPoint(0.0, 0.0, (byte) 0);
  public GeoPoint start  = new GeoPoint(0.0, 0.0, (byte) 0);
  public GeoPoint end    = new GeoPoint(0.0, 0.0, (byte) 0);
  public int zoom = -1;
  private RasterMap urlBuilder = null;
  /**
   * -1 until a variant is known; once set to 0 or 1 it is never reset here.
   */
  private int urlVariant = -1;
  boolean stopped = false;

  public final void clear()
  {
    for (int i = 0; i < 9; i++)
    {
      if (this.tiles != null)
      {
        this.tiles[i] = null;
      }
      // Coordinates are kept, so the next loadTile call reads each slot again.
      this.loadStates[i] = -1;
    }
  }
  
  public TileCache(RasterMap builder)
  {
    this.urlBuilder = builder;
    for (int i = 0; i < 9; i++)
    {
      this.loadStates[i] = -1;
    }
  }
  
  /**
   * Matches by column and row, not by index: a slot here at (5,7) takes the image and state of
   * whichever slot of other holds (5,7), and an unmatched slot goes back to not tried.
   */
  public final void copyFrom(TileCache other)
  {
    if (other == null) return;
    for (int i = 0; i < 9; i++)
    {
      int x = this.tileX[i];
      int y = this.tileY[i];
      int idx = -1;
      for (int j = 0; j < 9; j++)
      {
        if ((other.tileX[j] == x) && (other.tileY[j] == y))
        {
          idx = j;
          break;
        }
      }
      if (idx >= 0)
      {
        this.tiles[i] = other.tiles[idx];
        this.loadStates[i] = other.loadStates[idx];
      }
      else
      {
        this.tiles[i] = null;
        this.loadStates[i] = -1;
      }
    }
  }
  
  public final Image loadTile(int index)
  {
    if (this.loadStates[index] == 0) return this.tiles[index];
    if (this.loadStates[index] == 1) return null;
    if (this.tileX[index] == -1) return null;
    if (this.stopped) return null;
    // Cleared first so that any failure below ends with a null result.
    this.tiles[index] = null;
    FileConnection conn = null;
    InputStream reader = null;
    try
    {
      // Variant 0 is tried first; variant 1 is used once it was found to work
      if ((this.urlVariant != 0) && (this.urlVariant != -1))
      {
        conn = (FileConnection)Connector.open(
                this.urlBuilder.tileUrl(this.zoom, this.tileX[index], this.tileY[index], 1));
      }
      else
      {
        conn = (FileConnection)Connector.open(
                this.urlBuilder.tileUrl(this.zoom, this.tileX[index], this.tileY[index], 0));
      }
      if (AppConfig.debugTiles) Log.log("Opening tile "+conn.getURL());
      reader = new ReadAheadStream(conn.openInputStream(), 8*1024);
      this.tiles[index] = Image.createImage(reader);
      this.loadStates[index] = 0;
      reader.close();
      if (AppConfig.debugTiles) Log.log("image created "+conn.getURL());
      if (this.urlVariant == -1)
      {
        this.urlVariant = 0;
      }
      conn.close();
    }
    catch (Exception e)
    {    
      // Only while the variant is unknown does a failure try variant 1; with a known variant the
      // state stays -1, so the slot is tried again on the next call.
      if (this.urlVariant == -1)
      {
        FileConnection conn1 = null;
        InputStream reader1 = null;
        try
        {
          conn1 = (FileConnection)Connector.open(
                  this.urlBuilder.tileUrl(this.zoom, this.tileX[index], this.tileY[index], 1));
          reader1 = new ReadAheadStream(conn1.openInputStream(), 8*1024);
          this.tiles[index] = Image.createImage(reader1);
          this.loadStates[index] = 0;
          this.urlVariant = 1;
          reader1.close();
          conn1.close();
          if (AppConfig.debugTiles) Log.log("image created "+conn1.getURL());
        }
        catch (Exception ee)
        {
          if (AppConfig.debugTiles) System.out.println("Exception loading tiles :" + ee.getMessage());
          this.loadStates[index] = 1;
        }
        finally
        {
          try { if (reader1 != null) reader1.close(); if (conn1 != null) conn1.close(); } catch (Exception ex) {}
        }
      }
    }
    finally
    {
      try { if (reader != null) reader.close(); if (conn != null) conn.close(); } catch (Exception ex) {}
    }
    return this.tiles[index];
  }
}
