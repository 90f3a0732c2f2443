/**
 * Static holder of the game's data tables. Most are filled from resources at start-up
 * (GameCanvas2.loadResources, loadItems, loadTalents, loadFighters, loadTasks and the loading
 * frames of GameCanvas); the rest are fixed here.
 */
public final class GameTables {
    // /sprite.dat：切片、帧、动作（[精灵][动作][步][7]）
    static byte[][][] spriteRegions;
    static byte[][][] spriteFrames;
    static byte[][][][] spriteMotions;
    // /ft.dat：切片、帧、动作（[种类][动作][步][7]）
    static byte[][][] fighterClips;
    static byte[][][] fighterFrames;
    static byte[][][][] animationTable;
    // /effect.dat：切片、帧、动作（[特效][0][步][7]）
    static byte[][][] effectClips;
    static byte[][][] effectFrames;
    static byte[][][][] effectMotions;
    // /data/*.bin 帧表与切片表
    static byte[][] e99Frames;
    static byte[][] s491Clips;
    static byte[][] s491Frames;
    static byte[][] meny0Frames;
    // 菜单图片的矩形 {x, y, w, h}：gy.bin (menugy)、cz.bin (menucz)、sd.bin (menushop)、zd.bin (zd)
    static byte[][] gyClips;
    static byte[][] czClips;
    static byte[][] sdClips;
    static byte[][] zdClips;
    // 物品效果数字（item.dat），也是合成配方
    static byte[][] itemRecipes;
    // fighter.dat：名字、每行 15 列数值
    static String[] characterNames;
    static short[][] characterStats;
    // 每个英雄每个装备栏可用的种类
    static byte[][][] equipKinds = {{{0}, {0}}, {{0}, {0}}, {{0}, {0}}, {{0}, {0}}, {{0}, {0}}};
    static String[] taskNames;
    // 英雄基础数值（由 characterStats 生成）
    static short[][] heroBaseStats;
    // 天赋（talent.dat）：[英雄][天赋][列]，第 3 列是当前值，initialTalents 保存初始值
    static byte[][][] talentData = new byte[5][15][11];
    static byte[][][] initialTalents = new byte[5][15][4];
    static byte[][][] skillLinks = new byte[5][15][4];
    static byte[][][] skillMaterials = new byte[5][15][8];
    static short[][][] skillBonuses = new short[5][15][17];
    // 天赋未开放标记（1 未开放）
    static byte[][] talentLocked = new byte[5][15];
    // 天赋格子：[英雄][行][列] = 天赋序号，-1 为空
    static byte[][][] skillGrid = {
            {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14}},
            {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, -1}},
            {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, -1}},
            {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, -1, -1}},
            {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14}}
    };
    // 特效 10 每一步的 x 偏移
    static byte[][] offsetPairs = new byte[30][2];
    // 物品栏标签在 wp 图中的矩形
    static byte[][] iconRects = {
            {0, 0, 48, 16}, {0, 16, 48, 16}, {0, 32, 48, 16}, {0, 48, 48, 16}, {0, 64, 48, 16}
    };
    // 头像：[头像-1][表情]，-1 不画；头像宽度
    static byte[][] portraitExpressions = new byte[11][8];
    static byte[][] portraitWidths = new byte[11][8];
    // 加载时保留的图片
    static int[] keptImages = new int[33];
    // 英雄招式的帧表与切片表（Fighter 按英雄种类读入）
    static byte[][] xyDgClips;
    static byte[][] xyDgFrames;
    static byte[][] lqDgClips;
    static byte[][] lqDgFrames;
    static byte[][] wyDgClips;
    static byte[][] wyDgFrames;
    // 武器叠加：[行][帧] = {x, 镜像 x, y, 帧, 层, ...}，第 0 列 -100 为无；每个动作步一帧（ft.dat 的动作最多 38 步）
    static byte[][] projectileOverlay = new byte[40][5];
    static byte[][][] xyDgOverlay = new byte[4][40][5];
    static byte[][][] lqDgOverlay = new byte[4][40][5];
    static byte[][][] wyDgOverlay = new byte[4][40][5];
    // 武器图偏移：[连招][帧][0..9]
    static byte[][][] weaponOffsets = new byte[10][64][10];
    // 每种角色每帧的宽度
    static byte[][][] frameWidths = new byte[100][64][1];
    // 角色的天生技能（fighter.dat 每行一项，可为 null）
    static byte[][] bossPatterns;
    // 英雄每升一级的成长 {生命, 攻击/10, 防御/20, 特攻}（原表已失，数值为代用）
    static byte[][] rankGrowth = {{30, 1, 0, 2}, {24, 1, 0, 3}, {40, 1, 0, 1}, {26, 1, 0, 2}, {32, 1, 0, 2}};

    static {
        for (int i = 0; i < portraitWidths.length; i++) {
            for (int j = 0; j < portraitWidths[i].length; j++) {
                portraitWidths[i][j] = 80;
            }
        }
        for (int i = 0; i < xyDgOverlay.length; i++) {
            for (int j = 0; j < xyDgOverlay[i].length; j++) {
                xyDgOverlay[i][j][0] = lqDgOverlay[i][j][0] = wyDgOverlay[i][j][0] = -100;
            }
        }
    }
}
