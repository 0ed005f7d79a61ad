/*
 * These tests reach the main menu once and then run in name order. Each one leaves the screen back
 * in state 60 for the next. The z test runs last because it closes the app.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main menu's entries, the promo screen, pause and the exit question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameTestBase {

    @BeforeClass
    public static void reachMainMenu() {
        toMainMenu();
    }

    private static void select(int entry) {
        // The -2 key moves the cursor toward a higher entry and -1 toward a lower one, one step
        // per press, until listCursors[0][0] equals entry; 53 then confirms it.
        while (GameEngine.listCursors[0][0] != entry) {
            press(GameEngine.listCursors[0][0] < entry ? -2 : -1);
        }
        press(53);
    }

    @Test
    public void a_volumeCyclesThroughThirtySixtyNinetyAndOff() {
        select(2);
        // Entering the volume entry sets 30. Each further 53 adds 30 up to 90, and the next one
        // wraps to 0, which also turns music off.
        assertEquals(30, screen.musicVolume);
        assertTrue(screen.musicOn);
        press(53);
        press(53);
        assertEquals(90, screen.musicVolume);
        press(53);
        assertEquals(0, screen.musicVolume);
        assertFalse(screen.musicOn);
    }

    @Test
    public void b_helpPagesAndGoesBack() {
        select(3);
        assertEquals(0, screen.pageIndex);
        press(-2);
        assertEquals("the help text has a second page", 1, screen.pageIndex);
        press(-2);
        assertEquals("paging wraps to the first page", 0, screen.pageIndex);
        press(-7);
        assertEquals(60, screen.state);
        // Coming back from a page keeps the menu cursor on the entry that opened it.
        assertEquals(3, GameEngine.listCursors[0][0]);
    }

    @Test
    public void c_aboutShowsThePublisherAndGoesBack() {
        select(4);
        assertTrue(GameEngine.pageText0[0].toString().startsWith("游戏名"));
        press(-7);
        assertEquals(4, GameEngine.listCursors[0][0]);
    }

    @Test
    public void d_qqGameCenterGoesBackWithTheRightSoftKey() {
        select(5);
        press(-7);
        assertEquals(60, screen.state);
        assertFalse(screen.exiting);
    }

    @Test
    public void e_promoFromTheRightSoftKeyPagesAndReturns() {
        // Pressing -7 on the main menu opens the promo screen. The pause gives it time to appear
        // before -4 pages it and -7 returns.
        press(-7);
        pause(300);
        press(-4);
        press(-7);
        assertEquals(60, screen.state);
        assertFalse(screen.exiting);
    }

    @Test
    public void f_pauseAndResumeWithZero() {
        // Hiding the canvas pauses into state 103; after showing it again, 48 resumes to the menu.
        screen.hideNotify();
        assertEquals(103, screen.state);
        screen.showNotify();
        press(48);
        assertEquals(60, screen.state);
    }

    @Test
    public void g_exitQuestionCanBeDeclined() {
        screen.showExitPrompt();
        assertEquals(101, screen.state);
        press(-7);
        assertEquals(60, screen.state);
    }

    @Test
    public void z_exitGoesThroughThePromoAndCloses() {
        select(6);
        // Pressed without a release, since the app closes during the promo and no later frames are
        // needed.
        screen.keyPressed(-7);
        waitFor("the app closes", () -> screen.exiting);
    }
}
