import javax.microedition.lcdui.Image;

/**
 * 游戏菜单类
 */
public final class MainMenu {
  // Owner object
  public GameEngine owner;

  // ================================================================
  // Menu state
  public byte state;
  public Image[] images;
  public boolean imagesLoaded;
  public int xOffset; // Background x offset
  public int yOffset; // Background y offset

  public SpriteSheet menu;

  // ================================================================
  // Cursor & navigation
  public byte cursor; // Cursor in the main menu
  public byte cursorAlt; // Cursor in the submenu

  // ================================================================
  // Menu items
  public int itemCount; // Number of visible items
  public int[][] itemPos = new int[10][2]; // Item positions [x,y]
  public int[][] itemTarget = new int[10][2]; // Target positions for
  // animation
  public byte[] itemIds = new byte[10]; // Item IDs

  // ================================================================
  // Animation
  public int targetIndex; // Index of the submenu item being animated

  // ================================================================
  // Result handling
  public byte result; // Result to return from update()
  public boolean hasResult; // True when result is ready

  public boolean keepState;

  /**
   * imagesLoaded starts true, so the first createMenu skips loadImages; images are only loaded
   * again after releaseImages has cleared the flag.
   */
  public MainMenu(GameEngine gc, gmain gm) {
    owner = gc;
    keepState = false;
    imagesLoaded = true;
  }

  /**
   * keepState is cleared on every entry, so only an entry made while it is set keeps the previous
   * cursor and state.
   */
  public final void enter() {
    if (!keepState) {
      cursor = 0;
      setState(0);
    }
    keepState = false;
    createMenu();

  }

  public final void loadImages() {
    images = new Image[9];
    owner.cutImage("game/title/back", images);

    // Centres the background horizontally; a 240 wide image on a 176 wide screen gives xOffset
    // -32.
    xOffset = -((images[0].getWidth() - owner.screenWidth) >> 1);

    int tHeight = 0;
    // Only the first eight slots are strips stacked for the height; slot 8 holds the logo and is
    // not counted.
    for (int i = 0; i < 8; ++i) {
      if (images[i] != null) {
        tHeight += images[i].getHeight();
      }
    }
    // Centres the summed strip height against layoutHeight, so a taller stack gives a negative
    // yOffset.
    yOffset = -((tHeight - owner.layoutHeight) >> 1);

    owner.loadImage("game/logo", images, 8);
  }

  // ================================================================
  // Layout Parameters (based on imageSet)
  // ================================================================
  // Item widths used to center labels
  public short[] itemOffsets = { 80, 72, 62, 80 };

  // 下面是数组layoutParams里的参数
  // [0-3]: Main menu item x inset from the right edge
  // [4-7]: Submenu header x inset from the right edge
  // [8-11]: Start x offset of sliding submenu items
  // [12-15]: First item y
  // [16-19]: Item spacing

  public final short[] layoutParams = { 120, 85, 66, 86, 135, 100, 66, 98, 20, 10, 10,
      20, 90, 35, 40, 80, 30, 28, 22, 25, 30, 22, 22, 25 };

  // ================================================================
  // Content data
  // ================================================================

  // Menu labels
  public String[] menuLabels = {
      // 主菜单文字
      "开始游戏",
      "查看排行",
      "环境设置",
      "游戏帮助",
      "道具商店",
      "关于",
      "退出", 
      // 子菜单文字
      "故事模式",
      "挑战模式",
      "无限模式",
      "初始化"};

  // Submenu action codes (row = main cursor, column = submenu cursor):
  //   0             nothing
  //   1 ～ 9        returned from update()
  //   10 ～ 16      message (code - 10)
  //   17            message 9
  //   21            message 10
  //   others        message 7 with page (code - 17)
  public final byte[][] actionTable = {
      { 0, 2, 15, 5, 12 },
      { 0, 0, 0, 0 },
      { 0, 0, 0, 0 },
      { 16, 19, 20, 0 } };


