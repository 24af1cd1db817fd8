package app.gps.track;

import app.ui.AppConfig;
import app.ui.NavigationController;
import app.util.ByteBuffer;
import app.util.Cursor;
import app.util.IntTree;
import app.util.LongTree;
import app.util.RecordIndex;
import app.util.TreeIterator;

public final class TileManager {
    // containsKey, get, put of loaded segments by Id
    // way ID, street
    private IntTree segmentsById = new IntTree();

    private IntTree loadedTiles = new IntTree();
    private IntTree failedTiles = new IntTree();
    private LongTree nodeCache = new LongTree();

    private NavigationController listener;
    private int loadCount = 0;
    private static int maxLoadCount = 4;

    private MapPoint lastTile = null;
    private int lastTileKey = -1;

    private Street freeSegments = null;
    public static int BUCKET_COUNT = 11;
    public Street[] buckets = new Street[BUCKET_COUNT];

    // List of segments to redistribute on new tile
    private Street pendingSegments = null;

    public boolean lowMemory = false;

    public boolean disabled = false;

    public TileManager(NavigationController l)
    {
        listener = l;
        reset();
    }

    public TileManager()
    {
        reset();
    }

    public final void reset() {
        segmentsById = new IntTree();
        loadedTiles = new IntTree();
        failedTiles = new IntTree();
        nodeCache = new LongTree();
        loadCount = 0;
        for (int i=0; i < BUCKET_COUNT; i++) {
            buckets[i] = null;
        }

        freeSegments = null;

        lastTileKey = -1;
        lastTile = null;
        pendingSegments = null;

        if (listener != null) {
            listener.clearScreenRefs();
        }

            System.gc();
        System.gc();
    }

    private void redistribute(Street ways, MapPoint p, int tile, boolean avoidRoadClasses)
    {
        Street nextWay;
        while (ways != null) {
            nextWay = ways.next;
            if (!ways.updateLinks(p, tile, avoidRoadClasses)) {
                ways.next = freeSegments;
                freeSegments = ways;
            } else {
                if (ways.hasRestriction) {
                    ways.next = buckets[BUCKET_COUNT-1];
                    buckets[BUCKET_COUNT-1] = ways;
                } else {
                    ways.next = buckets[AppConfig.bucketByRoadClass[ways.roadClass]];
                    buckets[AppConfig.bucketByRoadClass[ways.roadClass]] = ways;
                }
            }
            ways = nextWay;
        }
    }

    // Check state of pending segments we've parsed, and redistribute bins per each set of segments
    public final void update(MapPoint p, int gpsKey, boolean adverseConditions) {
        Street toHandle = pendingSegments;
        pendingSegments = null;
        redistribute(toHandle, p, gpsKey, adverseConditions);

        if ((gpsKey == lastTileKey) && (p.distanceTo(lastTile) < ((gpsKey < 64) ? 100 : 200))) {
            return;
        }

        // update ways by substructure - only when a new tile key is seen, or after moving far enough
        lastTile = new MapPoint(p);
        lastTileKey = gpsKey;

        // free segs
        Street free = freeSegments;
        freeSegments = null;
        for (int i=0; i < BUCKET_COUNT; i++) {
            toHandle = buckets[i];
            buckets[i] = null;
            redistribute (toHandle, p, gpsKey, adverseConditions);
        }

        // Also reapply on free
        redistribute(free, p, gpsKey, adverseConditions);
    }

    public final MapPoint getTile(long locationKey) {
        return (MapPoint) nodeCache.get(locationKey);
    }

