/*
 * Paints a map view centred on a camera point, with a bevelled three-row panel along the bottom
 * and borders round the edge. Each paint sets projection origin and zoom from the camera, has
 * controller.tileManager load and update tiles for that point, and draws every segment of every
 * street in every bucket through RouteRenderer, clipped to the area above the panel. Arrow keys
 * and pointer drags move the camera, while on-screen buttons, commands and game keys B/D change
 * zoom and repaint. setCamera must be called before the first paint; until then drawing fails and
 * is only logged.
 */
package app.ui;

import app.gps.track.MapPoint;
import app.gps.track.MapProjection;
import app.gps.track.Segment;
import app.gps.track.Street;
import app.gps.track.TileManager;
import app.util.RouteRenderer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MapCanvas extends ButtonCanvas implements CommandListener {
    private MapPoint camera = null;
    /**
     * Has no bounds; commands and game keys change it by one step.
     */
    private int zoom = 14;
    private Street currentStreet = null;
    private final Command backCommand = new Command("Back", Command.SCREEN, 1);
    private final Command zoomInCommand = new Command("Zoom In", Command.SCREEN, 1);
    private final Command zoomOutCommand = new Command("Zoom Out", Command.SCREEN, 1);
    /**
     * With 22 px rows and three rows, the bottom panel is 66 px high.
     */
    private static int rowHeight = 22;
    private static int rowCount = 3;
    /**
     * Last pointer position, used to turn a drag into a delta.
     */
    private int lastX;
    private int lastY;

    public final void setCamera(MapPoint camera) {
        this.camera = camera;
    }

    public MapCanvas() {
        // back command button, top left
        addButton(new HitRegion(5, 5, 15, 15, "", backCommand, Integer.MIN_VALUE));
        // The zoom buttons are also bound to the GAME_B/GAME_D key codes, matching the keys
        // handleKey uses.
        addButton(new HitRegion(40, 5, 60, 15,  "", zoomOutCommand, getKeyCode(Canvas.GAME_B)));
        addButton(new HitRegion(70, 5, 90, 15,  "", zoomInCommand, getKeyCode(Canvas.GAME_D)));
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable arg1) {
        if (cmd == backCommand) {
            controller.goBack();
        }
        if (cmd == zoomInCommand) {
            zoom++;
            repaint();
        }
        if (cmd == zoomOutCommand) {
            zoom--;
            repaint();
        }
    }

    public final void drawContent(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x0040);
        g.setStrokeStyle(Graphics.SOLID);
        g.fillRect(0, this.getHeight() - (rowHeight * rowCount), this.getWidth(), this.getHeight());
        
        // three-tone separator line at each row boundary
        g.setColor(0x8080b0);
        // Inclusive bound: three rows have four boundaries, each drawn as light, mid and dark
        // lines at +0, +1 and +2 px.
        for (int i=0; i<=rowCount; i++) {
            g.setColor(0xb0b0e0);
            g.drawLine(0, this.getHeight() - (rowHeight * rowCount) + i * rowHeight, this.getWidth(), this.getHeight() - (rowHeight * rowCount) + i * rowHeight);
            g.setColor(0x8080b0);
            g.drawLine(0, this.getHeight() - (rowHeight * rowCount) + i * rowHeight + 1, this.getWidth(), this.getHeight() - (rowHeight * rowCount) + i * rowHeight+1);
            g.setColor(0x303060);
            g.drawLine(0, this.getHeight() - (rowHeight * rowCount) + i * rowHeight + 2, this.getWidth(), this.getHeight() - (rowHeight * rowCount) + i * rowHeight+2);
        }
        
        // top border
        g.setColor(0xb0b0e0);
        g.drawLine(0,0,this.getWidth(),0);
        g.setColor(0x8080b0);
        g.drawLine(0,0,this.getWidth()+1,0);
        g.setColor(0x303060);
        g.drawLine(0,0,this.getWidth()+2,0);
        
        // side borders and column separators
        g.setColor(0xb0b0e0);
        g.drawLine(0, 0, 0, this.getHeight());
        g.drawLine(this.getWidth() - 3, 0, this.getWidth() - 3, this.getHeight());
        // The separators at half and three-quarter width span only the top two rows; with height
        // 320 they run from y=258 to y=298.
        g.drawLine(this.getWidth()/2 - 2, this.getHeight() - (rowHeight * rowCount) + 4, this.getWidth()/2 - 2, this.getHeight() - rowHeight);
        g.drawLine(this.getWidth()/2 - 2, this.getHeight() - (rowHeight * rowCount) + 4, this.getWidth()/2 - 2, this.getHeight() - rowHeight);
        g.drawLine(this.getWidth()/4*3 - 2, this.getHeight() - (rowHeight * rowCount) + 4, this.getWidth()/4*3 - 2, this.getHeight() - rowHeight);
        g.setColor(0x8080b0);
        g.drawLine(1, 0, 1, this.getHeight());
        g.drawLine(this.getWidth() - 2, 0, this.getWidth() - 2, this.getHeight());
        g.drawLine(this.getWidth()/2 - 1, this.getHeight() - (rowHeight * rowCount) + 4, this.getWidth()/2 - 1, this.getHeight() - rowHeight);
        g.drawLine(this.getWidth()/4*3 - 1, this.getHeight() - (rowHeight * rowCount) + 4, this.getWidth()/4*3 - 1, this.getHeight() - rowHeight);
        g.setColor(0x303060);
        g.drawLine(2, 0, 2, this.getHeight());
        g.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1, this.getHeight());
        g.drawLine(this.getWidth()/2, this.getHeight() - (rowHeight * rowCount) + 4, this.getWidth()/2, this.getHeight() - rowHeight);
        g.drawLine(this.getWidth()/4*3, this.getHeight() - (rowHeight * rowCount) + 4, this.getWidth()/4*3, this.getHeight() - rowHeight);
        
        // Full-screen mode is re-applied from AppConfig on every paint.
        this.setFullScreenMode(AppConfig.fullScreen);

        g.setClip(0, 0, this.getWidth(), this.getHeight());

        try {
            // Map drawing is clipped to the area above the panel, inset 3 px at the sides and top.
            g.setClip(3,3,this.getWidth()-6, this.getHeight() - rowHeight*rowCount);

            // Projected y grows upward (screen y = height/2 - screenY, as in the marker drawing
            // below), so the lower bound -height/2+69 keeps segments above the 66 px panel plus
            // border.
            RouteRenderer.setViewport(-getWidth() / 2 + 3, -getHeight() / 2 + rowHeight * rowCount + 3, getWidth() / 2 - 3, getHeight() / 2 - 3, getWidth() / 2, getHeight() / 2);

            g.setColor(0x8080b0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight() - (rowHeight * rowCount));

            MapPoint point = camera;
            // update drawing settings
            MapProjection.setOrigin(point.x, point.y, 100L);
            point.getLatitude();
            MapProjection.setZoom(zoom);
            MapProjection.setViewport(0, 0, zoom);

            TileManager tileManager = controller.tileManager;
            // The tile for the camera point is loaded and the manager updated before the buckets
            // are read.
            tileManager.loadTile(point, true);
            tileManager.update(point, zoom, true);

            // Each bucket holds a linked list of streets, and each street a linked list of
            // segments.
            for (int j = 0; j < TileManager.BUCKET_COUNT; ++j) {
                currentStreet = tileManager.buckets[j];

                while (currentStreet != null) {
                    if (currentStreet.wayId == 7216802)
                        System.out.println("painting tuinwijk");
                    for (Segment currentSegment = currentStreet.firstSegment; currentSegment != null; currentSegment = currentSegment.next) {

                        RouteRenderer.drawLinkLod(this, g, currentSegment, zoom);

                    }
                    currentStreet = currentStreet.next;
                }
            }

            g.setColor(0xff00);
            g.setStrokeStyle(Graphics.SOLID);

            if (camera.key() != point.key()) {
                MapProjection p = new MapProjection(camera.x, camera.y);
                p.project();
                g.drawLine((int) p.screenX + getWidth() / 2 - 10, (int) (-p.screenY) + getHeight() / 2, (int) p.screenX + getWidth() / 2 + 10, (int) (-p.screenY) + getHeight() / 2);
                g.drawLine((int) p.screenX + getWidth() / 2, (int) (-p.screenY) + getHeight() / 2 + 10, (int) p.screenX + getWidth() / 2, (int) (-p.screenY) + getHeight() / 2 - 10);
            }

            // crosshair of current pos
            g.setColor(0x0000ff);
            g.drawLine(getWidth() / 2 + 5, getHeight() / 2 - 5, getWidth() / 2 - 5, getHeight() / 2 + 5);
            g.drawLine(getWidth() / 2 - 5, getHeight() / 2 - 5, getWidth() / 2 + 5, getHeight() / 2 + 5);
            g.drawArc(getWidth() / 2 - 10, getHeight() / 2- 10, 20, 20, 0, 360);
        }
        catch (Exception e) {
            System.out.println("Exception during draw");
            System.out.println(e.getMessage());
        }
    }

    public final void onPointerPressed(int x, int y) {
        lastX = x;
        lastY = y;
    }

    public final void onPointerDragged(int x, int y) {
        // Divides by 50 so the map follows the finger. Dragging 10 px right with scale S moves the
        // camera by -S/5, and dragging down moves it up because map y grows upward.
        camera.addX(-(MapProjection.getScale() * (x - lastX)) / 50);
        camera.addY((MapProjection.getScale() * (y - lastY)) / 50);
        lastX = x;
        lastY = y;
        repaint();
    }
    
    protected final void handleKey(int keyCode) {
        // Each arrow press moves the camera by one projection scale unit; B/D change zoom, and
        // other actions do nothing.
        switch(getGameAction(keyCode)) {
            case Canvas.RIGHT:
                camera.addX(MapProjection.getScale());
                repaint();
                break;    
            case Canvas.LEFT:
                camera.addX(-MapProjection.getScale());
                repaint();
                break;
            case Canvas.UP:
                camera.addY(MapProjection.getScale());
                repaint();
                break;
            case Canvas.DOWN:
                camera.addY(-MapProjection.getScale());
                repaint();
                break;
            case Canvas.FIRE:
                break;
            case Canvas.GAME_A:
                break;
            case Canvas.GAME_B:
                zoom--;
                repaint();
                break;
            case Canvas.GAME_C:
                break;
            case Canvas.GAME_D:
                zoom++;
                repaint();
                break;
        }
    }    
}
