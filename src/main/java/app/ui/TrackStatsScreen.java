/*
 * Shows statistics for the current track on a canvas, either through a skin layout's info element
 * when one is loaded or as a built-in list of text lines. A hit region with the Back command, the
 * FIRE key and the 0 key all return through the controller. Each paint ends by scheduling a
 * RedrawTask ten seconds later on a timer shared by all instances, which keeps the figures
 * refreshing while the screen is painted.
 */
package app.ui;

import app.screen.LayoutHelper;

public final class TrackStatsScreen extends ButtonCanvas
implements javax.microedition.lcdui.CommandListener {
    /**
     * Null when there is no current track, in which case only a notice is drawn.
     */
    app.gps.track.TrackLogger track=null;
    /** One thread for the repaints of every stats screen */
    private static final java.util.Timer redrawTimer=new java.util.Timer();
    public TrackStatsScreen() {
        // backCommand is declared below, but its field initialiser runs before this constructor
        // body, so the region gets a non-null command; registering this as the listener also
        // forwards it to the hit regions.
        this.addButton(new HitRegion(85,85,95,95,"",backCommand,Integer.MIN_VALUE));
        this.setCommandListener(this);
    }
    private final javax.microedition.lcdui.Command backCommand =
        new javax.microedition.lcdui.Command("Back",
        javax.microedition.lcdui.Command.SCREEN,1);
    /**
     * Only backCommand is handled, and it arrives both from the softkey and from the hit region.
     */
    public void commandAction(javax.microedition.lcdui.Command c,
        javax.microedition.lcdui.Displayable d) {
        if (c==this.backCommand) {
            super.controller.goBack();
        }
    }

    public void drawContent(javax.microedition.lcdui.Graphics g) {
        try {
            g.setClip(0,0,getWidth(),getHeight());
            // A loaded skin layout takes over the whole screen; any exception it throws is printed
            // and the rest of the frame stays white.
            if (this.controller.skinLayout.info!=null) {
                try {
                    g.setColor(0x00FFFFFF);
                    g.setStrokeStyle(
                            0);
                    g.fillRect(0,0,this.getWidth(),
                            this.getHeight());
                    // Full-screen mode is applied from AppConfig on every paint, and the clip is
                    // reset afterwards because switching the mode can change the canvas size.
                    this.setFullScreenMode(AppConfig.fullScreen);
                    g.setClip(0,0,getWidth(),getHeight());

                    LayoutHelper.updateClocks(this.controller);
                    this.controller.skinLayout.info.paint(g,
                            this.controller);
                }
                catch(Exception e) {
                    System.out.println("Exception drawing custom layout "+e.getMessage());
                }
            }
            else {

                g.setColor(0x00FFFFFF);
                g.setStrokeStyle(
                    0);
                g.fillRect(0,0,this.getWidth(),
                    this.getHeight());
                this.setFullScreenMode(AppConfig.fullScreen);
                g.setClip(0,0,getWidth(),getHeight());
                javax.microedition.lcdui.Font f=
                    javax.microedition.lcdui.Font.getFont(
                        javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                        javax.microedition.lcdui.Font.STYLE_PLAIN,
                        javax.microedition.lcdui.Font.SIZE_MEDIUM);
                // Rows are spaced by the font height and anchored at the BASELINE, so row n sits
                // at n times fontHeight; with a 16-pixel font the eleven rows fall at 16 through
                // 176.
                int fontHeight=f.getHeight();
                g.setColor(0);
                if (this.track!=null) {
                      g.drawString(
                          "Total time : "+app.util.CacheFiles.formatDuration(track.getTotalTime()),5,1*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Track time : "+app.util.CacheFiles.formatDuration(track.getMovingTime()),5,2*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Total distance : "+
                              app.util.CacheFiles.formatDistanceDecimal(track.getTotalDistance()),5,3*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Track distance : "+app.util.CacheFiles.formatDistanceDecimal(track.getMovingDistance()),5,4*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      // Speeds are scaled by 36/100 in long arithmetic before formatting, and the
                      // division truncates; for example, 1234 becomes 444.
                      g.drawString(
                          "Average Total Speed : "+app.util.CacheFiles.formatSpeed(track.getAverageSpeed()*36L/100L),5,5*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Average Track Speed : "+app.util.CacheFiles.formatSpeed(track.getAverageMovingSpeed()*36L/100L),5,6*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Maximum Speed : "+app.util.CacheFiles.formatSpeed(track.getMaxSpeed()*36L/100L),5,7*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      // Altitudes are printed as raw numbers, without a formatter.
                      g.drawString(
                          "Minimum Altitude : "+track.getMinElevation(),5,8*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Maximum Altitude : "+track.getMaxElevation(),5,9*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Total climb : "+app.util.CacheFiles.formatDistance(track.getTotalClimb()),5,10*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);
                      g.drawString(
                          "Total descent : "+app.util.CacheFiles.formatDistance(track.getTotalDescent()),5,11*fontHeight,
                        javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);

                }
                else {
                    g.drawString("No current track !",5,1*fontHeight,
                                javax.microedition.lcdui.Graphics.BASELINE|javax.microedition.lcdui.Graphics.LEFT);

                }
            }
        }
        catch(Exception e) {
            // Exceptions are printed instead of thrown, so a failed frame still reaches the
            // finally block.
            System.out.println("Exception during draw");
            System.out.println(e.getMessage());
        }
        finally {
            // Because the scheduling is in finally, every paint, whether it succeeds or not,
            // queues one more redraw ten seconds later, all on the single static timer thread.
            java.util.TimerTask tt=new RedrawTask(this,this);
            redrawTimer.schedule(tt,10000);
        }
    }
    public void onPointerDragged(int x,int y) {
    }
    public void onPointerPressed(int x,int y) {
    }
    protected void handleKey(int keyCode) {
        // Both switches run for every key: the game-action mapping catches FIRE on whatever device
        // key produces it, and the raw key-code check catches the 0 key; RIGHT, star and pound
        // have no action.
        int actionCode=this.getGameAction(keyCode);
        switch(actionCode) {
            case javax.microedition.lcdui.Canvas.FIRE: {
                this.controller.goBack();
                break;
            }
            case javax.microedition.lcdui.Canvas.RIGHT: {
                break;
            }
        }
        
        switch(keyCode) {
            // 0 
            case javax.microedition.lcdui.Canvas.KEY_NUM0: {
                this.controller.goBack();
                break;
            }
            // * 
            case javax.microedition.lcdui.Canvas.KEY_STAR: {
                break;
            }
            // # 
            case javax.microedition.lcdui.Canvas.KEY_POUND: {
                break;
            }

        }
    }
}
