import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The online sync from the score screen against the score server stand-in (stubs/ScoreServer.java),
 * started here on a free localhost port and named to the game by a JAD's Sync-URL.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncTest
{
	static int port;
	static Process server;

	@BeforeClass
	public static void startGame() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		File jad = File.createTempFile("sync", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad))
		{
			w.write("MIDlet-1: Felix, , Audio\nSync-URL: http://127.0.0.1:" + port + "/sync?\n");
		}
		Emulator.jad = jad.getPath();
		Emulator.toMenu();

		// One local entry, not yet sent, in the game's score store.
		ListComponent seed = new ListComponent("Felix2", Audio.canvas, Strings.font, -6, -7, 1, 0, 0, 100, 100);
		seed.insertEntry(-1, "ME", "", 500, false, false);
		seed.saveAll();
	}

	@AfterClass
	public static void stopServer()
	{
		if (server != null)
		{
			server.destroy();
		}
	}

	/** Opens the score screen from the main menu (entry 2). */
	static ListComponent open() throws Exception
	{
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		return (ListComponent) Display.getDisplay(Audio.midlet).getCurrent();
	}

	/** Presses the right soft key until the screen is back in its table view and leaves it. */
	static void back() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (FelixGameCanvas.gameState != FelixGameCanvas.STATE_MAIN_MENU && System.currentTimeMillis() < end)
		{
			Emulator.key(Emulator.SOFT_RIGHT);
		}
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertSame(Audio.canvas, Display.getDisplay(Audio.midlet).getCurrent());
	}

	@Test
	public void syncBringsServerEntriesAndSetsPositions() throws Exception
	{
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ScoreServer.java",
				"" + port, "ANNA:900", "BOB:300").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (Exception e)
			{
				assertTrue("stand-in did not start", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}

		ListComponent form = open();
		Emulator.key(Emulator.SOFT_LEFT);
		end = System.currentTimeMillis() + 20000;
		while (form.slotIds[0][1] == -1 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		back();

		assertArrayEquals(new String[] { "ANNA", "ME", "BOB", "" }, Arrays.copyOf(form.entryTexts[0], 4));
		assertArrayEquals(new int[] { 900, 500, 300, -1 }, Arrays.copyOf(form.slotScores[0], 4));
		// The stand-in took the local 500 as its third score and answered that position.
		assertArrayEquals(new int[] { 1, 3, 2, -1 }, Arrays.copyOf(form.slotIds[0], 4));
		assertTrue(ListComponent.request("http://127.0.0.1:" + port + "/sync?synchronize%2C%2C%2Ck", true).contains("|3,anon,500"));
	}

	@Test
	public void syncWithServerStoppedEndsWithoutHarm() throws Exception
	{
		if (server != null)
		{
			server.destroy();
			server.waitFor();
		}
		ListComponent form = open();
		String[] names = form.entryTexts[0].clone();
		int[] scores = form.slotScores[0].clone(), ids = form.slotIds[0].clone();
		Emulator.key(Emulator.SOFT_LEFT);
		back();

		assertArrayEquals(names, form.entryTexts[0]);
		assertArrayEquals(scores, form.slotScores[0]);
		assertArrayEquals(ids, form.slotIds[0]);
	}

	@Test
	public void syncWithUnreadablePositionReplyStillEndsAndSaves() throws Exception
	{
		if (server != null)
		{
			server.destroy();
			server.waitFor();
		}
		// A server that lists one entry and answers the position query with an error text.
		HttpServer errors = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		errors.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestURI().getRawQuery().startsWith("synchronize") ? "OK:9,CAT,700" : "Error").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		errors.start();
		// a local entry not yet sent, so the position query is asked
		ListComponent seed = new ListComponent("Felix2", Audio.canvas, Strings.font, -6, -7, 1, 0, 0, 100, 100);
		seed.insertEntry(-1, "YOU", "", 400, false, false);
		seed.saveAll();
		try
		{
			open();
			Emulator.key(Emulator.SOFT_LEFT);
			back();
		}
		finally
		{
			errors.stop(0);
		}
		ListComponent saved = new ListComponent("Felix2", Audio.canvas, Strings.font, -6, -7, 1, 0, 0, 100, 100);
		assertTrue(Arrays.asList(saved.entryTexts[0]).contains("CAT"));
	}
}
