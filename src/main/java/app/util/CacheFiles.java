/*
 * Static helpers used across the program: file reading, copying, deleting and downloading through
 * the file connection API or jar resources, cache paths built from URLs, speed-bucket tables that
 * pick zoom, JPEG quality and announcement distances, unit-aware formatting of speeds, distances
 * and times, bit flags kept in a string of 4-bit digits, a whole-degree cosine table and bevelled
 * panel drawing. A download goes from the URL through buildCachePath and createDirectories, then
 * over HTTP with redirects, into a file below getCacheRoot. openStream, openResource and loadImage
 * share static switches set on first use, so later lookups follow the first strategy that worked.
 * initCosineTable must run before getCosine or getSine.
 */
package app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.AppConfig;
import math.fixed.FixedMath;

/*
 * Miscellaneous utilities
 */
public class CacheFiles 
{	
	/**
	 * 180 in fixed point, the divisor toRadians uses to turn degrees times PI into radians.
	 */
	private static long HALF_TURN_DEGREES = FixedMath.fromInt(180);

	// Cosine table of the whole degrees
	static private short m_cosine_tab[] = null;
	/**
	 * Set by initCosineTable: m_scala is 1000 in fixed point, so table entries are cosines times
	 * 1000, and m_degToRad is PI/180 in fixed point.
	 */
	static private long m_scala;
	static private long m_degToRad;

	/**
	 * Created on the first formatTimestamp call and reused; each call resets its time to now.
	 */
	static private Calendar calendar = null;
	// speed in m/s of the positions set by hand (no GPS); the zoom keys step it
	public static long manualSpeed = FixedMath.fromInt(18);
	// Speed/Zoom correspondance table (speeds in m/s)
	static private long SpeedBuckets[] = {FixedMath.fromInt(5), FixedMath.fromInt(8), FixedMath.fromInt(19), FixedMath.fromInt(25), 
		FixedMath.fromInt(30)};
	
	// JPEG quality correspondance table
	static private int JpgBuckets[] = {60, 75, 80, 90, 100, 100};
	
	/**
	 * These tables, and JpgBuckets, have six entries indexed by the bucket 0..5 from
	 * getSpeedBucket, one more than the five thresholds in SpeedBuckets.
	 */
	static private int AnnounceBuckets[] = {100, 150, 250, 350, 600, 1200};
	static private int ZoomBuckets[] = {32, 16, 16, 10, 8, 6};
	static private int PreAnnounceBuckets[] = {300, 450, 700, 1000, 1600, 3000};

	/**
	 * Index i holds the character that stands for the 4-bit value i in flag strings; hexaVal maps
	 * a character back to its index.
	 */
	static private byte[] bHexaTable = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 
		0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
	
	static String LINE_BREAK = "\r\n";
	static public String NEWLINE = "\n";
	
	/**
	 * Scratch fields shared by formatTime, formatShortTime and formatDuration; each call
	 * overwrites them before use.
	 */
	static private int hour=0;
	static private int min=0;

	/**
	 * Integer factors for unit conversion: meters are scaled by 1000 before dividing by
	 * METERS_PER_MILE, giving thousandths of a mile.
	 */
	static private int METERS_PER_MILE = 1609;
	static private int YARDS_PER_MILE = 1760;
	
	/**
	 * Makes the next local openStream call read settings flag 25 again to choose how files are
	 * opened.
	 */
	static public final void resetInitState()
	{
		initState = -1;
	}
	
	/**
	 * Copies fromURL into toURL in 1 KB blocks, then deletes the source. If the destination
	 * already exists nothing is copied or deleted and 0 is still returned; -1 means an IOException
	 * was thrown.
	 */
	static public final int moveFile(String fromURL, String toURL)
	{
		FileConnection to = null;
		FileConnection from = null;
		
		if (AppConfig.debugLog) Log.log("Moving file from "+fromURL+ " to "+toURL);

		try
		{
			// The destination is opened first so that an existing target ends the move before the
			// source is touched.
			to = (FileConnection)Connector.open(toURL,Connector.READ_WRITE);
			if (!to.exists())
			{
				to.create();
				
				from = (FileConnection)Connector.open(fromURL,Connector.READ_WRITE);
				DataInputStream instream = from.openDataInputStream(); 
				// Starts at 1 so the loop runs at least once; read returns -1 at end of stream,
				// which ends it.
				int length = 1;
				
			    DataOutputStream outstream = to.openDataOutputStream();
			    
			    byte[] bufBuffer = new byte[1024];
			    
			    while (length != -1)
			   	{
			    	length = instream.read(bufBuffer);
			    	if (length>0)
			    		outstream.write(bufBuffer, 0, length);
			    }

			    outstream.flush();
			    outstream.close();
			    
			    to.close();
			    
			    // The source is deleted only after the copy has been flushed and closed; an
			    // exception earlier jumps to the catch and leaves the source in place.
			    from.delete();
				from.close();
			}
		}
		catch(IOException ioe)
		{
			if (AppConfig.debugLog) Log.log(ioe.getMessage());
			// Streams and connections opened before the failure are not closed on this path.
			return -1;
		}
		return(0);
	}
	
	// Bitflags
	
	public static final int getHighBits(int flags)
	{
		// Bits 20 and up, shifted down; 0x00300005 gives 3 here and 5 from getLowBits. A negative
		// flags value gives a negative result because the shift keeps the sign.
		return (int) ((flags & (~ 0xFFFFFL)) >> 20);
	}

	public static final int getLowBits(int flags)
	{
		// Low 20 bits, the companion of getHighBits.
		return (flags & 0xFFFFF);
	}
	
	/**
	 * Converts a speed to one of the zoom multipliers.
	 * @param speed Speed in m/s, fixed point.
	 * @return Returns multiplier (zoom) index.
	 */
	public static int getSpeedBucket(long speed) 
	{
		int i;

		// Returns the index of the first threshold the speed is below: 10 m/s passes 5 and 8 and
		// is below 19, so bucket 2; 30 m/s or more falls through to 5.
		for (i = 0; i < 5; i++) 
		{
			if (speed < SpeedBuckets[i]) {
				return i;
			}
		}
		return 5;
	}

	public static long getMaxSpeed() 
	{
		return SpeedBuckets[SpeedBuckets.length - 1];
	}

	/**
	 * Converts a speed to the next zoom multiplier.
	 * @param speed Speed in m/s, fixed point.
	 * @return Returns speed for next multiplier (zoom).
	 */
	public static long getNextSpeedStep(long speed) 
	{
		int i = getSpeedBucket(speed);
		// Buckets 1 and 3 step two places: 6 m/s is bucket 1, moves to 2 and returns 19; 20 m/s is
		// bucket 3 and returns 30+1, which lands in bucket 5. Bucket 0 returns 5, the start of
		// bucket 1.
		if (i == 1 || i == 3) {
			i++;
		}
		return i < 4 ? SpeedBuckets[i] : FixedMath.add(SpeedBuckets[4], FixedMath.fromInt(1)) ;
	}

	/**
	 * Converts a speed to the previous zoom multiplier.
	 * @param speed Speed in m/s, fixed point.
	 * @return Returns speed for previous multiplier (zoom).
	 */
	public static long getPrevSpeedStep(long speed) 
	{
		long nStep;
		int i = getSpeedBucket(speed);
		// Buckets 5 and 2 step down one extra place: 35 m/s (bucket 5) returns 25-1 = 24, in
		// bucket 3; 20 m/s (bucket 3) returns 18, in bucket 2; 10 m/s (bucket 2) drops to 1 and
		// returns 0.
		if (i == 5 || i == 2) {
			i--;
		}
		// Buckets 0 and 1 bottom out at speed 0 instead of reading below SpeedBuckets[0].
		if (i <= 1) {
			return FixedMath.fromInt(0);
		}
		nStep = SpeedBuckets[i - 1];
		return FixedMath.subtract(nStep, FixedMath.fromInt(1));
	}

