/**
 * A map sprite that is configured from script property lines, advanced once per frame by update()
 * and rendered by draw(). Movement is tile-based: tryMove reserves the next tile by moving
 * homeX/homeY a whole tile, then posX/posY slide toward it by stepPixels each frame. New animation
 * state, facing, heading and speed are written to "next" fields by callers and are only copied in
 * while the sprite rests exactly on its home tile (posY equals homeY + 1), so a step in progress
 * always finishes first. Scripted moves, knockbacks, waits, queued actions and commanded
 * animations end in runCallback, which needs setCallback to have been called first.
 */
public final class MapActor {
	private GameCanvas2 stage;
	private int frameTick;
	/**
	 * Divisor of the tile width that gives stepPixels; it must be non-zero before update runs,
	 * which the "speed" property, setSpeed or handleKey arrange. moveSpeedNext is copied in at the
	 * next rest.
	 */
	int moveSpeed;
	int moveSpeedNext;
	private int stepPixels;
	/**
	 * facing selects which directional animation table is drawn; nextFacing is the requested
	 * value, adopted at rest.
	 */
	int facing;
	int nextFacing;
	int posX;
	int posY;
	/**
	 * direction is the way movement steps are taken (0 up, 1 right, 2 down, 3 left); heading is
	 * the requested value, adopted at rest.
	 */
	int direction;
	/**
	 * Only read for sprite type 30, which may head up toward a target only when this is below
	 * targetY.
	 */
	int moveStartY;
	int heading;
	/**
	 * Cleared and then set to the current position on each update pass.
	 */
	int totalX;
	int totalY;
	private int dirX = 0;
	private int dirY = 0;
	/**
	 * Negative values are built-in locomotion states handled by dedicated cases in update; zero
	 * and above index GameTables.spriteMotions directly.
	 */
	byte animState;
	byte nextAnimState;
	private byte frameVariant;
	private byte prevAnimState;
	int frameIndex;
	/**
	 * One row of six ints per "^"-separated entry of the "attrib" property; column 0 is the sprite
	 * type, 1 and 2 the position, 5 the starting direction.
	 */
	private int[][] attribs;
	private byte motionType;
	/**
	 * Row in SceneLoader.npcPositions holding a saved position for this actor, or -1 for none.
	 */
	private int scriptIndex = -1;
	private byte frameLimit;
	private short imageIndex;
	boolean passable;
	int spriteType;
	private int defaultPosIndex;
	boolean visible = true;
	private byte offsetX;
	private byte offsetY;
	private byte animTimer = 0;
	private byte flipped;
	/**
	 * Patrol points as (x, y) pairs, used when motionType is 1.
	 */
	private short[][] waypoints;
	boolean halted;
	/**
	 * Order matches the direction codes used by the movement cases in update, so a name's index is
	 * its direction code.
	 */
	private static String[] directionNames = { "up", "right", "down", "left" };
	private int queuedAction = -1;
	private int animStep;
	private boolean moveToTarget;
	private int targetX;
	private int targetY;
	private int waitTimer;
	/**
	 * The tile the sprite is at or stepping into; homeY is kept one less than the resting posY.
	 */
	int homeX;
	int homeY;
	boolean atHome;
	/**
	 * Static, so a single power-mode flag is shared by every actor.
	 */
	static boolean powerMode = false;
	private short spinIndex = 0;
	byte depthOffset = 0;
	/**
	 * Static sort value taken from actor 0 during draw, used by types 32 and 33.
	 */
	private static int sortY = 0;
	/**
	 * setSpeed maps an index to a tile-width divisor; for a tile width of 16, index 0 (divisor 16)
	 * moves 1 pixel per frame and index 4 (divisor 1) crosses a whole tile in one frame.
	 */
	private static byte[] SPEED_STEPS = { 16, 8, 4, 2, 1 };
	private static byte[] ALT_SPEED_STEPS = { 5, 4, 3, 2, 1 };
	/**
	 * Countdown used by the random wander logic to hold a state for several rests before choosing
	 * again.
	 */
	private byte waitCounter;
	private static byte DEFAULT_WAIT = 3;
	private byte pathIndex;
	private int rippleCount = 0;
	private boolean showEffect = false;
	static boolean debugMode = false;
	private boolean wantsInteract;
	/**
	 * Tiles left in a knockback; decremented on each tile step taken while stunned.
	 */
	private int moveRemaining;
	private boolean stunned;
	private boolean commanded;
	private boolean moved;
	/**
	 * Script and label jumped to by runCallback; both are cleared after use so each callback fires
	 * once.
	 */
	private ScriptRunner callbackTarget;
	private String callbackName;

	/**
	 * Returns 0–3 for "up", "right", "down", "left"; any other text goes through
	 * ScriptRunner.toInt, so "2" also yields 2.
	 */
	public static int parseDirection(String dir) {
		for (int i = 0; i < directionNames.length; i++) {
			if (dir.equals(directionNames[i]))
				return i;
		}
		return ScriptRunner.toInt(dir);
	}

	public MapActor(GameCanvas2 stage, int index) {
		this.stage = stage;
	}

