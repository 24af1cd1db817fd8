package app.ui;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

import app.util.CacheFiles;

/*
 * The application's settings: what the screens change is kept in record 1 of
 * the record store "OSMN" as lines of name=value (record 2 is the upload
 * queue of TraceFiles). The tables below it are read only.
 */
public final class AppConfig {

	/** Hex flag string, bit i in hex digit i/4 from the right (CacheFiles.isFlagSet) */
	public static String settingsFlags = "";
	/** Hex flag string of the POI type ids shown on the map */
	public static String poiTypes = "";
	/** ";" separated TomTom POI files shown on the map */
	public static String customPoiTypes = "";

	/** 0 Bluetooth, 1 internal (JSR-179), 2 no GPS, 3 COM, 4 HGE-100 */
	public static int gpsType = -1;
	/**
	 * Bluetooth and COM connection settings, stored by save.
	 */
	public static String commSettings = "";
	public static String btAddress = "";
	public static String btName = "";
	public static int btPort;
	public static boolean btKeepAlive;

	/** manual position (no GPS), grid units; Ghent, the map's default start, until one is chosen */
	public static int centerX = 34245996;
	public static int centerY = 52579399;

	/** travel mode: 0 car, 1 bike, 2 foot */
	public static int routeMode;

	public static boolean rotateMap;
	public static boolean map3D;
	public static boolean fullScreen;
	public static boolean backlight;
	public static boolean noMapData;

	/** recent destinations, GPX text of <wpt> elements */
	public static String savedDestinations = "";
	/** recently used cities (<0 = empty) */
	public static int cityCount = 5;
	/**
	 * Must hold at least cityCount entries: load, save and setCityId index it up to cityCount.
	 */
	public static int[] cityIds = { -1, -1, -1, -1, -1 };

	public static String snapshotEncoding = "";
	public static String detailAtlasName = "";
	public static String zoomOutAtlasName = "";
	public static String mapName = "";
	public static String voiceName = "";
	public static String skinName = "";

	/** "//localhost/<root>/" or "" when the data is in the jar */
	public static String rootPath = "";
	public static String mapPath = "";
	public static String voicePath = "/Voice";
	public static String logRootPath = "";
	/** rootPath without its trailing "/" */
	public static String skinRoot = "";

	/** the trace switches of DebugTraceScreen */
	public static boolean gpsTrace;
	public static boolean fileIoTrace;
	public static boolean calculationTrace;
	public static boolean networkTrace;
	/** developer switches */
	public static boolean debug;
	public static boolean debugEnabled;
	public static boolean debugLog;
	public static boolean debugLogging;
	public static boolean debugTiles;
	public static boolean debugTrace;
	public static boolean loggingEnabled;
	public static boolean logEnabled;
	public static boolean routeDebug;

	/** 0..100, 0 = mute */
	public static int voiceVolume = 50;

	public static String userId = "";
	public static String password = "";
	public static String uploadUrl;
	/** upload every syncInterval s (0 = off) */
	public static int syncInterval;
	/** track point every gpsInterval s (0 = off) */
	public static int gpsInterval;

