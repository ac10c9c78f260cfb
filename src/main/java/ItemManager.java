/**
 * Keeps up to ten falling pickups in fixed slots, draws them with a four-frame animation and
 * applies an effect when the player's ship touches one. spawn() or spawnRandom() fill the first
 * free slot, centred in a spawner column. scroll() moves every item down, frees those past the HUD
 * top and then runs the pickup test, while update() only draws. Collected items change
 * StageController, EnemySpawner, the scene flash and the HUD animation.
 */
public final class ItemManager {
    public GameEngine game;
    public StageController player;
    public SpriteSheet sprites;
    public int[] stock = new int[3];
    // per item: type + 1 (0 = free slot), x, y
    public int[][] items;
    public int animFrame;
    /**
     * drawItem reads entry 3 + sizeClass as the margin above topOffset within which items become
     * visible.
     */
    public short[] sizes = {147, 111, 71, 11, 6, 6};

    public ItemManager(GameEngine game, StageController player) {
        this.items = new int[10][3];
        this.game = game;
        this.player = player;
        this.initSprites();
    }

    public final void reset() {
        this.clear();
    }

    private void initSprites() {
        this.sprites = new SpriteSheet(this.game, "item");
    }

    /**
     * Only the type field is zeroed, because type 0 marks a slot as free and every reader checks
     * it before using x or y.
     */
    public final void clear() {
        for (int i = 0; i < 10; ++i) {
            this.items[i][0] = 0;
        }

    }

    public final void spawn(int column, int y, int type) {
        // Spawning is off while hud value 10 is 0, and when all ten slots are taken the new item
        // is dropped.
        if (this.game.hud.getValue(10) != 0) {
            for (int i = 0; i < 10; ++i) {
                if (this.items[i][0] == 0) {
                    this.items[i][0] = type + 1;
                    // Centres a 20-pixel item in its cell; cellWidth 30, column 2 and originX 5
                    // give 60 + 5 + 5 = 70.
                    this.items[i][1] = column * this.player.enemySpawner.cellWidth + (this.player.enemySpawner.cellWidth - 20) / 2 + this.player.enemySpawner.originX;
                    if (this.game.sizeClass == 2) {
                        this.items[i][2] = y + 4;
                    } else {
                        this.items[i][2] = y;
                    }

                    return;
                }
            }
        }

    }

    public final void spawnRandom(int column, int y) {
        // The type is the hud.typeCodes entry at the index game.randomBelow(20) returns.
        int index = this.game.randomBelow(20);
        this.spawn(column, y, this.game.hud.typeCodes[index]);
    }

    private void drawItem(int index) {
        if (this.items[index][2] >= this.player.enemySpawner.topOffset - this.sizes[3 + this.game.sizeClass]) {
            // There are four frames per type, so stored code 3 (type 2) with animFrame 1 draws
            // frame 9.
            this.sprites.drawFrameOffset((this.items[index][0] - 1 << 2) + this.animFrame, this.items[index][1], this.items[index][2]);
        }

    }

    private int collectAt(int left, int top, int right, int bottom) {
        for (int i = 0; i < 10; ++i) {
            // Each item's box is 20 by 20 from its x and y, and only the first overlapping item is
            // collected per call.
            if (this.items[i][0] > 0 && GameEngine.rectsOverlap(left, top, right, bottom, this.items[i][1], this.items[i][2], this.items[i][1] + 20, this.items[i][2] + 20)) {
                switch (this.items[i][0] - 1) {
                    case 0:
                        // Type 0 adds 1 to save byte 8, or 2 when gmain.flagH is set or temp byte
                        // 0 of the loaded save is 1, only while the byte is below 99, and it
                        // starts the HUD animation.
                        if (this.player.getSaveByte(8) < 99) {
                            this.game.saveData.loadGame();
                            if (!gmain.flagH && this.game.saveData.getTempByte(0) != 1) {
                                this.player.setSaveByte(8, this.player.getSaveByte(8) + 1);
                            } else {
                                this.player.setSaveByte(8, this.player.getSaveByte(8) + 1 + 1);
                            }

                            this.player.hudPainter.startEffect();
                        }
                        break;
                    case 1:
                        this.player.enemySpawner.setAllKinds(3);
                        this.player.scene.startFlash(2);
                        break;
                    case 2:
                        this.player.scene.startFlash(2);
                        this.player.beginShot();
                        this.player.laserOn = true;
                        this.player.laserStart = this.game.currentTime;
                        break;
                    case 3:
                        this.player.scene.startFlash(1);
                        // HudPainter ends this lock 5000 ms after lockStart.
                        this.player.lockedState = true;
                        this.player.lockStart = this.game.currentTime;
                        break;
                    case 4:
                        this.player.scene.startFlash(1);
                        this.player.startInvincible();
                        break;
                    case 5:
                        // Clears each of the 50 spawner cells of kind 2 and resets its timer.
                        for (int j = 0; j < 50; ++j) {
                            if (this.player.enemySpawner.kinds[j] == 2) {
                                this.player.enemySpawner.kinds[j] = 0;
                                this.player.enemySpawner.timers[j] = 0;
                            }
                        }

                        this.game.queueBgm(16, false);
                        this.player.scene.startFlash(3);
                }

                // Stored code 6 is type 5, which plays its own track 16, so the shared pickup
                // sound 2 is skipped for it.
                if (this.items[i][0] != 6) {
                    this.game.queueBgm(2, false);
                }

                this.items[i][0] = 0;
                return this.items[i][0] - 1;
            }
        }

        // 100 means no item was touched.
        return 100;
    }

    public final void update() {
        // Cycles through 0 to 3, one step per 250 ms.
        this.animFrame = (int) (this.game.currentTime % 1000L / 250L);

        for (int i = 0; i < 10; ++i) {
            if (this.items[i][0] > 0) {
                this.drawItem(i);
            }
        }

    }

    public final void collectNearby() {
        // Pickup is only tested while the ship's state is below 4, using a box 15 pixels either
        // side of x and 30 pixels above y.
        if (this.player.playerShip.state < 4) {
            int collected = this.collectAt(this.player.playerShip.x - 15, this.player.playerShip.y - 30, this.player.playerShip.x + 15, this.player.playerShip.y);
            if (collected != 100 && collected > 2) {
                this.player.scene.startFlash(collected - 2);
            }
        }

    }

    /**
     * Moves items down by distance, frees any below the HUD (hudPainter.originY), then checks
     * collection at the new positions.
     */
    public final void scroll(int distance) {
        for (int i = 0; i < 10; ++i) {
            if (this.items[i][0] > 0) {
                this.items[i][2] += distance;
                if (this.items[i][2] > this.player.hudPainter.originY) {
                    this.items[i][0] = 0;
                }
            }
        }

        this.collectNearby();
    }
}
