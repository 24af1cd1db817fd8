package app.parse;

import javax.microedition.lcdui.Font;

/*
 * Text collected from a parsed page, shown by the page viewer.
 */
public final class TextItem {
	/** The text collected so far */
	public StringBuffer text;

	/** Constructor: font and width of the view, and the initial text */
	public TextItem(Font font, String initial, int width) {
		text = new StringBuffer(initial);
	}
}
