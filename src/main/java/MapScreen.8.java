import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Transition and menu list drawing, plus the craft, inlay, storage and shop screens.
public final class MapScreen {

    public Graphics graphics;
    private short areaX;
    private short areaY;
    private short areaWidth;
    private short areaHeight;
    private int tickCounter;
    private byte stateStep;
    private byte listTop;
    private byte selectedRow;
    private byte selectedColumn;
    private byte targetIndex;
    private byte actionType;
    private byte pendingAction;
    private byte waitFrames;

    public byte hoverIndex = -1;

    public byte previousMode;
    public byte mode;
    private byte[] slotOrder;
    public GameEngine engine;
    public byte cursorIndex = 0;
    public byte cursorLimit = 6;
    private byte exitFlag = 0;
    public Vector cache = new Vector<>();
    public short[] valueTable;
    public short[][] valueGrid = null;
    public int scrollY = 0;
    private StringBuffer[][] textPages;
    /**
     * dialogWidth is how far each black bar reaches in once dialogHeight is 0. 136 covers the
     * whole screen, 40 leaves 40-pixel bars and 0 hides both. dialogHeight is the offset still to
     * slide away.
     */
    public short dialogWidth;
    public short dialogHeight = 0;

    //画dialog
    public boolean dialogOpen = false;

    /**
     * Counts down once per drawTransition frame; while it is positive, even values flash the
     * screen white.
     */
    private byte endFlag = 0;
    public Image backBuffer = null;

    /**
     * Index of the menu row being revealed in drawMenuList; it equals the item count once all rows
     * are shown.
     */
    public int counter;

    /**
     * Half the revealed width of the current row in pixels. It grows by 4 a frame, so a row takes
     * 40 frames to reach the full 320.
     */
    public int counter2;

    /**
     * Filled by loadStorageCounts, which must run before drawStorageScreen.
     */
    public byte[] bagLimits;

    private void drawTransition() {
        // flash the screen white on every other frame while the counter runs down
        if (endFlag > 0 && endFlag-- % 2 == 0) {
            // With endFlag starting at 4, the fill is drawn on the frames reading 4 and 2. The
            // decrement only runs while the value is positive, so it rests at 0.
            engine.fillRect(0xffffff, 0, 0, 320, 240);
        }

        if (dialogOpen) {

            graphics.setColor(0);

            // The top bar is 136 pixels tall and ends at dialogWidth - dialogHeight. With
            // dialogWidth 136 and dialogHeight 0 it covers 0-136 and the bottom bar covers
            // 104-240, so the screen is black. With both at 0 the bars sit off screen.
            graphics.fillRect(0, dialogWidth - 136 - dialogHeight, 320, 136);


            // The bottom bar mirrors the top one and starts at 240 - (dialogWidth - dialogHeight).
            graphics.fillRect(0, 240 - dialogWidth + dialogHeight, 320, 136);

        }


        if (mode == 22) {
            // When exitFlag is 2, all rows are drawn at once and centred: 5 items give y = (240 -
            // 110) / 2 = 65. Otherwise rows are revealed one by one from y 45.
            drawMenuList(graphics, exitFlag == 2 ? (240 - GameEngine.menuItems.length * 22) >> 1 : 45, exitFlag == 2);
        }
    }

