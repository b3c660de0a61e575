import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level's enemies: walkers that patrol between two points (kind 21 up and down on a thread),
 * and the boss, kind 31. A pool of 50 slots, indexed by the level file; a slot is free while its
 * xFixed entry is INVALID_MARKER. xFixed is the left edge << 4, xs and ys the top-left corner in
 * pixels. An enemy hurts the player on touch, loses energy to shots and at 0 plays its death animation
 * (mode 1). The sprite of kind k is Assets.sprites[k].
 */
final class Items
{
	int[] xFixed = new int[50];

	int[] xs = new int[50];

	int[] ys = new int[50];

	int[] ys2 = new int[50];

	// patrol ends (x, or y for kind 21) and the start y
	int[] rangeStart = new int[50];

	int[] rangeMid = new int[50];

	int[] rangeEnd = new int[50];

	int[] widths = new int[50];

	int[] heights = new int[50];

	int[] ext1 = new int[50];

	// touch distance and the damage dealt on touch
	int[] radius = new int[50];

	int[] damage = new int[50];

	int[] spriteId = new int[50];

	char[] types = new char[50];

	// movement mode: 2 walk, 5 fly, 1 dying
	byte[] modes = new byte[50];

	byte[] frames = new byte[50];

	// facing and direction: 1 right or down, 0 left or up
	byte[] directions = new byte[50];

	byte[] energy = new byte[50];

	byte[] speed = new byte[50];

	byte[] state = new byte[50];

	byte[] hitTimer = new byte[50];

	byte[] timers = new byte[50];

	byte[] flags = new byte[50];

	byte[] ext2 = new byte[50];

	byte[] ext3 = new byte[50];

	byte[] ext4 = new byte[50];

	byte[] offsets = new byte[50];

	boolean[] visible = new boolean[50];

	Sprite[] sprites = new Sprite[50];

	// set while the boss intro "/200.d" is still to come; timer counts down its delay in ms
	boolean activated;

	int timer;

	static int spriteFor(char kind)
	{
		return kind;
	}

	static int maxEnergy(char kind)
	{
		return 10;
	}

	static void drawBar(Graphics g, int width, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * The frame counter runs 0..11: sprite frames 0..3 at three ticks each.
	 */
	final int frameCount()
	{
		return 12;
	}

	final void setup(int slot)
	{
		directions[slot] = 0;
		initItem(slot);
	}

	/**
	 * Sets what follows from the kind: sprite, size, speed (in 1/16 px a tick), touch radius and
	 * damage.
	 */
	final void initItem(int i)
	{
		sprites[i] = Assets.sprites[spriteFor(types[i])];
		widths[i] = sprites[i].getWidth();
		heights[i] = sprites[i].getHeight();
		speed[i] = (byte) (types[i] == 20 ? Random.nextInt(4) + 4 : 4);
		radius[i] = 13;
		damage[i] = 3;
	}

	final void finishLoading()
	{
		activated = false;
		timer = 1000;

		for (int i = xFixed.length - 1; i >= 0; i--)
		{
			if (xFixed[i] != FelixGameCanvas.INVALID_MARKER && types[i] == 31)
			{
				activated = true;
			}
		}
	}

	final void update()
	{
		Player p = FelixGameCanvas.level.player;

		for (int i = xFixed.length - 1; i >= 0; i--)
		{
			if (xFixed[i] == FelixGameCanvas.INVALID_MARKER)
			{
				continue;
			}

			if (++offsets[i] > 10)
			{
				offsets[i] = -10;
			}

			if (modes[i] == 1)
			{
				if (++frames[i] >= 11)
				{
					xFixed[i] = FelixGameCanvas.INVALID_MARKER;
				}
				continue;
			}

			if (energy[i] <= 0)
			{
				modes[i] = 1;
				frames[i] = 0;
				p.itemsFound++;
				continue;
			}

			if (++frames[i] >= frameCount())
			{
				frames[i] = 0;
			}

			int low = Math.min(rangeStart[i], rangeEnd[i]);
			int high = Math.max(rangeStart[i], rangeEnd[i]);
			int dir = directions[i] == 1 ? 1 : -1;

			if (types[i] == 21)
			{
				ys[i] += dir;
				if (ys[i] <= low || ys[i] >= high)
				{
					directions[i] = (byte) (ys[i] <= low ? 1 : 0);
				}
			}
			else
			{
				xFixed[i] += dir * (speed[i] << 2);
				xs[i] = xFixed[i] >> 4;
				if (xs[i] <= low || xs[i] >= high)
				{
					directions[i] = (byte) (xs[i] <= low ? 1 : 0);
				}
			}

			if (Math.abs(xs[i] + widths[i] / 2 - p.x) < radius[i] + p.hitRange
					&& Math.abs(ys[i] + heights[i] / 2 - p.y + p.bodyHeight / 2) < radius[i] + p.bodyHeight / 2)
			{
				p.hit(damage[i]);
			}
		}
	}
}
