import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * One canvas holds every screen. The numeric state selects how keys are read, and setMode is
 * called to move between screens. Horizontal keys pair -3/-4 with KEY_NUM4/KEY_NUM6 (52/54), and
 * vertical keys pair -1/-2 with KEY_NUM2/KEY_NUM8 (50/56).
 */
public final class GameCanvas extends Canvas {
    protected static final Font font = Font.getFont(0, 0, 8);
    public static int counter;
    static byte state;
    static byte dirY;
    static int frameCounter;
    static int cursorY;
    private static int index;
    private boolean paused = false;
    public static byte[] party;
    public static int selection;
    static byte keyLock;
    GameEngine engine;
    static GameCanvas instance;
    MusicPlayer musicPlayer = new MusicPlayer();
    static PayMenu flags;
    private byte nextState;
    public static String text;
    private byte[] actionBuffer = new byte[3];
    private byte selectedRow;
    static byte flagValue;
    /**
     * Five message lines for the skill screen; each short requirement fills the next line.
     */
    private String[] requirementLines = {"", "", "", "", ""};
    /**
     * Cell position in the 3-wide skill grid, encoded as row * 3 + col.
     */
    private byte skillCell = 1;
    private byte skillHero = 0;
    static String[][] textTable;
    static String[][] labelTable;
    static byte[][] byteTable;
    static byte[][] materialCounts;
    int cameraY = 0;
    int scrollOffset2 = 0;
    /**
     * Tab highlight widths: 11 for the current tab, 9 for the tab just left and 7 for the third.
     */
    private byte[] barWidths = {11, 9, 7};
    private byte cellSkills2 = 1;
    /**
     * Twelve slots. 0-5 hold (type, value) pairs for short requirements, 6-8 hold values for met
     * ones, and 9-11 serve the fourth skill material.
     */
    private byte[] cooldowns = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private boolean active;
    private byte[][] monsterData;
    static byte battleStep;
    private int count;
    private String[] enemyNames;
    static byte[] hpValues;
    static byte countY;
    static byte[] allIdx;
    static byte allCount;
    static byte ticketIndex;
    static byte cardIndex;
    private String[] cardNames;
    private byte[][] cardMonsters;
    private byte[][] extraRows;
    static boolean pendingFlag;
    private byte cursor2;
    private byte[] cardCounts;
    byte editLevel;
    private byte pickedSlot;
    private static boolean subMenuOpen;
    private boolean swapYes;
    private byte attrIndex;
    private byte savedAttrIndex;
    static boolean editMode;
    private String[][] attrOptions;
    byte[][] partyAttrs;
    int formCol;
    String[] labels2;
    static int currentIndex;
    static int subIndex;
    static int mode;
    static boolean busy;
    private boolean bypassNav;
    private byte equipSlot;
    private byte equipPick;
    private boolean fromHeroMenu;
    private byte itemPick;
    static byte selectedItem;
    byte[][] dataRows;
    private byte[][] backTiles;
    byte[] byteRow;
    static int offset;
    private int selectedItemId;
    private byte[][] shopItems;
    byte[][] list;
    byte skillLevel;
    int amount;
    private byte menuSel;
    private byte menuMax;
    byte yesNoChoice;
    private byte heroCursor;
    static boolean actionConfirmed;
    private byte saveSlot;
    private boolean saving;
    static byte typeId;
    static int timer;
    private boolean returnToMenu;
    private static byte blockTimer;
    static int lastKey;
    static String[] infoLines;
    static String[] dialogLines;
    static int scrollTop;
    private static boolean escPressed;
    private int pageCount;
    public static boolean confirmPressed;
    private boolean choiceYes;
    private int equipStep;
    static boolean menuOpen;
    private static byte animStep;
    private static boolean busy2;
    private byte lastState;
    static boolean skillsUnlocked;
    private static byte maxLevel;
    private String[] optionLabels;

