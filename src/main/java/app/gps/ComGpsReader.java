/*
 * Reads NMEA data from a stream connection on its own thread and turns valid fixes into GpsFix
 * objects. start opens the connection on the caller's thread and launches run. run loops: it
 * reconnects when the input stream is gone, wakes a watchdog, reads up to 2048 bytes and feeds
 * them to an NmeaParser. For a completed record of quality 1, 2 or 3 it converts the fields to
 * fixed point, stores the result as lastLocation and hands it to the listener no more often than
 * minInterval. A connect or read error disconnects, waits a second and retries, and fix status
 * reaches the owning ComGpsProvider through updateState.
 */
package app.gps;

import app.gps.nmea.QualifiedGpsCoordinates;
import app.gps.nmea.GpsFix;
import app.gps.nmea.GpsListener;
import app.gps.nmea.NmeaData;
import app.gps.nmea.NmeaParser;
import app.gps.nmea.WatchdogThread;
import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.Log;
import math.fixed.FixedMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class ComGpsReader implements Runnable
{
  private String status = "Created";
  /**
   * Fixed-point factor from knots to metres per second.
   */
  private static final long knotsToMps = FixedMath.parse("0.51444444444");
  // days before the start of each month in a non-leap year
  private static final int daysBeforeMonth[] = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273,
                                                 304, 334 };
  private StreamConnection connection;
  private InputStream input;
  private OutputStream output;
  private Thread thread;
  /**
   * Set by stop when called from another thread; run sees it at the top of its next pass and calls
   * stop itself.
   */
  private boolean stopRequested = false;
  private String url;
  private GpsListener listener;
  private GpsFix lastLocation;
  private final ComGpsProvider provider;
  /**
   * Minimum milliseconds between fixes handed to the listener; set only by setListener, and 0
   * before that.
   */
  private long minInterval;
  /**
   * Clock time of the last fix handed to the listener.
   */
  private long lastFix;
  /**
   * Static, so each new reader's type applies to every reader; on connect, 4 sends $STA, 3 sends
   * the configuration sentences, and any other value sends nothing.
   */
  private static int receiverType = 3;
  
  public ComGpsReader(ComGpsProvider provider, String url, int type)
  {
    this.provider = provider;
    this.url = url;
    receiverType = type;
    if (AppConfig.gpsTrace) Log.log("Created Com location provder with URL : "+url);
  }
  
  public final GpsFix getLastLocation()
  {
    if (AppConfig.gpsTrace) Log.log("getLastKnowLocation called");
    return this.lastLocation;
  }
  
  private synchronized void connect() throws IOException
  {
    if (AppConfig.gpsTrace) Log.log("Connecting to COM GPS");
    // Nothing is reopened while an input stream exists; disconnect clears it so that the next
    // connect opens the URL again.
    if (!isConnected())
    {
      if (AppConfig.gpsTrace) Log.log("Not connected upon entry, opening url : " + this.url);
      // a socket:// URL gives a plain stream connection, comm: a CommConnection
      StreamConnection connection = this.connection = (StreamConnection)Connector.open(this.url);
      
      if (AppConfig.gpsTrace) 
      { 
        if (connection == null) Log.log("Connection is null");
        else Log.log("Connected created");
      }
      this.input = connection.openInputStream();
      if (AppConfig.gpsTrace)
      {
        if (this.input == null) 
        { 
          Log.log("Inputstream not opened");
          this.status = "Connection failed";
        }
        else 
        {
          Log.log("Inputstream opened");
          this.status = "Connection succeeded";
        }
      }
      this.output = connection.openOutputStream();
      if (AppConfig.gpsTrace) 
      { 
        if (this.output == null) Log.log("Outputstream not opened");
        else  Log.log("Outputtream opened");        
      }
      // The input is already set at this point, so the reader counts as connected even if these
      // writes fail.
      if (this.output != null)
        try
        {
          if (receiverType == 4)
          {
            if (AppConfig.gpsTrace) Log.log("Initializing with $STA - HGE-100");
            this.output.write("$STA\r\n".getBytes());
            this.output.flush();
          }
          // Type 4 returns after $STA; only type 3 goes on to the configuration sentences.
          if (receiverType != 3) return;
          if (AppConfig.gpsTrace) Log.log("Performing com/socket non HGE initialisation sequence");
          // Settings flag 17 skips the sentences but still flushes.
          if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 17))
          {
            if (AppConfig.gpsTrace) Log.log("Skipping com init sequence");
          }
          else
          {
            if (AppConfig.gpsTrace) Log.log("Starting com gps init sequence");
            // The PSRF103 lines keep message types 00, 02 and 04 at rate 1 and set 01, 03 and 05
            // to 10 to rate 0; the PGRMO lines switch all sentences off and then turn GGA, GSA and
            // RMC back on.
            this.output.write(buildSentence("PSRF103,00,00,01,01"));
            this.output.write(buildSentence("PSRF103,02,00,01,01"));
            this.output.write(buildSentence("PSRF103,04,00,01,01"));
            this.output.write(buildSentence("PSRF103,01,00,00,01"));
            this.output.write(buildSentence("PSRF103,03,00,00,01"));
            this.output.write(buildSentence("PSRF103,05,00,00,01"));
            this.output.write(buildSentence("PSRF103,06,00,00,01"));
            this.output.write(buildSentence("PSRF103,07,00,00,01"));
            this.output.write(buildSentence("PSRF103,08,00,00,01"));
            this.output.write(buildSentence("PSRF103,09,00,00,01"));
            this.output.write(buildSentence("PSRF103,10,00,00,01"));
            
            this.output.write(buildSentence("PGRMO,,2"));
            this.output.write(buildSentence("PGRMO,GPGGA,1"));
            this.output.write(buildSentence("PGRMO,GPGSA,1"));
            this.output.write(buildSentence("PGRMO,GPRMC,1"));
          }
          this.output.flush();
        }
        catch (IOException e)
        {
        }
    }
  }
  
  // Wraps the sentence body as "$body*XX\r\n" with its XOR checksum
  private static byte[] buildSentence(String data)
  {
    byte[] bytes = data.getBytes();
    int sum = 0;
    for (int i = 0; i < bytes.length; i++)
    {
      // XOR of every body byte; the $ and * are added afterwards, so they are not part of the sum.
      sum ^= bytes[i];
    }
    String hex = Integer.toHexString(sum).toUpperCase();
    StringBuffer sb = new StringBuffer();
    sb.append('$');
    sb.append(data);
    sb.append('*');
    // Pads to two hex digits: a sum of 10 becomes "0A", not "A".
    if (sum < 16) sb.append('0');
    sb.append(hex);
    sb.append("\r\n");
    data = sb.toString();
    bytes = data.getBytes();
    if (AppConfig.gpsTrace) Log.log("Sending"+ new String(bytes));
    return bytes;
  }
  
  private synchronized void disconnect()
  {
    if (AppConfig.gpsTrace) Log.log("Disconnecting");
    this.status = "disconnect called";
    try
    {
      if (this.input != null) this.input.close();
      if (this.output != null) this.output.close();
      if (this.connection != null) this.connection.close();
    }
    catch (IOException e)
    {
      if (AppConfig.gpsTrace) Log.log("Exception during disconnect :"+ e.getMessage());
    }
    // Nulling input makes isConnected false, which sends run through connect on its next pass.
    this.input = null;
    this.output = null;
    this.connection = null;
  }
  
  private synchronized boolean isConnected()
  {
    if (AppConfig.gpsTrace) 
    {
      Log.log("Checking connection for previous state "+ this.status) ;
      if (this.input == null) Log.log("Inputstream is null for this object");
      else Log.log("Inputstream not null");
    }
    return this.input != null;
  }
  
  public final void run()
  {
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    
    short skipped = 0;
    boolean isRunning = true;
    boolean fixParsed = false;
    NmeaParser parser = new NmeaParser();
    if (AppConfig.gpsTrace) Log.log("NMEA parser created");
    try
    {
      Thread.sleep(200L);
    }
    catch (InterruptedException e)
    {
      if (AppConfig.gpsTrace) Log.log("Exception during initial com GPS sleep time : "+ e.getMessage());
    }
    // Watches this reader's own thread with a 3100 ms timeout.
    WatchdogThread watchdog = new WatchdogThread(this.thread, (short)3100);
    boolean watchdogStarted = false;
    while (isRunning)
    {
      try
      {
        // stop called from this thread clears thread, disconnects and reports state 2 before run
        // returns.
        if (this.stopRequested) 
        {
          stop();
          return;
        }
        if (!isConnected())
        {
          if (AppConfig.gpsTrace) Log.log("Connection lost, reconnecting");
          // An IOException here goes to the outer catch, which disconnects and waits a second
          // before the next attempt.
          connect();
          try
          {
            if (AppConfig.gpsTrace) Log.log("Take a little nap before trying reconnect");
            Thread.sleep(200L);
          }
          catch (InterruptedException e)
          {
            if (AppConfig.gpsTrace) Log.log("Exception in monitor loop : "+e.getMessage());
          }
        }
        byte[] buffer = new byte[2048];
        // Started once, then woken on every later pass.
        if (!watchdogStarted)
        {
          watchdog.start();
          watchdogStarted = true;
        }
        else
        {
            watchdog.wakeUp();
        }
        try
        {
          Thread.sleep(100L);
          if (AppConfig.gpsTrace) Log.log("Taking a nap before reading next chunck of GPS data");
        }
        catch (InterruptedException e)
        {
          if (AppConfig.gpsTrace) Log.log("Exeption restarting monitor"+ e.getMessage());
        }
        int bytesRead = this.input.read(buffer, 0, 2048);
        if (AppConfig.gpsTrace && bytesRead > 0) Log.log("Data received : "+ new String(buffer));
        // -1 means end of stream; turning it into an IOException sends it down the reconnect path.
        if (bytesRead < 0)
        {
          if (AppConfig.gpsTrace) Log.log("Bytes read from connection : " + bytesRead + " throwing exception");
          throw (new IOException("Bluetooth device closed connection"));
        }
        watchdog.setReceived(true);
        // after a parsed record, skip full buffers of backlog (up to 50 times)
        if (fixParsed && bytesRead >= 2048 && skipped < 50 )
        {
          // Example: after a fix, three full 2048-byte reads in a row are dropped, and each drop
          // resets the parser because the dropped bytes break any partial sentence; a following
          // 300-byte read is parsed. At most 50 reads are dropped in a row.
          parser.reset();
          skipped = (short)(skipped + 1);              
          continue;
        }
        fixParsed = false;
        skipped = 0;
        try
        {        
          int parserCode = parser.feed(buffer, bytesRead);
          // Bit 0 of the code marks a completed record; -1 waits up to half a second; any other
          // code goes straight to the next read.
          if ((parserCode & 0x1) != 0)
          {
            fixParsed = true;
            NmeaData data = parser.getFix();
            if (AppConfig.gpsTrace) Log.log("Start processing GPS record");
            if ((data != null) && 
                    (data.fixQuality != null))
            {
              if (AppConfig.gpsTrace) Log.log("Valid record received, quality "+ data.fixQuality);
              // Other qualities, including 0, report state 2 without changing lastLocation.
              if ((data.fixQuality.equals("1")) || 
                      (data.fixQuality.equals("2")) || 
                      (data.fixQuality.equals("3")))
                    
              {
                // An exception while parsing the fields drops this record in the catches below,
                // leaving lastLocation and the state as they were.
                try
                {
                  long altitude = FixedMath.parse(data.altitude);
                  long hdop = FixedMath.parse(data.hdop);
                  long vdop = FixedMath.parse(data.vdop);
                  long speedKnots = FixedMath.parse(data.speedKnots);
                  // 10 knots becomes about 5.14 metres per second.
                  long speedMps = FixedMath.multiply(knotsToMps, speedKnots);
                  long course = FixedMath.parse(data.trueHeading);
                  long latitude = parseCoordinate(data.latitude, data.latHemisphere);
                  long longitude = parseCoordinate(data.longitude, data.lonHemisphere);
                  if (AppConfig.gpsTrace) Log.log("Parsed record longitude : "+data.longitude);
                  QualifiedGpsCoordinates coordinates = new QualifiedGpsCoordinates(latitude, longitude, altitude, hdop, vdop);          
                  long timeStamp = 0;
                  String date = data.date;
                  String time = data.time;
                  if ((date == null) || (time == null))
                  {
                    // Without both a date and a time the local clock is used.
                    timeStamp = System.currentTimeMillis();
                  }
                  else
                  {
                    // time is hhmmss.sss: hours and minutes, then the seconds in fixed point
                    int msec = (Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(2, 4))) * 60000
                               + (int)FixedMath.toInt(FixedMath.parse(time.substring(4)) * 1000L);
                    // For time "123456.78", msec is (12 * 60 + 34) * 60000 + 56780 = 45296780; the
                    // date fields are day, month and two-digit year, in that order.
                    int day = Integer.parseInt(date.substring(0, 2));
                    int month = Integer.parseInt(date.substring(2, 4));
                    int year = Integer.parseInt(date.substring(4, 6));
                    // 10957 is the day number of 2000-01-01 counted from 1970-01-01
                    long utcDay = 10957L + year * 365 + (year - 1) / 4 + 1 + daysBeforeMonth[(month - 1)];
                    // The current leap year's extra day counts only from March on.
                    if (year % 4 == 0 && month >= 3) ++utcDay;
                    utcDay += day - 1;
                    // Day number times milliseconds per day gives UTC milliseconds since 1970.
                    utcDay *= 86400000L;
                    timeStamp = utcDay + msec;
                  }
                  // Stored before the interval check, so getLastLocation returns every valid fix
                  // even when the listener skips it.
                  this.lastLocation = new GpsFix(coordinates, speedMps, course, timeStamp);
                  updateState(1);
                  if (AppConfig.gpsTrace && this.listener == null) Log.log("COM GPS : no listener for record !!");
                  if (this.listener != null)
                  {
                    long now = System.currentTimeMillis();
                    // With the one-second default and fixes every 400 ms, the fixes at 0, 1200 and
                    // 2400 ms are delivered and the rest are dropped.
                    if (now - this.lastFix >= this.minInterval)
                    {
                      this.lastFix = now;
                      try
                      {
                        // Listener errors are swallowed so they cannot stop the read loop.
                        this.listener.onFix(this.lastLocation);
                        if (AppConfig.gpsTrace) Log.log("Location provided to app");
                      }
                      catch (Throwable t)
                      {
                        if (AppConfig.gpsTrace) Log.log("Exception while giving back location to application");
                      }
                    }
                  }
                }
                catch (NumberFormatException e)
                {
                  if (AppConfig.gpsTrace) Log.log("Number format exception");
                }
                catch (NullPointerException e)
                {
                  if (AppConfig.gpsTrace) Log.log("Null pointer exception parsing NMEA sentence");
                }
                catch (Exception e)
                {
                  if (AppConfig.gpsTrace) Log.log("Unknown exception parsing NMEA data : "+ e.getMessage());
                }
              }
              else
              {
                updateState(2);
              }
            }
            // After each completed record the loop pauses up to half a second before reading
            // again.
            synchronized (this)
            {
              try
              {
                wait(500L);
              }
              catch (InterruptedException e)
              {
                if (AppConfig.gpsTrace) Log.log("Interrupted while waiting for next GPS msg");
              }
            }
            continue;
          }
          if (parserCode == -1)
          {
            synchronized (this)
            {
              try
              {
                wait(500L);
              }
              catch (InterruptedException e) {}
            }
            
            continue;
          }
        }
        catch (Throwable t)
        {
          // Errors in parsing or processing skip to the next read without disconnecting.
          continue;
        }
      }
      catch (Throwable e)
      {
        // A connect or read error ends up here: the provider gets state 2, the connection is
        // dropped, and after a one-second wait the next pass reconnects unless a stop was
        // requested.
        if (e instanceof InterruptedIOException)
        {
          if (AppConfig.gpsTrace) Log.log("Timeout while reading, trying reconnect");
        }
        else if (e instanceof IOException)
        {
          if (AppConfig.gpsTrace) Log.log("Connection dropped by GPS");
        }
        else if (e instanceof InterruptedException)
        {
          if (AppConfig.gpsTrace) Log.log("Reading interrupted");
          isRunning = false;
        }
        else
        {
          if (AppConfig.gpsTrace) Log.log("Unknown error while reading GPS data");
        }
        updateState(2);
        if (AppConfig.gpsTrace) 
        {
          Log.log("Something throwable while parsing gps data, disconnecting");
          Log.log("Msg : "+ e.getMessage()); 
        }
        disconnect();
        synchronized (this)
        {
          try
          {
            wait(1000L);
          }
          catch (InterruptedException ie) {}
        }
        // Reset so that no partial sentence from the old connection joins data from the new one.
        parser.reset();
      }
    }
  }
  
  private void updateState(int state)
  {
    // Only changes reach the provider and listener, so a run of valid fixes reports state 1 once.
    if (this.provider.getState() != state)
    {
      this.provider.setState(state);
      if (this.listener != null) try
      {
          this.listener.onStateChanged(state);
        }
      catch (Throwable t)
        {
        }
      synchronized (this)
      {
        try
        {
          Thread.sleep(0L);
        }
        catch (InterruptedException e) {}
      }
    }
  }
  
  /**
   * Reads NMEA ddmm.mmmm, where every digit before the two that precede the dot is degrees:
   * "4807.038" with N gives 48 + 7.038 / 60, about 48.1173, and S or W negates the result. A null
   * string, no dot, or a dot at index 0 gives 0.
   */
  private static long parseCoordinate(String s, char hemisphere)
  {
    if ((s != null) && (s.indexOf('.') > 0))
    {
      int i = s.indexOf('.') - 2;
      long res = FixedMath.parse(s.substring(0, i)) 
                 + FixedMath.parse(s.substring(i)) / 60L;
      if (hemisphere == 'S' || hemisphere == 's') 
      { 
        res = -res; 
      }
      else if (hemisphere == 'W' || hemisphere == 'w')
      {
        res = -res; 
      }
      return res;
    }
    return 0L;
  }
  
  public final synchronized void start() throws IOException
  {
    if (AppConfig.gpsTrace) Log.log("Starting up COM GPS");
    
    // Connects on the caller's thread, so an open failure is thrown to ComGpsProvider's
    // constructor and no thread is started.
    connect();
    if (this.thread == null)
    {
      // Cleared so that an earlier stop request does not end the new thread at once.
      this.stopRequested = false;
      this.thread = new Thread(this);
      this.thread.start();
    }
  }
  
  public final synchronized void stop()
  {
    if (AppConfig.gpsTrace) Log.log("Trying to stop COM GPS");
    if (this.thread != null)
    {
      // Called from run itself, it closes everything now; called from another thread, it only sets
      // the flag and leaves the closing to run.
      if (Thread.currentThread() == this.thread)
      {
        this.thread = null;
        disconnect();
        updateState(2);
      }
      else
      {
        this.stopRequested = true;
      }
    }
    else {
      // Without a thread, only the connection is closed.
      disconnect(); 
    }
    synchronized (this)
    {
      try
      {
        Thread.sleep(40L);
      }
      catch (InterruptedException e) {}
    }
  }
  
  public final void setListener(GpsListener listener, int interval)
  {
    this.listener = listener;
    // interval is in seconds; a value below 1 becomes 1000 ms, and 5 gives 5000 ms.
    if (interval < 1) this.minInterval = 1000L;
    else this.minInterval = interval * 1000;
  }
}
