package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Rectangular region within canvas that is mapped to a command.
 */
public final class HitRegion 
{
	int left;
  int right;
  int top;
  int bottom;
  Command command;
  int tag = Integer.MIN_VALUE;
  String label;
  
  /**
   * Constructor. Takes all values.
   * @param left  The left limit of region (in % of canvas width)
   * @param top   The top limit of region (in % of canvas height)
   * @param right The right limit of region (in % of canvas width)
   * @param bottom  The bottom limit of region (in % of canvas height)
   * @param synonym A short string description of the command
   * @param command The command this region will trigger when tapped
   * @param tag     A tag number that maps this region to something else
   */
  public HitRegion(int left, int top, int right, int bottom, String synonym, 
      Command command, int tag)
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.tag = tag;
    // With a null command, label and command stay null.
    if (command != null)
    {
      this.label = command.getLabel();
      this.command = command;
    }
  }
  
  /**
   * Tells if a pointer was pressed inside this region.
   * @param c   The canvas on which the region is lying
   * @param x   The x position of pointer in canvas
   * @param y   The y position of pointer in canvas
   * @return    true if inside, false otherwise
   */
  public final boolean contains(Canvas c, int x, int y)
  {
    // Percentages are scaled to pixels with integer division. For example, left 25 on a 240-pixel
    // width gives 60. The bounds are exclusive, so a tap exactly on an edge is outside.
    if (x > this.left * c.getWidth() / 100 && 
        x < this.right * c.getWidth() / 100  &&
        y > this.top * c.getHeight() / 100 &&
        y < this.bottom * c.getHeight() / 100)
      return true;
    else return false;
  }

}
