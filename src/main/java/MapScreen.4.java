import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and handles keys for the menu screens; cursorBound picks which screen is active in both
 * drawCurrentScreen and dispatchKey.
 */
public final class MapScreen {

	public GameEngine engine;

	public StringBuffer[] msgs;
	public Graphics g;
	public byte cursorIndex = 0;
	public byte cursorBound = 6;

	public byte mode;

	public short[][] map;
	public byte mapId = 0;
	private byte walk = 0;

	private int mapx;
	private int mapy;

	private short mapw;
	private short maph;
	private byte begin;
	private String name = "";
	private short l;
	private short t;
	private short b;
	private short r;
	private short back = 18;

	public Vector cache = new Vector();
	public short[] slot;
	private byte backLimit;
	private byte backAlter;
	private byte backPush;
	private byte backMove;

	public byte lineHeight = 4;
	public byte lineCount = 0;

	private byte scrollIndex;
	private byte scrollMode = 0;

	private void drawLevelScreen() {
		engine.fillBackground(10048308, 0, 0, 320, 240);
		engine.drawPanel(3, 3, 181, 228, 1);
		engine.drawPanel(182, 118, 134, 118, 0);
		drawFace(227, 90, engine.selected, false);
		engine.drawText(new StringBuffer().append("等级").append(GameEngine.party[engine.selected].stats[0]).toString(), 257,
				92, 17, 0, 0);
		if (engine.blinkState != 1)
			engine.drawSelectionFrame(223, 84, 66, true, true);
		drawTextRows(engine.labels[3], 13, 14, 2, 4, 21, 12);
		engine.drawText(engine.labels[3][10].toString(), 13, 56, 0, 12, 0);
		engine.drawBar(92, 24, 52, engine.selected, 1);
		engine.drawBar(92, 45, 52, engine.selected, 2);
		engine.drawBar(92, 66, 52, engine.selected, 3);
		drawTextRows(engine.labels[3], 26, 78, 4, 10, 21, 12);
		drawTextRows(GameEngine.statTexts, 90, 78, 0, 6, 21, 0);
		engine.drawWrappedText(GameEngine.infoTexts[engine.selected].toString(), 245, 126, 19, 6);
	}

	/**
	 * This draws rows from `from` up to but not including `to`, stopping early at texts.length,
	 * with row k at y + j * (k - from). For color -2, slot must be at least as long as the rows
	 * drawn.
	 */
	public final void drawTextRows(StringBuffer[] texts, int i, int y, int from, int to, int j, int color) {
		byte toColor = (byte) color;
		for (byte k = (byte) from; k < to && k < texts.length; k++) {
			// color -2 colours each row by the sign of its value in slot
			if (color == -2) {
				if (slot[k] < 0)
					toColor = 6;
				else if (slot[k] > 0)
					toColor = 2;
				else
					toColor = 10;
			}
			engine.drawText(texts[k].toString(), i, y + j * (k - from), 0, toColor, 0);
		}

	}

	/**
	 * Rows are laid out horizontally, j px apart; the row equal to toCurrent gets colour 0 and the
	 * rest get 10.
	 */
	public final void drawTextRowsSelect(StringBuffer[] texts, int x, int y, int from, int to, int j, byte toCurrent) {
		for (byte k = (byte) from; k < to && k < texts.length; k++)
			engine.drawText(texts[k].toString(), x + j * (k - from), y, 0, toCurrent == k ? 0 : 10, 0);
	}