	/**
	 * Applies one "key value" property line, dispatching on the first space-separated token; a
	 * "name" line is ignored. "defaultPos" must be applied before "attrib", since attrib reads the
	 * row at defaultPosIndex to set type, position and direction.
	 */
	public final void applyProperty(String line) {
		String[] parts;
		if (!(parts = ScriptRunner.splitArgs(line, " "))[0].equals("name")) {
			if (parts[0].equals("isMotion")) {
				motionType = (byte) ScriptRunner.toInt(parts[1]);
				return;
			}
			if (parts[0].equals("defaultPos")) {
				defaultPosIndex = ScriptRunner.toInt(parts[1]);
				return;
			}
			if (parts[0].equals("scriptVar")) {
				scriptIndex = parts[1].equals("null") ? -1 : ScriptRunner.toInt(ScriptRunner.parseIndexed(parts[1])[1]);
				return;
			}
			if (parts[0].equals("attrib")) {
				String[] rects;
				int rectCount = (rects = ScriptRunner.splitBy(parts[1], "^")).length;
				attribs = new int[rectCount][6];
				for (int i = 0; i < rectCount; i++) {
					String[] fields = ScriptRunner.splitBy(rects[i], ",");
					attribs[i][0] = ScriptRunner.toInt(fields[0]);
					attribs[i][1] = ScriptRunner.toInt(fields[1]);
					attribs[i][2] = ScriptRunner.toInt(fields[2]);
					attribs[i][3] = ScriptRunner.toInt(fields[3]);
					attribs[i][4] = ScriptRunner.toInt(fields[4]);
					attribs[i][5] = ScriptRunner.toInt(fields[5]);
					// Type 64 snaps x and y down to a multiple of 16 (37 becomes 32); other types
					// move y by 16 minus field 4, e.g. y 100 with field 4 of 32 becomes 84.
					if (attribs[i][0] != 64) {
						attribs[i][2] = attribs[i][2] - attribs[i][4] + 16;
					} else {
						attribs[i][1] = attribs[i][1] / 16 << 4;
						attribs[i][2] = attribs[i][2] / 16 << 4;
					}
				}
				spriteType = (byte) attribs[defaultPosIndex][0];
				// These types return before any image lookup, so they keep imageIndex and position
				// unchanged.
				if (spriteType >= 56 && spriteType <= 59 || spriteType >= 51 && spriteType <= 53 || spriteType == 8) {
					return;
				}
				// Most types use an image named "s" plus the type number (type 12 looks up "s12");
				// the types listed here either get a named image from the chains below or keep the
				// image index they had.
				if (spriteType != 30 && spriteType != 25 && spriteType != 46
						&& spriteType != 65 && spriteType != 28 && spriteType != 67 && spriteType != 29
						&& spriteType != 68 && spriteType != 31 && spriteType != 54 && spriteType != 55
						&& spriteType != 61) {
					imageIndex = GameCanvas2.findImageIndex((new StringBuffer()).append("s").append(spriteType).toString());
				} else if (spriteType == 31) {
					imageIndex = GameCanvas2.findImageIndex("huilang");
				} else if (spriteType == 60) {
					imageIndex = GameCanvas2.findImageIndex("f15");
				} else if (spriteType == 50) {
					imageIndex = GameCanvas2.findImageIndex("i_15");
				} else if (spriteType == 61) {
					imageIndex = GameCanvas2.findImageIndex("f24");
				}
				// Applied after the first chain, so these names win for types 37, 28 and 67.
				if (spriteType == 37) {
					imageIndex = GameCanvas2.findImageIndex("i_20");
				} else if (spriteType == 28) {
					imageIndex = GameCanvas2.findImageIndex("f17");
				} else if (spriteType == 67) {
					imageIndex = GameCanvas2.findImageIndex("f20");
				}
				GameAssets.getImage(imageIndex);
				if (imageIndex == -1) {
					System.out.println("not find the Sprite`s imageIndex!!");
				}
				// Start position and both direction fields come from the default row.
				posX = attribs[defaultPosIndex][1];
				posY = attribs[defaultPosIndex][2];
				direction = heading = attribs[defaultPosIndex][5];
				return;
			}
			if (parts[0].equals("defaultPos")) {
				defaultPosIndex = ScriptRunner.toInt(parts[1]);
				return;
			}
			if (parts[0].equals("visible")) {
				visible = ScriptRunner.evalCondition(parts[1]);
				return;
			}
			if (parts[0].equals("isPass")) {
				passable = ScriptRunner.evalCondition(parts[1]);
				return;
			}
			// The value after "speed" is not read; type 0 gets divisor 2 and every other type
			// divisor 4.
			if (parts[0].equals("speed")) {
				moveSpeed = 4;
				moveSpeedNext = 4;
				if (spriteType == 0) {
					moveSpeed = 2;
					moveSpeedNext = 2;
					return;
				}
			} else if (parts[0].equals("frequency")) {
				ScriptRunner.toInt(parts[1]);
				return;
			}
		}
	}

	/**
	 * Prepares the actor for a new scene: clears animation and patrol progress, restores any saved
	 * position, and snaps the sprite to rest on its home tile.
	 */
	public final void reset() {
		// Type 0 resumes in the power stance when power mode is still on from earlier.
		animState = spriteType == 0 && powerMode == true ? (byte) -4 : (byte) -1;
		nextAnimState = animState;
		frameIndex = 0;
		frameLimit = 4;
		animTimer = 0;
		frameTick = 0;
		pathIndex = 0;
		waypoints = null;
		halted = false;
		// Types 0–24 except 19 and 6 start on a random frame, so several such actors start on
		// different frames.
		if (spriteType >= 0 && spriteType <= 24 && spriteType != 19 && spriteType != 6) {
			frameIndex = GameAssets.randomInt(0, 2);
		}
		if (scriptIndex != -1) {
			// A saved position of (0, 0) counts as no saved position.
			if (SceneLoader.npcPositions[scriptIndex][0] != 0
					|| SceneLoader.npcPositions[scriptIndex][1] != 0) {
				posX = SceneLoader.npcPositions[scriptIndex][0];
				posY = SceneLoader.npcPositions[scriptIndex][1];
				direction = heading = (byte) SceneLoader.npcPositions[scriptIndex][2];
			}
		}
		nextFacing = facing = direction;
		// Makes the at-rest test true at once, so the first update can adopt pending state.
		updateHome();
		if (spriteType == 46 && passable) {
			setAnimState(17);
		}
	}

	/**
	 * draw advances animStep once per drawn frame until it reaches the length of
	 * spriteMotions[33][action], then clears the action and runs the callback.
	 */
	public final void queueAction(int action) {
		queuedAction = action;
		animStep = 0;
	}

	/**
	 * Stores homeY one below posY; e.g. posY 48 gives homeY 47, and the at-rest test posY == homeY
	 * + 1 then holds.
	 */
	public final void updateHome() {
		homeX = posX;
		homeY = posY - 1;
	}

	/**
	 * Reads one column of the current frame (frameIndex) of an animation; columns are 0 frame
	 * variant, 1 flip flag, 2 duration, 3 and 4 x offset unflipped and flipped, 5 y offset. A type
	 * with no table gives 0, and a missing animation falls back to the first frame of animation 0.
	 */
	private byte lookupAnimFrame(byte anim, byte column) {
		if (GameTables.spriteMotions[spriteType] == null) {
			return 0;
		}
		if (GameTables.spriteMotions[spriteType][anim] == null) {
			return GameTables.spriteMotions[spriteType][0][0][column];
		}
		return GameTables.spriteMotions[spriteType][anim][frameIndex][column];
	}

