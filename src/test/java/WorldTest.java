/*
 * Plays the field through key presses from one new game. Each test starts where the one before it
 * left the player, so the name-ascending method order is required. The static helpers read
 * MapScreen's private state by reflection. tile turns the player's pixel position into tile cells,
 * and step waits until a move has fully ended before the next key is pressed.
 */
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The world, played through the keys from a new game: the field, walking, a patrolling NPC, the pause,
 * the system and game menus, an exit, talking and the elder's script, the chest, saving and loading.
 * The methods build on one another in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameTestBase {

    /**
     * Looks the field up on the owner's own runtime class; fields declared on a supertype need the
     * three-argument form.
     */
    static Object get(Object owner, String name) {
        return get(owner.getClass(), owner, name);
    }

    /** A field declared in type, which owner is or extends. */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object map(String name) {
        return get(GameEngine.mapScreen, name);
    }

    static int[] tile() {
        // Pixel position divided by 16 gives the tile, so a player at (112, 512) is on tile (7,
        // 32).
        return new int[]{(Integer) map("playerX") / 16, (Integer) map("playerY") / 16};
    }

    /** One key press on the field, then the step (if any) to its end. */
    static void step(int key) {
        press(key);
        // Waiting for mode 0 as well as moveTick 100 also covers presses that start no step, such
        // as a blocked cell.
        waitFor("the step ends", () -> GameEngine.mapScreen.mode == 0 && (Byte) map("moveTick") == 100);
    }

    static Actor actor(int group, int index) {
        return ((Actor[][]) map("actors"))[group][index];
    }

    @Test
    public void a_newGameStartsInTheVillageWithItsPeopleNamesAndMusic() {
        newGame();
        assertEquals(78, GameEngine.mapScreen.areaIndex);
        // The start tile is (7, 32), facing up (value 1).
        assertArrayEquals(new int[]{7, 32}, tile());
        assertEquals("the saved facing (up)", 1, GameEngine.mapScreen.facing);
        assertEquals("村长", GameEngine.mapScreen.charNames[0]);
        assertEquals(1, screen.view.areaMusic[78]);
        assertEquals("晨风村", screen.view.placeNames[78].toString());
    }

    @Test
    public void b_walkingMovesATileAndABlockedCellStopsIt() {
        // -4 moves one tile right, -3 left, -1 up and -2 down, as the tile checks below show.
        step(-4);
        assertArrayEquals(new int[]{8, 32}, tile());
        step(-4);
        assertArrayEquals("the chest's cell (9,32) is blocked", new int[]{8, 32}, tile());
        // A blocked step still turns the player: facing 4 is right.
        assertEquals(4, GameEngine.mapScreen.facing);
    }

    @Test
    public void c_theVillagerPatrolsNearHisHome() {
        Actor villager = actor(0, 1);
        // attributes[0] and [1] are compared as a tile; the villager starts at (3, 24), and the
        // long timeout allows for his random pauses.
        waitFor("the villager walks (his plans are random: a pause of up to 3 s, or no step, is drawn about 8 times in 10)", () -> villager.attributes[0] != 3 || villager.attributes[1] != 24, 90);
        // His walk stays within x 3 to 6 and y 24 to 27.
        assertTrue(villager.attributes[0] >= 3 && villager.attributes[0] <= 6);
        assertTrue(villager.attributes[1] >= 24 && villager.attributes[1] <= 27);
    }

    @Test
    public void d_aHideShowsThePauseUntilZero() {
        // A hide followed by a show leaves the game paused, with inputState 127.
        screen.hideNotify();
        screen.showNotify();
        assertEquals(127, screen.view.inputState);
        step(-3);
        assertArrayEquals("no walking while paused", new int[]{8, 32}, tile());
        // Key 0 ends the pause, and the left step then goes from (8, 32) to (7, 32).
        press(48);
        waitFor("play again", () -> screen.view.inputState == 0);
        step(-3);
        assertArrayEquals(new int[]{7, 32}, tile());
    }

    @Test
    public void e_theLeftSoftKeyOpensAndClosesTheSystemMenu() {
        press(-6);
        waitFor("the system menu", () -> screen.view.inputState == 24 && GameEngine.mapScreen.menuScreen == 7);
        assertEquals("系统菜单", GameEngine.pageText0[0].toString());
        assertEquals("返回主菜单", GameEngine.pageText0[5].toString());
        press(-7);
        waitFor("the field", () -> screen.view.inputState == 0);
    }

    @Test
    public void f_theRightSoftKeyOpensTheGameMenuAndItsLastEntryReturns() {
        press(-7);
        waitFor("the game menu", () -> screen.view.inputState == 24 && GameEngine.mapScreen.menuScreen == 6);
        assertEquals("游戏菜单", GameEngine.pageText0[0].toString());
        // The cursor starts on entry 1; going up wraps it to the last entry, 返回游戏.
        assertEquals(1, screen.view.sceneId);
        press(-1);
        assertEquals("返回游戏", GameEngine.pageText0[screen.view.sceneId].toString());
        press(53);
        waitFor("the field", () -> screen.view.inputState == 0);
        step(-1);
        assertArrayEquals("the field takes keys again", new int[]{7, 31}, tile());
        // Steps back down to (7, 32), where the next test starts.
        step(-2);
    }

    @Test
    public void g_theWestExitLeadsToTheGrasslandAndBack() {
        // Seven steps left from x 7 reach the village's west edge and the exit.
        for (int i = 0; i < 7; i++) {
            step(-3);
        }
        waitFor("the grassland", () -> GameEngine.mapScreen.areaIndex == 1 && GameEngine.mapScreen.mode == 0);
        // The party enters the grassland at x 22 and walks in by itself; step cannot be used until
        // that walk ends.
        waitFor("the walk in", () -> tile()[0] == 22 && (Byte) map("moveTick") == 100);
        assertArrayEquals(new int[]{22, 8}, tile());
        assertEquals("the grassland's track follows the area", 2, screen.music.currentTrack);
        // One step right takes the party back into the village at (1, 32).
        step(-4);
        waitFor("the village", () -> GameEngine.mapScreen.areaIndex == 78 && GameEngine.mapScreen.mode == 0);
        waitFor("the walk in", () -> tile()[0] == 1 && (Byte) map("moveTick") == 100);
        assertArrayEquals(new int[]{1, 32}, tile());
    }

    @Test
    public void h_talkingToTheElderRunsHisScript() {
        // Six steps right from x 1 reach x 7, under the elder.
        for (int i = 0; i < 6; i++) {
            step(-4);
        }
        step(-1);
        // The second step up is blocked by the elder, so the player stays at (7, 31) facing him.
        step(-1);
        assertArrayEquals("the elder stops the walk", new int[]{7, 31}, tile());
        press(53);
        waitFor("the dialog", () -> GameEngine.mapScreen.mode == 1);
        assertEquals("村长", map("currentName"));
        assertNotNull("his portrait", map("faceImage"));
        assertTrue(GameEngine.mapScreen.messages[0].toString().startsWith("年轻人"));
        // Pages through the dialog until messageIndex reaches -1.
        while (GameEngine.mapScreen.messageIndex > -1) {
            press(53);
        }
        waitFor("the script's end", () -> ((byte[][]) map("eventScripts"))[0] == null, 30);
        assertEquals("回春药 x2", 2, screen.view.getItemCount(0, 0));
        // The script gives two potions, sets the main quest to 1 and sets bit 0 of flagData[0] for
        // side quest 0.
        assertEquals("main quest 1", 1, GameEngine.mapScreen.flagData[14]);
        assertEquals("side quest 0", 1, GameEngine.mapScreen.flagData[0] & 1);
        // With the script done, talking again only shows his plain line.
        press(53);
        waitFor("his talk line", () -> GameEngine.mapScreen.mode == 1);
        assertTrue(GameEngine.mapScreen.messages[0].toString().startsWith("草原上"));
        press(53);
        waitFor("the field", () -> GameEngine.mapScreen.mode == 0);
    }

    @Test
    public void i_theChestGivesItsItemOnce() {
        // Down to (7, 32), right to (8, 32), then a blocked step that turns the player to face the
        // chest at (9, 32).
        step(-2);
        step(-4);
        step(-4);
        press(53);
        waitFor("the toast", () -> screen.view.messageTimer > 0);
        // The chest's entry at [0][2] becomes -1 once it is opened, so a second press gives
        // nothing.
        assertEquals(-1, ((byte[][]) map("chests"))[0][2]);
        assertEquals("清心草 x1", 1, screen.view.getItemCount(0, 1));
        press(53);
        assertEquals(1, screen.view.getItemCount(0, 1));
    }

    @Test
    public void j_theGameMenuSavesAndTheMainMenuLoadsTheSave() {
        press(-7);
        waitFor("the game menu", () -> screen.view.inputState == 24 && GameEngine.mapScreen.menuScreen == 6);
        // The game menu's first entry opens the save screen, menu 1, where a confirm saves.
        press(53);
        waitFor("the save screen", () -> GameEngine.mapScreen.menuScreen == 1);
        press(53);
        waitFor("saved, the field", () -> screen.view.inputState == 0);
        press(-6);
        waitFor("the system menu", () -> GameEngine.mapScreen.menuScreen == 7);
        // Four presses down reach 返回主菜单, and two confirms return to the main menu.
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(53);
        press(53);
        waitFor("the main menu", () -> screen.state == 60);
        // With a save present, the cursor starts on entry 0 instead of 1 as it does at the first
        // start.
        assertEquals("the save's 旧的回忆 is chosen", 0, GameEngine.listCursors[0][0]);
        press(53);
        press(53);
        waitFor("play on the saved game", () -> screen.state == 30, 60);
        assertEquals(78, GameEngine.mapScreen.areaIndex);
        // The save keeps the position next to the chest, the open chest, the cleared script slot
        // and quest flag 1.
        assertArrayEquals(new int[]{8, 32}, tile());
        assertEquals(-1, ((byte[][]) map("chests"))[0][2]);
        assertNull("the elder's script stays done", ((byte[][]) map("eventScripts"))[0]);
        assertEquals(1, GameEngine.mapScreen.flagData[14]);
    }
}
