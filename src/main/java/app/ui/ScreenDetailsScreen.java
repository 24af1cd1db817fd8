/*
 * Shows a settings form of yes/no checkboxes and name pickers, loads each from AppConfig and, on
 * Ok, writes every choice back and saves. Checkboxes map to numbered flags in
 * AppConfig.settingsFlags, read through CacheFiles.isFlagSet in init and written through
 * CacheFiles.writeFlag in commandAction, so both methods must use the same index for each group.
 * Call init first, then run to display the form; commandAction relies on the callback stored by
 * init and ends by sending the user back through it.
 */
package app.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.util.CacheFiles;
import app.util.Log;

/** 
 * A form for changing display settings 
 **/
public final class ScreenDetailsScreen implements Screen, Runnable, CommandListener {

    // User selections
    private ChoiceGroup trkGpx = new ChoiceGroup("Trace GPX", Choice.MULTIPLE);
    /**
     * Each MULTIPLE group gets a single "Yes" entry in init and so works as one checkbox, whose
     * index 0 carries the flag value.
     */
    private ChoiceGroup trkKml = new ChoiceGroup("Trace KML", Choice.MULTIPLE);
    private ChoiceGroup iconsGroup = new ChoiceGroup("Show POI Icons", Choice.MULTIPLE);
    private ChoiceGroup namesGroup = new ChoiceGroup("Show POI Names", Choice.MULTIPLE);
    private ChoiceGroup streetNamesGroup = new ChoiceGroup("Show Streetnames", Choice.MULTIPLE);
    private ChoiceGroup speedGroup = new ChoiceGroup("Show Speed", Choice.MULTIPLE);
    private ChoiceGroup newGuiGroup = new ChoiceGroup("New GUI", Choice.MULTIPLE);
    private ChoiceGroup destinationTimeGroup = new ChoiceGroup("Show Destination Time", Choice.MULTIPLE);
    private ChoiceGroup destinationDistanceGroup = new ChoiceGroup("Show Destination Distance", Choice.MULTIPLE);
    private ChoiceGroup nextNavigationDistanceGroup = new ChoiceGroup("Show next nav distance", Choice.MULTIPLE);
    private ChoiceGroup timeGroup = new ChoiceGroup("Show Time", Choice.MULTIPLE);
    private ChoiceGroup loadedTraceGroup = new ChoiceGroup("Show Loaded Trace", Choice.MULTIPLE);
    private ChoiceGroup currentTraceGroup = new ChoiceGroup("Show Current Trace", Choice.MULTIPLE);
    private ChoiceGroup waypointsGroup = new ChoiceGroup("Show Waypoints", Choice.MULTIPLE);
    private ChoiceGroup waypointNamesGroup = new ChoiceGroup("Show Waypoint names", Choice.MULTIPLE);
    private ChoiceGroup loadTripProfileGroup = new ChoiceGroup("Load Trip Profile", Choice.MULTIPLE);
    private ChoiceGroup saveSnapshotsGroup = new ChoiceGroup("Save Snapshots", Choice.MULTIPLE);
    private ChoiceGroup imperialUnitsGroup = new ChoiceGroup("Imperial Units", Choice.MULTIPLE);
    /**
     * Starts with AppConfig.snapshotEncoding as it is when this screen is constructed, not when
     * init runs; the TextField constructor throws IllegalArgumentException if that text is longer
     * than the 80-character limit.
     */
    private TextField capture = new TextField("Capture", AppConfig.snapshotEncoding, 80, TextField.ANY);
    /**
     * Popup lists are filled once, at construction, by CacheFiles.listDirectoryNames, which
     * receives the root to list and the currently configured name; the atlas pickers pass 0 and
     * null, the map, voice and skin pickers pass 1 and an empty string.
     */
    private ChoiceGroup detailAtlas = new ChoiceGroup("Detail Atlas", Choice.POPUP, CacheFiles.listDirectoryNames(AppConfig.getAtlasRoot(), 0, AppConfig.detailAtlasName, null), null);
    private ChoiceGroup zoomOutAtlas = new ChoiceGroup("Zoom Out Atlas", Choice.POPUP, CacheFiles.listDirectoryNames(AppConfig.getAtlasRoot(), 0, AppConfig.zoomOutAtlasName, null), null);
    /**
     * The directory URL is "file:" + mapPath + "s"; voice builds its URL the same way from
     * voicePath, while skin appends "/Skins" to skinRoot.
     */
    private ChoiceGroup map = new ChoiceGroup("Map", Choice.POPUP, CacheFiles.listDirectoryNames("file:" + AppConfig.mapPath + "s", 1, AppConfig.mapName, ""), null);
    private ChoiceGroup voice = new ChoiceGroup("Voice", Choice.POPUP, CacheFiles.listDirectoryNames("file:" + AppConfig.voicePath + "s", 1, AppConfig.voiceName, ""), null);
    private ChoiceGroup skin = new ChoiceGroup("Skin", Choice.POPUP, CacheFiles.listDirectoryNames("file:" + AppConfig.skinRoot + "/Skins", 1, AppConfig.skinName, ""), null);
    private ChoiceGroup dynamicWidthGroup = new ChoiceGroup("Dynamic Width", Choice.MULTIPLE);
    private ChoiceGroup dynamicBacklightGroup = new ChoiceGroup("Dynamic Backlight", Choice.MULTIPLE);
    private ChoiceGroup fastIoGroup = new ChoiceGroup("FastIO", Choice.MULTIPLE);
    
