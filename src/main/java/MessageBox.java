/*
 * Runs the game's dialogs as a small state machine. open(n) selects message n and resets the
 * result fields, handleKey acts only on key releases to move the selection, edit settings or turn
 * help pages, and it sets closed together with selection and confirmed. paint then rebuilds and
 * draws a centred box every frame from the static text tables. Settings use save bytes 0 and 2.
 * The purchase messages 17, 18 and 19 go through buy() and record success in temp bytes through
 * game.saveData. The static helpers at the top wrap the clock, resource loading and the SMS flag
 * for other classes, and SoundPlayer loads its files through openResource.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Two uses: the opening notice of the first startApp (plain LCDUI, before the game exists) and the
 * in-game dialog drawn over the scene. GameEngine.update reads the result fields once closed is
 * set: messageType, selection and confirmed.
 */
public final class MessageBox implements CommandListener {
    /**
     * Set only by the opening-notice constructor; the in-game constructor leaves it null.
     */
    public gmain midlet;
    /**
     * Compared by reference in commandAction to tell the OK command from the exit command.
     */
    public Command okCommand;
    /**
     * Set only by the in-game constructor; handleKey and paint use it, so they need that
     * constructor.
     */
    public GameEngine game;
    public SpriteSheet icons;
    /**
     * Starts true, so nothing is drawn and no key is handled until the first open().
     */
    public boolean closed = true;
    /**
     * Set only by the confirm key in messages 0 to 5 (except menu rows 1 to 3); back leaves it
     * false.
     */
    public boolean confirmed;
    public int selection;
    public int messageType;
    // Paints left before message 8 closes by itself.
    public int displayTime;
    // Stage intro (message 8), hud value 3.
    public int mode;
    // Page of messages 6 and 7.
    public byte subPage;
    // Stage end text (message 8), hud value 4, or 19 after a fall.
    public byte type;
    /**
     * Working copies of the settings shown by message 3, loaded from the save in open(3); the save
     * changes only when the edit is confirmed.
     */
    private boolean sound;
    private int speed;
    /**
     * Set when a purchase for message 17 or 18 fails; it switches the text to the retry wording
     * until the message is opened again.
     */
    private boolean unpaid;
    /**
     * Rebuilt on every paint from the current text by wrap().
     */
    private final Vector lines = new Vector();

