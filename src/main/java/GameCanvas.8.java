import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single game screen: each paint runs one frame, ticking shared counters and effects, drawing the
 * screen chosen by mode3, then sprites, HUD and the overlays painted straight onto Graphics.
 */
public final class GameCanvas extends Canvas {
  /**
   * Face 0, style 0, size 8 are the MIDP system face, plain style and small size.
   */
  protected static final Font  font = Font.getFont(0, 0, 8);
  public static int         score;
  static byte               mode3;
  static byte               dirY;
  static int                frameCounter;
  static int                cursorY;
  private static int        index;
  public static int         tick;
  static byte               busyTimer;
  GameCanvas2               engine;
  static GameCanvas         instance;
  MusicPlayer               dialog          = new MusicPlayer();
  static PayMenu            flags;
  private byte              nextState;
  static byte               phase;
  private String[]          labels          = new String[] { "", "", "", "", "" };
  private byte              cursor3         = 1;
  private byte              actorIndex      = 0;
  static String[][]         labels2;
  static String[][]         menuHints;
  static byte[][]           dataRows;
  int                       scrollOffset2   = 0;
  private boolean           dirty2;
  static byte               allCount;
  static byte               cardIndex;
  static byte               confirmed;
  private byte[][]          itemData;
  static boolean            pendingFlag;
  int                       anchor;
  String[]                  menuItems;
  static int                partyIndex;
  static int                experience;
  static int                mode;
  static boolean            busy;
  private byte              equipSlot;
  static byte               cursor;
  static int                priceRate;
  private int               scrollOffset;
  private byte[][]          shopItems;
  byte[][]                  list;
  int                       columns;
  private byte              effectId;
  private byte              partyCursor;
  static boolean            active;
  static String             banner;
  private String[]          optionLabels;
  private byte              itemIndex;
  private static byte       bgmId;
  private static byte       flashStep;
  private static final String[] aboutLines;
  private int               cameraY;
  private static boolean    busy2;
  private boolean           debugMode3;
  private String[]          gameTitles;
  private short[]           iconIds;

