/*
 * Starts a new game and checks that play opens on area 78, which the other tests show to be the
 * village.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest extends GameTestBase {

    @Test
    public void newGameGoesThroughTheHintScreenIntoPlayOnTheStartArea() {
        newGame();
        assertEquals(78, GameEngine.mapScreen.areaIndex);
    }
}
