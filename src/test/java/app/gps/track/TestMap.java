/*
 * Writes a small set of binary map files from the fixed tables in this class, plus a five-level
 * raster map and the folder layout an emulated file root needs. The WAYS table drives most output:
 * street records and their id index, city-way lists, per-tile shape and junction data, and the
 * car-routing super tile built from the first way. Each writer collects records in a
 * ByteArrayOutputStream, notes each record's offset, and page() then builds a key index over those
 * offsets. layInto calls write and atlas; write needs no other call before it.
 */
package app.gps.track;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test helper: writes a small map in the format the map readers expect
 * (the real maps come from a converter outside this project). Near Ghent:
 * tile TILE holds Kortrijksesteenweg (west-east, rising a little, continuing into TILE_EAST),
 * Veldstraat and the one-way Nederkouter crossing it at junctions J1 and J2,
 * the cities Gent and Gentbrugge and three POIs.
 *
 * For a run: java ... app.gps.track.TestMap HOME lays the map into
 * HOME/.microemulator/filesystem/c/WeTravel/Map and a raster map "gent"
 * (levels 12-16) into .../WeTravel/Atlas (MicroEmulator started with
 * -Duser.home=HOME; FileBrowser "Set We-Travel root" on c/WeTravel/).
 */
public final class TestMap {

	/** grid origin of TILE (26-bit grid units) */
	public static final int X0 = 34246656, Y0 = 52584448;
	/**
	 * Packs the 4096-unit cell of X0, shifted left 14 bits, plus that of Y0: X0 >> 12 is 8361 and
	 * Y0 >> 12 is 12838, so TILE is 8361 * 16384 + 12838 = 136999462; X0 and Y0 are multiples of
	 * 4096, so the origin sits at offset 0.
	 */
	public static final int TILE = ((X0 >> 12) << 14) + (Y0 >> 12);
	/**
	 * Adding 1 << 14 steps the x cell by one, the tile to the east; KX = X0 + 4596 passes 4096, so
	 * the last node lands there.
	 */
	public static final int TILE_EAST = TILE + (1 << 14);
	/**
	 * Same packing on 65536-unit cells with x shifted 10 bits: 522 << 10 plus 802 gives 535330.
	 */
	public static final int SUPER_TILE = ((X0 >> 16) << 10) + (Y0 >> 16);
	public static final int POI_CELL = SUPER_TILE;

	public static final int KORTRIJKSESTEENWEG = 1001, VELDSTRAAT = 1002, NEDERKOUTER = 1003;
	/** junctions: Kortrijksesteenweg with Veldstraat (J1) and with Nederkouter (J2) */
	public static final int J1X = X0 + 1500, J1Y = Y0 + 2000, J2X = X0 + 2500, J2Y = Y0 + 2020;
	/** where Kortrijksesteenweg ends, in TILE_EAST */
	public static final int KX = X0 + 4596, KY = Y0 + 2062;
	public static final int GENT = 1, GENTBRUGGE = 2;
	public static final String REGION = "GNT";
	/** POI types: 3 food (two POIs), 5 hotel */
	public static final int FOOD = 3, HOTEL = 5;
	/** the raster map (Atlas): its corners and its 2x2 tiles' colours, [x][y] */
	public static final double NORTH = 51.06, SOUTH = 51.04, WEST = 3.71, EAST = 3.74;
	/**
	 * COLOURS[x][y] fills the tile at pixel offset 256 * x, 256 * y.
	 */
	public static final int[][] COLOURS = { { 0xE0A0A0, 0xA0A0E0 }, { 0xA0E0A0, 0xE0E0A0 } };
	/** the POIs' web pages and images: under this URL (a local server in a run) */
	public static String webRoot = "http://localhost:8080/";

