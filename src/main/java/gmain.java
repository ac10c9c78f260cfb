import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gmain extends MIDlet {
  public Display display;
  public GameEngine gameController;
  public GameView gameCanvas;
  public static boolean flagA, flagB, flagC, flagD, flagE, unlocked, flagG,
      flagH, isInSMS;
  public static int smsState;
  public static final int initLifeNum = 3;
  public static int curLifeNum;
  public static int lifePerbuy;
  public static gmain instance;
  // Number of times startApp has run
  public static int startCount = 0;

  static {
    flagA = false;
    flagB = false;
    flagC = false;
    flagD = false;
    flagE = false;
    unlocked = false;
    flagG = false;
    flagH = false;
    isInSMS = false;
    smsState = -1;
    curLifeNum = 3;
    lifePerbuy = 5;
    instance = null;
  }

  /**
   * The first start only shows the opening message box and leaves the game uncreated; every later
   * start is a resume, which resumes the game once initGame has run; before that the opening
   * message box stays as it is.
   */
  public void startApp() {
    if (startCount == 0) {
      new MessageBox(this, 0).show();
      startCount++;
    }
    else if (gameController != null) {
      resumeGame();
    }
  }

  public void myResumeApp() {
    if (gameController.sound != null) {
      gameController.sound.resume();
    }

    gameController.unfreeze();
  }

  public void myPauseApp() {
    if (gameController.sound != null) {
      gameController.sound.pause();
    }

    gameController.freeze();
  }

  public void pauseApp() {
    if (gameController == null) {
      return;
    }

    if (gameController.sound != null) {
      gameController.sound.pause();
    }

    gameController.freeze();
  }

  public void destroyApp(boolean unconditional) {
    if (gameController != null) {
      gameController.stop();
    }
    notifyDestroyed();
  }

  /**
   * Static, so it goes through instance, which initGame sets; calling it before initGame has run
   * fails on the null instance. Data is saved before shutdown.
   */
  public static void quitApp() {
    gmain.instance.gameController.saveData.saveProgress();
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  /**
   * instance is set before the view and engine are built, so code reached from their constructors
   * or from launch can already reach this MIDlet.
   */
  public void initGame() {
    display = Display.getDisplay(this);
    gmain.instance = this;
    gameCanvas = new GameView(this);
    gameController = new GameEngine(gameCanvas, this);
    display.setCurrent(gameCanvas);
    gameController.startThread();
  }

  public void resumeGame() {
    // Setting the canvas that is already shown makes the host send it hideNotify, which freezes
    // the game again.
    if (display.getCurrent() != gameCanvas) {
      display.setCurrent(gameCanvas);
    }
    myResumeApp();
  }

  public void initApp() {
    initGame();
  }

  public void restartGame() {
    resumeGame();
  }

}