	/**
	 * Loads draw parameters for the current frame; flip inverts the table's flip bit and chooses
	 * the flipped x offset, which is how left and right share one table.
	 */
	public final void applyAnimation(byte anim, boolean flip) {
		frameVariant = lookupAnimFrame(anim, (byte) 0);
		flipped = (byte) (flip ? lookupAnimFrame(anim, (byte) 1) ^ 1 : lookupAnimFrame(anim, (byte) 1));
		offsetX = (byte) (-lookupAnimFrame(anim, flip ? (byte) 4 : (byte) 3));
		offsetY = (byte) (-lookupAnimFrame(anim, (byte) 5));
		// The duration is only reloaded once the timer has run out, so calling this every frame
		// still lets the timer count down.
		if (animTimer <= 0) {
			animTimer = lookupAnimFrame(anim, (byte) 2);
		}
	}

	/**
	 * Idles the actor and blocks movement keys; the -1 case in update counts the frames down and
	 * runs the callback when the count reaches zero, e.g. 30 fires on the 30th idle update, while
	 * 0 never fires.
	 */
	public final void setWaitTimer(int frames) {
		commanded = true;
		waitTimer = frames;
		setAnimState(-1);
	}

	/**
	 * Per-frame step: first finishes a knockback or scripted move if one has ended, then (unless
	 * halted or type 29 or 68) adopts pending state at rest, runs the case for the current
	 * animation state, and finally applies the wander or patrol logic.
	 */
	public final void update() {
		if (stunned) {
			// A knockback ends only when no tiles remain and the last step has fully landed.
			if (moveRemaining == 0 && posX == homeX && posY == homeY + 1) {
				setAnimState(-1);
				stunned = false;
				// Knockback changed only heading, so restoring it from facing resumes the pre-push
				// movement direction.
				heading = facing;
				runCallback();
			}
		} else if (moveToTarget) {
			// Steers along x first, then y; setHeading only takes effect at the next rest.
			if (posX < targetX) {
				setHeading(1);
			} else if (posX > targetX) {
				setHeading(3);
			} else if (posY < targetY) {
				setHeading(2);
			} else if (posY > targetY
					&& (spriteType != 30 || spriteType == 30 && moveStartY > targetY)) {
				setHeading(0);
			} else {
				if (animState == 39) {
					setAnimState(17);
				} else {
					setAnimState(-1);
				}
				moveToTarget = false;
				runCallback();
			}
		}
		MapActor self = this;
		if (!halted && self.spriteType != 29 && self.spriteType != 68) {
			self.totalX = 0;
			self.totalY = 0;
			// At rest exactly when posY sits one below homeY, i.e. the last tile step has landed.
			self.atHome = self.posX == self.homeX && self.posY == self.homeY + 1;
			if (self.atHome) {
				// An interact request made while walking stops the walk at the next rest: -2
				// becomes -1 and -3 becomes -4.
				if ((self.animState == -2 || self.animState == -3)
						&& self.wantsInteract && !self.moveToTarget && !self.stunned) {
					self.setAnimState(self.animState == -2 ? -1 : -4);
					self.wantsInteract = false;
					self.frameIndex = 0;
				}
				// Pending state is only adopted at rest, so a walk cycle always completes its
				// current tile.
				if (self.animState != self.nextAnimState) {
					self.animState = self.nextAnimState;
					self.animTimer = 0;
					self.frameIndex = 0;
				}
				self.direction = self.heading;
				self.facing = self.nextFacing;
				self.moveSpeed = self.moveSpeedNext;
			}
			// E.g. a tile width of 16 and moveSpeed 4 gives 4 pixels per frame, covering a tile in
			// 4 frames.
			self.stepPixels = StageMap.tileWidth / self.moveSpeed;
			switch (self.animState) {
				// Plays tables 56–58 by facing once, then returns to idle once frameIndex reaches
				// the length of table 56.
				case -5:
					switch (self.facing) {
						case 0:
							self.applyAnimation((byte) 57, false);
							break;
						case 1:
							self.applyAnimation((byte) 58, true);
							break;
						case 2:
							self.applyAnimation((byte) 56, false);
							break;
						case 3:
							self.applyAnimation((byte) 58, false);
							break;
						default:
							break;
					}
					self.animTimer--;
					if (self.animTimer <= 0) {
						self.frameIndex++;
					}
					if (self.frameIndex == (GameTables.spriteMotions[self.spriteType] == null ? 0
							: GameTables.spriteMotions[self.spriteType][56].length)) {
						self.setAnimState(-1);
					}
					break;
				// Power stance: tables 51–53 by facing, looping back to frame 0 at the end.
				case -4: {
					switch (self.facing) {
						case 0:
							self.applyAnimation((byte) 52, false);
							break;
						case 1:
							self.applyAnimation((byte) 53, true);
							break;
						case 2:
							self.applyAnimation((byte) 51, false);
							break;
						case 3:
							self.applyAnimation((byte) 53, false);
							break;
						default:
							break;
					}
					self.wantsInteract = false;
					self.animTimer--;
					if (self.animTimer <= 0) {
						self.frameIndex++;
					}
					int tableIndex = 0;
					switch (self.facing) {
						case 0:
							tableIndex = 52;
							break;
						case 1:
							tableIndex = 53;
							break;
						case 2:
							tableIndex = 51;
							break;
						case 3:
							tableIndex = 53;
							break;
						default:
							break;
					}
					if (self.frameIndex == (GameTables.spriteMotions[self.spriteType] == null ? 0
							: GameTables.spriteMotions[self.spriteType][tableIndex].length)) {
						self.frameIndex = 0;
						self.animTimer = 0;
					}
					break;
				}
				// Power walk, stepping like state -2 but drawn from tables 48–50.
				case -3:
					switch (self.facing) {
						case 0:
							self.applyAnimation((byte) 49, false);
							break;
						case 1:
							self.applyAnimation((byte) 50, true);
							break;
						case 2:
							self.applyAnimation((byte) 48, false);
							break;
						case 3:
							self.applyAnimation((byte) 50, false);
							break;
						default:
							break;
					}
					// Direction 1 gives dirX +1, 3 gives −1; 2 gives dirY +1, 0 gives −1.
					self.dirX = (self.direction == 1 ? 1 : (self.direction == 3 ? -1 : 0));
					self.dirY = (self.direction == 2 ? 1 : (self.direction == 0 ? -1 : 0));
					// A new tile is only reserved at rest; while moved stays true the following
					// frames slide posX/posY until the rest test holds again.
					if (self.atHome) {
						self.tryMove(self.dirX * StageMap.tileWidth, self.dirY * StageMap.tileWidth);
						if (self.moveRemaining > 0) {
							self.moveRemaining--;
						}
					}
					if (self.moved && self.frameTick == 0) {
						self.posX += self.dirX * self.stepPixels;
						self.posY += self.dirY * self.stepPixels;
					}
					// frameTick is reset every frame here, so the position step above runs on
					// every frame.
					if (++self.frameTick >= 1) {
						self.frameTick = 0;
						// Slower divisors shorten a fresh 4-frame duration: divisor 2 to 2,
						// divisor 3 to 1.
						switch (self.moveSpeed) {
							case 2:
								if (self.animTimer == 4) {
									self.animTimer = 2;
								}
								break;
							case 3:
								if (self.animTimer == 4) {
									self.animTimer = 1;
								}
								break;
							default:
								break;
						}
						self.animTimer--;
						if (self.animTimer <= 0) {
							self.frameIndex++;
						}
						// Walk cycles wrap at frameLimit, which reset sets to 4.
						if (self.frameIndex == self.frameLimit) {
							self.frameIndex = 0;
							self.animTimer = 0;
						}
					}
					break;
				// Plain walk from tables 3–5 by facing; types 54–59 instead replay whatever state
				// preceded the walk.
				case -2:
					switch (self.facing) {
						case 0:
							if (self.spriteType >= 54 && self.spriteType <= 59) {
								self.applyAnimation(self.prevAnimState, false);
								break;
							}
							self.applyAnimation((byte) 4, false);
							break;
						case 1:
							if (self.spriteType >= 54 && self.spriteType <= 59) {
								self.applyAnimation(self.prevAnimState, true);
								break;
							}
							self.applyAnimation((byte) 5, true);
							break;
						case 2:
							if (self.spriteType >= 54 && self.spriteType <= 59) {
								self.applyAnimation(self.prevAnimState, false);
								break;
							}
							self.applyAnimation((byte) 3, false);
							break;
						case 3:
							if (self.spriteType >= 54 && self.spriteType <= 59) {
								self.applyAnimation(self.prevAnimState, false);
								break;
							}
							self.applyAnimation((byte) 5, false);
							break;
						default:
							break;
					}
					self.dirX = (self.direction == 1 ? 1 : (self.direction == 3 ? -1 : 0));
					self.dirY = (self.direction == 2 ? 1 : (self.direction == 0 ? -1 : 0));
					// Type 30 moves three tiles vertically per step.
					if (self.spriteType == 30) {
						self.dirY = (self.direction == 2 ? 1 : (self.direction == 0 ? -1 : 0)) * 3;
					}
					if (self.atHome) {
						self.tryMove(self.dirX * StageMap.tileWidth, self.dirY * StageMap.tileWidth);
						if (self.moveRemaining > 0) {
							self.moveRemaining--;
						}
					}
					if (self.moved && self.frameTick == 0) {
						self.posX += self.dirX * self.stepPixels;
						self.posY += self.dirY * self.stepPixels;
					}
					if (++self.frameTick >= 1) {
						self.frameTick = 0;
						switch (self.moveSpeed) {
							case 2:
								if (self.animTimer == 4) {
									self.animTimer = 2;
								}
								break;
							case 3:
								if (self.animTimer == 4) {
									self.animTimer = 1;
								}
								break;
							default:
								break;
						}
						self.animTimer--;
						if (self.animTimer <= 0) {
							self.frameIndex++;
						}
						if (self.frameIndex == self.frameLimit) {
							self.frameIndex = 0;
							self.animTimer = 0;
						}
					}
					break;
				case -1: {
					if (self.spriteType == 24) {
						// Type 24 always shows its down-facing idle.
						self.facing = 2;
					}
					switch (self.facing) {
						case 0:
							self.applyAnimation((byte) 1, false);
							break;
						case 1:
							self.applyAnimation((byte) 2, true);
							break;
						case 2:
							self.applyAnimation((byte) 0, false);
							break;
						case 3:
							self.applyAnimation((byte) 2, false);
							break;
						default:
							break;
					}
					self.wantsInteract = false;
					self.animTimer--;
					if (self.animTimer <= 0) {
						self.frameIndex++;
					}
					int tableIndex = 0;
					switch (self.facing) {
						case 0:
							tableIndex = 1;
							break;
						case 1:
							tableIndex = 2;
							break;
						case 2:
							tableIndex = 0;
							break;
						case 3:
							tableIndex = 2;
							break;
						default:
							break;
					}
					// Type 46 stays on frame 0 in idle.
					if (self.spriteType == 46) {
						self.frameIndex = 0;
						break;
					}
					if (self.frameIndex == (GameTables.spriteMotions[self.spriteType] == null ? 0
							: GameTables.spriteMotions[self.spriteType][tableIndex].length)) {
						// Type 7 holds its last idle frame instead of looping.
						if (self.spriteType != 7) {
							self.frameIndex = 0;
							self.animTimer = 0;
						} else {
							self.frameIndex = GameTables.spriteMotions[self.spriteType][tableIndex].length - 1;
						}
					}
					// Counts the setWaitTimer frames; reaching zero releases the command and
					// resumes the script.
					if (self.waitTimer > 0 && --self.waitTimer == 0) {
						self.commanded = false;
						self.runCallback();
					}
					break;
				}
				// One table (40) drawn plain for 40 and mirrored for 41, looping.
				case 40:
				case 41:
					switch (self.animState) {
						case 40:
							self.applyAnimation((byte) 40, false);
							break;
						case 41:
							self.applyAnimation((byte) 40, true);
							break;
						default:
							break;
					}
					self.animTimer--;
					if (self.animTimer <= 0) {
						self.frameIndex++;
					}
					if (self.frameIndex == (GameTables.spriteMotions[self.spriteType] == null ? 0
							: GameTables.spriteMotions[self.spriteType][40].length)) {
						self.frameIndex = 0;
					}
					break;
				// 42/43 and 44/45 share tables 42 and 44, mirrored for the odd state, and also
				// step tiles like the walk states.
				case 42:
				case 43:
				case 44:
				case 45: {
					int tableIndex = 0;
					switch (self.animState) {
						case 42:
							self.applyAnimation((byte) 42, false);
							tableIndex = 42;
							break;
						case 43:
							self.applyAnimation((byte) 42, true);
							tableIndex = 42;
							break;
						case 44:
							self.applyAnimation((byte) 44, false);
							tableIndex = 44;
							break;
						case 45:
							self.applyAnimation((byte) 44, true);
							tableIndex = 44;
							break;
						default:
							break;
					}
					self.animTimer--;
					if (self.animTimer <= 0) {
						self.frameIndex++;
					}
					self.dirX = (self.direction == 1 ? 1 : (self.direction == 3 ? -1 : 0));
					self.dirY = (self.direction == 2 ? 1 : (self.direction == 0 ? -1 : 0));
					if (self.frameIndex == (GameTables.spriteMotions[self.spriteType] == null ? 0
							: GameTables.spriteMotions[self.spriteType][tableIndex].length)) {
						self.frameIndex = 0;
					}
					if (self.atHome) {
						self.tryMove(self.dirX * StageMap.tileWidth, self.dirY * StageMap.tileWidth);
						if (self.moveRemaining > 0) {
							self.moveRemaining--;
						}
					}
					if (self.moved && self.frameTick == 0) {
						self.posX += self.dirX * self.stepPixels;
						self.posY += self.dirY * self.stepPixels;
					}
					if (++self.frameTick >= 1) {
						self.frameTick = 0;
						switch (self.moveSpeed) {
							case 2:
								if (self.animTimer == 4) {
									self.animTimer = 2;
								}
								break;
							case 3:
								if (self.animTimer == 4) {
									self.animTimer = 1;
								}
								break;
							default:
								break;
						}
						self.animTimer--;
						if (self.animTimer <= 0) {
							self.frameIndex++;
						}
						if (self.frameIndex == self.frameLimit) {
							self.frameIndex = 0;
							self.animTimer = 0;
						}
					}
					break;
				}
				// Power-up transformation; when it ends the actor takes the power stance and faces
				// left unless it was facing right.
				case 47:
					self.applyAnimation((byte) 47, false);
					self.animTimer--;
					if (self.animTimer <= 0) {
						self.frameIndex++;
					}
					if (self.frameIndex == (GameTables.spriteMotions[self.spriteType] == null ? 0
							: GameTables.spriteMotions[self.spriteType][47].length)) {
						self.setAnimState(-4);
						if (self.facing != 1) {
							self.setHeading(3);
						}
					}
					break;
				default:
					// State 39 steps tiles like a walk while playing its own animation.
					if (self.animState == 39) {
						if (self.atHome) {
							self.dirX = (self.direction == 1 ? 1 : (self.direction == 3 ? -1 : 0));
							self.dirY = (self.direction == 2 ? 1 : (self.direction == 0 ? -1 : 0));
							self.tryMove(self.dirX * StageMap.tileWidth, self.dirY * StageMap.tileWidth);
							if (self.moveRemaining > 0) {
								self.moveRemaining--;
							}
						}
						if (self.moved && self.frameTick == 0) {
							self.posX += self.dirX * self.stepPixels;
							self.posY += self.dirY * self.stepPixels;
						}
					}
					// Type 18 emits a particle each frame of state 19 up to frame 9 and during
					// state 27, at a position picked by the random slot.
					if (self.spriteType == 18
							&& (self.animState == 19 && self.frameIndex <= 9 || self.animState == 27)) {
						// spawn a particle at one of several random spots around the sprite
						int slot = GameCanvas2.randomBelow(12);
						int life = GameAssets.randomInt(2, 5);
						switch (slot) {
							case 0:
								EffectRenderer.addLineEffect(self.posX + self.offsetX + 8 + 14, self.posY - 4 + self.offsetY - 4 + 4 - 33, 0, life, 0);
								break;
							case 1:
							case 11:
								EffectRenderer.addLineEffect(self.posX + self.offsetX + 8 + 27, self.posY - 4 + self.offsetY - 4 + 4 - 33, 1, life, 0);
								break;
							case 2:
							case 12:
								EffectRenderer.addLineEffect(self.posX + self.offsetX + 8 + 20, self.posY - 4 + self.offsetY - 4 + 4 - 26, 2, life, 0);
								break;
							case 3:
							case 9:
								EffectRenderer.addLineEffect(self.posX + self.offsetX + 8 + 14, self.posY - 4 + self.offsetY - 4 + 4 - 29, 3, life, 0);
								break;
							case 4:
							case 10:
								EffectRenderer.addLineEffect(self.posX + self.offsetX + 8 + 26, self.posY - 4 + self.offsetY - 4 + 4 - 29, 4, life, 0);
								break;
							case 5:
							case 7:
								EffectRenderer.addLineEffect(self.posX + self.offsetX + 8 + 14, self.posY - 4 + self.offsetY - 4 + 4 - 40, 5, life, 0);
								break;
							case 6:
							case 8:
								EffectRenderer.addLineEffect(self.posX + self.offsetX + 8 + 26, self.posY - 4 + self.offsetY - 4 + 4 - 40, 6, life, 0);
								break;
							default:
								break;
						}
						// Starts the ripple drawn by draw; it stops when the frame's timer runs
						// out.
						if (self.animState == 19 && self.frameIndex == 9) {
							self.showEffect = true;
						}
					}
					self.applyAnimation(self.animState, self.facing == 1);
					self.animTimer--;
					if (self.animTimer <= 0) {
						self.showEffect = false;
						self.frameIndex++;
					}
					// At the end of an animation: 15 goes to 21, 16 and 25 go to idle, 19 goes to
					// state 0, and any other state loops from frame 0; a commanded animation then
					// resumes the script.
					if (self.frameIndex >= (GameTables.spriteMotions[self.spriteType] == null ? 0
							: GameTables.spriteMotions[self.spriteType][self.animState].length)) {
						if (self.animState == 15) {
							self.setAnimState(21);
						} else if (self.animState != 16 && self.animState != 25) {
							if (self.animState == 15) {
								self.setAnimState(21);
							} else if (self.animState != 19) {
								self.frameIndex = 0;
							} else {
								self.setAnimState(0);
							}
						} else {
							self.setAnimState(-1);
						}
						self.showEffect = false;
						self.rippleCount = 0;
						if (self.commanded) {
							self.runCallback();
							self.commanded = false;
						}
					}
					break;
			}
			self.totalX += self.posX;
			self.totalY += self.posY;
			// motionType 0 wanders randomly and 1 patrols waypoints; -1 leaves the actor under key
			// or script control.
			if (self.motionType != -1) {
				motion:
				switch (self.motionType) {
					case 0:
						// Decisions are made only on frame 0; setAnimState resets frameIndex to 0,
						// so re-setting -2 lets the next pass decide again.
						if (self.frameIndex == 0) {
							byte waitValue;
							switch (self.animState) {
								case -2:
									// Keeps walking while the counter lasts, then stops and waits
									// the default count.
									if (self.waitCounter > 0) {
										self.waitCounter--;
										self.setAnimState(-2);
										break motion;
									}
									self.setAnimState(-1);
									waitValue = DEFAULT_WAIT;
									break;
								case -1: {
									// Idles while the counter lasts, otherwise picks a random
									// heading and a random idle or walk; a walk is given a counter
									// of 1.
									if (self.waitCounter > 0) {
										waitValue = (byte) (self.waitCounter - 1);
										break;
									}
									// wander: pick a random heading and either idle or walk
									byte[] headings = { 0, 2, 3, 1 };
									byte[] states = { -1, -1, -1, -2, -2 };
									self.setHeading(headings[GameCanvas2.randomBelow(headings.length - 1)]);
									self.setAnimState(states[GameCanvas2.randomBelow(states.length - 1)]);
									if (self.nextAnimState == -2) {
										waitValue = 1;
										break;
									}
									waitValue = DEFAULT_WAIT;
									break;
								}
								default:
									return;
							}
							self.waitCounter = waitValue;
							return;
						}
						break;
					case 1:
						// Heads for the current waypoint, x first then y; on arrival the index
						// advances and wraps to the first point, so the route loops.
						self.targetX = self.waypoints[self.pathIndex][0];
						self.targetY = self.waypoints[self.pathIndex][1];
						if (self.posX < self.targetX) {
							self.setHeading(1);
						} else if (self.posX > self.targetX) {
							self.setHeading(3);
						} else if (self.posY < self.targetY) {
							self.setHeading(2);
						} else if (self.posY > self.targetY) {
							self.setHeading(0);
						} else {
							self.setAnimState(-1);
							self.pathIndex = (byte) ((self.pathIndex + 1) % self.waypoints.length);
						}
						if (self.animState != -2) {
							self.setAnimState(-2);
						}
						break;
					default:
						break;
				}
			}
			return;
		}
	}

