package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import app.gps.track.Destination;
import app.util.Log;

/*
 * List screen for selecting one of the recently saved destinations. The
 * chosen Destination is kept in the public field selected.
 */
public final class RecentScreen implements Screen, Runnable, CommandListener, ItemStateListener {
	private static final Command useCommand = new Command("Use as Destination",
			Command.OK, 0);

	private static final Command cancelCommand = new Command("Cancel",
			Command.CANCEL, 2);
	
	private static final Command removeCommand = new Command("Remove", Command.ITEM, 2);
	
	private Form form = null;

	private ChoiceGroup choices = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);

	private Display display;

	private NavigationController listener;

	private Destination[] destinations = null;
	
	/** Selected destination. */
	public Destination selected = null;

	/** Constructor */
	public RecentScreen() {
	}

	/** Sets the display and the controller. */
	public final void init(Display display, NavigationController listener) {
		this.listener = listener;
		this.display = display;
	}
	
	/** Stop this screen */
	public final void dismiss() {
	}

	/** Entry point; builds the form on first use and shows it. */
	public final void run() {
		// The form is built once and reused. The use command is added only if the first fill found
		// entries.
		if (form == null) {
			form = new Form("Select Destination");
			form.addCommand(cancelCommand);
			form.addCommand(removeCommand);
			form.setCommandListener(this);
			form.setItemStateListener(this);
			if (fillChoices() > 0) {
				form.addCommand(useCommand);
			}
			form.append(choices);
		}
		this.display.setCurrent(form);
	}

	/** Display previously saved destinations */
	private final int fillChoices() {
		int count=0;
		try {
			destinations = Destination.parseGpx(AppConfig.savedDestinations,10);
			if (destinations != null) {
				for (int i = 0; i < destinations.length; i++) {
					// commandAction indexes destinations by choice position. Removal leaves nulls
					// only at the end, which keeps the two aligned.
					if(destinations[i] != null) {
						if(destinations[i].name != null) {
							choices.append(destinations[i].name, null);
							count++;
						} else {
							// An unnamed destination still gets a row, so positions stay aligned.
							choices.append("", null);
							count++;
						}
					}
				}
				return count;
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				Log.log("Exception while showing destinationlist : " + e.getMessage());
			}
		}
		return count;
	}

	/** ItemStateListener interface. */
	public final void itemStateChanged(Item item) {
	}

	/** CommandListener interface for form events. */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == useCommand && choices.getSelectedIndex() >= 0) {
			selected = destinations[choices.getSelectedIndex()];
			listener.advanceFlow();
		} else if (command == removeCommand) {
			// With no selection the index is -1, so every entry is kept, but the list is still
			// saved and rebuilt.
			int index = choices.getSelectedIndex();
			// Copy all but the removed entry; the array keeps its length
			Destination[] remaining = new Destination[destinations.length];
			int kept = 0;
			for (int i = 0; i < destinations.length; i++) {
				if (i != index) {
					remaining[kept++] = destinations[i];
				}
			}
			destinations = remaining;
			// Saved before rebuilding, because fillChoices reparses the saved GPX.
			AppConfig.savedDestinations = Destination.toGpx(destinations);
			AppConfig.save();
			choices.deleteAll(); 
			fillChoices();
			// The screen stays shown after a removal.
			return;
		} else if (command == cancelCommand) {
			listener.goBack();
		}
	}
}
