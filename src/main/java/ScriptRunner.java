import java.util.Vector;

public final class ScriptRunner
{
    private Vector script;
    private Vector pendingLines;
    public String type;
    private int eventId;
    /**
     * Shared by every script; wait writes it without blocking the step.
     */
    static int waitFrames;
    private boolean returnPending;
    /**
     * 0 area, 3 nextArea, 1 sprite, 2 null, 4 expression, -1 for an unrecognised condition.
     */
    private int conditionType;
    private int[] spriteIds;
    private int[] areaRect;
    private String expression;
    /**
     * True while the script is running; stepScript checks triggers only while it is false.
     */
    boolean blocking;
    private boolean inArea;
    private boolean keyOk;
    /**
     * Length and result of mergeTeam, kept between its recursive passes.
     */
    private static byte teamCount;
    private static byte[] team;
    private static int sceneId;
    private static int sceneX;
    private static int sceneY;
    private static int sceneDir;
    static boolean sceneActive;
    private static boolean sceneLock;
    private static boolean battleFlag;
    /**
     * Scratch state for the recursive evaluators; each call captures it into a local before
     * recursing.
     */
    private static boolean condNegated;
    private static boolean exprNegated;

    public ScriptRunner() {
        this.script = new Vector();
        this.returnPending = false;
        // Starts true, so an area trigger does not fire while the point is already inside when
        // checking begins. The point has to leave and come back.
        this.inArea = true;
        this.pendingLines = null;
        this.pendingLines = new Vector();
    }

