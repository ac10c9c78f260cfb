/*
 * Runs the frame loop and serves as the shared context that every scene and widget draws and loads
 * through. A thread started by startThread paces frames to frameDelay milliseconds, calls update
 * to advance the scene that sceneId selects, plays any queued music, and then asks the view to
 * repaint; renderScene draws that same scene plus the pause label and any open message box. Scenes
 * switch through changeScene, which runs the target's setup before recording sceneId. While a
 * message box is showing it takes over update and handleKey until it closes. Layout, image
 * loading, clipping and most text and rectangle drawing shift x by offsetX, so a 240-pixel-wide
 * area sits centered on wider screens.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {
    public GameView view;
    public Graphics graphics;
    public Random random;
    public gmain midlet;
    public StageController saveData;
    public boolean busy = false;
    /**
     * Holds one saved clip as x, y, width, height, with x in layout coordinates and offsetX
     * removed; saveClip fills it and restoreClip reapplies it, so calling intersectClip twice
     * before restoreClip loses the first saved clip.
     */
    public int[] clipBounds = new int[4];
    public TitleScene titleScene;
    public MainMenu menuScene;
    public HelpScene helpScene;
    public LevelSequencer challengeScene;
    public ResultScene resultScene;
    public OptionScene optionScene;
    public SoundPlayer sound;

    public int screenWidth;
    /**
     * Chooses the branch in update, renderScene and handleKey; 0 to 5 are scenes, and the start
     * value 100 makes the first update create the core objects.
     */
    public int sceneId;
    public int offsetX;
    /**
     * Width of the drawing area, capped at 240 by computeLayout; offsetX is the left margin that
     * centers it.
     */
    public short layoutWidth;
    public int phase;
    public boolean stopped = true;
    public int phaseTime;
    public int animStep;
    public boolean loop;
    /**
     * 100 means nothing is queued; queueBgm stores a track, and resumeBgm plays it and puts 100
     * back.
     */
    public int pendingBgm = 100;
    public int counter;
    public int tick;
    public boolean paused;
    public boolean messageShowing;
    public boolean frozen = false;
    public MessageBox messageBox;
    public boolean smallScreen;
    public short layoutHeight;
    public byte sizeClass;
    public byte imageSet;

    /**
     * Unit offsets for up, right, down and left, used to draw text outlines.
     */
    public final int[][] directions = {
        {
            0, -1
        }, {
            1, 0
        }, {
            0, 1
        }, {
            -1, 0
        }
    };
    /**
     * Colors chosen by index through the label-drawing methods.
     */
    public final int[] palette = {
        0, 16777215, 16711680, 16776960, 255, 16737024, 4868863, 16711849, 16777129, 16759535
    };
    public LoadThread loader;
    public ScoreDisplay scoreDisplay;
    public Hud hud;
    /**
     * Target milliseconds per frame; run sleeps off whatever remains of it.
     */
    public int frameDelay = 160;
    public long lastFrameTime = 0L;
    public long currentTime;
    public InputStream stream;
    public String hintText;

    public final boolean isIdle() {
        return phase == 0;
    }

    /**
     * Also zeros view.accum and phaseTime, so anything timing the new phase starts from zero.
     */
    public final void setPhase(final int phase) {
        view.accum = 0;
        this.phase = phase;
        phaseTime = 0;
    }

    /**
     * Returns the byte count from a single read into a 2048-byte buffer, so the result is at most
     * 2048, or -1 if anything throws. The resource is then opened again and kept in stream, which
     * loadFile reads from the start, so the two calls must go in that order.
     */
    public final int getFileSize(final String name) {
        try {
            this.stream = MessageBox.openResource(getClass(), name);
            final byte[] buffer = new byte[2048];
            final int count = this.stream.read(buffer);
            this.stream.close();
            this.stream = MessageBox.openResource(getClass(), name);
            System.gc();
            return count;
        } catch (Exception e) {
            new StringBuffer().append("e in FileSize").append(e.toString()).append(e.getMessage()).toString();
            return -1;
        }
    }

    /**
     * Reads the stream that getFileSize left open into array, then closes and clears it; without a
     * prior getFileSize the read throws on the null stream, the exception is caught here, and
     * array is left untouched.
     */
    public final void loadFile(final byte[] array) {
        try {
            this.stream.read(array);
            this.stream.close();
            this.stream = null;
            System.gc();
        } catch (Exception e) {
            new StringBuffer().append("e in LoadFile").append(e.toString()).append(e.getMessage()).toString();
        }
    }

    private void runGc(final int n) {
        System.gc();
    }

    private void preloadMmf() {
        for (int i = 0; i < 17; ++i) {
            new StringBuffer().append("mmf/").append(i + 1).append(".mmf").toString();
            runGc(i);
        }
    }

    /**
     * Plays track 17 + n at once from the calling thread, unlike queueBgm; nothing happens while
     * MessageBox.isBlocked() is true or save byte 0 is 0, and player exceptions are swallowed.
     */
    public final void playBgm(final int n) {
        if (MessageBox.isBlocked()) {
            return;
        }
        if (this.saveData.getSaveByte(0) == 0) {
            return;
        }
        try {
            this.sound.play(17 + n);
        } catch (Exception e) {
            new StringBuffer().append("e in PlayBgm").append(e.toString()).append(e.getMessage()).toString();
        }
        System.gc();
    }

    /**
     * Called by run after each update, so queued tracks start on the game thread; when save byte 0
     * is 0 the request stays queued rather than being dropped.
     */
    private void resumeBgm() {
        if (this.saveData.getSaveByte(0) == 0) {
            return;
        }
        if (this.pendingBgm != 100) {
            this.sound.play(this.pendingBgm, this.loop);
            this.pendingBgm = 100;
        }
    }

    /**
     * Only records the request; the next frame that is neither busy nor frozen plays it through
     * resumeBgm, with loop passed on to the player.
     */
    public final void queueBgm(final int pendingBgm, final boolean loop) {
        this.loop = loop;
        this.pendingBgm = pendingBgm;
    }

    public final void stopBgm() {
        this.sound.stopAll();
    }

    /**
     * Example: a 320-pixel-wide screen gives offsetX (320 - 240) >> 1 = 40, layoutWidth 240,
     * sizeClass 0 and imageSet 3; a 176-wide screen gives offsetX 0, smallScreen, sizeClass 1 and
     * imageSet 1; anything under 176 gives sizeClass 2.
     */
    private void computeLayout() {
        offsetX = 0;
        screenWidth = layoutWidth = (short) this.view.getWidth();
        layoutHeight = (short) this.view.getHeight();
        if (layoutWidth >= 240) {
            offsetX = screenWidth - 240 >> 1;
            layoutWidth = 240;
            this.smallScreen = false;
            this.sizeClass = 0;
        } else {
            this.smallScreen = true;
            if (layoutWidth >= 176) {
                this.sizeClass = 1;
            } else {
                this.sizeClass = 2;
            }
        }
        // A screen exactly 240 wide keeps imageSet 0, since only widths above 240 pick set 3.
        if (screenWidth > 240) {
            this.imageSet = 3;
        } else {
            this.imageSet = this.sizeClass;
        }
        layoutHeight = (short) this.view.getHeight();
    }

    /**
     * sceneId starts at 100, so the first update creates the sound player, loader, save data, menu
     * and title on the game thread; renderScene and handleKey have no case for 100 and route
     * nothing to a scene before then.
     */
    public GameEngine(final GameView view, final gmain midlet) {
        this.hintText = "# : \u8df3\u8fc7";
        MessageBox.currentTimeMillis();
        this.midlet = midlet;
        this.view = view;
        // One chained assignment sets repaintPending, messageShowing, paused and busy all to
        // false.
        this.view.repaintPending = (this.messageShowing = (this.paused = (this.busy = false)));
        this.phase = 0;
        this.animStep = 0;
        this.pendingBgm = 100;
        this.computeLayout();
        view.setGame(this);
        this.random = new Random();
        this.sceneId = 100;
    }

    public final void startThread() {
        new Thread(this).start();
    }

    private void requestStop() {
        this.stopped = true;
    }

    private void halt() {
        this.requestStop();
    }

    public final void unfreeze() {
        this.frozen = false;
    }

    public final void freeze() {
        this.frozen = true;
    }

    /**
     * Only sets stopped; run completes the frame in progress and leaves its loop at the next
     * check, and a later startThread begins a fresh loop that clears stopped again.
     */
    public final void stop() {
        this.halt();
    }

    /**
     * repaintPending is set before repainting and is not cleared here, so while it stays true no
     * new repaint is requested; serviceRepaints makes the pending paint finish before the next
     * frame begins.
     */
    private void flushRepaint() {
        if (!this.view.repaintPending) {
            this.view.repaintPending = true;
            this.view.repaint(0, 0, screenWidth, layoutHeight);
            this.view.serviceRepaints();
        }
    }

    /**
     * Ignored while busy; otherwise sets busy before handing the task to the loader, and run skips
     * update and queued music for as long as busy stays true.
     */
    public final void startTask(final int pendingTask) {
        if (!this.busy) {
            this.busy = true;
            this.loader.pendingTask = pendingTask;
            this.loader.wake();
        }
    }

    public final void run() {
        this.stopped = false;
        while (!this.stopped) {
            currentTime = MessageBox.currentTimeMillis();
            // Sleeps for whatever is left of frameDelay since the previous time sample, and the
            // sample taken before the sleep becomes lastFrameTime. Example: a previous sample of
            // 1000 and a current one of 1100, with frameDelay 160, sleeps 60 milliseconds.
            if (currentTime - this.lastFrameTime < this.frameDelay) {
                try {
                    Thread.sleep(this.frameDelay - this.currentTime + this.lastFrameTime);
                } catch (Exception e) {
                    new StringBuffer().append("e in gp.run1").append(e.toString()).append(e.getMessage()).toString();
                    System.out.println("sleep error");
                }
            }
            this.lastFrameTime = this.currentTime;
            try {
                // The repaint below happens even when update is skipped, so a busy or frozen game
                // keeps redrawing its current state.
                if (!this.busy && !this.frozen) {
                    this.update();
                    this.resumeBgm();
                }
                this.flushRepaint();
            } catch (Exception e2) {
                new StringBuffer().append("e in gp.run2").append(e2.toString()).append(e2.getMessage()).toString();
            }
        }
    }

    /**
     * The folder number is imageSet plus one, so sets 0 to 3 map to /img/1/ through /img/4/.
     */
    public final String getImagePath() {
        return new StringBuffer().append("/img/").append(this.imageSet + 1).append("/").toString();
    }

    /**
     * A failed load leaves array[index] as it was and only prints the error.
     */
    public final void loadImage(final String name, final Image[] array, final int index) {
        final String path = new StringBuffer().append(this.getImagePath()).append(name).append(".png").toString();
        try {
            array[index] = Image.createImage(path);
            System.gc();
        } catch (Exception e) {
            new StringBuffer().append("e in LoadImage").append(e.toString()).append(e.getMessage()).append("img name=").append(path).toString();
            System.out.println(new StringBuffer().append("Load Img ").append(path).append(" failed").toString());
            e.printStackTrace();
        }
    }

    // Little-endian 32-bit read.
    public static int readInt(final byte[] array, final int offset) {
        return (array[offset + 3] & 0xFF) << 24 | (array[offset + 2] & 0xFF) << 16 | (array[offset + 1] & 0xFF) << 8 | (array[offset] & 0xFF);
    }

    /**
     * Writes the low byte first, matching readInt: 0x01020304 becomes 0x04, 0x03, 0x02, 0x01 at
     * offset through offset + 3.
     */
    public static void writeInt(final byte[] array, final int offset, int value) {
        for (int i = 0; i < 4; ++i) {
            array[offset + i] = (byte) (value >> i * 8);
        }
    }

    /**
     * Loads the image into index and a horizontally mirrored copy into flippedIndex. If the load
     * fails, the getWidth call throws and flippedIndex is left as it was.
     */
    public final void loadFlippedImage(final Image[] array, final String str, final int index, final int flippedIndex) {
        int left = 0;
        int right = 0;
        try {
            try {
                array[index] = Image.createImage(new StringBuffer().append(this.getImagePath()).append(str).append(".png").toString());
            } catch (Exception e) {
                new StringBuffer().append("flip create image failed,name=").append(this.getImagePath()).append(str).append(".png").toString();
            }
            final int width = array[index].getWidth();
            final int height = array[index].getHeight();
            final int[] rgbData = new int[width * height];
            array[index].getRGB(rgbData, 0, width, 0, 0, width, height);
            // Mirror each row; magenta pixels lose their alpha so they stay transparent.
            for (int i = 0; i < height; ++i) {
                // Swaps column j with column width - 1 - j for the left half only; with width 5,
                // columns 0 and 4 and columns 1 and 3 swap, while column 2 stays in place and
                // skips the magenta check.
                for (int j = 0; j < width / 2; ++j) {
                    left = rgbData[i * width + j];
                    right = rgbData[i * width + width - 1 - j];
                    if ((left & 0xFFFFFF) == 0xFF00FF) {
                        left = 16711935;
                    }
                    if ((right & 0xFFFFFF) == 0xFF00FF) {
                        right = 16711935;
                    }
                    rgbData[i * width + j] = right;
                    rgbData[i * width + width - 1 - j] = left;
                }
            }
            // processAlpha true makes each pixel's alpha byte count, so the zero-alpha magenta
            // pixels come out see-through.
            array[flippedIndex] = Image.createRGBImage(rgbData, width, height, true);
            System.gc();
        } catch (Exception e2) {
            new StringBuffer().append("e in Flips ").append(e2.toString()).append(e2.getMessage()).append(" name=").append(str).toString();
            System.out.println("flip img failed !");
        }
    }

    /**
     * Fills array with 40-pixel-high horizontal strips of the image, top first, after nulling
     * slots 0 to 7, so the array needs at least 8 slots and one slot per strip. Example: a
     * 130-pixel-high image gives full strips in slots 0 to 2 and a 10-pixel strip in slot 3,
     * leaving slots 4 to 7 null.
     */
    public final void cutImage(final String str, final Image[] array) {
        for (int i = 0; i < 8; ++i) {
            array[i] = null;
        }
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append(this.getImagePath()).append(str).append(".png").toString());
            final int height = image.getHeight();
            final int width = image.getWidth();
            int i;
            for (i = 0; i < height / 40; ++i) {
                array[i] = Image.createImage(width, 40);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each strip is copied from row i *
                // 40 of the source into the new image's top-left corner.
                array[i].getGraphics().drawRegion(image, 0, i * 40, width, 40, 0, 0, 0, 20);
            }
            final int rest;
            if ((rest = height % 40) > 0) {
                array[i] = Image.createImage(width, rest);
                array[i].getGraphics().drawRegion(image, 0, i * 40, width, rest, 0, 0, 0, 20);
            }
            System.gc();
        } catch (Exception e) {
            new StringBuffer().append("e in cutImg").append(e.toString()).append(e.getMessage()).toString();
            System.out.println("cut Img Failed!");
        }
    }

    /**
     * Draws with x, y as the top-left corner (anchor 20) and adds no offsetX; drawImageOffset adds
     * it.
     */
    public final void drawImage(final Image image, final int x, final int y) {
        if (MessageBox.isBlocked()) {
            return;
        }
        this.graphics.drawImage(image, x, y, 20);
    }

    public final void drawImageOffset(final Image image, final int x, final int y) {
        this.drawImage(image, offsetX + x, y);
    }

    /**
     * The outline is the text drawn four times, one pixel up, right, down and left, in
     * outlineColor, then once in color on top. Anchor 17 is TOP | HCENTER, 24 is TOP | RIGHT and
     * 20 is TOP | LEFT, so the callers below center, right-align or left-align the text on x.
     */
    private void drawOutlinedText(final String s, final int x, final int y, final int color, final int outlineColor, final int anchor) {
        this.graphics.setColor(outlineColor);
        for (int i = 0; i < 4; ++i) {
            this.graphics.drawString(s, x + this.directions[i][0], y + this.directions[i][1], anchor);
        }
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, anchor);
        System.out.println(s);
    }

    public final void drawCenteredLabel(final String s, final int x, final int y, final int colorIndex, final int outlineIndex) {
        this.drawOutlinedText(s, x + offsetX, y, this.palette[colorIndex], this.palette[outlineIndex], 17);
    }

    public final void drawRightLabel(final String s, final int x, final int y, final int colorIndex, final int outlineIndex) {
        this.drawOutlinedText(s, x + offsetX, y, this.palette[colorIndex], this.palette[outlineIndex], 24);
    }

    public final void drawLeftLabel(final String s, final int x, final int y, final int colorIndex, final int outlineIndex) {
        this.drawOutlinedText(s, x + offsetX, y, this.palette[colorIndex], this.palette[outlineIndex], 20);
    }

    /**
     * Same as drawLeftLabel but without offsetX, so x is a raw screen coordinate.
     */
    public final void drawPlainLabel(final String s, final int x, final int y, final int colorIndex, final int outlineIndex) {
        this.drawOutlinedText(s, x, y, this.palette[colorIndex], this.palette[outlineIndex], 20);
    }

    public final void drawText(final String s, final int x, final int y) {
        this.graphics.drawString(s, x + offsetX, y, 20);
        System.out.println(s);
    }

    public final void drawTextColored(final String s, final int x, final int y, final int color) {
        this.graphics.setColor(color);
        this.drawText(s, x, y);
    }

    /**
     * Anchor 24 right-aligns the string so that it ends at x + offsetX.
     */
    public final void drawColoredText(final int x, final int y, final int color, final String s) {
        this.graphics.setColor(color);
        this.graphics.drawString(s, x + offsetX, y, 24);
        System.out.println(s);
    }

    /**
     * Anchor 17 centers the string on x + offsetX; nothing is drawn while MessageBox.isBlocked()
     * is true.
     */
    public final void drawColoredTextGuarded(final int x, final int y, final int color, final String str) {
        if (MessageBox.isBlocked()) {
            return;
        }
        this.graphics.setColor(color);
        this.graphics.drawString(str, x + offsetX, y, 17);
        System.out.println(str);
    }

    /**
     * Takes the top 16 bits of the second of two nextInt values, giving 0 to 65535, divides them
     * by 65535 / n and wraps the result with % n. Example with n = 4: 65535 / 4 = 16383, so 40000
     * gives 2 and 65535 gives 4 % 4 = 0. n must be 1 to 65535, since 0 or anything larger makes a
     * divisor zero.
     */
    public final int randomBelow(final int n) {
        this.random.nextInt();
        return (this.random.nextInt() >> 16 & 0xFFFF) / (65535 / n) % n;
    }

    public static int absDiff(final int a, final int b) {
        if (a > b) {
            return a - b;
        }
        return b - a;
    }

    /**
     * centerXRaw centers within the full screen, while centerX centers within the 240-wide layout
     * and suits the methods that add offsetX. Example on a 320-wide screen with n = 100:
     * centerXRaw gives 110, centerX gives 70, and 70 + offsetX 40 is the same 110.
     */
    public final short centerXRaw(final int n) {
        return (short) (screenWidth - n >> 1);
    }

    public final short centerX(final int n) {
        return (short) (layoutWidth - n >> 1);
    }

    public final short centerY(final int n) {
        return (short) (layoutHeight - n >> 1);
    }

    /**
     * Inclusive edge test between (ax1,ay1)-(ax2,ay2) and (bx1,by1)-(bx2,by2), so rectangles that
     * only touch count as overlapping.
     */
    public static boolean rectsOverlap(final int ax1, final int ay1, final int ax2, final int ay2, final int bx1, final int by1, final int bx2, final int by2) {
        return ax2 >= bx1 && ax1 <= bx2 && ay2 >= by1 && ay1 <= by2;
    }

    /**
     * Subtracting offsetX stores the clip in the layout coordinates that setClipRect adds offsetX
     * back to.
     */
    private void saveClip() {
        this.clipBounds[0] = this.graphics.getClipX() - offsetX;
        this.clipBounds[1] = this.graphics.getClipY();
        this.clipBounds[2] = this.graphics.getClipWidth();
        this.clipBounds[3] = this.graphics.getClipHeight();
    }

    public final void setClipRect(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(offsetX + x, y, width, height);
    }

    /**
     * Narrows the current clip to its overlap with the given layout rectangle and saves the
     * previous clip for restoreClip. Example: a current clip of 0, 0, 240, 320 and a request of
     * -10, 50, 60, 400 give x 0, y 50, width 50 and height 270.
     */
    public final void intersectClip(final int left, final int top, final int width, final int height) {
        if (MessageBox.isBlocked()) {
            return;
        }
        this.saveClip();
        final int x = (left > this.clipBounds[0]) ? left : this.clipBounds[0];
        final int y = (top > this.clipBounds[1]) ? top : this.clipBounds[1];
        int newWidth;
        if (left + width > this.clipBounds[0] + this.clipBounds[2]) {
            newWidth = this.clipBounds[0] + this.clipBounds[2] - x;
        } else {
            newWidth = left + width - x;
        }
        int newHeight;
        if (top + height > this.clipBounds[1] + this.clipBounds[3]) {
            newHeight = this.clipBounds[1] + this.clipBounds[3] - y;
        } else {
            newHeight = top + height - y;
        }
        this.setClipRect(x, y, newWidth, newHeight);
    }

    /**
     * Fills the 240-wide layout area only, so the side margins on wider screens keep their
     * contents.
     */
    public final void fillScreen(final int color) {
        if (MessageBox.isBlocked()) {
            return;
        }
        this.fillRectColored(0, 0, layoutWidth, layoutHeight, color);
    }

    private void fillRectRaw(final int x, final int y, final int width, final int height) {
        if (MessageBox.isBlocked()) {
            return;
        }
        this.graphics.fillRect(x, y, width, height);
    }

    private void fillRectOffset(final int x, final int y, final int width, final int height) {
        this.fillRectRaw(offsetX + x, y, width, height);
    }

    public final void fillRectColored(final int x, final int y, final int width, final int height, final int color) {
        this.graphics.setColor(color);
        this.fillRectOffset(x, y, width, height);
    }

    public final void drawRectOffset(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(offsetX + x, y, width, height);
    }

    public final void drawRectColored(final int x, final int y, final int width, final int height, final int color) {
        if (MessageBox.isBlocked()) {
            return;
        }
        this.graphics.setColor(color);
        this.drawRectOffset(x, y, width, height);
    }

    /**
     * The clip covers the whole screen width, side margins included, and is not saved to
     * clipBounds.
     */
    public final void resetClip() {
        this.graphics.setClip(0, 0, screenWidth, layoutHeight);
    }

    /**
     * Sets a zero-size clip, so later drawing shows nothing until the clip is set again.
     */
    public final void clearClip() {
        this.graphics.setClip(0, 0, 0, 0);
    }

    public final void restoreClip() {
        this.setClipRect(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);
    }

    /**
     * Opening message 0 while scene 2 is current takes one from gmain.curLifeNum before the box
     * opens; update reads the outcome once messageBox.closed is set.
     */
    public final void showMessage(final int n) {
        if (n == 0 && this.sceneId == 2) {
            --gmain.curLifeNum;
        }
        this.messageShowing = true;
        this.messageBox.open(n);
    }

    /**
     * On every paint, scenes 3 and 5 reload the game record and, unless their gmain flag is set or
     * their temp byte is 1, open a message instead of drawing; handleKey applies the same gate.
     */
    public final void renderScene() {
        switch (this.sceneId) {
            case 0: {
                this.titleScene.render();
                break;
            }
            case 1: {
                this.menuScene.drawItems();
                break;
            }
            case 2: {
                this.helpScene.paint();
                break;
            }
            case 3: {
                this.saveData.loadGame();
                if (!gmain.flagA && this.saveData.getTempByte(3) != 1) {
                    this.showMessage(18);
                    break;
                }
                this.challengeScene.draw();
                break;
            }
            case 4: {
                this.optionScene.render();
                break;
            }
            case 5: {
                this.saveData.loadGame();
                if (!gmain.flagC && this.saveData.getTempByte(2) != 1) {
                    this.showMessage(17);
                    break;
                }
                this.resultScene.update();
                break;
            }
        }
        // Blinks the pause label: it shows while currentTime % 600 is 401 to 599, about a third of
        // each 600-millisecond cycle.
        if (this.paused && this.currentTime % 600L > 400L) {
            this.drawLeftLabel("\u6682\u505c", this.centerX(63), this.centerY(14), 0, 3);
        }
        if (this.messageShowing) {
            this.messageBox.paint();
        }
    }

    /**
     * Runs the target scene's setup first and sets sceneId last; every target except the title
     * also gets phase 1.
     */
    public final void changeScene(final int sceneId) {
        if (sceneId != 0) {
            this.setPhase(1);
        }
        switch (sceneId) {
            case 0: {
                this.titleScene.start();
                break;
            }
            case 1: {
                this.menuScene.enter();
                break;
            }
            case 2: {
                // The first entry to scene 2 while save bytes 5 and 14 are both 0 marks byte 14,
                // saves, and opens the option scene in first-run mode instead of help.
                if (this.saveData.getSaveByte(5) == 0 && this.saveData.getSaveByte(14) == 0) {
                    this.saveData.setSaveByte(14, 1);
                    this.saveData.saveProgress();
                    this.optionScene.firstRun = true;
                    this.optionScene.reset();
                    break;
                }
                this.helpScene.init();
                break;
            }
            case 3: {
                // The stage comes from messageBox.selection, the entry chosen in the last message.
                this.challengeScene.setStage(this.messageBox.selection);
                break;
            }
            case 4: {
                this.saveData.setSaveByte(14, 1);
                this.optionScene.firstRun = false;
                this.optionScene.reset();
                break;
            }
            case 5: {
                this.resultScene.reset();
                break;
            }
        }
        // optionScene is null until initScenes runs, hence the check; while firstRun is set, any
        // target is replaced by scene 4, and update case 4 later moves on to help.
        if (this.optionScene != null && this.optionScene.firstRun) {
            this.sceneId = 4;
            return;
        }
        this.sceneId = sceneId;
    }

    /**
     * Marks the round finished with the given cleared value and enters phase 2; does nothing while
     * MessageBox.isBlocked() is true.
     */
    public final void beginPlay(final boolean cleared) {
        if (MessageBox.isBlocked()) {
            return;
        }
        this.saveData.cleared = cleared;
        this.saveData.finished = true;
        this.setPhase(2);
    }

    /**
     * Zeroes save bytes 5 to 8, then sets bytes 6 and 7 to 3; the loop must run first or it would
     * wipe those two values.
     */
    public final void resetSaveState() {
        for (int i = 0; i < 4; ++i) {
            this.saveData.setSaveByte(5 + i, 0);
        }
        this.saveData.setSaveByte(6, 3);
        this.saveData.setSaveByte(7, 3);
        this.saveData.saveProgress();
    }

    /**
     * Does nothing while paused. With a message showing, only the box closing is handled: its type
     * and selection decide what follows, and the scene itself does not advance until the box is
     * gone.
     */
    private void update() {
        if (this.paused) {
            return;
        }
        if (this.messageShowing) {
            if (this.messageBox.closed) {
                this.messageShowing = false;
                switch (this.messageBox.messageType) {
                    case 2: {
                        if (this.messageBox.selection == 0) {
                            this.resetSaveState();
                            break;
                        }
                        break;
                    }
                    case 0:
                    case 1: {
                        if (this.messageBox.selection == 0) {
                            // Both types end the round as not cleared whatever the choice;
                            // selection 0 also sets failed first.
                            this.saveData.failed = true;
                        }
                        this.beginPlay(false);
                        break;
                    }
                    case 4: {
                        if (this.messageBox.selection == 4) {
                            this.beginPlay(false);
                            break;
                        }
                        break;
                    }
                    case 8:
                    case 7: {
                        if (this.saveData.paused) {
                            this.beginPlay(true);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Only a confirmed choice reopens the challenge; otherwise the menu stays
                        // as it is.
                        if (this.messageBox.confirmed) {
                            this.changeScene(3);
                            break;
                        }
                        break;
                    }
                }
            }
            return;
        }
        switch (this.sceneId) {
            // Runs on the first frame only: builds the sound player, loader thread and save data,
            // loads saved progress if any exists, then creates the menu and title. The remaining
            // scenes and messageBox come from initScenes, not from here.
            case 100: {
                this.sound = new SoundPlayer(this);
                this.sound.start();
                this.loader = new LoadThread(this);
                this.loader.start();
                this.saveData = new StageController(this);
                if (!StageController.isProgressMissing()) {
                    this.saveData.loadProgress();
                }
                this.menuScene = new MainMenu(this, this.midlet);
                this.titleScene = new TitleScene(this);
                this.optionScene = null;
                this.changeScene(0);
                break;
            }
            case 0: {
                if (this.titleScene.update()) {
                    this.changeScene(1);
                    // changeScene(1) sets phase 1, and forcing it back to 0 here makes isIdle true
                    // on entering the menu from the title.
                    this.phase = 0;
                    break;
                }
                break;
            }
            case 1: {
                final int nextScene;
                // The menu returns 1000 to stay where it is, or otherwise the number of the scene
                // to open.
                if ((nextScene = this.menuScene.update()) != 1000) {
                    this.changeScene(nextScene);
                    return;
                }
                break;
            }
            case 2: {
                if (this.helpScene.isFinished()) {
                    this.changeScene(1);
                    return;
                }
                break;
            }
            case 3: {
                // Leaving a challenge opens its stage list, message 5, over the menu;
                // confirming it in update reopens scene 3.
                if (this.challengeScene.tickStage()) {
                    this.menuScene.keepState = true;
                    this.showMessage(5);
                    this.changeScene(1);
                    return;
                }
                break;
            }
            case 4: {
                if (this.optionScene.update()) {
                    // Finishing the first-run options clears firstRun and starts help in phase 1
                    // by setting sceneId directly; any other finish returns to the menu.
                    if (this.optionScene.firstRun) {
                        this.optionScene.firstRun = false;
                        this.setPhase(1);
                        this.helpScene.init();
                        this.sceneId = 2;
                        return;
                    }
                    this.changeScene(1);
                    return;
                }
                break;
            }
            case 5: {
                if (this.resultScene.tick()) {
                    this.changeScene(1);
                    return;
                }
                break;
            }
        }
    }

    /**
     * While paused, only n == 2 does anything, and it unpauses. An open message box gets all keys
     * next, and scenes 0 and 1 accept keys only when n == 2.
     */
    public final void handleKey(final int n, final int n2) {
        if (this.paused) {
            if (n == 2) {
                this.paused = false;
            }
            return;
        }
        if (this.messageShowing) {
            this.messageBox.handleKey(n, n2);
            return;
        }
        switch (this.sceneId) {
            case 0: {
                if (n == 2) {
                    this.titleScene.handleInput();
                    break;
                }
                return;
            }
            case 1: {
                if (n == 2) {
                    this.menuScene.handleKey(n2);
                    break;
                }
                return;
            }
            case 2: {
                this.helpScene.handleKey(n, n2);
                break;
            }
            case 3: {
                this.saveData.loadGame();
                // While the challenge is gated, key n2 == 5 marks the message closed and returns
                // to the menu, and other keys are dropped; scene 5 below works the same way.
                if (!gmain.flagA && this.saveData.getTempByte(3) != 1) {
                    if (n2 == 5) {
                        this.messageBox.closed = true;
                        this.changeScene(1);
                        break;
                    }
                    break;
                } else {
                    this.challengeScene.forwardInput(n, n2);
                    break;
                }
            }
            case 4: {
                this.optionScene.handleKey(n, n2);
                break;
            }
            case 5: {
                this.saveData.loadGame();
                if (!gmain.flagC && this.saveData.getTempByte(2) != 1) {
                    if (n2 == 5) {
                        this.messageBox.closed = true;
                        this.changeScene(1);
                        break;
                    }
                    break;
                } else {
                    this.resultScene.handleKey(n, n2);
                    break;
                }
            }
        }
    }

    /**
     * Needs saveData, created on the first update, because the scenes, hudPainter and itemManager
     * all take it. These objects must exist before scenes 2 to 5 or a message box are used.
     */
    public final void initScenes() {
        this.preloadMmf();
        this.hud = new Hud(this);
        this.scoreDisplay = new ScoreDisplay(this);
        this.messageBox = new MessageBox(this);
        this.helpScene = new HelpScene(this, this.saveData);
        this.challengeScene = new LevelSequencer(this, this.saveData);
        this.resultScene = new ResultScene(this, this.saveData);
        this.optionScene = new OptionScene(this, this.saveData);
        this.saveData.hudPainter = new HudPainter(this, this.saveData);
        this.saveData.itemManager = new ItemManager(this, this.saveData);
    }
}
