import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game text: the small system font, the text table read from "/strings.txt" (one key=text line
 * each, UTF-8), and drawing of plain text and of the stat digits from Assets' glyph sprite.
 */
final class Strings
{
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int fontHeight = font.getHeight();

	private static Hashtable table = new Hashtable();

	static
	{
		try
		{
			InputStream input = Strings.class.getResourceAsStream("/strings.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;

			while ((b = input.read()) != -1)
			{
				bytes.write(b);
			}

			input.close();

			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;

			while (start < text.length())
			{
				int end = text.indexOf('\n', start);

				if (end < 0)
				{
					end = text.length();
				}

				String line = text.substring(start, end).trim();
				int split = line.indexOf('=');

				if (split > 0)
				{
					table.put(line.substring(0, split), line.substring(split + 1));
				}

				start = end + 1;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Text of the game's messages and labels. An unknown key gives the key itself.
	 */
	static String lookup(String key)
	{
		String text = (String) table.get(key);
		return text == null ? key : text;
	}

	static int textWidth(String text)
	{
		return font.stringWidth(text);
	}

	/**
	 * In the current colour, anchored top-left.
	 */
	static void drawText(String text, int x, int y, Graphics graphics)
	{
		graphics.setFont(font);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Centred on the 128-pixel-wide screen.
	 */
	static void drawTextCentered(String text, int y, Graphics graphics)
	{
		graphics.setFont(font);
		graphics.drawString(text, 64, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * A results-panel label at the left edge of the 10..118 clip, in the graphics' current font
	 * so that it matches the number drawn on the same row.
	 */
	static void drawLabelText(String text, int y, Graphics graphics)
	{
		graphics.drawString(text, 10, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the digits 0-9 and 'x' with the glyph sprite, advancing Assets.digitWidth each.
	 */
	static void drawStatText(String text, int x, int y, Graphics graphics)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			Assets.digitSprite.setFrame(c == 'x' ? 10 : c - '0');
			Assets.digitSprite.setPosition(x, y);
			Assets.digitSprite.paint(graphics);
			x += Assets.digitWidth;
		}
	}
}
