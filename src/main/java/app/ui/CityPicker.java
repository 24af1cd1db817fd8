package app.ui;

import app.gps.track.City;
import app.gps.track.CityNameTile;
import app.util.CacheFiles;
import app.util.Cursor;
import app.util.IntTree;
import app.util.RecordIndex;
import app.util.StringTreeMap;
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

/**
 * Lets the user enter a city name and tries to match it with stored cities.
 * The search results are shown in a selectable list so the user could pick the
 * correct city.
 */
public final class CityPicker
  implements Screen, Runnable, CommandListener, ItemStateListener
{
  private final static Command okCommand = 
    new Command("Ok", Command.OK, 2);
  private final static Command cancelCommand = 
    new Command("Cancel", Command.CANCEL, 2);

  private Form form;
	private TextField cityField = new TextField("City", "", 15, 
                                              TextField.ANY);
  private String cityNames;
  
	private Display display;
	private String lastQuery = "";
	private NavigationController navigator;
	private boolean active = false;
	private ChoiceGroup cityChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
	private static final int MATCH_COUNT = 20;
	private City[] cityResults = new City[MATCH_COUNT];
	private boolean busy = false;
  private int lookupCount = 0;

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
	 * Shows form to the user, or looks up the entered city name when started
	 * by the 'Ok' command.
	 */
	public final void run()
	{
  	// The same Runnable shows the form when idle and runs a lookup when started by 'Ok' while the
  	// form is active. A lookup request that arrives after dismiss() does nothing.
  	if (busy && active)
  	{
      this.lookupCount++;
  		RecordIndex recordIndex = null;
      try
      {
        // Nothing is re-queried if the text is unchanged since the last lookup. lastQuery may hold
        // the completed common part instead of the typed text.
        if (!lastQuery.equals(cityField.getString()))
        {
          // Load any tiles that may contain some matches
          // But ignore if user deleted some part 
          boolean wordIsShorter = lastQuery.length() > 
            cityField.getString().length();
          lastQuery = cityField.getString();
          recordIndex = new RecordIndex();
          IntTree tiles = new IntTree();
          IntTree records = new IntTree();
          // Get all tiles that start with the selected alphabet
          CityNameTile sampleTile = new CityNameTile();
          // The index is searched with the upper-cased query, for at most MATCH_COUNT tiles.
          Cursor cursor = recordIndex.queryByName(sampleTile, sampleTile,
                  AppConfig.getIndexFile(), lastQuery.toUpperCase(),
                  0, 1, MATCH_COUNT).iterator();
          while (cursor.hasNext())
          {
            CityNameTile dataTile = (CityNameTile) cursor.next();
            System.out.println(dataTile.cityId + " " + dataTile.cityName);
            for (int i = 0; i < dataTile.idCount; i++)
              tiles.put(dataTile.relatedIds[i], new int[]{dataTile.relatedIds[i]});
          }

          // Now collect IDs of cities that match around those names
          IntTree cities = RecordIndex.fetchRecords(new City(), 
            AppConfig.getIndexFile(), tiles, null);

          // Build a map of city names (these are plain strings)
          cursor = null;

          String commonCityPart = null;
          StringTreeMap citiesOrdered = new StringTreeMap();
          // First set the record IDs
          IntTree citiesById = new IntTree();
          // Cities are first keyed by their ID and only then ordered by name.
          cursor = cities.iterator();
          while (cursor.hasNext())
          {
            City city = (City) cursor.next();
            citiesById.put(city.id, city);
          }
          // And now order them by name
          cursor = citiesById.iterator();
          while (cursor.hasNext())
          {
            City city = (City) cursor.next();
            citiesOrdered.put(city.name, city);
          }

          // NOW copy the sorted arrays to the UI counterparts
      		int index = 0;
          cursor = citiesOrdered.iterator();
      		cityNames = "";
          cityChoice.deleteAll();
          // "<None>" holds list index 0, so list index n refers to cityResults[n - 1].
          cityChoice.append("<None>", null);

          // At most MATCH_COUNT cities are shown, which matches the size of cityResults.
          while (cursor.hasNext() && index < MATCH_COUNT)
          {
            City city = (City) cursor.next();
            // keep track of common part of all results
            if (commonCityPart == null)
              commonCityPart = city.name;
            else
              commonCityPart = CacheFiles.commonPrefix(commonCityPart, 
                city.name);
            
            // cityNames is rebuilt on every lookup, with one name per CRLF-terminated line.
            cityNames += city.name + "\r\n";
            cityChoice.append(city.name, null);
            cityResults[index] = city;
            index++;
          }
          cityChoice.setSelectedIndex(0, false);
          // Fill rest of the list with nulls
          for (int i = index; i < MATCH_COUNT; i++)
            cityResults[i] = null;
          System.out.println("Common part : " + commonCityPart);
          // Complete the query with the part all results share
          if (index < MATCH_COUNT - 1 && commonCityPart != null && 
              !wordIsShorter)
          {
            String enteredWord = cityField.getString();
            // Only lastQuery is replaced, and the text field keeps what was typed. For example,
            // "par" with the common part "Paris" sets lastQuery to "PARIS".
            if (enteredWord.toUpperCase().equals(
                commonCityPart.toUpperCase().substring(0, enteredWord.length())))
              lastQuery = commonCityPart.toUpperCase();
          }
        }
      }
      catch (Exception e)
      {
        System.out.println("Exception while looking up city");
        e.printStackTrace();
      }
      finally
      {
        // busy is always cleared, even after a failure, so the next 'Ok' is accepted.
        busy = false;
      }
  	}
  	else if (!busy)
  	{
        // A new form is built each time it is shown. cityField and cityChoice are reused and keep
        // their content.
        form = new Form("Enter City Name");
  		form.addCommand(okCommand);
  		form.addCommand(cancelCommand);
  		form.setCommandListener(this);
  		
  		form.append(cityField);
  		form.append(cityChoice);
      
      // Picking a city from the list takes effect at once
      form.setItemStateListener(this);  
      
      // Before any lookup, the list shows the cities stored in the settings.
      fillCityList();
  		display.setCurrent(form);
  		active = true;
  	}
	}
	
	/**
	 * Destroy all references
	 */
  public final void dismiss()
	{
		// Clearing active makes a pending lookup thread do nothing.
		active = false;
        cityField = null;
	}
	
  // ==================================
  //      Implementation of helpers
  // ==================================
  
  /**
   * Stores the city picked from the list and moves on.
   */
  public final void itemStateChanged(Item item)
  {
    if (item == cityChoice)
      if (cityChoice.getSelectedIndex() > 0)
      {
        // Subtracting 1 skips the "<None>" entry at index 0.
        City city = this.cityResults[cityChoice.getSelectedIndex() - 1];
        // The picked city is saved as the current one before the flow moves on.
        AppConfig.setCityId(city.id);
        AppConfig.save();
        this.navigator.city = city;
        this.navigator.advanceFlow();
      }
  }
  
  /**
	 * Takes appropriate action on receiving a command.
	 */
	public final void commandAction(Command c, Displayable d)
	{
  	// While a lookup runs, every command is ignored, Cancel included.
  	if (busy)
  		return;
  		
		if (c == okCommand)
		{
			busy = true;
			// The lookup is done by the run() thread
			new Thread(this).start();
		}
		else if (c == cancelCommand)
		{
			navigator.goBack();
		}
	}

	/**
	 * Gets city IDs from global settings and shows names in list
	 */
	private void fillCityList()
	{
    RecordIndex rs = null;
      rs = new RecordIndex();
      City city = new City();

      // Build request tree of the stored city IDs
      IntTree cityIds = new IntTree();
      for (int i = 0; i < AppConfig.cityCount; i++)
      {
        // Negative IDs mark unused slots and are left out of the request.
        if (AppConfig.cityIds[i] >= 0)
          cityIds.put(AppConfig.cityIds[i], new Integer(AppConfig.cityIds[i]));
      }
      // At most AppConfig.cityCount records are returned, and at most MATCH_COUNT of them are
      // shown.
      Cursor cursor = rs.queryByTree(city, city, AppConfig.getIndexFile(), cityIds, 
        0, 1, AppConfig.cityCount).iterator();
      
      cityChoice.deleteAll();
      cityChoice.append("<None>", null);
      int index = 0;
      while (cursor.hasNext() && index < MATCH_COUNT)
      {
        city = (City) cursor.next();
        cityChoice.append(city.name, null);
        cityResults[index] = city;
        index++;
      }
      cityChoice.setSelectedIndex(0, false);
      // Fill rest of the list with nulls
      for (int i = index; i < MATCH_COUNT; i++)
        cityResults[i] = null;
	}

}
