import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// Game canvas. These members draw the shop and item list screens, build the item lists
// from the bag, and handle buying and dropping items.
public final class GameCanvas extends Canvas {

    final void drawShopPanel(int x, int y, byte[][] entries) {
        drawHeader();
        GameAssets.addImageRegionEntry(276, x + 66, StageMap.cameraY, 0, 208, 48, 26, 20, (byte) 0, 22);
        drawBorderBox(x + 15 + 6, y + 38 + 7, 197, 250, 5);
        GameAssets.addImageEntry(300, x + 83, y + 47, 20, (byte) 0, 22);
        GameAssets.addImageEntry(300, x + 116, y + 47, 20, (byte) 1, 22);
        GameAssets.addRectEntry((byte) 1, x + 24, y + 47, 59, 22, true, 20, 3038870, 23);
        GameAssets.addRectEntry((byte) 1, x + 156, y + 47, 59, 22, true, 20, 3038870, 23);
        
        for (int row = 0; row < 6; row++) {
            GameAssets.addArcEntry((byte) 3, x + 13 + 10, y + 87 + 6 + row * 25, x + 21 + 180, y + 87 + 6 + row * 25,
                    20, 3063509, 7);
            GameAssets.addImageEntryFromBytes(135, x + 22 + 158, y + 88 + 6 + row * 25, GameTables.musicCues[26], 36, (byte) 0,
                    10);
        }
        
        drawSelectionBox(x + 199 + 10, y + 63 - 5, 143);
        if (entries.length > 1) {
            // The thumb offset divides before multiplying, so it moves in whole steps, e.g. 5
            // entries gives 143/4 = 35 per step and anchor 2 sits at 70. The last entry is pinned
            // to 133. The length > 1 guard also keeps the division away from zero.
            GameAssets.addImageEntryFromBytes(135, x + 209, y + 65 + (anchor == entries.length - 1 ? 133 : 143 / (entries.length - 1) * anchor), GameTables.musicCues[23], 20, (byte) 0, 180);
        }
        
        // Draws at most six rows, from charIndex up to the end of entries.
        for (int row = charIndex; row < (charIndex + 6 <= entries.length ? charIndex + 6 : entries.length); row++) {
            
            // Modes 41 and 42 read entry ids as equipment; every other mode reads them as items.
            GameAssets.addTextEntry((byte) 4, new StringBuffer().append("").append(mode3 == 41 || mode3 == 42 ? GameCanvas2.equipments[entries[row][2]].title : GameCanvas2.items[entries[row][2]].title).toString(), x + 23 + 14, y + 92 + (row - charIndex) * 25, 36, 0, 1000);
            
            GameAssets.drawNumber(mode3 == 41 || mode3 == 42 ? GameCanvas2.equipments[entries[row][2]].width : GameCanvas2.items[entries[row][2]].offset, 151, 0, x + 180, y + 91 + (row - charIndex) * 25, 9, 9, 0, 1, 1000);
        }
        
        // The description belongs to the selected row, battleStep + charIndex, not to anchor.
        drawWrappedText(mode3 == 41 || mode3 == 42 ? GameCanvas2.equipments[entries[battleStep + charIndex][2]].text : GameCanvas2.items[entries[battleStep + charIndex][2]].text, x + 19 + 14, y + 240, 0, 130, 10, 36);
        if (entries.length > 0) {
            GameAssets.addImageEntryFromBytes(135, x + 13, y + 67 + 6 + battleStep * 25, GameTables.musicCues[28],
                    20, (byte) 0, 30);
            GameAssets.addRectEntry((byte) 1, x + 24, y + 64 + 6 + battleStep * 25, 167, 21, false, 20, 16742400, 17);
        }
        GameAssets.addImageEntryFromBytes(137, x + 78 - 16, y + 306 + 15, GameTables.tileMap[2], 36, (byte) 1, 200);
        GameAssets.addImageEntryFromBytes(137, x + 78 + 44 + 18, y + 306 + 15, GameTables.tileMap[2], 36, (byte) 0, 200);

        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 12, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);
        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 16 + 12, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);

        GameAssets.addImageEntryFromBytes(137, x + 78 + 9 - 16, y + 297 + 15, GameTables.tileMap[0], 36, (byte) 0, 200);
        GameAssets.drawNumber(GameCanvas2.money, 150, 0, x + 145 + 16, y + 295 + 15, 11, 11, 0, 1, 300);

        GameAssets.addImageRegionEntry(277, x + 43, y + 67, 0, 60, 28, 12, 36, (byte) 0, 60);
        GameAssets.addImageRegionEntry(277, x + 162, y + 67, 0, 72, 28, 12, 36, (byte) 0, 60);

        drawBottomBar(x, y);
    }

    /**
     * Sorts bag slots into tabs by kind and priority. Tabs 0 to 2 hold usable items, tab 3 holds
     * equipment, and tab 4 is never filled, so pageFlags[4] stays 0. Each tab array must already be
     * long enough for every matching slot.
     */
    public final void rebuildLists() {
        // Only backTiles is cleared to -1 below; shopData and foreTiles keep stale values past
        // pageFlags[tab], so readers must stop at the count.
        pageFlags = new byte[] { 0, 0, 0, 0, 0 };
        for (int x = 0; x < backTiles.length; x++) {
            for (int y = 0; y < backTiles[x].length; y++) {
                backTiles[x][y] = -1;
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
                if (GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 0
                        || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 3 || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 8) {
                    backTiles[0][pageFlags[0]] = GameCanvas2.bagSlots[x][2];
                    shopData[0][pageFlags[0]] = GameCanvas2.bagSlots[x][0];
                    // Records the bag slot index as a byte, so slot indexes must stay within 127.
                    foreTiles[0][pageFlags[0]] = (byte) x;
                    pageFlags[0]++;
                }
                if (GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 1 || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 5) {
                    backTiles[1][pageFlags[1]] = GameCanvas2.bagSlots[x][2];
                    shopData[1][pageFlags[1]] = GameCanvas2.bagSlots[x][0];
                    foreTiles[1][pageFlags[1]] = (byte) x;
                    pageFlags[1]++;
                }
                if (GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 2
                        || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 6 || GameCanvas2.items[GameCanvas2.bagSlots[x][2]].priority == 7) {
                    backTiles[2][pageFlags[2]] = GameCanvas2.bagSlots[x][2];
                    shopData[2][pageFlags[2]] = GameCanvas2.bagSlots[x][0];
                    foreTiles[2][pageFlags[2]] = (byte) x;
                    pageFlags[2]++;
                }
            }
            if (GameCanvas2.bagSlots[x][1] == 0) // equipment
            {
                // Equipment with a zero count is left out of tab 3.
                if (GameCanvas2.bagSlots[x][0] != 0) {
                    backTiles[3][pageFlags[3]] = GameCanvas2.bagSlots[x][2];
                    shopData[3][pageFlags[3]] = GameCanvas2.bagSlots[x][0];
                    foreTiles[3][pageFlags[3]] = (byte) x;
                    pageFlags[3]++;
                }
            }


        }
    }



    public final void buildMenuItems() {
        // Resets scroll and selection so a shorter list is never indexed past its end.
        charIndex = 0;
        anchor = 0;
        battleStep = 0;

        // frameCounter is the tab index. After rebuildLists, tab 4 has a count of 0 and gives an
        // empty list.
        menuItems = new String[pageFlags[frameCounter]];
        for (int x = 0; x < menuItems.length; x++) {
            if (frameCounter <= 2) {
                menuItems[x] = GameCanvas2.items[backTiles[frameCounter][x]].title;
            }
            switch (frameCounter) {
                case 3:
                    menuItems[x] = GameCanvas2.equipments[backTiles[frameCounter][x]].title;
                    break;
            }


        }
    }

    private void drawItemMenu(int x, int y) {
    	drawHeader();
    	GameAssets.addImageRegionEntry(276, x + 66, StageMap.cameraY, 0, 182, 48, 26, 20, (byte) 0, 22);
        drawBorderBox(x + 14 + 5, y + 38 + 22, 201, 224, 5);
        GameAssets.addArcEntry((byte) 3, x + 20 + 7, y + 38 + 3, x + 20 + 7 + 51, y + 38 + 3, 20, 6189191, 7);
        for (int k = 0; k < 4; k++) {
            GameAssets.addRectEntry((byte) 1, x + 113 + k * 25, y + 1, 22, 22, false, 20, 9169646, 7);

            GameAssets.addRectEntry((byte) 1, x + 113 + 1 + k * 25, y + 2, 20, 20, false, 20, 527638, 7);

            // The current tab's icon comes from source row 0 and the others from row 20.
            GameAssets.addImageRegionEntry(262, x + 113 + 2 + k * 25, y + 3, k * 20, (k == frameCounter ? 0 : 20), 20, 20,
                    20, (byte) 0, 6);
        }
        if (menuItems.length > 0) {
            GameAssets.addImageEntryFromBytes(135, x + 13, y + 67 + battleStep * 25,
                    GameTables.musicCues[28], 20, (byte) 0, 30);
            GameAssets.addRectEntry((byte) 1, x + 24, y + 64 + battleStep * 25, 167, 21, false, 20, 16742400, 17);
        }


            for (int k = 0; k < 5; k++) {
                GameAssets.addArcEntry((byte) 3, x + 13 + 8, y + 87 + k * 25, x + 21 + 180, y + 87 + k * 25,
                        20, 3063509, 7);
                GameAssets.addImageEntryFromBytes(135, x + 22 + 158, y + 88 + k * 25, GameTables.musicCues[26], 36, (byte) 0,
                        10);
            }
        GameAssets.addRectEntry((byte) 1, x + 15 + 6, y + 155 + 35, 196, 2, true, 20, 2523318, 7);
        drawSelectionBox(x + 199 + 10, y + 63 - 5, 115);
        if (menuItems.length > 1) {
            // Same thumb rule as the shop panel, on a 115 track with the last entry pinned to 105.
            GameAssets.addImageEntryFromBytes(135, x + 209, y + 65 + (anchor == menuItems.length - 1 ? 105 : 115 / (menuItems.length - 1) * anchor), GameTables.musicCues[23], 20, (byte) 0,
                    180);
        }
        GameAssets.addImageEntryFromBytes(135, x + 18, y + 42, GameTables.musicCues[1], 20, (byte) 0, 11);
        // Centres the current tab's label within the width of label 4.
        GameAssets.addImageEntryFromBytes(261, x + 25 + (GameTables.iconRects[4][2] - GameTables.iconRects[frameCounter][2]) / 2, y + 45, GameTables.iconRects[frameCounter],
                20, (byte) 0, 12);
        GameAssets.addRectEntry((byte) 1, x + 15 + 6, y + 155 + 35+4, 196, 87, false, 20, 1713727, 17);
        // No description in mode 37. Equipment text shows only in modes 31 and 43.
        if (menuItems.length > 0 && mode3 != 37) {
            if (frameCounter <= 2 && backTiles[frameCounter][anchor] != -1) {
                drawScrollingText(GameCanvas2.items[backTiles[frameCounter][anchor]].text, StageMap.cameraX + 15 + 15, StageMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
            }
            if (frameCounter == 3) {
                if (mode3 == 31 || mode3 == 43) {
                    drawScrollingText(GameCanvas2.equipments[backTiles[frameCounter][anchor]].text, StageMap.cameraX + 15 + 15, StageMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
                }
            }
        }
        // Five visible rows here, against six in the shop panel.
        for (int row = charIndex; row < (charIndex + 5 <= menuItems.length ? charIndex + 5 : menuItems.length); row++) {
            int i = 0;
            if (frameCounter <= 2) {
                if (backTiles[frameCounter][row] != -1) {
                    // Maps item priority to a 16-pixel icon column in sheet 263, e.g. priority 3
                    // gives column 7, drawn from x 112. Unlisted priorities fall back to column 0.
                    switch (GameCanvas2.items[backTiles[frameCounter][row]].priority) {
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
            GameAssets.addImageRegionEntry(263, x + 28 + 2, y + 82 + 3 + 25 * (row - charIndex), i << 4, 0, 16, 16, 36,
                    (byte) 0, 100);
            GameAssets.addTextEntry((byte) 4, menuItems[row], x + 54 + 7, y + 85 + 25 * (row - charIndex), 36, 3038870,
                    100);
            GameAssets.drawNumber(shopData[frameCounter][row], 150, 0, x + 54 + 7 + 112, y + 82 + 25 * (row - charIndex), 11, 11, 0, 1, 100);
        }
        if (frameCounter == 1) {
            GameAssets.addImageEntryFromBytes(135, x, y + 320, GameTables.musicCues[29], 36, (byte) 0, 9);
            GameAssets.addImageRegionEntry(70, x + 13, y + 320 - 3, 0, 30, 34, 17, 36, (byte) 0, 9);
        }

        GameAssets.addImageEntryFromBytes(137, x + 78 - 16, y + 306 + 3, GameTables.tileMap[2], 36, (byte) 1, 200);
        GameAssets.addImageEntryFromBytes(137, x + 78 + 44 + 18, y + 306 + 3, GameTables.tileMap[2], 36, (byte) 0, 200);

        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 12, y + 306 + 0, 16, 0, 18, 21, 36, (byte) 0, 200);
        GameAssets.addImageRegionEntry(137, x + 78 + 16 + 16 + 12, y + 306 + 0, 16, 0, 18, 21, 36, (byte) 0, 200);

        GameAssets.addImageEntryFromBytes(137, x + 78 + 9 - 16, y + 297 + 3, GameTables.tileMap[0], 36, (byte) 0, 200);
        GameAssets.drawNumber(GameCanvas2.money, 150, 0, x + 145 + 16, y + 295 + 3, 11, 11, 0, 1, 300);

        drawBottomBar(x,y);
    }

    public final void setShopItems(byte[] is) {
        // Shop rows are [available, kind, id] with available = 1 and kind 0.
        shopItems = new byte[is.length][3];
        for (int x = 0; x < is.length; x++) {
            shopItems[x][0] = 1;
            shopItems[x][1] = 0;
            shopItems[x][2] = is[x];
        }
    }

    public final void drawShopPanel(int x, int y, byte[][] array, int i) {
        drawShopPanel(x, y, array);
    }

    public final void setList(byte[] is) {
        // Same layout as shop rows but with kind 1. buyItem reads column 0 as the available flag
        // and column 2 as the item id.
        list = new byte[is.length][3];
        for (int x = 0; x < is.length; x++) {
            list[x][0] = 1;
            list[x][1] = 1;
            list[x][2] = is[x];
        }
    }

    /**
     * Draws the purchase prompt every frame. The purchase runs only on the frame active is set,
     * and every path that acts clears active again, so one confirm buys once.
     */
    public final void buyItem(int x, int y, int i) {
        byte available = list[cursor][0];
        byte itemId = list[cursor][2];
        if (available == 0) {
            setMode(dirY);
            return;
        }
        // Unit price scales the item's base value by count as a percentage and truncates, e.g.
        // base 120 at count 80 gives 96; the short cast wraps results above 32767.
        short price = (short) (GameCanvas2.items[itemId].offset * this.count / 100);
        String title = GameCanvas2.items[itemId].title;
        drawBorderBox(x + 120 - 72, y + 128, 144, 80, i);
        GameAssets.addTextEntry((byte) 4, new StringBuffer().append("\u4ee5").append(price * this.skillLevel).append("\u4e24\u8d2d\u4e70").toString(), x + 120, y + 128 + 12, 33, 0, i);
        GameAssets.drawNumber(this.skillLevel, 148, 0, x + 120 - 35, y + 128 + 37, 6, 7, 0, 1, i);
        drawButtonFrame(x + 120 - 20, y + 128 + 32 - 5, 0, i);
        drawButtonFrame(x + 120 - 20, y + 128 + 32 + 5, 2, i);
        GameAssets.addTextEntry((byte) 4, title, x + 120 + 5 - 9, y + 128 + 32 + score / 2, 36, 7679249, i);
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
                if (GameCanvas2.money < price * this.skillLevel) {
                    showDialog(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                    // Opens pay menu entry 0 only while smsCounts[5] is still 0.
                    if (PayMenu.smsCounts[5] == 0) {
                        flags.selectItem(0);
                    }
                    active = false;
                    return;
                }
                GameCanvas2.money -= price * this.skillLevel;
                GameCanvas2.addToBag(new byte[]{this.skillLevel, 1, itemId}, GameCanvas2.bagSlots);
                this.showDialog(new String[]{new StringBuffer().append("\u4e70\u5165 ").append(title).append("\u00d7").append(this.skillLevel)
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
            if (mode3 == 56) {
                // In mode 56 the label depends on whether the selected hero's equipment slot index
                // is occupied.
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[index][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, 11);
            }
            else if (mode3 != 30) {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, 11);
            } else {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, 11);
            }
        } else if (rows == 3) {
            if (mode3 == 56) {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18 * 2, 0, GameCanvas2.heroes[GameCanvas2.party[currentIndex]].equipment[index][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, 11);
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, 11);
            } else {
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, 11);
                GameAssets.addImageRegionEntry(259, x + 15 - 11, y + 9 - 5 + 18 * 2, 0, 22, 23, 11, 20, (byte) 0, 11);
            }
        }
        // Highlights row menuSel, 18 pixels per slot box.
        GameAssets.addRectEntry((byte) 1, x + 2, y + menuSel * 18 + 2, 26, 14, true, 20, 62971, 10);
    }

    private void removeItem() {
        byte kind;
        // Kind 0 (equipment) cannot be dropped and only shows a message. Other kinds are removed
        // from the bag and from tab 1.
        if ((kind = GameCanvas2.bagSlots[cursor][1]) == 0) {
            showDialog(new String[]{"\u4e0d\u53ef\u4e22\u5f03"});
        } else {
            GameCanvas2.removeFromBag(cursor, GameCanvas2.bagSlots);
            boolean shifting = false;
            // Requires menuItems to be non-empty, or the array length is negative.
            byte[] array2 = new byte[this.menuItems.length - 1];
            // shift the entries after the removed one up by one
            for (int x = 0; x < this.shopData[1].length; x++) {
                if (cursor == x) {
                    shifting = true;
                }
                if (shifting && x < this.shopData[1].length - 1) {
                    this.backTiles[1][x] = this.backTiles[1][x + 1];
                    this.shopData[1][x] = this.shopData[1][x + 1];
                }
            }
            this.pageFlags[1]--;
            for (int x2 = 0; x2 < array2.length; x2++) {
                array2[x2] = this.backTiles[1][x2];
            }
            for (int x3 = 0; x3 < array2.length; x3++) {
                this.backTiles[1][x3] = array2[x3];
            }
            for (int x4 = 0; x4 < array2.length; x4++) {
                array2[x4] = this.shopData[1][x4];
            }
            for (int x5 = 0; x5 < array2.length; x5++) {
                this.shopData[1][x5] = array2[x5];
            }
            // Rebuilds the visible names from tab 1 so the list matches the shortened arrays.
            this.menuItems = new String[this.pageFlags[1]];
            for (int x6 = 0; x6 < this.menuItems.length; x6++) {
                this.menuItems[x6] = GameCanvas2.items[this.backTiles[1][x6]].title;
            }
        }
        this.setMode((byte) 31);
        // Returns to the tab saved in cursorY.
        GameCanvas.frameCounter = GameCanvas.cursorY;
    }

    private void drawToggle(int x, int y, int size, int state, int layer) {
        for (int k = 0; k < 2; k++) {
            drawSlotBox(x + 85 + k * 40, y, layer);
        }
        // music, 0 or 1, picks which of the two boxes, 40 pixels apart, is highlighted.
        GameAssets.addRectEntry((byte) 1, x + 85 + 2 + this.music * 40, y + 2, 26, 14, true, 20, 62971, layer);
        // state swaps which label image appears in which box.
        GameAssets.addImageRegionEntry(259, x + 85 + 3, y + 3, 0, (state == 0 ? 33 : 0), 23, 11, 20, (byte) 0, layer);
        GameAssets.addImageRegionEntry(259, x + 85 + 3 + 40, y + 3, 0, (state == 0 ? 0 : 33), 23, 11, 20, (byte) 0, layer);
    }

    /**
     * Clears active as well, so a pending confirm does not carry into mode 37.
     */
    private void cancelEquip() {
        this.setMode((byte) 37);
        GameCanvas.frameCounter = GameCanvas.cursorY;
        this.equipCursor = (byte) 0;
        active = false;
    }


}
