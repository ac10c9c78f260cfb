/*
 * Moves and draws the player figure through a state machine driven once per frame. update first
 * places the figure horizontally and bounces it off the layout edges, then runs the current state;
 * draw renders the frame chosen there plus timed overlays. Height is kept as groundOffset above
 * stage.hudPainter.originY, and y is recomputed from it as originY - groundOffset. States 0 to 3
 * walk, rise, hang and fall, 4 to 7 play the loss sequence, and 9 to 11 run an entry sequence that
 * ends back in walking. start loads the sprite sheet and start image and resets the state before
 * update and draw use them.
 */
import javax.microedition.lcdui.Image;

public final class PlayerSprite {
    public byte variant;
    public final int[] drawOffset = { -0x7c, -0x8d };
    public final int[] palette = { 0xff4a00, 0xff9100, 0xffb5a9, 0xffdba9, 0xffffff };
    /**
     * Walk cycle order of frames inside a facing's block of eight.
     */
    public final byte[] animFrames = { 0, 1, 3, 2 };
    /**
     * Palette indices for the thirteen left and right edge lines of the entry bars, shading their
     * borders.
     */
    public final byte[] leftShades = { 0, 0, 1, 1, 1, 1, 2, 1, 2, 2, 3, 4, 3 };
    public final byte[] rightShades = { 3, 4, 3, 3, 1, 2, 1, 1, 0, 1, 1, 0, 0 };
    /**
     * How much shorter each growing bar line is, largest at the outer edge.
     */
    public final byte[] shadowSteps = { 10, 9, 8, 7, 6, 5, 4, 3, 3, 2, 2, 1, 1 };

    public GameEngine game;
    public StageController stage;
    public SpriteSheet sprites;
    public Image[] images;

    /**
     * Horizontal step sign per facing: facing 0 moves left, facing 1 moves right.
     */
    public final byte[] direction = { -1, 1 };

    public int state;
    public boolean shielded;
    public boolean lifeLost;
    public boolean flashing;
    public boolean invincible;

    public int x;
    public int y;
    /**
     * Highest groundOffset allowed while rising when the stage scrolls or in scene 4; set by
     * computeCameraLine.
     */
    public int cameraLine;
    /**
     * Height of the figure's base above originY; positive is up, negative is below the line.
     */
    public int groundOffset;

    public int frame;
    public int facing;
    public int animIndex;
    /**
     * Counter units per one-pixel sideways move, set by setSpeed.
     */
    public int frameDelay;
    public int level;

    /**
     * Time carried between frames below one move; each state change resets it.
     */
    public int accum;
    public int pendingPower;
    public int stateTimer;

    /**
     * Reference time: a deadline in state 4, the start of the blink in state 9.
     */
    public long waitUntil;
    public long riseUntil;
    public long startTime;
    public long shieldStart;
    public long invincibleStart;

    public PlayerSprite(GameEngine game, StageController stage) {
        this.game = game;
        this.stage = stage;
        if (this.game.smallScreen) {
            variant = 4;
        } else {
            variant = 5;
        }
    }

    private void loadSprites() {
        sprites = new SpriteSheet(game, "rea");
        images = new Image[1];
        game.loadImage("game/start", images, 0);
    }

    public final void release() {
        sprites.release();
        images = null;
        System.gc();
    }

    /**
     * Picks the rise ceiling from hud settings and screen size. Hud value 7 equal to 1 gives half
     * of originY - 60. Size class 2 gives originY - 80 when hud value 2 is 2, else originY - 60. A
     * 240-wide screen gives half of originY, and any other screen gives originY - 90.
     */
    private void computeCameraLine() {
        if (game.hud.getValue(7) == 1) {
            cameraLine = (stage.hudPainter.originY - 60) >> 1;
            return;
        }
        if (game.sizeClass == 2) {
            if (game.hud.getValue(2) == 2) {
                cameraLine = stage.hudPainter.originY - 80;
                return;
            }
            cameraLine = stage.hudPainter.originY - 60;
            return;
        }
        if (game.screenWidth == 240) {
            cameraLine = stage.hudPainter.originY >> 1;
            return;
        }
        cameraLine = stage.hudPainter.originY - 90;
    }

