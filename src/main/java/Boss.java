/*
 * Runs one boss fight: it loads the chosen boss's images, lays out its parts, steps a per-type
 * attack state machine, moves up to ten boss bullets and draws it all, then plays an end sequence
 * that flies the boss onto a progress bar. setBoss maps a selection to a type through bossIndexMap
 * and calls initialize, which allocates the per-fight arrays, fills or clears the enemy spawner
 * rows and enters state 0. After that the owner calls update and render each frame, reset to start
 * the end sequence and release to drop the arrays. Most mutable state sits in stateData, shared by
 * all types: [0] type, [1] state (0 to 2 attacking, 10 to 15 ending), [2] facing side, [3]
 * animation step, with [5], [7], [8] and [9] used per type. Types 0 and 2 also run a collectible
 * pickup whose collections count shotsLeft down.
 */
import javax.microedition.lcdui.Image;

public final class Boss {
    public GameEngine canvas;
    public StageController world;
    /**
     * Image slots per boss type; loadImages sizes frames from this, and type 4 loads exactly this
     * many files.
     */
    public final byte[] frameCounts = new byte[] {
        20, 12, 27, 12, 9
    };
    public Image[] frames;
    public byte bossType;
    /**
     * Millisecond deadlines shared across features: [0] serves the pickup, the type 1 frame steps
     * and the end-sequence waits, [2] is when state 0 ends, [3] is the 250 ms step set in
     * initialize, [4] is when the pickup was last collected.
     */
    public long[] timers;
    /**
     * Top-left corner of the pickup, set each time it spawns.
     */
    public short[] pos;
    /**
     * Per-part positions; some rows carry data rather than drawn parts: row 9 holds the two edge x
     * values for type 2, row 5 the type 0 target height, row 1 the type 3 walk limits.
     */
    public short[][] partPos;
    public byte[] partFrames;
    public byte[] stateData;
    /**
     * Carried remainders in updateBullets: [0] for movement steps, [1] for the bullet animation
     * tick.
     */
    public short[] fraction;
    // each entry: {active, direction, x, y, animation frame}
    public int[][] bullets;
    /**
     * Written only by addBulletWithKind; type 3 adds twice this value to its bullet frame.
     */
    public byte[] bulletKinds;
    /**
     * Pickup phase: 0 waits for timers[0], 1 shows it and tests collection; drawPickup also has a
     * blinking look for 2.
     */
    public byte phase;
    /**
     * Starts at hud value 6 in initialize and drops by one per collected pickup; at zero or below
     * the fight calls beginPlay(true).
     */
    public int shotsLeft;
    public byte partCount;
    public byte drawCount;
    /**
     * Rate fed to advanceBossTimer for type 2's horizontal speed; each pickup collected on a type
     * other than 0 raises it by one.
     */
    public int attackRate;
    /**
     * Row patterns handed to the enemy spawner by initialize, picked through the base and count
     * entries of spriteOffsets.
     */
    public final byte[][] frameTable = new byte[][] {
        new byte[] {
            2, 1, 0, 0, 1
        }, new byte[] {
            1, 2, 3, 2, 3
        }, new byte[] {
            1, 2, 1, 2, 0
        }, new byte[] {
            3, 2, 0, 0, 1
        }, new byte[] {
            1, 3, 0, 2, 3
        }, new byte[] {
            2, 1, 0, 1, 2
        }, new byte[] {
            3, 2, 1, 0, 3
        }, new byte[] {
            1, 3, 0, 3, 1
        }, new byte[] {
            1, 0, 0, 0, 0
        }, new byte[] {
            2, 1, 0, 0, 0
        }, new byte[] {
            2, 1, 0, 1, 2
        }, new byte[] {
            3, 2, 2, 0, 3
        }, new byte[] {
            1, 3, 0, 3, 1
        }, new byte[] {
            1, 3, 2, 3, 1
        }, new byte[] {
            2, 1, 3, 2, 3
        }, new byte[] {
            1, 2, 1, 2, 3
        }, new byte[] {
            3, 2, 1, 1, 2
        }, new byte[] {
            1, 3, 1, 2, 3
        }, new byte[] {
            3, 1, 2, 3, 2
        }, new byte[] {
            1, 2, 1, 2, 3
        }, new byte[] {
            2, 1, 3, 2, 1
        }, new byte[] {
            1, 2, 1, 3, 0
        }, new byte[] {
            3, 2, 1, 2, 0
        }, new byte[] {
            3, 1, 2, 3, 2
        }, new byte[] {
            1, 2, 1, 2, 3
        }, new byte[] {
            2, 1, 3, 2, 1
        }
    };
    /**
     * Groups of four indexed by imageSet: [0..7] base rows into frameTable for index 0 and 1,
     * [8..11] how many rows to set, [12..19] base entries into spawnOffsets, [20..27] how many
     * spawn entries to choose from.
     */
    public final byte[] spriteOffsets = new byte[] {
        0, 5, 8, 10, 13, 18, 21, 23, 5, 3,
        2, 3, 0, 7, 12, 17, 22, 31, 36, 39,
        7, 5, 5, 5, 9, 5, 3, 7
    };
    /**
     * Pickup spawn cells as {column, row}; column goes to slotX and row to heightAt.
     */
    public final byte[][] spawnOffsets;
    /**
     * Type 0 table: [0..3] count of height slots per imageSet, [4..7] base height, [8..9] part 3
     * frame idle and attacking, [10..11] chain frame idle and attacking, [12..15] flash x and y
     * offsets for large and small screens.
     */
    public final byte[] frameIds = new byte[] {
        5, 3, 2, 4, 55, 30, 30, 30, 7, 8,
        9, 10, 12, 20, 10, 13
    };
    /**
     * Type 2 table: [0..3] starting row per imageSet, [4..7] part 1 offset from the head for each
     * side, [8..9] part 1 base frame per side, [10..11] bite effect x offset per side.
     */
    public final byte[] layoutOffsets = new byte[] {
        5, 3, 2, 3, 24, 13, 1, 13, 11, 17,
        25, -6
    };
    /**
     * Type 3 x offset of the hand and of its shot, indexed by side.
     */
    public final byte[] handOffsets;
    /**
     * Type 4 bullets per volley for each imageSet; updateType4 fires exactly this many before
     * returning to state 0.
     */
    public final byte[] limits;
    /**
     * Frame shown on part 0 during end state 10, per type.
     */
    public final byte[] deathFrames;
    /**
     * Type 1 shot x offset from the body, indexed by side.
     */
    public final byte[] armOffsets;
    /**
     * Set when a pickup is collected; type 0 clears it after 1200 ms and type 2 after 1800 ms,
     * both measured from timers[4].
     */
    public boolean attacking;
    public int attackCounter;
    /**
     * First column becomes bodyWidth; row 5 replaces type 0's row on small screens.
     */
    public byte[][] bossStats;
    public byte bodyWidth;
    /**
     * Remainder carried by advanceBossTimer and advanceTimerByFrame so slow rates still add up;
     * setState zeroes it.
     */
    public int accumA;
    /**
     * Remainder for tickCounter and for the type 3 reload wait; setState zeroes it.
     */
    public int accumB;
    /**
     * {dx, dy} per movement step for each bullet direction; every entry has a positive dy, so all
     * bullets fall.
     */
    public final byte[][] dirDeltas;
    /**
     * Time units per bullet movement step, per type; update never runs updateBullets for type 2,
     * so its zero is never a divisor.
     */
    public final byte[] intervals;
    public final byte[] bulletFrames;
    /**
     * {width, height} of each type's bullet for edge and hit tests; row 5 is the pickup's box.
     */
    public final byte[][] hitbox;
    /**
     * Highest bullet animation counter value before it wraps to 0.
     */
    public final byte[] animLength;
    /**
     * Frame offset looked up with the animation counter halved; for type 4 counters 0 to 9 map to
     * indexes 0 to 4.
     */
    public final byte[] animCycle;
    /**
     * Type 2 head frame offset indexed by stateData[3], which tickCounter(200, 3) keeps in 0 to 3.
     */
    public final byte[] animSteps;
    /**
     * End-sequence position with 8 fraction bits; vx and vy are added to it each update in state
     * 11.
     */
    public int xFixed;
    public int yFixed;
    public int vx;
    public int vy;
    public int targetX;
    public int targetY;
    /**
     * End-sequence value from 0 to 100: climbs by 10 in state 10 and drains by 10 in state 13 into
     * the progress bar.
     */
    public int charge;
    /**
     * Offset from the progress bar's corner to the flight target, per type; row 5 is used for type
     * 0 on small screens.
     */
    public final short[][] anchors;
    /**
     * How many leading parts drawBossBody draws for each type.
     */
    public final byte[] drawCounts;
    public final byte[] topOffsets;
    /**
     * True for types 1, 3 and 4, which skip the pickup and the body contact test, and whose
     * spawner rows are cleared.
     */
    public final boolean[] noAttackFlags;
    /**
     * Type 0 side part offsets: rows 0 and 1 give x for large and small screens, row 2 gives y for
     * large then small.
     */
    public final byte[][] partOffsets;
    public final byte[] defaultFrames;
    public final byte[] typeOffsets;
    /**
     * Set by type 2 while its head is over a zero cell of enemySpawner.kinds; drawEffects then
     * draws the bite effect 3 px higher.
     */
    public boolean hitFlag;
    public final byte[] order = {3, 0, 1, 2, 4};
    /**
     * Maps a caller's selection to a boss type; selection 3 gives type 0.
     */
    public final byte[] bossIndexMap;

