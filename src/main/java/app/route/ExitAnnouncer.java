/*
 * Holds one route instruction and the voice prompts played for it. findSignificant and findNext
 * walk the next chain to the first instruction with a nonzero action code; the first starts at
 * this instruction and the second starts after it. selectExitFile counts passable segments of the
 * street that end near the route and picks the matching numbered exit prompt. The play methods
 * open prompts from the voice directory and pass them to playStream. playStream runs a VoicePlayer
 * on its own thread and sleeps for about the clip's length, so each call blocks its caller.
 */
package app.route;

import app.gps.track.Segment;
import app.gps.track.Street;
import app.gps.track.TileManager;
import app.ui.AppConfig;
import app.util.CacheFiles;

import java.io.InputStream;

/** A route instruction at a node: the prompt played there (fileName), the one played ahead of it
 * (advanceFile), its action code and its distance and time along the route. The instructions of a
 * route form a chain through next.
 */
public final class ExitAnnouncer {
	
	public int distance, time, actionCode, wayId=-1, prevIndex=-1, lastIndex=-1;
	public boolean played=false, prompted=false;
	public RouteNode route=null;
	public ExitAnnouncer next=null;
	String advanceFile, fileName;
	
	public final ExitAnnouncer findSignificant() {
		ExitAnnouncer a = this;
		do {
			if (a.actionCode !=0) return a;
		} while ( (a=a.next)!=null );
		return null;
	}
	
	public final void selectExitFile(TileManager mgr) {
		// The tile at the route point is loaded first so the street for wayId can be looked up.
		mgr.loadTile(route.getPoint(),false);
		Street s = mgr.getStreet(wayId);
		Segment seg = s.firstSegment;
		int count=0,steps=0;
		while (seg != null) {
			if ((seg.accessPenalty>=0) && seg.endNode.hasNearbyRoute())
				count++;
			seg=seg.next;
			// steps is checked after it is incremented, so at most 101 segments are examined.
			steps++; if (steps>100) break;
		}
		// A count of zero, or of more than six, falls to the default and selects the six-exit
		// prompt.
		switch(count) {
			case 1: fileName="RbExit1.wav"; break;
			case 2: fileName="RbExit2.wav"; break;
			case 3: fileName="RbExit3.wav"; break;
			case 4: fileName="RbExit4.wav"; break;
			case 5: fileName="RbExit5.wav"; break;
			case 6: fileName="RbExit6.wav"; break;
			default: fileName="RbExit6.wav"; break;		
		}
		// The same prompt is also used as the advance prompt played ahead of the node.
		advanceFile=fileName;
	}
	
	public final ExitAnnouncer findNext() {
		ExitAnnouncer a = next;
		if (a==null) return a;
		do {
			if (a.actionCode !=0) return a;
		} while ( (a=a.next)!=null );
		return null;
	}	
	
	/* Play the stream and wait about its duration 
	 */
	public final void playStream(InputStream a) {
		if (a==null) {
			return;
		}
		try {
			VoicePlayer vp = new VoicePlayer(this,a);
			Thread t = new Thread(vp);
			t.start();
			int sleeps=0;
			long duration;
			// The loop polls every 100 ms and gives up after 22 sleeps, about 2.2 s. If the
			// duration is still -1 then, sleep(-1) throws and the catch only prints the message.
			while ((duration=vp.duration)==-1) {
                Thread.currentThread().sleep(100);
				if (sleeps++>20) break;
			}
			// Player durations are in microseconds, so 2,500,000 becomes a 2500 ms sleep.
			Thread.currentThread().sleep(duration/1000);
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public final void playExit() {
		if (fileName==null) return;
		if (fileName.length()<1) return;
		if (AppConfig.voiceVolume==0) return;
		// A null stream is ignored by playStream, and its close fails into the empty catch.
		InputStream a = CacheFiles.openStream(AppConfig.getVoiceDirectory()+fileName);
		playStream(a);
		try {a.close();} catch (Exception e){}
		// Only playExit sets prompted; playFile sets only played, and playThen sets neither flag.
		prompted=true;
		played=true;
	}
	
	public final void playThen() {
		if (fileName==null) return;
		if (fileName.length()<1) return;
		if (AppConfig.voiceVolume==0) return;
		// Because playStream blocks, "Then" plays fully before this instruction's prompt.
		InputStream a = CacheFiles.openStream(AppConfig.getVoiceDirectory()+"Then.wav");
		playStream(a);
		try {a.close();} catch (Exception e){}
		a = CacheFiles.openStream(AppConfig.getVoiceDirectory()+fileName);
		playStream(a);
		try {a.close();} catch (Exception e){}	
	}	
	
	public static void play(String s) {
		// A bare file name is wrapped in a throwaway instance so that playExit's name and volume
		// checks apply.
		ExitAnnouncer a = new ExitAnnouncer();
		a.fileName=s;
		a.playExit();
	}
	
	public final void playFile() {
		if (advanceFile==null) return;
		if (advanceFile.length()<1) return;
		if (AppConfig.voiceVolume==0) return;
		InputStream a = CacheFiles.openStream(AppConfig.getVoiceDirectory()+advanceFile);
		playStream(a);
		try {a.close();} catch (Exception e){}
		played=true;
	}	
	
}