    public final boolean loadTile(MapPoint location, boolean isUserRequest) {
        if (disabled) {
            return false;
        }

        // Check for existing entries by tile number
        int tileCount = ((location.x >> 12) << 14) + (location.y >> 12);
        return loadTileKey(tileCount, isUserRequest);
    }
    public final boolean createTile(MapPoint locationRequested, int direction, int orthDir) {
        if (disabled) {
            return false;
        }

        System.gc();

        if (Runtime.getRuntime().freeMemory() < 200*1000) {
            return false;
        }

        int[] tiles = new int[4];
        int tileCount = -1;

        MapPoint tmpPoint = new MapPoint(locationRequested.key());
        // update tr
        tmpPoint.addX(2048);
        tmpPoint.addY(2048);
        tiles[0] = tmpPoint.tileKey();

        // update tl
        tmpPoint.addX(-4096);
        tiles[1] = tmpPoint.tileKey();

        // update bl
        tmpPoint.addY(-4096);
        tiles[2] = tmpPoint.tileKey();

        // update br
        tmpPoint.addX(4096);
        tiles[3] = tmpPoint.tileKey();

        // pick the first neighbouring tile that was not requested yet
        for (int i=0; i<4; i++) {
            if (!loadedTiles.containsKey(tiles[i]) && !failedTiles.containsKey(tiles[i])) {

                tileCount = tiles[i];
                break;
            }
        }

        if (tileCount == -1) {
            return false;
        }

        RecordIndex index = new RecordIndex();
        TileSet tileSet = new TileSet();
        tileSet.tileCount = tileCount;

        // Register the tile before querying the index
        failedTiles.put(tileSet.tileCount, new Integer(tileSet.tileCount));

        IntTree response = index.queryByIndex(tileSet, tileSet, AppConfig.getIndexFile(), tileSet.tileCount, 0, 1, 1);

        if (response == null) {
            return false;
        }

        if (response.firstValue() == null) {
            return false;
        }

        // Assume only one
        tileSet = (TileSet) response.firstValue();

        loadData(tileSet,true, direction, -1);

        failedTiles.put(tileSet.tileCount, new Integer(tileSet.tileCount));
        if (listener != null) {
            listener.refreshRoute();
        }
        return true;
    }

    public final MapPoint findTileForce(int currentDirection, int legID, int tileNo) {
        MapPoint tmpPoint;
        Street seg;
        int loadCounter = 0;

        // follow current way first, if no node encountered, then go for node

        System.out.println("Start lookup force up way " + legID + " seq " + tileNo + " for dir " + currentDirection);
        while (true) {
            seg = getSegment(legID);
            if (seg == null) {
                return null;
            }

            tmpPoint = seg.findLink(this, currentDirection, tileNo);
            if (tmpPoint == null) {
                return null;
            }
            if (tmpPoint.routed) {
                return tmpPoint;
            } else {
                if (isTileLoaded(tmpPoint)) {
                    System.out.println("No navnode in this direciton");
                    return null;
                } else {
                    // load the tile holding the next point of the way
                    int tiles = tmpPoint.tileKey();
                    tileNo = tmpPoint.indexOfSegment(legID);
                    System.out.println("Adding new tile for sequence" + tileNo);
                    loadTileKey(tiles, true);

                    loadCounter++;
                }
            }
            if (loadCounter > 100) {
                System.out.println("Following road for 100+ external loads, aborting");
                return null;
            }
        }
    }

    public final boolean isTileLoaded(MapPoint location) {
        // Check for existing entries by tile number
        int tileKey = ((location.x >> 12) << 14) + (location.y >> 12);
        if (loadedTiles.containsKey(tileKey)) {
            return true;
        } else {
            return false;
        }
    }


        private boolean loadTileKey(int gpsKey, boolean isUserRequest)
    {
        if (disabled) {
            return false;
        }

        RecordIndex index = new RecordIndex();
        TileSet tileSet = new TileSet();
        tileSet.tileCount = gpsKey;

        // Skip tiles that were already requested
        if (loadedTiles.containsKey(tileSet.tileCount)) {
            return false;
        }

        loadCount++;

        if (isUserRequest && !lowMemory) {
            // Call reset if max entries or memory used is 1/maxLoadCount
            System.gc();
            System.gc();
            if (loadCount > maxLoadCount) {
                // Do full reset
                reset();
            } else {
                long heapUsedPerTile = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / loadCount;
                if (heapUsedPerTile > Runtime.getRuntime().freeMemory()) {
                    reset();
                    System.gc();
                }
            }
        }

        System.currentTimeMillis();
        loadedTiles.put(tileSet.tileCount, new Integer(tileSet.tileCount));
        IntTree groups = index.queryByIndex(tileSet, tileSet, AppConfig.getIndexFile(), tileSet.tileCount, 0, 1, 1);

        if (groups == null) {
            return false;
        }

        if (groups.firstValue() == null) {
            return false;
        }

        // Assume only one
        tileSet = (TileSet) groups.firstValue();

        loadData (tileSet, false, -1, -1);

        System.currentTimeMillis();
        if (listener != null) {
            listener.refreshRoute();
        }
        return true;
    }