    /**
     * Only fills the constant tables; bossType starts at 50, which bossIndexMap never yields, so
     * the first setBoss always loads images.
     */
    public Boss(GameEngine engine, StageController controller) {
        // Row count for partPos, partFrames and stateData, which initialize allocates.
        partCount = 10;
        spawnOffsets = new byte[][] {
            new byte[] {
                0, 1
            }, new byte[] {
                4, 2
            }, new byte[] {
                0, 3
            }, new byte[] {
                2, 3
            }, new byte[] {
                0, 4
            }, new byte[] {
                1, 5
            }, new byte[] {
                4, 5
            }, new byte[] {
                0, 1
            }, new byte[] {
                1, 3
            }, new byte[] {
                2, 2
            },
            new byte[] {
                4, 1
            }, new byte[] {
                3, 3
            }, new byte[] {
                0, 0
            }, new byte[] {
                0, 2
            }, new byte[] {
                1, 1
            }, new byte[] {
                2, 0
            },
            new byte[] {
                3, 0
            }, new byte[] {
                0, 1
            }, new byte[] {
                1, 3
            }, new byte[] {
                4, 1
            }, new byte[] {
                3, 3
            }, new byte[] {
                4, 1
            }, new byte[] {
                0, 1
            }, new byte[] {
                0, 3
            }, new byte[] {
                0, 5
            },
            new byte[] {
                1, 4
            }, new byte[] {
                2, 1
            }, new byte[] {
                2, 2
            }, new byte[] {
                2, 3
            }, new byte[] {
                3, 2
            }, new byte[] {
                4, 5
            }, new byte[] {
                0, 2
            }, new byte[] {
                1, 1
            }, new byte[] {
                1, 3
            }, new byte[] {
                2, 2
            },
            new byte[] {
                4, 1
            }, new byte[] {
                0, 2
            }, new byte[] {
                2, 1
            }, new byte[] {
                2, 2
            }, new byte[] {
                0, 2
            }, new byte[] {
                1, 1
            }, new byte[] {
                1, 3
            }, new byte[] {
                2, 2
            },
            new byte[] {
                4, 1
            }, new byte[] {
                0, 2
            }, new byte[] {
                1, 1
            }
        };
        handOffsets = new byte[] {
            -5, 35
        };
        limits = new byte[] {
            5, 4, 3, 5
        };
        deathFrames = new byte[] {
            13, 1, 26, 6, 4
        };
        armOffsets = new byte[] {
            -26, 50
        };
        bossStats = new byte[][] {
            new byte[] {
                60, 70
            }, new byte[] {
                50, 40
            }, new byte[] {
                40, 35
            }, new byte[] {
                50, 40
            }, new byte[] {
                50, 40
            }, new byte[] {
                40, 50
            }
        };
        dirDeltas = new byte[][] {
            new byte[] {
                -1, 1
            }, new byte[] {
                1, 1
            }, new byte[] {
                0, 1
            }, new byte[] {
                0, 2
            }, new byte[] {
                -2, 2
            }, new byte[] {
                -1, 2
            }, new byte[] {
                1, 2
            }, new byte[] {
                2, 2
            }
        };
        intervals = new byte[] {
            20, 20, 0, 30, 75
        };
        bulletFrames = new byte[] {
            4, 8, 0, 7, 5
        };
        hitbox = new byte[][] {
            new byte[] {
                19, 17
            }, new byte[] {
                26, 26
            }, new byte[] {
                0, 0
            }, new byte[] {
                20, 20
            }, new byte[] {
                20, 20
            }, new byte[] {
                20, 15
            }
        };
        animLength = new byte[] {
            5, 5, 0, 3, 9
        };
        animCycle = new byte[] {
            0, 1, 2, 2, 1
        };
        animSteps = new byte[] {
            1, 0, 1, 2
        };
        anchors = new short[][] {
            new short[] {
                -1, 0
            }, new short[] {
                0, 4
            }, new short[] {
                7, 10
            }, new short[] {
                5, 10
            }, new short[] {
                0, 13
            }, new short[] {
                5, 12
            }
        };
        drawCounts = new byte[] {
            3, 2, 2, 1, 1
        };
        topOffsets = new byte[] {
            0, 41, 0, 51, 51
        };
        noAttackFlags = new boolean[] {
            false, true, false, true, true
        };
        partOffsets = new byte[][] {
            new byte[] {
                -8, 41
            }, new byte[] {
                -7, 28
            }, new byte[] {
                11, 7
            }
        };
        defaultFrames = new byte[] {
            13, 14, 17
        };
        typeOffsets = new byte[] {
            0, 0, 0, 0, 0
        };
        bossIndexMap = new byte[] {
            1, 2, 3, 0, 4
        };
        canvas = engine;
        world = controller;
        bossType = 50;
    }

