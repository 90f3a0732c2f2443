import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas {
    /**
     * MIDP constants: system face (0), plain style (0), small size (8).
     */
    protected static final Font font = Font.getFont(0, 0, 8);
    public static int score;
    static byte mode3;
    static byte dirY;
    static int frameCounter;
    static int cursorY;
    public static int tick;
    MusicPlayer dialog = new MusicPlayer();
    public static String message;
    private byte[] actionBuffer = new byte[3];

    static byte phase;
    static String[][] labels2;
    static byte[][] dataRows;
    int scrollOffset2 = 0;

    static byte battleStep;
    private static byte mode2;
    static byte[] hpValues;
    static byte[] allIdx;
    static byte allCount;
    static byte cardIndex;
    static byte confirmed;
    static boolean arrowsHidden;
    int anchor;
    private int savedSelection;
    static int currentIndex;
    static int mode;
    static boolean busy;
    private byte[][] enemyMap;
    String[][] saveSlots;
    private byte[][] effectTable;
    private byte[][] armorData;
    private byte[][] areaRects;
    private boolean bypassNav;
    private byte[][] bars;
    private static short[][] positions;
    private byte equipSlot;
    private byte battleAction;
    private byte[] commandBuffer;
    private byte[][] matches;
    static byte cursor;
    byte[] counts;
    int columns;
    private byte effectId;
    static boolean active;
    static byte difficulty;
    static String banner;
    static int scrollTop;
    private static int savedStep;

    /**
     * Top cap at y, a middle strip h pixels tall from y+10, and a bottom cap at y+9+h. For
     * example, h = 20 puts the bottom cap at y+29.
     */
    private static void drawSelectionBox(int x, int y, int h) {
        GameAssets.addImageRegionEntry(135, x, y, 94, 38, 11, 13, 20, (byte) 6, 26);
        GameAssets.addImageRegionEntry(249, x + 1, y + 10, 0, 0, h, 11, 20, (byte) 5, 25);
        GameAssets.addImageRegionEntry(135, x, y + 9 + h, 94, 38, 11, 13, 20, (byte) 5, 26);
    }

    private void drawDetails(int x, int y) {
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
            GameAssets.addImageEntry(137, x + 106 + currentIndex * 24 - tick % 8 / 4, StageMap.cameraY + 8, GameTables.tileMap[4], 20, (byte) 0, 22);
            GameAssets.addImageEntry(137, x + 137 + currentIndex * 24 + tick % 8 / 4, StageMap.cameraY + 8, GameTables.tileMap[4], 20, (byte) 1, 22);
        }

        drawBorderBox(x + 11, y + 46, 70, 108, 5);
        for (int t = 0; t < 7; t++) {
            GameAssets.addImageEntry(135, x + 92, y + 48 + t * 15, GameTables.musicCues[30], 20, (byte) 0, 6);
            GameAssets.addImageRegionEntry(277, x + 96, y + 49 + t * 15, 28, t * 12, 28, 12, 20, (byte) 0, 6);
            if (t != 6) {
                GameAssets.addArcEntry((byte) 3, x + 92, y + 61 + t * 15, x + 92 + 137, y + 61 + t * 15, 20, 3063509, 7);
                GameAssets.addArcEntry((byte) 3, x + 92, y + 62 + t * 15, x + 92 + 137, y + 62 + t * 15, 20, 16514039, 7);
            }
        }

        GameAssets.addRectEntry((byte) 1, x + 13, y + 46 + 67, 65, 38, false, 20, 1713727, 7);
        GameAssets.addRectEntry((byte) 1, 20 + x - 5, y + 46 + 95 - 10, 61, 19, true, 20, 16514039, 7);

        GameAssets.addImageEntry(135, 19 + x - 5, y + 46 + 78 - 10, GameTables.musicCues[2], 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, 19 + 28 + x - 5, y + 46 + 78 - 10, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageEntry(135, 57 + x - 7, y + 46 + 78 - 10, GameTables.musicCues[2], 20, (byte) 1, 6);

        // The pair is right-aligned at x+220. The separator sits digits*11 pixels left of that and
        // the first number ends 10 pixels further left. For example, a three-digit baseValue puts
        // the separator at x+187 and the timer's right edge at x+177. The length of the string
        // form counts digits, plus a minus sign if negative.
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].timer, 150, 0, x + 220 - (("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].baseValue).length() * 11 + 10), y + 46 + 131, 11, 11, 0, 1, 2100);
        GameAssets.addImageRegionEntry(150, x + 220 - ("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].baseValue).length() * 11, y + 46 + 131, 110, 0, 11, 11, 36, (byte) 0, 2100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].baseValue, 150, 0, x + 220, y + 46 + 131, 11, 11, 0, 1, 2100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].defense, 150, 0, x + 220 - (("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].agility).length() * 11 + 10), y + 46 + 151, 11, 11, 0, 1, 2100);
        GameAssets.addImageRegionEntry(150, x + 220 - ("" + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].agility).length() * 11, y + 46 + 151, 110, 0, 11, 11, 36, (byte) 0, 2100);
        GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[currentIndex]].agility, 150, 0, x + 220, y + 46 + 151, 11, 11, 0, 1, 2100);

        drawBorderBox(x + 90, y + 46, 142, 108, 5);
        // Integer fill width out of 207 pixels, e.g. timer 50 and baseValue 120 give 50*207/120 =
        // 86. A zero baseValue throws ArithmeticException, and the same holds for agility on the
        // next line.
        drawProgressBar(x + 10, y + 46 + 125, 0, 207, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].timer * 207 / GameCanvas2.heroes[GameCanvas2.party[currentIndex]].baseValue);
        drawProgressBar(x + 10, y + 46 + 143, 1, 207, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].defense * 207 / GameCanvas2.heroes[GameCanvas2.party[currentIndex]].agility);

        GameAssets.addImageRegionEntry(281, x + 10 + 15, y + 46 + 125 - 8, 0, 120, 30, 15, 20, (byte) 0, 2011);
        if (!BattleScene.menuVisible) {
            GameAssets.addImageRegionEntry(281, x + 10 + 15, y + 46 + 143 - 8, 0, actionBuffer[currentIndex] * 15, 30, 15, 20, (byte) 0, 2011);
        }

        if (mode != 2) {
            GameAssets.addImageRegionEntry(263, x + 12, y + 46 + 177, 128, 0, 16, 16, 20, (byte) 0, 100);
            GameAssets.addImageRegionEntry(263, x + 138 - 6, y + 46 + 177, 128, 0, 16, 16, 20, (byte) 0, 100);

            GameAssets.addImageEntry(135, x + 10 - 10, y + 46 + 143 + 23, GameTables.musicCues[0], 20, (byte) 0, 6);
            drawBorderBox(x + 10 + 32 - 10, y + 46 + 143 + 23 + 5, 86, 27, 5);
            GameAssets.addImageEntry(135, 8 + 116 + x - 4, y + 46 + 143 + 23, GameTables.musicCues[0], 20, (byte) 0, 6);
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
        GameAssets.addImageEntry(135, x + 11 + 62 + 8, y + 46 + 143 + 23 + 39 + 8, GameTables.musicCues[2], 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, x + 11 + 62 + 8 + 28, y + 46 + 143 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, x + 11 + 62 + 18 + 28, y + 46 + 143 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageRegionEntry(135, x + 11 + 62 + 28 + 28, y + 46 + 143 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte) 0, 6);
        GameAssets.addImageEntry(135, x + 11 + 62 + 8 + 58, y + 46 + 143 + 23 + 39 + 8, GameTables.musicCues[2], 20, (byte) 1, 6);

        // Unlike the two checks above, slot 2 highlights in mode 0 whether or not busy is set.
        if (frameCounter == 2 && mode == 0 && tick % 8 / 4 == 0) {
            GameAssets.addImageRegionEntry(130, x + 11 + 61, y + 46 + 143 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte) 0, 6);
            GameAssets.addImageRegionEntry(130, x + 11 + 61 + 56 + 30, y + 46 + 143 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte) 1, 6);

            GameAssets.addImageRegionEntry(130, x + 11 + 61, y + 46 + 143 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte) 2, 6);
            GameAssets.addImageRegionEntry(130, x + 11 + 61 + 56 + 30, y + 46 + 143 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte) 3, 6);

            GameAssets.addArcEntry((byte) 3, x + 90, y + 248 + 5, x + 154, y + 248 + 5, 20, 9764862, 7);
            GameAssets.addArcEntry((byte) 3, x + 90, y + 274 + 5, x + 154, y + 274 + 5, 20, 9764862, 7);
            GameAssets.addImageEntry(135, x + 11 + 62 + 38 + 5, y + 183 + 23 + 39 + 29 + 5 + tick % 8 / 4, GameTables.musicCues[21], 20, (byte) 0, 11);
        }

        if (mode != 0) {
            GameAssets.addImageEntry(135, x + 99 + 6, y + 78 + 211 + 5, GameTables.musicCues[0], 20, (byte) 0, 6);
            GameAssets.addImageEntry(135, 133 + 6 + x, y + 112 + 211 + 5, GameTables.musicCues[0], 20, (byte) 0, 6);
            GameAssets.addImageEntry(135, x + 99 + 6, y + 147 + 211 + 5, GameTables.musicCues[0], 20, (byte) 0, 6);
            GameAssets.addImageEntry(135, 64 + 6 + x, y + 112 + 211 + 5, GameTables.musicCues[0], 20, (byte) 0, 6);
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
        GameAssets.addImageEntry(135, x + 17 + 7 - 5, y + 211 + 196 + 7 - 5, GameTables.musicCues[2], 20, (byte) 0, 6);
        GameAssets.addImageEntry(135, x + 17 + 7 + 174 - 5, y + 211 + 196 + 7 - 5, GameTables.musicCues[2], 20, (byte) 1, 6);
        GameAssets.addRectEntry((byte) 1, x + 47, 198 + 211 + y, 146, 16, true, 20, 3063509, 7);
        GameAssets.addRectEntry((byte) 1, x + 19, 214 + 211 + y, 202, 70, true, 20, 15721683, 7);
        GameAssets.addImageEntry(74 + actionBuffer[currentIndex], x + 85 - 75, y + 113, enemyMap[actionBuffer[currentIndex]], 36, (byte) 0, 7);
        // Party member 1 is drawn 10 pixels further left than the others.
        GameAssets.addImageEntry(146, x + 29 + (GameCanvas2.party[currentIndex] != 1 ? 0 : -10), y + 150, bars[GameCanvas2.party[currentIndex]], 36, (byte) 0, 300);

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
            drawWrappedText("" + saveSlots[GameCanvas2.heroes[GameCanvas2.party[currentIndex]].kind][frameCounter], x + 23, y + 218 + 211, 0, 1000, 10, 20);
        }

        if (bypassNav) {
            System.out.println("isDisplay");
            effectId = 1;
            // Columns 0 to 3 get an extra 45 pixels and later columns shift left by 9. For
            // example, with 8 columns and cursor 5 the offset from x is -9 + 32 + 5*22 = 133. A
            // zero columns throws ArithmeticException.
            drawMarker((cursor % columns < 4 ? 45 : -9) + x + 32 + cursor % columns * 22, y + 58 + 52, 2, 10);
        }

        // The effectTable row is the party member's id times 3 plus weaponLevel, so each character
        // owns three consecutive rows and weaponLevel is expected in 0 to 2.
        GameAssets.drawFrameBytes((short) 358, armorData, areaRects, x + 30 - effectTable[GameCanvas2.party[currentIndex] * 3 + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].weaponLevel][0], y + 129 + effectTable[currentIndex * 3 + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].weaponLevel][3], GameCanvas2.party[currentIndex] * 3 + GameCanvas2.heroes[GameCanvas2.party[currentIndex]].weaponLevel, false, 1000);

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
    private void applyAction(Fighter actor) {
        byte effectIdx = battleAction;
        // When the chosen equipment slot is empty, the item also leaves the bag and counts[3]
        // drops by one. Otherwise consumeItem alone handles it.
        if (actor.equipment[effectIdx][0] == 0) {
            GameCanvas2.consumeItem(actor.equipment, GameCanvas2.bagSlots, equipSlot, cursor);
            GameCanvas2.removeFromBag(cursor, GameCanvas2.bagSlots);
            counts[3] = (byte) (counts[3] - 1);
        } else {
            GameCanvas2.consumeItem(actor.equipment, GameCanvas2.bagSlots, equipSlot, cursor);
        }
        // anchor, scrollTop and battleStep are saved before prepareTurn and runTurn and put back
        // afterwards, so the list position after the turn matches the one before it. frameCounter
        // is not restored and keeps the cursorY value set here.
        savedSelection = anchor;
        savedStep = scrollTop;
        mode2 = battleStep;
        frameCounter = cursorY;
        prepareTurn();
        runTurn();
        anchor = savedSelection;
        scrollTop = savedStep;
        battleStep = mode2;
        // Must follow the bag changes above so the list no longer offers the consumed item.
        filterMatches(currentRow());
        actor.recalculateStats();
    }

    /**
     * Picks the skin row for the hero at playerIndex (not currentIndex) and the current equipSlot.
     */
    private byte[] currentRow() {
        byte kind = GameCanvas2.heroes[GameCanvas2.party[GameCanvas2.playerIndex]].characterId;
        byte[] row = GameTables.characterSkinIds[kind][equipSlot];
        return row;
    }

    /**
     * Rebuilds matches and commandBuffer from scratch. Index 0 of both is a placeholder (row {-1,
     * 0, 0} and slot -1), so real entries start at 1 and commandBuffer[k] holds the bag slot index
     * of matches[k]. An empty bag leaves only the placeholders.
     */
    private void filterMatches(byte[] wanted) {
        matches = new byte[][]{{-1, 0, 0}};
        commandBuffer = new byte[]{-1};

        for (int j = 0; j < GameCanvas2.bagSlots.length; j++) {
            // Only bag slots whose column 0 is nonzero and column 1 is zero are candidates.
            if (GameCanvas2.bagSlots[j][0] != 0 && GameCanvas2.bagSlots[j][1] == 0) {
                int kind = 0;
                boolean found = false;
                for (int i = 0; i < wanted.length; i++) {
                    if (kind == (int) wanted[i]) {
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
}