    // Reference to Display instance
    private Display display;

    // Reference to scren
    private Form form;
    
    // Notified when the form is confirmed or cancelled
    private NavigationController callback;

    /**
     * Both commands share priority 2; commandAction tells them apart by identity, so these static
     * instances are the only ones it reacts to.
     */
    private static final Command okCommand = 
        new Command("Ok", Command.OK, 2);
    private static final Command cancelCommand = 
        new Command("Cancel", Command.CANCEL, 2);
    
    /**
     * Must run before run or commandAction: it builds the form, sets every control from the
     * current AppConfig and stores the display and callback those methods use.
     */
    public void init(Display display, 
                      NavigationController callback) {
        form = new Form("Select Screen Details");
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        
        trkGpx.append("Yes", null);
        // Checked when flag 0 is set. Each group below follows the same pattern with its own
        // index, e.g. trkKml reads flag 10 here and is written back to flag 10 in commandAction.
        trkGpx.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 0));
        form.append(trkGpx);
        trkKml.append("Yes", null);
        trkKml.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 10));
        form.append(trkKml);
        iconsGroup.append("Yes", null);
        iconsGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 1));
        form.append(iconsGroup);
        namesGroup.append("Yes", null);
        namesGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 2));
        form.append(namesGroup);
        streetNamesGroup.append("Yes", null);
        streetNamesGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 3));
        form.append(streetNamesGroup);

        speedGroup.append("Yes", null);
        speedGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 4));
        form.append(speedGroup);

        newGuiGroup.append("Yes", null);
        newGuiGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 5));
        form.append(newGuiGroup);

        destinationTimeGroup.append("Yes", null);
        destinationTimeGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 6));
        form.append(destinationTimeGroup);

        destinationDistanceGroup.append("Yes", null);
        destinationDistanceGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 7));
        form.append(destinationDistanceGroup);

        nextNavigationDistanceGroup.append("Yes", null);
        nextNavigationDistanceGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 8));
        form.append(nextNavigationDistanceGroup);

        timeGroup.append("Yes", null);
        timeGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 9));
        form.append(timeGroup);
        
        // Flags 11 and 12 belong to the loaded and current trace groups; commandAction writes 12
        // before 11, so the order of writes there need not follow the form order.
        loadedTraceGroup.append("Yes", null);
        loadedTraceGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 11));
        form.append(loadedTraceGroup);
        
        currentTraceGroup.append("Yes", null);
        currentTraceGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 12));
        form.append(currentTraceGroup);

        waypointsGroup.append("Yes", null);
        waypointsGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 13));
        form.append(waypointsGroup);
        
        // Placed before the waypoint-names group although its flag, 16, is higher; form order and
        // flag numbers are independent, and only the pairing of group and index has to match
        // between init and commandAction.
        loadTripProfileGroup.append("Yes", null);
        loadTripProfileGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 16));
        form.append(loadTripProfileGroup);
        
        waypointNamesGroup.append("Yes", null);
        waypointNamesGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 14));
        form.append(waypointNamesGroup);
        
        // Flags 20, 21, 19, 23 and 25 follow; indices 15, 17, 18, 22 and 24 are never read or
        // written by this form.
        saveSnapshotsGroup.append("Yes", null);
        saveSnapshotsGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 20));
        form.append(saveSnapshotsGroup);

        dynamicWidthGroup.append("Yes", null);
        dynamicWidthGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 21));
        form.append(dynamicWidthGroup);
        
        dynamicBacklightGroup.append("Yes", null);
        dynamicBacklightGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 19));
        form.append(dynamicBacklightGroup);
        
        imperialUnitsGroup.append("Yes", null);
        imperialUnitsGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 23));
        form.append(imperialUnitsGroup);
        
        fastIoGroup.append("Yes", null);
        fastIoGroup.setSelectedIndex(0, CacheFiles.isFlagSet(AppConfig.settingsFlags, 25));
        form.append(fastIoGroup);
              
        // The text field and the popups follow all the checkboxes, in the order capture, zoom-out
        // atlas, detail atlas, map, voice, skin.
        form.append(capture);
        // Entry 0 is preselected in every popup, so each list needs at least one name, because
        // setSelectedIndex throws IndexOutOfBoundsException on an empty ChoiceGroup. Unless the
        // user picks another entry, Ok saves whatever name sits at index 0.
        zoomOutAtlas.setSelectedIndex(0, true);
        form.append(zoomOutAtlas);
        detailAtlas.setSelectedIndex(0, true);
        form.append(detailAtlas);
        map.setSelectedIndex(0, true);
        form.append(map);
        voice.setSelectedIndex(0, true);
        form.append(voice);
        skin.setSelectedIndex(0, true);
        form.append(skin);
        
        // Register listener
        form.setCommandListener(this);
        
        // Store variables
        this.callback = callback;
        // Stored last; run dereferences display and commandAction dereferences callback, so
        // calling either before init ends in a NullPointerException.
        this.display = display;
    }
    
    /**
     * Nothing is released or saved when the screen is dismissed.
     */
    public void dismiss() { }
    /**
     * Makes the form built by init the current screen.
     */
    public void run() {
        display.setCurrent(form);
    }

    /**
     * Ok copies every control back into AppConfig, saves, then calls callback.reset before
     * callback.goBack. Cancel only goes back, leaving AppConfig as it was while the controls keep
     * the user's unsaved edits for the next showing. Any other command is ignored.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            if (AppConfig.logEnabled) Log.log("Starting save advanced config values");
            // Each call takes the whole flag word and returns the updated word, which is assigned
            // back, so the writes chain: the word produced for flag 0 is the input for flag 10,
            // and so on down the list.
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 0, trkGpx.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 10, trkKml.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 1, iconsGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 2, namesGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 3, streetNamesGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 4, speedGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 5, newGuiGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 6, destinationTimeGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 7, destinationDistanceGroup.isSelected(0));
            
            // Progress messages go to app.util.Log only while AppConfig.logEnabled is set.
            if (AppConfig.logEnabled) Log.log("Half way saving");
            
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 8, nextNavigationDistanceGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 9, timeGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 12, currentTraceGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 11, loadedTraceGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 13, waypointsGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 14, waypointNamesGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 16, loadTripProfileGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 20, saveSnapshotsGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 21, dynamicWidthGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 19, dynamicBacklightGroup.isSelected(0));
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 23, imperialUnitsGroup.isSelected(0));
            
            // Flag 25 is the last one written; all 21 checkbox groups have been stored at this
            // point.
            AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 25, fastIoGroup.isSelected(0));
            
            // Text and popup values are copied as plain strings; each popup contributes the label
            // of its currently selected entry.
            AppConfig.snapshotEncoding = capture.getString();
            // getSelectedIndex returns -1 on an empty popup, and getString(-1) then throws
            // IndexOutOfBoundsException; init already fails earlier for such a list.
            AppConfig.zoomOutAtlasName = zoomOutAtlas.getString(zoomOutAtlas.getSelectedIndex());
            AppConfig.detailAtlasName = detailAtlas.getString(detailAtlas.getSelectedIndex());
            AppConfig.mapName = map.getString(map.getSelectedIndex());
            AppConfig.voiceName = voice.getString(voice.getSelectedIndex());
            AppConfig.skinName = skin.getString(skin.getSelectedIndex());
            
            if (AppConfig.logEnabled) Log.log("All values set for advanced config");

            // Runs after every AppConfig field from this form has been assigned, so the saved
            // state includes all of its choices.
            AppConfig.save();
            if (AppConfig.logEnabled) Log.log("Advanced config saved");
        
            
            callback.reset();
            callback.goBack();
        } else if (cmd == cancelCommand) {
            // Cancel writes nothing to AppConfig and skips callback.reset.
            callback.goBack();
        }
    }

}
