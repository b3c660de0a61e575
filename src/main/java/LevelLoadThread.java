final class LevelLoadThread extends Thread
{

	private final int levelIdx;

	private final int index;

	private final Player player;

	LevelLoadThread(Player player, int levelIdx, int index)
	{

		this.player = player;

		this.levelIdx = levelIdx;

		this.index = index;
	}

	public final void run()
	{

		// The level index is set before setupLevel, and state 6 is set only after it returns.
		FelixGameCanvas.level.levelIndex = this.levelIdx;

		Audio.canvas.setupLevel(!this.player.keepStats, this.index);

		FelixGameCanvas.gameState = FelixGameCanvas.STATE_PLAYING;
	}
}
