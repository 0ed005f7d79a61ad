/*
 * Tests single engine rules directly instead of playing them through menus. The tests call
 * recordIO, wrapText, the slide and scroll drawing and readStringBuffers, and run event scripts
 * placed into the map screen's private fields. Some tests use the field of a new game started by
 * the wrapping test, so the name-ascending method order is required. Drawing tests swap the
 * engine's shared Graphics for one on an image, on the display thread, and read the pixels back.
 */
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules the world rests on: the record store's modes, text wrapping with #n and colour marks in the
 * field's toast, event script branches (a portrait change, a choice box's jump table), long texts
 * that slide or scroll, long string tables and the field's flakes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRulesTest extends GameTestBase {

    @Test
    public void a_recordModesWriteReadCloseAndResetAllButThePurchases() {
        waitFor("the music question", () -> screen.state == 1);
        GameEngine e = screen.view;
        // recordIO(record, data, mode): mode 2 writes and 1 reads; here records 5 and 8 are
        // written.
        e.recordIO(5, new byte[]{1, 2, 3}, 2);
        e.recordIO(8, new byte[]{60, 3, 0, 0, 0}, 2);
        // Mode 4 closes the store, and the next read must still find the bytes.
        e.recordIO(0, null, 4);
        assertArrayEquals("read back after a close", new byte[]{1, 2, 3}, e.recordIO(5, null, 1));
        // Mode 3 resets the store: record 5 then reads back with -1 in its first byte, while
        // record 8 keeps its 3.
        e.recordIO(0, null, 3);
        assertEquals("a reset empties record 5", -1, e.recordIO(5, null, 1)[0]);
        assertEquals("and keeps the purchases", 3, e.recordIO(8, null, 1)[1]);
        // Mode 5 checks the free space and returns null when there is enough.
        assertNull("enough space", e.recordIO(0, null, 5));
    }

    @Test
    public void b_wrappingSplitsAtHashNAndCarriesTheColourMark() {
        // The width is measured, so the split does not depend on the fonts the machine has.
        StringBuffer[] lines = screen.view.wrapText("游戏菜单#n#7保存进度十二个字一样的长度再长",
                screen.view.stringWidth("保存进度十二个字"));
        // #n forces a break, so the first line ends before the colour mark.
        assertEquals("游戏菜单", lines[0].toString());
        // The text after #7 is wider than eight characters, so it splits, and the next line starts
        // with the mark again so that it keeps its colour.
        assertEquals('#', lines[2].charAt(0));
        newGame();
        // Joins the marked lines and a #0 mark into a toast, which has to show and run out without
        // failing.
        screen.view.showMessage(lines[1] + "#n" + lines[2] + "#0完", -1);
        waitFor("the toast of marked lines is shown and ends", () -> screen.view.messageTimer == 0);
    }

    /**
     * Gives the map screen a one-cell map and the script in slot 0, which the map screen then
     * runs; the waits below check for the cleared slot.
     */
    static void run(byte[] script) {
        set("currentMapData", new short[1]);
        set("eventScripts", new byte[][]{script});
    }

    /**
     * Sets a private MapScreen field on the live map screen, turning a reflection failure into a
     * test failure.
     */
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
        // The script sets the portrait twice with op 16; the one left shown at the end is 2.
        run(new byte[]{16, 0, 1, 0, 47, 0, 3, 16, 0, 2, 0});
        waitFor("the script's end", () -> ((byte[][]) WorldTest.map("eventScripts"))[0] == null);
        assertEquals((byte) 2, WorldTest.map("faceId"));
    }

    @Test
    public void d_op12JumpsToTheChosenOptionsBranch() {
        // Option labels are stored as UTF-16BE bytes, two per character.
        byte[] yes = "是".getBytes(StandardCharsets.UTF_16BE), no = "否".getBytes(StandardCharsets.UTF_16BE);
        run(new byte[]{12, 2, 1, yes[0], yes[1], 1, no[0], no[1], 0, 5, 0, 0,
                13, 0, 6, 0, 99,
                13, 0, 5, 0, 99});
        waitFor("the choice box", () -> GameEngine.mapScreen.mode == 12);
        // Moves to the second option and picks it; its branch sets flagData[14] to 6.
        press(-2);
        press(53);
        waitFor("option 2's branch", () -> GameEngine.mapScreen.flagData[14] == 6);
        assertEquals(6, GameEngine.mapScreen.flagData[14]);
    }

    /** Draws on the display's event thread, where paint runs, into a black 320x240 picture. */
    static Image drawn(Runnable draw) {
        // Each call gets a fresh image; the fill covers it with the current colour, which is black
        // on a new Graphics.
        Image img = Image.createImage(320, 240);
        boolean[] done = {false};
        // callSerially puts the drawing on the event thread, so it does not race the game's own
        // paint over the shared graphics field.
        Display.getDisplay(midlet).callSerially(() -> {
            Graphics g = GameEngine.graphics;
            GameEngine.graphics = img.getGraphics();
            GameEngine.graphics.fillRect(0, 0, 320, 240);
            draw.run();
            // Restores the engine's Graphics so later frames draw to the screen again.
            GameEngine.graphics = g;
            done[0] = true;
        });
        waitFor("the drawing", () -> done[0]);
        return img;
    }

    static int scrollPos() {
        // scrollPos is private to GameRenderer, so it is read by reflection from the engine
        // instance.
        return ((Number) WorldTest.get(GameRenderer.class, screen.view, "scrollPos")).intValue();
    }

    @Test
    public void e_longTextsSlideToTheirLastLineAndScrollBackToTheTop() {
        GameEngine e = screen.view;
        e.setReveal(6, 170);
        int[] row = new int[320 * 16];
        // Reads one 320×16 strip of pixels into row.
        drawn(() -> e.drawSlideText("字".repeat(90), 160, 0, 13, 5)).getRGB(row, 0, 320, 0, 80, 320, 16);
        boolean lit = false;
        for (int px : row) {
            // Any pixel that is not black means text was drawn in that strip.
            lit |= (px & 0xffffff) != 0;
        }
        assertTrue("line 6, being revealed, shows under the five before it", lit);

        // Twenty lines separated by #n, long enough to need scrolling.
        e.setScrollText("1#n2#n3#n4#n5#n6#n7#n8#n9#n10#n11#n12#n13#n14#n15#n16#n17#n18#n19#n20", 25, 8, 18);
        int[] lowest = {0}, highest = {0};
        drawn(() -> {
            // Draws up to 300 frames, stopping once the text has scrolled down and come back to 0.
            for (int i = 0; i < 300 && !(highest[0] > 0 && scrollPos() == 0); i++) {
                e.drawScrollText(e.wrappedLines, 0, 0, 0, false);
                lowest[0] = Math.min(lowest[0], scrollPos());
                highest[0] = Math.max(highest[0], scrollPos());
            }
        });
        assertEquals("never above the first line", 0, lowest[0]);
        // The furthest scroll reached, 384, which the assertion gives as three pages of eight
        // lines.
        assertEquals("three pages of eight lines, then back to the top", 384, highest[0]);
        assertEquals(0, scrollPos());
    }

    @Test
    public void f_aStringTableOf200EntriesReadsWhole() {
        byte[] data = new byte[201];
        // (byte) 200 is stored as -56, so reading the count as 200 needs the byte taken unsigned.
        data[0] = (byte) 200;
        // readStringBuffers reads from readOffset, so the offset is reset to the array's start.
        screen.view.readOffset = 0;
        assertEquals(200, screen.view.readStringBuffers(data).length);
    }

    @Test
    public void g_op46StartsFlakesThatRiseFromTheBottomOfTheField() {
        run(new byte[]{46, 0, 1});
        // effectId 1 is the flake effect that op 46 starts.
        waitFor("the effect", () -> screen.view.effectId == 1);
        frames(3);
        for (short[] p : screen.view.backdrop.particles) {
            // The check is that flakes start inside the field: after three frames, no particle's y
            // is below 208.
            assertTrue("at most 208, not " + p[1], p[1] <= 208);
        }
    }
}
