/*
 * Link in a singly linked chain of skin elements; each element paints itself and then its
 * successor.
 */
package app.screen;

import app.ui.NavigationController;

import javax.microedition.lcdui.Graphics;

public abstract interface ScreenElement
{
    public abstract void setNext(ScreenElement next);

    public abstract void paint(Graphics g, NavigationController nc);
}
