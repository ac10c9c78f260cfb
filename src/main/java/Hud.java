/*
 * Holds fifty integer settings read from one 200-byte record of diff.dat, and builds three lists
 * of type codes from them. loadSet reads record n as fifty 4-byte integers through
 * GameEngine.readInt and then calls distribute. For each value, distribute adds one entry per full
 * 5 points. typeCodes comes from values 15 to 20; groupTypes comes from values 29 to 33, or 25 to
 * 28 on size class 2; group3Types comes from values 22 to 24.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Hud
{
	public int[] values;
	public byte[] fileData;
	public byte[] group3Types;
	public byte[] groupTypes;
	public byte[] typeCodes;
	public final byte[] valueIndices;
	public GameEngine game;

	public Hud(GameEngine game)
	{
		this.values = new int[50];
		this.group3Types = new byte[20];
		this.groupTypes = new byte[20];
		this.typeCodes = new byte[20];
		this.valueIndices = new byte[] {15, 16, 17, 18, 19, 20};
		this.game = game;
	}

	public final boolean hasValue(int index)
	{
		// Only a positive value counts, so zero and negative values return false.
		if (this.values[index] > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void setValue(int index, int value)
	{
		this.values[index] = value;
	}

	public final int getValue(int index)
	{
		return this.values[index];
	}

	public final byte getByteValue(int index)
	{
		// Keeps only the low 8 bits; e.g. 300 becomes 44.
		return (byte)this.values[index];
	}

	private void distribute()
	{
		byte groupIndex = 0;
		int codeIndex;
		byte type;

		for (codeIndex = 0; codeIndex < 20; ++codeIndex)
		{
			// Clearing first stops codes from an earlier set from remaining, and each list holds
			// at most 20 entries.
			this.group3Types[codeIndex] = 0;
			this.groupTypes[codeIndex] = 0;
			this.typeCodes[codeIndex] = 0;
		}

		codeIndex = 0;

		// every 5 points of a value adds one slot of that type
		for (type = 0; type < 6; ++type)
		{
			for (int count = 0; count < this.getValue(this.valueIndices[type]) / 5; ++count)
			{
				// Here types start at 0, but the other two lists store type + 1, so 0 there marks
				// an empty entry; e.g. 12 in value 15 adds two entries of type 0.
				this.typeCodes[codeIndex++] = type;
			}
		}

		int base = 29;
		int groupCount;

		if (this.game.sizeClass == 2)
		{
			base = 25;
			groupCount = 4;
		}
		else
		{
			groupCount = 5;
		}

		for (type = 0; type < groupCount; ++type)
		{
			for (int count = 0; count < this.values[base + type] / 5; ++count)
			{
				this.groupTypes[groupIndex++] = (byte)(type + 1);
			}
		}

		groupIndex = 0;

		for (type = 0; type < 3; ++type)
		{
			for (int count = 0; count < this.values[22 + type] / 5; ++count)
			{
				this.group3Types[groupIndex++] = (byte)(type + 1);
			}
		}
	}

	public final void loadSet(int set)
	{
		this.fileData = new byte[200];

		try
		{
			InputStream stream = MessageBox.openResource(this.getClass(), "diff.dat");
			DataInputStream input = new DataInputStream(stream);
			// Set n starts at byte 200 * n; skipBytes and readFully go on until all of it is passed
			// and read.
			input.skipBytes(200 * set);
			input.readFully(this.fileData, 0, 200);
			input.close();

			for (int index = 0; index < 50; ++index)
			{
				// index << 2 is the byte offset, so integer 3 starts at byte 12.
				this.values[index] = GameEngine.readInt(this.fileData, index << 2);
			}

			this.fileData = null;
			System.gc();
			this.distribute();
		}
		catch (Exception e)
		{
			StringBuffer message = new StringBuffer();
			message.append("in LoadSet").append(e.toString()).append(e.getMessage()).toString();
			System.out.println("load diff error");
		}
	}
}
