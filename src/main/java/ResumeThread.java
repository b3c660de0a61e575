/**
 * Worker thread after "level complete": sets up the next level, whose index Level has already
 * advanced.
 */
final class ResumeThread extends Thread
{
	private final FelixGameCanvas canvas;
	
	ResumeThread(FelixGameCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	public final void run()
	{
		canvas.setupLevel(true, -1);
	}
}
