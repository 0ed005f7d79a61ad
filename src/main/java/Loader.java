/**
 * Prepares a new game (mode 0) or loads the saved one (mode 3) on its own thread, behind the hint
 * screen. It advances the engine's loadProgress and ends with loadStatus == -1.
 */
public final class Loader implements Runnable {

    private final GameEngine engine;
    private final int mode;

    public Loader(GameEngine engine, int mode) {
        this.engine = engine;
        this.mode = mode;
        engine.loadMode = (byte) mode;
        engine.loadStatus = 0;
        engine.loadProgress = 0;
        new Thread(this).start();
    }

    public final void run() {
        if (mode == 0) {
            // A new game empties every record but the purchases (record 8).
            engine.recordIO(0, null, 3);
            engine.loadSave();
        }
        engine.clearPartyAndBag();
        engine.loadProgress = 20;
        engine.loadParty();
        engine.loadProgress = 30;
        GameEngine.mapScreen.loadGame();
        engine.loadProgress = 60;
        engine.loadStatus = -1;
    }
}
