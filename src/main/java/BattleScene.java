/*
 * Runs one side-view battle between the party array fighters and the enemies array; nearly all
 * fields are static and shared with GameCanvas, GameCanvas2, Fighter and StageMap. After
 * initBattle, tick advances mana, units and timed states, handleKey routes keypad codes by the
 * byte state, and render draws units and per-state screens before renderBattle adds camera,
 * background and HUD. Effects are int[] records made by addEffect, kept in effects (striking
 * enemies) or enemyEffects (striking fighters), moved by updateEffects, drawn by drawEffects and
 * applied by resolveEffectHits. A win runs states 1, 18, 19, 20 then 11; a loss goes from 1 to 11.
 */
import java.util.Vector;

public final class BattleScene {
	/**
	 * Shared GameCanvas2 handed to every Fighter that initBattle creates, and used by the state 21
	 * confirm to consume the chosen item; the constructor sets it.
	 */
	private static GameCanvas2 core;
	/**
	 * GameCanvas.instance captured at construction; it supplies the AI settings copied into
	 * fighters, the shop panels of states 12 and 13, the grid columns of states 7 and 12 and the
	 * item lists opened from the menu.
	 */
	private GameCanvas hud;
	/**
	 * Last constructed scene; each new constructor call overwrites it.
	 */
	static BattleScene instance;

	/**
	 * Party side, indexed by slot, with GameCanvas2.playerIndex picking the controlled one.
	 * initBattle builds it and clearFighters nulls it, so every per-frame method needs initBattle
	 * to have run first.
	 */
	static Fighter[] fighters;

	/**
	 * Enemy side built by initBattle; a kind 26 enemy marks a boss battle and gets its own
	 * placement and hit-box shifts.
	 */
	static Fighter[] enemies;

	/**
	 * Item being used, set by loadItem; state 21 checks its heal and boost fields before
	 * confirming and state 9 applies it step by step.
	 */
	private static EntryData selectedItem;

	/** 当前状态内的分阶段计数。 */
	static int subPhase = 0;
	/**
	 * Second counter beside subPhase: steps of the item timeline in state 9 and passes of the
	 * result-screen panels, where handleKey state 11 waits for it to reach 3. setState does not
	 * reset it, so each user clears it itself.
	 */
	static int stepCounter = 0;

	/** 战斗子状态。 */
	static byte state = 0;
	/**
	 * Outcome for outside code: 1 when the victory result screen reaches subPhase 150, and 0 or 2
	 * on defeat depending on allFightersDown.
	 */
	public static int result;
	/**
	 * Battle width in pixels. The minimap maps posX onto 100 px by dividing by it, and
	 * updateEffects drops effects whose x reaches it. initBattle sets it per enemy, so the last
	 * enemy's kind decides between 600 and 310.
	 */
	static int mapWidth = 600;

	/**
	 * Ground line for units and effects; the minimap also scales height above it to 40 px per
	 * groundY.
	 */
	static int groundY = 240;

	static boolean finished;

	/**
	 * Hits in the running combo, raised by both hit resolvers; renderBattle shows it once it
	 * exceeds 2, in state 1 only.
	 */
	private static int comboCount = 0;

	/**
	 * Set to 10 on every hit and counted down once per tick; a hit landing after it reaches 0
	 * closes the previous combo into comboHistory.
	 */
	private static int comboTimer = 0;

	/** 单局内的连击记录。 */
	private static int[] comboHistory = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Next free slot in comboHistory; recording stops once it reaches 19, so the last of the 20
	 * slots stays 0.
	 */
	private static int comboHistoryIndex = 0;

	/**
	 * Set when a kind 26 enemy is present; state 14 then skips the opening camera pan and goes
	 * straight to state 1.
	 */
	static boolean bossBattle = false;

	/**
	 * Copy of the party hero types by slot, so state 5 can look up the chosen fighter's type in
	 * GameCanvas.party.
	 */
	private byte[] heroTypes;

	/**
	 * One-shot script hook: fireCallback seeks scriptRunner to callbackArg and then clears both,
	 * so a second call does nothing until setCallback runs again.
	 */
	private static ScriptRunner scriptRunner;

	private static String callbackArg;

	/**
	 * Position overrides: fighter i reads row i and enemy i reads row i + 3, so the eleven rows
	 * cover up to eight enemies; {-1, -1} keeps the default spot. tick puts every row back to -1
	 * when a battle ends in state 1.
	 */
	static short[][] unitOverrides = {
		{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
		{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
		{-1, -1}, {-1, -1}, {-1, -1}
	};

	static boolean loaded = false;

	static boolean ended = false;

	static boolean stateChanged = false;

	/**
	 * Fighter slot chosen for kind 3's support buff in state 3, moved by keys 55 and 57 over
	 * living fighters only.
	 */
	static byte buffTarget = 0;

	/**
	 * Fighter slot chosen in state 21 to receive the selected item.
	 */
	static byte itemTarget = 0;

	/**
	 * Shows the selection banner in renderBattle; the key handlers of states 5 and 21 also use it
	 * as a found flag while moving their cursors.
	 */
	static boolean targetMode = false;

	/**
	 * Controlled slot remembered on entering state 5 or a forced switch, restored when state 5 or
	 * 21 is cancelled with -7.
	 */
	private static byte savedIndex = 0;

	/**
	 * Row cursor that wraps alongside playerIndex in state 5; setState clears it on every state
	 * change.
	 */
	private static byte cursorRow = 0;

	/**
	 * Set to 1 when menu entry 4 opens the item list.
	 */
	static byte mode = 0;

	/**
	 * Per-slot ticks that must pass before mana regeneration runs; initBattle resets each to 10.
	 * With five entries, the party may hold at most five fighters.
	 */
	private static byte[] regenDelays = {10, 10, 10, 10, 10};

	/**
	 * While true, tick updates only the controlled fighter and enemies in a few actions,
	 * drawEffects stops aging most effects, and the menu and switch keys are ignored. Skill keys
	 * set it, and trySpendAction and state 19 clear it.
	 */
	static boolean busy = false;

	/**
	 * Lines shown by drawLogList, null when there is nothing to show. A level-up pass holds one
	 * line, while a loot pass preallocates ten empty ones and counts the used ones in lootCount.
	 */
	private String[] logLines;

	/**
	 * Counts drawLogList calls up to 3 and is cleared when a key advances the result screen; the
	 * slide-in position itself reads stepCounter.
	 */
	private int menuScroll;

	/**
	 * Number of lines the current loot pass has written into logLines.
	 */
	private byte lootCount = 0;

	/**
	 * Keep the hero rewards of generateLoot to one grant per loot band: the first for fighters in
	 * this battle, the second for formation heroes outside it. Both are cleared when the band
	 * ends.
	 */
	private boolean partyRewardGiven = false;
	private boolean absentRewardGiven = false;

	/** 按敌人等级段（每 10 级一档）的掉落物品表。 */
	private byte[][] dropTables = {
		{15, 16, 17, 18, 28, 29, 30},
		{15, 16, 29, 30, 28},
		{17, 18, 19, 28, 29, 30, 31},
		{31, 32, 33, 34, 35, 23, 24, 25, 26},
		{31, 32, 33, 34, 35, 23, 24, 25, 26, 0, 1, 36},
		{0, 1, 2, 3, 34, 35, 36, 10, 11, 12, 13, 14},
	};
	/**
	 * Loot bands finished by this instance; random drops and their grant are rolled only while it
	 * is even, so on alternate loot bands.
	 */
	private int cycleCount = 0;

	/**
	 * Lets only one random drop be granted per loot band; cleared when the band ends.
	 */
	private boolean dropGranted = false;

	/**
	 * Exp and gold multipliers applied to the payout and to the shown totals; updateResultScreen
	 * sets both back to 1 just before paying.
	 */
	private byte xpMultiplier = 1;

	private byte goldMultiplier = 1;

	/**
	 * Fighter slots that state 9 applies selectedItem to; the state 21 confirm sets it to the
	 * single chosen slot.
	 */
	static byte[] itemTargets = null;

	/**
	 * Motion of a floating number per frame: row 0 shifts x and row 1 shifts y, nine frames in
	 * all, after which render removes it.
	 */
	private byte[][] floatOffsets = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, -12, -18, -26, -30, -32, -35, -35, -35}
	};

	/**
	 * Floating numbers as int[]{value, kind, x, y, frame}; kinds 0 and 1 draw digits from images
	 * 12 and 13, kind 2 draws image 119. render draws and ages them each frame.
	 */
	private Vector floatingEffects = new Vector();

	/**
	 * Unit index the camera follows before SceneLoader.ready; cameraOnEnemy decides whether it
	 * indexes fighters or enemies.
	 */
	static byte cameraTarget = 0;

	/**
	 * Background image id for each StageMap.battleBgId.
	 */
	public static final short[] backgroundIds = {1, 298, 1, 301};
	/**
	 * Last camera focus x; it keeps its value while GameCanvas2.cameraLocked holds the camera.
	 */
	static short focusX = 0;

	private static short focusY = 0;

	/**
	 * Makes both camera branches of renderBattle index the enemies array instead of fighters.
	 */
	static boolean cameraOnEnemy = false;

	/**
	 * Offsets of the four skill icons around the fighter, index matching skillCooldowns: left, up,
	 * right, down, the same directions the state 2 keys use for skills 0 to 3.
	 */
	private static byte[][] skillOffsets = {
		{-40, 0}, {0, -50}, {38, 0}, {0, 45}
	};

	/**
	 * Percent cost factors read by trySpendAction, one row per fighter slot (not hero type).
	 * Column 0 is the plain attack, columns 1 to 4 the skill actions 8 to 11 and column 5 action
	 * 15; five rows means the slot must be below 5.
	 */
	static byte[][] actionCosts = {
		{10, 25, 30, 45, 55, 13},
		{10, 20, 25, 30, 45, 12},
		{20, 15, 30, 50, 70, 0},
		{12, 25, 30, 50, 65, 25},
		{10, 30, 35, 50, 45, 25}
	};

	/**
	 * Counts drawBattleMenu calls; the opening frame index and the moment the option icons appear
	 * both read it.
	 */
	private int menuOpenStep = 0;

	/**
	 * Single clip passed with GameTables.meny0Frames to draw the opening animation of the battle
	 * menu.
	 */
	private byte[][] menuClips = {{0, 0, 37, 37}};

	/**
	 * drawBattleMenu negates columns 3 and 5 and uses them as the opening frame's x and y offset.
	 */
	private byte[][] menuOpenFrames = {
		{0, 0, 2, 18, 19, -19, -18},
		{1, 0, 2, 31, 31, -37, -29},
		{2, 0, 2, 38, 38, -41, -40},
		{3, 0, 2, 61, 64, -67, -66}
	};

	/**
	 * The order matches subPhase in state 6 and the layout in drawBattleMenu.
	 */
	private String[] menuNames = {"绝杀", "技能", "战术", "商城", "物品"};

	/**
	 * Set when state 6 opens and when an entry is chosen; updateResultScreen clears it.
	 */
	static boolean menuVisible = false;

	/**
	 * Three banner slots for skill names. messages holds the text, messageIds the skill index or
	 * -1 when free, and messageTimers the frames shown; render frees a slot after 50 frames and
	 * messageCount is the next slot to write.
	 */
	private static String[] messages = {"", "", ""};

	private static byte[] messageIds = {-1, -1, -1};

	private static byte messageCount = 0;

	private static byte[] messageTimers = {0, 0, 0};

	/**
	 * Hit-box width of effect type 57 for each pair of its frames.
	 */
	private static short[] type57Widths = {74, 100, 118, 108, 127, 147, 144, 144, 80, 75, 71};

	/**
	 * Frame data passed to drawFrameShorts by effect types 20 and 44; the frame argument 0 to 3
	 * picks a row.
	 */
	private static short[][] type20Frames = {
		{5, 22, -289, 19, 0, 5, 22, -255, 19, 0, 5, 22, -221, 19, 0, 5, 22, -187, 19, 0, 5, 22, -153,
			19, 0, 5, 22, -119, 19, 0, 5, 22, -85, 19, 0, 5, 22, -51, 19, 0, 0, 0, 0, 0, 0},
		{4, 31, -317, 32, 0, 4, 31, -283, 32, 0, 4, 31, -249, 32, 0, 4, 31, -215, 32, 0, 4, 31, -181, 32, 0, 4,
			31, -147, 32, 0, 4, 31, -113, 32, 0, 4, 31, -79, 32, 0, 4, 31, -45, 32, 0, 1, 0, 0, 0, 0},
		{6, 41, -280, 38, 0, 6, 41, -246, 38, 0, 6, 41, -212, 38, 0, 6, 41, -178, 38, 0, 6, 41, -144, 38, 0, 6,
			41, -110, 38, 0, 6, 41, -76, 38, 0, 6, 41, -42, 38, 0, 2, 0, 0, 0, 0},
		{3, 9, 0, 12, 0, 8, 12, -24, 66, 0, 7, 5, -16, 73, 0, 8, 51, -37, 27, 0, 9, 61, -31, 18, 0, 9, 15, -17,
			64, 0, 9, 40, -26, 39, 0, 9, 44, -24, 35, 0, 9, 79, -11, 0, 0, 10, 74, -19, 5, 0, 11, 0, -29, 79, 0, 10,
			16, -3, 63, 0, 8, 74, -38, 4, 0, 8, 30, -17, 48, 0, 10, 2, -39, 77, 0}
	};
	/**
	 * Spacing step for the type 3 projectiles launched when type 2 effects end; cleared when a
	 * type 4 effect ends and by initBattle.
	 */
	private static byte hitCounter = 0;

	/**
	 * Working points of effect type 20, rewritten in place each time one is drawn; being static,
	 * the table is shared by every type 20 effect.
	 */
	private static short[][] type20Points = {{0, 0}, {37, 10}, {76, 9}, {40, 12}};

	/**
	 * Per-frame offsets of effect type 21: column 0 or 1 shifts x by facing and column 3 shifts y,
	 * one row per frame of its 22-step sequence.
	 */
	private static short[][] type21Offsets = {
		{0, 0, 0, 0}, {0, 0, 0, 0}, {-30, 47, -5, 3}, {-30, 47, -5, 3}, {-121, 121, 0, 0},
		{-121, 121, 0, 0}, {-139, 129, 0, 1}, {-139, 129, 0, 1}, {-127, 127, 0, 0}, {-127, 127, 0, 0},
		{-60, 77, 34, -36}, {-60, 77, 34, -36}, {-6, 23, 62, -64}, {-6, 23, 62, -64}, {30, -13, 88, -90},
		{30, -13, 88, -90}, {30, -13, 116, -118}, {30, -13, 116, -118}, {-63, 80, 156, -158},
		{-63, 80, 156, -158}, {-150, 167, 210, -212}, {-150, 167, 210, -212}
	};

	/**
	 * Same layout as type21Offsets for the 14 steps of effect type 22.
	 */
	private static short[][] type22Offsets = {
		{0, 0, 0, 0}, {0, 0, 0, 0}, {-50, 67, 34, -36}, {-50, 67, 34, -36}, {-104, 121, 62, -64},
		{-104, 121, 62, -64}, {-140, 157, 88, -90}, {-140, 157, 88, -90}, {-140, 157, 116, -118},
		{-140, 157, 116, -118}, {-47, 64, 156, -158}, {-47, 64, 156, -158}, {40, -23, 210, -212},
		{40, -23, 210, -212}
	};

	/**
	 * Frame data for effect type 23, whose sequence picks rows 0 to 2.
	 */
	private static short[][] type23Frames = {
		{2, 0, -248, 0, 0, 2, 0, -198, 0, 0, 2, 0, -149, 0, 0, 2, 0, -99, 0, 0, 2, 0, -50, 0, 0, 2, 0, 0, 0, 0},
		{1, 0, -247, 0, 0, 1, 0, -197, 0, 0, 1, 0, -148, 0, 0, 1, 0, -98, 0, 0, 1, 0, -49, 0, 0, 1, 0, 0, 0, 0},
		{4, 0, -245, 0, 0, 7, 0, -191, 0, 0, 4, 0, -141, 0, 0, 6, 0, -91, 0, 0, 5, 0, -42, 0, 0, 4, 0, 0, 0, 0},
		{0, 0, 0, 0, 0}
	};

	/**
	 * Same layout as type21Offsets for the 16 steps of effect type 24.
	 */
	private static short[][] type24Offsets = {
		{-156, 157, 210, -176}, {-156, 157, 210, -176}, {-116, 117, 155, -121},
		{-116, 117, 155, -121}, {-116, 117, 155, -121}, {-116, 117, 155, -121}, {-116, 117, 155, -121},
		{-116, 117, 155, -121}, {-66, 67, 82, -48}, {-66, 67, 82, -48}, {-50, 51, 62, -28}, {-50, 51, 62, -28},
		{-2, 3, -7, 41}, {-2, 3, -7, 41}, {-2, 3, -7, 41}, {-2, 3, -7, 41}
	};

	/**
	 * Per-frame data for effect type 26; drawEffects negates columns 3 and 5 into the draw offsets
	 * fx[10] and fx[11].
	 */
	private static short[][] type26Offsets = {
		{0, 0, 2, 150, 130, 0, -81}, {1, 0, 2, 122, 140, 0, -92}, {2, 0, 2, 131, 123, -2, -63},
		{3, 0, 2, 122, 123, -3, -63}, {4, 0, 2, 131, 123, -4, -63}, {5, 0, 2, 122, 123, -3, -66},
		{6, 0, 2, 131, 123, 0, -71}, {7, 0, 2, 122, 123, 0, -77}, {8, 0, 2, 131, 123, 0, -83},
		{9, 0, 2, 122, 123, 0, -89}, {10, 0, 2, 131, 123, 0, -95}, {11, 0, 2, 122, 123, 0, -101},
		{12, 0, 2, -53, 120, 17, -60}, {13, 0, 2, -104, 117, 43, -56}
	};

	/**
	 * Six frames for effect type 29, one picked at random for each sprite it draws.
	 */
	private static short[][] type29Frames = {
		{0, 70, -586, 0, 0, 0, 60, -503, 10, 0, 0, 50, -420, 20, 0, 0, 40, -336, 30, 0, 0, 30, -252,
			40, 0, 0, 20, -168, 50, 0, 0, 10, -84, 60, 0, 0, 0, 0, 70, 0},
		{0, 0, -588, 70, 1, 0, 10, -504, 60, 1, 0, 20, -420, 50, 1, 0, 30, -336, 40, 1, 0, 40, -252, 30, 1, 0,
			50, -168, 20, 1, 0, 60, -84, 10, 1, 0, 70, 0, 0, 1},
		{1, 0, -560, 336, 0, 1, 48, -480, 288, 0, 1, 96, -400, 240, 0, 1, 144, -320, 192, 0, 1, 192, -240, 144,
			0, 1, 240, -160, 96, 0, 1, 288, -80, 48, 0, 1, 336, 0, 0, 0},
		{1, 0, 0, 336, 1, 1, 48, -80, 288, 1, 1, 96, -160, 240, 1, 1, 144, -240, 192, 1, 1, 192, -320, 144, 1,
			1, 240, -400, 96, 1, 1, 288, -480, 48, 1, 1, 336, -560, 0, 1},
		{2, 0, 0, 465, 0, 2, 58, -73, 407, 0, 2, 116, -146, 349, 0, 2, 175, -219, 290, 0, 2, 233, -292, 232, 0,
			2, 291, -365, 174, 0, 2, 349, -438, 116, 0, 2, 407, -511, 58, 0, 2, 465, -584, 0, 0},
		{2, 0, -584, 465, 1, 2, 58, -511, 407, 1, 2, 116, -438, 349, 1, 2, 174, -365, 291, 1, 2, 233, -292, 232,
			1, 2, 291, -219, 174, 1, 2, 349, -146, 116, 1, 2, 407, -73, 58, 1, 2, 465, 0, 0, 1}
	};

	/**
	 * Frame data for effect type 30, rows chosen by its sequence values 2 to 7.
	 */
	private static short[][] type30Frames = {
		{0, 0, -9, 12, 0, 0, 12, -9, 0, 1, 0, 0, 0, 12, 2, 0, 12, 0, 0, 3},
		{1, 0, -13, 23, 0, 1, 23, -13, 0, 1, 1, 0, 0, 23, 2, 1, 23, 0, 0, 3},
		{2, 6, 0, 19, 0, 3, 0, -7, 27, 0, 2, 19, 0, 6, 1, 3, 27, -7, 0, 1},
		{4, 12, 0, 74, 0, 5, 27, -25, 66, 0, 7, 27, 0, 63, 0, 6, 27, -6, 55, 0, 8, 0, -27, 89, 0, 9, 6, -59, 83,
			0, 10, 27, -35, 64, 0, 12, 23, -39, 74, 0, 13, 20, -51, 69, 0, 14, 31, -71, 64, 0, 6, 55, -6, 27, 1, 7,
			63, 0, 27, 1, 4, 74, 0, 12, 1, 5, 66, -25, 27, 1, 8, 89, -27, 0, 1, 9, 83, -59, 6, 1, 10, 64, -35, 27,
			1, 12, 74, -39, 23, 1, 13, 69, -51, 20, 1, 14, 64, -71, 31, 1},
		{15, 20, -41, 49, 0, 16, 4, -47, 68, 0, 17, 1, -40, 76, 0, 18, 20, -37, 54, 0, 20, 0, -24, 67, 0, 19,
			21, -29, 60, 0, 21, 6, -12, 70, 0, 22, 8, 0, 71, 0, 0, 32, -48, 43, 0, 0, 32, -39, 43, 2, 15, 50, -41,
			19, 1, 16, 69, -47, 3, 1, 17, 77, -40, 0, 1, 18, 55, -37, 19, 1, 20, 67, -24, 0, 1, 19, 60, -29, 21, 1,
			21, 70, -12, 6, 1, 22, 71, 0, 8, 1, 0, 44, -48, 31, 1, 0, 44, -39, 31, 3},
		{1, 30, -28, 52, 2, 1, 53, -28, 29, 3, 27, 28, -30, 61, 0, 26, 25, -26, 68, 0, 24, 13, -5, 73, 0, 25,
			14, 0, 84, 0, 29, 5, -26, 84, 0, 28, 21, -37, 65, 0, 30, 0, -25, 100, 0, 31, 23, -44, 66, 0, 32, 39,
			-49, 59, 0, 1, 30, -41, 52, 0, 26, 69, -26, 24, 1, 27, 63, -29, 26, 1, 24, 74, -5, 12, 1, 25, 85, 0, 13,
			1, 28, 65, -37, 21, 1, 29, 84, -26, 5, 1, 30, 100, -25, 0, 1, 31, 66, -44, 23, 1, 32, 59, -49, 39, 1, 1,
			53, -41, 29, 1},
		{58, 48, -105, 131, 0, 68, 63, -114, 119, 0, 63, 57, -113, 125, 0, 61, 54, -113, 128, 0, 62, 53, -109,
			129, 1, 68, 56, -103, 126, 1, 64, 55, -112, 120, 2, 61, 56, -115, 126, 0, 61, 50, -112, 132, 3, 59, 47,
			-101, 137, 0, 62, 43, -94, 139, 0, 61, 32, -97, 150, 0, 63, 50, -85, 132, 0, 60, 28, -83, 147, 0, 64,
			33, -78, 142, 0, 53, 24, -73, 161, 0, 54, 16, -64, 166, 0, 56, 7, -56, 174, 0, 55, 13, -66, 174, 0, 57,
			0, -51, 183, 0, 66, 47, -58, 137, 0, 67, 60, -56, 121, 0, 65, 47, -40, 126, 0, 68, 67, -49, 115, 0, 49,
			48, -25, 135, 0, 50, 45, -12, 140, 0, 51, 41, -12, 145, 0, 52, 38, 0, 145, 0, 68, 117, -49, 65, 1, 67,
			123, -56, 58, 1, 66, 139, -58, 45, 1, 65, 128, -40, 45, 1, 49, 137, -25, 46, 1, 50, 142, -12, 43, 1, 51,
			147, -12, 39, 1, 52, 147, 0, 36, 1, 64, 143, -77, 32, 1, 60, 148, -82, 27, 1, 63, 133, -85, 49, 1, 62,
			140, -94, 42, 1, 61, 151, -96, 31, 1, 53, 161, -72, 24, 1, 54, 166, -63, 16, 1, 56, 174, -55, 7, 1, 55,
			174, -65, 13, 1, 57, 183, -50, 0, 1, 59, 138, -101, 46, 1, 58, 132, -105, 47, 1, 68, 127, -103, 55, 0,
			68, 123, -113, 59, 1, 61, 130, -114, 52, 1, 61, 135, -110, 47, 2, 64, 124, -111, 51, 3, 62, 130, -108,
			52, 3},
		{49, 48, -25, 141, 0, 53, 24, -73, 167, 0, 58, 48, -105, 137, 0, 58, 138, -105, 47, 1, 53, 167, -72, 24,
			1, 49, 143, -25, 46, 1, 59, 47, -101, 143, 0, 59, 144, -101, 46, 1, 54, 16, -64, 172, 0, 56, 7, -56,
			180, 0, 55, 13, -66, 180, 0, 57, 0, -51, 189, 0, 54, 172, -63, 16, 1, 56, 180, -55, 7, 1, 55, 180, -65,
			13, 1, 57, 189, -50, 0, 1, 50, 45, -12, 146, 0, 51, 41, -12, 151, 0, 52, 38, 0, 151, 0, 50, 148, -12,
			43, 1, 51, 153, -12, 39, 1, 52, 153, 0, 36, 1},
		{58, 48, -105, 131, 0, 59, 47, -101, 137, 0, 62, 43, -94, 139, 0, 61, 32, -97, 150, 0, 63, 50, -85, 132,
			0, 60, 28, -83, 147, 0, 64, 33, -78, 142, 0, 53, 24, -73, 161, 0, 54, 16, -64, 166, 0, 56, 7, -56, 174,
			0, 55, 13, -66, 174, 0, 57, 0, -51, 183, 0, 66, 47, -58, 137, 0, 67, 60, -56, 121, 0, 65, 47, -40, 126,
			0, 68, 67, -49, 115, 0, 49, 48, -25, 135, 0, 50, 45, -12, 140, 0, 51, 41, -12, 145, 0, 52, 38, 0, 145,
			0, 68, 117, -49, 65, 1, 67, 123, -56, 58, 1, 66, 139, -58, 45, 1, 65, 128, -40, 45, 1, 49, 137, -25, 46,
			1, 50, 142, -12, 43, 1, 51, 147, -12, 39, 1, 52, 147, 0, 36, 1, 64, 143, -77, 32, 1, 60, 148, -82, 27,
			1, 63, 133, -85, 49, 1, 62, 140, -94, 42, 1, 61, 151, -96, 31, 1, 53, 161, -72, 24, 1, 54, 166, -63, 16,
			1, 56, 174, -55, 7, 1, 55, 174, -65, 13, 1, 57, 183, -50, 0, 1, 59, 138, -101, 46, 1, 58, 132, -105, 47,
			1, 69, 56, -113, 125, 0, 70, 59, -115, 121, 0, 71, 52, -115, 131, 0, 72, 51, -106, 134, 0, 73, 56, -104,
			126, 0, 74, 60, -117, 124, 0, 69, 126, -113, 55, 1, 70, 122, -115, 58, 1, 71, 132, -115, 51, 1, 72, 135,
			-106, 50, 1, 73, 127, -104, 55, 1, 74, 125, -117, 59, 1}
	};

