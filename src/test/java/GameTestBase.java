import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RPGMIDlet in MicroEmulator's headless device, as the phone does, once per test class
 * (Surefire forks a new JVM for each class, so every class starts with an empty record store).
 * Tests drive GameScreen through its keys and wait on what the game shows.
 */
public abstract class GameTestBase {

    protected static RPGMIDlet midlet;
    protected static GameScreen screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (screen != null) {
            return;
        }
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad",
                "src/main/resources/RPGMIDlet.jad", "RPGMIDlet"});
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet);
        midlet = (RPGMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas shows", () -> Display.getDisplay(midlet).getCurrent() != null);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, done, 20);
    }

    protected static void waitFor(String what, BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out waiting until " + what + (screen == null ? ""
                        : " (state " + screen.state + ", load " + screen.view.loadProgress + ")"));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses a key until the game loop has run two frames, then releases it and waits a frame. */
    protected static void press(int key) {
        screen.keyPressed(key);
        frames(2);
        screen.keyReleased(key);
        frames(1);
    }

    /** Waits until the game loop has started n more frames. */
    protected static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long start = screen.frameStart;
            waitFor("the next frame", () -> screen.frameStart != start);
        }
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * From the start to the main menu with a save marked in the save header (record 7), so that
     * the opening CG can be skipped with 0; the music question is answered 否.
     */
    protected static void toMainMenu() {
        waitFor("the music question", () -> screen.state == 1);
        screen.view.recordIO(7, new byte[]{78, 0, 0, 0, 0, 0, 5, 0, 1}, 2);
        press(-7);
        waitFor("the opening CG", () -> screen.state == 11);
        press(48);
        waitFor("the main menu", () -> screen.state == 60);
    }

    /** From the start through 新的开始, its confirmation and the hint screen into play (state 30). */
    protected static void newGame() {
        toMainMenu();
        press(-2);
        press(53);
        press(53);
        waitFor("play on the map", () -> screen.state == 30, 60);
        // setPaused enters state 30 before the loop sets the saved facing: let that frame end.
        frames(1);
    }
}
