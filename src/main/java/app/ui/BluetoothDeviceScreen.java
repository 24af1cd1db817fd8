/*
 * Runs the Bluetooth receiver selection. run shows a progress form and starts two worker threads
 * that are handed this screen, and the package-level static helpers let such workers read the
 * gauge, poll the searching flag and finally call showDevices. showDevices replaces the form with
 * a device list, or leaves an error text on the form when message is set. Each of the three OK
 * commands copies the chosen device into AppConfig, saves it and moves the flow on, while Cancel
 * goes back.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import app.util.CacheFiles;

/**
 * screen displaying buetooth device selection in progress
**/

public final class BluetoothDeviceScreen implements Screen, CommandListener {

  private static final Command okCommand =  new Command("Ok", Command.SCREEN, 0x02);
  private static final Command okKeepAliveCommand =  new Command("OK KA", Command.SCREEN, 0x02);
  private static final Command okNoInitCommand =  new Command("OK No Init", Command.SCREEN, 0x02);
  private static final Command cancelCommand =  new Command("Cancel", Command.SCREEN, 0x02);

  private Display display;
  private NavigationController controller;
  private Form form;
  private StringItem statusItem;
  private Gauge progress;
  private boolean searching;
  private List deviceList;
  private boolean running;

  /**
   * Row order matches the list rows built in showDevices, so the selected list index picks the
   * device row directly.
   */
  String[][] devices;
  /**
   * When non-null, showDevices shows this text in the status item instead of building a device
   * list.
   */
  String message;

  public BluetoothDeviceScreen() {
    searching = false;
    running = false;
    devices = null;
    message = null;
  }
  public void init(Display display, NavigationController controller) {
    this.controller = controller;
    this.display = display;
  }
  public void run() {
    form = new Form("Retrieving BT Devices");
    progress = new Gauge("Progress", false, 100, 0);
    statusItem = new StringItem(" ", " ");
    form.append(progress);
    form.append(statusItem);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    display.setCurrent(form);
    // Set before the threads start, so a worker polling isSearching sees true from its first
    // check.
    searching = true;
    new Thread(new ProgressUpdater(this)).start();
    new Thread(new DeviceSearcher(this,this)).start();
    running = true;
  }
  /**
   * Clearing running makes any later showDevices call do nothing, so a search that ends after the
   * screen has left never changes the display.
   */
  public void dismiss() {
    running = false;
  }
  public void commandAction(Command c, Displayable d) {
    if (c == okCommand || c == okKeepAliveCommand || c == okNoInitCommand) {
      String sel[] = devices[deviceList.getSelectedIndex()];
      // the search gives { name, address }
      AppConfig.btAddress = sel[1];
      AppConfig.btName = sel[0];
      AppConfig.gpsType = controller.chosenGpsType;
      AppConfig.btPort = 0;
      // Only the keep-alive command sets btKeepAlive; the other two OK commands leave the value
      // saved earlier unchanged.
      if (c == okKeepAliveCommand) {
        AppConfig.btKeepAlive = true;
      }
      // flag 17 set: the readers skip the receiver's init sentences
      if (c == okNoInitCommand) {
        // The other two OK commands clear the flag, so every confirmation overwrites the previous
        // setting.
        AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 17, true);
      } else {
        AppConfig.settingsFlags = CacheFiles.writeFlag(AppConfig.settingsFlags, (short) 17, false);
      }
      AppConfig.save();
      controller.advanceFlow();
    } else if (c == cancelCommand) {
      controller.goBack();
    }
  }
  static Gauge getProgress(BluetoothDeviceScreen screen) {
    return screen.progress;
  }
  static boolean isSearching(BluetoothDeviceScreen screen) {
    return screen.searching;
  }
  static void showDevices(BluetoothDeviceScreen screen) {
    if (screen.running) {
      // The search is over whether it found devices or failed, so the gauge is filled to 100 and
      // isSearching turns false.
      screen.searching = false;
      screen.progress.setValue(100);
      if (screen.message != null) {
        screen.statusItem.setText(screen.message);
        return;
      }
      screen.deviceList = new List("Select Device", List.EXCLUSIVE);
      screen.deviceList.addCommand(okCommand);
      screen.deviceList.addCommand(okKeepAliveCommand);
      screen.deviceList.addCommand(okNoInitCommand);
      screen.deviceList.addCommand(cancelCommand);
      screen.deviceList.setCommandListener(screen);
      for (int i = 0; i < screen.devices.length; i++) {
        String[] entry = screen.devices[i];
        // A row { A, B } is shown as "A (B)".
        String name = entry[0] + " (" + entry[1] + ")";
        screen.deviceList.append(name, null);
      }
      screen.display.setCurrent(screen.deviceList);
    }
  }



}
