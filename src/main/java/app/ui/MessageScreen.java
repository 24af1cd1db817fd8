package app.ui;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

import app.parse.HtmlHandler;
import app.parse.HtmlParser;
import app.parse.TextItem;
import app.util.CacheFiles;
import app.util.Cursor;
import app.util.StringTreeMap;

/*
 * Screen for displaying Wiki pages. Implements a mini web browser. A page
 * not yet in the cache is downloaded first and then rendered as plain text.
 * 
 * Text and link targets are passed through CacheFiles.decodeHtmlEntities.
 * Single characters are not immediately flushed to the finished String but
 * left in the pending variable until the next element arrives.
 */
public final class MessageScreen implements Screen, HtmlHandler, Runnable,
			CommandListener, ItemStateListener {
	private static final Command okCommand = new Command("Ok", Command.OK, 1);

	private static final Command linksCommand = new Command("Links",
			Command.ITEM, 2);
	
	private Form form;

	private ChoiceGroup linkChoices = null;

	private static final Command openLinkCommand = new Command("Open Link",
			Command.ITEM, 2);

	private Display display;

	private NavigationController listener;

	/** Depth of open paragraphs. */
	private int paraDepth;

	/** Depth of open headings. */
	private int headingDepth;

	/** Depth of open script elements. */
	private int scriptDepth;

	/** Whether the buffer is at start of a line */
	private boolean lineStart;

	/** Current active HREF. */
	private String currentHref = "";

	/** Current active link text */
	private String linkText = "";

	/** Collected text waiting for other elements. */
	private String pendingText = "";

	private HtmlParser parser = new HtmlParser();

	private int textWidth;

	private TextItem buffer;

	String url;

	/** Whether a page missing from the cache is downloaded. */
	public boolean remote = false;

	private StringItem body = new StringItem("", "");

	private StringTreeMap links = null;

	private int bodyItemIndex = -1;
 
	/** Constructor */
	public MessageScreen() {
	}

	/** Sets the display and the controller. */
	public final void init(Display display, NavigationController listener) {
		this.listener = listener;
		this.display = display;
	}

	/** Stop this screen and clean up resources. */
	public final void dismiss() {
		// After this, renderLocal cannot parse because parser is null.
		if (form != null) {
			form.deleteAll();
		}

		// Release object references
		parser = null;
	}

	/**
	 * Entry point.
	 * Create a form, load the page and display it. 
	 */
	public final void run() {
		// A fresh form and buffer are made on every run, including when a link is opened, so the
		// previous page text is not kept.
		form = new Form("Web details");
		form.addCommand(okCommand);
		form.addCommand(linksCommand);
		form.setCommandListener(this);
		form.setItemStateListener(this);
		bodyItemIndex = form.append(body);
		buffer = new TextItem(Font.getFont(Font.FACE_MONOSPACE,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM), "", 400);

		// Downloads only when the page is not cached and remote is set. Otherwise the cache is
		// rendered, which reports an error if the file is missing.
		if (!CacheFiles.fileExists(CacheFiles.buildCacheFilePath(url))
				&& remote) {

			body.setText("Downloading page ...");

			// The download runs on its own thread. The form is shown at once with the placeholder
			// text, and the body is replaced when rendering ends.
			PageLoadTask task = new PageLoadTask(this);
			task.screen = this;
			Thread thread = new Thread(task);
			thread.start();
		} else {
			renderLocal(url);
		}

		display.setCurrent(form);
	}

	/** Render a local page to the Form item with hyperlink markups */
	private void renderLocal(final String path) {
		InputStream stream = CacheFiles.openStream(CacheFiles
				.buildCacheFilePath(path));
		if (stream != null) {
			try {
				links = new StringTreeMap();
				// A linked page is rendered by the same instance: start afresh
				paraDepth = headingDepth = scriptDepth = 0;
				pendingText = currentHref = linkText = "";
				lineStart = false;
				// For these query forms, text counts as paragraph text from the start, even
				// outside any <p>. indexOf > 0 ignores a match at position 0.
				if (path.indexOf("s=hc&") > 0) {
					paraDepth = 1;
				}
				if (path.indexOf("s=hw&") > 0) {
					paraDepth = 1;
				}
				parser.parse(stream, this, 1024);
				// The body is only updated once the whole page has been parsed.
				body.setText(buffer.text.toString());
			} catch (Exception ex) {
				body.setText("Exception while opening local file");
			} finally {
				try {
					stream.close();
				} catch (Exception ex) {
				}
			}
		} else {
			body.setText("Unable to open local file");
		}
	}

	/** ItemStateListener handler. */
	public final void itemStateChanged(Item item) {
	}

	/** Handle forms command events. */
	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			listener.goBack();
		} else if (c == linksCommand && links != null) {
			if (bodyItemIndex >= 0) {
				form.delete(bodyItemIndex);
			}
			bodyItemIndex = -1;
			linkChoices = new ChoiceGroup("Select link", ChoiceGroup.EXCLUSIVE);
			Cursor cursor = links.iterator();
			int inserted = 0;
			while (cursor.hasNext()) {
				cursor.next();
				String linkTitle = (String) cursor.key();
				linkChoices.insert(inserted, linkTitle, null);
				inserted++;
			}
			form.append(linkChoices);
			form.addCommand(openLinkCommand);
		}
		if ( c == openLinkCommand && linkChoices.getSelectedIndex() >= 0 ) {
			String href = (String) links.get(linkChoices.getString(linkChoices.getSelectedIndex()));
			// Site-relative link: same host as the current page
			url = url.substring(0, url.indexOf('/', url.indexOf("//") + 2)) + href;
			run();
		}
	}

	/** HtmlHandler interface. Handles a tag attribute and value. */
	public final void onAttribute(final String tag, final String name,
			String value) {
		flushPending();
		// A div with the value microDescription2 in any attribute opens a paragraph context.
		if (tag.equalsIgnoreCase("div")) {
			value = value.trim();
			if (value.equalsIgnoreCase("microDescription2")) {
				paraDepth++;
			}
		}
		if (tag.equalsIgnoreCase("a")) {
			value = value.trim();
			if (!name.trim().equalsIgnoreCase("title")) {
				if (name.trim().equalsIgnoreCase("href")) {
					// Keep only site-relative links
					if (value.indexOf(":") == -1 && value.indexOf("//") == -1
							&& value.startsWith("/")) {
						currentHref = value;
					} else {
						currentHref = "";
					}
				}
			}
		}
	}

	/** HtmlHandler interface. Handles a new tag. */
	public final void onTagName(String tag) {
		flushPending();

		// Outside paragraphs and headings, any tag marks a line start, so a following </p> adds no
		// blank line.
		if (headingDepth == 0 && paraDepth == 0 && !lineStart) {
			lineStart = true;
		}

		if (tag.equalsIgnoreCase("p")) {
			paraDepth++;
		} else if (tag.equalsIgnoreCase("h3") || tag.equalsIgnoreCase("h1")
				|| tag.equalsIgnoreCase("h2")) {
			headingDepth++;
		} else if (tag.equalsIgnoreCase("script")) {
			scriptDepth++;
		} else if (tag.equalsIgnoreCase("li")) {
			buffer.text.append(" ");
		}
	}

	/** HtmlHandler interface. Handles end of a tag. */
	public final void onTagClose(String tag) {
		flushPending();

		if (tag.equalsIgnoreCase("p") && paraDepth > 0) {
			if (!lineStart) {
				buffer.text.append("\n\n");
			}
			paraDepth--;
		} else if ((tag.equalsIgnoreCase("h1") || tag.equalsIgnoreCase("h3") || tag
				.equalsIgnoreCase("h2"))
				&& headingDepth > 0) {
			// Newline type breaks
			lineStart = false;
			buffer.text.append("\n\n");
			headingDepth--;
		} else if (tag.equalsIgnoreCase("a")) {
			// Link registration
			if (currentHref != null && currentHref.length() > 1) {
				boolean add = false;
				if (currentHref.indexOf("/wiki/") >= 0) {
					add = true;
					if (currentHref.indexOf("Article") >= 0
							|| currentHref.indexOf("Main_Page") >= 0
							|| currentHref.indexOf("Geographic_coordinate_system") >= 0) {
						add = false;
					}
				}
				if (add) {
					links.put(CacheFiles.decodeHtmlEntities(linkText), CacheFiles.decodeHtmlEntities(currentHref));
				}
			}
			currentHref = "";
			linkText = "";
		} else if (tag.equalsIgnoreCase("script")) {
			scriptDepth--;
		}
	}

	/** HtmlHandler interface. Handles characters. */
	public final void onElementText(String tag, String decoded) {
		flushPending();

		// Text is shown only inside a paragraph or heading and never inside a script.
		if ((paraDepth > 0 || headingDepth > 0) && scriptDepth == 0) {
			lineStart = false;
			Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			char[] chars = decoded.toCharArray();
			textWidth += f.charsWidth(chars, 0, decoded.length());
			buffer.text.append(CacheFiles.decodeHtmlEntities(decoded));
		}
		// Link text is gathered only while a kept href is open.
		if (currentHref.length() > 0 && scriptDepth == 0) {
			linkText += CacheFiles.decodeHtmlEntities(decoded);
		}
	}

	/** Clears the text waiting for other elements. */
	private void flushPending() {
		// Pending characters are appended whatever the paragraph or script depth.
		if (pendingText.length() > 0) {
			buffer.text.append(CacheFiles.decodeHtmlEntities(pendingText));
			pendingText = "";
		}
	}

	/**
	 * HtmlHandler interface. Handles individual characters.
	 */

	public final void onCharacter(char c) {
		// Single characters wait here until the next element callback flushes them.
		pendingText += c;
	}

	/** Renders a local page; used from outside this class */
	static void renderUrl(final MessageScreen owner,
			final String url) {
		// Lets PageLoadTask reach the private renderer. It runs on the download thread.
		owner.renderLocal(url);
	}
}
