/*
 * Drives a full-screen game canvas through a splash logo, a music prompt, a scripted intro, a main
 * menu with its sub-screens, a loading screen with a hint, the in-game scene, a pause screen and
 * an exit prompt. The run thread and the paint callback share one state number, screenState, and
 * for menu screens also subState. Each frame the thread advances logic for the current state,
 * handles a pending key, then paints synchronously. Key events only record lastKey and raise
 * keyPending, and the next frame consumes them. Timing, drawing and storage come from GameEngine;
 * music comes from MusicPlayer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Owning MIDlet; used to read the "Term" property, open external links and end the
     * application.
     */
    public RPGMIDlet midlet;
    public final Font font = Font.getFont(0, 0, 8);
    public GameEngine engine;
    /**
     * Top-level screen: 0 splash, 1 music prompt, 10 start intro, 11 intro, 20 loading, 30 game
     * scene, 60 main menu, 100 hidden during play, 101 exit prompt, 103 pause. Both run() and
     * paint() switch on it.
     */
    public int screenState;
    public boolean exiting = false;
    /**
     * Sub-screen of state 60: 0 menu list, 1 load panel, 2 overwrite confirmation, 4 help pages, 5
     * about pages, 9 link screen, 10 promo pages.
     */
    private int subState;
    /**
     * Static, set by keyPressed and cleared by keyReleased, so a held key is handled again on
     * every frame until release or until a handler clears it.
     */
    public static boolean keyPending;
    /**
     * Frames left before throttleKey accepts the held key again; run() lowers it by one per frame.
     */
    public byte keyRepeatTimer = 0;
    /**
     * Next repeat gap in frames; throttleKey shortens it by one per accepted repeat, down to 1,
     * and keyReleased resets it to 8.
     */
    public byte keyRepeatDelay = 8;
    public static int lastKey;
    /**
     * Last result from MusicPlayer.play or stop; it is passed to music.tick every frame.
     */
    private boolean musicPlaying = true;
    public boolean musicOn = false;
    public MusicPlayer music;
    /**
     * Music volume as 0, 30, 60 or 90; 0 also means music off (see cycleVolume).
     */
    public byte volume = 30;
    public byte menuTrack = 9;
    private byte pageCount = 0;
    public byte pageIndex = 0;
    /**
     * One-shot sleep length in ms for the current frame; run() uses it in place of the 60 ms frame
     * pacing and then resets it to 0.
     */
    public int sleepOverride;
    public long frameStart = 0;
    public long frameTime = 0;
    /**
     * Splash frame counter: 0–14 show the first logo, 15–31 the second, and 32 ends the splash.
     */
    public byte logoFrame;
    /**
     * Screen to restore when leaving the pause state 103, or the engine input state saved by
     * showNotify.
     */
    public int returnState = 0;
    /**
     * Images for the current screen: the two splash logos, or the single intro/menu artwork loaded
     * by loadCg.
     */
    public Image[] cgImages = null;
    public short[][] cgTiles;
    public short[][][] cgMap;
    public short[][][] cgFrames;
    /**
     * Vertical offset used by intro text and animations, and as the 0–61 progress counter on the
     * loading screen.
     */
    public int scrollY = 0;
    /**
     * Intro step index for playIntroStep; the value 2 also tells run() (state 11) to leave for the
     * main menu.
     */
    private byte stage = 0;
    /**
     * Four animation slots, each a pair: [slot*2] is the frame index and [slot*2+1] the tick count
     * inside that frame.
     */
    public byte[] animState;
    private Image[] promoImagesA;
    private int promoImageCount = 2;
    private Image[] promoBanners;
    private Image[] promoIcons;
    private String[][] promoTexts;
    private int promoIndex = 0;
    private String backLabel;
    public static Graphics backGraphics;
    private int scrollOffset;
    private int animTick;
    public static Image backBuffer;
    public String message = "";
    private boolean fromGame = false;

    /**
     * Creates the engine with a back-reference to this canvas, and a static 256×336 off-screen
     * image with its Graphics.
     */
    public MainCanvas(RPGMIDlet game) {
        this.midlet = game;
        this.engine = new GameEngine(this);
        backBuffer = Image.createImage(256, 336);
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Starts the frame loop in run() on a new thread; nothing animates or handles keys until this
     * is called.
     */
    public final void start2() {
        new Thread(this).start();
    }

    /**
     * Switches to the exit prompt once; repeated calls while the prompt is already shown do
     * nothing.
     */
    public final void showExitPrompt() {
        System.gc();
        if (this.screenState != 101 && this.engine != null) {
            this.engine.recordIO(0, null, 4);
            this.screenState = 101;
        }
    }

    /**
     * Frame loop: update the current state, consume a pending key, repaint and wait, until exiting
     * is set. Any exception leaves the loop for good, because the catch sits outside the while.
     */
    public final void run() {
        try {
            while (!this.exiting) {
                this.frameStart = System.currentTimeMillis();
                if (this.music != null && this.musicOn) {
                    this.music.tick(this.musicPlaying);
                }
                switch (this.screenState) {
                    case 10:
                        startIntro();
                        break;
                    case 20:
                        // The bar creeps to 50 on its own; the last 11 steps wait until loadStatus
                        // is -1, so the bar cannot reach the end before loading has finished.
                        if (this.scrollY < 50) {
                            this.scrollY++;
                        } else if (this.engine.loadStatus == -1 && this.scrollY < 61) {
                            this.scrollY++;
                        }
                        // Loading is over only for loader modes 0 and 3 (new game and load game),
                        // after the bar passes 60. The intro's waitFrames value is handed to the
                        // map screen as its facing, and the intro animation state is dropped.
                        if ((this.engine.loadMode == 0 || this.engine.loadMode == 3) && this.engine.loadStatus == -1 && this.scrollY > 60) {
                            this.engine.recordIO(0, null, 4);
                            this.engine.setPaused(false);
                            GameEngine.mapScreen.facing = this.engine.waitFrames;
                            this.animState = null;
                            break;
                        }
                        break;
                    case 30:
                        this.engine.updateScene();
                        break;
                    case 11:
                        // Before phase 2 the intro is driven from paint(); here the final artwork
                        // scrolls into place. The stage value 2 is set in paint() once the title
                        // animation completes.
                        if (this.engine.phase < 2) {
                            break;
                        }
                        this.scrollY = this.engine.approachTarget(this.scrollY, 0, 2, false);
                        if (this.stage == 2) {
                            GameEngine.pageText0 = null;
                            this.engine.returnToMainMenu();
                        }
                }
                // A key is handled only after the state logic of this frame, so a handler that
                // changes screenState takes effect on the next frame's logic but is painted in
                // this frame.
                if (keyPending) {
                    handleKey();
                }
                if (this.keyRepeatTimer > 0) {
                    this.keyRepeatTimer--;
                }
                // Paints synchronously, so the frame time below includes drawing.
                repaintNow();
                this.frameTime = System.currentTimeMillis() - this.frameStart;
                if (this.sleepOverride > 0) {
                    Thread.sleep(this.sleepOverride);
                    this.sleepOverride = 0;
                } else if (this.frameTime < 60) {
                    Thread.sleep(60 - this.frameTime);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads "other/0" and "other/1" once; later calls return early because the array is already
     * set.
     */
    private void loadOtherImages() {
        if (null != this.engine.otherImages) {
            return;
        }
        this.engine.otherImages = new Image[2];
        for (byte i = 0; i < this.engine.otherImages.length; i++) {
            this.engine.otherImages[i] = this.engine.loadImageOrNull(new StringBuffer().append("other/").append(i).toString());
        }
    }

    /**
     * Puts up the main menu. With no saved game (saveData[0] == -1) the cursor starts on entry 1,
     * skipping the continue entry. Setting stage to 2 makes run() return to the menu if state 11
     * is entered again.
     */
    public final void showMainMenu() {
        stage = 2;
        GameEngine.listCursors[0][0] = GameEngine.listCursors[0][1] = (byte) (this.engine.saveData[0] == -1 ? 1 : 0);
        this.engine.setStringTable(new String[]{"旧的回忆", "新的开始", "声音      ", "帮  助", "关  于", "QQ游戏中心", "退  出"});
        this.screenState = 60;
        this.subState = 0;
    }

    /**
     * Every frame draws only inside the 240×320 screen. Any exception while drawing is swallowed,
     * so a failed frame shows whatever was drawn before the failure.
     */
    public final void paint(Graphics g) {
        try {
            this.engine.setGraphics(g);
            g.setFont(this.font);
            g.setClip(0, 0, 240, 320);
            switch (this.screenState) {
                case 0:
                    drawSplash(g);
                    break;
                // The music prompt places its two labels in the bottom corners: yes on the left
                // (soft key -6) and no on the right (soft key -7), matching handleKey state 1.
                case 1:
                    this.engine.fillRectColor(0, 0, 0, 240, 320);
                    this.engine.drawShadowText("是否打开音乐", 120, 143, 17, 0, 0);
                    this.engine.drawShadowText("（关闭声音游戏更流畅）", 120, 160, 17, 5, 0);
                    this.engine.drawShadowText("否", 236, 320, 40, 0, 0);
                    this.engine.drawShadowText("是", 4, 320, 36, 0, 0);
                    break;
                case 11:
                    if (this.engine.phase < 2) {
                        playIntro();
                    } else {
                        this.engine.fillRectColor(2986239, 0, 0, 240, 320);
                        playAnim(0, 0, this.scrollY, false);
                        playAnim(2, 2, 0, false);
                        // The title animation in slot 1 starts only after the artwork has scrolled
                        // to 0. Because it holds its last frame, playAnim returns true when it
                        // ends, and stage 2 then lets run() leave the intro.
                        if (this.scrollY == 0 && playAnim(1, 1, 0, true)) {
                            stage = 2;
                        }
                    }
                    // The skip hint appears only when a save exists, which is the same rule
                    // handleKey uses for the '0' key in state 11.
                    if (this.engine.saveData[0] != -1) {
                        this.engine.drawButtonLabel(120, 318, 33, 9);
                    }
                    break;
                case 20:
                    this.engine.fillRectColor(0, 0, 0, 240, 320);
                    this.engine.drawShadowText("小提示", 120, 20, 17, 9, 0);
                    this.engine.drawWrappedText(this.engine.hintText, 120, 42, 13, 0);
                    // The loading bar uses scrollY against a maximum of 60 and shows the party
                    // leader walking along it.
                    drawProgressBar(30, 282, 180, 60, this.scrollY, true);
                    break;
                case 30:
                    this.engine.drawSceneFrame(g);
                    break;
                case 60:
                    switch (this.subState) {
                        case 0:
                            this.engine.fillRectColor(2986239, 0, 0, 240, 320);
                            playAnim(0, 0, 0, false);
                            playAnim(2, 2, 0, false);
                            playAnim(1, 1, 0, true);
                            drawSelector(g, 120, 285);

                            // animTick runs -3..3 and wraps, so abs(animTick)/2 gives
                            // 1,1,0,0,0,1,1 and flips between the two promo images.
                            this.animTick++;
                            if (this.animTick > 3) {
                                this.animTick = -3;
                            }
                            g.drawImage(this.promoImagesA[(Math.abs(this.animTick) / 2)], 239, 319, 40);
                            this.engine.drawSoftKeys(true, false);
                            break;
                        case 10:
                            drawPromo(g);
                            break;
                        case 1:
                            drawSaveLoad(g, false);
                            this.engine.drawSoftKeys(true, true);
                            break;
                        case 2:
                            drawTipBar(g, 8);
                            this.engine.drawSoftKeys(true, true);
                            break;
                        case 4:
                            this.engine.drawTab(0, 0, 240, 320, 0);
                            g.setColor(0);
                            drawPagedText(g, GameEngine.pageText0, 7, 19, 21, 0);
                            this.engine.drawSoftKeys(false, true);
                            break;
                        case 5:
                            this.engine.drawTab(0, 0, 240, 320, 0);
                            g.setColor(16761600);
                            // Centers the about text vertically from the string table length; a
                            // seven-entry table gives (320 - 147) >> 1 = 86.
                            drawPagedText(g, GameEngine.pageText0, 8, 120, (320 - GameEngine.stringTable.length * 21) >> 1, 17);
                            this.engine.drawSoftKeys(false, true);
                            break;
                        case 9:
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            g.setColor(16777215);
                            this.engine.drawStringOn(g, "更多精彩尽在", 120, 160, 33);
                            this.engine.drawStringOn(g, "QQ游戏中心", 120, 160, 17);
                            this.engine.drawSoftKeys(true, true);
                    }
                    break;
                case 101:
                    this.engine.drawMessagePanel(this.message, 252, 0);
                    this.engine.drawSoftKeys(true, true);
                    break;
                case 103:
                    this.engine.fillRectColor(2986239, 0, 0, 240, 320);
                    g.setColor(16761600);
                    g.drawString("游戏暂停", 120, 158, 33);
                    this.engine.drawStringOn(g, "按0键继续游戏", 120, 162, 17);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the confirmation text in a bar near the bottom; y is taken relative to 269, so 8 puts
     * the text at 277 and the bar at 273 with a height of 46.
     */
    public final void drawTipBar(Graphics g, int y) {
        y += 269;
        this.engine.drawTab(0, y - 4, 240, 46, 0);
        g.setColor(13955327);
        drawPagedText(g, GameEngine.pageText0, 8, 120, y, 17);
    }

    private void drawSelector(Graphics g, int x, int y) {
        // Offsets slot 3's animation so it sits under the label; for y = 285 the offset is 143,
        // which draws it at 160 + 143 = 303.
        playAnim(3, 3, y - 160 + 18, true);
        this.engine.drawShadowText(GameEngine.stringTable[GameEngine.listCursors[0][0]], x, y, 17, 13, 0);
        int cursorY;
        // Entry 2 is the sound entry, so its label shows the current volume as bars.
        if (GameEngine.listCursors[0][0] == 2) {
            this.engine.drawVolumeBars(x + 5, y, this.volume, 15071735);
        }
        cursorY = y + 8;
        // The arrows span 114 px centered on x, from x-57 to x+57.
        this.engine.drawArrowPair(x - 57, cursorY, 114, true, true);
    }

    // Draws one page of lines and, if there is more than one page, the page number and cursor.
    private void drawPagedText(Graphics g, StringBuffer[] text, int linesPerPage, int x, int y, int anchor) {

        byte first = (byte) (linesPerPage * this.pageIndex);
        for (byte line = first; line < first + linesPerPage && line < text.length; line++) {
            this.engine.drawShadowText(text[line].toString(), x, y + (line - first) * 19, anchor, 0, 0);
        }
        if (text.length > linesPerPage) {
            // pageCount is recomputed on every draw, and the key handlers for states 4 and 5 use
            // it to bound pageIndex. Until the first paint it keeps the 1 set by showHelp or the
            // about entry.
            this.pageCount = (byte) (text.length / linesPerPage + (text.length % linesPerPage != 0 ? 1 : 0));
            this.engine.drawShadowText(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), 120, 318, 33, 0, 0);
            this.engine.drawArrowPair(63, 308, 114, true, true);
        } else {
            this.pageCount = 1;
        }
    }

    /**
     * Called when the canvas is hidden: clears key state so no key stays held, and moves the
     * current screen to a paused state.
     */
    public final void hideNotify() {
        this.engine.recordIO(0, null, 4);
        keyPending = false;
        this.keyRepeatTimer = 0;
        // During play the scene goes to 100, unless the engine input state is -40, -125 or -127;
        // showNotify later restores it.
        if (this.screenState == 30 && this.engine.inputState != -40 && this.engine.inputState != -125 && this.engine.inputState != -127) {
            this.screenState = 100;
        } else if (this.screenState == 11) {
            this.returnState = 11;
            this.screenState = 103;
        } else if (this.screenState == 60 && this.engine.inputState != -125 && this.engine.inputState != -127 || (this.screenState == 60 && (subState != 8 && subState != 10))) {
            this.returnState = 60;
            this.screenState = 103;
        }
        if (this.musicOn) {
            stopMusic();
        }
    }

    /**
     * When gameplay was hidden, restores the scene and puts the engine in input state 127, keeping
     * the earlier state in returnState unless it was already 127. Otherwise it restarts the
     * current track without looping, except in input state 24.
     */
    public final void showNotify() {
        if (this.screenState == 100) {
            this.screenState = 30;
            if (this.engine.inputState != 127) {
                this.returnState = this.engine.inputState;
                this.engine.inputState = 127;
            }
        } else if (this.music != null && this.musicOn && this.engine.inputState != 24) {
            playMusic(this.music.currentTrack, false);
        }
    }

    public final void keyPressed(int code) {

        // Number keys 2/8/4/6 act as directions and the fire key as 5.
        if (this.engine.inputState != -125) {
            // Key codes 48–57 are the MIDP codes for the digits '0'–'9'; -1..-4 are the direction
            // codes this canvas checks elsewhere.
            if (code == 50) {
                code = -1;
            } else if (code == 56) {
                code = -2;
            } else if (code == 52) {
                code = -3;
            } else if (code == 54) {
                code = -4;
            } else if (code == -5) {
                code = 53;
            }
        }

        // Only records the key; handleKey runs on the game thread during the next frame.
        keyPending = true;
        lastKey = code;
    }

    /**
     * Dispatches lastKey by screen state. Most screens call clearPendingKey after one handling so
     * they react once per press. The menu list (state 60, sub-screen 0) instead repeats through
     * throttleKey while the key is held.
     */
    private final void handleKey() {
        byte b;
        switch (this.screenState) {
            case 1:
                if (lastKey == -6 || lastKey == -7) {
                    // Any key other than the two soft keys leaves the prompt showing but is still
                    // consumed below.
                    this.musicOn = lastKey == -6;
                    this.screenState = 10;
                    // MusicPlayer is created here, before the menu, and cycleVolume and showNotify
                    // later use it without creating it.
                    initMusic();
                    this.engine.loadGameData();
                    // Turning music on restores a volume of 30 if it was 0, and turning it off
                    // forces the volume to 0, so volume stays 0 exactly when music is off.
                    if (this.musicOn) {
                        if (this.volume == 0) {
                            this.volume = 30;
                        }
                        this.music.volume = this.volume;
                    } else {
                        this.music.volume = this.volume = 0;
                    }
                }
                this.engine.clearPendingKey();
                return;
            case 11:
                // Skipping the intro with '0' works only when a saved game exists.
                if (this.engine.saveData[0] != -1) {
                    if (lastKey == 48) {
                        loadCg(0);
                        GameEngine.pageText0 = null;
                        this.engine.returnToMainMenu();
                    }
                }
                this.engine.clearPendingKey();
                return;
            case 30:
                this.engine.handleMenuKey(lastKey);
                return;
            case 60:
                switch (this.subState) {
                    case 0:
                        // Held up/down keys repeat with a shrinking gap. The first step is
                        // accepted, then repeats come 8, 7, 6 … frames apart, down to every frame.
                        if (throttleKey()) {
                            return;
                        }
                        if (this.engine.isUpDownKey(lastKey)) {
                            // The cursor wraps between 1 (no save) or 0 and the last menu entry.
                            // Zeroing slot 3 restarts the selector animation.
                            GameEngine.listCursors[0][0] = this.engine.cycleValue(GameEngine.listCursors[0][0], this.engine.saveData[0] == -1 ? 1 : 0, GameEngine.stringTable.length - 1, lastKey);
                            this.animState[6] = 0;
                            this.animState[7] = 0;

                            break;
                        }
                        if (this.engine.isConfirmKey(lastKey)) {
                            this.engine.clearPendingKey();
                            switch (GameEngine.listCursors[0][0]) {
                                case 0:
                                    if (this.engine.saveData[0] == -1) {
                                        startNewGame();
                                        if (this.musicOn) {
                                            stopMusic();
                                        }
                                        break;
                                    }
                                    // Continue: reads the save, then counts set bits among the
                                    // lowest three bits of saveData[8] into slotCount; for
                                    // example, a flags byte of 5 (binary 101) gives 2. The load
                                    // panel (sub-screen 1) then shows the save before confirming.
                                    this.engine.clearPartyAndBag();
                                    this.engine.recordIO(1, null, 4);
                                    this.engine.saveData = this.engine.recordIO(7, null, 1);
                                    this.engine.slotCount = 0;
                                    b = 2;
                                    while (b > -1) {
                                        if ((this.engine.saveData[8] & 1 << b) != 0) {
                                            this.engine.slotCount++;
                                        }
                                        b--;
                                    }
                                    this.engine.loadParty();
                                    this.engine.loadProgress = 0;
                                    this.subState = 1;
                                    break;
                                case 1:
                                    if (this.engine.saveData[0] == -1) {
                                        startNewGame();
                                        if (this.musicOn) {
                                            stopMusic();
                                        }
                                        GameEngine.pageText0 = null;
                                        break;
                                    }
                                    // With an existing save, a new game first asks to confirm
                                    // overwriting it (sub-screen 2).
                                    this.subState = 2;
                                    this.engine.setPageText("这将清除您之前的所有记录，是否继续？", 202, 0);
                                    break;
                                case 2:
                                    // Each press steps the volume and restarts the menu track
                                    // looping; playMusic does nothing once the volume has wrapped
                                    // to off.
                                    cycleVolume(0);
                                    playMusic(this.menuTrack, true);
                                    break;
                                case 3:
                                    showHelp(false);
                                    break;
                                case 4:
                                    this.subState = 5;
                                    this.pageIndex = 0;
                                    this.pageCount = 1;
                                    this.engine.setPageText("游戏名:龙神传说2#n发行商:示例发行#n客服电话:#n000-00000000#n客服Email:#nservice@publisher.example#n开发商:示例工作室#n", 202, 0);
                                    break;
                                case 5:

                                    this.subState = 9;
                                    break;
                                case 6:
                                    // The last entry shows a random promo page in exit mode, where
                                    // the back soft key ends the application.
                                    showPromo(GameEngine.randomInt(3), true);
                                    break;
                            }
                            break;
                        }
                        // Soft key -7 on the menu list opens the promo pages in back mode,
                        // starting at page 0.
                        if (lastKey == -7) {
                            showPromo(0, false);
                            this.engine.clearPendingKey();
                        }
                        break;
                    case 1:
                        if (this.engine.isConfirmKey(lastKey)) {
                            if (this.musicOn) {
                                stopMusic();
                            }
                            this.cgImages = null;
                            GameEngine.stringTable = null;
                            startGame();
                        } else if (lastKey == -7) {
                            showMainMenu();
                        }
                        this.engine.clearPendingKey();
                        break;
                    case 2:
                        if (this.engine.isConfirmKey(lastKey)) {
                            startNewGame();
                            if (this.musicOn) {
                                stopMusic();
                            }
                            GameEngine.pageText0 = null;
                        } else if (lastKey == -7) {
                            this.subState = 0;
                            GameEngine.pageText0 = null;
                        }
                        this.engine.clearPendingKey();
                        break;
                    case 4:
                        if (lastKey == -7) {
                            GameEngine.pageText0 = null;
                            // Help opened from the game returns to the scene and reopens the
                            // in-game menus in this order; otherwise the main menu is shown with
                            // its cursor back on the help entry.
                            if (this.fromGame) {
                                this.screenState = 30;
                                GameEngine.mapScreen.openGameMenu(1);
                                GameEngine.mapScreen.repaintNow(24);
                                GameEngine.mapScreen.openSystemMenu(1);
                                this.engine.sceneId = 3;
                            } else {
                                showMainMenu();
                                GameEngine.listCursors[0][0] = 3;
                            }
                        } else if (this.engine.isLeftRightKey(lastKey) || this.engine.isUpDownKey(lastKey)) {
                            // Any direction key flips the page, wrapping within 0..pageCount-1.
                            this.pageIndex = this.engine.cycleValue(this.pageIndex, 0, this.pageCount - 1, lastKey);
                        }
                        this.engine.clearPendingKey();
                        break;
                    case 5:
                        if (lastKey == -7) {
                            GameEngine.stringTable = null;
                            showMainMenu();
                            GameEngine.listCursors[0][0] = 4;
                            this.pageIndex = 0;
                        } else if (this.engine.isLeftRightKey(lastKey) || this.engine.isUpDownKey(lastKey)) {
                            this.pageIndex = this.engine.cycleValue(this.pageIndex, 0, this.pageCount - 1, lastKey);
                        }
                        this.engine.clearPendingKey();
                        break;
                    case 9:

                        if (lastKey == -6) {
                            // Opens the link screen's target through the MIDlet, then ends the
                            // application.
                            this.midlet.wap(0, null, "QQ游戏中心");
                            this.exiting = true;
                            this.midlet.destroyApp(true);
                        } else if (lastKey == -7) {
                            this.screenState = 60;
                            this.subState = 0;
                        }
                        this.engine.clearPendingKey();
                        break;

                    case 10:
                        handlePromoKey();
                        this.engine.clearPendingKey();
                        break;
                }
                break;
            case 101:

                // Confirming the exit prompt stops music and releases images before ending the
                // application. Soft key -7 goes back to state 60 with the sub-screen it had.
                if (this.engine.isConfirmKey(lastKey)) {
                    if (this.musicOn) {
                        stopMusic();
                    }
                    this.cgImages = null;
                    GameEngine.stringTable = null;
                    this.exiting = true;
                    this.midlet.destroyApp(true);
                } else if (lastKey == -7) {
                    this.screenState = 60;
                }
                this.engine.clearPendingKey();
                return;
            case 103:
                // Only '0' leaves the pause screen. An intro paused this way is not resumed; the
                // game goes straight to the main menu.
                if (lastKey == 48) {
                    if (this.musicOn) {
                        playMusic(this.music.currentTrack, true);
                    }
                    if (this.returnState == 11) {
                        loadCg(0);
                        this.engine.returnToMainMenu();
                        return;
                    }
                    this.screenState = this.returnState;
                }
                break;
        }
    }

    /**
     * Starts loading a saved game: shows the hint screen with an empty bar, paints it at once,
     * then starts a Loader in mode 3. run() state 20 watches for that mode to finish.
     */
    public final void startGame() {
        GameEngine.mapScreen.drawState = 0;
        this.scrollY = 0;

        this.screenState = 20;

        loadHint();
        repaintNow();
        new Loader(this.engine, 3);
    }

    /**
     * Picks one random line of the hint file. readOffset is reset first, as every parse in this
     * class does before reading a new resource.
     */
    private void loadHint() {
        this.engine.readOffset = 0;
        StringBuffer[] text = this.engine.readStringBuffers(this.engine.loadResource("data/other/hint.t", -1));
        this.engine.hintText = text[GameEngine.randomInt(text.length)].toString();
    }

    /**
     * Shows the help pages built from the first entry of data/about.t. The argument records
     * whether help came from the game, which decides where soft key -7 returns to.
     */
    public final void showHelp(boolean value) {
        this.screenState = 60;
        this.subState = 4;
        this.fromGame = value;
        this.pageIndex = 0;
        this.pageCount = 1;
        GameEngine.stringTable = null;
        this.engine.readOffset = 0;
        StringBuffer[] text = this.engine.readStringBuffers(this.engine.loadResource("data/about.t", -1));
        this.engine.setPageText(text[0].toString(), 202, 0);
    }

    /**
     * A new game starts only when recordIO(0, null, 5) returns null; otherwise the out-of-storage
     * message is shown. The reloaded save is marked with saveData[0] = -1 before a Loader in mode
     * 0 starts.
     */
    private void tryNewGame() {
        if (this.engine.recordIO(0, null, 5) == null) {
            System.gc();
            this.cgImages = null;
            this.engine.saveData = this.engine.recordIO(7, null, 1);
            this.engine.saveData[0] = -1;
            this.cgImages = null;
            GameEngine.stringTable = null;
            System.gc();
            GameEngine.mapScreen.drawState = 0;
            this.scrollY = 0;

            this.screenState = 20;
            loadHint();
            repaintNow();
            new Loader(this.engine, 0);
            return;
        }
        this.engine.showMessage("存储空间不足！", -1);
    }

    public final void startNewGame() {
        tryNewGame();
    }

    /**
     * Releasing any key ends auto-repeat and resets the repeat gap to 8 frames.
     */
    public final void keyReleased(int code) {
        keyPending = false;
        this.keyRepeatTimer = 0;
        this.keyRepeatDelay = 8;
    }

    /**
     * Returns true while the repeat timer runs, so the caller ignores the key. When it returns
     * false, the key is accepted and the next gap becomes one frame shorter.
     */
    public final boolean throttleKey() {
        if (this.keyRepeatTimer == 0) {
            this.keyRepeatTimer = this.keyRepeatDelay;
            if (this.keyRepeatDelay > 1) {
                this.keyRepeatDelay--;
            }
            return false;
        }
        return true;
    }

    /**
     * Logos load lazily on the first splash frame. At about 60 ms per frame, the first shows for
     * roughly 0.9 s and the second for about 1 s.
     */
    private void drawSplash(Graphics g) {
        if (null == this.cgImages) {
            this.cgImages = new Image[2];
            this.cgImages[0] = this.engine.loadImage("wsh", 0);
            this.cgImages[1] = this.engine.loadImage("wsh", 1);
        }

        if (this.logoFrame >= 0 && this.logoFrame < 15) {
            g.setColor(255, 144, 0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.cgImages[0], 120, 160, 3);
        } else if (this.logoFrame >= 15 && this.logoFrame < 32) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.cgImages[1], 120, 160, 3);
        } else if (this.logoFrame >= 32) {
            // Ending the splash frees the logos and preloads the menu promo images and other
            // images before the music prompt appears.
            this.cgImages = null;
            this.logoFrame = 0;
            loadPromoImages();
            loadOtherImages();
            this.screenState = 1;
            GameEngine.graphics = g;
        }
        this.logoFrame++;
    }

    /**
     * Starts the intro: frees map data, loads the intro text lines into pageText0, allocates the
     * four animation slots (which loadCg needs), loads artwork 2 and runs step 0.
     */
    public final void startIntro() {
        GameEngine.mapScreen.releaseData();
        this.screenState = 11;
        this.engine.readOffset = 0;
        GameEngine.pageText0 = this.engine.readStringBuffers(this.engine.loadResource("data/cg/cg.t", -1));
        this.animState = null;
        this.animState = new byte[8];
        loadCg(2);
        this.stage = 0;
        this.engine.fadeState = 0;
        this.engine.phase = 0;
        playIntroStep(this.stage);
    }

    /**
     * Sets up one intro step. sceneId picks the intro text line (-1 means none), scrollY positions
     * it, and waitFrames sets how long the step lasts. panDir selects animation set |panDir|-1,
     * and its sign decides whether the last frame is held. fadeState 1 fades in and -1 fades out.
     * loadCg(-1) only restarts the animations.
     */
    private void playIntroStep(int i) {
        if (i == 0) {
            this.engine.sceneId = 0;
            this.scrollY = 126;
            this.engine.slideViewLines = 5;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 55;
        } else if (i == 1) {
            this.engine.sceneId = -1;
            this.engine.waitFrames = 25;
            this.engine.panDir = 1;
        } else if (i == 2) {
            this.engine.sceneId = 1;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 60;
        } else if (i == 3) {
            loadCg(1);
            this.engine.sceneId = 2;
            this.scrollY = 109;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 90;
            this.engine.panDir = -1;
            this.engine.fadeState = 1;
        } else if (i == 4) {
            this.engine.sceneId = -1;
            this.engine.waitFrames = 4;
            this.engine.fadeState = -1;
        } else if (i == 5) {
            loadCg(2);
            this.engine.sceneId = -1;
            this.engine.waitFrames = 25;
            this.engine.panDir = 2;
        } else if (i == 6) {
            this.engine.sceneId = 3;
            this.scrollY = 126;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 110;
        } else if (i == 7) {
            loadCg(-1);
            this.engine.sceneId = -1;
            this.engine.waitFrames = 25;
            this.engine.panDir = 3;
        } else if (i == 8) {
            this.engine.sceneId = 4;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 90;
        } else if (i == 9) {
            loadCg(3);
            this.engine.sceneId = 5;
            this.scrollY = 235;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 100;
            this.engine.panDir = 1;
            this.engine.fadeState = 1;
        } else if (i == 10) {
            this.engine.sceneId = -1;
            this.engine.waitFrames = 4;
            this.engine.fadeState = -1;
        } else if (i == 11) {
            this.engine.panDir = 0;
            this.engine.sceneId = 6;
            this.scrollY = 126;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 110;
        } else if (i == 12) {
            loadCg(4);
            this.engine.fadeState = 1;
            this.engine.panDir = 1;
            this.engine.sceneId = 7;
            this.scrollY = 75;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 90;
        } else if (i == 13) {
            this.engine.sceneId = 8;
            this.scrollY = 75;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 70;
        } else if (i == 14) {
            loadCg(-1);
            this.engine.panDir = 2;
            this.engine.sceneId = 9;
            this.scrollY = 252;
            this.engine.setReveal(0, 0);
            this.engine.waitFrames = 80;
        }
    }

    /**
     * Runs the intro from paint() while phase is 0 or 1. Phase 1 waits for the fade-out, then
     * switches to phase 2 with artwork 0 placed 320 px above its target, where run() scrolls it
     * down.
     */
    private void playIntro() {
        if (this.engine.phase == 1 && this.engine.updateFadeOut()) {
            this.engine.phase = 2;
            loadCg(0);

            this.scrollY = -320;
            this.stage = 0;
            return;
        }
        if (this.engine.phase == 0) {
            this.engine.fillRectColor(0, 0, 0, 240, 320);
            if (this.engine.panDir != 0) {
                playAnim(GameEngine.absValue(this.engine.panDir) - 1, 0, 0, this.engine.panDir > 0);
            }
            if (this.engine.fadeState == 0 && this.engine.sceneId != -1) {
                this.engine.drawSlideText(GameEngine.pageText0[this.engine.sceneId].toString(), 120, this.scrollY, 13, this.engine.slideViewLines);
            }
            if (this.engine.fadeState != 0 && this.engine.updateFadeIn()) {
                this.engine.fadeState = 0;
            }
            // After step 14 counts down, step 15 is requested but matches no case and sets no
            // wait. On the next frame stage is 15, so phase 1 and a fade-out begin.
            if (this.engine.waitFrames > 0) {
                this.engine.waitFrames--;
                return;
            } else if (this.stage < 15) {
                playIntroStep(++this.stage);
            } else {
                this.engine.phase = 1;
                this.engine.fadeState = -1;
            }
        }
    }

    /**
     * An index of -1 keeps the current artwork and only resets every animation slot. The .data
     * file is parsed in a fixed order (tiles, map, frames) from one shared readOffset, so changing
     * the order would misread it.
     */
    private void loadCg(int index) {
        if (index > -1) {
            this.cgImages = null;
            this.cgImages = new Image[1];
            this.cgImages[0] = this.engine.loadImageOrNull(new StringBuffer().append("data/cg/").append(index).toString());
            this.engine.readOffset = 0;
            byte[] data = this.engine.loadResource(new StringBuffer().append("data/cg/").append(index).append(".data").toString(), -1);
            this.cgTiles = this.engine.readShortMatrix(data, 2);
            this.cgMap = this.engine.readShortCube(data, 2);
            this.cgFrames = this.engine.readShortCube(data, 2);
        }
        for (byte i = 0; i < this.animState.length; i++) {
            this.animState[i] = 0;
        }
    }

    /**
     * Draws the current frame of a set from a slot and advances it. A frame lasts its duration
     * plus one call; for example, a duration of 2 shows it for 3 calls. Returns true when the
     * sequence runs past its end, which loops to frame 0 or holds the last frame. With holdLast it
     * returns true again each time the held frame's duration passes.
     */
    private boolean playAnim(int set, int slot, int y, boolean holdLast) {
        this.engine.drawShortSprite(this.cgImages[0], this.cgTiles, this.cgMap, this.cgFrames[set][this.animState[slot * 2]][0], 120, 160 + y, 0);
        this.animState[slot * 2 + 1] = (byte) (this.animState[slot * 2 + 1] + 1);
        if (this.animState[slot * 2 + 1] > this.cgFrames[set][this.animState[slot * 2]][1]) {
            this.animState[slot * 2]++;
            this.animState[slot * 2 + 1] = 0;
        }
        if (this.animState[slot * 2] >= this.cgFrames[set].length) {
            if (holdLast) {
                this.animState[slot * 2] = (byte) (this.cgFrames[set].length - 1);
            } else {
                this.animState[slot * 2] = 0;
            }
            return true;
        }
        return false;
    }

    public final void drawSaveLoad(Graphics g, boolean saving) {
        this.engine.drawTab(72, 49, 96, 24, 0);
        this.engine.drawShadowText(saving ? "保存进度" : "读取进度", 120, 52, 17, 10, 0);
        this.engine.drawTab(6, 78, 228, 93, 0);
        // Bits 0–3 of the flags byte mark which party members exist; each one is drawn 48 px
        // apart, at x = 48, 96, 144 and 192.
        byte flags = this.engine.saveData[8];
        int gold = 0;
        byte i2 = 3;
        while (i2 > -1) {
            if ((flags & 1 << i2) != 0) {
                this.engine.drawImageAt(this.engine.faceImages[(byte) i2], 48 * (i2 + 1), 145, 33, 0);
                this.engine.drawShadowText(new StringBuffer().append(GameEngine.party[i2].levels[0]).append("级").toString(), 48 * (i2 + 1), 147, 17, 0, 0);
            }
            i2--;
        }
        this.engine.drawTab(6, 169, 228, 51, 0);

        this.engine.drawShadowText(new StringBuffer().append("地点:").append(saving ? this.engine.placeNames[GameEngine.mapScreen.areaIndex] : this.engine.placeNames[this.engine.saveData[0]]).toString(), 120, 197, 33, 0, 0);
        if (saving) {
            gold = this.engine.gold;
        } else {
            // Loading reads gold from saveData bytes 1–4, least significant first; bytes 0x10,
            // 0x27, 0, 0 give 0x2710 = 10000.
            gold = (this.engine.saveData[4] & 255) << 24 | (this.engine.saveData[3] & 255) << 16 | (this.engine.saveData[2] & 255) << 8 | (this.engine.saveData[1] & 255);
        }
        this.engine.drawNumber(new StringBuffer().append("").append(gold).toString(), (240 - this.engine.stringWidth(new StringBuffer().append("").append(gold).toString()) - 10) >> 1, 215, 1);
        // From load progress 4 onward, a full-screen loading notice covers the panel.
        if (this.engine.loadProgress >= 4 && !saving) {
            this.engine.fillRectColor(0, 0, 0, 240, 320);
            g.setColor(16761600);
            g.drawString("载入中...", 120, 160, 17);
        }
        if (this.engine.loadProgress > 0) {
            drawProgressBar(60, 290, 120, 10, this.engine.loadProgress, false);
        }
    }

    /**
     * Draws a frame, a trough and a fill whose width is progress scaled to the inner width (width
     * - 4). With showLeader, the party leader's animation is loaded if missing and drawn at the
     * fill's end.
     */
    public final void drawProgressBar(int x, int y, int width, int maxValue, int progress, boolean showLeader) {
        int w = this.engine.scaleShort(progress, width - 4, maxValue);
        this.engine.fillRectColor(5643776, x, y - 2, width, 8);
        this.engine.fillRectColor(9064449, x + 2, y, width - 4, 4);
        this.engine.fillRectColor(14329100, x + 2, y, w, 4);
        if (showLeader && null != GameEngine.mapScreen) {
            if (null == MapScreen.animations[1][0]) {
                GameEngine.mapScreen.loadNpc(new StringBuffer().append("").append(GameEngine.mapScreen.currentLeader).toString(), 0, 1);
            }
            GameEngine.mapScreen.facing = 4;
            GameEngine.mapScreen.drawAnimation(32 + w, 286, 5, false);
        }
    }

    public final void cycleVolume(int mode) {
        // Mode 0 steps the volume up by 30 and wraps to off after 90.
        if (mode == 0 && (this.volume += 30) > 90) {
            this.volume = 0;
        }
        // Volume steps 30, 60, 90, 0, 30. Reaching 0 turns music off and stops it. Clearing
        // keyPending stops a held key from cycling again on later frames.
        if (this.volume == 0) {
            this.musicOn = false;
            stopMusic();
        } else {
            this.musicOn = true;
        }
        this.music.volume = this.volume;
        keyPending = false;
    }

    private void initMusic() {
        if (this.music == null) {
            this.music = new MusicPlayer(this);
        }
        this.music.volume = this.volume;
    }

    /**
     * Does nothing while music is off. The track's id comes from trackIds at the same index.
     */
    public final void playMusic(int index, boolean loop) {
        if (this.musicOn && this.music != null) {
            this.musicPlaying = this.music.play(index, this.music.trackIds[index], loop);
        }
    }

    public final void stopMusic() {
        if (this.music != null) {
            this.musicPlaying = this.music.stop();
        }
    }

    /**
     * Asks for a repaint and blocks until paint() has run, so callers can show a screen before
     * slow work such as starting a Loader.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Loads promo images 3.png and 4.png for the flickering icon on the menu list. A failed load
     * leaves a null entry and prints the stack trace.
     */
    public final void loadPromoImages() {
        this.promoImagesA = new Image[this.promoImageCount];
        for (int i = 0; i < this.promoImagesA.length; i++) {
            try {
                this.promoImagesA[i] = Image.createImage(new StringBuffer().append("/tuijian/").append(i + 3).append(".png").toString());
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
    }

    /**
     * Loads three banners (0–2.png) and nine icons (5–13.png), and sets the text of the three
     * promo pages. The back label also works as the mode flag: in back mode, paging and the
     * counter are shown and -7 returns to the menu; in exit mode, -7 ends the application.
     */
    private void showPromo(int index, boolean exit) {
        this.promoIndex = index;
        this.backLabel = exit ? "退出" : "返回";
        this.promoBanners = new Image[3];
        this.promoIcons = new Image[9];
        for (int i = 0; i < this.promoBanners.length; i++) {
            try {
                this.promoBanners[i] = Image.createImage(new StringBuffer().append("/tuijian/").append(i).append(".png").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < 9; i++) {
            try {
                this.promoIcons[i] = Image.createImage(new StringBuffer().append("/tuijian/").append(i + 5).append(".png").toString());
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.promoTexts = new String[][]{
            {"特别推荐", "亲手打造您的妖兽", "亲手融炼您的武器", "修仙炼妖传闪亮登场", "免费下载(不含通信费)"},
            {"特别推荐", "神秘的人性宠物", "获得途径各不同", "全新宠物震撼出场!", "免费下载(不含通信费)"},
            {"特别推荐", "斩妖伏魔录3", "斩妖巅峰之作!", "无尽爽快激情!", "免费下载(不含通信费)"
        }};

        this.subState = 10;
    }

    private void drawPromo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.promoBanners[this.promoIndex], 120, 10, 17);
        g.setColor(16777215);
        // Text lines start under the banner, one font height apart.
        for (int i = 0; i < this.promoTexts[this.promoIndex].length; i++) {
            this.engine.drawStringOn(g, this.promoTexts[this.promoIndex][i], 120, 10 + this.promoBanners[this.promoIndex].getHeight() + i * this.font.getHeight(), 17);
        }
        this.animTick++;
        if (this.animTick > 3) {
            this.animTick = -3;
        }
        // Icons 6 and 7 bob in and out by animTick. Icons 0–2 mark the three pages at x = 58, 106
        // and 154, and icon promoIndex+3 is drawn over the current one.
        g.drawImage(this.promoIcons[6], 15 - this.animTick, 225, 20);
        g.drawImage(this.promoIcons[7], 225 + this.animTick, 225, 24);
        for (int i = 0; i < 3; i++) {
            g.drawImage(this.promoIcons[i], 58 + i * 48, 223, 20);
        }
        g.drawImage(this.promoIcons[this.promoIndex + 3], 58 + this.promoIndex * 48, 223, 20);
        g.drawImage(this.promoIcons[8], 120, 265, 17);
        g.setColor(14614564);
        g.fillRect(68, 268, this.scrollOffset, 3);
        if (this.backLabel.equals("返回")) {
            String back = new StringBuffer().append(String.valueOf(this.promoIndex + 1)).append("/").append(String.valueOf(3)).toString();
            this.engine.drawStringOn(g, back, 120, 300, 20);
        }
        this.engine.drawStringOn(g, "免费下载", 3, 319, 36);
        this.engine.drawStringOn(g, this.backLabel, 237, 319, 40);

        // The progress strip advances to the next promo page when it is full.
        this.scrollOffset += 3;
        // At 3 px per frame, a bar whose icon is 124 px wide fills after 40 frames, about 2.4 s,
        // and then moves to the next page, wrapping after page 2.
        if (this.scrollOffset >= this.promoIcons[8].getWidth() - 4) {
            this.scrollOffset = 0;
            this.promoIndex++;
            if (this.promoIndex > 2) {
                this.promoIndex = 0;
            }
        }
    }

    /**
     * Any key restarts the page timer by zeroing the progress strip. Paging keys act only in back
     * mode, while the digit keys 1–3 jump to a page in both modes.
     */
    private void handlePromoKey() {
        this.scrollOffset = 0;
        if ((lastKey == -3 || lastKey == -1 || lastKey == 52) && backLabel.equals("返回")) {
            if (this.promoIndex > 0) {
                this.promoIndex--;
            } else {
                this.promoIndex = 2;
            }
        } else if ((lastKey == -4 || lastKey == -2 || lastKey == 54 || lastKey == 56 || lastKey == 55 || lastKey == 57 || lastKey == 42 || lastKey == 35 || lastKey == 48) && backLabel.equals("返回")) {
            if (this.promoIndex < 2) {
                this.promoIndex++;
            } else {
                this.promoIndex = 0;
            }
        } else if (lastKey == 49) {
            this.scrollOffset = 0;
            this.promoIndex = 0;
        } else if (lastKey == 50) {
            this.scrollOffset = 0;
            this.promoIndex = 1;
        } else if (lastKey == 51) {
            this.scrollOffset = 0;
            this.promoIndex = 2;
        } else if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
            // The download link is built from the current page's resource id, a brand and the
            // MIDlet's "Term" property. It is opened through the MIDlet, and then the application
            // ends.
            String[] id = {"RES_ID_1", "RES_ID_2", "RES_ID_3"};
            String str = "Nokia";
            String str2 = this.midlet.getAppProperty("Term");
            String url = new StringBuffer().append("http://download.publisher.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=").append(id[this.promoIndex]).append("&chargeMethod=S&feeType=F&brand=").append(str).append("&series=").append(str2).toString();
            this.midlet.wap(2, url, "精彩推荐");
            this.exiting = true;
            this.midlet.destroyApp(true);
        } else if (lastKey == -7) {
            if (backLabel.equals("返回")) {
                this.promoBanners = null;
                this.promoTexts = null;
                this.promoIcons = null;
                this.promoIndex = 0;
                this.engine.returnToMainMenu();
                return;
            }
            this.promoBanners = null;
            this.promoTexts = null;
            this.promoIcons = null;
            this.exiting = true;
            this.midlet.destroyApp(true);
        }
    }
}
