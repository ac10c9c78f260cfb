/**
 * The story mode: plays the diff.dat sets in order from the one held in save byte 5.
 */
public final class HelpScene {
    public GameEngine game;
    public StageController stage;
    // Save byte 8 (shields) as the current stage began; a failed stage gets it back.
    public int savedShields;

    public HelpScene(GameEngine engine, StageController sc) {
        game = engine;
        stage = sc;
    }

    public final void init() {
        stage.startStage(stage.getSaveByte(5));
    }

    public final void paint() {
        stage.renderStage();
    }

    // returns true once the story leaves for the menu
    public final boolean isFinished() {
        if (!stage.isStageOver()) {
            return false;
        }
        // A failed stage restarts the same set with the shields it began with.
        if (stage.failed) {
            stage.setSaveByte(8, savedShields);
            stage.startStage(stage.getSaveByte(5));
            return false;
        }
        // Over but neither cleared nor failed: the story is left, and save byte 5 is not touched.
        if (!stage.cleared) {
            stage.disposeAll();
            return true;
        }
        // Kinds 2 and 3 are the endings: the story is over and starts again from the beginning.
        if (game.hud.getValue(0) == 2 || game.hud.getValue(0) == 3) {
            stage.setSaveByte(5, 0);
            stage.saveProgress();
            stage.disposeAll();
            return true;
        }
        int next = stage.getSaveByte(5) + 1;
        // After the last defeat scene, the first ending only while no continue has been spent.
        if (next > 45) {
            next = gmain.curLifeNum >= gmain.initLifeNum ? 46 : 47;
        }
        // Stored before the next stage starts, so leaving later resumes there.
        stage.setSaveByte(5, next);
        stage.saveProgress();
        stage.startStage(next);
        return false;
    }

    public final void handleKey(int eventType, int key) {
        stage.handleInput(eventType, key);
    }
}
