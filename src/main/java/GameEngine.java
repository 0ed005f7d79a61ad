import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
    public byte loadStatus;
    /** The Loader's mode: 0 new game, 3 saved game. */
    public byte loadMode;
    public byte waitFrames;
    public byte sceneId;
    public byte slideViewLines;
    public byte panDir;
    /** -40 SMS shop, 24 game menu, 127 paused after a hide; 0 play. */
    public int inputState;
    public byte slotCount;
    public int loadProgress;
    public Image[] otherImages;
    /** The party's portraits, by hero. */
    public Image[] faceImages;
    public StringBuffer[] placeNames;
    public int gold;

    public GameEngine(FullCanvas screen) {
        if (screen instanceof GameScreen) {
            game = (GameScreen) screen;
        }
        mapScreen = new MapScreen(this);
    }

    /** Ends the intro or a promo: the main menu with its track. */
    public final void returnToMainMenu() {
        game.showMainMenu();
        game.playMusic(game.menuTrack, true);
    }

    /** Play starts (or goes on) on the map: canvas state 30 with the area's track. */
    public final void setPaused(boolean paused) {
        inputState = paused ? 127 : 0;
        game.state = 30;
        mapScreen.playAreaMusic(true);
    }

    /** The soft-key labels: 确定 on the left, 返回 on the right. */
    public final void drawSoftKeys(boolean left, boolean right) {
        if (left) {
            drawShadowText("确定", 4, 240, 36, 0, 0);
        }
        if (right) {
            drawShadowText("返回", 316, 240, 40, 0, 0);
        }
    }

    /** Per-frame play (canvas state 30): the SMS shop while it is open, else the map. */
    public final void updateScene() {
        if (updateBattle()) {
            return;
        }
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).update();
            return;
        }
        if (updateHeld()) {
            return;
        }
        mapScreen.update();
    }

    public final void drawSceneFrame(Graphics g) {
        if (drawBattle(g)) {
            return;
        }
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).paint();
            drawPopup();
            return;
        }
        if (drawHeld(g)) {
            return;
        }
        mapScreen.paint(g);
    }

    public final void handleMenuKey(int key) {
        if (handleBattleKey(key)) {
            return;
        }
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).keyPressed(key);
            return;
        }
        if (keyHeld(key)) {
            return;
        }
        mapScreen.keyPressed(key);
    }

    /** Music track per area index (data/map/music.d). */
    public byte[] areaMusic;
    /** Drawn instead of the tile map while a scene effect is set (script op 46). */
    public StarfieldRenderer backdrop;
    /** Effect animations over the actors and the player (data/effect/0). */
    public AnimationSet effects;
    /** Sequence of the tile effect (playEffect) in effectAnims[0]; -1 or -2: none. */
    public byte effectSequence = -1;
    public boolean effectFlag;
    public byte effectX, effectY;
    /** Screen effect of script op 14 and its tick. */
    public byte effectType, effectTick;
    /** Scene effect of script op 46; above 0 the backdrop replaces the tile map. */
    public byte effectId;
    /** Plate of the area name at the field's top left (drawHud). */
    public Image hudImage;
    /** Frames the showMessage toast still shows; scripts wait for 0. */
    public int messageTimer;
    public int refreshDelay;
    public int romPos;
    /** Input state a menu asks for (24); the next frame enters it (updateHeld). */
    public byte menuId;
    public byte menuIndex, menuPage;
    public byte dialogStep;
    public byte blinkState;
    public byte missionTab;
    /** Nothing advances MapScreen.cheatProgress, so it never reaches this length. */
    public static byte[] cheatCode = new byte[1];
    public static AnimationSet[][] effectAnims;
    public static Object[][] spriteCache;
    private StringBuffer[] popupLines;
    private byte animStep, animTick;
    private AnimationSet sprite;
    private short spriteX, spriteY;
    private byte spriteAnim;

    /**
     * Plays sequence `sequence` of anim once at (x, y), mirrored when dir is 1; true on the frame
     * it ends. One play at a time: the tile effect and the op 49 sprite share the step.
     */
    public final boolean drawAnimation(AnimationSet anim, Object unused, int a, int sequence, int x, int y, int dir, boolean b) {
        drawByteSprite(anim.image, anim.modules, anim.frameRects, anim.sequences[sequence][animStep][0], x, y, dir);
        if (++animTick > anim.sequences[sequence][animStep][1]) {
            animTick = 0;
            if (++animStep >= anim.sequences[sequence].length) {
                animStep = 0;
                return true;
            }
        }
        return false;
    }

    /** The area name on its plate: w pixels of img from (srcX, srcY), drawn at (x, y). */
    public final void drawHud(Image img, int x, int y, int srcX, int srcY, int w) {
        drawRotatedImage(img, srcX, srcY, w, img.getHeight(), x, y, 0, 0, graphics);
        drawShadowText(placeNames[mapScreen.areaIndex].toString(), x + w / 2, y + 1, 17, 0, 0);
    }

    /** An area change's progress: the field's loading bands are drawn at once. */
    public final void showLoadProgress(int step, int unused) {
        loadProgress = step;
        game.repaint();
        game.serviceRepaints();
    }

    /** The showMessage toast, centred, while messageTimer counts down: over the field, an open menu or the SMS shop. */
    public final void drawPopup() {
        if (messageTimer > 0) {
            messageTimer--;
            int top = 114 - popupLines.length * 9;
            drawTab(20, top, 280, popupLines.length * 18 + 12, 2);
            for (int i = 0; i < popupLines.length; i++) {
                String line = popupLines[i].toString();
                drawTextWithMarkers(line, 160 - (stringWidth(line) - measureMarkers(line) >> 1), top + 6 + i * 18, 0, 0);
            }
        }
    }

    /** Plays the op 49 sprite; when it has ended, battleResult -1 lets the script go on. */
    public final void drawScriptSprite() {
        if (sprite != null && drawAnimation(sprite, null, 0, spriteAnim, spriteX, spriteY, 0, false)) {
            sprite = null;
            battleResult = -1;
        }
    }

    public final void finishLoading() {
        loadProgress = 0;
        clearPendingKey();
    }

    public final boolean hasBackdrop() {
        return effectId > 0;
    }

    /** What the field shares: cursor and shadow, effects, the HUD plate, area music and names. */
    public final void initMapResources() {
        loadFingerImages();
        effects = loadAnimation("data/effect/0");
        effectAnims = new AnimationSet[][]{{effects, effects}};
        spriteCache = new Object[1][2];
        hudImage = loadImageOrNull("data/hud");
        readOffset = 0;
        areaMusic = readByteArray(loadResource("data/map/music.d", -1));
        readOffset = 0;
        placeNames = readStringBuffers(loadResource("data/map/place.t", -1));
    }

    /** A sprite set: path.i and, in path.data, its modules, frames and sequences. */
    private AnimationSet loadAnimation(String path) {
        byte[] data = loadResource(path + ".data", -1);
        readOffset = 0;
        return AnimationSet.create(loadImageOrNull(path), readByteMatrix(data), readByteCube(data), readByteCube(data));
    }

    public final void loadSprite(String path, int slot, int n) {
        if (spriteCache[slot][n] == null) {
            spriteCache[slot][n] = loadAnimation(path);
        }
    }

    /** A tile effect: sequence of effectAnims[0] at tile (x, y); paint plays it (drawAnimation). */
    public final void playEffect(int set, int sequence, int x, int y, boolean flag) {
        effectSequence = (byte) sequence;
        effectX = (byte) x;
        effectY = (byte) y;
        effectFlag = flag;
        animStep = animTick = 0;
    }

    /** Script op 49: sequence anim of the sprite in spriteCache[slot][1], at (x, y) from the screen's centre. */
    public final void playSprite(int slot, int anim, int x, int y, boolean b) {
        sprite = (AnimationSet) spriteCache[slot][1];
        spriteAnim = (byte) anim;
        spriteX = (short) (160 + x);
        spriteY = (short) (120 + y);
    }

    /** The per-area text blocks: 0 the NPC names (/name), 1 their talk lines (/talk). */
    public final byte[] readTextBlock(int i) {
        return loadResource(i == 0 ? "name" : "talk", -1);
    }

    /** Script op 16 with 3: the whole field is drawn anew. */
    public final void refreshScene() {
        mapScreen.drawState = 0;
    }

    /** Back from the menus to the field; from the system menu (true) the music it stopped plays again. */
    public final void returnToField(boolean resumeMusic) {
        inputState = 0;
        if (resumeMusic) {
            game.playMusic(game.music.currentTrack, true);
        }
    }

    public final void setMusic(int t) {
        game.playMusic(t, true);
    }

    /** A chest's gain (item id + 1 of the 道具 tab), told as script op 18 tells it. */
    public final void showItemGain(int id, int n) {
        showMessage("获得：" + itemNames[0][id - 1] + " x" + n, 0);
    }

    /** A toast: -1 a longer one (quests, warnings), else a short one. */
    public final void showMessage(String s, int i) {
        popupLines = wrapText(s, 260);
        messageTimer = i < 0 ? 40 : 24;
    }

    /** Script op 46 (effectId set by the script): the starfield starts afresh. */
    public final void setEffect(int id, boolean on) {
        if (backdrop == null) {
            backdrop = new StarfieldRenderer();
        }
        backdrop.clearParticles();
    }

    /**
     * First in updateScene after the SMS shop: a menu that asked for its input state
     * (menuId) enters it, the field drawn once behind it. True while a menu (24) or the pause
     * after a hide (127) holds the field.
     */
    public final boolean updateHeld() {
        if (menuId != 0) {
            mapScreen.repaintNow(menuId);
            menuId = 0;
        }
        return inputState == 24 || inputState == 127;
    }

    /** First in drawSceneFrame after the SMS shop: the pause or the open menu, with the toast, instead of the field. */
    public final boolean drawHeld(Graphics g) {
        if (inputState == 127) {
            fillRectColor(0x2d90ff, 0, 0, 320, 240);
            g.setColor(0xffc300);
            g.drawString("游戏暂停", 160, 118, 33);
            drawStringOn(g, "按0键继续游戏", 160, 122, 17);
            return true;
        }
        if (inputState == 24) {
            mapScreen.graphics = g;
            mapScreen.drawCurrentScreen();
            drawPopup();
            return true;
        }
        return false;
    }

    /** First in handleMenuKey after the SMS shop: 0 ends the pause, the open menu takes the keys. */
    public final boolean keyHeld(int key) {
        if (inputState == 127) {
            if (key == 48) {
                game.playMusic(game.music.currentTrack, true);
                mapScreen.repaintNow(game.returnState);
            }
            clearPendingKey();
            return true;
        }
        if (inputState == 24) {
            mapScreen.dispatchKey(key);
            return true;
        }
        return false;
    }

    /**
     * data/item.d. Per equipment: [0] kind (slot kind - 1), [1] level (0-based), [3] stat, [4] bonus.
     * Per gem: [1] type (2 cannot be forged), [3], [4] and [5], [6] stat and bonus. Per skill (items
     * at 28 + id): [0] item needed, [1] action value (< 0 restores), [2] < 0 whole side, [3], [4]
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
    private byte gainRow, gainTicks;
    private short gainAmount;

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
            drawSoftKeys(true, true);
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
     * Rows cur[1].. of a list with the finger on cur[0]: the shop's stock of a tab (listKind == 3, with
     * prices), else the bag's entries of tab cat (through mapScreen.cache when viaCache).
     */
    public final void drawItemList(byte[] cur, int x, int y, int rows, int count, int cat, int listKind, boolean viaCache) {
        drawFingerSelector(8, y + 2, 295, 20, cur[0] - cur[1]);
        for (int i = cur[1]; i < cur[1] + rows && i < count; i++) {
            int yy = y + 20 * (i - cur[1]);
            if (listKind == 3) {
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
        if (gainTicks > 0 && targetPositions[member] == gainRow) {
            drawNumber("+" + gainAmount, x - 28, y, 0, 1);
            gainTicks--;
            targetReady = false;
        }
    }

    /** The price of a purchase or inlay awaiting its second confirmation. */
    public final void drawMessageBox(int y, boolean softKeys, int color, int d) {
        drawTab(60, y, 200, 52, 2);
        drawShadowText("需要" + price + "金", 160, y + 8, 17, color, 0);
        drawShadowText("确定吗？", 160, y + 28, 17, 0, 0);
        if (softKeys) {
            drawSoftKeys(true, true);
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
    public final boolean hasSocket(int g1, int g2, int n) {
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
        if (gold < price) {
            showMessage("金钱不足", 0);
            return false;
        }
        gold -= price;
        return true;
    }

    /** Starts the gain shown on the party screen at the target's row. */
    public final void playSkillEffect(int user, int target, int position, int skill, int level) {
        gainRow = (byte) position;
        gainAmount = (short) -(skillTable[skill][1] * level);
        gainTicks = 12;
    }

    /** After an equipment change: HP and MP stay within their maxima. */
    public final void clampHpMp(int m) {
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
            saveData[i + 1] = (byte) (gold >> (i << 3));
        }
        recordIO(7, saveData, 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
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
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordIO(4, bytes.toByteArray(), 2);
        mapScreen.saveMap();
    }

    /** Accessory put on or taken off: its bonus joins or leaves the member's stats. */
    public final void applyAccessoryBonus(int m, int item, boolean on) {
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
    public final void loadGameData() {
        loadSave();
        loadFingerImages();
        loadUi(0);
        loadUi(1);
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
        faceImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            faceImages[i] = loadImageOrNull("data/face/" + i);
        }
        titleImage = loadImageOrNull("data/other/title");
        targetPositions = new byte[4];
    }

    /** Before a load: no party, an empty bag, no money. */
    public final void clearPartyAndBag() {
        party = new CharacterData[4];
        slotLists = new Vector[4];
        for (int i = 0; i < 4; i++) {
            slotLists[i] = new Vector();
        }
        ailments = new byte[4];
        gold = 0;
        endingReached = false;
    }

    /**
     * The party, bag and money of the save (record 4, money from the save header), or for a new
     * game (record 4 empty) the heroes of the hero table with hero 0 in the party and 1000 金.
     */
    public final void loadParty() {
        byte[] data = recordIO(4, null, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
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
                gold = 1000;
                return;
            }
            for (int cat = 0; cat < 4; cat++) {
                for (int i = in.readByte(); i > 0; i--) {
                    byte[] e = new byte[cat == 2 ? 3 : 2];
                    in.readFully(e);
                    slotLists[cat].addElement(e);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        gold = (saveData[4] & 255) << 24 | (saveData[3] & 255) << 16 | (saveData[2] & 255) << 8 | saveData[1] & 255;
    }

    /** Battle revive: the members' ailments are gone. */
    public final void clearAilments() {
        for (int m = 0; m < 4; m++) {
            ailments[m] = 0;
        }
    }

    /** -2 no fight (script op 49 waits on -2/-1 for its sprite), 0 fighting, 1 won, 2 lost. */
    public byte battleResult = -2;
    public byte enemyCount;
    /** The enemies' kinds (a script puts boss list rows or a kind here before startBattle). */
    public byte[] enemyTypes;
    /** The party's size as of the last fight: 1 gives 1-2 enemies, 2 gives 1-3, more 2-4. */
    public byte lastPartySize = 1, encounterLock;
    public byte previousMap;
    /** Cleared when the party gives up a lost battle. */
    public boolean running;
    /** Item and skill effects: [0] halves the encounter wait, [1] keeps encounters away. */
    public boolean[] itemEffects = new boolean[2];
    /** The enemy table (data/enemy.d): names, and per kind [HP, attack, defence, exp, money] per level, drop item, drop %. */
    private StringBuffer[] enemyNames;
    private byte[][] enemyTable;
    private Image[] enemyImages;
    /** Per enemy, laid out as a hero's stats: [0] HP, [4] attack, [5] defence, [6] exp, [7] money. */
    public short[][] enemyStats;
    /** 0 command, 1 skill list, 2 item list, 3 target, 4 message, 5 victory. */
    public byte battleStep;
    /** Who acts: 0..3 a member, 4 + i enemy i; battleTarget in the same numbering. */
    public byte battleTurn;
    private byte battleTarget;
    private byte command;
    private byte[] listCursor = new byte[2];
    private byte battleTimer;
    private String battleText;
    private boolean randomBattle;

    /** The fight begins; random tells an encounter from a scripted fight. */
    public final void enterBattle(boolean random) {
        randomBattle = random;
        running = true;
        battleResult = 0;
        battleTurn = -1;
        say("遇到" + enemyNames[enemyTypes[0]] + "！");
    }

    /** Drops the enemy pictures; all drops the enemy table as well. */
    public final void freeResources(boolean all) {
        enemyImages = null;
        if (all) {
            enemyTable = null;
        }
    }

    public final boolean isEffectActive(int i) {
        return itemEffects[i];
    }

    /**
     * Sets up enemyCount enemies: after script op 19 enemyTypes are rows of the boss list
     * ([kind, level]), after op 20 kinds at the area's level; else they come from one of the
     * area's encounter groups (encounterKinds, encounterLevels).
     */
    public final void prepareBattle(boolean scripted) {
        if (enemyTable == null) {
            readOffset = 0;
            byte[] data = loadResource("data/enemy.d", -1);
            enemyNames = readStringBuffers(data);
            enemyTable = readByteMatrix(data);
        }
        if (!scripted) {
            enemyTypes = new byte[enemyCount];
        }
        int group = randomInt(encounterKinds.length);
        enemyStats = new short[enemyCount][8];
        enemyImages = new Image[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            int level = areaParams[0];
            if (bossEnemies != null) {
                level = bossEnemies[enemyTypes[i]][1];
                enemyTypes[i] = bossEnemies[enemyTypes[i]][0];
            } else if (!scripted) {
                int pick = randomInt(encounterKinds[group].length);
                enemyTypes[i] = encounterKinds[group][pick];
                level = encounterLevels[group][pick];
            }
            byte[] row = enemyTable[enemyTypes[i]];
            short[] s = enemyStats[i];
            s[0] = (short) (row[0] * level);
            s[4] = (short) (row[1] * level);
            s[5] = (short) (row[2] * level);
            s[6] = (short) (row[3] * level);
            s[7] = (short) (row[4] * level);
            enemyImages[i] = loadImageOrNull("data/enemy/" + enemyTypes[i]);
        }
    }

    /** A scripted fight (ops 19, 20) with the enemies the script has named. */
    public final void startBattle(boolean random) {
        prepareBattle(!random);
        enterBattle(random);
    }

    /** Per frame while a fight runs (not while the SMS shop is open): false hands the frame on. */
    public final boolean updateBattle() {
        if (battleResult < 0 || inputState == -40) {
            return false;
        }
        if (battleResult == 2) {
            // The revive offer has closed: bought, the fight goes on; given up, the game is over.
            if (running) {
                battleResult = 0;
                nextTurn();
            } else {
                battleResult = -2;
                returnToMainMenu();
            }
        } else if (battleStep == 4 && --battleTimer == 0) {
            if (!anyAlive(4, 4 + enemyCount)) {
                win();
            } else if (!anyAlive(0, 4)) {
                battleResult = 2;
                SmsShopMenu.getInstance(this).open(2, true);
            } else {
                nextTurn();
            }
        }
        return true;
    }

    public final boolean drawBattle(Graphics g) {
        if (battleResult < 0 || inputState == -40) {
            return false;
        }
        setGraphics(g);
        fillRectColor(0x4a7a3a, 0, 0, 320, 240);
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStats[i][0] > 0) {
                int x = 160 + (2 * i + 1 - enemyCount) * 36;
                drawImageAt(enemyImages[i], x, 100, 33, 0);
                drawShadowText(enemyNames[enemyTypes[i]] + " " + enemyStats[i][0], x, 102, 17, battleStep == 3 && battleTarget == i + 4 ? 1 : 0, 0);
            }
        }
        drawTab(88, 168, 232, 72, 1);
        for (int m = 0, row = 0; m < 4; m++) {
            if ((saveData[8] & 1 << m) != 0) {
                short[] s = party[m].stats;
                int y = 174 + row++ * 16;
                drawShadowText(nameTable[0][m] + "  生命" + s[0] + "/" + s[2] + "  魔法" + s[1] + "/" + s[3], 100, y, 20,
                        battleStep == 3 && battleTarget == m ? 1 : m == battleTurn ? 14 : s[0] > 0 ? 0 : 12, 0);
            }
        }
        if (battleStep < 4) {
            drawMenu(new String[]{"攻击", "技能", "道具"}, 4, 168, 80, 20, 0, 1, command, false);
            if (battleStep == 1 || battleStep == 2 || battleStep == 3 && command > 0) {
                int count = listSize();
                String[] rows = new String[count < 3 ? count : 3];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = listEntry(listCursor[1] + i);
                }
                drawMenu(rows, 4, 158 - rows.length * 20, 150, 20, 0, 1, listCursor[0] - listCursor[1], false);
                drawScrollBar(156, 158 - rows.length * 20, rows.length * 20 + 8, listCursor[0], count - 1);
            }
        }
        if (battleStep == 5) {
            StringBuffer[] lines = wrapText(battleText, 0);
            drawTab(40, 40, 240, lines.length * 18 + 10, 2);
            for (int i = 0; i < lines.length; i++) {
                drawShadowText(lines[i].toString(), 160, 45 + i * 18, 17, 0, 0);
            }
            drawSoftKeys(true, false);
        } else if (battleText != null) {
            drawTab(0, 0, 320, 22, 2);
            drawShadowText(battleText, 160, 3, 17, 0, 0);
        }
        return true;
    }

    /** Keys while a fight runs: up/down pick, left/right pick a target, 5 or the left soft key confirm, the right one goes back. */
    public final boolean handleBattleKey(int key) {
        if (battleResult < 0 || inputState == -40) {
            return false;
        }
        if (game.throttleKey()) {
            return true;
        }
        if (battleStep == 5 && isConfirmKey(key)) {
            clearPendingKey();
            endBattle();
        } else if (battleStep == 0 && isUpDownKey(key)) {
            command = cycleValue(command, 0, 2, key);
        } else if ((battleStep == 1 || battleStep == 2) && isUpDownKey(key)) {
            updateIndex(listCursor, 0, listSize(), 3, key);
        } else if (battleStep == 3 && (isUpDownKey(key) || isLeftRightKey(key))) {
            pickTarget(key);
        } else if (battleStep < 4 && isRightSoftKey(key)) {
            clearPendingKey();
            battleStep = battleStep == 3 ? command : 0;
        } else if (battleStep < 4 && isConfirmKey(key)) {
            clearPendingKey();
            choose();
        }
        return true;
    }

    private void choose() {
        CharacterData c = party[battleTurn];
        if (battleStep == 0) {
            if (command == 0) {
                aim(true);
            } else if (command == 1 ? c.skills[0] > 1 : countItems(0) > 0) {
                battleStep = command;
                listCursor[0] = listCursor[1] = 0;
            }
        } else if (battleStep == 3) {
            act();
        } else if (command == 2) {
            aim(false);
        } else {
            byte[] skill = skillTable[c.skills[(listCursor[0] << 1) + 3]];
            if (c.stats[1] < skill[3] + skill[4] * c.skills[(listCursor[0] << 1) + 4]) {
                battleText = "魔法值不足，无法施放该技能！";
            } else if (skill[0] != -1 && findItem(0, skill[0]) == -1) {
                battleText = "道具不足，无法施放该技能！";
            } else if (skill[2] < 0) {
                act();
            } else {
                aim(skill[1] >= 0);
            }
        }
    }

    /** The target cursor on the first living enemy (foe) or member. */
    private void aim(boolean foe) {
        battleStep = 3;
        battleTarget = (byte) (foe ? 3 + enemyCount : 3);
        pickTarget(-2);
    }

    private void pickTarget(int key) {
        boolean foe = battleTarget > 3;
        do {
            battleTarget = cycleValue(battleTarget, foe ? 4 : 0, foe ? 3 + enemyCount : 3, key);
        } while (!anyAlive(battleTarget, battleTarget + 1));
    }

    /** The member's choice takes effect: an attack or offensive skill (action value 0 or above) hits the target enemy, or every living one for a whole-side skill; restoring skills and items go through the party's applySkill/useItem. */
    private void act() {
        CharacterData c = party[battleTurn];
        String text = nameTable[0][battleTurn].toString();
        if (command == 0) {
            text += "攻击" + strike(c.stats[4], battleTarget);
        } else if (command == 1) {
            byte id = c.skills[(listCursor[0] << 1) + 3];
            byte level = c.skills[(listCursor[0] << 1) + 4];
            byte[] skill = skillTable[id];
            c.stats[1] -= skill[3] + skill[4] * level;
            if (skill[0] != -1) {
                removeItem(0, findItem(0, skill[0]), 1);
            }
            text += "施放" + nameTable[2][id];
            boolean restores = skill[1] < 0;
            for (int t = restores ? 0 : 4; t < (restores ? 4 : 4 + enemyCount); t++) {
                if (anyAlive(t, t + 1) && (skill[2] < 0 || t == battleTarget)) {
                    if (restores) {
                        applySkill(battleTurn, t, id, level);
                    } else {
                        text += strike(c.stats[4] + skill[1] * level, t);
                    }
                }
            }
        } else {
            byte id = getSlotData(0, listCursor[0])[0];
            text += "使用" + itemNames[0][id];
            removeItem(0, listCursor[0], 1);
            useItem(battleTurn, battleTarget, id + 28, 1);
        }
        say(text);
    }

    /** A hit with the power given on fighter t: power less defence and a little luck, at least 1. */
    private String strike(int power, int t) {
        short[] s = t < 4 ? party[t].stats : enemyStats[t - 4];
        int damage = power - s[5] + randomInt(3);
        if (damage < 1) {
            damage = 1;
        }
        s[0] = (short) (s[0] > damage ? s[0] - damage : 0);
        return "，" + (t < 4 ? nameTable[0][t] : enemyNames[enemyTypes[t - 4]]) + "受到" + damage + "点伤害";
    }

    /** The next living fighter in turn: a member chooses, an enemy strikes a random living member. */
    private void nextTurn() {
        do {
            if (++battleTurn >= 4 + enemyCount) {
                battleTurn = 0;
            }
        } while (!anyAlive(battleTurn, battleTurn + 1));
        if (battleTurn < 4) {
            battleStep = 0;
            battleText = null;
            return;
        }
        int m;
        do {
            m = randomInt(4);
        } while (!anyAlive(m, m + 1));
        say(enemyNames[enemyTypes[battleTurn - 4]] + "攻击" + strike(enemyStats[battleTurn - 4][4], m));
    }

    /** Whether a fighter from..to-1 stands (0..3 present members, 4.. enemies). */
    private boolean anyAlive(int from, int to) {
        for (int t = from; t < to; t++) {
            if (t < 4 ? (saveData[8] & 1 << t) != 0 && party[t].stats[0] > 0 : enemyStats[t - 4][0] > 0) {
                return true;
            }
        }
        return false;
    }

    private void say(String text) {
        battleText = text;
        battleStep = 4;
        battleTimer = 12;
    }

    private int listSize() {
        return command == 1 ? party[battleTurn].skills[0] - 1 : countItems(0);
    }

    private String listEntry(int i) {
        if (command == 1) {
            return nameTable[2][party[battleTurn].skills[(i << 1) + 3]].toString();
        }
        byte id = getSlotData(0, i)[0];
        return itemNames[0][id] + " x" + getItemCount(0, id);
    }

    /** Victory: each living member gains the experience (doubled once bought) and levels up to the cap (30, 60 once bought); money and drops go to the party. */
    private void win() {
        battleResult = 1;
        battleStep = 5;
        int exp = 0, money = 0;
        String text = "";
        for (int i = 0; i < enemyCount; i++) {
            byte[] row = enemyTable[enemyTypes[i]];
            exp += enemyStats[i][6];
            money += enemyStats[i][7];
            if (row[5] != -1 && randomInt(100) < row[6]) {
                addItem(0, row[5], 1);
                text += "#n获得：" + itemNames[0][row[5]];
            }
        }
        exp <<= mapScreen.bagLimits[4];
        gold += money;
        text = "战斗胜利！#n经验+" + exp + "  金钱+" + money + text;
        learnedSkills = new byte[]{-2, -2, -2, -2};
        lastPartySize = 0;
        for (int m = 0; m < 4; m++) {
            if ((saveData[8] & 1 << m) != 0) {
                lastPartySize++;
            }
            if (!anyAlive(m, m + 1)) {
                continue;
            }
            CharacterData c = party[m];
            c.exps[0] += exp;
            byte level = c.levels[0];
            while (c.exps[0] >= c.exps[1] && c.levels[0] < (mapScreen.bagLimits[2] == 1 ? 60 : 30)) {
                levelUpStats(c.stats, m, c.levels[0]++, true);
                learnSkill(m, learnedSkills[m]);
                c.exps[1] = expForLevel(c.levels[0] + 1);
            }
            if (c.levels[0] > level) {
                text += "#n" + nameTable[0][m] + "升到" + c.levels[0] + "级";
            }
            if (learnedSkills[m] != -2) {
                showSkillLearned(m);
            }
        }
        learnedSkills = null;
        battleText = text;
    }

    /** Back to the map: a scripted fight reloads the area's encounter data (op 20 returns to previousMap first). */
    private void endBattle() {
        battleResult = -2;
        battleText = null;
        freeResources(false);
        if (!randomBattle) {
            if (bossEnemies == null) {
                mapScreen.areaIndex = previousMap;
            }
            loadMap(mapScreen.areaIndex, true);
        }
        mapScreen.mode = 0;
    }
}
