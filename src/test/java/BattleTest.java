/*
 * These tests share one new game and run in name order, each starting from where the last one left
 * the battle. The first walks into area 1 until a fight starts, and the next three play that same
 * fight through its attack, skill, item and enemy turns to a win. The last two each start a fresh
 * fight in the same area. Each test first sets engine fields directly to force an outcome, such as
 * an enemy's 999 or a hero's 1 in field 0, then presses keys and waits on battleStep, battleTurn
 * and battleResult.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The battle, from a random encounter in area 1 (one new game, the tests build on each other). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTestBase {

    /**
     * Set only by the first test, so a later test run on its own finds it null.
     */
    static GameEngine e;

    /** Holds a key until done, for at most the seconds given; returns done. */
    static boolean hold(int key, java.util.function.BooleanSupplier done, int seconds) {
        screen.keyPressed(key);
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 20 ms until done holds or the time runs out; the key stays pressed the whole
        // while.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            pause(20);
        }
        screen.keyReleased(key);
        pause(100);
        // Checks done again after the release and the 100 ms pause, so a condition met during that
        // pause still counts as success.
        return done.getAsBoolean();
    }

    /** Walks to and fro in area 1 until a fight starts. */
    static void fight() {
        // Alternates -3 on even i with -4 on odd i. That allows at most 8 holds of 4 seconds,
        // about 32 seconds, and stops at the first hold that sees battleResult 0.
        for (int i = 0; i < 8 && !hold(i % 2 == 0 ? -3 : -4, () -> e.battleResult == 0, 4); i++) {
        }
        assertEquals("a fight started", 0, e.battleResult);
    }

    /** Waits until member 0 chooses, then presses the keys given. */
    static void onTurn(int... keys) {
        // battleStep 0 together with battleTurn 0 is the point where member 0's command is
        // awaited; with no keys given, this just waits for the next such turn.
        waitFor("member 0 to choose", () -> e.battleStep == 0 && e.battleTurn == 0);
        for (int key : keys) {
            press(key);
        }
    }

    @Test
    public void a_walkingInArea1StartsAFight() {
        newGame();
        e = screen.view;
        assertTrue("area 1 reached", hold(-3, () -> GameEngine.mapScreen.areaIndex == 1, 20));
        pause(500);
        fight();
        assertEquals(0, e.enemyTypes[0]);
    }

    @Test
    public void b_thePartyAttacksCastsSkillsAndUsesAnItem() {
        CharacterData hero = GameEngine.party[0];
        // At 999 the enemy survives the party's actions, so the fight stays open for the tests
        // that follow.
        e.enemyStats[0][0] = 999;
        hero.stats[1] = hero.stats[3] = 50;
        hero.skills = new byte[]{3, 0, 0, 0, 1, 1, 1};
        // Two of item 0 in group 0, so using one leaves a count of 1, which the last wait checks.
        e.addItem(0, 0, 2);
        onTurn(53, 53);
        waitFor("the attack hits", () -> e.enemyStats[0][0] < 999);
        onTurn();
        // Taken after the first attack, as the baseline for judging the skill's damage and whether
        // it spared the hero.
        int foe = e.enemyStats[0][0], hp = hero.stats[0];
        onTurn(-2, 53, 53, 53);
        waitFor("火球术 is cast", () -> e.battleStep == 4);
        assertTrue("火球术 hits the enemy", e.enemyStats[0][0] < foe);
        assertEquals("and spares the party", hp, hero.stats[0]);
        onTurn();
        // Drops field 0 to 10, so any heal shows as a value above 10.
        hero.stats[0] = 10;
        onTurn(53, -2, 53, 53);
        waitFor("治愈术 is cast", () -> e.battleStep == 4);
        assertTrue("治愈术 heals the member", hero.stats[0] > 10);
        onTurn(-2, 53, 53, 53);
        waitFor("the item is used", () -> e.getItemCount(0, 0) == 1);
        assertEquals(1, e.countItems(0));
    }

    @Test
    public void c_anEnemyBlowOnAStrongDefenderDoesNoHarmBeyondOnePoint() {
        short[] s = GameEngine.party[0].stats;
        onTurn();
        // Starts field 0 equal to field 2. With field 5 at 1000, each enemy blow costs exactly one
        // point, so three enemies leave s[2] - 3.
        s[0] = s[2];
        s[5] = 1000;
        press(-2); // the command cursor wraps from 道具 to 攻击
        press(53);
        press(53);
        // A battleTurn above 3 is taken to mean the enemies have acted.
        waitFor("the enemies strike", () -> e.battleTurn > 3);
        onTurn();
        assertEquals("one point per blow, never a heal", s[2] - e.enemyCount, s[0]);
    }

    @Test
    public void d_winningGivesExperienceAndMoneyAndReturnsToTheMap() {
        CharacterData hero = GameEngine.party[0];
        int exp = hero.exps[0], money = e.gold;
        // At 1, each enemy falls to a single attack, so one attack per enemy ends the fight.
        for (short[] s : e.enemyStats) {
            s[0] = 1;
        }
        for (int i = 0; i < e.enemyCount; i++) {
            onTurn(53, 53);
        }
        waitFor("the victory", () -> e.battleResult == 1);
        press(53);
        // A battleResult of -2 with mapScreen.mode 0 marks the return to walking after the victory
        // screen closes.
        waitFor("back on the map", () -> e.battleResult == -2 && GameEngine.mapScreen.mode == 0);
        assertTrue(hero.exps[0] > exp);
        assertTrue(e.gold > money);
        assertEquals(1, GameEngine.mapScreen.areaIndex);
    }

    @Test
    public void e_experienceReachingTheThresholdExactlyLevelsUp() {
        CharacterData hero = GameEngine.party[0];
        fight();
        int level = hero.levels[0], exp = 0;
        for (short[] s : e.enemyStats) {
            s[0] = 1;
            // Sums field 6 of each enemy, the amount this test expects the win to award. Starting
            // exps[0] that far below exps[1] means the win lands exactly on the threshold; for
            // example, 100 - (12 + 8) = 80.
            exp += s[6];
        }
        hero.exps[0] = hero.exps[1] - exp;
        for (int i = 0; i < e.enemyCount; i++) {
            onTurn(53, 53);
        }
        waitFor("the victory", () -> e.battleResult == 1);
        frames(1); // win() marks the victory before it hands out experience
        assertEquals(level + 1, hero.levels[0]);
        press(53);
    }

    @Test
    public void f_losingAndGivingUpTheReviveEndsInTheTitleMenu() {
        fight();
        // The enemy cannot fall, and every member is at 1 with field 5 at 0, so the enemies'
        // strikes defeat the whole party.
        e.enemyStats[0][0] = 999;
        for (int m = 0; m < 4; m++) {
            GameEngine.party[m].stats[0] = 1;
            GameEngine.party[m].stats[5] = 0;
        }
        onTurn(53, 53);
        // inputState -40 is the revive offer. Pressing -7 turns it down, which stops the engine
        // and leads back to the title menu.
        waitFor("the revive offer (SMS shop)", () -> e.inputState == -40);
        press(-7);
        waitFor("the title menu", () -> screen.state == 60);
        assertTrue(!e.running);
    }
}
