package app.ui;

import app.gps.track.CityWayReader;
import app.gps.track.StreetLocation;
import app.util.CacheFiles;
import app.util.Cursor;
import app.util.IntTree;
import app.util.RecordIndex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class StreetSearchForm implements Screen,
		CommandListener, ItemStateListener, Runnable {
	
	private TextField streetField = new TextField("Street", "", 40,
			TextField.ANY);
	private NavigationController controller;

	private Form form;
	private ChoiceGroup matchChoices;

	private StreetLocation[] matches;
	private static final int MATCHES_MAX_COUNT = 15;

	/**
	 * Text of the last query run, or the autocompleted text; run compares against it to skip
	 * repeat searches and to detect deleted characters.
	 */
	private String lastQuery;
	/**
	 * Set before the search thread starts. It makes commandAction ignore commands and makes run
	 * take the search branch.
	 */
	private boolean searching;
	private int searchCount;

	private Display display;

	private static final Command okCommand = new Command("Ok",
			Command.OK, 2);
	private static final Command cancelCommand = new Command(
			"Cancel", Command.CANCEL, 2);

	public StreetSearchForm() {
		super();
		matches = new StreetLocation[MATCHES_MAX_COUNT];
		matchChoices = new ChoiceGroup("", Choice.EXCLUSIVE);
		lastQuery = "";
		searching = false;
		searchCount = 0;
	}
	
	public void dismiss() {	}

	public void itemStateChanged(Item item) {
		StreetLocation location = null;
		if ( item == matchChoices && matchChoices.getSelectedIndex() > 0 ) {
			location = matches[matchChoices.getSelectedIndex() - 1];
			System.out.println("You selected " + location.streetName);
			controller.selectedStreet = location;
			controller.advanceFlow();
		}
	}

	public final void init(Display display, NavigationController controller) {
		this.controller = controller;
		this.display = display;
	}
	
	public void commandAction(Command c, Displayable d) {
		// Ignores OK and Cancel while a search thread is still running.
		if (searching)
			return;

		if (c == okCommand) {
			searching = true;
			new Thread(this).start();
		} else if (c == cancelCommand) {
			controller.goBack();
		}
	}

	public void run() {
		int queryShortened = 0;
		int i = 0;

		if (searching) {
			IntTree matchIdxs = null;
			Cursor cursor = null;
			StreetLocation street = null;
			int fetchedCount = 0;
			String lastName = "";
			String commonPrefix = null;

			searchCount++;
			try {
				System.out.println("Evaluating '" + lastQuery + "' and '" + streetField.getString() + "'");
				// If the text is unchanged, nothing is queried; the finally block still clears
				// searching.
				if ( !lastQuery.equals(streetField.getString() ) ) {
					// A shorter query means the user deleted characters, and autocompletion is
					// then skipped so it does not restore them.
					if (lastQuery.length() > streetField.getString().length() ) {
						queryShortened = 1;
					} else {
						queryShortened = 0;
					}
					lastQuery = streetField.getString();

					IntTree matchBounds = null;
					RecordIndex idx = new RecordIndex();
					CityWayReader reader = new CityWayReader();

					matchBounds = idx.queryByName(reader, reader, AppConfig.getIndexFile(), controller.city.region + lastQuery.toUpperCase(), 0, 1, MATCHES_MAX_COUNT);
					// Collects every value carried by each returned CityWayReader, keyed by
					// itself, as the ids to fetch.
					matchIdxs = new IntTree();
					cursor = matchBounds.iterator();
					while (cursor.hasNext()) {
						CityWayReader way = (CityWayReader) cursor.next();
						for (i = 0; i < way.count; i++) {
							matchIdxs.put(way.values[i], new int[] { way.values[i] });
						}
					}

					street = new StreetLocation();
					matchBounds = RecordIndex.fetchRecords(street, AppConfig.getIndexFile(), matchIdxs, null);
					cursor = matchBounds.iterator();
					commonPrefix = null;
					fetchedCount = 0;
					lastName = "";
					matchChoices.deleteAll();
					matchChoices.append("<none>", null);
					// Stops after MATCHES_MAX_COUNT listed names. A record is skipped only when
					// its name equals the one listed just before it.
					while (cursor.hasNext() && fetchedCount < MATCHES_MAX_COUNT) {
						boolean unique = false;
						street = (StreetLocation) cursor.next();
						if (!street.streetName.equals(lastName)) {
							matchChoices.append(street.streetName, null);
							matches[fetchedCount] = street;
							unique = true;

							if (commonPrefix == null)
								commonPrefix = street.streetName;
							else 
								commonPrefix = CacheFiles.commonPrefix(
										commonPrefix, street.streetName);

							fetchedCount++;
						}
						if (unique)
							lastName = street.streetName;
					}
					// Clears slots left over from a longer earlier result so stale streets cannot
					// be selected.
					for (int j = fetchedCount; j < MATCHES_MAX_COUNT; j++)
						matches[j] = null;
					// Autocompletes only if fewer than 14 names were listed, a non-empty prefix
					// exists and the query was not shortened. With 14 names, 14 < 14 fails and the
					// field is left alone.
					if (fetchedCount < MATCHES_MAX_COUNT - 1
							&& commonPrefix != null
							&& queryShortened == 0
							&& !commonPrefix.equals("")) {
						String txt = streetField.getString();
						// The typed text must match the start of the prefix regardless of case.
						// For "mai" and "MAIN ", the field becomes "MAIN ", and lastQuery is set
						// to the same value so the next OK does not search it again.
						if (txt.toUpperCase().equals(
								commonPrefix.toUpperCase().substring(0,
										txt.length()))) {
							streetField.setString(commonPrefix.toUpperCase());
							lastQuery = commonPrefix.toUpperCase();
						}
					}
					searching = false;
				}
			} catch (Throwable t) {
				System.out.println("Caught something : " + t.getMessage() + " ");
				t.printStackTrace();
			} finally {
				// Runs on success, on an unchanged query and on any caught error, so commands are
				// accepted again.
				searching = false;
			}
		} else {
			// Builds a fresh form each time run is called outside a search.
			form = new Form("Enter Street Name");
			form.addCommand(okCommand);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);
			form.append(streetField);
			form.append(matchChoices);
			form.setItemStateListener(this);
			display.setCurrent(form);
		}
	}
}
