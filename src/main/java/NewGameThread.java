/**
 * Worker thread of main-menu entry 0: continues the saved game in store "B".
 */
final class NewGameThread extends Thread
{
	private final FelixGameCanvas canvas;
	
	NewGameThread(FelixGameCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	public final void run()
	{
		canvas.loadGame("B", -1, true);
	}
}