    private void loadData(TileSet tileSet, boolean createVirtualLength, int currentBearing, int creationDistance) {
        if (disabled) {
            return;
        }
        try {
            parseTileData(tileSet, createVirtualLength, currentBearing, creationDistance);
        }
        catch (Exception e) {
            reset();
            System.gc();
            parseTileData(tileSet, createVirtualLength, currentBearing, creationDistance);
        }
    }

    private void parseTileData(TileSet tileSet, boolean createVirtualLength, int currentBearing, int creationDistance)
    {
        if (disabled) {
            return;
        }

        tileSet.tileData.setReadPosition(0);

        ByteBuffer allNodes = null;
        ByteBuffer allNodes2 = null;
        int routeData = 0;
        int dataTotal = 0;
        if (createVirtualLength && currentBearing > 0) {
            dataTotal++;
        }
        if (createVirtualLength && creationDistance > 0) {
            dataTotal++;
        }
        int memBuffer = 1800;

        while (!tileSet.tileData.atEnd()) {
            int type = tileSet.tileData.readShort();
            int routeLength = tileSet.tileData.readShort();
            int expected = tileSet.tileData.getReadPosition() + routeLength;

            // Skip whole groups of minor types when enough route data is loaded
            if ((routeData >= memBuffer) && (type >= 48) && createVirtualLength && (dataTotal == 0)
                    && type != 0 && type != 2 && type != 1 && type != 4 && createVirtualLength && routeData < 30
                    && type != 6 && type != 7) {
                tileSet.tileData.skipBytes(routeLength);
                continue;
            }

            while (tileSet.tileData.getReadPosition() < expected) {
                int wayId = tileSet.tileData.readInt();
                if (wayId == 7216810) {
                    System.out.println("loading the bad way");
                }
                short level = (short) tileSet.tileData.readUnsignedByte();
                short onewayJunction = (short) tileSet.tileData.readUnsignedByte();
                short totalNodes = tileSet.tileData.readCompactShort();
                short totalLinks = tileSet.tileData.readCompactShort();
                allNodes = tileSet.tileData.readBuffer(totalNodes, allNodes);
                allNodes2 = tileSet.tileData.readBuffer(totalLinks, allNodes2);

                // For a virtual route only the requested ways and types 1 and 4 are kept
                if (createVirtualLength && creationDistance != wayId && currentBearing != wayId && type != 1 && type != 4) {
                    continue;
                }

                byte oneway = (byte) (onewayJunction & 1);
                int mode;
                if (onewayJunction > 1) {
                    mode = 1;
                } else {
                    mode = 0;
                }

                Street way = (Street) segmentsById.get(wayId);
                if (way == null) {
                    way = new Street();
                    way.wayId = wayId;
                    way.roadClass = level;
                    way.direction = (byte) oneway;
                    way.routeType = (byte) mode;
                    way.next = pendingSegments;
                    pendingSegments = way;
                } else if (way.roadClass == 255) {
                    way.roadClass = level;
                }
                routeData += way.buildSegments(tileSet.tileCount, allNodes, allNodes2, this.nodeCache);
                segmentsById.put(way.wayId, way);
            }
        }

        tileSet.superTileData.setReadPosition(0);
        // JUST SKIP
        while (!tileSet.superTileData.atEnd()) {
            tileSet.superTileData.readInt();
            tileSet.superTileData.readInt24();
        }
    }