	/**
	 * Queues this sprite's images for the frame. Nothing is drawn when invisible, without an
	 * image, or for types 63 and 64 in state 7.
	 */
	public final void draw() {
		if (visible && imageIndex != -1
				&& (spriteType != 63 && spriteType != 64 || animState != 7)) {
			// Type 0 gets an aura behind it in the power states.
			if (spriteType == 0
					&& (animState == 51 || animState == 47 || animState == -3 || animState == -4)) {
				GameCanvas2.drawPowerAura(posX + 8, posY - 4 + offsetY, posY + 30);
			}
			// Most types get a 16 by 8 shadow under them, a few listed types a wider one, and the
			// rest none.
			if (spriteType != 54 && spriteType != 55 && spriteType != 56
					&& spriteType != 57 && spriteType != 58 && spriteType != 59
					&& (spriteType != 0 || animState != 47 && animState != -3 && animState != -4)
					&& spriteType != 46 && spriteType != 33 && spriteType != 32) {
				if (spriteType != 50 && spriteType != 27 && spriteType != 30
						&& spriteType != 31 && spriteType != 12 && spriteType != 20
						&& spriteType != 18 && spriteType != 51 && spriteType != 63
						&& spriteType != 64 && spriteType != 60 && spriteType != 62
						&& spriteType != 67 && spriteType != 68 && spriteType != 29
						&& spriteType != 37 && spriteType != 61) {
					GameCanvas2.drawShadow(posX + 8, posY - 4 - 4 + 4, 16, 8, 9005959, posY + 30);
				} else if (spriteType == 12 || spriteType == 18 || spriteType == 27
						|| spriteType == 67 || spriteType == 31 || spriteType == 60) {
					GameCanvas2.drawShadow(posX + 8 + (spriteType == 67 ? 32 : 0), posY - 4 - 4 + 4,
							32 + (spriteType == 67 ? 30 : 0)
									+ (spriteType == 30 ? 16
											: (spriteType == 27 || spriteType == 31
													|| spriteType == 60 ? 26 : 0)),
							8, 9005959, posY + 30);
				}
			}
			// The special-cased types below draw and return, which also skips the queuedAction
			// countdown and the sortY update further down.
			if (spriteType == 61) {
				GameAssets.drawFrameBytes((short) 333, GameTables.fighterFrames[24],
						GameTables.fighterClips[24], posX + offsetX + 8, posY - 4 + 4,
						0, flipped != 0, 20);
				return;
			}
			if (spriteType == 54) {
				GameAssets.drawFrameBytes((short) 346, GameTables.fighterFrames[31],
						GameTables.fighterClips[31], posX + offsetX + 8, posY - 4 + 4,
						15, flipped == 0, 20);
				return;
			}
			if (spriteType == 55) {
				GameAssets.drawFrameBytes((short) 329, GameTables.fighterFrames[12],
						GameTables.fighterClips[12], posX + offsetX + 8, posY - 4 + 4,
						16, flipped == 0, 20);
				return;
			}
			if (spriteType == 37) {
				GameAssets.addImageRegionEntry(100, posX + offsetX + 1, posY - 4 + 4,
						0, 0, 17, 16, 36, flipped == 0 ? (byte) 0 : (byte) 1, 10);
				return;
			}
			if (spriteType == 50) {
				GameAssets.addImageEntry(94, posX + offsetX + 8, posY - 4 + 4, 36, (byte) 0, posY + 30);
				GameAssets.addImageEntry(94, posX + offsetX + 8 + 24, posY - 4 + 4, 36, (byte) 1, posY + 30);
				return;
			}
			if (spriteType == 64) {
				GameAssets.addImageRegionEntry(223, posX + offsetX + 1, posY - 4 + 4,
						GameCanvas.tick % 6 / 2 * 20, 0, 20, 22, 36, flipped == 0 ? (byte) 0 : (byte) 1, posY + 30);
				return;
			}
			if (spriteType == 29) {
				// Type 29 steps through 14 spin frames, one per drawn frame, only while
				// useGameView is set.
				if (GameCanvas2.useGameView) {
					byte[] spinDirs = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 11, 11, 5, 5 };
					byte dx = (byte) (-BattleScene.spinMotion[spinIndex][3]);
					byte dy = (byte) (-BattleScene.spinMotion[spinIndex][5]);
					GameAssets.drawFrameShorts((short) 292, StageMap.eft41Frames,
							GameTables.effectClips[41], posX + dx, posY + dy,
							spinDirs[spinIndex], false, posY + 30);
					if (++spinIndex >= spinDirs.length) {
						spinIndex = 0;
					}
				}
				return;
			}
			if (spriteType == 65) {
				GameAssets.addImageRegionEntry(10, posX - 2, posY - 4 - 3, GameCanvas.tick % 6 / 2 * 20, 0, 20, 41, 36, flipped == 0 ? (byte) 0 : (byte) 1, posY + 30);
				return;
			}
			if (spriteType == 68) {
				// Shown for 4 of every 8 ticks, and never while screenMode is 11.
				if (GameCanvas.tick % 8 / 4 == 0
						&& GameCanvas.screenMode != 11) {
					GameAssets.addImageEntry(72, posX + 8, posY - 4 + 4, 36, flipped == 0 ? (byte) 0 : (byte) 1, 9000);
				}
				return;
			}
			// Type 46 draws two 12-pixel-wide halves, the second mirrored, with frameVariant
			// choosing the region.
			if (spriteType == 46) {
				GameAssets.addImageRegionEntry(364, posX + offsetX + 8
						+ (frameVariant == 1 ? 1 : 0),
						posY - 4 + 4, frameVariant * 12, 0, 12, 24, 36, (byte) 0, posY + 30);
				GameAssets.addImageRegionEntry(364, posX + offsetX + 16
						+ (frameVariant == 1 ? 1 : 0),
						posY - 4 + 4, frameVariant * 12, 0, 12, 24, 36, (byte) 1, posY + 30);
				return;
			}
			if (spriteType == 25) {
				GameAssets.addImageEntry(178 + frameVariant, posX + offsetX + 8,
						posY - 4 + 4 + (frameVariant == 0 ? 5 : 0),
						36, (byte) 0, posY + 30);
				return;
			}
			if (spriteType == 30) {
				GameAssets.addImageEntry(7, posX + offsetX + 8,
						posY - 4 + 4 + (frameVariant == 0 ? 5 : 0),
						36, (byte) 0, posY + 30);
				return;
			}
			// Types with no region table draw a whole image; with no motion table either, it is
			// centred in a 16-pixel cell, e.g. a 10-wide image shifts right by 3.
			if (GameTables.spriteRegions[spriteType] == null) {
				if (GameTables.spriteMotions[spriteType] == null) {
					GameAssets.addImageEntry(
							imageIndex,
							posX + (16 - GameAssets.getImage(imageIndex).getWidth())
								/ 2
									+ (spriteType == 62 ? 1 : 0),
							posY - 4 + 4 + (spriteType == 62 ? 3 : 0), 36,
							flipped == 0 ? (byte) 0 : (byte) 1,
							(spriteType != 32 && spriteType != 33 ? posY + 30 : sortY)
									+ (spriteType >= 38 && spriteType <= 45 || spriteType == 30 || spriteType == 53 ? 20 : 0));
				} else {
					GameAssets.addImageEntry(imageIndex, posX + offsetX + 8, posY - 4
							+ offsetY - 4 + 4, 36, (byte) 0, posY + 30);
				}
			} else if (GameTables.spriteFrames[spriteType] == null) {
				GameAssets.addImageEntryFromBytes(imageIndex, posX + offsetX + 8, posY
						- 4 + offsetY - 4 + 4, GameTables.spriteRegions[spriteType][frameVariant],
						36, flipped == 0 ? (byte) 0 : (byte) 1, posY + 30);
			} else {
				// Types 54–59 are placed relative to the camera and given a very large sort value
				// plus depthOffset, with a border box drawn behind them.
				GameAssets.drawFrameBytes(imageIndex, GameTables.spriteFrames[spriteType],
						GameTables.spriteRegions[spriteType], posX + offsetX + 8
								+ (spriteType >= 54 && spriteType <= 59 ? StageMap.cameraX : 0),
						posY - 4 + offsetY
								+ (spriteType == 28 ? -50 : 0) - 4 + 4
								+ (spriteType == 31 ? 3 : 0)
								+ (spriteType == 49 && animState == 2 ? 3 : 0)
								+ (spriteType >= 54 && spriteType <= 59
										? StageMap.cameraY : 0)
								+ (spriteType != 1 && spriteType != 2
										&& spriteType != 14 || animState == 1 ? 0 : 3)
								+ (spriteType != 1 && spriteType != 2
										&& spriteType != 14 ? 0 : -3), frameVariant,
						flipped != 0, spriteType == 0 && animState == 47
								? 6000 : posY + 30
										+ (spriteType >= 54 && spriteType <= 59 ? depthOffset + 9000 : 0));
				if (spriteType >= 54 && spriteType <= 59) {
					GameCanvas.drawBorderBox(posX + offsetX + 8 + StageMap.cameraX - 1,
							posY - 4 + offsetY - 1 + StageMap.cameraY - 60, 62, 62, posY + 30 + depthOffset + 9000 - 1);
				}
			}
			// Counts frames of a queued action, only while this sprite reaches this point.
			if (queuedAction != -1) {
				if (++animStep >= GameTables.spriteMotions[33][queuedAction].length) {
					animStep = 0;
					queuedAction = -1;
					runCallback();
				}
			}
			sortY = GameCanvas2.npcs[0].posY + 30 - 1;
			if (spriteType == 18 && showEffect) {
				// The ripple grows by 50 pixels per drawn frame while the timer is not 2; at 1 or
				// below it is drawn at 450, and the colour depends on two SceneLoader.scratch
				// flags.
				int size = 50 * rippleCount;
				if (animTimer != 2) {
					if (animTimer <= 2) {
						size = 450;
					}
					GameAssets.addFilledOval((byte) 2, posX
							+ offsetX + 8 + 11 - size / 2, posY
							- 4 + 4 - 41 - size / 2, size, size, 0, 360,
							true, 20,
							SceneLoader.scratch[6] == 1
									& SceneLoader.scratch[291] == 1
									? 5707347 : 16777215,
							10000);
					rippleCount++;
				}
			}
			return;
		}
	}

	/**
	 * Indices past the table are ignored; the new divisor is adopted at the next rest.
	 */
	public final void setSpeed(int i) {
		if (i >= SPEED_STEPS.length) {
			return;
		}
		moveSpeedNext = SPEED_STEPS[i];
	}

	/**
	 * Applies one key press. Nothing happens during the power-up animation (state 47). Key 48
	 * toggles power mode when PayMenu.smsCounts[2] is 0; the direction keys start a walk that the
	 * next rest picks up.
	 */
	public final void handleKey(int key) {
		if (animState == 47) {
			return;
		}
		switch (key) {
			case 48:
				if (PayMenu.smsCounts[2] == 0) {
					// Power mode starts only from idle and writes state 47 directly, skipping the
					// wait for rest.
					if (powerMode == false && animState == -1) {
						powerMode = true;
						animState = 47;
						nextAnimState = 47;
						frameIndex = 0;
						moveSpeed = 2;
						moveSpeedNext = 2;
						break;
					}
					// Power mode can only be turned off from state -4, on a walkable tile or in
					// scene 78.
					if (!GameCanvas2.viewport.isWalkable(posX, posY) && GameCanvas2.currentScene != 78 || animState != -4) {
						break;
					}
					powerMode = false;
					setAnimState(-1);
					moveSpeed = 2;
					moveSpeedNext = 2;
				}
				break;
			default:
				break;
		}
		// Movement keys are ignored during a scripted move, a commanded animation or a knockback,
		// and until the scene is ready.
		if (moveToTarget || commanded || stunned) {
			return;
		}
		if (!SceneLoader.ready) {
			return;
		}
		switch (key) {
			// Key codes 54 and -4 head right, 52 and -3 left, 56 and -2 down, 50 and -1 up; power
			// mode walks in state -3, otherwise -2.
			case -4:
			case 54:
				setAnimState(powerMode ? -3 : -2);
				setHeading(1);
				clearPending();
				return;
			case -3:
			case 52:
				setAnimState(powerMode ? -3 : -2);
				setHeading(3);
				clearPending();
				return;
			case -2:
			case 56:
				setAnimState(powerMode ? -3 : -2);
				setHeading(2);
				clearPending();
				break;
			case -1:
			case 50:
				setAnimState(powerMode ? -3 : -2);
				setHeading(0);
				clearPending();
				return;
			default:
				break;
		}
	}

	/**
	 * Cancels a pending interact; an idle sprite restarts its animation from frame 0.
	 */
	private void clearPending() {
		wantsInteract = false;
		if (animState == -1) {
			frameIndex = 0;
		}
	}

	/**
	 * The flag is consumed by update at the next rest while walking, which stops the walk.
	 */
	public final void requestInteract() {
		if (!SceneLoader.ready) {
			return;
		}
		wantsInteract = true;
	}

	/**
	 * Only nextAnimState changes here, so the state switches at the next rest; prevAnimState feeds
	 * the walk of types 54–59.
	 */
	public final void setAnimState(int state) {
		frameIndex = 0;
		prevAnimState = animState;
		nextAnimState = (byte) state;
	}

	public final void hide() {
		visible = false;
		GameAssets.releaseImage(imageIndex);
	}

	/**
	 * Sets both requested direction and requested facing; update adopts them at rest.
	 */
	public final void setHeading(int heading) {
		this.heading = heading;
		nextFacing = heading;
	}

	/**
	 * update then steers toward (x, y) a tile at a time with the given animation, and on arrival
	 * idles and runs the callback.
	 */
	public final void startMoveTo(int x, int y, byte anim) {
		targetX = x;
		targetY = y;
		setAnimState(anim);
		moveToTarget = true;
	}

	/**
	 * Pushes the actor for the given number of tiles; reverse points heading opposite to
	 * direction, e.g. 1 becomes 3. Only heading changes, so the sprite keeps facing its old way
	 * while pushed.
	 */
	public final void startKnockback(boolean reverse, int frames) {
		if (reverse) {
			heading = (direction + 2) % 4;
		}
		moveRemaining = frames;
		setAnimState(-2);
		stunned = true;
	}

	/**
	 * Plays a state to its end, then the default case in update runs the callback; movement keys
	 * are blocked meanwhile.
	 */
	public final void queueAnimState(int state) {
		commanded = true;
		setAnimState(state);
	}

	/**
	 * Teleports and faces the actor, resetting home so it counts as at rest.
	 */
	public final void place(int x, int y, int dir) {
		visible = true;
		posX = x;
		posY = y;
		direction = dir;
		nextFacing = dir;
		heading = dir;
		facing = dir;
		updateHome();
	}

	/**
	 * Tries to reserve the tile offset from home, not from the pixel position. Types 30 and 54–59
	 * ignore collisions; others need a walkable tile with no NPC or object on it. A blocked step
	 * leaves moved false, so no pixels are stepped.
	 */
	private void tryMove(int dx, int dy) {
		StageMap map = GameCanvas2.viewport;
		int nextX = homeX + dx;
		int nextY = homeY + dy;
		if (spriteType == 30 || spriteType >= 54 && spriteType <= 59
				|| map.isWalkable(nextX, nextY) && GameCanvas2.findNpcAt(nextX, nextY) == -1 && map.findObjectAt(nextX, nextY) == -1) {
			homeX += dx;
			homeY += dy;
			moved = true;
			return;
		}
		moved = false;
	}

	public final void setCallback(ScriptRunner target, String name) {
		callbackTarget = target;
		callbackName = name;
	}

	/**
	 * Jumps the stored script to the stored label, then forgets both.
	 */
	private void runCallback() {
		callbackTarget.seekTo(callbackName);
		callbackTarget = null;
		callbackName = null;
	}

	public final int getHomeX() {
		return homeX;
	}

	/**
	 * Adds one back to give the posY value of the home tile at rest.
	 */
	public final int getHomeY() {
		return homeY + 1;
	}

	/**
	 * parts[0] is skipped and the rest are read as x, y pairs; a trailing odd value is dropped,
	 * e.g. 5 parts give 2 waypoints. Switches the actor to patrol mode.
	 */
	final void loadWaypoints(String[] parts) {
		waypoints = new short[(parts.length - 1) / 2][2];
		for (int i = 0; i < waypoints.length; i++) {
			waypoints[i][0] = (short) ScriptRunner.toInt(parts[1 + (i << 1)]);
			waypoints[i][1] = (short) ScriptRunner.toInt(parts[2 + (i << 1)]);
		}
		motionType = 1;
	}

	/**
	 * Changes the type and looks up the "s" plus type image, without reloading position or
	 * animation.
	 */
	final void setType(int type) {
		spriteType = (byte) type;
		imageIndex = GameCanvas2.findImageIndex((new StringBuffer()).append("s").append(spriteType).toString());
	}
}
