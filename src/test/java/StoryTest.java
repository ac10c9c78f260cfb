import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story mode (HelpScene) through the real MIDlet and keys: the tutorial on the first start,
 * stage clears stored in save byte 5, a dialogue, both kinds of boss fight and a defeat scene, the
 * ending, then continue and game over. Each test starts in the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN, SOFT_LEFT = GameHarness.SOFT_LEFT;
    private static GameEngine game;
    private static StageController stage;

    /**
     * Runs once. The tests share one game and run by name in order, each relying on where the one
     * before left the save.
     */
    @BeforeClass
    public static void boot() throws Exception {
        game = GameHarness.toMenu();
        stage = game.saveData;
    }

    @Test
    public void a_firstStartRunsTheTutorialThenTheFirstStage() {
        GameHarness.enterStory();
        assertEquals("the tutorial", 4, game.sceneId);
        assertTrue(game.optionScene.firstRun);
        GameHarness.waitFor("the tutorial intro closed", 10000, () -> !game.messageShowing);
        // Twenty-one presses: the step stops at 20 on the last one, after which set 0 is awaited.
        for (int page = 1; page <= 21; page++) {
            // Pages do not turn while the demo player is falling or coming back.
            GameHarness.waitFor("the demo player on his feet", 20000, () -> stage.playerShip.state <= 3);
            GameHarness.key(GameHarness.ARROW_LEFT);
            assertEquals(Math.min(page, 20), game.optionScene.step);
        }
        playing(0);
        // Byte 14 holds 1 once the tutorial has run, and test b relies on that.
        assertEquals(1, stage.getSaveByte(14));
    }

    @Test
    public void b_aClearedStageStoresTheNextWhereLaterStartsGo() {
        clearByGoal();
        playing(1);
        assertEquals(1, stage.getSaveByte(5));
        assertEquals("kept after a restart", 1, restarted().getSaveByte(5));

        GameHarness.toMainMenu();
        GameHarness.enterStory();
        assertEquals("no tutorial the second time", 2, game.sceneId);
        playing(1);
        GameHarness.toMainMenu();
    }

    @Test
    public void c_aDialoguePagesToItsEndThenItsBossClearsByClimbing() {
        place(8);
        GameHarness.enterStory();
        playing(8);
        StoryScene talk = stage.storyScene;
        assertEquals("a dialogue", 1, game.hud.getValue(0));
        assertEquals(8, talk.lineCount);
        GameHarness.waitFor("the text revealed by itself", 5000, () -> talk.visibleChars > 2);
        // The box's top is counted up from the bottom of a 320-pixel screen, past 17, the row
        // height of this kind, 8 and the box itself.
        assertTrue("the speech box", speechBox(320 - 17 - talk.rowHeights[talk.kind] - 8 - talk.boxHeight, talk.boxHeight));
        for (int line = 0; line < 8; line++) {
            assertEquals(line, talk.currentLine);
            // The first line may have shown itself whole while the box was checked; the others are
            // paged at once.
            if (line > 0 || talk.visibleChars < talk.charsPerLine) {
                assertTrue("still being revealed", talk.visibleChars < talk.charsPerLine);
                GameHarness.key(FIRE);
                assertEquals("the line shown whole", talk.charsPerLine, talk.visibleChars);
            }
            GameHarness.key(FIRE);
        }
        playing(9);
        assertEquals("the boss fight", 2, game.hud.getValue(2));
        assertEquals(9, stage.getSaveByte(5));

        clearByGoal();
        playing(10);
        assertEquals("the defeat scene", 3, game.hud.getValue(2));
        playing(11);
        assertEquals(11, stage.getSaveByte(5));
        GameHarness.toMainMenu();
    }

    @Test
    public void d_aSkippedDialogueLeadsToAPickupBossThatClearsWhenThePickupsAreTaken() {
        place(17);
        GameHarness.enterStory();
        playing(17);
        // The first meeting with this boss opens its hint over the dialogue.
        GameHarness.waitFor("the hint", 2000, () -> game.messageShowing && game.messageBox.messageType == 22);
        GameHarness.key(FIRE);
        GameHarness.waitFor("the hint closed", 2000, () -> !game.messageShowing);
        GameHarness.key(SOFT_LEFT);
        playing(18);
        Boss boss = stage.boss;
        PlayerSprite player = stage.playerShip;
        synchronized (game) {
            // Set under the game's lock, as the game thread changes it too. With one left, one
            // pickup ends the fight.
            boss.shotsLeft = 1;
        }
        GameHarness.waitFor("the pickup taken", 30000, () -> {
            synchronized (game) {
                // Puts a pickup that shows where the player is; taking it is the boss's own rule.
                if (boss.phase == 1) {
                    boss.pos[0] = (short) (player.x - 4);
                    boss.pos[1] = (short) (stage.hudPainter.originY - player.groundOffset - 16);
                }
            }
            return boss.shotsLeft <= 0;
        });
        playing(19);
        assertEquals(19, stage.getSaveByte(5));
        playing(20);
        GameHarness.toMainMenu();
    }

    @Test
    public void e_theEndingPagesBackToTheMenuAndTheStoryStartsOver() {
        // Holds only if no earlier test bought or spent a continue.
        assertEquals("no continue spent", gmain.initLifeNum, gmain.curLifeNum);
        place(45);
        GameHarness.enterStory();
        playing(45);
        playing(46);
        EndingScene ending = stage.endingScene;
        assertEquals("the first ending", 2, game.hud.getValue(0));
        // Bounded at two presses a section, so a stuck ending fails the wait below instead of
        // looping. The pause lets each page draw.
        for (int i = 0; i < 2 * ending.sectionCount && game.sceneId == 2; i++) {
            GameHarness.key(FIRE);
            GameHarness.sleep(100);
        }
        GameHarness.idleIn(1);
        // The ending puts the place back to 0, and a restart reads the same.
        assertEquals(0, stage.getSaveByte(5));
        assertEquals(0, restarted().getSaveByte(5));
    }

    @Test
    public void f_shotsCostLivesAndOutOfLivesEndsTheGameOrAContinueRestoresTheShields() {
        place(9);
        // Three shields to start; the one DOWN below leaves 2.
        stage.setSaveByte(8, 3);
        GameHarness.enterStory();
        playing(9);
        PlayerSprite player = stage.playerShip;
        shot();
        assertTrue("the spare life lost", player.state >= 4);
        shot();
        GameHarness.waitFor("no continue left", 20000, () -> game.messageShowing && game.messageBox.messageType == 19);
        GameHarness.key(FIRE);
        GameHarness.idleIn(1);
        assertEquals("the place kept", 9, stage.getSaveByte(5));

        GameHarness.enterStory();
        playing(9);
        GameHarness.playerIn();
        GameHarness.key(DOWN);
        assertEquals("a shield used", 2, stage.getSaveByte(8));
        shot();
        assertTrue("the shield took it", player.state < 4);
        // A shot does not reach him while the shield is up: a fall as a boss hit makes it, with the
        // spare life already spent.
        synchronized (game) {
            stage.setSaveByte(6, 0);
            player.onFall();
        }
        GameHarness.waitFor("no continue left", 20000, () -> game.messageShowing && game.messageBox.messageType == 19);
        int lives = gmain.curLifeNum;
        SmsBilling.paid = true;
        GameHarness.key(FIRE);
        // Paid only for this one key, so later purchases answer unpaid again.
        SmsBilling.paid = false;
        GameHarness.waitFor("the stage again", 20000, () -> stage.finished);
        // A bought continue adds lifePerbuy lives to those left.
        assertEquals(lives + gmain.lifePerbuy, gmain.curLifeNum);
        StageController restarted = new StageController(game);
        restarted.loadGame();
        assertEquals("the continue bought is stored", 1, restarted.getTempByte(4));
        playing(9);
        assertEquals("the shields it began with", 3, stage.getSaveByte(8));
        GameHarness.toMainMenu();
    }

    // ---- helpers ----

    /** Waits for story set n to be loaded and shown. */
    private static void playing(final int n) {
        // Not busy and phase 0 as well, so the set must be settled and not only chosen.
        GameHarness.waitFor("set " + n, 30000, () -> game.sceneId == 2 && stage.stageId == n && !game.busy
            && game.phase == 0 && !stage.finished);
    }

    /** Sets the story place as the program stores it. */
    private static void place(int n) {
        stage.setSaveByte(5, n);
        // Saved so that restarted() and the next story start read this place.
        stage.saveProgress();
    }

    /** What a restart reads back. */
    private static StageController restarted() {
        StageController again = new StageController(game);
        again.loadProgress();
        return again;
    }

    /** Climbs the stage's goal at once: the board's count is what the stage's rule checks. */
    private static void clearByGoal() {
        GameHarness.waitFor("the intro closed", 10000, () -> !game.messageShowing);
        synchronized (game) {
            // Sets the score to the goal shown as HUD value 6, so the stage's own check clears it.
            stage.enemySpawner.score = game.hud.getValue(6);
        }
    }

    /** A boss shot on the player once he can be hit; returns once the shot is spent. */
    private static void shot() {
        // The last slot: the boss fills its slots from the first.
        final int[] b = stage.boss.bullets[9];
        GameHarness.playerIn();
        synchronized (game) {
            PlayerSprite player = stage.playerShip;
            // Field 0 is set to 1 here and is read back as 0 once the shot is spent.
            b[0] = 1;
            b[1] = 0;
            b[2] = player.x - 2;
            b[3] = stage.hudPainter.originY - player.groundOffset - 20;
        }
        GameHarness.waitFor("the shot spent", 2000, () -> b[0] == 0);
    }

    /** Paints the game as the phone would; true when the box is mostly white with some text. */
    private static boolean speechBox(int top, int height) {
        Image image = GameHarness.screen();
        int[] box = new int[160 * height];
        // A strip 160 pixels wide from x 10, covering rows top to top plus height, stored at 160
        // ints a row.
        image.getRGB(box, 0, 160, 10, top, 160, height);
        int white = 0;
        for (int i = 0; i < box.length; i++) {
            white += (box[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        // More than a third white for the box, yet not all white, since all white would mean no
        // text was drawn.
        return white > box.length / 3 && white < box.length;
    }
}
