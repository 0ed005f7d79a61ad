/*
 * Runs the game's full-screen canvas. A thread started by startLoop loops once per frame: it ticks
 * the music, advances the current state, handles any pending key, then repaints through
 * flushFrame. The states are 10 and 11 for the intro pictures, 20 for a hint screen while a Loader
 * works, and 30, where GameEngine.updateScene takes over. paint draws the current state, or inside
 * state 60 the current subState, while handleKey moves between them. keyPressed runs on the event
 * thread and only normalizes the code into the static keyCode before raising keyPending, so all
 * key handling happens on the loop thread. Intro and menu animations share loadedImages, the three
 * cgFrame tables and animCounters; loadCgFrame refills these and animateCgFrame steps them.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. It is set on every paint
     * and gives the line height that drawPromo uses to space its text.
     */
    public final Font font = Font.getFont(0, 0, 8);
    public RPGMIDlet midlet;
    public GameEngine view;
    /**
     * Top-level screen code read by run, paint and handleKey: 0 logos, 1 music question, 10 and 11
     * intro, 20 loading hint, 30 in game, 60 menus (split by subState), 100 hidden during play,
     * 101 quit prompt, 103 paused.
     */
    public int state;
    /**
     * Screen inside state 60: 0 main menu, 1 saved-game summary, 2 new-game confirmation, 4 help
     * pages, 5 about pages, 9 game-centre prompt, 10 promotion pages.
     */
    private int subState;
    public boolean exiting = false;
    /**
     * Raised by keyPressed and lowered by keyReleased and cycleMusicVolume. While it stays raised,
     * run calls handleKey on every frame, so a held key is handled repeatedly unless a handler
     * clears it.
     */
    public static boolean keyPending;
    /**
     * Frames left before throttleKey accepts the held key again. run counts it down by one after
     * each handleKey.
     */
    public byte keyCooldown = 0;
    /**
     * Cooldown given to the next accepted repeat. throttleKey lowers it by one per accepted
     * repeat, down to 1, and keyReleased restores it to 8.
     */
    public byte keyRepeatDelay = 8;
    /**
     * Normalized code of the most recent key press, read by handleKey and handlePromoKey.
     */
    public static int keyCode;
    public MusicPlayer music;
    public boolean musicOn = false;
    /**
     * Result of the last MusicPlayer.play or stop call, passed to music.tick on every frame.
     */
    private boolean musicActive = true;
    /**
     * Moves in steps of 30 between 0 and 90 through cycleMusicVolume. 0 goes together with music
     * being off.
     */
    public byte musicVolume = 30;
    /**
     * Track that playMusic restarts, looping, after the main-menu sound entry changes the volume.
     */
    public byte menuTrack = 9;
    /**
     * Recomputed by drawPagedText on every paint. handleKey uses it as the upper bound when
     * paging.
     */
    private byte pageCount = 0;
    public byte pageIndex = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Milliseconds run sleeps once, in place of its usual frame pacing, before clearing it back to
     * 0.
     */
    public int pendingSleep;
    public long frameStart = 0L;
    public long frameTime = 0L;
    /**
     * Frame counter for drawIntro: 0 to 14 show the first logo, 15 to 31 the second, and 32 moves
     * on to the music question.
     */
    public byte logoFrame;
    /**
     * State restored when pause state 103 is left with the 0 key. showNotify also stores
     * view.inputState here when play resumes from state 100.
     */
    public int returnState = 0;
    /**
     * Text shown by the quit panel in state 101.
     */
    public String message = "";
    /**
     * Decides where leaving the help pages goes: back into the in-game menus when true, otherwise
     * to the main menu.
     */
    private boolean helpFromGame = false;
    public Image[] loadedImages = null;
    /**
     * These three tables are read in this order from one data/cg/N.data resource by loadCgFrame.
     * cgFrameTiming[sequence][step] holds a frame id in [0] and a hold count in [1].
     */
    public short[][] cgFrameIndex;
    public short[][][] cgFrameData;
    public short[][][] cgFrameTiming;
    /**
     * Shared counter. It is the start y of sliding intro text, the hint screen's progress out of
     * 60, and the value approachTarget moves after the intro fades out.
     */
    public int timer = 0;
    /**
     * Current intro step, run by runCgStep. showMainMenu, and paint in state 11 once phase has
     * reached 2, set it to 2, which is the value run waits for before leaving the intro.
     */
    private byte introStage = 0;
    /**
     * Eight bytes forming four pairs. animateCgFrame with base b uses index 2b as the current step
     * and 2b + 1 as the ticks spent on that step.
     */
    public byte[] animCounters;
    /**
     * Filled by loadAdImages from /tuijian/3.png and /tuijian/4.png, then alternated in the main
     * menu's bottom-right corner.
     */
    private Image[] adImages;
    private int adImageCount = 2;

    /**
     * Gives the engine a back reference to this canvas and allocates the static 336 by 256 back
     * buffer with its Graphics.
     */
    public GameScreen(RPGMIDlet midletParam) {
        midlet = midletParam;
        view = new GameEngine(this);

        backBuffer = Image.createImage(336, 256);
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Creates the MusicPlayer only on the first call and always copies the current volume into it.
     */
    private void initMusic() {


        if (music == null) {
            music = new MusicPlayer(this);
        }
        music.volume = musicVolume;
    }

    /**
     * Each call starts another thread executing run.
     */
    public final void startLoop() {
        new Thread(this).start();
    }

    /**
     * The recordIO(0, null, 4) call before the switch is the same call hideNotify and the hint
     * screen make before leaving their screens.
     */
    public final void showExitPrompt() {
        System.gc();
        // State 101 is the quit screen. The guard stops repeated calls from redoing the change.
        if (state != 101) {
            if (view != null) {
                view.recordIO(0, null, 4);
                state = 101;
            }
        }
    }

    /**
     * Paces frames to 60 ms. If a frame took 25 ms it sleeps 35 ms. If it took 60 ms or more it
     * goes straight on.
     */
    public final void run() {
        try {
            while (!exiting) {
                frameStart = System.currentTimeMillis();
                if (music != null && musicOn) {
                    music.tick(musicActive);
                }
                switch (state) {
                    case 10:
                        // startCgScene switches state to 11, so this branch runs for one frame
                        // only.
                        startCgScene();
                        break;
                    default:
                        break;
                    case 11:
                        // phase 2 is set by updateCgScene when the intro's fade-out ends, with
                        // timer starting from -240.
                        if (view.phase >= 2) {
                            timer = view.approachTarget(timer, 0, 2, false);
                            // introStage becomes 2 only after paint has drawn state 11 with phase
                            // at least 2, so the return to the menu waits for that paint.
                            if (introStage == 2) {
                                GameEngine.pageText0 = null;
                                view.returnToMainMenu();
                            }

                        }
                        break;
                    case 20:
                        // The hint screen runs for at least 61 frames. The first 50 always count.
                        // Frames 51 to 61 count only once loading has finished. It is left only
                        // once timer passes 60 and loadMode is 0 or 3.
                        if (timer < 50) {
                            timer++;
                        } else if (view.loadStatus == -1 && timer < 61) {
                            timer++;
                        }
                        if (view.loadMode == 0 || view.loadMode == 3) {
                            if (view.loadStatus == -1 && timer > 60) {
                                view.recordIO(0, null, 4);
                                view.setPaused(false);
                                // Copies view.waitFrames into the map screen's facing as play
                                // begins.
                                GameEngine.mapScreen.facing = view.waitFrames;
                                // Frees the menu animation counters. showMainMenu rebuilds them,
                                // together with picture 0, when it finds them null.
                                animCounters = null;
                            }

                        }
                        break;
                    case 30:
                        view.updateScene();
                        break;
                }
                // Keys are handled after the state update and before the repaint, so each frame's
                // picture already shows the key's effect.
                if (keyPending) {
                    handleKey();
                }
                if (keyCooldown > 0) {
                    keyCooldown--;
                }
                // serviceRepaints inside flushFrame blocks until paint returns, so frameTime
                // includes the drawing time.
                flushFrame();
                frameTime = System.currentTimeMillis() - frameStart;
                if (pendingSleep > 0) {
                    Thread.sleep(pendingSleep);
                    pendingSleep = 0;
                    // continue skips the 60 ms pacing check for this frame.
                    continue;
                }
                if (frameTime < 60L) {
                    Thread.sleep(60L - frameTime);
                }
            }
        } catch (Exception exception) {
            // Any exception, including an interrupted sleep, ends the loop without a message, and
            // the thread stops.
            return;
        }
    }

    /**
     * Loads other/0 and other/1 into view.otherImages. The null check makes every later call
     * return at once.
     */
    private void loadOtherImages() {
        if (null != view.otherImages) {
            return;
        }
        view.otherImages = new Image[2];
        for (byte imageIdx = 0; imageIdx < view.otherImages.length; imageIdx++) {
            view.otherImages[imageIdx] = view.loadImageOrNull(new StringBuffer()
                    .append("other/").append(imageIdx).toString());
        }

    }

    /**
     * Shows the seven-entry main-menu list in state 60, subState 0.
     */
    public final void showMainMenu() {
        introStage = 2;
        if (animCounters == null) {
            // Back from play: the title picture and its counters were freed when the game loaded.
            animCounters = new byte[8];
            loadCgFrame(0);
        }
        // saveData[0] == -1 means there is no saved game. The cursor then starts on, and cannot
        // move above, entry 1, hiding "旧的回忆".
        GameEngine.listCursors[0][1] = GameEngine.listCursors[0][0] = (byte) (view.saveData[0] == -1 ? 1 : 0);
        view.setStringTable(new String[]{"旧的回忆", "新的开始", "声音      ",
                    "帮  助", "关  于", "QQ游戏中心", "退  出"});
        state = 60;
        subState = 0;
    }

    /**
     * Everything is clipped to 320 by 240. Any exception while drawing drops the rest of that
     * frame only.
     */
    public final void paint(Graphics g) {
        try {
            view.setGraphics(g);
            g.setFont(font);
            g.setClip(0, 0, 320, 240);
            switch (state) {
                default:
                    break;
                case 0:
                    drawIntro(g);
                    break;
                case 1:
                    // The anchors 17 (TOP|HCENTER), 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the
                    // yes answer over the left soft key and the no answer over the right one.
                    // handleKey in state 1 reads -6 as music on and -7 as music off.
                    view.fillRectColor(0, 0, 0, 320, 240);
                    view.drawShadowText("是否打开音乐", 160, 102, 17, 0, 0);
                    view.drawShadowText("（关闭声音游戏更流畅）", 160, 120, 17, 5, 0);
                    view.drawShadowText("否", 316, 240, 40, 0, 0);
                    view.drawShadowText("是", 4, 240, 36, 0, 0);
                    break;
                case 11:
                    if (view.phase < 2) {
                        updateCgScene();
                    } else {
                        introStage = 2;
                    }
                    // The label appears only when a save exists, matching handleKey, which accepts
                    // key 0 (code 48) in state 11 only in that case.
                    if (view.saveData[0] != -1) {
                        view.drawButtonLabel(160, 238, 33, 9);
                    }

                    break;
                case 20:
                    view.fillRectColor(0, 0, 0, 320, 240);
                    view.drawShadowText("小提示", 160, 20, 17, 9, 0);
                    view.drawWrappedText(view.hintText, 160, 43, 18, 13);
                    // The maximum of 60 matches run's rule that the hint screen ends only after
                    // timer passes 60.
                    drawProgressBar(30, 202, 260, 60, timer, true);
                    break;
                case 30:
                    view.drawSceneFrame(g);
                    break;
                case 60:
                    switch (subState) {
                        default:
                            break;
                        case 0:

                            view.fillRectColor(0x2d90ff, 0, 0, 320, 240);
                            // Two layers share one picture. Sequence 2 loops on counter pair 2,
                            // and sequence 1 plays on counter pair 1 and then holds its last
                            // frame.
                            animateCgFrame(2, 2, 0, false);
                            animateCgFrame(1, 1, 0, true);
                            drawItemRow(g, 160, 205);


                            // animFrame runs -3, -2 … 3 and wraps. |animFrame| / 2 gives 1, 1, 0,
                            // 0, 0, 1, 1, so image 0 shows for 3 frames and image 1 for 4 frames,
                            // counting the wrap.
                            if (++animFrame > 3) {
                                animFrame = -3;
                            }
                            g.drawImage(adImages[Math.abs(animFrame) / 2], 319, 239, Graphics.BOTTOM | Graphics.RIGHT);
                            view.drawSoftKeys(true, false);

                            break;
                        case 1:
                            drawSaveLoad(g, false);
                            view.drawSoftKeys(true, true);
                            break;
                        case 2:
                            drawOptionBar(g, 8);
                            view.drawSoftKeys(true, true);
                            break;
                        case 4:
                            view.drawTab(0, 0, 320, 240, 0);
                            g.setColor(0);
                            drawPagedText(g, GameEngine.pageText0, 7, 18, 22, 0);
                            view.drawSoftKeys(false, true);
                            break;
                        case 5:
                            view.drawTab(0, 0, 320, 240, 0);
                            g.setColor(0xffc300);
                            // The text block is centred on the list length n held in stringTable:
                            // y = (240 − 22n) >> 1. For n = 7 this is (240 − 154) >> 1 = 43.
                            drawPagedText(g, GameEngine.pageText0, 8, 160, 240 - 22 * GameEngine.stringTable.length >> 1, 17);
                            view.drawSoftKeys(false, true);
                            break;
                        case 9:
                            g.setColor(0);
                            g.fillRect(0, 0, 320, 240);
                            g.setColor(0xffffff);
                            view.drawStringOn(g, "更多精彩尽在", 160, 120, 33);
                            view.drawStringOn(g, "QQ游戏中心", 160, 120, 17);
                            view.drawSoftKeys(true, true);
                            break;
                        case 10:
                            drawPromo(g);
                            break;
                    }
                    break;
                case 101:
                    // Quit prompt. handleKey state 101 closes the app on confirm and returns to
                    // the menu on -7.
                    view.drawMessagePanel(message, 168, 0);
                    view.drawSoftKeys(true, true);
                    break;
                case 103:
                    view.fillRectColor(0x2d90ff, 0, 0, 320, 240);
                    g.setColor(0xffc300);
                    // Pause screen. Only key 0 (code 48) leaves it, through handleKey state 103.
                    g.drawString("游戏暂停", 160, 118, 33);
                    view.drawStringOn(g, "按0键继续游戏", 160, 122, 17);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * y is an offset under 186. With 8 the text starts at 194 inside a 48-high tab drawn from 190.
     */
    public final void drawOptionBar(Graphics g, int y) {
        y = 186 + y;
        view.drawTab(0, y - 4, 320, 48, 0);
        g.setColor(0xd4f0ff);
        drawPagedText(g, GameEngine.pageText0, 8, 160, y, 17);
    }

    /**
     * Draws only the entry under the cursor, with arrows on both sides. The sound entry (index 2)
     * also gets volume bars for musicVolume.
     */
    private void drawItemRow(Graphics g, int x, int y) {
        view.drawShadowText(GameEngine.stringTable[GameEngine.listCursors[0][0]], x, y, 17, 13, 0);
        if (GameEngine.listCursors[0][0] == 2) {
            view.drawVolumeBars(x + 5, y, musicVolume, 0xe5f9f7);
        }
        view.drawArrowPair(x - 54 - 9, y + 9, 126, true, true);

    }

    /**
     * Page p shows lines p × pageSize to p × pageSize + pageSize − 1, 20 pixels apart. pageCount
     * is the ceiling of lines / pageSize: 17 lines in pages of 8 give 2 + 1 = 3 pages and the
     * indicator "1/3".
     */
    private void drawPagedText(Graphics g, StringBuffer[] lines, int pageSize, int x, int y, int anchor) {
        byte start;
        for (byte idx = start = (byte) (pageSize * pageIndex); idx < start + pageSize && idx < lines.length; idx++) {
            view.drawShadowText(lines[idx].toString(), x, y + (idx - start) * 20, anchor, 0, 0);
        }

        if (lines.length > pageSize) {
            pageCount = (byte) (lines.length / pageSize + (lines.length % pageSize != 0 ? 1 : 0));
            view.drawShadowText(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 160, 238, 33, 0, 0);
            view.drawArrowPair(106, 228, 108, true, true);
            return;
        } else {
            pageCount = 1;
        }
    }

    /**
     * Called when the canvas is hidden. It clears key state and then parks the game. Play in state
     * 30 goes to 100 unless inputState is -40, -125 or -127. The intro and the menus go to pause
     * 103, remembering where to return. It also stops the music.
     */
    public final void hideNotify() {
        view.recordIO(0, null, 4);
        keyPending = false;
        keyCooldown = 0;
        if (state == 30 && view.inputState != -40 && view.inputState != -125 && view.inputState != -127) {
            state = 100;
        } else if (state == 11) {
            returnState = 11;
            state = 103;
        } else if (state == 60 && (view.inputState != -125 && view.inputState != -127)
                || state == 60 && (subState != 8 && subState != 10)) {
            returnState = 60;
            state = 103;
        }
        if (musicOn) {
            stopMusic();
        }
    }

    /**
     * Back from state 100 it resumes play and remembers view.inputState in returnState, setting
     * inputState to 127 unless it already is. Otherwise it restarts the current track without
     * looping, when music is on and inputState is not 24.
     */
    public final void showNotify() {
        if (state == 100) {
            state = 30;
            if (view.inputState != 127) {
                returnState = view.inputState;
                view.inputState = 127;
            }

        } else if (music != null && musicOn && view.inputState != 24) {
            playMusic(music.currentTrack, false);
        }
    }

    /**
     * The first pass turns the digit keys 2, 8, 4 and 6 into the direction codes -1 to -4 and fire
     * (-5) into 53. It is skipped while inputState is -125.
     */
    public final void keyPressed(int key) {
        if (view.inputState == -125) {
            // skip
        } else {
            switch (key) {
                case 50:
                    key = -1;
                    break;
                case 56:
                    key = -2;
                    break;
                case 52:
                    key = -3;
                    break;
                case 54:
                    key = -4;
                    break;
                case -5:
                    key = 53;
                    break;
            }
        }

        // Folds aliases into one code: 2, up or 't' becomes -1; 8, down or 'b' becomes -2; 4, left
        // or 'f' becomes -3; 6, right or 'h' becomes -4; fire or 'g' becomes 53. The letters r, y,
        // v, n, m and u become the codes for 1, 3, 7, 9, 0 and * (49, 51, 55, 57, 48, 42).
        switch (key) {
            case 50:
            case -1:
            case 116:
                key = -1;
                break;
            default:
                switch (key) {
                    case 56:
                    case -2:
                    case 98:
                        key = -2;
                        break;
                    default:
                        switch (key) {
                            case 52:
                            case -3:
                            case 102:
                                key = -3;
                                break;
                            default:
                                switch (key) {
                                    case 54:
                                    case -4:
                                    case 104:
                                        key = -4;
                                        break;
                                    default:
                                        switch (key) {
                                            case -5:
                                            case 103:
                                                key = 53;
                                                break;
                                            case 114:
                                                key = 49;
                                                break;
                                            case 121:
                                                key = 51;
                                                break;
                                            case 118:
                                                key = 55;
                                                break;
                                            case 110:
                                                key = 57;
                                                break;
                                            case 109:
                                                key = 48;
                                                break;
                                            case 117:
                                                key = 42;
                                                break;
                                        }
                                }
                        }
                }
        }

        // The code is stored before the flag, so the game thread never takes a pending key with the
        // previous code.
        GameScreen.keyCode = key;
        keyPending = true;
    }

    /**
     * Runs on the loop thread and dispatches keyCode by state and, in state 60, by subState.
     */
    private final void handleKey() {
        switch (state) {
            default:
                break;
            case 1:
                // The left soft key (-6) turns music on and the right (-7) turns it off. Either
                // one moves to state 10 and loads the game data.
                if (keyCode == -6 || keyCode == -7) {
                    musicOn = keyCode == -6;
                    state = 10;
                    initMusic();
                    view.loadGameData();
                    if (musicOn) {
                        // Turning music on after it had been set to 0 restores the default volume
                        // of 30.
                        if (musicVolume == 0) {
                            musicVolume = 30;
                        }
                        music.volume = musicVolume;
                    } else {
                        music.volume = musicVolume = 0;
                    }
                }
                view.clearPendingKey();
                break;
            case 11:
                // Key 0 skips the intro only when a save exists, reloading menu picture 0 first.
                if (view.saveData[0] != -1 && keyCode == 48) {
                    loadCgFrame(0);
                    GameEngine.pageText0 = null;
                    view.returnToMainMenu();
                }

                view.clearPendingKey();
                break;
            case 30:
                view.handleMenuKey(keyCode);
                break;
            case 60:
                switch (subState) {
                    default:
                        break;
                    case 0:
                        // Gives held keys a shrinking repeat delay, so the list speeds up the
                        // longer a direction is held.
                        if (throttleKey()) {
                            return;
                        }
                        if (view.isUpDownKey(keyCode)) {
                            // The lower bound is 1 when there is no save, so the cursor cannot
                            // reach the first entry.
                            GameEngine.listCursors[0][0] = view.cycleValue(GameEngine.listCursors[0][0],
                                    (view.saveData[0] == -1 ? 1 : 0), GameEngine.stringTable.length - 1, keyCode);
                            // Clears counter pair 3 whenever the cursor moves.
                            animCounters[6] = 0;
                            animCounters[7] = 0;
                        } else {
                            if (view.isConfirmKey(keyCode)) {
                                view.clearPendingKey();
                                switch (GameEngine.listCursors[0][0]) {
                                    default:
                                        break;
                                    case 0:
                                        if (view.saveData[0] == -1) {
                                            startNewGame();
                                            if (musicOn) {
                                                stopMusic();
                                            }
                                        } else {
                                            // Loading a save: it reloads the record into saveData,
                                            // rebuilds the party and switches to subState 1, where
                                            // drawSaveLoad shows the summary and confirm starts
                                            // the saved game.
                                            view.clearPartyAndBag();
                                            view.recordIO(1, null, 4);
                                            view.saveData = view.recordIO(7, null, 1);
                                            view.slotCount = 0;

                                            // Counts the set bits 0 to 2 of saveData[8].
                                            for (byte slotIdx = 2; slotIdx > -1; slotIdx--) {
                                                if ((view.saveData[8] & 1 << slotIdx) != 0) {
                                                    view.slotCount++;
                                                }
                                            }

                                            view.loadParty();
                                            view.loadProgress = 0;
                                            subState = 1;
                                        }
                                        break;
                                    case 1:
                                        if (view.saveData[0] == -1) {
                                            startNewGame();
                                            if (musicOn) {
                                                stopMusic();
                                            }
                                            GameEngine.pageText0 = null;
                                        } else {
                                            // A save exists, so starting over asks first.
                                            // Confirming in subState 2 runs startNewGame, which
                                            // overwrites the records.
                                            subState = 2;
                                            view.setPageText("这将清除您之前的所有记录，是否继续？", 284, 0);
                                        }
                                        break;
                                    case 2:
                                        // Steps the volume, then restarts the menu track looping.
                                        // playMusic does nothing if the step reached 0 and turned
                                        // music off.
                                        cycleMusicVolume(0);
                                        playMusic(menuTrack, true);
                                        break;
                                    case 3:
                                        showHelp(false);
                                        break;
                                    case 4:
                                        subState = 5;
                                        pageIndex = 0;
                                        pageCount = 1;
                                        view.setPageText("游戏名:龙神传说2#n发行商:星河互动#n客服电话:#n0000-00000000#n客服Email:#nservice@publisher.example#n开发商:晨光工作室#n", 284, 0);
                                        break;
                                    case 5:
                                        subState = 9;
                                        break;
                                    case 6:
                                        // The last entry shows a random promotion page whose back
                                        // key closes the app, because exitOnBack is true.
                                        openPromo(GameEngine.randomInt(3), true);
                                        break;
                                }
                            } else if (keyCode == -7) {
                                // The right soft key on the main menu opens promotion page 0 with
                                // a back key that returns to the menu.
                                openPromo(0, false);
                                view.clearPendingKey();
                                return;
                            }
                        }
                        break;
                    case 1:
                        if (view.isConfirmKey(keyCode)) {
                            if (musicOn) {
                                stopMusic();
                            }
                            // Releases menu images and strings before startSavedGame shows the
                            // hint screen.
                            loadedImages = null;
                            GameEngine.stringTable = null;
                            startSavedGame();
                        } else if (keyCode == -7) {
                            showMainMenu();
                        }
                        view.clearPendingKey();
                        break;
                    case 2:
                        if (view.isConfirmKey(keyCode)) {
                            startNewGame();
                            if (musicOn) {
                                stopMusic();
                            }
                            GameEngine.pageText0 = null;
                        } else if (keyCode == -7) {
                            subState = 0;
                            GameEngine.pageText0 = null;

                        }
                        view.clearPendingKey();
                        break;
                    case 4:
                        if (keyCode == -7) {
                            GameEngine.pageText0 = null;
                            // From the game, help reopens the in-game menus through mapScreen.
                            // From the main menu, it returns with the cursor on the help entry
                            // (3).
                            if (helpFromGame) {
                                state = 30;
                                GameEngine.mapScreen.openGameMenu(1);
                                GameEngine.mapScreen.repaintNow(24);
                                GameEngine.mapScreen.openSystemMenu(1);
                                view.sceneId = 3;

                            } else {
                                showMainMenu();
                                GameEngine.listCursors[0][0] = 3;
                            }
                        } else if (view.isLeftRightKey(keyCode) || view.isUpDownKey(keyCode)) {
                            // Both direction pairs page through the help text within 0 to
                            // pageCount − 1.
                            pageIndex = view.cycleValue(pageIndex, 0, pageCount - 1, keyCode);
                        }
                        view.clearPendingKey();
                        break;
                    case 5:
                        if (keyCode == -7) {
                            GameEngine.stringTable = null;
                            showMainMenu();
                            // Returns to the main menu with the cursor on the about entry (4).
                            GameEngine.listCursors[0][0] = 4;
                            pageIndex = 0;
                        } else if (view.isLeftRightKey(keyCode) || view.isUpDownKey(keyCode)) {
                            pageIndex = view.cycleValue(pageIndex, 0, pageCount - 1, keyCode);
                        }
                        view.clearPendingKey();
                        break;
                    case 9:
                        // The left soft key hands over to midlet.wap and closes the app. The right
                        // one returns to the main menu.
                        if (keyCode == -6) {
                            midlet.wap(0, null, "QQ游戏中心");
                            exiting = true;
                            midlet.destroyApp(true);
                        } else if (keyCode == -7) {
                            state = 60;
                            subState = 0;
                        }
                        view.clearPendingKey();
                        break;

                    case 10:
                        handlePromoKey();
                        view.clearPendingKey();
                        break;
                }
                break;
            case 101:
                // Confirming the quit prompt stops music, drops images and strings, ends the loop
                // and destroys the app.
                if (view.isConfirmKey(keyCode)) {
                    if (musicOn) {
                        stopMusic();
                    }
                    loadedImages = null;
                    GameEngine.stringTable = null;
                    exiting = true;
                    midlet.destroyApp(true);
                } else if (keyCode == -7) {
                    state = 60;
                }
                view.clearPendingKey();
                break;
            case 103:
                // Only key 0 ends the pause. A paused intro goes to the main menu instead of
                // resuming its steps.
                if (keyCode == 48) {
                    if (musicOn) {
                        playMusic(music.currentTrack, true);
                    }

                    if (returnState == 11) {
                        loadCgFrame(0);
                        view.returnToMainMenu();
                    } else {
                        state = returnState;
                    }
                }

        }
    }

    /**
     * The hint screen (state 20) is painted once through flushFrame before the Loader is created
     * with mode 3. run's hint branch accepts loadMode 3 or 0 as the signal to begin play.
     */
    public final void startSavedGame() {


        GameEngine.mapScreen.drawState = 0;
        timer = 0;
        state = 20;
        loadHint();
        flushFrame();
        new Loader(view, 3);
    }

    private void loadHint() {
        // readOffset is reset because readStringBuffers reads the resource from that position.
        view.readOffset = 0;
        StringBuffer[] hintLines = view.readStringBuffers(view.loadResource("data/other/hint.t", -1));
        // Shows one line of data/other/hint.t chosen by randomInt over the line count.
        view.hintText = hintLines[GameEngine.randomInt(hintLines.length)].toString();
    }

    /**
     * Shows the first entry of data/about.t as page text wrapped at width 284, starting on page 0.
     */
    public final void showHelp(boolean fromGame) {
        state = 60;
        subState = 4;
        helpFromGame = fromGame;
        pageIndex = 0;
        pageCount = 1;
        GameEngine.stringTable = null;
        view.readOffset = 0;
        view.setPageText(view.readStringBuffers(view.loadResource("data/about.t", -1))[0].toString(), 284, 0);
    }

    /**
     * A new game sets saveData[0] to -1, the marker for no saved game, and starts a Loader in mode
     * 0.
     */
    private void tryStartNewGame() {
        // The new game starts only when the free-space check recordIO(0, null, 5) returns null.
        // Any other result shows the storage-full message.
        if (view.recordIO(0, null, 5) == null) {
            System.gc();
            loadedImages = null;
            view.saveData = view.recordIO(7, null, 1);
            view.saveData[0] = -1;
            loadedImages = null;
            GameEngine.stringTable = null;
            System.gc();
            GameEngine.mapScreen.drawState = 0;
            timer = 0;
            state = 20;
            loadHint();
            flushFrame();
            new Loader(view, 0);
        } else {
            view.showMessage("存储空间不足！", -1);
        }
    }

    public final void startNewGame() {
        tryStartNewGame();
    }

    /**
     * Releasing any key ends the repeat and resets the repeat delay to 8.
     */
    public final void keyReleased(int key) {
        keyPending = false;
        keyCooldown = 0;
        keyRepeatDelay = 8;
    }

    /**
     * Returns true while the cooldown runs. Trace with the delay at 8: frame 1 is accepted, so
     * cooldown = 8 and delay = 7, and run lowers the cooldown to 7. Frames 2 to 8 are refused.
     * Frame 9 is accepted with cooldown 7. Gaps of 8, 7, 6 … frames shrink down to 1.
     */
    public final boolean throttleKey() {
        if (keyCooldown == 0) {
            keyCooldown = keyRepeatDelay;
            if (keyRepeatDelay > 1) {
                keyRepeatDelay--;
            }

            return false;
        }
        return true;
    }

    /**
     * At 60 ms per frame, the first logo on orange shows for about 0.9 s and the second on black
     * for about 1.0 s. The images are loaded on the first call and freed when the sequence ends.
     */
    private void drawIntro(Graphics g) {
        if (null == loadedImages) {
            loadedImages = new Image[2];

            loadedImages[0] = view.loadImage("wsh", 0);
            loadedImages[1] = view.loadImage("wsh", 1);
        }

        if (logoFrame >= 0 && logoFrame < 15) {
            g.setColor(0xff9000);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(loadedImages[0], 160, 120, 3);
        } else if (logoFrame >= 15 && logoFrame < 32) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(loadedImages[1], 160, 120, 3);
        } else if (logoFrame >= 32) {
            loadedImages = null;
            logoFrame = 0;
            loadAdImages();
            loadOtherImages();
            this.state = 1;
            // Keeps the paint Graphics in GameEngine as the intro ends.
            GameEngine.graphics = g;
        }
        logoFrame++;
    }

    /**
     * Releases map data, reads the intro text lines that sceneId indexes, loads picture 2 with
     * fresh counters and runs step 0.
     */
    public final void startCgScene() {
        GameEngine.mapScreen.releaseData();
        state = 11;
        view.readOffset = 0;
        GameEngine.pageText0 = view.readStringBuffers(view.loadResource("data/cg/cg.t", -1));
        animCounters = null;
        animCounters = new byte[8];
        loadCgFrame(2);
        introStage = 0;
        view.fadeState = 0;
        view.phase = 0;
        runCgStep(introStage);
    }

    /**
     * Each step sets sceneId (the text line, or -1 for none), timer (the start y of that text),
     * waitFrames (frames until the next step), and may set panDir (picture sequence |panDir| − 1,
     * held at its end when positive) and fadeState (1 at a picture change, -1 on the short 4-frame
     * steps).
     */
    private void runCgStep(int step) {
        if (step == 0) {
            view.sceneId = 0;
            // slideViewLines = 5 is set only here, at step 0, and applies to all later text.
            timer = 84;
            view.slideViewLines = 5;
            view.setReveal(0, 0);
            view.waitFrames = 55;
        } else if (step == 1) {
            view.sceneId = -1;
            view.waitFrames = 25;
            view.panDir = 1;
        } else if (step == 2) {
            view.sceneId = 1;
            view.setReveal(0, 0);
            view.waitFrames = 60;
        } else if (step == 3) {
            loadCgFrame(1);
            view.sceneId = 2;
            timer = 66;
            view.setReveal(0, 0);
            view.waitFrames = 90;
            view.panDir = -1;
            view.fadeState = 1;
        } else if (step == 4) {
            view.sceneId = -1;
            view.waitFrames = 4;
            view.fadeState = -1;
        } else if (step == 5) {
            loadCgFrame(2);
            view.sceneId = -1;
            view.waitFrames = 25;
            view.panDir = 2;
        } else if (step == 6) {
            view.sceneId = 3;
            timer = 84;
            view.setReveal(0, 0);
            view.waitFrames = 110;
        } else if (step == 7) {
            // loadCgFrame(-1) keeps the current picture and only resets the animation counters.
            loadCgFrame(-1);
            view.sceneId = -1;
            view.waitFrames = 25;
            view.panDir = 3;
        } else if (step == 8) {
            view.sceneId = 4;
            view.setReveal(0, 0);
            view.waitFrames = 90;
        } else if (step == 9) {
            loadCgFrame(3);
            view.sceneId = 5;
            timer = 150;
            view.setReveal(0, 0);
            view.waitFrames = 100;
            view.panDir = 1;
            view.fadeState = 1;
        } else if (step == 10) {
            view.sceneId = -1;
            view.waitFrames = 4;
            view.fadeState = -1;
        } else if (step == 11) {
            view.panDir = 0;
            view.sceneId = 6;
            timer = 84;
            view.setReveal(0, 0);
            view.waitFrames = 110;
        } else if (step == 12) {
            loadCgFrame(4);
            view.fadeState = 1;
            view.panDir = 1;
            view.sceneId = 7;
            timer = 30;
            view.setReveal(0, 0);
            view.waitFrames = 90;
        } else if (step == 13) {
            view.sceneId = 8;
            timer = 30;
            view.setReveal(0, 0);
            view.waitFrames = 70;
        } else if (step == 14) {
            loadCgFrame(-1);
            view.panDir = 2;
            view.sceneId = 9;
            timer = 168;
            view.setReveal(0, 0);
            view.waitFrames = 80;
        }
    }

    /**
     * Called from paint while phase is below 2. Phase 0 plays the steps and phase 1 fades out.
     * When the fade-out ends it switches to phase 2 and loads menu picture 0.
     */
    private void updateCgScene() {
        if (view.phase == 1 && view.updateFadeOut()) {
            view.phase = 2;
            loadCgFrame(0);
            timer = -240;
            introStage = 0;
            return;
        }

        if (view.phase == 0) {
            view.fillRectColor(0, 0, 0, 320, 240);
            if (view.panDir != 0) {
                animateCgFrame(GameEngine.absValue(view.panDir) - 1, 0, 0, view.panDir > 0);
            }

            // Text slides only when no fade is running and the step has a text line.
            if (view.fadeState == 0 && view.sceneId != -1) {
                view.drawSlideText(GameEngine.pageText0[view.sceneId].toString(), 160, timer, 13, view.slideViewLines);
            }

            if (view.fadeState != 0 && view.updateFadeIn()) {

                view.fadeState = 0;
            }

            // After step 14 ends, introStage becomes 15 and runCgStep(15) changes nothing. On the
            // next frame, with waitFrames still at 0, the fade-out begins.
            if (view.waitFrames <= 0) {
                if (introStage < 15) {
                    ++introStage;
                    runCgStep(introStage);
                } else {
                    view.phase = 1;
                    view.fadeState = -1;
                }
            } else {
                view.waitFrames--;
            }
        }
    }

    /**
     * Indices above -1 replace the picture data/cg/N and its tables. readShortMatrix and the two
     * readShortCube calls must run in this order from readOffset 0. animCounters must already
     * exist, because the reset loop reads its length.
     */
    private void loadCgFrame(int cgIndex) {
        if (cgIndex > -1) {
            loadedImages = null;
            loadedImages = new Image[1];
            loadedImages[0] = view.loadImageOrNull(new StringBuffer().append("data/cg/").append(cgIndex).toString());
            view.readOffset = 0;
            byte[] animData = view.loadResource(new StringBuffer().append("data/cg/")
                    .append(cgIndex).append(".data").toString(), -1);
            cgFrameIndex = view.readShortMatrix(animData, 2);
            cgFrameData = view.readShortCube(animData, 2);
            cgFrameTiming = view.readShortCube(animData, 2);
        }
        for (int counterIdx = 0; counterIdx < animCounters.length; counterIdx++) {
            animCounters[counterIdx] = 0;
        }

    }

    /**
     * Draws the current step's frame centred at (160, 120 + y) and then counts a tick. A step with
     * hold count 3 is drawn 4 times, because the step advances only when ticks exceed the hold
     * count. Returns true on the call that runs past the last step.
     */
    private boolean animateCgFrame(int cgIndex, int counterBase, int y, boolean holdLast) {
        view.drawShortSprite(loadedImages[0], cgFrameIndex, cgFrameData,
                cgFrameTiming[cgIndex][animCounters[counterBase * 2]][0], 160, 120 + y, 0);

        ++animCounters[counterBase * 2 + 1];

        if (animCounters[counterBase * 2 + 1] > cgFrameTiming[cgIndex][animCounters[counterBase * 2]][1]) {
            ++animCounters[counterBase * 2];
            animCounters[counterBase * 2 + 1] = 0;
        }

        if (animCounters[counterBase * 2] >= cgFrameTiming[cgIndex].length) {
            // holdLast keeps the last frame. Otherwise the sequence loops back to frame 0.
            if (holdLast) {
                animCounters[counterBase * 2] = (byte) (cgFrameTiming[cgIndex].length - 1);
            } else {
                animCounters[counterBase * 2] = 0;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * In saving mode the current area and the engine's gold are shown. Otherwise the place index
     * and gold come from saveData.
     */
    public final void drawSaveLoad(Graphics g, boolean isSaving) {
        view.drawTab(112, 38, 96, 24, 0);
        view.drawShadowText(isSaving ? "保存进度" : "读取进度", 127, 41, 0, 10, 0);
        view.drawTab(6, 67, 308, 58, 0);

        int idx;
        for (idx = 3; idx > -1; --idx) {
            // Bits 0 to 3 of saveData[8] mark which party members are present. Member idx is
            // drawn at x = 64 × (idx + 1): 64, 128, 192 or 256.
            if ((view.saveData[8] & 1 << idx) != 0) {
                view.drawImageAt(view.faceImages[idx], 64 * (idx + 1), 100, 33, 0);
                view.drawShadowText(new StringBuffer().append(GameEngine.party[idx].levels[0]).append("级").toString(), 64 * (idx + 1), 104, 17, 0, 0);
            }
        }

        view.drawTab(6, 123, 308, 54, 0);
        view.drawShadowText(new StringBuffer().append("地点:")
                .append(isSaving ? view.placeNames[GameEngine.mapScreen.areaIndex] : view.placeNames[view.saveData[0]])
                .toString(), 160, 148, 33, 0, 0);
        // Example: bytes 1 to 4 of 0x10, 0x27, 0, 0 give 0x2710 = 10000.
        int gold = view.gold;
        if (!isSaving) {
            // The money is stored little-endian in saveData[1..4]. Each byte is masked with 255
            // so that sign extension does not corrupt the higher bytes.
            gold = (view.saveData[4] & 255) << 24 | (view.saveData[3] & 255) << 16 | (view.saveData[2] & 255) << 8 | view.saveData[1] & 255;
        }
        view.drawNumber(new StringBuffer().append("").append(gold).toString(), 142, 170, 1);






        // From a loadProgress of 4 upward the summary is covered by a loading notice.
        if (view.loadProgress >= 4 && !isSaving) {
            view.fillRectColor(0, 0, 0, 320, 240);
            g.setColor(0xffc300);
            g.drawString("载入中...", 160, 120, 17);
        }

        if (view.loadProgress > 0) {
            drawProgressBar(80, 210, 160, 10, view.loadProgress, false);
        }
    }

    /**
     * The fill is value scaled by scaleShort against maxValue over the inner width − 4. For the
     * hint screen the inner width is 256, starting at x = 32, so the leader figure drawn at 32 +
     * barFill walks along the fill's right end.
     */
    public final void drawProgressBar(int x, int y, int width, int maxValue, int value, boolean showLeader) {
        short barFill = view.scaleShort(value, width - 4, maxValue);
        view.fillRectColor(0x561e00, x, y - 2, width, 8);
        view.fillRectColor(0x8a5001, x + 2, y, width - 4, 4);
        view.fillRectColor(0xdaa50c, x + 2, y, barFill, 4);
        if (showLeader && null != GameEngine.mapScreen) {
            // Loads the current leader's sprite into the animation slot only when it is empty.
            if (null == MapScreen.animations[1][0]) {
                GameEngine.mapScreen.loadNpc(new StringBuffer().append("").append(GameEngine.mapScreen.currentLeader).toString(), 0, 1);
            }

            GameEngine.mapScreen.facing = 4;
            GameEngine.mapScreen.drawAnimation(32 + barFill, 206, 5, false);
        }

    }

    /**
     * With argument 0 it steps 30, 60, 90 and back to 0, since 90 + 30 = 120 exceeds 90. Any other
     * argument only re-applies the current volume. It clears keyPending, so one press gives one
     * step.
     */
    public final void cycleMusicVolume(int targetVolume) {
        if (targetVolume == 0 && (musicVolume += 30) > 90) {
            musicVolume = 0;
        }

        if (musicVolume == 0) {
            musicOn = false;
            stopMusic();
        } else {
            musicOn = true;
        }
        music.volume = musicVolume;
        keyPending = false;
    }

    public final void playMusic(int track, boolean loop) {
        if (musicOn) {
            if (music != null) {
                // Records the player's result in musicActive, which run passes to music.tick.
                musicActive = music.play(track, music.trackIds[track], loop);
            }
        }
    }

    public final void stopMusic() {
        if (music != null) {
            musicActive = music.stop();
        }
    }

    /**
     * repaint queues a paint, and serviceRepaints waits until that paint has completed.
     */
    public final void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * A missing image is reported with a stack trace and leaves a null entry.
     */
    public final void loadAdImages() {
        adImages = new Image[adImageCount];
        for (int i = 0; i < adImages.length; i++) {
            try {
                adImages[i] = Image.createImage("/tuijian/" + (i + 3) + ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    //精彩推荐逻辑
    private String[][] promoTexts;
    private Image[] promoImages;
    private Image[] promoIcons;
    private int promoIndex = 0;//精彩推荐的索引 0 1 2 
    private String promoButtonLabel;

    /**
     * Loads page pictures /tuijian/0 to 2 and icons /tuijian/5 to 13, fills three pages of five
     * text lines and switches to subState 10. exitOnBack picks the right-key label, and
     * handlePromoKey checks that label to choose between returning and closing.
     */
    private void openPromo(int index, boolean exitOnBack) {
        promoIndex = index;
        promoButtonLabel = exitOnBack ? "退出" : "返回";
        promoImages = new Image[3];
        promoIcons = new Image[9];

        for (int i = 0; i < promoImages.length; i++) {
            try {
                promoImages[i] = Image.createImage("/tuijian/" + i + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
     
        for (int i = 0; i < 9; i++) {
            try {
                promoIcons[i] = Image.createImage("/tuijian/" + (i + 5) + ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        promoTexts = new String[][]{
            {"特别推荐", "亲手打造您的妖兽", "亲手融炼您的武器", "修仙炼妖传闪亮登场", "免费下载(不含通信费)"},
            {"特别推荐", "神秘的人性宠物", "获得途径各不同", "全新宠物震撼出场!", "免费下载(不含通信费)"},
            {"特别推荐", "斩妖伏魔录3", "斩妖巅峰之作!", "无尽爽快激情!", "免费下载(不含通信费)"}
        };

        subState = 10;
    }
    /**
     * Step counter for the main menu's alternating corner images.
     */
    private int animFrame;
    /**
     * Width of the red progress strip in drawPromo, which also marks time on the current page.
     */
    private int scrollOffset;

    /**
     * The strip grows 3 pixels per frame. After 94 frames, 282 > 280, so the page advances and
     * wraps after page 2: about 5.6 s per page at 60 ms frames.
     */
    private void drawPromo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(promoImages[promoIndex], 160, 10, 17);
        g.setColor(0xffffff);
        for (int i = 0; i < promoTexts[promoIndex].length; i++) {
            view.drawStringOn(g, promoTexts[promoIndex][i], 160, 10 + promoImages[promoIndex].getHeight() + i * font.getHeight(), 17);

        }

        g.setColor(0xffffff);
        g.drawRect(18, 210, 284, 7);
        g.setColor(0xdf0024);
        g.fillRect(20, 213, scrollOffset, 3);
        // The page counter appears only for the version opened from the main menu, whose back
        // label returns.
        if(promoButtonLabel.equals("返回")){
            String text = String.valueOf(promoIndex + 1) + "/" + String.valueOf(3);
            view.drawStringOn(g, text, 160, 220, Graphics.TOP | Graphics.LEFT);
        }
        view.drawStringOn(g, "免费下载", 3, 239, Graphics.BOTTOM | Graphics.LEFT);

        view.drawStringOn(g, promoButtonLabel, 317, 239, Graphics.BOTTOM | Graphics.RIGHT);
        scrollOffset += 3;
        if (scrollOffset > 280) {
            scrollOffset = 0;
            promoIndex++;
            if (promoIndex > 2) {
                promoIndex = 0;
            }
        }
    }

    /**
     * Any key restarts the page timer. The direction keys step between pages only in the menu
     * version. Keys 1 to 3 jump to a page. Fire, the left soft key or 5 starts the download
     * hand-off for the current page and closes the app. The right soft key returns to the menu or
     * closes the app, according to the label.
     */
    private void handlePromoKey() {
        scrollOffset = 0;
        if (keyCode == -3 || keyCode == -1 || keyCode == 52) {
            if (promoButtonLabel.equals("返回")) {
                if (promoIndex > 0) {
                    promoIndex--;
                } else {
                    promoIndex = 2;
                }
            }
        } else if (keyCode == -4 || keyCode == -2 || keyCode == 54 || keyCode == 56 || keyCode == 55 || keyCode == 57 || keyCode == 42 || keyCode == 35 || keyCode == 48) {
            if (promoButtonLabel.equals("返回")) {
                if (promoIndex < 2) {
                    promoIndex++;
                } else {
                    promoIndex = 0;
                }
            }

        } else if (keyCode == 49) {
            scrollOffset = 0;
            promoIndex = 0;
        } else if (keyCode == 50) {
            scrollOffset = 0;
            promoIndex = 1;
        } else if (keyCode == 51) {
            scrollOffset = 0;
            promoIndex = 2;
        } else if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
            String[] gameIds = {"RES_ID_1", "RES_ID_2", "RES_ID_3"};
            String brand = "Nokia";
            String series = midlet.getAppProperty("Term");
            // The address carries the selected page's resource id and the application's Term
            // property.
            String url = "http://download.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + gameIds[promoIndex] + "&chargeMethod=S&feeType=F&brand=" + brand + "&series=" + series;
            midlet.wap(2, url, "精彩推荐");
            exiting = true;
            midlet.destroyApp(true);
        } else if (keyCode == -7) {
            if (promoButtonLabel.equals("返回")) {
                promoImages = null;
                promoTexts = null;
                promoIcons = null;
                promoIndex = 0;
                view.returnToMainMenu();
            } else {
                promoImages = null;
                promoTexts = null;
                promoIcons = null;
                exiting = true;
                midlet.destroyApp(true);
            }
        }
    }
}
