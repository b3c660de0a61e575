import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The score screen: main menu entry 2 shows and paints the table (here with one stored entry), and
 * the right soft key goes back to the main menu. EndingTest checks the table read back from "Felix2".
 */
public class ScoreScreenTest
{
	@Test
	public void opensFromMenuShowsTableAndGoesBack() throws Exception
	{
		Emulator.toMenu();
		ListComponent seed = new ListComponent("Felix2", Audio.canvas, Strings.font, -6, -7, 1, 0, 0, 100, 100);
		seed.insertEntry(-1, "ANNA", "", 700, false, false);
		seed.saveAll();

		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		ListComponent form = (ListComponent) Display.getDisplay(Audio.midlet).getCurrent();
		assertTrue(form.isShown());
		form.paint(Image.createImage(form.getWidth(), form.getHeight()).getGraphics());

		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor(FelixGameCanvas.STATE_MAIN_MENU);
		assertSame(Audio.canvas, Display.getDisplay(Audio.midlet).getCurrent());
	}
}
