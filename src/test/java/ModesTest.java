/*
 * Exercises the paid modes, hiding and showing the MIDlet, and the save written when it is
 * destroyed, all on one boot shared through GameHarness. After every test unpaid() clears the paid
 * flag and returns to the main menu, so an offer opens a lock only when a test sets paid just
 * before FIRE, and only the stored purchase carries over to later tests. Progress a test doesn't
 * play out is forced by writing engine fields while holding the game's monitor, as with the
 * spawner score or advanceFrame. z_ destroys the MIDlet and then reads the save back through a
 * fresh StageController.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The challenge and endless modes behind their SMS locks (opened by the test's own call to the
 * billing stand-in), hiding and showing the MIDlet, and saves kept when the MIDlet is destroyed.
 * Tests run in name order on one boot: a and c buy the locks the later tests use; z destroys the
 * MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    private static final int DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;
    private static GameEngine game;
    private static StageController stage;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameHarness.toMenu();
        stage = game.saveData;
    }

    @After
    public void unpaid() {
        SmsBilling.paid = false;
        GameHarness.toMainMenu();
    }

    @Test
    public void a_challengeIsBoughtAStagePickedFoughtClearedAndItsDefeatSceneEndsInTheStageList() {
        GameHarness.subItem(2);
        GameHarness.opened(5);
        // The third row of the stage list is locked until bought and opens offer 18 in scene 3.
        GameHarness.keys(DOWN, DOWN, FIRE);
        GameHarness.waitFor("the challenge lock", 20000, () -> game.sceneId == 3 && GameHarness.showing(18));
        SmsBilling.paid = true;
        GameHarness.keys(FIRE);
        GameHarness.waitFor("the fight", 20000, () -> GameHarness.idle(3) && !game.messageShowing);
        // Rows map to stage ids 92 here and 90 for the first row; hud value 2 reads 2 in the boss
        // fight, 3 in the defeat scene and 4 in endless.
        assertEquals("stage 3 of the list", 92, stage.stageId);
        assertEquals("a boss fight", 2, game.hud.getValue(2));
        GameHarness.playerIn();

        // The climb to the goal is BoardTest's; here the rows are counted as climbed.
        synchronized (game) {
            stage.enemySpawner.score = game.hud.getValue(6);
        }
        // Reaching the goal switches to stage 28, the defeat scene, still in scene 3.
        GameHarness.waitFor("the defeat scene", 20000, () -> stage.stageId == 28 && GameHarness.idle(3));
        assertEquals(3, game.hud.getValue(2));
        GameHarness.waitFor("the end, the stage list over the menu", 90000,
            () -> GameHarness.idle(1) && GameHarness.showing(5));
        assertEquals("the submenu is still open", 2, game.menuScene.state);
    }

    @Test
    public void b_challengeFailureRestartsTheFight() {
        GameHarness.subItem(2);
        GameHarness.opened(5);
        // The first row opens without an offer, because a_ bought challenge and the save keeps it.
        GameHarness.keys(FIRE);
        GameHarness.waitFor("the fight", 20000, () -> GameHarness.idle(3) && !game.messageShowing);
        assertEquals("stage 1 of the list", 90, stage.stageId);
        assertEquals("a spare life", 1, stage.getSaveByte(6));
        // The boss knocks the player off twice: the spare life, then the continue question.
        GameHarness.waitFor("the continue question", 120000, () -> GameHarness.showing(0));
        assertEquals(0, stage.getSaveByte(6));
        // Accepting the continue restores the spare life and clears failed, and play resumes in
        // the same fight rather than the defeat scene.
        GameHarness.keys(FIRE);
        GameHarness.waitFor("the fight again", 20000, () -> GameHarness.idle(3) && !game.messageShowing
            && stage.getSaveByte(6) == 1 && !stage.failed);
        assertEquals(90, stage.stageId);
        assertEquals("still the fight, not its defeat scene", 0, game.challengeScene.phase);
        assertEquals(2, game.hud.getValue(2));
    }

    @Test
    public void c_endlessIsBoughtScrollsByItselfOnARandomBackgroundAndAFallEndsTheRun() throws Exception {
        GameHarness.subItem(3);
        // Endless opens offer 17 in scene 5 until bought.
        GameHarness.waitFor("the endless lock", 20000, () -> game.sceneId == 5 && GameHarness.showing(17));
        SmsBilling.paid = true;
        GameHarness.keys(FIRE);
        GameHarness.waitFor("the run", 20000, () -> GameHarness.idle(5) && !game.messageShowing);
        assertEquals("endless: rows counted only", 4, game.hud.getValue(2));
        // Hud value 13 picks background 1 to 5; its file's top-left pixel must match the painted
        // screen's.
        int back = game.hud.getValue(13);
        assertTrue(back >= 1 && back <= 5);
        Image picture = Image.createImage(game.getImagePath() + "game/back/" + back + ".png");
        assertEquals("its background drawn", GameHarness.pixel(picture, 0, 0),
            GameHarness.pixel(GameHarness.screen(), 0, 0));
        GameHarness.playerIn();

        // A charged jump: the camera follows it up, and from then on the board sinks by itself.
        GameHarness.press(FIRE);
        GameHarness.sleep(1600);
        GameHarness.release(FIRE);
        GameHarness.waitFor("the camera to follow", 5000, () -> stage.enemySpawner.score > 0);
        GameHarness.waitFor("the player on a platform", 5000, () -> stage.playerShip.state == 0);
        // Sampled once the player stands; a larger value later shows the board sinking with no key
        // pressed.
        int sunk = sunk();
        GameHarness.waitFor("the board to sink by itself", 5000, () -> sunk() > sunk);

        // A fall opens message 8 with type 19, which closes into the main menu.
        GameHarness.waitFor("a fall", 90000, () -> GameHarness.showing(8) && game.messageBox.type == 19);
        GameHarness.waitFor("the menu", 20000, () -> GameHarness.idle(1) && !game.messageShowing);
    }

    @Test
    public void d_endlessSpeedsUpAndShowsTheRankAt100Rows() throws Exception {
        GameHarness.subItem(3);
        // The player's entry leaves the board to the test for a few seconds.
        GameHarness.waitFor("the run", 20000, () -> game.sceneId == 5 && !game.busy && stage.stageId == 1000
            && stage.playerShip.state == 9);
        int counter = game.counter;
        EnemySpawner board = stage.enemySpawner;
        synchronized (game) {
            // Advances 99 rows' worth of frames; with a spawnDelay of 40 that is 3960, leaving the
            // score at 99 with no rank, no speed-up and frame rate 8.
            stage.advanceFrame(99 * board.spawnDelay);
        }
        GameHarness.sleep(500);
        assertEquals(99, board.score);
        assertFalse(game.resultScene.showing);
        assertEquals(counter, game.counter);
        assertEquals(8, stage.frameRate);

        synchronized (game) {
            // One more row makes 100: the rank shows, the counter rises by one and the frame rate
            // goes to 9.
            stage.advanceFrame(board.spawnDelay);
        }
        GameHarness.waitFor("the rank picture", 2000, () -> game.resultScene.showing);
        assertEquals("faster", counter + 1, game.counter);
        assertEquals("the board sinks faster", 9, stage.frameRate);
        ResultScene result = game.resultScene;
        // The picture is shown in odd half-seconds since startTime; elapsed 1700 gives 1700/500 =
        // 3 and 1700 % 500 = 200, inside the first 300 ms, leaving a margin for the paint.
        GameHarness.waitFor("the picture's blink", 3000, () -> game.phase == 0
            && (game.currentTime - result.startTime) / 500 % 2 == 1 && (game.currentTime - result.startTime) % 500 < 300);
        Image shown = GameHarness.screen();
        assertEquals("the rank picture", 0xffd700, GameHarness.pixel(shown, result.originX + 2, result.originY + 2));
        // 100 in the digits of sheet num1 (frame n is num1<n>.png), right to left from originX + 48.
        int digitY = result.originY + 6 + 2;
        assertEquals(digit(0), GameHarness.pixel(shown, result.originX + 48 + 2, digitY));
        assertEquals(digit(0), GameHarness.pixel(shown, result.originX + 38 + 2, digitY));
        assertEquals(digit(1), GameHarness.pixel(shown, result.originX + 28 + 2, digitY));
    }

    @Test
    public void e_hiddenAndShownTheEngineAndTheSoundHoldAndGoOn() throws Exception {
        GameHarness.subItem(3);
        GameHarness.waitFor("the run", 20000, () -> GameHarness.idle(5) && !game.messageShowing);
        GameHarness.playerIn();
        // A player must exist so held() and goesOn() can read its state.
        assertTrue("a sound was made", game.sound.player != null);
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // Two hiding paths are checked: the MIDlet's pause and start, then the canvas's hide and
        // show notices.
        host.pauseApp();
        held();
        host.startApp();
        goesOn();
        gmain.instance.gameCanvas.hideNotify();
        held();
        gmain.instance.gameCanvas.showNotify();
        goesOn();
    }

    @Test
    public void z_settingsStoryPlaceTickAndPurchasesAreKeptWhenTheMidletIsDestroyed() throws Exception {
        GameHarness.menuItem(2);
        GameHarness.opened(3);
        // Same keys as the settings test: sound off and speed slow, left that way so the destroy
        // must keep them.
        GameHarness.keys(RIGHT, DOWN, RIGHT, FIRE);
        GameHarness.waitFor("the settings closed", 3000, () -> !game.messageShowing);

        GameHarness.story();
        GameHarness.playerIn();
        synchronized (game) {
            // Clearing the first story stage moves the stored story place to 1.
            stage.enemySpawner.score = game.hud.getValue(6);
        }
        GameHarness.waitFor("the next story stage", 30000, () -> stage.getSaveByte(5) == 1);
        int tick = game.tick;

        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertTrue(game.stopped);
        StageController restarted = new StageController(game);
        // Zeroing tick before the load shows that loadProgress restores it from the save.
        game.tick = 0;
        restarted.loadProgress();
        restarted.loadGame();
        assertEquals("sound off", 0, restarted.getSaveByte(0));
        assertEquals("speed slow", 0, restarted.getSaveByte(2));
        assertEquals("the story place", 1, restarted.getSaveByte(5));
        assertEquals("the speed test's tick", tick, game.tick);
        // Purchases made by a_ and c_ must persist after the destroy.
        assertEquals("endless bought", 1, restarted.getTempByte(2));
        assertEquals("challenge bought", 1, restarted.getTempByte(3));
    }

    // ---- helpers ----

    /** Hidden: the engine is frozen, nothing moves, and the current sound is stopped. */
    private static void held() {
        assertTrue(game.frozen);
        assertTrue("the sound stopped", game.sound.player.getState() != Player.STARTED);
        int x = stage.playerShip.x;
        long time = game.currentTime;
        GameHarness.sleep(1000);
        // The clock still advancing while x holds shows the loop runs but the game doesn't tick.
        assertTrue("the loop still runs", game.currentTime > time);
        assertEquals("no tick", x, stage.playerShip.x);
    }

    private static void goesOn() {
        assertFalse(game.frozen);
        assertEquals("the sound goes on", Player.STARTED, game.sound.player.getState());
        int x = stage.playerShip.x;
        // After resuming, the player's x must change within 3 s.
        GameHarness.waitFor("the player walks on", 3000, () -> stage.playerShip.x != x);
    }

    /** How far the board has sunk: rows gone below times their spacing, plus the part row. */
    private static int sunk() {
        EnemySpawner board = stage.enemySpawner;
        // For example, score 3, spawnDelay 40 and heightAt(0) of 12 give 3*40 + 12 = 132.
        return board.score * board.spawnDelay + board.heightAt(0);
    }

    private static int digit(int n) throws Exception {
        // Reads pixel (1, 1) of digit frame n from the game's image path, for comparison with the
        // painted rank.
        return GameHarness.pixel(Image.createImage(game.getImagePath() + "game/mow/num1" + n + ".png"), 1, 1);
    }
}
