/*
 * Loads a bitmap font: the glyph strip comes from "<name>.png" through ImageCache, and
 * "<name>.dat" gives the characters it holds and one width code for each. White pixels are turned
 * into a background marker, and the width codes become per-glyph pixel widths and starting
 * columns. TextRenderer caches one instance per font name and reads its arrays through the static
 * accessors, which return the fields themselves.
 */
package app.screen;

import app.ui.AppConfig;
import app.util.CacheFiles;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class FontData
{
    private int[] pixels;
    private int lineWidth;
    private int imageWidth;
    private int height;
    private String charset;
    private int[] glyphWidths;
    private int[] glyphOffsets;

    public FontData(TextRenderer tr, String fontName)
    {
        InputStream is = null;

        try
        {
            Image image = ImageCache.loadImage(fontName + ".png", AppConfig.getSkinPath());
            this.height = image.getHeight();
            this.pixels = new int[image.getWidth() * this.height];
            imageWidth = image.getWidth();
            // Width of the line buffer TextRenderer allocates; drawText stops once its pen reaches
            // this width.
            lineWidth = 240;
            // The scanline equals the image width, so pixel (col, row) sits at row * imageWidth +
            // col.
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), this.height);

            // white pixels become the background marker value
            for (int i = 0; i < pixels.length; ++i)
            {
                if (pixels[i] == -1)
                    pixels[i] = 65793;
            }

            String charFile = fontName + ".dat";
            try
            {
                is = CacheFiles.openStream(AppConfig.getSkinPath() + "/" + fontName + ".dat");

                // The first string lists the characters in glyph order; the second holds one width
                // code per character at the same index.
                charset = DataReader.readString(is);
                String widthData = DataReader.readString(is);
                glyphWidths = new int[widthData.length()];
                glyphOffsets = new int[glyphWidths.length];
                int total = 0;
                for (int i = 0; i < glyphWidths.length; i++)
                {
                    // Codes '0'-'9' map to 0-9 and 'A'-'Z' to 10-35; any other code leaves width
                    // 0. Offsets are a running sum, so "35A" gives widths 3, 5, 10 and offsets 0,
                    // 3, 8.
                    if ((widthData.charAt(i) >= '0') && (widthData.charAt(i) <= '9'))
                        glyphWidths[i] = (widthData.charAt(i) - '0');
                    else if ((widthData.charAt(i) >= 'A') && (widthData.charAt(i) <= 'Z'))
                        glyphWidths[i] = (widthData.charAt(i) - 'A' + 10);
                    glyphOffsets[i] = total;
                    total += glyphWidths[i];
                }
            }
            catch (IOException e)
            {
                // The failure is raised unchecked with the .dat name, and the finally block still
                // closes the stream.
                throw new RuntimeException("can't get font data: " + charFile);
            }

        }
        finally
        {
            if (is != null)
                try
                {
                    is.close();
                }
                catch (IOException ignored) {}
        }
    }

    static int[] getPixels(FontData fd)
    {
        return fd.pixels;
    }

    static int getLineWidth(FontData fd)
    {
        return fd.lineWidth;
    }

    static int getHeight(FontData fd)
    {
        return fd.height;
    }

    static String getCharset(FontData fd)
    {
        return fd.charset;
    }

    static int[] getGlyphWidths(FontData fd)
    {
        return fd.glyphWidths;
    }

    static int[] getGlyphOffsets(FontData fd)
    {
        return fd.glyphOffsets;
    }

    static int getImageWidth(FontData fd)
    {
        return fd.imageWidth;
    }
}
