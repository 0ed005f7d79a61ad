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
        if (updateBattle()) { return; }
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).update();
            return;
        }
        mapScreen.update();
    }

    public final void drawSceneFrame(Graphics g) {
        if (drawBattle(g)) { return; }
        if (inputState == -40) {
            SmsShopMenu.getInstance(this).paint();
            return;
        }
        mapScreen.paint(g);
    }

    public final void handleMenuKey(int key) {
        if (handleBattleKey(key)) { return; }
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

    /** -2 no fight (script op 49 waits on -2/-1 for its sprite), 0 fighting, 1 won, 2 lost. */
    public byte battleResult = -2;
    public byte enemyCount;
    /** The enemies' kinds (a script puts boss list rows or a kind here before startBattle). */
    public byte[] enemyTypes;
    /** The party's size as of the last fight: 1 gives 1-2 enemies, 2 gives 1-3, more 2-4. */
    public byte encounterLevel = 1, encounterLock;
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
    private byte[] battleList = new byte[2];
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
     * area's encounter groups (mapLayer1 kinds, mapLayer2 levels).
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
        int group = randomInt(mapLayer1.length);
        enemyStats = new short[enemyCount][8];
        enemyImages = new Image[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            int level = mapFlags[0];
            if (bossLayer != null) {
                level = bossLayer[enemyTypes[i]][1];
                enemyTypes[i] = bossLayer[enemyTypes[i]][0];
            } else if (!scripted) {
                int pick = randomInt(mapLayer1[group].length);
                enemyTypes[i] = mapLayer1[group][pick];
                level = mapLayer2[group][pick];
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
                startScene();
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
                    rows[i] = listEntry(battleList[1] + i);
                }
                drawMenu(rows, 4, 158 - rows.length * 20, 150, 20, 0, 1, battleList[0] - battleList[1], false);
                drawHealthBar(156, 158 - rows.length * 20, rows.length * 20 + 8, battleList[0], count - 1);
            }
        }
        if (battleStep == 5) {
            StringBuffer[] lines = wrapText(battleText, 0);
            drawTab(40, 40, 240, lines.length * 18 + 10, 2);
            for (int i = 0; i < lines.length; i++) {
                drawShadowText(lines[i].toString(), 160, 45 + i * 18, 17, 0, 0);
            }
            drawFrame(true, false);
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
        if (game.acceptKeyRepeat()) {
            return true;
        }
        if (battleStep == 5 && isConfirmKey(key)) {
            resetFlags();
            endBattle();
        } else if (battleStep == 0 && isUpKey(key)) {
            command = cycleValue(command, 0, 2, key);
        } else if ((battleStep == 1 || battleStep == 2) && isUpKey(key)) {
            updateIndex(battleList, 0, listSize(), 3, key);
        } else if (battleStep == 3 && (isUpKey(key) || isDownKey(key))) {
            pickTarget(key);
        } else if (battleStep < 4 && isClearKey(key)) {
            resetFlags();
            battleStep = battleStep == 3 ? command : 0;
        } else if (battleStep < 4 && isConfirmKey(key)) {
            resetFlags();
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
                battleList[0] = battleList[1] = 0;
            }
        } else if (battleStep == 3) {
            act();
        } else if (command == 2) {
            aim(false);
        } else {
            byte[] skill = skillTable[c.skills[(battleList[0] << 1) + 3]];
            if (c.stats[1] < skill[3] + skill[4] * c.skills[(battleList[0] << 1) + 4]) {
                battleText = "魔法值不足，无法施放该技能！";
            } else if (skill[0] != -1 && findItem(0, skill[0]) == -1) {
                battleText = "道具不足，无法施放该技能！";
            } else if (skill[2] < 0) {
                act();
            } else {
                aim(skill[1] < 0);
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

    /** The member's choice takes effect: an attack or offensive skill (action value below 0) hits the target; other skills and items go through the party's applySkill/useItem. */
    private void act() {
        CharacterData c = party[battleTurn];
        String text = nameTable[0][battleTurn].toString();
        if (command == 0) {
            text += "攻击" + strike(c.stats[4], battleTarget);
        } else if (command == 1) {
            byte id = c.skills[(battleList[0] << 1) + 3];
            byte level = c.skills[(battleList[0] << 1) + 4];
            byte[] skill = skillTable[id];
            c.stats[1] -= skill[3] + skill[4] * level;
            if (skill[0] != -1) {
                removeItem(0, findItem(0, skill[0]), 1);
            }
            text += "施放" + nameTable[2][id];
            if (skill[1] < 0) {
                text += strike(c.stats[4] - skill[1] * level, battleTarget);
            } else {
                for (int m = 0; m < 4; m++) {
                    if (anyAlive(m, m + 1) && (skill[2] < 0 || m == battleTarget)) {
                        applySkill(battleTurn, m, id, level);
                    }
                }
            }
        } else {
            byte id = getSlotData(0, battleList[0])[0];
            text += "使用" + itemNames[0][id];
            removeItem(0, battleList[0], 1);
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
        playTime += money;
        text = "战斗胜利！#n经验+" + exp + "  金钱+" + money + text;
        learnedSkills = new byte[]{-2, -2, -2, -2};
        encounterLevel = 0;
        for (int m = 0; m < 4; m++) {
            if ((saveData[8] & 1 << m) != 0) {
                encounterLevel++;
            }
            if (!anyAlive(m, m + 1)) {
                continue;
            }
            CharacterData c = party[m];
            c.exps[0] += exp;
            byte level = c.levels[0];
            while (c.exps[0] >= c.exps[1] && c.levels[0] < (mapScreen.bagLimits[2] == 1 ? 60 : 30)) {
                c.exps[1] = expForLevel(c.levels[0] + 1);
                levelUpStats(c.stats, m, c.levels[0]++, true);
                learnSkill(m, learnedSkills[m]);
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
            if (bossLayer == null) {
                mapScreen.areaIndex = previousMap;
            }
            loadMap(mapScreen.areaIndex, true);
        }
        mapScreen.mode = 0;
    }

    // ---- end of battle ----
}
