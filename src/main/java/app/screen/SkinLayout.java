/*
 * Holds the heads of the main and info element chains; null means nothing to paint.
 */
package app.screen;

public final class SkinLayout
{
    public ScreenElement main;
    public ScreenElement info;

    public SkinLayout()
    {
        this.main = null;
        this.info = null;
    }
}
