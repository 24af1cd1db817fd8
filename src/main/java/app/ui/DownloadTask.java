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
  private int recordStart;
  private String filterTags;
  private CacheEntry articleReader;
  private MapPoint referencePoint;
  private IntTree tiles;
  boolean cancelled;
  PoiDownloadForm view;
  private PoiDownloadForm owner;
  
  DownloadTask(PoiDownloadForm owner)
  {
    this.owner = owner;
    recordType = -1;
    recordStart = -1;
    filterTags = null;
    articleReader = null;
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

      owner.worker.filterTags = null;
      owner.worker.articleReader = new CacheEntry();
      owner.worker.tiles = new IntTree();
      owner.worker.tiles = owner.poi.boxAround(10000);
      owner.worker.filterTags = view.description;
      owner.worker.referencePoint = owner.poi;

      RecordIndex recordIndex = new RecordIndex();
      recordIndex.fetchByTree(new PoiTile(), AppConfig.getIndexFile(), owner.worker.tiles, 
          0, 1, owner.worker);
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
    int searchRadius = Integer.parseInt(owner.radiusField.getString()) * 1000;
    boolean downloadImages = PoiDownloadForm.getImagesChoice(owner).isSelected(0);
    boolean downloadArticles = PoiDownloadForm.getArticlesChoice(owner).isSelected(0);
    
    int elementLength;
    int alphabet = Integer.parseInt(owner.maxArticlesField.getString());
    
    while (!poiTile.poiData.atEnd())
    {
      // Read a record header
      recordType = (short) poiTile.poiData.readShort();
      recordStart = poiTile.poiData.readInt();
      elementLength = poiTile.poiData.getReadPosition();
      
      if (CacheFiles.isFlagSet(filterTags, recordType))
      {
        while (poiTile.poiData.getReadPosition() < 
          (elementLength + recordStart - 2) && !cancelled)
        {
          articleReader.readFrom(poiTile.poiData);
          MapPoint place = new MapPoint(articleReader.x, articleReader.y, 
            (byte) 0);
          if (place.distanceTo(referencePoint) < searchRadius)
          {
            // It's within radius so get neccessary info
            if (downloadArticles && owner.downloaded < alphabet && 
                articleReader.articleUrl != null && 
                articleReader.articleUrl.length() > 1 && 
                !CacheFiles.fileExists(CacheFiles.buildCacheFilePath(articleReader.articleUrl)))
            {
              CacheFiles.downloadFile(articleReader.articleUrl, 
                CacheFiles.buildCacheFilePath(articleReader.articleUrl));
              owner.downloaded++;
              view.statusField.setString(
                "Downloaded " + owner.downloaded + " articles and " + owner.total + 
                " pictures");
            }

            if (downloadImages)
              if (articleReader.imageUrl != null && 
                articleReader.imageUrl.length() > 1 && 
                !CacheFiles.fileExists(CacheFiles.buildCacheFilePath(articleReader.imageUrl)))
              {
                CacheFiles.downloadFile(articleReader.imageUrl, 
                  CacheFiles.buildCacheFilePath(articleReader.imageUrl));
                owner.total++;
                view.statusField.setString(
                  "Downloaded " + owner.downloaded + " articles and " + owner.total + 
                  " pictures");
              }
          }
        }
      }
      else
      {
        // Skip over
        poiTile.poiData.skipBytes(recordStart - 2);
      }
    }
  }

}
