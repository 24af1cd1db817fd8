/*
 * Lets the user walk the device file system through the FileConnection API to pick the data root,
 * the log root or a GPX/KML track file. run builds a fresh List whose commands depend on mode,
 * then fills it with either the file system roots or the entries of currentPath. Browse hands the
 * highlighted entry to a PathNavigator thread, and changeDirectory updates currentPath and
 * relists. Each other command joins "//localhost/", currentPath and the highlighted entry into a
 * path, stores results in AppConfig or on the owner, and usually calls owner.advanceFlow. init
 * must run before run, since the list and alerts are shown through the stored display.
 */
package app.ui;

import app.gps.track.TrackLogger;
import app.gps.track.Waypoint;
import app.util.CacheFiles;
import app.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class FileBrowser implements Screen, CommandListener {
    private List fileList;
    /**
     * Makes sure the Browse command and the listener are attached only once per List; showList
     * resets it because it builds a new List.
     */
    private boolean commandsAdded = false;
    /**
     * "/" means the roots list; otherwise the path ends with '/', e.g. "E:/" then "E:/Images/"
     * after entering "Images/".
     */
    private String currentPath;
    private Command browseCommand = new Command("Browse", Command.ITEM, 1);
    private Command setRootCommand = new Command("Set We-Travel root", Command.ITEM, 2);
    private Command jarCommand = new Command("JAR based", Command.ITEM, 2);
    private Command setLogRootCommand = new Command("Set log Root", Command.ITEM, 2);
    private Command selectGpxCommand = new Command("Select .GPX", Command.ITEM, 2);
    private Command loadGpxCommand = new Command("Load .GPX", Command.ITEM, 2);
    private Command cancelCommand = new Command("Cancel", Command.EXIT, 3);
    private Image dirIcon;
    private Image fileIcon;
    private Display display;
    private NavigationController owner;
    /**
     * True when the /City0 resource could be opened; only then does directory mode offer the JAR
     * command.
     */
    private boolean hasJarMap = false;
    /**
     * Read only by showList, so it must be set before run.
     */
    public int mode = 0; // 0 = directory, 1 = file
    /**
     * Set by both GPX commands before the extension check, so it can hold a path that was not
     * accepted.
     */
    public String selectedPath = null;

    public FileBrowser() {
        this.currentPath = "/";
        try {
            dirIcon = Image.createImage("/Images/dir.png");
        } catch (IOException e2) {
            // A missing icon leaves null, and entries are then appended without an image.
            dirIcon = null;
        }
        try {
            fileIcon = Image.createImage("/Images/file.png");
        } catch (IOException e3) {
            fileIcon = null;
        }
        InputStream in;
        // The stream only probes for the resource; a clean close returns early, but if close
        // throws, control falls through and hasJarMap ends false.
        if ((in = CacheFiles.openStream("/City0")) != null) {
            hasJarMap = true;
            try {
                in.close();
                return;
            } catch (Exception e) {
            }
        }
        hasJarMap = false;
    }

    public final void init(Display display1, NavigationController nav) {
        owner = nav;
        display = display1;
    }

    public final void run() {
        showList();
    }

    private void showList() {
        try {
            // A fresh List per call drops the commands of any earlier mode.
            fileList = new List(currentPath, Choice.IMPLICIT);
            commandsAdded = false;
            refreshList();
            if (mode == 0) {
                fileList.addCommand(setRootCommand);
                fileList.addCommand(setLogRootCommand);
                fileList.addCommand(loadGpxCommand);
            }
            if (mode == 1)
                fileList.addCommand(selectGpxCommand);
            if (hasJarMap && mode == 0)
                fileList.addCommand(jarCommand);
            fileList.addCommand(cancelCommand);
        } catch (SecurityException e) {
            final Alert alert = new Alert("Error", "You are not authorized to access the restricted API", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            final Form form = new Form("Cannot access FileConnection");
            form.append(new StringItem(null, "You cannot use this functionality with current permissions. "));
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            display.setCurrent(alert, form);
        }
    }

    public final void dismiss() {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == browseCommand) {
            if (AppConfig.debugLogging)
                Log.log("Entering browse menu item");
            final String selectedItem = fileList.getString(fileList.getSelectedIndex());
            if (AppConfig.debugLogging)
                Log.log("The selected item is : " + selectedItem);
            // Directory access runs on a new thread so that the command callback is not blocked by
            // file I/O.
            new Thread(new PathNavigator(this, selectedItem)).start();
        } else if (command == cancelCommand)
            owner.goBack();
        else if (command == setRootCommand) {
            String path = "//localhost/" + currentPath + fileList.getString(fileList.getSelectedIndex());
            // Removing ".." lets the ".." entry mean the current directory: "//localhost/E:/Data/"
            // + ".." becomes "//localhost/E:/Data/".
            path = CacheFiles.replaceAll(path, "..", "");
            if (AppConfig.debugLogging) {
                Log.log("current directory : " + currentPath);
                Log.log("Selected item from list : " + fileList.getString(fileList.getSelectedIndex()));
                Log.log("Full path : " + path);
                Log.log("Map directory : " + path + "Map");
            }

            // A root is only accepted if it holds a Map subdirectory; otherwise an alert is shown
            // and the browser stays open.
            if (AppConfig.isDirectoryMissing(path + "Map")) {
                String message = "No map data in directory " + path + "Map";
                showAlert(message);
                if (AppConfig.debugLogging)
                    Log.log("Displaying alert no map found in directory " + path);
            } else {
                // The voice, map and log locations are all derived from the one chosen root.
                AppConfig.voicePath = path + "Voice";
                AppConfig.mapPath = path + "Map";
                AppConfig.rootPath = path;
                AppConfig.logRootPath = path;
                AppConfig.applyPaths();
                // The working subdirectories are created under the root before the config is
                // loaded and saved.
                CacheFiles.createDirectories(path + "CurrentTraces" + "/");
                CacheFiles.createDirectories(path + "RecordedTraces" + "/");
                CacheFiles.createDirectories(path + "LogFiles" + "/");
                CacheFiles.loadConfig();
                AppConfig.save();
                // The tile manager is reset only after the new paths are applied and saved.
                owner.tileManager.reset();
                owner.advanceFlow();
            }
        } else if (command == setLogRootCommand) {
            // Unlike the data root, ".." is not stripped here and no subdirectory is checked.
            String path = "//localhost/" + currentPath + fileList.getString(fileList.getSelectedIndex());
            CacheFiles.createDirectories(path + "LogFiles" + "/");
            AppConfig.logRootPath = path;
            AppConfig.save();
            owner.advanceFlow();
        } else if (command == jarCommand) {
            // JAR mode reads voice data from the "/Voice" resource folder and leaves map and root
            // paths empty.
            AppConfig.voicePath = "/Voice";
            AppConfig.mapPath = "";
            AppConfig.rootPath = "";
            AppConfig.applyPaths();
            AppConfig.save();
            owner.advanceFlow();
        } else if (command == selectGpxCommand) {
            String pathToChange = "//localhost/" + currentPath + fileList.getString(fileList.getSelectedIndex());
            selectedPath = pathToChange;
            if (AppConfig.debugLogging)
                Log.log("Selected item : " + pathToChange);

            // endsWith is case-sensitive, so ".GPX" is not accepted; any other selection leaves
            // the browser open.
            if (pathToChange.endsWith(".gpx") || pathToChange.endsWith(".kml")) {
                owner.advanceFlow();
            }
        } else if (command == loadGpxCommand) {
            String pathToChange = "//localhost/" + currentPath + fileList.getString(fileList.getSelectedIndex());
            selectedPath = pathToChange;
            if (AppConfig.debugLogging)
                Log.log("Selected item : " + pathToChange);
            if (pathToChange.endsWith(".gpx") || pathToChange.endsWith(".kml")) {
                InputStream stream = null;
                TrackLogger track = null;
                // A TrackLogger is only built when setting flag 11 is on; flag 16 sets its
                // hasTime. Otherwise track stays null.
                if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 11)) {
                    track = new TrackLogger();
                    if (CacheFiles.isFlagSet(AppConfig.settingsFlags, 16))
                        track.hasTime = true;
                    else
                        track.hasTime = false;
                }
                try {
                    if ((stream = CacheFiles.openStream(pathToChange)) != null)
                        owner.waypoints = Waypoint.parseGpx(stream, CacheFiles.isFlagSet(AppConfig.settingsFlags, 14), track);
                    // Runs even when the stream could not be opened, storing the possibly null
                    // track; a parse exception skips it.
                    owner.loadedTrack = track;
                } catch (Exception e) {
                    if (AppConfig.debugLogging)
                        Log.log("Exception while loading waypoint set from " + pathToChange + " : " + e.getMessage());
                } finally {
                    // The stream is closed on every path, with close errors ignored.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // The flow advances whether or not loading succeeded.
                owner.advanceFlow();
            }
        }
    }
    
    private void showAlert(String str) {
        Alert a = new Alert("MIDlet Alert");
        String[] ar = {str};
        a.setTimeout(Alert.FOREVER);
        for (int i = 0; i < ar.length; i++) {
            a.setString(ar[i]);
        }
        // Showing an Alert on its own returns to the previous screen once it is dismissed.
        display.setCurrent(a);
    }

    /**
     * Clears the list, then lists the roots for "/" or the entries of currentPath. A ".." entry
     * comes first in any real directory.
     */
    private void refreshList() {
        FileConnection fc = null;
        if (AppConfig.debugLogging)
            Log.log("Showing current directory : " + currentPath);

        try {
            for (int i = fileList.size() - 1; i >= 0; i--)
                fileList.delete(i);

            Enumeration e;
            if ("/".equals(currentPath))
                e = FileSystemRegistry.listRoots();
            else {
                fc = (FileConnection) Connector.open("file://localhost/" + currentPath);
                e = fc.list();
                fileList.append("..", dirIcon);
            }

            while (e.hasMoreElements()) {
                final String fileName = (String) e.nextElement();
                
                // Directory entries end with '/', which picks the icon and later lets
                // changeDirectory append them directly.
                if (fileName.charAt(fileName.length() - 1) == '/')
                    fileList.append(fileName, dirIcon);
                else
                    fileList.append(fileName, fileIcon);
            }

            if (fc != null)
                fc.close();

            display.setCurrent(fileList);
            // The select command makes pressing an entry act as Browse.
            if (!commandsAdded) {
                fileList.addCommand(browseCommand);
                fileList.setSelectCommand(browseCommand);
                fileList.setCommandListener(this);
            }
            commandsAdded = true;
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * ".." at the roots list is ignored, and choosing a root replaces "/" entirely. Going up
     * searches for '/' before the trailing one: "E:/Images/" becomes "E:/", and "E:/" finds none
     * and becomes "/".
     */
    final void changeDirectory(final String pathToChange) {
        if (AppConfig.debugLogging) Log.log("Showing directory : " + pathToChange);
        if (currentPath.equals("/")) {
            if (pathToChange.equals(".."))
                return;
            currentPath = pathToChange;
        } else if (pathToChange.equals("..")) {
            final int ix = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (ix != -1)
                currentPath = currentPath.substring(0, ix + 1);
            else
                currentPath = "/";
        } else
            currentPath += pathToChange;

        if (AppConfig.debugLogging) Log.log("New current directory : " + currentPath);
        refreshList();
    }
}
