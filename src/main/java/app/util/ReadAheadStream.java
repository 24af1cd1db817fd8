package app.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream with mark and reset and a seekTo over absolute stream positions. total counts
 * the bytes taken from the source.
 */
public final class ReadAheadStream extends java.io.InputStream {
	// The byte array containing the bytes to read.
	private byte buf[];

	// The current position within the byte array.
	private int pos;

	// The number of bytes read from the underlying stream
	// Used to calculate the actual position
	private int total;

	// The stream we are actually reading from.
	private InputStream is;

	private int markpos = -1;

	private int marklimit;

	// The last valid byte in the local buffer.
	private int count;

	private static int DEFAULT_BUFFER_SIZE = 2048;
	
	private void ensureOpen() throws IOException {
		if(is==null)
			throw new IOException("Stream closed");
	}
	/**
	 * Creates the new <code>ReadAheadStream</code> reading from the specified
	 * underlying stream <code>source</code> with the default byte buffer
	 * size.
	 * 
	 * @param source
	 *            the underlying stream to read from.
	 */
	public ReadAheadStream(InputStream source) {
		this(source, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a new <code>ReadAheadStream</code> instance reading from the
	 * underlying stream <code>source</code>.
	 * 
	 * @param source
	 *            the underlying stream to read from.
	 * @param size
	 *            the size of the internal byte buffer.
	 */
	public ReadAheadStream(InputStream source, int size) {
		is = source;
		// Size must be positive.
		if (size > 0) {
			buf = new byte[size];
		} else {
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		total = 0;
	}

	/**
	 * Fills the internal buffer with bytes from the underlying stream.
	 * 
	 * @throws IOException
	 *             If an IOException occurs while trying to read the bytes.
	 */
	private void fill() throws IOException {
		// Without a mark the buffer restarts at 0. With a mark and a full buffer, the marked bytes
		// move to the front. If the mark is already at 0, the mark is dropped once the buffer
		// reaches marklimit; otherwise the buffer doubles, capped at marklimit.
		if (markpos < 0) {
			pos = 0;
		} else if (pos >= buf.length)
			if (markpos > 0) {
				int sz = pos - markpos;
				System.arraycopy(buf, markpos, buf, 0, sz);
				pos = sz;
				markpos = 0;
			} else if (buf.length >= marklimit) {
				markpos = -1;
				pos = 0;
			} else {
				int nsz = pos << 1;
				if (nsz > marklimit) {
					nsz = marklimit;
				}
				byte nbuf[] = new byte[nsz];
				System.arraycopy(buf, 0, nbuf, 0, pos);
				buf = nbuf;
			}
		// If the source returns nothing, count equals pos and no new byte is visible.
		count = pos;
		int n = is.read(buf, pos, buf.length - pos);
		total+=n;
		if (n > 0) {
			count = n + pos;
		}
	}

	/**
	 * Reads and returns the next byte in the stream.
	 * 
	 * @throws IOException
	 *             If an IOException occurs while trying to read the byte.
	 */
	public final synchronized int read() throws IOException {
		ensureOpen();
		if (pos >= count) {
			fill();
			if (pos >= count) {
				return -1;
			}
		}
		return buf[pos++] & 0xFF;
	}

	private int readInternal(byte b[], int off, int len) throws IOException {
		int avail = count - pos;
		if (avail <= 0) {
			// A large read with no mark bypasses the buffer and goes straight into b, counted in
			// total.
			if (len >= buf.length && markpos < 0) {
				int r =  is.read(b, off, len);
				total+=r;
				return r;
			} else {
				fill();
				avail = count - pos;
				if (avail <= 0) {
					return -1;
				}
			}
		}

		// Returns at most what is buffered; read loops to fill the request.
		int cnt = (avail < len) ? avail : len;

		System.arraycopy(buf, pos, b, off, cnt);
		pos += cnt;
		return cnt;
	}

	// Can only seek back within the buffer, or forward by reading the stream up to there
	public final synchronized int seekTo(int position) throws IOException {
		ensureOpen();
			if (total<position)
			{
				// Forward: the gap bytes are read into a scratch array and counted as fully
				// skipped, then the buffer is refilled. Returns 0 on success and -1 when the
				// target is too far back.
				int skip=position-total;
				byte[] skipped=new byte[skip];
				is.read(skipped,0,skip);
				total+=skip;
				fill(); // reset the buffer
				return 0;
			}
			// Backwards only within the last buf.length bytes taken from the source.
			if ((total-buf.length)>position)
			{
				System.out.println("Can't go back more then buffer size");
				return -1;
			}
			// The byte at index count-1 is stream position total-1. For example, total 5000, count
			// 2048 and position 4000 give pos 1048.
			pos = count-(total-position);
		return 0;
	}

	public final synchronized int read(byte b[], int off, int len) throws IOException {
		ensureOpen();
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}

		int n = readInternal(b, off, len);
		if (n <= 0) {
			return n;
		}
		// Returns a short count when the source stops giving bytes, and -1 only when the first
		// attempt found none.
		while (n < len) {
			int nread = readInternal(b, off + n, len - n);
			if (nread <= 0)
				return n;
			n += nread;
		}
		return n;
	}

	/**
	 * See the general contract of the <code>skip</code> method of <code>InputStream</code>.
	 *
	 * @exception IOException  if an I/O error occurs.
	 */

		public final synchronized long skip(long n) throws IOException {
		ensureOpen();
		if (n <= 0) {
			return 0;
		}
		long avail = count - pos;

		// With nothing buffered and no mark, the source skips directly and total is advanced by
		// what it reports.
		if (avail <= 0) {
			// If no mark position set then don't keep in buffer
			if (markpos <0)
			{
				long r = (is.skip(n));
				total +=r;
				return r;
			}
			// Fill in buffer to save bytes for reset
			fill();
			avail = count - pos;
			if (avail <= 0)
				return 0;
			}

		long skipped = (avail < n) ? avail : n;
		pos += skipped;
		return skipped;
	}

	/**
	 * Returns an estimate of the number of bytes that can be read (or
	 * skipped over) from this input stream without blocking.
	 *
	 * @return     the number of bytes that can be read from this input stream
	 *             without blocking.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public final synchronized int available() throws IOException {
		ensureOpen();
		return (count - pos) + is.available();
	}

	/**
	 * Marks the current position in this input stream. A subsequent call to
	 * the <code>reset</code> method repositions this stream at the last
	 * marked position so that subsequent reads re-read the same bytes.
	 *
	 * @param   readlimit    the maximum limit of bytes that can be read before the
	 *                       mark position becomes invalid.
	 *
	 */
	public final synchronized void mark(int readlimit) {
		marklimit = readlimit;
		// Remembers a buffer index; fill may drop it, after which reset throws.
		markpos = pos;
	}

	/**
	 * Repositions this stream to the position at the time the
	 * <code>mark</code> method was last called on this input stream.
	 *
	 * @exception IOException  if the stream has not been marked.
	 */
	public final synchronized void reset() throws IOException {
		ensureOpen();
		if (markpos < 0)
			throw new IOException("Resetting to invalid mark");
		pos = markpos;
	}

	/**
	 * Tests if this <code>InputStream</code> supports mark/reset.
	 *
	 * @return       <code>true</code> as mark is supported in this class
	 *
	 */
	public final boolean markSupported() {
		return true;
	}
	
	/**
	 * Closes this input stream and the underlying input stream.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public final void close() throws IOException {
		if (is == null)
			return;
		is.close();
		is = null;
		// Later calls that check ensureOpen throw after this.
		buf = null;
	}
}