    /**
     * Two rows for messages 0 and 2; the first row is selection 0.
     */
    private static final String[] YES_NO = {"\u662f", "\u5426"};
    /**
     * Rows for message 1; back from message 1 leaves selection 1.
     */
    private static final String[] OVER_ROWS = {"\u91cd\u65b0\u5f00\u59cb", "\u8fd4\u56de\u83dc\u5355"};
    /**
     * The five rows of message 4; selection 0 is the first row and 4 the last.
     */
    private static final String[] MENU_ROWS = {"\u7ee7\u7eed\u6e38\u620f", "\u73af\u5883\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    // Rows 1 to 3 of the in-game menu open these messages.
    private static final int[] MENU_TARGETS = {0, 3, 6, 7};
    /**
     * Five rows for message 5; selection indexes them 0 to 4.
     */
    private static final String[] STAGE_ROWS = {"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173"};
    /**
     * Indexed by speed, which open(3) clamps to 0..2.
     */
    private static final String[] SPEEDS = {"\u6162", "\u4e2d", "\u5feb"};
    /**
     * One page per entry for message 6; the length sets both the page count and the "n/m" in the
     * title.
     */
    private static final String[] HELP = {
        "\u6309\u4f4f\u786e\u5b9a\u952e(5\u952e)\u84c4\u529b, \u677e\u5f00\u8d77\u8df3, \u84c4\u529b\u8d8a\u4e45\u8df3\u5f97\u8d8a\u9ad8.",
        "\u4e0a\u952e(2\u952e)\u751f\u6210\u8df3\u677f, \u5de6\u53f3\u952e(4,6\u952e)\u8f6c\u6362\u65b9\u5411, \u4e0b\u952e(8\u952e)\u4f7f\u7528\u62a4\u7f69.",
        "\u5de6\u8f6f\u952e\u6253\u5f00\u6e38\u620f\u83dc\u5355, \u53f3\u65b9\u5411\u952e\u6682\u505c. \u5230\u8fbe\u76ee\u6807\u5373\u53ef\u8fc7\u5173."
    };
    /**
     * One page per entry for message 7; the same paging rules as HELP apply.
     */
    private static final String[] ABOUT = {
        "\u4f11\u95f2\u8df3\u8dc3\u6e38\u620f \u7248\u672c1.0. \u84c4\u529b\u8df3\u8dc3, \u4e00\u8def\u5411\u4e0a\u6500\u767b!",
        "\u6545\u4e8b\u6a21\u5f0f: \u8ddf\u968f\u6545\u4e8b\u4e00\u8def\u5411\u4e0a, \u51fb\u8d25\u5404\u7ae0\u7684\u9996\u9886.",
        "\u6311\u6218\u6a21\u5f0f: \u9009\u62e9\u5173\u5361, \u76f4\u63a5\u6311\u6218\u5404\u7ae0\u7684\u9996\u9886.",
        "\u65e0\u9650\u6a21\u5f0f: \u4e0d\u505c\u5411\u4e0a\u6500\u767b, \u770b\u4f60\u80fd\u722c\u591a\u9ad8."
    };
    // Message 8, indexed by mode (hud value 3): 0-4 chapter openings, 5 climb, 6 landings, 7 auto
    // jump, 8 sinking board, 9 dark platforms, 10 and 11 boss fights, 12 tutorial, 13 endless.
    private static final String[] INTROS = {
        "\u7b2c\u4e00\u7ae0 \u5c71\u811a: \u6668\u706f\u7184\u706d\u4e86, \u51fa\u53d1\u53bb\u5854\u9876\u628a\u5b83\u91cd\u65b0\u70b9\u4eae!",
        "\u7b2c\u4e8c\u7ae0 \u4e91\u5c42: \u4e91\u91cc\u6709\u4e1c\u897f\u5728\u6e38\u52a8, \u7ee7\u7eed\u5411\u4e0a!",
        "\u7b2c\u4e09\u7ae0 \u96f7\u5c42: \u7a7a\u6c14\u95f7\u5f97\u50cf\u8981\u6253\u96f7, \u5c0f\u5fc3\u811a\u4e0b!",
        "\u7b2c\u56db\u7ae0 \u821e\u53f0: \u5854\u91cc\u8d8a\u6765\u8d8a\u5b89\u9759, \u4e0d\u8981\u505c\u4e0b!",
        "\u7b2c\u4e94\u7ae0 \u5854\u9876: \u6668\u706f\u5c31\u5728\u4e0a\u9762, \u8fd9\u662f\u6700\u540e\u4e00\u6bb5\u8def!",
        "\u5411\u4e0a\u6500\u767b, \u5230\u8fbe\u76ee\u6807\u9ad8\u5ea6!",
        "\u5728\u8df3\u677f\u4e0a\u843d\u811a, \u5b8c\u6210\u76ee\u6807\u6b21\u6570!",
        "\u8fd9\u4e00\u5173\u4f1a\u81ea\u52a8\u8d77\u8df3, \u7528\u5de6\u53f3\u952e\u8f6c\u8eab\u627e\u51c6\u843d\u70b9!",
        "\u8df3\u677f\u4f1a\u4e0d\u65ad\u4e0b\u6c89, \u6293\u7d27\u65f6\u95f4\u5f80\u4e0a\u8df3!",
        "\u5c0f\u5fc3\u9ed1\u8272\u8df3\u677f, \u8df3\u79bb\u540e\u5b83\u4f1a\u6389\u4e0b\u53bb!",
        "\u9996\u9886\u51fa\u73b0\u4e86! \u8eb2\u5f00\u5b83\u7684\u653b\u51fb, \u722c\u5230\u76ee\u6807\u9ad8\u5ea6!",
        "\u9996\u9886\u51fa\u73b0\u4e86! \u6536\u96c6\u5b83\u8eab\u8fb9\u7684\u5149\u7403\u6765\u6253\u8d25\u5b83!",
        "\u8ddf\u7740\u4e0a\u65b9\u7684\u63d0\u793a\u5b66\u4e60\u64cd\u4f5c, \u6309\u5de6\u65b9\u5411\u952e\u7ffb\u9875.",
        "\u65e0\u5c3d\u7684\u6500\u767b\u5f00\u59cb\u4e86, \u770b\u4f60\u80fd\u722c\u591a\u9ad8!"
    };
    // Message 8, indexed by type (hud value 4): 1 stage clear, 2 chapter end; 0 is the default
    // and 19 a fall.
    private static final String[] ENDS = {
        "\u5173\u5361\u7ed3\u675f!",
        "\u5230\u8fbe\u76ee\u6807, \u8fc7\u5173!",
        "\u8fd9\u4e00\u7ae0\u7684\u8def\u8d70\u5b8c\u4e86, \u524d\u9762\u5c31\u662f\u9996\u9886!"
    };

    /**
     * The opening notice; show() puts it on the display.
     */
    public MessageBox(final gmain midlet, final int kind) {
        // Only the midlet is kept; game and icons stay null, so this instance serves just show()
        // and commandAction.
        this.midlet = midlet;
    }

    public MessageBox(final GameEngine game) {
        this.game = game;
        // Only this constructor loads the "msgbox" sprite sheet.
        this.icons = new SpriteSheet(game, "msgbox");
    }

    /**
     * Holds the game while a purchase SMS is being sent.
     */
    public static boolean isBlocked() {
        // gmain.isInSMS is true only for the span of a buy() call.
        return gmain.isInSMS;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * getResourceAsStream resolves a name relative to owner's package unless it starts with "/",
     * and gives null when nothing is found.
     */
    public static InputStream openResource(final Class owner, final String name) {
        return owner.getResourceAsStream(name);
    }

    public final void show() {
        // A plain LCDUI form with an OK and an exit command, put on the display directly.
        final Form form = new Form("\u63d0\u793a");
        form.append("\u672c\u6e38\u620f\u7684\u90e8\u5206\u529f\u80fd(\u6311\u6218\u6a21\u5f0f, \u65e0\u9650\u6a21\u5f0f, \u8d2d\u4e70\u7eed\u5173)\u9700\u8981\u53d1\u9001\u77ed\u4fe1\u4ed8\u8d39\u5f00\u542f. \u662f\u5426\u8fdb\u5165\u6e38\u620f?");
        this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        form.addCommand(this.okCommand);
        form.addCommand(new Command("\u9000\u51fa", Command.EXIT, 2));
        form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // OK starts the game through initApp; any other command, meaning the exit command added in
        // show(), ends the MIDlet.
        if (command == this.okCommand) {
            this.midlet.initApp();
        } else {
            this.midlet.notifyDestroyed();
        }
    }

    /**
     * Opening the message that is already open keeps its state, as renderScene re-opens 17 and
     * 18 on every paint.
     */
    public final void open(final int n) {
        // Without this early return, every repeated open would reset selection, unpaid and
        // displayTime.
        if (n == this.messageType && !this.closed) {
            return;
        }
        this.messageType = n;
        this.selection = 0;
        this.closed = false;
        this.confirmed = false;
        this.subPage = 0;
        // Only message 8 counts this down: at one decrement per paint it closes on the fifteenth
        // paint.
        this.displayTime = 15;
        this.unpaid = false;
        // The settings dialog reloads from the save each time it opens, so edits left with back
        // are discarded.
        if (n == 3) {
            this.sound = this.game.saveData.getSaveByte(0) != 0;
            this.speed = this.game.saveData.getSaveByte(2);
            // An out-of-range stored speed falls back to 1, which keeps SPEEDS[speed] valid in
            // paint.
            if (this.speed < 0 || this.speed > 2) {
                this.speed = 1;
            }
        }
    }

    /**
     * Falls back to the first entry for any out-of-range index, e.g. an ENDS type of 5 shows
     * ENDS[0].
     */
    private static String pick(final String[] table, final int n) {
        if (n < 0 || n >= table.length) {
            return table[0];
        }
        return table[n];
    }

    /**
     * Sends the purchase SMS through the carrier billing; smsState keeps the answer (1 paid).
     * isInSMS is cleared before the caller writes any temp byte, as setTempByte holds while
     * isBlocked().
     */
    private boolean buy() {
        // isInSMS is true while the billing call runs, so isBlocked() reports true to other code
        // during the payment.
        gmain.isInSMS = true;
        gmain.smsState = SmsBilling.pay(this.messageType);
        gmain.isInSMS = false;
        return gmain.smsState == 1;
    }

    /**
     * Key types: 2 is a release; the others are ignored.
     */
    public final void handleKey(final int eventType, final int key) {
        if (eventType != 2 || this.closed) {
            return;
        }
        int step = 0;
        // Keys 0, 3 and 50 step back and 1, 2 and 100 step forward; 4 and 6 confirm and 5 is back.
        if (key == 0 || key == 3 || key == 50) {
            step = -1;
        } else if (key == 1 || key == 2 || key == 100) {
            step = 1;
        }
        final boolean ok = key == 4 || key == 6;
        final boolean back = key == 5;
        switch (this.messageType) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5: {
                // Messages 4 and 5 have five rows, the others in this group two.
                final int count = (this.messageType == 4 || this.messageType == 5) ? 5 : 2;
                // Adding count before the modulo keeps a backward step from going negative: with
                // two rows, 0 stepping -1 gives (0 - 1 + 2) % 2 = 1, and with five rows 0 gives 4.
                this.selection = (this.selection + step + count) % count;
                if (back) {
                    // Back is "no" (0, 2), "to the menu" (1), "continue" (4), nothing chosen (5).
                    this.selection = (this.messageType == 4) ? 0 : 1;
                    this.closed = true;
                } else if (ok) {
                    // Menu rows 1 to 3 open another message in place of closing; open() resets
                    // selection and the other state for it.
                    if (this.messageType == 4 && this.selection > 0 && this.selection < 4) {
                        this.open(MENU_TARGETS[this.selection]);
                        break;
                    }
                    this.confirmed = true;
                    this.closed = true;
                }
                break;
            }
            case 3: {
                // Keys 0 and 2 switch between the sound row (0) and the speed row (1); these keys
                // are checked before the step keys.
                if (key == 0 || key == 2) {
                    this.selection = 1 - this.selection;
                } else if (step != 0) {
                    // The remaining step keys change the value on the selected row: sound toggles
                    // in either direction, and speed wraps, e.g. 0 stepping -1 gives (0 - 1 + 3) %
                    // 3 = 2.
                    if (this.selection == 0) {
                        this.sound = !this.sound;
                    } else {
                        this.speed = (this.speed + step + 3) % 3;
                    }
                }
                if (ok) {
                    // Both settings are written and the save is flushed only on confirm; turning
                    // sound off also stops the background music at once.
                    this.game.saveData.setSaveByte(0, this.sound ? 1 : 0);
                    this.game.saveData.setSaveByte(2, this.speed);
                    this.game.saveData.saveProgress();
                    if (!this.sound) {
                        this.game.stopBgm();
                    }
                }
                if (ok || back) {
                    this.closed = true;
                }
                break;
            }
            case 6:
            case 7: {
                final int pages = (this.messageType == 6) ? HELP.length : ABOUT.length;
                // Confirm turns to the next page until the last, then closes; back closes from any
                // page; the step keys move between pages without wrapping.
                if (ok && this.subPage < pages - 1) {
                    ++this.subPage;
                } else if (ok || back) {
                    this.closed = true;
                } else if (this.subPage + step >= 0 && this.subPage + step < pages) {
                    this.subPage += step;
                }
                break;
            }
            case 8: {
                if (ok) {
                    this.closed = true;
                }
                break;
            }
            case 17:
            case 18: {
                if (back) {
                    this.closed = true;
                    this.game.changeScene(1);
                } else if (ok) {
                    // A failed purchase keeps the dialog open with the retry text; back leaves for
                    // scene 1.
                    if (this.buy()) {
                        // Message 17 records its unlock in temp byte 2 and message 18 in temp byte
                        // 3.
                        this.game.saveData.setTempByte((this.messageType == 17) ? 2 : 3, 1);
                        this.game.saveData.saveGame();
                        this.closed = true;
                    } else {
                        this.unpaid = true;
                    }
                }
                break;
            }
            case 19: {
                // Confirm with a paid purchase grants gmain.lifePerbuy continues and stores temp
                // byte 4; confirm with a failed purchase, or back, ends as game over.
                if (ok && this.buy()) {
                    this.game.saveData.setTempByte(4, 1);
                    this.game.saveData.saveGame();
                    gmain.curLifeNum += gmain.lifePerbuy;
                    // Closes as a continue.
                    this.messageType = 0;
                    this.selection = 0;
                    this.closed = true;
                } else if (ok || back) {
                    // Closes as game over, back to the menu.
                    this.messageType = 1;
                    this.selection = 1;
                    this.closed = true;
                }
                break;
            }
            case 22: {
                if (ok || back) {
                    // Either key stores temp byte 5 as 1 and saves before closing.
                    this.game.saveData.setTempByte(5, 1);
                    this.game.saveData.saveGame();
                    this.closed = true;
                }
                break;
            }
            default: {
                // Messages without their own case, such as 9 and 10, close on either key.
                if (ok || back) {
                    this.closed = true;
                }
                break;
            }
        }
    }

    /**
     * Breaks the text into lines no wider than width.
     */
    private void wrap(final String text, final int width) {
        // Greedy wrap: characters are added until the next would exceed width, then a line is cut
        // before it. With width 100 and 12 px characters, eight fit (96 px) and the ninth starts a
        // new line; the i > start test keeps at least one character per line even if it is wider
        // than width.
        int start = 0;
        int w = 0;
        for (int i = 0; i < text.length(); ++i) {
            final int cw = GameView.font.charWidth(text.charAt(i));
            if (w + cw > width && i > start) {
                this.lines.addElement(text.substring(start, i));
                start = i;
                w = 0;
            }
            w += cw;
        }
        // Adds the unfinished last line; empty text adds nothing.
        if (start < text.length()) {
            this.lines.addElement(text.substring(start));
        }
    }

    /**
     * A box in the middle of the screen: title, text, then the rows with the selected one marked.
     * Message 8 counts down displayTime here and closes itself.
     */
    public final void paint() {
        if (this.closed) {
            return;
        }
        String title = null;
        String text = null;
        String[] rows = null;
        switch (this.messageType) {
            case 0: {
                title = "\u7ee7\u7eed\u6e38\u620f";
                text = new StringBuffer().append("\u662f\u5426\u7ee7\u7eed? \u5269\u4f59\u7eed\u5173\u6b21\u6570: ").append(gmain.curLifeNum < 0 ? 0 : gmain.curLifeNum).toString();
                rows = YES_NO;
                break;
            }
            case 1: {
                title = "\u6e38\u620f\u7ed3\u675f";
                rows = OVER_ROWS;
                break;
            }
            case 2: {
                title = "\u521d\u59cb\u5316";
                text = "\u5c06\u6e05\u9664\u6240\u6709\u6e38\u620f\u8fdb\u5ea6, \u786e\u5b9a\u5417?";
                rows = YES_NO;
                break;
            }
            case 3: {
                title = "\u73af\u5883\u8bbe\u7f6e";
                text = "\u4e0a\u4e0b\u952e\u9009\u62e9, \u5de6\u53f3\u952e\u4fee\u6539";
                rows = new String[] {
                    this.sound ? "\u58f0\u97f3: \u5f00" : "\u58f0\u97f3: \u5173", new StringBuffer().append("\u901f\u5ea6: ").append(SPEEDS[this.speed]).toString()
                };
                break;
            }
            case 4: {
                title = "\u6e38\u620f\u83dc\u5355";
                rows = MENU_ROWS;
                break;
            }
            case 5: {
                title = "\u6311\u6218\u6a21\u5f0f";
                text = "\u8bf7\u9009\u62e9\u5173\u5361";
                rows = STAGE_ROWS;
                break;
            }
            case 6: {
                // The page number tells that confirm turns to the next page.
                title = new StringBuffer().append("\u6e38\u620f\u5e2e\u52a9 ").append(this.subPage + 1).append('/').append(HELP.length).toString();
                text = pick(HELP, this.subPage);
                break;
            }
            case 7: {
                title = new StringBuffer().append("\u5173\u4e8e ").append(this.subPage + 1).append('/').append(ABOUT.length).toString();
                text = pick(ABOUT, this.subPage);
                break;
            }
            case 8: {
                // The saveData paused flag chooses between the stage-end text picked by type and
                // the intro text picked by mode; modes outside INTROS get a fixed fallback text.
                if (this.game.saveData.paused) {
                    text = (this.type == 19) ? "\u5931\u8db3\u6389\u843d\u4e86..." : pick(ENDS, this.type);
                } else {
                    text = (this.mode >= 0 && this.mode < INTROS.length) ? INTROS[this.mode] : "\u51c6\u5907\u5f00\u59cb!";
                }
                // Closes itself after displayTime paints even without a key.
                if (--this.displayTime <= 0) {
                    this.closed = true;
                }
                break;
            }
            case 9: {
                title = "\u9053\u5177\u5546\u5e97";
                text = "\u672c\u7248\u672c\u6682\u672a\u5f00\u653e\u6b64\u529f\u80fd.";
                break;
            }
            case 10: {
                title = "\u67e5\u770b\u6392\u884c";
                text = "\u672c\u7248\u672c\u6682\u672a\u5f00\u653e\u6b64\u529f\u80fd.";
                break;
            }
            case 17:
            case 18: {
                // Drawn in place of the locked scene, so the screen is cleared first.
                this.game.fillScreen(0);
                title = (this.messageType == 17) ? "\u65e0\u9650\u6a21\u5f0f" : "\u6311\u6218\u6a21\u5f0f";
                text = this.unpaid ? "\u77ed\u4fe1\u53d1\u9001\u672a\u6210\u529f, \u672a\u80fd\u5f00\u542f. \u6309\u786e\u5b9a\u91cd\u8bd5." : "\u6b64\u6a21\u5f0f\u5c1a\u672a\u5f00\u542f, \u662f\u5426\u53d1\u9001\u77ed\u4fe1\u5f00\u542f?";
                break;
            }
            case 19: {
                title = "\u7eed\u5173";
                text = new StringBuffer().append("\u7eed\u5173\u6b21\u6570\u5df2\u7528\u5b8c, \u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70").append(gmain.lifePerbuy).append("\u6b21\u7eed\u5173?").toString();
                break;
            }
            case 22: {
                title = "\u63d0\u793a";
                text = "\u65b0\u7684\u5bf9\u624b\u51fa\u73b0\u4e86! \u6ce8\u610f\u89c2\u5bdf\u5b83\u7684\u884c\u52a8\u89c4\u5f8b, \u5371\u9669\u65f6\u4f7f\u7528\u62a4\u7f69.";
                break;
            }
            default: {
                // Unknown message types draw nothing, though the message stays open until a key
                // closes it.
                return;
            }
        }
        // Layout: rows are the font height plus 4, the box is 20 px narrower than the screen at x
        // 10, and text wraps 16 px narrower still.
        final int lh = GameView.fontHeight + 4;
        final int w = this.game.layoutWidth - 20;
        final int cx = this.game.layoutWidth >> 1;
        this.lines.removeAllElements();
        if (text != null) {
            this.wrap(text, w - 16);
        }
        // The height counts title, wrapped lines and rows, plus 6 px padding top and bottom. With
        // a 12 px font (lh 16), message 0 with one text line has 1 + 1 + 2 = 4 lines, so h = 76.
        final int count = this.lines.size() + ((rows == null) ? 0 : rows.length) + ((title == null) ? 0 : 1);
        final int h = count * lh + 12;
        int y = this.game.centerY(h);
        this.game.fillRectColored(10, y, w, h, 0x203060);
        this.game.drawRectColored(10, y, w - 1, h - 1, 0xFFFFFF);
        y += 6;
        if (title != null) {
            this.game.drawCenteredLabel(title, cx, y, 3, 0);
            y += lh;
        }
        for (int i = 0; i < this.lines.size(); ++i) {
            this.game.drawCenteredLabel((String) this.lines.elementAt(i), cx, y, 1, 0);
            y += lh;
        }
        // The row equal to selection gets a highlight bar and label style 3; the others use style
        // 1.
        for (int i = 0; rows != null && i < rows.length; ++i) {
            if (i == this.selection) {
                this.game.fillRectColored(16, y - 2, w - 12, lh, 0x5070B0);
            }
            this.game.drawCenteredLabel(rows[i], cx, y, (i == this.selection) ? 3 : 1, 0);
            y += lh;
        }
        // Message 8 takes no soft keys other than confirm and closes by itself, so it alone draws
        // no back and confirm labels in the bottom corners.
        if (this.messageType != 8) {
            this.game.drawLeftLabel("\u8fd4\u56de", 2, this.game.layoutHeight - lh, 1, 0);
            this.game.drawRightLabel("\u786e\u5b9a", this.game.layoutWidth - 2, this.game.layoutHeight - lh, 1, 0);
        }
    }
}