    /**
     * Loads game/boss<n>/<k> files, n being the type plus one, into frames; types 0 to 3 fill some
     * slot pairs through loadFlippedImage from one file. For type 0, files 1 to 17 fill slots 0 to
     * 16, then files 15 to 17 fill the pairs (14,17), (15,18), (16,19), reaching slot 19 of the 20
     * sized.
     */
    private void loadImages(int bossIndex) {
        frames = new Image[frameCounts[bossIndex]];
        byte count = frameCounts[bossIndex];
        String s = (new StringBuffer()).append("game/boss").append(bossIndex + 1).append("/").toString();
        switch (bossIndex) {
            case 0:
                for (int index = 0; index < 17; index++)
                    canvas.loadImage((new StringBuffer()).append(s).append(index + 1).toString(), frames, index);

                for (int index = 0; index < 3; index++)
                    canvas.loadFlippedImage(frames, (new StringBuffer()).append(s).append(index + 15).toString(), 14 + index, 17 + index);

                break;

            case 2:
                for (int index = 0; index < 5; index++)
                    canvas.loadImage((new StringBuffer()).append(s).append(index + 1).toString(), frames, index);

                for (int index = 0; index < 3; index++)
                    canvas.loadFlippedImage(frames, (new StringBuffer()).append(s).append(index + 6).toString(), 5 + index, 8 + index);

                for (int index = 0; index < 6; index++)
                    canvas.loadFlippedImage(frames, (new StringBuffer()).append(s).append(index + 12).toString(), 11 + index, 17 + index);

                for (int index = 0; index < 4; index++)
                    canvas.loadImage((new StringBuffer()).append(s).append(index + 24).toString(), frames, 23 + index);

                break;

            case 1:
                for (int index = 0; index < 2; index++)
                    canvas.loadImage((new StringBuffer()).append(s).append(index + 1).toString(), frames, index);

                for (int index = 0; index < 3; index++)
                    canvas.loadFlippedImage(frames, (new StringBuffer()).append(s).append(index + 3).toString(), 2 + index, 5 + index);

                for (int index = 0; index < 4; index++)
                    canvas.loadImage((new StringBuffer()).append(s).append(index + 9).toString(), frames, 8 + index);

                break;

            case 3:
                for (int index = 0; index < 6; index++)
                    canvas.loadImage((new StringBuffer()).append(s).append(index + 7).toString(), frames, 6 + index);

                for (int index = 0; index < 3; index++)
                    canvas.loadFlippedImage(frames, (new StringBuffer()).append(s).append(index + 1).toString(), index, 3 + index);

                break;

            case 4:
                for (int index = 0; index < count; index++)
                    canvas.loadImage((new StringBuffer()).append(s).append(index + 1).toString(), frames, index);

                break;
        }
    }

    private void drawPart(int frameIndex, int x, int y) {
        canvas.drawImage(frames[frameIndex], x, y);
    }

    /**
     * Drops the per-fight arrays; because stateData becomes null, the next setBoss reloads images
     * even for the same type.
     */
    public final void release() {
        // Puts spawnDelay back to 30 on sizeClass 2, undoing the 40 that initialize sets for types
        // with a pickup.
        if (canvas.sizeClass == 2)
            world.enemySpawner.spawnDelay = 30;
        timers = null;
        pos = null;
        partPos = null;
        partFrames = null;
        stateData = null;
        fraction = null;
        bullets = null;
        bulletKinds = null;
        frames = null;
        System.gc();
    }

    /**
     * Frame 1 is the default; phase 1 cycles frames 1, 2, 3 every 150 ms, so currentTime % 450 =
     * 320 gives 1 + 2 = frame 3, while phase 2 blinks between 0 and 1 every 150 ms.
     */
    private void drawPickup() {
        int j = 1;
        int k = 0;
        // States above 3 belong to the end sequence, where no pickup is drawn.
        if (stateData[1] > 3)
            return;
        switch (phase) {
            case 1:
                j = 1 + (int) ((canvas.currentTime % 450L) / 150L);
                break;

            case 2:
                if (canvas.currentTime % 300L > 150L)
                    j = 0;
                else
                    j = 1;
                break;
        }
        // Type 2 draws frame 1 4 px further right.
        if (stateData[0] == 2 && j == 1)
            k = 4;
        if (phase > 0)
            drawPart(j, pos[0] + k, pos[1]);
    }

    /**
     * updateBoss leaves state 0 once currentTime passes timers[2], so the first move comes 1500 ms
     * later.
     */
    private void scheduleAttack() {
        timers[2] = canvas.currentTime + 1500L;
    }

    /**
     * Returns the pickup to waiting; it next appears after 1500 ms plus a multiple of 256 ms, e.g.
     * a roll of 3 gives 1500 + 768 = 2268 ms.
     */
    private void resetTimer() {
        phase = 0;
        timers[0] = canvas.currentTime + 1500L + (canvas.randomBelow(5) << 8);
    }

    /**
     * Pickup cycle for types 0 and 2: wait, spawn at a random cell, then collect by player contact
     * or, for type 2, time out after 5000 ms.
     */
    private void updatePickup() {
        if (stateData[1] > 3)
            return;
        switch (phase) {
            case 0:
                // Spawns only while the player's state is below 4 and the wait has run out.
                if (world.playerShip.state < 4 && timers[0] < canvas.currentTime) {
                    phase = 1;
                    timers[0] = canvas.currentTime + 5000L;
                    int index = 0;
                    if (stateData[0] > 0)
                        index = 1;
                    // Picks a spawn entry: index 1 for type 2 selects the second group; for
                    // imageSet 1 the count is spriteOffsets[25] = 5 and the base spriteOffsets[17]
                    // = 31, so a roll of 2 gives entry 33.
                    int k = canvas.randomBelow(spriteOffsets[20 + index * 4 + canvas.imageSet]);
                    int l = spriteOffsets[12 + index * 4 + canvas.imageSet] + k;
                    // Centres the 20 px-wide pickup in its cell with (cellWidth - 20) >> 1 and
                    // sets it 17 px above the cell height.
                    pos[0] = (short) (world.enemySpawner.slotX(spawnOffsets[l][0]) + (world.enemySpawner.cellWidth - hitbox[5][0] >> 1));
                    pos[1] = (short) (world.enemySpawner.heightAt(spawnOffsets[l][1]) - 17);
                    if (stateData[0] == 2) {
                        pos[0] -= 2;
                        pos[1] -= 3;
                    }
                    break;
                }
                break;

            case 1:
                // Contact uses hitbox row 5 as the pickup's size; collection starts the attacking
                // effect timed from timers[4] and plays a sound per type.
                if (world.playerShip.hitTest(pos[0], pos[1], pos[0] + hitbox[5][0], pos[1] + hitbox[5][1])) {
                    phase = 2;
                    attacking = true;
                    timers[4] = canvas.currentTime;
                    if (stateData[0] == 0) {
                        canvas.queueBgm(12, false);
                    } else {
                        attackRate++;
                        canvas.queueBgm(11, false);
                    }
                    resetTimer();
                    // When the count reaches zero the fight hands back with beginPlay(true).
                    if (--shotsLeft <= 0)
                        canvas.beginPlay(true);
                }
                // Only types other than 0 time out: after 5000 ms the pickup vanishes and a new
                // wait begins.
                if (stateData[0] > 0 && timers[0] < canvas.currentTime) {
                    resetTimer();
                    phase = 0;
                }
                break;

            case 2:
                if (timers[0] < canvas.currentTime)
                    resetTimer();
                break;
        }
    }

