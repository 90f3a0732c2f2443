/*
 * Loads and caches the game's images and packed binary data, and queues draw requests to be
 * painted later. Images named in imageNames load lazily through getImage, while map images are
 * read from a packed file into imageBanks and addressed by sprite ids of 400 and up. Most add
 * methods cull against the camera with isInView, fill one slot of the parallel arrays, and append
 * that slot number to drawOrder through recordDraw. drawEntry later paints one slot relative to
 * StageMap.cameraX and cameraY. The data loaders share one header layout: a short of 65, a name
 * table and an offset table before the payload.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All state is static, so every caller shares one image cache and one draw queue.
 */
public final class GameAssets {
	//--------------------------资源------------------------
	public static final String[] imageNames = {
			"banner", "bbg1", "bbg2", "bigmap", "bing", "bm1", "bm2", "bm3", "bm4", "bm5", "bomb",
			"bt_menuword", "bt_num1", "bt_num2", "bt_uinum", "cg1", "cp", "doubleHit", "dower1", "dower2",
			"dower3", "dower4", "dower5", "eft1", "eft10", "eft11", "eft12", "eft13", "eft14", "eft15",
			"eft16", "eft17", "eft18", "eft19", "eft2", "eft20", "eft21", "eft22", "eft23", "eft24", "eft25",
			"eft26", "eft27", "eft28", "eft29", "eft3", "eft30", "eft31", "eft32", "eft33", "eft34", "eft35",
			"eft4", "eft5", "eft6", "eft7", "eft8", "eft9", "equicon", "ex1", "ex2", "ex3", "ex4", "ex5",
			"f0", "f1", "f11", "f2", "f3", "f4", "fanhui", "fly_sword", "fuhao", "gameball", "head01",
			"head02", "head03", "head04", "head05", "head06", "head07", "head08", "head09", "head10",
			"head11", "hitNum", "i_0_1", "i_0_2", "i_0_3", "i_10", "i_11", "i_12", "i_13", "i_14", "i_15",
			"i_16", "i_17", "i_18", "i_19", "i_2", "i_20", "i_21", "i_3", "i_4", "i_5_1", "i_5_2", "i_5_3",
			"i_5_4", "i_5_5", "i_6_1", "i_6_2", "i_6_3", "i_6_4", "i_6_5", "i_7_1", "i_7_2", "i_7_3", "i_9",
			"i_jian", "iscon", "itemicon", "jian", "jnck", "ling", "loading", "lq_dg", "lqwq_qp1", "lqwq_qp2",
			"lqwq_qp3", "menu1", "menu2", "menuarrow", "menubg", "menucz", "menufight", "menugy", "menugy0",
			"menushop", "menuword", "menuxt", "menuzhu", "miao", "midmenu", "money", "moneyicon", "more_word",
			"name", "noescape", "num1", "num2", "num3", "num4", "openimg", "peifang", "r0", "r1", "r2", "r3",
			"r4", "role", "rwz", "s0", "s1", "s10", "s11", "s12", "s13", "s14", "s15", "s16", "s17", "s18",
			"s19", "s2", "s21", "s22", "s23", "s24", "s25_1", "s25_2", "s26", "s27", "s28", "s29", "s3",
			"s30", "s31", "s32", "s33", "s34", "s35", "s36", "s37", "s38", "s39", "s4", "s40", "s41", "s42",
			"s43", "s44", "s45", "s46_1", "s46_2", "s47", "s48", "s49", "s5", "s50", "s51", "s52", "s53",
			"s54", "s55", "s56", "s57", "s58", "s59", "s6", "s60", "s61", "s62", "s63", "s64", "s7", "s8",
			"s9", "shot_swordlight", "skill1", "skill2", "skill3", "skill4", "skill5", "snows", "sp",
			"sword01", "sword02", "sword03", "sword04", "sword05", "sword06", "sword07", "sword08", "sword09",
			"sword10", "sword11", "sword12", "sz", "tail", "tiao", "ts_dg", "tswp1", "tswp2", "tswp3",
			"ui_arrow1", "ui_arrow2", "ui_back", "ui_info", "ui_more", "ui_use", "ui_word", "wp", "wpicon",
			"wpicon2", "wy_dg", "wywq_qp1", "wywq_qp2", "wywq_qp3", "xt", "xy_dg", "xywp1", "xywp2", "xywp3",
			"yjwqqp1", "yjwqqp2", "yjwqqp3", "z3", "z4", "z5", "z6", "zd", "zi2", "zsk", "ui_sel",
			"choicerole", "pj", "eft36", "f26", "eft37", "eft38", "eft39", "eft40", "eft41", "eft42",
			"eft43", "di", "bg3", "bg31", "bg4", "bg41", "25", "bg5", "bg51", "eft44", "eft45", "eft46",
			"f17", "s20", "f25", "zgdg", "eft47", "f21", "eft48", "eft49", "s491", "nan", "nv", "f22",
			"long", "qibing", "buff1", "buff2", "buff3", "key", "futou", "eft50", "eft51", "eft52", "eft53",
			"f12", "f10", "s66", "f15", "f24", "eft54", "eft55", "eft56", "f20", "f14", "f16", "f9", "f5",
			"f7", "f13", "eft57", "eft58", "f31", "eft59", "f29", "eft60", "eft61", "eft62", "eft63",
			"huilang", "xy_dg2", "xy_dg3", "kj_f", "star", "designation", "0", "lj", "shuzi", "hitNum2",
			"x", "s46", "s70", "kj_r",	
	};
	
