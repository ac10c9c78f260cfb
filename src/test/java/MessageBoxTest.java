import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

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
    private static MessageBox box;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameHarness.toMenu();
        box = game.messageBox;
    }

    @Before
    public void fromMenu() {
        SmsBilling.paid = false;
        toMainMenu();
    }

    @Test
    public void a_settingsAreStoredAndSoundOffAsksForNoMusic() {
        StageController save = game.saveData;
        assertEquals(1, save.getSaveByte(0));
        assertEquals(2, save.getSaveByte(2));
        menuItem(2);
        opened(3);
        key(RIGHT, DOWN, RIGHT, FIRE);
        closed();
        assertEquals("sound off", 0, save.getSaveByte(0));
        assertEquals("speed slow", 0, save.getSaveByte(2));
        assertEquals("speed figures follow", game.tick * 70 / 100, game.counter);
        StageController restarted = new StageController(game);
        restarted.loadProgress();
        assertEquals(0, restarted.getSaveByte(0));
        assertEquals(0, restarted.getSaveByte(2));

        key(DOWN);
        GameHarness.sleep(600);
        assertEquals("the menu sound is never taken", 7, game.pendingBgm);

        // Back leaves the settings as they were.
        menuItem(2);
        opened(3);
        key(RIGHT, SOFT_LEFT);
        closed();
        assertEquals(0, save.getSaveByte(0));

        menuItem(2);
        opened(3);
        key(RIGHT, DOWN, LEFT, FIRE);
        closed();
        assertEquals(1, save.getSaveByte(0));
        assertEquals(2, save.getSaveByte(2));
        key(DOWN);
        GameHarness.waitFor("the menu sound taken", 2000, () -> game.pendingBgm == 100);
    }

    @Test
    public void b_helpAndAboutTurnTheirPagesAndClose() {
        menuItem(3);
        opened(6);
        key(FIRE);
        assertEquals(1, box.subPage);
        key(FIRE);
        assertEquals(2, box.subPage);
        key(UP);
        assertEquals(1, box.subPage);
        key(FIRE, FIRE);
        closed();

        menuItem(5);
        opened(7);
        key(FIRE);
        assertEquals(1, box.subPage);
        key(SOFT_LEFT);
        closed();
    }

    @Test
    public void c_shopAndRankingShowANotice() {
        menuItem(4);
        opened(9);
        key(FIRE);
        closed();
        menuItem(1);
        opened(10);
        key(SOFT_LEFT);
        closed();
    }

    @Test
    public void d_resetClearsTheStoryProgressOnYesOnly() {
        StageController save = game.saveData;
        save.setSaveByte(5, 7);
        save.setSaveByte(6, 0);
        save.saveProgress();
        subItem(4);
        opened(2);
        key(DOWN, FIRE);
        closed();
        assertEquals("no keeps it", 7, save.getSaveByte(5));

        subItem(4);
        opened(2);
        key(FIRE);
        closed();
        GameHarness.waitFor("the reset", 2000, () -> save.getSaveByte(5) == 0);
        assertEquals(3, save.getSaveByte(6));
        StageController restarted = new StageController(game);
        restarted.loadProgress();
        assertEquals(0, restarted.getSaveByte(5));
        assertEquals(3, restarted.getSaveByte(7));
    }

    @Test
    public void e_lockedModesStayLockedWhenUnpaidAndBackGoesToTheMenu() {
        subItem(2);
        opened(5);
        key(DOWN, FIRE);
        opened(18);
        assertEquals(3, game.sceneId);
        key(FIRE);
        assertEquals("unpaid", 0, gmain.smsState);
        assertTrue("still offered", showing(18));
        assertFalse(gmain.isInSMS);
        StageController restarted = new StageController(game);
        restarted.loadGame();
        assertEquals(0, restarted.getTempByte(3));
        key(SOFT_LEFT);
        GameHarness.idleIn(1);

        subItem(3);
        opened(17);
        assertEquals(5, game.sceneId);
        key(FIRE);
        assertTrue(showing(17));
        key(SOFT_LEFT);
        GameHarness.idleIn(1);
        restarted.loadGame();
        assertEquals(0, restarted.getTempByte(2));
    }

    @Test
    public void g_bossHintShowsOnceAndIsStored() {
        game.saveData.setTempByte(3, 1);
        game.saveData.saveGame();
        assertEquals(0, game.saveData.getTempByte(5));
        challenge(0);
        assertFalse(game.messageShowing);
        toMainMenu();
        challenge(1);
        opened(22);
        key(FIRE);
        closed();
        StageController restarted = new StageController(game);
        restarted.loadGame();
        assertEquals(1, restarted.getTempByte(5));

        toMainMenu();
        challenge(0);
        toMainMenu();
        challenge(1);
        GameHarness.sleep(1000);
        assertFalse("no second hint", game.messageShowing);
    }

    @Test
    public void h_inAStageTheRightArrowPausesAndTheMenuContinuesOrEndsTheStage() {
        story();
        key(ARROW_RIGHT);
        assertTrue(game.paused);
        key(ARROW_RIGHT);
        assertFalse(game.paused);

        key(SOFT_LEFT);
        opened(4);
        key(SOFT_LEFT);
        closed();
        GameHarness.sleep(500);
        assertEquals("back continues", 2, game.sceneId);

        key(SOFT_LEFT);
        opened(4);
        key(UP);
        assertEquals(4, box.selection);
        key(FIRE);
        GameHarness.idleIn(1);
        assertEquals("the story place is kept", 0, game.saveData.getSaveByte(5));
    }

    @Test
    public void i_stageMessageShowsTheEndTextAndClosesByItselfIntoTheNextStage() {
        story();
        StageController stage = game.saveData;
        int goal = game.hud.getValue(6);
        synchronized (game) {
            stage.enemySpawner.score = goal;
        }
        opened(8);
        assertTrue("the end text", stage.paused);
        assertEquals(game.hud.getValue(4), box.type);
        GameHarness.waitFor("the next stage", 10000, () -> stage.getSaveByte(5) == 1);
        GameHarness.sleep(500);
        assertEquals(2, game.sceneId);
    }

    @Test
    public void z_quitStoresTheProgressAndEndsTheMidlet() {
        // A continue spent in the story is held in memory only until the next write.
        int left = --gmain.curLifeNum;
        menuItem(6);
        assertTrue(game.stopped);
        StageController restarted = new StageController(game);
        restarted.loadProgress();
        assertEquals(left, restarted.getSaveByte(19));
    }

    private static void key(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            GameHarness.key(codes[i]);
            GameHarness.sleep(200);
        }
    }

    private static boolean showing(int n) {
        return game.messageShowing && !box.closed && box.messageType == n;
    }

    private static void opened(int n) {
        GameHarness.waitFor("message " + n, 20000, () -> showing(n));
        assertTrue("message " + n + " drawn", boxDrawn());
    }

    private static void closed() {
        GameHarness.waitFor("the message closed", 3000, () -> !game.messageShowing);
    }

    /** Paints the game as the phone would and looks for the box's colour beside its left edge. */
    private static boolean boxDrawn() {
        GameHarness.waitFor("no transition", 5000, () -> game.phase == 0 && !game.busy);
        Image image = Image.createImage(240, 320);
        gmain.instance.gameCanvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 12, 160, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0x203060;
    }

    private static void menuItem(int row) {
        MainMenu menu = game.menuScene;
        while (menu.cursor != row) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** The submenu of 开始游戏: 1 story, 2 challenge, 3 endless, 4 reset. */
    private static void subItem(int row) {
        MainMenu menu = game.menuScene;
        if (menu.state == 0) {
            menuItem(0);
        }
        GameHarness.waitFor("the submenu", 5000, () -> menu.state == 2 && menu.targetIndex == 1
            && menu.itemPos[0][0] == menu.itemTarget[0][0] && menu.itemPos[0][1] == menu.itemTarget[0][1]);
        while (menu.cursorAlt != row) {
            key(DOWN);
        }
        key(FIRE);
    }

    private static void challenge(int stage) {
        subItem(2);
        opened(5);
        for (int i = 0; i < stage; i++) {
            key(DOWN);
        }
        key(FIRE);
        GameHarness.waitFor("the fight", 20000, () -> game.sceneId == 3 && !game.busy && game.phase == 0);
        GameHarness.sleep(500);
    }

    /** Into a story stage (past the tutorial if it runs), after its intro closed by itself. */
    private static void story() {
        subItem(1);
        GameHarness.waitFor("a stage", 20000, () -> game.sceneId >= 2 && !game.busy && game.phase == 0);
        if (game.sceneId == 4) {
            GameHarness.waitFor("the tutorial intro closed", 10000, () -> !game.messageShowing);
            key(SOFT_LEFT);
            GameHarness.waitFor("the story", 20000, () -> game.sceneId == 2 && !game.busy && game.phase == 0);
        }
        opened(8);
        assertFalse("the intro", game.saveData.paused);
        assertEquals(game.hud.getByteValue(3), box.mode);
        GameHarness.waitFor("the intro closed by itself", 10000, () -> !game.messageShowing);
    }

    /** Back to the main menu with the keys a player would use, from wherever a test stopped. */
    private static void toMainMenu() {
        GameHarness.waitFor("the main menu", 90000, () -> {
            if (game.busy || game.phase != 0) {
                return false;
            }
            if (game.sceneId == 1 && !game.messageShowing && game.menuScene.state == 0) {
                return true;
            }
            if (game.paused) {
                key(ARROW_RIGHT);
            } else if (game.messageShowing && box.messageType == 4) {
                key(box.selection == 4 ? FIRE : UP);
            } else if (game.messageShowing && box.messageType == 8
                || !game.messageShowing && game.sceneId != 1 && game.saveData.finished) {
                // Closes by itself; or the stage ends on the next tick.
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
