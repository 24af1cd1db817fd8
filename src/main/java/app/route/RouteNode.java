/*
 * Finds a route between two packed grid points with a cost-ordered best-first search over
 * RouteNode objects. Other public methods then turn the found parent chain into cached maneuvers
 * and segment marks. findRoute resets the static state and loads tile data into nodeTable through
 * loadRegion, loadTileNodes and loadTile. It then keeps settling the queue's first node and
 * expanding its packed segment array with expandSegments, which relaxes neighbours, prunes far
 * nodes and may stop early on the preferred way. Nodes and segment arrays are recycled through
 * nodePool and segmentPools, and refCount lets release free branches nothing points to. fixCosts,
 * computeAction and markSegmentActions share the parent links and the ExitAnnouncer records cached
 * per node id in a LongTree.
 */
package app.route;

import app.gps.track.MapPoint;
import app.gps.track.MapProjection;
import app.gps.track.Segment;
import app.gps.track.Street;
import app.gps.track.TileManager;
import app.gps.track.TileSet;
import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.ByteBuffer;
import app.util.Cursor;
import app.util.IntTree;
import app.util.IntTreeMap;
import app.util.Log;
import app.util.LongHashTable;
import app.util.LongTree;
import app.util.ObjectStack;
import app.util.RecordIndex;
import app.util.Stopwatch;
import app.util.TileMath;
import math.fixed.FixedMath;

/**
 *  A node represents a place on the map where you can change from a
 *  street segment to another. Nodes also have maneuver properties of think,
 *  left turn, rigth turn etc. A node is connected to other nodes by means of segments, which represent movements
 *  form one node to another.
 *
 */


public final class RouteNode {
    /**
     * Keys of tiles or super tiles already loaded, each mapped to a placeholder string. loadRegion
     * and loadTile consult it so each key is read once, and the loaders drop edges whose far node
     * lies in a tile already recorded here.
     */
    private static IntTree  nodeMap  = new IntTree();
    /**
     * Every live node by its packed id. release removes nodes from here and returns them to
     * nodePool, so a lookup miss means the node was never loaded or has since been freed.
     */
    private static LongHashTable nodeTable = new LongHashTable();
    // nodes not yet taken care of
    private static IntTreeMap queue;
    
    /**
     * Outgoing edges, four ints per edge, and always exactly full: the edge length in the low 23
     * bits with the street class above it, the way id (negative when driven against the way), the
     * node id bits from bit 31 up, and its low 31 bits. Arrays of length 4, 8 and 12 come from
     * segmentPools and go back to them.
     */
    private int[]       segments;
    /**
     * The queued bit is the byte's sign bit, so flags < 0 tests it; findRoute loads the node's
     * tile data whenever it finds this bit clear. The level bits hold the street class of the edge
     * that last improved the node.
     */
    private byte        flags         = 0;  //bit 0-5 level , bit 6 marked, bit 7 queued
    public  long        nodeId;
    /**
     * During the search this is the queue key: travelled cost plus estimateCost to the target,
     * shifted left by 8. Integer.MAX_VALUE marks a node never reached, which both pruning and
     * relaxation test for. After findRoute it holds the unshifted travelled cost only.
     */
    public  int         cost          = Integer.MAX_VALUE;
    /**
     * Best predecessor so far; every change adds a reference to the new parent's refCount and
     * removes one from the old parent's.
     */
    public RouteNode parent = null;
    
    
    //signed version
    private int signedWayId;
    /**
     * Copies the unpacked x and y grid coordinates into the projection's fields.
     */
    public final void exportTo(MapProjection proj) {
        proj.mapX = getX();
        proj.mapY = getY();
    }
    
    public final long getNodeId(){
        return nodeId;
    }
    /**
     * Returns whatever the tree stores under this node's own id; the chain-walking methods use it
     * as the next node, independently of the parent field.
     */
    public final RouteNode loadParent(LongTree nodes){
        return (RouteNode)nodes.get(nodeId);
    }
    /**
     * Strips the sign that records travel against the way, so -4711 and 4711 both give 4711.
     */
    private int getWayId(){
        if(signedWayId > 0){
            return signedWayId;
        }
        else{
            return -signedWayId;
        }
    }
    /**
     * 1 when the way was driven in its stored direction (positive id); 0 when it was driven
     * backwards or the id is 0.
     */
    private int getDirection(){
        if(signedWayId > 0){
            return 1;
        }
        else{
            return 0;
        }
    }


    /**
     * Walks the chain through loadParent and corrects costs where the route reverses on one way.
     * Consecutive nodes on the same way id form a run whose first node is lastValley. When a
     * node's direction differs from the run's, either the last step or the valley-to-parent leg is
     * taken out twice and the node is re-parented to the valley. The removed amount accumulates in
     * baseCost, which is subtracted from every node visited afterwards.
     */
    public final void fixCosts(LongTree nodes){
        int baseCost      = 0;
        int prevOuterWay  = -1;
        int prevOuterDir  = -1;
        RouteNode lastValley = null;
        RouteNode current = this;
        
        while(current != null){
            
            current.cost -= baseCost;
            
            // prevOuterWay starts at -1, which getWayId never returns, so the first node always
            // opens a run.
            if(current.getWayId() != prevOuterWay){
                prevOuterWay = current.getWayId();
                prevOuterDir = current.getDirection();
                lastValley   = current;
            }
            else{                
                // Same way id but the opposite direction: the route runs back along the way it was
                // on.
                if(prevOuterDir!=current.getDirection()){
                    // changed direction possible in extension to 
                    // loop starting at the last valley 
                    if(current.cost - current.parent.cost < 
                            current.parent.cost - lastValley.cost){
                        // in this case the previous valley is the best route
                        baseCost += 2*(current.cost - current.parent.cost);
                        // Example: cost 500, parent 450, valley 300. 50 is below 150, so baseCost
                        // grows by 100 and this cost becomes 2*450-500 = 400, with the way sign
                        // negated.
                        current.cost = current.cost - 2*(current.cost - current.parent.cost);
                        current.signedWayId  = -current.signedWayId;
                        current.parent = lastValley;
                        // dont change the previous outer way, direction or valley
                    }
                    else{
                        // in this case the turn around point is the best point to 
                        // reverse the loop
                        baseCost    += 2*(current.parent.cost - lastValley.cost);
                        // Example: cost 500, parent 350, valley 300. 150 is not below 50, so
                        // baseCost grows by 100 and this cost becomes 400, while the way sign
                        // stays.
                        current.cost = current.cost - 2*(current.parent.cost - lastValley.cost);
                        current.parent = lastValley;
                    }
                }
            }
            
            // The walk follows loadParent, so the re-parenting to lastValley above does not change
            // which node is visited next.
            current = current.loadParent(nodes);
        }
    }
    
