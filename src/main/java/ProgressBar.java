/*
 * Draws a framed bar from frames of the scroll sprite sheet plus a white fill; the bar's bottom
 * edge sits fillHeight below its inner top. It also draws centered clear images. setBounds must
 * come first, since it fixes the outer and inner rectangles from the margins and loads the images.
 * setProgress and updateFill then size the bar as a percentage of trackLength. Drawing goes
 * through GameEngine's clip helpers in intersect and restore pairs, except that drawFill leaves
 * the clip on the filled area.
 */
import javax.microedition.lcdui.Image;

public final class ProgressBar {
    public GameEngine game;
    public SpriteSheet scrollSprite;
    public Image[] clearImages;
    public int barX;
    public int barRight;
    public int barTop;
    public int innerLeft;
    public int innerTop;
    public int barWidth;
    public int barHeight;
    public int innerWidth;
    public int innerHeight;
    public int trackLength;
    public int fillHeight;
    /**
     * A horizontal margin of 22 and a vertical margin of 16 around the inner area; 22 is also the
     * step between top and bottom edge tiles.
     */
    public byte[] margins = {
        22, 16
    };

    public ProgressBar(final GameEngine game) {
        this.game = game;
    }

    /**
     * Recenters the bar vertically for its current height, which is two 16-pixel margins plus
     * percent of trackLength; with trackLength 100 and percent 50 that is centerY(82). fillHeight
     * is not changed here.
     */
    public final void setProgress(final int percent) {
        this.barTop = this.game.centerY(32 + this.trackLength * percent / 100);
        this.innerTop = this.barTop + 16;
    }

    /**
     * Draws clearImages[1 + n] centered with the clip reset to the full screen, then puts back the
     * clip saved by the last intersectClip; n runs from 0 to 2.
     */
    public final void drawIcon(final int n) {
        this.game.resetClip();
        this.game.drawImageOffset(this.clearImages[1 + n], this.game.centerX(this.clearImages[1 + n].getWidth()), this.game.centerY(this.clearImages[1 + n].getHeight()));
        this.game.restoreClip();
    }

    /**
     * Leaves the clip narrowed to the bar's filled area for whatever the caller draws next;
     * restoreClip undoes it.
     */
    private void drawFill() {
        this.game.intersectClip(this.barX, this.innerTop, this.barWidth, this.fillHeight);
    }

    public final void drawHeader() {
        this.game.drawImageOffset(this.clearImages[0], this.game.centerX(this.clearImages[0].getWidth()), this.game.centerY(this.clearImages[0].getHeight()));
        this.scrollSprite.drawFrameOffset(9, this.game.centerX(73), this.game.centerY(55));
    }

    /**
     * fillHeight is percent of trackLength, so 40 percent of 100 is 40 pixels, and it places the
     * bottom edge.
     */
    public final void updateFill(final int percent) {
        this.fillHeight = this.trackLength * percent / 100;
        this.drawBar();
        this.drawFill();
    }

    /**
     * Corners go at the top edge and at innerTop + fillHeight, and the edges, fill and sides are
     * each drawn under a clip, so the last partial tile is cut off. Tile counts round up: an
     * innerWidth of 156 over 22-pixel tiles gives 8 columns, and a fillHeight of 120 over 50-pixel
     * side pieces gives 3 rows.
     */
    private void drawBar() {
        this.game.intersectClip(0, 0, this.game.layoutWidth, this.game.layoutHeight);
        this.scrollSprite.drawFrameOffset(0, this.barX, this.barTop);
        this.scrollSprite.drawFrameOffset(2, this.barRight, this.barTop);
        this.scrollSprite.drawFrameOffset(6, this.barX, this.innerTop + this.fillHeight);
        this.scrollSprite.drawFrameOffset(8, this.barRight, this.innerTop + this.fillHeight);
        this.game.restoreClip();
        this.game.intersectClip(this.innerLeft, this.barTop, this.innerWidth, this.fillHeight + (this.margins[1] << 1));
        int columns = this.innerWidth / this.margins[0];
        if (this.innerWidth % this.margins[0] > 0) {
            ++columns;
        }
        int rows = this.fillHeight / 50;
        if (this.fillHeight % 50 > 0) {
            ++rows;
        }
        int tileX = this.innerLeft;
        for (int i = 0; i < columns; ++i) {
            this.scrollSprite.drawFrameOffset(1, tileX, this.barTop);
            this.scrollSprite.drawFrameOffset(7, tileX, this.innerTop + this.fillHeight);
            tileX += this.margins[0];
        }
        this.game.restoreClip();
        this.game.intersectClip(this.innerLeft, this.barTop, this.innerWidth, this.fillHeight + this.margins[1]);
        this.game.fillRectColored(this.innerLeft, this.innerTop, this.innerWidth, this.innerHeight, 16777215);
        this.game.restoreClip();
        this.game.intersectClip(this.barX, this.innerTop, this.barWidth, this.fillHeight);
        for (int j = 0, rowY = this.innerTop; j < rows; ++j, rowY += 50) {
            this.scrollSprite.drawFrameOffset(3, this.barX, rowY);
            this.scrollSprite.drawFrameOffset(5, this.barRight, rowY);
        }
        this.game.restoreClip();
    }

    /**
     * Example: barX 20, barTop 40, barWidth 200 and barHeight 132 give trackLength and innerHeight
     * 100, barRight 198, innerLeft 42, innerTop 56 and innerWidth 156. It also loads the images,
     * so it must run before any drawing.
     */
    public final void setBounds(final int barX, final int barTop, final int barWidth, final int barHeight) {
        this.trackLength = barHeight - (this.margins[1] << 1);
        this.barWidth = barWidth;
        this.barHeight = barHeight;
        this.fillHeight = barHeight - (this.margins[1] << 1);
        this.barX = barX;
        this.barTop = barTop;
        this.barRight = barX + barWidth - this.margins[0];
        this.innerLeft = this.barX + this.margins[0];
        this.innerTop = this.barTop + this.margins[1];
        this.innerWidth = this.barWidth - (this.margins[0] << 1);
        this.innerHeight = this.barHeight - (this.margins[1] << 1);
        this.loadImages();
    }

    /**
     * Drops only the clear images; scrollSprite stays loaded.
     */
    public final void release() {
        this.clearImages = null;
        System.gc();
    }

    private void loadImages() {
        this.clearImages = new Image[4];
        this.scrollSprite = new SpriteSheet(this.game, "scroll");
        for (int i = 0; i < 4; ++i) {
            this.game.loadImage(new StringBuffer().append("game/clear/").append(i).toString(), this.clearImages, i);
        }
    }
}
