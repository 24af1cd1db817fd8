/*
 * Records GPS positions and waypoints into appended GPX and KML files under the configured root,
 * passes them to the navigation controller, and queues a binary copy for upload. addTrackPoint and
 * addWaypoint take fileLock and choose outputs by bits of AppConfig.settingsFlags. They write
 * through streams that openStream opens once per kind and caches in static fields. Points and
 * waypoints are packed into ByteBuffers, merged by uploadTrack into record 2 of the OSMN record
 * store and, when due, handed to an Uploader thread; uploadActive keeps a second upload from
 * starting until endUpload clears it. exportTraces closes the streams and gathers the current
 * files into one timestamped export folder.
 */
package app.util;

import app.gps.track.MapPoint;
import app.gps.track.TrackLogger;
import app.gps.track.Waypoint;
import app.ui.AppConfig;
import app.ui.NavigationController;

import app.net.Uploader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so an instance would carry nothing of its own; every method works on the
 * shared streams, timers and buffers below.
 */
public final class TraceFiles {
	
    /**
     * Must be called before points or waypoints are added with flags 12 or 13 set, since those
     * paths read and replace fields on this controller; exportTraces also resets its track and
     * waypoint data.
     */
    public static void setController(NavigationController controller) {
        TraceFiles.controller = controller;
    }
	
	/**
	 * -1 means not yet seeded; the first point that reaches the upload check only stores the time,
	 * so no upload happens on it.
	 */
	private static long         lastUpdateTime = -1; 	//last time the upload interval elapsed
	/**
	 * -1 until the first call, which only stores the time and writes nothing; points are then
	 * written only after more than gpsInterval seconds.
	 */
	private static long         lastLogTime = -1; //last time we recorded a point (logging)
	/**
	 * Points waiting to be merged into the record store: a 6-byte header (short kind 0, int
	 * payload length filled in by uploadTrack) followed by 12 bytes per point; set back to null
	 * after each successful merge.
	 */
	private static ByteBuffer   trackBuffer;
	
	/**
	 * True from a successful tryBeginUpload until endUpload; guarded by the class lock of the two
	 * synchronized helpers.
	 */
	private static boolean uploadActive = false;
	
	/**
	 * Test-and-set on the class lock: only one caller gets true, and every later caller gets false
	 * until endUpload runs, so two uploads never start together.
	 */
	private synchronized static boolean tryBeginUpload() {
        if (uploadActive) return false;
        uploadActive = true;
        return true;
    }
	
	/**
	 * Called by uploadTrack when no thread is started or it fails, and by resetStore; within this
	 * class nothing else clears the flag once an Uploader thread has started.
	 */
	private synchronized static void endUpload() {
        uploadActive = false;
    }
	
    /**
     * Cached streams by openStream kind: 0 track GPX, 1 log, 2 waypoint GPX, 3 track KML, 4
     * waypoint KML. A null field means the file is reopened, with its segment header, on next use.
     */
    private static OutputStream gpxTrackStream = null,
							 	logStream = null,
							 	waypointGpxStream = null,
							 	trackKmlStream = null,
							 	waypointKmlStream = null;


	/**
	 * Serializes file writes and the shared buffers across addTrackPoint, addWaypoint,
	 * triggerUpload and exportTraces; Java monitors are reentrant, so the nested blocks on this
	 * lock do not block.
	 */
	private static Object fileLock = new Object();
	
	
	// Controller
	private static NavigationController controller;
	
