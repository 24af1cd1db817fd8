/*
 * Runnable that performs one file operation on a URL inside the task's own monitor and then calls
 * notify, so a thread waiting on the task wakes once the result fields are set. With neither
 * request flag set, it opens the file for reading and publishes a FileConnStream in inputStream.
 * deleteRequested deletes the file, and existsRequested only checks that it exists. The flags must
 * be set before run, and the waiter reads failed and inputStream after being notified.
 */
package app.util;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.ui.AppConfig;

public final class FileTask implements Runnable {

	private String path;
	public InputStream inputStream = null;
	public boolean failed = false;
	public boolean deleteRequested = false;
	public boolean existsRequested = false;
	
	public FileTask(String url, Loader loader) {
		this.path = url;
	}

    public final void run() {
    	synchronized(this) {
	    	// Read mode applies only when neither flag is set; an open error here also sets
	    	// failed.
	    	if (!deleteRequested && !existsRequested) {
	    	
		    	if (AppConfig.debug)
		    		Log.log("Starting fs file retrieval thread");
		    	
		    	FileConnection fc = null;
		        try {
		        	fc = (FileConnection) Connector.open(path, Connector.READ);
		        	
		        	if (fc.exists() == false) {
		        		if (AppConfig.debug)
		        			Log.log("File not found : "+path);
		        		failed = true;
		        	}
		        	
		            inputStream = new FileConnStream(fc.openInputStream(), fc);
		            fc.close();
		        } catch (Exception e) {
		        	if (AppConfig.debug)
			        	Log.log("Exception while opening file : "+ e.getMessage());
		        	System.out.println("Could not open file " + path);
		        	System.out.println("Reason : " + e.getMessage());
		        	failed = true;
		        	try {
		        		if (fc != null)
		        			fc.close();
		        	} catch (Exception ce) {
		        	}
		        } 
	    	}
	    	
	    	// A missing file sets failed, but an exception in this branch is only logged.
	    	if(deleteRequested) {
	    		FileConnection fc = null;
		        try {
		        	fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
		        	if (fc.exists() == false) {
		        		if (AppConfig.debug)
		        			Log.log("File not found for delete : "+path);
		        		failed = true;
		        	} else {
		        		fc.delete();
		        	}
		        	fc.close();
		        } catch (Exception e) {
		        	if (AppConfig.debug)
			        	Log.log("Exception while waiting for file io : "+ e.getMessage());
		        }
	    	}
	    	
	    	// Only failed carries the answer: it stays false when the file exists.
	    	if (existsRequested) {
	    		FileConnection fc = null; 
	    		try { 
	    			fc = (FileConnection) Connector.open(path, Connector.READ);
	    			
	    			if (fc.exists() == false) {
	    				if (AppConfig.debug)
	    					Log.log("File not found for exist check : "+path);
	    				failed = true;
	    			}

	    		 } catch (Exception e) {
	    			 if (AppConfig.debug)
	    				 Log.log("Exception while waiting for file io : "+ e.getMessage());
	    		 } finally {
	    			 try {
	    				 if (fc != null)
	    					 fc.close();
	    			 } catch (Exception e) {
	    				 if (AppConfig.debug)
	    					 Log.log("Exception while closing connector : "+ e.getMessage());
	    			 }
	    		 }
	    	}
	    	// Reached on every path because the exceptions above are caught, so a waiter is woken
	    	// even when the operation failed.
	    	notify();
    	}
    }
}