    /**
     * setSpeed uses level, so level must be set before this runs; the figure ends centered, 5
     * pixels up, facing left, in state 9.
     */
    public final void reset() {
        x = game.layoutWidth >> 1;
        groundOffset = 5;
        animIndex = 0;
        invincible = false;
        flashing = false;
        lifeLost = false;
        shielded = false;
        setSpeed(level);
        stateTimer = 0;
        accum = 0;
        facing = 0;
        frame = 0;
        computeCameraLine();
        setState(9);
    }

    /**
     * Returns without loading or resetting anything while a message box blocks input. In a started
     * stage outside scene 3 it shows message 8 when hud value 0 is 0 and value 2 is below 3. Scene
     * 4 skips the entry wait and starts walking at once.
     */
    public final void start(int speedLevel) {
        if (MessageBox.isBlocked()) return;
        level = speedLevel;
        loadSprites();
        reset();

        if (game.sceneId != 3 && stage.stageStarted) {
            if (game.hud.getValue(0) == 0 && game.hud.getValue(2) < 3) {
                game.showMessage(8);
            }
        }

        if (game.sceneId == 4) {
            setState(0);
        }
    }

    private void drawColumn(int x1, int y1, int x2, int y2, int colorIndex) {
        game.graphics.setColor(palette[colorIndex]);
        game.graphics.drawLine(game.offsetX + x1, y1, game.offsetX + x2, y2);
    }

    /**
     * x is shifted 10 left while drawing and restored after, so the 40-pixel band spans the
     * original x - 20 to x + 19: thirteen shaded lines on each side around a 14-pixel white core.
     */
    private void drawBars() {
        x -= 10;
        switch (state) {
            // Columns grow downward as animIndex rises
            case 10: {
                // State 10 grows the bars down from the top by one twentieth of originY per
                // animIndex step; originY 300 and animIndex 5 give h 75, and the outermost left
                // line stops 10 short, at 65.
                int h = (stage.hudPainter.originY / 20) * animIndex;
                for (int i = 0; i < 13; i++) {
                    drawColumn(x - 10 + i, 0, x - 10 + i, h - shadowSteps[i], leftShades[i]);
                    drawColumn(x + 17 + i, 0, x + 17 + i, h - shadowSteps[12 - i], rightShades[i]);
                }
                game.fillRectColored(x + 3, 0, 14, h, 0x00ffffff);
                break;
            }
            // Full-height columns narrow toward the center
            case 11: {
                // State 11 keeps full height and drops one shaded line from each outer edge per
                // step. From step 13 the white core narrows by 2 pixels per step; step 16 leaves
                // width 8, starting 3 pixels further right.
                if (animIndex < 13) {
                    for (int i = 0; i < 13 - animIndex; i++) {
                        drawColumn(x - 10 + i + animIndex, 0, x - 10 + i + animIndex, stage.hudPainter.originY, leftShades[animIndex + i]);
                        drawColumn(x + 29 - i - animIndex, 0, x + 29 - i - animIndex, stage.hudPainter.originY, rightShades[12 - i - animIndex]);
                    }
                    game.fillRectColored(x + 3, 0, 14, stage.hudPainter.originY, 0x00ffffff);
                } else {
                    if ((animIndex - 13) * 2 < 14) {
                        game.fillRectColored(x + 3 + (animIndex - 13), 0, 14 - (animIndex - 13) * 2, stage.hudPainter.originY, 0x00ffffff);
                    }
                }
                break;
            }
        }
        x += 10;
    }

