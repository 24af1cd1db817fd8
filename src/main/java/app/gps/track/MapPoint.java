/*
 * Represents a road-network node on an integer grid and the segments that meet there. Each point
 * heads a singly linked chain of segments threaded through Segment.getLink/setLink for this point.
 * link prepends to that chain, and buildChain rebuilds it by outward bearing while computing the
 * outline corners where neighbouring road edges cross. Points pack into long keys (x shifted left
 * 26 plus y), which fromKey uses to share one instance per location in a LongTree. Other methods
 * walk the chain for routing checks, lookup and cost-bounded collection, and convert between grid
 * coordinates, latitude/longitude and distances.
 */
package app.gps.track;

import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.Cursor;
import app.util.IntTree;
import app.util.LongTree;
import app.util.TileMath;
import math.fixed.FixedMath;

// A junction node - a shared start/end point between segments
public final class MapPoint {

    public int x = 0, y = 0;
    public boolean routed = false;
    /**
     * Set once buildChain has run; link clears it so the chain is rebuilt after segments are
     * added.
     */
    private boolean processed = false;

    // Head of the segment chain sourced at this point
    public Segment firstSegment = null;

    /**
     * Highest class speed among the chain's weighted segments, set only by buildChain; it stays -1
     * until then, and canTraverse compares against it.
     */
    private short topSpeed = -1;
    /**
     * Largest absolute grid delta distance() accepts; beyond it distance() returns 100000.
     */
    private static long maxDelta = 1000000;

    // Shift the position
    public final void addX(int px) { x += px; }
    public final void addY(int py) { y += py; }

    // Does it have a routable segment connected ?
    public final boolean hasNearbyRoute() {
        // Only points flagged routed qualify. At most the first 10 chained segments are checked,
        // skipping those whose street direction is 1, and a segment counts if its street's
        // routeType is 0 or it starts at this point.
        if (!routed) {
            return false;
        }
        Segment seg = firstSegment;
        int checked = 0;
        while (seg != null && checked < 10) {
            checked++;
            if (seg.street.direction != 1) {
                if (seg.street.routeType == 0) {
                    return true;
                }
                if (seg.startNode.key() == key()) {
                    return true;
                }
            }
            seg = seg.getLink(this);
        }
        return false;
    }

    // Is any of the first connected segments accessible ?
    public final boolean hasOpenAccess() {
        // A segment is open when its accessPenalty is zero or more; only the first five chained
        // segments are examined.
        Segment seg = firstSegment;
        int checked = 0;
        while (seg != null && checked < 5) {
            checked++;
            if (seg.accessPenalty >= 0) {
                return true;
            }
            seg = seg.getLink(this);
        }
        return false;
    }

    // Fast distance
    public final int distanceTo(MapPoint m) {
        return distanceTo(m.x, m.y);
    }

    /**
     * Chebyshev-style estimate: the x difference is scaled by MapProjection.xScale per mille, then
     * the larger absolute difference wins. For example dx 2000 with xScale 500 gives 1000, which
     * beats a dy of 800.
     */
    public final int distanceTo(int tx, int ty) {
        int dx = x - tx;
        if (dx < 0) {
            dx = -dx;
        }
        dx = dx * MapProjection.xScale / 1000;
        int dy = y - ty;
        if (dy < 0) {
            dy = -dy;
        }
        return dx > dy ? dx : dy;
    }

