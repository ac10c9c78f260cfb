/**
 * Draws whole numbers digit by digit with one of four digit sprite sheets, num1 to num4, each with
 * its own gap between digits taken from spacing.
 */
public final class ScoreDisplay {
    public GameEngine game;
    public SpriteSheet[] digits;
    public final byte[] spacing = {
        10, 7, 9, 7
    };

    public ScoreDisplay(final GameEngine game) {
        this.game = game;
        this.digits = new SpriteSheet[4];
        for (int i = 0; i < 4; ++i) {
            this.digits[i] = new SpriteSheet(this.game, new StringBuffer().append("num").append(i + 1).toString());
        }
    }

    // Draws the digits right to left, starting at x.
    public final void drawNumber(final int index, int x, final int y, int number) {
        // The do-while draws at least one digit, so 0 shows as a single 0. Example: index 0, x 100
        // and number 305 draw 5 at 100, 0 at 90 and 3 at 80.
        do {
            this.digits[index].drawFrameOffset(number % 10, x, y);
            number /= 10;
            x -= this.spacing[index];
        } while (number > 0);
    }
}