	/**
	 * One slot per imageNames entry; null means not loaded or released, and getImage fills the
	 * slot on demand.
	 */
	private static Image[] imageCache = new Image[imageNames.length];

	/**
	 * Images loaded by loadMapImages, one array per bank; drawImageRegion reads bank id / 400 at
	 * position id % 400, so id 805 means bank 2, position 5.
	 */
	private static Image[][] imageBanks = new Image[3][];
	/**
	 * Next slot of the parallel entry arrays to fill; recordDraw advances it and wraps it to 0 at
	 * 2500, so old slots get overwritten.
	 */
	private static int drawIndex = 0;
	/**
	 * Slot numbers in recording order, with drawCount as their count. drawCount is only
	 * incremented in this class, so recording more than 2500 entries without resetting it
	 * elsewhere throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] drawOrder = new int[2500];
	public static short drawCount = 0;
	/**
	 * Source region inside the image, used by type 5 entries.
	 */
	private static short[] srcX = new short[2500];
	private static short[] srcY = new short[2500];
	private static short[] srcWidth = new short[2500];
	private static short[] srcHeight = new short[2500];
	/**
	 * World position of the entry; drawEntry subtracts the camera offset only when the entry is
	 * painted.
	 */
	private static short[] posX = new short[2500];
	private static short[] posY = new short[2500];
	/**
	 * Width and height for shapes, but the second end point for lines.
	 */
	private static short[] extraWidth = new short[2500];
	private static short[] extraHeight = new short[2500];
	/**
	 * Arc angles for type 2; type 0 passes these two values as corner arc width and height.
	 */
	private static short[] startAngle = new short[2500];
	private static short[] arcAngle = new short[2500];
	/**
	 * Per-entry layer, written here but not read in this class.
	 */
	static short[] layers = new short[2500];
	/**
	 * Image id for type 5 entries: below 400 it indexes imageCache, from 400 it indexes
	 * imageBanks.
	 */
	private static short[] spriteId = new short[2500];
	private static int[] anchor = new int[2500];
	/**
	 * Transform code, mapped to a Sprite transform in drawImageRegion.
	 */
	private static byte[] transform = new byte[2500];
	private static boolean[] filled = new boolean[2500];
	private static int[] color = new int[2500];
	private static String[] texts = new String[2500];
	// Entry kinds: 1 rect, 2 arc, 3 line, 4 text, 5 image region
	private static byte[] drawType = new byte[2500];

	/**
	 * Each frame is a run of 5-byte parts: clip index, x offset, y offset, the x offset used when
	 * flipped, and transform code. Flipping picks the alternate x offset and toggles bit 0 of the
	 * transform, so code 0 (none) becomes 1 (mirror) and 3 becomes 2. Every part is anchored
	 * bottom-left (36) and culled on its own.
	 */
	public static void drawFrameBytes(short sprite, byte[][] frames, byte[][] clips, int x, int y, int frameIndex, boolean flipped, int layer) {
		byte[] parts = frames[frameIndex];

		for (int part = 0;part < parts.length;part += 5) {
			addImageEntryFromBytes(sprite, x + parts[part + (flipped ? 3 : 1)], y + parts[part + 2], clips[parts[part]], 36, (byte)(flipped ? parts[part + 4] ^ 1 : parts[part + 4]), layer);
		}
	}

	/**
	 * Uses the same part layout as drawFrameBytes but with short offsets. Clip bytes are widened
	 * to 0-255 before being passed on, so a stored -56 means 200.
	 */
	public static void drawFrameShorts(short sprite, short[][] frames, byte[][] clips, int x, int y, int frameIndex, boolean flipped, int layer) {
		short[] parts = frames[frameIndex];

		for (int part = 0;part < parts.length;part += 5) {
			addImageRegionEntry(sprite, x + parts[part + (flipped ? 3 : 1)], y + parts[part + 2], toUnsigned(clips[parts[part]][0]), toUnsigned(clips[parts[part]][1]), toUnsigned(clips[parts[part]][2]), toUnsigned(clips[parts[part]][3]), 36, (byte)(flipped ? parts[part + 4] ^ 1 : parts[part + 4]), layer);
		}
	}

	/**
	 * On a missing or unreadable resource, prints the name and stack trace and returns null, which
	 * leaves the cache slot empty so the next getImage call tries again.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("imgName:").append(name).toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The next getImage call for this id loads the image again.
	 */
	public static void releaseImage(int index) {
		imageCache[index] = null;
	}

	/**
	 * Clears every cache slot whose index is absent from keep; duplicates in keep change nothing,
	 * and an empty keep clears all slots.
	 */
	public static void releaseImagesExcept(int[] keep) {
		for (int index = 0; index < imageCache.length; index++) {
			boolean release = true;

			for (int j = 0; j < keep.length; j++) {
				if (keep[j] == index) {
					release = false;
					break;
				}
			}

			if (release) {
				imageCache[index] = null;
			}
		}
	}

