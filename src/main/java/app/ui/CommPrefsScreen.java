/*
 * Builds a form that edits the account, the sync and GPS sample intervals and two upload flags,
 * all read from AppConfig in init; run only puts that same form on screen. On Ok, commandAction
 * writes the fields and both checkboxes back to AppConfig, saves and advances the flow.
 * Synchronize saves the text fields and triggers an upload without leaving the screen. Export GPX
 * starts an export and saves nothing.
 */
package app.ui;

import app.util.CacheFiles;
import app.util.TraceFiles;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Lets the user edit the account, the sync and GPS sample intervals and the
 * upload settings, and start a synchronization or GPX export.
 */
public final class CommPrefsScreen implements Screen, Runnable, CommandListener
{
  private final static Command okCommand = 
    new Command("Ok", Command.OK, 2);
  private final static Command cancelCommand = 
    new Command("Cancel", Command.CANCEL, 2);
  private final static Command syncCommand = 
    new Command("Synchronize now", Command.ITEM, 2);
  /**
   * This command is only added to the form when settings flag 0 or flag 10 is set (see init).
   */
  private final static Command exportCommand = 
    new Command("Export GPX", Command.ITEM, 2);

	public CommPrefsScreen()
	{
	}

  /**
   * Each group holds one "Yes" item, so item 0 stands for a single settings flag: flag 15 here and
   * flag 24 for allowUpload.
   */
  private ChoiceGroup newUploads = new ChoiceGroup("New Uploads",
                                            ChoiceGroup.MULTIPLE);
  private ChoiceGroup allowUpload = new ChoiceGroup("Allow network upload",
                                            ChoiceGroup.MULTIPLE);

  private Form form;
	private TextField userIdField;
	private TextField passwordField;
	private TextField syncIntervalField;
	private TextField gpsIntervalField;
  
	private Display display;
	private NavigationController navigator;
  
  // ==================================
  //        Public interface
  // ==================================
  
	/**
	 * Builds the form and stores references to support objects among which
	 * screen navigation takes place.
	 */
  public final void init(Display display, NavigationController navigator)
	{
  	// The form and its fields are built here, so they show AppConfig as it was when init ran; run
  	// later shows this same form again.
  	form = new Form("Communication Preferences");
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
    if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 0) ||
        CacheFiles.isFlagSet(AppConfig.settingsFlags, 10))
      form.addCommand(exportCommand);
		form.addCommand(syncCommand);
		userIdField = new TextField("User ID", AppConfig.userId, 40, 
                                TextField.ANY);
		// The field starts empty, so the stored password is never shown; if it is left empty, Ok
		// and sync keep the saved one.
		passwordField = new TextField("Password", "", 40, TextField.ANY);
		// syncInterval is kept in seconds and shown in whole minutes by integer division: 90 shows
		// as "1", and saving "1" writes back 60.
		syncIntervalField = new TextField("Sync every (min)", 
			Integer.toString(AppConfig.syncInterval / 60), 3, TextField.NUMERIC);
		// gpsInterval is shown and stored in seconds, with no conversion.
		gpsIntervalField = new TextField("GPS Sample every (s)", 
			Integer.toString(AppConfig.gpsInterval), 3, TextField.NUMERIC);

  	form.append(userIdField);
  	form.append(passwordField);
  	form.append(syncIntervalField);
  	form.append(gpsIntervalField);
    
    newUploads.append("Yes", null);
    // The checkbox starts from flag 15, so Ok writes back the current state even when it is left
    // untouched.
    newUploads.setSelectedIndex(0, 
      CacheFiles.isFlagSet(AppConfig.settingsFlags, 15));
    form.append(newUploads);

    allowUpload.append("Yes", null);
    allowUpload.setSelectedIndex(0, 
      CacheFiles.isFlagSet(AppConfig.settingsFlags, 24));
    form.append(allowUpload);
    

		form.setCommandListener(this);
    
		this.navigator = navigator;
		this.display = display;
	}
	
	/**
	 * Shows form to the user.
	 */
	public final void run()
	{
		display.setCurrent(form);
	}
	
  public final void dismiss()
	{
	}
	
  // ==================================
  //      Implementation of helpers
  // ==================================
  
  /**
	 * Take appropriate actions on Ok or Cancel
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			// The user ID is always overwritten, even with empty text; only the password and the
			// two intervals keep their old values when left empty.
			AppConfig.userId = userIdField.getString();
      // If password is not typed, keep the last one
      if (passwordField.getString().length() > 0)
        AppConfig.password = passwordField.getString();
      // An interval left empty keeps the last one
      if (syncIntervalField.getString().length() > 0)
        AppConfig.syncInterval = 
          Integer.valueOf(syncIntervalField.getString()).intValue() * 60;
      if (gpsIntervalField.getString().length() > 0)
        AppConfig.gpsInterval = 
          Integer.valueOf(gpsIntervalField.getString()).intValue();
      // writeFlag returns a new flags value, which replaces settingsFlags; flag 15 takes the state
      // of the "New Uploads" checkbox.
      AppConfig.settingsFlags = 
        CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 15, 
        newUploads.isSelected(0));

      AppConfig.settingsFlags = 
        CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 24, 
        allowUpload.isSelected(0));
      // Saving happens after every field and flag is updated, so the stored settings change in one
      // step before the next screen opens.
      AppConfig.save();
			this.navigator.advanceFlow();
		}
		else if (c == cancelCommand)
    {
			this.navigator.goBack();
    }
		else if (c == syncCommand)
		{
			// Unlike Ok, this path leaves flags 15 and 24 unchanged and saves before the upload
			// starts; the form stays on screen.
			AppConfig.userId = userIdField.getString();
      if (passwordField.getString().length() > 0)
        AppConfig.password = passwordField.getString();
      if (syncIntervalField.getString().length() > 0)
        AppConfig.syncInterval = 
          Integer.valueOf(syncIntervalField.getString()).intValue() * 60;
      if (gpsIntervalField.getString().length() > 0)
        AppConfig.gpsInterval = 
          Integer.valueOf(gpsIntervalField.getString()).intValue();
      AppConfig.save();
      
      TraceFiles.triggerUpload();
		}
    else if (c == exportCommand)
    {
      // The export runs without saving, so edits in the form are not stored by this command.
      TraceFiles.exportTraces();
    }
	}
}
