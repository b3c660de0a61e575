import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the one game canvas, starts it once and makes it current; the canvas
 * starts its own loop thread from the sound prompt. Other classes reach the MIDlet and the
 * canvas through the two static fields.
 */
public final class Audio extends MIDlet
{
	static MIDlet midlet;
	static FelixGameCanvas canvas;

	protected final void startApp()
	{
		if (canvas == null)
		{
			midlet = this;
			canvas = new FelixGameCanvas();
			canvas.initGame();
			// MicroEmulator calls showNotify before it makes the new screen current, and the
			// canvas' showNotify calls serviceRepaints, which needs a current screen.
			Display.getDisplay(this).setCurrent(new Form(""));
		}

		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		Stats.stopSound();
	}

	/**
	 * Menu entry Exit: stops the sound and ends the application.
	 */
	static void exitGame()
	{
		Stats.stopSound();
		midlet.notifyDestroyed();
	}
}
