/*
 * Plays an ending story. loadStory reads a UTF-8 script and records where each section starts
 * after a '|' mark; showSection copies one section into displayText and turns picture overlays on
 * or off from embedded '#' and '@' codes. update reveals the section's characters over time and
 * starts the music once the game is idle, while handleKey moves the reveal, jumps ahead or moves
 * to the next section. render redraws the background, seals, choice pictures and visible text each
 * frame. Once finished is set and the game is idle, update releases the images and returns true.
 */
import javax.microedition.lcdui.Image;

public final class EndingScene
{
	/**
	 * Each row is an x, y offset from the origin for a choice picture, indexed by slot.
	 */
	public final byte[][] choiceOffsets;
	public final byte[][] markOffsets;
	public int originX;
	public int originY;
	public int textY;
	/**
	 * This holds the current section, markers and line breaks included, ended by a zero character;
	 * position 0 holds the background digit.
	 */
	public char[] displayText;
	public boolean[] choiceShown;
	public boolean[] marked;
	public Image[] background;
	public Image[] choiceImages;
	public Image[] sealImages;
	public byte[] rawData;
	public char[] sourceText;
	public int textLength;
	/**
	 * Counts only the characters copied through the default branch, which includes the background
	 * digit but not markers, their digits or line breaks.
	 */
	public int sectionLength;
	public int sectionCount;
	public int sectionIndex;
	public int[] sectionStarts;
	/**
	 * drawText counts the drawn characters from displayText[1] onward against this value.
	 */
	public int visibleChars;
	public int scrollAccum;
	public boolean finished;
	public boolean trueEnding;
	public boolean musicStarted;
	/**
	 * The value 100 forces drawText to load the first background, because a digit gives an index
	 * from 0 to 9.
	 */
	public byte loadedIndex;
	public GameEngine game;

	private void loadSeals(int slot)
	{
		for (int frame = 0; frame < 2; ++frame)
		{
			// Seal slot n uses files a(2n+1) and a(2n+2), stored at entries 2n and 2n+1 as two
			// animation frames; e.g. slot 2 loads a5 and a6 into entries 4 and 5.
			this.game.loadImage(new StringBuffer().append("scenario/oend/a").append(1 + slot * 2 + frame).toString(), this.sealImages, slot * 2 + frame);
		}
	}

	private void allocateImages()
	{
		this.choiceImages = new Image[9];
		this.sealImages = new Image[18];
	}

	public final void release()
	{
		this.displayText = null;
		this.choiceShown = null;
		this.marked = null;
		this.background = null;
		this.choiceImages = null;
		this.sealImages = null;
		this.game.stopBgm();
		System.gc();
	}

	private void loadBytes(String path)
	{
		this.rawData = new byte[this.game.getFileSize(path)];
		this.game.loadFile(this.rawData);
	}

	private void showSection(int section)
	{
		int src = this.sectionStarts[section];
		int dst = 0;
		this.sectionLength = 0;

		while (true)
		{
			if (this.sourceText[src] == '|')
			{
				this.displayText[dst] = '\0';
				break;
			}

			// "#n" toggles choice image n and "@n" toggles seal n; a '!' instead of a digit clears them all
			switch (this.sourceText[src])
			{
				case '\n':
				case '\r':
					break;

				case '#':
					if (this.sourceText[src + 1] != '!')
					{
						// A digit from 1 to 9 selects slot 0 to 8; e.g. "#3" toggles slot 2 and
						// loads picture c3.
						int slot = this.sourceText[src + 1] - 49;

						if (this.choiceShown[slot])
						{
							this.choiceShown[slot] = false;
							this.choiceImages[slot] = null;
							System.gc();
						}
						else
						{
							this.choiceShown[slot] = true;
							this.game.loadImage(new StringBuffer().append("scenario/oend/c").append(slot + 1).toString(), this.choiceImages, slot);
						}
					}
					else
					{
						// "#!" drops every choice picture and clears all nine flags.
						this.choiceImages = null;
						System.gc();
						this.choiceImages = new Image[9];

						for (int slot = 0; slot < 9; ++slot)
						{
							this.choiceShown[slot] = false;
						}
					}

					// This copies the marker and the copy after the switch copies its digit, so
					// both stay in displayText for drawText to skip.
					this.displayText[dst++] = this.sourceText[src++];
					break;

				case '@':
					if (this.sourceText[src + 1] != '!')
					{
						int slot = this.sourceText[src + 1] - 49;

						if (this.marked[slot])
						{
							this.marked[slot] = false;
							this.sealImages[slot * 2] = null;
							this.sealImages[slot * 2 + 1] = null;
							System.gc();
						}
						else
						{
							this.marked[slot] = true;
							this.loadSeals(slot);
						}
					}
					else
					{
						this.sealImages = null;
						System.gc();
						this.sealImages = new Image[18];

						for (int slot = 0; slot < 9; ++slot)
						{
							this.marked[slot] = false;
						}
					}

					this.displayText[dst++] = this.sourceText[src++];
					break;

				default:
					++this.sectionLength;
					break;
			}

			// The current character, or the digit after a marker, is copied in every case, so line
			// breaks and markers reach drawText, which handles them.
			this.displayText[dst++] = this.sourceText[src++];

			// The last section has no closing '|', so the end of the text also ends it.
			if (src >= this.textLength)
			{
				this.displayText[dst] = '\0';
				break;
			}
		}

		this.sectionIndex = section;
		// The reveal restarts at one character for each new section.
		this.visibleChars = 1;
		this.scrollAccum = 0;
	}

