package app.route;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

import app.ui.AppConfig;
import app.util.CacheFiles;

/** Job 22: a prompt of the voice folder goes to the phone's WAV player. */
public class VoicePlayerTest {

	@Test
	public void promptIsHandedToTheWavPlayer() throws Exception {
		AppConfig.voicePath = "/Voice";
		AppConfig.voiceName = "";
		InputStream in = CacheFiles.openStream(AppConfig.getVoiceDirectory() + "Arrive.wav");
		int size = in.available();
		// the player reads the WAV (MicroEmulator gives none for another content type)
		new VoicePlayer(new ExitAnnouncer(), in);
		// Fewer bytes left shows the player read the stream.
		assertTrue(in.available() < size);
	}
}