  // Item ids of each page
  // 共5个状态，每一行列出相应的项目id
  public final byte[][] pageItems = {
      // Menu 0: 初级 - 全部7项
      { 0, 1, 2, 3, 4, 5, 6 },
      // Menu 1: 初级2 -4项
      { 7, 8, 9, 10 },
      { 50, 50, 50, 50}, 
      { 50, 50, 50, 50}, 
      { 50, 50, 50, 50}};
  // Number of submenu items per main menu item
  public final byte[] itemCounts = { 4, 0, 0, 0, 0, 0 };

  // ================================================================
  // Initialize menu
  // ================================================================

  /**
   * Load images if needed and create the menu sprite
   */
  public final void createMenu() {

    if (!imagesLoaded) {
      loadImages();
    }
    menu = new SpriteSheet(owner, "menu");
  }

  // ================================================================
  // Cleanup
  // ================================================================

  private void releaseImages() {
    imagesLoaded = false;
    // Release sprite
    menu = null;
    // Release menu images
    images = null;
    // Suggest garbage collection
    System.gc();
  }

  // ================================================================
  // Drawing
  // ================================================================

  /**
   * Draw the background images, stacked 40 pixels apart
   */
  public final void drawBackground() {
    int offsetX, offsetY;

    // Image sets 1 and 3 draw the background unshifted; the others use the centring offsets from
    // loadImages.
    if (owner.imageSet == 3 || owner.imageSet == 1) {
      offsetX = 0;
      offsetY = 0;
    }
    else {
      offsetX = xOffset;
      offsetY = yOffset;
    }

    for (int i = 0; i < 8; i++) {
      if (images[i] != null) {
        owner.drawImage(images[i], offsetX, offsetY + i * 40);
      }
    }
  }

  /**
   * Draw all visible menu items with cursor highlighting
   */
  public final void drawItems() {
    // menu is null after releaseImages until createMenu runs again, so nothing is drawn then.
    if (menu == null)
      return;

    drawBackground();

    for (int i = 0; i < itemCount; i++) {
      // Skip empty items
      if (itemIds[i] == 50)
        continue;

      // Determine if this item is selected
      byte selected = 0;
      // In states 2 and 3 the highlight follows the submenu cursor, otherwise the main cursor.
      if (state == 2 || state == 3) {
        if (i == cursorAlt)
          selected = 1;
      }
      else {
        if (i == cursor)
          selected = 1;
      }

      // Sprite frames: 2=normal, 3=selected
      int frame = selected + 2;

      // Frames 0/1 in states 0 and 1
      if (state < 2) {
        frame -= 2;
      }

      // Draw menu item sprite
      menu.drawFrameOffset(frame, itemPos[i][0], itemPos[i][1]);

      // Text color
      int textColor = 0x000000;
      if (selected == 1) {
        textColor = 0xff0000;
        if (state > 0 && i == 4) {
          textColor = 0x6e6eff;
        }
      }

      // Calculate text position
      int textX = (itemOffsets[owner.imageSet] + 6 - 4 * GameView.glyphWidth) / 2;
      int textY = (layoutParams[16 + owner.imageSet] + 6 - GameView.fontHeight) / 2;

      // Extra indent when sizeClass is 0
      if (owner.sizeClass == 0) {
        textX += 20;
      }

      // Draw text items
      owner.drawTextColored(menuLabels[itemIds[i]], itemPos[i][0] + textX - 2,
          itemPos[i][1] + textY, textColor);
    }
  }

  // ================================================================
  // Animation & Movement
  // ================================================================

  /**
   * Set current and target position for an item
   * 
   * @param index
   *          Item index
   * @param x
   *          Current x
   * @param y
   *          Current y
   * @param xTarget
   *          Target x
   * @param yTarget
   *          Target y
   */
  private void setItemPos(int index, int x, int y, int xTarget, int yTarget) {
    // Offset for selected item
    if (cursorAlt == index) {
      x -= 10;
      xTarget -= 10;
    }

    itemPos[index][0] = x;
    itemPos[index][1] = y;
    itemTarget[index][0] = xTarget;
    itemTarget[index][1] = yTarget;
  }

  /**
   * Check if item has reached target position
   */
  private boolean isAtTarget(int index) {
    return itemPos[index][0] == itemTarget[index][0]
        && itemPos[index][1] == itemTarget[index][1];
  }

