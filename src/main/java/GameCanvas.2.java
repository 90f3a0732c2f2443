import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas {

  static byte mode3;
  static byte dirY;

  public static int score;

  static int frameCounter;
  public static int tick;
  public static String message;

  private byte[] actionBuffer = new byte[3];
  private byte selectedRow;
  private byte cursor3 = 1;
  private byte selectedHero = 0;
  static String[][] labels2;
  static byte[][] labelIds;
  int counter = 0;
  private byte[] cooldowns = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private boolean dirty2;
  private int submenu;
  private static boolean bgmEnabled;
  private byte[][] battleMap;
  private byte[][] bars;
  int offsetValue;
  static boolean activeFlag;
  private boolean confirmed2;
  public static boolean exitRequested;

  private static byte languageId;

    static byte phase;

    // Switches to a new mode and keeps the previous one in dirY.
    public static void setMode(byte m) {
      // frameCounter is reused per mode as a scroll clock or cursor row, so each mode starts from
      // 0.
      frameCounter = 0;
      dirY = mode3;
      mode3 = m;

            exitRequested = false;
          languageId = 0;
    }

  protected static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);

  public static void drawHeader() {
    GameAssets.addImageEntry(132, StageMap.cameraX, StageMap.cameraY + 27, 20,
        (byte) 0, 0);
            GameAssets.addImageEntry(0, StageMap.cameraX, StageMap.cameraY, 20,
                                   (byte) 0, 0);
  }

    private static void drawSkipPanel(int x, int y) {
      GameAssets.addRectEntry((byte) 1, x, y, 240, 320, true, 20, 0, 0);
      GameAssets.addRectEntry((byte) 1, x, y, 240, 30, true, 20, 0, 10);
      GameAssets.addRectEntry((byte) 1, x, y + 320 - 30, 240, 30, true, 20,
          0, 10);

      // The text rises 2 px per frame from 340 px below the camera top, so the scroll ends after
      // (340 + lines * 19) / 2 frames. Four lines take (340 + 76) / 2 = 208 frames.
      int lineCount = (320 + 20 + splitLines(message, 11).length * 19) / 2;
      for (int i = 0; i < splitLines(message, 11).length; i++) {
        GameAssets.addTextEntry((byte) 4, splitLines(message, 11)[i],
            StageMap.cameraX + 120, StageMap.cameraY + 320 + 20 + i * 19
                - ((frameCounter << 1)), 33, 0xfff8a9, 2);

      }
      frameCounter++;
      if (frameCounter >= lineCount) {
        // setMode resets frameCounter, so the scroll cannot restart in the next mode.
        setMode((byte) 7);
      }

      GameAssets.addTextEntry((byte) 4, "\u8df3\u8fc7", x + 12,
                            y + 320 - 10 + (score / 2), 36, 0xffffff, 20);
  }

  private void drawSlotMenu(int x, int y) {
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
        * 31, GameTables.musicCues[21], 20, (byte) 5, 11);
        GameAssets.addImageEntryFromBytes(135, x + 20 + 47, y + 73 + selectedRow
        * 31, GameTables.musicCues[21], 20, (byte) 6, 11);

    for (int i = 0; i < 3; i++) {
      // There are three slots, and slots beyond the party length are left empty.
      if (i < PartyData.party.length) {
        drawBorderBox(x + 84, y + 37 + i * 88, 80, 80, 5);

        GameAssets.addImageEntryFromBytes(74 + actionBuffer[i],
                                          x + 85,
                                          y + 112 + i * 88,
                                          battleMap[actionBuffer[i]],
                                          36, (byte) 0, 7);

        GameAssets.addImageEntryFromBytes(
            145 + 1,
            x + 160 - 40 + (PartyData.party[i] == 1 ? -10 : 10),
            y + 111 + i * 88,
            bars[PartyData.party[i]],
            36, (byte) 0, 900);

        GameAssets.addImageRegionEntry(281, x + 168, y + 73 + i * 87, 0, 105, 30, 15,
            20, (byte) 0, 12);

        GameAssets.addImageRegionEntry(281, x + 165,
                                       y + 120 + i * 87 - 9,
                                       0, actionBuffer[i] * 15, 30, 15, 20,
            (byte) 0, 2012);

        GameAssets.addImageRegionEntry(123, x + 196,
                                       y + 120 + i * 87 - 15,
                                       ((tick + GameAssets.randomInt(0, 3)) % 8 / 2)
            * 11, 0, 11, 21, 20, (byte) 0, 2011);
      }

    }

    GameAssets.drawNumber(PartyData.heroes[PartyData.party[0]].level, 150, 0, x + 203, y + 87,
        11, 11, 0, 3, 1);

    // Fill length is hp * 58 / maxHp, so hp 30 of 120 gives 14 px. A zero maxHp, maxMp or maxExp
    // throws ArithmeticException.
    drawProgressBar(x + 159, y + 82 + 5, 2, 58, ((PartyData.heroes[PartyData.party[0]].hp) * 58)
        / (PartyData.heroes[PartyData.party[0]].maxHp));
    drawProgressBar(x + 159, y + 82 + 12 + 5, 0, 58, ((PartyData.heroes[PartyData.party[0]].mp) * 58)
        / (PartyData.heroes[PartyData.party[0]].maxMp));
    // The experience bar is 141 px wide and starts 80 px further left than the hp and mp bars.
    drawProgressBar(x + 159 - 80, y + 82 + 24 + 5, 1, 141, ((PartyData.heroes[PartyData.party[0]].exp) * 141)
        / (PartyData.heroes[PartyData.party[0]].maxExp));

    if (PartyData.party.length > 1) {
      GameAssets.drawNumber(PartyData.heroes[PartyData.party[1]].level, 150, 0, x + 203,
          y + 87 + 87, 11, 11, 0, 3, 1);

      drawProgressBar(x + 159, y + 82 + 5 + 87, 2, 58, ((PartyData.heroes[PartyData.party[1]].hp) * 58)
          / (PartyData.heroes[PartyData.party[1]].maxHp));
      drawProgressBar(x + 159, y + 82 + 12 + 5 + 87, 0, 58, ((PartyData.heroes[PartyData.party[1]].mp) * 58)
          / (PartyData.heroes[PartyData.party[1]].maxMp));
      drawProgressBar(x + 159 - 80, y + 82 + 24 + 5 + 87, 1, 141, ((PartyData.heroes[PartyData.party[1]].exp) * 141)
          / (PartyData.heroes[PartyData.party[1]].maxExp));
    }

    if (PartyData.party.length > 2) {
      GameAssets.drawNumber(PartyData.heroes[PartyData.party[2]].level, 150, 0, x + 203,
          y + 87 + 87 + 87, 11, 11, 0, 3, 1);
      drawProgressBar(x + 159, y + 82 + 5 + 87 + 87, 2, 58, ((PartyData.heroes[PartyData.party[2]].hp) * 58)
          / (PartyData.heroes[PartyData.party[2]].maxHp));
      drawProgressBar(x + 159, y + 82 + 12 + 5 + 87 + 87, 0, 58, ((PartyData.heroes[PartyData.party[2]].mp) * 58)
          / (PartyData.heroes[PartyData.party[2]].maxMp));
      drawProgressBar(x + 159 - 80, y + 82 + 24 + 5 + 87 + 87, 1, 141, ((PartyData.heroes[PartyData.party[2]].exp) * 141)
          / (PartyData.heroes[PartyData.party[2]].maxExp));
    }

    drawBottomBar(x, y);

  }

  private void drawBottomBar(int x, int y) {

    // The left button is hidden in modes 4, 5, 6 and 31, and in mode 47 while submenu is 1.
    if (mode3 != 6 && mode3 != 5 && mode3 != 4 && mode3 != 31
        && (mode3 != 47 || mode3 == 47 && submenu != 1)) {
      GameAssets.addImageEntryFromBytes(135, x, y + 320, GameTables.musicCues[29],
          36, (byte) 0, 9919);
      GameAssets.addImageRegionEntry(70, x + 13,
                                     y + 320 - 3, 0, 15, 35, 15, 36, (byte) 0,
          9919);
    }

    GameAssets.addImageEntryFromBytes(135, x + 240
        - GameTables.musicCues[29][2], y + 320, GameTables.musicCues[29], 36,
        (byte) 0, 9919);
    // The right button uses the label at row 65 in modes 38 and 41, and in mode 43 until
    // confirmed2 is set. Otherwise it uses row 0.
    GameAssets.addImageRegionEntry(70, x + 240 - 12 - 35, y + 320 - 3, 0,
        mode3 == 38 || mode3 == 41
            || (!confirmed2 && mode3 == 43) ? 65 : 0, 35, 15, 36, (byte) 0, 9919);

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
                                        GameTables.musicCues[type + 10],
                                        20, (byte) 0, 2010);
    }

    // The tip piece at the end of the fill is drawn only while the bar is not full.
    if (value < width) {
      GameAssets.addImageEntryFromBytes(135,
                                        x + 9 + value,
                                        y + 1, GameTables.musicCues[3 + type + 13], 20, (byte) 0, 2009);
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
                                        GameTables.musicCues[type + 10],
                                        20, (byte) 1, 2010);
    }

  }

  // In modes 31, 47, 49 and 50 a wide box has its top-left corner and left edge raised by 17.
  public static void drawBorderBox(int x, int y, int width, int height,
      int layer) {
    GameAssets.addImageRegionEntry(
        135,
        x - 5,
        y - 5 + ((mode3 == 31 || mode3 == 47 || mode3 == 50 || mode3 == 49)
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
         ((height + ((mode3 == 31 || mode3 == 47 || mode3 == 50 || mode3 == 49) && width > 100 ? 17 : 0) - 26) /
          9) + 1; i++) {
      GameAssets.addImageRegionEntry(135, x - 2,
                                     y + i * 9 + 13 + ((mode3 == 31 || mode3 == 47 || mode3 == 50 || mode3 == 49) && width > 100 ? -17 : 0),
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
    // Scans rows of three columns and puts cursor3 on the first entry that is not -1, as row * 3 +
    // column, which drawDetailScreen reads back as cursor3 / 3 and cursor3 % 3. It returns as soon
    // as one is found, so the resets below run only when every entry is -1.
    for (int r = 0; r < GameTables.stateTransitions[selectedHero].length; r++) {
      for (int j = 0; j < GameTables.stateTransitions[selectedHero][r].length; j++) {
        if (GameTables.stateTransitions[selectedHero][r][j] != -1) {
          cursor3 = (byte) (r * 3 + j);
          return;
        }
      }
    }

    phase = 0;
    bgmEnabled = false;
    dirty2 = false;

    cooldowns = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  }

  /**
   * Column 4 holds how many prerequisites apply (0 to 3). Each pair (5,6), (7,8), (9,10) names
   * another entry and a threshold, and that entry's column 3 must be at most the threshold. Any
   * other count returns false.
   */
  public static boolean prerequisitesMet(int i, int index) {
    boolean result = false;

    switch (GameTables.frameData[i][index][4]) {
      case 0:
        result = true;
        break;
      case 1:
        if (GameTables.frameData[i][GameTables.frameData[i][index][5]][3] <= GameTables.frameData[i][index][6]) {
          result = true;
        }
        break;
      case 2:
        if (GameTables.frameData[i][GameTables.frameData[i][index][5]][3] <= GameTables.frameData[i][index][6] &&
            GameTables.frameData[i][GameTables.frameData[i][index][7]][3] <= GameTables.frameData[i][index][8]) {
          result = true;
        }

        break;
      case 3:
        if (GameTables.frameData[i][GameTables.frameData[i][index][5]][3] <= GameTables.frameData[i][index][6]
            &&
            GameTables.frameData[i][GameTables.frameData[i][index][7]][3] <= GameTables.frameData[i][index][8] &&
            GameTables.frameData[i][GameTables.frameData[i][index][9]][3] <= GameTables.frameData[i][index][10]) {
          result = true;
        }
        break;
    }

    return result;
  }

  private void refreshAvailability() {
    for (int i = 0; i < GameTables.frameCounts[frameCounter].length; i++) {
      // An entry becomes 1 (unavailable) unless both hold: column 0 is 20, or 40 with level at
      // least 20, or 99 with level at least 40; and its prerequisites are met. Otherwise it
      // becomes 0.
      if (!((PartyData.heroes[selectedHero].level >= 20 && GameTables.frameData[selectedHero][i][0] == 40) ||
            (PartyData.heroes[selectedHero].level >= 40 && GameTables.frameData[selectedHero][i][0] == 99) ||
            GameTables.frameData[selectedHero][i][0] == 20) ||
          !prerequisitesMet(selectedHero, i)) {
        GameTables.frameCounts[selectedHero][i] = 1;
      }
      else {
        GameTables.frameCounts[selectedHero][i] = 0;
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

    GameAssets.addArcEntry((byte) 3, x + 27, y + 41, x + 27 + 51, y + 41, 20,
                           0x5e7087, 7);

    GameAssets.addImageEntryFromBytes(135, x + 18, y + 42,
                                      GameTables.musicCues[1], 20, (byte) 0, 11);
    GameAssets.addImageEntryFromBytes(135, x + 187, y + 252,
                                      GameTables.musicCues[24], 20, (byte) 0, 20);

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
                                      (cursor3 / 3 ==
                                       GameTables.stateTransitions[selectedHero].length - 1 ? 115 : ((125 /
        (GameTables.stateTransitions[selectedHero].length - 1)) *
                                                (cursor3 / 3)))
                                      , GameTables.musicCues[23], 20, (byte) 0,
        280);

    GameAssets.addImageEntryFromBytes(
        135, x + 22, y + 204, GameTables.musicCues[2], 20, (byte) 0, 28);
    GameAssets.addImageEntryFromBytes(
        135, x + 21 + 168, y + 204, GameTables.musicCues[2], 20, (byte) 1,
        18);
    GameAssets.addRectEntry((byte) 1, x + 49, y + 204, 140, 16, true, 20, 0x2ebed5,
        18);
    GameAssets.addRectEntry((byte) 1, x + 21, y + 204, 196, 77, false, 20, 1713727,
        17);
    GameAssets.addRectEntry((byte) 1, x + 22, y + 205, 194, 75, true, 20,
        0xefe4d3, 17);

    // Shows the label, then the table value minus column 3 over the table value. A table value of
    // 5 with column 3 at 2 shows "(3/5)".
    GameAssets.addTextEntry((byte) 4, labels2[selectedHero][GameTables.stateTransitions[selectedHero][cursor3 / 3][cursor3 %
                            3]] +
                            "" + "    (" + (labelIds[selectedHero][GameTables.stateTransitions[selectedHero][cursor3 / 3][cursor3 % 3]] -
          GameTables.frameData[selectedHero][GameTables.stateTransitions[selectedHero][cursor3 / 3][cursor3 % 3]][3])
                            + "/" +
                            labelIds[selectedHero][GameTables.stateTransitions[selectedHero][cursor3 / 3][cursor3 % 3]] +
                            ")", x + 120, y + 203, 17, 0x000000, 100);

    for (int i = 0; i < PartyData.party.length; i++) {
      GameAssets.addImageRegionEntry(159, x + 114 + i * 24,
                                     StageMap.cameraY, PartyData.party[i] * 24,
                                     0, 24, 25, 20, (byte) 0, 22);
    }

    if (!bgmEnabled) {
      // (tick % 8) / 4 is 0 or 1, so the two facing markers move 1 px apart and back every 4 ticks
      // above portrait frameCounter.
      GameAssets.addImageEntryFromBytes(137, x + 106 + frameCounter * 24 -
                                        ((tick % 8) / 4),
                                        StageMap.cameraY + 8,
                                        GameTables.tileMap[4], 20, (byte)
                                        0, 22);
      GameAssets.addImageEntryFromBytes(137, x + 137 + frameCounter * 24 +
                                        ((tick % 8) / 4),
                                        StageMap.cameraY + 8,
                                        GameTables.tileMap[4], 20, (byte)
                                        1, 22);
    }

    drawBottomBar(x, y);

  }

}
