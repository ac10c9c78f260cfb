import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless and in this JVM, and drives it with key codes as
 * the device of stubs/device sends them.
 */
public final class GameHarness {
    public static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53;
    public static final int SOFT_LEFT = -11, SOFT_RIGHT = -10, ARROW_LEFT = -3, ARROW_RIGHT = -4;

    private static GameEngine game;

    /** Starts the MIDlet once per JVM; the opening screen is left for the caller. */
    public static synchronized void launch() {
        if (gmain.startCount == 0) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "device/phone.xml", "gmain"});
            waitFor("the opening screen", 10000, new Check() {
                public boolean ok() {
                    return current() != null;
                }
            });
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Fires the command with this label on the screen shown, as its soft key would. */
    public static void command(String label) throws Exception {
        Displayable shown = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Launches, accepts the opening notice and waits for the title. */
    public static GameEngine start() throws Exception {
        launch();
        if (game == null) {
            command("\u786e\u5b9a");
            waitFor("the game", 10000, new Check() {
                public boolean ok() {
                    return gmain.instance != null && gmain.instance.gameController != null
                        && gmain.instance.gameController.sceneId == 0;
                }
            });
            game = gmain.instance.gameController;
        }
        return game;
    }

    /** From the title through the speed test (first start only) to the main menu. */
    public static GameEngine toMenu() throws Exception {
        final GameEngine g = start();
        while (g.sceneId == 0) {
            key(FIRE);
            sleep(500);
        }
        idleIn(1);
        return g;
    }

    /** Waits for scene id with no transition and no load under way. */
    public static void idleIn(final int sceneId) {
        waitFor("scene " + sceneId, 60000, new Check() {
            public boolean ok() {
                return game.sceneId == sceneId && game.phase == 0 && !game.busy;
            }
        });
    }

    public static void press(int code) {
        gmain.instance.gameCanvas.keyPressed(code);
    }

    public static void release(int code) {
        gmain.instance.gameCanvas.keyReleased(code);
    }

    public static void key(int code) {
        press(code);
        release(code);
    }

    /** Presses keys one at a time, a few ticks apart. */
    public static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
            sleep(400);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }
}
