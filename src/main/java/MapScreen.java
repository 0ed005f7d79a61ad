import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
	public Graphics g;
	private short cursorX;
	private short gridLimitX;
	private short cursorY;
	private short gridLimitY;
	private short areaMx;
	private short areaMy;
	private short mapWidth;
	private short mapHeight;
	private int detailX;
	private int detailY;
	private int cameraX;
	private int cameraY;
	private byte speedX;
	private byte speedY;
	private byte stepCount;
	private byte fadeRate = 100;
	private byte moveFlag;
	private byte selectFlag;
	private byte selectDir;
	private byte previousArea;
	private byte exitIndex;
	private byte selectLock;
	private byte previousExit;
	public byte areaIndex = 0;
	public byte hoverIndex = -1;
	public byte facing;
	public byte mode;
	private Actor actors[][] = new Actor[3][];
	private byte[] cachedBytes;
	private byte[][] actionS;
	private byte[][] actionA;
	private byte continueFlag = 0;
	private byte[][] actions;
	private byte layerIndex;
	private byte cellIndex;
	private int actionOffset;
	private int actionStart;
	private int actionLength;
	private short scriptPosition;
	private short speed = 18;
	private short[] mapDataA;
	public short[] flags;
	public short[][] mapData;
	public StringBuffer[] messages;
	public byte savedTile = -1;
	public GameEngine engine;
	public byte transitionX = 0;
	public byte cursorRows = 6;
	private byte gridFrame = 0;
	private byte argCursor = -1;
	private byte synFrame = 0;
	public byte[] cellCodes;
	public byte targetArea = 0;
	private byte lastExit = -2;
	private byte exitFlag = 0;
	private byte forcedMove = 0;
	private byte move = 0;
	private byte[][] directionLU = { { 0, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
	public byte selectedIndex = -1;
	public boolean finished = false;
	public byte dialogIndex;
	public byte blockIndex;
	private byte held = 0;
	private String name = "";
	public boolean keepPosition = false;
	private byte[][] mapRomCache = new byte[93][];
	public Vector cache = new Vector();
	public short[] valueTable;
	public String[] characterNames;
	public String[] itemTexts;
	public short[][] lightBall = (short[][]) null;
	public Image[] images = null;
	public short[] moveType = null;
	public short[] setAt = null;
	public short[][] lowAt = (short[][]) null;
	public byte drawState = 0;
	public int cameraTileX = 0;
	public int cameraTileY = 0;
	public static AnimationSet[][] animations = new AnimationSet[3][];
	private byte[] grid;
	public byte moveStep = 4;
	public byte currentLeader;
	public byte lastDest;
	public byte animFrame2 = 0;
	public byte animFrame3 = 0;
	public byte animTick = 0;
	public boolean autoRedraw = true;
	public boolean update = true;
	private byte slot;
	private byte[][] talkScript = (byte[][]) null;
	private static Image tick = null;
	private boolean paletteInUse = false;
	private byte combatWeaponIndex = -1;
	private short lastVariableB = 0;
	private StringBuffer[][] itemNames;
	public byte[] flagData;
	public byte[] var;
	private byte[][] tileInfo;
	private byte[][] overlayLayer;
	private byte lastVariableC = -1;
	private byte rowLimit = 20;
	private byte colLimit = 22;
	private byte delta;
	private short gridScrollY;
	private short receivingMode;
	private StringBuffer[] messageB;
	public short cmd;
	public short tickCount = 0;
	public boolean isBusy = false;
	private byte lastVariable = 0;
	public Image background = null;
	public int viewX;
	public int viewY;
	public boolean faceFlip = false;
	public boolean drawEnabled = true;
	public byte[] backEnd;

	public MapScreen(GameEngine engine) {
		this.engine = engine;
		System.gc();
		init();
	}

	private void init() {
		engine.initMapResources();
		initSpriteCache();
	}

	// create store of object animations to be dynamically loaded/unloaded
	private void initSpriteCache() {
		// These are static, so the fixed capacities are shared by every instance.
		animations[0] = new AnimationSet[50];
		animations[1] = new AnimationSet[60];
		animations[2] = new AnimationSet[40];
	}

	// load the current map
	public final void loadGame() {
		hoverIndex = -1;
		engine.accessRecord(1, null, 4);
		{
			this.loadStorageCounts();
			// load the map header
			this.loadMapHeader();
			// read flags
			this.flags = this.engine.toShorts(this.engine.accessRecord(9, null, 1));
			// mark valid levels
			{
				// check which levels are stored in RMS
				this.cachedBytes = this.engine.accessRecord(1, null, 1);
				// load levels from RMS
				for (short n = 0; n < this.cachedBytes.length; n++) {
					// A 1 marks an area whose state is stored in record 10 plus its index.
					if (this.cachedBytes[n] == 1) {
						this.mapRomCache[n] = this.engine.accessRecord(10 + n, null, 1);
					}
				}
			}
			System.gc();
			// parse actors from compiled map data
			engine.loadProgress = 33;
			this.loadActors();
			// lay out the area on screen
			engine.loadProgress = 35;
			this.layoutScreen();
			// parse action scripts from compiled map data
			engine.loadProgress = 37;
			this.loadEvents();
			engine.loadProgress = 39;
			this.loadNames();
			engine.loadProgress = 40;
			engine.prepareArea(this.areaIndex, true);
			this.loadSaveData();
			engine.accessRecord(1, null, 4);
		}

	}

	private void updateAnimations() {
		for (byte j = 0; j < grid.length; j++) {
			byte k;
			if ((k = grid[j]) == -1 && argCursor > -1) {
				if (synFrame >= engine.effects.sequences[argCursor].length) {
					argCursor = -1;
				} else {
					engine.drawFrame(engine.effects.image, engine.effects.frames, engine.effects.parts,
							engine.effects.sequences[argCursor][synFrame][0], cameraX + detailX + 8, cameraY + detailY - 15 - 8, 0);
					// The counter is pre-incremented and compared with ">", so a frame of duration
					// d is drawn d+1 times. For example, with d = 2 it advances on the third draw.
					if (++gridFrame > engine.effects.sequences[argCursor][synFrame][1]) {
						synFrame++;
						gridFrame = 0;
					}
				}
			} else if (k > -1 && (actors[0][k].attributes[4] == 1 || actors[0][k].attributes[4] == 2)
					&& isOnScreen(
							actors[0][k].attributes[0], actors[0][k].attributes[1])
					&& (actors[0][k].animation > -1 || actors[0][k].attributes[6] != 0)) {
				// a looping animation is fixed in the actor's attributes
				if (actors[0][k].attributes[6] != 0) {
					// A nonzero attribute 6 makes the sequence loop. With zero, it plays once and
					// then clears the animation.
					actors[0][k].animation = actors[0][k].attributes[6];
				}
				if (actors[0][k].frame >= engine.effects.sequences[actors[0][k].animation].length) {
					if (actors[0][k].attributes[6] == 0) {
						actors[0][k].animation = -1;
						continue;
					} else {
						actors[0][k].frame = 0;
					}

				}
				engine.drawFrame(engine.effects.image, engine.effects.frames, engine.effects.parts,
						engine.effects.sequences[actors[0][k].animation][actors[0][k].frame][0],
						cameraX + (actors[0][k].attributes[0] << 4) + 8
								+ actors[0][k].offsetX,
						cameraY + (actors[0][k].attributes[1] << 4) - 15 - 8
								+ actors[0][k].offsetY, 0);
				if (++actors[0][k].frameTime > engine.effects.sequences[actors[0][k].animation][actors[0][k].frame][1]) {
					actors[0][k].frame++;
					actors[0][k].frameTime = 0;
				}
			}
		}
	}

	private void loadMapHeader() {
		byte[] re;
		// check if RMS contains a header
		if ((re = engine.accessRecord(2, null, 1))[0] == -1) {
			// A first byte of -1 means no header has been stored yet. A default header is written
			// along with an empty 95-entry area index.
			re = new byte[] { 'N', 0x07, 0x20, 0x01, 0x01, 0x01, 0x02 };
			// write default map header
			engine.accessRecord(2, re, 2);
			// initialize, mapData index
			this.mapData = new short[95][];
			// write map index
			engine.accessRecord(3, encodeShorts(this.mapData), 2);
		} else {
			this.mapData = readShorts();
		}
		areaIndex = re[0];
		// The header stores tile coordinates. Saving divides by 16, so a position between tiles is
		// truncated to its tile.
		detailX = re[1] * 16;
		detailY = re[2] * 16;
		engine.playerFacing = facing = re[3];
		previousArea = re[5];
		previousExit = re[6];
		setAnim(false);
	}

	private void saveMapHeader() {
		byte[] re = new byte[7];
		re[0] = areaIndex;
		re[1] = (byte) (detailX / 16);
		re[2] = (byte) (detailY / 16);
		re[3] = facing;
		re[5] = previousArea;
		re[6] = previousExit;
		engine.accessRecord(2, re, 2);
	}

	/**
	 * saveMapB runs first so that the current area is marked dirty and written in the same pass as
	 * the other changed areas.
	 */
	public final void saveMap() {
		// save map header
		saveMapHeader();
		// save current area
		saveMapB();
		// for each level with edits, write to RMS
		for (int i = 0; i < this.flags.length / 2; i++) {
			// if marked as changed
			if (this.cachedBytes[i] == 1) {
				// clear mark
				this.cachedBytes[i] = 0;
				this.engine.accessRecord(10 + i, this.mapRomCache[i], 2);
			}
		}
		engine.accessRecord(9, engine.toBytes(this.flags), 2);
		engine.accessRecord(3, encodeShorts(this.mapData), 2);
		// write changed level flags
		engine.accessRecord(1, this.cachedBytes, 2);
		engine.accessRecord(6, this.flagData, 2);
		// commit changes
		engine.accessRecord(1, null, 4);
	}

	// returns the section at the given index; each section has a 16-bit length prefix
	private byte[] skipSection(byte[] data, int index) {
		// Offset 1 skips the leading byte. Lengths are unsigned big-endian 16-bit values.
		int offset = 1;
		for (int i = 0; i < index; i++) {
			int sectionLength;
			sectionLength = (data[offset++] & 0xFF) << 8;
			sectionLength |= data[offset++] & 0xFF;
			offset += sectionLength;
		}
		int length;
		length = (data[offset++] & 0xFF) << 8;
		length |= data[offset++] & 0xFF;

		byte[] section = new byte[length];
		System.arraycopy(data, offset, section, 0, section.length);
		return section;
	}

	// read scripts of the current area from compiled data
	private void loadEvents() {
		byte[] re = engine.loadData("event", areaIndex);
		int offset = 0;
		// A one-byte record means the area has no scripts.
		if (re.length == 1) {
			this.actionOffset = 0;
			return;
		} else {
			offset++;
		}
		// read the number of scripts
		this.actionOffset = re[0];
		// With no stored state, the area starts with a zeroed table and an empty disable mask.
		if (this.flags[this.areaIndex * 2] <= 0) {
			// if map data does not exist in RMS
			this.mapDataA = new short[this.actionOffset];
			this.mapData[this.areaIndex] = this.mapDataA;
			this.flags[this.areaIndex * 2 + 1] = 0;
		} else {
			// scripts flagged in the area's bit mask are disabled
			for (int k = 0; k < this.mapData[this.areaIndex].length; k++) {
				// flags holds two shorts per area: [2*a] marks stored state and [2*a+1] is a bit
				// mask with one bit per disabled script.
				if ((this.flags[this.areaIndex * 2 + 1] & (1 << k)) != 0) {
					this.mapData[this.areaIndex][k] = 24224;
				}

			}
			this.mapDataA = this.mapData[this.areaIndex];
		}
		actions = new byte[this.actionOffset][];
		// Each script has a big-endian 16-bit length prefix. The offset advances past skipped
		// scripts too, keeping the next prefix aligned.
		for (int i = 0; i < this.actionOffset; i++) {
			// length is 16 bit.
			short scriptLength = (short) (((re[offset++] << 8) | (re[offset++] & 0xFF)));
			// only keep scripts longer than their stored value
			if (this.mapDataA[i] < scriptLength) {
				// A disabled slot holds 24224, so its script is dropped unless it is longer than
				// that. A fresh zeroed slot keeps every non-empty script.
				actions[i] = new byte[scriptLength];
				System.arraycopy(re, offset, actions[i], 0, actions[i].length);
			}
			offset += scriptLength;
		}
	}

	private void loadActors() {
		engine.readPos = 0;
		engine.romPos = 0;
		// read data for NPCs in map
		byte[] re = engine.loadData("npc", areaIndex);
		this.cellCodes = this.readByteArray(re, this.cellCodes);
		// Actor groups 0, 1 and 2, then actionA and actionS, all read from the same two cursors in
		// this order. Reordering any read shifts every later one.
		if (flags[2 * areaIndex] > 0 && mapRomCache[areaIndex] == null) {
			mapRomCache[areaIndex] = engine.accessRecord(10 + areaIndex, null, 1);
		}
		actors[0] = this.readActors(re, actors[0]);
		actors[1] = this.readActors(re, actors[1]);
		actors[2] = this.readActors(re, actors[2]);
		this.actionA = this.readByteTable(re, this.actionA);
		this.actionS = this.readByteTable(re, this.actionS);

		this.grid = null;
		// One slot more than there are actors in group 0. A -1 entry in updateAnimations draws the
		// effect sequence at the player instead of an actor.
		this.grid = new byte[actors[0].length + 1];
		this.updateNpcCache();
	}

	public final Actor[] readActors(byte[] data, Actor[] previous) {
		Actor[] actor = new Actor[data[engine.readPos++]];
		for (int i = 0; i < actor.length; i++) {
			actor[i] = new Actor(data[engine.readPos++]);
			for (int k = 0; k < actor[i].attributes.length; k++) {
				actor[i].attributes[k] = data[engine.readPos++];
			}
			actor[i].homeX = actor[i].attributes[0];
			actor[i].homeY = actor[i].attributes[1];
		}
		// if RMS holds updates for this area
		if (flags[2 * areaIndex] > 0) {
			for (int i = 0; i < actor.length; i++) {
				// Only actors with attribute 9 set to 1 have a stored record, so romPos advances
				// only for them.
				if (actor[i].attributes[9] == 1) {
					// read actor data from RMS
					for (int k = 0; k < actor[i].attributes.length; k++)
						actor[i].attributes[k] = mapRomCache[areaIndex][engine.romPos++];
					// When attribute 8 is 5 or more, the stored position is discarded and the
					// actor goes back to its compiled home tile.
					if (actor[i].attributes[8] >= 5) {
						// return to original position
						actor[i].attributes[0] = actor[i].homeX;
						actor[i].attributes[1] = actor[i].homeY;
					}
				}
			}
		}
		return actor;
	}

	public final byte[][] readByteTable(byte[] data, byte[][] previous) {
		byte[][] table;
		if (flags[areaIndex * 2] > 0) {
			byte[] re = mapRomCache[areaIndex];
			table = new byte[re[engine.romPos++]][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new byte[re[engine.romPos++]];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = re[engine.romPos++];
			}
		} else {
			table = new byte[data[engine.readPos++]][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new byte[data[engine.readPos++]];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = data[engine.readPos++];
			}
		}
		return table;
	}

	public final byte[] readByteArray(byte[] data, byte[] previous) {
		byte[] array;
		array = new byte[data[engine.readPos++]];
		for (int i = 0; i < array.length; i++) {
			array[i] = data[engine.readPos++];
		}
		return array;
	}

	private void saveMapB() {
		this.mapRomCache[this.areaIndex] = null;
		// write area state to buffer
		this.mapRomCache[this.areaIndex] = saveData();
		{
			// mark area as stored
			this.flags[2 * this.areaIndex] = 1;
			// mark cache as dirty
			this.cachedBytes[this.areaIndex] = 1;
		}
	}

	// compute screen offsets for the current area
	public final void layoutScreen() {
		this.gradient();
		// With 40 tiles across and the player at tile 15: 320/2 - 16*15 - 8 = -88, so the player's
		// tile centre (248) lands at screen x 160.
		this.cameraX = this.centerOffset(this.detailX / 16, areaMx, 20, 10, 320, 16);
		this.cameraY = this.centerOffset(this.detailY / 16, this.areaMy, 15, 7, 240, 16);

		cursorX = 152;
		// 152 is half the 320-pixel width minus half a tile. For 40 tiles, the limit is 640 - 168
		// = 472.
		gridLimitX = (short) (areaMx * 16 - 160 - 8);
		cursorY = 112;
		gridLimitY = (short) (areaMy * 16 - 120 - 8);
	}

	// switch area through the current exit; returns the target exit, or -1 to go back
	private byte followExit(byte[][] exitTable) {
		byte exit;
		// Column 3 = -1 returns to the previous area. Otherwise, column 4 is the target area and
		// column 3 is the target exit.
		if (exitTable[exitIndex][3] == -1) {
			byte area = this.areaIndex;
			this.areaIndex = previousArea;
			previousArea = area;
			previousExit = exitIndex;
			exit = -1;
		} else {
			byte area = this.areaIndex;
			this.areaIndex = exitTable[exitIndex][4];
			previousArea = area;
			previousExit = exitIndex;
			exit = exitTable[exitIndex][3];
		}
		return exit;
	}

	private void saveArea() {
		saveMapB();
		cachedBytes[areaIndex] = 1;
		engine.accessRecord(1, cachedBytes, 2);
	}

	public final void startTransition(int area, int exit) {
		mode = 5;
		targetArea = (byte) area;
		lastExit = (byte) exit;
		fadeRate = stepCount;
	}

	private void changeArea() {
		background = null;
		drawState = 0;
		engine.drawLoading(1, 0);
		saveArea();
		// This must be read before followExit, which overwrites previousExit; a -1 return means
		// "go back" and is resolved to this saved exit below.
		byte oldExit = previousExit;
		// -2 means no transition was requested through startTransition, so the current exit in
		// actionS decides the target.
		if (lastExit != -2) {
			previousArea = areaIndex;
			areaIndex = targetArea;
			targetArea = 0;
			previousExit = lastExit;
		}
		engine.drawLoading(2, 0);
		if (lastExit == -2) {
			lastExit = followExit(actionS);
		}
		engine.drawLoading(4, 0);
		releaseArea();
		loadActors();
		engine.drawLoading(6, 0);
		if (lastExit == -1) {
			lastExit = oldExit;
		}
		engine.drawLoading(8, 0);
		if (!keepPosition) {
			placeAtExit(lastExit, actionS);
		} else {
			keepPosition = false;
		}
		engine.drawLoading(10, 0);
		loadEvents();
		loadNames();
		engine.drawLoading(12, 0);
		engine.drawLoading(16, 0);
		// This runs after placeAtExit, because the camera is derived from the new detailX and
		// detailY.
		layoutScreen();
		// walk in from the exit
		if (actionS[lastExit][5] == 1) {
			// The walk-in covers one tile: with moveStep 4, that is 4 steps of 4 pixels.
			stepCount = (byte) (16 / moveStep);
			fadeRate = 0;
			speedX = (byte) (directionLU[facing][0] * moveStep);
			speedY = (byte) (directionLU[facing][1] * moveStep);
			setAnim(true);
		} else {
			setAnim(false);
		}
		mode = 0;
		engine.inputState = 0;
		playAreaMusic(false);
		lastExit = -2;
		engine.prepareArea(areaIndex, true);
		engine.refreshDelay = 25;
		hoverIndex = -1;
		engine.finishLoading();
	}

	public final void playAreaMusic(boolean loop) {
		System.gc();
		// Unless followArea is set, the current track is replayed.
		if (GameEngine.audio.followArea) {
			GameEngine.audio.track = engine.areaMusic[areaIndex];
		}
		GameEngine.audio.play(GameEngine.audio.track, loop);
	}

	private void placeAtExit(byte exit, byte[][] exitTable) {
		// The exit stores the direction of travel through it, and the arrival facing is the
		// opposite one: values 1 and 2 swap (1 gives 2, 2 gives 1), as do 3 and 4 (3 gives 4, 4
		// gives 3), matching the up/down and left/right pairs of directionLU. A stored 0 gives 1,
		// since Java integer division truncates -1/2 to 0.
		facing = (byte) ((exitTable[exit][2] - 1) / 2 * 2 + 1 + exitTable[exit][2] % 2);
		detailX = exitTable[exit][0] * 16;
		detailY = exitTable[exit][1] * 16;
	}

	// calculate screen offset for scrolling
	private int centerOffset(int current, int max, int size, int left, int sizeLimit, int space) {
		// If the area is 10 tiles wide on a 20-tile screen, the offset is (320 - 160) >> 1 = 80.
		// Within "left" tiles of either edge, the view is pinned instead of centred.
		int offset;
		if (max <= size) {
			// entire area fits on screen: center it
			offset = (sizeLimit - max * space) >> 1;
		} else {
			// area is greater than screen size
			if (current + 1 <= left) {
				// near the left margin
				offset = 0;
			} else if (current >= max - left) {
				// near the right margin
				offset = sizeLimit - max * space;
			} else {
				// center aligned
				offset = sizeLimit / 2 - space * current - space / 2;
			}
		}
		return offset;
	}

	private void clearFlags(int mask) {
		// Each hex digit is an independent switch, so masks combine, as with 0x1011.
		if ((mask & 0x1000) != 0) {
			this.layerIndex = 0;
			this.cellIndex = 0;
		}

		if ((mask & 0x100) != 0) {
			exitFlag = 0;
		}

		if ((mask & 0x10) != 0) {
			continueFlag = 1;
		}

		if ((mask & 1) != 0) {
			mode = 0;
		}
	}
}