    /**
     * Marks all ten slots free by zeroing the active flag; the other fields are overwritten when a
     * slot is reused.
     */
    private void clearBullets() {
        for (int index = 0; index < 10; index++)
            bullets[index][0] = 0;

    }

    /**
     * Takes the first free slot, resets its animation counter and plays sound 13; returns the
     * slot, or 100 with no sound when all ten are in use.
     */
    private int addBullet(int x, int y, int direction) {
        for (int slot = 0; slot < 10; slot++) {
            if (bullets[slot][0] == 0) {
                bullets[slot][0] = 1;
                bullets[slot][1] = direction;
                bullets[slot][2] = x;
                bullets[slot][3] = y;
                bullets[slot][4] = 0;
                canvas.queueBgm(13, false);
                return slot;
            }
        }

        return 100;
    }

    /**
     * Records the kind only if a slot was found, so a full table drops the shot.
     */
    private void addBulletWithKind(int x, int y, int direction, byte kind) {
        int slot;
        if ((slot = addBullet(x, y, direction)) != 100)
            bulletKinds[slot] = kind;
    }

    /**
     * Returns true and frees the slot when the bullet has left the play area; type 1 in scene 3
     * bounces off the side walls instead.
     */
    private boolean updateBullet(int i) {
        boolean flag = false;
        if (canvas.sceneId == 3 && stateData[0] == 1) {
            if (bullets[i][2] < 0)
                flag = true;
            if (bullets[i][2] > canvas.layoutWidth - hitbox[stateData[0]][0])
                flag = true;
            if (flag) {
                // Toggling between 0 and 1 swaps dirDeltas (-1,1) and (1,1), reversing the
                // horizontal drift.
                bullets[i][1] = (bullets[i][1] + 1) % 2;
                flag = false;
            }
        } else {
            // Other types are removed once fully past either side; type 1 outside scene 3 is never
            // removed sideways.
            if (bullets[i][2] < -hitbox[stateData[0]][0] && stateData[0] != 1)
                flag = true;
            if (bullets[i][2] > canvas.layoutWidth && stateData[0] != 1)
                flag = true;
        }
        // Dropping below the HUD's originY removes a bullet in every case.
        if (bullets[i][3] > world.hudPainter.originY)
            flag = true;
        if (flag)
            bullets[i][0] = 0;
        return flag;
    }

    /**
     * Shifts active bullets down by i pixels while hud value 7 is zero, keeping them in step with
     * a vertical scroll.
     */
    public final void moveBullets(int i) {
        for (int j = 0; j < 10; j++) {
            if (bullets[j][0] == 1 && canvas.hud.getValue(7) == 0)
                bullets[j][3] += i;
        }

    }

    /**
     * Moves bullets by whole steps of the type's interval and keeps the remainder; with interval
     * 20 and counter 35 the first call moves 1 step leaving 15, the next gets 50, moves 2 and
     * leaves 10. Returns true only when a bullet hits a player who is neither shielded nor
     * invincible.
     */
    private boolean updateBullets() {
        if (MessageBox.isBlocked())
            return false;
        fraction[0] += canvas.counter;
        int i = fraction[0] / intervals[stateData[0]];
        fraction[0] = (short) (fraction[0] % intervals[stateData[0]]);
        boolean flag = false;
        fraction[1] += canvas.counter;
        // The animation advances one frame per 60 accumulated units, keeping the remainder.
        if (fraction[1] > 60) {
            flag = true;
            fraction[1] = (short) (fraction[1] % 60);
        }
        for (int j = 0; j < 10; j++) {
            if (bullets[j][0] == 1) {
                if (flag && ++bullets[j][4] > animLength[stateData[0]])
                    bullets[j][4] = 0;
                for (int k = 0; k < 2; k++)
                    bullets[j][2 + k] += dirDeltas[bullets[j][1]][k] * i;

                if (updateBullet(j))
                    bullets[j][0] = 0;
            }
            // Tested after the move; the bullet is used up even on a shielded player, and the
            // early return leaves later slots unmoved this update.
            if (bullets[j][0] == 1 && world.playerShip.state < 4 && world.playerShip.hitTest(bullets[j][2], bullets[j][3], bullets[j][2] + hitbox[stateData[0]][0], bullets[j][3] + hitbox[stateData[0]][1])) {
                bullets[j][0] = 0;
                if (world.playerShip.shielded || world.playerShip.invincible)
                    return false;
                return true;
            }
        }

        return false;
    }

    /**
     * Frame is the type's base plus animCycle of the halved counter; type 3 adds twice its kind,
     * so kind 1 with counter 2 gives 7 + 2 + 1 = 10.
     */
    private void drawBullets() {
        for (int i = 0; i < 10; i++) {
            if (bullets[i][0] == 1) {
                int j;
                if (stateData[0] == 3)
                    j = bulletFrames[stateData[0]] + (bulletKinds[i] << 1) + animCycle[bullets[i][4] >> 1];
                else
                    j = bulletFrames[stateData[0]] + animCycle[bullets[i][4] >> 1];
                drawPart(j, bullets[i][2], bullets[i][3]);
            }
        }

    }

    /**
     * Type 1's second part sits 1 px right of and 33 px below part 0, both at setup and while
     * flying in state 11.
     */
    private void layoutPartsA() {
        partPos[1][0] = (short) (partPos[0][0] + 1);
        partPos[1][1] = (short) (partPos[0][1] + 33);
    }

    /**
     * Places type 2's part 1 from the head with the side's offset pair; side 0 adds (24, 13), side
     * 1 adds (1, 13).
     */
    private void layoutParts() {
        for (int i = 0; i < 2; i++)
            partPos[1][i] = (short) (partPos[0][i] + layoutOffsets[4 + stateData[2] * 2 + i]);

    }

