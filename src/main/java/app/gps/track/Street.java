package app.gps.track;

import app.ui.AppConfig;
import app.util.ByteBuffer;
import app.util.IntTree;
import app.util.LongTree;
import app.util.RecordIndex;

/**
 * A Street contains multiple segments
 * 
 */
public final class Street {

    private IntTree buffer;
    public Segment firstSegment; // head of the segment list
    public int wayId;
    public StreetLocation details;
    public short roadClass;
    public byte direction;
    public byte routeType;
    public boolean hasRestriction; // set when a segment has an access penalty

    public Street next;

    {
        buffer = new IntTree();
        hasRestriction = false;
        next = null;
        details = null; // loaded on demand by loadDetails()
        firstSegment = null;
    }

    /**
     * clears the buffer and the segment list of this street
     */
    public final void clear() {
        buffer.clear();
        firstSegment = null;
    }

    /**
     * Finds a node near the given segment index that is marked or lies in a
     * tile that is not loaded.
     * 
     * @param tileManager
     * @param segType
     * @param segIndex
     * @return the node found or null
     */
    public final MapPoint findLink(TileManager tileManager, int segType,
            int segIndex) {
        Segment segment;
        MapPoint routedPoint;
        int lastIndex;
        MapPoint mapPoint;
        MapPoint unloadedPoint;

        unloadedPoint = null;
        routedPoint = null;
        lastIndex = 0;

        // firstSegment must be non-null, since both branches dereference it.
        segment = firstSegment;
        if (segType == 1) {
            while (segment.index != segIndex && segment.next != null) {
                segment = segment.next;
            }

            if (segment == null) {
                System.out
                        .println("Segment not found... should not happen !");
                return null;
            }

            // From the segment with segIndex (or the last segment), the walk goes along end nodes
            // until one is routed or lies in an unloaded tile. The result is null if the last node
            // reached is neither.
            mapPoint = segment.endNode;
            while (segment.next != null && !mapPoint.routed
                    && tileManager.isTileLoaded(mapPoint)) {
                mapPoint = (segment = segment.next).endNode;
            }

            if (!mapPoint.routed && tileManager.isTileLoaded(mapPoint)) {
                return null;
            }
            return mapPoint;
        }
        lastIndex = segment.index;
        // The last segment is never examined. A jump of more than one index forgets earlier
        // candidates, so only start nodes after the last gap count. A routed node wins over an
        // unloaded one.
        while ((segment.next != null) && (segment.index <= segIndex)) {
            if (segment.index > lastIndex + 1) {
                // gap in the segment indices
                unloadedPoint = null;
                routedPoint = null;
            } else {
                if (segment.startNode.routed) {
                    routedPoint = segment.startNode;
                }

                if (!tileManager.isTileLoaded(segment.startNode)) {
                    unloadedPoint = segment.startNode;
                }
            }
            lastIndex = segment.index;
            segment = segment.next;
        }

        if (routedPoint != null) {
            return routedPoint;
        }

        if (unloadedPoint != null) {
            return unloadedPoint;
        }
        return null;
    }

    /**
     * Updates the match state of all segments for the given point.
     * 
     * @param mp
     * @param zoomLevel
     * @param wide
     * @return true if any segment is near the point
     */
    public final boolean updateLinks(MapPoint mp, int zoomLevel, boolean wide) {
        Segment seg;
        int threshold;
        boolean strict;
        boolean anyMatch;

        anyMatch = false;
        seg = firstSegment;
        // hasRestriction is recomputed from scratch on every call.
        hasRestriction = false;

        // strict is passed as hasGaps. When it is false, segments without an access penalty are
        // never matched.
        strict = Segment.gapLimit(zoomLevel) >= AppConfig.roadClassThresholds[roadClass];
        if (wide) {
            threshold = Segment.maxSpan(zoomLevel);
        } else {
            threshold = Segment.tolerance(zoomLevel);
        }

        // Every segment is visited even after a match, because isNear stores each segment's own
        // state and hasRestriction needs all segments.
        while (seg != null) {
            if (seg.isNear(mp, threshold, strict)) {
                anyMatch = true;
            }
            if (seg.accessPenalty >= 0) {
                hasRestriction = true;
            }
            seg = seg.next;
        }
        return anyMatch;
    }

