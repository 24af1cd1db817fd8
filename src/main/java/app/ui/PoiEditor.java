/*
 * Edits the name and comment of a waypoint and stores it through TraceFiles.addWaypoint. The
 * public poi and mode fields must be set before init, because init reads mode to decide which
 * commands and fields the form gets. Save stores the waypoint and advances the controller's flow,
 * Cancel goes back, and Add Picture hands the typed text to the controller.
 */
package app.ui;

import app.util.TraceFiles;

/**
 * UI Form used to capture information about a POI
 */
public final class PoiEditor implements Screen,Runnable,
javax.microedition.lcdui.CommandListener
{
    private static final javax.microedition.lcdui.Command saveCommand =
        new javax.microedition.lcdui.Command("Save",
        javax.microedition.lcdui.Command.OK,2);
    private static final javax.microedition.lcdui.Command cancelCommand =
        new javax.microedition.lcdui.Command("Cancel",
        javax.microedition.lcdui.Command.CANCEL,2);
    private static final javax.microedition.lcdui.Command addPictureCommand =
        new javax.microedition.lcdui.Command("Add Picture",
        javax.microedition.lcdui.Command.ITEM,2);
    private javax.microedition.lcdui.Form form;
    private javax.microedition.lcdui.TextField nameField;
    private javax.microedition.lcdui.TextField commentField;
    private javax.microedition.lcdui.TextField ratingField;
    /**
     * The POI being edited.
     */
    public app.gps.track.MapPoint poi=null;
    /**
     * Mode 2 leaves out the Add Picture command, and only mode 0 adds a Rating field; the value is
     * also passed to addWaypoint as a short.
     */
    public int mode=0;
    private javax.microedition.lcdui.Display display;
    private NavigationController controller;
    public void init(javax.microedition.lcdui.Display display,NavigationController controller) {
        this.form=new javax.microedition.lcdui.Form("Communication Preferences");
        this.form.addCommand(saveCommand);
        this.form.addCommand(cancelCommand);
        if (mode!=2) {
            this.form.addCommand(addPictureCommand);
        }
        this.nameField=new javax.microedition.lcdui.TextField("Name",
            "",40,
            javax.microedition.lcdui.TextField.ANY);
        this.commentField=new javax.microedition.lcdui.TextField("Comment",
            "",512,
            javax.microedition.lcdui.TextField.ANY);
        this.form.append(nameField);
        this.form.append(commentField);
        if (mode==0) {
            // The rating field takes one numeric character and starts at 4.
            this.ratingField=new javax.microedition.lcdui.TextField("Rating",
                Integer.toString(4),
                1,
                javax.microedition.lcdui.TextField.NUMERIC);
            this.form.append(ratingField);
        }
        this.form.setCommandListener(this);
        this.controller=controller;
        this.display=display;
    }
    public void dismiss() {
    }

    public void run() {
        this.display.setCurrent(this.form);
    }
    
    public void commandAction(javax.microedition.lcdui.Command c,
        javax.microedition.lcdui.Displayable d) {
        if (c==PoiEditor.saveCommand) {
            // The POI, the mode and the two texts are passed as they are, with null as the last
            // argument; an empty name is passed on unchanged.
            TraceFiles.addWaypoint(
                this.poi,
                (short)mode,
                nameField.getString(),
                commentField.getString(),
                null);
            controller.advanceFlow();
        }
        else if (c==PoiEditor.cancelCommand) {
            controller.goBack();
        }
        else if (c==PoiEditor.addPictureCommand) {
            // The current name and comment are handed to the controller here instead of being
            // saved.
            this.controller.addPicture(this.nameField.getString(),
                this.commentField.getString());
        }
    }
}
