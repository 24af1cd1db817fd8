/*
 * Loads MIDP images from a folder through CacheFiles and keeps each one in a static table keyed by
 * file name alone. A later request for the same name returns the stored image whatever folder it
 * passes.
 */
package app.screen;

import app.util.CacheFiles;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    private static Hashtable imageCache = new Hashtable();

    private ImageCache()
    {
    }

    public static Image loadImage(String filename, String folder)
    {
        Image i = (Image)imageCache.get(filename);

        if (i == null)
        {
            try
            {
                InputStream is = CacheFiles.openStream(folder + "/" + filename);
                i = Image.createImage(is);
                System.out.println("cache.put " + i);
                imageCache.put(filename, i);

                if (i == null)
                    throw new RuntimeException("can't find image: " + filename);

                is.close();
            }
            catch (IOException ex)
            {
                // On a read failure the trace is printed and null is returned; nothing is cached,
                // so the next call tries again.
                ex.printStackTrace();
                return null;
            }
        }
        return i;
    }
}
