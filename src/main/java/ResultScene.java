/*
 * Runs a stage that shows a blinking rank banner each time the score passes another hundred. reset
 * loads hud set 95 and starts the stage. tick checks progress each frame and raises game.counter
 * and the stage frame rate for every new hundred. A failed stage restores the saved counter and
 * starts over, while any other end disposes the stage and returns true.
 */
import javax.microedition.lcdui.Image;

public final class ResultScene {
    public GameEngine game;
    public StageController stage;
    public Image[] images;

    public boolean showing;
    public long startTime;
    public int lastScore;
    public int savedLevel;

    public int originX;
    public int originY;

    public ResultScene(GameEngine owner, StageController controller) {
        game = owner;
        stage = controller;
        images = new Image[1];
        game.loadImage("game/rank", images, 0);
        // The banner is centered horizontally, 30 pixels from the top.
        originX = game.centerX(images[0].getWidth());
        originY = 30;
    }

    public final void reset() {
        game.hud.loadSet(95);
        game.hud.setValue(13, game.randomBelow(5) + 1);
        stage.stageStarted = false;
        stage.startStage(1000);
        // stageStarted is cleared both before and after startStage, so it is false when reset
        // returns.
        stage.stageStarted = false;
        showing = false;
        lastScore = 0;
        savedLevel = game.counter;
    }

    private void beginShow() {
        showing = true;
        startTime = game.currentTime;
        game.queueBgm(10, false);
    }

    private void drawBlink() {
        if (game.currentTime - startTime > 5000L) {
            showing = false;
            return;
        }
        // The banner blinks every 500 ms for 5 s, with the score drawn as lastScore * 100.
        int phase = (int)((game.currentTime - startTime) / 500L % 2L);
        if (phase == 1) {
            game.drawImage(images[0], originX, originY);
            game.scoreDisplay.drawNumber(0, originX + 48 - game.offsetX, originY + 6, lastScore * 100);
        }
    }

    public final void update() {
        stage.renderStage();
        if (showing) drawBlink();
    }

    public final boolean tick() {
        if (stage.enemySpawner.score / 100 > lastScore) {
            lastScore = stage.enemySpawner.score / 100;
            beginShow();
            game.counter++;
            stage.setFrameRate(stage.frameRate + 1);
        }
        if (!stage.isStageOver()) {
            return false;
        }
        if (!stage.failed) {
            stage.disposeAll();
            return true;
        }
        game.counter = savedLevel;
        reset();
        return false;
    }

    public final void handleKey(int eventType, int key) {
        stage.handleInput(eventType, key);
    }
}