	/**
	 * Applies the same keep rule to the three map banks, by bank number.
	 */
	public static void releaseBanksExcept(int[] keep) {
		for (int index = 0; index < imageBanks.length; index++) {
			boolean release = true;

			for (int j = 0; j < keep.length; j++) {
				if (keep[j] == index) {
					release = false;
					break;
				}
			}

			if (release) {
				imageBanks[index] = null;
			}
		}
	}

	/**
	 * Records a type 4 entry with no view test; tag is not stored.
	 */
	public static void addTextEntry(byte tag, String text, int x, int y, int textAnchor, int textColor, int layer) {
		texts[drawIndex] = text;
		drawType[drawIndex] = 4;
		posX[drawIndex] = (short)x;
		posY[drawIndex] = (short)y;
		anchor[drawIndex] = textAnchor;
		color[drawIndex] = textColor;
		layers[drawIndex] = (short)layer;
		recordDraw();
	}

	/**
	 * Culls with the top-left test, then stores a full 360-degree filled ellipse with top-left
	 * anchor, so arcStart, arcEnd, fill and shapeAnchor do not change what is drawn.
	 */
	public static void addFilledOval(byte tag, int x, int y, int width, int height, int arcStart, int arcEnd, boolean fill, int shapeAnchor, int fillColor,
			int layer) {
		if (GameAssets.isInView(x, y, width, height, 20)) {
			drawType[drawIndex] = 2;
			posX[drawIndex] = (short)x;
			posY[drawIndex] = (short)y;
			extraWidth[drawIndex] = (short)width;
			extraHeight[drawIndex] = (short)height;
			startAngle[drawIndex] = 0;
			arcAngle[drawIndex] = 360;
			filled[drawIndex] = true;
			anchor[drawIndex] = 20;
			color[drawIndex] = fillColor;
			layers[drawIndex] = (short)layer;
			recordDraw();
		}
	}

	/**
	 * Records a type 3 entry, which drawEntry draws as a line from (x, y) to (endX, endY), both
	 * in world coordinates. lineWidth is not stored.
	 */
	public static void addLineEntry(byte tag, int x, int y, int endX, int endY, int lineWidth, int lineColor, int layer) {
		// The end point goes into extraWidth and extraHeight, which drawEntry reads as the second
		// point of a type 3 entry.
		if (GameAssets.isInView(x, y, endX, endY, 20)) {
			drawType[drawIndex] = 3;
			posX[drawIndex] = (short)x;
			posY[drawIndex] = (short)y;
			extraWidth[drawIndex] = (short)endX;
			extraHeight[drawIndex] = (short)endY;
			anchor[drawIndex] = 20;
			color[drawIndex] = lineColor;
			layers[drawIndex] = (short)layer;
			recordDraw();
		}
	}

	/**
	 * Culls with isInView using the given anchor, so only anchors 20 and 36 can record anything;
	 * any other anchor drops the entry.
	 */
	public static void addRectEntry(byte tag, int x, int y, int width, int height, boolean fill, int rectAnchor, int rectColor, int layer) {
		if (GameAssets.isInView(x, y, width, height, rectAnchor)) {
			drawType[drawIndex] = 1;
			posX[drawIndex] = (short)x;
			posY[drawIndex] = (short)y;
			extraWidth[drawIndex] = (short)width;
			extraHeight[drawIndex] = (short)height;
			anchor[drawIndex] = rectAnchor;
			color[drawIndex] = rectColor;
			filled[drawIndex] = fill;
			layers[drawIndex] = (short)layer;
			recordDraw();
		}
	}

	/**
	 * Stores the clip rectangle as given. Culling treats the clip size as the drawn size, and only
	 * anchors 20 and 36 pass.
	 */
	public static void addImageRegionEntry(int sprite, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int imageAnchor, byte imageTransform, int layer) {
		if (GameAssets.isInView(x, y, clipWidth, clipHeight, imageAnchor)) {
			spriteId[drawIndex] = (short)sprite;
			posX[drawIndex] = (short)x;
			posY[drawIndex] = (short)y;
			srcX[drawIndex] = (short)clipX;
			srcY[drawIndex] = (short)clipY;
			srcWidth[drawIndex] = (short)clipWidth;
			srcHeight[drawIndex] = (short)clipHeight;
			anchor[drawIndex] = imageAnchor;
			transform[drawIndex] = imageTransform;
			layers[drawIndex] = (short)layer;
			drawType[drawIndex] = 5;
			recordDraw();
		}
	}