    /**
     * Writes target and accessPenalty into street segments along the route. For each node's cached
     * ExitAnnouncer, it marks the segment indices between prevIndex and lastIndex on action.wayId.
     * It then handles the street toWayId at the departure. With cut set, matched segments get a
     * null target and accessPenalty -1; otherwise segments still unclaimed point to the next node.
     * computeAction must already have filled compressedNodes for the chain.
     */
    public final void markSegmentActions(final LongTree compressedNodes,
                                         final TileManager streetMap,
                                         final boolean cut,
                                         final MapPoint firstNode,
                                         final int toWayId,                                        
                                         final int toDirection,
                                         final LongTree nodes        ){
       ExitAnnouncer action;
       int actionCode;
       int wayId;
       int exitIndex;
       int lastExitIndex;
       Street street;
       int wraps;
       RouteNode current = this;
       RouteNode targetNode = null;
       RouteNode nextNode = null;
       Segment segment = null;
       while(current!=null){
           targetNode   = current;
           // A node without a cached action is reported and skipped, and code 9 (arrival) marks
           // nothing. Both cases move on through the parent field, not through loadParent.
           action       = current.getAction(compressedNodes);
           nextNode     = current.loadParent(nodes);
           if(action == null){
               System.out.println("Could not retrieve action node for : " +current.nodeId + " !!");
               current = current.parent;
               continue;
           }

           actionCode   = action.actionCode;
           if(actionCode == 9){
               current = current.parent;
               continue;
           }

           exitIndex     = action.prevIndex;
           lastExitIndex = action.lastIndex;
           wayId         = action.wayId;
           boolean turn;
           wraps = 0;
           // With turn set, the marked indices run from exitIndex up to below lastExitIndex.
           // Otherwise they run the other way: exitIndex 6 and lastExitIndex 2 cover indices 2 to
           // 5.
           if(exitIndex < lastExitIndex){
               turn = true;
           }
           else{
               turn = false;
           }
           // A way missing from the street map is skipped.
           if((street = streetMap.getStreet(wayId)) == null){
               current = current.parent;
               continue;
           }
           // Example on a street with direction set, exitIndex 6 and lastExitIndex 2: wrapping
           // marks indices 6 and above plus 0 and 1.
           if(street.direction != 0 && turn == false){
               // turn around in one-way 
               turn  = true;
               // the marked index range wraps around the end of the street
               wraps = 1;
           }
           segment = street.firstSegment;
           while(segment != null){
               if(turn == true){
                   // With cut set, every matching segment is cleared. Otherwise the first node to
                   // claim a segment keeps it, with accessPenalty 1 for this range and 0 for the
                   // downward one.
                   if(((wraps == 0          && segment.index >= exitIndex && segment.index < lastExitIndex) ||
                       (wraps != 0          && (segment.index >= exitIndex      || segment.index < lastExitIndex))) == true){
                       if(cut){
                           segment.target        = null;
                           segment.accessPenalty = -1;
                       }
                       else{
                           if(segment.target == null){
                               segment.target = nextNode;
                               segment.accessPenalty = 1;
                           }
                       }
                   }
               }           
               
               // turn does not change inside the loop, so at most one of the two range tests
               // applies to each segment.
               if(turn == false){
                   if(segment.index < exitIndex && segment.index >= lastExitIndex){
                       if(cut){
                           segment.target        = null;
                           segment.accessPenalty = -1;
                       }
                       else{
                           if(segment.target == null){
                               segment.target = nextNode;
                               segment.accessPenalty = 0;
                           }
                       }
                   }
               }
               segment = segment.next;
           }
           current = current.parent;
       }
       // set starting segment
       if((street = streetMap.getStreet(toWayId)) == null){
           return;
       }
       
       // these numbers go one above the maximum, so both conditions
       // can be connected with an && 
       int startCut            = Integer.MIN_VALUE;
       int endCut              = Integer.MAX_VALUE;
       int prevNodeExitIndex   = Integer.MIN_VALUE;
       // get the departure point
       MapPoint prevNode       = streetMap.getNode(targetNode.getAction(compressedNodes).route.nodeId);

       // targetNode is the last node the walk reached. computeAction stores each node in its own
       // action's route field, so this looks up the departure point itself.
       if(prevNode != null){
           prevNodeExitIndex = prevNode.indexOfSegment(toWayId);
       }
       // An index of 0 or below leaves both bounds open. Otherwise the departure index closes the
       // side the route leaves by: direction 1 with index 7 keeps indices below 7.
       if(prevNodeExitIndex > 0){
           // departed from junction/dead-end
           if(toDirection == 1){
               endCut   = prevNodeExitIndex;
           }
           else{
               startCut = prevNodeExitIndex;
           }
       }
       // get the segment on our track
       if((segment = street.findSegmentAt(firstNode, toDirection)) != null){
           // The segment under firstNode sets the other bound. Direction 1 with segment index 3
           // and departure index 7 gives indices 3 to 6. Direction 0 with segment index 5 and
           // departure index 2 gives indices 2 to 5.
           if(toDirection == 1){
               startCut = segment.index;
           }
           else{
               endCut   = segment.index + 1;
           }
       }

       segment = street.firstSegment;
       while(segment != null){
           if(segment.index >= startCut && 
              segment.index <  endCut       ){
               if(cut == true){
                   segment.target        = null;
                   segment.accessPenalty = -1;
               }
               else{
                   // Only segments still at -1 are taken. They point back to the departure node,
                   // with accessPenalty equal to toDirection.
                   if(segment.accessPenalty == -1){
                       //try to drive the street we are on
                       segment.accessPenalty = (short)toDirection;
                       segment.target        = targetNode;
                   }
               }
           }
           segment = segment.next;
       }
    }

    
    /**
     * Cached maneuver for this node id, or null until computeAction stores one.
     */
    public final ExitAnnouncer getAction(LongTree compressedNodes){
       return (ExitAnnouncer)compressedNodes.get(nodeId);
    }
    /**
     * Builds a fresh MapPoint from the packed id on every call.
     */
    public final MapPoint getPoint(){
        return new MapPoint(nodeId);
    }

