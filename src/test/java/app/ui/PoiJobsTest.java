package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.gps.track.MapPoint;
import app.gps.track.MapProjection;
import app.gps.track.TestMap;
import app.gps.track.PoiRecord;
import wt.Phone;

/** Jobs 30-34: city and street search, POI search, details, bulk download and the map's POI filter, on the phone with a local web server. */
public class PoiJobsTest {

	public static class TestMidlet extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean b) {}
	}

	/** stands for the map and the menu under the POI screens */
	static class Idle implements Screen {
		public void init(Display d, NavigationController c) {}
		public void dismiss() {}
		public void run() {}
	}

	static File root, map;
	static HttpServer server;
	static String web;
	static Display display;
	/** holds the image answers until counted down */
	static volatile CountDownLatch imageHeld = new CountDownLatch(0);
	NavigationController nc;

	@BeforeClass
	public static void startPhoneAndServer() throws Exception {
		root = Phone.start();
		map = new File(root, "c/WT/Map");
		MapProjection.setOrigin(TestMap.X0, TestMap.Y0, 100);
		// Port 0 lets the system pick a free port; the real one is read back just below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", PoiJobsTest::serve);
		server.start();
		web = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before TestMap.write, so the map it writes refers to this server; bulk downloads
		// land under its host and port.
		TestMap.webRoot = web + "/";
		TestMap.write(map);
		// A MIDlet that is never started, used only to get a Display.
		display = Display.getDisplay(new TestMidlet());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	static void serve(HttpExchange x) throws java.io.IOException {
		String path = x.getRequestURI().getPath();
		byte[] body = new byte[0];
		int code = 200;
		if (path.endsWith(".html")) {
			// a relative redirect
			x.getResponseHeaders().add("Location", "/wiki/" + path.substring(1, path.length() - 5));
			code = 302;
			body = null;
		} else if (path.startsWith("/wiki/")) {
			// The script in the head must not reach the rendered text; the link outside the
			// paragraph must not reach the link list.
			body = ("<html><head><script>var s = 'hidden';</script></head><body>"
					+ "<h1>" + (path.equals("/wiki/Gent") ? "Gent" : "Pizzeria Roma") + "</h1><p>Pizza in <a href=\"/wiki/Gent\">Gent</a>.</p>"
					+ "<a href=\"/wiki/Main_Page\">Main page</a></body></html>").getBytes("UTF-8");
		} else if (path.endsWith(".png")) {
			try {
				// Holds the answer while a test keeps the latch up, for at most 10 s; an interrupt
				// only ends the wait.
				imageHeld.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
			body = png.toByteArray();
		} else {
			code = 404;
		}
		// A length of -1 sends no body. The 404 gives 0, which sends a chunked body that the close
		// leaves empty.
		x.sendResponseHeaders(code, body == null ? -1 : body.length);
		OutputStream out = x.getResponseBody();
		if (body != null)
			out.write(body);
		out.close();
	}

	@Before
	public void freshController() throws Exception {
		nc = new NavigationController(new Idle());
		// the menu the commands come from
		nc.screenStack.push(new Idle());
		nc.display = display;
		AppConfig.rootPath = "//localhost/c/WT/";
		AppConfig.mapPath = "//localhost/c/WT/Map";
		AppConfig.mapName = "";
		AppConfig.settingsFlags = "4";
		// Each test starts with an empty POI cache; the bulk tests count the files that appear in
		// it.
		deleteAll(new File(map, "POICache"));
		app.util.CacheFiles.loadConfig();
	}

	/** Job 30: a city by name prefix, then a street of it; the city is among the recent ones next time */
	@Test
	public void cityPickAndStreetSearch() throws Exception {
		AppConfig.cityIds = new int[] { -1, -1, -1, -1, -1 };
		nc.currentScreen = new Idle();
		onEventThread(() -> nc.handleCommand("navigate_to"));
		Form form = shown(CityPicker.class);
		((TextField) form.get(0)).setString("gent");
		act("Ok");
		ChoiceGroup cities = (ChoiceGroup) form.get(1);
		// Index 0 is not a city, so two cities mean a size of 3; up to 5 s.
		for (int i = 0; i < 100 && cities.size() < 3; i++)
			Thread.sleep(50);
		assertEquals("Gent", cities.getString(1));
		assertEquals("Gentbrugge", cities.getString(2));
		cities.setSelectedIndex(1, true);
		final CityPicker picker = (CityPicker) nc.currentScreen;
		onEventThread(() -> picker.itemStateChanged(cities));
		// The picked city becomes the first recent city.
		assertEquals(TestMap.GENT, AppConfig.cityIds[0]);

		Form streets = shown(StreetSearchForm.class);
		((TextField) streets.get(0)).setString("ve");
		act("Ok");
		ChoiceGroup found = (ChoiceGroup) streets.get(1);
		for (int i = 0; i < 100 && found.size() < 2; i++)
			Thread.sleep(50);
		assertEquals(2, found.size());
		assertEquals("Veldstraat", found.getString(1));
		assertEquals("VELDSTRAAT", ((TextField) streets.get(0)).getString());

		CityPicker again = new CityPicker();
		nc.currentScreen = again;
		again.init(display, nc);
		display.callSerially(again);
		ChoiceGroup recent = (ChoiceGroup) shown(CityPicker.class).get(1);
		// Entry 0 plus the one recent city, Gent.
		assertEquals(2, recent.size());
		assertEquals("Gent", recent.getString(1));
	}

	/** Job 31: POIcu -> groups -> types -> the nearest first, then the name filter of Search More */
	@Test
	public void poiSearchListsNearestFirstAndFiltersByName() throws Exception {
		// The search sorts by distance from this position.
		nc.lastPosition = origin();
		onEventThread(() -> nc.handleCommand("POIcu"));
		Form groups = shown(PoiGroupScreen.class);
		((ChoiceGroup) groups.get(0)).setSelectedIndex(0, true);
		((ChoiceGroup) groups.get(0)).setSelectedIndex(1, true);
		act("Ok");
		Form types = shown(PoiTypeScreen.class);
		ChoiceGroup typeChoice = (ChoiceGroup) types.get(0);
		assertEquals(2, typeChoice.size());
		typeChoice.setSelectedIndex(0, true);
		typeChoice.setSelectedIndex(1, true);
		act("Ok");
		Form search = shown(PoiSearchScreen.class);
		ChoiceGroup results = (ChoiceGroup) search.get(1);
		assertEquals(3, results.size());
		assertTrue(results.getString(0).startsWith("Pizzeria Roma"));
		assertTrue(results.getString(1).startsWith("Hotel Gent"));
		assertTrue(results.getString(2).startsWith("Frituur Jozef"));
		((TextField) search.get(0)).setString("fr");
		act("Search More");
		assertEquals(1, results.size());
		assertTrue(results.getString(0).startsWith("Frituur Jozef"));
	}

	/** Job 32: Detail shows the fields; Download Text follows the redirect and shows the text and links; Download Image */
	@Test
	public void detailDownloadsArticleAndImage() throws Exception {
		// "28" is the flags Select All saves for both types in poiGroupAndTypeScreensShownAgain.
		Form search = openSearch("28");
		((ChoiceGroup) search.get(1)).setSelectedIndex(0, true);
		act("Detail");
		Form detail = shown(PoiDetailScreen.class);
		assertEquals("Food and drink", ((StringItem) detail.get(0)).getText());
		assertEquals("Restaurant", ((StringItem) detail.get(1)).getText());
		assertEquals("Pizzeria Roma", ((StringItem) detail.get(2)).getText());
		act("Download Image");
		for (int i = 0; i < 100 && !(detail.get(detail.size() - 1) instanceof ImageItem); i++)
			Thread.sleep(50);
		assertTrue(detail.get(detail.size() - 1) instanceof ImageItem);
		act("Download Text");
		Form page = shown(MessageScreen.class);
		StringItem body = (StringItem) page.get(0);
		for (int i = 0; i < 100 && !body.getText().contains("Pizza in"); i++)
			Thread.sleep(50);
		// Heading, blank line, paragraph: the script and the Main page link outside the paragraph
		// are left out.
		assertEquals("Pizzeria Roma\n\nPizza in Gent.\n\n", body.getText());
		act("Links");
		ChoiceGroup links = (ChoiceGroup) page.get(page.size() - 1);
		assertEquals(1, links.size());
		assertEquals("Gent", links.getString(0));
		links.setSelectedIndex(0, true);
		act("Open Link");
		// Open Link shows the new page in the same StringItem.
		assertEquals(body, shown(MessageScreen.class).get(0));
		for (int i = 0; i < 100 && !body.getText().startsWith("Gent"); i++)
			Thread.sleep(50);
		assertEquals("Gent\n\nPizza in Gent.\n\n", body.getText());
	}

	/** Job 33: Bulk Download fetches the articles and images of the POIs in the radius */
	@Test
	public void bulkDownloadFillsTheCache() throws Exception {
		openSearch("28");
		act("Bulk Download");
		Form form = shown(PoiDownloadForm.class);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
		act("Download");
		TextField status = (TextField) form.get(3);
		for (int i = 0; i < 100 && !status.getString().equals("Done !"); i++)
			Thread.sleep(50);
		assertEquals("Done !", status.getString());
		File host = new File(map, "POICache/" + web.substring(7));
		// More than 100 bytes means the article itself was saved, not an empty file.
		assertTrue(new File(host, "pizzeria.html").length() > 100);
		assertTrue(new File(host, "hotel.html").length() > 100);
		assertTrue(new File(host, "frituur.png").length() > 0);
	}

	/** Job 34: poidetails -> groups and types (a TomTom file) kept -> the POI loader reads the map's and the file's POIs */
	@Test
	public void displayFilterSavesTypesAndLoaderReadsPois() throws Exception {
		MapPoint o = origin();
		// a TomTom record (lon, lat in 1e-5 degrees) 300 grid units east of the origin
		double lon = (o.x + 300) * 360.0 / (1 << 26) - 180, lat = o.y * 180.0 / (1 << 26) - 90;
		ByteArrayOutputStream ov2 = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(ov2);
		// Record type 2; the length below counts the whole record: 1 + 4 + 4 + 4 = 13 bytes of
		// header plus the 5 of "Spot\0" gives 18.
		out.writeByte(2);
		// reverseBytes because DataOutputStream writes big-endian and the file's integers are
		// little-endian.
		out.writeInt(Integer.reverseBytes(13 + 5));
		out.writeInt(Integer.reverseBytes((int) Math.round(lon * 100000)));
		out.writeInt(Integer.reverseBytes((int) Math.round(lat * 100000)));
		out.write("Spot\0".getBytes("UTF-8"));
		new File(root, "c/WT/TTPOI").mkdirs();
		Files.write(new File(root, "c/WT/TTPOI/spots.ov2").toPath(), ov2.toByteArray());

		onEventThread(() -> nc.handleCommand("poidetails"));
		Form groups = shown(PoiGroupScreen.class);
		((ChoiceGroup) groups.get(0)).setSelectedIndex(2, true);
		act("Ok");
		Form types = shown(PoiTypeScreen.class);
		ChoiceGroup typeChoice = (ChoiceGroup) types.get(0);
		assertEquals("spots.ov2", typeChoice.getString(0));
		typeChoice.setSelectedIndex(0, true);
		act("Ok");
		assertEquals("1", AppConfig.poiTypes);
		assertEquals("spots.ov2;", AppConfig.customPoiTypes);

		nc.poiLoader.load(o);
		// The map's three POIs plus the one from the file.
		assertEquals(3 + 1, nc.poiLoader.count);
		// a reload (filter changed) replaces the records
		nc.poiLoader.reset();
		nc.poiLoader.load(o);
		assertEquals(3 + 1, nc.poiLoader.count);
		PoiRecord hotel = nc.poiLoader.getRecord(2, true);
		assertEquals("Hotel Gent", hotel.name);
		assertEquals(TestMap.HOTEL, hotel.category);
		assertEquals(TestMap.Y0 + 2300, hotel.y);
		PoiRecord spot = nc.poiLoader.getRecord(3, true);
		assertEquals("Spot", spot.name);
		assertEquals(0, spot.category);
		// One 1e-5° step is about 1.9 grid units of longitude (2^26 / 360 × 1e-5) and 3.7 of
		// latitude, so 10 covers the rounding.
		assertTrue(Math.abs(spot.x - (o.x + 300)) < 10 && Math.abs(spot.y - o.y) < 10);
	}

	static MapPoint origin() {
		return new MapPoint(TestMap.X0 + 1700, TestMap.Y0 + 2000, (byte) 0);
	}

	/** Opens the POI search around the origin like advanceFlow does */
	Form openSearch(String types) throws Exception {
		PoiSearchScreen search = new PoiSearchScreen();
		search.typeFlags = types;
		search.origin = origin();
		nc.currentScreen = search;
		nc.screenStack.push(search);
		search.init(display, nc);
		display.callSerially(search);
		return shown(PoiSearchScreen.class);
	}

	/** Waits for the controller's current screen, of that class, to show its form */
	Form shown(Class screen) throws Exception {
		for (int i = 0; i < 100; i++) {
			Object current = nc.currentScreen;
			if (screen.isInstance(current)) {
				// Looked up on the given class, so the form field must be declared there, not in a
				// superclass.
				Field f = screen.getDeclaredField("form");
				f.setAccessible(true);
				Object form = f.get(current);
				if (form != null && form == display.getCurrent())
					return (Form) form;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(screen.getName() + " not shown");
	}

	void act(String label) throws Exception {
		Phone.act(display, nc.currentScreen, label);
	}

	static void onEventThread(Runnable r) throws Exception {
		Phone.onEventThread(display, r);
	}

	static void deleteAll(File f) {
		// Children are deleted first, because a directory must be empty to be deleted; a missing
		// folder gives null and its delete just fails.
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				deleteAll(c);
		f.delete();
	}

	/** Job 32: a page that leaves a paragraph open; the page its link opens starts afresh (the menu outside its paragraphs not shown) */
	@Test
	public void linkedPageIsRenderedAfresh() throws Exception {
		Form page = cachedPage("A", "<p>Pizza in <a href=\"/wiki/Gent\">Gent</a>.");
		page("Gent", "<div>Menu</div><h1>Gent</h1><p>A city.</p>");
		StringItem body = (StringItem) page.get(0);
		assertEquals("Pizza in Gent.", body.getText());
		act("Links");
		act("Open Link");
		assertEquals("Gent\n\nA city.\n\n", body.getText());
	}

	/** Job 32: Links on a page that failed to open, and Open Link on a page without links, keep the page */
	@Test
	public void pageWithoutLinksKeepsItsText() throws Exception {
		Form page = cachedPage("Missing", null);
		MessageScreen screen = (MessageScreen) nc.currentScreen;
		// Links on a page that failed to open must keep the error text.
		screen.commandAction(command("linksCommand"), page);
		assertEquals("Unable to open local file", ((StringItem) page.get(0)).getText());

		page = cachedPage("Plain", "<p>No links here.</p>");
		screen = (MessageScreen) nc.currentScreen;
		screen.commandAction(command("linksCommand"), page);
		screen.commandAction(command("openLinkCommand"), page);
		// Open Link without links leaves the page's URL as it was.
		assertEquals("http://wiki.test/wiki/Plain", screen.url);
	}

	/** Writes the page (if any) to the POI cache as /wiki/name of a site and shows it with the article viewer */
	Form cachedPage(String name, String html) throws Exception {
		if (html != null)
			page(name, html);
		onEventThread(() -> nc.openArticle("http://wiki.test/wiki/" + name, false));
		return shown(MessageScreen.class);
	}

	static void page(String name, String html) throws Exception {
		File wiki = new File(map, "POICache/wiki.test/wiki");
		wiki.mkdirs();
		Files.write(new File(wiki, name).toPath(), html.getBytes("UTF-8"));
	}

	static Command command(String name) throws Exception {
		Field f = MessageScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(null);
	}

	/** Jobs 31 and 34: the group and type screens shown again list each entry once; Ok keeps only what is ticked then */
	@Test
	public void poiGroupAndTypeScreensShownAgain() throws Exception {
		// no TomTom folder: the types are listed all the same, with the error
		deleteAll(new File(root, "c/WT/TTPOI"));
		onEventThread(() -> nc.handleCommand("poidetails"));
		PoiGroupScreen groupScreen = (PoiGroupScreen) nc.currentScreen;
		ChoiceGroup groups = (ChoiceGroup) shown(PoiGroupScreen.class).get(0);
		for (int i = 0; i < 3; i++)
			groups.setSelectedIndex(i, true);
		act("Ok");
		PoiTypeScreen typeScreen = (PoiTypeScreen) nc.currentScreen;
		Form types = shown(PoiTypeScreen.class);
		// Both types are listed though the TomTom folder is missing; the error text is the item
		// after them.
		assertEquals(2, ((ChoiceGroup) types.get(0)).size());
		assertTrue(((StringItem) types.get(1)).getText().startsWith("Exception"));
		act("Select All");
		act("Ok");
		assertEquals("28", AppConfig.poiTypes);

		ChoiceGroup again = (ChoiceGroup) showAgain(typeScreen, 2).get(0);
		assertEquals(2, again.size());
		// Only what is ticked now is kept, so the flags saved differ from the Select All value.
		again.setSelectedIndex(1, true);
		act("Ok");
		assertEquals("20", AppConfig.poiTypes);

		groups = (ChoiceGroup) showAgain(groupScreen, 1).get(0);
		assertEquals(3, groups.size());
		groups.setSelectedIndex(1, true);
		act("Ok");
		// With only the second group ticked, only its type is offered.
		ChoiceGroup hotel = (ChoiceGroup) shown(PoiTypeScreen.class).get(0);
		assertEquals(1, hotel.size());
		assertEquals("Hotel", hotel.getString(0));
	}

	/** Job 31: a name that matches nothing: Detail and Use as Destination do nothing; an empty name lists all again */
	@Test
	public void poiSearchWithNoMatchIgnoresDetailAndDestination() throws Exception {
		Form search = openSearch("28");
		ChoiceGroup results = (ChoiceGroup) search.get(1);
		((TextField) search.get(0)).setString("x");
		act("Search More");
		assertEquals(0, results.size());
		// the step advanceFlow leaves when it shows the search
		step(3, 3);
		act("Detail");
		act("Use as Destination");
		((TextField) search.get(0)).setString("");
		act("Search More");
		assertEquals(3, results.size());
		// Neither command left the search screen.
		assertEquals(search, shown(PoiSearchScreen.class));
	}

	/** Job 32: Download Image leaves the phone's event thread free while the image comes */
	@Test
	public void detailDownloadsImageBesideTheEventThread() throws Exception {
		openSearch("28");
		act("Detail");
		Form detail = shown(PoiDetailScreen.class);
		int items = detail.size();
		// Holds the server's image answer until the finally block.
		imageHeld = new CountDownLatch(1);
		try {
			act("Download Image");
			final boolean[] ran = { false };
			// This runs only if Download Image left the event thread free.
			display.callSerially(() -> ran[0] = true);
			for (int i = 0; i < 40 && !ran[0]; i++)
				Thread.sleep(50);
			assertTrue(ran[0]);
			// Nothing is added while the image is held.
			assertEquals(items, detail.size());
		} finally {
			// Counted down even on failure, so the server thread is not held back for 10 s.
			imageHeld.countDown();
		}
		for (int i = 0; i < 100 && detail.size() == items; i++)
			Thread.sleep(50);
		assertTrue(detail.get(items) instanceof ImageItem);
	}

	/** Job 33: unticked articles are not fetched; ticked, no more than the maximum */
	@Test
	public void bulkDownloadKeepsToTheChoicesAndTheMaximum() throws Exception {
		openSearch("28");
		act("Bulk Download");
		Form form = shown(PoiDownloadForm.class);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		act("Download");
		TextField status = (TextField) form.get(3);
		for (int i = 0; i < 100 && !status.getString().equals("Done !"); i++)
			Thread.sleep(50);
		File host = new File(map, "POICache/" + web.substring(7));
		assertTrue(new File(host, "hotel.png").length() > 0);
		// Only the first choice was ticked, so images came but no articles.
		assertEquals(0, host.list((d, name) -> name.endsWith(".html")).length);

		act("Cancel");
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
		((PoiDownloadForm) nc.currentScreen).maxArticlesField.setString("1");
		act("Download");
		for (int i = 0; i < 100 && !status.getString().equals("Done !"); i++)
			Thread.sleep(50);
		assertEquals(1, host.list((d, name) -> name.endsWith(".html")).length);
	}

	/** Puts the controller at that flow and step, as advanceFlow leaves them */
	void step(int flow, int at) throws Exception {
		nc.flowState = flow;
		Field f = NavigationController.class.getDeclaredField("flowSubState");
		f.setAccessible(true);
		// flowSubState is private, so it is set by reflection.
		f.setInt(nc, at);
	}

	/** Shows that screen again, as goBack shows the one under the top, at that step of the flow */
	Form showAgain(Screen screen, int at) throws Exception {
		// Idle goes under the screen, as the one goBack would leave below it.
		nc.screenStack.push(new Idle());
		nc.screenStack.push(screen);
		nc.currentScreen = screen;
		step(nc.flowState, at);
		// Runs the screen's run() on the event thread, which shows its form again.
		onEventThread(screen);
		return shown(screen.getClass());
	}
}