    // Tiles around the point, sampled at a fixed step of 2048 (the offset argument is not used)
    public static IntTree neighborKeys(long k, int offset, IntTree cells) {
        if (cells == null) {
            cells = new IntTree();
        }
        MapPoint center = new MapPoint(k);
        IntTree target = cells;
        int step = 2048;
        IntTree result;
        MapPoint point = center;
        if (target == null) {
            result = new IntTree();
        } else {
            result = target;
        }
        // Puts the center tile, then the tiles of the eight positions one step away in x and y.
        // packedOffset(delta) gives (x - step, y + step) and is added twice, so the map holds at
        // most nine distinct cells.
        long key = point.key();
        long delta = step;
        int cell = TileMath.tileKeyOf(key);
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(point.packedOffset(delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(point.packedOffset(delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(((long) point.x << 26) + ((long) point.y + delta));
        result.put(cell, new Integer(cell));
        // Because + binds tighter than <<, (long) point.x + delta << 26 shifts the already offset
        // x into the key's high part.
        cell = TileMath.tileKeyOf(((long) point.x + delta << 26) + ((long) point.y + delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(((long) point.x + delta << 26) + (long) point.y);
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(((long) point.x + delta << 26) + ((long) point.y - delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(((long) point.x << 26) + ((long) point.y - delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(((long) point.x - delta << 26) + ((long) point.y - delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileKeyOf(((long) point.x - delta << 26) + (long) point.y);
        result.put(cell, new Integer(cell));
        return result;
    }

    // Quick key of coarse cell location
    public final int tileKey() {        
        // Cells are 4096 grid units wide: x >> 12 is placed above bit 14 and y >> 12 below it. For
        // example x 8192, y 4096 give (2 << 14) + 1 = 32769.
        return (((x >> 12) << 14) + (y >> 12));
    }

    public final IntTree boxAround(int offset) {
        // Super-tile keys of the four corners of a square reaching offset units each way from the
        // point; corners sharing a super tile collapse into one key.
        IntTree set = new IntTree();
        int cx = TileMath.superTileKey(x + offset, y + offset);
        set.put(cx, new Integer(cx));
        cx = TileMath.superTileKey(x - offset, y - offset);
        set.put(cx, new Integer(cx));
        cx = TileMath.superTileKey(x + offset, y - offset);
        set.put(cx, new Integer(cx));
        cx = TileMath.superTileKey(x - offset, y + offset);
        set.put(cx, new Integer(cx));
        return set;
    }

    /**
     * Key of the position (x - value, y + value), in the same x << 26 plus y layout as key().
     */
    private long packedOffset(long value) {
        return (((long) x - value) << 26) + ((long) y + value);
    }

    public final short bearingTo(MapPoint m) {
        // Same x uses plus or minus pi/2; otherwise the fixed-point atan of dy over 2 * dx *
        // originCos. The radians become whole degrees, and 180 is added when the target has
        // smaller x because atan covers only half the circle; the sum is then normalized.
        long rise = m.x == x ? (m.y > y ? FixedMath.divide(FixedMath.PI, FixedMath.fromInt(2)) : FixedMath.divide(FixedMath.PI, FixedMath.fromInt(-2))) : FixedMath.atan(FixedMath.divide(FixedMath.fromInt(m.y - y), FixedMath.multiply(FixedMath.fromInt(2 * (m.x - x)), MapProjection.originCos)));
        short b = (short) FixedMath.toInt(FixedMath.multiply(rise, Segment.degreesPerRadian));
        if (m.x < x) {
            b = (short) (b + 180);
        }
        return (short) CacheFiles.normalizeDegrees(b);
    }

    public final boolean canTraverse(Segment seg) {
        // Open segments always pass. A restricted one passes only if its class speed equals
        // topSpeed, it is found in this point's chain, and no other chained segment is open; any
        // open alternative makes it return false.
        if (seg.accessPenalty >= 0) {
            return true;
        }
        if (AppConfig.maxSpeeds[seg.street.roadClass] != topSpeed) {
            return false;
        }
        Segment s = firstSegment;
        boolean found = false;
        while (s != null) {
            if (s == seg && AppConfig.maxSpeeds[s.street.roadClass] == topSpeed) {
                found = true;
            } else if (s.accessPenalty >= 0) {
                return false;
            }
            s = s.getLink(this);
        }
        return found;
    }

    // Link up segments that meet here
    public final void buildChain() {
        // Runs once per change: processed is set at every exit and cleared only by link.
        if (processed) {
            return;
        }
        IntTree byBearing = new IntTree();
        IntTree duplicates = null;
        int segmentCount = 0;
        Segment seg = firstSegment;
        while (seg != null) {
            // First pass: segments whose road class has weight 0 are left out; the rest are keyed
            // by their bearing leaving this point, turned by 180 when this point is the segment's
            // end.
            if (AppConfig.classWeights[seg.street.roadClass] == 0) {
                seg = seg.getLink(this);
                continue;
            }
            int bearing = key() == seg.endNode.key() ? CacheFiles.normalizeDegrees(seg.getBearing() + 180) : seg.getBearing();
            // A later segment with an already used outward bearing goes into duplicates, its key
            // bumped past bearings taken there. Duplicates get no outline computation and later
            // copy their twin's corners.
            if (byBearing.containsKey(bearing)) {
                if (duplicates == null) {
                    duplicates = new IntTree();
                }
                while (duplicates.containsKey(bearing)) {
                    bearing++;
                }
                duplicates.put(bearing, seg);
            } else {
                byBearing.put(bearing, seg);
            }
            segmentCount++;
            seg = seg.getLink(this);
            // Stops the scan once more than ten segments are counted, so a corrupt or cyclic chain
            // cannot loop forever.
            if (segmentCount > 10) {
                System.out.println("Something wrong with segments in point list ! " + key());
                break;
            }
        }
        int prevForward = 0;
        Segment prev = null;
        // With no weighted segments the chain is left untouched.
        if (segmentCount == 0) {
            processed = true;
            return;
        }
        // Second pass rebuilds the chain in byBearing's iteration order, linking each segment to
        // the next and terminating the last. Zero-weight and duplicate segments are then no longer
        // reachable from firstSegment through this point.
        Cursor e = byBearing.iterator();
        seg = (Segment) e.next();
        firstSegment = seg;
        // forward tells whether the current segment starts here, which decides whether its start
        // or end corners belong to this point.
        boolean forward = seg.startsAt(this);
        Segment head = seg;
        while (seg != null) {
            short weight = AppConfig.classWeights[seg.street.roadClass];
            if (topSpeed < (short) AppConfig.maxSpeeds[seg.street.roadClass]) {
                topSpeed = (short) AppConfig.maxSpeeds[seg.street.roadClass];
            }
            // Offsets from the centre line to the outline edges, proportional to the class weight
            // and taken from the sine and cosine of the segment's bearing, with x also scaled by
            // xScale. The right edge is the node plus the offset, the left edge the node minus it.
            int offsetX = (int) ((weight * ((long) MapProjection.xScale * CacheFiles.getSine(seg.getBearing())) >> 20));
            int offsetY = -(weight * CacheFiles.getCosine(seg.getBearing()) >> 10);
            // A lone segment has no neighbour to meet, so its corners at this end are just the
            // node shifted by the offsets.
            if (segmentCount == 1) {
                if (forward) {
                    seg.startRightX = seg.startNode.x + offsetX;
                    seg.startRightY = seg.startNode.y + offsetY;
                    seg.startLeftX = seg.startNode.x - offsetX;
                    seg.startLeftY = seg.startNode.y - offsetY;
                } else {
                    seg.endRightX = seg.endNode.x + offsetX;
                    seg.endRightY = seg.endNode.y + offsetY;
                    seg.endLeftX = seg.endNode.x - offsetX;
                    seg.endLeftY = seg.endNode.y - offsetY;
                }
            }
            // Slope is computed once per segment, Long.MIN_VALUE meaning not yet set: x change per
            // unit of y in 1/1024 steps, with 9007199254740991L marking equal y. Example: start
            // (0,0), end (10,-20) gives 10 * 1024 / 20 = 512.
            if (seg.slope == Long.MIN_VALUE) {
                if (seg.startNode.y == seg.endNode.y) {
                    seg.slope = 9007199254740991L;
                } else {
                    seg.slope = ((long) (seg.endNode.x - seg.startNode.x) * 1024) / (long) (seg.startNode.y - seg.endNode.y);
                }
            }
            // Edge lines are stored as x = intercept - slope * y / 1024, each through the start
            // node shifted by the offsets. Long.MAX_VALUE means not yet computed, and equal-y
            // segments get Long.MIN_VALUE since this form cannot express them. Both values are
            // cached, so whichever end is processed first fixes them.
            if (seg.rightIntercept == Long.MAX_VALUE) {
                if (seg.slope != 9007199254740991L) {
                    seg.rightIntercept = (long) seg.startNode.x + offsetX + (seg.slope * (seg.startNode.y + offsetY) >> 10);
                    seg.leftIntercept = (long) seg.startNode.x - offsetX + (seg.slope * (seg.startNode.y - offsetY) >> 10);
                } else {
                    seg.rightIntercept = Long.MIN_VALUE;
                    seg.leftIntercept = Long.MIN_VALUE;
                }
            }
            if (prev != null) {
                // Takes this segment's right edge if it leaves from here, else its left, and the
                // previous segment's opposite side, so the two edges facing each other between the
                // neighbours are intersected.
                long intercept = forward ? seg.rightIntercept : seg.leftIntercept;
                long prevIntercept = prevForward != 0 ? prev.leftIntercept : prev.rightIntercept;
                int bearingChange = CacheFiles.normalizeDegrees(seg.getBearing() - prev.getBearing());
                // Folding into 0-180 treats opposite directions alike. Changes of 3 or less or 169
                // or more count as nearly straight, so the corner is the offset node rather than
                // an ill-conditioned intersection.
                if (bearingChange > 180) {
                    bearingChange -= 180;
                }
                long crossX;
                long crossY;
                if (bearingChange <= 3 || bearingChange >= 169) {
                    if (forward) {
                        crossX = seg.startNode.x + offsetX;
                        crossY = seg.startNode.y + offsetY;
                    } else {
                        crossX = seg.endNode.x - offsetX;
                        crossY = seg.endNode.y - offsetY;
                    }
                } else if (intercept == Long.MIN_VALUE || seg.slope < -30000 || seg.slope > 30000) {
                    long edgeY = forward ? seg.startNode.y + offsetY : seg.startNode.y - offsetY;
                    crossX = prevIntercept - prev.slope * edgeY / 1024;
                    crossY = edgeY;
                } else if (prevIntercept == Long.MIN_VALUE) {
                    long edgeY = prevForward != 0 ? prev.startNode.y - offsetY : prev.startNode.y + offsetY;
                    crossX = intercept - (seg.slope * edgeY / 1024);
                    crossY = edgeY;
                } else {
                    // General case: equate both lines and solve for y. Example: intercepts 1000
                    // and 0 with slopes 512 and -512 give y = 1024 * 1000 / 1024 = 1000 and x =
                    // 1000 - 512 * 1000 / 1024 = 500, which the previous line also yields.
                    crossY = (1024 * (intercept - prevIntercept)) / (seg.slope - prev.slope);
                    crossX = intercept - (seg.slope * crossY / 1024);
                }
                // The crossing becomes the shared corner: this segment's start-right or end-left,
                // and the previous one's start-left or end-right.
                if (forward) {
                    seg.startRightY = (int) crossY;
                    seg.startRightX = (int) crossX;
                } else {
                    seg.endLeftY = (int) crossY;
                    seg.endLeftX = (int) crossX;
                }
                if (prevForward != 0) {
                    prev.startLeftY = (int) crossY;
                    prev.startLeftX = (int) crossX;
                } else {
                    prev.endRightY = (int) crossY;
                    prev.endRightX = (int) crossX;
                }
                if (seg.startNode.key() == 7224166L) {
                    System.out.println("coord for rx1,ry1,lx1,ly1,x,y,b,c1,c2 seq " + seg.index + " : " + seg.startRightX + " " + seg.startRightY + " " + seg.startLeftX + " " + seg.startLeftY + " " + seg.startNode.x + " " + seg.startNode.y + " " + seg.slope + " " + seg.rightIntercept + " " + seg.leftIntercept);
                }
            }
            boolean wasForward = forward;
            prevForward = wasForward ? 1 : 0;
            // Advances by linking prev to the next segment. After the last one it terminates the
            // chain, then revisits head once with the last segment as prev so the corner between
            // last and first is also computed, and stops.
            if (e.hasNext()) {
                prev = seg;
                forward = wasForward;
                seg = (Segment) e.next();
                prev.setLink(this, seg);
                forward = seg.startsAt(this);
            } else {
                if (seg != head) {
                    seg.setLink(this, null);
                    prev = seg;
                    forward = wasForward;
                    prevForward = wasForward ? 1 : 0;
                    seg = head;
                    forward = head.startsAt(this);
                } else {
                    seg = null;
                }
            }
        }
        // Each duplicate reuses the corners of the byBearing segment at its original outward
        // bearing, mapped by whether each of the two starts or ends here.
        if (duplicates != null) {
            e = duplicates.iterator();
            while ((seg = (Segment) e.next()) != null) {
                int bearing = key() == seg.endNode.key() ? CacheFiles.normalizeDegrees(seg.getBearing() + 180) : seg.getBearing();
                Segment twin = (Segment) byBearing.get(bearing);
                long x1;
                long y1;
                long x2;
                long y2;
                if (twin.startsAt(this)) {
                    x1 = twin.startRightX;
                    y1 = twin.startRightY;
                    x2 = twin.startLeftX;
                    y2 = twin.startLeftY;
                } else {
                    x1 = twin.endLeftX;
                    y1 = twin.endLeftY;
                    x2 = twin.endRightX;
                    y2 = twin.endRightY;
                }
                if (seg.startsAt(this)) {
                    seg.startRightX = (int) x1;
                    seg.startRightY = (int) y1;
                    seg.startLeftX = (int) x2;
                    seg.startLeftY = (int) y2;
                } else {
                    seg.endLeftX = (int) x1;
                    seg.endLeftY = (int) y1;
                    seg.endRightX = (int) x2;
                    seg.endRightY = (int) y2;
                }
            }
        }
        processed = true;
    }

    /**
     * Converts longitude and latitude to grid coordinates at 26-bit precision through TileMath;
     * the int parameter only selects this overload.
     */
    public MapPoint(long longitude, long latitude, int unused) {
        y = (int) TileMath.toGridY(latitude, 26);
        x = (int) TileMath.toGridX(longitude, 26);
    }

    public final long getLongitude() {
        return TileMath.fromGridX(x, 26);
    }

    public final long getLatitude() {
        return TileMath.fromGridY(y, 26);
    }

    public final String latitudeText() {
        return FixedMath.format(getLatitude());
    }

    // Text form of the longitude
    public final String longitudeText() {
        return FixedMath.format(getLongitude());
    }

    /**
     * Takes grid coordinates directly; the byte parameter only tells this overload apart from the
     * latitude/longitude ones.
     */
    public MapPoint(long gridX, long gridY, byte grid) {
        x = (int) gridX;
        y = (int) gridY;
    }

    /**
     * Inverse of key(): x is the bits from 26 up and y the remainder. Example: key 201326597 gives
     * x 3 and y 201326597 - 3 * 67108864 = 5.
     */
    public MapPoint(long key) {
        x = (int) (key >> 26);
        y = (int) (key - ((long) x << 26));
    }

    /**
     * Returns the stored instance for a key, or creates one from the decoded x and y and stores
     * it, so segments meeting at the same grid position share one node.
     */
    public static MapPoint fromKey(long k, LongTree tree) {
        long lx = k >> 26;
        long ly = k - (lx << 26);
        MapPoint m = (MapPoint) tree.get(k);
        if (m == null) {
            m = new MapPoint(lx, ly, (byte) 0);
        }
        tree.put(k, m);
        return m;
    }

    /**
     * Absolute grid deltas combine as sqrt(dx² * doubleCosSquared + dy²) in fixed point, scaled by
     * Segment.earthRadiusScale. MapProjection is given this point as origin if it is not yet
     * initialized.
     */
    public final int distance(MapPoint m) {
        long xd = m.x - x;
        long yd = m.y - y;
        if (xd < 0) {
            xd = -xd;
        }
        if (yd < 0) {
            yd = -yd;
        }
        if (!MapProjection.initialized) {
            MapProjection.setOrigin(x, y, 100);
        }
        long xd1 = FixedMath.fromInt(xd * xd);
        long yd1 = FixedMath.fromInt(yd * yd);
        long xd2 = FixedMath.multiply(xd1, MapProjection.doubleCosSquared);
        // Deltas above maxDelta hit the overflow path, which returns the fixed value 100000.
        if (xd > maxDelta || yd > maxDelta) {
            System.out.println("point getdistance overflow ! (should not happen)");
            return 100000;
        }
        xd2 = FixedMath.add(xd2, yd1);
        xd2 = FixedMath.sqrt(xd2);
        long dist = FixedMath.multiply(xd2, Segment.earthRadiusScale);
        dist = FixedMath.toInt(dist);
        return (int) dist;
    }

    public final String toText() {
        return new StringBuffer(String.valueOf(FixedMath.format(getLatitude()))).append(" ").append(FixedMath.format(getLongitude())).toString();
    }

    public MapPoint(long longitude, long latitude) {
        y = (int) TileMath.toGridY(latitude, 26);
        x = (int) TileMath.toGridX(longitude, 26);
    }

    public MapPoint(MapPoint m) {
        x = m.x;
        y = m.y;
    }

    /**
     * Uses a different bit layout from key(): the high part holds ax >> 14 above the 12 bits of ay
     * >> 12, and the low 26 bits hold ax's low 14 bits above ay's low 12. Example: ax 16385, ay
     * 4097 give high 4097 and low 4097.
     */
    public static long pack(int ax, int ay) {
        int high = (ax >> 14 << 12) + (ay >> 12);
        int low = ((ax & 0x3FFF) << 12) + (ay & 0xFFF);
        long k = (long) high << 26;
        k += low;
        return k;
    }

    /**
     * The long constructor recovers x and y from this key only while y stays in 0 to 2^26 - 1.
     */
    public final long key() {        
        return ((long) x << 26) + y;
    }

    // Collect segments from/to this point, stop on cost limit; with onlyAllowed only allowed ones, and only across them
    public final void collect(long costLimit, LongTree tree, boolean onlyAllowed) {
        // Depth-first walk: a segment is taken when the current route mode allows its road class
        // and it is not yet in tree, which doubles as the visited set. Its far node is then
        // explored with the budget cut by the segment length, but only while that length is below
        // the limit.
        Segment seg = firstSegment;
        while (seg != null) {
            if (AppConfig.accessTable[AppConfig.routeMode][seg.street.roadClass] > 0 && !tree.containsKey(seg.getKey())) {
                if (!onlyAllowed || seg.accessPenalty >= 0) {
                    tree.put(seg.getKey(), seg);
                    if (seg.length < costLimit) {
                        seg.otherNode(this).collect(costLimit - seg.length, tree, onlyAllowed);
                    }
                }
            }
            seg = seg.getLink(this);
        }
    }

    /**
     * Finds the first chained segment of way ft and returns its index if it starts here, or its
     * index plus 1 if it ends here; -1 when no chained segment belongs to that way.
     */
    public final int indexOfSegment(int ft) {
        Segment seg = firstSegment;
        while (seg != null) {
            if (seg.street.wayId == ft) {
                if (seg.startNode.key() == key()) {
                    return seg.index;
                }
                return seg.index + 1;
            }
            seg = seg.getLink(this);
        }
        return -1;
    }

    // Find the segment of the given street in the given direction
    public final Segment findSegment(int ft, int dir) {
        // dir 1 wants the segment that starts here, dir 0 the one that ends here; other values
        // never match.
        Segment seg = firstSegment;
        while (seg != null) {
            if (seg.street.wayId == ft) {
                if (dir == 1 && seg.startNode.key() == key()) {
                    return seg;
                }
                if (dir == 0 && seg.endNode.key() == key()) {
                    return seg;
                }
            }
            seg = seg.getLink(this);
        }
        return null;
    }

    // Prepend a segment to the chain
    public final void link(Segment seg) {
        // Clearing processed lets the next buildChain place the new segment and recompute the
        // corners.
        processed = false;
        seg.setLink(this, firstSegment);
        firstSegment = seg;
    }
}