	/** way id, road class, flags (bit0 roundabout, >1 one-way), name, then x,y pairs */
	private static final Object[][] WAYS = {
		{ Integer.valueOf(KORTRIJKSESTEENWEG), Integer.valueOf(2), Integer.valueOf(0), "Kortrijksesteenweg",
			new int[] { X0 + 500, Y0 + 1980, J1X, J1Y, J2X, J2Y, X0 + 3500, Y0 + 2040, KX, KY } },
		{ Integer.valueOf(VELDSTRAAT), Integer.valueOf(4), Integer.valueOf(0), "Veldstraat",
			new int[] { J1X, Y0 + 3000, J1X, J1Y, J1X + 200, Y0 + 1500, J1X, Y0 + 1000 } },
		{ Integer.valueOf(NEDERKOUTER), Integer.valueOf(4), Integer.valueOf(2), "Nederkouter",
			new int[] { J2X, Y0 + 3000, J2X, J2Y, J2X, Y0 + 1000 } } };

	/**
	 * Only static members; no instances.
	 */
	private TestMap() {
	}

	public static void main(String[] args) throws IOException {
		// The home folder is the first argument, else the user.home property.
		File dir = layInto(new File(args.length > 0 ? args[0] : System.getProperty("user.home")));
		System.out.println("Test map written to " + dir);
	}

	/** Writes the map into home's emulated file root, c/WeTravel/Map; returns that folder */
	public static File layInto(File home) throws IOException {
		File root = new File(home, ".microemulator/filesystem/c/WeTravel");
		// mkdirs also creates the root, so write can build Map under it.
		new File(root, "CurrentTraces").mkdirs();
		File dir = new File(root, "Map");
		write(dir);
		// Writes the same 2 x 2 image set for each of the five levels 12 to 16.
		for (int level = 12; level <= 16; level++) {
			atlas(new File(root, "Atlas"), "gent", level);
		}
		return dir;
	}

