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
    // corners of the drawn road outline, right and left of the start -> end direction
    public int endLeftX;
    public int endRightX;
    public int endLeftY;
    public int startRightX;
    public int endRightY;
    public int startRightY;
    public int startLeftY;
    public int weight; // length of segment in meters
    public int startLeftX;
    public int index; // the index in the street
    private Segment startLink; // link stored for the start node
    private Segment endLink; // link stored for the end node
    public long length; // the length of the segment in fixed point
    private long lengthSquared;
    private boolean matched; // result of the last isNear call
    private short cachedBearing; // cached result of getBearing()
    // the outline edges as lines x + slope * y / 1024 = intercept
    public long slope;
    public long rightIntercept;
    public long leftIntercept;
    public short accessPenalty; // -1 when not set
    public RouteNode target;
    public static final long earthRadiusScale; // earth radius * PI / 2^26
    private static long scale; // earthRadiusScale squared
    private static int scaleFactor; // scale * 1000
    public static long degreesPerRadian; // 57.2974 in fixed point

    {
        startLeftX = Integer.MAX_VALUE;
        matched = true;
        // Short.MAX_VALUE marks the bearing as not yet computed; getBearing tests for it.
        cachedBearing = Short.MAX_VALUE;
        next = null;
        slope = Long.MIN_VALUE;
        rightIntercept = Long.MAX_VALUE;
        leftIntercept = Long.MAX_VALUE;
        // isNear and Street.updateLinks treat only values of 0 or more as a penalty.
        accessPenalty = -1;
        target = null;
        next = null;

        startLink = null;
        endLink = null;
    }

    static {
        // earth radius in meters times PI, divided by 2^26
        earthRadiusScale = divide(multiply(fromInt(6371000), PI), fromInt(67108864));
        // earthRadiusScale is about 0.2983 (20015086 / 67108864). Squared it is about 0.08895, and
        // times 1000 it is about 88.95 before toInt.
        scale = multiply(earthRadiusScale, earthRadiusScale);
        scaleFactor = (int) toInt(multiply(scale, fromInt(1000)));
        degreesPerRadian = parse("57.2974");
    }

    /**
     * Matching tolerance for the given zoom level.
     * 
     */
    public static int tolerance(int zoomLevel) {
        // Above zoom 12 the result is 1000, from 8 to 12 it is 1500, and below that 2000.
        if (zoomLevel > 12) {
            return 1000;
        }
        if (zoomLevel > 7) {
            return 1500;
        }
        return 2000;
    }

    /**
     * Wider matching tolerance, doubling for each step below 12.
     */
    public static int maxSpan(int zoomLevel) {
        if (zoomLevel >= 12) {
            return 1600;
        }
        // For example, zoom 10 gives 1600 * 4 = 6400. Below zoom -8 the product no longer fits in
        // an int.
        return 1600 * (1 << (12 - zoomLevel));
    }

    /**
     * Limit compared with the road class threshold to decide whether
     * segments without access penalty are matched.
     * 
     */
    public static int gapLimit(int zoomLevel) {
        if (zoomLevel > 12) {
            return 14;
        }
        if (zoomLevel > 7) {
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

        // length = sqrt(dx² * doubleCosSquared + dy²) * earthRadiusScale, in meters. A purely
        // north-south step of 1000 units gives about 298 m.
        dx = this.endNode.x - this.startNode.x;
        dy = this.endNode.y - this.startNode.y;
        // x differences are scaled by the zoom factor
        length = sqrt(add(multiply(fromInt(dx * dx), MapProjection.doubleCosSquared), fromInt(dy * dy)));
        length = multiply(length, earthRadiusScale);

        lengthSquared = toInt(multiply(length, length));
        // Segments shorter than about 1.7 m (squared length under 3) get the fixed length and
        // weight 2.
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
    public final boolean isNear(MapPoint mapPoint, int tolerance, boolean hasGaps) {
        // Unless hasGaps is set, a segment without an access penalty is never matched. The outcome
        // is stored in matched either way.
        if (!hasGaps && accessPenalty < 0) {
            matched = false;
            return matched;
        }

        // The segment is rejected only when both nodes lie beyond the same side of the box. A
        // segment passing beside the box with its nodes on different sides still counts as near.
        if (((startNode.x < mapPoint.x - tolerance) && (endNode.x < mapPoint.x
                - tolerance)) || ((startNode.x > mapPoint.x + tolerance) && (endNode.x
                > mapPoint.x + tolerance)) || ((startNode.y < mapPoint.y - tolerance
                && endNode.y < mapPoint.y - tolerance)) || ((startNode.y > mapPoint.y
                + tolerance) && (endNode.y > mapPoint.y + tolerance))) {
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
        // The wayId goes in the high 32 bits and the index in the low bits. For example, wayId 5
        // and index 3 give 21474836483.
        return ((long) street.wayId << 32) + index;
    }

    public final Segment getLink(MapPoint node) {
        // Any node whose key differs from the start node's key is treated as the end node.
        if (node.key() == startNode.key()) {
            return startLink;
        }
        return endLink;
    }

    public final void setLink(MapPoint node, Segment targetSegment) {
        if (node.key() == startNode.key()) {
            startLink = targetSegment;
        } else {
            endLink = targetSegment;
        }
    }

    public final void writeCoords(MapProjection projection,
            MapPoint node) {
        // Both choices give the outline corner to the right of travel away from the given node. At
        // the end node, the left side of start -> end is the right side of end -> start.
        if (node.key() == startNode.key()) {
            projection.setPosition(startRightX, startRightY);
        } else {
            projection.setPosition(endLeftX, endLeftY);
        }
    }

    public final Segment nextValidSegment(MapPoint node) {
        Segment currentSegment;

        currentSegment = this;
        do {
            if (currentSegment == null) {
                return currentSegment;
            }

            // The links are followed from node, skipping segments whose road class weight is 0 or
            // less. The result is null when the chain ends.
            currentSegment = currentSegment.getLink(node);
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

        // This is the same box test as isNear, but it neither applies the penalty rule nor stores
        // the result in matched.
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
        // A node that is not the start returns the start node, even if it is not the end node
        // either.
        if (startNode.key() == mapPoint.key()) {
            return endNode;
        }
        return startNode;
    }

    public final short getBearing() {
        if (cachedBearing != Short.MAX_VALUE) {
            return cachedBearing;
        }
        cachedBearing = startNode.bearingTo(endNode);
        return cachedBearing;
    }

    /**
     * compares the given course with the segment
     * 
     * @return 0 if the difference is between 90 and 270 degrees, else 1
     */
    public final int turnDirection(int course) {
        int diff;

        diff = CacheFiles.normalizeDegrees(getBearing() - course);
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

        // A direction other than 0 or 1 yields Integer.MAX_VALUE.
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
                    // Direction 0 expects the indices to decrease and direction 1 expects them to
                    // increase. A step the other way ends the walk.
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
        // If the walk ends without reaching the target, the summed weights are not used. The
        // result is then the straight distance from the chosen starting node.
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
        // The ratio is not clamped here, so part can be negative or exceed weight for points
        // beyond the ends. For example, ratio 250 with weight 80 gives 20, and direction 1 then
        // gives 60.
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

        // This is the dot product of (mp - start) and (end - start), with x terms weighted by
        // cosSquaredScaled << 2 and y terms by 1000. Dividing by lengthSquared * 1000 gives
        // thousandths. A point halfway along a north-south segment gives about 500.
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
        long ratio;

        ratio = projectionRatio(mp);

        // Clamping keeps the projected point on the segment itself.
        if (ratio < 0) {
            ratio = 0;
        } else if (ratio > 1000) {
            ratio = 1000;
        }

        endx = startNode.x + ratio * ((long) (endNode.x - startNode.x)) / 1000;
        endy = startNode.y + ratio * ((long) (endNode.y - startNode.y)) / 1000;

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
        long ratio;

        ratio = projectionRatio(mp);

        // range check the ratio
        if (ratio < 0) {
            ratio = 0;
        } else if (ratio > 1000) {
            ratio = 1000;
        }

        distx = startNode.x + ratio * ((long) (endNode.x - startNode.x))
                / 1000 - mp.x;
        disty = startNode.y + ratio * ((long) (endNode.y - startNode.y))
                / 1000 - mp.y;

        // The squared x difference is weighted by doubleCosSquaredScaled / 1000, and the root is
        // converted to meters with earthRadiusScale.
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

        bearingDiff = CacheFiles.normalizeDegrees(bearing - getBearing());

        // For routeType 1 without isMovement, direction matters. Otherwise a segment and its
        // reverse count the same. For example, a difference of 200 gives 160 here and 20 below.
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
     * @param costLimit
     * @param onlyAllowed
     * @return
     */
    public final LongTree collectNodes(long costLimit, boolean onlyAllowed) {
        LongTree segments;

        segments = new LongTree();
        // This segment is stored under getKey() before either node collects its segments.
        segments.put(getKey(), this);
        startNode.collect(costLimit, segments, onlyAllowed);
        endNode.collect(costLimit, segments, onlyAllowed);

        return segments;
    }
}
