/*
 * Loads two bitmap glyph tables from resources when it is constructed, and sets a small system
 * font on the given Graphics. loadCharFont reads a UTF-8 character list, maps each character to
 * its position, and then reads that many 24-byte glyphs in the same order, so charIndex gives the
 * row in glyphs. loadAsciiFont reads 94 glyphs of 12 bytes each. Either loader stops silently on
 * an exception, which leaves its array null or partly filled.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
	/**
	 * In MIDP constants, face 0, style 0 and size 8 select the system face, plain style and small
	 * size.
	 */
	public static final Font font = Font.getFont(0, 0, 8);
	private int glyphHeight;
	private int glyphRowBytes;
	private int asciiCount;
	private byte[][] glyphs;
	private byte[][] asciiGlyphs;
	private Hashtable charIndex;

	public BitmapFont(Graphics graphics)
	{
		this.asciiCount = 94;
		this.glyphs = (byte[][])null;
		this.asciiGlyphs = (byte[][])null;
		this.charIndex = null;
		graphics.setFont(font);
		this.glyphHeight = 24;
		this.glyphRowBytes = 12;
		// charIndex must exist before loadCharFont fills it, so this order matters.
		this.charIndex = new Hashtable();
		this.loadCharFont();
		this.loadAsciiFont();
	}

	private void loadAsciiFont()
	{
		try
		{
			DataInputStream stream = new DataInputStream(MessageBox.openResource(getClass(), "/text/ascii.FON"));
			this.asciiGlyphs = new byte[this.asciiCount][this.glyphRowBytes];

			for (int index = 0; index < this.asciiCount; ++index)
			{
				stream.read(this.asciiGlyphs[index]);
			}

			stream.close();
			System.gc();
		}
		catch (Exception e)
		{
			return;
		}
	}

	private void loadCharFont()
	{
		try
		{
			int charCount = 0;
			DataInputStream charStream = new DataInputStream(MessageBox.openResource(getClass(), "/text/char.txt"));
			// readFully throws if the resource is shorter than 2289 bytes, and the catch then
			// abandons the whole character table.
			byte[] data = new byte[2289];
			charStream.readFully(data);
			String text;
			// the first character of the file is skipped
			String chars = (text = new String(data, "UTF-8")).substring(1);
			charCount = chars.length();

			for (int index = 0; index < chars.length(); ++index)
			{
				// A repeated character ends up with the index of its last occurrence, because put
				// replaces the earlier entry.
				Character character = new Character(chars.charAt(index));
				this.charIndex.put(character, new Integer(index));
			}

			charStream.close();
			DataInputStream glyphStream = new DataInputStream(MessageBox.openResource(getClass(), "/text/ft.FON"));
			this.glyphs = new byte[charCount][this.glyphHeight];

			for (int index = 0; index < charCount; ++index)
			{
				glyphStream.read(this.glyphs[index]);
			}

			charStream.close();
			glyphStream.close();
			System.gc();
		}
		catch (Exception e)
		{
			return;
		}
	}
}
