import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	protected static final Font smallFont = Font.getFont(0, 0, 8);
	public static int score = 0;
	static byte state;
	static int frameCounter;
	public static int tick;
	GameEngine engine;
	
	private byte cursor3 = 1;
	private byte actorIndex = 0;
	int scrollOffset2 = 0;
	int frame2 = 0;
	
	private byte[] barWidths =
		{ 11, 9, 7 };
	private byte barStep = 1;
	
	private byte[] cooldowns =
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	private boolean dirty2;
	
	/**
	 * Indexed by frameCounter. Each entry holds indexes into GameEngine.items.
	 */
	private byte[][] cellSkills;
	static byte battleStep;
	
	private static boolean bgmEnabled;

	static int scrollTop;

	private static boolean busy2 = false;

	private void drawPage(Graphics g, final int p) {
		final int xOff = 60;// 边界
		final int yOff = 80;// 边界
		final int cellSize = 46;

		// 光标超过第二排后整体上移
		short tPosY2 = (short) ((cursor3 / 3 > 1 && cursor3 / 3 < GameData.sceneConfig[p].length - 1) ?
				-(cursor3 / 3 - 1) * cellSize
				: 0);

		if (cursor3 / 3 == GameData.sceneConfig[p].length - 1)
			tPosY2 = (short) (-(cursor3 / 3 - 1) * cellSize);

		// Everything below is clipped to the page area so scrolled rows do not spill out.
		g.setClip(20, 60, 190, 139);

		// 背景、连线与分隔条
		switch (p) {
		case 0:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 184);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 260, 190, 174);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 440, 190, 139);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 247, 170, 13);
			g.setColor(0x2EBED5);
			g.drawLine(119, tPosY2 + 83, 119, tPosY2 + 468);
			g.drawLine(60, tPosY2 + 136, 119, tPosY2 + 136);
			g.drawLine(109, tPosY2 + 276, 165, tPosY2 + 276);
			g.drawLine(60, tPosY2 + 320, 165, tPosY2 + 320);
			g.drawLine(109, tPosY2 + 460, 165, tPosY2 + 460);
			g.drawLine(165, tPosY2 + 334, 165, tPosY2 + 448);
			g.drawLine(73, tPosY2 + 146, 73, tPosY2 + 312);
			g.drawLine(165, tPosY2 + 280, 165, tPosY2 + 309);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247, 31, 26, 45, 13, 17, 0);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 247 + 183, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247 + 183, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247 + 183, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247 + 183, 31, 0, 45, 13, 17, 0);
			break;
		case 1:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 138);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 201, 190, 138);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 339, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(73, tPosY2 + 99, 73, tPosY2 + 219);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 99, 120, tPosY2 + 360);
			g.drawLine(165, tPosY2 + 235, 165, tPosY2 + 360);
			g.drawLine(73, tPosY2 + 138, 120, tPosY2 + 138);
			g.drawLine(73, tPosY2 + 228, 165, tPosY2 + 228);
			g.drawLine(73, tPosY2 + 275, 120, tPosY2 + 275);
			g.drawLine(120, tPosY2 + 366, 165, tPosY2 + 366);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 201 + 138, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 201, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201 + 138, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201 + 138, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201 + 138, 31, 0, 45, 13, 17, 0);
			break;
		case 2:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 184);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 247, 190, 184);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 431, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 89, 120, tPosY2 + 432);
			g.drawLine(165, tPosY2 + 276, 165, tPosY2 + 462);
			g.drawLine(73, tPosY2 + 135, 73, tPosY2 + 320);
			g.drawLine(120, tPosY2 + 275, 165, tPosY2 + 275);
			g.drawLine(73, tPosY2 + 320, 120, tPosY2 + 320);
			g.drawLine(73, tPosY2 + 138, 120, tPosY2 + 138);
			g.drawLine(120, tPosY2 + 461, 165, tPosY2 + 461);
			g.drawLine(120, tPosY2 + 554, 165, tPosY2 + 554);
			g.drawLine(120, tPosY2 + 367, 165, tPosY2 + 367);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 431, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 247, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247 + 184, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247 + 184, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247 + 184, 31, 0, 45, 13, 17, 0);
			break;
		case 3:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 184);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 247, 190, 184);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 385, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 135, 168, tPosY2 + 135);
			g.drawLine(73, tPosY2 + 276, 120, tPosY2 + 276);
			g.drawLine(73, tPosY2 + 320, 168, tPosY2 + 320);
			g.drawLine(73, tPosY2 + 411, 120, tPosY2 + 411);
			g.drawLine(120, tPosY2 + 90, 120, tPosY2 + 411);
			g.drawLine(73, tPosY2 + 320, 73, tPosY2 + 411);
			g.drawLine(165, tPosY2 + 135, 165, tPosY2 + 320);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 385, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 247, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 247 + 138, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 247 + 138, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 247 + 138, 31, 0, 45, 13, 17, 0);
			break;
		case 4:
			g.setColor(0xFFF3D2);
			g.fillRect(22, tPosY2 + 63, 190, 138);
			g.setColor(0xF0DFB2);
			g.fillRect(22, tPosY2 + 63, 170, 13);
			g.setColor(0xE7F1D2);
			g.fillRect(22, tPosY2 + 201, 190, 184);
			g.setColor(0xF9EEEC);
			g.fillRect(22, tPosY2 + 385, 190, 139);
			g.setColor(0x2EBED5);
			g.drawLine(120, tPosY2 + 90, 120, tPosY2 + 168);
			g.setColor(0x2EBED5);
			g.drawLine(73, tPosY2 + 229, 73, tPosY2 + 320);
			g.drawLine(165, tPosY2 + 90, 165, tPosY2 + 138);
			g.drawLine(165, tPosY2 + 229, 165, tPosY2 + 415);
			g.drawLine(120, tPosY2 + 505, 120, tPosY2 + 593);
			g.drawLine(120, tPosY2 + 138, 165, tPosY2 + 138);
			g.drawLine(73, tPosY2 + 229, 165, tPosY2 + 229);
			g.drawLine(73, tPosY2 + 320, 165, tPosY2 + 320);
			g.drawLine(120, tPosY2 + 593, 165, tPosY2 + 593);
			g.drawLine(120, tPosY2 + 320, 120, tPosY2 + 412);
			g.drawLine(120, tPosY2 + 415, 165, tPosY2 + 415);
			g.setColor(0xFFDCD8);
			g.fillRect(22, tPosY2 + 201 + 184, 170, 13);
			g.setColor(0xA7CA43);
			g.fillRect(22, tPosY2 + 201, 170, 13);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201, 0, 13, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201, 0, 13, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201, 31, 26, 45, 13, 17, 0);
			GameAssets.drawImageRegion(g, 133, 22, tPosY2 + 201 + 184, 0, 26, 31, 13, 20, 0);
			GameAssets.drawImageRegion(g, 133, 180, tPosY2 + 201 + 184, 0, 26, 31, 13, 20, 1);
			GameAssets.drawImageRegion(g, 133, 120, tPosY2 + 201 + 184, 31, 0, 45, 13, 17, 0);
			break;
		default:
			break;
		}

		GameAssets.drawImageRegion(g, 133, 22, yOff - 17 + tPosY2, 0, 0, 31, 13,
				20, 0);
		GameAssets.drawImageRegion(g, 133, 180, yOff - 17 + tPosY2, 0,
				0, 31, 13, 20, 1);
		GameAssets.drawImageRegion(g, 133, 120, yOff - 17 + tPosY2, 31, 13,
				45, 13, 17, 0);

		for (int i = 0; i < GameData.sceneConfig[p].length; i++) {
			for (int j = 0; j < GameData.sceneConfig[p][i].length; j++) {
				if (GameData.sceneConfig[p][i][j] != -1) {

					// frameData[..][1] == 1 marks a raised cell. It gets the frame from image 247,
					// is drawn 2 pixels up and left, and gets a larger 28x28 selection box.
					if(GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1)//绘制最上面的效果
					{
						int tmfi;
						// frameData[..][0] picks the frame column: 20 gives x = 0, 40 gives x =
						// 37, and any other value gives x = 74.
						switch (GameData.frameData[p][GameData.sceneConfig[p][i][j]][0]) {
						case 20:
							tmfi = 0;
							break;
						case 40:
							tmfi = 1;
							break;
						default:
							tmfi = 2;
							break;
						}
						
						GameAssets.drawImageRegion(g,247, xOff - 3 + j
								* cellSize + (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0), yOff - 6 + i
								* cellSize + tPosY2+ (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0), tmfi * 37, 0, 37, 37, 20,
								0);
					}
					else
					{
						int tmefi;
						switch (GameData.frameData[p][GameData.sceneConfig[p][i][j]][0]) {
						case 20:
							tmefi = 6;
							break;
						case 40:
							tmefi = 7;
							break;
						default:
							tmefi = 8;
							break;
						}
						
						GameAssets.drawImageRegion(g, 133, xOff - 1 + j
								* cellSize + (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0), yOff - 3 + i
								* cellSize + tPosY2+ (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0),
								GameData.effectTable[tmefi][0], GameData.effectTable[tmefi][1],
								GameData.effectTable[tmefi][2], GameData.effectTable[tmefi][3],
								20, 0);
					}
					// 中间的格
					GameAssets.drawImageRegion(g,
							0x12 + p, xOff + 3 + j * cellSize + (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0),
							yOff + i * cellSize + tPosY2+ (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0),
							GameData.spriteRegions[actorIndex][GameData.frameData[p][GameData.sceneConfig[p][i][j]][2] / 2][0],
							GameData.spriteRegions[actorIndex][GameData.frameData[p][GameData.sceneConfig[p][i][j]][2] / 2][1],
							GameData.spriteRegions[actorIndex][GameData.frameData[p][GameData.sceneConfig[p][i][j]][2] / 2][2],
							GameData.spriteRegions[actorIndex][GameData.frameData[p][GameData.sceneConfig[p][i][j]][2] / 2][3],
							20, 0);

					// Draws the extra overlay only for cells whose frameCounts entry for the
					// current actor is 1. The overlay is 25x25 on raised cells and 20x20
					// otherwise.
					if (GameData.frameCounts[actorIndex][GameData.sceneConfig[p][i][j]] == 1) {
						GameAssets.drawImageRegion(
								g,
								0x16b,
								xOff + 3 + j * cellSize+ (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0),
								yOff + i * cellSize + tPosY2+ (GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?-2:0),
								GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?0:2, GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?0:2,
								GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?25:20, GameData.frameData[p][GameData.sceneConfig[p][i][j]][1]==1?25:20, 20, 0);
					}
				}
			}
		}

		// 闪烁的选中框
		if (tick % 2 == 0 && bgmEnabled)
		{
			g.setColor(tick % 4 / 2 == 0 ? 0x8BEAEE : 0xffffff);

			// Reads the cell under the cursor, so cursor3 must point to a row and column that
			// exist in sceneConfig[p].
			if (GameData.frameData[p][GameData.sceneConfig[p][cursor3 / 3][cursor3 % 3]][1]!=1)
				g.drawRect(xOff + 3 + cursor3 % 3 * cellSize - 1, yOff
						+ cellSize * (cursor3 / 3) + tPosY2, 22, 20+1);
			else {
				g.drawRect(xOff + 3 + cursor3 % 3 * cellSize - 4, yOff
						+ cellSize * (cursor3 / 3) + tPosY2 - 4, 28, 28);
			}

		}

		// Restores the full 240x320 clip so later drawing is not cut to the page area.
		g.setClip(0, 0, 240, 320);

	}

	private void drawScrollingText(String text, int pX, int pY,
			int offset, int wdth, int hgt, int sta, int step, int singLayMode) {
		int vly = text.length();
		
		// 每行8个字符
		int textShow = (text.length()/8+1);
		int rplVal = 0;
		if (textShow == 1)
			rplVal = -10;

		// Scrolling starts only after 30 calls and pauses while busy2 or dirty2 is set. It then
		// moves 1 pixel up per call.
		if (frame2 >= 30 && !busy2 && !dirty2)
			scrollOffset2--;

		for (int textRow = 0; textRow < textShow; textRow++) {

			if (((pY + textRow * 20 + scrollOffset2 + rplVal >= pY + rplVal - offset) && ((textRow * 20) + scrollOffset2
					+ 20 <= 0)) || textShow == 1) {
				
				// Takes characters textRow*8 up to the smaller of the text length and
				// (textRow+1)*8. With 10 characters, row 1 shows characters 8 to 9.
				GameAssets.addTextEntry((byte) 4, text.substring(textRow << 3, vly < (textRow + 1) << 3 ? vly : (textRow + 1) << 3),
						pX , pY + textRow * 20 + scrollOffset2 + rplVal,
						20, 0, sta);

				// 最后一行滚出后从头开始
				if (frame2 >= 30 && textRow == textShow-1 && pY + textRow * 20 + scrollOffset2 + rplVal < pY - offset	+ 5){
					// Restarts the scroll once the last row has moved above the visible top.
					scrollOffset2 = 0;
					
				}	

			}

		}


		frame2++;

	}

	/**
	 * Resets scrolling, anchor and battleStep, then builds menuItems from the skill list at
	 * cellSkills[frameCounter]. cellSkills must already be filled.
	 */
	private void loadItemNames()
	{		
		scrollTop = 0;
		anchor = 0;
		battleStep = 0;
		menuItems = new String[cellSkills[frameCounter].length];		
		for (int i = 0; i < menuItems.length; i++)
			menuItems[i] = GameEngine.items[cellSkills[frameCounter][i]].title;
	}

	String[] menuItems;
	int anchor;

	/**
	 * Puts in fresh arrays with the starting values. Code still holding the old arrays keeps
	 * seeing the old contents.
	 */
	private void resetLayout() {
		barWidths =(byte[]) new byte[]
				{ 11, 9, 7 };
		barStep = 1;

		cooldowns =(byte[]) new byte[]
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		
	}
	
	/**
	 * Each slot is checked on its own, so amounts split across slots of the same type are not
	 * summed. Returns false when no slot matches.
	 */
	public static boolean hasItemOfTypeAtLeast(final int aType, final int aAmount) {
		boolean aRet = false;
		for (int i = 0; i < GameEngine.bagSlots.length; i++) {
			if (GameEngine.bagSlots[i][2] == aType && GameEngine.bagSlots[i][0] >= aAmount)
				aRet = true;
		}
		return aRet;
	}

	/**
	 * Sets every slot of this type to aAmount, not just the first one.
	 */
	private void setItemsOfType(final int aType, final int aAmount) {
		for (int i = 0; i < GameEngine.bagSlots.length; i++) {
			if (GameEngine.bagSlots[i][2] == aType)
				engine.updateBagSlot(i, aAmount,(byte) 0, false);
		}
	}

	/**
	 * Matches slots of type 53, whatever aType is. It returns the last matching slot, or 0 when
	 * none matches, which reads the same as a match in slot 0.
	 */
	private static short findSpecialItemIndex(final int aType) {
		short sIdx = 0;
		for (int i = 0; i < GameEngine.bagSlots.length; i++) {
			if (GameEngine.bagSlots[i][2] == 53)
				sIdx = (short) i;
		}
		return sIdx;
	}

	/**
	 * Returns {shortfall, slot index} for the first slot holding aType. For example, needing 5 and
	 * holding 3 gives {2, i}, and holding 5 or more gives {0, i}. With no matching slot it returns
	 * {aCount, -1}.
	 */
	private byte[] findItemOfType(final byte aType, final byte aCount)
	{
		byte[] aRet =(byte[]) new byte[]
				
		{ 0, 0 };// first 0 is count, the second is index
		/* 取得 aType在背包中的信息 */
		int aCousrn = 0;
		for (int i = 0; i < GameEngine.bagSlots.length; i++)
		{
			if (GameEngine.bagSlots[i][2] == aType)
			{
				if (GameEngine.bagSlots[i][0] < aCount)
					aRet[0] = (byte) (aCount - GameEngine.bagSlots[i][0]);
				aRet[1] = (byte) i;
				aCousrn = 1;
				// Pushes i to the end so the loop stops after the first match.
				i = GameEngine.bagSlots.length - 1;
			}
		}
		if (aCousrn == 0)
		{
			aRet[0] = (byte) aCount;
			aRet[1] = (byte) -1;
		}
		return aRet;
	}

}
