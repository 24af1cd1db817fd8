/*
 * Lets the user type a COM port or socket connection string for a GPS receiver and choose whether
 * to skip GPS initialisation. init builds the form, filling in the saved string only when the
 * stored Bluetooth address is the empty string, and run shows it. On Ok the string is normalised
 * and written to AppConfig with the skip flag and the chosen GPS type, then saved, and the
 * controller moves on. Cancel just goes back.
 */
package app.ui;

/**
 * Provides fields for specifying communication (COM port) settings, used to connect to a GPS receiver
 */
public final class CommSettingsForm implements Screen,Runnable,
javax.microedition.lcdui.CommandListener
{
    private static final javax.microedition.lcdui.Command okCommand =
        new javax.microedition.lcdui.Command("Ok",
        javax.microedition.lcdui.Command.OK,2);
    private static final javax.microedition.lcdui.Command cancelCommand =
        new javax.microedition.lcdui.Command("Cancel",
        javax.microedition.lcdui.Command.CANCEL,2);
    private javax.microedition.lcdui.Form form;
    private javax.microedition.lcdui.TextField settingsField;
    private javax.microedition.lcdui.ChoiceGroup skipGpsChoice=
        new javax.microedition.lcdui.ChoiceGroup("Skip GPS Init",
        javax.microedition.lcdui.ChoiceGroup.MULTIPLE);
    private javax.microedition.lcdui.Display display;
    private NavigationController controller;
    public void init(javax.microedition.lcdui.Display display,NavigationController controller) {
        this.form=
            new javax.microedition.lcdui.Form("Communication Preferences");
        this.form.addCommand(okCommand);
        this.form.addCommand(cancelCommand);

        this.settingsField=null;

        // Ok writes an empty, non-null Bluetooth address, so an empty address marks that the saved
        // commSettings came from this form; any other address leaves the field blank.
        if (AppConfig.btAddress!=null) {
            if (AppConfig.btAddress.equals("")) {
                this.settingsField=new javax.microedition.lcdui.TextField("ComSettings",
                    AppConfig.commSettings,60,
                    javax.microedition.lcdui.TextField.ANY);
            }
        }
        if (this.settingsField==null) {
            this.settingsField=new javax.microedition.lcdui.TextField("ComSettings",
                "",60,
                javax.microedition.lcdui.TextField.ANY);
        }
        this.form.append(this.settingsField);
        this.form.append("Examples:");
        this.form.append("comm:AT5;baudrate=9600");
        this.form.append("socket://127.0.0.1:20175");
        this.skipGpsChoice.append("Yes",null);
        this.skipGpsChoice.setSelectedIndex(0,
            app.util.CacheFiles.isFlagSet(
                AppConfig.settingsFlags,0x11));
        this.form.append(this.skipGpsChoice);
        this.form.setCommandListener(this);
        this.controller=controller;
        this.display=display;
        // Index 4 is the HGE-100 entry in GpsTypeForm; for it the field is forced to the example
        // string, replacing any saved text, and this check needs controller, which is set just
        // above.
        if (this.controller.chosenGpsType==4) {
            this.settingsField.setString("comm:AT5;baudrate=9600");
        }
    }

    public void dismiss() {
    }

    public void run() {
        this.display.setCurrent(this.form);
    }
    public void commandAction(javax.microedition.lcdui.Command c,
        javax.microedition.lcdui.Displayable d) {
        if (c==CommSettingsForm.okCommand) {
            AppConfig.settingsFlags=app.util.CacheFiles.writeFlag(AppConfig.settingsFlags,
                (short)0x11,
                this.skipGpsChoice.isSelected(0));
            AppConfig.commSettings=settingsField.getString();
            if (!(AppConfig.commSettings.toLowerCase().startsWith("comm:")) &&
                !(AppConfig.commSettings.toLowerCase().startsWith("socket://"))
            ) {
                AppConfig.commSettings="comm:"+AppConfig.commSettings;
            }
            else {
                if (AppConfig.commSettings.toLowerCase().startsWith("comm:")) {
                    if (!AppConfig.commSettings.startsWith("comm:")) {
                        AppConfig.commSettings="comm:"+AppConfig.commSettings.substring(5);
                    }
                }
                if (AppConfig.commSettings.toLowerCase().startsWith("socket")) {
                    if (!AppConfig.commSettings.startsWith("socket")) {
                        AppConfig.commSettings="socket"+AppConfig.commSettings.substring(6);
                    }
                }
            }
            // Clearing the address makes the next init fill the field from the string just stored.
            AppConfig.btAddress="";
            AppConfig.gpsType=controller.chosenGpsType;
            AppConfig.save();
            controller.advanceFlow();
        }
        else if (c==CommSettingsForm.cancelCommand) {
            controller.goBack();
        }
    }
}
