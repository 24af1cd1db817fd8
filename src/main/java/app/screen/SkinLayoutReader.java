/*
 * Parses a skin screen file into a SkinLayout using a fresh ScreenXmlHandler. Any exception is
 * swallowed and printed only in debug mode, and the layout built up to that point is returned.
 */
package app.screen;

import app.parse.HtmlParser;
import app.ui.AppConfig;

import java.io.InputStream;

public final class SkinLayoutReader
{
    public static SkinLayout parseScreens(InputStream is)
    {
        ScreenXmlHandler handler = new ScreenXmlHandler(new SkinLayoutReader());

        try
        {
            HtmlParser p = ScreenXmlHandler.getParser(handler);
            p.parse(is, handler, 1024);
        }
        catch (Exception e)
        {
            if (AppConfig.debug)
            {
                System.out.println("Exception parsing gpx file : " + e.getMessage());
            }
        }
        return handler.layout;
    }
}
