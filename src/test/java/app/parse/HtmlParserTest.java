/*
 * Checks HtmlParser's callbacks on XML and loose HTML by flattening every HtmlHandler event into
 * one prefixed line and comparing the whole transcript.
 */
package app.parse;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class HtmlParserTest {

	/** Writes every event as one line. */
	static String events(String doc) throws Exception {
		final StringBuffer sb = new StringBuffer();
		new HtmlParser().parse(new ByteArrayInputStream(doc.getBytes("UTF-8")), new HtmlHandler() {
			public void onAttribute(String tag, String name, String value) { sb.append("@" + tag + "." + name + "=" + value + "\n"); }
			public void onTagName(String tag) { sb.append("<" + tag + "\n"); }
			public void onTagClose(String tag) { sb.append("/" + tag + "\n"); }
			public void onElementText(String tag, String text) { sb.append(tag + ":" + text + "\n"); }
			public void onCharacter(char c) { sb.append("'" + c + "'\n"); }
		}, 8);
		return sb.toString();
	}

	@Test
	public void xmlElementsAttributesTextAndEntities() throws Exception {
		// Entities are decoded in attributes and text, unquoted values and spaces around = are
		// read, the prolog and comment give no events, CDATA comes through as raw text, and spaces
		// at the text's edges arrive as separate character events.
		assertEquals("<gpx\n@gpx.a=1\n@gpx.b=x & y\n<wpt\n@wpt.lat=48.1\n@wpt.lon=2.2\n<name\n' '\nname:Caf\u00e9 <1>\n' '\n/name\n"
				+ "<link\n@link.href=p.jpg\n/link\n/wpt\n<desc\ndesc:<p>a<img src=\"x\"\n/desc\n/gpx\n",
				events("<?xml version=\"1.0\"?>\n<!-- a > b --><gpx a='1' b=\"x &amp; y\">\n <wpt lat=48.1 lon = \"2.2\">"
						+ "<name> Caf&#233; &lt;1&#x3e; </name><link href='p.jpg'/></wpt>"
						+ "<desc><![CDATA[<p>a<img src=\"x\"]]></desc></gpx>"));
	}

	@Test
	public void lenientHtmlAndFragments() throws Exception {
		// In loose HTML br is never closed, a stray < and &nbsp; stay literal, script content is
		// dropped, text after the root gets an empty tag name, and unclosed trk elements get no
		// close event.
		assertEquals("<p\np:Hello\n' '\n<b\nb:world\n/b\n<br\nbr:a < b &nbsp;\n<script\n/script\n/p\n:tail\n<trk\n<trkseg\n",
				events("<p>Hello <b>world</b><br>a < b &nbsp;<script>if (a<b) x();</script></p>tail<trk><trkseg>"));
	}
}
