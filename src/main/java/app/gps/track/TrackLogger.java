/*
 * Records a track as a compact byte stream of positions and, for timed points, accumulates
 * distance, time, elevation and speed statistics. Points enter through addStringPoint or
 * addTrackPoint, which convert latitude and longitude strings to level-26 grid coordinates.
 * addTrackPoint also goes through addPoint for statistics, and both paths end in encodePoint.
 * markSegmentEnd writes segment breaks, and calling reset and then readNextPoint repeatedly
 * replays the stream into MapProjection instances. lastX and lastY are shared by encoding and
 * decoding; each holds the position the next delta is measured from.
 */
package app.gps.track;

import app.ui.AppConfig;
import app.util.ByteBuffer;
import app.util.CacheFiles;
import app.util.Log;
import app.util.TileMath;
import math.fixed.FixedMath;

import java.util.Calendar;

public final class TrackLogger {
    private int lastX;
    private int lastY;
    private ByteBuffer buffer;
    private boolean segmentStart;
    public boolean hasTime;
    
    private int lastCode;
    private int lastDeltaY;
    
    private long totalTime;
    private long movingTime;
    private long totalDistance;
    private long totalClimb;
    private long totalDescent;
    private int maxElevation;
    private int minElevation;
    private int maxSpeed;
    private long movingDistance;
    
    private MapPoint lastPoint;
    private boolean firstPoint;
    private int lastElevation;
    private long lastTime;
    private long previousTime;
    private int pointCount;
    private Calendar calendar;
    
    public TrackLogger() {
        // Integer.MIN_VALUE marks 'no previous point', so the first encoded point is stored as
        // absolute coordinates.
        lastX = ~0x7FFFFFFF;
        lastY = ~0x7FFFFFFF;
        buffer = new ByteBuffer(300);
        segmentStart = false;
        hasTime = false;
        totalTime = 0L;
        movingTime = 0L;
        totalDistance = 0L;
        totalClimb = 0L;
        totalDescent = 0L;
        // Extremes start at opposite limits so the first sample sets both. maxSpeed and
        // lastElevation use the same sentinel, and Long.MIN_VALUE means there is no previous
        // timestamp.
        maxElevation = ~0x7FFFFFFF;
        minElevation = Integer.MAX_VALUE;
        maxSpeed = ~0x7FFFFFFF;
        movingDistance = 0L;
        lastPoint = null;
        firstPoint = true;
        lastElevation = ~0x7FFFFFFF;
        lastTime = Long.MIN_VALUE;
        previousTime = Long.MIN_VALUE;
        pointCount = 0;
        calendar = null;
    }
    
    public final synchronized long getAverageSpeed() {
        long speed = 0L;
        
        if (totalTime != 0L) {
            // addPoint computes speeds with a factor of 10000 and getMaxSpeed multiplies them by
            // 10, which puts them on the same 100000 scale as these averages. Zero time returns 0.
            speed = (totalDistance * 100000L) / totalTime;
        }
        
        return speed;
    }
    
    public final synchronized long getAverageMovingSpeed() {
        long speed = 0L;
        
        if (movingTime != 0L) {
            speed = (movingDistance * 100000L) / movingTime;
        }
        
        return speed;
    }
    
    public final synchronized long getMovingDistance() {
        return movingDistance;
    }
    
    public final synchronized long getMaxSpeed() {
        return maxSpeed * 10;
    }
    
    public final synchronized long getMinElevation() {
        return minElevation;
    }
    
    public final synchronized long getMaxElevation() {
        return maxElevation;
    }
    
    public final synchronized long getTotalDescent() {
        return totalDescent;
    }
    
    public final synchronized long getTotalClimb() {
        return totalClimb;
    }
    
    public final synchronized long getTotalDistance() {
        return totalDistance;
    }
    
    public final synchronized long getTotalTime() {
        return totalTime;
    }
    
    public final synchronized long getMovingTime() {
        return movingTime;
    }
    
    public final synchronized void reset() {
        buffer.setReadPosition(0);
    }
    
    public final synchronized boolean readNextPoint(MapProjection point) {
        if (buffer.atEnd()) {
            return false;
        } else {
            int value;
            lastCode = this.buffer.readByte();
            
            // -126 marks a segment break
            if (lastCode == -126) {
                segmentStart = true;
                
                // Consecutive break markers collapse into one. The byte after them is the code of
                // the next point, and a stream that ends on markers yields false.
                while (lastCode == -126 && !this.buffer.atEnd()) {
                    lastCode = this.buffer.readByte();
                }
                
                if (this.buffer.atEnd()) {
                    return false;
                }
            } else {
                // Without a marker, segmentStart follows buffer.atStart() as checked after the
                // code byte was read.
                if (this.buffer.atStart()) {
                    segmentStart = true;
                } else {
                    segmentStart = false;
                }
            }
            
            // -127 precedes an absolute position, anything else starts a packed delta
            if (lastCode == -127) {
                lastX = this.buffer.readInt();
                lastY = this.buffer.readInt();
                point.mapX = lastX;
                point.mapY = lastY;
            } else {
                lastDeltaY = this.buffer.readByte();
                value = this.buffer.readUnsignedByte();
                
                // Rebuilds the deltas from the high parts and the packed byte. With bytes 1, -2
                // and 38, dx = 16 + 4 = 20 and dy = -16 + 6 = -10, so the point becomes lastX -
                // 20, lastY + 10.
                lastCode = (lastCode << 4) + ((value >> 3) & 15);
                lastDeltaY = (lastDeltaY << 3) + (value & 7);
                point.mapX = lastX - lastCode;
                point.mapY = lastY - lastDeltaY;
                lastX = (int) point.mapX;
                lastY = (int) point.mapY;
            }
            
            return true;
        }
    }
    