	private void drawInlayScreen() {
		engine.fillBackground(10048308, 0, 0, 320, 240);
		engine.drawPanel(1, 1, 318, 84, 0);
		drawFace(257, 88, engine.selected, false);
		if (engine.blinkState != 1)
			engine.drawSelectionFrame(253, 82, 70, true, true);
		drawTextRows(engine.labels[3], 7, 3, 2, 6, 20, 10);
		drawTextRows(engine.labels[3], 128, 3, 6, 10, 20, 10);
		drawTextRows(GameEngine.statTexts, 76, 3, 0, 4, 20, -2);
		drawTextRows(GameEngine.statTexts, 194, 3, 4, 8, 20, -2);
		int itemType = 0;
		if (engine.target == -1) {
			if (GameEngine.cursors[1][0] == -1) {
				engine.drawPanel(2, 88, 46, 148, 1);
				engine.drawPanel(50, 88, 268, 148, 1);
				drawEquipSlot(engine.selected, 4, 92, 48, 21);
			}
		} else {
			engine.drawPanel(2, 88, 316, 118, 1);
			engine.drawScrollBar(305, 93, 104, GameEngine.cursors[1][0], cache.size() - 1);
			engine.drawRowCursor(8, 93, 295, 21, GameEngine.cursors[1][0] - GameEngine.cursors[1][1]);
			// Slots 0 to 3 list item type 2 and slots 4 and up list type 3.
			itemType = GameEngine.cursors[0][0] < 4 ? 2 : 3;
			// At most 5 rows are shown, starting at cursors[1][1]. Row 0 is always the unequip
			// entry, so cached items start at row 1.
			for (byte row = GameEngine.cursors[1][1]; row < GameEngine.cursors[1][1] + 5 && row < cache.size(); row++) {
				if (row == 0) {
					engine.drawText("--卸下--", 160, 93 + 19 * (row - GameEngine.cursors[1][1]), 17, 0, 0);
				} else {
					engine.drawItem(40, 93 + 19 * (row - GameEngine.cursors[1][1]), 108, itemType,
							engine.itemIdOf(itemType, getCachedBytes(row)[0]), false);
				}
			}
		}
		if (GameEngine.cursors[1][0] == -1 && engine.target == -1)
			engine.drawSoftkeys(engine.softkeys, 110, 0, 0, false);
		else
			engine.drawSoftkeys(engine.softkeys, 204, 0, 0, true);
		if (engine.popupIndex > -1) {
			if (GameEngine.cursors[1][0] == -1) {
				// The popup is centred on y 120. With 6 entries it starts at 120 - 18 * 3 = 66.
				engine.drawPopup(GameEngine.infoTexts, 106, 120 - 18 * (GameEngine.infoTexts.length >> 1), 108, 25, 0, 8,
						engine.popupIndex, true);
			} else {
				engine.drawPanel(2, 88, 316, 26, 1);
				engine.drawPanel(2, 112, 316, 90, 1);
				engine.drawText(GameEngine.cursors[1][0] == -2 ? "请选择要取出的宝石" : "请选择要镶嵌的位置", 160, 90, 17, 12, 0);
				engine.drawIcon(0, slotIndex(GameEngine.cursors[0][0], engine.selected), 40, 124, 10, 0);
				// For a slot s below 4, equipment[s] is paired with equipment[2s+6] and
				// equipment[2s+7]; for s = 3 that is indices 12 and 13.
				engine.drawItem(40, 115, GameEngine.party[engine.selected].equipment[(GameEngine.cursors[0][0] << 1) + 7],
						GameEngine.party[engine.selected].equipment[(GameEngine.cursors[0][0] << 1) + 6],
						GameEngine.party[engine.selected].equipment[GameEngine.cursors[0][0]], false);
				engine.drawPopup(GameEngine.infoTexts, 20, 128, -280, 19, 0, 8, engine.popupIndex, false);
			}
			if (engine.dialogState == 1) {
				engine.drawMessageBox(60, true, 6, 1);
			}
		}
	}

