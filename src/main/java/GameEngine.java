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