	/**
	 * Converts a speed index to a JPEG quality level.
	 * @param nSpeedType Above index.
	 * @return Returns JPEG quality level.
	 */
	public static int getJpegQuality(int nSpeedType) 
	{
		// nSpeedType must be 0..5, as from getSpeedBucket; any other value throws
		// ArrayIndexOutOfBoundsException, as in the three getters below.
		return JpgBuckets[nSpeedType];
	}

	/**
	 * Converts a speed index to an announcement distance.
	 * @param nSpeedType Above index.
	 * @return Returns announcement distance in meters.
	 */
	public static int getAnnounceDistance(int nSpeedType) 
	{
		return AnnounceBuckets[nSpeedType];
	}

	/**
	 * Converts a speed index to a zoom level.
	 * @param nSpeedType Above index.
	 * @return Returns zoom level.
	 */
	public static int getZoomLevel(int nSpeedType) 
	{
		return ZoomBuckets[nSpeedType];
	}

	/**
	 * Converts a speed index to a pre-announcement distance (beyond the announcement distance).
	 * @param nSpeedType Above index.
	 * @return Returns pre-announcement distance in meters.
	 */
	public static int getPreAnnounceDistance(int nSpeedType) 
	{
		return PreAnnounceBuckets[nSpeedType];
	}

	/**
	 * Returns the path up to its last '/' (the search runs on the untrimmed path).
	 */
	public static String getDirectoryPath(String path)
	{
		String trimmed;
		int start = 1;

		if (path == null)
			return null;

		// Only one trailing '/' is dropped from the returned copy; the slash search below still
		// runs on the untrimmed path.
		if (path.endsWith("/"))
			trimmed = path.substring(0, path.length() - 1);
		else
			trimmed = path;

		// The search starts at index 1, so a slash at position 0 never counts; start ends one past
		// the last slash. "/a/b/c" and "/a/b/" both give "/a/b", and a name with no slash gives
		// "".
		for (int index = 1; index > 0; index = path.indexOf("/", index) + 1)
			start = index;

		return trimmed.substring(0, start - 1);
	}

	/**
	 * Formatted string with a speed in m/s.
	 * @param speed Speed in m/s, fixed point.
	 * @return Returns formatted speed string.
	 */
	public static String formatFixedSpeed(long speed) 
	{
		// Meters per second times 3600 is meters per hour, and dividing by 100 gives tenths of
		// km/h: 10 m/s gives 360, shown as "36 km/h".
		return formatSpeed(FixedMath.toInt(FixedMath.multiply(speed, FixedMath.fromInt(3600)))/100);
	}
	
	public static String formatSpeed(long tenthsKmh)
	{
		String s;

		// Settings flag 23 selects miles; the same switch is used by formatDistance and
		// formatDistanceDecimal.
		if (isFlagSet(AppConfig.settingsFlags, 23))
		{
			// Tenths of km/h times 1000/1609 gives tenths of mph: 360 gives 223, shown as "22
			// mph".
			long tenthsMph = (tenthsKmh * 1000) / METERS_PER_MILE;
			
			// Below 10 units one decimal is shown, 50 tenths as "5.0 km/h"; from 10 up the tenths
			// are truncated.
			if(tenthsMph<100)
			{
				s = "" +  (tenthsMph/10) + "." + (tenthsMph % 10) +  " mph";
			}
			else
			{
				s = "" +  (tenthsMph/10) +  " mph";
			}						
		}
		else
		{
			if(tenthsKmh<100)
			{
				s = "" +  (tenthsKmh/10) + "." + (tenthsKmh % 10) +  " km/h";
			}
			else
			{
				s = "" +  (tenthsKmh/10) +  " km/h";
			}
		}
		return(s);
	}

	static public String formatTime(Calendar cal)
	{
		String ampm = "";

		if (AppConfig.debugLog) Log.log("Entering time format");
		
		if (AppConfig.debugLog)
			if (cal == null)
				Log.log("Input null!");
		
		// HOUR runs 0..11, so midnight and noon show as 12; 12:05 in the afternoon gives "12:05
		// PM".
		hour = cal.get(Calendar.HOUR);
		if (hour == 0)
			hour = 12;

		if (AppConfig.debugLog) Log.log("hour: "+hour);

		min = cal.get(Calendar.MINUTE);

		// If reading AM_PM throws, the time is returned with an empty suffix.
		try
		{
			if (cal.get(Calendar.AM_PM) == Calendar.AM)
				ampm = "AM";
			else
				ampm = "PM";
		}
		catch (Exception e)
		{
			if (AppConfig.debugLog) Log.log("Exception while getting ampm "+e.getMessage());
		}


		String s = "" + padTwoDigits(hour) +":"+padTwoDigits(min) + " "+ampm;
		return s;
	}
	
	static public String formatShortTime(Calendar cal)
	{
		// 24-hour form with a leading space, such as " 14:05".
		hour = cal.get(Calendar.HOUR_OF_DAY);

		min = cal.get(Calendar.MINUTE);

		String s = " " + padTwoDigits(hour) +":"+padTwoDigits(min);
		return s;
	}
	
	static public String formatDuration(long fDuration)
	{

		// Milliseconds to hours and minutes, with seconds truncated: 5400000 gives 1 hour, leaves
		// 1800000, so 30 minutes and "01:30"; hours of 100 or more print in full.
		hour = (int) (fDuration / (60*60*1000));
		
		fDuration -= (hour * (60*60*1000));

		min = (int) (fDuration / (60 * 1000));

		String s = "" + padTwoDigits(hour) +":"+padTwoDigits(min);
		return s;
	}
	
	static public String formatDistance(long fDistance)
	{
		String s = "";
		long nDistance;
		
		if (isFlagSet(AppConfig.settingsFlags, 23))
		{
			// Distance in meters becomes thousandths of a mile, so the 2000 and 300 limits below
			// mean 2 and 0.3 miles.
			nDistance = (fDistance * 1000) / METERS_PER_MILE;

			if (nDistance < 0)
				nDistance = 0;
			
			// Over 2 miles whole miles are truncated: 5000 m gives 3107 thousandths and "3 mi".
			if (nDistance > 2000)
				s = "" + (nDistance / 1000) + " mi";
			else
			{
				// Thousandths of a mile times 1760/1000 give yards: 800 m gives 497, 874 yd,
				// rounded down to "800 yd"; 300 m gives 186, 327 yd, shown as "320 yd".
				if (nDistance > 300)
					s = "" + (((nDistance * YARDS_PER_MILE) / 1000) / 100) * 100 + " yd";
				else
					if (nDistance >= 0)
						s = "" + (((nDistance * YARDS_PER_MILE) / 1000) / 10) * 10 + " yd";
					else
						s = "-- yd";
			}
		}
		else
		{
			nDistance = fDistance;

			if (nDistance < 0)
				nDistance = 0;
			
			// Metric tiers: above 2000 m whole km ("2 km" for 2999), 301..2000 m rounded down to
			// hundreds ("1200 m" for 1234), 0..300 m to tens ("50 m" for 57).
			if (nDistance > 2000)
				s = "" + (nDistance / 1000) + " km";
			else
			{
				if (nDistance > 300)
					s = "" + (nDistance / 100) * 100 + " m";
				else
					if (nDistance >= 0)
						s = "" + (nDistance / 10) * 10 + " m";
					else
						s = "-- m";
			}
		}
		return (s);
	}
	
// this is displayed differently than the regular distance
	static public String formatDistanceDecimal(long fDistance)
	{
		long nDistance;
		String s;

		if (isFlagSet(AppConfig.settingsFlags, 23))
		{
			// The miles branch has no clamp, so a negative distance formats with negative parts.
			nDistance = (fDistance * 1000) / METERS_PER_MILE;

			s = ""+ (nDistance / 1000) + "." + padTwoDigits((int) (((nDistance) % 1000) / 10)) + " mi";
		}
		else
		{
			nDistance = fDistance;

			if (nDistance < 0)
				nDistance = 0;
			
			// Three decimals are cut to two by dividing the remainder by 10: 1234 m gives "1.23
			// km", 1005 m gives "1.00 km".
			s = ""+ (nDistance / 1000) + "." + padTwoDigits((int) (((nDistance) % 1000) / 10)) + " km";
		}
		return s;
	}

