import javax.microedition.lcdui.game.Sprite;

final class Player
{
	boolean grounded;
	
	byte type;
	
	byte facing;

	int positionX;

	int positionY;

	int velocityX;

	int velocityY;
	
	int collisionX;
	
	int collisionY;
	
	int x;
	
	int y;
	
	int safeX;
	
	int safeY;
	
	int frame;
	
	int frameCount;
	
	byte gameSpeed;
	
	int damageCooldown;
	
	int invulnerableTime;
	
	int ammo;
	
	int energy;
	
	int charge;
	
	int score;
	
	int lives;
	
	int dropTime;
	
	int exitCountdown;
	
	int platform = FelixGameCanvas.INVALID_MARKER;
	
	int fallDistance;
	
	byte jumpCount;
	
	byte objectContact;
	
	byte[] inventory;
	
	Sprite sprite;
	
	int playerWidth;
	
	int playerHeight;
	
	int halfWidth;
	
	int halfHeight;
	
	int bodyWidth;
	
	int bodyHeight;
	
	int hitRange;
	
	boolean keepStats;
	
	int leanSpeed;
	
	int animFrame;
	
	int nextAnimTime;

	int currentTileX;
	
	int currentTileY;
	
	int facingHeight;
	
	int targetX;
	
	int targetY;
	
	int[] historyX;
	
	int[] historyY;

	int[] historyTime;
	
	int hintTime;
	
	int shootTimer;
	
	int currentWeapon;
	
	int shootSpeed;
	
	boolean leftHeld;
	
	boolean rightHeld;
	
	boolean upHeld;
	
	boolean shooting;
	
	boolean striking;
	
	boolean downHeld;
	
	boolean fireHeld;
	
	// Results-panel counts of the current level and its play time in ms.
	int enemiesKilled, enemiesTotal, itemsFound, itemsTotal, secretsFound, secretsTotal, deaths, time;
	
	// alertPending starts the alertTime timer; bobCounter bobs the effects; hitStall holds the attack after a hit.
	int alertPending, alertTime, bobCounter, hitStall;
	
	/**
	 * History arrays hold 8 entries each and inventory holds 4, all allocated once here.
	 */
	Player()
	{
		inventory = new byte[4];
		historyX = new int[8];
		historyY = new int[8];
		historyTime = new int[8];
	}
	
	final void loseLife()
	{
		// Each call uses up one life. With lives left, energy returns to 20 and invulnerableTime to
		// 40, and hit() ignores damage while invulnerableTime is above zero.
		lives--;
		
		if (lives > 0)
		{
			invulnerableTime = 40;
			energy = 20;
			
			FelixGameCanvas.level.hudDirty = true;
		}
		else
		{
			// State 0 is held while assets reset and game-over images load. State 17 is set only
			// after store "B" is deleted and the game-over cue starts.
			FelixGameCanvas.gameState = FelixGameCanvas.STATE_NONE;
			Assets.reset();

			Assets.gameOverImage = Random.loadImage("/igo.png");
			Assets.gameOverFlashImage = Random.loadImage("/igof.png");
			Assets.gameOverTextImage = Random.loadImage("/igot.png");
			
			FelixGameCanvas.deleteStore("B");
			FelixGameCanvas.optionsManager.onGameOver();
			
			FelixGameCanvas.gameState = FelixGameCanvas.STATE_END_SCREEN;
		}
		Audio.canvas.repaint();
	}

