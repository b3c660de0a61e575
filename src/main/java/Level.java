/*
 * Holds one level's state and runs its play tick. loadLevel clears every pool, then reads the
 * level resource into a tile map for drawing, a byte grid of collision flags, a table of markers
 * and the item, enemy and object pools. updateGame then advances the ending sequence, the level
 * exit and the player's input and physics, and last steps objects, projectiles, enemies, items and
 * popups in that order. Effects live in fixed-size parallel arrays: a slot is free while its key
 * entry holds INVALID_MARKER, or -1 for floats, so spawn methods scan downward for a free slot and
 * return -1 when full, and draw methods both advance and render. The camera fields are static and
 * shared, and much of the code reaches the current level through FelixGameCanvas.level rather than
 * through this.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Level {
   // INVALID_MARKER marks a free slot in the pooled arrays below
   private int[] particleX = new int[100];
   private int[] particleY = new int[100];
   /**
    * Velocities are in tenths of a pixel per tick: each update moves the position by v/10,
    * truncated toward zero, and then adds the acceleration to v.
    */
   private int[] particleVx = new int[100];
   private int[] particleVy = new int[100];
   private int[] particleAx = new int[100];
   private int[] particleAy = new int[100];
   private int[] particleColor = new int[100];
   /**
    * Side of the filled square in pixels; the spawn helpers pass 1 or 2.
    */
   private int[] particleSize = new int[100];
   /**
    * Ticks left to draw; the update frees the slot on the call after the last draw, so a life of 3
    * gives three draws.
    */
   private int[] particleLife = new int[100];
   /**
    * When non-null the particle is painted as this sprite at particleFrame instead of as a filled
    * square.
    */
   private Sprite[] particleSprites = new Sprite[100];
   private int[] particleFrame = new int[100];
   /**
    * True leaves the particle in the coordinates it was spawned with; false subtracts the camera
    * when it is drawn.
    */
   private boolean[] particleScreenFixed = new boolean[100];
   private int[] floatX = new int[10];
   private int[] floatY = new int[10];
   /**
    * Angle passed to Random.cos and Random.sin; the float is drawn at floatProgress along this
    * angle, so it curves as the angle changes on each draw.
    */
   private int[] floatAngle = new int[10];
   /**
    * Distance travelled so far, or -1 when the slot is free; the slot pays out once this reaches
    * floatDistance.
    */
   private int[] floatProgress = new int[10];
   /**
    * Progress added per resolve: the distance divided by 22, and at least 1.
    */
   private int[] floatStep = new int[10];
   private int[] floatDistance = new int[10];
   /**
    * Kind 0 sets inventory[value] to 1, kind 1 adds value to the score, kind 2 adds value to
    * lives, and kind 3 draws Assets.images[value] along the path and pays nothing.
    */
   private int[] floatKind = new int[10];
   private int[] floatValue = new int[10];
   /**
    * Colours picked at random for coin-burst particles.
    */
   private int[] popupColors = new int[]{16771529, 16630915, 15757063};
   /**
    * loadLevel sets every entry to INVALID_MARKER.
    */
   int[] hitGroups = new int[10];
   /**
    * Hit effects are indexed [group][slot]; spawnHit and updateHits work on row 0, while drawHits
    * walks every group.
    */
   private int[][] hitX = new int[10][20];
   private int[][] hitY = new int[10][20];
   private int[][] hitVx = new int[10][20];
   private int[][] hitVy = new int[10][20];
   private int[][] hitAx = new int[10][20];
   private int[][] hitAy = new int[10][20];
   private int[][] hitLife = new int[10][20];
   /**
    * Marker positions in pixels, loaded from the entity section. A slot is free while enemyX holds
    * INVALID_MARKER. Markers act as strike targets, as respawn points, and as path end points for
    * items and objects.
    */
   int[] enemyX = new int[50];
   int[] enemyY = new int[50];
   // 666 marks a respawn point rather than a live enemy
   private int[] enemyHealth = new int[50];
   /**
    * INVALID_MARKER means a new random delay must be picked; a negative value is a delay counting
    * up to zero; 0 to 8 plays the three-frame animation.
    */
   private int[] enemyAnim = new int[50];
   /**
    * 0 slides in, 1 holds, 2 slides out, and INVALID_MARKER marks the slot free.
    */
   private int[] popupState = new int[3];
   private int[] popupSlide = new int[3];
   /**
    * Hold time in milliseconds; each update takes 35 off it.
    */
   private long[] popupTimer = new long[3];
   private int[] popupY = new int[3];
   private int[] popupWidth = new int[3];
   private int[] popupId = new int[3];
   private String[] popupText = new String[3];
   /**
    * Percent of the popup width shown at each of the ten slide steps; the values pass 100 before
    * settling on it.
    */
   private int[] popupCurve = new int[]{0, 5, 12, 25, 45, 83, 112, 95, 105, 100};
   /**
    * Collision grid size in 16-pixel cells; see tileAt for reads outside it.
    */
   private int tileCols;
   private int tileRows;
   /**
    * Collision flags indexed [col][row], filled from section 2 of the level resource.
    */
   private byte[][] tiles = null;
   /**
    * Static so drawing code can reach the tile map without a level reference; loadLevel replaces
    * it and unload clears it.
    */
   static TileMap tileMap = null;
   int levelIndex;
   private int mapWidth;
   private int mapHeight;
   /**
    * Map size in pixels, 16 per map cell.
    */
   int pixelWidth;
   int pixelHeight;
   /**
    * Set to 1000 when a level is completed.
    */
   int transitionTimer;
   /**
    * Set true when a float changes the inventory or the lives.
    */
   boolean hudDirty;
   /**
    * Camera top-left in world pixels; world-space drawing subtracts it.
    */
   static int cameraX;
   static int cameraY;
   static int cameraShiftX;
   /**
    * Set when a linked door moves the player, to how far cameraY jumped as a result.
    */
   static int cameraShiftY;
   /**
    * Screen row where the play area starts; loadLevel sets it to 20, and every world-space draw
    * adds it to y.
    */
   int viewTop = 0;
   int backgroundColor;
   /**
    * While endingActive is true and endingTimer is zero or more, updateGame runs the ending
    * sequence.
    */
   boolean endingActive = false;
   int endingTimer = 0;
   Player player = new Player();
   Items items;
   Objects objects;
   Enemies enemies;
   Projectiles projectiles = new Projectiles();

   /**
    * Claims the highest free float slot and sets the flight length to the distance between the two
    * points. It returns the slot, or -1 when all ten slots are busy.
    */
   final int spawnFloat(int kind, int value, int x1, int y1, int x2, int y2) {
      for(int slot = this.floatProgress.length - 1; slot >= 0; --slot) {
         if(this.floatProgress[slot] == -1) {
            int dx = x1 - x2;
            int dy = y1 - y2;
            this.floatKind[slot] = kind;
            this.floatValue[slot] = value;
            this.floatX[slot] = x1;
            this.floatY[slot] = y1;
            // Only the length is used here: drawFloats moves along floatAngle from (x1, y1), so
            // the second point sets how far the float travels, not which way.
            this.floatDistance[slot] = Random.sqrt(dx * dx + dy * dy);
            // A distance of 50 gives a step of 2, so progress reaches 50 after 25 resolves; any
            // distance below 22 gives 0, which is raised to 1.
            this.floatStep[slot] = this.floatDistance[slot] / 22;
            if(this.floatStep[slot] < 1) {
               this.floatStep[slot] = 1;
            }

            this.floatAngle[slot] = 0;
            this.floatProgress[slot] = 0;
            return slot;
         }
      }

      return -1;
   }

   /**
    * Advances a float by one step, or, once progress has reached the distance, applies its reward
    * by kind and frees the slot. Rewards go through FelixGameCanvas.level's player.
    */
   private void resolveFloat(int slot) {
      if(this.floatProgress[slot] < this.floatDistance[slot]) {
         this.floatProgress[slot] += this.floatStep[slot];
      } else {
         // The reward comes one call after arrival, because the call that adds the final step does
         // not check the result.
         if(this.floatKind[slot] == 0) {
            FelixGameCanvas.level.player.inventory[this.floatValue[slot]] = 1;
            FelixGameCanvas.level.hudDirty = true;
         }

         if(this.floatKind[slot] == 2) {
            FelixGameCanvas.level.player.lives += this.floatValue[slot];
            FelixGameCanvas.level.hudDirty = true;
         }

         if(this.floatKind[slot] == 1) {
            FelixGameCanvas.level.player.addScore(this.floatValue[slot]);
         }

         this.floatProgress[slot] = -1;
      }
   }

   /**
    * Pays out every pending float at once: setting progress to the distance makes a single resolve
    * apply the reward and free the slot.
    */
   final void finishFloats() {
      for(int slot = this.floatProgress.length - 1; slot >= 0; --slot) {
         if(this.floatProgress[slot] != -1) {
            this.floatProgress[slot] = this.floatDistance[slot];
            this.resolveFloat(slot);
         }
      }

   }

   /**
    * Each call advances every live float. It turns the angle, places the float at progress along
    * that angle from its start, leaves a trail of twelve particles there, draws the image for kind
    * 3, then resolves one step. Motion is therefore tied to how often this is called.
    */
   final void drawFloats(Graphics graphics) {
      for(int slot = this.floatProgress.length - 1; slot >= 0; --slot) {
         if(this.floatProgress[slot] != -1) {
            if(this.floatKind[slot] == 3) {
               // Kind 3 turns by one per call, and the other kinds by 10.
               --this.floatAngle[slot];
            } else {
               this.floatAngle[slot] += 10;
            }

            // The product is shifted right by 8, so the trig values are read as fixed point with 8
            // fractional bits.
            int x = this.floatX[slot] + (Random.cos(this.floatAngle[slot]) * this.floatProgress[slot] >> 8);
            int y = this.floatY[slot] + (Random.sin(this.floatAngle[slot]) * this.floatProgress[slot] >> 8);
            // Trail particles are screen-fixed, matching the screen-space start points that
            // spawnScoreFloat gives.
            this.spawnSpriteBurst(x, y, 15983453, 12, Assets.sprites[205], true);
            if(this.floatKind[slot] == 3) {
               // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
               graphics.drawImage(Assets.images[this.floatValue[slot]], x, y, 17);
            }

            this.resolveFloat(slot);
         }
      }

   }

   /**
    * Claims the highest free particle slot and resets it to a plain square with no sprite. It
    * returns the slot, or -1 when all 100 slots are taken; callers that want a sprite set
    * particleSprites on the returned slot afterwards.
    */
   final int spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color, boolean screenFixed) {
      for(int slot = this.particleX.length - 1; slot >= 0; --slot) {
         if(this.particleX[slot] == FelixGameCanvas.INVALID_MARKER) {
            // The sprite and frame are cleared here because a freed slot keeps the values of its
            // last use.
            this.particleSprites[slot] = null;
            this.particleFrame[slot] = 0;
            this.particleX[slot] = x;
            this.particleY[slot] = y;
            this.particleVx[slot] = vx;
            this.particleVy[slot] = vy;
            this.particleAx[slot] = ax;
            this.particleAy[slot] = ay;
            this.particleSize[slot] = size;
            this.particleColor[slot] = color;
            this.particleScreenFixed[slot] = screenFixed;
            // The life is 3 plus Random.nextInt(3); some callers overwrite it.
            this.particleLife[slot] = 3 + Random.nextInt(3);
            return slot;
         }
      }

      return -1;
   }

   /**
    * Steps and draws each live particle in one pass. A particle whose life is used up is freed
    * instead of drawn; any other moves by a tenth of its velocity, takes the acceleration into its
    * velocity and is painted. With ignoreCamera true, every particle is drawn in the coordinates
    * it was spawned with.
    */
   final void updateAndDrawParticles(Graphics graphics, boolean ignoreCamera) {
      for(int slot = this.particleX.length - 1; slot >= 0; --slot) {
         if(this.particleX[slot] != FelixGameCanvas.INVALID_MARKER) {
            if(this.particleLife[slot] <= 0) {
               // Freed on the call after its last draw, so a life of 3 gives three draws and the
               // slot is freed on the fourth call.
               this.particleX[slot] = FelixGameCanvas.INVALID_MARKER;
            } else {
               --this.particleLife[slot];
               // Position moves before velocity changes, so the first step uses the spawn
               // velocity; v = 15 moves one pixel because 15/10 truncates to 1.
               this.particleX[slot] += this.particleVx[slot] / 10;
               this.particleY[slot] += this.particleVy[slot] / 10;
               this.particleVx[slot] += this.particleAx[slot];
               this.particleVy[slot] += this.particleAy[slot];
               int half = this.particleSize[slot] / 2;
               int x = this.particleX[slot];
               int y = this.particleY[slot];
               if(!this.particleScreenFixed[slot] && !ignoreCamera) {
                  x -= cameraX;
                  y -= cameraY;
               }

               if(this.particleSprites[slot] != null) {
                  // Sprites are placed at the point plus half the size, while squares below are
                  // centred on the point by subtracting half.
                  this.particleSprites[slot].setPosition(x + half, y + half + FelixGameCanvas.level.viewTop);
                  this.particleSprites[slot].setFrame(this.particleFrame[slot]);
                  this.particleSprites[slot].paint(graphics);
               } else {
                  y += FelixGameCanvas.level.viewTop;
                  graphics.setColor(this.particleColor[slot]);
                  // A size of 1 gives half 0, so the square is the single pixel at the point.
                  graphics.fillRect(x - half, y - half, this.particleSize[slot], this.particleSize[slot]);
               }
            }
         }
      }

   }

   /**
    * Draws particles with the camera applied to the ones in world space.
    */
   final void drawParticles(Graphics graphics) {
      this.updateAndDrawParticles(graphics, false);
   }

   /**
    * Spawns up to count particles with velocities of Random.nextSigned(4) times 8 on each axis and
    * an acceleration of one unit in the same sign, so they speed up outward. It stops at the first
    * full pool, and a non-null sprite gives each particle a random frame of it.
    */
   final void spawnSpriteBurst(int x, int y, int color, int count, Sprite sprite, boolean screenFixed) {
      for(int n = count - 1; n >= 0; --n) {
         int vx = Random.nextSigned(4) << 3;
         int vy = Random.nextSigned(4) << 3;
         int slot;
         // A zero velocity gets an acceleration of -1, so that particle drifts toward the negative
         // side.
         if((slot = this.spawnParticle(x, y, vx, vy, vx <= 0?-1:1, vy <= 0?-1:1, 1 + Random.nextInt(2), color, screenFixed)) == -1) {
            return;
         }

         if(sprite != null) {
            this.particleSprites[slot] = sprite;
            this.particleFrame[slot] = Random.nextInt(this.particleSprites[slot].getRawFrameCount());
         }
      }

   }

   /**
    * Spawns two world-space particles near the point with no motion, offset by
    * Random.nextSigned(6) horizontally and Random.nextSigned(4) vertically. It stops early when
    * the pool is full, and a sprite gives each particle a random frame.
    */
   final void spawnSmoke(int x, int y, int color, int count, Sprite sprite, boolean screenFixed) {
      for(int n = 1; n >= 0; --n) {
         int slot;
         if((slot = this.spawnParticle(x + Random.nextSigned(6), y + Random.nextSigned(4), 0, 0, 0, 0, 1 + Random.nextInt(2), color, false)) == -1) {
            return;
         }

         // Replaces the life set by spawnParticle with 2 plus Random.nextInt(3).
         this.particleLife[slot] = 2 + Random.nextInt(3);
         if(sprite != null) {
            this.particleSprites[slot] = sprite;
            this.particleFrame[slot] = Random.nextInt(this.particleSprites[slot].getRawFrameCount());
         }
      }

   }

   /**
    * Spawns ten one-pixel world-space particles at the point with velocities of
    * Random.nextSigned(4) times 3 and outward acceleration. Once the pool is full, the remaining
    * calls return -1 and add nothing.
    */
   final void spawnSparks(int x, int y, int color, int count, boolean screenFixed) {
      for(int n = 9; n >= 0; --n) {
         int vx = Random.nextSigned(4) * 3;
         int vy = Random.nextSigned(4) * 3;
         this.spawnParticle(x, y, vx, vy, vx <= 0?-1:1, vy <= 0?-1:1, 1, color, false);
      }

   }

   /**
    * Spawns five world-space particles near the point, thrown upward and coloured from
    * popupColors. The downward acceleration of 3 bends each one back toward the ground.
    */
   final void spawnCoinBurst(int x, int y, int count, boolean screenFixed) {
      for(int n = 4; n >= 0; --n) {
         int vx;
         // A zero horizontal speed is replaced with 1 or -1, so no particle rises straight up;
         // Random.nextInt(10) above 5 picks the positive side.
         if((vx = Random.nextSigned(4) * 5) == 0) {
            vx = Random.nextInt(10) > 5?1:-1;
         }

         // Addition binds tighter than the shift, so a draw of 0 gives -(2 << 3) = -16, which
         // moves the particle up one pixel on its first step since -16/10 truncates to -1.
         int vy = -(Random.nextInt(3) + 2 << 3);
         this.spawnParticle(x + Random.nextSigned(3), y + Random.nextSigned(3), vx, vy, vx <= 0?-1:1, 3, Random.nextInt(2) + 1, this.popupColors[Random.nextInt(3)], false);
      }

   }

   /**
    * Claims a free slot in row 0 of the hit pool with the given position, vertical speed and
    * accelerations, a horizontal speed of 0 and a life of 3 plus Random.nextInt(3). It returns the
    * slot, or -1 when the row is full.
    */
   final int spawnHit(int group, int x, int y, int vx, int vy, int ax, int ay) {
      for(int slot = this.hitX[0].length - 1; slot >= 0; --slot) {
         if(this.hitX[0][slot] == FelixGameCanvas.INVALID_MARKER) {
            this.hitX[0][slot] = x;
            this.hitY[0][slot] = y;
            this.hitVx[0][slot] = 0;
            this.hitVy[0][slot] = vy;
            this.hitAx[0][slot] = ax;
            this.hitAy[0][slot] = ay;
            this.hitLife[0][slot] = 3 + Random.nextInt(3);
            return slot;
         }
      }

      return -1;
   }

   /**
    * Advances row 0 of the hit pool with the same life and motion rules as particles, freeing a
    * slot once its life is used up. It draws nothing.
    */
   final void updateHits(int group) {
      for(int slot = this.hitX[0].length - 1; slot >= 0; --slot) {
         if(this.hitX[0][slot] != FelixGameCanvas.INVALID_MARKER) {
            if(this.hitLife[0][slot] <= 0) {
               this.hitX[0][slot] = FelixGameCanvas.INVALID_MARKER;
            } else {
               --this.hitLife[0][slot];
               this.hitX[0][slot] += this.hitVx[0][slot] / 10;
               this.hitY[0][slot] += this.hitVy[0][slot] / 10;
               this.hitVx[0][slot] += this.hitAx[0][slot];
               this.hitVy[0][slot] += this.hitAy[0][slot];
            }
         }
      }

   }

   /**
    * Paints every live hit effect of each active group with sprite 176 at its position minus the
    * offset, choosing the frame from the life that remains.
    */
   final void drawHits(Graphics graphics, int offsetX, int offsetY) {
      for(int group = this.hitX.length - 1; group >= 0; --group) {
         // A group is drawn only while its hitGroups entry is not INVALID_MARKER.
         if(this.hitGroups[group] != FelixGameCanvas.INVALID_MARKER) {
            for(int slot = this.hitX[group].length - 1; slot >= 0; --slot) {
               if(this.hitX[group][slot] != FelixGameCanvas.INVALID_MARKER) {
                  int y = this.hitY[group][slot] - offsetY;
                  // Less life shows a later frame: life 2 shows frame 3, life 5 frame 2, life 10
                  // frame 1, and 12 or more frame 0.
                  if(this.hitLife[group][slot] < 4) {
                     Assets.sprites[176].setFrame(3);
                  } else if(this.hitLife[group][slot] < 8) {
                     Assets.sprites[176].setFrame(2);
                  } else if(this.hitLife[group][slot] < 12) {
                     Assets.sprites[176].setFrame(1);
                  } else {
                     Assets.sprites[176].setFrame(0);
                  }

                  Assets.sprites[176].setPosition(this.hitX[group][slot] - offsetX, y);
                  Assets.sprites[176].paint(graphics);
               }
            }
         }
      }

   }

   /**
    * Finds the marker with health 666 that is closest to (x, y) in straight-line distance and
    * returns its index, or -1 when none qualifies.
    */
   final int nearestRespawn(int x, int y) {
      int nearest = -1;
      // Starting at the level's pixel width means a marker must be strictly nearer than that to be
      // chosen. A tie keeps the higher index, because the scan runs downward and needs a strictly
      // smaller distance.
      int bestDistance = FelixGameCanvas.level.pixelWidth;

      for(int index = this.enemyX.length - 1; index >= 0; --index) {
         if(this.enemyX[index] != FelixGameCanvas.INVALID_MARKER && this.enemyHealth[index] == 666) {
            int dx = Math.abs(x - this.enemyX[index]);
            int dy = Math.abs(y - this.enemyY[index]);
            int distance;
            if((distance = Random.sqrt(dx * dx + dy * dy)) < bestDistance) {
               bestDistance = distance;
               nearest = index;
            }
         }
      }

      return nearest;
   }

   /**
    * For each live marker with positive health other than 666, applies a player strike when one
    * lands, then runs the marker's idle animation. Damage and kill counting happen here, inside
    * drawing.
    */
   final void drawEnemies(Graphics graphics) {
      Sprite sprite = Assets.sprites[175];
      graphics.setColor(16776960);

      for(int index = this.enemyX.length - 1; index >= 0; --index) {
         if(this.enemyX[index] != FelixGameCanvas.INVALID_MARKER && this.enemyHealth[index] > 0 && this.enemyHealth[index] != 666) {
            // Tests a 16-pixel box centred on the marker.
            boolean visible = FelixGameCanvas.isOnScreen(this.enemyX[index] - 8, this.enemyY[index] - 8, 16, 16);
            if(visible && FelixGameCanvas.level.player.striking) {
               int playerY = FelixGameCanvas.level.player.y;
               // The strike point is 17 pixels ahead of the player in the facing direction; facing
               // 0 is left, as the input code sets it.
               int reachX = FelixGameCanvas.level.player.x + 17 * (FelixGameCanvas.level.player.facing == 0?-1:1);
               int dy;
               // A strike lands when the strike point is within two thirds of the player width
               // plus 8 horizontally, and the marker is 0 to 16 pixels above the player's y. For
               // example, a width of 24 gives 24/3 = 8, shifted left to 16, plus 8, for a reach of
               // 24.
               if(Math.abs(reachX - this.enemyX[index]) <= (FelixGameCanvas.level.player.playerWidth / 3 << 1) + 8 && (dy = playerY - this.enemyY[index]) >= 0 && dy <= 16) {
                  FelixGameCanvas.level.enemies.addEffect(this.enemyX[index], this.enemyY[index], 0);
                  --this.enemyHealth[index];
                  // enemiesKilled counts defeated enemies, while enemiesTotal counts the live ones
                  // at load.
                  if(this.enemyHealth[index] == 0) {
                     ++FelixGameCanvas.level.player.enemiesKilled;
                  }

                  // In updateGame the shot pauses on frames 2 and 3 while hitStall is positive,
                  // and striking stays false until the stall runs out, so one swing cannot hit
                  // again during it.
                  FelixGameCanvas.level.player.hitStall = 2;
               }
            }

            if(this.enemyAnim[index] == FelixGameCanvas.INVALID_MARKER) {
               // A new delay is the negated product of Random.nextInt(20) and Random.nextInt(5) +
               // 5, counted up by one per call.
               this.enemyAnim[index] = -Random.nextInt(20) * (Random.nextInt(5) + 5);
            } else if(this.enemyAnim[index] < 0) {
               ++this.enemyAnim[index];
            } else if(visible) {
               // Values 0 to 8 show frame anim / 3, so each of the three frames lasts three calls;
               // the animation advances only while the marker is visible.
               if(this.enemyAnim[index] < 9) {
                  sprite.setPosition(this.enemyX[index] - cameraX, this.enemyY[index] - cameraY + FelixGameCanvas.level.viewTop);
                  sprite.setFrame(this.enemyAnim[index] / 3);
                  sprite.paint(graphics);
                  ++this.enemyAnim[index];
               } else {
                  this.enemyAnim[index] = FelixGameCanvas.INVALID_MARKER;
               }
            }
         }
      }

   }

   /**
    * Writes the fifty health values from the highest index down, so loadEnemies must read them in
    * the same order; positions are not written, because loadLevel reads them from the resource. A
    * failed write stops silently and leaves a partial record.
    */
   final void saveEnemies(DataOutputStream stream) {
      try {
         for(int index = this.enemyHealth.length - 1; index >= 0; --index) {
            stream.writeInt(this.enemyHealth[index]);
         }
      } catch (Throwable ignored) {
         ;
      }

   }

   /**
    * Reads health values in the order saveEnemies wrote them. If a read fails, the entries not yet
    * read keep their current values.
    */
   final void loadEnemies(DataInputStream stream) {
      try {
         for(int index = this.enemyHealth.length - 1; index >= 0; --index) {
            this.enemyHealth[index] = stream.readInt();
         }
      } catch (Throwable ignored) {
         ;
      }

   }

   /**
    * Queues a sliding message unless one with the same id is already showing. It takes the highest
    * free of the three slots and does nothing when all are busy; the id stays reserved until the
    * popup has slid back out.
    */
   final void showPopup(String text, int id) {
      if(FelixGameCanvas.containsInt(this.popupId, id)) {
         return;
      }

      for(int slot = this.popupState.length - 1; slot >= 0; --slot) {
         if(this.popupState[slot] == FelixGameCanvas.INVALID_MARKER) {
            // Slot 2 sits at y 25, slot 1 at 45 and slot 0 at 65, so the first popup queued is the
            // highest on screen.
            this.popupY[slot] = 25 + (2 - slot) * 20;
            this.popupId[slot] = id;
            this.popupText[slot] = text;
            // -1 makes drawPopups measure the text with its current font on the first draw.
            this.popupWidth[slot] = -1;
            this.popupState[slot] = 0;
            // At 35 per update, 800 needs 23 decrements to reach zero or below, so the hold lasts
            // about 23 updates.
            this.popupTimer[slot] = 800L;
            this.popupSlide[slot] = 0;
            return;
         }
      }

   }

   /**
    * Moves each popup through its states once per call: it slides in over the ten curve steps,
    * holds until the timer runs out, slides back, and then frees both the slot and its id.
    */
   private void updatePopups() {
      for(int slot = this.popupState.length - 1; slot >= 0; --slot) {
         if(this.popupState[slot] != FelixGameCanvas.INVALID_MARKER) {
            if(this.popupState[slot] == 0) {
               if(this.popupSlide[slot] < this.popupCurve.length - 1) {
                  ++this.popupSlide[slot];
               } else {
                  this.popupState[slot] = 1;
               }
            } else if(this.popupState[slot] == 1) {
               if(this.popupTimer[slot] > 0L) {
                  this.popupTimer[slot] -= 35L;
               } else {
                  this.popupState[slot] = 2;
               }
            } else if(this.popupState[slot] == 2) {
               if(this.popupSlide[slot] > 0) {
                  --this.popupSlide[slot];
               } else {
                  this.popupState[slot] = FelixGameCanvas.INVALID_MARKER;
                  this.popupId[slot] = FelixGameCanvas.INVALID_MARKER;
               }
            }
         }
      }

   }

   /**
    * Draws each live popup as a bar whose left edge follows popupCurve, so it slides in from
    * beyond the left edge. The clip is 128 pixels wide, starts at viewTop and is still set on
    * return.
    */
   final void drawPopups(Graphics graphics) {
      graphics.setClip(0, FelixGameCanvas.level.viewTop, 128, FelixGameCanvas.screenHeight);

      for(int slot = this.popupState.length - 1; slot >= 0; --slot) {
         if(this.popupState[slot] != FelixGameCanvas.INVALID_MARKER) {
            if(this.popupWidth[slot] == -1) {
               this.popupWidth[slot] = graphics.getFont().stringWidth(this.popupText[slot]) + 20;
            }

            int width = this.popupWidth[slot];
            // Fixed-point share of the width. A width of 100 at curve value 45 gives 1600 / 100 =
            // 16, times 45 = 720, shifted right by 4 = 45, so left is -55; at 100 left is 0, and
            // at 112 it is 12.
            int left = -width + ((width << 4) / 100 * this.popupCurve[this.popupSlide[slot]] >> 4);
            int top = this.popupY[slot];
            graphics.setColor(5453861);
            // Three fills and an outline, each inset 9 pixels from both ends of the measured
            // width.
            graphics.fillRect(left + 9, top + 3, width - 18, 14);
            graphics.setColor(7621684);
            graphics.fillRect(left + 9, top + 4, width - 18, 12);
            graphics.setColor(10054481);
            graphics.fillRect(left + 9, top + 3, width - 18, 1);
            graphics.setColor(0);
            graphics.drawRect(left + 9, top + 2, width - 18, 15);
            graphics.setColor(15973731);
            // Anchor 20 is TOP | LEFT; the text is centred vertically in a 20-pixel band.
            graphics.drawString(this.popupText[slot], left + 10, top + (20 - graphics.getFont().getHeight()) / 2, 20);
         }
      }

   }

   /**
    * Returns a cell's collision flag. Cells left of the map, above it or right of it read as 1,
    * and cells below it read as 0; the checks run in that order, so a cell both left and below
    * reads 1.
    */
   final byte tileAt(int col, int row) {
      return col < 0?1:(row < 0?1:(col >= this.tileCols?1:(row >= this.tileRows?0:this.tiles[col][row])));
   }

   /**
    * Same lookup from pixel coordinates. Division truncates toward zero, so x from -15 to -1 gives
    * column 0 and reads the grid instead of returning 1.
    */
   final byte tileAtPixel(int x, int y) {
      int col = x / 16;
      int row = y / 16;
      return col < 0?1:(row < 0?1:(col >= this.tileCols?1:(row >= this.tileRows?0:this.tiles[col][row])));
   }

   /**
    * Creates the item, enemy and object pools; player and projectiles come from their field
    * initialisers.
    */
   Level() {
      this.items = new Items();
      this.enemies = new Enemies();
      this.objects = new Objects();
   }

   /**
    * Releases what the level holds. It clears the shared tile map's layers, buffer and sizes,
    * drops the static reference, nulls the player, projectiles and pools, and clears a fixed list
    * of sprite slots. loadLevel and updateGame dereference these fields, so this level cannot be
    * loaded or updated again afterwards.
    */
   final void unload() {
      if(tileMap != null) {
         TileMap map = tileMap;

         for(int layer = map.layerImages.length - 1; layer >= 0; --layer) {
            map.layerImages[layer] = null;
            map.layerData[layer] = null;
         }

         map.scrollX = 0;
         map.scrollY = 0;
         map.rows = 0;
         map.cols = 0;
         map.tileHeight = 0;
         map.tileWidth = 0;
         map.buffer = null;
         map.bufferGraphics = null;
         map.viewHeight = 0;
         map.viewWidth = 0;
      }

      tileMap = null;
      this.player = null;
      this.projectiles = null;
      // Sprite slots cleared on unload.
      int[] spriteIndices = new int[]{20, 21, 22, 23, 24, 32, 25, 33, 40, 26, 34, 41, 27, 35, 42, 28, 36, 43, 29, 37, 44, 30, 38, 45, 31, 39, 46};

      for(int n = spriteIndices.length - 1; n >= 0; --n) {
         Assets.sprites[spriteIndices[n]] = null;
      }

      // Collection is requested after the sprites are dropped and again after the pools.
      System.gc();
      this.items = null;
      this.enemies = null;
      this.objects = null;
      System.gc();
   }

   /**
    * Resets the player and every pool, then reads the resource for levelIndex: a section count,
    * the map width and height in cells, the sections, and the player's start point. A read error
    * ends parsing quietly and keeps whatever was already read, and the stream is closed in every
    * case. Last, it counts the loaded items and settles the player onto the ground.
    */
   final void loadLevel() {
      this.player.facing = 1;
      this.player.velocityX = 0;
      this.player.velocityY = 10;
      this.player.frame = 0;
      this.player.invulnerableTime = 0;
      this.player.dropTime = 0;
      this.player.exitCountdown = 10;
      this.player.jumpCount = 0;
      this.player.fallDistance = 0;
      cameraShiftY = 0;
      this.player.animFrame = 0;
      this.player.setType(0);
      // When keepStats is set, energy, ammo, inventory and the position histories carry over.
      // Negative ammo is always kept.
      if(!this.player.keepStats) {
         this.player.energy = 20;
         if(this.player.ammo >= 0) {
            this.player.ammo = 10;
         }

         for(int n = this.player.inventory.length - 1; n >= 0; --n) {
            this.player.inventory[n] = 0;
         }

         for(int n = this.player.historyY.length - 1; n >= 0; --n) {
            this.player.historyY[n] = 0;
         }

         for(int n = this.player.historyX.length - 1; n >= 0; --n) {
            this.player.historyX[n] = 0;
         }

         for(int n = this.player.historyTime.length - 1; n >= 0; --n) {
            this.player.historyTime[n] = 0;
         }
      }

      // The first level also sets a hint time of 5000 and a pending alert.
      if(FelixGameCanvas.level.levelIndex == 0) {
         this.player.hintTime = 5000;
         this.player.alertPending = 1;
      }

      // (w<<4)/6*3>>4 is about half the sprite width. Width 24: 384/6 = 64, *3 = 192, >>4 = 12.
      // Height 36 gives a bodyHeight of 24 by the same route with 6/9.
      this.player.bodyWidth = (Assets.sprites[10].getWidth() << 4) / 6 * 3 >> 4;
      this.player.bodyHeight = (Assets.sprites[10].getHeight() << 4) / 9 * 6 >> 4;
      this.player.hitRange = this.player.bodyWidth / 2;
      this.viewTop = 20;
      // Every pool is marked free before the resource fills it, so slots left over from the
      // previous level are free again.
      FelixGameCanvas.fillInvalid(this.projectiles.ids);
      FelixGameCanvas.fillInvalid(this.items.xFixed);
      FelixGameCanvas.fillInvalid(this.enemies.xs);
      FelixGameCanvas.fillInvalid(this.objects.xs);
      FelixGameCanvas.fillInvalid(this.popupState);

      for(int slot = this.floatProgress.length - 1; slot >= 0; --slot) {
         this.floatProgress[slot] = -1;
      }

      FelixGameCanvas.fillInvalid(this.particleX);
      FelixGameCanvas.clearArray(this.particleSprites);
      Random.reseed();
      FelixGameCanvas.fillInvalid(this.hitGroups);

      for(int group = this.hitX.length - 1; group >= 0; --group) {
         FelixGameCanvas.fillInvalid(this.hitX[group]);
      }

      Random.reseed();
      // Levels 5 and 10 use a different background colour.
      this.backgroundColor = 12509940;
      switch(this.levelIndex) {
      case 5:
      case 10:
         this.backgroundColor = 16758407;
         break;
      default:
         break;
      }

      // The resource name is "/" plus the index plus ".b", for example "/3.b" for level 3.
      InputStream input = Random.resourceClass.getResourceAsStream(new StringBuffer().append("/").append(this.levelIndex).append(".b").toString());
      try {
         DataInputStream stream = new DataInputStream(input);
         // Header values are read as unsigned 16-bit chars.
         char sectionCount = stream.readChar();
         this.mapWidth = stream.readChar();
         this.mapHeight = stream.readChar();
         // Map cells are 16 pixels, so a width of 40 cells gives 640 pixels.
         this.pixelWidth = this.mapWidth << 4;
         this.pixelHeight = this.mapHeight << 4;
         // Because the pixel size is a multiple of 16, adding 8 and dividing by 16 gives back
         // mapWidth and mapHeight, so the collision grid has one cell per map cell.
         this.tileCols = (this.pixelWidth + 8) / 16;
         this.tileRows = (this.pixelHeight + 8) / 16;
         this.tiles = new byte[this.tileCols][this.tileRows];
         tileMap = new TileMap();
         tileMap.setLayerImage(0, Assets.layer0Tiles, 16, 16);
         tileMap.setLayerImage(1, Assets.layer1Tiles, 16, 16);
         tileMap.setMapSize(this.mapWidth, this.mapHeight);
         TileMap map = tileMap;
         int viewHeight = FelixGameCanvas.screenHeight - this.viewTop;
         // rebuild the off-screen buffer only when the view size changed
         if(map.viewWidth != 128 || map.viewHeight != viewHeight) {
            map.viewWidth = 128;
            map.viewHeight = viewHeight;
            // The buffer spans one tile more than the view, plus one more when the view is not a
            // whole number of tiles. With 16-pixel tiles, a width of 128 gives 9 tiles, and a
            // height of 100 gives 100 / 16 + 1 = 7, plus 1 for the remainder, 8.
            map.bufferWidth = 128 / map.tileWidth + 1;
            if(128 % map.tileWidth != 0) {
               ++map.bufferWidth;
            }

            map.bufferHeight = viewHeight / map.tileHeight + 1;
            if(viewHeight % map.tileHeight != 0) {
               ++map.bufferHeight;
            }

            map.buffer = null;
            map.bufferGraphics = null;
            // The old buffer is released and collection requested before the new image is
            // allocated, so the old one can be reclaimed first.
            System.gc();
            // Tile counts become pixels here: 9 tiles of 16 make 144.
            map.bufferWidth *= map.tileWidth;
            map.bufferHeight *= map.tileHeight;
            map.buffer = Image.createImage(map.bufferWidth, map.bufferHeight);
            map.bufferGraphics = map.buffer.getGraphics();
            System.gc();
         }

         map.backgroundColor = this.backgroundColor;
         // Marks the buffer out of date for the new map.
         map.bufferValid = false;

         // sections 0 and 1: tile layers, 2: collision flags, 3: entities
         for(int section = 0; section < sectionCount; ++section) {
            // Every section starts with a char that is read and discarded.
            stream.readChar();
            switch(section) {
            case 0:
               // Section 0 fills layer 1 and section 1 fills layer 0; each reads one more
               // discarded char, then the tiles column by column.
               stream.readChar();

               for(int col = 0; col < this.mapWidth; ++col) {
                  for(int row = 0; row < this.mapHeight; ++row) {
                     char tile = stream.readChar();
                     tileMap.setTile(1, col, row, tile);
                  }
               }
               break;
            case 1:
               stream.readChar();

               for(int col = 0; col < this.mapWidth; ++col) {
                  for(int row = 0; row < this.mapHeight; ++row) {
                     char tile = stream.readChar();
                     tileMap.setTile(0, col, row, tile);
                  }
               }
               break;
            case 2:
               // Collision flags come row by row, one byte per cell, unlike the tile layers, which
               // come column by column.
               for(int row = 0; row < this.mapHeight; ++row) {
                  for(int col = 0; col < this.mapWidth; ++col) {
                     byte flag = stream.readByte();
                     if(col >= 0 && row >= 0 && col < this.tileCols && row < this.tileRows) {
                        this.tiles[col][row] = flag;
                     }
                  }
               }
               break;
            case 3: {
               // Marker records are index, health, x and y. The index chooses the slot, so the
               // file can leave slots unused, and those stay INVALID_MARKER.
               short enemyCount = stream.readShort();
               FelixGameCanvas.fillInvalid(this.enemyX);
               FelixGameCanvas.fillInvalid(this.enemyHealth);
               FelixGameCanvas.fillInvalid(this.enemyAnim);
               // The kill and secret counters restart with every entity section.
               this.player.enemiesTotal = 0;
               this.player.enemiesKilled = 0;
               this.player.secretsTotal = 0;
               this.player.secretsFound = 0;

               for(int n = 0; n < enemyCount; ++n) {
                  char index = stream.readChar();
                  // A health of 666 marks a respawn point, and health 0 leaves the marker out of
                  // the count.
                  this.enemyHealth[index] = stream.readChar();
                  if(this.enemyHealth[index] > 0 && this.enemyHealth[index] != 666) {
                     ++this.player.enemiesTotal;
                  }

                  this.enemyX[index] = stream.readInt();
                  this.enemyY[index] = stream.readInt();
               }

               // Item records are kind, x, y, slot, and after the fields are set a marker index;
               // the marker's x becomes rangeEnd.
               short itemCount = stream.readShort();

               for(int n = 0; n < itemCount; ++n) {
                  char kind = stream.readChar();
                  int x = stream.readInt();
                  int y = stream.readInt();
                  char slot = stream.readChar();
                  Items list = this.items;
                  // xFixed keeps x with 4 fraction bits, so x = 100 is stored as 1600.
                  list.xFixed[slot] = x << 4;
                  list.xs[slot] = x;
                  list.rangeStart[slot] = list.xs[slot];
                  list.ys[slot] = y;
                  list.rangeMid[slot] = y;
                  list.radius[slot] = 13;
                  list.frames[slot] = 0;
                  list.types[slot] = kind;
                  list.energy[slot] = 0;
                  list.speed[slot] = 0;
                  list.ext4[slot] = (byte)(Random.nextInt(4) + 1);
                  list.damage[slot] = 3;
                  list.state[slot] = 0;
                  list.ext1[slot] = 0;
                  list.energy[slot] = 10;
                  // setup runs before spriteId and modes are assigned, so those two assignments
                  // replace anything setup puts there.
                  list.setup(slot);
                  list.spriteId[slot] = Items.spriteFor(kind);
                  this.items.hitTimer[slot] = 0;
                  this.items.modes[slot] = 2;
                  char marker = stream.readChar();
                  this.items.rangeEnd[slot] = this.enemyX[marker];
                  // Kind 20 moves in mode 5 at speed 4 plus Random.nextInt(4); kind 21 instead
                  // runs vertically from y to the marker's y at speed 3.
                  if(this.items.types[slot] == 20) {
                     this.items.modes[slot] = 5;
                     this.items.speed[slot] = (byte)(Random.nextInt(4) + 4);
                  }

                  if(this.items.types[slot] == 21) {
                     this.items.rangeEnd[slot] = this.enemyY[marker];
                     this.items.rangeStart[slot] = y;
                     this.items.rangeEnd[slot] = this.enemyY[marker];
                     this.items.speed[slot] = 3;
                  }
               }

               this.items.finishLoading();
               // Enemy spawn records are kind, x and y.
               short spawnCount = stream.readShort();

               for(int n = 0; n < spawnCount; ++n) {
                  char kind = stream.readChar();
                  int x = stream.readInt();
                  int y = stream.readInt();
                  this.enemies.add(x, y, kind);
                  // secretsTotal counts spawned enemies of kind 144 or above.
                  if(kind >= 144) {
                     ++this.player.secretsTotal;
                  }
               }

               // Object records are kind, x and y, then extra chars that depend on the kind. Each
               // branch below must read exactly as many chars as the file holds for that kind, or
               // every later record is misread.
               short objectCount = stream.readShort();

               for(int n = 0; n < objectCount; ++n) {
                  char kind = stream.readChar();
                  int x = stream.readInt();
                  int y = stream.readInt();
                  int index = this.objects.add(x, y, kind, 30);
                  // extras stays -1 unless the kind supplies its own value.
                  this.objects.extras[index] = -1;
                  if(kind == 179) {
                     this.objects.extras[index] = (byte)stream.readChar();
                  } else if(Objects.hasPath(kind)) {
                     this.objects.subtypes[index] = (byte)stream.readChar();
                     this.objects.timers[index] = (byte)stream.readChar();
                     char marker = stream.readChar();
                     // The marker gives the far end of the path.
                     this.objects.targetX[index] = this.enemyX[marker];
                     this.objects.targetY[index] = this.enemyY[marker];
                     // Paths with more than 16 px of vertical travel get states 2, which lets the
                     // rider's head pass through tiles.
                     if(Math.abs(this.objects.startY[index] - this.objects.targetY[index]) > 16) {
                        this.objects.states[index] = 2;
                     }
                  } else if(Objects.isTimed(kind)) {
                     this.objects.subtypes[index] = (byte)stream.readChar();
                     this.objects.timers[index] = (byte)stream.readChar();
                  } else if(Objects.isSwitch(kind)) {
                     this.objects.subtypes[index] = (byte)stream.readChar();
                     this.objects.timers[index] = (byte)stream.readChar();
                     this.objects.frames[index] = (byte)stream.readChar();
                     this.objects.states[index] = (byte)stream.readChar();
                     // Switches set extras to 0 after reading their four values.
                     this.objects.extras[index] = 0;
                  } else if(Objects.isGate(kind)) {
                     this.objects.subtypes[index] = (byte)stream.readChar();
                     this.objects.timers[index] = (byte)stream.readChar();
                     this.objects.states[index] = (byte)stream.readChar();
                  } else if(Objects.isDoor(kind)) {
                     this.objects.subtypes[index] = (byte)stream.readChar();
                     this.objects.states[index] = (byte)stream.readChar();
                     this.objects.frames[index] = (byte)stream.readChar();
                     this.objects.flags[index] = (byte)stream.readChar();
                  } else if(Objects.isLift(kind)) {
                     this.objects.subtypes[index] = (byte)stream.readChar();
                     this.objects.timers[index] = (byte)stream.readChar();
                     this.objects.frames[index] = (byte)stream.readChar();
                     this.objects.states[index] = (byte)stream.readChar();
                  } else if(Objects.needsItem(kind)) {
                     this.objects.states[index] = (byte)stream.readChar();
                  } else {
                     if(kind == 203) {
                        this.objects.subtypes[index] = (byte)stream.readChar();
                        this.objects.timers[index] = (byte)stream.readChar();
                     }

                     if(kind == 213 || kind == 204) {
                        this.objects.frames[index] = (byte)stream.readChar();
                     }
                  }
               }
               break;
            }
            default:
               break;
            }
         }

         // The start point is in pixels; shifting by 4 gives the fixed-point form that moveTo
         // takes, as the door and respawn moves do too.
         int startX = stream.readInt();
         int startY = stream.readInt();
         this.player.moveTo(startX << 4, startY << 4, false);
      } catch (Exception ignored) {
      } finally {
         try {
            input.close();
         } catch (Exception ignored) {
         }
      }

      // itemsFound restarts at zero on every load, even when keepStats is set.
      this.player.itemsFound = 0;
      this.player.itemsTotal = 0;

      // itemsTotal is set to the number of items loaded.
      for(int slot = this.items.xFixed.length - 1; slot >= 0; --slot) {
         if(this.items.xFixed[slot] != FelixGameCanvas.INVALID_MARKER) {
            ++this.player.itemsTotal;
         }
      }

      // Moves the player down by velocityY (10 here) with collision so it settles onto the ground.
      this.player.moveTo(this.player.positionX, this.player.positionY + this.player.velocityY, true);
   }

   /**
    * Starts a kind 3 float that shows the given image, beginning at the player's screen position.
    * Its flight length is the distance to a point 48 pixels right of the player and 27 above, and
    * it starts at angle 30.
    */
   private void spawnScoreFloat(int image) {
      int targetX = this.player.x + 48;
      int targetY = this.player.y - 27;
      int slot = this.spawnFloat(3, image, this.player.x - cameraX, this.player.y - cameraY, targetX - cameraX, targetY - cameraY);
      this.floatAngle[slot] = 30;
   }

   /**
    * One game tick, with time advancing by 35. Nothing runs while a message is shown or the state
    * is not playing; otherwise it advances the ending, the level exit and the player, then the
    * other pools.
    */
   final void updateGame() {
      if(FelixGameCanvas.messageShown) {
         return;
      }

      if(FelixGameCanvas.gameState != FelixGameCanvas.STATE_PLAYING) {
         return;
      }

      // endingTimer grows by 35 per tick, and each elapsed check in (0, 35] fires exactly once.
      // For example, a timer of 525 gives an elapsed of 25 and fires the first float; the next
      // tick, at 560, gives 60 and does not.
      if(this.endingActive && this.endingTimer >= 0) {
         this.endingTimer += 35;
         int elapsed = this.endingTimer - 500;
         if(elapsed > 0 && elapsed <= 35) {
            this.spawnScoreFloat(163);
         }

         elapsed = this.endingTimer - 1250;
         if(elapsed > 0 && elapsed <= 35) {
            this.spawnScoreFloat(151);
         }

         elapsed = this.endingTimer - 2500;
         if(elapsed > 0 && elapsed <= 35) {
            this.spawnScoreFloat(147);
         }

         // After 3500 the vehicle object drifts left 1 and up 3 per tick, leaving particles below
         // its centre. Once it is 32 pixels past the left edge or 48 above the top, the closing
         // text loads and endingActive clears.
         if(this.endingTimer > 3500) {
            int vehicle = this.objects.vehicleIndex;
            --this.objects.xs[vehicle];
            this.objects.ys[vehicle] -= 3;
            this.spawnSpriteBurst(this.objects.xs[vehicle] + this.objects.widths[vehicle] / 2, this.objects.ys[vehicle] + this.objects.heights[vehicle], 15983453, 12, Assets.sprites[205], false);
            if(this.objects.xs[vehicle] - cameraX < -32 || this.objects.ys[vehicle] - cameraY < -48) {
               (FelixGameCanvas.messageBox = new LoadingScene()).load("/end2.d", FelixGameCanvas.screenHeight - 2 * Assets.margin, true);
               FelixGameCanvas.optionsManager.onGameEnd();
               this.endingActive = false;
            }
         }
      }

      if(FelixGameCanvas.gameState == FelixGameCanvas.STATE_PLAYING) {
         this.player.time += 35;
         // exitCountdown at or below zero ends the level. At index 11 no transition starts, and otherwise
         // the stored levels "l0" to "l19" are deleted.
         if(this.player.exitCountdown <= 0) {
            // levelIndex is raised first, so the check below tests the next level's index.
            ++this.levelIndex;
            if(this.levelIndex != 11) {
               for(int n = 0; n < 20; ++n) {
                  FelixGameCanvas.deleteStore(new StringBuffer().append("l").append(n).toString());
               }

               FelixGameCanvas.gameState = FelixGameCanvas.STATE_LEVEL_COMPLETE;
               // Completion also sets the transition timer to 1000.
               this.transitionTimer = 1000;
               FelixGameCanvas.optionsManager.onLevelComplete();
            }
         }
      }

      Player player = this.player;
      playerUpdate: {
         // Runs while playing or in the full-view state. The labelled block lets the shooting
         // branches leave early and skip the idle check, while the pool updates after the block
         // still run.
         if(FelixGameCanvas.gameState == FelixGameCanvas.STATE_PLAYING || FelixGameCanvas.gameState == FelixGameCanvas.STATE_FULL_VIEW) {
            if(FelixGameCanvas.level.endingActive) {
               // During the ending, input is ignored and only the walk frames advance.
               if(player.frame < player.frameCount - 1) {
                  if(player.type != 1 || player.velocityX != 0) {
                     ++player.frame;
                  }
               } else {
                  player.frame = 0;
               }
            } else {
               // The keys held this tick, from the bits that the key handlers set.
               player.leftHeld = (FelixGameCanvas.inputFlags & 4) != 0;
               player.rightHeld = (FelixGameCanvas.inputFlags & 32) != 0;
               player.upHeld = (FelixGameCanvas.inputFlags & 2) != 0;
               player.downHeld = (FelixGameCanvas.inputFlags & 64) != 0;
               player.fireHeld = (FelixGameCanvas.inputFlags & 256) != 0;
               if(player.invulnerableTime > 0) {
                  --player.invulnerableTime;
               }

               if(player.dropTime > 0) {
                  --player.dropTime;
               }

               if(player.damageCooldown > 0) {
                  --player.damageCooldown;
               }

               // Movement and jumping are read only while lives remain and no shot is in progress.
               if(player.lives > 0 && !player.shooting) {
                  if(player.leftHeld) {
                     // Pressing against the facing direction only turns on that tick. Acceleration
                     // of 9 per tick stops once the speed passes 44: from rest it goes 9, 18, 27,
                     // 36, 45 and then holds.
                     if(player.facing == 1) {
                        player.facing = 0;
                        player.setType(1);
                     } else if(player.facing == 0) {
                        if(player.velocityX > -44) {
                           player.velocityX -= 9;
                        }

                        player.setType(1);
                     }
                  } else if(player.rightHeld) {
                     if(player.facing == 0) {
                        player.facing = 1;
                        player.setType(1);
                     } else if(player.facing == 1) {
                        if(player.velocityX < 44) {
                           player.velocityX += 9;
                        }

                        player.setType(1);
                     }
                  } else if(player.velocityX < 0) {
                     // With no direction held, friction of 19 per tick brings the speed to zero
                     // without crossing it: 45 becomes 26, then 7, then 0.
                     player.velocityX += 19;
                     if(player.velocityX > 0) {
                        player.velocityX = 0;
                     }
                  } else if(player.velocityX > 0) {
                     player.velocityX -= 19;
                     if(player.velocityX < 0) {
                        player.velocityX = 0;
                     }
                  }

                  // Releasing up while rising cancels the rest of the jump boost.
                  if(player.velocityY < 0 && !player.upHeld) {
                     player.jumpCount = 0;
                  }

                  if(player.upHeld) {
                     // A grounded press sets jumpCount to 4 and velocity to -80, and the count
                     // drops by one on that same tick. On the fourth tick of holding, the count
                     // reads 1 and the velocity is reset to -87 before gravity is added.
                     if(player.grounded) {
                        player.jumpCount = 4;
                        // Negative vertical velocity rises; gravity adds 9 per tick up to about 44.
                        player.velocityY = -80;
                     }

                     if(player.jumpCount > 0) {
                        if(player.jumpCount == 1) {
                           player.velocityY = -87;
                        }

                        --player.jumpCount;
                        if(player.type == 0) {
                           player.setType(1);
                           player.frame = 0;
                        }
                     }
                  }

                  // Down opens the active sign's text, uses a door at the player's spot, and
                  // starts the drop timer.
                  if(player.downHeld) {
                     if(FelixGameCanvas.level.objects.activeSign != FelixGameCanvas.INVALID_MARKER) {
                        (FelixGameCanvas.messageBox = new LoadingScene()).load(new StringBuffer().append("/").append(FelixGameCanvas.level.objects.extras[FelixGameCanvas.level.objects.activeSign]).append(".d").toString(), FelixGameCanvas.screenHeight - 2 * Assets.margin, true);
                     }

                     int found;
                     if((found = FelixGameCanvas.level.objects.findAt(player.x, player.y)) != -1) {
                        // states 0 means open; otherwise inventory[states-1] must be
                        // 1.
                        boolean unlocked = FelixGameCanvas.level.objects.states[found] == 0;
                        if(!unlocked) {
                           unlocked = FelixGameCanvas.level.player.inventory[FelixGameCanvas.level.objects.states[found] - 1] == 1;
                        }

                        if(unlocked) {
                           byte entry = FelixGameCanvas.level.objects.flags[found];
                           if(FelixGameCanvas.level.objects.frames[found] != 0) {
                              player.velocityX = 0;
                              player.velocityY = 0;
                              // keepStats is true when either the current or the target index is
                              // above 10. Those moves save this level as "l" plus its index and
                              // then restore or build the target; other moves go through the exit
                              // path.
                              player.keepStats = FelixGameCanvas.level.levelIndex > 10;
                              // frames holds the target level plus one because 0 means a door linked
                              // within the level. Setting levelIndex to target-1 and exitCountdown to -1
                              // lets the exitCountdown check at the top of the next update add one, so play
                              // lands on target.
                              int target = FelixGameCanvas.level.objects.frames[found] - 1;
                              player.keepStats = player.keepStats || target > 10;
                              if(!player.keepStats) {
                                 // When checkRequirements is false, nothing happens for this
                                 // press.
                                 if(Player.checkRequirements()) {
                                    FelixGameCanvas.level.levelIndex = target - 1;
                                    player.exitCountdown = -1;
                                    FelixGameCanvas.gameState = FelixGameCanvas.STATE_PLAYING;
                                 }
                              } else {
                                 FelixGameCanvas.gameState = 14;
                                 // Input is cleared so the same press is not read again after the
                                 // switch.
                                 FelixGameCanvas.inputFlags = 0;
                                 Audio.canvas.saveGame(new StringBuffer().append("l").append(FelixGameCanvas.level.levelIndex).toString());
                                 String key = new StringBuffer().append("l").append(target).toString();
                                 // A stored record for the target is restored; otherwise a worker
                                 // thread loads the target, and the current thread yields so the
                                 // worker can start.
                                 if(FelixGameCanvas.hasRecords(key)) {
                                    Audio.canvas.loadGame(key, entry, false);
                                 } else {
                                    (FelixGameCanvas.workerThread = new LevelLoadThread(player, target, entry)).start();
                                    Thread.yield();
                                 }
                              }
                           } else {
                              int exit;
                              // For a door within the level, the player is moved to the bottom
                              // centre of the linked object, 2 pixels above its bottom edge, and
                              // the camera is updated so cameraShiftY can record the jump.
                              if((exit = FelixGameCanvas.level.objects.findLinked(found)) != -1) {
                                 int previousCameraY = cameraY;
                                 cameraShiftY = 0;
                                 player.moveTo(FelixGameCanvas.level.objects.xs[exit] + FelixGameCanvas.level.objects.widths[exit] / 2 << 4, FelixGameCanvas.level.objects.ys[exit] + FelixGameCanvas.level.objects.heights[exit] - 2 << 4, false);
                                 player.updateCamera();
                                 cameraShiftY = cameraY - previousCameraY;
                              }

                              FelixGameCanvas.inputFlags = 0;
                           }
                        } else {
                           // A locked door shows string "32" under popup id 140; showPopup skips
                           // the id while it is showing, so holding down does not stack copies.
                           FelixGameCanvas.level.showPopup(Strings.lookup("32"), 140);
                           FelixGameCanvas.inputFlags = 0;
                        }
                     }

                     // The drop timer restarts at 5 only after the previous one has run out.
                     if(player.dropTime == 0) {
                        player.dropTime = 5;
                        if(player.type == 0) {
                           player.setType(1);
                           player.frame = 0;
                        }
                     }
                  }
               }

               // While standing on an object, the player does not fall.
               if(player.platform != FelixGameCanvas.INVALID_MARKER) {
                  if(player.velocityY > 0) {
                     player.velocityY = 0;
                  }
               } else if(player.velocityY < 44) {
                  player.velocityY += 9;
               }

               // Positions are in sixteenths of a pixel, as each moveTo here shifts pixels left by
               // 4, so a fall speed of 45 is just under 3 pixels per tick.
               player.moveTo(player.positionX + player.velocityX, player.positionY + player.velocityY, true);
               // Falling two player heights below the map, or a fall distance of 160 or more,
               // costs a life and moves the player to the respawn marker nearest the last safe
               // position.
               if(player.y - 2 * player.playerHeight > FelixGameCanvas.level.pixelHeight) {
                  player.loseLife();
                  int respawn = FelixGameCanvas.level.nearestRespawn(player.safeX, player.safeY);
                  player.moveTo(FelixGameCanvas.level.enemyX[respawn] << 4, FelixGameCanvas.level.enemyY[respawn] << 4, false);
               } else if(player.fallDistance >= 160) {
                  player.fallDistance = 0;
                  player.loseLife();
                  int respawn = FelixGameCanvas.level.nearestRespawn(player.safeX, player.safeY);
                  player.moveTo(FelixGameCanvas.level.enemyX[respawn] << 4, FelixGameCanvas.level.enemyY[respawn] << 4, false);
               } else {
                  // Types 0 and 3 have 10 frames, type 1 has 12, type 4 has 8, and any other type
                  // has 1.
                  player.frameCount = 1;
                  switch(player.type) {
                  case 0:
                  case 3:
                     player.frameCount = 10;
                     break;
                  case 1:
                     player.frameCount = 12;
                     break;
                  case 4:
                     player.frameCount = 8;
                     break;
                  default:
                     break;
                  }

                  // Frames cycle from 0 to frameCount-1, the count chosen for the type, and type 1
                  // stays on its frame while velocityX is zero.
                  if(player.frame < player.frameCount - 1) {
                     if(player.type != 1 || player.velocityX != 0) {
                        ++player.frame;
                     }
                  } else {
                     player.frame = 0;
                  }

                  // While fire stays held and ammo is not negative, the charge grows by 1 per tick
                  // up to 20, with coin particles thrown from just behind the player. Releasing
                  // fire starts the type 4 shooting animation.
                  if(player.charge > 0 && !player.shooting) {
                     if(player.charge < 20 && player.fireHeld && player.ammo > -1) {
                        ++player.charge;
                        int direction = player.facing == 1?-1:1;
                        FelixGameCanvas.level.spawnCoinBurst(player.x + 8 * direction, player.y, 5, false);
                     }

                     if(!player.fireHeld) {
                        player.setType(4);
                        player.shooting = true;
                        player.frame = 0;
                     }
                  } else {
                     if(player.shooting) {
                        // On frames 2 and 3 the animation pauses while hitStall is positive, using
                        // up one stall per tick.
                        if(player.frame != 2 && player.frame != 3 || player.hitStall <= 0) {
                           // The shot leaves on frame 3, 11 pixels ahead of the player and 9 above
                           // the player's y.
                           if(player.frame == 3) {
                              byte facing = player.facing;
                              // Shooting needs a charge above 5. A charge of 20 with 3 ammo
                              // fires a damage-5 shot costing 3, above 10 with 2 ammo costs 2,
                              // and anything else costs 1. Ammo is taken even when the pool has
                              // no free shot.
                              if(player.charge > 5 && player.ammo > 0) {
                                 int shot = FelixGameCanvas.level.projectiles.fire(player.x + 11 * (player.facing == 0?-1:1), player.y - 9, facing, 0);
                                 if(player.charge == 20 && player.ammo >= 3) {
                                    if(shot != -1) {
                                       FelixGameCanvas.level.projectiles.setSprite(shot, Assets.sprites[173]);
                                       FelixGameCanvas.level.projectiles.damage[shot] = 5;
                                    }

                                    player.spendAmmo(3);
                                 } else if(player.charge > 10 && player.ammo >= 2) {
                                    if(shot != -1) {
                                       FelixGameCanvas.level.projectiles.setSprite(shot, Assets.sprites[172]);
                                       FelixGameCanvas.level.projectiles.damage[shot] = 2;
                                    }

                                    player.spendAmmo(2);
                                 } else {
                                    if(shot != -1) {
                                       FelixGameCanvas.level.projectiles.setSprite(shot, Assets.sprites[171]);
                                    }

                                    player.spendAmmo(1);
                                 }
                              }
                           }

                           // After the last frame the frame wraps to 0, which ends the shot and
                           // clears the charge.
                           if(player.frame == 0) {
                              player.charge = 0;
                              player.shooting = false;
                              if(player.type == 4) {
                                 player.setType(0);
                              }
                           }
                           break playerUpdate;
                        }

                        --player.hitStall;
                        break playerUpdate;
                     }

                     // Pressing fire when no shot or charge is running starts a charge at 1 from
                     // frame 0, and the charge branch takes over on the next tick.
                     if(player.fireHeld) {
                        player.frame = 0;
                        player.shooting = false;
                        player.charge = 1;
                        break playerUpdate;
                     }
                  }

                  // A player standing still on the ground with no shot returns to type 0 at frame
                  // 0.
                  if(player.type != 0 && player.velocityX == 0 && player.grounded && !player.shooting) {
                     player.setType(0);
                     player.frame = 0;
                  }
               }
            }
         }
      }

      // striking is true on frames 2 and 3 of a shot once no stall remains; drawEnemies reads it
      // to land hits.
      this.player.striking = this.player.shooting && (this.player.frame == 2 || this.player.frame == 3) && this.player.hitStall <= 0;
      // The other pools update after the player has moved, always in this order.
      this.objects.update();
      this.projectiles.update();
      this.enemies.update();
      this.items.update();
      this.updatePopups();
   }
}
