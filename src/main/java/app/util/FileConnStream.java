/*
 * Wraps a file's input stream so that closing it also closes the FileConnection it came from,
 * which lets a caller hand out just the stream. Every call except close and the array-range read
 * passes straight through to the wrapped stream.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Decorates an InputStream and closes the supplied Connection object when stream is closed.
 */
public final class FileConnStream extends InputStream {
	private InputStream is;
	private FileConnection fc = null;

	// This stream will take care of closing the connection if the close is called.

	FileConnStream(InputStream is, FileConnection fc) {
		this.is = is;
		this.fc = fc;
	}

    public final int available() throws IOException
    {
		return is.available();
    }

    public final void close() throws IOException
    {
	    is.close();
	    fc.close();
    }

	public final void mark(int readlimit)
    {
		is.mark(readlimit);
    }

    public final boolean markSupported()
    {
		return is.markSupported();
    }

    public final int read(byte b[], int off, int len)
    	throws IOException
	{
		int total = 0;
		int n = 1;
	    // Keeps reading until len bytes have arrived or the wrapped stream returns 0 or -1, so one
	    // call gathers several short reads.
	    while (total < len && n > 0) {
			n = is.read(b, off + total, len - total);
			
			if (n > 0)
				total += n;
	    }
	    
	    // Returns -1 only when nothing at all was read, so a partial final chunk is still reported
	    // as data.
	    if(total==0)
	    	return -1;
	    else
	    	return total;
	}

    public final int read(byte b[])
    	throws IOException
	{
	return is.read(b);
    }

    public final int read()
    	throws IOException
    {
		return is.read();
    }
    
    public final synchronized void reset()
	    throws IOException
    {
		is.reset();
    }

    public final long skip(long n)
	    throws IOException
    {
		return is.skip(n);
    }
}
