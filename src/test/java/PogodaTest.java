/*
 * Drives the Pogoda MIDlet end to end under MicroEmulator's headless host, with a local HttpServer
 * that the app reaches as its HTTP proxy. startForecastSite runs once: it writes a copy of the
 * forecast data plus one extra city line, and registers a handler that records each query, the
 * screen shown mid-fetch and whether startApp returned first, then hands the exchange to
 * ForecastServer. Before each test, startApp launches the MIDlet and waits for the forecast
 * screen. Tests then press commands through press and choose, read screens through current, and
 * check the drawn text through painted. The static requests list, latch and flags are shared
 * between the server's thread and the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of the app, each through the Pogoda MIDlet started by MicroEmulator's headless host
 * against the forecast site's stand-in (stubs/), commands pressed as the phone's soft keys do.
 */
public class PogodaTest {
	static final String MOSCOW = "\u041c\u043e\u0441\u043a\u0432\u0430";
	static final String KAZAN = "\u041a\u0430\u0437\u0430\u043d\u044c";
	static final String CHOOSE_CITY = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0433\u043e\u0440\u043e\u0434";
	static final String REFRESH = "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435";
	static final String TAKE = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c";
	/**
	 * Synchronized because the server's handler thread adds queries while the test thread reads
	 * them.
	 */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	static Displayable shownDuringFetch;
	/**
	 * Volatile because startApp replaces the latch for each test while the handler thread waits on
	 * it.
	 */
	static volatile CountDownLatch started = new CountDownLatch(1);
	static boolean startReturnedBeforeFetch;