    public final synchronized void addStringPoint(String lat, String lon) {
        encodePoint(
            (int) TileMath.toGridX(FixedMath.parse(lon), 26), (int) TileMath.toGridY(FixedMath.parse(lat), 26)
        );
    }
    
    public final synchronized void addTrackPoint(String lat, String lon, String elevation, String time) {
        int x = (int) TileMath.toGridX(FixedMath.parse(lon), 26);
        int y = (int) TileMath.toGridY(FixedMath.parse(lat), 26);
        int elevationVal = 0;
        
        if (elevation != null) {
            // Missing elevation counts as 0 and still takes part in the minimum, the maximum and
            // the climb totals.
            elevationVal = (int) FixedMath.toInt(FixedMath.parse(elevation));
        }
        
        // One Calendar is reused. When time is null it keeps the previously parsed time, so the
        // point gets the same timestamp and contributes no speed.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        
        if (time != null) {
            CacheFiles.parseDate(time, calendar);
        }
        
        addPoint(x, y, elevationVal, calendar.getTime().getTime());
    }
    
    public final boolean isSegmentStart() {
        return segmentStart;
    }
    
    public final synchronized void markSegmentEnd() {
        buffer.writeByte((short) -126);
        // firstPoint makes the next addPoint skip moving distance, moving time and speed for the
        // gap across the break.
        firstPoint = true;
    }
    
    public final synchronized void encodePoint(int x, int y) {
        int dx;
        int dy;
        int compressedByte;
        int deltaX;
        int deltaY;
        
        if (lastX != ~0x7FFFFFFF) {
            dx = lastX - x;
            dy = lastY - y;
            // Splits each delta into a high part and low bits: dx keeps 4 low bits and dy keeps 3.
            // These are packed into one byte, with dx in bits 3-6 and dy in bits 0-2. For dx 20
            // and dy -10 this gives high parts 1 and -2 and a packed byte of 38.
            compressedByte = ((dx & 15) << 3) + (dy & 7);
            deltaX = dx >> 4;
            deltaY = dy >> 3;
            
            // small deltas are packed into three bytes, larger ones stored absolute
            if (deltaX > -126 && deltaX < 127 && deltaY > -128 && deltaY < 127) {
                buffer.writeByte((short) deltaX);
                buffer.writeByte((short) deltaY);
                buffer.writeByteCounted((short) compressedByte);
            } else {
                buffer.writeByte((short) -127);
                buffer.writeInt(x);
                buffer.writeInt(y);
            }
        } else {
            buffer.writeByte((short) -127);
            buffer.writeInt(x);
            buffer.writeInt(y);
        }
        
        // Updated in both branches, so the next delta is always relative to the last written
        // point.
        lastX = x;
        lastY = y;
    }
    
    public final synchronized void addPoint(int x, int y, int elevation, long timestamp) {
        int deltaElev = 0;
        MapPoint point = new MapPoint(x, y, (byte) 0);
        
        try {
            if (pointCount == 0) {
                pointCount = 1;
            }
            
            if (elevation > maxElevation) {
                maxElevation = elevation;
            }
            
            if (elevation < minElevation) {
                minElevation = elevation;
            }
            
            if (lastElevation != ~0x7FFFFFFF) {
                deltaElev = elevation - lastElevation;
                
                if (deltaElev > 0) {
                    totalClimb += deltaElev;
                } else {
                    totalDescent -= deltaElev;
                }
            }
            
            int stepDistance = ~0x7FFFFFFF;
            
            if (lastPoint != null) {
                // Total distance and total time include the jump and gap across a segment break.
                // Moving distance and moving time skip them because firstPoint is set.
                totalDistance += lastPoint.distance(point);
                
                if (!firstPoint) {
                    stepDistance = lastPoint.distance(point);
                    movingDistance += stepDistance;
                }
            }
            
            if (lastTime != Long.MIN_VALUE) {
                long elapsed = timestamp - lastTime;
                totalTime += elapsed;
            }
            
            if (previousTime != Long.MIN_VALUE && !firstPoint) {
                long elapsed = timestamp - previousTime;
                movingTime += elapsed;
                int segmentSpeed;
                
                // no speed for points sharing the same timestamp
                if (stepDistance != ~0x7FFFFFFF && elapsed != 0L) {
                    // A step of 50 over 10000 time units gives 50, which getMaxSpeed reports as
                    // 500.
                    segmentSpeed = (int) ((stepDistance * 10000L) / elapsed);
                    
                    if (segmentSpeed > maxSpeed) {
                        maxSpeed = segmentSpeed;
                    }
                }
            }
            
            lastTime = timestamp;
            
            // Clearing previousTime at a segment's first point keeps the next step from timing the
            // gap. pointCount is also incremented there.
            if (firstPoint) {
                ++pointCount;
                previousTime = Long.MIN_VALUE;
            } else {
                previousTime = lastTime;
            }
            
            firstPoint = false;
            lastElevation = elevation;
            lastPoint = point;
        } catch (Exception e) {
            if (AppConfig.debug) {
                Log.log(new StringBuffer("Exception while parsing gpx : ").append(e.getMessage()).toString());
            }
        } finally {
            // Runs in finally, so a point is stored in the byte stream even when its statistics
            // fail.
            encodePoint(x, y);
        }
    }
}
