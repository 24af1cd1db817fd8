/*
 * Reads UTF-8 characters through a refillable buffer and gathers text until a '<', then hands the
 * markup to readMarkup. Each text run is trimmed and passed to the handler with the name of the
 * innermost open element. Opening tags push their names on a stack that grows as needed, and
 * closing tags pop back to the nearest matching name. parse resets all fields, so one instance can
 * be reused, but two parses on it must not run at the same time.
 */
package app.parse;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/*
 * Lenient XML/HTML reader (UTF-8). Reports elements, attributes and text to
 * an HtmlHandler. Accepts fragments without a root element, unclosed and
 * void elements, quoted and unquoted attribute values. Comments, <?...?> and
 * <!...> declarations are skipped, CDATA is text, script/style content is
 * skipped. The XML entities and numeric character references are decoded;
 * other entities (&nbsp; ...) are left to the handler.
 */
public final class HtmlParser {
	private Reader reader;

	private char[] buf;

	private int len;

	private int pos;

	/** Names of the open elements. */
	private String[] stack;

	private int depth;

	/** Parses the stream to its end. */
	public final void parse(InputStream in, HtmlHandler handler, int bufSize)
			throws Exception {
		reader = new InputStreamReader(in, "UTF-8");
		// A size of zero or less falls back to 256 characters.
		buf = new char[bufSize > 0 ? bufSize : 256];
		len = 0;
		pos = 0;
		// Starts at 16 entries; readTag doubles the array when it is full.
		stack = new String[16];
		depth = 0;
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = read()) >= 0) {
			if (c == '<') {
				readMarkup(handler, text);
			} else {
				text.append((char) c);
			}
		}
		flushText(handler, text);
	}

	private int read() throws Exception {
		if (pos >= len) {
			len = reader.read(buf, 0, buf.length);
			pos = 0;
			if (len <= 0) {
				return -1;
			}
		}
		return buf[pos++];
	}

	/** Reads up to and past end; returns what came before it. */
	private String readPast(String end) throws Exception {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = read()) >= 0) {
			sb.append((char) c);
			// Tests after each character whether the buffer now ends with end. If the stream ends
			// first, everything read so far is returned.
			int n = sb.length() - end.length();
			if (n >= 0 && sb.toString().startsWith(end, n)) {
				sb.setLength(n);
				break;
			}
		}
		return sb.toString();
	}

	private String current() {
		return depth > 0 ? stack[depth - 1] : "";
	}

	private void flushText(HtmlHandler handler, StringBuffer text) {
		String s = text.toString();
		text.setLength(0);
		int first = 0;
		int last = s.length() - 1;
		// For "  a b \n" this reports ' ', then "a b", then ' '. Text made only of whitespace
		// reports nothing.
		while (first <= last && s.charAt(first) <= ' ') {
			first++;
		}
		while (last >= first && s.charAt(last) <= ' ') {
			last--;
		}
		if (first > last) {
			return;
		}
		if (first > 0) {
			handler.onCharacter(' ');
		}
		handler.onElementText(current(), decode(s.substring(first, last + 1)));
		if (last < s.length() - 1) {
			handler.onCharacter(' ');
		}
	}

	private void readMarkup(HtmlHandler handler, StringBuffer text)
			throws Exception {
		int c = read();
		// In "a < b" the '<' and the space after it go back into the text, and no markup is read.
		if (c != '!' && c != '?' && c != '/' && !isNameChar(c)) {
			// a lone '<' in text
			text.append('<');
			if (c >= 0) {
				text.append((char) c);
			}
			return;
		}
		flushText(handler, text);
		if (c == '?') {
			readPast("?>");
		} else if (c == '!') {
			String head = readPast(">");
			// If head is "--x--", the comment already ended at the '>' that was just read.
			// Otherwise that '>' was inside the comment, as in "<!-- a > b -->", and reading goes
			// on to "-->".
			if (head.startsWith("--") && !head.endsWith("--")) {
				readPast("-->");
			} else if (head.startsWith("[CDATA[")) {
				// Without a trailing "]]", the '>' belonged to the data, so it is put back and
				// reading goes on to "]]>".
				if (!head.endsWith("]]")) {
					head = head + ">" + readPast("]]>");
				} else {
					head = head.substring(0, head.length() - 2);
				}
				// Index 7 skips the "[CDATA[" prefix.
				String data = head.substring(7).trim();
				if (data.length() > 0) {
					handler.onElementText(current(), data);
				}
			}
		} else if (c == '/') {
			String name = readPast(">").trim();
			// Names are compared without regard to case. A closing name with no match leaves the
			// stack as it was, but onTagClose is still called.
			for (int i = depth - 1; i >= 0; i--) {
				if (stack[i].equalsIgnoreCase(name)) {
					depth = i;
					break;
				}
			}
			handler.onTagClose(name);
		} else {
			readTag(handler, c);
		}
	}

	private static boolean isNameChar(int c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c == '_' || c == ':' || c == '-'
				|| c == '.';
	}

	private void readTag(HtmlHandler handler, int c) throws Exception {
		StringBuffer sb = new StringBuffer();
		while (isNameChar(c)) {
			sb.append((char) c);
			c = read();
		}
		String tag = sb.toString();
		handler.onTagName(tag);
		boolean closed = false;
		while (c >= 0 && c != '>') {
			// Any attribute after a '/' clears closed again, so only a '/' after the last
			// attribute makes the tag self-closing.
			if (c == '/') {
				closed = true;
				c = read();
			} else if (c <= ' ') {
				c = read();
			} else {
				sb.setLength(0);
				while (c > ' ' && c != '=' && c != '>' && c != '/') {
					sb.append((char) c);
					c = read();
				}
				String name = sb.toString();
				while (c >= 0 && c <= ' ') {
					c = read();
				}
				sb.setLength(0);
				// An attribute without '=' gets an empty value, because sb was cleared just above.
				if (c == '=') {
					c = read();
					while (c >= 0 && c <= ' ') {
						c = read();
					}
					if (c == '"' || c == '\'') {
						int quote = c;
						while ((c = read()) >= 0 && c != quote) {
							sb.append((char) c);
						}
						// Steps past the closing quote.
						c = read();
					} else {
						while (c > ' ' && c != '>') {
							sb.append((char) c);
							c = read();
						}
					}
				}
				handler.onAttribute(tag, name, decode(sb.toString()));
				closed = false;
			}
		}
		if (closed) {
			handler.onTagClose(tag);
		} else if (tag.equalsIgnoreCase("script") || tag.equalsIgnoreCase("style")) {
			// The content of script and style is skipped up to the next "</" and its '>', and the
			// tag never goes on the stack.
			readPast("</");
			readPast(">");
			handler.onTagClose(tag);
		} else {
			if (depth == stack.length) {
				String[] grown = new String[depth * 2];
				System.arraycopy(stack, 0, grown, 0, depth);
				stack = grown;
			}
			stack[depth++] = tag;
		}
	}

	/** Decodes the XML entities and numeric character references. */
	static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int from = 0;
		while (amp >= 0) {
			sb.append(s.substring(from, amp));
			int semi = s.indexOf(';', amp);
			// The name is taken only when the ';' is 1 to 9 characters after the '&'. For "&#x41;"
			// the name is "#x41", which gives 65, or 'A'.
			String name = semi > amp && semi - amp < 10 ? s.substring(amp + 1,
					semi) : "";
			int ch = -1;
			try {
				if (name.startsWith("#x") || name.startsWith("#X")) {
					ch = Integer.parseInt(name.substring(2), 16);
				} else if (name.startsWith("#")) {
					ch = Integer.parseInt(name.substring(1));
				}
			} catch (NumberFormatException e) {
				ch = -1;
			}
			if (name.equals("lt")) {
				ch = '<';
			} else if (name.equals("gt")) {
				ch = '>';
			} else if (name.equals("quot")) {
				ch = '"';
			} else if (name.equals("apos")) {
				ch = '\'';
			} else if (name.equals("amp")) {
				ch = '&';
			}
			if (ch >= 0) {
				sb.append((char) ch);
				from = semi + 1;
			} else {
				// An unknown name such as "nbsp" keeps the '&' and resumes just after it, so the
				// rest ("nbsp;") is copied unchanged.
				sb.append('&');
				from = amp + 1;
			}
			amp = s.indexOf('&', from);
		}
		sb.append(s.substring(from));
		return sb.toString();
	}
}
