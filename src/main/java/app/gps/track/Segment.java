package app.gps.track;

import app.route.RouteNode;
import app.ui.AppConfig;
import app.util.LongTree;
import app.util.CacheFiles;

import static math.fixed.FixedMath.*;

/**
 * A segment connects two nodes of a street
 * 
 * 
 */
public final class Segment {

    public Street street;
    public Segment next; // next or null
    public MapPoint startNode;
    public MapPoint endNode;
    public int altX;
    public int speedClass;
    public int altY;
    public int nodeX;
    public int bearingClass;
    public int nodeY;
    public int extraValue;
    public int weight; // length of segment in meters
    public int minCost;
    public int index; // the index in the street
    private Segment startLink; // link stored for the start node
    private Segment endLink; // link stored for the end node
    public long length; // the length of the segment in fixed point
    private long lengthSquared;
    private boolean matched; // result of the last isNear call
    private short cachedCost; // cached result of getSpeedLimit()
    public long maxX;
    public long maxY;
    public long maxZ;
    public short accessPenalty; // -1 when not set
    public RouteNode target;
    public static final long earthRadiusScale; // earth radius * PI / 2^26
    private static long scale; // earthRadiusScale squared
    private static int scaleFactor; // scale * 1000
    public static long decodeSeed; // 57.2974 in fixed point

    {
        minCost = Integer.MAX_VALUE;
        matched = true;
        cachedCost = Short.MAX_VALUE;
        next = null;
        maxX = Long.MIN_VALUE;
        maxY = Long.MAX_VALUE;
        maxZ = Long.MAX_VALUE;
        accessPenalty = -1;
        target = null;
        next = null;

        startLink = null;
        endLink = null;
    }

    static {
        // earth radius in meters times PI, divided by 2^26
        earthRadiusScale = divide(multiply(fromInt(6371000), PI), fromInt(67108864));
        scale = multiply(earthRadiusScale, earthRadiusScale);
        scaleFactor = (int) toInt(multiply(scale, fromInt(1000)));
        decodeSeed = parse("57.2974");
    }

    /**
     * Matching tolerance for the given distance index.
     * 
     */
    public static int tolerance(int distanceIndex) {
        if (distanceIndex > 12) {
            return 1000;
        }
        if (distanceIndex > 7) {
            return 1500;
        }
        return 2000;
    }

    /**
     * Wider matching tolerance, doubling for each step below 12.
     */
    public static int maxSpan(int distanceIndex) {
        if (distanceIndex >= 12) {
            return 1600;
        }
        return 1600 * (1 << (12 - distanceIndex));
    }

    /**
     * Limit compared with the road class threshold to decide whether
     * segments without access penalty are matched.
     * 
     */
    public static int gapLimit(int distanceIndex) {
        if (distanceIndex > 12) {
            return 14;
        }
        if (distanceIndex > 7) {
            return 12;
        }
        return 10;
    }

    /**
     * creates a segment and computes its length
     *
     * @param startNode
     * @param endNode
     * @param index
     * @param street
     */
    Segment(MapPoint startNode, MapPoint endNode, int index, Street street) {
        long dx;
        long dy;

        this.startNode = startNode;
        this.endNode = endNode;
        this.index = index;
        this.street = street;

        this.startNode.link(this);
        endNode.link(this);

        dx = this.endNode.x - this.startNode.x;
        dy = this.endNode.y - this.startNode.y;
        // x differences are scaled by the zoom factor
        length = sqrt(add(multiply(fromInt(dx * dx), MapProjection.doubleCosSquared), fromInt(dy * dy)));
        length = multiply(length, earthRadiusScale);

        lengthSquared = toInt(multiply(length, length));
        if (lengthSquared < 3) {
            System.out.println("0 distance segmenten given length");
            // avoid a division by 0 in projectionRatio
            lengthSquared = 2;
            weight = 2;
            length = parse("2");
        } else {
            weight = (int) toInt(length);
        }
    }

    /**
     * determines whether the segment lies within the tolerance box around the
     * point
     * 
     * 
     */
    public final boolean isNear(MapPoint mapPoint, int tollerance, boolean hasGaps) {
        if (!hasGaps && accessPenalty < 0) {
            matched = false;
            return matched;
        }

        if (((startNode.x < mapPoint.x - tollerance) && (endNode.x < mapPoint.x
                - tollerance)) || ((startNode.x > mapPoint.x + tollerance) && (endNode.x
                > mapPoint.x + tollerance)) || ((startNode.y < mapPoint.y - tollerance
                && endNode.y < mapPoint.y - tollerance)) || ((startNode.y > mapPoint.y
                + tollerance) && (endNode.y > mapPoint.y + tollerance))) {
            matched = false;
            return matched;
        }

        matched = true;
        return matched;
    }