	static public String padTwoDigits(int i)
	{
		// One leading zero below 10: 7 gives "07", 12 stays "12".
		if (i >= 10)
			return("" + i);
		else
			return(("0" + i));
	}
	
	// loads a bytebuffer from a stream
	private static byte[] readStream(InputStream dataStream)
	{
		final int MAX_BUF_SIZE = 2000;
		byte[] read_byte_buf = new byte[MAX_BUF_SIZE];
		int n;
		
		byte[] sr = null;
		try
		{
			if (dataStream == null)
				System.out.println("Stream is null");
			
			ReadAheadStream ra = new ReadAheadStream(dataStream);

			// Reads up to 2000 bytes at a time; each chunk makes a new array one chunk longer and
			// copies the old bytes in. A read returning 0 also ends the loop.
			while ((n = ra.read(read_byte_buf, 0, MAX_BUF_SIZE)) > 0)
			{
				if (sr != null)
				{
					byte[] add = sr;
					sr = new byte[sr.length + n];
					System.arraycopy(add, 0, sr, 0, add.length);
					System.arraycopy(read_byte_buf, 0, sr, add.length, n);
				}
				else
				{
					sr = new byte[n];
					System.arraycopy(read_byte_buf, 0, sr, 0, n);
				}
			}

			dataStream.close();
		}
		catch (Exception e)
		{
			// Any exception is printed and whatever was collected so far is returned; null means
			// no bytes were read.
			System.out.println(e.getMessage());
		}

		return sr;
	}
	
