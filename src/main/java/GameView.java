/*
 * Draws each frame of the game and turns key events into game commands. paint locks the engine and
 * points it at the current Graphics. It then sets the layout width and horizontal offset and runs
 * any opening or closing transition. After that it either lets the engine draw its scene or, while
 * the engine is busy, shows a loading label. Key presses and releases pass through keyAction,
 * which maps a device key to a small command number and forwards it under the same lock, so input
 * cannot change the engine in the middle of a paint. Visibility changes go to the midlet's pause
 * and resume hooks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {
    /**
     * System face, plain style, small size; fontHeight and glyphWidth below are measured from it
     * once, when the class loads.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight;
    public static String sampleGlyph;
    public static int glyphWidth;
    private gmain midlet;
    public GameEngine game;
    public String loadingText;
    public BitmapFont renderer;
    public boolean repaintPending;
    public boolean ready;
    /**
     * Inset of the transition clip in grid cells; it is recomputed each frame, so it carries
     * nothing between frames.
     */
    public int step;
    /**
     * Leftover animation time below one 50-unit tick, carried between frames so fractional time is
     * not lost; both transition phases share it.
     */
    public int accum;
    /**
     * One twentieth of the layout width and height, the unit by which transitions move the clip
     * edges.
     */
    public int cellW;
    public int cellH;

    static {
        fontHeight = font.getHeight();
        sampleGlyph = "\u4e2d";
        glyphWidth = font.stringWidth(sampleGlyph);
    }

    /**
     * Soft key codes checked after the normal mapping; the constructor sets -6 and -7, and every
     * key event replaces them with -11 and -10 before comparing.
     */
    public int softKeyLeft;
    public int softKeyRight;

    public GameView(gmain midlet) {
        loadingText = "\u52a0\u8f7d\u4e2d..";
        softKeyLeft = -6;
        softKeyRight = -7;
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    public final void setGame(GameEngine engine) {
        game = engine;
        repaintPending = false;
    }

    public final void paint(Graphics g) {
        // Everything below runs inside one try; any exception is discarded and that frame is
        // simply skipped.
        try {
            // The bitmap font renderer is built once, on the first paint, from whatever Graphics
            // that call receives.
            if (renderer == null) {
                renderer = new BitmapFont(g);
            }
            if (game == null) {
                return;
            }
            if (game.stopped) {
                return;
            }
            // Painting holds the engine's lock, as keyAction does, so a key event cannot change
            // engine state halfway through a frame.
            synchronized (game) {
                game.graphics = g;
                game.graphics.setFont(font);
                if (renderer == null) {
                    renderer = new BitmapFont(game.graphics);
                }
                ready = true;
                // Scenes 0 and 1 use the full screen width with no offset and leave ready false;
                // later scenes on screens wider than 240 pixels draw into a 240-wide column
                // shifted 40 pixels right.
                if (game.sceneId < 2) {
                    game.layoutWidth = (short)game.screenWidth;
                    game.offsetX = 0;
                    ready = false;
                } else if (game.screenWidth > 240) {
                    game.layoutWidth = 240;
                    game.offsetX = 40;
                }
                if (game.phase > 0) {
                    cellW = game.layoutWidth / 20;
                    cellH = game.layoutHeight / 20;
                    switch (game.phase) {
                        case 1: {
                            // Without an animation step each paint advances the transition by one
                            // tick. Otherwise time is added to accum and converted at 50 units per
                            // tick: accum 30 plus a step of 80 gives 110, which is 2 ticks with 10
                            // left over.
                            if (game.animStep == 0) {
                                game.phaseTime++;
                            } else {
                                accum += game.animStep;
                                int ticks = accum / 50;
                                accum -= ticks * 50;
                                game.phaseTime += ticks;
                            }
                            game.fillRectColored(0, 0, game.layoutWidth, game.layoutHeight, 0);
                            // Phase 1 opens a window: the screen is cleared to black, and the clip
                            // inset step = 19 - phaseTime shrinks. With cellW 12 and phaseTime 15
                            // the clip starts at x 48 with width 240 - 96 = 144. After tick 19 the
                            // phase ends and the clip is reset.
                            if (game.phaseTime > 19) {
                                game.phase = 0;
                                game.resetClip();
                                break;
                            }
                            step = 19 - game.phaseTime;
                            game.setClipRect(cellW * step, cellH * step, game.layoutWidth - cellW * 2 * step, game.layoutHeight - cellH * 2 * step);
                            break;
                        }
                        case 2: {
                            if (game.animStep == 0) {
                                game.phaseTime++;
                            } else {
                                accum += game.animStep;
                                int ticks = accum / 50;
                                accum -= ticks * 50;
                                game.phaseTime += ticks;
                            }
                            // Phase 2 closes the view: black bands phaseTime*20 pixels wide cover
                            // all four edges while the clip inset grows with phaseTime. After tick
                            // 19 the clip is cleared and the phase ends.
                            if (game.phaseTime > 19) {
                                game.phase = 0;
                                game.clearClip();
                                break;
                            }
                            game.resetClip();
                            step = game.phaseTime * 20;
                            game.fillRectColored(0, 0, game.layoutWidth, step, 0);
                            game.fillRectColored(0, game.layoutHeight - step, game.layoutWidth, step, 0);
                            game.fillRectColored(0, 0, step, game.layoutHeight, 0);
                            game.fillRectColored(game.layoutWidth - step, 0, step, game.layoutHeight, 0);
                            game.setClipRect(cellW * game.phaseTime, cellH * game.phaseTime, game.layoutWidth - cellW * 2 * game.phaseTime, game.layoutHeight - cellH * 2 * game.phaseTime);
                            break;
                        }
                    }
                }
                if (!game.busy) {
                    game.renderScene();
                } else if (game.phase == 0) {
                    game.resetClip();
                    step = game.layoutHeight - 50;
                    if (game.titleScene.state == 100) {
                        step = game.centerY(20);
                        game.messageBox.icons.drawFrame(10 + (int)(game.currentTime % 1000L / 200L), game.centerXRaw(20), step);
                    }
                    game.drawPlainLabel(loadingText, game.centerXRaw(20) - 13, step + 30, 3, 5 * (int)(game.currentTime % 500L / 250L));
                }
                repaintPending = false;
            }
        } catch (Exception e) {
        }
    }

    private void keyAction(int type, int keyCode) {
        softKeyLeft = -11;
        softKeyRight = -10;
        System.out.println(new StringBuffer().append("in keyact: type=").append(type).append(" key=").append(keyCode).toString());
        // Game actions UP, LEFT, RIGHT, DOWN and FIRE map to commands 0, 3, 1, 2 and 4; if
        // getGameAction throws, the action stays 0, which maps to nothing.
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        synchronized (game) {
            int func = 1000;
            switch (gameAction) {
                case 1:
                    func = 0;
                    break;
                case 2:
                    func = 3;
                    break;
                case 5:
                    func = 1;
                    break;
                case 6:
                    func = 2;
                    break;
                case 8:
                    func = 4;
                    break;
            }
            // Raw key codes are checked next and override the game-action result, and the soft
            // keys override both; 1000 means no command, and such keys are dropped.
            switch (keyCode) {
                case -4:
                    func = 100;
                    break;
                case -3:
                    func = 50;
                    break;
                case 32:
                    func = 10;
                    break;
                case 99:
                case 109:
                case 98:
                    func = 2;
                    break;
                case 102:
                    func = 3;
                    break;
                case 104:
                    func = 4;
                    break;
                case 107:
                    func = 1;
                    break;
                case 114:
                case 105:
                case 121:
                    func = 0;
                    break;
            }
            if (keyCode == softKeyLeft) func = 5;
            if (keyCode == softKeyRight) func = 6;
            if (func != 1000) {
                game.handleKey(type, func);
            }
        }
    }

    /**
     * Type 1 marks a press and type 2 a release when passed on to the engine.
     */
    public final void keyPressed(int keyCode) {
        keyAction(1, keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyAction(2, keyCode);
    }

    public final void showNotify() {
        midlet.myResumeApp();
    }

    public final void hideNotify() {
        midlet.myPauseApp();
    }
}
