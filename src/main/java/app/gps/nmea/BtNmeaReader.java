/*
 * Reads NMEA text from a Bluetooth serial connection on its own thread and turns each complete fix
 * into a GpsFix for its owning provider. start opens the connection on the caller's thread and
 * then launches run, which loops reading 2048-byte chunks into an NmeaParser, converts the parsed
 * strings to fixed-point values, updates the owner's state and notifies the listener at a limited
 * rate. On a read failure it closes the streams, waits a second and reconnects. stop either ends
 * the loop directly or sets a flag the loop checks. The connection fields are guarded by the
 * object's monitor, which the loop also uses for its timed waits.
 */
package app.gps.nmea;

import app.ui.AppConfig;
import app.util.CacheFiles;
import app.util.Log;
import app.net.ConnectionFactory;
import math.fixed.FixedMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.StreamConnection;

final class BtNmeaReader implements Runnable {
	/**
	 * Fixed-point factor that converts the NMEA speed in knots to metres per second.
	 */
	private static final long knotsToMps = FixedMath.parse("0.51444444444");

	/** cumulative no of days before each month */
	private static final int DAYS_BEFORE_MONTH[] = new int[12];
	static {
		// Entry 0 stays 0; the table assumes a non-leap year and run adds 29 February separately.
		DAYS_BEFORE_MONTH[1] = 31;
		DAYS_BEFORE_MONTH[2] = 59;
		DAYS_BEFORE_MONTH[3] = 90;
		DAYS_BEFORE_MONTH[4] = 120;
		DAYS_BEFORE_MONTH[5] = 151;
		DAYS_BEFORE_MONTH[6] = 181;
		DAYS_BEFORE_MONTH[7] = 212;
		DAYS_BEFORE_MONTH[8] = 243;
		DAYS_BEFORE_MONTH[9] = 273;
		DAYS_BEFORE_MONTH[10] = 304;
		DAYS_BEFORE_MONTH[11] = 334;
	}

	private GpsListener listener;

	/**
	 * Set by stop when called from another thread; the read loop checks it at the top of each pass
	 * and then stops on its own thread.
	 */
	private boolean stopRequested = false;

	/**
	 * Starts at 0, so the first fix after setListener is always delivered.
	 */
	private long lastNotifyMs;

	/**
	 * Minimum gap between notifications; setListener makes it at least 1000 ms, and it is 0 until
	 * then.
	 */
	private long minIntervalMs;

	private String url;
	private StreamConnection connection;

	private InputStream input;

	private OutputStream output;

	private GpsFix lastFix;

	private final BtGpsProvider owner;

	private Thread thread;

	/** sends the keep-alive bytes while the connection is open */
	private Timer keepAlive;

	public BtNmeaReader(final BtGpsProvider provider, final String url) {

		owner = provider;
		this.url = url;

	}

	public final GpsFix getLastFix() {

		return lastFix;

	}

	private synchronized void open() throws IOException {

		// Returning early when a connection and input stream are both present keeps repeated calls
		// from start and from the read loop from opening a second connection.
		if (isOpen()) {
			// already connected, so leave
			return;
		} else {
			connection = (StreamConnection) ConnectionFactory.open(url, 3, 3000);
		}
		if (AppConfig.debugLogging) {
			Log.log("Opening BT socket");
		}
		input = connection.openInputStream();
		output = connection.openOutputStream();
		if (AppConfig.debugLogging) {
			Log.log("BT sockets opened");
		}

		// A failed write is swallowed, so the connection stays usable for reading even when the
		// setup cannot be sent.
		if (output != null) {
			try {
				// The setup commands are sent unless flag 17 of AppConfig.settingsFlags is set.
				// PSRF103 lines with rate 01 enable GGA (00), GSA (02) and RMC (04) on SiRF
				// receivers and rate 00 turns the other types off, while the PGRMO lines switch
				// all Garmin output off and then back on for GPGGA, GPGSA and GPRMC.
				if (!CacheFiles.isFlagSet(AppConfig.settingsFlags, 17)) {
					if (AppConfig.debugLogging) {
						Log.log("Starting com gps init sequence");
					}
					// configure which NMEA sentences the receiver sends
					output.write(buildSentence("PSRF103,00,00,01,01"));

					output.write(buildSentence("PSRF103,02,00,01,01"));

					output.write(buildSentence("PSRF103,04,00,01,01"));

					output.write(buildSentence("PSRF103,01,00,00,01"));

					output.write(buildSentence("PSRF103,03,00,00,01"));

					output.write(buildSentence("PSRF103,05,00,00,01"));

					output.write(buildSentence("PSRF103,06,00,00,01"));

					output.write(buildSentence("PSRF103,07,00,00,01"));

					output.write(buildSentence("PSRF103,08,00,00,01"));

					output.write(buildSentence("PSRF103,09,00,00,01"));

					output.write(buildSentence("PSRF103,10,00,00,01"));

					output.write(buildSentence("PGRMO,,2"));

					output.write(buildSentence("PGRMO,GPGGA,1"));

					output.write(buildSentence("PGRMO,GPGSA,1"));

					output.write(buildSentence("PGRMO,GPRMC,1"));

				} else if (AppConfig.debugLogging) {
					Log.log("Skipping com init sequence");
				}
				// flush out commands
				output.flush();
			} catch (IOException ioe) {
			}
		}
		// The keep-alive timer first fires one second after opening and then every second, until
		// closeStreams cancels it.
		if (AppConfig.btKeepAlive) {
			(keepAlive = new Timer()).schedule(new KeepAliveTask(this), 1000L, 1000L);
		}
	}