    /**
     * Decides and caches the maneuver for moving from this node onto the node given by loadParent;
     * no such node means arrival (code 9). Among the segments around the junction, it finds the
     * arriving one on this node's way and the leaving one on the parent's way, using each way's
     * index at the junction and the travel direction. It then classifies the move by junction
     * degree, road class and the angle between their bearings. Code 0 means nothing is announced.
     */
    public final ExitAnnouncer computeAction(LongTree    compressedNodes,
                                             TileManager manager,
                                             LongTree    nodes,
                                             MapPoint    nextPoint){
       
        MapPoint  junction;
        MapPoint  parentJunction;
        ExitAnnouncer action     = null;
        // A cached action skips the whole decision and is returned at the end.
        action           = (ExitAnnouncer)compressedNodes.get(nodeId);
        int    inBearing  = -1;
        int    outBearing = -1;
        Segment inSegment  = null;
        Segment outSegment = null;
        if(action == null){
            action           = new ExitAnnouncer();
            // distance copies cost as it stands at call time; after findRoute that is the
            // travelled cost.
            action.distance = cost;
            action.route     = this;
            RouteNode parentNode;
            if((parentNode = loadParent(nodes)) == null){
                action.fileName  = "Arrive.wav";
                action.advanceFile  = "";
                action.actionCode     = 9;
                compressedNodes.put(nodeId, action);
                return action;
            }
            junction     = manager.getNode(nodeId);
            parentJunction = manager.getNode(parentNode.nodeId);
            if(junction == null || parentJunction == null){
                System.out.println("Could not retrieve point !!");
                return action;
            }
            
            // Index of the leaving way at this junction. It bounds the search for the leaving
            // segment and becomes prevIndex for markSegmentActions.
            int myLow    = junction.indexOfSegment(parentNode.getWayId());
            
            int myHigh   = junction.indexOfSegment(getWayId());

            int prevLow  = parentJunction.indexOfSegment(parentNode.getWayId());

            // Without the leaving way at the next junction, lastIndex is left open toward the
            // street's end.
            if(prevLow == -1){
                prevLow = Integer.MAX_VALUE;
            }
            
            action.wayId     = parentNode.getWayId();
            action.prevIndex      = myLow;
            action.lastIndex      = prevLow;
            
            // Staying on the same way needs no announcement, whatever the junction looks like.
            if(getWayId() == parentNode.getWayId()){
                action.fileName  = "";
                action.actionCode     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }

            int nodeDegree = 0;

            Segment seg;
            short roadClass = 0;
            int    motorwayStarts     = 0;

            int bearing;
            // Steps through the junction's segments via getLink; each one adds to nodeDegree.
            for(seg = junction.firstSegment;
                seg != null;
                seg = seg.getLink(junction)){
                bearing  = seg.getBearing();

                // A segment that does not start here gets 180 added, so all bearings are taken
                // from the same end; 350 becomes 530 before normalizeDegrees.
                if(seg.startNode.key() != nodeId){
                    bearing += 180;
                    bearing = CacheFiles.normalizeDegrees(bearing);
                }
               
                nodeDegree++;
                // motorwayStarts records that a class-0 segment starts at this node; the class-0
                // rule below needs it.
                if(seg.street.roadClass == 0){
                    if(seg.startNode.key() == nodeId){
                        motorwayStarts = 1;
                    }
                }
                
                int index = seg.index;
                
                // initialize with arriving value
                if(seg.street.wayId == getWayId()){
                    // The arriving segment lies below this way's index for direction 1 and at or
                    // above it otherwise. When several segments match, the last one in ring order
                    // wins.
                    if(getDirection() == 1){
                        if(index < myHigh){
                            inSegment  = seg;
                            inBearing = bearing;
                        }
                    }
                    else{
                        if(index >= myHigh){
                            inSegment = seg;
                            inBearing = bearing;
                        }
                    }
                }
                
                // last departure value
                if(seg.street.wayId == parentNode.getWayId()){
                    // The leaving segment uses the opposite rule: at or above myLow for direction
                    // 1, below it otherwise.
                    if(parentNode.getDirection() == 1){
                        if(index >= myLow){
                            outSegment = seg;
                            outBearing = bearing; 
                        }
                    }
                    else{
                        if(index < myLow){
                            outSegment = seg;
                            outBearing = bearing;
                        }
                    }
                }
            }
            
            // With no arriving segment, this node is a dead end. With the parent field set, the
            // reverse trip counts as one more branch and the bearing toward the parent stands in.
            // At the route start, the bearing to nextPoint is used instead and roadClass becomes
            // -1.
            if(inSegment == null){
                // arrival at dead-end or turn dead end
                if(parent != null){
                    // departure at dead-end, 
                    // considered as staying on the same street
                    nodeDegree++;
                    inBearing = getPoint().bearingTo(this.parent.getPoint());
                    Street street;
                    if((street = manager.getStreet(parent.getWayId())) == null){
                        System.out.println("way not found in route calculation !!");
                    }
                    else{
                        roadClass = street.roadClass;
                    }
                }
                else{
                    // start at dead-end
                    inBearing  = getPoint().bearingTo(nextPoint);
                    roadClass = -1;
                }
            }
            else{
                roadClass = inSegment.street.roadClass;
            }
            
            
            // Without a leaving segment, the node is cached as silent.
            if(outSegment == null){
                System.out.println("Out segment missing - should not happen");
                action.fileName  = "";
                action.actionCode     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }
            
            if(inSegment != null){
                if(inSegment.index == 1){
                    if(inSegment.street.wayId == 7400373){
                        System.out.println("Determining action for leaving this node");
                    }
                }
            }

            // With two branches at most, the route simply continues, so nothing is said.
            if(nodeDegree <= 2){
                // no action where only two segments meet
                action.fileName  = "";
                action.actionCode     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }

            // Leaving a class-0 road for another class, where a class-0 segment starts here, gives
            // code 1.
            if(roadClass == 0 && outSegment.street.roadClass != 0 && motorwayStarts == 1){
                action.fileName = "MwExit.wav";
                action.advanceFile = "AhExit.wav";
                action.actionCode    = 1;
                compressedNodes.put(nodeId, action);
                return action;
            }
            
            if(nodeDegree <= 2){
                // no action where only two segments meet
                action.fileName  = "";
                action.actionCode     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }

            // Angle between the leaving and arriving bearings. Example: in 10, out 300 gives
            // 300-10-180 = 110, which the bands below put at code 5.
            int turnAngle = CacheFiles.normalizeDegrees(outBearing - inBearing - 180);

            // A leaving street with direction 1 gets code 10 before any angle test.
            if(outSegment.street.direction == 1){
                action.fileName  = "RbExit6.wav";
                action.actionCode     = 10;
                compressedNodes.put(nodeId, action);
                return action;
            }
            
           
            // Within 30 degrees of straight on (in 0, out 190 gives 10), the answer depends on
            // whether another usable branch is just as straight.
            if(turnAngle < 30 || turnAngle > 330){

                int otherTurn = 0;
                boolean differentAngle = false;
                
                for(seg = junction.firstSegment;
                    seg != null;
                    seg = seg.getLink(junction)){

                    // only other ways near straight on count, not the one the route leaves on
                    if(seg.accessPenalty < 0 || seg == outSegment){
                        continue;
                    }
                    bearing = seg.getBearing();
                    if(seg.startNode.key() != nodeId){
                        bearing = CacheFiles.normalizeDegrees(bearing + 180);
                    }

                    // The arriving segment has a bearing equal to inBearing, so its raw value is
                    // -180, half a turn away from straight on.
                    otherTurn = CacheFiles.normalizeDegrees(bearing - inBearing - 180);
                    if(otherTurn >= 30 && otherTurn <=330){
                        continue;
                    }
                    // keep left or right of this one
                    differentAngle = true;
                    break;
                }
                
                // With one straight branch only, the move is silent if the road class stays, and
                // code 8 otherwise.
                if(differentAngle == false){
                    if(roadClass == outSegment.street.roadClass){
                        // same road class, nothing to announce
                        action.fileName  = "";
                        action.actionCode     = 0;
                        compressedNodes.put(nodeId, action);
                        return action;
                    }
                    action.fileName  = "Straight.wav";
                    action.advanceFile  = "Straight.wav";
                    action.actionCode     = 8;
                    compressedNodes.put(nodeId, action);
                    return action;
                }
                else{
                    // The difference to the competing branch picks the side. turnAngle 350 against
                    // otherTurn 10 gives 340, above 180, so code 6; turnAngle 25 against 5 gives
                    // 20, so code 7.
                    if(CacheFiles.normalizeDegrees(turnAngle - otherTurn) > 180){
                        action.fileName  = "KeepRight.wav";
                        action.advanceFile  = "AhKeepRight.wav";
                        action.actionCode     = 6;
                        compressedNodes.put(nodeId, action);
                        return action;
                    }
                    else{
                        action.fileName  = "KeepLeft.wav";
                        action.advanceFile  = "AhKeepLeft.wav";
                        action.actionCode     = 7;
                        compressedNodes.put(nodeId, action);
                        return action;
                    }
                }
            }
            

            // The remaining angles fall into four bands: 270 to 359 gives code 2, 0 to 89 code 3,
            // 181 to 270 code 4 and 90 to 180 code 5.
            if(turnAngle >= 270 && turnAngle < 360){
                action.fileName  = "TurnRight.wav";
                action.advanceFile  = "AhRightTurn.wav";
                action.actionCode     = 2;
                compressedNodes.put(nodeId, action);
                return action;
            }
            if(turnAngle >=   0 && turnAngle <   90){
                action.fileName  = "TurnLeft.wav";
                action.advanceFile  = "AhLeftTurn.wav";
                action.actionCode     = 3;
                compressedNodes.put(nodeId, action);
                return action;
            }
            if(turnAngle >  180 && turnAngle <= 270){
                action.fileName  = "SharpRight.wav";
                action.advanceFile  = "AhRightTurn.wav";
                action.actionCode     = 4;
                compressedNodes.put(nodeId, action);
                return action;
            }
            if(turnAngle >= 90 && turnAngle <= 180){
                action.fileName  = "SharpLeft.wav";
                action.advanceFile  = "AhLeftTurn.wav";
                action.actionCode     = 5;
                compressedNodes.put(nodeId, action);
                return action;
            }
        }
        // Reached for a cached action, or when turnAngle fits no band; the action is returned
        // either way.
        System.out.println("No action inserted for this node !" + nodeId);
        return action;
    }
    

