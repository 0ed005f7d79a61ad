import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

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
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses a key for about two frames of the game loop, then releases it. */
    protected static void press(int key) {
        screen.keyPressed(key);
        pause(150);
        screen.keyReleased(key);
        pause(150);
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the start to the main menu: the music question answered 否, the CG skipped or waited out. */
    protected static void toMainMenu() {
        waitFor("the music question", () -> screen.state == 1);
        press(-7);
        waitFor("the main menu", () -> screen.state == 60);
    }
}
