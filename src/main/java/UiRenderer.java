/*
 * Static helpers for a Java ME game screen. They draw menus, lists, message boxes, stat bars and a
 * nine-digit entry panel by tiling or cropping regions of two images loaded when the class
 * initialises. They wrap text to a pixel width with the small proportional font, and store account
 * details and cached city images in RMS record stores. Nearly every draw call changes the Graphics
 * clip and leaves it changed, so callers should set their own clip before drawing freely.
 * textBuffer is shared state that drawStatBars clears and refills on every call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class UiRenderer
{
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Scratch buffer reused for the numbers drawStatBars shows; each use empties it with
	 * setLength(0) first, so its contents do not survive a drawStatBars call.
	 */
	public static StringBuffer textBuffer = new StringBuffer();
	/**
	 * Searched linearly by isWalkableTile; the order of entries does not affect the result.
	 */
	public static final byte[] walkableTiles = { 0, 3, 5, 7, 9, 11, 13, 14, 15, 19, 21, 26, 28, 31, 32, 34, 36, 39, 41, 45, 44, 43 };
	public static final int[] palette = new int[] { 13446607, 0, 469495, 16711680 };
	/**
	 * loadImage returns null if the resource cannot be read, and the draw helpers that use sheet
	 * or icons would then fail.
	 */
	public static final Image sheet = loadImage("/res.png");
	public static final Image icons = loadImage("/uf.png");
	/**
	 * Each rectangle is {srcX, srcY, width, height} inside sheet; drawTiled and drawImageRegion
	 * take these four values to crop one region.
	 */
	public static final int[] panelRect = new int[] { 0, 0, 176, 32 };
	public static final int[] headerRect = new int[] { 0, 32, 176, 32 };
	public static final int[] leftArrowRect = new int[] { 0, 64, 30, 21 };
	public static final int[] rightArrowRect = new int[] { 30, 64, 30, 21 };
	public static final int[] okButtonRect = new int[] { 60, 64, 21, 14 };
	public static final int[] prevArrowRect = new int[] { 112, 64, 13, 9 };
	public static final int[] nextArrowRect = new int[] { 99, 64, 13, 9 };
	public static final int[] upArrowRect = new int[] { 90, 64, 9, 13 };
	public static final int[] downArrowRect = new int[] { 81, 64, 9, 13 };
	public static final int[] checkRect = new int[] { 124, 64, 13, 13 };
	public static final int[] starRect = new int[] { 138, 64, 11, 12 };
	public static final int[] dotRect = new int[] { 149, 64, 11, 11 };
	public static final int[] confirmRect = new int[] { 60, 78, 26, 17 };

	public static boolean isWalkableTile(byte code)
	{
		for (int index = 0; index < walkableTiles.length; ++index)
		{
			if (code == walkableTiles[index])
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Lowercases the whole string, then puts the uppercased first character of the original in
	 * front, so "hELLO" becomes "Hello". An empty string fails on index 0 and a null text throws,
	 * and both return "".
	 */
	public static String capitalize(String text)
	{
		try
		{
			char[] chars;
			(chars = text.toLowerCase().toCharArray())[0] = text.toUpperCase().charAt(0);
			return new String(chars);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Splits text into lines that fit maxWidth pixels, measured with font and broken at any
	 * character rather than at spaces. "\r\n" and "//" both count as line breaks, so "A//B" yields
	 * {"A", "B"}. A null text becomes "" and yields {""}. A trailing newline leaves an empty last
	 * line.
	 */
	public static String[] wrapText(String text, int maxWidth)
	{
		text = replaceAll(text, "\r\n", "\n");
		text = replaceAll(text, "//", "\n");
		Vector lines = new Vector();

		while (true)
		{
			int breakIndex;
			String line;
			// findWrapIndex returning 0 means the rest fits, so it becomes the last line and the
			// collected lines are returned.
			if ((breakIndex = findWrapIndex(text, maxWidth)) == 0)
			{
				lines.addElement(text);
				String[] result = new String[lines.size()];
				lines.copyInto(result);
				return result;
			}

			// When the break came from a newline, the index points just past it, so the newline
			// itself is dropped from the line.
			if (text.charAt(breakIndex - 1) == '\n')
			{
				line = text.substring(0, breakIndex - 1);
			}
			else
			{
				line = text.substring(0, breakIndex);
			}

			lines.addElement(line);
			text = text.substring(breakIndex, text.length());
		}
	}

	// Returns the index where the first line ends, or 0 when the whole text fits.
	private static int findWrapIndex(String text, int maxWidth)
	{
		// breakIndex trails index by one character, so breakIndex + 1 is the count of characters
		// read before the current one.
		int breakIndex = 0;
		int width = 0;
		int index = 0;

		while (true)
		{
			if (index >= text.length())
			{
				return 0;
			}

			char ch;
			if ((ch = text.charAt(index)) == '\n')
			{
				if (index == 0)
				{
					// A newline at the very start yields index 1, which wrapText turns into an
					// empty line.
					return breakIndex + 1;
				}
				// breakIndex equals index - 1 here, so this returns the position just after the
				// newline; for "ab\ncd" it returns 3 and the line is "ab".
				return breakIndex + 2;
			}

			if ((width += font.charWidth(ch)) > maxWidth)
			{
				// Returns the count of characters that fit. If even the first character is too
				// wide, it still returns 1, so wrapText always advances by at least one character.
				return breakIndex + 1;
			}

			breakIndex = index;
			++index;
		}
	}

	/**
	 * Copies text with every occurrence of target replaced. The scan continues after each inserted
	 * replacement, so the replacement is never searched again. A null text gives "".
	 */
	public static final String replaceAll(String text, String target, String replacement)
	{
		if (text == null)
		{
			return "";
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			int targetLength = target.length();

			int found;
			while ((found = text.indexOf(target)) != -1)
			{
				buffer.append(text.substring(0, found));
				buffer.append(replacement);
				text = text.substring(found + targetLength);
			}

			buffer.append(text);
			return buffer.toString();
		}
	}

	/**
	 * Decodes an encoded image from a byte array, returning null if decoding fails or data is
	 * null.
	 */
	public static final Image loadImageBytes(byte[] data)
	{
		try
		{
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Loads an image from a resource path in the application package, printing the error and
	 * returning null on failure.
	 */
	public static final Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static final void drawMenu(Graphics g, String[] lines, int offset, int selected)
	{
		drawTiled(g, sheet, 0, 0, 240, 320, panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
		g.setClip(0, 0, 240, 320);
		if (lines != null && lines.length > 0)
		{
			g.setColor(8557271);
			// Rows are 18 px tall starting at y 40, with at most 13 shown, the same page size that
			// pageCount and pageRowCount use. selected is the row on screen.
			g.fillRect(0, 40 + selected * 18, 240, 18);
			drawLines(g, 10, 40, lines, offset, Math.min(lines.length, 13));
		}
	}

	public static final void drawPopupMenu(Graphics g, String[] lines, int offset, int selected)
	{
		// The box starts at y 35 with 18 px per line plus 10 px of padding; the highlight below is
		// offset 5 px into that padding.
		drawTiled(g, sheet, 0, 35, 240, lines.length * 18 + 10, headerRect[0], headerRect[1], headerRect[2], headerRect[3]);
		g.setClip(0, 20, 240, lines.length * 18 + 10);
		g.setClip(0, 0, 240, 320);
		if (lines != null && lines.length > 0)
		{
			g.setColor(8557271);
			g.fillRect(0, 35 + selected * 18 + 5, 240, 18);
			drawLines(g, 10, 40, lines, offset, Math.min(lines.length, 13));
		}
	}

	public static final void drawSmallMenu(Graphics g, String[] items, int offset, int selected)
	{
		// A box 80 px wide on the left edge, 18 px per item plus 8; for 3 items it is 62 px tall.
		int height = items.length * 18 + 8;
		drawTiled(g, sheet, 0, 32, 80, height, headerRect[0], headerRect[1], headerRect[2], headerRect[3]);
		g.setClip(0, 32, 80, height);
		if (items != null && items.length > 0)
		{
			g.setColor(8557271);
			// The highlight uses offset + selected, while every item is drawn starting from index
			// 0.
			g.fillRect(0, 32 + (offset + selected) * 18 + 2, 80, 18);
			drawLines(g, 2 * 2, 32 + 3, items, 0, items.length);
		}
	}

	/**
	 * Same layout as drawSmallMenu, placed at x 160 on the right edge of the 240 px screen.
	 */
	public static final void drawRightMenu(Graphics g, String[] items, int offset, int selected)
	{
		int height = items.length * 18 + 8;
		drawTiled(g, sheet, 80 * 2, 32, 80, height, headerRect[0], headerRect[1], headerRect[2], headerRect[3]);
		g.setClip(80 * 2, 32, 80, height);
		if (items != null && items.length > 0)
		{
			g.setColor(8557271);
			g.fillRect(80 * 2, 32 + (offset + selected) * 18 + 2, 80, 18);
			drawLines(g, 80 * 2 + 2, 32 + 3, items, 0, items.length);
		}
	}

	public static final void drawTextBox(Graphics g, Vector messages)
	{
		// Only the last message in the vector is shown, wrapped to 200 px; an empty vector throws.
		String[] lines = wrapText((String)messages.elementAt(messages.size() - 1), 80 * 2 + 40);
		// One spare row is added below the text; two wrapped lines give (2 + 1) * 18 + 2 = 56 px
		// from y 120.
		int height = (lines.length + 1) * 18 + 2;
		drawTiled(g, sheet, 0, 120, 80 * 2 + 80, height, headerRect[0], headerRect[1], headerRect[2], headerRect[3]);
		g.setClip(0, 120, 80 * 2 + 80, height);
		g.setColor(16777215);

		for (byte row = 0; row < lines.length; ++row)
		{
			g.drawString(lines[row], 10, 120 + row * 18, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the same wrapped box as drawTextBox for a single string, then adds the left and right
	 * arrow images at y 285 on the two screen edges.
	 */
	public static final void drawMessage(Graphics g, String text)
	{
		String[] lines = wrapText(text, 80 * 2 + 40);
		int height = (lines.length + 1) * 18 + 2;
		drawTiled(g, sheet, 0, 120, 80 * 2 + 80, height, headerRect[0], headerRect[1], headerRect[2], headerRect[3]);
		g.setClip(0, 120, 80 * 2 + 80, height);
		g.setColor(16777215);

		for (byte row = 0; row < lines.length; ++row)
		{
			g.drawString(lines[row], 10, 120 + row * 18, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 299, 80 * 2 + 80, 21);
		drawImageRegion(g, sheet, 0, 285, leftArrowRect[2], leftArrowRect[3], leftArrowRect[0], leftArrowRect[1]);
		drawImageRegion(g, sheet, 240 - rightArrowRect[2], 285, rightArrowRect[2], rightArrowRect[3], rightArrowRect[0], rightArrowRect[1]);
	}

	public static final void drawPagedList(Graphics g, String[] lines, int offset)
	{
		drawPagedListWithHeader(g, lines, offset, null);
	}

	/**
	 * Draws a scrolling list on a full-screen background with an optional image centred at the
	 * top. A page holds 16 rows, minus the rows the image takes.
	 */
	public static final void drawPagedListWithHeader(Graphics g, String[] lines, int offset, SpriteFrame header)
	{
		drawTiled(g, sheet, 0, 0, 80 * 2 + 80, 80 * 4, panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
		byte headerRows = 0;
		g.setClip(0, 0, 80 * 2 + 80, 80 * 4);
		if (header != null)
		{
			// Image height in 18 px rows plus 2 spare; a 40 px tall image takes 40 / 18 + 2 = 4
			// rows, leaving 12 list rows starting at y 92.
			headerRows = (byte)(header.frameImage.getHeight() / 18 + 2);
			g.drawImage(header.frameImage, (240 - header.frameImage.getWidth()) / 2, 7, Graphics.TOP | Graphics.LEFT);
		}

		if (lines != null && lines.length > 0)
		{
			if (lines.length > 8 * 2 - headerRows)
			{
				drawLines(g, 5, 20 + headerRows * 18, lines, offset, 8 * 2 - headerRows);
				// Arrows at x 118 mark that rows exist above (offset > 0) or below the visible
				// window.
				if (offset > 0)
				{
					drawImageRegion(g, sheet, 118, 2, prevArrowRect[2], prevArrowRect[3], prevArrowRect[0], prevArrowRect[1]);
				}

				if (offset + 8 * 2 - headerRows < lines.length)
				{
					drawImageRegion(g, sheet, 118, 80 * 4 - 10, nextArrowRect[2], nextArrowRect[3], nextArrowRect[0], nextArrowRect[1]);
				}
			}
			else
			{
				// When everything fits, offset is ignored and the list is drawn from its first
				// row.
				drawLines(g, 5, 20 + headerRows * 18, lines, 0, lines.length);
			}
		}
	}

	/**
	 * A 32 px frame across the top holding a portrait icon and the stat bars; gender 0 picks the
	 * icon at srcX 20, any other value the one at srcX 0.
	 */
	public static void drawStatusBar(Graphics g, PlayerProfile profile)
	{
		drawFrame(g, 0, 32);
		drawImageRegion(g, icons, 36, 4, 20, 20, (profile.gender == 0 ? 1 : 0) * 20, 40);
		drawStatBars(g, profile.hp, profile.maxHp, profile.mp, profile.maxMp, profile.level, 58, 4);
	}

	/**
	 * Fills the inside with headerRect tiles, then draws a black rounded outline with a lighter
	 * one just inside it.
	 */
	public static void drawFrame(Graphics g, int y, int height)
	{
		drawTiled(g, sheet, 1, y + 1, 236, height - 2, headerRect[0], headerRect[1], headerRect[2], headerRect[3]);
		g.setClip(0, 0, 80 * 2 + 80, 80 * 4);
		g.setColor(0);
		g.drawRoundRect(0, y, 238, height, 4, 4);
		g.setColor(14731953);
		g.drawRoundRect(1, y + 1, 236, height - 2, 4, 4);
	}

	public static void drawStatBars(Graphics g, short hp, short maxHp, short mp, short maxMp, short level, int x, int y)
	{
		// The shift cancels the +31 and +4 used in every coordinate below, so the bar backgrounds
		// start at the x, y passed in.
		x -= 31;
		y -= 4;
		g.setClip(0, 0, 80 * 2 + 80, 80 * 4);
		g.setColor(6815744);
		g.fillRoundRect(x + 31, y + 4, 79, 7, 8, 8);
		g.fillRoundRect(x + 31, y + 12, 79, 7, 8, 8);
		g.setColor(16512455);
		g.drawRoundRect(x + 30, y + 4, 80, 6, 8, 8);
		g.drawRoundRect(x + 30, y + 12, 80, 6, 8, 8);
		g.setColor(16777215);
		int hpLength;
		int mpLength;
		// Without a positive maxHp, both values are shown as "????".
		if (maxHp > 0)
		{
			// Fill length scales to 75 px; hp 30 of maxHp 120 gives 75 * 30 / 120 = 18. A zero
			// maxMp gives an empty MP bar.
			hpLength = maxHp == 0 ? 0 : 75 * hp / maxHp;
			mpLength = maxMp == 0 ? 0 : 75 * mp / maxMp;
			// Integer division can round a small positive value to 0; hp 1 of 100 gives 0, which
			// is raised to 1 so a non-zero value still shows.
			if (hp > 0 && hpLength == 0)
			{
				hpLength = 1;
			}

			if (mp > 0 && mpLength == 0)
			{
				mpLength = 1;
			}

			// Each bar is three 1 px lines in different colours stacked to give a shaded fill.
			g.drawLine(x + 32, y + 6, x + 33 + hpLength, y + 6);
			g.drawLine(x + 32, y + 14, x + 33 + mpLength, y + 14);
			g.setColor(11066104);
			g.drawLine(x + 32, y + 6 + 1, x + 33 + hpLength, y + 6 + 1);
			g.drawLine(x + 32, y + 14 + 1, x + 33 + mpLength, y + 14 + 1);
			g.setColor(98507);
			g.drawLine(x + 32, y + 6 + 2, x + 33 + hpLength, y + 6 + 2);
			g.drawLine(x + 32, y + 14 + 2, x + 33 + mpLength, y + 14 + 2);
			// The values are written as "hp/maxHp" into the shared buffer and drawn with the
			// bitmap digits to the right of the bars.
			textBuffer.setLength(0);
			textBuffer.append(hp);
			textBuffer.append("/");
			textBuffer.append(maxHp);
			drawDigits(g, textBuffer, x + 114, y + 4);
			textBuffer.setLength(0);
			textBuffer.append(mp);
			textBuffer.append("/");
			textBuffer.append(maxMp);
			drawDigits(g, textBuffer, x + 114, y + 13);
		}
		else
		{
			g.setColor(16777215);
			g.drawString("????", x + 116, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString("????", x + 116, y + 11, Graphics.TOP | Graphics.LEFT);
		}

		// The level icon and number sit below the bars; the level is always drawn, even when the
		// values show as "????".
		drawImageRegion(g, icons, x + 38, y + 4, 17, 18, 40, 40);
		drawImageRegion(g, icons, x + 114, y + 21, 13, 9, 57, 40);
		textBuffer.setLength(0);
		textBuffer.append(level);
		drawDigits(g, textBuffer, x + 129, y + 22);
	}

	// Draws digits and '/' from the bitmap font strip in the icons image.
	public static void drawDigits(Graphics g, StringBuffer text, int x, int y)
	{
		// Each glyph is cut from the strip at y 32 of icons, 8 px tall, and the next glyph starts
		// where this one ends; "12/5" takes 4 + 6 + 7 + 6 = 23 px.
		int drawX = x;
		int srcX = 0;
		byte width = 0;

		for (int index = 0; index < text.length(); ++index)
		{
			// Cases are character codes: 47 is '/' and 48 to 57 are '0' to '9'. Any other
			// character reuses the previous glyph, or has width 0 if it comes first.
			switch (text.charAt(index))
			{
				case 47:
					width = 7;
					srcX = 65;
					break;
				case 48:
					width = 7;
					srcX = 0;
					break;
				case 49:
					width = 4;
					srcX = 7;
					break;
				case 50:
					width = 6;
					srcX = 11;
					break;
				case 51:
					width = 7;
					srcX = 17;
					break;
				case 52:
					width = 7;
					srcX = 24;
					break;
				case 53:
					width = 6;
					srcX = 31;
					break;
				case 54:
					width = 7;
					srcX = 37;
					break;
				case 55:
					width = 7;
					srcX = 44;
					break;
				case 56:
					width = 7;
					srcX = 51;
					break;
				case 57:
					width = 7;
					srcX = 58;
			}

			drawImageRegion(g, icons, drawX, y, width, 8, srcX, 32);
			drawX += width;
		}
	}

	public static final void drawProgressBar(Graphics g, int progress)
	{
		// Values of 140 or more restart at 0, so a caller that keeps incrementing the value gets a
		// looping bar on the 140 px track.
		if (progress >= 140)
		{
			progress = 0;
		}

		g.setColor(0);
		g.drawRect(49, 156, 141, 6);
		// Sets each of the three colour bytes to 255, which is white.
		g.setColor(255 | 255 << 8 | 255 << 16);
		g.fillRect(50, 157, 140, 5);
		g.setColor(15925116);
		g.fillRect(50, 157, progress, 5);
	}

	// Lines may start with "*" (kept as a marker) and "/^n", where n selects the text colour.
	public static void drawLines(Graphics g, int x, int y, String[] lines, int first, int count)
	{
		for (int row = 0; row < count; ++row)
		{
			try
			{
				String line;
				// A null entry ends drawing for all remaining rows, not just this one.
				if ((line = lines[row + first]) == null)
				{
					return;
				}

				g.setColor(16777215);
				boolean starred = false;
				if (line.length() > 1 && line.substring(0, 1).equals("*"))
				{
					line = line.substring(1);
					starred = true;
				}

				if (line.length() > 2 && line.substring(0, 2).equals("/^"))
				{
					// Only codes 0 and 1 change the colour, and other digits keep white. A
					// non-digit throws NumberFormatException, which the catch below reports before
					// skipping that row.
					switch (Integer.parseInt(line.substring(2, 3)))
					{
						case 0:
							g.setColor(15925116);
							break;
						case 1:
							g.setColor(16711680);
					}

					line = line.substring(3);
				}

				if (starred)
				{
					line = "*" + line;
				}

				g.drawString(line, x, y + row * 18, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static final void drawSelectableList(Graphics g, String[] items, int page, int pages, int selected)
	{
		drawPagedSelect(g, items, null, null, page, pages, selected, 0);
	}

	public static final void drawSelectableListWithOffset(Graphics g, String[] items, int page, int pages, int selected, int shift)
	{
		drawPagedSelect(g, items, null, null, page, pages, selected, shift);
	}

	/**
	 * Draws one page of a selectable list: items holds only the rows of this page, starting at
	 * index 0. values, when given, adds a right-aligned second column, and headers labels both
	 * columns. headers is read whenever values is non-null, so both must be passed together.
	 */
	public static final void drawPagedSelect(Graphics g, String[] items, String[] values, String[] headers, int page, int pages, int selected, int shift)
	{
		drawTiled(g, sheet, 0, 0, 240, 320, panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
		g.setClip(0, 0, 80 * 2 + 80, 80 * 4);
		String line;
		if (items != null && items.length > 0)
		{
			g.setColor(8557271);
			g.fillRect(0, 40 + selected * 18 + 1, 240, 18);
			int visible = Math.min(items.length, 13);
			// Clipping at x 10 hides the part of the selected row that shift moves left, giving a
			// horizontal scroll for long text.
			g.setClip(10, 0, 230, 80 * 4);

			for (int row = 0; row < visible; ++row)
			{
				try
				{
					if ((line = items[row]) == null)
					{
						return;
					}

					g.setColor(16777215);
					boolean starred = false;
					if (line.length() > 1 && line.substring(0, 1).equals("*"))
					{
						line = line.substring(1);
						starred = true;
					}

					if (line.length() > 2 && line.substring(0, 2).equals("/^"))
					{
						switch (Integer.parseInt(line.substring(2, 3)))
						{
							case 0:
								g.setColor(15925116);
								break;
							case 1:
								g.setColor(16711680);
						}

						line = line.substring(3);
					}

					if (starred)
					{
						line = "*" + line;
					}

					// the selected row is shifted left by the scroll amount
					if (selected == row)
					{
						g.drawString(line, 10 - shift, 32 + 8 + row * 18, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawString(line, 10, 32 + 8 + row * 18, Graphics.TOP | Graphics.LEFT);
					}

					g.setColor(16777215);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			g.setClip(0, 0, 80 * 2 + 80, 80 * 4);
			if (values != null)
			{
				g.setColor(15925116);
				g.drawString(headers[0], 10, 22, Graphics.TOP | Graphics.LEFT);
				// Right-aligns the text 5 px from the screen edge, using the width measured with
				// the current font.
				g.drawString(headers[1], 240 - g.getFont().stringWidth(headers[1]) - 5, 22, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);

				for (int row = 0; row < visible; ++row)
				{
					try
					{
						g.drawString(values[row], 240 - g.getFont().stringWidth(values[row]) - 5, 32 + 8 + row * 18, Graphics.TOP | Graphics.LEFT);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		int arrowY = 292;
		if (pages > 0)
		{
			// The page number is shown 1-based: page 0 of 3 shows "1 / 3" and only the down arrow.
			g.drawString(page + 1 + " / " + pages, 105, arrowY, Graphics.TOP | Graphics.LEFT);
		}

		if (page > 0)
		{
			drawImageRegion(g, sheet, 15, arrowY, upArrowRect[2], upArrowRect[3], upArrowRect[0], upArrowRect[1]);
		}

		if (page < pages - 1)
		{
			drawImageRegion(g, sheet, 240 - 30, arrowY, downArrowRect[2], downArrowRect[3], downArrowRect[0], downArrowRect[1]);
		}
	}

	/**
	 * Shows a wrapped prompt above nine digit boxes, with the box at cursor outlined in red.
	 * digits must hold at least 9 values, as toDigits produces.
	 */
	public static final void drawDigitEntry(Graphics g, String text, byte[] digits, int cursor)
	{
		String[] lines = wrapText(text, 80 * 2 + 40);
		int height = (lines.length + 1) * 18 + 5 * 2;
		drawTiled(g, sheet, 0, 120, 80 * 2 + 80, height, headerRect[0], headerRect[1], headerRect[2], headerRect[3]);
		g.setClip(0, 120, 80 * 2 + 80, height);
		g.setColor(16777215);

		for (byte row = 0; row < lines.length; ++row)
		{
			g.drawString(lines[row], 10, 120 + row * 18, Graphics.TOP | Graphics.LEFT);
		}

		// Places the boxes on the last 18 px row of the box, 2 px above its bottom edge.
		int digitY = 120 + height - 18 - 2;

		for (byte index = 0; index < 9; ++index)
		{
			if (cursor == index)
			{
				g.setColor(16711680);
			}
			else
			{
				g.setColor(15925116);
			}

			// Boxes sit on a 16 px pitch ending at the right edge; box 0 starts at x 96 and box 8
			// at x 224.
			g.drawRect(240 - (9 - index) * 16, digitY, 13, 18);
			g.setColor(16777215);
			g.drawString(digits[index] + "", 240 - (9 - index) * 16 + 4, digitY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 299, 80 * 2 + 80, 21);
		drawImageRegion(g, sheet, 0, 285, leftArrowRect[2], leftArrowRect[3], leftArrowRect[0], leftArrowRect[1]);
		drawImageRegion(g, sheet, 240 - rightArrowRect[2], 285, rightArrowRect[2], rightArrowRect[3], rightArrowRect[0], rightArrowRect[1]);
	}

	public static final void openUrl(String url)
	{
		try
		{
			// Asks the platform to open the URL through the running MIDlet; only a
			// ConnectionNotFoundException is caught and printed.
			LMIDlet.midlet.platformRequest(url);
		}
		catch (ConnectionNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the user, password and flag as one serialised record, in the same field order that
	 * loadAccount reads back. The first save adds the record, and later saves overwrite the first
	 * record the enumeration returns. The store name must match the one loadAccount opens.
	 */
	public static void saveAccount(String user, String password, boolean remember)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try
		{
			out.writeUTF(user);
			out.writeUTF(password);
			out.writeBoolean(remember);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		byte[] data = bytes.toByteArray();

		try
		{
			RecordStore store = RecordStore.openRecordStore("lots_acount", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			}

			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns {user, password, flag} from the saved record. The flag is "0" when remember was
	 * saved as true and "1" when false. Returns null when nothing has been saved or reading fails;
	 * the store is created empty if it does not exist.
	 */
	public static String[] loadAccount()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("lots_acount", true);
			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				return null;
			}
			else
			{
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(records.nextRecordId()));
				DataInputStream in = new DataInputStream(bytes);
				String[] account = new String[] { in.readUTF(), in.readUTF(), in.readBoolean() ? "0" : "1" };
				in.close();
				store.closeRecordStore();
				return account;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Clips to the destination rectangle and shifts the whole image so that the point srcX, srcY
	 * lands at x, y, leaving only that region visible. The clip stays set afterwards.
	 */
	public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY)
	{
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Covers the area with copies of one tile, row by row, cropping each copy through the clip.
	 */
	public static final void drawTiled(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY, int tileWidth, int tileHeight)
	{
		g.setClip(x, y, width, height);
		int right = width + x;
		int bottom = height + y;
		int tileX = x;
		int tileY = y;

		while (tileY < bottom)
		{
			int clipWidth = tileWidth;
			int clipHeight = tileHeight;
			if (tileX + tileWidth > right)
			{
				// An edge tile is cut to the leftover width; filling 240 px with 176 px tiles
				// draws one full tile and then one 240 % 176 = 64 px tile.
				clipWidth = width % tileWidth;
			}

			if (tileY + tileHeight > bottom)
			{
				clipHeight = height % tileHeight;
			}

			g.setClip(tileX, tileY, clipWidth, clipHeight);
			g.drawImage(image, tileX - srcX, tileY - srcY, Graphics.TOP | Graphics.LEFT);
			tileX += tileWidth;
			if (tileX >= right)
			{
				tileX = x;
				tileY += tileHeight;
			}
		}
	}

	/**
	 * Each record is the 2-byte city id followed by the image bytes, the layout loadCityImageIndex
	 * and loadCityImage read. Saving the same city again adds another record.
	 */
	public static void saveCityImage(short cityId, byte[] imageData)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try
		{
			out.writeShort(cityId);
			out.write(imageData);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		byte[] data = bytes.toByteArray();

		try
		{
			RecordStore store = RecordStore.openRecordStore("cityimgs", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				// keep at most 20 cached images
				if (store.getNumRecords() >= 20)
				{
					RecordEnumeration records = store.enumerateRecords(null, null, false);
					store.deleteRecord(records.nextRecordId());
				}

				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps each city id (Short) to the record id (Integer) that holds its image, for use with
	 * loadCityImage. When a city appears in several records, the one enumerated last wins. A
	 * missing store is not created: opening it throws, and an empty table is returned.
	 */
	public static Hashtable loadCityImageIndex()
	{
		Hashtable index = new Hashtable();

		try
		{
			RecordStore store = RecordStore.openRecordStore("cityimgs", false);
			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				return index;
			}

			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement())
			{
				int recordId = records.nextRecordId();
				ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(recordId));
				DataInputStream in = new DataInputStream(bytes);
				index.put(new Short(in.readShort()), new Integer(recordId));
				bytes.close();
				bytes = null;
				in.close();
				in = null;
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return index;
	}

	public static byte[] loadCityImage(int recordId)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("cityimgs", false);
			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				return null;
			}
			else
			{
				byte[] record = store.getRecord(recordId);
				store.closeRecordStore();
				// skip the leading city id
				byte[] imageData = new byte[record.length - 2];
				System.arraycopy(record, 2, imageData, 0, imageData.length);
				return imageData;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps input code 1 to 1, 2 to 3, 5 to 4 and 6 to 2; any other code gives 0.
	 */
	public static final byte keyToDirection(int code)
	{
		switch (code)
		{
			case 1:
				return 1;
			case 2:
				return 3;
			case 5:
				return 4;
			case 6:
				return 2;
			default:
				return 0;
		}
	}

	public static final int pageCount(int count)
	{
		// Rounds up to whole pages of 13 rows: 27 gives 3 and 26 gives 2, while 0 gives 0.
		return count % 13 == 0 ? count / 13 : count / 13 + 1;
	}

	/**
	 * Returns how many rows the given page shows. Lists of up to 13 rows come back unchanged, and
	 * any page except the last is full. On the last page of 27 rows, 27 % 13 leaves 1 row; with 26
	 * rows the remainder 0 means a full page of 13.
	 */
	public static final int pageRowCount(int size, int page, int pages)
	{
		if (size > 13)
		{
			if (page == pages - 1)
			{
				if ((size %= 13) == 0)
				{
					size = 13;
				}
			}
			else
			{
				size = 13;
			}
		}

		return size;
	}

	// Splits a number into 9 decimal digits, padded with leading zeros.
	public static final byte[] toDigits(int value)
	{
		// Counts the characters of the decimal form. Values outside 0 to 999,999,999 make the
		// parsing or indexing below throw: a minus sign cannot be parsed, and ten digits produce a
		// negative index.
		byte length = (byte)Integer.toString(value).length();
		byte[] digits = new byte[9];

		byte index;
		for (index = 0; index < 9 - length; ++index)
		{
			digits[index] = 0;
		}

		for (index = (byte)(9 - length); index < 8; ++index)
		{
			// For 4207 the length is 4, so indices 5 to 7 take "4", "2" and "0", and the last
			// digit is set below, giving 000004207.
			digits[index] = (byte)Integer.parseInt(Integer.toString(value).substring(index - 9 + length, index - 9 + length + 1));
		}

		digits[8] = (byte)Integer.parseInt(Integer.toString(value).substring(length - 1));
		return digits;
	}

	/**
	 * Joins the digits into a decimal string and parses it, so leading zeros drop out: 000004207
	 * gives 4207. An empty array throws NumberFormatException.
	 */
	public static final int digitsToInt(byte[] digits)
	{
		String text = "";

		for (byte index = 0; index < digits.length; ++index)
		{
			text = text + digits[index];
		}

		return Integer.parseInt(text);
	}

	/**
	 * Builds the number made of digitCount nines, so 3 gives 999. The cap at 9 keeps the result
	 * within int range, and a count of 0 or less gives 0.
	 */
	public static final int largestWithDigits(byte digitCount)
	{
		if (digitCount > 9)
		{
			digitCount = 9;
		}

		int result = 0;

		for (byte index = 0; index < digitCount; ++index)
		{
			result = result * 10 + 9;
		}

		return result;
	}

	/**
	 * Gives the same result as replaceAll for the same arguments.
	 */
	public static final String replaceAllText(String text, String target, String replacement)
	{
		if (text == null)
		{
			return "";
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			int targetLength = target.length();

			int found;
			while ((found = text.indexOf(target)) != -1)
			{
				buffer.append(text.substring(0, found));
				buffer.append(replacement);
				text = text.substring(found + targetLength);
			}

			buffer.append(text);
			return buffer.toString();
		}
	}

	public static final boolean isPointInRect(int px, int py, int x, int y, int width, int height)
	{
		// Uses strict comparisons, so points on the edges count as outside: for the rectangle 0,
		// 0, 10, 10, (5, 5) is inside but (0, 5) and (10, 5) are not.
		return px > x && py > y && px < x + width && py < y + height;
	}
}
