package app.ui;

import app.gps.track.CacheEntry;
import app.gps.track.MapPoint;
import app.gps.track.PoiTile;
import app.util.CacheFiles;
import app.util.Codec;
import app.util.IntTree;
import app.util.ResultListener;

final class PoiCollector implements ResultListener {
  int maxResults = 15;
  int count = 0;
  CacheEntry head = null;
  private short type = -1;
  private int blockLength = -1;
  String typeFlags = null;
  CacheEntry current = null;
  MapPoint origin;
  public IntTree tiles = null;
  String query;

  PoiCollector(PoiSearchScreen screen) {
  }

  public void onResult(Codec aResult) {
    PoiTile tile = (PoiTile)aResult;
    CacheEntry pn = null;
    if (query != null) {
      query = query.toLowerCase();
    }
    while (!tile.poiData.atEnd()) {
      type = (short)tile.poiData.readShort();
      blockLength = tile.poiData.readInt();
      int blockEnd = tile.poiData.getReadPosition() +  blockLength;
      if (CacheFiles.isFlagSet(typeFlags, type)) {
        /*
         * Enter only when the type flag is set
         * */
        while (tile.poiData.getReadPosition() < blockEnd -2 ) {
          boolean inserted = false;
          current.readFrom(tile.poiData);
          if (query != null && query.length() > 0) {
            String name = current.name.toLowerCase();
            if (!name.startsWith(query)) {
              continue;
            }
          }
          int distance = new MapPoint(current.x, current.y, (byte) 0).distanceTo(origin);
          current.distance = distance;
          pn = current;
          if (head == null) {
            head = pn;
            count++;
            inserted = true;
          } else if (head.distance > pn.distance) {
              pn.next = head;
              head = pn;
              count ++;
              trimTail(pn);
              inserted = true;
          } else {
            pn = head;
            while (pn != null) {
              if (pn.next == null && count < maxResults) {
                pn.next = current;
                count++;
                inserted = true;
                break;
              }
              if (pn.next != null && pn.next.distance > current.distance) {
                current.next = pn.next;
                pn.next = current;
                count ++;
                trimTail(current);
                inserted = true;
                break;
              }
              pn = pn.next;
            }
          }
          if (inserted) {
            /*
             * make a new instance
             * */
            current = new CacheEntry();
          }
        }
      } else {
        tile.poiData.skipBytes(blockLength - 2);
      }
    }
  }
  private void trimTail(CacheEntry rn) {
    /*
     * Last entry scrapped when more than selected
     * */
    if (count <= maxResults) {
      return ;
    }
    CacheEntry bn = rn;
    while (bn.next != null) {
      if (bn.next.next == null) {
        bn.next  =  null;
        count --;
        break;
      }
      bn = bn.next;
    }
  }
}
