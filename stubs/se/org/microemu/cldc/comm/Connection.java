/*
 * Stand-in for a serial (COM) GPS receiver. MicroEmulator has no comm: handler; it looks one up as
 * org.microemu.cldc.<scheme>.Connection, so this class makes Connector.open("comm:<port>;baudrate=<n>") give a
 * CommConnection on any port: it sends the NMEA file of the system property gps.nmea.file (device.gps.NmeaReplay)
 * and takes in and drops what the phone writes to it (the receiver's init sentences).
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import device.gps.NmeaReplay;

public class Connection implements ConnectionImplementation {

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		int baud = 9600;
		int at = name.indexOf(";baudrate=");
		if (at >= 0) {
			String value = name.substring(at + ";baudrate=".length());
			int end = value.indexOf(';');
			baud = Integer.parseInt(end < 0 ? value : value.substring(0, end));
		}
		return new Port(new NmeaReplay().stream(), baud);
	}

	private static final class Port implements CommConnection {
		private final InputStream in;
		private int baud;

		Port(InputStream in, int baud) {
			this.in = in;
			this.baud = baud;
		}

		public int getBaudRate() {
			return baud;
		}

		public int setBaudRate(int newBaud) {
			int old = baud;
			baud = newBaud;
			return old;
		}

		public InputStream openInputStream() {
			return in;
		}

		public DataInputStream openDataInputStream() {
			return new DataInputStream(in);
		}

		public OutputStream openOutputStream() {
			return new OutputStream() {
				public void write(int b) {
				}
			};
		}

		public DataOutputStream openDataOutputStream() {
			return new DataOutputStream(openOutputStream());
		}

		public void close() throws IOException {
			in.close();
		}
	}
}
