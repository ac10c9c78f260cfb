/**
 * Runs setup work off the drawing thread: a caller stores a task number below 50 in pendingTask
 * and calls wake(), and run() performs that task once game.phase is 0, then clears game.busy and
 * resets pendingTask to 50. Task 0 builds scenes, 1 prepares stage save data and 2 creates the
 * menu.
 */
public final class LoadThread extends Thread {

    public GameEngine game;
    // 50 means no task is pending
    public volatile int pendingTask;

    public LoadThread(GameEngine game) {
        this.game = game;
        this.pendingTask = 50;
    }

    public final void wake() {
        synchronized (this) {
            this.notify();
        }
    }

    public final void run() {
        while (true) {
            try {
                Thread.yield();
            } catch (Exception e) {
                (new StringBuffer()).append("e in loadth.run1").append(e.toString()).append(e.getMessage()).toString();
            }

            if (this.pendingTask < 50) {
                // While phase is not 0, a pending task is kept and the loop keeps yielding without
                // sleeping.
                if (this.game.phase == 0) {

                    switch (this.pendingTask) {
                        case 0:
                            this.game.initScenes();
                            break;
                        case 1:
                            this.game.saveData.initStage();
                            break;
                        case 2:
                            this.game.menuScene.createMenu();
                    }

                    // busy is cleared even for task numbers below 50 that have no case here.
                    this.game.busy = false;
                    this.pendingTask = 50;
                }
            } else {
                try {
                    // wake() notifies on the same monitor, so a task set before this wait is seen
                    // here and not slept through.
                    synchronized (this) {
                        if (this.pendingTask >= 50) {
                            this.wait();
                        }
                    }
                } catch (Exception e) {
                    (new StringBuffer()).append("e in loadth.run2").append(e.toString()).append(e.getMessage()).toString();
                }
            }
        }
    }
}
