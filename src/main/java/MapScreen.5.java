import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {
    public Graphics graphics;
    private short mapCols;
    private short mapRows;
    private short detailX;
    private short detailY;
    private short detailSize;
    private int cameraX;
    private int cameraY;
    private int scrollOffset;
    private byte frameCounter;
    private byte cursorRight;
    private byte cursor;
    private byte cursorHome;
    private byte dragStep;
    public byte selectedSlot = -1;
    private int argCount;
    public StringBuffer[] messages;
    public GameEngine engine;
    public byte cursorIndex = 0;
    public byte cursorLimit = 6;
    private byte lastIndex = -1;
    private byte exitFlag = 0;
    public byte[] alertText;
    private byte animFrame2 = -2;
    private byte animTick = 0;
    private byte[][] directionOffsets = {{0, 0}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    public Vector cache = new Vector<>();
    public short[] slotCounts;
    public short[] baseCounts = null;
    public byte pageIndex = 0;
    public byte rowIndex = 0;
    private StringBuffer[][] itemNames;
    public byte[] bagLimits;

    /**
     * Key code 55 tears down this screen's state. Processing still continues below with the same
     * key.
     */
    private void handleGameKey(int key) {
        if (key == 55)
        {
        	engine.clearKeys();
        	
            slotCounts = null;
            engine.setScreenFlags(4369);
            clearFace();
            engine.setMenuVisible(false);
            clearCache();
            GameEngine.instance = null;
        }
        if (engine.subIndex == -1 && engine.menuMode == -1 && engine.isPrevKey(key)) {
            do {
                engine.slotIndex = engine.stepIndex(engine.slotIndex, 0, 3, key);
            }
            while ((engine.slotFlags[8] & (1 << engine.slotIndex)) == 0);
            showSlotDetail(engine.slotIndex, GameEngine.cursorState[0][0]);
            showStats(engine.slotIndex);
            clearFace();
        }
        else if (engine.popupOpen == 0 && engine.isNextKey(key)) {
            if (engine.menuMode == -1) {
                if (engine.subIndex == -1) {
                    engine.stepIndex(GameEngine.cursorState[0], 0, 6, 6, key);
                    showSlotDetail(engine.slotIndex, GameEngine.cursorState[0][0]);
                }
                else {
                    // The cursor is bounded by the socket menu size, which includes the "返回"
                    // entry.
                    engine.subIndex = engine.stepIndex(engine.subIndex, 0, GameEngine.menuLabels.length - 1, key);
                    if (GameEngine.cursorState[1][0] > -1) {
                        applyCraftAction(engine.itemSlot(1, this.getCachedBytes(GameEngine.cursorState[1][0])[0])[0]);
                    }
                    else if (GameEngine.cursorState[1][0] == -2) {
                        applyCraftAction(-1);
                    }
                }
            }
            else if (engine.menuMode == -2) {
                engine.stepIndex(GameEngine.cursorState[1], 0, cache.size(), 5, key);
                // Slots 4 and up have no sockets or stats preview, so only the item name is shown.
                if (GameEngine.cursorState[0][0] >= 4) {
                    if (this.getCachedBytes(GameEngine.cursorState[1][0])[0] != -1) {
                        engine.showText(GameEngine.nameList[engine.itemSlot(3, this.getCachedBytes(GameEngine.cursorState[1][0])[0])[0]].toString(), 25, 2, 18);
                    }
                    else {
                        engine.dialogText = null;
                    }
                }
                else {
                    // Index 0 is the unequip choice, so its preview uses the {-1} entry itself
                    // rather than a bag item.
                    if (GameEngine.cursorState[1][0] != 0) {
                        this.showChoiceDetail(GameEngine.cursorState[0][0], this.getCachedBytes(GameEngine.cursorState[1][0])[0]);
                        this.fillStats(engine.itemSlot(2, this.getCachedBytes(GameEngine.cursorState[1][0])[0]), GameEngine.cursorState[0][0]);
                    }
                    else {
                        engine.dialogText = null;
                        this.fillStats(this.getCachedBytes(0), GameEngine.cursorState[0][0]);
                    }
                    this.showStats(engine.slotIndex);
                }
            }
            else if (engine.menuMode > -1) {
                engine.stepIndex(GameEngine.cursorState[1], 0, cache.size(), engine.repeatRate, key);
                if (cache.size() > 0) {
                    this.showItemPopup(this.getCachedBytes(GameEngine.cursorState[1][0])[0], 1, false);
                }
            }
        }
        else if (engine.isSelectKey(key)) {
            this.handleInlayKey(key);
            engine.clearKeys();
        }
        else if (key == -7) {
            // Back leaves the innermost open level: the popup, then the socket menu, then the gem
            // list, and from the top level the game menu.
            if (engine.subIndex != -1) {
                if (GameEngine.cursorState[1][0] > -1) {
                    if (engine.popupOpen == 0) {
                        engine.menuMode = 1;
                        engine.subIndex = -1;
                        this.showItemPopup(this.getCachedBytes(GameEngine.cursorState[1][0])[0], 1, true);
                    }
                    else {
                        engine.popupOpen = 0;
                    }
                }
                else if (GameEngine.cursorState[1][0] == -2) {
                    // Leaving removal mode reloads the a3 name table, which the socket popup may
                    // have replaced.
                    GameEngine.cursorState[1][0] = -1;
                    engine.subIndex = -1;
                    engine.loadTable("data/other/a3.t");
                }
                else {
                    engine.subIndex = -1;
                }
            }
            else if (engine.menuMode == -1) {
                slotCounts = null;
                engine.setScreenFlags(4369);
                GameEngine.instance = null;
                clearFace();
                clearCache();
                this.openGameMenu(3);
                this.openPage(24);
            }
            else {
                reloadChapter();
            }
            engine.clearKeys();
        }
    }
    /**
     * Previews a socket change in slotCounts without changing equip. subIndex 0 puts itemIndex in
     * socket 1 and keeps socket 2. subIndex 1 does the reverse. itemIndex -1 previews an empty
     * socket, and the "返回" entry previews nothing.
     */
    private void applyCraftAction(int itemIndex) {
        this.fillStats(null, GameEngine.cursorState[0][0]);
        if (!GameEngine.menuLabels[engine.subIndex].toString().equals("返回")) {
            if (engine.subIndex == 0) {
                engine.applyBonus(slotCounts, 2, engine.slotIndex, GameEngine.cursorState[0][0], GameEngine.heroes[engine.slotIndex].equip[GameEngine.cursorState[0][0]], itemIndex, GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 7], 1, true);
            }
            else if (engine.subIndex == 1) {
                engine.applyBonus(slotCounts, 2, engine.slotIndex, GameEngine.cursorState[0][0], GameEngine.heroes[engine.slotIndex].equip[GameEngine.cursorState[0][0]], GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6], itemIndex, 1, true);
            }
        }
        this.showStats(engine.slotIndex);
    }
    private void handleInlayKey(int key) {
        if (engine.menuMode == -1) {
            if (engine.subIndex == -1) {
                // The socket menu opens only for slots 0-3 with an item equipped that canInlay
                // accepts. Every other case goes straight to the replacement list.
                if (GameEngine.cursorState[0][0] < 4 && GameEngine.heroes[engine.slotIndex].equip[GameEngine.cursorState[0][0]] != -1 && engine.canInlay(GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6], GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 7], 2)) {
                    engine.subIndex = 0;
                    final StringBuffer sb = new StringBuffer();
                    // While cursorState[1][0] is -1, the menu lists actions. Otherwise it lists
                    // the sockets, stopping at the first socket that is -2.
                    if (GameEngine.cursorState[1][0] == -1) {
                        sb.append("更换装备#n镶嵌#n取出#n");
                    }
                    else {
                        if (GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6] != -2) {
                            sb.append("镶嵌孔1:" + engine.itemName(GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6]) + "#n");
                            if (GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 7] != -2) {
                                sb.append("镶嵌孔2：" + engine.itemName(GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 7]) + "#n");
                                // When socket 1 is filled and socket 2 is empty, the cursor starts
                                // on socket 2.
                                if (GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6] != -1 && GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 7] == -1) {
                                    engine.subIndex = 1;
                                }
                            }
                        }
                        this.showSlotPopup(engine.slotIndex, GameEngine.cursorState[0][0], false);
                    }
                    sb.append("返回");
                    engine.showMenu(sb.toString(), 320, 3);
                }else {
                    this.openChoiceList(GameEngine.heroes[engine.slotIndex].equip[GameEngine.cursorState[0][0]] != -1);
                }
            }
            else if (GameEngine.cursorState[1][0] == -1) {
                if (engine.subIndex == 0) {
                    this.openChoiceList(true);
                }else if (engine.subIndex == 1) {
                    engine.menuMode = 1;
                    final int n = 1;
                    // The gem list opens at its first entry, with both cursor fields reset.
                    GameEngine.cursorState[n][0] = (GameEngine.cursorState[n][1] = 0);
                    engine.alertText = "镶嵌#8>选择宝石";
                    engine.subIndex = -1;
                    this.buildFilteredList(engine.itemTable[GameEngine.heroes[engine.slotIndex].equip[GameEngine.cursorState[0][0]]][1], 1);
                    if (cache.size() > 0) {
                        this.showItemPopup(this.getCachedBytes(0)[0], 1, true);
                    }
                }
                else if (engine.subIndex == 2) {
                    engine.menuMode = -1;
                    engine.subIndex = -1;
                    GameEngine.cursorState[1][0] = -2;
                    this.handleInlayKey(key);
                    this.fillStats(null, GameEngine.cursorState[0][0]);
                    this.applyCraftAction(-1);
                }
                else if (engine.subIndex == 3) {
                    engine.subIndex = -1;
                }
            }
            else if (GameEngine.cursorState[1][0] > -1) {
                // "返回" leaves the socket menu and returns to the gem list. The first select on a
                // gem opens the inlay popup, and the second confirms.
                if (GameEngine.menuLabels[engine.subIndex].toString().equals("返回")) {
                    engine.menuMode = 1;
                    engine.subIndex = -1;
                    this.showItemPopup(this.getCachedBytes(GameEngine.cursorState[1][0])[0], 1, true);
                }
                else if (engine.popupOpen != 1) {
                    engine.popupOpen = 1;
                    engine.inlayCursor = engine.buildInlayList(engine.itemSlot(1, this.getCachedBytes(GameEngine.cursorState[1][0])[0])[0], 1, false);
                }
                else {
                    engine.popupOpen = 0;
                    if (engine.confirmInlay(0, 0, true)) {
                        byte oldGem;
                        // The old gem is read before the socket is overwritten, so it can be
                        // passed to removeItem.
                        if ((oldGem = GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6 + engine.subIndex]) > -1) {
                            engine.removeItem(1, oldGem, 1);
                        }
                        GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6 + engine.subIndex] = engine.itemSlot(1, this.getCachedBytes(GameEngine.cursorState[1][0])[0])[0];
                        engine.moveItem(1, this.getCachedBytes(GameEngine.cursorState[1][0])[0], 1);
                        engine.subIndex = -1;
                        showSlotDetail(engine.slotIndex, GameEngine.cursorState[0][0]);
                        engine.showMessage("宝石已经镶嵌", 0);
                        GameEngine.cursorState[1][0] = -1;
                        // Adds the stat deltas left in slotCounts by the last preview, starting at
                        // statBlock[2]. The preview must therefore match the gem that was just
                        // set.
                        for (byte stat = 0; stat < slotCounts.length; ++stat) {
                            GameEngine.heroes[engine.slotIndex].statBlock[stat + 2] += slotCounts[stat];
                        }
                        this.fillStats(null, GameEngine.cursorState[0][0]);
                        engine.loadTable("data/other/a3.t");
                    }
                }
            }
            else if (GameEngine.cursorState[1][0] == -2) {
                if (!GameEngine.menuLabels[engine.subIndex].toString().equals("返回")) {
                	byte oldGem;
                    if ((oldGem = GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6 + engine.subIndex]) > -1) {
                    	 engine.removeItem(1, oldGem, 1);
                    	 GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6 + engine.subIndex] = -1;
                    	 engine.showMessage("宝石已经取出", 0);
                    }else {
                    	engine.showMessage("没有宝石无法取出", 0);
                    }
                    for (byte stat = 0; stat < slotCounts.length; ++stat) {
                        GameEngine.heroes[engine.slotIndex].statBlock[stat + 2] += slotCounts[stat];
                    }
                    this.fillStats(null, GameEngine.cursorState[0][0]);
                }
                GameEngine.cursorState[1][0] = -1;
                engine.subIndex = -1;
                engine.loadTable("data/other/a3.t");
                this.showSlotDetail(engine.slotIndex, GameEngine.cursorState[0][0]);
            }
        }
        else if (engine.menuMode == -2) {
            this.swapEquipSlot(GameEngine.heroes[engine.slotIndex], GameEngine.cursorState[0][0], this.getCachedBytes(GameEngine.cursorState[1][0])[0]);
            this.reloadChapter();
        }
        else if (engine.menuMode == 1 && cache.size() > 0) {
            engine.menuMode = -1;
            engine.subIndex = -1;
            this.handleInlayKey(key);
            this.fillStats(null, GameEngine.cursorState[0][0]);
            final byte newGem = engine.itemSlot(1, this.getCachedBytes(GameEngine.cursorState[1][0])[0])[0];
            final byte gem1 = GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 6];
            final byte gem2 = GameEngine.heroes[engine.slotIndex].equip[(GameEngine.cursorState[0][0] << 1) + 7];
            engine.applyBonus(slotCounts, 2, engine.slotIndex, GameEngine.cursorState[0][0], GameEngine.heroes[engine.slotIndex].equip[GameEngine.cursorState[0][0]], (engine.subIndex == 0) ? newGem : gem1, (engine.subIndex == 0) ? gem2 : newGem, 1, true);
            this.showStats(engine.slotIndex);
        }
    }
    private void swapEquipSlot(CharacterData hoc, int slot, int itemIndex) {
        if (hoc.equip[slot] != -1) {
            // An equipped item goes back to the bag, so a full equipment bag (countItems(2) >=
            // bagLimits[0]) blocks the change before anything is touched.
            if (engine.countItems(2) >= bagLimits[0]) {
                engine.showMessage("装备栏已满，不能更换", -1);
                return;
            }
            // slots 0-3 carry two gem sockets at (slot << 1) + 6 and (slot << 1) + 7
            if (slot < 4) {
                engine.storeItem(hoc.equip[slot], hoc.equip[(slot << 1) + 6], hoc.equip[(slot << 1) + 7]);
            }
            else {
                engine.removeItem(3, hoc.equip[slot], 1);
                engine.setEquipped(engine.slotIndex, hoc.equip[slot], false);
            }
        }
        // The slot is cleared even when the unequip choice (itemIndex -1) was taken. Slots 0-3
        // copy the item and both sockets from the bag entry.
        hoc.equip[slot] = -1;
        if (itemIndex > -1) {
            if (slot < 4) {
                hoc.equip[slot] = engine.itemSlot(2, itemIndex)[0];
                hoc.equip[(slot << 1) + 6] = engine.itemSlot(2, itemIndex)[1];
                hoc.equip[(slot << 1) + 7] = engine.itemSlot(2, itemIndex)[2];
                engine.moveItem(2, itemIndex, 1);
            }
            else {
                hoc.equip[slot] = engine.itemSlot(3, itemIndex)[0];
                engine.moveItem(3, itemIndex, 1);
                engine.setEquipped(engine.slotIndex, hoc.equip[slot], true);
            }
        }
        // Stat deltas from the last preview are added from statBlock[2] onward. This also runs
        // when nothing was equipped before.
        for (byte stat = 0; stat < slotCounts.length; ++stat) {
            hoc.statBlock[stat + 2] += slotCounts[stat];
        }
    }
    private void openChoiceList(boolean needStats) {
	    engine.subIndex = -1;
        engine.menuMode = -2;
        GameEngine.cursorState[1][0] = (GameEngine.cursorState[1][1] = 0);
        this.clearCache();
        // Entry 0 is the {-1} "unequip" choice. Code that tests cursorState[1][0] != 0 relies on
        // this position.
        cache.addElement(new byte[] { -1 });
        if (GameEngine.cursorState[0][0] >= 4) {
            // The idx loop is a byte, so the item count must stay below 128 or idx wraps and the
            // loop never ends.
            for (byte idx = 0; idx < engine.countItems(3); ++idx) {
                // Items whose first byte is below 12 are left out only for slot 5, and the rest
                // only for slot 4. Any other slot of 4 or above lists every item.
                if (engine.itemSlot(3, idx)[0] < 12) {
                    if (GameEngine.cursorState[0][0] != 5) {
	                    cache.addElement(new byte[] { idx });
                    }
                }else {
                    if (GameEngine.cursorState[0][0] != 4) {
	                    cache.addElement(new byte[] { idx });
                    }
                }
            }
        }
        else {
            final byte itemKind = getItemKind(GameEngine.cursorState[0][0], engine.slotIndex);
            // The list is filled from the highest bag index down, so the newest entries come
            // first. Only items whose itemTable kind equals itemKind - 1 are kept.
            for (byte idx = (byte)(engine.countItems(2) - 1); idx > -1; --idx) {
                if (engine.itemTable[engine.itemSlot(2, idx)[0]][0] == itemKind - 1) {
                    cache.addElement(new byte[] { idx });
                }
            }
        }
        
        if (needStats && GameEngine.cursorState[0][0] < 4) {
            this.fillStats(this.getCachedBytes(0), GameEngine.cursorState[0][0]);
            this.showStats(engine.slotIndex);
        }
        engine.dialogText = null;
    }
    private void handleUseKey(int key) {
        if (engine.isPrevKey(key)) {
            do {
                engine.slotIndex = engine.stepIndex(engine.slotIndex, 0, 3, key);
            }
            while ((engine.slotFlags[8] & (1 << engine.slotIndex)) == 0x0);
            final int n = 0;
            GameEngine.cursorState[n][0] = (GameEngine.cursorState[n][1] = 0);
            this.clearFace();
        }
        else if (engine.isNextKey(key)) {
            // skillList[0] is the skill count, and skill i's id sits at skillList[(i << 1) + 3].
            // For example, skill 1 is read from index 5.
            engine.stepIndex(GameEngine.cursorState[0], 0, GameEngine.heroes[engine.slotIndex].skillList[0] - 1, engine.repeatRate, key);
            engine.showText(GameEngine.nameList[GameEngine.heroes[engine.slotIndex].skillList[(GameEngine.cursorState[0][0] << 1) + 3]].toString(), 25, 1, 18);
        }
        else if (engine.isSelectKey(key)) {
            // Skill id 23 skips the statBlock[0] > 0 requirement. Both branches clear keys, so a
            // held key does not repeat.
            if (engine.canUseItem(GameEngine.heroes[engine.slotIndex].skillList[(GameEngine.cursorState[0][0] << 1) + 3]) && (GameEngine.heroes[engine.slotIndex].statBlock[0] > 0 || GameEngine.heroes[engine.slotIndex].skillList[(GameEngine.cursorState[0][0] << 1) + 3] == 23)) {
                cursorLimit = 8;
                cursorIndex = 2;
                engine.menuMode = 0;
            }
            else {
                engine.showMessage("现在无法使用", 0);
            }
            engine.clearKeys();
        }
        else if (key == -7) {
            cursorLimit = 6;
            engine.slotIndex = 4;
            this.openPage(24);
            engine.setScreenFlags(16);
            clearFace();
            engine.clearKeys();
        }
    }
    private void handleMainMenuKey(int key) {
        if (engine.isNextKey(key)) {
            // The tab range starts at 1, so tab 0 is never chosen here.
            engine.slotIndex = engine.stepIndex(engine.slotIndex, 1, GameEngine.tabLabels.length - 1, key);
        }
        else if (engine.isSelectKey(key)) {
            engine.clearKeys();
            // The chosen tab index also becomes cursorLimit, which selects the screen that handles
            // later keys.
            cursorLimit = engine.slotIndex;
            if (cursorLimit == 6) {
                engine.setScreenFlags(4352);
                engine.setMenuVisible(false);
            }
            else if (cursorLimit == 1) {
                engine.menuPage = 0;
            }
            else if (cursorLimit == 5) {
                this.showCharacterIntro();
            }
            else if (cursorLimit == 2) {
                this.openItemList(0);
                this.sortSlots(engine.slotIndex);
            }
            else if (cursorLimit == 3) {
                this.loadChapter();
            }
            else if (cursorLimit == 4) {
                this.loadEvent();
            }
        }
        else if (engine.isBackKey(key) ) {
            engine.clearKeys();
            engine.setScreenFlags(4352);
            engine.setMenuVisible(false);
            // cache is left null here and must be replaced before any method calls cache.size().
            cache = null;
        }
    }

	/* =======================
	   物品/列表展示
	   ======================= */
    public final void showItemPopup(int id1, int kind, boolean hasStat) {
	    // Kind 2 is equipment and is shown with its socket details. Other kinds load their name
	    // table only when asked or when none is loaded: kind 1 loads "data/other/a1.t".
	    if (kind != 2 && engine.countItems(kind) > 0) {
	        if (hasStat || null == GameEngine.nameList) {
	            engine.loadTable(new StringBuffer().append("data/other/a").append(kind).append(".t").toString());
	        }
	        engine.showText(GameEngine.nameList[
	            engine.itemSlot(kind, id1)[0]
	        ].toString(), 25, 1, 18);
	    }
	    else if (engine.countItems(kind) > 0) {
	        this.showItemFromBytes(engine.itemSlot(kind, id1), true);
	    }
	}
        	
    /**
     * Slots 0-3 show the item with its sockets. Other slots show the name, or clear the text when
     * nothing is equipped.
     */
    private void showSlotPopup(int hocId, int slot, boolean hasStat) {
	    if (slot < 4) {
	        this.showEquipInfo(GameEngine.heroes[hocId].equip[slot], GameEngine.heroes[hocId].equip[(slot << 1) + 6], GameEngine.heroes[hocId].equip[(slot << 1) + 7], false, hasStat);
	    }
	    else if (GameEngine.heroes[hocId].equip[slot] != -1) {
	        engine.showText(GameEngine.nameList[GameEngine.heroes[hocId].equip[slot]].toString(), 25, 2, 18);
	    }
	    else {
	        engine.dialogText = null;
	    }
	}

    private void showSlotDetail(int hocId, int slot) {
	    if (slot < 4) {
	        this.showEquipStats(GameEngine.heroes[hocId].equip[slot], GameEngine.heroes[hocId].equip[(slot << 1) + 6], GameEngine.heroes[hocId].equip[(slot << 1) + 7], false);
	    }
	    else if (GameEngine.heroes[hocId].equip[slot] != -1) {
	        engine.showTextAt(GameEngine.nameList[GameEngine.heroes[hocId].equip[slot]].toString(), 25, 8, 58);
	    }
	    else {
	        engine.dialogText = null;
	    }
	}

    /**
     * An empty list shows nothing. Slots 0-3 show the bag equipment with its sockets, and other
     * slots show the item name.
     */
    private void showChoiceDetail(int slot, int Hoc) {
	    if (cache.size() < 1) {
	    	engine.dialogText = null;
	    	return;
	    }else if (slot < 4) {
	        this.showEquipInfo(engine.itemSlot(2, Hoc)[0], engine.itemSlot(2, Hoc)[1], engine.itemSlot(2, Hoc)[2], false, true);
	    }else {
	        engine.showText(GameEngine.nameList[engine.itemSlot(3, Hoc)[0]].toString(), 25, 2, 18);
	    }
	}

    public final void showEquipInfo(int itemId, int param2, int param3, boolean first, boolean Hoc) {        	
    	// When first is true, the equipment bag must be non-empty. When first is false, itemId
    	// must not be -1. Otherwise the text is cleared.
    	if ((!first || engine.bagLists[2].size() >= 1) && (first || itemId != -1)) {
        	final StringBuffer text = new StringBuffer();
        	if (Hoc) {
        		// The stored level is zero-based: itemTable[itemId][1] = 0 is shown as "1级".
        		text.append(new StringBuffer().append(engine.itemTable[itemId][1] + 1).append("级").append("装备").append("：").toString());
        	}
        	text.append(new StringBuffer().append(engine.nameTable[3][engine.itemTable[itemId][3]]).append("+").append(engine.itemTable[itemId][4]).toString());
        	// A socket value of -1 shows "可镶嵌", and -2 or lower shows nothing. A gem lists stat
        	// equipTable[g][3]+[4], plus [5]+[6] when [5] > 0.
        	if (param2 > -1) {
        		text.append(",#8[");
        		text.append(new StringBuffer().append(engine.nameTable[3][engine.equipTable[param2][3]]).append("+").append(engine.equipTable[param2][4]).toString());
        		if (engine.equipTable[param2][5] > 0) {
        			text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.equipTable[param2][5]]).append("+").append(engine.equipTable[param2][6]).toString());
        		}
        		text.append("]");
        	}else if (param2 == -1) {
        		text.append(",#8[可镶嵌]");
        	}
        	if (param3 > -1 ) {
            	text.append("#0,#8[");
            	text.append(new StringBuffer().append(engine.nameTable[3][engine.equipTable[param3][3]]).append("+").append(engine.equipTable[param3][4]).toString());
            	if (engine.equipTable[param3][5] > 0) {
            		text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.equipTable[param3][5]]).append("+").append(engine.equipTable[param3][6]).toString());
            	}
            	text.append("]");
        	}else if (param3 == -1) {
        		text.append("#0,#8[可镶嵌]");
        	}
        	engine.showText(text.toString(), 25, 1, 15);
    	}
    	else {
    		engine.dialogText = null;
    	}
	}
    

    /**
     * Builds the same text as showEquipInfo, under the same conditions.
     */
    public final void showEquipSummary(int itemId, int param2, int param3, boolean first, boolean Hoc) {
    	
    	if ((!first || engine.bagLists[2].size() >= 1) && (first || itemId != -1)) {
    		final StringBuffer text = new StringBuffer();
    		if (Hoc) {
    			text.append(new StringBuffer().append(engine.itemTable[itemId][1] + 1).append("级").append("装备").append("：").toString());
    		}
        	text.append(new StringBuffer().append(engine.nameTable[3][engine.itemTable[itemId][3]]).append("+").append(engine.itemTable[itemId][4]).toString());
    		if (param2 > -1) {
            	text.append(",#8[");
            	text.append(new StringBuffer().append(engine.nameTable[3][engine.equipTable[param2][3]]).append("+").append(engine.equipTable[param2][4]).toString());
            	if (engine.equipTable[param2][5] > 0) {
            		text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.equipTable[param2][5]]).append("+").append(engine.equipTable[param2][6]).toString());
            	}
            	text.append("]");
    		}else if (param2 == -1) {
        		text.append(",#8[可镶嵌]");
    		}
        	if (param3 > -1 ) {
            	text.append("#0,#8[");
            	text.append(new StringBuffer().append(engine.nameTable[3][engine.equipTable[param3][3]]).append("+").append(engine.equipTable[param3][4]).toString());
            	if (engine.equipTable[param3][5] > 0) {
            		text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.equipTable[param3][5]]).append("+").append(engine.equipTable[param3][6]).toString());
            	}
            	text.append("]");
        	}else if (param3 == -1) {
        		text.append("#0,#8[可镶嵌]");
        	}

    		engine.showText(text.toString(), 25, 1, 15);
		}
    	else {
    		engine.dialogText = null;
    	}
	}
    

    /**
     * array holds {item, socket 1, socket 2}. first = b applies the non-empty bag check instead of
     * the itemId check.
     */
    public final void showItemFromBytes(final byte[] array, final boolean b) {
        this.showEquipInfo(array[0], array[1], array[2], b, true);
    }
}
