/*
 * Runs one stage of the game and keeps two saved records in MIDP record stores. initStage builds
 * the background, enemies, items, player, stars and boss on first use, resets them on later calls,
 * and configures them from the hud values. After that, isStageOver advances one frame, renderStage
 * draws and handleInput routes keys; each branches on hud value 0 (0 play, 1 story, 2 or 3
 * ending). A 20-byte progress record mirrors saveData and a 10-byte record mirrors tempData, each
 * created by the first load that finds its store absent. The stage reports over once finished is
 * set and the engine is idle.
 */
import javax.microedition.rms.RecordStore;

public final class StageController {
    public GameEngine game;
    public BackgroundLayer scene;
    public EnemySpawner enemySpawner;
    public PlayerSprite playerShip;
    public HudPainter hudPainter;
    public ItemManager itemManager;
    public StarField starField;
    public Boss boss;
    public StoryScene storyScene;
    public EndingScene endingScene;
    public ProgressBar progressBar;
    public int stageId;
    /**
     * Zeroed by startStage; autoScroll moves the stage only while enemySpawner.score is above it.
     */
    public int startFrame;
    public boolean stageStarted;
    public boolean tapPending;
    /**
     * Set from hud value 9 only when the play type (hud value 2) is 2; otherwise it keeps its last
     * value.
     */
    public int shieldCount;
    public long holdStartTime;
    /**
     * Progress record, written whole as 20 bytes. Bytes 3 and 4 hold the tick as hundreds and
     * remainder, byte 19 the life count, and byte 2 scales counter in computeThresholds. Bytes 6
     * and 7 are flags set at stage start, and byte 8 is a shield count spent by fireWeapon.
     */
    public byte[] saveData = {1, 1, 2, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1};
    /**
     * Indexed by game.sizeClass (0 to 2): how many flash sprites renderStage draws per frame while
     * the background flashState is 3.
     */
    public byte[] stageLimits = {2, 2, 1};
    public boolean bossMode;
    public boolean finished;
    public boolean cleared;
    public boolean failed;
    public boolean paused;
    /**
     * Ten-byte record kept in its own store; loadGame replaces this array with the stored bytes,
     * and byte 1 equal to 1 shortens the full-charge wait in handleFireButton.
     */
    public byte[] tempData = new byte[10];
    public RecordStore saveStore = null;
    public RecordStore loadStore = null;
    public int waitFrames;
    public boolean holdPressed;
    public boolean shotFiring;
    public boolean bonusActive;
    public boolean lockedState;
    public boolean laserOn;
    public boolean invincible;
    public int speedLevel;
    public int multiplier;
    public long pressStartTime;
    public long lastShotTime;
    public long nextFireTime;
    public long lockStart;
    public long laserStart;
    public long invincibleStart;
    /**
     * Maps keys 0 to 3 to player events: type 0 acts at once, type 2 spends a shield and other
     * types spend a stock item in fireWeapon. With these values keys 1 and 3 act at once, key 2 is
     * the shield and key 0 uses stock slot 1.
     */
    public final byte[] buttonTypes = {1, 0, 2, 0};
    private static String progressStoreName = "rea";
    private static String saveStoreName = "sm";
    public int frameRate;
    public int frameInterval;
    public int frameAccum;
    
    /**
     * Reads 0 while a message box blocks, so callers such as fireWeapon and computeThresholds then
     * see an empty value; writes through setSaveByte are not gated.
     */
    public final int getSaveByte(int index) {
        if (MessageBox.isBlocked()) return 0;
        return (int) saveData[index];
    }
    
    public final void setSaveByte(int index, int value) {
        saveData[index] = (byte) value;
    }
    
    /**
     * Writes are dropped while a message box blocks; reads through getTempByte are not.
     */
    public final void setTempByte(int index, int value) {
        if (MessageBox.isBlocked()) return;
        tempData[index] = (byte) value;
    }
    
    public final int getTempByte(int index) {
        return tempData[index];
    }
    
    /**
     * Opening without the create flag throws when the store is absent, and any exception, not only
     * that one, is taken as missing.
     */
    private static boolean isRecordMissing() {
        try {
            RecordStore rs = RecordStore.openRecordStore(saveStoreName, false);
            rs.closeRecordStore();
            return false;
        } catch (Exception e) {
            return true;
        }
    }
    
    private void saveFirstTime() {
        writeRecord(true);
    }
    