    /**
     * Sprites are placed by drawOffset, so x and y are the figure's anchor rather than the sprite
     * corner; states 9 and 10 draw no body.
     */
    public final void draw() {
        int drawX = x + drawOffset[0];
        int drawY = y + drawOffset[1];

        if (state != 10 && state != 9) {
            if (state < 4) {
                if (shielded) {
                    if (game.currentTime - shieldStart > 5000L) {
                        shielded = false;
                    } else {
                        // The shield overlay cycles frames 24 to 26, one per 200 ms, and expires 5
                        // s after shieldStart.
                        int f = (int)((game.currentTime - shieldStart) / 200L) % 3;
                        sprites.drawFrameOffset(24 + f, drawX, drawY);
                    }
                }

                if (stage.laserOn) {
                    if (game.currentTime - stage.laserStart > 2000L) {
                        stage.laserOn = false;
                    } else {
                        // The laser overlay alternates frames 30 and 31 every 150 ms for 2 s after
                        // stage.laserStart, then clears the stage flag.
                        int f = (int)(30L + (game.currentTime - stage.laserStart) / 150L % 2L);
                        sprites.drawFrameOffset(f, drawX, drawY);
                    }
                }
            }

            if (invincible) {
                if (game.currentTime - invincibleStart > 3000L) {
                    invincible = false;
                } else {
                    // While invincible, the body shows only in the second half of each 400 ms
                    // period, blinking for 3 s; in the frame where invincibility expires, the body
                    // is drawn normally.
                    int blink = (int)((game.currentTime - invincibleStart) % 400L / 200L);
                    if (blink == 1) {
                        sprites.drawFrameOffset(frame, drawX, drawY);
                    }
                }
            }

            if (!invincible) {
                sprites.drawFrameOffset(frame, drawX, drawY);
            }
        }

        int t;
        // Above level 3, walking adds a trail frame for two thirds of each 900 ms cycle: t is 1 or
        // 2, giving frames 20 and 21 facing left and 22 and 23 facing right.
        if (state == 0 && level > 3 && (t = (int)((game.currentTime - startTime) % 900L) / 300) != 0) {
            sprites.drawFrameOffset(19 + facing * 2 + t, drawX, drawY);
        }

        if (state > 9) {
            drawBars();
        }

        if (!game.messageShowing && state == 9) {
            int blink;
            // In the waiting state the start image blinks every 500 ms from waitUntil; the
            // flashing flag makes sound 15 queue once per visible half instead of every frame.
            if ((blink = (int)((game.currentTime - waitUntil) / 500L % 2L)) == 0) {
                flashing = false;
            }
            if (blink == 1) {
                if (!flashing) {
                    flashing = true;
                    game.queueBgm(15, false);
                }
                game.drawImageOffset(images[0], game.centerX(72), game.centerY(31));
            }
        }
    }

    /**
     * A higher level and a smaller size class give a shorter delay and so faster walking: size
     * class 2 and level 1 give 1000 / 13 = 76, size class 0 and level 0 give 1000 / 21 = 47.
     */
    private void setSpeed(int speedLevel) {
        level = speedLevel;
        frameDelay = 1000 / (7 + 7 * (2 - game.sizeClass) + level * 6);
    }

    /**
     * y is refreshed from groundOffset every frame before any state runs. Only states 0 to 3 move
     * sideways, one pixel per frameDelay units of game.counter, keeping the remainder. Reaching 15
     * pixels from either edge clamps x there and reverses facing.
     */
    private void updatePhysics() {
        y = stage.hudPainter.originY - groundOffset;

        if (state < 4) {
            accum += game.counter;
            int moves = accum / frameDelay;
            accum %= frameDelay;
            x += direction[facing] * moves;
        }

        switch (facing) {
            case 0: {
                if (x < 15) {
                    x = 15;
                    facing = 1;
                }
                break;
            }
            case 1: {
                if (x > game.layoutWidth - 15) {
                    x = game.layoutWidth - 15;
                    facing = 0;
                }
                break;
            }
        }
    }