	private void drawEquipSlot(int member, int x, int y, int width, int spaceY) {
		engine.drawRowCursor(x, y + 2, width - 14, spaceY, GameEngine.cursors[0][0] - GameEngine.cursors[0][1]);
		for (byte row = GameEngine.cursors[0][1]; row < GameEngine.cursors[0][1] + 6 && row < 6; row++)
			engine.drawIcon(0, slotIndex(row, member), x + 15, y + 9 + spaceY * (row - GameEngine.cursors[0][1]), 6, 0);
		byte current = GameEngine.cursors[0][0];
		if (GameEngine.party[member].equipment[current] == -1) {
			// The shift binds after the subtraction, so this is the centre of the space right of
			// the slot column: with x 4 and width 48 it is 52 + 134 = 186.
			engine.drawWrappedText("没有装备,按5键换装", x + width + (320 - x - width >> 1), y + spaceY * 2, 22, 6);
			return;
		}
		if (current < 4)
			engine.drawItem(x + width + 8, y, GameEngine.party[member].equipment[(current << 1) + 7],
					GameEngine.party[member].equipment[(current << 1) + 6], GameEngine.party[member].equipment[current],
					false);
		else
			engine.drawText(engine.itemNames[3][GameEngine.party[member].equipment[current]].toString(), x + width + 8, y,
					0, engine.itemColors[0][GameEngine.party[member].equipment[current]], 0);
	}

	/**
	 * Slots 4 and 5 map to 9 and 10. Other slots map to 2 * slot + 1 for players 0 and 1, and 2 *
	 * slot + 2 otherwise; for example, slot 3 with player 2 gives 8.
	 */
	public final byte slotIndex(int slot, int player) {
		if (slot == 4)
			return 9;
		if (slot == 5)
			return 10;
		return (byte) ((slot << 1) + (player < 2 ? 1 : 2));
	}

	private void drawSkillScreen() {
		byte currentSpell;
		byte type;
		engine.fillBackground(10048308, 0, 0, 320, 240);
		engine.drawPanel(0x79, 2, 150, 202, 1);
		// skills[0] - 1 entries are listed, each entry being an id at skills[2 * row + 3] and a
		// level at skills[2 * row + 4]. With skills[0] = 4, rows 0 to 2 are listed and the scroll
		// bar maximum is 2.
		engine.drawScrollBar(303, 12, 182, GameEngine.cursors[0][0],
				GameEngine.party[engine.selected].skills[0] - 2);
		drawFace(40, 109, engine.selected, true);
		if (engine.blinkState != 1)
			engine.drawSelectionFrame(33, 103, 78, true, true);
		engine.drawHighlight(125, 10 + 20 * (GameEngine.cursors[0][0] - GameEngine.cursors[0][1]),
				130, 12, 12, 0);
		engine.drawImage(engine.cursorImages[0], 130,
				8 + 20 * (GameEngine.cursors[0][0] - GameEngine.cursors[0][1]), 0, 0);
		for (byte row = GameEngine.cursors[0][1]; row < GameEngine.cursors[0][1]
				+ engine.visibleRows && row < GameEngine.party[engine.selected].skills[0] - 1; row++) {
			currentSpell = GameEngine.party[engine.selected].skills[(row << 1) + 3];
			engine.drawText(engine.labels[2][currentSpell].toString(), 196,
					8 + 20 * (row - GameEngine.cursors[0][1]), 17,
					engine.isSkillUsable(currentSpell) ? 0 : 12, 0);
		}
		engine.drawPanel(1, 112, 117, 97, 0);
		engine.drawOrnament(210, 26);

		byte level = GameEngine.party[engine.selected].skills[(GameEngine.cursors[0][0] << 1) + 4];
		type = GameEngine.party[engine.selected].skills[(GameEngine.cursors[0][0] << 1) + 3];
		engine.drawText(new StringBuffer().append("等级").append(level).toString(), 49, 116, 17,
				10, 0);
		// Cost is base plus per-level times level; base 5, step 2 and level 3 cost 11.
		engine.drawText(
				new StringBuffer()
						.append("魔法")
						.append(engine.skillTable[type][3] + engine.skillTable[type][4]
								* level).toString(), 49, 138, 17, 10, 0);
		engine.drawText(new StringBuffer().append("行动值")
				.append(GameEngine.abs(engine.skillTable[type][1])).toString(), 49,
				160, 17, 10, 0);
		engine.drawText(engine.skillTable[type][0] == -1 ? "无"
				: engine.itemNames[0][engine.skillTable[type][0]].toString(), 49, 182, 17,
				10, 0);
		engine.drawSoftkeys(engine.softkeys, 214, 10, 0, true);
	}

