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
    public void show(javax.microedition.lcdui.Display display,NavigationController controller) {
        this.form=
            new javax.microedition.lcdui.Form("Communication Preferences");
        this.form.addCommand(okCommand);
        this.form.addCommand(cancelCommand);

        this.settingsField=null;

        if (Settings.deviceAddress!=null) {
            if (Settings.deviceAddress.equals("")) {
                this.settingsField=new javax.microedition.lcdui.TextField("ComSettings",
                    Settings.commSettings,60,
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
                Settings.flags,0x11));
        this.form.append(this.skipGpsChoice);
        this.form.setCommandListener(this);
        this.controller=controller;
        this.display=display;
        if (this.controller.gpsType==4) {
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
            Settings.flags=app.util.CacheFiles.writeFlag(Settings.flags,
                (short)0x11,
                this.skipGpsChoice.isSelected(0));
            Settings.commSettings=settingsField.getString();
            if (!(Settings.commSettings.toLowerCase().startsWith("comm:")) &&
                !(Settings.commSettings.toLowerCase().startsWith("socket://"))
            ) {
                Settings.commSettings="comm:"+Settings.commSettings;
            }
            else {
                if (Settings.commSettings.toLowerCase().startsWith("comm:")) {
                    if (!Settings.commSettings.startsWith("comm:")) {
                        Settings.commSettings="comm:"+Settings.commSettings.substring(5);
                    }
                }
                if (Settings.commSettings.toLowerCase().startsWith("socket")) {
                    if (!Settings.commSettings.startsWith("socket")) {
                        Settings.commSettings="socket"+Settings.commSettings.substring(6);
                    }
                }
            }
            Settings.deviceAddress="";
            Settings.gpsType=controller.gpsType;
            Settings.save();
            controller.advanceFlow();
        }
        else if (c==CommSettingsForm.cancelCommand) {
            controller.goBack();
        }
    }
}