	/**
	 * Builds an outline by recording four copies in outlineColor, shifted one pixel right, left,
	 * down and up, then the text itself in textColor. The main copy is recorded last, so it
	 * follows the outline in drawOrder. The call uses five slots and makes no view test.
	 */
	public static void addTextEntryAround(byte tag, String text, int x, int y, int textAnchor, int outlineColor, int textColor, int layer) {
		texts[drawIndex] = text;
		drawType[drawIndex] = 4;
		posX[drawIndex] = (short)(x + 1);
		posY[drawIndex] = (short)y;
		anchor[drawIndex] = textAnchor;
		color[drawIndex] = outlineColor;
		layers[drawIndex] = (short)layer;
		recordDraw();
		texts[drawIndex] = text;
		drawType[drawIndex] = 4;
		posX[drawIndex] = (short)(x - 1);
		posY[drawIndex] = (short)y;
		anchor[drawIndex] = textAnchor;
		color[drawIndex] = outlineColor;
		layers[drawIndex] = (short)layer;
		recordDraw();
		texts[drawIndex] = text;
		drawType[drawIndex] = 4;
		posX[drawIndex] = (short)x;
		posY[drawIndex] = (short)(y + 1);
		anchor[drawIndex] = textAnchor;
		color[drawIndex] = outlineColor;
		layers[drawIndex] = (short)layer;
		recordDraw();
		texts[drawIndex] = text;
		drawType[drawIndex] = 4;
		posX[drawIndex] = (short)x;
		posY[drawIndex] = (short)(y - 1);
		anchor[drawIndex] = textAnchor;
		color[drawIndex] = outlineColor;
		layers[drawIndex] = (short)layer;
		recordDraw();
		texts[drawIndex] = text;
		drawType[drawIndex] = 4;
		posX[drawIndex] = (short)x;
		posY[drawIndex] = (short)y;
		anchor[drawIndex] = textAnchor;
		color[drawIndex] = textColor;
		layers[drawIndex] = (short)layer;
		recordDraw();
	}

	/**
	 * rect holds the source region's x, y, width and height as unsigned bytes, so each value lies
	 * in 0-255.
	 */
	public static void addImageEntryFromBytes(int sprite, int x, int y, byte[] rect, int imageAnchor, byte imageTransform, int layer) {
		if (GameAssets.isInView(x, y, GameAssets.toUnsigned(rect[2]), GameAssets.toUnsigned(rect[3]), imageAnchor)) {
			spriteId[drawIndex] = (short)sprite;
			posX[drawIndex] = (short)x;
			posY[drawIndex] = (short)y;
			srcX[drawIndex] = (short)GameAssets.toUnsigned(rect[0]);
			srcY[drawIndex] = (short)GameAssets.toUnsigned(rect[1]);
			srcWidth[drawIndex] = (short)GameAssets.toUnsigned(rect[2]);
			srcHeight[drawIndex] = (short)GameAssets.toUnsigned(rect[3]);
			anchor[drawIndex] = imageAnchor;
			transform[drawIndex] = imageTransform;
			layers[drawIndex] = (short)layer;
			drawType[drawIndex] = 5;
			recordDraw();
		}
	}

	/**
	 * Draws the whole image, so getImage runs during culling and may load the image from its
	 * resource first.
	 */
	public static void addImageEntry(int sprite, int x, int y, int imageAnchor, byte imageTransform, int layer) {
		if (GameAssets.isInView(x, y, GameAssets.getImage(sprite).getWidth(), GameAssets.getImage(sprite).getHeight(), imageAnchor)) {
			spriteId[drawIndex] = (short)sprite;
			posX[drawIndex] = (short)x;
			posY[drawIndex] = (short)y;
			srcX[drawIndex] = 0;
			srcY[drawIndex] = 0;
			srcWidth[drawIndex] = (short)GameAssets.getImage(sprite).getWidth();
			srcHeight[drawIndex] = (short)GameAssets.getImage(sprite).getHeight();
			anchor[drawIndex] = imageAnchor;
			transform[drawIndex] = imageTransform;
			layers[drawIndex] = (short)layer;
			drawType[drawIndex] = 5;
			recordDraw();
		}
	}

	/**
	 * Turns the slot's world position into screen space by subtracting the camera, then paints by
	 * drawType. Shapes and text reset the clip to the full 240x320 screen, while lines and images
	 * keep whatever clip the Graphics already holds.
	 */
	public static void drawEntry(Graphics graphics, int index) {
		int screenX = posX[index] - StageMap.cameraX;
		int screenY = posY[index] - StageMap.cameraY;
		int top;
		String text;
		switch (drawType[index]) {
			// Type 0 draws a rounded rectangle, using startAngle and arcAngle as corner arc sizes.
			case 0:
				graphics.setClip(0, 0, 240, 320);
				top = screenY;
				// Any anchor other than 20 treats y as the bottom edge: with screenY 100 and
				// height 30, the shape starts at 70.
				if (anchor[index] != 20) {
					top = screenY - extraHeight[index];
				}

				graphics.setColor(color[index]);
				if (filled[index]) {
					graphics.fillRoundRect(screenX, top, extraWidth[index], extraHeight[index], startAngle[index], arcAngle[index]);
				} else {
					graphics.drawRoundRect(screenX, top, extraWidth[index], extraHeight[index], startAngle[index], arcAngle[index]);
				}

				break;
			case 1:
				graphics.setClip(0, 0, 240, 320);
				top = screenY;
				if (anchor[index] != 20) {
					top = screenY - extraHeight[index];
				}

				graphics.setColor(color[index]);
				if (filled[index]) {
					graphics.fillRect(screenX, top, extraWidth[index], extraHeight[index]);
				} else {
					graphics.drawRect(screenX, top, extraWidth[index], extraHeight[index]);
				}

				break;
			case 2:
				graphics.setClip(0, 0, 240, 320);
				top = screenY;
				if (anchor[index] != 20) {
					top = screenY - extraHeight[index];
				}

				graphics.setColor(color[index]);
				if (filled[index]) {
					graphics.fillArc(screenX, top, extraWidth[index], extraHeight[index], startAngle[index], arcAngle[index]);
				} else {
					graphics.drawArc(screenX, top, extraWidth[index], extraHeight[index], startAngle[index], arcAngle[index]);
				}

				break;
			case 3:
				graphics.setColor(color[index]);
				// Both end points are stored in world space, so the camera is subtracted from
				// each.
				graphics.drawLine(posX[index] - StageMap.cameraX, posY[index] - StageMap.cameraY, extraWidth[index] - StageMap.cameraX, extraHeight[index] - StageMap.cameraY);
				break;
			case 4:
				text = texts[index];
				int offsetY = 0;
				// Text with anchor 33 (BOTTOM|HCENTER) is shifted down by half of
				// GameCanvas.fontHeight.
				if (anchor[index] == 33) {
					offsetY = GameCanvas.fontHeight / 2;
				}

				graphics.setFont(GameCanvas.font);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(color[index]);
				graphics.drawString(text, screenX, screenY + offsetY, anchor[index]);
				// Clearing the string drops the reference once it has been drawn.
				texts[index] = null;
				break;
			case 5:
				// Passes the screen position and stored region to drawImageRegion, which resolves
				// the sprite id.
				GameAssets.drawImageRegion(graphics, spriteId[index], screenX, screenY, srcX[index], srcY[index], srcWidth[index], srcHeight[index], anchor[index], transform[index]);
				break;
		}
	}

