/*
 * Stand-in for a Bluetooth GPS receiver and for the phone's Bluetooth radio. The radio is BlueCove 2.1.0's
 * emulator (bluecove.stack=emulator, bluecove-emu, in this JVM, no network); the receiver is a second emulated
 * device (name EmuDevice0B1000000000, address 0B1000000000) offering a serial port service (SPP, UUID 0x1101,
 * RFCOMM channel 1) that sends the NMEA file of the system property gps.nmea.file (device.gps.NmeaReplay) and
 * takes in and drops what the phone writes (init sentences, keep-alive bytes).
 * Start a run with: java -cp <run classpath> -Dgps.nmea.file=<file.nmea> device.gps.BluetoothGps
 * org.microemu.app.Main wt.WeTravelMain (the first argument is the class whose main starts the phone).
 */
package device.gps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps implements Runnable {

	private static boolean started;

	/**
	 * Starts the emulated radio and the GPS receiver; from then on every thread of this JVM that does not have
	 * a Bluetooth stack of its own uses the phone's radio.
	 */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "0");
		if (System.getProperty("bluecove.emulator.properties") == null) {
			// an inquiry of about one second instead of eleven
			File config = File.createTempFile("bluecove-emulator", ".properties");
			config.deleteOnExit();
			try (FileWriter w = new FileWriter(config)) {
				w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
			}
			System.setProperty("bluecove.emulator.properties", config.getPath());
		}
		NmeaReplay replay = new NmeaReplay();
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.runNewEmulatorStack(new BluetoothGps(replay));
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		started = true;
	}

	private final NmeaReplay replay;

	private BluetoothGps(NmeaReplay replay) {
		this.replay = replay;
	}

	/** The receiver: serves one phone connection after the other. */
	public void run() {
		try {
			StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:" + new UUID(0x1101) + ";name=EmuGPS");
			while (true) {
				StreamConnection c = service.acceptAndOpen();
				final InputStream in = c.openInputStream();
				Thread drain = new Thread(() -> {
					try {
						while (in.read() >= 0) {
						}
					} catch (IOException closed) {
					}
				}, "Bluetooth GPS input");
				drain.setDaemon(true);
				drain.start();
				try (OutputStream out = c.openOutputStream()) {
					while (true) {
						out.write(replay.nextEpoch().getBytes("US-ASCII"));
						out.flush();
						Thread.sleep(replay.getInterval());
					}
				} catch (IOException closed) {
					// the phone went away: wait for the next connection
				}
				c.close();
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("Bluetooth GPS stand-in stopped: " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null,
				(Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
