package app.ui;

import app.route.ExitAnnouncer;
import app.util.CacheFiles;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Displays a gauge to the user to set the volume and previews some sound.
 *
 */
public final class VolumeScreen implements Screen, CommandListener
{
	private Command
			cancelCommand,
			okCommand,
          testCommand,
          muteCommand;
			
	private Gauge volumeGauge;
	private NavigationController navigator;
	private Display display;
  
	// ==================================
	//        Public interface
	// ==================================

	public VolumeScreen() 
	{
		cancelCommand = new Command("Cancel", Command.EXIT, 3);
		okCommand = new Command("Ok", Command.OK, 1);
        testCommand = new Command("Test", Command.ITEM, 2);
        muteCommand = new Command("Mute", Command.ITEM, 2);
		// The gauge is interactive, with range 0 to 100.
		volumeGauge = new Gauge("Volume: ", true, 100, 1);
	}
	
	/**
	 * Store the navigation controller to advance the flow and remember the 
	 * display for later usage. 
	 */
	public final void init(Display display, NavigationController navigator)
	{
		this.navigator = navigator;
		this.display = display;
	}

	/**
	 * Build a form and display it.
	 */
	public final void run()
	{
		Form volumeForm = new Form("Set Sound Volume");

		volumeForm.addCommand(testCommand); 
		volumeForm.addCommand(okCommand);
        volumeForm.addCommand(cancelCommand);
        volumeForm.addCommand(muteCommand);
		
		volumeForm.setCommandListener(this);
		// On each show, the gauge is reset to the stored volume. Changes count only after 'Ok'.
		volumeGauge.setValue(AppConfig.voiceVolume);
		volumeForm.append(volumeGauge);
		display.setCurrent(volumeForm);
	}
	
  public final void dismiss()
	{
	}

  // ==================================
  //      Implementation of helpers
  // ==================================
  
	/**
	 * On cancel, go back, on 'Ok', advance and store the chosen volume in the 
	 * app config.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (c == cancelCommand)
		{
			navigator.goBack();
		}
		if (c == okCommand)
		{
			AppConfig.voiceVolume = volumeGauge.getValue();
			AppConfig.save();
			navigator.advanceFlow();
		}
        if (c == testCommand)
        {
          ExitAnnouncer announcer = new ExitAnnouncer();
          // The gauge value is put in AppConfig.voiceVolume for the preview only, and the stored
          // volume is restored afterwards.
          int volume = AppConfig.voiceVolume;
          AppConfig.voiceVolume = volumeGauge.getValue();
          // At volume 0 nothing is played.
          if (AppConfig.voiceVolume != 0)
          {
            InputStream s = CacheFiles.openStream(
                          AppConfig.getVoiceDirectory() + "Arrive.wav");
            announcer.playStream(s);
        
            // Errors while closing the stream are ignored.
            try
            {
              s.close();
              s = null;
            }
            catch (Exception e) {}
          }
          AppConfig.voiceVolume = volume;
        }
        if (c == muteCommand)
        {
          // Mute only moves the gauge. It takes effect once 'Ok' saves it.
          volumeGauge.setValue(0);
        }
    }
}
