/*
 * Runs the whole front end of a MIDP game on one full-screen canvas. A worker thread running run
 * ticks the current state, the key callbacks on the event thread update shared static flags and
 * switch state, and paint draws whatever the current state asks for. Nearly all state sits in
 * static fields, and gameState is the one switch that run, the three key handlers and the three
 * drawing layers all consult. Settings persist in record store "A" and the game in progress in
 * store "B", written in a fixed field order that loading must read back in the same order.
 * Transitions that load or free resources first set gameState to 0, which no switch handles, so
 * neither the loop, the key handlers nor paint act until the new state is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static Image splashImage;
    public static final Runtime runtime = Runtime.getRuntime();
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Every state-driven method switches on this value; 0 matches no case anywhere, so run idles,
     * key presses do nothing and paint draws nothing while it holds.
     */
    public static int gameState;
    /**
     * Countdown used by the splash and loading states; run subtracts 35 per pass after a 10 ms
     * sleep, so the 6000 set for state 2 needs 172 passes before it is no longer positive.
     */
    public static int timer = 3000;
    public Thread gameThread;
    /**
     * 9999 matches none of the key codes or game actions tested in this class, so it stands for no
     * game action.
     */
    public static int gameAction = 9999;
    /**
     * Bit mask of held directions for gameplay: 2 for keypad 2 or UP, 4 for keypad 4 or LEFT, 32
     * for keypad 6 or RIGHT, 64 for keypad 8 or DOWN, with diagonal keys setting two bits; a fire
     * press adds 256. Bits are set only in state 6 but cleared by keyReleased in any state.
     */
    public static int keyFlags = 0;
    /**
     * True from keyPressed until keyReleased; while false, updateKeyStates reports every key flag
     * as false whatever code it is given.
     */
    public static boolean keyHeld = false;
    public static int lastKeyCode = 0;
    public static boolean softLeft;
    public static boolean softRight;
    public static boolean fire;
    public static boolean left;
    public static boolean right;
    public static boolean up;
    public static boolean down;
    /**
     * arrowPhase swings the menu arrows outward while leftArrowTimer or rightArrowTimer counts
     * down from the 6 set on a left or right press; see updateBounce and drawArrows.
     */
    public static int arrowPhase = 0;
    public static int leftArrowTimer = 0;
    public static int rightArrowTimer = 0;
    public int screenWidth = 240;
    /**
     * Degrees, advanced by 10 on each drawSpinner call and kept between 0 and 360.
     */
    public int spinnerAngle;
    public int[] mapPointsX;
    public int[] mapPointsY;
    /**
     * Frame counter for the blinking map marker, cycling 0 to 8 so the current marker shows for 5
     * of every 9 frames.
     */
    public static int blinkTick = 0;
    /**
     * Progress of startLoading: loadLeft counts down from loadTotal to 0, and the splash drawing
     * divides by loadTotal, so loadTotal must be non-zero whenever state 1 is painted.
     */
    public static int loadTotal = 0;
    public static int loadLeft = 0;
    /**
     * Cleared for the duration of paint, so a paint call that arrives while a frame is still being
     * drawn does nothing.
     */
    public boolean canPaint;
    /**
     * Store "A", holding one settings record; opened and closed inside each settings method.
     */
    public static RecordStore settingsStore = null;
    /**
     * Shared handle for the game stores; saveGame, loadGame and storeExists each reopen it and
     * close it again in their own cleanup.
     */
    public static RecordStore saveStore = null;
    public static HighScoreScreen highScoreScreen = null;
    public static boolean hasSave;
    public static int menuSelection;
    public static int optionIndex;
    /**
     * Starts at 5 and init adds one, so the main menu wraps over selections 0 to 5; calling init
     * twice would widen the range again.
     */
    public static int menuCount = 5;
    public static SoundPlayer sound = null;
    public static World world = null;
    public static TextBox textBox = null;
    /**
     * When set, the text box is painted over the current screen and the gameplay keys scroll and
     * close it instead of moving the player.
     */
    public static boolean dialogOpen = false;
    public static int dialogWidth = 0;
    public static int dialogHeight = 0;
    public static int dialogX = 0;
    public static int dialogY = 0;
    /**
     * Fold animation counter: above 500 the dialog panel shrinks, at 1000 or more it is no longer
     * drawn, and the confirm labels hide once it passes 500.
     */
    public static int dialogAnim = 0;

    /**
     * Worker loop started from the sound prompt in handlePressedKey; each pass yields, sleeps 10
     * ms and then performs one step of the current state.
     */
    public final void run() {
        // Assigning any other thread, or null, to gameThread ends the loop after the current pass.
        while (this.gameThread == Thread.currentThread()) {
            Thread.yield();

            try {
                Thread.sleep(10L);
            } catch (Throwable e) {
            }

            // While another Displayable, such as the high score screen, is current, the loop skips
            // all state work.
            if (Display.getDisplay(M.midlet).getCurrent() != this) {
                continue;
            }

            switch (gameState) {
                // Splash wait: once timer is used up, the menu background images are loaded, the
                // splash image is dropped for the collector and the state moves on to 18.
                case 2:
                    if (timer > 0) {
                        timer -= 35;
                        continue;
                    }

                    Resources.backgroundImage = Util.loadImage("/s.png");
                    Resources.cornerImage = Util.loadImage("/214");
                    gameState = 18;
                    splashImage = null;
                    System.gc();
                    // falls through
                case 7:
                    this.repaint();
                    break;
                case 6:
                    // Falls through, so every world update is followed by a repaint. The lock keeps
                    // gameToMainMenu, on the event thread, from disposing the world during the update.
                    synchronized (this) {
                        // gameState is checked again under the lock because gameToMainMenu, which
                        // is synchronized on this canvas, may have set it to 0 between the case
                        // match and entering the block.
                        if (gameState == 6) {
                            world.update();
                        }
                    }
                    // falls through
                case 4:
                case 8:
                case 11:
                case 15:
                case 16:
                case 17:
                case 23:
                    this.repaint();
                    break;
                // Loading screen: while Resources reports work left, one resource is loaded per
                // pass with the theme kept playing; after that the menu opens once timer is no
                // longer positive.
                case 18:
                    if (!Resources.loadingDone) {
                        sound.playTheme();
                        Resources.loadNext();
                    }

                    if (timer > 0) {
                        timer -= 35;
                        break;
                    }

                    // showMenu leaves gameState at 4, so the next pass only repaints.
                    this.showMenu();
                    continue;
                default:
                    break;
            }
        }
    }

    /**
     * Derives the key booleans from one key code and the current gameAction; the keypad digit or
     * the matching game action sets the same flag, so keypad 5 (code 53) and FIRE (action 8) both
     * set fire. Math.abs makes codes 6 and -6 count as the same soft key.
     */
    private static void updateKeyStates(int keyCode) {
        softLeft = keyHeld && Math.abs(keyCode) == Math.abs(-6);
        softRight = keyHeld && Math.abs(keyCode) == Math.abs(-7);
        fire = keyHeld && (keyCode == 53 || gameAction == 8);
        left = keyHeld && (keyCode == 52 || gameAction == 2);
        right = keyHeld && (keyCode == 54 || gameAction == 5);
        up = keyHeld && (keyCode == 50 || gameAction == 1);
        down = keyHeld && (keyCode == 56 || gameAction == 6);
    }

    /**
     * 9999 matches no key code or action, so every flag ends false even if keyHeld is still true.
     */
    private static void resetKeys() {
        lastKeyCode = 9999;
        gameAction = 9999;
        updateKeyStates(9999);
    }

    /**
     * Clears the key flags before repainting so the same press is not acted on again by a later
     * handler in this call chain.
     */
    private void refreshScreen() {
        resetKeys();
        this.repaint();
    }

    /**
     * Third and last handler of keyPressed; it covers gameplay, the stats screen, the map screens,
     * the scrolling text and the spinner screen.
     */
    private void handleKeyActions(int keyCode) {
        updateKeyStates(keyCode);

        switch (gameState) {
            case 6:
                // With a dialog open, gameplay keys only scroll it; fire closes it and marks the
                // HUD for redraw, and the text file it came from decides what follows.
                if (dialogOpen) {
                    this.updateDialog();

                    if (fire) {
                        String fileName = textBox.fileName;
                        textBox.close();
                        textBox = null;
                        System.gc();
                        world.hudDirty = true;
                        // compareTo returning 0 means the two strings are equal.
                        if (fileName.compareTo("/end1.d") == 0) {
                            world.storyStep = 0;
                        }

                        if (fileName.compareTo("/end2.d") == 0) {
                            M.canvas.returnToMenu();
                        }
                    }

                    return;
                } else {
                    // Keypad 9, 3, 7 and 1 press two direction bits at once and clear the two
                    // opposite ones; for example code 57 sets 64 and 32 and, with the mask -7,
                    // clears 2 and 4.
                    if (keyCode == 57) {
                        keyFlags = keyFlags | 64 | 32;
                        keyFlags &= -7;
                    } else if (keyCode == 51) {
                        keyFlags = keyFlags | 2 | 32;
                        keyFlags &= -69;
                    } else if (keyCode == 55) {
                        keyFlags = keyFlags | 64 | 4;
                        keyFlags &= -35;
                    } else if (keyCode == 49) {
                        keyFlags = keyFlags | 2 | 4;
                        keyFlags &= -97;
                    } else if (keyCode != 56 && gameAction != 6) {
                        if (keyCode != 50 && gameAction != 1) {
                            if (keyCode != 52 && gameAction != 2) {
                                if (keyCode != 54 && gameAction != 5) {
                                    if (keyCode == 53 || gameAction == 8) {
                                        keyFlags += 256;
                                    }
                                } else {
                                    keyFlags |= 32;
                                    keyFlags &= -5;
                                }
                            } else {
                                keyFlags |= 4;
                                keyFlags &= -33;
                            }
                        } else {
                            keyFlags |= 2;
                        }
                    } else {
                        keyFlags |= 64;
                    }

                    // Either soft key saves and leaves for the menu unless world.pauseLocked
                    // forbids it.
                    if ((softLeft || softRight) && !world.pauseLocked) {
                        this.gameToMainMenu(false);
                    }

                    return;
                }
            // Level stats screen: soft right or fire shows the next level's intro text, then
            // enterLevel loads it and leaves the map screen (state 15) waiting.
            case 7:
                if (softRight || fire) {
                    this.showLevelIntro(false);
                    this.enterLevel(true, -1);
                    return;
                }
                break;
            // Intro text over the map: keys only scroll the text.
            case 13:
                this.updateDialog();
                return;
            // Map screen: fire closes the text; soft right with no dialog open frees the map
            // image, stops the sound, switches to gameplay and saves to store "B" at once.
            case 15:
                this.updateDialog();

                if (fire) {
                    if (textBox == null) {
                        return;
                    }

                    textBox.close();
                    textBox = null;
                    System.gc();
                }

                if (softRight && !dialogOpen) {
                    if (textBox != null) {
                        textBox.close();
                        textBox = null;
                    }

                    Resources.mapImage = null;
                    Util.collectGarbage();
                    SoundPlayer.stopAll();
                    gameState = 6;
                    // gameState is already 6 here, so the save is taken at the moment play begins.
                    this.saveGame("B");
                    this.refreshScreen();
                    return;
                }
                break;
            // Scrolling text screen: up and down move by one line within 0 to lineCount - 1, and
            // soft right or fire ends the game through returnToMenu.
            case 16:
                if (down) {
                    if (textBox.scroll < textBox.lineCount - 1) {
                        ++textBox.scroll;
                        this.refreshScreen();
                    }
                } else if (up && textBox.scroll > 0) {
                    --textBox.scroll;
                    this.refreshScreen();
                }

                if (softRight || fire) {
                    textBox.close();
                    textBox = null;
                    System.gc();
                    this.returnToMenu();
                    return;
                }
                break;
            // Spinner screen: fire drops the spinner images before returnToMenu.
            case 17:
                if (fire) {
                    Resources.spinnerCenter = null;
                    Resources.spinnerDot = null;
                    Resources.spinnerCaption = null;
                    this.returnToMenu();
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Called after keyHeld has been cleared, so every key flag ends false.
     */
    private static void releaseKey(int keyCode) {
        updateKeyStates(keyCode);
    }

    /**
     * All three handlers run for the same press in this order, so a state change made by an
     * earlier handler is seen by the later ones.
     */
    public final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyCode = keyCode;
        gameAction = 9999;
        // Soft-key codes are not passed to getGameAction, so gameAction stays 9999 for them.
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            gameAction = this.getGameAction(lastKeyCode);
        }

        this.handlePressedKey(lastKeyCode);
        this.handleMenuKey(lastKeyCode);
        this.handleKeyActions(lastKeyCode);
    }

    /**
     * First handler: skips the splash and loading waits and answers the sound prompt shown after
     * init.
     */
    private void handlePressedKey(int keyCode) {
        switch (gameState) {
            // Fire sets timer to 0, so run leaves the splash or loading wait on its next pass.
            case 2:
            case 18:
                updateKeyStates(keyCode);
                if (fire) {
                    timer = 0;
                    return;
                }
                break;
            // Sound prompt: code -6 (or 6) turns sound on, raising volume to 70 if it was 0 or
            // less; code -7 (or 7) turns it off with volume 0. Either saves the settings and moves
            // to state 1.
            case 21:
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    SoundPlayer.enabled = true;
                    if (SoundPlayer.volume <= 0) {
                        SoundPlayer.volume = 70;
                    }

                    saveSettings();
                    sound.playTheme();
                    gameState = 1;
                    timer = 3000;
                }

                if (Math.abs(keyCode) == Math.abs(-7)) {
                    SoundPlayer.enabled = false;
                    SoundPlayer.volume = 0;
                    saveSettings();
                    gameState = 1;
                    timer = 3000;
                }

                // Any other key just redraws the prompt and stays in state 21.
                this.refreshScreen();
                // Starts the worker thread and runs two synchronous 20-step loads: first the
                // splash slide of state 1, then the shaking splash of state 2.
                if (gameState == 1) {
                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                    loadTotal = 20;
                    loadLeft = loadTotal;
                    this.startLoading();
                    // timer and gameState are set before the second load, so run starts counting
                    // the splash time while the shake is still being drawn.
                    timer = 6000;
                    gameState = 2;
                    loadTotal = 20;
                    loadLeft = loadTotal;
                    this.startLoading();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the main menu entry under menuSelection; each entry leads to its own state or
     * display, and entries 2 and 5 leave gameState at 0.
     */
    private void activateMenuItem() {
        if (menuSelection == 0) {
            this.resumeSavedGame();
        }

        if (menuSelection == 1) {
            // A save exists, so a prompt built from text "40" opens in state 23 instead of
            // starting a new game; the prompt is not scrollable.
            if (hasSave) {
                // ask before overwriting the saved game
                textBox = new TextBox();
                textBox.text.setLength(0);
                textBox.text.append(TextRenderer.get("40"));
                textBox.text.append(" ");
                textBox.layout(320 - 2 * Resources.panelCap, true);
                textBox.scrollable = false;
                gameState = 23;
                this.repaint();
                return;
            } else {
                this.newGame();
                return;
            }
        }

        // Entry 4 loads "/ins.d" into a text box for state 11; a failure while loading is ignored
        // and the state changes anyway.
        if (menuSelection == 4) {
            try {
                textBox = new TextBox();
                textBox.load("/ins.d", 320 - 2 * Resources.panelCap, true);
            } catch (Exception e) {
            }

            gameState = 11;
            return;
        }

        if (menuSelection == 3) {
            optionIndex = 0;
            gameState = 8;
            return;
        }

        // Hands the display to a freshly built high score screen; gameState 0 keeps this canvas
        // idle until returnToTitle.
        if (menuSelection == 2) {
            gameState = 0;
            this.createHighScoreScreen();
            Display.getDisplay(M.midlet).setCurrent(highScoreScreen);
            highScoreScreen.start();
            Thread.yield();
            return;
        }

        if (menuSelection == 5) {
            gameState = 0;
            M.quit();
        }

    }

    /**
     * Scrolls the open text box by one line per up or down press, staying between 0 and lineCount
     * - 1; does nothing when no text box exists.
     */
    private void updateDialog() {
        if (textBox == null) {
            return;
        }

        if (down) {
            if (textBox.scroll < textBox.lineCount - 1) {
                ++textBox.scroll;
                this.refreshScreen();
            }
        } else if (up && textBox.scroll > 0) {
            --textBox.scroll;
            this.refreshScreen();
        }

    }

    /**
     * Second handler: main menu, options, instructions and the overwrite prompt.
     */
    private void handleMenuKey(int keyCode) {
        updateKeyStates(keyCode);
        switch (gameState) {
            case 4:
                if (left) {
                    leftArrowTimer = 6;
                    arrowPhase = 0;
                    // The lowest entry is 0 only when a save exists; without one, left from 1
                    // wraps to menuCount - 1, which is 5 after init.
                    if (menuSelection > (hasSave ? 0 : 1)) {
                        --menuSelection;
                    } else {
                        menuSelection = menuCount - 1;
                    }

                    this.refreshScreen();
                    return;
                } else {
                    if (right) {
                        rightArrowTimer = 6;
                        arrowPhase = 0;
                        // Right wraps from the last entry back to 0, or to 1 when there is no
                        // save.
                        menuSelection = menuSelection < menuCount - 1 ? menuSelection + 1 : (hasSave ? 0 : 1);
                        this.refreshScreen();
                        return;
                    }

                    // After activateMenuItem, states other than 0 fall to the repaint at the end;
                    // 0 (high scores or quit) returns without drawing.
                    if (fire) {
                        this.activateMenuItem();
                        if (gameState != 0) {
                            break;
                        }
                    }

                    return;
                }
            // Options: left and right cycle optionIndex through 0, 1 and 2 with wraparound; fire
            // on entry 2 skips this block and saves and leaves below.
            case 8:
            case 20:
                if (!fire || optionIndex != 2) {
                    if (left) {
                        leftArrowTimer = 6;
                        arrowPhase = 0;
                        if (optionIndex > 0) {
                            --optionIndex;
                        } else {
                            optionIndex = 2;
                        }

                        this.refreshScreen();
                    }

                    if (right) {
                        rightArrowTimer = 6;
                        arrowPhase = 0;
                        if (optionIndex < 2) {
                            ++optionIndex;
                        } else {
                            optionIndex = 0;
                        }

                        this.refreshScreen();
                    }

                    // Up or fire steps the volume 0, 30, 70, 100 and back to 0, turning sound on
                    // when leaving 0 and off on reaching 0; a volume outside those four values
                    // matches no branch and stays as it is.
                    if (up || fire) {
                        if (optionIndex == 0) {
                            if (SoundPlayer.volume == 0) {
                                SoundPlayer.volume = 30;
                                SoundPlayer.enabled = true;
                            } else if (SoundPlayer.volume == 30) {
                                SoundPlayer.volume = 70;
                            } else if (SoundPlayer.volume == 70) {
                                SoundPlayer.volume = 100;
                            } else if (SoundPlayer.volume == 100) {
                                SoundPlayer.volume = 0;
                                SoundPlayer.enabled = false;
                            }

                            SoundPlayer.setVolume(SoundPlayer.volume);
                        }

                        // Entry 1 toggles vibration and gives a 200 ms vibration when it is turned
                        // on.
                        if (optionIndex == 1) {
                            SoundPlayer.vibration = !SoundPlayer.vibration;
                            if (SoundPlayer.vibration) {
                                SoundPlayer.vibrate(200);
                            }
                        }

                        this.refreshScreen();
                    }

                    // Down steps the volume the other way, 100, 70, 30, 0 and back to 100, and
                    // also toggles vibration on entry 1 but without the test vibration.
                    if (down) {
                        if (optionIndex == 0) {
                            if (SoundPlayer.volume == 100) {
                                SoundPlayer.volume = 70;
                            } else if (SoundPlayer.volume == 70) {
                                SoundPlayer.volume = 30;
                            } else if (SoundPlayer.volume == 30) {
                                SoundPlayer.volume = 0;
                                SoundPlayer.enabled = false;
                            } else if (SoundPlayer.volume == 0) {
                                SoundPlayer.volume = 100;
                                SoundPlayer.enabled = true;
                            }

                            SoundPlayer.setVolume(SoundPlayer.volume);
                        }

                        if (optionIndex == 1) {
                            SoundPlayer.vibration = !SoundPlayer.vibration;
                        }

                        // break reaches the repaint at the end of the method.
                        break;
                    }

                    return;
                }

                // Leaving options persists the settings to store "A" before returning to the main
                // menu.
                saveSettings();
                gameState = 4;
                sound.playTheme();
                this.refreshScreen();
                return;
            // Instructions: keys scroll the text; fire or soft left closes it and returns to the
            // menu.
            case 11:
                this.updateDialog();
                if (fire || softLeft) {
                    textBox.close();
                    textBox = null;
                    System.gc();
                    this.showMenu();
                    // Set after showMenu, which would otherwise pick entry 0 or 1, so the menu
                    // reopens on the entry that was just left.
                    menuSelection = 4;
                    break;
                }

                return;
            // Overwrite prompt: soft left starts a new game, soft right cancels back to the menu;
            // other keys do nothing.
            case 23:
                if (softLeft) {
                    textBox.close();
                    textBox = null;
                    System.gc();
                    this.newGame();
                    return;
                }

                if (softRight) {
                    textBox.close();
                    textBox = null;
                    System.gc();
                    gameState = 4;
                    this.repaint();
                    return;
                }

                return;
            default:
                return;
        }

        this.refreshScreen();
    }

    /**
     * Clears the keyFlags bits that the matching press set, using the same key-before-action order
     * as the press, then drops keyHeld so every key flag reads false.
     */
    public final void keyReleased(int keyCode) {
        gameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            gameAction = this.getGameAction(keyCode);
        }

        // Each diagonal clears the two bits its press set; code 57 uses the mask -97 to clear 32
        // and 64.
        if (keyCode == 57) {
            keyFlags &= -97;
        } else if (keyCode == 51) {
            keyFlags &= -35;
        } else if (keyCode == 55) {
            keyFlags &= -69;
        } else if (keyCode == 49) {
            keyFlags &= -7;
        } else if (keyCode != 56 && gameAction != 6) {
            if (keyCode != 50 && gameAction != 1) {
                if (keyCode != 52 && gameAction != 2) {
                    if (keyCode != 54 && gameAction != 5) {
                        if (keyCode == 53 || gameAction == 8) {
                            keyFlags &= -257;
                        }
                    } else {
                        keyFlags &= -33;
                    }
                } else {
                    keyFlags &= -5;
                }
            } else {
                keyFlags &= -3;
            }
        } else {
            keyFlags &= -65;
        }

        keyHeld = false;
        releaseKey(keyCode);
    }

    /**
     * Top drawing layer: splash, loading screen and sound prompt, drawn after the other two
     * layers.
     */
    private void drawStateLayer(Graphics vGraphics) {
        switch (gameState) {
            case 1:
                vGraphics.setColor(0);
                vGraphics.fillRect(0, 0, 240, 320);
                // Fixed-point share of loadLeft in loadTotal times 212; with loadLeft 10 of 20 the
                // share is 128 of 256 and the offset 106, so the splash slides from 52 pixels
                // above the top down to the centre as loadLeft falls to 0.
                int slideOffset = (loadLeft << 8 << 8) / (loadTotal << 8) * 54272 >> 8 >> 8;
                vGraphics.drawImage(splashImage, 0 + 120, 160 - slideOffset, 3);
                break;
            case 2:
                vGraphics.setColor(0);
                vGraphics.fillRect(0, 0, 240, 320);
                int shakeX = 0;
                int shakeY = 0;
                // The splash jitters by up to 4 pixels only while the second load is still
                // counting down.
                if (loadLeft > 0) {
                    shakeX = Util.random(4);
                    shakeY = Util.random(4);
                }

                vGraphics.drawImage(splashImage, 0 + 120 + shakeX, 160 + shakeY, 3);
                break;
            case 18:
                clearBackground(vGraphics);
                // Anchor 40 is BOTTOM|RIGHT, so the image's bottom-right corner sits at 237, 317.
                vGraphics.drawImage(Resources.cornerImage, 117 + 120, 157 + 160, 40);
                break;
            case 21:
                vGraphics.setColor(0);
                vGraphics.fillRect(0, 0, 240, 320);
                vGraphics.setColor(15963649);
                TextRenderer.drawCentered(TextRenderer.label("16"), (320 - TextRenderer.fontHeight) / 2, vGraphics);
                drawLeftSprite(vGraphics);
                drawRightSprite(vGraphics);
                break;
            default:
                break;
        }

    }

    /**
     * Middle drawing layer for the menu screens: main menu, options, instructions and the
     * overwrite prompt.
     */
    private void drawOverlay(Graphics vGraphics) {
        switch (gameState) {
            case 4:
                clearBackground(vGraphics);
                this.drawMenuButtons(vGraphics);
                break;
            case 8:
                clearBackground(vGraphics);
                this.drawSettingsMenu(vGraphics);
                break;
            case 11:
                clearBackground(vGraphics);
                this.drawDialogLayer(vGraphics);
                break;
            case 23:
                clearBackground(vGraphics);
                textBox.paint(vGraphics);
                vGraphics.setClip(0, 0, 240, 320);
                // The soft-key labels stay until the fold animation passes 500.
                if (dialogAnim <= 500) {
                    this.drawLeftLabel(vGraphics, TextRenderer.get("17"));
                    this.drawRightLabel(vGraphics, TextRenderer.get("18"));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws a 104-pixel bar at the bottom left, as tall as sprite 209, with the text centred in
     * it.
     */
    private void drawLeftLabel(Graphics vGraphics, String vText) {
        int height = Resources.sprites[209].getHeight();
        int top = 320 - height;
        drawBar(vGraphics, 0, top, 104);
        int vTextWidth = TextRenderer.width(vText);
        vGraphics.setColor(16763392);
        TextRenderer.draw(vText, 0 + (104 - vTextWidth) / 2, top + (height - TextRenderer.fontHeight) / 2, vGraphics);
    }

    private void drawRightLabel(Graphics vGraphics, String vText) {
        int height = Resources.sprites[209].getHeight();
        int top = 320 - height;
        drawBar(vGraphics, 0 + 240 - 104, top, 104);
        int vTextWidth = TextRenderer.width(vText);
        vGraphics.setColor(16763392);
        // The right bar spans x 136 to 240, so its centre is 188 and the text starts half its
        // width to the left of it.
        TextRenderer.draw(vText, 240 - (104 + vTextWidth) / 2, top + (height - TextRenderer.fontHeight) / 2, vGraphics);
    }

    /**
     * Draws a framed panel of height h at y, right-aligned to the screen: a filled body between
     * two end caps from panelSprite, frame 0 on top and frame 1 at the bottom.
     */
    private static void drawPanel(Graphics gr, int y, int h) {
        gr.setClip(0, 0, 240, 320);
        // A height under two caps is raised to exactly two caps, leaving an empty body, so a
        // negative h from the fold animation still draws valid caps.
        if (h < 2 * Resources.panelCap) {
            h = 2 * Resources.panelCap;
        }

        int left = 240 - Resources.panelWidth;
        gr.setColor(15982542);
        gr.fillRect(left + 14, y + Resources.panelCap, Resources.panelWidth - 28, h - 2 * Resources.panelCap);
        gr.setColor(11574154);
        gr.drawRect(left + 13, y + Resources.panelCap - 1, Resources.panelWidth - 28, h - 2 * Resources.panelCap + 1);
        gr.setColor(0);
        gr.fillRect(left + 12, y + Resources.panelCap, 1, h - 2 * Resources.panelCap);
        gr.fillRect(left + 12 + Resources.panelWidth - 28 + 2, y + Resources.panelCap, 1, h - 2 * Resources.panelCap);
        Resources.panelSprite.setFrame(0);
        Resources.panelSprite.setPosition(left, y);
        Resources.panelSprite.paint(gr);
        Resources.panelSprite.setFrame(1);
        Resources.panelSprite.setPosition(left, y + h - Resources.panelCap);
        Resources.panelSprite.paint(gr);
    }

    /**
     * Centres a panel of height h vertically and clips further drawing to its inside less 6 pixels
     * on each side, folding it toward its middle as dialogAnim runs from 500 to 1000.
     */
    public final void drawDialog(Graphics gr, int h) {
        dialogHeight = h;
        dialogY = (320 - dialogHeight) / 2;
        gr.setClip(0, 0, 240, 320);
        int shrink = 0;
        // For example dialogAnim 750 gives 25, a fraction of 128 of 256, so a 200-pixel dialog
        // shrinks by 100 and is drawn 50 pixels lower; at 1000 it shrinks by the full height.
        if (dialogAnim > 500) {
            // fixed-point fraction of the height that is already folded away
            shrink = ((dialogAnim - 500) / 10 << 8 << 8) / 12800 * (h << 8) >> 8 >> 8;
        }

        // From 1000 on nothing is drawn and the clip is left as the full screen.
        if (dialogAnim < 1000) {
            drawPanel(gr, dialogY + shrink / 2, dialogHeight - shrink);
            gr.setClip(dialogX + 6, dialogY + 6, dialogWidth - 12, dialogHeight - shrink - 12);
        }

    }

    /**
     * Advances the bounce once per frame while either arrow timer runs; after a press resets
     * arrowPhase to 0, the pressed arrow's offset over the next frames is 1, 2, 3, 3, 2 and then 0
     * once its timer hits 0.
     */
    private static void updateBounce() {
        if (leftArrowTimer != 0 || rightArrowTimer != 0) {
            if (leftArrowTimer > 0) {
                --leftArrowTimer;
            }

            if (rightArrowTimer > 0) {
                --rightArrowTimer;
            }

            // arrowPhase runs -3 up to 3 and jumps back to -3, so its absolute value rises and
            // falls.
            if (arrowPhase < 3) {
                ++arrowPhase;
            } else {
                arrowPhase = -3;
            }

        }
    }

    /**
     * Frame 1 of labelSprite, placed in the bottom-right corner.
     */
    private static void drawRightSprite(Graphics gr) {
        Resources.labelSprite.setFrame(1);
        Resources.labelSprite.setPosition(240 - Resources.labelWidth, 320 - Resources.labelHeight);
        Resources.labelSprite.paint(gr);
    }

    /**
     * Frame 0 of labelSprite, placed in the bottom-left corner.
     */
    private static void drawLeftSprite(Graphics gr) {
        Resources.labelSprite.setFrame(0);
        Resources.labelSprite.setPosition(0, 320 - Resources.labelHeight);
        Resources.labelSprite.paint(gr);
    }

    /**
     * Draws a bar of width w at x, y from sprite 209: frame 0 and frame 1 are the two end pieces
     * and the space between them is filled with three bands; w should be at least twice the sprite
     * width.
     */
    private static void drawBar(Graphics gr, int x, int y, int w) {
        Sprite sprite;
        int width = (sprite = Resources.sprites[209]).getWidth();
        int height = sprite.getHeight();
        gr.setColor(0);
        gr.fillRect(x + width, y + 1, w - 2 * width, height - 2);
        gr.setColor(7548175);
        gr.fillRect(x + width, y + 3, w - 2 * width, 3);
        gr.setColor(3214592);
        gr.fillRect(x + width, y + 6, w - 2 * width, 14);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(gr);
        sprite.setFrame(1);
        sprite.setPosition(x + w - width, y);
        sprite.paint(gr);
    }

    /**
     * Clears the whole screen and, once loaded, draws the background with anchor 24 (TOP|RIGHT) at
     * x 240 so it hugs the right edge.
     */
    private static void clearBackground(Graphics gr) {
        gr.setClip(0, 0, 240, 320);
        gr.setColor(0);
        gr.fillRect(0, 0, 240, 320);
        if (Resources.backgroundImage != null) {
            gr.drawImage(Resources.backgroundImage, 240, 0, 24);
        }

    }

    /**
     * Draws the left arrow at x and a mirrored copy the same distance from the right edge, each
     * pushed outward by the bounce offset while its own timer runs.
     */
    private static void drawArrows(Graphics gr, int x, int y) {
        int leftOffset = 0;
        if (leftArrowTimer > 0) {
            leftOffset = Math.abs(arrowPhase);
        }

        Sprite arrow;
        (arrow = Resources.sprites[210]).setTransform(0);
        arrow.setPosition(x - leftOffset, y);
        arrow.paint(gr);
        int rightOffset = 0;
        if (rightArrowTimer > 0) {
            rightOffset = Math.abs(arrowPhase);
        }

        // Transform 2 is Sprite.TRANS_MIRROR; the right arrow's position mirrors x across the
        // 240-pixel width.
        arrow.setTransform(2);
        arrow.setPosition(240 - x - arrow.getWidth() + rightOffset, y);
        arrow.paint(gr);
    }

    /**
     * Draws the bottom menu bar, indented by half the bar sprite width, and in states 4 and 8 the
     * arrows and the item under menuSelection.
     */
    private void drawMenuButtons(Graphics gr) {
        Sprite bar;
        int width = (bar = Resources.sprites[209]).getWidth();
        int height = bar.getHeight();
        int margin = width / 2;
        int barY = 320 - margin - height;
        gr.setClip(0, 0, 240, 320);
        drawBar(gr, margin, barY, 240 - 2 * margin);
        if (gameState == 4 || gameState == 8) {
            updateBounce();
            drawArrows(gr, margin + width, barY + (height - Resources.sprites[210].getHeight()) / 2);
            int itemY = 320 - margin - height + (height - Resources.menuItemHeight) / 2;
            Sprite item = Resources.menuItemSprite;
            // menuItemSprite frames follow the menu entries, so frame n is entry n.
            item.setFrame(menuSelection);
            item.setPosition((240 - Resources.menuItemWidth) / 2, itemY);
            item.paint(gr);
        }

    }

    /**
     * Paints the text box when a dialog is open, then restores the full clip that the text box may
     * have narrowed.
     */
    private void drawDialogLayer(Graphics gr) {
        try {
            if (dialogOpen) {
                textBox.paint(gr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        gr.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the options bar: the label and value sprites for entries 0 and 1, or frame 6 of
     * menuItemSprite for entry 2.
     */
    private void drawSettingsMenu(Graphics gr) {
        gr.setClip(0, 0, 240, 320);
        Sprite bar;
        int width = (bar = Resources.sprites[209]).getWidth();
        int height = bar.getHeight();
        int margin = width / 2;
        int barY = 320 - margin - height;
        int valueY = 320 - margin - height + (height - Resources.menuItemHeight) / 2;
        int labelY = 320 - margin - height + (height - Resources.labelHeight) / 2;
        gr.setClip(0, 0, 240, 320);
        drawBar(gr, margin, barY, 240 - 2 * margin);
        updateBounce();
        drawArrows(gr, width * 2, barY + (height - Resources.sprites[210].getHeight()) / 2);
        gr.setColor(61440);
        int labelSpace = Resources.labelWidth + 2;
        // Centres the label plus a 2-pixel gap plus the value as one group.
        int labelX = (240 - (Resources.valueWidth + labelSpace)) / 2;
        if (optionIndex == 0) {
            Resources.labelSprite.setFrame(2);
            Resources.labelSprite.setPosition(labelX, labelY);
            Resources.labelSprite.paint(gr);
            // Volume 0, 30, 70 and 100 select value frames 1 to 4; frame 1 is also the
            // vibration-off frame.
            if (SoundPlayer.volume == 0) {
                Resources.valueSprite.setFrame(1);
            }

            if (SoundPlayer.volume == 30) {
                Resources.valueSprite.setFrame(2);
            }

            if (SoundPlayer.volume == 70) {
                Resources.valueSprite.setFrame(3);
            }

            if (SoundPlayer.volume == 100) {
                Resources.valueSprite.setFrame(4);
            }

            Resources.valueSprite.setPosition(labelX + labelSpace, valueY);
            Resources.valueSprite.paint(gr);
        }

        if (optionIndex == 1) {
            Resources.labelSprite.setFrame(4);
            Resources.labelSprite.setPosition(labelX, labelY);
            Resources.labelSprite.paint(gr);
            if (SoundPlayer.vibration) {
                Resources.valueSprite.setFrame(0);
            } else {
                Resources.valueSprite.setFrame(1);
            }

            Resources.valueSprite.setPosition(labelX + labelSpace, valueY);
            Resources.valueSprite.paint(gr);
        }

        if (optionIndex == 2) {
            Resources.menuItemSprite.setFrame(6);
            Resources.menuItemSprite.setPosition((240 - Resources.menuItemWidth) / 2, valueY);
            Resources.menuItemSprite.paint(gr);
        }

    }

    /**
     * Bottom drawing layer: gameplay, the stats screen, the map screens, the scrolling text and
     * the spinner.
     */
    private void drawState(Graphics vGraphics) {
        switch (gameState) {
            case 6:
                this.drawWorld(vGraphics);
                break;
            case 7:
                this.drawWorld(vGraphics);
                this.drawStats(vGraphics);
                break;
            case 13:
                this.drawMap(vGraphics);
                if (dialogOpen) {
                    textBox.paint(vGraphics);
                }

                vGraphics.drawImage(Resources.cornerImage, 120 + 117, 160 + 157, 40);
                break;
            case 15:
                this.drawMap(vGraphics);
                if (dialogOpen) {
                    textBox.paint(vGraphics);
                    break;
                }

                drawFooter(vGraphics, TextRenderer.get("41"));
                break;
            case 16:
                drawCurtain(vGraphics);
                break;
            case 17:
                this.drawSpinner(vGraphics);
                break;
            default:
                break;
        }

    }

    /**
     * Tests whether a rectangle in world coordinates overlaps the 240 by 320 view at the camera;
     * touching edges count as visible, and state 22 treats everything as visible.
     */
    public static final boolean isVisible(int x, int y, int w, int h) {
        if (gameState == 22) {
            return true;
        } else if (x > world.cameraX + 240) {
            return false;
        } else if (x + w < world.cameraX) {
            return false;
        } else if (y > world.cameraY + 320) {
            return false;
        } else {
            return y + h >= world.cameraY;
        }
    }

    /**
     * Draws the top HUD strip: lives, a health bar, an optional power bar, held item icons and a
     * right-aligned score.
     */
    private static void drawHud(Graphics gr) {
        int hudHeight = Resources.hudHeight;
        gr.setClip(0, 0, 240, 320);
        gr.setColor(15973731);
        gr.fillRect(0, 0, 240, hudHeight);
        gr.setColor(5647105);
        gr.fillRect(0, hudHeight - 3, 240, 1);
        gr.setColor(16573849);
        gr.fillRect(0, hudHeight - 2, 240, 1);
        gr.setColor(0);
        gr.fillRect(0, hudHeight - 1, 240, 1);
        Resources.hudSprite.setFrame(0);
        Resources.hudSprite.setPosition(0, 0);
        Resources.hudSprite.paint(gr);
        Resources.hudSprite.setFrame(1);
        Resources.hudSprite.setPosition(240 - Resources.hudCornerWidth, 0);
        Resources.hudSprite.paint(gr);
        gr.drawImage(Resources.images[212], 6, 0, 20);
        int livesX = 7 + Resources.lifeIconWidth;
        textBuffer.setLength(0);
        textBuffer.append("x");
        textBuffer.append(world.player.lives);
        TextRenderer.drawDigits(textBuffer.toString(), livesX, 2, gr);
        int barX = livesX + (Resources.digitWidth * 2 + 1);
        gr.setClip(0, 0, 240, 320);
        int barY = 1;
        int barHeight = 5;
        // A power of -1 means no power bar; the health bar then moves down 2 pixels and grows to 6
        // pixels.
        if (world.player.power == -1) {
            barY += 2;
            barHeight = 6;
        }

        // Health out of 20 scaled to the 46-pixel bar: health 20 gives 46 and health 10 gives 23.
        int healthWidth = (world.player.health << 8 << 8) / 5120 * 11776 >> 8 >> 8;
        gr.setColor(0);
        gr.fillRect(barX + 1, barY, 46, barHeight);
        gr.fillRect(barX, barY + 1, 48, barHeight - 2);
        gr.setColor(3425588);
        gr.fillRect(barX + 1, barY + 1, 46, barHeight - 2);
        gr.setColor(10129017);
        gr.fillRect(barX + 1, barY + 2, 46, 1);
        gr.setColor(13576752);
        gr.fillRect(barX + 1, barY + 1, healthWidth, barHeight - 2);
        gr.setColor(15978929);
        gr.fillRect(barX + 1, barY + 2, healthWidth, 1);
        if (world.player.power != -1) {
            // Power out of 10 scaled to 46 pixels, so power 5 fills 23.
            int powerWidth = (world.player.power << 8 << 8) / 2560 * 11776 >> 8 >> 8;
            gr.setColor(0);
            gr.fillRect(barX + 1, 6, 46, barHeight);
            gr.fillRect(barX, 7, 48, barHeight - 2);
            gr.setColor(3425588);
            gr.fillRect(barX + 1, 7, 46, barHeight - 2);
            gr.setColor(10129017);
            gr.fillRect(barX + 1, 8, 46, 1);
            gr.setColor(2970562);
            gr.fillRect(barX + 1, 7, powerWidth, barHeight - 2);
            gr.setColor(14607333);
            gr.fillRect(barX + 1, 8, powerWidth, 1);
        }

        int iconX = barX + 49;

        // Each held item of the four slots adds its icon, the next one 4 pixels further right.
        for (int slot = 0; slot < 4; ++slot) {
            if (world.player.items[slot] == 1) {
                gr.drawImage(Resources.images[140 + slot], iconX, 2, 20);
                iconX += 4;
            }
        }

        textBuffer.setLength(0);
        textBuffer.append(world.player.score);
        // Right-aligns the score with a 4-pixel margin; with a 6-pixel digit width, score 1234
        // starts at 240 - 28 = 212.
        int scoreX = 240 - (textBuffer.length() * Resources.digitWidth + 4);
        TextRenderer.drawDigits(textBuffer.toString(), scoreX, 2, gr);
    }

    /**
     * Scrolls the tile map by the camera and paints the world layers from back to front, clipped
     * below world.viewTop.
     */
    private void drawWorld(Graphics gr) {
        World.tileMap.offsetX = -world.cameraX;
        World.tileMap.offsetY = -world.cameraY;
        gr.setClip(0, world.viewTop, 240, 320);
        World.tileMap.paint(gr);
        world.paintScenery(gr);
        world.doors.paint(gr);
        world.pickups.paint(gr);
        world.enemies.paint(gr);
        world.particles.paint(gr);
        world.player.paint(gr);
        world.paintForeground(gr);
        world.paintOverlay(gr);
        world.paintMessages(gr);
        gr.setClip(0, world.viewTop, 240, 320);
        world.paintStatus(gr);
        // The HUD is drawn only on frames after something set hudDirty, and the flag is cleared
        // here.
        if (world.hudDirty) {
            drawHud(gr);
            world.hudDirty = false;
        }

        if (dialogOpen) {
            textBox.paint(gr);
        }

    }

    /**
     * Stats screen after a level: the panel unfolds while statsTimer falls from 1000 to 500, then
     * one stat row appears per 100 of timer and a prompt icon shows at 0.
     */
    private void drawStats(Graphics gr) {
        gr.setClip(0, 0, 240, 320);
        world.paintOverlay(gr);
        int cap = Resources.panelCap;
        int panelHeight = 320 - 2 * cap;
        int shrink = 0;
        int y = Resources.panelCap + 5 + cap;
        if (world.statsTimer > 500) {
            shrink = ((world.statsTimer - 500) / 10 << 8 << 8) / 12800 * (panelHeight << 8) >> 8 >> 8;
        }

        // drawPanel raises a negative height from a timer above 1000 to two caps.
        drawPanel(gr, cap + shrink / 2, panelHeight - shrink);
        if (shrink == 0) {
            gr.setFont(Font.getFont(0, 0, 16));
            int lineHeight = gr.getFont().getHeight() + 1;
            gr.setColor(15653834);
            // blink is about statsTimer / 5; for example 1000 gives 200, and blink % 20 above 10
            // highlights the newest row for half of each 100 steps.
            int blink = (world.statsTimer / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;
            // number of stat rows revealed so far
            int shown = 5 - ((world.statsTimer << 8 << 8) / 128000 * 1280 >> 8 >> 8);
            int markX = 220 - gr.getFont().stringWidth("00");
            // For example statsTimer 400 gives 5 - 3 = 2 rows, 200 gives 4 and 100 or less all 5;
            // the newest row is the one whose number equals shown.
            if (shown > 0) {
                gr.setColor(5261894);
                if (shown == 1 && blink % 20 > 10) {
                    gr.setColor(12755590);
                }

                gr.setClip(20, 0, 200, 320);
                TextRenderer.drawLabel(TextRenderer.get("19"), y, gr);
                textBuffer.setLength(0);
                textBuffer.append(world.player.itemsFound);
                textBuffer.append("/");
                textBuffer.append(world.player.itemsTotal);
                gr.drawString(textBuffer.toString(), 220, y, 24);
                // A sparkle effect marks a full count as its row appears; secrets and enemies also
                // need a count above 0.
                if (shown == 1 && world.player.itemsFound == world.player.itemsTotal) {
                    world.addEffect(markX, y - lineHeight / 2, 15983453, 20, Resources.sprites[205], true);
                }

                y += lineHeight;
            }

            if (shown > 1) {
                gr.setColor(5261894);
                if (shown == 2 && blink % 20 > 10) {
                    gr.setColor(12755590);
                }

                TextRenderer.drawLabel(TextRenderer.get("20"), y, gr);
                textBuffer.setLength(0);
                textBuffer.append(world.player.secretsFound);
                textBuffer.append("/");
                textBuffer.append(world.player.secretsTotal);
                gr.drawString(textBuffer.toString(), 220, y, 24);
                if (shown == 2 && world.player.secretsFound > 0
                        && world.player.secretsFound == world.player.secretsTotal) {
                    world.addEffect(markX, y - lineHeight / 2, 15983453, 20, Resources.sprites[205], true);
                }

                y += lineHeight;
            }

            if (shown > 2) {
                gr.setColor(5261894);
                if (shown == 3 && blink % 20 > 10) {
                    gr.setColor(12755590);
                }

                TextRenderer.drawLabel(TextRenderer.get("22"), y, gr);
                textBuffer.setLength(0);
                textBuffer.append(world.player.enemiesBeaten);
                textBuffer.append("/");
                textBuffer.append(world.player.enemiesTotal);
                gr.drawString(textBuffer.toString(), 220, y, 24);
                if (shown == 3 && world.player.enemiesBeaten > 0
                        && world.player.enemiesBeaten == world.player.enemiesTotal) {
                    world.addEffect(markX, y - lineHeight / 2, 15983453, 20, Resources.sprites[205], true);
                }

                y += lineHeight;
            }

            if (shown > 3) {
                gr.setColor(5261894);
                if (shown == 4 && blink % 20 > 10) {
                    gr.setColor(12755590);
                }

                TextRenderer.drawLabel(TextRenderer.get("21"), y, gr);
                textBuffer.setLength(0);
                textBuffer.append(world.player.bonusPoints);
                gr.drawString(textBuffer.toString(), 220, y, 24);
                y += lineHeight;
            }

            if (shown > 4) {
                gr.setColor(5261894);
                if (shown == 5 && blink % 20 > 10) {
                    gr.setColor(12755590);
                }

                TextRenderer.drawLabel(TextRenderer.get("23"), y, gr);
                textBuffer.setLength(0);
                int totalSeconds;
                // playTimeMillis 125000 gives 125 seconds, shown as "2:05" with the padding zero.
                int minutes = (totalSeconds = world.player.playTimeMillis / 1000) / 60;
                int seconds = totalSeconds % 60;
                textBuffer.append(minutes);
                textBuffer.append(":");
                if (seconds < 10) {
                    textBuffer.append("0");
                }

                textBuffer.append(seconds);
                gr.drawString(textBuffer.toString(), 220, y, 24);
            }

            gr.setClip(0, 0, 240, 320);
            gr.setFont(Font.getFont(0, 0, 8));
        }

        // The countdown is tied to drawing, 35 per painted frame, and never goes below 0.
        if (world.statsTimer > 0) {
            world.statsTimer -= 35;
        }

        if (world.statsTimer < 0) {
            world.statsTimer = 0;
        }

        if (world.statsTimer == 0) {
            Resources.iconSprite.setFrame(8);
            Resources.iconSprite.setPosition((240 - Resources.iconWidth) / 2,
                    (320 - panelHeight) / 2 + panelHeight - Resources.iconHeight);
            Resources.iconSprite.paint(gr);
        }

        gr.setClip(0, 0, 240, 320);
        world.paintHint(gr, true);
    }

    /**
     * Fills the screen with the world's background colour and shows the text box over it when a
     * dialog is open.
     */
    private static void drawCurtain(Graphics vGraphics) {
        vGraphics.setColor(world.backgroundColor);
        vGraphics.fillRect(0, 0, 240, 320);

        try {
            if (dialogOpen) {
                textBox.paint(vGraphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Spins three dots, 120 degrees apart, round a centre image with a caption below it.
     */
    private void drawSpinner(Graphics gr) {
        // At 350 the angle moves to 360 and on the next call back to 0.
        if (this.spinnerAngle < 360) {
            this.spinnerAngle += 10;
        } else {
            this.spinnerAngle -= 360;
        }

        gr.setColor(0);
        gr.fillRect(0, 0, 240, 320);
        gr.drawImage(Resources.spinnerCenter, 0 + 120, 0 + 160, 3);

        for (int dot = 0; dot < 3; ++dot) {
            int x = 106 + (Util.cos(this.spinnerAngle + dot * 120) * 52 >> 8);
            // The vertical offset is halved so the dots move on an ellipse twice as wide as it is
            // tall.
            int y = 105 + (Util.sin(this.spinnerAngle + dot * 120) * 52 >> 8) / 2;
            gr.drawImage(Resources.spinnerDot, x, y, 3);
        }

        gr.drawImage(Resources.spinnerCaption, 120,
                160 + Resources.spinnerCenter.getHeight() / 2 + Resources.spinnerCaption.getHeight(), 17);
    }

    /**
     * Maps levels above 10 onto one of the 11 map points; for example level 16 lights point 6, and
     * any unlisted level gives 0.
     */
    private static int bonusLevelToMapPoint(int level) {
        int point;
        switch (level) {
            case 11:
                point = 1;
                break;
            case 12:
            case 13:
            case 14:
                point = 2;
                break;
            case 15:
                point = 3;
                break;
            case 16:
            case 17:
                point = 6;
                break;
            case 18:
                point = 9;
                break;
            default:
                point = 0;
        }

        return point;
    }

    /**
     * Draws the map image and one marker per point: reached points use frame 1, later ones frame
     * 0, and the current point blinks.
     */
    private void drawMap(Graphics gr) {
        gr.setColor(8703479);
        gr.fillRect(0, 0, 240, 320);
        gr.drawImage(Resources.mapImage, 120, 160, 3);
        Sprite marker = Resources.sprites[211];
        if (blinkTick < 8) {
            ++blinkTick;
        } else {
            blinkTick = 0;
        }

        // Walking the points backwards paints point 0 last, on top of any overlap.
        for (int point = this.mapPointsX.length - 1; point >= 0; --point) {
            int level = world.level;
            if (level > 10) {
                level = bonusLevelToMapPoint(level);
            }

            marker.setFrame(level >= point ? 1 : 0);
            marker.setPosition(this.mapPointsX[point], this.mapPointsY[point]);
            // The current level's marker is skipped while blinkTick is 5 to 8.
            if (level != point || blinkTick <= 4) {
                marker.paint(gr);
            }
        }

    }

    /**
     * Draws a footer from x 136 to the right edge: frame 0 as the start piece, then frame 1 tiled
     * until x reaches 240, with the text centred on x 194.
     */
    private static void drawFooter(Graphics gr, String text) {
        int height = Resources.footerHeight;
        int top = 320 - height;
        Resources.footerSprite.setFrame(0);
        Resources.footerSprite.setPosition(136, top);
        Resources.footerSprite.paint(gr);
        Resources.footerSprite.setFrame(1);
        int x = 136 + Resources.footerTileWidth;

        // The do-while draws at least one tile even if the first tile already reaches 240.
        do {
            Resources.footerSprite.setPosition(x, top);
            Resources.footerSprite.paint(gr);
        } while ((x += Resources.footerTileWidth) < 240);

        int textWidth = TextRenderer.width(text);
        gr.setColor(5261894);
        height += 7;
        // Adding 7 to height before centring moves the text 3 or 4 pixels lower in the footer.
        TextRenderer.draw(text, 240 - (92 + textWidth) / 2, top + (height - TextRenderer.fontHeight) / 2, gr);
    }

    /**
     * Counts loadLeft down to 0, forcing a synchronous repaint at each step so the caller sees
     * every frame of the animation before it returns.
     */
    private void startLoading() {
        do {
            --loadLeft;
            this.repaint();
            this.serviceRepaints();
        } while (loadLeft > 0);

    }

    /**
     * Draws the three layers in order; each switches on gameState, and for most states only one of
     * them draws anything.
     */
    public final void paint(Graphics vGraphics) {
        if (this.canPaint) {
            this.canPaint = false;
            vGraphics.setFont(TextRenderer.font);
            this.drawState(vGraphics);
            this.drawOverlay(vGraphics);
            this.drawStateLayer(vGraphics);
            this.canPaint = true;
        }
    }

    private static void defaultSettings() {
        SoundPlayer.enabled = true;
        SoundPlayer.volume = 30;
        SoundPlayer.vibration = true;
    }

    /**
     * Creates store "A" with one record holding enabled, volume as a byte and vibration, only if
     * the store is empty; errors are ignored.
     */
    private static void createSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(SoundPlayer.enabled);
                out.writeByte(SoundPlayer.volume);
                out.writeBoolean(SoundPlayer.vibration);
                settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }

            settingsStore.closeRecordStore();
        } catch (Throwable e) {
        }

    }

    /**
     * Reads the first record of store "A" in the same three-field order; any failure, including a
     * missing store, restores the defaults and writes them as a new record.
     */
    private void loadSettings() {
        boolean loaded = true;

        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration records = settingsStore.enumerateRecords(null, null, false);
            int recordId = records.nextRecordId();
            byte[] record = settingsStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            SoundPlayer.enabled = in.readBoolean();
            SoundPlayer.volume = in.readByte();
            SoundPlayer.vibration = in.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Throwable e) {
            loaded = false;
        }

        if (!loaded) {
            defaultSettings();
            createSettings();
        }

    }

    /**
     * Overwrites the settings record; an empty store or a write failure is silently ignored.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(SoundPlayer.enabled);
            out.writeByte(SoundPlayer.volume);
            out.writeBoolean(SoundPlayer.vibration);
            // Record ID 1 is the first ID a new record store assigns, which is the one
            // createSettings added.
            settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Throwable e) {
        }

    }

    /**
     * Writes the game state in a fixed order that readGame reads back field by field; changing one
     * requires the same change in the other.
     */
    private static void writeGame(DataOutputStream out) throws IOException {
        out.writeByte(world.level);
        world.player.save(out);
        world.pickups.save(out);
        world.enemies.save(out);
        world.doors.save(out);
        world.save(out);
        out.writeBoolean(world.pauseLocked);
        out.writeInt(world.storyStep);
    }

    /**
     * Deletes the store first, so store "B" always holds a single record; any failure is ignored
     * and leaves no save behind.
     */
    public final void saveGame(String storeName) {
        deleteStore(storeName);

        try {
            saveStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeGame(out);
            saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            // The store may already be closed here; the second close then throws, which is caught.
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Missing stores and other errors are ignored.
     */
    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }

    }

    /**
     * Reads a save in writeGame order; the level is read first because enterLevel must load it
     * before the objects in it are restored.
     */
    private void readGame(DataInputStream in, int entryId, boolean showMap) throws IOException {
        // Captured before the level is overwritten, so leaving or entering a bonus level (above
        // 10) both count as bonus.
        boolean wasBonus = world.level > 10;
        world.level = in.readByte();
        boolean bonus = wasBonus || world.level > 10;
        // The map is shown only when neither level is a bonus one; the final gameState set below
        // replaces whatever enterLevel chose.
        this.enterLevel(!bonus, entryId);
        world.player.load(in, bonus && !showMap, entryId);
        world.pickups.load(in);
        world.enemies.load(in);
        world.doors.load(in);
        world.load(in);
        world.pauseLocked = in.readBoolean();
        world.storyStep = in.readInt();
        // Ends on the map screen (15) when showMap is set, otherwise straight in gameplay (6).
        gameState = showMap ? 15 : 6;
    }

    /**
     * Loads the first record of the named store into the current world; returns false on any
     * failure, including a missing store, after closing the store and clearing the handle.
     */
    public final boolean loadGame(String storeName, int entryId, boolean showMap) {
        try {
            saveStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            int recordId = records.nextRecordId();
            byte[] record = saveStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            this.readGame(in, entryId, showMap);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            return false;
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

            saveStore = null;
            System.gc();
        }

        return true;
    }

    /**
     * Reports whether the named store exists and holds at least one record, without creating it;
     * any error counts as absent.
     */
    public static boolean storeExists(String storeName) {
        boolean exists;

        try {
            saveStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            exists = records.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            Util.collectGarbage();
        } catch (Exception e) {
            exists = false;
        }

        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        saveStore = null;
        Util.collectGarbage();
        return exists;
    }

    /**
     * Builds the high score screen in the dialog area, with a list height rounded down to whole
     * text lines.
     */
    private void createHighScoreScreen() {
        int lineHeight = TextRenderer.fontHeight + 2;
        // For example fontHeight 14 and panelCap 20 leave 320 - 20 - 40 = 260, rounded down to 18
        // lines of 14, so 252.
        int listHeight = (320 - (lineHeight + 4) - 2 * Resources.panelCap) / TextRenderer.fontHeight
                * TextRenderer.fontHeight;
        highScoreScreen = new HighScoreScreen("Felix2", this, TextRenderer.font, -6, -7, 1, dialogX + 5,
                Resources.panelCap, dialogWidth - 10, listHeight);
        // Shifts each area and text origin 5 pixels right and narrows each width by 10 to leave a
        // margin inside the panel.
        highScoreScreen.areaX += 5;
        highScoreScreen.textX += 5;
        highScoreScreen.areaWidth -= 10;
        highScoreScreen.listAreaX += 5;
        highScoreScreen.listTextX += 5;
        highScoreScreen.listAreaWidth -= 10;
        // Row height is the padding plus twice the 3-pixel line gap plus the font height.
        highScoreScreen.setRowHeight(highScoreScreen.padding + (this.getLineGap() << 1) + TextRenderer.font.getHeight());
        highScoreScreen.textColor = 5261894;
        highScoreScreen.borderColor = 5261894;
        highScoreScreen.listX = dialogX + 10;
        highScoreScreen.listWidth = dialogWidth - 20;
        highScoreScreen.highlightColor = 15653834;
    }

    /**
     * Clears to the background and draws a panel from the top that stops above a line of text at
     * the bottom.
     */
    public final void drawHeader(Graphics gr) {
        clearBackground(gr);
        int lineHeight = TextRenderer.fontHeight + 2;
        drawPanel(gr, 0, 320 - (lineHeight + 4) - 5);
    }

    /**
     * Fills a box inset 2 pixels and outlines it inset 1; the colour set last stays on gr for what
     * the caller draws next.
     */
    public final void drawBox(Graphics gr, int x, int y, int w, int h) {
        gr.setColor(15653834);
        gr.fillRect(x + 2, y + 2, w - 3, h - 3);
        gr.setColor(5261894);
        gr.drawRect(x + 1, y + 1, w - 2, h - 2);
        gr.setColor(5261894);
    }

    public final void drawTitle(Graphics gr, String text) {
        gr.setClip(0, 0, 240, 320);
        this.drawLeftLabel(gr, text);
    }

    public final void drawRightTitle(Graphics gr, String text) {
        this.drawRightLabel(gr, text);
    }

    /**
     * Fills the button with a colour for pressed, else selected, else normal; it then only sets
     * the colour for the caller's next drawing, which differs for selected buttons.
     */
    public final void drawButton(Graphics gr, int x, int y, int w, int h, boolean selected, boolean pressed) {
        if (pressed) {
            gr.setColor(11376775);
        } else if (selected) {
            gr.setColor(15653834);
        } else {
            gr.setColor(15982542);
        }

        gr.fillRect(x + 2, y + 2, w - 4, h - 4);
        if (selected) {
            gr.setColor(16711680);
        } else {
            gr.setColor(5261894);
        }

    }

    /**
     * The three gap sizes below are all fixed at 3 pixels.
     */
    public final int getLineGap() {
        return 3;
    }

    public final int getRowGap() {
        return 3;
    }

    public final int getColumnGap() {
        return 3;
    }

    /**
     * Returns the label text for indexes 0 to 12; any other index gives null.
     */
    public final String menuLabel(int index) {
        String label = null;
        switch (index) {
            case 0:
                label = TextRenderer.label("6");
                break;
            case 1:
                label = TextRenderer.label("5");
                break;
            case 2:
                label = TextRenderer.label("7");
                break;
            case 3:
                label = TextRenderer.label("8");
                break;
            case 4:
                label = TextRenderer.label("4");
                break;
            case 5:
                label = TextRenderer.label("9");
                break;
            case 6:
                label = TextRenderer.label("10");
                break;
            case 7:
                label = TextRenderer.label("11");
                break;
            case 8:
                label = TextRenderer.label("12");
                break;
            case 9:
                label = TextRenderer.label("13");
                break;
            case 10:
                label = TextRenderer.label("3");
                break;
            case 11:
                label = TextRenderer.label("14");
                break;
            case 12:
                label = TextRenderer.label("15");
        }

        return label;
    }

    /**
     * Makes this canvas current again, drops the high score screen and rebuilds the main menu.
     */
    public final void returnToTitle() {
        Display.getDisplay(M.midlet).setCurrent(this);
        highScoreScreen = null;
        Util.collectGarbage();
        menuSelection = 2;
        this.showMenu();
    }

    /**
     * Sets up the fields the canvas needs before init; the sound player is created here, before
     * any settings are loaded.
     */
    public MainCanvas() {
        super(false);
        this.spinnerAngle = 0;
        // Map marker positions indexed by level: 11 points for levels 0..10. Higher levels reuse
        // points through bonusLevelToMapPoint.
        this.mapPointsX = new int[]{40, 78, 75, 98, 109, 145, 162, 162, 177, 165, 166};
        this.mapPointsY = new int[]{166, 170, 127, 100, 146, 196, 168, 145, 126, 102, 201};
        this.canPaint = true;
        // Full-screen mode gives the 240 by 320 layout the drawing code assumes.
        this.setFullScreenMode(true);
        Util.resourceClass = this.getClass();
        sound = new SoundPlayer();
    }

    /**
     * Must be called once before the first key press: applies default settings, then loads the
     * saved ones, loads the menu graphics and opens the sound prompt.
     */
    public final void init() {
        menuSelection = 1;
        optionIndex = 0;
        defaultSettings();
        this.loadSettings();
        // Raises the wrap limit of the main menu from 5 to 6 entries.
        ++menuCount;
        Resources.sprites = new Sprite[215];
        Resources.sprites[209] = Util.loadSprite("/209", 2, 1);
        Resources.loadMenu();
        gameState = 1;
        // Only the second assignment takes effect; the sound prompt is the first state seen.
        gameState = 21;
    }

    private void repaintAndService() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Forces an immediate repaint whenever the canvas becomes visible again.
     */
    public final void showNotify() {
        this.repaintAndService();
    }

    private void pauseGame() {
        if (gameState == 6 && !world.pauseLocked) {
            this.gameToMainMenu(true);
        }

    }

    /**
     * Hiding the canvas during play saves the game and goes to the menu without restarting the
     * music, unless pauseLocked forbids it.
     */
    public final void hideNotify() {
        this.pauseGame();
    }

    /**
     * Starts a new game: swaps menu graphics for game graphics, shows the first level's intro,
     * wipes the stored game and per-level stores, then sets up a fresh player.
     */
    private void newGame() {
        System.out.println("newGame() - in " + runtime.freeMemory());
        Resources.freeMenu();
        System.out.println("1 [" + runtime.freeMemory() + "]");
        Resources.loadGameGraphics();
        world = new World();
        System.out.println("2 [" + runtime.freeMemory() + "]");
        this.showLevelIntro(false);
        System.out.println("3 [" + runtime.freeMemory() + "]");
        deleteStore("B");

        // Removes the stores "l0" to "l19"; ones that do not exist are skipped by deleteStore.
        for (int slot = 0; slot < 20; ++slot) {
            deleteStore("l" + slot);
        }

        world.level = 0;
        world.player.score = 0;
        world.player.lives = 3;
        world.player.health = 20;
        world.player.power = -1;
        world.player.hasKey = false;
        world.pauseLocked = false;
        world.storyStep = 0;
        world.hudDirty = true;
        // Leaves the game on the map screen (state 15), where soft right starts play.
        this.enterLevel(true, -1);
        System.out.println("5 [" + runtime.freeMemory() + "]");
    }

    /**
     * Like newGame but restores the world from store "B" and ends on the map screen; a failed load
     * is not reported to the player.
     */
    private void resumeSavedGame() {
        System.out.println("newGame() - in " + runtime.freeMemory());
        Resources.freeMenu();
        System.out.println("1 [" + runtime.freeMemory() + "]");
        Resources.loadGameGraphics();
        world = new World();
        System.out.println("2 [" + runtime.freeMemory() + "]");
        this.showLevelIntro(true);
        System.out.println("3 [" + runtime.freeMemory() + "]");
        this.loadGame("B", -1, true);
        System.out.println("5 [" + runtime.freeMemory() + "]");
    }

    /**
     * Loads the map and the intro text for the current level, for example "/103.d" for level 3,
     * then draws the intro at once and starts the map music.
     */
    private void showLevelIntro(boolean resumed) {
        Resources.mapImage = Util.loadImage("/map.png");
        textBox = new TextBox();
        textBox.load("/" + (100 + world.level) + ".d", 320 - 2 * Resources.panelCap, !resumed);
        Resources.animFrame = 0;
        gameState = 13;
        this.repaint();
        this.serviceRepaints();
        sound.playMapTheme();
    }

    /**
     * Loads world.level and places the player at the door given by entryId, if one matches;
     * gameState stays 0 throughout so nothing else acts on the level while it loads.
     */
    public final void enterLevel(boolean showMap, int entryId) {
        gameState = 0;
        resetWorld();
        int door;
        // The player stands at the door's horizontal middle, 2 pixels above its bottom, with both
        // values shifted left by 4; for example x 100 and width 20 give 110 << 4 = 1760.
        if ((door = world.doors.find(entryId)) != -1) {
            world.player.moveTo(world.doors.x[door] + world.doors.width[door] / 2 << 4,
                    world.doors.y[door] + world.doors.height[door] - 2 << 4, false);
        }

        // Without the map the state is left at 0, so the caller must set the next state.
        gameState = showMap ? 15 : 0;
    }

    private void showMenu() {
        this.initMenuState(false);
    }

    /**
     * Synchronized with the update block in run, so the world is never disposed while it is being
     * updated.
     */
    private synchronized void gameToMainMenu(boolean keepMusic) {
        System.out.println(Thread.currentThread() + " gameToMainMenu() - in " + Thread.activeCount());
        gameState = 0;
        // With no health left the player's death is handled instead, and no save or menu change
        // happens here.
        if (world.player.health <= 0) {
            world.player.die();
        } else {
            this.saveGame("B");
            SoundPlayer.stopAll();
            this.initMenuState(keepMusic);
            System.out.println(Thread.currentThread() + " gameToMainMenu() - out " + Thread.activeCount());
        }
    }

    /**
     * Frees the world and game graphics if a game is running, loads the menu, picks entry 0 when a
     * save exists and 1 otherwise, and shows the menu with a synchronous repaint.
     */
    private void initMenuState(boolean keepMusic) {
        gameState = 0;
        if (world != null) {
            Resources.freeGameGraphics();
            world.dispose();
            world = null;
            System.gc();
        }

        Resources.loadMenu();
        if (Resources.backgroundImage == null) {
            Resources.backgroundImage = Util.loadImage("/s.png");
        }

        // Menu entry 0 is reachable only while store "B" has a record.
        hasSave = storeExists("B");
        menuSelection = 0;
        if (menuSelection == 0 && !hasSave) {
            menuSelection = 1;
        }

        // keepMusic leaves the current music running instead of restarting the theme.
        if (!keepMusic) {
            sound.playTheme();
        }

        gameState = 4;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Sets every element to null so the referenced objects can be collected.
     */
    public static final void clearArray(Object[] array) {
        for (int index = 0; index < array.length; ++index) {
            array[index] = null;
        }

    }

    /**
     * Fills every element with -1979.
     */
    public static final void fillSentinel(int[] array) {
        int length = array.length;

        for (int index = 0; index < length; ++index) {
            array[index] = -1979;
        }

    }

    /**
     * Linear search; returns true on the first element equal to value.
     */
    public static final boolean containsValue(int[] array, int value) {
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the level's resources before resetting the world, then marks the HUD for redraw and
     * sets cameraX to -1.
     */
    private static void resetWorld() {
        Resources.loadLevel(world.level);
        world.reset();
        world.hudDirty = true;
        world.cameraX = -1;
    }

    /**
     * Ends the game: keeps the score, deletes save "B", frees the world and offers the high score
     * screen if the score qualifies.
     */
    private void returnToMenu() {
        gameState = 0;
        SoundPlayer.stopAll();
        // The score is read before dispose, since the world is gone afterwards.
        int score = world.player.score;
        deleteStore("B");
        world.dispose();
        Resources.freeGameGraphics();
        Util.collectGarbage();
        Resources.loadMenu();
        this.createHighScoreScreen();
        // When the score qualifies, the high score screen becomes current and the run loop idles
        // until returnToTitle switches back.
        if (highScoreScreen.qualifies(score)) {
            highScoreScreen.addScore(score);
            Display.getDisplay(M.midlet).setCurrent(highScoreScreen);
            highScoreScreen.start();
            Thread.yield();
        } else {
            highScoreScreen = null;
            Util.collectGarbage();
        }

        // The menu is built even when the high score screen is showing, so it is ready when
        // control comes back.
        this.showMenu();
        menuSelection = hasSave ? 0 : 1;
    }

}
