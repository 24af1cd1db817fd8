/*
 * Downloads cached articles and images for points of interest near owner.poi. run fills
 * owner.worker's fields and asks RecordIndex for the POI tiles around that point, passing
 * owner.worker as the listener. Each tile then arrives through onResult, which reads those same
 * fields. onResult walks the tile's typed blocks and downloads the missing files of entries within
 * the radius. Counts are kept on owner and progress goes to view.statusField, so view must be set
 * before run starts.
 */
package app.ui;

import app.gps.track.CacheEntry;
import app.gps.track.MapPoint;
import app.gps.track.PoiTile;
import app.util.CacheFiles;
import app.util.Codec;
import app.util.IntTree;
import app.util.RecordIndex;
import app.util.ResultListener;

/**
 * Thread that executes download
 *
 */
final class DownloadTask implements ResultListener, Runnable 
{
  private short recordType;
  private int blockLength;
  private String typeFlags;
  private CacheEntry entry;
  private MapPoint referencePoint;
  private IntTree tiles;
  boolean cancelled;
  PoiDownloadForm view;
  private PoiDownloadForm owner;
  
  /**
   * view starts null; both run and onResult use it, so the caller has to set it before starting
   * the thread.
   */
  DownloadTask(PoiDownloadForm owner)
  {
    this.owner = owner;
    recordType = -1;
    blockLength = -1;
    typeFlags = null;
    entry = null;
    tiles = null;
    cancelled = false;
    view = null;
  }
  
  public final void run()
  {
    try
    {
      // Reset progress if started fresh
      owner.worker.cancelled = false;

      // These fields are set on owner.worker because that object is the listener passed to
      // fetchByTree, and onResult reads them through its own instance.
      owner.worker.typeFlags = null;
      owner.worker.entry = new CacheEntry();
      owner.worker.tiles = new IntTree();
      // The empty tree made on the line above is replaced by the tiles that boxAround returns
      // around the POI.
      owner.worker.tiles = owner.poi.boxAround(10000);
      owner.worker.typeFlags = view.typeFlags;
      owner.worker.referencePoint = owner.poi;

      RecordIndex recordIndex = new RecordIndex();
      recordIndex.fetchByTree(new PoiTile(), AppConfig.getIndexFile(), owner.worker.tiles, 
          0, 1, owner.worker);
      // On any exception the message is shown instead of "Done !", and the download is still
      // marked as ended below.
      view.statusField.setString("Done !");
    }
    catch (Exception e)
    {
      view.statusField.setString(e.getMessage());
    }
    // Mark the download as ended
    owner.worker.cancelled = true;
  }

  public final void onResult(Codec codec)
  {
    PoiTile poiTile = (PoiTile) codec;
    // The radius text is multiplied by 1000 before it is compared with distanceTo: "5" becomes
    // 5000. The field is parsed again for every tile.
    int searchRadius = Integer.parseInt(owner.radiusField.getString()) * 1000;
    boolean downloadImages = PoiDownloadForm.getImagesChoice(owner).isSelected(0);
    boolean downloadArticles = PoiDownloadForm.getArticlesChoice(owner).isSelected(0);
    
    int blockStart;
    // The cap is checked against owner.articleCount, which counts articles across all tiles, not
    // per tile.
    int maxArticles = Integer.parseInt(owner.maxArticlesField.getString());
    
    while (!poiTile.poiData.atEnd())
    {
      // Read a record header
      recordType = (short) poiTile.poiData.readShort();
      // Each block starts with a short type and an int length. The payload ends at blockStart +
      // blockLength - 2: with blockStart 106 and blockLength 50, entries are read up to 154.
      blockLength = poiTile.poiData.readInt();
      blockStart = poiTile.poiData.getReadPosition();
      
      // Blocks whose type flag is not set in typeFlags are skipped, using the same length minus 2.
      if (CacheFiles.isFlagSet(typeFlags, recordType))
      {
        // cancelled is checked before each entry, so a cancel stops work in the middle of a block.
        while (poiTile.poiData.getReadPosition() < 
          (blockStart + blockLength - 2) && !cancelled)
        {
          // One CacheEntry is reused for every record, and each read overwrites it.
          entry.readFrom(poiTile.poiData);
          MapPoint place = new MapPoint(entry.x, entry.y, 
            (byte) 0);
          // Only entries closer to referencePoint than searchRadius lead to any download.
          if (place.distanceTo(referencePoint) < searchRadius)
          {
            // It's within radius so get neccessary info
            if (downloadArticles && owner.articleCount < maxArticles && 
                entry.articleUrl != null && 
                entry.articleUrl.length() > 1 && 
                !CacheFiles.fileExists(CacheFiles.buildCacheFilePath(entry.articleUrl)))
            {
              // An article is fetched only while under the cap, when its URL is longer than one
              // character and when no cached file exists at its path yet.
              CacheFiles.downloadFile(entry.articleUrl, 
                CacheFiles.buildCacheFilePath(entry.articleUrl));
              owner.articleCount++;
              view.statusField.setString(
                "Downloaded " + owner.articleCount + " articles and " + owner.pictureCount + 
                " pictures");
            }

            // Images have no cap; the same URL and cache checks apply as for articles.
            if (downloadImages)
              if (entry.imageUrl != null && 
                entry.imageUrl.length() > 1 && 
                !CacheFiles.fileExists(CacheFiles.buildCacheFilePath(entry.imageUrl)))
              {
                CacheFiles.downloadFile(entry.imageUrl, 
                  CacheFiles.buildCacheFilePath(entry.imageUrl));
                owner.pictureCount++;
                view.statusField.setString(
                  "Downloaded " + owner.articleCount + " articles and " + owner.pictureCount + 
                  " pictures");
              }
          }
        }
      }
      else
      {
        // Skip over
        poiTile.poiData.skipBytes(blockLength - 2);
      }
    }
  }

}