    /**
     * Appends one four-int edge to segments. A target above reverseBit loses the bit and negates
     * the way id, so direction travels in the sign: 8388708 becomes 100 with -wayId. Arrays grow
     * by exactly four. Lengths 8 and 12 are taken from pools 2 and 3 while the old array goes to
     * its own pool, larger arrays are allocated, and a first edge takes a length-4 array from pool
     * 1.
     */
    private void addSegment(final int target,
                            final int streetClass,
                            final int wayId,
                            final long nodeId){
        short capacity;
        
        int realTarget = target;
        int mapId    = wayId;
        if(target > reverseBit){
            // the segment is driven against the way's direction
            realTarget -= reverseBit;
            mapId = -wayId;
        }

       if(segments != null){
            int[] grown;
            
            // (capacity + 4) >> 2 is the new edge count. With 8 ints now it gives 3, so a 12-int
            // array comes from pool 3 and the old 8-int array goes to pool 2.
            if(((capacity = (short)segments.length) + 4 >> 2) < 4){
                if((grown = (int[])segmentPools[capacity + 4 >> 2].pop()) == null){
                    grown = new int[capacity + 4];
                }
                // return the old array to its pool
                segmentPools[capacity >> 2].push(segments);
            }
            else{
                grown = new int[capacity + 4];
            }
            // The old edges are copied to the front; the new edge fills the last four slots,
            // starting at the old length held in capacity.
            System.arraycopy(segments, 0, grown, 0, capacity);
            segments = grown;
        }
        else{
            
            segments = (int[])segmentPools[1].pop();
            if(segments == null){
                segments  = new int[4];
            }
            capacity = 0;
        }

        // cost in the low 23 bits, street class above
        segments[capacity++] = realTarget + (streetClass << 23);
        // The way id is stored with its sign; expandSegments copies it into signedWayId of the
        // node it reaches.
        segments[capacity++] = mapId;
        // The id is split at bit 31, so the low word is never negative and can be OR-ed back
        // without sign extension.
        segments[capacity++] = (int)(nodeId >> 31);
        segments[capacity++] = (int)(nodeId & 0x7fffffffL);

    }
    /**
     * x is everything above the low 26 bits of the packed id.
     */
    public final int getX(){
        return (int)(nodeId >> 26);
        
    }
    /**
     * y is the low 26 bits: id (5L << 26) + 9 gives x 5 and y 9.
     */
    public final int getY(){
        return (int)(nodeId & 0x3ffffffL);
    }

    /**
     * Street class of the edge that last improved this node, kept in the low six bits.
     */
    public final int getLevel(){
        return flags & 63;
    }
    
    /**
     * Drops the static search state. findRoute calls it on every exit and recreates what it needs
     * at its start, so between searches nodeMap, queue, the pools and nodePool are null. Nodes
     * already returned keep their parent links.
     */
    public final static void resetAll(){
        nodeMap = null;
        nodeTable.clear();
        queue = null;
        for(int i = 0; i< 4; i++){
            segmentPools[i] = null;
        }
        nodePool     = null;        
        ObjectStack.clearPool();
        closestNode  = null;
    }
   
      
   