	@BeforeClass
	public static void startForecastSite() throws Exception {
		// the site's data, and a code that city.txt does not list
		Path data = Files.createTempFile("forecast", ".txt");
		List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("stubs", "forecast.txt"), StandardCharsets.UTF_8));
		// Code 99999 carries three days of seven fields, the layout ForecastServer.forecast reads
		// at indexes 7*i+1 to 7*i+7, so a fetch for it succeeds although the city list lacks it.
		lines.add("99999  0001 1 2 0 50 \u042e 1  0001 1 2 0 50 \u042e 1  0001 1 2 0 50 \u042e 1");
		Files.write(data, lines, StandardCharsets.UTF_8);
		data.toFile().deleteOnExit();
		final ForecastServer site = new ForecastServer(data);
		// Port 0 lets the system pick a free port, which is read back below for http.proxyPort.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(ForecastServer.PATH, exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			shownDuringFetch = current();
			try {
				// The wait is capped at 2 seconds: if Headless.main only returned after the fetch,
				// the await would time out and the flag would be false.
				startReturnedBeforeFetch = started.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			site.handle(exchange);
		});
		server.start();
		System.setProperty("java.awt.headless", "true");
		// With the proxy set, the app's requests for the forecast site arrive here whatever host
		// they name, and only the path must match ForecastServer.PATH.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Before
	public void startApp() throws Exception {
		// The queries and the latch are reset per test, so each start's handler waits on its own
		// latch.
		requests.clear();
		started = new CountDownLatch(1);
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pogoda"});
		// The latch is counted down only after main returns, so the first fetch's handler blocks
		// until startApp is done.
		started.countDown();
		shown();
	}

	@Test
	public void startShowsTheSplashThenTheSavedDefaultCity() throws Exception {
		assertTrue(shownDuringFetch instanceof FirstScreen);
		// startApp leaves the fetch to its own thread, so the splash can be painted meanwhile
		assertTrue(startReturnedBeforeFetch);
		// Index 1 is the second string the splash draws.
		assertTrue(painted((Canvas) shownDuringFetch).get(1).endsWith("v1.1"));
		// The only request is for 27612, the code shown when nothing else is saved.
		assertEquals(Arrays.asList("city_num=27612"), requests);
		assertEquals(MOSCOW, forecast().resCity);
		assertEquals("27612", saved());
	}

	@Test
	public void forecastScreenShowsEachDayInItsColumn() {
		drawScr screen = forecast();
		SimpleDateFormat dayMonth = new SimpleDateFormat("dd.MM");
		// Day 0 is dated with today's dd.MM by the server, so this holds as long as the date does
		// not change between the fetch and this line.
		assertEquals(dayMonth.format(new Date()), screen.resDay[0]);
		assertArrayEquals(new String[] {"0002", "0003", "0001"}, screen.resSky);
		assertArrayEquals(new String[] {"-3", "-5", "-7"}, screen.resTempDay);
		assertArrayEquals(new String[] {"-8", "-11", "-14"}, screen.resTempNight);
		assertArrayEquals(new String[] {"1", "0", "0"}, screen.resDens);
		assertArrayEquals(new String[] {"85", "80", "75"}, screen.resWater);
		assertArrayEquals(new String[] {"\u0421\u0417", "\u0421", "\u0421\u0412"}, screen.resWindVector);
		assertArrayEquals(new String[] {"4", "3", "2"}, screen.resWindSpeed);
		assertTrue(painted(screen).containsAll(Arrays.asList(MOSCOW.toUpperCase(), "\u0414 -3", "\u041d -8",
				"1 \u043c\u043c", "85%", "4\u043c/c", "\u0421\u0417")));
	}

	@Test
	public void humidityRowIsDroppedAtTheSmallestFontPair() throws Exception {
		drawScr screen = forecast();
		// GrH is private, so it is set by reflection; a height of 110 forces the smallest font
		// pair, where the humidity row is left out.
		Field height = drawScr.class.getDeclaredField("GrH");
		height.setAccessible(true);
		height.setInt(screen, 110);
		List<String> drawn = painted(screen);
		assertFalse(drawn.contains("85%"));
		assertTrue(drawn.contains("4\u043c/c"));
	}

	@Test
	public void chooseCityListsTheCitiesWithTheCurrentOneSelected() throws Exception {
		press(CHOOSE_CITY);
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		// Index 1 is the city that choose(1, ...) picks in the tests below.
		assertEquals(5, list.size());
		assertEquals(KAZAN, list.getString(1));
		assertEquals(MOSCOW, list.getString(list.getSelectedIndex()));
	}

	@Test
	public void takingACityFetchesSavesAndShowsIt() throws Exception {
		choose(1, TAKE);
		// The first request comes from the start and the second from taking the city.
		assertEquals(Arrays.asList("city_num=27612", "city_num=27595"), requests);
		assertEquals(KAZAN, forecast().resCity);
		assertEquals("-6", forecast().resTempDay[0]);
		assertEquals("27595", saved());
	}

	@Test
	public void cancelShowsTheForecastReadBeforeWithoutFetching() throws Exception {
		// Pressing the list's other command must show the forecast without a new request, so only
		// the start's request stays.
		choose(1, "\u041e\u0442\u043c\u0435\u043d\u0430");
		assertEquals(1, requests.size());
		assertEquals(MOSCOW, forecast().resCity);
		assertEquals("85", forecast().resWater[0]);
	}

	@Test
	public void theNextStartOpensOnTheChosenCity() throws Exception {
		choose(1, TAKE);
		restart();
		// Requests are not cleared by restart, so index 2 is the fetch made by the second start.
		assertEquals("city_num=27595", requests.get(2));
		assertEquals(KAZAN, forecast().resCity);
	}

	@Test
	public void refreshFetchesTheCurrentCityAnewAndShowsIt() throws Exception {
		drawScr before = forecast();
		press(REFRESH);
		assertEquals(Arrays.asList("city_num=27612", "city_num=27612"), requests);
		assertNotSame(before, forecast());
		assertEquals(MOSCOW, forecast().resCity);
		// with no network the city is shown over an empty table
		String port = System.getProperty("http.proxyPort");
		// With the proxy port at 1 the fetch cannot reach the server; the finally block restores
		// the port so later steps and tests still get answers.
		System.setProperty("http.proxyPort", "1");
		try {
			press(REFRESH);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(MOSCOW, forecast().resCity);
		assertEquals("", forecast().resTempDay[0]);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		press("\u0412\u044b\u0445\u043e\u0434");
		// After exit, the emulator's current MIDlet is no longer a Pogoda.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Pogoda);
	}

	@Test
	public void pauseEndsTheMIDletAndTheNextStartBeginsAnew() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Pogoda);
		restart();
		// Two requests mean the start after pause fetched again rather than reusing the screen.
		assertEquals(2, requests.size());
		assertEquals(MOSCOW, forecast().resCity);
	}

	@Test
	public void aSavedCodeMissingFromTheListShowsAndSelectsTheFirstCity() throws Exception {
		// The store is rebuilt so that record 1 holds 99999, the code the next start reads.
		RecordStore.deleteRecordStore("PogodaData");
		RecordStore store = RecordStore.openRecordStore("PogodaData", true);
		store.addRecord("99999".getBytes(), 0, 5);
		store.closeRecordStore();
		restart();
		// Index 0 is startApp's fetch, so index 1 is the restart's fetch for the saved code.
		assertEquals("city_num=99999", requests.get(1));
		assertEquals("\u0415\u043a\u0430\u0442\u0435\u0440\u0438\u043d\u0431\u0443\u0440\u0433", forecast().resCity);
		press(CHOOSE_CITY);
		assertEquals(0, ((javax.microedition.lcdui.List) current()).getSelectedIndex());
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The current screen, once the host has shown all that the app has set. */
	static Displayable current() {
		// A task queued on Display's private eventDispatcher runs after the events already queued,
		// so once it counts down, earlier screen changes have been applied.
		final CountDownLatch shown = new CountDownLatch(1);
		try {
			Field events = Display.class.getDeclaredField("eventDispatcher");
			events.setAccessible(true);
			((EventDispatcher) events.get(display().getDisplay())).put(shown::countDown);
			// The wait is capped at 5 seconds, after which the screen current at that moment is
			// returned.
			shown.await(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return display().getCurrent();
	}

	static drawScr forecast() {
		return (drawScr) current();
	}

	static void restart() throws InterruptedException {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		shown();
	}

	/** Waits until the app has gone from its splash to the forecast screen. */
	static void shown() throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, and returns quietly on timeout; a later cast to
		// drawScr then fails.
		for (int i = 0; i < 100 && !(current() instanceof drawScr); i++)
			Thread.sleep(50);
	}

	static String saved() throws Exception {
		RecordStore store = RecordStore.openRecordStore("PogodaData", false);
		// Record 1 is the first record added to the store.
		String code = new String(store.getRecord(1));
		store.closeRecordStore();
		return code;
	}

	/** Presses the command of that label on the current screen, as its soft key does. */
	static void press(String label) throws Exception {
		Displayable current = current();
		// getCommands is not public, so it is called through reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(current))
			if (((Command) command).getLabel().equals(label)) {
				// commandAction on the DisplayAccess hands the command to the screen's listener,
				// as a soft key press does.
				display().commandAction((Command) command, current);
				return;
			}
		// Reached only when no command on the screen has this label.
		fail("no command " + label + " on " + current);
	}

	/** Opens the city list, selects the city at that index and presses the list's command. */
	static void choose(int index, String command) throws Exception {
		press(CHOOSE_CITY);
		((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
		press(command);
	}

	/** The strings that the screen draws, in order. */
	static List<String> painted(Canvas screen) {
		final List<String> strings = new ArrayList<String>();
		// Only drawString is recorded; other drawing is dropped, and the font is kept so that
		// paint can read it back through getFont.
		Graphics recorder = new Graphics() {
			Font font;

			public void setFont(Font font) {
				this.font = font;
			}

			public Font getFont() {
				return font;
			}

			public void setColor(int red, int green, int blue) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawRect(int x, int y, int width, int height) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}

			public void drawString(String string, int x, int y, int anchor) {
				strings.add(string);
			}
		};
		// The two canvas screens the app shows are drawScr and FirstScreen.
		if (screen instanceof drawScr)
			((drawScr) screen).paint(recorder);
		else
			((FirstScreen) screen).paint(recorder);
		return strings;
	}
}