    /**
     * On first run the current tempData is stored as the record; later calls replace tempData with
     * the stored bytes. handleFireButton calls this on every fire release, so byte 1 is re-read
     * for each shot.
     */
    public final void loadGame() {
        if (isRecordMissing()) {
            saveFirstTime();
        } else {
            try {
                RecordStore rs = RecordStore.openRecordStore(saveStoreName, false);
                tempData = rs.getRecord(1);
                rs.closeRecordStore();
            } catch (Exception e) {
                String msg = new StringBuffer().append("e in GameLoad").append(e.toString())
                        .append(e.getMessage()).toString();
                System.out.println("GameLoad Failedaaaaaaaaaaa!");
            }
        }
    }
    
    public final void saveGame() {
        writeRecord(false);
    }
    
    /**
     * A new store's first addRecord gets record id 1, which later saves overwrite with setRecord;
     * both write exactly 10 bytes, so tempData must hold at least 10. Any exception is caught and
     * only printed.
     */
    private void writeRecord(boolean isFirst) {
        try {
            if (isFirst) {
                saveStore = RecordStore.openRecordStore(saveStoreName, true);
                saveStore.addRecord(tempData, 0, 10);
            } else {
                saveStore = RecordStore.openRecordStore(saveStoreName, false);
                saveStore.setRecord(1, tempData, 0, 10);
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
            String msg = new StringBuffer().append("e in GameSave").append(e.toString())
                    .append(e.getMessage()).toString();
            System.out.println("GameSave Failedaaaaaaa!");
        }
    }
    
    /*
     * Checks whether the progress record store is absent
     */
    public static boolean isProgressMissing() {
        try {
            RecordStore rs = RecordStore.openRecordStore(progressStoreName, false);
            rs.closeRecordStore();
            return false;
        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Splits the tick so each part fits a byte, e.g. tick 250 stores 2 and 50, which loadProgress
     * rebuilds as 2*100+50; this round-trips while tick/100 stays within a signed byte.
     */
    private void writeNewProgress() {
        saveData[3] = (byte) (game.tick / 100);
        saveData[4] = (byte) (game.tick % 100);
        writeProgressRecord(true);
    }
    
    /**
     * When the store exists, saveData becomes the stored record, and the tick and life count are
     * restored from bytes 3, 4 and 19. recalcLimits then derives animStep and counter from the
     * restored tick. When the store is absent, the defaults are written instead and nothing is
     * restored.
     */
    public final void loadProgress() {
        if (isProgressMissing()) {
            writeNewProgress();
        } else {
            try {
                loadStore = RecordStore.openRecordStore(progressStoreName, false);
                saveData = loadStore.getRecord(1);
                game.tick = saveData[3] * 100 + saveData[4];
                gmain.curLifeNum = saveData[19];
                recalcLimits();
                loadStore.closeRecordStore();
            } catch (Exception e) {
                String msg = new StringBuffer().append("e in GameLoad").append(e.toString())
                        .append(e.getMessage()).toString();
                System.out.println("GameLoad Failed!");
            }
        }
    }
    
    public final void saveProgress() {
        writeProgressRecord(false);
    }
    
    private void writeProgressRecord(boolean isFirst) {
        try {
            // The current life count is copied in first so the written record carries it.
            saveData[19] = (byte) gmain.curLifeNum;
            if (isFirst) {
                loadStore = RecordStore.openRecordStore(progressStoreName, true);
                loadStore.addRecord(saveData, 0, 20);
            } else {
                loadStore = RecordStore.openRecordStore(progressStoreName, false);
                loadStore.setRecord(1, saveData, 0, 20);
            }
            // Limits are rederived on each save so counter and animStep follow any change to the
            // tick or to save byte 2.
            recalcLimits();
            loadStore.closeRecordStore();
        } catch (Exception e) {
            String msg = new StringBuffer().append("e in GameSave").append(e.toString())
                    .append(e.getMessage()).toString();
            System.out.println("GameSave Failed!");
        }
    }
    
    private void computeThresholds() {
        // The percentage is 70 plus 20 per unit of save byte 2. The default 2 gives 110, so tick
        // 100 yields counter 110, while 0, also read when a message box blocks, gives 70.
        game.counter = game.tick * (70 + 20 * getSaveByte(2)) / 100;
    }
    
    public final void recalcLimits() {
        // animStep is always 110% of the tick, e.g. 100 becomes 110, using integer division.
        game.animStep = game.tick * 110 / 100;
        computeThresholds();
    }
    
    /**
     * Sub-objects start null and are created by initStage, so no update, draw or input call may
     * come before it.
     */
    public StageController(GameEngine engine) {
        game = engine;
        scene = null;
        enemySpawner = null;
        playerShip = null;
        hudPainter = null;
        itemManager = null;
        starField = null;
        boss = null;
        storyScene = null;
        endingScene = null;
        progressBar = null;
        progressStoreName = "rea";
        saveData[19] = (byte) gmain.curLifeNum;
    }
    
    /**
     * Releases only the parts that exist and leaves every reference set, so the next initStage
     * resets these objects rather than creating them; hudPainter, itemManager and starField are
     * not released here.
     */
    public final void disposeAll() {
        if (scene != null) {
            scene.releaseBackground();
        }
        if (enemySpawner != null) {
            enemySpawner.clear();
        }
        if (playerShip != null) {
            playerShip.release();
        }
        if (boss != null) {
            boss.release();
        }
        if (storyScene != null) {
            storyScene.dispose();
        }
        if (endingScene != null) {
            endingScene.release();
        }
        if (progressBar != null) {
            progressBar.release();
        }
    }
    
    // fps: frames per second; 0 stops automatic advancing
    public final void setFrameRate(int fps) {
        if (MessageBox.isBlocked()) return;
        // A rate of 0 only clears the interval; the previous frameRate and accumulator are kept,
        // and autoScroll then does nothing.
        if (fps == 0) {
            frameInterval = 0;
        } else {
            frameRate = fps;
            // Interval in milliseconds by integer division, e.g. 30 fps gives 33; the accumulator
            // restarts so a rate change does not replay old time.
            frameInterval = 1000 / fps;
            frameAccum = 0;
        }
    }
    
    public final void startInvincible() {
        invincible = true;
        invincibleStart = game.currentTime;
    }
    
    /**
     * Adds the engine's tick to frameAccum and advances one frame per whole interval while the
     * score is past startFrame and the ship is idle (state 0). Each frame lowers groundOffset, and
     * below 0 the ship switches to state 3. E.g. interval 50 with 120 accumulated advances twice
     * and keeps 20; an exact 50 waits, since the test is strict.
     */
    private void autoScroll() {
        if (MessageBox.isBlocked()) return;
        if (frameInterval == 0) return;
        int interval = frameInterval;
        // Invincibility forces a 10 ms interval, so the stage scrolls faster until it wears off.
        if (invincible) interval = 10;
        if (enemySpawner.score > startFrame && playerShip.state == 0) {
            frameAccum += game.tick;
            while (frameAccum > interval) {
                advanceFrame(1);
                if (--playerShip.groundOffset < 0) playerShip.setState(3);
                frameAccum -= interval;
            }
        }
    }
    
    // move gameplay elements forward by n frames
    public final void advanceFrame(int n) {
        // Items, enemies and stars move by the same n so their relative positions hold.
        itemManager.scroll(n);
        enemySpawner.advance(n);
        starField.scrollStars(n);
        // The boss's bullets scroll only in play type 2, the boss fight, where they are updated
        // and drawn.
        if (game.hud.getValue(2) == 2) boss.moveBullets(n);
    }
    
    /**
     * Records the stage and starts engine task 1; it does not build or reset objects, which
     * initStage does.
     */
    public final void startStage(int stageNum) {
        new StringBuffer().append("nowgame=").append(stageNum).toString();
        stageId = stageNum;
        stageStarted = true;
        startFrame = 0;
        setSaveByte(6, 1);
        game.startTask(1);
        game.stopBgm();
    }
    
    /**
     * Every status flag is cleared first so finished or cleared left from the previous stage
     * cannot end this one on its first check.
     */
    public final void initStage() {
        shotFiring = false;
        lockedState = false;
        finished = false;
        cleared = false;
        failed = false;
        bossMode = false;
        tapPending = false;
        laserOn = false;
        invincible = false;
        paused = false;
        // Ids of 1000 or more keep the hud values already loaded.
        if (stageId < 1000) game.hud.loadSet(stageId);
        if (scene == null) {
            scene = new BackgroundLayer(game, this);
        } else {
            scene.resetFlash();
        }
        if (enemySpawner == null) {
            enemySpawner = new EnemySpawner(game, this);
        } else {
            enemySpawner.reset();
        }
        if (hudPainter == null) {
            hudPainter = new HudPainter(game, this);
        }
        if (itemManager == null) {
            itemManager = new ItemManager(game, this);
        } else {
            itemManager.reset();
        }
        if (playerShip == null) {
            playerShip = new PlayerSprite(game, this);
        } else {
            playerShip.reset();
        }
        playerShip.start(game.hud.getValue(40));
        if (starField == null) {
            starField = new StarField(game);
        } else {
            starField.clearStars();
        }
        if (boss == null) {
            boss = new Boss(game, this);
        }
        // Hud value 0 picks the mode: 0 play, 1 story, 2 or 3 ending; other values configure
        // nothing here.
        switch (game.hud.getValue(0)) {
            case 0:
                // gmain.flagG grants 10 extra items in stock slot 1, the slot used by key 0.
                if (gmain.flagG) {
                    itemManager.stock[1] = game.hud.getValue(8) + 10;
                } else {
                    itemManager.stock[1] = game.hud.getValue(8);
                }
                if (game.hud.getValue(2) == 2) {
                    shieldCount = game.hud.getValue(9);
                }
                // Play types 2 and 3 have a boss; others release it and, on size class 2, get a
                // spawn delay of 50 or 30 depending on hud value 37.
                if (game.hud.getValue(2) == 2 || game.hud.getValue(2) == 3) {
                    boss.setBoss(game.hud.getValue(1));
                } else {
                    boss.release();
                    if (game.sizeClass == 2) {
                        if (game.hud.getValue(37) == 1) {
                            enemySpawner.spawnDelay = 50;
                        } else {
                            enemySpawner.spawnDelay = 30;
                        }
                    }
                }
                if (game.sceneId == 2) {
                    game.helpScene.savedShields = getSaveByte(8);
                }
                // Hud value 13 is 1-based, so 1 selects background and enemy level 0.
                int stageIndex = game.hud.getValue(13) - 1;
                scene.setBackground(stageIndex);
                enemySpawner.setLevel(stageIndex);
                // Only play type 3 keeps a ProgressBar; any other type releases an existing one.
                if (game.hud.getValue(2) == 3) {
                    if (progressBar == null) {
                        progressBar = new ProgressBar(game);
                    }
                    boss.reset();
                    playerShip.lifeLost = false;
                } else if (progressBar != null) {
                    progressBar.release();
                }
                // Hud value 39 is the frame rate; 0 leaves scrolling stopped.
                setFrameRate(game.hud.getValue(39));
                // Hud value 21 of 0 sets save bytes 6 and 7 to 1, otherwise both to 0.
                if (game.hud.getValue(21) == 0) {
                    setSaveByte(7, 1);
                    setSaveByte(6, 1);
                } else {
                    setSaveByte(6, 0);
                    setSaveByte(7, 0);
                }
                game.messageBox.mode = game.hud.getByteValue(3);
                break;
            case 1:
                if (storyScene == null) {
                    storyScene = new StoryScene(game, this);
                }
                stageIndex = game.hud.getValue(13) - 1;
                scene.setBackground(stageIndex);
                enemySpawner.setLevel(stageIndex);
                // In story mode hud value 2 names the boss, with 10 meaning none.
                if (game.hud.getValue(2) != 10) {
                    boss.setBoss(game.hud.getValue(2));
                }
                storyScene.loadStory(game.hud.getValue(1));
                break;
            case 2:
            case 3:
                if (endingScene == null) {
                    endingScene = new EndingScene(game);
                }
                // Mode 2 loads ending story 1 and mode 3 loads story 2; mode 3 also sets bossMode.
                endingScene.loadStory(game.hud.getValue(0) - 1);
                if (game.hud.getValue(0) == 3) {
                    bossMode = true;
                }
                break;
        }
    }
    
    // returns true when stage is over
    public final boolean isStageOver() {
        // Advances the current mode by one frame as well as testing for the end, so it must be
        // called once per frame; a finished stage reports over only when game.isIdle is also true.
        switch (game.hud.getValue(0)) {
            case 0:
                // Play type 3 skips the player's shot and update; renderStage skips drawing the
                // ship there as well.
                if (game.hud.getValue(2) != 3) {
                    resumeShot();
                    if (game.hud.getValue(12) == 1) {
                        handleTapHold();
                    }
                    playerShip.update();
                }
                if (game.hud.getValue(2) == 2 || game.hud.getValue(2) == 3) {
                    boss.update();
                }
                itemManager.collectNearby();
                autoScroll();
                if (invincible &&
                        game.currentTime - invincibleStart > 3000L) {
                    invincible = false;
                }
                // An idle ship is pinned to the enemy column at targetIndex: e.g. originY 300 and
                // height 220 give groundOffset 80 and y 220, so y equals the column height.
                if (playerShip.state == 0) {
                    playerShip.groundOffset = hudPainter.originY -
                            enemySpawner.heightAt(enemySpawner.targetIndex);
                    playerShip.y = hudPainter.originY - playerShip.groundOffset;
                }
                break;
            case 1:
                if (storyScene.update()) {
                    cleared = true;
                    finished = true;
                }
                break;
            case 2:
            case 3:
                if (endingScene.update()) {
                    cleared = true;
                    finished = true;
                }
                break;
        }
        return finished && game.isIdle();
    }
    
    // draw scene depending on mode
    public final void renderStage() {
        switch (game.hud.getValue(0)) {
            case 0:
                game.saveData.scene.draw();
                game.saveData.enemySpawner.draw();
                itemManager.update();
                if (game.hud.getValue(2) == 2 || game.hud.getValue(2) == 3) {
                    boss.render();
                }
                if (game.hud.getValue(2) != 3) {
                    playerShip.draw();
                }
                // While flashState is 3, frame 24 is drawn stageLimits[sizeClass] times at random
                // spots shifted 20 pixels up and left.
                if (scene.flashState == 3) {
                    for (int i = 0; i < stageLimits[game.sizeClass]; i++) {
                        itemManager.sprites.drawFrameOffset(24,
                                game.randomBelow(game.layoutWidth) - 20,
                                game.randomBelow(hudPainter.originY) - 20);
                    }
                }
                hudPainter.update();
                starField.updateStars();
                break;
            case 1:
                storyScene.render();
                break;
            case 2:
            case 3:
                endingScene.render();
                break;
        }
    }
    
    /**
     * A shot armed by handleTapHold or handleFireButton launches once more than 10 ms have passed.
     * The ship jumps toward nextFireTime at speedLevel, enemies start falling at the ship's x, and
     * bgm track (speedLevel - 1) % 2 is queued, e.g. speed 4 queues track 1.
     */
    private void resumeShot() {
        if (shotFiring && game.currentTime - lastShotTime > 10L) {
            shotFiring = false;
            playerShip.startJump(nextFireTime, speedLevel);
            enemySpawner.startFallAt(playerShip.x);
            game.queueBgm((speedLevel - 1) % 2, false);
        }
    }
    
    /**
     * Bonus 451 to 699 gives multiplier 1, 700 to 949 gives 2, and 950 and above gives 3; e.g. 700
     * gives 250/250 + 1 = 2. At 450 or below only bonusActive is cleared and multiplier keeps its
     * old value.
     */
    private void updateMultiplier(int bonus) {
        if (bonus > 450) {
            bonusActive = true;
            if (bonus > 999) {
                multiplier = 3;
            } else {
                multiplier = (byte) ((bonus - 450) / 250 + 1);
                if (multiplier > 3) {
                    multiplier = 3;
                }
            }
            System.out.println(new StringBuffer().append("mstar=").append(multiplier).toString());
        } else {
            bonusActive = false;
        }
    }
    
    // schedules the player ship's target time two seconds ahead
    public final void beginShot() {
        lastShotTime = game.currentTime;
        shotFiring = false;
        playerShip.riseUntil = (nextFireTime = game.currentTime + 2000L);
        // Speed is 4, or 1 when hud value 7 is 1, so the bonus is 4000 or 1000 and the multiplier
        // is always 3. The ship enters state 1 directly and shotFiring stays false, so resumeShot
        // does not launch it again.
        speedLevel = 4;
        if (game.hud.getValue(7) == 1) {
            speedLevel = 1;
        }
        playerShip.state = 1;
        updateMultiplier(1000 * speedLevel);
    }
    
    // handle press-and-hold shot control
    private void handleTapHold() {
        if (playerShip.state == 0 && !shotFiring) {
            if (tapPending) {
                if (game.currentTime - holdStartTime > 100L) {
                    tapPending = false;
                    lastShotTime = game.currentTime;
                    shotFiring = true;
                    nextFireTime = game.currentTime + (long) game.hud.getValue(38);
                    speedLevel = enemySpawner.computeSpeed(playerShip.x);
                    updateMultiplier(game.hud.getValue(38) * speedLevel);
                }
            } else {
                tapPending = true;
                holdStartTime = game.currentTime;
            }
        }
    }
    
    /**
     * A press (event 1) records its time unless the ship state is 4 or more; the matching release
     * (event 2) arms a shot only when the ship is idle.
     */
    private void handleFireButton(int eventType) {
        if (eventType == 1 && playerShip.state < 4) {
            holdPressed = true;
            pressStartTime = game.currentTime;
        }
        if (eventType == 2) {
            if (!holdPressed) return;
            holdPressed = false;
            if (playerShip.state != 0) return;
            lastShotTime = game.currentTime;
            shotFiring = true;
            game.saveData.loadGame();
            // The full-charge wait is 130 ms with gmain.flagE or stored temp byte 1 set, otherwise
            // 1500 ms.
            if (gmain.flagE || game.saveData.getTempByte(1) == 1) {
                waitFrames = 130;
            } else {
                waitFrames = 1500;
            }
            int bonus;
            // Holding past the wait gives bonus 1000 and a 1000 ms delay; a shorter hold gives 100
            // plus 60% of the hold, e.g. 500 ms held gives delay and bonus 400.
            if (game.currentTime - pressStartTime > (long) waitFrames) {
                bonus = 1000;
                nextFireTime = game.currentTime + 1000L;
            } else {
                nextFireTime = 100L + (int) (game.currentTime - pressStartTime) * 6L / 10L;
                bonus = (int) nextFireTime;
                nextFireTime += game.currentTime;
            }
            speedLevel = enemySpawner.computeSpeed(playerShip.x);
            updateMultiplier(bonus * speedLevel);
        }
    }
    
    private void fireWeapon(int slot) {
        // Ship states above 3 block weapons, and shields also need hud value 34 to be nonzero.
        if (playerShip.state > 3) return;
        if (buttonTypes[slot] == 2 && game.hud.getValue(34) == 0) {
            return;
        }
        if (!stageStarted && buttonTypes[slot] == 2) {
            // Outside a story stage, shields are taken from shieldCount; in one they are taken from
            // save byte 8.
            if (--shieldCount >= 0) {
                playerShip.onEvent(buttonTypes[slot]);
            } else {
                shieldCount = 0;
            }
        } else if (buttonTypes[slot] == 2) {
            if (getSaveByte(8) > 0) {
                setSaveByte(8, getSaveByte(8) - 1);
                playerShip.onEvent(buttonTypes[slot]);
            }
        } else {
            // Stock is spent before the check: 1 becomes 0 and fires, while 0 becomes -1, is reset
            // to 0 and fires nothing.
            if (--itemManager.stock[buttonTypes[slot]] >= 0) {
                playerShip.onEvent(buttonTypes[slot]);
            } else {
                itemManager.stock[buttonTypes[slot]] = 0;
            }
        }
    }
    
    private void handleKey(int eventType, int key) {
        // On release, a paused game only unpauses and a ship in state 6 only gets groundOffset set
        // to originY + 70; keys 100 (pause) and 5 (message 4) do nothing in play type 3.
        if (eventType == 2) {
            if (game.paused) {
                game.paused = false;
                return;
            }
            if (playerShip.state == 6) {
                playerShip.groundOffset = hudPainter.originY + 70;
                return;
            }
            if (key == 100 && game.hud.getValue(2) != 3) {
                game.paused = true;
            }
            if (key == 5 && game.hud.getValue(2) != 3) {
                game.queueBgm(9, false);
                game.showMessage(4);
            }
        }
        // Keys above 4 stop here; key 4 is the fire button unless hud value 12 is 1, in which case
        // handleTapHold arms shots each frame instead.
        if (key > 4) return;
        if (key == 4) {
            if (game.hud.getValue(12) != 1) {
                handleFireButton(eventType);
            }
            return;
        }
        // Type-0 keys act on release; other keys fire only when hud value 11 is 1.
        if (buttonTypes[key] == 0 && eventType == 2) {
            playerShip.onEvent(0);
        } else if (game.hud.getValue(11) == 1 && eventType == 2) {
            fireWeapon(key);
        }
        // Any release of keys 0 to 3 drops a pending fire press, so its later release arms
        // nothing.
        if (eventType == 2) {
            holdPressed = false;
        }
    }
    
    // input handler
    public final void handleInput(int eventType, int key) {
        // Story and ending modes react only to releases; any other mode value ends the stage as
        // cleared on the next release.
        switch (game.hud.getValue(0)) {
            case 0:
                handleKey(eventType, key);
                break;
            case 1:
                if (eventType == 2) {
                    storyScene.onKey(key);
                }
                break;
            case 2:
            case 3:
                if (eventType == 2) {
                    endingScene.handleKey(key);
                }
                break;
            default:
                if (eventType == 2) {
                    finished = true;
                    cleared = true;
                }
                break;
        }
    }
}