	final void moveTo(int newX, int newY, boolean collide)
	{
		// Positions carry 4 fractional bits, x/y are the shifted values, and map cells are
		// 16 of those wide. For example, positionX 800 gives 50, which is cell 3.
		int mapX = newX >> 4;
		int mapY = newY >> 4;

		boolean movingLeft = newX < positionX;

		boolean ignoreHeadBlock = false;
		
		if (platform > 0)
		{
			if (FelixGameCanvas.level.objects.states[platform] == 2)
			{
				ignoreHeadBlock = true;
			}
		}
		
		int forwardX = mapX + hitRange * (facing == 0 ? -1 : 1);
		int forwardY = mapY - (mapY >= y && !ignoreHeadBlock ? 0 : bodyHeight);
		
		grounded = false;
		
		// A forward column of zero or less is looked up as cell -1.
		byte terrain = FelixGameCanvas.level.tileAt(forwardX > 0 ? forwardX / 16 : -1, y / 16);
		
		if (terrain == 0 || terrain == 3)
		{
			terrain = FelixGameCanvas.level.tileAt(forwardX > 0 ? forwardX / 16 : -1, (y - bodyHeight) / 16);
		}
		
		byte ground;

		ground = FelixGameCanvas.level.tileAt((x - hitRange) / 16, forwardY > 0 ? forwardY / 16 : -1);

		if ((ground == 0) || (ground == 3))
		{
			ground = FelixGameCanvas.level.tileAt((x + hitRange) / 16, forwardY > 0 ? forwardY / 16 : -1);
		}

		if (lives > 0 && collide)
		{
			// && binds tighter than ||, so ground 1 always lands. Ground 2 lands only with no
			// dropTime, within the top 4 units of its cell, and while falling.
			if (ground == 1 || ground == 2 && dropTime == 0 && forwardY % 16 <= 4 && velocityY > 0)
			{
				if (platform > 0 && FelixGameCanvas.level.objects.types[platform] != 203)
				{
					platform = FelixGameCanvas.INVALID_MARKER;
					dropTime = 5;
					return;
				}
				velocityY = 0;

				// A fall of 96 or more costs 6 damage. The counter resets on every landing.
				if (fallDistance >= 96)
					hit(6);
				fallDistance = 0;

				if (newY > positionY)
				{
					grounded = true;

					// Only the upper half of a cell snaps upward. For example, y 53 has adjust
					// 5 and becomes 47, so positionY becomes 752.
					int adjust = y % 16;

					if (adjust < 8)
					{
						y -= adjust + 1;
						positionY = y << 4;
					}

					safeX = x;
					safeY = y;
				}
				newY = positionY;
			}
			
			if (terrain == 1)
			{
				velocityX = 0;
				newX = positionX;
			}

			if (platform != FelixGameCanvas.INVALID_MARKER)
			{
				if (collisionY == 0 && collisionX == 0)
				{
					velocityY = 0;

					newY = positionY;
					grounded = true;

					if (Objects.isDoor(FelixGameCanvas.level.objects.types[platform]))
					{
						objectContact = 3;
					}
				}
				else
				{
					// The pushes are applied once, x doubled, then cleared so the next move does
					// not repeat them.
					newX += 2 * collisionX;
					newY += collisionY;

					if (collisionY > 0 && velocityY > 0)
						newY -= velocityY;
					collisionX = 0;
					collisionY = 0;
					grounded = true;
				}

				if (fallDistance >= 96)
					hit(6);
				fallDistance = 0;
			}
			else if (velocityY > 0)
			{
				// mapY is the new row, so this adds the downward distance of this step.
				fallDistance += mapY - y;
			}

			if (objectContact != 8)
			{
				if (movingLeft && objectContact == 0 || !movingLeft && objectContact == 1)
				{
					velocityX = 0;
					newX = positionX;
				}
				
				if (objectContact == 3)
				{
					if (jumpCount <= 0)
					{
						velocityY = 10;

						newY = positionY;
						grounded = true;
					}
				}
			}
		}

		// The position is committed even when collide is false.
		positionX = newX;
		positionY = newY;

		x = newX >> 4;
		y = newY >> 4;

		updateCamera();
	}

