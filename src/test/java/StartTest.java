/*
 * Follows the start-up from the logos to the music question, then through the opening CG to the
 * main menu. It checks that answering yes turns music on, that the menu cursor starts on a new
 * game when no save exists, and which track then plays.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: logos, the music question, the opening CG and the main menu. */
public class StartTest extends GameTestBase {

    @Test
    public void logosLeadToTheMusicQuestionThenTheCgToTheMainMenu() {
        waitFor("the music question", () -> screen.state == 1);
        // The left soft key answers 是.
        press(-6);
        assertTrue("是 turns music on", screen.musicOn);
        waitFor("the opening CG", () -> screen.state == 11);
        // The CG takes a while to play, so this wait is given a longer timeout of 150.
        waitFor("the main menu after the CG", () -> screen.state == 60, 150);
        assertEquals("no save: the cursor starts on 新的开始", 1, GameEngine.listCursors[0][0]);
        assertEquals("旧的回忆", GameEngine.stringTable[0]);
        assertEquals("the menu track", 9, screen.music.currentTrack);
    }
}
