import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas {
    protected static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int score;
    static byte mode3;
    static byte prevMode;
    static int stateCounter;
    public static int frameCount;
    GameCanvas2 engine;
    MusicPlayer dialog = new MusicPlayer();
    static byte nextMode;
    static String[][] labels2;
    int scrollOffset2 = 0;
    int frame2 = 0;
    static boolean resumePending;
    private String[] entries;
    private String bannerText;
    private static String statusText;
    static int lastKey;
    static String footerText;
    static String[] infoLines;
    static String[] creditLines;
    private static char[] charBuffer;
    private static int scrollStart;
    private static int hitFlash;
    private static int blinkTimer;
    private static int headSide;
    private static boolean escPressed;
    static int columnIndex;
    private static byte tileSize;
    private static byte wipeStep;
    private static final String[] texts;
    private int[] helpStates;
    private int pageCount;
    private int pageSize;

    private void drawEntryScreen() {
        // Once loading is done, switch to mode 13 with the camera on the current NPC.
        if (engine.loadNext()) {
            setMode((byte) 13);
            StageMap.cameraX = StageMap.clampCameraX(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX + 8);
            StageMap.cameraY = StageMap.clampCameraY(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY - 8);
        } else {
            StageMap.resetCamera(0, 0);
            if (engine.modeStep != 1) {
                String[] lines = splitLines(bannerText, 11);
                for (int index = 0; index < lines.length; ++index) {
                    GameAssets.addTextEntry((byte) 4, lines[index], 120, 30 + index * 20, 33, 0xFFF8A9, 3);
                }
            } else {
                // On step 1 a new tip is picked, and it is shown on the later steps.
                bannerText = entries[GameCanvas2.random(entries.length - 1)];
            }
            GameAssets.addImageEntry(16, 32, 230, 36, (byte) 0, 3);
            GameAssets.addImageRegionEntry(124, 41, 250, 0, 0, 158, 23, 20, (byte) 0, 3);
            // loading progress bar
            GameAssets.addImageRegionEntry(124, 57, 259, 0, 23, engine.modeStep * 126 / 40, 5, 20, (byte) 0, 3);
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
        // score serves as both row height and character width. With score 12 the box is 130 px
        // wide and starts 55 px in, centring it on the 240 px screen.
        int boxWidth = 7 * score * 3 / 2 + 4;
        int boxHeight = infoLines.length * score + 4;
        int boxX = x + (240 - boxWidth) / 2;
        int boxY = y + (320 - boxHeight) / 2;
        GameCanvas.drawBorderBox(boxX, boxY, boxWidth, boxHeight, 9000);
        // Highlight bar behind the row at lastKey.
        GameAssets.addRectEntry((byte) 1, boxX + 2, boxY + 2 + lastKey * score, boxWidth - 4, score, true, 20, 0x24A4F, 9000);
        for (int i = 0; i < infoLines.length; ++i) {
            GameAssets.addTextEntry((byte) 4, infoLines[i], boxX + boxWidth / 2, boxY + 2 + score / 2 + i * score, 33, i == lastKey ? 0xFFC000 : 0x000000, 9000);
        }
        String footer = footerText;
        // The literal string "null" means no footer.
        if (!footer.equals("null")) {
            GameCanvas.drawBorderBox(x + 2, y + 320 - 67, 236, 67, 5500);
            GameCanvas.drawWrappedText(footer, x + 10, y + 320 - 54 + score / 2, 0x000000, 9000, 10, 36);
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
        creditLines = new String[length];
        charBuffer = new char[length];
        int offset = 0;
        char currentCode = 'A';
        for (int index3 = 0; index3 < rawLength; ++index3) {
            char currentChar;
            if ((currentChar = text.charAt(index3)) == '#') {
                currentCode = text.charAt(++index3);
            } else {
                creditLines[offset] = currentChar + "";
                charBuffer[offset++] = currentCode;
            }
        }
    }

    public static void showText(int blinkValue, int sideValue, String statusValue, String text) {
        blinkTimer = blinkValue;
        headSide = sideValue;
        scrollStart = 0;
        statusText = statusValue;
        // The literal string "null" means no speaker label. Otherwise a fullwidth colon is
        // appended.
        if (!statusValue.equals("null")) {
            statusText = statusText + "\uff1a";
        }
        parseColoredText(text);
        // hitFlash marks the end of the visible page, which is two lines of ten characters. With
        // 45 characters the pages are [0,20), [20,40) and [40,45).
        hitFlash = Math.min(scrollStart + 10 * 2, creditLines.length);
    }

    private static void drawTextPanel(int x, int y) {
        if (creditLines == null) {
            return;
        }
        int totalLines = creditLines.length;
        // A confirm press either shows the next page or, once the last page is shown, ends the
        // dialog. Clearing creditLines makes later calls return at the null check.
        if (escPressed) {
            escPressed = false;
            if (hitFlash >= totalLines) {
                GameCanvas2.endDialog();
                creditLines = null;
                return;
            }
            scrollStart = hitFlash;
            hitFlash = Math.min(scrollStart + 10 * 2, totalLines);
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
            GameAssets.addImageRegionEntry(135, panelX - 2, panelY + i * 9 + 13 + (mode3 != 31 && mode3 != 47 && mode3 != 50 && mode3 != 49 ? 0 : -17), 3, 14, 6, 9, 20, (byte) 0, panelLayer - 2);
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
        int textY = y + 320 - 34 + score / 2;
        if (!statusText.equals("null")) {
            GameAssets.addTextEntryAround((byte) 4, statusText, textX, textY - 20, 36, 0x2F2B00, 0xFFFFFF, 9930);
        }
        if (blinkTimer != -1) {
            // The portrait name is "head" plus a two-digit number, so 7 gives "head07".
            String itemName = "head" + (blinkTimer < 10 ? "0" : "") + blinkTimer;
            short itemType = GameCanvas2.findImage(itemName);
            if (itemType != -1) {
                // blinkTimer indexes the table from 1, so when it is not -1 it must be at least 1.
                byte hitSound = GameTables.comboIndexMap[blinkTimer - 1][columnIndex];
                if (hitSound != -1 && (blinkTimer <= 5 || blinkTimer == 10)) {
                    // With headSide 0 the portrait sits at the left edge unflipped. Otherwise it
                    // is flipped and right-aligned using a width from hitSoundIds.
                    GameAssets.addSpriteEntry(itemType, x + (headSide == 0 ? 0 : 240 - (blinkTimer == 11 ? GameTables.hitSoundIds[blinkTimer - 1][columnIndex] : GameTables.hitSoundIds[blinkTimer - 1][0])), y + 2 + 320 - 66, 36, headSide != 0 ? (byte) 0 : (byte) 1, 9940);
                }
            }
        }
        int start = scrollStart;

        int lineIndex = 0;

        // ten characters per line, one character per entry
        while (true) {
            int limit = Math.min(start + 10, hitFlash);
            for (int charIndex = start; charIndex < limit; ++charIndex) {
                // Code 'A' is drawn as plain text. Any other code gets an outline in its colour.
                if (charBuffer[charIndex] != 'A') {
                    GameAssets.addTextEntryAround((byte) 4, creditLines[charIndex], textX + (charIndex - start) * score, textY + lineIndex * 20 + 2, 36, 0x000000, colorForCode(charBuffer[charIndex]), 9930);
                } else {
                    GameAssets.addTextEntry((byte) 4, creditLines[charIndex], textX + (charIndex - start) * score, textY + lineIndex * 20 + 2, 36, colorForCode('A'), 9930);
                }
            }
            // Lines advance ten characters at a time until the page end; the last line may be
            // shorter.
            if ((start = Math.min(start + 10, hitFlash)) < hitFlash) {
                ++lineIndex;
                continue;
            }
            break;
        }
    }

    // Fades to black with growing squares, then switches to the next mode
    private void updateFadeOut() {
        // Each black square is 2*stateCounter wide, centred on its tile. The extra row and column
        // cover the partial tile at the screen edge.
        if (stateCounter <= 15) {
            for (int row = 0; row < 320 / tileSize + 1; row++) {
                for (int col = 0; col < 240 / tileSize + 1; col++) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX + col * tileSize + tileSize / 2 - stateCounter, StageMap.cameraY + row * tileSize + tileSize / 2 - stateCounter, stateCounter << 1, stateCounter << 1, true,
                            20, 0, 9999);
                }
            }
        } else {
            GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 0, 9999);
            Battle.active = false;
            if (GameCanvas2.returnToMenu) {
                setMode((byte) 16);
            } else if (GameCanvas2.battlePending) {
                GameCanvas2.battlePending = false;
                GameMIDlet.frameDelay = 45;
                if (Battle.init()) {
                    // Resuming restores each player's saved hp, and restores the saved camera only
                    // when coming from mode 19.
                    if (resumePending) {
                        MusicPlayer.play(4, -1);
                        if (prevMode == 19) {
                            StageMap.cameraX = StageMap.savedCameraX;
                            StageMap.cameraY = StageMap.savedCameraY;
                        }
                        resumePending = false;
                        StageMap.focusX = StageMap.mapWidth / 2;
                        setMode((byte) 7);
                        for (int i = 0; i < GameCanvas2.players.length; i++) {
                            GameCanvas2.players[i].hp = GameCanvas2.players[i].savedHp;
                        }
                    } else {
                        MusicPlayer.play(1, -1);
                        setMode((byte) 8);
                        Battle.start();
                    }
                } else {
                    // Mode 23 is entered when Battle.init fails.
                    setMode((byte) 23);
                }
            } else {
                GameCanvas2.currentMap = GameCanvas2.targetMap;
                setMode((byte) 1);
            }
        }
        // This counts on every call, so stateCounter must be zeroed when entering this mode.
        stateCounter++;
    }

    private void finishMapLoad() {
        GameCanvas2.loadMap();
        System.gc();
        GameCanvas2.battlePending = false;
        StageMap.focusX = StageMap.mapWidth / 2;
        StageMap.focusY = 180;
        // The camera centres near the current NPC, clamped to the map bounds.
        StageMap.cameraX = StageMap.clampCameraX(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX + 8);
        StageMap.cameraY = StageMap.clampCameraY(GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY - 8);
        MusicPlayer.play(GameCanvas2.mapData.musicId, -1);
        for (int i = 0; i < GameCanvas2.players.length; i++) {
            // Players at 0 hp or below are revived to 1 before the map opens.
            if (GameCanvas2.players[i].hp <= 0) {
                GameCanvas2.players[i].hp = 1;
            }
        }
        setMode((byte) 13);
    }

    // Column wipe over the screen; returns true once it has finished
    static boolean drawWipe() {
        // Keys are cleared every frame so input is ignored while the wipe runs.
        GameCanvas2.keyState = 0;
        byte columns = (byte) (240 / tileSize + 1);
        // Column col starts narrowing once wipeStep reaches col and loses 3 px per step. With
        // tileSize 12 there are 21 columns, steps run 0..25, and the 27th call returns true.
        if (wipeStep <= columns + tileSize / 3) {
            for (int col = 0; col < columns; col++) {
                if (wipeStep >= col) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX + 3 * (wipeStep - col) + col * tileSize, StageMap.cameraY, Math.max(0, 12 - (wipeStep - col) * 3), 320, true, 20, 0,
                            9999);
                } else {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX + col * tileSize, StageMap.cameraY, tileSize, 320, true, 20, 0, 9999);
                }
            }
            wipeStep++;
            return false;
        }
        // The wipe resets itself, so the next wipe starts from step 0.
        wipeStep = 0;
        GameCanvas2.transitioning = false;
        return true;
    }

    private void drawPagedList(int baseX, int baseY, String[] items, int offset, int limit, int highlightIndex) {
        pageCount = (items.length - 1) / 11 + 1;
        // The page index wraps one step at either end. With 25 items there are 3 pages: -1 becomes
        // 2 and 3 becomes 0. An empty list still yields one page.
        if (stateCounter >= pageCount || stateCounter < 0) {
            stateCounter = (stateCounter + pageCount) % pageCount;
        }
        int startIndex = stateCounter * 11;
        for (int rowOffset = 0; rowOffset < 11 && startIndex + rowOffset < items.length; ++rowOffset) {
            GameAssets.addTextEntry((byte) 4, items[startIndex + rowOffset], baseX, baseY + rowOffset * 19, 36, 0x000000, 9000);
        }
        if (stateCounter != 0) {
            GameAssets.addTextEntry((byte) 4, "<<", StageMap.cameraX + 120 - 4, StageMap.cameraY + 320 - 4, 40, frameCount % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9000);
        }
        if (stateCounter != pageCount - 1) {
            GameAssets.addTextEntry((byte) 4, ">>", StageMap.cameraX + 120 + 4, StageMap.cameraY + 320 - 4, 36, frameCount % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9000);
        }
    }

    private void drawHelpScreen(int destX, int destY) {
        drawHeader();
        GameCanvas.drawBorderBox(destX + 8, destY + 40, 224, 254, 10);
        pageSize = 11;
        pageCount = (texts.length - 1) / pageSize + 1;
        if (stateCounter >= pageCount || stateCounter < 0) {
            stateCounter = (stateCounter + pageCount) % pageCount;
        }
        int startIndex = stateCounter * pageSize;
        GameAssets.addTextEntry((byte) 4, "\u5e2e\u52a9", destX + 120, destY + 10, 33, 0x000000, 1);
        for (int rowOffset = 0; rowOffset < pageSize && startIndex + rowOffset < texts.length; ++rowOffset) {
            int[] colors = new int[]{0x0, 0x752D11, 0x81BC7};
            // helpStates is indexed by absolute text index and picks one of three colours. It must
            // hold at least texts.length values of 0 to 2.
            GameAssets.addTextEntry((byte) 4, texts[startIndex + rowOffset], destX + 12, StageMap.cameraY + 50 + 22 + rowOffset * 19, 36, colors[helpStates[rowOffset + stateCounter * pageSize]], 10);
        }
        if (stateCounter != 0) {
            GameAssets.addTextEntry((byte) 4, "<<", StageMap.cameraX + 120 - 4, StageMap.cameraY + 320 - 2, 40, frameCount % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }
        if (stateCounter != pageCount - 1) {
            GameAssets.addTextEntry((byte) 4, ">>", StageMap.cameraX + 120 + 4, StageMap.cameraY + 320 - 2, 36, frameCount % 3 == 0 ? 0xFFFFFF : 0xFF0000, 9100);
        }
        drawBottomBar(destX, destY);
    }

    public static void fillRect(int x, int y, int height, int layer) {
        // Full-width black band of the given height.
        GameAssets.addRectEntry((byte) 1, x, y, 240, height, true, 36, 0x000000, layer);
    }
}