    /**
     * Must be called once, after every parseLine call. The queued lines are copied out and
     * pendingLines becomes null, so no script lines can be added afterwards. With no lines queued,
     * the empty tree from the constructor stays.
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
            int x = GameCanvas2.npcs[GameCanvas2.currentNpcIndex].homeX;
            int y = GameCanvas2.npcs[GameCanvas2.currentNpcIndex].homeY;
            if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX == x && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY == y + 1) {
                // For modes 1 and 3 the probe point moves ahead of the NPC according to direction.
                // For example, direction 1 turns (x, y) into (x + 24, y - 8). Mode 0 tests the
                // NPC's own point.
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
                switch (this.conditionType) {
                    case 0:
                    case 3: {
                        // Area modes fire on entry only. inArea latches while the point is inside
                        // and clears when it leaves. With keyOk false, entering fires at once.
                        // With keyOk true, the point must be inside while GameCanvas.exitRequested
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
                            if (GameCanvas.exitRequested) {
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
                        // Sprite mode fires only with exitRequested set and mode3 at 7. It tests
                        // each listed NPC that is visible. The NPC's box is 16x16 at its position,
                        // or 32 wide for spriteType 6 or 10, shifted 16 left when such a sprite
                        // faces 2 or 3. Only the first hit is handled, because the breaks below
                        // leave the for loop.
                        if (this.spriteIds != null && GameCanvas.exitRequested) {
                            for (int i = 0; i < this.spriteIds.length; ++i) {
                                if (GameCanvas.mode3 == 7 && GameCanvas2.npcs[this.spriteIds[i]].visible && GameAssets.rectsOverlap(x, y, 0, 0, GameCanvas2.npcs[this.spriteIds[i]].posX + ((GameCanvas2.npcs[this.spriteIds[i]].facing == 3 || GameCanvas2.npcs[this.spriteIds[i]].facing == 2) ? ((GameCanvas2.npcs[this.spriteIds[i]].spriteType != 10 && GameCanvas2.npcs[this.spriteIds[i]].spriteType != 6) ? 0 : (-16)) : 0), GameCanvas2.npcs[this.spriteIds[i]].posY, (GameCanvas2.npcs[this.spriteIds[i]].spriteType != 10 && GameCanvas2.npcs[this.spriteIds[i]].spriteType != 6) ? 16 : 32, 16)) {
                                    this.blocking = true;
                                    // The hit NPC is halted unless its spriteType is 64. Unless
                                    // its animState is 13, it is also turned through applyAnimation
                                    // toward the current NPC, by x first and then by y. It turns
                                    // only when comboChains has an entry for that facing.
                                    if (GameCanvas2.npcs[this.spriteIds[i]].spriteType != 64) {
                                        GameCanvas2.npcs[this.spriteIds[i]].halted = true;
                                        if (GameCanvas2.npcs[this.spriteIds[i]].animState != 13) {
                                            if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX > GameCanvas2.npcs[this.spriteIds[i]].posX) {
                                                if (GameTables.comboChains[GameCanvas2.npcs[this.spriteIds[i]].spriteType][2] != null) {
                                                    GameCanvas2.npcs[this.spriteIds[i]].frameIndex = 0;
                                                    GameCanvas2.npcs[this.spriteIds[i]].applyAnimation((byte)2, true);
                                                    break;
                                                }
                                                break;
                                            }
                                            else if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posX < GameCanvas2.npcs[this.spriteIds[i]].posX) {
                                                if (GameTables.comboChains[GameCanvas2.npcs[this.spriteIds[i]].spriteType][2] != null) {
                                                    GameCanvas2.npcs[this.spriteIds[i]].frameIndex = 0;
                                                    GameCanvas2.npcs[this.spriteIds[i]].applyAnimation((byte)2, false);
                                                    break;
                                                }
                                                break;
                                            }
                                            else {
                                                if ((GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 60 && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 6) && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY > GameCanvas2.npcs[this.spriteIds[i]].posY) {
                                                    if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 60 && GameTables.comboChains[GameCanvas2.npcs[this.spriteIds[i]].spriteType][0] != null) {
                                                        GameCanvas2.npcs[this.spriteIds[i]].frameIndex = 0;
                                                        GameCanvas2.npcs[this.spriteIds[i]].applyAnimation((byte)0, false);
                                                        break;
                                                    }
                                                    break;
                                                }
                                                else {
                                                    if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].spriteType != 6 && GameCanvas2.npcs[GameCanvas2.currentNpcIndex].posY < GameCanvas2.npcs[this.spriteIds[i]].posY && GameTables.comboChains[GameCanvas2.npcs[this.spriteIds[i]].spriteType][1] != null) {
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
                    case 2: {
                        // Mode 2 ("condition null") fires as soon as the position check passes.
                        this.blocking = true;
                        break;
                    }
                    case 4: {
                        // Mode 4 has no latch, so the expression is tested again on every idle
                        // frame and fires whenever it holds.
                        if (evalCondition(this.expression)) {
                            this.blocking = true;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // A running script advances one step per frame. When the top block ends, the script is
        // reset and control is handed back, unless its scratch entry is non-zero. In that case it
        // stays ended and cannot start again.
        if (this.blocking) {
            advanceBlock(this.script);
            if (((String)this.script.elementAt(1)).equals("end")) {
                this.blocking = false;
                if (this.eventId < 0 || SceneLoader.scratch[this.eventId] == 0) {
                    resetBlock(this.script);
                    SceneLoader.ready = true;
                }
            }
        }
        // Set by the return command. Control always goes back, but the tree is reset only when the
        // scratch entry does not mark the script done.
        if (this.returnPending) {
            if (this.eventId < 0 || SceneLoader.scratch[this.eventId] == 0) {
                resetBlock(this.script);
            }
            SceneLoader.ready = true;
            this.returnPending = false;
        }
    }

    /**
     * Header lines set up the trigger. A line whose first word contains '.' is a script step and
     * is queued without that first word, e.g. "3. move 0,40,60" queues "move 0,40,60". Any other
     * line is ignored.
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
     * Removes only ' '; other whitespace such as tabs stays.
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
        final Vector block = new Vector();
        block.addElement(kind + "");
        block.addElement("ready");
        block.addElement("3");
        if (start > 0) {
            // The opener is kept as an ordinary step so advanceBlock meets it first on entering
            // the block and can test a loop or if condition there.
            block.addElement(new String[] { lines[start - 1], "ready", path + "|" + index++ });
        }
        for (int i = start; i < end; ++i) {
            final String childPath = path + "|" + index++;
            final String firstWord;
            if ((firstWord = firstWord(lines[i])).equals("{")) {
                final int matchingEnd = findMatchingEnd(lines, i, "{", "}");
                // Skips past the closer, which already went into the child block. Every opener
                // needs its own closer; findMatchingEnd gives -1 otherwise.
                block.addElement(buildBlock(lines, i + 1, matchingEnd + 1, childPath, 1));
                i = matchingEnd;
            }
            else if (firstWord.equals("if")) {
                final int matchingEnd2 = findMatchingEnd(lines, i, "if", "endIf");
                block.addElement(buildBlock(lines, i + 1, matchingEnd2 + 1, childPath, 1));
                i = matchingEnd2;
            }
            else if (firstWord.equals("loop")) {
                final int matchingEnd3 = findMatchingEnd(lines, i, "loop", "endLoop");
                block.addElement(buildBlock(lines, i + 1, matchingEnd3 + 1, childPath, 1));
                i = matchingEnd3;
            }
            else if (firstWord.equals("sync")) {
                final int matchingEnd4 = findMatchingEnd(lines, i, "sync", "endSync");
                // Kind 0: on every advance, each child between the sync line and endSync is
                // driven, rather than one after another.
                block.addElement(buildBlock(lines, i + 1, matchingEnd4 + 1, childPath, 0));
                i = matchingEnd4;
            }
            else {
                block.addElement(new String[] { lines[i], "ready", childPath });
            }
        }
        return block;
    }

    /**
     * Returns the first direct String[] child whose first word is "else", or -1. Nested blocks are
     * not searched.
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
        return -1;
    }

    public final void seekTo(final String path) {
        seekPath(this.script, path);
    }

    /**
     * Marks the step at path as done and updates every block on the way down. path starts with '|'.
     * The text up to the next '|' is this level's index, and the rest is passed to that child. The
     * returned state tells the caller whether this whole block has now reached "end".
     */
    private String seekPath(final Vector block, final String path) {
        final int size;
        if ((size = block.size()) > 0) {
            int next;
            if ((next = path.indexOf('|', 1)) == -1) {
                next = path.length();
            }
            final int kind;
            // Parallel block. The named child is marked, and the block ends only when every child
            // between the header (index 3) and the closer (last) is "end". The header and closer
            // are never marked here.
            if ((kind = parseValue((String)block.elementAt(0))) == 0) {
                String state = "end";
                for (int i = 4; i < block.size() - 1; ++i) {
                    Object child;
                    if ((child = block.elementAt(i)) instanceof Vector) {
                        final Vector childBlock = (Vector)child;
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
            // Sequential block. When the child has ended, the cursor at [2] moves on. Reaching the
            // last index (the closer, or the final step at top level) ends this block too, and the
            // "end" returned to the caller propagates upward.
            if (kind == 1) {
                final Object element;
                if ((element = block.elementAt(parseValue(path.substring(1, next)))) instanceof Vector) {
                    final String childState;
                    if ((childState = seekPath((Vector)element, path.substring(next, path.length()))).equals("end")) {
                        block.setElementAt((parseValue((String)block.elementAt(2)) + 1) + "", 2);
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
            return "end";
        }
        return "end";
    }

    /**
     * Issues at most one command per call, descending through each level's cursor at [2]. Header
     * lines (loop, if, sync, {) are consumed in the same call by moving the cursor and recursing.
     * A block already at "end" is left untouched.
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
                    block.setElementAt((block.size() - 1) + "", 2);
                    seekTo(((String[])block.elementAt(block.size() - 1))[2]);
                }
                else if (firstWord.equals("if")) {
                    // A false if with no else jumps straight to the closer. With an else, the
                    // cursor goes to the step after it. Only else lines that are direct children
                    // count, so an else inside a nested block never pairs with this if.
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
                    // endLoop rewinds to the header, so the loop condition is tested again within
                    // this same call.
                    if (firstWord.equals("endLoop")) {
                        block.setElementAt(3 + "", 2);
                        advanceBlock(block);
                    }
                    else {
                        runCommand((String[])child);
                    }
                }
                else {
                    // The closers endSync, } and endIf end their block through seekTo, which marks
                    // this last child done.
                    block.setElementAt((parseValue((String)block.elementAt(2)) + 1) + "", 2);
                    seekTo(((String[])child)[2]);
                }
                break;
            }
        }
    }

    /**
     * Sets every state back to "ready" and every cursor back to 3 at all depths, so the script can
     * run again from the top. The kinds at [0] are kept.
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
     * A step runs only from "ready", and it is set to "go" first. While it waits it is never
     * issued again, even though a parallel block visits it on every call. Commands that return
     * early pass their path on through setCallback. Their step stays on "go", and its block cannot
     * get past it until seekTo is called with that path. Every other command falls through to the
     * seekTo at the end and completes in the same call.
     */
    private void runCommand(final String[] array) {
        if (array[1].equals("ready")) {
            array[1] = "go";
            final String firstWord = firstWord(array[0]);
            System.out.println("command===" + firstWord);
            if (firstWord.equals("ctrl")) {
                // The assignment sets SceneLoader.ready to the argument. When it is true, the
                // current NPC and the camera go back to the player.
                if (SceneLoader.ready = parseBool(splitArgs(array[0], " ")[1])) {
                    GameCanvas2.currentNpcIndex = GameCanvas2.playerIndex;
                    StageMap.followingTarget = true;
                }
                refreshNpcState();
            }
            else if (firstWord.equals("input")) {
                GameCanvas2.menuChoice = parseValue(splitArgs(splitArgs(array[0], " ")[1], ",")[0]);
                GameCanvas2.setCallback(this, array[2]);
                return;
            }
            else if (firstWord.equals("groupstart")) {
                GameCanvas.featureOn = true;
                GameCanvas.showDialog(new String[] { "\u6210\u957f\u529f\u80fd\u83dc\u5355\u5f00\u542f!" });
            }
            else if (firstWord.equals("press")) {
                GameCanvas2.selectedOption = parseValue(splitArgs(splitArgs(array[0], " ")[1], ",")[0]);
                GameCanvas2.optionLocked = true;
                GameCanvas.menuOpen = true;
                GameCanvas.instance.keyPressed(GameCanvas2.selectedOption);
            }
            else if (firstWord.equals("teachInfo")) {
                String trim;
                // "null" sets menuChoice to -1. Anything else puts every fighter with health left
                // back to action 0.
                if (!(trim = array[0].substring(array[0].indexOf(" "), array[0].length()).trim()).equals("null")) {
                    for (int i = 0; i < BattleScene.fighters.length; ++i) {
                        if (BattleScene.fighters[i].health > 0) {
                            BattleScene.fighters[i].setAction((byte)0);
                            BattleScene.busy = false;
                        }
                    }
                }
                else {
                    GameCanvas2.menuChoice = -1;
                }
                GameCanvas2.setBanner(trim);
            }
            else if (firstWord.equals("set")) {
                final String[] splitArgs;
                setVariable((splitArgs = splitArgs(splitArgs(array[0], " ")[1], ","))[0], splitArgs[1]);
            }
            else if (firstWord.equals("shakeXY")) {}
            else if (firstWord.equals("setLayer")) {
                final String[] splitArgs2;
                GameCanvas2.npcs[parseValue((splitArgs2 = splitArgs(splitArgs(array[0], " ")[1], ","))[0])].depthOffset = (byte)parseValue(splitArgs2[1]);
            }
            else if (firstWord.equals("setNpcStatus")) {
                final String[] splitArgs3;
                final int value;
                final byte value2 = (byte)parseValue((splitArgs3 = splitArgs(splitArgs(array[0], " ")[1], ","))[1]);
                // The second argument indexes this table (0-4) and is written to both animState
                // and nextAnimState. Any other index throws.
                final byte[] array2 = { -1, 13, 14, 17, 40 };
                GameCanvas2.npcs[value = parseValue(splitArgs3[0])].animState = (GameCanvas2.npcs[value].nextAnimState = array2[value2]);
                GameCanvas2.npcs[value].frameIndex = 0;
            }
            else if (firstWord.equals("stop")) {
                final String[] splitArgs4;
                final int value3 = parseValue((splitArgs4 = splitArgs(splitArgs(array[0], " ")[1], ","))[1]);
                GameCanvas2.npcs[parseValue(splitArgs4[0])].setCallback(this, array[2]);
                GameCanvas2.npcs[parseValue(splitArgs4[0])].setWaitTimer(value3);
                return;
            }
            else if (firstWord.equals("stopBattle")) {
                final String[] splitArgs5;
                // The arguments are "index,side,frames". Side 0 means enemies, and any other value
                // means fighters.
                final int value4 = parseValue((splitArgs5 = splitArgs(splitArgs(array[0], " ")[1], ","))[2]);
                final int value5 = parseValue(splitArgs5[1]);
                final int value6 = parseValue(splitArgs5[0]);
                if (value5 == 0) {
                    BattleScene.enemies[value6].setCallback(this, array[2]);
                    BattleScene.enemies[value6].setPendingLoops(value4);
                    return;
                }
                BattleScene.fighters[value6].setCallback(this, array[2]);
                BattleScene.fighters[value6].setPendingLoops(value4);
                return;
            }
            else if (firstWord.equals("setSenceBG")) {
                final String[] splitArgs6;
                GameCanvas2.highlight = (byte)parseValue((splitArgs6 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
            }
            else if (firstWord.equals("setNpcInitPos")) {
                final String[] splitArgs7 = splitArgs(splitArgs(array[0], " ")[1], ",");
                // The row comes from the brackets in the first argument, e.g. "npc[2],10,20,1"
                // writes row 2. The numbers go through Short.parseShort, so variables are not
                // accepted and a non-numeric value throws NumberFormatException.
                final int n = splitArgs7[0].indexOf("[");
                final int index = splitArgs7[0].indexOf("]");
                final int n2 = parseValue(splitArgs7[0].substring(n + 1, index));
                SceneLoader.npcPositions[n2][0] = Short.parseShort(splitArgs7[1]);
                SceneLoader.npcPositions[n2][1] = Short.parseShort(splitArgs7[2]);
                SceneLoader.npcPositions[n2][2] = Short.parseShort(splitArgs7[3]);
            }
            else if (firstWord.equals("debug")) {
                final String expandText = expandText(array[0].substring(array[0].indexOf(" "), array[0].length()).trim());
                GameCanvas.openDialog(new String[] { expandText });
            }
            else if (firstWord.equals("return")) {
                // The value goes into the scratch entry that stepScript checks, so a non-zero
                // value keeps this script from starting again. Control is handed back in
                // stepScript through returnPending, after the step is marked done.
                final int value7 = parseValue(splitArgs(array[0], " ")[1]);
                if (this.eventId >= 0) {
                    SceneLoader.scratch[this.eventId] = (byte)value7;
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
                if (SceneLoader.scratch[3] == 1 && SceneLoader.scratch[4] == 0) {
                    GameCanvas2.pauseGame();
                }
                GameCanvas2.npcs[0].moveSpeed = 2;
                GameCanvas2.npcs[0].moveSpeedNext = 2;
                if (MapActor.powerMode) {
                    GameCanvas2.npcs[0].setAnimState(-4);
                }
                GameCanvas.menuOpen = false;
                // A positive value with an id clears blocking at once. With 0, or with no id,
                // blocking stays set and the script runs on to its end.
                final int value8 = parseValue(splitArgs(array[0], " ")[1]);
                if (this.eventId >= 0) {
                    SceneLoader.scratch[this.eventId] = (byte)value8;
                    if (value8 > 0) {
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
                final String[] splitArgs8;
                final int value9 = parseValue((splitArgs8 = splitArgs(splitArgs(array[0], " ")[1], ","))[3]);
                GameCanvas2.npcs[parseValue(splitArgs8[0])].setCallback(this, array[2]);
                GameCanvas2.npcs[parseValue(splitArgs8[0])].startMoveTo(parseValue(splitArgs8[1]), parseValue(splitArgs8[2]), (value9 == 0) ? (byte)42 : (byte)43);
                return;
            }
            else if (firstWord.equals("move")) {
                final String[] splitArgs9;
                final int value10 = parseValue((splitArgs9 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value11 = parseValue(splitArgs9[1]);
                final int value12 = parseValue(splitArgs9[2]);
                // In mode3 19 and 21 the index refers to a BattleScene fighter, otherwise to a map
                // NPC. The fourth argument (0 sets retreating) is read only in the fighter case.
                if (GameCanvas.mode3 != 19 && GameCanvas.mode3 != 21) {
                    GameCanvas2.npcs[value10].setCallback(this, array[2]);
                    GameCanvas2.npcs[value10].moveStartY = GameCanvas2.npcs[value10].posY;
                    GameCanvas2.npcs[value10].startMoveTo(value11, value12, (byte)(-2));
                    return;
                }
                else {
                    BattleScene.fighters[value10].setCallback(this, array[2]);
                    BattleScene.fighters[value10].startReturn(value11, value12);
                    BattleScene.fighters[value10].retreating = (parseValue(splitArgs9[3]) == 0);
                    return;
                }
            }
            else if (firstWord.equals("enemymove")) {
                final String[] splitArgs10;
                final int value13 = parseValue((splitArgs10 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value14 = parseValue(splitArgs10[1]);
                final int value15 = parseValue(splitArgs10[2]);
                BattleScene.enemies[value13].setCallback(this, array[2]);
                BattleScene.enemies[value13].startReturn(value14, value15);
                BattleScene.enemies[value13].retreating = (parseValue(splitArgs10[3]) == 0);
                return;
            }
            else if (firstWord.equals("injuremove")) {
                final String[] splitArgs11;
                final int value16 = parseValue((splitArgs11 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value17 = parseValue(splitArgs11[1]);
                final int value18 = parseValue(splitArgs11[2]);
                GameCanvas2.npcs[value16].setCallback(this, array[2]);
                GameCanvas2.npcs[value16].startMoveTo(value17, value18, (byte)39);
                return;
            }
            else if (firstWord.equals("attackmove")) {
                final String[] splitArgs12;
                final int value19 = parseValue((splitArgs12 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value20 = parseValue(splitArgs12[1]);
                final int value21 = parseValue(splitArgs12[2]);
                GameCanvas2.npcs[value19].setCallback(this, array[2]);
                GameCanvas2.npcs[value19].startMoveTo(value20, value21, (byte)39);
                return;
            }
            else if (firstWord.equals("wait")) {
                // Only sets the shared counter; the step itself completes at once.
                ScriptRunner.waitFrames = parseValue((splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
            }
            else if (firstWord.equals("isfight")) {
                SceneLoader.phase = parseValue((splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                BattleScene.stateChanged = true;
                GameCanvas.menuOpen = false;
                GameCanvas2.rewardBattle = false;
            }
            else if (firstWord.equals("npcAppear")) {
                final String[] splitArgs13;
                final int intValue = parseValue((splitArgs13 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int intValue2 = parseValue(splitArgs13[2]);
                final int intValue3 = parseValue(splitArgs13[3]);
                final int direction = MapActor.parseDirection(splitArgs13[4]);
                if (GameCanvas2.npcs[intValue].animState != 19) {
                    GameCanvas2.npcs[intValue].setAnimState(-1);
                }
                GameCanvas2.npcs[intValue].place(intValue2, intValue3, direction);
            }
            else if (firstWord.equals("npcDisappear")) {
                GameCanvas2.npcs[parseValue((splitArgs(splitArgs(array[0], " ")[1], ","))[0])].hide();
            }
            else if (firstWord.equals("setenemyDir")) {
                final String[] splitArgs14;
                final int value22 = parseValue((splitArgs14 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int direction2 = MapActor.parseDirection(splitArgs14[1]);
                BattleScene.enemies[value22].facing = direction2;
                BattleScene.enemies[value22].frame = 0;
            }
            else if (firstWord.equals("setDir")) {
                final String[] splitArgs15;
                final int value23 = parseValue((splitArgs15 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int direction3 = MapActor.parseDirection(splitArgs15[1]);
                if (GameCanvas.mode3 == 7 || GameCanvas.mode3 == 10 || GameCanvas.mode3 == 1) {
                    GameCanvas2.npcs[value23].setHeading(direction3);
                    GameCanvas2.npcs[value23].frameIndex = 0;
                }
                else {
                    BattleScene.fighters[value23].facing = direction3;
                    BattleScene.fighters[value23].frame = 0;
                }
            }
            else if (firstWord.equals("setFace")) {
                final String[] splitArgs16;
                final int value24 = parseValue((splitArgs16 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                int intValue4;
                // Values 0-7 wait for the NPC callback. Any other value does nothing and completes
                // at once.
                if ((intValue4 = parseValue(splitArgs16[1])) >= 0 && intValue4 <= 7) {
                    GameCanvas2.npcs[value24].queueAction(intValue4);
                    GameCanvas2.npcs[value24].setCallback(this, array[2]);
                    return;
                }
            }
            else if (firstWord.equals("step")) {
                final String[] splitArgs17;
                final int value25 = parseValue((splitArgs17 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final boolean value26 = parseBool(splitArgs17[1]);
                final int value27 = parseValue(splitArgs17[2]);
                final boolean value28 = parseBool(splitArgs17[3]);
                int currentNpcIndex;
                // A true fourth argument applies the knockback to the current NPC instead of the
                // given index.
                if (value28) {
                    currentNpcIndex = GameCanvas2.currentNpcIndex;
                }
                else {
                    currentNpcIndex = value25;
                }
                GameCanvas2.npcs[currentNpcIndex].startKnockback(value26, value27);
                GameCanvas2.npcs[currentNpcIndex].setCallback(this, array[2]);
                return;
            }
            else if (firstWord.equals("settalk")) {}
            else if (firstWord.equals("checkItem")) {
                final String[] splitArgs18;
                final int value29 = parseValue((splitArgs18 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                // The result goes into SceneLoader.tempValue, which scripts read as "temp".
                if (GameCanvas.hasItemOfTypeAtLeast(value29, (byte)parseValue(splitArgs18[1]))) {
                    SceneLoader.tempValue = 1;
                }
                else {
                    SceneLoader.tempValue = 0;
                }
            }
            else if (firstWord.equals("showAction")) {
                final String[] splitArgs19;
                final int value30 = parseValue((splitArgs19 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final byte value31 = (byte)parseValue(splitArgs19[1]);
                // In mode3 19 and 21, a third argument of 0 targets an enemy and anything else a
                // fighter. A mapped command of 4 also sets health to 0.
                if (GameCanvas.mode3 == 19 || GameCanvas.mode3 == 21) {
                    final byte[] array3 = { 13, 15, 2, 14, 8, 9, 10, 11, 4, 0 };
                    final int value32;
                    if ((value32 = parseValue(splitArgs19[2])) == 0) {
                        BattleScene.enemies[value30].queueCommand(array3[value31]);
                        BattleScene.enemies[value30].setCallback(this, array[2]);
                        if (array3[value31] == 4) {
                            BattleScene.enemies[value30].health = 0;
                        }
                    }
                    else {
                        BattleScene.fighters[value30].queueCommand(array3[value31]);
                        BattleScene.fighters[value30].setCallback(this, array[2]);
                        if (array3[value31] == 4) {
                            BattleScene.fighters[value30].health = 0;
                        }
                    }
                    return;
                }
                // In other modes the second argument maps through this table to a queued
                // animState.
                final byte[] array4 = { -1, 17, 13, 19, 15, 18, 14, 16, 20, 25, 19, 27, 7, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 40, 41, 42, 43, 44, 45, 46 };
                GameCanvas2.npcs[value30].queueAnimState(array4[value31]);
                GameCanvas2.npcs[value30].setCallback(this, array[2]);
                GameCanvas2.clearHalted();
                return;
            }
            else if (firstWord.equals("saveTeam")) {
                GameCanvas2.formation = GameCanvas2.party;
            }
            else if (firstWord.equals("showText")) {
                final String[] splitArgs20;
                final int value33 = parseValue((splitArgs20 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value34 = parseValue(splitArgs20[1]);
                GameCanvas.columnIndex = parseValue(splitArgs20[2]);
                final String expandText2 = splitArgs20[3];
                final StringBuffer sb = new StringBuffer();
                // The text can contain commas that splitArgs separated, so fields 4 onward are
                // joined again with commas. Empty fields between commas are lost.
                for (int j = 4; j < splitArgs20.length; ++j) {
                    sb.append(splitArgs20[j]);
                    if (j != splitArgs20.length - 1) {
                        sb.append(",");
                    }
                }
                GameCanvas.showText((byte)value33, (byte)value34, expandText2, expandText(sb.toString()));
                refreshNpcState();
            }
            else if (firstWord.equals("showPoem")) {
                final String[] splitArgs21;
                GameCanvas.difficulty = (byte)parseValue((splitArgs21 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int intValue5 = parseValue(splitArgs21[1]);
                GameCanvas.resultCount = parseValue(splitArgs21[2]);
                GameCanvas.coinCount = parseValue(splitArgs21[3]);
                switch (intValue5) {
                    case 1: {
                        GameCanvas.stage = 0;
                        break;
                    }
                    case 2: {
                        GameCanvas.stage = 16777215;
                        break;
                    }
                    case 3: {
                        GameCanvas.stage = 16711935;
                        break;
                    }
                }
                final StringBuffer sb2;
                (sb2 = new StringBuffer()).append("");
                // Joined without commas, so any commas in the text disappear.
                for (int k = 4; k < splitArgs21.length; ++k) {
                    sb2.append(splitArgs21[k]);
                }
                GameCanvas.banner = expandText(sb2.toString());
                GameCanvas.setMode((byte)51);
                refreshNpcState();
            }
            else if (firstWord.equals("showBattleText")) {
                final String[] splitArgs22;
                final int value35 = parseValue((splitArgs22 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value36 = parseValue(splitArgs22[1]);
                final String expandText3 = splitArgs22[2];
                final StringBuffer sb3 = new StringBuffer();
                for (int l = 3; l < splitArgs22.length; ++l) {
                    sb3.append(splitArgs22[l]);
                    if (l != splitArgs22.length - 1) {
                        sb3.append(",");
                    }
                }
                GameCanvas.showText(value35, (byte)value36, expandText3, expandText(sb3.toString()));
            }
            else if (firstWord.equals("showChoice")) {
                // Ignored in mode3 19. Every NPC is halted, and the options start at argument 2.
                if (GameCanvas.mode3 != 19) {
                    final String[] splitArgs23;
                    final boolean value37 = parseBool((splitArgs23 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                    final String expandText4 = expandText(splitArgs23[1]);
                    final String[] array5 = new String[splitArgs23.length - 2];
                    for (int n2 = 0; n2 < array5.length; ++n2) {
                        array5[n2] = splitArgs23[n2 + 2];
                    }
                    for (int n3 = 0; n3 < GameCanvas2.npcs.length; ++n3) {
                        GameCanvas2.npcs[n3].halted = true;
                    }
                    GameCanvas2.showDialog(expandText4, array5, value37);
                    refreshNpcState();
                }
            }
            else if (firstWord.equals("setScene")) {
                final String[] splitArgs24;
                final int intValue6 = parseValue((splitArgs24 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int intValue7 = parseValue(splitArgs24[1]);
                final int intValue8 = parseValue(splitArgs24[2]);
                // Only stored here. restoreScene applies it on return or complete, and nothing
                // moves now.
                sceneDir = MapActor.parseDirection(splitArgs24[3]);
                final boolean value38 = parseBool(splitArgs24[4]);
                ScriptRunner.sceneId = intValue6;
                ScriptRunner.sceneX = intValue7;
                ScriptRunner.sceneY = intValue8;
                ScriptRunner.sceneActive = true;
                ScriptRunner.sceneLock = value38;
                refreshNpcState();
            }
            else if (firstWord.equals("setCamera")) {
                GameCanvas2.cameraLocked = false;
                // In map modes, one argument makes the camera follow that NPC index and two give a
                // fixed point. In mode3 19 and 21, two arguments pick a battle target and side.
                // Either way the step waits for the viewport callback.
                final String[] splitArgs25 = splitArgs(splitArgs(array[0], " ")[1], ",");
                StageMap.centerX = StageMap.screenWidth / 2;
                if (GameCanvas.mode3 != 19 && GameCanvas.mode3 != 21) {
                    if (splitArgs25.length == 1) {
                        GameCanvas2.currentNpcIndex = (byte)parseValue(splitArgs25[0]);
                    }
                    else {
                        final int value39 = parseValue(splitArgs25[0]);
                        final int value40 = parseValue(splitArgs25[1]);
                        GameCanvas2.cameraX = value39;
                        GameCanvas2.cameraY = value40;
                        GameCanvas2.cameraLocked = true;
                    }
                }
                else if (splitArgs25.length == 2) {
                    GameCanvas2.cameraLocked = false;
                    BattleScene.turnCounter = (byte)parseValue(splitArgs25[0]);
                    BattleScene.useReserve = (parseValue(splitArgs25[1]) == 0);
                }
                else {
                    BattleScene.drawX = (short)parseValue(splitArgs25[1]);
                    GameCanvas2.cameraLocked = true;
                }
                GameCanvas2.viewport.setListener(this, array[2]);
                StageMap.followingTarget = true;
                refreshNpcState();
                return;
            }
            else if (firstWord.equals("gameOver")) {
                GameCanvas2.pauseGame();
            }
            else if (firstWord.equals("addManOnce")) {
                final String[] splitArgs26;
                GameCanvas2.heroStats[GameCanvas2.pendingFlag] = (byte)parseValue((splitArgs26 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                ++GameCanvas2.pendingFlag;
            }
            else if (firstWord.equals("addMan")) {
                final String[] splitArgs27;
                final int value41 = parseValue((splitArgs27 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                // Fills the first free slot anywhere in the party; setting n4 to length ends the
                // loop. GameCanvas2.party is then rebuilt from slots 0-2 only, so a member placed
                // in the reserve is not part of it.
                for (int n4 = 0; n4 < GameCanvas.party.length; ++n4) {
                    if (GameCanvas.party[n4] == -1) {
                        GameCanvas.party[n4] = (byte)value41;
                        n4 = GameCanvas.party.length;
                    }
                }
                byte b2 = 0;
                for (int n5 = 0; n5 < 3; ++n5) {
                    if (GameCanvas.party[n5] != -1) {
                        ++b2;
                    }
                }
                GameCanvas2.party = new byte[b2];
                byte b3 = 0;
                for (int n6 = 0; n6 < 3; ++n6) {
                    if (GameCanvas.party[n6] != -1) {
                        GameCanvas2.party[b3] = GameCanvas.party[n6];
                        ++b3;
                    }
                }
            }
            else if (firstWord.equals("delMan")) {
                final String[] splitArgs28;
                final int value42 = parseValue((splitArgs28 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                // Clears only the first slot holding that id.
                for (int n7 = 0; n7 < GameCanvas.party.length; ++n7) {
                    if (GameCanvas.party[n7] == value42) {
                        GameCanvas.party[n7] = -1;
                        n7 = GameCanvas.party.length;
                    }
                }
                byte b4 = 0;
                for (int n8 = 0; n8 < 3; ++n8) {
                    if (GameCanvas.party[n8] != -1) {
                        ++b4;
                    }
                }
                GameCanvas2.party = new byte[b4];
                byte b5 = 0;
                for (int n9 = 0; n9 < 3; ++n9) {
                    if (GameCanvas.party[n9] != -1) {
                        GameCanvas2.party[b5] = GameCanvas.party[n9];
                        ++b5;
                    }
                }
            }
            else if (firstWord.equals("setTeam")) {
                final String[] splitArgs29;
                final byte[] party = new byte[(splitArgs29 = splitArgs(splitArgs(array[0], " ")[1], ",")).length];
                for (int n10 = 0; n10 < party.length; ++n10) {
                    party[n10] = (byte)parseValue(splitArgs29[n10]);
                }
                GameCanvas2.party = new byte[party.length];
                // The array allocated above is replaced at once by the parsed one. syncTeam then
                // spreads the new team over GameCanvas.party.
                GameCanvas2.party = party;
                syncTeam();
            }
            else if (firstWord.equals("changeBattleSpeed")) {
                final String[] splitArgs30;
                final int value43 = parseValue((splitArgs30 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value44 = parseValue(splitArgs30[1]);
                final int value45 = parseValue(splitArgs30[2]);
                if (value44 == 0) {
                    BattleScene.fighters[value43].moveSpeed = (byte)value45;
                }
                else {
                    BattleScene.enemies[value43].moveSpeed = (byte)value45;
                }
            }
            else if (firstWord.equals("initRole")) {
                final String[] splitArgs31;
                final int value46 = parseValue((splitArgs31 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                BattleScene.unitOverrides[value46][0] = (short)parseValue(splitArgs31[1]);
                BattleScene.unitOverrides[value46][1] = (short)parseValue(splitArgs31[2]);
            }
            else if (firstWord.equals("attackRoleIndex")) {
                final String[] splitArgs32;
                final int value47 = parseValue((splitArgs32 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int value48 = parseValue(splitArgs32[1]);
                BattleScene.enemies[value47].targetFighter = (byte)value48;
            }
            else if (firstWord.equals("initEmy")) {
                final String[] splitArgs33;
                final int value49 = parseValue((splitArgs33 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final int n11 = parseValue(splitArgs33[1]) + 3;
                BattleScene.unitOverrides[n11][0] = (short)parseValue(splitArgs33[2]);
                BattleScene.unitOverrides[n11][1] = (short)parseValue(splitArgs33[3]);
                GameCanvas2.queueReward(value49);
            }
            else if (firstWord.equals("setBattle")) {
                final String[] splitArgs34;
                final boolean value50 = parseBool((splitArgs34 = splitArgs(splitArgs(array[0], " ")[1], ","))[0]);
                final boolean value51 = parseBool(splitArgs34[1]);
                if (!splitArgs34[2].equals("null")) {
                    parseValue(splitArgs34[2]);
                }
                GameCanvas2.flushRewards(value50, value51);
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
                    BattleScene.setCallback(this, array[2]);
                    return;
                }
                GameCanvas.setMode((byte)7);
                StageMap.cameraX = StageMap.savedCameraX;
                StageMap.cameraY = StageMap.savedCameraY;
                GameCanvas2.inBattle = false;
            }
            else if (firstWord.equals("break")) {
                GameCanvas2.inBattle = false;
                GameCanvas2.rewardBattle = false;
            }
            else if (firstWord.equals("addLog")) {
                GameCanvas.hpValues[GameCanvas.countY] = (byte)parseValue(splitArgs(array[0], " ")[1]);
                ++GameCanvas.countY;
            }
            else if (firstWord.equals("delLog")) {
                // The id is recorded in allIdx, then its first occurrence is removed from hpValues
                // by shifting the later entries left. The last slot keeps its old value, and
                // countY drops once only if the id was found.
                splitArgs(array[0], " ");
                final String[] splitArgs35 = splitArgs(array[0], " ");
                GameCanvas.allIdx[GameCanvas.allCount] = (byte)parseValue(splitArgs35[1]);
                ++GameCanvas.allCount;
                int n12 = 0;
                for (int n13 = 0; n13 < GameCanvas.hpValues.length; ++n13) {
                    if (GameCanvas.hpValues[n13] == parseValue(splitArgs35[1])) {
                        n12 = 1;
                    }
                    if (n12 != 0 && n13 <= GameCanvas.hpValues.length - 2) {
                        GameCanvas.hpValues[n13] = GameCanvas.hpValues[n13 + 1];
                    }
                }
                if (n12 != 0) {
                    --GameCanvas.countY;
                }
            }
            else if (firstWord.equals("changeSkill")) {
                final String[] splitArgs36;
                final boolean b6 = (splitArgs36 = splitArgs(splitArgs(array[0], " ")[1], ","))[0].equals("true");
                final int value52 = parseValue(splitArgs36[1]);
                final int value53 = parseValue(splitArgs36[2]);
                if (b6) {
                    GameCanvas2.equipItem(GameCanvas2.heroes[value52], value53);
                }
            }
            else if (firstWord.equals("changeEquip")) {
                final String[] splitArgs37;
                final boolean b7 = (splitArgs37 = splitBy(splitArgs(array[0], " ")[1], ","))[0].equals("add");
                final int int1 = toInt(splitArgs37[1]);
                toInt(splitArgs37[2]);
                if (b7) {
                    GameCanvas2.grantEquipment(int1);
                }
            }
            else if (firstWord.equals("changeItem")) {
                final String[] b8;
                final boolean b9 = (b8 = splitBy(splitBy(array[0], " ")[1], ","))[0].equals("add");
                final int int2 = toInt(b8[1]);
                final int int3 = toInt(b8[2]);
                if (b9) {
                    GameCanvas2.grantItem(int2, int3);
                }
            }
            else if (firstWord.equals("changeExp")) {
                final String[] b10;
                final boolean b11 = (b10 = splitBy(splitBy(array[0], " ")[1], ","))[0].equals("add");
                final int int4 = toInt(b10[1]);
                final int int5 = toInt(b10[2]);
                if (b11) {
                    final Fighter gameEntity = GameCanvas2.heroes[int4];
                    gameEntity.timer += int5;
                }
            }
            else if (firstWord.equals("changeMoney")) {
                final String[] b12;
                final boolean b13 = (b12 = splitBy(splitBy(array[0], " ")[1], ","))[0].equals("add");
                final int int6 = toInt(b12[1]);
                // "add" adds the amount, and any other action word subtracts it.
                GameCanvas2.addMoney(b13 ? int6 : (-int6));
            }
            else if (firstWord.equals("gotoTask")) {
                GameCanvas.confirmed = 0;
                GameCanvas.pendingFlag = true;
                GameCanvas.cardIndex = 0;
                GameCanvas.setMode((byte)34);
            }
            else if (firstWord.equals("showEffect")) {
                final String[] b14;
                final int int7 = toInt((b14 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int int8 = toInt(b14[1]) + StageMap.tileWidth / 2;
                final int int9 = toInt(b14[2]) - StageMap.tileWidth / 2;
                final int int10 = (toInt(b14[3]) == 0) ? 0 : 1;
                BattleScene.bossBattle = false;
                // Type 57 is not drawn. The position is moved half a tile right and half a tile up
                // before the effect is added.
                if (int7 != 57) {
                    EffectRenderer.addEffect(int8, int9, int7, int10, (int7 == 10) ? int9 : (int9 + 400));
                }
            }
            else if (firstWord.equals("showShot")) {
                final String[] b15;
                final int int11 = toInt((b15 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int n14 = toInt(b15[1]) + StageMap.tileWidth / 2;
                final int n15 = toInt(b15[2]) - StageMap.tileWidth / 2;
                final int int12 = toInt(b15[3]);
                BattleScene.addEffect(BattleScene.effects, int11, n14, n15, int12, 0, 0, 0);
            }
            else if (firstWord.equals("addShowNum")) {
                final String[] b16;
                final int int13 = toInt((b16 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int int14 = toInt(b16[1]);
                final int int15 = toInt(b16[2]);
                if (int13 == 0) {
                    BattleScene.enemies[int14].damageFlag = true;
                    BattleScene.enemies[int14].lastDamage = int15;
                }
                else {
                    BattleScene.fighters[int14].damageFlag = true;
                    BattleScene.fighters[int14].lastDamage = int15;
                }
            }
            else if (firstWord.equals("setHp")) {
                final String[] b17;
                final int int16 = toInt((b17 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int int17 = toInt(b17[1]);
                final int int18 = toInt(b17[2]);
                if (int16 == 0) {
                    BattleScene.enemies[int17].health = int18;
                    BattleScene.enemies[int17].maxHealth = int18;
                }
                else {
                    BattleScene.fighters[int17].health = int18;
                    BattleScene.fighters[int17].maxHealth = int18;
                }
            }
            else if (firstWord.equals("random")) {
                final String[] b18;
                final int d;
                // The random value is stored through setVariable, so only "event[n]" and "temp"
                // can receive it.
                setVariable((b18 = splitBy(splitBy(array[0], " ")[1], ","))[0], (d = GameCanvas2.randomRange(toInt(b18[1]), toInt(b18[2]))) + "");
            }
            else if (firstWord.equals("showGame")) {
                GameCanvas2.showScene = parseBool(splitBy(array[0], " ")[1]);
            }
            else if (firstWord.equals("showGame2")) {
                GameCanvas2.useGameView = parseBool(splitBy(array[0], " ")[1]);
            }
            else if (firstWord.equals("showCG")) {
                final String[] b19;
                toInt((b19 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                GameCanvas2.showMessage(b19[1]);
            }
            else if (firstWord.equals("showCG1")) {
                final String[] b20;
                StageMap.cgIndex = (byte)toInt((b20 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                StageMap.showingCg = true;
            }
            else if (firstWord.equals("CGEnd")) {
                StageMap.showingCg = false;
            }
            else if (firstWord.equals("aside")) {
                final String trim2 = array[0].substring(array[0].indexOf(" "), array[0].length()).trim();
                // Tags are expanded twice before the text is wrapped into lines.
                GameCanvas.openDialog(GameCanvas.splitLines(expandText(expandText(trim2)), 11));
            }
            else if (firstWord.equals("changeSpeed")) {
                final String[] b21;
                final int int20 = toInt((b21 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int int21 = toInt(b21[1]);
                GameCanvas2.npcs[int20].setSpeed(int21);
            }
            else if (firstWord.equals("changeFrequency")) {
                final String[] b22;
                final int int22 = toInt((b22 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int int23 = toInt(b22[1]);
                GameCanvas2.npcs[int22].setSpeed(int23);
            }
            else if (firstWord.equals("buyEquip")) {
                String[] b23;
                final byte[] array6 = new byte[(b23 = splitBy(splitBy(array[0], " ")[1], ",")).length];
                for (int n16 = 0; n16 < b23.length; ++n16) {
                    array6[n16] = (byte)toInt(b23[n16]);
                }
                GameCanvas.instance.setShopItems(array6);
                GameCanvas.setMode((byte)41);
                GameCanvas.frameCounter = 0;
                refreshNpcState();
            }
            else if (firstWord.equals("returnStatus")) {
                GameCanvas.setMode((byte)7);
            }
            else if (firstWord.equals("buyItem")) {
                String[] b24;
                final byte[] array7 = new byte[(b24 = splitBy(splitBy(array[0], " ")[1], ",")).length];
                for (int n17 = 0; n17 < b24.length; ++n17) {
                    array7[n17] = (byte)toInt(b24[n17]);
                }
                GameCanvas.instance.setList(array7);
                GameCanvas.charIndex = 0;
                GameCanvas.battleStep = 0;
                GameCanvas.instance.anchor = 0;
                GameCanvas.setMode((byte)38);
                GameCanvas.frameCounter = 0;
                refreshNpcState();
            }
            else if (firstWord.equals("sellItem")) {
                GameCanvas.setMode((byte)43);
                GameCanvas.frameCounter = 0;
                GameCanvas.instance.rebuildLists();
                GameCanvas.instance.buildMenuItems();
                refreshNpcState();
            }
            else if (firstWord.equals("rest")) {
                GameCanvas2.resetHeroes();
            }
            else if (firstWord.equals("save")) {
                GameCanvas.setMode((byte)12);
            }
            else if (firstWord.equals("groupzero")) {
                resetTalents();
            }
            else if (firstWord.equals("changeLevel")) {
                final String[] b25;
                final int int24 = toInt((b25 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int int25 = toInt(b25[1]);
                GameCanvas2.heroes[int24].setLevel(int25);
            }
            else if (firstWord.equals("changeBGM")) {
                final String[] b26;
                final int int26 = toInt((b26 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final int int27 = toInt(b26[1]);
                // A second argument of 0 stops the music and ignores the track.
                if (int27 == 0) {
                    MusicPlayer.stopTrack();
                }
                else {
                    MusicPlayer.playTrack(int26, int27);
                }
            }
            else if (firstWord.equals("chargePoint")) {
                if (PayMenu.smsCounts[5] == 1) {
                    GameCanvas.flags.selectItem(5);
                }
            }
            else if (firstWord.equals("screenFlash")) {
                GameCanvas2.effectsOn = parseBool(splitBy(array[0], " ")[1]);
            }
            else if (firstWord.equals("flash")) {
                final String[] b27;
                GameCanvas2.flashTimer = toInt((b27 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                GameCanvas2.flashType = toInt(b27[1]);
            }
            else if (firstWord.equals("setStatus")) {
                final String[] b28;
                final int int28 = toInt((b28 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                final byte b29 = (byte)toInt(b28[1]);
                GameCanvas2.npcs[int28].setAnimState(b29);
            }
            else if (firstWord.equals("changeBomb")) {
                // The argument is inverted: true enables bombs.
                GameCanvas2.hideOverlay = !parseBool(splitBy(array[0], " ")[1]);
            }
            else if (firstWord.equals("screenWhite")) {
                final String[] b30;
                GameCanvas2.startFlash(toInt((b30 = splitBy(splitBy(array[0], " ")[1], ","))[0]), (toInt(b30[1]) == 0) ? 16777215 : 16711680);
            }
            else if (firstWord.equals("setPricePro")) {
                GameCanvas.count = toInt(splitBy(array[0], " ")[1]);
            }
            else if (firstWord.equals("shake")) {
                GameCanvas2.shakeFrames = toInt(splitBy(array[0], " ")[1]);
            }
            else if (firstWord.equals("fullHp")) {
                GameCanvas2.resetHeroes();
            }
            else if (firstWord.equals("setRunXY")) {
                final String[] b31;
                final int int29 = toInt((b31 = splitBy(splitBy(array[0], " ")[1], ","))[0]);
                GameCanvas2.npcs[int29].loadWaypoints(b31);
            }
            else if (firstWord.equals("changeModle")) {
                final String[] b32;
                GameCanvas2.npcs[toInt((b32 = splitBy(splitBy(array[0], " ")[1], ","))[0])].setType(toInt(b32[1]));
            }
            // This completes the step at once. It covers every command that did not return above,
            // including unknown command words, which are therefore skipped without effect.
            seekTo(array[2]);
        }
    }

    /**
     * GameCanvas.party holds the active team in slots 0-2 and the reserve after them, with -1 for
     * empty. This rebuilds it from GameCanvas2.party. The active slots come from that array, and
     * members past the third are ignored. The reserve is every previous member not in it, in
     * order. For example, party {1,2,-1,4,-1} with a new team {4,1} becomes {4,1,-1,2,-1}.
     * GameCanvas.phase serves as a counter here.
     */
    public static void syncTeam() {
        GameCanvas.phase = 0;
        for (int i = 0; i < GameCanvas.party.length; ++i) {
            if (GameCanvas.party[i] != -1) {
                ++GameCanvas.phase;
            }
        }
        GameCanvas.itemStates = new byte[GameCanvas.phase];
        GameCanvas.phase = 0;
        for (int j = 0; j < GameCanvas.party.length; ++j) {
            if (GameCanvas.party[j] != -1) {
                GameCanvas.itemStates[GameCanvas.phase] = GameCanvas.party[j];
                ++GameCanvas.phase;
            }
        }
        ScriptRunner.teamCount = (byte)GameCanvas.itemStates.length;
        final byte[] mergeTeam2;
        // mergeTeam alters itemStates in place, so afterwards itemStates no longer holds the plain
        // member list.
        final byte[] mergeTeam = mergeTeam2 = mergeTeam(GameCanvas2.party, GameCanvas.itemStates);
        for (int k = 0; k < GameCanvas.party.length; ++k) {
            if (k < 3) {
                if (k < GameCanvas2.party.length) {
                    GameCanvas.party[k] = GameCanvas2.party[k];
                }
                else {
                    GameCanvas.party[k] = -1;
                }
            }
            else if (mergeTeam2 != null && k < mergeTeam.length + 3) {
                GameCanvas.party[k] = mergeTeam[k - 3];
            }
            else {
                GameCanvas.party[k] = -1;
            }
        }
    }

    /**
     * Removes from array2, in place and one member per pass, every entry also found in array. It
     * works on the first teamCount entries and recurses until none match. Returns the remainder,
     * which is also left in team and teamCount, or null when nothing remains.
     */
    private static byte[] mergeTeam(final byte[] array, final byte[] array2) {
        int n = 0;
        for (int i = 0; i < ScriptRunner.teamCount; ++i) {
            for (int j = 0; j < array.length; ++j) {
                if (array2[i] == array[j]) {
                    n = 1;
                    j = array.length - 1;
                }
            }
            // After the first match, every later entry moves one slot left, which drops that
            // match.
            if (n != 0 && i <= ScriptRunner.teamCount - 2) {
                array2[i] = array2[i + 1];
            }
        }
        if (n != 0) {
            --ScriptRunner.teamCount;
        }
        int n2 = 0;
        for (int k = 0; k < ScriptRunner.teamCount; ++k) {
            for (int l = 0; l < array.length; ++l) {
                if (array2[k] == array[l]) {
                    n2 = 1;
                }
            }
        }
        if (n2 != 0) {
            return mergeTeam(array, array2);
        }
        if (ScriptRunner.teamCount > 0) {
            ScriptRunner.team = new byte[ScriptRunner.teamCount];
            for (int n3 = 0; n3 < ScriptRunner.teamCount; ++n3) {
                ScriptRunner.team[n3] = array2[n3];
            }
        }
        else {
            ScriptRunner.team = null;
        }
        return ScriptRunner.team;
    }

    /**
     * Puts the current NPC into animState -1 at frame 0 when it is in -2, -3 or -4. Commands that
     * open text, menus, choices or move the camera call this.
     */
    private static void refreshNpcState() {
        if (GameCanvas2.npcs[GameCanvas2.currentNpcIndex].animState == -2 || GameCanvas2.npcs[GameCanvas2.currentNpcIndex].animState == -3 || GameCanvas2.npcs[GameCanvas2.currentNpcIndex].animState == -4) {
            GameCanvas2.npcs[GameCanvas2.currentNpcIndex].setAnimState(-1);
            GameCanvas2.npcs[GameCanvas2.currentNpcIndex].frameIndex = 0;
        }
    }

    /**
     * The player position is set before the scene is loaded.
     */
    private static void restoreScene() {
        GameCanvas2.setPendingPosition(ScriptRunner.sceneX, ScriptRunner.sceneY, ScriptRunner.sceneDir, ScriptRunner.sceneLock);
        GameCanvas2.requestMode(ScriptRunner.sceneId);
    }

    /**
     * Splits on a single-character separator, since the next search starts one past the match.
     * Empty and blank fields are dropped, and a '\r' just before a separator is cut off. So "a,,b"
     * gives {"a", "b"}, and every later positional argument shifts down.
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
     * Everything before the first space, or the whole line if there is none.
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

    public static String[] splitBy(final String text, final String separator) {
        final String[] splitArgs;
        return splitArgs = splitArgs(text, separator);
    }

    /**
     * Advances the tree by one step as a side effect, so call it once per frame. When the tree
     * ends, SceneLoader.initEvents is cleared.
     */
    public final boolean isFinished() {
        advanceBlock(this.script);
        if (((String)this.script.elementAt(1)).equals("end")) {
            SceneLoader.initEvents = null;
            return true;
        }
        return false;
    }

    public static int toInt(final String text) {
        return parseValue(text);
    }

    /**
     * Returns 0 when the strings are equal and 1 otherwise, so callers test for == 0.
     */
    private static int matches(final String word, final String expected) {
        if (word.equals(expected)) {
            return 0;
        }
        return 1;
    }

    /**
     * Takes the text from the first space (kept) up to a carriage return or the end of the line. A
     * line with no space throws. Used with stripSpaces, "if event[3] = 1" gives "event[3]=1".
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
     * Operators are single characters: >, <, = and ~ for "not equal". The last operator character
     * wins, so "a>=b" splits at '=' and "a>" is read as Integer.MAX_VALUE. With no operator, a '!'
     * anywhere drops the first character and negates the rest, e.g. "!KEY_OK".
     */
    private static boolean evalComparison(final String comparison) {
        int opIndex = -1;
        for (int i = 0; i < comparison.length(); ++i) {
            final char c;
            if ((c = comparison.charAt(i)) == '>' || c == '<' || c == '=' || c == '~') {
                opIndex = i;
            }
        }
        if (opIndex == -1) {
            int negated;
            if ((negated = ((comparison.indexOf('!') != -1) ? 1 : 0)) != 0) {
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
        // Leading '!'s before a fully parenthesised string are counted: an odd count negates, an
        // even count cancels. The string is then split at the first & or @ outside parentheses
        // (never at position 0), and both sides are always evaluated. There is no precedence and
        // grouping runs to the right, so "a&b@c" means a & (b @ c). The string must not be empty
        // or consist only of '!'.
        boolean result = false;
        int depth = condition.length();
        String text = condition.substring(0, depth);
        depth = 0;
        ScriptRunner.condNegated = false;
        int openAt = 0;
        int pos = 0;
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
                if (depth == 0 && scan < text.length() - 1) {
                    // The first group closes before the end, as in "(a)&(b)". Nothing is stripped,
                    // and the split below handles the operator.
                    inner = text;
                    break;
                }
                ++scan;
            }
        }
        else {
            inner = text;
        }
        final String body = inner;
        // condNegated is static and the recursive calls below reset it, so its value is captured
        // first. The shared static is also why both evaluators are synchronized.
        final boolean negated = ScriptRunner.condNegated;
        final String scanned = body;
        int level = 0;
        int splitAt = -1;
        for (int i = 0; i < scanned.length(); ++i) {
            final char c2;
            if ((c2 = scanned.charAt(i)) == '(') {
                ++level;
            }
            else if (c2 == ')') {
                --level;
            }
            if (i > 0 && level == 0 && (c2 == '&' || c2 == '@')) {
                splitAt = i;
                break;
            }
        }
        final int opIndex;
        if ((opIndex = splitAt) == -1) {
            boolean nested = false;
            for (int j = 0; j < body.length(); ++j) {
                final char c3;
                if ((c3 = body.charAt(j)) == '&' || c3 == '@' || c3 == '(') {
                    nested = true;
                    break;
                }
            }
            // There is no top-level operator but parentheses remain, as with a kept "(a&b)", so
            // recurse to unwrap them.
            if (nested) {
                if (negated) {
                    if (!evalCondition(body)) {
                        return true;
                    }
                    return false;
                }
                else {
                    return evalCondition(body);
                }
            }
            else if (negated) {
                if (!evalComparison(body)) {
                    return true;
                }
                return false;
            }
            else {
                return evalComparison(body);
            }
        }
        else {
            final boolean left = evalCondition(body.substring(0, opIndex));
            final char op = body.charAt(opIndex);
            final boolean right = evalCondition(body.substring(opIndex + 1, body.length()));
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
            inner = text.substring(openAt, text.length());
        }
        else {
            inner = text;
        }
        final String body = inner;
        // Captured before recursing, because the recursive calls reset the static exprNegated.
        final boolean negated = ScriptRunner.exprNegated;
        final String scanned = body;
        int level = 0;
        int splitAt = -1;
        for (int i = 0; i < scanned.length(); ++i) {
            final char c2;
            if ((c2 = scanned.charAt(i)) == '(') {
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
        final int opIndex;
        if ((opIndex = splitAt) == -1) {
            boolean nested = false;
            for (int j = 0; j < body.length(); ++j) {
                final char c3;
                if ((c3 = body.charAt(j)) == '+' || c3 == '-' || c3 == '*' || c3 == '/' || c3 == '%' || c3 == '^' || c3 == '(') {
                    nested = true;
                    break;
                }
            }
            if (nested) {
                if (negated) {
                    return -evalExpression(body);
                }
                return evalExpression(body);
            }
            else if (negated) {
                return -parseValue(body);
            }
            else {
                return parseValue(body);
            }
        }
        else {
            // A '^' stripped above belongs to the left side; "^(5)+3" keeps its own.
            final int left = (negated && body.charAt(0) != '^') ? -evalExpression(body.substring(0, opIndex)) : evalExpression(body.substring(0, opIndex));
            final char op = body.charAt(opIndex);
            final int right = evalExpression(body.substring(opIndex + 1, body.length()));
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
                    result = left / right;
                    break;
                }
                case '%': {
                    result = left % right;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Besides "true" and "false", "KEY_OK" reads GameCanvas.exitRequested and "isWin" means
     * BattleScene.result == 1. Anything else is false.
     */
    private static boolean parseBool(final String text) {
        final String word;
        if ((word = text.trim()).equals("true")) {
            return true;
        }
        if (word.equals("false")) {
            return false;
        }
        if (word.equals("KEY_OK")) {
            return GameCanvas.exitRequested;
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
     * "name[idx]" becomes {"name", "idx"}, and a string without '[' gives null. Text after ']' is
     * ignored, and a '[' with no ']' throws.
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
     * a name. "temp" is SceneLoader.tempValue, and "choice" in any case is GameCanvas.lineCount.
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
                final int slot = parseValue(indexed[1]);
                if (arrayName.equals("event")) {
                    return SceneLoader.scratch[slot];
                }
                if (arrayName.equals("isChoiceTask")) {
                    return GameCanvas.confirmed;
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
                return GameCanvas2.gameMode;
            }
            else if (name.toLowerCase().equals("choice")) {
                return GameCanvas.lineCount;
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
     * Only "event[n]" and "temp" can be written; other plain names are ignored. Scratch entries
     * are bytes, so values are truncated, e.g. 300 is stored as 44.
     */
    private void setVariable(final String name, final String expression) {
        final String[] indexed = parseIndexed(name);
        final int value = evalExpression(expression);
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
            SceneLoader.tempValue = evalExpression(expression);
        }
    }

    // Replaces "<int name>" tags with the variable's value.
    public static String expandText(final String text) {
        // "<int event[3]>" becomes the value of scratch[3]. "<str ...>" becomes a fixed error
        // marker, and other tags vanish. Text after an unclosed '<' is dropped.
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
     * Restores column 3 of frameData from hitBoxes, clears every hero's skill levels and slots
     * (skillSlots back to 4), then recomputes frameCounts.
     */
    private static void resetTalents() {
        for (int i = 0; i < GameTables.frameData.length; ++i) {
            for (int j = 0; j < GameTables.frameData[i].length; ++j) {
                GameTables.frameData[i][j][3] = GameTables.hitBoxes[i][j][3];
            }
        }
        for (int k = 0; k < GameCanvas2.heroes.length; ++k) {
            for (int l = 0; l < GameCanvas2.heroes[k].statBonuses.length; ++l) {
                GameCanvas2.heroes[k].statBonuses[l] = 0;
            }
            GameCanvas2.heroes[k].recalculateStats();
        }
        for (int n = 0; n < GameCanvas2.heroes.length; ++n) {
            GameCanvas2.heroes[n].extraPoints = 0;
            GameCanvas2.heroes[n].skillSlots = 4;
            GameCanvas2.heroes[n].usedSlots = 0;
            GameCanvas2.heroes[n].bonusExp = 0;
        }
        for (int n2 = 0; n2 < GameTables.frameCounts.length; ++n2) {
            for (int n3 = 0; n3 < GameTables.frameCounts[n2].length; ++n3) {
                for (int n4 = 0; n4 < GameTables.frameData.length; ++n4) {
                    // The entry becomes 0 only when GameCanvas.prerequisitesMet holds and the frameData
                    // value is 20, or 40 with the level of the hero at GameCanvas.frameCounter at
                    // least 20, or 99 with that level at least 40. Otherwise it becomes 1.
                    if (((GameCanvas2.heroes[GameCanvas.frameCounter].rank < 20 || GameTables.frameData[n4][n3][0] != 40) && (GameCanvas2.heroes[GameCanvas.frameCounter].rank < 40 || GameTables.frameData[n4][n3][0] != 99) && GameTables.frameData[n4][n3][0] != 20) || !GameCanvas.prerequisitesMet(n4, n3)) {
                        GameTables.frameCounts[n4][n3] = 1;
                    }
                    else {
                        GameTables.frameCounts[n4][n3] = 0;
                    }
                }
            }
        }
    }

    static {
        teamCount = 0;
        ScriptRunner.condNegated = false;
        ScriptRunner.exprNegated = false;
    }
}
