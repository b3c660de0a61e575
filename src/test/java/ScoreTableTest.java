/*
 * Exercises ListComponent on its own table store "T": when a score qualifies, sorted insertion
 * with overflow, splitting of reply text, and request giving null when it fails. The game is
 * started once for the class, because each table is built on Audio.canvas and Strings.font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the score table (ListComponent) that the score entry and the sync rest on.
 */
public class ScoreTableTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Emulator.start();
	}

	/**
	 * Adds the scores in the given order, with each score as its own id and "E" plus the score as
	 * its text; table(90, 80) holds ids 90 and 80.
	 */
	static ListComponent table(int... scores)
	{
		ListComponent t = new ListComponent("T", Audio.canvas, Strings.font, -6, -7, 1, 0, 0, 100, 100);
		for (int i = 0; i < scores.length; i++)
		{
			t.insertEntry(scores[i], "E" + scores[i], "", scores[i], false, false);
		}
		return t;
	}

	@Test
	public void qualifiesOnFreeSlotOrAboveTheLowest()
	{
		assertTrue(table(90, 80).qualifies(1));
		ListComponent full = table(90, 80, 70, 60, 50, 40, 30, 20, 10);
		// In a table of nine, 11 beats the lowest score, 10, while an equal 10 does not.
		assertTrue(full.qualifies(11));
		assertFalse(full.qualifies(10));
		assertFalse(full.qualifies(5));
	}

	@Test
	public void insertEntryKeepsOrderShiftsDropsOverflowAndSelects()
	{
		ListComponent t = table(90, 80, 70, 60, 50, 40, 30, 20, 10);
		// The new 70 ties the existing 70 and goes after it at index 3; the lowest, 10, drops out
		// of the nine slots.
		t.insertEntry(7, "NEW", "", 70, true, true);
		assertEquals(3, t.entryIndex);
		assertArrayEquals(new int[] { 90, 80, 70, 7, 60, 50, 40, 30, 20 }, t.slotIds[0]);
		assertArrayEquals(new int[] { 90, 80, 70, 70, 60, 50, 40, 30, 20 }, t.slotScores[0]);
		assertArrayEquals(new String[] { "E90", "E80", "E70", "NEW", "E60", "E50", "E40", "E30", "E20" }, t.entryTexts[0]);
	}

	@Test
	public void splitDropsEmptyTokens()
	{
		// The leading, doubled and trailing separators give empty tokens, which are dropped,
		// leaving two items.
		Vector v = ListComponent.split("|1,A,5||2,B,3|", '|');
		assertEquals(2, v.size());
		assertEquals("1,A,5", v.elementAt(0));
		assertEquals("2,B,3", v.elementAt(1));
		assertEquals(0, ListComponent.split("", '|').size());
	}

	@Test
	public void requestReturnsNullWhenItFails() throws Exception
	{
		// Binding port 0 and closing the socket gives a free local port with nothing listening on
		// it.
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		assertNull(ListComponent.request("http://127.0.0.1:" + port + "/sync?getpos", true));
		// No Sync-URL: baseUrl is null.
		assertNull(ListComponent.request(null + "getpos", true));
	}
}