  /**
   * Move all items towards their target positions
   */
  private void moveItems() {
    int direction, distance, speed, minSpeed;

    for (int i = 0; i < itemCount; i++) {
      for (int axis = 0; axis < 2; axis++) {
        if (itemPos[i][axis] != itemTarget[i][axis]) {
          distance = itemTarget[i][axis] - itemPos[i][axis];
          direction = distance;
          if (direction < 0)
            direction = -direction;

          // Speed proportional to distance
          speed = distance * 4 / 10;
          minSpeed = direction * 4 / 10;

          // At least one step when close to target
          if (minSpeed < 1) {
            speed = (distance < 0) ? -1 : 1;
          }
          itemPos[i][axis] += speed;
        }
      }
    }
  }

  // ================================================================
  // State Machine
  // ================================================================

  /**
   * Run a state transition
   */
  private void setState(int newState) {
    switch (newState) {
      // -------- Main Menu --------
      case 0: {
        state = 0;
        // Local count shadows the field; the field is only set once the loop has filled all
        // positions.
        int itemCount = pageItems[0].length;

        for (int i = 0; i < itemCount; i++) {
          itemIds[i] = pageItems[0][i];
          // Start at the right edge
          itemPos[i][0] = owner.screenWidth;
          itemPos[i][1] = layoutParams[12 + owner.imageSet] + i
              * layoutParams[owner.imageSet + 16];
          // Slide to position
          itemTarget[i][0] = owner.screenWidth - layoutParams[owner.imageSet];
          itemTarget[i][1] = itemPos[i][1];
        }

        // Selected item sticks out further
        itemTarget[cursor][0] -= 10;

        this.itemCount = itemCount;
        hasResult = false;
        break;
      }

      // -------- Open submenu --------
      case 1:
        state = 2;
        cursorAlt = 1;
        byte subCount = itemCounts[cursor];

        // Move current item to top
        itemIds[0] = itemIds[cursor];

        // Add submenu items
        for (int i = 0; i < subCount; i++) {
          itemIds[i + 1] = pageItems[1 + cursor][i];
        }

        itemCount = subCount + 1;
        itemTarget[0][0] = owner.screenWidth - layoutParams[4 + owner.imageSet];
        itemTarget[0][1] = layoutParams[12 + owner.imageSet] + 30;

        // Animate submenu items
        if (subCount > 0) {
          // Submenu items are released from the bottom up, starting at the last slot.
          targetIndex = itemCount - 1;
          setItemPos(targetIndex, itemPos[cursor][0]
              + layoutParams[owner.imageSet + 8], itemPos[cursor][1],
              itemTarget[0][0] + 15, itemTarget[0][1] + targetIndex
                  * layoutParams[owner.imageSet + 16]);
        }
        else {
          targetIndex = 0;
        }
        break;

      case 2:
        // Release the next submenu item once the previous one has moved away
        if (targetIndex > 1 && itemPos[targetIndex][1] > itemPos[cursor][1] + 30) {
          targetIndex--;
          setItemPos(targetIndex, itemPos[cursor][0]
              + layoutParams[owner.imageSet + 8], itemPos[cursor][1],
              itemTarget[0][0] + 15, itemTarget[0][1] + targetIndex
                  * layoutParams[owner.imageSet + 16]);
        }
        else {
          return;
        }
        break;

      case 3:
        state = 4;
        return;

      case 4:
        state = 3;
        // 子菜单收回到顶部项目
        for (int i = 1; i < itemCount; i++) {
          itemTarget[i][1] = itemPos[0][1];
        }
        break;

      case 5:
        state = 1;
        break;
    }
  }

  /**
   * Check the condition for a state transition
   */
  private boolean checkCondition(int condition) {
    switch (condition) {
      case 0: // Top item at target
        if (isAtTarget(0))
          return true;
        break;
      case 1: // Submenu items pending
        if (targetIndex > 0)
          return true;
        break;
      case 2: // Submenu collapsed
        // Collapse is judged only on item 1 reaching the header's height.
        if (itemPos[0][1] == itemPos[1][1])
          return true;
        break;
      case 3:
        return true;
      case 4: // Submenu fully open
        // The submenu can only be collapsed once every item is released and the header has
        // settled.
        if (state == 2 && targetIndex == 1 && isAtTarget(0))
          return true;
        break;
      case 5: // In main menu
        if(state == 0)
          return true;
        break;
    }
    return false;
  }