	/**
	 * Per-frame data for effect type 32; columns 3 and 5 are negated into its draw offset.
	 */
	static short[][] spinMotion = {
		{0, 0, 1, 21, 17, 0, -10}, {0, 0, 1, 21, 17, 0, -10},
		{1, 0, 1, 23, 26, 0, -45}, {1, 0, 1, 23, 26, 0, -45},
		{2, 0, 1, 23, 26, 0, -74}, {2, 0, 1, 23, 26, 0, -74},
		{3, 0, 1, 24, 25, 0, -108}, {3, 0, 1, 24, 25, 0, -108},
		{4, 0, 1, 24, 25, 0, -143}, {4, 0, 1, 24, 25, 0, -143},
		{11, 0, 1, 24, 25, 0, -112}, {11, 0, 1, 24, 25, 0, -112},
		{5, 0, 1, 23, 26, 0, -120}, {5, 0, 1, 23, 26, 0, -120}
	};

	/**
	 * One counter shared by every type 56 and 57 effect: each draw raises it, and the draw that
	 * brings it to 25 removes the effect being drawn and starts the count over.
	 */
	private static int effectCounter = 0;

	/**
	 * Fighter slot whose x anchors the type 3 projectiles; state 2 sets it when a kind 0 fighter
	 * uses its up skill.
	 */
	private static byte lastHitter = 0;

	/**
	 * Offsets for effect types 12, 13 and 43, chosen by fx[7] % 8 / 2, so each row lasts two
	 * frames.
	 */
	private static byte[][] loopOffsets = {
		{0, 0}, {0, 0}, {0, 2}, {16, 18}
	};

	/**
	 * Party effects, tested against enemies. State 19 replaces it with a new Vector, so no other
	 * code should keep the old reference.
	 */
	static Vector effects = new Vector();

	/**
	 * Enemy effects, tested against fighters; also replaced with a new Vector in state 19.
	 */
	static Vector enemyEffects = new Vector();

	/**
	 * Per-frame offsets of effect type 46, same layout as type21Offsets.
	 */
	private static short[][] type46Offsets = {
		{0, 0, 0, 0}, {0, 0, 0, 0}, {4, -1, -3, 1}, {4, -1, -3, 1}, {8, 4, -3, 1}, {8, 4, -3, 1},
		{6, 23, -5, 1}, {6, 23, -5, 1}, {-105, 134, -5, 1}, {-105, 134, -5, 1}, {-105, 134, -5, 1},
		{-105, 134, -5, 1}, {-163, 175, -3, 1}, {-163, 175, -3, 1}, {-79, 108, 15, -19}, {-79, 108, 15, -19},
		{-79, 108, 15, -19}, {-79, 108, 15, -19}, {-31, 43, 53, -55}, {-31, 43, 53, -55}, {0, 29, -5, 1},
		{0, 29, -5, 1}, {5, -3, -4, 1}, {5, -3, -4, 1}, {5, -3, -4, 1}, {5, -3, -4, 1}, {5, -3, -2, 1},
		{5, -3, -2, 1}
	};

	/**
	 * Per-frame offsets of effect type 47; unlike type 46, its column 3 is subtracted from y.
	 */
	private static short[][] type47Offsets = {
		{0, 0, 0, 0}, {0, 0, 0, 0}, {6, -3, -3, 1}, {6, -3, -3, 1}, {10, 2, -3, 1}, {10, 2, -3, 1},
		{-38, 67, -5, 1}, {-38, 67, -5, 1}, {-89, 101, -3, 1}, {-89, 101, -3, 1}, {-95, 97, -4, 1},
		{-95, 97, -4, 1}, {-91, 93, 3, 1}, {-91, 93, 3, 1}, {-100, 102, 0, 1}, {-100, 102, 0, 1},
		{-100, 102, 0, 1}, {-100, 102, 0, 1}, {-100, 102, 0, 1}, {-100, 102, 0, 1}, {-83, 95, -2, 0},
		{-83, 95, -2, 0}, {-46, 75, -5, 1}, {-46, 75, -5, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}
	};

	static byte flameStep = 0;

	static byte[][] flameOffsets = {
		{0, -3, -4, 0}, {0, -3, -4, 0}, {-4, -8, 5, 4}, {-4, -8, 5, 4}, {-5, -8, 11, 0},
		{-5, -8, 11, 0}, {1, -2, -1, -9}, {1, -2, -1, -9}, {-3, -1, 1, -10}, {-3, -1, 1, -10}, {-8, -8, 7, -10},
		{-8, -8, 7, -10}, {-1, -3, 3, -11}, {-1, -3, 3, -11}, {0, -3, 7, -11}, {0, -3, 7, -11}, {-4, -8, 9, 0},
		{-4, -8, 9, 0}, {-5, -8, 11, 0}, {-5, -8, 11, 0}, {1, -2, 0, -10}, {1, -2, 0, -10}, {-3, -1, 0, -9},
		{-3, -1, 0, -9}, {-9, -7, 2, -5}, {-9, -7, 2, -5}, {-1, -3, -6, -2}, {-1, -3, -6, -2}
	};

	/**
	 * Effect types 33 and 34 index anzhuFrames, and type 34 also indexes anzhuMotion. Both must
	 * hold data before those effects are drawn.
	 */
	static short[][] anzhuFrames = null;

	static byte[][] stunOffsets = {
		{-1, -1, -4, 0}, {-1, -1, -4, 0}, {0, 9, 8, 0}, {0, 9, 8, 0}, {-2, 3, 56, 0}, {-2, 3, 56, 0},
		{-8, 3, 67, 0}, {-8, 3, 67, 0}, {-15, -8, 66, -53}, {-15, -8, 66, -53}, {-18, -19, 65, -69},
		{-18, -19, 65, -69}
	};

	static short[][] anzhuMotion = null;

	/**
	 * State 16 sequence: victoryTimer counts four frames per phase and victoryPhase runs to 30, so
	 * the whole sequence lasts 120 frames.
	 */
	private int victoryPhase = 0;
	private int victoryTimer = 4;
	/**
	 * Cleared when the state 16 sequence ends.
	 */
	private static boolean victoryFlag = false;

	/**
	 * core and instance are static, so the newest scene wins for every static method.
	 */
	public BattleScene(GameCanvas2 core) {
		BattleScene.core = core;
		hud = GameCanvas.instance;
		instance = this;
	}

	public static void setCallback(ScriptRunner runner, String arg) {
		scriptRunner = runner;
		callbackArg = arg;
	}

	/**
	 * Acts once per setCallback, because the runner is cleared right after seeking.
	 */
	public static void fireCallback() {
		if (scriptRunner != null) {
			scriptRunner.seekTo(callbackArg);
			scriptRunner = null;
			callbackArg = null;
		}
	}

	/**
	 * Drops both sides and the item; tick, render and handleKey index fighters, so initBattle must
	 * run before they are called again.
	 */
	public static void clearFighters() {
		fighters = null;
		enemies = null;
		selectedItem = null;
	}

