/*
 * Holds the live state of one level: camera and HUD offsets, a byte collision grid, the tile view,
 * and fixed-size pooled arrays for spiral effects, particles, chain sprites, point markers and
 * slide-in popups. loadLevel must run first, because it resets the player, clears every pool and
 * fills the grid, markers, monsters, triggers and items from the resource "/<level>.b". After
 * that, updateGame advances timers by 35 per call, reads keys, moves the player and then updates
 * items, projectiles, triggers, monsters and popups, while the draw methods paint each pool. Most
 * pools mark a free slot with -1979 and effects use -1; spawn methods scan from the highest index
 * down and return -1 when full. Many methods reach this state through GameScreen.world, so they
 * rely on this instance being that one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameWorld {

  /**
   * Horizontal camera position, subtracted from world x when particles, chains and markers are
   * drawn.
   */
  int cameraX;
  int cameraY;
  /**
   * Vertical camera position, subtracted from world y when drawing; the linked-door jump in
   * updateGame also measures how far it moves.
   */
  int cameraOffsetY;
  /**
   * Set to how far cameraOffsetY moved when the player goes through a linked door; loadLevel and
   * the door code reset it to 0 first.
   */
  int hudOffsetX;
  /**
   * loadLevel sets this to Assets.topBarHeight, and draw code adds it to screen y so the playfield
   * sits below the top bar.
   */
  int hudOffsetY = 0;
  /**
   * Collision grid width in tiles; loadLevel derives it from pixelWidth and it bounds getTile.
   */
  private int mapWidth;
  private int mapHeight;
  /**
   * Shared tile view built by loadLevel; releaseResources empties its arrays and buffer, then sets
   * it to null.
   */
  static TileMap mapView = null;
  /**
   * Set when an effect changes player flags or health.
   */
  boolean dirty;
  int level;
  /**
   * Set to 1000 when a level is left through exitCountdown.
   */
  int stateTimer;
  int backgroundColor;
  PlayerState player = new PlayerState();
  EnemyList monsters;
  TileType items;
  ItemList triggers;
  SpriteList projectiles = new SpriteList();
  // -1979 marks a free slot in the pooled arrays below
  int[] enemyX = new int[50];
  /**
   * Holds the y of the same points as enemyX, in pixels, loaded from section 3 of the level file;
   * items and monsters copy coordinates from these points by index.
   */
  int[] enemyY = new int[50];
  /**
   * Takes the highest effect slot whose timer is -1. The target only sets the effect's length:
   * effectMaxTimer is the straight distance and effectStep is that over 22, at least 1. For
   * example, start (0,0) and target (30,40) give 50 and step 2, so the timer reaches 50 after 25
   * advances and the advance after that applies the payoff. Returns -1 when all ten slots are
   * busy.
   */
  final int spawnShot(int type, int param, int x, int y, int targetX, int targetY) {
    int idx = -1;
    for(int i = effectTimer.length - 1; i >= 0; i--) if(effectTimer[i] == -1) {
      idx = i;
      break;
    }
    if(idx == -1) return -1;
    int dx = x - targetX;
    int dy = y - targetY;
    effectType[idx] = type;
    effectParam[idx] = param;
    effectX[idx] = x;
    effectY[idx] = y;
    effectMaxTimer[idx] = ResourceLoader.isqrt(dx * dx + dy * dy);
    effectStep[idx] = effectMaxTimer[idx] / 22;
    if(effectStep[idx] < 1) effectStep[idx] = 1;
    effectAngle[idx] = 0;
    effectTimer[idx] = 0;
    return idx;
  }
  /**
   * Each call either adds one step or, once the timer has reached its maximum, applies the payoff
   * for the type: type 0 sets player flag effectParam, type 2 adds effectParam to health, and type
   * 1 passes it to addPickup. It then frees the slot with -1. Type 3 has no payoff.
   */
  private void advanceEffect(int i) {
    if(effectTimer[i] < effectMaxTimer[i]) effectTimer[i] += effectStep[i]; else {
      if(effectType[i] == 0) {
        GameScreen.world.player.flags[effectParam[i]] = 1;
        GameScreen.world.dirty = true;
      }
      if(effectType[i] == 2) {
        GameScreen.world.player.health += effectParam[i];
        GameScreen.world.dirty = true;
      }
      if(effectType[i] == 1) GameScreen.world.player.addPickup(effectParam[i]);
      effectTimer[i] = -1;
    }
  }
  /**
   * Jumps every active effect to its maximum before advancing it, so one call applies all pending
   * payoffs and frees every effect slot.
   */
  final void updateEffects() {
    for(int i = effectTimer.length - 1; i >= 0; i--) if(effectTimer[i] != -1) {
      effectTimer[i] = effectMaxTimer[i];
      advanceEffect(i);
    }
  }
  /**
   * Moves each active effect along a spiral whose radius is its current timer, with the cos and
   * sin results multiplied by it and shifted right by 8. Type 3 turns one angle unit per frame in
   * the other direction and also draws its icon; the other types turn 10 units. Each point leaves
   * a 12-particle sparkle in screen space. Drawing also calls advanceEffect, so effects progress
   * once per draw.
   */
  final void drawEffects(Graphics g) {
    for(int i = effectTimer.length - 1; i >= 0; i--) if(effectTimer[i] != -1) {
      if(effectType[i] == 3) effectAngle[i]--; else effectAngle[i] += 10;
      int px = effectX[i] + (ResourceLoader.cos(effectAngle[i]) * effectTimer[i] >> 8);
      int py = effectY[i] + (ResourceLoader.sin(effectAngle[i]) * effectTimer[i] >> 8);
      spawnSpriteBurst(px, py, 15983453, 12, Assets.sprites[205], true);
      if(effectType[i] == 3) g.drawImage(Assets.icons[effectParam[i]], px, py, Graphics.TOP|Graphics.HCENTER);
      advanceEffect(i);
    }
  }
  /**
   * Reuses the highest slot whose particleX is -1979 and clears any sprite left from the slot's
   * last use. Lifetime starts at 3 plus a random amount. Returns -1 when all 100 slots are in use,
   * and the burst helpers stop at that point.
   */
  final int spawnParticle(int x, int y, int velX, int velY, int accX, int accY, int size, int color,
      boolean fixed) {
    int idx = -1;
    for(int i = particleX.length - 1; i >= 0; i--)
      if(particleX[i] == -1979) {
        idx = i;
        break;
      }
    if(idx == -1) return -1;
    particleSprites[idx] = null;
    particleFrame[idx] = 0;
    particleX[idx] = x;
    particleY[idx] = y;
    particleVelX[idx] = velX;
    particleVelY[idx] = velY;
    particleAccX[idx] = accX;
    particleAccY[idx] = accY;
    particleSize[idx] = size;
    particleColor[idx] = color;
    particleFixed[idx] = fixed;
    particleLife[idx] = 3 + ResourceLoader.random(3);
    return idx;
  }
  /**
   * Steps and paints in one pass. A particle whose life reaches 0 is freed on the next call
   * without being drawn. Position moves by velocity/10 before acceleration is added, so integer
   * division keeps velocities between -9 and 9 from moving it at all. For example, velX 24 moves 2
   * pixels and becomes 25 with accX 1. Fixed particles, or any particle when ignoreMapOffset is
   * set, are treated as screen coordinates. Rectangles are centred on the point, while sprites are
   * placed at point plus half the size.
   */
  final void renderParticles(Graphics g, boolean ignoreMapOffset) {
    for(int i = particleX.length - 1; i >= 0; i--)
      if(particleX[i] != -1979) {
        if(particleLife[i] <= 0) particleX[i] = -1979; else {
          particleLife[i]--;
          particleX[i] += particleVelX[i] / 10;
          particleY[i] += particleVelY[i] / 10;
          particleVelX[i] += particleAccX[i];
          particleVelY[i] += particleAccY[i];
          int half = particleSize[i] / 2;
          int px = particleX[i];
          int py = particleY[i];
          if(!particleFixed[i] && !ignoreMapOffset) {
            px -= GameScreen.world.cameraX;
            py -= GameScreen.world.cameraOffsetY;
          }
          if(particleSprites[i] != null) {
            particleSprites[i].setPosition(px + half, py + half + GameScreen.world.hudOffsetY);
            particleSprites[i].setFrame(particleFrame[i]);
            particleSprites[i].paint(g);
          } else {
            py += GameScreen.world.hudOffsetY;
            g.setColor(particleColor[i]);
            g.fillRect(px - half, py - half, particleSize[i], particleSize[i]);
          }
        }
      }
  }
  /**
   * World-space pass: camera offsets apply to every particle that is not fixed.
   */
  final void drawParticles(Graphics g) {
    renderParticles(g, false);
  }
  /**
   * Velocities are multiples of 8, and acceleration takes the sign of the velocity, so particles
   * speed up outward. A velocity of 0 gets acceleration -1 and drifts negative. Size is 1 plus
   * random(2). When a sprite is given, each particle shows a random frame of it, and the loop
   * stops as soon as the pool is full.
   */
  final void spawnSpriteBurst(int x, int y, int color, int count, Sprite sprite, boolean fixed) {
    for(int k = count - 1; k >= 0; k--) {
      int velX = ResourceLoader.randomSigned(4) << 3;
      int velY = ResourceLoader.randomSigned(4) << 3;
      int size = ResourceLoader.random(2);
      int accX = velX <= 0 ? -1 : 1;
      int accY = velY <= 0 ? -1 : 1;
      int idx = spawnParticle(x, y, velX, velY, accX, accY, 1 + size, color, fixed);
      if(idx == -1) return;
      if(sprite != null) {
        particleSprites[idx] = sprite;
        particleFrame[idx] = ResourceLoader.random(particleSprites[idx].getRawFrameCount());
      }
    }
  }
  /**
   * Makes two stationary world-space particles, jittered up to 6 pixels horizontally and 4
   * vertically around the point, with a shorter lifetime starting at 2.
   */
  final void spawnSpriteSpark(int x, int y, int color, int count, Sprite sprite, boolean fixed) {
    for(int k = 1; k >= 0; k--) {
      int px = x + ResourceLoader.randomSigned(6);
      int py = y + ResourceLoader.randomSigned(4);
      int size = ResourceLoader.random(2);
      int idx = spawnParticle(px, py, 0, 0, 0, 0, size + 1, color, false);
      if(idx == -1) return;
      particleLife[idx] = 2 + ResourceLoader.random(3);
      if(sprite != null) {
        particleSprites[idx] = sprite;
        particleFrame[idx] = ResourceLoader.random(particleSprites[idx].getRawFrameCount());
      }
    }
  }
  /**
   * Makes ten 1-pixel world-space particles whose velocities are multiples of 3 and accelerate
   * outward.
   */
  final void spawnDebris(int x, int y, int color, int count, boolean fixed) {
    for(int i = 9; i >= 0; i--) {
      int velX = ResourceLoader.randomSigned(4) * 3;
      int velY = ResourceLoader.randomSigned(4) * 3;
      int accX = velX <= 0 ? -1 : 1;
      int accY = velY <= 0 ? -1 : 1;
      spawnParticle(x, y, velX, velY, accX, accY, 1, color, false);
    }
  }
  /**
   * Throws five particles upward. Because + binds tighter than <<, velY is -((random(3)+2)*8); for
   * example, a roll of 1 gives -24. accY of 3 then pulls them back down. A zero horizontal
   * velocity is replaced by ±1 so every particle drifts sideways. Colours come from the popup
   * palette.
   */
  final void spawnCoinBurst(int x, int y, int amount, boolean fixed) {
    for(int i = 4; i >= 0; i--) {
      int velX = ResourceLoader.randomSigned(4) * 5;
      if(velX == 0) velX = ResourceLoader.random(10) > 5 ? 1 : -1;
      int velY = -(ResourceLoader.random(3) + 2 << 3);
      int offsetX = ResourceLoader.randomSigned(3);
      int offsetY = ResourceLoader.randomSigned(3);
      int size = ResourceLoader.random(2);
      int accX = velX <= 0 ? -1 : 1;
      spawnParticle(x + offsetX, y + offsetY, velX, velY, accX, 3, size + 1,
          popupColors[ResourceLoader.random(3)], false);
    }
  }
  /**
   * Per-row switch for drawChains: a row whose entry is -1979 is skipped. spawnChain and
   * updateChains work only on row 0.
   */
  int[] chainActive = new int[10];
  private int[][] chainX = new int[10][20];
  private int[][] chainY = new int[10][20];
  private int[][] chainAge = new int[10][20];
  private int[][] chainVelX = new int[10][20];
  private int[][] chainVelY = new int[10][20];
  private int[][] chainKind = new int[10][20];
  private int[][] chainLife = new int[10][20];
  /**
   * Fills the highest free slot of row 0 and returns its index, or -1 when all 20 are taken.
   */
  final int spawnChain(int type, int x, int y, int size, int velX, int velY, int kind) {
    for(int i = chainX[0].length - 1; i >= 0; i--)
      if(chainX[0][i] == -1979) {
        chainX[0][i] = x;
        chainY[0][i] = y;
        chainAge[0][i] = 0;
        chainVelX[0][i] = velX;
        chainVelY[0][i] = velY;
        chainKind[0][i] = kind;
        chainLife[0][i] = 3 + ResourceLoader.random(3);
        return i;
      }
    return -1;
  }
  /**
   * Frees row-0 entries whose life has run out and moves the rest. In this step, chainAge acts as
   * the horizontal velocity and chainVelX as the vertical one, each divided by 10. chainVelY and
   * chainKind are added to them afterwards as their accelerations.
   */
  final void updateChains(int unused) {
    for(int i = chainX[0].length - 1; i >= 0; i--) if(chainX[0][i] != -1979) if(chainLife[0][i] <= 0) chainX[0][i] = -1979; else {
      chainLife[0][i]--;
      chainX[0][i] += chainAge[0][i] / 10;
      chainY[0][i] += chainVelX[0][i] / 10;
      chainAge[0][i] += chainVelY[0][i];
      chainVelX[0][i] += chainKind[0][i];
    }
  }
  /**
   * Paints every live entry with the shared sprite 176, picking the frame from remaining life:
   * below 4 gives frame 3, below 8 frame 2, below 12 frame 1, otherwise frame 0. For example, life
   * 6 draws frame 2. Only cameraOffsetY is subtracted vertically here.
   */
  final void drawChains(Graphics g) {
    for(int i = chainX.length - 1; i >= 0; i--) if(chainActive[i] != -1979) for(int k = chainX[i].length - 1; k >= 0; k--) if(chainX[i][k] != -1979) {
      int py = chainY[i][k] - GameScreen.world.cameraOffsetY;
      if(chainLife[i][k] < 4) Assets.sprites[176].setFrame(3); else if(chainLife[i][k] < 8) Assets.sprites[176].setFrame(2); else if(chainLife[i][k] < 12) Assets.sprites[176].setFrame(1); else Assets.sprites[176].setFrame(0);
      Assets.sprites[176].setPosition(chainX[i][k] - GameScreen.world.cameraX, py);
      Assets.sprites[176].paint(g);
    }
  }
  /**
   * Considers only points whose state is 666, the points updateGame uses as respawn positions. The
   * best distance starts at the level's pixel width, so points at least that far away are never
   * chosen. Returns -1 when no point qualifies.
   */
  final int findNearestEnemy(int x, int y) {
    int idx = -1;
    int nearestDist = GameScreen.world.pixelWidth;
    for(int i = enemyX.length - 1; i >= 0; i--)
      if(enemyX[i] != -1979 && enemyState[i] == 666) {
        int dx = Math.abs(x - enemyX[i]);
        int dy = Math.abs(y - enemyY[i]);
        int dist;
        if((dist = ResourceLoader.isqrt(dx * dx + dy * dy)) < nearestDist) {
          nearestDist = dist;
          idx = i;
        }
      }
    return idx;
  }
  /**
   * Per-point state from the level file. 666 marks a respawn point. Other positive values count
   * the hits a target still needs and are added to targetTotal. Reaching 0 stops the point being
   * drawn or hit.
   */
  private int[] enemyState = new int[50];
  /**
   * -1979 means no sparkle is scheduled yet; a negative value counts up as a delay; 0 to 8 plays
   * three frames, three steps each.
   */
  private int[] enemyAnimTimer = new int[50];
  /**
   * Handles both hits and drawing for breakable targets. A hit needs the target on screen and
   * player.onGround, which updateGame sets only during attack frames 2–3 with no cooldown. The
   * horizontal gap from a point 17 pixels in front of the player must be at most
   * (attackTimer/3)*2+8, so attackTimer 9 reaches 14 pixels. The target must also be 0 to 16
   * pixels above the player's y. Each hit removes one point of state and sets attackCooldown to 2,
   * which holds the attack animation; reaching 0 adds a coin.
   */
  final void drawEnemies(Graphics g) {
    Sprite sprite = Assets.sprites[175];
    g.setColor(16776960);
    for(int i = enemyX.length - 1; i >= 0; i--)
      if(enemyX[i] != -1979 &&
          (enemyState[i] > 0 && enemyState[i] != 666)) {
        boolean visible;
        if((visible = GameScreen.isOnScreen(enemyX[i] - 8, enemyY[i] - 8, 16, 16)) && GameScreen.world.player.onGround) {
          int x = GameScreen.world.player.x;
          int y = GameScreen.world.player.y;
          int dy;
          if(Math.abs((x + 17 * (GameScreen.world.player.facing == 0 ? -1 : 1)) - enemyX[i])
              <= ((GameScreen.world.player.attackTimer / 3) << 1) + 8
              && (dy = y - enemyY[i]) >= 0 && dy <= 16) {
            GameScreen.settingsData.playSound(0, 9, 2);
            GameScreen.world.triggers.spawnHit(enemyX[i], enemyY[i], 0);
            enemyState[i]--;
            if(enemyState[i] == 0) {
              GameScreen.world.player.coins++;
            }
            GameScreen.world.player.attackCooldown = 2;
          }
        }
        // The sparkle waits a random delay, then plays once only while the target is visible, then
        // schedules a new delay.
        if(enemyAnimTimer[i] == -1979) {
          enemyAnimTimer[i] = -ResourceLoader.random(20) * (ResourceLoader.random(5) + 5);
        } else if(enemyAnimTimer[i] < 0) {
          enemyAnimTimer[i]++;
        } else if(visible) {
          if(enemyAnimTimer[i] < 9) {
            sprite.setPosition(enemyX[i] - GameScreen.world.cameraX,
                enemyY[i] - GameScreen.world.cameraOffsetY + GameScreen.world.hudOffsetY);
            sprite.setFrame(enemyAnimTimer[i] / 3);
            sprite.paint(g);
            enemyAnimTimer[i]++;
          } else enemyAnimTimer[i] = -1979;
        }
      }
  }
  /**
   * Writes all 50 states from the highest index down; loadEnemies reads them in the same order, so
   * the two must stay paired. Stream errors are swallowed, leaving the output short.
   */
  final void saveEnemies(DataOutputStream out) {
    try {
      for(int i = enemyState.length - 1; i >= 0; i--) out.writeInt(enemyState[i]);
    } catch(Throwable e) {}
  }
  /**
   * A read error stops the loop and leaves the remaining states as they were.
   */
  final void loadEnemies(DataInputStream in) {
    try {
      for(int i = enemyState.length - 1; i >= 0; i--) enemyState[i] = in.readInt();
    } catch(Throwable e) {}
  }
  /**
   * Shared palette: also used to colour coin-burst particles.
   */
  private int[] popupColors = { 16771529, 16630915, 15757063 };
  /**
   * Popup phase per slot: -1979 is free, 0 is sliding in, 1 is holding, and 2 is sliding out.
   */
  private int[] popupActive = new int[3];
  private int[] popupStage = new int[3];
  private long[] popupTimer = new long[3];
  private int[] popupY = new int[3];
  private int[] popupWidth = new int[3];
  private int[] popupId = new int[3];
  private String[] popupText = new String[3];
  /**
   * Percent of the popup width shown at each stage. It overshoots to 112 and settles at 100, which
   * makes a bounce as the popup slides in.
   */
  private int[] popupScaleTable = { 0, 5, 12, 25, 45, 83, 112, 95, 105, 100 };
  /**
   * Ignored when a popup with the same id is already showing, and dropped when all three slots are
   * busy. The slot sets the row: slot 2 sits just under the top bar and slot 0 two popup heights
   * lower. Width -1 defers measuring until drawPopups has a Graphics font.
   */
  final void showPopup(String text, int id) {
    if(GameScreen.containsInt(popupId, id)) return;
    for(int i = popupActive.length - 1; i >= 0; i--)
      if(popupActive[i] == -1979) {
        popupY[i] = Assets.topBarHeight + (2 - i) * Assets.popupHeight;
        popupId[i] = id;
        popupText[i] = text;
        popupWidth[i] = -1;
        popupActive[i] = 0;
        popupTimer[i] = 800;
        popupStage[i] = 0;
        return;
      }
  }
  /**
   * Stage climbs to the last table entry, then the hold timer loses 35 per call. From 800 it takes
   * 23 calls to go below zero, and the next call starts the slide out. When the stage returns to
   * 0, both the slot and its id are freed so the same id can show again.
   */
  private void updatePopups() {
    for(int i = popupActive.length - 1; i >= 0; i--)
      if(popupActive[i] != -1979) if(popupActive[i] == 0) {
        if(popupStage[i] < popupScaleTable.length - 1) popupStage[i]++; else popupActive[i] = 1;
      } else if(popupActive[i] == 1) {
        if(popupTimer[i] > 0) popupTimer[i] -= 35; else popupActive[i] = 2;
      } else if(popupActive[i] == 2) if(popupStage[i] > 0) popupStage[i]--; else {
        popupActive[i] = -1979;
        popupId[i] = -1979;
      }
  }
  /**
   * Horizontal position is -width plus the scaled width, computed with 4 extra fraction bits.
   * Because (width*16)/100 truncates, width 80 at 100 percent gives 12*100>>4 = 75, leaving the
   * popup 5 pixels left of the edge. At 112 percent it reaches 84, so x is 4. The body is inset 9
   * pixels from both ends, with end caps from popupFrame frames 0 and 1.
   */
  final void drawPopups(Graphics g) {
    g.setClip(0, GameScreen.world.hudOffsetY, 128, 160);
    for(int i = popupActive.length - 1; i >= 0; i--)
      if(popupActive[i] != -1979) {
        int capWidth = Assets.popupCapWidth;
        int height = Assets.popupHeight;
        if(popupWidth[i] == -1) {
          // Text width plus four cap widths, leaving two caps of padding on each side of the text.
          popupWidth[i] = g.getFont().stringWidth(popupText[i]) + capWidth * 4;
        }
        int width = popupWidth[i];
        int px = -width + (((width << 4) / 100 * popupScaleTable[popupStage[i]]) >> 4);
        int py = popupY[i];
        g.setColor(5453861);
        g.fillRect(px + 9, py + 3, width - 18, height - 6);
        g.setColor(7621684);
        g.fillRect(px + 9, py + 4, width - 18, height - 8);
        g.setColor(10054481);
        g.fillRect(px + 9, py + 3, width - 18, 1);
        g.setColor(0);
        g.drawRect(px + 9, py + 2, width - 18, height - 5);
        Assets.popupFrame.setFrame(0);
        Assets.popupFrame.setPosition(px, py);
        Assets.popupFrame.paint(g);
        Assets.popupFrame.setFrame(1);
        Assets.popupFrame.setPosition(px + width - Assets.popupCapWidth, py);
        Assets.popupFrame.paint(g);
        g.setColor(15973731);
        g.drawString(popupText[i], px + capWidth * 2, py + (height - g.getFont().getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
      }
  }
  /**
   * Collision grid indexed [column][row].
   */
  private byte[][] tileMap = null;
  /**
   * Columns off the left or right and rows above the top read as 1, while rows below the bottom
   * read as 0, so the space under the map never reads as 1.
   */
  final byte getTile(int x, int y) {
    if(x < 0) return 1; else if(y < 0) return 1; else if(x >= mapWidth) return 1; else if(y >= mapHeight) return 0; else return tileMap[x][y];
  }
  /**
   * Converts pixels to tiles by integer division, which truncates toward zero: x from -15 to -1
   * maps to column 0 instead of the off-map value.
   */
  final byte getTileAtPixel(int x, int y) {
    x /= 16;
    y /= 16;
    if(x < 0) return 1; else if(y < 0) return 1; else if(x >= mapWidth) return 1; else if(y >= mapHeight) return 0; else return tileMap[x][y];
  }
  /**
   * player and projectiles come from field initializers; the constructor builds the three object
   * lists.
   */
  GameWorld() {
    monsters = new EnemyList();
    triggers = new ItemList();
    items = new TileType();
  }
  /**
   * Parallel by slot index; effectTimer -1 means free. Until loadLevel runs, every timer is 0 and
   * so counts as active.
   */
  private int[] effectX = new int[10];
  private int[] effectY = new int[10];
  private int[] effectAngle = new int[10];
  private int[] effectTimer = new int[10];
  private int[] effectParam = new int[10];
  private int[] effectStep = new int[10];
  private int[] effectMaxTimer = new int[10];
  private int[] effectType = new int[10];
  /**
   * Parallel per-particle arrays sharing one index; particleX -1979 marks a free slot.
   */
  private int 
    particleX[] = new int[100],
    particleY[] = new int[100],
    particleVelX[] = new int[100],
    particleVelY[] = new int[100],
    particleAccX[] = new int[100],
    particleAccY[] = new int[100],
    particleColor[] = new int[100],
    particleSize[] = new int[100],
    particleLife[] = new int[100],
    particleFrame[] = new int[100]
    ;
  private boolean particleFixed[] = new boolean[100];
  private Sprite[] particleSprites = new Sprite[100];
  /**
   * Empties the shared tile view and drops the player, projectiles, the listed sprites and the
   * three lists, calling System.gc between steps. Afterwards player and the lists are null, so
   * neither loadLevel nor updateGame may run on this instance again.
   */
  final void releaseResources() {
    if(mapView != null) {
      TileMap map = mapView;
      for(int i = map.tiles.length - 1; i >= 0; i--) {
        map.tiles[i] = null;
        map.tileData[i] = null;
      }
      map.scrollX = 0;
      map.scrollY = 0;
      map.startCol = 0;
      map.startRow = 0;
      map.tileHeight = 0;
      map.tileWidth = 0;
      map.buffer = null;
      map.bufferGraphics = null;
      map.viewHeight = 0;
      map.viewWidth = 0;
    }
    mapView = null;
    player = null;
    projectiles = null;
    int[] spriteIds = new int[] { 20, 21, 22, 23, 24, 32, 25, 33, 40, 26, 34, 41, 27, 35, 42, 28, 36, 43, 29, 37, 44, 30, 38, 45, 31, 39, 46 };
    for(int i = spriteIds.length - 1; i >= 0; i--) Assets.sprites[spriteIds[i]] = null;
    System.gc();
    monsters = null;
    triggers = null;
    items = null;
    System.gc();
  }
  /**
   * Map size in tiles as read from the level file.
   */
  private int mapCols;
  private int mapRows;
  /**
   * Level size in pixels, 16 per tile; findNearestEnemy also uses pixelWidth as its search limit.
   */
  int pixelWidth;
  int pixelHeight;
  /**
   * Resets the player, clears all pools, then parses the level file. A read error ends parsing
   * early without reporting it, and the monster count and final settling move still run
   * afterwards.
   */
  final void loadLevel() {
    {
      PlayerState pl = player;
      pl.facing = 1;
      pl.velocityX = 0;
      pl.velocityY = 10;
      pl.animFrame = 0;
      pl.hurtTimer = 0;
      pl.actionTimer = 0;
      pl.exitCountdown = 10;
      pl.jumpFrames = 0;
      pl.fallTimer = 0;
      GameScreen.world.hudOffsetX = 0;
      pl.comboCounter = 0;
      pl.setAnimation(0);
      // Inside a bonus area, energy, flags, inventory, abilities and collectibles carry over.
      // Otherwise they reset, and weaponLevel is refilled to 10 unless it is negative.
      if(!pl.inBonusArea) {
        pl.energy = 20;
        if(pl.weaponLevel >= 0) {
          pl.weaponLevel = 10;
        }
        for(int i = pl.flags.length - 1; i >= 0; pl.flags[i--] = 0);
        for(int i = pl.inventory.length - 1; i >= 0; pl.inventory[i--] = 0);
        for(int i = pl.abilities.length - 1; i >= 0; pl.abilities[i--] = 0);
        for(int i = pl.collectibles.length - 1; i >= 0; pl.collectibles[i--] = 0);
      }
      if(GameScreen.world.level == 0) {
        pl.gold = 5000;
        pl.lives = 1;
      }
      // Hit box is 3/6 of the sprite width and 6/9 of its height, with 4 extra fraction bits to
      // limit truncation. A 24-pixel-wide sprite gives 384/6*3>>4 = 12, and halfHitWidth is then
      // 6.
      pl.hitWidth = (Assets.sprites[10].getWidth() << 4) / 6 * 3 >> 4;
      pl.hitHeight = (Assets.sprites[10].getHeight() << 4) / 9 * 6 >> 4;
      pl.halfHitWidth = pl.hitWidth / 2;
    }
    hudOffsetY = Assets.topBarHeight;
    // Pools are reset before parsing so nothing from the previous level stays live.
    GameScreen.clearArray(projectiles.sprites);
    GameScreen.clearIntArray(monsters.fixedX);
    GameScreen.clearIntArray(triggers.x);
    GameScreen.clearIntArray(items.x);
    GameScreen.clearIntArray(popupActive);
    for(int i = effectTimer.length - 1; i >= 0; effectTimer[i--] = -1);
    GameScreen.clearIntArray(particleX);
    GameScreen.clearArray(particleSprites);
    ResourceLoader.cleanup();
    GameScreen.clearIntArray(chainActive);
    for(int i = chainX.length - 1; i >= 0; GameScreen.clearIntArray(chainX[i--]));
    ResourceLoader.cleanup();
    backgroundColor = 12509940;
    // Levels 5 and 10 use a different backdrop colour from the default.
    switch(level) {
      case 5:
      case 10:
        backgroundColor = 16758407;
        break;
    }
    // File layout: char section count, char columns, char rows, the sections in order, then two
    // ints for the start position.
    InputStream is = ResourceLoader.resourceClass.getResourceAsStream((new StringBuffer()).append("/").append(level).append(".b").toString());
    try {
      DataInputStream in = new DataInputStream(is);
      char sectionCount = in.readChar();
      mapCols = in.readChar();
      mapRows = in.readChar();
      pixelWidth = mapCols << 4;
      pixelHeight = mapRows << 4;
      // Because pixelWidth is a multiple of 16, (16c+8)/16 is c, so the collision grid matches the
      // map size.
      mapWidth = (pixelWidth + 8) / 16;
      mapHeight = (pixelHeight + 8) / 16;
      tileMap = new byte[mapWidth][mapHeight];
      mapView = new TileMap();
      mapView.setTileset(0, Assets.backgroundTiles, 16, 16);
      mapView.setTileset(1, Assets.foregroundTiles, 16, 16);
      mapView.setMapSize(mapCols, mapRows);
      TileMap view = mapView;
      int viewWidth = 128;
      int viewHeight = 160 - hudOffsetY;
      // The back buffer is rebuilt only when the view size changes. Each axis gets enough 16-pixel
      // tiles to cover the view plus one spare. For example, width 128 gives 8 + 1 = 9 tiles, or
      // 144 pixels. The old buffer is released and collected before the new image is created.
      if(view.viewWidth != viewWidth || view.viewHeight != viewHeight) {
        view.viewWidth = viewWidth;
        view.viewHeight = viewHeight;
        view.colCount = viewWidth / view.tileWidth;
        if(viewWidth % view.tileWidth != 0) view.colCount++;
        view.colCount++;
        view.rowCount = viewHeight / view.tileHeight;
        if(viewHeight % view.tileHeight != 0) view.rowCount++;
        view.rowCount++;
        view.buffer = null;
        view.bufferGraphics = null;
        System.gc();
        view.colCount *= view.tileWidth;
        view.rowCount *= view.tileHeight;
        view.buffer = Image.createImage(view.colCount, view.rowCount);
        view.bufferGraphics = view.buffer.getGraphics();
        System.gc();
      }
      view.backgroundColor = backgroundColor;
      view.needsRedraw = false;
      // Section meaning comes from its position: 0 is tile layer 1, 1 is layer 0, 2 is the
      // collision grid, and 3 is the objects. Each section starts with a char that is skipped.
      // Layers are stored column by column, while collision bytes are stored row by row.
      for(int n = 0; n < sectionCount; n++) {
        in.readChar();
        switch(n) {
          case 0:
            in.readChar();
            for(int col = 0; col < mapCols; col++)
              for(int row = 0; row < mapRows; row++) {
                mapView.setTile(1, col, row, in.readChar());
              }
            break;
          case 1:
            in.readChar();
            for(int col = 0; col < mapCols; col++)
              for(int row = 0; row < mapRows; row++) {
                mapView.setTile(0, col, row, in.readChar());
              }
            break;
          case 2:
            for(int row = 0; row < mapRows; row++)
              for(int col = 0; col < mapCols; col++) {
                byte tile = in.readByte();
                if(col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                  tileMap[col][row] = tile;
                }
              }
            break;
          case 3:
            {
              // Points: id, state, x and y, stored at index id. Only states above 0 other than 666
              // add to targetTotal.
              short count = in.readShort();
              GameScreen.clearIntArray(enemyX);
              GameScreen.clearIntArray(enemyState);
              GameScreen.clearIntArray(enemyAnimTimer);
              player.targetTotal = 0;
              player.coins = 0;
              player.secretTotal = 0;
              player.secretsFound = 0;
              for(int i = 0; i < count; i++) {
                char id = in.readChar();
                enemyState[id] = in.readChar();
                if(enemyState[id] > 0 && enemyState[id] != 666) player.targetTotal++;
                enemyX[id] = in.readInt();
                enemyY[id] = in.readInt();
              }
              count = in.readShort();
              // Monsters: type, tile position, slot and a target point. fixedX holds the position
              // shifted left by 4, and its -1979 value marks an empty slot when monsters are
              // counted later. Type 20 gets movement mode 5 with a random speed. Type 21 patrols
              // between its own y and the target point's y; other types use the target's x as
              // patrolEnd.
              for(int i = 0; i < count; i++) {
                char type = in.readChar();
                int mx = in.readInt();
                int my = in.readInt();
                char slot = in.readChar();
                EnemyList m = monsters;
                m.fixedX[slot] = mx << 4;
                m.x[slot] = mx;
                m.patrolStart[slot] = m.x[slot];
                m.y[slot] = my;
                m.homeY[slot] = my;
                m.hitRadius[slot] = 13;
                m.frame[slot] = 0;
                m.type[slot] = type;
                m.health[slot] = 0;
                m.speed[slot] = 0;
                m.phase[slot] = (byte)(ResourceLoader.randomValue(4) + 1);
                m.damage[slot] = 3;
                m.stateTimer[slot] = 0;
                m.hitTimer[slot] = 0;
                m.health[slot] = 10;
                m.resetAnimation(slot);
                m.behaviour[slot] = EnemyList.behaviourFor(type);
                monsters.flashTimer[slot] = 0;
                monsters.movementMode[slot] = 2;
                char target = in.readChar();
                monsters.patrolEnd[slot] = enemyX[target];
                if(monsters.type[slot] == '\024') {
                  monsters.movementMode[slot] = 5;
                  monsters.speed[slot] = (byte)(ResourceLoader.random(4) + 4);
                }
                if(monsters.type[slot] == '\025') {
                  monsters.patrolEnd[slot] = enemyY[target];
                  monsters.patrolStart[slot] = my;
                  monsters.patrolEnd[slot] = enemyY[target];
                  monsters.speed[slot] = 3;
                }
              }
              // Runs once, after every monster slot has been filled.
              monsters.prepare();
              count = in.readShort();
              // Triggers: id and position. Ids of 144 and above count toward secretTotal.
              for(int i = 0; i < count; i++) {
                char id = in.readChar();
                int tx = in.readInt();
                int ty = in.readInt();
                triggers.add(tx, ty, id);
                if(id >= '\220') {
                  player.secretTotal++;
                }
              }
              count = in.readShort();
              // Items: type and position, followed by extra chars whose number depends on the
              // type. Type checks run in order and the first match decides the layout, so
              // reordering them would misread the stream. Type 179 reads the script id that the
              // action key opens as "/<id>.d". For a path mover, a target point more than 16
              // pixels away vertically sets variant 2.
              for(int i = 0; i < count; i++) {
                char type = in.readChar();
                int ix = in.readInt();
                int iy = in.readInt();
                int idx = items.add(ix, iy, type, 30);
                items.scriptId[idx] = -1;
                if(type == '\263') {
                  items.scriptId[idx] = (byte)in.readChar();
                } else if(TileType.isPathMover(type)) {
                  items.speed[idx] = (byte)in.readChar();
                  items.range[idx] = (byte)in.readChar();
                  char target = in.readChar();
                  items.targetX[idx] = enemyX[target];
                  items.targetY[idx] = enemyY[target];
                  if(Math.abs(items.originY[idx] - items.targetY[idx]) > 16) items.variant[idx] = 2;
                } else if(TileType.isSpinner(type)) {
                  items.speed[idx] = (byte)in.readChar();
                  items.range[idx] = (byte)in.readChar();
                } else if(TileType.isSwitchPlatform(type)) {
                  items.speed[idx] = (byte)in.readChar();
                  items.range[idx] = (byte)in.readChar();
                  items.target[idx] = (byte)in.readChar();
                  items.variant[idx] = (byte)in.readChar();
                  items.scriptId[idx] = 0;
                } else if(TileType.isSwinger(type)) {
                  items.speed[idx] = (byte)in.readChar();
                  items.range[idx] = (byte)in.readChar();
                  items.variant[idx] = (byte)in.readChar();
                } else if(TileType.isDoor(type)) {
                  items.speed[idx] = (byte)in.readChar();
                  items.variant[idx] = (byte)in.readChar();
                  items.target[idx] = (byte)in.readChar();
                  items.extra[idx] = (byte)in.readChar();
                } else if(TileType.isLift(type)) {
                  items.speed[idx] = (byte)in.readChar();
                  items.range[idx] = (byte)in.readChar();
                  items.target[idx] = (byte)in.readChar();
                  items.variant[idx] = (byte)in.readChar();
                } else if(TileType.isCollectible(type)) {
                  items.variant[idx] = (byte)in.readChar();
                } else {
                  if(type == '\313') {
                    items.speed[idx] = (byte)in.readChar();
                    items.range[idx] = (byte)in.readChar();
                  }
                  if(type == '\325' || type == '\314')
                    items.target[idx] = (byte)in.readChar();
                }
              }
            }
            break;
        }
      }
      // Start position is in pixels; moveTo takes positions shifted left by 4, as everywhere else
      // in this class.
      int startX = in.readInt();
      int startY = in.readInt();
      player.moveTo(startX << 4, startY << 4, false);
    } catch(Exception e) {
    } finally {
      try {
        is.close();
      } catch(Exception e) {}
    }
    // Counts occupied monster slots, those whose fixedX is not -1979.
    player.monstersKilled = 0;
    player.monsterCount = 0;
    for(int i = monsters.fixedX.length - 1; i >= 0; i--)
      if(monsters.fixedX[i] != -1979) player.monsterCount++;
    // Applies one step of the initial downward velocity of 10 set above, using the same movement
    // call as each tick.
    player.moveTo(player.posX, player.posY + player.velocityY, true);
  }
  boolean endingActive = false;
  int endingTimer = 0;
  /**
   * Sends a type 3 icon effect from the player's screen position. Its length is the distance to a
   * point 48 pixels right and 27 up, about 55, so the step is 2. The starting angle is 30 and it
   * turns backward each frame.
   */
  private void spawnIconEffect(int icon) {
    int targetX = player.x + 48;
    int targetY = player.y - 27;
    int idx = spawnShot(3, icon, player.x - cameraX, player.y - cameraOffsetY, targetX - cameraX, targetY - cameraOffsetY);
    effectAngle[idx] = 30;
  }
  /**
   * Nothing advances while a text popup is open or outside stage 6.
   */
  final void updateGame() {
    if(GameScreen.popupShown) return;
    if(GameScreen.stage != 6) return;
    // During the ending, each check fires in exactly one call, because the timer moves in steps of
    // 35 and each window is 35 wide. Starting from 0, the 500 check fires at 525. After 3500 the
    // exit item rises 3 and moves left 1 per call, trailing sparkles. Once it is 32 pixels off the
    // left or 48 off the top, the end text opens and the ending stops.
    if(endingActive && endingTimer >= 0) {
      endingTimer += 35;
      if((endingTimer - 500) > 0 && (endingTimer - 500) <= 35) spawnIconEffect(163);
      if((endingTimer - 1250) > 0 && (endingTimer - 1250) <= 35) spawnIconEffect(151);
      if((endingTimer - 2500) > 0 && (endingTimer - 2500) <= 35) spawnIconEffect(147);
      if(endingTimer > 3500) {
        items.x[items.exitIndex]--;
        items.y[items.exitIndex] -= 3;
        spawnSpriteBurst(items.x[items.exitIndex] + items.width[items.exitIndex] / 2,
            items.y[items.exitIndex] + items.height[items.exitIndex], 15983453,
            12, Assets.sprites[205], false);
        if(items.x[items.exitIndex] - cameraX < -32 || items.y[items.exitIndex]
            - cameraOffsetY < -48) {
          GameScreen.popup = new TextPopup();
          GameScreen.popup.load((new StringBuffer()).append("/end2").append(".d").toString(),
              160 - 2 * Assets.textMargin, true);
          GameScreen.settingsData.onGameComplete();
          endingActive = false;
        }
      }
    }
    if(GameScreen.stage == 6) {
      player.playTime += 35;
      // A finished countdown moves to the next level unless that makes it 11. It deletes the saved
      // bonus-level stores "l0" to "l19" and switches to stage 7.
      if(player.exitCountdown <= 0) {
        level++;
        if(level != 11) {
          for(int i = 0; i < 20; i++) GameScreen.deleteStore((new StringBuffer()).append("l").append(i).toString());
          GameScreen.stage = 7;
          stateTimer = 1000;
          GameScreen.settingsData.onLevelComplete();
        }
      }
    }
    PlayerState pl = player;
    // Breaking out of this labelled block skips the rest of the player logic but still reaches the
    // shared updates at the end.
    playerUpdate: if(!(GameScreen.stage != 6 && GameScreen.stage != 22)) { if(GameScreen.world.endingActive) {
      if(pl.animFrame < pl.animFrameCount - 1) {
        if(!(pl.animation == 1 && pl.velocityX == 0)) pl.animFrame++;
      } else pl.animFrame = 0;
    } else {
      // Key bits: 4 is left, 32 right, 2 jump, 64 action, 256 fire.
      pl.keyLeft = (GameScreen.keyBits & 4) != 0;
      pl.keyRight = (GameScreen.keyBits & 32) != 0;
      pl.keyJump = (GameScreen.keyBits & 2) != 0;
      pl.keyAction = (GameScreen.keyBits & 64) != 0;
      pl.keyFire = (GameScreen.keyBits & 256) != 0;
      if(pl.hurtTimer > 0) pl.hurtTimer--;
      if(pl.actionTimer > 0) pl.actionTimer--;
      if(pl.statusTimer > 0) pl.statusTimer--;
      if(pl.health > 0 && !pl.attacking) {
        // Pressing the opposite direction first only turns the player that tick. Acceleration is 9
        // per tick until the speed passes 44, so from rest it stops at 45. With no key held,
        // friction of 19 pulls the speed to 0 without overshooting: 45, 26, 7, 0.
        if(pl.keyLeft) {
          if(pl.facing == 1) {
            pl.facing = 0;
            pl.setAnimation(1);
          } else if(pl.facing == 0) {
            if(pl.velocityX > -44) pl.velocityX -= 9;
            pl.setAnimation(1);
          }
        } else if(pl.keyRight) {
          if(pl.facing == 0) {
            pl.facing = 1;
            pl.setAnimation(1);
          } else if(pl.facing == 1) {
            if(pl.velocityX < 44) pl.velocityX += 9;
            pl.setAnimation(1);
          }
        } else if(pl.velocityX < 0) {
          pl.velocityX += 19;
          if(pl.velocityX > 0) pl.velocityX = 0;
        } else if(pl.velocityX > 0) {
          pl.velocityX -= 19;
          if(pl.velocityX < 0) pl.velocityX = 0;
        }
        // Leaving the floor sets -80 and four boost ticks, and gravity then adds 9 each tick.
        // Holding jump until the fourth tick resets velocity to -87 for a second push. Letting go
        // while still rising cancels the remaining boost ticks.
        if(pl.velocityY < 0 && !pl.keyJump) pl.jumpFrames = 0;
        if(pl.keyJump) {
          if(pl.onFloor) {
            pl.jumpFrames = 4;
            pl.velocityY = -80;
          }
          if(pl.jumpFrames > 0) {
            if(pl.jumpFrames == 1) pl.velocityY = -87;
            pl.jumpFrames--;
            if(pl.animation == 0) {
              pl.setAnimation(1);
              pl.animFrame = 0;
            }
          }
        }
        // A door at the player opens when its variant is 0, or when player flag variant-1 is 1. A
        // nonzero target means a level change to target-1. For normal levels, level is set one
        // lower and exitCountdown to -1, so the next tick's increment lands on it: target 4 gives
        // targetLevel 3, level 2, then level 3. Levels above 10 are bonus areas: the current level
        // is saved, then the target is restored from its store or loaded on a worker thread.
        if(pl.keyAction) {
          int idx;
          if(GameScreen.world.items.activeIndex != -1979) {
            GameScreen.popup = new TextPopup();
            GameScreen.popup
                .load((new StringBuffer()).append("/").append(GameScreen.world.items.scriptId[GameScreen.world.items.activeIndex]).append(".d").toString(),
                    160 - 2 * Assets.textMargin, true);
          }
          if((idx = GameScreen.world.items.findAt(pl.x, pl.y)) != -1) {
            boolean unlocked = GameScreen.world.items.variant[idx] == 0;
            if(!unlocked) unlocked = GameScreen.world.player.flags[GameScreen.world.items.variant[idx] - 1] == 1;
            if(unlocked) {
              byte entry = GameScreen.world.items.extra[idx];
              if(GameScreen.world.items.target[idx] != 0) {
                pl.velocityX = 0;
                pl.velocityY = 0;
                pl.inBonusArea = GameScreen.world.level > 10;
                int targetLevel = GameScreen.world.items.target[idx] - 1;
                pl.inBonusArea = pl.inBonusArea || targetLevel > 10;
                if(!pl.inBonusArea) {
                  if(PlayerState.canChangeLevel()) {
                    GameScreen.world.level = targetLevel - 1;
                    pl.exitCountdown = -1;
                    GameScreen.stage = 6;
                  }
                } else {
                  GameScreen.stage = 14;
                  MidletHolder.game.saveLevel((new StringBuffer()).append("l").append(GameScreen.world.level).toString());
                  String storeName;
                  if(GameScreen.hasStore(storeName = (new StringBuffer()).append("l").append(targetLevel).toString())) MidletHolder.game.restoreLevel(storeName, entry, false); else {
                    GameScreen.workerThread = new LevelLoader(pl, targetLevel, entry);
                    GameScreen.workerThread.start();
                    Thread.yield();
                  }
                }
              } else {
                int linked;
                // Without a level target, the door moves the player to the bottom centre of its
                // linked item and records the camera jump in hudOffsetX.
                if((linked = GameScreen.world.items.findLinked(idx)) != -1) {
                  int oldCameraY = GameScreen.world.cameraOffsetY;
                  GameScreen.world.hudOffsetX = 0;
                  pl.moveTo(GameScreen.world.items.x[linked] + GameScreen.world.items.width[linked] / 2 << 4,
                      (GameScreen.world.items.y[linked] + GameScreen.world.items.height[linked] - 2) << 4, false);
                  pl.resetCamera();
                  GameScreen.world.hudOffsetX = GameScreen.world.cameraOffsetY - oldCameraY;
                }
                // Clearing the key bits stops a held action key from triggering the door again.
                GameScreen.keyBits = 0;
              }
            } else {
              GameScreen.world.showPopup(TextUtil.getText("32"), 140);
              GameScreen.settingsData.playSound(4, 10, 2);
              GameScreen.keyBits = 0;
            }
          }
          if(pl.actionTimer == 0) {
            pl.actionTimer = 5;
            if(pl.animation == 0) {
              pl.setAnimation(1);
              pl.animFrame = 0;
            }
          }
        }
      }
      // Standing on something removes downward speed; otherwise gravity adds 9 per tick until the
      // speed passes 44, so a fall from -87 stops at 48.
      if(pl.standingOn != -1979) {
        if(pl.velocityY > 0) pl.velocityY = 0;
      } else if(pl.velocityY < 44) pl.velocityY += 9;
      pl.moveTo(pl.posX + pl.velocityX, pl.posY + pl.velocityY, true);
      // Dropping two sprite heights below the map, or falling for 160 ticks, costs a life and
      // respawns the player at the 666 point nearest the last safe position.
      if((pl.y - 2 * pl.spriteHeight) > GameScreen.world.pixelHeight) {
        pl.loseLife();
        int spawn = GameScreen.world.findNearestEnemy(pl.safeX, pl.safeY);
        pl.moveTo(GameScreen.world.enemyX[spawn] << 4, GameScreen.world.enemyY[spawn] << 4, false);
      } else if(pl.fallTimer >= 160) {
        pl.fallTimer = 0;
        pl.loseLife();
        int spawn = GameScreen.world.findNearestEnemy(pl.safeX, pl.safeY);
        pl.moveTo(GameScreen.world.enemyX[spawn] << 4, GameScreen.world.enemyY[spawn] << 4, false);
      } else {
        // Frames per animation: 10 for animations 0 and 3, 12 for 1, 8 for 4, and 1 otherwise. The
        // walk animation freezes while the player stands still.
        pl.animFrameCount = 1;
        switch(pl.animation) {
          case 0:
          case 3:
            pl.animFrameCount = 10;
            break;
          case 1:
            pl.animFrameCount = 12;
            break;
          case 4:
            pl.animFrameCount = 8;
            break;
        }
        if(pl.animFrame < pl.animFrameCount - 1) {
          if(!(pl.animation == 1 && pl.velocityX == 0)) pl.animFrame++;
        } else pl.animFrame = 0;
        // Holding fire raises chargeTime by 1 per tick up to 20, throwing sparks 8 pixels behind
        // the facing direction while it charges. Releasing fire starts the attack animation.
        if(pl.chargeTime > 0 && !pl.attacking) {
          if(pl.chargeTime < 20 && pl.keyFire && pl.weaponLevel > -1) {
            pl.chargeTime++;
            int dir = pl.facing == 1 ? -1 : 1;
            GameScreen.world.spawnCoinBurst(pl.x + 8 * dir, pl.y, 5, false);
          }
          if(!pl.keyFire) {
            pl.setAnimation(4);
            pl.attacking = true;
            pl.animFrame = 0;
          }
        } else {
          if(pl.attacking) {
            // attackCooldown from a hit in drawEnemies holds the animation on frame 2 or 3 until
            // it runs out.
            if(pl.animFrame == 2 || pl.animFrame == 3) if(pl.attackCooldown > 0) {
              pl.attackCooldown--;
              break playerUpdate;
            }
            if(pl.animFrame == 3) {
              byte dir = pl.facing;
              // The shot comes out on frame 3, and only when chargeTime is above 5 and weaponLevel
              // is above 0. Full charge at level 3 or more gives sprite 173, damage 5 and a cost
              // of 3. Charge above 10 at level 2 or more gives sprite 172, damage 2 and a cost of
              // 2. Anything else gives sprite 171 and a cost of 1. The charge is spent even when
              // the projectile pool is full.
              if(pl.chargeTime > 5 && pl.weaponLevel > 0) {
                int shot = GameScreen.world.projectiles.add(pl.x + 11 * (pl.facing == 0 ? -1 : 1), pl.y - 9,
                    dir, 0);
                if(pl.chargeTime == 20 && pl.weaponLevel >= 3) {
                  GameScreen.settingsData.playSound(0, 0, 2);
                  if(shot != -1) {
                    GameScreen.world.projectiles.setSprite(shot, Assets.sprites[173]);
                    GameScreen.world.projectiles.damage[shot] = 5;
                  }
                  pl.spendCharge(3);
                } else if(pl.chargeTime > 10 && pl.weaponLevel >= 2) {
                  GameScreen.settingsData.playSound(0, 0, 2);
                  if(shot != -1) {
                    GameScreen.world.projectiles.setSprite(shot, Assets.sprites[172]);
                    GameScreen.world.projectiles.damage[shot] = 2;
                  }
                  pl.spendCharge(2);
                } else {
                  GameScreen.settingsData.playSound(0, 1, 2);
                  if(shot != -1) GameScreen.world.projectiles.setSprite(shot, Assets.sprites[171]);
                  pl.spendCharge(1);
                }
              }
            }
            // The attack ends when the animation wraps back to frame 0.
            if(pl.animFrame == 0) {
              pl.chargeTime = 0;
              pl.attacking = false;
              if(pl.animation == 4) pl.setAnimation(0);
            }
            break playerUpdate;
          }
          // A fresh fire press starts charging at 1.
          if(pl.keyFire) {
            pl.animFrame = 0;
            pl.attacking = false;
            pl.chargeTime = 1;
            break playerUpdate;
          }
        }
        // Returns to the idle animation once the player is standing still on the floor.
        if(pl.animation != 0 && pl.velocityX == 0 && pl.onFloor && !pl.attacking) {
          pl.setAnimation(0);
          pl.animFrame = 0;
        }
      }
    }
    }
    pl = player;
    // The hit window drawEnemies checks: only during attack frames 2–3 with no cooldown left.
    pl.onGround = pl.attacking && (pl.animFrame == 2 || pl.animFrame == 3) && pl.attackCooldown <= 0;
    // The object lists update after the player has moved, so they see this tick's position.
    items.update();
    projectiles.update();
    triggers.update();
    monsters.update();
    updatePopups();
  }
}