	private void indexSections()
	{
		this.sectionStarts = new int[100];
		int count = 0;

		for (int index = 0; index < this.textLength; ++index)
		{
			if (this.sourceText[index] == '|')
			{
				// A section runs from just past one '|' to the next '|' or the end of text, so
				// text before the first '|' is not part of any section.
				this.sectionStarts[count++] = index + 1;
			}
		}

		this.sectionCount = count;
	}

	public final void loadStory(int ending)
	{
		this.displayText = new char[100];
		this.choiceShown = new boolean[9];
		this.marked = new boolean[9];
		String text = null;
		this.finished = false;

		// Ending 1 makes update play bgm 1 instead of 3 and keeps choice slot 0 at its table
		// offset.
		if (ending == 1)
		{
			this.trueEnding = true;
		}
		else
		{
			this.trueEnding = false;
		}

		for (int slot = 0; slot < 9; ++slot)
		{
			this.choiceShown[slot] = this.marked[slot] = false;
		}

		this.loadedIndex = 100;
		StringBuffer path = new StringBuffer();
		this.loadBytes(path.append("story/oend").append(ending).append(".txt").toString());

		try
		{
			text = new String(this.rawData, "UTF-8");
		}
		catch (Exception e)
		{
			StringBuffer message = new StringBuffer();
			message.append("e in oend.Set").append(e.toString()).append(e.getMessage()).toString();
			System.out.println("decode str error!");
		}

		// sourceText and textLength must be set before indexSections scans them, and the image
		// arrays must exist before showSection toggles overlays.
		this.sourceText = text.toCharArray();
		this.textLength = text.length();
		this.allocateImages();
		this.indexSections();
		this.showSection(0);
		this.rawData = null;
		System.gc();
		this.musicStarted = false;
	}

	public EndingScene(GameEngine game)
	{
		this.choiceOffsets = new byte[][] {{2, 10}, {17, 9}};
		this.markOffsets = new byte[][] {{65, 10}, {10, 0}, {2, 0}, {17, 9}};
		this.game = game;
		// The origin centres a 120 by 140 area, and text starts 65 pixels below it.
		this.originX = this.game.centerX(120);
		this.originY = this.game.centerY(140);
		this.textY = this.originY + 65;
	}

	public final void handleKey(int key)
	{
		// Keys 1 and 3 step the reveal by one character within 1 and sectionLength, and keys 5 and
		// 100 end the scene on the first press.
		switch (key)
		{
			case 1:
				++this.visibleChars;

				if (this.visibleChars > this.sectionLength)
				{
					this.visibleChars = this.sectionLength;
					return;
				}

				break;

			case 3:
				--this.visibleChars;

				if (this.visibleChars < 1)
				{
					this.visibleChars = 1;
					return;
				}

				break;

			case 5:
			case 100:
				if (!this.finished)
				{
					this.sectionIndex = 0;
					this.finished = true;
					this.game.setPhase(2);
					return;
				}

				break;

			default:
				// With sectionLength 30, visibleChars 12 jumps to 30, while 29 or 30 moves on to
				// the next section.
				if (this.visibleChars < this.sectionLength - 1)
				{
					this.visibleChars = this.sectionLength;
					return;
				}

				++this.sectionIndex;

				if (this.sectionIndex >= this.sectionCount)
				{
					this.sectionIndex = 0;
					this.finished = true;
					this.game.setPhase(2);
					return;
				}

				this.showSection(this.sectionIndex);
		}
	}

