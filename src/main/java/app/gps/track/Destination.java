/*
 * Converts waypoints, street locations and POI cache entries into one record with a packed map
 * position, a display name, a way id and a type code (2, 0 and 1). The saved list is kept as gpx
 * text in AppConfig.savedDestinations. saveWaypoint parses that text, puts the new entry first,
 * drops any older entry with the same name, and keeps at most ten. It then writes the list back
 * through toGpx and saves the config.
 */
package app.gps.track;

import app.ui.AppConfig;

import java.io.ByteArrayInputStream;

/** A compatibility class to hold StreetLocation, CacheEntry and Gpx waypoints
 * in a standard format, and to save and restore through a gpx file. 
 */
public final class Destination {

	MapPoint position=null;
	public String name=null;
	public int wayId=-2;
	private int type=-1;
	
	protected Destination() {
	}
	
	public Destination (Waypoint w) {
		position=w.toPoint();
		name=w.name;
		if (name==null) name="wpt "+position.toText();
		if (name.length()<1) name="wpt "+position.toText();
		type=2;
	}
	
	/** Type 0 is a street way */
	public Destination (StreetLocation c) {
		// The centre is the midpoint of the bounding box, with x shifted 26 bits left and added to
		// y to give the packed value. For example, minX 100 and maxX 200 give 150 << 26.
		long cX = (((long)c.minX + (long)c.maxX)/2) << 26;
		long cY = (((long)c.minY + (long)c.maxY)/2 );
		position=new MapPoint(cX + cY );
		name = c.streetName;
		if (name==null) {
			name = "Way - " + c.wayId + position.x + " " + position.y;		
		}
		if (name.length()<1) {
			name = "Way - " + c.wayId + position.x + " " + position.y;
		}
		wayId=c.wayId;
		type=0;
	}
	
	public Destination(CacheEntry c) {
		long cX =((long)c.x) << 26;
		long cY = ((long)c.y );
		position=new MapPoint(cX+cY);
		name=c.name;
		// An unnamed POI takes the configured name for its type, then falls back to a coordinate
		// label. Names shorter than two characters are also replaced.
		if (name==null) name=AppConfig.poiNames[c.type];
		if (name==null) name="POI "+position.toText();
		if (name.length()<2) name="POI "+position.toText();
		type=1;
	}
	
	public final MapPoint getPosition() { return position; }

	// the list size is always 10
	public static Destination[] parseGpx(String gpx, int maxWpt) {
		Destination blank = new Destination();
		// Missing text, or text under five characters, gives ten empty slots without parsing.
		if (gpx==null) return new Destination[10];
		if (gpx.length()<5) return new Destination[10];
		ByteArrayInputStream i = new ByteArrayInputStream (gpx.getBytes());
		DestinationParser wptr = new DestinationParser(blank);
		wptr.setCapacity(10);
		wptr.parse(i);
		Destination[] f=DestinationParser.getWaypoints(wptr);
		return f;
	}
	
	public static synchronized void saveWaypoint(Destination wpt) {
		Destination[] list = parseGpx(AppConfig.savedDestinations,10);
		Destination[] outList = new Destination[10];
		outList[0]=wpt;
		int last=1; // next free slot in outList
		// Old entries with the new waypoint's name are skipped, so the new one replaces them.
		// Copying stops once slot 9 is filled, so the entries at the end are dropped.
		for (int m=0; m< list.length; m++) {
			if (last>9) break; // dont copy too many
			if (list[m]==null) continue;
			if (list[m].name.equals(wpt.name)) continue; // replace it
			outList[last++]=list[m];
		}
		list=outList; // discard old
		AppConfig.savedDestinations=toGpx(list);
		AppConfig.save();
	}
	
	public static String toGpx(Destination[] wpts) {
		String gpx="";
		for (int m=0; m< wpts.length; m++) {
			if (wpts[m]==null) continue;
			// Each non-null entry becomes one wpt element with lat and lon attributes and name,
			// type and wayid children. Elements are joined with no enclosing root. String.valueOf
			// writes a null name as "null".
			gpx = gpx 
				+ "<wpt lat=\""+wpts[m].position.latitudeText()+"\""
				+ " lon="+"\""+wpts[m].position.longitudeText()+"\">"
				+"<name>"+escape(String.valueOf(wpts[m].name))+"</name>"
				+"<type>"+wpts[m].type+"</type>"
				+"<wayid>"+wpts[m].wayId+"</wayid>"
				+"</wpt>";
		}
		return gpx;
	}

	// a name as gpx text: & < > written as entities
	private static String escape(String s) {
		// Only &, < and > are replaced; quotes can stay because the name is element text, not an
		// attribute value.
		StringBuffer b = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c=='&') b.append("&amp;");
			else if (c=='<') b.append("&lt;");
			else if (c=='>') b.append("&gt;");
			else b.append(c);
		}
		return b.toString();
	}

	static void setType(Destination w, int t) {
		w.type=t;
	}
	
}
