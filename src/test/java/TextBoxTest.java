/*
 * Opens the instructions box from the main menu, pages it to both ends and closes it. Then it
 * loads LoadingScene directly to check word wrapping, the page count and the messageShown flag,
 * and that a missing file still gives one page. The second test starts the game only when there is
 * no canvas yet, so it runs alone or after the first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The instructions box from the main menu, and LoadingScene's wrapping and paging rules.
 */
public class TextBoxTest
{
	@Test
	public void instructionsPageThroughAndClose() throws Exception
	{
		Emulator.toMenu();
		// Three steps right select the menu entry that opens the instructions.
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_INSTRUCTIONS);

		LoadingScene box = FelixGameCanvas.messageBox;
		assertEquals("/ins.d", box.resourcePath);
		assertTrue(FelixGameCanvas.messageShown);
		assertTrue("count " + box.count, box.count > 1);

		// One press more than count shows that selectedIndex stops at count - 1 and does not wrap;
		// the UP loop checks that it stops at 0 in the same way.
		for (int i = 0; i <= box.count; i++)
		{
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(box.count - 1, box.selectedIndex);

		for (int i = 0; i <= box.count; i++)
		{
			Emulator.key(Emulator.UP);
		}
		assertEquals(0, box.selectedIndex);

		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertNull(FelixGameCanvas.messageBox);
		assertFalse(FelixGameCanvas.messageShown);
	}

	@Test
	public void wrapsAtSpacesToTheWidthAndPagesAMissingFileAsOne() throws Exception
	{
		if (Audio.canvas == null)
		{
			Emulator.start();
		}
		// Room for three font lines plus 12, the same 12 that is taken off the width below.
		int height = 12 + 3 * Strings.fontHeight;

		LoadingScene box = new LoadingScene();
		box.load("/ins.d", height, true);
		// lines is private, so it is read by reflection.
		java.lang.reflect.Field field = LoadingScene.class.getDeclaredField("lines");
		field.setAccessible(true);
		Vector lines = (Vector) field.get(box);
		String[] words = box.text.toString().trim().split(" +");

		// Every line fits, and is as full as the next word allows; the words keep their order.
		int width = FelixGameCanvas.viewWidth - 12;
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			assertTrue(line, Strings.textWidth(line) <= width);
			if (i + 1 < lines.size())
			{
				String next = ((String) lines.elementAt(i + 1)).split(" ")[0];
				// If the next line's first word fitted after this line, the break came too early.
				assertTrue(line, Strings.textWidth(line + " " + next) > width);
			}
			joined.append(i == 0 ? "" : " ").append(line);
		}
		assertEquals(String.join(" ", words), joined.toString());

		// Three lines a page: the last position shows the last three lines.
		assertTrue(lines.size() > 3);
		assertEquals(lines.size() - 2, box.count);
		assertEquals(0, box.selectedIndex);
		assertTrue(FelixGameCanvas.messageShown);
		box.dispose();
		assertFalse(FelixGameCanvas.messageShown);

		box = new LoadingScene();
		box.load("/missing.d", height, true);
		assertEquals("/missing.d", box.resourcePath);
		// A missing resource still gives one page, and the box counts as shown until it is
		// disposed.
		assertEquals(1, box.count);
		assertTrue(FelixGameCanvas.messageShown);
		box.dispose();
		assertFalse(FelixGameCanvas.messageShown);
	}
}