    /**
     * Takes a node from nodePool or creates one. A reused node gets its marked bit, cost, parent,
     * refCount and segments reset. Its queued and level bits keep their old values, so each caller
     * sets the queued bit itself.
     */
    private static RouteNode obtainNode(){
        RouteNode node;
        if(( node = (RouteNode)nodePool.pop()) == null){
            // create new Node
            node = new RouteNode();
        }
        else{
            // reuse old node
            node.setMarked(false);
            node.cost       = Integer.MAX_VALUE;
            node.parent     = null;
            node.refCount   = 0;
            node.segments   = null;
        }
        return node;
    }
    /**
     * Creates the nodes and segments of a tile set. Nodes that are not yet
     * in the node table are created and registered there.
     */
    private static void loadTileNodes(final TileSet  set,
                                     final IntTree   tileSets){
        // Reads the tile from the start. The data is a list of class sections, each made of a
        // short class, a short byte length and its streets.
        set.tileData.setReadPosition(0);

        short  streetType;
        short  navLength;
        short  streetClass;
        short  innerLength;
        short  segIdx;
        short  nextIdx;

        int    sectionClass;
        int    sectionLength;
        int    compressedWayId;
        int    routeType;
        ByteBuffer byteBuffer;

        int    endPoint;
        int    endSegmentPosition;

        long   startId;
        long   endId;
        int    nodeOffset;
        int    length;
        
        Street street  = new Street();

       RouteNode lastFrom = null;
       RouteNode currentNode;
       RouteNode backNode;
       while(set.tileData.atEnd() == false){
            // streets are grouped by street class
            sectionClass      = set.tileData.readShort();
            sectionLength = set.tileData.readShort();
            endPoint = set.tileData.getReadPosition() + sectionLength;
            
            // A class with a non-positive factor in the current route mode is skipped whole, using
            // the section length.
            if(AppConfig.classFactors[AppConfig.routeMode][sectionClass] <= 0){
                // streets of this class are not shown, don't load them
                set.tileData.skipBytes(sectionLength);
                continue;
            }
            
            // looping each street in this class;
            while(set.tileData.getReadPosition() < endPoint){
                // Stops the whole tile when getLength reports fewer than 3.
                if(set.tileData.getLength() < 3){
                    return;
                }
                
                street.clear();

                compressedWayId         = set.tileData.readInt();
                streetClass             = (short)set.tileData.readUnsignedByte();
                streetType              = (short)set.tileData.readUnsignedByte();
                // Bit 0 of the type is the street direction. Types above 1 set routeType, which
                // can suppress reverse edges below.
                street.direction        = (byte)(streetType & 1);
                routeType               = (streetType > 1) ? 1 : 0;
                street.routeType        = (byte)routeType;

                innerLength           = set.tileData.readCompactShort();

                // A street without navigation data adds no edges. The exception is the preferred
                // way, whose first and last points get joined by a length-50 edge in each
                // direction.
                if((navLength = set.tileData.readCompactShort()) == 0){
                    if(compressedWayId == preferredWay){
                        // connect the first and the last point of the preferred way
                        byteBuffer = set.tileData.readBuffer(innerLength, null);
                        boolean first = true;
                        while(byteBuffer.atEnd() != true){

                            // A point record with index 255 carries an absolute position as two
                            // ints; any other holds a 24-bit offset inside this tile.
                            if((segIdx = byteBuffer.readCompactShort()) != 255){
                                nodeOffset = byteBuffer.readInt24();
                                startId  = MapPoint.pack(set.tileKey, nodeOffset);
                            }
                            else{
                                byteBuffer.readCompactShort();
                                startId  = (((long)byteBuffer.readInt() << 26) + byteBuffer.readInt());
                            }
                            if(first == true){
                                if((lastFrom = (RouteNode)nodeTable.get(startId)) == null){
                                    lastFrom         = obtainNode();
                                    lastFrom.nodeId  = startId;
                                    nodeTable.put(lastFrom.nodeId, lastFrom);
                                }
                                lastFrom.setQueued(true);
                            }
                            
                            // Only the point read last, when the buffer runs out, becomes the far
                            // end joined to lastFrom.
                            if(byteBuffer.atEnd()){
                                if((currentNode = (RouteNode)nodeTable.get(startId)) == null){
                                    currentNode         = obtainNode();
                                    currentNode.nodeId  = startId;
                                    nodeTable.put(currentNode.nodeId, currentNode);
                                }
                                currentNode.setQueued(true);
                                
                                lastFrom.addSegment(50, streetClass, compressedWayId, currentNode.nodeId);
                                currentNode.addSegment(50, streetClass, compressedWayId, lastFrom.nodeId);
                            }
                            first = false;
                        }
                        continue;
                    }
                    set.tileData.skipBytes(innerLength);
                    continue;
                }
                
                // Skips the geometry part; only the navigation part after it becomes edges.
                set.tileData.setReadPosition(set.tileData.getReadPosition() + innerLength);
                endSegmentPosition = set.tileData.getReadPosition() + navLength;

                while(set.tileData.getReadPosition() < endSegmentPosition){
                    // node coords always within current tileSet
                    nodeOffset = set.tileData.readInt24();
                    segIdx = set.tileData.readCompactShort();
                    startId  = MapPoint.pack(set.tileKey, nodeOffset);
                    
                    if((currentNode = (RouteNode)nodeTable.get(startId)) == null){
                        currentNode         = obtainNode();
                        currentNode.nodeId  = startId;
                        nodeTable.put(currentNode.nodeId, currentNode);
                    }
                    currentNode.setQueued(true);

                    // check type of coordinate
                    if((nextIdx = set.tileData.readCompactShort()) == 255){
                        short farIdx = set.tileData.readCompactShort();
                        length         = set.tileData.readInt24();
                        int farX       = set.tileData.readInt();
                        int farY       = set.tileData.readInt();
                        // When restrictions apply to a routeType street, a far edge with segIdx
                        // above farIdx is not added at all.
                        if(segIdx > farIdx &&
                           !AppConfig.ignoreRestrictions[AppConfig.routeMode] &&
                           street.routeType != 0){
                            continue;
                        }
                        endId = TileMath.combineKey(farX, farY);
                        if((backNode = (RouteNode)nodeTable.get(endId)) == null){
                            int tileIndex;
                            // The edge is dropped whenever nodeMap already records the far node's
                            // tile key. Otherwise a node with the queued bit clear is created, so
                            // findRoute loads its tile when it settles that node.
                            if((tileIndex = TileMath.tileKeyOf(endId)) > set.tileKey &&
                                tileSets.get(tileIndex) == null &&
                                nodeMap.get(tileIndex) != null ||
                                nodeMap.get(tileIndex) != null){
                                // the tile set of the far node is already loaded
                                continue;
                            }
                            backNode = obtainNode();
                            backNode.setQueued(false);
                            backNode.nodeId = endId;
                            nodeTable.put(backNode.nodeId, backNode);
                        }
                    }
                    else{
                        length   = set.tileData.readInt24();
                        nodeOffset = set.tileData.readInt24();
                        endId    = MapPoint.pack(set.tileKey, nodeOffset);
                        if(endId == 2311468035178419L){
                            System.out.println("Found the wrong node");
                        }
                        if((backNode = (RouteNode)nodeTable.get(endId)) == null){
                            backNode         = obtainNode();
                            backNode.nodeId  = endId;
                            nodeTable.put(backNode.nodeId, backNode);
                        }
                        // A node inside this tile is marked as loaded, even if it was first
                        // created elsewhere with the bit clear.
                        backNode.setQueued(true);
                    }
                    currentNode.addSegment(length, streetClass, compressedWayId, backNode.nodeId);
                    // With restrictions on, a routeType street gets only the forward edge; in
                    // every other case the reverse edge follows.
                    if(routeType != 0 && !AppConfig.ignoreRestrictions[AppConfig.routeMode]){
                        continue;
                    }
                    // the way back carries the reverse flag
                    int reverseLength;
                    // The reverse edge toggles reverseBit: 120 becomes 8388728, and a length
                    // already carrying the bit loses it.
                    if(length > reverseBit){
                        reverseLength = length - reverseBit;
                    }
                    else{
                        reverseLength = length + reverseBit;
                    }
                    backNode.addSegment(reverseLength, streetClass, compressedWayId, currentNode.nodeId);
                }
            }
        }
      }          
          