	// wraps a sentence body as "$body*XX\r\n" with its XOR checksum
	private static byte[] buildSentence(String s) {
		// The checksum is the XOR of every byte of the body, written as two upper-case hex digits;
		// a value below 16 gets a leading zero, so 10 becomes "0A".
		byte[] buf = s.getBytes();
		String checksumHex;
		int checksum = 0;
		int i = 0;

		while (i < buf.length) {
			checksum ^= buf[i];
			i++;
		}
		checksumHex = (checksum < 16 ? "0" : "") + Integer.toHexString(checksum);
		String payload = '$' + s + '*' + checksumHex.toUpperCase() + "\r\n";

		byte[] payloadBuf = payload.getBytes();
		if (AppConfig.debugLogging) {
			Log.log("Sending " + new String(payloadBuf));
		}
		return payloadBuf;

	}

	private synchronized void closeStreams() {

		// Cancelling the timer first stops further keep-alive runs before the streams are closed.
		if (keepAlive != null)
			keepAlive.cancel();
		try {
			// One close failing skips the remaining closes, but all three fields are still
			// cleared, so isOpen reports false and the loop reconnects.
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			if (connection != null)
				connection.close();
		} catch (IOException ioe) {

		}
		input = null;
		output = null;
		connection = null;
	}

	/**
	 * Only connection and input are checked; a null output does not count as closed.
	 */
	private synchronized boolean isOpen() {
		if (connection != null && input != null) {
			return true;
		}
		return false;
	}

	public final void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		boolean running = true;
		int bytesRead; // no of bytes actually read
		int skipped = 0;
		short fixParsed = 0;
		long hdop;
		long timestamp = 0L;

		long latitude;
		long longitude;

		byte[] buf;

		QualifiedGpsCoordinates coordinates = null;
		boolean firstTime = true;
		NmeaParser nmeaParser = new NmeaParser();
		Log.log("NMEA parser created");

		try {
			Thread.sleep(200);
		} catch (InterruptedException ignored) {
			Log.log(ignored.toString());
		}

		// The watchdog is given the reader thread and 3100; it is started on the first pass, woken
		// on every later pass and told after each read that data arrived.
		WatchdogThread watchdog = new WatchdogThread(thread, (short) 3100);

