/*
 * Draws strings in a bitmap font from FontData, cached per font name. setColor makes a tinted copy
 * of the glyph pixels. drawText copies each glyph's rows into a one-line buffer and blits it with
 * drawRGB, using the same one-pixel spacing as measureWidth.
 */
package app.screen;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    private int color = -1;

    /**
     * Starts as the shared FontData array; setColor swaps in a private copy before writing, so
     * this class never writes the cached font pixels.
     */
    private int[] tintedPixels;

    private int[] lineBuffer;

    private char[] charBuffer;

    private static Hashtable fontCache = new Hashtable();

    private FontData fontData = null;

    public TextRenderer(String fontName)
    {
        this.fontData = (FontData)fontCache.get(fontName);
        if (this.fontData == null)
        {
            this.fontData = new FontData(this, fontName);
            fontCache.put(fontName, this.fontData);
        }
        this.tintedPixels = FontData.getPixels(this.fontData);

        this.lineBuffer = new int[FontData.getLineWidth(this.fontData) * FontData.getHeight(this.fontData)];
        this.charBuffer = new char[128];
    }

    public final void setColor(int color)
    {
        // Colours below 0xFFFFFF get the full alpha byte. A colour equal to the background marker
        // becomes 0, so text pixels never match the marker.
        if (color < 16777215)
        {
            color |= -16777216;
        }
        if (color == 65793)
        {
            color = 0;
        }
        if (color == this.color)
        {
            return;
        }
        int[] colored = this.tintedPixels == FontData.getPixels(this.fontData) ? new int[this.tintedPixels.length] : this.tintedPixels;
        // Every non-background pixel takes the flat colour, so any shading in the glyph image is
        // not kept.
        for (int i = 0; i < this.tintedPixels.length; i++)
        {
            if (this.tintedPixels[i] != 65793)
            {
                colored[i] = color;
            }
            else
            {
                colored[i] = 65793;
            }
        }
        this.tintedPixels = colored;
        this.color = color;
    }

    public final int getHeight()
    {
        return FontData.getHeight(this.fontData);
    }

    /**
     * Adds each glyph's width plus a one-pixel gap, then removes the last gap; characters missing
     * from the charset add nothing. Widths 3 and 4 give 3 + 1 + 4 + 1 - 1 = 8.
     */
    public final int measureWidth(String text)
    {
        int w = 0;
        for (int i = 0; i < text.length(); i++)
        {
            int index = FontData.getCharset(this.fontData).indexOf(text.charAt(i));
            if (index >= 0)
            {
                w += FontData.getGlyphWidths(this.fontData)[index] + 1;
            }
        }
        if (w > 0)
        {
            w--;
        }
        return w;
    }

    public final void drawText(Graphics g, String text, int x, int y)
    {
        // Only the first 128 characters are drawn.
        int textLength = Math.min(text.length(), this.charBuffer.length);
        for (int i = 0; i < textLength; i++)
        {
            this.charBuffer[i] = text.charAt(i);
        }

        int dx = 0;
        for (int i = 0; i < textLength; i++)
        {
            int index = FontData.getCharset(this.fontData).indexOf(this.charBuffer[i]);
            if (index < 0)
            {
                continue;
            }
            int st = FontData.getGlyphOffsets(this.fontData)[index];
            int w = FontData.getGlyphWidths(this.fontData)[index];

            for (int l1 = 0; l1 < FontData.getHeight(this.fontData); l1++)
            {
                // Glyph row l1 starts at the glyph's offset plus l1 image widths. One
                // background-marker column follows it as the gap.
                System.arraycopy(this.tintedPixels, st + l1 * FontData.getImageWidth(this.fontData), this.lineBuffer, dx + l1 * FontData.getLineWidth(this.fontData), w);
                this.lineBuffer[(dx + w + l1 * FontData.getLineWidth(this.fontData))] = 65793;
            }
            dx += w + 1;

            // Stops once the pen reaches the line width; drawRGB then uses dx as the width, which
            // covers every glyph and gap written.
            if (dx >= FontData.getLineWidth(this.fontData))
                break;
        }
        g.drawRGB(this.lineBuffer, 0, FontData.getLineWidth(this.fontData), x, y, dx, this.lineBuffer.length / FontData.getLineWidth(this.fontData), true);
    }
}