	/** Adds a new point to the tracks */
	public static void addTrackPoint(MapPoint position, int altitude, long timestamp){
		if(AppConfig.calculationTrace) Log.log("addCoordinate for ts "
				+ timestamp + " called at "
				+ (System.currentTimeMillis()));
		synchronized(fileLock){
			if(AppConfig.debugLogging) Log.log("Add COordinate log lock taken");
			long updateTime = System.currentTimeMillis();
			boolean shouldLog = false;
			// A gpsInterval of 0 turns logging off, the first call only seeds lastLogTime, and
			// later calls log only when strictly more than gpsInterval seconds have passed.
			// Example: with gpsInterval 5, a call 5000 ms after the last logged point is skipped
			// and one at 5001 ms is written.
			if(AppConfig.gpsInterval == 0){
				// logging interval disabled
			}
			else if (lastLogTime == -1){
				lastLogTime = updateTime;
			}
			else if (updateTime - lastLogTime > 
			AppConfig.gpsInterval*1000L){
				shouldLog = true;
				lastLogTime = updateTime;
			}
			// A skipped point reaches none of the steps below, so files, controller data and
			// upload timing all follow the same throttle.
			if(!shouldLog)return;
			
			// Flag 12 feeds the point to the controller's live track; exceptions here are only
			// logged so the file outputs below still run.
			if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 12)){
				try{
					// Send the location information to the controller
					if(controller.trackData != null){
						// Flag 16 stores full points with altitude and corrected time; otherwise
						// only the encoded position is kept.
						if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 16)){
							//work out the fix for gpx files, if not done yet
							if(timeOffset == Long.MIN_VALUE){
								if(AppConfig.debugLogging) Log.log("Recalculating time offset");
								long c = System.currentTimeMillis();
								Calendar ct = Calendar.getInstance();
								if(AppConfig.debugLogging) Log.log("Current time "+ CacheFiles.formatTimestamp(0));
								Calendar t = CacheFiles.parseDate(CacheFiles.formatTimestamp(0),ct);
								if(AppConfig.debugLogging){
									if(t == null) Log.log("Return object is null");
									else Log.log("Return object not null");
									
									Log.log("Date parsed");
									
									Log.log("result : " + CacheFiles.formatTime(t));
									Log.log("date : " + t.getTime().toString());
									Log.log("time ms " + t.getTime().getTime());
									
									Log.log("c: " + c + " t.t : " + t.getTime().getTime());
								}
								// Difference between the raw clock and the time parsed back from
								// the formatted timestamp; each stored point time is the clock
								// minus this value. Example: an offset of 3600000 stores a point
								// taken at clock 5000000 as 1400000.
								timeOffset = c - t.getTime().getTime(); 
								if(AppConfig.debugLogging) Log.log("Offset : " +timeOffset);
							}
							// A pending break, set after a long upload gap, ends the controller's
							// current segment before this point.
							if(newSegment) {
								controller.trackData.markSegmentEnd();
							}
							controller.trackData.addPoint(
									position.x,
									position.y,altitude,
									-timeOffset+System.currentTimeMillis());
						}
						else {  										
							controller.trackData.encodePoint(position.x,position.y);
						}
					}
					else {
						if(AppConfig.debugLogging) 
							Log.log("Asked to trackpoint, "+
									"but tracks is null ... ?" );
					}
				}
				catch(Exception e){
					if(AppConfig.debugLogging)
						Log.log("Exception while adding coordinate : "
								+e.getMessage());
				}
			}
			// flag 0: gpx output
			OutputStream out_gpx = openStream(0);
			if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 0) && out_gpx != null){
				try{
					
					// A break closes the open trkseg and opens another, keeping the single trk
					// element well formed for export.
					if(newSegment) {
						out_gpx.write(("</trkseg><trkseg>")
								.getBytes());}
					// Each point becomes one trkpt line with latitude, longitude, integer altitude
					// and the formatted current time, flushed straight away.
					out_gpx.write(("<trkpt lat=\"").getBytes());
					out_gpx.write((position.latitudeText()).getBytes());
					out_gpx.write(("\"").getBytes());
					out_gpx.write((" lon=").getBytes());
					out_gpx.write(("\"").getBytes());
					out_gpx.write((position.longitudeText()).getBytes());
					out_gpx.write(("\"").getBytes());
					out_gpx.write((">").getBytes());
					out_gpx.write(("<ele>").getBytes());
					out_gpx.write(("" + altitude).getBytes());
					out_gpx.write(("</ele>").getBytes());
					out_gpx.write(("<time>").getBytes());
					out_gpx.write((CacheFiles.formatTimestamp(0)).getBytes());
					out_gpx.write(("</time>").getBytes());
					out_gpx.write(("</trkpt>").getBytes());
					out_gpx.write(CacheFiles.LINE_BREAK.getBytes());
					out_gpx.flush();

				}
				catch(Exception ee){
					ee.printStackTrace();
					System.out.println(ee.getMessage());
				}
			}
			// flag 10: kml output
			OutputStream out_kml = openStream(3);
			if(CacheFiles.isFlagSet(AppConfig.settingsFlags,
					10) && out_kml != null){
				try{
					
					// The KML track is a series of Path placemarks; a break ends the current
					// LineString and starts another with the same line style.
					if(newSegment) {
						String nextLineString = 
							"</coordinates></LineString></Placemark>"+
							"<Placemark><name>Path</name>"+
							"<styleUrl>#lineStyle</styleUrl>"+
							"<LineString><tessellate>1</tessellate>"+
							"<coordinates>";
						out_kml.write(nextLineString.getBytes());}
					
					// KML coordinates are longitude,latitude,altitude tuples separated by spaces;
					// altitude is always written as 0 here.
					out_kml.write((position.longitudeText() + ",").getBytes());
					out_kml.write(((position.latitudeText())).getBytes());
					out_kml.write((",0 ").getBytes());
					out_kml.flush();
					
				}
				catch(Exception ee){
					ee.printStackTrace();
					System.out.println(ee.getMessage());
				}
			}
			// Cleared after the controller and both files had their chance to use it, whether or
			// not those outputs are enabled.
			newSegment = false;

			// Without an upload URL or flag 24 the point is not buffered for upload at all.
			if(AppConfig.uploadUrl == null) return;
			if(AppConfig.uploadUrl.length() == 0) return;		
			// Is the 24th flag set ?
			if(!CacheFiles.isFlagSet(AppConfig.settingsFlags,
					24))
				return;
			
			long currentTime = System.currentTimeMillis();
			// A fresh buffer starts with kind 0 and a zero length placeholder that uploadTrack
			// overwrites at offset 2.
			if(trackBuffer == null){
				trackBuffer = new ByteBuffer(2048);
				trackBuffer.writeShort((short)0);
				trackBuffer.writeInt(0);
			}
			// Each point adds 12 bytes: time in whole seconds, then x and y. Example: three points
			// give 6 + 36 = 42 bytes, and uploadTrack writes 36 into the length field.
			trackBuffer.writeInt((int)(currentTime/1000L));
			trackBuffer.writeInt(position.x);
			trackBuffer.writeInt(position.y);
			boolean uploadStarted=false;
			long uploadCheckTime = System.currentTimeMillis();
			// Same scheme as logging, with syncInterval: 0 turns uploading off, the first point
			// seeds lastUpdateTime, and an upload is tried only after more than syncInterval
			// seconds.
			if(AppConfig.syncInterval == 0){
			}
			else if (lastUpdateTime == -1){
				lastUpdateTime = uploadCheckTime;
			}
			else if (uploadCheckTime - lastUpdateTime > AppConfig.syncInterval*1000L){
				//check if the last update was longer ago than 1 minute
				if(uploadCheckTime - lastUpdateTime > 60000L){
					newSegment = true;
				}
				lastUpdateTime = uploadCheckTime;
				// If an upload still holds uploadActive, the interval is used up anyway and the
				// points stay buffered.
				if(tryBeginUpload()){
				    uploadStarted=true;
				    uploadTrack(false);
					}
			}
			
			// With no upload started, buffered points are still saved to the record store once
			// more than sendIntervalMs has passed; the first time only seeds lastSendTime.
			if(!uploadStarted){
				long sendTime = System.currentTimeMillis();
				
				if (lastSendTime == -1){
					lastSendTime = sendTime;
				}
				else if (sendTime - lastSendTime >
				sendIntervalMs){
					lastSendTime = sendTime;
					uploadTrack(true);
				}				
			}
		}	
	}
	
	
	/**
	 * Merges the track buffer and pending waypoint records into record 2 of the OSMN store,
	 * rewrites the record count, and when saveOnly is false starts an Uploader thread with the
	 * merged data. Callers with saveOnly false have already taken the upload flag, so each exit
	 * without a started thread calls endUpload. If record 2 cannot be opened or read, the buffers
	 * are left untouched for the next attempt.
	 */
	private synchronized static void uploadTrack(boolean saveOnly){
	    // With flag 24 off nothing is stored or sent; the flag is released only when this call had
	    // taken it.
	    if(!CacheFiles.isFlagSet(AppConfig.settingsFlags,
	            24)){
	        if(!saveOnly) endUpload();
	        return;
	    }
	    Log.log("Starting upload new");
        try {
            Log.log("Set new update time : "+lastUpdateTime);
            RecordStore rs = RecordStore.openRecordStore(
                    "OSMN",true);
            Log.log("RS opened");
            byte[] trackBufferData = rs.getRecord(2);
            Log.log("Record retrieved, "+ trackBufferData.length +
                    " bytes");
            ByteBuffer oldTrackBuffer = new ByteBuffer(trackBufferData.length);
            oldTrackBuffer.writeBytes(trackBufferData);
            // The leading short of record 2 holds the number of records stored; resetStore writes
            // two zero bytes, a count of 0.
            short totalRecords = (short)oldTrackBuffer.readShort();
            if(trackBuffer != null){
                // Fills the placeholder with the payload size, the buffer length minus its 6-byte
                // header, and counts the whole point buffer as one record.
                trackBuffer.putInt(2,trackBuffer.getLength()-6);
                ++totalRecords;
                oldTrackBuffer.appendBuffer(trackBuffer);
                }
            // Waypoint records carry their own headers from addWaypoint, so they are appended as
            // they are and counted through pendingCount.
            if(pendingBuffer != null){
                totalRecords+= pendingCount;
                oldTrackBuffer.appendBuffer(pendingBuffer);
                pendingBuffer = null;
                pendingCount = 0;
                }
            Log.log("total "+totalRecords+" records to send");
            // Example: a store holding 2 records, plus one point buffer and 3 pending waypoints,
            // is written back with a count of 6.
            oldTrackBuffer.putShort(0,totalRecords);
            rs.setRecord(2,
                    oldTrackBuffer.getData(),0,oldTrackBuffer.getLength());
            rs.closeRecordStore();
            // Cleared only after a successful save, so the next point starts a new header.
            trackBuffer=null;
            // Record 2 is not cleared here; it grows with each merge until resetStore empties it.
            if(!saveOnly){
                //submit to server
                Uploader uploader = new Uploader();
                uploader.setTimestamp((int)(System.currentTimeMillis()/1000));
                uploader.setData(oldTrackBuffer.getData());
                uploader.setUrl(AppConfig.uploadUrl);
                uploader.setUser(AppConfig.userId);            
                // Upload is a parallel thread
                new Thread(uploader).start();
            }
        }
        catch (Exception e) { 
            System.out.println ("Exception : " + e.getMessage()); 
            Log.log ("Exception : " + e.getMessage()); 
            endUpload();
            }
	}
	
    /**
     * With reset true, record 2 is replaced by a zero count before the flag is released, and the
     * flag is released even if that fails; with false only the flag is released and the stored
     * records stay for the next merge.
     */
    public static void resetStore(boolean reset){
        if(reset) {
            try{
               RecordStore rs = RecordStore.openRecordStore(
                       "OSMN",true); 
               byte[] empty = new byte[2];
               rs.setRecord(2,empty,0,empty.length);
            } catch (Exception e) { 
                System.out.println ("Exception : " + e.getMessage()); 
            } finally {
                endUpload();
            }
       } else {
           endUpload();
       }
       
    }
	/**
	 * Number of records in pendingBuffer; added to the store count and set back to 0 by
	 * uploadTrack.
	 */
	private static int pendingCount = 0;
	/**
	 * Starts an upload at once unless one is running; holding fileLock keeps it from interleaving
	 * with a point or waypoint being buffered.
	 */
	public static void triggerUpload(){
		synchronized(fileLock){
		    if(tryBeginUpload()) uploadTrack(false);
		}
	}
	/**
	 * Waypoint records waiting for uploadTrack; null when none are pending.
	 */
	private static ByteBuffer pendingBuffer=null;
	/**
	 * Records a waypoint under fileLock in the controller's list (flag 13), the waypoint GPX (flag
	 * 0), the waypoint KML (flag 10) and the upload queue (flag 15). The time is read before the
	 * lock, so the upload record holds the call time.
	 */
	public static void addWaypoint(MapPoint coord, short type,
	        String name, String comment, String imageUrl){
	    long currentTime = System.currentTimeMillis();
		synchronized(fileLock){	
		    if(AppConfig.debugLogging) Log.log("waypoint lock taken");
			if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 13)){
			    Waypoint w;
	            // Flag 14 keeps the name on the in-memory waypoint; without it the waypoint is
	            // unnamed.
	            if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 14)){
			        w = new Waypoint(coord.x,
	                        coord.y, name); 
			    }
			    else 
			        w = new Waypoint(coord.x,
		                    coord.y, null);
			    // Requires setController to have been called first.
			    controller.waypoints = Waypoint.append(controller.waypoints, w);
			}
			// The 0th flag is GPX
			if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 0)){
				// Kind 2 is allowed regardless of flags inside openStream, so the flag 0 test
				// above is what gates the waypoint GPX.
				OutputStream out_gpx = openStream(2);
				if(out_gpx != null){
					try{
						//wpt is a waypoint
						out_gpx.write(("<wpt lat=\"").getBytes());
						out_gpx.write((coord.latitudeText()).getBytes());
						out_gpx.write(("\"").getBytes());
						out_gpx.write((" lon=").getBytes());
						out_gpx.write(("\"").getBytes());
						out_gpx.write((coord.longitudeText()).getBytes());
						out_gpx.write(("\"").getBytes());
						out_gpx.write((">").getBytes());
						
						out_gpx.write(("<ele>").getBytes());
						// Waypoint elevation is always written as 0.
						out_gpx.write((Integer.toString(0)).getBytes());
						out_gpx.write(("</ele>").getBytes());
						
						
						out_gpx.write(("<time>").getBytes());
						out_gpx.write((CacheFiles.formatTimestamp(0)).getBytes());
						out_gpx.write(("</time>").getBytes());
						
						out_gpx.write(("<name>").getBytes());
						// String.valueOf writes a null name as the text null instead of throwing.
						out_gpx.write(String.valueOf(name).getBytes());
						out_gpx.write(("</name>").getBytes());
						
						out_gpx.write(("<cmt>").getBytes());
						// The comment element carries the numeric type first: type 3 with comment
						// bridge becomes 3 : bridge.
						out_gpx.write((type + " : " + comment).getBytes());
						out_gpx.write(("</cmt>").getBytes());
						
						if(imageUrl != null){
							out_gpx.write(("<link href='").getBytes());
							out_gpx.write((imageUrl).getBytes());
							out_gpx.write(("'/>").getBytes());
						}
	
						out_gpx.write(("</wpt>").getBytes());
						out_gpx.write(CacheFiles.LINE_BREAK.getBytes());
						
						
	
						out_gpx.flush();
					}			
					catch(Exception e){
						e.printStackTrace();
						System.out.println(e.getMessage());
						if(AppConfig.debugLogging) Log.log("Exception while adding waypoint to file : "+e.getMessage());
					}		
				}
			}
				if(CacheFiles.isFlagSet(AppConfig.settingsFlags,
						10)){
					// Re-entering fileLock succeeds because this thread already holds it.
					synchronized(fileLock){
						OutputStream out_kml = openStream(4);	
							
						if(out_kml != null){
							try{
								
								out_kml.write(("<Placemark>").getBytes());
								
								out_kml.write(("<name>").getBytes());
								out_kml.write(String.valueOf(name).getBytes());
								out_kml.write(("</name>").getBytes());
								
								// Without an image the description is plain text; with one it is
								// CDATA HTML holding the comment, the image and a credit line.
								if(imageUrl == null){
									out_kml.write(("<description>").getBytes());
									out_kml.write(String.valueOf(comment).getBytes());
									out_kml.write(("</description>").getBytes());
								}
								else {
									out_kml.write(("<description><![CDATA[").getBytes());
									out_kml.write(("<p>").getBytes());
									out_kml.write(String.valueOf(comment).getBytes());							
									out_kml.write(("<p>").getBytes());
									out_kml.write(("<img src=\"").getBytes());
									out_kml.write((imageUrl).getBytes());
									out_kml.write(("\">").getBytes());
									out_kml.write(("<p><p>Created with <a href=\"http://geojournal.example\">GeoJournal</a>").getBytes());
									out_kml.write(("]]></description>").getBytes());
								}
								//waypoint hovering
								out_kml.write(("<LookAt>").getBytes());
								
								out_kml.write(("<longitude>").getBytes());
								out_kml.write(((coord.longitudeText())).getBytes());
								out_kml.write(("</longitude>").getBytes());
								
								
								out_kml.write(("<latitude>").getBytes());
								out_kml.write(((coord.latitudeText())).getBytes());
								out_kml.write(("</latitude>").getBytes());
								
								//height
								out_kml.write(("<altitude>0</altitude>").getBytes());
								
								out_kml.write("<range>4800</range>".getBytes());
								out_kml.write("<tilt>52</tilt>".getBytes());
								out_kml.write("<heading>0</heading>".getBytes());
								out_kml.write(("<altitudeMode>relativeToGround</altitudeMode>").getBytes());
								out_kml.write(("</LookAt>").getBytes());
								
								// msn_wt76 is defined in the header that exportTraces writes,
								// which wpt.kml itself lacks until export.
								out_kml.write(("<styleUrl>#msn_wt76</styleUrl>").getBytes());
								out_kml.write(("<Point>").getBytes());
								out_kml.write(("<coordinates>").getBytes());
								out_kml.write(( coord.longitudeText() + ",").getBytes());
								out_kml.write(((coord.latitudeText())).getBytes());
								
								//height
								out_kml.write((",0").getBytes());
								
								out_kml.write(("</coordinates>").getBytes());
								out_kml.write(("</Point>").getBytes());
								
								out_kml.write(("</Placemark>").getBytes());
								out_kml.write(CacheFiles.LINE_BREAK.getBytes());
	
								out_kml.flush();
							}
							catch(Exception e){
								e.printStackTrace();
								System.out.println(e.getMessage());
								if(AppConfig.debugLogging) Log.log("Exception while adding waypoint to file : "+e.getMessage());
							}		
						}
					}
				}
			// Flag 15 queues a binary record for upload; name and comment must both be non-null
			// here because their bytes are measured.
			if(CacheFiles.isFlagSet(AppConfig.settingsFlags,
					15)){
                // Size is a 6-byte header plus 18 bytes of fields plus the name and comment bytes.
                // Example: name A and an empty comment give 25 bytes, and 19 is written as the
                // payload length.
                int length = 24+name.getBytes().length + comment.getBytes().length;
			    ByteBuffer b = new ByteBuffer(length);
			    b.writeShort((short)1);
			    b.writeInt(length-6);
			    
			    b.writeShort((short)type);
			    b.writeInt((int)(currentTime/1000L));
			    b.writeInt(coord.x);
			    b.writeInt(coord.y);
			    b.writeShort((short)name.getBytes().length);
			    b.writeShort((short)comment.getBytes().length);
			    b.writeBytes(name.getBytes());
			    b.writeBytes(comment.getBytes());
			    
			    //save the new waypoint to the pending list
			    if(pendingBuffer == null) {
			        pendingBuffer = new ByteBuffer(b.getLength());
			    }
			    ++pendingCount;
			    pendingBuffer.appendBuffer(b);
			}			
		}	
	}
	
    /**
     * Returns the cached stream for a kind, or opens its file for appending and caches it. Kinds 0
     * and 3 need flags 0 and 10, kind 1 needs a trace or debug switch, kinds 2 and 4 are always
     * allowed, and a root path of two characters or fewer stops any opening. Returns null when not
     * wanted or when opening fails; a cached null makes the next call try again.
     */
    public static OutputStream openStream(int type){
    	String loc = null;
    	OutputStream out = null;
    	//we have already got an appropriate stream
    	if(type == 0 && gpxTrackStream != null){
    		return gpxTrackStream;
    	}
    	else if(type == 1 && logStream != null){
    		return logStream;
    	} 
    	else if(type == 2 && waypointGpxStream != null){
    		return waypointGpxStream;
    	}  	
    	else if(type == 3 && trackKmlStream != null){
    		return trackKmlStream;
    	} 
    	else if(type == 4 && waypointKmlStream != null){
    		return waypointKmlStream;
    	}
    	
		boolean wanted = 
			(CacheFiles.isFlagSet(AppConfig.settingsFlags, 0)
					&& type == 0) ||
			 type == 2 ||
			 (CacheFiles.isFlagSet(AppConfig.settingsFlags, 10)
					&& type == 3) ||					
		type == 4 ||
	   ((AppConfig.calculationTrace || 
						AppConfig.gpsTrace || 
						AppConfig.fileIoTrace || 
						AppConfig.networkTrace ||
						AppConfig.debugLogging )
						&& type == 1);
    	if(wanted && AppConfig.rootPath != null && AppConfig.rootPath.length() > 2 ){    		
			FileConnection conn;
			boolean createdNew = false;
			boolean createdNewKml = false;
			try {				
				if(type == 0)
					loc = "file:" + AppConfig.rootPath + "CurrentTraces/" + "gpx.gpx";
				if(type == 1)
					loc = "file:" + AppConfig.logRootPath + "LogFiles/" + "log.log";
				if(type == 2)
					loc = "file:" + AppConfig.rootPath + "CurrentTraces/" + "wpt.gpx";
				if(type == 3)					
					loc = "file:" + AppConfig.rootPath + "CurrentTraces/" + "kml.kml";
				if(type == 4)					
					loc = "file:" + AppConfig.rootPath + "CurrentTraces/" + "wpt.kml";
				conn = (FileConnection) Connector.open(loc);
				
				// Only a newly created file of kind 0 or 3 gets an opening header; an existing one
				// gets a segment break, so each reopening starts a new segment.
				if (!conn.exists()){
					conn.create();
					if(type == 0) createdNew = true;
					if(type == 3) createdNewKml = true;
					
				}
				// Opening at the current size appends after existing content instead of
				// overwriting it.
				out = conn.openOutputStream(conn.fileSize());
				conn.close();
		    	
				if(createdNew)
					out.write(("<trk><trkseg>").getBytes());
				else{					
					if(type == 0)	out.write(("</trkseg><trkseg>").getBytes());
				}
				
				if(createdNewKml){
					String firstLineString = 
						"<Placemark><name>Path</name>"+
						"<styleUrl>#lineStyle</styleUrl>"+
						"<LineString><tessellate>1</tessellate>"+
						"<coordinates>";
					out.write(firstLineString.getBytes());
				}
				else{					
					if(type == 3)	{
						String nextLineString =
							"</coordinates></LineString></Placemark>"+
							"<Placemark><name>Path</name>"+
							"<styleUrl>#lineStyle</styleUrl>"+
							"<LineString><tessellate>1</tessellate>"+
							"<coordinates>";
						out.write(nextLineString.getBytes());
					}
				}
			} catch (Exception ex) {				
				System.out.println("Exception opening gpx trace file type " + type);
				System.out.println(ex.getMessage());
				ex.printStackTrace();
			}
    	
			// Whatever out holds after the try is cached, including a stream opened before a
			// failed header write.
			if(type == 0) gpxTrackStream = out;
    		if(type == 1) 	logStream = out;
    		if(type == 2)	waypointGpxStream = out;
    		if(type == 3) trackKmlStream = out;
    		if(type == 4)	waypointKmlStream = out;
    	}  	
    	return out;
    }


	
	//difference between the system clock and the parsed current time
	private static long timeOffset = Long.MIN_VALUE;
	
	//start a new track segment with the next point
	private static boolean newSegment = false;
	//length of time to wait before saving buffered data
	private static  long sendIntervalMs = 60000;
	/**
	 * Time of the last save-only merge in addTrackPoint; -1 until first seeded.
	 */
	private static long lastSendTime = -1;

	/**
	 * Flushes, closes and clears the GPX and KML streams so the next openStream reopens each file
	 * with a segment break; the log stream stays open, and a stream whose close fails stays
	 * cached.
	 */
	public static void closeStreams(){
		if(AppConfig.debugLogging) Log.log("Closing trace files");

			if(gpxTrackStream != null){
				try{
					gpxTrackStream.flush();	
					gpxTrackStream.close();
					gpxTrackStream = null;
				} catch (Exception e) {
					//cannot do much.
					if(AppConfig.debugLogging) Log.log("Exception while closing os0 : "+e.getMessage());
				}
			}
			if(waypointGpxStream != null){
				try{
					waypointGpxStream.flush();	
					waypointGpxStream.close();
					waypointGpxStream = null;
				} catch (Exception e) {
					//cannot do much.
					if(AppConfig.debugLogging) Log.log("Exception while closing os2 : "+e.getMessage());
				}
			}
			if(trackKmlStream != null){
				try{
					trackKmlStream.flush();	
					trackKmlStream.close();
					trackKmlStream = null;
				} catch (Exception e) {
					//cannot do much.
					if(AppConfig.debugLogging) Log.log("Exception while closing os3 : "+e.getMessage());
				}
			}
			if(waypointKmlStream  != null){
				try{
					waypointKmlStream.flush();	
					waypointKmlStream.close();
					waypointKmlStream = null;
				} catch (Exception e) {
					//cannot do much.
					
					if(AppConfig.debugLogging) Log.log("Exception while closing os4 : "+e.getMessage());
				}
			}
	}
	
	/**
	 * Creates a timestamped folder under RecordedTraces, writes one merged GPX (flag 0) and one
	 * merged KML (flag 10) from the current trace files, deletes those sources, resets the
	 * controller's track and waypoints, then moves whatever remains in CurrentTraces into the same
	 * folder.
	 */
	public static void exportTraces(){
		OutputStream out = null;
		byte[] b = new byte[1000];
		
        FileConnection fconn = null;
        
        // Computed before the lock, so the folder name reflects the call time.
        String folderName = CacheFiles.formatTimestamp(1);
        String destinationDir = "file:" + AppConfig.rootPath + "RecordedTraces/" + folderName + "/";        

        synchronized(fileLock){
        	if(AppConfig.debugLogging) Log.log("Export lock taken");
        	CacheFiles.createDirectories(AppConfig.rootPath + "RecordedTraces" + "/" + folderName + "/");
        	if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 0) && CacheFiles.isFlagSet(AppConfig.settingsFlags, 0)
        			&& AppConfig.rootPath != null && AppConfig.rootPath.length() > 2){
	            try { 
	                
	                //close all currently open output streams
                    closeStreams();
	                
                    String fileUrl = destinationDir+"WTExport.gpx";

	                fconn = (FileConnection) Connector.open(fileUrl);
                    if (!fconn.exists()){
                        fconn.create();
                    }
	                else {
	                	 //instead, this will overwrite it
	                	fconn.truncate(0);	
	                }
	                out = fconn.openOutputStream();                    
	                out.write(("<?xml version='1.0' encoding='UTF-8' ?>").getBytes());
	            	String groundspeakNs = " xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\"";
	            	
	            	out.write(("<gpx version=\"1.1\" creator=\"GeoJournal\" xmlns=\"http://www.topografix.com/GPX/1/1\"" + groundspeakNs).getBytes());
	            	out.write((" xmlns:rmc=\"urn:net:trekbuddy:1.0:nmea:rmc\">").getBytes());
                    
                    //the whole waypoint file is injected into the new gpx
            	{	
                    String fileToMove = AppConfig.rootPath + "CurrentTraces/" +"wpt.gpx";
                    InputStream in =  CacheFiles.openStream(fileToMove);
                    	
                    if(in != null){
                    	int count = 1;
                    	// count starts at 1 only to enter the loop; read returns -1 at end of
                    	// file, which ends it.
                    	while(count > 0){
                    		count = in.read(b,0,b.length);
                    		if(count > 0) {
                    			out.write(b,0,count); 
                    		}
                    	}
                    	out.flush();
                    	in.close();
                    	// Deleted only after a full copy; after an exception the file is left for
                    	// the sweep at the end to move.
                    	CacheFiles.deleteFile(fileToMove);
                    }
                }
            	{	
                    //now move the data from the current trace file to this
                    String fileToMove = AppConfig.rootPath + "CurrentTraces/" +"gpx.gpx";                    
                    InputStream in =  CacheFiles.openStream(fileToMove);
                    	
                    if(in != null){
                    	int count = 1;
                    	while(count > 0){
                    		count = in.read(b,0,b.length);
                    		if(count > 0) {
                    			out.write(b,0,count); 
                    		}
                    	}
                    	// Closes the trkseg and trk that openStream left open in gpx.gpx.
                    	out.write("</trkseg></trk>".getBytes());
                    	in.close();
                    	CacheFiles.deleteFile(fileToMove);
                    }
                }
            	out.write(("</gpx>").getBytes());
            	
            	        	
            } catch (Exception e) {
	            System.out.println("Exception opening gpx trace file");
	            System.out.println(e.getMessage());
	            e.printStackTrace();
        	} finally{
                try{
                	if(out != null) {
                       	out.flush();
                       	out.close();
                	}
                	if(fconn != null) fconn.close();
                } catch(Exception ex){}
            }
           	// Runs even when the export failed, since the catch swallows the exception.
           	controller.loadedTrack = new TrackLogger();
           	controller.waypoints = null;
        	}
        
        	// The KML export follows the same pattern: styled header, track file, then waypoint
        	// file.
        	if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 10)){
        		synchronized(fileLock){
        			if(CacheFiles.isFlagSet(AppConfig.settingsFlags, 10)
        					&& AppConfig.rootPath != null && AppConfig.rootPath.length() > 2){
	            try { 
	                
	                //close all currently open output streams
                    closeStreams();
	                
                    String fileUrl = destinationDir+"WTExport.kml";

	                fconn = (FileConnection) Connector.open(fileUrl);
                    if (!fconn.exists()){
                        fconn.create();
                    }
	                else {
	                	 //instead, this will overwrite it
	                	fconn.truncate(0);	
	                }
	                out = fconn.openOutputStream();                    
	                // The header defines msn_wt76, with normal and highlighted icon styles used by
	                // waypoint placemarks, and below, lineStyle used by track paths.
	                String str =
	                	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
	                	"<kml xmlns=\"http://earth.google.com/kml/2.2\">"+
	                	"<Document>"+
	                	"<name>GeoJournal export</name>"+
	                	"<open>1</open>"+
	                	"<description></description>"+
	                	"<StyleMap id=\"msn_wt76\">"+
	                	"<Pair>"+
	                	" <key>normal</key>"+
	                	"<styleUrl>#sn_wt76</styleUrl>"+
	                	"</Pair>"+
	                	"<Pair>"+
	                	"<key>highlight</key>"+
	                	"<styleUrl>#sh_wt76</styleUrl>"+
	                	"</Pair>"+
	                	"</StyleMap>"+
	                	"<Style id=\"sn_wt76\">"+
	                	"<IconStyle>"+
	                	"<Icon>"+
	                	"<href>http://geojournal.example/Icons/wt76.png"+
	                	"</href>"+
	                	"</Icon>"+
	                	"</IconStyle>"+
	                	"<ListStyle>"+
	                	"</ListStyle>"+
	                	"</Style>"+
	                	"<Style id=\"sh_wt76\">"+
	                	"<IconStyle>"+
	                	"<scale>1.2</scale>"+
	                	"<Icon>"+
	                	"<href>http://geojournal.example/Icons/wt76.png"+
	                	"</href>"+
	                	"</Icon>"+
	                	"</IconStyle>"+
	                	"<ListStyle>"+
	                	"</ListStyle>"+
	                	"</Style>"  ;           
	                	
                	out.write((str).getBytes());
	                str = "<Style id=\"lineStyle\">"+          
	            	       "<LineStyle>"+
	            	       "<color>99ffac59</color>"+
	            	       "<width>6</width>"+    
	            	       "</LineStyle>"+
	            	       "</Style>";

	                out.write((str).getBytes());
	            {
                    String fileToMove = AppConfig.rootPath + "CurrentTraces/" +"kml.kml";
                    InputStream in =  CacheFiles.openStream(fileToMove);
                	if(in != null){
                		int count = 1;
                    	while(count > 0){
                    		count = in.read(b,0,b.length);
                    		if(count > 0) {
                    			out.write(b,0,count); 
                    		}
                    	}
                    	// Closes the LineString and placemark left open by the last track segment.
                    	out.write("</coordinates></LineString></Placemark>".getBytes());
                    	in.close();
                    	CacheFiles.deleteFile(fileToMove);
                	}
                }
                {
                    String fileToMove = AppConfig.rootPath + "CurrentTraces/" +"wpt.kml";
                    InputStream in =  CacheFiles.openStream(fileToMove);
                    
                    if(in != null){
                    	int count = 1;
                    	while(count > 0){
                    		count = in.read(b,0,b.length);
                    		if(count > 0) {
                    			out.write(b,0,count); 
                    		}
                    	}
                    	in.close();
                    	CacheFiles.deleteFile(fileToMove);
                    }
                }
            	out.write(("</Document></kml>").getBytes());
            	        	
            } catch (Exception e) {
	            System.out.println("Exception opening gpx trace file");
	            System.out.println(e.getMessage());
	            e.printStackTrace();
        	} finally{
                try{
                	if(out != null) {
                       	out.flush();
                       	out.close();
                	}
                	if(fconn != null) fconn.close();
                } catch(Exception ex){}
            }
        			}
        		}
        	}
           	// Runs after both exports whatever their outcome; a fresh TrackLogger drops points
           	// already written to file.
           	controller.trackData = new TrackLogger();
           	controller.waypoints = null;
        }
         
        // Any files left in CurrentTraces, including sources whose copy failed, are moved into the
        // export folder.
        String folderToRead = AppConfig.rootPath + "CurrentTraces/";
        try{
            FileConnection folder = (FileConnection) Connector.open("file:"+folderToRead);
        	Enumeration entries = folder.list();
            while(entries.hasMoreElements()){
        		
        		String entryName = (String)entries.nextElement();
        		{
        			String inString = "file:"+folderToRead+entryName;
        			String outString = destinationDir+entryName;
        			CacheFiles.moveFile(inString,outString);
        		}
            }
        }
        catch(Exception e){
        	if(AppConfig.debugLogging) Log.log("Exception while moving files : "+e.getMessage());
        }
	}
    
}
