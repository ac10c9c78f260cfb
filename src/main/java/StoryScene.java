/*
 * Plays a story script as speech bubbles over a still stage view. loadStory builds the path
 * story/<id>.txt, and loadScript decodes it as UTF-8. indexLines then records where each
 * '|'-separated line begins, and showLine copies one line into lineChars, reading its first
 * character as a speaker code. update reveals the line gradually and onKey completes, advances or
 * skips it, while render sizes the bubble with layoutText, tiles it with drawBox and writes the
 * revealed text with drawText. Ending the story sets game phase 2, and update disposes the scene
 * once the game reports idle.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class StoryScene {
   public GameEngine game;
   public StageController stage;
   public String scriptPath;
   public byte[] scriptBytes;
   public char[] text;
   public int textLength;
   public int charsPerLine;
   public int lineCount;
   public int currentLine;
   public int visibleChars;
   public int scrollAccum;
   public boolean finished;
   public boolean musicStarted;
   /**
    * Both arrays hold 100 entries, so a script may hold at most 100 '|' markers. A line, counting
    * its speaker code, must stay under 100 characters so that the closing 0 fits.
    */
   public int[] lineStarts;
   public char[] lineChars;
   public int maxTextWidth;
   public Image[] images;
   /**
    * Indexed by speaker code 0 to 12. For left-side bubbles the value is used as the bottom-edge
    * column where the tail hangs, not as a width.
    */
   public final byte[] boxWidths = new byte[]{8, 3, 5, 4, 5, 6, 5, 5, 4, 4, 5, 6, 5};
   /**
    * Frame counts for the animated portraits of kinds 1 and 4. Both are 2, so those portraits swap
    * between two frames every 200 ms.
    */
   public final byte[] optionCounts = new byte[]{1, 2, 1, 4, 2, 1, 1, 1, 1, 1, 1, 1, 1};
   /**
    * Portrait height for each kind; yIm, the portrait top, is this value plus 17 above the screen
    * bottom.
    */
   public final byte[] rowHeights = new byte[]{30, 40, 40, 35, 40, 47, 40, 40, 35, 35, 40, 47, 40};
   /**
    * kind picks the portrait and carries over to lines coded '0'; speakerSide picks the bubble
    * side, with 0 meaning the right.
    */
   public byte kind;
   public byte speakerSide;
   public int boxWidth;
   public int boxHeight;
   public int boxLineCount;

   private void loadImages() {
      this.images = new Image[16];

      for(int i = 0; i < 16; ++i) {
         // Slots 0 to 10 hold the bubble corners, edges and tails used by drawBox; slots 11 to 15
         // hold portrait frames used by render.
         this.game.loadImage("scenario/charcut/" + (i + 1), this.images, i);
      }

   }

   private void loadScript() {
      String s = null;
      int size = this.game.getFileSize(this.scriptPath);
      this.lineChars = new char[100];
      this.lineStarts = new int[100];
      this.scriptBytes = new byte[size];
      this.game.loadFile(this.scriptBytes);

      try {
         s = new String(this.scriptBytes, "UTF-8");
      } catch (Exception e) {
         (new StringBuffer()).append("e in script.loadimg").append(e.toString()).append(e.getMessage()).toString();
      }

      this.text = s.toCharArray();
      this.textLength = s.length();
      // indexLines must run before showLine(0), which reads lineStarts.
      this.indexLines();
      this.showLine(0);
      System.gc();
      this.musicStarted = false;
      this.finished = false;
      this.loadImages();
      this.game.setPhase(1);
   }

   private void showLine(int index) {
      int i = 0;
      int start = this.lineStarts[index];
      int speaker;
      // first character of a line selects the speaker: a digit, or a letter for 10 and up
      if (this.text[start] > '9') {
         speaker = this.text[start] - 97 + 10;
         this.kind = this.speakerSide = (byte)speaker;
      } else {
         if ((speaker = this.text[start] - 48) > 0) {
            this.kind = (byte)speaker;
         }

         this.speakerSide = (byte)speaker;
      }

      this.charsPerLine = 0;

      // Copies up to the next '|' or the end of the text; newline characters are copied but not
      // counted.
      while(this.text[start] != '|') {
         switch(this.text[start]) {
         case '\n':
         case '\r':
            break;
         default:
            ++this.charsPerLine;
         }

         this.lineChars[i++] = this.text[start++];
         if (start >= this.textLength) {
            this.lineChars[i] = 0;
            break;
         }
      }

      this.lineChars[i] = 0;
      // Drops the speaker code from the count: for "1Hello|" the count reaches 6 and ends at 5.
      --this.charsPerLine;
      this.currentLine = index;
      this.visibleChars = 1;
      this.scrollAccum = 0;
   }

   private void indexLines() {
      // While a message box blocks, nothing is indexed and lineCount keeps its previous value.
      if (MessageBox.isBlocked()) {
         return;
      }

      int count = 0;

      for(int i = 0; i < this.textLength; ++i) {
         if (this.text[i] == '|') {
            // Each line starts just after a marker, so any text before the first '|' is never
            // shown.
            this.lineStarts[count++] = i + 1;
         }
      }

      this.lineCount = count;
   }

   public StoryScene(GameEngine g, StageController s) {
      byte[] markers = new byte[]{0, 13, 5, 0, 3, 11, 0, 1, 4, 26, 6, 15, 4};
      this.game = g;
      this.stage = s;
      // Integer two thirds of the layout width: a 176-pixel layout gives 117.
      this.maxTextWidth = 2 * this.game.layoutWidth / 3;
   }

   /**
    * Releases the images and script buffers and stops the music; loadStory must run again before
    * the scene is used.
    */
   public final void dispose() {
      this.images = null;
      this.scriptPath = null;
      this.game.stopBgm();
      this.scriptBytes = null;
      this.text = null;
      System.gc();
   }

   public final void loadStory(int storyId) {
      this.scriptPath = "story/" + storyId + ".txt";
      this.kind = 1;
      this.loadScript();
   }

   /**
    * Action 1 reveals one more character and action 3 hides one, kept between 1 and charsPerLine.
    * Actions 5 and 100 end the story, once only. Any other action first completes a partly shown
    * line; the next press moves to the following line, and after the last line it ends the story.
    */
   public final void onKey(int action) {
      switch(action) {
      case 1:
         ++this.visibleChars;
         if (this.visibleChars > this.charsPerLine) {
            this.visibleChars = this.charsPerLine;
         }
         break;
      case 2:
      case 4:
      case 6:
      default:
         if (this.visibleChars < this.charsPerLine) {
            this.visibleChars = this.charsPerLine;
         } else {
            ++this.currentLine;
            if (this.currentLine >= this.lineCount) {
               this.currentLine = 0;
               this.finished = true;
               this.game.setPhase(2);
            } else {
               this.showLine(this.currentLine);
            }
         }
         break;
      case 3:
         --this.visibleChars;
         if (this.visibleChars < 1) {
            this.visibleChars = 1;
         }
         break;
      case 5:
      case 100:
         if (!this.finished) {
            this.currentLine = 0;
            this.finished = true;
            this.game.setPhase(2);
         }
      }

   }

   private void drawText(int startX, int startY, int maxVisible) {
      // Index 1 skips the speaker code held at index 0.
      int idx = 1;
      int lineWidth = 0;
      this.game.graphics.setColor(0);
      Font f = GameView.font;
      this.game.graphics.setFont(f);
      int lineHeight = f.getHeight();
      int y = startY;
      int drawn = 0;

      rowLoop:
      for(int row = 0; row < this.boxHeight; ++row) {
         int x = startX;
         boolean first = true;

         while(first) {
            switch(this.lineChars[idx]) {
            case '\n':
            case '\r':
               break;
            default:
               // Anchor 20 is TOP | LEFT in MIDP Graphics.
               this.game.graphics.drawChar(this.lineChars[idx], x + this.game.offsetX, y, 20);
               x += f.charWidth(this.lineChars[idx]);
               // Drawing stops once maxVisible characters are out, which gives the typing effect.
               if (++drawn >= maxVisible) {
                  break rowLoop;
               }
            }

            ++idx;
            // Wraps when one more character of glyphWidth would cross the box edge.
            if (x + GameView.glyphWidth > startX + this.boxWidth) {
               first = false;
            }
         }

         y += lineHeight;
      }

   }

   private void drawBox(int style, int tailShift, int x, int y, int bw, int bh) {
      int xRight = x + bw;
      int yBottom = y + bh;
      // Edges are tiled in 8-pixel pieces between 8-pixel corners, rounded up: a 50-pixel box has
      // 34 pixels to cover and gets 5 tiles. The clip of width bw - 8 trims the last tile so it
      // stays clear of the right corners.
      int tiles = (bw - 16) / 8;
      if ((bw - 16) % 8 > 0) {
         ++tiles;
      }

      this.game.drawImageOffset(this.images[0], x, y);
      this.game.drawImageOffset(this.images[5], x, yBottom - 8);
      this.game.intersectClip(x, y, bw - 8, bh);

      for(int i = 0; i < tiles; ++i) {
         this.game.drawImageOffset(this.images[1], x + 8 + i * 8, y);
         // At column tailShift the bottom edge uses tile 8, the piece that joins the tail drawn
         // below it.
         if (i == tailShift) {
            this.game.drawImageOffset(this.images[8], x + 8 + i * 8, yBottom - 8);
         } else {
            this.game.drawImageOffset(this.images[6], x + 8 + i * 8, yBottom - 8);
         }
      }

      this.game.restoreClip();
      // Tail image 9 or 10 hangs below the bottom edge; style 1 is used for right-side bubbles.
      this.game.drawImageOffset(this.images[9 + style], x + 8 + tailShift * 8, yBottom);
      this.game.drawImageOffset(this.images[2], xRight - 8, y);
      this.game.drawImageOffset(this.images[7], xRight - 8, yBottom - 8);
      this.game.intersectClip(x, y + 8, bw, bh - 16);
      int rows = (bh - 16) / 8;
      if ((bh - 16) % 8 > 0) {
         ++rows;
      }

      for(int j = 0; j < rows; ++j) {
         this.game.drawImageOffset(this.images[3], x, y + 8 + 8 * j);
         this.game.drawImageOffset(this.images[4], xRight - 8, y + 8 + 8 * j);
      }

      this.game.restoreClip();
      // The white interior is filled last, inside the 8-pixel border.
      this.game.fillRectColored(x + 8, y + 8, bw - 16, bh - 16, 16777215);
   }

   public final void render() {
      if (this.game.phase != 2) {
         this.stage.scene.draw();
         this.stage.enemySpawner.drawRowAt(0, this.game.layoutHeight - (this.stage.enemySpawner.width >> 1) - 15);
         this.game.fillRectColored(0, this.game.layoutHeight - 15, this.game.layoutWidth, 15, 0);
         this.game.graphics.setColor(16777215);
         // The player shows frame 0 for the first 1700 ms of every 2 s and frame 3 for the
         // remaining 300 ms.
         int frame = 3 * (int)(this.game.currentTime % 2000L / 1700L);
         this.stage.playerShip.sprites.drawFrame(frame, this.game.layoutWidth - 32 + this.stage.playerShip.drawOffset[0], this.game.layoutHeight - 17 + this.stage.playerShip.drawOffset[1]);
         int xOfs = 0;
         int yIm = this.game.layoutHeight - this.rowHeights[this.kind] - 17;
         // Kind 0 draws no portrait. Kind 5 swaps images 11 and 12 every 500 ms and kind 6 swaps
         // boss frames 0 and 1. Kind 3 moves through four order entries every 200 ms, with an
         // overlay cycling frames 17 to 19 every 100 ms.
         switch(this.kind) {
         case 1:
            this.game.drawImageOffset(this.images[(int)(13L + this.game.currentTime % (long)(200 * this.optionCounts[this.kind]) / 200L)], 2, yIm);
            break;
         case 2:
            this.game.drawImageOffset(this.stage.boss.frames[5], 2, yIm);
            break;
         case 3:
            this.game.drawImageOffset(this.stage.boss.frames[8 + this.stage.boss.order[(int)(this.game.currentTime % 800L) / 200]], 2, yIm);
            this.game.drawImageOffset(this.stage.boss.frames[(int)(17L + this.game.currentTime % 300L / 100L)], 2 + this.stage.boss.layoutOffsets[6], yIm + this.stage.boss.layoutOffsets[7]);
            break;
         case 4:
            this.game.drawImageOffset(this.stage.boss.frames[(int)(3L + this.game.currentTime % (long)(200 * this.optionCounts[this.kind]) / 200L)], 2, yIm);
            break;
         case 5:
            this.game.drawImageOffset(this.images[11 + (int)(this.game.currentTime % 1000L / 500L)], 2, yIm);
            break;
         case 6:
            this.game.drawImageOffset(this.stage.boss.frames[(int)(this.game.currentTime % 1000L / 500L)], 2, yIm);
            break;
         case 7:
            this.game.drawImageOffset(this.stage.boss.frames[1], 2, yIm);
            break;
         case 8:
            this.game.drawImageOffset(this.stage.boss.frames[4], 2, yIm);
            break;
         case 9:
            this.game.drawImageOffset(this.stage.boss.frames[26], 2, yIm);
            break;
         case 10:
            this.game.drawImageOffset(this.stage.boss.frames[6], 2, yIm);
            break;
         case 11:
            this.game.drawImageOffset(this.images[15], 2, yIm);
            break;
         case 12:
            this.game.drawImageOffset(this.stage.boss.frames[4], 2, yIm);
         }

         int tailStyle;
         int boxX;
         // Right-side bubbles use tail style 1 and left-side ones style 0, with a 2-pixel margin
         // on layouts wider than 120. The right-side x set here is replaced after layoutText.
         if (this.speakerSide == 0) {
            boxX = this.game.layoutWidth - 120;
            if (this.game.layoutWidth > 120) {
               boxX -= 2;
            }

            tailStyle = 1;
         } else {
            boxX = 0;
            if (this.game.layoutWidth > 120) {
               boxX += 2;
            }

            tailStyle = 0;
         }

         // layoutText must run first, because the boxWidth and boxHeight used below come from it.
         this.layoutText();
         if (this.speakerSide == 0) {
            boxX = this.game.layoutWidth - this.boxWidth - 16 - 2;
         }

         // The outer box is 16 pixels larger than the text area, and its bottom lands exactly at
         // yIm, so the tail drops into the portrait row.
         int boxY = this.game.layoutHeight - this.rowHeights[this.kind] - 17 - this.boxHeight - 16;
         if (this.speakerSide == 0) {
            // Example: a layout of width 176 with boxWidth 117 gives boxX 41, and tailShift is
            // (176 - 49 - 49) / 8 = 9. Right-side bubbles take their height from rowHeights[0]
            // whatever the kind.
            int tailShift = ((this.game.layoutWidth - 41 - 8 - (boxX + 8)) / 8);
            boxY = this.game.layoutHeight - this.rowHeights[0] - 17 - this.boxHeight - 16;
            this.drawBox(tailStyle, tailShift, boxX, boxY, this.boxWidth + 16, this.boxHeight + 16);
         } else {
            this.drawBox(tailStyle, this.boxWidths[this.speakerSide], boxX, boxY, this.boxWidth + 16, this.boxHeight + 16);
         }

         this.drawText(boxX + 8, boxY + 8, this.visibleChars);
         int hintY = this.game.layoutHeight - GameView.fontHeight;
         this.game.graphics.setColor(252, 244, 2);
         this.game.drawText(this.game.hintText, 3, hintY);
      }
   }

   private void layoutText() {
      int idx = 1;
      int lineIndex = 0;
      int drawn = 0;
      // Measures with the small plain system font (face 0, style 0, size 8).
      Font f = Font.getFont(0, 0, 8);
      // The width is always maxTextWidth; only the row count depends on the text.
      this.boxWidth = this.maxTextWidth;
      this.boxLineCount = 1;

      // counts wrapped rows until all characters of the line are measured
      while(true) {
         boolean inLine = true;
         int lineWidth = 0;

         while(inLine) {
            switch(this.lineChars[idx]) {
            case '\n':
            case '\r':
               break;
            default:
               lineWidth += f.charWidth(this.lineChars[idx]);
               ++drawn;
               // Returns after all visible characters are measured, setting boxHeight to rows
               // times font height.
               if (drawn >= this.charsPerLine) {
                  this.boxHeight = this.boxLineCount * f.getHeight();
                  return;
               }

               // A row ends after the character that pushes its width past maxTextWidth -
               // glyphWidth; the next row's width starts again from zero.
               if (lineWidth > this.maxTextWidth - GameView.glyphWidth) {
                  ++this.boxLineCount;
                  inLine = false;
               }
            }

            ++idx;
         }
      }
   }

   public final boolean update() {
      if (this.visibleChars < this.charsPerLine) {
         // animStep adds up each update, and every full 80 reveals a character. At 30 per update,
         // one appears after three updates with 10 carried; a total of exactly 80 waits one more
         // update.
         this.scrollAccum += this.game.animStep;
         if (this.scrollAccum > 80) {
            this.visibleChars += this.scrollAccum / 80;
            this.scrollAccum %= 80;
            if (this.visibleChars > this.charsPerLine) {
               this.visibleChars = this.charsPerLine;
            }
         }
      }

      // A finished story is disposed only once the game reports idle; until then update keeps
      // returning false.
      if (this.finished && this.game.isIdle()) {
         this.dispose();
         return true;
      } else {
         // musicStarted makes the music change happen once per story; loadScript resets it.
         if (!this.musicStarted && this.game.isIdle()) {
            this.musicStarted = true;
            this.game.playBgm(2);
         }

         return false;
      }
   }
}
