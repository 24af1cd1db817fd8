package app.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import app.gps.track.TestMap;
import app.util.IntTree;
import app.util.ReadAheadStream;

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

	private static IntTree search(byte[] index, int[] wanted) throws Exception {
		IndexSearcher searcher = new IndexSearcher(30);
		searcher.rootOffset = 1;
		IndexCursor cursor = new IndexCursor(open(index), keys(wanted).iterator(), 1, "unused");
		searcher.search(cursor);
		return cursor.output;
	}

	@Test
	public void intKeysAfterAbsentKeysAreFound() throws Exception {
		// one page {101,102,103}, pointers 11,12,13; 100 and 104 are absent
		byte[] page = TestMap.intIndex(new int[] { 101, 102, 103 }, new int[] { 11, 12, 13 }, 30);
		IntTree found = search(page, new int[] { 100, 101, 102 });
		assertNotNull(found.get(11));
		assertNotNull(found.get(12));
		assertEquals(2, count(found));
		// two levels: root {102}, children {101} and {103}
		byte[] tree = TestMap.intIndex(new int[] { 101, 102, 103 }, new int[] { 11, 12, 13 }, 1);
		found = search(tree, new int[] { 99, 100, 103, 104 });
		assertNotNull(found.get(13));
		assertEquals(1, count(found));
		assertEquals(0, count(search(tree, new int[] { 100, 104 })));
	}

	@Test
	public void prefixSearchFollowsTheRightChildOfAMatchingLastKey() throws Exception {
		// root {PARIS}, right child {PARMA}
		byte[] tree = TestMap.stringIndex(new String[] { "PARIS", "PARMA" }, new int[] { 1, 2 }, 1);
		IntTree found = new IntTree();
		new IndexSearcher(30).countMatches(open(tree), new StringKey("PAR"), found, 1, 10, 0, "unused");
		assertEquals(2, count(found));
		found = new IntTree();
		new IndexSearcher(30).countMatches(open(tree), new StringKey("PARM"), found, 1, 10, 0, "unused");
		assertNotNull(found.get(2));
		assertNull(found.get(1));
	}
}
