import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen score screen: tables of 9 entries (name, score, and the entry's id or position
 * on the score server, -1 for a local entry not yet sent; score -1 is a free slot) kept in a
 * record store, an in-canvas name editor for a new entry, and the online sync, which runs in
 * SyncThread against the server named by the application property Sync-URL.
 * State 2 is the table view, state 1 "connecting" while SyncThread runs. The owner draws the frame,
 * boxes, rows and soft-key labels and gives the label texts.
 */
final class ListComponent extends Canvas
{
	private static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int MAX_NAME = 8;
	
	private final String name;
	private final FelixGameCanvas owner;
	private final Font font;
	private final int leftKey, rightKey;
	private final int areaTop, areaBottom;
	private int state = 2;
	
	int x, y, width, itemX, itemY, itemWidth, top;
	int selectedColor, hintColor, hintX, hintWidth, borderColor;
	
	// Default name: the last name typed.
	String defaultName = "";
	String[][] entryTexts;
	int[][] slotScores;
	int[][] slotIds;
	int currentGroup, entryIndex;
	
	// The name editor: edit is null when no name is being typed; cursor is its position.
	private StringBuffer edit;
	private int cursor;
	
	String baseUrl;
	final String responsePrefix = "OK:";
	private String sessionKey;
	
	/**
	 * x is the left of both boxes (y and itemY, their text x, start 3 pixels in) and w their width;
	 * y is the top of the title box and h the height of the whole screen area. Loads the tables.
	 */
	ListComponent(String name, FelixGameCanvas owner, Font font, int leftKey, int rightKey, int tables, int x, int y, int w, int h)
	{
		setFullScreenMode(true);
		
		this.name = name;
		this.owner = owner;
		this.font = font;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		
		this.x = itemX = x;
		this.y = itemY = x + 3;
		width = itemWidth = w;
		top = areaTop = y;
		areaBottom = y + h;
		
		baseUrl = Audio.midlet.getAppProperty("Sync-URL");
		
		entryTexts = new String[tables][9];
		slotScores = new int[tables][9];
		slotIds = new int[tables][9];
		
		for (int t = 0; t < tables; t++)
		{
			for (int i = 0; i < 9; i++)
			{
				entryTexts[t][i] = "";
				slotScores[t][i] = -1;
				slotIds[t][i] = -1;
			}
		}
		
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			
			defaultName = in.readUTF();
			sessionKey = in.readUTF();
			
			for (int t = 0; t < tables; t++)
			{
				for (int i = 0; i < 9; i++)
				{
					slotIds[t][i] = in.readInt();
					entryTexts[t][i] = in.readUTF();
					slotScores[t][i] = in.readInt();
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * v is the y where the table box starts, below the title box.
	 */
	void setBottom(int v)
	{
		top = v;
	}
	
	void refresh()
	{
		repaint();
	}
	
	/**
	 * True if the score enters the current table: slot 8 holds the lowest score or is free (-1).
	 */
	boolean qualifies(int score)
	{
		return score > slotScores[currentGroup][8];
	}
	
	void selectTable(int table)
	{
		currentGroup = table;
		entryIndex = 0;
	}
	
	/**
	 * Puts the entry below the entries with equal or higher scores in the current table, moves
	 * the lower ones down and drops the last. select makes it the selected entry.
	 */
	void insertEntry(int id, String text, String extra, int score, boolean select, boolean online)
	{
		int t = currentGroup;
		int slot = 0;
		
		while (slot < 9 && slotScores[t][slot] >= score)
		{
			slot++;
		}
		
		if (slot == 9)
		{
			return;
		}
		
		for (int i = 8; i > slot; i--)
		{
			slotIds[t][i] = slotIds[t][i - 1];
			entryTexts[t][i] = entryTexts[t][i - 1];
			slotScores[t][i] = slotScores[t][i - 1];
		}
		
		slotIds[t][slot] = id;
		entryTexts[t][slot] = text;
		slotScores[t][slot] = score;
		
		if (select)
		{
			entryIndex = slot;
		}
	}
	
	/**
	 * Starts typing a name for the selected entry, from text, with the cursor at pos.
	 */
	void beginEdit(String text, int score, int pos)
	{
		edit = new StringBuffer(text);
		cursor = pos;
		repaint();
	}
	
	void setState(int state)
	{
		this.state = state;
		repaint();
	}
	
	/**
	 * Shows the table from its first slot again.
	 */
	void finishSync()
	{
		selectTable(currentGroup);
	}
	
	/**
	 * Generated once, then kept in the record store.
	 */
	String getSessionKey()
	{
		if (sessionKey == null)
		{
			sessionKey = Long.toString(System.currentTimeMillis());
		}
		
		return sessionKey;
	}
	
	/**
	 * The number of local entries of the current table not yet given an online position.
	 */
	int maxSlots()
	{
		int n = 0;
		
		for (int i = 0; i < 9; i++)
		{
			if (slotIds[currentGroup][i] == -1 && slotScores[currentGroup][i] != -1)
			{
				n++;
			}
		}
		
		return n;
	}
	
	int findSlot(int id)
	{
		for (int i = 0; i < 9; i++)
		{
			if (slotIds[currentGroup][i] == id)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Writes the default name, the session key and all tables as the one record of the store.
	 */
	void saveAll()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			
			out.writeUTF(defaultName);
			out.writeUTF(getSessionKey());
			
			for (int t = 0; t < slotScores.length; t++)
			{
				for (int i = 0; i < 9; i++)
				{
					out.writeInt(slotIds[t][i]);
					out.writeUTF(entryTexts[t][i]);
					out.writeInt(slotScores[t][i]);
				}
			}
			
			byte[] data = bytes.toByteArray();
			
			FelixGameCanvas.deleteStore(name);
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * HTTP GET; the body, or null on any error (also when baseUrl was not set). Both callers
	 * pass true for read.
	 */
	static String request(String url, boolean read)
	{
		HttpConnection connection = null;
		InputStream in = null;
		
		try
		{
			connection = (HttpConnection) Connector.open(url);
			
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				return null;
			}
			
			in = connection.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int c;
			
			while ((c = in.read()) != -1)
			{
				body.write(c);
			}
			
			return new String(body.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	static String encodeChars(char[] chars)
	{
		return new String(chars);
	}
	
	/**
	 * Percent-encodes every character but letters and digits (characters up to 255).
	 */
	static String encodeFragment(String s)
	{
		StringBuffer b = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
			{
				b.append(c);
			}
			else
			{
				b.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 15)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		
		return b.toString();
	}
	
	/**
	 * The non-empty pieces of s between separators.
	 */
	static Vector split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == separator)
			{
				if (i > start)
				{
					parts.addElement(s.substring(start, i));
				}
				
				start = i + 1;
			}
		}
		
		return parts;
	}
	
	/**
	 * Table view: up/down select an entry, the left soft key syncs, the right one goes back to the
	 * menu. While a name is typed: printable key codes type at the cursor, up/down change the
	 * letter, left/right move the cursor, the left soft key or fire confirms, the right soft key
	 * deletes. Keys do nothing while connecting.
	 */
	protected final void keyPressed(int key)
	{
		if (state == 1)
		{
			return;
		}
		
		if (edit == null)
		{
			if (key == leftKey)
			{
				setState(1);
				new SyncThread(this).start();
				return;
			}
			
			if (key == rightKey)
			{
				owner.showMainMenu();
				return;
			}
			
			int action = getGameAction(key);
			
			if (action == UP && entryIndex > 0)
			{
				entryIndex--;
			}
			else if (action == DOWN && entryIndex < 8)
			{
				entryIndex++;
			}
		}
		else if (key == rightKey)
		{
			if (cursor < edit.length())
			{
				edit.deleteCharAt(cursor);
			}
			else if (cursor > 0)
			{
				edit.deleteCharAt(--cursor);
			}
		}
		else if (key >= 32 && key < 127)
		{
			if (cursor < MAX_NAME)
			{
				if (cursor == edit.length())
				{
					edit.append((char) key);
				}
				else
				{
					edit.setCharAt(cursor, (char) key);
				}
				
				cursor++;
			}
		}
		else if (key == leftKey || getGameAction(key) == FIRE)
		{
			defaultName = edit.toString();
			entryTexts[currentGroup][entryIndex] = defaultName;
			edit = null;
			
			saveAll();
		}
		else
		{
			int action = getGameAction(key);
			
			if (action == LEFT && cursor > 0)
			{
				cursor--;
			}
			else if (action == RIGHT && cursor < edit.length())
			{
				cursor++;
			}
			else if ((action == UP || action == DOWN) && cursor < MAX_NAME)
			{
				if (cursor == edit.length())
				{
					edit.append(' ');
				}
				
				int n = CHARS.length();
				edit.setCharAt(cursor, CHARS.charAt((CHARS.indexOf(edit.charAt(cursor)) + (action == UP ? 1 : -1) + n) % n));
			}
		}
		
		repaint();
	}
	
	/**
	 * Labels (owner.menuLabel): 10 title, 4 sync, 1 back, 0 connecting, 2 enter name, 3 OK,
	 * 5 delete, 6 free slot. A row shows the name and the score; the selected row has the
	 * highlight bar, the row being typed is drawn as the current item.
	 */
	protected final void paint(Graphics g)
	{
		FelixGameCanvas o = owner;
		int fh = font.getHeight();
		int rows = (areaBottom - top - 6) / fh;
		int first = entryIndex < rows ? 0 : entryIndex - rows + 1;
		
		o.drawMenuBackdrop(g);
		g.setFont(font);
		
		o.drawBox(g, x, areaTop, width, top - areaTop);
		g.setColor(selectedColor);
		g.drawString(o.menuLabel(state == 1 ? 0 : edit != null ? 2 : 10), y, areaTop + 3, Graphics.TOP | Graphics.LEFT);
		
		// The table box is a frame only, so the highlight bar shows against the panel.
		g.setColor(hintColor);
		g.drawRect(itemX + 1, top + 1, itemWidth - 2, areaBottom - top - 2);
		
		for (int i = first; i < 9 && i < first + rows; i++)
		{
			int rowY = top + 3 + (i - first) * fh;
			String text = entryTexts[currentGroup][i];
			
			g.setColor(hintColor);
			
			if (i == entryIndex && edit != null)
			{
				o.drawSelectableItem(g, hintX, rowY - 2, hintWidth, fh + 4, true, true);
				text = edit.toString();
				
				int cursorX = itemY + font.stringWidth(text.substring(0, cursor));
				g.drawLine(cursorX, rowY + fh - 1, cursorX + font.charWidth('A'), rowY + fh - 1);
			}
			else if (i == entryIndex)
			{
				g.setColor(borderColor);
				g.fillRect(hintX + 2, rowY, hintWidth - 4, fh);
				g.setColor(hintColor);
			}
			
			if (slotScores[currentGroup][i] == -1)
			{
				text = o.menuLabel(6);
			}
			else
			{
				g.drawString(String.valueOf(slotScores[currentGroup][i]), itemX + itemWidth - 3, rowY, Graphics.TOP | Graphics.RIGHT);
			}
			
			g.drawString(text, itemY, rowY, Graphics.TOP | Graphics.LEFT);
		}
		
		if (state != 1)
		{
			o.drawLabel(g, o.menuLabel(edit != null ? 3 : 4));
			o.drawPanelLabel(g, o.menuLabel(edit != null ? 5 : 1));
		}
	}
}
