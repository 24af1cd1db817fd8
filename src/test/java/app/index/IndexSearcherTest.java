/*
 * Tests IndexSearcher on index bytes laid out as the map's index files: int-key searches through
 * an IndexCursor, string prefix counts through countMatches, and IntTree and StringTreeMap
 * replacing the value of a key put twice. Index bytes come from TestMap's builders or from page()
 * and are wrapped by open() in a ReadAheadStream. Results land in an IntTree keyed by the pointer
 * stored beside each matching key, so the asserts look up pointers such as 11 rather than keys
 * such as 101.
 */
package app.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.gps.track.TestMap;
import app.util.IntTree;
import app.util.ReadAheadStream;
import app.util.StringTreeMap;

/** The index searches over pages as the map's index files hold them. */
public class IndexSearcherTest {

	private static ReadAheadStream open(byte[] index) {
		return new ReadAheadStream(new DataInputStream(new ByteArrayInputStream(index)));
	}

	private static IntTree keys(int[] k) {
		IntTree t = new IntTree();
		for (int i = 0; i < k.length; i++) {
			t.put(k[i], Integer.valueOf(k[i]));
		}
		return t;
	}

	private static int count(IntTree t) {
		int n = 0;
		for (app.util.Cursor c = t.iterator(); c.hasNext(); c.next()) {
			n++;
		}
		return n;
	}

	/**
	 * Runs one int-key search and returns the cursor's output: an entry for each wanted key found
	 * in the index, nothing for absent ones.
	 */
	private static IntTree search(byte[] index, int[] wanted) throws Exception {
		IndexSearcher searcher = new IndexSearcher(30);
		searcher.keyType = 1;
		IndexCursor cursor = new IndexCursor(open(index), keys(wanted).iterator(), 1, "unused");
		searcher.search(cursor);
		return cursor.output;
	}

	@Test
	public void intKeysAfterAbsentKeysAreFound() throws Exception {
		// one page {101,102,103}, pointers 11,12,13; 100 and 104 are absent
		byte[] page = TestMap.intIndex(new int[] { 101, 102, 103 }, new int[] { 11, 12, 13 }, 30);
		// 100 lies before the page's first key but must not end the search: 101 and 102 are still
		// found, and 100 adds nothing.
		IntTree found = search(page, new int[] { 100, 101, 102 });
		assertNotNull(found.get(11));
		assertNotNull(found.get(12));
		assertEquals(2, count(found));
		// two levels: root {102}, children {101} and {103}
		byte[] tree = TestMap.intIndex(new int[] { 101, 102, 103 }, new int[] { 11, 12, 13 }, 1);
		// Around the root's 102, 99 and 100 fall left of 101 and 104 right of 103, so only 103,
		// pointer 13, matches.
		found = search(tree, new int[] { 99, 100, 103, 104 });
		assertNotNull(found.get(13));
		assertEquals(1, count(found));
		assertEquals(0, count(search(tree, new int[] { 100, 104 })));
	}

	@Test
	public void aKeyPutAgainHoldsTheNewValue() {
		IntTree t = keys(new int[] { 101, 102, 103 });
		t.put(102, "new");
		assertEquals("new", t.get(102));
		assertEquals(3, count(t));
		StringTreeMap names = new StringTreeMap();
		names.put("GENT", "old");
		names.put("GENT", "new");
		assertEquals("new", names.get("GENT"));
	}

	@Test
	public void prefixSearchFollowsTheRightChildOfAMatchingLastKey() throws Exception {
		// root {PARIS}, right child {PARMA}
		byte[] tree = TestMap.stringIndex(new String[] { "PARIS", "PARMA" }, new int[] { 1, 2 }, 1);
		IntTree found = new IntTree();
		// PARIS is the root's last key and PARMA sits in its right child; both start with PAR, so
		// the search must go on past the matching key into that child to count 2.
		new IndexSearcher(30).countMatches(open(tree), new StringKey("PAR"), found, 1, 10, 0, "unused");
		assertEquals(2, count(found));
		found = new IntTree();
		// PARM sorts after PARIS, so only PARMA's pointer 2 is found.
		new IndexSearcher(30).countMatches(open(tree), new StringKey("PARM"), found, 1, 10, 0, "unused");
		assertNotNull(found.get(2));
		assertNull(found.get(1));
	}
	/** One string-key page: its keys with their pointers, then the links (file number << 20 + offset) around them */
	private static byte[] page(String[] keys, int[] pointers, int[] links) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The size covers the whole page, its own 2-byte field and 1-byte key count included, plus
		// 4 bytes per link and 5 + length per key: PARC with two links gives 3 + 8 + 9 = 20.
		int size = 3 + 4 * links.length;
		for (int i = 0; i < keys.length; i++) {
			size += 5 + keys[i].length();
		}
		d.writeShort(size);
		d.writeByte(keys.length);
		for (int i = 0; i < links.length; i++) {
			d.writeInt(links[i]);
		}
		for (int i = 0; i < keys.length; i++) {
			d.writeByte(keys[i].length());
			d.writeInt(pointers[i]);
			d.write(keys[i].getBytes("UTF-8"));
		}
		return b.toByteArray();
	}

	@Test
	public void prefixSearchGoesOnAfterASubtreeInTheNextFile() throws Exception {
		// file 0: root {PARIS, PARMA}; left of PARIS {PARC} whose right child {PARDON} is in file 1;
		// left of PARMA {PARK}, back in file 0
		byte[] parc = page(new String[] { "PARC" }, new int[] { 3 }, new int[] { 0, 1 << 20 });
		byte[] park = page(new String[] { "PARK" }, new int[] { 5 }, new int[] { 0, 0 });
		// The root's length depends only on its keys and link count, so a page with three
		// placeholder links gives it, and with it the offsets where PARC and PARK follow the root
		// in file 0.
		int rootSize = page(new String[] { "PARIS", "PARMA" }, new int[] { 1, 2 }, new int[3]).length;
		byte[] root = page(new String[] { "PARIS", "PARMA" }, new int[] { 1, 2 },
				new int[] { rootSize, rootSize + parc.length, 0 });
		ByteArrayOutputStream file0 = new ByteArrayOutputStream();
		file0.write(root);
		file0.write(parc);
		file0.write(park);
		File dir = new File(wt.Phone.start(), "c/index");
		dir.mkdirs();
		// Files are named by the base name plus the file number, so the link 1 << 20 in PARC leads
		// the search into NameS0-1 and PARDON.
		Files.write(new File(dir, "NameS0-0").toPath(), file0.toByteArray());
		Files.write(new File(dir, "NameS0-1").toPath(),
				page(new String[] { "PARDON" }, new int[] { 4 }, new int[] { 0, 0 }));

		IntTree found = new IntTree();
		new IndexSearcher(30).countMatches(open(file0.toByteArray()), new StringKey("PAR"), found, 1, 10, 0,
				"//localhost/c/index/NameS0");
		// PARIS, PARMA, PARC, PARDON and PARK all match PAR; 5 shows the search came back to file
		// 0 after PARDON's subtree and still reached PARK, pointer 5.
		assertEquals(5, count(found));
		assertNotNull(found.get(5));
	}
}