    public final void setState(int newState) {
        // Each change clears stateTimer and accum, so a new state starts its timing from zero.
        stateTimer = 0;
        accum = 0;

        switch (newState) {
            // State 0 records startTime for the trail effect and then falls through to share state
            // 11's setup: base put on its line, animation restarted, frame set to the facing's
            // first.
            case 0:
                if (0 == newState) {
                    startTime = game.currentTime;
                }
            case 11:
                y = stage.hudPainter.originY - groundOffset;
                animIndex = 0;
                frame = facing * 8;
                break;
            case 1:
            case 2:
                animIndex = 0;
                break;
            case 3:
                animIndex = 1;
                break;
            case 4:
                // The loss sequence begins with a 10-pixel hop and a 500 ms hold.
                groundOffset += 10;
                waitUntil = game.currentTime + 500L;
                break;
            case 6:
                game.queueBgm(5, true);
                break;
            // Case 7 never stores 7, because each branch returns first. A positive save byte 6
            // sends the figure straight to waiting state 9; otherwise a message is shown and the
            // state stays as it was. In a started stage, save byte 6 becomes 50 and the game is
            // reloaded, then message 19 shows when flagB is false and temp byte 4 is not 1, else
            // message 0.
            case 7: {
                if (!stage.failed && !stage.finished) {
                    if (stage.getSaveByte(6) > 0) {
                        state = 9;
                        waitUntil = game.currentTime;
                        return;
                    } else if (stage.stageStarted) {
                        stage.setSaveByte(6, 50);
                        game.saveData.loadGame();

                        if (!gmain.flagB && game.saveData.getTempByte(4) != 1) {
                            game.showMessage(19);
                            return;
                        } else {
                            game.showMessage(0);
                            return;
                        }
                    } else if (game.hud.getValue(2) != 4) {
                        game.showMessage(0);
                        return;
                    } else {
                        game.showMessage(1);
                    }
                }
                return;
            }
            case 9:
                waitUntil = game.currentTime;
                break;
            // Entry puts the base at the height of the spawner's target index, and lowers save
            // byte 6 by one when lifeLost is set.
            case 10:
                animIndex = 0;
                groundOffset = stage.hudPainter.originY - stage.enemySpawner.heightAt(stage.enemySpawner.targetIndex);
                if (lifeLost) {
                    stage.setSaveByte(6, stage.getSaveByte(6) - 1);
                }
                break;
        }

        state = newState;
    }

    /**
     * A landing counts only while the base is above originY and hitCheck reports 1; the base then
     * snaps to the target index height and walking resumes. Returns false whenever a message box
     * blocks input.
     */
    private boolean checkHit() {
        if (MessageBox.isBlocked()) return false;
        if (groundOffset > 0 && stage.enemySpawner.hitCheck(x, y) == 1) {
            groundOffset = stage.hudPainter.originY - stage.enemySpawner.heightAt(stage.enemySpawner.targetIndex);
            setState(0);
            return true;
        }
        return false;
    }

