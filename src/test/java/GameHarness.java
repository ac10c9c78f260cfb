import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless and in this JVM, and drives it with key codes as
 * the device of stubs/device sends them.
 */
public final class GameHarness {
    /**
     * The number keys as MIDP Canvas codes: KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8 and KEY_NUM5
     * are the characters '2' (50) to '8' (56).
     */
    public static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53;
    /**
     * Negative codes are not Canvas constants; these are the ones the device file loaded by
     * launch() sends.
     */
    public static final int SOFT_LEFT = -11, SOFT_RIGHT = -10, ARROW_LEFT = -3, ARROW_RIGHT = -4;

    /**
     * Set once by start(); every helper below that reads game needs start() to have run first.
     */
    private static GameEngine game;

    /** Starts the MIDlet once per JVM; the opening screen is left for the caller. */
    public static synchronized void launch() {
        // Test classes share one JVM, and a second Headless.main would boot another emulator, so
        // later classes reuse the running MIDlet.
        if (gmain.startCount == 0) {
            // The system class loader gives the MIDlet and the tests the same classes, so statics
            // such as gmain.instance and SmsBilling.paid are shared with the game.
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
        // The command list is read through reflection; the first command whose label matches
        // exactly is fired, so with duplicate labels the earlier one wins.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                // Sent through DisplayAccess so the screen's listener runs as it would for a soft
                // key press.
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
        // Each poll that finds scene 0 presses FIRE, so the title and the speed test are pressed
        // through, whatever they ask.
        waitFor("the main menu", 60000, () -> g.sceneId != 0 || keyed(FIRE));
        idleIn(1);
        return g;
    }

    /** Scene id shown, with no transition and no load under way. */
    public static boolean idle(int sceneId) {
        return game.sceneId == sceneId && game.phase == 0 && !game.busy;
    }

    /** Waits for scene id with no transition and no load under way. */
    public static void idleIn(final int sceneId) {
        waitFor("scene " + sceneId, 60000, () -> idle(sceneId));
    }

    /** Message n is open. */
    public static boolean showing(int n) {
        return game.messageShowing && !game.messageBox.closed && game.messageBox.messageType == n;
    }

    public static void opened(int n) {
        waitFor("message " + n, 20000, () -> showing(n));
    }

    /** The row of the main menu, chosen with the keys. */
    public static void menuItem(int row) {
        // One DOWN per poll until the cursor reaches the row; a row that never comes up fails as a
        // timeout after 10 s.
        waitFor("menu row " + row, 10000, () -> game.menuScene.cursor == row || keyed(DOWN));
        keys(FIRE);
    }

    /** Presses the key and answers false, for a wait that keeps pressing it. */
    public static boolean keyed(int code) {
        keys(code);
        return false;
    }

    /** The submenu of 开始游戏: 1 story, 2 challenge, 3 endless, 4 reset. */
    public static void subItem(int row) {
        MainMenu menu = game.menuScene;
        // State 0 is the plain main menu; the submenu is opened through row 0.
        if (menu.state == 0) {
            menuItem(0);
        }
        // The first item must reach its target position, so rows are keyed only once the submenu
        // has settled.
        waitFor("the submenu", 5000, () -> menu.state == 2 && menu.targetIndex == 1
            && menu.itemPos[0][0] == menu.itemTarget[0][0] && menu.itemPos[0][1] == menu.itemTarget[0][1]);
        // cursorAlt is the submenu's cursor, apart from the cursor that menuItem moves.
        waitFor("submenu row " + row, 10000, () -> menu.cursorAlt == row || keyed(DOWN));
        keys(FIRE);
    }

    /** From the main menu: 开始游戏 > 故事模式, up to the scene it loads (the tutorial or a stage). */
    public static void enterStory() {
        idleIn(1);
        subItem(1);
        waitFor("a stage", 20000, () -> game.sceneId >= 2 && !game.busy && game.phase == 0);
    }

    /** Into the story stage the save holds, past the tutorial if it runs. */
    public static void story() {
        enterStory();
        if (game.sceneId == 4) {
            waitFor("the tutorial intro closed", 10000, () -> !game.messageShowing);
            // Left soft ends the tutorial; pressed again after 3 s if the tutorial was not yet
            // taking keys.
            final long[] next = {0};
            waitFor("the tutorial to end", 20000, () -> {
                if (!idle(4)) {
                    // Any change from idle in scene 4 counts as the end; idleIn(2) below then
                    // checks where it landed.
                    return true;
                }
                if (System.currentTimeMillis() > next[0]) {
                    key(SOFT_LEFT);
                    next[0] = System.currentTimeMillis() + 3000;
                }
                return false;
            });
            idleIn(2);
        }
    }

    /** Waits for the player's entry (and any stage intro) to end. */
    public static void playerIn() {
        waitFor("the player in", 20000, () -> !game.messageShowing && game.saveData.playerShip.state == 0
            && !game.saveData.playerShip.invincible);
    }

    /** Back to the main menu with the keys a player would use, from wherever a test stopped. */
    public static void toMainMenu() {
        // A stopped MIDlet takes no keys, so there is nothing to return from.
        if (game.stopped) {
            return;
        }
        // Each poll takes at most one step and answers false, so the state is read again after
        // every key. 90 s leaves room for stages that end by themselves.
        waitFor("the main menu", 90000, () -> {
            if (game.busy || game.phase != 0) {
                return false;
            }
            if (game.sceneId == 1 && !game.messageShowing && game.menuScene.state == 0) {
                return true;
            }
            MessageBox box = game.messageBox;
            if (game.paused) {
                keys(ARROW_RIGHT);
            } else if (game.messageShowing && box.messageType == 4) {
                // In message 4, FIRE is pressed only once selection is 4; until then UP moves the
                // selection.
                keys(box.selection == 4 ? FIRE : UP);
            } else if (game.messageShowing && box.messageType == 8
                || !game.messageShowing && game.sceneId != 1 && game.saveData.finished) {
                // Closes by itself; or the stage ends on the next tick.
                sleep(200);
            } else if (game.messageShowing || game.sceneId != 1 || game.menuScene.state == 2) {
                keys(SOFT_LEFT);
            } else {
                sleep(200);
            }
            return false;
        });
    }

    /** The game as the phone shows it now. */
    public static Image screen() {
        // The tests' pixel coordinates assume this 240 by 320 size.
        Image image = Image.createImage(240, 320);
        gmain.instance.gameCanvas.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the alpha is masked off so tests compare plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    public static void press(int code) {
        // Goes straight to the canvas, so the game gets the code unchanged, with no mapping by the
        // emulator.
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
    public static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
            // 200 ms between keys so each key is taken on its own tick.
            sleep(200);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unchecked, so the Check lambdas can call sleep.
            throw new RuntimeException(e);
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        // The check runs before any sleep, so a condition that already holds returns at once. The
        // deadline is tested only after a failed check, so waiting can run up to one poll past ms.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }
}
