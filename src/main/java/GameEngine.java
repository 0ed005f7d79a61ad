import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine behind GameScreen: the title, load and hint screens' state, the map world
 * (GameEngine.mapScreen) and the party, on top of GameRenderer's loaders and drawing helpers.
 */
public final class GameEngine extends GameRenderer {

    public static MapScreen mapScreen;
    public static CharacterData[] party;

    /** Intro phase: 0 CG scenes, 1 closing fade, 2 title slide. */
    public byte phase;
    /** -1 once the Loader has finished. */
    public byte pendingChoice;
    /** The Loader's mode: 0 new game, 3 saved game. */
    public byte pendingEvent;
    public byte waitFrames;
    public byte sceneId;
    public byte textSpeed;
    public byte panDir;
    /** -40 SMS shop, 24 game menu, 127 paused after a hide; 0 play. */
    public int inputState;
    public byte slotCount;
    public int loadProgress;
    public Image[] otherImages;
    /** The party's portraits, by hero. */
    public Image[] slotNames;
    public StringBuffer[] placeNames;
    public int playTime;

    public GameEngine(FullCanvas screen) {
        if (screen instanceof GameScreen) {
            game = (GameScreen) screen;
        }
        mapScreen = new MapScreen(this);
    }

    /** Ends the intro or a promo: the main menu with its track. */
    public final void startScene() {
        game.showMainMenu();
        game.playMusic(game.selectedItem, true);
    }

    /** Play starts (or goes on) on the map: canvas state 30 with the area's track. */
    public final void setPaused(boolean paused) {
        inputState = paused ? 127 : 0;
        game.state = 30;
        mapScreen.playAreaMusic(true);
    }

    /** The soft-key labels: 确定 on the left, 返回 on the right. */
    public final void drawFrame(boolean left, boolean right) {
        if (left) {
            drawShadowText("确定", 4, 240, 36, 0, 0);
        }
        if (right) {
            drawShadowText("返回", 316, 240, 40, 0, 0);
        }
    }

