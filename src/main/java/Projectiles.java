import javax.microedition.lcdui.game.Sprite;

/**
 * The player's shots: a small pool that Level fires into and updates, and FelixGameCanvas draws.
 * A slot is free while its ids entry is INVALID_MARKER. xs and ys are the shot's centre in pixels.
 */
final class Projectiles
{
	int[] ids = new int[8];

	int[] xs = new int[8];

	int[] ys = new int[8];

	byte[] widths = new byte[8];

	byte[] heights = new byte[8];

	// 1 flies right (drawn TRANS_NONE), 0 flies left
	byte[] facing = new byte[8];

	int[] frames = new int[8];

	int[] damage = new int[8];

	Sprite[] sprites = new Sprite[8];

	boolean[] visible = new boolean[8];

	/**
	 * Takes the last free slot for a shot at (x, y) flying in direction dir. The slot's sprite is
	 * set afterwards with setSprite. Returns the slot, or -1 when the pool is full.
	 */
	final int fire(int x, int y, byte dir, int id)
	{
		for (int i = ids.length - 1; i >= 0; i--)
		{
			if (ids[i] == FelixGameCanvas.INVALID_MARKER)
			{
				ids[i] = id;
				xs[i] = x;
				ys[i] = y;
				facing[i] = dir;
				frames[i] = 0;
				damage[i] = 1;
				sprites[i] = null;
				widths[i] = 1;
				heights[i] = 1;
				visible[i] = false;
				return i;
			}
		}
		return -1;
	}

	final void setSprite(int slot, Sprite sprite)
	{
		sprites[slot] = sprite;
		widths[slot] = (byte) sprite.getWidth();
		heights[slot] = (byte) sprite.getHeight();
	}

	/**
	 * Moves every shot 6 pixels a tick and animates it. A shot is freed when it leaves the screen,
	 * meets a solid cell, or meets a living item, which then loses damage energy.
	 */
	final void update()
	{
		Level level = FelixGameCanvas.level;
		Items items = level.items;

		for (int i = ids.length - 1; i >= 0; i--)
		{
			if (ids[i] == FelixGameCanvas.INVALID_MARKER)
			{
				continue;
			}

			xs[i] += facing[i] == 0 ? -6 : 6;

			if (sprites[i] != null && ++frames[i] >= sprites[i].getFrameSequenceLength())
			{
				frames[i] = 0;
			}

			int w = widths[i];
			int h = heights[i];
			int left = xs[i] - w / 2;
			int top = ys[i] - h / 2;

			if (!FelixGameCanvas.isOnScreen(left, top, w, h) || level.tileAt(xs[i] >> 4, ys[i] >> 4) == 1)
			{
				ids[i] = FelixGameCanvas.INVALID_MARKER;
				continue;
			}

			for (int n = items.xFixed.length - 1; n >= 0; n--)
			{
				if (items.xFixed[n] != FelixGameCanvas.INVALID_MARKER && items.energy[n] > 0)
				{
					int itemX = items.xFixed[n] >> 4;
					int itemY = items.ys[n];

					if (left < itemX + items.widths[n] && itemX < left + w && top < itemY + items.heights[n] && itemY < top + h)
					{
						items.energy[n] -= damage[i];
						ids[i] = FelixGameCanvas.INVALID_MARKER;
						break;
					}
				}
			}
		}
	}
}
