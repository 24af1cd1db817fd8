/*
 * Runs one route search on its own thread and reports through a state code. run does nothing
 * unless the state is already 1. It ends with 2 when RouteNode.findRoute returned a route, and
 * with 4 when the result is null or an exception was thrown. On a first out-of-memory error it
 * resets RouteNode and starts a fresh calculator with retryCount 1, which becomes the shared
 * instance. A second out-of-memory error sets the host error code to 1.
 */
package app.route;

import app.map.NavCanvas;
import app.ui.NavigationController;

/** A thread for calculating routes. */
public final class RouteCalculator implements Runnable {

	private static RouteCalculator instance;
	
	private int state=0;

	private long fromPos;
	private long toPos;
	private int mode;
	public RouteNode result=null;
	private NavCanvas callback;
	public static NavigationController host = null;
	
	public RouteCalculator() {
	}
	
	public synchronized void setState(int ns) { state=ns; }
	public synchronized int getState() { return state;}
	public synchronized int getProgress() { 
		// Progress is how far the best estimate has fallen from the start estimate. For example,
		// start 2000 and best 500 give 100 - 100*500/2000 = 75.
		if ((RouteNode.startEstimate==0) || (RouteNode.bestEstimate==Integer.MAX_VALUE)) return 0;
		return (100 - 100 * RouteNode.bestEstimate / RouteNode.startEstimate );
	}
	
	// Returns true if the state was actually changed.
	public synchronized boolean transition (int expected, int target) {
		if (state==expected) { state=target; return true; }
		return false;
	}
	
	public synchronized static RouteCalculator getInstance() {
		if (instance==null)
			instance=new RouteCalculator();
		return instance;
	}
	
	private synchronized static void setInstance(RouteCalculator p) {instance=p;}
	
	public final void configure(NavigationController master, NavCanvas screen, 
			long startNode, long endNode, 
			int mode) {
		// host is static, so configuring any calculator replaces the controller that all of them
		// use.
		this.host=master;
		this.callback=screen;
		this.fromPos=startNode;
		this.toPos=endNode;
		this.mode=mode;
	}
	
	private int retryCount=0;
	
	public final void run() {
		if (getState() != 1) return;
		setState(1);
		System.gc();
		Runtime rt = Runtime.getRuntime();
		long free = rt.freeMemory();
		
		// With under 350000 bytes free, or on a retry, the host is paused and garbage is collected
		// twice before the search.
		if ((free < 350000) || (retryCount>0)) {
			System.out.println("Flushing memory");
			host.onPause();
			System.gc();
			System.gc();
		}

		boolean running=true;
		try {
			System.out.println(" "+ fromPos +" " + toPos + " "+mode);
			result=RouteNode.findRoute(this.fromPos, this.toPos, mode);
		}
		catch (OutOfMemoryError e) {
			System.out.println("We got an out of memory in route calculation, restarting full flush");
			if (retryCount==0) {
				// running false stops this thread's finally block from setting a state or
				// resuming, because the relaunched calculator does both.
				running=false; // we will relaunch ourselves
				RouteNode.resetAll();
				// Recover memory and relaunch thread
				RouteCalculator rc = new RouteCalculator();
				rc.configure(host, callback, fromPos, toPos, mode);
				// retryCount 1 forces the memory flush and makes the next out-of-memory error
				// final.
				rc.retryCount=1;
				rc.setState(1);
				setInstance(rc);
				new Thread(rc).start();
			}
			else {
				// There is no further retry; finally then sets state 4 because result is still
				// null.
				host.errorCode=1;
				RouteNode.resetAll();
			}
		}		
		catch (Exception e) {
			setState(4);
			System.out.println("Exception in route calculation");
			e.printStackTrace();
			System.out.println(e.toString());
			System.out.println(" "+ fromPos +" " + toPos + " "+mode);
			host.errorCode=9;
		}
		finally {
			if (running) {
				if (result==null)
					setState(4);
				else
					setState(2);
				System.gc();
				// The final state is set before the canvas redraw and the host resume.
				callback.startDrawThread();
				host.onResume();
			}
		}
	}
}