    /**
     * Every key press runs through these gates in order: dialog, menu lock, virtual-key
     * substitution, transition, then key locks. Only a press that reaches the state switch, and
     * leaves it without an early return, clears GameEngine.virtualKeyPending at the end.
     */
    public final void keyPressed(int keyCode) {
        // while a dialog is shown, keys only dismiss it
        int swallowed = 0;
        // State 9 is exempt, so it still takes any key even while dialogLines is set. In every
        // other state, a shown dialog consumes the key. Only -5 or KEY_NUM5 (53) sets escPressed;
        // all other keys are dropped.
        if (dialogLines != null && state != 9) {
            switch (keyCode) {
                case -5:
                case 53:
                    escPressed = true;
                    break;
                default:
                    break;
            }
            if (state != 9) {
                swallowed = 1;
            }
        }
        if (swallowed != 0) {
            return;
        }
        // While menuOpen is set, real key presses are ignored unless a dialog is up, busy2 is set
        // or the state is 26. A pending virtual key still gets through.
        if (!GameEngine.virtualKeyPending && menuOpen && dialogLines == null && !busy2 && state != 26) {
            return;
        }
        // An injected virtual key replaces the hardware code here, so it goes through exactly the
        // same per-state branches as a real press.
        if (GameEngine.virtualKeyPending) {
            keyCode = GameEngine.toKeyCode(GameEngine.virtualKey);
        }
        // Keys are dropped for the whole transition. GameEngine.virtualKeyPending is not cleared
        // on this path, so a pending virtual key replaces the next press that arrives.
        if (Transition.remaining > 0) {
            return;
        }
        // blockTimer, keyLock and busy2 all block input. A press that arrives while any of them is
        // active is lost, not queued.
        if (blockTimer <= 0 && keyLock <= 0 && !busy2) {
            // confirmPressed is raised for -5, KEY_NUM5 and -6 in every state, before the
            // state-specific handling. Nothing in this method clears it.
            if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                confirmPressed = true;
            }
            switch (state) {
                case -5:
                    setMode((byte) -4);
                    break;
                case -4:
                    setMode((byte) -3);
                    GameAssets.releaseImage(234);
                    break;
                case -3:
                    setMode((byte) -2);
                    break;
                case -2:
                    switch (keyCode) {
                        case -7:
                            // -7 sets volume 0 on both the player and the stored value before the
                            // track starts, so playback begins muted. The other confirm keys keep
                            // the current volume.
                            MusicPlayer.setVolume(0);
                            MusicPlayer.volume = 0;
                            MusicPlayer.playTrack(1, -1);
                            setMode((byte) -1);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            MusicPlayer.playTrack(1, -1);
                            setMode((byte) -1);
                            break;
                        default:
                            break;
                    }
                    break;
                case -1:
                    // Keys are ignored until frameCounter reaches 5.
                    if (frameCounter >= 5) {
                        setMode((byte) 2);
                    }
                    break;
                case 0:
                    switch (keyCode) {
                        case -6:
                            setMode((byte) 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (keyCode) {
                        case -7:
                            GameAssets.releaseImage(152);
                            setMode((byte) 115);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (frameCounter) {
                                case 0:
                                    // The slot is reset so state 27 always opens on slot 0.
                                    saveSlot = 0;
                                    setMode((byte) 27);
                                    break;
                                case 1:
                                    engine.clearPending();
                                    setMode((byte) 1);
                                    GameEngine.startRequested = true;
                                    break;
                                case 2:
                                    setMode((byte) 4);
                                    break;
                                case 3:
                                    setMode((byte) 5);
                                    break;
                                case 4:
                                    setMode((byte) 6);
                                    break;
                                case 5:
                                    setMode((byte) 17);
                                    break;
                                case 6:
                                    GameMIDlet.handler.exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case 54:
                            // Main-menu entries 0..6 wrap in both directions.
                            frameCounter = frameCounter == 6 ? 0 : frameCounter + 1;
                            break;
                        case -3:
                        case 52:
                            frameCounter = frameCounter == 0 ? 6 : frameCounter - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (frameCounter) {
                                case 0:
                                    setMode((byte) 7);
                                    break;
                                case 1:
                                    saveSlot = 0;
                                    setMode((byte) 12);
                                    break;
                                case 2:
                                    setMode((byte) 27);
                                    break;
                                case 3:
                                    setMode((byte) 5);
                                    break;
                                case 4:
                                    setMode((byte) 4);
                                    break;
                                case 5:
                                    setMode((byte) 18);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Entries 0..5 wrap in both directions.
                            frameCounter = frameCounter == 5 ? 0 : frameCounter + 1;
                            break;
                        case -1:
                        case 50:
                            frameCounter = frameCounter == 0 ? 5 : frameCounter - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setMode(dirY);
                            break;
                        case -4:
                        case 54:
                            // Volume moves in steps of 20 between 0 and 100. For example, 80 goes
                            // up to 100, and 100 stays at 100. The new value is stored in
                            // MusicPlayer.volume and passed to setVolume in the same statement.
                            MusicPlayer.setVolume(MusicPlayer.volume = (byte) (MusicPlayer.volume == 100 ? 100 : MusicPlayer.volume + 20));
                            break;
                        case -3:
                        case 52:
                            MusicPlayer.setVolume(MusicPlayer.volume = (byte) (MusicPlayer.volume == 0 ? 0 : MusicPlayer.volume - 20));
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                case 6:
                    switch (keyCode) {
                        case -7:
                            setMode(dirY);
                            break;
                        case -4:
                        case 54:
                            // Pages are clamped to 0..pageCount-1 without wrap.
                            if (frameCounter < pageCount - 1) {
                                frameCounter++;
                            }
                            break;
                        case -3:
                        case 52:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    GameEngine.handleMenuKey(keyCode);
                    // handleMenuKey always sees the key. The menu keys below act only once
                    // FieldState.controlsReady is set, or for an injected virtual key.
                    if (!FieldState.controlsReady && !GameEngine.virtualKeyPending) {
                        break;
                    }
                    switch (keyCode) {
                        case -7:
                            // An injected -7 is still refused until the controls are ready, and
                            // the return leaves the virtual key pending.
                            if (!FieldState.controlsReady) {
                                return;
                            }
                            // A non-zero smsCounts[5] keeps menu 46 closed and shows a message
                            // instead.
                            if (PayMenu.smsCounts[5] != 0) {
                                showDialog(new String[]{"\u6b64\u529f\u80fd\u6ca1\u5f00\u542f!"});
                                return;
                            }
                            if (GameEngine.npcs[GameEngine.currentNpcIndex].canOpenMenu) {
                                setMode((byte) 46);
                            }
                            break;
                        case -6:
                            if (GameEngine.npcs[GameEngine.currentNpcIndex].canOpenMenu) {
                                setMode((byte) 28);
                                resetSelection();
                                actionBuffer = new byte[GameEngine.party.length];
                                // slots 2 and 3 are shown swapped
                                for (int idx = 0; idx < GameEngine.party.length; idx++) {
                                    // For example, party {0, 3, 2} becomes actionBuffer {0, 2, 3}.
                                    // Ids other than 2 and 3 are copied unchanged.
                                    actionBuffer[idx] = GameEngine.party[idx];
                                    if (GameEngine.party[idx] == 3) {
                                        actionBuffer[idx] = 2;
                                    }
                                    if (GameEngine.party[idx] == 2) {
                                        actionBuffer[idx] = 3;
                                    }
                                }
                                System.gc();
                                selectedRow = 0;
                                // nextState records where state 28 continues; it is 29 here and 7
                                // when backing out of 29.
                                nextState = 29;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    FieldState.step = 1;
                    setMode((byte) 18);
                    break;
                case 9:
                    // State 9 restores lastState directly instead of calling setMode, then resumes
                    // the music. Any key does this.
                    state = lastState;
                    MusicPlayer.resumeTrack();
                    break;
                case 10:
                case 21:
                    switch (keyCode) {
                        case -5:
                        case 53:
                            escPressed = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            setMode((byte) 7);
                            GameEngine.refreshParty();
                            break;
                        case -2:
                        case 56:
                            // lastKey is used as a scroll line here, clamped to the infoLines
                            // range.
                            lastKey = Math.min(lastKey + 1, infoLines.length - 1);
                            break;
                        case -1:
                        case 50:
                            lastKey = Math.max(lastKey - 1, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                case 27:
                    switch (keyCode) {
                        case -7:
                            // Back is refused once saving has been set, and so is switching slots.
                            if (!saving) {
                                setMode(dirY);
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (state == 12) {
                                // State 12 only raises the saving flag; nothing is written in this
                                // method.
                                saving = true;
                                break;
                            }
                            if (state == 27) {
                                // A failed loadGame shows a message and stays on this screen.
                                if (loadGame(saveSlot, true)) {
                                    GameEngine.startRequested = true;
                                    setMode((byte) 1);
                                } else {
                                    showDialog(new String[]{"\u6ca1\u6709\u8bb0\u5f55"});
                                }
                            }
                            break;
                        case -2:
                        case -1:
                        case 50:
                        case 56:
                            if (!saving) {
                                // Any vertical key toggles between slots 0 and 1. frameCounter
                                // mirrors the slot for the highlight.
                                saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
                                frameCounter = saveSlot;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    engine.scene.handleKey(keyCode);
                    break;
                case 24:
                    switch (keyCode) {
                        case -7:
                            setMode((byte) 14);
                            break;
                        case -6:
                            // The full 12000 is needed. On success every fighter gets hp equal to
                            // maxHp, action 0 and energy 50, and battle state 19 resumes.
                            // Otherwise a message is shown, and flags.selectItem(0) is called only
                            // when smsCounts[5] is 0.
                            if (GameEngine.money >= 12000) {
                                showDialog(new String[]{"\u6d88\u801712000\u91d1\u5e01\u590d\u6d3b",
                                        "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f\uff01"});
                                GameEngine.money -= 12000;
                                for (int idx = 0; idx < BattleScene.fighters.length; idx++) {
                                    BattleScene.fighters[idx].hp = BattleScene.fighters[idx].maxHp;
                                    BattleScene.fighters[idx].setAction((byte) 0);
                                    BattleScene.fighters[idx].energy = 50;
                                }
                                setMode((byte) 19);
                                break;
                            }
                            showDialog(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                            if (PayMenu.smsCounts[5] == 0) {
                                flags.selectItem(0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 25:
                    switch (keyCode) {
                        case -6:
                            setMode((byte) 7);
                            break;
                        case -2:
                        case 56:
                            frameCounter--;
                            break;
                        case -1:
                        case 50:
                            frameCounter++;
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    // Any key jumps the animation from step 4 to 10; at any other step, keys have
                    // no effect.
                    if (animStep == 4) {
                        animStep = 10;
                    }
                    break;
                case 29:
                    switch (keyCode) {
                        case -7:
                            selectedRow = 0;
                            setMode((byte) 28);
                            nextState = 7;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (selectedRow) {
                                case 0:
                                    actionBuffer = new byte[GameEngine.party.length];
                                    for (int idx = 0; idx < GameEngine.party.length; idx++) {
                                        actionBuffer[idx] = GameEngine.party[idx];
                                        if (GameEngine.party[idx] == 3) {
                                            actionBuffer[idx] = 2;
                                        }
                                        if (GameEngine.party[idx] == 2) {
                                            actionBuffer[idx] = 3;
                                        }
                                    }
                                    setMode((byte) 33);
                                    break;
                                case 1:
                                    formCol = 0;
                                    attrIndex = 0;
                                    subMenuOpen = false;
                                    initFormation();
                                    setMode((byte) 48);
                                    break;
                                case 2:
                                    clearSelection();
                                    refreshView();
                                    cameraY = -65;
                                    scrollOffset2 = 0;
                                    returnToMenu = true;
                                    setMode((byte) 31);
                                    selectedItem = 0;
                                    break;
                                case 3:
                                    // Entry 3 is refused with a message until skillsUnlocked is
                                    // set. The tree opens on party[0]'s skills.
                                    if (!skillsUnlocked) {
                                        showDialog(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u542f!"});
                                        return;
                                    }
                                    resetSelection();
                                    refreshSkillTree();
                                    skillHero = GameEngine.party[0];
                                    cameraY = -60;
                                    scrollOffset2 = 0;
                                    System.gc();
                                    setMode((byte) 50);
                                    break;
                                case 4:
                                    active = false;
                                    initRecipes();
                                    refreshRecipeList();
                                    setMode((byte) 49);
                                    break;
                                case 5:
                                    {
                                        formCol = 0;
                                        count = 0;
                                        int idx;
                                        try {
                                            labels2 = new String[countY];
                                            idx = 0;
                                        } catch (Exception ex) {
                                            setMode((byte) 2);
                                            return;
                                        }
                                        try {
                                            for (; idx < labels2.length; idx++) {
                                                // Both failure paths matter. If the array cannot be
                                                // allocated (e.g. countY negative), control goes
                                                // back to the main menu. If the name lookup throws,
                                                // the screen in state 34 opens instead, starting at
                                                // ticket 0.
                                                labels2[idx] = enemyNames[hpValues[idx]];
                                            }
                                        } catch (Exception ex) {
                                            ticketIndex = 0;
                                            setMode((byte) 34);
                                            return;
                                        }
                                        battleStep = 0;
                                        scrollTop = 0;
                                        setMode((byte) 47);
                                        break;
                                    }
                                case 6:
                                    setMode((byte) 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Rows 0..6 wrap in both directions.
                            selectedRow = (byte) (selectedRow == 6 ? 0 : selectedRow + 1);
                            break;
                        case -1:
                        case 50:
                            selectedRow = (byte) (selectedRow == 0 ? 6 : selectedRow - 1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                case 35:
                case 56:
                    switch (keyCode) {
                        case -7:
                            // cursorY holds the tab of the calling list. When the caller was state
                            // 56, index holds the equipment slot instead.
                            setMode(dirY);
                            frameCounter = cursorY;
                            if (dirY == 56) {
                                frameCounter = index;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // menuSel 0 always returns to the calling screen. The meaning of 1 and
                            // 2 depends on menuMax, on BattleScene.choosingItem and on whether the
                            // state is 30, 35 or 56.
                            switch (menuSel) {
                                case 0:
                                    setMode(dirY);
                                    frameCounter = cursorY;
                                    if (dirY == 56) {
                                        frameCounter = index;
                                    }
                                    break;
                                case 1:
                                    if (menuMax == 1) {
                                        if (state == 56) {
                                            setMode((byte) 31);
                                            frameCounter = 3;
                                            break;
                                        }
                                        if (state != 30) {
                                            setMode((byte) 36);
                                            yesNoChoice = 0;
                                            break;
                                        }
                                        selectHero(GameEngine.heroes[GameEngine.party[heroCursor]]);
                                        mode = 0;
                                        busy = true;
                                        setMode((byte) 33);
                                        fromHeroMenu = false;
                                        formCol = 0;
                                        frameCounter = index;
                                        break;
                                    }
                                    if (BattleScene.choosingItem) {
                                        BattleScene.loadItem(dataRows[BattleScene.itemCategory][formCol]);
                                        setMode((byte) 19);
                                        if (GameEngine.items[dataRows[BattleScene.itemCategory][formCol]].type != 2) {
                                            BattleScene.state = 21;
                                            BattleScene.targetMode = true;
                                            BattleScene.subPhase = 0;
                                            // Item types other than 2 go to target selection
                                            // (battle state 21). Type 2 is applied at once to
                                            // every fighter with hp above 0.
                                            BattleScene.reserveIndex = 0;
                                            break;
                                        }
                                        actionConfirmed = true;
                                        byte alive = 0;
                                        for (int idx = 0; idx < BattleScene.fighters.length; idx++) {
                                            if (BattleScene.fighters[idx].hp > 0) {
                                                alive++;
                                            }
                                        }
                                        // Targets are listed in fighter index order. For example,
                                        // fighter hp {10, 0, 5} gives itemTargets {0, 2}.
                                        BattleScene.itemTargets = new byte[alive];
                                        byte pos = 0;
                                        for (int idx = 0; idx < BattleScene.fighters.length; idx++) {
                                            if (BattleScene.fighters[idx].hp > 0) {
                                                BattleScene.itemTargets[pos] = (byte) idx;
                                                pos++;
                                            }
                                        }
                                        BattleScene.state = 9;
                                        BattleScene.subPhase = 0;
                                        BattleScene.reserveIndex = 0;
                                        engine.startAction(selectedItem, 1, (byte) 31, false);
                                        break;
                                    }
                                    if (state == 56) {
                                        setMode((byte) 31);
                                        frameCounter = 3;
                                        break;
                                    }
                                    openCategory();
                                    break;
                                case 2:
                                    if (state == 56) {
                                        setMode((byte) 57);
                                    } else {
                                        setMode((byte) 36);
                                    }
                                    scrollTop = 0;
                                    formCol = 0;
                                    battleStep = 0;
                                    yesNoChoice = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            menuSel = (byte) (menuSel == menuMax ? 0 : menuSel + 1);
                            break;
                        case -1:
                        case 50:
                            menuSel = (byte) (menuSel == 0 ? (int) menuMax : menuSel - 1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 31:
                case 43:
                    switch (keyCode) {
                        case -7:
                            if (BattleScene.choosingItem) {
                                setMode((byte) 19);
                                BattleScene.choosingItem = false;
                                break;
                            }
                            if (!fromHeroMenu && dirY != 33) {
                                if (returnToMenu) {
                                    setMode((byte) 29);
                                } else {
                                    setMode((byte) 7);
                                }
                                returnToMenu = false;
                                selectedRow = 0;
                                break;
                            }
                            setMode((byte) 33);
                            frameCounter = index;
                            fromHeroMenu = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // State 43 confirms any entry of any tab and remembers the tab in
                            // cursorY. State 31 reacts only on tab 1, and on tab 3 when reached
                            // from the hero menu. Both need a non-empty list.
                            if (state == 43 && labels2.length > 0) {
                                selectedItem = (byte) formCol;
                                selectedItemId = backTiles[frameCounter][formCol];
                                cursorY = frameCounter;
                                setMode((byte) 44);
                                return;
                            }
                            if (labels2.length > 0) {
                                if (frameCounter == 1) {
                                    menuSel = 0;
                                    menuMax = 0;
                                    cursorY = frameCounter;
                                    selectedItem = backTiles[1][formCol];
                                    setMode((byte) 35);
                                }
                                if (frameCounter == 3 && fromHeroMenu) {
                                    menuSel = 0;
                                    menuMax = 0;
                                    busy = true;
                                    cursorY = frameCounter;
                                    selectedItem = backTiles[3][formCol];
                                    selectSlot(currentRow());
                                    setMode((byte) 30);
                                    frameCounter = cursorY;
                                }
                            }
                            break;
                        case -4:
                        case 54:
                            // Tabs wrap over 0..3 only outside in-battle item choice and when not
                            // opened from state 33. Otherwise the key returns early, leaving any
                            // virtual key pending.
                            if (!BattleScene.choosingItem && dirY != 33) {
                                frameCounter = frameCounter + 1 > 3 ? 0 : frameCounter + 1;
                                cameraY = -60;
                                scrollOffset2 = 0;
                                refreshView();
                                break;
                            }
                            return;
                        case -3:
                        case 52:
                            if (!BattleScene.choosingItem && dirY != 33) {
                                frameCounter = frameCounter - 1 < 0 ? 3 : frameCounter - 1;
                                cameraY = -60;
                                scrollOffset2 = 0;
                                refreshView();
                                break;
                            }
                            return;
                        case -2:
                        case 56:
                            // A five-row window. For example, with 8 entries and formCol 4 shown
                            // in the bottom row, down makes scrollTop 1 and formCol 5, and
                            // battleStep stays 4.
                            if (formCol >= 4 && scrollTop + 5 < labels2.length) {
                                scrollTop++;
                            }
                            if (formCol < labels2.length - 1) {
                                formCol++;
                                cameraY = -60;
                                scrollOffset2 = 0;
                            }
                            if (battleStep < 4 && battleStep < labels2.length - 1) {
                                battleStep++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (formCol > 0) {
                                formCol--;
                            }
                            if (battleStep > 0 && formCol < 4) {
                                battleStep--;
                                cameraY = -60;
                                scrollOffset2 = 0;
                            }
                            if (formCol >= 4 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 33:
                    switch (keyCode) {
                        case -7:
                            if (BattleScene.choosingItem) {
                                BattleScene.choosingItem = false;
                                busy = false;
                                currentIndex = 0;
                                mode = 0;
                                subIndex = 0;
                                selectedRow = 0;
                                setMode(dirY);
                                break;
                            }
                            // Back unwinds in layers. It leaves in-battle item choice first, then
                            // goes from mode 2 to mode 3, then clears busy, and only then resets
                            // every cursor and returns to state 29.
                            if (mode == 2) {
                                mode = 3;
                                frameCounter = 0;
                                break;
                            }
                            if (busy) {
                                busy = false;
                                break;
                            }
                            fromHeroMenu = false;
                            busy = false;
                            currentIndex = 0;
                            mode = 0;
                            subIndex = 0;
                            heroCursor = 0;
                            selectedRow = 0;
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // The first confirm picks the hero under currentIndex and remembers it
                            // in heroCursor. With busy set, entries 0 and 1 open the equipment
                            // list for that slot and entry 2 switches to mode 1.
                            if (mode != 2) {
                                if (!busy) {
                                    busy = true;
                                    heroCursor = (byte) currentIndex;
                                } else {
                                    switch (frameCounter) {
                                        case 0:
                                        case 1:
                                            equipSlot = (byte) frameCounter;
                                            index = frameCounter;
                                            frameCounter = 3;
                                            clearSelection();
                                            refreshView();
                                            fromHeroMenu = true;
                                            setMode((byte) 56);
                                            menuSel = 0;
                                            frameCounter = 3;
                                            break;
                                        case 2:
                                            mode = 1;
                                            frameCounter = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case -4:
                        case 54:
                            if (mode == 2) {
                                frameCounter = 2;
                                break;
                            }
                            if (!busy) {
                                // Without busy, left and right cycle the hero over the whole party
                                // with wraparound.
                                currentIndex = (byte) (currentIndex == GameEngine.party.length - 1 ? 0 : currentIndex + 1);
                                break;
                            }
                            if (frameCounter == 0) {
                                frameCounter = 1;
                            }
                            break;
                        case -3:
                        case 52:
                            if (mode == 2) {
                                frameCounter = 0;
                                break;
                            }
                            if (!busy) {
                                currentIndex = (byte) (currentIndex == 0 ? GameEngine.party.length - 1 : currentIndex - 1);
                                break;
                            }
                            if (frameCounter == 1) {
                                frameCounter = 0;
                            }
                            break;
                        case -2:
                        case 56:
                            if (bypassNav) {
                                menuSel = (byte) (menuSel == menuMax ? 0 : menuSel + 1);
                                return;
                            }
                            if (mode == 2) {
                                frameCounter = 3;
                                break;
                            }
                            if (busy & true) {
                                frameCounter = 2;
                            }
                            break;
                        case -1:
                        case 50:
                            if (bypassNav) {
                                menuSel = (byte) (menuSel == 0 ? (int) menuMax : menuSel - 1);
                                menuSel = (byte) (menuSel == menuMax ? 0 : menuSel + 1);
                                return;
                            }
                            if (mode == 2) {
                                frameCounter = 1;
                                break;
                            }
                            if (busy) {
                                frameCounter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                    switch (keyCode) {
                        case -7:
                            pendingFlag = false;
                            setMode(dirY);
                            ticketIndex = 0;
                            break;
                        case -6:
                        case -5:
                            // There must be at least cursor2 items of type 53. Every monster
                            // listed for the current ticket is added, and the inventory is
                            // refreshed.
                            if (!hasItemOfTypeAtLeast(53, cursor2)) {
                                showDialog(new String[]{"\u62db\u5f85\u5238\u4e0d\u591f!"});
                                break;
                            }
                            engine.startAction(itemCount(53), cursor2, state, true);
                            cardIndex = 1;
                            pendingFlag = true;
                            for (int idx = 0; idx < cardMonsters[ticketIndex].length; idx++) {
                                GameEngine.addRecruit(cardMonsters[ticketIndex][idx]);
                            }
                            GameEngine.refreshInventory(false, false);
                            GameEngine.loaded = true;
                            GameEngine.loadDone = false;
                            break;
                        case -4:
                        case 54:
                            // ticketIndex is clamped without wrap, and cursor2 is reloaded from
                            // cardCounts for the new entry.
                            if (ticketIndex < cardNames.length - 1) {
                                ticketIndex++;
                                cursor2 = cardCounts[ticketIndex];
                            }
                            break;
                        case -3:
                        case 52:
                            if (ticketIndex > 0) {
                                ticketIndex--;
                                cursor2 = cardCounts[ticketIndex];
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 36:
                case 57:
                    switch (keyCode) {
                        case -7:
                            if (state == 57) {
                                setMode((byte) 33);
                                frameCounter = index;
                                menuSel = 0;
                                break;
                            }
                            setMode((byte) 31);
                            frameCounter = cursorY;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // yesNoChoice 1 proceeds here. In state 57 it returns the equipped
                            // item to the bag (record {1, 0, id}), clears the slot and
                            // recalculates stats.
                            switch (yesNoChoice) {
                                case 0:
                                    if (state == 57) {
                                        setMode((byte) 33);
                                        frameCounter = index;
                                        menuSel = 0;
                                        break;
                                    }
                                    setMode((byte) 31);
                                    frameCounter = cursorY;
                                    break;
                                case 1:
                                    if (state == 57) {
                                        GameEngine.applyRecord(new byte[]{1, 0, GameEngine.heroes[GameEngine.party[currentIndex]].equipment[index][2]}, GameEngine.bagSlots);
                                        GameEngine.heroes[GameEngine.party[currentIndex]].equipment[index][0] = 0;
                                        GameEngine.heroes[GameEngine.party[currentIndex]].recalcStats();
                                        setMode((byte) 33);
                                        frameCounter = index;
                                        menuSel = 0;
                                        break;
                                    }
                                    advanceForm();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            yesNoChoice = (byte) (yesNoChoice == 0 ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 37:
                case 40:
                    switch (keyCode) {
                        case -7:
                            // equipStep goes 0 to 1 to 2 on confirm, and back undoes one step at a
                            // time. At step 0, back leaves for the list.
                            if (equipStep == 2) {
                                equipStep = 1;
                                choiceYes = false;
                                break;
                            }
                            if (equipStep == 1) {
                                equipStep = 0;
                                break;
                            }
                            cameraY = -60;
                            scrollOffset2 = 0;
                            setMode((byte) 31);
                            frameCounter = cursorY;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (state == 37) {
                                actionConfirmed = true;
                                break;
                            }
                            if (equipStep == 0) {
                                equipStep = 1;
                                break;
                            }
                            if (equipStep == 1) {
                                equipSlot = equipPick;
                                // An empty slot (first byte 0) is filled at once without asking.
                                // An occupied slot first goes through the yes/no step (equipStep
                                // 2).
                                if (GameEngine.heroes[GameEngine.party[heroCursor]].equipment[equipPick][0] == 0) {
                                    showDialog(new String[]{"\u5df2\u88c5\u5907"});
                                    selectHero(GameEngine.heroes[GameEngine.party[heroCursor]]);
                                    setMode((byte) 31);
                                    scrollTop = 0;
                                    formCol = 0;
                                    battleStep = 0;
                                    frameCounter = cursorY;
                                    equipStep = 0;
                                    break;
                                }
                                equipStep = 2;
                                break;
                            }
                            if (equipStep == 2) {
                                if (choiceYes) {
                                    choiceYes = false;
                                    showDialog(new String[]{"\u5df2\u88c5\u5907"});
                                    selectHero(GameEngine.heroes[GameEngine.party[heroCursor]]);
                                    setMode((byte) 31);
                                    scrollTop = 0;
                                    formCol = 0;
                                    battleStep = 0;
                                    frameCounter = cursorY;
                                    equipStep = 0;
                                } else {
                                    equipStep = 1;
                                }
                            }
                            break;
                        case -4:
                        case 54:
                            // At step 2, right means no and left means yes.
                            if (equipStep == 2) {
                                choiceYes = false;
                            }
                            break;
                        case -3:
                        case 52:
                            if (equipStep == 2) {
                                choiceYes = true;
                            }
                            break;
                        case -2:
                        case 56:
                            if (equipStep == 1) {
                                if (state == 40) {
                                    equipPick = 1;
                                    cameraY = -60;
                                    scrollOffset2 = 0;
                                    break;
                                }
                                cameraY = -60;
                                scrollOffset2 = 0;
                                itemPick = 1;
                                break;
                            }
                            // heroCursor cycles over at most the first three party members. A
                            // party of 5 gives 0..2, and a party of 2 gives 0..1.
                            heroCursor = (byte) (heroCursor == (GameEngine.party.length > 3 ? 2 : GameEngine.party.length - 1) ? 0 : heroCursor + 1);
                            break;
                        case -1:
                        case 50:
                            if (equipStep == 1) {
                                if (state == 40) {
                                    equipPick = 0;
                                    cameraY = -60;
                                    scrollOffset2 = 0;
                                    break;
                                }
                                cameraY = -60;
                                scrollOffset2 = 0;
                                itemPick = 0;
                                break;
                            }
                            heroCursor = (byte) (heroCursor == 0 ? GameEngine.party.length > 3 ? 2 : GameEngine.party.length - 1 : heroCursor - 1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 38:
                case 41:
                    switch (keyCode) {
                        case -7:
                            // Back from these lists goes to state 7 in the field, or to battle
                            // state 19 with BattleScene.state 6 when GameEngine.inBattle is set.
                            if (state == 31) {
                                selectedRow = 0;
                                setMode(GameEngine.inBattle ? (byte) 19 : (byte) 29);
                                break;
                            }
                            if (state == 43) {
                                setMode((byte) 7);
                                break;
                            }
                            if (state == 41) {
                                setMode((byte) 7);
                                break;
                            }
                            if (state == 38) {
                                setMode(GameEngine.inBattle ? (byte) 19 : (byte) 7);
                                if (GameEngine.inBattle) {
                                    BattleScene.state = 6;
                                }
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (state == 41) {
                                skillLevel = 1;
                                // The chosen entry is battleStep + scrollTop. skillLevel starts at
                                // 1 each time the confirm screen opens.
                                selectedItem = (byte) (battleStep + scrollTop);
                                setMode((byte) 42);
                                break;
                            }
                            if (state == 38) {
                                skillLevel = 1;
                                selectedItem = (byte) (battleStep + scrollTop);
                                setMode((byte) 39);
                            }
                            break;
                        case -2:
                        case 56:
                            // A six-row window (battleStep 0..5), whose length comes from
                            // shopItems in state 41 and from list otherwise. For example, with 10
                            // entries at formCol 5, down makes scrollTop 1 and formCol 6.
                            if (formCol >= 5 && scrollTop + 5 < (state == 41 ? shopItems.length : list.length) - 1) {
                                scrollTop++;
                            }
                            if (formCol < (state == 41 ? shopItems.length : list.length) - 1) {
                                formCol++;
                            }
                            if (battleStep < 5 && battleStep < (state == 41 ? shopItems.length : list.length) - 1) {
                                battleStep++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (formCol > 0) {
                                formCol--;
                            }
                            if (battleStep > 0 && formCol < 5) {
                                battleStep--;
                            }
                            if (formCol >= 5 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 39:
                case 42:
                case 44:
                    switch (keyCode) {
                        case -7:
                            switch (state) {
                                case 39:
                                    setMode((byte) 38);
                                    break;
                                case 42:
                                    setMode((byte) 41);
                                    break;
                                case 44:
                                    setMode((byte) 43);
                                    frameCounter = cursorY;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // On these confirm screens, yesNoChoice 0 means proceed and 1 means
                            // cancel. That is the reverse of states 36 and 57, where 1 proceeds.
                            switch (yesNoChoice) {
                                case 0:
                                    actionConfirmed = true;
                                    break;
                                case 1:
                                    switch (state) {
                                        case 39:
                                            setMode((byte) 38);
                                            break;
                                        case 42:
                                            setMode((byte) 41);
                                            break;
                                        case 44:
                                            setMode((byte) 43);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (dirY == 44) {
                                        frameCounter = cursorY;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            yesNoChoice = (byte) (yesNoChoice == 0 ? 1 : 0);
                            break;
                        case -2:
                        case 56:
                            if (state == 39) {
                                // skillLevel cycles over 1..9: down from 1 wraps to 9 and up from
                                // 9 wraps to 1.
                                skillLevel = (byte) (skillLevel == 1 ? 9 : skillLevel - 1);
                            }
                            break;
                        case -1:
                        case 50:
                            if (state == 39) {
                                skillLevel = (byte) (skillLevel == 9 ? 1 : skillLevel + 1);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 46:
                    switch (keyCode) {
                        case -7:
                            if (GameEngine.inBattle) {
                                setMode((byte) 19);
                                break;
                            }
                            setMode((byte) 7);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (frameCounter) {
                                case 0:
                                    if (PayMenu.smsCounts[5] == 0) {
                                        flags.selectItem(0);
                                        break;
                                    }
                                    showDialog(new String[]{"\u6b64\u529f\u80fd\u6ca1\u5f00\u542f!"});
                                    break;
                                case 1:
                                    {
                                        // Entry 1 is refused when any occupied party slot (not -1)
                                        // holds a hero at level 80 or above.
                                        int maxed = 0;
                                        for (int slot = 0; slot < party.length; slot++) {
                                            if (party[slot] != -1 && GameEngine.heroes[party[slot]].level >= 80) {
                                                maxed = 1;
                                            }
                                        }
                                        if (maxed == 0) {
                                            flags.selectItem(1);
                                            break;
                                        }
                                        showDialog(new String[]{"\u7b49\u7ea7\u5df2\u6ee1\u7ea7\uff01"});
                                        break;
                                    }
                                case 2:
                                    // Entry 2 acts only when smsCounts[2] is exactly 1. Otherwise
                                    // the key does nothing and no message is shown.
                                    if (PayMenu.smsCounts[2] == 1) {
                                        flags.selectItem(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Entries wrap over 0..maxLevel-1.
                            frameCounter = frameCounter == maxLevel - 1 ? 0 : frameCounter + 1;
                            break;
                        case -1:
                        case 50:
                            frameCounter = frameCounter == 0 ? maxLevel - 1 : frameCounter - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 47:
                    switch (keyCode) {
                        case -7:
                            if (count == 1) {
                                count = 0;
                                break;
                            }
                            frameCounter = 0;
                            formCol = 0;
                            battleStep = 0;
                            count = 0;
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // count 1 is a detail view. While it is open, every navigation key
                            // returns early, and back closes only the detail.
                            if (count == 0 && labels2.length > 0) {
                                count = 1;
                            }
                            break;
                        case -4:
                        case 54:
                            if (count == 1) {
                                return;
                            }
                            // Tab 0 lists countY names through hpValues and tab 1 lists allCount
                            // names through allIdx. Switching tabs rebuilds labels2 and resets the
                            // cursor and the scroll.
                            if (frameCounter == 0) {
                                frameCounter = 1;
                                scrollTop = 0;
                                labels2 = new String[allCount];
                                for (int idx = 0; idx < labels2.length; idx++) {
                                    labels2[idx] = enemyNames[allIdx[idx]];
                                }
                                battleStep = 0;
                                formCol = 0;
                            }
                            break;
                        case -3:
                        case 52:
                            if (count == 1) {
                                return;
                            }
                            if (frameCounter == 1) {
                                frameCounter = 0;
                                formCol = 0;
                                battleStep = 0;
                                scrollTop = 0;
                                labels2 = new String[countY];
                                for (int idx = 0; idx < labels2.length; idx++) {
                                    labels2[idx] = enemyNames[hpValues[idx]];
                                }
                            }
                            break;
                        case -2:
                        case 56:
                            if (count == 1) {
                                return;
                            }
                            // A nine-row window: battleStep stays within 0..8 and scrolling starts
                            // once formCol reaches 8.
                            if (formCol >= 8 && scrollTop + 8 < labels2.length - 1) {
                                scrollTop++;
                            }
                            if (formCol < labels2.length - 1) {
                                formCol++;
                            }
                            if (battleStep < 8 && battleStep < labels2.length - 1) {
                                battleStep++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (count == 1) {
                                return;
                            }
                            if (formCol > 0) {
                                formCol--;
                            }
                            if (battleStep > 0 && formCol < 8) {
                                battleStep--;
                            }
                            if (formCol >= 8 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 48:
                    switch (keyCode) {
                        case -7:
                            // When the formation screen was entered while BattleScene.choosingItem
                            // is set, back at edit level 1 leaves the screen at once. In that case
                            // it does not step down through the edit levels.
                            if (editMode && editLevel == 1 && BattleScene.choosingItem) {
                                refreshOptions();
                                BattleScene.choosingItem = false;
                                selectedRow = 0;
                                setMode(dirY);
                                return;
                            }
                            // Back unwinds one layer per press, in this order: option list (2),
                            // attribute list (1), picked slot, swap prompt, and only then the
                            // screen itself.
                            if (editLevel == 2) {
                                editLevel = 1;
                                break;
                            }
                            if (editLevel == 1) {
                                editMode = false;
                                editLevel = 0;
                                break;
                            }
                            if (pickedSlot != -1) {
                                pickedSlot = -1;
                                break;
                            }
                            if (subMenuOpen) {
                                subMenuOpen = false;
                                pickedSlot = -1;
                                break;
                            }
                            refreshOptions();
                            selectedRow = 0;
                            BattleScene.choosingItem = false;
                            setMode(dirY);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (editLevel == 2) {
                                // At edit level 2, confirm writes the chosen option at once into
                                // the attributes of the hero in the current slot, and the screen
                                // stays at level 2. Back is the only way to leave the option list.
                                // The row is selected by hero id (party[frameCounter]), not by
                                // slot number.
                                partyAttrs[party[frameCounter]][attrIndex] = (byte) formCol;
                                break;
                            }
                            if (editLevel == 1) {
                                savedAttrIndex = attrIndex;
                                editLevel = 2;
                                break;
                            }
                            if (subMenuOpen) {
                                if (swapYes) {
                                    swapMembers(pickedSlot, frameCounter);
                                } else {
                                    subMenuOpen = false;
                                }
                                pickedSlot = -1;
                                break;
                            }
                            if (pickedSlot != -1) {
                                byte members = 0;
                                // Only slots 0-2 count as team members here; slots 3-6 are the
                                // reserve. A value of -1 marks an empty slot.
                                for (int idx = 0; idx < 3; idx++) {
                                    if (party[idx] != -1) {
                                        members++;
                                    }
                                }
                                // with fewer than two fighters, only some swaps keep someone in the team
                                if (members < 2) {
                                    // A swap is allowed in four cases: both slots are in the team
                                    // (indices below 3); the picked reserve slot holds a hero; the
                                    // picked team slot's target holds a hero; or both slots are in
                                    // the reserve. Any other combination shows the refusal dialog
                                    // and keeps pickedSlot.
                                    if (pickedSlot < 3 && frameCounter < 3 || pickedSlot >= 3 && party[pickedSlot] != -1 || pickedSlot < 3 && party[frameCounter] != -1
                                            || pickedSlot >= 3 && frameCounter >= 3) {
                                        subMenuOpen = true;
                                        break;
                                    }
                                    showDialog(new String[]{"\u65e0\u6cd5\u53d8\u66f4\u961f\u4f0d"});
                                    break;
                                }
                                // With two or more members, the swap prompt opens only when the
                                // target slot is occupied. Confirming on an empty target does
                                // nothing and keeps the pick.
                                if (party[frameCounter] != -1) {
                                    subMenuOpen = true;
                                }
                                break;
                            }
                            if (editLevel == 0) {
                                pickedSlot = (byte) frameCounter;
                            }
                            break;
                        case -4:
                        case 54:
                            // While the swap prompt is open, the horizontal keys pick the answer:
                            // left means yes, right means no.
                            if (subMenuOpen) {
                                swapYes = false;
                                break;
                            }
                            if (editLevel == 0) {
                                // Slot cursor is clamped to 0..6 without wrapping; slots 0-2 are
                                // the team and 3-6 the reserve.
                                frameCounter = frameCounter + 1 > 6 ? 6 : frameCounter + 1;
                            }
                            break;
                        case -3:
                        case 52:
                            if (subMenuOpen) {
                                swapYes = true;
                                break;
                            }
                            if (editLevel == 0) {
                                frameCounter = frameCounter - 1 < 0 ? 0 : frameCounter - 1;
                            }
                            break;
                        case -2:
                        case 56:
                            if (editLevel == 0) {
                                // At level 0 the first vertical press only turns on editMode. The
                                // next one, on an occupied slot, moves attrIndex and enters level
                                // 1. On an empty slot, the press is ignored.
                                if (!editMode) {
                                    editMode = true;
                                    break;
                                }
                                if (party[frameCounter] != -1) {
                                    // attrIndex wraps over three attributes, 0..2.
                                    attrIndex = (byte) (attrIndex + 1 > 2 ? 0 : attrIndex + 1);
                                    editMode = true;
                                    editLevel = 1;
                                }
                                break;
                            }
                            if (editLevel == 1) {
                                attrIndex = (byte) (attrIndex + 1 > 2 ? 0 : attrIndex + 1);
                                break;
                            }
                            // formCol is clamped to the option count of the current attribute,
                            // with no wrap.
                            if (editLevel == 2 && formCol < attrOptions[attrIndex].length - 1) {
                                formCol++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (editLevel == 0) {
                                if (!editMode) {
                                    editMode = true;
                                    break;
                                }
                                if (party[frameCounter] != -1) {
                                    attrIndex = (byte) (attrIndex - 1 < 0 ? 2 : attrIndex - 1);
                                    editLevel = 1;
                                }
                                break;
                            }
                            if (editLevel == 1) {
                                attrIndex = (byte) (attrIndex - 1 < 0 ? 2 : attrIndex - 1);
                                break;
                            }
                            if (editLevel == 2 && formCol > 0) {
                                formCol--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 49:
                    switch (keyCode) {
                        case -7:
                            if (active) {
                                active = false;
                                break;
                            }
                            setMode((byte) 29);
                            selectedRow = 0;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // cooldowns is reset to twelve zeros on every confirm, so values from
                            // an earlier attempt never mix with this one.
                            cooldowns = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            if (!active) {
                                byte[] recipe;
                                // A recipe is two or three (item type, amount) pairs, and the
                                // result item id comes from monsterData[tab][formCol]. Short pairs
                                // record their type and element 0 of prerequisitesMetBytes in
                                // cooldowns slots 0-5. Met pairs record element 1 in slots 6-8.
                                if (!hasItemOfTypeAtLeast((recipe = GameTables.recipes[monsterData[frameCounter][formCol]])[0], recipe[1])) {
                                    active = true;
                                    cooldowns[0] = recipe[0];
                                    cooldowns[1] = prerequisitesMetBytes(recipe[0], recipe[1])[0];
                                } else {
                                    cooldowns[6] = prerequisitesMetBytes(recipe[0], recipe[1])[1];
                                }
                                if (!hasItemOfTypeAtLeast(recipe[2], recipe[3])) {
                                    active = true;
                                    cooldowns[2] = recipe[2];
                                    cooldowns[3] = prerequisitesMetBytes(recipe[2], recipe[3])[0];
                                } else {
                                    cooldowns[7] = prerequisitesMetBytes(recipe[2], recipe[3])[1];
                                }
                                if (recipe.length == 6 && !hasItemOfTypeAtLeast(recipe[4], recipe[5])) {
                                    active = true;
                                    cooldowns[4] = recipe[4];
                                    cooldowns[5] = prerequisitesMetBytes(recipe[4], recipe[5])[0];
                                } else if (recipe.length == 6) {
                                    cooldowns[8] = prerequisitesMetBytes(recipe[4], recipe[5])[1];
                                }
                                // Only when every pair is met is the result added (record {1, 1,
                                // id}) and each input pair passed to setItemsOfType. If any pair
                                // is short, active stays set, and the next confirm or back just
                                // clears it.
                                if (!active) {
                                    cursorY = frameCounter;
                                    showDialog(new String[]{new StringBuffer().append("\u83b7\u5f97").append(GameEngine.items[monsterData[frameCounter][formCol]].name)
                                            .toString()});
                                    GameEngine.applyRecord(new byte[]{1, 1, monsterData[frameCounter][formCol]}, GameEngine.bagSlots);
                                    setItemsOfType(recipe[0], recipe[1]);
                                    setItemsOfType(recipe[2], recipe[3]);
                                    if (recipe.length == 6) {
                                        setItemsOfType(recipe[4], recipe[5]);
                                    }
                                    setMode((byte) 49);
                                    frameCounter = cursorY;
                                }
                                break;
                            }
                            active = false;
                            break;
                        case -4:
                        case 54:
                            if (active) {
                                return;
                            }
                            // Tab highlight widths: the new tab gets 11, the tab just left gets 9
                            // and the third gets 7. For example, moving right from tab 0 gives {9,
                            // 11, 7}.
                            cellSkills2 = (byte) frameCounter;
                            frameCounter = frameCounter + 1 > 2 ? 0 : frameCounter + 1;
                            barWidths[cellSkills2] = 9;
                            barWidths[frameCounter] = 11;
                            for (int idx = 0; idx < barWidths.length; idx++) {
                                if (idx != cellSkills2 && idx != frameCounter) {
                                    barWidths[idx] = 7;
                                }
                            }
                            formCol = 0;
                            refreshRecipeList();
                            break;
                        case -3:
                        case 52:
                            if (active) {
                                return;
                            }
                            cellSkills2 = (byte) frameCounter;
                            frameCounter = frameCounter - 1 < 0 ? 2 : frameCounter - 1;
                            barWidths[cellSkills2] = 9;
                            barWidths[frameCounter] = 11;
                            for (int idx = 0; idx < barWidths.length; idx++) {
                                if (idx != cellSkills2 && idx != frameCounter) {
                                    barWidths[idx] = 7;
                                }
                            }
                            refreshRecipeList();
                            formCol = 0;
                            break;
                        case -2:
                        case 56:
                            if (active) {
                                return;
                            }
                            // The list shows five rows. battleStep is the row in the window
                            // (0..4), scrollTop the first visible entry and formCol the absolute
                            // entry.
                            if (formCol >= 4 && scrollTop + 5 < labels2.length) {
                                scrollTop++;
                            }
                            if (formCol < labels2.length - 1) {
                                formCol++;
                            }
                            if (battleStep < 4) {
                                battleStep++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (active) {
                                return;
                            }
                            if (formCol > 0) {
                                formCol--;
                            }
                            if (battleStep > 0 && formCol < 4) {
                                battleStep--;
                            }
                            if (formCol >= 4 && scrollTop > 0) {
                                scrollTop--;
                            }
                            break;
                        // KEY_NUM0 (48) toggles paused on this screen only.
                        case 48:
                            paused = !paused;
                            break;
                        default:
                            break;
                    }
                    break;
                case 50:
                    switch (keyCode) {
                        case -7:
                            // While a message is showing (active), back returns without clearing
                            // it. Only confirm clears it, at line 1919.
                            if (active) {
                                return;
                            }
                            if (subMenuOpen) {
                                subMenuOpen = false;
                                break;
                            }
                            resetSelection();
                            refreshSkillTree();
                            setMode((byte) 29);
                            selectedRow = 0;
                            for (int row = 0; row < GameTables.skillGrid[skillHero].length; row++) {
                                for (int col = 0; col < GameTables.skillGrid[skillHero][row].length; col++) {
                                    if (GameTables.skillGrid[skillHero][row][col] != -1) {
                                        // skillCell packs a 3-wide grid position as row * 3 + col.
                                        // For example, row 1, col 2 gives 5, and the lookups read
                                        // it back with /3 and %3. The first non-empty cell is
                                        // chosen using the current skillHero, which is reset to 0
                                        // only afterwards.
                                        skillCell = (byte) (row * 3 + col);
                                        skillHero = 0;
                                        return;
                                    }
                                }
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            requirementLines = new String[]{"", "", "", "", ""};
                            if (!subMenuOpen) {
                                subMenuOpen = true;
                                break;
                            }
                            cooldowns = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            // Column 3 of skillData acts as a remaining counter for the cell. When
                            // it reads 0, confirm does nothing; a successful learn decrements it
                            // at line 1814.
                            if (GameTables.skillData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3] == 0) {
                                return;
                            }
                            if (!active) {
                                byte line = 0;
                                // Level gates: a skill whose column 0 is 40 needs hero level 20 or
                                // more, and one whose column 0 is 99 needs level 40 or more. A
                                // failing gate sets active, so the next confirm or back only
                                // dismisses the message.
                                if (GameEngine.heroes[skillHero].level < 20 && GameTables.skillData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] == 40
                                        || GameEngine.heroes[skillHero].level < 40 && GameTables.skillData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] == 99) {
                                    requirementLines = new String[1];
                                    if (GameEngine.heroes[skillHero].level < 20 && GameTables.skillData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] == 40) {
                                        requirementLines[0] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
                                    } else {
                                        requirementLines[0] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
                                    }
                                    active = true;
                                    return;
                                }
                                if (!isSkillUnlocked((int) skillHero, (int) GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3])) {
                                    requirementLines = new String[1];
                                    requirementLines[0] = "\u6280\u80fd\u672a\u5f00\u542f";
                                    active = true;
                                    return;
                                }
                                // materials holds up to four (item type, amount) pairs.
                                // materialCounts for the cell decides how many of them are checked
                                // below.
                                byte[] materials = GameTables.skillMaterials[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]];
                                if (GameTables.skillLevelFlags[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] == 1) {
                                    switch (GameTables.skillData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0]) {
                                        case 20:
                                            requirementLines[0] = "\u9700\u8981\u7b49\u7ea71-19\u7ea7";
                                            break;
                                        case 40:
                                            requirementLines[0] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
                                            break;
                                        case 99:
                                            requirementLines[0] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
                                            break;
                                        default:
                                            break;
                                    }
                                    line = 1;
                                }
                                requirementLines = new String[]{"", "", "", "", ""};
                                // Each pair that is short sets active, records the type and
                                // element 0 of prerequisitesMetBytes in cooldowns, and writes one
                                // message line at requirementLines[line]. A pair that is met
                                // stores element 1 instead, in cooldowns slots 6-8.
                                if (!hasItemOfTypeAtLeast(materials[0], materials[1])) {
                                    active = true;
                                    cooldowns[0] = materials[0];
                                    cooldowns[1] = prerequisitesMetBytes(materials[0], materials[1])[0];
                                    // Item names shorter than four characters get one space of
                                    // padding so the amount lines up.
                                    requirementLines[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                            .append(GameEngine.items[cooldowns[0]].name).append(GameEngine.items[cooldowns[0]].name.length() < 4 ? " " : "")
                                            .append(cooldowns[1]).append("\u4e2a").toString();
                                    line++;
                                } else {
                                    cooldowns[6] = prerequisitesMetBytes(materials[0], materials[1])[1];
                                }
                                if (materialCounts[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] > 1) {
                                    if (!hasItemOfTypeAtLeast(materials[2], materials[3])) {
                                        active = true;
                                        cooldowns[2] = materials[2];
                                        cooldowns[3] = prerequisitesMetBytes(materials[2], materials[3])[0];
                                        requirementLines[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                                .append(GameEngine.items[cooldowns[2]].name).append(GameEngine.items[cooldowns[2]].name.length() < 4 ? " " : "")
                                                .append(cooldowns[3]).append("\u4e2a").toString();
                                        line++;
                                    } else {
                                        cooldowns[7] = prerequisitesMetBytes(materials[2], materials[3])[1];
                                    }
                                }
                                if (materialCounts[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] > 2) {
                                    if (!hasItemOfTypeAtLeast(materials[4], materials[5])) {
                                        active = true;
                                        cooldowns[4] = materials[4];
                                        cooldowns[5] = prerequisitesMetBytes(materials[4], materials[5])[0];
                                        requirementLines[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                                .append(GameEngine.items[cooldowns[4]].name).append(GameEngine.items[cooldowns[4]].name.length() < 4 ? " " : "")
                                                .append(cooldowns[5]).append("\u4e2a").toString();
                                        line++;
                                    } else {
                                        cooldowns[8] = prerequisitesMetBytes(materials[4], materials[5])[1];
                                    }
                                }
                                // The fourth pair uses cooldowns slots 9 and 10 when short and
                                // slot 11 when met, because slots 6-8 are already taken by the
                                // first three pairs. It does not advance line.
                                if (materialCounts[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]] > 3) {
                                    if (!hasItemOfTypeAtLeast(materials[6], materials[7])) {
                                        active = true;
                                        cooldowns[9] = materials[6];
                                        cooldowns[10] = prerequisitesMetBytes(materials[6], materials[7])[0];
                                        requirementLines[line] = new StringBuffer().append("\u7f3a\u5c11\u7269\u54c1\uff1a")
                                                .append(GameEngine.items[cooldowns[9]].name).append(GameEngine.items[cooldowns[9]].name.length() < 4 ? " " : "")
                                                .append(cooldowns[10]).append("\u4e2a").toString();
                                    } else {
                                        cooldowns[11] = prerequisitesMetBytes(materials[6], materials[7])[1];
                                    }
                                }
                                // Nothing is consumed unless every checked pair was met.
                                if (!active) {
                                    GameTables.skillData[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3]--;
                                    // learning certain skills also grants the hero's special move
                                    if (((GameEngine.party[frameCounter] == 0 || GameEngine.party[frameCounter] == 2)
                                            && (GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 3 || GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 7)
                                            || (GameEngine.party[frameCounter] == 1 || GameEngine.party[frameCounter] == 4)
                                            && (GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 2 || GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 5)
                                            || GameEngine.party[frameCounter] == 3
                                            && (GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 3 || GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3] == 6))
                                            && BattleScene.skillTier((int) skillHero) != -1) {
                                        switch (GameEngine.party[frameCounter]) {
                                            case 0:
                                                switch (BattleScene.skillTier((int) skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u98de\u9f99\u5347\u5929\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5929\u4eba\u5408\u4e00\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                switch (BattleScene.skillTier((int) skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5236\u624b\u9a6d\u9f99\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u9f99\u98de\u51e4\u821e\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                switch (BattleScene.skillTier((int) skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u529b\u5288\u534e\u5c71\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5f00\u5929\u8f9f\u5730\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 3:
                                                switch (BattleScene.skillTier((int) skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u51b0\u9488\u4e4b\u96e8\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u4e94\u96f7\u8f70\u9876\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 4:
                                                switch (BattleScene.skillTier((int) skillHero)) {
                                                    case 1:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u91d1\u9488\u6e21\u52ab\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 1;
                                                        break;
                                                    case 2:
                                                        showDialog(new String[]{"\u4e60\u5f97\u3010\u5e7b\u5f71\u6740\u9635\u3011"});
                                                        GameEngine.heroes[GameEngine.party[frameCounter]].specialSkill = 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Consumption follows materials.length, while the checks above
                                    // follow materialCounts for the cell.
                                    setItemsOfType(materials[0], materials[1]);
                                    if (materials.length >= 4) {
                                        setItemsOfType(materials[2], materials[3]);
                                    }
                                    if (materials.length >= 6) {
                                        setItemsOfType(materials[4], materials[5]);
                                    }
                                    if (materials.length >= 8) {
                                        setItemsOfType(materials[6], materials[7]);
                                    }
                                    refreshSkillTree();
                                    cursorY = frameCounter;
                                    // The per-stat bonuses for the learned cell are added to
                                    // skillHero's stats. recalcStats is then run on the hero in
                                    // party slot frameCounter.
                                    for (int idx = 0; idx < GameEngine.heroes[skillHero].stats.length; idx++) {
                                        GameEngine.heroes[skillHero].stats[idx] += GameTables.skillBonuses[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][idx];
                                    }
                                    GameEngine.heroes[GameEngine.party[frameCounter]].recalcStats();
                                    setMode((byte) 50);
                                    frameCounter = cursorY;
                                }
                                break;
                            }
                            active = false;
                            break;
                        case -4:
                        case 54:
                            if (active) {
                                return;
                            }
                            if (!subMenuOpen) {
                                // The portrait image of the old hero (18 + id) is released before
                                // the new one is loaded, so both are never held together.
                                GameAssets.releaseImage(18 + skillHero);
                                // The pre-increment moves frameCounter before the party lookup.
                                // For a party of 3 at frameCounter 2, it becomes 3, hero party[0]
                                // is used, and line 1933 then resets frameCounter to 0.
                                skillHero = GameEngine.party[++frameCounter >= GameEngine.party.length ? 0 : frameCounter];
                                cameraY = -60;
                                scrollOffset2 = 0;
                                GameAssets.loadImage(18 + skillHero);
                                if (frameCounter >= GameEngine.party.length) {
                                    frameCounter = 0;
                                }
                                refreshSkillTree();
                                for (int row = 0; row < GameTables.skillGrid[skillHero].length; row++) {
                                    for (int col = 0; col < GameTables.skillGrid[skillHero][row].length; col++) {
                                        if (GameTables.skillGrid[skillHero][row][col] != -1) {
                                            skillCell = (byte) (row * 3 + col);
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            // skillLinks[hero][skill] gives the neighbouring cell in four
                            // directions: index 0 up, 1 down, 2 left, 3 right. -1 means no
                            // neighbour in that direction, and the cursor stays put. Cells are
                            // walked only while the detail view (subMenuOpen) is open. Otherwise
                            // left and right switch heroes.
                            if (GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3] != -1) {
                                cameraY = -60;
                                scrollOffset2 = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][3];
                            }
                            break;
                        case -3:
                        case 52:
                            if (active) {
                                return;
                            }
                            if (!subMenuOpen) {
                                GameAssets.releaseImage(18 + skillHero);
                                skillHero = GameEngine.party[--frameCounter < 0 ? GameEngine.party.length - 1 : frameCounter];
                                cameraY = -60;
                                scrollOffset2 = 0;
                                GameAssets.loadImage(18 + skillHero);
                                if (frameCounter < 0) {
                                    frameCounter = GameEngine.party.length - 1;
                                }
                                refreshSkillTree();
                                for (int row = 0; row < GameTables.skillGrid[skillHero].length; row++) {
                                    for (int col = 0; col < GameTables.skillGrid[skillHero][row].length; col++) {
                                        if (GameTables.skillGrid[skillHero][row][col] != -1) {
                                            skillCell = (byte) (row * 3 + col);
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            if (GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][2] != -1) {
                                cameraY = -60;
                                scrollOffset2 = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][2];
                            }
                            break;
                        case -2:
                        case 56:
                            if (active) {
                                return;
                            }
                            if (subMenuOpen && GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][1] != -1) {
                                cameraY = -60;
                                scrollOffset2 = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][1];
                            }
                            break;
                        case -1:
                        case 50:
                            if (active) {
                                return;
                            }
                            if (subMenuOpen && GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0] != -1) {
                                cameraY = -60;
                                scrollOffset2 = 0;
                                skillCell = GameTables.skillLinks[skillHero][GameTables.skillGrid[skillHero][skillCell / 3][skillCell % 3]][0];
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 54:
                    setMode((byte) 7);
                    break;
                case 58:
                    flags.handleKey(keyCode);
                    break;
                case 99:
                    flags.handleKey(keyCode);
                    break;
                case 115:
                    switch (keyCode) {
                        case -7:
                            refreshOptions();
                            setMode((byte) 2);
                            break;
                        case -6:
                            // -6 hands the highlighted index to GameMIDlet.handler.open.
                            // refreshOptions runs after every horizontal key, even when the index
                            // is already at a limit.
                            GameMIDlet.handler.open(frameCounter);
                            break;
                        case -4:
                        case 54:
                            if (frameCounter < optionLabels.length - 1) {
                                frameCounter++;
                            }
                            refreshOptions();
                            break;
                        case -3:
                        case 52:
                            if (frameCounter > 0) {
                                frameCounter--;
                            }
                            refreshOptions();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Early returns inside the switch skip this line and leave the virtual key pending.
            // Examples are the field menu gates, the tab keys in states 31/43 and any key in state
            // 50 while active is set.
            if (GameEngine.virtualKeyPending) {
                GameEngine.virtualKeyPending = false;
            }
            return;
        }
    }
}
