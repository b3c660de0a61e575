import javax.microedition.lcdui.game.Sprite;

/**
 * The level objects: doors, gates, moving platforms, signs, switches and the level exit, in a pool
 * of 200 slots filled from the highest index down. A slot is free while its xs entry is
 * INVALID_MARKER. xs and ys are the top-left corner in pixels, xPix and yPix the same << 4.
 * Kind codes: 'P' path platform, 'T' timed, 'S' switch, 'I'/'h' gate, '8'/'W' door, 'L' lift,
 * 'K' lock, 'O' pulsing, 179 sign, 203 hidden platform, 204 decoration, 213 exit (on level 10 the
 * vehicle that starts the ending). The sprite of kind k is Assets.sprites[k].
 */
final class Objects
{
	int[] xs = new int[200];

	int[] ys = new int[200];

	int[] xPix = new int[200];

	int[] yPix = new int[200];

	int[] widths = new int[200];

	int[] heights = new int[200];

	// path start and target in pixels
	int[] startX = new int[200];

	int[] startY = new int[200];

	int[] targetX = new int[200];

	int[] targetY = new int[200];

	char[] types = new char[200];

	// speed, or the door's own id
	byte[] subtypes = new byte[200];

	// delay; a gate is closed while it is not 0
	byte[] timers = new byte[200];

	// target level + 1 of a door, the animation or wait counter of the others
	byte[] frames = new byte[200];

	// required item (inventory index + 1); 2 on a path platform marks a vertical path
	byte[] states = new byte[200];

	// entry door id of a door; path direction of a platform (0 to the target, 1 back)
	byte[] flags = new byte[200];

	// message number of a sign, the frame of a switch
	byte[] extras = new byte[200];

	byte[] offsets = new byte[200];

	boolean[] visible = new boolean[200];

	Sprite[] sprites = new Sprite[200];

	Sprite attachedSprite;

	int activeSign = FelixGameCanvas.INVALID_MARKER;

	int vehicleIndex;

	static boolean isGate(int c)
	{
		return c == 'I' || c == 'h';
	}

	static boolean isDoor(int c)
	{
		return c == '8' || c == 'W';
	}

	static boolean hasPath(int c)
	{
		return c == 'P';
	}

	static boolean isTimed(int c)
	{
		return c == 'T';
	}

	static boolean isSwitch(int c)
	{
		return c == 'S';
	}

	static boolean isLift(int c)
	{
		return c == 'L';
	}

	static boolean needsItem(int c)
	{
		return c == 'K';
	}

	static boolean isPulsing(int c)
	{
		return c == 'O';
	}

	static boolean isRotating(int c)
	{
		return c == 179;
	}

	static int frameCount(int c)
	{
		return Assets.sprites[c].getRawFrameCount();
	}

	/**
	 * Takes the last free slot for an object of the given kind at (x, y) and returns it. The
	 * caller sets the kind's own fields.
	 */
	final int add(int x, int y, int kind, int n)
	{
		for (int i = xs.length - 1; i >= 0; i--)
		{
			if (xs[i] == FelixGameCanvas.INVALID_MARKER)
			{
				xs[i] = startX[i] = x;
				ys[i] = startY[i] = y;
				xPix[i] = x << 4;
				yPix[i] = y << 4;
				types[i] = (char) kind;
				subtypes[i] = timers[i] = frames[i] = states[i] = flags[i] = extras[i] = offsets[i] = 0;
				initObject(i);
				return i;
			}
		}
		return -1;
	}

	final void initObject(int i)
	{
		sprites[i] = Assets.sprites[types[i]];
		widths[i] = sprites[i].getWidth();
		heights[i] = sprites[i].getHeight();
	}

	private boolean inside(int i, int px, int py)
	{
		return px >= xs[i] && px < xs[i] + widths[i] && py >= ys[i] && py < ys[i] + heights[i];
	}

