/*
 * Runs a MIDP game canvas of 208 by 208 pixels as a state machine over the static field state. The
 * run loop on gameThread advances timers, loads resources and updates the level about every 35 ms.
 * Key callbacks on the event thread change state, and paint picks what to draw from it. Each press
 * goes through handleStateKey, handleMenuNav and handleMenuKey in that order, and each of them
 * recomputes the shared press flags. Play reads the keyState bit mask instead. Settings persist as
 * one record in store A and the running game as one record in store B, with field orders fixed by
 * the paired write and read methods.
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

/**
 * Most state lives in static fields shared by the event thread, the run loop and paint. The
 * instance fields hold the loop thread, the ending orbit angle, the map marker positions and the
 * paint guard.
 */
public final class MainGameCanvas extends GameCanvas implements Runnable {

    /**
     * Loops until gameThread refers to another thread or null. Each pass sleeps about 10 ms and
     * then does at most one step of the current state. A state's wait in stateTimer falls by 35
     * per step; for example, the 6000 set for state 2 takes 172 steps to reach -20.
     */
    public final void run() {
        while (gameThread == Thread.currentThread()) {
            Thread.yield();
            try {
                Thread.sleep(10);
            } catch (Throwable ignore) {
            }
            // frames are throttled to 35 ms, except while fading in
            if ((state != 3) && (System.currentTimeMillis() - lastFrameTime < 35L)
                    || Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
                // A pass is skipped when the last frame is under 35 ms old (unless the state is
                // 3), or whenever this canvas is not the displayed screen. && binds tighter than
                // ||, so nothing advances in any state while the MenuList or another screen is
                // showing.
                continue;
            }
            switch (state) {
                case 2:
                    if (stateTimer > 0) {
                        stateTimer -= 35;
                        continue;
                    }
                    // Runs once the wait has run out or select has zeroed it. The background must
                    // be loaded first because the fade in state 3 tints that image.
                    SpriteCache.backgroundImage = ResourceLoader.loadImage("/s.png");
                    SpriteCache.loadingIcon = ResourceLoader.loadImage("/214");
                    state = 3;
                    progressMax = 5;
                    progress = 0;
                    // Runs the fade inside this pass: progress climbs from 0 to 5 with a serviced
                    // repaint per step. paintState therefore draws the background at alpha 50,
                    // 101, 152, 203 and 255 over the intro image.
                    advanceProgress();

                    // After the fade the intro image is released and the loading state 18 takes
                    // over.
                    state = 18;
                    introImage = null;
                    System.gc();
                    repaint();
                    break;
                case 3:
                    // If the loop finds state 3, it only moves on to loading.
                    state = 18;
                    repaint();
                    break;
                case 6:
                    // The lock keeps exitToMenu, on the event thread, from freeing the game during the update.
                    synchronized (this) {
                        // Checked again inside the lock, because exitToMenu may have set state 0
                        // between the switch and taking the lock.
                        if (state == 6) {
                            game.update();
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
                    // These states animate only through paint, so each frame just asks for a
                    // repaint.
                    repaint();
                    break;
                case 7:
                    repaint();
                    break;
                case 18:
                    // Loading is spread over frames: while the sprite cache reports not loaded,
                    // each pass calls playMenuMusic and one loadStep.
                    if (!SpriteCache.loaded) {
                        settings.playMenuMusic();
                        SpriteCache.loadStep();
                    }
                    if (stateTimer > 0) {
                        stateTimer -= 35;
                        break;
                    }
                    // The main menu is entered once the wait is spent. continue skips the time
                    // stamp, so the next pass is not held back.
                    showMainMenu();
                    continue;
                default:
                    break;
            }
            // Only passes that reach here stamp the time. The continue in state 2 skips the stamp,
            // so that countdown takes 35 off on every pass of about 10 ms rather than once per 35
            // ms frame.
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Recomputes every press flag from one key code and the static gameAction, but only while
     * keyHeld is true, so a call after a release turns every flag off. Codes 50, 52, 53, 54 and 56
     * are the Canvas number keys 2, 4, 5, 6 and 8. Game actions 1, 2, 5, 6 and 8 are Canvas.UP,
     * LEFT, RIGHT, DOWN and FIRE, so either the keypad digit or the device game key sets a flag.
     * The soft flags compare absolute values, so -6 and 6 both match.
     */
    private static void updateKeyFlags(int keyCode) {
        softLeftPressed = (keyHeld) && (Math.abs(keyCode) == Math.abs(-6));
        softRightPressed = (keyHeld) && (Math.abs(keyCode) == Math.abs(-7));
        selectPressed = (keyHeld) && ((keyCode == 53) || (gameAction == 8));
        leftPressed = (keyHeld) && ((keyCode == 52) || (gameAction == 2));
        rightPressed = (keyHeld) && ((keyCode == 54) || (gameAction == 5));
        upPressed = (keyHeld) && ((keyCode == 50) || (gameAction == 1));
        downPressed = (keyHeld) && ((keyCode == 56) || (gameAction == 6));
    }

    /**
     * Sets both the code and the game action to 9999, which no key test matches, so every flag
     * goes false while keyHeld stays as it was. Code reading the flags before the next
     * updateKeyFlags call therefore sees no press.
     */
    private static void resetKeys() {
        lastKeyCode = 9999;

        gameAction = 9999;
        updateKeyFlags(9999);
    }

    private void resetAndRepaint() {
        resetKeys();
        repaint();
    }

    /**
     * Third of the three key handlers. It covers play (6), the stats panel (7), the map screens
     * (13, 15), the closing text (16) and the ending picture (17), and it sees any state the
     * earlier handlers just switched to.
     */
    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (state) {
            case 6:
                // While a text panel is shown over play, keys only page it, and select closes it.
                // The file the panel came from decides what follows: /end1.d sets storyStage back
                // to 0, and /end2.d calls the controller's onEndingClosed. compareTo returns 0
                // only for equal strings.
                if (textPanelShown) {
                    scrollTextPanel();
                    if (selectPressed) {
                        String fileName = textPanel.fileName;

                        textPanel.release();
                        textPanel = null;
                        System.gc();

                        game.hudDirty = true;
                        if (fileName.compareTo("/end1.d") == 0) {
                            game.storyStage = 0;
                        }
                        if (fileName.compareTo("/end2.d") == 0) {
                            MainMidlet.controller.onEndingClosed();
                        }
                    }
                    return;
                }

                // diagonal keys set two direction bits at once
                if (keyCode == 57) {
                    // Each diagonal also clears the two opposite directions. Key 9 sets down and
                    // right and masks off up and left with ~6; keys 3, 7 and 1 do the same for
                    // up-right, down-left and up-left.
                    keyState |= 96;
                    keyState &= -7;
                }
                else if (keyCode == 51) {
                    keyState |= 34;
                    keyState &= -69;
                }
                else if (keyCode == 55) {
                    keyState |= 68;
                    keyState &= -35;
                }
                else if (keyCode == 49) {
                    keyState |= 6;
                    keyState &= -97;
                }
                else if ((keyCode == 56) || (gameAction == 6)) {
                    // Plain up and down only add their bit. Left and right each also clear the
                    // opposite side, so a held left is dropped when right is pressed.
                    keyState |= 64;
                }
                else if ((keyCode == 50) || (gameAction == 1)) {
                    keyState |= 2;
                }
                else if ((keyCode == 52) || (gameAction == 2)) {
                    keyState |= 4;
                    keyState &= -33;
                }
                else if ((keyCode == 54) || (gameAction == 5)) {
                    keyState |= 32;
                    keyState &= -5;
                }
                else if ((keyCode == 53) || (gameAction == 8)) {
                    // Select adds 256 to the mask, and keyReleased masks that bit off.
                    keyState += 256;
                }
                // Either soft key leaves play for the main menu, saving first, unless the level
                // has locked input.
                if (((softLeftPressed) || (softRightPressed)) && (!game.inputLocked)) {
                    exitToMenu(false);
                }
                break;
            case 7:
                // On the stats panel, the -7 key or select loads the map screen for the current
                // game.levelIndex and places the player at the level start, ending in state 15.
                if ((softRightPressed) || (selectPressed)) {
                    loadLevelScreen(false);
                    placeAtCheckpoint(true, -1);
                }
                break;
            case 13:
                scrollTextPanel();
                break;
            case 15:
                scrollTextPanel();
                // Select closes the story panel and stays on the map. A select with no panel
                // returns before the soft-key test.
                if (selectPressed) {
                    if (textPanel != null) {
                        textPanel.release();
                        textPanel = null;
                        System.gc();
                    }
                    else {
                        return;
                    }
                }
                // Once no panel is shown, the -7 key frees the map image, stops sounds, enters
                // play (6) and saves to store B, so restartLevel later resumes from this point.
                if ((softRightPressed) && (!textPanelShown)) {
                    if (textPanel != null) {
                        textPanel.release();
                        textPanel = null;
                    }
                    SpriteCache.mapImage = null;
                    ResourceLoader.collectGarbage();
                    GameSettings.stopSounds();
                    state = 6;
                    saveGame("B");
                    resetAndRepaint();
                }
                break;
            case 16:
                // Pages like scrollTextPanel, but the close test below still runs after a page
                // change. Closing leaves the game through returnToLevelSelect.
                if (downPressed) {
                    if (textPanel.page < textPanel.pageCount - 1) {
                        textPanel.page += 1;
                        resetAndRepaint();
                    }
                }
                else if ((upPressed) &&
                        (textPanel.page > 0)) {
                    textPanel.page -= 1;
                    resetAndRepaint();
                }
                if ((softRightPressed) || (selectPressed)) {
                    textPanel.release();
                    textPanel = null;
                    System.gc();

                    returnToLevelSelect();
                }
                break;
            case 17:
                // Select on the ending picture frees its three images before leaving the game.
                if (selectPressed) {
                    SpriteCache.endImage = null;
                    SpriteCache.endOrbitImage = null;
                    SpriteCache.endCaptionImage = null;
                    returnToLevelSelect();
                }
                break;
        }
    }

    /**
     * Called only after keyHeld is cleared, so it always turns every flag off.
     */
    private static void releaseKey(int keyCode)
    {
      updateKeyFlags(keyCode);
    }

    /**
     * Records the key and derives its game action, except for the -6 and -7 soft keys, whose
     * gameAction stays 9999. It then runs the three handlers in a fixed order. Each recomputes the
     * flags from the same code, so a state set by one handler is acted on by the next with the
     * same key.
     */
    public final void keyPressed(int keyCode) {
            keyHeld = true;
            lastKeyCode = keyCode;

            gameAction = 9999;

            if ((Math.abs(lastKeyCode) != Math.abs(-6)) &&
                    (Math.abs(lastKeyCode) != Math.abs(-7))) {
                gameAction = getGameAction(lastKeyCode);
            }
            handleStateKey(lastKeyCode);
            handleMenuNav(lastKeyCode);
            handleMenuKey(lastKeyCode);
    }

    /**
     * First key handler. Select skips the splash (2) or loading (18) wait by zeroing stateTimer,
     * and the soft keys answer the sound prompt (21).
     */
    private void handleStateKey(int keyCode)
    {
      switch (state) {
        default:
          break;
        case 18:
        case 2:
          updateKeyFlags(keyCode);
          if (selectPressed) {
            stateTimer = 0;
          }
          break;
        case 21:
          // The -6 key turns sound and music on, restoring 70 wherever a volume was 0 or below.
          // The choice is saved to store A at once.
          if (Math.abs(keyCode) == Math.abs(-6))
          {
            GameSettings.soundOn = true;
            if (GameSettings.soundVolume <= 0) {
              GameSettings.soundVolume = 70;
            }
            GameSettings.musicOn = true;
            if (GameSettings.musicVolume <= 0) {
              GameSettings.musicVolume = 70;
            }

            saveSettings();
            settings.playMenuMusic();

            state = 1;
            stateTimer = 3000;
          }
          // The -7 key turns both channels off and zeroes their volumes.
          if (Math.abs(keyCode) == Math.abs(-7))
          {
            GameSettings.soundOn = false;
            GameSettings.soundVolume = 0;

            GameSettings.musicOn = false;
            GameSettings.musicVolume = 0;

            saveSettings();

            state = 1;
            stateTimer = 3000;
          }
          resetAndRepaint();

          // Either answer starts the run loop and then plays two slides inside this call. First
          // state 1 counts progress down from 20 to 0; then state 2 runs the same countdown with
          // the shake, and the loop takes over from there.
          if (state == 1)
          {
            gameThread = new Thread(this);
            gameThread.start();

            // In state 1, paintState moves the image by progress / 20 of 138 px, so this countdown
            // brings its centre from y -34 down to 104.
            progressMax = 20;
            progress = progressMax;
            retreatProgress();

            stateTimer = 6000;
            state = 2;

            progressMax = 20;
            progress = progressMax;
            retreatProgress();
          }
          break;
      }
    }

    /**
     * Acts on the main menu item. Item 0 resumes save B through restartLevel, 1 starts a new game,
     * 2 shows the MenuList built by createMenu, 3 opens options, 4 loads the /ins.d text and 5
     * exits.
     */
    private void activateMenuItem() {
        if (mainMenuItem == 0) {
            restartLevel();
        }
        if (mainMenuItem == 1) {
            if (hasSave) {
                // ask before overwriting the saved game
                textPanel = new TextPanel();
                textPanel.content.setLength(0);
                textPanel.content.append(TextRenderer.text("40"));
                textPanel.content.append(" ");
                // The text is laid out to the screen height minus the two frame caps. State 23
                // shows it as a question answered by the two soft keys in handleMenuNav.
                textPanel.layout(208 - 2 * SpriteCache.panelCapHeight, true);
                textPanel.showFrame = false;
                state = 23;
                repaint();
                return;
            }
            newGame();
            return;
        }
        if (mainMenuItem == 4) {
            try {
                textPanel = new TextPanel();
                // A load failure is swallowed, and state 11 is still entered.
                textPanel.load("/ins.d", 208 - 2 * SpriteCache.panelCapHeight, true);
            } catch (Exception ignore) {
            }
            state = 11;
            return;
        }
        if (mainMenuItem == 3) {
            optionsItem = 0;
            state = 8;
            return;
        }
        if (mainMenuItem == 2) {
            // State 0 leaves the run loop and paint idle while the MenuList is current;
            // returnToMenu brings the canvas back.
            state = 0;
            createMenu();
            Display.getDisplay(MainMidlet.instance).setCurrent(gameMenu);
            gameMenu.start();
            Thread.yield();
            return;
        }
        if (mainMenuItem == 5) {
            state = 0;
            MainMidlet.exit();
        }
    }

    /**
     * Pages the text panel one page per press, kept within 0 to pageCount - 1. A null panel is
     * ignored, and paging down on the last page does nothing.
     */
    private void scrollTextPanel() {
        if (textPanel == null) {
            return;
        }
        if (downPressed) {
            if (textPanel.page < textPanel.pageCount - 1) {
                textPanel.page += 1;
                resetAndRepaint();
                return;
            }
        }
        else if ((upPressed) && (textPanel.page > 0)) {
            textPanel.page -= 1;
            resetAndRepaint();
        }
    }

    /**
     * Second key handler. It moves through and acts in the main menu (4), the overwrite question
     * (23), the instructions (11) and the options (8, 20).
     */
    private void handleMenuNav(int keyCode) {
      updateKeyFlags(keyCode);
      switch (state) {
        default:
          break;
        case 4:
          if (leftPressed)
          {
            // Starts the arrow bounce: six calls of updateScrollAnim during which the pressed
            // side's arrow is pushed outward.
            scrollLeftFrames = 6;
            scrollOffset = 0;

            // Item 0 is reachable only with a save. Without one the lowest item is 1, and left
            // from 1 wraps to mainMenuCount - 1, which is 5 once initGame has raised the count to
            // 6.
            if (mainMenuItem > (hasSave ? 0 : 1)) {
              mainMenuItem -= 1;
            } else {
              mainMenuItem = (mainMenuCount - 1);
            }
            resetAndRepaint();
          }
          else if (rightPressed)
          {
            scrollRightFrames = 6;
            scrollOffset = 0;

            if (mainMenuItem < mainMenuCount - 1) {
              mainMenuItem += 1;
            } else {
              // Wrapping right goes back to 0, or to 1 when there is no save.
              mainMenuItem = (hasSave ? 0 : 1);
            }
            resetAndRepaint();
          }
          else if (selectPressed) {
            activateMenuItem();

            // activateMenuItem sets state 0 when it hands the display to the MenuList or exits,
            // and then the handler returns without a repaint.
            if (state == 0) {
              return;
            }
            resetAndRepaint();
          }
          break;
        case 23:
          // The -6 key starts a new game, which deletes store B. The -7 key closes the question
          // and shows the menu again.
          if (softLeftPressed) {
            textPanel.release();
            textPanel = null;
            System.gc();

            newGame();
          } else if (softRightPressed) {
            textPanel.release();
            textPanel = null;
            System.gc();

            state = 4;
            repaint();
          }
          break;
        case 11:
          scrollTextPanel();

          // Only select or the -6 key closes the instructions; other keys just page.
          if ((!selectPressed) && (!softLeftPressed)) {
            return;
          }
          textPanel.release();
          textPanel = null;
          System.gc();

          // showMainMenu selects item 0 or 1, so the cursor is put back on the instructions item
          // afterwards.
          showMainMenu();
          mainMenuItem = 4;
          resetAndRepaint();
          break;
        case 8:
        case 20:
          // Select on item 3 saves the settings to store A and returns to the menu. It is tested
          // first, so that select does not also change a value.
          if ((selectPressed) && (optionsItem == 3)) {
            saveSettings();
            state = 4;
            settings.playMenuMusic();

            resetAndRepaint();
            return;
          }
          if (leftPressed)
          {
            scrollLeftFrames = 6;
            scrollOffset = 0;

            if (optionsItem > 0) {
              optionsItem -= 1;
            } else {
              optionsItem = 3;
            }
            resetAndRepaint();
          }

          if (rightPressed)
          {
            scrollRightFrames = 6;
            scrollOffset = 0;

            if (optionsItem < 3) {
              optionsItem += 1;
            } else {
              optionsItem = 0;
            }

            resetAndRepaint();
          }
          // Up or select steps a volume through 0, 30, 70, 100 and back to 0, where 0 also
          // switches that channel off. A volume outside these four values is left unchanged. Item
          // 2 toggles vibration and calls vibrate(200) when it turns on.
          if ((upPressed) || (selectPressed)) {
            if (optionsItem == 0)
            {
              if (GameSettings.soundVolume == 0) {
                GameSettings.soundVolume = 30;
                GameSettings.soundOn = true;
              }
              else if (GameSettings.soundVolume == 30) {
                GameSettings.soundVolume = 70;
              }
              else if (GameSettings.soundVolume == 70) {
                GameSettings.soundVolume = 100;
              }
              else if (GameSettings.soundVolume == 100) {
                GameSettings.soundVolume = 0;
                GameSettings.soundOn = false;
              }

              GameSettings.setSoundVolume(GameSettings.soundVolume);
            }
            if (optionsItem == 1) {
              if (GameSettings.musicVolume == 0) {
                GameSettings.musicVolume = 30;
                GameSettings.musicOn = true;
              }
              else if (GameSettings.musicVolume == 30) {
                GameSettings.musicVolume = 70;
              }
              else if (GameSettings.musicVolume == 70) {
                GameSettings.musicVolume = 100;
              }
              else if (GameSettings.musicVolume == 100) {
                GameSettings.musicVolume = 0;
                GameSettings.musicOn = false;
              }

              settings.applyMusicVolume();
            }
            if (optionsItem == 2) {
              GameSettings.vibrationOn = (!GameSettings.vibrationOn);
              if (GameSettings.vibrationOn) {
                GameSettings.vibrate(200);
              }
            }
            resetAndRepaint();
          }

          // Down walks the volumes the other way (100, 70, 30, 0, then back to 100) and toggles
          // vibration without the buzz.
          if (downPressed) {
            if (optionsItem == 0)
            {
              if (GameSettings.soundVolume == 100) {
                GameSettings.soundVolume = 70;
              }
              else if (GameSettings.soundVolume == 70) {
                GameSettings.soundVolume = 30;
              }
              else if (GameSettings.soundVolume == 30) {
                GameSettings.soundVolume = 0;
                GameSettings.soundOn = false;
              }
              else if (GameSettings.soundVolume == 0) {
                GameSettings.soundVolume = 100;
                GameSettings.soundOn = true;
              }

              GameSettings.setSoundVolume(GameSettings.soundVolume);
            }

            if (optionsItem == 1)
            {
              if (GameSettings.musicVolume == 100) {
                GameSettings.musicVolume = 70;
              }
              else if (GameSettings.musicVolume == 70) {
                GameSettings.musicVolume = 30;
              }
              else if (GameSettings.musicVolume == 30) {
                GameSettings.musicVolume = 0;
                GameSettings.musicOn = false;
              }
              else if (GameSettings.musicVolume == 0) {
                GameSettings.musicVolume = 100;
                GameSettings.musicOn = true;
              }

              settings.applyMusicVolume();
            }

            if (optionsItem == 2) {
              GameSettings.vibrationOn = (!GameSettings.vibrationOn);
            }
            resetAndRepaint();
            break;
          }
          // Reached when down was not pressed, and ends the options case.
          return;
      }
    }

    /**
     * Removes from keyState the bits the released key sets. Key 9 drops down and right (~96), 3
     * drops right and up, 7 drops down and left, 1 drops up and left, and single keys drop their
     * own bit, even if another held key also set it. Then keyHeld goes false and the flags are
     * recomputed, which turns them all off.
     */
    public final void keyReleased(int keyCode)
    {
      gameAction = 9999;
      if ((Math.abs(keyCode) != Math.abs(-6)) &&
        (Math.abs(keyCode) != Math.abs(-7))) {
        gameAction = getGameAction(keyCode);
      }
      if (keyCode == 57) {
        keyState &= -97;
      }
      else if (keyCode == 51) {
        keyState &= -35;
      }
      else if (keyCode == 55) {
        keyState &= -69;
      }
      else if (keyCode == 49) {
        keyState &= -7;
      }
      else if ((keyCode == 56) || (gameAction == 6)) {
        keyState &= -65;
      }
      else if ((keyCode == 50) || (gameAction == 1)) {
        keyState &= -3;
      }
      else if ((keyCode == 52) || (gameAction == 2)) {
        keyState &= -5;
      }
      else if ((keyCode == 54) || (gameAction == 5)) {
        keyState &= -33;
      }
      else if ((keyCode == 53) || (gameAction == 8)) {
        keyState &= -257;
      }
        keyHeld = false;
        releaseKey(keyCode);
    }

    /**
     * Draws the intro screens, painted last so they cover everything else: the slide (1), the
     * shake (2), the sound prompt (21), the fade (3) and the loading screen (18).
     */
    private void paintState(Graphics g) {
        switch (state) {
            case 1:
                g.setColor(0x0);
                g.fillRect(0, 0, 208, 208);

                // Fixed point: (progress << 16) / (progressMax << 8) is the ratio in 1/256 steps,
                // and times 35328 then >> 16 gives the ratio times 138. With progress 10 of 20:
                // 655360 / 5120 = 128, and 128 × 35328 >> 16 = 69.
                int slideOffset = (progress << 8 << 8) / (progressMax << 8) * 35328 >> 8 >> 8;

                g.drawImage(introImage, 104, 104 - slideOffset, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                g.setColor(0x0);
                g.fillRect(0, 0, 208, 208);

                int x = 0;
                int y = 0;
                if (progress > 0) {
                    // While progress is above 0, the image is jittered by offsets from
                    // ResourceLoader.random(4); at 0 it stands still.
                    x = ResourceLoader.random(4);
                    y = ResourceLoader.random(4);
                }

                g.drawImage(introImage, 104 + x, 104 + y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 21:
                g.setColor(0x0);
                g.fillRect(0, 0, 208, 208);

                g.setColor(15963649);
                TextRenderer.drawCentered(TextRenderer.label("16"), (208 - TextRenderer.lineHeight) / 2, g);

                paintCornerLeft(g);
                paintCornerRight(g);
                break;
            case 3:
                g.drawImage(introImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);

                // The same ratio scaled to 255. For example, progress 2 of 5 gives 131072 / 1280 =
                // 102, and 102 × 65280 >> 16 = 101.
                int alpha = (progress << 8 << 8) / (progressMax << 8) * 65280 >> 8 >> 8;

                // A new tinted copy of the background is built on every fade paint.
                fadeImage = tintImage(SpriteCache.backgroundImage, alpha);

                g.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 18:
                clearBackground(g);
                g.drawImage(SpriteCache.loadingIcon, 205, 205, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    /**
     * Draws the menu screens: options (8), main menu (4), instructions (11) and the overwrite
     * question (23).
     */
    private void paintOverlay(Graphics g) {
        switch (state) {
            case 8:
                clearBackground(g);
                paintOptionsMenu(g);
                break;
            case 4:
                clearBackground(g);
                paintMenuPanel(g);
                break;
            case 11:
                clearBackground(g);
                paintTextPanelLayer(g);
                break;
            case 23:
                clearBackground(g);

                textPanel.paint(g);

                g.setClip(0, 0, 208, 208);
                // The question's two answer banners show only while elapsedTicks is at most 500.
                if (elapsedTicks <= 500) {
                    paintTopBanner(g, TextRenderer.text("17"));
                    paintBottomBanner(g, TextRenderer.text("18"));
                }
                break;
        }
    }

    /**
     * Draws a 92 px bar in the bottom-left corner, its top at 208 minus the bar sprite height,
     * with the text centred inside it.
     */
    private void paintTopBanner(Graphics g, String text) {
        int x = 0;
        int y = SpriteCache.sprites[209].getHeight();
        int oy = 208 - y;

        drawMenuBar(g, x, oy, 92);

        int width = TextRenderer.stringWidth(text);

        g.setColor(16763392);
        TextRenderer.drawString(text, x + (92 - width) / 2, oy + (y - TextRenderer.lineHeight) / 2, g);
    }

    /**
     * The same bar in the bottom-right corner. Its left edge is 208 - 92 = 116 because x is 0, and
     * text starting at 208 - (92 + width) / 2 is centred on 162; for example, width 40 starts at
     * 142.
     */
    private void paintBottomBanner(Graphics g, String text) {
        int x = 0;
        int y = SpriteCache.sprites[209].getHeight();
        int oy = 208 - y;

        drawMenuBar(g, 208 - 4 * x - 92, oy, 92);

        int width = TextRenderer.stringWidth(text);

        g.setColor(16763392);
        TextRenderer.drawString(text, 208 - (92 + width) / 2, oy + (y - TextRenderer.lineHeight) / 2, g);
    }

    /**
     * Draws a panel flush with the right screen edge. The body between the caps gets a fill, an
     * outline and two black side lines, then the top cap (frame 0) and bottom cap (frame 1) are
     * drawn. Heights below two caps are raised to two caps, so the body height is never negative.
     */
    private static void drawPanelFrame(Graphics g, int y, int height) {
        g.setClip(0, 0, 208, 208);

        if (height < 2 * SpriteCache.panelCapHeight) {
            height = 2 * SpriteCache.panelCapHeight;
        }

        int x = 208 - SpriteCache.panelFrameWidth;

        g.setColor(15982542);
        g.fillRect(x + 5, y + SpriteCache.panelCapHeight, SpriteCache.panelFrameWidth - 8, height - 2 * SpriteCache.panelCapHeight);

        g.setColor(11574154);
        g.drawRect(x + 4, y + SpriteCache.panelCapHeight - 1, SpriteCache.panelFrameWidth - 8, height - 2 * SpriteCache.panelCapHeight + 1);

        g.setColor(0x0);
        g.fillRect(x + 3, y + SpriteCache.panelCapHeight, 1, height - 2 * SpriteCache.panelCapHeight);
        g.fillRect(x + 3 + SpriteCache.panelFrameWidth - 8 + 2, y + SpriteCache.panelCapHeight, 1, height - 2 * SpriteCache.panelCapHeight);

        SpriteCache.panelCapSprite.setFrame(0);
        SpriteCache.panelCapSprite.setPosition(x, y);
        SpriteCache.panelCapSprite.paint(g);
        SpriteCache.panelCapSprite.setFrame(1);
        SpriteCache.panelCapSprite.setPosition(x, y + height - SpriteCache.panelCapHeight);
        SpriteCache.panelCapSprite.paint(g);
    }

    /**
     * Stores the panel height and its vertically centred top. It then draws the frame and clips to
     * the inside with a 6 px margin, so the caller's text stays within it. After 500 ticks the
     * frame closes toward its middle by dy = h × ((elapsedTicks - 500) / 10) / 50; 750 ticks gives
     * dy = h / 2. From 1000 ticks nothing is drawn, and the clip stays the full screen.
     */
    public final void paintTextPanel(Graphics g, int h)
    {
      panelHeight = h;
      panelOffset = ((208 - panelHeight) / 2);
      g.setClip(0, 0, 208, 208);

      // the panel shrinks once the ticks pass 500
      int dy = 0;
      if (elapsedTicks > 500) {
        dy = ((elapsedTicks - 500) / 10 << 8 << 8) / 12800 * (h << 8) >> 8 >> 8;
      }

      if (elapsedTicks < 1000)
      {
        drawPanelFrame(g, panelOffset + dy / 2, panelHeight - dy);

        g.setClip(panelX + 6, panelOffset + 6, panelWidth - 12, panelHeight - dy - 12);
      }
    }

    /**
     * Counts both bounces down by one per call and returns without moving scrollOffset once both
     * counters are 0. After a press zeroes scrollOffset, six calls give 1, 2, 3, -3, -2, -1. The
     * counter has hit 0 by the sixth call, so drawArrows shows only the first five offsets.
     */
    private static void updateScrollAnim()
      {
        if ((scrollLeftFrames == 0) && (scrollRightFrames == 0)) {
          return;
        }
        if (scrollLeftFrames > 0) {
          scrollLeftFrames -= 1;
        }
        if (scrollRightFrames > 0) {
          scrollRightFrames -= 1;
        }
        // scrollOffset runs 1, 2, 3, -3, -2 ... so its absolute value bounces between 0 and 3. The
        // menu paints call this once before drawArrows, so it steps once per frame.
        if (scrollOffset < 3) {
          scrollOffset += 1;
        } else {
          scrollOffset = -3;
        }
      }

    /**
     * Frames 0 and 1 of labelSprite are the two bottom-corner labels, drawn flush with the corners
     * by this method and the next.
     */
    private static void paintCornerRight(Graphics g) {
        SpriteCache.labelSprite.setFrame(1);
        SpriteCache.labelSprite.setPosition(208 - SpriteCache.labelWidth, 208 - SpriteCache.labelHeight);
        SpriteCache.labelSprite.paint(g);
    }

    private static void paintCornerLeft(Graphics g) {
        SpriteCache.labelSprite.setFrame(0);
        SpriteCache.labelSprite.setPosition(0, 208 - SpriteCache.labelHeight);
        SpriteCache.labelSprite.paint(g);
    }

    /**
     * Draws a bar w wide at x, y. The end caps come from sprite 209 (frame 0 left, frame 1 right),
     * and the space between them is filled with a black band, a 3 px band and a 17 px band. When w
     * is under twice the cap width, the fills get no width and only the caps show.
     */
    private static void drawMenuBar(Graphics g, int x, int y, int w) {
        int bx = 0;
        int capWidth = 0;
        int h;

        Sprite sprite = SpriteCache.sprites[209];

        capWidth = sprite.getWidth();
        h = sprite.getHeight();

        g.setColor(0x0);
        g.fillRect(x + capWidth, y + 1, w - 2 * capWidth, h - 2);

        g.setColor(7548175);
        g.fillRect(x + capWidth, y + 3, w - 2 * capWidth, 3);

        g.setColor(3214592);

        g.fillRect(x + capWidth, y + 6, w - 2 * capWidth, 17);

        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(g);
        sprite.setFrame(1);
        sprite.setPosition(bx + (x + w) - capWidth, y);
        sprite.paint(g);
    }

    /**
     * Resets the clip to the whole screen, fills it black and, if loaded, draws the background
     * anchored at its top-right, so a narrower image leaves black at the left.
     */
    private static void clearBackground(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x0);
        g.fillRect(0, 0, 208, 208);

        if (SpriteCache.backgroundImage != null) {
            g.drawImage(SpriteCache.backgroundImage, 208, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws arrow sprite 210 at x from the left edge, and mirrored (transform 2 is
     * Sprite.TRANS_MIRROR) at x from the right edge. Each is pushed outward by |scrollOffset|
     * while its side's bounce counter is above 0.
     */
    private static void drawArrows(Graphics g, int x, int arrowY) {
        int leftOffset = 0;
        if (scrollLeftFrames > 0) {
            leftOffset = Math.abs(scrollOffset);
        }

        Sprite sprite = SpriteCache.sprites[210];

        sprite.setTransform(0);
        sprite.setPosition(x - leftOffset, arrowY);
        sprite.paint(g);

        int rightOffset = 0;
        if (scrollRightFrames > 0) {
            rightOffset = Math.abs(scrollOffset);
        }

        sprite.setTransform(2);
        sprite.setPosition(208 - x - sprite.getWidth() + rightOffset, arrowY);
        sprite.paint(g);
    }

    /**
     * Draws the bar inset by the cap width from the sides and bottom. Only in states 4 and 8 does
     * it then step the bounce, draw the arrows and show menuIconSprite at the frame equal to
     * mainMenuItem, centred in the bar.
     */
    private void paintMenuPanel(Graphics g) {
        Sprite sprite = null;

        sprite = SpriteCache.sprites[209];

        int x = sprite.getWidth();
        int h = sprite.getHeight();
        // Puts the bar one cap width above the bottom edge: 208 - capWidth - barHeight.
        int y = (208 - x) - h;

        g.setClip(0, 0, 208, 208);
        drawMenuBar(g, x, y, 208 - 2 * x);

        switch (state) {
            default:
                return;
            case 4:
                updateScrollAnim();
                break;
            case 8:
                updateScrollAnim();
        }

        drawArrows(g, x + x, y + (h - SpriteCache.sprites[210].getHeight()) / 2);

        int iconY = 208 - x - h + (h - SpriteCache.menuIconHeight) / 2;

        Sprite icon = SpriteCache.menuIconSprite;

        icon.setFrame(mainMenuItem);
        icon.setPosition((208 - SpriteCache.menuIconWidth) / 2, iconY);
        icon.paint(g);
    }

    /**
     * Paints the text panel only when textPanelShown is set. A paint exception is printed and
     * swallowed so the frame still finishes, and the clip is then reset for later drawing.
     */
    private void paintTextPanelLayer(Graphics g)
    {
      try {
        if (textPanelShown) {
          textPanel.paint(g);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      g.setClip(0, 0, 208, 208);
    }

    /**
     * Draws the options bar like the main menu, with one item at a time between the arrows. Items
     * 0 to 2 show a label frame (2, 3 or 4) beside a level bar; item 3 shows frame 6 of
     * menuIconSprite.
     */
    private void paintOptionsMenu(Graphics g) {
        g.setClip(0, 0, 208, 208);

        Sprite sprite = SpriteCache.sprites[209];

        int x = sprite.getWidth();
        int h = sprite.getHeight();
        int y = (208 - x) - h;

        int iconY = 208 - x - h + (h - SpriteCache.menuIconHeight) / 2;
        int labelY = 208 - x - h + (h - SpriteCache.labelHeight) / 2;

        g.setClip(0, 0, 208, 208);
        drawMenuBar(g, x, y, 208 - 2 * x);

        updateScrollAnim();

        drawArrows(g, x * 2, y + (h - SpriteCache.sprites[210].getHeight()) / 2);

        g.setColor(61440);

        // The label, a 2 px gap and the level bar are centred as one group. For example, a 40 px
        // label and a 60 px bar make a 102 px group starting at x 53.
        int blockW = SpriteCache.labelWidth + 2;
        int groupW = SpriteCache.levelBarWidth + blockW;
        int groupX = (208 - groupW) / 2;

        if (optionsItem == 0) {
            SpriteCache.labelSprite.setFrame(2);
            SpriteCache.labelSprite.setPosition(groupX, labelY);
            SpriteCache.labelSprite.paint(g);

            // Bar frames 1 to 4 show volumes 0, 30, 70 and 100. Any other value leaves the frame
            // from the last draw.
            if (GameSettings.soundVolume == 0) {
                SpriteCache.levelBarSprite.setFrame(1);
            }
            if (GameSettings.soundVolume == 30) {
                SpriteCache.levelBarSprite.setFrame(2);
            }
            if (GameSettings.soundVolume == 70) {
                SpriteCache.levelBarSprite.setFrame(3);
            }
            if (GameSettings.soundVolume == 100) {
                SpriteCache.levelBarSprite.setFrame(4);
            }

            SpriteCache.levelBarSprite.setPosition(groupX + blockW, iconY);
            SpriteCache.levelBarSprite.paint(g);
        }

        if (optionsItem == 1) {
            SpriteCache.labelSprite.setFrame(3);
            SpriteCache.labelSprite.setPosition(groupX, labelY);
            SpriteCache.labelSprite.paint(g);

            if (GameSettings.musicVolume == 0) {
                SpriteCache.levelBarSprite.setFrame(1);
            }
            if (GameSettings.musicVolume == 30) {
                SpriteCache.levelBarSprite.setFrame(2);
            }
            if (GameSettings.musicVolume == 70) {
                SpriteCache.levelBarSprite.setFrame(3);
            }
            if (GameSettings.musicVolume == 100) {
                SpriteCache.levelBarSprite.setFrame(4);
            }

            SpriteCache.levelBarSprite.setPosition(groupX + blockW, iconY);
            SpriteCache.levelBarSprite.paint(g);
        }

        if (optionsItem == 2) {
            SpriteCache.labelSprite.setFrame(4);
            SpriteCache.labelSprite.setPosition(groupX, labelY);
            SpriteCache.labelSprite.paint(g);

            // Vibration uses frame 0 when on, and frame 1 (the same frame as a zero volume) when
            // off.
            if (GameSettings.vibrationOn) {
                SpriteCache.levelBarSprite.setFrame(0);
            } else {
                SpriteCache.levelBarSprite.setFrame(1);
            }

            SpriteCache.levelBarSprite.setPosition(groupX + blockW, iconY);
            SpriteCache.levelBarSprite.paint(g);
        }

        if (optionsItem == 3) {
            SpriteCache.menuIconSprite.setFrame(6);
            SpriteCache.menuIconSprite.setPosition((208 - SpriteCache.menuIconWidth) / 2, iconY);
            SpriteCache.menuIconSprite.paint(g);
        }
    }

    /**
     * Draws the game screens first in paint: play (6); the map with story text or a title bar
     * (15); play with the stats panel (7); the map while loading (13); the closing text (16); and
     * the ending animation (17).
     */
    private void paintByState(Graphics g) {
        switch (state) {
            case 6:
                paintGameWorld(g);
                break;
            case 15:
                paintBubbles(g);
                if (textPanelShown)
                    textPanel.paint(g);
                else {
                    paintTitleBar(g, TextRenderer.text("41"));
                }
                break;
            case 7:
                paintGameWorld(g);
                paintLevelStats(g);
                break;
            case 13:
                paintBubbles(g);
                if (textPanelShown) {
                    textPanel.paint(g);
                }

                g.drawImage(SpriteCache.loadingIcon, 205, 205, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 16:
                paintTransition(g);
                break;
            case 17:
                paintIntroSpin(g);
        }
    }

    /**
     * Tests whether a box overlaps the 208 by 208 view at cameraX, cameraY. Touching edges count
     * as visible; for example, x = cameraX + 208 passes. In state 22 everything counts as on
     * screen.
     */
    public static final boolean isOnScreen(int x, int y, int w, int h) {
        if (state == 22) {
            return true;
        }
        if (x > game.cameraX + 208) {
            return false;
        }
        if (x + w < game.cameraX) {
            return false;
        }
        if (y > game.cameraY + 208) {
            return false;
        }
        if (y + h < game.cameraY) {
            return false;
        }
        return true;
    }

    /**
     * Draws the status strip: its fill with three 1 px lines along the bottom, the corner pieces,
     * the lives icon and count, the health bar, an optional air bar, a power-up icon row and the
     * score at the right.
     */
    private static void paintHud(Graphics g) {
        int x = 0;
        int y = 0;

        y = SpriteCache.hudHeight;

        g.setClip(0, 0, 208, 208);

        g.setColor(15973731);
        g.fillRect(0, 0, 208, y);

        g.setColor(5647105);
        g.fillRect(0, y - 3, 208, 1);

        g.setColor(16573849);
        g.fillRect(0, y - 2, 208, 1);

        g.setColor(0x0);
        g.fillRect(0, y - 1, 208, 1);

        SpriteCache.hudCornerSprite.setFrame(0);
        SpriteCache.hudCornerSprite.setPosition(0, 0);
        SpriteCache.hudCornerSprite.paint(g);

        SpriteCache.hudCornerSprite.setFrame(1);
        SpriteCache.hudCornerSprite.setPosition(208 - SpriteCache.hudCornerWidth, 0);
        SpriteCache.hudCornerSprite.paint(g);

        g.drawImage(SpriteCache.images[212], 6, 0, Graphics.TOP | Graphics.LEFT);

        x = 7 + SpriteCache.livesIconWidth;

        textBuffer.setLength(0);
        textBuffer.append("x");
        textBuffer.append(game.player.lives);
        TextRenderer.drawDigits(textBuffer.toString(), x, 3, g);

        // Leaves room for two digit glyphs (the x and a one-digit count) plus 1 px.
        int w = 2 * SpriteCache.digitWidth + 1;
        x += w;

        g.setClip(0, 0, 208, 208);

        y = 2;
        int h = 6;

        // with no second bar the health bar is drawn taller
        if (game.player.air == -1) {
            y += 2;
            h += 2;
        }

        // Fixed point health / 20 × 50, since 5120 is 20 << 8 and 12800 is 50 << 8. Health 20
        // fills the 50 px bar, and 10 gives 25 px.
        w = (game.player.health << 8 << 8) / 5120 * 12800 >> 8 >> 8;

        g.setColor(0x0);
        g.fillRect(x + 1, y, 50, h);
        g.fillRect(x, y + 1, 52, h - 2);
        g.setColor(3425588);
        g.fillRect(x + 1, y + 1, 50, h - 2);
        g.setColor(10129017);
        // The highlight line is 2 px on the taller single bar and 1 px otherwise.
        g.fillRect(x + 1, y + 2, 50, h > 6 ? 2 : 1);
        g.setColor(13576752);
        g.fillRect(x + 1, y + 1, w, h - 2);
        g.setColor(15978929);
        g.fillRect(x + 1, y + 2, w, h > 6 ? 2 : 1);

        if (game.player.air != -1) {
            // Air uses the same scaling with 10 as full: air 10 gives 50 px, and 5 gives 25.
            w = (game.player.air << 8 << 8) / 2560 * 12800 >> 8 >> 8;

            y = 9;
            g.setColor(0x0);
            g.fillRect(x + 1, y, 50, 6);
            g.fillRect(x, y + 1, 52, 4);
            g.setColor(3425588);
            g.fillRect(x + 1, y + 1, 50, 4);
            g.setColor(10129017);
            g.fillRect(x + 1, y + 2, 50, 1);
            g.setColor(2970562);
            g.fillRect(x + 1, y + 1, w, 4);
            g.setColor(14607333);
            g.fillRect(x + 1, y + 2, w, 1);
        }

        int i = 0;
        // Icons start 54 px after the bar start, past its 52 px black outline.
        x += 54;
        int iconY = 2;
        while (i < 4) {
            // Power-ups 0 to 3 use images 140 to 143. Only those with value 1 take a 6 px step, so
            // the row closes up around missing ones.
            if (game.player.powerUps[i] == 1) {
                g.drawImage(SpriteCache.images[140 + i], x, iconY,
                        Graphics.TOP | Graphics.LEFT);
                x += 6;
            }
            i++;
        }

        textBuffer.setLength(0);
        textBuffer.append(game.player.score);

        // Right-aligns the score with a 4 px margin. For example, five digits 6 px wide start at
        // 208 - 34 = 174.
        x = 208 - (textBuffer.length() * SpriteCache.digitWidth + 4);

        TextRenderer.drawDigits(textBuffer.toString(), x, 3, g);
    }

    /**
     * Paints play back to front: the tile map shifted by the camera, the background layer,
     * checkpoints, actors, pickups, effects, the player, objects, particles and the foreground,
     * then messages, the HUD and any text panel. The clip starts at game.viewTop. The HUD is
     * repainted only when hudDirty is set, and the flag is then cleared.
     */
    private void paintGameWorld(Graphics g) {
        Level.tileMap.offsetX = (-game.cameraX);
        Level.tileMap.offsetY = (-game.cameraY);

        g.setClip(0, game.viewTop, 208, 208);

        Level.tileMap.paint(g);
        game.paintBackground(g);

        game.checkpoints.paint(g);
        game.actors.paint(g);
        game.pickups.paint(g);
        game.effects.paint(g);
        game.player.paint(g);
        game.paintObjects(g);

        game.paintParticles(g);
        game.paintForeground(g);

        g.setClip(0, game.viewTop, 208, 208);
        game.paintMessages(g);

        if (game.hudDirty) {
            paintHud(g);
            game.hudDirty = false;
        }

        if (textPanelShown)
            textPanel.paint(g);
    }

    /**
     * Draws the stats panel over play, driven by game.statsTimer, which each call lowers by 35 and
     * clamps at 0. Above 500 the panel is opening. From 500 down to 0 the five lines appear one at
     * a time, and the line being revealed blinks. At 0 a button sprite shows at the bottom of the
     * panel.
     */
    private void paintLevelStats(Graphics g) {
        g.setClip(0, 0, 208, 208);

        game.paintParticles(g);

        int baseY = SpriteCache.panelCapHeight;
        int height = 208 - 2 * baseY;

        int dy = 0;
        int x = 20;
        int y = baseY + 5 + SpriteCache.panelCapHeight;

        if (game.statsTimer > 500) {
            // The same closing as paintTextPanel: dy = height × ((statsTimer - 500) / 10) / 50. At
            // 750 the frame is half height, and from 1000 up only its two caps show.
            dy = ((game.statsTimer - 500) / 10 << 8 << 8) / 12800 * (height << 8) >> 8 >> 8;
        }

        drawPanelFrame(g, baseY + dy / 2, height - dy);

        if (dy == 0) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            int lineHeight = g.getFont().getHeight() + 1;

            g.setColor(15653834);

            int textY = y;

            // Works out to statsTimer / 5; for example, 1000 gives 200. anim % 20 above 10 picks
            // the bright colour, which makes the current line blink.
            int anim = 25600 * ((game.statsTimer / 10 << 8 << 8) / 12800) >> 8 >> 8;

            // the lines appear one by one while the timer runs down
            int statCount = 5 - (1280 * ((game.statsTimer << 8 << 8) / 128000) >> 8 >> 8);

            // The x where two digits right-aligned at 188 would start; the sparkle effect is
            // spawned there.
            int valueX = 188 - g.getFont().stringWidth("00");

            // statCount is 5 - statsTimer / 100 in fixed point: 500 gives 0 lines, 300 gives 5 - 2
            // = 3 lines, and 0 gives all 5. Line n blinks while statCount equals n.
            if (statCount > 0) {
                g.setColor(5261894);
                if (statCount == 1) {
                    if (anim % 20 > 10) {
                        g.setColor(12755590);
                    }
                }

                g.setClip(x, 0, 208 - 2 * x, 208);

                TextRenderer.drawLine(TextRenderer.text("19"), textY, g);

                textBuffer.setLength(0);
                textBuffer.append(game.player.itemsCollected);
                textBuffer.append("/");
                textBuffer.append(game.player.itemsTotal);
                g.drawString(textBuffer.toString(), 188, textY, Graphics.TOP | Graphics.RIGHT);

                // The effect is spawned on every paint while this line is being revealed and its
                // count is complete. This first line has no > 0 test, so 0 of 0 also counts as
                // complete.
                if ((statCount == 1) && (game.player.itemsCollected == game.player.itemsTotal)) {
                    game.spawnEffect(valueX, textY - lineHeight / 2, 15983453, 20,
                            SpriteCache.sprites[205], true);
                }

                textY += lineHeight;
            }
            if (statCount > 1) {
                g.setColor(5261894);
                if (statCount == 2) {
                    if (anim % 20 > 10) {
                        g.setColor(12755590);
                    }
                }

                TextRenderer.drawLine(TextRenderer.text("20"), textY, g);

                textBuffer.setLength(0);
                textBuffer.append(game.player.bonusCollected);
                textBuffer.append("/");
                textBuffer.append(game.player.bonusTotal);
                g.drawString(textBuffer.toString(), 188, textY, Graphics.TOP | Graphics.RIGHT);

                if ((statCount == 2) && (game.player.bonusCollected > 0) && (game.player.bonusCollected == game.player.bonusTotal)) {
                    game.spawnEffect(valueX, textY - lineHeight / 2, 15983453, 20,
                            SpriteCache.sprites[205], true);
                }

                textY += lineHeight;
            }
            if (statCount > 2) {
                g.setColor(5261894);
                if (statCount == 3) {
                    if (anim % 20 > 10) {
                        g.setColor(12755590);
                    }
                }

                TextRenderer.drawLine(TextRenderer.text("22"), textY, g);

                textBuffer.setLength(0);
                textBuffer.append(game.player.targetsHit);
                textBuffer.append("/");
                textBuffer.append(game.player.targetsTotal);
                g.drawString(textBuffer.toString(), 188, textY, Graphics.TOP | Graphics.RIGHT);

                if ((statCount == 3) && (game.player.targetsHit > 0) && (game.player.targetsHit == game.player.targetsTotal)) {
                    game.spawnEffect(valueX, textY - lineHeight / 2, 15983453, 20,
                            SpriteCache.sprites[205], true);
                }

                textY += lineHeight;
            }
            if (statCount > 3) {
                g.setColor(5261894);
                if (statCount == 4) {
                    if (anim % 20 > 10) {
                        g.setColor(12755590);
                    }
                }

                TextRenderer.drawLine(TextRenderer.text("21"), textY, g);

                textBuffer.setLength(0);
                textBuffer.append(game.player.points);
                g.drawString(textBuffer.toString(), 188, textY, Graphics.TOP | Graphics.RIGHT);

                textY += lineHeight;
            }
            if (statCount > 4) {
                g.setColor(5261894);
                if (statCount == 5) {
                    if (anim % 20 > 10) {
                        g.setColor(12755590);
                    }
                }

                TextRenderer.drawLine(TextRenderer.text("23"), textY, g);

                textBuffer.setLength(0);

                // playTime is in milliseconds; for example, 125000 shows as 2:05.
                int sec = game.player.playTime / 1000;
                int min = sec / 60;
                sec %= 60;

                textBuffer.append(min);
                textBuffer.append(":");
                if (sec < 10) {
                    textBuffer.append("0");
                }
                textBuffer.append(sec);

                g.drawString(textBuffer.toString(), 188, textY, Graphics.TOP | Graphics.RIGHT);
            }

            g.setClip(0, 0, 208, 208);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }

        if (game.statsTimer > 0) {
            game.statsTimer -= 35;
        }
        if (game.statsTimer < 0) {
            game.statsTimer = 0;
        }
        if (game.statsTimer == 0) {
            // Once the timer is 0, button frame 8 is drawn at the bottom of the full-height panel.
            SpriteCache.buttonSprite.setFrame(8);
            SpriteCache.buttonSprite.setPosition((208 - SpriteCache.buttonWidth) / 2, (208 - height) / 2 + height - SpriteCache.buttonHeight);
            SpriteCache.buttonSprite.paint(g);
        }

        g.setClip(0, 0, 208, 208);

        game.paintEffects(g, true);
    }

    /**
     * Fills the screen with the level's background colour and paints the text panel if shown,
     * printing and ignoring any paint exception.
     */
    private static void paintTransition(Graphics g) {
        g.setColor(game.backgroundColor);
        g.fillRect(0, 0, 208, 208);

        try {
            if (textPanelShown)
                textPanel.paint(g);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the angle, then draws the ending picture, three orbiting copies of a second image
     * and a caption below it. The cos and sin results are multiplied by 30 and shifted right by 8,
     * and the vertical term is halved, so the orbit around (93, 66) is twice as wide as it is
     * tall.
     */
    private void paintIntroSpin(Graphics g) {
        // rotation reaches 360 and is brought back to 0 on the next paint, so it steps by 10
        // between 0 and 360.
        if (rotation < 360) rotation += 10; else {
            rotation -= 360;
        }
        g.setColor(0x0);
        g.fillRect(0, 0, 208, 208);

        int x = 104;
        int y = 104;

        g.drawImage(SpriteCache.endImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);

        // three images circling above the centre
        for (int i = 0; i < 3; i++) {
            x = 93 + (30 * ResourceLoader.cos(rotation + i * 120) >> 8);
            y = 66 + (30 * ResourceLoader.sin(rotation + i * 120) >> 8) / 2;

            g.drawImage(SpriteCache.endOrbitImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.drawImage(SpriteCache.endCaptionImage, 104, 104 + SpriteCache.endImage.getHeight() / 2 + SpriteCache.endCaptionImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Maps a level index above 10 to the marker to highlight: 11 gives 1; 12 to 14 give 2; 15
     * gives 3; 16 and 17 give 6; 18 gives 9; anything else gives 0.
     */
    private static int markerForLevel(int hintId) {
        int frameCount = 0;

        switch (hintId)
        {
        default:
            frameCount = 0;
            break;
        case 11:
            frameCount = 1;
            break;
        case 12:
        case 13:
        case 14:
            frameCount = 2;
            break;
        case 15:
            frameCount = 3;
            break;
        case 16:
        case 17:
            frameCount = 6;
            break;
        case 18:
            frameCount = 9;
        }

        return frameCount;
    }

    /**
     * Draws the map image and the 11 markers from markerX and markerY. Markers up to the current
     * index use frame 1 and later ones frame 0. Drawing runs from the last marker to the first, so
     * lower-numbered markers end up on top.
     */
    private void paintBubbles(Graphics g) {
        g.setColor(8703479);
        g.fillRect(0, 0, 208, 208);

        g.drawImage(SpriteCache.mapImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);

        Sprite sprite = SpriteCache.sprites[211];

        // animFrame cycles from 0 to 8, one step per paint. The current marker is hidden for
        // values 5 to 8, four frames in nine.
        if (animFrame < 8) animFrame += 1; else {
            animFrame = 0;
        }
        for (int i = markerX.length - 1; i >= 0; i--) {
            int index = game.levelIndex;

            if (index > 10) {
                index = markerForLevel(index);
            }
            sprite.setFrame(index >= i ? 1 : 0);
            sprite.setPosition(markerX[i], markerY[i]);

            // the current marker blinks
            if ((index != i) || (animFrame <= 4))
            {
                sprite.paint(g);
            }
        }
    }

    /**
     * Tiles a bar along the bottom from x 116 to the right edge: frame 0 first, then frame 1 until
     * x reaches 208, with the do-while painting at least one tile. The text is centred around x
     * 168. The 7 px added to h lowers it by about 3 px.
     */
    private static void paintTitleBar(Graphics g, String text)
    {
      int x = 116;
      int h = SpriteCache.titleBarHeight;
      int y = 208 - h;

      Sprite sprite = SpriteCache.titleBarSprite;
      sprite.setFrame(0);
      sprite.setPosition(x, y);
      sprite.paint(g);
      sprite.setFrame(1);
      x += SpriteCache.titleBarTileWidth;
      do
      {
        sprite.setPosition(x, y);
        sprite.paint(g);
        x += SpriteCache.titleBarTileWidth;
      } while (x < 208);

      int width = TextRenderer.stringWidth(text);

      g.setColor(5261894);

      h += 7;
      TextRenderer.drawString(text, 208 - (80 + width) / 2, y + (h - TextRenderer.lineHeight) / 2, g);
    }

    /**
     * Raises progress to progressMax one step at a time, painting and servicing each step before
     * the next, so the whole animation finishes inside the caller's call. The do-while takes at
     * least one step, even when progress already equals the maximum.
     */
    private void advanceProgress()
    {
      do
      {
        progress += 1;

        repaint();
        serviceRepaints();
      }
      while (progress < progressMax);
    }

    /**
     * Counts progress down to 0 the same way, with a serviced repaint per step.
     */
    private void retreatProgress()
    {
      do
      {
        progress -= 1;
        repaint();
        serviceRepaints();
      }
      while (progress > 0);
    }

    /**
     * paintReady is false while a paint runs, so a paint starting during another draws nothing.
     * The three passes each switch on state, in the order game screens, menu screens, intro
     * screens, so a later pass covers an earlier one.
     */
    public final void paint(Graphics g) {
        if (!paintReady) {
            return;
        }
        paintReady = false;

        g.setFont(TextRenderer.font);

        paintByState(g);
        paintOverlay(g);
        paintState(g);

        paintReady = true;
    }

    /**
     * Returns a new image with the same RGB and every pixel's alpha set to value, which must be 0
     * to 255 to fit the top byte; for example, 128 turns 0xFF336699 into 0x80336699. The old alpha
     * is discarded, so transparent pixels take the same alpha.
     */
    private static Image tintImage(Image image, int value) {
        int[] arrayOfInt = new int[image.getWidth() * image.getHeight()];

        image.getRGB(arrayOfInt, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int i = arrayOfInt.length;
        // replaces the alpha channel of every pixel
        while (i-- != 0) {
            arrayOfInt[i] = ((arrayOfInt[i] & 0xFFFFFF) + (value << 24));
        }

        return Image.createRGBImage(arrayOfInt, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Defaults: music and sound on at 30, vibration on.
     */
    private static void setDefaultSettings() {
        GameSettings.musicOn = true;
        GameSettings.musicVolume = 30;

        GameSettings.soundOn = true;
        GameSettings.soundVolume = 30;

        GameSettings.vibrationOn = true;
    }

    /**
     * Opens store A, creating it if needed. Only when the store has no records does it add one
     * with the layout musicOn, musicVolume byte, soundOn, soundVolume byte, vibrationOn. Any
     * failure is ignored.
     */
    private static void createSettingsStore() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);

            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                out.writeBoolean(GameSettings.musicOn);
                out.writeByte(GameSettings.musicVolume);

                out.writeBoolean(GameSettings.soundOn);
                out.writeByte(GameSettings.soundVolume);

                out.writeBoolean(GameSettings.vibrationOn);

                settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }

            settingsStore.closeRecordStore();
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Reads the first record of store A in the same field order. If the store is missing or the
     * record is short, the exception is swallowed, the defaults are set again over any fields
     * already read, and the store is created with them.
     */
    private void loadSettings() {
        boolean flag = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);

            RecordEnumeration records = settingsStore.enumerateRecords(null, null, false);

            int i = records.nextRecordId();
            byte[] arrayOfByte = settingsStore.getRecord(i);
            DataInputStream in;
            GameSettings.musicOn = (in = new DataInputStream(new ByteArrayInputStream(arrayOfByte))).readBoolean();
            // Volumes are kept as signed bytes, which hold 0 to 100.
            GameSettings.musicVolume = in.readByte();

            GameSettings.soundOn = in.readBoolean();
            GameSettings.soundVolume = in.readByte();

            GameSettings.vibrationOn = in.readBoolean();

            settingsStore.closeRecordStore();
        }
        catch (Throwable ignore) {
            flag = false;
        }
        if (!flag) {
            setDefaultSettings();

            createSettingsStore();
        }
    }

    /**
     * Overwrites record 1 of store A in the same layout. RMS numbers records from 1, so this is
     * the record createSettingsStore added to the empty store. Failures are ignored.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeBoolean(GameSettings.musicOn);
            out.writeByte(GameSettings.musicVolume);

            out.writeBoolean(GameSettings.soundOn);
            out.writeByte(GameSettings.soundVolume);

            out.writeBoolean(GameSettings.vibrationOn);

            settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);

            settingsStore.closeRecordStore();
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Writes the level index, then the player, actors, pickups, checkpoints and level data, then
     * the input lock and story stage. readGameState reads them in exactly this order, so the two
     * methods must change together.
     */
    private static void writeGameState(DataOutputStream out) throws IOException {
        out.writeByte(game.levelIndex);
        game.player.write(out);
        game.actors.write(out);
        game.pickups.write(out);
        game.checkpoints.write(out);
        game.write(out);
        out.writeBoolean(game.inputLocked);
        out.writeInt(game.storyStage);
    }

    /**
     * Deletes the named store and writes the whole game as its one record, so each save starts
     * from an empty store. Errors are ignored. The finally closes the store again and swallows the
     * exception from the second close.
     */
    public final void saveGame(String name) {
        deleteStore(name);
        try {
            saveStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            writeGameState(out);
            saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);

            saveStore.closeRecordStore();
        }
        catch (Exception ignore) {
        }
        finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                }
                catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Deletes a record store, ignoring the exception when it does not exist.
     */
    public static void deleteStore(String name)
    {
      try
      {
        RecordStore.deleteRecordStore(name);
      }
      catch (Exception ignore) {
      }
    }

    /**
     * Restores a game written by writeGameState. The level is reset and the player placed at a
     * checkpoint before the saved objects are read, so the read data replaces the fresh level. The
     * save counts as a bonus level if the previous or the saved index is above 10. That decides
     * placeAtCheckpoint's first argument and, unless startFromIntro is set, the flag passed to
     * player.read. The method ends in state 15 when startFromIntro is set and in play (6)
     * otherwise.
     */
    private void readGameState(DataInputStream in, int levelNum, boolean startFromIntro) throws IOException {
        boolean wasBonusLevel = game.levelIndex > 10;

        boolean bonusLevel = false;
        game.levelIndex = in.readByte();

        bonusLevel = (wasBonusLevel) || (game.levelIndex > 10);

        placeAtCheckpoint(!bonusLevel, levelNum);

        game.player.read(in, (bonusLevel) && (!startFromIntro), levelNum);
        game.actors.read(in);

        game.pickups.read(in);
        game.checkpoints.read(in);
        game.read(in);

        game.inputLocked = in.readBoolean();
        game.storyStage = in.readInt();

        state = (startFromIntro ? 15 : 6);
    }

    /**
     * Loads the first record of the named store into the current game and returns true; any
     * exception returns false. The finally runs in both cases, closing the store, clearing
     * saveStore and requesting a collection.
     */
    public final boolean loadGame(String name, int levelNum, boolean startFromIntro) {
        try {
            saveStore = RecordStore.openRecordStore(name, false);

            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);

            int i = records.nextRecordId();
            byte[] arrayOfByte = saveStore.getRecord(i);

            readGameState(new DataInputStream(new ByteArrayInputStream(arrayOfByte)), levelNum, startFromIntro);

            saveStore.closeRecordStore();
        }
        catch (Exception ignore) {
            return false;
        }
        finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                }
                catch (Exception ignore) {
                }
            }
            saveStore = null;
            System.gc();
        }

        return true;
    }

    /**
     * Returns true only when the store opens and holds at least one record; a missing store throws
     * and gives false. It uses the shared saveStore field, so it must not overlap a save or a
     * load.
     */
    public static boolean hasStore(String name) {
        boolean found = true;
        try {
            saveStore = RecordStore.openRecordStore(name, false);

            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);

            found = records.numRecords() > 0;

            saveStore.closeRecordStore();
            saveStore = null;
            ResourceLoader.collectGarbage();
        }
        catch (Exception ignore) {
            found = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            }
            catch (Exception ignore) {
            }
        }
        saveStore = null;

        ResourceLoader.collectGarbage();

        return found;
    }

    /**
     * Builds the MenuList sized to whole text rows. For example, a 14 px line height and 10 px
     * caps give 208 - 20 - 20 = 168 px, which is 12 rows. Header and list are inset 10 px on each
     * side, and the list top moves down by twice getMenuRows() plus one font height.
     */
    private void createMenu()
    {
      int optionSpacing = TextRenderer.lineHeight + 2;
      int pw = 208 - (optionSpacing + 4) - 2 * SpriteCache.panelCapHeight;
      int idealRowCount = pw / TextRenderer.lineHeight;
      int h = idealRowCount * TextRenderer.lineHeight;

      int y = SpriteCache.panelCapHeight;
      int x = 5 + panelX;
      int w = panelWidth - 10;
      int actH = h;

      gameMenu = new MenuList("Felix2", this, TextRenderer.font, -6, -7, 1, x, y, w, actH);
      gameMenu.headerX += 10;
      gameMenu.headerTextX += 10;
      gameMenu.headerWidth -= 20;
      gameMenu.listX += 10;
      gameMenu.listTextX += 10;
      gameMenu.listWidth -= 20;

      gameMenu.setListTop(gameMenu.listTop + (getMenuRows() << 1) + TextRenderer.font.getHeight());

      gameMenu.headerColor = 5261894;
      gameMenu.listColor = 5261894;
      gameMenu.entryX = (panelX + 10);
      gameMenu.entryWidth = (panelWidth - 20);
      gameMenu.entryColor = 15653834;
    }

    /**
     * Paints the backdrop and a panel frame from the top, 208 - (lineHeight + 6) - 5 high; for
     * example, 183 px for a 14 px line.
     */
    public final void paintMainMenu(Graphics g)
    {
      clearBackground(g);

      int i = TextRenderer.lineHeight + 2;
      int frameHeight = 208 - (i + 4) - 5;

      drawPanelFrame(g, 0, frameHeight);
    }

    /**
     * Fills the button inside a 1 px outline, leaving the outline colour set for whatever the
     * caller draws next.
     */
    public final void drawButton(Graphics g, int x, int y, int w, int h)
    {
      g.setColor(15653834);
      g.fillRect(x + 2, y + 2, w - 3, h - 3);
      g.setColor(5261894);
      g.drawRect(x + 1, y + 1, w - 2, h - 2);
      g.setColor(5261894);
    }

    public final void drawTopBanner(Graphics g, String text)
    {
      g.setClip(0, 0, 208, 208);
      paintTopBanner(g, text);
    }

    public final void drawBottomBanner(Graphics g, String text)
    {
      paintBottomBanner(g, text);
    }

    /**
     * Fills an item by priority: the flag2 colour first, then the flag1 colour, else the plain
     * colour. It then leaves one text colour set when flag1 is true and another otherwise, for the
     * caller's following drawing.
     */
    public final void drawItem(Graphics g, int x, int y, int w, int h, boolean flag1, boolean flag2)
    {
      if (flag2)
      {
        g.setColor(11376775);
      }
      else if (flag1)
      {
        g.setColor(15653834);
      }
      else
      {
        g.setColor(15982542);
      }

      g.fillRect(x + 2, y + 2, w - 4, h - 4);

      if (flag1)
      {
        g.setColor(16711680);
      }
      else
      {
        g.setColor(5261894);
      }
    }

    /**
     * Returns 3; createMenu uses it to move the list down by 6 px.
     */
    public final int getMenuRows()
    {
      return 3;
    }

    public final int getMenuColumns()
    {
      return 3;
    }

    public final int getItemSpacing()
    {
      return 3;
    }

    /**
     * Maps menu indexes 0 to 12 to label keys. Index 12 falls out of the switch to the last label,
     * and any other index returns null.
     */
    public final String menuLabel(int index)
    {
      switch (index)
      {
      default:
        return null;
      case 0:
        return TextRenderer.label("6");
      case 1:
        return TextRenderer.label("5");
      case 2:
        return TextRenderer.label("7");
      case 3:
        return TextRenderer.label("8");
      case 4:
        return TextRenderer.label("4");
      case 5:
        return TextRenderer.label("9");
      case 6:
        return TextRenderer.label("10");
      case 7:
        return TextRenderer.label("11");
      case 8:
        return TextRenderer.label("12");
      case 9:
        return TextRenderer.label("13");
      case 10:
        return TextRenderer.label("3");
      case 11:
        return TextRenderer.label("14");
      case 12:
      }
      return TextRenderer.label("15");
    }

    /**
     * Called when the MenuList is finished: makes this canvas current again, drops the MenuList
     * and shows the main menu.
     */
    public final void returnToMenu()
    {
      Display.getDisplay(MainMidlet.instance).setCurrent(this);

      gameMenu = null;
      ResourceLoader.collectGarbage();

      mainMenuItem = 2;

      showMainMenu();
    }

    /**
     * super(false) keeps the key callbacks delivered to this canvas. The two marker arrays hold
     * the 11 map positions paintBubbles draws, indexed by level or by markerForLevel's result.
     */
    public MainGameCanvas()
    {
      super(false);

      this.rotation = 0;
      this.markerX = new int[] { 24, 62, 59, 82,
        92, 129, 146, 147,
        161, 149, 151 };

      this.markerY = new int[] { 110, 114, 71, 44,
        91, 140, 112, 88,
        70, 46, 145 };

      this.paintReady = true;

      setFullScreenMode(true);
      ResourceLoader.resourceClass = getClass();

      settings = new GameSettings();

      TextRenderer.init();
    }

    /**
     * Prepares the first screen: defaults, then any saved settings, the bar sprite and the common
     * sprites, ending at the sound prompt (21). Each call adds one to mainMenuCount, which starts
     * at 5, so after one call the menu items run from 0 to 5.
     */
    public final void initGame() {
        mainMenuItem = 1;
        optionsItem = 0;

        setDefaultSettings();

        loadSettings();

        mainMenuCount += 1;

        // 215 sprite slots. Slot 209, the bar caps used by drawMenuBar, is loaded here.
        SpriteCache.sprites = new Sprite[215];
        SpriteCache.sprites[209] = ResourceLoader.loadSprite("/209", 2, 1);

        SpriteCache.loadCommon();

        state = 1;
        state = 21;

        state = 21;
    }

    private void repaintNow()
    {
      repaint();
      serviceRepaints();
    }

    public final void showNotify() {
      repaintNow();
    }

    /**
     * When the canvas is hidden during play with input unlocked, this saves and leaves for the
     * main menu with pause set, so menu music is not started.
     */
    private void pauseGame()
    {
      if ((state == 6) && (!game.inputLocked)) {
        exitToMenu(true);
      }
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    /**
     * Starts over with a new Level and the first map and story screen. It deletes save B and
     * stores l0 to l19, sets the starting values and places the player at the level start, ending
     * in state 15. The println calls report free memory.
     */
    private void newGame() {
      System.out.println("newGame() - in " + runtime.freeMemory());
      System.out.println("1 [" + runtime.freeMemory() + "]");

      game = new Level();
      System.out.println("2 [" + runtime.freeMemory() + "]");

      loadLevelScreen(false);
      System.out.println("3 [" + runtime.freeMemory() + "]");

      deleteStore("B");

      for (int i = 0; i < 20; i++)
      {
        deleteStore("l" + i);
      }
      game.levelIndex = 0;

      game.player.score = 0;

      game.player.lives = 3;
      game.player.health = 20;
      // air -1 means there is no air bar, and paintHud then draws the taller health bar.
      game.player.air = -1;
      game.player.armed = false;

      game.inputLocked = false;
      game.storyStage = 0;
      game.hudDirty = true;

      placeAtCheckpoint(true, -1);

      System.out.println("5 [" + runtime.freeMemory() + "]");
    }

    /**
     * Resumes from save B: a new Level, loadLevelScreen(true) (which passes false as
     * TextPanel.load's last argument), then loadGame with startFromIntro true, which ends in state
     * 15 when it succeeds.
     */
    private void restartLevel()
    {
      System.out.println("newGame() - in " + runtime.freeMemory());
      System.out.println("1 [" + runtime.freeMemory() + "]");

      game = new Level();
      System.out.println("2 [" + runtime.freeMemory() + "]");

      loadLevelScreen(true);
      System.out.println("3 [" + runtime.freeMemory() + "]");

      loadGame("B", -1, true);

      System.out.println("5 [" + runtime.freeMemory() + "]");
    }

    /**
     * Loads the map image and the level's text file, named 100 plus the level index, so level 3
     * reads /103.d. It paints state 13 at once and starts the level music.
     */
    private void loadLevelScreen(boolean restartLevel)
    {
      SpriteCache.mapImage = ResourceLoader.loadImage("/map.png");

      textPanel = new TextPanel();
      textPanel.load("/" + (100 + game.levelIndex) + ".d", 208 - 2 * SpriteCache.panelCapHeight, !restartLevel);

      SpriteCache.animTick = 0;

      state = 13;
      repaint();
      serviceRepaints();

      settings.playLevelMusic();
    }

    /**
     * Sets state 0 while the level is reset, which no handler, loop step or paint acts on. If a
     * checkpoint matches levelNum, the player goes to its bottom centre 2 px up, shifted left by
     * 4. + binds before <<, so x 100 and width 20 give 110 << 4 = 1760. The method ends in state
     * 15, or 0 when startFromBeginning is false.
     */
    public final void placeAtCheckpoint(boolean startFromBeginning, int levelNum) {
        state = 0;
        resetLevelState();

        int i = game.checkpoints.find(levelNum);
        if (i != -1) {
            game.player.setPosition(game.checkpoints.x[i] + game.checkpoints.width[i] / 2 << 4,
                    game.checkpoints.y[i] + game.checkpoints.height[i] - 2 << 4, false);
        }

        state = (startFromBeginning ? 15 : 0);
    }

    private void showMainMenu() {
        enterMenuState(false);
    }

    /**
     * Synchronized with the run loop's update block, so the level is released only between
     * updates. State 0 stops further updates. With no health left, the player's die() is called
     * and the method returns without saving. Otherwise it saves to store B, stops sounds and
     * enters the menu; pause true keeps menu music off.
     */
    private synchronized void exitToMenu(boolean pause) {
      System.out.println(Thread.currentThread() + " gameToMainMenu() - in " + Thread.activeCount());

      state = 0;

      if (game.player.health <= 0) {
        game.player.die();

        return;
      }

      saveGame("B");
      GameSettings.stopSounds();

      enterMenuState(pause);

      System.out.println(Thread.currentThread() + " gameToMainMenu() - out " + Thread.activeCount());
    }

    /**
     * Releases any level and reloads the common sprites, plus the background if missing. It checks
     * store B for a save and selects item 0 when there is one, otherwise 1, then paints state 4 at
     * once.
     */
    private void enterMenuState(boolean pause)
    {
      state = 0;
      if (game != null) {
        game.release();
        game = null;
        System.gc();
      }
      SpriteCache.loadCommon();

      if (SpriteCache.backgroundImage == null) {
        SpriteCache.backgroundImage = ResourceLoader.loadImage("/s.png");
      }

      hasSave = hasStore("B");
      mainMenuItem = 0;

      if ((mainMenuItem == 0) && (!hasSave)) {
        mainMenuItem = 1;
      }

      if (!pause) {
        settings.playMenuMusic();
      }

      state = 4;
      repaint();
      serviceRepaints();
    }

    public static final void clearArray(Object[] array)
    {
      for (int i = 0; i < array.length; i++)
        array[i] = null;
    }

    /**
     * Fills every slot with -1979, counting down from the end.
     */
    public static final void fillInvalid(int[] array)
    {
      for (int i = array.length; --i >= 0; ) {
        array[i] = -1979;
      }
    }

    /**
     * Linear search; returns false for an empty array.
     */
    public static final boolean containsValue(int[] searchArray, int searchValue)
    {
      for (int i : searchArray) {
        if (i == searchValue) {
          return true;
        }
      }

      return false;
    }

    /**
     * Loads the sprites for game.levelIndex before game.reset, marks the HUD for redraw and sets
     * cameraX to -1.
     */
    private static void resetLevelState()
    {
      SpriteCache.loadLevelSprites(game.levelIndex);

      game.reset();

      game.hudDirty = true;

      game.cameraX = -1;
    }

    /**
     * Ends a finished game: stops sounds, keeps the score before the level is released and deletes
     * save B. If the MenuList reports a high score, it adds the score and shows the MenuList;
     * otherwise the list is dropped. The main menu is then prepared behind it, and the run loop
     * skips its passes while the MenuList is current.
     */
    private void returnToLevelSelect()
    {
      state = 0;

      GameSettings.stopSounds();

      int score = game.player.score;

      deleteStore("B");

      game.release();
      ResourceLoader.collectGarbage();

      SpriteCache.loadCommon();

      createMenu();
      if (gameMenu.isHighScore(score))
      {
        gameMenu.addScore(score);

        Display.getDisplay(MainMidlet.instance).setCurrent(gameMenu);
        gameMenu.start();

        Thread.yield();
      }
      else
      {
        gameMenu = null;
        ResourceLoader.collectGarbage();
      }

      showMainMenu();

      mainMenuItem = (hasSave ? 0 : 1);
    }

    /**
     * Drawn in states 1 to 3 and released when the fade ends.
     */
    public static Image introImage;
    /**
     * The tinted background, rebuilt on each fade paint.
     */
    public static Image fadeImage;

    public static final Runtime runtime = Runtime.getRuntime();

    /**
     * One buffer shared by HUD and stats text, cleared with setLength(0) before each use.
     */
    public static final StringBuffer textBuffer = new StringBuffer();

    /**
     * The current screen; the three key handlers, the run loop and paint all switch on it. None of
     * them acts on 0.
     */
    public static int state;
    /**
     * Milliseconds left in the splash (2) and loading (18) waits, lowered by 35 per step.
     */
    public static int stateTimer = 3000;
    private static long lastFrameTime = 0L;
    /**
     * The run loop continues only while this refers to the thread running it.
     */
    public Thread gameThread;

    /**
     * menu input
     */
    public static int gameAction = 9999;
    /**
     * Bits for play: 2 up, 4 left, 32 right, 64 down, 256 select.
     */
    public static int keyState = 0;
    /**
     * True between a press and its release; every press flag requires it.
     */
    public static boolean keyHeld = false;
    public static int lastKeyCode = 0;
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static boolean selectPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    /**
     * Arrow bounce offset between -3 and 3; drawArrows uses its absolute value.
     */
    public static int scrollOffset = 0;
    /**
     * Bounce steps left for the left arrow (this field) and the right arrow (the next); each press
     * sets 6.
     */
    public static int scrollLeftFrames = 0;
    public static int scrollRightFrames = 0;
    public int frameLimit = 200;

    /**
     * Ending orbit angle, stepped by 10 and kept between 0 and 360.
     */
    public int rotation;

    /**
     * level markers on the map screen
     */
    public int[] markerX;
    public int[] markerY;
    /**
     * Blink counter for the map's current marker, 0 to 8.
     */
    public static int animFrame = 0;

    // loading bar
    public static int progressMax = 0;
    /**
     * Step count of the intro animations; paintState divides it by progressMax.
     */
    public static int progress = 0;

    /**
     * False while paint runs.
     */
    public boolean paintReady;

    /**
     * Opened and closed within each settings method.
     */
    public static RecordStore settingsStore = null;
    /**
     * Shared by saveGame, loadGame and hasStore.
     */
    public static RecordStore saveStore = null;

    /**
     * The MenuList built by createMenu; null once dropped.
     */
    public static MenuList gameMenu = null;

    /**
     * main menu
     */
    public static boolean hasSave;
    /**
     * The selected main menu item, 0 to mainMenuCount - 1, where 0 is selectable only with a save.
     */
    public static int mainMenuItem;
    /**
     * The selected options item, 0 to 3.
     */
    public static int optionsItem;
    /**
     * The number of main menu items; initGame raises it by one.
     */
    public static int mainMenuCount = 5;

    public static GameSettings settings = null;

    /**
     * The current level; set to null by enterMenuState.
     */
    public static Level game = null;

    /**
     * text panel
     */
    public static TextPanel textPanel = null;
    /**
     * When false, the panel is not painted, and in state 15 the -7 key starts play.
     */
    public static boolean textPanelShown = false;
    public static int panelWidth = 0;
    public static int panelHeight = 0;
    public static int panelX = 0;
    /**
     * The panel top, centred vertically by paintTextPanel.
     */
    public static int panelOffset = 0;
    /**
     * Drives the panel closing in paintTextPanel and the question banners in state 23.
     */
    public static int elapsedTicks = 0;
}
