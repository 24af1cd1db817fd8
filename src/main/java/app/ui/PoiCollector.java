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
    CacheEntry node = null;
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
          node = current;
          if (head == null) {
            head = node;
            count++;
            inserted = true;
          } else if (head.distance > node.distance) {
              node.next = head;
              head = node;
              count ++;
              trimTail(node);
              inserted = true;
          } else {
            node = head;
            while (node != null) {
              if (node.next == null && count < maxResults) {
                node.next = current;
                count++;
                inserted = true;
                break;
              }
              if (node.next != null && node.next.distance > current.distance) {
                current.next = node.next;
                node.next = current;
                count ++;
                trimTail(current);
                inserted = true;
                break;
              }
              node = node.next;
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
  private void trimTail(CacheEntry start) {
    /*
     * Last entry scrapped when more than selected
     * */
    if (count <= maxResults) {
      return ;
    }
    CacheEntry node = start;
    while (node.next != null) {
      if (node.next.next == null) {
        node.next  =  null;
        count --;
        break;
      }
      node = node.next;
    }
  }
}
