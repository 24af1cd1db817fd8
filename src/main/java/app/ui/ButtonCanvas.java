/*
 * A canvas base that layers touch hit regions over subclass drawing and input. Pointer presses and
 * drags go first to the InputHandler and reach the subclass hooks only when it does not claim
 * them, while releases always go to the handler. Subclasses must call init before run, since run
 * uses the stored display.
 */
package app.ui;

public abstract class ButtonCanvas
    extends javax.microedition.lcdui.Canvas implements Screen {

  private InputHandler buttons = new InputHandler(this);
    
  private javax.microedition.lcdui.Display display;
  NavigationController controller;
  
  public final void init(javax.microedition.lcdui.Display display,NavigationController controller) {
    this.display=display;
    this.controller=controller;
  }
  public final void dismiss() {
    
  }

  public void run() {
    this.display.setCurrent(this);
  }  
  
  /**
   * Each region's command is also added to the canvas, so it stays reachable from the softkeys as
   * well as by touch.
   */
  public final void addButton(HitRegion btn) {
    buttons.add(btn);
    this.addCommand(btn.command);
  }

  public void setCommandListener(javax.microedition.lcdui.CommandListener l) {
    super.setCommandListener(l);
    buttons.setListener(l);
  }
  
  public final void pointerDragged(int x, int y) {
    if (!buttons.hasPending()) {
      onPointerDragged(x,y);
    }
  }

  public final void pointerReleased(int x, int y) {
    buttons.dispatch(x, y);
  }

  public final void paint(javax.microedition.lcdui.Graphics g) {
    drawContent(g);
    buttons.draw(g, this);
  }

  public final void pointerPressed(int x, int y) {
    if (!buttons.findHandler(x, y)) {
      onPointerPressed(x,y);
    }
  }
  
  protected final void keyPressed(int keyCode) {
    handleKey(keyCode);
  }
  
  public abstract void onPointerDragged(int x, int y);

  public abstract void drawContent(javax.microedition.lcdui.Graphics g);

  public abstract void onPointerPressed(int x, int y);

  protected abstract void handleKey(int keyCode);
}
