/*
 * Builds a SkinLayout from parser callbacks while a skin screen file is read. The name attribute
 * of a screen tag selects the main or info chain. A label or image tag opens a new element, child
 * element text fills its fields, and the closing tag puts it at the front of the selected chain.
 * Chains therefore hold elements in reverse document order, and elements outside a main or info
 * screen are dropped. Numeric fields go through Integer.parseInt, so bad text throws out of the
 * callback to the parser's caller.
 */
package app.screen;

import app.parse.HtmlHandler;
import app.parse.HtmlParser;
import app.ui.AppConfig;
import app.util.CacheFiles;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ScreenXmlHandler
    implements HtmlHandler
{
    /**
     * Created here and exposed through getParser so SkinLayoutReader can run it with this handler.
     */
    private HtmlParser parser;
    private ImageElement image;
    private LayoutHelper label;
    SkinLayout layout;
    /**
     * 0 means main, 1 means info and -1 means none; elements closed while it is -1 are discarded.
     */
    private int currentScreen;

    private ScreenXmlHandler(SkinLayoutReader s, byte unused)
    {
        this.parser = new HtmlParser();
        this.image = null;
        this.label = null;
        this.layout = new SkinLayout();

        this.currentScreen = -1;
    }

    ScreenXmlHandler(SkinLayoutReader s)
    {
        this(s, (byte) 0);
    }

    /**
     * Prepends the element, so the last one closed becomes the head and is painted first.
     */
    private void attach(ScreenElement se)
    {
        if (this.currentScreen == 0)
        {
            se.setNext(this.layout.main);
            this.layout.main = se;
        }
        if (this.currentScreen == 1)
        {
            se.setNext(this.layout.info);
            this.layout.info = se;
        }
    }

    /**
     * Only the name attribute of a screen tag matters. Names are compared trimmed and
     * case-insensitively, and an unrecognised name stops collection until the next screen tag.
     */
    public final void onAttribute(String elementType, String attributeName, String attributeValue)
    {
        if ((elementType.trim().equalsIgnoreCase("screen")) && (attributeName.trim().equalsIgnoreCase("name")))
        {
            if (attributeValue.trim().equalsIgnoreCase("main"))
            {
                this.currentScreen = 0;
            }
            else
            {
                if (attributeValue.trim().equalsIgnoreCase("info"))
                {
                    this.currentScreen = 1;
                }
                else
                {
                    this.currentScreen = -1;
                }
            }
        }
    }
    /**
     * Opening a tag replaces any element of that kind still open, without attaching it.
     */
    public final void onTagName(String tagName)
    {
        if (tagName.equals("label"))
        {
            this.label = new LayoutHelper();
        }
        if (tagName.equals("image"))
        {
            this.image = new ImageElement();
        }
    }
    public final void onTagClose(String tagName)
    {
        if (tagName.equals("label"))
        {
            attach(this.label);
            this.label = null;
        }
        if (tagName.equals("image"))
        {
            attach(this.image);
            this.image = null;
        }
    }
    /**
     * Fields go to whichever label or image is currently open. Child names and values such as
     * "raised" or "left" are matched case-insensitively.
     */
    public final void onElementText(String elementValue, String elementText)
    {
        if (this.label != null)
        {
            if (elementValue.equalsIgnoreCase("x"))
            {
                this.label.x = Integer.parseInt(elementText);
            }
            if (elementValue.equalsIgnoreCase("y"))
            {
                this.label.y = Integer.parseInt(elementText);
            }
            if (elementValue.equalsIgnoreCase("value"))
            {
                this.label.text = elementText;
            }
            if (elementValue.equalsIgnoreCase("font"))
            {
                this.label.fontSpec = elementText;
            }
            if (elementValue.equalsIgnoreCase("color"))
            {
                // Colours are hexadecimal text, so "FF0000" parses to 16711680.
                this.label.color = Integer.parseInt(elementText, 16);
            }
            if (elementValue.equalsIgnoreCase("fillcolor1"))
            {
                this.label.fillColor1 = Integer.parseInt(elementText, 16);
            }
            if (elementValue.equalsIgnoreCase("fillcolor2"))
            {
                this.label.fillColor2 = Integer.parseInt(elementText, 16);
            }
            if (elementValue.equalsIgnoreCase("transparency"))
            {
                // Stored inverted: a transparency of 30 in the file becomes 70.
                this.label.transparency = (short)(100 - (short)Integer.parseInt(elementText));
            }

            if (elementValue.equalsIgnoreCase("beveltype"))
            {
                // A word that matches nothing leaves the previous value, which starts at 0.
                if (elementText.equalsIgnoreCase("raised"))
                {
                    this.label.bevelType = 2;
                }
                if (elementText.equalsIgnoreCase("lowered"))
                {
                    this.label.bevelType = 1;
                }
                if (elementText.equalsIgnoreCase("none"))
                {
                    this.label.bevelType = -1;
                }
            }

            if (elementValue.equalsIgnoreCase("filltype"))
            {
                if (elementText.equalsIgnoreCase("none"))
                {
                    this.label.fillType = 0;
                }
                if (elementText.equalsIgnoreCase("solid"))
                {
                    this.label.fillType = 1;
                }
                if (elementText.equalsIgnoreCase("gradient"))
                {
                    this.label.fillType = 2;
                }
            }

            // Bits are ORed into the anchor, which starts at 0 for labels, so left plus top gives
            // 20; repeated or conflicting entries accumulate.
            if (elementValue.equalsIgnoreCase("hanchor"))
            {
                if (elementText.equalsIgnoreCase("left"))
                {
                    this.label.anchor |= 4;
                }
                if (elementText.equalsIgnoreCase("center"))
                {
                    this.label.anchor |= 1;
                }
                if (elementText.equalsIgnoreCase("right"))
                {
                    this.label.anchor |= 8;
                }
            }

            if (elementValue.equalsIgnoreCase("vanchor"))
            {
                if (elementText.equalsIgnoreCase("top"))
                {
                    this.label.anchor |= 16;
                }
                if (elementText.equalsIgnoreCase("bottom"))
                {
                    this.label.anchor |= 32;
                }
            }
        }
        if (this.image != null)
        {
            if (elementValue.equalsIgnoreCase("hanchor"))
            {
                if (elementText.equalsIgnoreCase("left"))
                {
                    this.image.anchor |= 4;
                }
                if (elementText.equalsIgnoreCase("center"))
                {
                    this.image.anchor |= 1;
                }
                if (elementText.equalsIgnoreCase("right"))
                {
                    this.image.anchor |= 8;
                }
            }

            if (elementValue.equalsIgnoreCase("vanchor"))
            {
                if (elementText.equalsIgnoreCase("top"))
                {
                    this.image.anchor |= 16;
                }
                // Images also accept a vertical centre bit, which label placement here does not
                // read.
                if (elementText.equalsIgnoreCase("center"))
                {
                    this.image.anchor |= 2;
                }
                if (elementText.equalsIgnoreCase("bottom"))
                {
                    this.image.anchor |= 32;
                }
            }

            if (elementValue.equalsIgnoreCase("x"))
            {
                this.image.x = Integer.parseInt(elementText);
            }
            if (elementValue.equalsIgnoreCase("y"))
            {
                this.image.y = Integer.parseInt(elementText);
            }
            if (elementValue.equalsIgnoreCase("file"))
            {
                try
                {
                    // The file is loaded directly, not through ImageCache. Any failure is
                    // swallowed and leaves image null, which ImageElement.paint skips.
                    InputStream is = CacheFiles.openStream(AppConfig.getSkinPath() + "/" + elementText);
                    this.image.image = Image.createImage(is);
                    is.close();
                }
                catch (Exception e) {}
            }
        }
    }
    /**
     * Character data is not used; text arrives through onElementText.
     */
    public void onCharacter(char c)
    {
    }

    static HtmlParser getParser(ScreenXmlHandler handler)
    {
        return handler.parser;
    }

}