    // slides the dialog bars open or closed; true once the slide is done
    private boolean updateSlide(int dir) {


        // mode becomes 10 on every call, whatever dir is. Directions 0-2 jump straight to the end
        // state: 1 covers the screen, 0 and 2 clear it. Directions 3-6 animate over several calls.
        mode = 10;

        switch (dir) {
            case 0:
            case 1:
            case 2:

                dialogHeight = 0;
                dialogWidth = (short) (dir == 1 ? 136 : 0);
                dialogOpen = dir == 1;

                return true;
            case 3:
            case 4:
            case 5:
            case 6:
                dialogOpen = true;
                // The start position is set only while dialogHeight is 0, which is also the
                // finished state, so a call after a slide ends begins a new one.
                if (dialogHeight == 0) {
                    if (dir == 6 || dir == 5) {
                        // Direction 5 starts with 80-pixel bars and ends at 40. Direction 6 starts
                        // at 40 and ends off screen, which is why only it leaves dialogOpen false.
                        dialogHeight = -40;
                        dialogWidth = (short) (dir == 5 ? 40 : 0);
                    } else {
                        // Both start with the bars off screen: direction 4 closes them over the
                        // whole screen, direction 3 stops at 40-pixel bars.
                        dialogWidth = dialogHeight = (short) (dir == 4 ? 136 : 40);
                    }
                }


                dialogHeight = engine.approach(dialogHeight, 0, 12, false);
                if (dialogHeight == 0) {
                    dialogOpen = dir != 6;
                    return true;
                }
                break;

            default:


        }


        return false;
    }