	private void drawText(int count)
	{
		int pos = 1;
		int lineHeight = GameView.font.getHeight();
		this.game.fillRectColored(0, 0, this.game.layoutWidth, this.game.layoutHeight, 0);
		this.game.intersectClip(this.originX, this.originY, 120, this.game.layoutHeight);
		// the first character of a section selects its background picture
		int imageIndex = this.displayText[0] - 48;

		if (this.loadedIndex != imageIndex)
		{
			this.background = null;
			System.gc();
			this.background = new Image[1];
			StringBuffer path = new StringBuffer();
			this.game.loadImage(path.append("scenario/oend/").append(imageIndex + 1).toString(), this.background, 0);
			this.loadedIndex = (byte)imageIndex;
		}

		this.game.drawImageOffset(this.background[0], this.originX, this.originY);
		this.drawMarks();
		this.drawChoices();
		this.game.graphics.setColor(16777215);
		int y = this.textY;
		int drawn = 0;
		int line = 0;

		// A line ends when the next character would pass originX + 120, and at most five lines are
		// drawn; reaching count returns early, after restoring the clip.
		while (line < 5)
		{
			int x = this.originX;

			for (boolean inLine = true; inLine; ++pos)
			{
				switch (this.displayText[pos])
				{
					case '#':
					case '@':
						// Skips the marker's digit here, and the loop step skips the marker
						// itself.
						++pos;
						break;

					case '\n':
					case '\r':
						break;

					default:
						this.game.graphics.drawChar(this.displayText[pos], this.game.offsetX + x, y, 20);
						x += GameView.font.charWidth(this.displayText[pos]);

						if (x + GameView.font.charWidth(this.displayText[pos + 1]) > this.originX + 120)
						{
							inLine = false;
						}

						++drawn;

						if (drawn >= count)
						{
							this.game.restoreClip();
							return;
						}
				}
			}

			++line;
			y += lineHeight;
		}

		this.game.restoreClip();
		System.gc();
	}

	private void drawChoices()
	{
		for (int slot = 0; slot < 9; ++slot)
		{
			if (this.choiceShown[slot])
			{
				int x = this.originX + this.choiceOffsets[slot][0];
				int y = this.originY + this.choiceOffsets[slot][1];

				// Outside the true ending, choice 0 is drawn 11 pixels left of the origin.
				if (slot == 0 && !this.trueEnding)
				{
					x = this.originX - 11;
				}

				this.game.drawImageOffset(this.choiceImages[slot], x, y);
			}
		}
	}

	private void drawMarks()
	{
		for (int slot = 0; slot < 9; ++slot)
		{
			if (this.marked[slot])
			{
				// Each seal alternates between its two frames every 150 ms.
				this.game.drawImageOffset(this.sealImages[slot * 2 + (int)(this.game.currentTime % 300L / 150L)], this.originX + this.markOffsets[slot][0], this.originY + this.markOffsets[slot][1]);
			}
		}
	}

	public final void render()
	{
		this.drawText(this.visibleChars);
		GameView.font.getHeight();
		this.game.graphics.setColor(252, 244, 2);
		// The hint sits one font height above the bottom of the layout.
		int y = this.game.layoutHeight - GameView.fontHeight;
		this.game.drawText(this.game.hintText, this.originX + 3, y);
	}

	public final boolean update()
	{
		// reveal the text gradually, one character per 80 accumulated units
		if (this.visibleChars < this.sectionLength - 1)
		{
			// E.g. scrollAccum 70 plus animStep 25 makes 95, which reveals one character and keeps
			// 15; exactly 80 waits for the next step.
			this.scrollAccum += this.game.animStep;

			if (this.scrollAccum > 80)
			{
				this.visibleChars += this.scrollAccum / 80;
				this.scrollAccum %= 80;

				if (this.visibleChars > this.sectionLength)
				{
					this.visibleChars = this.sectionLength;
				}
			}
		}

		// After setPhase(2), release waits until isIdle reports true.
		if (this.finished && this.game.isIdle())
		{
			this.release();
			return true;
		}
		else
		{
			if (!this.musicStarted && this.game.isIdle())
			{
				this.musicStarted = true;

				if (this.trueEnding)
				{
					this.game.playBgm(1);
				}
				else
				{
					this.game.playBgm(3);
				}
			}

			return false;
		}
	}
}