		while (running) {
			try {
				if (!stopRequested) {
					// if not already open yet, get it connection (ie very
					// first time & if there is a bluetooth disconnect)
					if (!isOpen()) {
						// Opens the connection if start did not, and reconnects after an error
						// closed the streams.
						this.open();
						// let the port breathe
						try {
							Thread.sleep(200L);
							Log.log("Sleep ended");
						} catch (InterruptedException inteIgn) {

						}
					}
					// read from port
					buf = new byte[2048];

					if (firstTime) {
						watchdog.start();
						firstTime = false;
					} else {
						watchdog.wakeUp();
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						Log.log(ignored.toString());
					}

					// The read blocks until data arrives; -1 means the remote end closed the
					// stream and is turned into an IOException so the outer catch reconnects.
					bytesRead = input.read(buf, 0, 2048);

					if (bytesRead < 0) {
						if (AppConfig.debugLogging) {
							Log.log("BT device close connection");
						}
						IOException ioexception = new IOException("Bluetooth device closed connection");
						throw ioexception;
					}

					watchdog.setReceived(true);

					if (AppConfig.debugLogging) {
						Log.log(new StringBuffer("read ").append(bytesRead).append(" byte from bluetooth connection")
						    .toString());
					}

					// When a read fills the whole buffer right after a chunk that produced a fix,
					// the chunk is dropped and the parser reset to shed the backlog; at most 50
					// chunks in a row are dropped before one is parsed again.
					if (bytesRead >= 2048 && skipped < 50 && fixParsed != 0) {
						if (AppConfig.debugLogging) {
							Log.log(new StringBuffer("Flushing parser, skpped ").append(skipped).toString());
						}
						nmeaParser.reset();
						skipped++;
						continue;
					}

					fixParsed = 0;
					skipped = 0;

					try {
						// Bit 1 of the returned flags marks a complete fix; a result of -1 makes
						// the loop pause half a second before reading again.
						int flags = nmeaParser.feed(buf, bytesRead);
						if ((flags & 1) != 0) {
							fixParsed = 1;
							NmeaData nmeaData = nmeaParser.getFix();
							if (nmeaData != null && nmeaData.fixQuality != null) {

								// A fix quality other than 1, 2 or 3, such as 0 for no fix, drops
								// the state to 2 without building a GpsFix.
								if (!nmeaData.fixQuality.equals("1") && !nmeaData.fixQuality.equals("2")
								    && !nmeaData.fixQuality.equals("3")) {
									setState(2);
								} else {
									// A field that is null or not a number ends this block through
									// the catches below, leaving lastFix and the state unchanged.
									try {
										long altitude = FixedMath.parse(nmeaData.altitude);
										hdop = FixedMath.parse(nmeaData.hdop);
										long vdop = FixedMath.parse(nmeaData.vdop);
										long speed = FixedMath.parse(nmeaData.speedKnots);
										speed = FixedMath.multiply(knotsToMps, speed);
										long course = FixedMath.parse(nmeaData.trueHeading);
										latitude = parseCoordinate(nmeaData.latitude, nmeaData.latHemisphere);
										longitude = parseCoordinate(nmeaData.longitude, nmeaData.lonHemisphere);
										coordinates = new QualifiedGpsCoordinates(latitude, longitude, altitude, hdop, vdop);

										final String date = nmeaData.date;
										final String time = nmeaData.time;

										if ((date != null) && (time != null)) {
											// time is hhmmss.sss: hours and minutes, then the seconds in fixed point
											long seconds = FixedMath.parse(time.substring(4));
											// For time 123519.500 this gives (12 * 60 + 35) *
											// 60000 + 19500 = 45319500 ms.
											int ms = (Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(2, 4))) * 60000
											    + (int) FixedMath.toInt(seconds * 1000L);

											// date is ddmmyy; 10957 is the day count from 1970 to 2000
											int day = Integer.parseInt(date.substring(0, 2));
											int month = Integer.parseInt(date.substring(2, 4));
											int year = Integer.parseInt(date.substring(4, 6));
											long days = 10957 + 365 * year;
											// Adds one day for each leap year from 2000 up to the
											// year before, and the month check below adds the
											// current year's 29 February; for date 010104 this
											// gives 10957 + 1460 + 1 + 0 + 0 = 12418 days, 1
											// January 2004.
											days += (year - 1) / 4 + 1;
											days += DAYS_BEFORE_MONTH[month - 1];
											if ((year % 4) == 0 && month >= 3) {
												days++;
											}
											days += day - 1;

											// Multiplying is done in long arithmetic because days
											// is a long, so the millisecond count does not
											// overflow int.
											timestamp = days * 24 * 60 * 60 * 1000;
											timestamp += ms;
										} else {
											// Without both date and time the fix is stamped with
											// the device clock.
											timestamp = System.currentTimeMillis();
										}

										lastFix = new GpsFix(coordinates, speed, course, timestamp);

										setState(1);

										if (listener != null) {
											final long now = System.currentTimeMillis();

											// Fixes arriving sooner than minIntervalMs after the
											// last notification still replace lastFix but are not
											// passed to the listener.
											if (now - lastNotifyMs >= minIntervalMs) {
												lastNotifyMs = now;
												try {
													listener.onFix(lastFix);
												} catch (Throwable ignored) {
												}
											}
										}
									} catch (NumberFormatException e) {
									} catch (NullPointerException e) {
									}
								}
							}
							// After a fix the loop waits up to 500 ms on this object's monitor
							// before reading again.
							synchronized (this) {
								try {
									wait(500L);
								} catch (InterruptedException ignored) {
								}
							}
							continue;
						}
						if (flags == -1) {
							synchronized (this) {
								try {
									wait(500L);
								} catch (InterruptedException ignored) {
								}
							}
						}
					} catch (Throwable ignored) {
					}
					continue;
				}
				// A stop request is completed here on the reader thread, where stop closes the
				// streams and clears the thread field.
				stop();
				return;
			} catch (Throwable t) {
				// only an interruption ends the thread; other errors reconnect
				if (!(t instanceof InterruptedIOException || t instanceof IOException)
				    && t instanceof InterruptedException) {
					running = false;
				}
				setState(2);
			}
			// After any failure the state is already 2; the streams are closed, the loop waits a
			// second and the parser is reset so the next pass reconnects with fresh input.
			closeStreams();
			synchronized (this) {
				try {
					wait(1000);
				} catch (InterruptedException ignore) {
				}
			}
			nmeaParser.reset();
		}
	}

	private void setState(int state) {
		// Only a change reaches the owner and the listener, so repeated fixes do not fire
		// onStateChanged again.
		if (owner.getState() != state) {
			owner.setState(state);
			if (listener != null) {
				try {
					listener.onStateChanged(state);
				} catch (Throwable t) {
				}
			}
			synchronized (this) {
				try {
					Thread.sleep(0L);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * Converts NMEA ddmm.mmmm or dddmm.mmmm text to signed fixed-point degrees by taking the two
	 * digits before the point and the decimals as minutes; "4807.038" with 'N' gives 48 + 7.038 /
	 * 60, about 48.1173, and 'S' or 'W' negates it. Null text, or text whose point is not after
	 * the first character, returns 0.
	 */
	private static long parseCoordinate(String s, char c) {
		if (s != null) {
			int dec = s.indexOf('.');
			if (dec > 0) {
				int mindex = dec - 2;
				long t1 = FixedMath.parse(s.substring(0, mindex));
				long t2 = FixedMath.parse(s.substring(mindex));

				t1 = t1 + t2 / 60;

				if (c == 'S' || c == 's') {
					t1 = -t1;
				} else if (c == 'W' || c == 'w') {
					t1 = -t1;
				}
				return t1;
			}
		}
		return 0;
	}

	/**
	 * Opens the connection and starts the reader thread.
	 */
	public final synchronized void start() throws IOException {
		Log.log("Entering Bluetooth GPS start method");
		open();

		// A second start only reopens the connection if needed and does not launch another thread.
		if (thread == null) {
			stopRequested = false;
			thread = new Thread(this);
			thread.start();

		}
	}

	/**
	 * Stops the reader thread, or flags it to stop when called from another thread.
	 */
	public final synchronized void stop() {
		if (thread != null) {
			// This branch runs when run calls stop after seeing stopRequested, so the streams can
			// be closed at once.
			if (Thread.currentThread() == thread) {
				// if thread is current thread, terminate
				thread = null;
				closeStreams();
				setState(2);
			} else {
				// flag thread to terminate
				stopRequested = true;
			}
		} else {
			// thread has not been start, just close streams
			closeStreams();
		}
		synchronized (this) {
			try {
				Thread.sleep(40L);
			} catch (InterruptedException ignored) {
			}
		}

	}

	public final void setListener(GpsListener locationListener,
	    int intervalSeconds) {
		listener = locationListener;
		// An interval below 1 second, including the -1 passed by BtGpsProvider, becomes 1000 ms.
		if (intervalSeconds < 1) {
			minIntervalMs = 1000;
		} else {
			minIntervalMs = intervalSeconds * 1000;
		}
	}

	/**
	 * Gives package code the current output stream; it is null while the connection is closed.
	 */
	static OutputStream getOutput(BtNmeaReader reader) {
		return reader.output;
	}
}