    /**
     * Builds a fresh fight for the current bossType; setBoss calls it every time, and it ends in
     * setState(0).
     */
    private void initialize() {
        timers = new long[5];
        timers[3] = 250L;
        pos = new short[2];
        partPos = new short[partCount][2];
        partFrames = new byte[partCount];
        stateData = new byte[partCount];
        fraction = new short[2];
        bullets = new int[10][5];
        bulletKinds = new byte[10];
        stateData[0] = bossType;
        clearBullets();
        fraction[0] = fraction[1] = 0;
        accumA = accumB = 0;
        // Pickup collections needed before the fight ends come from hud value 6.
        shotsLeft = canvas.hud.getValue(6);
        if (!noAttackFlags[stateData[0]]) {
            int index = 0;
            if (stateData[0] > 0)
                index = 1;
            byte row;
            // Rows 1 to count take frameTable entries in reverse; for type 0 on imageSet 0, count
            // 5 and base 0 give rows 1 to 5 entries 4, 3, 2, 1, 0.
            for (row = 0; row < spriteOffsets[8 + canvas.imageSet]; row++)
                world.enemySpawner.setRow(row + 1, frameTable[spriteOffsets[index * 4 + canvas.imageSet] + spriteOffsets[8 + canvas.imageSet] - 1 - row]);

            // The loop left row equal to the count, so the pre-increment clears rows count+1 to 9.
            for (; ++row < 10; world.enemySpawner.clearRow(row));
            phase = 0;
            resetTimer();
            attacking = false;
            if (canvas.sizeClass == 2)
                world.enemySpawner.spawnDelay = 40;
        } else {
            world.enemySpawner.clearAll();
        }
        bodyWidth = bossStats[stateData[0]][0];
        drawCount = drawCounts[stateData[0]];
        switch (stateData[0]) {
            // Row 9 holds type 2's two edges: [0] = layoutWidth where side 0 starts, [1] = -40
            // where side 1 starts.
            case 2:
                partPos[9][1] = -40;
                partPos[9][0] = canvas.layoutWidth;
                partPos[0][0] = partPos[9][0];
                stateData[4] = 0;
                partFrames[0] = 5;
                partFrames[1] = 11;
                // Type 2 speed from tick, raised on smaller size classes: tick 10 gives 8, then 16
                // for sizeClass 0, 12 for 1 and 8 for 2.
                attackRate = (canvas.tick * 80) / 100;
                attackRate += (attackRate * (50 * (2 - canvas.sizeClass))) / 100;
                break;

            case 0:
                // Parts 0 to 2 take frames 13, 14 and 17; parts 3 and 4 start at heights 0 and
                // -13.
                for (byte i = 0; i < 3; i++) {
                    partFrames[i] = defaultFrames[typeOffsets[stateData[0]] + i];
                    if (i != 2)
                        partPos[3 + i][1] = (short) (i * -13);
                }

                // Small screens use the narrower body from bossStats row 5 at y 35, moved to the
                // right edge less 5 px on sizeClass 2.
                if (canvas.smallScreen) {
                    bodyWidth = bossStats[5][0];
                    partPos[0][0] = canvas.centerX(bodyWidth);
                    partPos[0][1] = 35;
                    if (canvas.sizeClass == 2)
                        partPos[0][0] = (short) (canvas.layoutWidth - bodyWidth - 5);
                    for (byte i = 0; i < 2; i++) {
                        partPos[3 + i][0] = (short) (partPos[0][0] + 12 + i * 5);
                        partPos[1 + i][0] = (short) (partPos[0][0] + partOffsets[1][i]);
                        partPos[1 + i][1] = (short) (partPos[0][1] + partOffsets[2][1]);
                    }

                } else {
                    partPos[0][1] = 55;
                    partPos[0][0] = canvas.centerX(bodyWidth);
                    for (byte i = 0; i < 2; i++) {
                        partPos[3 + i][0] = canvas.centerX(24 - i * 14);
                        partPos[1 + i][0] = (short) (partPos[0][0] + partOffsets[0][i]);
                        partPos[1 + i][1] = (short) (partPos[0][1] + partOffsets[2][0]);
                    }

                }
                // Holds the last height slot so state 1 never picks the same one twice in a row.
                stateData[9] = 0;
                break;

            case 1:
                // The body is centred as if 50 px wide and starts at the top; parts 2 and 3 are
                // drawn separately by render.
                partPos[0][0] = canvas.centerX(50);
                if (canvas.sizeClass == 2)
                    partPos[0][0] += 10;
                partPos[0][1] = 0;
                layoutPartsA();
                for (byte i = 0; i < 2; i++) {
                    if (canvas.sizeClass == 2)
                        partPos[2 + i][0] = -15;
                    else
                        partPos[2 + i][0] = 0;
                    partPos[2 + i][1] = (short) (i * 33);
                }

                partFrames[0] = 2;
                partFrames[3] = partFrames[1] = 11;
                partFrames[2] = 0;
                break;

            // stateData[9] is the shot kind; partPos[1] holds the walk limits x = 0 and x =
            // layoutWidth - 50.
            case 3:
                stateData[9] = (byte) canvas.randomBelow(2);
                stateData[3] = stateData[2] = 0;
                fraction[0] = fraction[1] = 0;
                partPos[0][0] = canvas.centerX(50);
                partPos[0][1] = 0;
                partFrames[0] = 0;
                partPos[1][0] = 0;
                partPos[1][1] = (short) (canvas.layoutWidth - 50);
                break;

            case 4:
                partFrames[0] = 0;
                partPos[0][0] = canvas.centerX(50);
                partPos[0][1] = 0;
                break;
        }
        // Types 3 and 4 draw a strip of 50 px tiles; the count rounds up, so layoutWidth 176 gives
        // 3 remainder 26, hence 4 tiles.
        if (stateData[0] > 2) {
            stateData[8] = (byte) (canvas.layoutWidth / 50);
            if (canvas.layoutWidth % 50 > 0)
                stateData[8]++;
        }
        world.enemySpawner.topOffset = topOffsets[bossType];
        setState(0);
    }

    /**
     * Reloads images only when the type changes or after release; the rest of the fight state is
     * rebuilt by initialize on every call.
     */
    public final void setBoss(int bossSelect) {
        byte type = bossIndexMap[bossSelect];
        if (bossType != type || stateData == null) {
            bossType = type;
            loadImages(bossType);
            canvas.saveData.loadGame();
            // Shows message 22 when type 2 is chosen, temp byte 5 of the save is zero and
            // gmain.flagD is false.
            if (canvas.saveData.getTempByte(5) == 0 && type == 2 && !gmain.flagD) {
                System.out.println("这里");
                canvas.showMessage(22);
            }
        }
        initialize();
    }

    /**
     * Draws parts 0 to drawCount-1 with their current frames.
     */
    private void drawBossBody() {
        if (MessageBox.isBlocked())
            return;
        for (int i = 0; i < drawCount; i++)
            drawPart(partFrames[i], partPos[i][0], partPos[i][1]);

    }

    /**
     * Only type 0 has extra parts: a chain of 21 px links rising from the body, clipped to start
     * 10 or 15 px below part 3, then part 3 and its flash.
     */
    private void drawParts() {
        switch (stateData[0]) {
            case 0:
                int i;
                if (canvas.smallScreen)
                    i = 10;
                else
                    i = 15;
                canvas.intersectClip(0, partPos[3][1] + i, canvas.layoutWidth, canvas.layoutHeight);
                // Links cover the height above y 13 rounded up, plus one; a body at y 55 gives 42
                // / 21 = 2 with no remainder, so 3 links.
                int k = (partPos[0][1] - 13) / 21;
                if ((partPos[0][1] - 13) % 21 > 0)
                    k++;
                k++;
                int l = 0;
                // Uses the attacking frames for 1200 ms after a pickup, then clears the flag.
                if (attacking)
                    if (canvas.currentTime - timers[4] > 1200L)
                        attacking = false;
                    else
                        l = 1;
                for (int link = 0; link < k; link++)
                    drawPart(frameIds[10 + l], partPos[4][0], partPos[0][1] + partPos[4][1] - 21 * link);

                canvas.restoreClip();
                drawPart(frameIds[8 + l], partPos[3][0], partPos[3][1]);
                // The flash shows frames 11 and 12 for the first two of every three 200 ms steps
                // and skips the third.
                if (attacking && (canvas.currentTime - timers[4]) / 200L % 3L < 2L) {
                    int side;
                    if (canvas.smallScreen)
                        side = 0;
                    else
                        side = 1;
                    drawPart(11 + (int) ((canvas.currentTime - timers[4]) / 200L % 3L), partPos[3][0] - frameIds[12 + side], partPos[3][1] - frameIds[14 + side]);
                }
                break;
        }
    }

