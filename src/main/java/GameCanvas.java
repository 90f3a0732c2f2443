import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Most fields here are static. Every GameCanvas shares them, and they keep their values when the
 * object in instance is replaced.
 */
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
    public static int score = font.getHeight();
    static byte mode3 = -4;
    static byte dirY = -4;
    static int frameCounter = 0;
    static int cursorY = 0;
    private static int index = 0;
    private boolean paused = false;

    /**
     * Seven slots, each starting at -1 rather than the default 0.
     */
    public static byte[] party = new byte[] { -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Five slots, each starting at -1 rather than the default 0.
     */
    static byte[] itemStates = new byte[] { -1, -1, -1, -1, -1 };

    public static int tick = 0;

    /**
     * This is a byte, so it ranges from -128 to 127.
     */
    static byte busyTimer = 0;
    GameCanvas2 engine;
    /**
     * Null until something assigns it. Reads before that get null.
     */
    static GameCanvas instance = null;
    MusicPlayer dialog = new MusicPlayer();
    static PayMenu flags;

    /**
     * Byte fields with no initializer, like this one, start at 0.
     */
    private byte nextState;

    public static String message;
    private byte[] actionBuffer = new byte[3];
    private byte selectedRow;
    static byte phase = 0;
    /**
     * Five entries that start as empty strings rather than null.
     */
    private String[] labels = new String[] { "", "", "", "", "" };
    private byte cursor3 = 1;
    private byte actorIndex = 0;
    /**
     * These two string tables start with null entries, not empty strings like labels. Each is 5 by
     * 15, so 75 entries.
     */
    static String[][] labels2 = new String[5][15];
    static String[][] menuHints = new String[5][15];
    /**
     * Same 5 by 15 shape as the string tables above, with every entry starting at 0.
     */
    static byte[][] labelIds = new byte[5][15];
    static byte[][] dataRows = new byte[5][15];
    int offsetX = 0;
    int offsetY = 0;
    /**
     * With stepIndex starting at 1, the entry picked at start is 9.
     */
    private byte[] stepLengths = { 11, 9, 7 };
    private byte stepIndex = 1;
    private byte[] slotStates = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private boolean toggled;
    private byte[][] tileRows;
    static byte battleStep = 0;
    private static byte mode2 = 0;
    private int frameTicks;
    private String[] enemyNames;
    /**
     * 0x14 gives 20 entries, all 0.
     */
    static byte[] hpValues = new byte[0x14];
    static byte countY = 0;
    /**
     * 0x46 gives 70 entries. allCount starts at 0, so none count as filled yet.
     */
    static byte[] allIdx = new byte[0x46];
    static byte allCount = 0;
    static byte cardIndex = 0;
    static byte confirmed = 0;
    static boolean pendingFlag = false;
    private String[] cardNames;
    private byte[][] monsterData;
    private byte[][] itemData;
    byte formStep;
    private String[] cardDescs;
    private byte cursor2;
    private byte[] cardCounts;
    private byte[] cardSlots;
    private byte hoverSlot;

    private static boolean bgmEnabled = false;
    private boolean inBattle;
    private boolean dirty;
    private byte formCol;
    private byte activePanel;
    static boolean refreshPending = false;
    private String[][] dialogText;
    byte[][] eventData;
    int anchor;
    private int savedSelection;
    String[] menuItems;
    byte[][] shopData;
    static int currentIndex;
    static int experience;
    static int mode;
    static boolean busy = false;
    private byte[][] battleMap;
    private byte[][] enemyMap;

    String[][] saveSlots;
    private byte[][] effectTable;
    private byte[][] armorData;
    private byte[][] areaRects;
    private boolean bypassNav;
    private byte[][] bars;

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
    private boolean hasWeapon;
    private boolean hasArmor;
    private byte battleAction;
    private byte[] commandBuffer;
    private byte[][] matches;

    static byte cursor = 0;

    byte[][] backTiles;
    private byte[][] foreTiles;
    byte[] pageFlags;
    /**
     * Starts at 100, not at the default 0.
     */
    static int count = 100;
    private int scrollOffset;
    private byte[][] shopItems;
    byte[][] list;
    byte skillLevel;
    int columns;

    /**
     * Starts at 1. difficultyLevel below starts at 0.
     */
    static byte difficulty = 1;

    private byte menuSel;
    private byte effectId;
    byte music;
    private byte equipCursor;

    static int resultCount = 0;
    static boolean active = false;
    private byte saveSlot;
    private boolean saving;

    private int frame;

    static int coinCount = 0;
    static String banner = "";
    static int stage = 0;
    private String[] optionLabels;
    private byte optionIndex;
    private boolean optionChosen;
    private static byte animStep = 0;
    private String[] textLines;
    private String currentText;
    private static String pendingText;
    static int lineCount;
    static String statusText;
    static String[] nameList;
    static String[] descList;
    private static char[] charBuffer;
    static int charIndex;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxLines;
    private static boolean boxVisible;
    static int columnIndex = 0;
    private static byte hudAlpha = 0;
    private static byte cellSize = 30;
    private static byte fadeDir;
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
    private int gridSize;
    public static boolean exitRequested = false;
    private boolean choiceYes;
    private int cameraY;
    static boolean menuOpen = false;

    private static byte soundLevel;
    private static String[] dialogLines = null;
    private static boolean busy2 = false;
    private boolean debugMode;
    private byte lastState;

    private static byte languageId = 0;
    /**
     * This is a short, so it reaches 32767 and then wraps to -32768 if it keeps counting up.
     */
    private static short elapsedTime = 0;
    private static String[] glyphStrings;
    private static char[] colorCodes;
    // RMS 数据记录
    private static RecordStore recordStore = null;
    /**
     * Must stay above the three arrays below. They are sized from it when the class initializes,
     * so changing it later leaves them at 2 entries.
     */
    private static byte saveSlotCount = 2;
    /**
     * Each of the 2 slots gets its own 4-byte row, filled with zeros.
     */
    private static byte[][] savedTimes = new byte[saveSlotCount][4];
    /**
     * The 2 outer entries start null and have no inner array until one is assigned. A read before
     * that fails.
     */
    private static byte[][] savedTeams = new byte[saveSlotCount][];
    private static byte[][] savedSlots = new byte[saveSlotCount][];
    private Calendar calendar;
    private byte saveProgress;
    static boolean featureOn = false;
    private static byte maxLevel = 3;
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
        gameTitles = new String[] { "更多精彩游戏" };
        iconIds = new short[] { 16 };
        engine = new GameCanvas2();
        engine.init();
    }

} // end class GameCanvas