	/** One level of a raster map (TrekBuddy layout, .map calibration): 512 x 512 pixels in 2 x 2 tiles */
	public static void atlas(File atlas, String name, int level) throws IOException {
		String set = name + "-" + level + "-001";
		File dir = new File(atlas, name + "-" + level + "/" + set);
		new File(dir, "set").mkdirs();
		// Two calibration points tie pixel 0,0 to the north-west corner and pixel 512,512 to the
		// south-east one.
		save(dir, set + ".map", ("OziExplorer Map Data File Version 2.2\r\n" + set + ".png\r\n"
				+ "Point01,xy,0,0,in, deg, " + dm(NORTH, 'N') + ", " + dm(WEST, 'E') + ", grid,,,,N\r\n"
				+ "Point04,xy,512,512,in, deg, " + dm(SOUTH, 'N') + ", " + dm(EAST, 'E') + ", grid,,,,N\r\n").getBytes("US-ASCII"));
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < 2; y++) {
				BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
				for (int i = 0; i < 256 * 256; i++) {
					// Pixel i lies at column i % 256 and row i / 256; the first column and the
					// first row (i < 256) are dark grey so tile edges show.
					tile.setRGB(i % 256, i / 256, i % 256 == 0 || i < 256 ? 0x404040 : COLOURS[x][y]);
				}
				// File names carry the tile's pixel offsets, 0 or 256.
				ImageIO.write(tile, "png", new File(dir, "set/" + set + "_" + 256 * x + "_" + 256 * y + ".png"));
			}
		}
	}

	private static String dm(double deg, char hemisphere) {
		int d = (int) deg;
		// Degrees and minutes rounded to three decimals: 51.06 gives 51 and 0.06 * 60 = 3.6, so
		// "51,3.6,N".
		return d + "," + Math.round((deg - d) * 60 * 1000) / 1000.0 + "," + hemisphere;
	}

	/** node key as MapPoint.key() */
	public static long key(int x, int y) {
		// The cast to long before the shift keeps the x bits; y stays below 2^26, so the two parts
		// never overlap.
		return ((long) x << 26) + y;
	}

	/** Writes all map files into dir */
	public static void write(File dir) throws IOException {
		dir.mkdirs();
		// streets: records, index by way id
		ByteArrayOutputStream streets = new ByteArrayOutputStream();
		int[] wayIds = new int[WAYS.length];
		int[] streetPtr = new int[WAYS.length];
		for (int w = 0; w < WAYS.length; w++) {
			int[] c = (int[]) WAYS[w][4];
			// maxX and maxY can start at 0 because all grid coordinates here are positive.
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
			for (int i = 0; i < c.length; i += 2) {
				minX = Math.min(minX, c[i]);
				maxX = Math.max(maxX, c[i]);
				minY = Math.min(minY, c[i + 1]);
				maxY = Math.max(maxY, c[i + 1]);
			}
			wayIds[w] = id(w);
			// The record's byte offset in Street0, which the index maps each way id to.
			streetPtr[w] = streets.size();
			DataOutputStream d = new DataOutputStream(streets);
			d.writeInt(id(w));
			d.writeUTF((String) WAYS[w][3]);
			d.writeUTF("Gent");
			d.writeUTF("");
			d.writeUTF("Belgium");
			d.writeByte(0);
			d.writeInt(minX);
			d.writeInt(minY);
			d.writeInt(maxX);
			d.writeInt(maxY);
		}
		save(dir, "Street0", streets.toByteArray());
		// page() does not sort; the way ids are already ascending, 1001 to 1003.
		save(dir, "StreetI0-0", intIndex(wayIds, streetPtr, 30));

		// cities, the city-name index and the streets per city
		ByteArrayOutputStream cities = new ByteArrayOutputStream();
		String[] names = { "Gent", "Gentbrugge" };
		int[] cityIds = { GENT, GENTBRUGGE };
		// Centres use the same packed form as key().
		long[] centres = { key(X0 + 2000, Y0 + 2000), key(X0 + 3800, Y0 + 2600) };
		int[] cityPtr = new int[2];
		for (int i = 0; i < 2; i++) {
			cityPtr[i] = cities.size();
			DataOutputStream d = new DataOutputStream(cities);
			d.writeInt(cityIds[i]);
			d.writeLong(centres[i]);
			d.writeUTF(names[i]);
			d.writeUTF(i == 0 ? REGION : "GBR");
		}
		save(dir, "City0", cities.toByteArray());
		save(dir, "CityI0-0", intIndex(cityIds, cityPtr, 30));
		ByteArrayOutputStream cityNames = new ByteArrayOutputStream();
		int[] cityNamePtr = new int[2];
		for (int i = 0; i < 2; i++) {
			cityNamePtr[i] = cityNames.size();
			DataOutputStream d = new DataOutputStream(cityNames);
			d.writeInt(cityIds[i]);
			d.writeUTF(names[i]);
			// A count of 1, then the city's offset into City0.
			d.writeShort(1);
			d.writeInt(cityPtr[i]);
		}
		save(dir, "CityName0", cityNames.toByteArray());
		// Upper-case keys in ascending order; "GENT" sorts before "GENTBRUGGE" as its prefix.
		save(dir, "CityNameS0-0", stringIndex(new String[] { "GENT", "GENTBRUGGE" }, cityNamePtr, 30));
		ByteArrayOutputStream cityWays = new ByteArrayOutputStream();
		String[] wayKeys = new String[WAYS.length];
		int[] cityWayPtr = new int[WAYS.length];
		for (int w = 0; w < WAYS.length; w++) {
			// sorted by name: Kortrijksesteenweg, Nederkouter, Veldstraat
			int s = w == 0 ? 0 : 3 - w;
			wayKeys[w] = REGION + ((String) WAYS[s][3]).toUpperCase();
			cityWayPtr[w] = cityWays.size();
			DataOutputStream d = new DataOutputStream(cityWays);
			d.writeShort(1);
			// Like the city names: a count of 1, then the street record's offset in Street0.
			d.writeInt(streetPtr[s]);
		}
		save(dir, "CityWay0", cityWays.toByteArray());
		save(dir, "CityWayS0-0", stringIndex(wayKeys, cityWayPtr, 30));

		// tiles, super tiles, POIs
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		// Both tiles go in ascending key order, TILE then TILE_EAST, matching the index.
		int[] tileKeys = { TILE, TILE_EAST };
		int[] tilePtr = new int[2];
		for (int t = 0; t < 2; t++) {
			tilePtr[t] = tiles.size();
			tileRecord(new DataOutputStream(tiles), tileKeys[t], tileData(tileKeys[t]));
		}
		save(dir, "Tiles0", tiles.toByteArray());
		save(dir, "TilesI0-0", intIndex(tileKeys, tilePtr, 30));
		ByteArrayOutputStream superTiles = new ByteArrayOutputStream();
		tileRecord(new DataOutputStream(superTiles), SUPER_TILE, superTileData());
		save(dir, "SuperTiles0", superTiles.toByteArray());
		save(dir, "SuperTilesI0-0", intIndex(new int[] { SUPER_TILE }, new int[] { 0 }, 30));
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(keys);
		d.writeInt(1);
		d.writeInt(SUPER_TILE);
		d.writeInt(0);
		save(dir, "SuperTilesIo0", keys.toByteArray());
		ByteArrayOutputStream pois = new ByteArrayOutputStream();
		poiTile(new DataOutputStream(pois));
		save(dir, "POITile0", pois.toByteArray());
		save(dir, "POITileI0-0", intIndex(new int[] { POI_CELL }, new int[] { 0 }, 30));
		// the screens list groups and types from 1 on; type 0 are the TomTom POIs
		save(dir, "POIConfig", ("group;1;Food and drink\ngroup;2;Sleeping\ngroup;3;TomTom\ntype;0;3;TomTom;food.png;0\n"
				+ "type;" + FOOD + ";1;Restaurant;food.png;0\ntype;" + HOTEL + ";2;Hotel;hotel.png;1\n"
				+ "alticon;0;food.png\nalticon;1;hotel.png\n").getBytes("UTF-8"));
		icon(new File(dir, "food.png"), 0xD02020);
		icon(new File(dir, "hotel.png"), 0x2020D0);
	}

	private static int id(int w) {
		return ((Integer) WAYS[w][0]).intValue();
	}

	private static int tileOf(int x, int y) {
		// Same packing as TILE, for any node.
		return ((x >> 12) << 14) + (y >> 12);
	}

	private static int offset(int x, int y) {
		// The low 12 bits of x above the low 12 bits of y form a 24-bit in-tile offset; J1 gives
		// (1500 << 12) | 2000 = 6146000.
		return ((x & 0xFFF) << 12) | (y & 0xFFF);
	}

	/** a junction: a way's end or a node shared with another way */
	private static boolean junction(int w, int i) {
		int[] c = (int[]) WAYS[w][4];
		if (i == 0 || i == c.length / 2 - 1) {
			return true;
		}
		for (int v = 0; v < WAYS.length; v++) {
			int[] o = (int[]) WAYS[v][4];
			for (int j = 0; v != w && j < o.length; j += 2) {
				if (o[j] == c[2 * i] && o[j + 1] == c[2 * i + 1]) {
					return true;
				}
			}
		}
		return false;
	}

	/** metres between two grid points, as Segment computes them */
	public static int metres(int x1, int y1, int x2, int y2) {
		// y maps to latitude as y * 180 / 2^26 - 90, about 51.04 at Y0; x units count double
		// because x covers 360 degrees over the same range. One y unit is 6371000 * pi / 2^26,
		// about 0.298 m, and the result is rounded down.
		double cos = Math.cos(Math.toRadians((y1 * 180.0) / (1 << 26) - 90.0));
		double dx = 2 * cos * (x2 - x1), dy = y2 - y1;
		return (int) (Math.sqrt(dx * dx + dy * dy) * 6371000.0 * Math.PI / (1 << 26));
	}

	private static int nextJunction(int w, int i) {
		// Returns -1 when no junction follows i, which ends the loops in tileData and
		// superTileData.
		int n = ((int[]) WAYS[w][4]).length / 2;
		for (int j = i + 1; j < n; j++) {
			if (junction(w, j)) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Sums the per-piece metres from node index from to node index to, each piece already rounded
	 * down.
	 */
	private static int length(int w, int from, int to) {
		int[] c = (int[]) WAYS[w][4];
		int m = 0;
		for (int i = from; i < to; i++) {
			m += metres(c[2 * i], c[2 * i + 1], c[2 * i + 2], c[2 * i + 3]);
		}
		return m;
	}

	/** groups of ways per road class: shape nodes and junction (nav) edges of the ways' nodes in the tile */
	private static byte[] tileData(int tile) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Road classes 0 to 47; only classes with ways in the tile produce a group.
		for (int cls = 0; cls < 48; cls++) {
			ByteArrayOutputStream group = new ByteArrayOutputStream();
			for (int w = 0; w < WAYS.length; w++) {
				if (((Integer) WAYS[w][1]).intValue() != cls) {
					continue;
				}
				int[] c = (int[]) WAYS[w][4];
				int n = c.length / 2;
				int first = -1, last = -1;
				for (int i = 0; i < n; i++) {
					// first and last become the lowest and highest node indices inside the tile;
					// every node between them is then written.
					if (tileOf(c[2 * i], c[2 * i + 1]) == tile) {
						first = first < 0 ? i : first;
						last = i;
					}
				}
				if (first < 0) {
					continue;
				}
				ByteArrayOutputStream shape = new ByteArrayOutputStream(), nav = new ByteArrayOutputStream();
				DataOutputStream s = new DataOutputStream(shape), v = new DataOutputStream(nav);
				int farTarget = -1;
				boolean implied = false;
				for (int i = first; i <= last; i++) {
					// Only a junction with a later junction starts a nav edge; all other nodes go
					// to the shape list.
					int next = junction(w, i) ? nextJunction(w, i) : -1;
					if (next < 0) {
						// a shape node, or the way's last junction (implied by the edge before it)
						if (!(junction(w, i) && implied)) {
							compact(s, i);
							int24(s, offset(c[2 * i], c[2 * i + 1]));
						}
						continue;
					}
					int24(v, offset(c[2 * i], c[2 * i + 1]));
					compact(v, i);
					// Edge target inside the tile: its index, the length in metres and its 24-bit
					// offset.
					if (tileOf(c[2 * next], c[2 * next + 1]) == tile) {
						compact(v, next);
						int24(v, length(w, i, next));
						int24(v, offset(c[2 * next], c[2 * next + 1]));
						implied = true;
					} else {
						// 255 marks a target outside the tile, given by index, length and full x,
						// y ints; recording it as farTarget keeps the border loop from writing it
						// again.
						v.writeByte(255);
						compact(v, next);
						int24(v, length(w, i, next));
						v.writeInt(c[2 * next]);
						v.writeInt(c[2 * next + 1]);
						farTarget = next;
						implied = false;
					}
				}
				// the nodes just outside the tile close the segments that cross its border
				for (int i = first - 1; i <= last + 1; i += last - first + 2) {
					if (i >= 0 && i < n && i != farTarget) {
						ByteArrayOutputStream o = new ByteArrayOutputStream();
						DataOutputStream od = new DataOutputStream(o);
						od.writeByte(255);
						compact(od, i);
						od.writeInt(c[2 * i]);
						od.writeInt(c[2 * i + 1]);
						byte[] b = o.toByteArray(), rest = shape.toByteArray();
						shape.reset();
						// A node before the tile goes ahead of the shape bytes and one after it
						// goes behind them, keeping node order.
						shape.write(i < first ? b : rest);
						shape.write(i < first ? rest : b);
					}
				}
				// Group entry: way id, class, flags, the two compact sizes, then the shape and nav
				// bytes.
				DataOutputStream g = new DataOutputStream(group);
				g.writeInt(id(w));
				g.writeByte(cls);
				g.writeByte(((Integer) WAYS[w][2]).intValue());
				compact(g, shape.size());
				compact(g, nav.size());
				shape.writeTo(g);
				nav.writeTo(g);
			}
			// Empty classes are left out; each group is prefixed by its class and its byte size.
			if (group.size() > 0) {
				DataOutputStream d = new DataOutputStream(out);
				d.writeShort(cls);
				d.writeShort(group.size());
				group.writeTo(d);
			}
		}
		return out.toByteArray();
	}

	/** car routing level: the junction edges of the main road, both ways */
	private static byte[] superTileData() throws IOException {
		ByteArrayOutputStream edges = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(edges);
		int[] c = (int[]) WAYS[0][4];
		// Walks the main road's junctions 0, 1, 2 and 4; the inner loop does nothing at the last
		// one, where j is -1.
		for (int i = 0; i >= 0; i = nextJunction(0, i)) {
			int j = nextJunction(0, i);
			// Writes each edge forward then reversed; an edge is 15 bytes, so the three junction
			// pairs give 90 bytes.
			for (int k = 0; j >= 0 && k < 2; k++) {
				int a = k == 0 ? i : j, b = k == 0 ? j : i;
				// The from-point is the low 16 bits of x and y; the to-point follows as full ints.
				e.writeShort(c[2 * a] & 0xFFFF);
				e.writeShort(c[2 * a + 1] & 0xFFFF);
				int24(e, length(0, i, j));
				e.writeInt(c[2 * b]);
				e.writeInt(c[2 * b + 1]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(id(0));
		d.writeByte(((Integer) WAYS[0][1]).intValue());
		d.writeByte(0);
		// Shape size 0: the super tile carries only edges.
		compact(d, 0);
		compact(d, edges.size());
		edges.writeTo(d);
		return out.toByteArray();
	}

	/**
	 * Header: key, a zero byte, a zero int, then the data length and the data.
	 */
	private static void tileRecord(DataOutputStream d, int key, byte[] data) throws IOException {
		d.writeInt(key);
		d.writeByte(0);
		d.writeInt(0);
		d.writeInt(data.length);
		d.write(data);
	}

	/** one POI cell: a block per type of POI records */
	private static void poiTile(DataOutputStream d) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] types = { FOOD, HOTEL };
		Object[][] pois = {
			{ Integer.valueOf(FOOD), "Pizzeria Roma", new int[] { X0 + 1700, Y0 + 2100 }, "pizzeria" },
			{ Integer.valueOf(FOOD), "Frituur Jozef", new int[] { X0 + 2300, Y0 + 1900 }, "frituur" },
			{ Integer.valueOf(HOTEL), "Hotel Gent", new int[] { X0 + 2000, Y0 + 2300 }, "hotel" } };
		for (int t = 0; t < types.length; t++) {
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			for (int p = 0; p < pois.length; p++) {
				if (((Integer) pois[p][0]).intValue() != types[t]) {
					continue;
				}
				// Page and image names are webRoot plus the POI's fourth field.
				String page = webRoot + pois[p][3];
				ByteArrayOutputStream rec = new ByteArrayOutputStream();
				DataOutputStream r = new DataOutputStream(rec);
				// POI id 100 + p, type, a zero short, x, y and a zero int, in the order
				// PoiTileTest reads them.
				r.writeInt(100 + p);
				r.writeShort(types[t]);
				r.writeShort(0);
				r.writeInt(((int[]) pois[p][2])[0]);
				r.writeInt(((int[]) pois[p][2])[1]);
				r.writeInt(0);
				// Name, operator, hours, description and image, the same order as the strings in
				// PoiTileTest.
				String[] texts = { (String) pois[p][1], "", "10:00-22:00", "A place in Gent.", page + ".png" };
				for (int i = 0; i < texts.length; i++) {
					str(r, texts[i]);
				}
				// Rating, then a zero byte.
				r.writeByte(40);
				r.writeByte(0);
				str(r, "");
				str(r, page + ".html");
				str(r, "");
				str(r, page + ".html");
				str(r, "+32 9 123 45 6" + p);
				// Flag byte 0, with no tag strings after it.
				r.writeByte(0);
				DataOutputStream b = new DataOutputStream(block);
				// Each record is prefixed by its length plus the two bytes of that prefix.
				b.writeShort(rec.size() + 2);
				rec.writeTo(b);
			}
			DataOutputStream b = new DataOutputStream(data);
			b.writeShort(types[t]);
			b.writeInt(block.size() + 2);
			block.writeTo(b);
		}
		// Unlike tileRecord, the POI cell header has no zero int: key, a zero byte, then the data
		// length.
		d.writeInt(POI_CELL);
		d.writeByte(0);
		d.writeInt(data.size());
		data.writeTo(d);
	}

	/** An int-key index (…I0-0): pages of at most pageKeys keys */
	public static byte[] intIndex(int[] keys, int[] pointers, int pageKeys) throws IOException {
		// Boxed so page() handles int and string keys alike.
		Object[] k = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			k[i] = Integer.valueOf(keys[i]);
		}
		return page(k, pointers, 0, k.length, pageKeys, 0);
	}

	/** A string-key index (…S0-0): pages of at most pageKeys keys */
	public static byte[] stringIndex(String[] keys, int[] pointers, int pageKeys) throws IOException {
		return page(keys, pointers, 0, keys.length, pageKeys, 0);
	}

	/** the page of keys[from..to) at offset base, followed by its child pages */
	private static byte[] page(Object[] keys, int[] ptr, int from, int to, int pageKeys, int base) throws IOException {
		// n keys are in range and m of them go on this page. With n up to pageKeys all go here and
		// there are no children; otherwise m = pageKeys separators sit step = (n + 1) / (m + 1)
		// apart. For n = 65 and 30 per page, step is 2, the separators are at 1, 3, ... 59, and
		// the gaps become child pages, the last holding keys 60 to 64.
		int n = to - from;
		int m = Math.min(n, pageKeys);
		int step = (n + 1) / (m + 1);
		int[] at = new int[m + 2];
		// at[0] and at[m + 1] sit one before and one past the range, so the gaps at both ends can
		// become children too.
		at[0] = from - 1;
		for (int k = 1; k <= m; k++) {
			at[k] = n <= pageKeys ? from + k - 1 : from + k * step - 1;
		}
		at[m + 1] = to;
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(entries);
		for (int k = 1; k <= m; k++) {
			// Int entries are key then pointer; string entries are a one-byte byte length, the
			// pointer, then the UTF-8 bytes, so a key must stay under 256 bytes.
			if (keys[at[k]] instanceof Integer) {
				e.writeInt(((Integer) keys[at[k]]).intValue());
				e.writeInt(ptr[at[k]]);
			} else {
				byte[] s = ((String) keys[at[k]]).getBytes("UTF-8");
				e.writeByte(s.length);
				e.writeInt(ptr[at[k]]);
				e.write(s);
			}
		}
		// Page size counts the size short, count byte, m + 1 links and entries, not the children;
		// three int keys give 3 + 16 + 24 = 43.
		int size = 3 + 4 * (m + 1) + entries.size();
		ByteArrayOutputStream children = new ByteArrayOutputStream();
		int[] links = new int[m + 1];
		for (int k = 0; k <= m; k++) {
			if (at[k + 1] > at[k] + 1) {
				// A child's offset is absolute: the parent's base plus its size plus the children
				// already written, so children follow their parent in order; absent children keep
				// link 0.
				links[k] = base + size + children.size();
				children.write(page(keys, ptr, at[k] + 1, at[k + 1], pageKeys, links[k]));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(size);
		d.writeByte(m);
		for (int k = 0; k <= m; k++) {
			d.writeInt(links[k]);
		}
		entries.writeTo(d);
		children.writeTo(d);
		return out.toByteArray();
	}

	private static void compact(DataOutputStream d, int v) throws IOException {
		// Values below 254 take one byte; larger ones are 254 then a short, so 300 becomes 254, 1,
		// 44.
		if (v < 254) {
			d.writeByte(v);
		} else {
			d.writeByte(254);
			d.writeShort(v);
		}
	}

	private static void int24(DataOutputStream d, int v) throws IOException {
		// Big-endian low 24 bits; writeByte keeps the low 8 bits of each shift.
		d.writeByte(v >> 16);
		d.writeByte(v >> 8);
		d.writeByte(v);
	}

	/**
	 * Empty strings become the single byte 254; others a length byte, then the UTF-8 bytes.
	 */
	private static void str(DataOutputStream d, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		if (b.length == 0) {
			d.writeByte(254);
		} else {
			d.writeByte(b.length);
			d.write(b);
		}
	}

	private static void icon(File f, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 144; i++) {
			// White one-pixel border: columns 0 and 11, the first row (i < 12) and the last (i >=
			// 132).
			img.setRGB(i % 12, i / 12, i % 12 == 0 || i % 12 == 11 || i < 12 || i >= 132 ? 0xFFFFFF : rgb);
		}
		ImageIO.write(img, "png", f);
	}

	private static void save(File dir, String name, byte[] data) throws IOException {
		// Overwrites any existing file; dir must already exist.
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}
}