	private void drawPartyStatus(int x, int y, int width, int spacing) {
		byte row;
		engine.fillBackground(6108236, 0, 0, 320, 240);

		engine.drawOrnament(4, 20);

		engine.drawSoftkeys(engine.softkeys, 4, 0, 0, true);

		engine.targetReady = true;
		row = 0;
		// gameVars[8] holds one bit per member. row counts only present members, so panels stack
		// with no gaps.
		for (byte member = 0; member < 4; member++) {
			if ((engine.gameVars[0x8] & 1 << member) != 0) {
				engine.drawPanel(x + 0x6, y + 0xb + (48 + spacing) * row,
						width, 0x30, 0);
				engine.drawText("生命", x + 0x37, y + 0x11
						+ (48 + spacing) * row, 0, 0, 0);
				engine.drawText("魔法", x + 0x37, y + 21 + 0x12
						+ (48 + spacing) * row, 0, 0, 0);
				engine.drawBar(x + 0x37 + 36, y + 0x1b
						+ (48 + spacing) * row, 0x30, member, 1);
				engine.drawBar(x + 0x37 + 36, y + 0x1f + 0x12
						+ (48 + spacing) * row, 0x30, member, 2);
				engine.drawMember(member, x, y + (48 + spacing) * row, 0);
				// When casting a skill whose skillTable column 2 is negative, every member gets a
				// cursor; otherwise only the target does.
				if ((cursorIndex == 2 && engine.skillTable[GameEngine.party[engine.selected].skills[(GameEngine.cursors[0][0] << 1) + 3]][2] < 0)
						|| member == engine.target) {
					engine.drawImage(engine.cursorImages[0], x + 0x1b,
							y + 0x1e + row * (48 + spacing), 24, 0);
				}
				engine.drawMemberState(x + 0x25, y + 0xa + 0x24
						+ (48 + spacing) * row, 0, member, false);
				row++;
			}
		}
		// Once the item in use can no longer be found, the item list is reloaded and the list
		// screen (2) is shown again.
		if (cursorIndex == 1 && engine.targetReady
				&& engine.findItem(0, GameEngine.cursors[0][0]) == -1) {
			cursorBound = 2;
			engine.loadItemList(GameEngine.itemLists[0], engine.itemListSize(0), engine.visibleRows);
			return;
		}
	}

	private static Image cursorImage = null;

