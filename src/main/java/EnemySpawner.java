/**
 * The board of platforms: 10 rows (0 = bottom) of count columns, slot = row * 5 + column. Kinds:
 * 0 none, 1 plain, 2 dark (falls once the player jumps off it), 3 shining (jumps twice as high).
 */
public final class EnemySpawner {
    public GameEngine game;
    public StageController stage;
    public SpriteSheet sprites;
    public int count;
    public int cellWidth;
    public int originX;
    // pixels between rows
    public int spawnDelay;
    // platforms above this y are not drawn
    public int topOffset;
    // platform image height
    public int width;
    /**
     * Slot = row * 5 + column even when count is 4, so column 4 then stays empty unless setRow
     * writes it. kinds and timers always move together.
     */
    public byte[] kinds = new byte[50];
    // when a dark platform started to fall; 0 = not falling
    public long[] timers = new long[50];
    // rows the board has scrolled
    public int score;
    // landings
    public int killCount;
    // the row the player stands on or just landed on
    public int targetIndex;
    // pixels scrolled since the last row left
    private int scroll;
    // first frame of the theme: plain, dark and shining follow
    private int theme;

    public EnemySpawner(GameEngine game, StageController stage) {
        this.game = game;
        this.stage = stage;
        sprites = new SpriteSheet(game, "board");
        width = sprites.getFrameHeight(0);
        count = 5;
        if (game.sizeClass == 2) count = 4;
        cellWidth = game.layoutWidth / count;
        // The shift binds looser than the minus, so this centres the leftover pixels: width 178
        // with 4 columns gives cells of 44 and originX 1.
        originX = game.layoutWidth - count * cellWidth >> 1;
        reset();
    }

    // Also lays the fresh board: the boss sets its rows after this and before setLevel.
    public final void reset() {
        score = 0;
        killCount = 0;
        targetIndex = 0;
        scroll = 0;
        spawnDelay = 30;
        topOffset = 0;
        clear();
        // Row 0 starts full of plain platforms so the player always has ground. Rows 1 to 9 are
        // random.
        for (int i = 0; i < count; i++) {
            kinds[i] = 1;
        }
        for (int row = 1; row < 10; row++) {
            fillRow(row);
        }
    }

    public final void clear() {
        for (int i = 0; i < 50; i++) {
            kinds[i] = 0;
            timers[i] = 0L;
        }
    }

    public final void setLevel(int i) {
        theme = i * 3;
    }

    // returns the column of the last platform placed, -1 for none
    private int fillRow(int row) {
        clearRow(row);
        int col = -1;
        // The probe below needs a free slot in the row, so entries of groupTypes must not exceed
        // count. An n of 0 leaves the row empty and returns -1.
        int n = game.hud.groupTypes[game.randomBelow(20)];
        for (int i = 0; i < n; i++) {
            col = game.randomBelow(count);
            while (kinds[row * 5 + col] != 0) col = (col + 1) % count;
            kinds[row * 5 + col] = game.hud.group3Types[game.randomBelow(20)];
        }
        return col;
    }

    public final int heightAt(int row) {
        // Screen y of a row's top. With originY 300, width 10, scroll 0 and 30 between rows, row 0
        // is at 290 and row 3 at 200.
        return stage.hudPainter.originY - width + scroll - row * spawnDelay;
    }

    public final int slotX(int col) {
        return originX + col * cellWidth;
    }

    // the highest row whose top is at or below y; -1 below row 0
    public final int rowAt(int y) {
        if (y > heightAt(0)) return -1;
        // Rounds down: with row 0 at 290, y 250 gives (290 - 250) / 30 = row 1.
        return (heightAt(0) - y) / spawnDelay;
    }

    public final void advance(int n) {
        scroll += n;
        // Loops, so one large advance can drop several rows. Row 0 leaves once scroll passes
        // width.
        while (heightAt(0) > stage.hudPainter.originY) {
            // Copies from slot 0 upward, so each source is read before it is overwritten.
            // targetIndex follows its row down below.
            for (int i = 0; i < 45; i++) {
                kinds[i] = kinds[i + 5];
                timers[i] = timers[i + 5];
            }
            scroll -= spawnDelay;
            score++;
            if (targetIndex > 0) targetIndex--;
            int col = fillRow(9);
            // hud value 10 is the chance out of 100 of an item 25 px above the new top row.
            if (col >= 0 && game.randomBelow(100) < game.hud.getValue(10)) {
                stage.itemManager.spawnRandom(col, heightAt(9) - 25);
            }
        }
    }

