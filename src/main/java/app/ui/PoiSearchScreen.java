/*
 * Lists POIs near origin that match typeFlags, and lets the user pick one as destination, view its
 * details or start a bulk download for the area. Each search resets the shared PoiCollector, hands
 * it to RecordIndex.fetchByTree over the tiles around origin, then reads the linked CacheEntry
 * list it built to fill the result group. The form is built once with an initial search for 15
 * results, and Search More reruns it for 45 with the typed text. Result rows and list entries
 * share one order, which rememberSelection relies on.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import app.gps.track.CacheEntry;
import app.gps.track.MapPoint;
import app.gps.track.PoiTile;
import app.util.IntTree;
import app.util.RecordIndex;

public final class PoiSearchScreen implements Screen, Runnable, CommandListener, ItemStateListener {
  private static final Command detailCommand = new Command("Detail", Command.ITEM, 2);
  private static final Command searchMoreCommand = new Command("Search More", Command.ITEM, 2);
  private static final Command useAsDestinationCommand = new Command("Use as Destination", Command.OK, 0);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  private static final Command bulkDownloadCommand = new Command("Bulk Download", Command.ITEM, 2);
  private Form form = null;
  private ChoiceGroup results = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
  private static TextField searchField;
  private Display display;
  private NavigationController controller;

  /**
   * typeFlags and origin must be set before run, since the first search reads both.
   */
  public String typeFlags = "";
  public MapPoint origin;
  private PoiCollector searchState = new PoiCollector(this);

  public void init(Display display, NavigationController controller) {
    this.controller = controller;
    this.display = display;
  }
  public void dismiss() {
    searchState = null;
    if (form != null)
      form.deleteAll();
    form = null;
  }
  public void run() {
    System.out.println("Entering activate selectPOI");
    if (form == null) {
      /**
       * generate search form
       * */
      form = new Form("Select POI");
      form.addCommand(detailCommand);
      form.addCommand(useAsDestinationCommand);
      form.addCommand(cancelCommand);
      form.addCommand(bulkDownloadCommand);
      form.setCommandListener(this);
      form.setItemStateListener(this);
      // The first search runs before the search field exists, so it passes no text.
      search(15, null);
      form.addCommand(searchMoreCommand);
      searchField = new TextField("Search", "", 20, TextField.ANY);
      form.append(searchField);
      form.append(results);
    }
    display.setCurrent(form);
  }
  /**
   * collects the nearest matching POIs around the origin and lists them with their distance
   * */
  private void search(int max, String text) {
    // Every search starts from an empty collector and an empty result group, so rows never mix
    // with an earlier search.
    searchState.head = null;
    searchState.count = 0;
    searchState.typeFlags = null;
    searchState.current = new CacheEntry();
    searchState.tiles = new IntTree();
    results.deleteAll();
    // The collector only receives records from the tiles in this box around origin.
    searchState.tiles = origin.boxAround(10000);
    searchState.typeFlags = typeFlags;
    searchState.origin = origin;
    searchState.maxResults = max;
    searchState.query = text;
    // Records from the index file are fed to the collector, which builds the head list read below.
    new RecordIndex().fetchByTree(new PoiTile(), AppConfig.getIndexFile(), searchState.tiles, 0, 1, searchState);
    String item = null;
    CacheEntry e = searchState.head;
    while (e != null) {
      CacheEntry r = e;
      item = "";
      if (r.name != null) {
        item = item + r.name;
      }
      // The type name is used only when the name is null or empty; with no name, type "Cafe" and
      // distance 120 the row reads "Cafe 120 m".
      if (item.length() == 0 && AppConfig.typeNames[r.type] != null) {
        item = item + AppConfig.typeNames[r.type];
      }
      item = item + " " + r.distance + " m";
      results.append(item, null);
      e = e.next;
    }
  }
  public void itemStateChanged(Item arg0) {
  }
  private void rememberSelection() {
    int sel = results.getSelectedIndex();
    CacheEntry entry = searchState.head;
    // Walks sel links from the head, so row i maps to the i-th entry; this holds because results
    // was filled from this same list.
    for (int cnt = 0; cnt < sel; cnt++) {
      entry = entry.next;
    }
    controller.selectedPoi = entry;
  }
  public void commandAction(Command c, Displayable d) {
    if (c == useAsDestinationCommand && results.getSelectedIndex() >= 0) {
      rememberSelection();
      controller.advanceFlow();
    } else if (c == cancelCommand) {
      controller.goBack();
    } else if (c == detailCommand && results.getSelectedIndex() >= 0) {
      rememberSelection();
      NavigationController ctl = controller;
      PoiDetailScreen detail = new PoiDetailScreen();
      // The same screen switch the controller uses elsewhere: set the current screen, push it on
      // the stack, init it, then let callSerially run it on the UI thread.
      detail.poi = ctl.selectedPoi;
      ctl.currentScreen = detail;
      ctl.screenStack.push(ctl.currentScreen);
      ctl.currentScreen.init(ctl.display, ctl);
      ctl.display.callSerially(ctl.currentScreen);
    } else if (c == bulkDownloadCommand) {
      NavigationController ctl = controller;
      PoiDownloadForm download = new PoiDownloadForm();
      // The download form gets the search origin and type filter, so it covers the same area and
      // types.
      download.poi = origin;
      download.typeFlags = typeFlags;
      ctl.currentScreen = download;
      ctl.screenStack.push(ctl.currentScreen);
      ctl.currentScreen.init(ctl.display, ctl);
      ctl.display.callSerially(ctl.currentScreen);
    } else if (c == searchMoreCommand) {
        search(45, searchField.getString());
    }
  }
}