    public final void parseRoutes(TileSet tileSet, LongTree nodeCache) {
        if (disabled) {
            return;
        }

        tileSet.tileData.setReadPosition(0);
        int wayId;
        short level;
        short totalNodes;
        short totalLinks;
        byte mode;
        byte oneWayAlternatives = 0;

        if (tileSet.tileCount == 136966692) {
            System.out.println("Missing node here");
        }

        ByteBuffer allNodes = null;
        ByteBuffer allNodes2 = null;
        while (!tileSet.tileData.atEnd()) {
            tileSet.tileData.readShort();
            int routeLength = tileSet.tileData.readShort();
            int expected = tileSet.tileData.getReadPosition() + routeLength;

            while (tileSet.tileData.getReadPosition() < expected) {

                wayId = tileSet.tileData.readInt();
                level = (short) tileSet.tileData.readUnsignedByte();
                int oneway_junction = tileSet.tileData.readUnsignedByte();
                oneWayAlternatives = (byte) (oneway_junction & 1);
                mode = (oneway_junction > 1) ? (byte) 1 : (byte) 0;
                Street way = (Street) segmentsById.get(wayId);

                totalNodes = tileSet.tileData.readCompactShort();
                totalLinks = tileSet.tileData.readCompactShort();

                allNodes = tileSet.tileData.readBuffer(totalNodes, allNodes);
                allNodes2 = tileSet.tileData.readBuffer(totalLinks, allNodes2);

                boolean newWay = false;
                if (way == null) {
                    way = new Street();
                    way.wayId = wayId;
                    way.roadClass = level;
                    way.direction = (byte) oneWayAlternatives;
                    way.routeType = (byte) mode;
                    newWay = true;
                }

                if (way.loadWayNodeDetails(tileSet.tileCount, allNodes2, nodeCache)) {
                    allNodes.setReadPosition(0);
                    allNodes2.setReadPosition(0);

                    way.buildSegments(tileSet.tileCount, allNodes, allNodes2, this.nodeCache);

                    if (newWay) {
                        way.next = this.pendingSegments;
                        pendingSegments = way;
                        segmentsById.put(way.wayId, way);
                    }
                }
            }
        }
    }

    public static Segment findClosestSegment(MapPoint p, LongTree nodeCache, int currentDirection, boolean loosePath)
    {
        Segment nearest = null;

        long totalMetricLength;

        long shortestDist = Long.MAX_VALUE;
        Cursor cursor = new TreeIterator(nodeCache);
        while (cursor.hasNext()) {
            Segment potential = (Segment) cursor.next();
            // Include angle diff

            if (potential.street.roadClass < 48) {
                totalMetricLength = potential.distanceToPoint(p);
                long angleDiff = potential.angleDiff(currentDirection, loosePath);
                if (((totalMetricLength + angleDiff) < shortestDist) || (shortestDist == -1)) {
                    shortestDist = totalMetricLength + angleDiff;
                    nearest = potential;
                }
            }
        }

        return nearest;
    }


    public final Segment findClosestSegmentLoaded(MapPoint p, int currentDirection, boolean loosePath, int requireFallback)
    {
        Segment nearest = null;
        long totalMetricLength;
        long shortestDist = -1;

        Street way;
        Segment seg;
        try {
            for (int i=0; i < BUCKET_COUNT+2; i++) {
                if (i < BUCKET_COUNT) {
                    way = buckets[i];
                } else if (i == BUCKET_COUNT) {
                    way = freeSegments;
                } else {
                    way = this.pendingSegments;
                }

                while (way != null) {
                    seg = way.firstSegment;
                    while (seg != null) {
                        if (
                            (AppConfig.roadAllowed[AppConfig.routeMode][seg.street.roadClass] > 0)
                        ) {
                            if (seg.isNearBox(p, 300)) {
                                // Include angle diff
                                totalMetricLength = seg.distanceToPoint(p);
                                long angle = seg.angleDiff(currentDirection, loosePath);
                                if (((totalMetricLength + angle) < shortestDist) || (shortestDist == -1)) {
                                    shortestDist = totalMetricLength + angle;
                                    nearest = seg;
                                }
                            }
                        }
                        seg = seg.next;
                    }
                    way = way.next;
                }
            }

            return nearest;
        } catch (Exception e) {
            System.out.println("Exception in finding closest segment");
        }

        return nearest;
    }

    public final Street getSegment(int wayID) {
        Street way = (Street) segmentsById.get(wayID);
        return way;
    }
}
