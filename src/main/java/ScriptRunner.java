/*
 * Runs one event script: parseLine reads header lines that set the trigger and collects numbered
 * step lines, compileScript turns the steps into a tree, and stepScript is called each frame to
 * test the trigger and move the tree forward. Each tree node is a Vector block holding its kind,
 * its state and a cursor, and each leaf is a String[] of command text, state and path.
 * advanceBlock walks the blocks, runCommand executes a leaf, and seekTo marks a leaf done and
 * updates every block above it. A command that must wait hands its path to another object through
 * setCallback or setListener and returns, so its step stays pending until seekTo is called with
 * that path. Conditions and values go through small parsers (evalCondition, evalExpression,
 * parseValue) that read static game state held in other classes.
 */
import java.util.Vector;

public final class ScriptRunner
{
    /**
     * Root block from compileScript, always kind 1 (sequential). Its element 1 reads "end" once
     * the last top-level step has finished; stepScript and isFinished test exactly that.
     */
    private Vector script;
    /**
     * Step texts gathered by parseLine in source order; compileScript empties this and sets it to
     * null, so steps must all be parsed before compiling.
     */
    private Vector pendingLines;
    /**
     * Value of the "type" header line; nothing in this class reads it after parseLine stores it.
     */
    public String type;
    /**
     * Slot in SceneLoader.scratch for this event, from the "id" header. A non-zero value there
     * stops the script from starting, and the return and complete commands write their value into
     * it.
     */
    private int eventId;
    /**
     * Frame count from the latest "wait" step. It is static, so every runner shares one value;
     * this class only writes it.
     */
    static int waitFrames;
    /**
     * Set by the return command and handled later in the same stepScript call, which resets the
     * tree if allowed and sets SceneLoader.ready.
     */
    private boolean returnPending;
    /**
     * Trigger kind from the condition header: 0 area, 1 sprite, 2 null, 3 nextArea, 4 expression,
     * and -1 for an unknown kind.
     */
    private int conditionType;
    /**
     * NPC indexes named by a sprite condition; each one is tested in order until the first hit.
     */
    private int[] spriteIds;
    /**
     * Trigger rectangle {x, y, width, height} for area and nextArea, with x stored one less than
     * written in the script.
     */
    private int[] areaRect;
    /**
     * Condition text for kind 4, passed to evalCondition on every frame that the trigger is
     * tested.
     */
    private String expression;
    /**
     * True while the script is running. stepScript only advances the tree while it is set; return,
     * and complete with a positive value, clear it.
     */
    boolean blocking;
    /**
     * Whether the test point was inside areaRect at the last check. It starts true, so when the
     * point is already inside at the start, the area fires only after the point has left once and
     * come back.
     */
    private boolean inArea;
    /**
     * From the keyOK header; when true, an area trigger also needs GameCanvas.okPressed on the
     * frame the point is inside. A sprite condition forces it false.
     */
    private boolean keyOk;
    /**
     * Live length of the front part of the array that mergeTeam compacts; syncTeam sets it before
     * each merge.
     */
    private static byte teamCount;
    /**
     * Result of the last mergeTeam call: the members left over after removing the active party, or
     * null when none remain.
     */
    private static byte[] team;
    /**
     * Scene id, position and direction saved by setScene and handed over by restoreScene when a
     * return or complete step runs.
     */
    private static int sceneId;
    private static int sceneX;
    private static int sceneY;
    private static int sceneDir;
    /**
     * Set true by setScene; while it is true, the return and complete commands call restoreScene.
     * Only setScene writes it in this class.
     */
    static boolean sceneActive;
    /**
     * Lock flag from setScene, passed on as the fourth argument of setPendingPosition.
     */
    private static boolean sceneLock;
    /**
     * Set by breakBattle and cleared again by the next return or complete step.
     */
    private static boolean battleFlag;
    /**
     * Work flags for evalCondition and evalExpression. Each call overwrites its flag, so both
     * methods copy it to a local before recursing, and both are static synchronized on the class,
     * so only one thread at a time can be inside either of them.
     */
    private static boolean condNegated;
    private static boolean exprNegated;

    /**
     * Starts with an empty tree and inArea true; header and step lines are then fed through
     * parseLine, and compileScript is called once after the last one.
     */
    public ScriptRunner() {
        this.script = new Vector();
        this.returnPending = false;
        this.inArea = true;
        this.pendingLines = null;
        this.pendingLines = new Vector();
    }

    /**
     * Builds the tree from the collected steps. It drops pendingLines, so it runs once per runner
     * and after all parseLine calls. With no step lines it prints an error and returns, leaving
     * script as the empty Vector from the constructor.
     */
    public final void compileScript() {
        if (this.pendingLines.size() == 0) {
            System.out.println("script error!!!");
            return;
        }
        final String[] array = new String[this.pendingLines.size()];
        this.pendingLines.copyInto(array);
        this.pendingLines.removeAllElements();
        this.pendingLines = null;
        // The root gets path "" and kind 1, so top-level steps run one after another and carry the
        // paths "|3", "|4" and so on.
        this.script = buildBlock(array, 0, array.length, "", 1);
    }

