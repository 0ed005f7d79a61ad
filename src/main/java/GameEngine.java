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

    /** Music track per area index (data/map/music.d). */
    public byte[] areaMusic;
    /** Drawn instead of the tile map while a scene effect is set (script op 46). */
    public StarfieldRenderer backdrop;
    /** Effect animations over the actors and the player (data/effect/0). */
    public AnimationSet effects;
    /** Sequence of the tile effect (playEffect) in effectAnims[0]; -1 or -2: none. */
    public byte effectFrame = -1;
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
    public final void drawLoading(int step, int unused) {
        loadProgress = step;
        game.repaint();
        game.serviceRepaints();
    }

    /** The showMessage toast, centred, while messageTimer counts down. */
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
    public final void drawStatus() {
        if (sprite != null && drawAnimation(sprite, null, 0, spriteAnim, spriteX, spriteY, 0, false)) {
            sprite = null;
            battleResult = -1;
        }
    }

    public final void finishLoading() {
        loadProgress = 0;
        resetFlags();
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
        effectFrame = (byte) sequence;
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
    public final void setMenuVisible(boolean b) {
        inputState = 0;
        if (b) {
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
     * Core hook, first in updateScene after the SMS shop: a menu that asked for its input state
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

    /** Core hook, first in drawSceneFrame after the SMS shop: the pause or the open menu instead of the field. */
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
            return true;
        }
        return false;
    }

    /** Core hook, first in handleMenuKey after the SMS shop: 0 ends the pause, the open menu takes the keys. */
    public final boolean keyHeld(int key) {
        if (inputState == 127) {
            if (key == 48) {
                game.playMusic(game.music.currentTrack, true);
                mapScreen.repaintNow(game.returnState);
            }
            resetFlags();
            return true;
        }
        if (inputState == 24) {
            mapScreen.dispatchKey(key);
            return true;
        }
        return false;
    }

    // ---- end of world ----



    // ---- party ----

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

    public final void addEquipment(int item, int gem1, int gem2) {
    }

    public final void addItem(int cat, int id, int count) {
    }

    public final void applyBonus(short[] d, int from, int member, int slot, int item, int gem1, int gem2, int sign, boolean b) {
    }

    public final void applySkill(int user, int target, int skill, int level) {
    }

    public final int averageLevel() {
        return 0;
    }

    public final boolean canUseItem(int id) {
        return false;
    }

    public final int countItems(int cat) {
        return 0;
    }

    public final void drawBar(int x, int y, int w, int member, int kind) {
    }

    public final void drawBuyBox(int y, boolean b, int cat, int item) {
    }

    public final void drawItem(int x, int y, int a, int b, int c, boolean d) {
    }

    public final void drawItemList(byte[] cur, int x, int y, int rows, int count, int cat, int a, boolean b) {
    }

    public final void drawMember(int member, int x, int y, int a) {
    }

    public final void drawMemberState(int x, int y, int a, int member, boolean b) {
    }

    public final void drawMessageBox(int y, boolean b, int c, int d) {
    }

    public final void drawNumber(String s, int x, int y, int style) {
    }

    public final int expForLevel(int level) {
        return 0;
    }

    public final int findItem(int cat, int id) {
        return 0;
    }

    public final String gemName(int gem) {
        return null;
    }

    public final int getItemCount(int cat, int id) {
        return 0;
    }

    public final int getPrice(int id, int cat, boolean buy) {
        return 0;
    }

    public final byte[] getSlotData(int cat, int pos) {
        return null;
    }

    public final boolean hasFreeSocket(int g1, int g2, int n) {
        return false;
    }

    public final int itemIdOf(int type, int pos) {
        return 0;
    }

    public final void learnSkill(int member, int skill) {
    }

    public final void levelUpStats(short[] stats, int member, int level, boolean b) {
    }

    public final boolean pay(int a, int b, boolean c) {
        return false;
    }

    public final void playSkillEffect(int a, int b, int c, int d, int e) {
    }

    public final void refreshEquipment(int m) {
    }

    public final void removeItem(int cat, int pos, int n) {
    }

    public final void restoreParty() {
    }

    public final void saveGame() {
    }

    public final void setEquipped(int m, int item, boolean b) {
    }

    public final void setGemSlot(int pos, int gem, int k) {
    }

    public final void setPartyMember(int m, boolean b) {
    }

    public final void showSkillLearned(int m) {
    }

    public final void useItem(int a, int b, int c, int d) {
    }

    public final void reloadSettings() {
        loadSave();
    }

    public final void clearSlot() {
    }

    public final void refreshStats() {
    }

    public final void clearStatus() {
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