	/**
	 * menus: per menu, per item. Menu 0 is the main menu; an item sends its
	 * command to NavigationController.handleCommand ("menu_0<n>" opens menu n)
	 * and switches its setting; the rectangle is in % of the screen.
	 * An item whose setting is on shows enabledIconNames and enabledLabels,
	 * else disabledIconNames and disabledLabels.
	 */
	public static int menuItemCount = 9;
	/**
	 * All menu tables are indexed [menu][item] and must keep this shape: 6 menus of menuItemCount
	 * (9) slots each. A null command marks an unused slot.
	 */
	public static String[][] itemCommand = {
		{ "menu_01", "menu_02", "menu_03", "menu_04", "menu_05", "exit", "Return", null, null },
		{ "navigate_to", "recent", "waypointnav", "POIcu", "POIde", "POIci", "POIReport", "menu_00", "Return" },
		{ "waypoint", "rating", "bug", "camera", "picture", "View_Track", "communicationsettings", "menu_00", "Return" },
		{ "View_Map", "poidetails", "screendetails", null, null, null, null, "menu_00", "Return" },
		{ "mode_car", "mode_bike", "mode_foot", "mode_hybrid", "menu_00", "Return", null, null, null },
		{ "gps", "file", "volume", "logging", "menu_00", "Return", null, null, null }
	};
	public static String[][] itemSetting = {
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, "rotate", "map3D", "showfullscreen", "backlight", null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null }
	};
	public static String[][] enabledIconNames = {
		{ "folder.png", "folder.png", "folder.png", "folder.png", "folder.png", "exit.png", "back.png", null, null },
		{ "cmd.png", "cmd.png", "cmd.png", "cmd.png", "cmd.png", "cmd.png", "cmd.png", "back.png", "back.png" },
		{ "cmd.png", "cmd.png", "cmd.png", "cmd.png", "cmd.png", "cmd.png", "cmd.png", "back.png", "back.png" },
		{ "cmd.png", "cmd.png", "cmd.png", "on.png", "on.png", "on.png", "on.png", "back.png", "back.png" },
		{ "cmd.png", "cmd.png", "cmd.png", "cmd.png", "back.png", "back.png", null, null, null },
		{ "cmd.png", "cmd.png", "cmd.png", "cmd.png", "back.png", "back.png", null, null, null }
	};
	public static String[][] disabledIconNames = {
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, "off.png", "off.png", "off.png", "off.png", null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null }
	};
	public static String[][] disabledLabels = {
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, "North", "2D", "Window", "Dark", null, null },
		{ null, null, null, null, null, null, null, null, null },
		{ null, null, null, null, null, null, null, null, null }
	};
	public static String[][] enabledLabels = {
		{ "Navigate", "Notes", "View", "Mode", "Setup", "Exit", "Map", null, null },
		{ "Street", "Recent", "GPX", "Near", "At dest", "In city", "Report", "Back", "Map" },
		{ "Note", "Rating", "Bug", "Camera", "Photo", "Track", "Upload", "Back", "Map" },
		{ "Browse", "POIs", "Display", "Rotate", "3D", "Full", "Light", "Back", "Map" },
		{ "Car", "Bike", "Foot", "Hybrid", "Back", "Map", null, null, null },
		{ "GPS", "Files", "Volume", "Logging", "Back", "Map", null, null, null }
	};
	/**
	 * Percent rectangles on a 3x3 grid: columns 4-32, 36-64 and 68-96, and rows the same, leaving
	 * 4% gaps. Unused slots are all zero.
	 */
	public static int[][] itemLeft = {
		{ 4, 36, 68, 4, 36, 68, 4, 0, 0 },
		{ 4, 36, 68, 4, 36, 68, 4, 36, 68 },
		{ 4, 36, 68, 4, 36, 68, 4, 36, 68 },
		{ 4, 36, 68, 4, 36, 68, 4, 36, 68 },
		{ 4, 36, 68, 4, 36, 68, 0, 0, 0 },
		{ 4, 36, 68, 4, 36, 68, 0, 0, 0 }
	};
	public static int[][] itemTop = {
		{ 4, 4, 4, 36, 36, 36, 68, 0, 0 },
		{ 4, 4, 4, 36, 36, 36, 68, 68, 68 },
		{ 4, 4, 4, 36, 36, 36, 68, 68, 68 },
		{ 4, 4, 4, 36, 36, 36, 68, 68, 68 },
		{ 4, 4, 4, 36, 36, 36, 0, 0, 0 },
		{ 4, 4, 4, 36, 36, 36, 0, 0, 0 }
	};
	public static int[][] itemRight = {
		{ 32, 64, 96, 32, 64, 96, 32, 0, 0 },
		{ 32, 64, 96, 32, 64, 96, 32, 64, 96 },
		{ 32, 64, 96, 32, 64, 96, 32, 64, 96 },
		{ 32, 64, 96, 32, 64, 96, 32, 64, 96 },
		{ 32, 64, 96, 32, 64, 96, 0, 0, 0 },
		{ 32, 64, 96, 32, 64, 96, 0, 0, 0 }
	};
	public static int[][] itemBottom = {
		{ 32, 32, 32, 64, 64, 64, 96, 0, 0 },
		{ 32, 32, 32, 64, 64, 64, 96, 96, 96 },
		{ 32, 32, 32, 64, 64, 64, 96, 96, 96 },
		{ 32, 32, 32, 64, 64, 64, 96, 96, 96 },
		{ 32, 32, 32, 64, 64, 64, 0, 0, 0 },
		{ 32, 32, 32, 64, 64, 64, 0, 0, 0 }
	};

	/** POI tables, from the map's POIConfig */
	public static int groupCount;
	public static String[] groupNames;
	public static int typeCount;
	public static String[] typeNames;
	public static int[] typeGroups;
	public static String[] poiNames;
	public static String[] iconNames;
	public static int[] iconIndex;
	public static String[] altIconNames;

	/** road class tables */
	public static int[] routeColors = new int[48];
	public static int[] routeOutlineColors = new int[48];
	public static int[] routeWidths = new int[48];
	public static int[] routeMinZoom = new int[48];
	public static boolean[] routeDashed = new boolean[48];
	public static boolean[] routeNoOutline = new boolean[48];
	public static boolean[] areaClasses = new boolean[48];
	public static int[] bucketByRoadClass = new int[48];
	public static int[] roadClassThresholds = new int[48];
	public static int[] roadWeights = new int[48];
	public static boolean[] noTurnClasses = new boolean[48];
	public static short[] classWeights = new short[48];
	public static int[] maxSpeeds = new int[48];
	public static int[] unitFactors = new int[48];
	/** per travel mode, per road class: >0 = usable */
	public static int[][] roadAllowed = new int[3][48];
	public static int[][] accessTable = new int[3][48];
	/** routing costs */
	public static int[] classCosts = new int[48];
	public static int[][] classFactors = new int[3][48];
	/** per travel mode: car heuristic scale, bike and foot speed in km/h */
	public static int[] modeFactors = { 4, 15, 5 };
	/** per travel mode: one-way streets may be used both ways (foot) */
	public static boolean[] ignoreRestrictions = { false, false, true };

	static {
		// every class usable; car cost = metres, bike/foot cost = metres * km/h / 4
		for (int c = 0; c < 48; c++) {
			classCosts[c] = 16;
			classFactors[0][c] = 16;
			classFactors[1][c] = 64;
			classFactors[2][c] = 64;
			// car speed per road class in km/h (route time)
			unitFactors[c] = 50;
			// map drawing: classes 0-2 main roads (on top, wider), the others streets
			routeColors[c] = c < 2 ? 0xF08040 : c == 2 ? 0xF0E060 : 0xFFFFFF;
			routeOutlineColors[c] = 0x606060;
			routeWidths[c] = 1;
			// A weight of 14 for classes 0 to 2 and 9 for the rest.
			classWeights[c] = (short) (c < 3 ? 14 : 9);
			// Classes 0, 1 and 2 get 90, 80 and 70; every other class gets 50.
			maxSpeeds[c] = c < 3 ? 90 - 10 * c : 50;
			// Classes 0 to 8 map to buckets 9 down to 1; class 9 and above map to bucket 0.
			bucketByRoadClass[c] = c < 9 ? 9 - c : 0;
			roadWeights[c] = 1;
			for (int m = 0; m < 3; m++) {
				roadAllowed[m][c] = 1;
				accessTable[m][c] = 1;
			}
		}
	}

	/** raster map views */
	public static String overlayLabels = "";

	private static final String STORE = "OSMN";

	/** The map data folder: the chosen map under "<mapPath>s/", else mapPath */
	public static String getIndexFile() {
		// For example, mapPath "/Map" with mapName "Belgium" gives "/Maps/Belgium". An empty name
		// gives mapPath itself.
		if (mapName == null || mapName.length() == 0)
			return mapPath;
		return mapPath + "s/" + mapName;
	}

	/** Folder of the voice prompts, ending in "/" */
	public static String getVoiceDirectory() {
		// For example, "/Voice" with voiceName "nl" gives "/Voices/nl/", and with no name
		// "/Voice/".
		if (voiceName == null || voiceName.length() == 0)
			return voicePath + "/";
		return voicePath + "s/" + voiceName + "/";
	}

	public static String getSkinPath() {
		return rootPath + "Skins/" + skinName;
	}

	public static String getAtlasRoot() {
		// Ends in "/", unlike getMapSource and getOverlaySource.
		return "file:" + rootPath + "Atlas/";
	}

	/** the raster maps' folder as a file: URL (FileConnection); it holds <atlas name>-<zoom>/ */
	public static String getMapSource() {
		return "file:" + rootPath + "Atlas";
	}

	public static String getOverlaySource() {
		return "file:" + rootPath + "Atlas";
	}

	public static String getZoomOutAtlasName() {
		return zoomOutAtlasName;
	}

	/** POI names wanted on the map */
	public static boolean namesEnabled() {
		// Bit 2 lies in the rightmost hex digit of settingsFlags (2 / 4 = 0).
		return CacheFiles.isFlagSet(settingsFlags, 2);
	}

	/** Remembers a chosen city at the head of the recent cities */
	public static void setCityId(int id) {
		int i = 0;
		// Looks for id among the first cityCount - 1 entries. If it is absent, i stops on the last
		// slot, so the oldest city drops out. For example, {7,3,5,-1,-1} with 5 becomes
		// {5,7,3,-1,-1}, and {1,2,3,4,5} with 9 becomes {9,1,2,3,4}.
		while (i < cityCount - 1 && cityIds[i] != id)
			i++;
		for (; i > 0; i--)
			cityIds[i] = cityIds[i - 1];
		cityIds[0] = id;
	}

	/** Derives the paths that depend on rootPath */
	public static void applyPaths() {
		// For example, "//localhost/a/" becomes "//localhost/a"; a rootPath without a trailing "/"
		// is kept whole.
		skinRoot = rootPath.endsWith("/") ? rootPath.substring(0, rootPath.length() - 1) : rootPath;
	}

	/** True if the directory does not exist */
	public static boolean isDirectoryMissing(String path) {
		try {
			// Any failure to open or query counts as missing, so a folder that cannot be read
			// looks the same as one that does not exist.
			FileConnection fc = (FileConnection) Connector.open("file:" + path + "/", Connector.READ);
			boolean missing = !fc.exists();
			fc.close();
			return missing;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Parses the map's POIConfig: UTF-8 text, one table entry a line, fields
	 * separated by ";", lines starting with "#" ignored:
	 *   group;<group id>;<name>
	 *   type;<type id>;<group id>;<name>;<icon file>;<alt icon index>
	 *   alticon;<alt icon index>;<icon file>
	 * Ids index the tables; each count is the highest id + 1.
	 */
	public static void loadConfig(byte[] data) {
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (Exception e) {
			text = new String(data);
		}
		// Starts at 1 so altIconNames always has at least one slot, even without alticon lines.
		int alts = 1;
		groupCount = 0;
		typeCount = 0;
		// Pass 0 only finds the highest id of each kind to size the tables; pass 1 fills them.
		// Reading twice lets ids appear in any order.
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) {
				groupNames = new String[groupCount];
				typeNames = new String[typeCount];
				typeGroups = new int[typeCount];
				iconNames = new String[typeCount];
				iconIndex = new int[typeCount];
				altIconNames = new String[alts];
				// poiNames is the same array as typeNames, so a change through either shows in
				// both.
				poiNames = typeNames;
			}
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				// The added ';' lets the last field be cut like the others. A line with no ';' of
				// its own, blank lines included, is skipped below.
				String line = text.substring(start, end).trim() + ";";
				start = end + 1;
				if (line.startsWith("#") || line.indexOf(';') == line.length() - 1)
					continue;
				// Fields past the sixth are ignored; fields a line lacks stay null.
				String[] f = new String[6];
				for (int i = 0, p = 0, q; i < 6 && (q = line.indexOf(';', p)) >= 0; i++, p = q + 1)
					f[i] = line.substring(p, q).trim();
				// Every kept line needs a numeric second field; otherwise parseInt throws and
				// loadConfig stops.
				int id = Integer.parseInt(f[1]);
				if (f[0].equals("group")) {
					if (pass == 0)
						groupCount = Math.max(groupCount, id + 1);
					else
						groupNames[id] = f[2];
				} else if (f[0].equals("type")) {
					if (pass == 0)
						typeCount = Math.max(typeCount, id + 1);
					else {
						typeGroups[id] = Integer.parseInt(f[2]);
						typeNames[id] = f[3];
						iconNames[id] = f[4];
						// An empty or missing alt icon index becomes 0.
						iconIndex[id] = f[5] == null || f[5].length() == 0 ? 0 : Integer.parseInt(f[5]);
					}
				} else if (f[0].equals("alticon")) {
					if (pass == 0)
						alts = Math.max(alts, id + 1);
					else
						altIconNames[id] = f[2];
				}
			}
		}
	}

	/** Loads the settings kept in the record store */
	public static void load() {
		Hashtable s = new Hashtable();
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// A new store gets record 1 (empty settings) and record 2 (the upload queue), so both
			// record ids exist from the start.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(null, 0, 0);
				rs.addRecord(new byte[2], 0, 2);
			}
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			// getRecord returns null for the empty record 1 of a new store, which is read as no
			// settings.
			String text = data == null ? "" : new String(data, "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				// The '=' may belong to a later line, so it counts only when it lies before this
				// line's end. A line starting with '=' is skipped, and only the first '=' splits,
				// so a value may contain '='.
				int eq = text.indexOf('=', start);
				if (eq > start && eq < end) {
					Setting setting = new Setting();
					setting.name = text.substring(start, eq);
					setting.value = unescape(text.substring(eq + 1, end));
					s.put(setting.name, setting);
				}
				start = end + 1;
			}
		} catch (Exception e) {
			System.out.println("Settings not loaded: " + e);
		}
		// Each setting is taken only if its name was read; otherwise the field keeps its value.
		// Names not listed here are ignored.
		settingsFlags = text(s, "settingsFlags", settingsFlags);
		poiTypes = text(s, "poiTypes", poiTypes);
		customPoiTypes = text(s, "customPoiTypes", customPoiTypes);
		gpsType = number(s, "gpsType", gpsType);
		commSettings = text(s, "commSettings", commSettings);
		btAddress = text(s, "btAddress", btAddress);
		btName = text(s, "btName", btName);
		btPort = number(s, "btPort", btPort);
		btKeepAlive = flag(s, "btKeepAlive", btKeepAlive);
		centerX = number(s, "centerX", centerX);
		centerY = number(s, "centerY", centerY);
		routeMode = number(s, "routeMode", routeMode);
		rotateMap = flag(s, "rotateMap", rotateMap);
		map3D = flag(s, "map3D", map3D);
		fullScreen = flag(s, "fullScreen", fullScreen);
		backlight = flag(s, "backlight", backlight);
		savedDestinations = text(s, "savedDestinations", savedDestinations);
		for (int i = 0; i < cityCount; i++)
			cityIds[i] = number(s, "city" + i, cityIds[i]);
		snapshotEncoding = text(s, "snapshotEncoding", snapshotEncoding);
		detailAtlasName = text(s, "detailAtlasName", detailAtlasName);
		zoomOutAtlasName = text(s, "zoomOutAtlasName", zoomOutAtlasName);
		mapName = text(s, "mapName", mapName);
		voiceName = text(s, "voiceName", voiceName);
		skinName = text(s, "skinName", skinName);
		rootPath = text(s, "rootPath", rootPath);
		mapPath = text(s, "mapPath", mapPath);
		voicePath = text(s, "voicePath", voicePath);
		logRootPath = text(s, "logRootPath", logRootPath);
		gpsTrace = flag(s, "gpsTrace", gpsTrace);
		fileIoTrace = flag(s, "fileIoTrace", fileIoTrace);
		calculationTrace = flag(s, "calculationTrace", calculationTrace);
		networkTrace = flag(s, "networkTrace", networkTrace);
		voiceVolume = number(s, "voiceVolume", voiceVolume);
		userId = text(s, "userId", userId);
		password = text(s, "password", password);
		syncInterval = number(s, "syncInterval", syncInterval);
		gpsInterval = number(s, "gpsInterval", gpsInterval);
		// Must run after rootPath has been read.
		applyPaths();
	}

	/** Keeps the settings in the record store */
	public static void save() {
		// Replaces record 1 as a whole with every setting below. The names must match those read
		// in load. Other fields, such as the debug switches, are not kept across runs.
		StringBuffer b = new StringBuffer();
		put(b, "settingsFlags", settingsFlags);
		put(b, "poiTypes", poiTypes);
		put(b, "customPoiTypes", customPoiTypes);
		put(b, "gpsType", "" + gpsType);
		put(b, "commSettings", commSettings);
		put(b, "btAddress", btAddress);
		put(b, "btName", btName);
		put(b, "btPort", "" + btPort);
		put(b, "btKeepAlive", "" + btKeepAlive);
		put(b, "centerX", "" + centerX);
		put(b, "centerY", "" + centerY);
		put(b, "routeMode", "" + routeMode);
		put(b, "rotateMap", "" + rotateMap);
		put(b, "map3D", "" + map3D);
		put(b, "fullScreen", "" + fullScreen);
		put(b, "backlight", "" + backlight);
		put(b, "savedDestinations", savedDestinations);
		for (int i = 0; i < cityCount; i++)
			put(b, "city" + i, "" + cityIds[i]);
		put(b, "snapshotEncoding", snapshotEncoding);
		put(b, "detailAtlasName", detailAtlasName);
		put(b, "zoomOutAtlasName", zoomOutAtlasName);
		put(b, "mapName", mapName);
		put(b, "voiceName", voiceName);
		put(b, "skinName", skinName);
		put(b, "rootPath", rootPath);
		put(b, "mapPath", mapPath);
		put(b, "voicePath", voicePath);
		put(b, "logRootPath", logRootPath);
		put(b, "gpsTrace", "" + gpsTrace);
		put(b, "fileIoTrace", "" + fileIoTrace);
		put(b, "calculationTrace", "" + calculationTrace);
		put(b, "networkTrace", "" + networkTrace);
		put(b, "voiceVolume", "" + voiceVolume);
		put(b, "userId", userId);
		put(b, "password", password);
		put(b, "syncInterval", "" + syncInterval);
		put(b, "gpsInterval", "" + gpsInterval);
		RecordStore rs = null;
		try {
			byte[] data = b.toString().getBytes("UTF-8");
			rs = RecordStore.openRecordStore(STORE, true);
			// Pads the store to two records, so that setRecord(1) has a target and record 2 exists
			// for the upload queue.
			while (rs.getNumRecords() < 2)
				rs.addRecord(new byte[2], 0, 2);
			rs.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			System.out.println("Settings not saved: " + e);
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Escapes newline as \n and backslash as \\, so each setting stays on one line; "a\nb" is
	 * written as a\nb in text. A null value is written as empty.
	 */
	private static void put(StringBuffer b, String name, String value) {
		b.append(name).append('=');
		for (int i = 0; value != null && i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\n')
				b.append("\\n");
			else if (c == '\\')
				b.append("\\\\");
			else
				b.append(c);
		}
		b.append('\n');
	}

	private static String unescape(String value) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
				c = value.charAt(++i) == 'n' ? '\n' : '\\';
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * text, number and flag return the default when the name was not read, so a missing setting
	 * never changes a field.
	 */
	private static String text(Hashtable s, String name, String value) {
		Setting setting = (Setting) s.get(name);
		return setting == null ? value : setting.getStringValue();
	}

	private static int number(Hashtable s, String name, int value) {
		Setting setting = (Setting) s.get(name);
		return setting == null ? value : setting.getIntValue();
	}

	private static boolean flag(Hashtable s, String name, boolean value) {
		Setting setting = (Setting) s.get(name);
		return setting == null ? value : setting.getBooleanValue();
	}
}
