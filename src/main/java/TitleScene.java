/*
 * Runs the title screen as a state machine: update changes state each frame, render draws the
 * current state, and handleInput records key presses. start enters state 4 and loads the images
 * and saved progress. States 4 and 5 wait on the tick counter, and state 0 blinks a prompt until a
 * key is pressed. Without a saved record the game then measures the frame rate (states 1 and 3);
 * with one it goes straight to state 2, which releases the images and makes update return true.
 * The ready flag is set only while the blinking prompt is hidden, so those changes happen then.
 */
import javax.microedition.lcdui.Image;

public final class TitleScene
{
	/**
	 * labels[0] is drawn during the speed test, and labels[1] in state 3.
	 */
	public final String[] labels = { "\u6b63\u5728\u6d4b\u901f", "\u6309\u4efb\u610f\u952e" };
	public Image[] images;
	public GameEngine game;
	public byte state;
	public boolean started;
	public boolean ready;
	/**
	 * States 4 and 5 read tick as the number of update calls since construction.
	 */
	public int tick;
	public int frameCount;
	public long stateStart;

	private void loadImages()
	{
		this.game.loadImage("game/title/1", this.images, 0);
		this.game.menuScene.loadImages();
	}

	private void releaseImages()
	{
		this.images = null;
		System.gc();
	}

	public TitleScene(GameEngine game)
	{
		this.tick = 0;
		this.game = game;
		// Entry 1 holds the logo loaded here, and start loads the title prompt into entry 0.
		this.images = new Image[2];
		this.game.loadImage("game/mark", this.images, 1);
	}

	public final void render()
	{
		if (this.state >= 10)
		{
			short x = this.game.centerX(94);
			short y = this.game.centerY(55);
			this.game.fillScreen(16777215);
			this.game.drawImageOffset(this.images[1], x, y);
		}
		else
		{
			short x = this.game.centerX(85);
			int y = this.game.layoutHeight - 15;

			// State 2 draws nothing; states 0 and 3 to 5 repaint the whole menu background, while
			// state 1 repaints only two clipped areas so the rest stays on screen.
			if (this.state != 2)
			{
				if (this.state != 1)
				{
					this.game.menuScene.drawBackground();

					if (this.state == 0)
					{
						if (this.game.currentTime % 1000L > 400L)
						{
							this.game.drawImageOffset(this.images[0], x, y);
							this.ready = false;
						}
						else
						{
							this.ready = true;
						}
					}
				}

				if (this.state == 1)
				{
					++this.frameCount;
					this.game.intersectClip(x, y, 85, 13);
					this.game.menuScene.drawBackground();
					this.game.restoreClip();
					this.game.intersectClip(x - 2, this.game.centerY(20), 100, 40);
					this.game.menuScene.drawBackground();
					this.game.restoreClip();
					this.game.drawCenteredLabel(this.labels[0], this.game.screenWidth >> 1, y - 15, 3, 2);
					int seconds;

					// E.g. 240 frames after 4 whole seconds shows "60Fps"; nothing is shown during
					// the first second.
					if ((seconds = (int)((this.game.currentTime - this.stateStart) / 1000L)) > 0)
					{
						StringBuffer text = new StringBuffer();
						this.game.drawCenteredLabel(text.append(this.frameCount / seconds).append("Fps").toString(), this.game.screenWidth >> 1, y, 1, 0);
					}
				}

				if (this.state == 3)
				{
					if ((int)((this.game.currentTime - this.stateStart) % 1000L) > 400)
					{
						this.game.drawCenteredLabel(this.labels[1], this.game.screenWidth >> 1, y - 15, 3, 2);
						this.ready = false;
					}
					else
					{
						this.ready = true;
					}
				}
			}
		}
	}

	public final void start()
	{
		this.state = 4;
		this.stateStart = this.game.currentTime;
		this.started = false;
		this.ready = false;
		this.loadImages();

		// Loads the progress only when its record store exists.
		if (!StageController.isProgressMissing())
		{
			this.game.saveData.loadProgress();
		}
	}

	private void resetGame()
	{
		this.state = 2;
		this.stateStart = 0L;
		this.game.startTask(0);
		this.game.stopBgm();
	}

	public final boolean update()
	{
		++this.tick;

		switch (this.state)
		{
			case 0:
				if (this.started && this.ready)
				{
					this.stateStart = this.game.currentTime;

					if (StageController.isProgressMissing())
					{
						this.state = 1;
						this.stateStart = this.game.currentTime;
						this.frameCount = 0;
					}
					else
					{
						this.resetGame();
					}
				}

				break;

			case 1:
				// speed test: derive the frame interval from the frames drawn in ten seconds
				if (this.game.currentTime - this.stateStart > 10000L)
				{
					if (this.frameCount > 5)
					{
						// E.g. 300 frames give 30 per second and a tick of 33; 5 or fewer frames
						// set the tick to 10.
						int framesPerSecond = Math.max(1, this.frameCount / 10);
						this.game.tick = 1000 / framesPerSecond;
					}
					else
					{
						this.game.tick = 10;
					}

					// Progress is loaded here because start skipped it while no record existed.
					this.game.saveData.loadProgress();
					this.state = 3;
				}

				break;

			case 2:
				this.releaseImages();
				// No case handles state 100, so later calls return false.
				this.state = 100;
				return true;

			case 3:
				// handleInput cleared started on the first key in state 3, so this waits for that
				// press and a hidden prompt.
				if (!this.started && this.ready)
				{
					this.resetGame();
				}

				break;

			case 4:
				if (this.tick > 30)
				{
					this.state = 5;
					this.stateStart = this.game.currentTime;
				}

				break;

			case 5:
				if (this.tick > 50)
				{
					this.state = 0;
					this.stateStart = this.game.currentTime;
				}

				break;

			case 10:
				if (this.game.currentTime - this.stateStart > 3000L)
				{
					this.state = 11;
					this.game.setPhase(2);
				}

				break;

			case 11:
				if (this.game.isIdle())
				{
					this.game.setPhase(1);
					this.state = 0;
					this.game.playBgm(0);
					this.images[1] = null;
				}
		}

		return false;
	}

	public final void handleInput()
	{
		// Input counts only in phase 0: in state 0 the first press sets started, and in state 3 a
		// press clears it.
		if (this.game.phase == 0)
		{
			switch (this.state)
			{
				case 0:
					if (!this.started)
					{
						this.started = true;
						return;
					}

					break;

				case 3:
					if (this.started)
					{
						this.started = false;
						return;
					}
			}
		}
	}
}