    /**
     * Loads each tile key from tileSets, or from neighborKeys(point, 2048, null) when tileSets is
     * null, that nodeMap does not yet record. The missing keys are fetched in one fetchByTree
     * call, converted by loadTileNodes and then recorded in nodeMap.
     */
    private static void loadRegion(long point, IntTree tileSets){

        RecordIndex indexReader  = new RecordIndex();
        TileSet currentSet     = new TileSet();        
        IntTree          missingSets = new IntTree();
        
        if(tileSets == null){
            tileSets = MapPoint.neighborKeys(point, 2048, null);
        }
        
        Cursor iterator = tileSets.iterator();
        
        while(iterator.hasNext()){
            int index = ((Integer)iterator.next()).intValue();
            if(nodeMap.get(index) == null){
                //order tileSet load
                missingSets.put(index, new Integer(index));
            }
        }
        
        // tileSets is replaced by the fetched tile sets, which loadTileNodes then receives as its
        // second argument.
        tileSets = indexReader.fetchByTree(currentSet,
                                           AppConfig.getIndexFile(),
                                           missingSets,
                                           0,
                                           1,
                                           null);
        iterator = tileSets.iterator();

        while(iterator.hasNext()){
            currentSet = (TileSet)iterator.next();
            int tileKey = currentSet.tileKey;
            // Each key is recorded right after its nodes are built, so later tiles of the same
            // batch already see it in nodeMap.
            loadTileNodes(currentSet, tileSets);
            nodeMap.put(tileKey,"x");
        }    
    }
           
    
    /**
     * Loads the super tile containing point, once per search; findRoute calls it only in route
     * mode 0. Streets are read without class sections and only forward edges are added. A far end
     * in another super tile is dropped when that super tile is recorded, and otherwise created
     * with the queued bit clear.
     */
    private static void loadTile(long point){

        RecordIndex indexReader  = new RecordIndex(); 
        TileSet      currentTile = new TileSet();
        IntTree             bucketTiles = new IntTree();
        int superTileKey;
        superTileKey = TileMath.superTileKeyOf(point);
        if(nodeMap.get(superTileKey) != null){
            return;
        }
        nodeMap.put(superTileKey,"x");
        currentTile.isSuper = true;
        indexReader.readRecords(currentTile,
                                AppConfig.getIndexFile(),
                                superTileKey,
                                0,
                                superTileKey,
                                1024,
                                bucketTiles);
       
        Cursor tileIterator = bucketTiles.iterator();
        
        short streetType;
        short streetClass;
        int compressedWayId;
        short innerLength;
        short navLength;
        int length;
        long endId;
        long startId;
        // counts the streets read in this tile
        int streetNumber = 0;
        
        int endSegmentPosition;
        while(tileIterator.hasNext()){
            currentTile = (TileSet)tileIterator.next();
            currentTile.tileData.setReadPosition(0);

            Street street     = new Street();
            streetNumber      = 0;
            superTileKey   = currentTile.tileKey;

            // Tile origin from the key, taken as tx*1024 + ty with each part shifted by 16 bits:
            // key 3077 gives origin x 196608 and y 327680.
            int tileY = superTileKey;
            int tileX = (superTileKey >> 10);
            tileY     -=(tileX << 10);
            tileX      = (tileX << 16);
            tileY      = (tileY << 16);       

            while(currentTile.tileData.atEnd() == false &&
                  currentTile.tileData.getLength() >= 3){
                street.clear();
                compressedWayId   = currentTile.tileData.readInt();
                streetClass       = (short)currentTile.tileData.readUnsignedByte();

                streetType = (short)currentTile.tileData.readUnsignedByte();
                street.routeType =(byte)((streetType > 1)?1:0);
                if(currentTile.tileData.atEnd()){
                    continue;
                }
                innerLength = currentTile.tileData.readCompactShort();
                navLength = currentTile.tileData.readCompactShort();

                if(AppConfig.classFactors[AppConfig.routeMode][streetClass] <= 0){
                    // streets of this class are not shown, don't load them
                    currentTile.tileData.skipBytes(innerLength + navLength);
                    continue;
                }
                streetNumber++;
                
                // After the sixth loaded street, streets without navigation data skip their
                // geometry; either way they add no edges.
                if(navLength == 0 && streetNumber > 6){
                    currentTile.tileData.skipBytes(innerLength );
                    continue;
                }

                currentTile.tileData.setReadPosition(currentTile.tileData.getReadPosition() + innerLength);
                endSegmentPosition = currentTile.tileData.getReadPosition() + navLength;

                // Each entry holds a relative start x and y as shorts, a 24-bit length, and an
                // absolute end x and y as ints. The start id is (x << 26) + y.
                while(currentTile.tileData.getReadPosition() < endSegmentPosition){
                    RouteNode targetNode;
                    // the coordinates are stored relative to the tile origin
                    startId = ((long)(currentTile.tileData.readShort() + tileX) << 26) + (currentTile.tileData.readShort() + tileY);
                    if((targetNode = (RouteNode)nodeTable.get(startId)) == null){
                        targetNode        = obtainNode();
                        targetNode.nodeId = startId;
                        nodeTable.put(targetNode.nodeId, targetNode);
                    }
                    targetNode.setQueued(true);
                    
                    length  = currentTile.tileData.readInt24();
                    endId     = TileMath.combineKey(currentTile.tileData.readInt(), currentTile.tileData.readInt());

                    // check if target is in map or in the neighbourhood
                    RouteNode endNode = (RouteNode)nodeTable.get(endId);
                    if(endNode == null){
                        int endSuperTile = TileMath.superTileKeyOf(endId);
                        // An end in another super tile gets a node with the queued bit clear, so
                        // findRoute loads that tile on settling it. If that super tile is already
                        // recorded, the edge is skipped instead.
                        if(endSuperTile != superTileKey){
                            // a tile outside the current one
                            if(nodeMap.get(endSuperTile) != null){
                                continue;
                            }
                            endNode   = obtainNode();
                            endNode.setQueued(false);
                        }
                        else{
                            endNode   = obtainNode();
                            endNode.setQueued(true);
                        }
                        endNode.nodeId  = endId;
                        nodeTable.put(endNode.nodeId, endNode);
                    }
                 
                    // Only this one direction is added here, unlike loadTileNodes.
                    targetNode.addSegment(length, streetClass, compressedWayId, endNode.nodeId);
                }
            }
        }
    }

   

    /**
     * Target and start grid coordinates of the current search; targetX and targetY feed every
     * estimateCost call.
     */
    private static int targetX;
    private static int targetY;
    private static int startX;
    private static int startY;
    
    // how far a node has to be away until our current worst distance to be considered for removal
    private static int pruneMargin;
    // the estimate at the last pruning of far nodes
    private static int pruneBound;
    
    /**
     * Scaled Manhattan distance to the target: dx 100 and dy 60 with mode factor 16 give (160*16)
     * >> 4 = 160. When a node is passed and beats bestEstimate, it becomes closestNode and gains a
     * reference. The previous holder loses one and is released if that leaves it settled and
     * unreferenced.
     */
    private static int estimateCost(int x, int y, RouteNode node){
        int dx = targetX - x;
        if(dx < 0){
            dx = -dx;
        }
        int dy = targetY - y;
        if(dy < 0){
            dy = -dy;
        }
        // manhattan distance, scaled by the factor of the route mode and divided by 16
        int cost = ((dx+dy) * AppConfig.modeFactors[AppConfig.routeMode])>>4;
        if(cost < bestEstimate){
            // remember the node closest to the target
            if(node != null){
                bestEstimate = cost;
                if(closestNode != null){
                    closestNode.refCount--;
                    if(closestNode.refCount == 0){
                        if(closestNode.isMarked() == true){
                            closestNode.release();
                        }
                    }
                }
                closestNode  = node;
                closestNode.refCount++;
            }
        }
        return cost;
    }
    /**
     * Lowest estimate seen for a node passed to estimateCost; reset to Integer.MAX_VALUE for each
     * search.
     */
    public static int bestEstimate;
    // permanent storage of the best found achievement
    private static RouteNode closestNode;
    
    /**
     * Flag on a stored edge length that marks travel against the way; addSegment turns it into a
     * negative way id.
     */
    private static final int reverseBit   = 1<<23;
    public  static int startEstimate  = 0;
    private static long destKey;
    private static long originKey;
    /**
     * Way id whose edges stop the search early in expandSegments. A value of -1 in findRoute also
     * means the target node must exist in nodeTable.
     */
    private static int preferredWay = -1;
    /**
     * Node at which expandSegments asked the search to stop; findRoute returns it as the result.
     */
    private static RouteNode interruptNode = null;
    /**
     * Pool k holds spare segment arrays of length 4k; only pools 1 to 3 are used.
     */
    private static ObjectStack[] segmentPools = new ObjectStack[4];
    private static ObjectStack nodePool = new ObjectStack();
    private static int removedCount  = 0;
    /**
     * Metres per grid unit as a fixed-point value: the circumference divided by 67108864, which is
     * 2 to the 26th, the width of the low coordinate field.
     */
    private static final long metersPerUnit;
    static{
        long circum;
        // circumference of a sphere with the given diameter
        circum = FixedMath.multiply(FixedMath.fromInt(12742000L), FixedMath.PI);
        // divide it by the number of grid units for that circumference
        metersPerUnit = FixedMath.divide(circum, FixedMath.fromInt(67108864L));
    }