    public final void drawMenuList(final Graphics graphics, int addY, final boolean append) {
        final int iMin;
        byte i;
        // With a back buffer image, the list starts 5 pixels below it and the addY argument is
        // ignored.
        addY = null != backBuffer ? (backBuffer.getHeight() + 5) : addY;

        if (null != backBuffer) {

            i = 0;
            // First row kept in the window. Rows above it are drawn above addY and hidden by the
            // black fills. Without an image up to six rows show, e.g. counter 8 starts at row 3.
            iMin = (byte) (counter - 1 > 0 ? (counter - 1) : 0);
        } else {
            i = 0;
            iMin = (byte) (counter - 5 > 0 ? (counter - 5) : 0);
        }
        for (; ; i++) {
            if (append) {
                if (i >= GameEngine.menuItems.length) {
                    break;
                }
            } else if (counter < i || i >= GameEngine.menuItems.length) {
                break;
            }
            if (!append) {
                if (counter == i) {
                    // Only the row being revealed is clipped, to counter2 * 2 pixels wide, so it
                    // appears left to right.
                    graphics.setClip(0, addY + (i - iMin) * 22, counter2 << 1, 22);
                }
                engine.drawText(GameEngine.menuItems[i].toString(), 18, addY + (i - iMin) * 22, 0, 0);
                // Restores the full-screen clip so later drawing is not cut off.
                graphics.setClip(0, 0, 320, 240);
            } else {
                final short width = (short) (engine.textRight(GameEngine.menuItems[i].toString()) - engine.textLeft(GameEngine.menuItems[i].toString()));
                engine.drawText(GameEngine.menuItems[i].toString(), (320 - width) >> 1, addY + i * 22, 0, 0);
            }
        }
        // Rows scrolled above the window or below 213 are covered by these black bands.
        if (!append) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 40);
            graphics.fillRect(0, 213, 320, 27);
        }
        if (GameEngine.menuItems != null && counter == GameEngine.menuItems.length) {
            engine.drawNextMark(320 >> 1, 240 - 5, 33, 0);
        } else if (!append && (counter2 += 4) >= 160) {
            counter2 = 0;
            counter++;
        } else if (append) {
            // Appending shows every row at once, so counter jumps to the item count and the next
            // frame draws the next-page mark.
            counter = (byte) GameEngine.menuItems.length;
        }

        if (null != backBuffer) {
            graphics.setColor(0);
            // Blanks the top 170 pixels before the image so rows scrolled up behind it do not
            // show.
            graphics.fillRect(0, 0, 320, 170);
            graphics.drawImage(backBuffer, 160, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // lowest of the first four bits set in flag 8, or 4 if none is set
    public final byte lowestSetBit() {
        byte i;
        // Example: flag 8 holding 0b0110 gives 1.
        for (i = 0; i < 4 && ((1 << i) & (engine.flags[8])) == 0; i++) ;
        return i;
    }

    private void clearEquipSlots(final int slotIdx) {
        // Slots 0-3 go back as equipment with their two extra values at equip[6 + 2i] and equip[7
        // + 2i]; slot 3 uses 12 and 13. Slots 4 and 5 go back as one item of category 3. A slot
        // holding -1 is skipped.
        for (byte i = 0; i < 6; i++) {
            if (GameEngine.heroes[slotIdx].equip[i] != -1) {
                if (i < 4) {
                    engine.addEquipment(GameEngine.heroes[slotIdx].equip[i], GameEngine.heroes[slotIdx].equip[i * 2 + 6], GameEngine.heroes[slotIdx].equip[i * 2 + 7]);
                } else {
                    engine.addItem(3, GameEngine.heroes[slotIdx].equip[i], 1);
                }
                // Clearing the slot stops a second call from returning the same piece again.
                GameEngine.heroes[slotIdx].equip[i] = -1;
            }
        }
    }

    //绘制储物，背包箱(通用)
    private void drawStorageScreen() {
        engine.fillRect(0x995334, 0, 0, 320, 240);
        //tab
        engine.drawBar(4, 22);
        //bg top right
        engine.drawBar(218, 20);
        //bg
        engine.drawPanel(3, 29, 314, 150, 1);

        //item frame
        engine.drawScrollBar(306, 46, 117, GameEngine.listCursors[engine.tabIndex][0], engine.inventories[engine.tabIndex].size() - 1);
        // tab names of bag,box
        drawSelectList(GameEngine.tabNames, 45, 6, 0, GameEngine.tabNames.length, 63, engine.tabIndex);
        engine.drawDivider(4, 15, 310, true, true);
        if (engine.inventories[engine.tabIndex].size() > 0) {
            engine.drawItemList(GameEngine.listCursors[engine.tabIndex], 30, 32, engine.visibleRows, engine.inventories[engine.tabIndex].size(), engine.tabIndex, -1, false);
            engine.drawDetailText(engine.detailText, 180, 0, 0, true);
        }

        // The capacity shown is bagLimits[0] for every tab.
        engine.drawTextLabel(GameEngine.tabNames[engine.tabIndex] + "背包容量：" + engine.countItems(engine.tabIndex) + "/" + bagLimits[0], 160, 219, 0x11, 8, 0);


    }


    /**
     * engine.subMode -1 is the main list, 1 is picking a gem to inlay and 2 is picking equipment
     * for a gem. popupIndex -1 means no popup is open; confirmState 1 means a price confirmation
     * is pending.
     */
    private void handleMainKey(final int i) {
        // 51 is Canvas.KEY_NUM3. It stops the engine and drops the save data and the filtered
        // list.
        if (i == 51) {
            engine.resetKeys();
            engine.setFadeColor(4369);
            engine.setRunning(false);
            GameEngine.saveData = null;
            clearCache();
            return;
        }

        // Up and down do nothing while the current tab is empty; an open popup takes them before
        // the list does.
        if (engine.isUpDownKey(i) && engine.countItems(engine.tabIndex) > 0) {
            if (engine.popupIndex != -1) {
                engine.popupIndex = engine.cycleValue(engine.popupIndex, 0, GameEngine.menuItems.length - 1, i);
                return;
            }
            if (engine.subMode == -1) {
                engine.moveCursor(GameEngine.listCursors[engine.tabIndex], 0, engine.countItems(engine.tabIndex), engine.visibleRows, i);
                showItemPopup(GameEngine.listCursors[engine.tabIndex][0], engine.tabIndex, false);
                return;
            }

            if (engine.subMode == 1 || engine.subMode == 2) {
                if (cache.size() > 0) {
                    // In the sub lists the cursor runs over cache positions, which getCachedBytes
                    // maps back to inventory positions.
                    engine.moveCursor(GameEngine.subCursors[0], 0, cache.size(), engine.visibleRows, i);

                    showItemPopup(getCachedBytes(GameEngine.subCursors[0][0])[0], engine.subMode, false);
                    return;
                }

            }

        } else if (engine.isLeftRightKey(i) && engine.subMode == -1 && engine.popupIndex == -1) {
            // Switching tabs drops any remembered gem or socket choice.
            GameEngine.subCursors[1][0] = -1;
            engine.tabIndex = engine.cycleValue(engine.tabIndex, 0, GameEngine.tabNames.length - 1, i);

            // The old cursor can lie past the end of the new tab's list, so it is pulled back into
            // range.
            if (GameEngine.listCursors[engine.tabIndex][0] >= engine.countItems(engine.tabIndex)) {
                engine.clampCursor(GameEngine.listCursors[engine.tabIndex], engine.countItems(engine.tabIndex), engine.visibleRows);
            }
            showItemPopup(GameEngine.listCursors[engine.tabIndex][0], engine.tabIndex, true);
            if (engine.tabIndex == 0 || engine.tabIndex == 1 || engine.tabIndex == 2) {
                sortSlots(engine.tabIndex);

            }
            return;

        } else if (engine.isConfirmKey(i)) {
            engine.resetKeys();

            if (engine.subMode == -1 && engine.countItems(engine.tabIndex) > 0) {
                if (engine.tabIndex == 0) {

                    if (engine.canUseItem(engine.getSlotData(engine.tabIndex, GameEngine.listCursors[engine.tabIndex][0])[0] + 28)) {
                        cursorLimit = 8;
                        cursorIndex = 1;
                        engine.weaponIndex = lowestSetBit();

                        // This holds the item id, not a list position.
                        GameEngine.subCursors[0][0] = engine.getSlotData(engine.tabIndex, GameEngine.listCursors[engine.tabIndex][0])[0];

                        showItemPopup(GameEngine.listCursors[engine.tabIndex][0], engine.tabIndex, false);
                    } else {
                        engine.showMessage("现在无法使用", 0);
                    }

                    return;
                }
                if (engine.tabIndex == 1) {
                    handleCraftMenu(GameEngine.listCursors[engine.tabIndex][0]);
                    return;
                }
                if (engine.tabIndex == 2) {
                    handleInlayMenu(GameEngine.listCursors[engine.tabIndex][0]);
                    return;
                }
            } else {
                if (null != cache && cache.size() > 0) {
                    if (engine.subMode == 2) {
                        handleInlayMenu(getCachedBytes(GameEngine.subCursors[0][0])[0]);
                        return;
                    }
                    if (engine.subMode == 1) {
                        //宝石合成菜单的选项
                        handleCraftMenu(getCachedBytes(GameEngine.subCursors[0][0])[0]);
                        return;
                    }
                }

            }

        } else if (i == -7) {
            engine.resetKeys();
            // Back unwinds one level at a time: a pending confirmation first, then an open popup,
            // then the sub list. Only the bare main list leaves for screen 24.
            if (engine.subMode == -1 && engine.popupIndex == -1) {
                engine.setFadeColor(4369);
                GameEngine.saveData = null;
                clearCache();
                openGameMenu(2);
                openScreen(24);
            } else {
                if (engine.subMode > -1) {
                    if (engine.confirmState == 0) {
                        if (engine.popupIndex == -1) {
                            engine.subMode = -1;
                            showItemPopup(GameEngine.listCursors[engine.tabIndex][0], engine.tabIndex, false);
                        } else {
                            engine.popupIndex = -1;
                        }
                    } else {
                        engine.confirmState = 0;
                    }
                } else {
                    if (engine.confirmState == 0) {


                        if (engine.tabIndex == 2) {
                            closeSubMenu();

                        } else if (engine.tabIndex == 1) {
                            engine.popupIndex = -1;
                            GameEngine.subCursors[1][0] = -1;
                        }
                    } else {
                        engine.confirmState = 0;
                    }
                }

            }

        }


    }


    /**
     * bytes is a position in the gem tab (1). Popup entries are matched by label text, so these
     * strings must match the ones given to openPopupMenu.
     */
    private void handleCraftMenu(final int bytes) {
        if (engine.subMode == -1) {
            if (engine.popupIndex == -1) {
                engine.popupIndex = 0;


                final StringBuffer objects = new StringBuffer();
                // Gems whose type column is 2 get no combine entry; "#n" separates popup entries.
                if (engine.gemTable[engine.getSlotData(1, bytes)[0]][1] != 2) {
                    objects.append("合成#n");
                }
                objects.append("返回");
                engine.openPopupMenu(objects.toString(), 320, 3);
            } else {
                if (GameEngine.menuItems[engine.popupIndex].toString().equals("返回")) {
                    engine.popupIndex = -1;
                    GameEngine.subCursors[1][0] = -1;
                } else if (GameEngine.menuItems[engine.popupIndex].toString().equals("合成")) {
                    // The first confirm only sets the price; the second combines. The price is 500
                    // × (type + 2), e.g. type 1 costs 1500.
                    if (engine.confirmState != 1) {
                        engine.confirmState = 1;
                        engine.price = 500 * (engine.gemTable[engine.getSlotData(1, bytes)[0]][1] + 2);
                    } else {
                        engine.confirmState = 0;
                        engine.popupIndex = -1;
                        // Three of a gem become one of the next id.
                        if (engine.getSlotData(1, bytes)[1] < 3) {
                            engine.showMessage("合成需要3个宝石", 0);
                            return;
                        }
                        if (engine.pay(1, (engine.getSlotData(1, bytes)[0] + 1), false)) {
                            // Every read of slot bytes happens before removeItem takes the three
                            // gems away.
                            engine.showMessage("获得#8 " + engine.itemNames[1][engine.getSlotData(1, bytes)[0] + 1] + " #0x1#n" + "失去" + "#8 " + engine.itemNames[1][engine.getSlotData(1, bytes)[0]] + " #0x3", -1);
                            engine.addItem(1, engine.getSlotData(1, bytes)[0] + 1, 1);
                            engine.removeItem(1, bytes, 3);
                            engine.clampCursor(GameEngine.listCursors[engine.tabIndex], engine.countItems(engine.tabIndex), engine.visibleRows);
                        }

                    }
                } else if (GameEngine.menuItems[engine.popupIndex].toString().equals("镶嵌")) {
                    // Equipment selection is limited to pieces whose type matches this gem;
                    // subCursors[1][0] keeps the gem's list position.
                    engine.subMode = 2;
                    GameEngine.subCursors[0][0] = GameEngine.subCursors[0][1] = 0;
                    GameEngine.subCursors[1][0] = GameEngine.listCursors[engine.tabIndex][0];
                    engine.title = "镶嵌#8>选择装备";
                    engine.popupIndex = -1;
                    buildFilteredList(engine.gemTable[engine.getSlotData(1, GameEngine.subCursors[1][0])[0]][1], 2);
                    if (cache.size() > 0) {
                        showItemPopup(getCachedBytes(GameEngine.subCursors[0][0])[0], 2, false);

                    }

                }
            }
        } else {
            // The chosen cache position is kept in subCursors[1][0] and the socket popup opens for
            // the equipment under the main cursor.
            GameEngine.subCursors[1][0] = GameEngine.subCursors[0][0];
            engine.subMode = -1;
            engine.popupIndex = -1;
            handleInlayMenu(GameEngine.listCursors[engine.tabIndex][0]);
            showItemPopup(GameEngine.listCursors[engine.tabIndex][0], engine.tabIndex, false);


        }
    }


    /**
     * subCursors[1][0] is -1 before a choice, -2 while choosing a socket to empty, otherwise the
     * chosen gem. Socket fields 1 and 2 hold -2 for no socket, -1 for empty, or a gem id.
     */
    private void handleInlayMenu(final byte equipIndex) {
        if (engine.popupIndex == -1) {

            engine.popupIndex = 0;
            final StringBuffer objects = new StringBuffer();
            if (GameEngine.subCursors[1][0] == -1) {
                if (engine.hasFreeSocket(engine.getSlotData(2, equipIndex)[1], engine.getSlotData(2, equipIndex)[2], 2)) {

                    objects.append("镶嵌#n取出#n");
                }
            } else {
                if (engine.getSlotData(2, equipIndex)[1] != -2) {
                    objects.append(engine.gemName(engine.getSlotData(2, equipIndex)[1]) + "#n");
                    if (engine.getSlotData(2, equipIndex)[2] != -2) {
                        objects.append(engine.gemName(engine.getSlotData(2, equipIndex)[2]) + "#n");
                        // With the first socket filled and the second empty, the cursor starts on
                        // the second.
                        if (engine.getSlotData(2, equipIndex)[1] != -1 && engine.getSlotData(2, equipIndex)[2] == -1) {
                            engine.popupIndex = 1;
                        }
                    }
                }

            }
            objects.append("返回");
            engine.openPopupMenu(objects.toString(), 320, 3);
        } else {
            if (GameEngine.menuItems[engine.popupIndex].toString().equals("返回")) {

                closeSubMenu();
            } else if (GameEngine.menuItems[engine.popupIndex].toString().equals("镶嵌")) {
                engine.subMode = 1;
                GameEngine.subCursors[0][0] = GameEngine.subCursors[0][1] = 0;
                engine.title = "镶嵌#8>选择宝石";
                engine.popupIndex = -1;
                buildFilteredList(engine.equipTable[engine.getSlotData(2, GameEngine.listCursors[2][0])[0]][1], 1);
                if (cache.size() > 0) {
                    showItemPopup(getCachedBytes(GameEngine.subCursors[0][0])[0], 1, false);

                }

            } else if (GameEngine.menuItems[engine.popupIndex].toString().equals("取出")) {
                GameEngine.subCursors[1][0] = -2;
                engine.popupIndex = -1;
                handleInlayMenu(equipIndex);
            } else {
                if (GameEngine.subCursors[1][0] == -2) {
                    // popupIndex 0 or 1 maps to socket field 1 or 2.
                    if (engine.getSlotData(2, equipIndex)[engine.popupIndex + 1] > -1) {
                        engine.addItem(1, engine.getSlotData(2, equipIndex)[engine.popupIndex + 1], 1);
                        engine.setGemSlot(equipIndex, -1, engine.popupIndex + 1);
                        engine.showMessage("宝石已经取出", 0);
                        GameEngine.subCursors[1][0] = -1;
                        engine.popupIndex = -1;
                        showItemFromBytes(engine.getSlotData(engine.tabIndex, GameEngine.listCursors[engine.tabIndex][0]), true);

                    } else {
                        engine.showMessage("没有宝石无法取出", 0);
                    }
                    return;
                }


                // Inlaying takes two confirms: the first sets the price, the second pays and moves
                // the gem.
                if (engine.confirmState == 1) {
                    engine.confirmState = 0;
                    if (engine.pay(1, 1, true)) {
                        if (engine.subMode == 2) {
                            // In sub mode 2 subCursors[1][0] is already a gem position; otherwise
                            // it is a cache position that still has to be resolved.
                            moveGem(GameEngine.subCursors[1][0],equipIndex,engine.popupIndex);
                            engine.popupIndex = -1;
                            closeSubMenu();
                        } else {
                            moveGem(getCachedBytes(GameEngine.subCursors[1][0])[0],equipIndex,engine.popupIndex);
                            engine.popupIndex = -1;
                            showItemFromBytes(engine.getSlotData(2, equipIndex), true);
                        }
                        engine.showMessage("宝石已经镶嵌", 0);
                        GameEngine.subCursors[1][0] = -1;

                    } else {
                        engine.popupIndex = -1;
                    }
                } else {
                    engine.confirmState = 1;
                    if (engine.subMode == 2) {
                        engine.price = engine.getPrice(engine.getSlotData(1, GameEngine.subCursors[1][0])[0], 1, false);
                    } else {
                        engine.price = engine.getPrice(engine.getSlotData(1, getCachedBytes(GameEngine.subCursors[1][0])[0])[0], 1, false);
                    }

                }
            }
        }
    }

    private void moveGem(int from,int to,int gemIndex){
        // A gem already in the socket goes back to the bag before it is replaced.
        if (engine.getSlotData(2, to)[gemIndex + 1] > -1) {
            //收回现在的宝石
            engine.addItem(1, engine.getSlotData(2, to)[gemIndex + 1], 1);
        }
        // The gem id is read before removeItem takes one from that slot.
        engine.setGemSlot(to, engine.getSlotData(1, from)[0], gemIndex + 1);
        engine.removeItem(1, from, 1);

    }
    private void closeSubMenu(){
        // An open popup is closed first. Leaving the list re-clamps the tab cursor, since the item
        // count may have dropped.
        if (engine.subMode == 2) {
            if (engine.popupIndex == -1) {
                engine.subMode = -1;
                GameEngine.subCursors[1][0] = -1;
                engine.clampCursor(GameEngine.listCursors[engine.tabIndex], engine.countItems(engine.tabIndex), engine.visibleRows);

            } else {
                engine.popupIndex = -1;
            }
        } else {
            // If a gem had been chosen, return to gem selection rather than the main list.
            if (GameEngine.subCursors[1][0] > -1) {
                engine.subMode = 1;
                engine.title = "镶嵌#8>选择宝石";
            }
            GameEngine.subCursors[1][0] = -1;
            engine.popupIndex = -1;
        }
    }


    /**
     * Fills cache with one-element arrays holding positions in tab integer (2 equipment, otherwise
     * gems) whose type column equals subType.
     */
    private void buildFilteredList(int subType, int integer) {
        clearCache();
        for (byte i = 0; i < engine.countItems(integer); i++) {
            if (integer == 2) {
                if (engine.equipTable[engine.getSlotData(2, i)[0]][1] == subType) {
                    cache.addElement(new byte[]{i});
                }
            } else {
                if (engine.gemTable[engine.getSlotData(1, i)[0]][1] == subType) {
                    cache.addElement(new byte[]{i});
                }
            }
        }

    }

    private void loadStorageCounts() {
        bagLimits = engine.loadRecord(8, null, 1);


        // A first byte of -1 is replaced by a new 5-byte array with 60 in entry 0 and the rest 0.
        if (bagLimits[0] == -1) {
            bagLimits = null;
            bagLimits = new byte[5];
            bagLimits[0] = 60;

        }
    }

    //商店
    private void openShopCategory(int y) {
        cursorLimit = 10;
        engine.openPopupMenu("道具#n宝石#n装备#n饰品", 320, 0);
        engine.tabIndex = (byte) y;
        GameEngine.subCursors[0][0] = GameEngine.subCursors[0][1] = 0;
        engine.visibleRows = 6;
        engine.popupIndex = -1;

        engine.setTimer(100);
        // The equipment tab (2) shows item details instead of a text description, so no
        // description file is loaded for it.
        if (engine.tabIndex != 2) {

            engine.loadTextFile("data/other/a" + engine.tabIndex + ".t");
            engine.setDescription(GameEngine.descriptions[engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]]].toString(), 25, 2, 18);
            return;

        }
        drawItemInfo(engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], -1, -1, false, true);


    }


    private void drawShopScreen() {
        engine.fillRect(0x995334, 0, 0, 320, 240);
        engine.drawBar(4, 22);
        engine.drawBar(216, 22);
        engine.drawPanel(3, 29, 314, 140, 1);
        engine.drawScrollBar(306, 37, 123, GameEngine.subCursors[0][0], engine.shopItems[engine.tabIndex].length - 1);
        engine.drawNumberText("" + engine.money, 125, 236, 0x1);
        drawSelectList(GameEngine.tabNames, 45 + 14, 6, 0, GameEngine.tabNames.length, 54, engine.tabIndex);
        engine.drawDivider(4, 13, 310, true, true);
        engine.drawItemList(GameEngine.subCursors[0], 30, 37, engine.visibleRows, engine.shopItems[engine.tabIndex].length, engine.tabIndex, 3, true);

        engine.drawDetailText(engine.detailText , 179, 0, 0, true);
        if (engine.popupIndex > -1) {
            engine.drawBuyBox(230 - 180, true, engine.tabIndex, engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]]);
        }


    }

    /**
     * popupIndex doubles as the purchase quantity: -1 means not buying, 1-99 is the amount.
     */
    private void handleShopKey(final int i) {
        if (engine.isLeftRightKey(i)) {
            if (engine.popupIndex == -1) {
                engine.tabIndex = engine.cycleValue(engine.tabIndex, 0, GameEngine.tabNames.length - 1, i);
                // Each tab has its own item list, so the cursor returns to the top.
                GameEngine.subCursors[0][0] = GameEngine.subCursors[0][1] = 0;
                if (engine.tabIndex != 2) {
                    engine.loadTextFile("data/other/a" + engine.tabIndex + ".t");
                    engine.setDescription(GameEngine.descriptions[engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]]].toString(), 25, 2, 18);
                    return;
                }
                drawItemSummary(engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], -1, -1, false, true);
                return;
            }

            // Equipment is bought one at a time, so the quantity only changes on other tabs. The
            // price is unit price × quantity, e.g. 4 at 30 is 120.
            if (engine.tabIndex != 2) {
                engine.popupIndex = engine.cycleValue(engine.popupIndex, 1, 99, i);
                engine.price = engine.getPrice(engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], engine.tabIndex, true) * engine.popupIndex;
                return;
            }
        } else if (engine.popupIndex == -1 && engine.isUpDownKey(i)) {
            engine.moveCursor(GameEngine.subCursors[0], 0, engine.shopItems[engine.tabIndex].length, engine.visibleRows, i);
            if (engine.tabIndex == 2) {
                drawItemSummary(engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], -1, -1, false, true);
                return;
            }
            engine.setDescription(GameEngine.descriptions[engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]]].toString(), 25, 2, 18);
            return;
        } else {
            if (engine.isConfirmKey(i)) {
                if (engine.popupIndex == -1) {
                    engine.popupIndex = 1;
                    engine.price = engine.getPrice(engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], engine.tabIndex, true);
                    return;
                }

                if (engine.popupIndex > 0) {
                    // The held count plus the quantity may not pass 99, e.g. holding 97 and buying
                    // 3 is refused.
                    if (engine.tabIndex != 2 && (engine.popupIndex + engine.getItemCount(engine.tabIndex, engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]])) > 99) {
                        engine.showMessage("数量已到上限", 0);
                        return;
                    }

                    if (engine.pay(engine.tabIndex, engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], false)) {
                        if (engine.tabIndex == 2) {
                            engine.addEquipment(engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], -1, -1);
                        } else {
                            engine.addItem(engine.tabIndex, engine.shopItems[engine.tabIndex][GameEngine.subCursors[0][0]], engine.popupIndex);
                        }
                        engine.popupIndex = -1;
                        engine.showMessage("购买已成功", 0);
                        return;
                    }
                }
            } else if (i == -7) {
                if (engine.popupIndex != -1) {
                    engine.popupIndex = -1;
                } else {
                    openSystemMenu(2);
                    openScreen(24);
                }

            }
        }
    }



}