    /** Per-frame play (canvas state 30): the SMS shop while it is open, else the map. */
    public final void updateScene() {
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).update();
            return;
        }
        mapScreen.update();
    }

    public final void drawSceneFrame(Graphics g) {
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).paint();
            return;
        }
        mapScreen.paint(g);
    }

    public final void handleMenuKey(int key) {
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).keyPressed(key);
            return;
        }
        mapScreen.keyPressed(key);
    }

    // ---- world ----

    public byte[] areaMusic;
    public StarfieldRenderer backdrop;
    public AnimationSet effects;
    public byte effectFrame;
    public boolean effectFlag;
    public byte effectX, effectY;
    public byte effectType, effectTick;
    public byte effectId;
    public byte[][] eventQueue;
    public Image hudImage;
    public int messageTimer;
    public int refreshDelay;
    public int romPos;
    public byte menuId, menuIndex, menuPage;
    public byte dialogStep;
    public byte blinkState;
    public byte missionTab;
    public static byte[] cheatCode;
    public static AnimationSet[][] effectAnims;
    public static Object[][] spriteCache;

    public final boolean drawAnimation(AnimationSet a, Object b, int c, int frame, int x, int y, int d, boolean e) {
        return false;
    }

    public final void drawHud(Image img, int a, int b, int c, int d, int e) {
    }

    public final void drawLoading(int step, int a) {
    }

    public final void drawPopup() {
    }

    public final void drawStatus() {
    }

    public final void finishLoading() {
    }

    public final boolean handleSystemKey(int key) {
        return false;
    }

    public final boolean hasBackdrop() {
        return false;
    }

    public final void initMapResources() {
    }

    public final void loadSprite(String p, int a, int b) {
    }

    public final void playEffect(int a, int b, int x, int y, boolean c) {
    }

    public final void playSprite(int a, int b, int c, int d, boolean e) {
    }

    public final byte[] readTextBlock(int i) {
        return null;
    }

    public final void refreshScene() {
    }

    public final void setMenuVisible(boolean b) {
    }

    public final void setMusic(int t) {
    }

    public final void setTimer(int t) {
    }

    public final void showItemGain(int id, int n) {
    }

    public final void showMessage(String s, int i) {
    }

    public final void setEffect(int id, boolean on) {
    }

    // ---- end of world ----



    // ---- party ----

    /**
     * data/item.d. Per equipment: [0] kind (slot kind - 1), [1] level (0-based), [3] stat, [4] bonus.
     * Per gem: [1] type (2 cannot be forged), [3], [4] and [5], [6] stat and bonus. Per skill (items
     * at 28 + id): [0] item needed, [1] action value (< 0 restores), [2] < 0 whole party, [3], [4]
     * MP base and per level, [5] restores 0 HP, 1 MP, 2 an ailment.
     */
    public byte[][] equipTable, gemTable, skillTable;
    public byte[][] itemColors;
    public StringBuffer[][] itemNames;
    public StringBuffer[][] nameTable;
    public byte[] learnedSkills;
    public int price;
    public Vector[] slotLists;
    public byte[] targetPositions;
    public boolean targetReady, itemUsed;
    public byte confirmState, popupIndex, subMode, target, visibleRows;
    public Image titleImage;
    public boolean endingReached;
    /** Per member: non-zero while poisoned (解毒散 clears it). */
    public byte[] ailments;
    /** data/hero.d: per hero its attributes row ([0] start level), base stats, growth per level, skills learnt [level, skill]*. */
    private byte[][] heroTable, growthTable, learnTable;
    private short[][] baseStats;
    /** data/item.d: per accessory [stat index, bonus]; prices per bag tab and item id. */
    private byte[][] accessoryTable;
    private short[][] priceTable;
    /** The gain shown over a member of the party screen after an item or skill: row, frames left, amount. */
    private byte effectPosition, effectTicks;
    private short effectAmount;

    /** A piece of equipment enters the bag with its two sockets (-2 none, -1 empty). */
    public final void addEquipment(int item, int gem1, int gem2) {
        if (countItems(2) < mapScreen.bagLimits[0]) {
            slotLists[2].addElement(new byte[]{(byte) item, (byte) gem1, (byte) gem2});
        }
    }

    /** Items of tabs 0, 1 and 3 stack (at most 99); a new kind needs room under the bag limit. */
    public final void addItem(int cat, int id, int count) {
        int pos = findItem(cat, id);
        if (pos > -1) {
            getSlotData(cat, pos)[1] = (byte) Math.min(getSlotData(cat, pos)[1] + count, 99);
        } else if (countItems(cat) < mapScreen.bagLimits[0]) {
            slotLists[cat].addElement(new byte[]{(byte) id, (byte) count});
        }
    }

    /**
     * Adds to d[stat - from] what the item and its gems give, times sign; with relative set, less
     * what the member's slot holds now (an item of -1 gives nothing).
     */
    public final void applyBonus(short[] d, int from, int member, int slot, int item, int gem1, int gem2, int sign, boolean relative) {
        if (item > -1) {
            d[equipTable[item][3] - from] += sign * equipTable[item][4];
            for (int g = gem1, k = 0; k < 2; g = gem2, k++) {
                if (g > -1) {
                    d[gemTable[g][3] - from] += sign * gemTable[g][4];
                    if (gemTable[g][5] > 0) {
                        d[gemTable[g][5] - from] += sign * gemTable[g][6];
                    }
                }
            }
        }
        if (relative) {
            byte[] e = party[member].equipment;
            applyBonus(d, from, member, slot, e[slot], e[(slot << 1) + 6], e[(slot << 1) + 7], -sign, false);
        }
    }

    /** A restoring skill or item (negative action value): HP (kind 0), MP (1) up to the maximum, or an ailment cured (2). */
    public final void applySkill(int user, int target, int skill, int level) {
        byte kind = skillTable[skill][5];
        if (kind == 2) {
            ailments[target] = 0;
        } else {
            party[target].stats[kind] = (short) Math.min(party[target].stats[kind] - skillTable[skill][1] * level, party[target].stats[kind + 2]);
        }
    }

    public final int averageLevel() {
        int sum = 0, n = 0;
        for (int m = 0; m < 4; m++) {
            if ((saveData[8] & 1 << m) != 0) {
                sum += party[m].levels[0];
                n++;
            }
        }
        return sum / n;
    }

    /** Only restoring skills and items (negative action value) can be used outside battle. */
    public final boolean canUseItem(int id) {
        return skillTable[id].length > 0 && skillTable[id][1] < 0;
    }

    public final int countItems(int cat) {
        return slotLists[cat].size();
    }

    /** A member's gauge: kind 1 HP, 2 MP, 3 experience, with "value/max" in small digits above. */
    public final void drawBar(int x, int y, int w, int member, int kind) {
        CharacterData c = party[member];
        int value = kind == 3 ? c.exps[0] : c.stats[kind - 1];
        int max = kind == 3 ? c.exps[1] : c.stats[kind + 1];
        drawNumber(value + "/" + max, x, y - 1, 0, 4);
        drawProgress(x, y, w, scaleShort(value, w, max), w, kind);
    }

    /** The shop's quantity box: item, quantity and the price to pay. */
    public final void drawBuyBox(int y, boolean softKeys, int cat, int item) {
        drawTab(60, y, 200, 72, 2);
        drawShadowText(itemNames[cat][item].toString(), 160, y + 6, 17, 0, 0);
        drawShadowText("数量：" + popupIndex, 80, y + 28, 0, 10, 0);
        drawShadowText("价格：" + price, 80, y + 48, 0, 10, 0);
        if (softKeys) {
            drawFrame(true, true);
        }
    }

    /** An item's name (equipment with its level at x + w, accessories in their colour). */
    public final void drawItem(int x, int y, int w, int cat, int id, boolean b) {
        drawShadowText(itemNames[cat][id].toString(), x, y, 0, cat == 3 ? itemColors[0][id] : 0, 0);
        if (cat == 2) {
            drawShadowText((equipTable[id][1] + 1) + "级", x + w, y, 0, 10, 0);
        }
    }

    /** A piece of equipment with its sockets: "铁剑[红玉石][空]" (a socket of -2 is left out). */
    public final void drawItem(int x, int y, byte gem2, byte gem1, byte id, boolean b) {
        StringBuffer s = new StringBuffer(itemNames[2][id].toString());
        for (int g = gem1, k = 0; k < 2; g = gem2, k++) {
            if (g != -2) {
                s.append('[').append(gemName(g)).append(']');
            }
        }
        drawShadowText(s.toString(), x, y, 0, 0, 0);
    }

    /**
     * Rows cur[1].. of a list with the finger on cur[0]: the shop's stock of a tab (a == 3, with
     * prices), else the bag's entries of tab cat (through mapScreen.cache when viaCache).
     */
    public final void drawItemList(byte[] cur, int x, int y, int rows, int count, int cat, int a, boolean viaCache) {
        drawFingerSelector(8, y + 2, 295, 20, cur[0] - cur[1]);
        for (int i = cur[1]; i < cur[1] + rows && i < count; i++) {
            int yy = y + 20 * (i - cur[1]);
            if (a == 3) {
                drawItem(x + 10, yy, 160, cat, shopItems[cat][i], false);
                drawShadowText(getPrice(shopItems[cat][i], cat, true) + "金", 296, yy, 24, 10, 0);
                continue;
            }
            byte[] e = getSlotData(cat, viaCache ? mapScreen.getCachedBytes(i)[0] : i);
            if (cat == 2) {
                drawItem(x + 10, yy, e[2], e[1], e[0], false);
            } else {
                drawItem(x + 10, yy, 160, cat, e[0], false);
                drawShadowText("x" + e[1], 296, yy, 24, 10, 0);
            }
        }
    }

    /** A member's name on the party screen; records the member's row for the gain shown there. */
    public final void drawMember(int member, int x, int y, int a) {
        targetPositions[member] = 0;
        for (int m = 0; m < member; m++) {
            if ((saveData[8] & 1 << m) != 0) {
                targetPositions[member]++;
            }
        }
        drawShadowText(nameTable[0][member].toString(), x + 30, y + 14, 17, 0, 0);
    }

    /** A member's ailment mark and, while it lasts, the gain of the item or skill just used on the member's row. */
    public final void drawMemberState(int x, int y, int a, int member, boolean b) {
        if (ailments[member] != 0) {
            drawShadowText("中毒", x, y, 33, 6, 0);
        }
        if (effectTicks > 0 && targetPositions[member] == effectPosition) {
            drawNumber("+" + effectAmount, x - 28, y, 0, 1);
            effectTicks--;
            targetReady = false;
        }
    }

    /** The price of a purchase or inlay awaiting its second confirmation. */
    public final void drawMessageBox(int y, boolean softKeys, int color, int d) {
        drawTab(60, y, 200, 52, 2);
        drawShadowText("需要" + price + "金", 160, y + 8, 17, color, 0);
        drawShadowText("确定吗？", 160, y + 28, 17, 0, 0);
        if (softKeys) {
            drawFrame(true, true);
        }
    }

    public final void drawNumber(String s, int x, int y, int style) {
        drawNumber(s, x, y, 0, style);
    }

    public final int expForLevel(int level) {
        return level * level * 50;
    }

    public final int findItem(int cat, int id) {
        for (int i = 0; i < countItems(cat); i++) {
            if (getSlotData(cat, i)[0] == id) {
                return i;
            }
        }
        return -1;
    }

    public final String gemName(int gem) {
        return gem < 0 ? "空" : itemNames[1][gem].toString();
    }

    public final int getItemCount(int cat, int id) {
        int n = 0;
        for (int i = 0; i < countItems(cat); i++) {
            if (getSlotData(cat, i)[0] == id) {
                n += cat == 2 ? 1 : getSlotData(cat, i)[1];
            }
        }
        return n;
    }

    /** The buying price; not buying (an inlay of a gem), half of it. */
    public final int getPrice(int id, int cat, boolean buy) {
        return buy ? priceTable[cat][id] : priceTable[cat][id] >> 1;
    }

    public final byte[] getSlotData(int cat, int pos) {
        return (byte[]) slotLists[cat].elementAt(pos);
    }

    /** True when one of the first n sockets exists. */
    public final boolean hasFreeSocket(int g1, int g2, int n) {
        return g1 != -2 || n > 1 && g2 != -2;
    }

    public final int itemIdOf(int type, int pos) {
        return getSlotData(type, pos)[0];
    }

    /** Adds the skills the member learns at its level now (learnedSkills[member] := the last one). */
    public final void learnSkill(int member, int skill) {
        CharacterData c = party[member];
        for (int i = 0; i < learnTable[member].length; i += 2) {
            if (learnTable[member][i] == c.levels[0]) {
                c.skills[(c.skills[0] << 1) + 1] = learnTable[member][i + 1];
                c.skills[(c.skills[0] << 1) + 2] = 1;
                c.skills[0]++;
                if (learnedSkills != null) {
                    learnedSkills[member] = learnTable[member][i + 1];
                }
            }
        }
    }

    /** One level's growth of stats[2..9]. */
    public final void levelUpStats(short[] stats, int member, int level, boolean b) {
        for (int k = 0; k < 8; k++) {
            stats[k + 2] += growthTable[member][k];
        }
    }

    /**
     * Takes price from the money. Unless it pays for an inlay, the item (cat, id) it buys must
     * find room in the bag. Refusals say why and take nothing.
     */
    public final boolean pay(int cat, int id, boolean inlay) {
        if (!inlay && (cat == 2 || findItem(cat, id) == -1) && countItems(cat) >= mapScreen.bagLimits[0]) {
            showMessage("背包已满", 0);
            return false;
        }
        if (playTime < price) {
            showMessage("金钱不足", 0);
            return false;
        }
        playTime -= price;
        return true;
    }

    /** Starts the gain shown on the party screen at the target's row. */
    public final void playSkillEffect(int user, int target, int position, int skill, int level) {
        effectPosition = (byte) position;
        effectAmount = (short) -(skillTable[skill][1] * level);
        effectTicks = 12;
    }

    /** After an equipment change: HP and MP stay within their maxima. */
    public final void refreshEquipment(int m) {
        for (int i = 0; i < 2; i++) {
            if (party[m].stats[i] > party[m].stats[i + 2]) {
                party[m].stats[i] = party[m].stats[i + 2];
            }
        }
    }

    /** Takes count from the bag entry at pos; equipment leaves at once, stacks when they run out. */
    public final void removeItem(int cat, int pos, int n) {
        if (cat == 2 || (getSlotData(cat, pos)[1] -= n) < 1) {
            slotLists[cat].removeElementAt(pos);
        }
    }

    public final void restoreParty() {
        for (int m = 0; m < 4; m++) {
            party[m].stats[0] = party[m].stats[2];
            party[m].stats[1] = party[m].stats[3];
        }
    }

    /**
     * Save header (record 7: area, money little-endian in [1..4], party bits in [8]), party and
     * bag (record 4), then the field (MapScreen.saveMap).
     */
    public final void saveGame() {
        saveData[0] = mapScreen.areaIndex;
        for (int i = 0; i < 4; i++) {
            saveData[i + 1] = (byte) (playTime >> (i << 3));
        }
        recordIO(7, saveData, 2);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            for (int m = 0; m < 4; m++) {
                CharacterData c = party[m];
                out.writeByte(c.levels[0]);
                out.writeInt(c.exps[0]);
                out.writeInt(c.exps[1]);
                for (int k = 0; k < 10; k++) {
                    out.writeShort(c.stats[k]);
                }
                out.write(c.equipment);
                out.write(c.skills);
                out.writeByte(ailments[m]);
            }
            for (int cat = 0; cat < 4; cat++) {
                out.writeByte(countItems(cat));
                for (int i = 0; i < countItems(cat); i++) {
                    out.write(getSlotData(cat, i));
                }
            }
        } catch (java.io.IOException e) {
        }
        recordIO(4, bytes.toByteArray(), 2);
        mapScreen.saveMap();
    }

    /** Accessory put on or taken off: its bonus joins or leaves the member's stats. */
    public final void setEquipped(int m, int item, boolean on) {
        party[m].stats[accessoryTable[item][0]] += on ? accessoryTable[item][1] : -accessoryTable[item][1];
    }

    public final void setGemSlot(int pos, int gem, int k) {
        getSlotData(2, pos)[k] = (byte) gem;
    }

    public final void setPartyMember(int m, boolean join) {
        saveData[8] = (byte) (join ? saveData[8] | 1 << m : saveData[8] & ~(1 << m));
    }

    public final void showSkillLearned(int m) {
        showMessage(nameTable[0][m] + "学会了" + nameTable[2][learnedSkills[m]], 0);
    }

    /** An item from the bag used on the party screen: its effect and the gain shown. */
    public final void useItem(int user, int target, int skill, int level) {
        applySkill(user, target, skill, level);
        playSkillEffect(user, target, targetPositions[target], skill, level);
    }

    /**
     * Once after the sound question: the save header, and the tables and pictures the title, load
     * and party screens read.
     */
    public final void reloadSettings() {
        loadSave();
        loadFingerImages();
        loadUi(0);
        loadUi(1);
        readOffset = 0;
        placeNames = readStringBuffers(loadResource("data/place.t", -1));
        readOffset = 0;
        nameTable = readStringMatrix(loadResource("data/name.t", -1));
        readOffset = 0;
        itemNames = readStringMatrix(loadResource("data/item.t", -1));
        byte[] data = loadResource("data/item.d", -1);
        readOffset = 0;
        equipTable = readByteMatrix(data);
        gemTable = readByteMatrix(data);
        skillTable = readByteMatrix(data);
        accessoryTable = readByteMatrix(data);
        itemColors = readByteMatrix(data);
        priceTable = readShortMatrix(data, 2);
        data = loadResource("data/hero.d", -1);
        readOffset = 0;
        heroTable = readByteMatrix(data);
        baseStats = readShortMatrix(data, 2);
        growthTable = readByteMatrix(data);
        learnTable = readByteMatrix(data);
        slotNames = new Image[4];
        for (int i = 0; i < 4; i++) {
            slotNames[i] = loadImageOrNull("data/face/" + i);
        }
        titleImage = loadImageOrNull("data/other/title");
        targetPositions = new byte[4];
        loadShop(0);
    }

    /** Before a load: no party, an empty bag, no money. */
    public final void clearSlot() {
        party = new CharacterData[4];
        slotLists = new Vector[4];
        for (int i = 0; i < 4; i++) {
            slotLists[i] = new Vector();
        }
        ailments = new byte[4];
        playTime = 0;
        endingReached = false;
    }

    /**
     * The party, bag and money of the save (record 4, money from the save header), or for a new
     * game (record 4 empty) the heroes of the hero table with hero 0 in the party and 1000 金.
     */
    public final void refreshStats() {
        byte[] data = recordIO(4, null, 1);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        try {
            for (int m = 0; m < 4; m++) {
                CharacterData c = party[m] = new CharacterData();
                c.attributes = heroTable[m];
                c.levels = new byte[1];
                c.exps = new int[2];
                c.stats = new short[10];
                c.equipment = new byte[14];
                c.skills = new byte[3 + learnTable[m].length];
                if (data[0] == -1) {
                    System.arraycopy(baseStats[m], 0, c.stats, 0, 10);
                    for (int i = 0; i < 14; i++) {
                        c.equipment[i] = (byte) (i < 6 ? -1 : -2);
                    }
                    c.skills[0] = 1;
                    for (c.levels[0] = 1; c.levels[0] <= heroTable[m][0]; c.levels[0]++) {
                        learnSkill(m, 0);
                    }
                    c.levels[0]--;
                    c.exps[1] = expForLevel(c.levels[0] + 1);
                    continue;
                }
                c.levels[0] = in.readByte();
                c.exps[0] = in.readInt();
                c.exps[1] = in.readInt();
                for (int k = 0; k < 10; k++) {
                    c.stats[k] = in.readShort();
                }
                in.readFully(c.equipment);
                in.readFully(c.skills);
                ailments[m] = in.readByte();
            }
            if (data[0] == -1) {
                saveData[8] = 1;
                playTime = 1000;
                return;
            }
            for (int cat = 0; cat < 4; cat++) {
                for (int i = in.readByte(); i > 0; i--) {
                    byte[] e = new byte[cat == 2 ? 3 : 2];
                    in.readFully(e);
                    slotLists[cat].addElement(e);
                }
            }
        } catch (java.io.IOException e) {
        }
        playTime = (saveData[4] & 255) << 24 | (saveData[3] & 255) << 16 | (saveData[2] & 255) << 8 | saveData[1] & 255;
    }

    /** Battle revive: the members' ailments are gone. */
    public final void clearStatus() {
        for (int m = 0; m < 4; m++) {
            ailments[m] = 0;
        }
    }

    // ---- end of party ----



    // ---- battle ----

    public byte battleResult;
    public byte enemyCount;
    public byte[] enemyTypes;
    public byte encounterLevel, encounterLock;
    public byte previousMap;
    /** Cleared when the party gives up a lost battle. */
    public boolean running;

    public final void enterBattle(boolean b) {
    }

    public final void freeResources(boolean b) {
    }

    public final boolean isEffectActive(int i) {
        return false;
    }

    public final void prepareBattle(boolean b) {
    }

    public final void startBattle(boolean b) {
    }

    // ---- end of battle ----
}
