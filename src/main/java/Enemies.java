import javax.microedition.lcdui.Image;

/**
 * The pickups: a pool of 100 slots, filled from the highest index down; a slot is free while its
 * xs entry is INVALID_MARKER. xs and ys are the centre in pixels and the image of kind k is
 * Assets.images[k]. Rewards: 0 score 10, 1 energy +5, 2 the weapon with full ammo (10),
 * 140-143 inventory item 0-3, 212 a life, any other kind score 100; kinds from 144 count as
 * secrets. Entries from the level file stay (life INVALID_MARKER); drops from addEffect fall and
 * vanish after their life runs out, blinking at the end.
 */
final class Enemies
{
	int[] xs = new int[100];

	int[] ys = new int[100];

	int[] life = new int[100];

	int[] widths = new int[100];

	int[] heights = new int[100];

	char[] types = new char[100];

	// bob counter; the entry is drawn |offsets| / 2 lower
	byte[] offsets = new byte[100];

	// speed x and y of a drop
	byte[] speedX = new byte[100];

	byte[] speedY = new byte[100];

	byte[] timers = new byte[100];

	Image[] sprites = new Image[100];

	boolean[] visible = new boolean[100];

	private int take(int x, int y, int kind, int ticks)
	{
		for (int i = xs.length - 1; i >= 0; i--)
		{
			if (xs[i] == FelixGameCanvas.INVALID_MARKER)
			{
				xs[i] = x;
				ys[i] = y;
				types[i] = (char) kind;
				life[i] = ticks;
				offsets[i] = speedX[i] = speedY[i] = timers[i] = 0;
				initEnemy(i);
				return i;
			}
		}
		return -1;
	}

	final void add(int x, int y, int kind)
	{
		take(x, y, kind, FelixGameCanvas.INVALID_MARKER);
	}

	/**
	 * A drop that jumps up and falls, and lasts 100 ticks.
	 */
	final void addEffect(int x, int y, int kind)
	{
		int i = take(x, y, kind, 100);
		if (i != -1)
		{
			speedX[i] = (byte) Random.nextSigned(2);
			speedY[i] = -4;
		}
	}

	final void initEnemy(int i)
	{
		sprites[i] = Assets.images[types[i]];
		widths[i] = sprites[i].getWidth();
		heights[i] = sprites[i].getHeight();
	}

	/**
	 * The slot of a pickup of this kind, or INVALID_MARKER when there is none.
	 */
	final int findIndex(int kind)
	{
		for (int i = xs.length - 1; i >= 0; i--)
		{
			if (xs[i] != FelixGameCanvas.INVALID_MARKER && types[i] == kind)
			{
				return i;
			}
		}
		return FelixGameCanvas.INVALID_MARKER;
	}

	final void update()
	{
		Level level = FelixGameCanvas.level;
		Player p = level.player;

		for (int i = xs.length - 1; i >= 0; i--)
		{
			if (xs[i] == FelixGameCanvas.INVALID_MARKER)
			{
				continue;
			}

			if (++offsets[i] > 8)
			{
				offsets[i] = -8;
			}

			if (life[i] != FelixGameCanvas.INVALID_MARKER)
			{
				if (--life[i] <= 0)
				{
					xs[i] = FelixGameCanvas.INVALID_MARKER;
					continue;
				}

				// falls under gravity until the cell below is solid
				if (level.tileAtPixel(xs[i], ys[i] + speedY[i] + heights[i] / 2) == 1)
				{
					speedY[i] = 0;
					speedX[i] = 0;
				}
				else
				{
					xs[i] += speedX[i];
					ys[i] += speedY[i];
					if (speedY[i] < 4)
					{
						speedY[i]++;
					}
				}
			}

			if (Math.abs(xs[i] - p.x) >= widths[i] / 2 + p.hitRange || ys[i] + heights[i] / 2 < p.y - p.bodyHeight || ys[i] - heights[i] / 2 > p.y)
			{
				continue;
			}

			int kind = types[i];
			boolean item = kind >= 140 && kind < 144;

			if (kind == 1)
			{
				p.energy = Math.min(p.energy + 5, 20);
				level.hudDirty = true;
			}
			else if (kind == 2)
			{
				p.ammo = 10;
				level.hudDirty = true;
			}
			else if (level.spawnFloat(item ? 0 : kind == 212 ? 2 : 1, item ? kind - 140 : kind == 212 ? 1 : kind == 0 ? 10 : 100,
					xs[i] - Level.cameraX, ys[i] - Level.cameraY + level.viewTop, 64, 10) == -1)
			{
				// no free float: it is collected on a later tick
				continue;
			}

			if (kind >= 144)
			{
				p.secretsFound++;
			}

			xs[i] = FelixGameCanvas.INVALID_MARKER;
		}
	}
}
