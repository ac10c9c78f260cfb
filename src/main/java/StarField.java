/**
 * Keeps a fixed pool of 30 star effects. spawnStar fills the first free slot with variant 1 +
 * randomBelow(2), the given start frame and a jittered position, and drops the star when every
 * slot is taken. scrollStars moves active stars down and frees those below hudPainter.originY.
 * updateStars, run on each render, scrolls by 10, steps each animation and frees a star once its
 * frame passes 7.
 */
public final class StarField {
    public GameEngine game;
    public SpriteSheet starSprite;
    public byte[] starActive = new byte[30];
    public byte[] starFrames = new byte[30];
    public short[][] starPos = new short[30][2];
    
    public StarField(GameEngine engine) {
        game = engine;
        starSprite = new SpriteSheet(game, "star");
    }
    
    // reset all stars to inactive
    public final void clearStars() {
        for (int i = 0; i < 30; i++) {
            starActive[i] = 0;
        }
    }
    
    // spawn a star effect near the given position, starting at the given frame
    public final void spawnStar(int x, int y, int mode) {
        int jx = game.randomBelow(20);
        int jy = game.randomBelow(20);
        for (int i = 0; i < 30; i++) {
            if ((int) starActive[i] == 0) {
                starActive[i] = (byte) (1 + game.randomBelow(2));
                starFrames[i] = (byte) mode;
                starPos[i][0] = (short) (x + 5 - jx);
                starPos[i][1] = (short) (y + jy - 5);
                return;
            }
        }
    }
    
    // move active stars down by n pixels, deactivating those off-screen
    public final void scrollStars(int n) {
        for (int i = 0; i < 30; i++) {
            if ((int) starActive[i] > 0) {
                starPos[i][1] += n;
                if (starPos[i][1] > game.saveData.hudPainter.originY) {
                    starActive[i] = 0;
                }
            }
        }
    }
    
    // scroll all active stars down and advance their animation
    public final void updateStars() {
        scrollStars(10);
        for (int i = 0; i < 30; i++) {
            if ((int) starActive[i] > 0) {
                starFrames[i]++;
                if ((int) starFrames[i] > 7) {
                    starActive[i] = 0;
                } else {
                    // Each variant owns four sprite frames, two ticks each: variant 2 at frame 5
                    // draws frame (2-1)*4 + 5/2 = 6.
                    starSprite.drawFrameOffset(
                            (starActive[i] - 1) * 4 + (int) starFrames[i] / 2,
                            starPos[i][0], starPos[i][1]);
                }
            }
        }
    }
}
