/*
 * Screen element that draws one image at x and y given as percentages of the clip size, then hands
 * painting to the next element.
 */
package app.screen;

import app.ui.NavigationController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageElement
    implements ScreenElement
{
    public Image image;
    public int x;
    public int y;
    public int anchor;
    private ScreenElement next;

    public ImageElement()
    {
        this.image = null;

        this.anchor = 20;
    }

    public final void setNext(ScreenElement s)
    {
        this.next = s;
    }

    public final void paint(Graphics g, NavigationController nc)
    {
        if (this.image != null)
            g.drawImage(this.image, this.x * g.getClipWidth() / 100, this.y * g.getClipHeight() / 100, this.anchor);

        if (this.next != null)
            this.next.paint(g, nc);
    }
}