	// Checks whether a box at the given world position overlaps the 240x320 screen
	public static final boolean isInView(int x, int y, int width, int height, int viewAnchor) {
		// Anchor 20 treats (x, y) as top-left: the box counts as visible while screen x lies in
		// (-width, 240) and screen y in (-height, 320), so width 40 at screen x -39 passes and at
		// -40 fails. Anchor 36 requires screen y in (0, 320 + height). Every other anchor returns
		// false.
		boolean visible = false;
		switch (viewAnchor) {
			case 20:
				if (x - StageMap.cameraX > -width && x - StageMap.cameraX < 240 && y - StageMap.cameraY > -height && y - StageMap.cameraY < 320) {
					visible = true;
				}
				break;
			case 36:
				if (x - StageMap.cameraX > -width && x - StageMap.cameraX < 240 && y - StageMap.cameraY > 0 && y - StageMap.cameraY < 320 + height) {
					visible = true;
				}
		}

		return visible;
	}

	/**
	 * Both boxes use y as their bottom edge, so each top is y minus height. The comparisons are
	 * strict, so boxes that only touch do not overlap: (0, 50, 10, 10) and (10, 50, 10, 10) give
	 * false because 10 < 10 fails.
	 */
	public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		int top1 = y1 - height1;
		int top2 = y2 - height2;
		return x1 < x2 + width2 && x2 < x1 + width1 && top1 < top2 + height2 && top2 < top1 + height1;
	}

	/**
	 * Appends the current slot to drawOrder and moves to the next slot, wrapping at 2500 while
	 * drawCount keeps growing.
	 */
	private static void recordDraw() {
		drawOrder[drawCount++] = drawIndex;
		++drawIndex;
		if (drawIndex == 2500) {
			drawIndex = 0;
		}
	}


	public static void drawImageRegion(Graphics g,
			 int imgIndex, int x, int y, int clipX, int clipY, int w, int h, int anchor,
			int transformCode) {
		Image img = null;
		// Ids from 400 resolve into imageBanks, lower ids into imageCache through getImage.
		if (imgIndex >= 400) {
			img = imageBanks[imgIndex / 400][imgIndex % 400];
		} else {
			img = getImage(imgIndex);
		}
		
		int trans=0;
		
		// Maps the stored code to a Sprite transform: 0 none, 1 mirror, 2 mirror with 180 degrees,
		// 3 180, 5 90 and 6 270. Code 4 and any other value leave trans at 0, which equals
		// Sprite.TRANS_NONE.
		switch (transformCode) {
		case 0:
			trans = Sprite.TRANS_NONE;
			break;
		case 1:
			trans = Sprite.TRANS_MIRROR;
			break;
		case 2:
			trans = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			trans = Sprite.TRANS_ROT180;
			break;
		case 5:
			trans = Sprite.TRANS_ROT90;
			break;
		case 6:
			trans = Sprite.TRANS_ROT270;
			break;
		}
		// Draws nothing for an empty region or a negative source origin. A region that runs past
		// the image is trimmed, so clipX 80 with width 40 on a 100-pixel-wide image draws 20
		// columns.
		if((w>0)&&(h>0)){
			if(clipX<0)return;
			if(clipY<0)return;
			if(clipX+w>img.getWidth())w=img.getWidth()-clipX;
			if(clipY+h>img.getHeight())h=img.getHeight()-clipY;
			g.drawRegion(img, clipX, clipY, w, h ,trans, x, y, anchor);
		}
	}

	/**
	 * Draws a non-negative value from a digit strip: digit d is taken at source x d * digitWidth
	 * in the given row. Mode 1 right-aligns, mode 3 left-aligns, and any other mode draws nothing.
	 * Each digit becomes its own bottom-left-anchored entry.
	 */
	public static void drawNumber(int value, int sprite, int row, int x, int y, int digitWidth, int digitHeight, int spacing, int mode, int layer) {
		if (mode == 1) {
			// Mode 1 places the last digit at x, then recurses on value / 10 one step of
			// digitWidth + spacing to the left. With width 8, spacing 1 and x 100, the value 305
			// puts 5 at 100, 0 at 91 and 3 at 82. Zero draws a single 0.
			addImageRegionEntry(sprite, x, y, value % 10 * digitWidth, row * digitHeight, digitWidth, digitHeight, 36, (byte)0, layer);
			if (value / 10 > 0) {
				drawNumber(value / 10, sprite, row, x - digitWidth - spacing, y, digitWidth, digitHeight, spacing, 1, layer);
			}
		} else if (mode == 3) {
			// Mode 3 starts from the leading digit. For 305, position starts at 2, so 305 / 100 =
			// 3 goes at x; the remainder 5 then gives 0 at x + 9 and 5 at x + 18 with the same
			// sizes.
			int remaining = value;
			int position = digitCount(value) - 1;
			int offset = 0;

			while (position >= 0) {
				addImageRegionEntry(sprite, x + offset, y, remaining / powerOfTen(10, position) * digitWidth, row * digitHeight, digitWidth, digitHeight, 36, (byte)0, layer);
				remaining %= powerOfTen(10, position);
				--position;
				offset += digitWidth + spacing;
			}
		}
	}

	/**
	 * Counts decimal digits with a minimum of 1; 0 and any negative value give 1.
	 */
	static int digitCount(int value) {
		int count;
		for (count = 1;value / 10 > 0;value /= 10) {
			++count;
		}

		return count;
	}

	/**
	 * Always multiplies by 10 and never reads base, so it returns 10 to the power exponent, or 1
	 * when exponent is 0 or below.
	 */
	private static int powerOfTen(int base, int exponent) {
		int result = 1;

		for (int step = 0;step < exponent;++step) {
			result *= 10;
		}

		return result;
	}

	/**
	 * Assembles four bytes, most significant first.
	 */
	private static int readInt(InputStream in) throws IOException {
		return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
	}

	/**
	 * Combines two bytes, high first; the cast to short turns 0xFFFF into -1.
	 */
	private static short readShort(InputStream in) throws IOException {
		return (short)(in.read() << 8 | in.read());
	}

	/**
	 * Reinterprets a signed byte as 0-255: -1 gives 255, while 127 stays 127.
	 */
	private static int toUnsigned(byte value) {
		int result = value;
		if (value < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * Flags 4 with bit 2 returns true, because 4 >> 2 is 1.
	 */
	public static boolean isBitSet(short flags, byte bit) {
		return (flags >> bit & 1) == 1;
	}

	// Images 353-355 are recoloured copies of other images
	public static Image getImage(int index) {
		Image image = imageCache[index];
		int palette = 0;
		short sourceIndex = (short)index;
		// An empty slot is filled on first use. If loading fails, the slot stays null, null is
		// returned, and the next call tries again.
		if (image == null) {
			// Ids 353-355 are not loaded from their own file. They are built from the bytes of
			// image 186 with variant 0, or of image 269 with variants 1 and 2.
			if (index != 353 && index != 354 && index != 355) {
				imageCache[index] = GameAssets.loadImage(imageNames[index]);
			} else {
				switch (index) {
					case 353:
						sourceIndex = 186;
						palette = 0;
						break;
					case 354:
						sourceIndex = 269;
						palette = 1;
						break;
					case 355:
						sourceIndex = 269;
						palette = 2;
						break;
				}

				try {
					InputStream in = GameAssets.class.getResourceAsStream(new StringBuffer().append("/images/").append(imageNames[sourceIndex]).append(".png").toString());
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					int read;
					// The whole PNG is copied into memory so that remapPalette can edit its
					// palette bytes before decoding.
					while((read = in.read()) != -1) {
						buffer.write(read);
					}
					in.close();

					byte[] bytes = buffer.toByteArray();
					GameAssets.remapPalette(bytes, palette);
					imageCache[index] = Image.createImage(bytes, 0, bytes.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			image = imageCache[index];
		}

		return image;
	}

	public static int randomInt(int min, int max) {
		if (min == max) {
			return min;
		} else {
			if (min > max) {
				int swap = min;
				min = max;
				max = swap;
			}

			return (GameCanvas2.random.nextInt() >>> 1) % (max - min) + min;
		}
	}

	// Recolours palette entries of an in-memory PNG for the given variant
	private static void remapPalette(byte[] png, int variant) {
		// Any exception, such as an array too short, is swallowed, which leaves the bytes changed
		// only as far as the loop got.
		try {
			// Expects the palette chunk to follow IHDR: the 8-byte signature plus the 25-byte IHDR
			// chunk puts the next chunk's big-endian length at bytes 33-36, its type at 37-40 and
			// its data from 41.
			int length = (png[33] & 255) << 24 | (png[34] & 255) << 16 | (png[35] & 255) << 8 | png[36] & 255;

			// Each palette entry is three bytes: red, green, blue. Only exact matches of the
			// listed colours change, and variant selects which table applies.
			for (int offset = 41;offset < length + 41;offset += 3) {
				int original = ((png[offset] & 255) << 16 | (png[offset + 1] & 255) << 8 | png[offset + 2] & 255) & 16777215;
				int replaced = original;
				switch (variant) {
					case 0:
						if (original == 5708343) {
							replaced = 601683;
						} else if (original == 8797535) {
							replaced = 4480139;
						} else if (original == 13075026) {
							replaced = 9142463;
						} else if (original == 15914127) {
							replaced = 13353983;
						} else if (original == 11182735) {
							replaced = 16754583;
						} else if (original == 5526610) {
							replaced = 14953486;
						} else if (original == 16509139) {
							replaced = 14604247;
						}
						break;
					case 1:
						if (original == 16761016) {
							replaced = 8734385;
						} else if (original == 16775104) {
							replaced = 11457023;
						} else if (original == 16777215) {
							replaced = 16772339;
						}
						break;
					case 2:
						if (original == 16761016) {
							replaced = 816566;
						} else if (original == 16775104) {
							replaced = 10222808;
						} else if (original == 16777215) {
							replaced = 16776164;
						}
				}

				// Writes back the new red, green and blue bytes; the middle expression keeps bits
				// 8-15, which is the green byte.
				if (replaced != original) {
					png[offset] = (byte)(replaced >> 16);
					png[offset + 1] = (byte)(replaced << 8 >> 16);
					png[offset + 2] = (byte)replaced;
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Looks the name up in /map.dat.
	 */
	public static byte[] readMapEntry(String name) {
		return readMapEntryByKey("/map.dat", name);
	}

	/**
	 * Layout: short 65; short count; count names, each a length byte plus UTF-8; count pairs of
	 * ints giving start and end; then the payloads, with starts counted from the end of that
	 * table. Returns null for a bad header, an unknown key or any exception, including a missing
	 * resource.
	 */
	public static byte[] readMapEntryByKey(String path, String key){
		InputStream in = GameAssets.class.getResourceAsStream(path);
		int found = -1;

		try {
			if (readShort(in) != 65) {
				System.out.println("map file format error");
				return null;
			} else {
				int count = readShort(in);
				String[] names = new String[count];
 
				int length;
				byte[] bytes;
				int entry;
				for (entry = 0; entry < names.length; ++entry) {
					bytes = new byte[length = in.read()];
					in.read(bytes);
					names[entry] = new String(bytes, "UTF-8");
					// Reading goes on after a match so that every name is consumed; a repeated key
					// resolves to its last occurrence.
					if (names[entry].equals(key)) {
						found = entry;
					}
				}

				if (found == -1) {
					return null;
				} else {
					int[] offsets = new int[count << 1];

					for (entry = 0; entry < count; ++entry) {
						offsets[entry << 1] = readInt(in);
						// Each pair becomes a start and a length, computed as end minus start.
						offsets[(entry << 1) + 1] = (short)(readInt(in) - offsets[entry << 1]);
					}

					entry = offsets[found << 1];
					bytes = new byte[length = offsets[(found << 1) + 1]];
					DataInputStream data = new DataInputStream(in);
					// The stream now sits at the start of the payload area, so skipping start
					// bytes reaches the entry.
					data.skipBytes(entry);
					data.readFully(bytes, 0, length);
					return bytes;
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}   

	/**
	 * Reads the same header, then one block per name in table order, straight from the stream
	 * without seeking by the offsets. Each name gives a slot, taken from its second character up
	 * to the first underscore, and a kind, its last character, so a name like x12_c fills
	 * clips[12]. Errors are printed and the stream is closed in finally.
	 */
	public static void loadImgDat(String path, byte[][][] clips, byte[][][] frames, byte[][][][] motions,
			int motionCount) {
		InputStream in = GameAssets.class.getResourceAsStream(path);
		DataInputStream data = new DataInputStream(in);

		try {
			if (data.readShort() != 65) {
				System.out.println("imgDat file format error");
			} else {
				short count = data.readShort();
				String[] names = new String[count];

				byte[] nameBytes;
				int entry;
				for (entry = 0;entry < count;++entry) {
					nameBytes = new byte[data.readByte()];
					data.read(nameBytes);
					names[entry] = new String(nameBytes, "UTF-8");
				}

				int[] offsets = new int[count << 1];

				for (entry = 0;entry < count;++entry) {
					offsets[entry << 1] = data.readInt();
					offsets[(entry << 1) + 1] = (short)(data.readInt() - offsets[entry << 1]);
				}

				// A name ending in any other letter reads no bytes.
				for (entry = 0;entry < count;++entry) {
					int slot = Integer.parseInt(names[entry].substring(1, names[entry].indexOf("_")));
					String kind;
					if ((kind = names[entry].substring(names[entry].length() - 1)).equals("c")) {
						// Kind c: a short count of clips, four bytes each.
						short clipCount = data.readShort();
						clips[slot] = new byte[clipCount][4];

						for (int clip = 0;clip < clipCount;++clip) {
							for (int part = 0;part < 4;++part) {
								clips[slot][clip][part] = data.readByte();
							}
						}
					} else if (kind.equals("f")) {
						// Kind f: a byte count of frames; each frame opens with a part-count byte
						// and holds five bytes per part, the layout drawFrameBytes reads.
						byte frameCount = data.readByte();
						frames[slot] = new byte[frameCount][];

						for (int frame = 0;frame < frameCount;++frame) {
							int length = data.readByte() * 5;
							frames[slot][frame] = new byte[length];

							for (int part = 0;part < length;++part) {
								frames[slot][frame][part] = data.readByte();
							}
						}
					} else if (kind.equals("m")) {
						// Kind m: the slot gets motionCount rows, then each stored motion names
						// its own row index and step count, with seven bytes per step, so
						// motionCount must exceed every index read.
						byte motionTotal = data.readByte();
						motions[slot] = new byte[motionCount][][];

						for (int motion = 0;motion < motionTotal;++motion) {
							int motionIndex = data.readByte();
							byte stepCount = data.readByte();
							motions[slot][motionIndex] = new byte[stepCount][7];

							for (int step = 0;step < stepCount;++step) {
								for (int part = 0;part < 7;++part) {
									motions[slot][motionIndex][step][part] = data.readByte();
								}
							}
						}
					}
				}

				System.out.println("imgDat load sucess!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				data.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Reads /shadow.dat with the same header. Each name's slot is every character after the first,
	 * and each block is a short length followed by that many bytes, each stored as its own
	 * one-element row.
	 */
	public static void loadShadowData(byte[][][] shadows) {
		InputStream in = GameAssets.class.getResourceAsStream("/shadow.dat");
		DataInputStream data = new DataInputStream(in);

		try {
			if (data.readShort() != 65) {
				System.out.println("shadow file format error");
			} else {
				short count = data.readShort();
				String[] names = new String[count];

				int entry;
				byte[] nameBytes;
				for (entry = 0;entry < count;++entry) {
					nameBytes = new byte[data.readByte()];
					data.read(nameBytes);
					names[entry] = new String(nameBytes, "UTF-8");
				}

				int[] offsets = new int[count << 1];

				for (entry = 0;entry < count;++entry) {
					offsets[entry << 1] = data.readInt();
					offsets[(entry << 1) + 1] = (short)(data.readInt() - offsets[entry << 1]);
				}

				for (entry = 0;entry < count;++entry) {
					int slot = Integer.parseInt(names[entry].substring(1, names[entry].length()));
					short length = data.readShort();
					shadows[slot] = new byte[length][1];

					for (int part = 0;part < length;++part) {
						shadows[slot][part][0] = data.readByte();
					}
				}

				System.out.println("shadow load sucess!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				data.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Fills the given bank of imageBanks from /mapPackage.dat with one image per wanted name, in
	 * wanted order. A bad header returns before the bank changes.
	 */
	public static void loadMapImages(String[] wanted, int bank) {
		InputStream in = GameAssets.class.getResourceAsStream("/mapPackage.dat");
		String[] names = null;
		short count = 0;

		try {
			if (readShort(in) != 65) {
				System.out.println("map file format error");
				in.close();
				return;
			}

			count = readShort(in);
			names = new String[count];

			for (int entry = 0;entry < names.length;++entry) {
				byte[] nameBytes = new byte[in.read()];
				in.read(nameBytes);
				names[entry] = new String(nameBytes, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		imageBanks[bank] = null;
		imageBanks[bank] = new Image[wanted.length];
		// entryOf keeps each wanted name's file entry by wanted position; sorted holds the same
		// entries, to be reordered.
		int[] sorted = new int[wanted.length];
		int[] entryOf = new int[wanted.length];

		int index;
		for (index = 0;index < wanted.length;++index) {
			for (int entry = 0;entry < names.length;++entry) {
				if (wanted[index].equals(names[entry])) {
					entryOf[index] = entry;
					sorted[index] = entry;
				}
			}
		}

		// Sort entries by position in the file so the stream only moves forward
		for (index = 0;index < sorted.length;++index) {
			for (int other = index + 1;other < sorted.length;++other) {
				if (sorted[index] > sorted[other]) {
					// XOR swap; index and other always differ, so the two cells never alias.
					sorted[index] ^= sorted[other];
					sorted[other] = sorted[index] ^ sorted[other];
					sorted[index] ^= sorted[other];
				}
			}
		}

		try {
			int[] offsets = new int[count << 1];

			// Unlike the other loaders, this keeps the table raw: even cells hold starts and odd
			// cells hold ends.
			for (index = 0;index < offsets.length;++index) {
				offsets[index] = readInt(in);
			}

			// From here on, index tracks how many payload bytes have been passed.
			index = 0;
			DataInputStream data = new DataInputStream(in);

			for (int position = 0;position < sorted.length;++position) {
				int start = offsets[sorted[position] << 1];
				int length = offsets[(sorted[position] << 1) + 1] - start;
				// Skipping only the gap from the current position works because entries arrive in
				// ascending order: with entries at 0-100 and 250-300, the second read skips 150
				// bytes.
				int gap = start - index;
				byte[] bytes = new byte[length];
				data.skipBytes(gap);
				data.readFully(bytes, 0, length);

				// The decoded image goes to the first wanted position that names this entry.
				for (int target = 0;target < entryOf.length;++target) {
					if (entryOf[target] == sorted[position]) {
						imageBanks[bank][target] = Image.createImage(bytes, 0, bytes.length);
						break;
					}
				}

				index = length + start;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

	}
}
