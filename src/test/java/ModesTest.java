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
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT,
        FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT;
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
        toMainMenu();
    }

    @Test
    public void a_challengeIsBoughtAStagePickedFoughtClearedAndItsDefeatSceneEndsInTheStageList() {
        subItem(2);
        opened(5);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        GameHarness.waitFor("the challenge lock", 20000, () -> game.sceneId == 3 && showing(18));
        SmsBilling.paid = true;
        key(FIRE);
        GameHarness.waitFor("the fight", 20000, () -> idle(3) && !game.messageShowing);
        assertEquals("stage 3 of the list", 92, stage.stageId);
        assertEquals("a boss fight", 2, game.hud.getValue(2));
        playerIn();

        // The climb to the goal is BoardTest's; here the rows are counted as climbed.
        synchronized (game) {
            stage.enemySpawner.score = game.hud.getValue(6);
        }
        GameHarness.waitFor("the defeat scene", 20000, () -> stage.stageId == 28 && idle(3));
        assertEquals(3, game.hud.getValue(2));
        GameHarness.waitFor("the end, the stage list over the menu", 90000, () -> idle(1) && showing(5));
        assertEquals("the submenu is still open", 2, game.menuScene.state);
    }

    @Test
    public void b_challengeFailureRestartsTheFight() {
        subItem(2);
        opened(5);
        key(FIRE);
        GameHarness.waitFor("the fight", 20000, () -> idle(3) && !game.messageShowing);
        assertEquals("stage 1 of the list", 90, stage.stageId);
        assertEquals("a spare life", 1, stage.getSaveByte(6));
        // The boss knocks the player off twice: the spare life, then the continue question.
        GameHarness.waitFor("the continue question", 120000, () -> showing(0));
        assertEquals(0, stage.getSaveByte(6));
        key(FIRE);
        GameHarness.waitFor("the fight again", 20000, () -> idle(3) && !game.messageShowing
            && stage.getSaveByte(6) == 1 && !stage.failed);
        assertEquals(90, stage.stageId);
        assertEquals("still the fight, not its defeat scene", 0, game.shopScene.phase);
        assertEquals(2, game.hud.getValue(2));
    }

    @Test
    public void c_endlessIsBoughtScrollsByItselfOnARandomBackgroundAndAFallEndsTheRun() throws Exception {
        subItem(3);
        GameHarness.waitFor("the endless lock", 20000, () -> game.sceneId == 5 && showing(17));
        SmsBilling.paid = true;
        key(FIRE);
        GameHarness.waitFor("the run", 20000, () -> idle(5) && !game.messageShowing);
        assertEquals("endless: rows counted only", 4, game.hud.getValue(2));
        int back = game.hud.getValue(13);
        assertTrue(back >= 1 && back <= 5);
        Image picture = Image.createImage(game.getImagePath() + "game/back/" + back + ".png");
        assertEquals("its background drawn", pixel(picture, 0, 0), pixel(screen(), 0, 0));
        playerIn();

        // A charged jump: the camera follows it up, and from then on the board sinks by itself.
        GameHarness.press(FIRE);
        GameHarness.sleep(1600);
        GameHarness.release(FIRE);
        GameHarness.waitFor("the camera to follow", 5000, () -> stage.enemySpawner.score > 0);
        GameHarness.waitFor("the player on a platform", 5000, () -> stage.playerShip.state == 0);
        int sunk = sunk();
        GameHarness.waitFor("the board to sink by itself", 5000, () -> sunk() > sunk);

        GameHarness.waitFor("a fall", 90000, () -> showing(8) && game.messageBox.type == 19);
        GameHarness.waitFor("the menu", 20000, () -> idle(1) && !game.messageShowing);
    }

    @Test
    public void d_endlessSpeedsUpAndShowsTheRankAt100Rows() throws Exception {
        subItem(3);
        // The player's entry leaves the board to the test for a few seconds.
        GameHarness.waitFor("the run", 20000, () -> game.sceneId == 5 && !game.busy && stage.stageId == 1000
            && stage.playerShip.state == 9);
        int counter = game.counter;
        EnemySpawner board = stage.enemySpawner;
        synchronized (game) {
            stage.advanceFrame(99 * board.spawnDelay);
        }
        GameHarness.sleep(500);
        assertEquals(99, board.score);
        assertFalse(game.resultScene.showing);
        assertEquals(counter, game.counter);
        assertEquals(8, stage.frameRate);

        synchronized (game) {
            stage.advanceFrame(board.spawnDelay);
        }
        GameHarness.waitFor("the rank picture", 2000, () -> game.resultScene.showing);
        assertEquals("faster", counter + 1, game.counter);
        assertEquals("the board sinks faster", 9, stage.frameRate);
        ResultScene result = game.resultScene;
        GameHarness.waitFor("the picture's blink", 3000, () -> game.phase == 0
            && (game.currentTime - result.startTime) / 500 % 2 == 1 && (game.currentTime - result.startTime) % 500 < 300);
        Image shown = screen();
        assertEquals("the rank picture", 0xffd700, pixel(shown, result.originX + 2, result.originY + 2));
        // 100 in the digits of sheet num1 (frame n is num1<n>.png), right to left from originX + 48.
        int digitY = result.originY + 6 + 2;
        assertEquals(digit(0), pixel(shown, result.originX + 48 + 2, digitY));
        assertEquals(digit(0), pixel(shown, result.originX + 38 + 2, digitY));
        assertEquals(digit(1), pixel(shown, result.originX + 28 + 2, digitY));
    }

    @Test
    public void e_hiddenAndShownTheEngineAndTheSoundHoldAndGoOn() throws Exception {
        subItem(3);
        GameHarness.waitFor("the run", 20000, () -> idle(5) && !game.messageShowing);
        playerIn();
        assertTrue("a sound was made", game.sound.player != null);
        MIDletAccess host = MIDletBridge.getMIDletAccess();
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
        menuItem(2);
        opened(3);
        key(RIGHT);
        key(DOWN);
        key(RIGHT);
        key(FIRE);
        GameHarness.waitFor("the settings closed", 3000, () -> !game.messageShowing);

        story();
        synchronized (game) {
            stage.enemySpawner.score = game.hud.getValue(6);
        }
        GameHarness.waitFor("the next story stage", 30000, () -> stage.getSaveByte(5) == 1);
        int tick = game.tick;

        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertTrue(game.stopped);
        StageController restarted = new StageController(game);
        game.tick = 0;
        restarted.loadProgress();
        restarted.loadGame();
        assertEquals("sound off", 0, restarted.getSaveByte(0));
        assertEquals("speed slow", 0, restarted.getSaveByte(2));
        assertEquals("the story place", 1, restarted.getSaveByte(5));
        assertEquals("the speed test's tick", tick, game.tick);
        assertEquals("endless bought", 1, restarted.getTempByte(2));
        assertEquals("challenge bought", 1, restarted.getTempByte(3));
    }

    // ---- helpers ----

    private static void key(int code) {
        GameHarness.key(code);
        GameHarness.sleep(200);
    }

    private static boolean idle(int scene) {
        return game.sceneId == scene && game.phase == 0 && !game.busy;
    }

    private static boolean showing(int n) {
        return game.messageShowing && !game.messageBox.closed && game.messageBox.messageType == n;
    }

    private static void opened(int n) {
        GameHarness.waitFor("message " + n, 3000, () -> showing(n));
    }

    /** Waits for the player's entry (and any stage intro) to end. */
    private static void playerIn() {
        GameHarness.waitFor("the player in", 20000, () -> !game.messageShowing && stage.playerShip.state == 0
            && !stage.playerShip.invincible);
    }

    /** Hidden: the engine is frozen, nothing moves, and the current sound is stopped. */
    private static void held() {
        assertTrue(game.frozen);
        assertTrue("the sound stopped", game.sound.player.getState() != Player.STARTED);
        int x = stage.playerShip.x;
        long time = game.currentTime;
        GameHarness.sleep(1000);
        assertTrue("the loop still runs", game.currentTime > time);
        assertEquals("no tick", x, stage.playerShip.x);
    }

    private static void goesOn() {
        assertFalse(game.frozen);
        assertEquals("the sound goes on", Player.STARTED, game.sound.player.getState());
        int x = stage.playerShip.x;
        GameHarness.waitFor("the player walks on", 3000, () -> stage.playerShip.x != x);
    }

    /** How far the board has sunk: rows gone below times their spacing, plus the part row. */
    private static int sunk() {
        EnemySpawner board = stage.enemySpawner;
        return board.score * board.spawnDelay + board.heightAt(0);
    }

    /** The game as the phone shows it now. */
    private static Image screen() {
        Image image = Image.createImage(240, 320);
        gmain.instance.gameCanvas.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static int digit(int n) throws Exception {
        return pixel(Image.createImage(game.getImagePath() + "game/mow/num1" + n + ".png"), 1, 1);
    }

    private static void menuItem(int row) {
        GameHarness.waitFor("menu row " + row, 10000, () -> game.menuScene.cursor == row || keyed(DOWN));
        key(FIRE);
    }

    private static boolean keyed(int code) {
        key(code);
        return false;
    }

    /** The submenu of the first item: 1 story, 2 challenge, 3 endless, 4 reset. */
    private static void subItem(int row) {
        MainMenu menu = game.menuScene;
        menuItem(0);
        GameHarness.waitFor("the submenu", 5000, () -> menu.state == 2 && menu.targetIndex == 1
            && menu.itemPos[0][0] == menu.itemTarget[0][0] && menu.itemPos[0][1] == menu.itemTarget[0][1]);
        GameHarness.waitFor("submenu row " + row, 10000, () -> menu.cursorAlt == row || keyed(DOWN));
        key(FIRE);
    }

    /** Into the story stage the save holds, past the tutorial if it runs. */
    private static void story() {
        subItem(1);
        GameHarness.waitFor("a stage", 20000, () -> game.sceneId >= 2 && !game.busy && game.phase == 0);
        if (game.sceneId == 4) {
            GameHarness.waitFor("the tutorial intro closed", 10000, () -> !game.messageShowing);
            key(SOFT_LEFT);
            GameHarness.waitFor("the story", 20000, () -> idle(2));
        }
        playerIn();
    }

    /** Back to the main menu with the keys a player would use, from wherever a test stopped. */
    private static void toMainMenu() {
        if (game.stopped) {
            return;
        }
        GameHarness.waitFor("the main menu", 90000, () -> {
            if (game.busy || game.phase != 0) {
                return false;
            }
            if (game.sceneId == 1 && !game.messageShowing && game.menuScene.state == 0) {
                return true;
            }
            if (game.messageShowing && game.messageBox.messageType == 4) {
                key(game.messageBox.selection == 4 ? FIRE : UP);
            } else if (game.messageShowing && game.messageBox.messageType == 8
                || !game.messageShowing && game.sceneId != 1 && stage.finished) {
                GameHarness.sleep(200);
            } else if (game.messageShowing || game.sceneId != 1 || game.menuScene.state == 2) {
                key(SOFT_LEFT);
            } else {
                GameHarness.sleep(200);
            }
            return false;
        });
    }
}
