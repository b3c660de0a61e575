/**
 * Worker thread of a new game: drops the saved game and the level stores, resets the player and
 * sets up the first level.
 */
final class StartGameThread extends Thread
{
	private final FelixGameCanvas canvas;
	
	StartGameThread(FelixGameCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	public final void run()
	{
		FelixGameCanvas.deleteStore("B");
		
		for (int i = 0; i < 20; i++)
		{
			FelixGameCanvas.deleteStore("l" + i);
		}
		
		Level level = FelixGameCanvas.level;
		
		level.levelIndex = 0;
		level.player.score = 0;
		level.player.lives = 3;
		// Life bar full; ammo -1 hides the ammo bar.
		level.player.energy = 20;
		level.player.ammo = -1;
		
		level.endingActive = false;
		level.endingTimer = 0;
		level.hudDirty = true;
		
		canvas.setupLevel(true, -1);
	}
}
