/*
 * Part of the GPS receiver stand-ins (Bluetooth GPS, COM GPS, internal GPS): replays the NMEA file named by the
 * system property gps.nmea.file, one epoch (the sentences up to and including a $GPRMC) every gps.nmea.interval
 * ms (default 1000), from the start again after the last one, like a receiver that keeps sending.
 */
package device.gps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class NmeaReplay {

	private final List<String> lines;
	private final long intervalMs;
	private int next;

	public NmeaReplay() throws IOException {
		String file = System.getProperty("gps.nmea.file");
		if (file == null) {
			throw new IOException("no NMEA file: set the system property gps.nmea.file");
		}
		lines = Files.readAllLines(Paths.get(file));
		if (lines.isEmpty()) {
			throw new IOException("empty NMEA file " + file);
		}
		intervalMs = Long.getLong("gps.nmea.interval", 1000L);
	}

	public long getInterval() {
		return intervalMs;
	}

	/** @return the next epoch's sentences, each ended by CR LF */
	public synchronized String nextEpoch() {
		StringBuilder epoch = new StringBuilder();
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(next).trim();
			next = (next + 1) % lines.size();
			if (!line.isEmpty()) {
				epoch.append(line).append("\r\n");
			}
			if (line.startsWith("$GPRMC")) {
				break;
			}
		}
		return epoch.toString();
	}

	/** @return a stream giving the epochs at the receiver's pace until it is closed */
	public InputStream stream() {
		return new InputStream() {
			private byte[] pending = new byte[0];
			private int pos;
			private boolean started;
			private volatile boolean closed;

			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (closed) {
					return -1;
				}
				if (len == 0) {
					return 0;
				}
				if (pos >= pending.length) {
					if (started) {
						try {
							Thread.sleep(intervalMs);
						} catch (InterruptedException e) {
							throw new InterruptedIOException("read interrupted");
						}
					}
					started = true;
					pending = nextEpoch().getBytes("US-ASCII");
					pos = 0;
				}
				if (closed) {
					return -1;
				}
				int n = Math.min(len, pending.length - pos);
				System.arraycopy(pending, pos, b, off, n);
				pos += n;
				return n;
			}

			public int available() {
				return pending.length - pos;
			}

			public void close() {
				closed = true;
			}
		};
	}
}
