/**
 * Shows 21 pages of text, three lines each, in a strip above a clipped live stage, and moves to
 * the next page when key 50 is pressed with action 2. Each page change clears the unlocked flags
 * and then sets the ones listed for that page. reset must run first: it starts the stage and
 * forces the first page to draw. update returns true once the stage is over or the pages are
 * finished, and it disposes the stage in both cases.
 */
public final class OptionScene {
   public GameEngine game;
   public StageController stage;
   public int step;
   public int shownStep;
   public boolean finished;
   public boolean firstRun;
   public boolean firstFrame;
   public byte phase;
   /**
    * Every page change clears these flags; only pages 1, 10, 11 and 14 set any of them.
    */
   public boolean[] unlocked = new boolean[14];
   /**
    * Read three at a time: page n uses entries 3n to 3n+2, so the 63 entries cover pages 0 to 20.
    */
   public String[] pageTexts = new String[]{"简单介绍", "游戏规则", "", "确定/数字5是跳跃键", "尝试按住跳跃键不同,", "的时间观察跳跃的高度", "熟悉了跳跃键.", "找到感觉了吗？", "", "简单介绍", "关于跳板", "的知识", "闪闪发亮的", "跳板上可以", "跳到两倍的高度", "其他跳板按", "蓄积的力量", "来跳跃", "暗色跳板在", "跳跃或者经过", "以后就会掉落.", "简单介绍一下", "关于护罩的 ", "知识.", "只有在场景模式", "才能收集，遇到", "boss时可使用", "使用护罩可以", "维持5秒钟的", "无敌状态", "使用7，8，9键，", "在遇到boss时", "使用护罩.", "转换方向请按", "<- , -> , ", "4,6键之一.", "确认一下", "是否会转换", "移动方向", "生成跳板的方法", "", "", "按方向键上或者", "1,2,3键就", "可以生成跳板.", "在上面的跳板试", "一下跳板生成键，", "前端会生成跳板", "跳跃的时候", "下端会生成", "跳板", "除此之外还有", "很多隐藏的", "道具~~", "道具在游戏开始", "之前提供，或者", "进行游戏时生成，", "合理利用这些", "道具进行游戏", "", "", "现在开始游戏吧！", ""};
   public byte[][] patterns = new byte[][]{{1, 1, 1, 1, 1}, {2, 3, 2, 3, 2}, {3, 2, 3, 2, 3}};

   public OptionScene(GameEngine g, StageController s) {
      byte[][] anchors = new byte[][]{{12, 2}, {22, 10}, {12, 19}, {2, 10}, {11, 10}, {3, 32}, {12, 32}, {21, 32}, {3, 40}, {12, 40}, {21, 40}, {3, 48}, {12, 48}, {21, 48}};
      this.game = g;
      this.stage = s;
   }

   private void clearUnlocked() {
      for(int i = 0; i < 14; ++i) {
         this.unlocked[i] = false;
      }

   }

   public final void reset() {
      this.game.hud.loadSet(79);
      this.game.hud.setValue(13, this.game.randomBelow(5) + 1);
      this.stage.stageStarted = false;
      this.stage.startStage(1000);
      this.stage.stageStarted = false;
      this.stage.shieldCount = 9;
      this.clearUnlocked();
      // Any value other than 0 makes the first render see a page change, so the strip for page 0
      // is painted.
      this.shownStep = 100;
      this.step = 0;
      this.phase = 0;
      this.finished = false;
      this.firstFrame = true;
   }

   public final void render() {
      // phase 2 forces a redraw of the text area once a message box has closed
      if (this.game.messageShowing) {
         if (this.phase == 0) {
            this.phase = 1;
         }
      } else if (this.phase == 1) {
         this.phase = 2;
      }

      int h = GameView.font.getHeight();
      // The strip is three font rows plus 5 pixels high, so a 12-pixel font gives 41.
      int textH = h * 3;
      textH += 3;
      textH += 2;
      // The strip is repainted only when the page changed or a message box just closed, not on
      // every frame.
      if (this.shownStep != this.step || this.phase == 2) {
         if (this.phase == 2) {
            this.phase = 0;
         }

         this.shownStep = this.step;
         this.game.fillRectColored(0, 0, this.game.layoutWidth, textH, 0);

         for(int i = 0; i < 3; ++i) {
            this.game.drawColoredTextGuarded(this.game.centerX(0), 2 + i * h, 16777215, this.pageTexts[this.step * 3 + i]);
         }
      }

      this.game.intersectClip(0, textH, this.game.layoutWidth, this.game.layoutHeight - 50);
      this.stage.renderStage();
      this.game.restoreClip();
   }

   public final boolean update() {
      // reset sets firstFrame again, so this setup runs once after every reset.
      if (this.firstFrame) {
         this.firstFrame = false;
         this.game.showMessage(8);
         this.game.messageBox.displayTime = 20;
         this.stage.enemySpawner.spawnDelay = 50;
         this.stage.playerShip.cameraLine = this.stage.hudPainter.originY - 80;
      }

      // Stage-over is checked before finished, and only that path clears firstRun.
      if (this.stage.isStageOver()) {
         this.stage.disposeAll();
         this.firstRun = false;
         return true;
      } else if (this.finished) {
         this.stage.disposeAll();
         return true;
      } else {
         return false;
      }
   }

   public final void handleKey(int action, int key) {
      if (action == 2 && key == 50) {
         // Page changes are ignored while the player ship's state is above 3.
         if (this.stage.playerShip.state > 3) {
            return;
         }

         ++this.step;
         this.clearUnlocked();
         // A press on page 20 keeps step at 20 and marks the scene finished, so the last page ends
         // it.
         if (this.step > 20) {
            this.step = 20;
            this.finished = true;
         }

         this.game.queueBgm(7, false);
         // Pages not listed here leave every flag false. Page 7 replaces all items with one placed
         // 25 above the height given by heightAt(2).
         switch(this.step) {
         case 1:
            this.unlocked[9] = true;
            this.unlocked[4] = true;
            break;
         case 7:
            this.stage.itemManager.clear();
            this.stage.itemManager.spawn(2, this.stage.enemySpawner.heightAt(2) - 25, 0);
            break;
         case 10:
            this.unlocked[2] = this.unlocked[11] = this.unlocked[12] = this.unlocked[13] = true;
            break;
         case 11:
            this.unlocked[8] = this.unlocked[10] = this.unlocked[1] = this.unlocked[3] = true;
            break;
         case 14:
            this.unlocked[0] = this.unlocked[5] = this.unlocked[6] = this.unlocked[7] = true;
         }
      }

      if (key == 5 && action == 2) {
         this.finished = true;
      }

      // Keys 50 and 5 never reach the stage, whatever the action.
      if (key != 50 && key != 5) {
         this.stage.handleInput(action, key);
      }
   }
}