    /**
     * Called once per frame. When eventId is non-negative and its scratch entry is non-zero,
     * nothing runs; the return and complete commands write that entry. The trigger is checked only
     * while not already running and while SceneLoader.ready is set. It is also checked only when
     * the current NPC stands at homeX and homeY + 1.
     */
    public final void stepScript() {
        if (this.eventId >= 0 && SceneLoader.scratch[this.eventId] != 0) {
            return;
        }
        if (!this.blocking && SceneLoader.ready) {
            // x and y start at the NPC's home point; for sprite and nextArea conditions they are
            // moved below to a probe point chosen by the NPC's direction.
            int x = GameCanvas2.npcs[GameCanvas2.currentNpcIndex].homeX;
            int y = GameCanvas2.npcs[GameCanvas2.currentNpcIndex].homeY;
            if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX == x && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY == y + 1) {
                // Offsets per direction: 0 gives (+8, -24), 1 gives (+24, -8), 2 gives (+8, +8)
                // and 3 gives (-8, -8). For example, home (100, 200) with direction 1 tests the
                // point (124, 192). Any other direction leaves the point at home.
                if (this.conditionType == 1 || this.conditionType == 3) {
                    switch (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].direction) {
                        case 0: {
                            x += 8;
                            y -= 24;
                            break;
                        }
                        case 1: {
                            x += 24;
                            y -= 8;
                            break;
                        }
                        case 2: {
                            x += 8;
                            y += 8;
                            break;
                        }
                        case 3: {
                            x -= 8;
                            y -= 8;
                            break;
                        }
                    }
                }
                // Exactly one case runs, and every path through each case ends in break, so no
                // case falls into the next; a kind that no case matches never sets blocking.
                switch (this.conditionType) {
                    case 0:
                    case 3: {
                        // Area modes fire on entry only. inArea latches while the point is inside
                        // and clears when it leaves. With keyOk false, entering fires at once.
                        // With keyOk true, the point must be inside while GameCanvas.okPressed
                        // is set, and inArea stays false, so this is rechecked on every frame
                        // spent inside.
                        if (this.inArea) {
                            if (!GameAssets.rectsOverlap(x, y, 0, 0, this.areaRect[0], this.areaRect[1], this.areaRect[2], this.areaRect[3])) {
                                this.inArea = false;
                                break;
                            }
                            break;
                        } else if (GameAssets.rectsOverlap(x, y, 0, 0, this.areaRect[0], this.areaRect[1], this.areaRect[2], this.areaRect[3])) {
                            if (!this.keyOk) {
                                this.inArea = true;
                                this.blocking = true;
                                break;
                            }
                            if (GameCanvas.okPressed) {
                                this.blocking = true;
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case 1: {
                        // Sprite mode fires only with okPressed set and screenMode at 7. It tests
                        // each listed NPC that is visible. The NPC's box is 16x16 at its position,
                        // or 32 wide for spriteType 6 or 10, shifted 16 left when such a sprite
                        // faces 2 or 3. Only the first hit is handled, because the breaks below
                        // leave the for loop.
                        if (this.spriteIds != null && GameCanvas.okPressed) {
                            for (int i = 0; i < this.spriteIds.length; ++i) {
                                if (GameCanvas.screenMode == 7 && GameCanvas2.npcs[this.spriteIds[i]].visible && GameAssets.rectsOverlap(x, y, 0, 0, GameCanvas2.npcs[this.spriteIds[i]].posX + ((GameCanvas2.npcs[this.spriteIds[i]].facing == 3 || GameCanvas2.npcs[this.spriteIds[i]].facing == 2) ? ((GameCanvas2.npcs[this.spriteIds[i]].spriteType != 10 && GameCanvas2.npcs[this.spriteIds[i]].spriteType != 6) ? 0 : (-16)) : 0), GameCanvas2.npcs[this.spriteIds[i]].posY, (GameCanvas2.npcs[this.spriteIds[i]].spriteType != 10 && GameCanvas2.npcs[this.spriteIds[i]].spriteType != 6) ? 16 : 32, 16)) {
                                    this.blocking = true;
                                    // The hit NPC is halted unless its spriteType is 64. Unless
                                    // its animState is 13, it is also turned through applyAnimation
                                    // toward the current NPC, by x first and then by y. It turns
                                    // only when spriteMotions has an entry for that facing.
                                    if (GameCanvas2.npcs[this.spriteIds[i]].spriteType != 64) {
                                        GameCanvas2.npcs[this.spriteIds[i]].halted = true;
                                        if (GameCanvas2.npcs[this.spriteIds[i]].animState != 13) {
                                            if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX > GameCanvas2.npcs[this.spriteIds[i]].posX) {
                                                if (GameTables.spriteMotions[GameCanvas2.npcs[this.spriteIds[i]].spriteType][2] != null) {
                                                    GameCanvas2.npcs[this.spriteIds[i]].frameIndex = 0;
                                                    GameCanvas2.npcs[this.spriteIds[i]].applyAnimation((byte)2, true);
                                                    break;
                                                }
                                                break;
                                            }
                                            else if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX < GameCanvas2.npcs[this.spriteIds[i]].posX) {
                                                if (GameTables.spriteMotions[GameCanvas2.npcs[this.spriteIds[i]].spriteType][2] != null) {
                                                    GameCanvas2.npcs[this.spriteIds[i]].frameIndex = 0;
                                                    GameCanvas2.npcs[this.spriteIds[i]].applyAnimation((byte)2, false);
                                                    break;
                                                }
                                                break;
                                            }
                                            else {
                                                if ((GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 60 && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 6) && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY > GameCanvas2.npcs[this.spriteIds[i]].posY) {
                                                    if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 60 && GameTables.spriteMotions[GameCanvas2.npcs[this.spriteIds[i]].spriteType][0] != null) {
                                                        GameCanvas2.npcs[this.spriteIds[i]].frameIndex = 0;
                                                        GameCanvas2.npcs[this.spriteIds[i]].applyAnimation((byte)0, false);
                                                        break;
                                                    }
                                                    break;
                                                }
                                                else {
                                                    if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 6 && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY < GameCanvas2.npcs[this.spriteIds[i]].posY && GameTables.spriteMotions[GameCanvas2.npcs[this.spriteIds[i]].spriteType][1] != null) {
                                                        GameCanvas2.npcs[this.spriteIds[i]].frameIndex = 0;
                                                        GameCanvas2.npcs[this.spriteIds[i]].applyAnimation((byte)1, false);
                                                        break;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // The null condition starts the script every time this point is reached, that
                    // is on each frame the gate, ready flag and position tests pass while the
                    // script is idle.
                    case 2: {
                        this.blocking = true;
                        break;
                    }
                    // The expression is evaluated again on every idle frame that passes the tests
                    // above, so the script starts on the first frame it holds.
                    case 4: {
                        if (evalCondition(this.expression)) {
                            this.blocking = true;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // Advancing starts on the same frame the trigger fires. A sequential block acts on at most
        // one command per call, so a run of plain commands takes one frame per step.
        if (this.blocking) {
            advanceBlock(this.script);
            if (((String)this.script.elementAt(1)).equals("end")) {
                this.blocking = false;
                // The tree is reset, and SceneLoader.ready restored, only when the event slot is
                // still 0 or there is no slot; a script that stored a non-zero value stays
                // finished and leaves ready as it was.
                if (this.eventId < 0 || SceneLoader.scratch[this.eventId] == 0) {
                    resetBlock(this.script);
                    SceneLoader.ready = true;
                }
            }
        }
        // Runs after a return step in the same call. ready is set again even when a stored
        // non-zero value keeps the tree from being reset.
        if (this.returnPending) {
            if (this.eventId < 0 || SceneLoader.scratch[this.eventId] == 0) {
                resetBlock(this.script);
            }
            SceneLoader.ready = true;
            this.returnPending = false;
        }
    }

    /**
     * Reads one source line. Lines starting with type, id, condition or keyOK set the header; any
     * other line whose first word contains a '.' is a step, and everything after its first space
     * is kept, so "3. move 0,40,80" adds "move 0,40,80". Other lines, and steps with no text after
     * the number, are dropped.
     */
    public final void parseLine(final String line) {
        final String firstWord;
        if ((firstWord = firstWord(line)).equals("type")) {
            this.type = splitArgs(line, " ")[1].trim();
            return;
        }
        if (firstWord.equals("id")) {
            // Without an id line, eventId stays 0 and scratch[0] gates the script. A negative id
            // turns that gate off, and return values are then not stored.
            this.eventId = parseValue(splitArgs(line, " ")[1]);
            return;
        }
        if (firstWord.equals("condition")) {
            final String[] parts;
            final String argument = (parts = splitArgs(line, " "))[1];
            // The condition arguments are the second space-separated token, so they cannot contain
            // spaces. The token holds no space, so indexOf gives -1 and the whole token is kept.
            // For example, "condition area,10,20,32,32" sets conditionType 0 and areaRect to {9, 20,
            // 32, 32}.
            final String condition = argument.substring(argument.indexOf(32) + 1, argument.length());
            final String[] args;
            if ((args = splitArgs(condition, ","))[0].equals("area")) {
                this.conditionType = 0;
                this.areaRect = new int[] { parseValue(args[1]) - 1, parseValue(args[2]), parseValue(args[3]), parseValue(args[4]) };
                return;
            }
            if (args[0].equals("nextArea")) {
                this.conditionType = 3;
                this.areaRect = new int[] { parseValue(args[1]) - 1, parseValue(args[2]), parseValue(args[3]), parseValue(args[4]) };
                return;
            }
            // For example, "condition sprite,2,5" gives spriteIds {2, 5}; each id is read by
            // parseValue, so names such as temp are allowed too.
            if (args[0].equals("sprite")) {
                this.spriteIds = new int[args.length - 1];
                for (int i = 0; i < this.spriteIds.length; ++i) {
                    this.spriteIds[i] = parseValue(args[i + 1]);
                }
                this.conditionType = 1;
                this.keyOk = false;
                return;
            }
            if (args[0].equals("null")) {
                this.conditionType = 2;
                return;
            }
            // The condition was split on commas, so only the text up to the first comma becomes
            // the expression; "condition expression,event[2]=1" stores "event[2]=1".
            if (args[0].equals("expression")) {
                this.conditionType = 4;
                this.expression = args[1];
                return;
            }
            // An unrecognised condition kind leaves conditionType at -1. No case in stepScript handles
            // -1, so the script never starts on its own.
            this.conditionType = -1;
        }
        else {
            // Any value other than the exact word "true" turns keyOk off.
            if (firstWord.equals("keyOK")) {
                this.keyOk = splitArgs(line, " ")[1].equals("true");
                return;
            }
            if (firstWord.indexOf(".") != -1) {
                final String step;
                if (!(step = line.substring(line.indexOf(" ") + 1, line.length()).trim()).equals("")) {
                    this.pendingLines.addElement(step);
                }
            }
        }
    }

    /**
     * Drops only the space character; tabs and other whitespace stay. Used on if and loop
     * conditions, so the argument " a = 1" becomes "a=1".
     */
    private static String stripSpaces(final String text) {
        final StringBuffer out;
        (out = new StringBuffer()).append("");
        for (int i = 0; i < text.length(); ++i) {
            final char c;
            if ((c = text.charAt(i)) != ' ') {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Block layout: [0] kind (1 sequential, 0 parallel), [1] state, [2] current child index, then the children.
    private Vector buildBlock(final String[] lines, final int start, final int end, final String path, int kind) {
        // Children start at index 3. In a nested block (start > 0), the opening line lines[start - 1]
        // becomes child 3. The range passed in runs through the closing line, so the closer is
        // always the last child. Each step's path is the chain of Vector indices from the root.
        // For example, the lines "wait 5", "if x=1", "move 0,4,4", "endIf" give "wait 5" the path
        // "|3" and put the rest in a nested block at "|4": the if line at "|4|3", the move at
        // "|4|4" and endIf at "|4|5".
        int index = 3;
        // The kind is stored as text and read back with parseValue; the cursor starts at 3, the
        // first child.
        final Vector block = new Vector();
        block.addElement(kind + "");
        block.addElement("ready");
        block.addElement("3");
        if (start > 0) {
            block.addElement(new String[] { lines[start - 1], "ready", path + "|" + index++ });
        }
        for (int i = start; i < end; ++i) {
            final String childPath = path + "|" + index++;
            final String firstWord;
            // Each opener takes its whole range, closer included, as one nested block, and i jumps
            // to the closer so the scan carries on after it. sync builds a kind 0 (parallel)
            // block; {, if and loop build kind 1. An else line is not an opener: it stays a leaf
            // inside its if block for findElse to find.
            if ((firstWord = firstWord(lines[i])).equals("{")) {
                final int matchingEnd = findMatchingEnd(lines, i, "{", "}");
                block.addElement(buildBlock(lines, i + 1, matchingEnd + 1, childPath, 1));
                i = matchingEnd;
            }
            else if (firstWord.equals("if")) {
                final int matchingEnd = findMatchingEnd(lines, i, "if", "endIf");
                block.addElement(buildBlock(lines, i + 1, matchingEnd + 1, childPath, 1));
                i = matchingEnd;
            }
            else if (firstWord.equals("loop")) {
                final int matchingEnd = findMatchingEnd(lines, i, "loop", "endLoop");
                block.addElement(buildBlock(lines, i + 1, matchingEnd + 1, childPath, 1));
                i = matchingEnd;
            }
            else if (firstWord.equals("sync")) {
                final int matchingEnd = findMatchingEnd(lines, i, "sync", "endSync");
                block.addElement(buildBlock(lines, i + 1, matchingEnd + 1, childPath, 0));
                i = matchingEnd;
            }
            else {
                // Every plain line becomes a leaf that starts "ready" and carries its own path.
                block.addElement(new String[] { lines[i], "ready", childPath });
            }
        }
        return block;
    }

    /**
     * Looks only at direct leaf children from index 3; an else inside a nested if lives in a
     * nested Vector and is skipped. Returns the index of the first else found, or -1.
     */
    private int findElse(final Vector block) {
        for (int i = 3; i < block.size(); ++i) {
            final Object element;
            if (!((element = block.elementAt(i)) instanceof Vector)) {
                if (matches(firstWord(((String[])element)[0]), "else") == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Depth starts at 0 and the opener at start counts itself, so the first closer that brings depth
     * back to 0 is its own. Nested pairs of the same kind are passed over. Only exact first words
     * count.
     */
    private int findMatchingEnd(final String[] lines, final int start, final String opener, final String closer) {
        int depth = 0;
        for (int i = start; i < lines.length; ++i) {
            final String firstWord;
            if (matches(firstWord = firstWord(lines[i]), opener) == 0) {
                ++depth;
            }
            else if (matches(firstWord, closer) == 0 && --depth == 0) {
                return i;
            }
        }
        // -1 when no matching closer follows.
        return -1;
    }

    /**
     * Public entry that finishes the step at path. The path must be one that buildBlock produced
     * for this runner's tree; commands that wait pass exactly that path to setCallback or
     * setListener.
     */
    public final void seekTo(final String path) {
        seekPath(this.script, path);
    }

    /**
     * Marks the step at path as done and updates every block on the way down. path starts with '|'.
     * The text up to the next '|' is this level's index, and the rest is passed to that child. The
     * returned state tells the caller whether this whole block has now reached "end".
     */
    private String seekPath(final Vector block, final String path) {
        // An empty block counts as ended at once.
        final int size;
        if ((size = block.size()) > 0) {
            int next;
            // For "|4|5", next is 2, so this level's index is 4 and the rest, "|5", is passed down
            // to child 4.
            if ((next = path.indexOf('|', 1)) == -1) {
                next = path.length();
            }
            final int kind;
            // A parallel block checks only the children between its opener (index 3) and its
            // closer (last), so neither of those two lines ever has to end. The block is "end"
            // only when every child in between has ended.
            if ((kind = parseValue((String)block.elementAt(0))) == 0) {
                String state = "end";
                for (int i = 4; i < block.size() - 1; ++i) {
                    Object child;
                    if ((child = block.elementAt(i)) instanceof Vector) {
                        final Vector childBlock = (Vector)child;
                        // Only the child on the path is updated; the others are just read for
                        // their state.
                        if (i == parseValue(path.substring(1, next))) {
                            final String childState;
                            if (!(childState = seekPath(childBlock, path.substring(next, path.length()))).equals("end")) {
                                state = "ready";
                            }
                        }
                        else if (!((String)childBlock.elementAt(1)).equals("end")) {
                            state = "ready";
                        }
                    }
                    else {
                        if (i == parseValue(path.substring(1, next))) {
                            ((String[])child)[1] = "end";
                        }
                        if (!((String[])child)[1].equals("end")) {
                            state = "ready";
                        }
                    }
                }
                block.setElementAt(state, 1);
                return state;
            }
            // In a sequential block the cursor goes up by one from its stored value rather than
            // being set from the path, so the steps of a sequential block must finish in cursor
            // order.
            if (kind == 1) {
                final Object element;
                if ((element = block.elementAt(parseValue(path.substring(1, next)))) instanceof Vector) {
                    final String childState;
                    if ((childState = seekPath((Vector)element, path.substring(next, path.length()))).equals("end")) {
                        block.setElementAt((parseValue((String)block.elementAt(2)) + 1) + "", 2);
                        // The block ends only when the finished child is its last one, which is
                        // the closer of a nested block or the last line of the root.
                        if (parseValue(path.substring(1, next)) == block.size() - 1) {
                            block.setElementAt("end", 1);
                            return "end";
                        }
                        return "ready";
                    }
                    else {
                        return "ready";
                    }
                }
                else {
                    block.setElementAt((parseValue((String)block.elementAt(2)) + 1) + "", 2);
                    ((String[])block.elementAt(parseValue(path.substring(1, next))))[1] = "end";
                    if (parseValue(path.substring(1, next)) == block.size() - 1) {
                        block.setElementAt("end", 1);
                        return "end";
                    }
                    return "ready";
                }
            }
            // Any kind other than 0 or 1 counts as ended.
            return "end";
        }
        return "end";
    }

    /**
     * Moves a block forward by one unit of work; an empty or ended block is left as it is. A
     * parallel block (kind 0) gives every child between opener and closer a turn on each call. A
     * sequential block (kind 1) acts on the child at its cursor: it recurses into a nested block,
     * interprets a control line, or runs one command.
     */
    private void advanceBlock(final Vector block) {
        if (block.size() <= 0) {
            return;
        }
        if (((String)block.elementAt(1)).equals("end")) {
            return;
        }
        final int kind;
        switch (kind = parseValue((String)block.elementAt(0))) {
            case 0: {
                // Leaves that are already running or done are passed to runCommand too, which acts
                // only on "ready".
                for (int i = 4; i < block.size() - 1; ++i) {
                    final Object element;
                    if ((element = block.elementAt(i)) instanceof Vector) {
                        advanceBlock((Vector)element);
                    }
                    else {
                        runCommand((String[])element);
                    }
                }
                break;
            }
            case 1: {
                // The cursor is read once here; the branches below either use it or store a new
                // value before recursing.
                int cursor = parseValue((String)block.elementAt(2));
                final Object child;
                if ((child = block.elementAt(cursor)) instanceof Vector) {
                    advanceBlock((Vector)child);
                    return;
                }
                final String line;
                final String firstWord;
                // The loop header always sits at index 3. resetBlock marks every child "ready"
                // again and sets the cursor to 3, so cursor (read as 3 before the reset) + 1
                // enters the body. A false condition jumps to endLoop and marks it done, which
                // ends the block.
                if ((firstWord = firstWord(line = ((String[])child)[0])).equals("loop")) {
                    if (evalCondition(stripSpaces(argumentPart(line)))) {
                        resetBlock(block);
                        ++cursor;
                        block.setElementAt(cursor + "", 2);
                        advanceBlock(block);
                        break;
                    }
                    // A false loop test moves the cursor to endLoop and marks it done; endLoop is
                    // the last child, so seekPath reports the loop block as ended and its parent
                    // moves on.
                    block.setElementAt((block.size() - 1) + "", 2);
                    seekTo(((String[])block.elementAt(block.size() - 1))[2]);
                }
                else if (firstWord.equals("if")) {
                    // A true condition enters the then branch at cursor + 1. A false one goes to
                    // the line after else, or with no else to endIf, which ends the block. For
                    // example, with children "if a=1", "move", "else", "wait 5", "endIf" at
                    // indexes 3 to 7, false starts at 6 and true starts at 4 and later meets else
                    // at 5.
                    if (evalCondition(stripSpaces(argumentPart(line)))) {
                        ++cursor;
                    }
                    else {
                        final int elseIndex;
                        if ((elseIndex = findElse(block)) == -1) {
                            block.setElementAt((block.size() - 1) + "", 2);
                            seekTo(((String[])block.elementAt(block.size() - 1))[2]);
                            return;
                        }
                        cursor = elseIndex + 1;
                    }
                    block.setElementAt(cursor + "", 2);
                    advanceBlock(block);
                }
                else if (firstWord.equals("sync") || firstWord.equals("{")) {
                    block.setElementAt((cursor + 1) + "", 2);
                    advanceBlock(block);
                }
                else if (firstWord.equals("else")) {
                    block.setElementAt((block.size() - 1) + "", 2);
                    seekTo(((String[])block.elementAt(block.size() - 1))[2]);
                }
                else if (!firstWord.equals("endSync") && !firstWord.equals("}") && !firstWord.equals("endIf")) {
                    // Back to the loop header at index 3 to test again in the same call; a true
                    // test resets every step in the body to "ready" before the next pass.
                    if (firstWord.equals("endLoop")) {
                        block.setElementAt(3 + "", 2);
                        advanceBlock(block);
                    }
                    else {
                        runCommand((String[])child);
                    }
                }
                else {
                    // The cursor is raised and then seekTo marks the closer done; as the closer is
                    // the last child, its block ends and the blocks above are updated.
                    block.setElementAt((parseValue((String)block.elementAt(2)) + 1) + "", 2);
                    seekTo(((String[])child)[2]);
                }
                break;
            }
        }
    }

    /**
     * Puts a block and everything below it back to the start: state "ready", cursor 3, every leaf
     * "ready"; the kind is kept. Used to rerun a whole script and at the start of each loop pass.
     */
    private void resetBlock(final Vector block) {
        for (int i = 0; i < block.size(); ++i) {
            final Object child = block.elementAt(i);
            switch (i) {
                case 0: {
                    break;
                }
                case 1: {
                    block.setElementAt("ready", 1);
                    break;
                }
                case 2: {
                    block.setElementAt(3 + "", 2);
                    break;
                }
                default: {
                    if (child instanceof Vector) {
                        resetBlock((Vector)child);
                        break;
                    }
                    ((String[])child)[1] = "ready";
                    break;
                }
            }
        }
    }

    /**
     * Executes a leaf only if it is still "ready", and marks it "go" first so that a step that
     * waits is not started again on later frames. Most arguments are the second space-separated
     * token split on commas, so an argument cannot contain a space. Steps that wait register this
     * runner and the step's path with another object and return; all others reach the seekTo at
     * the end and finish in this call.
     */
    private void runCommand(final String[] step) {
        if (step[1].equals("ready")) {
            step[1] = "go";
            final String firstWord = firstWord(step[0]);
            System.out.println("command===" + firstWord);
            if (firstWord.equals("ctrl")) {
                // The assignment sets SceneLoader.ready from the argument. "ctrl true" also hands
                // the current NPC back to the player and turns camera following on; "ctrl false"
                // leaves both as they are.
                if (SceneLoader.ready = parseBool(splitArgs(step[0], " ")[1])) {
                    GameCanvas2.currentNpcIndex = GameCanvas2.playerIndex;
                    StageMap.followingTarget = true;
                }
                refreshNpcState();
            }
            else if (firstWord.equals("input")) {
                // Waits: the first argument becomes keyPrompt and GameCanvas2 receives the step's
                // path through setCallback.
                GameCanvas2.keyPrompt = parseValue(splitArgs(splitArgs(step[0], " ")[1], ",")[0]);
                GameCanvas2.setCallback(this, step[2]);
                return;
            }
            else if (firstWord.equals("groupstart")) {
                // Unlocks the talents menu and shows a fixed message; the step does not wait.
                GameCanvas.talentsUnlocked = true;
                GameCanvas.showDialog(new String[] { "\u6210\u957f\u529f\u80fd\u83dc\u5355\u5f00\u542f!" });
            }
            else if (firstWord.equals("press")) {
                // Simulates a key: the code is stored, keyPressed is called directly, and
                // keysLocked is set true; complete and isfight set keysLocked false again.
                GameCanvas2.injectedKey = parseValue(splitArgs(splitArgs(step[0], " ")[1], ",")[0]);
                GameCanvas2.keyInjected = true;
                GameCanvas.keysLocked = true;
                GameCanvas.instance.keyPressed(GameCanvas2.injectedKey);
            }
            else if (firstWord.equals("teachInfo")) {
                String text;
                // "null" sets keyPrompt to -1. Anything else puts every fighter with health left
                // back to action 0.
                if (!(text = step[0].substring(step[0].indexOf(" "), step[0].length()).trim()).equals("null")) {
                    for (int i = 0; i < BattleScene.fighters.length; ++i) {
                        if (BattleScene.fighters[i].health > 0) {
                            BattleScene.fighters[i].setAction((byte)0);
                            BattleScene.busy = false;
                        }
                    }
                }
                else {
                    GameCanvas2.keyPrompt = -1;
                }
                GameCanvas2.setBanner(text);
            }
            else if (firstWord.equals("set")) {
                final String[] args;
                // Takes name,formula and stores through setVariable. For example, "set
                // event[5],event[5]+1" adds 1 to scratch[5]. The formula cannot contain a comma or
                // a space, as it comes from the comma-split token.
                setVariable((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0], args[1]);
            }
            else if (firstWord.equals("shakeXY")) {}
            else if (firstWord.equals("setLayer")) {
                final String[] args;
                // Arguments npc,offset; the offset is cast to byte before it is stored in
                // depthOffset.
                GameCanvas2.npcs[parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0])].depthOffset = (byte)parseValue(args[1]);
            }
            else if (firstWord.equals("setNpcStatus")) {
                final String[] args;
                final int npc;
                // The status picks one of five anim states, so it must be 0 to 4. For example,
                // "setNpcStatus 2,1" sets NPC 2's animState and nextAnimState to 13 and restarts
                // its frames at 0.
                final byte status = (byte)parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[1]);
                final byte[] states = { -1, 13, 14, 17, 40 };
                GameCanvas2.npcs[npc = parseValue(args[0])].animState = (GameCanvas2.npcs[npc].nextAnimState = states[status]);
                GameCanvas2.npcs[npc].frameIndex = 0;
            }
            else if (firstWord.equals("stop")) {
                final String[] args;
                // Arguments npc,frames. The NPC gets the callback before the wait timer is
                // started, and the step waits.
                final int frames = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[1]);
                GameCanvas2.npcs[parseValue(args[0])].setCallback(this, step[2]);
                GameCanvas2.npcs[parseValue(args[0])].setWaitTimer(frames);
                return;
            }
            else if (firstWord.equals("stopBattle")) {
                final String[] args;
                // Arguments index,side,loops; side 0 picks an enemy and any other value a fighter.
                // The step waits for that unit's callback.
                final int loops = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[2]);
                final int side = parseValue(args[1]);
                final int index = parseValue(args[0]);
                if (side == 0) {
                    BattleScene.enemies[index].setCallback(this, step[2]);
                    BattleScene.enemies[index].setPendingLoops(loops);
                    return;
                }
                BattleScene.fighters[index].setCallback(this, step[2]);
                BattleScene.fighters[index].setPendingLoops(loops);
                return;
            }
            else if (firstWord.equals("setSenceBG")) {
                final String[] args;
                // Only the first argument is read; it is cast to byte for sceneCover.
                GameCanvas2.sceneCover = (byte)parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
            }
            else if (firstWord.equals("setNpcInitPos")) {
                // The first argument is a bracketed row such as "pos[2]"; only the index is used
                // and it may be a name like temp. The three values go through Short.parseShort, so
                // they must be plain numbers. For example, "setNpcInitPos pos[2],100,80,1" sets
                // row 2 to 100, 80 and 1.
                final String[] args = splitArgs(splitArgs(step[0], " ")[1], ",");
                final int open = args[0].indexOf("[");
                final int close = args[0].indexOf("]");
                final int row = parseValue(args[0].substring(open + 1, close));
                SceneLoader.npcPositions[row][0] = Short.parseShort(args[1]);
                SceneLoader.npcPositions[row][1] = Short.parseShort(args[2]);
                SceneLoader.npcPositions[row][2] = Short.parseShort(args[3]);
            }
            else if (firstWord.equals("debug")) {
                // The text is everything after the first space, so unlike comma-split arguments it
                // may hold spaces and commas; tags are expanded before the dialog opens.
                final String text = expandText(step[0].substring(step[0].indexOf(" "), step[0].length()).trim());
                GameCanvas.openDialog(new String[] { text });
            }
            else if (firstWord.equals("return")) {
                // The value is cast to byte, so only -128 to 127 are kept in the slot. The step is
                // still finished by the seekTo at the end, and stepScript sees returnPending after
                // advanceBlock returns.
                final int value = parseValue(splitArgs(step[0], " ")[1]);
                if (this.eventId >= 0) {
                    SceneLoader.scratch[this.eventId] = (byte)value;
                }
                this.blocking = false;
                this.returnPending = true;
                if (ScriptRunner.sceneActive) {
                    restoreScene();
                }
                if (ScriptRunner.battleFlag) {
                    ScriptRunner.battleFlag = false;
                }
                GameCanvas2.clearHalted();
            }
            else if (firstWord.equals("complete")) {
                // scratch[3] equal to 1 with scratch[4] equal to 0 ends the game before the rest
                // runs. NPC 0 then goes back to speed 2, power mode restores its anim state, and
                // key input is unlocked.
                if (SceneLoader.scratch[3] == 1 && SceneLoader.scratch[4] == 0) {
                    GameCanvas2.endGame();
                }
                GameCanvas2.npcs[0].moveSpeed = 2;
                GameCanvas2.npcs[0].moveSpeedNext = 2;
                if (MapActor.powerMode) {
                    GameCanvas2.npcs[0].setAnimState(-4);
                }
                GameCanvas.keysLocked = false;
                final int value = parseValue(splitArgs(step[0], " ")[1]);
                // Only a positive value clears blocking; with 0 the value is stored and the script
                // carries on to its next step. complete does not set returnPending, so the tree is
                // reset only when stepScript sees it end.
                if (this.eventId >= 0) {
                    SceneLoader.scratch[this.eventId] = (byte)value;
                    if (value > 0) {
                        this.blocking = false;
                    }
                }
                if (ScriptRunner.sceneActive) {
                    restoreScene();
                }
                if (ScriptRunner.battleFlag) {
                    ScriptRunner.battleFlag = false;
                }
                GameCanvas2.clearHalted();
                GameMIDlet.frameDelay = 45;
            }
            else if (firstWord.equals("movehawk")) {
                final String[] args;
                // Arguments npc,x,y,flip; flip 0 moves the NPC with state 42 and any other value
                // with 43. The step waits for the NPC's callback.
                final int flip = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[3]);
                GameCanvas2.npcs[parseValue(args[0])].setCallback(this, step[2]);
                GameCanvas2.npcs[parseValue(args[0])].startMoveTo(parseValue(args[1]), parseValue(args[2]), (flip == 0) ? (byte)42 : (byte)43);
                return;
            }
            else if (firstWord.equals("move")) {
                final String[] args;
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int x = parseValue(args[1]);
                final int y = parseValue(args[2]);
                // In screenMode 19 and 21 the index refers to a BattleScene fighter, otherwise to a map
                // NPC. The fourth argument (0 sets walkingLeft) is read only in the fighter case.
                if (GameCanvas.screenMode != 19 && GameCanvas.screenMode != 21) {
                    GameCanvas2.npcs[index].setCallback(this, step[2]);
                    GameCanvas2.npcs[index].moveStartY = GameCanvas2.npcs[index].posY;
                    GameCanvas2.npcs[index].startMoveTo(x, y, (byte)(-2));
                    return;
                }
                else {
                    BattleScene.fighters[index].setCallback(this, step[2]);
                    BattleScene.fighters[index].startMoveTo(x, y);
                    BattleScene.fighters[index].walkingLeft = (parseValue(args[3]) == 0);
                    return;
                }
            }
            else if (firstWord.equals("enemymove")) {
                final String[] args;
                // Battle-only counterpart of move for enemies; the fourth argument is required
                // here and 0 sets walkingLeft.
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int x = parseValue(args[1]);
                final int y = parseValue(args[2]);
                BattleScene.enemies[index].setCallback(this, step[2]);
                BattleScene.enemies[index].startMoveTo(x, y);
                BattleScene.enemies[index].walkingLeft = (parseValue(args[3]) == 0);
                return;
            }
            else if (firstWord.equals("injuremove")) {
                final String[] args;
                // injuremove and attackmove are handled the same: the map NPC moves to x,y with
                // state 39 and the step waits.
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int x = parseValue(args[1]);
                final int y = parseValue(args[2]);
                GameCanvas2.npcs[index].setCallback(this, step[2]);
                GameCanvas2.npcs[index].startMoveTo(x, y, (byte)39);
                return;
            }
            else if (firstWord.equals("attackmove")) {
                final String[] args;
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int x = parseValue(args[1]);
                final int y = parseValue(args[2]);
                GameCanvas2.npcs[index].setCallback(this, step[2]);
                GameCanvas2.npcs[index].startMoveTo(x, y, (byte)39);
                return;
            }
            else if (firstWord.equals("wait")) {
                // Only stores the count in the shared field; the step itself does not wait and
                // finishes at once through the seekTo below.
                ScriptRunner.waitFrames = parseValue((splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
            }
            else if (firstWord.equals("isfight")) {
                // Sets SceneLoader.phase from the argument, flags BattleScene.stateChanged, and
                // clears keysLocked and scriptedBattle; the step does not wait.
                SceneLoader.phase = parseValue((splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                BattleScene.stateChanged = true;
                GameCanvas.keysLocked = false;
                GameCanvas2.scriptedBattle = false;
            }
            else if (firstWord.equals("npcAppear")) {
                final String[] args;
                // Arguments index,(unused),x,y,direction: args[1] is never read. An NPC in
                // animState 19 keeps that state; any other is set to -1 before place.
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int x = parseValue(args[2]);
                final int y = parseValue(args[3]);
                final int direction = MapActor.parseDirection(args[4]);
                if (GameCanvas2.npcs[index].animState != 19) {
                    GameCanvas2.npcs[index].setAnimState(-1);
                }
                GameCanvas2.npcs[index].place(x, y, direction);
            }
            else if (firstWord.equals("npcDisappear")) {
                GameCanvas2.npcs[parseValue((splitArgs(splitArgs(step[0], " ")[1], ","))[0])].hide();
            }
            else if (firstWord.equals("setenemyDir")) {
                final String[] args;
                // Arguments index,direction; the direction word goes through
                // MapActor.parseDirection and the enemy's frame restarts at 0.
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int direction = MapActor.parseDirection(args[1]);
                BattleScene.enemies[index].facing = direction;
                BattleScene.enemies[index].frame = 0;
            }
            else if (firstWord.equals("setDir")) {
                final String[] args;
                // In screenModes 7, 10 and 1 the index refers to a map NPC, in any other mode to a
                // battle fighter; frames restart at 0 either way.
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int direction = MapActor.parseDirection(args[1]);
                if (GameCanvas.screenMode == 7 || GameCanvas.screenMode == 10 || GameCanvas.screenMode == 1) {
                    GameCanvas2.npcs[index].setHeading(direction);
                    GameCanvas2.npcs[index].frameIndex = 0;
                }
                else {
                    BattleScene.fighters[index].facing = direction;
                    BattleScene.fighters[index].frame = 0;
                }
            }
            else if (firstWord.equals("setFace")) {
                final String[] args;
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                int action;
                // Only actions 0 to 7 are queued and waited for; any other value falls through to
                // the seekTo below and the step ends at once.
                if ((action = parseValue(args[1])) >= 0 && action <= 7) {
                    GameCanvas2.npcs[index].queueAction(action);
                    GameCanvas2.npcs[index].setCallback(this, step[2]);
                    return;
                }
            }
            else if (firstWord.equals("step")) {
                final String[] args;
                // Arguments index,reverse,tiles,onCurrent. When onCurrent is true the current NPC
                // is pushed and index is ignored. The step waits for the pushed NPC's callback.
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final boolean reverse = parseBool(args[1]);
                final int tiles = parseValue(args[2]);
                final boolean onCurrent = parseBool(args[3]);
                int target;
                if (onCurrent) {
                    target = GameCanvas2.currentNpcIndex;
                }
                else {
                    target = index;
                }
                GameCanvas2.npcs[target].startKnockback(reverse, tiles);
                GameCanvas2.npcs[target].setCallback(this, step[2]);
                return;
            }
            else if (firstWord.equals("settalk")) {}
            else if (firstWord.equals("checkItem")) {
                final String[] args;
                final int itemType = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                // The result goes into SceneLoader.tempValue, which scripts read as "temp".
                if (GameCanvas.hasItemOfTypeAtLeast(itemType, (byte)parseValue(args[1]))) {
                    SceneLoader.tempValue = 1;
                }
                else {
                    SceneLoader.tempValue = 0;
                }
            }
            else if (firstWord.equals("showAction")) {
                final String[] args;
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final byte action = (byte)parseValue(args[1]);
                // In screenMode 19 and 21, a third argument of 0 targets an enemy and anything else a
                // fighter. A mapped command of 4 also sets health to 0.
                if (GameCanvas.screenMode == 19 || GameCanvas.screenMode == 21) {
                    // Battle actions index this ten-entry table, so they must be 0 to 9; only
                    // action 8 maps to command 4.
                    final byte[] commands = { 13, 15, 2, 14, 8, 9, 10, 11, 4, 0 };
                    if (parseValue(args[2]) == 0) {
                        BattleScene.enemies[index].queueCommand(commands[action]);
                        BattleScene.enemies[index].setCallback(this, step[2]);
                        if (commands[action] == 4) {
                            BattleScene.enemies[index].health = 0;
                        }
                    }
                    else {
                        BattleScene.fighters[index].queueCommand(commands[action]);
                        BattleScene.fighters[index].setCallback(this, step[2]);
                        if (commands[action] == 4) {
                            BattleScene.fighters[index].health = 0;
                        }
                    }
                    return;
                }
                // Map actions index this 31-entry table, so they must be 0 to 30; for example,
                // action 2 queues animState 13. clearHalted runs before the step returns to wait.
                final byte[] animStates = { -1, 17, 13, 19, 15, 18, 14, 16, 20, 25, 19, 27, 7, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 40, 41, 42, 43, 44, 45, 46 };
                GameCanvas2.npcs[index].queueAnimState(animStates[action]);
                GameCanvas2.npcs[index].setCallback(this, step[2]);
                GameCanvas2.clearHalted();
                return;
            }
            else if (firstWord.equals("saveTeam")) {
                // Both fields now refer to the same array. setTeam, addMan and delMan later assign
                // new arrays to GameCanvas2.party, so formation keeps the one saved here.
                GameCanvas2.formation = GameCanvas2.party;
            }
            else if (firstWord.equals("showText")) {
                final String[] args;
                // Arguments head,side,headColumn,speaker,text. The text parts are rejoined with
                // commas, so "showText 1,0,2,Guard,Stop,there" shows "Stop,there". Spaces and
                // empty parts are lost, because only the token before the first space is read and
                // splitArgs drops empty fields.
                final int head = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int side = parseValue(args[1]);
                GameCanvas.headColumn = parseValue(args[2]);
                final String speaker = args[3];
                final StringBuffer text = new StringBuffer();
                for (int j = 4; j < args.length; ++j) {
                    text.append(args[j]);
                    if (j != args.length - 1) {
                        text.append(",");
                    }
                }
                GameCanvas.showText((byte)head, (byte)side, speaker, expandText(text.toString()));
                refreshNpcState();
            }
            else if (firstWord.equals("showPoem")) {
                final String[] args;
                // Arguments speed,colour,halfColumn,holdFrames,text. Colour codes 1 to 3 pick one
                // of three fixed values; any other code keeps the previous poemColor. Unlike
                // showText, the text parts are joined with no comma between them, and screen mode
                // 51 is set.
                GameCanvas.poemSpeed = (byte)parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int colour = parseValue(args[1]);
                GameCanvas.poemHalfColumn = parseValue(args[2]);
                GameCanvas.poemHoldFrames = parseValue(args[3]);
                switch (colour) {
                    case 1: {
                        GameCanvas.poemColor = 0;
                        break;
                    }
                    case 2: {
                        GameCanvas.poemColor = 16777215;
                        break;
                    }
                    case 3: {
                        GameCanvas.poemColor = 16711935;
                        break;
                    }
                }
                final StringBuffer text;
                (text = new StringBuffer()).append("");
                for (int k = 4; k < args.length; ++k) {
                    text.append(args[k]);
                }
                GameCanvas.poemText = expandText(text.toString());
                GameCanvas.setMode((byte)51);
                refreshNpcState();
            }
            else if (firstWord.equals("showBattleText")) {
                final String[] args;
                // Like showText without the headColumn argument, so the text starts at argument 3;
                // head is passed as an int here.
                final int head = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int side = parseValue(args[1]);
                final String speaker = args[2];
                final StringBuffer text = new StringBuffer();
                for (int l = 3; l < args.length; ++l) {
                    text.append(args[l]);
                    if (l != args.length - 1) {
                        text.append(",");
                    }
                }
                GameCanvas.showText(head, (byte)side, speaker, expandText(text.toString()));
            }
            else if (firstWord.equals("showChoice")) {
                // Ignored in screenMode 19. Every NPC is halted, and the options start at argument 2.
                if (GameCanvas.screenMode != 19) {
                    final String[] args;
                    final boolean simpleHint = parseBool((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                    final String question = expandText(args[1]);
                    final String[] options = new String[args.length - 2];
                    for (int i = 0; i < options.length; ++i) {
                        options[i] = args[i + 2];
                    }
                    for (int j = 0; j < GameCanvas2.npcs.length; ++j) {
                        GameCanvas2.npcs[j].halted = true;
                    }
                    // The step registers no callback, so it finishes at once while the dialog is
                    // shown.
                    GameCanvas2.showDialog(question, options, simpleHint);
                    refreshNpcState();
                }
            }
            else if (firstWord.equals("setScene")) {
                final String[] args;
                // Arguments id,x,y,direction,lock. Nothing moves yet: the values wait in the
                // static fields until a return or complete step calls restoreScene.
                final int id = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int x = parseValue(args[1]);
                final int y = parseValue(args[2]);
                sceneDir = MapActor.parseDirection(args[3]);
                final boolean lock = parseBool(args[4]);
                ScriptRunner.sceneId = id;
                ScriptRunner.sceneX = x;
                ScriptRunner.sceneY = y;
                ScriptRunner.sceneActive = true;
                ScriptRunner.sceneLock = lock;
                refreshNpcState();
            }
            else if (firstWord.equals("setCamera")) {
                GameCanvas2.cameraLocked = false;
                // In map modes, one argument makes the camera follow that NPC index and two give a
                // fixed point. In screenMode 19 and 21, two arguments pick a battle target and side.
                // Either way the step waits for the viewport callback.
                final String[] args = splitArgs(splitArgs(step[0], " ")[1], ",");
                StageMap.centerX = StageMap.screenWidth / 2;
                if (GameCanvas.screenMode != 19 && GameCanvas.screenMode != 21) {
                    if (args.length == 1) {
                        GameCanvas2.currentNpcIndex = (byte)parseValue(args[0]);
                    }
                    else {
                        final int x = parseValue(args[0]);
                        final int y = parseValue(args[1]);
                        GameCanvas2.cameraX = x;
                        GameCanvas2.cameraY = y;
                        GameCanvas2.cameraLocked = true;
                    }
                }
                else if (args.length == 2) {
                    GameCanvas2.cameraLocked = false;
                    BattleScene.cameraTarget = (byte)parseValue(args[0]);
                    BattleScene.cameraOnEnemy = (parseValue(args[1]) == 0);
                }
                else {
                    // With any other argument count in battle, the second argument becomes focusX
                    // and the camera is locked.
                    BattleScene.focusX = (short)parseValue(args[1]);
                    GameCanvas2.cameraLocked = true;
                }
                GameCanvas2.viewport.setListener(this, step[2]);
                StageMap.followingTarget = true;
                refreshNpcState();
                return;
            }
            else if (firstWord.equals("gameOver")) {
                GameCanvas2.endGame();
            }
            else if (firstWord.equals("addManOnce")) {
                final String[] args;
                // Appends the id at onceRecruitCount and then raises the count.
                GameCanvas2.onceRecruits[GameCanvas2.onceRecruitCount] = (byte)parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                ++GameCanvas2.onceRecruitCount;
            }
            else if (firstWord.equals("addMan")) {
                final String[] args;
                final int hero = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                // Fills the first free slot anywhere in the party; setting slot to length ends the
                // loop. GameCanvas2.party is then rebuilt from slots 0-2 only, so a member placed
                // in the reserve is not part of it.
                for (int slot = 0; slot < GameCanvas.party.length; ++slot) {
                    if (GameCanvas.party[slot] == -1) {
                        GameCanvas.party[slot] = (byte)hero;
                        slot = GameCanvas.party.length;
                    }
                }
                byte count = 0;
                for (int slot = 0; slot < 3; ++slot) {
                    if (GameCanvas.party[slot] != -1) {
                        ++count;
                    }
                }
                GameCanvas2.party = new byte[count];
                byte next = 0;
                for (int slot = 0; slot < 3; ++slot) {
                    if (GameCanvas.party[slot] != -1) {
                        GameCanvas2.party[next] = GameCanvas.party[slot];
                        ++next;
                    }
                }
            }
            else if (firstWord.equals("delMan")) {
                final String[] args;
                final int hero = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                // Clears the first slot holding the hero, then rebuilds GameCanvas2.party from
                // slots 0 to 2 as addMan does. For example, slots {2, -1, 5} and "delMan 2" give a
                // party of {5}.
                for (int slot = 0; slot < GameCanvas.party.length; ++slot) {
                    if (GameCanvas.party[slot] == hero) {
                        GameCanvas.party[slot] = -1;
                        slot = GameCanvas.party.length;
                    }
                }
                byte count = 0;
                for (int slot = 0; slot < 3; ++slot) {
                    if (GameCanvas.party[slot] != -1) {
                        ++count;
                    }
                }
                GameCanvas2.party = new byte[count];
                byte next = 0;
                for (int slot = 0; slot < 3; ++slot) {
                    if (GameCanvas.party[slot] != -1) {
                        GameCanvas2.party[next] = GameCanvas.party[slot];
                        ++next;
                    }
                }
            }
            else if (firstWord.equals("setTeam")) {
                final String[] args;
                // Lists the new active party in order; syncTeam then rewrites GameCanvas.party so
                // these members fill slots 0 to 2 and the other former members move behind them.
                final byte[] party = new byte[(args = splitArgs(splitArgs(step[0], " ")[1], ",")).length];
                for (int i = 0; i < party.length; ++i) {
                    party[i] = (byte)parseValue(args[i]);
                }
                GameCanvas2.party = new byte[party.length];
                GameCanvas2.party = party;
                syncTeam();
            }
            else if (firstWord.equals("changeBattleSpeed")) {
                final String[] args;
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int side = parseValue(args[1]);
                final int speed = parseValue(args[2]);
                // Here side 0 picks a fighter and any other value an enemy, the reverse of
                // stopBattle, addShowNum and setHp.
                if (side == 0) {
                    BattleScene.fighters[index].moveSpeed = (byte)speed;
                }
                else {
                    BattleScene.enemies[index].moveSpeed = (byte)speed;
                }
            }
            else if (firstWord.equals("initRole")) {
                final String[] args;
                final int index = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                // The index picks a row of BattleScene.unitOverrides, and its first two columns
                // get the next two arguments.
                BattleScene.unitOverrides[index][0] = (short)parseValue(args[1]);
                BattleScene.unitOverrides[index][1] = (short)parseValue(args[2]);
            }
            else if (firstWord.equals("attackRoleIndex")) {
                final String[] args;
                final int enemy = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final int fighter = parseValue(args[1]);
                BattleScene.enemies[enemy].targetFighter = (byte)fighter;
            }
            else if (firstWord.equals("initEmy")) {
                final String[] args;
                final int enemyId = parseValue((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                // Enemy rows sit 3 past the written index: "initEmy 7,0,40,60" writes 40 and 60 to
                // row 3 and then queues enemy 7.
                final int row = parseValue(args[1]) + 3;
                BattleScene.unitOverrides[row][0] = (short)parseValue(args[2]);
                BattleScene.unitOverrides[row][1] = (short)parseValue(args[3]);
                GameCanvas2.queueEnemy(enemyId);
            }
            else if (firstWord.equals("setBattle")) {
                final String[] args;
                // Arguments win,inScreen,extra; the third is parsed unless it is "null", and its
                // value is discarded. The step finishes right after startBattle.
                final boolean win = parseBool((args = splitArgs(splitArgs(step[0], " ")[1], ","))[0]);
                final boolean inScreen = parseBool(args[1]);
                if (!args[2].equals("null")) {
                    parseValue(args[2]);
                }
                GameCanvas2.startBattle(win, inScreen);
                refreshNpcState();
            }
            else if (firstWord.equals("breakBattle")) {
                ScriptRunner.battleFlag = true;
                BattleScene.result = 1;
                StageMap.centerX = StageMap.screenWidth / 2;
                GameMIDlet.frameDelay = 45;
                // When playersFinished is true, the step waits for the BattleScene callback with
                // state 11. Otherwise it returns to mode 7 at once and puts the camera at
                // savedCameraX and savedCameraY.
                if (BattleScene.playersFinished()) {
                    BattleScene.state = 11;
                    BattleScene.setCallback(this, step[2]);
                    return;
                }
                GameCanvas.setMode((byte)7);
                StageMap.cameraX = StageMap.savedCameraX;
                StageMap.cameraY = StageMap.savedCameraY;
                GameCanvas2.inBattle = false;
            }
            else if (firstWord.equals("break")) {
                // Clears both battle flags; the step does not wait.
                GameCanvas2.inBattle = false;
                GameCanvas2.scriptedBattle = false;
            }
            else if (firstWord.equals("addLog")) {
                // Appends the task id after the first openTaskCount entries and raises the count.
                GameCanvas.openTasks[GameCanvas.openTaskCount] = (byte)parseValue(splitArgs(step[0], " ")[1]);
                ++GameCanvas.openTaskCount;
            }
            else if (firstWord.equals("delLog")) {
                // The id is recorded in doneTasks, then its first occurrence is removed from openTasks
                // by shifting the later entries left. The last slot keeps its old value, and
                // openTaskCount drops once only if the id was found.
                splitArgs(step[0], " ");
                final String[] args = splitArgs(step[0], " ");
                GameCanvas.doneTasks[GameCanvas.doneTaskCount] = (byte)parseValue(args[1]);
                ++GameCanvas.doneTaskCount;
                int found = 0;
                for (int i = 0; i < GameCanvas.openTasks.length; ++i) {
                    if (GameCanvas.openTasks[i] == parseValue(args[1])) {
                        found = 1;
                    }
                    if (found != 0 && i <= GameCanvas.openTasks.length - 2) {
                        GameCanvas.openTasks[i] = GameCanvas.openTasks[i + 1];
                    }
                }
                if (found != 0) {
                    --GameCanvas.openTaskCount;
                }
            }
            else if (firstWord.equals("changeSkill")) {
                final String[] args;
                // Only the word "true" adds a skill; any other value does nothing.
                final boolean add = (args = splitArgs(splitArgs(step[0], " ")[1], ","))[0].equals("true");
                final int hero = parseValue(args[1]);
                final int skill = parseValue(args[2]);
                if (add) {
                    GameCanvas2.learnSkill(GameCanvas2.heroes[hero], skill);
                }
            }
            else if (firstWord.equals("changeEquip")) {
                final String[] args;
                // Here the mode word is "add", not "true" as in changeSkill; the third argument is
                // parsed and dropped, and only add has an effect.
                final boolean add = (args = splitBy(splitArgs(step[0], " ")[1], ","))[0].equals("add");
                final int equipId = toInt(args[1]);
                toInt(args[2]);
                if (add) {
                    GameCanvas2.grantEquipment(equipId);
                }
            }
            else if (firstWord.equals("changeItem")) {
                final String[] args;
                // Only "add" grants the items; any other mode does nothing.
                final boolean add = (args = splitBy(splitBy(step[0], " ")[1], ","))[0].equals("add");
                final int itemId = toInt(args[1]);
                final int count = toInt(args[2]);
                if (add) {
                    GameCanvas2.grantItem(itemId, count);
                }
            }
            else if (firstWord.equals("changeExp")) {
                final String[] args;
                // Only "add" raises exp; any other mode does nothing.
                final boolean add = (args = splitBy(splitBy(step[0], " ")[1], ","))[0].equals("add");
                final int hero = toInt(args[1]);
                final int amount = toInt(args[2]);
                if (add) {
                    GameCanvas2.heroes[hero].exp += amount;
                }
            }
            else if (firstWord.equals("changeMoney")) {
                final String[] args;
                // Any mode other than "add" subtracts the amount.
                final boolean add = (args = splitBy(splitBy(step[0], " ")[1], ","))[0].equals("add");
                final int amount = toInt(args[1]);
                GameCanvas2.addMoney(add ? amount : (-amount));
            }
            else if (firstWord.equals("gotoTask")) {
                // Clears the card choice and index, sets pendingFlag, and switches to screen mode
                // 34.
                GameCanvas.cardChosen = 0;
                GameCanvas.pendingFlag = true;
                GameCanvas.cardIndex = 0;
                GameCanvas.setMode((byte)34);
            }
            else if (firstWord.equals("showEffect")) {
                final String[] args;
                final int effectType = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                // Coordinates shift by half a tile: with tileWidth 16, "showEffect 3,100,200,0"
                // gives x 108, y 192, facing 0 and a last argument of 592. Effect 10 passes y
                // itself instead of y + 400, and effect 57 is not added at all.
                final int x = toInt(args[1]) + StageMap.tileWidth / 2;
                final int y = toInt(args[2]) - StageMap.tileWidth / 2;
                final int facing = (toInt(args[3]) == 0) ? 0 : 1;
                BattleScene.bossBattle = false;
                if (effectType != 57) {
                    EffectRenderer.addEffect(x, y, effectType, facing, (effectType == 10) ? y : (y + 400));
                }
            }
            else if (firstWord.equals("showShot")) {
                final String[] args;
                final int shotType = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                // Same half-tile shift as showEffect; the fourth argument is passed as dx and the
                // remaining values as 0.
                final int x = toInt(args[1]) + StageMap.tileWidth / 2;
                final int y = toInt(args[2]) - StageMap.tileWidth / 2;
                final int dx = toInt(args[3]);
                BattleScene.addEffect(BattleScene.effects, shotType, x, y, dx, 0, 0, 0);
            }
            else if (firstWord.equals("addShowNum")) {
                final String[] args;
                // Side 0 marks an enemy and any other value a fighter; damageFlag and lastDamage
                // are set together.
                final int side = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                final int index = toInt(args[1]);
                final int damage = toInt(args[2]);
                if (side == 0) {
                    BattleScene.enemies[index].damageFlag = true;
                    BattleScene.enemies[index].lastDamage = damage;
                }
                else {
                    BattleScene.fighters[index].damageFlag = true;
                    BattleScene.fighters[index].lastDamage = damage;
                }
            }
            else if (firstWord.equals("setHp")) {
                final String[] args;
                // Side 0 picks an enemy, else a fighter; current and maximum health both take the
                // new value.
                final int side = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                final int index = toInt(args[1]);
                final int hp = toInt(args[2]);
                if (side == 0) {
                    BattleScene.enemies[index].health = hp;
                    BattleScene.enemies[index].maxHealth = hp;
                }
                else {
                    BattleScene.fighters[index].health = hp;
                    BattleScene.fighters[index].maxHealth = hp;
                }
            }
            else if (firstWord.equals("random")) {
                final String[] args;
                // Stores through setVariable, so the name can be temp or event[n]. The number is
                // turned into text and parsed again by evalExpression, where a leading '-' throws,
                // so the range must give values of 0 or more.
                setVariable((args = splitBy(splitBy(step[0], " ")[1], ","))[0], GameCanvas2.randomRange(toInt(args[1]), toInt(args[2])) + "");
            }
            else if (firstWord.equals("showGame")) {
                // showGame sets showScene and showGame2 sets useGameView, each from a boolean
                // word.
                GameCanvas2.showScene = parseBool(splitBy(step[0], " ")[1]);
            }
            else if (firstWord.equals("showGame2")) {
                GameCanvas2.useGameView = parseBool(splitBy(step[0], " ")[1]);
            }
            else if (firstWord.equals("showCG")) {
                final String[] args;
                // The first argument is parsed and discarded; only the message in argument 2 is
                // shown.
                toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                GameCanvas2.showMessage(args[1]);
            }
            else if (firstWord.equals("showCG1")) {
                final String[] args;
                // showCG1 turns the CG display on with an index; CGEnd turns it off again.
                StageMap.cgIndex = (byte)toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                StageMap.showingCg = true;
            }
            else if (firstWord.equals("CGEnd")) {
                StageMap.showingCg = false;
            }
            else if (firstWord.equals("aside")) {
                // The text after the first space may hold spaces and commas; it is expanded twice
                // and then wrapped by splitLines with 11.
                final String text = step[0].substring(step[0].indexOf(" "), step[0].length()).trim();
                GameCanvas.openDialog(GameCanvas.splitLines(expandText(expandText(text)), 11));
            }
            else if (firstWord.equals("changeSpeed")) {
                final String[] args;
                // changeSpeed and changeFrequency both call setSpeed with the second argument.
                final int index = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                final int speed = toInt(args[1]);
                GameCanvas2.npcs[index].setSpeed(speed);
            }
            else if (firstWord.equals("changeFrequency")) {
                final String[] args;
                final int index = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                final int speed = toInt(args[1]);
                GameCanvas2.npcs[index].setSpeed(speed);
            }
            else if (firstWord.equals("buyEquip")) {
                String[] args;
                // Every argument is an id for the equipment shop list; mode 41 is set and
                // frameCounter restarts.
                final byte[] ids = new byte[(args = splitBy(splitBy(step[0], " ")[1], ",")).length];
                for (int i = 0; i < args.length; ++i) {
                    ids[i] = (byte)toInt(args[i]);
                }
                GameCanvas.instance.setShopItems(ids);
                GameCanvas.setMode((byte)41);
                GameCanvas.frameCounter = 0;
                refreshNpcState();
            }
            else if (firstWord.equals("returnStatus")) {
                GameCanvas.setMode((byte)7);
            }
            else if (firstWord.equals("buyItem")) {
                String[] args;
                // Every argument is an id for the item list; the scroll position and selection are
                // reset before mode 38 is set.
                final byte[] ids = new byte[(args = splitBy(splitBy(step[0], " ")[1], ",")).length];
                for (int i = 0; i < args.length; ++i) {
                    ids[i] = (byte)toInt(args[i]);
                }
                GameCanvas.instance.setList(ids);
                GameCanvas.scrollTop = 0;
                GameCanvas.visibleRow = 0;
                GameCanvas.instance.selectedEntry = 0;
                GameCanvas.setMode((byte)38);
                GameCanvas.frameCounter = 0;
                refreshNpcState();
            }
            else if (firstWord.equals("sellItem")) {
                // Mode 43 is set and both lists are rebuilt before the first frame draws.
                GameCanvas.setMode((byte)43);
                GameCanvas.frameCounter = 0;
                GameCanvas.instance.rebuildLists();
                GameCanvas.instance.buildMenuItems();
                refreshNpcState();
            }
            else if (firstWord.equals("rest")) {
                // rest and fullHp both call resetHeroes.
                GameCanvas2.resetHeroes();
            }
            else if (firstWord.equals("save")) {
                GameCanvas.setMode((byte)12);
            }
            else if (firstWord.equals("groupzero")) {
                // Resets talents and hero skill data through resetTalents.
                resetTalents();
            }
            else if (firstWord.equals("changeLevel")) {
                final String[] args;
                final int hero = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                final int level = toInt(args[1]);
                // Arguments hero,level, passed to setLevel.
                GameCanvas2.heroes[hero].setLevel(level);
            }
            else if (firstWord.equals("changeBGM")) {
                final String[] args;
                final int track = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                final int loops = toInt(args[1]);
                // A loop count of 0 stops the music; any other count plays the track with that
                // loop count.
                if (loops == 0) {
                    MusicPlayer.stopTrack();
                }
                else {
                    MusicPlayer.playTrack(track, loops);
                }
            }
            else if (firstWord.equals("chargePoint")) {
                // Selects pay menu entry 5 only when smsCounts[5] is 1.
                if (PayMenu.smsCounts[5] == 1) {
                    GameCanvas.payMenu.selectItem(5);
                }
            }
            else if (firstWord.equals("screenFlash")) {
                // Takes a boolean word for wipeActive.
                GameCanvas2.wipeActive = parseBool(splitBy(step[0], " ")[1]);
            }
            else if (firstWord.equals("flash")) {
                final String[] args;
                // Arguments timer,type for the flash.
                GameCanvas2.flashTimer = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                GameCanvas2.flashType = toInt(args[1]);
            }
            else if (firstWord.equals("setStatus")) {
                final String[] args;
                final int index = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                final byte state = (byte)toInt(args[1]);
                // Arguments npc,state; the state is cast to byte.
                GameCanvas2.npcs[index].setAnimState(state);
            }
            else if (firstWord.equals("changeBomb")) {
                // The flag is inverted: "changeBomb true" sets mobsDisabled false.
                GameCanvas2.mobsDisabled = !parseBool(splitBy(step[0], " ")[1]);
            }
            else if (firstWord.equals("screenWhite")) {
                final String[] args;
                // Arguments duration,colour; colour 0 passes 0xFFFFFF and any other value
                // 0xFF0000.
                GameCanvas2.startFlash(toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]), (toInt(args[1]) == 0) ? 16777215 : 16711680);
            }
            else if (firstWord.equals("setPricePro")) {
                GameCanvas.priceRate = toInt(splitBy(step[0], " ")[1]);
            }
            else if (firstWord.equals("shake")) {
                GameCanvas2.shakeFrames = toInt(splitBy(step[0], " ")[1]);
            }
            else if (firstWord.equals("fullHp")) {
                // Same effect as rest.
                GameCanvas2.resetHeroes();
            }
            else if (firstWord.equals("setRunXY")) {
                final String[] args;
                final int index = toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0]);
                // The whole argument list, index included, goes to loadWaypoints.
                GameCanvas2.npcs[index].loadWaypoints(args);
            }
            else if (firstWord.equals("changeModle")) {
                final String[] args;
                // Arguments npc,type for setType.
                GameCanvas2.npcs[toInt((args = splitBy(splitBy(step[0], " ")[1], ","))[0])].setType(toInt(args[1]));
            }
            // Finishes every command that did not return early above. The empty shakeXY and
            // settalk branches and unknown command words come straight here, so they end at once.
            seekTo(step[2]);
        }
    }

    /**
     * Rebuilds GameCanvas.party: slots 0 to 2 get GameCanvas2.party in order (-1 where it is
     * shorter), and the later slots get the other former members, then -1. GameCanvas.phase is
     * used as the counter, so it is left equal to the member count. For example, party {1, 2, -1,
     * 4, -1} with active {4, 1} gives members {1, 2, 4}, reserve {2} and party {4, 1, -1, 2, -1}.
     */
    public static void syncTeam() {
        GameCanvas.phase = 0;
        for (int i = 0; i < GameCanvas.party.length; ++i) {
            if (GameCanvas.party[i] != -1) {
                ++GameCanvas.phase;
            }
        }
        GameCanvas.partyMembers = new byte[GameCanvas.phase];
        GameCanvas.phase = 0;
        for (int j = 0; j < GameCanvas.party.length; ++j) {
            if (GameCanvas.party[j] != -1) {
                GameCanvas.partyMembers[GameCanvas.phase] = GameCanvas.party[j];
                ++GameCanvas.phase;
            }
        }
        ScriptRunner.teamCount = (byte)GameCanvas.partyMembers.length;
        // mergeTeam alters partyMembers in place, so afterwards partyMembers no longer holds the plain
        // member list.
        final byte[] reserve = mergeTeam(GameCanvas2.party, GameCanvas.partyMembers);
        for (int k = 0; k < GameCanvas.party.length; ++k) {
            if (k < 3) {
                if (k < GameCanvas2.party.length) {
                    GameCanvas.party[k] = GameCanvas2.party[k];
                }
                else {
                    GameCanvas.party[k] = -1;
                }
            }
            else if (reserve != null && k < reserve.length + 3) {
                GameCanvas.party[k] = reserve[k - 3];
            }
            else {
                GameCanvas.party[k] = -1;
            }
        }
    }

    /**
     * Removes from members, in place and one member per pass, every entry also found in active. It
     * works on the first teamCount entries and recurses until none match. Returns the remainder,
     * which is also left in team and teamCount, or null when nothing remains.
     */
    private static byte[] mergeTeam(final byte[] active, final byte[] members) {
        // found is not reset for each entry, so once a match is seen every later live entry shifts
        // one place left, which removes exactly that match. The last live entry stays duplicated
        // past the new count.
        int found = 0;
        for (int i = 0; i < ScriptRunner.teamCount; ++i) {
            for (int j = 0; j < active.length; ++j) {
                if (members[i] == active[j]) {
                    found = 1;
                    // Setting j to the last index ends the inner loop after this pass.
                    j = active.length - 1;
                }
            }
            if (found != 0 && i <= ScriptRunner.teamCount - 2) {
                members[i] = members[i + 1];
            }
        }
        if (found != 0) {
            --ScriptRunner.teamCount;
        }
        // Checks whether any entry still matches the active party; if so, another pass removes the
        // next one.
        int more = 0;
        for (int k = 0; k < ScriptRunner.teamCount; ++k) {
            for (int l = 0; l < active.length; ++l) {
                if (members[k] == active[l]) {
                    more = 1;
                }
            }
        }
        if (more != 0) {
            return mergeTeam(active, members);
        }
        // A member list with nothing left gives null, which syncTeam treats as an empty reserve.
        if (ScriptRunner.teamCount > 0) {
            ScriptRunner.team = new byte[ScriptRunner.teamCount];
            for (int i = 0; i < ScriptRunner.teamCount; ++i) {
                ScriptRunner.team[i] = members[i];
            }
        }
        else {
            ScriptRunner.team = null;
        }
        return ScriptRunner.team;
    }

    /**
     * Puts the current NPC back to animState -1 with frame 0 when it is in state -2, -3 or -4;
     * other states are left alone.
     */
    private static void refreshNpcState() {
        if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].animState == -2 || GameCanvas2.npcs[GameCanvas2.currentNpcIndex].animState == -3 || GameCanvas2.npcs[GameCanvas2.currentNpcIndex].animState == -4) {
            GameCanvas2.npcs[GameCanvas2.currentNpcIndex].setAnimState(-1);
            GameCanvas2.npcs[GameCanvas2.currentNpcIndex].frameIndex = 0;
        }
    }

    /**
     * Passes the placement saved by setScene to GameCanvas2, then asks it for scene sceneId.
     */
    private static void restoreScene() {
        GameCanvas2.setPendingPosition(ScriptRunner.sceneX, ScriptRunner.sceneY, ScriptRunner.sceneDir, ScriptRunner.sceneLock);
        GameCanvas2.requestScene(ScriptRunner.sceneId);
    }

    /**
     * Splits on each occurrence of separator, trims every field and drops empty ones, so "a, ,b"
     * split on "," gives {"a", "b"} and an empty string gives an empty array. A '\r' just before a
     * separator is cut off. start moves one character past each match, which fits the
     * one-character separators used here.
     */
    public static String[] splitArgs(final String text, final String separator) {
        final Vector fields = new Vector();
        int start = 0;
        int last = 0;
        while (last == 0) {
            int end;
            if ((end = text.indexOf(separator, start)) == -1) {
                end = text.length();
                last = 1;
            }
            int cut = end;
            if (end > 0 && text.charAt(end - 1) == '\r') {
                cut = end - 1;
            }
            final String field;
            if (!(field = text.substring(start, cut).trim()).equals("")) {
                fields.addElement(field);
            }
            start = end + 1;
        }
        final String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * Text before the first space, or the whole line when there is none; a line that starts with a
     * space gives "".
     */
    private static String firstWord(final String line) {
        String word;
        if (line.indexOf(32) != -1) {
            word = line.substring(0, line.indexOf(32));
        }
        else {
            word = line.substring(0, line.length());
        }
        return word;
    }

    /**
     * Same as splitArgs.
     */
    public static String[] splitBy(final String text, final String separator) {
        return splitArgs(text, separator);
    }

    /**
     * Advances the tree once with no trigger, gate or blocking check and reports whether it has
     * ended; on the end it clears SceneLoader.initEvents. It does not reset the tree.
     */
    public final boolean isFinished() {
        advanceBlock(this.script);
        if (((String)this.script.elementAt(1)).equals("end")) {
            SceneLoader.initEvents = null;
            return true;
        }
        return false;
    }

    /**
     * Same as parseValue, so names such as temp are accepted too.
     */
    public static int toInt(final String text) {
        return parseValue(text);
    }

    /**
     * 0 means equal and 1 different; findElse and findMatchingEnd test for 0.
     */
    private static int matches(final String word, final String expected) {
        if (word.equals(expected)) {
            return 0;
        }
        return 1;
    }

    /**
     * Text from the first space, which is kept, up to the first '\r' or the end; for "if a = 1" it
     * gives " a = 1", and callers then strip the spaces.
     */
    private static String argumentPart(final String line) {
        final int start = line.indexOf(32);
        int end;
        if ((end = line.indexOf(13)) == -1) {
            end = line.length();
        }
        return line.substring(start, end);
    }

    /**
     * Evaluates one comparison with no '&', '@' or parentheses. '>', '<' and '=' compare ints and
     * '~' means not equal; both sides go through parseValue, so unknown names read as
     * Integer.MAX_VALUE and "foo>1" is true while "foo=1" is false. Without an operator the text
     * is a boolean word for parseBool.
     */
    private static boolean evalComparison(final String comparison) {
        int opIndex = -1;
        // The loop does not stop at a match, so with several operator characters the last one is
        // used.
        for (int i = 0; i < comparison.length(); ++i) {
            final char c;
            if ((c = comparison.charAt(i)) == '>' || c == '<' || c == '=' || c == '~') {
                opIndex = i;
            }
        }
        if (opIndex == -1) {
            // '!' is taken to be the first character: the substring always drops character 0.
            // "!KEY_OK" is true while OK is not pressed.
            if (comparison.indexOf('!') != -1) {
                if (!parseBool(comparison.substring(1, comparison.length()))) {
                    return true;
                }
                return false;
            }
            else {
                return parseBool(comparison);
            }
        }
        else {
            final String left = comparison.substring(0, opIndex);
            final String right = comparison.substring(opIndex + 1, comparison.length());
            boolean result = false;
            switch (comparison.charAt(opIndex)) {
                case '>': {
                    result = (parseValue(left) > parseValue(right));
                    break;
                }
                case '<': {
                    result = (parseValue(left) < parseValue(right));
                    break;
                }
                case '=': {
                    result = (parseValue(left) == parseValue(right));
                    break;
                }
                case '~': {
                    result = (parseValue(left) != parseValue(right));
                    break;
                }
            }
            return result;
        }
    }

    // '&' is and, '@' is or, leading '!' negates a parenthesized group.
    public static synchronized boolean evalCondition(final String condition) {
        // Splits at the first '&' or '@' outside parentheses and recurses on both sides, so
        // grouping runs to the right: "a&b@c" is a && (b || c), and both sides are always
        // evaluated. For example, "event[2]=1&(temp>3@money<100)" splits at the '&'; the right
        // side then loses its parentheses and splits at '@'.
        boolean result = false;
        // text is a full copy of condition; depth is then reused, reset to 0, to count
        // parentheses.
        int depth = condition.length();
        String text = condition.substring(0, depth);
        depth = 0;
        ScriptRunner.condNegated = false;
        int openAt = 0;
        int pos = 0;
        // Counts leading '!'. A group is negated only with an odd count before a '(' whose group
        // runs to the end, so "!!(a)" is not negated. A '!' before a plain comparison stays in the
        // text and evalComparison handles it.
        while (pos < text.length() && text.charAt(pos) == '!' && pos == openAt) {
            ++openAt;
            ++pos;
        }
        String inner;
        if (text.charAt(openAt) == '(') {
            ++depth;
            int scan = openAt + 1;
            while (true) {
                if (scan >= text.length()) {
                    // Reached only when the '(' at openAt closes at the last character. When negated,
                    // the parentheses are kept, so the recursive call on "(...)" strips them
                    // without the negation.
                    inner = (ScriptRunner.condNegated = (openAt % 2 != 0)) ? text.substring(openAt, text.length()) : text.substring(openAt + 1, text.length() - 1);
                    break;
                }
                final char c;
                if ((c = text.charAt(scan)) == '(') {
                    ++depth;
                }
                else if (c == ')') {
                    --depth;
                }
                // A group that closes before the end, as in "(a)&b", leaves the text whole for the
                // split below.
                if (depth == 0 && scan < text.length() - 1) {
                    inner = text;
                    break;
                }
                ++scan;
            }
        }
        else {
            inner = text;
        }
        // Copied now because the recursive calls below reset condNegated.
        final boolean negated = ScriptRunner.condNegated;
        int level = 0;
        int splitAt = -1;
        for (int i = 0; i < inner.length(); ++i) {
            final char c2;
            if ((c2 = inner.charAt(i)) == '(') {
                ++level;
            }
            else if (c2 == ')') {
                --level;
            }
            // i > 0 keeps the first character from being a split point.
            if (i > 0 && level == 0 && (c2 == '&' || c2 == '@')) {
                splitAt = i;
                break;
            }
        }
        if (splitAt == -1) {
            boolean nested = false;
            for (int j = 0; j < inner.length(); ++j) {
                final char c3;
                if ((c3 = inner.charAt(j)) == '&' || c3 == '@' || c3 == '(') {
                    nested = true;
                    break;
                }
            }
            // No top-level split, but an operator or '(' is still inside, as in "(a&b)" kept whole
            // for a negated group: recurse, then apply the negation to the result.
            if (nested) {
                if (negated) {
                    if (!evalCondition(inner)) {
                        return true;
                    }
                    return false;
                }
                else {
                    return evalCondition(inner);
                }
            }
            else if (negated) {
                if (!evalComparison(inner)) {
                    return true;
                }
                return false;
            }
            else {
                return evalComparison(inner);
            }
        }
        else {
            final boolean left = evalCondition(inner.substring(0, splitAt));
            final char op = inner.charAt(splitAt);
            final boolean right = evalCondition(inner.substring(splitAt + 1, inner.length()));
            switch (op) {
                case '&': {
                    result = (left && right);
                    break;
                }
                case '@': {
                    result = (left || right);
                    break;
                }
            }
            return result;
        }
    }

    // Leading '^' negates the value.
    private static synchronized int evalExpression(final String expression) {
        // Works like evalCondition, but with + - * / % in int arithmetic. Any number of leading
        // '^' negates once, so "^^5" is -5. The split is at the first top-level operator, position
        // 0 included, so grouping runs to the right: "10-2-3" is 10 - (2 - 3) = 11, and "2*3+4" is
        // 2 * 7 = 14. A leading '-' leaves an empty left side, which throws, so '^' is the way to
        // negate. Dividing by 0 or taking % 0 throws ArithmeticException. Before an operator the
        // '^' negates the left side only, so "^5+3" is -5 + 3 = -2, as "^(5)+3" is.
        int result = 0;
        int depth = expression.length();
        String text = expression.substring(0, depth);
        depth = 0;
        ScriptRunner.exprNegated = false;
        int openAt = 0;
        int pos = 0;
        // Unlike evalCondition, any count of '^' sets the flag.
        while (pos < text.length() && text.charAt(pos) == '^' && pos == openAt) {
            ++openAt;
            ScriptRunner.exprNegated = true;
            ++pos;
        }
        String inner;
        if (text.charAt(openAt) == '(') {
            ++depth;
            int scan = openAt + 1;
            while (true) {
                if (scan >= text.length()) {
                    // A negated group keeps its parentheses, so the recursive call strips them
                    // without the negation, as in evalCondition.
                    inner = (ScriptRunner.exprNegated ? text.substring(openAt, text.length()) : text.substring(openAt + 1, text.length() - 1));
                    break;
                }
                final char c;
                if ((c = text.charAt(scan)) == '(') {
                    ++depth;
                }
                else if (c == ')') {
                    --depth;
                }
                if (depth == 0 && scan < text.length() - 1) {
                    inner = text;
                    break;
                }
                ++scan;
            }
        }
        else if (ScriptRunner.exprNegated) {
            // A negated plain value drops its carets, so "^7" goes on as "7" with negated set.
            inner = text.substring(openAt, text.length());
        }
        else {
            inner = text;
        }
        // Copied now because the recursive calls below reset exprNegated.
        final boolean negated = ScriptRunner.exprNegated;
        int level = 0;
        int splitAt = -1;
        for (int i = 0; i < inner.length(); ++i) {
            final char c2;
            if ((c2 = inner.charAt(i)) == '(') {
                ++level;
            }
            else if (c2 == ')') {
                --level;
            }
            if (level == 0 && (c2 == '+' || c2 == '-' || c2 == '*' || c2 == '/' || c2 == '%')) {
                splitAt = i;
                break;
            }
        }
        if (splitAt == -1) {
            boolean nested = false;
            for (int j = 0; j < inner.length(); ++j) {
                final char c3;
                if ((c3 = inner.charAt(j)) == '+' || c3 == '-' || c3 == '*' || c3 == '/' || c3 == '%' || c3 == '^' || c3 == '(') {
                    nested = true;
                    break;
                }
            }
            // Reached by text such as "(5)", kept whole from "^(5)": recurse and negate the result
            // if needed.
            if (nested) {
                if (negated) {
                    return -evalExpression(inner);
                }
                return evalExpression(inner);
            }
            else if (negated) {
                return -parseValue(inner);
            }
            else {
                return parseValue(inner);
            }
        }
        else {
            // A '^' stripped above belongs to the left side; "^(5)+3" keeps its own.
            final int left = (negated && inner.charAt(0) != '^') ? -evalExpression(inner.substring(0, splitAt)) : evalExpression(inner.substring(0, splitAt));
            final char op = inner.charAt(splitAt);
            final int right = evalExpression(inner.substring(splitAt + 1, inner.length()));
            switch (op) {
                case '+': {
                    result = left + right;
                    break;
                }
                case '-': {
                    result = left - right;
                    break;
                }
                case '*': {
                    result = left * right;
                    break;
                }
                case '/': {
                    // Integer division truncates toward zero, so "7/2" is 3 and "^7/2" is -3.
                    result = left / right;
                    break;
                }
                case '%': {
                    // The remainder takes the sign of the left side, so "^7%3" is -1.
                    result = left % right;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Besides "true" and "false", "KEY_OK" reads GameCanvas.okPressed and "isWin" means
     * BattleScene.result == 1. Anything else is false.
     */
    private static boolean parseBool(final String text) {
        final String word;
        // The text is trimmed first, and every word match is case-sensitive.
        if ((word = text.trim()).equals("true")) {
            return true;
        }
        if (word.equals("false")) {
            return false;
        }
        if (word.equals("KEY_OK")) {
            return GameCanvas.okPressed;
        }
        if (word.equals("isWin")) {
            if (BattleScene.result == 1) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Splits "name[index]" into {name, index}, so "event[3]" gives {"event", "3"}; text after the
     * ']' is ignored, and null means there is no '['. The index ends at the first ']', so it
     * cannot itself hold a bracketed name.
     */
    public static String[] parseIndexed(final String text) {
        final int open;
        if ((open = text.indexOf("[")) == -1) {
            return null;
        }
        final String[] parts;
        (parts = new String[2])[0] = text.substring(0, open);
        parts[1] = text.substring(open + 1, text.indexOf("]"));
        return parts;
    }

    /**
     * An integer literal, or else a named value. "event[n]" reads scratch[n], and n may itself be
     * a name. "temp" is SceneLoader.tempValue, and "choice" in any case is GameCanvas.choiceRow.
     * Unknown names give Integer.MAX_VALUE rather than an exception.
     */
    private static int parseValue(final String text) {
        final String name = text.trim();
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException ex) {
            final String[] indexed;
            if ((indexed = parseIndexed(name)) != null) {
                final String arrayName = indexed[0];
                // The slot is read before the name is checked, so names that ignore it still parse
                // it.
                final int slot = parseValue(indexed[1]);
                if (arrayName.equals("event")) {
                    return SceneLoader.scratch[slot];
                }
                // isChoiceTask[...] gives GameCanvas.cardChosen and input[...] gives 0 whatever
                // the index; hp[n] is enemy n's health and level[n] is hero n's rank.
                if (arrayName.equals("isChoiceTask")) {
                    return GameCanvas.cardChosen;
                }
                if (arrayName.equals("hp")) {
                    return BattleScene.enemies[slot].health;
                }
                if (arrayName.equals("input")) {
                    return 0;
                }
                if (arrayName.equals("level")) {
                    return GameCanvas2.heroes[slot].rank;
                }
                return Integer.MAX_VALUE;
            }
            else if (name.equals("temp")) {
                return SceneLoader.tempValue;
            }
            else if (name.equals("gameRank")) {
                return GameCanvas2.currentScene;
            }
            else if (name.toLowerCase().equals("choice")) {
                return GameCanvas.choiceRow;
            }
            else if (name.equals("battleResult")) {
                return BattleScene.result;
            }
            else if (name.equals("money")) {
                return GameCanvas2.money;
            }
            else {
                return Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Evaluates formula first, then stores the value in event[n] through a byte cast, or in temp
     * as a full int. Other array names only print an error, and any other plain name is ignored.
     * For example, 300 stored in event[1] becomes 44, while temp keeps 300; temp gets the formula
     * evaluated a second time.
     */
    private void setVariable(final String name, final String formula) {
        final String[] indexed = parseIndexed(name);
        final int value = evalExpression(formula);
        if (indexed != null) {
            final String arrayName;
            final int slot = parseValue(indexed[1]);
            if ((arrayName = indexed[0]).equals("event")) {
                SceneLoader.scratch[slot] = (byte)value;
            }
            else {
                System.out.println("set array value error !!!    " + arrayName);
            }
        }
        else if (name.equals("temp")) {
            SceneLoader.tempValue = evalExpression(formula);
        }
    }

    // Replaces "<int name>" tags with the variable's value.
    public static String expandText(final String text) {
        // Text outside angle brackets is copied; each tag is split on spaces. "<int name>" becomes
        // the number parseValue gives, "<str ...>" becomes a fixed error marker, and other tags
        // vanish. With temp 5, "Got <int temp> coins" becomes "Got 5 coins". Text after a '<' that
        // is never closed is dropped.
        final StringBuffer out;
        (out = new StringBuffer()).append("");
        boolean outsideTag = true;
        final StringBuffer tag = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            final char c;
            if ((c = text.charAt(i)) == '<') {
                outsideTag = false;
            }
            else if (c == '>') {
                outsideTag = true;
                final String[] tagParts;
                // Words after the name inside an int tag are ignored.
                if ((tagParts = splitArgs(tag.toString(), " "))[0].equals("int")) {
                    out.append(parseValue(tagParts[1]));
                }
                else if (tagParts[0].equals("str")) {
                    tagParts[1].trim();
                    out.append("!!!error string!!!");
                }
                tag.setLength(0);
                tag.append("");
            }
            else if (outsideTag) {
                out.append(c);
            }
            else {
                tag.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Restores column 3 of talentData from initialTalents, clears every hero's skill levels and slots
     * (skillSlots back to 4), then recomputes talentLocked.
     */
    private static void resetTalents() {
        for (int i = 0; i < GameTables.talentData.length; ++i) {
            for (int j = 0; j < GameTables.talentData[i].length; ++j) {
                GameTables.talentData[i][j][3] = GameTables.initialTalents[i][j][3];
            }
        }
        for (int k = 0; k < GameCanvas2.heroes.length; ++k) {
            // Each hero's statBonuses are zeroed before recalculateStats runs on that hero.
            for (int l = 0; l < GameCanvas2.heroes[k].statBonuses.length; ++l) {
                GameCanvas2.heroes[k].statBonuses[l] = 0;
            }
            GameCanvas2.heroes[k].recalculateStats();
        }
        for (int n = 0; n < GameCanvas2.heroes.length; ++n) {
            // extraPoints, usedSlots and bonusExp go back to 0 for every hero along with the slot
            // count.
            GameCanvas2.heroes[n].extraPoints = 0;
            GameCanvas2.heroes[n].skillSlots = 4;
            GameCanvas2.heroes[n].usedSlots = 0;
            GameCanvas2.heroes[n].bonusExp = 0;
        }
        for (int n2 = 0; n2 < GameTables.talentLocked.length; ++n2) {
            for (int n3 = 0; n3 < GameTables.talentLocked[n2].length; ++n3) {
                for (int n4 = 0; n4 < GameTables.talentData.length; ++n4) {
                    // The entry becomes 0 only when GameCanvas.prerequisitesMet holds and the talentData
                    // value is 20, or 40 with the level of the hero at GameCanvas.frameCounter at
                    // least 20, or 99 with that level at least 40. Otherwise it becomes 1.
                    if (((GameCanvas2.heroes[GameCanvas.frameCounter].rank < 20 || GameTables.talentData[n4][n3][0] != 40) && (GameCanvas2.heroes[GameCanvas.frameCounter].rank < 40 || GameTables.talentData[n4][n3][0] != 99) && GameTables.talentData[n4][n3][0] != 20) || !GameCanvas.prerequisitesMet(n4, n3)) {
                        GameTables.talentLocked[n4][n3] = 1;
                    }
                    else {
                        GameTables.talentLocked[n4][n3] = 0;
                    }
                }
            }
        }
    }

    static {
        // teamCount starts at 0, and syncTeam sets it before every mergeTeam call.
        teamCount = 0;
        ScriptRunner.condNegated = false;
        ScriptRunner.exprNegated = false;
    }
}