    /**
     * find the segment that starts (segType 1) or ends (otherwise) at the
     * given node
     * 
     * @param startNode
     * @param segType
     * @return the segment or null
     */
    public final Segment findSegmentAt(MapPoint startNode, int segType) {
        Segment seg;
        seg = firstSegment;
        while (seg != null) {
            // Nodes are compared by key, not by reference.
            if (seg.startNode.key() != startNode.key()) {
                // doesn't start here
            } else if (segType == 1) {
                return seg;
            }

            if (seg.endNode.key() != startNode.key()) {
                // doesn't end here
            } else if (segType != 1) {
                return seg;
            }

            seg = seg.next;
        }
        return null;
    }

    /**
     * Checks whether one of the navigation nodes in locationData is contained
     * in streetNodes.
     */
    public final boolean loadWayNodeDetails(int tileRef, ByteBuffer locationData,
            LongTree streetNodes) {
        long minNavKey;
        int minNavIdx;
        long secNavKey;
        int secNavIdx;
        long line0Key;
        long line1Key;
        int nextOffset;
        int farIdx;
        int farOffset;

        minNavIdx = Integer.MAX_VALUE;
        minNavKey = Integer.MAX_VALUE;
        secNavIdx = Integer.MAX_VALUE;
        secNavKey = Integer.MAX_VALUE;

        nextOffset = 0;
        farOffset = 0;
        farIdx = 0;

        try {
            while (true) {
                // This runs at most once, since it clears secNavIdx.
                while (locationData.atEnd() && (secNavIdx != Integer.MAX_VALUE)) {
                    // no more data, use the remaining second node
                    minNavIdx = secNavIdx;
                    minNavKey = secNavKey;
                    secNavIdx = Integer.MAX_VALUE;
                    secNavKey = Integer.MAX_VALUE;
                }

                if ((minNavIdx == Integer.MAX_VALUE) && (!locationData.atEnd())) {
                    line0Key = locationData.readInt24();
                    minNavIdx = locationData.readCompactShort();
                    minNavKey = MapPoint.pack(tileRef, (int) line0Key);
                    // The value 255 is an escape: a compact index follows, then a 24-bit field,
                    // then the key in full as two ints combined as high << 26 + low.
                    line1Key = locationData.readCompactShort();
                    if (line1Key == 255) {
                        // the second key is stored in full
                        farIdx = locationData.readCompactShort();
                        farOffset = locationData.readInt24();
                        line0Key = locationData.readInt();
                        line1Key = locationData.readInt();
                        // The second node is kept only when its index is above the first node's
                        // index.
                        if (farIdx > minNavIdx) {
                            secNavIdx = farIdx;
                            secNavKey = (line0Key << 26) + line1Key;
                        }
                    } else {
                        locationData.readInt24();
                        nextOffset = locationData.readInt24();
                        if (line1Key > minNavIdx) {
                            secNavIdx = (int) line1Key;
                            secNavKey = MapPoint.pack(tileRef, nextOffset);
                        }
                    }
                }

                // Integer.MAX_VALUE in minNavIdx means no node is left to test.
                if (minNavIdx == Integer.MAX_VALUE) {
                    // means end
                    break;
                }

                if (minNavIdx != Integer.MAX_VALUE) {
                    // A stored second node is tested only after the data runs out, and only the
                    // most recently stored one. Any read error ends the scan with false.
                    if (streetNodes.containsKey(minNavKey)) {
                        return true;
                    }
                } else {
                    if (streetNodes.containsKey(secNavKey)) {
                        return true;
                    }
                }
                minNavIdx = Integer.MAX_VALUE;
            }
        } catch (Exception e) {
            System.out.println("Exception while loading way details");
            System.out.println(e.getMessage() + " for " + wayId);
        }
        return false;
    }

