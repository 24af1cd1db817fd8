/*
 * Collects the options for downloading details of a point of interest and starts a DownloadTask on
 * a background thread. The caller sets poi and typeFlags, then init builds the form and run shows
 * it. Download and Cancel swap places on the form while a download is running. The static
 * accessors give package code access to the two private choice groups.
 */
package app.ui;

/**
 * UI Form used to select parameters of a POI download.
 */
public final class PoiDownloadForm implements Screen,Runnable,
javax.microedition.lcdui.CommandListener
{
    /**
     * Set from outside before a download; nothing in this form reads them.
     */
    public app.gps.track.MapPoint poi=null;
    public String typeFlags=null;
    private static final javax.microedition.lcdui.Command downloadCommand =
        new javax.microedition.lcdui.Command("Download",
        javax.microedition.lcdui.Command.OK,2);
    private static final javax.microedition.lcdui.Command backCommand =
        new javax.microedition.lcdui.Command("Back",
        javax.microedition.lcdui.Command.CANCEL,2);
    private static final javax.microedition.lcdui.Command cancelCommand =
        new javax.microedition.lcdui.Command("Cancel",
        javax.microedition.lcdui.Command.CANCEL,2);
    private javax.microedition.lcdui.Form form;
    /**
     * NUMERIC input limited to two characters, with a default of 4.
     */
    protected javax.microedition.lcdui.TextField radiusField =
    new javax.microedition.lcdui.TextField("Radius (km)",
        "4",2,
        javax.microedition.lcdui.TextField.NUMERIC);
    private javax.microedition.lcdui.ChoiceGroup imagesChoice=
        new javax.microedition.lcdui.ChoiceGroup("Download Images",
        javax.microedition.lcdui.ChoiceGroup.MULTIPLE);
    private javax.microedition.lcdui.ChoiceGroup articlesChoice=
        new javax.microedition.lcdui.ChoiceGroup("Download Related Articles",
        javax.microedition.lcdui.ChoiceGroup.MULTIPLE);
    protected javax.microedition.lcdui.TextField maxArticlesField=new
        javax.microedition.lcdui.TextField("Maximum related articles",
        "15",2,
        javax.microedition.lcdui.TextField.NUMERIC);
    protected javax.microedition.lcdui.TextField statusField=
        new javax.microedition.lcdui.TextField(
            "Download Status","idle",256,
            javax.microedition.lcdui.TextField.ANY);
    int articleCount=0;
    int pictureCount=0;
    /**
     * A single task object is reused: every Download starts a new Thread on this same instance.
     */
    DownloadTask worker=new DownloadTask(this);
    private javax.microedition.lcdui.Display display;
    private NavigationController controller;
    public void init(javax.microedition.lcdui.Display display,NavigationController controller) {
        this.form=new
            javax.microedition.lcdui.Form("Download POI Details");
        this.form.addCommand(downloadCommand);
        this.form.addCommand(backCommand);

        this.form.append(radiusField);
        this.imagesChoice.append("Yes",null);
        this.articlesChoice.append("Yes",null);
        this.form.append(imagesChoice);
        this.form.append(articlesChoice);
        this.form.append(statusField);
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
        if (c==PoiDownloadForm.downloadCommand) {
            // Swapping Download for Cancel means that only Cancel is offered after the thread
            // starts.
            this.form.removeCommand(downloadCommand);
            this.form.addCommand(cancelCommand);
            // view is pointed back at this form before each start, so the task holds the form that
            // started it.
            this.worker.view=this;
            (new java.lang.Thread(worker)).start();
        }
        else if (c==PoiDownloadForm.backCommand) {
            controller.goBack();
        }
        else if (c==PoiDownloadForm.cancelCommand) {
            // Cancelling only sets a flag on the shared task, so stopping depends on the task
            // checking it; the form offers Download again at once and shows the canceled text.
            this.worker.cancelled=true;
            this.form.removeCommand(cancelCommand);
            this.form.addCommand(downloadCommand);
            this.statusField.setString("Download canceled");
        }
    }

    static javax.microedition.lcdui.ChoiceGroup getImagesChoice(PoiDownloadForm form) {
        return form.imagesChoice;
    }

    static javax.microedition.lcdui.ChoiceGroup getArticlesChoice(PoiDownloadForm form) {
        return form.articlesChoice;
    }
}
