/**
 * Loads a level on its own thread: sets the level index, calls setupLevel with the inverse of
 * keepStats and the entrance, then sets the playing state.
 */
final class LevelLoadThread extends Thread
{

	private final int levelIndex;

	private final int entrance;

	private final Player player;

	LevelLoadThread(Player player, int levelIndex, int entrance)
	{

		this.player = player;

		this.levelIndex = levelIndex;

		this.entrance = entrance;
	}

	public final void run()
	{

		FelixGameCanvas.level.levelIndex = this.levelIndex;

		Audio.canvas.setupLevel(!this.player.keepStats, this.entrance);

		FelixGameCanvas.gameState = FelixGameCanvas.STATE_PLAYING;
	}
}