    /**
     * Searches from startPoint toward endPoint. It returns the last node of a parent chain back to
     * the start, or null with RouteCalculator.host.errorCode set. Each pass settles the queue's
     * first entry, loads its tile if needed, relaxes its edges and frees its segments. The search
     * ends at the end point, at a preferred-way node, or when the frontier strays far from the
     * closest node. Without a route, the closest node is returned if its estimate came to 40000 or
     * less. Chain costs are then reduced to travelled distance, and resetAll always runs.
     */
    public static RouteNode findRoute(long startPoint, long endPoint, int prefWay){
        RouteNode result = null;
        try{
            int settledCount = 0;
            
            destKey                  = TileMath.tileKeyOf(endPoint) >> 3 << 3;
            originKey                = TileMath.tileKeyOf(startPoint) >> 3 << 3;
            preferredWay = prefWay;
           
            nodeMap     = new IntTree();
            nodeTable   = new LongHashTable();
            queue       = new IntTreeMap();
            
            if(RecordIndex.count == 0){
                new RecordIndex();
                TileSet currentTile = new TileSet();
                currentTile.isSuper   = true;
                RecordIndex.loadKeys(currentTile, AppConfig.getIndexFile(), 0);
            }
            
            nodePool = new ObjectStack();
            for (int i = 0; i < 4; i++) {
                segmentPools[i] = new ObjectStack();
            }
            
            IntTree tracks;
            // The regions around both end points are merged into one key tree and loaded before
            // the search starts.
            tracks = MapPoint.neighborKeys(endPoint, 2048, MapPoint.neighborKeys(startPoint, 2048, new IntTree()));
            loadRegion(-1L, tracks);
            
            // Route mode 0 also loads the start's super tile through loadTile.
            if(AppConfig.routeMode == 0){
                loadTile(startPoint);
            }
            interruptNode = null;
            RouteNode startNode;
            // The start must already be a loaded node; otherwise the result is error 5 and null.
            if((startNode = (RouteNode)nodeTable.get(startPoint)) == null){
                RouteCalculator.host.errorCode = 5;
                System.out.println("Could not find starting node in memory"+
                                   " - problem with tile loader ? crashing soon");
                resetAll();
                return null;
            }
           
            startX       = startNode.getX();
            startY       = startNode.getY();

            // Without a preferred way, the end node must be loaded (error 6 otherwise). With one,
            // the target comes straight from the packed end point and need not exist.
            if(prefWay == -1){
                RouteNode targetNode;
                if((targetNode = (RouteNode)nodeTable.get(endPoint)) == null){
                    RouteCalculator.host.errorCode = 6;
                    resetAll();
                    return null;
                }
                targetX = targetNode.getX();
                targetY = targetNode.getY();
            }
            else{
                targetX = (int)(endPoint >> 26);
                targetY = (int)(endPoint - ((long)targetX << 26));
            }
            bestEstimate    = Integer.MAX_VALUE;
            closestNode     = null;
            // This call also makes the start node closestNode, giving it one reference; the
            // increment below adds a second.
            pruneBound      = startEstimate = estimateCost(startX, startY, startNode);
            // pruneMargin is the estimate for 30000 grid units; with mode factor 16 it is 30000.
            pruneMargin     = estimateCost(targetX + 30000, targetY, null);
            startNode.cost  = estimateCost(startNode.getX(), startNode.getY(), null) << 8;
            startNode.refCount++;
            queue.put(startNode.cost, startNode);

            Stopwatch watch = new Stopwatch("Route Calculation");
            watch.start();
            RouteNode currentNode;
            // The settled node is removed by its cost key only at the end of its pass.
            while((currentNode = (RouteNode)queue.firstValue()) != null){
                if(currentNode.isMarked()){
                    System.out.println("Settled node found in priority queue !" + currentNode.nodeId);
                }
                // stop when the search moves too far away from the closest node found
                if(bestEstimate < 30000){
                    // Early stop once the closest node's estimate is below 30000. If the current
                    // node's estimate exceeds 500 times bestEstimate and only the closestNode
                    // reference keeps that node alive, it is returned. With bestEstimate 20, that
                    // happens above 10000.
                    int estim = estimateCost(currentNode.getX(),
                                             currentNode.getY(),
                                             null);
                    if( estim > bestEstimate*500 &&
                        closestNode.refCount == 1){

                        System.out.println( "Breaking on Manhatten distance : next distance : "
                                            + estim +
                                            " minManhattan : " + bestEstimate +
                                            " Point : " + closestNode.nodeId );
                        
                        result = closestNode;
                        break;
                    }
                }
                
                settledCount++;
                    
                // Reaching the end point's exact id ends the search with this node.
                if(currentNode.nodeId == endPoint){
                    result = currentNode;
                    break;
                }
                if(interruptNode != null){
                    result = interruptNode;
                    break;
                }
                
                // flags is negative exactly when the queued bit is set. When the bit is clear, the
                // node's tile or region is loaded now, which can add edges to it before expansion.
                boolean queued     = currentNode.flags < 0;
               
                if(queued == false){
                    if(AppConfig.routeMode == 0){
                        loadTile(currentNode.nodeId);
                    }
                    else{
                        loadRegion(currentNode.nodeId,  null);
                    }
                    currentNode.setQueued(true);
                }
               
                // Marked nodes are settled: expandSegments skips them as targets, and release and
                // estimateCost free them once they are unreferenced.
                currentNode.setMarked(true);
               
                if(AppConfig.debug){
                    int tileX = currentNode.getX();
                    int tileY = currentNode.getY();
                    // write out a KML placemark for this point
                    System.out.println("<Placemark>");
                    long xParent = -1L;
                    if(currentNode.parent != null){
                        xParent = currentNode.parent.nodeId;
                    }
                    long estim = estimateCost(currentNode.getX(),
                                              currentNode.getY(),
                                              currentNode);
                   
                    System.out.println("<name>" + currentNode.nodeId + ":" +
                                       tileX + "," + tileY +
                                       ",sd:" + ((currentNode.cost >> 8) - estim) +"md " + estim +
                                       ";pre" + xParent +
                                       "; pre way : " + currentNode.getWayId() + 
                                       " " + currentNode.getDirection() + "</name>");

                    if(currentNode.isMarked()){
                        System.out.println("<styleUrl>#msn_ylw-pushpin_copy8</styleUrl>");
                    }
                    else{
                        System.out.println("<styleUrl>#msn_red-pushpin_copy0</styleUrl>");
                    }
                    System.out.println("<Point>");
                    System.out.println("<coordinates>" + 
                                       FixedMath.format(TileMath.fromGridX((long)currentNode.getX(), 26)) +
                                       "," + FixedMath.format(TileMath.fromGridY(currentNode.getY(), 26)) +
                                       ",0</coordinates>");
                    System.out.println("</Point>");
                    System.out.println("</Placemark>");
                }
               
                // A node without edges is released at once. Otherwise its edge array goes back to
                // the pool after expansion, and the node is released if no neighbour took it as
                // parent.
                if(currentNode.segments == null){
                    currentNode.release();
                }
                else{
                    currentNode.expandSegments();
                    if(interruptNode != null){
                        result = interruptNode;
                        break;
                    }
                    if((currentNode.segments.length >> 2) < 4){
                        segmentPools[(currentNode.segments.length >> 2)].push(currentNode.segments);
                    }
                    currentNode.segments = null;
                    if(currentNode.refCount == 0){
                        // no successor refers to this node
                        currentNode.release();
                    }
                }
                // The node may already be released here; release leaves cost untouched, so the key
                // still matches.
                queue.remove(currentNode.cost);
            }
            watch.stop();
           
            if(AppConfig.debug){
                Log.log("Calculation done, settled : " + settledCount);
            }

            // a released closest node (start without usable edge) is no route either
            if(result == null && (bestEstimate > 40000 || closestNode.nodeId == -1L)){
                // No usable result: fewer than 30 settled nodes gives error 2, more gives error 4.
                if(settledCount < 30){
                    RouteCalculator.host.errorCode = 2;
                }
                else{
                    RouteCalculator.host.errorCode = 4;
                }
            }
            else if (result == null){
                result = closestNode;
            }
            
            RouteNode routeNode = result;
            while(routeNode!=null){
                // Turns each shifted search key back into travelled cost: key 1030 << 8 with
                // estimate 380 gives 650.
                routeNode.cost = (routeNode.cost >> 8) - estimateCost(routeNode.getX(), routeNode.getY(), null);
                routeNode      = routeNode.parent;
            }
            return result;
        }
        catch(Exception e){
            if(AppConfig.debug){
                Log.log("Exception in route calculation for : " + startPoint + " to " + endPoint);
            }
            // Any exception sets error 9 and returns whatever result held at that point, possibly
            // null.
            RouteCalculator.host.errorCode = 9;
            e.printStackTrace();
            return result;
        }
        finally{
            resetAll();
        }
    }

