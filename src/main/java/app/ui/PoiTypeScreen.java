/*
 * Offers a multi-select list of POI types and turns the user's choice into flag strings. run
 * rebuilds the list each time from the type names whose group flag is set in filter. When a group
 * named TomTom is in filter, run also lists the ov2 files in the TTPOI folder under the root path.
 * OK converts the ticked rows back: known type names set their type flag in selectedTypes, and
 * other rows are kept by name in customTypes before the flow advances. Select All and Clear
 * selection tick or untick every row.
 */
package app.ui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import app.util.CacheFiles;

public final class PoiTypeScreen implements Screen, Runnable, CommandListener, ItemStateListener {

  private static final Command okCommand = new Command("Ok", Command.OK, 0x01);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0x02);
  private static final Command selectAllCommand = new Command("Select All", Command.CANCEL, 0x02);
  private static final Command clearSelectionCommand  = new Command("Clear selection", Command.CANCEL, 0x02);

  private Display display;
  private NavigationController controller;
  private Form form;
  private ChoiceGroup choices = new ChoiceGroup("", ChoiceGroup.MULTIPLE);

  /**
   * Group flag string; a type is listed only if the flag of its group is set here.
   */
  public String filter = "";
  /**
   * selectedTypes and customTypes are both rebuilt from empty on each OK.
   */
  public String selectedTypes = "";
  public String customTypes = "";
  private boolean hasTomTomFiles =  false;

  public void init(Display display, NavigationController controller) {
    this.controller = controller;
    this.display = display;
  }

  public void dismiss() {

  }
  public void run() {
    form = new Form("Select POI types");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    form.setItemStateListener(this);
    form.addCommand(selectAllCommand);
    form.addCommand(clearSelectionCommand);
    // A new group on each run, so repeated runs do not add duplicate rows.
    choices = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    form.append(choices);
    try {
      // Starts at 1, so type 0 is never offered as a row of its own.
      for (int c = 1; c < AppConfig.typeCount; c++) {
        if (AppConfig.typeNames[c] != null && CacheFiles.isFlagSet(filter, AppConfig.typeGroups[c])) {
          choices.append(AppConfig.typeNames[c], null);
        }
      }
      hasTomTomFiles = false;
      // The folder is scanned only if a group whose name is exactly TomTom has its flag set in
      // filter.
      for (int c = 1; c < AppConfig.groupCount; c++) {
        if (AppConfig.groupNames[c] != null && AppConfig.groupNames[c].equals("TomTom") && (CacheFiles.isFlagSet(filter, c))) {
          hasTomTomFiles = true;
          break;
        }
      }
      if (hasTomTomFiles) {
        String value = null;
        /*
         * List the TomTom POI files
         * */
        FileConnection connection = (FileConnection) Connector.open("file:" +
            AppConfig.rootPath + "TTPOI");
        Enumeration dir = connection.list();
        while (dir.hasMoreElements()) {
          value = (String) dir.nextElement();
          // Keeps only names ending in ov2, and lists each one under its file name.
          if (value.endsWith("ov2")) {
            choices.append(value, null);
          }
        }
      }
    } catch (Exception e) {
      // Any failure is shown as text on the form, which is still displayed below.
      System.out.println("Exception : " + e.getMessage());
      e.printStackTrace();
      form.append("Exception : " + e.getMessage());
    }
    display.setCurrent(form);
  }
  public void itemStateChanged(Item item) {
  }
  public void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      selectedTypes = "";
      customTypes = "";
      for (short p = 0; p < choices.size(); p++) {
        if (choices.isSelected(p)) {
          // A negative index means the row text is not a type name, so it is a file name; for
          // example, ticked rows "a.ov2" and "b.ov2" give customTypes "a.ov2;b.ov2;".
          short type = CacheFiles.indexOfString(AppConfig.typeNames, choices.getString(p));
          if (type >= 0) {
            selectedTypes = CacheFiles.setFlag(selectedTypes, type);
          } else {
            /*
             * Not an internal type: keep the entry as a custom file name
             * */
            customTypes = customTypes + choices.getString(p) + ";";
            // their POIs are loaded as type 0
            selectedTypes = CacheFiles.setFlag(selectedTypes, (short) 0);
          }
        }
      }
      controller.advanceFlow();
    } else if (c == cancelCommand) {
      controller.goBack();
    } else if (c == selectAllCommand) {
      /**
       * Select all
       * */
      for (int s = 0; s < choices.size(); s ++) {
         choices.setSelectedIndex(s, true);
      }
    } else if (c == clearSelectionCommand) {
      /**
       * Clear selections
       * */
      for (int s = 0; s < choices.size(); s ++) {
         choices.setSelectedIndex(s, false);
      }
    }
  }
}
