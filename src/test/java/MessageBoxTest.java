/*
 * Drives the game's dialogs through GameHarness key presses and checks both the engine's fields
 * and the bytes written to the save. A single boot brings the MIDlet to the main menu and keeps
 * the engine and its message box for every test; before each test fromMenu() clears the paid flag
 * and walks back to the main menu, so tests share only what the save holds. Dialog checks pair
 * opened(), which also requires the box to be painted, with closed(). Name order matters because
 * z_ stops the MIDlet, after which toMainMenu() returns at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dialogs (MessageBox) through the real MIDlet and keys: main menu dialogs, the locked modes
 * and the SMS stand-in, the in-stage menu, pause and stage messages, the boss hint, and quit.
 * Every test starts and ends in the main menu; quit sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageBoxTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT,
        LEFT = GameHarness.LEFT, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
        ARROW_RIGHT = GameHarness.ARROW_RIGHT;
    private static GameEngine game;
    /**
     * Read once at boot; every later check on subPage, selection, type and mode goes through this
     * same object.
     */
    private static MessageBox box;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameHarness.toMenu();
        box = game.messageBox;
    }

    @Before
    public void fromMenu() {
        // With paid false, FIRE on a lock offer must leave the mode locked, which e_ relies on.
        SmsBilling.paid = false;
        GameHarness.toMainMenu();
    }

    @Test
    public void a_settingsAreStoredAndSoundOffAsksForNoMusic() {
        StageController save = game.saveData;
        // Precondition: sound byte 1 and speed byte 2, the values this test restores at its end.
        assertEquals(1, save.getSaveByte(0));
        assertEquals(2, save.getSaveByte(2));
        GameHarness.menuItem(2);
        opened(3);
        GameHarness.keys(RIGHT, DOWN, RIGHT, FIRE);
        closed();
        // The asserts show that RIGHT, DOWN, RIGHT, FIRE in dialog 3 sets both the sound row and
        // the speed row to 0.
        assertEquals("sound off", 0, save.getSaveByte(0));
        assertEquals("speed slow", 0, save.getSaveByte(2));
        // Slow speed scales the tick by 70/100 with integer division; a tick of 57 gives 57*70/100
        // = 39.
        assertEquals("speed figures follow", game.tick * 70 / 100, game.counter);
        // A fresh controller reads the stored bytes, so these asserts prove the write reached the
        // store and not just memory.
        StageController restarted = new StageController(game);
        restarted.loadProgress();
        assertEquals(0, restarted.getSaveByte(0));
        assertEquals(0, restarted.getSaveByte(2));

        // With sound off, a menu move leaves pendingBgm at 7; at the end of this test the same key
        // with sound on makes it 100.
        GameHarness.keys(DOWN);
        GameHarness.sleep(600);
        assertEquals("the menu sound is never taken", 7, game.pendingBgm);

        // Back leaves the settings as they were.
        GameHarness.menuItem(2);
        opened(3);
        // Back after changing the sound row discards the change.
        GameHarness.keys(RIGHT, SOFT_LEFT);
        closed();
        assertEquals(0, save.getSaveByte(0));

        GameHarness.menuItem(2);
        opened(3);
        // Puts sound and speed back to the starting values so later tests run at the usual speed.
        GameHarness.keys(RIGHT, DOWN, LEFT, FIRE);
        closed();
        assertEquals(1, save.getSaveByte(0));
        assertEquals(2, save.getSaveByte(2));
        GameHarness.keys(DOWN);
        GameHarness.waitFor("the menu sound taken", 2000, () -> game.pendingBgm == 100);
    }

    @Test
    public void b_helpAndAboutTurnTheirPagesAndClose() {
        GameHarness.menuItem(3);
        opened(6);
        GameHarness.keys(FIRE);
        // FIRE turns help pages forward and UP turns them back; FIRE on page 2 closes the box, so
        // it is the last page.
        assertEquals(1, box.subPage);
        GameHarness.keys(FIRE);
        assertEquals(2, box.subPage);
        GameHarness.keys(UP);
        assertEquals(1, box.subPage);
        GameHarness.keys(FIRE, FIRE);
        closed();

        GameHarness.menuItem(5);
        opened(7);
        GameHarness.keys(FIRE);
        assertEquals(1, box.subPage);
        // About closes on back from page 1 without turning to its end.
        GameHarness.keys(SOFT_LEFT);
        closed();
    }

    @Test
    public void c_shopAndRankingShowANotice() {
        GameHarness.menuItem(4);
        opened(9);
        GameHarness.keys(FIRE);
        closed();
        GameHarness.menuItem(1);
        opened(10);
        GameHarness.keys(SOFT_LEFT);
        closed();
    }

    @Test
    public void d_resetClearsTheStoryProgressOnYesOnly() {
        StageController save = game.saveData;
        // Story place 7 and a zero in byte 6 make both effects of the reset visible; they are
        // saved so the fresh loader sees them.
        save.setSaveByte(5, 7);
        save.setSaveByte(6, 0);
        save.saveProgress();
        GameHarness.subItem(4);
        opened(2);
        // DOWN moves to no, so the story place must survive.
        GameHarness.keys(DOWN, FIRE);
        closed();
        assertEquals("no keeps it", 7, save.getSaveByte(5));

        GameHarness.subItem(4);
        opened(2);
        GameHarness.keys(FIRE);
        closed();
        // Polled, because the reset may land after the close is seen; yes also sets bytes 6 and 7
        // to 3.
        GameHarness.waitFor("the reset", 2000, () -> save.getSaveByte(5) == 0);
        assertEquals(3, save.getSaveByte(6));
        StageController restarted = new StageController(game);
        restarted.loadProgress();
        assertEquals(0, restarted.getSaveByte(5));
        assertEquals(3, restarted.getSaveByte(7));
    }

    @Test
    public void e_lockedModesStayLockedWhenUnpaidAndBackGoesToTheMenu() {
        GameHarness.subItem(2);
        opened(5);
        // The second row of the stage list is locked, so it opens offer 18 in scene 3 instead of a
        // fight.
        GameHarness.keys(DOWN, FIRE);
        opened(18);
        assertEquals(3, game.sceneId);
        GameHarness.keys(FIRE);
        assertEquals("unpaid", 0, gmain.smsState);
        assertTrue("still offered", GameHarness.showing(18));
        assertFalse(gmain.isInSMS);
        StageController restarted = new StageController(game);
        restarted.loadGame();
        // Temp byte 3, which ModesTest reads as the challenge purchase, stays 0 in the stored
        // save.
        assertEquals(0, restarted.getTempByte(3));
        GameHarness.keys(SOFT_LEFT);
        GameHarness.idleIn(1);

        GameHarness.subItem(3);
        // Endless opens offer 17 in scene 5; its lock is temp byte 2.
        opened(17);
        assertEquals(5, game.sceneId);
        GameHarness.keys(FIRE);
        assertTrue(GameHarness.showing(17));
        GameHarness.keys(SOFT_LEFT);
        GameHarness.idleIn(1);
        restarted.loadGame();
        assertEquals(0, restarted.getTempByte(2));
    }

    @Test
    public void g_bossHintShowsOnceAndIsStored() {
        // Unlocks challenge directly in the save; temp byte 5, the hint seen flag, must start at
        // 0.
        game.saveData.setTempByte(3, 1);
        game.saveData.saveGame();
        assertEquals(0, game.saveData.getTempByte(5));
        // The first stage shows no hint; the second shows hint 22 once and stores temp byte 5 as
        // 1.
        challenge(0);
        assertFalse(game.messageShowing);
        GameHarness.toMainMenu();
        challenge(1);
        opened(22);
        GameHarness.keys(FIRE);
        closed();
        StageController restarted = new StageController(game);
        restarted.loadGame();
        assertEquals(1, restarted.getTempByte(5));

        GameHarness.toMainMenu();
        challenge(0);
        GameHarness.toMainMenu();
        challenge(1);
        GameHarness.sleep(1000);
        assertFalse("no second hint", game.messageShowing);
    }

    @Test
    public void h_inAStageTheRightArrowPausesAndTheMenuContinuesOrEndsTheStage() {
        story();
        // The right arrow toggles pause both ways.
        GameHarness.keys(ARROW_RIGHT);
        assertTrue(game.paused);
        GameHarness.keys(ARROW_RIGHT);
        assertFalse(game.paused);

        GameHarness.keys(SOFT_LEFT);
        opened(4);
        // Back in the in-stage menu closes it and play goes on in scene 2.
        GameHarness.keys(SOFT_LEFT);
        closed();
        GameHarness.sleep(500);
        assertEquals("back continues", 2, game.sceneId);

        GameHarness.keys(SOFT_LEFT);
        opened(4);
        // UP moves to entry 4, which ends the stage; the story place stays 0.
        GameHarness.keys(UP);
        assertEquals(4, box.selection);
        GameHarness.keys(FIRE);
        GameHarness.idleIn(1);
        assertEquals("the story place is kept", 0, game.saveData.getSaveByte(5));
    }

    @Test
    public void i_stageMessageShowsTheEndTextAndClosesByItselfIntoTheNextStage() {
        story();
        StageController stage = game.saveData;
        int goal = game.hud.getValue(6);
        // Setting the score to the goal counts the stage as climbed; the write is made while
        // holding the game's monitor.
        synchronized (game) {
            stage.enemySpawner.score = goal;
        }
        opened(8);
        // The end text opens with the stage paused, unlike the intro, and shows hud value 4 as its
        // type.
        assertTrue("the end text", stage.paused);
        assertEquals(game.hud.getValue(4), box.type);
        // The message closes without keys and the story place advances to 1.
        GameHarness.waitFor("the next stage", 10000, () -> stage.getSaveByte(5) == 1);
        GameHarness.sleep(500);
        assertEquals(2, game.sceneId);
    }

    @Test
    public void z_quitStoresTheProgressAndEndsTheMidlet() {
        // A continue spent in the story is held in memory only until the next write.
        int left = --gmain.curLifeNum;
        GameHarness.menuItem(6);
        assertTrue(game.stopped);
        StageController restarted = new StageController(game);
        restarted.loadProgress();
        assertEquals(left, restarted.getSaveByte(19));
    }

    private static void opened(int n) {
        GameHarness.opened(n);
        assertTrue("message " + n + " drawn", boxDrawn());
    }

    private static void closed() {
        GameHarness.waitFor("the message closed", 3000, () -> !game.messageShowing);
    }

    /** Paints the game as the phone would and looks for the box's colour beside its left edge. */
    private static boolean boxDrawn() {
        GameHarness.waitFor("no transition", 5000, () -> game.phase == 0 && !game.busy);
        // Waits out transitions first, since they could cover the box, then reads the colour
        // expected at (12, 160) of the 240 by 320 picture.
        return GameHarness.pixel(GameHarness.screen(), 12, 160) == 0x203060;
    }

    private static void challenge(int stage) {
        GameHarness.subItem(2);
        opened(5);
        for (int i = 0; i < stage; i++) {
            GameHarness.keys(DOWN);
        }
        GameHarness.keys(FIRE);
        // The extra 500 ms lets a boss hint open before callers check messageShowing.
        GameHarness.waitFor("the fight", 20000, () -> game.sceneId == 3 && !game.busy && game.phase == 0);
        GameHarness.sleep(500);
    }

    /** Into a story stage (past the tutorial if it runs), after its intro closed by itself. */
    private static void story() {
        GameHarness.story();
        opened(8);
        // Message 8 at a stage start is the intro: not paused, and its mode equals hud byte 3.
        assertFalse("the intro", game.saveData.paused);
        assertEquals(game.hud.getByteValue(3), box.mode);
        GameHarness.waitFor("the intro closed by itself", 10000, () -> !game.messageShowing);
    }
}
