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

    protected static final Font font = Font.getFont(0, 0, 8);
    public static int score;
    static byte state2;
    static int menuCursor;
    static int rollingIndex;
    public static byte[] party;
    public static int tick;
    static byte state3;
    Data data;
    public static String message;
    private byte[] actionBuffer = new byte[3];
    static byte state7;
    static String[][] screenLayouts;
    static String[][] menuHints;
    static byte[][] rowCounts;
    static byte[][] itemIds;
    int cursorX = 0;
    int cursorY = 0;
    static byte slotIndex;
    static byte[] timeLeft;
    static byte isMinus;
    static byte[] isDead;
    static byte dust;
    static byte battlePhase;
    static boolean pendingSelect;
    private static boolean swapPending;
    int selectedIndex;
    String[] label;
    static int rootX;
    byte[] itemBuffer;
    static int randSeed;
    static boolean dialogActive;
    static byte selection;
    static int shadowTimer;
    public static boolean lastExit;
    private static byte dialogIndex;
    private static String[] dialogLines;
    private static boolean menuActive;
    private byte state5;
    private static short freezeTicks;
    private static String[] glyphStrings;
    private static byte[][] saveTimes;
    private static byte[][] saveParties;
    private static byte[][] trgtAID;
    private Calendar calendar;
    private byte stateId;
    static boolean savedFlag;
    private static byte yDrift;
    private static byte zDrift;
    private short[] imageIds;

    /**
     * Swaps two party slots, then rebuilds Data.party from the first three slots, dropping -1
     * entries and keeping their order. For example, party {0, -1, 2} gives Data.party {0, 2}.
     * party needs at least three entries.
     */
    public final void swapPartySlots(int i, int j) {
        byte b = party[i];
        party[i] = party[j];
        party[j] = b;
        swapPending = false;
        int count = 0;
        for (int i2 = 0; i2 < 3; i2++) {
            if (party[i2] != -1) {
                count++;
            }
        }
        // rebuild the active party without the empty (-1) slots
        Data.party = new byte[count];
        for (int i3 = 0, k = 0; i3 < 3; i3++) {
            if (party[i3] != -1) {
                Data.party[k] = party[i3];
                k++;
            }
        }
        // actionBuffer mirrors Data.party with ids 2 and 3 exchanged, so Data.party {0, 2} gives
        // {0, 3}. Each entry is assigned from Data.party before either test, so an id is swapped
        // at most once.
        actionBuffer = new byte[Data.party.length];
        for (int i4 = 0; i4 < (Data.party.length > 3 ? 3 : Data.party.length); i4++) {
            actionBuffer[i4] = Data.party[i4];
            if (Data.party[i4] == 3) {
                actionBuffer[i4] = 2;
            }
            if (Data.party[i4] == 2) {
                actionBuffer[i4] = 3;
            }
        }
    }

    public final void keyReleased(int key) {
        // lastExit is cleared on every key release, whatever the mode.
        lastExit = false;
        switch (state2) {
            case 7:
                Data.releaseKeys();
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
        dialogIndex = 0;
        dialogLines = strArr;
        menuActive = true;
    }

    public static void openDialog(String[] strArr) {
        dialogIndex = 0;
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
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX + array[Math.min(dialogIndex, 15)], StageMap.cameraY + 160 - h / 2, 240, h, true, 20, 3825377, 29999);
        for (int i = 0; i < count; i++) {
            GameAssets.addTextEntry((byte) 4, dialogLines[i], StageMap.cameraX + 120 + array[Math.min(dialogIndex, 15)], StageMap.cameraY + 160 - (h / 2) + 12 + i * 20, 33, 16777215, 29999);
        }
        if (state2 == 26) {
            // in dialog mode the box stays at frame 4 until the index is advanced elsewhere
            if (dialogIndex < 4 || dialogIndex > 4) {
                dialogIndex++;
            }
        } else {
            dialogIndex++;
        }
        // The box closes once dialogIndex reaches 11 (16 - 5). Closing in mode 26 picks the next
        // mode: 34 with battlePhase reset when pendingSelect is set, otherwise 19 in battle and 7
        // outside it.
        if (dialogIndex >= array.length - 5) {
            dialogIndex = 0;
            menuActive = false;
            if (state2 == 26) {
                byte b;
                if (pendingSelect) {
                    battlePhase = 0;
                    b = 34;
                } else {
                    b = Data.inBattle ? (byte) 19 : (byte) 7;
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
        // Remembers the running mode in state5 and switches to 9. This is skipped when the mode is
        // already 9 or 58, so a second notify does not overwrite state5 with 9. Modes 0 and below
        // are left alone. showNotify and hideNotify both do this and pause the music.
        if (state2 > 0 && state2 != 9 && state2 != 58) {
            state5 = state2;
            state2 = 9;
        }
        MusicPlayer.pauseTrack();
        repaint();
    }

    public final void hideNotify() {
        if (state2 > 0 && state2 != 9 && state2 != 58) {
            state5 = state2;
            state2 = 9;
        }
        MusicPlayer.pauseTrack();
        repaint();
    }


    private static char[] colorCodes;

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

    private static RecordStore rs;

    private static void openRecordStore() {
        try {
            // Opens the store, creating it if missing. On failure rs keeps its previous value.
            rs = RecordStore.openRecordStore("sg_sntmj", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void closeRecordStore() {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSmsRecord() {
        openRecordStore();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.write(SmsData.smsCounts);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // SMS counts live in record 3. When that record does not exist yet, addRecord takes
            // the next free id, which is 3 only if records 1 and 2 already exist. The finally
            // block closes the store on every path, including the early returns.
            rs.setRecord(3, byteArray, 0,
                    byteArray.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return;
        } catch (InvalidRecordIDException e3) {
            try {
                rs.addRecord(SmsData.smsCounts, 0,
                        SmsData.smsCounts.length);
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

    private boolean saveMode;

    // saves slot i one step per call; returns true once the save has finished
    public final boolean gamePlay(int i) {
        this.calendar = Calendar.getInstance();

        // Each call runs one step and then advances stateId. Steps 0, 1 and 5 to 7 do nothing, 2
        // takes the slot snapshot, 3 opens the store and 4 writes the record. Step 8 returns true
        // without advancing, so later calls keep returning true until stateId is reset. A failure
        // in step 4 sets stateId to 0, clears saveMode, shows an error dialog and returns false.
        switch (this.stateId) {
            case 2:
                Data.recordPosition(Data.actors[Data.currentIndex].getX(), Data.actors[Data.currentIndex].getY(), Data.actors[Data.currentIndex].facing, Data.actors[Data.currentIndex].mapId);
                // Calendar field 2 is MONTH, which is zero-based, hence the +1. Field 5 is
                // DAY_OF_MONTH, 11 is HOUR_OF_DAY and 12 is MINUTE. The day stored here is never
                // 0, which is what lets loadGame treat a day of 0 as an empty slot.
                saveTimes[i][0] = (byte) (this.calendar.get(2) + 1);
                saveTimes[i][1] = (byte) this.calendar.get(5);
                saveTimes[i][2] = (byte) this.calendar.get(11);
                saveTimes[i][3] = (byte) this.calendar.get(12);
                // This stores the same array object as Data.party, not a copy.
                saveParties[i] = Data.party;
                // One level per party member, so trgtAID and saveParties always have equal length
                // and the record stores a single count for both.
                trgtAID[i] = new byte[Data.party.length];
                for (int i2 = 0; i2 < Data.party.length; i2++) {
                    trgtAID[i][i2] = Data.songIndex[Data.party[i2]].level;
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
                    for (int i3 = 0; i3 < saveTimes[i].length; i3++) {
                        dataOutputStream.writeByte(saveTimes[i][i3]);
                    }
                    dataOutputStream.writeByte(saveParties[i].length);
                    for (int i4 = 0; i4 < saveParties[i].length; i4++) {
                        dataOutputStream.writeByte(saveParties[i][i4]);
                    }
                    for (int i5 = 0; i5 < trgtAID[i].length; i5++) {
                        dataOutputStream.writeByte(trgtAID[i][i5]);
                    }
                    for (int i6 = 0; i6 < 500; i6++) {
                        dataOutputStream.writeByte(GameVars.vars[i6]);
                    }
                    for (int i7 = 0; i7 < 10; i7++) {
                        for (int i8 = 0; i8 < 3; i8++) {
                            dataOutputStream.writeShort(GameVars.monthStats[i7][i8]);
                        }
                    }
                    dataOutputStream.writeShort(Data.val);
                    dataOutputStream.writeShort(Data.em);
                    dataOutputStream.writeShort(Data.shadowK);
                    dataOutputStream.writeBoolean(Data.compFlipH);
                    dataOutputStream.writeByte(Data.currentIndex);
                    dataOutputStream.writeByte(yDrift);
                    dataOutputStream.writeByte(zDrift);
                    dataOutputStream.writeByte(Data.menuIds);
                    dataOutputStream.writeShort(freezeTicks);
                    for (int i9 = 0; i9 < timeLeft.length; i9++) {
                        dataOutputStream.writeByte(timeLeft[i9]);
                    }
                    dataOutputStream.writeByte(isMinus);
                    for (int i10 = 0; i10 < isDead.length; i10++) {
                        dataOutputStream.writeByte(isDead[i10]);
                    }
                    dataOutputStream.writeByte(dust);
                    dataOutputStream.writeInt(Data.financeStats);
                    for (int i11 = 0; i11 < Data.shoppingCarts.length; i11++) {
                        for (int i12 = 0; i12 < Data.shoppingCarts[i11].length; i12++) {
                            dataOutputStream.writeByte(Data.shoppingCarts[i11][i12]);
                        }
                    }
                    for (int i11 = 0; i11 < MapState.flags.length; i11++) {
                        for (int i12 = 0; i12 < MapState.flags[i11].length; i12++) {
                            dataOutputStream.writeByte(MapState.flags[i11][i12]);
                        }
                    }
                    for (int i11 = 0; i11 < MapState.events.length; i11++) {
                        for (int i12 = 0; i12 < MapState.events[i11].length; i12++) {
                            // eventStates is refreshed from element 3 of each event before
                            // writing, and loadGame copies it back the same way.
                            MapState.eventStates[i11][i12] = MapState.events[i11][i12][3];
                            dataOutputStream.writeByte(MapState.eventStates[i11][i12]);
                        }
                    }
                    dataOutputStream.writeByte(Data.party.length);
                    for (int i13 = 0; i13 < Data.party.length; i13++) {
                        dataOutputStream.writeByte(Data.party[i13]);
                    }
                    for (int i14 = 0; i14 < 5; i14++) {
                        dataOutputStream.writeByte(Data.songIndex[i14].level);
                        dataOutputStream.writeShort(Data.songIndex[i14].key);
                        dataOutputStream.writeShort(Data.songIndex[i14].v1);
                        dataOutputStream.writeByte(Data.songIndex[i14].v2);
                        dataOutputStream.writeShort(Data.songIndex[i14].mm);
                        dataOutputStream.writeByte(Data.songIndex[i14].atk);
                        dataOutputStream.writeInt(Data.songIndex[i14].v3);
                        dataOutputStream.writeByte(Data.songIndex[i14].grade);
                        dataOutputStream.writeByte(Data.songIndex[i14].rank);
                        dataOutputStream.writeInt(Data.songIndex[i14].exp);
                        dataOutputStream.writeInt(Data.songIndex[i14].nextExp);
                        for (int i15 = 0; i15 < Data.songIndex[i14].v5.length; i15++) {
                            dataOutputStream.writeShort(Data.songIndex[i14].v5[i15]);
                        }
                        for (int i16 = 0; i16 < Data.songIndex[i14].v6.length; i16++) {
                            for (int i17 = 0; i17 < Data.songIndex[i14].v6[i16].length; i17++) {
                                dataOutputStream.writeByte(Data.songIndex[i14].v6[i16][i17]);
                            }
                        }
                        // v7 is written with a one-byte count, 0 for null. It must hold at most
                        // 127 entries, or the count reads back negative and loading fails.
                        dataOutputStream.writeByte(Data.songIndex[i14].v7 == null ? 0 : Data.songIndex[i14].v7.length);
                        if (Data.songIndex[i14].v7 != null) {
                            for (int i18 = 0; i18 < Data.songIndex[i14].v7.length; i18++) {
                                dataOutputStream.writeByte(Data.songIndex[i14].v7[i18]);
                            }
                        }
                    }
                    for (int i19 = 0; i19 < party.length; i19++) {
                        dataOutputStream.writeByte(party[i19]);
                    }
                    // v5 is written a second time here. loadGame also reads it twice and keeps the
                    // second copy, so both writes must stay for the offsets to line up.
                    for (int i20 = 0; i20 < 5; i20++) {
                        for (int i21 = 0; i21 < Data.songIndex[i20].v5.length; i21++) {
                            dataOutputStream.writeShort(Data.songIndex[i20].v5[i21]);
                        }
                    }
                    for (int i22 = 0; i22 < Data.songIndex.length; i22++) {
                        for (int i23 = 0; i23 < Data.songIndex[i22].v1_v4.length; i23++) {
                            dataOutputStream.writeShort(Data.songIndex[i22].v1_v4[i23]);
                        }
                    }
                    dataOutputStream.writeBoolean(savedFlag);
                    for (int i24 = 0; i24 < Data.songsLocked.length; i24++) {
                        dataOutputStream.writeByte(Data.songsLocked[i24]);
                    }
                    dataOutputStream.writeByte(Data.music);
                    dataOutputStream.writeBoolean(PlayerScene.isSwimming);
                    byte[] byteArray2 = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    dataOutputStream.close();
                    try {
                        // RMS record ids start at 1, so slot i lives in record i+1. If setRecord
                        // fails, addRecord takes the store's next free id, which equals i+1 only
                        // when all lower records already exist.
                        rs.setRecord(i + 1, byteArray2, 0, byteArray2.length);
                    } catch (Exception e2) {
                        rs.addRecord(byteArray2, 0, byteArray2.length);
                    }
                    rs.closeRecordStore();
                    break;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    stateId = 0;
                    saveMode = false;
                    showDialog(new String[]{"保存出错！"});
                    return false;
                }
            case 8:
                return true;
            default:
                break;
        }
        this.stateId++;
        return false;
    }

    // reads slot i; with fullLoad false only the slot summary and the swimming flag are read
    public final boolean loadGame(int i, boolean fullLoad) {
        openRecordStore();
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rs.getRecord(i + 1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i2 = 0; i2 < saveTimes[i].length; i2++) {
                saveTimes[i][i2] = dataInputStream.readByte();
            }
            // One count byte sizes both saveParties and trgtAID, matching how gamePlay writes
            // them. A negative count throws, and the method returns false.
            byte readByte = dataInputStream.readByte();
            saveParties[i] = new byte[readByte];
            trgtAID[i] = new byte[readByte];
            for (int i2 = 0; i2 < saveParties[i].length; i2++) {
                saveParties[i][i2] = dataInputStream.readByte();
            }
            for (int i2 = 0; i2 < trgtAID[i].length; i2++) {
                trgtAID[i][i2] = dataInputStream.readByte();
            }
            if (fullLoad) {
                // a day of 0 marks an empty slot
                if (saveTimes[i][1] == 0) {
                    data.resetGame();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    rs.closeRecordStore();
                    return false;
                }
                // Fields are assigned as they are read. A short or damaged record therefore fails
                // partway, with the earlier fields already overwritten and the method returning
                // false.
                GameVars.vars = new byte[500];
                for (int i2 = 0; i2 < 500; i2++) {
                    GameVars.vars[i2] = dataInputStream.readByte();
                }
                GameVars.monthStats = new short[10][3];
                for (int i2 = 0; i2 < 10; i2++) {
                    for (int i3 = 0; i3 < 3; i3++) {
                        GameVars.monthStats[i2][i3] = dataInputStream.readShort();
                    }
                }
                Data.val = dataInputStream.readShort();
                Data.em = dataInputStream.readShort();
                Data.shadowK = dataInputStream.readShort();
                Data.compFlipH = dataInputStream.readBoolean();
                Data.currentIndex = dataInputStream.readByte();
                yDrift = dataInputStream.readByte();
                zDrift = dataInputStream.readByte();
                Data.menuIds = dataInputStream.readByte();
                freezeTicks = dataInputStream.readShort();
                for (int i2 = 0; i2 < timeLeft.length; i2++) {
                    timeLeft[i2] = dataInputStream.readByte();
                }
                isMinus = dataInputStream.readByte();
                for (int i2 = 0; i2 < isDead.length; i2++) {
                    isDead[i2] = dataInputStream.readByte();
                }
                dust = dataInputStream.readByte();
                Data.financeStats = dataInputStream.readInt();
                for (int i2 = 0; i2 < Data.shoppingCarts.length; i2++) {
                    for (int i3 = 0; i3 < Data.shoppingCarts[i2].length; i3++) {
                        Data.shoppingCarts[i2][i3] = dataInputStream.readByte();
                    }
                }
                for (int i2 = 0; i2 < MapState.flags.length; i2++) {
                    for (int i3 = 0; i3 < MapState.flags[i2].length; i3++) {
                        MapState.flags[i2][i3] = dataInputStream.readByte();
                    }
                }
                for (int i2 = 0; i2 < MapState.events.length; i2++) {
                    for (int i3 = 0; i3 < MapState.events[i2].length; i3++) {
                        MapState.eventStates[i2][i3] = dataInputStream.readByte();
                        MapState.events[i2][i3][3] = MapState.eventStates[i2][i3];
                    }
                }
                Data.party = new byte[dataInputStream.readByte()];
                for (int i2 = 0; i2 < Data.party.length; i2++) {
                    Data.party[i2] = dataInputStream.readByte();
                }
                for (int i2 = 0; i2 < 5; i2++) {
                    Data.songIndex[i2].level = dataInputStream.readByte();
                    Data.songIndex[i2].key = dataInputStream.readShort();
                    Data.songIndex[i2].v1 = dataInputStream.readShort();
                    Data.songIndex[i2].v2 = dataInputStream.readByte();
                    Data.songIndex[i2].mm = dataInputStream.readShort();
                    Data.songIndex[i2].atk = dataInputStream.readByte();
                    Data.songIndex[i2].v3 = dataInputStream.readInt();
                    Data.songIndex[i2].grade = dataInputStream.readByte();
                    Data.songIndex[i2].rank = dataInputStream.readByte();
                    Data.songIndex[i2].exp = dataInputStream.readInt();
                    Data.songIndex[i2].nextExp = dataInputStream.readInt();
                    for (int i3 = 0; i3 < Data.songIndex[i2].v5.length; i3++) {
                        Data.songIndex[i2].v5[i3] = dataInputStream.readShort();
                    }
                    for (int i3 = 0; i3 < Data.songIndex[i2].v6.length; i3++) {
                        for (int i4 = 0; i4 < Data.songIndex[i2].v6[i3].length; i4++) {
                            Data.songIndex[i2].v6[i3][i4] = dataInputStream.readByte();
                        }
                    }
                    // A count of 0 leaves whatever v7 already holds, so a null v7 in the record
                    // does not clear one loaded earlier.
                    byte readByte2 = dataInputStream.readByte();
                    if (readByte2 != 0) {
                        Data.songIndex[i2].v7 = new byte[readByte2];
                        for (int i3 = 0; i3 < Data.songIndex[i2].v7.length; i3++) {
                            Data.songIndex[i2].v7[i3] = dataInputStream.readByte();
                        }
                    }
                }
                // party is filled in place using its current length, which must equal its length
                // when the slot was written.
                for (int i2 = 0; i2 < party.length; i2++) {
                    party[i2] = dataInputStream.readByte();
                }
                for (int i2 = 0; i2 < 5; i2++) {
                    for (int i3 = 0; i3 < Data.songIndex[i2].v5.length; i3++) {
                        Data.songIndex[i2].v5[i3] = dataInputStream.readShort();
                    }
                }
                for (int i2 = 0; i2 < Data.songIndex.length; i2++) {
                    for (int i3 = 0; i3 < Data.songIndex[i2].v1_v4.length; i3++) {
                        Data.songIndex[i2].v1_v4[i3] = dataInputStream.readShort();
                    }
                }
                savedFlag = dataInputStream.readBoolean();
                for (int i2 = 0; i2 < Data.songsLocked.length; i2++) {
                    Data.songsLocked[i2] = dataInputStream.readByte();
                }
                Data.music = dataInputStream.readByte();
            }
            PlayerScene.isSwimming = dataInputStream.readBoolean();
            byteArrayInputStream.close();
            dataInputStream.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void drawShop(int x, int y) {
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 0, 0);
        drawBackdrop();
        String[] items = {"购买5000金钱", "购买3级",
                "不遇敌【主角光环】"};
        // Only the first yDrift items are listed, so yDrift must be at most 3. Rows are 22 px
        // apart from y + 50, matching the selection box below, and the text x works out to x +
        // 121.
        for (int i = 0; i < yDrift; i++) {
            boolean selected = menuCursor == i;
            String text = new StringBuffer().append(items[i]).append("").toString();
            GameAssets.addTextEntry((byte) 4, text, x + 120 - 80 + 80 + 1, y + 50 + i * 22 + 10 - 1, 33, selected ? 999858 : 7208956, 11);
        }
        drawSelectionBox(x + 120 - 80, y + 50 + menuCursor * 22, 160, 20, 1, true);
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
        // imageIds must be set before this runs. Image 145 is released on every call as well.
        for (int i = 0; i < imageIds.length; i++) {
            GameAssets.releaseImage(imageIds[i]);
        }
        GameAssets.releaseImage(145);
    }

}
