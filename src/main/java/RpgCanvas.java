/*
 * Runs a small-screen game as a full-screen canvas with a state machine driven by one loop thread.
 * run() advances the current state each frame, handles any held key, then repaints synchronously
 * and sleeps to keep frames near 60 ms. paint() draws whatever state and subState select, and
 * keyPressed only records the remapped key in static fields for the loop to consume. States
 * normally go from logo (0) to sound choice (1), intro (10, 11), main menu (60), hint/loading (20)
 * and play (30), with 101, 103 and 100 used for exit, pause and hidden. The intro, title and menu
 * share images, spriteTable, spriteFrames, animSequences and animState through loadCg and
 * playAnim.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主类
public final class RpgCanvas extends FullCanvas implements Runnable {
	public RPGMIDlet midlet;
	
	public GameEngine game;// 游戏引擎指针
	public final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);// 字体

	/**
	 * Besides the listed values, 10 makes the loop call startIntro once, and 100 marks the canvas
	 * as hidden during play until showNotify turns it back into 30.
	 */
	public int state; // 当前界面状态(0载入图标,1声音选择,11开场动画,20提示,30游戏,60主菜单,101询问退出,103暂停)
	/**
	 * Only read while state is 60: 0 menu, 1 load save, 2 restart confirm, 4 help, 5 about, 9 link
	 * page, 10 promotion page.
	 */
	private int subState; 
	
	public boolean exiting = false;// 退出标志

	// 按键控制
	public static boolean keyPending; // 按键标志,用于控制连续按键
	/**
	 * Decremented once per frame in workPause and reloaded by throttleKey. Because repeatInterval
	 * drops by one per accepted repeat, a held key on the main menu fires after gaps of 8, 7, 6 …
	 * frames and finally every frame; keyReleased restores 8.
	 */
	public byte repeatTimer = 0; // 连续按下按键的持续次数计数,大于此数时可执行操作
	public byte repeatInterval = 8; // 连续按下按键的持续次数设置,加速时会减少此数
	/**
	 * Static so the event thread that writes it and the loop thread that reads it share one value;
	 * it is already remapped by keyPressed.
	 */
	public static int lastKey; // 读到的按键键值

	// 声音
	public MusicPlayer sound; 
	public boolean soundOn = false;// 当前有无声音标志
	/**
	 * Holds the result of the last sound.play or sound.stop and is passed to sound.tick each
	 * frame.
	 */
	private boolean musicPlaying = true;
	/**
	 * setVolume steps it through 0, 30, 60 and 90; 0 also turns sound off.
	 */
	public byte volume = 30; // 声音大小
	public byte menuTrack = 9; // 主界面音乐
	

	// 界面
	private byte pageCount = 0; // 显示字串列表时的总页数
	/**
	 * pageCount is only recomputed by drawPagedList during paint, so paging in handleKey uses the
	 * count from the last drawn frame.
	 */
	public byte pageIndex = 0; // 当前显示字串列表的第几页
	private boolean returnToGame = false; // 帮助界面返回时是否回到游戏

	// 绘制缓存
	public static Image buffer; 
	/**
	 * Created once in the constructor as a 192x224 image; being static, it is shared by every
	 * instance.
	 */
	public static Graphics bufferGraphics;

	// 主循环控制变量
	public int pendingSleep;//等待时间
	/**
	 * A positive value replaces the normal frame-rate wait for one frame and is then cleared.
	 */
	public long frameStart = 0; // 帧开始
	public long frameTime = 0; // 帧时长

	// 标志画面
	public byte introFrame; // 标志画面帧计数
	/**
	 * Also stores the game's interrupted inputState when showNotify resumes from state 100.
	 */
	public int returnState = 0; // 暂停结束后要转到的原界面
	public String message = ""; // 询问退出界面的内容

	// 动画
	public Image[] images = null;
	/**
	 * Filled by loadCg from a cg .data file and passed with spriteFrames to drawShortSprite by
	 * playAnim.
	 */
	public short[][] spriteTable;
	/**
	 * Each animSequences[type][entry] holds a frame number at [0] and a hold count at [1]; see
	 * playAnim.
	 */
	public short[][][] spriteFrames, animSequences;
	/**
	 * Reused per state: the y offset of intro text, the title's vertical offset, and the
	 * hint-screen progress value.
	 */
	public int timer = 0;
	/**
	 * Holds the intro scene index up to 15, and is set to 2 as the signal that the title logo has
	 * finished, which run() checks in state 11.
	 */
	private byte stage = 0;
	/**
	 * Four animation slots of two bytes each: animState[id*2] is the current sequence entry,
	 * animState[id*2+1] the frames spent on it.
	 */
	public byte[] animState;
	
	private Image[] bannerImages;
	/**
	 * Loaded from /tuijian/3.png and /tuijian/4.png by loadBanners.
	 */
	private int bannerCount = 2; //几张推荐图片

	private Image[] promoIcons;
	private Image[] promoStrips;
	private String[][] promoTexts;
	private int promoIndex = 0;
	private String backLabel;
	/**
	 * Width of the red bar on the promotion page; it grows 3 px per paint and, when it reaches
	 * promoStrips[8]'s width minus 4, wraps and moves to the next page.
	 */
	private int scrollX;
	/**
	 * Cycles -3 to 3 so that Math.abs(animTick)/2 gives 1,1,0,0,0,1,1 and the banner alternates
	 * between its two images.
	 */
	private int animTick;

	/**
	 * The GameEngine gets this canvas so both sides can call each other.
	 */
	public RpgCanvas(RPGMIDlet midlet) {
		this.midlet = midlet; 
		game = new GameEngine(this);
		buffer=Image.createImage(192, 224);
		bufferGraphics=buffer.getGraphics();		
	}
	
	/**
	 * Creates the MusicPlayer on first use; handleKey calls this in state 1 before any code that
	 * uses sound without a null check.
	 */
	private void syncSoundVolume() {
		if (sound == null) {
			sound = new MusicPlayer(this);
		}
		sound.volume = volume;
	}

	/* 启动主循环线程 */
	public final void start2() {
		new Thread(this).start();
	}

	/* 询问是否要退出 */
	public final void showExitPrompt() {
		System.gc();
		if (state != 101 && game != null) {
			game.recordIO(0, null, 4);
			state = 101;
		}
	}

	/* 主循环线程 */
	public final void run() { 
		// Any exception leaves the while loop and ends the thread silently.
		try {
			while (!exiting) { 
				frameStart = System.currentTimeMillis();
				// Music is serviced before the state update so it runs in every state once
				// enabled.
				if (sound != null && soundOn) sound.tick(musicPlaying);

				switch (state) {
				case 10: // 初始化
					// startIntro moves state to 11, so this case runs only once.
					startIntro();
					break; // 这里只是调用一次startIntro

				case 11: // 游戏开始画面
					// Before phase 2 the intro is advanced inside paint by updateIntro, so the
					// loop has nothing to do here.
					if (game.phase < 2) break; // 在paint()中绘制
					// 开始界面的动画效果
					timer = game.approachTarget(timer, 0, 2, false);
					// stage becomes 2 in paint when the logo animation has played through.
					if (stage == 2) {
						GameEngine.pageText0 = null;//提前回收内存
						game.returnToMainMenu();
					}
					break;

				case 20: // 提示界面
					// timer counts up to 50 on its own, then to 61 only after loading has finished
					// (loadStatus == -1). This gives the hint screen a minimum display time before
					// play starts.
					if (timer < 50) timer++;
					else if (game.loadStatus == -1 && timer < 61) timer++;
					// 载入完成后进入游戏
					if(game.loadMode == 0 || game.loadMode == 3) {
						// 61 can only be reached after loading ends, so play starts at least 11
						// frames after loadStatus becomes -1.
						if (game.loadStatus == -1 && timer > 60) {
							game.recordIO(0, null, 4);
							game.setPaused(false);
							GameEngine.mapScreen.facing = game.waitFrames;
							animState = null;// 回收动画资源
						}
					}
					break;

				case 30: // 游戏界面
					game.updateScene();
					break;
				}
				
				// Runs every frame while a key is held, after the state update; keyReleased stops
				// it.
				if(keyPending) handleKey();
				workPause();//等待
			} 
		} catch (Exception e) {
		}
	}
  
	/**
	 * Paints synchronously, then sleeps the rest of a 60 ms frame. For example, a frame that took
	 * 25 ms sleeps 35 ms; one that took 60 ms or more does not sleep.
	 */
	private void workPause() throws InterruptedException {
		if (repeatTimer > 0) repeatTimer--;
		flushFrame();
		// 要sleep足够的时间,防卡屏帧率(60毫秒一屏)
		frameTime = System.currentTimeMillis() - frameStart;
		if (pendingSleep > 0) {
			Thread.sleep(pendingSleep);
			pendingSleep = 0;
		} else {
			if (frameTime < 60) {
				Thread.sleep(60 - frameTime);
			}
		}
	}
 
	// 载入其它图片
	private void loadOtherImages() {
		// Loaded once; later calls keep the existing array.
		if (null != game.otherImages) return;
		game.otherImages = new Image[2];
		for (byte i = 0; i < game.otherImages.length; i++) {
			game.otherImages[i] = game.loadImageOrNull("other/"+i);
		}
	}

	// 显示主界面菜单
	public final void showMainMenu() {
		// stage 2 is set here as well so the title's end check is already met on entering the
		// menu.
		stage = 2;
		// With no save (saveData[0] == -1), the cursor starts on, and cannot move above, item 1,
		// so "旧的回忆" cannot be chosen.
		GameEngine.listCursors[0][0] = GameEngine.listCursors[0][1] = (byte) (game.saveData[0] == -1 ? 1 : 0);
		game.setStringTable(
				new String[] { "旧的回忆", "新的开始",
						"声音      ", "帮  助", "关  于",  "QQ游戏中心",
						"退  出"});
		state = 60;
		subState = 0;
	}

	// 画面
	public final void paint(Graphics g) { 
		try {
			game.setGraphics(g);
			g.setFont(font);
			g.setClip(0, 0, 176, 208); 
			switch (state) {

				case 0: // 游戏开始载入图标界面
					drawIntro(g);
					break;
	
				// handleKey turns sound on for key -6 and off for -7.
				case 1: // 在标志画面之后的声音选择界面
					game.fillRectColor(0, 0, 0, 176, 208);
					game.drawShadowText("是否打开音乐", 88, 88, 17, 0, 0);
					game.drawShadowText("（关闭声音游戏更流畅）", 88, 104, 17, 5, 0);
					game.drawShadowText("否", 172, 208, 40, 0, 0);
					game.drawShadowText("是", 4, 208, 36, 0, 0);
					break;
				case 11: // 游戏开始画面
					if (game.phase < 2) { 
						updateIntro();
					} else {
						// 开始界面的动画效果
						game.fillRectColor(0x2d90ff, 0, 0, 176, 208);
						playAnim(0, 0, timer, false);
						playAnim(2, 2, 0, false);
						// Because of the && short-circuit, the logo animation is neither drawn nor
						// advanced until timer has reached 0.
						if(timer==0 && playAnim(1, 1, 0, true))stage=2;
					}
					if (game.saveData[0] != -1)
						// 有存档时画出可跳过的标志
						game.drawButtonLabel(88, 206, 33, 9);
					break;
				case 20:// 提示界面
					game.fillRectColor(0, 0, 0, 176, 208);
					game.drawShadowText("小提示", 88, 20, 17, 9, 0);
					game.drawWrappedText(game.hintText, 88, 41, 16,
							41-28);
					// Maximum 60 against a timer that stops at 61, so the bar fills just before
					// play begins.
					drawProgressBar(30, 170, 116, 60, timer, true);
					break;
				case 30:// 游戏界面
					game.drawSceneFrame(g);
					break;

				case 60:// 主菜单
					switch (subState) {
					case 0:// 主菜单
						game.fillRectColor(0x2d90ff, 0, 0, 176, 208);
						playAnim(0, 0, 0, false);
						playAnim(2, 2, 0, false);
						playAnim(1, 1, 0, true);
						drawPortrait(g, 88, 173);
						// For example, starting at 3, the next frame gives -3, so index abs(-3)/2
						// = 1.
						if (++animTick > 3) animTick = -3;
						// MIDP anchor 40 is RIGHT|BOTTOM, so the banner sits in the lower-right
						// corner.
						g.drawImage(bannerImages[Math.abs(animTick) / 2]
								, 175, 207, 40);
						game.drawSoftKeys(true, false);
						break;
					case 1:// 读取进度
						drawSaveScreen(g,false);
						// 画下方的菜单字
						game.drawSoftKeys(true, true);
						break;
					case 2:// 重新开始确认
						// Adjust 8 puts the text at y 168.
						drawInfoBar(g,8);
						// 画下方的菜单字
						game.drawSoftKeys(true, true);
						break;
					case 4:// 帮助
						game.drawTab(0,0,176,208,0);
						g.setColor(0);
						drawPagedList(g,
								GameEngine.pageText0
								, 7, 16, 20
								, 0);
						game.drawSoftKeys(false, true);
						break;
					case 5:// 关于
						game.drawTab(0,0,176,208,0);
						g.setColor(0xFFC300);
						drawPagedList(g,
								GameEngine.pageText0
								, 8, 352/4
								, 208-20*GameEngine.stringTable.length
									>>1
								, 17);
						game.drawSoftKeys(false, true);
						break;
					case 9:// QQ游戏中心
						g.setColor(0);
						g.fillRect(0, 0, 176, 208);
						g.setColor(0xFFFFFF);
						game.drawStringOn(g,"更多精彩尽在", 88, 104, 33);
						game.drawStringOn(g,"QQ游戏中心", 88, 104, 17);
						game.drawSoftKeys(true, true);
						break;
					case 10:// 推荐页面
						drawPromo(g);
						break;
					}
					break;
				case 101:// 询问是否退出界面
					game.drawMessagePanel(message, 144, 0);
					game.drawSoftKeys(true,true);
					
					break;
	
				case 103: // 暂停界面
					game.fillRectColor(0x2d90ff, 0, 0, 176, 208);
					g.setColor(0xFFC300);
					g.drawString("游戏暂停", 88, 102, 33);
					game.drawStringOn(g,"按0键继续游戏", 88, 106, 17);
					break;
			}
		} catch (Exception ex) {
			
		}
	}

	// 底部文字框
	public final void drawInfoBar(Graphics g,int adjust) {
		// Text starts at 160 + adjust, and the panel begins 4 px above it.
		int sayY = 160+adjust;
		game.drawTab(0, sayY - 4, 176, 44, 0);
		g.setColor(0xd4f0ff);
		drawPagedList(g, 
				GameEngine.pageText0
				, 8, 88, sayY, 17);
	}

	/* 画人像 */
	private void drawPortrait(Graphics g, int x, int y) {
		// For y 173 the offset is 87, so slot 3 is drawn at y 191.
		playAnim(3, 3, y - 104 + 18, true);
		game.drawShadowText(
				GameEngine.stringTable[ GameEngine.listCursors[0][0]]
				, x, y, 17, 13, 0);
		// Volume bars are only shown while the cursor is on the sound item.
		if (GameEngine.listCursors[0][0] == 2) game.drawVolumeBars(x + 5, y, volume, 15071735);
		game.drawArrowPair(x - 96/2, y + 8, 96, true, true);
	}

	/* 画一个页数字串 */ 
	private void drawPagedList(Graphics g, StringBuffer[] list, int num,
			int x, int y, int dir) {
		// For example, 7 lines per page on page 1 draws entries 7 to 13.
		byte start = (byte) (num * pageIndex);
		byte p = start;
		for (; p < start + num && p < list.length; p++) 
			game.drawShadowText(list[p].toString(), x, y + (p - start) * 18, dir, 0, 0);
		if (list.length > num) {
			// A ceiling division: 15 entries at 7 per page give 2 + 1 = 3 pages.
			pageCount = (byte) (list.length / num + (list.length % num != 0 ? 1:0));
			game.drawShadowText((pageIndex + 1) + "/" + pageCount, 88, 206, 33, 0, 0);
			game.drawArrowPair(40, 192+4, 96, true, true);
		} else
			pageCount = 1;
	}

	// 暂停
	public final void hideNotify() {
		// Clears any held key so it does not keep repeating after the app returns.
		game.recordIO(0, null, 4);
		keyPending = false;
		repeatTimer = 0;
		// Leaving the app mid-game moves to state 100. showNotify turns that into a game-side
		// pause (inputState 127) rather than the pause screen.
		if (state == 30 && game.inputState != -40 && game.inputState != -125
				&& game.inputState != -127)
			state = 100;
		else if (state == 11) {
			// Pausing the intro leads to the pause screen; resuming from it goes to the main menu.
			returnState = state;
			state = 103;
		} else if ((state == 60 && game.inputState != -125 && game.inputState != -127)
				|| (state == 60 && (subState != 8 && subState != 10))) {
			returnState = state;
			state = 103;
		}
		if (soundOn) stopMusic();
	}

	// 恢复
	public final void showNotify() {
		if (state == 100) {
			state = 30;
			// The interrupted inputState is kept in returnState unless the game was already paused,
			// so a second hide does not overwrite it.
			if (game.inputState != 127) {
				returnState = game.inputState;
				game.inputState = 127;
			}
		} else if (sound != null && soundOn && game.inputState != 24)
			playMusic(sound.currentTrack, false);
	}

	// 按键
	public final void keyPressed(int key) {
		// While inputState is -125 raw key codes are passed through unmapped. Otherwise keys 2, 8,
		// 4 and 6 become the direction codes -1 to -4 and the select key -5 becomes '5'.
		if (game.inputState != -125) {
			if (key == '2')
				key = -1;
			else if (key == '8')
				key = -2;
			else if (key == '4')
				key = -3;
			else if (key == '6')
				key = -4;
			else if (key == -5)
				key = '5';
		}// 数字键当作方向键,确定键当作5键
		// The loop thread picks these up on its next frame via handleKey.
		keyPending = true;
		lastKey = key;
	}

	// 键盘逻辑
	private final void handleKey() {
		// Runs on the loop thread once per frame while keyPending is set. Most branches call
		// clearPendingKey so one press acts once.
		switch (state) {
			case 1:
				if (lastKey == -6 || lastKey == -7) {
					soundOn = (lastKey == -6);
					// State 10 makes the next loop frame call startIntro.
					state = 10;
					syncSoundVolume();
					game.loadGameData();
					if (soundOn) {
						// Choosing sound with a saved volume of 0 restores the default 30;
						// choosing silence zeroes both copies.
						if(volume==0) volume = 30;
						sound.volume = volume;
					} else 
						volume = sound.volume = 0;
				}
				game.clearPendingKey();
				break;
			case 11:// 游戏开始
				if (game.saveData[0] != -1) {
					if (lastKey == '0') {
						loadCg(0);
						GameEngine.pageText0 = null;
						game.returnToMainMenu();
					}
				}
				game.clearPendingKey();
				break;
			case 30:
				game.handleMenuKey(lastKey);
				break;// 游戏
			case 60:
				switch (subState) {
				case 0:// 游戏开始主菜单
					// Only menu movement is throttled, so holding a direction speeds up as
					// throttleKey shortens the interval.
					if(throttleKey()) break;
					if (game.isUpDownKey(lastKey)) {
						// The lower bound of 1 without a save keeps the cursor off the load item.
						GameEngine.listCursors[0][0] = game.cycleValue(
								GameEngine.listCursors[0][0],
								(game.saveData[0] == -1 ? 1 : 0),
								GameEngine.stringTable.length - 1, lastKey);
						// Resets slot 3 so the portrait animation restarts on every move.
						animState[6] = 0;
						animState[7] = 0;
					}
					else if (game.isConfirmKey(lastKey)) {
						game.clearPendingKey();
						switch (GameEngine.listCursors[0][0]) {
							case 0: 
								// Without a save this starts a new game; otherwise the saved party
								// is read and the load screen opens with no progress bar.
								if (game.saveData[0] == -1) {
									startNewGame();
									if(soundOn) stopMusic();
								} else {
									game.clearPartyAndBag();
									game.recordIO(1, null, 4);
									game.saveData = game.recordIO(7, null, 1);
									game.slotCount = 0;
									byte count = 2;
									// Counts party members from the low three bits of
									// saveData[8]. For example, 0b101 gives 2.
									for (; count > -1; count--) {
										if (((int) game.saveData[8] & (1 << count)) != 0) 
											game.slotCount++;
									}
									game.loadParty();
									game.loadProgress = 0;
									subState = 1;
								}
								break;
							case 1:// 开始
								if (game.saveData[0] == -1) {
									startNewGame();
									if(soundOn) stopMusic();
									GameEngine.pageText0 = null;
								} else {
									// A save exists, so the player must confirm on subState 2
									// before it is overwritten.
									subState = 2;
									game.setPageText("这将清除您之前的所有记录，是否继续？", 144, 0);
								}
								break;
							case 2:// 声音
								// Steps the volume and replays the menu track; playMusic does
								// nothing if the step turned sound off.
								setVolume(0);
								playMusic(menuTrack, true);
								break;
							case 3:// 帮助
								showHelp(false);
								break;
							case 4:// 关于
								subState = 5;
								pageIndex = 0;
								pageCount = 1;
								game.setPageText("游戏名:龙神传说2#n发行商:示例发行#n客服电话:#n000-00000000#n客服Email:#nservice@publisher.example#n开发商:示例开发#n",
										144, 0);
								break;
							case 5:// QQ游戏中心
								subState = 9;
								break;
							case 6:// 退出
								// The exit item shows the promotion page in exit mode, where -7
								// ends the app.
								showPromo(GameEngine.randomInt(3), true);
								break;
						}
					}
					else if(lastKey==-7) {//退出
						// -7 on the menu opens the promotion page in browse mode at page 0.
						showPromo(0,false);
						game.clearPendingKey();
					}
					break;
				case 1:// 读取进度
					if (game.isConfirmKey(lastKey)) {
						if(soundOn) stopMusic();
						images = null;
						GameEngine.stringTable = null;
						startGame();
					} else if (lastKey == -7) {
						showMainMenu();
					}
					game.clearPendingKey();
					break;
				case 2:// 重新开始
					if (game.isConfirmKey(lastKey)) {
						startNewGame();
						if(soundOn) stopMusic();
						GameEngine.pageText0 = null;
					} else if (lastKey == -7) {
						subState = 0;
						GameEngine.pageText0 = null;
					}
					game.clearPendingKey();
					break;
				case 4:// 帮助
					if (lastKey == -7) {// 返回
						GameEngine.pageText0 = null;
						// Help opened from play goes back to state 30 and reopens the in-game
						// menus.
						if (returnToGame) {
							state = 30;
							GameEngine.mapScreen.openGameMenu(1);
							GameEngine.mapScreen.repaintNow(24);
							GameEngine.mapScreen.openSystemMenu(1);
							game.sceneId = 3;
						} else {
							showMainMenu();
							// Placed after showMainMenu, which would otherwise reset the cursor.
							GameEngine.listCursors[0][0] = 3;
						}
					} else if (game.isLeftRightKey(lastKey)|| game.isUpDownKey(lastKey)) {
						// Paging wraps between 0 and pageCount-1.
						pageIndex = game.cycleValue(pageIndex, 0, pageCount - 1, lastKey);
					}
				 
					game.clearPendingKey();
					break;
				case 5:// 关于
					if (lastKey == -7) {// 返回
						GameEngine.stringTable = null;
						showMainMenu();
						GameEngine.listCursors[0][0] = 4;
						pageIndex = 0;
					} else if (game.isLeftRightKey(lastKey)|| game.isUpDownKey(lastKey)) {
						pageIndex = game.cycleValue(pageIndex, 0, pageCount - 1, lastKey);
					}
					game.clearPendingKey();
					break;
				case 9:// QQ游戏中心
					// -6 hands the link to the midlet and ends the app; -7 goes back to the menu.
					if (lastKey == -6) {
						midlet.wap(0,null, "QQ游戏中心");
						exiting = true;
						midlet.destroyApp(true);
					} else if (lastKey == -7) {
						state = 60;
						subState = 0;
					}
					game.clearPendingKey();
					break;
				case 10://推荐页面
					handlePromoKey();
					game.clearPendingKey();
				}
				
				break;
			case 101:// 询问是否退出
				if (game.isConfirmKey(lastKey)) {
					if(soundOn) stopMusic();
					images = null;
					GameEngine.stringTable = null;
					exiting = true;
					midlet.destroyApp(true);
				} else if (lastKey == -7) {
					// Back to state 60 with whatever subState was active before.
					state = 60;
				}
				game.clearPendingKey();
				break;
	
			case 103: // 暂停界面
				if (lastKey == '0') {// 恢复
					if(soundOn) playMusic(sound.currentTrack, true);
					// A paused intro is not resumed; the title data is loaded and the main menu
					// shown instead.
					if (returnState == 11) {
						loadCg(0); 
						game.returnToMainMenu();
					} else
						state = returnState;
				}
				break;
		}
	}
 
	// 开始游戏
	public final void startGame() {
		// Shows the hint screen and paints it once before creating the Loader in mode 3 for a
		// saved game.
		GameEngine.mapScreen.drawState = 0;
		timer = 0;
		state = 20;
		loadHint();
		flushFrame();
		new Loader(game, 3);
	}

	private void loadHint(){
		// readOffset must be reset before each loadResource.
		game.readOffset=0;
		byte[] ft0=game.loadResource("data/other/hint.t", -1);
		StringBuffer sbs[]=game.readStringBuffers(ft0);
		// One line of hint.t is picked at random for this load.
		game.hintText=sbs[GameEngine.randomInt(sbs.length)]
					.toString();
	}
 
	// 帮助
	public final void showHelp(boolean gameStage) {
		// gameStage is kept in returnToGame so the back key knows which screen to restore.
		state = 60;
		subState = 4;
		returnToGame = gameStage;
		pageIndex = 0;
		pageCount = 1;
		GameEngine.stringTable = null;
		game.readOffset = 0;
		// Only the first parsed line of about.t is used. It goes through setPageText like the
		// other paged texts.
		game.setPageText(game.readStringBuffers(
						game.loadResource("data/about.t",
								-1))[0].toString(), 144, 0);
	}

	/* 重新开始 */
	private void tryStartNewGame() {
		// The new game is only started when recordIO(0, null, 5) returns null. Otherwise the
		// not-enough-storage message is shown.
		if (game.recordIO(0, null, 5) == null) {
			System.gc();
			images = null;
			game.saveData = game.recordIO(7, null, 1);
			// saveData[0] of -1 is what the menu treats as no save.
			game.saveData[0] = -1;
			images = null;
			GameEngine.stringTable = null;
			System.gc();
			GameEngine.mapScreen.drawState = 0;
			timer = 0;
			state = 20;
			loadHint();
			flushFrame();
			// Same sequence as startGame but with Loader mode 0.
			new Loader(game, 0);
		} else game.showMessage("存储空间不足！", -1);
	}

	/* 重新开始 */
	public final void startNewGame() {
		tryStartNewGame();
	}

	// 键盘
	public final void keyReleased(int k) {
		// Releasing also restores the repeat interval so the next hold starts slow again.
		keyPending = false;
		repeatTimer = 0;
		repeatInterval = 8;
	}

	/**
	 * Returns false when a repeat may act now and true when it should be skipped.
	 */
	public final boolean throttleKey(){
		if (repeatTimer == 0) {
			repeatTimer = repeatInterval;
			if (repeatInterval > 1) repeatInterval--;
			return false;
		}
		return true;
	}
	
	/* 显示游戏标志画面 */
	private void drawIntro(Graphics g) {
		// State 0 has no case in run(), so this is advanced only by paint, once per frame: 15
		// frames (about 0.9 s) of the first logo, 17 of the second, then state 1.
		if (null == images) {
			images = new Image[2];
			images[0] = game.loadImage("wsh", 0);
			images[1] = game.loadImage("wsh", 1);
		}
		if (introFrame >= 0 && introFrame < 15) {
			g.setColor(0xff, 0x90, 0x00);
			g.fillRect(0, 0, 176, 208);
			g.drawImage(images[0], 88, 104, 3);
		} else if (introFrame >= 15 && introFrame < 32) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.drawImage(images[1], 88, 104, 3);
		} else if (introFrame >= 32) {
			images = null;
			introFrame = 0;
			loadBanners();
			loadOtherImages();
			this.state = 1;
			// Stores this frame's Graphics in GameEngine's static field for later drawing.
			GameEngine.graphics = g;
		}
		introFrame++;
	}
 
	// 游戏一开始动画图片初始化
	public final void startIntro() {
		// Loads the intro texts, indexed by the sceneId values set in playIntroScene, and resets
		// all intro counters before scene 0.
		GameEngine.mapScreen.releaseData();
		state = 11;
		game.readOffset = 0;
		GameEngine.pageText0 = game.readStringBuffers(game.loadResource(
						"data/cg/cg.t",
						-1));
		animState = null;
		animState = new byte[8];
		loadCg(2);
		stage = 0;
		game.fadeState = 0;
		game.phase = 0;
		playIntroScene(stage);
	}

	/* 显示动画场景 */
	private void playIntroScene(int i) {
		if (i == 0) {
			game.sceneId = 0;
			timer = 72;
			game.slideViewLines = 5;
			game.setReveal(0, 0);
			game.waitFrames = 55;
		} else if (i == 1) {
			game.sceneId = -1;
			game.waitFrames = 25;
			game.panDir = 1;
		} else if (i == 2) {
			game.sceneId = 1;
			game.setReveal(0, 0);
			game.waitFrames = 60;
		} else if (i == 3) {
			loadCg(1);
			game.sceneId = 2;
			timer = 56;
			game.setReveal(0, 0);
			game.waitFrames = 90;
			game.panDir = -1;
			game.fadeState = 1;
		} else if (i == 4) {
			game.sceneId = -1;
			game.waitFrames = 4;
			game.fadeState = -1;
		} else if (i == 5) {
			loadCg(2);
			game.sceneId = -1;
			game.waitFrames = 25;
			game.panDir = 2;
		} else if (i == 6) {
			game.sceneId = 3;
			timer = 72;
			game.setReveal(0, 0);
			game.waitFrames = 110;
		} else if (i == 7) {
			// -1 only rewinds the animation slots and keeps the loaded images.
			loadCg(-1);
			game.sceneId = -1;
			game.waitFrames = 25;
			game.panDir = 3;
		} else if (i == 8) {
			game.sceneId = 4;
			game.setReveal(0, 0);
			game.waitFrames = 90;
		} else if (i == 9) {
			loadCg(3);
			game.sceneId = 5;
			timer = 128;
			game.setReveal(0, 0);
			game.waitFrames = 100;
			game.panDir = 1;
			game.fadeState = 1;
		} else if (i == 10) {
			game.sceneId = -1;
			game.waitFrames = 4;
			game.fadeState = -1;
		} else if (i == 11) {
			game.panDir = 0;
			game.sceneId = 6;
			timer = 72;
			game.setReveal(0, 0);
			game.waitFrames = 110;
		} else if (i == 12) {
			loadCg(4);
			game.fadeState = 1;
			game.panDir = 1;
			game.sceneId = 7;
			timer = 24;
			game.setReveal(0, 0);
			game.waitFrames = 90;
		} else if (i == 13) {
			game.sceneId = 8;
			timer = 24;
			game.setReveal(0, 0);
			game.waitFrames = 70;
		} else if (i == 14) {
			loadCg(-1);
			game.panDir = 2;
			game.sceneId = 9;
			timer = 144;
			game.setReveal(0, 0);
			game.waitFrames = 80;
		}
	}

	// 游戏一开始动画更新
	private void updateIntro() {
		// Phase 1 waits for the fade-out, then switches to the title: cg 0 loaded and timer set to
		// -208.
		if (game.phase == 1 && game.updateFadeOut()) {
			game.phase = 2;
			loadCg(0);
			timer = -208;
			stage = 0;
			return;
		}

		if (game.phase == 0) {
			game.fillRectColor(0, 0, 0, 176, 208);
			if (game.panDir != 0)
				playAnim(GameEngine.absValue(game.panDir) - 1, 0, 0, game.panDir > 0);
			if (game.fadeState == 0 && game.sceneId != -1)
				game.drawSlideText(
								GameEngine.pageText0[game.sceneId].toString(),
							88, timer, 13, game.slideViewLines);
			if (game.fadeState != 0 && game.updateFadeIn())
				game.fadeState = 0;
			// Each scene lasts waitFrames frames. At about 60 ms per frame, 55 frames is roughly
			// 3.3 s.
			if (game.waitFrames > 0)
				game.waitFrames--;
			else {
				if (stage < 15) {
					playIntroScene(++stage);// 游戏开始动画共15个
				} else {
					game.phase = 1;
					game.fadeState = -1;
				}
			}
		}
	}

	// 载入CG文件,接口参数为图片编号
	private void loadCg(int id) {
		// The reads must follow the file's order because they share game.readOffset.
		if (id > -1) {
			images = null;
			images = new Image[1];
			images[0] = game.loadImageOrNull("data/cg/" + id);
			game.readOffset = 0;
			byte[] ft0 = game.loadResource("data/cg/"
					+ id + ".data", -1);
			spriteTable = game.readShortMatrix(ft0, 2);
			spriteFrames = game.readShortCube(ft0, 2);
			animSequences = game.readShortCube(ft0, 2);
		}
		// All four slots restart even when no image is loaded.
		for (int i = 0; i < animState.length; i++) animState[i] = 0;//8项
	}

	// 播放角色动作
	private boolean playAnim(int type, int id, int y, boolean holdLast) {
		// Draws the slot's current entry, then advances its tick. For an entry with hold count 3
		// the frame is shown on four calls: the tick reaches 4 > 3 on the fourth.
		game.drawShortSprite(images[0], spriteTable, spriteFrames
				, animSequences[type][animState[id * 2]][0]
				, 88, 104 + y, 0);
		// 跟据目前状态播放下一项动作
		if (++animState[id * 2 + 1] > animSequences[type][animState[id * 2]][1]) {
			animState[id * 2]++;
			animState[id * 2 + 1] = 0;
		}
		// Once the sequence runs out, holdLast keeps its last entry; otherwise it rewinds to
		// entry 0. True is returned either way, which callers use as an "ended" signal.
		if (animState[id * 2] >= animSequences[type].length) {
			if (holdLast)
				animState[id * 2] = (byte) (animSequences[type].length-1);
			else
				animState[id * 2] = 0;
			return true;
		}
		return false;
	}
  
	/* 存档界面 */
	public final void drawSaveScreen(Graphics g,boolean saving) {
		game.drawTab(40, 24, 96, 24, 0);
		game.drawShadowText(saving?"保存进度":"读取进度", 64, 27, 0, 10, 0);
		game.drawTab(6, 53, 164, 56, 0);
		// The save screen tests four bits (0 to 3) of saveData[8], one for each portrait slot.
		// Each is placed 35 px apart starting at x = 35.
		for (byte count = 3; count > -1; count--) {
			if (((int) game.saveData[8] & (1 << count)) != 0) {
				game.drawImageAt(game.faceImages[count],
						35 * (count + 1), 86, 33, 0);
				game.drawShadowText(GameEngine.party[count].levels[0] + "级"
						, 35 * (count + 1), 90, 17, 0, 0);
			}
		}
		game.drawTab(6, 107, 164, 48, 0);
		game.drawShadowText("地点:"
				+ (saving?game.placeNames[GameEngine.mapScreen.areaIndex]
						:game.placeNames[game.saveData[0]])
				, 88, 128, 33, 0, 0);
		int gold=game.gold;
		if (!saving) { // 读进度时才用这些东东
			// When loading, the shown amount is rebuilt from saveData[1..4] as a little-endian
			// int. For example, bytes 0x10,0x27,0,0 give 10000.
			gold=	 (game.saveData[4]&255) << 24
					| (game.saveData[3]&255) << 16
					| (game.saveData[2]&255) << 8
					| (game.saveData[1]&255);
		}
		game.drawNumber(""+gold, 70, 148, 1);
		// At load progress 4 or more the screen is covered with a loading message.
		if (game.loadProgress >= 4 && !saving) {
			game.fillRectColor(0, 0, 0, 176, 208);
			g.setColor(0xFFC300);
			g.drawString("载入中...", 88, 104, 17);
		}
		if (game.loadProgress > 0)
			drawProgressBar(44, 178, 88, 10, game.loadProgress, false);
	}

	// 进度条处理
	public final void drawProgressBar(int x, int y, int w, int maxValue, int value, boolean showLeader) {
		// barW is the filled part of the inner w-4 width; the leader sprite is drawn at barW+32 so
		// it moves with the fill.
		short barW = game.scaleShort(value, w-4, maxValue); 
		game.fillRectColor(0x561e00, x, y-2, w, 8);
		game.fillRectColor(0x8a5001, x + 2, y, w - 4, 4);
		game.fillRectColor(0xdaa50c, x + 2, y, barW, 4);
		if (showLeader && null != GameEngine.mapScreen) {
			// Loads the leader's animation only if slot [1][0] is still empty.
			if (null == MapScreen.animations[1][0]) 
				GameEngine.mapScreen.loadNpc("" + GameEngine.mapScreen.currentLeader, 0, 1);
			GameEngine.mapScreen.facing = 4;
			GameEngine.mapScreen.drawAnimation(barW + 32, 174, 5, false);
		}
	}
 
	/* 设置音量 */
	public final void setVolume(int p) {
		// p of 0 steps the volume 30, 60, 90, then wraps to 0.
		if (p == 0) {
			volume += 30;
			if (volume > 90) volume = 0;
		}
		if (volume == 0) {
			soundOn = false;
			stopMusic();
		} else
			soundOn = true;
		sound.volume = volume;
		// Clears the held key so one press changes the volume only once.
		keyPending = false;
	}

	/* 播放乐曲 */
	public final void playMusic(int id, boolean loop) {
		if (soundOn && sound != null) {
			musicPlaying = sound.play(id, sound.trackIds[id], loop);
		}
	}

	/* 停止播放乐曲 */
	public final void stopMusic() {
		if (sound != null) musicPlaying = sound.stop();
		
	}

	/* 刷新屏幕 */
	public final void flushFrame() {
		// serviceRepaints blocks until paint has run, so drawing and loop state stay in step.
		repaint();
		serviceRepaints();
	}
	
	public final void loadBanners() {
		bannerImages=new Image[bannerCount];
		for (int i=0;i<bannerImages.length;i++) {
			try {
				// A missing image is left null after its stack trace is printed.
				bannerImages[i]= 
					Image.createImage("/tuijian/"+(i+3)+".png");
			}catch(IOException e){e.printStackTrace();}
		}
	}
	
	/**
	 * doExit picks the label on the right soft key, and that label decides the mode: "返回" allows
	 * paging and shows page numbers, "退出" makes -7 end the app.
	 */
	private void showPromo(int index,boolean doExit) {
		promoIndex=index; 
		backLabel=doExit?"退出":"返回";
		promoIcons=new Image[3];
		promoStrips=new Image[9];
		for (int i=0;i<promoIcons.length;i++) {
			try {
				promoIcons[i]= 
					Image.createImage("/tuijian/"+i+".png");
			}catch(Exception e){e.printStackTrace();}
		}
		for (int i=0;i<9;i++) {
			try {
				promoStrips[i]= 
					Image.createImage("/tuijian/"+(i+5)+".png");
			}catch(IOException e){e.printStackTrace();}
		}
		promoTexts=new String [][]{{"特别推荐","亲手打造您的妖兽",
			"亲手融炼您的武器",
			"修仙炼妖传闪亮登场",
			"免费下载(不含通信费)"},
			{"特别推荐","神秘的人性宠物",
			"获得途径各不同",
			"全新宠物震撼出场!",
			"免费下载(不含通信费)"},
			{"特别推荐","斩妖伏魔录3",
			"斩妖巅峰之作!",
			"无尽爽快激情!",
			"免费下载(不含通信费)"},
			};
		subState=10;
		
	}
	
	private void drawPromo(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(promoIcons[promoIndex],
				88, 10, 17);
		g.setColor(0xffffff);
		for(int k=0;k<promoTexts[promoIndex].length;k++) {
			game.drawStringOn(g,promoTexts[promoIndex][k],88,
					10+promoIcons[promoIndex].getHeight()+k*font.getHeight(),
					17);
		}
		g.setColor(0xffffff);
		g.drawRect(18, 180, 140, 7);
		g.setColor(0xdf0024);
		g.fillRect(20, 183, scrollX, 3);
		if(backLabel.equals("返回")) {//浏览模式下显示页码
			String nums=String.valueOf(promoIndex+1)+"/"+String.valueOf(MAX_COUNT);
			game.drawStringOn(g,nums,88,188, 20);
		}
		game.drawStringOn(g,"免费下载",3,207,36);
		game.drawStringOn(g,backLabel,173,207,40);
		
		// Auto-advance: each page shows until the red bar has filled.
		scrollX+=3;
		if(scrollX>=promoStrips[8].getWidth()-4) {
			scrollX=0;
			if(++promoIndex>2) promoIndex=0;
		}
	}
	
	private static final int MAX_COUNT=3;
	private void handlePromoKey() {
		// Any key restarts the auto-advance bar.
		scrollX = 0;
		if ((lastKey == -3 || lastKey==-1 || lastKey == '4')
				&& backLabel.equals("返回")) {//上一张
			if(promoIndex>0) promoIndex--;
			else promoIndex=MAX_COUNT-1;
		} else if ((lastKey == -4 || lastKey==-2 || lastKey == '6'
				|| lastKey == '8' || lastKey == '7'	|| lastKey == '9' 
					|| lastKey == '*' || lastKey == '#' || lastKey=='0')
					 && backLabel.equals("返回")) {//下一张
			if(promoIndex<MAX_COUNT-1) promoIndex++; 
			else promoIndex=0;
		} else if(lastKey=='1') {
			scrollX = 0;
			promoIndex=0;
		} else if(lastKey=='2') {
			scrollX = 0;
			promoIndex=1;
		} else if(lastKey=='3') {
			scrollX = 0;
			promoIndex=2;
		} else if (lastKey == -6 || lastKey == '5'
				|| lastKey == -5) {// 免费下载
			// Builds a download address from the current page's resource id and the app's Term
			// property, hands it to midlet.wap, then ends the app.
			String [] urls={"RESOURCE_ID_1",
					"RESOURCE_ID_2",
					"RESOURCE_ID_3"};
			String chargeMethod="Nokia";
			String typeTmp=midlet.getAppProperty("Term");
			StringBuffer sb=new StringBuffer();
			sb.append("http://download.example/g/s?cid=gamejx")
				.append("&aid=g_downApp&downType=bySeries&resId=")
				.append(urls[promoIndex])
				.append("&chargeMethod=S")
				.append("&feeType=F")
				.append("&brand=").append(chargeMethod)
				.append("&series=").append(typeTmp);
			String url=sb.toString();
			midlet.wap(2, url, "精彩推荐");
			exiting = true;
			midlet.destroyApp(true);
		} else if (lastKey == -7) {							//退出
			// In browse mode the promotion images are dropped and the main menu returns; in exit
			// mode the app ends.
			if (backLabel.equals("返回")) {
				promoIcons = null;
				promoTexts = null;
				promoStrips = null;
				promoIndex = 0;
				game.returnToMainMenu();
			} else {
				promoIcons = null;
				promoTexts = null;
				promoStrips = null;
				exiting = true;
				midlet.destroyApp(true);
			}
		}
	}
}
