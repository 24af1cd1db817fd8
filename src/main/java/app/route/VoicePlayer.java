/*
 * Plays one WAV stream through the Mobile Media API at the configured voice volume. The
 * constructor prepares the player and records its duration, which ExitAnnouncer.playStream reads
 * to time its wait. run starts playback and polls until the duration is known. It then sleeps that
 * long and stops and releases the player and stream.
 */
package app.route;

import app.ui.AppConfig;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class VoicePlayer implements Runnable {
	
	private Player player;
	private InputStream stream;
    long duration=-1;
    
    VoicePlayer(ExitAnnouncer a, InputStream s) {
		try {
			stream=s;
			player = javax.microedition.media.Manager.createPlayer(stream, "audio/x-wav");
            player.prefetch();
            player.realize();
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            // Without a VolumeControl the player keeps its default level.
            if (vc!=null) vc.setLevel(AppConfig.voiceVolume);
            duration = player.getDuration();				
		} catch (Exception e) {
			System.out.println("Exception opening voice file : "+e.getMessage());
			e.printStackTrace();
		}

    }
    	
	public final void run() {
		try {
			player.start();
			duration = player.getDuration();
			// The field is refreshed in this loop while playStream polls it from another thread.
			while ((duration = player.getDuration())==-1) {
                Thread.currentThread().sleep(100);
			}
			Thread.currentThread().sleep(duration/1000);
			try {
                player.stop();
				stream.close();
				player.close();
                player.deallocate();
			} catch (Exception e) {
				
			}
		} catch (Exception e) {
			System.out.println("Exception playing voice file : "+e.getMessage());
			try {
				stream.close();
				player.close();
			} catch (Exception e2) {
			}
		}
	}
    
}