	public static byte[] loadBytes(String filepath)
	{
		InputStream i;
		StreamHolder holder;
		
		try
		{
			// Unlike loadFileBytes this path goes through StreamHolder rather than openStream; any
			// exception gives null.
			holder = new StreamHolder(filepath);
			i = holder.stream;
			
			if (i == null)
				System.out.println("Failed retrieving " + filepath);
			
			return readStream(i);
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		
		return null;
	}

	/**
	 * Tabulates values for the angles [0..90] (91 entries), multiplied by m_scala
	 * to obtain synchronisation with integer implementation of converter.
	 */
	public static void initCosineTable()
	{
		int i;
		long lBase;

		// 91 entries cover 0..90 degrees; getCosine folds every other angle onto this range by
		// symmetry.
		m_cosine_tab = new short[91];

		m_scala = FixedMath.fromInt(1000);
		m_degToRad = FixedMath.divide(FixedMath.PI, FixedMath.fromInt(180));

		for (i = 0; i < 91; i++)
		{
			lBase = FixedMath.multiply(FixedMath.fromInt(i), m_degToRad);
			lBase = FixedMath.cos(lBase);
			lBase = FixedMath.multiply(lBase, m_scala);

			// toInt truncates, so entry 0 is 1000, entry 60 is about 500 and entry 90 about 0, all
			// within a short.
			m_cosine_tab[i] = (short) FixedMath.toInt(lBase);
		}
	}
	
	/**
	 * Looks up the sine of an angle in the table.
	 * @param i angle in degrees.
	 */
	public static final int getSine(short i)
	{
		// sin(i) = cos(90-i): getSine(30) reads the cosine of 60, about 500.
		return(getCosine((short) (90 - i)));
	}

	/**
	 * Looks up the cosine of an angle in the table.
	 * @param x angle in degrees.
	 */
	public static final int getCosine(short x)
	{
		int i;
		// Adding 360 before the modulo brings x from -360 up into 0..359; an angle below -360
		// stays negative and would index outside the table.
		i = ((x + 360) % 360);

		// Cosine is symmetric around 180: 250 becomes 110.
		if (i >= 180)
			i = 360 - i;
		// Between 90 and 180 the cosine is the negative of its supplement: 120 returns minus entry
		// 60, about -500.
		if (i >= 90)
			return(-m_cosine_tab[180-i]);

		return(m_cosine_tab[i]);
	}
	
	public static String commonPrefix(String first, String second)
	{
		// c is the length of the prefix under test and grows while both prefixes match; both
		// strings must be non-null.
		int c = 1;
		int maxSize = first.length();
		
		if (second.length() < maxSize)
			maxSize = second.length();
		
		if (maxSize == 0)
			return "";
		
		// could be optimized
		while (first.substring(0, c).equals(second.substring(0, c)))
		{
			c++;
			if (c > maxSize)
				break;
		}
		
		// The loop leaves c one past the match: "abcd" and "abxy" match at 1 and 2, fail at 3, and
		// give "ab"; equal strings stop when c passes maxSize; different first characters give "".
		return(first.substring(0, c - 1));
	}
	

	/**
	 * Converts a fixed-point angle in degrees to radians.
	 * @param degrees Angle in degrees
	 * @return Value in radians
	 */
	 public static final long toRadians(long degrees)
	{
		// Degrees times PI divided by 180, all in fixed point.
		return(FixedMath.divide(FixedMath.multiply(degrees, FixedMath.PI), HALF_TURN_DEGREES));
	}
	 
	 public static final int normalizeDegrees(int degs)
	{
		// Adds whole turns until non-negative, then wraps: -30 gives 330, 725 gives 5.
		while (degs < 0)
			degs += 360;
		
		return degs % 360;
	}

	public static final synchronized byte[] loadFileBytes(String filepath)
	{
		InputStream i = null;
		
		// No null check: when openStream fails, readStream is called with null.
		i = openStream(filepath);
		
		return readStream(i);
	}


	public static final synchronized InputStream openFileStream(String filepath)
	{
		InputStream is;
		
		is = openStream(filepath);
		
		if (is == null)
			return null;
		
		// A failed open returns null instead of a wrapped null.
		return new ReadAheadStream(is);
	}
	
	
	

	// read a 4 byte little-endian integer from an input stream
	public static final int readInt32(InputStream i)
	{
		int n = 0;
		int ibyte = 0;
		
		try
		{
			// Byte k is shifted left by 8k, so bytes 0x01 0x02 0x00 0x00 give 513.
			for (int k = 0; k < 4; k++)
			{
				ibyte = i.read();
				if (ibyte == -1)
					return(-1);
				
				n |= (ibyte << (k<<3)) & (0xFF<<(k<<3));
			}
		}
		catch (Exception e)
		{
			// End of stream or an exception gives -1, the same value as four 0xFF bytes.
			return(-1);
		}
		
		return(n);

	}


	/**
	 * -1 means flag 25 has not been read since start or the last resetInitState; m_fastIo caches
	 * its value.
	 */
	private static int initState = -1;
	private static boolean m_fastIo = false;
	
	public static synchronized final InputStream openStream(String filepath)
	{
		String fullURL;
		InputStream s = null;
		
		if (AppConfig.debugLog) Log.log("Opening file "+filepath);
		
		// Paths starting with "//local" are files on the device and get the "file:" prefix; any
		// other path is read as a jar resource.
		if (filepath.startsWith("//local"))	
		{

			if (AppConfig.debugLog) Log.log("Opening file locally");
			
			fullURL = "file:" + filepath;
		
			// The fast I/O choice is read once and reused until resetInitState.
			if (initState == -1)
			{
				m_fastIo=isFlagSet(AppConfig.settingsFlags,25);
				initState = 0;
			}
			
			// Without fast I/O the stream is whatever the Loader's task holds after open, which
			// may be null.
			if (!m_fastIo)
			{	
				Loader l = new Loader();
				l.url = fullURL;
				l.open();
			    return l.task.inputStream;
			}
			
			FileConnection fc = null;
			try
			{		
				// The connection is closed as soon as its stream is open; the stream is returned
				// wrapped together with the connection in FileConnStream. Any failure returns
				// null.
				fc = (FileConnection) Connector.open(fullURL, Connector.READ);
		        s = fc.openInputStream();
		        s = new FileConnStream(s, fc);
		        fc.close();
			}
			catch (Exception e)
			{
				if (AppConfig.debugLog) Log.log("Exception opening file !");
				s = null;
			}
		}
		else
		{
			if (AppConfig.debugLog) Log.log("Opening jar file");
			fullURL = filepath;
			
			// fullURL is not used on this branch; the raw path goes to openResource.
			s = openResource(filepath);
		}
	        
		return s;
	}
	
	
	public static final synchronized void deleteFile(String filepath)
	{

		String fullURL;
			
		if (AppConfig.debugLog) Log.log("deleting file "+filepath);
		
		// Only "//local" paths are handled; any other path returns without doing anything.
		if (filepath.startsWith("//local"))	
		{
			if (AppConfig.debugLog) Log.log("deleting file locally");

			fullURL = "file:" + filepath;

			Loader l = new Loader();
			l.url = fullURL;
			l.delete();
			return;
		}
	}


	/**
	 * Linear search of the 16-entry table; -1 when c is not one of its characters.
	 */
	private static short hexaVal(byte c)
	{
		short i;
		for (i = 0; i < 16; i++)
			if (bHexaTable[i] == c)
				return(i);
		return(-1);
	}
	
	public static final void loadConfig()
	{
		byte[] data = null;

		data = loadFileBytes(AppConfig.getIndexFile()+"/POIConfig");
		// A missing or unreadable POIConfig marks the app as having no map data and leaves the
		// current configuration untouched.
		AppConfig.noMapData = data == null;

		if (data != null)
			AppConfig.loadConfig(data);
	}

	public static final short indexOfString(String stringarray[], String string)
	{
		short i;
		
		if (string == null)
			return -1;
		
		// First exact match wins, null entries are skipped, and a null search string gives -1; the
		// short index limits arrays to 32767 entries.
		for (i = 0; i < stringarray.length; i++)
			if (stringarray[i] != null)
				if (stringarray[i].compareTo(string) == 0)
					return(i);
		return(-1);
	}
	
	public static final String setFlag(String s, short nFlag)
	{
		return(writeFlag(s, nFlag, true));
	}
	
	public static final String writeFlag(String s, short nFlag, boolean bValue)
	{
		// s is supposed to be an hex string
		
		int nOffset = nFlag / 4;
		char cChar;
		short nChar;
		String sRet;

		if (s == null)
			s = "";
		
		// The string holds 4-bit digits with the lowest flags in the last character; flag n lives
		// in digit n/4 from the right, bit n%4. It is padded with '0' on the left until that digit
		// exists: null with flag 5 becomes two digits.
		while (nOffset > (s.length()-1))
			s = '0' + s;
		
		// Every character of s must be in bHexaTable; -1 from hexaVal would make the table index
		// below negative.
		nChar = hexaVal((byte) s.charAt(s.length() - 1 - nOffset));
		nFlag %= 4;
		nFlag = (short) (1 << nFlag);
		
		// Setting ORs the bit in, clearing ANDs with its complement within a byte; the result is
		// always 0..15, a valid table index.
		if (bValue == true)
			cChar = (char) bHexaTable[(short)(nChar | nFlag)];
		else
			cChar = (char) bHexaTable[(short)(nChar & (255-nFlag))];
		
		sRet = "";
		// The new string is the digits left of the target, the replaced digit, then the nOffset
		// digits to its right, so its length equals the padded input.
		if (nOffset < (s.length() - 1))
			sRet = s.substring(0, s.length() - nOffset - 1);
		
		sRet += cChar;
		
		if (nOffset > 0)
			sRet += s.substring(s.length() - nOffset, s.length());
		
		return(sRet);
	}

	public static final boolean isFlagSet(String sFlag, int i)
	{
		short nChr;
		int nOffset;
		
		if (sFlag == null)
			return false;
		
		// Same layout as writeFlag; null or a string too short to hold digit i/4 gives false. For
		// i = 5 the second digit from the right is read and its bit value 2 is tested.
		nOffset = i / 4;
		
		if (sFlag.length() <= nOffset)
			return(false);
		
		nChr = hexaVal((byte) sFlag.charAt(sFlag.length() - 1 - nOffset));
		
		if ((nChr & (1 << (i - (nOffset << 2)))) > 0)
			return true;
		else
			return false;
	}
	
	static private String buildCachePath(String url)
	{
		// lastindex -2 is a start marker that lets the loop run once before any slash is found.
		int lastindex = -2;
		int previousindex = -1;
		String path;

		path = url;

		if (url.startsWith("http://"))
			path = path.substring("http://".length());

		// Removing dot segments keeps ".." and "." out of the path built under the cache root.
		path = removeDotSegments(path);

		// Each pass remembers the previous hit, so when indexOf returns -1 previousindex holds the
		// last '/'.
		while (lastindex >= 0 || lastindex == -2)
		{
			previousindex = lastindex;
			lastindex = path.indexOf("/", lastindex + 1);
		}

		if (previousindex > 0)
			path = path.substring(0, previousindex);
		else
			path = "";

		return(getCacheRoot() + path + "/");
	}
	
	public static final void createDirectories(String strPath)
	{
		if (AppConfig.debugLog) Log.log("creating directory : "+strPath);
			
		// An existing full path skips the per-level checks below.
		if (fileExists(strPath))
		{
			if (AppConfig.debugLog) Log.log("Directory already exists");
			return;
		}

		// Searching from position 4 means slashes in the first four characters never end a prefix,
		// so no directory is made for a root such as "//".
		int lastindex = 3;
		String path;
		String newPath;


		path = strPath;

		if (strPath.startsWith("http://"))
			path = strPath.substring("http://".length());


		// The same sanitizing as buildCacheFilePath, so created directories match the file paths
		// built later.
		path = sanitizePath(path,false);

		// keeps the leading slash of the host part
		if (path.startsWith("file://"))
			path = path.substring("file:/".length());

		while (lastindex >= 0 || lastindex == -2)
		{
			// Each slash found ends a prefix, left to right, so parents are made before children:
			// "//localhost/a/b/" checks "//localhost", then "//localhost/a", then
			// "//localhost/a/b".
			lastindex = path.indexOf("/", lastindex + 1);

			if (lastindex > 0) {

				newPath = path.substring(0, lastindex);

				// The host part alone is never created as a directory.
				if (!newPath.equals("//localhost"))
				{
					if (!fileExists("file:" + newPath + "/"))
					{
						try
						{
							if (AppConfig.debugLog) Log.log("Creating subdirectory : " + newPath);
							FileConnection fc = (FileConnection)Connector.open("file:" + newPath);
							fc.mkdir();
							fc.close();
						}
						catch (IOException ioe)
						{
							// A failed level is logged and the loop goes on to deeper levels.
							System.out.println("Exception creating dir : "+ioe.getMessage());
							if (AppConfig.debugLog) Log.log("Exception creating directoy : "+ioe.getMessage());
							ioe.printStackTrace();
						}
						catch (SecurityException se)
						{
							if (AppConfig.debugLog) Log.log("Exception creating directoy : "+se.getMessage());
						}
						catch (Exception e)
						{
							if (AppConfig.debugLog) Log.log("Exception creating directoy : "+e.getMessage());
						}
					}

				}
			}

		}

	}
	
	public static final String buildCacheFilePath(String url)
	{
		int lastindex = -2;
		int previousindex = -1;
		String path2;
		String path;
		String dir;
		String newPath;

		path2 = url;

		if (url.startsWith("http://"))
			path2 = path2.substring("http://".length());

		// keeps the leading slash of the host part
		if (path2.startsWith("file://"))
			path2 = path2.substring("file:/".length());
			

		path = removeDotSegments(sanitizePath(path2,false));

		while (lastindex >= 0 || lastindex == -2)
		{
			previousindex = lastindex;
			lastindex = path.indexOf("/", lastindex + 1);
		}

		if (previousindex > 0)
			dir = path.substring(0, previousindex);
		else
			dir = "";

		// Root, directory and file name: the example gives root + "host/a/img.png_x_1".
		newPath = getCacheRoot() + dir + "/" + path.substring(previousindex+1,path.length());
		return newPath;
	}
	
	// drops "." and ".." segments so the path stays below the cache root
	static private String removeDotSegments(String path)
	{
		StringBuffer sb = new StringBuffer();
		int start = 0;
		// The loop runs to start == length so a trailing slash still yields its empty last segment
		// and is kept.
		while (start <= path.length())
		{
			int end = path.indexOf('/', start);
			if (end < 0)
				end = path.length();
			String segment = path.substring(start, end);
			// A dropped ".." does not remove the segment before it: "a/../b/./c" becomes "a/b/c",
			// "../x" becomes "x", and empty segments as in "a//b" stay.
			if (!segment.equals("..") && !segment.equals("."))
			{
				sb.append(segment);
				if (end < path.length())
					sb.append('/');
			}
			start = end + 1;
		}
		return sb.toString();
	}
	
	static private String getCacheRoot()
	{
		String sCacheRoot = null;
		
		// The index file root wins when it is longer than 2 characters.
		if (AppConfig.getIndexFile()!=null)
			if (AppConfig.getIndexFile().length() > 2)
				sCacheRoot = AppConfig.getIndexFile() +"/POICache/";

		// Fallback under rootPath when no index file root was usable.
		if ((sCacheRoot == null) && (AppConfig.rootPath != null))
		{
			if (AppConfig.rootPath.length() > 2)
				sCacheRoot = AppConfig.rootPath + "/Map/POICache/";
		}

		// With neither root set, cache paths become relative to "".
		if (sCacheRoot == null)
			sCacheRoot = "";
		
		return(sCacheRoot);
	}
	
	public static Image loadImage(String path)
	{
		Image loadedImage = null;
		
		if (AppConfig.debugLog) Log.log("Opening "+path);
		
		try
		{	
			// Once a bare file name has worked, only bare names are tried; the flag is shared with
			// openResource.
			if (useResourcePath)
			{
				try 
				{
					loadedImage = Image.createImage(getFileName(path));
					
				} 
				catch (Exception e1) 
				{
				}
			}
			else 
			{
				try {
					loadedImage = Image.createImage(path);
				} 
				catch(Exception e2) 
				{
				}
				
				// The full path failed, so the name after the last '/' is tried.
				if (loadedImage == null) 
				{
					try
					{
						loadedImage = Image.createImage(getFileName(path));
					} 
					catch(Exception e3)
					{
					}

					// Success by bare name switches every later image and resource lookup to bare
					// names.
					if (loadedImage != null)
						useResourcePath = true;
				}
			}
		}
		catch (Exception e)
		{
			if (AppConfig.debugLog) Log.log("Exception opening image"+path+" :"+e.getMessage());
		}
		if (loadedImage == null)
		{
			if (AppConfig.debugLog) Log.log("Error loading image "+path);
		}
		return(loadedImage);
	}


    /**
    *
    * reads a resource
    */
    public static InputStream openResource(String name)
    {
	    InputStream resource = null;

    	// Same two-step lookup as loadImage: full name first, bare file name second, and success
    	// by bare name sets the shared flag.
    	if (useResourcePath)
    	{	
    		resource = CacheFiles.class.getResourceAsStream(getFileName(name));
    	}
    	else
    	{
    		resource = CacheFiles.class.getResourceAsStream(name);
    		
    		if (resource == null) 
    		{
    			resource = CacheFiles.class.getResourceAsStream(getFileName(name));
    			
    			if (resource != null) {
    				useResourcePath = true;
    			}
    		}
    	}

    	return resource;
    } 
	

    private static String getFileName(String fullName)
    {
    	// The text after the last '/': "img/a.png" gives "a.png"; a name ending in '/' or without
    	// one is returned unchanged.
    	int index = fullName.lastIndexOf('/');
		// a directory has no file name
		if (index >= 0 && index < fullName.length() - 1)
		{
			String localName = fullName.substring(index+1);
			return(localName);
		}
		return(fullName);

    }

    /**
     * Set by loadImage or openResource when a bare file name worked; never cleared in this class.
     */
    private static boolean useResourcePath = false;

    public static boolean fileExists(String fullName)
    {	

    	boolean exists = false;
    	
    	Loader l = new Loader();
    	
    	if (AppConfig.debugLog) Log.log("Verify if file exists : "+fullName);
    	
    	String filename;
    	
    	if (! fullName.startsWith("file:"))
    	{
    		if (fullName.startsWith("//"))
    		{
	    		filename =  "file:"+fullName;
    		}
    		else
    		{
	    		filename =  "file:/"+fullName;
    		}
    	}
    	else
    	{
    		filename = fullName;
    	}
    	
    	filename = sanitizePath(filename,false);
    	
    	
	if (AppConfig.debugLog) Log.log("Reworked filename : "+filename);
    	
    	try
    	{ 	
    		l.url = filename;
    		
    		// The result is read afterwards from l.task.failed; an exception here is logged and
    		// the check still goes on.
    		l.checkExists();

    	}
    	catch (Exception e)
    	{
    		System.out.println(e);
    		if (AppConfig.debugLog) Log.log("Exception while verifying file exists : "+e.getMessage());
    	}

    	try
    	{	
    		//
    		// If the load failed, the file might be in the jar.
    		//
			boolean error = false;
    		
			// A failed file check falls back to the jar, using the name as passed in, not the
			// reworked URL.
			if (l.task.failed) 
			{
				error = true;
			}
    		
			if (error)
			{
				
	    		if (AppConfig.debugLog) Log.log("File not found on FS, checking jar");
	    		
	    		InputStream is = null;
	            is = openResource(fullName);	

	            if (is != null)
	            {
	            	if (AppConfig.debugLog) Log.log("File "+fullName+" found in jar");
	            	return true;
	            }
	            else
	            {
	            	if (AppConfig.debugLog) Log.log("File "+fullName+" not found in jar");
	            	return false;
	            }
    		}
    		
	    	// A file check that did not report failure counts as found.
	    	return(true);
    	} 
    	catch (Exception e)
    	{
    		System.out.println(e);
    		if (AppConfig.debugLog) Log.log("Exception while verifying file exists : "+e.getMessage());
    		// exists is never set, so any exception here reports the file as missing.
    		return(exists);
    	} 
    	
    }
	
	
	/**
	 *  Sanitize path translates a string path as to what is allowed.
	 * @param path - is the path to mangle
	 * @param spacesOnly - true replaces only spaces, false also replaces &, ? and =
	 */
	static private String sanitizePath(String path,boolean spacesOnly)
	{
		String newstring = "";
		int start = 0;
        
		int nIndex;
		// Characters up to the end of a root found in the path are copied unchanged; rootPath is
		// checked second, so it wins when both roots appear.
		if ((nIndex = path.indexOf(AppConfig.getIndexFile())) >= 0)
			start = nIndex + AppConfig.getIndexFile().length();
			
		if ((nIndex = path.indexOf(AppConfig.rootPath)) >= 0)
	        start = nIndex + AppConfig.rootPath.length();
        
		if (AppConfig.debugLog) Log.log("Starting replace in "+path+"from position "+start);
		if (AppConfig.debugLog) Log.log("Based on roots : "+AppConfig.rootPath+" and "+AppConfig.getIndexFile());
		
		for (int i=0;i<(path.length());i++)
        {
        	// Only positions after start are replaced; the character at start itself is kept, so
        	// with no root the first character is never replaced.
        	if (i>start)
	    	{
	    		if (spacesOnly)
	    		{
	    			if (path.substring(i,i+1).equals(" ")==false)
	    			{
	    				newstring = newstring + path.substring(i,i+1);
	    			}
	    			else
	    			{
	    				newstring = newstring + "_";
	    			}
	    		}
	    		else
	    		{
	    			// Space, '&', '?' and '=' become '_': "my file?x=1" gives "my_file_x_1" when
	    			// no root is found.
	    			if (path.substring(i,i+1).equals(" ")==false && path.substring(i,i+1).equals("&")==false && path.substring(i,i+1).equals("?")==false && path.substring(i,i+1).equals("=")==false)
	    			{
	    				newstring = newstring + path.substring(i,i+1);
	    			}
	    			else
	    			{
	    				newstring = newstring + "_";
	    			}
	    		}
	    		
	    	}
	    	else
	    	{
	    		newstring = newstring + path.substring(i,i+1);
	    	}
	    }
		return(newstring);
	}

	static public int downloadFile(String absURL, String filepath)
	{
		byte[] buffer = new byte[1024];
		int rc = 0;
		FileConnection fc = null;

		InputStream his = null;
		OutputStream os = null;

		HttpConnection hc = null;
		Connection conn = null;
		
		if (AppConfig.networkTrace) Log.log("Downloading "+absURL+" to local file "+filepath);

		// The cache directories for the URL exist before the connection is opened.
		createDirectories(buildCachePath(absURL));

		try
		{
			// Only spaces are replaced in the URL so its query stays intact; the local file name
			// below gets the full replacement.
			hc = (HttpConnection)Connector.open(sanitizePath(absURL,true), Connector.READ);
			hc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.9) Gecko/20061206 Firefox/1.5.0.9" );
			int attempts = 0;
			rc = -1;
			// Up to four response codes are read: 301 then 200 writes the file on the second
			// attempt.
			while (rc != HttpConnection.HTTP_OK)
			{
				if (attempts++ < 4)
				{
					if (AppConfig.networkTrace) Log.log("Trying to open URL : "+hc.getURL());
					rc = hc.getResponseCode();
				
					if (AppConfig.networkTrace) Log.log("Response code : "+rc);
					
					// Codes other than redirects and 200 leave the connection as it is, and the
					// next attempt reads its response code again.
					switch (rc)
					{
					case HttpConnection.HTTP_TEMP_REDIRECT:
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_SEE_OTHER:
						
						String newURL = hc.getHeaderField("Location");
						
						if (newURL != null && newURL.startsWith("/"))
						{
							// relative URL - needs host
							StringBuffer sb = new StringBuffer();
							sb.append("http://");
							sb.append(hc.getHost());
							sb.append(':');
							sb.append(hc.getPort());
							sb.append(newURL);
							newURL = sb.toString();
						}
						
						hc.close();

						// The redirect target replaces the old connection, which was closed just
						// before, and the loop asks it for a response.
						hc = (HttpConnection)Connector.open(newURL,Connector.READ);
						hc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.9) Gecko/20061206 Firefox/1.5.0.9" );
						break;
					}
				}
				else
				{
					break;
				}
			}

			// Reaching here without 200 means four attempts ran out; the method falls through to
			// return -1.
			if (rc == HttpConnection.HTTP_OK)
			{
				int len = 0;
				conn = Connector.open("file:" + sanitizePath(filepath,false), Connector.READ_WRITE);
				fc = (FileConnection) conn;

				// An existing file is truncated so stale bytes past the new length do not remain.
				if (!fc.exists())
				{
					fc.create();
					if (AppConfig.networkTrace) Log.log("File did not exist yet, creating");
				}
				else
				{
					if (AppConfig.networkTrace) Log.log("File existed already, truncating");
					fc.truncate(0);
				}
				his = hc.openInputStream();
				os = fc.openOutputStream();

				len = 1;

				// Copies 1 KB blocks until read returns 0 or -1.
				while (len > 0)
				{
					len = his.read(buffer, 0, 1024);
					if (len > 0)
						os.write(buffer, 0, len);
				}
				os.flush();
				his.close();
				os.close();
				return 0;
			}
		
		}
		catch (Exception exe2)
		{
			if (AppConfig.networkTrace) Log.log("Exception during file download " + exe2.getMessage());
			rc = -1;
			System.out.println("Exception : "+exe2.getMessage());
			exe2.printStackTrace();
		}
		finally
		{

			// Runs on both success and failure and closes whatever was opened; a second close of
			// the streams already closed above is harmless.
			try
			{
				if (os != null)
			    {
			    	os.close();
			    	os = null;
			    }
			    if (his != null)
			    {
			    	his.close();
			    	his = null;
			    }
			    if (fc != null)
			    {
			    	fc.close();
			    	fc = null;
			    }
			    if (conn != null)
			    {
			    	conn.close();
			    	conn = null;
			    }
			    if (hc != null)
			    {
			    	hc.close();
			    	hc = null;
			    }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// -1 covers exceptions and responses that never reached 200; 0 is returned only after the
		// file was written.
		return(-1);
	}
	
	/**
	 * Writes a buffer to a new file.
	 */
	public static final void saveBytes(String localPathName,byte[] data)
	{
		if (AppConfig.debugLog) Log.log("Saving buffer to  : "+localPathName);

		FileConnection fc = null;
		Connection conn = null;
		
		try
		{
			// Opened for writing only and created fresh; if create throws, for example when the
			// file already exists, the exception is logged and nothing is written.
			conn = Connector.open(localPathName, Connector.WRITE);
			fc = (FileConnection) conn;

			fc.create();

			if (AppConfig.networkTrace) Log.log("File did not exist yet, creating");

			OutputStream os = fc.openOutputStream();
			os.write(data, 0, data.length);
			os.flush();
			os.close();
			fc.close();
			conn.close();
		}
		catch (Exception e)
		{
			if (AppConfig.debugLog) Log.log("Exception while saving buffer : "+e.getMessage());
		}
		return;

	}
	
	
	public static final String formatTimestamp(int type)
	{		
		String returnvalue = "";
		
		// The shared calendar is created lazily and set to the current time on every call.
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		
		calendar.setTime(new Date());
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1; // Note: zero based!
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		String padmonth,padday,padyear;
		
		// Types 0 and 2 share the date part; the second assignment replaces the first, so the
		// result starts YYYY-MM-DD followed by 'T'.
		if (type == 0 || type == 2)
		{
			padmonth = (month < 10) ? ("0") : "";
			padday = (day < 10) ? ("0") : "";
			padyear  = (year < 10) ? ("0") : "";
			returnvalue = 	padmonth+month + "/" + 
							padday+day + "/" + 
							padyear+year;
			
			padyear  = (year < 10) ? ("0") : "";
			padmonth = (month < 10) ? ("0") : "";
			padday 	 = (day < 10) ? ("0") : "";
			returnvalue = 	padyear+year + "-" + 
							padmonth+month + "-" + 
							padday+day + "T";
			
		}
		
		if (type == 1)
		{
			padmonth = (month < 10) ? ("0") : "";
			padday = (day < 10) ? ("0") : "";
			padyear  = (year < 10) ? ("0") : "";
			returnvalue = 	padmonth+month + "" + 
							padday+day + "" + 
							padyear+year;

			// For type 1 the year-first form YYYYMMDD, without separators, is what is returned.
			padyear  = (year < 10) ? ("0") : "";
			padmonth = (month < 10) ? ("0") : "";
			padday 	 = (day < 10) ? ("0") : "";
			returnvalue = 	padyear+year + "" + 
							padmonth+month + "" + 
							padday+day;
		}
		
		String AM_PM[] = {"AM","PM"};
		int hour, minute, second, ms, ampm;
		
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		ms = calendar.get(Calendar.MILLISECOND);
		ampm = calendar.get(Calendar.AM_PM);
		
		// The time comes from HOUR_OF_DAY, so 24-hour: type 0 ends like "T14:05:09Z", type 1 like
		// "140509Z".
		if (type == 0)
		{
			returnvalue = returnvalue + ((hour < 10) ? "0" : "") + hour + ":" +
									(minute < 10 ? "0" : "") + minute + ":" + 
									(second < 10 ? "0" : "") + second + "Z";
		}
		
		if (type == 1)
		{
			returnvalue = returnvalue + ((hour < 10) ? "0" : "") + hour +
								(minute < 10 ? "0" : "") + minute + 
								(second < 10 ? "0" : "") + second + "Z";
		}
		
		// Type 2 appends milliseconds after the 'Z' without padding, so 7 ms adds "7"; any type
		// other than 0, 1 or 2 returns "".
		if (type == 2)
		{
			returnvalue = returnvalue + ((hour < 10) ? "0" : "") + hour + ":" +
									(minute < 10 ? "0" : "") + minute + ":" + 
									(second < 10 ? "0" : "") + second + "Z" + ms;
		}
		
		return returnvalue;
	}
     
    /**
     * Draws a bevelled panel centred horizontally on x.
     * @param g
     * @param x
     * @param y
     * @param w
     * @param h
     * @param bk_color : background color (top color of a gradient)
     * @param fill_color : bottom color of a gradient
     * @param light : bevel style (0, 1 or 2)
     * @param alpha : background opacity in percent
     * @param fillType : 0 no background, 1 plain background, other values vertical gradient
     */
    public static final void drawBevelPanel(Graphics g, int x, int y, int w, int h, int bk_color, int fill_color, int light, int alpha, int fillType)
    {
        // back
        if (fillType != 0)
        {
        	// One ARGB pixel per panel cell; colors must be 0xRRGGBB without alpha bits, since
        	// alpha is added on top.
        	int[] pixels = new int[w * h];
        	// Percent to an alpha byte: 80 gives 204.
        	int alphaByte = (alpha * 255) / 100;

        	if (fillType == 1)
        	{
        		int color = (alphaByte << 24) + bk_color;
        		for (int row = 0; row < h; row++)
        		{
        			for (int col = 0; col < w; col++)
        			{
        				pixels[col + row * w] = color;
        			}
        		}
        	}
        	else
        	{
        		// vertical gradient from bk_color to fill_color
        		int dRed = (bk_color & 0xFF0000) - (fill_color & 0xFF0000);
        		int dGreen = (bk_color & 0xFF00) - (fill_color & 0xFF00);
        		int dBlue = (bk_color & 0xFF) - (fill_color & 0xFF);
        		// Each channel is kept with 8 extra fraction bits, and the steps are (fill -
        		// background) times 256 divided by h, so h must be above 0. Red 0xFF to 0x00 over
        		// 10 rows steps -6528, about 25.5 a row.
        		int stepRed = -(dRed >> 8) / h;
        		int stepGreen = -dGreen / h;
        		int stepBlue = -(dBlue << 8) / h;
        		int red = (bk_color & 0xFF0000) >> 8;
        		int green = bk_color & 0xFF00;
        		int blue = (bk_color & 0xFF) << 8;
        		for (int row = 0; row < h; row++)
        		{
        			// Dropping the fraction bits puts each channel back in place: red 65280 gives
        			// 0xFF0000.
        			int color = (alphaByte << 24) + ((red << 8) & 0xFF0000) + (green & 0xFF00) + ((blue >> 8) & 0xFF);
        			for (int col = 0; col < w; col++)
        			{
        				pixels[col + row * w] = color;
        			}
        			red += stepRed;
        			green += stepGreen;
        			blue += stepBlue;
        		}
        	}
        	// only the part inside the clip: MicroEmulator's drawRGB does not clip
        	int left = Math.max(x - w/2, g.getClipX());
        	// The panel spans x-w/2 to x-w/2+w and y to y+h; these bounds are its intersection
        	// with the clip.
        	int top = Math.max(y, g.getClipY());
        	int cw = Math.min(x - w/2 + w, g.getClipX() + g.getClipWidth()) - left;
        	int ch = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;
        	// The offset skips the clipped rows and columns of the pixel array: with x 50, w 40
        	// and clip x 40, left is 40 and the first 10 columns are skipped; scanlength stays w.
        	if (cw > 0 && ch > 0)
        		g.drawRGB(pixels, (top - y) * w + left - (x - w/2), w, left, top, cw, ch, true);
        }

        g.setColor(0x808080);
        
        /**
         * light above shadow below
         */
        if (light == 0)
        {
        	// Style 0: white top and left edges, dark bottom and right, mid-grey inner bottom and
        	// outer right.
        	g.setColor(0xFFFFFF);
        	g.drawLine(x-w/2, y, x+w/2, y);
        	g.drawLine(x-w/2, y, x-w/2, y+h);
        	g.setColor(0xD6D3CE);
        	g.setColor(0x424142);
        	// bottom
        	g.drawLine(x-w/2, y+h, x+w/2, y+h);
        	// Right
        	g.drawLine(x+w/2, y, x+w/2, y+h);
        	g.setColor(0x828482);
        	// under bottom
        	g.drawLine(x-w/2, y+h-1, x+w/2, y+h-1);
        	// under Right
        	g.drawLine(x+w/2+1, y, x+w/2+1, y+h);
        }

        /**
         * light above shadow below, with inner edges
         */
        if (light == 2)
        {
        	// Style 2 adds a light grey line above the top and inside the left edge; the inner
        	// bottom and outer right lines are the darkest grey.
        	g.setColor(0xFFFFFF);
        	g.drawLine(x-w/2, y, x+w/2, y);
        	g.drawLine(x-w/2, y, x-w/2, y+h);
        	g.setColor(0xD6D3CE);
        	g.drawLine(x-w/2, y-1, x+w/2, y-1);
        	g.drawLine(x-w/2+1, y, x-w/2+1, y+h);
        	g.setColor(0x828482);
        	// bottom
        	g.drawLine(x-w/2, y+h, x+w/2, y+h);
        	// Right
        	g.drawLine(x+w/2, y, x+w/2, y+h);
        	g.setColor(0x424142);
        	// under bottom
        	g.drawLine(x-w/2, y+h-1, x+w/2, y+h-1);
        	// under Right
        	g.drawLine(x+w/2+1, y, x+w/2+1, y+h);
        }

        /**
         * shadow above light below
         */
        if (light == 1)
        {
        	// Style 1 reverses the light, giving a sunken look; other light values draw no edges.
        	g.setColor(0x828482);
        	g.drawLine(x-w/2, y, x+w/2, y);
        	g.drawLine(x-w/2, y, x-w/2, y+h);
        	g.setColor(0x424142);
        	g.drawLine(x-w/2, y-1, x+w/2, y-1);
        	g.drawLine(x-w/2+1, y, x-w/2+1, y+h);
        	g.setColor(0xFFFFFF);
        	// bottom
        	g.drawLine(x-w/2, y+h, x+w/2, y+h);
        	// Right
        	g.drawLine(x+w/2, y, x+w/2, y+h);
        	g.setColor(0xD6D3CE);
        }
    }
    

    public static final void drawLabeledBox(Graphics g, int x, int y, int w, int h, String label, int bk_color, int fill_color, int textcolor, int style)
    {
        g.setStrokeStyle(Graphics.SOLID);
    	// style picks the bevel; the background is an 80% opaque gradient from bk_color to
    	// fill_color.
    	CacheFiles.drawBevelPanel(g, x, y, w, h, bk_color, fill_color, style, 80, 2);

    	g.setColor(textcolor);
    	// The label is centred on x with its bottom on the panel's bottom edge.
    	g.drawString(label,x,y+h,Graphics.HCENTER | Graphics.BOTTOM);
    }

    public static final void drawLabeledLines(Graphics g, int x, int y, int w, int h, String text[], int bk_color, int fill_color, int textcolor, int style)
    {
        g.setStrokeStyle(Graphics.SOLID);
    	// One panel tall enough for all lines, always with bevel style 0.
    	CacheFiles.drawBevelPanel(g, x, y, w, h*text.length, bk_color, fill_color, 0, 80, 2);

    	g.setColor(textcolor);
    	
    	for (int i=0; i < text.length; i++)
    	{
    		// Line i sits with its bottom at y + (i+1)*h, one row of height h per entry.
    		g.drawString(text[i],x,y+h+i*h,Graphics.HCENTER | Graphics.BOTTOM);
    	}
    }
    
    public static final Calendar parseDate(String date, Calendar c)
    {
    	if (AppConfig.debugLog) Log.log("parsing : "+date);
    	
    	if (c == null)
    		return null;
    	
    	if (date == null)
    		return null;
    			
    	// The values from six successive nextInt calls are used in turn as year, month, day, hour,
    	// minute and second; other fields of c, such as milliseconds, keep their values.
    	IntParser p = new IntParser(date);
    	
    	c.set(Calendar.YEAR, p.nextInt());
    	// Calendar months are zero-based, so a month of 1 is stored as 0.
    	c.set(Calendar.MONTH, p.nextInt() - 1);
    	c.set(Calendar.DAY_OF_MONTH, p.nextInt());
    	
    	c.set(Calendar.HOUR_OF_DAY,  p.nextInt());
    	c.set(Calendar.MINUTE, p.nextInt());
    	c.set(Calendar.SECOND,  p.nextInt());
    	
    	if (AppConfig.debugLog) Log.log("Date parsed !");
    	// The calendar passed in is modified and returned; null c or date returns null.
    	return c;

    }
    
	public static final boolean isDigitChar(char c)
	{
		if (c >= '0' && c <= '9')
			return true;
		return false;
	}
	
	public static final long getTravelTime(long distance, int roadClass)
	{
		long seconds;
		if (AppConfig.routeMode==0)
		{
			 // distance * 3600 / (factor * 1000): with distance 5000 and factor 50 the result is
			 // 360. Mode 0 takes the factor from the road class, other modes one factor per mode;
			 // a factor of 0 throws ArithmeticException.
			 seconds= distance*3600/(AppConfig.unitFactors[roadClass]*1000L);
		}
		else
		{
			 seconds= distance*3600/(AppConfig.modeFactors[AppConfig.routeMode]*1000L);
		}
		return seconds;
	}


	
	/**
	 * @param strMsg
	 * @param strSearched
	 * @param strReplace
	 * @return strMsg with every occurrence of strSearched replaced by strReplace
	 */
	public static String replaceAll(String strMsg, String strSearched, String strReplace)
	{
		int nIndex;
		
		// Each search starts again from the beginning, so strSearched must be non-empty and must
		// not occur in strReplace, or the loop never ends.
		while ((nIndex = strMsg.indexOf(strSearched)) >= 0)
			strMsg = strMsg.substring(0, nIndex) + strReplace + strMsg.substring(nIndex + strSearched.length());
		
		return(strMsg);
	}
	

	/**
	 * @param result A string with ;
	 * @param fieldno Field no (from 0)
	 * @return Returns the text after the fieldno-th ; up to the next semicolon, or null
	 */
	public static String getSemicolonField(String result, int fieldno)
	{
	    int fieldcount = 0;
	    int index = 0;
	    
	    if (result == null) return null;
	    
	    // Each pass moves index one past the next ';': for "a;b;c;" and field 1, index becomes 2.
	    while (fieldcount < fieldno && index < result.length()) 
	    {
	    	index = result.indexOf(";",index) + 1;
	    	// Fewer semicolons than fieldno gives null.
	    	if (index == 0) return null;
	    	fieldcount++;
	    }
	    
	    if (fieldcount == fieldno && index >= 0) 
	    {
	    	int index2;
	    	// A field needs a ';' after it: "a;b;c;" field 1 gives "b", field 0 gives "a", and a
	    	// last field with no closing ';' or an empty first field gives null.
	    	if ((index2 = result.indexOf(";", index)) > 0) 
	    	{
	    		return result.substring(index, index2);
	    	}
	    	else 
	    	{
	    		return null;
	    	}
	    } 
	    else
	    { 
	    	return null;
	    }
	}

	public static String decodeHtmlEntities(String htmlMsg)
	{
		String s;
		// &nbsp; is replaced before &amp;, so "&amp;nbsp;" ends as "&nbsp;" and not a space.
		s = replaceAll(htmlMsg, "&nbsp;", " ");
		s = replaceAll(s, "&amp;", "&");
		return(s);	
	}

	
	// returns arr with s appended, unless it is already present
	private static String[] addUnique(String[] arr, String s)
	{
		String newarr[] = null;
		
		if (arr == null)
		{
			newarr = new String[1];
			newarr[0] = s;
			return(newarr);
		}
		
		// Linear search with equals; entries of arr must be non-null. A null arr gives a new
		// one-element array.
		for (int i=0;i<arr.length;i++)
		{
			if (arr[i].equals(s))
				return arr;
		}
		
		newarr = new String[arr.length + 1];
		for (int i=0;i<arr.length;i++)
		{
			newarr[i] = arr[i];
		}

		newarr[newarr.length-1] = s;
		
		return(newarr);
	}
	
	
	/**
   \brief Get folder names from directory

   \param path is the path where to search
   \param mode 0-strip the last four characters of each folder name ; 1-strip the trailing slash
   \param first what to add as first (index 0) field of the array
   \param last what to add as last field of the array

   \return the array of names (0-n) and first and last options
	 */


	 static public String[] listDirectoryNames(String path,int mode,String first,String last)
	 {
		 String arr[] = null;
		 Connection conn;

		 // The string "null" stands for an empty entry.
		 if (first !=null)
		 {
			 if (first.equals("null"))
				 arr = addUnique(arr, "");
			 else
				 arr = addUnique(arr, first);
		 }

		 // last is added right after first, before any folder names, and is skipped if equal to
		 // first.
		 if (last !=null)
		 {
			 if (last.equals("null"))
				 arr = addUnique(arr, "");
			 else
				 arr = addUnique(arr, last);
		 }

		 // With neither first nor last given, the list starts with "".
		 if (arr==null) arr = addUnique(arr, "");


		 try {
			 conn = Connector.open(path);

			 FileConnection currentDir = (FileConnection) conn;
			 Enumeration fileList = currentDir.list();
			 String fileName;

			 while(fileList.hasMoreElements()) {
				 fileName = (String) fileList.nextElement();

				 System.out.println("fileName"+ fileName);

				 if (fileName.charAt(fileName.length()-1)=='/')
				 {
					 if (mode==0)
					 {
						 // Only entries ending in '/' are folders; mode 0 cuts the last four
						 // characters, slash included, so "abcdefg/" gives "abcd", and names of
						 // four characters or fewer are skipped.
						 if (fileName.length()>4)
						 {
							 arr = addUnique(arr, fileName.substring(0,fileName.length()-4));
						 }
					 }

					 if (mode==1)
					 {
						 // a folder - add folder name
						 if (fileName.length()>1)
						 {
						 // Mode 1 drops only the slash: "maps/" gives "maps".
						 arr = addUnique(arr, fileName.substring(0, fileName.length()-1));
						 }
					 }
				 }
			 }
			 if (conn!=null) conn.close();

			 // Adds "" in mode 0 unless it is already in the list.
			 if (mode==0)
				 arr = addUnique(arr,"");

			 return(arr);
		 }
		 catch (Exception e)
		 {
		 }

		 // On an exception the names gathered so far are returned and the connection is left open.
		 return(arr);
	 }
	 
}
