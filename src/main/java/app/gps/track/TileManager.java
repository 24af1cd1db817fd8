/*
 * Keeps a working set of streets loaded from map tiles and re-sorts them into buckets as the
 * position and zoom change, so segment lookups only walk what is loaded. Tiles are read through a
 * record index; each record's routes are parsed into Street objects that are registered by way id
 * and pushed onto a pending list. Each call to update drains the pending list into the buckets.
 * Streets that fail their link update go to a free list. Memory pressure during user-requested
 * loads, and any exception while parsing, trigger a full reset that drops every loaded tile,
 * street and cached node.
 */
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
    private IntTree streetsById = new IntTree();

    /**
     * Keys of tiles already requested through loadTileKey; a key is stored before the index query,
     * so tiles whose lookup failed are also counted as loaded.
     */
    private IntTree loadedTiles = new IntTree();
    /**
     * Keys of neighbouring tiles already tried by createTile, whether or not their lookup
     * succeeded, so the same neighbour is not picked twice.
     */
    private IntTree failedTiles = new IntTree();
    /**
     * Node points by node id, filled while streets build their segments and read back by getNode.
     */
    private LongTree nodeCache = new LongTree();

    private NavigationController listener;
    /**
     * Number of tiles loaded since the last reset; loadTileKey compares it to maxLoadCount and
     * uses it to estimate heap use per tile.
     */
    private int loadCount = 0;
    private static int maxLoadCount = 4;

    /**
     * Position and zoom of the last full re-sort in update; -1 and null mean no full re-sort has
     * happened since reset.
     */
    private MapPoint lastPosition = null;
    private int lastZoomLevel = -1;

    /**
     * Streets whose link update failed, chained through Street.next like the buckets.
     */
    private Street freeStreets = null;
    public static int BUCKET_COUNT = 11;
    /**
     * Singly linked lists of streets chained through Street.next; the last bucket holds only
     * streets with a restriction, the others are chosen by AppConfig.bucketByRoadClass.
     */
    public Street[] buckets = new Street[BUCKET_COUNT];

    // List of segments to redistribute on new tile
    private Street pendingStreets = null;

    /**
     * When set, user-requested loads skip the heap checks and forced resets in loadTileKey.
     */
    public boolean lowMemory = false;

    /**
     * When set, every loading and parsing entry point returns at once without touching state.
     */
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

    /**
     * Drops every loaded street, tile key and cached node, empties all lists and zeroes loadCount.
     * The listener is told to clear its screen references so the old objects are no longer held
     * from there before collection is requested.
     */
    public final void reset() {
        streetsById = new IntTree();
        loadedTiles = new IntTree();
        failedTiles = new IntTree();
        nodeCache = new LongTree();
        loadCount = 0;
        for (int i=0; i < BUCKET_COUNT; i++) {
            buckets[i] = null;
        }

        freeStreets = null;

        lastZoomLevel = -1;
        lastPosition = null;
        pendingStreets = null;

        // The listener is null when built with the no-argument constructor.
        if (listener != null) {
            listener.clearScreenRefs();
        }

            System.gc();
        System.gc();
    }

    /**
     * Walks a linked list and moves each street to the head of another list, so the relative order
     * of streets within a bucket is reversed on each pass. Next is saved first because relinking
     * overwrites it. For example, a street without a restriction whose roadClass maps to bucket 3
     * ends up at the head of buckets[3].
     */
    private void redistribute(Street ways, MapPoint p, int zoomLevel, boolean wide)
    {
        Street nextWay;
        while (ways != null) {
            nextWay = ways.next;
            if (!ways.updateLinks(p, zoomLevel, wide)) {
                ways.next = freeStreets;
                freeStreets = ways;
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
    public final void update(MapPoint p, int zoomLevel, boolean wide) {
        // The pending list is detached before redistributing it so streets parsed during the call
        // start a new list and are not mixed in.
        Street toHandle = pendingStreets;
        pendingStreets = null;
        redistribute(toHandle, p, zoomLevel, wide);

        // A full re-sort is skipped while the zoom is unchanged and the point has moved less than
        // 100 units (zoom below 64) or 200 units (zoom 64 and up). On the first call lastZoomLevel
        // is -1, so the zoom test fails for any other zoom and distanceTo is not reached with a
        // null lastPosition.
        if ((zoomLevel == lastZoomLevel) && (p.distanceTo(lastPosition) < ((zoomLevel < 64) ? 100 : 200))) {
            return;
        }

        // update ways by substructure - only when a new tile key is seen, or after moving far enough
        lastPosition = new MapPoint(p);
        lastZoomLevel = zoomLevel;

        // free segs
        Street free = freeStreets;
        // The free list is detached before the buckets are emptied because redistributing them may
        // push new failures onto freeStreets; the old free streets are then retried once more at
        // the end.
        freeStreets = null;
        for (int i=0; i < BUCKET_COUNT; i++) {
            toHandle = buckets[i];
            buckets[i] = null;
            redistribute (toHandle, p, zoomLevel, wide);
        }

        // Also reapply on free
        redistribute(free, p, zoomLevel, wide);
    }

    /**
     * Looks the id up in the node cache filled during segment building and casts the result to
     * MapPoint.
     */
    public final MapPoint getNode(long nodeId) {
        return (MapPoint) nodeCache.get(nodeId);
    }

    public final boolean loadTile(MapPoint location, boolean isUserRequest) {
        if (disabled) {
            return false;
        }

        // Check for existing entries by tile number
        int tileKey = ((location.x >> 12) << 14) + (location.y >> 12);
        return loadTileKey(tileKey, isUserRequest);
    }
    /**
     * Loads one not yet tried neighbouring tile around a point in partial mode, keeping only the
     * wanted way plus route types 1 and 4. It returns false when disabled, when free heap is under
     * 200000 bytes after a collection, when all four neighbours were already tried, or when the
     * index has no record for the chosen tile. otherWayId is not passed on.
     */
    public final boolean createTile(MapPoint locationRequested, int wayId, int otherWayId) {
        if (disabled) {
            return false;
        }

        System.gc();

        if (Runtime.getRuntime().freeMemory() < 200*1000) {
            return false;
        }

        int[] tiles = new int[4];
        int tileKey = -1;

        // The copy is moved half a tile (2048) up and right, then stepped by a full tile (4096) to
        // reach the four corners: (+2048,+2048), (-2048,+2048), (-2048,-2048), (+2048,-2048).
        MapPoint point = new MapPoint(locationRequested.key());
        // update tr
        point.addX(2048);
        point.addY(2048);
        tiles[0] = point.tileKey();

        // update tl
        point.addX(-4096);
        tiles[1] = point.tileKey();

        // update bl
        point.addY(-4096);
        tiles[2] = point.tileKey();

        // update br
        point.addX(4096);
        tiles[3] = point.tileKey();

        // pick the first neighbouring tile that was not requested yet
        for (int i=0; i<4; i++) {
            if (!loadedTiles.containsKey(tiles[i]) && !failedTiles.containsKey(tiles[i])) {

                tileKey = tiles[i];
                break;
            }
        }

        if (tileKey == -1) {
            return false;
        }

        RecordIndex index = new RecordIndex();
        TileSet tileSet = new TileSet();
        tileSet.tileKey = tileKey;

        // Register the tile before querying the index
        failedTiles.put(tileSet.tileKey, new Integer(tileSet.tileKey));

        IntTree response = index.queryByIndex(tileSet, tileSet, AppConfig.getIndexFile(), tileSet.tileKey, 0, 1, 1);

        if (response == null) {
            return false;
        }

        if (response.firstValue() == null) {
            return false;
        }

        // Assume only one
        tileSet = (TileSet) response.firstValue();

        // The key stored afterwards is the one on the returned record, which may be a different
        // object from the one that was queried.
        loadData(tileSet,true, wayId, -1);

        failedTiles.put(tileSet.tileKey, new Integer(tileSet.tileKey));
        if (listener != null) {
            listener.refreshRoute();
        }
        return true;
    }

    /**
     * Follows a way from a segment in the given direction until it reaches a routed point, loading
     * the tile of each next point that lies outside the loaded tiles. It returns null if the
     * street is unknown, the way has no further link, or the next point is unrouted in an already
     * loaded tile. It also gives up once more than 100 tiles have been loaded.
     */
    public final MapPoint findTileForce(int direction, int wayId, int segIndex) {
        MapPoint point;
        Street way;
        int loadCounter = 0;

        // follow current way first, if no node encountered, then go for node

        System.out.println("Start lookup force up way " + wayId + " seq " + segIndex + " for dir " + direction);
        while (true) {
            way = getStreet(wayId);
            if (way == null) {
                return null;
            }

            point = way.findLink(this, direction, segIndex);
            if (point == null) {
                return null;
            }
            if (point.routed) {
                return point;
            } else {
                if (isTileLoaded(point)) {
                    System.out.println("No navnode in this direciton");
                    return null;
                } else {
                    // load the tile holding the next point of the way
                    int tileKey = point.tileKey();
                    // After loading, the search resumes on the same way from the segment that
                    // contains the unloaded point.
                    segIndex = point.indexOfSegment(wayId);
                    System.out.println("Adding new tile for sequence" + segIndex);
                    loadTileKey(tileKey, true);

                    loadCounter++;
                }
            }
            if (loadCounter > 100) {
                System.out.println("Following road for 100+ external loads, aborting");
                return null;
            }
        }
    }

    /**
     * Uses the same key formula as loadTile, so for x=8192, y=4096 it checks key 32769.
     */
    public final boolean isTileLoaded(MapPoint location) {
        // Check for existing entries by tile number
        int tileKey = ((location.x >> 12) << 14) + (location.y >> 12);
        if (loadedTiles.containsKey(tileKey)) {
            return true;
        } else {
            return false;
        }
    }


        /**
         * Returns true only when the tile was new and the index returned a record for it. A user
         * request may first reset all state, either after more than maxLoadCount loads or when the
         * average heap used per loaded tile exceeds the remaining free heap.
         */
        private boolean loadTileKey(int tileKey, boolean isUserRequest)
    {
        if (disabled) {
            return false;
        }

        RecordIndex index = new RecordIndex();
        TileSet tileSet = new TileSet();
        tileSet.tileKey = tileKey;

        // Skip tiles that were already requested
        if (loadedTiles.containsKey(tileSet.tileKey)) {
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
                // Example: 16 MB total, 4 MB free and 3 tiles loaded give 4 MB per tile, which is
                // not above the 4 MB free, so no reset happens.
                long heapUsedPerTile = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / loadCount;
                if (heapUsedPerTile > Runtime.getRuntime().freeMemory()) {
                    reset();
                    System.gc();
                }
            }
        }

        // Registered after any reset so the key survives it; since reset zeroes loadCount, the
        // tile being loaded is not counted in it.
        loadedTiles.put(tileSet.tileKey, new Integer(tileSet.tileKey));
        IntTree groups = index.queryByIndex(tileSet, tileSet, AppConfig.getIndexFile(), tileSet.tileKey, 0, 1, 1);

        if (groups == null) {
            return false;
        }

        if (groups.firstValue() == null) {
            return false;
        }

        // Assume only one
        tileSet = (TileSet) groups.firstValue();

        loadData (tileSet, false, -1, -1);

        if (listener != null) {
            listener.refreshRoute();
        }
        return true;
    }

    /**
     * One retry after a full reset: if parsing throws again, the exception propagates to the
     * caller. The retry parses the same TileSet from position 0 because parseTileData rewinds it.
     */
    private void loadData(TileSet tileSet, boolean partial, int wantedWay, int otherWantedWay) {
        if (disabled) {
            return;
        }
        try {
            parseTileData(tileSet, partial, wantedWay, otherWantedWay);
        }
        catch (Exception e) {
            reset();
            System.gc();
            parseTileData(tileSet, partial, wantedWay, otherWantedWay);
        }
    }

    /**
     * Reads tile data as groups of a short type and a short byte length, each holding way records.
     * A way record is an int way id, unsigned level byte, unsigned oneway/junction byte, and two
     * compact lengths followed by that many inner and nav bytes. New ways go onto the pending list
     * and are registered by id. A way seen again in another tile gets more segments added to the
     * same Street.
     */
    private void parseTileData(TileSet tileSet, boolean partial, int wantedWay, int otherWantedWay)
    {
        if (disabled) {
            return;
        }

        tileSet.tileData.setReadPosition(0);

        ByteBuffer innerData = null;
        ByteBuffer navData = null;
        int passes = 0;
        int wantedWays = 0;
        // wantedWays counts how many wanted way ids (positive values) a partial load asks for.
        if (partial && wantedWay > 0) {
            wantedWays++;
        }
        if (partial && otherWantedWay > 0) {
            wantedWays++;
        }
        int memBuffer = 1800;

        while (!tileSet.tileData.atEnd()) {
            int type = tileSet.tileData.readShort();
            int routeLength = tileSet.tileData.readShort();
            int expected = tileSet.tileData.getReadPosition() + routeLength;

            // Skip whole groups of minor types when enough route data is loaded
            if ((passes >= memBuffer) && (type >= 48) && partial && (wantedWays == 0)
                    && type != 0 && type != 2 && type != 1 && type != 4 && partial && passes < 30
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
                short innerLength = tileSet.tileData.readCompactShort();
                short navLength = tileSet.tileData.readCompactShort();
                // readBuffer receives the previous buffer so the same objects can be reused across
                // records.
                innerData = tileSet.tileData.readBuffer(innerLength, innerData);
                navData = tileSet.tileData.readBuffer(navLength, navData);

                // For a virtual route only the requested ways and types 1 and 4 are kept
                if (partial && otherWantedWay != wayId && wantedWay != wayId && type != 1 && type != 4) {
                    continue;
                }

                // Bit 0 of the flag byte is the oneway direction. Any value above 1 sets route
                // mode 1, so a value of 3 is oneway and mode 1.
                byte oneway = (byte) (onewayJunction & 1);
                int mode;
                if (onewayJunction > 1) {
                    mode = 1;
                } else {
                    mode = 0;
                }

                Street way = (Street) streetsById.get(wayId);
                if (way == null) {
                    way = new Street();
                    way.wayId = wayId;
                    way.roadClass = level;
                    way.direction = oneway;
                    way.routeType = (byte) mode;
                    way.next = pendingStreets;
                    pendingStreets = way;
                } else if (way.roadClass == 255) {
                    way.roadClass = level;
                }
                // passes sums what buildSegments returns for each way; it feeds only the
                // group-skipping test above.
                passes += way.buildSegments(tileSet.tileKey, innerData, navData, this.nodeCache);
                streetsById.put(way.wayId, way);
            }
        }

        // Super-tile entries of a 4-byte int plus a 3-byte value are read and discarded, leaving
        // the buffer at its end.
        tileSet.superTileData.setReadPosition(0);
        // JUST SKIP
        while (!tileSet.superTileData.atEnd()) {
            tileSet.superTileData.readInt();
            tileSet.superTileData.readInt24();
        }
    }


    /**
     * Parses the same record layout as parseTileData, but a way is only used when
     * loadWayNodeDetails accepts it against the given node cache. Segments are then built with the
     * manager's own cache. A new Street is kept and registered only in that case. Existing streets
     * get their segments rebuilt without changing their list position.
     */
    public final void parseRoutes(TileSet tileSet, LongTree nodeCache) {
        if (disabled) {
            return;
        }

        tileSet.tileData.setReadPosition(0);
        int wayId;
        short level;
        short innerLength;
        short navLength;
        byte mode;
        byte oneway = 0;

        if (tileSet.tileKey == 136966692) {
            System.out.println("Missing node here");
        }

        ByteBuffer innerData = null;
        ByteBuffer navData = null;
        while (!tileSet.tileData.atEnd()) {
            tileSet.tileData.readShort();
            int routeLength = tileSet.tileData.readShort();
            int expected = tileSet.tileData.getReadPosition() + routeLength;

            while (tileSet.tileData.getReadPosition() < expected) {

                wayId = tileSet.tileData.readInt();
                level = (short) tileSet.tileData.readUnsignedByte();
                int oneway_junction = tileSet.tileData.readUnsignedByte();
                oneway = (byte) (oneway_junction & 1);
                mode = (oneway_junction > 1) ? (byte) 1 : (byte) 0;
                Street way = (Street) streetsById.get(wayId);

                innerLength = tileSet.tileData.readCompactShort();
                navLength = tileSet.tileData.readCompactShort();

                innerData = tileSet.tileData.readBuffer(innerLength, innerData);
                navData = tileSet.tileData.readBuffer(navLength, navData);

                boolean newWay = false;
                if (way == null) {
                    way = new Street();
                    way.wayId = wayId;
                    way.roadClass = level;
                    way.direction = oneway;
                    way.routeType = mode;
                    newWay = true;
                }

                if (way.loadWayNodeDetails(tileSet.tileKey, navData, nodeCache)) {
                    // loadWayNodeDetails reads from navData, so both buffers are rewound before
                    // buildSegments reads them from the start.
                    innerData.setReadPosition(0);
                    navData.setReadPosition(0);

                    way.buildSegments(tileSet.tileKey, innerData, navData, this.nodeCache);

                    if (newWay) {
                        way.next = this.pendingStreets;
                        pendingStreets = way;
                        streetsById.put(way.wayId, way);
                    }
                }
            }
        }
    }

    /**
     * Scans every segment in the tree whose street's road class is below 48 and returns the one
     * with the lowest distance plus angle difference to the heading. It returns null for an empty
     * tree or when no segment passes the class filter.
     */
    public static Segment findClosestSegment(MapPoint p, LongTree segments, int heading, boolean loosePath)
    {
        Segment nearest = null;

        long distance;

        long shortestDist = Long.MAX_VALUE;
        Cursor cursor = new TreeIterator(segments);
        while (cursor.hasNext()) {
            Segment potential = (Segment) cursor.next();
            // Include angle diff

            if (potential.street.roadClass < 48) {
                distance = potential.distanceToPoint(p);
                long angleDiff = potential.angleDiff(heading, loosePath);
                if (((distance + angleDiff) < shortestDist) || (shortestDist == -1)) {
                    shortestDist = distance + angleDiff;
                    nearest = potential;
                }
            }
        }

        return nearest;
    }


    /**
     * Searches every loaded street: indexes 0 to BUCKET_COUNT-1 are the buckets, BUCKET_COUNT is
     * the free list and BUCKET_COUNT+1 the pending list. Only segments whose road class is allowed
     * in the current route mode and that lie near a 300-unit box around the point are scored as
     * distance plus angle difference. shortestDist starts at -1 so the first candidate is always
     * taken. requireFallback is not read.
     */
    public final Segment findClosestSegmentLoaded(MapPoint p, int heading, boolean loosePath, int requireFallback)
    {
        Segment nearest = null;
        long distance;
        long shortestDist = -1;

        Street way;
        Segment seg;
        try {
            for (int i=0; i < BUCKET_COUNT+2; i++) {
                if (i < BUCKET_COUNT) {
                    way = buckets[i];
                } else if (i == BUCKET_COUNT) {
                    way = freeStreets;
                } else {
                    way = this.pendingStreets;
                }

                while (way != null) {
                    seg = way.firstSegment;
                    while (seg != null) {
                        if (
                            (AppConfig.roadAllowed[AppConfig.routeMode][seg.street.roadClass] > 0)
                        ) {
                            if (seg.isNearBox(p, 300)) {
                                // Include angle diff
                                distance = seg.distanceToPoint(p);
                                long angle = seg.angleDiff(heading, loosePath);
                                if (((distance + angle) < shortestDist) || (shortestDist == -1)) {
                                    shortestDist = distance + angle;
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

    /**
     * Looks the way id up in the map of registered streets; findTileForce treats a null result as
     * an unknown way.
     */
    public final Street getStreet(int wayID) {
        Street way = (Street) streetsById.get(wayID);
        return way;
    }
}
