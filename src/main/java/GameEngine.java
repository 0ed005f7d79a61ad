import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine behind GameScreen: the title, load and hint screens' state, the map world
 * (GameEngine.mapScreen) and the party, on top of GameRenderer's loaders and drawing helpers.
 */
public final class GameEngine extends GameRenderer {

    public static GameScreen canvas;
    public static MapScreen mapScreen;
    public static CharacterData[] party;

    /** Intro phase: 0 CG scenes, 1 closing fade, 2 title slide. */
    public int phase;
    /** -1 once the Loader has finished. */
    public int pendingChoice;
    /** The Loader's mode: 0 new game, 3 saved game. */
    public int pendingEvent;
    public byte waitFrames;
    public int sceneId;
    public int textSpeed;
    public int panDir;
    /** -40 SMS shop, 24 game menu, 127 paused after a hide; 0 play. */
    public int inputState;
    public int slotCount;
    public int loadProgress;
    public Image[] otherImages;
    /** The party's portraits, by hero. */
    public Image[] slotNames;
    public String[] placeNames;

    public GameEngine(FullCanvas screen) {
        if (screen instanceof GameScreen) {
            canvas = game = (GameScreen) screen;
        }
        mapScreen = new MapScreen(this);
    }

    /** Ends the intro or a promo: the main menu with its track. */
    public final void startScene() {
        canvas.showMainMenu();
        canvas.playMusic(canvas.selectedItem, true);
    }

    /** Play starts (or goes on) on the map: canvas state 30 with the area's track. */
    public final void setPaused(boolean paused) {
        inputState = paused ? 127 : 0;
        canvas.state = 30;
        mapScreen.playAreaMusic(true);
    }

    /** The soft-key labels: 确定 on the left, 返回 on the right. */
    public final void drawFrame(boolean left, boolean right) {
        if (left) {
            drawShadowText("确定", 4, 240, 36, 0, 0);
        }
        if (right) {
            drawShadowText("返回", 316, 240, 40, 0, 0);
        }
    }

    // ---- world ----

    // ---- party ----

    // ---- battle ----
}
