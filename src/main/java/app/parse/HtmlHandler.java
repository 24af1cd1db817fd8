package app.parse;

/*
 * Receives the events of HtmlParser, in document order.
 */
public interface HtmlHandler {
	/** An attribute of the element tag, value without quotes. */
	public abstract void onAttribute(String tag, String name, String value);

	/** Start of an element. */
	public abstract void onTagName(String tag);

	/** End of an element (also sent for a self-closing tag). */
	public abstract void onTagClose(String tag);

	/** Trimmed text inside the innermost open element tag. */
	public abstract void onElementText(String tag, String text);

	/** A single character between texts: a space the trimmed text had around it. */
	public abstract void onCharacter(char c);
}
