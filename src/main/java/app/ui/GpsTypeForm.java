/*
 * Shows an exclusive list of five GPS sources, records the picked index in
 * controller.chosenGpsType and then asks the controller to advance. init only stores the display
 * and controller; run builds the form, preselects the saved type and displays it. Picking any
 * entry other than the first advances at once through itemStateChanged, while the first entry
 * needs Ok.
 */
package app.ui;

/**
 * Provides user interface used to select GPS type.
 */
public final class GpsTypeForm implements Screen,Runnable,
javax.microedition.lcdui.CommandListener,
javax.microedition.lcdui.ItemStateListener
{
    private static final javax.microedition.lcdui.Command okCommand =
        new javax.microedition.lcdui.Command("Ok",
        javax.microedition.lcdui.Command.OK,1);
    private static final javax.microedition.lcdui.Command cancelCommand =
        new javax.microedition.lcdui.Command("Cancel",
        javax.microedition.lcdui.Command.CANCEL,2);
    private javax.microedition.lcdui.Form form;
    private javax.microedition.lcdui.ChoiceGroup gpsChoice=new
        javax.microedition.lcdui.ChoiceGroup("",
        javax.microedition.lcdui.ChoiceGroup.EXCLUSIVE);
    private javax.microedition.lcdui.Display display;
    private NavigationController controller;
    public void init(javax.microedition.lcdui.Display display,NavigationController controller) {
        this.controller=controller;
        this.display=display;
    }
    public void dismiss() {
    }

    public void run() {
        this.form=new
            javax.microedition.lcdui.Form("Select GPS type");
        this.form.addCommand(okCommand);
        this.form.addCommand(cancelCommand);
        this.form.setCommandListener(this);
        this.form.setItemStateListener(this);
        this.gpsChoice.append("Bluetooth GPS",null);
        this.gpsChoice.append("Internal GPS (JSR-179)",null);
        this.gpsChoice.append("No GPS (set location)",null);
        this.gpsChoice.append("COM port GPS",null);
        this.gpsChoice.append("HGE-100",null);
        this.form.append(this.gpsChoice);
        // A saved type outside 0 to 4, such as -1, falls back to the first entry, Bluetooth.
        if ((AppConfig.gpsType<0) || (AppConfig.gpsType>=5)) {
            this.gpsChoice.setSelectedIndex(0,true);
        }
        else {
            this.gpsChoice.setSelectedIndex(AppConfig.gpsType,true);
        }
        this.display.setCurrent(this.form);

    }

    public void itemStateChanged(javax.microedition.lcdui.Item item) {        
        if (item==this.gpsChoice) {
            // Index 0 is excluded so that choosing Bluetooth waits for Ok; for example, selecting
            // COM port GPS sets chosenGpsType to 3 and advances immediately.
            if (this.gpsChoice.getSelectedIndex()>0) {
                controller.chosenGpsType=this.gpsChoice.getSelectedIndex();
                controller.advanceFlow();
            }
        }
    }
    public void commandAction(javax.microedition.lcdui.Command c,
        javax.microedition.lcdui.Displayable d) {
        if (c==GpsTypeForm.okCommand) {
            // Each case copies the list index unchanged, so the values follow the order in which
            // run appends the entries; an index outside 0 to 4 leaves chosenGpsType as it was, yet
            // the flow still advances.
            switch (this.gpsChoice.getSelectedIndex()) {
                case 0: {
                    controller.chosenGpsType=0;
                    break;
                }
                case 1: {
                    controller.chosenGpsType=1;
                    break;
                }
                case 2: {
                    controller.chosenGpsType=2;
                    break;
                }
                case 3: {
                    controller.chosenGpsType=3;
                    break;
                }
                case 4: {
                    controller.chosenGpsType=4;
                    break;
                }
            }
            controller.advanceFlow();
        }
        else if (c==GpsTypeForm.cancelCommand) {
            // Cancel goes back without touching chosenGpsType.
            controller.goBack();
        }
    }
  }
