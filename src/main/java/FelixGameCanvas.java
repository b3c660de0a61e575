/*
 * Runs a small-screen game on a 128-pixel-wide GameCanvas. The static gameState field drives it,
 * and the frame loop, the key handlers and paint each switch on it. The constructor and initGame
 * must run first. initGame loads settings from record store "A" and shows the sound prompt, and
 * answering the prompt starts the frame thread. That thread ticks about every 35 ms, advances the
 * level under the canvas lock and requests repaints, while key events set inputFlags and move
 * menus. Progress goes to record store "B" through saveGame and back through loadGame, in one
 * fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class FelixGameCanvas extends GameCanvas implements Runnable
{
	/**
	 * Canvas height in pixels. paint raises it whenever getHeight() reports more, so it never
	 * shrinks after construction, and every layout below is computed from it.
	 */
	static int screenHeight;
	/**
	 * splashImage is loaded by initGame and dropped once the splash has faded into the title.
	 * fadeImage is rebuilt from scratch on each fade paint.
	 */
	private static Image splashImage, fadeImage;
	/**
	 * Used only for the free-memory log lines printed while a game starts.
	 */
	private static Runtime runtime = Runtime.getRuntime();
	/**
	 * Shared scratch buffer for numbers drawn in paint, emptied with setLength(0) before each use.
	 */
	private static StringBuffer textBuffer = new StringBuffer();
	
	/**
	 * Current STATE_* value. The frame thread, the key handlers and paint all read and write it
	 * without a lock, except for the STATE_PLAYING update in run, which holds the canvas lock.
	 */
	static int gameState;
	
	/**
	 * Milliseconds left on the logo, splash or title screen. run subtracts 35 per tick, and fire
	 * on the splash or title sets it to 0 to skip ahead.
	 */
	private static int countdown = 2000;
	/**
	 * Time at which the last counted frame tick finished. run does no work until 35 ms have passed
	 * since then, except during the fade.
	 */
	private static long lastFrameTime = 0;
	private Thread gameThread;
	
	/**
	 * getGameAction result for the last key, or 9999 for none. Soft keys never get a game action,
	 * so they can't be taken for fire or a direction.
	 */
	private static int lastGameAction = 9999;
	/**
	 * Held-direction and fire bits read by the level while playing. keyPressed sets them and
	 * keyReleased clears them, using the same key-to-bit table.
	 */
	static int inputFlags = 0;
	
	/**
	 * True from keyPressed until keyReleased. While it is false, updateKeyStates reports every
	 * pressed flag as false.
	 */
	private static boolean keyHeld = false;
	private static int lastKeyCode = 0;
	
	/**
	 * Derived by updateKeyStates from lastKeyCode and lastGameAction. They describe only the press
	 * being handled now, not keys held over time.
	 */
	private static boolean softLeftPressed, softRightPressed, firePressed;
	private static boolean leftPressed, rightPressed, upPressed, downPressed;
	
	/**
	 * shakeOffset cycles between -3 and 3 while either timer runs. The two timers count menu
	 * paints for the left and right arrow nudge.
	 */
	private static int shakeOffset = 0;
	private static int leftShakeTimer = 0;
	private static int rightShakeTimer = 0;
	
	private int animLength = 120;
	/**
	 * Angle in degrees for the three icons orbiting the end screen.
	 */
	private int orbitAngle;
	
	/**
	 * fadeProgress runs between 0 and fadeSteps. paint scales the logo lift and the title fade
	 * alpha by fadeProgress / fadeSteps, so fadeSteps must not be 0 while those states paint.
	 */
	private static int fadeSteps = 0, fadeProgress = 0;
	/**
	 * Guards paint against reentry. A paint that starts while another is running returns at once,
	 * and paint sets the flag back to true at its end.
	 */
	private boolean readyToPaint;
	
	/**
	 * Store "A" holds one settings record and store "B" holds the saved game. gameStore is also
	 * used briefly by hasRecords.
	 */
	private static RecordStore settingsStore = null, gameStore = null;
	/**
	 * The score list while it is the current display, and null otherwise.
	 */
	private static ListComponent scoreScreen = null;
	/**
	 * Whether store "B" holds a record, refreshed by resetToMenu. It decides whether menu entry 0
	 * can be selected.
	 */
	private static boolean hasSave;
	/**
	 * pendingAction is the main-menu entry that applyPendingAction acts on. subMenuIndex is the
	 * options row: 0 for volume, 1 for vibration, 2 for going back.
	 */
	private static int pendingAction, subMenuIndex;
	private static int menuEntryCount = 5;
	
	/**
	 * Created by the constructor and used to start the menu and level music.
	 */
	static Stats optionsManager = null;
	/**
	 * The most recently started level-loading thread: NewGameThread, StartGameThread or
	 * ResumeThread.
	 */
	static Thread workerThread = null;
	/**
	 * Current level, or null on the menus. resetToMenu unloads it and clears it.
	 */
	static Level level = null;
	/**
	 * Text box shown over the current screen. Every handler that closes it disposes it and sets it
	 * to null.
	 */
	static LoadingScene messageBox = null;
	/**
	 * While true, paint draws messageBox over the world, and the play keys only scroll or close it
	 * instead of moving the player.
	 */
	static boolean messageShown = false;
	
	/**
	 * View rectangle used by applyViewZoom and createScoreScreen. zoomLevel above 500 shrinks the
	 * panel, and at 1000 or more no panel is drawn.
	 */
	static int viewWidth = 0;
	static int viewHeight = 0;
	static int viewX = 0;
	static int viewY = 0;
	static int zoomLevel = 0;
	
	// Marks an unused slot in the object tables.
	static final int INVALID_MARKER = -1979;
	
	/**
	 * Values of gameState. The frame loop, keyPressed and paint each switch on them, and a value
	 * missing from a switch is simply ignored there.
	 */
	static final int STATE_NONE = 0;
	static final int STATE_LOGO = 1;
	static final int STATE_SPLASH = 2;
	static final int STATE_FADE_TO_TITLE = 3;
	static final int STATE_MAIN_MENU = 4;
	static final int STATE_PLAYING = 6;
	static final int STATE_LEVEL_COMPLETE = 7;
	static final int STATE_OPTIONS = 8;
	static final int STATE_INSTRUCTIONS = 11;
	static final int STATE_LEVEL_INTRO = 13;
	static final int STATE_LEVEL_READY = 15;
	static final int STATE_END_TEXT = 16;
	static final int STATE_END_SCREEN = 17;
	static final int STATE_TITLE = 18;
	static final int STATE_OPTIONS_ALT = 20;
	static final int STATE_SOUND_PROMPT = 21;
	static final int STATE_FULL_VIEW = 22;
	static final int STATE_CONTINUE_PROMPT = 23;

	/**
	 * Frame loop for gameThread. It ends as soon as gameThread names another thread, so starting a
	 * new gameThread retires the old loop after its current pass. Each pass sleeps 10 ms, waits
	 * until 35 ms have passed since the last counted tick, and idles while another displayable is
	 * current.
	 */
	public final void run()
	{
		while (gameThread == Thread.currentThread())
		{
			Thread.yield();
			
			try
			{
				Thread.sleep(10L);
			}
			catch (Throwable e)
			{
			}
			
			// The fade is not throttled, so its tick runs as soon as the loop reaches it.
			if (gameState != STATE_FADE_TO_TITLE)
			{
				long now = System.currentTimeMillis();

				if (now - lastFrameTime < 35L)
				{
					continue;
				}
			}
			
			// While the score screen or any other displayable is shown, the loop neither updates
			// nor repaints.
			if (Display.getDisplay(Audio.midlet).getCurrent() != this)
			{
				continue;
			}
			
			switch (gameState)
			{
			// The splash counts down from the 4000 ms set by keyPressed, 35 per tick, so it lasts
			// about 115 ticks unless fire sets countdown to 0.
			case STATE_SPLASH:
				if (countdown > 0)
				{
					countdown -= 35;
					break;
				}
				
				// The menu images load before the fade starts, because the fade paint reads
				// backgroundImage and draws it over the splash.
				Assets.backgroundImage = Random.loadImage("/s.png");
				Assets.logoImage = Random.loadImage("/214");
				
				gameState = STATE_FADE_TO_TITLE;
				fadeSteps = 5;
				fadeProgress = 0;
				
				// Five synchronous repaints on this thread blend the background in over the
				// splash. Each one is finished before fadeProgress moves on.
				do
				{
					fadeProgress++;

					repaint();
					serviceRepaints();
				}
				while (fadeProgress < fadeSteps);
				
				// countdown is already 0 or below here, so the title state goes to the menu on its
				// next tick, once its asset loading call has run.
				gameState = STATE_TITLE;
				splashImage = null;

				System.gc();
				repaint();
				break;
			case STATE_FADE_TO_TITLE:
				gameState = STATE_TITLE;
				repaint();
				break;
			// Falls through to the repaint below after advancing the level. The lock keeps
			// returnToMainMenu, on the event thread, from freeing the level during the update.
			case STATE_PLAYING:
				synchronized (this)
				{
					// Checked again inside the lock, because returnToMainMenu may have changed the
					// state while this thread waited for it.
					if (gameState == STATE_PLAYING)
					{
						level.updateGame();
					}
				}
			case STATE_MAIN_MENU:
			case STATE_OPTIONS:
			case STATE_INSTRUCTIONS:
			case STATE_LEVEL_READY:
			case STATE_END_TEXT:
			case STATE_END_SCREEN:
			case STATE_CONTINUE_PROMPT:
				repaint();
				break;
			case STATE_LEVEL_COMPLETE:
				repaint();
				break;
			// Music starts, and Assets.updateAssets runs, on each title tick until Assets.loaded
			// is set.
			case STATE_TITLE:
				if (Assets.loaded == false)
				{
					optionsManager.playMusic();
					Assets.updateAssets();
				}
				
				if (countdown > 0)
				{
					countdown -= 35;
					break;
				}
				
				// continue skips the lastFrameTime update, so the menu's first tick is not
				// delayed.
				resetToMenu(false);
				continue;
			default:
				break;
			}
			
			// Only the passes that reach this line reset the 35 ms pacing.
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Turns a key code plus lastGameAction into the seven pressed flags. Soft keys are matched by
	 * absolute code, -6 for left and -7 for right, so devices reporting 6 or 7 match as well.
	 * Passing 9999 while lastGameAction is 9999 clears every flag.
	 */
	private static void updateKeyStates(int keyCode)
	{
		softLeftPressed = keyHeld && Math.abs(keyCode) == Math.abs(-6);
		softRightPressed = keyHeld && Math.abs(keyCode) == Math.abs(-7);
		firePressed = keyHeld && (keyCode == KEY_NUM5 || lastGameAction == FIRE);
		leftPressed = keyHeld && (keyCode == KEY_NUM4 || lastGameAction == LEFT);
		rightPressed = keyHeld && (keyCode == KEY_NUM6 || lastGameAction == RIGHT);
		upPressed = keyHeld && (keyCode == KEY_NUM2 || lastGameAction == UP);
		downPressed = keyHeld && (keyCode == KEY_NUM8 || lastGameAction == DOWN);
	}
	
	/**
	 * Forgets the current press so later checks don't act on it again. keyPressed recomputes the
	 * flags between its passes, and without this one press could move a menu twice or reach the
	 * play handling. keyHeld is left as it is.
	 */
	private void clearKeyState()
	{
		lastKeyCode = 9999;
		lastGameAction = 9999;

		updateKeyStates(9999);
		repaint();
	}

	/**
	 * Handles one press in three passes over gameState: start-up screens first, then menus, then
	 * play and dialogs. Each pass recomputes the flags from lastKeyCode. A handler that called
	 * clearKeyState therefore stops later passes from using the press, while a state changed by
	 * one pass is seen by the next with the same key.
	 */
	protected final void keyPressed(int key)
	{
		keyHeld = true;
		lastKeyCode = key;
		lastGameAction = 9999;

		// Soft keys skip getGameAction, so lastGameAction stays 9999 for them.
		if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7))
		{
			lastGameAction = getGameAction(lastKeyCode);
		}

		switch (gameState)
		{
		// Fire ends the splash or title countdown early. The loop then moves on at its next tick.
		case STATE_SPLASH:
		case STATE_TITLE:
			updateKeyStates(key);
			
			if (firePressed)
			{
				countdown = 0;
			}
			
			break;
		// The left soft key turns music on, raising volume to 70 if it was 0 or below. The right
		// soft key turns it off with volume 0. Either one saves the settings and starts the frame
		// thread in the logo state.
		case STATE_SOUND_PROMPT:
			if (Math.abs(key) == Math.abs(-6))
			{
				Stats.musicOn = true;
				
				if (Stats.volume <= 0)
				{
					Stats.volume = 70;
				}
				
				saveSettings();
				optionsManager.playMusic();

				gameState = STATE_LOGO;
				countdown = 2000;

				gameThread = new Thread(this);
				gameThread.start();
			}
			
			if (Math.abs(key) == Math.abs(-7))
			{
				Stats.musicOn = false;
				Stats.volume = 0;
				
				saveSettings();
				
				gameState = STATE_LOGO;
				countdown = 2000;

				gameThread = new Thread(this);
				gameThread.start();
			}
			
			// Clears the answering press so the menu passes below don't see it.
			clearKeyState();
			
			// Runs on the event thread while the new frame thread idles in the logo state. The
			// logo slides in over 20 synchronous repaints. Then the splash gets a 4000 ms
			// countdown and a second 20-step pass that shakes the image, while the loop starts
			// counting down.
			if (gameState == STATE_LOGO)
			{
				fadeSteps = 20;
				fadeProgress = 20;
				fadeOut();
				
				countdown = 4000;
				gameState = STATE_SPLASH;
				fadeSteps = 20;
				fadeProgress = 20;
				fadeOut();
			}
			
			break;
		default:
			break;
		}
		
		updateKeyStates(lastKeyCode);
		
		switch (gameState)
		{
		case STATE_MAIN_MENU:
			if (leftPressed)
			{
				// Starts the left arrow's nudge for the next 6 menu paints.
				leftShakeTimer = 6;
				shakeOffset = 0;

				// Entries run from 1, or from 0 when a save exists, up to menuEntryCount - 1,
				// wrapping at both ends. menuEntryCount starts at 5 and initGame adds 1, so after
				// one initGame call the last entry is 5.
				if (pendingAction > (hasSave ? 0 : 1))
				{
					pendingAction--;
				}
				else
				{
					pendingAction = menuEntryCount - 1;
				}
				clearKeyState();
			}
			else if (rightPressed)
			{
				rightShakeTimer = 6;
				shakeOffset = 0;

				if (pendingAction < menuEntryCount - 1)
				{
					pendingAction++;
				}
				else
				{
					pendingAction = (hasSave ? 0 : 1);
				}
				clearKeyState();
			}
			else if (firePressed)
			{
				// An action that sets STATE_NONE, the score screen or exit, skips the clearing
				// step here.
				applyPendingAction();
				if (gameState != STATE_NONE)
				{
					clearKeyState();
				}
			}
			
			break;
		case STATE_OPTIONS:
		case STATE_OPTIONS_ALT:
			// Fire on row 2 saves the settings and returns to the menu before any row movement is
			// checked.
			if (firePressed && subMenuIndex == 2)
			{
				saveSettings();
				gameState = STATE_MAIN_MENU;
				optionsManager.playMusic();
				clearKeyState();
				break;
			}
			
			if (leftPressed)
			{
				leftShakeTimer = 6;
				shakeOffset = 0;
				
				if (subMenuIndex > 0)
				{
					subMenuIndex--;
				}
				else
				{
					subMenuIndex = 2;
				}
				
				clearKeyState();
			}
			
			if (rightPressed)
			{
				rightShakeTimer = 6;
				shakeOffset = 0;
				
				if (subMenuIndex < 2)
				{
					subMenuIndex++;
				}
				else
				{
					subMenuIndex = 0;
				}
				
				clearKeyState();
			}
			
			// Up or fire steps volume through 0, 30, 70, 100 and back to 0. Leaving 0 starts music
			// and reaching 0 stops it. A volume outside these four values is left as it is and
			// only passed to setVolume again.
			if (upPressed || firePressed)
			{
				if (subMenuIndex == 0)
				{
					if (Stats.volume == 0)
					{
						Stats.volume = 30;
						Stats.musicOn = true;
						optionsManager.playMusic();
					}
					else if (Stats.volume == 30)
					{
						Stats.volume = 70;
					}
					else if (Stats.volume == 70)
					{
						Stats.volume = 100;
					}
					else if (Stats.volume == 100)
					{
						Stats.volume = 0;
						Stats.musicOn = false;
						Stats.stopSound();
					}
					
					Stats.setVolume(Stats.volume);
				}
				
				if (subMenuIndex == 1)
				{
					Stats.vibrationOn = !Stats.vibrationOn;
					
					// Only up or fire vibrates, for 200 ms, when vibration is switched on. Down
					// toggles without it.
					if (Stats.vibrationOn)
					{
						Stats.vibrate(200);
					}
				}
				
				clearKeyState();
			}
			
			// Down steps the same cycle in reverse: 100, 70, 30, 0, then back to 100 with music
			// restarted.
			if (downPressed)
			{
				if (subMenuIndex == 0)
				{
					if (Stats.volume == 100)
					{
						Stats.volume = 70;
					}
					else if (Stats.volume == 70)
					{
						Stats.volume = 30;
					}
					else if (Stats.volume == 30)
					{
						Stats.volume = 0;
						Stats.musicOn = false;
						Stats.stopSound();
					}
					else if (Stats.volume == 0)
					{
						Stats.volume = 100;
						Stats.musicOn = true;
						optionsManager.playMusic();
					}
					
					Stats.setVolume(Stats.volume);
				}
				
				if (subMenuIndex == 1)
				{
					Stats.vibrationOn = !Stats.vibrationOn;
				}
				
				clearKeyState();
			}
			
			break;
		case STATE_INSTRUCTIONS:
			// Up and down scroll the instructions. Fire or the left soft key closes them, and
			// pendingAction is set after resetToMenu so the cursor stays on the instructions
			// entry, 4.
			scrollDialog();
			
			if (firePressed || softLeftPressed)
			{
				messageBox.dispose();
				messageBox = null;
				System.gc();
				
				resetToMenu(false);
				pendingAction = 4;
				clearKeyState();
			}
			
			break;
		// The left soft key goes on to startNewGame. The right soft key returns to the menu
		// without starting anything.
		case STATE_CONTINUE_PROMPT:
			if (softLeftPressed)
			{
				messageBox.dispose();
				messageBox = null;
				
				System.gc();
				startNewGame();
			}
			else if (softRightPressed)
			{
				messageBox.dispose();
				messageBox = null;
				
				System.gc();
				
				gameState = STATE_MAIN_MENU;
				repaint();
			}
			
			break;
		default:
			break;
		}
		
		updateKeyStates(lastKeyCode);
		
		switch (gameState)
		{
		case STATE_PLAYING:
			// While a message is shown, keys only scroll or close it and never reach inputFlags.
			// The return skips the soft-key exit below.
			if (messageShown)
			{
				scrollDialog();
				
				if (firePressed)
				{
					// The path is kept before messageBox is cleared, so the code can tell which
					// message was closed.
					String mapfile = messageBox.resourcePath;
					
					messageBox.dispose();
					messageBox = null;
					System.gc();
					
					level.hudDirty = true;
					
					// Closing one of these two messages also resets endingTimer or finishes
					// the run through endRun.
					if (mapfile.compareTo("/end1.d") == 0)
					{
						level.endingTimer = 0;
					}

					if (mapfile.compareTo("/end2.d") == 0)
					{
						endRun();
					}
				}
				
				return;
			}
			
			// Bit 0x02 up, 0x04 left, 0x20 right, 0x40 down; fire counts up in 0x100 steps.
			if (key == KEY_NUM9)
			{
				inputFlags |= 64;
				inputFlags |= 32;
				inputFlags &= ~6;
			}
			else if (key == KEY_NUM3)
			{
				inputFlags |= 2;
				inputFlags |= 32;
				inputFlags &= ~68;
			}
			else if (key == KEY_NUM7)
			{
				inputFlags |= 64;
				inputFlags |= 4;
				inputFlags &= ~34;
			}
			else if (key == KEY_NUM1)
			{
				inputFlags |= 2;
				inputFlags |= 4;
				inputFlags &= ~96;
			}
			else if (key == KEY_NUM8 || lastGameAction == DOWN)
			{
				inputFlags |= 64;
			}
			else if (key == KEY_NUM2 || lastGameAction == UP)
			{
				inputFlags |= 2;
			}
			else if (key == KEY_NUM4 || lastGameAction == LEFT)
			{
				inputFlags |= 4;
				inputFlags &= ~32;
			}
			else if (key == KEY_NUM6 || lastGameAction == RIGHT)
			{
				inputFlags |= 32;
				inputFlags &= ~4;
			}
			else if (key == KEY_NUM5 || lastGameAction == FIRE)
			{
				inputFlags += 256;
			}
			
			// Either soft key leaves play for the menu, which saves first, unless the ending
			// sequence is running.
			if ((softLeftPressed || softRightPressed) && level.endingActive == false)
			{
				returnToMainMenu(false);
				return;
			}
			
			break;
		case STATE_LEVEL_COMPLETE:
			// Closing the results shows the text for level.levelIndex and hands the loading to
			// ResumeThread. The return stops anything else from acting on this press.
			if (softRightPressed || firePressed)
			{
				showLevelDialog(false);
				workerThread = new ResumeThread(this);
				workerThread.start();
				Thread.yield();
				return;
			}
			
			break;
		// The intro only scrolls here. No key closes it in this handler.
		case STATE_LEVEL_INTRO:
			scrollDialog();
			return;
		// Fire closes the text. The right soft key then starts play, but only while no message is
		// shown. Entering play this way always writes store "B" first.
		case STATE_LEVEL_READY:
			scrollDialog();
			
			if (firePressed)
			{
				// With nothing to close, break also skips the soft-key check below for this press.
				if (messageBox == null)
				{
					break;
				}
				
				messageBox.dispose();
				messageBox = null;
				System.gc();
			}
			
			if (softRightPressed && messageShown == false)
			{
				if (messageBox != null)
				{
					messageBox.dispose();
					messageBox = null;
				}
				
				Stats.stopSound();
				gameState = STATE_PLAYING;
				
				saveGame("B");
				clearKeyState();
				return;
			}
			
			break;
		// Scrolls the end text one line per press inside 0..count - 1. The right soft key or fire
		// closes it and ends the run.
		case STATE_END_TEXT:
			if (downPressed)
			{
				if (messageBox.selectedIndex < messageBox.count - 1)
				{
					messageBox.selectedIndex++;
					clearKeyState();
				}
			}
			else if (upPressed && messageBox.selectedIndex > 0)
			{
				messageBox.selectedIndex--;
				clearKeyState();
			}
			
			if (softRightPressed || firePressed)
			{
				messageBox.dispose();
				messageBox = null;
				System.gc();
				
				endRun();
				return;
			}
			
			break;
		// The three game-over images are dropped before endRun reloads the menu assets.
		case STATE_END_SCREEN:
			if (firePressed)
			{
				Assets.gameOverImage = null;
				Assets.gameOverFlashImage = null;
				Assets.gameOverTextImage = null;
				
				endRun();
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Acts on the menu entry under the cursor. Entry 0 loads level assets and starts
	 * NewGameThread. Entry 1 shows a prompt when a save exists and otherwise starts a new game.
	 * Entry 2 shows the score screen, 3 opens options, 4 opens instructions and 5 exits.
	 */
	private void applyPendingAction()
	{
		// Menu assets are released before the level assets load. The log lines print free memory
		// between the steps.
		if (pendingAction == 0)
		{
			System.out.println("newGame() - in " + runtime.freeMemory());
			
			Assets.releaseMenuAssets();
			System.out.println("1 [" + runtime.freeMemory() + "]");
			Assets.loadLevelAssets();
			
			level = new Level();
			System.out.println("2 [" + runtime.freeMemory() + "]");
			// showLevelDialog(true) paints the intro at once. NewGameThread then carries on with
			// the loading while this key handler returns.
			showLevelDialog(true);
			
			System.out.println("3 [" + runtime.freeMemory() + "]");
			workerThread = new NewGameThread(this);
			workerThread.start();
			Thread.yield();
			
			System.out.println("5 [" + runtime.freeMemory() + "]");
		}
		// Entry 0 also falls into the else branch below, where none of the remaining entries match
		// it.
		if (pendingAction == 1)
		{
			if (hasSave)
			{
				// The prompt box holds lookup "40". paint draws it with the two soft-key labels,
				// and keyPressed handles its answer.
				messageBox = new LoadingScene();
				messageBox.text.setLength(0);
				messageBox.text.append(Strings.lookup("40"));
				messageBox.text.append(" ");
				messageBox.setup(screenHeight - 2 * Assets.margin, true);
				messageBox.animated = false;
				
				gameState = STATE_CONTINUE_PROMPT;
				repaint();
				return;
			}
			
			startNewGame();
		}
		else
		{
			if (pendingAction == 4)
			{
				// If the file fails to load, the error is dropped and the instructions state is
				// entered anyway.
				try
				{
					messageBox = new LoadingScene();
					messageBox.load("/ins.d", screenHeight - 2 * Assets.margin, true);
				}
				catch (Exception e)
				{
				}
				
				gameState = STATE_INSTRUCTIONS;
				return;
			}
			else if (pendingAction == 3)
			{
				subMenuIndex = 0;
				gameState = STATE_OPTIONS;
				return;
			}
			else if (pendingAction == 2)
			{
				// STATE_NONE makes the frame loop and paint skip this canvas. The score screen
				// then becomes the current display, which also idles the loop.
				gameState = STATE_NONE;

				createScoreScreen();
				
				Display.getDisplay(Audio.midlet).setCurrent(scoreScreen);

				scoreScreen.refresh();
				
				Thread.yield();
				return;
			}
			
			if (pendingAction == 5)
			{
				// The state is cleared before exiting, so no further state handling runs.
				gameState = STATE_NONE;
				Audio.exitGame();
			}
		}
	}
	
	/**
	 * Moves messageBox's selection one line per up or down press, staying inside 0..count - 1. A
	 * press that moves is cleared, and a press at either end is kept. With no messageBox it does
	 * nothing.
	 */
	private void scrollDialog()
	{
		if (messageBox == null)
		{
			return;
		}
		
		if (downPressed)
		{
			if (messageBox.selectedIndex < messageBox.count - 1)
			{
				messageBox.selectedIndex++;
				clearKeyState();
				return;
			}
		}
		else if (upPressed)
		{
			if (messageBox.selectedIndex > 0)
			{
				messageBox.selectedIndex--;
				clearKeyState();
			}
		}
	}

	/**
	 * Clears the bits that the released key set in keyPressed. Diagonal keys clear both of their
	 * bits. Then no key is held, so the call to updateKeyStates turns every pressed flag false.
	 */
	protected final void keyReleased(int key)
	{
		lastGameAction = 9999;

		// The released key's game action is looked up again, so a released direction clears its
		// own bit even if another key was pressed in between.
		if (Math.abs(key) != Math.abs(-6) && Math.abs(key) != Math.abs(-7))
		{
			lastGameAction = getGameAction(key);
		}
		
		// Releasing fire clears only the 0x100 bit that keyPressed counts in.
		if (key == KEY_NUM9)
		{
			inputFlags &= ~96;
		}
		else if (key == KEY_NUM3)
		{
			inputFlags &= ~34;
		}
		else if (key == KEY_NUM7)
		{
			inputFlags &= ~68;
		}
		else if (key == KEY_NUM1)
		{
			inputFlags &= ~6;
		}
		else if (key == KEY_NUM8 || lastGameAction == DOWN)
		{
			inputFlags &= ~64;
		}
		else if (key == KEY_NUM2 || lastGameAction == UP)
		{
			inputFlags &= ~2;
		}
		else if (key == KEY_NUM4 || lastGameAction == LEFT)
		{
			inputFlags &= ~4;
		}
		else if (key == KEY_NUM6 || lastGameAction == RIGHT)
		{
			inputFlags &= ~32;
		}
		else if (key == KEY_NUM5 || lastGameAction == FIRE)
		{
			inputFlags &= ~256;
		}

		keyHeld = false;
		
		updateKeyStates(key);
	}

	/**
	 * Draws a 56-pixel bar at the bottom left with label centred in it. With fontHeight 12 the box
	 * is 18 tall, and a label 30 wide starts at (56 - 30) / 2 = 13.
	 */
	private void drawLeftLabel(Graphics graphics, String label)
	{
		int labelHeight = Strings.fontHeight + 2;
		int boxHeight = labelHeight + 4;
		int y = screenHeight - boxHeight;

		drawHeaderBar(graphics, 0, y, 56);

		int width = Strings.textWidth(label);
		
		graphics.setColor(16763392);
		Strings.drawText(label, (56 - width) / 2, y + (boxHeight - Strings.fontHeight) / 2, graphics);
	}
	
	/**
	 * Mirror of drawLeftLabel for the right side. The bar spans x 72 to 127 and the label is
	 * centred on x 100, so a label 30 wide starts at 128 - 86 / 2 = 85.
	 */
	private void drawRightLabel(Graphics graphics, String label)
	{
		int labelHeight = Strings.fontHeight + 2;
		int boxHeight = labelHeight + 4;
		int y = screenHeight - boxHeight;
		
		drawHeaderBar(graphics, 72, y, 56);
		
		int width = Strings.textWidth(label);
		
		graphics.setColor(16763392);
		Strings.drawText(label, 128 - (width + 56) / 2, y + (boxHeight - Strings.fontHeight) / 2, graphics);
	}
	
	/**
	 * Draws a framed panel against the right edge: a filled body, an outline, two black side
	 * lines, and panelEdge frames 0 and 1 as caps at the top and bottom, each Assets.margin tall.
	 * A height below two margins is raised to two margins, so the body height is never negative.
	 */
	private static void drawPanel(Graphics graphics, int panelY, int panelHeight)
	{
		graphics.setClip(0, 0, 128, screenHeight);
		
		if (panelHeight < 2 * Assets.margin)
		{
			panelHeight = 2 * Assets.margin;
		}
		
		int x = 128 - Assets.panelWidth;
		
		graphics.setColor(15982542);
		graphics.fillRect(x + 5, panelY + Assets.margin, Assets.panelWidth - 8, panelHeight - 2 * Assets.margin);

		graphics.setColor(11574154);
		graphics.drawRect(x + 4, panelY + Assets.margin - 1, Assets.panelWidth - 8, panelHeight - 2 * Assets.margin + 1);
		
		graphics.setColor(0);
		graphics.fillRect(x + 3, panelY + Assets.margin, 1, panelHeight - 2 * Assets.margin);
		graphics.fillRect(x + 3 + Assets.panelWidth - 8 + 2, panelY + Assets.margin, 1, panelHeight - 2 * Assets.margin);
		
		Assets.panelEdge.setFrame(0);
		Assets.panelEdge.setPosition(x, panelY);
		Assets.panelEdge.paint(graphics);
		
		Assets.panelEdge.setFrame(1);
		Assets.panelEdge.setPosition(x, panelY + panelHeight - Assets.margin);
		Assets.panelEdge.paint(graphics);
	}
	
	/**
	 * Centres a view of the given height. While zoomLevel is below 1000, it draws the panel shrunk
	 * by shift and clips to 6 pixels inside it. shift stays 0 up to zoomLevel 509. For zoomLevel
	 * 750 and height 160: 25 << 16 / 12800 = 128, times 40960, >> 16 = 80.
	 */
	final void applyViewZoom(Graphics graphics, int height)
	{
		viewHeight = height;
		viewY = (screenHeight - viewHeight) / 2;

		graphics.setClip(0, 0, 128, screenHeight);
		
		int shift = 0;
		
		if (zoomLevel > 500)
		{
			shift = ((zoomLevel - 500) / 10 << 8 << 8) / 12800 * (height << 8) >> 8 >> 8;
		}
		
		if (zoomLevel < 1000)
		{
			drawPanel(graphics, viewY + shift / 2, viewHeight - shift);
			graphics.setClip(viewX + 6, viewY + 6, viewWidth - 12, viewHeight - shift - 12);
		}
	}
	
	/**
	 * Called once per menu or options paint. It counts both timers down to 0. While either runs,
	 * shakeOffset steps 1, 2, 3, -3, -2, -1, 0 and on, so its absolute value wobbles between 0 and
	 * 3.
	 */
	private static void updateArrowTimers()
	{
		if (leftShakeTimer != 0 || rightShakeTimer != 0)
		{
			if (leftShakeTimer > 0)
			{
				leftShakeTimer--;
			}
			
			if (rightShakeTimer > 0)
			{
				rightShakeTimer--;
			}
			
			if (shakeOffset < 3)
			{
				shakeOffset++;
			}
			else
			{
				shakeOffset = -3;
			}
		}
	}
	
	/**
	 * Draws a full-width style bar at (x, y): a black base fontHeight + 6 tall, a 3-pixel stripe
	 * at y + 3 and a 14-pixel band from y + 6.
	 */
	private static void drawHeaderBar(Graphics graphics, int x, int y, int width)
	{
		int barHeight = Strings.fontHeight + 6;
		
		graphics.setColor(0);
		graphics.fillRect(x, y + 1, width, barHeight - 2);
		graphics.setColor(7548175);
		graphics.fillRect(x, y + 3, width, 3);
		graphics.setColor(3214592);
		graphics.fillRect(x, y + 6, width, 14);
	}

	/**
	 * Clears to black and draws backgroundImage right-aligned, so a narrower image leaves black at
	 * the left. A null image leaves only black.
	 */
	private static void drawBackground(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, screenHeight);

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, screenHeight);

		if (Assets.backgroundImage != null)
		{
			graphics.drawImage(Assets.backgroundImage, 128, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	/**
	 * paint calls updateArrowTimers before this, so a timer of 6 lasts 6 menu paints. Shaking
	 * pushes each arrow outward by |shakeOffset|, 0 to 3 pixels.
	 */
	private static void drawArrows(Graphics graphics, int x, int y)
	{
		int leftOffset = 0;
		
		if (leftShakeTimer > 0)
		{
			leftOffset = Math.abs(shakeOffset);
		}
		
		Sprite arrowSprite = Assets.sprites[210];
		
		arrowSprite.setTransform(Sprite.TRANS_NONE);
		arrowSprite.setPosition(0 - leftOffset, y);
		arrowSprite.paint(graphics);
		
		int rightOffset = 0;
		
		if (rightShakeTimer > 0)
		{
			rightOffset = Math.abs(shakeOffset);
		}
		
		arrowSprite.setTransform(Sprite.TRANS_MIRROR);
		arrowSprite.setPosition(128 - arrowSprite.getWidth() + rightOffset, y);
		arrowSprite.paint(graphics);
	}
	
	/**
	 * Overlap test between a world-space box and the 128 by screenHeight camera window. Touching
	 * edges count as on screen. In STATE_FULL_VIEW every box counts.
	 */
	static final boolean isOnScreen(int x, int y, int width, int height)
	{
		if (gameState == STATE_FULL_VIEW)
		{
			return true;
		}
		
		if (x > Level.cameraX + 128)
		{
			return false;
		}
		
		if (x + width < Level.cameraX)
		{
			return false;
		}
		
		if (y > Level.cameraY + screenHeight)
		{
			return false;
		}
		
		if (y + height < Level.cameraY)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Draws one play frame in back-to-front order: the scrolled tile buffer, objects, items,
	 * enemies, projectiles, the player and their effects, particles and popups, then the status
	 * bar when it is dirty, and finally any message. Each entity loop resets the slot's visible
	 * flag and sets it again for slots it draws.
	 */
	private void drawWorld(Graphics graphics)
	{
		int camX = Level.cameraX;
		int camY = Level.cameraY;
		
		// The tile map sits at minus the camera, so absX and absY below are the camera offset in
		// pixels.
		Level.tileMap.posX = -camX;
		Level.tileMap.posY = -camY;
		
		graphics.setClip(0, level.viewTop, 128, screenHeight);
		
		TileMap map = Level.tileMap;

		int absX = Math.abs(map.posX);
		int absY = Math.abs(map.posY);
		
		// Beyond three tiles of movement the whole buffer is rebuilt.
		int limitX = map.tileWidth * 3;
		int limitY = map.tileHeight * 3;
		
		// Incremental scroll. When the camera has crossed a tile edge but moved less than the
		// rebuild limit, one column and/or one row of the wrapping buffer is refilled instead of
		// the whole buffer. bufferOriginX and bufferOriginY follow the buffer's map position, and
		// bufferX and bufferY are the wrap offsets inside it.
		tileUpdate:
		{
			if (map.bufferValid && (map.lastPosX != map.posX || map.lastPosY != map.posY))
			{
				int cpyTileX = 0;
				int cpyTileY = 0;
				int cpyDirection = 0;
				
				// posX falling means the camera moved right. Once it crosses a tile edge, the
				// origin steps one tile, and the column at the old wrap offset is refilled with
				// the new right-hand map column.
				if (map.lastPosX > map.posX)
				{
					if (map.bufferOriginX - map.tileWidth >= map.posX)
					{
						if (map.bufferOriginX - limitX >= map.posX)
						{
							map.bufferValid = false;
							break tileUpdate;
						}
						
						cpyDirection = 1;
						map.bufferOriginX -= map.tileWidth;
						cpyTileX = map.bufferX;
						
						if ((map.bufferX += map.tileWidth) == map.bufferWidth)
						{
							map.bufferX = 0;
						}
					}
				}
				else if (map.posX > map.bufferOriginX)
				{
					// When the camera moves left past the origin, the wrap offset steps back one
					// tile and that column receives the new leftmost map column. A move of a full
					// tile or more beyond the origin forces a full rebuild instead.
					if (map.posX - map.tileWidth >= map.bufferOriginX)
					{
						map.bufferValid = false;
						break tileUpdate;
					}
					
					cpyDirection = 2;
					map.bufferOriginX += map.tileWidth;
					
					if ((map.bufferX -= map.tileWidth) < 0)
					{
						map.bufferX = map.bufferWidth - map.tileWidth;
					}
					
					cpyTileX = map.bufferX;
				}
				
				// Same steps on the vertical axis. Bit 4 marks a new bottom row and bit 8 a new
				// top row.
				if (map.lastPosY > map.posY)
				{
					if (map.bufferOriginY - map.tileHeight >= map.posY)
					{
						if (map.bufferOriginY - limitY >= map.posY)
						{
							map.bufferValid = false;
							break tileUpdate;
						}
						
						cpyDirection |= 4;
						map.bufferOriginY -= map.tileHeight;
						cpyTileY = map.bufferY;
						
						if ((map.bufferY += map.tileHeight) == map.bufferHeight)
						{
							map.bufferY = 0;
						}
					}
				}
				else if (map.posY > map.bufferOriginY)
				{
					if (map.posY - map.tileHeight >= map.bufferOriginY)
					{
						map.bufferValid = false;
						break tileUpdate;
					}
					
					cpyDirection |= 8;
					map.bufferOriginY += map.tileHeight;
					
					if ((map.bufferY -= map.tileHeight) < 0)
					{
						map.bufferY = map.bufferHeight - map.tileHeight;
					}
					
					cpyTileY = map.bufferY;
				}
				
				// srcTileIndex is the map tile at the view's top-left. The copied width and height
				// stop at the map's last column and row, so a strip never reads past the map.
				if (cpyDirection != 0)
				{
					int drawStartX = absX / map.tileWidth;
					int drawStartY = absY / map.tileHeight;
					int srcTileIndex = drawStartX + drawStartY * map.columns;
					int bufferCols = map.bufferWidth / map.tileWidth;
					int bufferRows = map.bufferHeight / map.tileHeight;
					int drawTileWidth = drawStartX + bufferCols <= map.columns ? bufferCols : map.columns - drawStartX;
					int drawTileHeight = drawStartY + bufferRows <= map.rows ? bufferRows : map.rows - drawStartY;
					
					if ((cpyDirection & 3) != 0)
					{
						if ((cpyDirection & 2) != 0)
						{
							map.fillTileRange(cpyTileX, map.bufferY, 1, drawTileHeight, srcTileIndex);
						}
						else
						{
							map.fillTileRange(cpyTileX, map.bufferY, 1, drawTileHeight, srcTileIndex + drawTileWidth - 1);
						}
					}
					
					if ((cpyDirection & 0xc) != 0)
					{
						if ((cpyDirection & 8) != 0)
						{
							map.fillTileRange(map.bufferX, cpyTileY, drawTileWidth, 1, srcTileIndex);
						}
						else
						{
							map.fillTileRange(map.bufferX, cpyTileY, drawTileWidth, 1, srcTileIndex + (drawTileHeight - 1) * map.columns);
						}
					}
				}
			}
		}
		
		// Full rebuild from the view's top-left tile, taking fewer tiles where the map ends. A map
		// 300 wide seen from x 200 with a 144-wide buffer of 16-pixel tiles gives 100 / 16 = 6
		// columns, plus 1 for the remainder, so 7.
		if (!map.bufferValid)
		{
			int left = Math.abs(map.posX);
			int nTilesHorizontal;
			
			if (left + map.bufferWidth <= map.mapWidth)
			{
				nTilesHorizontal = map.bufferWidth / map.tileWidth;
			}
			else
			{
				nTilesHorizontal = (map.mapWidth - left) / map.tileWidth;
				
				if ((map.mapWidth - left) % map.tileWidth != 0)
				{
					nTilesHorizontal++;
				}
			}
			
			int top = Math.abs(map.posY);
			int nTilesVertical;
			
			if (top + map.bufferHeight <= map.mapHeight)
			{
				nTilesVertical = map.bufferHeight / map.tileHeight;
			}
			else
			{
				nTilesVertical = (map.mapHeight - top) / map.tileHeight;
				
				if ((map.mapHeight - top) % map.tileHeight != 0)
				{
					nTilesVertical++;
				}
			}
			
			map.bufferX = 0;
			map.bufferY = 0;
			map.fillTileRange(0, 0, nTilesHorizontal, nTilesVertical, left / map.tileWidth + top / map.tileHeight * map.columns);
			
			// The origin is the camera offset rounded down to a 16-pixel boundary and negated.
			// posX -37 gives -(37 / 16) << 4 = -32. lastPosX and lastPosY are recorded in the same
			// step.
			map.bufferOriginX = -(Math.abs(map.lastPosX = map.posX) / 16) << 4;
			map.bufferOriginY = -(Math.abs(map.lastPosY = map.posY) / 16) << 4;
			map.bufferValid = true;
		}
		
		// Draw start inside the buffer: the wrap offset plus the camera's position within its
		// 16-pixel tile.
		int draw_x = map.bufferX + absX % 16;
		int draw_y = map.bufferY + absY % 16;
		int draw_ty = 0;
		int draw_tx = 0;
		int firstWidth;
		int firstHeight;
		
		// The buffer wraps around, so the view may be drawn in up to four parts.
		if (draw_x + map.viewWidth > map.bufferWidth)
		{
			// bufferWidth 144, draw_x 100 and viewWidth 128 give a first part 44 wide and a
			// wrapped part 84 wide, taken from buffer x 0 and drawn at clip_x + 44.
			firstWidth = map.bufferWidth - draw_x;
			draw_tx = map.viewWidth - firstWidth;
		}
		else
		{
			firstWidth = map.viewWidth;
		}
		
		if (draw_y + map.viewHeight > map.bufferHeight)
		{
			firstHeight = map.bufferHeight - draw_y;
			draw_ty = map.viewHeight - firstHeight;
		}
		else
		{
			firstHeight = map.viewHeight;
		}
		
		// The clip is read before the tile regions are drawn and restored afterwards, and all four
		// parts are placed relative to its origin.
		int clip_x = graphics.getClipX();
		int clip_y = graphics.getClipY();
		int clip_width = graphics.getClipWidth();
		int clip_height = graphics.getClipHeight();
		
		TileMap.drawTileRegion(map.buffer, graphics, draw_x, draw_y, firstWidth, firstHeight, clip_x, clip_y);

		if (draw_tx != 0)
		{
			TileMap.drawTileRegion(map.buffer, graphics, 0, draw_y, draw_tx, firstHeight, clip_x + firstWidth, clip_y);
		}
		
		if (draw_ty != 0)
		{
			TileMap.drawTileRegion(map.buffer, graphics, draw_x, 0, firstWidth, draw_ty, clip_x, clip_y + firstHeight);
			
			if (draw_tx != 0)
			{
				TileMap.drawTileRegion(map.buffer, graphics, 0, 0, draw_tx, draw_ty, clip_x + firstWidth, clip_y + firstHeight);
			}
		}
		
		graphics.setClip(clip_x, clip_y, clip_width, clip_height);
		
		// Recorded so that next frame's incremental test compares against this frame's position.
		map.lastPosX = map.posX;
		map.lastPosY = map.posY;
		
		level.drawHits(graphics, camX, camY);

		Objects objs = level.objects;
		
		// Objects are drawn from the highest slot down, skipping empty slots. Lower slots
		// therefore paint over higher ones.
		for (int i = objs.xs.length - 1; i >= 0; i--)
		{
			if (objs.xs[i] == INVALID_MARKER)
			{
				continue;
			}

			objs.visible[i] = false;

			int x = objs.xs[i];
			int y = objs.ys[i] + level.viewTop;

			if (objs.types[i] == '\u00cb')
			{
				continue;
			}

			int checkX = x;
			int checkWidth = objs.widths[i];
			char type = objs.types[i];

			// Gates are tested with 16 extra pixels on each side; their attached
			// sprite is drawn left of the object.
			if (Objects.isGate(type))
			{
				checkX -= 16;
				checkWidth += 32;
			}

			if (!isOnScreen(checkX, y, checkWidth, objs.heights[i]))
			{
				continue;
			}

			objs.visible[i] = true;

			if (type == '\u00d5')
			{
				// Bobs by up to 5 pixels with player.bobCounter.
				y -= Math.abs(level.player.bobCounter / 2);

				objs.sprites[i].setFrame(objs.frames[i]);
			}

			if (type == '\u00cc')
			{
				objs.sprites[i].setFrame(objs.frames[i]);
			}

			objs.sprites[i].setPosition(x - camX, y - camY);

			// Pulsing objects show frame |offset / 2| while offset is 0 or below, and frame 0
			// above it. Offset -6 gives frame 3.
			if (Objects.isPulsing(type))
			{
				int frame = 0;

				if (objs.offsets[i] <= 0)
				{
					frame = Math.abs(objs.offsets[i] / 2);
				}

				objs.sprites[i].setFrame(frame);
			}

			// Rotating objects divide their frame counter by 3 when the type has 5 frames, and by
			// 7 otherwise. Counter 10 gives frame 3 or frame 1.
			if (Objects.isRotating(type))
			{
				objs.sprites[i].setFrame(objs.frames[i] / (Objects.frameCount(type) == 5 ? 3 : 7));

				if (type == '\u00b3')
				{
					if (objs.states[i] == 1)
					{
						objs.sprites[i].setTransform(Sprite.TRANS_NONE);
					}
					else
					{
						objs.sprites[i].setTransform(Sprite.TRANS_MIRROR);
					}

					int rotY = y + Math.abs(objs.frames[i] - 7) / 2;

					objs.sprites[i].setPosition(x - camX, rotY - camY);
				}
			}
			else if (Objects.isTimed(type))
			{
				objs.sprites[i].setFrame(objs.timers[i]);
			}
			else if (Objects.isGate(type))
			{
				// Gates show frame 1 while frames counts down, one step per paint. After that they
				// show frame 2 once their timer is 0, and frame 0 otherwise.
				if (objs.frames[i] > 0)
				{
					objs.sprites[i].setFrame(1);
					objs.frames[i]--;
				}
				else if (objs.timers[i] == 0)
				{
					objs.sprites[i].setFrame(2);
				}
				else
				{
					objs.sprites[i].setFrame(0);
				}

				// A gate with state n uses attached sprite n - 1 from the block at 66 or 89,
				// depending on its type. It is drawn left of the gate, 12 pixels below its top.
				if (objs.states[i] > 0)
				{
					if (type == 'I')
					{
						objs.attachedSprite = Assets.sprites[66 + objs.states[i] - 1];
					}
					if (type == 'h')
					{
						objs.attachedSprite = Assets.sprites[89 + objs.states[i] - 1];
					}

					if (objs.attachedSprite != null)
					{
						objs.attachedSprite.setPosition(objs.xs[i] - objs.attachedSprite.getWidth() - camX,
								objs.ys[i] - camY + level.viewTop + 12);
						objs.attachedSprite.paint(graphics);
					}
				}
			}
			else if (Objects.isDoor(type))
			{
				// Doors use the same state-to-sprite rule, centred horizontally and resting just
				// above the door.
				if (objs.states[i] > 0)
				{
					if (type == '8')
					{
						objs.attachedSprite = Assets.sprites[66 + objs.states[i] - 1];
					}
					if (type == 'W')
					{
						objs.attachedSprite = Assets.sprites[89 + objs.states[i] - 1];
					}

					if (objs.attachedSprite != null)
					{
						objs.attachedSprite.setPosition(objs.xs[i] + (objs.widths[i] - objs.attachedSprite.getWidth()) / 2 - camX,
								objs.ys[i] - camY + level.viewTop - objs.attachedSprite.getHeight());
						objs.attachedSprite.paint(graphics);
					}
				}
			}
			else if (Objects.isSwitch(type))
			{
				objs.sprites[i].setFrame(objs.extras[i]);
			}

			objs.sprites[i].paint(graphics);

			// Doors get an effect frame above them. Its lift includes the attached sprite's
			// height, so it sits above that sprite, and it bobs with bobCounter.
			if (Objects.isDoor(type))
			{
				int lift = Math.abs(level.player.bobCounter / 2) + (objs.attachedSprite != null ? objs.attachedSprite.getHeight() : 0);
				boolean flip = level.player.bobCounter < 0;

				Assets.effectSprite.setFrame(flip ? 4 : 10);
				Assets.effectSprite.setPosition(x - camX + (objs.widths[i] - Assets.effectWidth) / 2, y - camY - lift - Assets.effectHeight);
				Assets.effectSprite.paint(graphics);
			}
			else if (Objects.isTimed(type))
			{
				int lift = Math.abs(level.player.bobCounter / 2);
				boolean flip = level.player.bobCounter < 0;

				Assets.effectSprite.setFrame(flip ? 4 : 8);
				Assets.effectSprite.setPosition(x - camX, y - objs.heights[i] - camY - lift);
				Assets.effectSprite.paint(graphics);
			}
			else if (type == '\u00b3' && level.levelIndex != 10)
			{
				boolean flip = level.player.bobCounter < 0;

				Assets.effectSprite.setFrame(flip ? 5 : 10);
				Assets.effectSprite.setPosition(x - camX + Assets.effectOffset, y - Assets.effectHeight - camY);
				Assets.effectSprite.paint(graphics);
			}
		}

		Items items = level.items;
		
		// Items use xFixed to mark empty slots, and are drawn at xs and ys.
		for (int i = items.xFixed.length - 1; i >= 0; i--)
		{
			if (items.xFixed[i] == INVALID_MARKER)
			{
				continue;
			}
			
			items.visible[i] = false;
			int x = items.xs[i];
			int y = items.ys[i];
			byte mode = items.modes[i];
			char type = items.types[i];
			
			if (type >= '\u0018' && items.directions[i] == 0 && mode != 2)
			{
				x -= items.sprites[i].getWidth() - Assets.sprites[type].getWidth();
			}
			
			// A negative ext1 spawns smoke above the item on every frame it is reached here.
			if (items.ext1[i] < 0)
			{
				level.spawnSmoke(items.xs[i] + items.widths[i] / 2, items.ys[i] - 10, 16777215, 2, Assets.sprites[205], false);
			}
			
			if (type == '\u001f')
			{
				if (mode != 6)
				{
					y += Math.abs(items.offsets[i] / 2);
				}
				
				if (!items.activated)
				{
					items.timer = 1000;
					
					int leftX = items.rangeStart[i] - camX;
					
					if (level.levelIndex == 5)
					{
						leftX -= 32;
					}
					
					if (level.levelIndex == 10)
					{
						leftX -= 8;
					}
					
					int rightX = items.rangeEnd[i] - camX;
					
					if (level.levelIndex == 5)
					{
						rightX += 32;
					}
					
					if (level.levelIndex == 10)
					{
						rightX += 128;
					}
					
					graphics.setColor(16151296);
					Items.drawBar(graphics, 30, leftX, 0, leftX, screenHeight + 10);
					Items.drawBar(graphics, 30, rightX, 0, rightX, screenHeight + 10);
					graphics.setColor(16185001);
					Items.drawBar(graphics, 30, leftX - 2, 0, leftX, screenHeight + 10);
					Items.drawBar(graphics, 30, rightX - 2, 0, rightX, screenHeight + 10);
					graphics.setColor(16174855);
					Items.drawBar(graphics, 30, leftX + 2, 0, leftX, screenHeight + 10);
					Items.drawBar(graphics, 30, rightX + 2, 0, rightX, screenHeight + 10);
				}
			}

			boolean onScreen = isOnScreen(x, y, items.widths[i], items.heights[i]);
			items.visible[i] = true;
			
			if (type != '\u0015' && !onScreen)
			{
				continue;
			}
			
			int screenX = x - camX;
			int screenY = y - (camY - level.viewTop);
			
			// Once activated, timer drops 35 per frame while the player is within 84 pixels
			// across, and within the item's height plus the player's height vertically. From 1000
			// that takes 29 frames. Then /200.d opens and activated is cleared, so this happens
			// once.
			if (type == '\u001f' && items.activated)
			{
				int dx = Math.abs(level.player.x - (items.xs[i] + items.widths[i] / 2));
				int dy = Math.abs(level.player.y - items.ys[i]);
				
				if (dx <= 84 && dy <= items.heights[i] + level.player.playerHeight)
				{
					if (items.timer > 0)
					{
						items.timer -= 35;
					}
					else
					{
						messageBox = new LoadingScene();
						messageBox.load("/200.d", screenHeight - 2 * Assets.margin, true);
						items.activated = false;
					}
				}
			}
			
			if (type == '\u0015' && mode == 2)
			{
				graphics.setColor(7896435);
				int centerOffset = items.widths[i] / 2 - camX;
				graphics.drawLine(items.xs[i] + centerOffset, items.rangeStart[i] - camY + level.viewTop,
						items.xs[i] + centerOffset, items.ys[i] - camY + items.heights[i] / 2 + level.viewTop);
			}
			
			if (items.directions[i] == 1)
			{
				items.sprites[i].setTransform(Sprite.TRANS_NONE);
			}
			else if (items.directions[i] == 0)
			{
				items.sprites[i].setTransform(Sprite.TRANS_MIRROR);
			}
			
			boolean draw_item = true;
			// Frame counters past the item's frame count wrap to 0. Mode 4 shows frames / 2, and
			// other modes show frames / 3.
			int frame_count = items.frameCount();
			
			if (items.frames[i] > frame_count - 1)
			{
				items.frames[i] = 0;
			}
			
			int frame;
			
			// Mode 1 hides the item once the frame counter reaches 9 and draws sprite 177 at
			// frames / 3 instead.
			if (mode == 1)
			{
				frame = 0;
				draw_item = items.frames[i] / 3 < 3;
			}
			else if (mode == 4)
			{
				frame = items.frames[i] / 2;
			}
			else
			{
				frame = items.frames[i] / 3;
			}
			
			if (draw_item)
			{
				items.sprites[i].setFrame(frame);
				items.sprites[i].setPosition(screenX, screenY);
				items.sprites[i].paint(graphics);
				
				// Drawing any visible item while alertPending is set clears it and starts
				// alertTime at 5000. The player block burns this down by 35 per frame, about 143
				// frames.
				if (level.player.alertPending != 0 && onScreen)
				{
					level.player.alertPending = 0;
					level.player.alertTime = 5000;
				}
			}
			
			if (mode == 1)
			{
				Assets.sprites[177].setFrame(items.frames[i] / 3);
				Assets.sprites[177].setPosition(screenX + (items.widths[i] - Assets.sprites[177].getWidth()) / 2,
						screenY + (items.heights[i] - Assets.sprites[177].getHeight()));
				Assets.sprites[177].paint(graphics);
			}
			
			if (mode != 0 && type == '\u001f')
			{
				int barX = (items.xFixed[i] >> 4) - camX;
				int barY = items.ys[i] - camY + level.viewTop;
				
				// Only mode 23 with timers at 40 or more passes this test.
				if ((items.modes[i] == 8 || items.modes[i] == 23) && items.modes[i] == 23 && items.timers[i] >= 40)
				{
					int centerX = barX + items.widths[i] / 2;
					int centerY = barY + items.widths[i] / 2 + Math.abs(items.offsets[i] / 2);
					int pillHalfWidth = Assets.sprites[173].getWidth() / 2;
					int pillHalfHeight = Assets.sprites[173].getHeight() / 2;
					int playerX = level.player.x - camX;
					int playerY = level.player.y - camY + level.viewTop;
					
					// Ten orbs circle the enemy; any one near the player hurts.
					for (int n = 0; n < 10; n++)
					{
						// Orb n sits at n * 36 + |offset| + 5 degrees on a radius of half the
						// width plus |offset|. The cos and sin products are shifted right by 8.
						int radius = items.widths[i] / 2 + Math.abs(items.offsets[i]);
						int dx = Random.cos(n * 36 + Math.abs(items.offsets[i]) + 5) * radius >> 8;
						int dy = Random.sin(n * 36 + Math.abs(items.offsets[i]) + 5) * radius >> 8;

						graphics.fillRect(centerX - 3 + dx, centerY - 3 + dy, 7, 7);

						Assets.sprites[173].setPosition(centerX - pillHalfWidth + dx, centerY - pillHalfHeight + dy);
						Assets.sprites[173].paint(graphics);

						// Each orb against the middle of the player's body, hitRange to each side and bodyHeight high.
						int distX = Math.abs(centerX + dx - playerX);
						int distY = Math.abs(centerY + dy - playerY + level.player.bodyHeight / 2);

						// A hit knocks the player upward with velocityY -88 and calls hit(10),
						// once for each orb in range this frame.
						if (distX <= level.player.hitRange && distY <= level.player.bodyHeight / 2)
						{
							level.player.velocityY = -88;
							level.player.hit(10);
						}
					}
				}

				// Bar width is energy / maxEnergy of the item width. Energy 5, maximum 10 and
				// width 32 give 5 << 16 / 2560 = 128, times 32 << 8, >> 16 = 16.
				// Items.maxEnergy(type) must not be 0.
				int lifeBarWidth = (items.energy[i] << 8 << 8) / (Items.maxEnergy(type) << 8) * (items.widths[i] << 8) >> 8 >> 8;

				graphics.setColor(0);
				graphics.fillRect(barX - 1, barY, items.widths[i] + 2, 6);
				graphics.setColor(14652481);
				graphics.fillRect(barX, barY + 1, lifeBarWidth, 4);
				graphics.setColor(16573849);
				graphics.fillRect(barX, barY + 1, lifeBarWidth, 2);
			}
		}

		Enemies enemies = level.enemies;
		
		// Enemies use 100 fixed slots, are drawn centred on their position, and bob by |offset| /
		// 2.
		for (int i = 99; i >= 0; i--)
		{
			if (enemies.xs[i] == INVALID_MARKER)
			{
				continue;
			}

			enemies.visible[i] = false;

			int state = enemies.life[i];

			// Odd states below 20 blink the enemy out.
			if (state == INVALID_MARKER || state >= 20 || state % 2 != 1)
			{
				int yOffset = Math.abs(enemies.offsets[i]) / 2;
				int x = enemies.xs[i];
				int y = enemies.ys[i] + yOffset;

				if (isOnScreen(x, y, enemies.widths[i], enemies.heights[i]))
				{
					enemies.visible[i] = true;

					graphics.drawImage(enemies.sprites[i], x - camX, y - camY + level.viewTop, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

		// Projectiles are tested as boxes centred on their position and drawn at that point. A
		// slot with a null sprite is marked visible but draws nothing.
		Projectiles projectiles = level.projectiles;
		
		graphics.setColor(16777215);
		int length = projectiles.ids.length;

		for (int i = length - 1; i >= 0; i--)
		{
			if (projectiles.ids[i] == INVALID_MARKER)
			{
				continue;
			}
			
			projectiles.visible[i] = false;
			
			byte width = projectiles.widths[i];
			byte height = projectiles.heights[i];
			int x = projectiles.xs[i];
			int y = projectiles.ys[i];
			
			if (isOnScreen(x - width / 2, y - height / 2, width, height))
			{
				projectiles.visible[i] = true;
				
				int screenX = x - camX;
				int screenY = y - camY + level.viewTop;

				if (projectiles.sprites[i] != null)
				{
					if (projectiles.facing[i] == 1)
					{
						projectiles.sprites[i].setTransform(Sprite.TRANS_NONE);
					}
					else
					{
						projectiles.sprites[i].setTransform(Sprite.TRANS_MIRROR);
					}
					
					projectiles.sprites[i].setFrame(projectiles.frames[i]);
					projectiles.sprites[i].setPosition(screenX, screenY);
					projectiles.sprites[i].paint(graphics);
				}
			}
		}

		Player player = level.player;
		
		// Odd positive invulnerableTime values hide the player, which makes it blink. Negative odd
		// values give -1 here and still draw.
		if (player.invulnerableTime % 2 != 1)
		{
			int frame = 0;
			
			// Player type 0 advances its sprite every 5 frame counts, and types 1 and 4 every 2.
			// Other types stay on frame 0.
			switch (player.type)
			{
			case 0:
				frame = player.frame / 5;
				break;
			case 1:
			case 4:
				frame = player.frame / 2;
				break;
			default:
				break;
			}
			
			if (player.facing == 1)
			{
				player.sprite.setTransform(Sprite.TRANS_NONE);
			}
			else
			{
				player.sprite.setTransform(Sprite.TRANS_MIRROR);
			}
			
			int x = player.x - Level.cameraX - player.halfWidth;
			int y = player.y - Level.cameraY - player.playerHeight + 4 + level.viewTop;
			
			if (player.shooting)
			{
				// While shooting, the sprite is shifted 17 pixels: left when facing is 0, right
				// otherwise.
				x += 17 * (player.facing == 0 ? -1 : 1);
			}
			
			player.sprite.setFrame(frame);
			player.sprite.setPosition(x, y);
			player.sprite.paint(graphics);
			
			// When not shooting, with charge above 5 and ammo left, a burst sprite is drawn beside
			// the player with 0 to 2 pixels of jitter. Charge 20 with 3 ammo uses sprite 173,
			// above 10 with 2 ammo uses 172, and anything else uses 171.
			if (!player.shooting && player.charge > 5 && player.ammo > 0)
			{
				Sprite burstSprite;

				if (player.charge == 20 && player.ammo >= 3)
				{
					burstSprite = Assets.sprites[173];
				}
				else if (player.charge > 10 && player.ammo >= 2)
				{
					burstSprite = Assets.sprites[172];
				}
				else
				{
					burstSprite = Assets.sprites[171];
				}
				
				burstSprite.setPosition(x + ((player.facing == 0 ? player.playerWidth + 2 - burstSprite.getWidth() : -2) + Random.nextInt(3)),
						y + (9 + Random.nextInt(3)));
				burstSprite.paint(graphics);
			}
			
			// bobCounter is shared by every bobbing effect. It climbs to 10, then jumps to -10, one step
			// per painted frame, so |bobCounter / 2| runs 5..0..5 and the sign picks the effect frame.
			// It advances only while the player is drawn.
			if (player.bobCounter < 10)
			{
				player.bobCounter++;
			}
			else
			{
				player.bobCounter = -10;
			}
			
			// Five effect frames are drawn around the player, pushed outward and up by |bobCounter
			// / 2|. The bobCounter sign picks between the two frame sets.
			if (player.hintTime > 0)
			{
				int lift = Math.abs(player.bobCounter / 2);
				boolean flip = player.bobCounter < 0;
				
				Assets.effectSprite.setFrame(flip ? 0 : 7);
				Assets.effectSprite.setPosition(x - player.halfWidth - lift, y + player.halfHeight);
				Assets.effectSprite.paint(graphics);
				
				Assets.effectSprite.setFrame(flip ? 14 : 12);
				Assets.effectSprite.setPosition(x - player.halfWidth - lift, y - Assets.effectHeight - lift);
				Assets.effectSprite.paint(graphics);
				
				Assets.effectSprite.setFrame(flip ? 1 : 9);
				Assets.effectSprite.setPosition(x + player.playerWidth + lift, y + player.halfHeight);
				Assets.effectSprite.paint(graphics);
				
				Assets.effectSprite.setFrame(flip ? 15 : 13);
				Assets.effectSprite.setPosition(x + player.playerWidth + lift, y - Assets.effectHeight - lift);
				Assets.effectSprite.paint(graphics);
				
				Assets.effectSprite.setFrame(flip ? 2 : 6);
				Assets.effectSprite.setPosition(x + Assets.effectWidth / 2, y - Assets.effectHeight - lift);
				Assets.effectSprite.paint(graphics);
				
				// hintTime and alertTime are millisecond timers, 35 per frame.
				player.hintTime -= 35;
			}
			
			if (player.alertTime > 0)
			{
				int lift = Math.abs(player.bobCounter / 2);
				boolean flip = player.bobCounter < 0;
				
				Assets.effectSprite.setFrame(flip ? 3 : 8);
				Assets.effectSprite.setPosition(x + Assets.effectWidth / 2, y - Assets.effectHeight - lift);
				Assets.effectSprite.paint(graphics);
				
				player.alertTime -= 35;
			}
		}

		level.drawParticles(graphics);
		level.drawFloats(graphics);
		level.drawPopups(graphics);
		
		graphics.setClip(0, level.viewTop, 128, screenHeight);
		
		level.drawEnemies(graphics);
		
		// The status bar repaints only while hudDirty is set, then clears it. Level setup and
		// closing a message set it.
		if (level.hudDirty)
		{
			graphics.setClip(0, 0, 128, screenHeight);
			
			graphics.setColor(15973731);
			graphics.fillRect(0, 0, 128, 20);
			graphics.setColor(5647105);
			graphics.fillRect(0, 17, 128, 1);
			graphics.setColor(16573849);
			graphics.fillRect(0, 18, 128, 1);
			graphics.setColor(0);
			graphics.fillRect(0, 19, 128, 1);
			
			graphics.drawImage(Assets.images[212], 6, 0, Graphics.TOP | Graphics.LEFT);
			
			// Lives are drawn as "x" followed by the count, and the next element starts two digit
			// widths plus 1 further right.
			int x = 7 + Assets.hudOffset;
			
			textBuffer.setLength(0);
			textBuffer.append("x");
			textBuffer.append(level.player.lives);
			
			Strings.drawStatText(textBuffer.toString(), x, 2, graphics);
			x += (Assets.digitWidth << 1) + 1;
			
			graphics.setClip(0, 0, 128, screenHeight);
			
			int barY = 1;
			int barHeight = 5;
			
			// Ammo -1 means there is no ammo bar: the energy bar moves down 2 and grows to 6
			// pixels tall.
			if (level.player.ammo == -1)
			{
				barY += 2;
				barHeight = 6;
			}
			
			// The energy bar fills energy / 20 of its 23 pixels, since 5120 is 20 << 8 and 5888 is
			// 23 << 8. Energy 10 gives 10 << 16 / 5120 = 128, times 5888, >> 16 = 11.
			int energyWidth = (level.player.energy << 8 << 8) / 5120 * 5888 >> 8 >> 8;
			
			graphics.setColor(0);
			graphics.fillRect(x + 1, barY, 23, barHeight);
			graphics.fillRect(x, barY + 1, 25, barHeight - 2);
			graphics.setColor(3425588);
			graphics.fillRect(x + 1, barY + 1, 23, barHeight - 2);
			graphics.setColor(10129017);
			graphics.fillRect(x + 1, barY + 2, 23, 1);
			graphics.setColor(13576752);
			graphics.fillRect(x + 1, barY + 1, energyWidth, barHeight - 2);
			graphics.setColor(15978929);
			graphics.fillRect(x + 1, barY + 2, energyWidth, 1);
			
			if (level.player.ammo != -1)
			{
				// Same scale over a 10-point range: ammo 10 fills all 23 pixels and ammo 5
				// gives 11.
				int ammoWidth = (level.player.ammo << 8 << 8) / 2560 * 5888 >> 8 >> 8;
				
				graphics.setColor(0);
				graphics.fillRect(x + 1, 6, 23, barHeight);
				graphics.fillRect(x, 7, 25, barHeight - 2);
				graphics.setColor(3425588);
				graphics.fillRect(x + 1, 7, 23, barHeight - 2);
				graphics.setColor(10129017);
				graphics.fillRect(x + 1, 8, 23, 1);
				graphics.setColor(2970562);
				graphics.fillRect(x + 1, 7, ammoWidth, barHeight - 2);
				graphics.setColor(14607333);
				graphics.fillRect(x + 1, 8, ammoWidth, 1);
			}
			
			x += 26;
			
			// Each of the four inventory slots that holds 1 adds an icon from images 140 to 143, 4
			// pixels apart.
			for (int i = 0; i < 4; i++)
			{
				if (level.player.inventory[i] == 1)
				{
					graphics.drawImage(Assets.images[i + 140], x, 2, Graphics.TOP | Graphics.LEFT);
					x += 4;
				}
			}
			
			textBuffer.setLength(0);
			textBuffer.append(level.player.score);
			// The score is right-aligned 4 pixels from the edge, and its width is counted in digit
			// widths.
			int scoreX = 128 - (textBuffer.length() * Assets.digitWidth + 4);
			
			Strings.drawStatText(textBuffer.toString(), scoreX, 2, graphics);
			
			level.hudDirty = false;
		}
		
		if (messageShown)
		{
			messageBox.draw(graphics);
		}
	}
	
	private static void fillScreen(Graphics graphics)
	{
		graphics.setColor(8703479);
		graphics.fillRect(0, 0, 128, screenHeight);
	}

	/**
	 * Steps fadeProgress down with a synchronous repaint per step, so each value is painted before
	 * the next. The loop body runs at least once, so fadeProgress 0 gives one paint at -1.
	 */
	private void fadeOut()
	{
		do
		{
			fadeProgress--;
			repaint();
			serviceRepaints();
		}
		while (fadeProgress > 0);
	}
	
	/**
	 * Draws the frame for gameState in three switches: play and level screens, then menu screens,
	 * then start-up screens. Each state value appears in at most one of them. Several animations
	 * advance here rather than in run (transitionTimer, bobCounter, orbitAngle and the arrow
	 * nudge), so they move once per paint.
	 */
	public final void paint(Graphics graphics)
	{
		if (readyToPaint == false)
		{
			return;
		}
		
		readyToPaint = false;
		
		int height = getHeight();
		
		// screenHeight only grows, keeping the largest height the canvas has reported.
		if (height > screenHeight)
		{
			screenHeight = height;
		}
		
		graphics.setFont(Strings.font);
		
		switch (gameState)
		{
		case STATE_PLAYING:
			drawWorld(graphics);
			break;
		case STATE_LEVEL_COMPLETE:
		{
			drawWorld(graphics);
			
			graphics.setClip(0, 0, 128, screenHeight);
			level.drawFloats(graphics);
			
			int sliderHeight = screenHeight;
			int sliderOffset = 0;
			int y = Assets.margin + 5;
			
			if (level.transitionTimer > 500)
			{
				// Same scale as applyViewZoom: the panel stays whole up to transitionTimer 509 and is
				// fully closed at 1000. For transitionTimer 750 and height 160 the offset is 80, so the
				// panel is drawn 80 tall from y 40.
				sliderOffset = ((level.transitionTimer - 500) / 10 << 8 << 8) / 12800 * (sliderHeight << 8) >> 8 >> 8;
			}
			
			drawPanel(graphics, sliderOffset / 2, sliderHeight - sliderOffset);
			
			if (sliderOffset == 0)
			{
				// The statistics use the large system font. The small system font is set once they
				// are drawn.
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));

				int lineHeight = graphics.getFont().getHeight() + 1;
				
				graphics.setColor(15653834);
				
				// Works out to transitionTimer / 5. For 1000: 100 << 16 / 12800 = 512, times 25600, >>
				// 16 = 200. The colour test below is true for 11..19 of every 20. The state below
				// is 5 - transitionTimer / 100 with truncation: 500 gives 0, 250 gives 5 - 2 = 3 and 0
				// gives all 5 lines. transitionTimer must stay below 32768 or the << 16 overflows.
				int blink = (level.transitionTimer / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;
				// Number of statistic lines revealed so far.
				int state = 5 - ((level.transitionTimer << 8 << 8) / 128000 * 1280 >> 8 >> 8);
				// Bursts spawn left of the count column, two digit widths in from x 108.
				int numberX = 108 - graphics.getFont().stringWidth("00");
				
				if (state > 0)
				{
					graphics.setColor(5261894);
					
					if (state == 1 && blink % 20 > 10)
					{
						graphics.setColor(12755590);
					}
					
					graphics.setClip(10, 0, 108, screenHeight);
					Strings.drawLabelText(Strings.lookup("19"), y, graphics);
					textBuffer.setLength(0);
					textBuffer.append(level.player.enemiesKilled);
					textBuffer.append("/");
					textBuffer.append(level.player.enemiesTotal);
					
					graphics.drawString(textBuffer.toString(), 118, y, Graphics.TOP | Graphics.RIGHT);
					
					// A full count on the newest line sets off a burst on every paint while that
					// line is newest. The enemy line fires even at 0/0, but items and secrets need
					// at least one found.
					if (state == 1 && level.player.enemiesKilled == level.player.enemiesTotal)
					{
						level.spawnSpriteBurst(numberX, y - lineHeight / 2, 15983453, 20, Assets.sprites[205], true);
					}
					
					y += lineHeight;
				}
				
				if (state > 1)
				{
					graphics.setColor(5261894);
					
					if (state == 2 && blink % 20 > 10)
					{
						graphics.setColor(12755590);
					}
					
					Strings.drawLabelText(Strings.lookup("20"), y, graphics);
					textBuffer.setLength(0);
					textBuffer.append(level.player.itemsFound);
					textBuffer.append("/");
					textBuffer.append(level.player.itemsTotal);
					
					graphics.drawString(textBuffer.toString(), 118, y, Graphics.TOP | Graphics.RIGHT);
					
					if (state == 2 && level.player.itemsFound > 0 && level.player.itemsFound == level.player.itemsTotal)
					{
						level.spawnSpriteBurst(numberX, y - lineHeight / 2, 15983453, 20, Assets.sprites[205], true);
					}
					
					y += lineHeight;
				}
				
				if (state > 2)
				{
					graphics.setColor(5261894);
					
					if (state == 3 && blink % 20 > 10)
					{
						graphics.setColor(12755590);
					}
					
					Strings.drawLabelText(Strings.lookup("22"), y, graphics);
					textBuffer.setLength(0);
					textBuffer.append(level.player.secretsFound);
					textBuffer.append("/");
					textBuffer.append(level.player.secretsTotal);
					
					graphics.drawString(textBuffer.toString(), 118, y, Graphics.TOP | Graphics.RIGHT);
					
					if (state == 3 && level.player.secretsFound > 0 && level.player.secretsFound == level.player.secretsTotal)
					{
						level.spawnSpriteBurst(numberX, y - lineHeight / 2, 15983453, 20, Assets.sprites[205], true);
					}
					
					y += lineHeight;
				}
				
				if (state > 3)
				{
					graphics.setColor(5261894);
					
					if (state == 4 && blink % 20 > 10)
					{
						graphics.setColor(12755590);
					}
					
					Strings.drawLabelText(Strings.lookup("21"), y, graphics);
					textBuffer.setLength(0);
					textBuffer.append(level.player.deaths);
					
					graphics.drawString(textBuffer.toString(), 118, y, Graphics.TOP | Graphics.RIGHT);
					
					y += lineHeight;
				}
				
				if (state > 4)
				{
					graphics.setColor(5261894);
					
					if (state == 5 && blink % 20 > 10)
					{
						graphics.setColor(12755590);
					}
					
					Strings.drawLabelText(Strings.lookup("23"), y, graphics);
					
					textBuffer.setLength(0);
					
					// time is in milliseconds, so 125000 shows 2:05.
					int seconds = level.player.time / 1000;
					int mins = seconds / 60;
					int secs = seconds % 60;
					
					textBuffer.append(mins);
					textBuffer.append(":");
					
					if (secs < 10)
					{
						textBuffer.append("0");
					}
					
					textBuffer.append(secs);
					graphics.drawString(textBuffer.toString(), 118, y, Graphics.TOP | Graphics.RIGHT);
				}
				
				graphics.setClip(0, 0, 128, screenHeight);
				
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			}
			
			if (level.transitionTimer > 0)
			{
				// transitionTimer drops 35 per paint and is clamped at 0. Once it reaches 0, effect
				// frame 8 is drawn at the bottom.
				level.transitionTimer -= 35;
			}
			
			if (level.transitionTimer < 0)
			{
				level.transitionTimer = 0;
			}
			
			if (level.transitionTimer == 0)
			{
				Assets.effectSprite.setFrame(8);
				Assets.effectSprite.setPosition((128 - Assets.effectWidth) / 2, (screenHeight - sliderHeight) / 2 + sliderHeight - Assets.effectHeight);
				Assets.effectSprite.paint(graphics);
			}
			
			graphics.setClip(0, 0, 128, screenHeight);
			
			level.updateAndDrawParticles(graphics, true);
			break;
		}
		// Plain fill, then the intro message if one is shown, then the logo at the bottom right.
		case STATE_LEVEL_INTRO:
			fillScreen(graphics);
			
			if (messageShown)
			{
				messageBox.draw(graphics);
			}
			
			graphics.drawImage(Assets.logoImage, 125, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		// With no message shown, draws the lookup "41" prompt in a footer of footerSprite tiles
		// running from x 72 to the right edge.
		case STATE_LEVEL_READY:
		{
			fillScreen(graphics);
			
			if (messageShown)
			{
				messageBox.draw(graphics);
				break;
			}
			
			String text = Strings.lookup("41");
			int footerHeight = Assets.footerHeight;
			int y = screenHeight - footerHeight;
			
			Assets.footerSprite.setFrame(0);
			Assets.footerSprite.setPosition(72, y);
			Assets.footerSprite.paint(graphics);
			Assets.footerSprite.setFrame(1);
			
			int x = 72 + Assets.tileStep;

			// Frame 0 caps the left end, and frame 1 repeats every tileStep pixels until x reaches
			// 128, so tileStep must be positive.
			do
			{
				Assets.footerSprite.setPosition(x, y);
				Assets.footerSprite.paint(graphics);
			}
			while ((x += Assets.tileStep) < 128);
			
			int textWidth = Strings.textWidth(text);
			graphics.setColor(5261894);
			footerHeight += 7;
			// The prompt is centred between x 72 and the edge: a text 40 wide starts at 128 - 84 /
			// 2 = 86.
			Strings.drawText(text, 128 - (textWidth + 44) / 2, y + (footerHeight - Strings.fontHeight) / 2, graphics);
			break;
		}
		case STATE_END_TEXT:
			graphics.setColor(level.backgroundColor);
			graphics.fillRect(0, 0, 128, screenHeight);
			
			// An error while drawing the message is printed, and the rest of the frame still runs.
			try
			{
				if (messageShown)
				{
					messageBox.draw(graphics);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			break;
		case STATE_END_SCREEN:
			// orbitAngle steps by 10 per paint from 0 to 360, then restarts at 0.
			if (orbitAngle < 360)
			{
				orbitAngle += 10;
			}
			else
			{
				orbitAngle -= 360;
			}
			
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, screenHeight);
			
			graphics.drawImage(Assets.gameOverImage, 64, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			
			// Three icons orbit the game-over image, 120 degrees apart.
			for (int i = 0; i < 3; i++)
			{
				// The icons trace an ellipse around the fixed point (52, 48), 30 pixels across and
				// 15 up and down, and it does not follow screenHeight.
				int x = 52 + (Random.cos(orbitAngle + i * 120) * 30 >> 8);
				int y = 48 + (Random.sin(orbitAngle + i * 120) * 30 >> 8) / 2;
				graphics.drawImage(Assets.gameOverFlashImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
			}
			
			graphics.drawImage(Assets.gameOverTextImage, 64, screenHeight / 2 + Assets.gameOverImage.getHeight() / 2 + Assets.gameOverTextImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			break;
		}
		
		switch (gameState)
		{
		case STATE_MAIN_MENU:
		{
			drawBackground(graphics);

			int lineHeight = Strings.fontHeight + 6;
			int y = screenHeight - lineHeight;
			graphics.setClip(0, 0, 128, screenHeight);

			drawHeaderBar(graphics, 0, y, 128);
			
			if (gameState != STATE_MAIN_MENU && gameState != STATE_OPTIONS)
			{
				break;
			}
			
			updateArrowTimers();
			drawArrows(graphics, 0, y + (lineHeight - Assets.sprites[210].getHeight()) / 2);
			
			int itemY = screenHeight - lineHeight + (lineHeight - Assets.menuItemHeight) / 2;
			Sprite sprite = Assets.menuItemSprite;
			
			// The menu sprite frame is the pendingAction index, centred in the bottom bar between
			// the arrows.
			sprite.setFrame(pendingAction);
			sprite.setPosition((128 - Assets.menuItemWidth) / 2, itemY);
			sprite.paint(graphics);
			break;
		}
		case STATE_OPTIONS:
		{
			drawBackground(graphics);
			
			graphics.setClip(0, 0, 128, screenHeight);
			
			int lineHeight = Strings.fontHeight + 6;
			int y = screenHeight - lineHeight;
			int labelY = screenHeight - lineHeight + (lineHeight - Assets.menuItemHeight) / 2;
			int valueY = screenHeight - lineHeight + (lineHeight - Assets.softKeyHeight) / 2;
			
			graphics.setClip(0, 0, 128, screenHeight);
			
			drawHeaderBar(graphics, 0, y, 128);
			updateArrowTimers();
			drawArrows(graphics, 0, y + (lineHeight - Assets.sprites[210].getHeight()) / 2);
			
			graphics.setColor(61440);
			
			int spacing = Assets.softKeyWidth + 2;
			int startX = (128 - (Assets.iconWidth + spacing)) / 2;
			
			// Volume 0, 30, 70 and 100 show toggle frames 1 to 4, and any other volume keeps
			// whatever frame was set last. Row 1 shows frame 0 for vibration on and frame 1 for
			// off, and row 2 shows menu frame 6.
			if (subMenuIndex == 0)
			{
				Assets.softKeys.setFrame(2);
				Assets.softKeys.setPosition(startX, valueY);
				Assets.softKeys.paint(graphics);
				
				if (Stats.volume == 0)
				{
					Assets.toggleSprite.setFrame(1);
				}
				
				if (Stats.volume == 30)
				{
					Assets.toggleSprite.setFrame(2);
				}
				
				if (Stats.volume == 70)
				{
					Assets.toggleSprite.setFrame(3);
				}
				
				if (Stats.volume == 100)
				{
					Assets.toggleSprite.setFrame(4);
				}
				
				Assets.toggleSprite.setPosition(startX + spacing, labelY);
				Assets.toggleSprite.paint(graphics);
			}
			
			if (subMenuIndex == 1)
			{
				Assets.softKeys.setFrame(4);
				Assets.softKeys.setPosition(startX, valueY);
				Assets.softKeys.paint(graphics);
				
				if (Stats.vibrationOn)
				{
					Assets.toggleSprite.setFrame(0);
				}
				else
				{
					Assets.toggleSprite.setFrame(1);
				}
				
				Assets.toggleSprite.setPosition(startX + spacing, labelY);
				Assets.toggleSprite.paint(graphics);
			}
			
			if (subMenuIndex == 2)
			{
				Assets.menuItemSprite.setFrame(6);
				Assets.menuItemSprite.setPosition((128 - Assets.menuItemWidth) / 2, labelY);
				Assets.menuItemSprite.paint(graphics);
			}
			
			break;
		}
		case STATE_INSTRUCTIONS:
			drawBackground(graphics);
			
			try
			{
				if (messageShown)
				{
					messageBox.draw(graphics);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			graphics.setClip(0, 0, 128, screenHeight);
			break;
		case STATE_CONTINUE_PROMPT:
			drawBackground(graphics);
			messageBox.draw(graphics);
			
			graphics.setClip(0, 0, 128, screenHeight);
			
			// The soft-key labels are left out while zoomLevel is above 500.
			if (zoomLevel <= 500)
			{
				drawLeftLabel(graphics, Strings.lookup("17"));
				drawRightLabel(graphics, Strings.lookup("18"));
			}
			
			break;
		default:
			break;
		}
		
		switch (gameState)
		{
		case STATE_LOGO:
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, screenHeight);
			
			// lift is fadeProgress / fadeSteps of two thirds of screenHeight, so with height 160
			// it starts at 106. fadeOut counts it down to 0, and the image settles at the centre.
			int lift = (fadeProgress << 8 << 8) / (fadeSteps << 8) * (screenHeight / 3 << 1 << 8) >> 8 >> 8;
			graphics.drawImage(splashImage, 64, screenHeight / 2 - lift, Graphics.VCENTER | Graphics.HCENTER);
			break;
		}
		case STATE_SPLASH:
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, screenHeight);
			
			int x = 0;
			int y = 0;
			
			// While the second fadeOut pass runs, fadeProgress is above 0 and the splash jitters
			// by 0 to 3 pixels in each direction.
			if (fadeProgress > 0)
			{
				x = Random.nextInt(4);
				y = Random.nextInt(4);
			}
			
			graphics.drawImage(splashImage, x + 64, screenHeight / 2 + y, Graphics.VCENTER | Graphics.HCENTER);
			break;
		}
		case STATE_FADE_TO_TITLE:
		{
			graphics.drawImage(splashImage, 64, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			
			// Alpha is fadeProgress / fadeSteps of 255. Step 1 of 5 gives 65536 / 1280 = 51, times
			// 65280, >> 16 = 50, and step 5 gives 255.
			int alpha = (fadeProgress << 8 << 8) / (fadeSteps << 8) * 65280 >> 8 >> 8;
			
			Image srcImage = Assets.backgroundImage;
			
			int[] pixels = new int[srcImage.getWidth() * srcImage.getHeight()];
			srcImage.getRGB(pixels, 0, srcImage.getWidth(), 0, 0, srcImage.getWidth(), srcImage.getHeight());
			
			for (int i = pixels.length; i-- != 0;)
			{
				// Keeps each pixel's RGB and replaces its alpha byte, so the whole background is
				// drawn at one uniform alpha. A full pixel array and a new image are allocated for
				// every fade step.
				pixels[i] = (pixels[i] & 0xFFFFFF) + (alpha << 24);
			}
			
			fadeImage = Image.createRGBImage(pixels, srcImage.getWidth(), srcImage.getHeight(), true);
			graphics.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case STATE_TITLE:
			drawBackground(graphics);
			graphics.drawImage(Assets.logoImage, 125, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case STATE_SOUND_PROMPT:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, screenHeight);
			graphics.setColor(15963649);
			
			Strings.drawTextCentered(Strings.lookup("16"), (screenHeight - Strings.fontHeight) / 2, graphics);
			
			Assets.softKeys.setFrame(0);
			Assets.softKeys.setPosition(0, screenHeight - Assets.softKeyHeight);
			Assets.softKeys.paint(graphics);
			
			Assets.softKeys.setFrame(1);
			Assets.softKeys.setPosition(128 - Assets.softKeyWidth, screenHeight - Assets.softKeyHeight);
			Assets.softKeys.paint(graphics);
			break;
		default:
			break;
		}
		
		readyToPaint = true;
	}

	/**
	 * Defaults: music on at volume 30, and vibration on.
	 */
	private static void resetSettings()
	{
		Stats.musicOn = true;
		Stats.volume = 30;
		Stats.vibrationOn = true;
	}
	
	/**
	 * Overwrites record 1 of store "A" with the music flag, the volume byte and the vibration
	 * flag, in the order initGame reads them. Record ids in a new store start at 1, which is where
	 * initGame's addRecord put the settings. The store is opened without create, and any error is
	 * dropped.
	 */
	private static void saveSettings()
	{
		try
		{
			settingsStore = RecordStore.openRecordStore("A", false);
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataWriter = new DataOutputStream(byteStream);
			
			dataWriter.writeBoolean(Stats.musicOn);
			dataWriter.writeByte(Stats.volume);
			dataWriter.writeBoolean(Stats.vibrationOn);
			
			settingsStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
			settingsStore.closeRecordStore();
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Writes one record to store storeName. loadGame reads the same fields in the same order, so any
	 * change must be made in both. The old store is deleted first, so the record added here is the
	 * only one. Each section has its own catch: a throw skips the rest of that section, and the
	 * record is still written.
	 */
	public final void saveGame(String storeName)
	{
		deleteStore(storeName);
		
		try
		{
			gameStore = RecordStore.openRecordStore(storeName, true);
			
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataWriter = new DataOutputStream(byteStream);

			// levelIndex comes first, because loadGame needs it before setupLevel can run.
			dataWriter.writeByte(level.levelIndex);
			
			Player p = level.player;
			
			// Player fields are written after level.finishFloats(), so they hold the rewards of
			// every float still pending.
			level.finishFloats();
			
			try
			{
				dataWriter.writeInt(p.x);
				dataWriter.writeInt(p.y);
				dataWriter.writeInt(p.safeX);
				dataWriter.writeInt(p.safeY);
				dataWriter.writeInt(p.velocityX);
				dataWriter.writeInt(p.velocityY);
				dataWriter.writeInt(p.invulnerableTime);
				
				// energy, ammo and lives are stored as single bytes, so only their low 8 bits are
				// kept.
				dataWriter.writeByte(p.energy);
				dataWriter.writeByte(p.ammo);
				
				dataWriter.writeInt(p.score);
				dataWriter.writeByte(p.lives);
				
				dataWriter.writeInt(p.fallDistance);
				
				for (int i = 0; i < 4; i++)
				{
					dataWriter.writeByte(p.inventory[i]);
				}
				
				for (int i = 0; i < 8; i++)
				{
					dataWriter.writeByte(p.historyX[i]);
					dataWriter.writeByte(p.historyY[i]);
					dataWriter.writeByte(p.historyTime[i]);
				}
				
				dataWriter.writeInt(p.enemiesKilled);
				dataWriter.writeInt(p.enemiesTotal);
				dataWriter.writeInt(p.itemsFound);
				dataWriter.writeInt(p.itemsTotal);
				dataWriter.writeInt(p.secretsFound);
				dataWriter.writeInt(p.secretsTotal);
				dataWriter.writeInt(p.deaths);
				dataWriter.writeInt(p.time);
				dataWriter.writeInt(p.hintTime);
				dataWriter.writeInt(p.alertPending);
				dataWriter.writeInt(p.alertTime);
			}
			catch (Throwable e)
			{
			}

			Items items = level.items;
			int nItems = 0;
			
			try
			{
				// Each block writes its count before its records, so loadGame knows how many to
				// read. Items scan 50 slots, enemies 100 and objects 200.
				for (int i = 0; i < 50; i++)
				{
					if (items.xFixed[i] != INVALID_MARKER)
					{
						nItems++;
					}
				}
				
				dataWriter.writeInt(nItems);
				
				// Live entries are packed. loadGame places them in slots 0 to n - 1, so slot
				// numbers can change across a save and load.
				for (int i = 0; i < 50; i++)
				{
					if (items.xFixed[i] == INVALID_MARKER)
					{
						continue;
					}
					
					dataWriter.writeInt(items.xFixed[i]);
					dataWriter.writeInt(items.ys[i]);
					dataWriter.writeInt(items.rangeStart[i]);
					dataWriter.writeInt(items.rangeMid[i]);
					dataWriter.writeInt(items.rangeEnd[i]);
					
					dataWriter.writeByte(items.frames[i]);
					dataWriter.writeByte(items.types[i]);
					dataWriter.writeByte(items.directions[i]);
					dataWriter.writeByte(items.modes[i]);
					dataWriter.writeByte(items.timers[i]);
					dataWriter.writeByte(items.energy[i]);
					dataWriter.writeByte(items.flags[i]);
					dataWriter.writeInt(items.ext1[i]);
					dataWriter.writeByte(items.ext2[i]);
					dataWriter.writeByte(items.ext3[i]);
					dataWriter.writeByte(items.ext4[i]);
				}
				
				dataWriter.writeBoolean(items.activated);
				dataWriter.writeInt(items.timer);
			}
			catch (Throwable e)
			{
			}

			Enemies enemies = level.enemies;
			int nEnemies = 0;
			
			try
			{
				for (int i = 0; i < 100; i++)
				{
					if (enemies.xs[i] != INVALID_MARKER)
					{
						nEnemies++;
					}
				}

				dataWriter.writeInt(nEnemies);

				for (int i = 0; i < 100; i++)
				{
					if (enemies.xs[i] == INVALID_MARKER)
					{
						continue;
					}

					dataWriter.writeInt(enemies.xs[i]);
					dataWriter.writeInt(enemies.ys[i]);
					dataWriter.writeByte(enemies.speedX[i]);
					dataWriter.writeByte(enemies.speedY[i]);
					dataWriter.writeInt(enemies.life[i]);
					dataWriter.writeByte(enemies.timers[i]);
					dataWriter.writeChar(enemies.types[i]);
					dataWriter.writeByte(enemies.offsets[i]);
				}
			}
			catch (Throwable e)
			{
			}
			
			Objects objs = level.objects;
			int nObjects = 0;
			
			try
			{
				for (int i = 0; i < 200; i++)
				{
					if (objs.xs[i] != INVALID_MARKER)
					{
						nObjects++;
					}
				}

				dataWriter.writeInt(nObjects);

				for (int i = 0; i < 200; i++)
				{
					if (objs.xs[i] == INVALID_MARKER)
					{
						continue;
					}

					dataWriter.writeInt(objs.xs[i]);

					if (objs.types[i] == '\u00cb')
					{
						dataWriter.writeInt(objs.ys[i] + 48);
					}
					else
					{
						dataWriter.writeInt(objs.ys[i]);
					}

					dataWriter.writeChar(objs.types[i]);
					dataWriter.writeByte(objs.frames[i]);
					dataWriter.writeByte(objs.offsets[i]);
					dataWriter.writeByte(objs.flags[i]);

					char type = objs.types[i];

					// Each object type stores its own set of extra fields.
					if (type == '\u00b3')
					{
						// Each branch must match the branch for the same type in loadGame. The
						// first test that matches wins, so the order of the tests matters for any
						// type that passes more than one.
						dataWriter.writeChar(objs.extras[i]);
					}
					else if (Objects.hasPath(type))
					{
						dataWriter.writeChar(objs.subtypes[i]);
						dataWriter.writeChar(objs.timers[i]);
						dataWriter.writeInt(objs.startX[i]);
						dataWriter.writeInt(objs.targetX[i]);
						dataWriter.writeInt(objs.startY[i]);
						dataWriter.writeInt(objs.targetY[i]);
						dataWriter.writeChar(objs.states[i]);
					}
					else if (Objects.isTimed(type))
					{
						dataWriter.writeChar(objs.subtypes[i]);
						dataWriter.writeChar(objs.timers[i]);
					}
					else if (Objects.isSwitch(type))
					{
						dataWriter.writeChar(objs.subtypes[i]);
						dataWriter.writeChar(objs.timers[i]);
						dataWriter.writeChar(objs.frames[i]);
						dataWriter.writeChar(objs.states[i]);
						dataWriter.writeChar(objs.extras[i]);
					}
					else if (Objects.isGate(type))
					{
						dataWriter.writeChar(objs.subtypes[i]);
						dataWriter.writeChar(objs.timers[i]);
						dataWriter.writeChar(objs.states[i]);
					}
					else if (Objects.isDoor(type))
					{
						dataWriter.writeChar(objs.subtypes[i]);
						dataWriter.writeChar(objs.states[i]);
						dataWriter.writeChar(objs.frames[i]);
						dataWriter.writeChar(objs.flags[i]);
					}
					else if (Objects.isLift(type))
					{
						dataWriter.writeChar(objs.subtypes[i]);
						dataWriter.writeChar(objs.timers[i]);
						dataWriter.writeChar(objs.frames[i]);
						dataWriter.writeChar(objs.states[i]);
					}
					else if (Objects.needsItem(type))
					{
						dataWriter.writeChar(objs.states[i]);
					}
					else if (type == '\u00cb')
					{
						dataWriter.writeChar(objs.subtypes[i]);
						dataWriter.writeChar(objs.timers[i]);
					}
					else if (type == '\u00d5' || type == '\u00cc')
					{
						dataWriter.writeChar(objs.frames[i]);
					}
				}
			}
			catch (Throwable e)
			{
			}
			
			// level.saveEnemies writes its own block after the object records, and
			// level.loadEnemies reads it back at the same point.
			level.saveEnemies(dataWriter);
			
			dataWriter.writeBoolean(level.endingActive);
			dataWriter.writeInt(level.endingTimer);
			
			// The freshly created store receives its first record here, and loadGame reads that
			// record back.
			gameStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
			
			gameStore.closeRecordStore();
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			// The store is closed again in finally. A second close of an already closed store
			// throws, and that error is ignored.
			if (gameStore != null)
			{
				try
				{
					gameStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Deletes the named store, ignoring any error such as a missing store.
	 */
	public static void deleteStore(String storeName)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rebuilds the level from the first record in storeName. entrance -1 puts the player at the
	 * saved position. Any other value leaves placement to setupLevel, which looks for a matching
	 * entry point. showReady chooses STATE_LEVEL_READY over STATE_PLAYING at the end.
	 */
	public final boolean loadGame(String storeName, int entrance, boolean showReady)
	{
		try
		{
			gameStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration enumerator = gameStore.enumerateRecords(null, null, false);
			
			// Only the first record from the enumeration is read.
			int recordId = enumerator.nextRecordId();
			byte[] data = gameStore.getRecord(recordId);
			
			DataInputStream dataReader = new DataInputStream(new ByteArrayInputStream(data));
			
			// A levelIndex above 10 is a bonus level. Moving into or out of one counts as bonus,
			// and then setupLevel is called with showReady false.
			boolean wasBonusLevel = level.levelIndex > 10;
			level.levelIndex = dataReader.readByte();
			boolean bonusLevel = wasBonusLevel || level.levelIndex > 10;
			
			setupLevel(!bonusLevel, entrance);
			
			// Across bonus levels the player's current stats are kept.
			boolean keepStats = bonusLevel && !showReady;
			
			Player p = level.player;
			
			try
			{
				int tx = dataReader.readInt();
				int ty = dataReader.readInt();
				
				// The saved position is always read, to keep the stream in step, but it is applied
				// only for entrance -1. moveTo receives it shifted left by 4.
				if (entrance == -1)
				{
					p.x = tx;
					p.y = ty;
					
					p.moveTo(p.x << 4, p.y << 4, false);
				}
				
				p.safeX = dataReader.readInt();
				p.safeY = dataReader.readInt();
				p.velocityX = dataReader.readInt();
				p.velocityY = dataReader.readInt();
				p.invulnerableTime = dataReader.readInt();
				
				byte energy = dataReader.readByte();
				byte ammo = dataReader.readByte();
				int score = dataReader.readInt();
				byte lives = dataReader.readByte();
				
				if (!keepStats)
				{
					p.energy = energy;
					p.ammo = ammo;
					p.score = score;
					p.lives = lives;
				}
				
				p.fallDistance = dataReader.readInt();
				
				for (int i = 0; i < 4; i++)
				{
					byte item = dataReader.readByte();
					
					if (!keepStats)
					{
						p.inventory[i] = item;
					}
				}
				
				for (int i = 0; i < 8; i++)
				{
					p.historyX[i] = dataReader.readByte();
					p.historyY[i] = dataReader.readByte();
					p.historyTime[i] = dataReader.readByte();
				}
				
				p.enemiesKilled = dataReader.readInt();
				p.enemiesTotal = dataReader.readInt();
				p.itemsFound = dataReader.readInt();
				p.itemsTotal = dataReader.readInt();
				p.secretsFound = dataReader.readInt();
				p.secretsTotal = dataReader.readInt();
				p.deaths = dataReader.readInt();
				p.time = dataReader.readInt();
				p.hintTime = dataReader.readInt();
				p.alertPending = dataReader.readInt();
				p.alertTime = dataReader.readInt();
			}
			catch (Throwable e)
			{
			}
			
			Items items = level.items;
			
			// All slots are marked empty first, so every slot past the count read below stays
			// empty.
			fillInvalid(items.xFixed);
			
			try
			{
				int n = dataReader.readInt();
				
				for (int i = 0; i < n; i++)
				{
					items.xFixed[i] = dataReader.readInt();
					items.ys[i] = dataReader.readInt();
					// xs and ys2 hold the stored values shifted right by 4. initItem runs after
					// each slot's fields are in place.
					items.xs[i] = items.xFixed[i] >> 4;
					items.ys2[i] = items.ys[i] >> 4;
					items.rangeStart[i] = dataReader.readInt();
					items.rangeMid[i] = dataReader.readInt();
					items.rangeEnd[i] = dataReader.readInt();
					
					items.frames[i] = dataReader.readByte();
					items.types[i] = (char) dataReader.readByte();
					items.directions[i] = dataReader.readByte();
					items.modes[i] = dataReader.readByte();
					items.timers[i] = dataReader.readByte();
					items.energy[i] = dataReader.readByte();
					items.flags[i] = dataReader.readByte();
					items.ext1[i] = dataReader.readInt();
					items.ext2[i] = dataReader.readByte();
					items.ext3[i] = dataReader.readByte();
					items.ext4[i] = dataReader.readByte();
					
					items.initItem(i);
				}
				
				items.activated = dataReader.readBoolean();
				items.timer = dataReader.readInt();
			}
			catch (Throwable e)
			{
			}
			
			Enemies enemies = level.enemies;
			
			fillInvalid(enemies.xs);
			
			try
			{
				int nEnemies = dataReader.readInt();
				
				for (int i = 0; i < nEnemies; i++)
				{
					enemies.xs[i] = dataReader.readInt();
					enemies.ys[i] = dataReader.readInt();
					enemies.speedX[i] = dataReader.readByte();
					enemies.speedY[i] = dataReader.readByte();
					enemies.life[i] = dataReader.readInt();
					enemies.timers[i] = dataReader.readByte();
					enemies.types[i] = dataReader.readChar();
					enemies.offsets[i] = dataReader.readByte();

					enemies.initEnemy(i);
				}
			}
			catch (Throwable e)
			{
			}
			
			Objects objs = level.objects;
			
			fillInvalid(objs.xs);
			
			try
			{
				int nObjs = dataReader.readInt();
				
				for (int i = 0; i < nObjs; i++)
				{
					objs.xs[i] = dataReader.readInt();
					objs.ys[i] = dataReader.readInt();
					// xPix and yPix hold the stored positions shifted left by 4.
					objs.xPix[i] = objs.xs[i] << 4;
					objs.yPix[i] = objs.ys[i] << 4;
					objs.types[i] = dataReader.readChar();
					objs.frames[i] = dataReader.readByte();
					objs.offsets[i] = dataReader.readByte();
					objs.flags[i] = dataReader.readByte();

					char type = objs.types[i];
					
					if (type == '\u00b3')
					{
						// Fields written with writeChar are cast back to byte, so only their low 8
						// bits come back. A byte of -1 survives as -1.
						objs.extras[i] = (byte) dataReader.readChar();
					}
					else if (Objects.hasPath(type))
					{
						objs.subtypes[i] = (byte) dataReader.readChar();
						objs.timers[i] = (byte) dataReader.readChar();
						objs.startX[i] = dataReader.readInt();
						objs.targetX[i] = dataReader.readInt();
						objs.startY[i] = dataReader.readInt();
						objs.targetY[i] = dataReader.readInt();
						objs.states[i] = (byte) dataReader.readChar();
					}
					else if (Objects.isTimed(type))
					{
						objs.subtypes[i] = (byte) dataReader.readChar();
						objs.timers[i] = (byte) dataReader.readChar();
					}
					else if (Objects.isSwitch(type))
					{
						objs.subtypes[i] = (byte) dataReader.readChar();
						objs.timers[i] = (byte) dataReader.readChar();
						objs.frames[i] = (byte) dataReader.readChar();
						objs.states[i] = (byte) dataReader.readChar();
						objs.extras[i] = (byte) dataReader.readChar();
					}
					else if (Objects.isGate(type))
					{
						objs.subtypes[i] = (byte) dataReader.readChar();
						objs.timers[i] = (byte) dataReader.readChar();
						objs.states[i] = (byte) dataReader.readChar();
					}
					else if (Objects.isDoor(type))
					{
						objs.subtypes[i] = (byte) dataReader.readChar();
						objs.states[i] = (byte) dataReader.readChar();
						objs.frames[i] = (byte) dataReader.readChar();
						objs.flags[i] = (byte) dataReader.readChar();
					}
					else if (Objects.isLift(type))
					{
						objs.subtypes[i] = (byte) dataReader.readChar();
						objs.timers[i] = (byte) dataReader.readChar();
						objs.frames[i] = (byte) dataReader.readChar();
						objs.states[i] = (byte) dataReader.readChar();
					}
					else if (Objects.needsItem(type))
					{
						objs.states[i] = (byte) dataReader.readChar();
					}
					else if (type == '\u00cb')
					{
						objs.subtypes[i] = (byte) dataReader.readChar();
						objs.timers[i] = (byte) dataReader.readChar();
					}
					else if (type == '\u00d5' || type == '\u00cc')
					{
						objs.frames[i] = (byte) dataReader.readChar();
					}
					
					objs.initObject(i);
				}
			}
			catch (Throwable e)
			{
			}

			level.loadEnemies(dataReader);
			
			level.endingActive = dataReader.readBoolean();
			level.endingTimer = dataReader.readInt();
			
			// gameState keeps the value setupLevel left, STATE_NONE or STATE_LEVEL_READY, until
			// every block has been read.
			gameState = showReady ? STATE_LEVEL_READY : STATE_PLAYING;
			
			gameStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// An exception outside the inner blocks returns false: a missing store, no record, or
			// a stream that ends before levelIndex or the last fields. If setupLevel has already
			// run, the level stays reset.
			return false;
		}
		finally
		{
			if (gameStore != null)
			{
				try
				{
					gameStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
			
			gameStore = null;
			System.gc();
		}
		
		return true;
	}

	/**
	 * True when store storeName exists and holds at least one record. A missing store counts as no
	 * save, and gameStore is closed and cleared on every path.
	 */
	public static boolean hasRecords(String storeName)
	{
		boolean result;
		
		try
		{
			gameStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration enumerator = gameStore.enumerateRecords(null, null, false);
			
			result = enumerator.numRecords() > 0;
			
			gameStore.closeRecordStore();
			gameStore = null;
			Random.collectGarbage();
		}
		catch (Exception e)
		{
			result = false;
		}
		
		if (gameStore != null)
		{
			try
			{
				gameStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		
		gameStore = null;
		Random.collectGarbage();
		
		return result;
	}
	
	/**
	 * Builds the score list sized to the view, with -6 and -7 as its soft keys. It then moves the
	 * box and the item area 5 pixels in and makes them 10 narrower. With screenHeight 160,
	 * fontHeight 12 and margin 8, the height is (160 - 18 - 16) / 12 = 10 lines, so 120 pixels.
	 */
	private void createScoreScreen()
	{
		int labelHeight = Strings.fontHeight + 2;
		int footerHeight = labelHeight + 4;
		
		// Height rounded down to a whole number of text lines.
		int h = (screenHeight - footerHeight - 2 * Assets.margin) / Strings.fontHeight * Strings.fontHeight;
		
		ListComponent form = new ListComponent("Felix2", this, Strings.font, -6, -7, 1,
				viewX + 5, Assets.margin, viewWidth - 10, h);
		scoreScreen = form;

		form.x += 5;
		scoreScreen.y += 5;
		scoreScreen.width -= 10;
		
		scoreScreen.itemX += 5;
		scoreScreen.itemY += 5;
		scoreScreen.itemWidth -= 10;
		
		scoreScreen.setBottom(scoreScreen.top + 6 + Strings.font.getHeight());
		
		scoreScreen.selectedColor = 5261894;
		scoreScreen.hintColor = 5261894;
		
		scoreScreen.hintX = viewX + 10;
		scoreScreen.hintWidth = viewWidth - 20;
		scoreScreen.borderColor = 15653834;
	}
	
	/**
	 * Draws the background plus a panel from the top down to 5 pixels above the bottom label bar,
	 * using the same bar height as drawLeftLabel.
	 */
	public final void drawMenuBackdrop(Graphics graphics)
	{
		drawBackground(graphics);
		
		int labelHeight = Strings.fontHeight + 2;
		int boxHeight = labelHeight + 4;
		
		drawPanel(graphics, 0, screenHeight - boxHeight - 5);
	}
	
	/**
	 * Fills a light box inset by 2 with an outline inset by 1, and leaves the outline colour set
	 * for whatever is drawn next.
	 */
	public final void drawBox(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.setColor(15653834);
		graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
		
		graphics.setColor(5261894);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		
		graphics.setColor(5261894);
	}

	/**
	 * The clip is reset to the whole screen first, so an earlier clip can't cut the bar.
	 */
	public final void drawLabel(Graphics graphics, String label)
	{
		graphics.setClip(0, 0, 128, screenHeight);
		drawLeftLabel(graphics, label);
	}
	
	public final void drawPanelLabel(Graphics graphics, String text)
	{
		drawRightLabel(graphics, text);
	}
	
	/**
	 * is_current wins over selected when choosing the fill colour. The row is filled from x 2
	 * whatever x is passed. The method leaves red set for selected rows and the dark colour for
	 * others, for the text drawn next.
	 */
	public final void drawSelectableItem(Graphics graphics, int x, int y, int w, int h, boolean selected, boolean is_current)
	{
		if (is_current)
		{
			graphics.setColor(11376775);
		}
		else if (selected)
		{
			graphics.setColor(15653834);
		}
		else
		{
			graphics.setColor(15982542);
		}
		
		graphics.fillRect(2, y + 2, w - 4, h - 4);
		
		if (selected)
		{
			graphics.setColor(16711680);
			return;
		}
		
		graphics.setColor(5261894);
	}
	
	/**
	 * The score screen's labels. The text keys are not in index order; indices outside 0..12 give
	 * null.
	 */
	public final String menuLabel(int index)
	{
		switch (index)
		{
		case 0:
			return Strings.lookup("6");
		case 1:
			return Strings.lookup("5");
		case 2:
			return Strings.lookup("7");
		case 3:
			return Strings.lookup("8");
		case 4:
			return Strings.lookup("4");
		case 5:
			return Strings.lookup("9");
		case 6:
			return Strings.lookup("10");
		case 7:
			return Strings.lookup("11");
		case 8:
			return Strings.lookup("12");
		case 9:
			return Strings.lookup("13");
		case 10:
			return Strings.lookup("3");
		case 11:
			return Strings.lookup("14");
		case 12:
			return Strings.lookup("15");
		default:
			return null;
		}
	}
	
	/**
	 * Returns from the score screen to this canvas and rebuilds the menu; resetToMenu sets
	 * pendingAction afresh.
	 */
	public final void showMainMenu()
	{
		Display.getDisplay(Audio.midlet).setCurrent(this);
		scoreScreen = null;
		
		Random.collectGarbage();
		pendingAction = 2;
		
		resetToMenu(false);
	}
	
	/**
	 * super(false) keeps key events coming to keyPressed and keyReleased. The constructor sets
	 * Random.resourceClass, creates the shared Stats object and gives screenHeight its first
	 * value.
	 */
	public FelixGameCanvas()
	{
		super(false);
		
		orbitAngle = 0;
		readyToPaint = true;
		
		setFullScreenMode(true);
		Random.resourceClass = this.getClass();
		
		optionsManager = new Stats();
		
		screenHeight = getHeight();
	}
	
	/**
	 * Reads the settings from the first record of store "A". If that fails for any reason,
	 * defaults are used, and the store is created with a defaults record if it is empty. It then
	 * raises menuEntryCount, allocates 215 sprite slots, loads assets and the splash image, and
	 * waits on the sound prompt.
	 */
	public final void initGame()
	{
		pendingAction = 1;
		subMenuIndex = 0;
		
		resetSettings();
		
		boolean settingsLoaded = true;
		
		try
		{
			settingsStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration enumerator = settingsStore.enumerateRecords(null, null, false);
			byte[] data = settingsStore.getRecord(enumerator.nextRecordId());
			
			DataInputStream dataReader = new DataInputStream(new ByteArrayInputStream(data));
			
			Stats.musicOn = dataReader.readBoolean();
			Stats.volume = dataReader.readByte();
			Stats.vibrationOn = dataReader.readBoolean();
			
			settingsStore.closeRecordStore();
		}
		catch (Throwable e)
		{
			settingsLoaded = false;
		}
		
		if (settingsLoaded == false)
		{
			// Defaults are set again because a partial read may already have changed some of the
			// fields.
			resetSettings();
			
			try
			{
				settingsStore = RecordStore.openRecordStore("A", true);
				
				if (settingsStore.getNumRecords() == 0)
				{
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					DataOutputStream dataWriter = new DataOutputStream(byteStream);
					
					dataWriter.writeBoolean(Stats.musicOn);
					dataWriter.writeByte(Stats.volume);
					dataWriter.writeBoolean(Stats.vibrationOn);
					
					settingsStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
				}
				
				settingsStore.closeRecordStore();
			}
			catch (Throwable e)
			{
			}
		}
		
		menuEntryCount++;
		Assets.sprites = new Sprite[215];
		Assets.loadAssets();
		
		splashImage = Random.loadImage("/l.png");
		
		gameState = STATE_SOUND_PROMPT;
	}
	
	/**
	 * Repaints at once when the canvas is shown again.
	 */
	protected final void showNotify()
	{
		repaint();
		serviceRepaints();
	}
	
	protected final void hideNotify()
	{
		// Leaving the screen during play saves and returns to the menu without restarting the
		// music. It does not do this while the ending sequence is running.
		if (gameState == STATE_PLAYING && level.endingActive == false)
		{
			returnToMainMenu(true);
		}
	}

	/**
	 * Follows the same steps as menu entry 0, but the intro text does not auto-scroll and
	 * StartGameThread does the loading.
	 */
	private void startNewGame()
	{
		System.out.println("newGame() - in " + runtime.freeMemory());
		
		Assets.releaseMenuAssets();
		System.out.println("1 [" + runtime.freeMemory() + "]");
		Assets.loadLevelAssets();
		
		level = new Level();
		System.out.println("2 [" + runtime.freeMemory() + "]");
		showLevelDialog(false);
		
		System.out.println("3 [" + runtime.freeMemory() + "]");
		workerThread = new StartGameThread(this);
		workerThread.start();
		Thread.yield();
		
		System.out.println("5 [" + runtime.freeMemory() + "]");
	}
	
	/**
	 * Opens the level's text file, named from 100 + levelIndex: level 3 reads /103.d. The dialog
	 * is painted at once, before optionsManager.playLevelMusic() runs.
	 */
	private void showLevelDialog(boolean autoScroll)
	{
		messageBox = new LoadingScene();
		messageBox.load("/" + (100 + level.levelIndex) + ".d", screenHeight - 2 * Assets.margin, !autoScroll);
		
		Assets.scrollOffset = 0;
		gameState = STATE_LEVEL_INTRO;

		repaint();
		serviceRepaints();
		
		optionsManager.playLevelMusic();
	}
	
	/**
	 * gameState is STATE_NONE while the level loads, so neither the loop nor paint touches it. It
	 * ends at STATE_LEVEL_READY when showReady is set and at STATE_NONE otherwise, for the caller
	 * to set.
	 */
	final void setupLevel(boolean showReady, int entrance)
	{
		gameState = STATE_NONE;
		Assets.loadLevelGraphics(level.levelIndex);
		
		level.loadLevel();
		level.hudDirty = true;
		
		Level.cameraX = -1;
		
		Objects objs = level.objects;
		int startIndex = -1;
		
		// Find the entry point whose id matches the requested spawn.
		for (int i = 199; i >= 0; i--)
		{
			// Only doors with a nonzero subtype count, so entrance 0 never matches. The scan
			// runs from the last slot, so the highest index wins.
			if (objs.xs[i] != INVALID_MARKER && Objects.isDoor(objs.types[i]) && objs.subtypes[i] != 0
					&& objs.subtypes[i] == entrance)
			{
				startIndex = i;
				break;
			}
		}
		
		// The player is placed at the door's bottom centre, 2 pixels up, shifted left by 4. A door
		// at (100, 200) that is 32 by 48 gives (116 << 4, 246 << 4).
		if (startIndex != -1)
		{
			level.player.moveTo(level.objects.xs[startIndex] + level.objects.widths[startIndex] / 2 << 4,
					level.objects.ys[startIndex] + level.objects.heights[startIndex] - 2 << 4,
					false);
		}
		
		gameState = showReady ? STATE_LEVEL_READY : STATE_NONE;
	}
	
	/**
	 * Holds the same lock as run's play update. keyPressed calls it on the soft keys and
	 * hideNotify calls it when the canvas is hidden.
	 */
	private synchronized void returnToMainMenu(boolean hide)
	{
		System.out.println(Thread.currentThread() + " gameToMainMenu() - in " + Thread.activeCount());
		
		gameState = STATE_NONE;

		// With energy at or below 0 nothing is saved: the player loses a life and gameState stays
		// STATE_NONE.
		if (level.player.energy <= 0)
		{
			level.player.loseLife();
			return;
		}
		
		saveGame("B");
		
		Stats.stopSound();
		resetToMenu(hide);
		
		System.out.println(Thread.currentThread() + " gameToMainMenu() - out " + Thread.activeCount());
	}

	/**
	 * Frees any level and its assets, reloads the menu assets and checks store "B" for a save. It
	 * puts the cursor on entry 0 when a save exists and on entry 1 otherwise, then enters the menu
	 * with a synchronous paint. hide set to true skips starting the music.
	 */
	private void resetToMenu(boolean hide)
	{
		gameState = STATE_NONE;
		
		if (level != null)
		{
			Assets.releaseAssets();
			
			level.unload();
			level = null;
			
			System.gc();
		}
		
		Assets.loadAssets();
		
		if (Assets.backgroundImage == null)
		{
			Assets.backgroundImage = Random.loadImage("/s.png");
		}
		
		hasSave = hasRecords("B");
		
		pendingAction = 0;
		
		if (hasSave == false)
		{
			pendingAction = 1;
		}
		
		if (hide == false)
		{
			optionsManager.playMusic();
		}
		
		gameState = STATE_MAIN_MENU;
		
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Sets every slot to null.
	 */
	static final void clearArray(Object array[])
	{
		for (int i = 0; i < array.length; i++)
		{
			array[i] = null;
		}
	}
	
	/**
	 * Marks every slot empty with INVALID_MARKER, which is how the entity tables and saveGame tell
	 * a free slot.
	 */
	static final void fillInvalid(int array[])
	{
		int length = array.length;
		
		for (int i = 0; i < length; i++)
		{
			array[i] = INVALID_MARKER;
		}
	}
	
	/**
	 * Linear search from index 0. It returns false for an empty array.
	 */
	static final boolean containsInt(int array[], int value)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i] == value)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends a finished run. The score is read before the level is unloaded, and the save in "B" is
	 * deleted. When the score screen accepts the score, a new entry is inserted and opened for
	 * editing.
	 */
	private void endRun()
	{
		gameState = STATE_NONE;
		Stats.stopSound();
		
		int score = level.player.score;
		
		deleteStore("B");
		level.unload();
		
		Assets.releaseAssets();
		
		Random.collectGarbage();
		Assets.loadAssets();
		
		createScoreScreen();
		
		if (scoreScreen.qualifies(score))
		{
			ListComponent form = scoreScreen;
			
			if (form.qualifies(score))
			{
				form.selectTable(0);
				form.insertEntry(-1, form.defaultName, "", score, true, false);
				form.beginEdit(form.entryTexts[form.currentGroup][form.entryIndex], form.slotScores[form.currentGroup][form.entryIndex], 0);
				form.setState(2);
			}
			
			// Only a qualifying score shows the score screen. resetToMenu below still runs and
			// sets this canvas's menu state while the list is the current display.
			Display.getDisplay(Audio.midlet).setCurrent(scoreScreen);
			scoreScreen.refresh();
			Thread.yield();
		}
		else
		{
			scoreScreen = null;
			Random.collectGarbage();
		}
		
		resetToMenu(false);
		pendingAction = hasSave ? 0 : 1;
	}
}