    /**
     * creates a key for the segment from the wayId and the index in the
     * street
     * 
     * @return a key for the wayId and segment index
     */
    public final long getKey() {
        return ((long) street.wayId << 32) + index;
    }

    public final Segment getLink(MapPoint discardingMapPoint) {
        if (discardingMapPoint.key() == startNode.key()) {
            return startLink;
        }
        return endLink;
    }

    public final void setLink(MapPoint discardingMapPoint, Segment targetSegment) {
        if (discardingMapPoint.key() == startNode.key()) {
            startLink = targetSegment;
        } else {
            endLink = targetSegment;
        }
    }

    public final void writeCoords(MapProjection projection,
            MapPoint discardingMapPoint) {
        if (discardingMapPoint.key() == startNode.key()) {
            projection.setPosition(nodeX, nodeY);
        } else {
            projection.setPosition(altX, altY);
        }
    }

    public final Segment nextValidSegment(MapPoint discardingMapPoint) {
        Segment currentSegment;

        currentSegment = this;
        do {
            if (currentSegment == null) {
                return currentSegment;
            }

            currentSegment = currentSegment.getLink(discardingMapPoint);
            if (currentSegment == null) {
                return currentSegment;
            }
        } while (AppConfig.roadWeights[currentSegment.street.roadClass] <= 0);

        return currentSegment;
    }

    /**
     * Test to see if the segment lies in the box of the given tolerance
     * around the point
     * 
     * @param mapPoint
     * @param tolerance
     * @return
     */
    public final boolean isNearBox(MapPoint mapPoint, int tolerance) {
        int minX;
        int maxX;
        int minY;
        int maxY;

        minX = tolerance;
        maxX = tolerance;
        minY = tolerance;
        maxY = tolerance;

        return ((startNode.x >= mapPoint.x - minX ||
                endNode.x >= mapPoint.x - minX) &&
                (startNode.x <= mapPoint.x + maxX ||
                        endNode.x <= mapPoint.x + maxX) &&
                (startNode.y >= mapPoint.y - minY ||
                        endNode.y >= mapPoint.y - minY) &&
                (startNode.y <= mapPoint.y + maxY ||
                        endNode.y <= mapPoint.y + maxY));
    }

    /**
     * Test to see if the segment starts at the given MapPoint
     * 
     * @param mapPoint
     * @return
     */
    public final boolean startsAt(MapPoint mapPoint) {
        if (startNode.key() == mapPoint.key()) {
            return true;
        }
        return false;
    }

    public final MapPoint otherNode(MapPoint mapPoint) {
        if (startNode.key() == mapPoint.key()) {
            return endNode;
        }
        return startNode;
    }

    public final short getSpeedLimit() {
        if (cachedCost != Short.MAX_VALUE) {
            return cachedCost;
        }
        cachedCost = startNode.bearingTo(endNode);
        return cachedCost;
    }

    /**
     * compares the given course with the segment
     * 
     * @return 0 if the difference is between 90 and 270 degrees, else 1
     */
    public final int turnDirection(int courseMaxSpan) {
        int diff;

        diff = CacheFiles.normalizeDegrees(getSpeedLimit() - courseMaxSpan);
        if (diff >= 90 && diff <= 270) {
            return 0;
        }
        return 1;
    }