  protected final void paint(Graphics g) {
    // busyTimer and bgmId count down once per painted frame and stop at zero.
    if (busyTimer > 0)
      busyTimer--;
    g.setFont(font);
    if (bgmId > 0)
      bgmId--;
    // tick drives blinking: tick % 4 < 2 shows for two frames of every four, and tick % 3 == 0 for
    // one frame in three.
    tick++;
    // This runs before the mode switch; in mode 26 updatePopup is called again, so with busy2 set
    // it runs twice in that frame.
    if (busy2) {
      updatePopup();
    }
    EffectRenderer.updateEffects();
    EffectRenderer.updatePendingEffects();
    GameCanvas2.updateTimers();

    // A mode3 with no case draws nothing here but still gets sprites and HUD below.
    switch (mode3) {
    case -5:
      drawIntro(g, -5);
      break;
    case -4:
      drawIntro(g, -4);
      break;
    case -3:
      drawIntro(g, -3);
      break;
    case -2: {
      Graphics gfx = g;
      GameCanvas canvas = this;
      clearScreen(gfx, 0);
      GameAssets.addTextEntry((byte) 4, (new String[] { "要打开声音吗？" })[0], StageMap.cameraX + 120, StageMap.cameraY + 160, 33, 16777215, 50);
      drawSoftKeys("确定", "取消");
      break;
    }
    case -1:
      drawIntro(g, -1);
      break;
    case 0: {
      clearScreen(g, 0);
      Graphics gfx = g;
      GameCanvas canvas = this;
      clearScreen(gfx, 0);
      break;
    }
    case 1:
      clearScreen(g, 0);
      drawMainMenu();
      break;
    case 2: {
      clearScreen(g, 0);
      GameCanvas canvas = this;
      StageMap.resetCamera(0, 0);
      GameCanvas2.fillScreen(0, 0);
      GameAssets.addImageEntry(152, StageMap.cameraX, StageMap.cameraY, 20, (byte) 0, 0);
      // frameCounter indexes an 8-entry table, so it must stay in 0..7 in mode 2; the source x is
      // entry * 12, e.g. 3 gives 36.
      GameAssets.addImageRegionEntry(138, 88, 301, 0, (new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 })[frameCounter] * 12, 64, 12, 36, (byte) 0, 10);
      if (tick % 4 < 2) {
        GameAssets.addImageEntry(140, 80, 299, 36, (byte) 0, 10);
        GameAssets.addImageEntry(140, 152, 299, 36, (byte) 0, 10);
      }
      // The offsets sum to x + 72, y + 284; the bar pieces below sit inside this box.
      drawBorderBox(StageMap.cameraX + 11 + 62 + 5 - 6, StageMap.cameraY + 189 + 23 + 39 + 5 + 28, 92, 22, 5);
      // Left cap at box x + 3, three middle pieces 10 px apart from x + 33, and the end piece at x
      // + 63.
      GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 11 + 62 + 8 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, GameTables.musicCues[2], 20, (byte) 0, 6);
      GameAssets.addImageRegionEntry(135, StageMap.cameraX + 11 + 62 + 8 + 28 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, 55, 21, 10, 16, 20, (byte) 0, 6);
      GameAssets.addImageRegionEntry(135, StageMap.cameraX + 11 + 62 + 18 + 28 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, 55, 21, 10, 16, 20, (byte) 0, 6);
      GameAssets.addImageRegionEntry(135, StageMap.cameraX + 11 + 62 + 28 + 28 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, 55, 21, 10, 16, 20, (byte) 0, 6);
      GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 11 + 62 + 8 + 58 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, GameTables.musicCues[2], 20, (byte) 1, 6);
      // tick % 8 holds frame 0 for five ticks, then plays 1, 2, 3; source x is frame * 19, e.g.
      // tick % 8 == 6 gives 38.
      GameAssets.addImageRegionEntry(258, 184, 319, 0, (new byte[] { 0, 0, 0, 0, 0, 1, 2, 3 })[tick % 8] * 19, 55, 19, 36, (byte) 0, 10);
      break;
    }
    case 3:
      drawAnimatedMenuBox(StageMap.cameraX, StageMap.cameraY);
      break;
    case 4: {
      int originX = StageMap.cameraX;
      int y = StageMap.cameraY;
      int x = originX;
      GameCanvas canvas = this;
      drawOverlay();
      drawBorderBox(x + 8, y + 40, 224, 254, 10);
      GameAssets.addTextEntry((byte) 4, "声音设置", x + 120, y + 10, 33, 0, 11);
      GameAssets.addTextEntry((byte) 4, "音量", x + 120 - 40, y + 4 + 120, 33, 0, 11);
      GameAssets.addTextEntry((byte) 4, new StringBuffer().append(MusicPlayer.volume).append("%").toString(), x + 120 + 30, y + 4 + 120, 33, 0, 11);
      drawArrow(x + 120 + 30 - 35, y + 4 + 120, 3, 11);
      drawArrow(x + 120 + 30 + 35, y + 4 + 120, 1, 11);
      canvas.drawTextPanel(x, y);
      break;
    }
    case 5:
      drawHelp(StageMap.cameraX, StageMap.cameraY);
      break;
    case 6: {
      int originX = StageMap.cameraX;
      int y = StageMap.cameraY;
      int x = originX;
      GameCanvas canvas = this;
      drawOverlay();
      drawBorderBox(x + 8, y + 40, 224, 254, 10);
      GameAssets.addTextEntry((byte) 4, "关于", x + 120, y + 10, 33, 0, 1);
      canvas.drawPagedList(x + 12, StageMap.cameraY + 75, aboutLines, 11, 0, 9000);
      canvas.drawTextPanel(x, y);
      break;
    }
    case 7:
      engine.update();
      engine.draw(g);
      break;
    case 8: {
      clearScreen(g, 0);
      int originX = StageMap.cameraX;
      int y = StageMap.cameraY;
      int x = originX;
      GameCanvas canvas = this;
      drawOverlay();
      drawBorderBox(x + 80, y + 148, 80, 24, 5);
      GameAssets.addTextEntry((byte) 4, "游戏结束", x + 120, y + 148 + 12, 33, 0, 20);
      GameAssets.addTextEntry((byte) 4, "按任意键回主菜单", x + 120, y + 320 - 30, 33, tick % 3 == 0 ? 16777215 : 12301493, 20);
      break;
    }
    case 9:
      // Mode 9 draws nothing here; the pause text is painted at the end of paint so it lands above
      // sprites and HUD.
      debugMode3 = false;
      break;
    case 10:
      GameCanvas2.updateMap();
      engine.draw(g);
      break;
    case 11:
      GameCanvas2.updateMap();
      engine.draw(g);
      drawMapMenu(StageMap.cameraX, StageMap.cameraY, 9000);
      break;
    case 12:
    case 27:
      drawStorage(StageMap.cameraX, StageMap.cameraY, 10);
      break;
    case 13: {
      engine.draw(g);
      GameCanvas2.updateMap();
      GameCanvas canvas = this;
      // On sweep completion the engine's modeStep is reset so mode 15 starts its step count from
      // zero.
      if (updateSweep()) {
        setMode((byte) 15);
        canvas.engine.modeStep = 0;
      }
      break;
    }
    case 14:
      updateTransition();
      break;
    case 15: {
      GameCanvas canvas = this;
      // setMode(54) is called after setMode(7), so with pendingFlag set 54 is the last mode
      // requested. The flag is cleared so this happens once.
      setMode((byte) 7);
      if (pendingFlag) {
        // Seven blank labels and itemIndex 0 give mode 54 an empty list to fill.
        canvas.optionLabels = new String[] { "", "", "", "", "", "", "" };
        canvas.itemIndex = 0;
        setMode((byte) 54);
        pendingFlag = false;
      }
      bgmId = 3;
      canvas.engine.textFrame = 0;
      canvas.engine.showNameTag = true;
      engine.draw(g);
      break;
    }
    case 16:
      clearScreen(g, 0);
      showEnding();
      break;
    case 17: {
      clearScreen(g, 0);
      int originX = StageMap.cameraX;
      int y = StageMap.cameraY;
      int x = originX;
      GameCanvas canvas = this;
      drawOverlay();
      drawBorderBox(x + 50, y + 148, 140, 30, 5);
      GameAssets.addTextEntry((byte) 4, "正在退出游戏", x + 50 + 70, y + 148 + 12, 33, 0, 10);
      // frameCounter is checked after incrementing, so exit fires on the pass where it reaches 11.
      if (++frameCounter > 10) {
        GameMIDlet.exitApp();
      }
      break;
    }
    case 18: {
      clearScreen(g, 0);
      int originX = StageMap.cameraX;
      int y = StageMap.cameraY;
      int x = originX;
      GameCanvas canvas = this;
      drawOverlay();
      drawBorderBox(x + 50, y + 148, 140, 30, 5500);
      GameAssets.addTextEntry((byte) 4, "正在返回主界面", x + 50 + 70, y + 148 + 12, 33, 0, 5702);
      // The bank release runs once, on the pass where frameCounter reads 1 before its increment.
      if (frameCounter == 1) {
        GameAssets.releaseBanksExcept(new int[0]);
      }
      if (++frameCounter > 10) {
        setMode((byte) 2);
      }
      break;
    }
    case 19:
    case 21:
      GameCanvas2.updateCamera();
      GameCanvas2.drawLayers(0, 0, 1000);
      engine.scene.render();
      BattleScene.drawEffectList(BattleScene.effects, 2000);
      BattleScene.drawEffectList(BattleScene.pendingEffects, 2000);
      // Mode 21 renders the same scene as 19 but frozen: no events, scene update, effect update,
      // actor update or hit resolution.
      if (mode3 != 21) {
        SceneLoader.runEvents();
        engine.scene.update();
        // Effects advance only in battle states 1 and 18. Hits are resolved only in state 1, after
        // the actors have moved.
        if (BattleScene.state == 1 || BattleScene.state == 18) {
          BattleScene.updateEffects(BattleScene.effects);
          BattleScene.updateEffects(BattleScene.pendingEffects);
          BattleScene.updateFlyingEffects();
        }
        GameCanvas2.updateActors();
        if (BattleScene.state == 1) {
          BattleScene.resolveHits();
        }
      }
      break;
    case 20: {
      engine.draw(g);
      GameCanvas canvas = this;
      // Timeline: white flash on frame 1, black fill and caption from frame 6, and on frame 7 the
      // battle is set up and mode 22 begins.
      if (frameCounter == 1) {
        GameCanvas2.flash(2, 16777215);
      }
      if (frameCounter >= 6) {
        StageMap.resetCamera(0, 0);
        if (frameCounter == 7) {
          canvas.engine.prepareBattle();
          StageMap.centerY = 240;
          setMode((byte) 22);
          // The camera is zeroed after prepareBattle, so these values hold whatever that call set.
          // Mode 22 relies on a camera at 0,0.
          StageMap.cameraX = 0;
          StageMap.cameraY = 0;
          MusicPlayer.playTrack(5, -1);
        }
        GameCanvas2.fillScreen(0, 9000);
        GameAssets.addTextEntry((byte) 4, "player99 BT", StageMap.cameraX + 120, StageMap.cameraY + 320 - 50, 33, 16777215, 9000);
      }
      frameCounter++;
      break;
    }
    case 22: {
      engine.scene.update();
      engine.scene.render();
      GameCanvas canvas = this;
      // Frames 0..4 slide a black band down 64 px per frame (frameCounter << 6, e.g. frame 3 gives
      // +192). Frames 5..10 step the arcs. After frame 10 the whole area alternates red and white
      // each frame.
      if (frameCounter >= 5 && frameCounter <= 10) {
        // flashStep counts up on each of frames 5..10, but arcs are drawn only for steps 0..3,
        // moving 15 px per step.
        if (flashStep <= 3) {
          GameAssets.addArcEntry((byte) 2, StageMap.cameraX - 325 + 33 - 15 - flashStep * 15, StageMap.cameraY - 1500 + 18 - 15 - flashStep * 15, 600, 1800, 0, 360, true, 20, 0, 10000);
          GameAssets.addArcEntry((byte) 2, StageMap.cameraX - 325 + 33 - 15 + 2 + flashStep * 15, StageMap.cameraY - 1500 + 18 - 15 + 2 + flashStep * 15, 600, 1800, 0, 360, true, 20, 16777215, 9999);
          // 720 x 960 at camera - (240, 320) covers three screen widths and heights centred on the
          // 240 x 320 view.
          GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 240, StageMap.cameraY - 320, 720, 960, true, 20, 0, 9998);
        }
        flashStep++;
      } else if (frameCounter > 10) {
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 240, StageMap.cameraY - 320, 720, 960, true, 20, frameCounter % 2 == 0 ? 16711680 : 16777215, 9998);
      } else {
        flashStep = 0;
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 240, StageMap.cameraY + (frameCounter << 6), 720, 320, true, 20, 0, 10001);
        GameAssets.addArcEntry((byte) 2, StageMap.cameraX - 325 + 33 - 15 - flashStep * 15, StageMap.cameraY - 1500 + 18 - 15 - flashStep * 15, 600, 1800, 0, 360, true, 20, 0, 10000);
        // With flashStep 0 these fixed coordinates equal the camera-relative form of the line
        // above (-307 + 2, -1497 + 2) only while the camera is at 0,0, as mode 20 leaves it.
        GameAssets.addArcEntry((byte) 2, -305 + flashStep * 15, -1495 + flashStep * 15, 600, 1800, 0, 360, true, 20, 16777215, 9999);
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 240, StageMap.cameraY - 320, 720, 960, true, 20, 0, 9998);
      }
      int finished;
      // At frame 15 flashStep is reset and the battle proper (mode 19) starts from phase 0.
      if (++frameCounter >= 15) {
        flashStep = 0;
        finished = 1;
      } else {
        finished = 0;
      }
      if (finished != 0) {
        setMode((byte) 19);
        canvas.engine.scene.setPhase((byte) 0);
      }
      break;
    }
    case 23:
      resetGame();
      break;
    case 24:
    case 99:
      flags.draw(StageMap.cameraX, StageMap.cameraY);
      break;
    case 25:
      drawSellDialog(StageMap.cameraX, StageMap.cameraY);
      break;
    case 26:
      if (pendingFlag) {
        drawCardScreen(StageMap.cameraX, StageMap.cameraY);
      } else if (GameCanvas2.inBattle) {
        engine.scene.render();
      } else {
        engine.draw(g);
      }
      updatePopup();
      break;
    case 28: {
      GameCanvas canvas = this;
      GameCanvas2.fillScreen(0, 10);
      GameAssets.addTextEntry((byte) 4, "请稍候", StageMap.cameraX + 120, StageMap.cameraY + 160, 33, 16777215, 10);
      if (frameCounter == 1) {
        GameAssets.releaseImagesExcept(new int[0]);
      }
      if (++frameCounter >= 2) {
        setMode(canvas.nextState);
      }
      break;
    }
    case 29:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawBagScreen(StageMap.cameraX, StageMap.cameraY, 1);
      break;
    case 30:
    case 35:
    case 56: {
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      int originX = StageMap.cameraX;
      int y = StageMap.cameraY;
      int x = originX;
      GameCanvas canvas = this;
      // A bagSlots row is [count, category, index]; category 0 indexes equipments, any other value
      // indexes items. An empty slot returns to dirY, except in mode 56.
      byte count = GameCanvas2.bagSlots[cursor][0];
      byte category = GameCanvas2.bagSlots[cursor][1];
      byte slotIndex = GameCanvas2.bagSlots[cursor][2];
      if (count == 0 && mode3 != 56) {
        setMode(dirY);
        break;
      }
      if (mode3 == 31 && !SceneLoader.ready) {
        break;
      }
      int offsetX = 32;
      int offsetY = 58;
      if (mode3 == 56) {
        offsetX = 58;
        offsetY = 132;
      }
      byte param1 = slotIndex;
      byte param2 = category;
      int options;
      if (mode3 == 56) {
        // Mode 56 offers 3 options when the hero's selected equip slot is filled, otherwise 2.
        // Kind 3 items always get 3, kind 2 only while the battle menu is visible, and equipment
        // gets 2.
        options = GameCanvas2.heroes[GameCanvas2.party[partyIndex]].equipSlots[index][0] != 0 ? 3 : 2;
      } else if (param2 != 0) {
        if (GameCanvas2.items[param1].kind == 3) {
          options = 3;
        } else if (GameCanvas2.items[param1].kind == 2 && BattleScene.menuVisible) {
          options = 3;
        } else {
          options = 2;
        }
      } else {
        options = 2;
      }
      int optionCount = options;
      // effectId holds the last option index, e.g. 3 options give 2.
      canvas.effectId = (byte) (optionCount - 1);
      // Columns 0..3 put the marker 45 px right of the cell, later columns 9 px left; cells are 22
      // px apart, so column 5 sits at offsetX - 9 + 110.
      int shiftX = cursor % canvas.columns < 4 ? 45 : -9;
      // Each extra option raises the marker 9 px: 1 option is 61, 2 is 52, 3 is 43.
      int shiftY = optionCount == 1 ? 61 : (optionCount == 2 ? 52 : 43);
      canvas.drawMarker(x + offsetX + shiftX + cursor % canvas.columns * 22, y + offsetY + shiftY, optionCount, 10);
      break;
    }
    case 31:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawItemList(StageMap.cameraX, StageMap.cameraY);
      break;
    case 33:
      // Mode 1 slides the panel up 20 px per frame to a cap of 211, then becomes 2. Mode 3 slides
      // it back to 0, then becomes 0. After 11 frames 220 clamps to 211.
      if (mode == 1) {
        experience += 20;
        if (experience >= 211) {
          experience = 211;
          mode = 2;
        }
      }
      if (mode == 3) {
        experience -= 20;
        if (experience <= 0) {
          experience = 0;
          mode = 0;
        }
      }
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawDetails(StageMap.cameraX, StageMap.cameraY - experience);
      break;
    case 34:
      drawCardScreen(StageMap.cameraX, StageMap.cameraY);
      SceneLoader.runEvents();
      break;
    case 36:
    case 57: {
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      int layer = 2;
      int y = originY;
      int x = originX;
      GameCanvas canvas = this;
      drawBorderBox(x + 70, y + 128, 100, 64, 2);
      byte count = GameCanvas2.bagSlots[cursor][0];
      byte category = GameCanvas2.bagSlots[cursor][1];
      byte slotIndex = GameCanvas2.bagSlots[cursor][2];
      String itemName = mode3 == 57 ? GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[partyIndex]].equipSlots[index][2]].name
          : (category == 0 ? GameCanvas2.equipments[slotIndex].name : GameCanvas2.items[slotIndex].name + "X" + count);
      GameAssets.addTextEntry((byte) 4, mode3 == 57 ? "确定卸下" : "确定丢弃", x + 70 + 50, y + 128 + 12, 33, 0, 2);
      GameAssets.addTextEntry((byte) 4, itemName, x + 70 + 50, y + 128 + 29, 33, 7679249, 2);
      canvas.drawHorizontalMarker(x, y + 128 + 43, 10, 1, 2);
      break;
    }
    case 37:
      drawItemList(StageMap.cameraX, StageMap.cameraY);
      drawTimedBox(StageMap.cameraX, StageMap.cameraY, 2000);
      break;
    case 38: {
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      byte[][] slots = list;
      GameCanvas canvas = this;
      drawMenuWithList(originX, originY, slots);
      break;
    }
    case 39: {
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      byte[][] slots = list;
      GameCanvas canvas = this;
      drawMenuWithList(originX, originY, slots);
      drawListPopup(StageMap.cameraX, StageMap.cameraY, 10000);
      break;
    }
    case 40: {
      SceneLoader.runEvents();
      drawItemList(StageMap.cameraX, StageMap.cameraY);
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      int y = originY;
      int x = originX;
      GameCanvas canvas = this;
      drawPartyMenu(x - 5, y, 1, 2000);
      // This checks the instance field cameraY, not StageMap.cameraY; the description shows only
      // when the selected equip slot is filled.
      if (GameCanvas2.heroes[GameCanvas2.party[canvas.partyCursor]].equipSlots[canvas.equipSlot][0] != 0 && canvas.cameraY != 0) {
        drawBorderBox(StageMap.cameraX + 2, StageMap.cameraY + 320 - 67, 236, 67, 10000);
        canvas.drawScrollingText(GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[canvas.partyCursor]].equipSlots[canvas.equipSlot][2]].description, StageMap.cameraX + 30, StageMap.cameraY + 310, 70, 8, 20, 13000, 1, 0);
      }
      canvas.drawTextPanel(x, y);
      break;
    }
    case 41: {
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      byte[][] slots = this.shopItems;
      GameCanvas canvas = this;
      drawMenuWithList(originX, originY, slots);
      break;
    }
    case 42: {
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      byte[][] slots = this.shopItems;
      GameCanvas canvas = this;
      drawMenuWithList(originX, originY, slots);
      int originX2 = StageMap.cameraX;
      int originY2 = StageMap.cameraY;
      int y = originY2;
      int x = originX2;
      GameCanvas canvas2 = this;
      byte count = this.shopItems[cursor][0];
      byte itemId = canvas2.shopItems[cursor][2];
      if (count == 0) {
        setMode(dirY);
        break;
      }
      // The price is base * priceRate / 100 in int, then cut to short, e.g. 150 at rate 80 gives
      // 120. Results above 32767 wrap.
      short price = (short) (GameCanvas2.equipments[itemId].price * priceRate / 100);
      String itemName = GameCanvas2.equipments[itemId].name;
      drawBorderBox(x + 48, y + 128, 144, 80, 10000);
      GameAssets.addTextEntry((byte) 4, "以" + price + "两购买", x + 120, y + 128 + 12, 33, 0, 10000);
      GameAssets.addTextEntry((byte) 4, itemName, x + 120, y + 128 + 32, 33, 7679249, 10000);
      canvas2.drawHorizontalMarker(x, y + 128 + 50, 10, 0, 10000);
      // active marks a confirmation and is cleared after one use. The bag-space check comes before
      // the money check, and money is taken only when both pass.
      if (active) {
        if (count != 0) {
          if (GameCanvas2.hasFreeSlot(GameCanvas2.bagSlots)) {
            if (GameCanvas2.money < price) {
              showDialog(new String[] { "钱不够了" });
              if (PayMenu.smsCounts[5] == 0) {
                flags.selectItem(0);
              }
              // On too little money this breaks before setMode(41), so the screen stays in mode
              // 42.
              active = false;
              break;
            }
            GameCanvas2.money -= price;
            GameCanvas2.addItem(canvas2.shopItems[cursor], GameCanvas2.bagSlots);
            showDialog(new String[] { "买入 " + itemName + "×" + count });
          } else {
            showDialog(new String[] { "包裹已经满了" });
          }
        }
        setMode((byte) 41);
        active = false;
      }
      break;
    }
    case 43:
      drawItemList(StageMap.cameraX, StageMap.cameraY);
      break;
    case 44: {
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      int y = originY;
      int x = originX;
      GameCanvas canvas = this;
      // Selling reads the slot at scrollOffset, not at cursor.
      byte count = GameCanvas2.bagSlots[canvas.scrollOffset][0];
      byte category = GameCanvas2.bagSlots[canvas.scrollOffset][1];
      byte slotIndex = GameCanvas2.bagSlots[canvas.scrollOffset][2];
      if (count == 0) {
        setMode(dirY);
        break;
      }
      short price = (short) ((category == 0 ? GameCanvas2.equipments[slotIndex].price : GameCanvas2.items[slotIndex].price) * priceRate / 100);
      String itemName = (category == 0 ? GameCanvas2.equipments[slotIndex].name : GameCanvas2.items[slotIndex].name) + "×" + count;
      drawBorderBox(x + 48, y + 128, 144, 79, 10);
      // Sale value is a third of price * count, e.g. 100 * 2 / 3 = 66. The payout below is raised
      // to at least 1.
      GameAssets.addTextEntry((byte) 4, "以" + price * count / 3 + "两出售", x + 120, y + 128 + 12, 33, 0, 10);
      GameAssets.addTextEntry((byte) 4, itemName, x + 120, y + 128 + 32, 33, 7679249, 10);
      canvas.drawHorizontalMarker(x, y + 128 + 53, 10, 0, 10);
      if (active) {
        // quest items in this range cannot be sold
        if (category == 1 && slotIndex >= 37 && slotIndex <= 41) {
          showDialog(new String[] { "不可卖出" });
          setMode((byte) 43);
          // frameCounter is restored from cursorY on both branches so the list returns to its
          // saved position.
          frameCounter = cursorY;
        } else {
          GameCanvas2.money += Math.max(1, price * count / 3);
          canvas.engine.removeItem(canvas.scrollOffset, count, (byte) 43, true);
          frameCounter = cursorY;
        }
        active = false;
      }
      break;
    }
    case 46:
      drawStatusScreen(StageMap.cameraX, StageMap.cameraY);
      break;
    case 47:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawSkipConfirmDialog(StageMap.cameraX, StageMap.cameraY, menuItems);
      break;
    case 48:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawTitleScreen(StageMap.cameraX, StageMap.cameraY);
      break;
    case 49:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawDetailContent(StageMap.cameraX, StageMap.cameraY, menuItems);
      break;
    case 50:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      if (!busy2) {
        drawDetailScreen(StageMap.cameraX, StageMap.cameraY);
      }
      // cursor3 splits into row cursor3 / 3 and column cursor3 % 3, e.g. 4 gives [1][1].
      drawScrollingText(menuHints[actorIndex][GameTables.stateTransitions[actorIndex][cursor3 / 3][cursor3 % 3]], StageMap.cameraX + 30, StageMap.cameraY + 210 + 12 + 60, 60, 8, 20, 130, 1, 0);
      break;
    case 53: {
      GameCanvas canvas = this;
      if (engine.isSceneDone()) {
        setMode((byte) 13);
        StageMap.cameraX = StageMap.spawnCount;
        StageMap.cameraY = StageMap.spawnTimer;
      }
      break;
    }
    case 54: {
      GameCanvas canvas = this;
      if (frameCounter == 0) {
        canvas.optionLabels = new String[] { "", "", "", "", "", "", "" };
        // Runs only on the first frame. Rows hold pairs [itemId, count], each added as [count, 1,
        // itemId] to match the bagSlots layout. optionLabels has 7 entries, so a row holds at most
        // 7 pairs.
        for (int i = 0; i < canvas.itemData[cardIndex].length; i += 2) {
          GameCanvas2.addItem(new byte[] {
            canvas.itemData[cardIndex][i + 1],
            1,
            canvas.itemData[cardIndex][i] }, GameCanvas2.bagSlots);
          canvas.optionLabels[canvas.itemIndex] = "获得" + GameCanvas2.items[canvas.itemData[cardIndex][i]].name;
          canvas.itemIndex++;
        }
      }
      // width is the left offset of a 168 px box, e.g. (240 - 168) / 2 = 36. height is the top: 3
      // items on 320 give (320 - 8 - 60) / 2 = 126. Only tmp[3], which is 0, is used.
      short width = (short) ((StageMap.screenWidth - 168) / 2);
      short height = (short) ((StageMap.screenHeight - 8 - 20 * canvas.itemIndex) / 2);
      int[] tmp = { (StageMap.screenWidth - width) / 2, (StageMap.screenWidth - width) / 4, (StageMap.screenWidth - width) / 8, 0 };
      drawBorderBox(StageMap.cameraX + width + tmp[3], StageMap.cameraY + height, 168, 8 + 20 * canvas.itemIndex, 9999);
      for (int i = 0; i < canvas.itemIndex; i++) {
        GameAssets.addTextEntry((byte) 4, canvas.optionLabels[i], StageMap.cameraX + width + 84 + tmp[3], StageMap.cameraY + height + 12 + i * 20, 33, 3038870, 9999);
      }
      frameCounter++;
      break;
    }
    case 58:
      flags.draw(StageMap.cameraX, StageMap.cameraY);
      break;
    case 115: {
      int originX = StageMap.cameraX;
      int originY = StageMap.cameraY;
      int y = originY;
      int x = originX;
      GameCanvas canvas = this;
      GameCanvas2.fillScreen(0, 10);
      // frameCounter indexes both gameTitles and iconIds, so it must be valid for both. The arrows
      // appear only when a next or previous entry exists.
      GameAssets.addTextEntry((byte) 4, canvas.gameTitles[frameCounter], x + 120, y + 15, 33, 16777215, 10);
      GameAssets.addImageEntry(canvas.iconIds[frameCounter], x + 32, y + 60, 20, (byte) 0, 10);
      GameAssets.addImageEntry(145, x + 40, y + 30 + 165 + 10, 20, (byte) 0, 10);
      if (frameCounter != canvas.gameTitles.length - 1) {
        GameAssets.addTextEntry((byte) 4, ">>", x + 240 - 20, y + 160 - 10, 17, 16777215, 10);
      }
      if (frameCounter != 0) {
        GameAssets.addTextEntry((byte) 4, "<<", x + 20, y + 160 - 10, 17, 16777215, 10);
      }
      drawSoftKeys("立即下载", "返回菜单");
      break;
    }
    default:
      break;
    }

    renderSprites(g);
    drawHud(StageMap.cameraX, StageMap.cameraY);

    // This panel is drawn straight on Graphics after renderSprites and drawHud. Its height is 25
    // plus 20 per label, so 5 labels give 125.
    if (mode3 == 50 && !busy2) {
      drawPage(g, actorIndex);
      if (dirty2) {
        // The clip is reset to the full 240 x 320 screen because earlier drawing may have left a
        // narrower one.
        g.setClip(0, 0, 240, 320);
        g.setColor(2523318);
        g.drawRoundRect(10, 100, 220, 25 + labels.length * 20, 5, 5);
        g.setColor(16774098);
        g.fillRoundRect(11, 101, 219, 25 + labels.length * 20 - 1, 5, 5);
        g.setColor(0);
        g.drawString("天赋成长需求", 120, 104, 17);
        for (int i = 0; i < labels.length; i++) {
          g.drawString(labels[i], 120, 124 + i * 20, 17);
        }
      }
    }

    if (mode3 == 51) {
      drawTypewriter(g, banner);
    }

    if (mode3 == 9) {
      // Anchor 17 is HCENTER | TOP; the text blinks red one frame in three.
      g.setColor(tick % 3 == 0 ? 16711680 : 16777215);
      g.drawString("暂 停", 120, 160, 17);
      g.drawString("按任意键返回", 120, 180, 17);
    }
  }
}
