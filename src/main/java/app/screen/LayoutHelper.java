/*
 * Draws one text label on a skin screen, then forwards painting to the next element in the chain.
 * paint expands {name.param} placeholders against NavigationController state and measures the
 * result with a bitmap TextRenderer or a MIDP system font. It then places the text by x, y and the
 * anchor bits, draws a bevel panel, and draws the text over it. Time placeholders read three
 * static calendars shared by all labels, so updateClocks must run before painting for the times to
 * be current.
 */
package app.screen;

import app.ui.NavigationController;
import app.util.CacheFiles;
import math.fixed.FixedMath;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LayoutHelper
    implements ScreenElement
{
    public int x;
    public int y;
    /**
     * A value starting with "sys:" followed by face, style and size letters picks a system font;
     * any other value names a bitmap font in the skin folder.
     */
    public String fontSpec;
    public String text;
    public int color;
    public int fillColor1;
    public int fillColor2;
    public short bevelType;
    public short fillType;
    public short transparency;
    public int anchor;
    private ScreenElement next;
    /**
     * Shared by every label and written only by updateClocks: the current time, the remaining time
     * as minutes, and the estimated arrival.
     */
    private static Calendar nowCalendar = Calendar.getInstance();
    private static Calendar elapsedCalendar = Calendar.getInstance();
    private static Calendar arrivalCalendar = Calendar.getInstance();


    public LayoutHelper()
    {
        this.fontSpec = "sys:SPS";
        this.text = "";
    }

    public final void setNext(ScreenElement s)
    {
        this.next = s;
    }

    public final void paint(Graphics g, NavigationController nc)
    {
        LayoutHelper label = this;

        String result = getSubstitutedString(nc, label.text);
        // A label that expands to null or empty draws nothing but still hands painting on, so
        // elements after it in the chain are drawn.
        if (result == null || result.length() == 0)
        {
            if (label.next != null)
            {
                label.next.paint(g, nc);
            }
            return;
        }

        TextRenderer tr = null;
        int height;
        int width;

        boolean useTextRenderer = !label.fontSpec.startsWith("sys:");
        if (useTextRenderer)
        {
            // A renderer is built on each paint, but its FontData comes from a per-name cache, so
            // only its buffers are new.
            tr = new TextRenderer(label.fontSpec);
            height = tr.getHeight();
            width = tr.measureWidth(result);
        }
        else
        {
            Font f = null;

            // The letter at index 4 picks the face: S system (0), M monospace (32), P proportional
            // (64). An unknown letter stays at system.
            int face = 0;
            switch (label.fontSpec.charAt(4))
            {
            case 'S':
                face = 0;
                break;
            case 'M':
                face = 32;
                break;
            case 'P':
                face = 64;
            }

            int style = 0;
            switch (label.fontSpec.charAt(5))
            {
            case 'P':
                style = 0;
                break;
            case 'I':
                style = 2;
                break;
            case 'B':
                style = 1;
                break;
            case 'U':
                style = 4;
            }

            int size = 0;
            // The size letter is optional; a missing or unknown letter leaves size 0, the MIDP
            // medium size, the same as M. The default "sys:SPS" therefore gives a small, plain
            // system font.
            char sizeChar = label.fontSpec.length() > 6 ? label.fontSpec.charAt(6) : ' ';
            switch (sizeChar)
            {
            case 'S':
                size = 8;
                break;
            case 'M':
                size = 0;
                break;
            case 'L':
                size = 16;
            }

            f = Font.getFont(face, style, size);

            g.setFont(f);
            height = f.getHeight();
            width = f.stringWidth(result);
        }

        int x0;
        // Only the left (4) and right (8) bits are tested, and anything else centres. Example:
        // clip width 240, x 50, text width 40, centred gives 120 - 20 = 100.
        if ((label.anchor & 0x4) > 0)
        {
            x0 = g.getClipWidth() * label.x / 100;
        }
        else if ((label.anchor & 0x8) > 0)
        {
            x0 = g.getClipWidth() * label.x / 100 - width;
        }
        else
        {
            x0 = g.getClipWidth() * label.x / 100 - width / 2;
        }

        int y0;
        // The same rule applies vertically with top (16) and bottom (32); otherwise the text is
        // centred on y.
        if ((label.anchor & 0x10) > 0)
        {
            y0 = g.getClipHeight() * label.y / 100;
        }
        else if ((label.anchor & 0x20) > 0)
        {
            y0 = g.getClipHeight() * label.y / 100 - height;
        }
        else
        {
            y0 = g.getClipHeight() * label.y / 100 - height / 2;
        }

        // The panel is drawn first so the text lands on top of it, padded by 8 pixels across and 4
        // down.
        CacheFiles.drawBevelPanel(g, x0 + width / 2 - 1, y0 - 1, width + 8, height + 4, label.fillColor1, label.fillColor2, label.bevelType, label.transparency, label.fillType);

        g.setColor(label.color);
        if (useTextRenderer)
        {
            tr.setColor(label.color);
            tr.drawText(g, result, x0, y0 + 2);
        }
        else
        {
            // System fonts draw at the raw percentage point with MIDP anchoring, not at x0 and y0.
            g.drawString(result, label.x * g.getClipWidth() / 100, label.y * g.getClipHeight() / 100, label.anchor);
        }

        if (label.next != null)
        {
            label.next.paint(g, nc);
        }
    }

    /**
     * Rebuilds the shared calendars from the system clock and nc.remainingTime. The elapsed
     * calendar gets its hour-of-day (11) and second (13) fields zeroed and its minute (12) set to
     * remainingTime / 60. The arrival calendar is the current time with that count added to its
     * minute: at 10:50 with remainingTime 1200, the minute field is set to 50 + 20.
     */
    public static void updateClocks(NavigationController nc)
    {
        long now = System.currentTimeMillis();
        nowCalendar.setTime(new Date(now));

        elapsedCalendar.set(11, 0);
        elapsedCalendar.set(13, 0);
        elapsedCalendar.set(12, (int) (nc.remainingTime / 60L));

        arrivalCalendar.setTime(new Date(now));
        arrivalCalendar.set(12, (int) (nowCalendar.get(12) + nc.remainingTime / 60L));
    }

    /**
     * Copies text, replacing each {name} or {name.param} with a value while keeping the text
     * around it. A '{' with no later '}' stays as literal text, and unknown names become empty.
     * Returns null as soon as any placeholder yields null, which hides the whole label.
     */
    private static String getSubstitutedString(NavigationController nc, String text)
    {
        String result = "";
        int textPos = 0;
        int pos = text.indexOf("{");
        while (pos >= 0)
        {
            int pos1 = text.indexOf("}", pos);
            if (pos1 > 0)
            {
                if (textPos < pos)
                {
                    result = result + text.substring(textPos, pos);
                }
                textPos = pos1 + 1;

                String substitution = text.substring(pos + 1, pos1);
                String param = "";
                // Only the first dot splits, so "curtime.h:m" gives name "curtime" and param
                // "h:m".
                int dotpos = substitution.indexOf(".");
                if (dotpos >= 0)
                {
                    param = substitution.substring(dotpos + 1);
                    substitution = substitution.substring(0, dotpos);
                }

                String replacement = "";
                if (substitution.equals("curspd"))
                {
                    long speed = nc.getMapScreen().gpsSpeed;
                    if (param.equals("pkmh"))
                    {
                        // Both speed forms use v = toInt(speed * 3600) / 100: pkmh gives v / 10
                        // and phmh gives v % 10. A product of 12345 gives v 123, so pkmh is "12"
                        // and phmh is "3".
                        replacement = replacement + FixedMath.toInt(FixedMath.multiply(speed, FixedMath.fromInt(3600L))) / 100L / 10L;
                    }
                    else if (param.equals("phmh"))
                    {
                        replacement = replacement + FixedMath.toInt(FixedMath.multiply(speed, FixedMath.fromInt(3600L))) / 100L % 10L;
                    }
                    else if (param.equals("default"))
                    {
                        replacement = replacement + CacheFiles.formatFixedSpeed(speed);
                    }
                }
                else if (substitution.equals("streetname"))
                {
                    // Missing or empty status text leaves the replacement empty and does not hide
                    // the label.
                    if ((nc.getMapScreen().statusText != null) && (nc.getMapScreen().statusText.length() > 0))
                    {
                        replacement = nc.getMapScreen().statusText;
                    }
                }
                else if (substitution.equals("curtime"))
                {
                    replacement = formatTime(nowCalendar, param);
                }
                else if (substitution.equals("arrtime"))
                {
                    replacement = formatTime(arrivalCalendar, param);
                }
                else if (substitution.equals("elaptime"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("actiondist"))
                {
                    // With no remaining distance the replacement is null, and the whole label
                    // disappears.
                    if (nc.remainingDistance > 0L)
                    {
                        long distance = nc.nextActionDistance;

                        if (param.equals("default"))
                        {
                            replacement = CacheFiles.formatDistance(distance);
                        }
                        else if (param.equals("default2"))
                        {
                            replacement = CacheFiles.formatDistanceDecimal(distance);
                        }
                        else if (param.equals("pkm"))
                        {
                            // A distance of 2345 gives pkm "2" and pm "345"; pm is not
                            // zero-padded, so 2045 gives "45".
                            replacement = replacement + distance / 1000L;
                        }
                        else if (param.equals("pm"))
                        {
                            replacement = replacement + (distance % 1000L);
                        }
                        else if (param.equals("m"))
                        {
                            replacement = replacement + distance;
                        }
                    }
                    else
                    {
                        replacement = null;
                    }
                }
                else if (substitution.equals("actiontype"))
                {
                    // This name and each one below it read the elapsed calendar, with param as the
                    // time format.
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("actiondist2"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("actiontype2"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("destdist"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("linedist"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("heading"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("destheading"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("alt"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("avgtrkspd"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("avgtrpspd"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("trkdst"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("trpdst"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("trktime"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("trptime"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("maxspd"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("maxalt"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }
                else if (substitution.equals("minalt"))
                {
                    replacement = formatTime(elapsedCalendar, param);
                }

                if (replacement == null)
                {
                    return null;
                }
                result = result + replacement;
            }
            // The search resumes just past the previous '{', not past its '}'.
            pos = text.indexOf("{", pos + 1);
        }

        // Appends the text after the last closed placeholder, or the whole text if no placeholder
        // closed.
        if (textPos < text.length())
        {
            result = result + text.substring(textPos);
        }
        return result;
    }

    /**
     * Formats calendar fields chosen by timeOp: h is the 12-hour hour (10), hd the 24-hour hour
     * (11), m the minute (12), and h:m both. There is no zero padding, so 9:05 gives "9:5". Any
     * other op, including an empty one, gives "".
     */
    private static String formatTime(Calendar cal, String timeOp)
    {
        if (timeOp.equals("h"))
        {
            return String.valueOf(cal.get(10));
        }

        if (timeOp.equals("hd"))
        {
            return String.valueOf(cal.get(11));
        }

        if (timeOp.equals("m"))
        {
            return String.valueOf(cal.get(12));
        }

        if (timeOp.equals("h:m"))
        {
            return String.valueOf(cal.get(10)) + ":" + cal.get(12);
        }
        return "";
    }
}