    /**
     * Type 2 shows a three-frame bite effect for 1800 ms after a pickup; type 3 draws its hand
     * while in states 0 and 1; types 3 and 4 add the tile strip at y 40.
     */
    private void drawEffects() {
        switch (stateData[0]) {
            case 2:
                if (attacking) {
                    int i = 3;
                    if (hitFlag)
                        i = 0;
                    int j = (int) ((canvas.currentTime - timers[4]) / 200L) % 3;
                    if (canvas.currentTime - timers[4] > 1800L)
                        attacking = false;
                    else
                        drawPart(23 + j, partPos[0][0] + layoutOffsets[10 + stateData[2]], partPos[0][1] + i);
                }
                break;

            case 3:
                if (stateData[1] < 2)
                    drawPart(7 + stateData[9] * 2, partPos[0][0] + handOffsets[stateData[2]], partPos[0][1]);
                break;
        }
        if (stateData[0] > 2) {
            int k = 11;
            if (stateData[0] == 4)
                k = 8;
            for (int l = 0; l < stateData[8]; l++)
                drawPart(k, l * 50, 40);

        }
    }

    /**
     * States above 9 draw the end sequence; otherwise draws pickup, chain, body, effects and
     * bullets, the last clipped above the HUD's originY.
     */
    public final void render() {
        if (MessageBox.isBlocked())
            return;
        if (stateData[0] == 1) {
            // Type 1 draws its parts 2 and 3 first, before the rest.
            for (int i = 0; i < 2; i++)
                drawPart(partFrames[2 + i], partPos[2 + i][0], partPos[2 + i][1]);

        }
        // States 13 and 14 draw the body before restoreClip and states 10 to 12 after it, so it
        // appears once either way; state 15 draws only effects.
        if (stateData[1] > 9) {
            drawEffects();
            if (stateData[1] < 15) {
                drawHealth();
                if (stateData[1] > 12)
                    drawBossBody();
                canvas.restoreClip();
                if (stateData[1] < 13) {
                    drawBossBody();
                }
            }
            // Icon is 0 or 1 alternating per 300 ms for the first 1200 ms, then 2; 700 ms gives j
            // 2, icon 0.
            if (stateData[1] == 14) {
                int j;
                int l;
                if ((j = (int) ((canvas.currentTime - timers[0]) / 300L)) < 4)
                    l = j % 2;
                else
                    l = 2;
                world.progressBar.drawIcon(l);
            }
        } else {
            if (!noAttackFlags[stateData[0]])
                drawPickup();
            drawParts();
            drawBossBody();
            drawEffects();
            canvas.intersectClip(0, 0, canvas.layoutWidth, world.hudPainter.originY);
            drawBullets();
            canvas.restoreClip();
        }
    }

    /**
     * Adds attackRate and returns whole multiples of i, keeping the rest: with rate 16 and i 10
     * the steps go 1, 2, 1, ... averaging 1.6.
     */
    private int advanceBossTimer(int i) {
        accumA += attackRate;
        int j = accumA / i;
        accumA %= i;
        return j;
    }

    /**
     * Same stepping as advanceBossTimer but driven by animStep; animStep 45 with i 20 returns 2
     * and keeps 5.
     */
    private int advanceTimerByFrame(int i) {
        accumA += canvas.animStep;
        int j = accumA / i;
        accumA %= i;
        return j;
    }

