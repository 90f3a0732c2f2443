public final class Fighter {
    /**
     * Current action id, used as the row index into animationTable. In this class 0 is the idle
     * loop that most endings and scripts return to, 12 walks by moveSpeed each tick, 2 and 18 are
     * hit reactions, 4 is entered at zero health, and 29 hides the fighter because update and draw
     * both return at once for it. Change it through setAction so that frame and frameTimer restart
     * with it.
     */
    public byte action;
    /**
     * Logical position for movement, range tests and clamping. moveBy keeps posX inside the map's
     * edge margins and caps posY at BattleScene.groundY, so a larger posY is lower on screen and
     * the ground is the largest value allowed.
     */
    public int posX;
    public int posY;
    /**
     * Sprite offsets for the current frame, taken negated from animation columns 3 to 5 by
     * updateFrameFlags. draw adds them to drawX and drawY for the body, the weapon layer and most
     * overlays, so they must be refreshed before a frame is drawn.
     */
    byte offsetX;
    byte offsetY;
    /**
     * Ticks left on the current frame. updateFrameFlags loads the frame's duration from animation
     * column 2 only once this has reached zero, update counts it down by one, and frame advances
     * when it is zero again. A duration of 4 shows the frame for four updates, with frameTimer
     * reading 3, 2, 1 and 0 after each decrement.
     */
    byte frameTimer = 0;
    /**
     * Per-frame flip flag from animation column 1, inverted by updateFrameFlags when the fighter
     * faces right. Only the mode 0 body draw reads it: that sprite is mirrored unless facing is
     * right and flip is nonzero.
     */
    private byte flip;
    /**
     * 0 for a hero set up by loadCharacter and 1 for an enemy set up by loadFighter. update, draw,
     * moveBy and takeDamage branch on it to pick party or enemy rules, including the depth base
     * and the mirroring of the body.
     */
    private byte mode;
    private boolean moved;
    /**
     * Index of the current frame within the action's animation row. update raises it when
     * frameTimer runs out and loops, holds or ends the action when it equals the row length;
     * getTableValue reads the row at this index, so it must lie inside the row whenever
     * updateFrameFlags or a duration test runs.
     */
    public int frame;
    /**
     * When true, draw subtracts 5 from this fighter's depth.
     */
    boolean lifted;
    /**
     * Draw-time position. update copies posX and posY here only as its last step, after
     * updateAttackBox, so while update runs it still holds the previous tick's values; draw, the
     * overlap tests and most effect spawns read it.
     */
    int drawX;
    int drawY;
    /**
     * Sprite frame number from animation column 0. It picks the body image, the frameWidths row
     * used for shadows and attack boxes, the weaponOffsets row of the weapon layer and, in
     * updateAttackBox, the per-kind hit shape.
     */
    byte frameId;
    /**
     * Action last passed to queueCommand by any fighter, since the field is static. In mode 1
     * update, a hit reaction that interrupted a pending command is undone unless this order was
     * itself 2 or 18.
     */
    private static byte lastOrder;
    static byte defaultRange = 20;
    /**
     * Level cap; BattleScene grants EXP only below level 40.
     */
    static byte maxLevel = 40;
    /**
     * Set to 80 on each map frame by GameCanvas2; nothing reads it.
     */
    static int stepPixels;
    /**
     * Row into characterNames, characterStats, bossPatterns, heroBaseStats and rankGrowth. For
     * heroes loadCharacter also copies it into kind, so it indexes GameCanvas2.heroes too.
     */
    public byte characterId;
    String nameText;
    private short spriteId;
    /**
     * Level. recalculateStats multiplies every growth value by rank - 1, so rank 1 gives the base
     * stats, and asks GameCanvas2.levelCost for nextLevelExp; enemies take it from characterStats
     * column 2.
     */
    byte rank = 1;
    int health;
    int maxHealth;
    /**
     * recalculateStats clamps it to zero or below, and loadFighter sets it to 0.
     */
    int recoil;
    /**
     * Capped at speedCap, 100, each time recalculateStats runs.
     */
    byte speed;
    private byte speedCap = 100;
    int exp = 0;
    int nextLevelExp;
    /**
     * Spent by AI skills, combo checkpoints, action 15 endings and guards in takeDamage. Each
     * charge is skipped while freeActionTimer is above zero, and several paths floor the result at
     * 0.
     */
    int mana = 100;
    int rewardProgress = 0;
    int rewardGoal = 4;
    int regenTick = 0;
    int maxMana = 100;
    /**
     * While above zero, every mana charge in update and takeDamage is waived. update lowers it by
     * one per tick, so a value of 60 waives costs for the next 60 updates.
     */
    int freeActionTimer = 0;
    /**
     * Melee strength, passed whole or divided to takeDamage and to the effects this fighter
     * spawns. Buffs scale it after saving the old value in savedDamage, and draw puts that value
     * back when buffTimer reaches zero.
     */
    short damage;
    /**
     * Second stat, scaled by buffs like damage. takeDamage reads this fighter's power as armor, so
     * raising it lowers the damage it receives.
     */
    short power;
    short savedDamage;
    short savedPower;
    /**
     * Base for the four hitDamages values and the direct damage of many enemy effects and
     * projectile skills.
     */
    short projectileDamage;
    int gold;
    /**
     * Skill damages for slots 0 to 3, derived in recalculateStats from projectileDamage by factors
     * 1.2, 1.5, 2.9 and 3.5 and then by statBonuses 5 to 8 as percentages. Hero draw code and kind
     * 4's update pass them, or fractions of them, to takeDamage and to effects.
     */
    private int[] hitDamages = new int[4];
    /**
     * Two equipment slots. Column 0 nonzero marks a filled slot and column 2 is an index into
     * GameCanvas2.equipments, whose values recalculateStats adds on every call; loadCharacter
     * copies the whole array from the stored hero.
     */
    byte[][] equipment = new byte[2][3];
    /**
     * Copy of the character's bossPatterns row, made by loadFighter when that row exists.
     */
    byte[] extraData;
    /**
     * Party AI settings, read by update for heroes the player is not steering. Index 0 chooses the
     * target rule, index 1 the item or guard rule, and index 2 how often in-range attacks start;
     * takeDamage also reads index 1, where 3 allows a chance guard.
     */
    byte[] aiFlags = {0, 0, 0};
    /**
     * Type index into the animation, frame width, hitbox and stat tables. Heroes use characterId;
     * enemies take characterStats column 1, with 10 and 30 turned into 13 on load. Wherever
     * tableKind is derived, kind 30 reads table 10 and kind 32 table 6.
     */
    byte kind;
    /**
     * Movement bonus: recalculateStats adds equipment column 7 times 10 and statBonuses[1], and
     * applyTypeStats turns it into extra moveSpeed.
     */
    byte speedBonus;
    /**
     * Critical chance: 5 plus equipment column 13 after recalculateStats, and 5 for enemies.
     */
    byte critChance;
    /**
     * 55 plus equipment column 12 after recalculateStats. takeDamage clears the controlled hero's
     * bonus charge only while this is below 100.
     */
    private int rangeLimit;
    /**
     * Set when kind 4's action 11 buff starts in update and cleared when draw ends the buff.
     */
    boolean forceCritical;
    boolean dead = false;
    boolean isEnemy;
    /**
     * Set once the enemy's drop has been rolled.
     */
    boolean looted;
    /**
     * Skill-point bookkeeping, reset by ScriptRunner.resetTalents.
     */
    int extraPoints, skillSlots, usedSlots, bonusExp;
    int attackCostRate = 0, skillCostRate = 0;
    short[] statBonuses = new short[17];
    short[] itemBonuses = new short[5];
    byte[][] weaponClips;
    byte[][] weaponFrames;
    /**
     * 1 faces right and 3 faces left. Every mirrored offset, velocity and flip tests one of these
     * two values, and update's switches call updateFrameFlags only for them, so any other value
     * leaves the frame data unrefreshed.
     */
    int facing;
    /**
     * Set from characterStats column 4 when takeDamage guards a hit, and lowered by one per
     * update.
     */
    private int invulnTimer;
    /**
     * While true, skill cooldowns stop recharging. takeDamage clears it on every hit, and update
     * clears it when an action 8 to 11 animation ends.
     */
    boolean guarding = false;
    /**
     * 0 and 1 select the first two weapon images of each hero and any other value the third; kinds
     * 3 and 4 also offset weaponRow by it.
     */
    byte weaponLevel = 2;
    /**
     * AI skill gate: slot 2 needs at least 1 and slot 3 needs exactly 2.
     */
    byte skillLevel = 2;
    /**
     * Pixels per update while walking. applyTypeStats sets it per kind, recalculateStats scales it
     * by statBonuses[1], update resets it to defaultMoveSpeed when most actions end, and
     * rollDefenseAction switches it between 5 and 4.
     */
    byte moveSpeed = 5;
    private byte defaultMoveSpeed = 5;
    /**
     * Place in the party. draw adds (party length - queuePos) * 10 to depth and compares it with
     * GameCanvas2.playerIndex to raise the controlled hero's depth.
     */
    byte queuePos = 0;
    /**
     * 10 plus equipment column 2 and itemBonuses[1] after recalculateStats.
     */
    byte dashDistance = 10;
    byte skillLoopTimer = 0;
    int battlesWon = 0;
    byte flashTimer = 0;
    boolean silenced = false;
    short stepCount = 0;
    byte regenBoost = 0;
    /**
     * draw adds a level-up effect and lowers this by one only on draws where it is a positive
     * multiple of 5.
     */
    byte levelUpTimer = 0;
    private GameCanvas2 game;
    /**
     * Percent added to damage (index 0) and power (index 1) when a buff starts. Kind 0's action 11
     * sets 100 and 20, kind 3's AI skill sets 5 and 5 on fighters[0], and kind 4's action 11 uses
     * whatever values are already here.
     */
    int[] buffPercent = new int[2];
    static byte spawnCounter = 0;
    /**
     * Four skill charge counters. update raises each by one per tick, while guarding is false and
     * BattleScene.state is not 2, until it equals skillMaxCooldowns; the AI uses a slot only at
     * that maximum and then sets it to 0, so slot 3 recharges in 120 ticks.
     */
    byte[] skillCooldowns = {10, 30, 50, 120};
    byte[] skillMaxCooldowns = {10, 30, 50, 120};
    /**
     * When true, takeDamage skips turning toward the hit; takeDamage sets it back to false after
     * that step on every hit that gets that far.
     */
    boolean stuck = false;
    /**
     * Added to knockbackY on every mode 1 tick.
     */
    private byte gravity = 4;
    /**
     * Per-tick knockback steps worked out in mode 1 update from knockbackX and knockbackY.
     */
    private int moveStepX;
    private int moveStepY;
    /**
     * Base maxMana for playable kinds 0 to 4, indexed by kind.
     */
    private int[] baseMaxMana = {100, 80, 120, 150, 130};
    private boolean resetPending = false;
    /**
     * Set by startMoveTo. While true a walking fighter stops at targetX and fires the callback,
     * and the enemy decision blocks do not run.
     */
    private boolean walkPending;
    /**
     * Direction of the scripted walk; the stop test only checks the side this selects.
     */
    boolean walkingLeft;
    private int targetX;
    /**
     * Frame numbers for kind 0's nine action 9 projectiles, in the order they are launched; kind 0
     * reads row 1.
     */
    private byte[][] projectileFrames = {{22, 24, 17, 23, 16, 18, 9, 14, 21}, {0, 8, 1, 2, 3, 7, 4, 6, 5}};
    /**
     * Row into GameTables.weaponOffsets for the weapon layer, set on each draw from the hero's
     * kind and weaponLevel.
     */
    private byte weaponRow = 0;
    static byte globalTicks = 0;
    /**
     * Counts up in drawAttackEffects for kind 3: action 10 raises it on every call, and once it is
     * above zero it also rises in every other action.
     */
    private short comboTimer = 0;
    /**
     * Image id for the weapon layer, chosen per kind and weaponLevel during draw.
     */
    private short weaponImage = 0;
    /**
     * Left edge of kind 3's action 11 damage area. It is set on the first tick of frame 8 and
     * reused by every later frame of that action.
     */
    private short effectX = 0;
    /**
     * Static flag raised by kind 24's action 9 on frames 16 to 18. While true, draw skips every
     * fighter whose kind differs from both 24 and the kind of the hero that enemies[0] targets,
     * and party AI pauses.
     */
    static boolean shieldActive = false;
    /**
     * Per-draw step counters for kind 29's overlays in drawSkillSprites; each advances once per
     * call and wraps to 0 at its table length.
     */
    private byte idleFrames = 0;
    private byte guardFrames = 0;
    private byte blockFrames = 0;
    /**
     * Index into BattleScene.fighters of the hero an enemy skill aims at. It is chosen by
     * findNearestHero or findWeakestHero on the skill's opening frame and read by the later
     * frames.
     */
    byte targetFighter = 0;
    /**
     * Steps left on the item overlay in draw.
     */
    int itemEffectTimer;
    /**
     * Step through the 12-entry stun overlay; draw advances it and drawStunSkill resets it to 0.
     */
    private byte effectStep = 0;
    /**
     * Draw calls left on a damage and power buff.
     */
    short buffTimer = 0;
    /**
     * Draw calls left on a stun; drawStunSkill sets it to 20 on its target.
     */
    byte stunTimer = 0;
    /**
     * Static edge flags written by moveBy for the controlled hero's kind: set while it is pressed
     * against a map edge, and cleared together with bonusCharge once it moves between the edges.
     * takeDamage also clears bonusReady and bonusCharge.
     */
    static boolean bonusReady = false;
    static boolean bonusPending = false;
    static byte bonusCharge = 0;
    /**
     * Combo carry flag for a player-steered hero: while true, action 13 passes its next checkpoint
     * instead of stopping, and update clears it at that checkpoint; loadCharacter clears it as
     * well.
     */
    boolean continuing;
    /**
     * Static flag set when kind 3's action 11 ends.
     */
    static boolean cutsceneFlag = false;
    /**
     * Idle ticks left before the callback fires; set by setPendingLoops and lowered once per idle
     * update.
     */
    private int pendingLoops;
    /**
     * Distance within which the AI attacks, set per kind by applyTypeStats.
     */
    private int attackRadius;
    /**
     * rollDefenseAction walks at moveSpeed 5 inside this distance and 4 beyond it.
     */
    private int sightRange;
    /**
     * Body size used for overlap tests and for placing damage text and overlays.
     */
    short hitboxWidth, hitboxHeight;
    /**
     * Index chosen by findNearestHero, or in hero draw code by findNearestEnemy. Enemy AI reads
     * BattleScene.fighters at this index, so it must stay valid even when no hero is alive.
     */
    int targetIndex;
    /**
     * Index into BattleScene.enemies of the party AI's target, -1 when none is alive.
     */
    private byte aiTarget;
    /**
     * Set true when party AI runs, and this class never sets it back. While true, the action 13
     * checkpoints charge mana and continue instead of stopping.
     */
    private boolean computerControlled;
    /**
     * Ticks before party AI may start another attack; set to 30, 50 or 80 from aiFlags and lowered
     * each update.
     */
    private int attackCooldown;
    /**
     * Ticks a party AI fighter has spent in action 14; at 20 it returns to idle.
     */
    private int guardTicks;
    private byte randomRoll;
    /**
     * Ticks before enemy kinds 14, 16 and 20 may choose another attack; set to 50 when an attack
     * ends.
     */
    private int restTimer;
    static byte globalSkill = 0;
    /**
     * Set by queueCommand and cleared when the callback fires at the action's end or at an
     * interrupting point.
     */
    private boolean commandPending;
    /**
     * ScriptRunner to call when a command, walk or idle wait completes, with callbackTag as the
     * tag to seek; fireCallback clears both.
     */
    private ScriptRunner callback;
    private String callbackTag;
    /**
     * While above zero, takeDamage returns before any hit reaction, after recording lastDamage and
     * clearing guarding. Hits set it to 12, 6 or 1, kind 2's action 9 holds it at 10, and update
     * lowers it each tick.
     */
    int attackLock;
    /**
     * Ticks a guard lasts for fighters not of the controlled kind; update returns the fighter to
     * idle when it reaches zero.
     */
    private int guardTimer;
    /**
     * Knockback velocity set by takeDamage: knockbackX is +5 when fromRight is true and -5
     * otherwise, and knockbackY is 0, -10 or -12.
     */
    private int knockbackX;
    private int knockbackY;
    /**
     * Action and frame captured by takeDamage while SceneLoader is not ready, so mode 1 update can
     * put back an action that a hit interrupted during a pending command.
     */
    private byte savedAction;
    private byte savedFrame;
    /**
     * Static flag left true only by a kind 22 fighter drawing its action 9; heroes hit while it is
     * true get attackLock 1 and no hit animation.
     */
    private static boolean skipAnimation = false;
    /**
     * Figure shown as damage text. The playable guard path replaces it with the quarter actually
     * taken.
     */
    int lastDamage;
    /**
     * When true, the next takeDamage leaves lastDamage unchanged and clears this flag.
     */
    boolean damageFlag;
    /**
     * Attack rectangle as x, y, width and height, rebuilt by updateAttackBox on each update that
     * reaches its end.
     */
    short[] attackBox;
    /**
     * Static scratch for updateAttackBox, shared by all fighters.
     */
    private static short[] hitboxValues = new short[4];
    /**
     * Static animation and mask tables shared by every fighter. Those assigned in this class are
     * loaded by loadCharacter or loadFighter for the kind being loaded and stay null until then; a
     * later load of the same kind replaces them for all fighters.
     */
    static short[][] eft49Frames = null, eft21Masks = null, eft48Frames = null, eft48Motion = null;
    private static short[][] eft26Frames = null;
    static short[][] bossShotFrames = null, xFrames = null;
    static byte[][] longClips = null;
    static short[][] longFrames = null, longMotion = null;
    static byte[][] qibingClips = null;
    static short[][] qibingFrames = null;
    static byte[][] futouCollision = null, futouFrames = null;
    static short[][] futouMasks = null;
    static byte[][][] feitouBanks = null;
    static short[][] fengFrames = null;
    static byte[][][] xiaoleiBanks = null;
    static byte[][] xiaoleiFrames = null;
    static byte[][][] xiaolei2Banks = null;
    static short[][] huoFrames = null, huoMasks = null, e999Frames = null;

    /**
     * Sets only the AI defaults and allocates attackBox. loadCharacter or loadFighter must run
     * before update or draw, since kind, stats, tables and spriteId come from there.
     */
    public Fighter(GameCanvas2 game) {
        this.attackRadius = 40;
        this.sightRange = 150;
        this.targetIndex = 0;
        this.aiTarget = 0;
        this.computerControlled = false;
        this.attackCooldown = 0;
        this.guardTicks = 0;
        this.randomRoll = 0;
        this.restTimer = 0;
        this.guardTimer = 0;
        this.savedAction = 0;
        this.savedFrame = 0;
        this.lastDamage = 0;
        this.damageFlag = false;
        this.attackBox = new short[4];
        this.game = game;
    }

    private void applyTypeStats() {
        // The values set before the switch hold for kinds that omit them: kinds 10, 11, 12, 17 and
        // 26 keep moveSpeed 2, and kinds 7, 23 and 26 keep attackRadius 40. The default branch
        // covers every unlisted kind, giving 19 by 43 and speed 4 while keeping attackRadius 40.
        hitboxWidth = 16;
        hitboxHeight = 16;
        moveSpeed = 2;
        attackRadius = 40;
        switch (kind) {
            case 0: {
                hitboxWidth = 19;
                hitboxHeight = 43;
                moveSpeed = 4;
                attackRadius = 40;
                break;
            }
            case 1: {
                hitboxWidth = 19;
                hitboxHeight = 43;
                moveSpeed = 4;
                attackRadius = 80;
                break;
            }
            case 2: {
                hitboxWidth = 19;
                hitboxHeight = 43;
                moveSpeed = 4;
                attackRadius = 70;
                break;
            }
            case 3: {
                hitboxWidth = 19;
                hitboxHeight = 43;
                moveSpeed = 4;
                attackRadius = 80;
                break;
            }
            case 4: {
                hitboxWidth = 59;
                hitboxHeight = 43;
                moveSpeed = 6;
                attackRadius = 40;
                break;
            }
            case 5: {
                hitboxWidth = 22;
                hitboxHeight = 23;
                moveSpeed = 6;
                attackRadius = 60;
                break;
            }
            case 6: case 32: {
                hitboxWidth = 56;
                hitboxHeight = 45;
                attackRadius = 30;
                moveSpeed = 6;
                break;
            }
            case 7: {
                hitboxWidth = 55;
                hitboxHeight = 73;
                moveSpeed = 4;
                break;
            }
            case 9: {
                hitboxWidth = 38;
                hitboxHeight = 48;
                attackRadius = 45;
                moveSpeed = 3;
                break;
            }
            case 10: {
                hitboxWidth = 37;
                hitboxHeight = 49;
                attackRadius = 30;
                break;
            }
            case 11: {
                hitboxWidth = 38;
                hitboxHeight = 47;
                attackRadius = 100;
                break;
            }
            case 12: {
                hitboxWidth = 34;
                hitboxHeight = 54;
                attackRadius = 60;
                break;
            }
            case 13: {
                hitboxWidth = 48;
                hitboxHeight = 48;
                moveSpeed = 2;
                attackRadius = 100;
                break;
            }
            case 14: {
                hitboxWidth = 34;
                hitboxHeight = 54;
                moveSpeed = 2;
                attackRadius = 180;
                break;
            }
            case 15: {
                hitboxWidth = 46;
                hitboxHeight = 37;
                moveSpeed = 3;
                attackRadius = 70;
                break;
            }
            case 16: {
                hitboxWidth = 34;
                hitboxHeight = 54;
                moveSpeed = 2;
                attackRadius = 180;
                break;
            }
            case 17: {
                hitboxWidth = 19;
                hitboxHeight = 47;
                attackRadius = 50;
                break;
            }
            case 20: {
                hitboxWidth = 60;
                hitboxHeight = 70;
                moveSpeed = 4;
                attackRadius = 180;
                break;
            }
            case 21: {
                hitboxWidth = 56;
                hitboxHeight = 59;
                moveSpeed = 4;
                attackRadius = 50;
                break;
            }
            case 22: {
                hitboxWidth = 35;
                hitboxHeight = 41;
                moveSpeed = 4;
                attackRadius = 100;
                break;
            }
            case 23: {
                hitboxWidth = 25;
                hitboxHeight = 52;
                moveSpeed = 6;
                break;
            }
            case 24: {
                hitboxWidth = 25;
                hitboxHeight = 53;
                moveSpeed = 3;
                // Kind 24 reaches a whole screen width, so its distance tests against attackRadius
                // pass for any target within that span.
                attackRadius = StageMap.screenWidth;
                break;
            }
            case 25: {
                hitboxWidth = 35;
                hitboxHeight = 66;
                moveSpeed = 4;
                attackRadius = 100;
                break;
            }
            case 26: {
                hitboxWidth = 51;
                hitboxHeight = 140;
                break;
            }
            // Kinds 27 and 29 share body size and speed but differ in reach: 40 for 27 and 100 for
            // 29.
            case 27: case 29: {
                hitboxWidth = 37;
                hitboxHeight = 47;
                moveSpeed = 3;
                if (kind == 27) {
                    attackRadius = 40;
                } else {
                    attackRadius = 100;
                }
                break;
            }
            case 31: {
                hitboxWidth = 39;
                hitboxHeight = 46;
                moveSpeed = 3;
                attackRadius = 40;
                break;
            }
            default: {
                hitboxWidth = 19;
                hitboxHeight = 43;
                moveSpeed = 4;
                break;
            }
        }

        // speedBonus adds one speed step per 25: speedBonus 50 gives +2.
        moveSpeed += speedBonus / 25;
    }

    public final void loadCharacter(byte id) {
        // The static spawnCounter is reset for all fighters, and continuing is cleared so no
        // queued combo step carries over from an earlier load.
        characterId = id;
        continuing = false;
        spawnCounter = 0;
        // Name, rank, battle count, levels, equipment, statBonuses, itemBonuses and reward
        // counters are copied element by element from GameCanvas2.heroes, so this fighter holds
        // its own arrays and edits here do not reach the stored hero unless written back.
        nameText = GameTables.characterNames[characterId];
        rank = GameCanvas2.heroes[characterId].rank;
        battlesWon = GameCanvas2.heroes[characterId].battlesWon;
        weaponLevel = GameCanvas2.heroes[characterId].weaponLevel;
        skillLevel = GameCanvas2.heroes[characterId].skillLevel;
        for (int row = 0; row < equipment.length; row++) {
            for (int col = 0; col < equipment[row].length; col++) {
                equipment[row][col] = GameCanvas2.heroes[characterId].equipment[row][col];
            }
        }

        for (int index = 0; index < statBonuses.length; index++) {
            statBonuses[index] = GameCanvas2.heroes[characterId].statBonuses[index];
        }

        for (int index = 0; index < itemBonuses.length; index++) {
            itemBonuses[index] = GameCanvas2.heroes[characterId].itemBonuses[index];
        }

        rewardProgress = GameCanvas2.heroes[characterId].rewardProgress;
        rewardGoal = GameCanvas2.heroes[characterId].rewardGoal;
        // For heroes kind equals characterId. It selects the sprite whose name is built from "r"
        // and kind and, through recalculateStats, the baseMaxMana entry and the hero record used
        // for health.
        kind = characterId;
        spriteId = GameCanvas2.findImageIndex("r" + kind);
        mode = 0;
        damage = GameTables.characterStats[characterId][7];
        // A characterStats column 3 at zero or below is read as 32767 minus that value, so -5
        // gives 32772. recalculateStats below rebuilds maxHealth, damage, power, projectileDamage
        // and critChance from rank and bonuses, replacing the values read here.
        maxHealth = GameTables.characterStats[characterId][3] > 0 ? GameTables.characterStats[characterId][3]
                : 32767 - GameTables.characterStats[characterId][3];
        power = GameTables.characterStats[characterId][8];
        // mana and maxMana start from characterStats column 4; for kinds 0 to 4 recalculateStats
        // then resets maxMana from baseMaxMana plus bonuses but leaves mana as set here.
        maxMana = mana = GameTables.characterStats[characterId][4];
        invulnTimer = 0;
        projectileDamage = GameTables.characterStats[characterId][11];
        // Only kinds 0 to 4 load a weapon layer. Kinds 0, 2 and 4 also load the overlay tables
        // that drawSkillFrame reads, and kind 2 loads the static futou tables.
        switch (kind) {
            case 0:
                weaponClips = GameCanvas2.readByte4Table("/data/xywq-3.bin");
                weaponFrames = GameCanvas2.readByteTable("/data/xy_3f.bin");
                // Image 355 is the one drawSkillFrame uses for kind 0 at weaponLevel 2 or above;
                // it is requested here during loading.
                GameAssets.getImage(355);
                GameTables.xyDgClips = GameCanvas2.readByte4Table("/data/xy_dg_c.bin");
                GameTables.xyDgFrames = GameCanvas2.readByteTable("/data/xy_dg_f.bin");
                break;
            case 1:
                weaponClips = GameCanvas2.readByte4Table("/data/yjwq_qp3.bin");
                weaponFrames = GameCanvas2.readByteTable("/data/yjwq_qp3f.bin");
                break;
            case 2:
                weaponClips = GameCanvas2.readByte4Table("/data/lqwq_qp1.bin");
                weaponFrames = GameCanvas2.readByteTable("/data/lqwq_qp1f.bin");
                GameTables.lqDgClips = GameCanvas2.readByte4Table("/data/lqdgc.bin");
                GameTables.lqDgFrames = GameCanvas2.readByteTable("/data/lqdgf.bin");
                futouCollision = GameCanvas2.readByte4Table("/data/futou_c.bin");
                futouFrames = GameCanvas2.readByteTable("/data/futou_f.bin");
                futouMasks = GameCanvas2.readShortRows("/data/futou_m.dat");
                break;
            case 3:
                weaponClips = GameCanvas2.readByte4Table("/data/tswp_qp3.bin");
                weaponFrames = GameCanvas2.readByteTable("/data/tswp_qp3f.bin");
                break;
            case 4:
                weaponClips = GameCanvas2.readByte4Table("/data/wywq_qp3.bin");
                weaponFrames = GameCanvas2.readByteTable("/data/wywq_qp3f.bin");
                GameTables.wyDgClips = GameCanvas2.readByte4Table("/data/wy_dg_c.bin");
                GameTables.wyDgFrames = GameCanvas2.readByteTable("/data/wy_dg_f.bin");
                critChance = 35;
                break;
            default:
                break;
        }

        // recalculateStats runs before applyTypeStats, so the per-kind moveSpeed plus speedBonus /
        // 25 from applyTypeStats replaces the statBonuses scaling that recalculateStats applied to
        // moveSpeed.
        recalculateStats();
        applyTypeStats();
        // Heroes start facing right at frame 0, and drawX and drawY are synced so the first draw
        // and attack box use the loaded position.
        facing = 1;
        frame = 0;
        // Health is refilled only when screenMode is -1; otherwise recalculateStats has already taken
        // it from the stored hero.
        if (GameCanvas.screenMode == -1) {
            health = maxHealth;
        }

        drawX = posX;
        drawY = posY;
        // exp is read from heroes[kind], which for a hero is the same record as
        // heroes[characterId].
        exp = GameCanvas2.heroes[kind].exp;
    }

    public final void loadFighter(byte id) {
        characterId = id;
        nameText = GameTables.characterNames[characterId];
        // The pattern bytes are copied so that changes to extraData leave GameTables untouched;
        // without a pattern, extraData keeps whatever it held before.
        if (GameTables.bossPatterns[characterId] != null) {
            extraData = new byte[GameTables.bossPatterns[characterId].length];
            for (int index = 0; index < extraData.length; index++) {
                extraData[index] = GameTables.bossPatterns[characterId][index];
            }
        }

        // Enemies start facing left. The moveSpeed 3 set here is replaced by applyTypeStats once
        // kind is final.
        facing = 3;
        moveSpeed = 3;
        kind = (byte) GameTables.characterStats[characterId][1];
        // Table kinds 10 and 30 are loaded as kind 13, so their tables, sprite, hitbox and AI are
        // kind 13's.
        if (kind == 10 || kind == 30) {
            kind = 13;
        }

        // Loads the static tables the mode 1 draw helpers read for this kind, for example
        // eft49Frames for drawBlast and eft26Frames plus the GameCanvas2 motion tables for
        // drawBossSkills.
        switch (kind) {
            case 16:
                xiaoleiFrames = GameCanvas2.readByteTable("/data/xiaolei_f.bin");
                break;
            case 21:
                eft49Frames = GameCanvas2.readShortRows("/data/eft49f.dat");
                GameCanvas2.readShortRows("/data/eft49m.dat");
                eft21Masks = GameCanvas2.readShortRows("/data/eft21m.dat");
                break;
            case 22:
                GameCanvas2.readShortRows("/data/f22sk1_m.bin");
                break;
            case 26:
                bossShotFrames = GameCanvas2.readShortRows("/data/bigBossshot.dat");
                eft26Frames = GameCanvas2.readShortRows("/data/eft26frame.dat");
                GameCanvas2.bossDilieMotion = GameCanvas2.readShortRows("/data/bigBossdilieMotion.dat");
                GameCanvas2.bossDilieFrames = GameCanvas2.readShortRows("/data/bigBossdilie.dat");
                break;
            case 29:
                huoFrames = GameCanvas2.readShortRows("/data/huo_f.dat");
                huoMasks = GameCanvas2.readShortRows("/data/huo_m.dat");
                break;
            case 30:
                e999Frames = GameCanvas2.readShortRows("/data/e999.bin");
                break;
            default:
                break;
        }

        // applyTypeStats runs after the kind remap so hitbox, speed and reach belong to the final
        // kind; speedBonus is not set here, so it adds whatever it already holds.
        applyTypeStats();
        // The sprite is looked up by a name built from "f" and kind, with kinds 6, 23, 27, 30 and
        // 32 pointing at other names; draw skips the body while spriteId is -1.
        spriteId = GameCanvas2.findImageIndex("f" + kind);
        if (kind == 6) {
            spriteId = GameCanvas2.findImageIndex("s31");
        }

        if (kind == 23) {
            spriteId = GameCanvas2.findImageIndex("f15");
        }

        if (kind == 27) {
            spriteId = GameCanvas2.findImageIndex("f29");
        }

        if (kind == 30) {
            spriteId = GameCanvas2.findImageIndex("f10");
        }

        if (kind == 32) {
            spriteId = GameCanvas2.findImageIndex("huilang");
        }

        // Enemy stats come straight from characterStats: column 2 rank, 9 exp awarded, 6 gold, 7
        // damage, 8 power and 11 projectileDamage.
        rank = (byte) GameTables.characterStats[characterId][2];
        maxHealth = GameTables.characterStats[characterId][3] > 0 ? GameTables.characterStats[characterId][3]
                : 32767 - GameTables.characterStats[characterId][3];
        exp = GameTables.characterStats[characterId][9];
        gold = GameTables.characterStats[characterId][6];
        damage = GameTables.characterStats[characterId][7];
        power = GameTables.characterStats[characterId][8];
        projectileDamage = GameTables.characterStats[characterId][11];
        critChance = 5;
        frame = GameCanvas2.randomBelow(7);
        // setAction zeroes frame and frameTimer, so the idle animation starts from its first frame
        // and the next update loads its duration.
        setAction((byte) 0);
        // Enemies start at full health, and mode 1 selects the enemy branches of update, draw and
        // takeDamage.
        health = maxHealth;
        recoil = 0;
        mode = 1;
    }

    final void setLevel(int level) {
        // With resetPending set, recalculateStats refills health to the new maxHealth and writes
        // it to GameCanvas2.heroes[kind] instead of carrying over the stored health.
        rank = (byte) level;
        resetPending = true;
        recalculateStats();
    }

    public final void recalculateStats() {
        // Rebuilds each derived stat from the character's base row and rank growth: base plus
        // growth times rank - 1, with damage growth scaled by 10 and power growth by 20. Base
        // damage 50, growth 2 and rank 3 give 50 + 2 * 2 * 10 = 90.
        short[] baseStats = GameTables.heroBaseStats[characterId];
        byte[] growth = GameTables.rankGrowth[characterId];
        maxHealth = baseStats[0] + growth[0] * (rank - 1);
        damage = (short) (baseStats[1] + growth[1] * (rank - 1) * 10);
        power = (short) (baseStats[2] + growth[2] * (rank - 1) * 20);
        projectileDamage = (short) (baseStats[3] + growth[3] * (rank - 1));
        // critChance, dashDistance and rangeLimit restart at 5, 10 and 55 on each call before
        // equipment adds to them.
        critChance = 5;
        dashDistance = 10;
        rangeLimit = 55;
        // A kind below 5 indexes baseMaxMana for the starting maxMana.
        if (kind < 5) {
            maxMana = baseMaxMana[kind];
        }

        // Each filled slot adds its equipment values: column 0 to damage, 1 to power, 2 to
        // dashDistance, 7 to speedBonus, 8 to gold, 9 to projectileDamage, 10 to maxHealth, 11 to
        // maxMana, 12 to rangeLimit and 13 to critChance. A slot whose column 0 is 0 adds nothing.
        for (int slot = 0; slot < equipment.length; slot++) {
            damage += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[0];
            dashDistance += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[2];
            power += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[1];
            maxHealth += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[10];
            maxMana += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[11];
            gold += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[8];
            critChance += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[13];
            rangeLimit += equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[12];
            // Columns 7 and 9 are cast to byte and then multiplied by 10, so an equipment value of
            // 3 adds 30.
            speedBonus += (byte) (equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[7]) * 10;
            projectileDamage += (byte) (equipment[slot][0] == 0 ? 0 : GameCanvas2.equipments[equipment[slot][2]].values[9]) * 10;
        }

        // Flat statBonuses follow: index 0 to power, 1 to speedBonus, 2 to damage, 3 to maxHealth,
        // 4 to maxMana, 15 to projectileDamage and 16 into regenBoost. itemBonuses 0 to 4 then add
        // to projectileDamage, dashDistance, maxHealth, power and damage.
        damage += statBonuses[2];
        power += statBonuses[0];
        maxMana += statBonuses[4];
        maxHealth += statBonuses[3];
        regenBoost = (byte) statBonuses[16];
        speedBonus += (byte) statBonuses[1];
        // attackCostRate and skillCostRate fall from 100 by the listed bonuses; bonus 14 lowers both.
        attackCostRate = 100 - (statBonuses[12] + statBonuses[14]);
        skillCostRate = 100 - (statBonuses[13] + statBonuses[14]);
        // statBonuses[1] scales moveSpeed as a percent: 4 with a bonus of 50 gives 4 * 150 / 100 =
        // 6.
        moveSpeed = (byte) (moveSpeed * (100 + statBonuses[1]) / 100);
        projectileDamage += statBonuses[15];
        projectileDamage += itemBonuses[0];
        dashDistance += itemBonuses[1];
        maxHealth += itemBonuses[2];
        power += itemBonuses[3];
        damage += itemBonuses[4];
        // When screenMode is not -1, health carries over from the stored hero, capped at the new
        // maxHealth. setLevel's resetPending instead refills health and writes it back to the
        // hero. With screenMode -1 and no reset, health is left to the caller.
        if (GameCanvas.screenMode != -1 && !resetPending) {
            health = GameCanvas2.heroes[kind].health;
            health = Math.min(health, maxHealth);
        } else if (resetPending) {
            resetPending = false;
            health = maxHealth;
            GameCanvas2.heroes[kind].health = health;
        }

        // recoil is kept at zero or below and speed at most speedCap; nextLevelExp follows the new
        // rank.
        recoil = Math.min(recoil, 0);
        speed = (byte) Math.min(speed, speedCap);
        nextLevelExp = GameCanvas2.levelCost(rank);
        // Each division truncates in turn. With projectileDamage 100 and no bonus the four values
        // are 120, 150, 290 and 350; a statBonuses[5] of 20 raises slot 0 to 120 * 120 / 100 =
        // 144.
        hitDamages[0] = projectileDamage * 12 / 10 * (100 + statBonuses[5]) / 100;
        hitDamages[1] = projectileDamage * 15 / 10 * (100 + statBonuses[6]) / 100;
        hitDamages[2] = projectileDamage * 29 / 10 * (100 + statBonuses[7]) / 100;
        hitDamages[3] = projectileDamage * 35 / 10 * (100 + statBonuses[8]) / 100;
    }

    private byte getTableValue(byte actionId, byte column) {
        // Reads one column of the current frame in animationTable: 0 sprite frame, 1 flip, 2
        // duration in ticks, 3 and 4 horizontal offsets for the two facings, 5 vertical offset.
        // Kind 30 reads table 10 and kind 32 table 6.
        byte tableKind = kind;
        if (kind == 30) {
            tableKind = 10;
        }

        if (kind == 32) {
            tableKind = 6;
        }

        // A kind without a table yields 0 for every column, and an action without a row falls back
        // to the first frame of action 0 whatever frame holds; otherwise frame must lie inside the
        // action's row.
        return GameTables.animationTable[tableKind] == null ? 0 : (GameTables.animationTable[tableKind][actionId] == null ? GameTables.animationTable[tableKind][0][0][column] : GameTables.animationTable[tableKind][actionId][frame][column]);
    }

    private void updateFrameFlags(byte actionId, boolean facingRight) {
        // frameId, flip and the offsets are refreshed on every call, so a facing change shows on
        // the very next update.
        frameId = getTableValue(actionId, (byte) 0);
        flip = (byte) (facingRight ? getTableValue(actionId, (byte) 1) ^ 1 : getTableValue(actionId, (byte) 1));
        // Kinds 0 to 4 take column 4 when facing left and column 3 when facing right; kinds above
        // 4 use the opposite columns.
        offsetX = (byte) -getTableValue(actionId, !facingRight ? (byte) 4 : (byte) 3);
        if (kind > 4) {
            offsetX = (byte) -getTableValue(actionId, facingRight ? (byte) 4 : (byte) 3);
        }

        offsetY = (byte) -getTableValue(actionId, (byte) 5);
        // The duration loads only after the previous one ran out, so calling this on every tick
        // keeps the frame's countdown running instead of restarting it.
        if (frameTimer <= 0) {
            frameTimer = getTableValue(actionId, (byte) 2);
        }
    }

    private void drawProjectile(int step, int depth) {
        // step selects a projectileOverlay row: column 0 is the x offset facing right, column 1
        // the x offset subtracted facing left, 2 the height above drawY, 3 the frame and 4 a depth
        // adjustment. The overlay uses image 44 with effect table 29.
        GameAssets.drawFrameBytes((short) 44, GameTables.effectFrames[29], GameTables.effectClips[29], drawX + offsetX + (facing == 3 ? -GameTables.projectileOverlay[step][1] : GameTables.projectileOverlay[step][0]), drawY + offsetY - GameTables.projectileOverlay[step][2], GameTables.projectileOverlay[step][3], facing == 3, depth + GameTables.projectileOverlay[step][4]);
    }

    private void drawSkillFrame(byte row, int depth) {
        // Extra overlay for kinds 0, 2 and 4, read from their overlay tables with the same column
        // layout as drawProjectile. An entry whose column 0 is -100 draws nothing on that frame,
        // and other kinds draw nothing.
        switch (kind) {
            case 0: {
                int imageId;
                // weaponLevel 0 and 1 pick images 269 and 354; any other level uses 355.
                switch (weaponLevel) {
                    case 0:
                        imageId = 269;
                        break;
                    case 1:
                        imageId = 354;
                        break;
                    default:
                        imageId = 355;
                        break;
                }

                // Kind 0 reads entry frame - 1, so frame 0 never gets an overlay.
                if (frame - 1 >= 0 && GameTables.xyDgOverlay[row][frame - 1][0] != -100) {
                    GameAssets.drawFrameBytes((short) imageId, GameTables.xyDgFrames, GameTables.xyDgClips, drawX + offsetX + (facing == 3 ? -GameTables.xyDgOverlay[row][frame - 1][1] : GameTables.xyDgOverlay[row][frame - 1][0]), drawY + offsetY - GameTables.xyDgOverlay[row][frame - 1][2], GameTables.xyDgOverlay[row][frame - 1][3], facing == 3, depth + GameTables.xyDgOverlay[row][frame - 1][4]);
                    return;
                }
                break;
            }
            case 2: {
                // During action 11, frames 5 and up fold back onto entries 0 to 4, replaying the
                // five steps: frame 7 uses entry 2.
                byte step = (byte) (action == 11 ? frame > 4 ? frame - 5 : frame : frame);
                if (GameTables.lqDgOverlay[row][step][0] != -100) {
                    GameAssets.drawFrameBytes((short) 125, GameTables.lqDgFrames, GameTables.lqDgClips, drawX + offsetX + (facing == 3 ? -GameTables.lqDgOverlay[row][step][1] : GameTables.lqDgOverlay[row][step][0]), drawY + offsetY - GameTables.lqDgOverlay[row][step][2], GameTables.lqDgOverlay[row][step][3], facing == 3, depth + GameTables.lqDgOverlay[row][step][4]);
                    return;
                }
                break;
            }
            case 4:
                if (GameTables.wyDgOverlay[row][frame][0] != -100) {
                    GameAssets.drawFrameBytes((short) 264, GameTables.wyDgFrames, GameTables.wyDgClips, drawX + offsetX + (facing == 3 ? -GameTables.wyDgOverlay[row][frame][1] : GameTables.wyDgOverlay[row][frame][0]), drawY + offsetY - GameTables.wyDgOverlay[row][frame][2], GameTables.wyDgOverlay[row][frame][3], facing == 3, depth + GameTables.wyDgOverlay[row][frame][4]);
                    // An entry longer than five values carries a second overlay in columns 5 to 9.
                    if (GameTables.wyDgOverlay[row][frame].length > 5) {
                        GameAssets.drawFrameBytes((short) 264, GameTables.wyDgFrames, GameTables.wyDgClips, drawX + offsetX + (facing == 3 ? -GameTables.wyDgOverlay[row][frame][6] : GameTables.wyDgOverlay[row][frame][5]), drawY + offsetY - GameTables.wyDgOverlay[row][frame][7], GameTables.wyDgOverlay[row][frame][8], facing == 3, depth + GameTables.wyDgOverlay[row][frame][9]);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void draw() {
        // Action 29 hides the fighter entirely.
        if (action == 29) {
            return;
        }

        byte shadowWidth = 0;
        // Kind 26 keeps shadowWidth 0; other kinds take the current frame's width from
        // frameWidths.
        if (kind != 26) {
            shadowWidth = GameTables.frameWidths[kind][frameId][0];
        }

        // While shieldActive is set, only fighters sharing the targeted hero's kind, and kind 24,
        // are drawn.
        if (shieldActive && kind != BattleScene.fighters[BattleScene.enemies[0].targetFighter].kind && kind != 24) {
            return;
        }

        // The ground shadow is skipped in actions 4 and 21, for kind 26, for kind 0 in action 11,
        // and for kind 4 in action 10 from frame 6. It is drawn at groundY rather than posY, so it
        // stays on the floor while the body is lifted.
        if (action != 21 && (kind == 0 && action != 11 || kind != 0 && kind != 26) && action != 4
                && (kind == 4 && (action != 10 || frame < 6 && action == 10) || kind != 4)) {
            GameCanvas2.drawShadow(drawX + offsetX + shadowWidth / 2, BattleScene.groundY, shadowWidth, 8, 9005959, 30);
        }

        // Kind 4's action 8 deals its damage from draw rather than from update.
        if (kind == 4 && action == 8) {
            if (frame == 5 || frame == 8) {
                GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY, StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 16711680, 9000);
                // This test holds when frameTimer is one below the frame's duration, which is on
                // draws after the frame's first update tick, so an effect placed behind it fires
                // once per pass of the frame; the pattern recurs across the draw helpers. Here
                // frames 5 and 8 flash the view and strike enemies[0] for damage.
                if (frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.enemies[0].takeDamage(damage, 0, false, BattleScene.enemies[0].posX > posX);
                }
            }

            // During frame 5 every draw adds effect 51 and hits each living enemy overlapping a
            // 140 by 18 strip in front, left of drawX when facing 3, for hitDamages[0]; the number
            // of hits follows the number of draws on that frame, and an enemy left at zero health
            // switches to action 4.
            if (frame == 5) {
                EffectRenderer.addEffect((facing == 3 ? -100 : 100) + drawX, posY, 51, facing == 3 ? 0 : 1, 1000);
                for (int index = 0; index < BattleScene.enemies.length; index++) {
                    if (BattleScene.enemies[index].health > 0 && GameAssets.rectsOverlap(drawX + (facing == 3 ? -140 : 0), drawY, 140, 18,
                            BattleScene.enemies[index].drawX + BattleScene.enemies[index].offsetX, BattleScene.enemies[index].drawY + BattleScene.enemies[index].offsetY, BattleScene.enemies[index].hitboxWidth, BattleScene.enemies[index].hitboxHeight)) {
                        BattleScene.enemies[index].takeDamage(hitDamages[0], 0, false, false);
                        if (BattleScene.enemies[index].health <= 0) {
                            BattleScene.enemies[index].setAction((byte) 4);
                        }
                    }
                }
            }
        }

        // The body is drawn when spriteId is valid, except for enemies in action 4 other than
        // kinds 12, 18, 25, 26 and 31, and for kind 4 in action 10 from frame 10 or in action 8 on
        // frames 2 to 14.
        if (spriteId != -1 && (mode != 1 || action != 4 || kind == 25 || kind == 26 || kind == 18 || kind == 31 || kind == 12)
                && (kind != 4 || (action != 10 || frame < 10) && (action != 8 || frame <= 1 || frame > 14))) {
            // The status overlays below, and the timers they count down, run only while health is
            // above zero.
            if (health > 0) {
                // strength buff overlay
                if (buffTimer > 0) {
                    GameAssets.addImageEntry(320, posX - 10, drawY + offsetY - 50, 36, (byte) 0, 1000);
                    GameAssets.addImageEntry(321, posX - 10 + 12, drawY + offsetY - 50, 36, (byte) 0, 1000);
                    GameCanvas2.drawPowerAura(posX, posY, 100);
                    // buffTimer counts draw calls, not update ticks. The buff only runs down while
                    // this fighter is drawn with health left. At zero, the saved damage and power
                    // are restored and forceCritical is cleared.
                    buffTimer--;
                    if (buffTimer == 0) {
                        buffTimer = 0;
                        damage = savedDamage;
                        power = savedPower;
                        forceCritical = false;
                    }
                }

                // itemEffectTimer counts from 12 down to 1 and the overlay index is 12 -
                // itemEffectTimer, so itemEffectTimer must not exceed 12.
                if (itemEffectTimer > 0) {
                    byte[] itemFrames = {2, 2, 4, 4, 6, 6, 8, 8, 9, 9, 10, 10};
                    GameAssets.drawFrameBytes((short) 31, GameTables.effectFrames[17], GameTables.effectClips[17], posX - 25 - BattleScene.stunOffsets[12 - itemEffectTimer][0], posY + 5, itemFrames[12 - itemEffectTimer], false, 9999);
                    itemEffectTimer--;
                }

                // While stunTimer runs, BattleScene state is forced to 1 unless it is 5 or 6, and
                // the timer only counts down outside those two states. effectStep plays the
                // 12-step overlay once; drawStunSkill resets it to 0.
                if (stunTimer > 0) {
                    if (BattleScene.state != 5 && BattleScene.state != 6) {
                        BattleScene.state = 1;
                    }

                    byte[] stunFrames = {5, 5, 5, 5, 7, 7, 8, 8, 9, 9, 10, 10};
                    if (effectStep < stunFrames.length) {
                        // Only columns 0 and 3 of each offset row are read, as the x shift and y
                        // shift of each step.
                        int[][] offsets = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {6, 4, -3, -1},
                                {6, 4, -3, -1}, {14, 11, -47, 20}, {14, 11, -47, 20}, {13, 11, -70, 30},
                                {13, 11, -70, 30}, {14, 10, -92, 47}, {14, 10, -92, 47}};
                        GameAssets.drawFrameBytes((short) 352, GameTables.effectFrames[63], GameTables.effectClips[63], posX - 25 + 11 - offsets[effectStep][0],
                                posY + 5 - 55 + offsets[effectStep][3], stunFrames[effectStep], false, 9999);
                        effectStep++;
                    }

                    GameAssets.addImageEntry(322, posX, drawY + offsetY - 50, 36, (byte) 0, 1000);
                    if (BattleScene.state != 5 && BattleScene.state != 6) {
                        stunTimer--;
                    }
                }
            }

            // Depth starts at posY + 30. Heroes add 100 plus 10 for each place from queuePos to
            // the end of the party, and the controlled hero 170 more: posY 200, a party of 3 and
            // queuePos 1 give 230 + 100 + 20 = 350, or 520 if controlled. Enemies add 50 plus the
            // same per-place term.
            int baseDepth = posY + 30;
            int depth;
            if (mode == 0) {
                depth = baseDepth + (100 + (GameCanvas2.party.length - queuePos) * 10);
                if (GameCanvas2.playerIndex == queuePos) {
                    depth += 170;
                }
            } else {
                depth = baseDepth + (50 + (GameCanvas2.party.length - queuePos) * 10);
            }

            if (lifted) {
                depth -= 5;
            }

            if (action == 22) {
                // The action 22 marker swaps its 20-pixel source region every two ticks, since
                // tick % 4 / 2 gives 0, 0, 1, 1.
                GameAssets.addImageRegionEntry(51, drawX + offsetX + 5, drawY + offsetY - hitboxHeight, 20 * (GameCanvas.tick % 4 / 2), 0, 20, 10, 36, (byte) 0, depth + 10);
            }

            if (mode == 0) {
                if (levelUpTimer > 0 && levelUpTimer % 5 == 0) {
                    EffectRenderer.addEffect(drawX, drawY - hitboxHeight + 10, 92, 0, 1000);
                    levelUpTimer--;
                }

                // The body is mirrored when facing left or when flip is 0, and drawn unmirrored
                // only when facing right with flip set.
                boolean mirrored = !(facing != 3 && flip != 0);
                byte tableKind = kind;
                if (kind == 30) {
                    tableKind = 10;
                }

                // tableKind 24 is drawn 20 pixels higher in this branch.
                GameAssets.drawFrameBytes(spriteId, GameTables.fighterFrames[tableKind], GameTables.fighterClips[tableKind], drawX + offsetX, drawY + offsetY + (tableKind == 24 ? -20 : 0), frameId, mirrored, depth);
                // Kinds 0 and 4 add drawSkillFrame overlays, passing the overlay row that matches
                // the action.
                switch (kind) {
                    case 0:
                        if (action == 13) {
                            drawSkillFrame((byte) 0, depth);
                        }
                        if (action == 15) {
                            drawSkillFrame((byte) 1, depth);
                        }
                        if (action == 8) {
                            drawSkillFrame((byte) 2, depth);
                        }
                        if (action == 9) {
                            drawSkillFrame((byte) 3, depth);
                        }
                        break;
                    case 4:
                        if (action == 13) {
                            drawSkillFrame((byte) 0, depth);
                        }
                        if (action == 15) {
                            drawSkillFrame((byte) 1, depth);
                        }
                        break;
                    default:
                        break;
                }

                // weapon layer for the playable characters
                if (kind == 0 && frameId <= 37 || kind != 0) {
                    // The body frameId also indexes the weaponOffsets row, so the weapon's
                    // placement follows the body frame.
                    byte frameIndex = frameId;
                    boolean facingLeft = facing == 3;
                    if (kind == 0) {
                        // weaponRow 1 selects the second projectileFrames row for the nine action 9
                        // projectiles; only kind 0 reads projectileFrames.
                        weaponImage = 272;
                        weaponRow = 1;
                        globalTicks = 0;
                        // Kind 0's action 15 adds effect 5 on frame 2 and effect 99 on frame 5,
                        // each just behind the body at depth - 1.
                        if (action == 15) {
                            if (frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? 7 : 1), drawY + 4, 5, facing != 3 ? 0 : 1, depth - 1);
                            }
                            if (frame == 5 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? 13 : -4), drawY + 4, 99, facing != 3 ? 0 : 1, depth - 1);
                            }
                        }

                        // Action 8 launches effect 1 forward with hitDamages[0] on frame 5 and
                        // asks for a six-frame screen shake.
                        if (action == 8 && frame == 5 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                            BattleScene.addEffect(BattleScene.effects, 1, drawX + (facing == 3 ? -35 : 31), drawY, facing == 3 ? -15 : 15, 0, hitDamages[0], hitDamages[0]);
                            GameCanvas2.shakeFrames = 6;
                        }

                        if (action == 9) {
                            if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? 15 : -15), drawY - 50, 7, facing != 3 ? 0 : 1, depth - 1);
                            }
                            if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                // Frame 3 fans out nine projectiles, each carrying half of
                                // hitDamages[1], so 150 gives 75 apiece. The x offsets and x
                                // velocities flip sign with facing while the y velocities keep
                                // theirs, spreading the shots above and below the fighter.
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -16 : 12), drawY - 48, 0, -20, projectileFrames[weaponRow][0], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -16 : 12), drawY + 6, 0, 20, projectileFrames[weaponRow][1], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -34 : 28), drawY - 45, facing == 3 ? -10 : 10, -21, projectileFrames[weaponRow][2], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -34 : 28), drawY + 29, facing == 3 ? -10 : 10, 21, projectileFrames[weaponRow][3], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -51 : 41), drawY - 38, facing == 3 ? -17 : 17, -15, projectileFrames[weaponRow][4], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -51 : 41), drawY + 18, facing == 3 ? -17 : 17, 15, projectileFrames[weaponRow][5], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -66 : 52), drawY - 29, facing == 3 ? -18 : 18, -6, projectileFrames[weaponRow][6], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -66 : 52), drawY + 5, facing == 3 ? -18 : 18, 6, projectileFrames[weaponRow][7], hitDamages[1] / 2);
                                BattleScene.addEffect(BattleScene.effects, 2, drawX + (facing == 3 ? -71 : 55), drawY - 13, facing == 3 ? -20 : 20, 0, projectileFrames[weaponRow][8], hitDamages[1] / 2);
                            }
                        }

                        if (action == 10) {
                            if (frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? -6 : 8), drawY + 4, 5, facing != 3 ? 0 : 1, depth - 1);
                            }
                            if (frame == 6 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? 2 : 6), drawY + 6 - 100 + 33, 11, facing != 3 ? 0 : 1, depth - 1);
                            }
                            if (frame == 16 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? 0 : -4), drawY + 4, 99, facing != 3 ? 0 : 1, depth - 1);
                            }
                            if (frame == 16 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? 25 : -24), drawY + 5, 6, facing != 3 ? 0 : 1, depth + 2);
                            }
                        }

                        if (action == 11) {
                            // Frame 0 adds effect 12 on its first tick and effect 10 on its last,
                            // when frameTimer is 1; the latter is placed from posX and posY.
                            if (frame == 0 && frameTimer == 1) {
                                EffectRenderer.addEffect(posX - 22, posY, 10, 0, depth - 3);
                            }
                            if (frame == 0 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX - 5, drawY + 5, 12, 0, depth + 2);
                            }
                        }

                        if (action == 4 && frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                            EffectRenderer.addEffect(drawX + (facing != 3 ? 38 : -40), drawY + 4, 4, facing != 3 ? 0 : 1, depth + 31);
                        }
                    }

                    if (kind == 1) {
                        switch (weaponLevel) {
                            case 0:
                                weaponImage = 273;
                                break;
                            case 1:
                                weaponImage = 274;
                                break;
                            default:
                                weaponImage = 275;
                                break;
                        }

                        // Kind 1 uses weaponRow 2 at every weaponLevel; only the image changes
                        // with level.
                        weaponRow = 2;
                        switch (action) {
                            case 8:
                                // Action 8 draws an effect frame and launches effect 43 forward
                                // and upward with hitDamages[1] on frame 3; targetIndex is
                                // refreshed with findNearestEnemy at the same moment.
                                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameAssets.drawFrameBytes((short) 38, GameTables.effectFrames[23], GameTables.effectClips[23], drawX + (facing == 1 ? 0 : -34), drawY - 10, 9, facing != 1, depth + 1);
                                    targetIndex = findNearestEnemy();
                                    BattleScene.addEffect(BattleScene.effects, 43, drawX + (facing == 1 ? 0 : -25), drawY - 15, facing == 3 ? -20 : 20, -25, hitDamages[1], 0);
                                }
                                break;
                            case 9:
                                // Frames 4 to 16 each launch one effect 10 on their first tick
                                // with a quarter of hitDamages[1]. After frame 4 the start point
                                // is jittered: the parity of one random draw picks the direction
                                // and separate draws pick the distance in x and y.
                                if (frame >= 4 && frame <= 16 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    BattleScene.addEffect(BattleScene.effects, 10,
                                            drawX + (facing == 3
                                            ? -39 + (frame == 4 ? 0 : GameAssets.randomInt(10, 20) % 2 == 0 ? -GameAssets.randomInt(10, 20) : GameAssets.randomInt(0, 10))
                                            : 10 + (frame == 4 ? 0 : GameAssets.randomInt(10, 20) % 2 == 0 ? GameAssets.randomInt(10, 20) : -GameAssets.randomInt(0, 10))),
                                            drawY + offsetY + 19 + (frame == 4 ? 0 : GameAssets.randomInt(0, 10)),
                                            facing == 3 ? -15 : 15, 15, 0, hitDamages[1] / 4);
                                    if (frame == 4) {
                                        EffectRenderer.addEffect(drawX + (facing == 3 ? -17 : 14), drawY + offsetY, 21, facing == 3 ? 1 : 0, 1000);
                                    }
                                }
                                break;
                            case 10:
                                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    EffectRenderer.addEffect(drawX + (facing == 1 ? 22 : -18), drawY + 14 - 45 + 17, 24, facing == 1 ? 0 : 1, 1000);
                                }
                                // Frames 4 to 7 alternate two clips by tick parity, and frames 8
                                // to 10 hold the first clip at a higher depth.
                                if (frame >= 4 && frame <= 7) {
                                    GameAssets.addImageEntryFromBytes(39, posX + (facing == 1 ? 12 : -32), drawY + offsetY + 5 - 13, GameTables.effectClips[50][GameCanvas.tick % 2 == 0 ? 0 : 1], 36, (byte) 1, 1000);
                                }
                                if (frame >= 8 && frame <= 10) {
                                    GameAssets.addImageEntryFromBytes(39, posX + (facing == 1 ? 12 : -32), drawY + offsetY + 5 - 13, GameTables.effectClips[50][0], 36, (byte) 1, 9000);
                                }
                                // Frame 8 also launches effect 45 with hitDamages[2], while frames
                                // 8 to 11 add one image each on their first tick.
                                if (frame == 8 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameAssets.addImageEntryFromBytes(39, drawX + offsetX + (facing == 1 ? 30 : -5), drawY + offsetY + 5, GameTables.effectClips[50][2], 36, facing == 1 ? (byte) 0 : (byte) 1, 1000);
                                    BattleScene.addEffect(BattleScene.effects, 45, drawX + (facing == 1 ? 0 : -25), drawY - 15, facing == 3 ? -1 : 1, 0, 0, hitDamages[2]);
                                }
                                if (frame == 9 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameAssets.addImageEntryFromBytes(39, drawX + offsetX + (facing == 1 ? 26 : -8), drawY + offsetY + 15, GameTables.effectClips[50][5], 36, facing == 1 ? (byte) 0 : (byte) 1, 1000);
                                }
                                if (frame == 10 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameAssets.addImageEntryFromBytes(39, drawX + offsetX + (facing == 1 ? 30 : -8), drawY + offsetY + 15, GameTables.effectClips[50][6], 36, facing == 1 ? (byte) 0 : (byte) 1, 1000);
                                }
                                if (frame == 11 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameAssets.addImageEntryFromBytes(39, drawX + offsetX + (facing == 1 ? 20 : -16), drawY + offsetY + 13, GameTables.effectClips[50][7], 36, facing == 1 ? (byte) 0 : (byte) 1, 1000);
                                }
                                break;
                            case 11:
                                if (frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    EffectRenderer.addEffect(drawX + (facing == 1 ? -1 : 1), drawY + 1, 27, facing == 1 ? 0 : 1, depth - 1);
                                    // Full-screen flashes and bars in these helpers are added only
                                    // while BattleScene.state is 1 with stateChanged set and busy
                                    // clear.
                                    if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                                        GameAssets.addRectEntry((byte) 1, drawX + offsetX + 15, drawY + offsetY - 23, 2, 230, true, 36, 16777173, 1000);
                                    }
                                }
                                if (frame == 4 && frameTimer == 1) {
                                    // Division comes first: hitDamages[3] of 350 gives 350 / 25 *
                                    // 23 = 14 * 23 = 322.
                                    BattleScene.addEffect(BattleScene.effects, 16, drawX + offsetX + (facing == 3 ? -39 : 7), drawY + offsetY + 5, facing == 3 ? -40 : 40, -40, 0, hitDamages[3] / 25 * 23);
                                }
                                // Frame 6 flashes at set ticks into its duration: one color at
                                // ticks 15 and 16, 27 and 28, 39 and 40, and another at ticks 13
                                // and 14, 31 and 32. All of them need a frame longer than 40
                                // ticks.
                                if (frame == 6 && (frameTimer == getTableValue(action, (byte) 2) - 15
                                        || frameTimer == getTableValue(action, (byte) 2) - 16
                                        || frameTimer == getTableValue(action, (byte) 2) - 27
                                        || frameTimer == getTableValue(action, (byte) 2) - 28
                                        || frameTimer == getTableValue(action, (byte) 2) - 39
                                        || frameTimer == getTableValue(action, (byte) 2) - 40) && BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16777215, 5000);
                                }
                                if (frame == 6 && (frameTimer == getTableValue(action, (byte) 2) - 14
                                        || frameTimer == getTableValue(action, (byte) 2) - 13
                                        || frameTimer == getTableValue(action, (byte) 2) - 31
                                        || frameTimer == getTableValue(action, (byte) 2) - 32) && BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16711680, 5000);
                                }
                                break;
                            case 13:
                                // Actions 13 and 15 launch effects 11 and 12 with plain damage
                                // rather than hitDamages.
                                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameAssets.drawFrameBytes((short) 38, GameTables.effectFrames[23], GameTables.effectClips[23], drawX + (facing == 1 ? 10 : -35), drawY + 5, 4, facing == 1, depth + 1);
                                    BattleScene.addEffect(BattleScene.effects, 11, drawX + (facing == 1 ? 10 : -25), drawY - 9, facing == 3 ? -15 : 15, 0, 0, damage);
                                }
                                break;
                            case 15:
                                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameAssets.drawFrameBytes((short) 38, GameTables.effectFrames[23], GameTables.effectClips[23], drawX + (facing == 1 ? 0 : -34), drawY - 10, 9, facing != 1, depth + 1);
                                    BattleScene.addEffect(BattleScene.effects, 12, drawX + (facing == 1 ? 0 : -25), drawY - 15, facing == 3 ? -5 : 5, -5, damage, damage);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (kind == 2) {
                        switch (weaponLevel) {
                            case 0:
                                weaponImage = 126;
                                break;
                            case 1:
                                weaponImage = 127;
                                break;
                            default:
                                weaponImage = 128;
                                break;
                        }

                        // Kind 2 uses weaponRow 6 at every weaponLevel.
                        weaponRow = 6;
                        // Action 8 launches effect 42 on frame 2 with both projectileDamage and
                        // hitDamages[0].
                        if (action == 8 && frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                            BattleScene.addEffect(BattleScene.effects, 42, drawX, drawY, facing == 1 ? 1 : -1, 0, projectileDamage, hitDamages[0]);
                        }

                        if (action == 10) {
                            if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                                // Frames 4, 17, 22 and 30 flash one color and frames 5, 16 and 27
                                // another, just behind the body.
                                if (frame == 4 || frame == 17 || frame == 22 || frame == 30) {
                                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16777215, depth - 9);
                                }
                                if (frame == 5 || frame == 16 || frame == 27) {
                                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 240, 320, true, 20, 16728576, depth - 9);
                                }
                            }

                            if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing == 1 ? -25 : 25), drawY + 14 - 45, 24, facing == 1 ? 0 : 1, 1000);
                            }
                            if (frame == 6 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing == 1 ? 1 : -1), drawY + 22 - 45 - 9 + 14, 30, facing == 1 ? 0 : 1, 1000);
                            }
                            if (frame == 6 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing == 1 ? 2 : -2), drawY + 3, 29, facing == 1 ? 0 : 1, depth - 1);
                            }
                            if (frame == 15 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing == 1 ? 7 : 0), drawY - 14, 94, facing == 1 ? 0 : 1, depth - 1);
                            }
                            if (frame == 18 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing == 1 ? 34 : -31), drawY, 93, facing == 1 ? 0 : 1, 1000);
                            }
                            if (frame == 23 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                // Frame 23 launches two effects side by side, each with half of
                                // hitDamages[2], so 290 gives 145 each.
                                BattleScene.addEffect(BattleScene.effects, 14, drawX + (facing == 1 ? 16 : -107), drawY + 3, facing != 1 ? -3 : 3, 0, 0, hitDamages[2] / 2);
                                BattleScene.addEffect(BattleScene.effects, 15, drawX + (facing == 1 ? 66 : -147), drawY + 3, facing != 1 ? -3 : 3, 0, 0, hitDamages[2] / 2);
                            }
                        }

                        if (action == 11) {
                            if (frame <= 9) {
                                // Frames 0 to 9 draw the projectile and overlay with frames 5 to 9
                                // folded back to steps 0 to 4, at depth posY + 30 rather than the
                                // computed depth.
                                drawProjectile(frame > 4 ? frame - 5 : frame, posY + 30);
                                drawSkillFrame((byte) 2, posY + 30);
                            }
                            if (frame == 10 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                EffectRenderer.addEffect(drawX + (facing != 3 ? 25 : -24), drawY + 5, 6, facing != 3 ? 0 : 1, depth + 2);
                            }
                        }
                    }

                    if (kind == 4) {
                        switch (weaponLevel) {
                            case 0:
                                weaponImage = 265;
                                break;
                            case 1:
                                weaponImage = 266;
                                break;
                            default:
                                weaponImage = 267;
                                break;
                        }

                        // weaponRow is weaponLevel + 7, selecting kind 4's rows in weaponOffsets
                        // for its weapon layer.
                        weaponRow = (byte) (weaponLevel + 7);
                        // Kind 4's skills spawn their effects at drawX + offsetX on fixed frames;
                        // action 9 carries projectileDamage and hitDamages[1], and action 11 adds
                        // effect 50 on every draw.
                        switch (action) {
                            case 8:
                                if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    BattleScene.addEffect(BattleScene.effects, 46, drawX + offsetX, drawY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                                }
                                break;
                            case 9:
                                if (frame == 0 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    BattleScene.addEffect(BattleScene.effects, 64, drawX + offsetX, drawY + offsetY, facing == 1 ? 20 : -20, 0, projectileDamage, hitDamages[1]);
                                }
                                break;
                            case 10:
                                if (frame == 6 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    BattleScene.addEffect(BattleScene.effects, 21, drawX + offsetX, drawY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                                }
                                if (frame == 8 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    BattleScene.addEffect(BattleScene.effects, 22, drawX + offsetX, drawY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                                }
                                if (frame == 8 && frameTimer == getTableValue(action, (byte) 2) - 3) {
                                    BattleScene.addEffect(BattleScene.effects, 23, drawX + offsetX + (facing == 1 ? 66 : -61), drawY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                                }
                                break;
                            case 11:
                                EffectRenderer.addEffect(drawX, drawY + 5, 50, facing == 1 ? 0 : 1, 1000);
                                break;
                            default:
                                break;
                        }
                    }

                    if (kind == 3) {
                        drawAttackEffects(depth);
                    }

                    // For kinds 2, 3 and 4, -2 in column 3 means no weapon image on that frame.
                    // Kind 3 marks single images with -1 and draws them from weaponClips[0].
                    if (kind != 3 && kind != 2 && kind != 4 || (kind == 3 || kind == 2 || kind == 4) && GameTables.weaponOffsets[weaponRow][frameIndex][3] != -2) {
                        if (kind == 3 && GameTables.weaponOffsets[weaponRow][frameIndex][3] == -1) {
                            GameAssets.addImageEntryFromBytes(weaponImage, drawX + offsetX + (facing == 3 ? -GameTables.weaponOffsets[weaponRow][frameIndex][1] : GameTables.weaponOffsets[weaponRow][frameIndex][0]),
                                    drawY + offsetY - GameTables.weaponOffsets[weaponRow][frameIndex][2], weaponClips[0], 36, (byte) 0, depth);
                        } else {
                            // Kind 2's weapon is hidden on frames 2 to 8 of action 8.
                            if (kind == 2 && ((frame < 2 || frame > 8) && action == 8 || action != 8) || kind != 2) {
                                GameAssets.drawFrameBytes(weaponImage, weaponFrames, weaponClips, drawX + offsetX + (facing == 3 ? -GameTables.weaponOffsets[weaponRow][frameIndex][1] : GameTables.weaponOffsets[weaponRow][frameIndex][0]),
                                        drawY + offsetY - GameTables.weaponOffsets[weaponRow][frameIndex][2], GameTables.weaponOffsets[weaponRow][frameIndex][3], facingLeft, depth + GameTables.weaponOffsets[weaponRow][frameIndex][4]);
                            }
                            // Kind 4 draws a second weapon image from columns 5 to 9 unless column
                            // 5 is -2.
                            if (kind == 4 && GameTables.weaponOffsets[weaponRow][frameIndex][5] != -2) {
                                GameAssets.drawFrameBytes(weaponImage, weaponFrames, weaponClips, drawX + offsetX + (facing == 3 ? -GameTables.weaponOffsets[weaponRow][frameIndex][6] : GameTables.weaponOffsets[weaponRow][frameIndex][5]),
                                        drawY + offsetY - GameTables.weaponOffsets[weaponRow][frameIndex][7], GameTables.weaponOffsets[weaponRow][frameIndex][8], facingLeft, depth + GameTables.weaponOffsets[weaponRow][frameIndex][9]);
                            }
                        }
                    }
                }

                if (kind == 0) {
                    drawTrailEffects(depth);
                }
                // Heroes return here, so the enemy branch below never runs for mode 0.
                return;
            }

            if (mode == 1) {
                // Kind 26 draws its own body from eft26Frames inside drawBossSkills and gets no
                // shadow.
                if (kind == 26) {
                    drawBossSkills(depth);
                    return;
                }

                // Each enemy kind's helper queues its effects before the body is drawn; kinds
                // without a case draw only the body.
                switch (kind) {
                    case 13:
                        drawCharge();
                        break;
                    case 14:
                        switch (action) {
                            case 13:
                                if (frame == 0 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    BattleScene.addEffect(BattleScene.enemyEffects, 56, drawX + offsetX + (facing == 1 ? 60 : -50), drawY + offsetY + 20, facing == 1 ? 5 : -5, 0, damage, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        drawMagic();
                        break;
                    case 17:
                        drawHitEffects();
                        break;
                    case 20:
                        drawAura();
                        break;
                    case 21:
                        drawBlast();
                        break;
                    case 22:
                        drawScreenFlash();
                        break;
                    case 24:
                        drawSpecialSkill();
                        break;
                    case 25:
                        drawHeavyEffects();
                        break;
                    case 27:
                        drawStartSpark();
                        break;
                    case 29:
                        drawSkillSprites();
                        break;
                    case 30:
                        drawStunSkill();
                        break;
                    case 31:
                        drawFlashSpark();
                        break;
                    default:
                        break;
                }

                byte tableKind = kind;
                if (kind == 30) {
                    tableKind = 10;
                }

                if (kind == 32) {
                    tableKind = 6;
                }

                // Enemy bodies mirror when facing is not 3, the reverse of heroes, in line with
                // updateFrameFlags using the opposite offset columns for kinds above 4. Table 6 is
                // drawn 5 pixels lower and table 17 50 pixels higher.
                GameAssets.drawFrameBytes(spriteId, GameTables.fighterFrames[tableKind], GameTables.fighterClips[tableKind], drawX + offsetX,
                        drawY + offsetY + (tableKind != 6 && tableKind != 32 ? 0 : 5) + (tableKind == 17 ? -50 : 0), frameId, facing != 3, depth);
                // Enemies also get a shadow at groundY sized from frameWidths for their kind and
                // frameId.
                byte width = GameTables.frameWidths[kind][frameId][0];
                GameCanvas2.drawShadow(drawX + offsetX + width / 2, BattleScene.groundY, width, 8, 9005959, 30);
            }
        }
    }

    /**
     * Attack effects for kind 3. Sets weaponRow to weaponLevel + 3 and weaponImage to 251 +
     * weaponLevel for the weapon layer drawn afterwards in draw.
     */
    private void drawAttackEffects(int depth) {
        weaponRow = (byte) (weaponLevel + 3);
        if (comboTimer > 0 && action != 10) {
            comboTimer++;
        }

        weaponImage = (short) (251 + weaponLevel);
        switch (action) {
            case 8:
                // Action 8 hits the nearest living enemy directly on frame 4 for hitDamages[0] and
                // adds effects at both bodies; with no living enemy nothing is hit.
                if (frame == 4 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    targetIndex = findNearestEnemy();
                    if (targetIndex != -1) {
                        EffectRenderer.addEffect(drawX + (facing == 3 ? 2 : -2), drawY - 5, 95, 0, depth - 1);
                        EffectRenderer.addEffect(drawX + (facing == 3 ? 2 : -2), drawY, 96, 0, depth + 1);
                        EffectRenderer.addEffect(BattleScene.enemies[targetIndex].drawX, BattleScene.enemies[targetIndex].drawY - BattleScene.enemies[targetIndex].hitboxHeight / 2, 18, 0, depth - 1);
                        BattleScene.enemies[targetIndex].takeDamage(hitDamages[0], 0, false, false);
                        return;
                    }
                }
                break;
            case 9:
                // Action 9 queues nothing here.
                return;
            case 10:
                comboTimer++;
                if (frame == 4 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? 2 : -2), drawY - 5, 95, 0, depth - 1);
                    EffectRenderer.addEffect(drawX + (facing == 3 ? 2 : -2), drawY, 96, 0, depth + 1);
                    // Action 10 launches effect 35 high above the body on frame 4 with
                    // hitDamages[2].
                    BattleScene.addEffect(BattleScene.effects, 35, drawX + offsetX + (facing == 1 ? 36 : 0), drawY + offsetY - 78, facing == 1 ? 1 : -1, 0, 0, hitDamages[2]);
                    return;
                }
                break;
            case 11:
                if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 240, StageMap.cameraY, 720, 320, true, 20, 0, 40);
                }

                if (frame == 8 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    // effectX is fixed 72 pixels ahead of the body origin when facing right, or
                    // 190 behind it when facing left.
                    effectX = (short) (drawX + offsetX + (facing == 1 ? 72 : -190));
                }

                // From frame 8 every draw hits each living enemy overlapping a 140 by 80 area at
                // effectX for a third of hitDamages[3], 350 giving 116 per hit, so the total
                // follows the number of draws.
                if (frame >= 8) {
                    for (int index = 0; index < BattleScene.enemies.length; index++) {
                        if (BattleScene.enemies[index].health > 0 && GameAssets.rectsOverlap(effectX, drawY, 140, 80, BattleScene.enemies[index].drawX + BattleScene.enemies[index].offsetX,
                                BattleScene.enemies[index].drawY + BattleScene.enemies[index].offsetY, BattleScene.enemies[index].hitboxWidth, BattleScene.enemies[index].hitboxHeight)) {
                            BattleScene.enemies[index].takeDamage(hitDamages[3] / 3, 0, false, false);
                            if (BattleScene.enemies[index].health <= 0) {
                                BattleScene.enemies[index].setAction((byte) 4);
                            }
                        }
                    }
                }

                if (frame == 6 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? 2 : -2), drawY, 95, 0, depth - 1);
                    EffectRenderer.addEffect(drawX + (facing == 3 ? 2 : -2), drawY + 5, 96, 0, depth + 1);
                }

                if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                    // Frames 6, 12 and 22 add one colored rectangle and frames 8, 14, 17, 24 and
                    // 27 another, each 720 wide starting 240 left of cameraX.
                    if (frame == 6 || frame == 12 || frame == 22) {
                        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 240, StageMap.cameraY, 720, 320, true, 20, 5776713, 40);
                    }

                    if (frame == 8 || frame == 14 || frame == 17 || frame == 24 || frame == 27) {
                        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 240, StageMap.cameraY, 720, 320, true, 20, 16777215, 5000);
                    }
                }

                if (frame == 24 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    // Effect 17 bursts on even frames 6 to 24, each from a base 180 pixels left of
                    // drawX when facing left or 60 right when facing right, plus its own fixed
                    // shift.
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 8 + 23, drawY - 50 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 6 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 10, drawY + 33 - 50 - 20 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 8 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 8 + 23, drawY + 62 - 50 - 35 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 10 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 50, drawY + 62 - 50 - 30 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 12 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 75, drawY + 61 - 50 - 30 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 14 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 95, drawY + 61 - 50 - 35 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 16 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 115, drawY + 33 - 50 - 20 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 18 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 106 - 11, drawY - 50 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 20 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 75, drawY - 26 - 50 + 20 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }

                if (frame == 22 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -180 : 60) + 25 + 26, drawY - 25 - 50 + 20 + 30, 17, facing != 3 ? 0 : 1, depth - 2);
                }
                break;
            case 13:
                // Action 13 launches effect 1 forward with projectileDamage on frame 4.
                if (frame == 4 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.effects, 1, drawX + (facing == 3 ? -20 : 20), drawY, facing == 3 ? -15 : 15, 0, 0, projectileDamage);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawTrailEffects(int depth) {
        // Kind 0's action 11 adds effect 13 high above the body on frame 2 and, under the
        // battle-state guard, an oval at the feet on frames 1 to 11.
        if (action == 11) {
            if (frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                EffectRenderer.addEffect(drawX, drawY - 70, 13, facing != 3 ? 0 : 1, depth - 1);
            }

            if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                if (frame > 0 && frame < 9) {
                    GameAssets.addFilledOval((byte) 2, drawX - 26, drawY - 7, 46, 12, 0, 360, true, 20, 8962296, depth - 1);
                }

                // Frames 9, 10 and 11 narrow the oval from 46 to 34, 24 and 22 pixels and shift it
                // right by half the loss, 6, 11 and 12 pixels, so its center stays put.
                if (frame == 9) {
                    GameAssets.addFilledOval((byte) 2, drawX - 26 + 6, drawY - 7, 34, 12, 0, 360, true, 20, 8962296, depth - 1);
                }

                if (frame == 10) {
                    GameAssets.addFilledOval((byte) 2, drawX - 26 + 11, drawY - 7, 24, 12, 0, 360, true, 20, 8962296, depth - 1);
                }

                if (frame == 11) {
                    GameAssets.addFilledOval((byte) 2, drawX - 26 + 12, drawY - 7, 22, 12, 0, 360, true, 20, 8962296, depth - 1);
                }
            }
        }
    }

    private void drawBossSkills(int depth) {
        // Kind 26: action 13 aims effect 25 at a hero on frame 2 and draws attached images, action
        // 8 adds ground effects, a shake, rectangles and a rain of effect 28, and action 9 drops
        // effect 26. The body is drawn last from eft26Frames with drawFrameShorts.
        if (action == 13) {
            if (frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                // targetFighter is picked only while scriptedBattle is clear; otherwise the previous
                // choice is reused.
                if (!GameCanvas2.scriptedBattle) {
                    targetFighter = (byte) findNearestHero();
                }

                BattleScene.addEffect(BattleScene.enemyEffects, 25, BattleScene.fighters[targetFighter].drawX + BattleScene.fighters[targetFighter].offsetX, BattleScene.fighters[targetFighter].drawY + BattleScene.fighters[targetFighter].offsetY, 0, 0, damage, 0);
            }

            GameAssets.drawFrameBytes((short) 289, GameTables.effectFrames[38], GameTables.effectClips[38], drawX + offsetX + (facing == 3 ? 52 : 118), drawY + offsetY - 59, 1, false, depth + 5);
            // The frame 4 region is drawn while frameTimer is nonzero.
            if (frame == 4 && frameTimer != 0) {
                GameAssets.addImageRegionEntry(289, drawX + offsetX + (facing == 3 ? 74 : 107), drawY + offsetY - 49, 95, 0, 18, 39, 36, (byte) 0, depth + 5);
            }

            if (frame == 5) {
                GameAssets.drawFrameBytes((short) 289, GameTables.effectFrames[38], GameTables.effectClips[38], drawX + offsetX + (facing == 3 ? 93 : 81), drawY + offsetY - 86, 4, false, depth + 5);
            }
        }

        if (action == 8) {
            if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                EffectRenderer.addEffect(drawX - 25 - 60, drawY + 24, 24, 0, 1000);
                EffectRenderer.addEffect(drawX - 25 + 157 - 60, drawY + 24, 24, 0, 1000);
            }

            if (frame == 14 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                BattleScene.addEffect(BattleScene.enemyEffects, 27, StageMap.cameraX + StageMap.screenWidth / 2 + 10, StageMap.cameraY + StageMap.screenHeight / 2, 0, 0, damage, 0);
            }

            if (frame == 5 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                GameCanvas2.shakeFrames = 10;
            }

            // From frame 13 a full-view rectangle is added, at depth 3000 on frames 13 and 14 and
            // 50 afterwards; frames 4, 36 and 37 add a rectangle in another color.
            if (BattleScene.state == 1 && !BattleScene.busy) {
                if (frame > 12) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 0, frame < 15 ? 3000 : 50);
                }

                if (frame == 36 || frame == 37 || frame == 4) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 16777215, frame != 36 ? 7000 : 50);
                }
            }

            if (frame > 14 && frame <= 41) {
                GameAssets.addImageEntry(295, StageMap.cameraX, StageMap.cameraY + 289, 36, (byte) 0, 3000);
                if (BattleScene.state == 1 && !BattleScene.busy) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY + 289, StageMap.screenWidth, 100, true, 20, 0, 3000);
                }

                // frame % 5 has no first-tick test, so every draw during frames 15, 20, 25, 30, 35
                // and 40 adds four effect 28 at random points, each carrying damage.
                if (frame % 5 == 0) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 28, StageMap.cameraX + GameAssets.randomInt(10, 200), StageMap.cameraY + StageMap.screenHeight - GameAssets.randomInt(20, 200), 0, 0, damage, 0);
                    BattleScene.addEffect(BattleScene.enemyEffects, 28, StageMap.cameraX + GameAssets.randomInt(10, 200) + 20, StageMap.cameraY + 50 + StageMap.screenHeight - GameAssets.randomInt(20, 200), 0, 0, damage, 0);
                    BattleScene.addEffect(BattleScene.enemyEffects, 28, StageMap.cameraX + GameAssets.randomInt(10, 200) + 50, StageMap.cameraY + 30 + StageMap.screenHeight - GameAssets.randomInt(20, 200), 0, 0, damage, 0);
                    BattleScene.addEffect(BattleScene.enemyEffects, 28, StageMap.cameraX + 100 + GameAssets.randomInt(10, 200), StageMap.cameraY - 30 + StageMap.screenHeight - GameAssets.randomInt(20, 200), 0, 0, damage, 0);
                }
            }
        }

        if (action == 9) {
            if ((frame == 2 || frame == 5) && frameTimer == getTableValue(action, (byte) 2) - 1) {
                EffectRenderer.addEffect(drawX - 25, drawY + 24, 24, 0, 1000);
            }

            if (frame == 12 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                BattleScene.addEffect(BattleScene.enemyEffects, 26, drawX + offsetX - 108 + 62, drawY + offsetY - 28, 0, 0, damage, 0);
            }
        }

        GameAssets.drawFrameShorts(spriteId, eft26Frames, GameTables.fighterClips[kind], drawX + offsetX, drawY + offsetY, frameId, facing != 3, depth);
    }

    private void drawStartSpark() {
        // Kind 27 adds effect 60 ahead of the body on the first tick of action 13's frame 1.
        if (action == 13 && frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
            EffectRenderer.addEffect(drawX + offsetX + (facing == 1 ? 29 : 11), drawY + offsetY, 60, facing != 1 ? 0 : 1, 1000);
        }
    }

    private void drawFlashSpark() {
        // Kind 31 adds effect 61 ahead of the body on the first tick of action 13's frame 1.
        if (action == 13 && frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
            EffectRenderer.addEffect(drawX + offsetX + (facing == 1 ? 53 : -14), drawY + offsetY - 6, 61, facing != 1 ? 0 : 1, 1000);
        }
    }

    private void drawHitEffects() {
        // Kind 17's action 8 shows effect 43 on frame 4 and releases effect 30 with
        // projectileDamage at the same spot on frame 18.
        if (action == 8) {
            if (frame == 4 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                EffectRenderer.addEffect(drawX + offsetX - 108 + 62 + 57, drawY + offsetY - 28 - 23, 43, 0, 1000);
            }

            if (frame == 18 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                BattleScene.addEffect(BattleScene.enemyEffects, 30, drawX + offsetX - 108 + 62 + 57, drawY + offsetY - 28 - 23, 0, 0, projectileDamage, 0);
            }
        }

        // Action 13 adds effect 45 on frame 7, placed 195 pixels further right when facing right.
        if (action == 13 && frame == 7 && frameTimer == getTableValue(action, (byte) 2) - 1) {
            EffectRenderer.addEffect(drawX + offsetX - 85 + (facing == 1 ? 195 : 0), drawY + offsetY - 56, 45, facing != 1 ? 0 : 1, 1000);
        }
    }

    private void drawSpecialSkill() {
        // Kind 24: action 8 fires effect 49 with projectileDamage, action 9 is a multi-hit hold on
        // the weakest hero, and action 13 adds nothing.
        switch (action) {
            case 8:
                // frameTimer 3 is a fixed tick rather than the duration-based first tick.
                if (frame == 1 && frameTimer == 3) {
                    EffectRenderer.addEffect(drawX + (facing == 3 ? -20 : 18), drawY - 49, 53, facing == 3 ? 0 : 1, 1000);
                }

                if (frame == 6 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 49, drawX + (facing == 3 ? -42 : 52), drawY + 8, facing == 3 ? -10 : 10, 1, projectileDamage, projectileDamage);
                    return;
                }
                break;
            case 9:
                // Action 9 picks the living hero with the least health on frame 0 and puts it into
                // action 27 on frame 5.
                if (frame == 0 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    targetFighter = findWeakestHero();
                }

                if (frame == 5 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.fighters[targetFighter].setAction((byte) 27);
                }

                // Frames 16 to 18 raise shieldActive and deal a quarter of damage on each frame's
                // first tick; frame 19 leaves the flag as it is, and any other frame of action 9
                // lowers it.
                if (frame >= 16 && frame <= 18) {
                    if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                        GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 0, 60);
                    }

                    shieldActive = true;
                    if (frameTimer == getTableValue(action, (byte) 2) - 1) {
                        BattleScene.fighters[targetFighter].takeDamage(damage / 4, 0, false, posX > BattleScene.fighters[targetFighter].posX);
                    }
                } else if (frame != 19) {
                    shieldActive = false;
                }

                // Frames 6, 9, 12 and 15 also deal a quarter, seven hits in all, so damage 200
                // totals 350 before the target's armor.
                if (frame == 6 || frame == 9 || frame == 12 || frame == 15) {
                    if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                        GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 16711680, 8999);
                    }

                    if (frameTimer == getTableValue(action, (byte) 2) - 1) {
                        BattleScene.fighters[targetFighter].takeDamage(damage / 4, 0, false, posX > BattleScene.fighters[targetFighter].posX);
                    }
                }

                // Effect 51 is placed at the target, with an offset chosen by the target's own
                // facing.
                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 51, BattleScene.fighters[targetFighter].drawX + BattleScene.fighters[targetFighter].offsetX + (BattleScene.fighters[targetFighter].facing == 1 ? 20 : 5), BattleScene.fighters[targetFighter].drawY + BattleScene.fighters[targetFighter].offsetY - 18,
                            BattleScene.fighters[targetFighter].facing == 1 ? 1 : -1, 0, 0, 0);
                }
                break;
            case 13:
                return;
            default:
                break;
        }
    }

    private void drawCharge() {
        // Kind 13: action 13 launches effect 60 with damage on frame 1, and action 14 adds effect
        // 62 on frame 3.
        switch (action) {
            case 13:
                if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 60, drawX + offsetX + (facing == 1 ? 71 : -43), drawY + offsetY - 18 + 14, facing != 1 ? 1 : -1, 0, damage, 0);
                    return;
                }
                break;
            case 14:
                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 1 ? -16 : 0), drawY, 62, 0, 100);
                }
                break;
            default:
                break;
        }
    }

    private void drawSkillSprites() {
        // Kind 29's overlays step once per draw, independent of frame: actions 0, 12 and 17 cycle
        // idleFrames through 16 steps, actions 2 and 18 blockFrames through 8, and action 28
        // guardFrames through 12. Action 13 launches effect 61 with damage on frame 1.
        switch (action) {
            case 0:
            case 12:
            case 17: {
                // Each offsets row gives the x shifts for the two facings in columns 0 and 1; the
                // block table also uses column 3 for height.
                byte[][] offsets = {{-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {3, 1, 4, 0},
                        {3, 1, 4, 0}, {3, 1, 4, 0}, {3, 1, 4, 0}, {-2, 0, -2, 0}, {-2, 0, -2, 0}, {-2, 0, -2, 0},
                        {-2, 0, -2, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}};
                byte[] frames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
                GameAssets.drawFrameBytes((short) 349, GameTables.effectFrames[60], GameTables.effectClips[60], drawX + (facing == 1 ? 3 : -21) + (facing == 1 ? -offsets[idleFrames][1] : -offsets[idleFrames][0]),
                        drawY - 12, frames[idleFrames], facing == 1, 60);
                if (++idleFrames >= frames.length) {
                    idleFrames = 0;
                    return;
                }
                break;
            }
            case 2:
            case 18: {
                byte[][] offsets = {{-4, 4, 0, 0}, {-5, 4, -8, 6}, {-2, 5, -5, 6}, {-2, 5, -5, 6}, {-2, 5, -5, 6},
                        {0, 5, -2, 6}, {0, 5, -2, 6}, {0, 5, -2, 6}};
                byte[] frames = {0, 2, 3, 3, 3, 1, 1, 1};
                GameAssets.drawFrameBytes((short) 349, GameTables.effectFrames[60], GameTables.effectClips[60], drawX + (facing == 1 ? 9 : -26) + (facing == 1 ? -offsets[blockFrames][1] : -offsets[blockFrames][0]),
                        drawY - 12 - offsets[blockFrames][3] + 16, frames[blockFrames], facing == 1, 60);
                if (++blockFrames >= frames.length) {
                    blockFrames = 0;
                    return;
                }
                break;
            }
            case 13:
                if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 61, drawX + offsetX + (facing == 1 ? 158 : -126), drawY + offsetY - 18 + 14, facing != 1 ? 1 : -1, 0, damage, 0);
                }
                break;
            case 28: {
                byte[][] offsets = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {4, 1, 4, 0}, {4, 1, 4, 0}, {4, 1, 4, 0},
                        {-1, 0, -2, 0}, {-1, 0, -2, 0}, {-1, 0, -2, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}};
                byte[] frames = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
                GameAssets.drawFrameBytes((short) 349, GameTables.effectFrames[60], GameTables.effectClips[60], drawX + (facing == 1 ? 3 : -21) + (facing == 1 ? -offsets[guardFrames][1] : -offsets[guardFrames][0]),
                        drawY - 12, frames[guardFrames], facing == 1, 60);
                if (++guardFrames >= frames.length) {
                    guardFrames = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private void drawStunSkill() {
        // Kind 30's action 9 targets the weakest hero on frame 0 and stuns it on frame 4.
        switch (action) {
            case 9:
                if (frame == 0 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    targetFighter = findWeakestHero();
                    EffectRenderer.addEffect(drawX + (facing == 1 ? -15 : 14), drawY + 3, 62, facing == 1 ? 0 : 1, 1000);
                }

                if (frame == 4 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    // The target gets 20 draws of stun, restarts the stun overlay from step 0 and
                    // is set back to idle.
                    BattleScene.fighters[targetFighter].stunTimer = 20;
                    BattleScene.fighters[targetFighter].effectStep = 0;
                    BattleScene.fighters[targetFighter].setAction((byte) 0);
                }
                break;
            default:
                break;
        }
    }

    private void drawMagic() {
        // Kind 16's action 13 picks the weakest hero and adds effect 58 at the caster on frame 0,
        // then sends effect 59 from the target's x with projectileDamage on frame 5.
        switch (action) {
            case 13:
                if (frame == 0 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    targetFighter = findWeakestHero();
                    BattleScene.addEffect(BattleScene.enemyEffects, 58, drawX + offsetX + (facing == 1 ? 30 : -18), drawY + offsetY - 22, 0, 0, 0, 0);
                }

                if (frame == 5 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 59, BattleScene.fighters[targetFighter].drawX + BattleScene.fighters[targetFighter].offsetX, drawY + offsetY - 20, facing == 1 ? 1 : -1, 0, projectileDamage, 0);
                }
                break;
            default:
                break;
        }
    }

    private void drawAura() {
        // Kind 20 passes a tenth of damage to its effects, so damage 300 gives 30. Action 8 fires
        // effect 57 on frame 3 and action 13 effect 56 on frame 0.
        switch (action) {
            case 8:
                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 57, drawX + offsetX + (facing == 1 ? 60 : -50), drawY + offsetY + 20, facing == 1 ? 10 : -10, 0, damage / 10, 0);
                }
                break;
            case 13:
                if (frame == 0 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 56, drawX + offsetX + (facing == 1 ? 60 : -50), drawY + offsetY + 20, facing == 1 ? 5 : -5, 0, damage / 10, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawBlast() {
        // Kind 21: action 8 fires effect 35 with projectileDamage on frame 4, action 9 strikes a
        // chosen hero, and action 13 draws two overlay stages.
        switch (action) {
            case 8:
                if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    EffectRenderer.addEffect(drawX + (facing == 1 ? 8 : -10), drawY + 14 - 85 - 25, 24, facing == 1 ? 0 : 1, 1000);
                }

                if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy && frame == 10) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 16777215, 9999);
                }

                if (frame == 4 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 35, drawX + offsetX + (facing == 1 ? 36 : 0), drawY + offsetY - 78, facing == 1 ? 1 : -1, 0, projectileDamage, 0);
                    return;
                }
                break;
            case 9:
                if (frame >= 1 && frame <= 4) {
                    // On frame 1's first tick a new nearest hero is chosen unless scriptedBattle
                    // is set; every other draw of frames 1 to 4 marks the current target, and
                    // frame 4 strikes there with effect 36.
                    if (!GameCanvas2.scriptedBattle && frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                        targetFighter = (byte) findNearestHero();
                    } else {
                        GameAssets.drawFrameShorts((short) 313, eft49Frames, GameTables.effectClips[49], BattleScene.fighters[targetFighter].drawX + BattleScene.fighters[targetFighter].offsetX - 64,
                                BattleScene.fighters[targetFighter].drawY + BattleScene.fighters[targetFighter].offsetY - 178 + 85, 15, false, 9999);
                    }
                }

                if (frame == 4 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 36, BattleScene.fighters[targetFighter].drawX + BattleScene.fighters[targetFighter].offsetX - 64, BattleScene.fighters[targetFighter].drawY + BattleScene.fighters[targetFighter].offsetY - 178 + 85, facing == 1 ? 1 : -1, 0,
                            projectileDamage, 0);
                }

                if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy && (frame == 3 || frame == 10 || frame == 15)) {
                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY, StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 16777215, 9999);
                }
                break;
            case 13:
                // frameTimer 0 on the following frame counts as the end of the previous one, so
                // each stage also shows on the tick where frame has just advanced.
                if (frame == 1 && frameTimer != 0 || frame == 2 && frameTimer == 0) {
                    GameAssets.drawFrameBytes((short) 314, GameTables.s491Frames, GameTables.s491Clips, drawX + offsetX + (facing == 1 ? 50 : -5), drawY + offsetY - 34, 1, facing != 1, 99);
                    GameAssets.drawFrameBytes((short) 314, GameTables.s491Frames, GameTables.s491Clips, drawX + offsetX + (facing == 1 ? 36 : 9), drawY + offsetY - 51, 1, facing != 1, 99);
                }

                if (frame == 2 && frameTimer != 0 || frame == 3 && frameTimer == 0) {
                    GameAssets.drawFrameBytes((short) 314, GameTables.s491Frames, GameTables.s491Clips, drawX + offsetX + (facing == 1 ? 57 : -17), drawY + offsetY - 12, 0, facing == 1, 99);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawScreenFlash() {
        // skipAnimation is static and recomputed on each kind 22 draw: only action 9 leaves it
        // true, and it keeps that value for every fighter until the next kind 22 draw.
        skipAnimation = false;
        switch (action) {
            case 8:
                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 37, StageMap.cameraX, StageMap.cameraY + 100, 0, 0, projectileDamage, 0);
                }

                if (BattleScene.state == 1 && BattleScene.stateChanged && !BattleScene.busy) {
                    if (frame == 5 || frame == 17) {
                        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY, StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 16580551, 9941);
                    }

                    if (frame == 7) {
                        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY, StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 8139903, 41);
                    }

                    if (frame == 10 || frame == 23) {
                        GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY, StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 16777215, 9941);
                    }

                    GameAssets.addRectEntry((byte) 1, StageMap.cameraX - 80, StageMap.cameraY, StageMap.screenWidth + 160, StageMap.screenHeight, true, 20, 0, 40);
                }

                // Effect 39 rises from the ground at a random x on the first tick of frames 3, 6,
                // 9, 12 and 15.
                if (frame % 3 == 0 && frame != 0 && frame < 16 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 39, StageMap.cameraX + GameAssets.randomInt(0, StageMap.screenWidth - 100), BattleScene.groundY + 5, 0, 0, projectileDamage, 0);
                }

                // Only the first tick of frames 6 and 16 falls through to launch effect 40 below.
                if (frame != 6 && frame != 16 || frameTimer != getTableValue(action, (byte) 2) - 1) {
                    break;
                }

                BattleScene.addEffect(BattleScene.enemyEffects, 40, StageMap.cameraX + (facing == 1 ? -140 : 0) + 198, StageMap.cameraY + 80, facing != 1 ? 1 : -1, 0, projectileDamage, 0);
                return;
            case 9:
                // Effects 38 and 41 start at y 317 and 199, fixed values not tied to the fighter's
                // position.
                if (frame == 5 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 38, StageMap.cameraX + (facing == 1 ? -540 : 0) + 151, 317, facing == 1 ? 40 : -40, 0, projectileDamage, 0);
                    BattleScene.addEffect(BattleScene.enemyEffects, 41, StageMap.cameraX + (facing == 1 ? -540 : 0) + 131, 199, facing == 1 ? 27 : -27, 0, projectileDamage, 0);
                }

                skipAnimation = true;
                break;
            case 13:
                if (frame == 1 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 31, drawX + offsetX + (facing == 1 ? 41 : -12), drawY + offsetY - 18, facing == 3 ? -15 : 15, 0, damage, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawHeavyEffects() {
        // Kind 25: actions 8 and 9 strike the nearest hero, or the kept target under
        // scriptedBattle, and action 13 fires effect 31 with damage on frame 3.
        switch (action) {
            case 8:
                if (frame == 5 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    if (!GameCanvas2.scriptedBattle) {
                        targetFighter = (byte) findNearestHero();
                    }

                    BattleScene.addEffect(BattleScene.enemyEffects, 32, BattleScene.fighters[targetFighter].drawX + BattleScene.fighters[targetFighter].offsetX, BattleScene.fighters[targetFighter].drawY + BattleScene.fighters[targetFighter].offsetY, 0, 0, projectileDamage, 0);
                    return;
                }
                break;
            case 9:
                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    if (!GameCanvas2.scriptedBattle) {
                        targetFighter = (byte) findNearestHero();
                    }

                    BattleScene.addEffect(BattleScene.enemyEffects, 33, drawX, drawY, 0, 0, projectileDamage, 0);
                    BattleScene.addEffect(BattleScene.enemyEffects, 34, BattleScene.fighters[targetFighter].drawX + BattleScene.fighters[targetFighter].offsetX, BattleScene.groundY, 0, 0, projectileDamage, 0);
                }

                // Frames 10, 15, 22 and 26 flash the view under the battle-state guard.
                if (frame != 10 && frame != 15 && frame != 22 && frame != 26 || BattleScene.state != 1 || !BattleScene.stateChanged || BattleScene.busy) {
                    break;
                }

                GameAssets.addRectEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, StageMap.screenWidth, StageMap.screenHeight, true, 20, 16711680, 9999);
                break;
            case 13:
                if (frame == 3 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                    BattleScene.addEffect(BattleScene.enemyEffects, 31, drawX + offsetX + (facing == 1 ? 41 : -12), drawY + offsetY - 18, facing == 3 ? -15 : 15, 0, damage, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void moveBy(int dx, int dy) {
        // Kind 24 stays fixed while screenMode is 21.
        if (kind == 24 && GameCanvas.screenMode == 21) {
            return;
        }

        // BattleScene state 16 blocks horizontal movement only; vertical steps still apply.
        if (BattleScene.state != 16) {
            posX += dx;
        }

        posY += dy;
        // Left edge: at or below 20, or 60 for kind 20, posX snaps back to that margin. If this is
        // the controlled hero's kind in mode 0 with the camera free and no skill 8 to 11 running,
        // both bonus flags are set.
        if (posX <= (kind == 20 ? 60 : 20)) {
            posX = 20;
            if (kind == 20) {
                posX = 60;
            }

            if (BattleScene.fighters[GameCanvas2.playerIndex].kind == kind && mode == 0 && !GameCanvas2.cameraLocked && action != 8 && action != 9 && action != 10 && action != 11) {
                bonusPending = true;
                bonusReady = true;
            }
        } else if (posX >= BattleScene.mapWidth - (kind == 20 ? 80 : 30)) {
            // Right edge, from mapWidth - 30 or mapWidth - 80 for kind 20: posX snaps to that
            // margin, and the controlled kind with the camera free gets bonusReady set and
            // bonusPending cleared.
            posX = BattleScene.mapWidth - 30;
            if (BattleScene.fighters[GameCanvas2.playerIndex].kind == kind && !GameCanvas2.cameraLocked) {
                bonusReady = true;
                bonusPending = false;
            }

            if (kind == 20) {
                posX = BattleScene.mapWidth - 80;
            }
        } else if (BattleScene.fighters[GameCanvas2.playerIndex].kind == kind) {
            // Between the edges the controlled kind clears bonusReady and bonusCharge, so the
            // flags hold only while it stays against an edge.
            bonusReady = false;
            bonusCharge = 0;
        }

        // posY is capped at groundY, and an action 18 launch ends in idle when it lands.
        if (posY >= BattleScene.groundY) {
            posY = BattleScene.groundY;
            if (action == 18) {
                setAction((byte) 0);
            }
        }
    }

    public final void update() {
        if (kind == 4 && action == 10 && frame >= 6) {
            for (int index = 0; index < BattleScene.enemies.length; index++) {
                if (BattleScene.enemies[index].health > 0 && GameAssets.rectsOverlap(drawX + (facing == 3 ? -140 : 0), drawY, 140, 18, BattleScene.enemies[index].drawX + BattleScene.enemies[index].offsetX,
                        BattleScene.enemies[index].drawY + BattleScene.enemies[index].offsetY, BattleScene.enemies[index].hitboxWidth, BattleScene.enemies[index].hitboxHeight)) {
                    BattleScene.enemies[index].takeDamage(hitDamages[2] / 3, 0, false, false);
                    if (BattleScene.enemies[index].health <= 0) {
                        BattleScene.enemies[index].setAction((byte) 4);
                    }
                }
            }
        }

        // Only fighters not of the controlled kind count guardTimer down; at zero they drop to
        // idle.
        if (guardTimer > 0 && kind != GameCanvas2.heroes[GameCanvas2.playerIndex].kind) {
            guardTimer--;
            if (guardTimer == 0) {
                setAction((byte) 0);
            }
        }

        if (BattleScene.state != 2 && !guarding) {
            for (int index = 0; index < skillCooldowns.length; index++) {
                if (skillCooldowns[index] < skillMaxCooldowns[index]) {
                    skillCooldowns[index]++;
                }
            }
        }

        if (flashTimer > 0) {
            flashTimer--;
        }

        byte tableKind = kind;
        if (kind == 30) {
            tableKind = 10;
        }

        if (kind == 32) {
            tableKind = 6;
        }

        if (action == 29) {
            return;
        }

        if (action != 27 && action != 4 && BattleScene.state != 16 && health <= 0) {
            frame = 0;
            action = 4;
        }

        if (restTimer > 0) {
            restTimer--;
        }

        moved = false;
        if (freeActionTimer > 0) {
            freeActionTimer--;
        }

        if (attackLock > 0) {
            attackLock--;
        }

        if (invulnTimer > 0) {
            invulnTimer--;
        }

        switch (mode) {
            case 0:
                // skillLoopTimer reaching zero ends kind 2's looping action 9 by returning to
                // idle.
                if (skillLoopTimer > 0) {
                    skillLoopTimer--;
                    if (skillLoopTimer <= 0) {
                        setAction((byte) 0);
                    }
                }

                switch (action) {
                    case 0:
                        switch (facing) {
                            case 1:
                                updateFrameFlags((byte) 0, true);
                                break;
                            case 3:
                                updateFrameFlags((byte) 0, false);
                                break;
                            default:
                                break;
                        }

                        frameTimer--;
                        if (frameTimer <= 0) {
                            frame++;
                        }

                        if (frame == GameTables.animationTable[tableKind][action].length) {
                            frame = 0;
                        }

                        if (pendingLoops > 0 && --pendingLoops == 0) {
                            commandPending = false;
                            fireCallback();
                        }

                        if (commandPending) {
                            fireCallback();
                            commandPending = false;
                        }
                        break;
                    case 12:
                        switch (facing) {
                            case 1:
                                updateFrameFlags((byte) 12, true);
                                break;
                            case 3:
                                updateFrameFlags((byte) 12, false);
                                break;
                            default:
                                break;
                        }

                        moveBy(facing == 1 ? moveSpeed : -moveSpeed, 0);
                        frameTimer--;
                        if (frameTimer <= 0) {
                            frame++;
                        }

                        if (frame == 4) {
                            frame = 0;
                            frameTimer = 0;
                        }

                        // This is a scripted walk set by startMoveTo. The fighter walks until it
                        // reaches or passes targetX, snaps onto it and fires the callback.
                        // walkingLeft must match the direction of travel, since only that side is
                        // tested.
                        if (walkPending) {
                            if (walkingLeft) {
                                if (posX > targetX) {
                                    facing = 3;
                                }

                                if (posX <= targetX) {
                                    posX = targetX;
                                    fireCallback();
                                    setAction((byte) 0);
                                    commandPending = false;
                                    walkPending = false;
                                }
                            } else {
                                if (posX < targetX) {
                                    facing = 1;
                                }

                                if (posX >= targetX) {
                                    posX = targetX;
                                    fireCallback();
                                    setAction((byte) 0);
                                    commandPending = false;
                                    walkPending = false;
                                }
                            }
                        }
                        break;
                    case 13:
                        switch (facing) {
                            case 1:
                                updateFrameFlags((byte) 13, true);
                                break;
                            case 3:
                                updateFrameFlags((byte) 13, false);
                                break;
                            default:
                                break;
                        }

                        frameTimer--;
                        switch (tableKind) {
                            case 2:
                                drawSkillFrame((byte) 0, posY + 30);
                                break;
                            default:
                                break;
                        }

                        if (frameTimer <= 0) {
                            frame++;
                        }

                        switch (tableKind) {
                            case 0:
                                if (frame == 17 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameCanvas2.shakeFrames = 3;
                                }
                                break;
                            case 2:
                                if (frame == 11 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                                    GameCanvas2.shakeFrames = 3;
                                }
                                break;
                            default:
                                break;
                        }

                        if (frame == GameTables.animationTable[tableKind][action].length) {
                            if (commandPending) {
                                fireCallback();
                                setAction((byte) 0);
                                commandPending = false;
                                break;
                            }

                            setAction((byte) 0);
                            break;
                        }

                        // combo checkpoints: stop the attack unless the next hit was queued
                        if (tableKind == 4 && (frame == 5 || frame == 10 || frame == 15) && frameTimer == getTableValue(action, (byte) 2) - 1
                                || tableKind == 0 && (frame == 5 || frame == 11 || frame == 20)
                                || tableKind == 2 && (frame == 4 || frame == 8 || frame == 13) && frameTimer == getTableValue(action, (byte) 2) - 1) {
                            // Computer-controlled fighters pay actionCosts column 0 in mana at
                            // each checkpoint, waived while freeActionTimer runs, and play on. A
                            // player fighter stops at the checkpoint unless continuing was set.
                            // Passing a checkpoint clears continuing, so each queued press carries
                            // the combo past one checkpoint. Kind 0 checkpoints have no first-tick
                            // test and are checked on every tick of those frames.
                            if (computerControlled) {
                                if (freeActionTimer == 0) {
                                    mana -= BattleScene.actionCosts[kind][0];
                                }
                            } else if (!continuing) {
                                if (commandPending) {
                                    fireCallback();
                                    setAction((byte) 0);
                                    commandPending = false;
                                    break;
                                }

                                setAction((byte) 0);
                            } else {
                                if (computerControlled && freeActionTimer == 0) {
                                    mana -= BattleScene.actionCosts[kind][0];
                                }

                                continuing = false;
                            }
                        }
                        break;
                    default:
                        if (action == 9 && tableKind == 2) {
                            attackLock = 10;
                        }

                        switch (facing) {
                            case 1:
                                updateFrameFlags(action, true);
                                break;
                            case 3:
                                updateFrameFlags(action, false);
                                break;
                            default:
                                break;
                        }

                        if (tableKind == 1 && action == 2 && frameTimer == 2) {
                            byte[] pushRight = {0, 10, 2};
                            byte[] pushLeft = {0, -12, -2};
                            byte[] lift = {0, 4, -4};
                            moveBy(-(facing == 1 ? pushRight[frame] : pushLeft[frame]), tableKind != 1 ? 0 : -lift[frame]);
                        }

                        if (tableKind != 1 && action == 2 && frame < 1 && frameTimer > 4) {
                            moveBy(facing == 1 ? -5 : 5, 0);
                        }

                        if (tableKind == 2 && (action == 9 || action == 11 && frame <= 9)) {
                            moveBy(facing == 1 ? 2 : -2, 0);
                        }

                        frameTimer--;
                        switch (tableKind) {
                            case 2:
                                if (action == 15) {
                                    drawSkillFrame((byte) 1, posY + 30);
                                }

                                if (action == 9) {
                                    drawProjectile(frame, posY + 30);
                                    drawSkillFrame((byte) 2, posY + 30);
                                }
                                break;
                            default:
                                break;
                        }

                        if (frameTimer <= 0) {
                            frame++;
                        }

                        if (frame == GameTables.animationTable[tableKind][action].length) {
                            if (kind != GameCanvas2.playerIndex && action == 15 && freeActionTimer == 0) {
                                mana -= BattleScene.actionCosts[kind][5];
                            }

                            BattleScene.busy = false;
                            if (action == 8 || action == 9 || action == 11 || action == 10) {
                                guarding = false;
                            }

                            if ((tableKind == 4 || tableKind == 0) && action == 11) {
                                buffTimer = 180;
                                if (tableKind == 0) {
                                    buffPercent[0] = 100;
                                    buffPercent[1] = 20;
                                } else {
                                    forceCritical = true;
                                }

                                setAction((byte) 0);
                                BattleScene.busy = false;
                                savedDamage = damage;
                                damage = (short) (damage * (100 + buffPercent[0]) / 100);
                                savedPower = power;
                                power = (short) (power * (100 + buffPercent[1]) / 100);
                                return;
                            }

                            if (tableKind == 2 && action == 9 || action == 22) {
                                frame = 0;
                            } else {
                                if (tableKind == 3 && action == 11) {
                                    cutsceneFlag = true;
                                }

                                if (action != 4 && action != 14) {
                                    BattleScene.loaded = false;
                                    moveSpeed = defaultMoveSpeed;
                                    setAction((byte) 0);
                                } else {
                                    frame = GameTables.animationTable[tableKind][action].length - 1;
                                }
                            }

                            if (commandPending) {
                                fireCallback();
                                if (action != 14) {
                                    setAction((byte) 0);
                                }

                                commandPending = false;
                            }
                        }
                        break;
                }

                // computer control for party members the player is not steering
                if (tableKind != BattleScene.fighters[GameCanvas2.playerIndex].kind) {
                    if (!shieldActive) {
                        if (attackCooldown > 0) {
                            attackCooldown--;
                        }

                        // Runs only in BattleScene state 1 with scriptedBattle clear. Setting computerControlled
                        // makes the combo checkpoints pay mana and continue instead of stopping.
                        if (stunTimer <= 0 && (BattleScene.state == 1 && !GameCanvas2.scriptedBattle)) {
                            computerControlled = true;
                            if ((action == 0 || action == 17) && frame >= GameTables.animationTable[kind][action].length - 1) {
                                if (aiFlags[0] == 0 || aiFlags[0] == 3) {
                                    aiTarget = findNearestEnemy();
                                    if (aiTarget != -1) {
                                        if (posX - BattleScene.enemies[aiTarget].posX > BattleScene.enemies[aiTarget].hitboxWidth) {
                                            facing = 3;
                                        } else if (BattleScene.enemies[aiTarget].posX - posX > hitboxWidth) {
                                            facing = 1;
                                        }

                                        setAction((byte) 12);
                                    }
                                }

                                if (aiFlags[0] == 1) {
                                    byte farthest = -1;
                                    int maxDistance = 0;
                                    for (int index = 0; index < BattleScene.enemies.length; index++) {
                                        if (BattleScene.enemies[index].health > 0 && maxDistance < Math.abs(BattleScene.enemies[index].posX - posX)) {
                                            maxDistance = Math.abs(BattleScene.enemies[index].posX - posX);
                                            farthest = (byte) index;
                                        }
                                    }

                                    aiTarget = farthest;
                                    if (aiTarget != -1) {
                                        if (posX - BattleScene.enemies[aiTarget].posX > BattleScene.enemies[aiTarget].hitboxWidth) {
                                            facing = 3;
                                        } else if (BattleScene.enemies[aiTarget].posX - posX > hitboxWidth) {
                                            facing = 1;
                                        }

                                        setAction((byte) 12);
                                    }
                                }

                                if (aiFlags[0] == 2) {
                                    byte weakest = -1;
                                    int minHealth = 10000;
                                    for (int index = 0; index < BattleScene.enemies.length; index++) {
                                        if (BattleScene.enemies[index].health > 0 && minHealth > BattleScene.enemies[index].health) {
                                            minHealth = BattleScene.enemies[index].health;
                                            weakest = (byte) index;
                                        }
                                    }

                                    aiTarget = weakest;
                                    if (aiTarget != -1) {
                                        if (posX - BattleScene.enemies[aiTarget].posX > BattleScene.enemies[aiTarget].hitboxWidth) {
                                            facing = 3;
                                        } else if (BattleScene.enemies[aiTarget].posX - posX > hitboxWidth) {
                                            facing = 1;
                                        }

                                        setAction((byte) 12);
                                    }
                                }
                            }

                            switch (action) {
                                case 0:
                                case 12:
                                    if (aiTarget != -1) {
                                        // aiFlags[1] of 0 uses an item when any fighter is below
                                        // 99% of maxHealth; 1 when one is below 30%. The first bag
                                        // slot holding an item (type 1) with nonzero healPercent starts
                                        // the item event. Setting slot past the end stops the search.
                                        if (aiFlags[1] == 0 && isHeroBelowPercent(99) || aiFlags[1] == 1 && isHeroBelowPercent(30)) {
                                            boolean itemUsed = false;
                                            for (int slot = 0; slot < GameCanvas2.bagSlots.length; slot++) {
                                                if (GameCanvas2.bagSlots[slot][0] >= 1 && GameCanvas2.bagSlots[slot][1] == 1 && GameCanvas2.items[GameCanvas2.bagSlots[slot][2]].healPercent != 0) {
                                                    BattleScene.stepCounter = 0;
                                                    BattleScene.loadItem(GameCanvas2.bagSlots[slot][2]);
                                                    BattleScene.state = 9;
                                                    game.consumeItem(slot, 1, GameCanvas.screenMode, false);
                                                    slot = GameCanvas2.bagSlots.length;
                                                    itemUsed = true;
                                                }
                                            }

                                            if (itemUsed) {
                                                setAction((byte) 0);
                                                break;
                                            }
                                        }

                                        // aiFlags[1] of 2 enters action 14 on a roll below 70,
                                        // held for 15 ticks of guardTimer.
                                        if (aiFlags[1] == 2 && GameAssets.randomInt(0, 100) < 70) {
                                            setAction((byte) 14);
                                            guardTimer = 15;
                                            break;
                                        }

                                        if ((Math.abs(posX - BattleScene.enemies[aiTarget].posX) < attackRadius && kind != 1 && kind != 3
                                                || Math.abs(posX - BattleScene.enemies[aiTarget].posX) >= attackRadius && (kind == 1 || kind == 3))
                                                && attackCooldown == 0) {
                                            if (posX - BattleScene.enemies[aiTarget].posX > BattleScene.enemies[aiTarget].hitboxWidth) {
                                                facing = 3;
                                            } else if (BattleScene.enemies[aiTarget].posX - posX > hitboxWidth) {
                                                facing = 1;
                                            }

                                            int roll = GameAssets.randomInt(0, 100);
                                            if ((aiFlags[2] == 1 || aiFlags[2] == 3) && roll < 90
                                                    || (aiFlags[2] == 0 || aiFlags[2] == 2) && roll < 10) {
                                                if (kind != 1 && GameTables.animationTable[kind][15] != null && attackCooldown == 0) {
                                                    if (aiFlags[1] == 2) {
                                                        attackCooldown = 80;
                                                    } else if (aiFlags[2] != 1 && aiFlags[2] != 0) {
                                                        if (aiFlags[2] == 3 || aiFlags[2] == 2) {
                                                            attackCooldown = 50;
                                                        }
                                                    } else {
                                                        attackCooldown = 30;
                                                    }

                                                    setAction(GameAssets.randomInt(0, 100) < 30 ? (byte) 15 : (byte) 13);
                                                } else if (attackCooldown == 0) {
                                                    if (aiFlags[1] == 2) {
                                                        attackCooldown = 80;
                                                    } else if (aiFlags[2] != 1 && aiFlags[2] != 0) {
                                                        if (aiFlags[2] == 3 || aiFlags[2] == 2) {
                                                            attackCooldown = 50;
                                                        }
                                                    } else {
                                                        attackCooldown = 30;
                                                    }

                                                    setAction((byte) 13);
                                                }
                                            }

                                            if ((aiFlags[2] != 1 && aiFlags[2] != 3 || roll < 90)
                                                    && (aiFlags[2] != 0 && aiFlags[2] != 2 || roll < 10) || attackCooldown != 0
                                                    || BattleScene.enemies[aiTarget].posX <= StageMap.cameraX || BattleScene.enemies[aiTarget].posX > StageMap.cameraX + StageMap.screenWidth - 60) {
                                                break;
                                            }

                                            if (aiFlags[1] == 2) {
                                                attackCooldown = 80;
                                            } else if (aiFlags[2] != 1 && aiFlags[2] != 0) {
                                                if (aiFlags[2] == 3 || aiFlags[2] == 2) {
                                                    attackCooldown = 50;
                                                }
                                            } else {
                                                attackCooldown = 30;
                                            }

                                            int skillRoll;
                                            // One skillRoll picks among four skills: below 30 slot
                                            // 0 (action 8), below 50 slot 1 (action 9), below 70
                                            // slot 2 (action 10), above 95 slot 3 (action 11). A
                                            // slot not fully recharged or not affordable lets a
                                            // low roll fall through to the next test. Mana is only
                                            // charged while freeActionTimer is zero, and is floored
                                            // at zero.
                                            if ((skillRoll = GameAssets.randomInt(0, 100)) < 30 && skillCooldowns[0] == skillMaxCooldowns[0] && mana >= BattleScene.actionCosts[kind][1]) {
                                                setAction((byte) 8);
                                                BattleScene.addMessage((byte) 0, kind);
                                                if (freeActionTimer == 0) {
                                                    mana -= BattleScene.actionCosts[kind][1];
                                                }

                                                skillCooldowns[0] = 0;
                                                if (mana <= 0) {
                                                    mana = 0;
                                                }
                                                break;
                                            }

                                            if (skillRoll < 50 && skillCooldowns[1] == skillMaxCooldowns[1] && mana >= BattleScene.actionCosts[kind][2]) {
                                                if (Math.abs(posX - BattleScene.enemies[aiTarget].posX) >= 80 && kind == 0 || kind != 0) {
                                                    // Kind 2 starts a 40-tick skillLoopTimer. Its action
                                                    // 9 loops until that cooldown ends and update drops
                                                    // it to idle.
                                                    if (kind == 2) {
                                                        BattleScene.buffTarget = GameCanvas2.playerIndex;
                                                        skillLoopTimer = 40;
                                                    }

                                                    // Kind 3 buffs fighters[0] by 5% damage and 5% power
                                                    // for 100 draw calls of buffTimer. It saves the old
                                                    // values for draw to restore; damage 80 becomes 84.
                                                    if (kind == 3) {
                                                        BattleScene.fighters[0].buffTimer = 100;
                                                        BattleScene.fighters[0].buffPercent[0] = 5;
                                                        BattleScene.fighters[0].buffPercent[1] = 5;
                                                        BattleScene.fighters[0].savedDamage = BattleScene.fighters[0].damage;
                                                        BattleScene.fighters[0].damage = (short) (BattleScene.fighters[0].damage * (100 + BattleScene.fighters[0].buffPercent[0]) / 100);
                                                        BattleScene.fighters[0].savedPower = BattleScene.fighters[0].power;
                                                        BattleScene.fighters[0].power = (short) (BattleScene.fighters[0].power * (100 + BattleScene.fighters[0].buffPercent[1]) / 100);
                                                    }

                                                    setAction((byte) 9);
                                                    BattleScene.addMessage((byte) 1, kind);
                                                    if (freeActionTimer == 0) {
                                                        mana -= BattleScene.actionCosts[kind][2];
                                                    }

                                                    skillCooldowns[1] = 0;
                                                    if (mana <= 0) {
                                                        mana = 0;
                                                    }
                                                }
                                                break;
                                            }

                                            if (skillRoll < 70 && skillCooldowns[2] == skillMaxCooldowns[2] && Math.abs(posX - BattleScene.enemies[aiTarget].posX) > 60
                                                    && mana >= BattleScene.actionCosts[kind][3] && skillLevel >= 1) {
                                                setAction((byte) 10);
                                                BattleScene.addMessage((byte) 2, kind);
                                                if (freeActionTimer == 0) {
                                                    mana -= BattleScene.actionCosts[kind][3];
                                                }

                                                skillCooldowns[2] = 0;
                                                if (mana <= 0) {
                                                    mana = 0;
                                                }
                                                break;
                                            }

                                            if (skillRoll > 95 && skillCooldowns[3] == skillMaxCooldowns[3] && Math.abs(posX - BattleScene.enemies[aiTarget].posX) > 60
                                                    && mana >= BattleScene.actionCosts[kind][4] && skillLevel == 2) {
                                                setAction((byte) 11);
                                                BattleScene.addMessage((byte) 3, kind);
                                                if (freeActionTimer == 0) {
                                                    mana -= BattleScene.actionCosts[kind][4];
                                                }

                                                skillCooldowns[3] = 0;
                                                if (mana <= 0) {
                                                    mana = 0;
                                                }
                                            }
                                            break;
                                        }

                                        if (posX - BattleScene.enemies[aiTarget].posX > BattleScene.enemies[aiTarget].hitboxWidth + 100) {
                                            facing = 3;
                                            break;
                                        }

                                        if (BattleScene.enemies[aiTarget].posX - posX > hitboxWidth + 100) {
                                            facing = 1;
                                            break;
                                        }

                                        if (posX <= 20) {
                                            facing = 1;
                                            break;
                                        }

                                        if (posX >= BattleScene.mapWidth - 30) {
                                            facing = 3;
                                        }
                                    }
                                    break;
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 13:
                                case 15:
                                    // This reduces to: kind 2 in action 9 while skillLoopTimer
                                    // runs, or the animation is not yet on its last frame.
                                    // Otherwise the fighter reverses facing and walks off after
                                    // the attack.
                                    if (kind == 2 && (kind != 2 || action == 9) && (kind != 2 || action != 9 || skillLoopTimer != 0)
                                            || frame < GameTables.animationTable[kind][action].length - 1) {
                                        break;
                                    }

                                    if (facing == 1) {
                                        facing = 3;
                                    } else {
                                        facing = 1;
                                    }

                                    setAction((byte) 12);
                                    break;
                                case 14:
                                    if (++guardTicks >= 20) {
                                        guardTicks = 0;
                                        setAction((byte) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            case 1: {
                if (action == 4) {
                    if (tableKind != 18 && tableKind != 31 && tableKind != 12 && tableKind != 29 && tableKind != 27) {
                        if (frame == 0) {
                            EffectRenderer.addEffect(drawX, drawY - 10, 20, facing != 3 ? 0 : 1, 9999);
                            frame = 1;
                        }
                    } else {
                        updateFrameFlags(action, facing != 3);
                        if (tableKind == 18 && frame == 8 || tableKind == 31 && frame == 5 || tableKind == 12 && frame == 5
                                || (tableKind == 29 || tableKind == 27) && frame == 6) {
                            EffectRenderer.addEffect(drawX + (facing == 3 ? 81 : -71), drawY - 10, 20, facing != 3 ? 0 : 1, 1031);
                            setAction((byte) 29);
                            return;
                        }
                    }

                    frame++;
                    if (frame >= 5 && commandPending) {
                        fireCallback();
                        commandPending = false;
                    }
                    break;
                }

                if (action == 8 && (tableKind == 15 || tableKind == 23)) {
                    moveBy(facing == 1 ? 6 : -6, 0);
                }

                // Action 21 follows the rise table indexed by 34 - frameTimer, so frameTimer must
                // stay between 0 and 34. From index 4 on, each tick draws the next flame frame and
                // the fighter takes the controlled fighter's damage. flameStep walks flameFrames
                // and stops after its 28 entries.
                if (action == 21) {
                    byte[] rise = {0, 0, 0, 0, -11, 0, -3, 0, -12, 0, 9, 0, -37, 0, -21, 0, 0, 0, 0, 0, -1, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 76, 0, 0, 0, 0};
                    byte[] flameFrames = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6,
                            6};
                    moveBy(0, rise[34 - frameTimer]);
                    if (34 - frameTimer >= 4 && BattleScene.flameStep <= flameFrames.length - 1) {
                        takeDamage(BattleScene.fighters[GameCanvas2.playerIndex].damage, 0, false, BattleScene.enemies[0].posX > posX);
                        byte flameX = (byte) -BattleScene.flameOffsets[BattleScene.flameStep][0];
                        byte flameY = (byte) -BattleScene.flameOffsets[BattleScene.flameStep][2];
                        GameAssets.drawFrameBytes((short) 328, GameTables.effectFrames[53], GameTables.effectClips[53], drawX - 10 + flameX, drawY + 5 + flameY, flameFrames[BattleScene.flameStep], true, 1000);
                        BattleScene.flameStep++;
                    }
                } else if (action == 0 && pendingLoops > 0 && --pendingLoops == 0) {
                    fireCallback();
                }

                if (!SceneLoader.ready && commandPending && lastOrder != 2 && lastOrder != 18 && (action == 2 || action == 18)) {
                    setAction(savedAction);
                    frame = savedFrame;
                }

                // Knockback gravity: knockbackY grows by gravity (4) each tick, up to 15. A
                // launch of -12 gives moveStepY -10, -6, -2, 2, 6 on the following ticks. So the
                // fighter rises, then falls until moveBy clamps it to groundY.
                knockbackY += gravity;
                knockbackY = (byte) Math.min(15, knockbackY);
                moveStepX = knockbackX;
                moveStepY = knockbackY - gravity / 2;
                switch (facing) {
                    case 1:
                        updateFrameFlags(action, true);
                        break;
                    case 3:
                        updateFrameFlags(action, false);
                        break;
                    default:
                        break;
                }

                if (action == 12 && walkPending) {
                    if (walkingLeft) {
                        if (posX > targetX) {
                            facing = 3;
                        }

                        if (posX <= targetX) {
                            posX = targetX;
                            fireCallback();
                            setAction((byte) 0);
                            commandPending = false;
                            walkPending = false;
                        }
                    } else {
                        if (posX < targetX) {
                            facing = 1;
                        }

                        if (posX >= targetX) {
                            posX = targetX;
                            fireCallback();
                            setAction((byte) 0);
                            commandPending = false;
                            walkPending = false;
                        }
                    }
                }

                if ((action == 18 || action == 2 || action == 14) && (tableKind != 26 || tableKind == 13 && action != 14)) {
                    moveBy(action != 18 && (action != 2 && action != 14 || frame >= 1) ? 0 : moveStepX, moveStepY);
                }

                switch (tableKind) {
                    case 11:
                        if (action == 13 && frame == 2 && frameTimer == getTableValue(action, (byte) 2) - 1) {
                            BattleScene.addEffect(BattleScene.enemyEffects, 7, drawX + (facing == 3 ? -60 : 0), drawY, facing == 3 ? -15 : 15, 0, projectileDamage, 0);
                        }
                        break;
                    default:
                        break;
                }

                frameTimer--;
                if (frameTimer <= 0) {
                    frame++;
                }

                if (action == 12) {
                    moveBy(facing == 1 ? moveSpeed : -moveSpeed, 0);
                }

                if (frame == GameTables.animationTable[tableKind][action].length) {
                    if (tableKind == 26 && action == 23) {
                        setAction((byte) 0);
                        return;
                    }

                    // Kind 17 chooses its next move only when an animation ends. With scriptedBattle set
                    // it just returns to idle.
                    if (tableKind == 17) {
                        if (!walkPending) {
                            if (!GameCanvas2.scriptedBattle) {
                                // Every behaviour block below requires SceneLoader.ready, health
                                // left, no scripted walk, stateChanged, no targetMode, scriptedBattle
                                // clear and state 1. targetIndex is refreshed only every 50 ticks
                                // and otherwise reuses the last choice.
                                if (SceneLoader.ready && health > 0 && !walkPending && BattleScene.stateChanged && !BattleScene.targetMode && !GameCanvas2.scriptedBattle && BattleScene.state == 1) {
                                    if (GameCanvas.tick % 50 == 0) {
                                        targetIndex = findNearestHero();
                                    }

                                    int heroX = BattleScene.fighters[targetIndex].posX;
                                    int selfX = posX;
                                    switch (action) {
                                        case 0:
                                            if (heroX < selfX) {
                                                facing = 3;
                                            } else {
                                                facing = 1;
                                            }

                                            if (Math.abs(heroX - selfX) < attackRadius) {
                                                setAction(GameAssets.randomInt(0, 50) < 25 ? (byte) 17
                                                        : GameAssets.randomInt(0, 50) < 25 ? (byte) 8 : (byte) 13);
                                                break;
                                            }

                                            setAction((byte) 12);
                                            if (GameAssets.randomInt(0, 100) < 50 && posX > StageMap.cameraX && posX < StageMap.cameraX + StageMap.screenWidth) {
                                                EffectRenderer.addEffect(posX, posY, 0, 0, 1000);
                                                if (heroX > 50 && heroX < BattleScene.mapWidth - 70) {
                                                    posX = heroX + 30;
                                                    setAction((byte) 8);
                                                }
                                            }
                                            break;
                                        case 12:
                                            if (Math.abs(heroX - selfX) < attackRadius) {
                                                if (heroX < selfX) {
                                                    facing = 3;
                                                } else {
                                                    facing = 1;
                                                }

                                                setAction(GameAssets.randomInt(0, 50) < 25 ? (byte) 17
                                                        : GameAssets.randomInt(0, 50) < 25 ? (byte) 8 : (byte) 13);
                                            }
                                            break;
                                        case 16:
                                            if (Math.abs(heroX - selfX) < attackRadius) {
                                                if (heroX < selfX) {
                                                    facing = 3;
                                                } else {
                                                    facing = 1;
                                                }

                                                setAction(GameAssets.randomInt(0, 50) < 25 ? (byte) 17
                                                        : GameAssets.randomInt(0, 50) < 25 ? (byte) 8 : (byte) 13);
                                            }

                                            if (GameAssets.randomInt(0, 100) < 50 && posX > StageMap.cameraX && posX < StageMap.cameraX + StageMap.screenWidth) {
                                                EffectRenderer.addEffect(posX, posY, 0, 0, 1000);
                                                if (heroX > 50 && heroX < BattleScene.mapWidth - 70) {
                                                    posX = heroX + 30;
                                                    setAction((byte) 8);
                                                }
                                            }
                                            break;
                                        default:
                                            if (action != 4) {
                                                setAction((byte) 0);
                                            }
                                            break;
                                    }
                                }
                            } else {
                                setAction((byte) 0);
                            }
                        }
                    } else if (tableKind == 14 || tableKind == 16) {
                        if (SceneLoader.ready && health > 0 && !walkPending && BattleScene.stateChanged && !BattleScene.targetMode && !GameCanvas2.scriptedBattle && BattleScene.state == 1) {
                            if (GameCanvas.tick % 10 == 0) {
                                targetIndex = findNearestHero();
                            }

                            int heroX = BattleScene.fighters[targetIndex].posX;
                            int selfX = posX;
                            switch (action) {
                                case 0:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1) {
                                        if (heroX < selfX) {
                                            facing = 3;
                                        } else {
                                            facing = 1;
                                        }

                                        if (Math.abs(heroX - selfX) > attackRadius) {
                                            setAction((byte) 12);
                                        }

                                        int roll = GameAssets.randomInt(0, 100);
                                        // Within reach, a roll below 50 picks action 13, below 75
                                        // a walk, otherwise idle. restTimer blocks this for
                                        // 50 ticks after each attack.
                                        if (restTimer == 0 && Math.abs(heroX - selfX) <= attackRadius) {
                                            setAction(roll < 50 ? (byte) 13 : roll < 75 ? (byte) 12 : (byte) 0);
                                        }
                                    }
                                    break;
                                case 8:
                                case 13:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1) {
                                        restTimer = 50;
                                        setAction((byte) 0);
                                    }
                                    break;
                                case 12:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1) {
                                        int roll = GameAssets.randomInt(0, 100);
                                        if (restTimer == 0 && Math.abs(heroX - selfX) < attackRadius) {
                                            setAction(roll < 50 ? (byte) 13 : roll < 75 ? (byte) 12 : (byte) 0);
                                            if (action == 13 || action == 8) {
                                                if (heroX < selfX) {
                                                    facing = 3;
                                                } else {
                                                    facing = 1;
                                                }
                                            }
                                        }
                                    }

                                    if (posX <= 60 && facing == 3) {
                                        facing = 1;
                                    }

                                    if (posX >= StageMap.cameraX + StageMap.screenWidth - 80) {
                                    }
                                    break;
                                default:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1 && action != 4) {
                                        setAction((byte) 0);
                                    }
                                    break;
                            }
                        }
                    } else if (tableKind == 20) {
                        if (SceneLoader.ready && health > 0 && !walkPending && BattleScene.stateChanged && !BattleScene.targetMode && !GameCanvas2.scriptedBattle && BattleScene.state == 1) {
                            if (GameCanvas.tick % 10 == 0) {
                                targetIndex = findNearestHero();
                            }

                            int heroX = BattleScene.fighters[targetIndex].posX;
                            int selfX = posX;
                            switch (action) {
                                case 0:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1) {
                                        if (heroX < selfX) {
                                            facing = 3;
                                        } else {
                                            facing = 1;
                                        }

                                        if (Math.abs(heroX - selfX) > attackRadius) {
                                            setAction((byte) 12);
                                        }

                                        int roll = GameAssets.randomInt(0, 100);
                                        if (restTimer == 0 && Math.abs(heroX - selfX) <= attackRadius) {
                                            setAction(roll < 25 ? (byte) 13
                                                    : roll < 50 ? (byte) 8 : roll < 90 ? (byte) 12 : (byte) 0);
                                        }
                                    }
                                    break;
                                case 8:
                                case 13:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1) {
                                        restTimer = 50;
                                        setAction((byte) 0);
                                    }
                                    break;
                                case 12:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1) {
                                        int roll = GameAssets.randomInt(0, 100);
                                        if (restTimer == 0 && Math.abs(heroX - selfX) < attackRadius) {
                                            setAction(roll < 25 ? (byte) 13
                                                    : roll < 50 ? (byte) 8 : roll < 90 ? (byte) 12 : (byte) 0);
                                            if (action == 13 || action == 8) {
                                                if (heroX < selfX) {
                                                    facing = 3;
                                                } else {
                                                    facing = 1;
                                                }
                                            }
                                        }
                                    }

                                    if (posX <= 60 && facing == 3) {
                                        facing = 1;
                                    }

                                    if (posX >= StageMap.cameraX + StageMap.screenWidth - 80) {
                                    }
                                    break;
                                default:
                                    if (frame >= GameTables.animationTable[kind][action].length - 1 && action != 4) {
                                        setAction((byte) 0);
                                    }
                                    break;
                            }
                        }
                    } else if (tableKind == 26) {
                        rollBossAction();
                    } else if (tableKind == 24) {
                        rollDashAction();
                    } else if (tableKind == 25 || tableKind == 21 || tableKind == 22) {
                        rollAttackAction();
                    } else if (action == 14 || GameCanvas.tick % 10 == 0 && GameAssets.randomInt(0, 100) < 5) {
                        setAction((byte) 17);
                    } else if (action == 16 || action == 17 || action == 18 || action == 2 || action == 13
                            || action == 21 || action == 9 || action == 8) {
                        setAction((byte) 0);
                    }

                    if (commandPending) {
                        fireCallback();
                        setAction((byte) 0);
                        commandPending = false;
                    }

                    frame = 0;
                }

                if (kind != 5 && kind != 6 && kind != 32 && kind != 7 && kind != 10 && kind != 11 && kind != 12 && kind != 9 && kind != 13
                        && kind != 29 && kind != 31 && kind != 30 && kind != 27) {
                    break;
                }

                rollDefenseAction();
                break;
            }
            default:
                break;
        }

        // drawX and drawY are only brought up to posX and posY after the hitbox is built. So
        // updateAttackBox works from the previous tick's draw position but the current posY.
        updateAttackBox(frameId);
        drawX = posX;
        drawY = posY;
    }

    public final void setAction(byte newAction) {
        frame = 0;
        action = newAction;
        frameTimer = 0;
    }

    public final void setPendingLoops(int loops) {
        pendingLoops = loops;
        setAction((byte) 0);
    }

    private int findNearestHero() {
        int minDistance = 10000;
        for (int index = 0; index < BattleScene.fighters.length; index++) {
            if (BattleScene.fighters[index].health > 0 && minDistance > Math.abs(BattleScene.fighters[index].posX - posX)) {
                minDistance = Math.abs(BattleScene.fighters[index].posX - posX);
                targetIndex = index;
            }
        }

        return targetIndex;
    }

    private static boolean isHeroBelowPercent(int percent) {
        boolean found = false;
        BattleScene.itemTargets = new byte[1];
        byte count = 0;
        for (int index = 0; index < BattleScene.fighters.length; index++) {
            if (BattleScene.fighters[index].health < BattleScene.fighters[index].maxHealth * percent / 100) {
                BattleScene.itemTargets[count] = (byte) index;
                count++;
                found = true;
                index = BattleScene.fighters.length;
            }
        }

        return found;
    }

    private byte findNearestEnemy() {
        byte nearest = -1;
        int minDistance = 10000;
        for (int index = 0; index < BattleScene.enemies.length; index++) {
            if (BattleScene.enemies[index].health > 0 && minDistance > Math.abs(BattleScene.enemies[index].posX - posX)) {
                minDistance = Math.abs(BattleScene.enemies[index].posX - posX);
                nearest = (byte) index;
            }
        }

        return nearest;
    }

    private static byte findWeakestHero() {
        byte weakest = 0;
        int minHealth = 10000;
        for (int index = 0; index < BattleScene.fighters.length; index++) {
            if (BattleScene.fighters[index].health > 0 && minHealth > BattleScene.fighters[index].health) {
                minHealth = BattleScene.fighters[index].health;
                weakest = (byte) index;
            }
        }

        return weakest;
    }

    private void rollBossAction() {
        if (SceneLoader.ready && health > 0 && !walkPending && BattleScene.stateChanged && !BattleScene.targetMode && !GameCanvas2.scriptedBattle && BattleScene.state == 1) {
            switch (action) {
                case 0:
                    randomRoll = (byte) GameAssets.randomInt(0, 100);
                    if (randomRoll < 50) {
                        setAction((byte) 13);
                        return;
                    }
                    if (randomRoll < 70) {
                        setAction((byte) 8);
                        return;
                    }
                    if (randomRoll < 90) {
                        setAction((byte) 9);
                        return;
                    }
                    if (randomRoll < 100) {
                        setAction((byte) 17);
                        return;
                    }
                    break;
                default:
                    if (action != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
        }
    }

    private void rollAttackAction() {
        if (SceneLoader.ready && health > 0 && !walkPending && BattleScene.stateChanged && !BattleScene.targetMode && !GameCanvas2.scriptedBattle && BattleScene.state == 1) {
            if (GameCanvas.tick % 50 == 0) {
                targetIndex = findNearestHero();
            }

            int heroX = BattleScene.fighters[targetIndex].posX;
            int selfX = posX;
            switch (action) {
                case 0:
                    if (heroX < selfX) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }

                    randomRoll = (byte) GameAssets.randomInt(0, 100);
                    if (posX > StageMap.cameraX && posX < StageMap.cameraX + StageMap.screenWidth - 100) {
                        if (randomRoll < 50 && Math.abs(BattleScene.fighters[targetIndex].posX - posX) < attackRadius) {
                            setAction((byte) 13);
                            return;
                        }
                        if (randomRoll < 70) {
                            setAction((byte) 8);
                            return;
                        }
                        if (randomRoll < 90) {
                            setAction((byte) 9);
                            return;
                        }
                        if (randomRoll < 100) {
                            setAction((byte) 17);
                            return;
                        }
                        break;
                    }

                    setAction((byte) 12);
                    return;
                default:
                    if (action != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
        }
    }

    private void rollDashAction() {
        if (SceneLoader.ready && health > 0 && !walkPending && BattleScene.stateChanged && !BattleScene.targetMode && !GameCanvas2.scriptedBattle && BattleScene.state == 1) {
            if (GameCanvas.tick % 50 == 0) {
                targetIndex = findNearestHero();
            }

            int heroX = BattleScene.fighters[targetIndex].posX;
            int selfX = posX;
            switch (action) {
                case 0:
                    if (heroX < selfX) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }

                    randomRoll = (byte) GameAssets.randomInt(0, 100);
                    if (posX > StageMap.cameraX && posX < StageMap.cameraX + StageMap.screenWidth - hitboxWidth) {
                        if (randomRoll < 50) {
                            setAction(Math.abs(BattleScene.fighters[targetIndex].posX - posX) < 40 ? (byte) 13 : (byte) 8);
                            return;
                        }
                        if (randomRoll < 90) {
                            setAction((byte) 9);
                            return;
                        }
                        if (randomRoll < 100) {
                            setAction((byte) 17);
                            return;
                        }
                    }
                    break;
                default:
                    if (action != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
        }
    }

    private void rollDefenseAction() {
        byte tableKind = kind;
        if (kind == 30) {
            tableKind = 10;
        }

        if (kind == 32) {
            tableKind = 6;
        }

        if (SceneLoader.ready && health > 0 && !walkPending && BattleScene.stateChanged && !BattleScene.targetMode && BattleScene.state == 1) {
            if (GameCanvas.tick % 50 == 0) {
                targetIndex = findNearestHero();
            }

            int heroX = BattleScene.fighters[targetIndex].posX;
            int selfX = posX;
            byte nextAction;
            switch (action) {
                case 0:
                    if (heroX < selfX) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }

                    if (Math.abs(heroX - selfX) < attackRadius && frame >= GameTables.animationTable[tableKind][action].length - 2) {
                        setAction(GameAssets.randomInt(0, 50) < 10 ? (byte) 17 : kind == 30 ? (byte) 9 : (byte) 13);
                        if (tableKind != 13 && tableKind != 29) {
                            return;
                        }

                        int roll = GameAssets.randomInt(0, 50);
                        setAction(roll < 10 ? (byte) 17 : roll < 20 ? (byte) 28 : kind == 30 ? (byte) 9 : (byte) 13);
                        return;
                    }

                    nextAction = 12;
                    break;
                case 2:
                    if (frame == 1) {
                        if (heroX < selfX) {
                            facing = 3;
                            return;
                        }

                        facing = 1;
                        return;
                    }
                    return;
                case 9:
                case 13:
                    if (posX <= 0 || posX >= 570) {
                        setAction((byte) 17);
                    }

                    if (Math.abs(heroX - selfX) < attackRadius && frame >= GameTables.animationTable[tableKind][action].length - 2) {
                        if (heroX < selfX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }

                        int roll = GameAssets.randomInt(0, 50);
                        setAction(roll < 20 ? (byte) 17 : kind == 30 ? (byte) 9 : (byte) 13);
                        if (tableKind != 13 && tableKind != 29) {
                            return;
                        }

                        nextAction = roll < 20 ? (byte) 17 : roll < 30 ? (byte) 28 : kind == 30 ? (byte) 9 : (byte) 13;
                        break;
                    }
                    return;
                case 12:
                    if (tableKind != 6) {
                        if (Math.abs(heroX - selfX) < sightRange) {
                            moveSpeed = 5;
                        } else {
                            moveSpeed = 4;
                        }
                    }

                    if (Math.abs(heroX - selfX) < attackRadius) {
                        if (heroX < selfX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }

                        setAction(GameAssets.randomInt(0, 100) < 30 ? (byte) 17 : kind == 30 ? (byte) 9 : (byte) 13);
                        if (tableKind == 13 || tableKind == 29) {
                            int roll = GameAssets.randomInt(0, 50);
                            setAction(roll < 30 ? (byte) 17 : roll < 40 ? (byte) 28 : kind == 30 ? (byte) 9 : (byte) 13);
                        }
                    }

                    if (posX > 0 && posX < 570 && (GameCanvas.tick % 10 != 0 || GameAssets.randomInt(0, 100) >= 5)) {
                        return;
                    }

                    nextAction = 17;
                    break;
                case 17:
                    if (Math.abs(heroX - selfX) < attackRadius && frame >= GameTables.animationTable[tableKind][action].length - 2) {
                        if (heroX < selfX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }

                        setAction(GameAssets.randomInt(0, 50) < 10 ? (byte) 17 : kind == 30 ? (byte) 9 : (byte) 13);
                        if (tableKind != 13 && tableKind != 29) {
                            return;
                        }

                        int roll = GameAssets.randomInt(0, 50);
                        setAction(roll < 10 ? (byte) 17 : roll < 20 ? (byte) 28 : kind == 30 ? (byte) 9 : (byte) 13);
                        return;
                    }
                    return;
                case 28:
                    if (Math.abs(heroX - selfX) < attackRadius && frame >= GameTables.animationTable[tableKind][action].length - 2) {
                        nextAction = 0;
                        break;
                    }
                    return;
                default:
                    return;
            }

            setAction(nextAction);
        }
    }

    public final void queueCommand(byte order) {
        lastOrder = order;
        commandPending = true;
        setAction(order);
    }

    public final void setCallback(ScriptRunner runner, String tag) {
        callback = runner;
        callbackTag = tag;
    }

    private void fireCallback() {
        callback.seekTo(callbackTag);
        callback = null;
        callbackTag = null;
    }

    /**
     * walkingLeft is not set here; it must already match the direction to targetX.
     */
    public final void startMoveTo(int destinationX, int destinationY) {
        targetX = destinationX;
        setAction((byte) 12);
        walkPending = true;
    }

    public final void takeDamage(int amount, int knockType, boolean critical, boolean fromRight) {
        // Power serves as the armor value here.
        short armor = power;
        int dealt = amount * (100 - (armor <= 25 ? (byte) armor
                : armor > 25 && armor <= 45 ? (byte) (25 + (armor - 25) / 2) : (byte) (35 + (armor - 45) / 3))) / 100 * (critical ? 2 : 1);
        if (damageFlag) {
            damageFlag = false;
        } else {
            lastDamage = dealt;
        }

        byte tableKind = kind;
        if (kind == 30) {
            tableKind = 10;
        }

        if (kind == 32) {
            tableKind = 6;
        }

        if (BattleScene.fighters[GameCanvas2.playerIndex].kind == kind && mode == 0 && bonusCharge > 0 && rangeLimit < 100) {
            bonusCharge = 0;
            bonusReady = false;
        }

        if (guarding) {
            guarding = false;
        }

        if (!SceneLoader.ready) {
            savedAction = action;
            savedFrame = (byte) frame;
        }

        if (attackLock > 0) {
            return;
        }

        if (mode == 0) {
            if (skipAnimation) {
                attackLock = 1;
            } else {
                attackLock = 12;
                if (action != 14 && action != 27) {
                    setAction((byte) 2);
                }
            }
        }

        if (action != 27) {
            EffectRenderer.addEffect(drawX, drawY - 20, 35, facing != 1 ? 0 : 1, 9000);
        }

        int roll = GameAssets.randomInt(0, 100);
        // Fighters with tableKind above 4 that have an action 14 animation guard on a roll below
        // 40. They lose a quarter of the mitigated damage, enter action 14 for 15 ticks of
        // guardTimer, and get invulnTimer from characterStats column 4. Kind 13 never guards this
        // way. The number shown is lastDamage, not the quarter taken.
        if (tableKind > 4 && roll < 40 && GameTables.animationTable[tableKind][14] != null && action != 14 && tableKind != 13) {
            int blocked = dealt / 4;
            setAction((byte) 14);
            guardTimer = 15;
            health = Math.max(0, health - blocked);
            invulnTimer = GameTables.characterStats[tableKind][4];
            GameCanvas2.addDamageText(critical ? 362 : kind < 5 ? 361 : 85, lastDamage, posX + hitboxWidth / 4, kind == 26 ? posY - hitboxHeight / 2 + 30 : posY - hitboxHeight - 10);
            return;
        }

        // A playable fighter already in action 14 absorbs the hit if it has mana for actionCosts
        // column 5. The cost is waived while freeActionTimer is above zero. Only a quarter reaches
        // health: 60 becomes 15.
        if (tableKind < 5 && action == 14 && mana >= BattleScene.actionCosts[tableKind][5]) {
            if (freeActionTimer == 0) {
                mana -= BattleScene.actionCosts[tableKind][5];
            }

            if (mana < 0) {
                setAction((byte) 0);
                mana = 0;
            }

            int blocked = dealt / 4;
            lastDamage = blocked;
            health = Math.max(0, health - blocked);
            invulnTimer = GameTables.characterStats[tableKind][4];
            GameCanvas2.addDamageText(critical ? 362 : kind < 5 ? 361 : 85, lastDamage, posX + hitboxWidth / 4, kind == 26 ? posY - hitboxHeight / 2 + 30 : posY - hitboxHeight - 10);
            return;
        }

        if (tableKind != BattleScene.fighters[GameCanvas2.playerIndex].kind && tableKind < 5 && action != 14 && aiFlags[1] == 3 && mana >= BattleScene.actionCosts[tableKind][5] && GameAssets.randomInt(0, 100) < 30) {
            if (freeActionTimer == 0) {
                mana -= BattleScene.actionCosts[tableKind][5];
            }

            setAction((byte) 14);
            if (mana < 0) {
                setAction((byte) 0);
                mana = 0;
            }

            int blocked = dealt / 4;
            health = Math.max(0, health - blocked);
            GameCanvas2.addDamageText(critical ? 362 : kind < 5 ? 361 : 85, lastDamage, posX + hitboxWidth / 4, kind == 26 ? posY - hitboxHeight / 2 + 30 : posY - hitboxHeight - 10);
            return;
        }

        GameCanvas2.addDamageText(critical ? 362 : kind < 5 ? 361 : 85, lastDamage, posX + hitboxWidth / 4, kind == 26 ? posY - hitboxHeight / 2 + 30 : posY - hitboxHeight - 10);
        health = Math.max(0, health - dealt);
        boolean heavy = tableKind == 20 || tableKind == 21 || tableKind == 22 || tableKind == 26 || tableKind == 17 || tableKind == 25 || tableKind == 15 || tableKind == 23;
        if (action != 27 && BattleScene.state != 16 && health <= 0) {
            frame = 0;
            action = 4;
        }

        if (!BattleScene.busy && ((heavy || tableKind == 13) && (action == 8 || action == 9 || action == 13) && GameAssets.randomInt(0, 100) < 90
                || (tableKind == 15 || tableKind == 23) && (action == 0 || action == 17) && GameAssets.randomInt(0, 100) < 15) || action == 21) {
            attackLock = 6;
            return;
        }

        if (tableKind == 16 && action == 13) {
            attackLock = 6;
            return;
        }

        if (action != 27 && !BattleScene.busy && BattleScene.state != 16 && !stuck && tableKind != 26) {
            if (fromRight) {
                switch (facing) {
                    case 1:
                        facing = 3;
                        break;
                    default:
                        break;
                }
            } else {
                switch (facing) {
                    case 3:
                        facing = 1;
                        break;
                    default:
                        break;
                }
            }
        }

        stuck = false;
        if (health > 0 && mode == 1 && !heavy && GameAssets.randomInt(0, 100) > 90) {
            setAction((byte) 13);
            return;
        }

        if (mode == 1) {
            switch (knockType) {
                case 0:
                    if (action == 18) {
                        setAction((byte) 18);
                        if (!heavy) {
                            knockbackX = fromRight ? 5 : -5;
                            knockbackY = -12;
                        } else if (!GameCanvas2.scriptedBattle && !BattleScene.busy) {
                            randomRoll = (byte) GameAssets.randomInt(0, 100);
                            if (randomRoll < 20) {
                                setAction((byte) 13);
                            } else if (randomRoll < 30) {
                                setAction((byte) 8);
                            } else if (randomRoll < 40 && GameTables.animationTable[tableKind][9] != null) {
                                setAction((byte) 9);
                            } else if (randomRoll < 100) {
                                setAction((byte) 2);
                            }
                        }
                    } else {
                        if (!heavy) {
                            knockbackX = fromRight ? 5 : -5;
                            knockbackY = 0;
                        }

                        if (tableKind > 4 && roll == 0 && GameTables.animationTable[tableKind][14] != null) {
                            guardTimer = 15;
                            setAction((byte) 14);
                        } else {
                            setAction((byte) 2);
                        }

                        if (!GameCanvas2.scriptedBattle && heavy && !BattleScene.busy) {
                            randomRoll = (byte) GameAssets.randomInt(0, 100);
                            if (randomRoll < 20) {
                                setAction((byte) 13);
                            } else if (randomRoll < 30) {
                                setAction((byte) 8);
                            } else if (randomRoll < 40 && GameTables.animationTable[tableKind][9] != null) {
                                setAction((byte) 9);
                            } else if (randomRoll < 100) {
                                setAction((byte) 2);
                            }
                        }
                    }

                    attackLock = 6;
                    break;
                case 2:
                    setAction((byte) 18);
                    if (!heavy) {
                        knockbackX = fromRight ? 5 : -5;
                        knockbackY = -10;
                    } else if (!GameCanvas2.scriptedBattle && !BattleScene.busy) {
                        randomRoll = (byte) GameAssets.randomInt(0, 100);
                        if (randomRoll < 20) {
                            setAction((byte) 13);
                        } else if (randomRoll < 30) {
                            setAction((byte) 8);
                        } else if (randomRoll < 40 && GameTables.animationTable[tableKind][9] != null) {
                            setAction((byte) 9);
                        } else if (randomRoll < 100) {
                            knockbackX = fromRight ? 5 : -5;
                            knockbackY = -10;
                            setAction((byte) 18);
                        }
                    }

                    attackLock = 6;
                    break;
                default:
                    break;
            }
        }

        GameAssets.randomInt(0, 100);
        if (action != 27 && BattleScene.state != 16 && health <= 0) {
            setAction((byte) 4);
        }
    }

    /**
     * Builds the attack rectangle in attackBox from the sprite frame. Outside actions 8 to 11, 13
     * and 15 the rectangle gets zero size. hitboxValues is static scratch shared by all fighters
     * and is rewritten on every call.
     */
    private void updateAttackBox(int spriteFrame) {
        hitboxValues[0] = 0;
        hitboxValues[1] = 0;
        hitboxValues[2] = 0;
        hitboxValues[3] = 0;
        if (action != 13 && action != 15 && action != 8 && action != 9 && action != 10 && action != 11) {
            attackBox[3] = 0;
            attackBox[2] = 0;
            return;
        }

        switch (kind) {
            case 0:
                switch (spriteFrame) {
                    case 10:
                    case 11:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 60;
                        hitboxValues[3] = 49;
                        break;
                    case 13:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 66;
                        hitboxValues[3] = 49;
                        break;
                    case 17:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 5;
                        hitboxValues[2] = 69;
                        hitboxValues[3] = 56;
                        if (action == 10) {
                            hitboxValues[0] = 0;
                            hitboxValues[1] = 5;
                            hitboxValues[2] = 109;
                            hitboxValues[3] = 81;
                        }
                        break;
                    case 18:
                    case 19:
                        if (action == 10) {
                            hitboxValues[0] = 0;
                            hitboxValues[1] = 5;
                            hitboxValues[2] = 109;
                            hitboxValues[3] = 81;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (spriteFrame) {
                    case 12:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 8;
                        hitboxValues[2] = 76;
                        hitboxValues[3] = 77;
                        break;
                    case 21:
                    case 22:
                    case 25:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 76;
                        hitboxValues[3] = 67;
                        break;
                    case 23:
                        if (action == 11) {
                            hitboxValues[0] = 0;
                            hitboxValues[1] = 5;
                            hitboxValues[2] = 109;
                            hitboxValues[3] = 81;
                        }
                        break;
                    case 24:
                    case 35:
                    case 36:
                    case 37:
                        if (action != 9 && action != 11) {
                            break;
                        }

                        hitboxValues[0] = -20;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 100;
                        hitboxValues[3] = 56;
                        break;
                    case 30:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 85;
                        hitboxValues[3] = 62;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (spriteFrame) {
                    case 8:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 55;
                        hitboxValues[3] = 70;
                        break;
                    case 11:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 44;
                        hitboxValues[3] = 70;
                        break;
                    case 15:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 48;
                        hitboxValues[3] = 70;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (spriteFrame) {
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (action == 13) {
                            hitboxValues[0] = 0;
                            hitboxValues[1] = 0;
                            hitboxValues[2] = 21;
                            hitboxValues[3] = 26;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 32:
                switch (spriteFrame) {
                    case 5:
                    case 6:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 21;
                        hitboxValues[3] = 26;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (spriteFrame) {
                    case 5:
                    case 7:
                    case 8:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 37;
                        hitboxValues[3] = 64;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (spriteFrame) {
                    case 12:
                    case 13:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 51;
                        hitboxValues[3] = 47;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (spriteFrame) {
                    case 16:
                        hitboxValues[0] = -17;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 47;
                        hitboxValues[3] = 75;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (spriteFrame) {
                    case 8:
                    case 9:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 77;
                        hitboxValues[3] = 53;
                        break;
                    case 11:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 108;
                        hitboxValues[3] = 26;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (spriteFrame) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 15:
                        if (action == 13) {
                            hitboxValues[0] = 0;
                            hitboxValues[1] = 0;
                            hitboxValues[2] = 90;
                            hitboxValues[3] = 90;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                hitboxValues[0] = 0;
                hitboxValues[1] = 0;
                hitboxValues[2] = 47;
                hitboxValues[3] = 19;
                break;
            case 21:
                switch (spriteFrame) {
                    case 8:
                        hitboxValues[0] = -17;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 38;
                        hitboxValues[3] = 61;
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (spriteFrame) {
                    case 5:
                        hitboxValues[0] = 0;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 59;
                        hitboxValues[3] = 68;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (spriteFrame) {
                    case 16:
                        hitboxValues[0] = -20;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 40;
                        hitboxValues[3] = 68;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                switch (spriteFrame) {
                    case 7:
                    case 8:
                        hitboxValues[0] = -20;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 47;
                        hitboxValues[3] = 42;
                        if (frame == 9) {
                            hitboxValues[0] = -44;
                        }

                        if (frame == 10) {
                            hitboxValues[0] = -67;
                        }
                        break;
                    case 10:
                        hitboxValues[0] = -20;
                        hitboxValues[1] = 0;
                        hitboxValues[2] = 30;
                        hitboxValues[3] = 42;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        attackBox[0] = (short) (kind < 5 && facing == 3 || kind >= 5 && facing == 1 ? drawX + offsetX + GameTables.frameWidths[kind][spriteFrame][0] - hitboxValues[0] - hitboxValues[2]
                : drawX + offsetX + hitboxValues[0]);
        attackBox[1] = (short) (posY + hitboxValues[1]);
        attackBox[2] = hitboxValues[2];
        attackBox[3] = hitboxValues[3];
    }
}
