package app.net;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.util.Log;
import app.util.TraceFiles;

/*
 * Sends the upload queue of TraceFiles (record store "OSMN" record 2: u16
 * record count, then records of u16 kind, u32 length, payload) to the upload
 * URL as the body of an HTTP POST, with the user and the time as query
 * parameters. The queue is emptied when the server answers 200.
 */
public final class Uploader implements Runnable {
	private int timestamp;

	private byte[] data;

	private String url;

	private String user;

	public final void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setUser(String user) {
		this.user = user;
	}

	/** Length of the queue in data: the buffer may be longer than its content */
	static int queueLength(byte[] d) {
		if (d.length < 2) {
			return d.length;
		}
		int count = ((d[0] & 0xff) << 8) | (d[1] & 0xff);
		int pos = 2;
		for (int i = 0; i < count && pos + 6 <= d.length; i++) {
			int len = ((d[pos + 2] & 0xff) << 24) | ((d[pos + 3] & 0xff) << 16)
					| ((d[pos + 4] & 0xff) << 8) | (d[pos + 5] & 0xff);
			pos += 6 + len;
		}
		return pos < d.length ? pos : d.length;
	}

	public final void run() {
		boolean sent = false;
		HttpConnection conn = null;
		try {
			StringBuffer target = new StringBuffer(url);
			target.append(url.indexOf('?') < 0 ? '?' : '&');
			target.append("user=").append(user == null ? "" : encode(user));
			target.append("&time=").append(timestamp);
			conn = (HttpConnection) Connector.open(target.toString(),
					Connector.READ_WRITE);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			int length = queueLength(data);
			conn.setRequestProperty("Content-Length", Integer.toString(length));
			OutputStream out = conn.openOutputStream();
			out.write(data, 0, length);
			out.close();
			sent = conn.getResponseCode() == HttpConnection.HTTP_OK;
			InputStream in = conn.openInputStream();
			while (in.read() >= 0) {
			}
			in.close();
		} catch (Exception e) {
			Log.log("Upload failed : " + e.getMessage());
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		Log.log("Upload " + (sent ? "done" : "refused"));
		TraceFiles.resetStore(sent);
	}

	/** URL-encodes a query value */
	private static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		String hex = "0123456789ABCDEF";
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
				sb.append((char) c);
			} else {
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
			}
		}
		return sb.toString();
	}
}