    /**
     * Follows the street from the start node (direction 0) or the end node
     * (direction 1) until the target node is reached; otherwise returns the
     * cost from that node to the target point.
     * 
     * @param direction
     * @return
     */
    public final int cost(int direction) {
        MapPoint mapPoint;
        Segment nextSegment;
        int next;
        int mapPointDist;
        int cost;
        int total;
        MapPoint initialMapPoint;

        next = index;
        total = 0;

        if ((direction < 0) || (direction > 1)) {
            return Integer.MAX_VALUE;
        }

        if (direction == 0) {
            mapPoint = startNode;
        } else {
            mapPoint = endNode;
        }
        initialMapPoint = mapPoint;

        try {
            while (mapPoint != null) {
                if (mapPoint.key() == target.nodeId) {
                    return total;
                }

                nextSegment = mapPoint.findSegment(street.wayId, direction);
                if (nextSegment == null) {
                    // no more segments
                    break;
                }

                cost = nextSegment.weight;
                total += cost;

                if (direction == 0) {
                    mapPoint = nextSegment.startNode;
                    if (nextSegment.index > next) {
                        break;
                    }
                } else {
                    mapPoint = nextSegment.endNode;
                    if (nextSegment.index < next) {
                        break;
                    }
                }
                next = nextSegment.index;
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        mapPointDist = initialMapPoint.distance(target.getPoint()) * 110 / 110;

        return (mapPointDist);
    }

    /**
     * the part of the weight from the start node (direction 0) or from the
     * end node to the projection of the point
     * 
     * @param here
     * @param direction
     * @return
     */
    public final int distanceTo(MapPoint here, int direction) {
        long d;
        int part;

        d = projectionRatio(here);
        part = (int) (d * weight / 1000);

        if (direction == 0) {
            return (int) (part);
        }
        return (weight - part);
    }

    /**
     * the position of the projection of the point on the line through the
     * segment, 0 at the start node and 1000 at the end node
     * 
     * @param mp
     * @return the ratio in thousandths
     */
    public final long projectionRatio(MapPoint mp) {
        long numerator;
        long ratio;

        numerator = scaleFactor * ((((long) mp.x - startNode.x) * ((long) endNode.x - (long) startNode.x)
                * MapProjection.cosSquaredScaled << 2) + 1000 * ((long) mp.y - (long) startNode.y)
                * ((long) endNode.y - (long) startNode.y));
        ratio = numerator / (lengthSquared * 1000);

        return ratio;

    }

    public final MapPoint projectPoint(MapPoint mp) {
        MapPoint endPoint;
        long endx;
        long endy;
        long mapPointRatio;

        mapPointRatio = projectionRatio(mp);

        if (mapPointRatio < 0) {
            mapPointRatio = 0;
        } else if (mapPointRatio > 1000) {
            mapPointRatio = 1000;
        }

        endx = startNode.x + mapPointRatio * ((long) (endNode.x - startNode.x)) / 1000;
        endy = startNode.y + mapPointRatio * ((long) (endNode.y - startNode.y)) / 1000;

        endPoint = new MapPoint(endx, endy, (byte) 0);
        return endPoint;
    }

    /**
     * the distance of the point to the nearest point of the segment
     * 
     * @param mp
     * @return distance
     */
    public final long distanceToPoint(MapPoint mp) {
        long distance;
        long distx;
        long disty;
        long MapPointRatio;

        MapPointRatio = projectionRatio(mp);

        // range check the ratio
        if (MapPointRatio < 0) {
            MapPointRatio = 0;
        } else if (MapPointRatio > 1000) {
            MapPointRatio = 1000;
        }

        distx = startNode.x + MapPointRatio * ((long) (endNode.x - startNode.x))
                / 1000 - mp.x;
        disty = startNode.y + MapPointRatio * ((long) (endNode.y - startNode.y))
                / 1000 - mp.y;

        distance = ((((distx * distx * MapProjection.doubleCosSquaredScaled) / 1000 + disty * disty)));
        distance = toInt(multiply(sqrt(fromInt(distance)), earthRadiusScale));
        return distance;
    }

    /**
     * computes how much the bearing differs from the segment; for routeType 1
     * without isMovement the result is in 0..180, otherwise in 0..90
     * 
     * @param bearing
     * @param isMovement
     * @return the bearing difference
     */
    public final int angleDiff(int bearing, boolean isMovement) {
        int bearingDiff;

        bearingDiff = CacheFiles.normalizeDegrees(bearing - getSpeedLimit());

        if (street.routeType == 1 && !isMovement) {
            if (bearingDiff <= 180) {
                return bearingDiff;
            }
            return 360 - bearingDiff;
        }
        if (bearingDiff < 90) {
            return bearingDiff;
        }
        if (bearingDiff < 180) {
            return 180 - bearingDiff;
        }
        if (bearingDiff < 270) {
            return bearingDiff - 180;
        }
        return 360 - bearingDiff;
    }

    /**
     * collects this segment and the nodes' segments into a new tree
     * 
     * @param wayId
     * @param trackMapPoint
     * @return
     */
    public final LongTree collectNodes(long wayId, boolean trackMapPoint) {
        LongTree segments;

        segments = new LongTree();
        segments.put(getKey(), this);
        startNode.collect(wayId, segments, trackMapPoint);
        endNode.collect(wayId, segments, trackMapPoint);

        return segments;
    }
}
