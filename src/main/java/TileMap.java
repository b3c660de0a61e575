import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Two-layer tile map drawn into a wrap-around off-screen buffer. Level fills the map and sizes the
 * buffer; FelixGameCanvas scrolls it and copies it to the screen. Tile value 0 is empty, value n
 * draws cell n-1 of the layer's tile sheet, counted row by row.
 */
final class TileMap
{
	int tileWidth, tileHeight;

	// columns and cols are both the map width in tiles; rows is its height in tiles
	int columns, cols, rows;

	// map size in pixels
	int mapWidth, mapHeight;

	int viewWidth, viewHeight;

	int bufferWidth, bufferHeight;

	// posX and posY are the negated camera position
	int posX, posY, lastPosX, lastPosY;

	// map position of the buffer, and the wrap offsets inside it
	int bufferOriginX, bufferOriginY, bufferX, bufferY;

	int scrollX, scrollY;

	int backgroundColor;

	boolean bufferValid;

	Image buffer;

	Graphics bufferGraphics;

	Image[] layerImages = new Image[2];

	char[][] layerData = new char[2][];

	final void setLayerImage(int layer, Image image, int tw, int th)
	{
		layerImages[layer] = image;
		tileWidth = tw;
		tileHeight = th;
	}

	final void setMapSize(int c, int r)
	{
		columns = cols = c;
		rows = r;
		mapWidth = c * tileWidth;
		mapHeight = r * tileHeight;

		for (int layer = layerData.length - 1; layer >= 0; layer--)
		{
			layerData[layer] = new char[c * r];
		}
	}

	final void setTile(int layer, int col, int row, int tile)
	{
		layerData[layer][col + row * columns] = (char) tile;
	}

	/**
	 * Draws map cells startIndex + c + r * columns into the buffer at ((bufX + c * tileWidth) mod
	 * bufferWidth, (bufY + r * tileHeight) mod bufferHeight): the background colour, then layer 0,
	 * then layer 1.
	 */
	final void fillTileRange(int bufX, int bufY, int nCols, int nRows, int startIndex)
	{
		Graphics g = bufferGraphics;

		for (int r = 0; r < nRows; r++)
		{
			int dy = (bufY + r * tileHeight) % bufferHeight;

			for (int c = 0; c < nCols; c++)
			{
				int dx = (bufX + c * tileWidth) % bufferWidth;
				int index = startIndex + c + r * columns;

				g.setColor(backgroundColor);
				g.fillRect(dx, dy, tileWidth, tileHeight);

				for (int layer = 0; layer < layerImages.length; layer++)
				{
					int tile = layerData[layer][index] - 1;

					if (tile >= 0)
					{
						Image image = layerImages[layer];
						int perRow = image.getWidth() / tileWidth;

						g.drawRegion(image, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight,
								Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * Copies the region (sx, sy, w, h) of src to g at (dx, dy).
	 */
	static void drawTileRegion(Image src, Graphics g, int sx, int sy, int w, int h, int dx, int dy)
	{
		g.drawRegion(src, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