	/**
	 * The door whose box holds the point, or -1.
	 */
	final int findAt(int px, int py)
	{
		for (int i = xs.length - 1; i >= 0; i--)
		{
			if (xs[i] != FelixGameCanvas.INVALID_MARKER && isDoor(types[i]) && inside(i, px, py))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The other door of this level whose id is door i's entry id, or -1.
	 */
	final int findLinked(int i)
	{
		for (int j = xs.length - 1; j >= 0; j--)
		{
			if (j != i && xs[j] != FelixGameCanvas.INVALID_MARKER && isDoor(types[j]) && subtypes[j] == flags[i])
			{
				return j;
			}
		}
		return -1;
	}

	private static int approach(int v, int target, int step)
	{
		return v < target ? Math.min(v + step, target) : Math.max(v - step, target);
	}

	/**
	 * Moves and animates the objects and works out what the player touches: the sign (activeSign),
	 * the exit (starts the countdown in exitCountdown, or the ending on level 10), a closed gate
	 * (opened with its item, otherwise it blocks through objectContact 0 or 1) and the platform
	 * stood on (platform, with the push for the next moveTo in collisionX/Y).
	 */
	final void update()
	{
		Level level = FelixGameCanvas.level;
		Player p = level.player;

		p.platform = FelixGameCanvas.INVALID_MARKER;
		p.objectContact = 8;
		p.collisionX = 0;
		p.collisionY = 0;
		activeSign = FelixGameCanvas.INVALID_MARKER;

		for (int i = xs.length - 1; i >= 0; i--)
		{
			if (xs[i] == FelixGameCanvas.INVALID_MARKER)
			{
				continue;
			}

			char type = types[i];
			int oldX = xs[i];

			// A path platform runs at subtypes/16 px a tick to its target and back, resting timers
			// ticks at each end.
			if (hasPath(type))
			{
				if (frames[i] > 0)
				{
					frames[i]--;
				}
				else
				{
					int tx = (flags[i] == 0 ? targetX[i] : startX[i]) << 4;
					int ty = (flags[i] == 0 ? targetY[i] : startY[i]) << 4;

					xPix[i] = approach(xPix[i], tx, subtypes[i]);
					yPix[i] = approach(yPix[i], ty, subtypes[i]);

					if (xPix[i] == tx && yPix[i] == ty)
					{
						flags[i] ^= 1;
						frames[i] = timers[i];
					}

					xs[i] = xPix[i] >> 4;
					ys[i] = yPix[i] >> 4;
				}
			}

			if (isRotating(type))
			{
				if (++frames[i] > 14)
				{
					frames[i] = 0;
				}

				states[i] = (byte) (p.x > xs[i] + widths[i] / 2 ? 1 : 0);
			}

			if (isPulsing(type) && --offsets[i] < -7)
			{
				offsets[i] = 20;
			}

			if (type == 179 && inside(i, p.x, p.y))
			{
				activeSign = i;
			}

			// exitCountdown 10: no exit or door has ended the level yet, not even earlier in this tick.
			if (type == 213 && p.exitCountdown == 10 && inside(i, p.x, p.y))
			{
				if (level.levelIndex != 10)
				{
					if (Player.checkRequirements())
					{
						p.exitCountdown--;
					}
				}
				else if (!level.endingActive)
				{
					level.endingActive = true;
					vehicleIndex = i;
					(FelixGameCanvas.messageBox = new LoadingScene()).load("/end1.d", FelixGameCanvas.screenHeight - 2 * Assets.margin, true);
				}
			}

			if (isGate(type) && timers[i] != 0 && p.y > ys[i] && p.y - p.bodyHeight < ys[i] + heights[i]
					&& p.x + p.hitRange >= xs[i] && p.x - p.hitRange <= xs[i] + widths[i])
			{
				if (states[i] == 0 || p.inventory[states[i] - 1] == 1)
				{
					timers[i] = 0;
					frames[i] = 8;
				}
				else
				{
					p.objectContact = (byte) (p.x < xs[i] + widths[i] / 2 ? 1 : 0);
				}
			}

			// Not while rising or in a jump, so the player can jump off.
			if ((hasPath(type) || type == 203) && p.velocityY >= 0 && p.jumpCount <= 0
					&& p.x + p.hitRange > xs[i] && p.x - p.hitRange < xs[i] + widths[i]
					&& p.y >= ys[i] - 4 && p.y <= ys[i] + 8)
			{
				p.platform = i;
				p.collisionX = (xs[i] - oldX) * 8;
				p.collisionY = (ys[i] - 1 << 4) - p.positionY;
			}
		}

		// Once the exit is reached the countdown runs on by itself; at 0 Level ends the level.
		if (p.exitCountdown < 10)
		{
			p.exitCountdown--;
		}
	}
}
