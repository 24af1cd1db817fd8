/*
 * Shows the group names from AppConfig as a multiple-choice list and turns the user's ticks into a
 * hex flag string. run rebuilds the form each time it is called, so earlier ticks are lost. On Ok,
 * selectedGroupsHex gets one flag per ticked group, or "0" if none is ticked, before the flow
 * advances. The caller reads the result from that public field. Select All and Clear only change
 * the ticks.
 */
package app.ui;

import app.util.CacheFiles;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Shows lists of groups to the user
 *
 */
public final class PoiGroupScreen implements Screen, Runnable, 
    CommandListener, ItemStateListener
{
  private final static Command okCommand = 
    new Command("Ok", Command.OK, 1);
  private final static Command cancelCommand = 
    new Command("Cancel", Command.CANCEL, 2);
  private final static Command selectAllCommand = 
    new Command("Select All", Command.CANCEL, 2);
  private final static Command clearCommand = 
    new Command("Clear selection", Command.CANCEL, 2);

  private Form form;
	private ChoiceGroup groupChoice = new ChoiceGroup("", Choice.MULTIPLE);
	private Display display;
	private NavigationController navigator;
  public String selectedGroupsHex = ""; // The caller can access this

  // ==================================
  //        Public interface
  // ==================================
  
	/**
	 * Stores references to support objects among which screen navigation takes
	 * place.
	 */
	public final void init(Display display, NavigationController navigator)
	{
    this.navigator = navigator;
		this.display = display;
	}

	/** 
	 * Shows form to the user.
	 */
	public final void run()
	{
	  int i;    
    
    form = new Form("Select POI Group");
    
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.addCommand(selectAllCommand);
		form.addCommand(clearCommand);
		form.setCommandListener(this);
		
    form.setItemStateListener(this);
    
    // A new ChoiceGroup on each run starts with no items ticked.
    groupChoice = new ChoiceGroup("", Choice.MULTIPLE);
    try
    {
      // Index 0 and null names are skipped, so list positions do not match groupNames indexes;
      // commandAction looks each name up again.
      for (i = 1; i < AppConfig.groupCount; i++)
        if (AppConfig.groupNames[i] != null)
          groupChoice.append(AppConfig.groupNames[i], null);
      form.append(groupChoice);
    }
    catch (Exception e) { System.out.println("Exception : " + e.getMessage());}
		display.setCurrent(form);
	}
	
  public final void dismiss()
	{
	}
	
  // ==================================
  //      Implementation of helpers
  // ==================================
  
  /**
   * Item changes need no action.
   */
  public final void itemStateChanged(Item item)
  {
    
  }
  
  /**
	 * Take appropriate action on receiving a command.
	 */
	public final void commandAction(Command c, Displayable d)
	{
    int i;
    short j;
    int count = 0;
    
		if (c == okCommand)
		{
      selectedGroupsHex = "";
      for (j = 0; j < groupChoice.size(); j++)
      {
        
        if (!groupChoice.isSelected(j))
          continue;
        
        // The ticked name is mapped back to its index in groupNames; a name that is not found is
        // skipped.
        i = CacheFiles.indexOfString(AppConfig.groupNames, groupChoice.getString(j));
        if (i < 0)
          continue;
                
        // The flag at the group's groupNames index is set: ticking the groups at indexes 2 and 5
        // sets flags 2 and 5.
        selectedGroupsHex = CacheFiles.setFlag(selectedGroupsHex, (short) i);
        count++;
      }
      
      System.out.println("Seleced Groups (hex) : " + selectedGroupsHex);

      // if the user didn't check any
      if (count == 0)
        selectedGroupsHex = "0";
      // selectedGroupsHex is final before advancing, so the next screen can read it.
      this.navigator.advanceFlow();
    }
    else if (c == cancelCommand)
  	{
			this.navigator.goBack();
    }
    else if (c == selectAllCommand)
    {
      // Select All and Clear change every item at once and leave the screen open.
      for (int k = 0; k < groupChoice.size(); k++)
      	groupChoice.setSelectedIndex(k, true);
    }
    else if (c == clearCommand)
    {
      for (int k = 0; k < groupChoice.size(); k++)
      	groupChoice.setSelectedIndex(k, false);
    }
  }
}