	/**
	 * Builds both sides for a new battle. partyTypes holds one hero type per slot and is copied into
	 * heroTypes. enemyTypes holds one enemy type per enemy, and the value 4 is loaded as a hero
	 * type. Combo, cooldown and effect counters are reset.
	 */
	public final void initBattle(byte[] partyTypes, byte[] enemyTypes) {
		// heroTypes keeps its own copy, so later changes to the caller's array do not affect the
		// state 5 lookup.
		heroTypes = new byte[partyTypes.length];
		for (int i = 0; i < partyTypes.length; i++) {
			heroTypes[i] = partyTypes[i];
		}
		hitCounter = 0;
		cameraTarget = 0;
		bossBattle = false;
		comboHistoryIndex = 0;
		effectCounter = 0;
		comboCount = 0;
		comboTimer = 0;
		targetMode = false;
		GameMIDlet.frameDelay = 60;
		// Fresh arrays, so no regeneration delay or combo record carries over from the previous
		// battle.
		regenDelays = new byte[]{10, 10, 10, 10, 10};
		comboHistory = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		fighters = new Fighter[partyTypes.length];
		for (int i = 0; i < partyTypes.length; i++) {
			// Each fighter loads its hero type, stores its slot in queuePos, faces 1 and copies
			// its AI flags from the hud.aiSettings row for that type.
			fighters[i] = new Fighter(core);
			fighters[i].loadCharacter(partyTypes[i]);
			fighters[i].queuePos = (byte) i;
			fighters[i].facing = 1;
			for (int j = 0; j < fighters[i].aiFlags.length; j++) {
				fighters[i].aiFlags[j] = hud.aiSettings[partyTypes[i]][j];
			}
		}
		enemies = new Fighter[enemyTypes.length];
		for (int i = 0; i < enemyTypes.length; i++) {
			enemies[i] = new Fighter(core);
			if (enemyTypes[i] == 4) {
				enemies[i].loadCharacter(enemyTypes[i]);
			} else {
				enemies[i].loadFighter(enemyTypes[i]);
			}
			// The width is reset to 600 for every enemy and set to 310 when that enemy is kind 26.
			mapWidth = 600;
			if (enemies[i].kind == 26) {
				bossBattle = true;
				mapWidth = 310;
			}
			enemies[i].facing = 3;
		}
		for (int i = 0; i < fighters.length; i++) {
			// Default spots are 40 px apart from x 40, so slot 2 starts at 120, all on groundY.
			fighters[i].posX = 40 + i * 40;
			fighters[i].posY = groundY;
		}
		for (int i = 0; i < fighters.length; i++) {
			if (unitOverrides[i][0] != -1) {
				fighters[i].posX = unitOverrides[i][0];
				fighters[i].posY = unitOverrides[i][1];
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].kind == 26) {
				// A kind 26 enemy stands at cameraX + screenWidth + 7 (the three constants sum to
				// 7) and 81 px above ground; others start past the right edge, 40 px apart plus
				// GameAssets.randomInt(0, 10).
				enemies[i].posX = StageMap.cameraX + StageMap.screenWidth - 213 + 120 + 100;
			} else {
				enemies[i].posX = 40 + i * 40 + StageMap.screenWidth + GameAssets.randomInt(0, 10);
			}
			enemies[i].posY = groundY;
			if (enemies[i].kind == 26) {
				enemies[i].posY -= 81;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			// Enemy overrides come from row i + 3 and never move a kind 26 enemy.
			if (enemies[i].kind != 26 && unitOverrides[i + 3][0] != -1) {
				enemies[i].posX = unitOverrides[i + 3][0];
				enemies[i].posY = unitOverrides[i + 3][1];
			}
		}
		for (int i = 0; i < fighters.length; i++) {
			fighters[i].forceCritical = false;
			// Party units start in action 0 at frame 0; enemies start in action 0, except kind 26
			// in action 23.
			fighters[i].isEnemy = false;
			fighters[i].setAction((byte) 0);
			fighters[i].frame = 0;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].forceCritical = false;
			enemies[i].isEnemy = true;
			if (enemies[i].kind != 26) {
				enemies[i].setAction((byte) 0);
			} else {
				enemies[i].setAction((byte) 23);
			}
		}
		for (int i = 0; i < fighters.length; i++) {
			fighters[i].forceCritical = false;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].forceCritical = false;
		}
		// GameCanvas2.inBattle is raised only after both sides exist.
		GameCanvas2.inBattle = true;
	}

	/**
	 * Returns the controlled fighter from action 12 or 14, the actions the side and down keys
	 * start, to action 0; it acts only in state 1 after SceneLoader.ready.
	 */
	public static void resetFighterAction() {
		switch (state) {
		case 1:
			if (!SceneLoader.ready) {
				return;
			}
			switch (fighters[GameCanvas2.playerIndex].action) {
			case 12:
			case 14:
				fighters[GameCanvas2.playerIndex].setAction((byte) 0);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Charges the fighter's mana for an action and then starts it. The cost is
	 * actionCosts[fighterIdx][factorIdx] percent of attackCostRate for factor 0, or of
	 * skillCostRate for every other factor. For example, a factor of 25 on a base of 40 costs 10.
	 * The row is the fighter's slot, not its hero type. While freeActionTimer is nonzero, nothing
	 * is charged.
	 */
	private static boolean trySpendAction(int fighterIdx, int factorIdx, byte act) {
		// Returns true when the action did not start (refused, or mana reached 0) and false when
		// it did; state 3 applies its buff only on false.
		boolean insufficient = false;
		byte cost;
		// Column 0 is used by the plain attack key, columns 1 to 4 by skill actions 8 to 11 and
		// column 5 by action 15; the byte cast truncates the percentage.
		switch (factorIdx) {
		case 0:
			cost = (byte) (actionCosts[fighterIdx][factorIdx] * fighters[fighterIdx].attackCostRate / 100);
			break;
		default:
			cost = (byte) (actionCosts[fighterIdx][factorIdx] * fighters[fighterIdx].skillCostRate / 100);
			break;
		}

		if (fighters[fighterIdx].freeActionTimer == 0) {
			// Mana must stay strictly above zero after paying. Otherwise the action is refused,
			// guarding and busy are cleared, and true is returned without setting any action.
			if (fighters[fighterIdx].mana - cost <= 0) {
				// The refusal clears guarding and busy, which the skill keys may have set just
				// before calling.
				GameCanvas.showDialog(new String[]{"行动力不够!"});
				fighters[fighterIdx].guarding = false;
				busy = false;
				return true;
			}
			// Given the check above, paying leaves mana at 1 or more.
			fighters[fighterIdx].mana -= cost;
			if (fighters[fighterIdx].mana == 0) {
				insufficient = true;
			}
		}

		// While freeActionTimer runs, insufficient stays false and the action starts without
		// charge.
		if (!insufficient) {
			switch (act) {
			case 8:
			case 9:
			case 10:
			case 11:
				// 释放技能：清空冷却并提示技能名
				fighters[fighterIdx].skillCooldowns[act - 8] = 0;
				// A skill also posts its name banner through addMessage, using act - 8 as the
				// skill index.
				addMessage((byte) (act - 8), fighters[fighterIdx].kind);
				break;
			default:
				break;
			}
			fighters[fighterIdx].setAction(act);
		} else {
			// Instead of the action, the fighter gets a 30-tick flash and silence, and busy is
			// released; tick lifts the silence once mana refills.
			fighters[fighterIdx].flashTimer = 30;
			fighters[fighterIdx].silenced = true;
			fighters[fighterIdx].guarding = false;
			busy = false;
		}
		return insufficient;
	}

	/**
	 * Routes one key code by state. Digit codes follow ASCII ('0' is 48, '5' is 53, '*' is 42),
	 * and each negative code shares a branch with the keypad digit at the same position, such as
	 * -3 with 52. break keys leaves the outer switch, and some states then fall into the code that
	 * ends the state.
	 */
	public final void handleKey(int key) {
		// A stunned controlled fighter ignores every key, menu keys included.
		if (fighters[GameCanvas2.playerIndex].stunTimer > 0) {
			return;
		}

		// With the whole party down no key is handled; tick and the result screen take over from
		// here.
		boolean allDown = true;
		for (int i = 0; i < fighters.length; i++) {
			if (fighters[i].health > 0) {
				allDown = false;
				break;
			}
		}
		if (allDown) {
			return;
		}

		// While a script prompt waits (keyPrompt not -1) only the matching key passes; key 48 also
		// needs ScriptRunner.waitFrames at 10, and the prompt clears only when waitFrames is 0.
		if (GameCanvas2.keyPrompt != -1) {
			if (!GameCanvas2.matchesKey(key)) {
				return;
			}
			if (key == 48 && ScriptRunner.waitFrames != 10) {
				return;
			}
			if (ScriptRunner.waitFrames == 0) {
				GameCanvas2.keyPrompt = -1;
			}
		}

		// Battle keys wait for SceneLoader.ready.
		if (!SceneLoader.ready) {
			return;
		}

		keys:
		switch (state) {
		// Free control: -6 opens the menu, fire attacks, the side keys set facing and start action
		// 12, up and down start actions 15 and 14, '*' switches fighter and '0' opens the skill
		// ring.
		case 1:
			switch (key) {
			case -6:
				if (busy) {
					return;
				}
				stateChanged = false;
				menuVisible = true;
				setState((byte) 6);
				break keys;
			case -5:
			case 53:
				if (fighters[GameCanvas2.playerIndex].silenced) {
					return;
				}
				// An attack needs at least 2 mana. From action 0 it clears the bonus charge and
				// pays column 0 for action 13; pressing again during action 13 sets continuing so
				// the attack chains.
				if (fighters[GameCanvas2.playerIndex].mana >= 2 && fighters[GameCanvas2.playerIndex].health >= 0) {
					fighters[GameCanvas2.playerIndex].continuing = false;
					switch (fighters[GameCanvas2.playerIndex].action) {
					case 0:
						Fighter.bonusReady = false;
						Fighter.bonusCharge = 0;
						trySpendAction(GameCanvas2.playerIndex, 0, (byte) 13);
						break keys;
					case 13:
						fighters[GameCanvas2.playerIndex].continuing = true;
						return;
					default:
						return;
					}
				}
				return;
			case -4:
			case 54:
				// The side keys need some mana and act only from action 0, so a press during
				// another action is swallowed.
				if (fighters[GameCanvas2.playerIndex].mana != 0 && fighters[GameCanvas2.playerIndex].health >= 0) {
					switch (fighters[GameCanvas2.playerIndex].action) {
					case 0:
						fighters[GameCanvas2.playerIndex].facing = 1;
						fighters[GameCanvas2.playerIndex].setAction((byte) 12);
						break;
					default:
						break;
					}
					break keys;
				}
				return;
			case -3:
			case 52:
				if (fighters[GameCanvas2.playerIndex].mana != 0 && fighters[GameCanvas2.playerIndex].health >= 0) {
					switch (fighters[GameCanvas2.playerIndex].action) {
					case 0:
						fighters[GameCanvas2.playerIndex].facing = 3;
						fighters[GameCanvas2.playerIndex].setAction((byte) 12);
						break;
					default:
						break;
					}
					break keys;
				}
				return;
			case -2:
			case 56:
				if (fighters[GameCanvas2.playerIndex].silenced) {
					return;
				}
				// Actions 14 and 15 exist only for hero types whose animationTable row has an
				// entry at that index. Action 15 also pays actionCosts column 5.
				if (fighters[GameCanvas2.playerIndex].action == 0 && fighters[GameCanvas2.playerIndex].health > 0
					&& GameTables.animationTable[fighters[GameCanvas2.playerIndex].kind][14] != null) {
					Fighter.bonusReady = false;
					Fighter.bonusCharge = 0;
					fighters[GameCanvas2.playerIndex].setAction((byte) 14);
					break keys;
				}
				break;
			case -1:
			case 50:
				if (fighters[GameCanvas2.playerIndex].silenced) {
					return;
				}
				if (fighters[GameCanvas2.playerIndex].action == 0 && fighters[GameCanvas2.playerIndex].health > 0
					&& GameTables.animationTable[fighters[GameCanvas2.playerIndex].kind][15] != null) {
					Fighter.bonusReady = false;
					Fighter.bonusCharge = 0;
					trySpendAction(GameCanvas2.playerIndex, 5, (byte) 15);
					break keys;
				}
				break;
			// '*' saves the current slot and opens fighter switching (state 5) if anyone is alive;
			// busy blocks it.
			case 42: {
				if (busy) {
					return;
				}
				boolean anyAlive = false;
				for (int i = 0; i < fighters.length; i++) {
					if (fighters[i].health > 0) {
						anyAlive = true;
					}
				}
				if (anyAlive) {
					Fighter.bonusReady = false;
					Fighter.bonusCharge = 0;
					targetMode = true;
					savedIndex = GameCanvas2.playerIndex;
					setState((byte) 5);
					break keys;
				}
				break;
			}
			case 48:
				// '0' opens the skill ring (state 2) unless the fighter is silenced,
				// Fighter.shieldActive is set, it is already guarding or dead; the bonus charge is
				// cleared.
				if (!fighters[GameCanvas2.playerIndex].silenced && !Fighter.shieldActive) {
					if (!fighters[GameCanvas2.playerIndex].guarding && fighters[GameCanvas2.playerIndex].health > 0) {
						Fighter.bonusReady = false;
						Fighter.bonusCharge = 0;
						setState((byte) 2);
						break keys;
					}
					return;
				}
				return;
			// These digits are consumed with no effect.
			case 49:
			case 51:
			case 57:
				break keys;
			default:
				break;
			}
			return;

		// Skill ring: left fires skill 0 as action 8, up skill 1 as 9, right skill 2 as 10 and
		// down skill 3 as 11, paying columns 1 to 4. A started skill, -7 or '0' fall through to
		// setState(1) below; refusals and cooldown messages return and keep the ring open.
		case 2:
			switch (key) {
			case -7:
			case 48:
				break;
			case -4:
			case 54:
				// With no living enemy the ring closes without using anything.
				if (allEnemiesDown()) {
					setState((byte) 1);
					return;
				}
				// The right skill needs skillLevel 1 and the down skill level 2, matching which
				// icons drawSkillIcons shows.
				if (fighters[GameCanvas2.playerIndex].skillLevel < 1) {
					GameCanvas.showDialog(new String[]{"此技能未开启!"});
					return;
				}
				// Ready means skillCooldowns has climbed back to skillMaxCooldowns, since
				// trySpendAction zeroes it on use; a guarding fighter cannot start another skill.
				if (!fighters[GameCanvas2.playerIndex].guarding
					&& fighters[GameCanvas2.playerIndex].skillCooldowns[2] >= fighters[GameCanvas2.playerIndex].skillMaxCooldowns[2]) {
					fighters[GameCanvas2.playerIndex].frame = 0;
					fighters[GameCanvas2.playerIndex].frameTimer = 4;
					// For this skill kinds 0, 3 and 4 also hold busy and guarding. As in the other
					// directions, these are set before paying, so a refusal inside trySpendAction
					// releases them again.
					if (fighters[GameCanvas2.playerIndex].kind == 4 || fighters[GameCanvas2.playerIndex].kind == 0
						|| fighters[GameCanvas2.playerIndex].kind == 3) {
						busy = true;
						fighters[GameCanvas2.playerIndex].guarding = true;
					}
					trySpendAction(GameCanvas2.playerIndex, 3, (byte) 10);
					break;
				}
				if (fighters[GameCanvas2.playerIndex].skillCooldowns[2] < fighters[GameCanvas2.playerIndex].skillMaxCooldowns[2]) {
					GameCanvas.showDialog(new String[]{"技能还没有冷却!"});
				}
				return;
			case -3:
			case 52:
				if (allEnemiesDown()) {
					setState((byte) 1);
					return;
				}
				if (!fighters[GameCanvas2.playerIndex].guarding
					&& fighters[GameCanvas2.playerIndex].skillCooldowns[0] >= fighters[GameCanvas2.playerIndex].skillMaxCooldowns[0]) {
					fighters[GameCanvas2.playerIndex].frame = 0;
					fighters[GameCanvas2.playerIndex].frameTimer = 4;
					if (fighters[GameCanvas2.playerIndex].kind == 4) {
						busy = true;
					}
					fighters[GameCanvas2.playerIndex].guarding = true;
					trySpendAction(GameCanvas2.playerIndex, 1, (byte) 8);
					break;
				}
				if (fighters[GameCanvas2.playerIndex].skillCooldowns[0] < fighters[GameCanvas2.playerIndex].skillMaxCooldowns[0]) {
					GameCanvas.showDialog(new String[]{"技能还没有冷却!"});
				}
				return;
			case -2:
			case 56:
				if (allEnemiesDown()) {
					setState((byte) 1);
					return;
				}
				if (fighters[GameCanvas2.playerIndex].skillLevel < 2) {
					GameCanvas.showDialog(new String[]{"此技能未开启!"});
					return;
				}
				if (!fighters[GameCanvas2.playerIndex].guarding
					&& fighters[GameCanvas2.playerIndex].skillCooldowns[3] >= fighters[GameCanvas2.playerIndex].skillMaxCooldowns[3]) {
					fighters[GameCanvas2.playerIndex].frame = 0;
					fighters[GameCanvas2.playerIndex].frameTimer = 4;
					busy = true;
					if (fighters[GameCanvas2.playerIndex].kind != 2) {
						fighters[GameCanvas2.playerIndex].guarding = true;
					}
					trySpendAction(GameCanvas2.playerIndex, 4, (byte) 11);
					break;
				}
				if (fighters[GameCanvas2.playerIndex].skillCooldowns[3] < fighters[GameCanvas2.playerIndex].skillMaxCooldowns[3]) {
					GameCanvas.showDialog(new String[]{"技能还没有冷却!"});
				}
				return;
			case -1:
			case 50:
				if (allEnemiesDown()) {
					setState((byte) 1);
					return;
				}
				if (!fighters[GameCanvas2.playerIndex].guarding
					&& fighters[GameCanvas2.playerIndex].skillCooldowns[1] >= fighters[GameCanvas2.playerIndex].skillMaxCooldowns[1]) {
					fighters[GameCanvas2.playerIndex].frame = 0;
					fighters[GameCanvas2.playerIndex].frameTimer = 4;
					// Up skill: kind 2 gets a 40-tick skill loop and kind 0 becomes the anchor of
					// type 3 projectiles, while kind 3 defers paying to state 3, where a party
					// member is picked for the buff.
					if (fighters[GameCanvas2.playerIndex].kind == 2) {
						fighters[GameCanvas2.playerIndex].skillLoopTimer = 40;
					}
					if (fighters[GameCanvas2.playerIndex].kind == 0) {
						lastHitter = GameCanvas2.playerIndex;
					}
					if (fighters[GameCanvas2.playerIndex].kind != 3 && fighters[GameCanvas2.playerIndex].kind != 4) {
						fighters[GameCanvas2.playerIndex].guarding = true;
					}
					if (fighters[GameCanvas2.playerIndex].kind == 3) {
						targetMode = true;
						setState((byte) 3);
						break keys;
					}
					trySpendAction(GameCanvas2.playerIndex, 2, (byte) 9);
					break;
				}
				if (fighters[GameCanvas2.playerIndex].skillCooldowns[1] < fighters[GameCanvas2.playerIndex].skillMaxCooldowns[1]) {
					GameCanvas.showDialog(new String[]{"技能还没有冷却!"});
				}
				return;
			default:
				return;
			}
			// Reached after a started skill or one of the close keys.
			setState((byte) 1);
			return;

		// Buff target selection for kind 3's up skill: -7 cancels without paying, and a confirm
		// key pays column 2 for action 9.
		case 3:
			switch (key) {
			case -7:
				targetMode = false;
				setState((byte) 1);
				break;
			case -6:
			case -5:
			case 53:
				// 为选中的队友施加攻防加成
				if (!trySpendAction(GameCanvas2.playerIndex, 2, (byte) 9)) {
					// The buff sets buffTimer to 100 and raises damage and power by 5 percent
					// after saving the originals, truncating: damage 40 becomes 42, damage 10
					// stays 10.
					fighters[buffTarget].buffTimer = 100;
					fighters[buffTarget].buffPercent[0] = 5;
					fighters[buffTarget].buffPercent[1] = 5;
					fighters[buffTarget].savedDamage = fighters[buffTarget].damage;
					fighters[buffTarget].damage = (short) (fighters[buffTarget].damage
						* (100 + fighters[buffTarget].buffPercent[0]) / 100);
					fighters[buffTarget].savedPower = fighters[buffTarget].power;
					fighters[buffTarget].power = (short) (fighters[buffTarget].power
						* (100 + fighters[buffTarget].buffPercent[1]) / 100);
				}
				targetMode = false;
				setState((byte) 1);
				// centerX goes back to 75, the value render uses in state 1 for facing 1.
				StageMap.centerX = 75;
				stateChanged = true;
				break keys;
			case 55:
				// Moves buffTarget to the nearest living fighter on that side. Pushing i past the
				// end stops the search at the first match. If no one is alive on that side, the
				// index stays.
				for (int i = buffTarget - 1; i > -1; i--) {
					if (fighters[i].health > 0) {
						buffTarget = (byte) i;
						i = -1;
					}
				}
				break keys;
			case 57:
				for (int i = buffTarget + 1; i < fighters.length; i++) {
					if (fighters[i].health > 0) {
						buffTarget = (byte) i;
						i = fighters.length - 1;
					}
				}
				break keys;
			default:
				break;
			}
			return;

		// Fighter switching: keys 55 and 57 move playerIndex directly, so render's camera follows
		// the candidate; -7 restores savedIndex.
		case 5:
			switch (key) {
			case -7:
				GameCanvas2.playerIndex = savedIndex;
				targetMode = false;
				setState((byte) 1);
				break;
			case -6:
			case -5:
			case 53: {
				// A dead candidate is refused and the state stays open.
				if (fighters[GameCanvas2.playerIndex].health <= 0) {
					GameCanvas.showDialog(new String[]{"该角色已阵亡!"});
					return;
				}
				// The previous fighter stops guarding, and the new one is unsilenced before play
				// resumes.
				fighters[savedIndex].guarding = false;
				int slotIdx = 0;
				// Finds which of the first three party slots holds the chosen hero type (heroTypes
				// keeps the battle's hero types by slot) and swaps it into slot 0. If none
				// matches, slot 0 is swapped with itself.
				for (int i = 0; i < 3; i++) {
					if (GameCanvas.party[i] == heroTypes[GameCanvas2.playerIndex]) {
						slotIdx = i;
					}
				}
				// The swap keeps GameCanvas's party order with the newly controlled hero first.
				GameCanvas.instance.swapPartySlots(0, slotIdx);
				savedIndex = GameCanvas2.playerIndex;
				fighters[savedIndex].silenced = false;
				targetMode = false;
				cursorRow = 0;
				setState((byte) 1);
				break keys;
			}
			case 55:
				// Wraps: with three fighters, 55 moves 0 to 2 and 57 moves 2 to 0.
				GameCanvas2.playerIndex = (byte) (GameCanvas2.playerIndex == 0 ? fighters.length - 1 : GameCanvas2.playerIndex - 1);
				if (--cursorRow < 0) {
					cursorRow = (byte) (fighters.length - 1);
				}
				if (!targetMode) {
					targetMode = true;
					break keys;
				}
				break;
			case 57:
				GameCanvas2.playerIndex = (byte) (GameCanvas2.playerIndex < fighters.length - 1 ? GameCanvas2.playerIndex + 1 : 0);
				if (++cursorRow >= fighters.length) {
					cursorRow = 0;
				}
				targetMode = true;
				break keys;
			default:
				break;
			}
			return;

		// Battle menu over the five entries of menuNames; a confirm launches an entry through
		// GameCanvas without leaving state 6.
		case 6:
			switch (key) {
			case -7:
				stateChanged = true;
				setState((byte) 1);
				break;
			case -6:
			case -5:
			case 53:
				// subPhase selects one of the five entries, in menuNames order. drawBattleMenu
				// places entry 0 in the centre, 1 above, 2 left, 3 below and 4 right.
				switch (subPhase) {
				case 0:
					// Entry 0 is refused while PayMenu.smsCounts[5] is nonzero; otherwise PayMenu
					// item 4 is selected.
					if (PayMenu.smsCounts[5] != 0) {
						GameCanvas.showDialog(new String[]{"此功能没开启!"});
						break;
					}
					GameCanvas.payMenu.selectItem(4);
					break;
				case 1:
					// Entry 1 opens GameCanvas mode 33 for the controlled fighter.
					GameCanvas.setMode((byte) 33);
					GameCanvas.mode = 2;
					GameCanvas.panelSlide = 211;
					GameCanvas.busy = true;
					GameCanvas.currentIndex = GameCanvas2.playerIndex;
					break;
				case 2:
					GameCanvas.attributesFocused = true;
					GameCanvas.instance.editLevel = 1;
					GameCanvas.setMode((byte) 48);
					break;
				case 3: {
					// Entry 3 filters GameCanvas entries 0 to 8 and opens mode 38 with its list
					// cursor at the top.
					byte[] indices = new byte[9];
					for (int i = 0; i < 9; i++) {
						indices[i] = (byte) i;
					}
					GameCanvas.instance.filterMatches(indices);
					GameCanvas.visibleRow = 0;
					GameCanvas.scrollTop = 0;
					GameCanvas.instance.offsetX = -65;
					GameCanvas.instance.offsetY = 0;
					GameCanvas.instance.selectedEntry = 0;
					GameCanvas.setMode((byte) 38);
					GameCanvas.cursor = 0;
					break;
				}
				case 4:
					// Entry 4 sets this class's mode to 1, rebuilds the item lists and opens
					// GameCanvas mode 31.
					GameCanvas.frameCounter = 1;
					mode = 1;
					hud.rebuildLists();
					hud.buildMenuItems();
					GameCanvas.setMode((byte) 31);
					GameCanvas.frameCounter = 1;
					break;
				default:
					break;
				}
				menuVisible = true;
				break keys;

			case -4:
			case 54:
				// The keys move over a cross with wrap: right from centre, top or bottom goes to
				// the right entry, from left to centre, and from right wraps to left; the other
				// three directions work the same way on their axis.
				switch (subPhase) {
				case 0:
				case 1:
				case 3:
					subPhase = 4;
					break;
				case 2:
					subPhase = 0;
					break;
				case 4:
					subPhase = 2;
					break;
				default:
					break;
				}
				break;

			case -3:
			case 52:
				switch (subPhase) {
				case 0:
				case 1:
				case 3:
					subPhase = 2;
					break;
				case 2:
					subPhase = 4;
					break;
				case 4:
					subPhase = 0;
					break;
				default:
					break;
				}
				break;

			case -2:
			case 56:
				switch (subPhase) {
				case 0:
				case 2:
				case 4:
					subPhase = 3;
					break;
				case 1:
					subPhase = 0;
					break;
				case 3:
					subPhase = 1;
					break;
				default:
					break;
				}
				break;

			case -1:
			case 50:
				switch (subPhase) {
				case 0:
				case 2:
				case 4:
					subPhase = 1;
					break;
				case 1:
					subPhase = 3;
					break;
				case 3:
					subPhase = 0;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;

		// Grid cursor over GameCanvas2.maxSlots cells with hud.columns per row; a move that would
		// leave the grid keeps the cursor, so with 4 columns cursor 5 goes up to 1 but cursor 2
		// stays.
		case 7:
			switch (key) {
			case -4:
			case 54:
				GameCanvas.cursor = (byte) (GameCanvas.cursor + 1 < GameCanvas2.maxSlots ? GameCanvas.cursor + 1 : GameCanvas.cursor);
				break keys;
			case -3:
			case 52:
				GameCanvas.cursor = (byte) (GameCanvas.cursor - 1 >= 0 ? GameCanvas.cursor - 1 : GameCanvas.cursor);
				break;
			case -2:
			case 56:
				GameCanvas.cursor = (byte) (GameCanvas.cursor + hud.columns < GameCanvas2.maxSlots ? GameCanvas.cursor + hud.columns : GameCanvas.cursor);
				break keys;
			case -1:
			case 50:
				GameCanvas.cursor = (byte) (GameCanvas.cursor - hud.columns >= 0 ? GameCanvas.cursor - hud.columns : GameCanvas.cursor);
				break keys;
			default:
				break;
			}
			return;

		case 11:
			// On the result screen, a key only advances once the current log panel has been shown
			// for at least 3 steps. Advancing moves updateResultScreen to its next pass.
			if (stepCounter >= 3) {
				subPhase++;
				stepCounter = 0;
				menuScroll = 0;
				return;
			}
			break;

		// Shop list: a confirm on an entry whose first value is nonzero opens the quantity dialog
		// (state 13) with one unit; -11 and -7 do nothing here.
		case 12:
			switch (key) {
			case -11:
			case -7:
				break keys;
			case -6:
			case -5:
			case 53:
				if (hud.itemShopEntries[GameCanvas.cursor][0] != 0) {
					hud.buyCount = 1;
					setState((byte) 13);
				}
				break;
			case -4:
			case 54:
				GameCanvas.cursor = (byte) (GameCanvas.cursor + 1 < GameCanvas2.maxSlots ? GameCanvas.cursor + 1 : GameCanvas.cursor);
				break keys;
			case -3:
			case 52:
				GameCanvas.cursor = (byte) (GameCanvas.cursor - 1 >= 0 ? GameCanvas.cursor - 1 : GameCanvas.cursor);
				break keys;
			case -2:
			case 56:
				GameCanvas.cursor = (byte) (GameCanvas.cursor + hud.columns < GameCanvas2.maxSlots ? GameCanvas.cursor + hud.columns : GameCanvas.cursor);
				break keys;
			case -1:
			case 50:
				GameCanvas.cursor = (byte) (GameCanvas.cursor - hud.columns >= 0 ? GameCanvas.cursor - hud.columns : GameCanvas.cursor);
				break keys;
			default:
				break;
			}
			return;

		case 13:
			switch (key) {
			// Cancel returns to the shop list.
			case -7:
				setState((byte) 12);
				break;
			case -6:
			case -5:
			case 53:
				switch (hud.yesNoChoice) {
				case 0:
					GameCanvas.active = true;
					break;
				case 1:
					setState((byte) 12);
					break keys;
				default:
					break;
				}
				return;
			case -4:
			case -3:
			case 52:
			case 54:
				// hud.yesNoChoice toggles between 0 and 1. In the confirm branch, 0 sets
				// GameCanvas.active and 1 goes back to the list.
				hud.yesNoChoice = (byte) (hud.yesNoChoice == 0 ? 1 : 0);
				return;
			case -2:
			case 56:
				// buyCount cycles through 1..9 in both directions.
				hud.buyCount = (byte) (hud.buyCount == 1 ? 9 : hud.buyCount - 1);
				return;
			case -1:
			case 50:
				hud.buyCount = (byte) (hud.buyCount == 9 ? 1 : hud.buyCount + 1);
				return;
			default:
				break;
			}
			break;

		// Item target selection: -7 restores savedIndex, and a confirm checks the target and
		// starts the state 9 timeline.
		case 21:
			switch (key) {
			case -7:
				targetMode = false;
				stateChanged = true;
				GameCanvas2.playerIndex = savedIndex;
				setState((byte) 1);
				break;
			case -6:
			case -5:
			case 53:
				// 确认选择：检查目标状态后使用
				if (fighters[itemTarget].health == 0) {
					// Only health of exactly 0 counts as dead here.
					GameCanvas.showDialog(new String[]{"该角色已阵亡!"});
					return;
				}
				// A pure heal (percentage heal without boost turns) on a full-health fighter is
				// refused, and the state stays open.
				if (selectedItem.healPercent > 0 && selectedItem.boostTurns == 0
					&& fighters[itemTarget].health == fighters[itemTarget].maxHealth) {
					GameCanvas.showDialog(new String[]{"该角色血满，无须用药"});
					break keys;
				}
				// core.consumeItem is called with GameCanvas.cursor before the item's effect plays
				// out in state 9.
				targetMode = false;
				itemTargets = new byte[]{itemTarget};
				core.consumeItem(GameCanvas.cursor, 1, GameCanvas.screenMode, true);
				setState((byte) 9);
				break keys;
			case 55:
				// Same search as in state 3: setting i to 0 ends the loop after this pass, and a
				// miss leaves itemTarget as it was but still sets targetMode.
				for (int i = itemTarget - 1; i > -1; i--) {
					if (fighters[i].health > 0) {
						itemTarget = (byte) i;
						i = 0;
						targetMode = true;
					}
				}
				if (!targetMode) {
					targetMode = true;
					break keys;
				}
				break;
			case 57:
				targetMode = false;
				for (int i = itemTarget + 1; i < fighters.length; i++) {
					if (fighters[i].health > 0) {
						itemTarget = (byte) i;
						i = fighters.length - 1;
						targetMode = true;
					}
				}
				if (!targetMode) {
					targetMode = true;
					break keys;
				}
				break;
			default:
				break;
			}
			return;

		default:
			break;
		}
	}

	/**
	 * One battle tick: bonus charge, combo timer and screen shake, a forced switch away from a
	 * dead controlled fighter, mana regeneration, unit updates unless a menu state freezes them,
	 * and the timed parts of states 0, 1, 9 and 18.
	 */
	public final void tick() {
		// This is checked before the increment below, so the mode change happens on the tick after
		// bonusCharge reaches 50, and it ends that tick.
		if (Fighter.bonusCharge == 50) {
			Fighter.bonusReady = false;
			Fighter.bonusCharge = 0;
			GameCanvas.setMode((byte) 14);
			return;
		}
		// The charge grows only while Fighter.bonusReady is set and the game has not ended, and it
		// is clamped at 50.
		if (Fighter.bonusReady && !GameCanvas2.gameEnded && ++Fighter.bonusCharge >= 50) {
			Fighter.bonusCharge = 50;
		}
		if (comboTimer > 0) {
			comboTimer--;
		}
		GameCanvas2.updateShake();
		// 当前角色阵亡：切换到其他存活角色
		if (!GameCanvas2.scriptedBattle && state == 1
			&& fighters[GameCanvas2.playerIndex].health == 0
			&& fighters[GameCanvas2.playerIndex].frame == GameTables.animationTable[fighters[GameCanvas2.playerIndex].kind][4].length - 1) {
			// Reached when the controlled fighter has health 0 and its animationTable row 4 is on
			// its last frame; scripted battles skip this. If anyone is alive, state 5 opens with
			// savedIndex set, and living fighters not in a skill go back to action 0.
			boolean allDown = true;
			for (int i = 0; i < fighters.length; i++) {
				if (fighters[i].health > 0) {
					allDown = false;
					// Setting i to the last index ends the loop after this pass.
					i = fighters.length - 1;
				}
			}
			if (!allDown) {
				savedIndex = GameCanvas2.playerIndex;
				setState((byte) 5);
				for (int i = 0; i < fighters.length; i++) {
					if (fighters[i].health > 0 && fighters[i].action != 8 && fighters[i].action != 9
						&& fighters[i].action != 10 && fighters[i].action != 11) {
						fighters[i].setAction((byte) 0);
					}
				}
				targetMode = true;
				return;
			}
		}
		// 行动力恢复
		for (int i = 0; i < fighters.length; i++) {
			// Regeneration pauses in states 6, 2, 21 and 5. It also pauses while a skill (action 8
			// to 11) or flashTimer is running. regenDelays starts at 10, so regeneration begins 10
			// ticks into the battle.
			if (state != 6 && state != 2 && state != 21 && state != 5) {
				if (fighters[i].action != 8 && fighters[i].action != 9 && fighters[i].action != 10
					&& fighters[i].action != 11 && regenDelays[i] == 0 && fighters[i].flashTimer == 0
					&& fighters[i].mana < fighters[i].maxMana) {
					// This reads as (even regenTick and not silenced) or silenced or regenBoost ==
					// 1. A normal fighter gains 1 mana every other tick; a silenced or boosted one
					// gains 1 every tick. Reaching maxMana clamps mana and lifts silence.
					if (fighters[i].regenTick % 2 == 0 && !fighters[i].silenced || fighters[i].silenced
						|| fighters[i].regenBoost == 1) {
						fighters[i].mana++;
						regenDelays[i] = 1;
						if (fighters[i].mana >= fighters[i].maxMana) {
							fighters[i].mana = fighters[i].maxMana;
							fighters[i].regenTick = 0;
							fighters[i].silenced = false;
						}
					}
					// regenTick counts every tick in which the fighter may regenerate, so its even
					// test alternates.
					fighters[i].regenTick++;
				}
				if (regenDelays[i] > 0) {
					regenDelays[i]--;
				}
			}
		}
		// 角色 tick
		for (int i = 0; i < fighters.length; i++) {
			// Fighters freeze in states 21, 6, 2 and 5; while busy, only the controlled fighter
			// moves.
			if (state != 21 && state != 6 && state != 2 && state != 5
				&& (i == GameCanvas2.playerIndex || i != GameCanvas2.playerIndex && !busy)) {
				fighters[i].update();
			}
		}
		// 怪物 tick
		if (!busy) {
			// Enemies also freeze in state 3; during the opening pan (state 14) each is forced
			// back to action 0 after its update.
			for (int i = 0; i < enemies.length; i++) {
				if (state != 6 && state != 2 && state != 3 && state != 5 && state != 21) {
					enemies[i].update();
					if (state == 14) {
						enemies[i].setAction((byte) 0);
					}
				}
			}
		} else {
			for (int i = 0; i < enemies.length; i++) {
				// && binds tighter than ||, so while busy an enemy updates in action 2 or 4 in any
				// state, and in action 18 only outside state 5.
				if (state != 5 && enemies[i].action == 18 || enemies[i].action == 2 || enemies[i].action == 4) {
					enemies[i].update();
				}
			}
		}
		switch (state) {
		case 0:
			// The intro lasts 10 ticks. It then goes to the camera pan (state 14), or straight to
			// state 1 when GameCanvas2.scriptedBattle is set.
			if (++subPhase >= 10) {
				if (!GameCanvas2.scriptedBattle) {
					setState((byte) 14);
					return;
				}
				setState((byte) 1);
				return;
			}
			break;
		case 1:
			// The battle ends when playersFinished or every enemy is down; the overrides are
			// cleared for the next battle.
			if (playersFinished() || allEnemiesDown()) {
				unitOverrides = new short[][]{
					{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
					{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
					{-1, -1}, {-1, -1}, {-1, -1}
				};
				if (playersFinished()) {
					// On defeat the controlled hero type moves to party[0] and takes the old front
					// type's place, so party {2, 0, 1} with kind 1 controlled becomes {1, 0, 2};
					// then state 11 shows the defeat screen.
					byte oldVal = GameCanvas2.party[0];
					for (int i = 0; i < GameCanvas2.party.length; i++) {
						if (GameCanvas2.party[i] == fighters[GameCanvas2.playerIndex].kind) {
							GameCanvas2.party[i] = oldVal;
						}
					}
					GameCanvas2.party[0] = fighters[GameCanvas2.playerIndex].kind;
					ScriptRunner.syncTeam();
					GameCanvas2.playerIndex = 0;
					setState((byte) 11);
				} else {
					// On victory, state 18 waits 15 ticks before the fade.
					setState((byte) 18);
				}
			}
			// stepCounter is held at 0 throughout state 1, so states 9 and 11 start their
			// timelines from 0.
			stepCounter = 0;
			return;
		case 9: {
			// 使用道具
			if (stepCounter == 0) {
				// Item timeline by stepCounter: at 0 the target's itemEffectTimer is set to 12, at 5 stat
				// items apply once, and from 5 to 15 their text shows each tick. At 9 healing
				// applies, at 13 boost turns are granted, and at 16 play returns to state 1.
				for (int i = 0; i < itemTargets.length; i++) {
					fighters[itemTargets[i]].itemEffectTimer = 12;
				}
			}
			for (int i = 0; i < itemTargets.length; i++) {
				if (stepCounter == 9 && (selectedItem.healPercent != 0 || selectedItem.healValue > 0)) {
					// Percentage heals are rounded down, so maxHealth 300 at 30% heals 90. A
					// positive width replaces the percentage, and the result is capped at
					// maxHealth.
					short healAmt = (short) (fighters[itemTargets[i]].maxHealth * selectedItem.healPercent / 100);
					if (selectedItem.healValue > 0) {
						healAmt = selectedItem.healValue;
					}
					int healX = fighters[itemTargets[i]].posX;
					int healY = fighters[itemTargets[i]].posY - fighters[itemTargets[i]].hitboxHeight / 2;
					if (healAmt != 0) {
						// The heal appears as a kind 1 floating number at half the target's hitbox
						// height; a zero heal adds no number.
						floatingEffects.addElement(new int[]{healAmt, 1, healX, healY, 0});
					}
					// Health is raised first and capped after, so a fighter at 250 of 300 healed
					// by 90 ends at 300.
					fighters[itemTargets[i]].health += healAmt;
					fighters[itemTargets[i]].health = Math.min(fighters[itemTargets[i]].health, fighters[itemTargets[i]].maxHealth);
				}
				if (stepCounter >= 5) {
					if (stepCounter == 5) {
						// Stat items are matched by exact name and change itemBonuses once, at
						// step 5, each change followed by recalculateStats.
						if (selectedItem.name.equals("培元丹")) {
							fighters[itemTargets[i]].itemBonuses[0] += 2;
							fighters[itemTargets[i]].recalculateStats();
						}
						if (selectedItem.name.equals("试炼果")) {
							fighters[itemTargets[i]].itemBonuses[1]++;
							fighters[itemTargets[i]].recalculateStats();
						}
						if (selectedItem.name.equals("凝心丸")) {
							fighters[itemTargets[i]].itemBonuses[2] += 10;
							fighters[itemTargets[i]].recalculateStats();
						}
						if (selectedItem.name.equals("归元散")) {
							fighters[itemTargets[i]].itemBonuses[3]++;
							fighters[itemTargets[i]].recalculateStats();
						}
						if (selectedItem.name.equals("背水秘药")) {
							fighters[itemTargets[i]].itemBonuses[4] += 10;
							fighters[itemTargets[i]].itemBonuses[3] -= 2;
							fighters[itemTargets[i]].recalculateStats();
						}
					}
					// The matching text is queued above the target on every tick from step 5 to
					// 15.
					if (selectedItem.name.equals("培元丹")) {
						GameAssets.addTextEntryAround((byte) 4, "特攻+2", fighters[itemTargets[i]].posX - 19,
							fighters[itemTargets[i]].posY - fighters[itemTargets[i]].hitboxHeight - 30, 20, 15721683, 3038870, 1000);
					}
					if (selectedItem.name.equals("试炼果")) {
						GameAssets.addTextEntryAround((byte) 4, "速度+25%", fighters[itemTargets[i]].posX - 28,
							fighters[itemTargets[i]].posY - fighters[itemTargets[i]].hitboxHeight - 30, 20, 15721683, 3038870, 1000);
					}
					if (selectedItem.name.equals("凝心丸")) {
						GameAssets.addTextEntryAround((byte) 4, "体力+10", fighters[itemTargets[i]].posX - 19,
							fighters[itemTargets[i]].posY - fighters[itemTargets[i]].hitboxHeight - 30, 20, 15721683, 3038870, 1000);
					}
					if (selectedItem.name.equals("归元散")) {
						GameAssets.addTextEntryAround((byte) 4, "防御+1", fighters[itemTargets[i]].posX - 19,
							fighters[itemTargets[i]].posY - fighters[itemTargets[i]].hitboxHeight - 30, 20, 15721683, 3038870, 1000);
					}
					if (selectedItem.name.equals("背水秘药")) {
						GameAssets.addTextEntryAround((byte) 4, "攻击+10,防御-2", fighters[itemTargets[i]].posX - 39,
							fighters[itemTargets[i]].posY - fighters[itemTargets[i]].hitboxHeight - 30, 20, 15721683, 3038870, 1000);
					}
				}
				if (stepCounter == 13 && selectedItem.boostTurns > 0) {
					// Each boost turn gives 10 ticks of freeActionTimer, during which
					// trySpendAction charges no mana. Mana is also refilled to maxMana.
					fighters[itemTargets[i]].freeActionTimer = selectedItem.boostTurns * 10;
					fighters[itemTargets[i]].mana = fighters[itemTargets[i]].maxMana;
				}
			}
			// After step 15 control returns to state 1 and targetMode is cleared.
			if (++stepCounter >= 16) {
				setState((byte) 1);
				targetMode = false;
				stateChanged = true;
			}
			break;
		}
		case 18:
			// A scripted battle stays in state 18 here; otherwise the fade (state 19) starts after
			// 15 ticks.
			if (GameCanvas2.scriptedBattle) {
				return;
			}
			if (++subPhase >= 15) {
				setState((byte) 19);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True for an empty party; unlike playersFinished it ignores animation frames.
	 */
	static boolean allFightersDown() {
		for (int i = 0; i < fighters.length; i++) {
			if (fighters[i].health > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called by render on each frame of state 11. Defeat shows a banner for 20 frames and leaves;
	 * victory walks subPhase through bands: below 50 pays and levels up, 50 to 99 rolls loot, 100
	 * to 149 shows the combo rank, and 150 writes the results back.
	 */
	private void updateResultScreen() {
		menuVisible = false;

		if (playersFinished()) {
			GameCanvas.drawBanner("战斗失败！");
			// After 20 frames the outcome is stored and both flags cleared; PayMenu item 3 opens
			// when smsCounts[5] is 0, otherwise GameCanvas mode 14.
			if (++subPhase >= 20) {
				subPhase = 0;
				if (allFightersDown()) {
					result = 0;
				} else {
					result = 2;
				}
				GameCanvas2.scriptedBattle = false;
				GameCanvas2.gameEnded = false;
				if (PayMenu.smsCounts[5] == 0) {
					GameCanvas.payMenu.selectItem(3);
					return;
				}
				GameCanvas.setMode((byte) 14);
				return;
			}
		} else {
			// Backdrop panels for the exp and gold row (y 30) and the combo row (y 50), drawn at
			// depths below the numbers at 400.
			GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 1, StageMap.cameraY + 30, GameTables.gyClips[30], 36, (byte) 0, 300);
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 1, StageMap.cameraY + 30, 112, 1, true, 36, 3063509, 299);
			GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 125, StageMap.cameraY + 30, GameTables.gyClips[30], 36, (byte) 0, 300);
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 125, StageMap.cameraY + 30, 112, 1, true, 36, 3063509, 299);
			GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 1, StageMap.cameraY + 50, GameTables.gyClips[30], 36, (byte) 0, 300);
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 1, StageMap.cameraY + 50, 112, 1, true, 36, 3063509, 299);
			GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 125, StageMap.cameraY + 50, GameTables.gyClips[30], 36, (byte) 0, 300);
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 125, StageMap.cameraY + 50, 112, 1, true, 36, 3063509, 299);
			// 结算经验与金钱
			if (subPhase == 0 && SceneLoader.scratch[10] == 1) {
				// Payment runs only when SceneLoader.scratch[10] is 1; otherwise the shown exp and
				// gold are 0.
				goldMultiplier = 1;
				xpMultiplier = 1;
				// This is paid once, because stepCounter is increased in the level-up block of the
				// same frame. Gold is 100 per point of enemy gold. Each living fighter
				// below level 40 and its stored hero gain 1 exp per point of enemy exp,
				// the figure shown on screen: two enemies with exp 3 and 5 give 8.
				if (stepCounter == 0) {
					GameCanvas2.money += sumEnemyGold() * goldMultiplier * 100;
					for (int i = 0; i < fighters.length; i++) {
						if (fighters[i].health > 0 && fighters[i].rank < Fighter.maxLevel) {
							fighters[i].exp += sumEnemyExp() * xpMultiplier;
							GameCanvas2.heroes[fighters[i].kind].exp += sumEnemyExp() * xpMultiplier;
						}
					}
				}
			}
			// 升级
			if (subPhase < 50) {
				// Each pass with stepCounter 0 levels up at most one fighter, the first eligible
				// in slot order. Its line shows until a key in state 11 raises subPhase and resets
				// stepCounter, and the next pass checks again, so a fighter with exp for two
				// levels takes two passes.
				if (stepCounter == 0) {
					logLines = null;
					for (int i = 0; i < fighters.length; i++) {
						// A level-up subtracts nextLevelExp from exp and refills health and
						// mana, on both the battle copy and the stored hero.
						if (fighters[i].health > 0 && fighters[i].exp >= fighters[i].nextLevelExp
							&& fighters[i].rank < Fighter.maxLevel) {
							// Both the battle fighter and the stored hero in GameCanvas2.heroes
							// advance, each by its own nextLevelExp, and rank is capped at
							// Fighter.maxLevel.
							Fighter hero = GameCanvas2.heroes[fighters[i].kind];
							fighters[i].exp -= fighters[i].nextLevelExp;
							hero.exp -= hero.nextLevelExp;
							fighters[i].rank++;
							hero.rank++;
							fighters[i].rank = (byte) Math.min(fighters[i].rank, Fighter.maxLevel);
							hero.rank = (byte) Math.min(hero.rank, Fighter.maxLevel);
							fighters[i].recalculateStats();
							hero.recalculateStats();
							fighters[i].health = fighters[i].maxHealth;
							hero.health = hero.maxHealth;
							fighters[i].mana = fighters[i].maxMana;
							hero.mana = hero.maxMana;
							logLines = new String[]{fighters[i].nameText + "升到" + fighters[i].rank + "级"};
							fighters[i].levelUpTimer = 40;
							break;
						}
					}
					stepCounter++;
				} else if (logLines == null) {
					subPhase = 50;
					stepCounter = 0;
				} else {
					drawLogList();
					stepCounter++;
				}
			}
			// The shown exp is the per-fighter amount and the shown gold is before the factor of
			// 100; the third number is the best recorded combo.
			GameAssets.drawNumber(SceneLoader.scratch[10] == 1 ? sumEnemyExp() * xpMultiplier : 0, 151, 0,
				StageMap.cameraX + 99, StageMap.cameraY + 28, 9, 9, 0, 1, 400);
			GameAssets.drawNumber(SceneLoader.scratch[10] == 1 ? sumEnemyGold() * goldMultiplier : 0, 151, 0,
				StageMap.cameraX + 221, StageMap.cameraY + 28, 9, 9, 0, 1, 400);
			GameAssets.drawNumber(maxComboRecord(), 151, 0, StageMap.cameraX + 89, StageMap.cameraY + 48, 9, 9, 0, 1, 400);
			GameAssets.addImageEntryFromBytes(135, StageMap.cameraX + 1, StageMap.cameraY + 30, GameTables.gyClips[30], 36, (byte) 0, 300);
			GameAssets.addImageRegionEntry(285, StageMap.cameraX + 6, StageMap.cameraY + 29, 27, 0, 27, 13, 36, (byte) 0, 400);
			GameAssets.addImageRegionEntry(285, StageMap.cameraX + 129, StageMap.cameraY + 29, 0, 0, 27, 13, 36, (byte) 0, 400);
			GameAssets.addImageRegionEntry(285, StageMap.cameraX + 6, StageMap.cameraY + 49, 0, 13, 27, 13, 36, (byte) 0, 400);
			GameAssets.addImageRegionEntry(285, StageMap.cameraX + 129, StageMap.cameraY + 49, 27, 13, 27, 13, 36, (byte) 0, 400);
			// Two black rects frame the result area above and below, each placed 7/20 of the
			// screen height from the middle and pulled 15 px inward.
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX,
				StageMap.cameraY + StageMap.screenHeight / 2 + StageMap.screenHeight / 20 * 7 - 15,
				StageMap.screenWidth, StageMap.screenHeight, true, 20, 0, 100);
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX,
				StageMap.cameraY + StageMap.screenHeight / 2 - StageMap.screenHeight / 20 * 7 + 15,
				StageMap.screenWidth, StageMap.screenHeight, true, 36, 0, 100);
			// Loot band: generateLoot drives subPhase to 100; without SceneLoader.scratch[10] at 1
			// the band is skipped.
			if (subPhase >= 50 && subPhase < 100) {
				if (SceneLoader.scratch[10] == 1) {
					generateLoot();
				} else {
					subPhase = 100;
				}
			}
			// 评级
			if (subPhase >= 100) {
				if (subPhase == 100) {
					GameCanvas2.shakeFrames = 5;
				}
				int rank;
				// Rank from the best recorded combo: below 5 is 0, below 10 is 1, below 15 is 2,
				// else 3, so a best of 12 draws zdClips[2].
				if (maxComboRecord() < 5) {
					rank = 0;
				} else if (maxComboRecord() < 10) {
					rank = 1;
				} else if (maxComboRecord() < 15) {
					rank = 2;
				} else {
					rank = 3;
				}
				GameAssets.addImageEntryFromBytes(280, StageMap.cameraX + 185, StageMap.cameraY + 67, GameTables.zdClips[rank], 36, (byte) 0, 500);
				// subPhase climbs one per frame from 100, so the rank shows for 50 frames and
				// shakes the screen on the first.
				subPhase++;
			}
		}
		if (subPhase == 150) {
			stepCounter = 0;
			result = 1;
			// Health, battlesWon and the reward counters go back to the stored heroes by hero
			// type, and result 1 marks the win.
			for (int i = 0; i < fighters.length; i++) {
				GameCanvas2.heroes[fighters[i].kind].health = fighters[i].health;
				GameCanvas2.heroes[fighters[i].kind].battlesWon = fighters[i].battlesWon;
				GameCanvas2.heroes[fighters[i].kind].rewardProgress = fighters[i].rewardProgress;
				GameCanvas2.heroes[fighters[i].kind].rewardGoal = fighters[i].rewardGoal;
			}
			MusicPlayer.playTrack(MusicPlayer.savedTrack, -1);
			// GameCanvas mode 14 is set unless SceneLoader.phase is 2; phase is then set
			// to 1.
			if (SceneLoader.phase != 2) {
				GameCanvas.setMode((byte) 14);
			}
			GameCanvas2.scriptedBattle = false;
			GameCanvas2.gameEnded = false;
			SceneLoader.phase = 1;
		}
	}

	/**
	 * Draws logLines in a 168 px wide panel centred on screen, 20 px per line. In the loot band
	 * only the first lootCount lines are used, since logLines is preallocated with 10 empty
	 * entries.
	 */
	private void drawLogList() {
		if (logLines == null) {
			return;
		}
		int length = logLines.length;
		if (subPhase >= 50 && subPhase < 100) {
			length = lootCount;
		}
		// Panel height is 8 plus 20 per line, so two lines give 48 px.
		int height = 8 + length * 20;
		short left = (short) ((StageMap.screenWidth - 168) / 2);
		short top = (short) ((StageMap.screenHeight - height) / 2);
		// 面板滑入的横向偏移
		int[] slide = {(StageMap.screenWidth - left) / 2, (StageMap.screenWidth - left) / 4, (StageMap.screenWidth - left) / 8, 0};
		// slide moves the panel in from the right over four steps of stepCounter; with screenWidth
		// 240, left is 36 and the offsets are 102, 51, 25 and 0.
		GameCanvas.drawBorderBox(StageMap.cameraX + left + slide[Math.min(stepCounter, 3)], StageMap.cameraY + top, 168, height, 9999);
		for (int i = 0; i < length; i++) {
			GameAssets.addTextEntry((byte) 4, logLines[i], StageMap.cameraX + left + 84 + slide[Math.min(stepCounter, 3)],
				StageMap.cameraY + top + 12 + i * 20, 33, 3038870, 9999);
		}
		// menuScroll is clamped to the last index of slide.
		if (++menuScroll >= slide.length) {
			menuScroll = slide.length - 1;
		}
	}

	/**
	 * Drives the loot band. A pass with stepCounter 0 rolls drops and hero rewards into logLines,
	 * and later frames draw them. A key in state 11 resets stepCounter; the repeat pass adds
	 * nothing because dropGranted and both reward flags are set, so logLines[0] stays empty and
	 * the band ends on the next frame.
	 */
	private void generateLoot() {
		if (stepCounter == 0) {
			logLines = new String[]{"", "", "", "", "", "", "", "", "", ""};
			lootCount = 0;
			// drops holds one slot per enemy, -1 when empty, filled from index 0 in enemy order.
			byte[] drops = new byte[enemies.length];
			for (int i = 0; i < drops.length; i++) {
				drops[i] = -1;
			}
			byte dropCount = 0;
			for (int i = 0; i < enemies.length; i++) {
				// Each enemy not yet looted has a 50% chance to add a drop, chosen from the
				// dropTables row for its level band. Level 27 uses row 2, and level 50 and
				// above uses row 5.
				if (GameAssets.randomInt(0, 100) < 50 && !enemies[i].looted && cycleCount % 2 == 0) {
					enemies[i].looted = true;
					int tier;
					if (enemies[i].rank < 10) {
						tier = 0;
					} else if (enemies[i].rank < 20) {
						tier = 1;
					} else if (enemies[i].rank < 30) {
						tier = 2;
					} else if (enemies[i].rank < 40) {
						tier = 3;
					} else if (enemies[i].rank < 50) {
						tier = 4;
					} else {
						tier = 5;
					}
					// The tier is rank / 10 capped at 5, and the item comes from that tier's row
					// of dropTables, so a rank 45 enemy draws from row 4.
					drops[dropCount] = dropTables[tier][GameAssets.randomInt(0, dropTables[tier].length - 1)];
					dropCount++;
				}
			}
			// Only one random entry of drops is granted per pass, guarded by dropGranted.
			if (!dropGranted && cycleCount % 2 == 0) {
				dropGranted = true;
				byte drop;
				// The grant picks an index over all enemies, not just filled slots, so with three
				// enemies and one drop only index 0 yields the item; a -1 grants nothing.
				if ((drop = drops[GameAssets.randomInt(0, drops.length - 1)]) != -1) {
					logLines[lootCount] = "获得" + GameCanvas2.items[drop].name;
					GameCanvas2.addEntry(new byte[]{1, 1, drop}, GameCanvas2.bagSlots);
					lootCount++;
				}
			}
			// found accumulates across all fighters, so a formation slot counts as missing only
			// when no fighter matched it.
			int found = 0;
			int missingCount = 0;
			byte[] missing = {-1, -1, -1, -1, -1};
			for (int i = 0; i < fighters.length; i++) {
				// found keeps one bit per formation slot whose hero fights here; after the last
				// fighter, every slot without its bit is a formation hero missing from the battle.
				for (int j = 0; j < GameCanvas2.formation.length; j++) {
					if (fighters[i].kind == GameCanvas2.formation[j]) {
						found |= 1 << j;
					}
					// Missing slots are collected only while processing the last fighter, after
					// every fighter has had its chance to set its bit.
					if ((found & 1 << j) == 0 && i == fighters.length - 1) {
						missing[missingCount] = GameCanvas2.formation[j];
						missingCount++;
					}
				}
				Fighter hero = fighters[i];
				// Hero reward progress equals battlesWon, which render() state 19 increments for
				// every survivor of a won battle. A fighter in this battle needs 4; a formation hero
				// not in the battle needs 12.
				hero.rewardProgress = hero.battlesWon;
				GameCanvas2.heroes[hero.kind].rewardProgress = hero.rewardProgress;
				hero.rewardGoal = 4;
				if (hero.rewardProgress >= hero.rewardGoal) {
					hero.rewardProgress = hero.rewardGoal;
				}
				if (hero.rewardProgress == hero.rewardGoal && !partyRewardGiven) {
					fighters[i].rewardProgress = 0;
					fighters[i].battlesWon = 0;
					// The reward item is 37 plus the hero type with 38 and 40 exchanged: type 0
					// gets 37, 1 gets 40, 2 gets 39, 3 gets 38 and 4 gets 41. Reaching the goal
					// resets the fighter's progress and battlesWon.
					logLines[lootCount] = "获得"
						+ GameCanvas2.items[37 + fighters[i].kind == 38 ? 40 : 37 + fighters[i].kind == 40 ? 38 : 37 + fighters[i].kind].name;
					GameCanvas2.addEntry(new byte[]{1, 1, (byte) (37 + fighters[i].kind == 38 ? 40 : 37 + fighters[i].kind == 40 ? 38 : 37 + fighters[i].kind)},
						GameCanvas2.bagSlots);
					lootCount++;
				}
				if (i == fighters.length - 1) {
					// partyRewardGiven and absentRewardGiven make these rewards apply on the first pass only;
					// they are cleared when the loot band ends.
					partyRewardGiven = true;
				}
			}
			if (missingCount > 0) {
				for (int i = 0; i < missingCount; i++) {
					Fighter hero = GameCanvas2.heroes[missing[i]];
					hero.rewardProgress = hero.battlesWon;
					GameCanvas2.heroes[hero.kind].rewardProgress = hero.rewardProgress;
					// Formation heroes outside this battle use their stored copies and a goal of
					// 12, with the same item mapping.
					hero.rewardGoal = 12;
					if (hero.rewardProgress >= hero.rewardGoal) {
						hero.rewardProgress = hero.rewardGoal;
					}
					if (hero.rewardProgress == hero.rewardGoal && !absentRewardGiven) {
						GameCanvas2.heroes[missing[i]].rewardProgress = 0;
						GameCanvas2.heroes[missing[i]].battlesWon = 0;
						logLines[lootCount] = "获得"
							+ GameCanvas2.items[37 + missing[i] == 38 ? 40 : 37 + missing[i] == 40 ? 38 : 37 + missing[i]].name;
						GameCanvas2.addEntry(new byte[]{1, 1, (byte) (37 + missing[i] == 38 ? 40 : 37 + missing[i] == 40 ? 38 : 37 + missing[i])},
							GameCanvas2.bagSlots);
						lootCount++;
					}
					if (i == missingCount - 1) {
						absentRewardGiven = true;
					}
				}
			}
		} else {
			// An empty first line means the last pass found nothing; the band ends, the per-band
			// flags clear and cycleCount advances.
			if (logLines[0].equals("")) {
				subPhase = 100;
				dropGranted = false;
				partyRewardGiven = false;
				absentRewardGiven = false;
				stepCounter = 0;
				cycleCount++;
				return;
			}
			drawLogList();
		}
		// stepCounter also drives drawLogList's slide-in.
		stepCounter++;
	}

	/**
	 * Best combo recorded in comboHistory; a combo still running when the battle ends is not
	 * included.
	 */
	private static int maxComboRecord() {
		int maxVal = 0;
		for (int i = 0; i < comboHistory.length; i++) {
			if (comboHistory[i] > maxVal) {
				maxVal = comboHistory[i];
			}
		}
		return maxVal;
	}

	/**
	 * Returns 2 or 1 depending on which of two talentData rows for the hero type has a zero in
	 * column 3, checking the row for 2 first. Returns -1 when neither does or the type is outside
	 * 0 to 4.
	 */
	static byte unlockedSkillLevel(int heroType) {
		switch (heroType) {
		case 0:
		case 2:
			if (GameTables.talentData[heroType][7][3] == 0) {
				return 2;
			}
			if (GameTables.talentData[heroType][3][3] == 0) {
				return 1;
			}
			break;
		case 1:
		case 4:
			if (GameTables.talentData[heroType][5][3] == 0) {
				return 2;
			}
			if (GameTables.talentData[heroType][2][3] == 0) {
				return 1;
			}
			break;
		case 3:
			if (GameTables.talentData[heroType][6][3] == 0) {
				return 2;
			}
			if (GameTables.talentData[heroType][3][3] == 0) {
				return 1;
			}
			break;
		default:
			break;
		}
		return -1;
	}

	/**
	 * Every state change restarts subPhase and cursorRow, so entering state 6 always starts the
	 * menu on entry 0; stepCounter is left as it is.
	 */
	public final void setState(byte newState) {
		subPhase = 0;
		cursorRow = 0;
		state = newState;
	}

	/**
	 * Draws the camera, background, party HUD, combo counter, hints, minimap and enemy health
	 * bars. While SceneLoader.ready is false the camera follows cameraTarget's unit. Otherwise it
	 * follows the controlled unit, unless a script's camera command locked it at focusX
	 * (GameCanvas2.cameraLocked). cameraOnEnemy switches both to the enemies array.
	 */
	private static void renderBattle() {
		// States 14, 3, 17 and 21 steer the camera from render and states 19, 20 and 11 hold it,
		// so the follow here is skipped for them.
		if (state != 14 && state != 3 && state != 17 && state != 19 && state != 20 && state != 11 && state != 21) {
			if (!SceneLoader.ready) {
				if (!cameraOnEnemy) {
					focusX = (short) (fighters[cameraTarget].drawX + StageMap.tileWidth / 2);
					focusY = (short) (fighters[cameraTarget].drawY - StageMap.tileWidth / 2);
				} else {
					focusX = (short) (enemies[cameraTarget].drawX + StageMap.tileWidth / 2);
					focusY = (short) (enemies[cameraTarget].drawY - StageMap.tileWidth / 2);
				}
			} else if (!GameCanvas2.cameraLocked) {
				if (!cameraOnEnemy) {
					focusX = (short) (fighters[GameCanvas2.playerIndex].drawX + StageMap.tileWidth / 2);
					focusY = (short) (fighters[GameCanvas2.playerIndex].drawY - StageMap.tileWidth / 2);
				} else {
					focusX = (short) (enemies[GameCanvas2.playerIndex].drawX + StageMap.tileWidth / 2);
					focusY = (short) (enemies[GameCanvas2.playerIndex].drawY - StageMap.tileWidth / 2);
				}
			}
			GameCanvas2.viewport.followCamera(focusX, focusY);
		}

		GameCanvas2.drawFade(0, 10);

		// 背景平铺
		short bgId = backgroundIds[StageMap.battleBgId];
		// Background 1 sits 50 px below the camera top and the others 80; startX begins at 0 for
		// background 3 and at half of cameraX otherwise.
		int bgY = StageMap.cameraY + (StageMap.battleBgId == 1 ? 50 : 80);
		int parallax = StageMap.battleBgId == 3 ? 0 : 50;
		// width starts as one image width and is doubled below, because each step holds a normal
		// and a mirrored copy.
		int width = GameAssets.getImage(bgId).getWidth();
		// bgId was just read from backgroundIds, so this always holds. Each tile step is therefore two
		// image widths, with the second copy drawn mirrored at half the step.
		if (backgroundIds[StageMap.battleBgId] == bgId) {
			width = 2 * GameAssets.getImage(bgId).getWidth();
		}
		// Enough tiles to cover the screen plus two.
		int count = StageMap.screenWidth / width + 2;
		int startX;
		// Steps startX by whole tiles until it lies less than one tile left of cameraX: cameraX
		// 300 with tile width 200 starts at 150 and stops there.
		for (startX = StageMap.cameraX * parallax / 100; StageMap.cameraX - startX >= width; startX += width) {
		}
		for (int i = 0; i < count; i++) {
			GameAssets.addImageEntry(bgId, startX + i * width, bgY, 20, (byte) 0, 10);
			if (backgroundIds[StageMap.battleBgId] == bgId) {
				GameAssets.addImageEntry(bgId, startX + i * width + width / 2, bgY, 20, (byte) 1, 10);
			}
		}

		// 队伍头像与血条、行动力条
		if (!Fighter.shieldActive) {
			// Each slot's HUD block is 83 px wide: a portrait from image 159 at column kind * 24,
			// the health and mana bars, then the health number.
			for (int i = 0; i < fighters.length; i++) {
				GameAssets.addImageRegionEntry(159, StageMap.cameraX + 1 + i * 83, StageMap.cameraY + 319,
					fighters[i].kind * 24, 0, 24, 25, 36, (byte) 0, 290);
				// Bar widths scale to 50 px for health and 46 px for mana, so 120 of 200 health
				// draws 30 px. maxHealth and maxMana must be nonzero.
				GameAssets.addImageRegionEntry(280, StageMap.cameraX + 25 + i * 83, StageMap.cameraY + 310,
					2, 14, 50 * fighters[i].health / fighters[i].maxHealth, 7, 36, (byte) 0, 290);
				GameAssets.addImageRegionEntry(280, StageMap.cameraX + 25 + i * 83, StageMap.cameraY + 310,
					2, 22, 50, 7, 36, (byte) 0, 210);
				GameAssets.addImageRegionEntry(280, StageMap.cameraX + 25 + i * 83, StageMap.cameraY + 318,
					2, 6, 46 * fighters[i].mana / fighters[i].maxMana, 7, 36, (byte) 0, 290);
				GameAssets.addImageRegionEntry(280, StageMap.cameraX + 25 + i * 83, StageMap.cameraY + 318,
					6, 22, 46, 7, 36, (byte) 0, 210);
				GameAssets.drawNumber(fighters[i].health, 148, 0, StageMap.cameraX + 62 + i * 83, StageMap.cameraY + 305,
					6, 7, 0, 1, 290);
			}
		}

		GameCanvas2.drawKeyHint(1000);
		GameCanvas2.drawBanner(9000);

		// The combo count shows only from 3 hits on and only in state 1.
		if (comboCount > 2 && state == 1) {
			GameAssets.drawNumber(comboCount, 85, 0, StageMap.cameraX + 197 - 25, StageMap.cameraY + 93, 11, 19, 0, 1, 9100);
			GameAssets.addImageEntry(360, StageMap.cameraX + 212 - 25, StageMap.cameraY + 95, 36, (byte) 0, 9100);
		}

		if (targetMode) {
			GameAssets.addImageEntry(284, StageMap.cameraX, StageMap.cameraY + 30 + 65, 36, (byte) 0, 9000);
			for (int i = 0; i < 21; i++) {
				GameAssets.addImageRegionEntry(284, StageMap.cameraX + 28 + i * 9, StageMap.cameraY + 30 + 65,
					19, 0, 9, 20, 36, (byte) 0, 9000);
			}
			GameAssets.addImageEntry(284, StageMap.cameraX + StageMap.screenWidth - 28, StageMap.cameraY + 30 + 65, 36, (byte) 1, 9100);
			GameAssets.addImageEntryFromBytes(280, StageMap.cameraX + 36, StageMap.cameraY + 28 + 65, GameTables.zdClips[14], 36, (byte) 0, 9102);
			GameAssets.addImageEntryFromBytes(280, StageMap.cameraX + 71, StageMap.cameraY + 28 + 65, GameTables.zdClips[15], 36, (byte) 0, 9102);
			GameAssets.addTextEntry((byte) 4, "按", StageMap.cameraX + 18, StageMap.cameraY + 28 + 65, 36, 0, 9102);
			GameAssets.addTextEntry((byte) 4, "或", StageMap.cameraX + 53, StageMap.cameraY + 28 + 65, 36, 0, 9102);
			// States 3 and 21 share one banner text, and every other state shows the
			// fighter-switch text.
			GameAssets.addTextEntry((byte) 4,
				state == 3 ? "键选择使用对象"
				: state == 21 ? "键选择使用对象"
				: "键切换控制的角色", StageMap.cameraX + 90, StageMap.cameraY + 28 + 65, 36, 0, 9102);
		}

		if (state == 1 && Fighter.bonusReady && !GameCanvas2.gameEnded
			&& (Fighter.bonusCharge == 50 && GameCanvas.tick % 4 / 2 == 0 || Fighter.bonusCharge < 50)) {
			// Once bonusCharge reaches 50 the hint blinks every two ticks, and its underline grows to
			// bonusCharge * 49 / 50 px.
			GameAssets.addImageRegionEntry(280, StageMap.cameraX + (Fighter.bonusPending ? 0 : StageMap.screenWidth - 49),
				StageMap.cameraY + StageMap.screenHeight / 2, GameCanvas.tick % 4 / 2 == 0 ? 0 : 50, 93, 49, 13, 36, (byte) 0, 1000);
			// The charge bar sits at the left edge while Fighter.bonusPending is set and at the
			// right edge otherwise.
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX + (Fighter.bonusPending ? 0 : StageMap.screenWidth - 49),
				StageMap.cameraY + StageMap.screenHeight / 2 + 2, Fighter.bonusCharge * 49 / 50, 2, true, 36, 6291453, 2000);
		}

		// 小地图与敌人血条
		if (state != 19 && state != 20 && state != 11) {
			// Minimap: a 100 px track at y 70. A unit at posX 300 in a 600 px battle gets its
			// outline at x 71, and height above ground is scaled to 40 px per groundY.
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 22, StageMap.cameraY + 70, 100, 2, true, 36, 8615785, 1000);
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 22, StageMap.cameraY + 70, 100, 1, true, 20, 5062965, 1000);
			for (int i = 0; i < fighters.length; i++) {
				// Units in action 2 or 18 blink with attackLock parity, and dead units are left
				// off.
				if (((fighters[i].action == 2 || fighters[i].action == 18) && fighters[i].attackLock % 2 == 0
					|| fighters[i].action != 2 && fighters[i].action != 18) && fighters[i].health > 0) {
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 21 + fighters[i].posX * 100 / mapWidth,
						StageMap.cameraY + 68 + (fighters[i].drawY + fighters[i].offsetY - groundY) * 40 / groundY, 6, 12, true, 36, 16777215,
						i == GameCanvas2.playerIndex ? 2000 : 1000);
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 22 + fighters[i].posX * 100 / mapWidth,
						StageMap.cameraY + 67 + (fighters[i].drawY + fighters[i].offsetY - groundY) * 40 / groundY, 4, 10, true, 36, 7452858,
						i == GameCanvas2.playerIndex ? 2000 : 1000);
					// The controlled fighter gets a second marker 13 px higher and draws at depth
					// 2000.
					if (i == GameCanvas2.playerIndex) {
						GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 21 + fighters[i].posX * 100 / mapWidth,
							StageMap.cameraY + 55 + (fighters[i].drawY + fighters[i].offsetY - groundY) * 40 / groundY, 6, 6, true, 36, 16777215, 2000);
						GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 22 + fighters[i].posX * 100 / mapWidth,
							StageMap.cameraY + 54 + (fighters[i].drawY + fighters[i].offsetY - groundY) * 40 / groundY, 4, 4, true, 36, 7452858, 2000);
					}
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				if (((enemies[i].action == 2 || enemies[i].action == 18) && enemies[i].attackLock % 2 == 0
					|| enemies[i].action != 2 && enemies[i].action != 18) && enemies[i].health > 0) {
					// Enemy markers use drawX plus offsetX; kind 17 is lifted 50 world px and kind
					// 26 is lifted 5 minimap px.
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 21 + (enemies[i].drawX + enemies[i].offsetX) * 100 / mapWidth,
						StageMap.cameraY + 68 + ((enemies[i].kind == 17 ? -50 : 0) + enemies[i].drawY + enemies[i].offsetY - groundY) * 40 / groundY
						+ (enemies[i].kind == 26 ? -5 : 0), 6, 12, true, 36, 16777215, 1000);
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 22 + (enemies[i].drawX + enemies[i].offsetX) * 100 / mapWidth,
						StageMap.cameraY + 67 + ((enemies[i].kind == 17 ? -50 : 0) + enemies[i].drawY + enemies[i].offsetY - groundY) * 40 / groundY
						+ (enemies[i].kind == 26 ? -5 : 0), 4, 10, true, 36, 13598594, 1000);
				}
				if (enemies[i].health > 0) {
					// Enemies whose characterId is in this list get the top bar with their name
					// instead of a bar under them.
					if (enemies[i].characterId != 8 && enemies[i].characterId != 14 && enemies[i].characterId != 31
						&& enemies[i].characterId != 37 && enemies[i].characterId != 56 && enemies[i].characterId != 45
						&& enemies[i].characterId != 60 && enemies[i].characterId != 66 && enemies[i].characterId != 71
						&& enemies[i].characterId != 72) {
						// The under-bar is 30 by 6 at posY + 10, shifted 12 px for kind 31 facing
						// 3 and by +20 or -20 for kind 20 depending on facing; its fill is 29 *
						// health / maxHealth, so 50 of 200 fills 7 px.
						GameAssets.addRectEntry((byte) 1,
							enemies[i].posX - 15 + (enemies[i].facing == 3 && enemies[i].kind == 31 ? 12 : 0)
							+ (enemies[i].kind == 20 ? enemies[i].facing == 3 ? 20 : -20 : 0), enemies[i].posY + 10, 30, 6, false,
							20, 5447932, 500);
						GameAssets.addRectEntry((byte) 1,
							enemies[i].posX - 15 + (enemies[i].facing == 3 && enemies[i].kind == 31 ? 12 : 0)
							+ (enemies[i].kind == 20 ? enemies[i].facing == 3 ? 20 : -20 : 0), enemies[i].posY + 10, 30, 6, true,
							20, 0, 499);
						GameAssets.addRectEntry((byte) 1,
							enemies[i].posX + 1 - 15 + (enemies[i].facing == 3 && enemies[i].kind == 31 ? 12 : 0)
							+ (enemies[i].kind == 20 ? enemies[i].facing == 3 ? 20 : -20 : 0), enemies[i].posY + 11,
							29 * enemies[i].health / enemies[i].maxHealth, 5, true, 20, 15923267, 1000);
					} else {
						// 首领血条
						GameCanvas.drawProgressBar(StageMap.cameraX + 127, StageMap.cameraY + 59, 2, 90, enemies[i].health * 90 / enemies[i].maxHealth);
						// The top bar is 90 px, so 100 of 400 health fills 22 px.
						GameAssets.addTextEntryAround((byte) 4, enemies[i].nameText, 138 + StageMap.cameraX, 60 + StageMap.cameraY, 36, 0, 16776960, 1000);
					}
				}
			}
		}
	}

	/**
	 * Draws the four-icon ring around (rx, ry) in skillOffsets order. Frames always show; the
	 * icons show for skills 0 and 1 at skillLevel 0, skills 0 to 2 at level 1, and all four at any
	 * other level.
	 */
	private static void drawSkillIcons(int rx, int ry) {
		for (int i = 0; i < 4; i++) {
			GameAssets.addRectEntry((byte) 1, rx + skillOffsets[i][0], ry + skillOffsets[i][1], 20, 20, true, 36, 6055507, 28299);
			GameAssets.addImageEntry(136, rx + skillOffsets[i][0] - 8, ry + skillOffsets[i][1] + 9, 36, (byte) 0, 28288);
			if ((fighters[GameCanvas2.playerIndex].skillLevel != 0 || i <= 1)
				&& (fighters[GameCanvas2.playerIndex].skillLevel != 1 || i <= 2)) {
				// A cooling skill shows only part of its 20 px icon: height skillCooldowns * 20 /
				// skillMaxCooldowns, raised by 20 minus that, so 5 of 20 draws 5 px raised 15.
				GameAssets.addImageRegionEntry(228 + fighters[GameCanvas2.playerIndex].kind, rx + skillOffsets[i][0],
					ry + skillOffsets[i][1]
						- (fighters[GameCanvas2.playerIndex].skillCooldowns[i] < fighters[GameCanvas2.playerIndex].skillMaxCooldowns[i]
							? 20 - fighters[GameCanvas2.playerIndex].skillCooldowns[i] * 20 / fighters[GameCanvas2.playerIndex].skillMaxCooldowns[i] : 0),
					i * 20, 0, 20,
					fighters[GameCanvas2.playerIndex].skillCooldowns[i] < fighters[GameCanvas2.playerIndex].skillMaxCooldowns[i]
						? fighters[GameCanvas2.playerIndex].skillCooldowns[i] * 20 / fighters[GameCanvas2.playerIndex].skillMaxCooldowns[i] : 20,
					36, (byte) 0, 29000);
			}
		}
	}

	/**
	 * Opening animation: menuOpenStep advances once per call, and baseFrames plays frames 0 to 3
	 * for two calls each. The five option icons appear after the eighth call. menuNames[subPhase]
	 * needs subPhase in 0 to 4.
	 */
	private void drawBattleMenu() {
		// Each opening frame lasts two calls; from the seventh call on, frame 3 holds.
		byte[] baseFrames = {0, 0, 1, 1, 2, 2, 3, 3};
		byte frameIdx = baseFrames[Math.min(menuOpenStep, baseFrames.length - 1)];
		byte ox = (byte) -menuOpenFrames[frameIdx][3];
		byte oy = (byte) -menuOpenFrames[frameIdx][5];

		// Bottom bar: an end cap from image 284, 21 tiles of 9 px, a mirrored cap on the right,
		// then the selected entry's name centred above it.
		GameAssets.addImageEntry(284, StageMap.cameraX, StageMap.cameraY + 30 + 222, 36, (byte) 0, 9100);
		for (int i = 0; i < 21; i++) {
			GameAssets.addImageRegionEntry(284, StageMap.cameraX + 28 + i * 9, StageMap.cameraY + 30 + 222,
				19, 0, 9, 20, 36, (byte) 0, 9100);
		}
		GameAssets.addImageEntry(284, StageMap.cameraX + StageMap.screenWidth - 28, StageMap.cameraY + 30 + 222, 36, (byte) 1, 9100);
		GameAssets.addTextEntry((byte) 4, "" + menuNames[subPhase],
			StageMap.cameraX + (StageMap.screenWidth >> 1), StageMap.cameraY + 13 + 222, 17, 16777215, 9200);

		menuOpenStep++;
		GameAssets.drawFrameBytes((short) 136, GameTables.meny0Frames, menuClips,
			StageMap.cameraX + (StageMap.screenWidth / 2 - 19) + 15 + ox,
			StageMap.cameraY + (StageMap.screenHeight / 2 - 19) + 15 + oy, frameIdx, true, 9000);
		// Icons: entry 4 right, 2 left, 1 top, 0 centre, 3 bottom; the selected one bobs 1 px
		// every two ticks, except the centre icon.
		if (menuOpenStep >= baseFrames.length) {
			GameAssets.addImageEntry(5, StageMap.cameraX + 147,
				StageMap.cameraY + 166 + (subPhase == 4 ? GameCanvas.tick % 4 / 2 : 0), 36, (byte) 0, 9200);
			GameAssets.addImageEntry(6, StageMap.cameraX + 58,
				StageMap.cameraY + 167 + (subPhase == 2 ? GameCanvas.tick % 4 / 2 : 0), 36, (byte) 0, 9200);
			GameAssets.addImageEntry(7, StageMap.cameraX + 105,
				StageMap.cameraY + 121 + (subPhase == 1 ? GameCanvas.tick % 4 / 2 : 0), 36, (byte) 0, 9200);
			GameAssets.addImageEntry(8, StageMap.cameraX + 105, StageMap.cameraY + 169, 36, (byte) 0, 9200);
			GameAssets.addImageEntry(9, StageMap.cameraX + 105,
				StageMap.cameraY + 216 + (subPhase == 3 ? GameCanvas.tick % 4 / 2 : 0), 36, (byte) 0, 9200);
		}
		// Selector position per entry, matching the icon layout; it blinks 4 ticks on and 4 off
		// and is drawn as a mirrored pair of 20 px halves.
		int selX = 0;
		int selY = 0;
		switch (subPhase) {
		case 0:
			selX = StageMap.cameraX + 100 - 2;
			selY = StageMap.cameraY + 138;
			break;
		case 1:
			selX = StageMap.cameraX + 100 - 2;
			selY = StageMap.cameraY + 90;
			break;
		case 2:
			selX = StageMap.cameraX + 55 - 2;
			selY = StageMap.cameraY + 138;
			break;
		case 3:
			selX = StageMap.cameraX + 100 - 2;
			selY = StageMap.cameraY + 186;
			break;
		case 4:
			selX = StageMap.cameraX + 143 - 2;
			selY = StageMap.cameraY + 138;
			break;
		default:
			break;
		}
		if (GameCanvas.tick % 8 / 4 == 0) {
			GameAssets.addImageRegionEntry(130, selX, selY, 0, 0, 20, 39, 20, (byte) 0, 6000);
			GameAssets.addImageRegionEntry(130, selX + 20, selY, 0, 0, 20, 39, 20, (byte) 1, 6000);
		}
	}

	/**
	 * Draws one frame: skill-name banners, the controlled fighter's marker, floating numbers,
	 * enemies and fighters with selection blinking, the current state's screen, and last
	 * renderBattle. States 14, 16, 19, 20 and 11 also advance here, so they run at render rate.
	 */
	public final void render() {
		// Each used banner slot counts its own frames and frees itself at 50.
		for (int i = 0; i < 3; i++) {
			if (messageIds[i] != -1) {
				GameCanvas.drawBannerAt(messages[i], i);
				messageTimers[i]++;
				if (messageTimers[i] >= 50) {
					messageTimers[i] = 0;
					messageIds[i] = -1;
				}
			}
		}

		// The marker hides during skill actions 8 to 11 and actions 20, 25 and 26, in the overlay
		// states and while Fighter.shieldActive; kind 4's marker shifts 7 px by facing.
		if (!Fighter.shieldActive && state != 3 && state != 17
			&& fighters[GameCanvas2.playerIndex].action != 8
			&& fighters[GameCanvas2.playerIndex].action != 9
			&& fighters[GameCanvas2.playerIndex].action != 10
			&& fighters[GameCanvas2.playerIndex].action != 11
			&& fighters[GameCanvas2.playerIndex].action != 26
			&& fighters[GameCanvas2.playerIndex].action != 25
			&& fighters[GameCanvas2.playerIndex].action != 20
			&& state != 19 && state != 20 && state != 11 && state != 21) {
			GameAssets.addImageRegionEntry(118,
				fighters[GameCanvas2.playerIndex].drawX - 5
					+ (fighters[GameCanvas2.playerIndex].kind == 4 ? fighters[GameCanvas2.playerIndex].facing == 1 ? 7 : -7 : 0),
				fighters[GameCanvas2.playerIndex].drawY + fighters[GameCanvas2.playerIndex].offsetY
					- fighters[GameCanvas2.playerIndex].hitboxHeight,
				9 * (GameCanvas.tick % 4 / 2), 0, 9, 18, 36, (byte) 0, 1000);
		}

		// 飘字
		for (int i = 0; i < floatingEffects.size(); i++) {
			int[] fx = (int[]) floatingEffects.elementAt(i);
			int digitW = 14;
			int digitH = 19;
			int imageId = 0;
			// Kinds 0 and 1 are digit strips of 14 by 19 px, and kind 2 is a single 36 by 18
			// image.
			switch (fx[1]) {
			case 0:
				imageId = 12;
				digitW = 14;
				digitH = 19;
				break;
			case 1:
				imageId = 13;
				digitW = 14;
				digitH = 19;
				break;
			case 2:
				imageId = 119;
				digitW = 36;
				digitH = 18;
				break;
			default:
				break;
			}
			if (fx[1] != 2) {
				// Values are capped at 99999 and centred: 123 is three 14 px digits plus two 1 px
				// gaps, 44 px, so it starts 22 px left of x.
				fx[0] = Math.min(99999, fx[0]);
				byte digitCount = (byte) GameAssets.digitCount(fx[0]);
				GameAssets.drawNumber(fx[0], imageId, 0,
					fx[2] - (digitW * digitCount + (digitCount - 1)) / 2 + floatOffsets[0][fx[4]],
					fx[3] + floatOffsets[1][fx[4]], digitW, digitH, 1, 3, 9931);
			} else {
				GameAssets.addImageEntry(imageId, fx[2] - digitW / 2, fx[3] + floatOffsets[1][fx[4]], 36, (byte) 0, 9931);
			}
			// A floating number lives one frame per floatOffsets column (9 in all) and rises
			// along row 1 by up to 35 px. fx[4] is its current frame.
			if (++fx[4] >= floatOffsets[0].length) {
				floatingEffects.removeElementAt(i);
				i--;
			}
		}

		// In free control the camera anchor follows facing: 75 for facing 1, 165 otherwise.
		if (state == 1) {
			if (fighters[GameCanvas2.playerIndex].facing == 1) {
				StageMap.centerX = 75;
			} else {
				StageMap.centerX = 165;
			}
		}

		if (state != 19 && state != 20 && state != 11) {
			for (int i = 0; i < enemies.length; i++) {
				// In state 17 enemy 0 blinks two ticks on and two off; the rest draw normally.
				if (state == 17) {
					if (i != 0) {
						enemies[i].draw();
						continue;
					}
					if (GameCanvas.tick % 4 / 2 != 0) {
						continue;
					}
				}
				enemies[i].draw();
			}
		}

		// 选择中的角色闪烁
		for (int i = 0; i < fighters.length; i++) {
			// State 5 blinks the candidate at playerIndex and state 3 blinks buffTarget; all other
			// fighters always draw.
			if (state != 3) {
				if (state != 5) {
					fighters[i].draw();
					continue;
				}
				if (i != GameCanvas2.playerIndex) {
					fighters[i].draw();
					continue;
				}
				if (GameCanvas.tick % 4 / 2 != 0) {
					continue;
				}
			} else if (i == buffTarget && GameCanvas.tick % 4 / 2 != 0) {
				continue;
			}
			fighters[i].draw();
		}

		switch (state) {
		case 0:
			GameCanvas.drawBanner("战斗即将开始！");
			break;

		case 2:
			drawSkillIcons(fighters[GameCanvas2.playerIndex].drawX - 8, fighters[GameCanvas2.playerIndex].drawY - 10);
			// The ring closes itself when the controlled fighter enters action 2.
			if (fighters[GameCanvas2.playerIndex].action == 2) {
				setState((byte) 1);
			}
			break;

		// Target states 3, 17 and 21 centre the camera anchor, put the marker over the target and
		// follow it.
		case 3:
			StageMap.centerX = StageMap.screenWidth / 2;
			GameAssets.addImageRegionEntry(118, fighters[buffTarget].drawX - 5,
				fighters[buffTarget].drawY - fighters[buffTarget].hitboxHeight,
				9 * (GameCanvas.tick % 4 / 2), 0, 9, 18, 36, (byte) 0, 1000);
			GameCanvas2.viewport.followCamera(fighters[buffTarget].drawX + StageMap.tileWidth / 2,
				fighters[buffTarget].drawY - StageMap.tileWidth / 2);
			break;

		case 5:
			if (targetMode) {
				GameCanvas2.viewport.followCamera(fighters[GameCanvas2.playerIndex].drawX + StageMap.tileWidth / 2,
					fighters[GameCanvas2.playerIndex].drawY - StageMap.tileWidth / 2);
			}
			break;

		case 6:
			drawBattleMenu();
			break;

		case 7:
			hud.drawDetail(StageMap.cameraX + 32, StageMap.cameraY + 58, null);
			break;

		case 11:
			updateResultScreen();
			break;

		case 12:
			hud.drawShopPanel(StageMap.cameraX, StageMap.cameraY, hud.itemShopEntries, 800);
			break;

		case 13:
			hud.drawShopPanel(StageMap.cameraX, StageMap.cameraY, hud.itemShopEntries, 800);
			hud.buyItem(StageMap.cameraX, StageMap.cameraY, 810);
			break;

		case 14:
			// 开场镜头：先看敌人再看主角
			if (bossBattle) {
				setState((byte) 1);
			} else if (GameCanvas2.scriptedBattle) {
				stateChanged = true;
				setState((byte) 1);
			} else {
				// Pan: at the start all units go to action 0 and the camera points at enemy 0; at
				// subPhase 30 it points at fighter 0, and at 50 play starts in state 1 with
				// centerX 75.
				if (subPhase == 0) {
					GameCanvas2.cameraX = enemies[0].drawX + StageMap.tileWidth / 2;
					GameCanvas2.cameraY = enemies[0].drawY - StageMap.tileWidth / 2;
					StageMap.followingTarget = true;
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].setAction((byte) 0);
					}
					for (int i = 0; i < fighters.length; i++) {
						fighters[i].setAction((byte) 0);
					}
					subPhase = 1;
				}
				if (subPhase == 30) {
					GameCanvas2.cameraX = fighters[0].posX + StageMap.tileWidth / 2;
					GameCanvas2.cameraY = fighters[0].posY - StageMap.tileWidth / 2;
					StageMap.followingTarget = true;
				}
				if (subPhase == 50) {
					stateChanged = true;
					StageMap.centerX = 75;
					setState((byte) 1);
					return;
				}
			}
			GameCanvas2.viewport.followCamera(GameCanvas2.cameraX, GameCanvas2.cameraY);
			subPhase++;
			break;

		// Victory sequence, four frames per phase: phase 3 adds a type 66 effect, phases 4 to 23
		// drop a type 39 effect at a random x and deal 9999 to every enemy, and listed phases
		// flash full-screen rects.
		case 16:
			if (victoryPhase == 3 && victoryTimer == 4) {
				addEffect(effects, 66, StageMap.cameraX, StageMap.cameraY + 140, 0, 0, 0, 0);
			}
			if (victoryPhase == 5 || victoryPhase == 17) {
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY,
					StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 16580551, 9941);
			}
			if (victoryPhase == 7) {
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY,
					StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 8139903, 41);
			}
			if (victoryPhase == 10 || victoryPhase == 23) {
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY,
					StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 16777215, 9941);
			}
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY,
				StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 0, 40);
			if (victoryPhase > 3 && victoryPhase < 24 && victoryTimer == 4) {
				addEffect(effects, 39, StageMap.cameraX + GameAssets.randomInt(0, StageMap.screenWidth - 100),
					groundY + 5, 0, 0, 0, 9999);
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].takeDamage(9999, 0, false, true);
				}
			}
			// Phases 6 and 16 add a mirrored pair of type 40 effects 140 px apart.
			if ((victoryPhase == 6 || victoryPhase == 16) && victoryTimer == 4) {
				addEffect(effects, 40, StageMap.cameraX + 198, StageMap.cameraY + 80, 1, 0, 0, 9999);
				addEffect(effects, 40, StageMap.cameraX - 140 + 198, StageMap.cameraY + 80, -1, 0, 0, 9999);
			}
			if (--victoryTimer <= 0) {
				victoryPhase++;
				victoryTimer = 4;
			}
			// After phase 29 every enemy is set to 0 health and action 4 and play returns to state
			// 1, where tick detects the win.
			if (victoryPhase >= 30) {
				victoryPhase = 0;
				victoryTimer = 4;
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].health = 0;
					enemies[i].setAction((byte) 4);
				}
				victoryFlag = false;
				setState((byte) 1);
				stateChanged = true;
			}
			break;

		case 17:
			StageMap.centerX = StageMap.screenWidth / 2;
			GameAssets.addImageRegionEntry(118, enemies[0].drawX, enemies[0].drawY - enemies[0].hitboxHeight,
				9 * (GameCanvas.tick % 4 / 2), 0, 9, 18, 36, (byte) 0, 1000);
			GameCanvas2.viewport.followCamera(enemies[0].drawX + StageMap.tileWidth / 2, enemies[0].drawY - StageMap.tileWidth / 2);
			break;

		// Closing curtains: for subPhase 1 to 9 two black rects move toward the middle by
		// screenHeight / 20 per frame.
		case 19:
			if (++subPhase < 10) {
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX,
					StageMap.cameraY + StageMap.screenHeight - StageMap.screenHeight / 20 * subPhase,
					StageMap.screenWidth, StageMap.screenHeight, true, 20, 0, 9999);
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY + StageMap.screenHeight / 20 * subPhase,
					StageMap.screenWidth, StageMap.screenHeight, true, 36, 0, 9999);
				break;
			}
			GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY,
				StageMap.screenWidth, StageMap.screenHeight, true, 20, 0, 9999);
			// Then all three effect lists are replaced, the party lines up 50 px apart from
			// cameraX + 60 facing 1, busy is released if anyone lives, and survivors count one
			// more battle won.
			effects = null;
			effects = new Vector();
			enemyEffects = null;
			enemyEffects = new Vector();
			EffectRenderer.effects = null;
			EffectRenderer.effects = new Vector();
			for (int i = 0; i < fighters.length; i++) {
				fighters[i].posX = StageMap.cameraX + 60 + i * 50;
				fighters[i].facing = 1;
				if (fighters[i].health > 0) {
					busy = false;
					// Survivors' battlesWon counters feed the hero reward progress in generateLoot.
					fighters[i].battlesWon++;
					GameCanvas2.heroes[fighters[i].kind].battlesWon++;
					fighters[i].setAction((byte) 0);
				}
			}
			subPhase = 0;
			setState((byte) 20);
			break;

		// Opening: subPhase 0 to 4 stay black, 5 to 11 draw two rects moving apart by screenHeight
		// / 20 per frame, and from 12 the result screen starts; a scripted battle stays here.
		case 20:
			if (subPhase >= 5 && subPhase < 12) {
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX,
					StageMap.cameraY + StageMap.screenHeight / 2 + StageMap.screenHeight / 20 * (subPhase - 5),
					StageMap.screenWidth, StageMap.screenHeight, true, 20, 0, 9999);
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX,
					StageMap.cameraY + StageMap.screenHeight / 2 - StageMap.screenHeight / 20 * (subPhase - 5),
					StageMap.screenWidth, StageMap.screenHeight, true, 36, 0, 9999);
			} else {
				if (subPhase >= 12) {
					if (!GameCanvas2.scriptedBattle) {
						setState((byte) 11);
						// Same party[0] swap as tick's defeat path, before state 11 starts from
						// subPhase 0.
						byte oldVal = GameCanvas2.party[0];
						for (int i = 0; i < GameCanvas2.party.length; i++) {
							if (GameCanvas2.party[i] == fighters[GameCanvas2.playerIndex].kind) {
								GameCanvas2.party[i] = oldVal;
							}
						}
						GameCanvas2.party[0] = fighters[GameCanvas2.playerIndex].kind;
						ScriptRunner.syncTeam();
						GameCanvas2.playerIndex = 0;
						stepCounter = 0;
						subPhase = 0;
					}
					return;
				}
				GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY,
					StageMap.screenWidth, StageMap.screenHeight, true, 20, 0, 9999);
			}
			subPhase++;
			break;

		case 21:
			StageMap.centerX = StageMap.screenWidth / 2;
			GameAssets.addImageRegionEntry(118, fighters[itemTarget].drawX, fighters[itemTarget].drawY - fighters[itemTarget].hitboxHeight,
				9 * (GameCanvas.tick % 4 / 2), 0, 9, 18, 36, (byte) 0, 1000);
			GameCanvas2.viewport.followCamera(fighters[itemTarget].drawX + StageMap.tileWidth / 2,
				fighters[itemTarget].drawY - StageMap.tileWidth / 2);
			break;

		default:
			break;
		}

		renderBattle();
	}

	/**
	 * selectedItem ends up referencing GameCanvas2.items[type] itself; the EntryData made on the
	 * line before is replaced.
	 */
	static void loadItem(byte type) {
		selectedItem = null;
		selectedItem = new EntryData(core);
		selectedItem = GameCanvas2.items[type];
	}

	/**
	 * Writes a shortened skill name from moveNames into one of three message slots, which render()
	 * shows for 50 frames. Names are cut to 2 characters for hero 3 slot 1, 3 for hero 1 slot 1,
	 * and 4 otherwise. substring throws if the name is shorter than that.
	 */
	public static void addMessage(byte skillIndex, int heroType) {
		// messageCount is the next slot. From 2 upward it restarts at 0 when the previous slot is
		// already idle, or when it has reached 3 while that slot still shows; at 0 or 1 it is used
		// as is.
		if (messageCount - 1 > 0 && messageTimers[messageCount - 1] != 0) {
			if (messageCount >= 3) {
				messageCount = 0;
			}
		} else if (messageCount - 1 > 0) {
			messageCount = 0;
		}
		messages[messageCount] = GameCanvas.instance.moveNames[heroType][skillIndex].substring(0,
			heroType == 3 && skillIndex == 1 ? 2 : heroType == 1 && skillIndex == 1 ? 3 : 4);
		messageIds[messageCount] = skillIndex;
		messageCount++;
	}

	/**
	 * Totals are summed in a short, so they wrap past 32767.
	 */
	private static short sumEnemyExp() {
		short total = 0;
		for (int i = 0; i < enemies.length; i++) {
			total += enemies[i].exp;
		}
		return total;
	}

	private static short sumEnemyGold() {
		short total = 0;
		for (int i = 0; i < enemies.length; i++) {
			total += enemies[i].gold;
		}
		return total;
	}

	/**
	 * True only when every fighter has health 0 or below and stands on the last frame of its
	 * current action's animation, so defeat waits for that animation; true for an empty party.
	 */
	static boolean playersFinished() {
		for (int i = 0; i < fighters.length; i++) {
			if (fighters[i].health > 0
				|| fighters[i].health <= 0
				&& fighters[i].frame != GameTables.animationTable[fighters[i].kind][fighters[i].action].length - 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True for an empty enemy list.
	 */
	private static boolean allEnemiesDown() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].health > 0) {
				return false;
			}
		}
		return true;
	}

	public static void addEffect(Vector list, int type, int x, int y, int dx, int dy, int param, int value) {
		// Nothing is added while GameCanvas.screenMode is 19, except in states 16 and 1.
		if (state != 16 && state != 1 && GameCanvas.screenMode == 19) {
			return;
		}
		// cw and ch form the hit box; types not listed keep 0 by 0.
		int cw = 0;
		int ch = 0;
		switch (type) {
		case 1: cw = 41; ch = 20; break;
		case 7: cw = 85; ch = 43; break;
		case 10: cw = 30; ch = 30; break;
		case 11: cw = 49; ch = 37; break;
		case 14: cw = 40; ch = 70; break;
		case 15: cw = 60; ch = 70; break;
		case 20: cw = 83; ch = 40; break;
		case 25: cw = 72; ch = 62; break;
		case 26: cw = 210; ch = 81; break;
		case 27: cw = StageMap.screenWidth; ch = StageMap.screenHeight; break;
		case 30: cw = 192; ch = 122; break;
		case 31: cw = 20; ch = 20; break;
		case 32: cw = 49; ch = 120; break;
		case 34: cw = 127; ch = 162; break;
		case 35: cw = 89; ch = 212; break;
		case 36: cw = 97; ch = 87; break;
		case 38: cw = 437; ch = 200; break;
		case 39: cw = 55; ch = 110; break;
		case 40: cw = 50; ch = 50; break;
		case 42: cw = 32; ch = 32; break;
		case 44: cw = 83; ch = 140; break;
		case 49: cw = 32; ch = 55; break;
		case 56: cw = 74; ch = 71; break;
		case 59: cw = 52; ch = 111; break;
		case 60: cw = 33; ch = 18; break;
		case 61: cw = 33; ch = 18; break;
		case 64: cw = 20; ch = 68; break;
		default: break;
		}
		// Record layout: 0 type, 1 and 2 position, 3 and 4 hit-box size, 5 and 6 step per update,
		// 7 frame counter, 8 param (the damage for enemy effects), 9 value (the damage for party
		// effects), 10 and 11 draw offsets that drawEffects fills.
		list.addElement(new int[]{type, x, y, cw, ch, dx, dy, 0, param, value, 0, 0});
	}

	/**
	 * Moves every effect in list by its step, walking from the end.
	 */
	public static void updateEffects(Vector list) {
		int size = list.size();
		for (int i = size - 1; i >= 0; i--) {
			int[] fx = (int[]) list.elementAt(i);
			// Type 3 moves only while y is below 300, and the listed types are never moved or
			// culled here.
			if (fx[2] < 300 && fx[0] == 3 || fx[0] != 3 && fx[0] != 8 && fx[0] != 17
				&& fx[0] != 19 && fx[0] != 35 && fx[0] != 36 && fx[0] != 45 && fx[0] != 51 && fx[0] != 59
				&& fx[0] != 60 && fx[0] != 61 && fx[0] != 62 && fx[0] != 63 && fx[0] != 65) {
				// Most types add dy, then either land (type 10) or add dx.
				if (fx[0] != 16 && fx[0] != 21 && fx[0] != 22 && fx[0] != 23 && fx[0] != 64) {
					fx[2] += fx[6];
					// Type 10 stops at groundY + 10, adds an EffectRenderer effect 28 px further
					// right when moving right, and is removed.
					if (fx[0] == 10 && fx[2] >= groundY + 10) {
						fx[2] = groundY + 10;
						EffectRenderer.addEffect(fx[1] + (fx[5] > 0 ? 28 : 0), fx[2] - 7, 25, fx[5] > 0 ? 0 : 1, 1000);
						list.removeElementAt(i);
						i--;
					} else {
						fx[1] += fx[5];
					}
				} else if (fx[0] == 21) {
					// Type 21 moves on every sixth frame, and types 16, 22, 23 and 64 move on
					// every update.
					if (fx[7] % 6 == 0) {
						fx[1] += fx[5];
						fx[2] += fx[6];
					}
				} else if (fx[0] != 38 && fx[0] != 41) {
					fx[1] += fx[5];
					fx[2] += fx[6];
					if (fx[0] == 49 && fx[2] >= groundY) {
						fx[2] = groundY;
						addEffect(effects, 50, fx[1], fx[2], 0, 0, 0, fx[9]);
					}
				} else if (fx[7] % 6 == 0) {
					fx[1] += fx[5];
					fx[2] += fx[6];
				}
				// 飞出场景的效果移除
				if (fx[0] != 26 && fx[0] != 38 && fx[0] != 41 && fx[0] != 44 && fx[0] != 43 && fx[0] != 2 && fx[0] != 3
					&& fx[0] != 4 && fx[0] != 56 && (fx[1] <= -50 || fx[1] >= mapWidth || fx[2] < 0)) {
					// Effects with x at -50 or less, x at mapWidth or more, or y below 0 are
					// removed, except the listed types.
					list.removeElementAt(i);
					i--;
				}
			}
		}
	}

	/**
	 * Draws and ages every effect in list, and skips all drawing for the listed GameCanvas.screenMode
	 * values. fx[7] is the frame counter. Most types advance it only when advance is true. Types
	 * 16, 17, 19, 20, 21 and 22 always advance, so they keep running while menus are open.
	 */
	public static void drawEffects(Vector list, int effectIdx) {
		// Each case draws its record, advances fx[7] and then removes or loops it; several cases
		// add follow-up records to effects.
		int size = list.size();
		if (GameCanvas.screenMode == 48 || GameCanvas.screenMode == 31 || GameCanvas.screenMode == 58 || GameCanvas.screenMode == 33
			|| GameCanvas.screenMode == 38 || GameCanvas.screenMode == 39 || GameCanvas.screenMode == 35) {
			return;
		}
		// 菜单、选择等状态下效果动画暂停
		boolean advance = state != 6 && state != 2 && state != 21 && state != 5 && state != 3 && !busy;
		for (int i = size - 1; i >= 0; i--) {
			int[] fx = (int[]) list.elementAt(i);
			switch (fx[0]) {
			// Type 1: frames from effectClips[9] over 20 frames; seq covers the first six and
			// later frames repeat its last entry.
			case 1: {
				byte[] seq = {0, 1, 2, 0, 1, 2};
				boolean right = fx[5] > 0;
				byte frame = seq[Math.min(fx[7], seq.length - 1)];
				GameAssets.addImageEntryFromBytes(57, fx[1], fx[2], GameTables.effectClips[9][frame], 36, right ? (byte) 0 : (byte) 1, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 20) {
					list.removeElementAt(i);
				}
				break;
			}
			case 2: {
				boolean right = fx[5] > 0;
				// Type 2 draws Fighter.globalSkill's weapon at frame fx[8]. When it ends with
				// nonzero dx it launches a type 3 projectile from lastHitter's x, 20 px further
				// per earlier launch, falling 30 per update.
				GameAssets.drawFrameBytes((short) 272, fighters[Fighter.globalSkill].weaponFrames, fighters[Fighter.globalSkill].weaponClips,
					fx[1], fx[2], fx[8], !right, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 20) {
					list.removeElementAt(i);
					if (fx[5] != 0) {
						addEffect(effects, 3, fighters[lastHitter].posX + (right ? hitCounter * 20 : -hitCounter * 20),
							StageMap.cameraY - GameAssets.randomInt(50, 80), fx[5] >= 0 ? 5 : -5, 30, 0, fx[9]);
						hitCounter++;
					}
				}
				break;
			}
			case 3: {
				byte[] seq = {7, 7, 2};
				byte[][] drawOffset = {{-25, 6}, {-25, 6}, {-22, 6}};
				boolean right = fx[5] > 0;
				// Type 3 falls as a weapon image without aging until it reaches groundY, then
				// shows a landed image for two frames and leaves a type 4 at the same x whose
				// param records the facing.
				if (fx[2] < groundY) {
					GameAssets.addImageEntryFromBytes(272, fx[1], fx[2], fighters[Fighter.globalSkill].weaponClips[seq[0]], 36,
						right ? (byte) 0 : (byte) 1, 2000);
					GameAssets.addImageEntry(248, fx[1] + (right ? drawOffset[0][0] : drawOffset[0][1]), fx[2] - 15, 36,
						right ? (byte) 0 : (byte) 1, 1999);
					break;
				}
				GameAssets.addImageRegionEntry(71, fx[1], groundY, 0, 0, 18, 17, 36, right ? (byte) 0 : (byte) 1, 2000);
				GameAssets.addImageEntry(248, fx[1] + (right ? drawOffset[0][0] : drawOffset[0][1]), groundY - 6, 36,
					right ? (byte) 0 : (byte) 1, 1999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 2) {
					list.removeElementAt(i);
					addEffect(effects, 4, fx[1], 300, 0, 0, right ? 0 : 1, 0);
				}
				break;
			}
			case 4: {
				boolean right = fx[8] == 0;
				GameAssets.addImageRegionEntry(71, fx[1], groundY, 0, 0, 18, 17, 36, right ? (byte) 0 : (byte) 1, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 2) {
					list.removeElementAt(i);
					// Ending type 4 clears hitCounter for the next volley.
					hitCounter = 0;
				}
				break;
			}
			// Type 7 holds frame 11 for 20 frames.
			case 7: {
				byte[] seq = {11};
				byte frame = seq[Math.min(fx[7], seq.length - 1)];
				boolean facingRight = fx[5] > 0;
				GameAssets.drawFrameBytes((short) 66, GameTables.fighterFrames[11], GameTables.fighterClips[11], fx[1], fx[2], frame, facingRight, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 20) {
					list.removeElementAt(i);
				}
				break;
			}
			case 8: {
				byte[] seq = {12, 12, 13, 13};
				// Type 8 shifts right-facing frames by xShift and ends after four frames.
				byte[] xShift = {37, 37, 64, 64};
				byte frame = seq[Math.min(fx[7], seq.length - 1)];
				boolean facingRight = fx[5] > 0;
				GameAssets.drawFrameBytes((short) 66, GameTables.fighterFrames[11], GameTables.fighterClips[11],
					fx[1] + (facingRight ? xShift[fx[7]] : 0), fx[2], frame, facingRight, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
				}
				break;
			}
			// Type 10 has no frame counter; updateEffects removes it when it lands.
			case 10: {
				byte[] seq = {0};
				byte frame = seq[Math.min(fx[7], seq.length - 1)];
				boolean flipped = fx[5] < 0;
				GameAssets.drawFrameBytes((short) 41, GameTables.effectFrames[26], GameTables.effectClips[26], fx[1], fx[2], frame, flipped, 2000);
				break;
			}
			// Type 11 loops eight frames; frames 2 and 3 sit 1 and 9 px lower.
			case 11: {
				byte[] seq = {0, 0, 1, 1, 2, 2, 3, 3};
				byte frame = seq[fx[7]];
				boolean flipped = fx[5] < 0;
				GameAssets.drawFrameBytes((short) 38, GameTables.effectFrames[23], GameTables.effectClips[23], fx[1],
					fx[2] + (frame == 2 ? 1 : 0) + (frame == 3 ? 9 : 0), frame, flipped, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 8) {
					fx[7] = 0;
				}
				break;
			}
			case 12: {
				byte[] seq = {5, 5, 6, 6, 7, 7, 8, 8};
				// Type 12 plays with loopOffsets and at frame 10 becomes a type 13 stepping 15 in
				// x (sign by direction) and 15 in y, carrying fx[8] as its value.
				fx[10] = loopOffsets[fx[7] % 8 / 2][0];
				fx[11] = loopOffsets[fx[7] % 8 / 2][1];
				byte frame = seq[fx[7] % 8];
				boolean flipped = fx[5] < 0;
				GameAssets.drawFrameBytes((short) 38, GameTables.effectFrames[23], GameTables.effectClips[23],
					fx[1] - (!flipped ? fx[10] : 0), fx[2] + fx[11], frame, flipped, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 10) {
					addEffect(effects, 13, fx[1] - (!flipped ? fx[10] : 0), fx[2] + fx[11], fx[5] < 0 ? -15 : 15, 15, 0, fx[8]);
					list.removeElementAt(i);
				}
				break;
			}
			case 13: {
				byte[] seq = {10, 10, 11, 11, 12, 12, 13, 13};
				fx[10] = loopOffsets[fx[7] % 8 / 2][0];
				fx[11] = loopOffsets[fx[7] % 8 / 2][1];
				byte frame = seq[fx[7] % 8];
				boolean flipped = fx[5] < 0;
				GameAssets.drawFrameBytes((short) 38, GameTables.effectFrames[23], GameTables.effectClips[23],
					fx[1] - (!flipped ? fx[10] : 0), fx[2] + fx[11], frame, flipped, 2000);
				if (advance) {
					fx[7]++;
				}
				// Type 13 repeats its frames every 8 steps and resets its counter at 20.
				if (fx[7] >= 20) {
					fx[7] = 0;
				}
				break;
			}
			// Types 14 and 15 loop four frames; type 15's frame 3 shifts left by 20 or 40 px.
			case 14: {
				byte[] seq = {4, 4, 5, 5};
				byte frame = seq[fx[7]];
				boolean flipped = fx[5] < 0;
				GameAssets.drawFrameBytes((short) 55, GameTables.effectFrames[7], GameTables.effectClips[7], fx[1], fx[2], frame, flipped, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 4) {
					fx[7] = 0;
				}
				break;
			}
			case 15: {
				byte[] seq = {2, 2, 3, 3};
				byte frame = seq[fx[7]];
				boolean flipped = fx[5] < 0;
				GameAssets.drawFrameBytes((short) 55, GameTables.effectFrames[7], GameTables.effectClips[7],
					fx[1] + (frame == 3 ? flipped ? -20 : -40 : 0), fx[2] + 8, frame, flipped, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 4) {
					fx[7] = 0;
				}
				break;
			}
			case 16: {
				boolean right = fx[5] > 0;
				GameAssets.addImageEntry(121, fx[1], fx[2], 36, right ? (byte) 0 : (byte) 1, 2000);
				fx[7]++;
				// Type 16 always ages; after three frames it becomes a type 17, 61 px further
				// right when dx is not negative.
				if (fx[7] >= 3) {
					addEffect(effects, 17, fx[1] + (fx[5] >= 0 ? 61 : 0), fx[2] - 67, 0, 0, 0, fx[9]);
					list.removeElementAt(i);
				}
				break;
			}
			case 17:
				// Type 17 always ages: ovals for frames 0 to 3, full-screen rects at 4 and 5 and
				// another colour from 6. At 8 it adds types 18, 19 and 20 around fighters[0], with
				// type 18 stepping -8 in y per update.
				if (fx[7] >= 6) {
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16711680, 1000);
				} else if (fx[7] > 3 && fx[7] < 6) {
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16777215, 1000);
				} else {
					GameAssets.addFilledOval((byte) 2, fx[1] - (fx[7] > 1 ? 75 : 17), fx[2] - (fx[7] > 1 ? 75 : 17),
						fx[7] > 1 ? 150 : 35, fx[7] > 1 ? 150 : 35, 0, 360, true, 20, 16777215, 20000);
				}
				fx[7]++;
				if (fx[7] >= 8) {
					addEffect(effects, 18, fighters[0].drawX + (fighters[0].facing == 1 ? -40 : -190),
						fighters[0].drawY + fighters[0].offsetY + 20, 0, -8, 0, fx[9]);
					addEffect(effects, 19, fighters[0].drawX + (fighters[0].facing == 1 ? -40 : -190) + 122,
						fighters[0].drawY + fighters[0].offsetY - 41 + 20, 0, 0, 0, fx[9]);
					addEffect(effects, 20, fighters[0].drawX + (fighters[0].facing == 1 ? -40 : -190) + 45,
						fighters[0].drawY + fighters[0].offsetY + 20, 0, 0, 0, fx[9]);
					list.removeElementAt(i);
				}
				break;
			case 18:
				GameAssets.drawFrameShorts((short) 42, GameCanvas2.animations, GameTables.effectClips[27], fx[1], fx[2], 0, true, 8888);
				// Type 18 has no frame counter and also rises 8 px per draw while screenMode is 7.
				if (GameCanvas.screenMode == 7) {
					fx[2] -= 8;
				}
				break;
			case 19:
				// 逐渐收缩的光环
				GameAssets.addFilledOval((byte) 2, fx[1] - 76 + (fx[7] > 40 ? (152 - 152 / (fx[7] - 40)) / 2 : 0),
					fx[2] + (fx[7] > 40 ? (40 - 40 / (fx[7] - 40)) / 2 : 0),
					fx[7] > 40 ? 152 / (fx[7] - 40) : 152, fx[7] > 40 ? 40 / (fx[7] - 40) : 40, 0, 360,
					true, 20, 16777215, 40);
				// The oval stays 152 by 40 until frame 40, then shrinks to 152 / (frame - 40) by
				// 40 / (frame - 40), so frame 42 gives 76 by 20; it ends at frame 46.
				fx[7]++;
				if (fx[7] >= 46) {
					list.removeElementAt(i);
					i--;
				}
				break;
			// Type 20 always ages and lasts 42 frames.
			case 20: {
				short baseX = (short) (fx[1] + 15);
				short baseY = (short) (fx[2] - 8);
				if (fx[7] == 0) {
					// type20Points is rewritten in place. On frame 0 its entries become absolute
					// points around the base. On every second frame, each point moves to a random
					// spot within 76 by 22 of the base.
					for (int k = 0; k < type20Points.length; k++) {
						type20Points[k][0] = (short) (baseX + type20Points[k][0]);
						type20Points[k][1] = (short) (baseY - type20Points[k][1]);
					}
				}
				for (int k = 0; k < type20Points.length; k++) {
					// Near the end points drop out: point 2 hides at frames 38 and 39, points 1
					// and 2 at 40 and 41.
					if ((fx[7] != 39 && fx[7] != 38 || k != 2)
						&& (fx[7] != 40 && fx[7] != 41 || k != 1 && k != 2)) {
						if (k < 3) {
							GameAssets.drawFrameShorts((short) 48, type20Frames, GameTables.effectClips[32], type20Points[k][0], type20Points[k][1],
								GameAssets.randomInt(0, 2), true, 8888);
						} else {
							GameAssets.drawFrameShorts((short) 48, type20Frames, GameTables.effectClips[32], type20Points[k][0], type20Points[k][1],
								3, true, 8888);
						}
						if (GameCanvas.screenMode != 7) {
							for (int e = 0; e < enemies.length; e++) {
								// Each visible point damages every living enemy that its 83 by 141
								// box touches, on every frame, ignoring attackLock. When screenMode is
								// 7 it deals no damage.
								if (enemies[e].health > 0 && GameAssets.rectsOverlap(type20Points[k][0], type20Points[k][1], 83, 141,
									enemies[e].posX, enemies[e].posY, enemies[e].hitboxWidth, enemies[e].hitboxHeight)) {
									enemies[e].takeDamage(fx[9], 0, false, fx[5] > 0);
								}
							}
						}
					}
				}
				fx[7]++;
				if (fx[7] % 2 == 0) {
					for (int k = 0; k < type20Points.length; k++) {
						type20Points[k][0] = (short) (baseX + GameAssets.randomInt(0, 76));
						type20Points[k][1] = (short) (baseY - GameAssets.randomInt(0, 22));
					}
				}
				if (fx[7] >= 42) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 21: {
				byte[] seq = {32, 32, 33, 33, 32, 32, 21, 21, 34, 34, 35, 35, 35, 35, 35, 35, 33, 33, 33, 33,
						33, 33};
				boolean facingRight = fx[8] > 0;
				// Type 21 plays the kind 4 fighter frames with its per-frame offsets, facing from
				// fx[8] and mirrored at frames 6 and 7; it always ages.
				GameAssets.drawFrameBytes((short) 158, GameTables.fighterFrames[4], GameTables.fighterClips[4],
					fx[1] - type21Offsets[fx[7]][!facingRight ? 0 : 1], fx[2] + type21Offsets[fx[7]][3],
					seq[fx[7]], fx[7] != 6 && fx[7] != 7 ? facingRight : !facingRight, 2000);
				fx[7]++;
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 22: {
				byte[] seq = {32, 32, 33, 33, 33, 33, 33, 33, 35, 35, 35, 35, 35, 35};
				boolean facingRight = fx[8] > 0;
				GameAssets.drawFrameBytes((short) 158, GameTables.fighterFrames[4], GameTables.fighterClips[4],
					fx[1] - type22Offsets[fx[7]][!facingRight ? 0 : 1], fx[2] + type22Offsets[fx[7]][3],
					seq[fx[7]], facingRight, 2000);
				fx[7]++;
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			// Type 23 cycles three frames over 32 steps, nudging frame 0 left 2 px and frame 2
			// right 1 px.
			case 23: {
				byte[] seq = {1, 1, 0, 0, 0, 0, 2, 2, 1, 1, 0, 0, 0, 0, 2, 2, 1, 1, 0, 0, 0, 0, 2, 2, 1, 1,
						0, 0, 0, 0, 2, 2};
				GameAssets.drawFrameShorts((short) 49, type23Frames, GameTables.effectClips[33],
					fx[1] + 18 + (seq[fx[7]] == 0 ? -2 : seq[fx[7]] == 2 ? 1 : 0), fx[2] - 9, seq[fx[7]], true, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 24: {
				byte[] seq = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				boolean facingRight = fx[8] > 0;
				GameAssets.drawFrameBytes((short) 50, GameTables.effectFrames[34], GameTables.effectClips[34],
					fx[1] - type24Offsets[fx[7]][!facingRight ? 0 : 1], fx[2] + type24Offsets[fx[7]][3],
					seq[fx[7]], fx[7] != 6 && fx[7] != 7 ? facingRight : !facingRight, 2000);
				// Type 24 flashes the screen at frames 4 to 7 and, when not facing right, adds an
				// EffectRenderer effect at frame 8.
				if (fx[7] == 4 || fx[7] == 5) {
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight,
						true, 20, 16774555, 2000);
				}
				if (fx[7] == 6 || fx[7] == 7) {
					GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight,
						true, 20, 15400960, 2000);
				}
				if (fx[7] == 8 && !facingRight) {
					EffectRenderer.addEffect(fx[1] - 10 + 112, fx[2] - 18 - 81, 33, 0, 1001);
				}
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 25: {
				byte[] seq = {2, 2, 0, 0};
				GameAssets.drawFrameBytes((short) 289, GameTables.effectFrames[38], GameTables.effectClips[38], fx[1], fx[2], seq[fx[7]], true, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			// Type 26 holds each of its 14 frames for two steps with offsets from type26Offsets.
			case 26: {
				byte[] seq = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
						10, 11, 11, 12, 12, 13, 13};
				byte frame = seq[fx[7]];
				fx[10] = -type26Offsets[frame][3];
				fx[11] = -type26Offsets[frame][5];
				GameAssets.drawFrameShorts((short) 290, Fighter.bossShotFrames, GameTables.effectClips[39],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], false, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 27: {
				byte[] seq = {0, 0, 0, 0, 1, 1, 24, 24, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
						10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20,
						21, 21, 21, 21, 21, 21, 21, 21, 22, 22, 23, 23, 25, 25, 26, 26, 22, 23, 23, 25, 25,
						26, 26};
				// Type 27 draws only for its first 56 frames, and at frame 67 every living fighter
				// takes fx[8].
				if (fx[7] < 56) {
					fx[10] = -GameCanvas2.bossDilieMotion[fx[7]][3];
					fx[11] = -GameCanvas2.bossDilieMotion[fx[7]][5];
					GameAssets.drawFrameShorts((short) 294, GameCanvas2.bossDilieFrames, GameTables.effectClips[43],
						fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], false, 1000);
				}
				if (fx[7] == 67) {
					for (int k = 0; k < fighters.length; k++) {
						if (fighters[k].health > 0) {
							fighters[k].takeDamage(fx[8], 0, false, fx[5] > 0);
						}
					}
				}
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 28: {
				byte[] seq;
				// Type 28 plays twice as fast while screenMode is 19, with the motion row index
				// halved or quartered to match.
				if (GameCanvas.screenMode == 19) {
					seq = new byte[]{6, 6, 7, 7, 8, 8, 9, 9};
				} else {
					seq = new byte[]{6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9};
				}
				fx[10] = (byte) -GameTables.effectMotions[41][0][fx[7] / (GameCanvas.screenMode == 19 ? 2 : 4)][3];
				fx[11] = (byte) -GameTables.effectMotions[41][0][fx[7] / (GameCanvas.screenMode == 19 ? 2 : 4)][5];
				GameAssets.drawFrameShorts((short) 292, StageMap.eft41Frames, GameTables.effectClips[41],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], false, 9999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
				}
				break;
			}
			case 29:
				// Type 29 draws fx[7] + 1 random sprites along the bottom edge, so frame 3 draws
				// 4, and ends after 10 frames.
				for (int k = 0; k < fx[7] + 1; k++) {
					GameAssets.drawFrameShorts((short) 293, type29Frames, GameTables.effectClips[42],
						StageMap.cameraX + GameAssets.randomInt(0, 95), StageMap.cameraY + StageMap.screenHeight,
						GameAssets.randomInt(0, 5), false, 9999);
				}
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 10) {
					list.removeElementAt(i);
					i--;
				}
				break;
			case 30: {
				byte[] seq = {2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
				fx[10] = (byte) -GameTables.effectMotions[45][0][fx[7]][3];
				fx[11] = (byte) -GameTables.effectMotions[45][0][fx[7]][5];
				GameAssets.drawFrameShorts((short) 304, type30Frames, GameTables.effectClips[45],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], false, 9999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			// Types 31, 38, 41 and 49 have no frame counter here.
			case 31:
				GameAssets.addImageEntry(309, fx[1], fx[2], 36, fx[5] < 0 ? (byte) 0 : (byte) 1, 1000);
				break;
			case 32: {
				byte[] seq = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 11, 11, 5, 5};
				fx[10] = (byte) -spinMotion[fx[7]][3];
				fx[11] = (byte) -spinMotion[fx[7]][5];
				GameAssets.drawFrameShorts((short) 292, StageMap.eft41Frames, GameTables.effectClips[41],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], false, 9999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 33: {
				byte[] seq = {15, 15, 17, 17, 19, 19, 21, 21, 21, 21};
				fx[10] = (byte) -GameTables.effectMotions[47][0][fx[7]][3];
				fx[11] = (byte) -GameTables.effectMotions[47][0][fx[7]][5];
				GameAssets.drawFrameShorts((short) 310, anzhuFrames, GameTables.effectClips[47],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], false, 9999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 34: {
				byte[] seq = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 7, 7, 9, 9, 10, 10, 11, 11, 12,
						12, 12, 12, 9, 9, 10, 10, 11, 11, 12, 12, 9, 9, 10, 10, 10, 10, 13, 13, 14, 14, 9,
						9, 9, 9, 13, 13, 10, 10, 11, 11, 4, 4, 2, 2};
				fx[10] = (byte) -anzhuMotion[fx[7]][3];
				fx[11] = (byte) -anzhuMotion[fx[7]][5];
				GameAssets.drawFrameShorts((short) 310, anzhuFrames, GameTables.effectClips[47],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], false, 7000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 35: {
				byte[] seq = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11,
						11, 12, 12};
				// Type 35 picks motion column 4 or 3 by direction; resolveEffectHits shifts its
				// hit box 93 px when facing right.
				fx[10] = -Fighter.eft48Motion[fx[7]][fx[5] > 0 ? 4 : 3];
				fx[11] = -Fighter.eft48Motion[fx[7]][5];
				GameAssets.drawFrameShorts((short) 312, Fighter.eft48Frames, GameTables.effectClips[48],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], fx[5] > 0, 9999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 36: {
				byte[] seq = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 8, 8, 9, 9,
						9, 9, 10, 10, 10, 10, 10, 10, 12, 12, 13, 13, 13, 13};
				// Type 36 draws an animated layer plus a fixed frame 15 layer; its hit box against
				// fighters is fixed 10 and 87 px into it.
				fx[10] = -Fighter.eft21Masks[fx[7]][fx[5] > 0 ? 4 : 3];
				fx[11] = -Fighter.eft21Masks[fx[7]][5];
				GameAssets.drawFrameBytes((short) 32, GameTables.effectFrames[92], GameTables.effectClips[18],
					fx[1] + fx[10] + 136 + (fx[5] > 0 ? -150 : 0), fx[2] + fx[11] + 24, seq[fx[7]], false, 99);
				GameAssets.drawFrameShorts((short) 313, Fighter.eft49Frames, GameTables.effectClips[49], fx[1], fx[2], 15, false, 9000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 37: {
				byte[] seq = {0, 0, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
						11, 11, 12, 12};
				GameAssets.drawFrameShorts((short) 313, Fighter.eft49Frames, GameTables.effectClips[49], fx[1], fx[2], seq[fx[7]], false, 9000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 38:
				GameAssets.drawFrameShorts((short) 319, Fighter.qibingFrames, Fighter.qibingClips, fx[1], fx[2], 0, fx[5] >= 0, 9000);
				break;
			case 39: {
				byte[] seq = {0, 0, 1, 1, 2, 2};
				byte frame = seq[fx[7]];
				fx[10] = -GameTables.effectMotions[91][0][fx[7]][fx[5] > 0 ? 4 : 3];
				fx[11] = -GameTables.effectMotions[91][0][fx[7]][5];
				GameAssets.addImageEntryFromBytes(32, fx[1], fx[2], GameTables.effectClips[18][frame], 36, (byte) 0, 1000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 40: {
				byte[] seq = {0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0};
				byte frame = seq[fx[7]];
				// Type 40 mirrors when dx is negative and then reads motion column 4.
				fx[10] = -Fighter.longMotion[fx[7]][fx[5] < 0 ? 4 : 3];
				fx[11] = -Fighter.longMotion[fx[7]][5];
				GameAssets.drawFrameShorts((short) 318, Fighter.longFrames, Fighter.longClips,
					fx[1] + fx[10], fx[2] + fx[11], frame, fx[5] < 0, 9000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 41:
				GameAssets.drawFrameShorts((short) 319, Fighter.qibingFrames, Fighter.qibingClips, fx[1], fx[2], 1, fx[5] >= 0,
					GameCanvas.screenMode != 7 ? 40 : 4000);
				break;
			case 42: {
				byte[] seq = {0, 0, 1, 1, 3, 3, 2, 2, 3, 3, 2, 2};
				fx[10] = -Fighter.futouMasks[fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -Fighter.futouMasks[fx[7]][5];
				GameAssets.drawFrameBytes((short) 324, Fighter.futouFrames, Fighter.futouCollision,
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], fx[5] <= 0, 9999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			// Type 43 loops eight frames and, once its y reaches cameraY + 80, becomes a type 44
			// at the x of fighter 0's target enemy, or its own x when there is none.
			case 43: {
				byte[] seq = {5, 5, 6, 6, 7, 7, 8, 8};
				fx[10] = loopOffsets[fx[7] % 8 / 2][0];
				fx[11] = loopOffsets[fx[7] % 8 / 2][1];
				byte frame = seq[fx[7] % 8];
				boolean flipped = fx[5] < 0;
				GameAssets.drawFrameBytes((short) 38, GameTables.effectFrames[23], GameTables.effectClips[23],
					fx[1] - (!flipped ? fx[10] : 0), fx[2] + fx[11], frame, flipped, 2000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] % 8 >= seq.length) {
					fx[7] = 0;
				}
				if (fx[2] + fx[11] <= StageMap.cameraY + 80) {
					addEffect(effects, 44, fighters[0].targetIndex != -1 ? enemies[fighters[0].targetIndex].posX : fx[1] - (!flipped ? fx[10] : 0),
						fx[2] + fx[11] + groundY, 0, 0, 0, fx[8]);
					list.removeElementAt(i);
				}
				break;
			}
			// Type 44 cycles four frames with small offsets near the ground line and ends after
			// eight.
			case 44: {
				byte[] seqX = {0, -11, -19, -16};
				byte[] seqY = {0, 5, 7, -5};
				GameAssets.drawFrameShorts((short) 48, type20Frames, GameTables.effectClips[32], fx[1] + seqX[fx[7] % 4],
					groundY + 20 + seqY[fx[7] % 4], fx[7] % 4, false, 20010);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 8) {
					list.removeElementAt(i);
				}
				break;
			}
			// Type 45 grows a beam of 2 * fx[7] segments 29 px apart and damages overlapping
			// enemies every frame; its box is 58 * fx[7] + 16 wide, 190 at frame 3. On frame 0 it
			// adds six type 65 streaks 8 px apart with random params 0 to 3.
			case 45:
				for (int k = 0; k < fx[7] << 1; k++) {
					GameAssets.addImageEntryFromBytes(39, fx[1] + (fx[5] > 0 ? k * 29 + 16 : -k * 29 - 22), fx[2] + 3,
						GameTables.effectClips[50][3], 36, fx[5] > 0 ? (byte) 0 : (byte) 1, 8100);
				}
				for (int e = 0; e < enemies.length; e++) {
					if (enemies[e].health > 0 && GameAssets.rectsOverlap(fx[1] + (fx[5] < 0 ? -((fx[7] * 29 << 1) + 16) : 0), fx[2] + 7 + 3,
						(fx[7] * 29 << 1) + 16, 41, enemies[e].posX, enemies[e].posY, enemies[e].hitboxWidth, enemies[e].hitboxHeight)) {
						enemies[e].takeDamage(fx[9], 0, false, fx[5] > 0);
					}
				}
				GameAssets.addImageEntryFromBytes(39, fx[1] + (fx[5] > 0 ? (fx[7] * 29 << 1) + 16 : (-fx[7] * 29 << 1) - 22), fx[2] + 7 + 3,
					GameTables.effectClips[50][4], 36, fx[5] > 0 ? (byte) 0 : (byte) 1, 8100);
				if (fx[7] == 0) {
					for (int k = 0; k < 6; k++) {
						addEffect(effects, 65, fx[1], fx[2] - 22 + (k << 3), fx[5] > 0 ? 29 : -29, 0, GameAssets.randomInt(0, 3), fx[9]);
					}
				}
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 10) {
					list.removeElementAt(i);
					i--;
				}
				break;
			case 46: {
				byte[] seq = {5, 5, 17, 17, 32, 32, 33, 33, 33, 33, 33, 33, 32, 32, 33, 33, 33, 33, 32, 32,
						33, 33, 20, 20, 20, 20, 21, 21};
				boolean facingRight = fx[8] > 0;
				GameAssets.drawFrameBytes((short) 158, GameTables.fighterFrames[4], GameTables.fighterClips[4],
					fx[1] - type46Offsets[fx[7]][!facingRight ? 0 : 1], fx[2] + type46Offsets[fx[7]][3], seq[fx[7]],
					fx[7] != 14 && fx[7] != 15 && fx[7] != 16 && fx[7] != 17 && fx[7] != 18
						&& fx[7] != 19 ? facingRight : !facingRight, 2000);
				// The shadow width follows the drawn frame's width from frameWidths.
				byte frameW = GameTables.frameWidths[4][seq[fx[7]]][0];
				GameCanvas2.drawShadow(fx[1] - type46Offsets[fx[7]][!facingRight ? 0 : 1] + frameW / 2, groundY, frameW, 8, 9005959, 39);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 47: {
				byte[] seq = {5, 5, 17, 17, 32, 32, 33, 33, 32, 32, 20, 20, 3, 3, 8, 8, 8, 8, 8, 8, 32, 32,
						33, 33, 5, 5};
				boolean facingRight = fx[8] > 0;
				// Type 47 subtracts column 3 from y, unlike type 46, and mirrors at frames 20 to
				// 23.
				GameAssets.drawFrameBytes((short) 158, GameTables.fighterFrames[4], GameTables.fighterClips[4],
					fx[1] - type47Offsets[fx[7]][!facingRight ? 0 : 1], fx[2] - type47Offsets[fx[7]][3], seq[fx[7]],
					fx[7] != 20 && fx[7] != 21 && fx[7] != 22 && fx[7] != 23 ? facingRight : !facingRight, 2000);
				byte frameW = GameTables.frameWidths[4][seq[fx[7]]][0];
				GameCanvas2.drawShadow(fx[1] - type47Offsets[fx[7]][!facingRight ? 0 : 1] + frameW / 2, groundY, frameW, 8, 9005959, 39);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 48: {
				byte[] seq = {4, 4, 5, 5, 6, 6, 5, 5, 4, 4};
				fx[10] = -GameTables.effectMotions[92][0][fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -GameTables.effectMotions[92][0][fx[7]][5];
				GameAssets.drawFrameBytes((short) 327, GameTables.effectFrames[52], GameTables.effectClips[52],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], fx[5] <= 0, 9999);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 49:
				GameAssets.drawFrameBytes((short) 334, GameTables.effectFrames[54], GameTables.effectClips[54],
					fx[1] + fx[10], fx[2] + fx[11], 5, fx[5] > 0, 9999);
				break;
			case 51: {
				byte[] seq = {13, 13, 14, 14, 15, 15, 15, 15, 15, 15, 16, 16, 16, 16, 15, 15, 15, 15, 15, 15,
						16, 16, 16, 16, 15, 15, 15, 15, 15, 15, 16, 16, 16, 16, 15, 15, 15, 15, 15, 15, 15,
						15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 13, 13, 13, 13};
				fx[10] = -Fighter.feitouBanks[0][fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -Fighter.feitouBanks[0][fx[7]][5];
				GameAssets.drawFrameBytes((short) 333, GameTables.fighterFrames[24], GameTables.fighterClips[24],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], fx[5] <= 0, 40);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			// In drawEffects, types 56 and 57 end only through the shared effectCounter; past
			// their sequence they loop its last four frames.
			case 56:
			case 57: {
				byte[] seq;
				if (56 == fx[0]) {
					seq = new byte[]{0, 0, 8, 8, 9, 9, 10, 10};
				} else {
					seq = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
					// Type 57's hit box width follows its frame through type57Widths, and its
					// height stays 70.
					fx[3] = type57Widths[fx[7] / 2];
					fx[4] = 70;
				}
				if (++effectCounter >= 25) {
					effectCounter = 0;
					list.removeElementAt(i);
					i--;
				}
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					fx[7] = seq.length - 4;
				}
				// Once SceneLoader.ready, a type 57 moves 1 px per update until its loop starts
				// and 5 px after, with the sign of its direction.
				if (SceneLoader.ready && fx[0] == 57) {
					if (fx[5] > 0) {
						fx[5] = fx[7] < seq.length - 4 ? 1 : 5;
					} else {
						fx[5] = fx[7] < seq.length - 4 ? -1 : -5;
					}
				}
				GameAssets.drawFrameShorts((short) 336, Fighter.fengFrames, GameTables.effectClips[56], fx[1], fx[2], seq[fx[7]], fx[5] <= 0, 1000);
				break;
			}
			case 58: {
				byte[] seq = {0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 4, 4, 4,
						4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 4};
				fx[10] = -Fighter.xiaoleiBanks[0][fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -Fighter.xiaoleiBanks[0][fx[7]][5];
				GameAssets.drawFrameBytes((short) 339, Fighter.xiaoleiFrames, GameTables.fighterClips[16], fx[1], fx[2] + fx[11],
					seq[fx[7]], fx[5] <= 0, 1000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 59: {
				byte[] seq = {2, 2, 0, 0, 1, 1, 0, 0, 1, 1};
				byte frame = seq[fx[7]];
				fx[10] = -Fighter.xiaolei2Banks[0][fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -Fighter.xiaolei2Banks[0][fx[7]][5];
				GameAssets.addImageEntryFromBytes(32, fx[1] + fx[10], fx[2] + fx[11], GameTables.effectClips[18][frame], 36, (byte) 0, 1000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 60: {
				byte[] seq = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6};
				fx[10] = -GameTables.effectMotions[57][0][fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -GameTables.effectMotions[57][0][fx[7]][5];
				GameAssets.drawFrameBytes((short) 344, GameTables.effectFrames[57], GameTables.effectClips[57],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], fx[5] <= 0, 1000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 61: {
				byte[] seq = {0, 0, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4};
				fx[10] = -Fighter.huoMasks[fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -Fighter.huoMasks[fx[7]][5];
				GameAssets.drawFrameShorts((short) 347, Fighter.huoFrames, GameTables.effectClips[59],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], fx[5] <= 0, 1000);
				// Type 61's hit-box width follows its frame: 157 for frame 0, 36 for the rest.
				fx[3] = (new short[]{157, 36, 36, 36, 36})[seq[fx[7]]];
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			case 62: {
				byte[] seq = {5, 5, 5, 5, 7, 7, 8, 8, 9, 9, 10, 10};
				fx[10] = -Fighter.e999Frames[fx[7]][fx[5] > 0 ? 3 : 4];
				fx[11] = -Fighter.e999Frames[fx[7]][5];
				GameAssets.drawFrameBytes((short) 352, GameTables.effectFrames[63], GameTables.effectClips[63],
					fx[1] + fx[10], fx[2] + fx[11], seq[fx[7]], fx[5] <= 0, 1000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			// Types 63 and 64 last ten frames.
			case 63:
				GameAssets.addImageEntryFromBytes(334, fx[1], fx[2], GameTables.effectClips[54][8], 36,
					fx[5] > 0 ? (byte) 0 : (byte) 1, 9100);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 10) {
					list.removeElementAt(i);
					i--;
				}
				break;
			case 64:
				for (int k = 0; k < 5; k++) {
					GameAssets.addImageRegionEntry(39, fx[1] + (fx[5] > 0 ? k * -5 : k * 5), fx[2], 59, 0, 20, 68, 36,
						fx[5] > 0 ? (byte) 0 : (byte) 1, 9100);
				}
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 10) {
					list.removeElementAt(i);
					i--;
				}
				break;
			case 65:
				// Type 65 draws 2 * fx[7] streak segments whose height and colour depend on the
				// clip index fx[8] + 9, which is 9 to 12 for streaks from type 45; it damages like
				// type 45 and lasts eight frames.
				for (int k = 0; k < fx[7] << 1; k++) {
					GameAssets.addRectEntry((byte) 1, fx[1] + (fx[5] > 0 ? k * 29 + 16 : -k * 29 - 22), fx[2] + 3, 29,
						fx[8] + 9 == 10 ? 4 : 3, true, 36,
						fx[8] + 9 != 10 && fx[8] + 9 != 11 ? 11398143 : 5413623, 1000);
					GameAssets.addRectEntry((byte) 1, fx[1] + (fx[5] > 0 ? k * 29 + 16 : -k * 29 - 22),
						fx[2] + 3 - (fx[8] + 9 == 10 ? 2 : 1), 29, fx[8] + 9 == 10 ? 2 : 1, true, 36,
						16777215, 1100);
				}
				GameAssets.addImageEntryFromBytes(39, fx[1] + (fx[5] > 0 ? (fx[7] * 29 << 1) + 16 : (-fx[7] * 29 << 1) - 22),
					fx[2] + 4 + (fx[8] + 9 == 10 ? 1 : 0), GameTables.effectClips[50][fx[8] + 9], 36,
					fx[5] > 0 ? (byte) 0 : (byte) 1, 9100);
				for (int e = 0; e < enemies.length; e++) {
					if (enemies[e].health > 0 && GameAssets.rectsOverlap(fx[1] + (fx[5] < 0 ? -((fx[7] * 29 << 1) + 16) : 0), fx[2] + 7 + 3,
						(fx[7] * 29 << 1) + 16, 41, enemies[e].posX, enemies[e].posY, enemies[e].hitboxWidth, enemies[e].hitboxHeight)) {
						enemies[e].takeDamage(fx[9], 0, false, fx[5] > 0);
					}
				}
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= 8) {
					list.removeElementAt(i);
					i--;
				}
				break;
			// Type 66 plays its long sequence once from the eft49 frames.
			case 66: {
				byte[] seq = {0, 0, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 4, 4, 4, 4,
						5, 5, 6, 6, 7, 7, 8, 8, 4, 4, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 4, 4, 4, 4, 5, 5, 6, 6,
						7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12};
				GameAssets.drawFrameShorts((short) 313, Fighter.eft49Frames, GameTables.effectClips[49], fx[1], fx[2], seq[fx[7]], false, 9000);
				if (advance) {
					fx[7]++;
				}
				if (fx[7] >= seq.length) {
					list.removeElementAt(i);
					i--;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/** 效果命中判定：己方效果打敌人，敌方效果打己方。 */
	public static void resolveEffectHits() {
		// Each party effect hits at most one enemy per call, then breaks out.
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] fx = (int[]) effects.elementAt(i);
			for (int e = 0; e < enemies.length; e++) {
				// An enemy is skipped when dead (outside state 16), in action 4 or locked by
				// attackLock, when the type is 12, 20 to 23, 39, 48, 51 or 66, or when the boxes
				// miss. The effect box is at x + fx[10] (plus 93 for type 35 facing right) and y +
				// fx[11]; the enemy box shifts 65 for kind 26 and -50 in y for kind 17.
				if (enemies[e].health <= 0 && state != 16 || enemies[e].action == 4 || enemies[e].attackLock != 0 || fx[0] == 12 || fx[0] == 23
					|| fx[0] == 21 || fx[0] == 22 || fx[0] == 20 || fx[0] == 48 || fx[0] == 51 || fx[0] == 66
					|| fx[0] == 39 || !GameAssets.rectsOverlap(fx[1] + fx[10] + (fx[0] == 35 && fx[5] > 0 ? 93 : 0), fx[2] + fx[11],
					fx[3], fx[4], enemies[e].drawX + enemies[e].offsetX + (enemies[e].kind == 26 ? 65 : 0),
					enemies[e].drawY + enemies[e].offsetY + (enemies[e].kind == 17 ? -50 : 0), enemies[e].hitboxWidth, enemies[e].hitboxHeight)) {
					continue;
				}
				// 连击统计
				if (++comboCount > 1 && comboTimer == 0) {
					// If a hit lands after comboTimer ran out, the count including this hit is
					// recorded and restarts at 1, so three hits and then a late one record 4; the
					// first hit of a battle only brings the count to 1.
					if (comboHistoryIndex < comboHistory.length - 1) {
						comboHistory[comboHistoryIndex] = comboCount;
						comboHistoryIndex++;
					}
					comboCount = 1;
				}
				comboTimer = 10;
				// Type 19 only feeds the combo; every other type deals fx[9] and sets stuck, and
				// type 10 also sets attackLock to 2.
				if (fx[0] != 19) {
					enemies[e].takeDamage(fx[9], 0, false, fx[5] > 0);
					enemies[e].stuck = true;
				}
				if (fx[0] == 10) {
					enemies[e].attackLock = 2;
				}
				// The listed types pierce and stay; the others are removed on their first hit.
				if (fx[0] != 42 && fx[0] != 14 && fx[0] != 15 && fx[0] != 43 && fx[0] != 44 && fx[0] != 19
					&& fx[0] != 16 && fx[0] != 20 && fx[0] != 35 && fx[0] != 40 && fx[0] != 39) {
					effects.removeElementAt(i);
				}
				break;
			}
		}
		// Enemy effects test every living fighter; guarding fighters are immune.
		for (int i = enemyEffects.size() - 1; i >= 0; i--) {
			for (int j = 0; j < fighters.length; j++) {
				if (fighters[j].health > 0) {
					int[] fx = (int[]) enemyEffects.elementAt(i);
					// Type 26 hits only in its first 12 frames, and types 27, 28, 58 and 62 never
					// hit here.
					if (!fighters[j].guarding && (fx[0] == 26 && fx[7] <= 11
						|| fx[0] != 26 && fx[0] != 27 && fx[0] != 28 && fx[0] != 58 && fx[0] != 62) && GameAssets.rectsOverlap(fx[1]
						+ (fx[0] == 36 ? 10 : fx[10] + (fx[0] == 35 && fx[5] > 0 ? 93 : 0)),
						fx[2] + (fx[0] == 36 ? 87 : fx[11]), fx[3], fx[4], fighters[j].drawX + fighters[j].offsetX,
						fighters[j].drawY + fighters[j].offsetY, fighters[j].hitboxWidth, fighters[j].hitboxHeight)) {
						switch (fx[0]) {
						// Type 7 hits, leaves a type 8 at its spot and is removed; setting j to
						// the end stops the fighter loop.
						case 7:
							fighters[j].takeDamage(fx[8], 0, false, fx[5] > 0);
							addEffect(enemyEffects, 8, fx[1], fx[2], fx[5], 0, 0, 0);
							fighters[j].stuck = true;
							enemyEffects.removeElementAt(i);
							j = fighters.length - 1;
							break;
						default:
							// Type 25 damages the target of enemies[0] rather than the fighter it
							// touched.
							if (fx[0] == 25) {
								fighters[enemies[0].targetIndex].takeDamage(fx[8], 0, false, fx[5] > 0);
							} else if (fx[0] != 32 && fx[0] != 34 && fx[0] != 35 && fx[0] != 51
								|| fx[0] == 32 && fx[7] > 2 || fx[0] == 34 && fx[7] > 18
								|| fx[0] == 35 && fx[7] >= 8) {
								// Delayed types: 32 hits after frame 2, 34 after frame 18, 35 from
								// frame 8, and 51 deals no damage here. The direction flag is
								// whether the fighter's x lies past the right edge of the effect
								// box.
								fighters[j].takeDamage(fx[8], 0, false,
									fighters[j].drawX + fighters[j].offsetX > fx[1]
									+ (fx[0] == 36 ? 10 : fx[10] + (fx[0] == 35 && fx[5] > 0 ? 93 : 0)) + fx[3]);
								fighters[j].stuck = true;
							}
							// The listed types persist after a hit; the others are removed and end
							// the fighter loop.
							if (fx[0] != 32 && fx[0] != 34 && fx[0] != 33 && fx[0] != 30 && fx[0] != 26
								&& fx[0] != 35 && fx[0] != 36 && fx[0] != 39 && fx[0] != 40 && fx[0] != 38
								&& fx[0] != 41 && fx[0] != 49 && fx[0] != 51 && fx[0] != 57 && fx[0] != 59
								&& fx[0] != 60 && fx[0] != 61) {
								enemyEffects.removeElementAt(i);
								j = fighters.length - 1;
							}
							break;
						}
					}
				}
			}
		}
	}

	/** 近身攻击判定：己方攻击框与敌人、敌人攻击框与己方。 */
	public static void resolveMeleeHits() {
		// Pairs every living enemy with every fighter; only fighters that GameAssets.isInView
		// accepts, and enemies not in action 4, take part.
		for (int e = 0; e < enemies.length; e++) {
			if (enemies[e].health > 0) {
				for (int j = 0; j < fighters.length; j++) {
					// One critical roll per pair from the fighter's critChance, reused when the
					// enemy strikes that fighter.
					boolean critical = GameAssets.randomInt(0, 100) < fighters[j].critChance;
					if (GameAssets.isInView(fighters[j].posX, fighters[j].posY, fighters[j].hitboxWidth, fighters[j].hitboxHeight, 36)
						&& enemies[e].health > 0 && fighters[j].health > 0 && enemies[e].action != 4) {
						// A fighter strikes when its attackBox has width and the enemy's
						// attackLock is 0; the enemy box, built from posX, gets the same kind 26
						// and kind 17 shifts as in resolveEffectHits.
						if (enemies[e].attackLock == 0 && fighters[j].attackBox[2] != 0 && GameAssets.rectsOverlap(fighters[j].attackBox[0],
							fighters[j].attackBox[1], fighters[j].attackBox[2], fighters[j].attackBox[3],
							enemies[e].posX + enemies[e].offsetX + (enemies[e].kind == 26 ? 65 : 0),
							enemies[e].posY + enemies[e].offsetY + (enemies[e].kind == 17 ? -50 : 0), enemies[e].hitboxWidth, enemies[e].hitboxHeight)) {
							// A critical hit flashes and shakes the screen for 5 frames.
							if (critical) {
								GameCanvas2.flashTimer = 5;
								GameCanvas2.shakeFrames = 5;
							}
							if (++comboCount > 1 && comboTimer == 0) {
								if (comboHistoryIndex < comboHistory.length - 1) {
									comboHistory[comboHistoryIndex] = comboCount;
									comboHistoryIndex++;
								}
								comboCount = 1;
							}
							comboTimer = 10;
							int fighterX = fighters[j].drawX + fighters[j].offsetX;
							int enemyX = enemies[e].drawX + enemies[e].offsetX;
							// Damage depends on hero type and current frameId; kinds other than 0,
							// 2 and 4 add to the combo but deal no damage here. The last argument
							// tells whether the fighter stands left of the enemy.
							switch (fighters[j].kind) {
							case 0:
								switch (fighters[j].frameId) {
								// Kind 0's frame 17 passes 2 as the second argument, except during
								// action 10, where it passes 0 and sets stuck.
								case 17:
									enemies[e].takeDamage(fighters[j].damage, fighters[j].action != 10 ? 2 : 0,
										critical || fighters[j].forceCritical, fighterX < enemyX);
									if (fighters[j].action == 10) {
										enemies[e].stuck = true;
									}
									break;
								default:
									enemies[e].takeDamage(fighters[j].damage, 0, critical || fighters[j].forceCritical, fighterX < enemyX);
									break;
								}
								break;
							case 2:
								switch (fighters[j].frameId) {
								case 12:
								case 30:
									enemies[e].takeDamage(fighters[j].damage, 2, critical || fighters[j].forceCritical, fighterX < enemyX);
									break;
								default:
									// Kind 2's frame 23 during action 11 doubles damage, so 30
									// becomes 60.
									enemies[e].takeDamage(fighters[j].frameId == 23 && fighters[j].action == 11
										? fighters[j].damage << 1 : fighters[j].damage, 0,
										critical || fighters[j].forceCritical, fighterX < enemyX);
									break;
								}
								break;
							case 4:
								switch (fighters[j].frameId) {
								case 15:
									enemies[e].takeDamage(fighters[j].damage, 2, critical || fighters[j].forceCritical, fighterX < enemyX);
									break;
								default:
									enemies[e].takeDamage(fighters[j].damage, 0, critical || fighters[j].forceCritical, fighterX < enemyX);
									break;
								}
								break;
							default:
								break;
							}
						}
						// The enemy strikes back when the fighter is not guarding, both
						// attackLocks are 0 and the enemy's attackBox has width.
						if (fighters[j].health > 0 && !fighters[j].guarding && enemies[e].attackLock == 0 && fighters[j].attackLock == 0
							&& enemies[e].attackBox[2] != 0
							&& GameAssets.rectsOverlap(enemies[e].attackBox[0], enemies[e].attackBox[1], enemies[e].attackBox[2],
							enemies[e].attackBox[3], fighters[j].drawX + fighters[j].offsetX,
							fighters[j].drawY + fighters[j].offsetY, fighters[j].hitboxWidth, fighters[j].hitboxHeight)) {
							// The flag is true only when the enemy is left of the fighter and
							// faces 1.
							fighters[j].takeDamage(enemies[e].damage, 0, critical,
								enemies[e].drawX + enemies[e].offsetX < fighters[j].drawX + fighters[j].offsetX && enemies[e].facing == 1);
						}
					}
				}
			}
		}
	}
}