    /**
     * Each time accumB passes i, advances stateData[3], wrapping to 0 above j, and returns true;
     * otherwise returns false.
     */
    private boolean tickCounter(int i, int j) {
        accumB += canvas.animStep;
        if (accumB > i) {
            accumB %= i;
            if (++stateData[3] > j)
                stateData[3] = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts type 2's head 35 px above the given row's height and moves part 1 after it.
     */
    private void updateHead(int i) {
        if (MessageBox.isBlocked())
            return;
        partPos[0][1] = (short) (world.enemySpawner.heightAt(i) - 35);
        layoutParts();
    }

    /**
     * Enters a state and runs its entry actions; while a message box blocks, nothing changes and
     * the caller stays in its old state.
     */
    private void setState(int i) {
        if (MessageBox.isBlocked())
            return;
        stateData[1] = (byte) i;
        // Every state starts with empty remainders, so step timing restarts cleanly.
        accumA = accumB = 0;
        if (i < 10) {
            switch (stateData[0]) {
                case 0:
                    switch (stateData[1]) {
                        default:
                            break;

                        case 0:
                            // Type 0 waits 500 ms plus a multiple of 128 ms before moving.
                            timers[2] = canvas.currentTime + 500L + (canvas.randomBelow(4) << 7);
                            for (int j = 0; j < 2; j++)
                                partFrames[1 + j] = defaultFrames[typeOffsets[stateData[0]] + 1 + j];

                            break;

                        case 1:
                            // Re-rolls until the slot differs from the last one, so at least two
                            // slots must exist; frameIds gives 5, 3, 2 and 4 for imageSet 0 to 3.
                            byte slot;
                            while ((slot = (byte) canvas.randomBelow(frameIds[canvas.imageSet])) == stateData[9]) ;
                            // Target height is the base plus 30 px per slot.
                            partPos[5][1] = (short) (frameIds[4 + canvas.imageSet] + slot * 30);
                            stateData[9] = slot;
                            break;

                        case 2:
                            timers[2] = canvas.currentTime + 300L;
                            break;
                    }
                    break;

                case 1:
                    switch (stateData[1]) {
                        default:
                            break;

                        case 0:
                            // Type 1 waits 1500 ms plus a multiple of 256 ms and picks the side
                            // for its next shot.
                            timers[2] = canvas.currentTime + 1500L + (canvas.randomBelow(5) << 8);
                            stateData[2] = (byte) canvas.randomBelow(2);
                            break;

                        case 1:
                            // Wind-up starts on the side's base frame, 2 or 5, and steps every
                            // timers[3] ms.
                            partFrames[0] = (byte) (2 + stateData[2] * 3);
                            stateData[3] = 0;
                            timers[0] = canvas.currentTime + timers[3];
                            break;

                        case 2:
                            // Shot leaves the arm at y 10 and drifts toward the chosen side.
                            addBullet(partPos[0][0] + armOffsets[stateData[2]], 10, stateData[2]);
                            partFrames[0] = (byte) (2 + stateData[2] * 3 + 2);
                            timers[0] = canvas.currentTime + 500L;
                            break;
                    }
                    break;

                case 2:
                    switch (stateData[1]) {
                        default:
                            break;

                        case 0:
                            // The head is placed from the previous row before stateData[5] is
                            // reset to this imageSet's starting row.
                            scheduleAttack();
                            stateData[3] = 0;
                            stateData[2] = (byte) canvas.randomBelow(2);
                            partPos[0][0] = partPos[9][stateData[2]];
                            updateHead(stateData[5]);
                            stateData[5] = layoutOffsets[canvas.imageSet];
                            break;

                        case 1:
                            // Each pass starts at the side's edge on the row stateData[5] now
                            // points to.
                            partPos[0][0] = partPos[9][stateData[2]];
                            updateHead(stateData[5]);
                            break;

                        case 2:
                            partFrames[0] = 0;
                            break;
                    }
                    break;

                case 3:
                    switch (stateData[1]) {
                        default:
                            break;

                        case 0:
                            scheduleAttack();
                            break;

                        case 1:
                            // Walk length in movement steps, (20 + r) * 2. updateType3 counts it
                            // down and fires when it goes negative.
                            attackCounter = (20 + canvas.randomBelow(50)) << 1;
                            break;

                        case 2:
                            // Shot direction 2 or 3 follows the kind, giving straight falls 1 or 2
                            // px per step.
                            addBulletWithKind(partPos[0][0] + handOffsets[stateData[2]], partPos[0][1] + 20, 2 + stateData[9], stateData[9]);
                            stateData[3] = 0;
                            break;
                    }
                    break;

                case 4:
                    // Type 4 resets its volley counter on every state.
                    if (stateData[1] == 0) {
                        scheduleAttack();
                        partFrames[0] = 0;
                    }
                    stateData[3] = 0;
                    break;
            }
        } else {
            // End states: 12 waits 1000 ms from entry and 14 times its icon from timers[0].
            switch (i) {
                case 12:
                    timers[0] = canvas.currentTime + 1000L;
                    break;

                case 10:
                default:
                    break;

                case 14:
                    timers[0] = canvas.currentTime;
                    break;
            }
        }
    }

    /**
     * Type 0: state 1 slides the body to the chosen height, state 2 winds up one side's arm and
     * fires.
     */
    private void updateType0() {
        switch (stateData[1]) {
            case 2:
                if (canvas.currentTime > timers[2]) {
                    // Each timers[3] ms the arm frame advances; side 0 steps 14, 15, 16, and the
                    // step past 16 resets to 14, fires and returns to state 0.
                    if (++partFrames[1 + stateData[7]] > 16 + stateData[7] * 3) {
                        partFrames[1 + stateData[7]] = (byte) (14 + stateData[7] * 3);
                        setState(0);
                        int index;
                        int k;
                        if (canvas.smallScreen) {
                            // Shot start from the body: small screens -19 or 40 px across and 37
                            // down, large screens -20 or 61 across and 50 down.
                            index = -19 + stateData[7] * 59;
                            k = 37;
                        } else {
                            index = -20 + stateData[7] * 81;
                            k = 50;
                        }
                        addBullet(partPos[0][0] + index, partPos[0][1] + k, stateData[7]);
                    } else {
                        timers[2] = canvas.currentTime + timers[3];
                    }
                }
                break;

            case 1:
                // Parts 0 to 2 move together toward partPos[5][1], one pixel per 20 animStep
                // units.
                int i = advanceTimerByFrame(20);
                if (partPos[0][1] < partPos[5][1]) {
                    for (int j = 0; j < 3; j++)
                        partPos[j][1] += (short) i;

                } else {
                    for (int k = 0; k < 3; k++)
                        partPos[k][1] -= (short) i;

                }
                // Arrival within 2 px starts the attack; sizeClass 2 always uses side 0.
                if (GameEngine.absDiff(partPos[0][1], partPos[5][1]) < 2) {
                    setState(2);
                    if (canvas.sizeClass == 2)
                        stateData[7] = 0;
                    else
                        stateData[7] = (byte) canvas.randomBelow(2);
                    if (stateData[7] == 0)
                        stateData[8] = 0;
                    else
                        stateData[8] = 4;
                }
                break;
        }
    }

    /**
     * Type 1: state 1 steps the wind-up frames, state 2 holds the firing frame for 500 ms.
     */
    private void updateType1() {
        switch (stateData[1]) {
            case 2:
                if (timers[0] < canvas.currentTime) {
                    partFrames[0] = (byte) (2 + stateData[2] * 3);
                    setState(0);
                }
                break;

            case 1:
                // After stateData[3] passes 2 the wind-up is done and the shot fires in
                // setState(2).
                partFrames[0] = (byte) (2 + stateData[2] * 3 + stateData[3]);
                if (timers[0] < canvas.currentTime)
                    if (++stateData[3] > 2) {
                        stateData[3] = 0;
                        setState(2);
                    } else {
                        timers[0] = canvas.currentTime + timers[3];
                    }
                break;
        }
    }

    /**
     * Type 2: state 1 sweeps the head across one row, alternating sides until the row count runs
     * out.
     */
    private void updateType2() {
        switch (stateData[1]) {
            case 2:
                hitFlag = false;
                partFrames[0] = 0;
                break;

            case 1:
                // Horizontal speed comes from attackRate; the sign per side comes from
                // playerShip.direction.
                partPos[0][0] += world.playerShip.direction[stateData[2]] * advanceBossTimer(10);
                layoutParts();
                tickCounter(200, 3);
                int k = 0;
                if (canvas.currentTime % 300L > 150L)
                    k = 1;
                // Part 1 blinks between two frames every 150 ms.
                partFrames[1] = (byte) (layoutOffsets[8 + stateData[2]] + stateData[4] * 2 + k);
                boolean flag = false;
                // Side 0 finishes once x drops below -40, side 1 once x passes layoutWidth.
                if (stateData[2] == 0) {
                    if (partPos[0][0] < partPos[9][1])
                        flag = true;
                } else {
                    if (partPos[0][0] > partPos[9][0])
                        flag = true;
                }
                if (flag) {
                    stateData[2] = (byte) ((stateData[2] + 1) % 2);
                    // Each finished pass moves up one row; below row 0 the boss returns to state
                    // 0.
                    if (--stateData[5] < 0)
                        setState(0);
                    else
                        setState(1);
                }
                if (stateData[1] == 1) {
                    hitFlag = false;
                    int i;
                    // Column under the head's centre, 0..4. kinds is laid out 5 per row, and a
                    // zero entry switches to the bite frame.
                    if ((i = (partPos[0][0] + 20) / world.enemySpawner.cellWidth) >= 0 && i < 5) {
                        int j;
                        if ((j = world.enemySpawner.kinds[stateData[5] * 5 + i]) == 0) {
                            if (stateData[2] == 0)
                                partFrames[0] = 5;
                            else
                                partFrames[0] = 8;
                            hitFlag = true;
                        }
                    }
                    if (!hitFlag)
                        partFrames[0] = (byte) (5 + stateData[2] * 3 + animSteps[stateData[3]]);
                }
                break;
        }
    }

    /**
     * Type 3: state 1 walks between the limits in partPos[1] until attackCounter runs out, state 2
     * waits, then picks a new kind.
     */
    private void updateType3() {
        switch (stateData[1]) {
            case 1:
                boolean flag = false;
                tickCounter(300, 1);
                // Walking frames are the side's base plus stateData[3], which tickCounter(300, 1)
                // toggles between 0 and 1.
                partFrames[0] = (byte) (stateData[2] * 3 + stateData[3]);
                if (attackCounter < 0) {
                    stateData[2] = (byte) canvas.randomBelow(2);
                    setState(2);
                } else {
                    int i = advanceTimerByFrame(30);
                    partPos[0][0] += world.playerShip.direction[stateData[2]] * i;
                    attackCounter -= i;
                }
                // Past a limit the walk restarts via setState(1), rolling a new length, and the
                // side flips.
                if (partPos[1][1] < partPos[0][0] && stateData[2] == 1)
                    flag = true;
                if (partPos[1][0] > partPos[0][0] && stateData[2] == 0)
                    flag = true;
                if (flag) {
                    setState(1);
                    stateData[2] = (byte) ((stateData[2] + 1) % 2);
                }
                break;

            case 2:
                // Waits until 200 animStep units have passed since the shot.
                accumB += canvas.animStep;
                if (accumB > 200) {
                    stateData[3] = 0;
                    stateData[9] = (byte) canvas.randomBelow(2);
                    setState(1);
                }
                partFrames[0] = (byte) (stateData[2] * 3 + 2);
                break;
        }
    }

    /**
     * Type 4: state 1 shows a short wind-up, state 2 fires one bullet per 800 units; limits 5
     * yields shots at counter 1, 2, 3, 4 and on the wrap to 0, five in all.
     */
    private void updateType4() {
        switch (stateData[1]) {
            case 2:
                partFrames[0] = 3;
                if (tickCounter(800, limits[canvas.imageSet] - 1)) {
                    if (stateData[3] == 0)
                        setState(0);
                    // Each shot picks a direction from 3 upward, all with dy 2.
                    addBullet(partPos[0][0] + 18, partPos[0][1] + 10, 3 + canvas.randomBelow(5));
                }
                break;

            case 1:
                partFrames[0] = (byte) (1 + stateData[3]);
                if (tickCounter(300, 1))
                    setState(2);
                break;

            case 3:
                partFrames[0] = 4;
                break;
        }
    }

    /**
     * Runs the type's update in states 1 to 8 and the shared waiting and end states otherwise;
     * returns true when the player touches the body.
     */
    private boolean updateBoss() {
        if (stateData[1] > 0 && stateData[1] < 9) {
            switch (stateData[0]) {
                case 0:
                    updateType0();
                    break;

                case 1:
                    updateType1();
                    break;

                case 2:
                    updateType2();
                    break;

                case 3:
                    updateType3();
                    break;

                case 4:
                    updateType4();
                    break;
            }
        } else {
            switch (stateData[1]) {
                // A player whose state is above 4 restarts the waiting state, pushing the attack
                // back.
                case 0:
                    if (canvas.currentTime > timers[2])
                        setState(1);
                    if (world.playerShip.state > 4)
                        setState(0);
                    break;

                // Climbs 10 per update; from 0 it passes 100 after 11 updates, then clamps to 100
                // and starts the flight.
                case 10:
                    partFrames[0] = deathFrames[stateData[0]];
                    switch (stateData[0]) {
                        case 1:
                            drawCount = 2;
                            break;

                        case 2:
                            drawCount = 1;
                            break;
                    }
                    charge += 10;
                    if (charge > 100) {
                        setState(11);
                        charge = 100;
                    }
                    break;

                // vx is an eighth of the distance in 8-bit fixed point, so the boss arrives in
                // about 8 updates: 20 to 100 gives vx 2560 and xFixed 5120 + 8 × 2560 = 25600,
                // i.e. 100.
                case 11:
                    xFixed += vx;
                    yFixed += vy;
                    partPos[0][0] = (short) (xFixed >> 8);
                    partPos[0][1] = (short) (yFixed >> 8);
                    switch (stateData[0]) {
                        case 0:
                            int i = 0;
                            if (canvas.smallScreen)
                                i = 1;
                            for (int j = 0; j < 2; j++) {
                                partPos[1 + j][0] = (short) (partPos[0][0] + partOffsets[i][j]);
                                partPos[1 + j][1] = (short) (partPos[0][1] + partOffsets[2][i]);
                            }

                            break;

                        case 1:
                            layoutPartsA();
                            break;
                    }
                    // Within 5 px on both axes counts as arrived; sound 6 plays and a 1000 ms
                    // pause starts.
                    if (GameEngine.absDiff(xFixed >> 8, targetX) < 5 && GameEngine.absDiff(yFixed >> 8, targetY) < 5) {
                        setState(12);
                        canvas.queueBgm(6, false);
                    }
                    break;

                case 12:
                    if (timers[0] < canvas.currentTime)
                        setState(13);
                    break;

                // Drains 10 per update into the progress bar; below zero it clamps to 0 and the
                // final state begins.
                case 13:
                    charge -= 10;
                    if (charge < 0) {
                        charge = 0;
                        world.progressBar.setProgress(charge);
                        setState(14);
                        break;
                    }
                    world.progressBar.setProgress(charge);
                    break;

                // After 1800 ms the progress bar is released and play resumes through
                // beginPlay(true).
                case 14:
                    if (canvas.currentTime - timers[0] > 1800L) {
                        world.progressBar.release();
                        setState(15);
                        canvas.beginPlay(true);
                    }
                    break;
            }
        }
        // Only types 0 and 2 reach this test, since the others carry a true noAttackFlags entry;
        // type 0's box depends on screen size.
        if (stateData[1] < 3 && !noAttackFlags[stateData[0]] && !world.playerShip.shielded && !world.playerShip.invincible)
            if (stateData[0] == 0) {
                if (canvas.smallScreen) {
                    if (world.playerShip.hitTest(partPos[0][0] + 5, partPos[0][1] + 7, partPos[0][0] + 34, partPos[0][1] + 42))
                        return true;
                } else if (world.playerShip.hitTest(partPos[0][0] + 8, partPos[0][1] + 9, partPos[0][0] + 49, partPos[0][1] + 49)) {
                    return true;
                }
            } else if (world.playerShip.hitTest(partPos[0][0] + 8, partPos[0][1] + 3, partPos[0][0] + 32, partPos[0][1] + 29)) {
                return true;
            }
        return false;
    }

    /**
     * Order per frame is pickup, body, then bullets; a body or bullet hit calls onFall, and type 2
     * and the end states skip bullets.
     */
    public final void update() {
        if (!noAttackFlags[stateData[0]])
            updatePickup();
        if (updateBoss())
            world.playerShip.onFall();
        if (stateData[0] != 2 && stateData[1] < 10 && updateBullets()) {
            world.playerShip.onFall();
        }
    }

    /**
     * Fills the progress bar from charge, then draws its header.
     */
    private void drawHealth() {
        world.progressBar.updateFill(charge);
        world.progressBar.drawHeader();
    }

    /**
     * Starts the end sequence: centres a 100 by 100 progress bar, clears bullets and aims the body
     * at the bar's anchor.
     */
    public final void reset() {
        world.progressBar.setBounds(canvas.layoutWidth - 100 >> 1, canvas.centerY(100), 100, 100);
        setState(10);
        clearBullets();
        xFixed = partPos[0][0];
        yFixed = partPos[0][1];
        charge = 0;
        if (canvas.smallScreen && stateData[0] == 0) {
            targetX = world.progressBar.barX + anchors[5][0];
            targetY = world.progressBar.barTop + anchors[5][1];
        } else {
            targetX = world.progressBar.barX + anchors[stateData[0]][0];
            targetY = world.progressBar.barTop + anchors[stateData[0]][1];
        }
        // Step is the distance times 32 while the position becomes times 256, so each update
        // covers an eighth.
        vx = targetX - xFixed << 5;
        vy = targetY - yFixed << 5;
        xFixed <<= 8;
        yFixed <<= 8;
    }
}