  // ================================================================
  // Main Loop
  // ================================================================

  /**
   * Main update loop - called every frame
   * 
   * @return Result code or 1000 if still running
   */
  public final int update() {
    // Return result if we have one ready
    if (hasResult && owner.isIdle()) {
      hasResult = false;
      releaseImages();
      return result;
    }


    // Update state based on conditions
    switch (state) {
      case 1:
        if (checkCondition(0))
          setState(1);
        break;
      case 2:
        if (checkCondition(1))
          setState(2);
        break;
      case 3:
        if(checkCondition(2))
          setState(3);
        break;
      case 4:
        if(checkCondition(3))
          setState(0);
    }

    // Animate items
    moveItems();
    return 1000;
  }

  // ================================================================
  // Input Handling
  // ================================================================

  /**
   * Handle key input
   * 
   * @param key
   *          Key constant
   */
  public final void handleKey(int key) {
    if (hasResult)
      return;

    switch (key) {
      case 0: // UP
      case 2: // DOWN
        if (state == 0 || state == 2) {
          // In the submenu the cursor wraps between 1 and the last slot so it never lands on the
          // header.
          byte targetCursor = (state == 2) ? cursorAlt : cursor;

          // 标记选定图标可以反弹
          itemTarget[targetCursor][0] += 10;

          // DOWN key
          if (key == 2) {
            // Wrap around selection
            if (state == 0) {
              if (targetCursor < itemCount - 1) {
                targetCursor++;
              }
              else {
                targetCursor = 0;
              }
            }
            // Scroll submenu
            if (state == 2) {
              if (targetCursor < itemCount - 1) {
                targetCursor++;
              }
              else {
                targetCursor = 1;
              }
            }
          }
          // UP key
          if (key == 0) {
            // Wrap around selection
            if (state == 0) {
              if (targetCursor > 0) {
                targetCursor--;
              }
              else {
                targetCursor = (byte) (itemCount - 1);
              }
            }
            // Scroll submenu
            if (state == 2) {
              if (targetCursor > 1) {
                targetCursor--;
              }
              else {
                targetCursor = (byte) (itemCount - 1);
              }
            }
          }

          // 启动反弹
          itemTarget[targetCursor][0] -= 10;

          if (state != 2 && state != 3) {
            cursor = targetCursor;
          }
          else {
            cursorAlt = targetCursor;
          }
        }
        owner.queueBgm(7, false);
        break;

      case 1:
      case 5:
        // Collapse the open submenu

        if(checkCondition(4))
          setState(4);
        break;

      case 4:

        if (state == 0) {
          switch (cursor) {
            case 0:
                if(checkCondition(5))
                  setState(5);

              break;

            case 1:
              if (!gmain.unlocked) {
                owner.showMessage(10);
              }
              break;

            case 2:
              owner.showMessage(3);
              break;

            case 3:
              owner.showMessage(6);
              break;

            case 5:
              owner.showMessage(7);
              break;

            case 4:
              if (!gmain.unlocked) {
                owner.showMessage(9);
              }
              break;

            case 6:
              gmain.quitApp();
              break;
            }
      }

        // Execute action for submenu
        if (state == 2) {
          // cursor indexes the row; only rows 0 to 3 exist, and cursorAlt must be within the row's
          // length.
          byte action = actionTable[cursor][cursorAlt];

          // Codes 1 to 9 end the menu through update; 0 does nothing.
          if (action < 10) {
            // Standard action
            if (action > 0) {
              result = action;
              hasResult = true;
            }
          }
          else if (action < 17) {
            // Show message
            owner.showMessage(action - 10);
          }
          else {
            // Special actions
            switch (action) {
              case 17:
                owner.showMessage(9);
                break;

              case 21:
                owner.showMessage(10);
                break;

              default:
                // Show message 7 with the page given by the action
                owner.showMessage(7);
                // subPage is set after showMessage, so the page given by the code is kept rather
                // than reset by the call.
                owner.messageBox.subPage = (byte) (action - 17);
                break;
            }
          }
        }

        owner.queueBgm(8, false);
        break;
    }
  }

}
