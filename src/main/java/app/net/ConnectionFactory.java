package app.net;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Opens a connection within a time limit: a Bluetooth connect that does not
 * answer would otherwise block its caller for good.
 */
public final class ConnectionFactory implements Runnable {

	private final String url;
	private final int mode;
	private Connection connection;
	private IOException error;
	private boolean done;
	private boolean abandoned;

	private ConnectionFactory(String url, int mode) {
		this.url = url;
		this.mode = mode;
	}

	/**
	 * @param url the connection URL
	 * @param mode Connector.READ, WRITE or READ_WRITE
	 * @param timeoutMs the time the open may take
	 * @return the open connection
	 * @throws IOException when it fails or takes longer than timeoutMs
	 */
	public static Connection open(String url, int mode, int timeoutMs) throws IOException {
		ConnectionFactory opener = new ConnectionFactory(url, mode);
		new Thread(opener).start();
		synchronized (opener) {
			long end = System.currentTimeMillis() + timeoutMs;
			long left = timeoutMs;
			while (!opener.done && left > 0) {
				try {
					opener.wait(left);
				} catch (InterruptedException e) {
					break;
				}
				left = end - System.currentTimeMillis();
			}
			if (!opener.done) {
				opener.abandoned = true;
				throw new InterruptedIOException("No connection to " + url + " within " + timeoutMs + " ms");
			}
			if (opener.error != null) {
				throw opener.error;
			}
			return opener.connection;
		}
	}

	public void run() {
		Connection c = null;
		IOException e = null;
		try {
			c = Connector.open(url, mode, true);
		} catch (IOException ioe) {
			e = ioe;
		} catch (RuntimeException re) {
			e = new IOException(re.toString());
		}
		synchronized (this) {
			connection = c;
			error = e;
			done = true;
			notify();
			if (!abandoned || c == null) {
				return;
			}
		}
		// opened too late: nobody takes it any more
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
