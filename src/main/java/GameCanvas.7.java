import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    protected static final Font font = Font.getFont(0, 0, 8);
    public static int ClearColor;
    static byte mode3;
    static byte dirY;
    static int frameCounter;
    static int cursorY;
    GameCanvas2 engine;
    static GameCanvas instance;
    MusicPlayer dialog = new MusicPlayer();
    static PayMenu flags;
    public static String message;
    private byte[] actionBuffer = new byte[3];
    static byte phase;
    static String[][] labels2;
    static String[][] menuHints;
    static byte[][] labelIds;
    static byte[][] dataRows;
    int scrollOffset2 = 0;
    int frame2 = 0;
    static byte[] allIdx;
    int anchor;
    byte[][] shopData;
    static int experience;
    static boolean shifting;
    private byte[][] battleMap;
    private byte equipPick;
    static byte cursor;
    int columns;
    byte music;
    private byte equipCursor;
    static boolean active;
    private byte saveSlot;
    private boolean saving;
    static byte difficulty;
    static int resultCount;
    private int frame;
    static int coinCount;
    static int stage;
    private boolean choiceYes;
    private int cameraY;
    private static RecordStore recordStore;
    private static byte saveSlotCount;
    private static byte[][] savedTimes;
    private static byte[][] savedTeams;
    private static byte[][] savedSlots;
    private byte saveProgress;

    private void useItem(int x, int y, int layer) {
        byte kind = GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].kind;
        if (mode3 != 19) {
            this.drawPartyPanel(x - 5, y - 14, kind, 2000);
        }

        if (active) {
            // A healing item aimed at one member who already has full health is refused before
            // anything is spent.
            if ((GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].height != 0 || GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].width != 0) && GameCanvas2.heroes[GameCanvas2.party[this.equipCursor]].health == GameCanvas2.heroes[GameCanvas2.party[this.equipCursor]].maxHealth && kind == 1) {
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
                    if ((GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].height != 0 || GameCanvas2.items[GameCanvas2.bagSlots[cursor][2]].width != 0) && GameCanvas2.heroes[GameCanvas2.party[i]].health != GameCanvas2.heroes[GameCanvas2.party[i]].maxHealth) {
                        used = 1;
                    }
                }

                // used stays 0 when every member is at full health or the item heals nothing. The
                // item is then kept and the menu returns to mode 31.
                if (used == 0) {
                    String[] lines = new String[]{"角色血满，无须用药"};
                    showDialog(lines);
                    setMode((byte) 31);
                    frameCounter = cursorY;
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
                if (this.shopData[1][this.anchor] > 0) {
                    --this.shopData[1][this.anchor];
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
            GameAssets.addImageEntryFromBytes(74 + this.actionBuffer[i], x + 85 - 55, y + 127 + i * 88, this.battleMap[this.actionBuffer[i]], 36, (byte) 0, layer + 7);
            if (mode3 != 40) {
                GameAssets.addImageRegionEntry(281, x + 168 - 42, y + 73 - 18 + i * 87, 0, 105, 30, 15, 20, (byte) 0, layer + 12);
                GameAssets.drawNumber(GameCanvas2.heroes[GameCanvas2.party[i]].rank, 150, 0, x + 203 - 42, y + 87 - 18 + i * 87, 11, 11, 0, 3, layer + 13);
                // Bar width is scaled to 58 px. For example, health 30 of 60 gives 29. Integer
                // division rounds down.
                drawProgressBar(x + 49 + 13 + 59, y + 4 - 10 + i * 90 - 19 + 102, 2, 58, GameCanvas2.heroes[GameCanvas2.party[i]].health * 58 / GameCanvas2.heroes[GameCanvas2.party[i]].maxHealth);
                drawProgressBar(x + 49 + 13 + 59, y + 15 + i * 90 - 19 + 102, 0, 58, GameCanvas2.heroes[GameCanvas2.party[i]].mana * 58 / GameCanvas2.heroes[GameCanvas2.party[i]].stamina);
            } else {
                GameAssets.addImageEntryFromBytes(135, x + 109, y + 89 - 37 + i * 87, GameTables.musicCues[0], 20, (byte) 0, 2106);
                GameAssets.addImageEntryFromBytes(135, x + 109 + 32, y + 89 - 37 + 9 + i * 87, GameTables.musicCues[1], 20, (byte) 0, 2105);
                GameAssets.addImageEntryFromBytes(135, x + 109, y + 89 + i * 87, GameTables.musicCues[0], 20, (byte) 0, 2106);
                GameAssets.addImageEntryFromBytes(135, x + 109 + 32, y + 89 + 9 + i * 87, GameTables.musicCues[1], 20, (byte) 0, 2105);
                GameAssets.addImageRegionEntry(263, x + 120, y + 63 + i * 87, 128, 0, 16, 16, 20, (byte) 0, 2200);
                GameAssets.addImageRegionEntry(263, x + 120, y + 63 + i * 87 + 37, 128, 0, 16, 16, 20, (byte) 0, 2200);
                if (GameCanvas2.heroes[GameCanvas2.party[i]].equipment[0][0] != 0) {
                    GameAssets.addTextEntry((byte) 4, "" + GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[i]].equipment[0][2]].name, x + 146, y + 63 + i * 87, 20, 16777215, 3000);
                }

                if (GameCanvas2.heroes[GameCanvas2.party[i]].equipment[1][0] != 0) {
                    GameAssets.addTextEntry((byte) 4, "" + GameCanvas2.equipments[GameCanvas2.heroes[GameCanvas2.party[i]].equipment[1][2]].name, x + 146, y + 37 + 63 + i * 87, 20, 16777215, 3000);
                }

                if (this.cameraY == 2) {
                    drawBorderBox(StageMap.cameraX + 40, StageMap.cameraY + 160 - 60, 150, 60, 3340);
                    GameAssets.addTextEntry((byte) 4, "是否替换饰品", x + 63, y + 109, 20, 0, 3400);
                    GameAssets.addTextEntry((byte) 4, "是", x + 66, y + 142 - 8, 20, this.choiceYes ? 16711680 : 0, 3500);
                    GameAssets.addTextEntry((byte) 4, "否", x + 154, y + 142 - 8, 20, !this.choiceYes ? 16711680 : 0, 3500);
                }
            }
        }

        // In mode 37 the highlight follows the item's target type. Otherwise cameraY picks the
        // stage: member, equipment slot, or yes/no prompt.
        if (mode3 != 37) {
            if (this.cameraY == 0) {
                drawHighlight(x - 30 + 59, y + this.equipCursor * 90 - 61 + 102, 190, 90, layer, true);
            } else if (this.cameraY == 1) {
                // equipPick 1 moves the highlight down 37 px onto the second equipment row.
                drawHighlight(x + 104 + 5, y + 52 + this.equipCursor * 87 + (this.equipPick == 1 ? 37 : 0), 37, 37, layer + 300, true);
            } else if (this.cameraY == 2) {
                // Choosing "否" shifts the highlight 88 px right, under the second answer.
                drawHighlight(x + 65 + (!this.choiceYes ? 88 : 0), y + 142 - 8, 17, 17, layer + 2900, true);
            }
        } else {
            // 1 highlights the selected member, 2 the whole party
            if (targetType == 1) {
                drawHighlight(x - 30 + 59, y + this.equipCursor * 90 - 61 + 102, 190, 90, layer, true);
            } else if (targetType == 2) {
                for (int i = 0; i < GameCanvas2.party.length; ++i) {
                    drawHighlight(x - 30 + 59, y + i * 90 - 61 + 102, 190, 90, layer, true);
                }
            }
        }

    }

    private static void applyItem(Fighter fighter, EntryData item) {
        if (item.height > 0) {
            // height is a percentage of maxHealth and is truncated, and width is added as a flat
            // amount. With maxHealth 200, height 25 and width 10, health rises by 50 + 10, then is
            // capped at maxHealth.
            fighter.health += fighter.maxHealth * item.height / 100;
        }

        fighter.health += item.width;
        // The cooldown is overwritten on each use, not added to.
        fighter.skillCooldown = item.group * 10;
        fighter.health = Math.min(fighter.health, fighter.maxHealth);
        if (item.title.equals("培元丹")) {
            fighter.itemBonuses[0] += 2;
        }

        if (item.title.equals("试炼果")) {
            ++fighter.itemBonuses[1];
        }

        if (item.title.equals("凝心丸")) {
            fighter.itemBonuses[2] += 10;
        }

        if (item.title.equals("归元散")) {
            ++fighter.itemBonuses[3];
        }

        if (item.title.equals("背水秘药")) {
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

        drawHighlight(x + 32 + 14, y + 58 + 5 + 125 * this.saveSlot, 156, 80, 10, true);
        if (this.saving) {
            int popupLayer = 11;
            drawBorderBox(x + 70, y + 140, 100, 40, popupLayer);
            GameAssets.addTextEntry((byte) 4, "保存中", x + 70 + 50, y + 140 + 14, 33, 0, popupLayer);
            // The fill assumes saveProgress runs from 0 to 8. For example, 4 gives 40 of the 80
            // px. saveGame is retried every frame until it returns true.
            GameAssets.addRectEntry((byte) 1, x + 70 + 10, y + 140 + 40 - 6, 80 * this.saveProgress / 8, 3, true, 20, 16711680, popupLayer);
            GameAssets.addRectEntry((byte) 1, x + 70 + 10, y + 140 + 40 - 6, 80, 3, false, 20, 0, popupLayer);
            if (this.saveGame((int) this.saveSlot)) {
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
                    GameCanvas2.initMaps();
                }

                if (frameCounter == 4) {
                    this.engine.initHeroes();
                    this.engine.initItems();
                    this.engine.initEquipment();
                    this.engine.initSkills();
                }

                if (frameCounter == 5) {
                    GameTables.scoreTable = new short[5][7];

                    for (int i = 0; i < 5; ++i) {
                        GameTables.scoreTable[i][0] = GameTables.spawnPoints[i][3];
                        GameTables.scoreTable[i][1] = GameTables.spawnPoints[i][7];
                        GameTables.scoreTable[i][2] = GameTables.spawnPoints[i][8];
                        GameTables.scoreTable[i][3] = GameTables.spawnPoints[i][11];
                        GameTables.scoreTable[i][4] = GameTables.spawnPoints[i][8];
                        GameTables.scoreTable[i][5] = GameTables.spawnPoints[i][2];
                        GameTables.scoreTable[i][6] = GameTables.spawnPoints[i][10];
                    }

                    this.engine.initEnemies();
                    GameCanvas2.initShops();
                }

                // Although it appears last, this block runs first, on frame 2; frames 3, 4 and 5
                // then load maps, then heroes, items, equipment and skills, then scores, enemies
                // and shops. Each block fires once because frameCounter rises by one every call.
                if (frameCounter == 2) {
                    flags = new PayMenu(this.engine);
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

                    loadSlot(0, false);
                    loadSlot(1, false);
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

                    GameTables.musicCues = GameCanvas2.loadTable("/data/gy.bin");
                    GameTables.effectTable = GameCanvas2.loadTable("/data/cz.bin");
                    GameTables.tileMap = GameCanvas2.loadTable("/data/sd.bin");
                    GameCanvas2.loadTable("/data/xt.bin");
                    GameTables.collisionMap = GameCanvas2.loadTable("/data/zd.bin");
                    GameCanvas2.loadTable("/data/zc.bin");
                    GameAssets.releaseImagesExcept(GameTables.eventQueue);
                    // This runs after the release call, so slot 32 refers to the same entry as
                    // slot 6.
                    GameTables.eventQueue[32] = GameTables.eventQueue[6];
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
            this.frame = 0;
        }

        g.setColor(stage);

        for (int i = 0; i < text.length(); ++i) {
            if (this.frame >= i) {
                // Characters run in columns from x 200 leftward, 20 px apart, with 2 * resultCount
                // characters per column. The second half of a column is pushed down a further (6 -
                // resultCount) rows. With resultCount 3, character 4 sits in column 0 at y 50 + 80
                // + 60 = 190, and character 6 starts column 1 at x 180. resultCount must be at
                // least 1, or the division throws.
                GameAssets.addTextEntryAround((byte) 4, text.substring(i, i + 1), 200 - i / (2 * resultCount) * 20 + StageMap.cameraX, 50 + StageMap.cameraY + i % (2 * resultCount) * 20 + (i % (2 * resultCount) > resultCount - 1 ? 6 - resultCount : 0) * 20, 36, 0, 16777215, 1000);
            }
        }

        // Difficulty sets the reveal speed: one character every 2, 4 or 6 frames. Any other value
        // never advances frame, so the text stops at its first character.
        switch (difficulty) {
            case 1:
                if (frameCounter % 2 == 0) {
                    ++this.frame;
                }
                break;
            case 2:
                if (frameCounter % 4 == 0) {
                    ++this.frame;
                }
                break;
            case 3:
                if (frameCounter % 6 == 0) {
                    ++this.frame;
                }
                break;
            default:
                break;
        }

        ++frameCounter;
        // Once the last character is showing, coinCount counts down one per frame. It acts as a
        // hold time before mode 7 takes over.
        if (this.frame >= text.length() - 1) {
            --coinCount;
            if (coinCount <= 0) {
                setMode((byte) 7);
            }
        }

    }
}
