/*
 * Checks that a start reaches the main menu by way of Emulator.toMenu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThroughLogoAndSoundPromptToMainMenu() throws Exception
	{
		Emulator.toMenu();
		assertEquals(FelixGameCanvas.STATE_MAIN_MENU, FelixGameCanvas.gameState);
	}
}
