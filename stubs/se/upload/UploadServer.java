package upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/*
 * Stand-in for the upload server of app.net.Uploader (the real one is not to
 * be had). Accepts HTTP POSTs on any path on 127.0.0.1, stores each body as
 * DIR/upload-<n>.bin and appends "n user time bytes" to DIR/uploads.txt, then
 * answers 200. Anything but a POST with a body gets 400.
 * Run: java -cp <test classes> upload.UploadServer PORT DIR
 * (the MIDlet's upload URL is then http://127.0.0.1:PORT/upload).
 */
public final class UploadServer {
	private final HttpServer server;

	private final File dir;

	private int count;

	public UploadServer(int port, File dir) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				body.write(b, 0, n);
		}
		int status = 400;
		if ("POST".equals(ex.getRequestMethod()) && body.size() > 0) {
			count++;
			try (OutputStream out = new FileOutputStream(new File(dir, "upload-" + count + ".bin"))) {
				body.writeTo(out);
			}
			String query = ex.getRequestURI().getRawQuery();
			try (OutputStream log = new FileOutputStream(new File(dir, "uploads.txt"), true)) {
				log.write((count + " " + param(query, "user") + " " + param(query, "time") + " "
						+ body.size() + "\n").getBytes("UTF-8"));
			}
			status = 200;
		}
		ex.sendResponseHeaders(status, -1);
		ex.close();
	}

	private static String param(String query, String name) throws java.io.IOException {
		if (query != null)
			for (String p : query.split("&"))
				if (p.startsWith(name + "="))
					return java.net.URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
		return "";
	}

	public static void main(String[] args) throws Exception {
		UploadServer s = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload server on http://127.0.0.1:" + s.getPort() + "/upload, storing in " + args[1]);
	}
}
