import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: opening notice, title with the first-start speed test, main menu. */
public class StartTest {
    @Test
    public void openingNoticeThenTitleSpeedTestThenMenu() throws Exception {
        GameHarness.launch();
        assertTrue(GameHarness.current() instanceof javax.microedition.lcdui.Form);
        GameEngine game = GameHarness.start();
        assertEquals(0, game.sceneId);
        assertTrue("no progress record before the speed test", StageController.hasRecordStore());

        GameHarness.toMenu();
        assertTrue("the speed test measured a tick", game.tick > 0);
        assertFalse("the tick is stored", StageController.hasRecordStore());

        // What a restart reads back; with the record there the title skips the speed test.
        StageController again = new StageController(game);
        int tick = game.tick;
        game.tick = 0;
        again.loadProgress();
        assertEquals(tick, game.tick);

        MainMenu menu = game.menuScene;
        assertEquals(7, menu.itemCount);
        GameHarness.key(GameHarness.DOWN);
        assertEquals(1, menu.cursor);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.UP);
        assertEquals(6, menu.cursor);
    }
}
