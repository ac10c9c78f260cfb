/**
 * Runs a two-phase stage sequence on a StageController. setStage starts the id in column 0 of a
 * stageTable row. tickStage is called each frame and polls isStageOver, which also advances the
 * stage. A failed first phase restarts the row and a cleared one starts the id in column 1. Any
 * other end, or any end of the second phase, reports the sequence over.
 */
public final class LevelSequencer {
    public StageController stage;
    public int stageIndex;
    public int phase;
    public final byte[][] stageTable = {
        {90, 10},
        {91, 19},
        {92, 28},
        {93, 38},
        {94, 45}
    };
    
    public LevelSequencer(GameEngine engine, StageController sc) {
        stage = sc;
    }
    
    // starts the stage at the given table index
    public final void setStage(int index) {
        stageIndex = index;
        phase = 0;
        stage.startStage(stageTable[stageIndex][0]);
        // startStage sets stageStarted, so it is cleared again here, which selects the shieldCount
        // branch in fireWeapon.
        stage.stageStarted = false;
    }
    
    // draw current stage
    public final void draw() {
        stage.renderStage();
    }
    
    // returns true once the sequence has ended
    public final boolean tickStage() {
        if (stage.isStageOver()) {
            if (phase != 0) {
                return true;
            }
            if (!stage.failed) {
                if (!stage.cleared) {
                    return true;
                }
                phase = 1;
                stage.startStage(stageTable[stageIndex][1]);
                stage.stageStarted = false;
            } else {
                setStage(stageIndex);
            }
        }
        return false;
    }
    
    public final void forwardInput(int eventType, int key) {
        stage.handleInput(eventType, key);
    }
}
