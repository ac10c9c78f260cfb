/*
 * Loads images and a frame table from a .mow resource and draws frames by number. The file begins
 * with two 4-byte ints, the image count and the frame count, followed by three bytes per frame.
 * Each image is read from a PNG named by replacing the last four characters of the path with its
 * index, so item.mow gives item0.png, item1.png and so on.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public GameEngine game;
    public String path;
    public Image[] frames;
    // three bytes per frame: x offset, y offset, image index
    public byte[] frameTable;
    public int frameCount;
    public int imageCount;


    private boolean loadImages(String file) {
        this.readHeader(file);

        try {
            for (int i = 0; i < this.imageCount; ++i) {
                String base = file.substring(0, file.length() - 4);
                String name = (new StringBuffer()).append(base).append(i).append(".png").toString();
                this.frames[i] = Image.createImage(name);
            }
        } catch (Exception e) {
            (new StringBuffer()).append("e in mow.Load").append(e.toString()).append(e.getMessage()).toString();
            System.out.println("Load mow file failed!");
        }
        return true;
    }

    /**
     * Returns false on success and true on failure, and loadImages does not check the result.
     */
    private boolean readHeader(String file) {
        byte[] buffer = new byte[4];
        this.path = file;

        try {
            InputStream input = MessageBox.openResource(this.getClass(), file);
            input.read(buffer, 0, 4);
            this.imageCount = GameEngine.readInt(buffer, 0);
            input.read(buffer, 0, 4);
            this.frameCount = GameEngine.readInt(buffer, 0);
            this.frameTable = new byte[this.frameCount * 3];
            input.read(this.frameTable, 0, this.frameCount * 3);
            input.close();
            this.frames = new Image[this.imageCount];
            System.gc();

            for (int i = 0; i < this.imageCount; ++i) {
                this.frames[i] = null;
            }

            return false;
        } catch (Exception e) {
            (new StringBuffer()).append("e in Init").append(e.toString()).append(e.getMessage()).toString();
            e.printStackTrace();
            return true;
        }
    }

    public SpriteSheet(GameEngine game, String name) {
        this.game = game;
        // The path is game.getImagePath(), then the game/mow/ folder, then the name with .mow.
        this.path = (new StringBuffer()).append(this.game.getImagePath()).append("game/mow/").append(name).append(".mow").toString();
        this.loadImages(this.path);
    }

    /**
     * Drops the images and the table so they can be collected, after which the sheet can no longer
     * draw.
     */
    public final void release() {
        this.frames = null;
        this.frameTable = null;
        System.gc();
    }

    public final void drawFrame(int frame, int x, int y) {
        if (frame < this.frameCount) {
            // Entries are masked with 255 so offsets and index read as 0 to 255, and frame 2 uses
            // bytes 6, 7 and 8; numbers at or above frameCount draw nothing.
            this.game.drawImage(this.frames[this.frameTable[frame * 3 + 2] & 255], x + (this.frameTable[frame * 3] & 255), y + (this.frameTable[frame * 3 + 1] & 255));
        }
    }

    public final void drawFrameOffset(int frame, int x, int y) {
        // Shifts only x, by the game's offsetX.
        this.drawFrame(frame, x + this.game.offsetX, y);
    }

    public final int getFrameHeight(int frame) {
        return this.frames[this.frameTable[frame * 3 + 2]].getHeight();
    }
}
