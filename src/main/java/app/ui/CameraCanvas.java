/*
 * Shows a live camera preview with two on-screen buttons: one closes the camera and moves to the
 * next screen, the other starts a snapshot. The constructor creates a capture player, binds its
 * video control to this canvas and starts it, so the preview is already running when the canvas is
 * shown. The OK command releases the player before asking the controller to advance. The picture
 * command hands this canvas to a SnapshotSaver on its own thread. That saver can reach the private
 * video control through the static accessor.
 */
package app.ui;

import app.gps.track.MapPoint;
import app.log.Log;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends ButtonCanvas implements CommandListener {
    MapPoint position = null;
   
    private Player player;
    private VideoControl videoControl;
    private final Command okCommand = new Command("Ok", Command.OK, 1);
    private final Command takePictureCommand = new Command("Take Picture", Command.ITEM, 1);
    String comment = "";
    String name = "";

    public CameraCanvas() {
        // The preview is inset 4 px and sized 4:3 to the width, so the buttons go just below it;
        // e.g. width 240 gives a preview ending at 4+174=178 and buttons at y=185.
        int buttonTop = getWidth()*3/4 + 5;

        addButton(new HitRegion(40, buttonTop, 60, buttonTop + 10, "", okCommand, Integer.MIN_VALUE));
        addButton(new HitRegion(70, buttonTop, 90, buttonTop + 10, "", takePictureCommand, Integer.MIN_VALUE));
        
        setCommandListener(this);
        
        try {
            player = Manager.createPlayer("capture://video");
            // A player must be realized before getControl can return its VideoControl.
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            
            // Without a video control the player still starts, but nothing is drawn on the canvas.
            if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplayLocation(4, 4);
                videoControl.setDisplaySize(this.getWidth() - 8, (this.getWidth()-8)*3/4);  
                videoControl.setVisible(true);
            }
            
            player.start();
            
        } catch (Exception error) {
            // After a failure player or videoControl can stay null; OK still advances because that
            // handler swallows the resulting exception.
            Log.error("Error initializing capture : " + error.getMessage());
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            try {
                // Stop before close, then hide the overlay; every failure is ignored so
                // advanceFlow always runs.
                player.stop();
                player.close();
                videoControl.setVisible(false);
                player = null;
                videoControl = null;
            } catch (Exception error) {}
            super.controller.advanceFlow();
        }
        if (cmd == takePictureCommand) {
            final SnapshotSaver saver = new SnapshotSaver(this);
            // The capture runs off the command callback thread so this method returns at once.
            new Thread(saver).start();
        }
        
    }

    public final void drawContent(Graphics g) {
        g.setColor(0x00ffffff);
        // Only the area around the preview is visible; the video overlay itself is painted by the
        // direct-video control.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerDragged(int x, int y) {
    }

    protected final void handleKey(int keyCode) {
    }
    
    static VideoControl getVideoControl(CameraCanvas canvas) {
        // Gives code in the package, such as the snapshot thread, access to the private control.
        return canvas.videoControl;
    }
    
    /**
     * Nearest-neighbour downscale to a fixed 64 px width, keeping aspect ratio; e.g. 320x240
     * becomes 64x48.
     */
    static Image scaleImage(CameraCanvas canvas, Image src, int sizeThumbEdge) {
        int w0 = src.getWidth(); 
        int h0 = src.getHeight(); 
        int w = 64;
        int h = 64*h0/w0; 

        Image img = Image.createImage(w, h); 
        Graphics g = img.getGraphics(); 
        
        for(int y = 0; y < h; y++) 
            for(int x = 0; x < w; x++) { 
                g.setClip(x, y, 1, 1); 
                // The 1x1 clip plus offset puts source pixel (x*w0/w, y*h0/h) at (x,y); for x=10
                // with w0=320 the offset is 10-50=-40.
                g.drawImage(src, x-x*w0/w, y-y*h0/h, Graphics.TOP|Graphics.LEFT); 
            } 
        // Returns an immutable copy of the mutable work image.
        Image dst = Image.createImage(img); 
        g = null; 
        img = null; 
        src = null; 
        return dst;         
    }
}