    public final void draw() {
        // Rows rise with the index, so the first row above topOffset ends the loop.
        for (int row = 0; row < 10 && heightAt(row) >= topOffset; row++) {
            for (int col = 0; col < count; col++) {
                int slot = row * 5 + col;
                if (kinds[slot] == 0) continue;
                int drop = 0;
                if (timers[slot] != 0L) {
                    // At 8 ms a pixel, a dark platform has dropped 30 px after 240 ms. Past 60 px
                    // it is removed here in draw, not in game logic.
                    drop = (int) (game.currentTime - timers[slot]) / 8;
                    if (drop > 60) {
                        kinds[slot] = 0;
                        timers[slot] = 0L;
                        continue;
                    }
                }
                // Kinds 1 to 3 take the three frames from theme on: level 2 gives frames 6, 7 and
                // 8.
                sprites.drawFrameOffset(theme + kinds[slot] - 1, slotX(col), heightAt(row) + drop);
            }
        }
    }

    // kind under x on that row; 0 outside the board or while falling
    private int kindAt(int row, int x) {
        // Division truncates toward zero, so an x just left of originX would give column 0. The x
        // < originX test catches that.
        int col = (x - originX) / cellWidth;
        if (x < originX || col >= count || timers[row * 5 + col] != 0L) return 0;
        return kinds[row * 5 + col];
    }

    // Falling feet move at most 3 px between checks, so a 6 px band under a top cannot be skipped.
    public final int hitCheck(int x, int y) {
        for (int row = 0; row < 10; row++) {
            int top = heightAt(row);
            // Rows are tried from 0 up, so the lowest row whose band holds y wins.
            if (y >= top && y < top + 6 && kindAt(row, x) != 0) {
                targetIndex = row;
                killCount++;
                return 1;
            }
        }
        return 0;
    }

    public final boolean isGapAt(int x) {
        return kindAt(targetIndex, x) == 0;
    }

    public final int kindUnder(int x) {
        return kindAt(targetIndex, x);
    }

    public final int computeSpeed(int x) {
        if (kindAt(targetIndex, x) == 3) return 2;
        return 1;
    }

    public final void startFallAt(int x) {
        if (kindAt(targetIndex, x) == 2) {
            timers[targetIndex * 5 + (x - originX) / cellWidth] = game.currentTime;
        }
    }

    public final boolean placePlatform(int row, int col) {
        // A falling platform keeps its kind until draw removes it, so its slot still counts as
        // taken.
        if (row < 0 || row > 9 || col < 0 || col >= count || kinds[row * 5 + col] != 0) return false;
        kinds[row * 5 + col] = 1;
        timers[row * 5 + col] = 0L;
        return true;
    }

    public final boolean placeOnCurrentRow(int lane) {
        return placePlatform(targetIndex, lane);
    }

    public final void setRow(int row, byte[] pattern) {
        for (int i = 0; i < 5; i++) {
            // Writes all five slots whatever count is, so pattern needs at least five entries.
            kinds[row * 5 + i] = pattern[i];
            timers[row * 5 + i] = 0L;
        }
    }

    public final void clearRow(int row) {
        for (int i = 0; i < 5; i++) {
            kinds[row * 5 + i] = 0;
            timers[row * 5 + i] = 0L;
        }
    }

    public final void clearAll() {
        // Row 0 is kept.
        for (int row = 1; row < 10; row++) {
            clearRow(row);
        }
    }

    public final void setAllKinds(int kind) {
        for (int i = 0; i < 50; i++) {
            // Empty slots stay empty.
            if (kinds[i] != 0) kinds[i] = (byte) kind;
        }
    }

    public final void drawRowAt(int x, int y) {
        for (int col = 0; col < count; col++) {
            sprites.drawFrameOffset(theme, x + slotX(col), y);
        }
    }
}
