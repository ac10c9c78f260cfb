/**
 * Draws the bottom HUD panel each frame from one sprite sheet. The constructor fixes a layout from
 * game.sizeClass and the screen width, and update() paints the panel, a timed bar, status icons
 * and three numbers. Positions come from three tables indexed by sizeClass, so sizeClass must be
 * 0, 1 or 2. State is shared with StageController, whose lock and hold-press timers update() reads
 * and expires, and with ItemManager, which calls startEffect() to start a short animation next to
 * the first number.
 */
public final class HudPainter {

    public GameEngine game;
    public StageController player;
    public SpriteSheet sprites;

    public int baseOffset;
    public int originY;
    public int originX;
    public int limitY;

    /**
     * Per sizeClass: entry 0 is subtracted from baseOffset to give originX, and entry 1 is
     * subtracted from originY to give limitY.
     */
    public final short[][] offsetTable = {{8, 220}, {40, 231}, {64, 231}};

    /**
     * Rows 0 to 2, picked by sizeClass, hold the x offsets of the three numbers; row 3 holds their
     * shared y offset, also picked by sizeClass. For sizeClass 1 the numbers sit at x 98, 125 and
     * 156 and at y originY + 4.
     */
    public final short[][] iconOffsets = {{136, 174, 212}, {98, 125, 156}, {66, 89, 110}, {7, 4, 4}};

    /**
     * Per sizeClass: bar x offset, y offset below originY, full width and height.
     */
    public final short[][] barTable = {{7, 8, 99, 12}, {6, 4, 73, 8}, {6, 4, 48, 8}};

    public int barX;
    public int barY;
    public int barMaxWidth;
    public int barHeight;

    public boolean effectActive;
    public long effectStart;

    public HudPainter(GameEngine game, StageController player) {
        this.game = game;
        this.player = player;
        this.baseOffset = 0;
        this.effectActive = false;
        // A 120-wide layout shifts every HUD element 4 pixels left.
        if (this.game.layoutWidth == 120) {
            this.baseOffset = -4;
        }

        this.originX = this.baseOffset - this.offsetTable[this.game.sizeClass][0];
        this.initLayout();
    }

    private void initLayout() {
        try {
            this.sprites = new SpriteSheet(this.game, "inter");
        } catch (Exception e) {
            (new StringBuffer()).append("e in inter.Load").append(e.toString()).append(e.getMessage()).toString();
            System.out.println(e.getMessage());
        }

        // The panel is anchored to the bottom edge, with its top at the screen height minus the
        // height of frame 0, so the sheet must be loaded first.
        this.originY = this.game.layoutHeight - this.sprites.getFrameHeight(0);
        this.limitY = this.originY - this.offsetTable[this.game.sizeClass][1];
        this.barX = this.baseOffset + this.barTable[this.game.sizeClass][0];
        this.barY = this.originY + this.barTable[this.game.sizeClass][1];
        this.barMaxWidth = this.barTable[this.game.sizeClass][2];
        this.barHeight = this.barTable[this.game.sizeClass][3];
    }

    private void drawEffectFrame(int frame) {
        // Every HUD part is drawn at this one anchor; the offsets stored per frame in the sheet
        // place each part, and drawFrameOffset adds game.offsetX.
        this.sprites.drawFrameOffset(frame, this.originX, this.limitY);
    }

    public final void startEffect() {
        this.effectActive = true;
        this.effectStart = this.game.currentTime;
    }

