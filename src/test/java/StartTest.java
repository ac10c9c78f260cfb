import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The start job: opening notice, title with the first-start speed test, main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_openingNoticeThenTitleSpeedTestThenMenu() throws Exception {
        GameHarness.launch();
        assertTrue(GameHarness.current() instanceof javax.microedition.lcdui.Form);
        // The phone pauses and resumes the MIDlet (as MicroEmulator does when its window is
        // minimised and restored) while the notice is up and the game is not yet created.
        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        phone.pauseApp();
        phone.startApp();
        assertTrue(GameHarness.current() instanceof javax.microedition.lcdui.Form);
        GameEngine game = GameHarness.start();
        assertEquals(0, game.sceneId);
        assertTrue("no progress record before the speed test", StageController.isProgressMissing());

        // A slow phone: six frames drawn in the ten seconds of the speed test.
        TitleScene title = game.titleScene;
        // State 1 is the speed test; this waits until it has begun.
        GameHarness.waitFor("the speed test", 20000, () -> title.state == 1 || GameHarness.keyed(GameHarness.FIRE));
        title.frameCount = 6;
        // With its start moved to 0 the ten seconds are long past, so the test ends on the six
        // frames set just above. Set the count first.
        title.stateStart = 0;
        GameHarness.waitFor("the speed test to end", 5000, () -> title.state != 1);
        GameHarness.toMenu();
        assertTrue("the speed test measured a tick", game.tick > 0);
        assertFalse("the tick is stored", StageController.isProgressMissing());

        // What a restart reads back; with the record there the title skips the speed test.
        StageController again = new StageController(game);
        int tick = game.tick;
        // Cleared so the check below proves that loadProgress set the tick from the record.
        game.tick = 0;
        again.loadProgress();
        assertEquals(tick, game.tick);

        MainMenu menu = game.menuScene;
        assertEquals(7, menu.itemCount);
        GameHarness.key(GameHarness.DOWN);
        assertEquals(1, menu.cursor);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.UP);
        // Two ups from 1 pass 0 and wrap to 6, the last of the seven items.
        assertEquals(6, menu.cursor);
    }

    /** A task set and woken just before the loader goes to sleep is still run. */
    @Test
    public void b_loaderRunsATaskSetAsItGoesToSleep() throws Exception {
        GameEngine game = GameHarness.toMenu();
        LoadThread loader = new LoadThread(game);
        synchronized (loader) {
            loader.start();
            // Nothing pending: the loader is at its monitor on the way to wait, held out by this.
            GameHarness.waitFor("the loader at its monitor", 5000, () -> loader.getState() == Thread.State.BLOCKED);
            // Not a loading step (0 to 2): the loader only clears it.
            loader.pendingTask = 3;
            // Woken while this thread still holds the monitor, so the loader sees the task only
            // after the block ends.
            loader.wake();
        }
        // Passes only once the loader has replaced the 3, which shows the wake was not lost.
        GameHarness.waitFor("the task taken", 5000, () -> loader.pendingTask == 50);
    }
}
