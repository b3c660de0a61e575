/*
 * Drives a 128×160 MIDP game on one GameCanvas, where the state value picks what the animation
 * thread updates, what paint draws and how keys are read. The run loop ticks about every 35 ms
 * while this canvas is the current Displayable. It counts down splash timers, calls world.update
 * during play and requests repaints. keyPressed and keyReleased run on the event thread: they
 * change state and menu cursors, and they keep keyBits in the GameCanvas bit layout. Settings
 * persist as one five-field record in store "A" and the run as one record in store "B"; saveGame
 * and loadGame must keep that record's field order in step.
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

/**
 * Implements Runnable so that this object is also the body of the animation thread. super(false)
 * in the constructor keeps key events flowing to keyPressed and keyReleased.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Drawn centred by the three splash states of paint; the run loop sets it to null once the
	 * title has faded in over it.
	 */
	static Image splashImage = null;

	/**
	 * The values are not contiguous. A state with no case in a switch falls to that switch's
	 * default, which does nothing.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_READY_WAIT = 1;
	private static final int STATE_LOAD_ASSETS = 2;
	private static final int STATE_SPLASH_FADE_OUT = 3;
	private static final int STATE_MAIN_MENU = 4;
	private static final int STATE_IN_LEVEL = 6;
	private static final int STATE_LEVEL_RESULTS = 7;
	private static final int STATE_OPTIONS = 8;
	private static final int STATE_INSTRUCTIONS = 11;
	private static final int STATE_IN_CUTSCENE = 13;
	private static final int STATE_GAME_PAUSED = 15;
	private static final int STATE_GAME_OVER = 16;
	private static final int STATE_GAME_OVER_MENU = 17;
	private static final int STATE_TITLE = 18;
	private static final int STATE_OPTIONS_ALT = 20;
	private static final int STATE_INIT_SEQUENCE = 21;
	// in this state every object counts as visible
	private static final int STATE_ALL_VISIBLE = 22;
	private static final int STATE_NEW_GAME_PROMPT = 23;

	/**
	 * Rebuilt on every fade-out frame from titleImage, with one alpha applied to all of its
	 * pixels.
	 */
	private static Image fadeImage = null;

	/**
	 * Used only for the free-memory log lines in advanceMenu and startNewGame.
	 */
	private static Runtime runtime = Runtime.getRuntime();

	/**
	 * Scratch buffer for HUD and results text; each use empties it with setLength(0) before
	 * appending.
	 */
	private static StringBuffer tmpBuf = new StringBuffer();

	/**
	 * Written by both the event thread and the animation thread, so handlers compare it again
	 * after calls that can change it.
	 */
	static int state = STATE_IDLE;

	/**
	 * Countdown decremented by 35 per pass in the load and title states; pressing fire in those
	 * states sets it to 0 to skip the wait.
	 */
	private static int readyWaitTimer = 3000;

	/**
	 * Time of the last pass that ended in a break; the loop does no work until 35 ms have passed
	 * since then, except during the fade-out.
	 */
	private static long lastTime = 0L;

	/**
	 * run keeps looping only while this field refers to the running thread, so replacing it or
	 * setting it to null ends the old loop.
	 */
	private Thread animThread = null;

	/**
	 * A code that matches none of the key tests; storing it in lastKeyCode and lastGameAction
	 * makes setKeyFlags report nothing.
	 */
	private static final int KEY_DUMMY = 9999;

	/**
	 * The getGameAction result for the last key, or KEY_DUMMY for the -6 and -7 codes, which are
	 * never mapped.
	 */
	private static int lastGameAction = KEY_DUMMY;

	/**
	 * Uses the GameCanvas bit layout: 2 up, 4 left, 32 right, 64 down, 256 fire. keyPressed sets
	 * bits and keyReleased clears them; nothing in this class reads it.
	 */
	static int keyBits = 0;

	/**
	 * True between a press and its release. While it is false, setKeyFlags clears every flag.
	 */
	private static boolean keyDown = false;

	private static int lastKeyCode = 0;

	/**
	 * The flags describe only the most recent key, so two keys held together are never both
	 * reported here.
	 */
	private static boolean softLeftPressed = false;

	private static boolean softRightPressed = false;

	private static boolean firePressed = false;

	private static boolean leftPressed = false;

	private static boolean rightPressed = false;

	private static boolean upPressed = false;

	private static boolean downPressed = false;

	/**
	 * Stepped by decayArrows through 1, 2, 3, -3, -2, -1, 0 and on around; drawArrows uses its
	 * absolute value to push a held arrow outward by 0 to 3 px.
	 */
	private static int keyRepeatX = 0;

	/**
	 * Set to 6 by a left press in a menu. While it is positive the left arrow wobbles, and each
	 * menu paint lowers it by one through decayArrows.
	 */
	private static int leftHoldFrames = 0;

	private static int rightHoldFrames = 0;

	/**
	 * Angle in degrees of the ending screen's star ring; it moves 10 per paint.
	 */
	private int spinAngle;

	/**
	 * Eleven screen positions, paired by index, for the markers drawClouds paints over the map
	 * image. Marker i is lit when the stage value for the current level is at least i.
	 */
	private int[] cloudX = new int[] { 5, 35, 28, 46, 56, 83, 92, 91, 105, 96, 99 };
	private int[] cloudY = new int[] { 91, 84, 64, 41, 81, 109, 87, 73, 60, 49, 112 };

	/**
	 * Cycles 0 to 8, one step per drawClouds call; the current marker is hidden while the value is
	 * above 4, so it blinks.
	 */
	private static int cloudFrame = 0;

	/**
	 * fadeStep divided by fadeSteps is the progress the splash states turn into motion or alpha:
	 * 20 steps for the slide and the shake, 5 for the fade.
	 */
	private static int fadeSteps = 0;

	private static int fadeStep = 0;

	/**
	 * Guards paint against re-entry, because both threads call serviceRepaints; a paint that
	 * starts while another is running returns at once.
	 */
	private boolean canPaint = true;

	private static RecordStore settingsStore = null;

	/**
	 * Shared by saveGame, loadGame and hasStore; each of them opens its own store before using it.
	 */
	private static RecordStore saveStore = null;

	/**
	 * The Menu built by initMenu. It is shown for main-menu choice 2 and after endRun when the
	 * score qualifies, and showMainMenu drops it.
	 */
	private static Menu menuScreen = null;

	/**
	 * Refreshed by showTitle. When it is false, menu choice 0 is skipped in both directions.
	 */
	private static boolean hasSavedGame;

	/**
	 * Main-menu index. advanceMenu maps 0 to starting a ContinueLoader, 1 to a new game, 2 to the
	 * Menu screen, 3 to options, 4 to instructions and 5 to quitting.
	 */
	private static int menuChoice;

	/**
	 * Options cursor: 0 music volume, 1 sound volume, 2 vibration, 3 leave.
	 */
	private static int submenuChoice;

	/**
	 * Starts at 5; loadSettingsAndStart adds one, which makes choice 5 reachable.
	 */
	private static int menuEntryCount = 5;

	static GameSettings settingsData = null;

	/**
	 * Holds the most recent loader thread (ContinueLoader, NewGameLoader or LevelLoader); each one
	 * is given this screen.
	 */
	static Thread workerThread = null;

	/**
	 * Null outside a run, since showTitle releases it and sets it to null. isOnScreen and
	 * drawWorld read it without checking.
	 */
	static GameWorld world = null;

	/**
	 * The current text box. Closing one is always followed by setting this to null and calling
	 * System.gc; moveCursor ignores a null popup.
	 */
	static TextPopup popup = null;

	/**
	 * paint draws the popup only while this is set; no code in this class sets it.
	 */
	static boolean popupShown = false;

	/**
	 * Geometry for drawPanelAnimated. panelAnim above 500 shrinks the panel, 1000 or more hides
	 * it, and 500 or less also lets the prompt buttons draw.
	 */
	static int panelWidth = 0;
	static int panelHeight = 0;
	static int panelX = 0;
	static int panelY = 0;
	static int panelAnim = 0;

	/**
	 * Each pass yields, then does work only if 35 ms have passed since lastTime and this canvas is
	 * the current display. A break stamps lastTime; continue leaves it unchanged, so the next pass
	 * is not held back.
	 */
	public final void run() {
		while (this.animThread == Thread.currentThread()) {
			Thread.yield();

			// The fade-out state is exempt from the 35 ms gate. A hidden canvas skips all work, so
			// timers pause while another Displayable such as the Menu is up.
			if ((state != STATE_SPLASH_FADE_OUT && System.currentTimeMillis() - lastTime < 35L)
					|| Display.getDisplay(MidletHolder.midlet).getCurrent() != this) {
				continue;
			}

			switch (state) {
			// Entered from the intro key handler with the countdown at 6000. Once the countdown
			// ends, it loads the title image and corner icon and plays the fade synchronously from
			// this thread.
			case STATE_LOAD_ASSETS:
				if (readyWaitTimer > 0) {
					readyWaitTimer -= 35;
					continue;
				}
				Assets.titleImage = ResourceLoader.loadImage("/s.png");
				Assets.cornerIcon = ResourceLoader.loadImage("/214");
				state = STATE_SPLASH_FADE_OUT;
				fadeSteps = 5;
				fadeStep = 0;
				// Five synchronous paints with fadeStep 1 to 5 let paint raise the title's alpha
				// from about 50 to 255 over the splash.
				do {
					fadeStep += 1;
					repaint();
					serviceRepaints();
				} while (fadeStep < fadeSteps);
				// The splash is covered by now, so dropping it and collecting frees its memory.
				state = STATE_TITLE;
				splashImage = null;
				System.gc();
				repaint();
				break;
			// Reached only if a pass sees this state outside the fade loop; it moves straight on
			// to the title.
			case STATE_SPLASH_FADE_OUT:
				state = STATE_TITLE;
				repaint();
				break;
			// There is no break here, so after the update control falls into the shared repaint
			// below.
			case STATE_IN_LEVEL:
				// The lock keeps returnToMainMenu, on the event thread, from freeing the world during the update.
				synchronized (this) {
					// The state is checked again inside the lock because returnToMainMenu may have
					// set STATE_IDLE between the switch and taking the lock.
					if (state == STATE_IN_LEVEL) world.update();
				}
			case STATE_MAIN_MENU:
			case STATE_OPTIONS:
			case STATE_INSTRUCTIONS:
			case STATE_GAME_PAUSED:
			case STATE_GAME_OVER:
			case STATE_GAME_OVER_MENU:
			case STATE_NEW_GAME_PROMPT:
				repaint();
				break;
			case STATE_LEVEL_RESULTS:
				repaint();
				break;
			// Loads the game assets once, with gameLoaded guarding repeats, and counts down
			// readyWaitTimer. Then showTitle moves on to the main menu, and continue skips the
			// lastTime stamp.
			case STATE_TITLE:
				if (!Assets.gameLoaded) {
					settingsData.playMenuMusic();
					Assets.loadGameAssets();
				}

				if (readyWaitTimer > 0) {
					readyWaitTimer -= 35;
					break;
				}
				showTitle(false);
				continue;
			default:
				break;
			}

			lastTime = System.currentTimeMillis();
		}
	}

	/**
	 * Each direction or fire flag is true for its number key (codes 53 fire, 52 left, 54 right, 50
	 * up, 56 down) or for the matching game action (FIRE 8, LEFT 2, RIGHT 5, UP 1, DOWN 6). The -6
	 * and -7 tests compare absolute values, so codes 6 and 7 match too.
	 */
	private static void setKeyFlags(int k) {
		softLeftPressed = (keyDown && (Math.abs(k) == Math.abs(-6)));
		softRightPressed = (keyDown && (Math.abs(k) == Math.abs(-7)));
		firePressed = (keyDown && ((k == 53) || (lastGameAction == 8)));
		leftPressed = (keyDown && ((k == 52) || (lastGameAction == 2)));
		rightPressed = (keyDown && ((k == 54) || (lastGameAction == 5)));
		upPressed = (keyDown && ((k == 50) || (lastGameAction == 1)));
		downPressed = (keyDown && ((k == 56) || (lastGameAction == 6)));
	}

	/**
	 * Consumes the current press by setting both codes to KEY_DUMMY and clearing every flag. The
	 * later passes of keyPressed recompute the flags from lastKeyCode, so a state change made by
	 * one pass is not acted on again by the next.
	 */
	private void refreshScreen() {
		lastKeyCode = KEY_DUMMY;
		lastGameAction = KEY_DUMMY;
		setKeyFlags(KEY_DUMMY);
		repaint();
	}

	/**
	 * Runs on the event thread in three passes over state: startup screens, then menus and
	 * prompts, then play and end screens. Each pass reloads k from lastKeyCode, so a refreshScreen
	 * in an earlier pass leaves the later passes with no key.
	 */
	protected final void keyPressed(int keyCode) {
		keyDown = true;

		lastKeyCode = keyCode;
		lastGameAction = KEY_DUMMY;
		// getGameAction is not asked about the -6 and -7 codes, so those keys never count as a
		// game action here.
		if ((Math.abs(lastKeyCode) != Math.abs(-6)) && (Math.abs(lastKeyCode) != Math.abs(-7))) {
			lastGameAction = getGameAction(lastKeyCode);
		}

		int k = lastKeyCode;

		switch (state) {
		case STATE_LOAD_ASSETS:
		case STATE_TITLE:
			setKeyFlags(k);
			if (firePressed) {
				readyWaitTimer = 0;
			}
			break;
		// -6 turns music and sound on and raises a zero volume to 70; -7 turns both off with
		// volume 0. Either choice saves the settings and moves to STATE_READY_WAIT, while any
		// other key only repaints.
		case STATE_INIT_SEQUENCE:
			if (Math.abs(k) == Math.abs(-6)) {
				GameSettings.musicOn = true;
				if (GameSettings.musicVolume <= 0) {
					GameSettings.musicVolume = 70;
				}
				GameSettings.soundOn = true;
				if (GameSettings.soundVolume <= 0) {
					GameSettings.soundVolume = 70;
				}
				saveSettings();
				settingsData.playMenuMusic();
				state = STATE_READY_WAIT;
				readyWaitTimer = 3000;
			}
			if (Math.abs(k) == Math.abs(-7)) {
				GameSettings.musicOn = false;
				GameSettings.musicVolume = 0;
				GameSettings.soundOn = false;
				GameSettings.soundVolume = 0;
				saveSettings();
				state = STATE_READY_WAIT;
				readyWaitTimer = 3000;
			}
			refreshScreen();
			// Starts the animation thread, then plays the intro from the event thread. Twenty
			// synchronous paints slide the splash down in STATE_READY_WAIT, then twenty more shake
			// it in STATE_LOAD_ASSETS while run counts down the 6000.
			if (state == STATE_READY_WAIT) {
				this.animThread = new Thread(this);
				this.animThread.start();
				fadeSteps = 20;
				fadeStep = 20;
				waitRepaints();
				readyWaitTimer = 6000;
				state = STATE_LOAD_ASSETS;
				fadeSteps = 20;
				fadeStep = 20;
				waitRepaints();
			}

			break;
		default:
			break;
		}

		k = lastKeyCode;

		setKeyFlags(k);

		switch (state) {
		case STATE_MAIN_MENU:
			// Left steps down and wraps to the last entry; the lowest entry is 0 with a save and 1
			// without. For example, with six entries and no save, left from 1 goes to 5.
			if (leftPressed) {
				leftHoldFrames = 6;
				keyRepeatX = 0;
				if (menuChoice > (hasSavedGame ? 0 : 1)) {
					menuChoice -= 1;
				} else {
					menuChoice = menuEntryCount - 1;
				}
				refreshScreen();
			} else if (rightPressed) {
				rightHoldFrames = 6;
				keyRepeatX = 0;
				// Right wraps from the last entry to the lowest one: from 5 it goes to 0 with a
				// save and to 1 without.
				menuChoice = menuChoice < menuEntryCount - 1 ? menuChoice + 1 : hasSavedGame ? 0 : 1;
				refreshScreen();
			} else if (firePressed) {
				advanceMenu();
				// advanceMenu sets STATE_IDLE when it hands the display to the Menu or quits, so
				// no refresh happens then.
				if (state != STATE_IDLE) {
					refreshScreen();
				}
			}
			break;
		case STATE_OPTIONS:
		case STATE_OPTIONS_ALT:
			// Fire on entry 3 saves the settings and returns to the main menu; otherwise left and
			// right move over the four entries with wrap.
			if (firePressed && (submenuChoice == 3)) {
				saveSettings();
				state = STATE_MAIN_MENU;
				settingsData.playMenuMusic();
				refreshScreen();
			} else {
				if (leftPressed) {
					leftHoldFrames = 6;
					keyRepeatX = 0;
					if (submenuChoice > 0) submenuChoice -= 1;
					else
						submenuChoice = 3;
					refreshScreen();
				}

				if (rightPressed) {
					rightHoldFrames = 6;
					keyRepeatX = 0;
					if (submenuChoice < 3) submenuChoice += 1;
					else
						submenuChoice = 0;
					refreshScreen();
				}

				// Up or fire moves the selected volume through 0, 30, 70, 100 and back to 0,
				// switching the on flag at 0. A volume that is none of these four matches no
				// branch and stays as it is. Music is applied through setMusicVolume and sound
				// through applySoundVolume.
				if ((upPressed) || (firePressed)) {
					if (submenuChoice == 0) {
						if (GameSettings.musicVolume == 0) {
							GameSettings.musicVolume = 30;
							GameSettings.musicOn = true;
						} else if (GameSettings.musicVolume == 30) {
							GameSettings.musicVolume = 70;
						} else if (GameSettings.musicVolume == 70) {
							GameSettings.musicVolume = 100;
						} else if (GameSettings.musicVolume == 100) {
							GameSettings.musicVolume = 0;
							GameSettings.musicOn = false;
						}
						GameSettings.setMusicVolume(GameSettings.musicVolume);
					}

					if (submenuChoice == 1) {
						if (GameSettings.soundVolume == 0) {
							GameSettings.soundVolume = 30;
							GameSettings.soundOn = true;
						} else if (GameSettings.soundVolume == 30) {
							GameSettings.soundVolume = 70;
						} else if (GameSettings.soundVolume == 70) {
							GameSettings.soundVolume = 100;
						} else if (GameSettings.soundVolume == 100) {
							GameSettings.soundVolume = 0;
							GameSettings.soundOn = false;
						}
						settingsData.applySoundVolume();
					}
					if (submenuChoice == 2) {
						GameSettings.vibrationOn = (!GameSettings.vibrationOn);
						// The 200 vibration plays only when vibration has just been switched on.
						if (GameSettings.vibrationOn) GameSettings.vibrate(200);
					}
					refreshScreen();
				}

				// Down walks the same cycle in reverse, and 0 wraps to 100 with the channel
				// switched on. On entry 2 it toggles vibration without the feedback vibration.
				if (downPressed) {
					if (submenuChoice == 0) {
						if (GameSettings.musicVolume == 100) {
							GameSettings.musicVolume = 70;
						} else if (GameSettings.musicVolume == 70) {
							GameSettings.musicVolume = 30;
						} else if (GameSettings.musicVolume == 30) {
							GameSettings.musicVolume = 0;
							GameSettings.musicOn = false;
						} else if (GameSettings.musicVolume == 0) {
							GameSettings.musicVolume = 100;
							GameSettings.musicOn = true;
						}
						GameSettings.setMusicVolume(GameSettings.musicVolume);
					}
					if (submenuChoice == 1) {
						if (GameSettings.soundVolume == 100) {
							GameSettings.soundVolume = 70;
						} else if (GameSettings.soundVolume == 70) {
							GameSettings.soundVolume = 30;
						} else if (GameSettings.soundVolume == 30) {
							GameSettings.soundVolume = 0;
							GameSettings.soundOn = false;
						} else if (GameSettings.soundVolume == 0) {
							GameSettings.soundVolume = 100;
							GameSettings.soundOn = true;
						}
						settingsData.applySoundVolume();
					}
					if (submenuChoice == 2) {
						GameSettings.vibrationOn = (!GameSettings.vibrationOn);
					}
					refreshScreen();
				}
			}
			break;
		// Fire or -6 closes the instructions. menuChoice is set after showTitle, which resets it,
		// so the cursor lands back on the instructions entry.
		case STATE_INSTRUCTIONS:
			moveCursor();
			if (firePressed || softLeftPressed) {
				popup.close();
				popup = null;
				System.gc();
				showTitle(false);
				menuChoice = 4;

				refreshScreen();
			}
			break;
		// The confirmation shown before a new game replaces a save: -6 closes it and starts the
		// new game, -7 closes it and returns to the menu.
		case STATE_NEW_GAME_PROMPT:
			if (softLeftPressed) {
				popup.close();
				popup = null;
				System.gc();
				startNewGame();
			} else if (softRightPressed) {
				popup.close();
				popup = null;
				System.gc();
				state = STATE_MAIN_MENU;
				repaint();
			}
			break;
		default:
			break;
		}

		k = lastKeyCode;

		setKeyFlags(k);

		switch (state) {
		case STATE_IN_LEVEL:
			String fileName;

			// While a popup is shown, play keys are ignored. Fire closes it and marks the HUD for
			// redraw; for /end1.d it sets endingStage to 0, and for /end2.d it ends the run.
			if (popupShown) {
				moveCursor();
				if (firePressed) {
					fileName = popup.fileName;
					popup.close();
					popup = null;
					System.gc();
					world.hudDirty = true;
					if (fileName.compareTo("/end1.d") == 0) {
						world.endingStage = 0;
					}
					if (fileName.compareTo("/end2.d") == 0) {
						MidletHolder.screen.endRun();
					}
				}
				return;
			}

			// Keys 9, 3, 7 and 1 press two directions at once and clear the two opposite bits. For
			// example, 9 sets down 64 and right 32 and masks off up 2 and left 4. Left and right
			// clear only each other, and up and down clear nothing.
			if (k == 57) {
				keyBits = (keyBits | 0x40 | 0x20) & 0xFFFFFFF9;
			} else if (k == 51) {
				keyBits = (keyBits | 0x2 | 0x20) & 0xFFFFFFBB;
			} else if (k == 55) {
				keyBits = (keyBits | 0x40 | 0x4) & 0xFFFFFFDD;
			} else if (k == 49) {
				keyBits = (keyBits | 0x2 | 0x4) & 0xFFFFFF9F;
			} else if ((k == 56) || (lastGameAction == 6)) {
				keyBits |= 64;
			} else if ((k == 50) || (lastGameAction == 1)) {
				keyBits |= 2;
			} else if ((k == 52) || (lastGameAction == 2)) {
				keyBits = (keyBits |= 0x4) & 0xFFFFFFDF;
			} else if ((k == 54) || (lastGameAction == 5)) {
				keyBits = (keyBits |= 0x20) & 0xFFFFFFFB;
			} else if ((k == 53) || (lastGameAction == 8)) {
				keyBits += 256;
			}

			// Either -6 or -7 leaves the level unless world.pauseLocked is set; returnToMainMenu
			// saves the run first.
			if (!(softLeftPressed || softRightPressed)) break;
			if (world.pauseLocked) break;
			returnToMainMenu(false);

			break;
		case STATE_LEVEL_RESULTS:
			// startLevel(false) shows the level text in the cutscene state while a new LevelLoader
			// thread runs.
			if ((softRightPressed) || (firePressed)) {
				startLevel(false);
				workerThread = new LevelLoader(this);
				workerThread.start();
				Thread.yield();
			}
			break;
		case STATE_IN_CUTSCENE:
			moveCursor();
			break;
		case STATE_GAME_PAUSED:
			moveCursor();
			// With no popup open, fire breaks out before the -7 check.
			if (firePressed) {
				if (popup == null) break;
				popup.close();
				popup = null;
				System.gc();
			}

			// -7 with no popup showing resumes play. It drops the map image, stops the music, sets
			// STATE_IN_LEVEL and saves the run to store B before the refresh.
			if ((softRightPressed) && (!popupShown)) {
				if (popup != null) {
					popup.close();
					popup = null;
				}
				Assets.mapImage = null;
				ResourceLoader.collectGarbage();

				GameSettings.stopMusic();

				state = STATE_IN_LEVEL;
				saveGame("B");
				refreshScreen();
				return;
			}
			break;
		case STATE_GAME_OVER:
			// Up and down scroll the game-over text; -7 or fire closes it and ends the run.
			if (downPressed) {
				if (popup.scroll < popup.lineCount - 1) {
					popup.scroll += 1;
					refreshScreen();
				}
			} else if ((upPressed) && (popup.scroll > 0)) {
				popup.scroll -= 1;
				refreshScreen();
			}

			if ((softRightPressed) || (firePressed)) {
				popup.close();
				popup = null;
				System.gc();
				endRun();
			}
			break;
		case STATE_GAME_OVER_MENU:
			// Fire frees the three ending images before endRun rebuilds the menu.
			if (firePressed) {
				Assets.endingImage = null;
				Assets.endingStar = null;
				Assets.endingCaption = null;
				endRun();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Entry 0 builds a fresh GameWorld, shows the level text with startLevel(true) and starts a
	 * ContinueLoader. Entry 1 starts a new game straight away when there is no save, and otherwise
	 * opens a confirmation first. After the separate test of 0, the entries are checked in an
	 * else-if chain of 1, 4, 3, 2, 5.
	 */
	private void advanceMenu() {
		if (menuChoice == 0) {
			System.out.println("newGame() - in " + runtime.freeMemory());

			System.out.println("1 [" + runtime.freeMemory() + "]");

			world = new GameWorld();

			System.out.println("2 [" + runtime.freeMemory() + "]");

			startLevel(true);

			System.out.println("3 [" + runtime.freeMemory() + "]");

			workerThread = new ContinueLoader(this);

			workerThread.start();

			Thread.yield();

			System.out.println("5 [" + runtime.freeMemory() + "]");
		}
		if (menuChoice == 1) {
			if (hasSavedGame) {
				popup = new TextPopup();
				popup.text.setLength(0);
				popup.text.append(TextUtil.getText("40"));
				popup.text.append(" ");
				// Lays the text out for 160 less two panel caps, the same size this class passes
				// for every popup.
				popup.layout(160 - 2 * Assets.scrollCapHeight, true);

				popup.showHint = false;
				state = STATE_NEW_GAME_PROMPT;
				repaint();
			} else {
				startNewGame();
			}
		} else if (menuChoice == 4) {
			try {
				popup = new TextPopup();
				// A load failure is ignored, and the screen still switches to the instructions
				// state.
				popup.load("/ins.d", 160 - 2 * Assets.scrollCapHeight, true);
			} catch (Exception e) {
			}
			state = STATE_INSTRUCTIONS;
		} else if (menuChoice == 3) {
			submenuChoice = 0;

			state = STATE_OPTIONS;
		} else if (menuChoice == 2) {
			// STATE_IDLE keeps the canvas from doing menu work before the display moves to the
			// Menu.
			state = STATE_IDLE;
			initMenu();
			Display.getDisplay(MidletHolder.midlet).setCurrent(menuScreen);
			menuScreen.activate();
			Thread.yield();
		} else if (menuChoice == 5) {
			state = STATE_IDLE;
			MidletHolder.quit();
		}
	}

	/**
	 * Scrolls the popup one line per press while keeping scroll within 0 to lineCount - 1; a null
	 * popup makes this a no-op.
	 */
	private void moveCursor() {
		if (popup == null) return;
		if (downPressed) {
			if (popup.scroll < popup.lineCount - 1) {
				popup.scroll += 1;
				refreshScreen();
			}
		} else if ((upPressed) && (popup.scroll > 0)) {
			popup.scroll -= 1;
			refreshScreen();
		}
	}

	/**
	 * Clears the bits the matching press set: 9 clears 96, 3 clears 34, 7 clears 68 and 1 clears
	 * 6, while single keys clear their own bit. keyDown then goes false, so setKeyFlags clears
	 * every flag.
	 */
	protected final void keyReleased(int keyCode) {
		lastGameAction = KEY_DUMMY;
		if ((Math.abs(keyCode) != Math.abs(-6)) && (Math.abs(keyCode) != Math.abs(-7))) {
			lastGameAction = getGameAction(keyCode);
		}

		if (keyCode == 57) {
			keyBits &= 0xFFFFFF9F;
		} else if (keyCode == 51) {
			keyBits &= 0xFFFFFFDD;
		} else if (keyCode == 55) {
			keyBits &= 0xFFFFFFBB;
		} else if (keyCode == 49) {
			keyBits &= 0xFFFFFFF9;
		} else if ((keyCode == 56) || (lastGameAction == 6)) {
			keyBits &= 0xFFFFFFBF;
		} else if ((keyCode == 50) || (lastGameAction == 1)) {
			keyBits &= 0xFFFFFFFD;
		} else if ((keyCode == 52) || (lastGameAction == 2)) {
			keyBits &= 0xFFFFFFFB;
		} else if ((keyCode == 54) || (lastGameAction == 5)) {
			keyBits &= 0xFFFFFFDF;
		} else if ((keyCode == 53) || (lastGameAction == 8)) {
			keyBits &= 0xFFFFFEFF;
		}

		keyDown = false;

		setKeyFlags(keyCode);
	}

	/**
	 * Draws a 56 px bar in the bottom-left corner, as tall as sprite 209, and centres the label in
	 * it using lineHeight.
	 */
	private void drawLeftButton(Graphics g, String s) {
		int height = Assets.sprites[209].getHeight();
		int y = 160 - height;
		drawBar(g, 0, y, 56);

		int sw = TextUtil.stringWidth(s);
		g.setColor(16763392);
		TextUtil.drawString(s, (56 - sw) / 2, y + (height - TextUtil.lineHeight) / 2, g);
	}

	private void drawRightButton(Graphics g, String s) {
		int height = Assets.sprites[209].getHeight();
		int y = 160 - height;
		drawBar(g, 72, y, 56);

		int sw = TextUtil.stringWidth(s);
		g.setColor(16763392);
		// 128 - (sw + 56) / 2 centres the text in the span from 72 to 128. For sw 20 it gives 90,
		// which leaves 18 px on each side.
		TextUtil.drawString(s, 128 - (sw + 56) / 2, y + (height - TextUtil.lineHeight) / 2, g);
	}

	/**
	 * Draws a scroll panel flush with the right screen edge at height h, raised to at least two
	 * cap heights. It draws the body between the caps, a border and two dark side lines, then cap
	 * frame 0 at the top and frame 1 at the bottom.
	 */
	private static void drawPanel(Graphics g, int y, int h) {
		g.setClip(0, 0, 128, 160);

		if (h < 2 * Assets.scrollCapHeight) {
			h = 2 * Assets.scrollCapHeight;
		}

		int width = 128;

		int x = width - Assets.scrollWidth;

		g.setColor(15982542);
		g.fillRect(x + 5, y + Assets.scrollCapHeight, Assets.scrollWidth - 8, h - 2 * Assets.scrollCapHeight);

		g.setColor(11574154);
		g.drawRect(x + 5 - 1, y + Assets.scrollCapHeight - 1, Assets.scrollWidth - 8, h - 2 * Assets.scrollCapHeight + 1);

		g.setColor(0);
		g.fillRect(x + 3, y + Assets.scrollCapHeight, 1, h - 2 * Assets.scrollCapHeight);
		g.fillRect(x + 3 + Assets.scrollWidth - 8 + 2, y + Assets.scrollCapHeight, 1, h - 2 * Assets.scrollCapHeight);

		Assets.scrollCaps.setFrame(0);
		Assets.scrollCaps.setPosition(x, y);
		Assets.scrollCaps.paint(g);
		Assets.scrollCaps.setFrame(1);
		Assets.scrollCaps.setPosition(x, y + h - Assets.scrollCapHeight);
		Assets.scrollCaps.paint(g);
	}

	/**
	 * Centres a panel of height panelH, and past 500 shrinks it about its middle using 8.8 fixed
	 * point. For panelAnim 750, ((250/10) << 16) / 12800 = 128, which is 0.5, so shrink is panelH
	 * / 2. At 1000 or more nothing is drawn and the clip stays full screen; otherwise the clip is
	 * left on the panel interior, inset by 6 px.
	 */
	final void drawPanelAnimated(Graphics g, int panelH) {
		panelHeight = panelH;

		panelY = (160 - panelHeight) / 2;

		g.setClip(0, 0, 128, 160);
		int shrink = 0;

		if (panelAnim > 500) {
			shrink = ((panelAnim - 500) / 10 << 8 << 8) / 12800;
			shrink = shrink * (panelH << 8) >> 8 >> 8;
		}

		if (panelAnim < 1000) {
			drawPanel(g, panelY + shrink / 2, panelHeight - shrink);

			g.setClip(panelX + 6, panelY + 6, panelWidth - 12, panelHeight - shrink - 12);
		}
	}

	/**
	 * Runs only while an arrow is held. Each call lowers the hold counts and moves keyRepeatX one
	 * step through its -3 to 3 cycle.
	 */
	private static void decayArrows() {
		if ((leftHoldFrames != 0) || (rightHoldFrames != 0)) {
			if (leftHoldFrames > 0) leftHoldFrames -= 1;
			if (rightHoldFrames > 0) rightHoldFrames -= 1;

			if (keyRepeatX < 3) {
				keyRepeatX += 1;
			} else {
				keyRepeatX = -3;
			}
		}
	}

	/**
	 * Fills the span between the end caps in three bands, then paints cap frames 0 and 1 of sprite
	 * 209 at the two ends.
	 */
	private static void drawBar(Graphics g, int x, int y, int w) {
		int capWidth = Assets.sprites[209].getWidth();
		int capHeight = Assets.sprites[209].getHeight();

		g.setColor(0);
		g.fillRect(x + capWidth, y + 1, w - capWidth * 2, capHeight - 2);

		g.setColor(7548175);
		g.fillRect(x + capWidth, y + 3, w - capWidth * 2, 3);

		g.setColor(3214592);
		g.fillRect(x + capWidth, y + 6, w - capWidth * 2, 14);

		Assets.sprites[209].setFrame(0);
		Assets.sprites[209].setPosition(x, y);
		Assets.sprites[209].paint(g);
		Assets.sprites[209].setFrame(1);
		Assets.sprites[209].setPosition(x + w - capWidth, y);
		Assets.sprites[209].paint(g);
	}

	/**
	 * Anchor 24 is TOP|RIGHT, so the title image is aligned to the right edge at x 128.
	 */
	private static void clearScreen(Graphics g) {
		g.setClip(0, 0, 128, 160);

		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		if (Assets.titleImage != null) g.drawImage(Assets.titleImage, 128, 0, 24);
	}

	/**
	 * Paints sprite 210 at x, and mirrored (transform 2) at the same distance from the right edge.
	 * A held side is pushed outward by the absolute value of keyRepeatX.
	 */
	private static void drawArrows(Graphics g, int x, int y) {
		int offX = 0;
		if (leftHoldFrames > 0) offX = Math.abs(keyRepeatX);

		Assets.sprites[210].setTransform(0);
		Assets.sprites[210].setPosition(x - offX, y);
		Assets.sprites[210].paint(g);

		offX = 0;
		if (rightHoldFrames > 0) offX = Math.abs(keyRepeatX);
		Assets.sprites[210].setTransform(2);
		Assets.sprites[210].setPosition(128 - x - Assets.sprites[210].getWidth() + offX, y);
		Assets.sprites[210].paint(g);
	}

	/**
	 * Tests whether the box overlaps the 128×160 view at the world camera, counting touching edges
	 * as visible. STATE_ALL_VISIBLE returns true before world is read.
	 */
	static final boolean isOnScreen(int x, int y, int w, int h) {
		if (state == STATE_ALL_VISIBLE) return true;
		if (x > world.cameraX + 128) return false;
		if (x + w < world.cameraX) return false;
		if (y > world.cameraY + 160) return false;
		if (y + h < world.cameraY) return false;
		return true;
	}

	/**
	 * Sets the tile map scroll from the camera, refreshes the wrapping tile buffer and blits it.
	 * Then it draws the backdrop, objects, enemies, items, sprites, player, shots, effects,
	 * foreground, messages, the HUD when marked dirty, and any popup. Slots holding -1979 are
	 * empty. These draw passes also set visible flags and step counters and timers, so each call
	 * advances animations by one frame.
	 */
	private void drawWorld(Graphics g) {
		GameWorld.tileMap.scrollX = -world.cameraX;
		GameWorld.tileMap.scrollY = -world.cameraY;

		// The world is clipped from viewTop down, so it does not draw over the HUD strip above it.
		g.setClip(0, world.viewTop, 128, 160);

		TileMap map = GameWorld.tileMap;
		int absX = Math.abs(map.scrollX);
		int absY = Math.abs(map.scrollY);
		int stepX = map.tileWidth * 3;
		int stepY = map.tileHeight * 3;

		// redraw only the buffer edges that scrolled into view; a big jump invalidates the buffer
		scroll: {
			if (map.bufferValid && (map.lastScrollX != map.scrollX || map.lastScrollY != map.scrollY)) {
				int srcX = 0;
				int srcY = 0;
				int dirty = 0;
				// Scroll values are negative camera positions, so a smaller scrollX means the
				// camera moved right. Each whole tile moves bufferOriginX by tileWidth and
				// advances the ring offset, and the freed column is redrawn as the new right edge.
				// A jump of three tiles (stepX) or more invalidates the buffer.
				if (map.lastScrollX > map.scrollX) {
					if (map.bufferOriginX - map.tileWidth >= map.scrollX) {
						if (map.bufferOriginX - stepX >= map.scrollX) {
							map.bufferValid = false;
							break scroll;
						}
						dirty = 1;
						map.bufferOriginX -= map.tileWidth;
						srcX = map.bufferOffsetX;
						if ((map.bufferOffsetX += map.tileWidth) == map.bufferWidth) {
							map.bufferOffsetX = 0;
						}
					}
				} else if (map.scrollX > map.bufferOriginX) {
					if (map.scrollX - map.tileWidth >= map.bufferOriginX) {
						map.bufferValid = false;
						break scroll;
					}
					dirty = 2;
					map.bufferOriginX += map.tileWidth;
					if ((map.bufferOffsetX -= map.tileWidth) < 0) {
						map.bufferOffsetX = map.bufferWidth - map.tileWidth;
					}
					srcX = map.bufferOffsetX;
				}
				// Rows follow the same rules with bits 4 and 8 and stepY.
				if (map.lastScrollY > map.scrollY) {
					if (map.bufferOriginY - map.tileHeight >= map.scrollY) {
						if (map.bufferOriginY - stepY >= map.scrollY) {
							map.bufferValid = false;
							break scroll;
						}
						dirty |= 4;
						map.bufferOriginY -= map.tileHeight;
						srcY = map.bufferOffsetY;
						if ((map.bufferOffsetY += map.tileHeight) == map.bufferHeight) {
							map.bufferOffsetY = 0;
						}
					}
				} else if (map.scrollY > map.bufferOriginY) {
					if (map.scrollY - map.tileHeight >= map.bufferOriginY) {
						map.bufferValid = false;
						break scroll;
					}
					dirty |= 8;
					map.bufferOriginY += map.tileHeight;
					if ((map.bufferOffsetY -= map.tileHeight) < 0) {
						map.bufferOffsetY = map.bufferHeight - map.tileHeight;
					}
					srcY = map.bufferOffsetY;
				}
				// The dirty bits choose the edge to redraw: bit 2 the left column at start, bit 1
				// the right column at start + cols - 1, bit 8 the top row and bit 4 the bottom
				// row. cols and rows are cut short at the map edge.
				if (dirty != 0) {
					int col = absX / map.tileWidth;
					int row = absY / map.tileHeight;
					int start = col + row * map.columns;
					int bufCols = map.bufferWidth / map.tileWidth;
					int bufRows = map.bufferHeight / map.tileHeight;
					int cols = col + bufCols <= map.columns ? bufCols : map.columns - col;
					int rows = row + bufRows <= map.rows ? bufRows : map.rows - row;
					if ((dirty & 3) != 0) {
						if ((dirty & 2) != 0) {
							map.drawTiles(srcX, map.bufferOffsetY, 1, rows, start);
						} else {
							map.drawTiles(srcX, map.bufferOffsetY, 1, rows, start + cols - 1);
						}
					}
					if ((dirty & 0xc) != 0) {
						if ((dirty & 8) != 0) {
							map.drawTiles(map.bufferOffsetX, srcY, cols, 1, start);
						} else {
							map.drawTiles(map.bufferOffsetX, srcY, cols, 1, start + (rows - 1) * map.columns);
						}
					}
				}
			}
		}
		// Rebuilds the whole buffer from the camera tile, and near the map edge the count rounds
		// up. With tileWidth 16, mapWidth 300, fullX 200 and bufferWidth 144, 200 + 144 > 300, so
		// cols is 100 / 16 = 6 plus 1 for the remaining 4 px, giving 7.
		if (!map.bufferValid) {
			int fullX = Math.abs(map.scrollX);
			int cols;
			if (fullX + map.bufferWidth <= map.mapWidth) {
				cols = map.bufferWidth / map.tileWidth;
			} else {
				cols = (map.mapWidth - fullX) / map.tileWidth;
				if ((map.mapWidth - fullX) % map.tileWidth != 0) {
					cols++;
				}
			}
			int fullY = Math.abs(map.scrollY);
			int rows;
			if (fullY + map.bufferHeight <= map.mapHeight) {
				rows = map.bufferHeight / map.tileHeight;
			} else {
				rows = (map.mapHeight - fullY) / map.tileHeight;
				if ((map.mapHeight - fullY) % map.tileHeight != 0) {
					rows++;
				}
			}
			map.bufferOffsetX = 0;
			map.bufferOffsetY = 0;
			map.drawTiles(0, 0, cols, rows, fullX / map.tileWidth + fullY / map.tileHeight * map.columns);
			// The origin snaps to the 16 px grid: scrollX -37 gives -(37 / 16) << 4 = -32. The
			// assignments inside the expression also record the scroll as already handled.
			map.bufferOriginX = -(Math.abs(map.lastScrollX = map.scrollX) / 16) << 4;
			map.bufferOriginY = -(Math.abs(map.lastScrollY = map.scrollY) / 16) << 4;
			map.bufferValid = true;
		}

		// the tile buffer wraps around, so the view may need up to four blits
		int bufX = map.bufferOffsetX + absX % 16;
		int bufY = map.bufferOffsetY + absY % 16;
		int wrapH = 0;
		int wrapW = 0;
		int partW;
		// Example with bufferWidth 144 and viewWidth 128: bufX 100 gives partW 44 from the right
		// of the buffer and wrapW 84 from x 0, drawn at clipX + 44.
		if (bufX + map.viewWidth > map.bufferWidth) {
			partW = map.bufferWidth - bufX;
			wrapW = map.viewWidth - partW;
		} else {
			partW = map.viewWidth;
		}
		int partH;
		if (bufY + map.viewHeight > map.bufferHeight) {
			partH = map.bufferHeight - bufY;
			wrapH = map.viewHeight - partH;
		} else {
			partH = map.viewHeight;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		TileMap.blit(map.buffer, g, bufX, bufY, partW, partH, clipX, clipY);
		if (wrapW != 0) {
			TileMap.blit(map.buffer, g, 0, bufY, wrapW, partH, clipX + partW, clipY);
		}
		if (wrapH != 0) {
			TileMap.blit(map.buffer, g, bufX, 0, partW, wrapH, clipX, clipY + partH);
			if (wrapW != 0) {
				TileMap.blit(map.buffer, g, 0, 0, wrapW, wrapH, clipX + partW, clipY + partH);
			}
		}
		// Puts back the clip read before the blits, so the later drawing uses the world clip
		// again.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		map.lastScrollX = map.scrollX;
		map.lastScrollY = map.scrollY;

		world.drawBackdrop(g);

		TileType ty = world.objects;
		// Objects are scanned from the last slot down. Each one's visible flag is cleared and set
		// again only when its box meets the view, and objects of the kind tested on the next lines
		// are skipped entirely.
		for (int i = ty.posX.length - 1; i >= 0; i--) {
			if (ty.posX[i] != -1979) {
				ty.visible[i] = false;
				int ox = ty.posX[i];
				int oy = ty.posY[i] + world.viewTop;
				if (ty.kinds[i] != '\u00cb') {
					int testX = ox;
					int testW = ty.widths[i];
					char kind = ty.kinds[i];
					// Counter kinds test a box 16 px wider on each side, so that when only the
					// badge painted left of the object is in view, the object is still drawn.
					if (TileType.isCounter(kind)) {
						testX -= 16;
						testW += 32;
					}
					if (isOnScreen(testX, oy, testW, ty.heights[i])) {
						ty.visible[i] = true;
						if (kind == '\u00d5') {
							oy -= Math.abs(world.player.bobCounter / 2);
							ty.sprites[i].setFrame(ty.counters[i]);
						}
						if (kind == '\u00cc') {
							ty.sprites[i].setFrame(ty.counters[i]);
						}
						ty.sprites[i].setPosition(ox - world.cameraX, oy - world.cameraY);
						// Bouncy objects show frame |bounce / 2| while bounce is zero or negative
						// and frame 0 while it is positive; bounce -5 gives frame 2.
						if (TileType.isBouncy(kind)) {
							int frame = 0;
							if (ty.bounce[i] <= 0) {
								frame = Math.abs(ty.bounce[i] / 2);
							}
							ty.sprites[i].setFrame(frame);
						}
						if (TileType.isAnimated(kind)) {
							// Category 5 advances one frame per 3 counter steps, and other
							// animated kinds one per 7. The next kind is also mirrored by params
							// and dips |counter - 7| / 2 px: 0 at counter 7 and 3 at counter 0 or
							// 14.
							ty.sprites[i].setFrame(ty.counters[i] / (TileType.category(kind) == 5 ? 3 : 7));
							if (kind == '\u00b3') {
								if (ty.params[i] == 1) {
									ty.sprites[i].setTransform(0);
								} else {
									ty.sprites[i].setTransform(2);
								}
								int swingY = oy + Math.abs(ty.counters[i] - 7) / 2;
								ty.sprites[i].setPosition(ox - world.cameraX, swingY - world.cameraY);
							}
						} else if (TileType.isSwitch(kind)) {
							ty.sprites[i].setFrame(ty.states[i]);
						} else if (TileType.isCounter(kind)) {
							if (ty.counters[i] > 0) {
								ty.sprites[i].setFrame(1);
								ty.counters[i]--;
							} else if (ty.states[i] == 0) {
								ty.sprites[i].setFrame(2);
							} else {
								ty.sprites[i].setFrame(0);
							}
							if (ty.params[i] > 0) {
								if (kind == 'I') {
									ty.badge = Assets.sprites[66 + ty.params[i] - 1];
								}
								if (kind == 'h') {
									ty.badge = Assets.sprites[89 + ty.params[i] - 1];
								}
								if (ty.badge != null) {
									ty.badge.setPosition(ty.posX[i] - ty.badge.getWidth() - world.cameraX,
											ty.posY[i] - world.cameraY + world.viewTop + 12);
									ty.badge.paint(g);
								}
							}
						} else if (TileType.isDoor(kind)) {
							// Doors place the same badge families centred above themselves.
							if (ty.params[i] > 0) {
								if (kind == '8') {
									ty.badge = Assets.sprites[66 + ty.params[i] - 1];
								}
								if (kind == 'W') {
									ty.badge = Assets.sprites[89 + ty.params[i] - 1];
								}
								if (ty.badge != null) {
									ty.badge.setPosition(ty.posX[i] + (ty.widths[i] - ty.badge.getWidth()) / 2 - world.cameraX,
											ty.posY[i] - world.cameraY + world.viewTop - ty.badge.getHeight());
									ty.badge.paint(g);
								}
							}
						} else if (TileType.isFramed(kind)) {
							ty.sprites[i].setFrame(ty.frames[i]);
						}
						ty.sprites[i].paint(g);

						// Hint icons bob with the player's bobCounter: the lift |bobCounter / 2|
						// runs 0 to 5, and the frame changes while the counter is negative.
						if (TileType.isDoor(kind)) {
							int lift = Math.abs(world.player.bobCounter / 2) + (ty.badge != null ? ty.badge.getHeight() : 0);
							boolean low = world.player.bobCounter < 0;
							Assets.hintIcons.setFrame(low ? 4 : 10);
							Assets.hintIcons.setPosition(ox - world.cameraX + (ty.widths[i] - Assets.hintIconWidth) / 2,
									oy - world.cameraY - lift - Assets.hintIconHeight);
							Assets.hintIcons.paint(g);
						} else if (TileType.isSwitch(kind)) {
							int lift = Math.abs(world.player.bobCounter / 2);
							boolean low = world.player.bobCounter < 0;
							Assets.hintIcons.setFrame(low ? 4 : 8);
							Assets.hintIcons.setPosition(ox - world.cameraX, oy - ty.heights[i] - world.cameraY - lift);
							Assets.hintIcons.paint(g);
						} else if (kind == '\u00b3' && world.level != 10) {
							boolean low = world.player.bobCounter < 0;
							Assets.hintIcons.setFrame(low ? 5 : 10);
							Assets.hintIcons.setPosition(ox - world.cameraX + Assets.hintIconOffset,
									oy - Assets.hintIconHeight - world.cameraY);
							Assets.hintIcons.paint(g);
						}
					}
				}
			}
		}

		EnemyList en = world.enemies;
		// Enemies of kind 24 and up facing direction 0 (outside state 2) move left by the width
		// gap between their current sprite and the base sprite, so the mirrored art keeps its
		// right edge. A negative hitTimer emits sparks every frame.
		for (int i = en.rawX.length - 1; i >= 0; i--) {
			if (en.rawX[i] != -1979) {
				en.visible[i] = false;
				int ex = en.pixelX[i];
				int ey = en.rawY[i];
				en.currentState = en.states[i];
				en.currentKind = en.kinds[i];
				if (en.currentKind >= 24 && en.directions[i] == 0 && en.currentState != 2) {
					ex -= en.sprites[i].getWidth() - Assets.sprites[en.currentKind].getWidth();
				}
				if (en.hitTimers[i] < 0) {
					world.emitHitSparks(en.pixelX[i] + en.widths[i] / 2, en.rawY[i] - 10, 16777215, 2, Assets.sprites[205], false);
				}
				// Kind 31 bobs vertically except in state 6. Once its intro is no longer pending,
				// bossIntroTimer is held at 1000 and beams mark rangeStart and rangeEnd. They are
				// widened by 32 px on each side on level 5, and by 8 px left and 128 px right on
				// level 10.
				if (en.currentKind == 31) {
					if (en.currentState != 6) {
						ey += Math.abs(en.bobOffsets[i] / 2);
					}
					if (!en.bossIntroPending) {
						en.bossIntroTimer = 1000;
						int left = en.rangeStart[i] - world.cameraX;
						if (world.level == 5) {
							left -= 32;
						}
						if (world.level == 10) {
							left -= 8;
						}
						int right = en.rangeEnd[i] - world.cameraX;
						if (world.level == 5) {
							right += 32;
						}
						if (world.level == 10) {
							right += 128;
						}
						g.setColor(16151296);
						EnemyList.drawBeam(g, 30, left, 0, left, 170);
						EnemyList.drawBeam(g, 30, right, 0, right, 170);
						g.setColor(16185001);
						EnemyList.drawBeam(g, 30, left - 2, 0, left, 170);
						EnemyList.drawBeam(g, 30, right - 2, 0, right, 170);
						g.setColor(16174855);
						EnemyList.drawBeam(g, 30, left + 2, 0, left, 170);
						EnemyList.drawBeam(g, 30, right + 2, 0, right, 170);
					}
				}
				boolean onScreen = isOnScreen(ex, ey, en.widths[i], en.heights[i]);
				en.visible[i] = true;
				// Kind 21 is drawn even when off screen.
				if (en.currentKind == 21 || onScreen) {
					int sx = ex - world.cameraX;
					int sy = ey - (world.cameraY - world.viewTop);
					// While the intro is pending and the player is within 84 px across and height
					// + offsetY up or down, the timer drops by 35 per frame. After 29 drops it is
					// at -15, and the next such frame opens /200.d and clears the pending flag.
					if (en.currentKind == 31 && en.bossIntroPending) {
						int dx = Math.abs(world.player.posX - (en.pixelX[i] + en.widths[i] / 2));
						int dy = Math.abs(world.player.posY - en.rawY[i]);
						if (dx <= 84 && dy <= en.heights[i] + world.player.offsetY) {
							if (en.bossIntroTimer > 0) {
								en.bossIntroTimer -= 35;
							} else {
								popup = new TextPopup();
								popup.load("/200.d", 160 - 2 * Assets.scrollCapHeight, true);
								en.bossIntroPending = false;
							}
						}
					}
					// Kind 21 in state 2 draws a line down to its centre from the y held in
					// rangeStart.
					if (en.currentKind == 21 && en.currentState == 2) {
						g.setColor(7896435);
						int centerX = en.widths[i] / 2 - world.cameraX;
						g.drawLine(en.pixelX[i] + centerX, en.rangeStart[i] - world.cameraY + world.viewTop, en.pixelX[i] + centerX,
								en.rawY[i] - world.cameraY + en.heights[i] / 2 + world.viewTop);
					}
					if (en.directions[i] == 1) {
						en.sprites[i].setTransform(0);
					} else {
						en.sprites[i].setTransform(2);
					}
					boolean draw = true;
					int frame;
					// State 1 uses frame 0 and stops drawing the enemy once animCounter / 3
					// reaches 3, with smoke sprite 177 at its base. State 4 animates twice as fast
					// (animCounter / 2), and every other state uses animCounter / 3.
					if (en.currentState == 1) {
						frame = 0;
						draw = en.animCounters[i] / 3 < 3;
					} else if (en.currentState == 4) {
						frame = en.animCounters[i] / 2;
					} else {
						frame = en.animCounters[i] / 3;
					}
					if (draw) {
						en.sprites[i].setFrame(frame);
						en.sprites[i].setPosition(sx, sy);
						en.sprites[i].paint(g);
						// The first enemy painted while on screen turns a pending alert into a
						// 5000 alertTimer.
						if (world.player.alertPending != 0 && onScreen) {
							world.player.alertPending = 0;
							world.player.alertTimer = 5000;
						}
					}
					if (en.currentState == 1) {
						int smokeFrame = en.animCounters[i] / 3;
						Assets.sprites[177].setFrame(smokeFrame);
						Assets.sprites[177].setPosition(sx + (en.widths[i] - Assets.sprites[177].getWidth()) / 2,
								sy + (en.heights[i] - Assets.sprites[177].getHeight()));
						Assets.sprites[177].paint(g);
					}
					if (en.currentState != 0 && en.currentKind == 31) {
						int barX = (en.rawX[i] >> 4) - world.cameraX;
						int barY = en.rawY[i] - world.cameraY + world.viewTop;
						// The orb ring is drawn only in state 23 with timers at 40 or more.
						if ((en.states[i] == 8 || en.states[i] == 23) && en.states[i] == 23 && en.timers[i] >= 40) {
							// ring of orbs circling the boss; touching one hurts the player
							int centerX = barX + en.widths[i] / 2;
							int centerY = barY + en.widths[i] / 2 + Math.abs(en.bobOffsets[i] / 2);
							int halfW = Assets.sprites[173].getWidth() / 2;
							int halfH = Assets.sprites[173].getHeight() / 2;
							int playerX = world.player.posX - world.cameraX;
							int playerY = world.player.posY - world.cameraY + world.viewTop;
							// ResourceLoader.cos and sin are shifted right by 8, so they act as
							// values scaled by 256. Ten orbs sit 36 degrees apart, turning and
							// spreading with |bobOffsets|. An orb within hitRange across and
							// offsetY / 2 up or down from the player sets speedY to -88 and hurts
							// for 10.
							for (int n = 0; n < 10; n++) {
								int radius = en.widths[i] / 2 + Math.abs(en.bobOffsets[i]);
								int orbX = ResourceLoader.cos(n * 36 + Math.abs(en.bobOffsets[i]) + 5) * radius >> 8;
								int orbY = ResourceLoader.sin(n * 36 + Math.abs(en.bobOffsets[i]) + 5) * radius >> 8;
								g.fillRect(centerX - 3 + orbX, centerY - 3 + orbY, 7, 7);
								Assets.sprites[173].setPosition(centerX - halfW + orbX, centerY - halfH + orbY);
								Assets.sprites[173].paint(g);
								int dx = Math.abs(centerX + orbX - playerX);
								int dy = Math.abs(centerY + orbY - playerY + world.player.offsetY / 2);
								if (dx <= world.player.hitRange && dy <= world.player.offsetY / 2) {
									world.player.speedY = -88;
									world.player.hurt(10);
								}
							}
						}
						// The bar width is health × width / maxHealth, computed in 8.8 fixed
						// point. Health 5 of 10 on width 32 gives (5 << 16) / 2560 = 128, then 128
						// × 8192 >> 16 = 16 px.
						int healthW = (en.health[i] << 8 << 8) / (EnemyList.maxHealth((char) en.currentKind) << 8) * (en.widths[i] << 8) >> 8 >> 8;
						g.setColor(0);
						g.fillRect(barX - 1, barY, en.widths[i] + 2, 6);
						g.setColor(14652481);
						g.fillRect(barX, barY + 1, healthW, 4);
						g.setColor(16573849);
						g.fillRect(barX, barY + 1, healthW, 2);
					}
				}
			}
		}

		ItemList tr = world.items;
		for (int i = 99; i >= 0; i--) {
			if (tr.posX[i] != -1979) {
				tr.visible[i] = false;
				int life;
				// items about to expire blink
				if ((life = tr.lifetimes[i]) == -1979 || life >= 20 || life % 2 != 1) {
					int bounce = Math.abs(tr.bounces[i]) / 2;
					int ix = tr.posX[i];
					int iy = tr.posY[i] + bounce;
					if (isOnScreen(ix, iy, tr.widths[i], tr.heights[i])) {
						tr.visible[i] = true;
						g.drawImage(tr.images[i], ix - world.cameraX, iy - world.cameraY + world.viewTop, 3);
					}
				}
			}
		}

		SpriteList sl = world.spriteList;
		g.setColor(16777215);
		for (int i = sl.ids.length - 1; i >= 0; i--) {
			if (sl.ids[i] != -1979) {
				sl.visible[i] = false;
				byte w = sl.widths[i];
				byte h = sl.heights[i];
				int sx = sl.posX[i];
				int sy = sl.posY[i];
				// Positions are centres, so the test box starts half a width and half a height
				// back. Entries with no sprite only get their visible flag.
				if (isOnScreen(sx - w / 2, sy - h / 2, w, h)) {
					sl.visible[i] = true;
					int dx = sx - world.cameraX;
					int dy = sy - world.cameraY + world.viewTop;
					if (sl.sprites[i] != null) {
						if (sl.directions[i] == 1) {
							sl.sprites[i].setTransform(0);
						} else {
							sl.sprites[i].setTransform(2);
						}
						sl.sprites[i].setFrame(sl.frames[i]);
						sl.sprites[i].setPosition(dx, dy);
						sl.sprites[i].paint(g);
					}
				}
			}
		}

		PlayerState pl = world.player;
		// An odd blinkTimer skips this whole block, including the bob step and the shield and
		// alert countdowns, so the player flickers.
		if (pl.blinkTimer % 2 != 1) {
			int frame = 0;
			// Action 0 changes frame every 5 counter steps and actions 1 and 4 every 2; any other
			// action stays on frame 0.
			switch (pl.action) {
			case 0:
				frame = pl.animCounter / 5;
				break;
			case 1:
			case 4:
				frame = pl.animCounter / 2;
				break;
			default:
				break;
			}
			if (pl.facing == 1) {
				pl.sprite.setTransform(0);
			} else {
				pl.sprite.setTransform(2);
			}
			int px = pl.posX - world.cameraX - pl.offsetX;
			int py = pl.posY - world.cameraY - pl.offsetY + 4 + world.viewTop;
			// While hanging, the sprite moves 17 px toward the side it faces: left for facing 0,
			// right otherwise.
			if (pl.hanging) {
				px += 17 * (pl.facing == 0 ? -1 : 1);
			}
			pl.sprite.setFrame(frame);
			pl.sprite.setPosition(px, py);
			pl.sprite.paint(g);
			// The glow grows with charge: chargeTime 20 with energy 3 or more uses sprite 173,
			// above 10 with energy 2 or more uses 172, and otherwise 171. Its position jitters by
			// ResourceLoader.random(3).
			if (!pl.hanging && pl.chargeTime > 5 && pl.energy > 0) {
				Sprite glow;
				if (pl.chargeTime == 20 && pl.energy >= 3) {
					glow = Assets.sprites[173];
				} else if (pl.chargeTime > 10 && pl.energy >= 2) {
					glow = Assets.sprites[172];
				} else {
					glow = Assets.sprites[171];
				}
				glow.setPosition(px + ((pl.facing == 0 ? pl.width + 2 - glow.getWidth() : -2) + ResourceLoader.random(3)),
						py + (9 + ResourceLoader.random(3)));
				glow.paint(g);
			}
			// bobCounter steps from -10 to 10 and wraps, one step per drawn player frame; every
			// bobbing hint icon reads it.
			if (pl.bobCounter < 10) {
				pl.bobCounter++;
			} else {
				pl.bobCounter = -10;
			}
			// The shield shows five icons around the player, and its timer drops by 35 per drawn
			// frame.
			if (pl.shieldTimer > 0) {
				int lift = Math.abs(pl.bobCounter / 2);
				boolean low = pl.bobCounter < 0;
				Assets.hintIcons.setFrame(low ? 0 : 7);
				Assets.hintIcons.setPosition(px - pl.offsetX - lift, py + pl.footOffset);
				Assets.hintIcons.paint(g);
				Assets.hintIcons.setFrame(low ? 14 : 12);
				Assets.hintIcons.setPosition(px - pl.offsetX - lift, py - Assets.hintIconHeight - lift);
				Assets.hintIcons.paint(g);
				Assets.hintIcons.setFrame(low ? 1 : 9);
				Assets.hintIcons.setPosition(px + pl.width + lift, py + pl.footOffset);
				Assets.hintIcons.paint(g);
				Assets.hintIcons.setFrame(low ? 15 : 13);
				Assets.hintIcons.setPosition(px + pl.width + lift, py - Assets.hintIconHeight - lift);
				Assets.hintIcons.paint(g);
				Assets.hintIcons.setFrame(low ? 2 : 6);
				Assets.hintIcons.setPosition(px + Assets.hintIconWidth / 2, py - Assets.hintIconHeight - lift);
				Assets.hintIcons.paint(g);
				pl.shieldTimer -= 35;
			}
			if (pl.alertTimer > 0) {
				int lift = Math.abs(pl.bobCounter / 2);
				boolean low = pl.bobCounter < 0;
				Assets.hintIcons.setFrame(low ? 3 : 8);
				Assets.hintIcons.setPosition(px + Assets.hintIconWidth / 2, py - Assets.hintIconHeight - lift);
				Assets.hintIcons.paint(g);
				pl.alertTimer -= 35;
			}
		}

		world.drawShots(g);
		world.drawEffects(g);
		world.drawForeground(g);
		g.setClip(0, world.viewTop, 128, 160);
		world.drawMessages(g);

		// The HUD is redrawn only when hudDirty is set, and the flag is cleared at the end; all
		// world drawing is clipped from viewTop down.
		if (world.hudDirty) {
			int hudH = Assets.hudHeight;
			g.setClip(0, 0, 128, 160);
			g.setColor(15973731);
			g.fillRect(0, 0, 128, hudH);
			g.setColor(5647105);
			g.fillRect(0, hudH - 3, 128, 1);
			g.setColor(16573849);
			g.fillRect(0, hudH - 2, 128, 1);
			g.setColor(0);
			g.fillRect(0, hudH - 1, 128, 1);
			Assets.hudCorners.setFrame(0);
			Assets.hudCorners.setPosition(0, 0);
			Assets.hudCorners.paint(g);
			Assets.hudCorners.setFrame(1);
			Assets.hudCorners.setPosition(128 - Assets.hudCornerWidth, 0);
			Assets.hudCorners.paint(g);
			g.drawImage(Assets.images[212], 6, 0, 20);
			int hudX = 7 + Assets.livesIconWidth;
			tmpBuf.setLength(0);
			tmpBuf.append("x");
			tmpBuf.append(pl.lives);
			TextUtil.drawNumber(tmpBuf.toString(), hudX, 2, g);
			hudX += (Assets.digitWidth << 1) + 1;
			g.setClip(0, 0, 128, 160);
			int barY = 1;
			int barH = 5;
			// energy -1 means there is no energy bar, so the health bar moves down 2 px and grows
			// to 6 px high.
			if (pl.energy == -1) {
				barY += 2;
				barH = 6;
			}
			// (health << 16) / 5120 × 5888 >> 16 works out to health × 23 / 20. Health 20 fills
			// all 23 px, and health 10 gives 11.
			int healthW = (pl.health << 8 << 8) / 5120 * 5888 >> 8 >> 8;
			g.setColor(0);
			g.fillRect(hudX + 1, barY, 23, barH);
			g.fillRect(hudX, barY + 1, 25, barH - 2);
			g.setColor(3425588);
			g.fillRect(hudX + 1, barY + 1, 23, barH - 2);
			g.setColor(10129017);
			g.fillRect(hudX + 1, barY + 2, 23, 1);
			g.setColor(13576752);
			g.fillRect(hudX + 1, barY + 1, healthW, barH - 2);
			g.setColor(15978929);
			g.fillRect(hudX + 1, barY + 2, healthW, 1);
			if (pl.energy != -1) {
				// The same scale with 2560 means energy 10 fills all 23 px.
				int energyW = (pl.energy << 8 << 8) / 2560 * 5888 >> 8 >> 8;
				g.setColor(0);
				g.fillRect(hudX + 1, 6, 23, barH);
				g.fillRect(hudX, 7, 25, barH - 2);
				g.setColor(3425588);
				g.fillRect(hudX + 1, 7, 23, barH - 2);
				g.setColor(10129017);
				g.fillRect(hudX + 1, 8, 23, 1);
				g.setColor(2970562);
				g.fillRect(hudX + 1, 7, energyW, barH - 2);
				g.setColor(14607333);
				g.fillRect(hudX + 1, 8, energyW, 1);
			}
			hudX += 26;
			// Each of the four items held adds its icon (images 140 to 143) 4 px further right.
			for (int n = 0; n < 4; n++) {
				if (pl.items[n] == 1) {
					g.drawImage(Assets.images[n + 140], hudX, 2, 20);
					hudX += 4;
				}
			}
			tmpBuf.setLength(0);
			tmpBuf.append(pl.score);
			// The score is right-aligned, with a 4 px margin, using a fixed digitWidth per
			// character.
			int scoreX = 128 - (tmpBuf.length() * Assets.digitWidth + 4);
			TextUtil.drawNumber(tmpBuf.toString(), scoreX, 2, g);
			world.hudDirty = false;
		}
		if (popupShown) {
			popup.paint(g);
		}
	}

	/**
	 * Fills the background, centres the map image and paints a marker at each cloudX and cloudY
	 * position: frame 1 for indices up to the stage value, frame 0 beyond it. The marker at the
	 * stage value itself blinks.
	 */
	private void drawClouds(Graphics g) {
		g.setColor(8703479);
		g.fillRect(0, 0, 128, 160);

		g.drawImage(Assets.mapImage, 64, 80, 3);

		int cloudFrameMax = 1;

		if (cloudFrame < 8) {
			cloudFrame += 1;
		} else {
			cloudFrame = 0;
		}

		for (int i = this.cloudX.length - 1; i >= 0; i--) {
			int max = world.level;

			// Levels above 10 map onto marker indices through this table; for example, level 16
			// lights markers 0 to 6. Levels up to 10 use their own number.
			if (world.level > 10) {
				switch (world.level) {
				case 11:
					max = 1;
					break;
				case 12:
				case 13:
				case 14:
					max = 2;
					break;
				case 15:
					max = 3;
					break;
				case 16:
				case 17:
					max = 6;
					break;
				case 18:
					max = 9;
					break;
				default:
					max = 0;
				}
			}

			Assets.sprites[211].setFrame(max >= i ? cloudFrameMax : 0);
			Assets.sprites[211].setPosition(this.cloudX[i], this.cloudY[i]);
			if ((max != i) || (cloudFrame <= 4)) {
				Assets.sprites[211].paint(g);
			}
		}
	}

	/**
	 * Counts fadeStep down and paints synchronously at each value; the do-while paints at least
	 * once. A start of 20 paints at 19 down to 0.
	 */
	private void waitRepaints() {
		do {
			fadeStep -= 1;
			repaint();
			serviceRepaints();
		} while (fadeStep > 0);
	}

	/**
	 * Draws by state in three switches: first play and end screens, then menus, then startup
	 * screens. Each state is handled in only one of them, and text uses TextUtil.font unless a
	 * case changes it.
	 */
	public final void paint(Graphics g) {
		if (!canPaint) {
			return;
		}
		canPaint = false;

		g.setFont(TextUtil.font);

		switch (state) {
		case STATE_IN_LEVEL:
			drawWorld(g);
			break;
		case STATE_LEVEL_RESULTS: {
			drawWorld(g);

			g.setClip(0, 0, 128, 160);

			world.drawEffects(g);

			int shrink = 0;
			int lineY = Assets.scrollCapHeight + 5;
			// Above 500 the panel closes the same way as in drawPanelAnimated, with a full height
			// of 160; resultsTimer 750 gives shrink 80.
			if (world.resultsTimer > 500) {
				shrink = ((world.resultsTimer - 500) / 10 << 8 << 8) / 12800 * (160 << 8) >> 8 >> 8;
			}

			drawPanel(g, 0 + shrink / 2, 160 - shrink);

			if (shrink == 0) {
				g.setFont(Font.getFont(0, 0, 16));

				int lineH = g.getFont().getHeight() + 1;
				g.setColor(15653834);

				// blink is about resultsTimer / 5, so 1000 gives 200. The newest line flashes
				// while blink % 20 is above 10.
				int blink = (world.resultsTimer / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;

				// the result lines appear one after another as the timer runs down
				int shown = 5 - ((world.resultsTimer << 8 << 8) / 128000 * 1280 >> 8 >> 8);

				int starX = 108 - g.getFont().stringWidth("00");
				if (shown > 0) {
					g.setColor(5261894);
					if ((shown == 1) && (blink % 20 > 10)) g.setColor(12755590);
					g.setClip(10, 0, 108, 160);
					TextUtil.drawLabel(TextUtil.getText("19"), lineY, g);

					tmpBuf.setLength(0);
					tmpBuf.append(world.player.itemsFound);
					tmpBuf.append("/");
					tmpBuf.append(world.player.itemsTotal);
					g.drawString(tmpBuf.toString(), 108 + 10, lineY, 24);

					// A star burst marks a full count, but only while that line is the newest.
					if ((shown == 1) && (world.player.itemsFound == world.player.itemsTotal)) {
						world.emitStars(starX, lineY - lineH / 2, 15983453, 20, Assets.sprites[205], true);
					}

					lineY += lineH;
				}

				if (shown > 1) {
					g.setColor(5261894);
					if ((shown == 2) && (blink % 20 > 10)) g.setColor(12755590);
					TextUtil.drawLabel(TextUtil.getText("20"), lineY, g);

					tmpBuf.setLength(0);
					tmpBuf.append(world.player.secretsFound);
					tmpBuf.append("/");
					tmpBuf.append(world.player.secretsTotal);
					g.drawString(tmpBuf.toString(), 108 + 10, lineY, 24);

					if ((shown == 2) && (world.player.secretsFound > 0) && (world.player.secretsFound == world.player.secretsTotal)) {
						world.emitStars(starX, lineY - lineH / 2, 15983453, 20, Assets.sprites[205], true);
					}

					lineY += lineH;
				}

				if (shown > 2) {
					g.setColor(5261894);
					if ((shown == 3) && (blink % 20 > 10)) g.setColor(12755590);
					TextUtil.drawLabel(TextUtil.getText("22"), lineY, g);

					tmpBuf.setLength(0);
					tmpBuf.append(world.player.foesDefeated);
					tmpBuf.append("/");
					tmpBuf.append(world.player.foesTotal);
					g.drawString(tmpBuf.toString(), 108 + 10, lineY, 24);

					if ((shown == 3) && (world.player.foesDefeated > 0) && (world.player.foesDefeated == world.player.foesTotal)) {
						world.emitStars(starX, lineY - lineH / 2, 15983453, 20, Assets.sprites[205], true);
					}

					lineY += lineH;
				}

				if (shown > 3) {
					g.setColor(5261894);
					if ((shown == 4) && (blink % 20 > 10)) g.setColor(12755590);
					TextUtil.drawLabel(TextUtil.getText("21"), lineY, g);

					tmpBuf.setLength(0);
					tmpBuf.append(world.player.bonus);
					g.drawString(tmpBuf.toString(), 108 + 10, lineY, 24);

					lineY += lineH;
				}

				if (shown > 4) {
					g.setColor(5261894);
					if ((shown == 5) && (blink % 20 > 10)) g.setColor(12755590);
					TextUtil.drawLabel(TextUtil.getText("23"), lineY, g);

					tmpBuf.setLength(0);
					// playTime is in milliseconds and is shown as m:ss, so 125000 shows 2:05.
					int elapsed = world.player.playTime / 1000;
					int minutes = elapsed / 60;
					int seconds = elapsed % 60;
					tmpBuf.append(minutes);
					tmpBuf.append(":");
					if (seconds < 10) tmpBuf.append("0");
					tmpBuf.append(seconds);
					g.drawString(tmpBuf.toString(), 108 + 10, lineY, 24);
				}

				g.setClip(0, 0, 128, 160);
				g.setFont(Font.getFont(0, 0, 8));
			}
			// The timer drops by 35 per paint and is clamped at 0. At 0 a hint icon appears at the
			// bottom centre.
			if (world.resultsTimer > 0) {
				world.resultsTimer -= 35;
			}
			if (world.resultsTimer < 0) {
				world.resultsTimer = 0;
			}
			if (world.resultsTimer == 0) {
				Assets.hintIcons.setFrame(8);
				Assets.hintIcons.setPosition((128 - Assets.hintIconWidth) / 2, 160 - Assets.hintIconHeight);
				Assets.hintIcons.paint(g);
			}

			g.setClip(0, 0, 128, 160);

			world.drawEffectsOverlay(g, true);
			break;
		}
		case STATE_IN_CUTSCENE:
			drawClouds(g);

			if (popupShown) {
				popup.paint(g);
			}
			g.drawImage(Assets.cornerIcon, 125, 157, 40);
			break;
		case STATE_GAME_PAUSED: {
			drawClouds(g);

			if (popupShown) {
				popup.paint(g);
				break;
			}

			String s = TextUtil.getText("41");

			int barH = Assets.barTileHeight;
			int barY = 160 - barH;

			// Bar tiles run from x 72 to the right edge, with frame 0 at the left end and frame 1
			// repeated to fill the rest.
			Assets.barTiles.setFrame(0);
			Assets.barTiles.setPosition(72, barY);
			Assets.barTiles.paint(g);
			Assets.barTiles.setFrame(1);
			int tileX = 72 + Assets.barTileWidth;
			do {
				Assets.barTiles.setPosition(tileX, barY);
				Assets.barTiles.paint(g);
			} while ((tileX += Assets.barTileWidth) < 128);

			int sw = TextUtil.stringWidth(s);

			g.setColor(5261894);
			barH += 7;
			TextUtil.drawString(s, 128 - (sw + 44) / 2, barY + (barH - TextUtil.lineHeight) / 2, g);

			break;
		}
		case STATE_GAME_OVER:
			g.setColor(world.backgroundColor);
			g.fillRect(0, 0, 128, 160);

			try {
				if (popupShown) {
					popup.paint(g);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case STATE_GAME_OVER_MENU:
			// Three stars 120 degrees apart circle (52, 48) with a radius of 30 across and 15
			// down. spinAngle drops by 360 once it reaches 360.
			if (spinAngle < 360) {
				spinAngle += 10;
			} else {
				spinAngle -= 360;
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);

			g.drawImage(Assets.endingImage, 64, 80, 3);
			for (int n = 0; n < 3; n++) {
				int starX = 52 + (ResourceLoader.cos(spinAngle + n * 120) * 30 >> 8);
				int starY = 48 + (ResourceLoader.sin(spinAngle + n * 120) * 30 >> 8) / 2;
				g.drawImage(Assets.endingStar, starX, starY, 3);
			}
			g.drawImage(Assets.endingCaption, 64, 80 + Assets.endingImage.getHeight() / 2 + Assets.endingCaption.getHeight(), 17);
			break;
		default:
			break;
		}

		switch (state) {
		case STATE_MAIN_MENU: {
			clearScreen(g);

			Sprite bar = Assets.sprites[209];
			int capWidth = bar.getWidth();
			int capHeight = bar.getHeight();
			int margin = capWidth / 2;
			int barY = 160 - margin - capHeight;

			g.setClip(0, 0, 128, 160);

			drawBar(g, margin, barY, 128 - margin * 2);
			if (state != STATE_MAIN_MENU && state != STATE_OPTIONS) {
				break;
			}

			decayArrows();

			drawArrows(g, margin + capWidth, barY + (capHeight - Assets.sprites[210].getHeight()) / 2);

			int labelY = 160 - margin - capHeight + (capHeight - Assets.menuLabelHeight) / 2;
			// The label frame is menuChoice itself, so the menuLabels frames follow the choice
			// numbering.
			Assets.menuLabels.setFrame(menuChoice);
			Assets.menuLabels.setPosition((128 - Assets.menuLabelWidth) / 2, labelY);
			Assets.menuLabels.paint(g);
			break;
		}
		case STATE_OPTIONS: {
			clearScreen(g);

			g.setClip(0, 0, 128, 160);

			Sprite bar = Assets.sprites[209];
			int capWidth = bar.getWidth();
			int capHeight = bar.getHeight();
			int margin = capWidth / 2;
			int barY = 160 - margin - capHeight;
			int labelY = 160 - margin - capHeight + (capHeight - Assets.menuLabelHeight) / 2;
			int iconY = 160 - margin - capHeight + (capHeight - Assets.optionIconHeight) / 2;

			g.setClip(0, 0, 128, 160);

			drawBar(g, margin, barY, 128 - margin * 2);

			decayArrows();

			drawArrows(g, capWidth << 1, barY + (capHeight - Assets.sprites[210].getHeight()) / 2);

			g.setColor(61440);

			int valueOffset = Assets.optionIconWidth + 2;
			int left = (128 - (Assets.optionValueWidth + valueOffset)) / 2;

			if (submenuChoice == 0) {
				Assets.optionIcons.setFrame(2);
				Assets.optionIcons.setPosition(left, iconY);
				Assets.optionIcons.paint(g);
				// A volume other than 0, 30, 70 or 100 sets no frame, and the frame last set
				// stays.
				if (GameSettings.musicVolume == 0) Assets.optionValues.setFrame(1);
				if (GameSettings.musicVolume == 30) Assets.optionValues.setFrame(2);
				if (GameSettings.musicVolume == 70) Assets.optionValues.setFrame(3);
				if (GameSettings.musicVolume == 100) Assets.optionValues.setFrame(4);
				Assets.optionValues.setPosition(left + valueOffset, labelY);
				Assets.optionValues.paint(g);
			}
			if (submenuChoice == 1) {
				Assets.optionIcons.setFrame(3);
				Assets.optionIcons.setPosition(left, iconY);
				Assets.optionIcons.paint(g);
				if (GameSettings.soundVolume == 0) Assets.optionValues.setFrame(1);
				if (GameSettings.soundVolume == 30) Assets.optionValues.setFrame(2);
				if (GameSettings.soundVolume == 70) Assets.optionValues.setFrame(3);
				if (GameSettings.soundVolume == 100) Assets.optionValues.setFrame(4);
				Assets.optionValues.setPosition(left + valueOffset, labelY);
				Assets.optionValues.paint(g);
			}
			if (submenuChoice == 2) {
				Assets.optionIcons.setFrame(4);
				Assets.optionIcons.setPosition(left, iconY);
				Assets.optionIcons.paint(g);
				if (GameSettings.vibrationOn) {
					Assets.optionValues.setFrame(0);
				} else {
					Assets.optionValues.setFrame(1);
				}
				Assets.optionValues.setPosition(left + valueOffset, labelY);
				Assets.optionValues.paint(g);
			}

			if (submenuChoice == 3) {
				Assets.menuLabels.setFrame(6);
				Assets.menuLabels.setPosition((128 - Assets.menuLabelWidth) / 2, labelY);
				Assets.menuLabels.paint(g);
			}
			break;
		}
		case STATE_INSTRUCTIONS:
			clearScreen(g);

			try {
				if (popupShown) popup.paint(g);
			} catch (Exception e) {
				e.printStackTrace();
			}

			g.setClip(0, 0, 128, 160);

			break;
		case STATE_NEW_GAME_PROMPT:
			clearScreen(g);
			popup.paint(g);
			g.setClip(0, 0, 128, 160);
			// The two choice buttons show only while panelAnim is 500 or less.
			if (panelAnim <= 500) {
				drawLeftButton(g, TextUtil.getText("17"));
				drawRightButton(g, TextUtil.getText("18"));
			}
			break;
		default:
			break;
		}

		switch (state) {
		case STATE_READY_WAIT: {
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);

			// rise = fadeStep / fadeSteps × 106. At 20 of 20 the splash centre is at y -26, and it
			// settles at 80 as waitRepaints counts down.
			int rise = (fadeStep << 8 << 8) / (fadeSteps << 8) * 27136 >> 8 >> 8;
			g.drawImage(splashImage, 64, 80 - rise, 3);
			break;
		}
		case STATE_LOAD_ASSETS: {
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);

			int shakeX = 0;
			int shakeY = 0;
			// The splash is offset by ResourceLoader.random(4) on both axes while fadeStep is
			// above 0, and sits still at 0.
			if (fadeStep > 0) {
				shakeX = ResourceLoader.random(4);
				shakeY = ResourceLoader.random(4);
			}
			g.drawImage(splashImage, shakeX + 64, shakeY + 80, 3);
			break;
		}
		case STATE_SPLASH_FADE_OUT: {
			g.drawImage(splashImage, 64, 80, 3);

			// alpha = fadeStep / fadeSteps × 255. With 5 steps, step 1 gives 50 and step 5 gives
			// 255.
			int alpha = (fadeStep << 8 << 8) / (fadeSteps << 8) * 65280 >> 8 >> 8;

			Image src = Assets.titleImage;

			int[] rgb = new int[src.getWidth() * src.getHeight()];

			src.getRGB(rgb, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

			// Replaces each pixel's alpha with the shared value and keeps its RGB; createRGBImage
			// with processAlpha true then blends by it.
			for (int n = rgb.length; n-- != 0;) {
				rgb[n] = ((rgb[n] & 0x00FFFFFF) + (alpha << 24));
			}

			fadeImage = Image.createRGBImage(rgb, src.getWidth(), src.getHeight(), true);

			g.drawImage(fadeImage, 0, 0, 20);
			break;
		}
		case STATE_TITLE:
			clearScreen(g);

			g.drawImage(Assets.cornerIcon, 125, 157, 40);
			break;
		case STATE_INIT_SEQUENCE:
			// Shows prompt text 16 with option icons 0 and 1 in the bottom corners for the -6 and
			// -7 choices.
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);

			g.setColor(15963649);
			TextUtil.drawCentered(TextUtil.getLabel("16"), (160 - TextUtil.lineHeight) / 2, g);

			Assets.optionIcons.setFrame(0);
			Assets.optionIcons.setPosition(0, 160 - Assets.optionIconHeight);
			Assets.optionIcons.paint(g);
			Assets.optionIcons.setFrame(1);
			Assets.optionIcons.setPosition(128 - Assets.optionIconWidth, 160 - Assets.optionIconHeight);
			Assets.optionIcons.paint(g);
			break;
		default:
			break;
		}

		canPaint = true;
	}

	/**
	 * Defaults: sound and music on at volume 30, vibration on.
	 */
	private static void resetSettings() {
		GameSettings.soundOn = true;
		GameSettings.soundVolume = 30;
		GameSettings.musicOn = true;
		GameSettings.musicVolume = 30;
		GameSettings.vibrationOn = true;
	}

	/**
	 * Writes the five settings in the order loadSettingsAndStart reads them (boolean, byte,
	 * boolean, byte, boolean) over record 1 of store A. The store is opened without create, so if
	 * the store is missing nothing is saved; every error is swallowed.
	 */
	private static void saveSettings() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			settingsStore = RecordStore.openRecordStore("A", false);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeBoolean(GameSettings.soundOn);
			dos.writeByte(GameSettings.soundVolume);
			dos.writeBoolean(GameSettings.musicOn);
			dos.writeByte(GameSettings.musicVolume);
			dos.writeBoolean(GameSettings.vibrationOn);

			settingsStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);

			settingsStore.closeRecordStore();
		} catch (Throwable t) {
		}
	}

	/**
	 * Deletes storeName, recreates it and adds one record: the level byte, player, enemies, items,
	 * objects, then world.writeState, the pause flag and the ending stage. Each section catches
	 * its own errors and writing goes on with the next. loadGame reads the same order, so a field
	 * change here needs the same change there.
	 */
	public final void saveGame(String storeName) {
		deleteStore(storeName);
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			saveStore = RecordStore.openRecordStore(storeName, true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeByte(world.level);

			PlayerState pl = world.player;

			// beforeSave runs after the level byte and before any player field is read.
			world.beforeSave();

			try {
				dos.writeInt(pl.posX);
				dos.writeInt(pl.posY);

				dos.writeInt(pl.checkpointX);
				dos.writeInt(pl.checkpointY);

				dos.writeInt(pl.speedX);
				dos.writeInt(pl.speedY);
				dos.writeInt(pl.blinkTimer);

				dos.writeByte(pl.health);
				dos.writeByte(pl.energy);

				dos.writeInt(pl.score);
				dos.writeByte(pl.lives);

				dos.writeInt(pl.progress);

				for (int i = 0; i < 4; i++) {
					dos.writeByte(pl.items[i]);
				}

				// The eight stage entries are written as three bytes each: flag, score, rank.
				for (int i = 0; i < 8; i++) {
					dos.writeByte(pl.stageFlags[i]);
					dos.writeByte(pl.stageScores[i]);
					dos.writeByte(pl.stageRanks[i]);
				}

				dos.writeInt(pl.itemsFound);
				dos.writeInt(pl.itemsTotal);
				dos.writeInt(pl.secretsFound);
				dos.writeInt(pl.secretsTotal);
				dos.writeInt(pl.foesDefeated);
				dos.writeInt(pl.foesTotal);
				dos.writeInt(pl.bonus);
				dos.writeInt(pl.playTime);

				dos.writeInt(pl.shieldTimer);
				dos.writeInt(pl.alertPending);
				dos.writeInt(pl.alertTimer);
			} catch (Throwable t) {
			}
			// Enemies are saved as a count followed by only the occupied slots out of 50, so
			// loadGame packs them into slots 0 to count - 1.
			EnemyList en = world.enemies;

			try {
				int count = 0;

				for (int i = 0; i < 50; i++) {
					if (en.rawX[i] != -1979) {
						count++;
					}
				}

				dos.writeInt(count);

				for (int i = 0; i < 50; i++) {
					if (en.rawX[i] != -1979) {
						dos.writeInt(en.rawX[i]);
						dos.writeInt(en.rawY[i]);
						dos.writeInt(en.rangeStart[i]);
						dos.writeInt(en.anchorY[i]);
						dos.writeInt(en.rangeEnd[i]);

						dos.writeByte(en.animCounters[i]);
						dos.writeByte(en.kinds[i]);
						dos.writeByte(en.directions[i]);
						dos.writeByte(en.states[i]);
						dos.writeByte(en.timers[i]);
						dos.writeByte(en.health[i]);
						dos.writeByte(en.extras[i]);

						dos.writeInt(en.hitTimers[i]);
						dos.writeByte(en.attackTimers[i]);
						dos.writeByte(en.cooldowns[i]);
						dos.writeByte(en.phases[i]);
					}

				}

				dos.writeBoolean(en.bossIntroPending);
				dos.writeInt(en.bossIntroTimer);
			} catch (Throwable t) {
			}

			ItemList tr = world.items;

			try {
				int count = 0;

				for (int i = 0; i < 100; i++) {
					if (tr.posX[i] != -1979) {
						count++;
					}
				}

				dos.writeInt(count);

				for (int i = 0; i < 100; i++) {
					if (tr.posX[i] != -1979) {
						dos.writeInt(tr.posX[i]);
						dos.writeInt(tr.posY[i]);
						dos.writeByte(tr.dirX[i]);
						dos.writeByte(tr.dirY[i]);
						dos.writeInt(tr.lifetimes[i]);
						dos.writeByte(tr.values[i]);
						dos.writeChar(tr.kinds[i]);
						dos.writeByte(tr.bounces[i]);
					}
				}
			} catch (Throwable t) {
			}

			TileType ty = world.objects;

			try {
				int count = 0;

				for (int i = 0; i < 200; i++) {
					if (ty.posX[i] != -1979) {
						count++;
					}
				}

				dos.writeInt(count);

				for (int i = 0; i < 200; i++) {
					if (ty.posX[i] != -1979) {
						dos.writeInt(ty.posX[i]);

						// This one kind stores posY + 48; loadGame reads the stored value straight
						// back into posY.
						if (ty.kinds[i] == '\u00cb') {
							dos.writeInt(ty.posY[i] + 48);
						} else {
							dos.writeInt(ty.posY[i]);
						}

						char toSave = ty.kinds[i];

						dos.writeChar(toSave);
						dos.writeByte(ty.counters[i]);
						dos.writeByte(ty.bounce[i]);
						dos.writeByte(ty.flags[i]);

						// the extra fields depend on the object kind
						if (toSave == '\u00b3') {
							dos.writeChar(ty.frames[i]);
						} else if (TileType.isMoving(toSave)) {
							dos.writeChar(ty.ids[i]);
							dos.writeChar(ty.states[i]);

							dos.writeInt(ty.moveFromX[i]);
							dos.writeInt(ty.moveToX[i]);
							dos.writeInt(ty.moveFromY[i]);
							dos.writeInt(ty.moveToY[i]);

							dos.writeChar(ty.params[i]);
						} else if (TileType.isSwitch(toSave)) {
							dos.writeChar(ty.ids[i]);
							dos.writeChar(ty.states[i]);
						} else if (TileType.isFramed(toSave)) {
							dos.writeChar(ty.ids[i]);
							dos.writeChar(ty.states[i]);
							dos.writeChar(ty.counters[i]);
							dos.writeChar(ty.params[i]);
							dos.writeChar(ty.frames[i]);
						} else if (TileType.isCounter(toSave)) {
							dos.writeChar(ty.ids[i]);
							dos.writeChar(ty.states[i]);
							dos.writeChar(ty.params[i]);
						} else if (TileType.isDoor(toSave)) {
							dos.writeChar(ty.ids[i]);
							dos.writeChar(ty.params[i]);
							dos.writeChar(ty.counters[i]);
							dos.writeChar(ty.flags[i]);
						} else if (TileType.isLinked(toSave)) {
							dos.writeChar(ty.ids[i]);
							dos.writeChar(ty.states[i]);
							dos.writeChar(ty.counters[i]);
							dos.writeChar(ty.params[i]);
						} else if (TileType.isParamOnly(toSave)) {
							dos.writeChar(ty.params[i]);
						} else if (toSave == '\u00cb') {
							dos.writeChar(ty.ids[i]);
							dos.writeChar(ty.states[i]);
						} else if ((toSave == '\u00d5') || (toSave == '\u00cc')) {
							dos.writeChar(ty.counters[i]);
						}

					}

				}

			} catch (Throwable t) {
			}

			world.writeState(dos);

			dos.writeBoolean(world.pauseLocked);
			dos.writeInt(world.endingStage);

			// Since the store was deleted first, this is the only record, and it is the one
			// loadGame's enumeration returns.
			saveStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);

			saveStore.closeRecordStore();
		} catch (Exception e) {
			return;
		} finally {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Errors, including a missing store, are ignored.
	 */
	public static void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception exception) {
		}
	}

	/**
	 * Restores a run from storeName into the current world, so world must not be null. entrance -1
	 * restores the saved position; any other value keeps the placement enterLevel made at the door
	 * with that id. Returns false when the outer steps fail, such as a missing store, no record or
	 * readState; each section swallows its own errors.
	 */
	public final boolean loadGame(String storeName, int entrance, boolean immediateResume) {
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);

			RecordEnumeration re = saveStore.enumerateRecords(null, null, false);

			int id = re.nextRecordId();

			byte[] record = saveStore.getRecord(id);

			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);

			// A bonus level is one numbered above 10, and the check covers both the level before
			// loading and the loaded level.
			boolean bonusLevel = world.level > 10;
			world.level = dis.readByte();
			bonusLevel = (bonusLevel) || (world.level > 10);
			enterLevel(!bonusLevel, entrance);

			PlayerState pl = world.player;

			// bonus levels keep the current health, score and lives
			boolean applyLevelOld = (bonusLevel) && (!immediateResume);

			try {
				int savedX = dis.readInt();
				int savedY = dis.readInt();

				if (entrance == -1) {
					pl.posX = savedX;
					pl.posY = savedY;
					// setPosition takes coordinates shifted left by 4, so x 100 is passed as 1600.
					pl.setPosition(pl.posX << 4, pl.posY << 4, false);
				}

				pl.checkpointX = dis.readInt();
				pl.checkpointY = dis.readInt();

				pl.speedX = dis.readInt();
				pl.speedY = dis.readInt();
				pl.blinkTimer = dis.readInt();

				byte health = dis.readByte();
				byte energy = dis.readByte();

				int score = dis.readInt();
				byte lives = dis.readByte();
				if (!applyLevelOld) {
					pl.health = health;
					pl.energy = energy;
					pl.score = score;
					pl.lives = lives;
				}

				pl.progress = dis.readInt();
				byte item = 0;

				for (int i = 0; i < 4; i++) {
					item = dis.readByte();
					if (!applyLevelOld) pl.items[i] = item;
				}

				for (int i = 0; i < 8; i++) {
					pl.stageFlags[i] = dis.readByte();
					pl.stageScores[i] = dis.readByte();
					pl.stageRanks[i] = dis.readByte();
				}

				pl.itemsFound = dis.readInt();
				pl.itemsTotal = dis.readInt();
				pl.secretsFound = dis.readInt();
				pl.secretsTotal = dis.readInt();
				pl.foesDefeated = dis.readInt();
				pl.foesTotal = dis.readInt();
				pl.bonus = dis.readInt();
				pl.playTime = dis.readInt();

				pl.shieldTimer = dis.readInt();
				pl.alertPending = dis.readInt();
				pl.alertTimer = dis.readInt();
			} catch (Throwable t) {
			}
			EnemyList en = world.enemies;

			// Filling rawX with -1979 first marks every slot empty, so slots past count stay free.
			clearIntArray(en.rawX);
			try {
				int count = dis.readInt();

				for (int i = 0; i < count; i++) {
					en.rawX[i] = dis.readInt();
					en.rawY[i] = dis.readInt();
					// Pixel positions are the saved values shifted right by 4.
					en.pixelX[i] = (en.rawX[i] >> 4);
					en.pixelY[i] = (en.rawY[i] >> 4);
					en.rangeStart[i] = dis.readInt();
					en.anchorY[i] = dis.readInt();
					en.rangeEnd[i] = dis.readInt();
					en.animCounters[i] = dis.readByte();

					en.kinds[i] = ((char) dis.readByte());
					en.directions[i] = dis.readByte();
					en.states[i] = dis.readByte();
					en.timers[i] = dis.readByte();
					en.health[i] = dis.readByte();
					en.extras[i] = dis.readByte();

					en.hitTimers[i] = dis.readInt();
					en.attackTimers[i] = dis.readByte();
					en.cooldowns[i] = dis.readByte();
					en.phases[i] = dis.readByte();

					en.restore(i);
				}

				en.bossIntroPending = dis.readBoolean();
				en.bossIntroTimer = dis.readInt();
			} catch (Throwable t) {
			}
			ItemList tr = world.items;

			clearIntArray(tr.posX);
			try {
				int count = dis.readInt();

				for (int i = 0; i < count; i++) {
					tr.posX[i] = dis.readInt();
					tr.posY[i] = dis.readInt();
					tr.dirX[i] = dis.readByte();
					tr.dirY[i] = dis.readByte();
					tr.lifetimes[i] = dis.readInt();
					tr.values[i] = dis.readByte();
					tr.kinds[i] = dis.readChar();
					tr.bounces[i] = dis.readByte();
					tr.restore(i);
				}
			} catch (Throwable t) {
			}
			TileType ty = world.objects;

			clearIntArray(ty.posX);
			try {
				int count = dis.readInt();

				for (int i = 0; i < count; i++) {
					ty.posX[i] = dis.readInt();
					ty.posY[i] = dis.readInt();
					// The fixed-point copies are the pixel positions shifted left by 4.
					ty.fixedX[i] = (ty.posX[i] << 4);
					ty.fixedY[i] = (ty.posY[i] << 4);

					ty.kinds[i] = dis.readChar();
					ty.counters[i] = dis.readByte();
					ty.bounce[i] = dis.readByte();
					ty.flags[i] = dis.readByte();

					char toLoad = ty.kinds[i];
					if (toLoad == '\u00b3') {
						// Fields written with writeChar come back through readChar and are
						// narrowed to byte. A byte of -1 is written as 0xFFFF and narrows back to
						// -1.
						ty.frames[i] = ((byte) dis.readChar());
					} else if (TileType.isMoving(toLoad)) {
						ty.ids[i] = ((byte) dis.readChar());
						ty.states[i] = ((byte) dis.readChar());

						ty.moveFromX[i] = dis.readInt();
						ty.moveToX[i] = dis.readInt();
						ty.moveFromY[i] = dis.readInt();
						ty.moveToY[i] = dis.readInt();

						ty.params[i] = ((byte) dis.readChar());
					} else if (TileType.isSwitch(toLoad)) {
						ty.ids[i] = ((byte) dis.readChar());
						ty.states[i] = ((byte) dis.readChar());
					} else if (TileType.isFramed(toLoad)) {
						ty.ids[i] = ((byte) dis.readChar());
						ty.states[i] = ((byte) dis.readChar());
						ty.counters[i] = ((byte) dis.readChar());
						ty.params[i] = ((byte) dis.readChar());
						ty.frames[i] = ((byte) dis.readChar());
					} else if (TileType.isCounter(toLoad)) {
						ty.ids[i] = ((byte) dis.readChar());
						ty.states[i] = ((byte) dis.readChar());
						ty.params[i] = ((byte) dis.readChar());
					} else if (TileType.isDoor(toLoad)) {
						ty.ids[i] = ((byte) dis.readChar());
						ty.params[i] = ((byte) dis.readChar());
						ty.counters[i] = ((byte) dis.readChar());
						ty.flags[i] = ((byte) dis.readChar());
					} else if (TileType.isLinked(toLoad)) {
						ty.ids[i] = ((byte) dis.readChar());
						ty.states[i] = ((byte) dis.readChar());
						ty.counters[i] = ((byte) dis.readChar());
						ty.params[i] = ((byte) dis.readChar());
					} else if (TileType.isParamOnly(toLoad)) {
						ty.params[i] = ((byte) dis.readChar());
					} else if (toLoad == '\u00cb') {
						ty.ids[i] = ((byte) dis.readChar());
						ty.states[i] = ((byte) dis.readChar());
					} else if ((toLoad == '\u00d5') || (toLoad == '\u00cc')) {
						ty.counters[i] = ((byte) dis.readChar());
					}
					ty.restore(i);
				}
			} catch (Throwable t) {
			}

			world.readState(dis);

			world.pauseLocked = dis.readBoolean();
			world.endingStage = dis.readInt();

			// immediateResume leaves the game paused; otherwise play resumes at once.
			state = (immediateResume ? STATE_GAME_PAUSED : STATE_IN_LEVEL);

			saveStore.closeRecordStore();
		} catch (Exception e) {
			return false;
		} finally {
			if (saveStore != null) {
				try {
					saveStore.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			saveStore = null;
			System.gc();
		}

		return true;
	}

	/**
	 * Returns true only when the store opens and holds at least one record; an exception means
	 * false. It leaves the shared saveStore field null.
	 */
	public static boolean hasStore(String storeName) {
		boolean found = false;
		try {
			saveStore = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
			found = re.numRecords() > 0;
			saveStore.closeRecordStore();
			saveStore = null;
			ResourceLoader.collectGarbage();
		} catch (Exception exception) {
			found = false;
		}
		if (saveStore != null) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception exception) {
			}
		}
		saveStore = null;

		ResourceLoader.collectGarbage();

		return found;
	}

	/**
	 * Builds the Menu inside the panel area, with its list height rounded down to whole lines.
	 * With lineHeight 12 and scrollCapHeight 10, h = 160 - 18 - 20 = 122, which rounds to 120. The
	 * +5 and -10 adjustments inset the header, list, footer and input fields from the panel sides.
	 */
	private void initMenu() {
		int buttonH = TextUtil.lineHeight + 2;

		int h = 160 - (buttonH + 4) - 2 * Assets.scrollCapHeight;

		h = h / TextUtil.lineHeight * TextUtil.lineHeight;

		menuScreen = new Menu("Felix2", this, TextUtil.font, -6, -7, 1, panelX + 5, Assets.scrollCapHeight, panelWidth - 10, h);

		menuScreen.headerX += 5;
		menuScreen.listX += 5;
		menuScreen.listWidth -= 10;
		menuScreen.footerX += 5;
		menuScreen.inputX += 5;
		menuScreen.inputWidth -= 10;
		menuScreen.setListTop(menuScreen.top + 6 + TextUtil.font.getHeight());

		menuScreen.textColor = 5261894;
		menuScreen.selectedTextColor = 5261894;
		menuScreen.highlightX = (panelX + 10);
		menuScreen.highlightWidth = (panelWidth - 20);
		menuScreen.highlightColor = 15653834;
	}

	/**
	 * Clears the screen and draws a panel from the top, 5 px short of the button row.
	 */
	public final void drawFrame(Graphics g) {
		clearScreen(g);

		int buttonH = TextUtil.lineHeight + 2;
		drawPanel(g, 0, 160 - (buttonH + 4) - 5);
	}

	/**
	 * Fills the inside, draws a 1 px outline and leaves the outline colour set for whatever is
	 * drawn next.
	 */
	public final void drawButton(Graphics g, int x, int y, int w, int h) {
		g.setColor(15653834);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
		g.setColor(5261894);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);

		g.setColor(5261894);
	}

	public final void drawLeftLabel(Graphics g, String s) {
		g.setClip(0, 0, 128, 160);
		drawLeftButton(g, s);
	}

	public final void drawRightLabel(Graphics g, String s) {
		drawRightButton(g, s);
	}

	/**
	 * Fills the row from x 2 in the highlight, pressed or plain colour, then leaves the text
	 * colour set: red-valued 16711680 when pressed, 5261894 otherwise.
	 */
	public final void drawListItem(Graphics g, int x, int y, int w, int h, boolean pressed, boolean highlighted) {
		if (highlighted) {
			g.setColor(11376775);
		} else if (pressed) {
			g.setColor(15653834);
		} else {
			g.setColor(15982542);
		}

		g.fillRect(2, y + 2, w - 4, h - 4);

		if (pressed) {
			g.setColor(16711680);
		} else {
			g.setColor(5261894);
		}
	}

	/**
	 * Maps indices 0 to 12 to label keys; any other index returns null.
	 */
	public final String levelName(int index) {
		switch (index) {
		case 0:
			return TextUtil.getLabel("6");
		case 1:
			return TextUtil.getLabel("5");
		case 2:
			return TextUtil.getLabel("7");
		case 3:
			return TextUtil.getLabel("8");
		case 4:
			return TextUtil.getLabel("4");
		case 5:
			return TextUtil.getLabel("9");
		case 6:
			return TextUtil.getLabel("10");
		case 7:
			return TextUtil.getLabel("11");
		case 8:
			return TextUtil.getLabel("12");
		case 9:
			return TextUtil.getLabel("13");
		case 10:
			return TextUtil.getLabel("3");
		case 11:
			return TextUtil.getLabel("14");
		case 12:
			return TextUtil.getLabel("15");
		default:
			return null;
		}
	}

	/**
	 * Makes this canvas current again, drops the Menu and goes to the title; showTitle then resets
	 * menuChoice.
	 */
	public final void showMainMenu() {
		Display.getDisplay(MidletHolder.midlet).setCurrent(this);

		menuScreen = null;
		ResourceLoader.collectGarbage();

		menuChoice = 2;
		showTitle(false);
	}

	/**
	 * GameCanvas(false) keeps key events delivered to keyPressed and keyReleased, and full-screen
	 * mode gives the 128×160 area drawn here.
	 */
	public GameScreen() {
		super(false);
		spinAngle = 0;
		canPaint = true;
		setFullScreenMode(true);

		ResourceLoader.resourceClass = getClass();

		settingsData = new GameSettings();
	}

	/**
	 * Loads settings from store A, creating the store with a default record when reading fails and
	 * the store is empty. It then loads sprite 209, which drawBar needs, and the menu assets, and
	 * ends in STATE_INIT_SEQUENCE.
	 */
	public final void loadSettingsAndStart() {
		menuChoice = 1;

		submenuChoice = 0;

		// The defaults are set first, so a read that fails partway still leaves defined values.
		resetSettings();

		boolean settingsPresent = false;
		DataInputStream dis = null;
		try {
			settingsStore = RecordStore.openRecordStore("A", false);

			RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);

			int id = re.nextRecordId();
			byte[] record = settingsStore.getRecord(id);
			dis = new DataInputStream(new ByteArrayInputStream(record));
			GameSettings.soundOn = dis.readBoolean();
			GameSettings.soundVolume = dis.readByte();
			GameSettings.musicOn = dis.readBoolean();
			GameSettings.musicVolume = dis.readByte();
			GameSettings.vibrationOn = dis.readBoolean();

			settingsStore.closeRecordStore();
			settingsPresent = true;
		} catch (Throwable t) {
		}

		if (!settingsPresent) {
			DataOutputStream dos = null;
			ByteArrayOutputStream baos = null;
			resetSettings();
			try {
				settingsStore = RecordStore.openRecordStore("A", true);
				if (settingsStore.getNumRecords() == 0) {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);

					dos.writeBoolean(GameSettings.soundOn);
					dos.writeByte(GameSettings.soundVolume);
					dos.writeBoolean(GameSettings.musicOn);
					dos.writeByte(GameSettings.musicVolume);
					dos.writeBoolean(GameSettings.vibrationOn);

					settingsStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				}
				settingsStore.closeRecordStore();
			} catch (Throwable t) {
			}
		}

		// Each call adds one more main-menu entry.
		menuEntryCount += 1;

		Assets.sprites = new Sprite[215];

		Assets.sprites[209] = ResourceLoader.loadSprite("/209", 2, 1);

		Assets.loadMenuAssets();

		state = STATE_READY_WAIT;

		state = STATE_INIT_SEQUENCE;
	}

	/**
	 * Paints synchronously as soon as the canvas is shown.
	 */
	protected final void showNotify() {
		repaint();
		serviceRepaints();
	}

	/**
	 * If the canvas is hidden during play, the run is saved and the title shown, without menu
	 * music, unless pauseLocked is set.
	 */
	protected final void hideNotify() {
		if ((state == STATE_IN_LEVEL) && (!world.pauseLocked)) {
			returnToMainMenu(true);
		}
	}

	/**
	 * Builds a fresh world, shows the level text and hands loading to a NewGameLoader thread.
	 */
	private void startNewGame() {
		System.out.println("newGame() - in " + runtime.freeMemory());

		System.out.println("1 [" + runtime.freeMemory() + "]");

		world = new GameWorld();

		System.out.println("2 [" + runtime.freeMemory() + "]");

		startLevel(false);

		System.out.println("3 [" + runtime.freeMemory() + "]");

		workerThread = new NewGameLoader(this);

		workerThread.start();

		Thread.yield();

		System.out.println("5 [" + runtime.freeMemory() + "]");
	}

	/**
	 * Loads the map image and the level's text file, named 100 plus the level, so level 3 reads
	 * /103.d. It paints the cutscene synchronously before starting the level music.
	 */
	private void startLevel(boolean immediate) {
		Assets.mapImage = ResourceLoader.loadImage("/map.png");

		popup = new TextPopup();
		popup.load("/" + (100 + world.level) + ".d", 160 - 2 * Assets.scrollCapHeight, !immediate);
		Assets.mapAnimFrame = 0;

		state = STATE_IN_CUTSCENE;
		repaint();
		serviceRepaints();

		settingsData.playLevelMusic();
	}

	/**
	 * Holds STATE_IDLE while level assets load, then resets the world. cameraX -1 gives the camera
	 * an impossible position, and hudDirty forces a HUD draw.
	 */
	final void enterLevel(boolean fromSave, int entrance) {
		state = STATE_IDLE;

		Assets.loadLevelAssets(world.level);

		world.resetLevel();
		world.hudDirty = true;

		world.cameraX = -1;

		TileType ty = world.objects;

		int j = -1;

		// find the door whose id matches the entrance
		for (int i = 199; i >= 0; i--) {
			// The search runs from the last slot down, so the highest slot whose door id equals
			// entrance wins; doors with id 0 never match.
			if ((ty.posX[i] == -1979) || (!TileType.isDoor(ty.kinds[i])) || (ty.ids[i] == 0) || (ty.ids[i] != entrance))
				continue;
			j = i;
			break;
		}

		if (j != -1) {
			// The player stands at the door's horizontal centre, 2 px above its bottom, shifted
			// left by 4. A door at x 100, width 16, y 200, height 32 gives (108 << 4, 230 << 4) =
			// (1728, 3680).
			world.player.setPosition(ty.posX[j] + ty.widths[j] / 2 << 4, ty.posY[j] + ty.heights[j] - 2 << 4, false);
		}

		state = (fromSave ? STATE_GAME_PAUSED : STATE_IDLE);
	}

	/**
	 * Synchronized with the run loop's world update. A dead player goes to handleDeath without
	 * saving; otherwise the run is saved to store B, audio is stopped and released, and the title
	 * is shown.
	 */
	private synchronized void returnToMainMenu(boolean fromHide) {
		System.out.println(Thread.currentThread() + " gameToMainMenu() - in " + Thread.activeCount());

		state = STATE_IDLE;
		if (world.player.health <= 0) {
			world.player.handleDeath();
			return;
		}
		saveGame("B");
		GameSettings.stopMusic();
		GameSettings.releaseAudio();

		showTitle(fromHide);

		System.out.println(Thread.currentThread() + " gameToMainMenu() - out " + Thread.activeCount());
	}

	/**
	 * Releases the world, reloads the menu assets and the title image, checks for a save and picks
	 * the default entry: 0 with a save, 1 without. It plays menu music unless the call came from
	 * hideNotify, then paints the main menu synchronously.
	 */
	private void showTitle(boolean fromHide) {
		state = STATE_IDLE;

		if (world != null) {
			world.release();
			world = null;
			System.gc();
		}

		Assets.loadMenuAssets();

		if (Assets.titleImage == null) {
			Assets.titleImage = ResourceLoader.loadImage("/s.png");
		}

		hasSavedGame = hasStore("B");

		menuChoice = 0;
		if (!hasSavedGame) {
			menuChoice = 1;
		}

		if (!fromHide) {
			settingsData.playMenuMusic();
		}

		state = STATE_MAIN_MENU;
		repaint();
		serviceRepaints();
	}

	static final void clearArray(Object[] arr) {
		for (int i = 0; i < arr.length; i++)
			arr[i] = null;
	}

	/**
	 * -1979 is the empty-slot marker that every scan in this class skips.
	 */
	static final void clearIntArray(int[] arr) {
		for (int i = 0; i < arr.length; i++)
			arr[i] = -1979;
	}

	/**
	 * Scans from the end and returns on the first match; an empty array gives false.
	 */
	static final boolean containsInt(int[] arr, int val) {
		for (int i = arr.length; i-- > 0;) {
			if (arr[i] == val) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends the run: it deletes the save in store B and frees the world. When the final score
	 * qualifies for the Menu, it inserts a new entry at page 0, puts the cursor on it and shows
	 * the Menu.
	 */
	private void endRun() {
		state = STATE_IDLE;

		GameSettings.stopMusic();

		// The score is read before world.release, which may clear the player.
		int last = world.player.score;

		deleteStore("B");
		world.release();

		ResourceLoader.collectGarbage();
		Assets.loadMenuAssets();

		initMenu();

		if (menuScreen.qualifies(last)) {
			Menu menu = menuScreen;
			if (menu.qualifies(last)) {
				menu.setPage(0);
				menu.insertEntry(-1, menu.nameBuffer, "", last, true, false);
				menu.setCursor(menu.cellX[menu.row][menu.column], menu.cellY[menu.row][menu.column], 0);
				menu.mode = 2;
			}

			Display.getDisplay(MidletHolder.midlet).setCurrent(menuScreen);
			menuScreen.activate();
			Thread.yield();
		} else {
			menuScreen = null;
			ResourceLoader.collectGarbage();
		}

		// showTitle still runs when the Menu is shown; the canvas loop stays idle until the canvas
		// is current again.
		showTitle(false);

		menuChoice = hasSavedGame ? 0 : 1;
	}
}
