import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The climbing stage (EnemySpawner's board): the first story stage climbed with the keys, then its
 * rules, each on a board laid for it with the engine thread stopped and the clock the test's own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP;
    private static final byte[] FULL = {1, 1, 1, 1, 1}, NONE = {0, 0, 0, 0, 0};
    private static GameEngine game;
    private static StageController stage;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameHarness.toMenu();
        stage = game.saveData;
    }

    @Test
    public void a_firstStoryStageIsClearedAtItsGoalWithTheKeys() {
        GameHarness.story();
        GameHarness.playerIn();
        assertEquals(0, stage.getSaveByte(5));
        EnemySpawner board = stage.enemySpawner;
        PlayerSprite player = stage.playerShip;
        int goal = game.hud.getValue(6);
        assertTrue("a climb", game.hud.getValue(2) == 1 && goal > 0);
        assertTrue("board and player drawn", drawn(board.slotX(0) + 2, board.heightAt(0) + 2)
            && drawn(player.x, player.y - 12));

        // The climb's rules are the tests below: here the count starts one row short of the goal,
        // and full-charge jumps with the fire key take the last row.
        synchronized (game) {
            // Set under the game's lock so it does not interleave with the running engine.
            board.score = goal - 1;
        }
        // Real time: in this test the engine thread runs on its own clock.
        long end = System.currentTimeMillis() + 90000;
        while (stage.getSaveByte(5) == 0) {
            assertTrue("cleared in time", System.currentTimeMillis() < end);
            // Only message 8 may show while climbing.
            assertTrue("no stage failed", !game.messageShowing || game.messageBox.messageType == 8);
            // Keys go in only while the player stands and no message or stage end is pending.
            if (player.state != 0 || game.messageShowing || stage.finished) {
                GameHarness.sleep(30);
                continue;
            }
            GameHarness.press(FIRE);
            GameHarness.sleep(1700);
            GameHarness.release(FIRE);
            GameHarness.waitFor("the jump", 3000, () -> player.state != 0 || stage.finished);
        }
        assertEquals("cleared: the next stage is stored", 1, stage.getSaveByte(5));
        GameHarness.waitFor("the next stage", 20000, () -> game.sceneId == 2 && !game.busy && game.phase == 0);
    }

    @Test
    public void b_landsOnAPlatformMissesAGapAndWalksOffAnEdge() {
        halted(() -> {
            EnemySpawner board = stage.enemySpawner;
            lay(new byte[][] {FULL, {0, 0, 1, 0, 0}});
            stand(0, 120, 1);
            int top = jump(1000);
            // A rise of more than one row plus a platform's height clears row 1.
            assertTrue("rose past row 1", top > board.spawnDelay + board.width);
            assertEquals("landed on row 1", 1, board.targetIndex);
            assertEquals(1, board.killCount);

            lay(new byte[][] {FULL, {1, 1, 0, 1, 1}});
            stand(0, 120, 1);
            top = jump(1000);
            assertTrue(top > board.spawnDelay + board.width);
            assertEquals("through the gap back onto row 0", 0, board.targetIndex);

            lay(new byte[][] {FULL, {0, 0, 1, 0, 0}});
            stand(1, 140, 1);
            boolean fell = false;
            for (int i = 0; i < 40; i++) {
                tick();
                fell |= stage.playerShip.state == 3;
            }
            assertTrue("walked off the edge", fell);
            assertEquals(0, stage.playerShip.state);
            assertEquals("fell to row 0", 0, board.targetIndex);

            // A long fall: its speed climbs to the top before it lands.
            lay(new byte[][] {FULL, {0, 0, 1, 0, 0}});
            stand(1, 140, 1);
            PlayerSprite player = stage.playerShip;
            for (int i = 0; i < 40 && player.state != 3; i++) {
                tick();
            }
            player.animIndex = 88;
            player.stateTimer = 20;
            for (int i = 0; i < 40 && player.state == 3; i++) {
                tick();
            }
            assertEquals("landed at top speed", 0, player.state);
            assertEquals(0, board.targetIndex);
        });
    }

    @Test
    public void c_highJumpScrollsTheBoardItemsAndCount() {
        halted(() -> {
            EnemySpawner board = stage.enemySpawner;
            lay(new byte[][] {FULL, FULL, FULL, FULL, FULL, {1, 0, 0, 0, 1}});
            // 25 px above row 5, where advance places new items.
            stage.itemManager.spawn(4, board.heightAt(5) - 25, 0);
            int itemY = stage.itemManager.items[0][2];
            int row5 = board.heightAt(5);
            stand(4, 120, 1);
            int top = jump(1000);
            assertEquals("the player stops at the camera line", stage.playerShip.cameraLine, top);
            assertEquals("one row left the bottom", 1, board.score);
            // Row 5's pattern {1, 0, 0, 0, 1} is now row 4, in slots 20, 22 and 24.
            assertEquals("the rest moved down a row", 1, board.kinds[4 * 5]);
            assertEquals(0, board.kinds[4 * 5 + 2]);
            assertEquals(1, board.kinds[4 * 5 + 4]);
            int scrolled = board.heightAt(4) - row5;
            assertTrue(scrolled > 0);
            // The item moved exactly as far as the rows.
            assertEquals("the item came down with the board", itemY + scrolled, stage.itemManager.items[0][2]);
            int newRow = 0;
            for (int c = 0; c < board.count; c++) {
                newRow += board.kinds[9 * 5 + c];
            }
            assertTrue("a new top row", newRow > 0);
        });
    }

    @Test
    public void d_darkPlatformFallsOnceJumpedOff() {
        halted(() -> {
            EnemySpawner board = stage.enemySpawner;
            lay(new byte[][] {FULL, {0, 0, 2, 0, 0}});
            stand(1, 120, 1);
            jump(0);
            assertEquals("fell through it to row 0", 0, board.targetIndex);
            // 1000 ms is a drop of 125 px, past the 60 px at which draw removes the platform.
            game.currentTime += 1000;
            // A fresh 240 by 320 image gives draw a target without the screen.
            game.graphics = Image.createImage(240, 320).getGraphics();
            board.draw();
            assertEquals("gone", 0, board.kinds[1 * 5 + 2]);
        });
    }

    @Test
    public void e_upMakesAPlatformFromTheStockAheadOrBelow() {
        halted(() -> {
            EnemySpawner board = stage.enemySpawner;
            int[] stock = stage.itemManager.stock;
            lay(new byte[][] {{1, 1, 0, 0, 1}});
            stand(0, 72, 1);
            stock[1] = 1;
            GameHarness.key(UP);
            assertEquals("the first free slot ahead", 1, board.kinds[2]);
            assertEquals(0, stock[1]);
            GameHarness.key(UP);
            // Column 3 stays empty once the stock is spent.
            assertEquals("none without stock", 0, board.kinds[3]);
            assertEquals(0, stock[1]);

            lay(new byte[][] {FULL});
            stand(0, 120, 1);
            stock[1] = 1;
            // A full hold, then four ticks, leave the player in the air above row 1.
            hold(1000);
            for (int i = 0; i < 4; i++) {
                tick();
            }
            GameHarness.key(UP);
            assertEquals("under him in the air", 1, board.kinds[1 * 5 + 2]);
            assertEquals(0, stock[1]);
            land();
            assertEquals(1, board.targetIndex);
        });
    }

    @Test
    public void f_shiningPlatformDoublesTheJump() {
        halted(() -> {
            lay(new byte[][] {{1, 1, 3, 1, 1}});
            // Same row and same hold, so only the platform under the player differs.
            stand(0, 72, 1);
            // The resting ground offset is subtracted, so only the rise is compared.
            int plain = jump(500) - stage.playerShip.groundOffset;
            stand(0, 120, 1);
            int shining = jump(500) - stage.playerShip.groundOffset;
            assertTrue(plain > 0);
            assertEquals(2 * plain, shining);
        });
    }

    // ---- helpers ----

    /** Paints the game as the phone would; true when the pixel is not the background's colour. */
    private static boolean drawn(int x, int y) {
        Image image = GameHarness.screen();
        return GameHarness.pixel(image, x, y) != GameHarness.pixel(image, 2, 2);
    }

    /**
     * Stops the engine thread (its loop sets the clock even when frozen), runs the body under the
     * game's lock on the test's clock with a fixed speed (counter 50: a jump rises 10 px a tick,
     * the player walks about 1 px a tick), then restarts the engine.
     */
    private static void halted(Runnable body) {
        // Starts a story stage again when an earlier test left the climb, so every body begins on
        // a climbing stage.
        if (game.sceneId != 2 || stage.finished || game.hud.getValue(2) != 1) {
            GameHarness.story();
            GameHarness.playerIn();
        }
        GameHarness.waitFor("the player in", 20000, () -> !game.messageShowing && !game.busy
            && game.phase == 0 && stage.playerShip.state == 0);
        game.freeze();
        game.stop();
        // Gives the engine loop time to end before the test takes over the clock.
        GameHarness.sleep(500);
        int counter = game.counter;
        try {
            synchronized (game) {
                // A minute back, so nothing the test times lies ahead of the engine's clock after.
                game.currentTime -= 60000;
                game.counter = 50;
                body.run();
            }
        } finally {
            game.counter = counter;
            game.unfreeze();
            game.startThread();
        }
    }

    /** A board of these rows (row 0 first), the rest empty, no items. */
    private static void lay(byte[][] rows) {
        EnemySpawner board = stage.enemySpawner;
        // reset zeroes score, landings, targetIndex and scroll. The random rows it lays are then
        // all overwritten.
        board.reset();
        for (int r = 0; r < 10; r++) {
            board.setRow(r, r < rows.length ? rows[r] : NONE);
        }
        stage.itemManager.clear();
    }

    private static void stand(int row, int x, int facing) {
        PlayerSprite player = stage.playerShip;
        stage.enemySpawner.targetIndex = row;
        player.x = x;
        player.facing = facing;
        player.setState(0);
        // One tick settles the player on the row before the test acts.
        tick();
    }

    private static void tick() {
        // Each tick moves the test's clock 160 ms before isStageOver is called.
        game.currentTime += 160;
        stage.isStageOver();
    }

    /** Holds FIRE for ms of the test's clock and lets it go. */
    private static void hold(int ms) {
        GameHarness.press(FIRE);
        game.currentTime += ms;
        GameHarness.release(FIRE);
    }

    /** Jumps with FIRE held for ms and returns the highest ground offset reached before landing. */
    private static int jump(int ms) {
        hold(ms);
        return land();
    }

    private static int land() {
        int top = 0;
        // i == 0 forces one tick, since right after release the player may still read as standing.
        // 100 ticks bound a jump that never lands.
        for (int i = 0; i < 100 && (i == 0 || stage.playerShip.state != 0); i++) {
            tick();
            top = Math.max(top, stage.playerShip.groundOffset);
        }
        assertEquals("landed", 0, stage.playerShip.state);
        return top;
    }
}
