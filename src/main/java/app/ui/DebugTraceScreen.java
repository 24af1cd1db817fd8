/*
 * Lets the user turn four debug trace flags in AppConfig on or off. init builds the form with one
 * checkbox per trace, ticked from the current AppConfig values, so it must be called before run,
 * which only shows that form. OK writes all four boxes back and saves them, while Cancel goes back
 * without touching AppConfig.
 */
package app.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DebugTraceScreen implements Screen, Runnable, CommandListener {

  private static final Command okCommand = new Command("Ok", Command.OK, 0x02);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0x02);

  /**
   * Each group holds a single entry, so index 0 is the only index read or set below.
   */
  private ChoiceGroup gpsTraceGroup = new ChoiceGroup("Trace GPS", ChoiceGroup.MULTIPLE);
  private ChoiceGroup fileIoTraceGroup = new ChoiceGroup("Trace File IO", ChoiceGroup.MULTIPLE);
  private ChoiceGroup calculationTraceGroup = new ChoiceGroup("Trace Calculation", ChoiceGroup.MULTIPLE);
  private ChoiceGroup networkTraceGroup = new ChoiceGroup("Trace Network IO", ChoiceGroup.MULTIPLE);

  private Display display;
  private NavigationController controller;
  private Form form;

  public void init(Display display, NavigationController controller) {
    this.form = new Form("Define debug traces");
    this.form.addCommand(okCommand);
    this.form.addCommand(cancelCommand);
    gpsTraceGroup.append("Yes", null);
    form.append(gpsTraceGroup);
    fileIoTraceGroup.append("Yes", null);
    form.append(fileIoTraceGroup);
    calculationTraceGroup.append("yes", null);
    form.append(calculationTraceGroup);
    networkTraceGroup.append("yes", null);
    form.append(networkTraceGroup);
    // Preselecting from the stored values means pressing OK without changes writes the same
    // settings back.
    gpsTraceGroup.setSelectedIndex(0, AppConfig.gpsTrace);
    fileIoTraceGroup.setSelectedIndex(0, AppConfig.fileIoTrace);
    calculationTraceGroup.setSelectedIndex(0, AppConfig.calculationTrace);
    networkTraceGroup.setSelectedIndex(0, AppConfig.networkTrace);
    this.form.setCommandListener(this);
    this.controller = controller;
    this.display = display;
  }
  /**
   * Nothing to release; the form built in init stays in place for the next run.
   */
  public void dismiss() {

  }
  public void run() {
    display.setCurrent(form);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      AppConfig.fileIoTrace = fileIoTraceGroup.isSelected(0);
      AppConfig.gpsTrace = gpsTraceGroup.isSelected(0);
      AppConfig.calculationTrace = calculationTraceGroup.isSelected(0);
      AppConfig.networkTrace = networkTraceGroup.isSelected(0);
      // Saved before going back, so the new trace settings persist.
      AppConfig.save();
      controller.goBack();
    } else
    if (c == cancelCommand) {
      controller.goBack();
    }
  }
}