    public final void update() {
        int value;
        this.drawEffectFrame(0);
        if (this.player.lockedState) {
            // The locked state lasts 5000 ms from lockStart and is cleared here, not where it was
            // set.
            if (this.game.currentTime - this.player.lockStart > 5000L) {
                this.player.lockedState = false;
            } else {
                // Alternates frames 3 and 4 every 300 ms: a time mod 600 below 300 gives 3,
                // otherwise 4.
                value = (int) (3L + this.game.currentTime % 600L / 300L);
                this.drawEffectFrame(value);
            }
        } else if (this.game.hud.getValue(12) == 1) {
            // Hud value 38 is read as per-mille of the bar; for example, 500 with a full width of
            // 99 fills 49 pixels.
            value = this.game.hud.getValue(38) * this.barMaxWidth / 1000;
            // The bar is frame 1 clipped to the filled width, so the clip has to be restored right
            // after drawing.
            this.game.intersectClip(this.barX, this.barY, value, this.barHeight);
            this.drawEffectFrame(1);
            this.game.restoreClip();
        } else {
            this.game.saveData.loadGame();
            // Fill time in ms is 1500, or 130 when gmain.flagE is set or temp byte 1 of the loaded
            // save is 1.
            if (!gmain.flagE && this.game.saveData.getTempByte(1) != 1) {
                this.player.waitFrames = 1500;
            } else {
                this.player.waitFrames = 130;
            }

            if (this.player.holdPressed) {
                // Once the press has run 500 ms past a full bar, the timer restarts and the bar
                // refills from zero.
                if (this.game.currentTime - this.player.pressStartTime > (long) (this.player.waitFrames + 500)) {
                    this.player.pressStartTime = this.game.currentTime;
                }

                // Width grows linearly and is clamped to full; 750 ms of a 1500 ms fill with width
                // 73 gives 36.
                if ((value = (int) ((this.game.currentTime - this.player.pressStartTime) * (long) this.barMaxWidth / (long) this.player.waitFrames)) > this.barMaxWidth) {
                    value = this.barMaxWidth;
                }

                this.game.intersectClip(this.barX, this.barY, value, this.barHeight);
                int frame = 1;
                // Flashes frame 2 for the second half of each 200 ms period while the ship's
                // column is of kind 2 (dark).
                if (this.player.enemySpawner.kindUnder(this.player.playerShip.x) == 2 && this.game.currentTime % 200L > 100L) {
                    frame = 2;
                }

                this.drawEffectFrame(frame);
                this.game.restoreClip();
            }
        }

        if (this.player.getSaveByte(7) == 1) {
            if (this.player.getSaveByte(6) == 1) {
                this.drawEffectFrame(6);
            } else {
                this.drawEffectFrame(5);
            }
        }

        // scoreDisplay spacing is shared, so it is narrowed for the HUD digits here and set to 10
        // and 8 again at the end.
        this.game.scoreDisplay.spacing[0] = 9;
        this.game.scoreDisplay.spacing[1] = 6;
        value = 1;
        if (this.game.sizeClass == 0) {
            value = 0;
        }

        if (this.game.hud.getValue(2) != 4) {
            this.drawEffectFrame(8);
            int count;
            // Before the stage starts the live shieldCount is shown; after that, the value kept in
            // save byte 8.
            if (this.player.stageStarted) {
                count = this.player.getSaveByte(8);
            } else {
                count = this.player.shieldCount;
            }

            this.game.scoreDisplay.drawNumber(value, this.baseOffset + this.iconOffsets[this.game.sizeClass][1], this.originY + this.iconOffsets[3][this.game.sizeClass], count);
            if (this.effectActive) {
                if (this.game.currentTime - this.effectStart > 600L) {
                    this.effectActive = false;
                } else {
                    // Plays from frame 9, advancing one frame per 300 ms, until more than 600 ms
                    // have passed since startEffect.
                    count = (int) (9L + (this.game.currentTime - this.effectStart) / 300L);
                    this.drawEffectFrame(count);
                }
            }
        }

        // 10000 marks "not set yet"
        int remaining = 10000;
        // Mode 2, with hud value 1 equal to 1 or 3, shows the boss's shots left; mode 4 shows the
        // spawner score; any other mode keeps the default.
        switch (this.game.hud.getValue(2)) {
            case 2:
                if (this.game.hud.getValue(1) == 1 || this.game.hud.getValue(1) == 3) {
                    remaining = this.player.boss.shotsLeft;
                    this.drawEffectFrame(7);
                }
                break;
            case 3:
            default:
                break;
            case 4:
                remaining = this.player.enemySpawner.score;
        }

        if (remaining == 10000) {
            // The default is the target hud.values[6] minus the score; a target of 30 with a score
            // of 12 shows 18.
            remaining = this.game.hud.values[6] - this.player.enemySpawner.score;
        }

        // When hud value 7 is 1, the kill count replaces whatever was chosen above.
        if (this.game.hud.getValue(7) == 1) {
            remaining = this.game.hud.values[6] - this.player.enemySpawner.killCount;
        }

        // A target of 30 with a score of 42 gives -12, which is shown as 0.
        if (remaining < 0) {
            remaining = 0;
        }

        this.game.scoreDisplay.drawNumber(value, this.baseOffset + this.iconOffsets[this.game.sizeClass][2], this.originY + this.iconOffsets[3][this.game.sizeClass], remaining);
        this.game.scoreDisplay.drawNumber(value, this.baseOffset + this.iconOffsets[this.game.sizeClass][0], this.originY + this.iconOffsets[3][this.game.sizeClass], this.player.itemManager.stock[1]);
        this.game.scoreDisplay.spacing[0] = 10;
        this.game.scoreDisplay.spacing[1] = 8;
    }
}
