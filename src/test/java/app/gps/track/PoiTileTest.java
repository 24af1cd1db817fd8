/*
 * Builds one POI tile record by hand, a header and one type block holding one POI record, then
 * decodes it with PoiTile and reads the record back through CacheEntry. The string helper covers
 * each length form (none, empty, short, long), and a second decode gets the same bytes through a
 * stream split mid-record.
 */
package app.gps.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/** The POI tile record and its POI records, with every string form (short, long, empty, none) and tags */
public class PoiTileTest {

	@Test
	public void recordsOfATileAreReadInSync() throws Exception {
		StringBuffer longText = new StringBuffer();
		// Appends 17 characters at a time until at least 300, giving 306, past the one-byte length
		// form.
		while (longText.length() < 300)
			longText.append("long description ");
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(rec);
		r.writeInt(7);
		r.writeShort(5);
		r.writeShort(0);
		r.writeInt(34000000);
		r.writeInt(20000000);
		r.writeInt(0);
		string(r, null);
		string(r, "");
		string(r, "9-17");
		string(r, longText.toString());
		string(r, "http://h/i.png");
		r.writeByte(35);
		r.writeByte(0);
		string(r, "x");
		string(r, "http://h/a");
		string(r, "y");
		string(r, "www.h");
		string(r, "+321");
		// A flag byte with bits 0 and 7 set, followed by two tag strings.
		r.writeByte(0x81);
		string(r, "tag0");
		string(r, "tag7");
		ByteArrayOutputStream tile = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(tile);
		t.writeInt(530737);
		t.writeByte(0);
		// Tile data length: type short, block length int, record length short and the record
		// itself.
		t.writeInt(2 + 4 + 2 + rec.size());
		t.writeShort(5);
		t.writeInt(2 + rec.size());
		// The record length counts its own two bytes.
		t.writeShort(rec.size() + 2);
		rec.writeTo(t);
		// the next record in the file
		t.writeInt(-1);

		PoiTile poi = new PoiTile();
		// decode returns the bytes it consumed, which leaves out the trailing int of the next
		// record.
		assertEquals(tile.size() - 4, poi.decode(new ByteArrayInputStream(tile.toByteArray())));
		assertEquals(530737, poi.getKey(0));
		assertEquals(5, poi.poiData.readShort());
		assertEquals(2 + rec.size(), poi.poiData.readInt());
		CacheEntry e = new CacheEntry();
		e.readFrom(poi.poiData);
		assertTrue(poi.poiData.atEnd());
		assertEquals(5, e.type);
		assertEquals(34000000, e.x);
		assertEquals(20000000, e.y);
		assertNull(e.name);
		assertEquals("", e.operator);
		assertEquals(longText.toString(), e.description);
		assertEquals("http://h/i.png", e.imageUrl);
		assertEquals(35, e.rating);
		assertEquals("http://h/a", e.articleUrl);
		assertEquals("www.h", e.website);
		assertEquals("+321", e.phone);

		// a stream that hands the record over in two parts
		byte[] bytes = tile.toByteArray();
		poi = new PoiTile();
		// The first stream ends 20 bytes in, inside the data after the 9-byte header, so decode
		// must keep reading across both parts to get the whole data length.
		poi.decode(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 20),
				new ByteArrayInputStream(bytes, 20, bytes.length - 20)));
		assertEquals(2 + 4 + 2 + rec.size(), poi.poiData.getLength());
	}

	/**
	 * Length forms: 255 for null, 254 for empty, a length byte below 253 then the bytes, or 253
	 * with a short length; writeBytes keeps only the low byte of each char.
	 */
	static void string(DataOutputStream out, String s) throws Exception {
		if (s == null) {
			out.writeByte(255);
		} else if (s.length() == 0) {
			out.writeByte(254);
		} else if (s.length() < 253) {
			out.writeByte(s.length());
			out.writeBytes(s);
		} else {
			out.writeByte(253);
			out.writeShort(s.length());
			out.writeBytes(s);
		}
	}
}