    /**
     * loadDetails() loads and initializes the StreetLocation record of this
     * street on demand
     * 
     */
    public final void loadDetails() {
        // Details are loaded once. A failed lookup is replaced by a placeholder, so later calls do
        // not retry it.
        if (details != null) {
            return;
        }

        RecordIndex index = new RecordIndex();
        details = new StreetLocation();
        details = (StreetLocation) index.queryByIndex(details, details,
                AppConfig.getIndexFile(), wayId, 0, 1, 1).firstValue();
        if (details == null) {
            System.out.println("Street lookup faild for " + wayId + "!!");
            details = new StreetLocation();
            details.streetName = "Failed lookup " + wayId;
        }
    }

    /**
     * Builds the segment list of this street from the node data of a tile.
     * 
     * @param tref
     * @param innerSegmentData
     * @param navNodeData
     * @param detailData
     * @return the number of loop passes
     */
    public final int buildSegments(int tref, ByteBuffer innerSegmentData, ByteBuffer navNodeData,
            LongTree detailData) {
        Segment seg; // current segment in the list
        Segment prevSeg; // segment before seg
        Segment joiner; // segment to insert
        long innerKey; // node key read from innerSegmentData
        int innerIdx; // segment index of innerKey
        long navKey; // node key read from navNodeData
        int navIdx; // segment index of navKey
        long pendingNavKey; // second node of a navNodeData record
        int pendingNavIdx; // segment index of pendingNavKey
        long nodeKey; // key of the node handled in this pass
        short[] navIndices; // segment indices of the navigation nodes
        int navCount; // number of entries in navIndices
        int nodeIdx; // segment index handled in this pass
        MapPoint navPosPoint; // node still waiting for a following node
        int navPosIdx; // segment index of navPosPoint
        int passes; // number of loop passes
        boolean navFound;
        int nodeOffset;
        short segIdx;
        short nextIdx;
        short farIdx;
        int high;
        int low;
        int nextOffset;
        int idx;

        // Nodes from both streams are merged in ascending segment index and inserted into the
        // existing list, which stays sorted by index.
        seg = firstSegment;
        prevSeg = null;
        // Integer.MAX_VALUE in these indices and keys means nothing is pending.
        innerKey = Integer.MAX_VALUE;
        navKey = Integer.MAX_VALUE;
        pendingNavKey = Integer.MAX_VALUE;
        innerIdx = Integer.MAX_VALUE;
        navIdx = Integer.MAX_VALUE;
        pendingNavIdx = Integer.MAX_VALUE;

        // Only 50 distinct indices fit. One more throws, which ends the build through the catch
        // below and keeps the segments built so far.
        navIndices = new short[50];
        // A value of -1 means no nav record has been read yet.
        navCount = -1;

        nodeIdx = -1;
        navPosPoint = null;
        navPosIdx = Integer.MAX_VALUE;
        passes = 0;

        try {
            while (true) {
                passes++;
                // A new inner node is read only after the previous one has been consumed.
                if (innerIdx == Integer.MAX_VALUE && !innerSegmentData.atEnd()) {
                    if ((innerIdx = innerSegmentData.readCompactShort()) != 255) {
                        innerKey = MapPoint.pack(tref, innerSegmentData.readInt24());
                    } else {
                        // the key is stored in full
                        innerIdx = innerSegmentData.readCompactShort();
                        innerKey = ((long) innerSegmentData.readInt() << 26)
                                + innerSegmentData.readInt();
                    }
                }

                navFound = false;
                // Records whose index is not above the last handled nodeIdx are skipped. Their
                // index list entry and second node still take effect.
                while (!navFound && !navNodeData.atEnd() && navIdx == Integer.MAX_VALUE) {
                    nodeOffset = navNodeData.readInt24();
                    segIdx = navNodeData.readCompactShort();

                    // remember each distinct segment index once
                    if (navCount == -1) {
                        navIndices[0] = segIdx;
                        navCount = 1;
                    } else if (navIndices[navCount - 1] != segIdx) {
                        navIndices[navCount++] = segIdx;
                    }

                    // A pending second node is dropped once a record passes its index. It is
                    // therefore used only when the data ends first.
                    if (segIdx > pendingNavIdx) {
                        pendingNavIdx = Integer.MAX_VALUE;
                        pendingNavKey = Integer.MAX_VALUE;
                    }

                    if ((nextIdx = navNodeData.readCompactShort()) == 255) {
                        // the second key is stored in full
                        farIdx = navNodeData.readCompactShort();
                        navNodeData.readInt24();
                        high = navNodeData.readInt();
                        low = navNodeData.readInt();
                        if (farIdx > segIdx) {
                            pendingNavIdx = farIdx;
                            pendingNavKey = ((long) high << 26) + low;
                        }
                    } else {
                        navNodeData.readInt24();
                        nextOffset = navNodeData.readInt24();
                        if (nextIdx > segIdx) {
                            pendingNavKey = MapPoint.pack(tref, nextOffset);
                            pendingNavIdx = nextIdx;
                        }
                    }

                    navKey = MapPoint.pack(tref, nodeOffset);
                    if (nodeIdx < segIdx) {
                        navIdx = segIdx;
                        navFound = true;
                    }
                }

                if (navIdx == Integer.MAX_VALUE && navNodeData.atEnd()
                        && pendingNavIdx != Integer.MAX_VALUE) {
                    // no more nav data, use the remaining second node
                    navIdx = pendingNavIdx;
                    navKey = pendingNavKey;
                    pendingNavKey = Integer.MAX_VALUE;
                    pendingNavIdx = Integer.MAX_VALUE;
                    // pendingNavIdx is only set after a record has been read, so navCount is at
                    // least 1 here.
                    if (navIndices[navCount - 1] < (short) navIdx) {
                        navIndices[navCount++] = (short) navIdx;
                    }
                }

                if (navIdx == Integer.MAX_VALUE && innerIdx == Integer.MAX_VALUE) {
                    break;
                }

                // take the node with the lower segment index
                if (navIdx < innerIdx) {
                    nodeIdx = navIdx;
                    navIdx = Integer.MAX_VALUE;
                    nodeKey = navKey;
                } else if (navIdx == innerIdx) {
                    nodeIdx = innerIdx;
                    innerIdx = Integer.MAX_VALUE;
                    navIdx = Integer.MAX_VALUE;
                    nodeKey = navKey;
                } else {
                    nodeIdx = innerIdx;
                    innerIdx = Integer.MAX_VALUE;
                    nodeKey = innerKey;
                }

                // Scanning resumes after prevSeg, because nodes arrive in ascending index order.
                if (prevSeg != null) {
                    seg = prevSeg.next;
                }
                while ((seg != null) && (seg.index < nodeIdx)) {
                    prevSeg = seg;
                    seg = seg.next;
                }

                if ((prevSeg != null) && (prevSeg.index + 2 == nodeIdx)) {
                    // exactly one segment is missing before nodeIdx
                    joiner = null;
                    if (seg != null) {
                        if (seg.index == nodeIdx - 1) {
                            continue;
                        }

                        // If segment nodeIdx exists, its start node closes the gap. Otherwise a
                        // node is built from the key. For example, prevSeg index 3 and node index
                        // 5 give joiner index 4.
                        if (seg.index == nodeIdx) {
                            joiner = new Segment(prevSeg.endNode, seg.startNode,
                                    nodeIdx - 1, this);
                        }
                    }
                    if (joiner == null) {
                        MapPoint joinerPoint = MapPoint.fromKey(nodeKey, detailData);
                        joiner = new Segment(prevSeg.endNode, joinerPoint, nodeIdx - 1,
                                this);
                    }
                    // insert the joiner after prevSeg
                    joiner.next = prevSeg.next;
                    prevSeg.next = joiner;
                    prevSeg = joiner;
                    seg = joiner.next;
                    navPosPoint = null;
                    continue;
                }

                // The node starts a segment that already exists, so nothing is added.
                if ((seg != null) && (seg.index == nodeIdx)) {
                    continue;
                }

                // The first loose node is held in navPosPoint. If the next segment starts at
                // nodeIdx + 1, segment nodeIdx bridging to it is linked in immediately, and
                // prevSeg stays unchanged.
                if (navPosPoint == null) {
                    navPosPoint = MapPoint.fromKey(nodeKey, detailData);
                    navPosIdx = nodeIdx;
                    if ((seg != null) && (nodeIdx + 1 == seg.index)) {
                        joiner = new Segment(navPosPoint, seg.startNode, nodeIdx, this);
                        if (prevSeg == null) {
                            firstSegment = joiner;
                        } else {
                            prevSeg.next = joiner;
                        }
                        joiner.next = seg;
                    }
                    continue;
                }

                // Consecutive loose nodes form segment navPosIdx. The new end node becomes the
                // pending node, so a run of nodes 7, 8, 9 builds segments 7 and 8.
                if (navPosIdx == (nodeIdx - 1)) {
                    joiner = new Segment(navPosPoint, MapPoint.fromKey(nodeKey, detailData),
                            navPosIdx, this);
                    if (prevSeg == null) {
                        joiner.next = firstSegment;
                        firstSegment = joiner;
                        prevSeg = joiner;
                    } else {
                        joiner.next = prevSeg.next;
                        prevSeg.next = joiner;
                        prevSeg = joiner;
                    }
                    navPosIdx = nodeIdx;
                    navPosPoint = joiner.endNode;
                    continue;
                }

                // When the nodes are not consecutive, the old pending node is dropped and the new
                // one waits instead.
                navPosIdx = nodeIdx;
                navPosPoint = MapPoint.fromKey(nodeKey, detailData);
            }
        } catch (Exception e) {
            System.out.println("Exception while loading way details");
            System.out.println("navnode counter : " + navCount + " max : " + 50);
            e.printStackTrace();
            System.out.println(e.getMessage() + " for " + wayId);
        }

        // no segment could be built (a lone node): nothing to mark
        if (firstSegment == null) {
            return passes;
        }

        // mark the start nodes of the segments at the navigation indices
        seg = firstSegment;
        // The list and navIndices both ascend, so one forward pass marks the start node of each
        // segment whose index matches.
        for (idx = 0; idx < navCount; idx++) {
            while ((seg.index < navIndices[idx]) && (seg.next != null)) {
                seg = seg.next;
            }
            if (seg.index == navIndices[idx]) {
                seg.startNode.routed = true;
            }
            if (seg.next == null) {
                break;
            }
        }
        // An index one past the last segment marks that segment's end node.
        if ((idx < navCount) && ((seg.index + 1) == navIndices[idx])) {
            seg.endNode.routed = true;
        }

        // The assignment to seg happens only when the first two conditions hold. firstSegment is
        // non-null here because of the return above.
        if ((direction == 1) && (!AppConfig.noTurnClasses[roadClass])
                && (seg = firstSegment).index == 1) {
            // connect the last node back to the first node
            while (seg != null) {
                prevSeg = seg;
                seg = seg.next;
            }
            // This is a reference comparison. The closing segment gets the index one past the last
            // and is added only when the ends are distinct objects.
            if (prevSeg.endNode != firstSegment.startNode) {
                prevSeg.next = new Segment(prevSeg.endNode, firstSegment.startNode, prevSeg
                        .index + 1, this);
            }
            return passes;
        }
        return passes;

    }
}
