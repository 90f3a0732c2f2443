import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    // 系统字体，普通样式，小号
    protected static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // 未被使用的局部数组
        byte[][] barRects = {
                {
                        0, 0, 42, 43
                },
                {
                        42, 0, 18, 33
                },
                {
                        61, 0, 17, 19
                },
                {
                        62, 20, 14, 21
                }
        };
    }

    // 字体高度（像素）
    public static int fontHeight = font.getHeight();
    static byte screenMode = -4;
    static byte previousMode = -4;
    static int frameCounter = 0;
    static int savedTab = 0;
    private static int savedEquipSlot = 0;
    private boolean paused = false;

    public static byte[] party = new byte[] { -1, -1, -1, -1, -1, -1, -1 };

    static byte[] partyMembers = new byte[] { -1, -1, -1, -1, -1 };

    public static int tick = 0;

    static byte busyTimer = 0;
    GameCanvas2 engine;
    static GameCanvas instance = null;
    MusicPlayer musicPlayer = new MusicPlayer();
    static PayMenu payMenu;

    private byte nextState;

    public static String message;
    private byte[] headIds = new byte[3];
    private byte selectedRow;
    static byte phase = 0;
    private String[] labels = new String[] { "", "", "", "", "" };
    private byte skillCell = 1;
    private byte skillHero = 0;
    static String[][] talentNames = new String[5][15];
    static String[][] talentDescs = new String[5][15];
    static byte[][] labelIds = new byte[5][15];
    static byte[][] materialPairCounts = new byte[5][15];
    int offsetX = 0;
    int offsetY = 0;
    private byte[] stepLengths = { 11, 9, 7 };
    private byte stepIndex = 1;
    private byte[] shortfalls = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private boolean shortfallShown;
    private byte[][] recipeItems;
    static byte visibleRow = 0;
    private static byte savedVisibleRow = 0;
    private int detailView;
    private String[] enemyNames;
    static byte[] openTasks = new byte[0x14];
    static byte openTaskCount = 0;
    static byte[] doneTasks = new byte[0x46];
    static byte doneTaskCount = 0;
    static byte cardIndex = 0;
    static byte cardChosen = 0;
    static boolean pendingFlag = false;
    private String[] cardNames;
    private byte[][] cardMonsters;
    private byte[][] cardRewards;
    byte editLevel;
    private String[] cardDescs;
    private byte cardCost;
    private byte[] cardCounts;
    private byte[] cardSlots;
    private byte hoverSlot;

    private static boolean subViewOpen = false;
    private boolean swapYes;
    private boolean dirty;
    private byte attrIndex;
    private byte listedAttr;
    static boolean attributesFocused = false;
    private String[][] aiOptionLabels;
    byte[][] aiSettings;
    int selectedEntry;
    private int savedSelection;
    String[] menuItems;
    byte[][] tabCounts;
    static int currentIndex;
    static int panelSlide;
    static int mode;
    static boolean busy = false;
    private byte[][] headRects;
    private byte[][] enemyMap;

    String[][] moveNames;
    private byte[][] figureOffsets;
    private byte[][] figureFrames;
    private byte[][] figureClips;
    private boolean bypassNav;
    private byte[][] nameRects;

    private static short[][] positions = {
            {
                    71, 154
            },
            {
                    106, 119
            },
            {
                    140, 154
            },
            {
                    106, 189
            }
    };
    private byte equipSlot;
    private byte equipPick;
    private boolean fromStatusScreen;
    private boolean hasArmor;
    private byte battleAction;
    private byte[] commandBuffer;
    private byte[][] matches;

    static byte cursor = 0;

    byte[][] tabItemIds;
    byte[][] tabSlots;
    byte[] tabLengths;
    static int priceRate = 100;
    private int sellSlot;
    private byte[][] equipShopEntries;
    byte[][] itemShopEntries;
    byte buyCount;
    int columns = 8;

    static byte poemSpeed = 1;

    private byte menuSel;
    private byte lastOption;
    byte yesNoChoice;
    private byte equipCursor;

    static int poemHalfColumn = 0;
    static boolean active = false;
    private byte saveSlot;
    private boolean saving;

    private int revealIndex;

    static int poemHoldFrames = 0;
    static String poemText = "";
    static int poemColor = 0;
    private String[] rewardLabels;
    private byte rewardCount;
    private boolean optionChosen;
    private static byte keyDelay = 0;
    private String[] tips;
    private String tipText;
    private static String speakerText;
    static int choiceRow;
    static String statusText;
    static String[] choiceOptions;
    static String[] textChars;
    private static char[] charColors;
    static int scrollTop;
    private static int pageStart;
    private static int pageEnd;
    private static int headId;
    private static int headSide;
    private static int savedScrollTop;
    private static boolean pageConfirmed;
    static int headColumn = 0;
    private static byte flashStep = 0;
    private static byte cellSize = 30;
    private static byte wipeStep;
    private static final String[] aboutLines = new String[] { "\u5f00\u53d1\u5546\uff1a", "\u793a\u4f8b\u8f6f\u4ef6\u516c\u53f8", "\u53d1\u884c\u5546:\u793a\u4f8b\u53d1\u884c\u5546", "\u5ba2\u670d\u7535\u8bdd:", "000-00000000", "00000000000", "\u5ba2\u670d\u90ae\u7bb1:", "support@", "mail.example" };
    private static final String[] helpItems = new String[] {
                    "[\u6545\u4e8b\u80cc\u666f]",
                    "\u4e03\u56fd\u4e4b\u6218\uff0c\u6b8b\u66b4\u7684",
                    "\u79e6\u56fd\u83b7\u80dc\uff0c\u4f20\u95fb\u662f",
                    "\u4f9d\u9760\u90aa\u6559\u7684\u529b\u91cf\uff0c",
                    "\u667a\u8005\u591c\u89c2\u661f\u8c61\uff0c\u53d1",
                    "\u73b0\u53ea\u6709\u67d0\u56fd\u7684\u592a\u5b50",
                    "\u957f\u5927\u6210\u4eba\uff0c\u624d\u80fd\u963b",
                    "\u6b62\u8fd9\u573a\u6d69\u52ab",
                    "",
                    "[\u64cd\u4f5c\u4ecb\u7ecd]",
                    "\u65b9\u5411\u4e0a\u952e\uff08\u6570\u5b572\u952e\uff09\uff1a",
                    "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u4e0a\u79fb",
                    "\u65b9\u5411\u4e0b\u952e\uff08\u6570\u5b578\u952e\uff09\uff1a",
                    "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u4e0b\u79fb",
                    "\u65b9\u5411\u5de6\u952e\uff08\u6570\u5b574\u952e\uff09\uff1a",
                    "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u5de6\u79fb",
                    "\u65b9\u5411\u53f3\u952e\uff08\u6570\u5b576\u952e\uff09\uff1a",
                    "-\u63a7\u5236\u89d2\u8272\u6216\u5149\u6807\u53f3\u79fb",
                    "\u786e\u5b9a\u952e\uff08\u6570\u5b575\u952e\uff09\uff1a",
                    "-\u89d2\u8272\u5bf9\u8bdd\u6216\u786e\u5b9a\u9009\u62e9",
                    "\u5de6\u8f6f\u952e\uff1a",
                    "-\u89d2\u8272\u5c5e\u6027\u83dc\u5355",
                    "\u53f3\u8f6f\u952e\uff1a",
                    "-\u8fd4\u56de\u6216\u53d6\u6d88\u9009\u62e9",
                    "[\u6218\u6597\u64cd\u4f5c]",
                    "\u89c1\u6e38\u620f\u6559\u5b66"
            };
    private int[] helpStates;
    private int pageCount;
    private int pageSize;
    public static boolean okPressed = false;
    private boolean choiceYes;
    private int equipStep;
    static boolean keysLocked = false;

    private static byte dialogFrame;
    private static String[] dialogLines = null;
    private static boolean dialogShown = false;
    private boolean debugMode;
    private byte pausedMode;

    private static byte languageId = 0;
    private static short elapsedTime = 0;
    private static String[] glyphStrings;
    private static char[] colorCodes;
    // RMS 数据记录
    private static RecordStore recordStore = null;
    private static byte saveSlotCount = 2;
    private static byte[][] savedTimes = new byte[saveSlotCount][4];
    private static byte[][] savedTeams = new byte[saveSlotCount][];
    private static byte[][] savedSlots = new byte[saveSlotCount][];
    private Calendar calendar;
    private byte saveProgress;
    static boolean talentsUnlocked = false;
    private static byte mallEntryCount = 3;
    private static byte difficultyLevel = 0;
    private String[] gameTitles;
    private short[] iconIds;

    /**
     * Sets instance first (GameCanvas2's and BattleScene's constructors read it), then creates the
     * engine, which creates the map, the battle scene and the effects. The game starts in mode -4.
     */
    GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        gameTitles = new String[] { "更多精彩游戏", "精品游戏推荐" };
        iconIds = new short[] { 16, 16 };
        aiSettings = new byte[5][3];
        helpStates = new int[helpItems.length];
        tips = new String[] { "左软键打开角色属性菜单，右软键返回或取消选择" };
        tabItemIds = new byte[4][GameCanvas2.bagSlots.length];
        tabCounts = new byte[4][GameCanvas2.bagSlots.length];
        tabSlots = new byte[4][GameCanvas2.bagSlots.length];
        moveNames = new String[5][];
        for (int i = 0; i < moveNames.length; i++) {
            moveNames[i] = new String[] { "第一招式", "第二招式", "第三招式", "第四招式" };
        }
        figureOffsets = new byte[15][4];
        figureFrames = new byte[15][5];
        figureClips = new byte[][] { { 0, 0, 16, 10 } };
        recipeItems = new byte[][] { { 0 }, { 1 }, { 4 } };
        aiOptionLabels = new String[][] { { "最近敌人", "最远敌人", "最弱敌人", "随意" }, { "常用药", "危急用药", "多用绝招", "不用药" }, { "谨慎", "猛攻", "谨慎蓄力", "猛攻蓄力" } };
        cardNames = new String[] { "山贼", "野狼" };
        cardDescs = new String[] { "村外的山贼，招待后可与之一战。", "南山的野狼，招待后可与之一战。" };
        cardCounts = new byte[] { 1, 2 };
        cardSlots = new byte[] { 1, 2 };
        cardMonsters = new byte[][] { { 5 }, { 6 } };
        cardRewards = new byte[][] { { 0, 2, 2, 1 }, { 1, 1, 3, 2 } };
        engine = new GameCanvas2();
        engine.init();
    }


    // Switches to a new mode and keeps the previous one in previousMode.
    public static void setMode(byte m) {
      // frameCounter is reused per mode as a scroll clock or cursor row, so each mode starts from
      // 0.
      frameCounter = 0;
      previousMode = screenMode;
      screenMode = m;

            okPressed = false;
          languageId = 0;
    }

  public static void drawHeader() {
    GameAssets.addImageEntry(132, StageMap.cameraX, StageMap.cameraY + 27, 20,
        (byte) 0, 0);
            GameAssets.addImageEntry(0, StageMap.cameraX, StageMap.cameraY, 20,
                                   (byte) 0, 0);
  }

    private static void drawRisingMessage(int x, int y) {
      GameAssets.addRectEntry((byte) 1, x, y, 240, 320, true, 20, 0, 0);
      GameAssets.addRectEntry((byte) 1, x, y, 240, 30, true, 20, 0, 10);
      GameAssets.addRectEntry((byte) 1, x, y + 320 - 30, 240, 30, true, 20,
          0, 10);

      // The text rises 2 px per frame from 340 px below the camera top, so the scroll ends after
      // (340 + lines * 19) / 2 frames. Four lines take (340 + 76) / 2 = 208 frames.
      int endFrame = (320 + 20 + splitLines(message, 11).length * 19) / 2;
      for (int i = 0; i < splitLines(message, 11).length; i++) {
        GameAssets.addTextEntry((byte) 4, splitLines(message, 11)[i],
            StageMap.cameraX + 120, StageMap.cameraY + 320 + 20 + i * 19
                - ((frameCounter << 1)), 33, 0xfff8a9, 2);

      }
      frameCounter++;
      if (frameCounter >= endFrame) {
        // setMode resets frameCounter, so the scroll cannot restart in the next mode.
        setMode((byte) 7);
      }

      GameAssets.addTextEntry((byte) 4, "\u8df3\u8fc7", x + 12,
                            y + 320 - 10 + (fontHeight / 2), 36, 0xffffff, 20);
  }

  private void drawSystemMenu(int x, int y) {
    drawHeader();
    GameAssets.addImageRegionEntry(276, x + 66, y + 2, 0, 0, 48, 26, 20,
        (byte) 0, 2);

    // Rows run 1 to 6 and take their label strip from y = i * 19, so the strip at y 0 is never
    // used here.
    for (int i = 1; i < 7; i++) {
      GameAssets.addImageRegionEntry(139, x + 72, y + 44 + (i - 1) * 39, 63, 0,
          50, 29, 20, (byte) 0, 2);
      GameAssets.addImageRegionEntry(139, x + 72 + 50, y + 44 + (i - 1) * 39,
          63, 0, 50, 29, 20, (byte) 1, 2);
      GameAssets.addImageRegionEntry(268, x + 76, y + 49 + (i - 1) * 39, 0, i
          * 19, 94, 19, 20, (byte) 0, 5);
    }

    // frameCounter is the highlighted row here. Row i is drawn at (i - 1) * 39, so 0 highlights
    // the first row. The frame is 12 px left of and 4 px above the row, and is built from two 63
    // px halves, with the second one mirrored.
    GameAssets.addImageRegionEntry(139, x + 72 - 12, y + 44 + frameCounter * 39 - 4,
        0, 0, 63, 37, 20, (byte) 0, 2);
    GameAssets.addImageRegionEntry(139, x + 72 - 12 + 63, y + 44 + frameCounter * 39
        - 4, 0, 0, 63, 37, 20, (byte) 1, 2);
  }

  public static void drawBanner(String bannerText) {
    // The text is centred at cameraX + 120, the middle of the 240 px screen, and the 168 px box
    // spans 36 to 204.
    drawBorderBox(StageMap.cameraX + 36, StageMap.cameraY + 5, 168, 24, 9999);
    GameAssets.addTextEntry((byte) 4, bannerText, StageMap.cameraX + 120,
        StageMap.cameraY + 17, 33, 0x2e5e96, 9999);
  }

  public static void drawBannerAt(String bannerText, int i) {
    // Each banner row sits 24 px below the previous one.
    drawBorderBox(StageMap.cameraX + 70, StageMap.cameraY + 5 + i * 24, 100, 24,
        9999);
    GameAssets.addTextEntry((byte) 4, bannerText, StageMap.cameraX + 120,
                            StageMap.cameraY + 17 + i * 24, 33, 0x2e5e96, 9999);
  }

  private void drawPartyPanel(int x, int y, int f) {
    drawHeader();

    for (int i = 0; i < 7; i++) {
      GameAssets.addImageRegionEntry(142, x + 20, y + 68 + i * 31, 0, i * 24, 44,
          24, 20, (byte) 0, 2);
    }

    // Both selection markers follow selectedRow at the 31 px row pitch of the loop above.
    GameAssets.addImageEntryFromBytes(135, x + 5, y + 73 + selectedRow
        * 31, GameTables.gyClips[21], 20, (byte) 5, 11);
        GameAssets.addImageEntryFromBytes(135, x + 20 + 47, y + 73 + selectedRow
        * 31, GameTables.gyClips[21], 20, (byte) 6, 11);

    for (int i = 0; i < 3; i++) {
      // There are three slots, and slots beyond the party length are left empty.
      if (i < GameCanvas2.party.length) {
        drawBorderBox(x + 84, y + 37 + i * 88, 80, 80, 5);

        GameAssets.addImageEntryFromBytes(74 + headIds[i],
                                          x + 85,
                                          y + 112 + i * 88,
                                          headRects[headIds[i]],
                                          36, (byte) 0, 7);

        GameAssets.addImageEntryFromBytes(
            145 + 1,
            x + 160 - 40 + (GameCanvas2.party[i] == 1 ? -10 : 10),
            y + 111 + i * 88,
            nameRects[GameCanvas2.party[i]],
            36, (byte) 0, 900);

        GameAssets.addImageRegionEntry(281, x + 168, y + 73 + i * 87, 0, 105, 30, 15,
            20, (byte) 0, 12);

        GameAssets.addImageRegionEntry(281, x + 165,
                                       y + 120 + i * 87 - 9,
                                       0, headIds[i] * 15, 30, 15, 20,
            (byte) 0, 2012);

        GameAssets.addImageRegionEntry(123, x + 196,
                                       y + 120 + i * 87 - 15,
                                       ((tick + GameAssets.randomInt(0, 3)) % 8 / 2)
            * 11, 0, 11, 21, 20, (byte) 0, 2011);
      }

    }

    GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[0]].rank, 150, 0, x + 203, y + 87,
        11, 11, 0, 3, 1);

    // Fill length is health * 58 / maxHealth, so health 30 of 120 gives 14 px. A zero maxHealth,
    // maxMana or nextLevelExp throws ArithmeticException.
    drawProgressBar(x + 159, y + 82 + 5, 2, 58, ((GameCanvas2.heroes[GameCanvas2.party[0]].health) * 58)
        / (GameCanvas2.heroes[GameCanvas2.party[0]].maxHealth));
    drawProgressBar(x + 159, y + 82 + 12 + 5, 0, 58, ((GameCanvas2.heroes[GameCanvas2.party[0]].mana) * 58)
        / (GameCanvas2.heroes[GameCanvas2.party[0]].maxMana));
    // The experience bar is 141 px wide and starts 80 px further left than the health and mana bars.
    drawProgressBar(x + 159 - 80, y + 82 + 24 + 5, 1, 141, ((GameCanvas2.heroes[GameCanvas2.party[0]].exp) * 141)
        / (GameCanvas2.heroes[GameCanvas2.party[0]].nextLevelExp));

    if (GameCanvas2.party.length > 1) {
      GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[1]].rank, 150, 0, x + 203,
          y + 87 + 87, 11, 11, 0, 3, 1);

      drawProgressBar(x + 159, y + 82 + 5 + 87, 2, 58, ((GameCanvas2.heroes[GameCanvas2.party[1]].health) * 58)
          / (GameCanvas2.heroes[GameCanvas2.party[1]].maxHealth));
      drawProgressBar(x + 159, y + 82 + 12 + 5 + 87, 0, 58, ((GameCanvas2.heroes[GameCanvas2.party[1]].mana) * 58)
          / (GameCanvas2.heroes[GameCanvas2.party[1]].maxMana));
      drawProgressBar(x + 159 - 80, y + 82 + 24 + 5 + 87, 1, 141, ((GameCanvas2.heroes[GameCanvas2.party[1]].exp) * 141)
          / (GameCanvas2.heroes[GameCanvas2.party[1]].nextLevelExp));
    }

    if (GameCanvas2.party.length > 2) {
      GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[2]].rank, 150, 0, x + 203,
          y + 87 + 87 + 87, 11, 11, 0, 3, 1);
      drawProgressBar(x + 159, y + 82 + 5 + 87 + 87, 2, 58, ((GameCanvas2.heroes[GameCanvas2.party[2]].health) * 58)
          / (GameCanvas2.heroes[GameCanvas2.party[2]].maxHealth));
      drawProgressBar(x + 159, y + 82 + 12 + 5 + 87 + 87, 0, 58, ((GameCanvas2.heroes[GameCanvas2.party[2]].mana) * 58)
          / (GameCanvas2.heroes[GameCanvas2.party[2]].maxMana));
      drawProgressBar(x + 159 - 80, y + 82 + 24 + 5 + 87 + 87, 1, 141, ((GameCanvas2.heroes[GameCanvas2.party[2]].exp) * 141)
          / (GameCanvas2.heroes[GameCanvas2.party[2]].nextLevelExp));
    }

    drawBottomBar(x, y);

  }

  private void drawBottomBar(int x, int y) {

    // The left button is hidden in modes 4, 5, 6 and 31, and in mode 47 while detailView is 1.
    if (screenMode != 6 && screenMode != 5 && screenMode != 4 && screenMode != 31
        && (screenMode != 47 || screenMode == 47 && detailView != 1)) {
      GameAssets.addImageEntryFromBytes(135, x, y + 320, GameTables.gyClips[29],
          36, (byte) 0, 9919);
      GameAssets.addImageRegionEntry(70, x + 13,
                                     y + 320 - 3, 0, 15, 35, 15, 36, (byte) 0,
          9919);
    }

    GameAssets.addImageEntryFromBytes(135, x + 240
        - GameTables.gyClips[29][2], y + 320, GameTables.gyClips[29], 36,
        (byte) 0, 9919);
    // The right button uses the label at row 65 in modes 38 and 41, and in mode 43 until
    // optionChosen is set. Otherwise it uses row 0.
    GameAssets.addImageRegionEntry(70, x + 240 - 12 - 35, y + 320 - 3, 0,
        screenMode == 38 || screenMode == 41
            || (!optionChosen && screenMode == 43) ? 65 : 0, 35, 15, 36, (byte) 0, 9919);

  }

  /**
   * type 0 is amber, 1 is cyan, and any other type is red. value is expected to lie between 0 and
   * width.
   */
  public static void drawProgressBar(int x, int y, int type, int width, int value) {
    int color1 = 0;
    int color2 = 0;

    switch (type) {
      case 0:
        color1 = 0xffb92e;
        color2 = 0xffd658;

        break;
      case 1:
        color1 = 0x6ce2f0;
        color2 = 0x94fffe;
        break;
      default:
        color1 = 0xd53f3f;
        color2 = 0xff7171;
    }

    // With value 0 the left cap shows the empty piece instead of the filled cap.
    if (value == 0) {
      GameAssets.addImageRegionEntry(135, x, y, 94, 38, 11, 13, 20,
                                     (byte) 1, 2010);
    }
    else {
      GameAssets.addImageEntryFromBytes(135, x, y,
                                        GameTables.gyClips[type + 10],
                                        20, (byte) 0, 2010);
    }

    // The tip piece at the end of the fill is drawn only while the bar is not full.
    if (value < width) {
      GameAssets.addImageEntryFromBytes(135,
                                        x + 9 + value,
                                        y + 1, GameTables.gyClips[3 + type + 13], 20, (byte) 0, 2009);
    }

    GameAssets.addImageRegionEntry(249, x + 8, y + 1, 0, 0, width, 11, 20, (byte) 0,
        2008);

    GameAssets.addRectEntry((byte) 1, x + 8, y + 4, value, 4, false, 20, color1, 2009);
    // The inner fill is inset 1 px inside the outline drawn just before it.
    GameAssets.addRectEntry((byte) 1, x + 9, y + 5, value, 3, true, 20, color2, 2009);

    // The right cap switches to the filled, mirrored cap only when value equals width exactly.
    if (value != width) {
      GameAssets.addImageRegionEntry(135, x + 6 + width, y, 94, 38,
          11, 13, 20, (byte) 0, 2010);
    }
    else {
      GameAssets.addImageEntryFromBytes(135, x + 6 + width, y,
                                        GameTables.gyClips[type + 10],
                                        20, (byte) 1, 2010);
    }

  }

  // In modes 31, 47, 49 and 50 a wide box has its top-left corner and left edge raised by 17.
  public static void drawBorderBox(int x, int y, int width, int height,
      int layer) {
    GameAssets.addImageRegionEntry(
        135,
        x - 5,
        y - 5 + ((screenMode == 31 || screenMode == 47 || screenMode == 50 || screenMode == 49)
            && width > 100 ? -17 : 0),
        0, 0, 18, 18, 20,
        (byte) 0, layer);

    GameAssets.addImageRegionEntry(135, x + 5 + width - 18, y - 5, 0, 0, 18,
        18, 20,
        (byte) 1, layer);
    GameAssets.addImageRegionEntry(135, x - 5, y + height - 18 + 5, 0, 0,
        18, 18, 20,
        (byte) 2, layer);
    GameAssets.addImageRegionEntry(135, x + 5 + width - 18, y + height
        - 18 + 5, 0, 0, 18, 18, 20,
        (byte) 3, layer);

    // Edge tiles are 9 px wide between 13 px of corner on each side. Width 80 gives (80 - 26) / 9
    // + 1 = 7 tiles, from x + 13 to x + 76.
    for (int i = 0; i < ((width - 26) / 9) + 1; i++) {
      GameAssets.addImageRegionEntry(135, x + 13 + i * 9, y - 2,
                                     14, 3, 9, 5, 20, (byte) 0, layer - 2);
    }

    // In the raised modes the left edge also gains 17 px of height and starts 17 px higher, so it
    // meets the raised top-left corner.
    for (int i = 0; i <
         ((height + ((screenMode == 31 || screenMode == 47 || screenMode == 50 || screenMode == 49) && width > 100 ? 17 : 0) - 26) /
          9) + 1; i++) {
      GameAssets.addImageRegionEntry(135, x - 2,
                                     y + i * 9 + 13 + ((screenMode == 31 || screenMode == 47 || screenMode == 50 || screenMode == 49) && width > 100 ? -17 : 0),
                                     3, 14, 6, 9, 20, (byte) 0, layer - 2);
    }

    for (int i = 0; i < (width - 26) / 9 + 1; i++) {
      GameAssets.addImageRegionEntry(135, x + 13 + i * 9,
                                     y + 2 + height - 5, 14, 3, 9, 5,
          20, (byte) 2, layer - 2);
    }

    for (int i = 0; i < (height - 26) / 9 + 1; i++) {
      GameAssets.addImageRegionEntry(135, x + 2 + width - 6,
                                     y + i * 9 + 13, 3, 14, 6, 9, 20, (byte) 1,
          layer - 2);
    }

    // The fill sits at layer - 3, below the edges at layer - 2 and the corners at layer.
    GameAssets.addRectEntry((byte) 1, x, y, width, height, true, 20, 0xefe4d3, layer -
                            3);

  }

  private void resetSelection() {
    // Scans rows of three columns and puts skillCell on the first entry that is not -1, as row * 3 +
    // column, which drawDetailScreen reads back as skillCell / 3 and skillCell % 3. It returns as soon
    // as one is found, so the resets below run only when every entry is -1.
    for (int r = 0; r < GameTables.skillGrid[skillHero].length; r++) {
      for (int j = 0; j < GameTables.skillGrid[skillHero][r].length; j++) {
        if (GameTables.skillGrid[skillHero][r][j] != -1) {
          skillCell = (byte) (r * 3 + j);
          return;
        }
      }
    }

    phase = 0;
    subViewOpen = false;
    shortfallShown = false;

    shortfalls = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  }

  /**
   * Column 4 holds how many prerequisites apply (0 to 3). Each pair (5,6), (7,8), (9,10) names
   * another entry and a threshold, and that entry's column 3 must be at most the threshold. Any
   * other count returns false.
   */
  public static boolean prerequisitesMet(int i, int index) {
    boolean result = false;

    switch (GameTables.talentData[i][index][4]) {
      case 0:
        result = true;
        break;
      case 1:
        if (GameTables.talentData[i][GameTables.talentData[i][index][5]][3] <= GameTables.talentData[i][index][6]) {
          result = true;
        }
        break;
      case 2:
        if (GameTables.talentData[i][GameTables.talentData[i][index][5]][3] <= GameTables.talentData[i][index][6] &&
            GameTables.talentData[i][GameTables.talentData[i][index][7]][3] <= GameTables.talentData[i][index][8]) {
          result = true;
        }

        break;
      case 3:
        if (GameTables.talentData[i][GameTables.talentData[i][index][5]][3] <= GameTables.talentData[i][index][6]
            &&
            GameTables.talentData[i][GameTables.talentData[i][index][7]][3] <= GameTables.talentData[i][index][8] &&
            GameTables.talentData[i][GameTables.talentData[i][index][9]][3] <= GameTables.talentData[i][index][10]) {
          result = true;
        }
        break;
    }

    return result;
  }

  private void refreshAvailability() {
    for (int i = 0; i < GameTables.talentLocked[skillHero].length; i++) {
      // An entry becomes 1 (unavailable) unless both hold: column 0 is 20, or 40 with level at
      // least 20, or 99 with level at least 40; and its prerequisites are met. Otherwise it
      // becomes 0.
      if (!((GameCanvas2.heroes[skillHero].rank >= 20 && GameTables.talentData[skillHero][i][0] == 40) ||
            (GameCanvas2.heroes[skillHero].rank >= 40 && GameTables.talentData[skillHero][i][0] == 99) ||
            GameTables.talentData[skillHero][i][0] == 20) ||
          !prerequisitesMet(skillHero, i)) {
        GameTables.talentLocked[skillHero][i] = 1;
      }
      else {
        GameTables.talentLocked[skillHero][i] = 0;
      }
    }
  }

  private void drawDetailScreen(int x, int y) {
    GameAssets.addRectEntry((byte) 1, x, y, 240, 320, false, 20, 0, 0);

    drawHeader();

    GameAssets.addImageRegionEntry(276, x + 66,
                            StageMap.cameraY + 2, 0, 78, 48, 26, 20,
                            (byte) 0, 22);
    drawBorderBox(x + 14 + 5, y + 38 + 22, 201, 229, 5);
    drawSelectionBox(x + 209, y + 63 - 5, 125);

    GameAssets.addLineEntry((byte) 3, x + 27, y + 41, x + 27 + 51, y + 41, 20,
                           0x5e7087, 7);

    GameAssets.addImageEntryFromBytes(135, x + 18, y + 42,
                                      GameTables.gyClips[1], 20, (byte) 0, 11);
    GameAssets.addImageEntryFromBytes(135, x + 187, y + 252,
                                      GameTables.gyClips[24], 20, (byte) 0, 20);

    GameAssets.addRectEntry((byte) 1, x + 21, y + 62, 196, 137, false, 20, 0x1a263f,
                            17);
    GameAssets.addRectEntry((byte) 1, x + 20, y + 201, 198, 2, true, 20, 0x2ebed5,
                            17);

    // Places the scroll thumb. The last row is pinned at 115, and other rows step by 125 / (rows -
    // 1) with integer division. With 6 rows the step is 25, so row 4 gives 100 and row 5 gives
    // 115. With a single row the pinned branch is taken, so the division never runs.
    GameAssets.addImageEntryFromBytes(135, x + 209,
                                      y +
                                      65 +
                                      (skillCell / 3 ==
                                       GameTables.skillGrid[skillHero].length - 1 ? 115 : ((125 /
        (GameTables.skillGrid[skillHero].length - 1)) *
                                                (skillCell / 3)))
                                      , GameTables.gyClips[23], 20, (byte) 0,
        280);

    GameAssets.addImageEntryFromBytes(
        135, x + 22, y + 204, GameTables.gyClips[2], 20, (byte) 0, 28);
    GameAssets.addImageEntryFromBytes(
        135, x + 21 + 168, y + 204, GameTables.gyClips[2], 20, (byte) 1,
        18);
    GameAssets.addRectEntry((byte) 1, x + 49, y + 204, 140, 16, true, 20, 0x2ebed5,
        18);
    GameAssets.addRectEntry((byte) 1, x + 21, y + 204, 196, 77, false, 20, 1713727,
        17);
    GameAssets.addRectEntry((byte) 1, x + 22, y + 205, 194, 75, true, 20,
        0xefe4d3, 17);

    // Shows the label, then the table value minus column 3 over the table value. A table value of
    // 5 with column 3 at 2 shows "(3/5)".
    GameAssets.addTextEntry((byte) 4, talentNames[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell %
                            3]] +
                            "" + "    (" + (labelIds[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] -
          GameTables.talentData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3])
                            + "/" +
                            labelIds[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] +
                            ")", x + 120, y + 203, 17, 0x000000, 100);

    for (int i = 0; i < GameCanvas2.party.length; i++) {
      GameAssets.addImageRegionEntry(159, x + 114 + i * 24,
                                     StageMap.cameraY, GameCanvas2.party[i] * 24,
                                     0, 24, 25, 20, (byte) 0, 22);
    }

    if (!subViewOpen) {
      // (tick % 8) / 4 is 0 or 1, so the two facing markers move 1 px apart and back every 4 ticks
      // above portrait frameCounter.
      GameAssets.addImageEntryFromBytes(137, x + 106 + frameCounter * 24 -
                                        ((tick % 8) / 4),
                                        StageMap.cameraY + 8,
                                        GameTables.sdClips[4], 20, (byte)
                                        0, 22);
      GameAssets.addImageEntryFromBytes(137, x + 137 + frameCounter * 24 +
                                        ((tick % 8) / 4),
                                        StageMap.cameraY + 8,
                                        GameTables.sdClips[4], 20, (byte)
                                        1, 22);
    }

    drawBottomBar(x, y);

  }

	private void drawPage(Graphics g, final int p) {
		final int xOff = 60;// 边界
		final int yOff = 80;// 边界
		final int cellSize = 46;

		// 光标超过第二排后整体上移
		short tPosY2 = (short) ((skillCell / 3 > 1 && skillCell / 3 < GameTables.skillGrid[p].length - 1) ?
				-(skillCell / 3 - 1) * cellSize
				: 0);

		if (skillCell / 3 == GameTables.skillGrid[p].length - 1)
			tPosY2 = (short) (-(skillCell / 3 - 1) * cellSize);

		// Everything below is clipped to the page area so scrolled rows do not spill out.
		g.setClip(20, 60, 190, 139);

		// 背景、连线与分隔条
		switch (p) {
		case 0:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 184);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 260, 190, 174);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 440, 190, 139);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 247, 170, 13);
			g.setColor(0x2EBED5);
			g.drawLine(119, tPosY2 + 83, 119, tPosY2 + 468);
			g.drawLine(60, tPosY2 + 136, 119, tPosY2 + 136);
			g.drawLine(109, tPosY2 + 276, 165, tPosY2 + 276);
			g.drawLine(60, tPosY2 + 320, 165, tPosY2 + 320);
			g.drawLine(109, tPosY2 + 460, 165, tPosY2 + 460);
			g.drawLine(165, tPosY2 + 334, 165, tPosY2 + 448);
			g.drawLine(73, tPosY2 + 146, 73, tPosY2 + 312);
			g.drawLine(165, tPosY2 + 280, 165, tPosY2 + 309);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247, 31, 26, 45, 13, 17, 0);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 247 + 183, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247 + 183, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247 + 183, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247 + 183, 31, 0, 45, 13, 17, 0);
			break;
		case 1:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 138);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 201, 190, 138);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 339, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(73, tPosY2 + 99, 73, tPosY2 + 219);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 99, 120, tPosY2 + 360);
			g.drawLine(165, tPosY2 + 235, 165, tPosY2 + 360);
			g.drawLine(73, tPosY2 + 138, 120, tPosY2 + 138);
			g.drawLine(73, tPosY2 + 228, 165, tPosY2 + 228);
			g.drawLine(73, tPosY2 + 275, 120, tPosY2 + 275);
			g.drawLine(120, tPosY2 + 366, 165, tPosY2 + 366);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 201 + 138, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 201, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201 + 138, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201 + 138, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201 + 138, 31, 0, 45, 13, 17, 0);
			break;
		case 2:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 184);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 247, 190, 184);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 431, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 89, 120, tPosY2 + 432);
			g.drawLine(165, tPosY2 + 276, 165, tPosY2 + 462);
			g.drawLine(73, tPosY2 + 135, 73, tPosY2 + 320);
			g.drawLine(120, tPosY2 + 275, 165, tPosY2 + 275);
			g.drawLine(73, tPosY2 + 320, 120, tPosY2 + 320);
			g.drawLine(73, tPosY2 + 138, 120, tPosY2 + 138);
			g.drawLine(120, tPosY2 + 461, 165, tPosY2 + 461);
			g.drawLine(120, tPosY2 + 554, 165, tPosY2 + 554);
			g.drawLine(120, tPosY2 + 367, 165, tPosY2 + 367);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 431, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 247, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247 + 184, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247 + 184, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247 + 184, 31, 0, 45, 13, 17, 0);
			break;
		case 3:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 184);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 247, 190, 184);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 385, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 135, 168, tPosY2 + 135);
			g.drawLine(73, tPosY2 + 276, 120, tPosY2 + 276);
			g.drawLine(73, tPosY2 + 320, 168, tPosY2 + 320);
			g.drawLine(73, tPosY2 + 411, 120, tPosY2 + 411);
			g.drawLine(120, tPosY2 + 90, 120, tPosY2 + 411);
			g.drawLine(73, tPosY2 + 320, 73, tPosY2 + 411);
			g.drawLine(165, tPosY2 + 135, 165, tPosY2 + 320);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 385, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 247, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247 + 138, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247 + 138, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247 + 138, 31, 0, 45, 13, 17, 0);
			break;
		case 4:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 138);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 201, 190, 184);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 385, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 90, 120, tPosY2 + 168);
			g.setColor(0x2EBED5);
			g.drawLine(73, tPosY2 + 229, 73, tPosY2 + 320);
			g.drawLine(165, tPosY2 + 90, 165, tPosY2 + 138);
			g.drawLine(165, tPosY2 + 229, 165, tPosY2 + 415);
			g.drawLine(120, tPosY2 + 505, 120, tPosY2 + 593);
			g.drawLine(120, tPosY2 + 138, 165, tPosY2 + 138);
			g.drawLine(73, tPosY2 + 229, 165, tPosY2 + 229);
			g.drawLine(73, tPosY2 + 320, 165, tPosY2 + 320);
			g.drawLine(120, tPosY2 + 593, 165, tPosY2 + 593);
			g.drawLine(120, tPosY2 + 320, 120, tPosY2 + 412);
			g.drawLine(120, tPosY2 + 415, 165, tPosY2 + 415);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 201 + 184, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 201, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201 + 184, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201 + 184, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201 + 184, 31, 0, 45, 13, 17, 0);
			break;
		default:
			break;
		}

		GameAssets.drawImageRegion(g, 133, 22, yOff - 17 + tPosY2, 0, 0, 31, 13,
				20, 0);
		GameAssets.drawImageRegion(g, 133, 180, yOff - 17 + tPosY2, 0,
				0, 31, 13, 20, 1);
		GameAssets.drawImageRegion(g, 133, 120, yOff - 17 + tPosY2, 31, 13,
				45, 13, 17, 0);

		for (int i = 0; i < GameTables.skillGrid[p].length; i++) {
			for (int j = 0; j < GameTables.skillGrid[p][i].length; j++) {
				if (GameTables.skillGrid[p][i][j] != -1) {

					// talentData[..][1] == 1 marks a raised cell. It gets the frame from image 247,
					// is drawn 2 pixels up and left, and gets a larger 28x28 selection box.
					if(GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1)//绘制最上面的效果
					{
						int frameCol;
						// talentData[..][0] picks the frame column: 20 gives x = 0, 40 gives x =
						// 37, and any other value gives x = 74.
						switch (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][0]) {
						case 20:
							frameCol = 0;
							break;
						case 40:
							frameCol = 1;
							break;
						default:
							frameCol = 2;
							break;
						}
						
						GameAssets.drawImageRegion(g,247, xOff - 3 + j
								* cellSize + (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0), yOff - 6 + i
								* cellSize + tPosY2+ (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0), frameCol * 37, 0, 37, 37, 20,
								0);
					}
					else
					{
						int rectRow;
						switch (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][0]) {
						case 20:
							rectRow = 6;
							break;
						case 40:
							rectRow = 7;
							break;
						default:
							rectRow = 8;
							break;
						}
						
						GameAssets.drawImageRegion(g, 133, xOff - 1 + j
								* cellSize + (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0), yOff - 3 + i
								* cellSize + tPosY2+ (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0),
								GameTables.czClips[rectRow][0], GameTables.czClips[rectRow][1],
								GameTables.czClips[rectRow][2], GameTables.czClips[rectRow][3],
								20, 0);
					}
					// 中间的格
					GameAssets.drawImageRegion(g,
							0x12 + p, xOff + 3 + j * cellSize + (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0),
							yOff + i * cellSize + tPosY2+ (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0),
							GameTables.spriteRegions[skillHero][GameTables.talentData[p][GameTables.skillGrid[p][i][j]][2] / 2][0],
							GameTables.spriteRegions[skillHero][GameTables.talentData[p][GameTables.skillGrid[p][i][j]][2] / 2][1],
							GameTables.spriteRegions[skillHero][GameTables.talentData[p][GameTables.skillGrid[p][i][j]][2] / 2][2],
							GameTables.spriteRegions[skillHero][GameTables.talentData[p][GameTables.skillGrid[p][i][j]][2] / 2][3],
							20, 0);

					// Draws the extra overlay only for cells whose talentLocked entry for the
					// current actor is 1. The overlay is 25x25 on raised cells and 20x20
					// otherwise.
					if (GameTables.talentLocked[skillHero][GameTables.skillGrid[p][i][j]] == 1) {
						GameAssets.drawImageRegion(
								g,
								0x16b,
								xOff + 3 + j * cellSize+ (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0),
								yOff + i * cellSize + tPosY2+ (GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?-2:0),
								GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?0:2, GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?0:2,
								GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?25:20, GameTables.talentData[p][GameTables.skillGrid[p][i][j]][1]==1?25:20, 20, 0);
					}
				}
			}
		}

		// 闪烁的选中框
		if (tick % 2 == 0 && subViewOpen)
		{
			g.setColor(tick % 4 / 2 == 0 ? 0x8BEAEE : 0xffffff);

			// Reads the cell under the cursor, so skillCell must point to a row and column that
			// exist in skillGrid[p].
			if (GameTables.talentData[p][GameTables.skillGrid[p][skillCell / 3][skillCell % 3]][1]!=1)
				g.drawRect(xOff + 3 + skillCell % 3 * cellSize - 1, yOff
						+ cellSize * (skillCell / 3) + tPosY2, 22, 20+1);
			else {
				g.drawRect(xOff + 3 + skillCell % 3 * cellSize - 4, yOff
						+ cellSize * (skillCell / 3) + tPosY2 - 4, 28, 28);
			}

		}

		// Restores the full 240x320 clip so later drawing is not cut to the page area.
		g.setClip(0, 0, 240, 320);

	}

	private void drawScrollingText(String text, int pX, int pY,
			int offset, int width, int height, int layer, int step, int singLayMode) {
		int length = text.length();
		
		// 每行8个字符
		int rowCount = (text.length()/8+1);
		int singleRowShift = 0;
		if (rowCount == 1)
			singleRowShift = -10;

		// Scrolling starts only after 30 calls and pauses while dialogShown or shortfallShown is set. It then
		// moves 1 pixel up per call.
		if (offsetY >= 30 && !dialogShown && !shortfallShown)
			offsetX--;

		for (int textRow = 0; textRow < rowCount; textRow++) {

			if (((pY + textRow * 20 + offsetX + singleRowShift >= pY + singleRowShift - offset) && ((textRow * 20) + offsetX
					+ 20 <= 0)) || rowCount == 1) {
				
				// Takes characters textRow*8 up to the smaller of the text length and
				// (textRow+1)*8. With 10 characters, row 1 shows characters 8 to 9.
				GameAssets.addTextEntry((byte) 4, text.substring(textRow << 3, length < (textRow + 1) << 3 ? length : (textRow + 1) << 3),
						pX , pY + textRow * 20 + offsetX + singleRowShift,
						20, 0, layer);

				// 最后一行滚出后从头开始
				if (offsetY >= 30 && textRow == rowCount-1 && pY + textRow * 20 + offsetX + singleRowShift < pY - offset	+ 5){
					// Restarts the scroll once the last row has moved above the visible top.
					offsetX = 0;
					
				}	

			}

		}


		offsetY++;

	}

	/**
	 * Resets scrolling, selectedEntry and visibleRow, then builds menuItems from the skill list at
	 * recipeItems[frameCounter]. recipeItems must already be filled.
	 */
	private void loadItemNames()
	{		
		scrollTop = 0;
		selectedEntry = 0;
		visibleRow = 0;
		menuItems = new String[recipeItems[frameCounter].length];		
		for (int i = 0; i < menuItems.length; i++)
			menuItems[i] = GameCanvas2.items[recipeItems[frameCounter][i]].name;
	}

	/**
	 * Puts in fresh arrays with the starting values. Code still holding the old arrays keeps
	 * seeing the old contents.
	 */
	private void resetLayout() {
		stepLengths = new byte[]
				{ 11, 9, 7 };
		stepIndex = 1;

		shortfalls = new byte[]
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		
	}
	
	/**
	 * Each slot is checked on its own, so amounts split across slots of the same type are not
	 * summed. Returns false when no slot matches.
	 */
	public static boolean hasItemOfTypeAtLeast(final int aType, final int aAmount) {
		boolean aRet = false;
		for (int i = 0; i < GameCanvas2.bagSlots.length; i++) {
			if (GameCanvas2.bagSlots[i][2] == aType && GameCanvas2.bagSlots[i][0] >= aAmount)
				aRet = true;
		}
		return aRet;
	}

	/**
	 * Takes aAmount from every slot of this type, not just the first one.
	 */
	private void setItemsOfType(final int aType, final int aAmount) {
		for (int i = 0; i < GameCanvas2.bagSlots.length; i++) {
			if (GameCanvas2.bagSlots[i][2] == aType)
				engine.consumeItem(i, aAmount,(byte) 0, false);
		}
	}

	/**
	 * Matches slots of type 53, whatever aType is. It returns the last matching slot, or 0 when
	 * none matches, which reads the same as a match in slot 0.
	 */
	private static short findSpecialItemIndex(final int aType) {
		short sIdx = 0;
		for (int i = 0; i < GameCanvas2.bagSlots.length; i++) {
			if (GameCanvas2.bagSlots[i][2] == 53)
				sIdx = (short) i;
		}
		return sIdx;
	}

	/**
	 * Returns {shortfall, slot index} for the first slot holding aType. For example, needing 5 and
	 * holding 3 gives {2, i}, and holding 5 or more gives {0, i}. With no matching slot it returns
	 * {aCount, -1}.
	 */
	private byte[] findItemOfType(final byte aType, final byte aCount)
	{
		byte[] aRet = new byte[]
				
		{ 0, 0 };// first 0 is count, the second is index
		/* 取得 aType在背包中的信息 */
		int matched = 0;
		for (int i = 0; i < GameCanvas2.bagSlots.length; i++)
		{
			if (GameCanvas2.bagSlots[i][2] == aType)
			{
				if (GameCanvas2.bagSlots[i][0] < aCount)
					aRet[0] = (byte) (aCount - GameCanvas2.bagSlots[i][0]);
				aRet[1] = (byte) i;
				matched = 1;
				// Pushes i to the end so the loop stops after the first match.
				i = GameCanvas2.bagSlots.length - 1;
			}
		}
		if (matched == 0)
		{
			aRet[0] = aCount;
			aRet[1] = -1;
		}
		return aRet;
	}

    void drawDetail(int baseX, int baseY, String[] labels) {
        drawHeader();
        byte[] weapon = GameTables.itemRecipes[recipeItems[frameCounter][selectedEntry]];
        // 标题线位置
        GameAssets.addImageRegionEntry(276, baseX + 66, StageMap.cameraY + 2, 0, 260, 48, 26, 20,
                (byte) 0, 22);

        // 中心文本框
        drawBorderBox(baseX + 14 + 5, baseY + 38 + 22, 201, 224, 5);
        GameAssets.addLineEntry((byte) 3, baseX + 27, baseY + 41, baseX + 27 + 51, baseY + 41,
                20, 0x5E7087, 7);

        // 选择光标
        GameAssets.addImageEntryFromBytes(135, baseX + 13, baseY + 67 + visibleRow * 25, GameTables.gyClips[28], 20,
                (byte) 0, 30);
        GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 64 + visibleRow * 25, 167, 21, false, 20, 0xff7800, 17);

        GameAssets.addTextEntry((byte) 4, labels[selectedEntry], baseX + 120, baseY + 208 - 13, 17, 0,
                100);
        if (!paused) {
            GameAssets.addTextEntry((byte) 4, GameCanvas2.items[weapon[0]].name, baseX + 24, baseY + 234, 36, 0, 100);
            GameAssets.addTextEntry((byte) 4, weapon[1] + "", baseX + 24 + 100, baseY + 234, 36, 0, 100);
            for (int i = 0; i < 3; i++) {
                if (weapon.length == 6 || i != 2) {
                    GameAssets.addTextEntry((byte) 4, "*", baseX + 24 + 80, baseY + 237 + i * 20, 36, 0, 100);
                }
            }
            GameAssets.addTextEntry((byte) 4, GameCanvas2.items[weapon[2]].name, baseX + 24, baseY + 254, 36, 0, 100);
            GameAssets.addTextEntry((byte) 4, weapon[3] + "", baseX + 24 + 100, baseY + 254, 36, 0, 100);
            if (weapon.length == 6) {
                GameAssets.addTextEntry((byte) 4, GameCanvas2.items[weapon[4]].name, baseX + 24, baseY + 274, 36, 0, 100);
                GameAssets.addTextEntry((byte) 4, weapon[5] + "", baseX + 24 + 100, baseY + 274, 36, 0, 100);
            }
        } else {
            drawWrappedText(GameCanvas2.items[recipeItems[frameCounter][selectedEntry]].description, baseX + 24, baseY + 234, 0, 200, 8, 36);
        }

        // 三个标签页
        GameAssets.addImageEntryFromBytes(135, baseX + 18, baseY + 42, GameTables.gyClips[frameCounter == 0 ? 22 : 1], 20,
                (byte) 0, stepLengths[0]);
        GameAssets.addImageRegionEntry(153, baseX + 20, baseY + 45, 0, 0, 56, 14, 20, (byte) 0,
                stepLengths[0] + 1);
        GameAssets.addImageEntryFromBytes(135, baseX + 18 + 63, baseY + 42, GameTables.gyClips[frameCounter == 1 ? 22 : 1],
                20, (byte) 0, stepLengths[1]);
        GameAssets.addImageRegionEntry(153, baseX + 85, baseY + 45, 0, 14, 56, 14, 20, (byte) 0,
                stepLengths[1] + 1);
        GameAssets.addImageEntryFromBytes(135, baseX + 18 + 63 + 63, baseY + 42,
                GameTables.gyClips[frameCounter == 2 ? 22 : 1], 20, (byte) 0,
                stepLengths[2]);
        GameAssets.addImageRegionEntry(153, baseX + 149, baseY + 45, 0, 28, 56, 14, 20, (byte) 0,
                stepLengths[2] + 1);

        GameAssets.addImageEntry(284, baseX + 22, baseY + 194, 20, (byte) 0, 18);
        GameAssets.addImageEntry(284, baseX + 21 + 4 + 164, baseY + 194, 20, (byte) 1, 18);
        GameAssets.addRectEntry((byte) 1, baseX + 21 + 4 + 24, baseY + 194, 164 - 24, 20, true, 20, 0x2EBED5, 18);
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 194, 196, 87, false, 20, 0x1A263F, 17);

        // 列表分隔线
        for (int i = 0; i < 5; i++) {
            GameAssets.addLineEntry((byte) 3, baseX + 21, baseY + 87 + i * 25, baseX + 21 + 180, baseY + 87 + i * 25,
                    20, 0x2EBED5, 7);
            GameAssets.addImageEntryFromBytes(135, baseX + 22 + 158, baseY + 88 + i * 25, GameTables.gyClips[26], 36, (byte) 0,
                    10);
        }

        // 上下滚动框
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 190, 196, 2, true, 20, 0x2680B6, 7);
        if (labels.length > 1) {
            drawSelectionBox(baseX + 209, baseY + 63 - 5, 115);
            GameAssets.addImageEntryFromBytes(135, baseX + 209,
                    baseY + 65 + (selectedEntry == labels.length - 1 ? 105 : (115 / (labels.length - 1) * selectedEntry)),
                    GameTables.gyClips[23], 20, (byte) 0, 180);
        }

        // 名称，材料足够时换色
        for (int i = scrollTop; i < (scrollTop + 5 <= labels.length ? scrollTop + 5 : labels.length); i++) {
            byte[] d = GameTables.itemRecipes[recipeItems[frameCounter][i]];
            boolean ismeterial = false;
            if (d.length == 6) {
                if (hasItemOfTypeAtLeast(d[0], d[1]) && hasItemOfTypeAtLeast(d[2], d[3]) && hasItemOfTypeAtLeast(d[4], d[5])) {
                    ismeterial = true;
                }
            } else {
                if (hasItemOfTypeAtLeast(d[0], d[1]) && hasItemOfTypeAtLeast(d[2], d[3])) {
                    ismeterial = true;
                }
            }
            GameAssets.addTextEntry((byte) 4, labels[i], baseX + 61, baseY + 83 + 25 * (i - scrollTop), 36,
                    !ismeterial ? 0x2EBED5 : 0x2E5E96, 100);
        }
        if (shortfallShown) {
            drawBorderBox(StageMap.cameraX + 70, StageMap.cameraY + 160 - 60, 100, 80, 110);
            GameAssets.addTextEntry((byte) 4, "缺少材料", baseX + 120, baseY + 104, 17, 0, 112);
            if (shortfalls[1] != 0) {
                GameAssets.addTextEntry(
                        (byte) 4,
                        GameCanvas2.items[shortfalls[0]].name + "*" + shortfalls[1], baseX + 70 + 5, baseY + 129 - 9, 20, 0, 112);
            }
            if (shortfalls[3] != 0) {
                GameAssets.addTextEntry(
                        (byte) 4,
                        GameCanvas2.items[shortfalls[2]].name + "*" + shortfalls[3], baseX + 70 + 5, baseY + 129 + 20 - 9, 20,
                        0, 112);
            }
            if (shortfalls[5] != 0) {
                GameAssets.addTextEntry(
                        (byte) 4,
                        GameCanvas2.items[shortfalls[4]].name + "*" + shortfalls[5], baseX + 70 + 5, baseY + 129 + 40 - 9, 20,
                        0, 112);
            }
        }

        GameAssets.addTextEntry(
                (byte) 4,
                "0键看" + (paused ? "原料" : "简介"), baseX + 120, baseY + 320 - 25,
                33, tick % 3 == 0 ? 0xffffff : 0xbbb4b5, 20);
        drawBottomBar(baseX, baseY);
    }

    private void drawTaskLog(int baseX, int baseY, String[] labels) {
        drawHeader();
        // 标题线位置
        GameAssets.addImageRegionEntry(276, baseX + 66, StageMap.cameraY + 2, 0, 104, 48, 26, 20, (byte) 0,
                22);
        GameAssets.addImageRegionEntry(279, baseX + 27, StageMap.cameraY + 59, 0, 0, 41, 14, 36, (byte) 0, 22);
        GameAssets.addImageRegionEntry(279, baseX + 93, StageMap.cameraY + 59, 0, 14, 41, 14, 36, (byte) 0, 22);

        drawBorderBox(baseX + 14 + 5, baseY + 38 + 22, 201, 224, 5);
        GameAssets.addLineEntry((byte) 3, baseX + 27, baseY + 41, baseX + 27 + 51, baseY + 41,
                20, 0x5E7087, 7);

        // 第一个标签页
        GameAssets.addImageEntryFromBytes(135, baseX + 18, baseY + 42,
                GameTables.gyClips[frameCounter == 0 ? 22 : 1], 20, (byte) 0,
                frameCounter == 0 ? 8 : 7);

        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 62, 196, 219, false, 20, 0, 6);

        // 详情模式
        if (detailView == 1) {
            GameAssets.addImageEntryFromBytes(135, baseX + 23 + 105, baseY + 64, GameTables.gyClips[25], 20, (byte) 0,
                    10);
            GameAssets.addRectEntry((byte) 1, baseX + 23, baseY + 64, 105, 22, true, 20, 0x2EBED5, 11);
        } else {
            for (int i = scrollTop; i < (scrollTop + 9 <= labels.length ? scrollTop + 9 : labels.length); i++) {
                GameAssets.addTextEntry((byte) 4, labels[i], baseX + 32, baseY + 84 + (i - scrollTop) * 24, 36,
                        0, 1000);
            }

            for (int i = 0; i < 9; i++) {
                GameAssets.addLineEntry((byte) 3, baseX + 21, baseY + 87 + i * 24, baseX + 21 + 180, baseY + 87 + i * 24,
                        20, 0x2EBED5, 7);
                GameAssets.addImageEntryFromBytes(135, baseX + 22 + 158, baseY + 88 + i * 24, GameTables.gyClips[26],
                        36, (byte) 0, 10);
            }

            drawSelectionBox(baseX + 209, baseY + 63 - 5, 242);

            // 选择框
            int len = frameCounter == 0 ? openTaskCount : doneTaskCount;
            if (len > 0) {
                GameAssets.addImageEntryFromBytes(135, baseX + 209,
                        baseY + 65 + (selectedEntry == (frameCounter == 0 ? openTaskCount : doneTaskCount) - 1 ? 204
                                : (214 / (frameCounter == 0 ? openTaskCount : doneTaskCount) * selectedEntry)),
                        GameTables.gyClips[23], 20, (byte) 0, 180);
            }

            // 选择光标
            GameAssets.addImageEntryFromBytes(135, baseX + 13, baseY + 67 + 1 + visibleRow * 24,
                    GameTables.gyClips[28], 20, (byte) 0, 30);
            GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 64 + 1 + visibleRow * 24, 167, 21, false,
                    20, 0xff7800, 17);
        }

        GameAssets.addImageEntryFromBytes(135, baseX + 14, baseY + 38, GameTables.gyClips[6], 20, (byte) 0,
                10);
        // 第二个标签页
        GameAssets.addImageEntryFromBytes(135, baseX + 18 + 63, baseY + 42,
                GameTables.gyClips[frameCounter == 1 ? 22 : 1], 20, (byte) 0,
                frameCounter == 0 ? 7 : 8);
        if (detailView == 1 && labels.length > 0) {
            GameAssets.addTextEntry((byte) 4, labels[selectedEntry], baseX + 32, baseY + 84, 36, 0, 1000);
            String[] slt = splitLines(
                    GameTables.taskNames[frameCounter == 0 ? openTasks[selectedEntry] : doneTasks[selectedEntry]], 10);
            int limit = 49;
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < slt.length; i++) {
                result.append(slt[i]);
            }
            String targetText = ScriptRunner.expandText(result.toString());
            parseGlyphs(targetText);
            int totalPages = (glyphStrings.length / limit) + 1;
            pageCount = totalPages;
            // 每页 7x7 个字符
            for (int k = 0; k < limit && k < glyphStrings.length; k++) {
                int row = k / 7;
                int col = k % 7;
                String ch = glyphStrings[k];
                int xx = baseX + 32 + 15 + col * fontHeight;
                int yy = baseY + 58 + 45 + row * fontHeight;
                int specialColor;
                switch (colorCodes[k]) {
                    case 'A':
                        specialColor = 0x000000;
                        break;
                    case 'B':
                        specialColor = 0xff0000;
                        break;
                    default:
                        specialColor = 0x000000;
                        break;
                }

                GameAssets.addTextEntry((byte) 4, ch, xx, yy, 36, specialColor, 40);
            }
            int currentPage = 0;
            if (currentPage != totalPages - 1) {
                drawButtonFrame(baseX + 32 + 98, baseY + 58 + 178, 1, 40);
            }
        }

        drawBottomBar(baseX, baseY);
    }

    private void drawCard(int baseX, int baseY) {
        drawHeader();
        // 标题线位置
        GameAssets.addImageRegionEntry(276, baseX + 66, StageMap.cameraY + 2, 0, 234, 48, 26, 20, (byte) 0,
                22);

        drawBorderBox(baseX + 14 + 5, baseY + 38 + 4 + 4, 201, 228, 5);

        GameAssets.addImageEntryFromBytes(135, baseX + 24 + 163, baseY + 274 - 15, GameTables.gyClips[24], 36, (byte) 0,
                200);

        GameAssets.addImageEntryFromBytes(135, baseX + 23 + 105, baseY + 64 - 14, GameTables.gyClips[25], 20, (byte) 0,
                10);
        GameAssets.addRectEntry((byte) 1, baseX + 23, baseY + 64 - 14, 105, 22, true, 20, 0x2EBED5, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 48, 196, 39, false, 20, 0x1A263F, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 48 + 44, 196, 179, false, 20, 0x1A263F, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 21 - 1, baseY + 48 + 41, 199, 2, true, 20, 0x2EBED5, 11);

        GameAssets.addImageRegionEntry(278, baseX + 122, baseY + 73, 0, 0, 29, 12, 20, (byte) 0, 2);
        for (int rowNum = 0; rowNum < cardSlots[cardIndex]; rowNum++) {
            GameAssets.addImageEntry(357, baseX + 32 + 122 + rowNum * 12, baseY + 73, 20, (byte) 0, 2);
        }
        GameAssets.addTextEntryAround((byte) 4, cardNames[cardIndex], baseX + 21 + 2, baseY + 48 + 6, 20, 0xefe4d3, 0x2e5e96,
                1000);
        GameAssets.addTextEntryAround((byte) 4, "需招待券：" + cardCounts[cardIndex] + "张", baseX + 23 + 14, baseY + 48 + 174,
                20,
                0xefe4d3, 0x2E5E96, 1000);

        drawWrappedText(cardDescs[cardIndex], baseX + 15 + 21, baseY + 48 + 67, 0x2E5E96, 100, 10, 36);

        if (cardIndex != 0) {
            GameAssets.addTextEntry((byte) 4, "<<", StageMap.cameraX + 120 - 4, StageMap.cameraY + 320 - 58, 40,
                    tick % 3 == 0 ? 0xffffff : 0xff0000, 9100);
        }
        if (cardIndex != cardNames.length - 1) {
            GameAssets.addTextEntry((byte) 4, ">>", StageMap.cameraX + 120 + 4, StageMap.cameraY + 320 - 58, 36,
                    tick % 3 == 0 ? 0xffffff : 0xff0000, 9100);
        }

        drawBottomBar(baseX, baseY);
    }

    private void resetFormation() {
        editLevel = 0;
        attributesFocused = false;
        hoverSlot = -1;
        subViewOpen = false;
        swapYes = true;
        dirty = false;
    }

    private void drawFormation(int baseX, int baseY) {
        drawHeader();
        // 标题线位置
        GameAssets.addImageRegionEntry(276, baseX + 66, StageMap.cameraY + 2, 0, 26, 48, 26, 20, (byte) 0,
                22);

        GameAssets.addImageEntry(282, baseX + 20, baseY + 44, 20, (byte) 0, 2);
        GameAssets.addImageEntry(282, baseX + 129, baseY + 44, 20, (byte) 0, 2);
        drawBorderBox(baseX + 20, baseY + 44 + 64, 200, 180, 5);
        drawBottomBar(baseX, StageMap.cameraY);

        GameAssets.addImageRegionEntry(277, baseX + 32, baseY + 52, 0, 12, 28, 12, 20, (byte) 0, 2);
        GameAssets.addImageRegionEntry(277, baseX + 141, baseY + 52, 0, 0, 28, 12, 20, (byte) 0, 2);

        GameAssets.addRectEntry((byte) 1, baseX + 24 + 67, baseY + 112, 126, 68, false, 20, 0x2E5E96, 11);
        for (int j = 0; j < 3; j++) {
            GameAssets.addImageEntryFromBytes(135, baseX + 32 + 60, baseY + 119 + 3 + j * 22, GameTables.gyClips[30], 20,
                    (byte) 0, '\u0006');
            GameAssets.addLineEntry((byte) 3, baseX + 32 + 60, baseY + 132 + 3 + j * 22, baseX + 32 + 60 + 124,
                    baseY + 132 + 3 + j * 22, 20, 0x2EBED5, 7);
            if (j != 2) {
                GameAssets.addLineEntry((byte) 3, baseX + 32 + 60, baseY + 133 + 3 + j * 22, baseX + 32 + 60 + 124,
                        baseY + 133 + 3 + j * 22, 20, 0xFBFBF7, 7);
            }
        }
        if (editLevel == 2) {
            GameAssets.addImageEntryFromBytes(135, baseX + 13, baseY + 123 + 68 + selectedEntry * 24,
                    GameTables.gyClips[28], 20, (byte) 0, 30);
            if (tick % 8 / 4 == 0) {
                GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 120 + 68 + selectedEntry * 24, 167, 21, false, 20,
                        0xff7800, 17);
            }
        }
        if (editLevel != 2) {
            GameAssets.addImageEntryFromBytes(135, baseX + 13 + 68, baseY + 123 + attrIndex * 22 - 74 + 68,
                    GameTables.gyClips[28], 20, (byte) 0, 30);
            if (tick % 8 / 4 == 0 && editLevel == 1 || editLevel == 0) {
                GameAssets.addRectEntry((byte) 1, baseX + 24 + 68, baseY + 120 + attrIndex * 22 - 74 + 68, 124, 21, false,
                        20, 0xff7800,
                        17);
            }
        }

        for (int j = 0; j < 4; j++) {
            GameAssets.addImageEntryFromBytes(135, baseX + 21 + 155, baseY + 197 + j * 24,
                    GameTables.gyClips[26], 20, (byte) 0,
                    16);
            GameAssets.addRectEntry((byte) 1, baseX + 25, baseY + 210 + j * 24, 151, 1, true, 20, 0x2EBED5, 16);
        }
        GameAssets.addRectEntry((byte) 1, baseX + 21 + 1, baseY + 183, 195, 2, true, 20, 0x2680B6, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 186, 191, 97, false, 20, 0x1A263F, 11);
        drawSelectionBox(baseX + 205, baseY + 179, 97 - 7);
        GameAssets.addImageEntryFromBytes(135, baseX + 205,
                baseY + 181 + (97 - 7) / (aiOptionLabels[attrIndex].length - 1) * selectedEntry, GameTables.gyClips[23], 20, (byte) 0,
                180);

        for (int i = 0; i < 3; i++) {
            GameAssets.addImageRegionEntry(277, baseX + 32 + 62, baseY + 112 + 22 + 1 + i * 22, 0, 24 + i * 12, 28, 12,
                    36, (byte) 0, 30);
        }
        if (party[frameCounter] != -1) {
            for (int i = 0; i < 4; i++) {
                drawWrappedText(aiOptionLabels[listedAttr][i], baseX + 141 - 114, baseY + 130 + 82 + i * 24, 0x2E5E96, 100,
                        10, 36);
            }

            for (int i = 0; i < 3; i++) {
                drawWrappedText(aiOptionLabels[i][aiSettings[party[frameCounter]][i]], baseX + 141, baseY + 135 + i * 22,
                        0x2E5E96,
                        30, 10, 36);
            }
        }

        for (int i = 0; i < party.length; i++) {
            if (party[i] != -1 && !(frameCounter == 6 && i == 3)) {
                // 悬停槽位的头像闪烁
                if ((frameCounter > 5 || i != 6) && (hoverSlot == i && tick % 8 / 4 == 0 || hoverSlot != i)) {
                    int xx = baseX + (i < 3 ? (28) : (63)) + (frameCounter == 6 && i >= 3 ? -25 : 0);
                    int role = party[i];
                    int srcX = role * 24;
                    int srcY = 0;
                    GameAssets.addImageRegionEntry(159, xx + i * 25, baseY + 69, srcX, srcY, 24, 25, 20, (byte) 0, 22);
                }
            } else if (!(i == 3 && frameCounter == 6) && !(i == 6 && frameCounter != 6)) {
                if (party[i] == -1) {
                    int xx = baseX + (i < 3 ? (28) : (63)) + (frameCounter == 6 && i >= 3 ? -25 : 0);
                    GameAssets.addRectEntry((byte) 1, xx + i * 25, baseY + 69 + 1, 24, 24, true, 20, 0x8BEAEE,
                            22);
                    GameAssets.addRectEntry((byte) 1, xx + i * 25 + 1, baseY + 69 + 1 + 1, 22, 22, true, 20,
                            frameCounter == i ? 0xddd0c2 : 0x857D74, 22);
                }
            }
        }

        // 选中槽位两侧的箭头
        int xw = (frameCounter >= 5 ? 5 : frameCounter);
        if (!attributesFocused) {
            GameAssets.addImageEntryFromBytes(137, baseX + (xw < 3 ? 20 : 55) + xw * 25 - tick % 8 / 4,
                    StageMap.cameraY + 8 + 69,
                    GameTables.sdClips[4], 20, (byte) 0,
                    0x16);
            GameAssets.addImageEntryFromBytes(137, baseX + (xw < 3 ? 51 : 86) + xw * 25 + tick % 8 / 4,
                    StageMap.cameraY + 8 + 69,
                    GameTables.sdClips[4], 20, (byte) 1,
                    0x16);
        }
        // 选中角色的形象
        if (party[frameCounter] != -1) {
            GameAssets.addImageEntryFromBytes(74 + (party[frameCounter] == 2 ? 3 : party[frameCounter] == 3 ?
                    2 : party[frameCounter]), baseX + 26 - 4, baseY + 183,
                    headRects[party[frameCounter] == 2 ? 3 : party[frameCounter] == 3 ? 2 : party[frameCounter]], 36, (byte) 0,
                    7);
        }

        // 变更队伍确认框
        if (subViewOpen) {
            drawBorderBox(StageMap.cameraX + 40, StageMap.cameraY + 160 - 60, 150, 60, 40);
            GameAssets.addTextEntry((byte) 4, "是否变更队伍", baseX + 63, baseY + 48 + 61, 20, 0, 100);
            GameAssets.addTextEntry((byte) 4, "是", baseX + 66, baseY + 48 + 91, 20, swapYes ? 0xff0000 : 0x000000,
                    100);
            GameAssets.addTextEntry((byte) 4, "否", baseX + 66 + 88, baseY + 48 + 91, 20,
                    !swapYes ? 0xff0000 : 0x000000, 100);
        }
    }

    /**
     * Top cap at y, a middle strip h pixels tall from y+10, and a bottom cap at y+9+h. For
     * example, h = 20 puts the bottom cap at y+29.
     */
    private static void drawSelectionBox(int x, int y, int h) {
        GameAssets.addImageRegionEntry(135, x, y, 94, 38, 11, 13, 20, (byte) 6, 26);
        GameAssets.addImageRegionEntry(249, x + 1, y + 10, 0, 0, h, 11, 20, (byte) 5, 25);
        GameAssets.addImageRegionEntry(135, x, y + 9 + h, 94, 38, 11, 13, 20, (byte) 5, 26);
    }

    private void drawStatus(int x, int y) {
        drawHeader();

        GameAssets.addImageEntry(0, x, StageMap.cameraY, 20, (byte) 0, 20);
        GameAssets.addImageRegionEntry(276, x + 66, StageMap.cameraY + 2, 0, 52, 48, 26, 20, (byte) 0, 22);

        for (int t = 0; t < 5; t++) {
            // Same as t < party.length: only existing party members are drawn, at most five.
            if (GameCanvas2.party.length - 1 >= t) {
                GameAssets.addImageRegionEntry(159, x + 114 + t * 24, StageMap.cameraY, GameCanvas2.party[t] * 24, 0, 24, 25, 20, (byte) 0, 22);
            }
        }

        if (!busy) {
            // The two arrows move one pixel apart and back every four ticks, each in the opposite
            // direction.
            GameAssets.addImageEntryFromBytes(137, x + 106 + currentIndex * 24 - tick % 8 / 4, StageMap.cameraY + 8, GameTables.sdClips[4], 20, (byte) 0, 22);
            GameAssets.addImageEntryFromBytes(137, x + 137 + currentIndex * 24 + tick % 8 / 4, StageMap.cameraY + 8, GameTables.sdClips[4], 20, (byte) 1, 22);
        }

        drawBorderBox(x + 11, y + 46, 70, 108, 5);
        for (int t = 0; t < 7; t++) {
            GameAssets.addImageEntryFromBytes(135, x + 92, y + 48 + t * 15, GameTables.gyClips[30], 20, (byte) 0, 6);
            GameAssets.addImageRegionEntry(277, x + 96, y + 49 + t * 15, 28, t * 12, 28, 12, 20, (byte) 0, 6);
            if (t != 6) {
                GameAssets.addLineEntry((byte) 3, x + 92, y + 61 + t * 15, x + 92 + 137, y + 61 + t * 15, 20, 3063509, 7);
                GameAssets.addLineEntry((byte) 3, x + 92, y + 62 + t * 15, x + 92 + 137, y + 62 + t * 15, 20, 16514039, 7);
            }
        }

        GameAssets.addRectEntry((byte) 1, x + 13, y + 46 + 67, 65, 38, false, 20, 1713727, 7);
        GameAssets.addRectEntry((byte) 1, 20 + x - 5, y + 46 + 95 - 10, 61, 19, true, 20, 16514039, 7);

        GameAssets.addImageEntryFromBytes(135, 19 + x - 5, y + 46 + 78 - 10, GameTables.gyClips[2], 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, 19 + 28 + x - 5, y + 46 + 78 - 10, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageEntryFromBytes(135, 57 + x - 7, y + 46 + 78 - 10, GameTables.gyClips[2], 20, (byte) 1, 6);

        // The pair is right-aligned at x+220. The separator sits digits*11 pixels left of that and
        // the first number ends 10 pixels further left. For example, a three-digit nextLevelExp puts
        // the separator at x+187 and the exp figure's right edge at x+177. The length of the string
        // form counts digits, plus a minus sign if negative.
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].exp, 150, 0, x + 220 - (("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].nextLevelExp).length() * 11 + 10), y + 46 + 131, 11, 11, 0, 1, 2100);
        GameAssets.addImageRegionEntry(150, x + 220 - ("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].nextLevelExp).length() * 11, y + 46 + 131, 110, 0, 11, 11, 36, (byte) 0, 2100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].nextLevelExp, 150, 0, x + 220, y + 46 + 131, 11, 11, 0, 1, 2100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].rewardProgress, 150, 0, x + 220 - (("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].rewardGoal).length() * 11 + 10), y + 46 + 151, 11, 11, 0, 1, 2100);
        GameAssets.addImageRegionEntry(150, x + 220 - ("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].rewardGoal).length() * 11, y + 46 + 151, 110, 0, 11, 11, 36, (byte) 0, 2100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].rewardGoal, 150, 0, x + 220, y + 46 + 151, 11, 11, 0, 1, 2100);

        drawBorderBox(x + 90, y + 46, 142, 108, 5);
        // Integer fill width out of 207 pixels, e.g. exp 50 and nextLevelExp 120 give 50*207/120 =
        // 86. A zero nextLevelExp throws ArithmeticException, and the same holds for rewardGoal on the
        // next line.
        drawProgressBar(x + 10, y + 46 + 125, 0, 207, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].exp * 207 / GameCanvas2.heroes[GameCanvas2.party[currentIndex]].nextLevelExp);
        drawProgressBar(x + 10, y + 46 + 143, 1, 207, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].rewardProgress * 207 / GameCanvas2.heroes[GameCanvas2.party[currentIndex]].rewardGoal);

        GameAssets.addImageRegionEntry(281, x + 10 + 15, y + 46 + 125 - 8, 0, 120, 30, 15, 20, (byte) 0, 2011);
        if (!BattleScene.menuVisible) {
            GameAssets.addImageRegionEntry(281, x + 10 + 15, y + 46 + 143 - 8, 0, headIds[currentIndex] * 15, 30, 15, 20, (byte) 0, 2011);
        }

        if (mode != 2) {
            GameAssets.addImageRegionEntry(263, x + 12, y + 46 + 177, 128, 0, 16, 16, 20, (byte) 0, 100);
            GameAssets.addImageRegionEntry(263, x + 138 - 6, y + 46 + 177, 128, 0, 16, 16, 20, (byte) 0, 100);

            GameAssets.addImageEntryFromBytes(135, x + 10 - 10, y + 46 + 143 + 23, GameTables.gyClips[0], 20, (byte) 0, 6);
            drawBorderBox(x + 10 + 32 - 10, y + 46 + 143 + 23 + 5, 86, 27, 5);
            GameAssets.addImageEntryFromBytes(135, 8 + 116 + x - 4, y + 46 + 143 + 23, GameTables.gyClips[0], 20, (byte) 0, 6);
            drawBorderBox(x + 8 + 32 + 116 - 4, y + 46 + 143 + 23 + 5, 86, 27, 5);
            // Column 0 nonzero marks an equipped slot, and column 2 indexes the equipment name.
            if (GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[0][0] != 0) {
                GameAssets.addTextEntry((byte) 4, "" + GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[0][2]].name, x + 38, y + 46 + 176, 20, 0, 3000);
            }
            if (GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[1][0] != 0) {
                GameAssets.addTextEntry((byte) 4, "" + GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[1][2]].name, x + 162 - 4, y + 46 + 176, 20, 0, 3000);
            }
        }

        // Blinking highlight on slot 0 (frameCounter 0) or slot 1 (frameCounter 1), shown only in
        // mode 0 while busy. tick % 8 / 4 is 0 for ticks 0 to 3 and 1 for ticks 4 to 7 of every
        // eight.
        if (frameCounter == 0 && mode == 0 && tick % 8 / 4 == 0 && busy) {
            GameAssets.addImageRegionEntry(130, x + 10 - 10, y + 46 + 143 + 22, 0, 0, 20, 39, 20, (byte) 0, 6000);
            GameAssets.addImageRegionEntry(130, x + 30 - 10, y + 46 + 143 + 22, 0, 0, 20, 39, 20, (byte) 1, 6000);
        }

        if (frameCounter == 1 && mode == 0 && tick % 8 / 4 == 0 && busy) {
            GameAssets.addImageRegionEntry(130, x + 10 + 112, y + 46 + 143 + 22, 0, 0, 20, 39, 20, (byte) 0, 6000);
            GameAssets.addImageRegionEntry(130, x + 30 - 7 + 115, y + 46 + 143 + 22, 0, 0, 20, 39, 20, (byte) 1, 6000);
        }

        drawBorderBox(x + 11 + 62 + 5, y + 46 + 143 + 23 + 39 + 5, 92, 22, 5);

        GameAssets.addImageEntry(122, x + 11 + 62 + 22, y + 46 + 143 + 23 + 39 + 9, 20, (byte) 0, 12);
        GameAssets.addImageEntryFromBytes(135, x + 11 + 62 + 8, y + 46 + 143 + 23 + 39 + 8, GameTables.gyClips[2], 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, x + 11 + 62 + 8 + 28, y + 46 + 143 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, x + 11 + 62 + 18 + 28, y + 46 + 143 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, x + 11 + 62 + 28 + 28, y + 46 + 143 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageEntryFromBytes(135, x + 11 + 62 + 8 + 58, y + 46 + 143 + 23 + 39 + 8, GameTables.gyClips[2], 20, (byte) 1, 6);

        // Unlike the two checks above, slot 2 highlights in mode 0 whether or not busy is set.
        if (frameCounter == 2 && mode == 0 && tick % 8 / 4 == 0) {
            GameAssets.addImageRegionEntry(130, x + 11 + 61, y + 46 + 143 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte) 0, 6);
            GameAssets.addImageRegionEntry(130, x + 11 + 61 + 56 + 30, y + 46 + 143 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte) 1, 6);

            GameAssets.addImageRegionEntry(130, x + 11 + 61, y + 46 + 143 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte) 2, 6);
            GameAssets.addImageRegionEntry(130, x + 11 + 61 + 56 + 30, y + 46 + 143 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte) 3, 6);

            GameAssets.addLineEntry((byte) 3, x + 90, y + 248 + 5, x + 154, y + 248 + 5, 20, 9764862, 7);
            GameAssets.addLineEntry((byte) 3, x + 90, y + 274 + 5, x + 154, y + 274 + 5, 20, 9764862, 7);
            GameAssets.addImageEntryFromBytes(135, x + 11 + 62 + 38 + 5, y + 183 + 23 + 39 + 29 + 5 + tick % 8 / 4, GameTables.gyClips[21], 20, (byte) 0, 11);
        }

        if (mode != 0) {
            GameAssets.addImageEntryFromBytes(135, x + 99 + 6, y + 78 + 211 + 5, GameTables.gyClips[0], 20, (byte) 0, 6);
            GameAssets.addImageEntryFromBytes(135, 133 + 6 + x, y + 112 + 211 + 5, GameTables.gyClips[0], 20, (byte) 0, 6);
            GameAssets.addImageEntryFromBytes(135, x + 99 + 6, y + 147 + 211 + 5, GameTables.gyClips[0], 20, (byte) 0, 6);
            GameAssets.addImageEntryFromBytes(135, 64 + 6 + x, y + 112 + 211 + 5, GameTables.gyClips[0], 20, (byte) 0, 6);
        }

        int drawX = 0;
        int drawY = 0;
        // frameCounter 0 to 3 selects the left, top, right and bottom slot, one pixel up and left
        // of the frames drawn above. Any other value leaves the highlight at (0, 0).
        switch (frameCounter) {
            case 0:
                drawX = x + 64 + 6 - 1;
                drawY = y + 112 + 211 + 5 - 1;
                break;
            case 1:
                drawX = x + 99 + 6 - 1;
                drawY = y + 78 + 211 + 5 - 1;
                break;
            case 2:
                drawX = 133 + 6 + x - 1;
                drawY = y + 112 + 211 + 5 - 1;
                break;
            case 3:
                drawX = x + 99 + 6 - 1;
                drawY = y + 147 + 211 + 5 - 1;
                break;
        }
        if (mode != 0 && tick % 8 / 4 == 0) {
            GameAssets.addImageRegionEntry(130, drawX, drawY, 0, 0, 20, 39, 20, (byte) 0, 6);
            GameAssets.addImageRegionEntry(130, drawX + 20, drawY, 0, 0, 20, 39, 20, (byte) 1, 6);
        }

        drawBorderBox(x + 17, y + 211 + 196, 206, 90, 5);
        GameAssets.addImageEntryFromBytes(135, x + 17 + 7 - 5, y + 211 + 196 + 7 - 5, GameTables.gyClips[2], 20, (byte) 0, 6);
        GameAssets.addImageEntryFromBytes(135, x + 17 + 7 + 174 - 5, y + 211 + 196 + 7 - 5, GameTables.gyClips[2], 20, (byte) 1, 6);
        GameAssets.addRectEntry((byte) 1, x + 47, 198 + 211 + y, 146, 16, true, 20, 3063509, 7);
        GameAssets.addRectEntry((byte) 1, x + 19, 214 + 211 + y, 202, 70, true, 20, 15721683, 7);
        GameAssets.addImageEntryFromBytes(74 + headIds[currentIndex], x + 85 - 75, y + 113, headRects[headIds[currentIndex]], 36, (byte) 0, 7);
        // Party member 1 is drawn 10 pixels further left than the others.
        GameAssets.addImageEntryFromBytes(146, x + 29 + (GameCanvas2.party[currentIndex] != 1 ? 0 : -10), y + 150, nameRects[GameCanvas2.party[currentIndex]], 36, (byte) 0, 300);

        if (mode != 0) {
            for (int t = 0; t < 4; t++) {
                // skill icons beyond the hero's skill level stay hidden
                if ((GameCanvas2.heroes[GameCanvas2.party[currentIndex]].skillLevel < 1 && (t == 2 || t == 3))
                        || (GameCanvas2.heroes[GameCanvas2.party[currentIndex]].skillLevel < 2 && t == 3)) {
                    continue;
                }
                GameAssets.addImageRegionEntry(228 + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].kind, x + positions[t][0] + 7, y + positions[t][1] + 211 - 8, t * 20, 0, 20, 20, 36, (byte) 0, 300);
            }
        }

        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].rank, 151, 0, x + 190, y + 67 - 8, 9, 9, 0, 1, 100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].maxHealth, 151, 0, x + 215, y + 82 - 8, 9, 9, 0, 1, 100);
        // Same right-aligned layout with 9-pixel digits: health, separator, then maxHealth ending
        // at x+215.
        GameAssets.addImageRegionEntry(151, x + 215 - ("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].maxHealth).length() * 9, y + 82 - 9, 90, 0, 7, 9, 36, (byte) 0, 100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].health, 151, 0, x + 215 - (("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].maxHealth).length() * 9 + 10), y + 82 - 8, 9, 9, 0, 1, 100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].speed, 151, 0, x + 190, y + 97 - 8, 9, 9, 0, 1, 100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].damage, 151, 0, x + 190, y + 112 - 8, 9, 9, 0, 1, 100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].power, 151, 0, x + 190, y + 127 - 8, 9, 9, 0, 1, 100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].dashDistance, 151, 0, x + 190, y + 140 - 5, 9, 9, 0, 1, 100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].projectileDamage, 151, 0, x + 190, y + 157 - 8, 9, 9, 0, 1, 100);

        // Follows the same skill level rule as the icons, so hidden skills get no description
        // text.
        if (!(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].skillLevel < 1 && (frameCounter == 2 || frameCounter == 3)) && !(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].skillLevel < 2 && frameCounter == 3)) {
            drawWrappedText("" + moveNames[GameCanvas2.heroes[GameCanvas2.party[currentIndex]].kind][frameCounter], x + 23, y + 218 + 211, 0, 1000, 10, 20);
        }

        if (bypassNav) {
            System.out.println("isDisplay");
            lastOption = 1;
            // Columns 0 to 3 get an extra 45 pixels and later columns shift left by 9. For
            // example, with 8 columns and cursor 5 the offset from x is -9 + 32 + 5*22 = 133.
            drawSlotStack((cursor % columns < 4 ? 45 : -9) + x + 32 + cursor % columns * 22, y + 58 + 52, 2, 10);
        }

        // The figureOffsets row is the party member's id times 3 plus weaponLevel, so each character
        // owns three consecutive rows and weaponLevel is expected in 0 to 2.
        GameAssets.drawFrameBytes((short) 358, figureFrames, figureClips, x + 30 - figureOffsets[GameCanvas2.party[currentIndex] * 3 + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].weaponLevel][0], y + 129 + figureOffsets[GameCanvas2.party[currentIndex] * 3 + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].weaponLevel][3], GameCanvas2.party[currentIndex] * 3 + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].weaponLevel, false, 1000);

        drawBottomBar(x, StageMap.cameraY);
    }

    private static void drawButtonFrame(int x, int y, int h, int z) {
        int stripY;
        int drawX;
        int drawY;
        int srcX;
        int srcY;
        int width;
        int height;
        int anchor;
        byte layer;

        // h of 3 or 1 draws a 20x13 region from image 254 that jitters sideways. Any other h draws
        // an 8x11 region from image 255 that jitters vertically.
        if (h == 3 || h == 1) {
            stripY = 254;
            // For two of every four ticks the frame shifts one pixel: left for h == 3, right for h
            // == 1.
            drawX = x + (h == 3 ? -14 : -6) + (tick % 4 < 2 ? (h == 3 ? -1 : 1) : 0);
            drawY = y + 6;
            srcX = 0;
            srcY = (h == 3 ? 0 : 13);
            width = 20;
            height = 13;
            anchor = 36;
            layer = 0;
        } else {
            stripY = 0xff;
            drawX = x - 4;
            // Up for h == 0, down otherwise. The layer argument also differs between h == 0 and
            // the rest.
            int oscillation = (tick % 4 < 2 ? (h == 0 ? -1 : 1) : 0);
            drawY = y + 5 + oscillation;
            srcX = 0;
            srcY = 0;
            width = 8;
            height = 0xb;
            anchor = 36;
            layer = (h == 0 ? (byte) 0 : (byte) 2);
        }

        GameAssets.addImageRegionEntry(stripY, drawX, drawY, srcX, srcY, width, height, anchor, layer, z);
    }

    /**
     * Uses up the selected bag item on the actor's equipment. It then runs a turn while keeping
     * the menu position, rebuilds the match list and refreshes the actor's stats last, so the
     * stats reflect the new equipment.
     */
    private void equipFromBag(Fighter actor) {
        byte effectIdx = battleAction;
        // When the chosen equipment slot is empty, the item also leaves the bag and tabLengths[3]
        // drops by one. Otherwise swapRows alone handles it.
        if (actor.equipment[effectIdx][0] == 0) {
            GameCanvas2.swapRows(actor.equipment, GameCanvas2.bagSlots, equipSlot, cursor);
            GameCanvas2.removeSlot(cursor, GameCanvas2.bagSlots);
            tabLengths[3] = (byte) (tabLengths[3] - 1);
        } else {
            GameCanvas2.swapRows(actor.equipment, GameCanvas2.bagSlots, equipSlot, cursor);
        }
        // selectedEntry, scrollTop and visibleRow are saved before rebuildLists and buildMenuItems and put
        // back afterwards, so the list position after the turn matches the one before it. frameCounter
        // is not restored and keeps the savedTab value set here.
        savedSelection = selectedEntry;
        savedScrollTop = scrollTop;
        savedVisibleRow = visibleRow;
        frameCounter = savedTab;
        rebuildLists();
        buildMenuItems();
        selectedEntry = savedSelection;
        scrollTop = savedScrollTop;
        visibleRow = savedVisibleRow;
        // Must follow the bag changes above so the list no longer offers the consumed item.
        filterMatches(currentRow());
        actor.recalculateStats();
    }

    /**
     * Picks the equipKinds row for the hero at playerIndex (not currentIndex) and the current equipSlot.
     */
    private byte[] currentRow() {
        byte kind = GameCanvas2.heroes[GameCanvas2.party[GameCanvas2.playerIndex]].characterId;
        byte[] row = GameTables.equipKinds[kind][equipSlot];
        return row;
    }

    /**
     * Rebuilds matches and commandBuffer from scratch. Index 0 of both is a placeholder (row {-1,
     * 0, 0} and slot -1), so real entries start at 1 and commandBuffer[k] holds the bag slot index
     * of matches[k]. An empty bag leaves only the placeholders.
     */
    void filterMatches(byte[] wanted) {
        matches = new byte[][]{{-1, 0, 0}};
        commandBuffer = new byte[]{-1};

        for (int j = 0; j < GameCanvas2.bagSlots.length; j++) {
            // Only bag slots whose column 0 is nonzero and column 1 is zero are candidates.
            if (GameCanvas2.bagSlots[j][0] != 0 && GameCanvas2.bagSlots[j][1] == 0) {
                int kind = 0;
                boolean found = false;
                for (int i = 0; i < wanted.length; i++) {
                    if (kind == wanted[i]) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    matches = GameCanvas2.appendRow(matches, GameCanvas2.bagSlots[j]);
                    commandBuffer = GameCanvas2.appendByte(commandBuffer, (byte) j);
                }
            }
        }
    }

    final void drawShopPanel(int x, int y, byte[][] entries) {
        drawHeader();
        GameAssets.addImageRegionEntry(276, x + 66, StageMap.cameraY, 0, 208, 48, 26, 20, (byte) 0, 22);
        drawBorderBox(x + 15 + 6, y + 38 + 7, 197, 250, 5);
        GameAssets.addImageEntry(300, x + 83, y + 47, 20, (byte) 0, 22);
        GameAssets.addImageEntry(300, x + 116, y + 47, 20, (byte) 1, 22);
        GameAssets.addRectEntry((byte) 1, x + 24, y + 47, 59, 22, true, 20, 3038870, 23);
        GameAssets.addRectEntry((byte) 1, x + 156, y + 47, 59, 22, true, 20, 3038870, 23);
        
        for (int row = 0; row < 6; row++) {
            GameAssets.addLineEntry((byte) 3, x + 13 + 10, y + 87 + 6 + row * 25, x + 21 + 180, y + 87 + 6 + row * 25,
                    20, 3063509, 7);
            GameAssets.addImageEntryFromBytes(135, x + 22 + 158, y + 88 + 6 + row * 25, GameTables.gyClips[26], 36, (byte) 0,
                    10);
        }
        
        drawSelectionBox(x + 199 + 10, y + 63 - 5, 143);
        if (entries.length > 1) {
            // The thumb offset divides before multiplying, so it moves in whole steps, e.g. 5
            // entries gives 143/4 = 35 per step and selectedEntry 2 sits at 70. The last entry is pinned
            // to 133. The length > 1 guard also keeps the division away from zero.
            GameAssets.addImageEntryFromBytes(135, x + 209, y + 65 + (selectedEntry == entries.length - 1 ? 133 : 143 / (entries.length - 1) * selectedEntry), GameTables.gyClips[23], 20, (byte) 0, 180);
        }
        
        // Draws at most six rows, from scrollTop up to the end of entries.
        for (int row = scrollTop; row < (scrollTop + 6 <= entries.length ? scrollTop + 6 : entries.length); row++) {
            
            // Modes 41 and 42 read entry ids as equipment; every other mode reads them as items.
            GameAssets.addTextEntry((byte) 4, new StringBuffer().append("").append(screenMode == 41 || screenMode == 42 ? GameCanvas2.equipments[entries[row][2]].name : GameCanvas2.items[entries[row][2]].name).toString(), x + 23 + 14, y + 92 + (row - scrollTop) * 25, 36, 0, 1000);
            
            GameAssets.drawNumber(screenMode == 41 || screenMode == 42 ? GameCanvas2.equipments[entries[row][2]].price : GameCanvas2.items[entries[row][2]].price, 151, 0, x + 180, y + 91 + (row - scrollTop) * 25, 9, 9, 0, 1, 1000);
        }
        
        if (entries.length > 0) {
            // The description belongs to the selected row, visibleRow + scrollTop, not to selectedEntry.
            drawWrappedText(screenMode == 41 || screenMode == 42 ? GameCanvas2.equipments[entries[visibleRow + scrollTop][2]].description : GameCanvas2.items[entries[visibleRow + scrollTop][2]].description, x + 19 + 14, y + 240, 0, 130, 10, 36);
            GameAssets.addImageEntryFromBytes(135, x + 13, y + 67 + 6 + visibleRow * 25, GameTables.gyClips[28],
                    20, (byte) 0, 30);
            GameAssets.addRectEntry((byte) 1, x + 24, y + 64 + 6 + visibleRow * 25, 167, 21, false, 20, 16742400, 17);
        }
        GameAssets.addImageEntryFromBytes(137, x + 78 - 16, y + 306 + 15, GameTables.sdClips[2], 36, (byte) 1, 200);
        GameAssets.addImageEntryFromBytes(137, x + 78 + 44 + 18, y + 306 + 15, GameTables.sdClips[2], 36, (byte) 0, 200);

        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 12, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);
        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 16 + 12, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);

        GameAssets.addImageEntryFromBytes(137, x + 78 + 9 - 16, y + 297 + 15, GameTables.sdClips[0], 36, (byte) 0, 200);
        GameAssets.drawNumber(GameCanvas2.money, 150, 0, x + 145 + 16, y + 295 + 15, 11, 11, 0, 1, 300);

        GameAssets.addImageRegionEntry(277, x + 43, y + 67, 0, 60, 28, 12, 36, (byte) 0, 60);
        GameAssets.addImageRegionEntry(277, x + 162, y + 67, 0, 72, 28, 12, 36, (byte) 0, 60);

        drawBottomBar(x, y);
    }

    /**
     * Sorts bag slots into tabs by kind and category. Tabs 0 to 2 hold usable items, tab 3 holds
     * equipment, and tab 4 is never filled, so tabLengths[4] stays 0. Each tab array must already be
     * long enough for every matching slot.
     */
    public final void rebuildLists() {
        // Only tabItemIds is cleared to -1 below; tabCounts and tabSlots keep stale values past
        // tabLengths[tab], so readers must stop at the count.
        tabLengths = new byte[] { 0, 0, 0, 0, 0 };
        for (int x = 0; x < tabItemIds.length; x++) {
            for (int y = 0; y < tabItemIds[x].length; y++) {
                tabItemIds[x][y] = -1;
            }
        }
        // sort the bag slots into the list tabs by kind
        for (int x = 0; x < GameCanvas2.bagSlots.length; x++) {
            // A bag slot is [count, kind, id]. An id of -1 marks an empty slot.
            if (GameCanvas2.bagSlots[x][2] == -1) {
                continue;
            }
            // Priority 4 matches none of the three tabs below, so such items never appear in any
            // list.
            if (GameCanvas2.bagSlots[x][1] == 1) // usable item
            {
                if (GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 0
                        || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 3 || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 8) {
                    tabItemIds[0][tabLengths[0]] = GameCanvas2.bagSlots[x][2];
                    tabCounts[0][tabLengths[0]] = GameCanvas2.bagSlots[x][0];
                    // Records the bag slot index as a byte, so slot indexes must stay within 127.
                    tabSlots[0][tabLengths[0]] = (byte) x;
                    tabLengths[0]++;
                }
                if (GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 1 || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 5) {
                    tabItemIds[1][tabLengths[1]] = GameCanvas2.bagSlots[x][2];
                    tabCounts[1][tabLengths[1]] = GameCanvas2.bagSlots[x][0];
                    tabSlots[1][tabLengths[1]] = (byte) x;
                    tabLengths[1]++;
                }
                if (GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 2
                        || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 6 || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].category == 7) {
                    tabItemIds[2][tabLengths[2]] = GameCanvas2.bagSlots[x][2];
                    tabCounts[2][tabLengths[2]] = GameCanvas2.bagSlots[x][0];
                    tabSlots[2][tabLengths[2]] = (byte) x;
                    tabLengths[2]++;
                }
            }
            if (GameCanvas2.bagSlots[x][1] == 0) // equipment
            {
                // Equipment with a zero count is left out of tab 3.
                if (GameCanvas2.bagSlots[x][0] != 0) {
                    tabItemIds[3][tabLengths[3]] = GameCanvas2.bagSlots[x][2];
                    tabCounts[3][tabLengths[3]] = GameCanvas2.bagSlots[x][0];
                    tabSlots[3][tabLengths[3]] = (byte) x;
                    tabLengths[3]++;
                }
            }


        }
    }



    public final void buildMenuItems() {
        // Resets scroll and selection so a shorter list is never indexed past its end.
        scrollTop = 0;
        selectedEntry = 0;
        visibleRow = 0;

        // frameCounter is the tab index. After rebuildLists, tab 4 has a count of 0 and gives an
        // empty list.
        menuItems = new String[tabLengths[frameCounter]];
        for (int x = 0; x < menuItems.length; x++) {
            if (frameCounter <= 2) {
                menuItems[x] = GameCanvas2.items[tabItemIds[frameCounter][x]].name;
            }
            switch (frameCounter) {
                case 3:
                    menuItems[x] = GameCanvas2.equipments[tabItemIds[frameCounter][x]].name;
                    break;
            }


        }
    }

    private void drawItemMenu(int x, int y) {
    	drawHeader();
    	GameAssets.addImageRegionEntry(276, x + 66, StageMap.cameraY, 0, 182, 48, 26, 20, (byte) 0, 22);
        drawBorderBox(x + 14 + 5, y + 38 + 22, 201, 224, 5);
        GameAssets.addLineEntry((byte) 3, x + 20 + 7, y + 38 + 3, x + 20 + 7 + 51, y + 38 + 3, 20, 6189191, 7);
        for (int k = 0; k < 4; k++) {
            GameAssets.addRectEntry((byte) 1, x + 113 + k * 25, y + 1, 22, 22, false, 20, 9169646, 7);

            GameAssets.addRectEntry((byte) 1, x + 113 + 1 + k * 25, y + 2, 20, 20, false, 20, 527638, 7);

            // The current tab's icon comes from source row 0 and the others from row 20.
            GameAssets.addImageRegionEntry(262, x + 113 + 2 + k * 25, y + 3, k * 20, (k == frameCounter ? 0 : 20), 20, 20,
                    20, (byte) 0, 6);
        }
        if (menuItems.length > 0) {
            GameAssets.addImageEntryFromBytes(135, x + 13, y + 67 + visibleRow * 25,
                    GameTables.gyClips[28], 20, (byte) 0, 30);
            GameAssets.addRectEntry((byte) 1, x + 24, y + 64 + visibleRow * 25, 167, 21, false, 20, 16742400, 17);
        }


            for (int k = 0; k < 5; k++) {
                GameAssets.addLineEntry((byte) 3, x + 13 + 8, y + 87 + k * 25, x + 21 + 180, y + 87 + k * 25,
                        20, 3063509, 7);
                GameAssets.addImageEntryFromBytes(135, x + 22 + 158, y + 88 + k * 25, GameTables.gyClips[26], 36, (byte) 0,
                        10);
            }
        GameAssets.addRectEntry((byte) 1, x + 15 + 6, y + 155 + 35, 196, 2, true, 20, 2523318, 7);
        drawSelectionBox(x + 199 + 10, y + 63 - 5, 115);
        if (menuItems.length > 1) {
            // Same thumb rule as the shop panel, on a 115 track with the last entry pinned to 105.
            GameAssets.addImageEntryFromBytes(135, x + 209, y + 65 + (selectedEntry == menuItems.length - 1 ? 105 : 115 / (menuItems.length - 1) * selectedEntry), GameTables.gyClips[23], 20, (byte) 0,
                    180);
        }
        GameAssets.addImageEntryFromBytes(135, x + 18, y + 42, GameTables.gyClips[1], 20, (byte) 0, 11);
        // Centres the current tab's label within the width of label 4.
        GameAssets.addImageEntryFromBytes(261, x + 25 + (GameTables.iconRects[4][2] - GameTables.iconRects[frameCounter][2]) / 2, y + 45, GameTables.iconRects[frameCounter],
                20, (byte) 0, 12);
        GameAssets.addRectEntry((byte) 1, x + 15 + 6, y + 155 + 35+4, 196, 87, false, 20, 1713727, 17);
        // No description in mode 37. Equipment text shows only in modes 31 and 43.
        if (menuItems.length > 0 && screenMode != 37) {
            if (frameCounter <= 2 && tabItemIds[frameCounter][selectedEntry] != -1) {
                drawScrollingText(GameCanvas2.items[tabItemIds[frameCounter][selectedEntry]].description, StageMap.cameraX + 15 + 15, StageMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
            }
            if (frameCounter == 3) {
                if (screenMode == 31 || screenMode == 43) {
                    drawScrollingText(GameCanvas2.equipments[tabItemIds[frameCounter][selectedEntry]].description, StageMap.cameraX + 15 + 15, StageMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
                }
            }
        }
        // Five visible rows here, against six in the shop panel.
        for (int row = scrollTop; row < (scrollTop + 5 <= menuItems.length ? scrollTop + 5 : menuItems.length); row++) {
            int i = 0;
            if (frameCounter <= 2) {
                if (tabItemIds[frameCounter][row] != -1) {
                    // Maps item category to a 16-pixel icon column in sheet 263, e.g. category 3
                    // gives column 7, drawn from x 112. Unlisted categories fall back to column 0.
                    switch (GameCanvas2.items[tabItemIds[frameCounter][row]].category) {
                        case 0:
                            i = 2;
                            break;
                        case 1:
                            i = 0;
                            break;
                        case 2:
                            i = 4;
                            break;
                        case 3:
                            i = 7;
                            break;
                        case 5:
                            i = 1;
                            break;
                        case 6:
                            i = 5;
                            break;
                        case 7:
                            i = 6;
                            break;
                        case 8:
                            i = 3;
                            break;
                    }
                }
            }
            if (frameCounter == 3) {
                i = 8;
            }
            if (frameCounter == 4) {
                i = 9;
            }
            GameAssets.addImageRegionEntry(263, x + 28 + 2, y + 82 + 3 + 25 * (row - scrollTop), i << 4, 0, 16, 16, 36,
                    (byte) 0, 100);
            GameAssets.addTextEntry((byte) 4, menuItems[row], x + 54 + 7, y + 85 + 25 * (row - scrollTop), 36, 3038870,
                    100);
            GameAssets.drawNumber(tabCounts[frameCounter][row], 150, 0, x + 54 + 7 + 112, y + 82 + 25 * (row - scrollTop), 11, 11, 0, 1, 100);
        }
        if (frameCounter == 1) {
            GameAssets.addImageEntryFromBytes(135, x, y + 320, GameTables.gyClips[29], 36, (byte) 0, 9);
            GameAssets.addImageRegionEntry(70, x + 13, y + 320 - 3, 0, 30, 34, 17, 36, (byte) 0, 9);
        }

        GameAssets.addImageEntryFromBytes(137, x + 78 - 16, y + 306 + 3, GameTables.sdClips[2], 36, (byte) 1, 200);
        GameAssets.addImageEntryFromBytes(137, x + 78 + 44 + 18, y + 306 + 3, GameTables.sdClips[2], 36, (byte) 0, 200);

        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 12, y + 306 + 0, 16, 0, 18, 21, 36, (byte) 0, 200);
        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 16 + 12, y + 306 + 0, 16, 0, 18, 21, 36, (byte) 0, 200);

        GameAssets.addImageEntryFromBytes(137, x + 78 + 9 - 16, y + 297 + 3, GameTables.sdClips[0], 36, (byte) 0, 200);
        GameAssets.drawNumber(GameCanvas2.money, 150, 0, x + 145 + 16, y + 295 + 3, 11, 11, 0, 1, 300);

        drawBottomBar(x,y);
    }

    public final void setShopItems(byte[] is) {
        // Shop rows are [available, kind, id] with available = 1 and kind 0.
        equipShopEntries = new byte[is.length][3];
        for (int x = 0; x < is.length; x++) {
            equipShopEntries[x][0] = 1;
            equipShopEntries[x][1] = 0;
            equipShopEntries[x][2] = is[x];
        }
    }

    public final void drawShopPanel(int x, int y, byte[][] array, int i) {
        drawShopPanel(x, y, array);
    }

    public final void setList(byte[] is) {
        // Same layout as shop rows but with kind 1. buyItem reads column 0 as the available flag
        // and column 2 as the item id.
        itemShopEntries = new byte[is.length][3];
        for (int x = 0; x < is.length; x++) {
            itemShopEntries[x][0] = 1;
            itemShopEntries[x][1] = 1;
            itemShopEntries[x][2] = is[x];
        }
    }

    /**
     * Draws the purchase prompt every frame. The purchase runs only on the frame active is set,
     * and every path that acts clears active again, so one confirm buys once.
     */
    public final void buyItem(int x, int y, int i) {
        byte available = itemShopEntries[cursor][0];
        byte itemId = itemShopEntries[cursor][2];
        if (available == 0) {
            setMode(previousMode);
            return;
        }
        // Unit price scales the item's base value by priceRate as a percentage and truncates, e.g.
        // base 120 at priceRate 80 gives 96; the short cast wraps results above 32767.
        short price = (short) (GameCanvas2.items[itemId].price * this.priceRate / 100);
        String title = GameCanvas2.items[itemId].name;
        drawBorderBox(x + 120 - 72, y + 128, 144, 80, i);
        GameAssets.addTextEntry((byte) 4, new StringBuffer().append("\u4ee5").append(price * this.buyCount).append("\u4e24\u8d2d\u4e70").toString(), x + 120, y + 128 + 12, 33, 0, i);
        GameAssets.drawNumber(this.buyCount, 148, 0, x + 120 - 35, y + 128 + 37, 6, 7, 0, 1, i);
        drawButtonFrame(x + 120 - 20, y + 128 + 32 - 5, 0, i);
        drawButtonFrame(x + 120 - 20, y + 128 + 32 + 5, 2, i);
        GameAssets.addTextEntry((byte) 4, title, x + 120 + 5 - 9, y + 128 + 32 + fontHeight / 2, 36, 7679249, i);
        drawToggle(x, y + 128 + 50, 10, 0, i);
        if (active) {
            if (available == 0) {
                this.setMode((byte) 38);
                active = false;
                return;
            }
            // With a full bag nothing is charged, but the mode still changes below.
            if (GameCanvas2.hasFreeSlot(GameCanvas2.bagSlots)) {
                // Money is checked against the full total before anything is deducted, so a failed
                // purchase leaves money and bag unchanged.
                if (GameCanvas2.money < price * this.buyCount) {
                    showDialog(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                    // Opens pay menu entry 0 only while smsCounts[5] is still 0.
                    if (PayMenu.smsCounts[5] == 0) {
                        payMenu.selectItem(0);
                    }
                    active = false;
                    return;
                }
                GameCanvas2.money -= price * this.buyCount;
                GameCanvas2.addEntry(new byte[]{this.buyCount, 1, itemId}, GameCanvas2.bagSlots);
                this.showDialog(new String[]{new StringBuffer().append("\u4e70\u5165 ").append(title).append("\u00d7").append(this.buyCount)
                        .toString()});
            } else {
                this.showDialog(new String[]{"\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86"});
            }
            // After a purchase attempt, battle returns to scene state 12; outside battle the menu
            // goes to mode 38.
            if (GameCanvas2.inBattle) {
                this.engine.scene.setState((byte) 12);
            } else {
                this.setMode((byte) 38);
            }
            active = false;
        }
    }

    /**
     * The eight-entry pattern animates the corner marks over eight ticks. Each frame is 8 pixels
     * wide, e.g. tick 5 gives frame 2 at source x 16. The last argument of each call picks one of
     * four orientations, one per corner.
     */
    private static void drawCornerMarks(int x, int y, int w, int h, int alpha, boolean visible) {
        byte[] pattern = new byte[] { (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 1, (byte) 1 };
        GameAssets.addImageRegionEntry(283, x - 2, y - 2, (pattern[tick % pattern.length] << 3), 0, 8, 8, 20,
                (byte) 0, alpha);
        GameAssets.addImageRegionEntry(283, (x + w) - 6, y - 2, (pattern[tick % pattern.length] << 3), 0, 8, 8, 20,
                (byte) 1, alpha);
        GameAssets.addImageRegionEntry(283, x - 2, (y + h) - 6, (pattern[tick % pattern.length] << 3), 0, 8, 8, 20,
                (byte) 2, alpha);
        GameAssets.addImageRegionEntry(283, (x + w) - 6, (y + h) - 6, (pattern[tick % pattern.length] << 3), 0,
                8, 8, 20, (byte) 3, alpha);
    }

    private static void drawSlotBox(int x, int y, int alpha) {
        drawBorderBox(x, y, 30,  18, alpha);
    }
    private void drawSlotStack(int x, int y, int rows, int variant) {
        for (int k = 0; k < rows; k++) {
            drawSlotBox(x, y +18 * k, 10);
        }
        GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, 11);
        if (rows == 2) {
            if (screenMode == 56) {
                // In mode 56 the label depends on whether the selected hero's equipment slot index
                // is occupied.
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[savedEquipSlot][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, 11);
            }
            else if (screenMode != 30) {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, 11);
            } else {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, 11);
            }
        } else if (rows == 3) {
            if (screenMode == 56) {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18 * 2, 0, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[savedEquipSlot][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, 11);
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, 11);
            } else {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, 11);
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18 * 2, 0, 22, 23, 11, 20, (byte) 0, 11);
            }
        }
        // Highlights row menuSel, 18 pixels per slot box.
        GameAssets.addRectEntry((byte) 1, x + 2, y + menuSel * 18 + 2, 26, 14, true, 20, 62971, 10);
    }

    private void dropItem() {
        byte kind;
        // Kind 0 (equipment) cannot be dropped and only shows a message. Other kinds are removed
        // from the bag and from tab 1.
        if ((kind = GameCanvas2.bagSlots[cursor][1]) == 0) {
            showDialog(new String[]{"\u4e0d\u53ef\u4e22\u5f03"});
        } else {
            GameCanvas2.removeSlot(cursor, GameCanvas2.bagSlots);
            boolean shifting = false;
            // Requires menuItems to be non-empty, or the array length is negative.
            byte[] array2 = new byte[this.menuItems.length - 1];
            // shift the entries after the removed one up by one; their bag slots moved up by one
            for (int x = 0; x < this.tabCounts[1].length; x++) {
                if (this.tabSlots[1][x] == cursor) {
                    shifting = true;
                }
                if (shifting && x < this.tabCounts[1].length - 1) {
                    this.tabItemIds[1][x] = this.tabItemIds[1][x + 1];
                    this.tabCounts[1][x] = this.tabCounts[1][x + 1];
                    this.tabSlots[1][x] = (byte) (this.tabSlots[1][x + 1] - 1);
                }
            }
            this.tabLengths[1]--;
            for (int x2 = 0; x2 < array2.length; x2++) {
                array2[x2] = this.tabItemIds[1][x2];
            }
            for (int x3 = 0; x3 < array2.length; x3++) {
                this.tabItemIds[1][x3] = array2[x3];
            }
            for (int x4 = 0; x4 < array2.length; x4++) {
                array2[x4] = this.tabCounts[1][x4];
            }
            for (int x5 = 0; x5 < array2.length; x5++) {
                this.tabCounts[1][x5] = array2[x5];
            }
            // Rebuilds the visible names from tab 1 so the list matches the shortened arrays.
            this.menuItems = new String[this.tabLengths[1]];
            for (int x6 = 0; x6 < this.menuItems.length; x6++) {
                this.menuItems[x6] = GameCanvas2.items[this.tabItemIds[1][x6]].name;
            }
        }
        this.setMode((byte) 31);
        // Returns to the tab saved in savedTab.
        GameCanvas.frameCounter = GameCanvas.savedTab;
    }

    private void drawToggle(int x, int y, int size, int state, int layer) {
        for (int k = 0; k < 2; k++) {
            drawSlotBox(x + 85 + k * 40, y, layer);
        }
        // yesNoChoice, 0 or 1, picks which of the two boxes, 40 pixels apart, is highlighted.
        GameAssets.addRectEntry((byte) 1, x + 85 + 2 + this.yesNoChoice * 40, y + 2, 26, 14, true, 20, 62971, layer);
        // state swaps which label image appears in which box.
        GameAssets.addImageRegionEntry(259, x + 85 + 3, y + 3, 0, (state == 0 ? 33 : 0), 23, 11, 20, (byte) 0, layer);
        GameAssets.addImageRegionEntry(259, x + 85 + 3 + 40, y + 3, 0, (state == 0 ? 0 : 33), 23, 11, 20, (byte) 0, layer);
    }

    /**
     * Clears active as well, so a pending confirm does not carry into mode 37.
     */
    private void openItemTarget() {
        this.setMode((byte) 37);
        GameCanvas.frameCounter = GameCanvas.savedTab;
        this.equipCursor = (byte) 0;
        active = false;
    }

    private void useItem(int x, int y, int layer) {
        byte kind = GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].kind;
        if (screenMode != 19) {
            this.drawPartyPanel(x - 5, y - 14, kind, 2000);
        }

        if (active) {
            // A healing item aimed at one member who already has full health is refused before
            // anything is spent.
            if ((GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].healPercent != 0 || GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].healValue != 0) && GameCanvas2.heroes[GameCanvas2.party[this.equipCursor]].health == GameCanvas2.heroes[GameCanvas2.party[this.equipCursor]].maxHealth && kind == 1) {
                String[] lines = new String[]{"该角色血满，无须用药"};
                showDialog(lines);
                active = false;
                return;
            }

            int used = 0;
            if (kind == 1) {
                used = 1;
                applyItem(GameCanvas2.heroes[GameCanvas2.party[this.equipCursor]], GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]]);
            } else if (kind == 2) {
                int i;
                for (i = 0; i < GameCanvas2.party.length; ++i) {
                    if ((GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].healPercent != 0 || GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].healValue != 0) && GameCanvas2.heroes[GameCanvas2.party[i]].health != GameCanvas2.heroes[GameCanvas2.party[i]].maxHealth) {
                        used = 1;
                    }
                }

                // used stays 0 when every member is at full health or the item heals nothing. The
                // item is then kept and the menu returns to mode 31.
                if (used == 0) {
                    String[] lines = new String[]{"角色血满，无须用药"};
                    showDialog(lines);
                    setMode((byte) 31);
                    frameCounter = savedTab;
                    return;
                }

                // applyItem shows its success dialog once for each member, not once per use.
                for (i = 0; i < GameCanvas2.party.length; ++i) {
                    applyItem(GameCanvas2.heroes[GameCanvas2.party[i]], GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]]);
                }
            }

            // Kinds other than 1 and 2 leave used at 0, so nothing is applied or consumed.
            if (used != 0) {
                // The shop count is lowered only while it is positive, so it never goes below
                // zero.
                if (this.tabCounts[1][this.selectedEntry] > 0) {
                    --this.tabCounts[1][this.selectedEntry];
                }

                this.engine.consumeItem(cursor, 1, (byte) 31, true);
            }
        }

    }

    private void drawPartyPanel(int x, int y, int targetType, int layer) {
        // At most three panels are drawn, 90 px apart. The whole-party highlight below loops over
        // the full party.
        byte count = (byte) (GameCanvas2.party.length >= 3 ? 3 : GameCanvas2.party.length);

        for (int i = 0; i < count; ++i) {
            drawBorderBox(x - 30 + 59, y + i * 90 - 61 + 102, 190, 90, layer - 1);
            GameAssets.addImageEntryFromBytes(74 + this.headIds[i], x + 85 - 55, y + 127 + i * 88, this.headRects[this.headIds[i]], 36, (byte) 0, layer + 7);
            if (screenMode != 40) {
                GameAssets.addImageRegionEntry(281, x + 168 - 42, y + 73 - 18 + i * 87, 0, 105, 30, 15, 20, (byte) 0, layer + 12);
                GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[i]].rank, 150, 0, x + 203 - 42, y + 87 - 18 + i * 87, 11, 11, 0, 3, layer + 13);
                // Bar width is scaled to 58 px. For example, health 30 of 60 gives 29. Integer
                // division rounds down.
                drawProgressBar(x + 49 + 13 + 59, y + 4 - 10 + i * 90 - 19 + 102, 2, 58, GameCanvas2.heroes[GameCanvas2.party[i]].health * 58 / GameCanvas2.heroes[GameCanvas2.party[i]].maxHealth);
                drawProgressBar(x + 49 + 13 + 59, y + 15 + i * 90 - 19 + 102, 0, 58, GameCanvas2.heroes[GameCanvas2.party[i]].mana * 58 / GameCanvas2.heroes[GameCanvas2.party[i]].maxMana);
            } else {
                GameAssets.addImageEntryFromBytes(135, x + 109, y + 89 - 37 + i * 87, GameTables.gyClips[0], 20, (byte) 0, 2106);
                GameAssets.addImageEntryFromBytes(135, x + 109 + 32, y + 89 - 37 + 9 + i * 87, GameTables.gyClips[1], 20, (byte) 0, 2105);
                GameAssets.addImageEntryFromBytes(135, x + 109, y + 89 + i * 87, GameTables.gyClips[0], 20, (byte) 0, 2106);
                GameAssets.addImageEntryFromBytes(135, x + 109 + 32, y + 89 + 9 + i * 87, GameTables.gyClips[1], 20, (byte) 0, 2105);
                GameAssets.addImageRegionEntry(263, x + 120, y + 63 + i * 87, 128, 0, 16, 16, 20, (byte) 0, 2200);
                GameAssets.addImageRegionEntry(263, x + 120, y + 63 + i * 87 + 37, 128, 0, 16, 16, 20, (byte) 0, 2200);
                if (GameCanvas2.heroes[GameCanvas2.party[i]].equipment[0][0] != 0) {
                    GameAssets.addTextEntry((byte) 4, "" + GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[i]].equipment[0][2]].name, x + 146, y + 63 + i * 87, 20, 16777215, 3000);
                }

                if (GameCanvas2.heroes[GameCanvas2.party[i]].equipment[1][0] != 0) {
                    GameAssets.addTextEntry((byte) 4, "" + GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[i]].equipment[1][2]].name, x + 146, y + 37 + 63 + i * 87, 20, 16777215, 3000);
                }

                if (this.equipStep == 2) {
                    drawBorderBox(StageMap.cameraX + 40, StageMap.cameraY + 160 - 60, 150, 60, 3340);
                    GameAssets.addTextEntry((byte) 4, "是否替换饰品", x + 63, y + 109, 20, 0, 3400);
                    GameAssets.addTextEntry((byte) 4, "是", x + 66, y + 142 - 8, 20, this.choiceYes ? 16711680 : 0, 3500);
                    GameAssets.addTextEntry((byte) 4, "否", x + 154, y + 142 - 8, 20, !this.choiceYes ? 16711680 : 0, 3500);
                }
            }
        }

        // In mode 37 the highlight follows the item's target type. Otherwise equipStep picks the
        // stage: member, equipment slot, or yes/no prompt.
        if (screenMode != 37) {
            if (this.equipStep == 0) {
                drawCornerMarks(x - 30 + 59, y + this.equipCursor * 90 - 61 + 102, 190, 90, layer, true);
            } else if (this.equipStep == 1) {
                // equipPick 1 moves the highlight down 37 px onto the second equipment row.
                drawCornerMarks(x + 104 + 5, y + 52 + this.equipCursor * 87 + (this.equipPick == 1 ? 37 : 0), 37, 37, layer + 300, true);
            } else if (this.equipStep == 2) {
                // Choosing "否" shifts the highlight 88 px right, under the second answer.
                drawCornerMarks(x + 65 + (!this.choiceYes ? 88 : 0), y + 142 - 8, 17, 17, layer + 2900, true);
            }
        } else {
            // 1 highlights the selected member, 2 the whole party
            if (targetType == 1) {
                drawCornerMarks(x - 30 + 59, y + this.equipCursor * 90 - 61 + 102, 190, 90, layer, true);
            } else if (targetType == 2) {
                for (int i = 0; i < GameCanvas2.party.length; ++i) {
                    drawCornerMarks(x - 30 + 59, y + i * 90 - 61 + 102, 190, 90, layer, true);
                }
            }
        }

    }

    private static void applyItem(Fighter fighter, EntryData item) {
        if (item.healPercent > 0) {
            // healPercent is a percentage of maxHealth and is truncated, and healValue is added as a flat
            // amount. With maxHealth 200, healPercent 25 and healValue 10, health rises by 50 + 10, then is
            // capped at maxHealth.
            fighter.health += fighter.maxHealth * item.healPercent / 100;
        }

        fighter.health += item.healValue;
        // The cooldown is overwritten on each use, not added to.
        fighter.freeActionTimer = item.boostTurns * 10;
        fighter.health = Math.min(fighter.health, fighter.maxHealth);
        if (item.name.equals("培元丹")) {
            fighter.itemBonuses[0] += 2;
        }

        if (item.name.equals("试炼果")) {
            ++fighter.itemBonuses[1];
        }

        if (item.name.equals("凝心丸")) {
            fighter.itemBonuses[2] += 10;
        }

        if (item.name.equals("归元散")) {
            ++fighter.itemBonuses[3];
        }

        if (item.name.equals("背水秘药")) {
            fighter.itemBonuses[4] += 10;
            fighter.itemBonuses[3] -= 2;
        }

        // Stats are recomputed after the bonuses change, so derived values include them.
        fighter.recalculateStats();
        String[] lines = new String[]{"使用成功！"};
        showDialog(lines);
        active = false;
    }

    public static String[] splitLines(String text, int lineLength) {
        // The line count rounds up. Text of length 10 with lineLength 4 gives lines of 4, 4 and 2.
        // Empty text gives an empty array, and lineLength must be positive.
        byte lineCount = (byte) (text.length() / lineLength + (text.length() % lineLength == 0 ? 0 : 1));
        String[] lines = new String[lineCount];

        for (int i = 0; i < lineCount; ++i) {
            lines[i] = text.substring(i * lineLength, Math.min(i * lineLength + lineLength, text.length()));
        }

        return lines;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // The screen is assumed to be a fixed 240 by 320.
        g.fillRect(0, 0, 240, 320);
    }

    private void drawStorage(int x, int y, int layer) {
        drawHeader();

        for (int slot = 0; slot < saveSlotCount; ++slot) {
            drawBorderBox(x + 32 + 4 + 10, y + 58 + 5 + slot * 125, 156, 80, 5);
            // A zero in the second time field marks a slot as empty.
            if (savedTimes[slot][1] == 0) {
                GameAssets.addTextEntryAround((byte) 4, "存档" + slot + "： 空", x + 32 + 22, y + 58 + 32 + slot * 125, 36, 14654, 3038870, 10);
            } else {
                for (int member = 0; member < savedTeams[slot].length; ++member) {
                    GameAssets.addImageRegionEntry(159, x + 64 + member * 48, y + 90 + slot * 125, savedTeams[slot][member] * 24, 0, 24, 25, 36, (byte) 0, 22);
                    GameAssets.drawNumber(savedSlots[slot][member], 151, 0, x + 87 - 7 + member * 48, y + 106 + slot * 125, 9, 9, 0, 3, 100);
                    GameAssets.addImageRegionEntry(278, x + 52 + member * 48, y + 108 + slot * 125, 0, 0, 27, 12, 36, (byte) 0, 10);
                }

                GameAssets.addImageRegionEntry(278, x + 52, y + 124 + slot * 125, 0, 12, 57, 12, 36, (byte) 0, 10);
                GameAssets.drawNumber(savedTimes[slot][0], 151, 0, x + 118, y + 124 + slot * 125, 9, 9, 0, 1, 100);
                GameAssets.addImageRegionEntry(151, x + 124, y + 124 + slot * 125, 90, 0, 7, 9, 36, (byte) 0, 100);
                GameAssets.drawNumber(savedTimes[slot][1], 151, 0, x + 142, y + 124 + slot * 125, 9, 9, 0, 1, 100);
                GameAssets.drawNumber(savedTimes[slot][2], 151, 0, x + 166, y + 124 + slot * 125, 9, 9, 0, 1, 100);
                GameAssets.addImageRegionEntry(151, x + 176, y + 124 + slot * 125, 97, 0, 2, 9, 36, (byte) 0, 100);
                GameAssets.drawNumber(savedTimes[slot][3], 151, 0, x + 190, y + 124 + slot * 125, 9, 9, 0, 1, 100);
            }
        }

        drawCornerMarks(x + 32 + 14, y + 58 + 5 + 125 * this.saveSlot, 156, 80, 10, true);
        if (this.saving) {
            int popupLayer = 11;
            drawBorderBox(x + 70, y + 140, 100, 40, popupLayer);
            GameAssets.addTextEntry((byte) 4, "保存中", x + 70 + 50, y + 140 + 14, 33, 0, popupLayer);
            // The fill assumes saveProgress runs from 0 to 8. For example, 4 gives 40 of the 80
            // px. saveGame is retried every frame until it returns true.
            GameAssets.addRectEntry((byte) 1, x + 70 + 10, y + 140 + 40 - 6, 80 * this.saveProgress / 8, 3, true, 20, 16711680, popupLayer);
            GameAssets.addRectEntry((byte) 1, x + 70 + 10, y + 140 + 40 - 6, 80, 3, false, 20, 0, popupLayer);
            if (this.saveGame(this.saveSlot)) {
                this.saveProgress = 0;
                this.saving = false;
            }
        }

        this.drawBottomBar(x, y);
    }

    private void showEnding() {
        StageMap.resetCamera(0, 0);
        drawHeader();
        String[] lines = new String[]{"辛苦了", "敬请期待下一部", "感谢使用！"};

        for (int i = 0; i < lines.length; ++i) {
            GameAssets.addTextEntry((byte) 4, lines[i], 120, 130 + i * 20, 33, 16777215, 20);
        }

        ++frameCounter;
        // The ending text holds for 30 frames before switching to mode 18.
        if (frameCounter >= 30) {
            setMode((byte) 18);
        }

    }

    private void drawState(Graphics g, int state) {
        switch (state) {
            case -4:
                fillScreen(g, 16748544);
                ++frameCounter;
                if (frameCounter < 20) {
                    g.drawImage(GameAssets.getImage(234), 120, 160, 3);
                } else {
                    // Key code 48 is the '0' key. Feeding it to keyPressed moves past the splash
                    // without user input.
                    this.keyPressed(48);
                }
                break;
            case -3:
                ++frameCounter;
                if (frameCounter < 30) {
                    fillScreen(g, 0);
                    g.drawImage(GameAssets.getImage(16), 120, 160, 3);
                } else {
                    this.keyPressed(48);
                }
                break;
            case -1:
                // loading is spread over several frames
                if (frameCounter == 3) {
                    GameCanvas2.loadResources();
                }

                if (frameCounter == 4) {
                    this.engine.loadFighters();
                    this.engine.loadItems();
                    this.engine.loadEquipments();
                    this.engine.loadTalents();
                }

                if (frameCounter == 5) {
                    GameTables.heroBaseStats = new short[5][7];

                    for (int i = 0; i < 5; ++i) {
                        GameTables.heroBaseStats[i][0] = GameTables.characterStats[i][3];
                        GameTables.heroBaseStats[i][1] = GameTables.characterStats[i][7];
                        GameTables.heroBaseStats[i][2] = GameTables.characterStats[i][8];
                        GameTables.heroBaseStats[i][3] = GameTables.characterStats[i][11];
                        GameTables.heroBaseStats[i][4] = GameTables.characterStats[i][8];
                        GameTables.heroBaseStats[i][5] = GameTables.characterStats[i][2];
                        GameTables.heroBaseStats[i][6] = GameTables.characterStats[i][10];
                    }

                    this.engine.createHeroes();
                    GameCanvas2.loadTasks();
                }

                // Although it appears last, this block runs first, on frame 2; frames 3, 4 and 5
                // then load maps, then heroes, items, equipment and skills, then scores, enemies
                // and shops. Each block fires once because frameCounter rises by one every call.
                if (frameCounter == 2) {
                    payMenu = new PayMenu(this.engine);
                    openRecordStore();

                    try {
                        if (recordStore.getNumRecords() < 1) {
                            // A store with no records gets two 4-byte placeholder records, IDs 1
                            // and 2, ahead of the smsCounts record, so record 3 holds the counts.
                            // The store is closed here, so it is reopened before record 3 is read.
                            byte[] emptyRecord = new byte[]{0, 0, 0, 0};
                            recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                            recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                            recordStore.addRecord(PayMenu.smsCounts, 0, PayMenu.smsCounts.length);
                            recordStore.closeRecordStore();
                        }
                    } catch (Exception e) {
                    }

                    loadGame(0, false);
                    loadGame(1, false);
                    openRecordStore();

                    try {
                        // Record IDs start at 1, so record 3 is the third one added when the store
                        // was seeded, the smsCounts copy. A missing record 3 is handled by
                        // appending the current counts.
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
                        stream.read(PayMenu.smsCounts);
                        stream.close();
                    } catch (InvalidRecordIDException e) {
                        try {
                            recordStore.addRecord(PayMenu.smsCounts, 0, PayMenu.smsCounts.length);
                        } catch (RecordStoreException e2) {
                            System.out.println("readSmsDB addRecord error!");
                        }
                    } catch (Exception e) {
                    } finally {
                        closeRecordStore();
                    }

                    GameTables.gyClips = GameCanvas2.readByte4Table("/data/gy.bin");
                    GameTables.czClips = GameCanvas2.readByte4Table("/data/cz.bin");
                    GameTables.sdClips = GameCanvas2.readByte4Table("/data/sd.bin");
                    headRects = GameCanvas2.readByte4Table("/data/xt.bin");
                    GameTables.zdClips = GameCanvas2.readByte4Table("/data/zd.bin");
                    nameRects = GameCanvas2.readByte4Table("/data/zc.bin");
                    GameAssets.releaseImagesExcept(GameTables.keptImages);
                    // This runs after the release call, so slot 32 refers to the same entry as
                    // slot 6.
                    GameTables.keptImages[32] = GameTables.keptImages[6];
                }

                ++frameCounter;
                // "加载中" shows until frame 15, after all loading blocks have run.
                if (frameCounter < 15) {
                    fillScreen(g, 0);
                    GameAssets.addTextEntry((byte) 4, "加载中", 120, 160, 33, 16777215, 10);
                } else {
                    this.keyPressed(48);
                }
                break;
            default:
                break;
        }

    }

    // reveals the text one character at a time, laid out in vertical columns
    private void drawTypewriter(Graphics g, String text) {
        // Starting a new text with frameCounter at 0 restarts the reveal from the first character.
        if (frameCounter == 0) {
            this.revealIndex = 0;
        }

        g.setColor(poemColor);

        for (int i = 0; i < text.length(); ++i) {
            if (this.revealIndex >= i) {
                // Characters run in columns from x 200 leftward, 20 px apart, with 2 * poemHalfColumn
                // characters per column. The second half of a column is pushed down a further (6 -
                // poemHalfColumn) rows. With poemHalfColumn 3, character 4 sits in column 0 at y 50 + 80
                // + 60 = 190, and character 6 starts column 1 at x 180. poemHalfColumn must be at
                // least 1, or the division throws.
                GameAssets.addTextEntryAround((byte) 4, text.substring(i, i + 1), 200 - i / (2 * poemHalfColumn) * 20 + StageMap.cameraX, 50 + StageMap.cameraY + i % (2 * poemHalfColumn) * 20 + (i % (2 * poemHalfColumn) > poemHalfColumn - 1 ? 6 - poemHalfColumn : 0) * 20, 36, 0, 16777215, 1000);
            }
        }

        // poemSpeed sets the reveal speed: one character every 2, 4 or 6 frames. Any other value
        // never advances revealIndex, so the text stops at its first character.
        switch (poemSpeed) {
            case 1:
                if (frameCounter % 2 == 0) {
                    ++this.revealIndex;
                }
                break;
            case 2:
                if (frameCounter % 4 == 0) {
                    ++this.revealIndex;
                }
                break;
            case 3:
                if (frameCounter % 6 == 0) {
                    ++this.revealIndex;
                }
                break;
            default:
                break;
        }

        ++frameCounter;
        // Once the last character is showing, poemHoldFrames counts down one per frame. It acts as a
        // hold time before mode 7 takes over.
        if (this.revealIndex >= text.length() - 1) {
            --poemHoldFrames;
            if (poemHoldFrames <= 0) {
                setMode((byte) 7);
            }
        }

    }

  protected final void paint(Graphics g) {
    // busyTimer and keyDelay count down once per painted frame and stop at zero.
    if (busyTimer > 0)
      busyTimer--;
    g.setFont(font);
    if (keyDelay > 0)
      keyDelay--;
    // tick drives blinking: tick % 4 < 2 shows for two frames of every four, and tick % 3 == 0 for
    // one frame in three.
    tick++;
    // This runs before the mode switch; in mode 26 drawDialogMenu is called again, so with dialogShown set
    // it runs twice in that frame.
    if (dialogShown) {
      drawDialogMenu();
    }
    EffectRenderer.updateEffects();
    EffectRenderer.updateLineEffects();
    GameCanvas2.drawFlash();

    // A screenMode with no case draws nothing here but still gets sprites and HUD below.
    switch (screenMode) {
    case -5:
      drawState(g, -5);
      break;
    case -4:
      drawState(g, -4);
      break;
    case -3:
      drawState(g, -3);
      break;
    case -2: {
      fillScreen(g, 0);
      GameAssets.addTextEntry((byte) 4, (new String[] { "要打开声音吗？" })[0], StageMap.cameraX + 120, StageMap.cameraY + 160, 33, 16777215, 50);
      drawSoftKeys("确定", "取消");
      break;
    }
    case -1:
      drawState(g, -1);
      break;
    case 0: {
      fillScreen(g, 0);
      fillScreen(g, 0);
      break;
    }
    case 1:
      fillScreen(g, 0);
      drawEntryScreen();
      break;
    case 2: {
      fillScreen(g, 0);
      StageMap.resetCamera(0, 0);
      GameCanvas2.drawFade(0, 0);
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
      GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 11 + 62 + 8 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, GameTables.gyClips[2], 20, (byte) 0, 6);
      GameAssets.addImageRegionEntry(135, StageMap.cameraX + 11 + 62 + 8 + 28 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, 55, 21, 10, 16, 20, (byte) 0, 6);
      GameAssets.addImageRegionEntry(135, StageMap.cameraX + 11 + 62 + 18 + 28 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, 55, 21, 10, 16, 20, (byte) 0, 6);
      GameAssets.addImageRegionEntry(135, StageMap.cameraX + 11 + 62 + 28 + 28 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, 55, 21, 10, 16, 20, (byte) 0, 6);
      GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 11 + 62 + 8 + 58 - 6, StageMap.cameraY + 189 + 23 + 39 + 8 + 28, GameTables.gyClips[2], 20, (byte) 1, 6);
      // tick % 8 holds frame 0 for five ticks, then plays 1, 2, 3; source x is frame * 19, e.g.
      // tick % 8 == 6 gives 38.
      GameAssets.addImageRegionEntry(258, 184, 319, 0, (new byte[] { 0, 0, 0, 0, 0, 1, 2, 3 })[tick % 8] * 19, 55, 19, 36, (byte) 0, 10);
      break;
    }
    case 3:
      drawSystemMenu(StageMap.cameraX, StageMap.cameraY);
      break;
    case 4: {
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      GameCanvas canvas = this;
      drawHeader();
      drawBorderBox(x + 8, y + 40, 224, 254, 10);
      GameAssets.addTextEntry((byte) 4, "声音设置", x + 120, y + 10, 33, 0, 11);
      GameAssets.addTextEntry((byte) 4, "音量", x + 120 - 40, y + 4 + 120, 33, 0, 11);
      GameAssets.addTextEntry((byte) 4, new StringBuffer().append(MusicPlayer.volume).append("%").toString(), x + 120 + 30, y + 4 + 120, 33, 0, 11);
      drawButtonFrame(x + 120 + 30 - 35, y + 4 + 120, 3, 11);
      drawButtonFrame(x + 120 + 30 + 35, y + 4 + 120, 1, 11);
      canvas.drawBottomBar(x, y);
      break;
    }
    case 5:
      drawHelpScreen(StageMap.cameraX, StageMap.cameraY);
      break;
    case 6: {
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      GameCanvas canvas = this;
      drawHeader();
      drawBorderBox(x + 8, y + 40, 224, 254, 10);
      GameAssets.addTextEntry((byte) 4, "关于", x + 120, y + 10, 33, 0, 1);
      canvas.drawPagedList(x + 12, StageMap.cameraY + 75, aboutLines, 11, 0, 9000);
      canvas.drawBottomBar(x, y);
      break;
    }
    case 7:
      engine.update();
      engine.render(g);
      break;
    case 8: {
      fillScreen(g, 0);
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      drawHeader();
      drawBorderBox(x + 80, y + 148, 80, 24, 5);
      GameAssets.addTextEntry((byte) 4, "游戏结束", x + 120, y + 148 + 12, 33, 0, 20);
      GameAssets.addTextEntry((byte) 4, "按任意键回主菜单", x + 120, y + 320 - 30, 33, tick % 3 == 0 ? 16777215 : 12301493, 20);
      break;
    }
    case 9:
      // Mode 9 draws nothing here; the pause text is painted at the end of paint so it lands above
      // sprites and HUD.
      debugMode = false;
      break;
    case 10:
      GameCanvas2.updateMap();
      engine.render(g);
      break;
    case 11:
      GameCanvas2.updateMap();
      engine.render(g);
      drawMenuBox(StageMap.cameraX, StageMap.cameraY, 9000);
      break;
    case 12:
    case 27:
      drawStorage(StageMap.cameraX, StageMap.cameraY, 10);
      break;
    case 13: {
      engine.render(g);
      GameCanvas2.updateMap();
      GameCanvas canvas = this;
      // On sweep completion the engine's loadStep is reset so mode 15 starts its step count from
      // zero.
      if (drawWipe()) {
        setMode((byte) 15);
        canvas.engine.loadStep = 0;
      }
      break;
    }
    case 14:
      updateFadeOut();
      break;
    case 15: {
      GameCanvas canvas = this;
      // setMode(54) is called after setMode(7), so with pendingFlag set 54 is the last mode
      // requested. The flag is cleared so this happens once.
      setMode((byte) 7);
      if (pendingFlag) {
        // Seven blank labels and rewardCount 0 give mode 54 an empty list to fill.
        canvas.rewardLabels = new String[] { "", "", "", "", "", "", "" };
        canvas.rewardCount = 0;
        setMode((byte) 54);
        pendingFlag = false;
      }
      keyDelay = 3;
      canvas.engine.nameTagFrame = 0;
      canvas.engine.showNameTag = true;
      engine.render(g);
      break;
    }
    case 16:
      fillScreen(g, 0);
      showEnding();
      break;
    case 17: {
      fillScreen(g, 0);
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      drawHeader();
      drawBorderBox(x + 50, y + 148, 140, 30, 5);
      GameAssets.addTextEntry((byte) 4, "正在退出游戏", x + 50 + 70, y + 148 + 12, 33, 0, 10);
      // frameCounter is checked after incrementing, so exit fires on the pass where it reaches 11.
      if (++frameCounter > 10) {
        GameMIDlet.exitApp();
      }
      break;
    }
    case 18: {
      fillScreen(g, 0);
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      drawHeader();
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
      GameCanvas2.drawDamageTexts(0, 0, 1000);
      engine.scene.render();
      BattleScene.drawEffects(BattleScene.effects, 2000);
      BattleScene.drawEffects(BattleScene.enemyEffects, 2000);
      // Mode 21 renders the same scene as 19 but frozen: no events, scene update, effect update,
      // actor update or hit resolution.
      if (screenMode != 21) {
        SceneLoader.runEvents();
        engine.scene.tick();
        // Effects advance only in battle states 1 and 18. Hits are resolved only in state 1, after
        // the actors have moved.
        if (BattleScene.state == 1 || BattleScene.state == 18) {
          BattleScene.updateEffects(BattleScene.effects);
          BattleScene.updateEffects(BattleScene.enemyEffects);
          BattleScene.resolveEffectHits();
        }
        GameCanvas2.updateNpcs();
        if (BattleScene.state == 1) {
          BattleScene.resolveMeleeHits();
        }
      }
      break;
    case 20: {
      engine.render(g);
      GameCanvas canvas = this;
      // Timeline: white flash on frame 1, black fill and caption from frame 6, and on frame 7 the
      // battle is set up and mode 22 begins.
      if (frameCounter == 1) {
        GameCanvas2.startFlash(2, 16777215);
      }
      if (frameCounter >= 6) {
        StageMap.resetCamera(0, 0);
        if (frameCounter == 7) {
          canvas.engine.enterBattle();
          StageMap.centerY = 240;
          setMode((byte) 22);
          // The camera is zeroed after enterBattle, so these values hold whatever that call set.
          // Mode 22 relies on a camera at 0,0.
          StageMap.cameraX = 0;
          StageMap.cameraY = 0;
          MusicPlayer.playTrack(5, -1);
        }
        GameCanvas2.drawFade(0, 9000);
        GameAssets.addTextEntry((byte) 4, "player99 BT", StageMap.cameraX + 120, StageMap.cameraY + 320 - 50, 33, 16777215, 9000);
      }
      frameCounter++;
      break;
    }
    case 22: {
      engine.scene.tick();
      engine.scene.render();
      GameCanvas canvas = this;
      // Frames 0..4 slide a black band down 64 px per frame (frameCounter << 6, e.g. frame 3 gives
      // +192). Frames 5..10 step the arcs. After frame 10 the whole area alternates red and white
      // each frame.
      if (frameCounter >= 5 && frameCounter <= 10) {
        // flashStep counts up on each of frames 5..10, but arcs are drawn only for steps 0..3,
        // moving 15 px per step.
        if (flashStep <= 3) {
          GameAssets.addFilledOval((byte) 2, StageMap.cameraX - 325 + 33 - 15 - flashStep * 15, StageMap.cameraY - 1500 + 18 - 15 - flashStep * 15, 600, 1800, 0, 360, true, 20, 0, 10000);
          GameAssets.addFilledOval((byte) 2, StageMap.cameraX - 325 + 33 - 15 + 2 + flashStep * 15, StageMap.cameraY - 1500 + 18 - 15 + 2 + flashStep * 15, 600, 1800, 0, 360, true, 20, 16777215, 9999);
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
        GameAssets.addFilledOval((byte) 2, StageMap.cameraX - 325 + 33 - 15 - flashStep * 15, StageMap.cameraY - 1500 + 18 - 15 - flashStep * 15, 600, 1800, 0, 360, true, 20, 0, 10000);
        // With flashStep 0 these fixed coordinates equal the camera-relative form of the line
        // above (-307 + 2, -1497 + 2) only while the camera is at 0,0, as mode 20 leaves it.
        GameAssets.addFilledOval((byte) 2, -305 + flashStep * 15, -1495 + flashStep * 15, 600, 1800, 0, 360, true, 20, 16777215, 9999);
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
        canvas.engine.scene.setState((byte) 0);
      }
      break;
    }
    case 23:
      finishMapLoad();
      break;
    case 24:
    case 99:
      payMenu.paint(StageMap.cameraX, StageMap.cameraY);
      break;
    case 25:
      drawRisingMessage(StageMap.cameraX, StageMap.cameraY);
      break;
    case 26:
      if (pendingFlag) {
        drawCard(StageMap.cameraX, StageMap.cameraY);
      } else if (GameCanvas2.inBattle) {
        engine.scene.render();
      } else {
        engine.render(g);
      }
      drawDialogMenu();
      break;
    case 28: {
      GameCanvas canvas = this;
      GameCanvas2.drawFade(0, 10);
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
      drawPartyPanel(StageMap.cameraX, StageMap.cameraY, 1);
      break;
    case 30:
    case 35:
    case 56: {
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      GameCanvas canvas = this;
      // A bagSlots row is [count, category, index]; category 0 indexes equipments, any other value
      // indexes items. An empty slot returns to previousMode, except in mode 56.
      byte count = GameCanvas2.bagSlots[cursor][0];
      byte category = GameCanvas2.bagSlots[cursor][1];
      byte slotIndex = GameCanvas2.bagSlots[cursor][2];
      if (count == 0 && screenMode != 56) {
        setMode(previousMode);
        break;
      }
      if (screenMode == 31 && !SceneLoader.ready) {
        break;
      }
      int offsetX = 32;
      int offsetY = 58;
      if (screenMode == 56) {
        offsetX = 58;
        offsetY = 132;
      }
      byte param1 = slotIndex;
      byte param2 = category;
      int options;
      if (screenMode == 56) {
        // Mode 56 offers 3 options when the hero's selected equip slot is filled, otherwise 2.
        // Items of scope 3 always get 3, scope 2 only while the battle menu is visible, and equipment
        // gets 2.
        options = GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[savedEquipSlot][0] != 0 ? 3 : 2;
      } else if (param2 != 0) {
        if (GameCanvas2.items[param1].scope == 3) {
          options = 3;
        } else if (GameCanvas2.items[param1].scope == 2 && BattleScene.menuVisible) {
          options = 3;
        } else {
          options = 2;
        }
      } else {
        options = 2;
      }
      int optionCount = options;
      // lastOption holds the last option index, e.g. 3 options give 2.
      canvas.lastOption = (byte) (optionCount - 1);
      // Columns 0..3 put the marker 45 px right of the cell, later columns 9 px left; cells are 22
      // px apart, so column 5 sits at offsetX - 9 + 110.
      int shiftX = cursor % canvas.columns < 4 ? 45 : -9;
      // Each extra option raises the marker 9 px: 1 option is 61, 2 is 52, 3 is 43.
      int shiftY = optionCount == 1 ? 61 : (optionCount == 2 ? 52 : 43);
      canvas.drawSlotStack(x + offsetX + shiftX + cursor % canvas.columns * 22, y + offsetY + shiftY, optionCount, 10);
      break;
    }
    case 31:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawItemMenu(StageMap.cameraX, StageMap.cameraY);
      break;
    case 33:
      // Mode 1 slides the panel up 20 px per frame to a cap of 211, then becomes 2. Mode 3 slides
      // it back to 0, then becomes 0. After 11 frames 220 clamps to 211.
      if (mode == 1) {
        panelSlide += 20;
        if (panelSlide >= 211) {
          panelSlide = 211;
          mode = 2;
        }
      }
      if (mode == 3) {
        panelSlide -= 20;
        if (panelSlide <= 0) {
          panelSlide = 0;
          mode = 0;
        }
      }
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawStatus(StageMap.cameraX, StageMap.cameraY - panelSlide);
      break;
    case 34:
      drawCard(StageMap.cameraX, StageMap.cameraY);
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
      String itemName = screenMode == 57 ? GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[savedEquipSlot][2]].name
          : (category == 0 ? GameCanvas2.equipments[slotIndex].name : GameCanvas2.items[slotIndex].name + "X" + count);
      GameAssets.addTextEntry((byte) 4, screenMode == 57 ? "确定卸下" : "确定丢弃", x + 70 + 50, y + 128 + 12, 33, 0, 2);
      GameAssets.addTextEntry((byte) 4, itemName, x + 70 + 50, y + 128 + 29, 33, 7679249, 2);
      canvas.drawToggle(x, y + 128 + 43, 10, 1, 2);
      break;
    }
    case 37:
      drawItemMenu(StageMap.cameraX, StageMap.cameraY);
      useItem(StageMap.cameraX, StageMap.cameraY, 2000);
      break;
    case 38: {
      drawShopPanel(StageMap.cameraX, StageMap.cameraY, itemShopEntries);
      break;
    }
    case 39: {
      drawShopPanel(StageMap.cameraX, StageMap.cameraY, itemShopEntries);
      buyItem(StageMap.cameraX, StageMap.cameraY, 10000);
      break;
    }
    case 40: {
      SceneLoader.runEvents();
      drawItemMenu(StageMap.cameraX, StageMap.cameraY);
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      GameCanvas canvas = this;
      drawPartyPanel(x - 5, y, 1, 2000);
      // The description shows only past the member step (equipStep 0) and when the selected equip
      // slot is filled.
      if (GameCanvas2.heroes[GameCanvas2.party[canvas.equipCursor]].equipment[canvas.equipSlot][0] != 0 && canvas.equipStep != 0) {
        drawBorderBox(StageMap.cameraX + 2, StageMap.cameraY + 320 - 67, 236, 67, 10000);
        canvas.drawScrollingText(GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[canvas.equipCursor]].equipment[canvas.equipSlot][2]].description, StageMap.cameraX + 30, StageMap.cameraY + 310, 70, 8, 20, 13000, 1, 0);
      }
      canvas.drawBottomBar(x, y);
      break;
    }
    case 41: {
      drawShopPanel(StageMap.cameraX, StageMap.cameraY, this.equipShopEntries);
      break;
    }
    case 42: {
      drawShopPanel(StageMap.cameraX, StageMap.cameraY, this.equipShopEntries);
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      GameCanvas canvas2 = this;
      byte count = this.equipShopEntries[cursor][0];
      byte itemId = canvas2.equipShopEntries[cursor][2];
      if (count == 0) {
        setMode(previousMode);
        break;
      }
      // The price is base * count / 100 in int, then cut to short, e.g. 150 at rate 80 gives
      // 120. Results above 32767 wrap.
      short price = (short) (GameCanvas2.equipments[itemId].price * GameCanvas.priceRate / 100);
      String itemName = GameCanvas2.equipments[itemId].name;
      drawBorderBox(x + 48, y + 128, 144, 80, 10000);
      GameAssets.addTextEntry((byte) 4, "以" + price + "两购买", x + 120, y + 128 + 12, 33, 0, 10000);
      GameAssets.addTextEntry((byte) 4, itemName, x + 120, y + 128 + 32, 33, 7679249, 10000);
      canvas2.drawToggle(x, y + 128 + 50, 10, 0, 10000);
      // active marks a confirmation and is cleared after one use. The bag-space check comes before
      // the money check, and money is taken only when both pass.
      if (active) {
        if (count != 0) {
          if (GameCanvas2.hasFreeSlot(GameCanvas2.bagSlots)) {
            if (GameCanvas2.money < price) {
              showDialog(new String[] { "钱不够了" });
              if (PayMenu.smsCounts[5] == 0) {
                payMenu.selectItem(0);
              }
              // On too little money this breaks before setMode(41), so the screen stays in mode
              // 42.
              active = false;
              break;
            }
            GameCanvas2.money -= price;
            GameCanvas2.addEntry(canvas2.equipShopEntries[cursor], GameCanvas2.bagSlots);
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
      drawItemMenu(StageMap.cameraX, StageMap.cameraY);
      break;
    case 44: {
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      GameCanvas canvas = this;
      // Selling reads the slot at sellSlot, not at cursor.
      byte count = GameCanvas2.bagSlots[canvas.sellSlot][0];
      byte category = GameCanvas2.bagSlots[canvas.sellSlot][1];
      byte slotIndex = GameCanvas2.bagSlots[canvas.sellSlot][2];
      if (count == 0) {
        setMode(previousMode);
        break;
      }
      short price = (short) ((category == 0 ? GameCanvas2.equipments[slotIndex].price : GameCanvas2.items[slotIndex].price) * GameCanvas.priceRate / 100);
      String itemName = (category == 0 ? GameCanvas2.equipments[slotIndex].name : GameCanvas2.items[slotIndex].name) + "×" + count;
      drawBorderBox(x + 48, y + 128, 144, 79, 10);
      // Sale value is a third of price * count, e.g. 100 * 2 / 3 = 66. The payout below is raised
      // to at least 1.
      GameAssets.addTextEntry((byte) 4, "以" + price * count / 3 + "两出售", x + 120, y + 128 + 12, 33, 0, 10);
      GameAssets.addTextEntry((byte) 4, itemName, x + 120, y + 128 + 32, 33, 7679249, 10);
      canvas.drawToggle(x, y + 128 + 53, 10, 0, 10);
      if (active) {
        // quest items in this range cannot be sold
        if (category == 1 && slotIndex >= 37 && slotIndex <= 41) {
          showDialog(new String[] { "不可卖出" });
          setMode((byte) 43);
          // frameCounter is restored from savedTab on both branches so the list returns to its
          // saved position.
          frameCounter = savedTab;
        } else {
          GameCanvas2.money += Math.max(1, price * count / 3);
          canvas.engine.consumeItem(canvas.sellSlot, count, (byte) 43, true);
          frameCounter = savedTab;
        }
        active = false;
      }
      break;
    }
    case 46:
      drawMall(StageMap.cameraX, StageMap.cameraY);
      break;
    case 47:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawTaskLog(StageMap.cameraX, StageMap.cameraY, menuItems);
      break;
    case 48:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawFormation(StageMap.cameraX, StageMap.cameraY);
      break;
    case 49:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      drawDetail(StageMap.cameraX, StageMap.cameraY, menuItems);
      break;
    case 50:
      if (!SceneLoader.ready) {
        SceneLoader.runEvents();
      }
      if (!dialogShown) {
        drawDetailScreen(StageMap.cameraX, StageMap.cameraY);
      }
      // skillCell splits into row skillCell / 3 and column skillCell % 3, e.g. 4 gives [1][1].
      drawScrollingText(talentDescs[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]], StageMap.cameraX + 30, StageMap.cameraY + 210 + 12 + 60, 60, 8, 20, 130, 1, 0);
      break;
    case 53: {
      if (engine.step()) {
        setMode((byte) 13);
        StageMap.cameraX = StageMap.savedCameraX;
        StageMap.cameraY = StageMap.savedCameraY;
      }
      break;
    }
    case 54: {
      GameCanvas canvas = this;
      if (frameCounter == 0) {
        canvas.rewardLabels = new String[] { "", "", "", "", "", "", "" };
        // Runs only on the first frame. Rows hold pairs [itemId, count], each added as [count, 1,
        // itemId] to match the bagSlots layout. rewardLabels has 7 entries, so a row holds at most
        // 7 pairs.
        for (int i = 0; i < canvas.cardRewards[cardIndex].length; i += 2) {
          GameCanvas2.addEntry(new byte[] {
            canvas.cardRewards[cardIndex][i + 1],
            1,
            canvas.cardRewards[cardIndex][i] }, GameCanvas2.bagSlots);
          canvas.rewardLabels[canvas.rewardCount] = "获得" + GameCanvas2.items[canvas.cardRewards[cardIndex][i]].name;
          canvas.rewardCount++;
        }
      }
      // width is the left offset of a 168 px box, e.g. (240 - 168) / 2 = 36. height is the top: 3
      // items on 320 give (320 - 8 - 60) / 2 = 126. Only tmp[3], which is 0, is used.
      short width = (short) ((StageMap.screenWidth - 168) / 2);
      short height = (short) ((StageMap.screenHeight - 8 - 20 * canvas.rewardCount) / 2);
      int[] tmp = { (StageMap.screenWidth - width) / 2, (StageMap.screenWidth - width) / 4, (StageMap.screenWidth - width) / 8, 0 };
      drawBorderBox(StageMap.cameraX + width + tmp[3], StageMap.cameraY + height, 168, 8 + 20 * canvas.rewardCount, 9999);
      for (int i = 0; i < canvas.rewardCount; i++) {
        GameAssets.addTextEntry((byte) 4, canvas.rewardLabels[i], StageMap.cameraX + width + 84 + tmp[3], StageMap.cameraY + height + 12 + i * 20, 33, 3038870, 9999);
      }
      frameCounter++;
      break;
    }
    case 58:
      payMenu.paint(StageMap.cameraX, StageMap.cameraY);
      break;
    case 115: {
      int y = StageMap.cameraY;
      int x = StageMap.cameraX;
      GameCanvas canvas = this;
      GameCanvas2.drawFade(0, 10);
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
    drawTextPanel(StageMap.cameraX, StageMap.cameraY);

    // This panel is drawn straight on Graphics after renderSprites and drawTextPanel. Its height is 25
    // plus 20 per label, so 5 labels give 125.
    if (screenMode == 50 && !dialogShown) {
      drawPage(g, skillHero);
      if (shortfallShown) {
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

    if (screenMode == 51) {
      drawTypewriter(g, poemText);
    }

    if (screenMode == 9) {
      // Anchor 17 is HCENTER | TOP; the text blinks red one frame in three.
      g.setColor(tick % 3 == 0 ? 16711680 : 16777215);
      g.drawString("暂 停", 120, 160, 17);
      g.drawString("按任意键返回", 120, 180, 17);
    }
  }

    private void drawEntryScreen() {
        // Once loading is done, switch to mode 13 with the camera on the current NPC.
        if (engine.step()) {
            setMode((byte) 13);
            StageMap.cameraX = StageMap.clampCameraX(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX + 8);
            StageMap.cameraY = StageMap.clampCameraY(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY - 8);
        } else {
            StageMap.resetCamera(0, 0);
            if (engine.loadStep != 1) {
                String[] lines = splitLines(tipText, 11);
                for (int index = 0; index < lines.length; ++index) {
                    GameAssets.addTextEntry((byte) 4, lines[index], 120, 30 + index * 20, 33, 0xFFF8A9, 3);
                }
            } else {
                // On step 1 a new tip is picked, and it is shown on the later steps.
                tipText = tips[GameCanvas2.randomBelow(tips.length - 1)];
            }
            GameAssets.addImageEntry(16, 32, 230, 36, (byte) 0, 3);
            GameAssets.addImageRegionEntry(124, 41, 250, 0, 0, 158, 23, 20, (byte) 0, 3);
            // loading progress bar
            GameAssets.addImageRegionEntry(124, 57, 259, 0, 23, engine.loadStep * 126 / 40, 5, 20, (byte) 0, 3);
        }
    }

    public static void drawWrappedText(String text, int x, int y, int color, int layer, int charsPerLine, int anchor) {
        int startIndex = 0;
        int lineIndex = 0;
        int textLength = text.length();
        int lineEnd;
        // do-while, so empty text still adds one empty entry.
        do {
            // charsPerLine must be positive or the loop never ends. 25 characters at 10 per line
            // give lines of 10, 10 and 5, spaced 22 px apart.
            lineEnd = Math.min(startIndex + charsPerLine, textLength);
            GameAssets.addTextEntry((byte) 4, text.substring(startIndex, lineEnd), x, y + lineIndex * 22, anchor, color, layer);
            startIndex = lineEnd;
            ++lineIndex;
        } while (lineEnd < textLength);
    }

    private static void drawMenuBox(int x, int y, int yOffset) {
        // fontHeight serves as both row height and character width. With fontHeight 12 the box is 130 px
        // wide and starts 55 px in, centring it on the 240 px screen.
        int boxWidth = 7 * fontHeight * 3 / 2 + 4;
        int boxHeight = choiceOptions.length * fontHeight + 4;
        int boxX = x + (240 - boxWidth) / 2;
        int boxY = y + (320 - boxHeight) / 2;
        GameCanvas.drawBorderBox(boxX, boxY, boxWidth, boxHeight, 9000);
        // Highlight bar behind the row at choiceRow.
        GameAssets.addRectEntry((byte) 1, boxX + 2, boxY + 2 + choiceRow * fontHeight, boxWidth - 4, fontHeight, true, 20, 0x24A4F, 9000);
        for (int i = 0; i < choiceOptions.length; ++i) {
            GameAssets.addTextEntry((byte) 4, choiceOptions[i], boxX + boxWidth / 2, boxY + 2 + fontHeight / 2 + i * fontHeight, 33, i == choiceRow ? 0xFFC000 : 0x000000, 9000);
        }
        String footer = statusText;
        // The literal string "null" means no footer.
        if (!footer.equals("null")) {
            GameCanvas.drawBorderBox(x + 2, y + 320 - 67, 236, 67, 5500);
            GameCanvas.drawWrappedText(footer, x + 10, y + 320 - 54 + fontHeight / 2, 0x000000, 9000, 10, 36);
        }
    }

    /**
     * Any letter other than A, B or C falls back to the default colour.
     */
    private static int colorForCode(char code) {
        switch (code) {
            case 'A':
                return 0xFFFFFF;
            case 'B':
                return 0xFF0000;
            case 'C':
                return 0xFF6F18;
            default:
                return 0x6DFFFC;
        }
    }

    // '#' followed by a code letter sets the colour code of the characters after it
    private static void parseColoredText(String text) {
        int rawLength = text.length();
        int length = rawLength;
        for (int index = 0; index < rawLength; ++index) {
            if (text.charAt(index) == '#') {
                // Each '#' and the code letter after it take no slot, so "a#Bbc" gives three
                // entries: 'a' with code 'A', then 'b' and 'c' with code 'B'. Every '#' must be
                // followed by a code letter.
                length -= 2;
            }
        }
        textChars = new String[length];
        charColors = new char[length];
        int offset = 0;
        char currentCode = 'A';
        for (int index3 = 0; index3 < rawLength; ++index3) {
            char currentChar;
            if ((currentChar = text.charAt(index3)) == '#') {
                currentCode = text.charAt(++index3);
            } else {
                textChars[offset] = currentChar + "";
                charColors[offset++] = currentCode;
            }
        }
    }

    public static void showText(int head, int side, String speaker, String text) {
        headId = head;
        headSide = side;
        pageStart = 0;
        speakerText = speaker;
        // The literal string "null" means no speaker label. Otherwise a fullwidth colon is
        // appended.
        if (!speaker.equals("null")) {
            speakerText = speakerText + "\uff1a";
        }
        parseColoredText(text);
        // pageEnd marks the end of the visible page, which is two lines of ten characters. With
        // 45 characters the pages are [0,20), [20,40) and [40,45).
        pageEnd = Math.min(pageStart + 10 * 2, textChars.length);
    }

    private static void drawTextPanel(int x, int y) {
        if (textChars == null) {
            return;
        }
        int totalLines = textChars.length;
        // A confirm press either shows the next page or, once the last page is shown, ends the
        // dialog. Clearing textChars makes later calls return at the null check.
        if (pageConfirmed) {
            pageConfirmed = false;
            if (pageEnd >= totalLines) {
                GameCanvas2.clearHalted();
                textChars = null;
                return;
            }
            pageStart = pageEnd;
            pageEnd = Math.min(pageStart + 10 * 2, totalLines);
        }

        int panelLayer = 9920;
        int panelHeight = 67;
        int panelWidth = 236;
        int panelY = y + 320 - 65;
        int panelX = x + 2;

        // corners
        GameAssets.addImageRegionEntry(135, panelX - 5, panelY - 5, 0, 0, 18, 18, 20, (byte) 0, panelLayer);
        GameAssets.addImageRegionEntry(135, panelX + 5 + panelWidth - 18, panelY - 5, 0, 0, 18, 18, 20, (byte) 1, panelLayer);
        GameAssets.addImageRegionEntry(135, panelX - 5, panelY + panelHeight - 18 + 5, 0, 0, 18, 18, 20, (byte) 2, panelLayer);
        GameAssets.addImageRegionEntry(135, panelX + 5 + panelWidth - 18, panelY + panelHeight - 18 + 5, 0, 0, 18, 18, 20, (byte) 3, panelLayer);

        // edges
        for (int i = 0; i < 24; i++) {
            GameAssets.addImageRegionEntry(135, panelX + 13 + i * 9, panelY - 2, 14, 3, 9, 5, 20, (byte) 0, panelLayer - 2);
        }

        for (int i = 0; i < 5; i++) {
            GameAssets.addImageRegionEntry(135, panelX - 2, panelY + i * 9 + 13 + (screenMode != 31 && screenMode != 47 && screenMode != 50 && screenMode != 49 ? 0 : -17), 3, 14, 6, 9, 20, (byte) 0, panelLayer - 2);
        }

        for (int i = 0; i < 24; i++) {
            GameAssets.addImageRegionEntry(135, panelX + 13 + i * 9, panelY + 2 + panelHeight - 5, 14, 3, 9, 5, 20, (byte) 2, panelLayer - 2);
        }

        for (int i = 0; i < 5; i++) {
            GameAssets.addImageRegionEntry(135, panelX + 2 + panelWidth - 6, panelY + i * 9 + 13, 3, 14, 6, 9, 20, (byte) 1, panelLayer - 2);
        }

        GameAssets.addRectEntry((byte) 1, panelX, panelY, panelWidth, panelHeight, true, 20, 0xEFE4D3, panelLayer - 3);

        GameAssets.addImageRegionEntry(132, x + 5, y + 320 - 65 + 3, 5, 118, 230, 61, 20, (byte) 1, panelLayer + 5);

        int textX = x + 6;
        int textY = y + 320 - 34 + fontHeight / 2;
        if (!speakerText.equals("null")) {
            GameAssets.addTextEntryAround((byte) 4, speakerText, textX, textY - 20, 36, 0x2F2B00, 0xFFFFFF, 9930);
        }
        if (headId != -1) {
            // The portrait name is "head" plus a two-digit number, so 7 gives "head07".
            String headName = "head" + (headId < 10 ? "0" : "") + headId;
            short headImage = GameCanvas2.findImageIndex(headName);
            if (headImage != -1) {
                // headId indexes the table from 1, so when it is not -1 it must be at least 1.
                byte hitSound = GameTables.portraitExpressions[headId - 1][headColumn];
                if (hitSound != -1 && (headId <= 5 || headId == 10)) {
                    // With headSide 0 the portrait sits at the left edge unflipped. Otherwise it
                    // is flipped and right-aligned using a width from portraitWidths.
                    GameAssets.addImageEntry(headImage, x + (headSide == 0 ? 0 : 240 - (headId == 11 ? GameTables.portraitWidths[headId - 1][headColumn] : GameTables.portraitWidths[headId - 1][0])), y + 2 + 320 - 66, 36, headSide != 0 ? (byte) 0 : (byte) 1, 9940);
                }
            }
        }
        int start = pageStart;

        int lineIndex = 0;

        // ten characters per line, one character per entry
        while (true) {
            int limit = Math.min(start + 10, pageEnd);
            for (int charIndex = start; charIndex < limit; ++charIndex) {
                // Code 'A' is drawn as plain text. Any other code gets an outline in its colour.
                if (charColors[charIndex] != 'A') {
                    GameAssets.addTextEntryAround((byte) 4, textChars[charIndex], textX + (charIndex - start) * fontHeight, textY + lineIndex * 20 + 2, 36, 0x000000, colorForCode(charColors[charIndex]), 9930);
                } else {
                    GameAssets.addTextEntry((byte) 4, textChars[charIndex], textX + (charIndex - start) * fontHeight, textY + lineIndex * 20 + 2, 36, colorForCode('A'), 9930);
                }
            }
            // Lines advance ten characters at a time until the page end; the last line may be
            // shorter.
            if ((start = Math.min(start + 10, pageEnd)) < pageEnd) {
                ++lineIndex;
                continue;
            }
            break;
        }
    }

    // Fades to black with growing squares, then switches to the next mode
    private void updateFadeOut() {
        // Each black square is 2*frameCounter wide, centred on its tile. The extra row and column
        // cover the partial tile at the screen edge.
        if (frameCounter <= 15) {
            for (int row = 0; row < 320 / cellSize + 1; row++) {
                for (int col = 0; col < 240 / cellSize + 1; col++) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX + col * cellSize + cellSize / 2 - frameCounter, StageMap.cameraY + row * cellSize + cellSize / 2 - frameCounter, frameCounter << 1, frameCounter << 1, true,
                            20, 0, 9999);
                }
            }
        } else {
            GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 0, 9999);
            GameCanvas2.rewardPending = false;
            if (GameCanvas2.gameEnded) {
                setMode((byte) 16);
            } else if (GameCanvas2.inBattle) {
                GameCanvas2.inBattle = false;
                GameMIDlet.frameDelay = 45;
                if (BattleScene.allFightersDown()) {
                    // Resuming restores full health, and restores the saved camera only
                    // when coming from mode 19.
                    if (pendingFlag) {
                        MusicPlayer.playTrack(4, -1);
                        if (previousMode == 19) {
                            StageMap.cameraX = StageMap.savedCameraX;
                            StageMap.cameraY = StageMap.savedCameraY;
                        }
                        pendingFlag = false;
                        StageMap.centerX = StageMap.screenWidth / 2;
                        setMode((byte) 7);
                        for (int i = 0; i < GameCanvas2.heroes.length; i++) {
                            GameCanvas2.heroes[i].health = GameCanvas2.heroes[i].maxHealth;
                        }
                    } else {
                        MusicPlayer.playTrack(1, -1);
                        setMode((byte) 8);
                        BattleScene.clearFighters();
                    }
                } else {
                    // Mode 23 is entered when the party is not all down.
                    setMode((byte) 23);
                }
            } else {
                GameCanvas2.currentScene = GameCanvas2.nextScene;
                setMode((byte) 1);
            }
        }
        // This counts on every call, so frameCounter must be zeroed when entering this mode.
        frameCounter++;
    }

    private void finishMapLoad() {
        GameCanvas2.viewport.loadMap();
        System.gc();
        GameCanvas2.inBattle = false;
        StageMap.centerX = StageMap.screenWidth / 2;
        StageMap.centerY = 180;
        // The camera centres near the current NPC, clamped to the map bounds.
        StageMap.cameraX = StageMap.clampCameraX(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX + 8);
        StageMap.cameraY = StageMap.clampCameraY(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY - 8);
        MusicPlayer.playTrack(GameCanvas2.viewport.bgmId, -1);
        for (int i = 0; i < GameCanvas2.heroes.length; i++) {
            // Players at 0 hp or below are revived to 1 before the map opens.
            if (GameCanvas2.heroes[i].health <= 0) {
                GameCanvas2.heroes[i].health = 1;
            }
        }
        setMode((byte) 13);
    }

    // Column wipe over the screen; returns true once it has finished
    static boolean drawWipe() {
        // Keys are cleared every frame so input is ignored while the wipe runs.
        GameCanvas2.keyState = 0;
        byte columns = (byte) (240 / cellSize + 1);
        // Column col starts narrowing once wipeStep reaches col and loses 3 px per step. With
        // cellSize 30 there are 9 columns, steps run 0..19, and the 21st call returns true.
        if (wipeStep <= columns + cellSize / 3) {
            for (int col = 0; col < columns; col++) {
                if (wipeStep >= col) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 3 * (wipeStep - col) + col * cellSize, StageMap.cameraY, Math.max(0, 12 - (wipeStep - col) * 3), 320, true, 20, 0,
                            9999);
                } else {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX + col * cellSize, StageMap.cameraY, cellSize, 320, true, 20, 0, 9999);
                }
            }
            wipeStep++;
            return false;
        }
        // The wipe resets itself, so the next wipe starts from step 0.
        wipeStep = 0;
        GameCanvas2.wipeActive = false;
        return true;
    }

    private void drawPagedList(int baseX, int baseY, String[] items, int offset, int limit, int highlightIndex) {
        pageCount = (items.length - 1) / 11 + 1;
        // The page index wraps one step at either end. With 25 items there are 3 pages: -1 becomes
        // 2 and 3 becomes 0. An empty list still yields one page.
        if (frameCounter >= pageCount || frameCounter < 0) {
            frameCounter = (frameCounter + pageCount) % pageCount;
        }
        int startIndex = frameCounter * 11;
        for (int rowOffset = 0; rowOffset < 11 && startIndex + rowOffset < items.length; ++rowOffset) {
            GameAssets.addTextEntry((byte) 4, items[startIndex + rowOffset], baseX, baseY + rowOffset * 19, 36, 0x000000, 9000);
        }
        if (frameCounter != 0) {
            GameAssets.addTextEntry((byte) 4, "<<", StageMap.cameraX + 120 - 4, StageMap.cameraY + 320 - 4, 40, tick % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9000);
        }
        if (frameCounter != pageCount - 1) {
            GameAssets.addTextEntry((byte) 4, ">>", StageMap.cameraX + 120 + 4, StageMap.cameraY + 320 - 4, 36, tick % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9000);
        }
    }

    private void drawHelpScreen(int destX, int destY) {
        drawHeader();
        GameCanvas.drawBorderBox(destX + 8, destY + 40, 224, 254, 10);
        pageSize = 11;
        pageCount = (helpItems.length - 1) / pageSize + 1;
        if (frameCounter >= pageCount || frameCounter < 0) {
            frameCounter = (frameCounter + pageCount) % pageCount;
        }
        int startIndex = frameCounter * pageSize;
        GameAssets.addTextEntry((byte) 4, "\u5e2e\u52a9", destX + 120, destY + 10, 33, 0x000000, 1);
        for (int rowOffset = 0; rowOffset < pageSize && startIndex + rowOffset < helpItems.length; ++rowOffset) {
            int[] colors = new int[]{0x0, 0x752D11, 0x81BC7};
            // helpStates is indexed by absolute text index and picks one of three colours. It must
            // hold at least helpItems.length values of 0 to 2.
            GameAssets.addTextEntry((byte) 4, helpItems[startIndex + rowOffset], destX + 12, StageMap.cameraY + 50 + 22 + rowOffset * 19, 36, colors[helpStates[rowOffset + frameCounter * pageSize]], 10);
        }
        if (frameCounter != 0) {
            GameAssets.addTextEntry((byte) 4, "<<", StageMap.cameraX + 120 - 4, StageMap.cameraY + 320 - 2, 40, tick % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }
        if (frameCounter != pageCount - 1) {
            GameAssets.addTextEntry((byte) 4, ">>", StageMap.cameraX + 120 + 4, StageMap.cameraY + 320 - 2, 36, tick % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }
        drawBottomBar(destX, destY);
    }

    public static void fillRect(int x, int y, int height, int layer) {
        // Full-width black band of the given height.
        GameAssets.addRectEntry((byte) 1, x, y, 240, height, true, 36, 0x000000, layer);
    }

    /**
     * Every key press runs through these gates in order: dialog, menu lock, virtual-key
     * substitution, transition, then key locks. Only a press that reaches the state switch, and
     * leaves it without an early return, clears GameCanvas2.keyInjected at the end.
     */
    public final void keyPressed(int keyCode) {
        // while a dialog is shown, keys only dismiss it
        int swallowed = 0;
        // State 9 is exempt, so it still takes any key even while textChars is set. In every
        // other state, a shown dialog consumes the key. Only -5 or KEY_NUM5 (53) sets pageConfirmed;
        // all other keys are dropped.
        if (textChars != null && screenMode != 9) {
            switch (keyCode) {
                case -5:
                case 53:
                    pageConfirmed = true;
                    break;
                default:
                    break;
            }
            if (screenMode != 9) {
                swallowed = 1;
            }
        }
        if (swallowed != 0) {
            return;
        }
        // While keysLocked is set, real key presses are ignored unless a dialog is up, dialogShown is set
        // or the state is 26. A pending virtual key still gets through.
        if (!GameCanvas2.keyInjected && keysLocked && textChars == null && !dialogShown && screenMode != 26) {
            return;
        }
        // An injected virtual key replaces the hardware code here, so it goes through exactly the
        // same per-state branches as a real press.
        if (GameCanvas2.keyInjected) {
            keyCode = GameCanvas2.keyCodeFor(GameCanvas2.injectedKey);
        }
        // Keys are dropped for the whole transition. GameCanvas2.keyInjected is not cleared
        // on this path, so a pending virtual key replaces the next press that arrives.
        if (wipeStep > 0) {
            return;
        }
        // keyDelay, busyTimer and dialogShown all block input. A press that arrives while any of them is
        // active is lost, not queued.
        if (keyDelay <= 0 && busyTimer <= 0 && !dialogShown) {
            // okPressed is raised for -5, KEY_NUM5 and -6 in every state, before the
            // state-specific handling. Nothing in this method clears it.
            if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                okPressed = true;
            }
            switch (screenMode) {
                case -5:
                    setMode((byte) -4);
                    break;
                case -4:
                    setMode((byte) -3);
                    GameAssets.releaseImage(234);
                    break;
                case -3:
                    setMode((byte) -2);
                    break;
                case -2:
                    switch (keyCode) {
                        case -7:
                            // -7 sets volume 0 on both the player and the stored value before the
                            // track starts, so playback begins muted. The other confirm keys keep
                            // the current volume.
                            MusicPlayer.setVolume(0);
                            MusicPlayer.volume = 0;
                            MusicPlayer.playTrack(1, -1);
                            setMode((byte) -1);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            MusicPlayer.playTrack(1, -1);
                            setMode((byte) -1);
                            break;
                        default:
                            break;
                    }
                    break;
                case -1:
                    // Keys are ignored until frameCounter reaches 5.
                    if (frameCounter >= 5) {
                        setMode((byte) 2);
                    }
                    break;
                case 0:
                    switch (keyCode) {
                        case -6:
                            setMode((byte) 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (keyCode) {
                        case -7:
                            GameAssets.releaseImage(152);
                            setMode((byte) 115);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (frameCounter) {
                                case 0:
                                    // The slot is reset so state 27 always opens on slot 0.
                                    saveSlot = 0;
                                    setMode((byte) 27);
                                    break;
                                case 1:
                                    engine.reset();
                                    setMode((byte) 1);
                                    GameCanvas2.sceneRequested = true;
                                    break;
                                case 2:
                                    setMode((byte) 4);
                                    break;
                                case 3:
                                    setMode((byte) 5);
                                    break;
                                case 4:
                                    setMode((byte) 6);
                                    break;
                                case 5:
                                    setMode((byte) 17);
                                    break;
                                case 6:
                                    GameMIDlet.handler.exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case 54:
                            // Main-menu entries 0..6 wrap in both directions.
                            frameCounter = frameCounter == 6 ? 0 : frameCounter + 1;
                            break;
                        case -3:
                        case 52:
                            frameCounter = frameCounter == 0 ? 6 : frameCounter - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (frameCounter) {
                                case 0:
                                    setMode((byte) 7);
                                    break;
                                case 1:
                                    saveSlot = 0;
                                    setMode((byte) 12);
                                    break;
                                case 2:
                                    setMode((byte) 27);
                                    break;
                                case 3:
                                    setMode((byte) 5);
                                    break;
                                case 4:
                                    setMode((byte) 4);
                                    break;
                                case 5:
                                    setMode((byte) 18);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Entries 0..5 wrap in both directions.
                            frameCounter = frameCounter == 5 ? 0 : frameCounter + 1;
                            break;
                        case -1:
                        case 50:
                            frameCounter = frameCounter == 0 ? 5 : frameCounter - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setMode(previousMode);
                            break;
                        case -4:
                        case 54:
                            // Volume moves in steps of 20 between 0 and 100. For example, 80 goes
                            // up to 100, and 100 stays at 100. The new value is stored in
                            // MusicPlayer.volume and passed to setVolume in the same statement.
                            MusicPlayer.setVolume(MusicPlayer.volume = (byte) (MusicPlayer.volume == 100 ? 100 : MusicPlayer.volume + 20));
                            break;
                        case -3:
                        case 52:
                            MusicPlayer.setVolume(MusicPlayer.volume = (byte) (MusicPlayer.volume == 0 ? 0 : MusicPlayer.volume - 20));
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                case 6:
                    switch (keyCode) {
                        case -7:
                            setMode(previousMode);
                            break;
                        case -4:
                        case 54:
                            // Pages are clamped to 0..pageCount-1 without wrap.
                            if (frameCounter < pageCount - 1) {
                                frameCounter++;
                            }
                            break;
                        case -3:
                        case 52:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    GameCanvas2.handleNpcKey(keyCode);
                    // handleNpcKey always sees the key. The menu keys below act only once
                    // SceneLoader.ready is set, or for an injected virtual key.
                    if (!SceneLoader.ready && !GameCanvas2.keyInjected) {
                        break;
                    }
                    switch (keyCode) {
                        case -7:
                            // An injected -7 is still refused until the controls are ready, and
                            // the return leaves the virtual key pending.
                            if (!SceneLoader.ready) {
                                return;
                            }
                            // A non-zero smsCounts[5] keeps menu 46 closed and shows a message
                            // instead.
                            if (PayMenu.smsCounts[5] != 0) {
                                showDialog(new String[]{"\u6b64\u529f\u80fd\u6ca1\u5f00\u542f!"});
                                return;
                            }
                            if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].atHome) {
                                setMode((byte) 46);
                            }
                            break;
                        case -6:
                            if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].atHome) {
                                setMode((byte) 28);
                                resetSelection();
                                headIds = new byte[GameCanvas2.party.length];
                                // slots 2 and 3 are shown swapped
                                for (int idx = 0; idx < GameCanvas2.party.length; idx++) {
                                    // For example, party {0, 3, 2} becomes headIds {0, 2, 3}.
                                    // Ids other than 2 and 3 are copied unchanged.
                                    headIds[idx] = GameCanvas2.party[idx];
                                    if (GameCanvas2.party[idx] == 3) {
                                        headIds[idx] = 2;
                                    }
                                    if (GameCanvas2.party[idx] == 2) {
                                        headIds[idx] = 3;
                                    }
                                }
                                System.gc();
                                selectedRow = 0;
                                // nextState records where state 28 continues; it is 29 here and 7
                                // when backing out of 29.
                                nextState = 29;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    SceneLoader.phase = 1;
                    setMode((byte) 18);
                    break;
                case 9:
                    // State 9 restores pausedMode directly instead of calling setMode, then resumes
                    // the music. Any key does this.
                    screenMode = pausedMode;
                    MusicPlayer.resumeTrack();
                    break;
                case 10:
                case 21:
                    switch (keyCode) {
                        case -5:
                        case 53:
                            pageConfirmed = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            setMode((byte) 7);
                            GameCanvas2.recalculateHeroes();
                            break;
                        case -2:
                        case 56:
                            // choiceRow is used as a scroll line here, clamped to the choiceOptions
                            // range.
                            choiceRow = Math.min(choiceRow + 1, choiceOptions.length - 1);
                            break;
                        case -1:
                        case 50:
                            choiceRow = Math.max(choiceRow - 1, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                case 27:
                    switch (keyCode) {
                        case -7:
                            // Back is refused once saving has been set, and so is switching slots.
                            if (!saving) {
                                setMode(previousMode);
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (screenMode == 12) {
                                // State 12 only raises the saving flag; nothing is written in this
                                // method.
                                saving = true;
                                break;
                            }
                            if (screenMode == 27) {
                                // A failed loadGame shows a message and stays on this screen.
                                if (loadGame(saveSlot, true)) {
                                    GameCanvas2.sceneRequested = true;
                                    setMode((byte) 1);
                                } else {
                                    showDialog(new String[]{"\u6ca1\u6709\u8bb0\u5f55"});
                                }
                            }
                            break;
                        case -2:
                        case -1:
                        case 50:
                        case 56:
                            if (!saving) {
                                // Any vertical key toggles between slots 0 and 1. frameCounter
                                // mirrors the slot for the highlight.
                                saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
                                frameCounter = saveSlot;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    engine.scene.handleKey(keyCode);
                    break;
                case 24:
                    switch (keyCode) {
                        case -7:
                            setMode((byte) 14);
                            break;
                        case -6:
                            // The full 12000 is needed. On success every fighter gets health equal to
                            // maxHealth, action 0 and mana 50, and battle state 19 resumes.
                            // Otherwise a message is shown, and payMenu.selectItem(0) is called only
                            // when smsCounts[5] is 0.
                            if (GameCanvas2.money >= 12000) {
                                showDialog(new String[]{"\u6d88\u801712000\u91d1\u5e01\u590d\u6d3b",
                                        "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f\uff01"});
                                GameCanvas2.money -= 12000;
                                for (int idx = 0; idx < BattleScene.fighters.length; idx++) {
                                    BattleScene.fighters[idx].health = BattleScene.fighters[idx].maxHealth;
                                    BattleScene.fighters[idx].setAction((byte) 0);
                                    BattleScene.fighters[idx].mana = 50;
                                }
                                setMode((byte) 19);
                                break;
                            }
                            showDialog(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                            if (PayMenu.smsCounts[5] == 0) {
                                payMenu.selectItem(0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 25:
                    switch (keyCode) {
                        case -6:
                            setMode((byte) 7);
                            break;
                        case -2:
                        case 56:
                            frameCounter--;
                            break;
                        case -1:
                        case 50:
                            frameCounter++;
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    // Any key jumps the animation from step 4 to 10; at any other step, keys have
                    // no effect.
                    if (dialogFrame == 4) {
                        dialogFrame = 10;
                    }
                    break;
                case 29:
                    switch (keyCode) {
                        case -7:
                            selectedRow = 0;
                            setMode((byte) 28);
                            nextState = 7;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (selectedRow) {
                                case 0:
                                    headIds = new byte[GameCanvas2.party.length];
                                    for (int idx = 0; idx < GameCanvas2.party.length; idx++) {
                                        headIds[idx] = GameCanvas2.party[idx];
                                        if (GameCanvas2.party[idx] == 3) {
                                            headIds[idx] = 2;
                                        }
                                        if (GameCanvas2.party[idx] == 2) {
                                            headIds[idx] = 3;
                                        }
                                    }
                                    setMode((byte) 33);
                                    break;
                                case 1:
                                    selectedEntry = 0;
                                    attrIndex = 0;
                                    subViewOpen = false;
                                    resetFormation();
                                    setMode((byte) 48);
                                    break;
                                case 2:
                                    rebuildLists();
                                    buildMenuItems();
                                    offsetX = -65;
                                    offsetY = 0;
                                    optionChosen = true;
                                    setMode((byte) 31);
                                    cursor = 0;
                                    break;
                                case 3:
                                    // Entry 3 is refused with a message until talentsUnlocked is
                                    // set. The tree opens on party[0]'s skills.
                                    if (!talentsUnlocked) {
                                        showDialog(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u542f!"});
                                        return;
                                    }
                                    resetSelection();
                                    refreshAvailability();
                                    skillHero = GameCanvas2.party[0];
                                    offsetX = -60;
                                    offsetY = 0;
                                    System.gc();
                                    setMode((byte) 50);
                                    break;
                                case 4:
                                    shortfallShown = false;
                                    resetLayout();
                                    loadItemNames();
                                    setMode((byte) 49);
                                    break;
                                case 5:
                                    {
                                        selectedEntry = 0;
                                        detailView = 0;
                                        int idx;
                                        try {
                                            menuItems = new String[openTaskCount];
                                            idx = 0;
                                        } catch (Exception ex) {
                                            setMode((byte) 2);
                                            return;
                                        }
                                        try {
                                            for (; idx < menuItems.length; idx++) {
                                                // Both failure paths matter. If the array cannot be
                                                // allocated (e.g. openTaskCount negative), control goes
                                                // back to the main menu. If the name lookup throws,
                                                // the screen in state 34 opens instead, starting at
                                                // ticket 0.
                                                menuItems[idx] = GameTables.taskNames[openTasks[idx]];
                                            }
                                        } catch (Exception ex) {
                                            cardIndex = 0;
                                            setMode((byte) 34);
                                            return;
                                        }
                                        visibleRow = 0;
                                        scrollTop = 0;
                                        setMode((byte) 47);
                                        break;
                                    }
                                case 6:
                                    setMode((byte) 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Rows 0..6 wrap in both directions.
                            selectedRow = (byte) (selectedRow == 6 ? 0 : selectedRow + 1);
                            break;
                        case -1:
                        case 50:
                            selectedRow = (byte) (selectedRow == 0 ? 6 : selectedRow - 1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                case 35:
                case 56:
                    switch (keyCode) {
                        case -7:
                            // savedTab holds the tab of the calling list. When the caller was state
                            // 56, savedEquipSlot holds the equipment slot instead.
                            setMode(previousMode);
                            frameCounter = savedTab;
                            if (previousMode == 56) {
                                frameCounter = savedEquipSlot;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // menuSel 0 always returns to the calling screen. The meaning of 1 and
                            // 2 depends on lastOption, on BattleScene.menuVisible and on whether the
                            // state is 30, 35 or 56.
                            switch (menuSel) {
                                case 0:
                                    setMode(previousMode);
                                    frameCounter = savedTab;
                                    if (previousMode == 56) {
                                        frameCounter = savedEquipSlot;
                                    }
                                    break;
                                case 1:
                                    if (lastOption == 1) {
                                        if (screenMode == 56) {
                                            setMode((byte) 31);
                                            frameCounter = 3;
                                            break;
                                        }
                                        if (screenMode != 30) {
                                            setMode((byte) 36);
                                            yesNoChoice = 0;
                                            break;
                                        }
                                        equipFromBag(GameCanvas2.heroes[GameCanvas2.party[equipCursor]]);
                                        mode = 0;
                                        busy = true;
                                        setMode((byte) 33);
                                        fromStatusScreen = false;
                                        selectedEntry = 0;
                                        frameCounter = savedEquipSlot;
                                        break;
                                    }
                                    if (BattleScene.menuVisible) {
                                        BattleScene.loadItem(tabItemIds[BattleScene.mode][selectedEntry]);
                                        setMode((byte) 19);
                                        if (GameCanvas2.items[tabItemIds[BattleScene.mode][selectedEntry]].kind != 2) {
                                            BattleScene.state = 21;
                                            BattleScene.targetMode = true;
                                            BattleScene.subPhase = 0;
                                            // Item types other than 2 go to target selection
                                            // (battle state 21). Type 2 is applied at once to
                                            // every fighter with hp above 0.
                                            BattleScene.itemTarget = 0;
                                            break;
                                        }
                                        active = true;
                                        byte alive = 0;
                                        for (int idx = 0; idx < BattleScene.fighters.length; idx++) {
                                            if (BattleScene.fighters[idx].health > 0) {
                                                alive++;
                                            }
                                        }
                                        // Targets are listed in fighter index order. For example,
                                        // fighter hp {10, 0, 5} gives itemTargets {0, 2}.
                                        BattleScene.itemTargets = new byte[alive];
                                        byte pos = 0;
                                        for (int idx = 0; idx < BattleScene.fighters.length; idx++) {
                                            if (BattleScene.fighters[idx].health > 0) {
                                                BattleScene.itemTargets[pos] = (byte) idx;
                                                pos++;
                                            }
                                        }
                                        BattleScene.state = 9;
                                        BattleScene.subPhase = 0;
                                        BattleScene.itemTarget = 0;
                                        engine.consumeItem(cursor, 1, (byte) 31, false);
                                        break;
                                    }
                                    if (screenMode == 56) {
                                        setMode((byte) 31);
                                        frameCounter = 3;
                                        break;
                                    }
                                    openItemTarget();
                                    break;
                                case 2:
                                    if (screenMode == 56) {
                                        setMode((byte) 57);
                                    } else {
                                        setMode((byte) 36);
                                    }
                                    scrollTop = 0;
                                    selectedEntry = 0;
                                    visibleRow = 0;
                                    yesNoChoice = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            menuSel = (byte) (menuSel == lastOption ? 0 : menuSel + 1);
                            break;
                        case -1:
                        case 50:
                            menuSel = (byte) (menuSel == 0 ? lastOption : menuSel - 1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 31:
                case 43:
                    switch (keyCode) {
                        case -7:
                            if (BattleScene.menuVisible) {
                                setMode((byte) 19);
                                BattleScene.menuVisible = false;
                                break;
                            }
                            if (!fromStatusScreen && previousMode != 33) {
                                if (optionChosen) {
                                    setMode((byte) 29);
                                } else {
                                    setMode((byte) 7);
                                }
                                optionChosen = false;
                                selectedRow = 0;
                                break;
                            }
                            setMode((byte) 33);
                            frameCounter = savedEquipSlot;
                            fromStatusScreen = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // State 43 confirms any entry of any tab and remembers the tab in
                            // savedTab. State 31 reacts only on tab 1, and on tab 3 when reached
                            // from the hero menu. Both need a non-empty list.
                            if (screenMode == 43 && menuItems.length > 0) {
                                cursor = (byte) selectedEntry;
                                sellSlot = tabSlots[frameCounter][selectedEntry];
                                savedTab = frameCounter;
                                setMode((byte) 44);
                                return;
                            }
                            if (menuItems.length > 0) {
                                if (frameCounter == 1) {
                                    menuSel = 0;
                                    lastOption = 0;
                                    savedTab = frameCounter;
                                    cursor = tabSlots[1][selectedEntry];
                                    setMode((byte) 35);
                                }
                                if (frameCounter == 3 && fromStatusScreen) {
                                    menuSel = 0;
                                    lastOption = 0;
                                    busy = true;
                                    savedTab = frameCounter;
                                    cursor = tabSlots[3][selectedEntry];
                                    filterMatches(currentRow());
                                    setMode((byte) 30);
                                    frameCounter = savedTab;
                                }
                            }
                            break;
                        case -4:
                        case 54:
                            // Tabs wrap over 0..3 only outside in-battle item choice and when not
                            // opened from state 33. Otherwise the key returns early, leaving any
                            // virtual key pending.
                            if (!BattleScene.menuVisible && previousMode != 33) {
                                frameCounter = frameCounter + 1 > 3 ? 0 : frameCounter + 1;
                                offsetX = -60;
                                offsetY = 0;
                                buildMenuItems();
                                break;
                            }
                            return;
                        case -3:
                        case 52:
                            if (!BattleScene.menuVisible && previousMode != 33) {
                                frameCounter = frameCounter - 1 < 0 ? 3 : frameCounter - 1;
                                offsetX = -60;
                                offsetY = 0;
                                buildMenuItems();
                                break;
                            }
                            return;
                        case -2:
                        case 56:
                            // A five-row window. For example, with 8 entries and selectedEntry 4 shown
                            // in the bottom row, down makes scrollTop 1 and selectedEntry 5, and
                            // visibleRow stays 4.
                            if (selectedEntry >= 4 && scrollTop + 5 < menuItems.length) {
                                scrollTop++;
                            }
                            if (selectedEntry < menuItems.length - 1) {
                                selectedEntry++;
                                offsetX = -60;
                                offsetY = 0;
                            }
                            if (visibleRow < 4 && visibleRow < menuItems.length - 1) {
                                visibleRow++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (selectedEntry > 0) {
                                selectedEntry--;
                            }
                            if (visibleRow > 0 && selectedEntry < 4) {
                                visibleRow--;
                                offsetX = -60;
                                offsetY = 0;
                            }
                            if (selectedEntry >= 4 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 33:
                    switch (keyCode) {
                        case -7:
                            if (BattleScene.menuVisible) {
                                BattleScene.menuVisible = false;
                                busy = false;
                                currentIndex = 0;
                                mode = 0;
                                panelSlide = 0;
                                selectedRow = 0;
                                setMode(previousMode);
                                break;
                            }
                            // Back unwinds in layers. It leaves in-battle item choice first, then
                            // goes from mode 2 to mode 3, then clears busy, and only then resets
                            // every cursor and returns to state 29.
                            if (mode == 2) {
                                mode = 3;
                                frameCounter = 0;
                                break;
                            }
                            if (busy) {
                                busy = false;
                                break;
                            }
                            fromStatusScreen = false;
                            busy = false;
                            currentIndex = 0;
                            mode = 0;
                            panelSlide = 0;
                            equipCursor = 0;
                            selectedRow = 0;
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // The first confirm picks the hero under currentIndex and remembers it
                            // in equipCursor. With busy set, entries 0 and 1 open the equipment
                            // list for that slot and entry 2 switches to mode 1.
                            if (mode != 2) {
                                if (!busy) {
                                    busy = true;
                                    equipCursor = (byte) currentIndex;
                                } else {
                                    switch (frameCounter) {
                                        case 0:
                                        case 1:
                                            equipSlot = (byte) frameCounter;
                                            savedEquipSlot = frameCounter;
                                            frameCounter = 3;
                                            rebuildLists();
                                            buildMenuItems();
                                            fromStatusScreen = true;
                                            setMode((byte) 56);
                                            menuSel = 0;
                                            frameCounter = 3;
                                            break;
                                        case 2:
                                            mode = 1;
                                            frameCounter = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case -4:
                        case 54:
                            if (mode == 2) {
                                frameCounter = 2;
                                break;
                            }
                            if (!busy) {
                                // Without busy, left and right cycle the hero over the whole party
                                // with wraparound.
                                currentIndex = (byte) (currentIndex == GameCanvas2.party.length - 1 ? 0 : currentIndex + 1);
                                break;
                            }
                            if (frameCounter == 0) {
                                frameCounter = 1;
                            }
                            break;
                        case -3:
                        case 52:
                            if (mode == 2) {
                                frameCounter = 0;
                                break;
                            }
                            if (!busy) {
                                currentIndex = (byte) (currentIndex == 0 ? GameCanvas2.party.length - 1 : currentIndex - 1);
                                break;
                            }
                            if (frameCounter == 1) {
                                frameCounter = 0;
                            }
                            break;
                        case -2:
                        case 56:
                            if (bypassNav) {
                                menuSel = (byte) (menuSel == lastOption ? 0 : menuSel + 1);
                                return;
                            }
                            if (mode == 2) {
                                frameCounter = 3;
                                break;
                            }
                            if (busy) {
                                frameCounter = 2;
                            }
                            break;
                        case -1:
                        case 50:
                            if (bypassNav) {
                                menuSel = (byte) (menuSel == 0 ? lastOption : menuSel - 1);
                                menuSel = (byte) (menuSel == lastOption ? 0 : menuSel + 1);
                                return;
                            }
                            if (mode == 2) {
                                frameCounter = 1;
                                break;
                            }
                            if (busy) {
                                frameCounter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                    switch (keyCode) {
                        case -7:
                            pendingFlag = false;
                            setMode(previousMode);
                            cardIndex = 0;
                            break;
                        case -6:
                        case -5:
                            // There must be at least cardCost items of type 53, the cost the
                            // card on display shows. Every monster listed for the current ticket
                            // is added, and the inventory is refreshed.
                            cardCost = cardCounts[cardIndex];
                            if (!hasItemOfTypeAtLeast(53, cardCost)) {
                                showDialog(new String[]{"\u62db\u5f85\u5238\u4e0d\u591f!"});
                                break;
                            }
                            engine.consumeItem(findSpecialItemIndex(53), cardCost, screenMode, true);
                            cardChosen = 1;
                            pendingFlag = true;
                            for (int idx = 0; idx < cardMonsters[cardIndex].length; idx++) {
                                GameCanvas2.queueEnemy(cardMonsters[cardIndex][idx]);
                            }
                            GameCanvas2.startBattle(false, false);
                            GameCanvas2.rewardPending = true;
                            GameCanvas2.scriptedBattle = false;
                            break;
                        case -4:
                        case 54:
                            // cardIndex is clamped without wrap.
                            if (cardIndex < cardNames.length - 1) {
                                cardIndex++;
                            }
                            break;
                        case -3:
                        case 52:
                            if (cardIndex > 0) {
                                cardIndex--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 36:
                case 57:
                    switch (keyCode) {
                        case -7:
                            if (screenMode == 57) {
                                setMode((byte) 33);
                                frameCounter = savedEquipSlot;
                                menuSel = 0;
                                break;
                            }
                            setMode((byte) 31);
                            frameCounter = savedTab;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // yesNoChoice 1 proceeds here. In state 57 it returns the equipped
                            // item to the bag (record {1, 0, id}), clears the slot and
                            // recalculates stats.
                            switch (yesNoChoice) {
                                case 0:
                                    if (screenMode == 57) {
                                        setMode((byte) 33);
                                        frameCounter = savedEquipSlot;
                                        menuSel = 0;
                                        break;
                                    }
                                    setMode((byte) 31);
                                    frameCounter = savedTab;
                                    break;
                                case 1:
                                    if (screenMode == 57) {
                                        GameCanvas2.addEntry(new byte[]{1, 0, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[savedEquipSlot][2]}, GameCanvas2.bagSlots);
                                        GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[savedEquipSlot][0] = 0;
                                        GameCanvas2.heroes[GameCanvas2.party[currentIndex]].recalculateStats();
                                        setMode((byte) 33);
                                        frameCounter = savedEquipSlot;
                                        menuSel = 0;
                                        break;
                                    }
                                    dropItem();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            yesNoChoice = (byte) (yesNoChoice == 0 ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 37:
                case 40:
                    switch (keyCode) {
                        case -7:
                            // equipStep goes 0 to 1 to 2 on confirm, and back undoes one step at a
                            // time. At step 0, back leaves for the list.
                            if (equipStep == 2) {
                                equipStep = 1;
                                choiceYes = false;
                                break;
                            }
                            if (equipStep == 1) {
                                equipStep = 0;
                                break;
                            }
                            offsetX = -60;
                            offsetY = 0;
                            setMode((byte) 31);
                            frameCounter = savedTab;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (screenMode == 37) {
                                active = true;
                                break;
                            }
                            if (equipStep == 0) {
                                equipStep = 1;
                                break;
                            }
                            if (equipStep == 1) {
                                equipSlot = equipPick;
                                // An empty slot (first byte 0) is filled at once without asking.
                                // An occupied slot first goes through the yes/no step (equipStep
                                // 2).
                                if (GameCanvas2.heroes[GameCanvas2.party[equipCursor]].equipment[equipPick][0] == 0) {
                                    showDialog(new String[]{"\u5df2\u88c5\u5907"});
                                    equipFromBag(GameCanvas2.heroes[GameCanvas2.party[equipCursor]]);
                                    setMode((byte) 31);
                                    scrollTop = 0;
                                    selectedEntry = 0;
                                    visibleRow = 0;
                                    frameCounter = savedTab;
                                    equipStep = 0;
                                    break;
                                }
                                equipStep = 2;
                                break;
                            }
                            if (equipStep == 2) {
                                if (choiceYes) {
                                    choiceYes = false;
                                    showDialog(new String[]{"\u5df2\u88c5\u5907"});
                                    equipFromBag(GameCanvas2.heroes[GameCanvas2.party[equipCursor]]);
                                    setMode((byte) 31);
                                    scrollTop = 0;
                                    selectedEntry = 0;
                                    visibleRow = 0;
                                    frameCounter = savedTab;
                                    equipStep = 0;
                                } else {
                                    equipStep = 1;
                                }
                            }
                            break;
                        case -4:
                        case 54:
                            // At step 2, right means no and left means yes.
                            if (equipStep == 2) {
                                choiceYes = false;
                            }
                            break;
                        case -3:
                        case 52:
                            if (equipStep == 2) {
                                choiceYes = true;
                            }
                            break;
                        case -2:
                        case 56:
                            if (equipStep == 1) {
                                if (screenMode == 40) {
                                    equipPick = 1;
                                    offsetX = -60;
                                    offsetY = 0;
                                    break;
                                }
                                offsetX = -60;
                                offsetY = 0;
                                battleAction = 1;
                                break;
                            }
                            // equipCursor cycles over at most the first three party members. A
                            // party of 5 gives 0..2, and a party of 2 gives 0..1.
                            equipCursor = (byte) (equipCursor == (GameCanvas2.party.length > 3 ? 2 : GameCanvas2.party.length - 1) ? 0 : equipCursor + 1);
                            break;
                        case -1:
                        case 50:
                            if (equipStep == 1) {
                                if (screenMode == 40) {
                                    equipPick = 0;
                                    offsetX = -60;
                                    offsetY = 0;
                                    break;
                                }
                                offsetX = -60;
                                offsetY = 0;
                                battleAction = 0;
                                break;
                            }
                            equipCursor = (byte) (equipCursor == 0 ? GameCanvas2.party.length > 3 ? 2 : GameCanvas2.party.length - 1 : equipCursor - 1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 38:
                case 41:
                    switch (keyCode) {
                        case -7:
                            // Back from these lists goes to state 7 in the field, or to battle
                            // state 19 with BattleScene.state 6 when GameCanvas2.inBattle is set.
                            if (screenMode == 31) {
                                selectedRow = 0;
                                setMode(GameCanvas2.inBattle ? (byte) 19 : (byte) 29);
                                break;
                            }
                            if (screenMode == 43) {
                                setMode((byte) 7);
                                break;
                            }
                            if (screenMode == 41) {
                                setMode((byte) 7);
                                break;
                            }
                            if (screenMode == 38) {
                                setMode(GameCanvas2.inBattle ? (byte) 19 : (byte) 7);
                                if (GameCanvas2.inBattle) {
                                    BattleScene.state = 6;
                                }
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (screenMode == 41) {
                                buyCount = 1;
                                // The chosen entry is visibleRow + scrollTop. buyCount starts at
                                // 1 each time the confirm screen opens.
                                cursor = (byte) (visibleRow + scrollTop);
                                setMode((byte) 42);
                                break;
                            }
                            if (screenMode == 38) {
                                buyCount = 1;
                                cursor = (byte) (visibleRow + scrollTop);
                                setMode((byte) 39);
                            }
                            break;
                        case -2:
                        case 56:
                            // A six-row window (visibleRow 0..5), whose length comes from
                            // equipShopEntries in state 41 and from itemShopEntries otherwise. For example, with 10
                            // entries at selectedEntry 5, down makes scrollTop 1 and selectedEntry 6.
                            if (selectedEntry >= 5 && scrollTop + 5 < (screenMode == 41 ? equipShopEntries.length : itemShopEntries.length) - 1) {
                                scrollTop++;
                            }
                            if (selectedEntry < (screenMode == 41 ? equipShopEntries.length : itemShopEntries.length) - 1) {
                                selectedEntry++;
                            }
                            if (visibleRow < 5 && visibleRow < (screenMode == 41 ? equipShopEntries.length : itemShopEntries.length) - 1) {
                                visibleRow++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (selectedEntry > 0) {
                                selectedEntry--;
                            }
                            if (visibleRow > 0 && selectedEntry < 5) {
                                visibleRow--;
                            }
                            if (selectedEntry >= 5 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 39:
                case 42:
                case 44:
                    switch (keyCode) {
                        case -7:
                            switch (screenMode) {
                                case 39:
                                    setMode((byte) 38);
                                    break;
                                case 42:
                                    setMode((byte) 41);
                                    break;
                                case 44:
                                    setMode((byte) 43);
                                    frameCounter = savedTab;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // On these confirm screens, yesNoChoice 0 means proceed and 1 means
                            // cancel. That is the reverse of states 36 and 57, where 1 proceeds.
                            switch (yesNoChoice) {
                                case 0:
                                    active = true;
                                    break;
                                case 1:
                                    switch (screenMode) {
                                        case 39:
                                            setMode((byte) 38);
                                            break;
                                        case 42:
                                            setMode((byte) 41);
                                            break;
                                        case 44:
                                            setMode((byte) 43);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (previousMode == 44) {
                                        frameCounter = savedTab;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            yesNoChoice = (byte) (yesNoChoice == 0 ? 1 : 0);
                            break;
                        case -2:
                        case 56:
                            if (screenMode == 39) {
                                // buyCount cycles over 1..9: down from 1 wraps to 9 and up from
                                // 9 wraps to 1.
                                buyCount = (byte) (buyCount == 1 ? 9 : buyCount - 1);
                            }
                            break;
                        case -1:
                        case 50:
                            if (screenMode == 39) {
                                buyCount = (byte) (buyCount == 9 ? 1 : buyCount + 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 46:
                    switch (keyCode) {
                        case -7:
                            if (GameCanvas2.inBattle) {
                                setMode((byte) 19);
                                break;
                            }
                            setMode((byte) 7);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (frameCounter) {
                                case 0:
                                    if (PayMenu.smsCounts[5] == 0) {
                                        payMenu.selectItem(0);
                                        break;
                                    }
                                    showDialog(new String[]{"\u6b64\u529f\u80fd\u6ca1\u5f00\u542f!"});
                                    break;
                                case 1:
                                    {
                                        // Entry 1 is refused when any occupied party slot (not -1)
                                        // holds a hero at level 80 or above.
                                        int maxed = 0;
                                        for (int slot = 0; slot < party.length; slot++) {
                                            if (party[slot] != -1 && GameCanvas2.heroes[party[slot]].rank >= 80) {
                                                maxed = 1;
                                            }
                                        }
                                        if (maxed == 0) {
                                            payMenu.selectItem(1);
                                            break;
                                        }
                                        showDialog(new String[]{"\u7b49\u7ea7\u5df2\u6ee1\u7ea7\uff01"});
                                        break;
                                    }
                                case 2:
                                    // Entry 2 acts only when smsCounts[2] is exactly 1. Otherwise
                                    // the key does nothing and no message is shown.
                                    if (PayMenu.smsCounts[2] == 1) {
                                        payMenu.selectItem(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Entries wrap over 0..mallEntryCount-1.
                            frameCounter = frameCounter == mallEntryCount - 1 ? 0 : frameCounter + 1;
                            break;
                        case -1:
                        case 50:
                            frameCounter = frameCounter == 0 ? mallEntryCount - 1 : frameCounter - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 47:
                    switch (keyCode) {
                        case -7:
                            if (detailView == 1) {
                                detailView = 0;
                                break;
                            }
                            frameCounter = 0;
                            selectedEntry = 0;
                            visibleRow = 0;
                            detailView = 0;
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // detailView 1 is a detail view. While it is open, every navigation key
                            // returns early, and back closes only the detail.
                            if (detailView == 0 && menuItems.length > 0) {
                                detailView = 1;
                            }
                            break;
                        case -4:
                        case 54:
                            if (detailView == 1) {
                                return;
                            }
                            // Tab 0 lists openTaskCount names through openTasks and tab 1 lists doneTaskCount
                            // names through doneTasks. Switching tabs rebuilds menuItems and resets the
                            // cursor and the scroll.
                            if (frameCounter == 0) {
                                frameCounter = 1;
                                scrollTop = 0;
                                menuItems = new String[doneTaskCount];
                                for (int idx = 0; idx < menuItems.length; idx++) {
                                    menuItems[idx] = GameTables.taskNames[doneTasks[idx]];
                                }
                                visibleRow = 0;
                                selectedEntry = 0;
                            }
                            break;
                        case -3:
                        case 52:
                            if (detailView == 1) {
                                return;
                            }
                            if (frameCounter == 1) {
                                frameCounter = 0;
                                selectedEntry = 0;
                                visibleRow = 0;
                                scrollTop = 0;
                                menuItems = new String[openTaskCount];
                                for (int idx = 0; idx < menuItems.length; idx++) {
                                    menuItems[idx] = GameTables.taskNames[openTasks[idx]];
                                }
                            }
                            break;
                        case -2:
                        case 56:
                            if (detailView == 1) {
                                return;
                            }
                            // A nine-row window: visibleRow stays within 0..8 and scrolling starts
                            // once selectedEntry reaches 8.
                            if (selectedEntry >= 8 && scrollTop + 8 < menuItems.length - 1) {
                                scrollTop++;
                            }
                            if (selectedEntry < menuItems.length - 1) {
                                selectedEntry++;
                            }
                            if (visibleRow < 8 && visibleRow < menuItems.length - 1) {
                                visibleRow++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (detailView == 1) {
                                return;
                            }
                            if (selectedEntry > 0) {
                                selectedEntry--;
                            }
                            if (visibleRow > 0 && selectedEntry < 8) {
                                visibleRow--;
                            }
                            if (selectedEntry >= 8 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 48:
                    switch (keyCode) {
                        case -7:
                            // When the formation screen was entered while BattleScene.menuVisible
                            // is set, back at edit level 1 leaves the screen at once. In that case
                            // it does not step down through the edit levels.
                            if (attributesFocused && editLevel == 1 && BattleScene.menuVisible) {
                                releaseImages();
                                BattleScene.menuVisible = false;
                                selectedRow = 0;
                                setMode(previousMode);
                                return;
                            }
                            // Back unwinds one layer per press, in this order: option list (2),
                            // attribute list (1), picked slot, swap prompt, and only then the
                            // screen itself.
                            if (editLevel == 2) {
                                editLevel = 1;
                                break;
                            }
                            if (editLevel == 1) {
                                attributesFocused = false;
                                editLevel = 0;
                                break;
                            }
                            if (hoverSlot != -1) {
                                hoverSlot = -1;
                                break;
                            }
                            if (subViewOpen) {
                                subViewOpen = false;
                                hoverSlot = -1;
                                break;
                            }
                            releaseImages();
                            selectedRow = 0;
                            BattleScene.menuVisible = false;
                            setMode(previousMode);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (editLevel == 2) {
                                // At edit level 2, confirm writes the chosen option at once into
                                // the attributes of the hero in the current slot, and the screen
                                // stays at level 2. Back is the only way to leave the option list.
                                // The row is selected by hero id (party[frameCounter]), not by
                                // slot number.
                                aiSettings[party[frameCounter]][attrIndex] = (byte) selectedEntry;
                                break;
                            }
                            if (editLevel == 1) {
                                listedAttr = attrIndex;
                                editLevel = 2;
                                break;
                            }
                            if (subViewOpen) {
                                if (swapYes) {
                                    swapPartySlots(hoverSlot, frameCounter);
                                } else {
                                    subViewOpen = false;
                                }
                                hoverSlot = -1;
                                break;
                            }
                            if (hoverSlot != -1) {
                                byte members = 0;
                                // Only slots 0-2 count as team members here; slots 3-6 are the
                                // reserve. A value of -1 marks an empty slot.
                                for (int idx = 0; idx < 3; idx++) {
                                    if (party[idx] != -1) {
                                        members++;
                                    }
                                }
                                // with fewer than two fighters, only some swaps keep someone in the team
                                if (members < 2) {
                                    // A swap is allowed in four cases: both slots are in the team
                                    // (indices below 3); the picked reserve slot holds a hero; the
                                    // picked team slot's target holds a hero; or both slots are in
                                    // the reserve. Any other combination shows the refusal dialog
                                    // and keeps hoverSlot.
                                    if (hoverSlot < 3 && frameCounter < 3 || hoverSlot >= 3 && party[hoverSlot] != -1 || hoverSlot < 3 && party[frameCounter] != -1
                                            || hoverSlot >= 3 && frameCounter >= 3) {
                                        subViewOpen = true;
                                        break;
                                    }
                                    showDialog(new String[]{"\u65e0\u6cd5\u53d8\u66f4\u961f\u4f0d"});
                                    break;
                                }
                                // With two or more members, the swap prompt opens only when the
                                // target slot is occupied. Confirming on an empty target does
                                // nothing and keeps the pick.
                                if (party[frameCounter] != -1) {
                                    subViewOpen = true;
                                }
                                break;
                            }
                            if (editLevel == 0) {
                                hoverSlot = (byte) frameCounter;
                            }
                            break;
                        case -4:
                        case 54:
                            // While the swap prompt is open, the horizontal keys pick the answer:
                            // left means yes, right means no.
                            if (subViewOpen) {
                                swapYes = false;
                                break;
                            }
                            if (editLevel == 0) {
                                // Slot cursor is clamped to 0..6 without wrapping; slots 0-2 are
                                // the team and 3-6 the reserve.
                                frameCounter = frameCounter + 1 > 6 ? 6 : frameCounter + 1;
                            }
                            break;
                        case -3:
                        case 52:
                            if (subViewOpen) {
                                swapYes = true;
                                break;
                            }
                            if (editLevel == 0) {
                                frameCounter = frameCounter - 1 < 0 ? 0 : frameCounter - 1;
                            }
                            break;
                        case -2:
                        case 56:
                            if (editLevel == 0) {
                                // At level 0 the first vertical press only turns on attributesFocused. The
                                // next one, on an occupied slot, moves attrIndex and enters level
                                // 1. On an empty slot, the press is ignored.
                                if (!attributesFocused) {
                                    attributesFocused = true;
                                    break;
                                }
                                if (party[frameCounter] != -1) {
                                    // attrIndex wraps over three attributes, 0..2.
                                    attrIndex = (byte) (attrIndex + 1 > 2 ? 0 : attrIndex + 1);
                                    attributesFocused = true;
                                    editLevel = 1;
                                }
                                break;
                            }
                            if (editLevel == 1) {
                                attrIndex = (byte) (attrIndex + 1 > 2 ? 0 : attrIndex + 1);
                                break;
                            }
                            // selectedEntry is clamped to the option count of the current attribute,
                            // with no wrap.
                            if (editLevel == 2 && selectedEntry < aiOptionLabels[attrIndex].length - 1) {
                                selectedEntry++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (editLevel == 0) {
                                if (!attributesFocused) {
                                    attributesFocused = true;
                                    break;
                                }
                                if (party[frameCounter] != -1) {
                                    attrIndex = (byte) (attrIndex - 1 < 0 ? 2 : attrIndex - 1);
                                    editLevel = 1;
                                }
                                break;
                            }
                            if (editLevel == 1) {
                                attrIndex = (byte) (attrIndex - 1 < 0 ? 2 : attrIndex - 1);
                                break;
                            }
                            if (editLevel == 2 && selectedEntry > 0) {
                                selectedEntry--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 49:
                    switch (keyCode) {
                        case -7:
                            if (shortfallShown) {
                                shortfallShown = false;
                                break;
                            }
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // shortfalls is reset to twelve zeros on every confirm, so values from
                            // an earlier attempt never mix with this one.
                            shortfalls = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            if (!shortfallShown) {
                                byte[] recipe;
                                // A recipe is two or three (item type, amount) pairs, and the
                                // result item id comes from recipeItems[tab][selectedEntry]. Short pairs
                                // record their type and element 0 of findItemOfType in
                                // shortfalls slots 0-5. Met pairs record element 1 in slots 6-8.
                                if (!hasItemOfTypeAtLeast((recipe = GameTables.itemRecipes[recipeItems[frameCounter][selectedEntry]])[0], recipe[1])) {
                                    shortfallShown = true;
                                    shortfalls[0] = recipe[0];
                                    shortfalls[1] = findItemOfType(recipe[0], recipe[1])[0];
                                } else {
                                    shortfalls[6] = findItemOfType(recipe[0], recipe[1])[1];
                                }
                                if (!hasItemOfTypeAtLeast(recipe[2], recipe[3])) {
                                    shortfallShown = true;
                                    shortfalls[2] = recipe[2];
                                    shortfalls[3] = findItemOfType(recipe[2], recipe[3])[0];
                                } else {
                                    shortfalls[7] = findItemOfType(recipe[2], recipe[3])[1];
                                }
                                if (recipe.length == 6 && !hasItemOfTypeAtLeast(recipe[4], recipe[5])) {
                                    shortfallShown = true;
                                    shortfalls[4] = recipe[4];
                                    shortfalls[5] = findItemOfType(recipe[4], recipe[5])[0];
                                } else if (recipe.length == 6) {
                                    shortfalls[8] = findItemOfType(recipe[4], recipe[5])[1];
                                }
                                // Only when every pair is met is the result added (record {1, 1,
                                // id}) and each input pair passed to setItemsOfType. If any pair
                                // is short, shortfallShown stays set, and the next confirm or back just
                                // clears it.
                                if (!shortfallShown) {
                                    savedTab = frameCounter;
                                    showDialog(new String[]{new StringBuffer().append("\u83b7\u5f97").append(GameCanvas2.items[recipeItems[frameCounter][selectedEntry]].name)
                                            .toString()});
                                    GameCanvas2.addEntry(new byte[]{1, 1, recipeItems[frameCounter][selectedEntry]}, GameCanvas2.bagSlots);
                                    setItemsOfType(recipe[0], recipe[1]);
                                    setItemsOfType(recipe[2], recipe[3]);
                                    if (recipe.length == 6) {
                                        setItemsOfType(recipe[4], recipe[5]);
                                    }
                                    setMode((byte) 49);
                                    frameCounter = savedTab;
                                }
                                break;
                            }
                            shortfallShown = false;
                            break;
                        case -4:
                        case 54:
                            if (shortfallShown) {
                                return;
                            }
                            // Tab highlight widths: the new tab gets 11, the tab just left gets 9
                            // and the third gets 7. For example, moving right from tab 0 gives {9,
                            // 11, 7}.
                            stepIndex = (byte) frameCounter;
                            frameCounter = frameCounter + 1 > 2 ? 0 : frameCounter + 1;
                            stepLengths[stepIndex] = 9;
                            stepLengths[frameCounter] = 11;
                            for (int idx = 0; idx < stepLengths.length; idx++) {
                                if (idx != stepIndex && idx != frameCounter) {
                                    stepLengths[idx] = 7;
                                }
                            }
                            selectedEntry = 0;
                            loadItemNames();
                            break;
                        case -3:
                        case 52:
                            if (shortfallShown) {
                                return;
                            }
                            stepIndex = (byte) frameCounter;
                            frameCounter = frameCounter - 1 < 0 ? 2 : frameCounter - 1;
                            stepLengths[stepIndex] = 9;
                            stepLengths[frameCounter] = 11;
                            for (int idx = 0; idx < stepLengths.length; idx++) {
                                if (idx != stepIndex && idx != frameCounter) {
                                    stepLengths[idx] = 7;
                                }
                            }
                            loadItemNames();
                            selectedEntry = 0;
                            break;
                        case -2:
                        case 56:
                            if (shortfallShown) {
                                return;
                            }
                            // The list shows five rows. visibleRow is the row in the window
                            // (0..4), scrollTop the first visible entry and selectedEntry the absolute
                            // entry.
                            if (selectedEntry >= 4 && scrollTop + 5 < menuItems.length) {
                                scrollTop++;
                            }
                            if (selectedEntry < menuItems.length - 1) {
                                selectedEntry++;
                            }
                            if (visibleRow < 4) {
                                visibleRow++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (shortfallShown) {
                                return;
                            }
                            if (selectedEntry > 0) {
                                selectedEntry--;
                            }
                            if (visibleRow > 0 && selectedEntry < 4) {
                                visibleRow--;
                            }
                            if (selectedEntry >= 4 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        // KEY_NUM0 (48) toggles paused on this screen only.
                        case 48:
                            paused = !paused;
                            break;
                        default:
                            break;
                    }
                    break;
                case 50:
                    switch (keyCode) {
                        case -7:
                            // While a message is showing (shortfallShown), back returns without clearing
                            // it. Only confirm clears it, at line 1919.
                            if (shortfallShown) {
                                return;
                            }
                            if (subViewOpen) {
                                subViewOpen = false;
                                break;
                            }
                            resetSelection();
                            refreshAvailability();
                            setMode((byte) 29);
                            selectedRow = 0;
                            for (int row = 0; row < GameTables.skillGrid[skillHero].length; row++) {
                                for (int col = 0; col < GameTables.skillGrid[skillHero][row].length; col++) {
                                    if (GameTables.skillGrid[skillHero][row][col] != -1) {
                                        // skillCell packs a 3-wide grid position as row * 3 + col.
                                        // For example, row 1, col 2 gives 5, and the lookups read
                                        // it back with /3 and %3. The first non-empty cell is
                                        // chosen using the current skillHero, which is reset to 0
                                        // only afterwards.
                                        skillCell = (byte) (row * 3 + col);
                                        skillHero = 0;
                                        return;
                                    }
                                }
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            labels = new String[]{"", "", "", "", ""};
                            if (!subViewOpen) {
                                subViewOpen = true;
                                break;
                            }
                            shortfalls = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            // Column 3 of talentData acts as a remaining counter for the cell. When
                            // it reads 0, confirm does nothing; a successful learn decrements it
                            // at line 1814.
                            if (GameTables.talentData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3] == 0) {
                                return;
                            }
                            if (!shortfallShown) {
                                byte line = 0;
                                // Level gates: a skill whose column 0 is 40 needs hero level 20 or
                                // more, and one whose column 0 is 99 needs level 40 or more. A
                                // failing gate sets shortfallShown, so the next confirm or back only
                                // dismisses the message.
                                if (GameCanvas2.heroes[skillHero].rank < 20 && GameTables.talentData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] == 40
                                        || GameCanvas2.heroes[skillHero].rank < 40 && GameTables.talentData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] == 99) {
                                    labels = new String[1];
                                    if (GameCanvas2.heroes[skillHero].rank < 20 && GameTables.talentData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] == 40) {
                                        labels[0] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
                                    } else {
                                        labels[0] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
                                    }
                                    shortfallShown = true;
                                    return;
                                }
                                if (!prerequisitesMet(skillHero, GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3])) {
                                    labels = new String[1];
                                    labels[0] = "\u6280\u80fd\u672a\u5f00\u542f";
                                    shortfallShown = true;
                                    return;
                                }
                                // materials holds up to four (item type, amount) pairs.
                                // materialPairCounts for the cell decides how many of them are checked
                                // below.
                                byte[] materials = GameTables.skillMaterials[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]];
                                if (GameTables.talentLocked[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] == 1) {
                                    switch (GameTables.talentData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0]) {
                                        case 20:
                                            labels[0] = "\u9700\u8981\u7b49\u7ea71-19\u7ea7";
                                            break;
                                        case 40:
                                            labels[0] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
                                            break;
                                        case 99:
                                            labels[0] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
                                            break;
                                        default:
                                            break;
                                    }
                                    line = 1;
                                }
                                labels = new String[]{"", "", "", "", ""};
                                // Each pair that is short sets shortfallShown, records the type and
                                // element 0 of findItemOfType in shortfalls, and writes one
                                // message line at labels[line]. A pair that is met
                                // stores element 1 instead, in shortfalls slots 6-8.
                                if (!hasItemOfTypeAtLeast(materials[0], materials[1])) {
                                    shortfallShown = true;
                                    shortfalls[0] = materials[0];
                                    shortfalls[1] = findItemOfType(materials[0], materials[1])[0];
                                    // Item names shorter than four characters get one space of
                                    // padding so the amount lines up.
                                    labels[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                            .append(GameCanvas2.items[shortfalls[0]].name).append(GameCanvas2.items[shortfalls[0]].name.length() < 4 ? " " : "")
                                            .append(shortfalls[1]).append("\u4e2a").toString();
                                    line++;
                                } else {
                                    shortfalls[6] = findItemOfType(materials[0], materials[1])[1];
                                }
                                if (materialPairCounts[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] > 1) {
                                    if (!hasItemOfTypeAtLeast(materials[2], materials[3])) {
                                        shortfallShown = true;
                                        shortfalls[2] = materials[2];
                                        shortfalls[3] = findItemOfType(materials[2], materials[3])[0];
                                        labels[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                                .append(GameCanvas2.items[shortfalls[2]].name).append(GameCanvas2.items[shortfalls[2]].name.length() < 4 ? " " : "")
                                                .append(shortfalls[3]).append("\u4e2a").toString();
                                        line++;
                                    } else {
                                        shortfalls[7] = findItemOfType(materials[2], materials[3])[1];
                                    }
                                }
                                if (materialPairCounts[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] > 2) {
                                    if (!hasItemOfTypeAtLeast(materials[4], materials[5])) {
                                        shortfallShown = true;
                                        shortfalls[4] = materials[4];
                                        shortfalls[5] = findItemOfType(materials[4], materials[5])[0];
                                        labels[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                                .append(GameCanvas2.items[shortfalls[4]].name).append(GameCanvas2.items[shortfalls[4]].name.length() < 4 ? " " : "")
                                                .append(shortfalls[5]).append("\u4e2a").toString();
                                        line++;
                                    } else {
                                        shortfalls[8] = findItemOfType(materials[4], materials[5])[1];
                                    }
                                }
                                // The fourth pair uses shortfalls slots 9 and 10 when short and
                                // slot 11 when met, because slots 6-8 are already taken by the
                                // first three pairs. It does not advance line.
                                if (materialPairCounts[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] > 3) {
                                    if (!hasItemOfTypeAtLeast(materials[6], materials[7])) {
                                        shortfallShown = true;
                                        shortfalls[9] = materials[6];
                                        shortfalls[10] = findItemOfType(materials[6], materials[7])[0];
                                        labels[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                                .append(GameCanvas2.items[shortfalls[9]].name).append(GameCanvas2.items[shortfalls[9]].name.length() < 4 ? " " : "")
                                                .append(shortfalls[10]).append("\u4e2a").toString();
                                    } else {
                                        shortfalls[11] = findItemOfType(materials[6], materials[7])[1];
                                    }
                                }
                                // Nothing is consumed unless every checked pair was met.
                                if (!shortfallShown) {
                                    GameTables.talentData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3]--;
                                    // learning certain skills also grants the hero's special move
                                    if (((GameCanvas2.party[frameCounter] == 0 || GameCanvas2.party[frameCounter] == 2)
                                            && (GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 3 || GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 7)
                                            || (GameCanvas2.party[frameCounter] == 1 || GameCanvas2.party[frameCounter] == 4)
                                            && (GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 2 || GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 5)
                                            || GameCanvas2.party[frameCounter] == 3
                                            && (GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 3 || GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 6))
                                            && BattleScene.unlockedSkillLevel(skillHero) != -1) {
                                        switch (GameCanvas2.party[frameCounter]) {
                                            case 0:
                                                switch (BattleScene.unlockedSkillLevel(skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u98de\u9f99\u5347\u5929\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5929\u4eba\u5408\u4e00\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                switch (BattleScene.unlockedSkillLevel(skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5236\u624b\u9a6d\u9f99\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u9f99\u98de\u51e4\u821e\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                switch (BattleScene.unlockedSkillLevel(skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u529b\u5288\u534e\u5c71\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5f00\u5929\u8f9f\u5730\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 3:
                                                switch (BattleScene.unlockedSkillLevel(skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u51b0\u9488\u4e4b\u96e8\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u4e94\u96f7\u8f70\u9876\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 4:
                                                switch (BattleScene.unlockedSkillLevel(skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u91d1\u9488\u6e21\u52ab\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5e7b\u5f71\u6740\u9635\u3011"});
                                                        GameCanvas2.heroes[GameCanvas2.party[frameCounter]].skillLevel = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Consumption follows materials.length, while the checks above
                                    // follow materialPairCounts for the cell.
                                    setItemsOfType(materials[0], materials[1]);
                                    if (materials.length >= 4) {
                                        setItemsOfType(materials[2], materials[3]);
                                    }
                                    if (materials.length >= 6) {
                                        setItemsOfType(materials[4], materials[5]);
                                    }
                                    if (materials.length >= 8) {
                                        setItemsOfType(materials[6], materials[7]);
                                    }
                                    refreshAvailability();
                                    savedTab = frameCounter;
                                    // The per-stat bonuses for the learned cell are added to
                                    // skillHero's stats. recalculateStats is then run on the hero in
                                    // party slot frameCounter.
                                    for (int idx = 0; idx < GameCanvas2.heroes[skillHero].statBonuses.length; idx++) {
                                        GameCanvas2.heroes[skillHero].statBonuses[idx] += GameTables.skillBonuses[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][idx];
                                    }
                                    GameCanvas2.heroes[GameCanvas2.party[frameCounter]].recalculateStats();
                                    setMode((byte) 50);
                                    frameCounter = savedTab;
                                }
                                break;
                            }
                            shortfallShown = false;
                            break;
                        case -4:
                        case 54:
                            if (shortfallShown) {
                                return;
                            }
                            if (!subViewOpen) {
                                // The portrait image of the old hero (18 + id) is released before
                                // the new one is loaded, so both are never held together.
                                GameAssets.releaseImage(18 + skillHero);
                                // The pre-increment moves frameCounter before the party lookup.
                                // For a party of 3 at frameCounter 2, it becomes 3, hero party[0]
                                // is used, and line 1933 then resets frameCounter to 0.
                                skillHero = GameCanvas2.party[++frameCounter >= GameCanvas2.party.length ? 0 : frameCounter];
                                offsetX = -60;
                                offsetY = 0;
                                GameAssets.getImage(18 + skillHero);
                                if (frameCounter >= GameCanvas2.party.length) {
                                    frameCounter = 0;
                                }
                                refreshAvailability();
                                for (int row = 0; row < GameTables.skillGrid[skillHero].length; row++) {
                                    for (int col = 0; col < GameTables.skillGrid[skillHero][row].length; col++) {
                                        if (GameTables.skillGrid[skillHero][row][col] != -1) {
                                            skillCell = (byte) (row * 3 + col);
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            // skillLinks[hero][skill] gives the neighbouring cell in four
                            // directions: index 0 up, 1 down, 2 left, 3 right. -1 means no
                            // neighbour in that direction, and the cursor stays put. Cells are
                            // walked only while the detail view (subViewOpen) is open. Otherwise
                            // left and right switch heroes.
                            if (GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3] != -1) {
                                offsetX = -60;
                                offsetY = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3];
                            }
                            break;
                        case -3:
                        case 52:
                            if (shortfallShown) {
                                return;
                            }
                            if (!subViewOpen) {
                                GameAssets.releaseImage(18 + skillHero);
                                skillHero = GameCanvas2.party[--frameCounter < 0 ? GameCanvas2.party.length - 1 : frameCounter];
                                offsetX = -60;
                                offsetY = 0;
                                GameAssets.getImage(18 + skillHero);
                                if (frameCounter < 0) {
                                    frameCounter = GameCanvas2.party.length - 1;
                                }
                                refreshAvailability();
                                for (int row = 0; row < GameTables.skillGrid[skillHero].length; row++) {
                                    for (int col = 0; col < GameTables.skillGrid[skillHero][row].length; col++) {
                                        if (GameTables.skillGrid[skillHero][row][col] != -1) {
                                            skillCell = (byte) (row * 3 + col);
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            if (GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][2] != -1) {
                                offsetX = -60;
                                offsetY = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][2];
                            }
                            break;
                        case -2:
                        case 56:
                            if (shortfallShown) {
                                return;
                            }
                            if (subViewOpen && GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][1] != -1) {
                                offsetX = -60;
                                offsetY = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][1];
                            }
                            break;
                        case -1:
                        case 50:
                            if (shortfallShown) {
                                return;
                            }
                            if (subViewOpen && GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] != -1) {
                                offsetX = -60;
                                offsetY = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0];
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 54:
                    setMode((byte) 7);
                    break;
                case 58:
                    payMenu.handleKey(keyCode);
                    break;
                case 99:
                    payMenu.handleKey(keyCode);
                    break;
                case 115:
                    switch (keyCode) {
                        case -7:
                            releaseImages();
                            setMode((byte) 2);
                            break;
                        case -6:
                            // -6 hands the highlighted index to GameMIDlet.handler.open.
                            // releaseImages runs after every horizontal key, even when the index
                            // is already at a limit.
                            GameMIDlet.handler.open(frameCounter);
                            break;
                        case -4:
                        case 54:
                            if (frameCounter < gameTitles.length - 1) {
                                frameCounter++;
                            }
                            releaseImages();
                            break;
                        case -3:
                        case 52:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            releaseImages();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Early returns inside the switch skip this line and leave the virtual key pending.
            // Examples are the field menu gates, the tab keys in states 31/43 and any key in state
            // 50 while shortfallShown is set.
            if (GameCanvas2.keyInjected) {
                GameCanvas2.keyInjected = false;
            }
            return;
        }
    }

    /**
     * Swaps two party slots, then rebuilds GameCanvas2.party from the first three slots, dropping -1
     * entries and keeping their order. For example, party {0, -1, 2} gives GameCanvas2.party {0, 2}.
     * party needs at least three entries.
     */
    public final void swapPartySlots(int i, int j) {
        byte b = party[i];
        party[i] = party[j];
        party[j] = b;
        subViewOpen = false;
        int count = 0;
        for (int i2 = 0; i2 < 3; i2++) {
            if (party[i2] != -1) {
                count++;
            }
        }
        // rebuild the active party without the empty (-1) slots
        GameCanvas2.party = new byte[count];
        for (int i3 = 0, k = 0; i3 < 3; i3++) {
            if (party[i3] != -1) {
                GameCanvas2.party[k] = party[i3];
                k++;
            }
        }
        // headIds mirrors GameCanvas2.party with ids 2 and 3 exchanged, so GameCanvas2.party {0, 2} gives
        // {0, 3}. Each entry is assigned from GameCanvas2.party before either test, so an id is swapped
        // at most once.
        headIds = new byte[GameCanvas2.party.length];
        for (int i4 = 0; i4 < (GameCanvas2.party.length > 3 ? 3 : GameCanvas2.party.length); i4++) {
            headIds[i4] = GameCanvas2.party[i4];
            if (GameCanvas2.party[i4] == 3) {
                headIds[i4] = 2;
            }
            if (GameCanvas2.party[i4] == 2) {
                headIds[i4] = 3;
            }
        }
    }

    public final void keyReleased(int key) {
        // okPressed is cleared on every key release, whatever the mode.
        okPressed = false;
        switch (screenMode) {
            case 7:
                GameCanvas2.releaseKeys();
                return;
            case 19:
                BattleScene.resetFighterAction();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the box over the current mode without changing it. openDialog instead passes mode 26,
     * where the box waits at frame 4.
     */
    public static void showDialog(String[] strArr) {
        dialogFrame = 0;
        dialogLines = strArr;
        dialogShown = true;
    }

    public static void openDialog(String[] strArr) {
        dialogFrame = 0;
        dialogLines = strArr;
        setMode((byte) 26);
    }

    private void drawDialogMenu() {
        if (dialogLines == null) {
            return;
        }
        int count = dialogLines.length;

        // Each line takes 20 px plus a 4 px margin, and the box is centred on cameraY + 160. Two
        // lines give h = 44 and a top edge at cameraY + 138.
        int h = 4 + count * 20;
        // horizontal offsets per frame: the box slides in, holds, then slides out
        final int[] array = {120, 60, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, -60, -120, -240};
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX + array[Math.min(dialogFrame, 15)], StageMap.cameraY + 160 - h / 2, 240, h, true, 20, 3825377, 29999);
        for (int i = 0; i < count; i++) {
            GameAssets.addTextEntry((byte) 4, dialogLines[i], StageMap.cameraX + 120 + array[Math.min(dialogFrame, 15)], StageMap.cameraY + 160 - (h / 2) + 12 + i * 20, 33, 16777215, 29999);
        }
        if (screenMode == 26) {
            // in dialog mode the box stays at frame 4 until the index is advanced elsewhere
            if (dialogFrame < 4 || dialogFrame > 4) {
                dialogFrame++;
            }
        } else {
            dialogFrame++;
        }
        // The box closes once dialogFrame reaches 11 (16 - 5). Closing in mode 26 picks the next
        // mode: 34 with cardIndex reset when pendingFlag is set, otherwise 19 in battle and 7
        // outside it.
        if (dialogFrame >= array.length - 5) {
            dialogFrame = 0;
            dialogShown = false;
            if (screenMode == 26) {
                byte b;
                if (pendingFlag) {
                    cardIndex = 0;
                    b = 34;
                } else {
                    b = GameCanvas2.inBattle ? (byte) 19 : (byte) 7;
                }
                setMode(b);
            }
        }
    }

    private void renderSprites(Graphics graphics) {
        // insertion sort of the queued entries by layer
        int i = 0;
        for (int i2 = 1; i2 < GameAssets.drawCount; i2++) {
            if (GameAssets.layers[GameAssets.drawOrder[i2]] < GameAssets.layers[GameAssets.drawOrder[i2 - 1]]) {
                i = GameAssets.drawOrder[i2];
                int i3 = i2 - 1;
                do {
                    GameAssets.drawOrder[i3 + 1] = GameAssets.drawOrder[i3];
                    i3--;
                    if (i3 < 0) {
                        break;
                    }
                } while (GameAssets.layers[i] < GameAssets.layers[GameAssets.drawOrder[i3]]);
                GameAssets.drawOrder[i3 + 1] = i;
            }
        }
        for (int i4 = 0; i4 < GameAssets.drawCount; i4++) {
            GameAssets.drawEntry(graphics, GameAssets.drawOrder[i4]);
        }
        // The queue is emptied after drawing, so entries must be queued again every frame.
        GameAssets.drawCount = 0;
    }

    public final void showNotify() {
        // Remembers the running mode in pausedMode and switches to 9. This is skipped when the mode is
        // already 9 or 58, so a second notify does not overwrite pausedMode with 9. Modes 0 and below
        // are left alone. showNotify and hideNotify both do this and pause the music.
        if (screenMode > 0 && screenMode != 9 && screenMode != 58) {
            pausedMode = screenMode;
            screenMode = 9;
        }
        MusicPlayer.pauseTrack();
        repaint();
    }

    public final void hideNotify() {
        if (screenMode > 0 && screenMode != 9 && screenMode != 58) {
            pausedMode = screenMode;
            screenMode = 9;
        }
        MusicPlayer.pauseTrack();
        repaint();
    }


    // '#' followed by a character sets the color code for the glyphs after it
    private static void parseGlyphs(String string) {
        // Every '#' and the character after it are dropped from the output, so the glyph count is
        // the length minus 2 per '#'. Example: "ab#Bc" gives glyphs a and b with the default code
        // 'A' (65), and c with code 'B'. A '#' must not be the last character or be followed by
        // another '#', or the two passes disagree on the count.
        int length = 0;
        int n;
        int length2;
        length = (length2 = (n = string.length()));
        for (int i = 0; i < length; i++) {
            if (string.charAt(i) == '#') {
                length2 -= 2;
            }
        }
        glyphStrings = new String[length2];
        colorCodes = new char[length2];
        int n2 = 0;
        int n3 = 65;
        for (int j = 0; j < n; j++) {
            char char1;
            if ((char1 = string.charAt(j)) == '#') {
                n3 = string.charAt(++j);
            } else {
                glyphStrings[n2] = char1 + "";
                colorCodes[n2] = (char) n3;
                ++n2;
            }
        }
    }

    private static void openRecordStore() {
        try {
            // Opens the store, creating it if missing. On failure recordStore keeps its previous value.
            recordStore = RecordStore.openRecordStore("sg_sntmj", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSmsRecord() {
        openRecordStore();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.write(PayMenu.smsCounts);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // SMS counts live in record 3. When that record does not exist yet, addRecord takes
            // the next free id, which is 3 only if records 1 and 2 already exist. The finally
            // block closes the store on every path, including the early returns.
            recordStore.setRecord(3, byteArray, 0,
                    byteArray.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return;
        } catch (InvalidRecordIDException e3) {
            try {
                recordStore.addRecord(PayMenu.smsCounts, 0,
                        PayMenu.smsCounts.length);
                return;
            } catch (RecordStoreException e2) {
                System.out.println("writeSmsDB addRecord error!");
                return;
            }
        } catch (Exception e) {
        } finally {
            closeRecordStore();
        }
    }

    // saves slot i one step per call; returns true once the save has finished
    public final boolean saveGame(int i) {
        this.calendar = Calendar.getInstance();

        // Each call runs one step and then advances saveProgress. Steps 0, 1 and 5 to 7 do nothing, 2
        // takes the slot snapshot, 3 opens the store and 4 writes the record. Step 8 returns true
        // without advancing, so later calls keep returning true until saveProgress is reset. A failure
        // in step 4 sets saveProgress to 0, clears saving, shows an error dialog and returns false.
        switch (this.saveProgress) {
            case 2:
                GameCanvas2.setPendingPosition(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX, GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY, GameCanvas2.npcs[GameCanvas2.currentNpcIndex].facing, GameCanvas2.npcs[GameCanvas2.currentNpcIndex].visible);
                // Calendar field 2 is MONTH, which is zero-based, hence the +1. Field 5 is
                // DAY_OF_MONTH, 11 is HOUR_OF_DAY and 12 is MINUTE. The day stored here is never
                // 0, which is what lets loadGame treat a day of 0 as an empty slot.
                savedTimes[i][0] = (byte) (this.calendar.get(2) + 1);
                savedTimes[i][1] = (byte) this.calendar.get(5);
                savedTimes[i][2] = (byte) this.calendar.get(11);
                savedTimes[i][3] = (byte) this.calendar.get(12);
                // This stores the same array object as GameCanvas2.party, not a copy.
                savedTeams[i] = GameCanvas2.party;
                // One level per party member, so savedSlots and savedTeams always have equal length
                // and the record stores a single count for both.
                savedSlots[i] = new byte[GameCanvas2.party.length];
                for (int i2 = 0; i2 < GameCanvas2.party.length; i2++) {
                    savedSlots[i][i2] = GameCanvas2.heroes[GameCanvas2.party[i2]].rank;
                }
                break;
            case 3:
                openRecordStore();
                break;
            case 4:
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    // The field order of this record must match loadGame exactly. The summary
                    // comes first: 4 time bytes, the party count, party ids and levels. The full
                    // state follows and ends with the swimming flag. Adding, removing or resizing
                    // a field here without the same change there shifts every later read.
                    for (int i3 = 0; i3 < savedTimes[i].length; i3++) {
                        dataOutputStream.writeByte(savedTimes[i][i3]);
                    }
                    dataOutputStream.writeByte(savedTeams[i].length);
                    for (int i4 = 0; i4 < savedTeams[i].length; i4++) {
                        dataOutputStream.writeByte(savedTeams[i][i4]);
                    }
                    for (int i5 = 0; i5 < savedSlots[i].length; i5++) {
                        dataOutputStream.writeByte(savedSlots[i][i5]);
                    }
                    for (int i6 = 0; i6 < 500; i6++) {
                        dataOutputStream.writeByte(SceneLoader.scratch[i6]);
                    }
                    for (int i7 = 0; i7 < 10; i7++) {
                        for (int i8 = 0; i8 < 3; i8++) {
                            dataOutputStream.writeShort(SceneLoader.npcPositions[i7][i8]);
                        }
                    }
                    dataOutputStream.writeShort(GameCanvas2.pendingX);
                    dataOutputStream.writeShort(GameCanvas2.pendingY);
                    dataOutputStream.writeShort(GameCanvas2.pendingDir);
                    dataOutputStream.writeBoolean(GameCanvas2.pendingVisible);
                    dataOutputStream.writeByte(GameCanvas2.currentNpcIndex);
                    dataOutputStream.writeByte(mallEntryCount);
                    dataOutputStream.writeByte(difficultyLevel);
                    dataOutputStream.writeByte(GameCanvas2.currentScene);
                    dataOutputStream.writeShort(elapsedTime);
                    for (int i9 = 0; i9 < openTasks.length; i9++) {
                        dataOutputStream.writeByte(openTasks[i9]);
                    }
                    dataOutputStream.writeByte(openTaskCount);
                    for (int i10 = 0; i10 < doneTasks.length; i10++) {
                        dataOutputStream.writeByte(doneTasks[i10]);
                    }
                    dataOutputStream.writeByte(doneTaskCount);
                    dataOutputStream.writeInt(GameCanvas2.money);
                    for (int i11 = 0; i11 < GameCanvas2.bagSlots.length; i11++) {
                        for (int i12 = 0; i12 < GameCanvas2.bagSlots[i11].length; i12++) {
                            dataOutputStream.writeByte(GameCanvas2.bagSlots[i11][i12]);
                        }
                    }
                    for (int i11 = 0; i11 < GameTables.talentLocked.length; i11++) {
                        for (int i12 = 0; i12 < GameTables.talentLocked[i11].length; i12++) {
                            dataOutputStream.writeByte(GameTables.talentLocked[i11][i12]);
                        }
                    }
                    for (int i11 = 0; i11 < GameTables.talentData.length; i11++) {
                        for (int i12 = 0; i12 < GameTables.talentData[i11].length; i12++) {
                            // labelIds is refreshed from element 3 of each talent before
                            // writing, and loadGame copies it back the same way.
                            labelIds[i11][i12] = GameTables.talentData[i11][i12][3];
                            dataOutputStream.writeByte(labelIds[i11][i12]);
                        }
                    }
                    dataOutputStream.writeByte(GameCanvas2.party.length);
                    for (int i13 = 0; i13 < GameCanvas2.party.length; i13++) {
                        dataOutputStream.writeByte(GameCanvas2.party[i13]);
                    }
                    for (int i14 = 0; i14 < 5; i14++) {
                        dataOutputStream.writeByte(GameCanvas2.heroes[i14].rank);
                        dataOutputStream.writeShort(GameCanvas2.heroes[i14].damage);
                        dataOutputStream.writeShort(GameCanvas2.heroes[i14].power);
                        dataOutputStream.writeByte(GameCanvas2.heroes[i14].speed);
                        dataOutputStream.writeShort(GameCanvas2.heroes[i14].projectileDamage);
                        dataOutputStream.writeByte(GameCanvas2.heroes[i14].critChance);
                        dataOutputStream.writeInt(GameCanvas2.heroes[i14].health);
                        dataOutputStream.writeByte(GameCanvas2.heroes[i14].speedBonus);
                        dataOutputStream.writeByte(GameCanvas2.heroes[i14].skillLevel);
                        dataOutputStream.writeInt(GameCanvas2.heroes[i14].exp);
                        dataOutputStream.writeInt(GameCanvas2.heroes[i14].nextLevelExp);
                        for (int i15 = 0; i15 < GameCanvas2.heroes[i14].statBonuses.length; i15++) {
                            dataOutputStream.writeShort(GameCanvas2.heroes[i14].statBonuses[i15]);
                        }
                        for (int i16 = 0; i16 < GameCanvas2.heroes[i14].equipment.length; i16++) {
                            for (int i17 = 0; i17 < GameCanvas2.heroes[i14].equipment[i16].length; i17++) {
                                dataOutputStream.writeByte(GameCanvas2.heroes[i14].equipment[i16][i17]);
                            }
                        }
                        // v7 is written with a one-byte count, 0 for null. It must hold at most
                        // 127 entries, or the count reads back negative and loading fails.
                        dataOutputStream.writeByte(GameCanvas2.heroes[i14].extraData == null ? 0 : GameCanvas2.heroes[i14].extraData.length);
                        if (GameCanvas2.heroes[i14].extraData != null) {
                            for (int i18 = 0; i18 < GameCanvas2.heroes[i14].extraData.length; i18++) {
                                dataOutputStream.writeByte(GameCanvas2.heroes[i14].extraData[i18]);
                            }
                        }
                    }
                    for (int i19 = 0; i19 < party.length; i19++) {
                        dataOutputStream.writeByte(party[i19]);
                    }
                    // v5 is written a second time here. loadGame also reads it twice and keeps the
                    // second copy, so both writes must stay for the offsets to line up.
                    for (int i20 = 0; i20 < 5; i20++) {
                        for (int i21 = 0; i21 < GameCanvas2.heroes[i20].statBonuses.length; i21++) {
                            dataOutputStream.writeShort(GameCanvas2.heroes[i20].statBonuses[i21]);
                        }
                    }
                    for (int i22 = 0; i22 < GameCanvas2.heroes.length; i22++) {
                        for (int i23 = 0; i23 < GameCanvas2.heroes[i22].itemBonuses.length; i23++) {
                            dataOutputStream.writeShort(GameCanvas2.heroes[i22].itemBonuses[i23]);
                        }
                    }
                    dataOutputStream.writeBoolean(talentsUnlocked);
                    for (int i24 = 0; i24 < GameCanvas2.onceRecruits.length; i24++) {
                        dataOutputStream.writeByte(GameCanvas2.onceRecruits[i24]);
                    }
                    dataOutputStream.writeByte(GameCanvas2.onceRecruitCount);
                    dataOutputStream.writeBoolean(MapActor.powerMode);
                    byte[] byteArray2 = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    dataOutputStream.close();
                    try {
                        // RMS record ids start at 1, so slot i lives in record i+1. If setRecord
                        // fails, addRecord takes the store's next free id, which equals i+1 only
                        // when all lower records already exist.
                        recordStore.setRecord(i + 1, byteArray2, 0, byteArray2.length);
                    } catch (Exception e2) {
                        recordStore.addRecord(byteArray2, 0, byteArray2.length);
                    }
                    recordStore.closeRecordStore();
                    break;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    saveProgress = 0;
                    saving = false;
                    showDialog(new String[]{"保存出错！"});
                    return false;
                }
            case 8:
                return true;
            default:
                break;
        }
        this.saveProgress++;
        return false;
    }

    // reads slot i; with fullLoad false only the slot summary and the swimming flag are read
    public final boolean loadGame(int i, boolean fullLoad) {
        openRecordStore();
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(i + 1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i2 = 0; i2 < savedTimes[i].length; i2++) {
                savedTimes[i][i2] = dataInputStream.readByte();
            }
            // One count byte sizes both savedTeams and savedSlots, matching how saveGame writes
            // them. A negative count throws, and the method returns false.
            byte readByte = dataInputStream.readByte();
            savedTeams[i] = new byte[readByte];
            savedSlots[i] = new byte[readByte];
            for (int i2 = 0; i2 < savedTeams[i].length; i2++) {
                savedTeams[i][i2] = dataInputStream.readByte();
            }
            for (int i2 = 0; i2 < savedSlots[i].length; i2++) {
                savedSlots[i][i2] = dataInputStream.readByte();
            }
            if (fullLoad) {
                // a day of 0 marks an empty slot
                if (savedTimes[i][1] == 0) {
                    engine.reset();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    recordStore.closeRecordStore();
                    return false;
                }
                // Fields are assigned as they are read. A short or damaged record therefore fails
                // partway, with the earlier fields already overwritten and the method returning
                // false.
                SceneLoader.scratch = new byte[500];
                for (int i2 = 0; i2 < 500; i2++) {
                    SceneLoader.scratch[i2] = dataInputStream.readByte();
                }
                SceneLoader.npcPositions = new short[10][3];
                for (int i2 = 0; i2 < 10; i2++) {
                    for (int i3 = 0; i3 < 3; i3++) {
                        SceneLoader.npcPositions[i2][i3] = dataInputStream.readShort();
                    }
                }
                GameCanvas2.pendingX = dataInputStream.readShort();
                GameCanvas2.pendingY = dataInputStream.readShort();
                GameCanvas2.pendingDir = dataInputStream.readShort();
                GameCanvas2.pendingVisible = dataInputStream.readBoolean();
                GameCanvas2.currentNpcIndex = dataInputStream.readByte();
                mallEntryCount = dataInputStream.readByte();
                difficultyLevel = dataInputStream.readByte();
                GameCanvas2.currentScene = dataInputStream.readByte();
                elapsedTime = dataInputStream.readShort();
                for (int i2 = 0; i2 < openTasks.length; i2++) {
                    openTasks[i2] = dataInputStream.readByte();
                }
                openTaskCount = dataInputStream.readByte();
                for (int i2 = 0; i2 < doneTasks.length; i2++) {
                    doneTasks[i2] = dataInputStream.readByte();
                }
                doneTaskCount = dataInputStream.readByte();
                GameCanvas2.money = dataInputStream.readInt();
                for (int i2 = 0; i2 < GameCanvas2.bagSlots.length; i2++) {
                    for (int i3 = 0; i3 < GameCanvas2.bagSlots[i2].length; i3++) {
                        GameCanvas2.bagSlots[i2][i3] = dataInputStream.readByte();
                    }
                }
                for (int i2 = 0; i2 < GameTables.talentLocked.length; i2++) {
                    for (int i3 = 0; i3 < GameTables.talentLocked[i2].length; i3++) {
                        GameTables.talentLocked[i2][i3] = dataInputStream.readByte();
                    }
                }
                for (int i2 = 0; i2 < GameTables.talentData.length; i2++) {
                    for (int i3 = 0; i3 < GameTables.talentData[i2].length; i3++) {
                        labelIds[i2][i3] = dataInputStream.readByte();
                        GameTables.talentData[i2][i3][3] = labelIds[i2][i3];
                    }
                }
                GameCanvas2.party = new byte[dataInputStream.readByte()];
                for (int i2 = 0; i2 < GameCanvas2.party.length; i2++) {
                    GameCanvas2.party[i2] = dataInputStream.readByte();
                }
                for (int i2 = 0; i2 < 5; i2++) {
                    GameCanvas2.heroes[i2].rank = dataInputStream.readByte();
                    GameCanvas2.heroes[i2].damage = dataInputStream.readShort();
                    GameCanvas2.heroes[i2].power = dataInputStream.readShort();
                    GameCanvas2.heroes[i2].speed = dataInputStream.readByte();
                    GameCanvas2.heroes[i2].projectileDamage = dataInputStream.readShort();
                    GameCanvas2.heroes[i2].critChance = dataInputStream.readByte();
                    GameCanvas2.heroes[i2].health = dataInputStream.readInt();
                    GameCanvas2.heroes[i2].speedBonus = dataInputStream.readByte();
                    GameCanvas2.heroes[i2].skillLevel = dataInputStream.readByte();
                    GameCanvas2.heroes[i2].exp = dataInputStream.readInt();
                    GameCanvas2.heroes[i2].nextLevelExp = dataInputStream.readInt();
                    for (int i3 = 0; i3 < GameCanvas2.heroes[i2].statBonuses.length; i3++) {
                        GameCanvas2.heroes[i2].statBonuses[i3] = dataInputStream.readShort();
                    }
                    for (int i3 = 0; i3 < GameCanvas2.heroes[i2].equipment.length; i3++) {
                        for (int i4 = 0; i4 < GameCanvas2.heroes[i2].equipment[i3].length; i4++) {
                            GameCanvas2.heroes[i2].equipment[i3][i4] = dataInputStream.readByte();
                        }
                    }
                    // A count of 0 leaves whatever v7 already holds, so a null v7 in the record
                    // does not clear one loaded earlier.
                    byte readByte2 = dataInputStream.readByte();
                    if (readByte2 != 0) {
                        GameCanvas2.heroes[i2].extraData = new byte[readByte2];
                        for (int i3 = 0; i3 < GameCanvas2.heroes[i2].extraData.length; i3++) {
                            GameCanvas2.heroes[i2].extraData[i3] = dataInputStream.readByte();
                        }
                    }
                }
                // party is filled in place using its current length, which must equal its length
                // when the slot was written.
                for (int i2 = 0; i2 < party.length; i2++) {
                    party[i2] = dataInputStream.readByte();
                }
                for (int i2 = 0; i2 < 5; i2++) {
                    for (int i3 = 0; i3 < GameCanvas2.heroes[i2].statBonuses.length; i3++) {
                        GameCanvas2.heroes[i2].statBonuses[i3] = dataInputStream.readShort();
                    }
                }
                for (int i2 = 0; i2 < GameCanvas2.heroes.length; i2++) {
                    for (int i3 = 0; i3 < GameCanvas2.heroes[i2].itemBonuses.length; i3++) {
                        GameCanvas2.heroes[i2].itemBonuses[i3] = dataInputStream.readShort();
                    }
                }
                talentsUnlocked = dataInputStream.readBoolean();
                for (int i2 = 0; i2 < GameCanvas2.onceRecruits.length; i2++) {
                    GameCanvas2.onceRecruits[i2] = dataInputStream.readByte();
                }
                GameCanvas2.onceRecruitCount = dataInputStream.readByte();
            }
            MapActor.powerMode = dataInputStream.readBoolean();
            byteArrayInputStream.close();
            dataInputStream.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void drawMall(int x, int y) {
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 0, 0);
        drawHeader();
        String[] items = {"购买5000金钱", "购买3级",
                "不遇敌【主角光环】"};
        // Only the first mallEntryCount items are listed, so mallEntryCount must be at most 3. Rows are 22 px
        // apart from y + 50, matching the selection box below, and the text x works out to x +
        // 121.
        for (int i = 0; i < mallEntryCount; i++) {
            boolean selected = frameCounter == i;
            String text = new StringBuffer().append(items[i]).append("").toString();
            GameAssets.addTextEntry((byte) 4, text, x + 120 - 80 + 80 + 1, y + 50 + i * 22 + 10 - 1, 33, selected ? 999858 : 7208956, 11);
        }
        drawCornerMarks(x + 120 - 80, y + 50 + frameCounter * 22, 160, 20, 1, true);
        GameAssets.addTextEntry((byte) 4, "商   城", x + 120, y + 10, 33, 16637824, 1);
        drawSoftKeys("查看", "取消");
    }

    // left and right soft key labels at the bottom corners; null leaves a side empty
    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            GameAssets.addTextEntry((byte) 4, left, StageMap.cameraX + 2, StageMap.cameraY + 320 - 2, 36, 16775337, 500);
        }
        if (right != null) {
            GameAssets.addTextEntry((byte) 4, right, StageMap.cameraX + 240 - 2, StageMap.cameraY + 320 - 2, 40, 16775337, 500);
        }
    }

    private void releaseImages() {
        // iconIds must be set before this runs. Image 145 is released on every call as well.
        for (int i = 0; i < iconIds.length; i++) {
            GameAssets.releaseImage(iconIds[i]);
        }
        GameAssets.releaseImage(145);
    }

} // end class GameCanvas