    public final void update() {
        updatePhysics();

        switch (state) {
            case 0: {
                // Walking over a gap starts a fall.
                if (stage.enemySpawner.isGapAt(x)) {
                    setState(3);
                    break;
                }

                // The walk frame advances every 200 units of animStep, looping through animFrames
                // inside the facing's block of eight frames.
                stateTimer += game.animStep;
                if (stateTimer > 200) {
                    stateTimer %= 200;
                    if (++animIndex > 3) animIndex = 0;
                }

                frame = facing * 8 + animFrames[animIndex];

                if (stage.finished) {
                    break;
                }

                // Only clearMode 0 applies the score goal: it is 1 when hud value 2 is 2 and value
                // 1 is 1 or 3, and 2 when value 2 is 4. Reaching hud value 6 in score either
                // restarts play at once, when value 4 is 1000, or pauses under message 8 of type
                // value 4. In the pausing case, save byte 8 gains 3 when value 2 is 1.
                int clearMode = 0;
                if (game.hud.getValue(2) == 2 && (game.hud.getValue(1) == 1 || game.hud.getValue(1) == 3)) {
                    clearMode = 1;
                }
                if (game.hud.getValue(2) == 4) {
                    clearMode = 2;
                }

                if (clearMode == 0 && stage.enemySpawner.score >= game.hud.getValue(6)) {
                    if (game.hud.getValue(4) != 1000) {
                        stage.paused = true;
                        game.showMessage(8);
                        game.messageBox.type = (byte)game.hud.getValue(4);
                        if (game.hud.getValue(2) == 1) {
                            stage.setSaveByte(8, stage.getSaveByte(8) + 3);
                        }
                        break;
                    } else {
                        game.beginPlay(true);
                        return;
                    }
                }
                break;
            }
            case 1: {
                // Rising gains pendingPower pixels per 5 + sizeClass counter units.
                int spd = 5 + game.sizeClass;
                accum += game.counter;
                int moves = accum / spd;
                accum %= spd;
                groundOffset += moves * pendingPower;

                // With hud value 5 present the figure stops at cameraLine and the stage scrolls by
                // the overshoot in chunks of at most 10; an excess of 23 calls advanceFrame with
                // 10, 10 and 3.
                if (game.hud.hasValue(5)) {
                    if (groundOffset > cameraLine) {
                        int excess = groundOffset - cameraLine;
                        groundOffset = cameraLine;
                        while (excess > 0) {
                            int s = excess > 10 ? 10 : excess;
                            stage.advanceFrame(s);
                            excess -= 10;
                        }
                    }
                } else {
                    // Without scrolling, scene 4 caps the rise at cameraLine, and other scenes set
                    // the base to originY once y reaches the top of the screen.
                    if (game.sceneId == 4) {
                        if (groundOffset > cameraLine) {
                            groundOffset = cameraLine;
                        }
                        y = stage.hudPainter.originY - groundOffset;
                    } else if (y <= 0) {
                        groundOffset = stage.hudPainter.originY;
                    }
                }

                // Frames 4 and 5 alternate every 200 ms during the rise.
                frame = facing * 8 + 4 + (int)(game.currentTime % 400L / 200L);

                if (stage.bonusActive) {
                    for (int i = 0; i < stage.multiplier; i++) {
                        stage.starField.spawnStar(x, y, 0);
                    }
                }

                // riseUntil is the absolute time passed to startJump; once it has passed, the
                // figure hangs briefly in state 2.
                if (game.currentTime > riseUntil) {
                    setState(2);
                }

                // When hud value 7 is 1, meeting the kill target in hud value 6 restarts play even
                // mid-jump.
                if (!stage.finished && game.hud.getValue(7) == 1 && game.hud.values[6] - stage.enemySpawner.killCount < 1) {
                    game.beginPlay(true);
                    return;
                }
                break;
            }
            case 2: {
                frame = facing * 8 + 6;
                // The hang lasts until more than 50 counter units pass, checking for a landing
                // each frame.
                stateTimer += game.counter;
                if (stateTimer > 50) {
                    setState(3);
                }
                checkHit();
                return;
            }
            case 3: {
                // Falling speeds up. animIndex starts at 1 and grows by 3 every 20 animStep units
                // up to 90, and the counter units per pixel are (100 - animIndex) / 10, from 9
                // down to 1, so the divisor is never zero.
                if (groundOffset > -30) {
                    stateTimer += game.animStep;
                    accum += game.counter;

                    if (stateTimer > 20) {
                        stateTimer %= 20;
                        animIndex += 3;
                        if (animIndex > 90) animIndex = 90;
                    }

                    int moves = accum / ((100 - animIndex) / 10);
                    accum %= ((100 - animIndex) / 10);

                    // Fast falls descend in 3-pixel steps with a landing check after each, so a
                    // platform is not passed over; moves left over from the division by 3 are
                    // dropped.
                    if (moves > 3) {
                        for (int i = 0; i < moves / 3; i++) {
                            groundOffset -= 3;
                            if (checkHit()) break;
                            y = stage.hudPainter.originY - groundOffset;
                        }
                    } else {
                        groundOffset -= moves;
                        checkHit();
                    }
                }

                frame = facing * 8 + 7;

                // Falling 30 pixels below originY counts as falling off the stage.
                if (groundOffset <= -30) {
                    onFall();
                    return;
                }
                break;
            }
            case 4: {
                if (waitUntil < game.currentTime) {
                    setState(5);
                }
                frame = 16 + (int)(game.currentTime % 300L / 150L);
                break;
            }
            case 5: {
                // The figure sinks one pixel per 5 counter units until it is more than 50 pixels
                // below the line.
                accum += game.counter;
                int moves = accum / 5;
                accum %= 5;
                groundOffset -= moves;

                if (groundOffset < -50) {
                    setState(6);
                }

                frame = 16 + (int)(game.currentTime % 300L / 150L);
                break;
            }
            case 6: {
                // The figure then floats up one pixel per 12 units until it is more than 70 pixels
                // above originY, and asks for state 7.
                accum += game.counter;
                int moves = accum / 12;
                accum %= 12;
                groundOffset += moves;

                if (groundOffset > stage.hudPainter.originY + 70) {
                    if (stage.getSaveByte(0) == 1) {
                        game.stopBgm();
                    }
                    setState(7);
                }

                frame = 18 + (int)(game.currentTime % 300L / 150L);
                break;
            }
            case 7: {
                break;
            }
            case 9: {
                // The waiting screen lasts 3 s from waitUntil before the bars start.
                if (game.currentTime - waitUntil > 3000L) {
                    setState(10);
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                // The bars advance only while the game reports idle, one animIndex step per 50
                // counter units. After step 19 the growing bars give way to the narrowing ones
                // with sound 14, and those end in walking with 3 s of invincibility.
                if (game.isIdle()) {
                    accum += game.counter;
                    int moves = accum / 50;
                    accum %= 50;
                    animIndex += moves;

                    if (animIndex > 19) {
                        if (state == 10) {
                            setState(11);
                            game.queueBgm(14, false);
                        } else {
                            setState(0);
                            invincible = true;
                            invincibleStart = game.currentTime;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Ignored unless walking; time is an absolute end for the rise and power is the pixels gained
     * per move.
     */
    public final void startJump(long time, int power) {
        if (state == 0) {
            riseUntil = time;
            pendingPower = power;
            setState(1);
        }
    }

    public final void onEvent(int event) {
        switch (event) {
            case 0: {
                facing = (facing + 1) % 2;
                break;
            }
            case 1: {
                // stock[1] is raised first and lowered only when a placement succeeds, so a
                // success leaves the count as it was.
                stage.itemManager.stock[1]++;

                if (state == 0) {
                    // On the ground, lanes are tried from the figure's own column outward in its
                    // facing direction; the first lane past either end stops the search.
                    for (int i = 0; i < stage.enemySpawner.count; i++) {
                        int lane;
                        if ((lane = (x - stage.enemySpawner.originX) / stage.enemySpawner.cellWidth + direction[facing] * i) < 0 || lane >= stage.enemySpawner.count) {
                            return;
                        }

                        if (stage.enemySpawner.placeOnCurrentRow(lane)) {
                            stage.itemManager.stock[1]--;
                            game.queueBgm(3, false);
                            return;
                        }
                    }
                } else if (state < 4) {
                    // In the air, a platform is tried in the figure's column at the row just below
                    // y.
                    int col = (x - stage.enemySpawner.originX) / stage.enemySpawner.cellWidth;
                    y = stage.hudPainter.originY - groundOffset;
                    if (stage.enemySpawner.placePlatform(stage.enemySpawner.rowAt(y + 2), col)) {
                        stage.itemManager.stock[1]--;
                        game.queueBgm(3, false);
                        return;
                    }
                }
                break;
            }
            case 2: {
                // A shield event while a shield is already active adds to save byte 8 in a started
                // stage, or to stage.shieldCount otherwise.
                if (!shielded) {
                    shielded = true;
                    shieldStart = game.currentTime;
                    game.queueBgm(3, false);
                } else {
                    if (stage.stageStarted) {
                        stage.setSaveByte(8, stage.getSaveByte(8) + 1);
                    } else {
                        stage.shieldCount++;
                    }
                }
                break;
            }
        }
    }

    /**
     * With hud value 36 at 1 the loss sequence plays: from 30 or more below the line it skips the
     * hop and floats away at once, otherwise it hops with sound 4. Otherwise, unless the stage is
     * finished, play pauses under message 8 of type 19.
     */
    public final void onFall() {
        stage.holdPressed = false;
        invincible = false;

        if (game.hud.getValue(36) == 1) {
            lifeLost = false;
            lifeLost = true;

            if (groundOffset <= -30) {
                setState(6);
            } else {
                setState(4);
                game.queueBgm(4, false);
            }
        } else {
            if (!stage.finished) {
                game.showMessage(8);
                game.messageBox.type = 19;
                stage.paused = true;
            }
        }
    }

    /**
     * Only states 0 to 3 can be hit, and never while input is blocked; the body box is 12 pixels
     * wide around x and runs from 23 to 4 pixels above y.
     */
    public final boolean hitTest(int x1, int y1, int x2, int y2) {
        if (MessageBox.isBlocked()) return false;
        if (state > 3) return false;
        y = stage.hudPainter.originY - groundOffset;
        return GameEngine.rectsOverlap(x - 6, y - 23, x + 6, y - 4, x1, y1, x2, y2);
    }
}