	final void updateCamera()
	{
		if (facing == 1)
		{
			// The target keeps the player 42 units from the left of the 128-wide view when
			// facing is 1, and 84 units when it is 0.
			Level.cameraShiftX = x - 42;
		}

		if (facing == 0)
		{
			Level.cameraShiftX = x - 84;
		}

		if (Level.cameraShiftX < 0)
		{
			Level.cameraShiftX = 0;
		}
		if (Level.cameraShiftX + 128 > FelixGameCanvas.level.pixelWidth)
		{
			Level.cameraShiftX = FelixGameCanvas.level.pixelWidth - 128;
		}
		// A negative cameraX jumps straight to the target. Otherwise the camera moves
		// |velocityX>>4|+3 per update without overshooting, so velocityX 32 gives 5.
		if (Level.cameraX < 0)
		{
			Level.cameraX = Level.cameraShiftX;
		}
		else
		{
			int cameraSpeed = Math.abs(velocityX >> 4) + 3;

			if (Level.cameraX > Level.cameraShiftX)
			{
				if ((Level.cameraX -= cameraSpeed) < Level.cameraShiftX)
				{
					Level.cameraX = Level.cameraShiftX;
				}
			}
			else if (Level.cameraX < Level.cameraShiftX)
			{
				if ((Level.cameraX += cameraSpeed) > Level.cameraShiftX)
				{
					Level.cameraX = Level.cameraShiftX;
				}
			}
		}

		int viewHeight = FelixGameCanvas.screenHeight - FelixGameCanvas.level.viewTop;

		// The player sits two thirds down the view. For example, viewHeight 120 gives anchorOffset
		// 80.
		int anchorOffset = viewHeight - viewHeight / 3;

		Level.cameraY = y - anchorOffset;

		if (fallDistance >= 80)
		{
			Level.cameraShiftY += 3;

			Level.cameraY -= Level.cameraShiftY;
		}
		else
		{
			// Ease the vertical offset back towards zero, at least 2 pixels per update
			if (Level.cameraShiftY > 0)
			{

				// For example, cameraShiftY 30 with anchorOffset 80 gives 1966080/20480 = 96, then
				// 196608 >> 16 = 3.
				int decay = ((((Math.abs(Level.cameraShiftY) << 8) << 8) / (anchorOffset << 8)) << 11) >> 8 >> 8;

				if (decay < 2)
				{
					decay = 2;
				}
				if ((Level.cameraShiftY -= decay) < 0)
				{
					Level.cameraShiftY = 0;
				}
				Level.cameraY -= Level.cameraShiftY;
			}

			if (Level.cameraShiftY < 0)
			{

				int decay = ((((Math.abs(Level.cameraShiftY) << 8) << 8) / (anchorOffset << 8)) << 11) >> 8 >> 8;

				if (decay < 2)
				{
					decay = 2;
				}

				if ((Level.cameraShiftY += decay) > 0)
				{
					Level.cameraShiftY = 0;
				}
				Level.cameraY -= Level.cameraShiftY;
			}
		}

		// The top clamp is applied before the bottom clamp, so the bottom clamp has the last word.
		if (Level.cameraY < 0)
		{
			Level.cameraY = 0;
		}
		if (Level.cameraY + viewHeight > FelixGameCanvas.level.pixelHeight)
		{
			Level.cameraY = FelixGameCanvas.level.pixelHeight - viewHeight;
		}
	}

	final void addScore(int points)
	{
		score += points;
		
		FelixGameCanvas.level.hudDirty = true;
	}
	
	final void spendAmmo(int damage)
	{
		ammo -= damage;
		
		if (ammo < 0)
		{
			ammo = 0;
		}

		FelixGameCanvas.level.hudDirty = true;
	}
	
	final void hit(int damage)
	{
		if (invulnerableTime > 0)
		{
			return;
		}
		if (damageCooldown > 0)
		{
			return;
		}

		// The hit vibrates before the energy check, even when energy is already zero.
		Stats.vibrate(damage * 50);

		if (energy > 0)
		{
			energy -= damage;
			
			if (energy <= 0)
			{
				loseLife();
			}

			FelixGameCanvas.level.hudDirty = true;
			// The 5-step cooldown starts only when damage was actually applied.
			damageCooldown = 5;
		}
	}
	
	final void setType(int type)
	{
		this.type = (byte) type;

		Sprite[] sprites = Assets.sprites;

		switch (this.type)
		{
			case 0:
			case 3:
				{
					sprite = sprites[10];
					break;
				}
			case 1:
				{
					sprite = sprites[11];
					break;
				}
			case 4:
				{
					sprite = sprites[12];
					break;
				}
		}
		// Type values other than 0, 1, 3 and 4 keep the previous sprite.
		playerWidth = sprite.getWidth();
		halfWidth = playerWidth / 2;
		playerHeight = sprite.getHeight();
		halfHeight = playerHeight / 2;
	}
	
	/**
	 * Levels 3, 8 and 9 block with a popup while their listed enemy is still found.
	 */
	static boolean checkRequirements()
	{
		if (FelixGameCanvas.level.levelIndex == 3)
		{
			if (FelixGameCanvas.level.enemies.findIndex(163) != FelixGameCanvas.INVALID_MARKER)
			{

				FelixGameCanvas.level.showPopup(Strings.lookup("35"), 163);

				return false;
			}
		}
		else if (FelixGameCanvas.level.levelIndex == 8)
		{
			if (FelixGameCanvas.level.enemies.findIndex(151) != FelixGameCanvas.INVALID_MARKER)
			{

				FelixGameCanvas.level.showPopup(Strings.lookup("34"), 151);

				return false;
			}
		}
		else if (FelixGameCanvas.level.levelIndex == 9)
		{
			if (FelixGameCanvas.level.enemies.findIndex(147) != FelixGameCanvas.INVALID_MARKER)
			{

				FelixGameCanvas.level.showPopup(Strings.lookup("33"), 147);

				return false;
			}
		}
		return true;
	}
}
