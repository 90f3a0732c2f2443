/*
 * Loads a stage's tile map and placed objects, draws them and moves the camera over them.
 * parseAttribute must receive a "dat" line before loadMap runs. loadMap reads the layered tile
 * grid, loads each layer's tile images and then reads object placements from /zs.dat. render
 * queues tile and object images with depth values through GameAssets, and followCamera scrolls the
 * camera toward a target. isWalkable and findObjectAt query the same static grid, tile size and
 * object table that loadMap filled.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class StageMap {
	static int screenWidth;
	static int screenHeight;
	/**
	 * Tile size in pixels as read from the map file; every layer overwrites it, so the last
	 * layer's value is the one that remains.
	 */
	static byte tileWidth;
	private static byte tileHeight;
	/**
	 * Grid size of the last layer read: [0] is the column count (map width) and [1] is the row
	 * count. Cells are stored column by column, so a cell's index is column * [1] + row.
	 */
	private static int[] mapTileCount = new int[2];
	static int cameraX, cameraY;
	static int savedCameraX, savedCameraY;
	static GameCanvas2 game;
	private String mapFileId;
	private String mapFileName;
	int bgmId;
	byte[] enemyIds;
	static short battleBgId;


	byte mapId;
	String mapName;

	/**
	 * One row per object sprite: id, image id, x offset, y offset, hit width, hit height, depth
	 * mode and hit-box x shift. Row i holds sprite id i, so a sprite id and its row index name the
	 * same row.
	 */
	private short [][] objectInfo = {
			{0, 86, 0, 0, 64, 32,0,0},
			{1, 1, -1, -5, 16, 16,0,0},
			{2, 102, -16, 0, 17, 12,0,12},
			{3, 102, -16, 0, 17, 12,0,12},
			{4, 103, -16, 0, 17, 12,0,12},
			{5, 104, 0, 0,0,0,0,0},
			{6, 109, 0, 0,0,0,0,0},
			{7, 114, 5, 0, 21, 14,0,0},
			{8, 117, 0, 0,0,0,0,0},
			{9, 117, 0, -32, 192, 112,0,0},
			{10, 89,0,0,0,0,0,0},
			{11, 90,0,0,48,89,0,0},
			{12, 91,0,0,0,0,0,0},
			{13, 92,0,0,0,0,0,0},
			{14, 93,0,0,0,0,0,0},
			{15, 94,0,0,48,46,0,0},
			{16, 95,0,0,0,0,0,0},
			{17, 96,0,0,0,0,0,0},
			{18, 97,0,0,0,0,0,0},
			{19, 98,0,0,16,28,0,0},
			{20, 100,0,0,0,0,0,0},
			{21, 101,0,0,0,0,0,0},
			{22, 100,8,0,0,0,0,0},
			{23, 101,0, 8,0,0,0,0},
	};

	/**
	 * Object placements from /zs.dat: [0] sprite id, [1] x, [2] y, [3] direction.
	 */
	private static short[][] objects;


	public static boolean showingCg = false;
	public static byte cgIndex;
	/**
	 * Largest number of pixels followCamera moves the camera on each axis per call.
	 */
	public static byte scrollSpeed = 10;
	/**
	 * Screen point where followCamera tries to keep its target, set by loadMap.
	 */
	static int centerX, centerY;
	static boolean followingTarget;
	private ScriptRunner listener;
	private String listenerTag;

	/**
	 * One byte per cell and layer. The low 6 bits select a tile pattern (0..63), bits 6 and 7 are
	 * passed as the draw transform, and -1 marks an empty cell.
	 */
	private static byte[][] tileLayers;
	/**
	 * Attribute word per tile pattern and layer. render reads bits 13 and 14 for depth, and
	 * isWalkable reads bit 15.
	 */
	private static short[][] tileAttrs;
	private static String[][] tileNames;
	private static int layerCount;
	static short[][] eft41Frames = {
	   {0,0,0,0,0,13,9,-1,22,0},
	   {1,0,0,0,0,14,7,-2,35,0,7,13,-2,18,0,15,33,-2,7,0},
	   {1,0,0,0,0,8,13,0,11,0,2,14,-2,5,0,13,11,-2,31,0,16,36,-3,4,0},
	   {1,0,-2,0,0,8,21,-4,3,0,8,14,-34,10,0,8,4,-34,20,0,8,1,-3,23,0,8,13,0,11,0,3,6,-2,5,0,9,42,-11,6,0,10,45,-17,3,0,10,3,-11,45,0,17,42,-5,2,0,16,40,-20,0,0,14,3,-5,39,
		   0,19,6,0,6,0},
		{8,13,-3,11,0,8,21,-67,3,0,8,5,-69,19,0,8,2,-38,22,0,
	     1,0,-2,0,0,8,24,-36,0,0,19,6,0,6,0,8,23,-3,1,0,8,3,-2,21,0,8,5,-69,19,0,4,4,-6,6,0,10,46,-35,2,0,10,1,-46,47,0,10,3,-20,45,0,
	     18,37,-4,10,0,16,33,-11,7,0,13,16,-4,26,0},
	   {1,0,0,0,0,7,13,-67,18,0,6,19,-81,22,0,11,8,-63,40,0,12,25,-60,21,0,10,37,-48,11,0,10,18,-21,30,0,9,26,-25,22,0,
	     11,8,-13,40,0,15,24,-4,16,0},
	   {2,0,0,0,0},
	   {3,3,0,2,0,9,39,-9,3,0,10,42,-15,0,0,10,0,-9,42,0},
		 {4,3,0,4,0,10,45,-29,0,0,10,0,-40,45,0,10,2,-14,43,0},
		  {6,11,-68,11,0,11,0,-50,29,0,12,17,-47,10,0,10,29,-35,0,0,10,10,-8,19,0,9,18,-12,11,0,11,0,0,29,0},
		   {5,4,-10,4,0,12,1,-24,33,0,11,31,0,5,0,11,29,-1,7,0,10,20,-5,16,0,9,13,-4,23,0,10,7,-7,29,0,9,36,-33,0,
		     0,10,0,-55,36,0,9,1,-58,35,0,10,36,-84,0,0},
		  {8,13,-1,11,0,8,7,-28,17,0,8,14,-32,10,0,5,5,-18,15,0,12,2,-32,44,0,11,32,-8,16,0,11,30,-9,18,0,10,21,-13,27,0
				,9,14,-12,34,0,10,8,-15,40,0,9,37,-41,11,0,10,1,-63,47,0,9,2,-66,46,0,10,37,-92,11,0,
		     1,0,-2,0,0,19,6,0,6,0,16,32,-4,8,0},
	};



	/**
	 * Screen size is fixed at 240x320, whatever width and height are passed.
	 */
	public StageMap(GameCanvas2 canvas, int width, int height) {
		screenWidth = 240;
		screenHeight = 320;
		resetCamera(0, 0);
		game = canvas;
	}

	/**
	 * Drops the tile arrays and requests garbage collection so the old map can be freed before a
	 * new one is read.
	 */
	public static void clearMapData() {
		tileLayers = null;
		tileAttrs = null;
		tileNames = null;
		System.gc();
	}
	  /**
	   * Takes one "key value" line split on spaces and stores the value by key. Unknown keys and
	   * "weather" are ignored.
	   */
	  public final void parseAttribute(String line) {
			String[] propertyInfo = ScriptRunner.splitArgs(line, " ");
			if (propertyInfo[0].equals("id")) {
				mapId = (byte)(ScriptRunner.toInt(propertyInfo[1]));
			} else if (propertyInfo[0].equals("name")) {
				mapName = propertyInfo[1];
			} else if(propertyInfo[0].equals("dat")) {
				mapFileId = propertyInfo[1];
				mapFileName = propertyInfo[1];
				if (mapFileId.equals("64")) {
					mapFileId = "10";
				}
				else if (mapFileId.equals("63"))
					mapFileId = "9";
				else if (mapFileId.equals("57"))
					mapFileId = "17";
				else if (mapFileId.equals("36"))
					mapFileId = "17";
				else if (mapFileId.equals("52"))
					mapFileId = "31";
				else if (mapFileId.equals("58"))
					mapFileId = "16";
				else if (mapFileId.equals("29"))
					mapFileId = "3";
				else if (mapFileId.equals("13"))
					mapFileId = "4";
				else if (mapFileId.equals("19"))
					mapFileId = "8";
				else if (mapFileId.equals("77"))
					mapFileId = "6";
				else if (mapFileId.equals("86"))
					mapFileId = "26";
				else if (mapFileId.equals("73"))
					mapFileId = "69";
				else if (mapFileId.equals("71"))
					mapFileId = "70";
				else if (mapFileId.equals("73"))
					mapFileId = "72";
				else if (mapFileId.equals("83"))
					mapFileId = "82";
				else if (mapFileId.equals("21"))
					mapFileId = "82";
			} else if (propertyInfo[0].equals("weather")) {
			} else if (propertyInfo[0].equals("BGM")) {
				bgmId = ScriptRunner.toInt(propertyInfo[1]);
			} else if (propertyInfo[0].equals("enemys")) {
				// The literal "null" clears the list. Any other value is a comma-separated list of
				// ids, each narrowed to a byte.
				if (propertyInfo[1].equals("null")) {
					enemyIds = null;
				}
				else {
					String[] ids = ScriptRunner.splitArgs(propertyInfo[1], ",");
					enemyIds = new byte[ids.length];
					for (int j = 0; j < enemyIds.length; j++) {						
						enemyIds[j] = (byte)(ScriptRunner.toInt(ids[j]));
					}
				}
			} else if (propertyInfo[0].equals("battleBg")) {
				battleBgId = (short)(ScriptRunner.toInt(propertyInfo[1]));
			}
		}
	public static void resetCamera(int xMap, int yMap){
		cameraX = 0;
		cameraY = 0;
	}

	   /**
	    * Reads the placement table for this map from /zs.dat. In scene 69 every object is shifted
	    * 9 pixels left.
	    */
	   private static void loadObjects(String datFileName) {
			objects = null;
			objects = GameCanvas2.readShortTable("/zs.dat", datFileName);
			   if (GameCanvas2.currentScene == 69) {
				   for (int i = 0; i < objects.length; i++) {
					   objects[i][1] -= 9;
				   }
			   }
		}
		/**
		 * Needs mapFileId and mapFileName from parseAttribute. With the fixed 240x320 screen the
		 * follow point is (120, 180). Maps 41 and 53 are read as standalone resources and all
		 * others through GameAssets.readMapEntry. Layer i's tile names are loaded as image group i
		 * + 1, which render addresses as 400 * (i + 1) + pattern.
		 */
		public final void loadMap() {
			clearMapData();
			objects = null;


			centerX = screenWidth / 2;
			centerY = (screenHeight / 2) + 20;
			if (mapFileId.equals("41") || mapFileId.equals("53"))
				readMapFile(mapFileId + ".dat");
			else
				readMapFile(mapFileId);
			for (int i = 0; i < layerCount; i++) {
				GameAssets.loadMapImages(tileNames[i], i + 1);
			}
			loadObjects(mapFileName);
		}

	/**
	 * Scene 78 draws only image 3. While showingCg is set, it draws a fade and the CG instead of
	 * the map. Otherwise it queues the visible tiles and then the objects.
	 */
	public final void render(Graphics g) {
		if(GameCanvas2.currentScene==78){
			GameAssets.addImageEntry(3, 0, 0, 20, (byte)0, 0);
			return;
		}
		if (tileLayers != null) {
			if (showingCg) {
				GameCanvas2.drawFade(0, 2000);
				int cgImageId = 0;
				switch(cgIndex) {
					case 1:{
						cgImageId = 15;
						break;
					}
				}
				// A cgIndex of -1 draws no CG image but still skips the map.
				if (cgIndex != -1) {
					GameAssets.addImageEntry(cgImageId, cameraX, cameraY, 20, (byte)0, 2000);
				}

				return;
			}


				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);


			// Index of the first visible cell in column-major order. For example, cameraX 64,
			// cameraY 48, 16-pixel tiles and 20 rows give 4 * 20 + 3 = 83.
			int startIndex = (cameraX / tileWidth * mapTileCount[1]) + (cameraY / tileHeight);
				// Visible columns and rows plus two spare cells for partly shown tiles: 240/16 + 2
				// = 17 columns and 320/16 + 2 = 22 rows.
				int mapHor = screenWidth / tileWidth + (2);
				int mapVer = screenHeight / tileHeight + (2);

				for (int i = 0; i < mapHor; i++) {
					int start = startIndex + i * mapTileCount[1];
					for (int j = start; j < start + mapVer; j++) {
						// Cells past the grid end or before its start are skipped. tileLayers[1]
						// must exist, so the map needs at least two layers.
						if (j < tileLayers[1].length && j >= 0) {
							int column = j / mapTileCount[1];
							int tileX = column * tileHeight;
							int tileY = j % mapTileCount[1] * tileWidth;

							for (int l = 0; l < layerCount; l++){
								int pat  = tileLayers[l][j] & (0x3f);
								int cell = tileLayers[l][j];
								int depthKind;
								if(cell == -1){
									depthKind = 255;
								}else{
									if (GameAssets.isBitSet(tileAttrs[l][cell & (0x3f)], (byte) 14))
										depthKind = 1;
									else if (GameAssets.isBitSet(tileAttrs[l][cell & (0x3f)], (byte) 13))
										depthKind = 2;
									else
										depthKind = 0;
								}
								if (depthKind != 255) {
									int depth = 0;
									// Layer 0 always draws at depth 0. On upper layers, bit 14
									// puts the tile above everything (2000), and bit 13 sorts it
									// by its y plus 63 so that sprites can pass in front of or
									// behind it.
									if (l != 0) {
										switch (depthKind) {
										case 1:
											depth = 2000;
											break;
										case 2:
											depth = tileY+31+32;
											break;
										case 0:
											depth = 0;
										}
									}
									// Image ids are 400 per layer, matching loadMapImages(names,
									// i + 1). Layer 0 uses 400 + pattern and layer 1 uses 800 +
									// pattern.
									GameAssets.addImageRegionEntry(400 * (l + 1) + pat, tileX, tileY, 0, 0, tileWidth, tileHeight, 20, (byte)((tileLayers[l][j] >> 6) & 3), depth);
								}
							}
						}
					}
				}


			if (objects != null && GameCanvas2.useGameView) {


				for (int i = 0; i < objects.length; i++) {
					int sprId = objects[i][0];
					// Sprites 5, 12, 13 and 18 are never drawn. Scenes 22 and 42 shift objects 5
					// tiles left, and scene 42 also shifts them 5 tiles up. findObjectAt applies
					// the same shifts.
					if (sprId != 5 && sprId != 12 && sprId != 13 && sprId != 18) {
						int x = (short)(objects[i][1] + ((GameCanvas2.currentScene == 42 || GameCanvas2.currentScene == 22) ? -5 * tileWidth : 0));
						int y = (short)(objects[i][2] + ((GameCanvas2.currentScene == 42) ? -5 * tileWidth : 0));
						int dir = (byte)objects[i][3];
						int idx = indexOfSprite(sprId);
						if (idx != -1) {

							int xoff = objectInfo[idx][2];
							int yoff = objectInfo[idx][3];
							int frm = objectInfo[idx][1];
							int depthMode = objectInfo[idx][6];

							int depth = y;
							// Depth mode 0 sorts by y + 22, -1 keeps the object low at 20, and 1
							// draws it on top at 2000.
							switch (depthMode) {
							case 0:
								depth = (short)(y + 30 - 8);
								break;
							case -1:
								depth = 20;
								break;
							case 1:{
								depth = 2000;
								break;
							}
							}
							int lx = x + xoff;
							int ly = y + yoff;
							switch (idx) {
							case 0:
								if (GameCanvas2.currentScene == 12)
									lx += +15;
								if (GameCanvas2.currentScene == 12)
									ly += 32;
								if (GameCanvas2.currentScene == 20)
									lx += -16;
								break;
							case 5:
							case 6:
								if(idx == 6) {
									depth = 30;
									ly += -16;
								}
								break;
							// Sprite 15 is drawn twice: once as stored and once 24 pixels to the
							// right with direction 1. Scene 53 hides it, as findObjectAt does.
							case 15:
								if (GameCanvas2.currentScene == 53)
									continue;
								GameAssets.addImageEntry(frm, lx, ly, 36, (byte)0, depth);
								lx += 24;
								dir = 1;
								break;
							// Sprite 17 is drawn with the opposite direction of its placement and
							// with image 95.
							case 17:
								if (dir == 0)
									dir = 1;
								else
									dir = 0;
								frm = 95;
								break;
							case 20:
							case 21:
							case 22:
							case 23:
								break;
							default:
								if (idx == 9)
									depth = 30;
								if (idx == 14)
									depth = 5000;
								break;
							}
							GameAssets.addImageEntry(frm, lx, ly, 36, (byte)dir, depth);
						}
					}
				}


			}
		}
	}

	/**
	 * Returns the camera x that centres the target, kept within [0, map width − screen width]. For
	 * example, target 100 with centerX 120 gives -20, which becomes 0.
	 */
	public static int clampCameraX(int targetCameraX) {
		int relativeX = (short)(targetCameraX - centerX);
		int relativeX2 = (short)Math.max(relativeX, 0);
		return (short)Math.min(relativeX2, mapTileCount[0] * tileWidth - screenWidth);
	}

	public static int clampCameraY(int targetCameraY) {
		int relativeY = (short)(targetCameraY - centerY);
		int relativeY2 = (short)Math.max(relativeY, 0);
		return (short)Math.min(relativeY2, mapTileCount[1] * tileHeight - screenHeight);
	}

	/**
	 * Screen mode 26 freezes the camera. On each axis, the camera steps scrollSpeed pixels toward
	 * target − center when farther away, or jumps onto it when within scrollSpeed. It is then
	 * clamped to the map, which uses the battle width in screen modes 19 and 21. For example, with
	 * a distance of 25 and speed 10 the camera moves 10 pixels, and with a distance of 7 it snaps.
	 */
	public final void followCamera(int targetCameraX, int targetCameraY) {

		if (GameCanvas.screenMode == 26) return;
		   if (Math.abs(targetCameraX - cameraX - centerX) > scrollSpeed) {
				if (targetCameraX - cameraX - centerX >= scrollSpeed) {
					cameraX += scrollSpeed;
				}
				else {
					cameraX -= scrollSpeed;
				}
			}
			else {
				cameraX = (short)(targetCameraX - centerX);
			}
			cameraX = (short)Math.max(cameraX, 0);
			cameraX = (short)Math.min(cameraX, ((GameCanvas.screenMode == 19 || GameCanvas.screenMode == 21) ? BattleScene.mapWidth : mapTileCount[0] * tileWidth) - screenWidth);



		   if (Math.abs(targetCameraY - cameraY - centerY) > scrollSpeed) {
				if (targetCameraY - cameraY - centerY >= scrollSpeed) {
					cameraY += scrollSpeed;
				}
				else {
					cameraY -= scrollSpeed;
				}
			}
			else {
				cameraY = (short)(targetCameraY - centerY);
			}
			cameraY = (short)Math.max(cameraY, 0);
			cameraY = (short)Math.min(cameraY, mapTileCount[1] * tileHeight - screenHeight);
			// With followingTarget set, the camera counts as arrived once both axes are within 6
			// pixels of the clamped ideal position. The flag is then cleared, and the listener
			// script jumps to its tag once and is released.
			if (followingTarget) {
				short idealCameraX = (short)(targetCameraX - centerX);
				short idealCameraY = (short)(targetCameraY - centerY);
				idealCameraX = (short)Math.max(idealCameraX, 0);
				idealCameraX = (short)Math.min(idealCameraX, ((GameCanvas.screenMode == 19 || GameCanvas.screenMode == 21) ? BattleScene.mapWidth : mapTileCount[0] * tileWidth) - screenWidth);
				idealCameraY = (short)Math.max(idealCameraY, 0);
				idealCameraY = (short)Math.min(idealCameraY, mapTileCount[1] * tileHeight - screenHeight);
				if (Math.abs(cameraX - idealCameraX) < 6 && Math.abs(cameraY - idealCameraY) < 6) {
					followingTarget = false;
					if (listener != null) {
						listener.seekTo(listenerTag);
						listener = null;
						listenerTag = null;
					}

				}
			}
	}
	public final void setListener(ScriptRunner script, String functionName) {
		listener = script;
		listenerTag = functionName;
	}

	/**
	 * Rejects points outside the map. Outside scene 78, a point is also blocked when layers 0 and
	 * 1 are both empty there. Otherwise the topmost non-empty layer decides through bit 15 of its
	 * pattern's attributes. A point empty on every layer, which only scene 78 reaches, is
	 * walkable.
	 */
	public final boolean isWalkable(final int x, final int y) {
		if (x < 0 || x > mapTileCount[0] * tileHeight - tileHeight || y < tileHeight - 1 || y >= mapTileCount[1] * tileHeight ) return false;

		if (GameCanvas2.currentScene != 78) {
			if (tileAt(x, y, 0) == -1 && tileAt(x, y, 1) == -1)			
				return false;
		}

		for (int i = layerCount - 1; i >= 0; --i) {
			if (tileAt(x, y, i) != -1) {
				if (tileAt(x, y, i) == -1) {
					return false;
				}
				return GameAssets.isBitSet(tileAttrs[i][tileAt(x, y, i) & (0x3f)], (byte) 15);
			}
		}

		return true;
	}

	/**
	 * Converts a pixel position to a column-major cell index and returns -1 for indexes outside
	 * the layer, the same value used for empty cells.
	 */
	private static byte tileAt(int x, int y, int layerId) {
		int index = x / tileWidth * mapTileCount[1] + y / tileHeight;
		if (index < 0 || index >= tileLayers[layerId].length) return -1;
		return tileLayers[layerId][index];
	}
	/**
	 * Reads a byte as 0..255, for example -56 becomes 200.
	 */
	private static int toUnsigned(final byte a) {
		int ret = a;
		if (ret < 0)
			ret += 256;
		return ret;
	}

	/**
	 * Looks up the battle background through battleBgId and preloads its image. Ids 299 and 302
	 * use images 298 and 301.
	 */
	public static void loadBattleBackground() {
				
		  switch(BattleScene.backgroundIds[battleBgId]) {
		case 1:
			GameAssets.getImage(1);
			break;
		case 299:

			GameAssets.getImage(298);
			break;
		case 302:
			GameAssets.getImage(301);

		}
	}
		private int indexOfSprite(final int sprId) {
			for (int i = 0; i < objectInfo.length; i++) {
				if (objectInfo[i][0] == sprId) {
					return i;
				}
			}
			return -1;
		}
		/**
		 * Returns the index of the first object whose hit box contains the point, or -1. Sprites
		 * with a zero width or height are never hit. The box spans [x + x offset + hit shift, that
		 * + width) horizontally, and runs from the object's y up to h pixels above it vertically.
		 * Sprite 9's box is raised 32 pixels.
		 */
		public final int findObjectAt(int x, int y) {
			if (objects == null) return -1;
			for (int i = 0; i < objects.length; i++) {
				short sprId = objects[i][0];
				if (sprId==15 && GameCanvas2.currentScene==53) continue;
				int idx = indexOfSprite(sprId);
				if(idx==-1) continue;
				short xOfs = objectInfo[sprId][2];
				short w = objectInfo[idx][4], h = objectInfo[idx][5];
				if (w == 0 || h == 0) continue;
				if (x >= objects[i][1] + ((GameCanvas2.currentScene == 42 || GameCanvas2.currentScene == 22) ? -5 * tileWidth : 0) + xOfs + objectInfo[sprId][7] && x < objects[i][1] + ((GameCanvas2.currentScene == 42 || GameCanvas2.currentScene == 22) ? -5 * tileWidth : 0) + xOfs + objectInfo[sprId][7] + w
					&& y < objects[i][2] + ((GameCanvas2.currentScene == 42) ? -5 * tileWidth : 0) + ((sprId == 9) ? -32 : 0) && y > objects[i][2] + ((GameCanvas2.currentScene == 42) ? -5 * tileWidth : 0) + ((sprId == 9) ? -32 : 0) - h) {
				    return i;
				}
			}
			return -1;
		}
		/**
		 * Format: an unsigned layer count, then for each layer the column count, row count, tile
		 * width, tile height, columns * rows cell bytes, a short pattern count and, per pattern, a
		 * length-prefixed name and a short attribute word. When 41.dat or 53.dat is missing, it
		 * returns without reading.
		 */
		private static void readMapFile(String fileName) {
			InputStream is;
			DataInputStream data;
			if (fileName.equals("41.dat") || fileName.equals("53.dat")) {
				is = StageMap.class.getResourceAsStream("/" + fileName);
				if (is == null) {
					return;
				}
				data = new DataInputStream(is);
			}
			else {
				data = new DataInputStream(new ByteArrayInputStream(GameAssets.readMapEntry(fileName)));
			}
			try {
				layerCount = toUnsigned(data.readByte());

				tileLayers = new byte[layerCount][];
				tileAttrs = new short[layerCount][];
				tileNames = new String[layerCount][];

				for (int i = 0; i < layerCount; i++){

					mapTileCount[0] = toUnsigned(data.readByte());
					mapTileCount[1] = toUnsigned(data.readByte());
					tileWidth = data.readByte();
					tileHeight = data.readByte();
					int size = mapTileCount[0] * mapTileCount[1];

					tileLayers[i] = new byte[size];

					data.readFully(tileLayers[i]);

					int cnt = data.readShort();

					tileNames[i] = new String[cnt];
					tileAttrs[i] = new short[cnt];
					for (int j = 0; j < cnt; j++){
						int len = data.readByte();
						byte[] name = new byte[len];
						data.readFully(name);
						tileNames[i][j] = new String(name);
						tileAttrs[i][j] = data.readShort();
					}
				}
				data.close();
			}
			catch (IOException ex) {

				System.out.println("************* Read Map Error !!! ******************");
			}
		}
}
