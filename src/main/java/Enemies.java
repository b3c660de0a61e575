import javax.microedition.lcdui.Image;

/**
 * The pickups: a pool of 100 slots, filled from the highest index down; a slot is free while its
 * ids entry is INVALID_MARKER. ids and ys are the centre in pixels and the image of kind k is
 * Assets.images[k]. Rewards: 0 score 10, 1 energy +5, 2 the weapon with full ammo (10),
 * 140-143 inventory item 0-3, 212 a life, any other kind score 100; kinds from 144 count as
 * secrets. Entries from the level file stay (state INVALID_MARKER); drops from addEffect fall and
 * vanish after their state runs out, blinking at the end.
 */
final class Enemies
{
	int[] ids = new int[100];

	int[] ys = new int[100];

	int[] state = new int[100];

	int[] widths = new int[100];

	int[] sizes = new int[100];

	char[] types = new char[100];

	// bob counter; the entry is drawn |heights| / 2 lower
	byte[] heights = new byte[100];

	// speed x and y of a drop
	byte[] states2 = new byte[100];

	byte[] frames = new byte[100];

	byte[] timers = new byte[100];

	Image[] sprites = new Image[100];

	boolean[] visible = new boolean[100];

	private int take(int x, int y, int kind, int life)
	{
		for (int i = ids.length - 1; i >= 0; i--)
		{
			if (ids[i] == FelixGameCanvas.INVALID_MARKER)
			{
				ids[i] = x;
				ys[i] = y;
				types[i] = (char) kind;
				state[i] = life;
				heights[i] = states2[i] = frames[i] = timers[i] = 0;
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
			states2[i] = (byte) Random.nextSigned(2);
			frames[i] = -4;
		}
	}

	final void initEnemy(int i)
	{
		sprites[i] = Assets.images[types[i]];
		widths[i] = sprites[i].getWidth();
		sizes[i] = sprites[i].getHeight();
	}

	/**
	 * The slot of a pickup of this kind, or INVALID_MARKER when there is none.
	 */
	final int findIndex(int kind)
	{
		for (int i = ids.length - 1; i >= 0; i--)
		{
			if (ids[i] != FelixGameCanvas.INVALID_MARKER && types[i] == kind)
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

		for (int i = ids.length - 1; i >= 0; i--)
		{
			if (ids[i] == FelixGameCanvas.INVALID_MARKER)
			{
				continue;
			}

			if (++heights[i] > 8)
			{
				heights[i] = -8;
			}

			if (state[i] != FelixGameCanvas.INVALID_MARKER)
			{
				if (--state[i] <= 0)
				{
					ids[i] = FelixGameCanvas.INVALID_MARKER;
					continue;
				}

				// falls under gravity until the cell below is solid
				if (level.tileAtPixel(ids[i], ys[i] + frames[i] + sizes[i] / 2) == 1)
				{
					frames[i] = 0;
					states2[i] = 0;
				}
				else
				{
					ids[i] += states2[i];
					ys[i] += frames[i];
					if (frames[i] < 4)
					{
						frames[i]++;
					}
				}
			}

			if (Math.abs(ids[i] - p.x) >= widths[i] / 2 + p.hitRange || ys[i] + sizes[i] / 2 < p.y - p.bodyHeight || ys[i] - sizes[i] / 2 > p.y)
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
					ids[i] - Level.cameraX, ys[i] - Level.cameraY + level.viewTop, 64, 10) == -1)
			{
				// no free float: it is collected on a later tick
				continue;
			}

			if (kind >= 144)
			{
				p.secretsFound++;
			}

			ids[i] = FelixGameCanvas.INVALID_MARKER;
		}
	}
}
