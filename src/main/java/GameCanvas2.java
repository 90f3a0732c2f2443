/*
 * Runs the field side of the game: it holds the static state shared by the actors, party, bag,
 * camera and battle setup, steps a staged scene loader, updates and draws the field each frame,
 * and parses the binary data tables. A caller runs step() repeatedly until it returns true at
 * stage 40, then calls update() and render(g) once per frame. update() moves the roaming mobs
 * toward the player and switches to mode 20 on contact. enterBattle() stores the player's field
 * position in the pending fields, and step() case 25 writes it back. Bag rows are [count, type,
 * index] byte triples shared by addEntry, removeSlot and consumeItem.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 {

    /**
     * Taken from GameCanvas.instance when this object is built, so GameCanvas must exist first;
     * consumeItem edits its tab and menu arrays.
     */
    GameCanvas canvas;
    /**
     * Created in init(); enterBattle hands it the party and enemy ids and sets its starting state.
     */
    BattleScene scene;
    /**
     * Set by the constructor, so it refers to the most recently built instance.
     */
    public static GameCanvas2 instance;

    // static data caches
    public static ItemRecord[] equipments;
    /**
     * Filled by loadItems and indexed by the third byte of bag rows whose type byte is 1, as
     * grantItem and consumeItem use it.
     */
    public static EntryData[] items;
    private static TextRecord[] talents;
    /**
     * Actors of the current scene. setNpcs replaces the array, and step() case 1 clears it.
     * currentNpcIndex selects the player's actor in it.
     */
    static MapActor[] npcs;

    /**
     * Built by init() at 240 by 320. The name tag, enemy ids, map id and music id are all read
     * from it.
     */
    public static StageMap viewport;

    /**
     * Single generator behind randomBelow and randomRange, so every random choice in this class
     * draws from one sequence.
     */
    static Random random = new Random();

    /**
     * Index of the actor the keys and camera follow; reset() sets it to party[0].
     */
    public static byte currentNpcIndex;

    /**
     * Scene id that step() case 20 passes to SceneLoader.loadScene. render also checks it against
     * a fixed list to decide whether the falling particles are shown.
     */
    static byte currentScene = 0;

    /**
     * Scene id recorded by requestScene.
     */
    static byte nextScene = 0;

    public static boolean gameEnded = false;
    /**
     * Changed by addMoney and zeroed by reset(); no lower bound is applied, so a large negative
     * amount leaves it below zero.
     */
    public static int money;

    /**
     * Capacity compared with findFreeSlot's result. While it equals the bag length of 100, a full
     * bag makes findFreeSlot return 100 and the add is refused.
     */
    static byte maxSlots = 100;

    //仓库数据 格式：数量 类型 对应序号
    public static byte[][] bagSlots = new byte[100][3];

    /**
     * Five Fighters from createHeroes, one per hero id 0 to 4; recalculateHeroes assumes exactly
     * five.
     */
    public static Fighter[] heroes;
    public static byte[] onceRecruits = new byte[5];

    static byte onceRecruitCount = 0;

    /**
     * Enemy ids for the next battle. update() fills it on mob contact and startBattle fills it
     * from the queue; enterBattle passes it to initBattle, and step() case 1 clears it.
     */
    private static byte[] battleEnemies;
    public static byte playerIndex = 0;

    /**
     * Cleared by step() case 10 on each scene load.
     */
    static boolean inBattle;

    /**
     * Hero ids taking part in battle. A single-member party makes mob encounters roll one or two
     * enemies instead of two or three. reset() sets it to {0, 1, 3}.
     */
    public static byte[] party = {0, 1, 2};
    public static byte[] formation = {0, 1, 2};

    /**
     * When false, render draws a full-view fill instead of the map.
     */
    static boolean showScene = true;

    /**
     * Chooses between drawing the map and drawing the fill while showScene is true.
     */
    static boolean useGameView = true;

    /**
     * Position saved by setPendingPosition. -1 in any of the three pending values means nothing is
     * stored, and step() case 25 then skips the restore unless no session is active yet.
     */
    static short pendingX = -1;
    static short pendingY = -1;

    static short pendingDir = -1;

    /**
     * Visibility restored to the player actor together with the pending position.
     */
    static boolean pendingVisible;

    /**
     * Stops both the mob movement in update() and the mob drawing in render().
     */
    static boolean mobsDisabled;

    /**
     * Frames of the full-view flash in render. A positive value counts down to 0; a negative value
     * is never decremented, so the flash keeps running until something sets it to 0.
     */
    static int flashTimer;

    /**
     * 0 and 1 pick a pair of colors that alternate by frame. Any other value leaves the color at
     * 0, so a fill is drawn on every frame.
     */
    static int flashType;

    /**
     * Set by requestScene. step() case 20 only loads a scene while it is true, and case 35 clears
     * it.
     */
    static boolean sceneRequested;

    /**
     * While true, render ends each frame with GameCanvas.drawWipe, drawn after everything else.
     */
    static boolean wipeActive;

    /**
     * Twice the blink count from startFlash. drawFlash decrements it and draws on odd results, so
     * blink 3 gives 6, 5 draw, 4, 3 draw, 2, 1 draw, 0: three drawn frames with gaps between them.
     */
    private static byte flashFrames = 0;

    private static int flashColor = 0;

    /**
     * Point the viewport follows. update() and updateMap() compute it from the player actor unless
     * cameraLocked is set.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * While true, cameraX and cameraY keep whatever values were last set, so a script can hold or
     * move the view on its own.
     */
    static boolean cameraLocked = false;

    /**
     * Frames of shake left. A positive value counts down in updateShake; a negative value keeps
     * shaking until it is cleared.
     */
    static int shakeFrames;

    /**
     * Pixels added to or taken from StageMap.cameraY on alternate frames.
     */
    private static int shakeAmplitude = 2; // 默认震动幅度

    /**
     * Index into the slide-offset table in render; it advances once per frame while showNameTag is
     * set.
     */
    byte nameTagFrame;

    /**
     * Set to show the map-name tag. render clears it once nameTagFrame has run through the whole
     * table.
     */
    boolean showNameTag;

    /**
     * Stage counter for step(). This class only increments it, apart from stage 40, which holds it
     * in place.
     */
    int loadStep = 0;

    /**
     * Scene that reset() makes current for a new game.
     */
    private static byte startScene = 65;

    static byte sceneFlag = 0;

    /**
     * Entries are int[5] holding {image, value, x, y, tick}, added by addDamageText and advanced
     * and removed by drawDamageTexts.
     */
    private static Vector damageTexts = new Vector(); // 伤血值

    /**
     * Vertical offset for each tick of one digit's bounce. A digit shows once the tick reaches its
     * position and then rests on the last entry, 0.
     */
    private static byte[] digitOffsets = {0, -13, -16, -13, 0}; // 数字浮动偏移

    /**
     * Set by startBattle to mark a battle started from the enemy queue rather than from a mob.
     */
    static boolean scriptedBattle = false;

    /**
     * Set by startBattle.
     */
    static boolean rewardPending = false;

    static int keyState; // 擦除过场时清零的按键

    /**
     * Entries are one-byte arrays holding enemy ids, added by queueEnemy and drained by
     * startBattle.
     */
    private static Vector queuedEnemies = new Vector();

    /**
     * Any non-zero value makes drawSceneCover fill the view each frame.
     */
    static byte sceneCover;

    /**
     * Replaced by the inline table at the end of loadResources.
     */
    static short[][] animations = new short[1][];

    /**
     * Talents per hero, 71 in total. loadTalents moves to the next hero after this many records,
     * and reset() sums this many rows of skillBonuses for each hero.
     */
    private byte[] talentCounts = {15, 14, 14, 13, 15};

    /**
     * One row of eight shorts per mob on the map: [0] x, [1] y, [2] direction, [3] state, [4]
     * patrol counter, [5] animation frame (0 to 2), [6] chase divisor. State 4 is skipped by both
     * update and render.
     */
    private short[][] mobs;

    /**
     * Six-entry x and y offset rows for drawPowerAura's main frame, indexed by (frameCounter % 12)
     * / 2.
     */
    private static byte[][] animOffsets = {{0, 13, 15, 17, 24, 24}, {0, 13, 15, 16, 23, 23}};

    /**
     * Five-entry rows for the third aura piece: [0] picks the clip and [1] shifts x. Indexed by
     * (frameCounter % 10) / 2.
     */
    private static byte[][] auxOffsets = {{0, 1, 2, 0, 1}, {0, -2, -2, 0, -2}, {0, 0, 0, 0, 0}};

    /**
     * Six-entry rows for the second aura piece: [0] picks the clip and [1] shifts x.
     */
    private static byte[][] auxOffsets2 = {{12, 11, 13, 12, 11, 13}, {0, -4, -4, 0, -4, -4}};

    static short[][] bossDilieMotion = null;
    static short[][] bossDilieFrames = null;

    static int injectedKey = -1;

    static boolean keyInjected = false;

    /**
     * Key group that matchesKey accepts and drawKeyHint draws an icon for; -1 means no prompt.
     */
    static int keyPrompt = -1;

    /**
     * Text shown by drawBanner; setBanner sets it or clears it.
     */
    private static String bannerText;

    private static boolean bannerVisible;

    /**
     * Banner height in pixels: 25 per started row of 10 characters.
     */
    private static int bannerHeight;

    /**
     * Script that matchesKey sends to promptLabel on the first accepted key; setCallback sets the
     * pair, and a match clears it.
     */
    private static ScriptRunner promptScript;

    private static String promptLabel;

    /**
     * Frames counted in the particle scenes. At 0 render creates the particles; it only counts up,
     * so they are created once per instance.
     */
    private int animTick;

    /**
     * Eight source rectangles {x, y, width, height}, each 6 by 5 px, laid side by side in image
     * 356. A particle picks one at random each frame.
     */
    private static byte[][] particleCells;

    /**
     * Twelve {x, y} world positions, moved by render and respawned by resetParticle.
     */
    private int[][] particlePos;

    /**
     * Per particle: [0] is the largest horizontal drift per frame, with its sign giving the
     * direction, and [1] is the largest fall per frame.
     */
    private byte[][] particleVel;

    /**
     * Registers this object as the shared instance and keeps a reference to the canvas for the
     * menu edits in consumeItem.
     */
    public GameCanvas2() {
        instance = this;
        canvas = GameCanvas.instance;
    }

    /**
     * Must run before step(), update() or render(), since all of them use viewport and scene. The
     * EffectRenderer is built with this object and is not kept here.
     */
    final void init() {
        viewport = new StageMap(this, 240, 320);
        scene = new BattleScene(this);
        new EffectRenderer(this);
    }

    /**
     * Switches the canvas to mode 14 and sets gameEnded, which reset() and step() case 10 clear
     * again.
     */
    public static void endGame() {
        GameCanvas.setMode((byte) 14);
        gameEnded = true;
    }

    /**
     * Forwards to the player actor, so npcs must already hold a loaded scene.
     */
    public static void requestNpcInteract() {
        npcs[currentNpcIndex].requestInteract();
    }

    /**
     * On key release a walking player goes back to standing (-4 in power mode).
     */
    public static void releaseKeys() {
        if (npcs[currentNpcIndex].animState == -2)
            npcs[currentNpcIndex].setAnimState(-1);
        else if (npcs[currentNpcIndex].animState == -3)
            npcs[currentNpcIndex].setAnimState(-4);
    }

    /**
     * Passes the key straight to the player actor; the actor decides how to react.
     */
    public static void handleNpcKey(int keyCode) {
        npcs[currentNpcIndex].handleKey(keyCode);
    }

    public static int findNpcAt(int x, int y) {
        // Returns -1 when there is at most one actor or the scene is not ready. The player's own
        // actor and hidden actors never match, and passable ones are skipped except sprite 46.
        if (npcs.length <= 1 || !SceneLoader.ready)
            return -1;
        for (int i = 0; i < npcs.length; i++) {
            if (i != currentNpcIndex && npcs[i].visible) {
                // Passable actors are skipped, except sprite type 46, which falls through to the
                // default exact-position test.
                if (npcs[i].passable && npcs[i].spriteType != 46)
                    continue;

                switch (npcs[i].spriteType) {
                    case 6:
                    case 10:
                        // For types 6 and 10, y must equal homeY, since both bounds are homeY.
                        // Facing 3 or 2 accepts x up to 16 px left of home, facing 1 up to 16 px
                        // right, and facing 0 nothing. Example: home (100, 200) and facing 1
                        // accept x from 100 to 116 at y 200.
                        if ((npcs[i].facing == 3 || npcs[i].facing == 2) && x >= npcs[i].homeX - 16 && x <= npcs[i].homeX && y <= npcs[i].homeY && y >= npcs[i].homeY)
                            return i;
                        if (npcs[i].facing == 1 && x >= npcs[i].homeX && x <= npcs[i].homeX + 16 && y <= npcs[i].homeY && y >= npcs[i].homeY)
                            return i;

                        break;
                    case 27:
                        // Type 27 accepts a box 32 px wide centred on homeX and reaching 16 px
                        // above homeY.
                        if (x >= npcs[i].homeX - 16 && y <= npcs[i].homeY && x <= npcs[i].homeX + 16 && y >= npcs[i].homeY - 16)
                            return i;

                        break;
                    case 50:
                        // Type 50 accepts x from homeX + 4 to homeX + 40 and y from homeY - 4 to
                        // homeY, so the area lies to the right of its home.
                        if (x >= npcs[i].homeX + 4 && y <= npcs[i].homeY && x <= npcs[i].homeX + 40 && y >= npcs[i].homeY - 4)
                            return i;

                        break;
                    default:
                        // Every other type needs the exact home position, so x and y are expected
                        // in the same units as homeX and homeY.
                        if (x == npcs[i].homeX && y == npcs[i].homeY) {
                            return i;
                        }
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Values are cut to shorts. step() case 25 reads them back after a scene reload, and reset()
     * sets them to -1 again.
     */
    public static void setPendingPosition(int x, int y, int dir, boolean visible) {
        GameCanvas2.pendingX = (short) x;
        GameCanvas2.pendingY = (short) y;
        GameCanvas2.pendingDir = (short) dir;
        GameCanvas2.pendingVisible = visible;
    }

    /**
     * An empty vector leaves npcs null. updateNpcs and render check for that, but methods that
     * index npcs directly need a non-empty list.
     */
    public static void setNpcs(Vector npcVector) {
        npcs = null;
        if (npcVector.size() == 0) {
            System.out.println("Load npc Data Fail");
            return;
        }
        npcs = new MapActor[npcVector.size()];
        npcVector.copyInto(npcs);
    }

    /**
     * Lets every actor advance one frame, in array order.
     */
    public static void updateNpcs() {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].update();
            }
        }
    }

    /**
     * Keeps the camera on the current actor while the field is shown without update(). It reads
     * posX/posY, since totalX/totalY stay 0 until the actor's first update().
     */
    public static void updateMap() {
        if (!cameraLocked) {
            cameraX = npcs[currentNpcIndex].posX + StageMap.tileWidth / 2;
            cameraY = npcs[currentNpcIndex].posY - StageMap.tileWidth / 2;
        }
        viewport.followCamera(cameraX, cameraY);
    }

    /**
     * Draws one frame of the field. Actors come first, then the particles, the map or a fill, the
     * cover and the flash. A drawn flash ends the frame early; otherwise the name tag, corner
     * icons, mobs and wipe follow. The last argument of each add call orders the entries, so
     * larger values such as 9000 sit above the map.
     */
    public final void render(Graphics g) {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].draw();
            }
        }
        // falling particles shown over these scenes
        if (currentScene == 2 || currentScene == 8 || currentScene == 74 || currentScene == 12 || currentScene == 31 || currentScene == 32 || currentScene == 33 || currentScene == 34 || currentScene == 20) {
            // Particles are created on the first frame in these scenes. animTick only counts up
            // here, so later entries into these scenes reuse the existing particles.
            if (animTick == 0)
                initParticles(5, 2);

            // Each particle drifts sideways by 0 up to its drift limit, leftward when the limit is
            // negative, and falls by 1 up to its fall limit. With initParticles(5, 2) that is 0 to
            // 5 px right and 1 to 2 px down per frame.
            for (int i = 0; i < 12; i++) {
                if (particleVel[i][0] > 0)
                    particlePos[i][0] += randomRange(0, particleVel[i][0]);
                else
                    particlePos[i][0] -= randomRange(0, -particleVel[i][0]);

                particlePos[i][1] += randomRange(1, particleVel[i][1]);
                // randomBelow(7) returns 0 to 7, one of the eight particleCells entries.
                GameAssets.addImageEntryFromBytes(356, particlePos[i][0], particlePos[i][1], particleCells[randomBelow(7)], 20, (byte) 0, 1000);
            }
            for (int i = 0; i < 12; i++) {
                // Only leaving past the right edge plus 10 or past the bottom respawns a particle.
                // The view is 240 by 320 here, so a particle at cameraX + 250 is reset.
                if (particlePos[i][0] >= StageMap.cameraX + 240 + 10 || particlePos[i][1] >= StageMap.cameraY + 320)
                    resetParticle(i);
            } ++animTick;
        }
        // Both branches that skip the map draw the same full-view fill.
        if (showScene) {
            if (useGameView)
                viewport.render(g);
            else
                drawFade(0, 10);
        } else
            drawFade(0, 10);
        // Adds a second full-view fill at depth 5000 whenever the scene is hidden.
        if (!showScene)
            GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 0, 5000);
        drawSceneCover();
        // Example: with type 0, odd frames draw the first color and even frames draw 0. With type
        // 1, even frames give -1, so nothing is drawn and the frame continues, which makes the
        // flash blink. Whenever a color is drawn the method returns.
        if (flashTimer != 0) {
            if (flashTimer > 0) {
                --flashTimer;
            }
            int blendColor = 0;
            switch (flashType) {
                case 0:
                    blendColor = (GameCanvas.frameCounter % 2 != 0) ? 16777215 : 0;
                    break;
                case 1:
                    blendColor = (GameCanvas.frameCounter % 2 != 0) ? 16711680 : -1;
                    break;
            }
            if (blendColor != -1) {
                GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, blendColor, 5000);
                return;
            }
        }
        int left = StageMap.cameraX;
        int top = StageMap.cameraY;
        if (showNameTag) {
            // The table slides the tag down from 30 px above over its first entries, holds it at
            // 0, then slides it back up. Once nameTagFrame reaches the table length the tag hides
            // and the index resets.
            int deltaY = new byte[]{-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30}[nameTagFrame];
            // Box width is 20 px per character plus 16. A four-character name gives 96 px. The
            // length is cast to a byte first, so it is meant for short names.
            int textWidth = (byte) viewport.mapName.length() * 20 + 16;
            int boxX = left + 2;
            int boxY = top + 2 + deltaY;

            GameCanvas.drawBorderBox(boxX, boxY, textWidth, 30, 9000);
            // Anchor 33 places the text on the box's horizontal middle and 15 px down, the middle
            // of the 30 px box height.
            GameAssets.addTextEntry((byte) 4, viewport.mapName, boxX + textWidth / 2, top + 1 + 15 + deltaY, 33, 0, 9000);
            ++nameTagFrame;
            if (nameTagFrame >= new byte[]{-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30}.length) {
                nameTagFrame = 0;
                showNameTag = false;
            }
        }
        // In screen mode 7 with a loaded scene, two 29 by 15 regions of image 260 are drawn in the
        // bottom-left and bottom-right corners.
        if (GameCanvas.screenMode == 7 && SceneLoader.ready) {
            GameAssets.addImageRegionEntry(260, left + 2, top + StageMap.screenHeight - 2, 0, 0, 29, 15, 36, (byte) 0, 9000);
            GameAssets.addImageRegionEntry(260, left + StageMap.screenWidth - 31, top + StageMap.screenHeight - 2, 29, 0, 29, 15, 36, (byte) 0, 9000);
        }
        // Each mob still present gets an oval shadow and a 20 by 41 frame from image 10. Column
        // mobs[i][5] picks the frame, and y + 30 as the depth puts mobs lower on screen above
        // higher ones.
        if (SceneLoader.ready && mobs != null && !mobsDisabled) {
            for (int i = 0; i < mobs.length; i++) {
                if (mobs[i][3] != 4) {
                    drawShadow(mobs[i][0] + 1, mobs[i][1], 16, 8, 9005959, 30);
                    GameAssets.addImageRegionEntry(10, mobs[i][0] - 8, mobs[i][1] - 4, 20 * mobs[i][5], 0, 20, 41, 36, (byte) 0, mobs[i][1] + 30);
                }
            }
        }
        if (wipeActive)
            GameCanvas.drawWipe();
    }

    //添加装备及dialog提示
    public static void grantEquipment(int eid) {
        GameCanvas2.addEntry(new byte[]{1, 0, (byte) eid}, GameCanvas2.bagSlots);
        GameCanvas.openDialog(new String[]{"得到" + GameCanvas2.equipments[eid].name + "X1"});
    }

    /**
     * Adds itemCount units of an item as type 1; the count is cast to a byte, so it must stay
     * within 127.
     */
    public static void grantItem(int iid, int itemCount) {
        GameCanvas2.addEntry(new byte[]{(byte) itemCount, 1, (byte) iid}, GameCanvas2.bagSlots);
        GameCanvas.openDialog(new String[]{"得到" + GameCanvas2.items[iid].name + "X" + itemCount});
    }

    /**
     * Adds skillId to the fighter's extraData only if it is absent, so the list holds no duplicates. A
     * null list becomes a one-entry array.
     */
    public static void learnSkill(Fighter fg, int skillId) {
        boolean isNew = true;
        if (fg.extraData != null) {
            for (int j = 0; j < fg.extraData.length; j++) {
                if (fg.extraData[j] == skillId) {
                    isNew = false;
                    break;
                }
            }
        }
        if (isNew)
            fg.extraData = GameCanvas2.appendByte(fg.extraData, (byte) skillId);
    }

    /**
     * The sign of amount picks the verb, and the dialog shows its absolute value.
     */
    public static void addMoney(int amount) {
        money = money + amount;
        GameCanvas.openDialog(new String[]{(amount >= 0 ? "得到" : "失去") + "金钱" + Math.abs(amount) + "两"});
    }

    public static void requestScene(int sceneId) {
        // Scene 81 switches to screen 53; every other request switches to screen 14.
        if (sceneId != 81)
            GameCanvas.setMode((byte) 14);
        else
            GameCanvas.setMode((byte) 53);
        // sceneRequested makes step() reload the scene at case 20; case 35 also clears it.
        sceneRequested = true;
        // Stored for later use; step() case 20 itself loads currentScene.
        nextScene = (byte) sceneId;
        ScriptRunner.sceneActive = false;
    }

    /**
     * Call once per frame after startFlash. Odd values left after the decrement draw the color
     * over the whole screen at depth 9000.
     */
    public static void drawFlash() {
        if (flashFrames != 0 && --flashFrames % 2 != 0) {
            GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, flashColor, 9000);
        }
    }

    /**
     * The doubled count must fit in a byte, so blink must stay below 64.
     */
    static void startFlash(int blink, int color) {
        GameCanvas2.flashFrames = (byte) (blink << 1);
        GameCanvas2.flashColor = color;
    }

    /**
     * Advances one field frame: scene events (only while busyTimer is 0), mobs, actors, effects
     * and camera, in that order. followCamera runs before updateShake, so the shake shifts the
     * camera that was just placed. stepPixels goes back to 80 at the end of each frame.
     */
    public final void update() {
        if (GameCanvas.busyTimer == 0)
            SceneLoader.runEvents();
        // Mobs pause while a script scene is active, while none are loaded, or while mobs are
        // disabled.
        if (mobs != null && SceneLoader.ready && !mobsDisabled && !ScriptRunner.sceneActive) {
            // The player's reference point is offset 8 px right and 8 px up from posX and posY.
            // All mob distance tests use this point.
            int selfX = npcs[currentNpcIndex].posX + 8;
            int selfY = npcs[currentNpcIndex].posY - 8;
            int i = 0;
            while (i < mobs.length) {
                if (mobs[i][3] != 4) {
                    switch (mobs[i][3]) {
                        case 0:
                            // State 0 stands still until the player is within 30 px on both axes
                            // outside power mode. It then switches to chasing with a divisor of
                            // 10.
                            if (Math.abs(mobs[i][0] - selfX) < 31 && Math.abs(mobs[i][1] - selfY) < 31 && !MapActor.powerMode) {
                                mobs[i][3] = 2;
                                mobs[i][6] = 10;
                            }
                            break;
                        case 1:
                            // State 1 patrols. Direction 0 moves right, 1 left, 2 down and 3 up, 4
                            // px per frame. When the counter passes 12 it resets, and XOR 1 swaps
                            // 0 with 1 and 2 with 3, so each leg covers 13 frames (52 px). This
                            // state notices the player even in power mode.
                            int dx = (mobs[i][2] == 0 ? 1 : (mobs[i][2] == 1 ? -1 : 0));
                            int dy = (mobs[i][2] == 2 ? 1 : (mobs[i][2] == 3 ? -1 : 0));
                            mobs[i][0] += dx * 4;
                            mobs[i][1] += dy * 4;
                            if (++mobs[i][4] > 12) {
                                mobs[i][4] = 0;
                                mobs[i][2] ^= 1;
                            }
                            if (Math.abs(mobs[i][0] - selfX) < 31 && Math.abs(mobs[i][1] - selfY) < 31) {
                                mobs[i][3] = 2;
                                mobs[i][6] = 10;
                            }
                            break;
                        case 2:
                            if (Math.abs(mobs[i][0] - selfX) < 31 && Math.abs(mobs[i][1] - selfY) < 31) {
                                // State 2 moves each axis by the remaining distance divided by
                                // mobs[i][6], and the divisor drops by 1 per frame down to 1, so
                                // the mob speeds up as it closes in. Example: 20 px away with
                                // divisor 10 moves 2 px, then 18 / 9 moves 2 again. When integer
                                // division gives 0 on both axes, the step becomes (1, 1).
                                short[] moveStep = new short[]{(short) ((selfX - mobs[i][0]) / mobs[i][6]), (short) ((selfY - mobs[i][1]) / mobs[i][6])};
                                if (moveStep[0] == 0 && moveStep[1] == 0) {
                                    moveStep[0] = 1;
                                    moveStep[1] = 1;
                                }
                                if (mobs[i][6] > 1)
                                    mobs[i][6]--;
                                mobs[i][0] += moveStep[0];
                                mobs[i][1] += moveStep[1];
                                // A catch needs the mob within 5 px, screenMode at 7, and the player
                                // with posX equal to homeX and posY exactly homeY + 1.
                                if (Math.abs(mobs[i][0] - selfX) < 5 && Math.abs(mobs[i][1] - selfY) < 5 && GameCanvas.screenMode == 7 && npcs[currentNpcIndex].posX == npcs[currentNpcIndex].homeX && npcs[currentNpcIndex].posY == npcs[currentNpcIndex].homeY + 1) {
                                    // In power mode a caught mob just disappears and gives 5
                                    // money. Otherwise it moves to state 3, enemies are rolled and
                                    // mode 20 starts.
                                    if (MapActor.powerMode) {
                                        mobs[i][3] = 4;
                                        addMoney(5);
                                        break;
                                    } else {
                                        mobs[i][3] = 3;
                                        battleEnemies = null;
                                        int enemyCount;
                                        // A single-member party meets 1 or 2 enemies, a larger one
                                        // 2 or 3. randomBelow(length - 1) returns 0 up to length -
                                        // 1, so any entry of viewport.enemyIds can be picked.
                                        if (party.length == 1)
                                            enemyCount = randomRange(1, 2);
                                        else
                                            enemyCount = randomRange(2, 3);
                                        battleEnemies = new byte[enemyCount];
                                        for (int idx = 0; idx < battleEnemies.length; idx++) {
                                            battleEnemies[idx] = viewport.enemyIds[randomBelow(viewport.enemyIds.length - 1)];
                                        }
                                        npcs[currentNpcIndex].setAnimState(-1);
                                        BattleScene.finished = false;
                                        // The camera position is kept in savedCameraX and savedCameraY
                                        // before the switch to mode 20; startBattle does the
                                        // same.
                                        StageMap.savedCameraX = StageMap.cameraX;
                                        StageMap.savedCameraY = StageMap.cameraY;
                                        GameCanvas.setMode((byte) 20);
                                    }
                                }
                                break;
                            }
                            // Reached when the player is outside the 30 px box; the mob goes back
                            // to patrolling in its current direction.
                            mobs[i][3] = 1;
                            break;
                        case 3:
                            // State 3, set when a battle starts, becomes 4 on the next update, so
                            // that mob is gone after the battle.
                            mobs[i][3] = 4;
                            break;
                    }
                    // Cycles the mob's animation frame through 0, 1, 2, one step per update.
                    mobs[i][5]++;
                    if (mobs[i][5] >= 3)
                        mobs[i][5] = 0;
                }
                i++;
            }
        }
        updateNpcs();
        BattleScene.drawEffects(BattleScene.enemyEffects, 2000);
        BattleScene.drawEffects(BattleScene.effects, 2000);
        BattleScene.updateEffects(BattleScene.effects);
        BattleScene.updateEffects(BattleScene.enemyEffects);
        // Uses totalX and totalY here, while updateMap uses posX and posY. The view is centred
        // half a tile right of and half a tile above the actor.
        if (!cameraLocked) {
            cameraX = npcs[currentNpcIndex].totalX + StageMap.tileWidth / 2;

            cameraY = npcs[currentNpcIndex].totalY - StageMap.tileWidth / 2;
        }
        viewport.followCamera(cameraX, cameraY);
        updateShake();
        Fighter.stepPixels = 80;
    }

    /**
     * Opens the choice screen (mode 11) with text as the status line and the first option
     * selected.
     */
    static void showDialog(String text, String[] options, boolean simpleHint) {
        GameCanvas.statusText = text;
        GameCanvas.choiceOptions = options;
        GameCanvas.choiceRow = 0;
        GameCanvas.setMode((byte) 11);
    }

    /**
     * Sets screenMode to 25 directly instead of calling setMode, and restarts frameCounter so the
     * message timing begins at 0.
     */
    public static void showMessage(String msg) {
        GameCanvas.frameCounter = 0;
        GameCanvas.screenMode = 25;
        GameCanvas.message = msg;
    }

    /**
     * Adds the amplitude on even frames and subtracts it on odd frames, so cameraY alternates by
     * shakeAmplitude each frame.
     */
    public static void updateShake() { // -------------屏幕震动方式-----------//
        if (shakeFrames == 0)
            return;
        if (shakeFrames > 0) {
            --shakeFrames;
        }
        if (GameCanvas.frameCounter % 2 == 0) {
            StageMap.cameraY += shakeAmplitude;  // 上下移动镜头 实现震动效果
        } else {
            StageMap.cameraY -= shakeAmplitude;
        }
    }

    /**
     * Returns 0 to maxOffset inclusive; randomBelow(2) gives 0, 1 or 2.
     */
    public static int randomBelow(int maxOffset) {
        return Math.abs(random.nextInt()) % (maxOffset + 1);
    }

    /**
     * Returns a value between the two bounds inclusive, swapping them when given in reverse order.
     * randomRange(5, 20) and randomRange(20, 5) both give 5 to 20.
     */
    public static int randomRange(int minVal, int maxVal) {
        if (minVal == maxVal)
            return minVal;
        if (minVal > maxVal) {
            int temp = minVal;
            minVal = maxVal;
            maxVal = temp;
        }
        return Math.abs(random.nextInt()) % (maxVal - minVal + 1) + minVal;
    }

    /**
     * Loading runs as a sequence driven by loadStep. Each call runs at most one case and then
     * advances by one, so values with no case (0, 2-9, 11-14 and so on) are idle calls. Case 40
     * returns without advancing, so later calls keep polling until SceneLoader.isInitComplete() is
     * true.
     */
    public final boolean step() {
        switch (loadStep) {
            // Releases the previous scene: actors, images, banks, fighters, map data, events and
            // effects, then asks for garbage collection.
            case 1:
                GameCanvas2.npcs = null;
                shakeFrames = 0;
                BattleScene.bossBattle = false;
                GameAssets.releaseImagesExcept(new int[0]);
                GameAssets.releaseBanksExcept(new int[0]);
                GameCanvas2.battleEnemies = null;
                BattleScene.clearFighters();
                StageMap.clearMapData();
                SceneLoader.clearEvents();
                EffectRenderer.effects.removeAllElements();
                System.gc();// 释放内存
                break;
            // Loads the frame and motion tables for the battle effects and resets the per-scene
            // flags and camera before the map is built.
            case 10:
                initParticles(5, 10);
                GameTables.e99Frames = readByteTable("/data/e99.bin");
                Fighter.xFrames = readShortRows("/data/x.dat");
                Fighter.fengFrames = readShortRows("/data/feng_f.dat");
                Fighter.eft48Frames = readShortRows("/data/eft48f.dat");
                Fighter.qibingFrames = readShortRows("/data/qibing_f.dat");
                readShortRows("/data/qibing_m.bin");
                Fighter.eft48Motion = readShortRows("/data/eft48m.dat");
                BattleScene.anzhuMotion = readShortRows("/data/anzhumotion.dat");
                Fighter.longFrames = readShortRows("/data/long_f.dat");
                Fighter.longMotion = readShortRows("/data/long_m.dat");
                BattleScene.anzhuFrames = readShortRows("/data/anzhu.dat");
                gameEnded = false;
                StageMap.resetCamera(0, 0);
                playerIndex = 0;
                cameraLocked = false;
                StageMap.scrollSpeed = 10;
                GameCanvas.frameCounter = 0;
                currentNpcIndex = 0;
                inBattle = false;
                mobsDisabled = false;
                BattleScene.finished = false;
                showScene = true;
                System.gc();
                break;
            case 15:
                System.gc();
                break;
            // The scene script only loads when requestScene set sceneRequested.
            case 20:
                if (sceneRequested) {
                    SceneLoader.loadScene(currentScene);
                    sceneRequested = false;
                }
                System.gc();
                break;
            case 25:
                recalculateHeroes();
                // Restores the position saved by enterBattle when all three pending values are set
                // (-1 means none). While PayMenu.sessionActive is false, the block runs anyway and
                // the player is placed at 240,496 facing 2. sessionActive is then set, so later
                // passes use the saved position.
                if (pendingX != -1 && pendingY != -1 && pendingDir != -1 || !PayMenu.sessionActive)
                {
                    // Restores the saved field position, giving all four facing fields the same
                    // saved direction. If no session was active, the position is then overwritten
                    // with the start position.
                    npcs[currentNpcIndex].posX = pendingX;
                    npcs[currentNpcIndex].posY = pendingY;
                    npcs[currentNpcIndex].heading = npcs[currentNpcIndex].direction = npcs[currentNpcIndex].facing = npcs[currentNpcIndex].nextFacing = pendingDir;
                    npcs[currentNpcIndex].visible = pendingVisible;
                    if (!PayMenu.sessionActive) {
                        npcs[currentNpcIndex].posX = 240;
                        npcs[currentNpcIndex].posY = 496;
                    }
                    npcs[currentNpcIndex].updateHome();
                }
                if (!PayMenu.sessionActive) {
                    npcs[playerIndex].visible = true;
                    npcs[playerIndex].setAnimState(-1);
                    npcs[playerIndex].setHeading(2);
                    PayMenu.sessionActive = !PayMenu.sessionActive;
                }
                System.gc();
                break;
            // Builds the map for the loaded scene and starts its music track, which the -1
            // argument passes to playTrack.
            case 30:
                viewport.loadMap();
                MusicPlayer.playTrack(viewport.bgmId, -1);
                System.gc();
                break;
            case 35:
                mobs = null;
                // Mob rows for this map come from /ml.dat under the key "b" plus the map id. Null
                // means the map has no mobs, and mobs stays null.
                short[][] mobData = readShortTable("/ml.dat", "b" + viewport.mapId);
                if (mobData != null) {
                    mobs = new short[mobData.length][8];

                    for (int i = 0; i < mobs.length; ++i) {
                        mobs[i][0] = mobData[i][1];
                        mobs[i][1] = mobData[i][2];
                        // The file's direction codes are remapped to the patrol codes: 0 becomes
                        // 3, 1 becomes 0, 3 becomes 1, and 2 stays 2. -1 in the file marks a mob
                        // that stands still.
                        if (mobData[i][3] != -1) {
                            mobs[i][2] = mobData[i][3];
                            switch (mobs[i][2]) {
                                case 0:
                                    mobs[i][2] = 3;
                                    break;
                                case 1:
                                    mobs[i][2] = 0;
                                    break;
                                case 3:
                                    mobs[i][2] = 1;
                                    break;
                            }
                            mobs[i][3] = 1;
                            // Gives each patrolling mob a random phase of 0 to 12 and, for right
                            // or down patrols, shifts its start by 4 px per phase. Example: phase
                            // 5 with direction 0 starts 20 px right of the file position. Mobs
                            // therefore start at different points of their route.
                            mobs[i][4] = (short) randomBelow(12);
                            switch (mobs[i][2]) {
                                case 0:
                                    mobs[i][0] += mobs[i][4] << 2;
                                    break;
                                case 2:
                                    mobs[i][1] += mobs[i][4] << 2;
                                    break;
                            }
                        } else {
                            mobs[i][2] = mobs[i][3] = 0; // 静止不动
                        }
                        // Random starting animation frame 0 to 2, so the mobs do not animate in
                        // step.
                        mobs[i][5] = (short) randomBelow(2);
                    }
                }
                sceneRequested = false;
                break;
            // The only stage that does not advance loadStep; true here ends the loading sequence.
            case 40:
                return SceneLoader.isInitComplete();
        }
        ++loadStep;
        return false;
    }

    /**
     * Puts the game back to a new-game state: scene, bag, money, party, task lists and all five
     * heroes. It creates new hero objects, so any earlier references to heroes no longer point at
     * the current ones.
     */
    public final void reset() {
        pendingX = pendingY = pendingDir = -1;
        currentScene = startScene;
        gameEnded = false;
        mobsDisabled = false;
        // A fresh bag has count 0 and type 0 in every row, with the index byte set to -1.
        bagSlots = new byte[100][3];
        for (int i = 0; i < bagSlots.length; i++) {
            for (int x = 0; x < bagSlots[i].length; x++) {
                bagSlots[i][2] = -1;
            }
        }
        Fighter.fengFrames = readShortRows("/data/feng_f.dat");
        maxSlots = 100;
        for (int i = 0; i < GameCanvas.doneTasks.length; i++) {
            GameCanvas.doneTasks[i] = -1;
        }
        SceneLoader.scratch = new byte[500];
        SceneLoader.npcPositions = new short[10][3];
        money = 0;
        // The field party is heroes 0, 1 and 3, so currentNpcIndex becomes 0; the canvas list also
        // holds heroes 2 and 4, with -1 for empty places.
        party = new byte[]{0, 1, 3};
        GameCanvas.party = new byte[]{0, 1, 3, 2, 4, -1, -1};
        currentNpcIndex = party[0];
        BattleScene.finished = false;
        // the heroes start afresh, as at start-up
        createHeroes();
        resetHeroes();
        // Each hero gets empty equipment, zero stat bonuses, weapon and skill level 2 and
        // rewardGoal 25, and column 3 of every talent is set to 0.
        for (int heroIdx = 0; heroIdx < heroes.length; heroIdx++) {
            heroes[heroIdx].equipment = null;
            heroes[heroIdx].equipment = new byte[2][3];
            heroes[heroIdx].statBonuses = null;
            heroes[heroIdx].statBonuses = new short[17];
            heroes[heroIdx].weaponLevel = 2;
            heroes[heroIdx].skillLevel = 2;
            heroes[heroIdx].rewardGoal = 25;
            for (int j = 0; j < GameTables.talentData[heroIdx].length; j++) {
                GameTables.talentData[heroIdx][j][3] = 0;
            }
            // Each hero's base talent stats are the column sums of its first talentCounts[hero]
            // rows of skillBonuses. The heroes must already exist from createHeroes().
            for (int row = 0; row < talentCounts[heroIdx]; row++) {
                for (int stat = 0; stat < heroes[heroIdx].statBonuses.length; stat++) {
                    heroes[heroIdx].statBonuses[stat] += GameTables.skillBonuses[heroIdx][row][stat];
                }
            }
        }
        GameCanvas.openTasks = new byte[20];
        GameCanvas.openTaskCount = 0;
        GameCanvas.doneTasks = new byte[70];
        GameCanvas.doneTaskCount = 0;
    }

    /**
     * Draws a filled oval centred on x, 8 px tall from y - 4; the height argument is not used for
     * the oval.
     */
    public static void drawShadow(int x, int y, int width, int height, int color, int depth) {
        GameAssets.addFilledOval((byte) 2, x - width / 2, y - 4, width, 8, 0, 360, true, 20, color, depth);
    }

    /**
     * Recalculates the stats of heroes 0 to 4, so heroes must already be created.
     */
    static void recalculateHeroes() {
        for (int i = 0; i < 5; i++) {
            heroes[i].recalculateStats();
        }
    }

    /**
     * Prepares a battle from the field. It saves the player's position for step() case 25,
     * releases images, loads the battle background, and hands party and battleEnemies to the
     * scene. The camera then moves to the origin.
     */
    public final void enterBattle() {
        setPendingPosition(npcs[currentNpcIndex].posX, npcs[currentNpcIndex].posY, npcs[currentNpcIndex].direction, npcs[currentNpcIndex].visible);
        GameAssets.releaseImagesExcept(new int[0]);
        StageMap.loadBattleBackground();
        // Fighter.globalSkill gets the party position of hero 0. For party {2, 0, 1} it becomes 1;
        // if hero 0 is absent it keeps its earlier value.
        for (int id = 0; id < party.length; id++) {
            if (party[id] == 0)
                Fighter.globalSkill = (byte) id;
        }
        BattleScene.stateChanged = false;
        scene.initBattle(party, battleEnemies);
        BattleScene.cameraTarget = 0;
        BattleScene.subPhase = 0;
        StageMap.cameraX = 0;
        StageMap.cameraY = 0;
        scene.setState((byte) -1);
    }

    // Returns the first empty slot, or the length when full.
    private static byte findFreeSlot(byte[][] dst) {
        for (int i = 0; i < dst.length; i++) {
            if (dst[i][0] == 0)
                return (byte) i;
        }
        return (byte) dst.length;
    }

    /**
     * Deletes a row by shifting every later row up by one and zeroing the last row. Example: rows
     * A, B, C, D with slotIdx 1 become A, C, D, 0. The cleared row has index 0, not the -1 that
     * reset() uses.
     */
    public static void removeSlot(int slotIdx, byte[][] dst) {
        if (slotIdx == dst.length - 1) {
            for (int i = 0; i < dst[i].length; i++) {
                dst[dst.length - 1][i] = 0;
            }
        } else {
            for (int i = slotIdx; i < dst.length - 1; i++) {
                for (int j = 0; j < dst[i].length; j++) {
                    dst[i][j] = dst[i + 1][j]; // 往前推
                }
            }
            for (int j = 0; j < dst[j].length; j++) {
                dst[dst.length - 1][j] = 0; // 释放最后一个
            }
        }
    }

    /**
     * Swaps the contents of src[sIdx] and dst[dIdx] element by element, using src's row length.
     * The arrays may be the same, which swaps two rows in place.
     */
    public static void swapRows(byte[][] src, byte[][] dst, int sIdx, int dIdx) {
        byte[] temp = new byte[src[sIdx].length];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = src[sIdx][i];
            src[sIdx][i] = dst[dIdx][i];
            dst[dIdx][i] = temp[i];
        }
    }

    /**
     * Starts a number at tick 0; drawDamageTexts animates it and removes it when done.
     */
    public static void addDamageText(int image, int value, int px, int py) {
        damageTexts.addElement(new int[]{image, value, px, py, 0});
    }

    /**
     * The image is a strip of ten equal digit cells, 0 to 9. Digits are drawn left to right, each
     * starting one tick after the one before and bouncing through digitOffsets. Example: 123 at
     * tick 0 shows only 1; at tick 1, 1 is at -13 and 2 is at 0.
     */
    public static void drawDamageTexts(int fontIdx, int actionTick, int z) {
        for (int i = 0; i < damageTexts.size(); i++) {
            int digitCount = 0;
            int[] digits = new int[10];
            int[] entry = (int[]) damageTexts.elementAt(i);

            int imageId = entry[0];
            int absValue = entry[1];
            int px = entry[2];
            int py = entry[3];
            int frameStep = entry[4];
            // The sign is dropped, so a negative value is shown as its magnitude.
            if (absValue < 0)
                absValue = Math.abs(absValue);
            // The do-while gives 0 one digit, and it stores digits lowest first.
            do {
                digits[digitCount] = absValue % 10;
                absValue /= 10; // 除去一位数
                digitCount++;
            } while (absValue > 0);
            int digitWidth = GameAssets.getImage(imageId).getWidth() / 10;
            int digitHeight = GameAssets.getImage(imageId).getHeight();
            // Centres the number on px using the digit widths alone; the 1 px gaps added below
            // shift it slightly right.
            px -= (digitWidth * digitCount) / 2;
            for (int id = digitCount - 1; id >= 0; id--) {
                if ((digitCount - 1) - id <= frameStep) {
                    int bounceY = digitOffsets[Math.min(digitOffsets.length - 1, frameStep - ((digitCount - 1) - id))];
                    GameAssets.addImageRegionEntry(imageId, px, py + bounceY, digits[id] * digitWidth, 0, digitWidth, digitHeight, 36, (byte) 0, py + 1000);
                }
                px += digitWidth + 1;
            }
            entry[4]++;
            // An entry ends once its last digit has shown all offsets. For 123 that is at tick 5 +
            // 3 - 1 = 7. Removing it steps i back so the next entry is not skipped.
            if (entry[4] >= digitOffsets.length + digitCount - 1) {
                damageTexts.removeElementAt(i);
                i--;
            }
        }
    }

    //Warehouse 仓库管理器
    public static void addEntry(byte[] newEntry, byte[][] warehouse) {
        // Zero counts are ignored. A full bag refuses the whole entry, checked once before
        // anything is added.
        if (newEntry[0] == 0) return;
        if (findFreeSlot(warehouse) == maxSlots) return;
        // Equipment is never stacked: the row is copied as is into the first empty slot, so the
        // count byte is stored as given.
        if (newEntry[1] == 0) { // equipment takes its own slot
            byte slotIdx = findFreeSlot(warehouse);
            if (slotIdx == warehouse.length || slotIdx >= maxSlots)
                return;
            for (int i = 0; i < warehouse[0].length; i++) {
                warehouse[slotIdx][i] = newEntry[i];
            }
        } else {
            // Each unit looks for its own row: the first one holding the same type and index with
            // fewer than 99, or the first empty one, whichever comes earlier. Example: with 98 of
            // an item already stacked, adding 3 puts 1 on that stack and 2 in the next empty row.
            // A unit that finds no row is dropped.
            for (int i = 0; i < newEntry[0]; i++) {
                for (int j = 0; j < warehouse.length; j++) { // stack onto a matching slot below 99, or use an empty one
                    if ((newEntry[1] == warehouse[j][1] && newEntry[2] == warehouse[j][2] && warehouse[j][0] < 99) || warehouse[j][0] == 0) {
                        warehouse[j][0]++;
                        warehouse[j][1] = newEntry[1];
                        warehouse[j][2] = newEntry[2];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns a new array one row longer. Existing rows and newRow are shared, not copied. A null
     * source gives a one-row array holding newRow.
     */
    public static byte[][] appendRow(byte[][] sourceArray, byte[] newRow) {
        byte[][] destinationArray = null;
        if (sourceArray == null) {
            destinationArray = new byte[1][newRow.length];
            destinationArray[0] = newRow;
        } else {
            destinationArray = new byte[sourceArray.length + 1][newRow.length];
            for (int i = 0; i < destinationArray.length; i++) {
                if (i < sourceArray.length) {
                    destinationArray[i] = sourceArray[i];
                } else {
                    destinationArray[i] = newRow;
                }
            }
        }
        return destinationArray;
    }

    /**
     * Returns a copy one element longer with value at the end; null gives a one-element array.
     */
    public static byte[] appendByte(byte[] sourceArray, byte value) {
        byte[] destinationArray = null;
        if (sourceArray == null) {
            destinationArray = new byte[1];
            destinationArray[0] = value;
        } else {
            destinationArray = new byte[sourceArray.length + 1];
            for (int i = 0; i < destinationArray.length; i++) {
                if (i < sourceArray.length) {
                    destinationArray[i] = sourceArray[i];
                } else {
                    destinationArray[i] = value;
                }
            }
        }
        return destinationArray;
    }

    /**
     * Same test as addEntry's first check: false only when findFreeSlot's result equals maxSlots.
     */
    public static boolean hasFreeSlot(byte[][] warehouse) {
        if (findFreeSlot(warehouse) == maxSlots) {
            return false;
        } else
            return true;
    }

    public final void consumeItem(int index, int amount, byte nextMode, boolean inGame) {
        // Uses up amount from the stack. At zero or below, the row is removed and, in game, the
        // open item list for category savedTab is compacted over the removed entry.
        bagSlots[index][0] -= amount;
        if (bagSlots[index][0] <= 0) { // 物品数量<=0移除
            removeSlot(index, GameCanvas2.bagSlots);
            if (inGame) {
                // Screens 19 and 34 skip the list rebuild; the bag row is still removed and the
                // mode still changes.
                if (GameCanvas.screenMode != 19 && GameCanvas.screenMode != 34) {
                    boolean shifting = false;
                    byte[] temp = new byte[canvas.menuItems.length - 1];
                    // From the removed row onwards, each list entry takes the next entry's id,
                    // count and slot. The slot is reduced by 1 because removeSlot moved every
                    // later bag row up.
                    for (int i2 = 0; i2 < canvas.tabCounts[GameCanvas.savedTab].length; i2++) {
                        if (canvas.tabSlots[GameCanvas.savedTab][i2] == index)
                            shifting = true;
                        if (shifting && i2 < canvas.tabCounts[GameCanvas.savedTab].length - 1) {
                            canvas.tabItemIds[GameCanvas.savedTab][i2] = canvas.tabItemIds[GameCanvas.savedTab][i2 + 1];
                            canvas.tabCounts[GameCanvas.savedTab][i2] = canvas.tabCounts[GameCanvas.savedTab][i2 + 1];
                            canvas.tabSlots[GameCanvas.savedTab][i2] = (byte) (canvas.tabSlots[GameCanvas.savedTab][i2 + 1] - 1);
                        }
                    }
                    canvas.tabLengths[GameCanvas.savedTab]--;
                    for (int i2 = 0; i2 < temp.length; i2++) {
                        temp[i2] = canvas.tabItemIds[GameCanvas.savedTab][i2];
                    }
                    for (int i2 = 0; i2 < temp.length; i2++) {
                        canvas.tabItemIds[GameCanvas.savedTab][i2] = temp[i2];
                    }
                    for (int i2 = 0; i2 < temp.length; i2++) {
                        temp[i2] = canvas.tabCounts[GameCanvas.savedTab][i2];
                    }
                    for (int i2 = 0; i2 < temp.length; i2++) {
                        canvas.tabCounts[GameCanvas.savedTab][i2] = temp[i2];
                    }
                    // Rebuilds the visible names from the shortened id list, whose length is now
                    // tabLengths.
                    canvas.menuItems = new String[canvas.tabLengths[GameCanvas.savedTab]];
                    for (int i2 = 0; i2 < canvas.menuItems.length; i2++) {
                        canvas.menuItems[i2] = items[canvas.tabItemIds[GameCanvas.savedTab][i2]].name;
                    }
                    // Keeps the selection inside the shortened list, moving visibleRow back with it.
                    if (canvas.selectedEntry >= canvas.menuItems.length) {
                        canvas.selectedEntry--;
                        GameCanvas.visibleRow--;
                    }
                }
                // Mode changes happen only when the stack ran out in game; a partly used stack
                // leaves the screen as it is.
                GameCanvas.setMode(nextMode);
                if (nextMode == 31 || nextMode == 43) {
                    GameCanvas.frameCounter = GameCanvas.savedTab;
                }
                if (nextMode == 43) {
                    canvas.rebuildLists();
                    canvas.buildMenuItems();
                }
            }
        }
    }

    public static void startBattle(boolean win, boolean in_screen) {
        // Queued enemy ids become the enemies of a scripted battle in mode 20. The count is cast to a
        // byte, so the queue must stay under 128.
        byte len = (byte) queuedEnemies.size();
        GameAssets.releaseImagesExcept(new int[0]);
        rewardPending = true;
        battleEnemies = new byte[len];
        for (int i = 0; i < len; i++) {
            byte[] v = (byte[]) queuedEnemies.elementAt(i);
            battleEnemies[i] = v[0];
        }
        // The queue is emptied, so each queued enemy joins exactly one battle.
        queuedEnemies.removeAllElements();
        BattleScene.cameraTarget = 0;
        BattleScene.subPhase = 0;
        // Saves the field camera before entering mode 20, as update() does for mob battles.
        StageMap.savedCameraX = StageMap.cameraX;
        StageMap.savedCameraY = StageMap.cameraY;
        scriptedBattle = true;
        GameCanvas.setMode((byte) 20);
    }

    /**
     * Builds all five heroes from their own character data; hero id equals array index.
     */
    public final void createHeroes() {
        heroes = new Fighter[5];
        for (int hId = 0; hId < heroes.length; hId++) {
            heroes[hId] = new Fighter(this);
            heroes[hId].loadCharacter((byte) hId);
        }
    }

    /**
     * Fills the view in black, extending 20 px above and below the screen; the color argument is
     * not read.
     */
    static void drawFade(int color, int depth) {
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY - 20, StageMap.screenWidth, StageMap.screenHeight + 40, true, 20, 0, depth);
    }

    /**
     * Enemies wait here until startBattle turns the whole queue into one battle.
     */
    public static void queueEnemy(int enemyId) {
        queuedEnemies.addElement(new byte[]{(byte) enemyId});
    }

    /**
     * Restores every hero to full health and sets recoil to 0.
     */
    static void resetHeroes() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].health = heroes[i].maxHealth;
            heroes[i].recoil = 0;
        }
    }

    /**
     * Linear search by exact name; -1 when no image has that name.
     */
    public static short findImageIndex(String name) {
        for (int i = 0; i < GameAssets.imageNames.length; i++) {
            if (name.equals(GameAssets.imageNames[i]))
                return (short) i;
        }
        return -1;
    }

    /**
     * Draws a fixed-color cover over the whole view at depth 9001, just above other 9000 layers,
     * while sceneCover is non-zero.
     */
    public static void drawSceneCover() {
        if (sceneCover == 0)
            return;
        GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 12500670, 9001);
    }

    /**
     * Reads the sprite, fighter and effect tables and the shared clip and bank tables that battles
     * use. Fighter slot 6 reuses sprite 31, and sprite 67 reuses fighter 20, so both copies must
     * come after the two loadImgDat calls they read from.
     */
    public static void loadResources() {
        Fighter.longClips = readByte4Table("/data/long_c.bin");
        Fighter.qibingClips = readByte4Table("/data/qibing_c.bin");
        readByte4Table("/data/ts_dgc.bin");
        readByteTable("/data/ts_dgf.bin");
        GameTables.s491Clips = readByte4Table("/data/s491_c.bin");
        readByteCube("/data/ts_dgm.bin");
        Fighter.feitouBanks = readByteCube("/data/feitou.bin");
        readByteCube("/data/yjbx_m.bin");
        readByteCube("/data/xybx_m.bin");
        readByteCube("/data/longju_m.bin");
        readByteCube("/data/wybx_m.bin");
        Fighter.xiaoleiBanks = readByteCube("/data/xiaolei_m.bin");
        Fighter.xiaolei2Banks = readByteCube("/data/xiaolei2_m.bin");
        GameTables.s491Frames = readByteTable("/data/s491_f.bin");
        GameTables.spriteRegions = new byte[100][][];
        GameTables.spriteFrames = new byte[100][][];
        GameTables.spriteMotions = new byte[100][][][];
        GameAssets.loadImgDat("/sprite.dat", GameTables.spriteRegions, GameTables.spriteFrames, GameTables.spriteMotions, 60);
        GameTables.fighterClips = new byte[100][][];
        GameTables.fighterFrames = new byte[100][][];
        GameTables.animationTable = new byte[100][][][];
        GameAssets.loadImgDat("/ft.dat", GameTables.fighterClips, GameTables.fighterFrames, GameTables.animationTable, 30);
        GameAssets.loadShadowData(GameTables.frameWidths);
        GameTables.fighterClips[6] = GameTables.spriteRegions[31];
        GameTables.fighterFrames[6] = GameTables.spriteFrames[31];
        GameTables.meny0Frames = new byte[4][];
        for (int i = 0; i < GameTables.meny0Frames.length; i++) {
            GameTables.meny0Frames = readByteTable("/data/meny0_f.bin");
        }
        GameTables.spriteRegions[67] = GameTables.fighterClips[20];
        GameTables.spriteFrames[67] = GameTables.fighterFrames[20];
        GameTables.effectClips = new byte[110][][];
        GameTables.effectFrames = new byte[110][][];
        GameTables.effectMotions = new byte[110][][][];
        GameAssets.loadImgDat("/effect.dat", GameTables.effectClips, GameTables.effectFrames, GameTables.effectMotions, 1);
        animations = new short[][]{
                {6, 95, -135, 114, 0, 5, 113, -102, 113, 0,
                        0, 33, -91, 131, 0, 1,
                        65, -61, 144, 0, 2,
                        42, -51, 179, 0, 3,
                        21, -90, 211, 0, 4,
                        0, -84, 223, 0, 0,

                        131, -91, 33, 1, 1,
                        143, -61, 66, 1, 2,
                        178, -51, 43, 1, 3,
                        211, -90, 21, 1, 4,
                        223, -84, 0, 1,
                        7, 107, -85, 117, 0, 8,
                        107, -51, 114, 0, 9,
                        89, -71, 137, 0, 10,
                        130, -51, 100, 0, 11,
                        59, -19, 155, 0, 12,
                        107, 0, 76, 0, 13,
                        144, -44, 49, 0, 14,
                        125, -100, 118, 0, 14,
                        126, -100, 117, 0, 14,
                        125, -98, 118, 0}};
    }

    /**
     * Reads equip.dat: a short record count, then for each record a name, description, short price
     * and effect text. Strings are a short byte length followed by UTF-8 bytes. The
     * comma-separated effect numbers become values, each cast to a byte, so they must lie within
     * -128 to 127. On any error a message is printed and the remaining records stay null.
     */
    public final void loadEquipments() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
        try {
            int eLen = dis.readShort();
            equipments = new ItemRecord[eLen];
            byte[] r;
            for (int i = 0; i < equipments.length; i++) {
                equipments[i] = new ItemRecord(this);
                r = new byte[dis.readShort()];
                dis.read(r);
                equipments[i].name = new String(r, "UTF-8");
                r = new byte[dis.readShort()];
                dis.read(r);
                equipments[i].description = new String(r, "UTF-8");
                equipments[i].price = dis.readShort();
                r = new byte[dis.readShort()];
                dis.read(r);
                equipments[i].effectText = new String(r, "UTF-8");
                String[] temp = ScriptRunner.splitArgs(equipments[i].effectText, ",");
                equipments[i].values = new short[temp.length];
                for (int j = 0; j < temp.length; j++) {
                    equipments[i].values[j] = (byte) ScriptRunner.toInt(temp[j]);
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * Reads item.dat in the same string format. Between healPercent and healValue a short and a
     * byte are read and discarded. The comma-separated effect numbers go to
     * GameTables.itemRecipes, each cast to a byte.
     */
    public final void loadItems() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("item.dat"));
        try {
            int iLen = dis.readShort();
            items = new EntryData[iLen];
            GameTables.itemRecipes = new byte[iLen][];
            byte[] r;
            for (int i = 0; i < items.length; i++) {
                items[i] = new EntryData(this);
                r = new byte[dis.readShort()];
                dis.read(r);
                items[i].name = new String(r, "UTF-8");
                r = new byte[dis.readShort()];
                dis.read(r);
                items[i].description = new String(r, "UTF-8");
                items[i].kind = dis.readByte();
                items[i].scope = dis.readByte();
                items[i].price = dis.readShort();
                items[i].healPercent = dis.readByte();
                dis.readShort();
                dis.readByte();
                items[i].healValue = dis.readShort();
                r = new byte[dis.readShort()];
                dis.read(r);
                items[i].effectText = new String(r, "UTF-8");
                String[] temp = ScriptRunner.splitArgs(items[i].effectText, ",");
                GameTables.itemRecipes[i] = new byte[temp.length];
                for (int j = 0; j < temp.length; j++) {
                    GameTables.itemRecipes[i][j] = (byte) ScriptRunner.toInt(temp[j]);
                }
                items[i].boostTurns = dis.readByte();
                items[i].category = dis.readByte();
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("item data error!");
        }
    }

    /**
     * Reads talent.dat, spreading records over heroes by talentCounts. talentData columns 0 to 4
     * come from single bytes and columns 5 on from a number list. skillLinks, skillMaterials and
     * skillBonuses each take one comma-separated list per record.
     */
    public final void loadTalents() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("talent.dat"));
        try {
            int tLen = dis.readShort();
            talents = new TextRecord[tLen];
            byte heroIdx = 0;
            byte slot = 0;
            byte[] r;
            for (int i = 0; i < talents.length; i++) {
                talents[i] = new TextRecord(this);
                r = new byte[dis.readShort()];
                dis.read(r);
                // GameCanvas's name, description and label arrays must already be sized for each
                // hero's talent count.
                GameCanvas.talentNames[heroIdx][slot] = new String(r, "UTF-8");
                r = new byte[dis.readShort()];
                dis.read(r);
                GameCanvas.talentDescs[heroIdx][slot] = new String(r, "UTF-8");
                GameTables.talentData[heroIdx][slot][3] = dis.readByte();
                // The file value of column 3 is also kept in initialTalents and labelIds; reset()
                // later zeroes only talentData's copy.
                GameTables.initialTalents[heroIdx][slot][3] = GameTables.talentData[heroIdx][slot][3];
                GameCanvas.labelIds[heroIdx][slot] = GameTables.talentData[heroIdx][slot][3];
                r = new byte[dis.readShort()];
                dis.read(r);
                talents[i].name = new String(r, "UTF-8");
                String[] ts = ScriptRunner.splitArgs(talents[i].name, ",");
                for (int j = 0; j < ts.length; j++) {
                    GameTables.talentData[heroIdx][slot][j + 5] = (byte) ScriptRunner.toInt(ts[j]);
                }
                GameTables.talentData[heroIdx][slot][2] = dis.readByte();
                r = new byte[dis.readShort()];
                dis.read(r);
                talents[i].text = new String(r, "UTF-8");
                String[] temp = ScriptRunner.splitArgs(talents[i].text, ",");
                for (int j = 0; j < temp.length; j++) {
                    GameTables.skillLinks[heroIdx][slot][j] = (byte) ScriptRunner.toInt(temp[j]);
                }
                GameTables.talentData[heroIdx][slot][0] = dis.readByte();
                GameTables.talentData[heroIdx][slot][1] = dis.readByte();
                r = new byte[dis.readShort()];
                dis.read(r);
                talents[i].code = new String(r, "UTF-8");
                String[] materials = ScriptRunner.splitArgs(talents[i].code, ",");
                for (int j = 0; j < materials.length; j++) {
                    GameTables.skillMaterials[heroIdx][slot][j] = (byte) ScriptRunner.toInt(materials[j]);
                }
                GameTables.talentData[heroIdx][slot][4] = dis.readByte();
                GameCanvas.materialPairCounts[heroIdx][slot] = dis.readByte();
                r = new byte[dis.readShort()];
                dis.read(r);
                talents[i].code = new String(r, "UTF-8");
                String[] bonuses = ScriptRunner.splitArgs(talents[i].code, ",");
                for (int j = 0; j < bonuses.length; j++) {
                    GameTables.skillBonuses[heroIdx][slot][j] = (short) ScriptRunner.toInt(bonuses[j]);
                }
                // Records fill hero 0's table first, then move to the next hero after
                // talentCounts[heroIdx] entries. With 15 for hero 0, record 15 becomes hero 1, slot
                // 0. The file must hold its records in this order.
                slot++;
                if (slot >= talentCounts[heroIdx]) {
                    heroIdx++;
                    slot = 0;
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("talent data error!");
        }
    }

    /**
     * Reads fighter.dat: a short count, then per fighter a UTF-8 name and twelve stats of mixed
     * byte and short width in a fixed order. Column 12 stores the fighter's own index.
     * bossPatterns only gets its outer array here.
     */
    public final void loadFighters() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
        try {
            int fLen = dis.readShort();
            GameTables.characterNames = new String[fLen];
            GameTables.bossPatterns = new byte[fLen][];
            GameTables.characterStats = new short[fLen][15];
            byte[] r;
            for (int i = 0; i < fLen; i++) {
                r = new byte[dis.readShort()];
                dis.read(r);
                GameTables.characterNames[i] = new String(r, "UTF-8");
                GameTables.characterStats[i][0] = dis.readByte();
                GameTables.characterStats[i][1] = dis.readByte();
                GameTables.characterStats[i][2] = dis.readByte();
                GameTables.characterStats[i][3] = dis.readShort();
                GameTables.characterStats[i][4] = dis.readShort();
                GameTables.characterStats[i][5] = dis.readByte();
                GameTables.characterStats[i][6] = dis.readShort();
                GameTables.characterStats[i][7] = dis.readShort();
                GameTables.characterStats[i][8] = dis.readShort();
                GameTables.characterStats[i][9] = dis.readShort();
                GameTables.characterStats[i][10] = dis.readByte();
                GameTables.characterStats[i][11] = dis.readShort();
                GameTables.characterStats[i][12] = (short) i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("fighter data error!");
        }
    }

    /**
     * Keeps the second space-separated field of each line of /task.txt as the task name, in file
     * order.
     */
    public static void loadTasks() {
        String[] str = ScriptRunner.splitArgs(SceneLoader.readTextResource("/task.txt"), "\n");
        GameTables.taskNames = new String[str.length];
        for (int i = 0; i < GameTables.taskNames.length; i++) {
            GameTables.taskNames[i] = ScriptRunner.splitArgs(str[i], " ")[1];
        }
    }

    /**
     * Entry format: a short row count, then per row a byte length followed by that many shorts.
     * Returns null when the key is absent; after a read error the rows read so far are returned
     * and the rest stay null.
     */
    public static short[][] readShortTable(String filename, String startMarkKey) {
        short[][] result = null;
        byte[] entry = GameAssets.readMapEntryByKey(filename, startMarkKey);
        if (entry == null)
            return null;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entry));
        try {
            result = new short[dis.readShort()][];
            for (int i = 0; i < result.length; i++) {
                byte length = dis.readByte();
                result[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    result[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Format: a byte record count, then per record a target index, a row count and rows of exactly
     * 7 bytes. The outer array is fixed at 100, so indexes must be 0 to 99, and indexes not listed
     * stay null.
     */
    private static byte[][][] readByteCube(String filename) {
        InputStream is = GameCanvas2.class.getResourceAsStream(filename);
        if (is == null)
            return null;
        DataInputStream dis = new DataInputStream(is);
        byte[][][] result = null;
        try {
            byte length = dis.readByte();
            result = new byte[100][][];
            for (int i = 0; i < length; i++) {
                byte index = dis.readByte();
                byte length2 = dis.readByte();
                result[index] = new byte[length2][7];
                for (int j = 0; j < length2; j++) {
                    for (byte b = 0; b < 7; b++)
                        result[index][j][b] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("not find file:" + filename);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Format: a byte row count, then per row a count of 5-byte groups. Example: a count of 3 reads
     * 15 bytes into that row.
     */
    public static byte[][] readByteTable(String filename) {
        InputStream is = GameCanvas2.class.getResourceAsStream(filename);
        if (is == null)
            return null;
        DataInputStream dis = new DataInputStream(is);
        byte[][] result = null;
        try {
            byte length = dis.readByte();
            result = new byte[length][];
            for (int i = 0; i < length; i++) {
                int length2 = dis.readByte() * 5; // rows hold 5 bytes each
                result[i] = new byte[length2];
                for (int j = 0; j < length2; j++) {
                    result[i][j] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("not find file:" + filename);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Format: a short row count, then 4 bytes per row.
     */
    public static byte[][] readByte4Table(String filename) {
        InputStream is = GameCanvas2.class.getResourceAsStream(filename);
        if (is == null)
            return null;
        DataInputStream dis = new DataInputStream(is);
        byte[][] result = null;
        try {
            short length = dis.readShort();
            result = new byte[length][4];
            for (int i = 0; i < length; i++) {
                result[i][0] = dis.readByte();
                result[i][1] = dis.readByte();
                result[i][2] = dis.readByte();
                result[i][3] = dis.readByte();
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("not find file:" + filename);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Clears halted on every actor of the scene; npcs must be non-null.
     */
    static void clearHalted() {
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].halted = false;
        }
    }

    public static void drawPowerAura(int x, int y, int depth) {
        // (frameCounter % 12) / 2 gives 0 to 5 and indexes the six-entry tables; (frameCounter %
        // 10) / 2 gives 0 to 4 for the five-entry auxOffsets. The aura draws two levels higher
        // when screenMode is not 19 and actor 0 is in anim state -3 or -4 facing 0.
        GameAssets.drawFrameBytes((short) 25, GameTables.e99Frames,
                GameTables.effectClips[11],
                x - 3 - animOffsets[0][(GameCanvas.frameCounter % 12) / 2], y - 21 + animOffsets[1][(GameCanvas.frameCounter % 12) / 2]
                , (GameCanvas.frameCounter % 12) / 2, true,
                depth
                        + ((GameCanvas.screenMode != 19 && (npcs[0].animState == -3 || npcs[0].animState == -4) && npcs[0].facing == 0) ? 2 : 0));
        // The second piece uses auxOffsets2 for its clip and x shift and sits one depth below the
        // aura.
        GameAssets.addImageEntryFromBytes(25, x - 24 + auxOffsets2[1][(GameCanvas.frameCounter % 12) / 2], y + 6,
                GameTables.effectClips[11][auxOffsets2[0][(GameCanvas.frameCounter % 12) / 2]], 36, (byte) 0, depth - 1);
        // The third piece cycles over five steps with auxOffsets and sits two levels above the
        // given depth.
        GameAssets.addImageEntryFromBytes(27, x - 28 + auxOffsets[1][(GameCanvas.frameCounter % 10) / 2], y + 8,
                GameTables.effectClips[13][auxOffsets[0][(GameCanvas.frameCounter % 10) / 2]], 36, (byte) 0, depth + 2);
    }

    /**
     * Base cost is 3(L + 1) + 4L(L - 1), scaled by 7/4 for levels 11 to 21, 9/4 for 22 to 40 and
     * 5/2 above 40. Examples: level 1 gives 6, level 10 gives 393, level 11 gives 476 * 7 / 4 =
     * 833, and level 22 gives 1917 * 9 / 4 = 4313.
     */
    public static int levelCost(int level) {
        int exp = 3 * (level + 1) + 4 * (level - 1) * level;
        if (level >= 11 && level <= 21)
            exp = exp * 7 / 4;
        else if (level >= 22 && level <= 40)
            exp = exp * 9 / 4;
        else if (level > 40)
            exp = exp * 5 / 2;
        return exp;
    }

    /**
     * Like readShortTable, but it reads a resource file and each row length is a short instead of
     * a byte. A missing file gives null.
     */
    public static short[][] readShortRows(String filename) {
        short[][] result = null;
        InputStream is = GameCanvas2.class.getResourceAsStream(filename);
        if (is == null)
            return null;
        DataInputStream dis = new DataInputStream(is);
        try {
            result = new short[dis.readShort()][];
            for (int i = 0; i < result.length; i++) {
                short length = dis.readShort();
                result[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    result[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps indexes 0 to 6 to key codes -1 to -7; any other index gives 0.
     */
    static int keyCodeFor(int keyIndex) {
        int result = 0;
        switch (keyIndex) {
            case 0:
                result = -1;
                break;
            case 1:
                result = -2;
                break;
            case 2:
                result = -3;
                break;
            case 3:
                result = -4;
                break;
            case 4:
                result = -5;
                break;
            case 5:
                result = -6;
                break;
            case 6:
                result = -7;
                break;
        }
        return result;
    }

    /**
     * Tests pressedKey against the keys the current keyPrompt accepts, given as digit characters
     * or negative key codes. -1 means no prompt and never matches.
     */
    static boolean matchesKey(int pressedKey) {
        if (keyPrompt == -1)
            return false;
        boolean result = false;
        switch (keyPrompt) {
            case 0:
                result = (pressedKey == '0');
                break;
            case 5:
                result = (pressedKey == '5' || pressedKey == -5);
                break;
            case 7:
                result = (pressedKey == '7');
                break;
            case 8:
                result = (pressedKey == '8' || pressedKey == -2);
                break;
            case 9:
                result = (pressedKey == '9');
                break;
            case 10:
                result = (pressedKey == '*');
                break;
            case 4:
            case 6:
                result = (pressedKey == '4' || pressedKey == '6' || pressedKey == -3 || pressedKey == -4);
                break;
            case 2:
                result = (pressedKey == '2' || pressedKey == -1);
                break;
            case 11:
                result = (pressedKey == -6);
                break;
            case 12:
                result = (pressedKey == -7);
                break;
            case 13:
                result = (pressedKey == '2' || pressedKey == -1 || pressedKey == '4' || pressedKey == '6' || pressedKey == -3 || pressedKey == -4 || pressedKey == '8' || pressedKey == -2);
                break;
            case 14:
                result = (pressedKey == '9' || pressedKey == '7');
                break;
        }
        // On a match with a callback set and no wait pending, the script jumps to its label after
        // a 10-frame wait and the callback is cleared, so it fires once. If a wait is still
        // running, the callback is kept for a later match.
        if (result) {
            if (promptScript != null && ScriptRunner.waitFrames == 0) {
                ScriptRunner.waitFrames = 10;
                if (promptScript != null) {
                    promptScript.seekTo(promptLabel);
                    promptScript = null;
                    promptLabel = null;
                }
            }
        }
        return result;
    }

    /**
     * Draws the prompt icon as an 18 by 18 cell of image 323, placed relative to the player's
     * battle fighter. Prompt 4 gets two icons 35 px to each side, prompt 8 one icon below, and
     * prompts 2, 5, 7 and 9 one icon 50 px above. Other prompts draw nothing.
     */
    static void drawKeyHint(int tick) {
        if (keyPrompt == -1)
            return;
        int x = BattleScene.fighters[playerIndex].posX + BattleScene.fighters[playerIndex].hitboxWidth / 2 - 10;
        int y = BattleScene.fighters[playerIndex].drawY + BattleScene.fighters[playerIndex].posY;
        switch (keyPrompt) {
            case 2:
                GameAssets.addImageRegionEntry(323, x - 9, y - 9 - 50, 18, 0, 18, 18, 20, (byte) 0, 1000);
                break;
            case 4:
                GameAssets.addImageRegionEntry(323, x - 9 - 35, y - 9 - 15, 54, 0, 18, 18, 20, (byte) 0, 1000);
                GameAssets.addImageRegionEntry(323, x - 9 + 35, y - 9 - 15, 90, 0, 18, 18, 20, (byte) 0, 1000);
                break;
            case 5:
                GameAssets.addImageRegionEntry(323, x - 9, y - 9 - 50, 72, 0, 18, 18, 20, (byte) 0, 1000);
                break;
            case 7:
                GameAssets.addImageRegionEntry(323, x - 9, y - 9 - 50, 108, 0, 18, 18, 20, (byte) 0, 1000);
                break;
            case 8:
                GameAssets.addImageRegionEntry(323, x - 9, y - 9 + 15, 126, 0, 18, 18, 20, (byte) 0, 1000);
                break;
            case 9:
                GameAssets.addImageRegionEntry(323, x - 9, y - 9 - 50, 144, 0, 18, 18, 20, (byte) 0, 1000);
                break;
        }
    }

    /**
     * The literal text "null" hides the banner. Otherwise the height is 25 px per started row of
     * 10 characters, so 23 characters give 3 rows and 75 px.
     */
    public static void setBanner(String text) {
        if (text.equals("null")) {
            bannerVisible = false;
            bannerText = null;
        } else {
            bannerVisible = true;
            bannerText = text;
            // 计算高度
            bannerHeight = (text.length() / 10 + (text.length() % 10 == 0 ? 0 : 1)) * 25; // 25 为行高
        }
    }

    /**
     * The text is wrapped at 10 characters per row and centred 120 px into the view, starting 100
     * px from its top.
     */
    public static void drawBanner(int tick) {
        if (!bannerVisible)
            return;
        int bannerX = StageMap.cameraX + 120;
        int bannerY = StageMap.cameraY + 100;
        GameCanvas.fillRect(StageMap.cameraX, bannerY + bannerHeight, bannerHeight, 9000);
        GameCanvas.drawWrappedText(bannerText, bannerX, bannerY + 13, 0xFFFFFF, 9000, 10, 33);
    }

    /**
     * Stores the script and label that matchesKey jumps to on the next accepted key.
     */
    public static void setCallback(ScriptRunner script, String label) {
        promptScript = script;
        promptLabel = label;
    }

    /**
     * Sets up 12 particles with a horizontal drift limit of 5 and a fall limit of y; the x
     * argument is not read. After each respawn, a particle is pushed a further 25 to 100 px right
     * and 5y to 25y px down, so the first frame does not show them in a line.
     */
    private void initParticles(int x, int y) {
        particlePos = new int[12][2];
        particleVel = new byte[12][2];
        for (int i = 0; i < 12; i++) {
            particleVel[i][0] = 5;
            particleVel[i][1] = (byte) y;
            resetParticle(i);
            particlePos[i][0] += 5 * randomRange(5, 20);
            particlePos[i][1] += y * randomRange(5, 25);
        }
        particleCells = new byte[][]{{0, 0, 6, 5}, {6, 0, 6, 5}, {12, 0, 6, 5}, {18, 0, 6, 5},
                {24, 0, 6, 5}, {30, 0, 6, 5}, {36, 0, 6, 5}, {42, 0, 6, 5}};
    }

    // Respawns a particle along the top or left edge of the view.
    private void resetParticle(int i) {
        // Even odds: the top edge uses x in the left half of the view and up to 40 px above it,
        // and the left edge uses up to 30 px left of it with y in its upper half.
        if (randomRange(0, 1) == 0) {
            particlePos[i][0] = StageMap.cameraX + randomRange(0, 120);
            particlePos[i][1] = StageMap.cameraY - randomRange(0, 40);
        } else {
            particlePos[i][0] = StageMap.cameraX - randomRange(0, 30);
            particlePos[i][1] = StageMap.cameraY + randomRange(0, 160);
        }
    }

}
