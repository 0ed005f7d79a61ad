/*
 * Plays the party's menus in one continuous game, driven only through key codes, and reads the
 * results from the engine's public fields. The first test starts the game and keeps the engine and
 * the lead hero in static fields. The later tests reuse them, so gold, items and equipment carry
 * from one test to the next, and the name-ascending method order is required. Most money checks
 * can be traced back to the 3000 gold set in the first test.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The party's menus from a new game, in order: shop, bag, equipment, gems, forging, skills and
 * status, missions and world map, save and continue; then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest extends GameTestBase {

    /**
     * The engine from the first test; each later test reads and changes it without starting a new
     * game.
     */
    static GameEngine e;
    /**
     * Party slot 0 as it stood after newGame; the continue test reloads it after a load replaces
     * the party.
     */
    static CharacterData hero;

    /**
     * Presses each code in turn, so one call can walk a whole menu path.
     */
    static void keys(int... codes) {
        for (int k : codes) {
            press(k);
        }
    }

    /**
     * The open menu page's number, which the assertions compare with a value for each screen (10
     * shop, 2 bag, 3 equipment, 4 skills, 5 status).
     */
    static int screenNo() {
        return GameEngine.mapScreen.menuScreen;
    }

    @Test
    public void a_shopSellsForMoneyAndRefusesWhenMoneyIsShort() {
        newGame();
        e = screen.view;
        hero = GameEngine.party[0];
        // saveData[8] is 1 here and becomes 3 once the second member joins in the hunter's test.
        assertEquals(1, e.saveData[8]);
        assertEquals(1000, e.gold);
        // Extra gold so every purchase below fits, which sets the figures traced later: two 回春药 at
        // 50 each leave 2900.
        e.gold = 3000;
        keys(-6, -2, 53);                    // system menu, 随身商店
        assertEquals(10, screenNo());
        keys(53, -4, 53);                    // 回春药, quantity 2
        assertEquals(2, e.getItemCount(0, 0));
        assertEquals(2900, e.gold);
        // On the gem tab, three presses of -4 raise the quantity from 1 to 4.
        keys(-4, 53, -4, -4, -4, 53);        // 宝石: 红玉石 x4
        keys(-4, 53, 53);                    // 装备: 铁剑
        keys(-4, 53, 53);                    // 饰品: 护身符
        assertEquals(4, e.getItemCount(1, 0));
        assertEquals(1, e.getItemCount(2, 0));
        // The gems, the sword and the amulet together cost 1650, taking gold from 2900 to 1250.
        assertEquals(1250, e.gold);
        // Four rings at 400 each cost 1600, which is more than the 1250 held, so the purchase is
        // refused and nothing changes.
        keys(-2, 53, -4, -4, -4, 53);        // 疾风戒 x4 costs 1600
        assertEquals(0, e.getItemCount(3, 1));
        assertEquals(1250, e.gold);
        // A positive messageTimer means the refusal toast is still on screen.
        assertTrue("金钱不足 is raised", e.messageTimer > 0);
        // The toast has to count down while the shop stays open, rather than waiting for the
        // field.
        waitFor("金钱不足 shows in the open shop", () -> e.messageTimer == 0);
        assertEquals(10, screenNo());
        // Three presses of the right soft key close the shop and its menus; the timer must already
        // be at zero on the field.
        keys(-7, -7, -7);
        assertEquals("none waits for the field", 0, e.messageTimer);
    }

    @Test
    public void b_bagUsesAnItemOnAHero() {
        // Set low so that the item's effect can be seen: HP goes from 50 to 120.
        hero.stats[0] = 50;
        keys(51, -3);                        // key 3: the bag, on 道具
        assertEquals(2, screenNo());
        // sceneId 0 is the bag's first tab, and its list is counted with countItems(0).
        assertEquals(0, e.sceneId);
        assertEquals(1, e.countItems(0));
        // The first tab holds up to 60 kinds; the full-bag test lowers this limit and then
        // restores it.
        assertEquals(60, GameEngine.mapScreen.bagLimits[0]);
        assertTrue(e.wrappedLines[0].toString().startsWith("回春药"));
        keys(53, 53);                        // the party screen, used on 塞西尔
        assertEquals(8, screenNo());
        assertEquals(120, hero.stats[0]);
        // Using one potion takes the stack from 2 to 1.
        assertEquals(1, e.getItemCount(0, 0));
        // Gives the use feedback time to finish before the keys close the menus.
        pause(1000);
        keys(-7, -7);
        assertEquals(6, screenNo());
    }

    @Test
    public void c_equipmentShowsTheStatChangeThenPutsTheWeaponOn() {
        keys(-2, 53, 53, -2);                // 装备, slot 0, the list on 铁剑
        assertEquals(3, screenNo());
        // Before equipping, the preview row shows the attack that would result, 17, while stats[4]
        // is still 12.
        assertEquals("17", GameEngine.pageText1[2].toString());
        assertEquals(12, hero.stats[4]);
        keys(53);
        assertEquals(17, hero.stats[4]);
        assertEquals(0, hero.equipment[0]);
        // The only sword leaves the bag once it is worn, so the equipment tab is empty.
        assertEquals(0, e.countItems(2));
        // Moves down four rows to slot 4 and puts on the amulet, which sets stats[5] to 11.
        keys(-2, -2, -2, -2, 53, -2, 53);    // slot 4: 护身符
        assertEquals(0, hero.equipment[4]);
        assertEquals(11, hero.stats[5]);
    }

    @Test
    public void d_gemIsInlaidForAFeeAndTakenOut() {
        // Four presses of -1 go back up to slot 0, the sword, and then open its gem list.
        keys(-1, -1, -1, -1, 53, -2, 53);    // slot 0, 镶嵌: the gems that fit
        keys(53, 53);                        // 红玉石, socket 1: the fee asked
        // confirmState 1 is the fee question that must be confirmed before anything changes.
        assertEquals(1, e.confirmState);
        // The fee is 150, so confirming takes gold from 1250 to 1100.
        assertEquals(150, e.price);
        keys(53);
        assertEquals(0, hero.equipment[6]);
        // The red gem adds 5 to the sword's 17.
        assertEquals(22, hero.stats[4]);
        assertEquals(1100, e.gold);
        assertEquals(3, e.getItemCount(1, 0));
        keys(53, -2, -2, 53, -1, 53);        // 取出, socket 1
        // -1 marks an empty socket; taking the gem out costs nothing and returns it to the bag (3
        // back to 4).
        assertEquals(-1, hero.equipment[6]);
        assertEquals(17, hero.stats[4]);
        assertEquals(4, e.getItemCount(1, 0));
        keys(-7);
    }

    @Test
    public void e_threeGemsAreForgedIntoTheNextOne() {
        // Forging is reached from the bag's gem tab and asks a price before it is confirmed.
        keys(-1, 53, -4, 53, 53);            // 背包, 宝石, 合成: the price asked
        assertEquals(1000, e.price);
        keys(53);
        // Three of the four red gems are used up, leaving one, and one gem of the next kind, at
        // index 1, is made.
        assertEquals(1, e.getItemCount(1, 0));
        assertEquals(1, e.getItemCount(1, 1));
        // 1100 minus the 1000 forging price.
        assertEquals(100, e.gold);
        keys(-7);
    }

    @Test
    public void f_skillHealsAndStatusShowsTheStats() {
        keys(-2, -2, 53);                    // 技能
        assertEquals(4, screenNo());
        assertTrue(e.wrappedLines[0].toString().startsWith("火球术"));
        keys(-2);
        assertTrue(e.wrappedLines[0].toString().startsWith("治愈术"));
        // HP is lowered again so the heal shows: 50 becomes 90, and stats[1] drops to 32.
        hero.stats[0] = 50;
        keys(53, 53);
        assertEquals(90, hero.stats[0]);
        assertEquals(32, hero.stats[1]);
        pause(1000);
        keys(-7, -7, -2, 53);                // 状态
        assertEquals(5, screenNo());
        // The status page's first row shows the attack of 17 that the sword gives once the gem is
        // out.
        assertEquals("17", GameEngine.pageText1[0].toString());
        keys(-7);
    }

    @Test
    public void g_saveWritesTheHeader() {
        keys(-1, -1, -1, -1, 53, 53);        // 保存进度
        // Mode 1 reads record 7, which is where the save writes its header.
        byte[] header = e.recordIO(7, null, 1);
        // Byte 0 holds the area, 78.
        assertEquals(78, header[0]);
        // Bytes 1 and 2 hold the gold in little-endian order: 100 is 100 + 0 × 256, the amount
        // left after forging.
        assertEquals(100, header[1] & 255 | (header[2] & 255) << 8);
        // Byte 8 matches the saveData[8] value of 1 asserted at the start.
        assertEquals(1, header[8]);
    }

    @Test
    public void h_missionsAndWorldMap() {
        // Key 1 opens the mission screen, mode 25, on the main quest.
        press(49);
        assertEquals(25, GameEngine.mapScreen.mode);
        assertTrue(GameEngine.pageText0[0].toString().startsWith("去村子"));
        // Setting flag 0 gives the side-quest tab an entry, so switching tabs changes the text.
        GameEngine.mapScreen.setFlag(0, true);
        press(-4);
        assertEquals("分支任务", 1, e.missionTab);
        assertFalse("the side quest's text replaces the main one", GameEngine.pageText0[0].toString().startsWith("去村子"));
        // Key 0 opens the world map, mode 26, on the current area's name; pressing it again
        // returns to the field, mode 0.
        keys(-7, 48);
        assertEquals(26, GameEngine.mapScreen.mode);
        assertEquals("晨风村", e.placeNames[GameEngine.mapScreen.areaIndex].toString());
        press(48);
        assertEquals(0, GameEngine.mapScreen.mode);
    }

    @Test
    public void i_theHuntersChoiceLeadsToAScriptedFightThenAMemberJoinsAndLeads() {
        // Seven steps west take the party from the village to the grassland exit, the same route
        // WorldTest uses.
        for (int i = 0; i < 7; i++) {
            WorldTest.step(-3);
        }
        waitFor("the grassland", () -> GameEngine.mapScreen.areaIndex == 1 && GameEngine.mapScreen.mode == 0);
        // After the area change the party walks in on its own; moveTick 100 marks the end of that
        // walk.
        waitFor("the walk in", () -> WorldTest.tile()[0] == 22 && (Byte) WorldTest.map("moveTick") == 100);
        keys(-1, 53);                        // the hunter stands above
        waitFor("his question", () -> GameEngine.mapScreen.mode == 1);
        assertEquals("猎人", WorldTest.map("currentName"));
        // messageIndex drops to -1 once every line of the dialog has been paged through.
        while (GameEngine.mapScreen.messageIndex > -1) {
            press(53);
        }
        waitFor("the choice", () -> GameEngine.mapScreen.mode == 12);
        assertEquals("帮助", GameEngine.stringTable[0]);
        press(53);
        // battleResult 0 means a fight is in progress.
        waitFor("the fight", () -> e.battleResult == 0);
        assertEquals("boss list 0: one 草原狼 of level 5", 1, e.enemyCount);
        assertEquals(0, e.enemyTypes[0]);
        assertEquals(60, e.enemyStats[0][0]);
        // On each turn for 塞西尔 (step 0, turn 0), two confirms act; the loop waits out the enemy's
        // turns until battleResult is no longer 0.
        while (e.battleResult == 0) {
            waitFor("塞西尔's turn or the end", () -> e.battleResult != 0 || e.battleStep == 0 && e.battleTurn == 0);
            if (e.battleResult == 0) {
                keys(53, 53);
            }
        }
        // 1 is a win.
        assertEquals("won", 1, e.battleResult);
        press(53);
        // A null slot 0 means the event script has finished and been cleared.
        waitFor("the script's end", () -> ((byte[][]) WorldTest.map("eventScripts"))[0] == null);
        assertEquals("凡恩 joins", 3, e.saveData[8]);
        assertEquals(1, GameEngine.mapScreen.areaIndex);
        // Key 9 passes the lead between the two members and back again: 0 to 1, then 1 to 0.
        press(57);
        assertEquals(1, GameEngine.mapScreen.currentLeader);
        press(57);
        assertEquals(0, GameEngine.mapScreen.currentLeader);
    }

    @Test
    public void j_continueRestoresTheSavedParty() {
        // A marker amount: the load must replace it with the saved 100.
        e.gold = 7;
        // Four presses of -2 go down to 返回主菜单, then two confirms leave the game; state 60 is the
        // main menu.
        keys(-6, -2, -2, -2, -2, 53, 53);    // 返回主菜单
        assertEquals(60, screen.state);
        press(53);                           // 旧的回忆: the load screen
        assertEquals(1, GameEngine.party[0].levels[0]);
        // The load screen already shows the saved party's level and gold before play resumes.
        assertEquals(100, e.gold);
        press(53);
        // The longer wait allows for loading the saved area.
        waitFor("play", () -> screen.state == 30, 60);
        hero = GameEngine.party[0];
        // The saved game holds the sword and the amulet (17 and 11), the forged gem and the one
        // potion.
        assertEquals(17, hero.stats[4]);
        assertEquals(11, hero.stats[5]);
        assertEquals(1, e.getItemCount(1, 1));
        assertEquals(1, e.getItemCount(0, 0));
        assertEquals(78, GameEngine.mapScreen.areaIndex);
    }

    @Test
    public void k_bagCursorWrapsToTheLastEntryAndScrolls() {
        e.gold = 2000;
        // The shop's equipment tab, bought into eight times so the list is longer than one page.
        keys(-6, -2, 53, -4, -4);
        for (int i = 0; i < 8; i++) {
            keys(53, 53);                    // 8 铁剑
        }
        keys(-7, -7, 51, -4);                // the bag's 装备
        assertEquals(8, e.countItems(2));
        press(-1);
        // Going up from the first entry wraps to the last one, index 7, and moves the scroll value
        // to 2 so that entry is on screen.
        assertEquals(7, GameEngine.tabCursors[2][0]);
        assertEquals(2, GameEngine.tabCursors[2][1]);
        // Going down from the last entry wraps to index 0 and resets the scroll to 0.
        press(-2);
        assertEquals(0, GameEngine.tabCursors[2][0]);
        assertEquals(0, GameEngine.tabCursors[2][1]);
        press(51);
    }

    @Test
    public void l_fullBagTakesOnlyMoreOfAHeldItem() {
        // A limit of one kind, which the bag already reaches with the potion alone.
        GameEngine.mapScreen.bagLimits[0] = 1;
        e.gold = 1000;
        keys(-6, -2, 53, -2, 53, 53);        // 清心草: a new kind
        // A new kind is refused without charging anything.
        assertEquals(0, e.getItemCount(0, 1));
        assertEquals(1000, e.gold);
        keys(-7, -1, 53, 53);                // 回春药: held already
        // More of a kind already held is allowed: 1 becomes 2 for 50 gold.
        assertEquals(2, e.getItemCount(0, 0));
        assertEquals(950, e.gold);
        // Restores the limit so the next test's purchase is not blocked.
        GameEngine.mapScreen.bagLimits[0] = 60;
    }

    @Test
    public void m_priceScalesWithQuantityWhichWrapsAndStopsAt99Held() {
        keys(53, -4, -4);
        assertEquals(150, e.price);
        // Three decreases take the quantity from 3 to 2, then to 1, then wrap to 99, so the price
        // is 99 × 50 = 4950.
        keys(-3, -3, -3);                    // from 1 down wraps to 99
        assertEquals(99, e.popupIndex);
        assertEquals(99 * 50, e.price);
        keys(-7);
        // Sets the potion stack to 97, so buying 3 more would make 100.
        e.getSlotData(0, e.findItem(0, 0))[1] = 97;
        keys(53, -4, -4, 53);
        // Above 99 the purchase is refused: the stack stays at 97 and gold stays at 950.
        assertEquals(97, e.getItemCount(0, 0));
        assertEquals(950, e.gold);
    }
}
