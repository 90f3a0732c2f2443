import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas {
    protected static final Font SMALL_FONT = Font.getFont(0, 0, 8);
    public static int LINE_HEIGHT;
    static byte subState;
    static int tabIndex;
    private boolean paused = false;
    public static byte[] party;
    public static int gameTick;
    private byte[] updateBarWidth = {11, 9, 7};
    private byte[] mapData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private boolean battleDirty;
    private byte[][] recipeLists;
    static byte battleStep;
    private int viewMode;
    static byte[] roleCount;
    static byte count;
    static byte[] compare;
    static byte eventCount;
    static byte cardpage;
    private String[] type;
    private String[] dialog;
    private byte[] coupon;
    private byte[] cardMaxLevel;
    byte passFrame;
    private byte hoverSlot;
    private static boolean controlSetting;
    private boolean worldSelect;
    private boolean teamDirty;
    private byte formCol;
    private byte detailRow;
    static boolean restFlag;
    private String[][] dialogText;
    byte[][] eventData;
    int groupIdx;
    private byte[][] enemyMap;
    static int auxValue;
    byte[][] tableData;
    int savedValue;
    static boolean toggleFlag;
    static int scrollTop;
    private int pageCount;
    private static String[] glyphStrings;
    private static char[] colorCodes;

    private void drawDetail(int baseX, int baseY, String[] labels) {
        drawHeader();
        byte[] weapon = GameTables.weaponTable[recipeLists[tabIndex][groupIdx]];
        // 标题线位置
        GameAssets.addImageRegionEntry(276, baseX + 66, Camera.cameraY + 2, 0, 260, 48, 26, 20,
                (byte) 0, 22);

        // 中心文本框
        drawBorderBox(baseX + 14 + 5, baseY + 38 + 22, 201, 224, 5);
        GameAssets.addArcEntry((byte) 3, baseX + 27, baseY + 41, baseX + 27 + 51, baseY + 41,
                20, 0x5E7087, 7);

        // 选择光标
        GameAssets.addImageEntryFromBytes(135, baseX + 13, baseY + 67 + battleStep * 25, GameTables.musicCues[28], 20,
                (byte) 0, 30);
        GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 64 + battleStep * 25, 167, 21, false, 20, 0xff7800, 17);

        GameAssets.addTextEntry((byte) 4, labels[groupIdx], baseX + 120, baseY + 208 - 13, 17, 0,
                100);
        if (!paused) {
            GameAssets.addTextEntry((byte) 4, Item.items[weapon[0]].title, baseX + 24, baseY + 234, 36, 0, 100);
            GameAssets.addTextEntry((byte) 4, weapon[1] + "", baseX + 24 + 100, baseY + 234, 36, 0, 100);
            for (int i = 0; i < 3; i++) {
                if (weapon.length == 6 || i != 2) {
                    GameAssets.addTextEntry((byte) 4, "*", baseX + 24 + 80, baseY + 237 + i * 20, 36, 0, 100);
                }
            }
            GameAssets.addTextEntry((byte) 4, Item.items[weapon[2]].title, baseX + 24, baseY + 254, 36, 0, 100);
            GameAssets.addTextEntry((byte) 4, weapon[3] + "", baseX + 24 + 100, baseY + 254, 36, 0, 100);
            if (weapon.length == 6) {
                GameAssets.addTextEntry((byte) 4, Item.items[weapon[4]].title, baseX + 24, baseY + 274, 36, 0, 100);
                GameAssets.addTextEntry((byte) 4, weapon[5] + "", baseX + 24 + 100, baseY + 274, 36, 0, 100);
            }
        } else {
            drawWrappedText(Item.items[recipeLists[tabIndex][groupIdx]].description, baseX + 24, baseY + 234, 0, 200, 8, 36);
        }

        // 三个标签页
        GameAssets.addImageEntryFromBytes(135, baseX + 18, baseY + 42, GameTables.musicCues[tabIndex == 0 ? 22 : 1], 20,
                (byte) 0, updateBarWidth[0]);
        GameAssets.addImageRegionEntry(153, baseX + 20, baseY + 45, 0, 0, 56, 14, 20, (byte) 0,
                updateBarWidth[0] + 1);
        GameAssets.addImageEntryFromBytes(135, baseX + 18 + 63, baseY + 42, GameTables.musicCues[tabIndex == 1 ? 22 : 1],
                20, (byte) 0, updateBarWidth[1]);
        GameAssets.addImageRegionEntry(153, baseX + 85, baseY + 45, 0, 14, 56, 14, 20, (byte) 0,
                updateBarWidth[1] + 1);
        GameAssets.addImageEntryFromBytes(135, baseX + 18 + 63 + 63, baseY + 42,
                GameTables.musicCues[tabIndex == 2 ? 22 : 1], 20, (byte) 0,
                updateBarWidth[2]);
        GameAssets.addImageRegionEntry(153, baseX + 149, baseY + 45, 0, 28, 56, 14, 20, (byte) 0,
                updateBarWidth[2] + 1);

        GameAssets.addImageEntry(284, baseX + 22, baseY + 194, 20, (byte) 0, 18);
        GameAssets.addImageEntry(284, baseX + 21 + 4 + 164, baseY + 194, 20, (byte) 1, 18);
        GameAssets.addRectEntry((byte) 1, baseX + 21 + 4 + 24, baseY + 194, 164 - 24, 20, true, 20, 0x2EBED5, 18);
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 194, 196, 87, false, 20, 0x1A263F, 17);

        // 列表分隔线
        for (int i = 0; i < 5; i++) {
            GameAssets.addArcEntry((byte) 3, baseX + 21, baseY + 87 + i * 25, baseX + 21 + 180, baseY + 87 + i * 25,
                    20, 0x2EBED5, 7);
            GameAssets.addImageEntryFromBytes(135, baseX + 22 + 158, baseY + 88 + i * 25, GameTables.musicCues[26], 36, (byte) 0,
                    10);
        }

        // 上下滚动框
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 190, 196, 2, true, 20, 0x2680B6, 7);
        if (labels.length > 1) {
            drawSelectionBox(baseX + 209, baseY + 63 - 5, 115);
            GameAssets.addImageEntryFromBytes(135, baseX + 209,
                    baseY + 65 + (groupIdx == labels.length - 1 ? 105 : (115 / (labels.length - 1) * groupIdx)),
                    GameTables.musicCues[23], 20, (byte) 0, 180);
        }

        // 名称，材料足够时换色
        for (int i = scrollTop; i < (scrollTop + 5 <= labels.length ? scrollTop + 5 : labels.length); i++) {
            byte[] d = GameTables.weaponTable[recipeLists[tabIndex][i]];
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
        if (battleDirty) {
            drawBorderBox(Camera.cameraX + 70, Camera.cameraY + 160 - 60, 100, 80, 110);
            GameAssets.addTextEntry((byte) 4, "缺少材料", baseX + 120, baseY + 104, 17, 0, 112);
            if (mapData[1] != 0) {
                GameAssets.addTextEntry(
                        (byte) 4,
                        Item.items[mapData[0]].title + "*" + mapData[1], baseX + 70 + 5, baseY + 129 - 9, 20, 0, 112);
            }
            if (mapData[3] != 0) {
                GameAssets.addTextEntry(
                        (byte) 4,
                        Item.items[mapData[2]].title + "*" + mapData[3], baseX + 70 + 5, baseY + 129 + 20 - 9, 20,
                        0, 112);
            }
            if (mapData[5] != 0) {
                GameAssets.addTextEntry(
                        (byte) 4,
                        Item.items[mapData[4]].title + "*" + mapData[5], baseX + 70 + 5, baseY + 129 + 40 - 9, 20,
                        0, 112);
            }
        }

        GameAssets.addTextEntry(
                (byte) 4,
                "0键看" + (paused ? "原料" : "简介"), baseX + 120, baseY + 320 - 25,
                33, gameTick % 3 == 0 ? 0xffffff : 0xbbb4b5, 20);
        drawBottomBar(baseX, baseY);
    }

    private void drawList(int baseX, int baseY, String[] labels) {
        drawHeader();
        // 标题线位置
        GameAssets.addImageRegionEntry(276, baseX + 66, Camera.cameraY + 2, 0, 104, 48, 26, 20, (byte) 0,
                22);
        GameAssets.addImageRegionEntry(279, baseX + 27, Camera.cameraY + 59, 0, 0, 41, 14, 36, (byte) 0, 22);
        GameAssets.addImageRegionEntry(279, baseX + 93, Camera.cameraY + 59, 0, 14, 41, 14, 36, (byte) 0, 22);

        drawBorderBox(baseX + 14 + 5, baseY + 38 + 22, 201, 224, 5);
        GameAssets.addArcEntry((byte) 3, baseX + 27, baseY + 41, baseX + 27 + 51, baseY + 41,
                20, 0x5E7087, 7);

        // 第一个标签页
        GameAssets.addImageEntryFromBytes(135, baseX + 18, baseY + 42,
                GameTables.musicCues[tabIndex == 0 ? 22 : 1], 20, (byte) 0,
                tabIndex == 0 ? 8 : 7);

        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 62, 196, 219, false, 20, 0, 6);

        // 详情模式
        if (viewMode == 1) {
            GameAssets.addImageEntryFromBytes(135, baseX + 23 + 105, baseY + 64, GameTables.musicCues[25], 20, (byte) 0,
                    10);
            GameAssets.addRectEntry((byte) 1, baseX + 23, baseY + 64, 105, 22, true, 20, 0x2EBED5, 11);
        } else {
            for (int i = scrollTop; i < (scrollTop + 9 <= labels.length ? scrollTop + 9 : labels.length); i++) {
                GameAssets.addTextEntry((byte) 4, labels[i], baseX + 32, baseY + 84 + (i - scrollTop) * 24, 36,
                        0, 1000);
            }

            for (int i = 0; i < 9; i++) {
                GameAssets.addArcEntry((byte) 3, baseX + 21, baseY + 87 + i * 24, baseX + 21 + 180, baseY + 87 + i * 24,
                        20, 0x2EBED5, 7);
                GameAssets.addImageEntryFromBytes(135, baseX + 22 + 158, baseY + 88 + i * 24, GameTables.musicCues[26],
                        36, (byte) 0, 10);
            }

            drawSelectionBox(baseX + 209, baseY + 63 - 5, 242);

            // 选择框
            int len = tabIndex == 0 ? count : eventCount;
            if (len > 0) {
                GameAssets.addImageEntryFromBytes(135, baseX + 209,
                        baseY + 65 + (groupIdx == (tabIndex == 0 ? count : eventCount) - 1 ? 204
                                : (214 / (tabIndex == 0 ? count : eventCount) * groupIdx)),
                        GameTables.musicCues[23], 20, (byte) 0, 180);
            }

            // 选择光标
            GameAssets.addImageEntryFromBytes(135, baseX + 13, baseY + 67 + 1 + battleStep * 24,
                    GameTables.musicCues[28], 20, (byte) 0, 30);
            GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 64 + 1 + battleStep * 24, 167, 21, false,
                    20, 0xff7800, 17);
        }

        GameAssets.addImageEntryFromBytes(135, baseX + 14, baseY + 38, GameTables.musicCues[6], 20, (byte) 0,
                10);
        // 第二个标签页
        GameAssets.addImageEntryFromBytes(135, baseX + 18 + 63, baseY + 42,
                GameTables.musicCues[tabIndex == 1 ? 22 : 1], 20, (byte) 0,
                tabIndex == 0 ? 7 : 8);
        if (viewMode == 1 && labels.length > 0) {
            GameAssets.addTextEntry((byte) 4, labels[groupIdx], baseX + 32, baseY + 84, 36, 0, 1000);
            String[] slt = splitLines(
                    GameTables.menuLabels[tabIndex == 0 ? roleCount[groupIdx] : compare[groupIdx]], 10);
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
                int xx = baseX + 32 + 15 + col * LINE_HEIGHT;
                int yy = baseY + 58 + 45 + row * LINE_HEIGHT;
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
        GameAssets.addImageRegionEntry(276, baseX + 66, Camera.cameraY + 2, 0, 234, 48, 26, 20, (byte) 0,
                22);

        drawBorderBox(baseX + 14 + 5, baseY + 38 + 4 + 4, 201, 228, 5);

        GameAssets.addImageEntryFromBytes(135, baseX + 24 + 163, baseY + 274 - 15, GameTables.musicCues[24], 36, (byte) 0,
                200);

        GameAssets.addImageEntryFromBytes(135, baseX + 23 + 105, baseY + 64 - 14, GameTables.musicCues[25], 20, (byte) 0,
                10);
        GameAssets.addRectEntry((byte) 1, baseX + 23, baseY + 64 - 14, 105, 22, true, 20, 0x2EBED5, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 48, 196, 39, false, 20, 0x1A263F, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 21, baseY + 48 + 44, 196, 179, false, 20, 0x1A263F, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 21 - 1, baseY + 48 + 41, 199, 2, true, 20, 0x2EBED5, 11);

        GameAssets.addImageRegionEntry(278, baseX + 122, baseY + 73, 0, 0, 29, 12, 20, (byte) 0, 2);
        for (int rowNum = 0; rowNum < cardMaxLevel[cardpage]; rowNum++) {
            GameAssets.addImageEntry(357, baseX + 32 + 122 + rowNum * 12, baseY + 73, 20, (byte) 0, 2);
        }
        GameAssets.addTextEntryAround((byte) 4, type[cardpage], baseX + 21 + 2, baseY + 48 + 6, 20, 0xefe4d3, 0x2e5e96,
                1000);
        GameAssets.addTextEntryAround((byte) 4, "需招待券：" + coupon[cardpage] + "张", baseX + 23 + 14, baseY + 48 + 174,
                20,
                0xefe4d3, 0x2E5E96, 1000);

        drawWrappedText(dialog[cardpage], baseX + 15 + 21, baseY + 48 + 67, 0x2E5E96, 100, 10, 36);

        if (cardpage != 0) {
            GameAssets.addTextEntry((byte) 4, "<<", Camera.cameraX + 120 - 4, Camera.cameraY + 320 - 58, 40,
                    gameTick % 3 == 0 ? 0xffffff : 0xff0000, 9100);
        }
        if (cardpage != type.length - 1) {
            GameAssets.addTextEntry((byte) 4, ">>", Camera.cameraX + 120 + 4, Camera.cameraY + 320 - 58, 36,
                    gameTick % 3 == 0 ? 0xffffff : 0xff0000, 9100);
        }

        drawBottomBar(baseX, baseY);
    }

    private void reset() {
        passFrame = 0;
        restFlag = false;
        hoverSlot = -1;
        controlSetting = false;
        worldSelect = true;
        teamDirty = false;
    }

    private void drawEquip(int baseX, int baseY) {
        drawHeader();
        // 标题线位置
        GameAssets.addImageRegionEntry(276, baseX + 66, Camera.cameraY + 2, 0, 26, 48, 26, 20, (byte) 0,
                22);

        GameAssets.addImageEntry(282, baseX + 20, baseY + 44, 20, (byte) 0, 2);
        GameAssets.addImageEntry(282, baseX + 129, baseY + 44, 20, (byte) 0, 2);
        drawBorderBox(baseX + 20, baseY + 44 + 64, 200, 180, 5);
        drawBottomBar(baseX, Camera.cameraY);

        GameAssets.addImageRegionEntry(277, baseX + 32, baseY + 52, 0, 12, 28, 12, 20, (byte) 0, 2);
        GameAssets.addImageRegionEntry(277, baseX + 141, baseY + 52, 0, 0, 28, 12, 20, (byte) 0, 2);

        GameAssets.addRectEntry((byte) 1, baseX + 24 + 67, baseY + 112, 126, 68, false, 20, 0x2E5E96, 11);
        for (int j = 0; j < 3; j++) {
            GameAssets.addImageEntryFromBytes(135, baseX + 32 + 60, baseY + 119 + 3 + j * 22, GameTables.musicCues[30], 20,
                    (byte) 0, '\u0006');
            GameAssets.addArcEntry((byte) 3, baseX + 32 + 60, baseY + 132 + 3 + j * 22, baseX + 32 + 60 + 124,
                    baseY + 132 + 3 + j * 22, 20, 0x2EBED5, 7);
            if (j != 2) {
                GameAssets.addArcEntry((byte) 3, baseX + 32 + 60, baseY + 133 + 3 + j * 22, baseX + 32 + 60 + 124,
                        baseY + 133 + 3 + j * 22, 20, 0xFBFBF7, 7);
            }
        }
        if (passFrame == 2) {
            GameAssets.addImageEntryFromBytes(135, baseX + 13, baseY + 123 + 68 + groupIdx * 24,
                    GameTables.musicCues[28], 20, (byte) 0, 30);
            if (gameTick % 8 / 4 == 0) {
                GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 120 + 68 + groupIdx * 24, 167, 21, false, 20,
                        0xff7800, 17);
            }
        }
        if (passFrame != 2) {
            GameAssets.addImageEntryFromBytes(135, baseX + 13 + 68, baseY + 123 + formCol * 22 - 74 + 68,
                    GameTables.musicCues[28], 20, (byte) 0, 30);
            if (gameTick % 8 / 4 == 0 && passFrame == 1 || passFrame == 0) {
                GameAssets.addRectEntry((byte) 1, baseX + 24 + 68, baseY + 120 + formCol * 22 - 74 + 68, 124, 21, false,
                        20, 0xff7800,
                        17);
            }
        }

        for (int j = 0; j < 4; j++) {
            GameAssets.addImageEntryFromBytes(135, baseX + 21 + 155, baseY + 197 + j * 24,
                    GameTables.musicCues[26], 20, (byte) 0,
                    16);
            GameAssets.addRectEntry((byte) 1, baseX + 25, baseY + 210 + j * 24, 151, 1, true, 20, 0x2EBED5, 16);
        }
        GameAssets.addRectEntry((byte) 1, baseX + 21 + 1, baseY + 183, 195, 2, true, 20, 0x2680B6, 11);
        GameAssets.addRectEntry((byte) 1, baseX + 24, baseY + 186, 191, 97, false, 20, 0x1A263F, 11);
        drawSelectionBox(baseX + 205, baseY + 179, 97 - 7);
        GameAssets.addImageEntryFromBytes(135, baseX + 205,
                baseY + 181 + (97 - 7) / (dialogText[formCol].length - 1) * groupIdx, GameTables.musicCues[23], 20, (byte) 0,
                180);

        for (int i = 0; i < 3; i++) {
            GameAssets.addImageRegionEntry(277, baseX + 32 + 62, baseY + 112 + 22 + 1 + i * 22, 0, 24 + i * 12, 28, 12,
                    36, (byte) 0, 30);
        }
        if (party[tabIndex] != -1) {
            for (int i = 0; i < 4; i++) {
                drawWrappedText(dialogText[detailRow][i], baseX + 141 - 114, baseY + 130 + 82 + i * 24, 0x2E5E96, 100,
                        10, 36);
            }

            for (int i = 0; i < 3; i++) {
                drawWrappedText(dialogText[i][eventData[party[tabIndex]][i]], baseX + 141, baseY + 135 + i * 22,
                        0x2E5E96,
                        30, 10, 36);
            }
        }

        for (int i = 0; i < party.length; i++) {
            if (party[i] != -1 && !(tabIndex == 6 && i == 3)) {
                // 悬停槽位的头像闪烁
                if ((tabIndex > 5 || i != 6) && (hoverSlot == i && gameTick % 8 / 4 == 0 || hoverSlot != i)) {
                    int xx = baseX + (i < 3 ? (28) : (63)) + (tabIndex == 6 && i >= 3 ? -25 : 0);
                    int role = party[i];
                    int srcX = role * 24;
                    int srcY = 0;
                    GameAssets.addImageRegionEntry(159, xx + i * 25, baseY + 69, srcX, srcY, 24, 25, 20, (byte) 0, 22);
                }
            } else if (!(i == 3 && tabIndex == 6) && !(i == 6 && tabIndex != 6)) {
                if (party[i] == -1) {
                    int xx = baseX + (i < 3 ? (28) : (63)) + (tabIndex == 6 && i >= 3 ? -25 : 0);
                    GameAssets.addRectEntry((byte) 1, xx + i * 25, baseY + 69 + 1, 24, 24, true, 20, 0x8BEAEE,
                            22);
                    GameAssets.addRectEntry((byte) 1, xx + i * 25 + 1, baseY + 69 + 1 + 1, 22, 22, true, 20,
                            tabIndex == i ? 0xddd0c2 : 0x857D74, 22);
                }
            }
        }

        // 选中槽位两侧的箭头
        int xw = (tabIndex >= 5 ? 5 : tabIndex);
        if (!restFlag) {
            GameAssets.addImageEntryFromBytes(137, baseX + (xw < 3 ? 20 : 55) + xw * 25 - gameTick % 8 / 4,
                    Camera.cameraY + 8 + 69,
                    GameTables.tileMap[4], 20, (byte) 0,
                    0x16);
            GameAssets.addImageEntryFromBytes(137, baseX + (xw < 3 ? 51 : 86) + xw * 25 + gameTick % 8 / 4,
                    Camera.cameraY + 8 + 69,
                    GameTables.tileMap[4], 20, (byte) 1,
                    0x16);
        }
        // 选中角色的形象
        if (party[tabIndex] != -1) {
            GameAssets.addImageEntryFromBytes(74 + (party[tabIndex] == 2 ? 3 : party[tabIndex] == 3 ?
                    2 : party[tabIndex]), baseX + 26 - 4, baseY + 183,
                    enemyMap[party[tabIndex] == 2 ? 3 : party[tabIndex] == 3 ? 2 : party[tabIndex]], 36, (byte) 0,
                    7);
        }

        // 变更队伍确认框
        if (controlSetting) {
            drawBorderBox(Camera.cameraX + 40, Camera.cameraY + 160 - 60, 150, 60, 40);
            GameAssets.addTextEntry((byte) 4, "是否变更队伍", baseX + 63, baseY + 48 + 61, 20, 0, 100);
            GameAssets.addTextEntry((byte) 4, "是", baseX + 66, baseY + 48 + 91, 20, worldSelect ? 0xff0000 : 0x000000,
                    100);
            GameAssets.addTextEntry((byte) 4, "否", baseX + 66 + 88, baseY + 48 + 91, 20,
                    !worldSelect ? 0xff0000 : 0x000000, 100);
        }
    }
}
