import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {

	public Graphics graphics;

	private short cursorX, cursorY;

	private short boundBottom;

	private short mapCols, mapRows;
	private short scrollLimit, scrollTileY;
	private int detailX, detailY, cameraX, cameraY;
	private byte cursorLeft, frameCounter, shakeStep, fadeAlpha = 100;
	private byte cursorRight, cursor, cursorHome, dragOffset;
	public byte areaIndex = 0, hoverIndex = -1;

	public byte mode;
	private Actor[][] actorGroups = new Actor[3][];

	public GameEngine engine;
	public byte cursorIndex = 0;

	public byte cursorLimit = 6;

	private byte animIndex = -1, animStep = 0;

	public byte[] cellCodes;

	private byte lastIndex = -2;
	private byte exitFlag = 0;
	private byte forcedMove = 0;
	private byte menuCount = 0;
	private byte[][] directionOffsets = {{0, 0}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};
	private byte choiceIndex = 0;

	public boolean finished = false;

	/* Data cache */
	public Vector cache = new Vector();
	public short[] slotCounts;
	public String[] characterNames;
	public String[] charNames;

	public short[][] collisionMap = (short[][]) null;
	public Image[] images = null;

	/* Map mid resource */
	public short[] alertText = null,
			bgTiles = null;
	public short[][] animData = (short[][]) null;

	public byte drawState = 0;

	public int cameraTileX = 0,
			cameraTileY = 0;

	/**
	 * NPC animation sets.
	 */
	public static AnimationSet[][] animations = new AnimationSet[3][];

	private byte[] drawOrder;

	/**
	 * NPC / character state.
	 */
	public byte npcId;
	public byte animFrame2 = 0;
	public boolean enabled = true;

	public byte[] saveData;

	public final void showEquipInfo(int itemIndex, int slotA, int slotB, boolean equipMode) {
		// With nothing to show, the popup is cleared and no text is built.
		if ((equipMode && engine.itemLists[2].size() < 1)
				|| (!equipMode && itemIndex == -1)) {
			engine.popupText = null;
			return;
		}
		StringBuffer buffer = new StringBuffer();

		buffer.append(new StringBuffer().append(engine.equipTable[itemIndex][1] + 1).append("\u7ea7").append("\u88c5\u5907").append("#n").append("\u5c5e\u6027:").append("#8").append(engine.labelTables[3][engine.equipTable[itemIndex][3]]).append("+").append(engine.equipTable[itemIndex][4]).toString());

		if (slotA > -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b541:");
			buffer.append(new StringBuffer().append("#8").append(engine.labelTables[3][engine.gemTable[slotA][3]]).append("+").append(engine.gemTable[slotA][4]).toString());
			if (engine.gemTable[slotA][5] > 0) {
				buffer.append(new StringBuffer().append(",").append(engine.labelTables[3][engine.gemTable[slotA][5]]).append("+").append(engine.gemTable[slotA][6]).toString());
			}
		} else if (slotA == -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b541:#8\u53ef\u9576\u5d4c");
		}
		if (slotB > -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b542\uff1a");
			buffer.append(new StringBuffer().append("#8").append(engine.labelTables[3][engine.gemTable[slotB][3]]).append("+").append(engine.gemTable[slotB][4]).toString());
			if (engine.gemTable[slotB][5] > 0) {
				buffer.append(new StringBuffer().append(",").append(engine.labelTables[3][engine.gemTable[slotB][5]]).append("+").append(engine.gemTable[slotB][6]).toString());
			}
		} else if (slotB == -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b542\uff1a#8\u53ef\u9576\u5d4c");
		}
		engine.showPopup(buffer.toString(), 25, 8, 58);
	}

	private void handleKey(int key) {
		if (engine.confirmState == 0 && engine.isNavigationKey(key)) {
			// The selection cycles between 1 and the last label, so entry 0 is never selected.
			engine.selection = engine.cycleSelection(engine.selection, 1, GameEngine.menuLabels.length - 1, key);
		} else if (engine.isConfirmKey(key)) {

			engine.resetMenu();

			if (engine.selection == 4) {
				GameEngine.controller.setSoundMode(0);
				// The system menu is reopened and the cursor is kept on the sound entry.
				openSystemMenu(1);
				engine.selection = 4;
			} else if (engine.selection == 5) {// needs a second confirmation
				if (engine.confirmState == 1) {
					engine.confirmState = 0;
					if (GameEngine.controller.musicOn) {
						GameEngine.controller.playMusic(9, false);
					}
					engine.dialogStep = 0;
					clearLayer(0);
					clearLayer(1);
					clearLayer(2);
					GameEngine.controller.returnToTitle();
				} else {
					engine.confirmState = 1;
				}
			} else if (engine.selection == 3) {
				GameEngine.controller.showHelp(true);
			} else if (engine.selection == 1) {//short msg
				SmsOrder.getInstance(engine).openPage(0, true);
			} else if (engine.selection == 2) {//shop
				openShopCategory(0);
			}
		} else if (key == -7) {
			// The back key leaves the menu when no confirmation is pending, and otherwise cancels
			// the pending one.
			if (engine.confirmState == 0) {
				engine.resetMenu();
				engine.setState(4352);
				engine.resume(true);
			} else {
				engine.confirmState = 0;
				handleShopKey(24);
			}
		}
	}

	public final void openGameMenu(int menu) {
		engine.resetMenu();
		engine.setMenu("\u6e38\u620f\u83dc\u5355" + "#n" + "\u4fdd\u5b58\u8fdb\u5ea6" + "#n" + "\u80cc  \u5305" + "#n" + "\u88c5  \u5907" + "#n" + "\u6280  \u80fd" + "#n" + "\u72b6  \u6001" + "#n" + "\u8fd4\u56de\u6e38\u620f", 320, 0);
		engine.menuId = 24;
		cursorLimit = 6;
		engine.selection = (byte) menu;
	}

	public final void openSystemMenu(int menu) {
		engine.resetMenu();
		engine.setMenu("\u7cfb\u7edf\u83dc\u5355" + "#n" + "\u77ed\u4fe1\u5546\u57ce" + "#n" + "\u968f\u8eab\u5546\u5e97" + "#n" + "\u6e38\u620f\u5e2e\u52a9" + "#n" + "\u58f0\u97f3    " + "#n" + "\u8fd4\u56de\u4e3b\u83dc\u5355", 320, 0);
		engine.menuId = 24;
		cursorLimit = 7;
		engine.selection = (byte) menu;

		// Music stops while the system menu is open.
		if (GameEngine.controller.musicOn) {
			GameEngine.controller.stopMusic();
		}
	}

	private void showCharacterIntro() {
		engine.selection = lowestSetBit();
		showItemDesc(engine.selection);
		engine.setMenu("\u51fa\u8eab\u4e8e\u5854\u6cd5\u5c3c\u4e9a\u5546\u4eba\u5bb6\u5ead\u7684\u5c11\u5e74\uff0c\u5fc3\u5730\u5584\u826f\uff0c\u6027\u683c\u6e29\u548c\u3002" + "#n" + "\u6765\u81ea\u4e8e\u5854\u6cd5\u5c3c\u4e9a\u7684\u8d2b\u6c11\u7a9f\uff0c\u6027\u683c\u6709\u4e9b\u83bd\u649e\uff0c\u4f46\u5f88\u4e3a\u4ed6\u4eba\u7740\u60f3\u3002" + "#n" + "\u795e\u79d8\u7684\u7ea2\u53d1\u5c11\u5973\uff0c\u8eab\u4e0a\u4f3c\u4e4e\u9690\u85cf\u7740\u4ec0\u4e48\u79d8\u5bc6\u3002" + "#n" + "\u6d77\u5170\u738b\u56fd\u7684\u516c\u4e3b\uff0c\u6e29\u67d4\u5982\u6c34\u7684\u5916\u8868\u4e0b\u5374\u6709\u9897\u575a\u5f3a\u7684\u5fc3\u3002",
				2304, 3);
	}

	private void openItemList(int category) {
		engine.setMenu("\u9053\u5177" + "#n" + "\u5b9d\u77f3" + "#n" + "\u88c5\u5907" + "#n" + "\u9970\u54c1", 320, 0);
		engine.selection = (byte) category;
		engine.subSelection = -1;
		GameEngine.cursors[1][0] = -1;
		engine.screenId = 6;
		engine.detailIndex = -1;

		// A stored page past the current page count is scrolled back before the popup is shown.
		if (GameEngine.pageStates[engine.selection][0] >= engine.pageSize(engine.selection)) {
			engine.scrollPage(GameEngine.pageStates[engine.selection], engine.pageSize(engine.selection), engine.screenId);
		}
		showItemPopup(GameEngine.pageStates[engine.selection][0], engine.selection, true);
	}

	private void loadChapter() {
		fillStats(null, 0);
		engine.selection = lowestSetBit();
		clearFace();
		byte[] row = GameEngine.cursors[0];
		// row aliases cursors[0], so both cells are reset.
		GameEngine.cursors[0][0] = 0;
		row[1] = 0;
		GameEngine.cursors[1][0] = -1;
		engine.skillSelection = -1;
		engine.screenId = 7;
		engine.detailIndex = -1;
		showStats(engine.selection);
		engine.loadBackground("data/other/a3.t");
		// Equipment slot n holds the item, and its two gem sockets are at 2n+6 and 2n+7. For slot
		// 2 these are 10 and 11.
		showEquipInfo(GameEngine.heroes[engine.selection].equipment[GameEngine.cursors[0][0]], GameEngine.heroes[engine.selection].equipment[(GameEngine.cursors[0][0] << 1) + 6], GameEngine.heroes[engine.selection].equipment[(GameEngine.cursors[0][0] << 1) + 7], false);
		clearCache();
	}

	private void reloadChapter() {
		engine.skillSelection = -1;
		fillStats(null, 0);
		showStats(engine.selection);
		showSlotDetail(engine.selection, GameEngine.cursors[0][0]);
		engine.refreshEquipment(engine.selection);
		GameEngine.cursors[1][0] = -1;

		engine.loadBackground("data/other/a3.t");
	}

	private void loadEvent() {
		engine.selection = lowestSetBit();
		engine.subSelection = -1;
		byte[] row = GameEngine.cursors[0];
		GameEngine.cursors[0][0] = 0;
		row[1] = 0;
		engine.screenId = 9;
		engine.loadBackground("data/other/a4.t");
		engine.showText(GameEngine.profiles[GameEngine.heroes[engine.selection].attributes[3]].toString(), 25, 1, 18);
	}

	/* Cache Copy / Load */

	public final byte[] getCachedBytes(int index) {
		// Throws if index is out of range, or ClassCastException if the element is not a byte
		// array.
		return (byte[]) cache.elementAt(index);
	}

	public final void clearCache() {
		// Recreates the vector if it was set to null, so callers can always clear it.
		if (null == cache) {
			cache = new Vector();
		}
		cache.removeAllElements();
	}

	private void showItemDesc(int index) {
		engine.setMenu(GameEngine.heroes[index].stats[4] + "#n" + GameEngine.heroes[index].stats[5] + "#n" + GameEngine.heroes[index].stats[6] + "#n" + GameEngine.heroes[index].stats[7] + "#n" + GameEngine.heroes[index].stats[8] + "#n" + GameEngine.heroes[index].stats[9], 320, 1);
	}

	/**
	 * Displays a character's base stats.
	 *
	 * @param index The character index.
	 */
	public final void showStats(int index) {
		StringBuffer informationPanel = new StringBuffer();
		for (byte statIndex = 0; statIndex < 8; statIndex++) {
			// Shows each base stat (stats[2..9]) plus the preview delta. fillStats must have run
			// first so that slotCounts is not null.
			informationPanel.append(new StringBuffer().append(GameEngine.heroes[index].stats[statIndex + 2] + slotCounts[statIndex]).append("#n").toString());
		}
		engine.setMenu(informationPanel.toString(), 320, 1);
	}

	public final void fillStats(byte[] data, int slot) {
		// The first call only allocates. Later calls zero the deltas and, for slots below 4,
		// preview the bonus of equipping data or, when data[0] is -1, of unequipping.
		if (null == slotCounts) {
			slotCounts = new short[8];
		} else {
			for (byte index = 0; index < slotCounts.length; index++) {
				slotCounts[index] = 0;
			}
			if (null != data && slot < 4) {
				if (data[0] == -1) {//UNEQUIP
					engine.applyEquipBonus(slotCounts, 2, engine.selection, slot, -1, 0, 0, 1, true);
				} else {//EQUIP
					engine.applyEquipBonus(slotCounts, 2, engine.selection, slot, data[0], data[1], data[2], 1, true);
				}
			}
		}
	}

	/* Save Game */


	private void finishSave() {
		engine.saveProgress();
		mode = 0;
		engine.showMessage("\u4fdd\u5b58\u8fdb\u5ea6\u5b8c\u6210", 0);
		GameEngine.menuData = null;
		GameEngine.menuLabels = null;
		GameEngine.controller.playMusic(GameEngine.controller.currentMusic, false);
	}

	public final void loadNames() {
		charNames = engine.splitStrings(skipSection(engine.readTextBlock(0), areaIndex));
		characterNames = engine.splitStrings(skipSection(engine.readTextBlock(1), areaIndex));
	}

	/* ---------------------------------------------------------------- */
	/*  Map loading, drawing, and object-layer management               */
	/* ---------------------------------------------------------------- */

	/**
	 * Loads and initializes the map system from resource data.
	 */
	private void loadMap() {
		loadMapArea();
		loadMapData(areaIndex);
	}

	/**
	 * Loads map area data and initializes tile graphics.
	 */
	private void loadMapArea() {
		engine.readOffset = 0;
		byte[] areaData = engine.loadData("data/map/area.dat", -1);
		byte[] areaOffsets = engine.readBytes(areaData);
		byte[][] areaMapInfo = engine.readByteTable(areaData);

		// The tile data is kept when the area at cursorHome maps to the same map file as the new
		// area.
		if (null != images && areaOffsets[cursorHome] == areaOffsets[areaIndex]) {
			return;
		}

		engine.readOffset = 0;
		collisionMap = engine.readShortTable(
				engine.loadData(new StringBuffer().append("data/map/").append(areaOffsets[areaIndex]).append(".data").toString(), -1), 1);
		images = null;
		images = new Image[areaMapInfo[areaOffsets[areaIndex]].length];
		for (byte tileIndex = 0; tileIndex < areaMapInfo[areaOffsets[areaIndex]].length; tileIndex++) {
			images[tileIndex] = engine.loadImage(
					new StringBuffer().append("data/map/").append(areaMapInfo[areaOffsets[areaIndex]][tileIndex]).toString());
		}
	}

	/**
	 * Loads map MID resource data.
	 *
	 * @param mapId the map identifier.
	 */
	private void loadMapData(int mapId) {
		DataInputStream dataStream = null;
		int blockCount = 0,
				currentPosition = 0;
		byte[] oneByte = new byte[2],
				fourBytes = new byte[4];

		int midCount = 0;
		// These are cleared before reading and any exception is swallowed, so a failed load leaves
		// them null or partly filled. drawTiles returns early on a null set.
		alertText = null;
		bgTiles = null;
		animData = (short[][]) null;
		int pageCount = 0;
		try {
			dataStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/data/map/").append(mapId).append(".mid").toString()));
			// Layout after the 6 skipped bytes: one byte giving the field width, a discarded
			// field, then columns and rows. Three sections follow, each a type byte, a 4-byte
			// count, and count entries of (x, y, 2-byte value).
			dataStream.skip(6L);
			byte inWord;
			byte[] lengthBytes = new byte[inWord =
					dataStream.readByte()];
			dataStream.read(lengthBytes);
			dataStream.read(lengthBytes);
			mapCols = (byte) readLittleEndian(lengthBytes);
			dataStream.read(lengthBytes);
			mapRows = (byte) readLittleEndian(lengthBytes);
			animData = new short[mapCols][mapRows];
			for (byte section = 0; section < 3; section++) {
				byte layerType = dataStream.readByte();
				dataStream.read(fourBytes);
				int count = (int) readLittleEndian(fourBytes);
				switch (layerType) {
				case 1:
					alertText = new short[count * 3];
					break;
				case 3:
					bgTiles = new short[count * 3];
					break;
				default:
					break;
				}
				int total = count * 3;
				short pos = 0;
				while (pos < total) {
					dataStream.read(lengthBytes);
					short x = (short) readLittleEndian(lengthBytes);
					dataStream.read(lengthBytes);
					// Rows are stored bottom-up, so y is flipped: with mapRows 20, a stored row of
					// 0 becomes 19.
					short y = (short) (mapRows - 1 - readLittleEndian(lengthBytes));
					dataStream.read(oneByte);
					short value = (short) readLittleEndian(oneByte);
					switch (layerType) {
					case 1: {
						alertText[pos++] = x;
						alertText[pos++] = y;
						alertText[pos++] = value;
						continue;
					}
					case 2: {
						// Type 2 entries go into the animData grid instead of a list, but pos
						// still advances by 3 so the loop consumes exactly count entries.
						pos += 3;
						animData[x][y] = (short) (value >> 3);
						continue;
					}
					case 3: {
						bgTiles[pos++] = x;
						bgTiles[pos++] = y;
						bgTiles[pos++] = value;
						continue;
					}
					default: {
						continue;
					}
					}
				}
			}
			dataStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes a little-endian value of 1, 2, 4 or 8 bytes.
	 */
	public static final long readLittleEndian(byte[] b) {
		int result = 0;
		int length = b.length;
		for (int index = 0; index < length; index++) {
			switch (length) {
			case 4:
				result += (b[index] & 0xff) << (index * 8);
				break;
			case 2:
				result += (short) ((b[index] & 0xff) << (index * 8));
				break;
			case 1:
				result += (byte) ((b[index] & 0xff) << (index * 8));
				break;
			case 8:
				result = (int) ((long) result + ((b[index] & 0xff) << (index * 8)));
				break;
			}
		}
		return result;
	}

	/**
	 * Draws the map into the back buffer; after the first full draw, only the
	 * strips exposed by scrolling are redrawn.
	 *
	 * @param graphics Graphics context.
	 */
	public final void drawMap(Graphics graphics) {
		short prevScrollLimit = scrollLimit,
				prevScrollTileY = scrollTileY;

		if (cameraX >= 0) {
			scrollLimit = 0;
			cameraTileX = cameraX;
		} else {
			// A negative camera means the map is scrolled: the whole tiles become scrollLimit and
			// the remainder becomes the sub-tile offset. For cameraX = -37 that gives 2 and -5.
			scrollLimit = (short) (-cameraX / 16);
			cameraTileX = cameraX % 16;
		}
		if (cameraY >= 0) {
			scrollTileY = 0;
			cameraTileY = cameraY;
		} else {
			scrollTileY = (short) (-cameraY / 16);
			cameraTileY = cameraY % 16;
		}
		int pixelX = scrollLimit * 16,
				pixelY = scrollTileY * 16,
				viewRight = 0 + 336,
				viewBottom = 0 + 256;
		// Setting drawState to 0 forces one full redraw of the 336x256 back buffer. Later frames
		// only redraw when the tile origin changes.
		if (drawState == 0) {
			drawState = 1;
			drawTiles(alertText, images, pixelX, pixelY, collisionMap, graphics, 0, 0, viewRight, viewBottom, true);
		} else if (scrollLimit != prevScrollLimit || scrollTileY != prevScrollTileY) {
			// The old content is shifted by whole tiles and only the strip that is exposed gets
			// redrawn. Moving scrollLimit from 2 to 3 shifts the image left by 16 and repaints x
			// 320..336.
			graphics.setClip(0, 0, viewRight, viewBottom);
			graphics.copyArea(0, 0, viewRight, viewBottom, -(scrollLimit -
					prevScrollLimit) * 16, -(scrollTileY -
					prevScrollTileY) * 16,
					0x14);
			if (scrollLimit < prevScrollLimit) {
				drawTiles(alertText, images, pixelX, pixelY, collisionMap, graphics, 0, 0, -(scrollLimit -
						prevScrollLimit) * 16, viewBottom, true);

			} else if (scrollLimit > prevScrollLimit) {
				drawTiles(alertText, images, pixelX, pixelY, collisionMap, graphics, 0 + viewRight - (scrollLimit -
						prevScrollLimit) * 16, 0, viewRight, viewBottom, true);
			}
			if (scrollTileY < prevScrollTileY) {
				drawTiles(alertText, images, pixelX, pixelY, collisionMap, graphics, 0, 0, viewRight, -(scrollTileY -
						prevScrollTileY) * 16, true);
			} else if (scrollTileY > prevScrollTileY) {
				drawTiles(alertText, images, pixelX, pixelY, collisionMap, graphics, 0, 0 + viewBottom - (scrollTileY -
						prevScrollTileY) * 16, viewRight, viewBottom, true);
			}
		}
		// The sub-tile remainder, which is 0 or negative, is applied when the back buffer is
		// blitted. 0x14 is TOP|LEFT.
		engine.drawImage(GameScreen.backBuffer, cameraTileX, cameraTileY, 0x14, 0);
	}

	/**
	 * Draws the tile entries (x, y, packed tile) that fall inside the clip
	 * rectangle, optionally clearing that rectangle first.
	 *
	 * @param set           Tile entries, three shorts each.
	 * @param tileSheet     Tile images.
	 * @param originX       Pixel offset X.
	 * @param originY       Pixel offset Y.
	 * @param collisionData Tile definitions (image, source x, y, width, height).
	 * @param graphics      Graphics context.
	 * @param clipX         Clip left.
	 * @param clipY         Clip top.
	 * @param clipRight     Clip right.
	 * @param clipBottom    Clip bottom.
	 * @param clear         Whether to clear the clip rectangle first.
	 */
	public final void drawTiles(short[] set, Image[] tileSheet, int originX, int originY, short[][] collisionData, Graphics graphics, int clipX, int clipY, int clipRight, int clipBottom, boolean clear) {
		if (null == set) {
			return;
		}
		// Tiles are drawn with anchor 36 (BOTTOM|LEFT), so y is a bottom edge. Moving the origin
		// up one tile puts row n's bottom edge at (n+1)*16.
		originY -= 16;
		if (clear) {
			graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
			graphics.setColor(0);
			graphics.fillRect(clipX, clipY, clipRight - clipX, clipBottom - clipY);
		}
		int tileIndex = 0,
				flip = 0,
				rotation = 0,
				slotIndex = 0;
		for (int idx = 0; idx < set.length; idx += 3) {
			// Negative entries are skipped. For the others, bits 3 and up select the tile
			// definition and the low 3 bits are the drawRegion transform.
			if (set[idx + 2] >= 0) {
				tileIndex = set[idx + 2] >> 3;
				flip = set[idx + 2] & 3;
				// rotation holds the tile's screen x and slotIndex its bottom-edge screen y.
				rotation = set[idx] * 16 - originX;
				slotIndex = set[idx + 1] * 16 - originY;
				short width, height;
				// Odd values in the low two bits swap width and height for the cull test.
				if (flip % 2 == 1) {
					width = collisionData[tileIndex][4];
					height = collisionData[tileIndex][3];
				} else {
					width = collisionData[tileIndex][3];
					height = collisionData[tileIndex][4];
				}
				if (rotation + width >= clipX &&
						rotation <= clipRight &&
						slotIndex >= clipY &&
						slotIndex - height <= clipBottom) {
					engine.drawRegion(tileSheet[collisionData[tileIndex][0]],
							collisionData[tileIndex][1],
							collisionData[tileIndex][2],
							collisionData[tileIndex][3],
							collisionData[tileIndex][4],
							rotation,
							slotIndex, 36, set[idx + 2] & 7,
							graphics);
				}
			}
		}
	}

	public final void loadNpc(String string, int count, int index) {
		String path = new StringBuffer().append("data/npc").append(index).append("/").append(string).toString();
		byte[] data = engine.loadData(new StringBuffer().append(path).append(".data").toString(), -1);
		// The readers advance engine.readOffset, so it must be reset before parsing each newly
		// loaded buffer.
		engine.readOffset = 0;
		animations[index][count] = AnimationSet.create(engine.loadImage(path), engine.readByteTable(data), engine.readRow(data), engine.readRow(data));
	}

	public final void switchNpcSet(int set) {
		// Reloading is skipped when the set is unchanged. Otherwise animations[1][0] is reused and
		// refilled in place.
		if (set == npcId) {
			return;
		}
		npcId = (byte) set;
		String path = new StringBuffer().append("data/npc1/").append(set).toString();
		System.out.println(new StringBuffer().append("s:").append(path).toString());
		byte[] data = engine.loadData(new StringBuffer().append(path).append(".data").toString(), -1);
		engine.readOffset = 0;
		animations[1][0].reload(engine.loadImage(path), engine.readByteTable(data), engine.readRow(data), engine.readRow(data));
	}

	public final void updateNpcCache() {
		byte[][] needed = new byte[3][];
		needed[0] = new byte[50];
		needed[1] = new byte[60];
		needed[2] = new byte[40];

		for (byte group = (byte) (actorGroups.length - 1); group > -1; group--) {
			for (byte slot = (byte) (actorGroups[group].length - 1); slot > -1; slot--) {
				// state[3] runs 1..3 and selects the set; state[2] is offset by 1, so -1 maps to
				// index 0. Sizes 50, 60 and 40 bound these indices.
				needed[actorGroups[group][slot].state[3] - 1][actorGroups[group][slot].state[2] + 1] = 1;
				if (group == 0) {
					// drawOrder[0] is the player marker (-1), followed by the group 0 slots in
					// order. drawOrder needs at least actorGroups[0].length + 1 entries.
					drawOrder[slot + 1] = slot;
				}
			}
		}
		drawOrder[0] = -1;
		releaseUnused(50, 0, needed[0]);
		releaseUnused(60, 1, needed[1]);
		releaseUnused(40, 2, needed[2]);
	}

	private void releaseUnused(int count, int set, byte[] needed) {
		// Index 0 is never loaded or released here.
		for (int animIndex = count - 1; animIndex > 0; animIndex--) {
			if (needed[animIndex] != 0) {
				if (null == animations[set][animIndex]) {
					loadNpc("" + animIndex, animIndex, set);
				}
			} else {
				animations[set][animIndex] = null;
			}
		}
	}

	private boolean isOnScreen(int x, int y) {
		// The margins beyond the 336x256 view are 64 pixels left and top and 32 right and bottom,
		// so sprites partly off screen are still drawn.
		if (cameraX + x * 16 < -64 ||
				cameraX + x * 16 > 336 + 32 ||
				cameraY + y * 16 < -64 ||
				cameraY + y * 16 > 256 + 32) {
			return false;
		}
		return true;
	}

	private void updateNpcs(Actor[] actors) {
		if (null == actors) {
			return;
		}
		for (byte index = 0; index < actors.length; index++) {
			if (actors[index].state[4] != 1 && actors[index].state[4] != 2) {
				advanceAnimation(actors, index);
			} else {
				if (isOnScreen(actors[index].state[0], actors[index].state[1])) {
					drawSprite(actors, index);
				}
				advanceAnimation(actors, index);
			}
		}
	}

	private void drawNpcs(Actor[] actors) {
		if (null == actors) {
			return;
		}
		for (byte order = 0; order < drawOrder.length; order++) {
			byte slot = drawOrder[order];
			// A -1 entry draws the player at its detail position plus (8, 15) when enabled.
			if (slot == -1) {
				if (enabled) {
					drawAnimation(cameraX + detailX + 8, cameraY + detailY + 15, animFrame2, true);
				}
			} else {
				// Only actors whose state[4] is 1 or 2 are drawn. All actors still advance their
				// animation.
				if (actors[slot].state[4] != 1 && actors[slot].state[4] != 2) {
					advanceAnimation(actors, slot);
				} else {
					if (isOnScreen(actors[slot].state[0], actors[slot].state[1])) {
						// Actors named 路人 get no marker icon.
						if (!charNames[slot].equals("路人")) {
							engine.drawImage(engine.icons[1], cameraX + actors[slot].state[0] * 16 + actors[slot].offsetX + 8, cameraY + actors[slot].state[1] * 16 + actors[slot].offsetY + 16, 33, 0);
						}
						drawSprite(actors, slot);
					}
					advanceAnimation(actors, slot);
				}
			}
		}
	}
}
