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
    private boolean processed = false;

    // Head of the segment chain sourced at this point
    public Segment firstSegment = null;

    private short maxClass = -1;
    private static long limit = 1000000;

    // Shift the position
    public final void addX(int px) { x += px; }
    public final void addY(int py) { y += py; }

    // Does it have a routable segment connected ?
    public final boolean hasNearbyRoute() {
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

    public final int distanceTo(int tx, int ty) {
        int dx = x - tx;
        if (dx < 0) {
            dx = -dx;
        }
        dx = dx * MapProjection.timeScale / 1000;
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
        long key = point.key();
        long delta = step;
        int cell = TileMath.tileXOf(key);
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(point.packedOffset(delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(point.packedOffset(delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(((long) point.x << 26) + ((long) point.y + delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(((long) point.x + delta << 26) + ((long) point.y + delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(((long) point.x + delta << 26) + (long) point.y);
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(((long) point.x + delta << 26) + ((long) point.y - delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(((long) point.x << 26) + ((long) point.y - delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(((long) point.x - delta << 26) + ((long) point.y - delta));
        result.put(cell, new Integer(cell));
        cell = TileMath.tileXOf(((long) point.x - delta << 26) + (long) point.y);
        result.put(cell, new Integer(cell));
        return result;
    }

    // Quick key of coarse cell location
    public final int tileKey() {        
        return (((x >> 12) << 14) + (y >> 12));
    }

    public final IntTree boxAround(int offset) {
        IntTree set = new IntTree();
        int cx = TileMath.coarseCellX(x + offset, y + offset);
        set.put(cx, new Integer(cx));
        cx = TileMath.coarseCellX(x - offset, y - offset);
        set.put(cx, new Integer(cx));
        cx = TileMath.coarseCellX(x + offset, y - offset);
        set.put(cx, new Integer(cx));
        cx = TileMath.coarseCellX(x - offset, y + offset);
        set.put(cx, new Integer(cx));
        return set;
    }

    private long packedOffset(long value) {
        return (((long) x - value) << 26) + ((long) y + value);
    }

    public final short bearingTo(MapPoint m) {
        long rise = m.x == x ? (m.y > y ? FixedMath.divide(FixedMath.PI, FixedMath.fromInt(2)) : FixedMath.divide(FixedMath.PI, FixedMath.fromInt(-2))) : FixedMath.atan(FixedMath.divide(FixedMath.fromInt(m.y - y), FixedMath.multiply(FixedMath.fromInt(2 * (m.x - x)), MapProjection.originCos)));
        short b = (short) FixedMath.toInt(FixedMath.multiply(rise, Segment.decodeSeed));
        if (m.x < x) {
            b = (short) (b + 180);
        }
        return (short) CacheFiles.normalizeDegrees(b);
    }

    public final boolean canTraverse(Segment seg) {
        if (seg.accessPenalty >= 0) {
            return true;
        }
        if (AppConfig.maxSpeeds[seg.street.roadClass] != maxClass) {
            return false;
        }
        Segment s = firstSegment;
        boolean found = false;
        while (s != null) {
            if (s == seg && AppConfig.maxSpeeds[s.street.roadClass] == maxClass) {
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
        if (processed) {
            return;
        }
        IntTree byBearing = new IntTree();
        IntTree sorted = null;
        int declared = 0;
        int count = 0;
        Segment seg = firstSegment;
        while (seg != null) {
            if (AppConfig.classWeights[seg.street.roadClass] == 0) {
                seg = seg.getLink(this);
                continue;
            }
            int bearing = key() == seg.endNode.key() ? CacheFiles.normalizeDegrees(seg.getSpeedLimit() + 180) : seg.getSpeedLimit();
            if (byBearing.containsKey(bearing)) {
                if (sorted == null) {
                    sorted = new IntTree();
                }
                while (sorted.containsKey(bearing)) {
                    bearing++;
                }
                sorted.put(bearing, seg);
            } else {
                byBearing.put(bearing, seg);
            }
            declared++;
            seg = seg.getLink(this);
            if (declared > 10) {
                System.out.println("Something wrong with segments in point list ! " + key());
                break;
            }
        }
        int seen = 0;
        Segment prev = null;
        if (declared == 0) {
            processed = true;
            return;
        }
        Cursor e = byBearing.iterator();
        seg = (Segment) e.next();
        firstSegment = seg;
        boolean forward = seg.startsAt(this);
        Segment head = seg;
        while (seg != null) {
            short weight = AppConfig.classWeights[seg.street.roadClass];
            if (maxClass < (short) AppConfig.maxSpeeds[seg.street.roadClass]) {
                maxClass = (short) AppConfig.maxSpeeds[seg.street.roadClass];
            }
            int b1x = (int) ((weight * ((long) MapProjection.timeScale * CacheFiles.getSine(seg.getSpeedLimit())) >> 20));
            int b1y = -(weight * CacheFiles.getCosine(seg.getSpeedLimit()) >> 10);
            if (declared == 1) {
                if (forward) {
                    seg.nodeX = seg.startNode.x + b1x;
                    seg.nodeY = seg.startNode.y + b1y;
                    seg.minCost = seg.startNode.x - b1x;
                    seg.extraValue = seg.startNode.y - b1y;
                } else {
                    seg.speedClass = seg.endNode.x + b1x;
                    seg.bearingClass = seg.endNode.y + b1y;
                    seg.altX = seg.endNode.x - b1x;
                    seg.altY = seg.endNode.y - b1y;
                }
            }
            if (seg.maxX == 0x8000000000000000L) {
                if (seg.startNode.y == seg.endNode.y) {
                    seg.maxX = 9007199254740991L;
                } else {
                    seg.maxX = ((long) (seg.endNode.x - seg.startNode.x) * 1024) / (long) (seg.startNode.y - seg.endNode.y);
                }
            }
            if (seg.maxY == 0x7FFFFFFFFFFFFFFFL) {
                if (seg.maxX != 9007199254740991L) {
                    seg.maxY = (long) seg.startNode.x + b1x + (seg.maxX * (seg.startNode.y + b1y) >> 10);
                    seg.maxZ = (long) seg.startNode.x - b1x + (seg.maxX * (seg.startNode.y - b1y) >> 10);
                } else {
                    seg.maxY = 0x8000000000000000L;
                    seg.maxZ = 0x8000000000000000L;
                }
            }
            if (prev != null) {
                long newD1 = forward ? seg.maxY : seg.maxZ;
                long d1 = seen != 0 ? prev.maxZ : prev.maxY;
                int bearingChange = CacheFiles.normalizeDegrees(seg.getSpeedLimit() - prev.getSpeedLimit());
                if (bearingChange > 180) {
                    bearingChange -= 180;
                }
                long crossX;
                long crossY;
                if (bearingChange <= 3 || bearingChange >= 169) {
                    if (forward) {
                        crossX = seg.startNode.x + b1x;
                        crossY = seg.startNode.y + b1y;
                    } else {
                        crossX = seg.endNode.x - b1x;
                        crossY = seg.endNode.y - b1y;
                    }
                } else if (newD1 == 0x8000000000000000L || seg.maxX < -30000 || seg.maxX > 30000) {
                    long localD1 = forward ? seg.startNode.y + b1y : seg.startNode.y - b1y;
                    crossX = d1 - prev.maxX * localD1 / 1024;
                    crossY = localD1;
                } else if (d1 == 0x8000000000000000L) {
                    long localD1 = seen != 0 ? prev.startNode.y - b1y : prev.startNode.y + b1y;
                    crossX = newD1 - (seg.maxX * localD1 / 1024);
                    crossY = localD1;
                } else {
                    crossY = (1024 * (newD1 - d1)) / (seg.maxX - prev.maxX);
                    crossX = newD1 - (seg.maxX * crossY / 1024);
                }
                if (forward) {
                    seg.nodeY = (int) crossY;
                    seg.nodeX = (int) crossX;
                } else {
                    seg.altY = (int) crossY;
                    seg.altX = (int) crossX;
                }
                if (seen != 0) {
                    prev.extraValue = (int) crossY;
                    prev.minCost = (int) crossX;
                } else {
                    prev.bearingClass = (int) crossY;
                    prev.speedClass = (int) crossX;
                }
                if (seg.startNode.key() == 7224166L) {
                    System.out.println("coord for rx1,ry1,lx1,ly1,x,y,b,c1,c2 seq " + seg.index + " : " + seg.nodeX + " " + seg.nodeY + " " + seg.minCost + " " + seg.extraValue + " " + seg.startNode.x + " " + seg.startNode.y + " " + seg.maxX + " " + seg.maxY + " " + seg.maxZ);
                }
            }
            boolean bfirst = forward;
            seen = bfirst ? 1 : 0;
            if (e.hasNext()) {
                prev = seg;
                forward = bfirst;
                seg = (Segment) e.next();
                prev.setLink(this, seg);
                forward = seg.startsAt(this);
            } else {
                if (seg != head) {
                    seg.setLink(this, null);
                    prev = seg;
                    forward = bfirst;
                    seen = bfirst ? 1 : 0;
                    seg = head;
                    forward = head.startsAt(this);
                } else {
                    seg = null;
                }
            }
        }
        if (sorted != null) {
            e = sorted.iterator();
            while ((seg = (Segment) e.next()) != null) {
                int bearing = key() == seg.endNode.key() ? CacheFiles.normalizeDegrees(seg.getSpeedLimit() + 180) : seg.getSpeedLimit();
                Segment reversed = (Segment) byBearing.get(bearing);
                long x1;
                long y1;
                long x2;
                long y2;
                if (reversed.startsAt(this)) {
                    x1 = reversed.nodeX;
                    y1 = reversed.nodeY;
                    x2 = reversed.minCost;
                    y2 = reversed.extraValue;
                } else {
                    x1 = reversed.altX;
                    y1 = reversed.altY;
                    x2 = reversed.speedClass;
                    y2 = reversed.bearingClass;
                }
                if (seg.startsAt(this)) {
                    seg.nodeX = (int) x1;
                    seg.nodeY = (int) y1;
                    seg.minCost = (int) x2;
                    seg.extraValue = (int) y2;
                } else {
                    seg.altX = (int) x1;
                    seg.altY = (int) y1;
                    seg.speedClass = (int) x2;
                    seg.bearingClass = (int) y2;
                }
            }
        }
        processed = true;
    }

    public MapPoint(long i, long j, int k) {
        y = (int) TileMath.toGridY(j, 26);
        x = (int) TileMath.toGridX(i, 26);
    }

    public final long keyX() {
        return TileMath.fromGridX(x, 26);
    }

    public final long keyY() {
        return TileMath.fromGridY(y, 26);
    }

    public final String yText() {
        return FixedMath.format(keyY());
    }

    // Text form of key 
    public final String xText() {
        return FixedMath.format(keyX());
    }

    public MapPoint(long i, long j, byte byte0) {
        x = (int) i;
        y = (int) j;
    }

    public MapPoint(long i) {
        x = (int) (i >> 26);
        y = (int) (i - ((long) x << 26));
    }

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
        if (xd > limit || yd > limit) {
            System.out.println("point getdistance overflow ! (should not happen)");
            return 100000;
        }
        xd2 = FixedMath.add(xd2, yd1);
        xd2 = FixedMath.sqrt(xd2);
        long dist = FixedMath.multiply(xd2, Segment.earthRadiusScale);
        FixedMath.multiply(dist, dist);
        dist = FixedMath.toInt(dist);
        return (int) dist;
    }

    public final String toText() {
        return new StringBuffer(String.valueOf(FixedMath.format(keyY()))).append(" ").append(FixedMath.format(keyX())).toString();
    }

    public MapPoint(long i, long j) {
        y = (int) TileMath.toGridY(j, 26);
        x = (int) TileMath.toGridX(i, 26);
    }

    public MapPoint(MapPoint m) {
        x = m.x;
        y = m.y;
    }

    public static long pack(int ax, int ay) {
        int high = (ax >> 14 << 12) + (ay >> 12);
        int low = ((ax & 0x3FFF) << 12) + (ay & 0xFFF);
        long k = (long) high << 26;
        k += low;
        return k;
    }

    public final long key() {        
        return ((long) x << 26) + y;
    }

    // Collect segments from/to this point, stop on cost limit; with onlyAllowed only allowed ones, and only across them
    public final void collect(long costLimit, LongTree tree, boolean onlyAllowed) {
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
        processed = false;
        seg.setLink(this, firstSegment);
        firstSegment = seg;
    }
}