	private void drawFace(int x, int y, int index, boolean right) {
		// The face is only set while cursorImage is null, so later calls reuse it whatever index
		// is passed.
		if (null == cursorImage)
			setFace(toByte(index), right ? 1 : -1);
		drawFaceImage(x + 30, y, 33, right ? 0 : 4);
		engine.drawHighlight(right ? x - 6 : x - 2, y - 12, 70, 12, 12, 1);
		engine.drawText(new StringBuffer().append("").append(engine.labels[0][index]).toString(),
				x + 30, y - 18, 17, 0, 0);
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so that paint sees state -10
	 * before n is restored.
	 */
	public final void repaintNow(int n) {
		engine.state = -10;
		GameEngine.canvas.repaint();
		GameEngine.canvas.serviceRepaints();
		engine.state = (byte) n;
	}

	// keeps the map view inside the 320x240 screen
	private void clampCamera() {
		// Map sizes are in 16 px tiles, so maph > 15 means the map is taller than 240 px and mapw
		// > 20 means it is wider than 320 px. With maph 20 (320 px) mapy ends up between -80 and
		// 0. Because of the else-if chain, only one edge is corrected per call.
		if ((mapy + (maph << 4) < 240) && (maph > 15))
			mapy = 240 - (maph << 4);
		else if ((mapy > 0) && (maph > 15))
			mapy = 0;
		else if ((mapx > 0) && (mapw > 20))
			mapx = 0;
		else if ((mapx + (mapw << 4) < 320) && (mapw > 20))
			mapx = 320 - (mapw << 4);
	}

	private void drawScreenBands(Graphics g, int bandSlices, int baseColor) {
		// With 8 slices each band is 40 px wide; bandSlices must be above zero.
		byte bandWidth = (byte) (320 / bandSlices);

		g.setColor(0);
		for (byte i = (byte) bandSlices; i > -1; i--)
			g.fillRect(i * bandWidth, 0, GameEngine.abs(i - bandSlices) + baseColor, 240); // 波段绘制
	}

	/**
	 * shopType 0, 1 or 2 picks the shop; type 1 offers exchange instead of buy. Stock is always
	 * loaded for type 1 and for type 2 only when itemType is above -1.
	 */
	public final void openShop(int shopType, int itemType) {
		engine.state = -33;
		engine.selected = 1;
		engine.target = (byte) shopType;
		engine.visibleRows = 8;

		StringBuffer title = new StringBuffer();
		if (shopType == 0)
			title.append("道具店");
		else if (shopType == 1)
			title.append("宝石店");
		else if (shopType == 2)
			title.append("装备店");

		if (shopType == 1) {
			// Entries after the title are separated by #n.
			title.append("#n交 换#n出 售#n离 开");
		} else {
			title.append("#n购 买#n出 售#n离 开");
		}
		engine.openMenu(title.toString(), 320, 1);

		if ((shopType == 2 && itemType > -1) || shopType == 1) {
			engine.loadShopStock(shopType == 1 ? 99 : itemType);
		}
	}

	private byte menuScroll = 0;

	/**
	 * A negative width skips the panel and uses its absolute value. Row 0 is always drawn in
	 * colour 9, even under the cursor.
	 */
	public final void drawChoiceMenu(StringBuffer[] items, int x, int y, int width, int cursor) {
		if (width > 0)
			engine.drawPanel(x, y, width, items.length * 20 + 8, 1);
		else {
			width = GameEngine.abs(width);
		}

		engine.drawHighlight(x + 3 - 9, y + 7 + cursor * 20, width - 6 + 18, 12, 12, -1);

		for (byte i = 0; i < items.length; i++) {
			int color;
			if (i == 0) {
				color = 9;
			} else if (i == cursor) {
				color = 0;
			} else {
				color = 12;
			}

			engine.drawText(items[i].toString(), x + (width >> 1), y + 4 + i * 20, 17, color, 0);
		}

		engine.drawImage(engine.cursorImages[0], x + 8 - 4 - 9, y + 7 + cursor * 20, 0, 0);
	}

	private void handleMenuKey(int key) {
		if (GameEngine.canvas.isBusy())
			return;

		if (engine.isConfirmKey(key)) {
			engine.resetKeys();
			mode = 13;
			return;
		}
		if (engine.isScrollKey(key))
			engine.selected = engine.cycle(engine.selected, 0, GameEngine.choices.length - 1, key);
	}

	/**
	 * Screens 2 and 3 return early on an empty cache, skipping the popup and the final drawFrame.
	 */
	public final void drawCurrentScreen() {
		switch (cursorBound) {
			case 1 :
				GameEngine.canvas.paintOverlay(g, true);
				break;
			case 2 :
				if (engine.listIndex > -1) {
					engine.drawBackground(2);
					engine.drawScrollBar(306, 46, 148, GameEngine.cursors[0][0], cache.size() - 1);
					engine.drawImage(engine.titleImage, 5, 6, 0, 0);
					engine.drawFrame(false, true);
					if (cache.size() == 0) {
						return;
					}
					engine.drawList(GameEngine.cursors[0], 30, 38, 7, cache.size(), engine.listIndex, -1, true);
					engine.drawSoftkeys(engine.softkeys, 219, 0, 0, true);
				} else {
					drawStorageScreen();
				}
				if (engine.popupIndex != -1) {
					engine.drawPopup(GameEngine.infoTexts, 106, 84, 108, 20, 0, 8, engine.popupIndex, true);
					if (engine.dialogState == 1)
						engine.drawMessageBox(60, true, 5, 1);
				}
				break;
			case 3 :
				if (engine.target > -1) {
					engine.drawBackground(2);
					engine.drawScrollBar(306, 46, 148, GameEngine.cursors[1][0], cache.size() - 1);
					engine.drawImage(engine.titleImage, 5, 6, 0, 0);
					engine.drawFrame(false, true);
					if (cache.size() == 0)
						return;
					engine.drawList(GameEngine.cursors[1], 30, 38, 7, cache.size(), 1, -1, true);
					engine.drawSoftkeys(engine.softkeys, 204, 0, 0, true);
				} else {
					drawInlayScreen();
				}
				break;
			case 4 : // 技能
				drawSkillScreen();
				break;
			case 5 : // 队伍状态
				drawLevelScreen();
				break;
			case 6 : // 读取 保存
			case 7 :
				engine.drawPanel(93, 36, 134, 148, 1);
				drawChoiceMenu(GameEngine.menuItems, 102, 36, -116, engine.selected);
				if (cursorBound == 6) {
					engine.drawOrnament(0, 22);
					engine.drawOrnament(216, 22);
					engine.drawText(new StringBuffer().append("地点:").append(engine.placeNames[mapId].toString()).toString(),
							160, 2, 17, 7, 0);
					engine.drawSmallText(new StringBuffer().append("").append(engine.footerValue).toString(), 142, 236, 1);
				} else {
					engine.drawPrompt(170, 120, GameEngine.canvas.promptText, engine.selected == 4 ? 15071735 : 12426037);
				}
				if (engine.dialogState != 0) {
					engine.drawConfirmBox("之前未保存的部分将会丢失，是否继续？", 60, 0);
				}
				break;
			case 8 : // 魔法
				drawPartyStatus(14, 28, 138, 14);
				break;
			case 10 :
				drawShopScreen();
				break;
			default :
		}
		engine.drawFrame(cursorBound != 5, true);
	}

	public final void dispatchKey(int key) {
		if (GameEngine.canvas.isBusy())
			return;
		switch (cursorBound) {
			case 10 :
				handleShopKey(key);
				break;
			case 1 :
				engine.resetKeys();
				if (engine.isConfirmKey(key)) {
					finishSave();
					engine.changeState(4352);
					engine.setActive(false);
					// cache is null after saving, so screens that read it must not run until it is
					// reassigned.
					cache = null;
				} else if (key == (-7)) {
					openGameMenu(1);
					repaintNow(24);
				}
				break;
			case 2 :
				handleMainKey(key);
				break;
			case 3 :
				handleGameKey(key);
				break;
			case 4 : // 技能
				handleUseKey(key);
				break;
			case 6 :
				handleMainMenuKey(key);
				break;
			case 7 :
				handleKey(key);
				break;
			case 5 : // 队伍状态
				if (engine.isSwitchKey(key)) {
					// This loops until it reaches a member whose bit is set in gameVars[8], so at
					// least one of bits 0 to 3 must be set or it never ends.
					do {
						engine.selected = engine.cycle(engine.selected, 0, 3, key);
					} while ((engine.gameVars[8] & 1 << engine.selected) == 0);
					showItemDesc(engine.selected);
					clearFace();
				} else if (key == (-7)) {
					openGameMenu(5);
					repaintNow(24);
					engine.changeState(256);
					clearFace();
					engine.resetKeys();
				}
				break;
			case 8 : // 魔法
				handleSpellKey(key);
				return;
			default :
		}
	}

	private void handleSpellKey(int key) {
		if (!engine.targetReady)
			return;
		if (cursorIndex != 0 && engine.isScrollKey(key)) {
			do {
				// This cycles only through present members and has the same rule that at least one
				// of bits 0 to 3 in gameVars[8] must be set.
				engine.target = engine.cycle(engine.target, 0, 3, key);
			} while ((engine.gameVars[0x8] & 1 << engine.target) == 0);
			return;
		}
		if (engine.isConfirmKey(key)) {
			engine.resetKeys();
			if (cursorIndex == 2) { // 使用魔法
				byte magic = GameEngine.party[engine.selected].skills[(GameEngine.cursors[0][0] << 1) + 3]; // 魔法
				byte level = GameEngine.party[engine.selected].skills[(GameEngine.cursors[0][0] << 1) + 4]; // 等级
				byte mp = (byte) (engine.skillTable[magic][3] + level * engine.skillTable[magic][4]); // 扣除魔法值
				// Skill 23 is only cast on a target whose vitals[0] is 0 or less; otherwise the
				// key does nothing, with no message.
				if (magic == 23) {
					if (GameEngine.party[engine.target].vitals[0] > 0) {
						return;
					}
				}
				// Magic points are checked first, and any required item is removed before they are
				// deducted. If the item is missing, the method returns with no magic points spent.
				if (GameEngine.party[engine.selected].vitals[1] - mp < 0) {
					engine.showMessage("魔法值不足，无法施放该技能！", 0);
				} else {
					if (engine.skillTable[magic][0] != -1) {
						if (engine.findItem(0, engine.skillTable[magic][0]) != -1) {
							engine.removeItem(0, engine.skillTable[magic][0], 1);
						} else {
							engine.showMessage("道具不足，无法施放该技能！", 0);
							return;
						}
					}
					GameEngine.party[engine.selected].vitals[1] -= mp;
					// Skill 22 goes to every present member with vitals[0] of at least 1, but
					// every effect is played at the position of the current target.
					if (magic == 22) {
						for (byte member = 0; member < 4; member++) {
							if ((engine.gameVars[8] & 1 << member) != 0
									&& GameEngine.party[member].vitals[0] >= 1) {
								engine.applySkill(engine.selected, member, magic, level);
								engine.playSkillEffect(engine.selected, member, engine.targetPositions[engine.target],
										magic, level);
							}
						}
					} else {
						engine.applySkill(engine.selected, engine.target, magic, level);
						engine.playSkillEffect(engine.selected, engine.target,
								engine.targetPositions[engine.target], magic, level);
					}
				}
			} else if (cursorIndex == 1 && engine.targetReady) { // 使用道具
				// Item index is the cursor plus 28. Index 35 (cursor 7) only works on a target
				// with vitals[0] below 1; every other item only works on one above 0.
				if ((GameEngine.cursors[0][0] + 28 != 35 && GameEngine.party[engine.target].vitals[0] > 0)
						|| (GameEngine.cursors[0][0] + 28 == 35 && GameEngine.party[engine.target].vitals[0] < 1)) {
					// The item removed is always the first entry of itemLists[0], not the one
					// under the cursor.
					engine.removeItem(0, GameEngine.itemLists[0][0], 1);
					engine.itemUsed = true;
					engine.useItem(engine.selected, engine.target,
							GameEngine.cursors[0][0] + 28, 1);
				}
			}
		} else if (key == (-7)) {
			// Backing out returns to the skill screen after casting, otherwise to the item list.
			if (cursorIndex == 2) {
				cursorBound = 4;
			} else {
				cursorBound = 2;
			}
			engine.resetKeys();
		}
		return;
	}

}