    /**
     * Frees a node: it leaves nodeTable, goes back to nodePool, and drops its reference on its
     * parent. The parent is freed in turn when that leaves it settled and unreferenced, so dead
     * branches are freed up the chain.
     */
    private final void release(){
        if(refCount != 0){
            System.out.println("Removing node with predecessor count != 0 !!" + nodeId);
        }
        removedCount++;
        RouteNode parentNode = this.parent;
        this.parent  = null;
        
        nodeTable.remove(nodeId);
        nodePool.push(this);
        // nodeId -1 lets findRoute tell a freed closestNode from a live one.
        nodeId       = -1L;
        if(parentNode != null){
            parentNode.refCount--;
            if(parentNode.refCount == 0){
                if(parentNode.isMarked() == true){
                    parentNode.release();
                }
            }
        }
    }
    /**
     * Number of nodes whose parent is this one, plus one while it is closestNode; held in a byte,
     * so its range is -128 to 127.
     */
    private byte refCount = 0;
    /**
     * Relaxes the edges of this settled node. Once its estimate has dropped more than pruneMargin
     * below pruneBound, every never-reached node estimated more than pruneMargin beyond pruneBound
     * is first freed with its edges. Each edge length is scaled by class and mode factors. A
     * neighbour is updated only if travelled cost plus its own estimate beats its current key. An
     * edge on preferredWay sets interruptNode.
     */
    private void expandSegments(){
        
        int estimate;
        int i = 0;
        // Example: pruneBound 90000 and pruneMargin 30000. Pruning starts at an estimate below
        // 60000, frees untouched nodes estimated above 120000, and moves pruneBound to that
        // estimate.
        if((estimate = estimateCost(getX(), getY(), this)) < (pruneBound - pruneMargin)){
            int count = 0;
            
            for(int k = 0; k < nodeTable.capacity; k++){
                if(nodeTable.table[k]== null){
                    continue;
                }
                RouteNode farNode = (RouteNode)nodeTable.table[k];
                // only touched nodes have a cost
                if(farNode.cost  != Integer.MAX_VALUE){
                    continue;
                }
                if(estimateCost(farNode.getX(),farNode.getY(),null) > 
                   pruneBound + pruneMargin){
                    if(farNode.segments != null){
                        if((farNode.segments.length >> 2) < 4){
                            segmentPools[(farNode.segments.length >> 2)].push(farNode.segments);
                        }
                        farNode.segments = null;
                    }
                    farNode.release();                    
                    count++;
                }
            }

            System.gc();
            if(AppConfig.debug){
                Log.log("Removed far nodes : " + count);
            }
            pruneBound = estimate;
        }
        

        int baseCost;
        int cost;
        RouteNode nextNode;
        
        if(segments == null){
            System.out.println("node without segments : " + nodeId);
            return;
        }
       
        while(i < segments.length){

           // the lowest byte cannot be the sign bit
            nextNode   = (RouteNode)nodeTable.get((((long)segments[i+2]) << 31) | segments[i+3]);
            // An edge on the preferred way, in either direction, ends the search. It ends at this
            // node if the far node is missing or settled. Otherwise it ends at the far node, and
            // the loop returns right after relaxing it.
            if(segments[i + 1] == preferredWay ||
               -segments[i + 1] == preferredWay){
               if(nextNode == null){
                   interruptNode = this;
                   return;
               }
               else if(nextNode.isMarked()){
                   interruptNode = this;
                   return;
               }
               else{
                   interruptNode = nextNode;
               }
            }

            i+=4;
            if(nextNode == null){
                continue;
            }
            if(nextNode.isMarked() == true){
                continue;
            }

            // The low 23 bits are the length; the street class sits above it and is read with a
            // signed shift.
            baseCost = segments[i-4] & 0x007fffff;

            short streetClass = (short)(segments[i-4] >> 23);
            int levelCost;
            
            // Example for mode 0: length 100, class cost 2 and class factor 3 give 600; only
            // levelCost >> 8 is added, so this edge adds 2.
            if(AppConfig.routeMode == 0){
                levelCost = baseCost * AppConfig.classCosts[streetClass] * AppConfig.classFactors[AppConfig.routeMode][streetClass];
            }
            else{
                levelCost = (baseCost * AppConfig.classFactors[AppConfig.routeMode][streetClass]);
                levelCost = levelCost * AppConfig.modeFactors[AppConfig.routeMode];
            }
            
            // this.cost >> 8 is this node's key, travelled cost plus estimate; the estimate is
            // subtracted next, leaving travelled cost plus the edge.
            cost    = (this.cost>>8) + (levelCost>>8);

            // the /less/ we have already traveled, the lower this value will be
            int remaining  = cost - estimate;

            // Example: key 1000, estimate 400 and edge 50 give remaining 650. A neighbour
            // estimated at 380 gets 1030, kept only if below its current key >> 8, which is
            // 8388607 for an unreached node.
            baseCost = remaining + estimateCost(nextNode.getX(), nextNode.getY(), null);
            
            if((baseCost) >= (nextNode.cost >> 8)){
                // no improvement
                continue;
            }

            // A neighbour that already has this node as parent is left alone, unless it is the
            // preferred-way stop.
            if(nextNode.parent == this &&   nextNode!=interruptNode){
                continue;
            }

            // we are better placed than whatever came before us..            
            refCount++;
            // Moving the neighbour to this parent takes a reference from its old parent, which is
            // freed if that leaves it settled and unreferenced.
            if(nextNode.parent != null){
                RouteNode past = nextNode.parent;
                nextNode.parent   = this;
                past.refCount--;
                if(past.refCount == 0){
                    if(past.isMarked() == true){
                        past.release();
                    }
                }
            }
            else{
                nextNode.parent   = this;
            }
            // A reached neighbour is first taken out under its old key, then reinserted under the
            // new one.
            if(nextNode.cost != Integer.MAX_VALUE){
                queue.remove(nextNode.cost);
            }
            // cost comes with an added precision of x.8
            nextNode.cost    = baseCost << 8;
            
            queue.putChecked(nextNode.cost, nextNode);
            // signed, in case way is driven backwards 
            nextNode.signedWayId  = segments[i-3];
            // Keeps the marked and queued bits, and stores the edge's street class as the level.
            nextNode.flags      = (byte)((nextNode.flags & 192) | (streetClass & 63));
           
            // Returning here leaves the remaining edges unrelaxed; findRoute returns interruptNode
            // next.
            if(nextNode == interruptNode){
                return;
            }
            if(this == interruptNode){
                return;
            }
        }
    }


    /**
     * Bit 6 (value 64) is the settled flag; clearing it uses mask 191.
     */
    private void setMarked(boolean set){
        if(set){
            flags |= 64;
        }
        else{
            flags &= 255 - 64;
        }
    }
   
    private boolean isMarked(){
        if((flags & 64) > 0){
            return true;
        }
        return false;
    }
    /**
     * The queued flag is bit 7, the byte's sign, changed by subtracting or adding 128 only when
     * its state differs: flags 5 becomes -123 and then 5 again.
     */
    private void setQueued(boolean set){
        if(set){
            if(flags >= 0){
                // set queued bit
                flags -= 128;
            }
        }
        else{
            if(flags < 0){
                // clear queued bit
                flags += 128;
            }
        }
    }
}
