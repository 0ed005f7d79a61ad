import java.nio.charset.StandardCharsets;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Rules the world rests on: the record store's modes, text wrapping with #n and colour marks in the
 * field's toast, and event script branches (a portrait change, a choice box's jump table).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRulesTest extends GameTestBase {

    @Test
    public void a_recordModesWriteReadCloseAndResetAllButThePurchases() {
        waitFor("the music question", () -> screen.state == 1);
        GameEngine e = screen.view;
        e.recordIO(5, new byte[]{1, 2, 3}, 2);
        e.recordIO(8, new byte[]{60, 3, 0, 0, 0}, 2);
        e.recordIO(0, null, 4);
        assertArrayEquals("read back after a close", new byte[]{1, 2, 3}, e.recordIO(5, null, 1));
        e.recordIO(0, null, 3);
        assertEquals("a reset empties record 5", -1, e.recordIO(5, null, 1)[0]);
        assertEquals("and keeps the purchases", 3, e.recordIO(8, null, 1)[1]);
        assertNull("enough space", e.recordIO(0, null, 5));
    }

    @Test
    public void b_wrappingSplitsAtHashNAndCarriesTheColourMark() {
        StringBuffer[] lines = screen.view.wrapText("游戏菜单#n#7保存进度十二个字一样的长度再长", 100);
        assertEquals("游戏菜单", lines[0].toString());
        assertEquals('#', lines[2].charAt(0));
        newGame();
        screen.view.showMessage(lines[1] + "#n" + lines[2] + "#0完", -1);
        waitFor("the toast of marked lines is shown and ends", () -> screen.view.messageTimer == 0);
    }

    static void run(byte[] script) {
        set("currentMapData", new short[1]);
        set("eventScripts", new byte[][]{script});
    }

    static void set(String name, Object value) {
        try {
            java.lang.reflect.Field f = MapScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(GameEngine.mapScreen, value);
        } catch (ReflectiveOperationException x) {
            throw new AssertionError(x);
        }
    }

    @Test
    public void c_op16ChangesThePortraitThatIsShown() {
        run(new byte[]{16, 0, 1, 0, 47, 0, 3, 16, 0, 2, 0});
        waitFor("the script's end", () -> ((byte[][]) WorldTest.map("eventScripts"))[0] == null);
        assertEquals((byte) 2, WorldTest.map("faceId"));
    }

    @Test
    public void d_op12JumpsToTheChosenOptionsBranch() {
        byte[] yes = "是".getBytes(StandardCharsets.UTF_16BE), no = "否".getBytes(StandardCharsets.UTF_16BE);
        run(new byte[]{12, 2, 1, yes[0], yes[1], 1, no[0], no[1], 0, 5, 0, 0,
                13, 0, 6, 0, 99,
                13, 0, 5, 0, 99});
        waitFor("the choice box", () -> GameEngine.mapScreen.mode == 12);
        press(-2);
        press(53);
        waitFor("option 2's branch", () -> GameEngine.mapScreen.flagData[14] == 6);
        assertEquals(6, GameEngine.mapScreen.flagData[14]);
    }
}
