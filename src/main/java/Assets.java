import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static graphics store. Every sprite or image comes from the resource "/<number>"; a slot of
 * sprites or images uses its own index. The menu set loads at once, the game set one resource
 * per updateAssets call during the title (or all at once in loadLevelAssets), and each level
 * loads its tile sheets "/<level>_0.png" and "/<level>_1.png" (16x16 tiles) and the item
 * sprites in slots 20, 21, 24 and 31. Layout sizes are the frame sizes of the loaded sprites.
 */
final class Assets
{
	static Sprite[] sprites;
	static Image[] images = new Image[215];

	static Image backgroundImage, logoImage, gameOverImage, gameOverFlashImage, gameOverTextImage, layer0Tiles, layer1Tiles;
	static Sprite softKeys, toggleSprite, menuItemSprite, panelEdge, effectSprite, footerSprite, digitSprite;
	static int margin, panelWidth, softKeyWidth, softKeyHeight, iconWidth, menuItemWidth, menuItemHeight;
	static int effectWidth, effectHeight, effectOffset, footerHeight, tileStep, hudOffset, digitWidth, scrollOffset;

	/**
	 * True once updateAssets has loaded the whole game set.
	 */
	static boolean loaded;
	private static int step;

	// Game set, three numbers per resource: slot, frame columns, frame rows. Columns 0 loads
	// images[slot] instead of a sprite.
	private static final short[] GAME = { 10, 2, 1, 11, 6, 1, 12, 4, 1, 171, 1, 1, 172, 1, 1, 173, 1, 1, 175, 3, 1,
			176, 4, 1, 177, 4, 1, 205, 3, 1, 56, 1, 1, 73, 3, 1, 75, 1, 1, 76, 1, 1, 79, 4, 1, 80, 1, 1, 83, 1, 1,
			84, 2, 1, 87, 1, 1, 104, 3, 1, 179, 3, 1, 203, 1, 1, 204, 4, 1, 213, 4, 1, 66, 1, 1, 67, 1, 1, 68, 1, 1,
			69, 1, 1, 89, 1, 1, 90, 1, 1, 91, 1, 1, 92, 1, 1, 0, 0, 0, 1, 0, 0, 2, 0, 0, 140, 0, 0, 141, 0, 0,
			142, 0, 0, 143, 0, 0, 147, 0, 0, 151, 0, 0, 163, 0, 0, 212, 0, 0 };

	// Item sprites of a level, 6 frames each.
	private static final int[] LEVEL = { 20, 21, 24, 31 };

	private static Sprite load(int number, int columns, int rows)
	{
		Image image = Random.loadImage("/" + number);
		return new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
	}

	static void loadAssets()
	{
		digitSprite = load(194, 11, 1);
		digitWidth = digitSprite.getWidth();

		softKeys = load(195, 5, 1);
		softKeyWidth = softKeys.getWidth();
		softKeyHeight = softKeys.getHeight();

		toggleSprite = load(196, 5, 1);
		iconWidth = toggleSprite.getWidth();

		menuItemSprite = load(197, 1, 7);
		menuItemWidth = menuItemSprite.getWidth();
		menuItemHeight = menuItemSprite.getHeight();

		panelEdge = load(198, 1, 2);
		panelWidth = panelEdge.getWidth();
		margin = panelEdge.getHeight();
		// The panel's place, also read by the score screen before any message box opens.
		FelixGameCanvas.viewX = 128 - panelWidth;
		FelixGameCanvas.viewWidth = panelWidth;

		effectSprite = load(199, 4, 4);
		effectWidth = effectSprite.getWidth();
		effectHeight = effectSprite.getHeight();
		// Centres the sign hint over a sign one tile (16 px) wide.
		effectOffset = (16 - effectWidth) / 2;

		footerSprite = load(200, 2, 1);
		tileStep = footerSprite.getWidth();
		footerHeight = footerSprite.getHeight();

		sprites[210] = load(210, 1, 1);
	}

	/**
	 * Loads the next resource of the game set.
	 */
	static void updateAssets()
	{
		int slot = GAME[step];

		if (GAME[step + 1] == 0)
		{
			images[slot] = Random.loadImage("/" + slot);
		}
		else
		{
			sprites[slot] = load(slot, GAME[step + 1], GAME[step + 2]);
		}

		step += 3;
		loaded = step == GAME.length;
	}

	/**
	 * The background and the sprites that only the menu and options draw.
	 */
	static void releaseMenuAssets()
	{
		backgroundImage = null;
		softKeys = null;
		toggleSprite = null;
		menuItemSprite = null;
		sprites[210] = null;
	}

	/**
	 * Finishes loading the game set.
	 */
	static void loadLevelAssets()
	{
		while (!loaded)
		{
			updateAssets();
		}

		hudOffset = images[212].getWidth();
	}

	static void loadLevelGraphics(int levelIndex)
	{
		layer0Tiles = Random.loadImage("/" + levelIndex + "_0.png");
		layer1Tiles = Random.loadImage("/" + levelIndex + "_1.png");

		for (int i = LEVEL.length - 1; i >= 0; i--)
		{
			sprites[LEVEL[i]] = load(LEVEL[i], 6, 1);
		}
	}

	/**
	 * Drops the game set and the tile sheets; the level's item slots are dropped by Level.unload.
	 */
	static void releaseAssets()
	{
		for (int i = 0; i < GAME.length; i += 3)
		{
			if (GAME[i + 1] == 0)
			{
				images[GAME[i]] = null;
			}
			else
			{
				sprites[GAME[i]] = null;
			}
		}

		layer0Tiles = null;
		layer1Tiles = null;
		reset();
	}

	/**
	 * Starts the game set's loader over, so that the next loadLevelAssets loads it again.
	 */
	static void reset()
	{
		step = 0;
		loaded = false;
	}
}
