package app.route;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.gps.track.TileSet;
import app.ui.AppConfig;
import app.util.IntTree;
import app.util.LongHashTable;
import app.util.RecordIndex;
import app.util.TileMath;

/**
 * The router's rules on a one-tile map written in the map's routing format:
 * A-B (way 101, class 3, one-way A to B), A-C-B (ways 102, 103, class 5),
 * B-D (way 104, one-way B to D) and an island chain (way 105).
 */
public class RouteNodeTest {

	// a fine tile near Ghent; all nodes lie in its upper-right quarter
	static final int TX = 8360, TY = 12836, TILE = (TX << 14) + TY;
	/**
	 * Local coordinates are 12-bit (0-4095); every value here is at least 2048.
	 */
	static final int[] A = { 2200, 2200 }, B = { 2600, 2200 }, C = { 2400, 2600 }, D = { 3000, 3000 };

	@BeforeClass
	public static void writeMap() throws Exception {
		File dir = new File(wt.Phone.start(), "c/routemap");
		dir.mkdirs();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		// Type 2 is the one-way form the class comment gives for ways 101 and 104.
		way(out, 101, 3, 2, new int[][] { A, B }, new int[] { 400 });
		way(out, 102, 5, 0, new int[][] { A, C }, new int[] { 450 });
		way(out, 103, 5, 0, new int[][] { C, B }, new int[] { 450 });
		way(out, 104, 5, 2, new int[][] { B, D }, new int[] { 500 });
		// 32 nodes make 31 edges of 11 bytes, 341 in all; since that is at least 254, this way
		// takes the 3-byte length form in way().
		int[][] chain = new int[32][];
		int[] lengths = new int[31];
		for (int i = 0; i < chain.length; i++)
			chain[i] = new int[] { 2100 + i * 50, 3900 };
		for (int i = 0; i < lengths.length; i++)
			lengths[i] = 50;
		way(out, 105, 5, 0, chain, lengths);
		byte[] tile = data.toByteArray();

		// Tiles0: one record; TilesI0-0: one index page with one entry
		DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(dir, "Tiles0")));
		f.writeInt(TILE); f.writeByte(0); f.writeInt(0); f.writeInt(tile.length); f.write(tile);
		f.close();
		f = new DataOutputStream(new FileOutputStream(new File(dir, "TilesI0-0")));
		// 19 counts the 2-byte size itself, the count byte and the four ints after it.
		f.writeShort(2 + 1 + 8 + 8); f.writeByte(1); f.writeInt(0); f.writeInt(0); f.writeInt(TILE); f.writeInt(0);
		f.close();
		// car mode: the super tile key table and one empty super tile
		int superKey = TileMath.superTileKeyOf(id(A));
		f = new DataOutputStream(new FileOutputStream(new File(dir, "SuperTilesIo0")));
		f.writeInt(1); f.writeInt(superKey); f.writeInt(0);
		f.close();
		f = new DataOutputStream(new FileOutputStream(new File(dir, "SuperTiles0")));
		f.writeInt(superKey); f.writeByte(0); f.writeInt(0); f.writeInt(0);
		f.close();

		RouteCalculator.host = new app.ui.NavigationController(null);
		AppConfig.mapPath = "//localhost/c/routemap";
		AppConfig.mapName = "";
		// the super tile keys are read once: read this map's
		app.util.RecordIndex.count = 0;
	}

	/** One class section holding one way whose nodes are joined in order */
	static void way(DataOutputStream out, int wayId, int roadClass, int type, int[][] nodes, int[] lengths)
			throws IOException {
		ByteArrayOutputStream edges = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(edges);
		for (int i = 0; i < lengths.length; i++) {
			// Each edge is 11 bytes: 3-byte start position, start and end node index, 3-byte
			// length, 3-byte end position.
			int24(e, pos(nodes[i])); e.writeByte(i); e.writeByte(i + 1);
			int24(e, lengths[i]); int24(e, pos(nodes[i + 1]));
		}
		out.writeShort(roadClass);
		// The length counts the way id (4), class and type (2), the zero byte (1), the edge length
		// field (1 or 3) and the edges.
		out.writeShort(4 + 2 + 1 + (edges.size() < 254 ? 1 : 3) + edges.size());
		out.writeInt(wayId); out.writeByte(roadClass); out.writeByte(type);
		out.writeByte(0);
		if (edges.size() < 254) {
			out.writeByte(edges.size());
		} else {
			out.writeByte(254); out.writeShort(edges.size());
		}
		out.write(edges.toByteArray());
	}

	static void int24(DataOutputStream out, int v) throws IOException {
		out.writeByte(v >> 16); out.writeShort(v);
	}

	static int pos(int[] p) {
		// x goes in the high 12 bits, y in the low 12; both must stay below 4096.
		return (p[0] << 12) | p[1];
	}

	static long id(int[] p) {
		// Tile and local parts combine into 26-bit y and x values. TY << 12 is 52,576,256, below
		// 2^26 = 67,108,864, so y does not reach into x.
		return ((long) ((TX << 12) + p[0]) << 26) + (TY << 12) + p[1];
	}

	/** The node ids of a route, from start to end */
	static String path(RouteNode end) {
		String s = "";
		for (RouteNode n = end; n != null; n = n.parent)
			s = name(n.nodeId) + s;
		return s;
	}

	static String name(long nodeId) {
		return nodeId == id(A) ? "A" : nodeId == id(B) ? "B" : nodeId == id(C) ? "C" : nodeId == id(D) ? "D" : "?";
	}

	static RouteNode route(int mode, int[] from, long to, int prefWay) {
		AppConfig.routeMode = mode;
		// Clears a code left by an earlier route so the asserts read this one's.
		RouteCalculator.host.errorCode = 0;
		return RouteNode.findRoute(id(from), to, prefWay);
	}

	@After
	public void restore() {
		// Undoes the factor classWithFactorZeroIsLeftOut sets, since the tests share AppConfig.
		AppConfig.classFactors[1][3] = 64;
		AppConfig.routeMode = 0;
	}

	@Test
	public void takesTheShortestWay() {
		// A-B is 400, A-C-B is 900.
		assertEquals("AB", path(route(1, A, id(B), -1)));
	}

	@Test
	public void oneWayStreetIsDetouredByCarAndWalkedBothWaysOnFoot() {
		assertEquals("BCA", path(route(0, B, id(A), -1)));
		assertEquals("BA", path(route(2, B, id(A), -1)));
	}

	@Test
	public void classWithFactorZeroIsLeftOut() {
		AppConfig.classFactors[1][3] = 0;
		// Factor 0 for class 3 drops way 101, leaving A-C-B.
		assertEquals("ACB", path(route(1, A, id(B), -1)));
	}

	/** Car mode reads super tiles through the key table: one not in the table, or not in the files, reads nothing */
	@Test
	public void superTileMissingFromTheKeyTableOrTheFiles() throws Exception {
		File dir = new File(wt.Phone.start(), "c/keymap");
		dir.mkdirs();
		int key = TileMath.superTileKeyOf(id(A));
		// the super tiles before and after the one of A
		DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(dir, "SuperTilesIo0")));
		// Count, then key and offset pairs; A's key is absent. Each SuperTiles0 record is 4 + 1 +
		// 4 + 4 = 13 bytes, so key + 1 starts at 13.
		f.writeInt(2); f.writeInt(key - 1); f.writeInt(0); f.writeInt(key + 1); f.writeInt(13);
		f.close();
		f = new DataOutputStream(new FileOutputStream(new File(dir, "SuperTiles0")));
		f.writeInt(key - 1); f.writeByte(0); f.writeInt(0); f.writeInt(0);
		f.writeInt(key + 1); f.writeByte(0); f.writeInt(0); f.writeInt(0);
		f.close();
		String path = "//localhost/c/keymap";
		TileSet set = new TileSet();
		set.isSuper = true;
		IntTree read = new IntTree();
		try {
			RecordIndex.loadKeys(set, path, 0);
			assertEquals(1, new RecordIndex().readRecords(set, path, key + 1, 0, key + 1, 1024, read));
			read = new IntTree();
			assertEquals(0, new RecordIndex().readRecords(set, path, key, 0, key, 1024, read));
			assertEquals(0, new RecordIndex().readRecords(set, path, key + 2, 0, key + 2, 1024, read));
			assertTrue(read.isEmpty());
			// key + 1 is still listed in the key table, but its file is gone, so the read finds
			// nothing.
			new File(dir, "SuperTiles0").delete();
			assertEquals(0, new RecordIndex().readRecords(set, path, key + 1, 0, key + 1, 1024, read));
		} finally {
			// Later tests must read their own map's key table.
			RecordIndex.count = 0;
		}
	}

	/** The router's node table: a node is still found when one before it in its probe chain, past the table's end, is removed */
	@Test
	public void nodeTableFindsANodeAfterARemovePastItsEnd() {
		LongHashTable table = new LongHashTable();
		// one probe chain from the last home slot (32767) to the end of the table (32867), then slots 0 and 1
		RouteNode[] nodes = new RouteNode[103];
		for (int k = 0; k < nodes.length; k++) {
			nodes[k] = new RouteNode();
			nodes[k].nodeId = 65407L + ((long) k << 32);
			table.put(nodes[k].nodeId, nodes[k]);
		}
		table.remove(nodes[101].nodeId);
		assertSame(nodes[102], table.get(nodes[102].nodeId));
	}

	@Test
	public void noRouteFound() {
		// the island chain cannot reach a far target
		long far = ((long) ((TX << 12) + 100000) << 26) + (TY << 12) + 100000;
		assertNull(route(1, new int[] { 2100, 3900 }, far, -2));
		assertEquals(4, RouteCalculator.host.errorCode);
		// D can only be entered (one-way): its start node has no usable edge
		assertNull(route(0, D, id(A), -1));
		assertEquals(2, RouteCalculator.host.errorCode);
	}
}
