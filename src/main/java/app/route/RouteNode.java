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
    private static IntTree  nodeMap  = new IntTree();
    private static LongHashTable nodeTable = new LongHashTable();
    // nodes not yet taken care of
    private static IntTreeMap queue;
    
    private int[]       segments;
    private byte        flags         = 0;  //bit 0-5 level , bit 6 marked, bit 7 queued
    public  long        nodeId;
    public  int         cost          = Integer.MAX_VALUE;
    public RouteNode parent = null;
    
    
    //signed version
    private int signedWayId;
    public final void exportTo(MapProjection proj) {
        proj.mapX = getTileX();
        proj.mapY = getTileY();
    }
    
    public final long getNodeId(){
        return nodeId;
    }
    public final RouteNode loadParent(LongTree nodes){
        return (RouteNode)nodes.get(nodeId);
    }
    private int getWayId(){
        if(signedWayId > 0){
            return signedWayId;
        }
        else{
            return -signedWayId;
        }
    }
    private int getDirection(){
        if(signedWayId > 0){
            return 1;
        }
        else{
            return 0;
        }
    }


    public final void fixCosts(LongTree nodes){
        int baseCost      = 0;
        int prevOuterWay  = -1;
        int prevOuterDir  = -1;
        RouteNode lastValley = null;
        RouteNode current = this;
        
        while(current != null){
            
            current.cost -= baseCost;
            
            if(current.getWayId() != prevOuterWay){
                prevOuterWay = current.getWayId();
                prevOuterDir = current.getDirection();
                lastValley   = current;
            }
            else{                
                if(prevOuterDir!=current.getDirection()){
                    // changed direction possible in extension to 
                    // loop starting at the last valley 
                    if(current.cost - current.parent.cost < 
                            current.parent.cost - lastValley.cost){
                        // in this case the previous valley is the best route
                        baseCost += 2*(current.cost - current.parent.cost);
                        current.cost = current.cost - 2*(current.cost - current.parent.cost);
                        current.signedWayId  = -current.signedWayId;
                        current.parent = lastValley;
                        // dont change the previous outer way, direction or valley
                    }
                    else{
                        // in this case the turn around point is the best point to 
                        // reverse the loop
                        baseCost    += 2*(current.parent.cost - lastValley.cost);
                        current.cost = current.cost - 2*(current.parent.cost - lastValley.cost);
                        current.parent = lastValley;
                    }
                }
            }
            
            current = current.loadParent(nodes);
        }
    }
    
    public final void markSegmentActions(final LongTree compressedNodes,
                                         final TileManager streetMap,
                                         final boolean cut,
                                         final MapPoint firstNode,
                                         final int toWayId,                                        
                                         final int toDirection,
                                         final LongTree nodes        ){
       ExitAnnouncer action;
       int nodeCount;
       int wayId;
       int exitIndex;
       int lastExitIndex;
       Street street;
       int target;
       RouteNode current = this;
       RouteNode targetNode = null;
       RouteNode nextNode = null;
       Segment segment = null;
       while(current!=null){
           targetNode   = current;
           action       = current.getAction(compressedNodes);
           nextNode     = current.loadParent(nodes);
           if(action == null){
               System.out.println("Could not retrieve action node for : " +current.nodeId + " !!");
               current = current.parent;
               continue;
           }

           nodeCount   = action.count;
           if(nodeCount == 9){
               current = current.parent;
               continue;
           }

           exitIndex     = action.prevIndex;
           lastExitIndex = action.lastIndex;
           wayId         = action.routeIndex;
           boolean turn;
           target = 0;
           if(exitIndex < lastExitIndex){
               turn = true;
           }
           else{
               turn = false;
           }
           if((street = streetMap.getStreet(wayId)) == null){
               current = current.parent;
               continue;
           }
           if(street.direction != 0 && turn == false){
               // turn around in one-way 
               turn  = true;
               // the marked index range wraps around the end of the street
               target = 1;
           }
           segment = street.firstSegment;
           while(segment != null){
               if(turn == true){
                   if(((target == 0          && segment.index >= exitIndex && segment.index < lastExitIndex) ||
                       (target != 0          && (segment.index >= exitIndex      || segment.index < lastExitIndex))) == true){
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

       if(prevNode != null){
           prevNodeExitIndex = prevNode.indexOfSegment(toWayId);
       }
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

    
    public final ExitAnnouncer getAction(LongTree compressedNodes){
       return (ExitAnnouncer)compressedNodes.get(nodeId);
    }
    public final MapPoint getPoint(){
        return new MapPoint(nodeId);
    }

    public final ExitAnnouncer computeAction(LongTree    compressedNodes,
                                             TileManager manager,
                                             LongTree    nodes,
                                             MapPoint    nextPoint){
       
        MapPoint  tile;
        MapPoint  prevTile;
        ExitAnnouncer action     = null;
        action           = (ExitAnnouncer)compressedNodes.get(nodeId);
        int    inSpeed  = -1;
        int    outSpeed = -1;
        Segment inNode  = null;
        Segment outNode = null;
        if(action == null){
            action           = new ExitAnnouncer();
            action.exitIndex = cost;
            action.route     = this;
            RouteNode parentNode;
            if((parentNode = loadParent(nodes)) == null){
                action.fileName  = "Arrive.wav";
                action.lastFile  = "";
                action.count     = 9;
                compressedNodes.put(nodeId, action);
                return action;
            }
            tile     = manager.getNode(nodeId);
            prevTile = manager.getNode(parentNode.nodeId);
            if(tile == null || prevTile == null){
                System.out.println("Could not retrieve point !!");
                return action;
            }
            
            int myLow    = tile.indexOfSegment(parentNode.getWayId());
            
            int myHigh   = tile.indexOfSegment(getWayId());

            int prevLow  = prevTile.indexOfSegment(parentNode.getWayId());

            if(prevLow == -1){
                prevLow = Integer.MAX_VALUE;
            }
            
            action.routeIndex     = parentNode.getWayId();
            action.prevIndex      = myLow;
            action.lastIndex      = prevLow;
            
            if(getWayId() == parentNode.getWayId()){
                action.fileName  = "";
                action.count     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }

            int nodeDegree = 0;

            Segment node;
            short roadClass = 0;
            int    toll     = 0;

            int curSpeed;
            for(node = tile.firstSegment;
                node != null;
                node = node.getLink(tile)){
                curSpeed  = node.getBearing();

                if(node.startNode.key() != nodeId){
                    curSpeed += 180;
                    curSpeed = CacheFiles.normalizeDegrees(curSpeed);
                }
               
                nodeDegree++;
                if(node.street.roadClass == 0){
                    if(node.startNode.key() == nodeId){
                        toll = 1;
                    }
                }
                
                int index = node.index;
                
                // initialize with arriving value
                if(node.street.wayId == getWayId()){
                    if(getDirection() == 1){
                        if(index < myHigh){
                            inNode  = node;
                            inSpeed = curSpeed;
                        }
                    }
                    else{
                        if(index >= myHigh){
                            inNode = node;
                            inSpeed = curSpeed;
                        }
                    }
                }
                
                // last departure value
                if(node.street.wayId == parentNode.getWayId()){
                    if(parentNode.getDirection() == 1){
                        if(index >= myLow){
                            outNode = node;
                            outSpeed = curSpeed; 
                        }
                    }
                    else{
                        if(index < myLow){
                            outNode = node;
                            outSpeed = curSpeed;
                        }
                    }
                }
            }
            
            if(inNode == null){
                // arrival at dead-end or turn dead end
                if(parent != null){
                    // departure at dead-end, 
                    // considered as staying on the same street
                    nodeDegree++;
                    inSpeed = getPoint().bearingTo(this.parent.getPoint());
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
                    inSpeed  = getPoint().bearingTo(nextPoint);
                    roadClass = -1;
                }
            }
            else{
                roadClass = inNode.street.roadClass;
            }
            
            
            if(outNode == null){
                System.out.println("Out segment missing - should not happen");
                action.fileName  = "";
                action.count     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }
            
            if(inNode != null){
                if(inNode.index == 1){
                    if(inNode.street.wayId == 7400373){
                        System.out.println("Determining action for leaving this node");
                    }
                }
            }

            if(nodeDegree <= 2){
                // no action where only two segments meet
                action.fileName  = "";
                action.count     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }

            if(roadClass == 0 && outNode.street.roadClass != 0 && toll == 1){
                action.fileName = "MwExit.wav";
                action.lastFile = "AhExit.wav";
                action.count    = 1;
                compressedNodes.put(nodeId, action);
                return action;
            }
            
            if(nodeDegree <= 2){
                // no action where only two segments meet
                action.fileName  = "";
                action.count     = 0;
                compressedNodes.put(nodeId, action);
                return action;
            }

            int distance = CacheFiles.normalizeDegrees(outSpeed - inSpeed - 180);

            if(outNode.street.direction == 1){
                action.fileName  = "RbExit6.wav";
                action.count     = 10;
                compressedNodes.put(nodeId, action);
                return action;
            }
            
           
            if(distance < 30 || distance > 330){

                int curEntry = 0;
                boolean differentAngle = false;
                
                for(node = tile.firstSegment;
                    node != null;
                    node = node.getLink(tile)){

                    // only other ways near straight on count, not the one the route leaves on
                    if(node.accessPenalty < 0 || node == outNode){
                        continue;
                    }
                    curSpeed = node.getBearing();
                    if(node.startNode.key() != nodeId){
                        curSpeed = CacheFiles.normalizeDegrees(curSpeed + 180);
                    }

                    curEntry = CacheFiles.normalizeDegrees(curSpeed - inSpeed - 180);
                    if(curEntry >= 30 && curEntry <=330){
                        continue;
                    }
                    // keep left or right of this one
                    differentAngle = true;
                    break;
                }
                
                if(differentAngle == false){
                    if(roadClass == outNode.street.roadClass){
                        // same road class, nothing to announce
                        action.fileName  = "";
                        action.count     = 0;
                        compressedNodes.put(nodeId, action);
                        return action;
                    }
                    action.fileName  = "Straight.wav";
                    action.lastFile  = "Straight.wav";
                    action.count     = 8;
                    compressedNodes.put(nodeId, action);
                    return action;
                }
                else{
                    if(CacheFiles.normalizeDegrees(distance - curEntry) > 180){
                        action.fileName  = "KeepRight.wav";
                        action.lastFile  = "AhKeepRight.wav";
                        action.count     = 6;
                        compressedNodes.put(nodeId, action);
                        return action;
                    }
                    else{
                        action.fileName  = "KeepLeft.wav";
                        action.lastFile  = "AhKeepLeft.wav";
                        action.count     = 7;
                        compressedNodes.put(nodeId, action);
                        return action;
                    }
                }
            }
            

            if(distance >= 270 && distance < 360){
                action.fileName  = "TurnRight.wav";
                action.lastFile  = "AhRightTurn.wav";
                action.count     = 2;
                compressedNodes.put(nodeId, action);
                return action;
            }
            if(distance >=   0 && distance <   90){
                action.fileName  = "TurnLeft.wav";
                action.lastFile  = "AhLeftTurn.wav";
                action.count     = 3;
                compressedNodes.put(nodeId, action);
                return action;
            }
            if(distance >  180 && distance <= 270){
                action.fileName  = "SharpRight.wav";
                action.lastFile  = "AhRightTurn.wav";
                action.count     = 4;
                compressedNodes.put(nodeId, action);
                return action;
            }
            if(distance >= 90 && distance <= 180){
                action.fileName  = "SharpLeft.wav";
                action.lastFile  = "AhLeftTurn.wav";
                action.count     = 5;
                compressedNodes.put(nodeId, action);
                return action;
            }
        }
        System.out.println("No action inserted for this node !" + nodeId);
        return action;
    }
    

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
        segments[capacity++] = mapId;
        segments[capacity++] = (int)(nodeId >> 31);
        segments[capacity++] = (int)(nodeId & 0x7fffffffL);

    }
    public final int getTileX(){
        return (int)(nodeId >> 26);
        
    }
    public final int getTileY(){
        return (int)(nodeId & 0x3ffffffL);
    }

    public final int getLevel(){
        return flags & 63;
    }
    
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
   
      
   
    private static RouteNode obtainNode(){
        RouteNode n2;
        if(( n2 = (RouteNode)nodePool.pop()) == null){
            // create new Node
            n2 = new RouteNode();
        }
        else{
            // reuse old node
            n2.setMarked(false);
            n2.cost       = Integer.MAX_VALUE;
            n2.parent     = null;
            n2.refCount   = 0;
            n2.segments   = null;
        }
        return n2;
    }
    /**
     * Creates the nodes and segments of a tile set. Nodes that are not yet
     * in the node table are created and registered there.
     */
    private static void loadTileNodes(final TileSet  set,
                                     final IntTree   tileSets){
        set.tileData.setReadPosition(0);

        short  streetType;
        short  streetCount;
        short  streetClass;
        short  segmentOffset;
        short  minLevel;
        short  targetLvl;

        int    sectionClass;
        int    sizeReservedClass;
        int    compressedWayId;
        int    routeType;
        ByteBuffer byteBuffer;

        int    endPoint;
        int    endSegmentPosition;

        long   startId;
        long   endId;
        int    midIndex;
        int    length;
        
        Street street  = new Street();

       RouteNode lastFrom = null;
       RouteNode currentNode;
       RouteNode backNode;
       while(set.tileData.atEnd() == false){
            // streets are grouped by street class
            sectionClass      = set.tileData.readShort();
            sizeReservedClass = set.tileData.readShort();
            endPoint = set.tileData.getReadPosition() + sizeReservedClass;
            
            if(AppConfig.classFactors[AppConfig.routeMode][sectionClass] <= 0){
                // streets of this class are not shown, don't load them
                set.tileData.skipBytes(sizeReservedClass);
                continue;
            }
            
            // looping each street in this class;
            while(set.tileData.getReadPosition() < endPoint){
                if(set.tileData.getLength() < 3){
                    return;
                }
                
                street.clear();

                compressedWayId         = set.tileData.readInt();
                streetClass             = (short)set.tileData.readUnsignedByte();
                streetType              = (short)set.tileData.readUnsignedByte();
                street.direction        = (byte)(streetType & 1);
                routeType               = (streetType > 1) ? 1 : 0;
                street.routeType        = (byte)routeType;

                segmentOffset           = set.tileData.readCompactShort();

                if((streetCount = set.tileData.readCompactShort()) == 0){
                    if(compressedWayId == preferredWay){
                        // connect the first and the last point of the preferred way
                        byteBuffer = set.tileData.readBuffer(segmentOffset, null);
                        boolean first = true;
                        while(byteBuffer.atEnd() != true){

                            if((minLevel = byteBuffer.readCompactShort()) != 255){
                                midIndex = byteBuffer.readInt24();
                                startId  = MapPoint.pack(set.tileKey, midIndex);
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
                    set.tileData.skipBytes(segmentOffset);
                    continue;
                }
                
                set.tileData.setReadPosition(set.tileData.getReadPosition() + segmentOffset);
                endSegmentPosition = set.tileData.getReadPosition() + streetCount;

                while(set.tileData.getReadPosition() < endSegmentPosition){
                    // node coords always within current tileSet
                    midIndex = set.tileData.readInt24();
                    minLevel = set.tileData.readCompactShort();
                    startId  = MapPoint.pack(set.tileKey, midIndex);
                    
                    if((currentNode = (RouteNode)nodeTable.get(startId)) == null){
                        currentNode         = obtainNode();
                        currentNode.nodeId  = startId;
                        nodeTable.put(currentNode.nodeId, currentNode);
                    }
                    currentNode.setQueued(true);

                    // check type of coordinate
                    if((targetLvl = set.tileData.readCompactShort()) == 255){
                        short maxLevel = set.tileData.readCompactShort();
                        length         = set.tileData.readInt24();
                        int farX       = set.tileData.readInt();
                        int farY       = set.tileData.readInt();
                        if(minLevel > maxLevel &&
                           !AppConfig.ignoreRestrictions[AppConfig.routeMode] &&
                           street.routeType != 0){
                            continue;
                        }
                        endId = TileMath.combineKey(farX, farY);
                        if((backNode = (RouteNode)nodeTable.get(endId)) == null){
                            int tileIndex;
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
                        midIndex = set.tileData.readInt24();
                        endId    = MapPoint.pack(set.tileKey, midIndex);
                        if(endId == 2311468035178419L){
                            System.out.println("Found the wrong node");
                        }
                        if((backNode = (RouteNode)nodeTable.get(endId)) == null){
                            backNode         = obtainNode();
                            backNode.nodeId  = endId;
                            nodeTable.put(backNode.nodeId, backNode);
                        }
                        backNode.setQueued(true);
                    }
                    currentNode.addSegment(length, streetClass, compressedWayId, backNode.nodeId);
                    if(routeType != 0 && !AppConfig.ignoreRestrictions[AppConfig.routeMode]){
                        continue;
                    }
                    // the way back carries the reverse flag
                    int reverseLength;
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
        
        tileSets = indexReader.fetchByTree(currentSet,
                                           AppConfig.getIndexFile(),
                                           missingSets,
                                           0,
                                           1,
                                           null);
        iterator = tileSets.iterator();

        while(iterator.hasNext()){
            currentSet = (TileSet)iterator.next();
            int conversionIndex = currentSet.tileKey;
            loadTileNodes(currentSet, tileSets);
            nodeMap.put(conversionIndex,"x");
        }    
    }
           
    
    private static void loadTile(long point){

        RecordIndex indexReader  = new RecordIndex(); 
        TileSet      currentTile = new TileSet();
        IntTree             bucketTiles = new IntTree();
        int conversionIndex;
        conversionIndex = TileMath.superTileKeyOf(point);
        if(nodeMap.get(conversionIndex) != null){
            return;
        }
        nodeMap.put(conversionIndex,"x");
        currentTile.isSuper = true;
        indexReader.readRecords(currentTile,
                                AppConfig.getIndexFile(),
                                conversionIndex,
                                0,
                                conversionIndex,
                                1024,
                                bucketTiles);
       
        Cursor tileIterator = bucketTiles.iterator();
        
        short streetType;
        short streetClass;
        int compressedWayId;
        short segmentOffset;
        short streetCount;
        int midIndex;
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
            conversionIndex   = currentTile.tileKey;

            int tileY = conversionIndex;
            int tileX = (conversionIndex >> 10);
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
                segmentOffset = currentTile.tileData.readCompactShort();
                streetCount = currentTile.tileData.readCompactShort();

                if(AppConfig.classFactors[AppConfig.routeMode][streetClass] <= 0){
                    // streets of this class are not shown, don't load them
                    currentTile.tileData.skipBytes(segmentOffset + streetCount);
                    continue;
                }
                streetNumber++;
                
                if(streetCount == 0 && streetNumber > 6){
                    currentTile.tileData.skipBytes(segmentOffset );
                    continue;
                }

                currentTile.tileData.setReadPosition(currentTile.tileData.getReadPosition() + segmentOffset);
                endSegmentPosition = currentTile.tileData.getReadPosition() + streetCount;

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
                    
                    midIndex  = currentTile.tileData.readInt24();
                    endId     = TileMath.combineKey(currentTile.tileData.readInt(), currentTile.tileData.readInt());

                    // check if target is in map or in the neighbourhood
                    RouteNode endNode = (RouteNode)nodeTable.get(endId);
                    if(endNode == null){
                        int tempX = TileMath.superTileKeyOf(endId);
                        if(tempX != conversionIndex){
                            // a tile outside the current one
                            if(nodeMap.get(tempX) != null){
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
                 
                    targetNode.addSegment(midIndex, streetClass, compressedWayId, endNode.nodeId);
                }
            }
        }
    }

   

    private static int targetX;
    private static int targetY;
    private static int startX;
    private static int startY;
    
    // how far a node has to be away until our current worst distance to be considered for removal
    private static int pruneMargin;
    // the estimate at the last pruning of far nodes
    private static int pruneBound;
    
    private static int estimateCost(int x, int y, RouteNode node){
        int opstrG = targetX - x;
        if(opstrG < 0){
            opstrG = -opstrG;
        }
        int opstrK = targetY - y;
        if(opstrK < 0){
            opstrK = -opstrK;
        }
        // manhattan distance, scaled by the factor of the route mode and divided by 16
        int cost = ((opstrG+opstrK) * AppConfig.modeFactors[AppConfig.routeMode])>>4;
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
    public static int bestEstimate;
    // permanent storage of the best found achievement
    private static RouteNode closestNode;
    
    private static final int reverseBit   = 1<<23;
    public  static int startEstimate  = 0;
    private static long destKey;
    private static long originKey;
    private static int preferredWay = -1;
    private static RouteNode interruptNode = null;
    private static ObjectStack[] segmentPools = new ObjectStack[4];
    private static ObjectStack nodePool = new ObjectStack();
    private static int removedCount  = 0;
    private static final long tileMask;
    static{
        FixedMath.multiply(FixedMath.PI, 2L);
        long circum;
        // circumference of a sphere with the given diameter
        circum = FixedMath.multiply(FixedMath.fromInt(12742000L), FixedMath.PI);
        // divide it by the number of grid units for that circumference
        tileMask = FixedMath.divide(circum, FixedMath.fromInt(67108864L));
    }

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
            tracks = MapPoint.neighborKeys(endPoint, 2048, MapPoint.neighborKeys(startPoint, 2048, new IntTree()));
            loadRegion(-1L, tracks);
            
            if(AppConfig.routeMode == 0){
                loadTile(startPoint);
            }
            interruptNode = null;
            RouteNode startNode;
            Runtime.getRuntime();
            if((startNode = (RouteNode)nodeTable.get(startPoint)) == null){
                RouteCalculator.host.errorCode = 5;
                System.out.println("Could not find starting node in memory"+
                                   " - problem with tile loader ? crashing soon");
                resetAll();
                return null;
            }
           
            startX       = startNode.getTileX();
            startY       = startNode.getTileY();

            if(prefWay == -1){
                RouteNode targetNode;
                if((targetNode = (RouteNode)nodeTable.get(endPoint)) == null){
                    RouteCalculator.host.errorCode = 6;
                    resetAll();
                    return null;
                }
                targetX = targetNode.getTileX();
                targetY = targetNode.getTileY();
            }
            else{
                targetX = (int)(endPoint >> 26);
                targetY = (int)(endPoint - ((long)targetX << 26));
            }
            bestEstimate    = Integer.MAX_VALUE;
            closestNode     = null;
            pruneBound      = startEstimate = estimateCost(startX, startY, startNode);
            pruneMargin     = estimateCost(targetX + 30000, targetY, null);
            startNode.cost  = estimateCost(startNode.getTileX(), startNode.getTileY(), null) << 8;
            startNode.refCount++;
            queue.put(startNode.cost, startNode);

            Stopwatch watch = new Stopwatch("Route Calculation");
            watch.start();
            RouteNode currentNode;
            while((currentNode = (RouteNode)queue.firstValue()) != null){
                if(currentNode.isMarked()){
                    System.out.println("Settled node found in priority queue !" + currentNode.nodeId);
                }
                // stop when the search moves too far away from the closest node found
                if(bestEstimate < 30000){
                    int estim = estimateCost(currentNode.getTileX(),
                                             currentNode.getTileY(),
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
                    
                if(currentNode.nodeId == endPoint){
                    result = currentNode;
                    break;
                }
                if(interruptNode != null){
                    result = interruptNode;
                    break;
                }
                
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
               
                currentNode.setMarked(true);
               
                if(AppConfig.debug){
                    int tileX = currentNode.getTileX();
                    int tileY = currentNode.getTileY();
                    // write out a KML placemark for this point
                    System.out.println("<Placemark>");
                    long xParent = -1L;
                    if(currentNode.parent != null){
                        xParent = currentNode.parent.nodeId;
                    }
                    long estim = estimateCost(currentNode.getTileX(),
                                              currentNode.getTileY(),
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
                                       FixedMath.format(TileMath.fromGridX((long)currentNode.getTileX(), 26)) +
                                       "," + FixedMath.format(TileMath.fromGridY(currentNode.getTileY(), 26)) +
                                       ",0</coordinates>");
                    System.out.println("</Point>");
                    System.out.println("</Placemark>");
                }
               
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
                queue.remove(currentNode.cost);
            }
            watch.stop();
           
            if(AppConfig.debug){
                Log.log("Calculation done, settled : " + settledCount);
            }

            // a released closest node (start without usable edge) is no route either
            if(result == null && (bestEstimate > 40000 || closestNode.nodeId == -1L)){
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
            
            RouteNode temp = result;
            while(temp!=null){
                temp.cost = (temp.cost >> 8) - estimateCost(temp.getTileX(), temp.getTileY(), null);
                temp      = temp.parent;
            }
            return result;
        }
        catch(Exception e){
            if(AppConfig.debug){
                Log.log("Exception in route calculation for : " + startPoint + " to " + endPoint);
            }
            RouteCalculator.host.errorCode = 9;
            e.printStackTrace();
            return result;
        }
        finally{
            resetAll();
        }
    }

    private final void release(){
        if(refCount != 0){
            System.out.println("Removing node with predecessor count != 0 !!" + nodeId);
        }
        removedCount++;
        RouteNode cand = this.parent;
        this.parent  = null;
        
        nodeTable.remove(nodeId);
        nodePool.push(this);
        nodeId       = -1L;
        if(cand != null){
            cand.refCount--;
            if(cand.refCount == 0){
                if(cand.isMarked() == true){
                    cand.release();
                }
            }
        }
    }
    private byte refCount = 0;
    private void expandSegments(){
        
        int msd;
        int i = 0;
        if((msd = estimateCost(getTileX(), getTileY(), this)) < (pruneBound - pruneMargin)){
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
                if(estimateCost(farNode.getTileX(),farNode.getTileY(),null) > 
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
            pruneBound = msd;
        }
        

        int baseCost1;
        int cost;
        RouteNode nextNode;
        
        if(segments == null){
            System.out.println("node without segments : " + nodeId);
            return;
        }
       
        while(i < segments.length){

           // the lowest byte cannot be the sign bit
            nextNode   = (RouteNode)nodeTable.get((((long)segments[i+2]) << 31) | segments[i+3]);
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

            baseCost1 = segments[i-4] & 0x007fffff;

            short penalty = (short)(segments[i-4] >> 23);
            int levelCost;
            
            if(AppConfig.routeMode == 0){
                levelCost = baseCost1 * AppConfig.classCosts[penalty] * AppConfig.classFactors[AppConfig.routeMode][penalty];
            }
            else{
                levelCost = (baseCost1 * AppConfig.classFactors[AppConfig.routeMode][penalty]);
                levelCost = levelCost * AppConfig.modeFactors[AppConfig.routeMode];
            }
            
            cost    = (this.cost>>8) + (levelCost>>8);

            // the /less/ we have already traveled, the lower this value will be
            int remaining  = cost - msd;

            baseCost1 = remaining + estimateCost(nextNode.getTileX(), nextNode.getTileY(), null);
            
            if((baseCost1) >= (nextNode.cost >> 8)){
                // no improvement
                continue;
            }

            if(nextNode.parent == this &&   nextNode!=interruptNode){
                continue;
            }

            // we are better placed than whatever came before us..            
            refCount++;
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
            if(nextNode.cost != Integer.MAX_VALUE){
                queue.remove(nextNode.cost);
            }
            // cost comes with an added precision of x.8
            nextNode.cost    = baseCost1 << 8;
            
            queue.putChecked(nextNode.cost, nextNode);
            // signed, in case way is driven backwards 
            nextNode.signedWayId  = segments[i-3];
            nextNode.flags      = (byte)((nextNode.flags & 192) | (penalty & 63));
           
            if(nextNode == interruptNode){
                return;
            }
            if(this == interruptNode){
                return;
            }
        }
    }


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
