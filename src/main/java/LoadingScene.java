import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The text message box (FelixGameCanvas.messageBox). It reads a .d text file (7-bit ASCII words
 * separated by spaces; line breaks count as spaces), wraps it into lines that fit the panel and
 * scrolls through them one line at a time: selectedIndex is the first line shown, count the number
 * of scroll positions.
 */
public final class LoadingScene
{
	StringBuffer text = new StringBuffer();
	boolean animated = true;
	String resourcePath;
	int selectedIndex, count;
	
	private int height;
	private Vector lines = new Vector();
	
	/**
	 * Reads the resource into text and lays it out. A missing file gives an empty box.
	 */
	void load(String path, int height, boolean flag)
	{
		resourcePath = path;
		
		try
		{
			InputStream in = Random.resourceClass.getResourceAsStream(path);
			
			if (in != null)
			{
				int c;
				
				while ((c = in.read()) != -1)
				{
					text.append(c < ' ' ? ' ' : (char) c);
				}
				
				in.close();
			}
		}
		catch (IOException e)
		{
		}
		
		setup(height, flag);
	}
	
	/**
	 * Wraps text at spaces into lines no wider than the panel's inner width, opens the panel and
	 * shows the box.
	 */
	void setup(int height, boolean flag)
	{
		this.height = height;
		FelixGameCanvas.viewX = 128 - Assets.panelWidth;
		FelixGameCanvas.viewWidth = Assets.panelWidth;
		FelixGameCanvas.zoomLevel = 0;
		
		String s = text.toString();
		String line = "";
		int start = 0;
		
		lines.removeAllElements();
		
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == ' ')
			{
				String word = s.substring(start, i);
				start = i + 1;
				
				if (word.length() == 0)
				{
					continue;
				}
				
				if (line.length() == 0)
				{
					line = word;
				}
				else if (Strings.textWidth(line + " " + word) > FelixGameCanvas.viewWidth - 12)
				{
					lines.addElement(line);
					line = word;
				}
				else
				{
					line = line + " " + word;
				}
			}
		}
		
		if (line.length() > 0)
		{
			lines.addElement(line);
		}
		
		// The last position shows the last full page of (height - 12) / fontHeight lines.
		count = lines.size() - (height - 12) / Strings.fontHeight + 1;
		
		if (count < 1)
		{
			count = 1;
		}
		
		selectedIndex = 0;
		FelixGameCanvas.messageShown = true;
	}
	
	void dispose()
	{
		FelixGameCanvas.messageShown = false;
	}
	
	/**
	 * Draws the panel, the lines from selectedIndex on and, when animated, a small arrow at the
	 * top or bottom while there is more text that way.
	 */
	void draw(Graphics graphics)
	{
		Audio.canvas.applyViewZoom(graphics, height);
		
		int x = FelixGameCanvas.viewX + 6;
		int y = FelixGameCanvas.viewY + 6;
		
		graphics.setColor(5261894);
		
		for (int i = selectedIndex; i < lines.size() && i < selectedIndex + (height - 12) / Strings.fontHeight; i++)
		{
			Strings.drawText((String) lines.elementAt(i), x, y, graphics);
			y += Strings.fontHeight;
		}
		
		if (animated)
		{
			x = FelixGameCanvas.viewX + FelixGameCanvas.viewWidth - 7;
			y = FelixGameCanvas.viewY + 6;
			
			if (selectedIndex > 0)
			{
				graphics.fillTriangle(x - 3, y, x - 6, y + 3, x, y + 3);
			}
			
			y += height - 13;
			
			if (selectedIndex < count - 1)
			{
				graphics.fillTriangle(x - 3, y, x - 6, y - 3, x, y - 3);
			}
		}
	}
}
