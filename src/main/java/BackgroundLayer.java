/*
 * Draws the play-field background each frame: either a picture cut into eight horizontal strips,
 * or a scrolling checkerboard made from two tile images. setBackground loads images only when the
 * index changes, and it releases the previous set first; draw then chooses the path from
 * backIndex. A colour flash started by startFlash takes over draw for part of its 400 ms. The
 * constructor works out offsets that centre the strip picture for the device size class.
 */
import javax.microedition.lcdui.Image;

public final class BackgroundLayer
{
	/**
	 * Rows are chosen by game.sizeClass, and the second value of each pair is the picture height
	 * used to centre it vertically.
	 */
	public final short[][] screenSizes = new short[][] {{240, 300}, {176, 210}, {128, 135}};
	/**
	 * startFlash takes a 1-based index into this array, which is why draw reads palette[flashState
	 * - 1].
	 */
	public int[] palette = new int[] {0, 16777215, 16711680};
	public GameEngine game;
	public int backIndex;
	public int scrollPos;
	public long lastScrollTime;
	public byte flashState;
	public long flashStart;
	public Image[] backImages;
	public int offsetX;
	public int offsetY;

	public BackgroundLayer(GameEngine game, StageController stage)
	{
		this.game = game;
		int margin;

		if (this.game.smallScreen)
		{
			margin = 14;
		}
		else
		{
			margin = 20;
		}

		this.offsetY = 0;
		this.offsetX = 0;

		if (this.game.layoutWidth == 120)
		{
			this.offsetX = -4;
		}

		// Subtraction binds before the shift, so this moves the picture up by half its overflow;
		// e.g. height 300, layoutHeight 260 and margin 20 give (300 - 240) >> 1 = 30, so offsetY
		// is -30.
		this.offsetY -= this.screenSizes[this.game.sizeClass][1] - (this.game.layoutHeight - margin) >> 1;
		// A start value of 1000 makes the first setBackground call with any smaller index load
		// images.
		this.backIndex = 1000;
	}

	public final void resetFlash()
	{
		this.flashState = 0;
		this.scrollPos = 0;
	}

	public final void setBackground(int index)
	{
		if (index != this.backIndex)
		{
			this.releaseBackground();
			this.backIndex = index;

			// Indexes 0 to 4 load files 1 to 5 cut into eight strips, and any other index loads
			// files 6 and 7 as the two tile frames.
			if (index < 5)
			{
				this.backImages = new Image[8];
				this.game.cutImage(new StringBuffer().append("game/back/").append(index + 1).toString(), this.backImages);
			}
			else
			{
				this.backImages = new Image[2];

				for (int frame = 0; frame < 2; ++frame)
				{
					this.game.loadImage(new StringBuffer().append("game/back/").append(frame + 6).toString(), this.backImages, frame);
				}

				this.lastScrollTime = this.game.currentTime;
			}
		}
	}

	public final void releaseBackground()
	{
		this.backIndex = 100;
		this.backImages = null;
		System.gc();
	}

	public final void startFlash(int colorIndex)
	{
		this.flashState = (byte)colorIndex;
		this.flashStart = this.game.currentTime;
	}

	public final void draw()
	{
		int column;

		// While the flash is under 400 ms old, the first 200 ms fill the screen and skip the
		// background; once 400 ms have passed the flash is cleared.
		if (this.flashState > 0)
		{
			if (this.game.currentTime - this.flashStart > 400L)
			{
				this.flashState = 0;
			}
			else if ((this.game.currentTime - this.flashStart) % 400L < 200L)
			{
				this.game.fillScreen(this.palette[this.flashState - 1]);
				return;
			}
		}

		if (this.backIndex < 5)
		{
			column = 0;

			while (column < 8)
			{
				if (this.backImages[column] != null)
				{
					this.game.drawImageOffset(this.backImages[column], this.offsetX, this.offsetY + column * 40);
				}

				++column;
			}
		}
		else
		{
			// scrolling checkerboard of 48 pixel tiles that alternate between two frames
			short width = this.game.layoutWidth;
			int height = this.game.layoutHeight - (48 - this.scrollPos);
			int columns;

			// For width 240 the quotient is 5, and 5 % 48 is non-zero, so six columns are drawn.
			if ((columns = width / 48) % 48 > 0)
			{
				++columns;
			}

			int rows;

			// This sum equals layoutHeight; e.g. 300 leaves 12 over, giving 6 + 2 = 8 rows, enough
			// to cover the screen from a top row that starts up to 48 pixels above it.
			if ((rows = 48 - this.scrollPos + height) % 48 > 0)
			{
				rows = (rows = rows / 48 + 1) + 1;
			}
			else
			{
				rows = rows / 48 + 1;
			}

			// frame flips between 0 and 1 every 500 ms, and adding parity makes neighbouring tiles
			// use opposite images.
			int frame = (int)(this.game.currentTime % 1000L / 500L);
			int row = 0;

			while (row < rows)
			{
				column = 0;
				int parity = row % 2;

				while (column < columns)
				{
					this.game.drawImageOffset(this.backImages[(frame + parity) % 2], column * 48, -48 + this.scrollPos + row * 48);
					++column;
					++parity;
				}

				++row;
			}

			// The scroll moves one pixel every 500 ms and wraps after 47, so the pattern repeats
			// every tile height.
			if (this.game.currentTime - this.lastScrollTime > 500L)
			{
				if (++this.scrollPos > 47)
				{
					this.scrollPos = 0;
				}

				this.lastScrollTime = this.game.currentTime;
			}
		}
	}
}
