/*
 * Runs the field map: it loads an area's tiles, collision grid, actors, chests, exits and bytecode
 * event scripts, moves the player one tile at a time from key input, and draws the scene with its
 * dialogs and overlays. Each update handles a pending area change, runs every script from its
 * saved position, resolves the talk, encounter and exit modes, and then advances player movement
 * and actor patrols; paint draws according to the same mode byte. Per-area progress is kept in
 * flags (two shorts per area) and mapData (one position per script). Area state is serialised into
 * mapRomCache and written through engine.recordIO by saveArea and saveMap. The second half runs
 * the in-game menus (bag, equipment with gem sockets, skills, status, target, shop, mission list
 * and area map), dispatched on menuScreen or on mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
	/**
	 * Stored on every paint call. drawTransition and drawAreaMap draw through this field, so they
	 * only work after paint has stored a context.
	 */
	public Graphics graphics;
	/**
	 * Pixel window for horizontal scrolling, set by layoutScreen. scroll shifts the camera only
	 * while the mover's x lies inside it, so the camera stops at the map edges; 30 columns give
	 * 152 to 312.
	 */
	private short scrollStartX;
	private short scrollEndX;
	/**
	 * Same rule vertically: 112 up to mapRows * 16 - 128, so 20 rows give 112 to 192.
	 */
	private short scrollStartY;
	private short scrollEndY;
	/**
	 * Map size in 16-pixel tiles, read from the .mid header in loadMapData; movement, probes and
	 * centerOffset bound positions by these values.
	 */
	private short mapCols;
	private short mapRows;
	/**
	 * Whole tiles scrolled off the left and top. drawMap recomputes them each frame and compares
	 * them with the previous values to decide which strips to repaint.
	 */
	private short scrollTileX;
	private short scrollTileY;
	/**
	 * Player position in pixels. Standing still, it is a tile multiple, since a step adds
	 * moveSpeed for ticksPerTile ticks; the saved header stores it divided by 16.
	 */
	private int playerX;
	private int playerY;
	/**
	 * Offset added to world pixel coordinates when drawing. It is 0 or negative on a map larger
	 * than the screen and positive when a small map is centred.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Pixels added to playerX and playerY on each movement tick; set by moveBy or by the walk-in
	 * in changeArea and cleared by stopMove.
	 */
	private byte moveStepX;
	private byte moveStepY;
	/**
	 * Number of ticks a step lasts, 16 / moveSpeed, which is 4 at the default speed.
	 */
	private byte ticksPerTile;
	/**
	 * Counts the ticks of the current step from 0 up to ticksPerTile. 100 means idle with the
	 * standing pose shown, 99 asks updateMove to restore that pose, and many checks wait until the
	 * count reaches ticksPerTile.
	 */
	private byte moveTick = 100;
	/**
	 * Negated key code of the last map key, so arrow keys become directions 1 to 4; tryChase also
	 * writes it directly to steer the player.
	 */
	private byte mapKey;
	/**
	 * Tile being probed or acted on, written by computeTile, interactAhead, moveBy and checkPath.
	 */
	private byte tileX;
	private byte tileY;
	/**
	 * Area left through the last exit. followExit returns here for an exit whose target is -1, and
	 * loadMapArea compares its map file with the new area's.
	 */
	private byte previousArea;
	/**
	 * Index of the actor, chest or exit in use; mode tells which: in mode 2 a talking actor, in
	 * mode 5 an exit.
	 */
	private byte activeUnit;
	/**
	 * Counts updates for script opcode 47; it is reset to 0 when the wait ends.
	 */
	private byte waitCounter;
	/**
	 * Exit index used to leave previousArea; going back through a -1 exit places the player at it.
	 */
	private byte previousExit;
	/**
	 * Current area. It indexes per-area tables such as flags (two entries each), mapData,
	 * mapRomCache and the sections of the text and resource files.
	 */
	public byte areaIndex = 0;
	/**
	 * -1 keeps the camera on the player; otherwise the group 0 actor whose slides scroll the
	 * camera in updateSprites.
	 */
	public byte cameraTarget = -1;
	/**
	 * Player direction as an index into directionOffsets: 1 up, 2 down, 3 left, 4 right. Value 4
	 * also mirrors the player sprite.
	 */
	public byte facing;
	/**
	 * Field state. Values used here include 0 free walking, 1 dialog, 2 talking to activeUnit, 5
	 * exit pending, 6 area change, 8 encounter, 10 script control with keys ignored, 12 to 14
	 * script choice, 22 text page, 23 save prompt, 24 save chosen, 25 mission list or save
	 * skipped, and 26 area map.
	 */
	public byte mode;
	/**
	 * Three actor groups, read in this order from the npc resource. Group 0 is sorted with the
	 * player, can be talked to, pushed and patrolled; group 2 is drawn before it and group 1 after
	 * the overlay tiles.
	 */
	private Actor actors[][] = new Actor[3][];
	/**
	 * One byte per area, 1 when that area's mapRomCache entry is waiting to be written to record
	 * 10 plus the area index.
	 */
	private byte[] dirtyAreas;
	/**
	 * Exit rows as the code reads them: 0 and 1 tile position, 2 direction of travel, 3 target
	 * exit or -1 to go back, 4 target area, 5 kind (0 taken at the map edge, 1 walk in on arrival,
	 * 2 taken on stepping onto it).
	 */
	private byte[][] exits;
	/**
	 * Chest rows: 0 and 1 tile position, 2 set to -1 once opened, 3 item id plus one, 4 count.
	 * They are saved with the area, so an opened chest stays empty.
	 */
	private byte[][] chests;
	/**
	 * Set to 1 by clearFlags with bit 0x10 so runScripts executes the next instruction of the same
	 * script in the same update; keyPressed ignores most keys while it is 1.
	 */
	private byte continueFlag = 0;
	/**
	 * Bytecode of each script of the area, or null for scripts whose position is already at or
	 * past their end.
	 */
	private byte[][] eventScripts;
	/**
	 * Scratch pair for script opcodes: usually a group and actor index decoded from a cellCodes
	 * byte, but an area and script index for opcodes 2, 17 and 23.
	 */
	private byte layerIndex;
	private byte cellIndex;
	/**
	 * Number of scripts in the area's event resource; 0 when the resource holds a single byte.
	 */
	private int scriptCount;
	/**
	 * Byte offset inside a choice instruction, advanced while option strings are decoded and
	 * reused when the choice is confirmed.
	 */
	private int argOffset;
	private int optionCount;
	/**
	 * Steps taken since the last encounter; a battle starts once it reaches encounterDelay, which
	 * starts at 18 and is then set by resetWait.
	 */
	private short encounterTick;
	private short encounterDelay = 18;
	/**
	 * The same array object as mapData[areaIndex]: the byte position of each script in
	 * eventScripts, updated as scripts advance.
	 */
	private short[] currentMapData;
	/**
	 * Two shorts per area: [2a] above 0 once the area's state is stored in mapRomCache, [2a+1] a
	 * bit mask of scripts marked finished.
	 */
	public short[] flags;
	/**
	 * Per-area script positions, saved as record 3; 24224 marks a script that must not run again.
	 */
	public short[][] mapData;
	/**
	 * Wrapped lines of the open dialog. messageIndex is the first of the two lines shown, -1 when
	 * no dialog is open.
	 */
	public StringBuffer[] messages;
	public byte messageIndex = -1;
	public GameEngine engine;
	/**
	 * What the target screen (menuScreen 8) applies: 1 an item from the bag, 2 a skill.
	 */
	public byte targetAction = 0;
	/**
	 * Screen served by drawCurrentScreen and dispatchKey: 1 save, 2 bag, 3 equipment, 4 skills, 5
	 * status, 6 game menu, 7 system menu, 8 target, 10 shop.
	 */
	public byte menuScreen = 6;
	/**
	 * State of the one-off effect drawn at the player by updateAnimations: animIndex is the
	 * sequence or -1, animStep its frame, and effectHoldTick the calls spent on that frame.
	 */
	private byte effectHoldTick = 0;
	private byte animIndex = -1;
	private byte animStep = 0;
	/**
	 * Actor references used by scripts. Each byte packs the group in its top two bits and the
	 * index in its low six; scripts address an entry with a 1-based operand, 0 meaning the player.
	 */
	public byte[] cellCodes;
	/**
	 * Destination area stored by startTransition and used by changeArea when lastExit is not -2.
	 */
	public byte targetArea = 0;
	/**
	 * Exit to arrive at: -2 when none was requested, so changeArea follows the exit the player
	 * used.
	 */
	private byte lastExit = -2;
	/**
	 * Progress inside a multi-update script instruction, such as 0 before a message is shown and 1
	 * while waiting for it to close; clearFlags bit 0x100 resets it.
	 */
	private byte stepPhase = 0;
	/**
	 * Script dialog state: 0 none, 1 shown by opcode 28, 2 dismissed by the player so opcode 28
	 * can advance.
	 */
	private byte scriptDialogPhase = 0;
	/**
	 * Remaining frames of screen shake. paint counts it down and offsets the scene by quakeTicks %
	 * 2 pixels.
	 */
	private byte quakeTicks = 0;
	/**
	 * Unit tile offsets by direction: 0 none, 1 up, 2 down, 3 left, 4 right.
	 */
	private byte[][] directionOffsets = { { 0, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
	/**
	 * Pose the talking actor had before it turned to the player; keyPressed restores it when
	 * isBusy is set.
	 */
	public byte savedNpcPose = -1;
	/**
	 * True while an actor has been turned toward the player for a conversation.
	 */
	public boolean isBusy = false;
	/**
	 * Set by probeCell: hitIndex is the exit or actor found at the probed tile, talkTarget an
	 * actor worth talking to or -1.
	 */
	public byte hitIndex;
	public byte talkTarget;
	/**
	 * Last result of probeCell or checkPath in moveBy; tryChase reads 1 as blocked and then tries
	 * the other axis.
	 */
	private byte probeResult = 0;
	/**
	 * Speaker name above the dialog, or null so drawDialog shows neither name nor face.
	 */
	private String currentName = "";
	/**
	 * Set by enterMap so changeArea keeps the position already written instead of placing the
	 * player at an exit.
	 */
	public boolean keepPosition = false;
	/**
	 * Serialised state of each area (three actor groups, chests, exits) in the layout written by
	 * encodeAreaState and read by readActors and readByteTable.
	 */
	private byte[][] mapRomCache = new byte[93][];
	/**
	 * One-byte arrays holding bag indexes for the list on screen, filled by openChoiceList and
	 * buildFilteredList.
	 */
	public Vector cache = new Vector();
	/**
	 * Eight stat changes for stats[2] to stats[9], previewed for an equipment or gem change and
	 * added to the member when the change is confirmed.
	 */
	public short[] statDeltas;
	/**
	 * Talk lines and actor names of the area, loaded by loadNames from text sections selected by
	 * areaIndex.
	 */
	public String[] talkLines;
	public String[] charNames;
	/**
	 * Tile definitions of the map file: image index, source x, source y, width, height.
	 */
	public short[][] tileMap = (short[][]) null;
	/**
	 * Tile images of the map file, indexed by tileMap[..][0].
	 */
	public Image[] images = null;
	/**
	 * Tile entries as (x, y, packed value) triples; ground tiles are drawn into the back buffer,
	 * overlay tiles over the actors each frame.
	 */
	public short[] groundTiles = null;
	public short[] overlayTiles = null;
	// Tile grid of the current map; 1 marks a blocked cell
	public short[][] collisionMap = (short[][]) null;
	/**
	 * 0 makes drawMap paint the whole back buffer on the next frame; changeArea sets it back to 0.
	 */
	public byte drawState = 0;
	/**
	 * Sub-tile offset at which drawMap places the back buffer on screen.
	 */
	public int cameraTileX = 0;
	public int cameraTileY = 0;
	/**
	 * Row is attributes[3]-1, so attributes[3] must be 1..3.
	 */
	public static AnimationSet[][] animations = new AnimationSet[3][];
	/**
	 * Draw order of group 0 actors with -1 for the player, kept sorted by row by sortDrawOrder.
	 */
	private byte[] drawOrder;
	/**
	 * Pixels per movement tick; setRoute changes it for a scripted walk and puts back 4 on
	 * arrival.
	 */
	public byte moveSpeed = 4;
	/**
	 * Party member whose sprite set is loaded into animations[1][0]; it also decides pushing and
	 * breaking in interactAhead and the face side in setFace.
	 */
	public byte currentLeader;
	/**
	 * Set last loaded by switchNpcSet; a call with the same value does nothing.
	 */
	public byte npcId;
	/**
	 * Player animation sequence; setAnim maps facing to 0 to 5, and scripts may set it directly.
	 */
	public byte pose = 0;
	/**
	 * Frame and hold counter of the player animation in drawAnimation.
	 */
	public byte animFrame3 = 0;
	public byte animTick = 0;
	/**
	 * When false, setAnim leaves pose unchanged so a scripted pose survives movement.
	 */
	public boolean autoRedraw = true;
	/**
	 * When false, drawNpcs skips the player entry.
	 */
	public boolean playerVisible = true;
	/**
	 * Number of rows filled in pathQueue.
	 */
	private byte pathCount;
	/**
	 * Queued simultaneous moves for opcode 34. Each row is the actor reference (-1 for the
	 * player), target x, target y, pose while moving, pose on arrival and speed; [0] becomes -2
	 * once that mover has arrived.
	 */
	private byte[][] pathQueue = (byte[][]) null;
	/**
	 * Portrait shared by dialogs and menu screens. faceId is the loaded id, faceX the slide offset
	 * that drawFace eases to 0, faceFlipped places it on the right.
	 */
	private static Image faceImage = null;
	private boolean faceFlipped = false;
	private byte faceId = -1;
	private short faceX = 0;
	/**
	 * Mission texts loaded by openMissionList: per mission, [0] the title and [1] the description.
	 */
	private StringBuffer[][] missionTexts;
	/**
	 * Twenty bytes kept in record 6: bit flags read by isFlagSet, byte 14 the current main mission
	 * and byte 15 a counter raised when setFlag clears a flag.
	 */
	public byte[] flagData;
	/**
	 * Indexes of side missions whose flag is set, in mission order.
	 */
	public byte[] sideMissionIds;
	/**
	 * Area map box per area from data/map.d: x, y, width and height in cells, then a label index.
	 */
	private byte[][] tileInfo;
	/**
	 * Area map rows from data/map.d: width and height in cells, then the area ids shown on that
	 * map.
	 */
	private byte[][] overlayLayer;
	/**
	 * Row of overlayLayer holding the current area, or -1 when the area has no box on any map.
	 */
	private byte mapRow = -1;
	/**
	 * Pixel size of one area map cell.
	 */
	private byte cellWidth = 20;
	private byte cellHeight = 22;
	/**
	 * Area outlined on the area map.
	 */
	private byte currentTile;
	/**
	 * Pixel offset of the area map view.
	 */
	private short mapX;
	private short mapY;
	/**
	 * Labels of area map boxes whose id is negative.
	 */
	private StringBuffer[] dialogLines;
	/**
	 * barReach is how far each black bar reaches in once barSlide is 0. 136 covers the
	 * whole screen, 40 leaves 40-pixel bars and 0 hides both. barSlide is the offset still to
	 * slide away.
	 */
	public short barReach;
	public short barSlide = 0;
	/**
	 * drawTransition paints the black bars only while this is set.
	 */
	public boolean barsShown = false;
	/**
	 * White flash frames; opcode 48 sets twice its operand.
	 */
	private byte flashTicks = 0;
	/**
	 * Picture set by opcode 7; drawMenuList places its rows below it when present.
	 */
	public Image cgImage = null;
	/**
	 * Row being revealed by drawMenuList; equal to the row count it shows the page-end mark.
	 */
	public int revealRow;
	/**
	 * Half width in pixels of the revealed part of the current row, growing by 4 per frame up to
	 * 160.
	 */
	public int revealHalfWidth;
	/**
	 * Record 8. [0] is the bag capacity, 60 by default; opcode 42 compares [3] with 10.
	 */
	public byte[] bagLimits;
	/**
	 * Code keys entered so far; equal to GameEngine.cheatCode.length, the key '0' in mode 22 ends
	 * the text page.
	 */
	public int cheatProgress;
	/**
	 * When set, the next update opens SmsShopMenu page 1 and does nothing else.
	 */
	public boolean hasPending = false;

	/**
	 * Asks for a garbage collection before the map resources and animation slots are set up.
	 */
	public MapScreen(GameEngine engine) {
		this.engine = engine;
		System.gc();
		init();
	}

	/**
	 * Engine map resources are prepared before the animation slots are allocated.
	 */
	private void init() {
		engine.initMapResources();
		initSpriteCache();
	}

	// create store of object animations to be dynamically loaded/unloaded
	private void initSpriteCache() {
		// The sizes 50, 60 and 40 are the same as the needed arrays in updateNpcCache and the
		// counts passed to releaseUnused.
		animations[0] = new AnimationSet[50];
		animations[1] = new AnimationSet[60];
		animations[2] = new AnimationSet[40];
	}

	// load the current map
	public final void loadGame() {
		// The camera follows the player after a load.
		cameraTarget = -1;
		// recordIO op 4 is issued at the start and end of loading, and saveMap ends with the same
		// call.
		engine.recordIO(1, null, 4);
		{
			// Storage limits and the header come first; the header sets areaIndex and the player
			// position that every later step reads.
			this.loadStorageCounts();
			// load the map header
			this.loadMapHeader();
			// read flags
			this.flags = this.engine.readShorts(this.engine.recordIO(9, null, 1));
			// mark valid levels
			{
				// check which levels are stored in RMS
				this.dirtyAreas = this.engine.recordIO(1, null, 1);
				// load levels from RMS
				for (short n = 0; n < this.dirtyAreas.length; n++) {
					// Only areas marked dirty are preloaded from record 10 plus their index;
					// loadActors reads any other stored area on demand.
					if (this.dirtyAreas[n] == 1) {
						this.mapRomCache[n] = this.engine.recordIO(10 + n, null, 1);
					}
				}
			}
			System.gc();
			// parse actors from compiled map data
			engine.loadProgress = 33;
			// Actors load after flags and the cache, since readActors picks compiled or stored
			// data from flags[2 * areaIndex].
			this.loadActors();
			// lay out the area on screen
			engine.loadProgress = 35;
			// Loads the map, which sets mapCols and mapRows, and derives the camera from the
			// player position read from the header.
			this.layoutScreen();
			// parse action scripts from compiled map data
			engine.loadProgress = 37;
			// Events read flags and mapData to leave finished scripts unloaded.
			this.loadEvents();
			engine.loadProgress = 39;
			this.loadNames();
			engine.loadProgress = 40;
			// Engine-side area data is loaded once the local state is in place.
			engine.loadMap(this.areaIndex, true);
			// Mission flags are read last; a missing record gives 20 zero bytes.
			this.loadMissionFlags();
			engine.recordIO(1, null, 4);
		}

	}

	/**
	 * Draws engine.effects animations over the scene: the player's one-off effect at the -1 entry
	 * of drawOrder and, for visible group 0 actors shown with attributes[4] 1 or 2, either a
	 * one-off animId or the looping attributes[6]. A frame stays for its hold value plus one call;
	 * a hold of 2 lasts three calls.
	 */
	private void updateAnimations() {
		for (byte j = 0; j < drawOrder.length; j++) {
			byte k;
			// Entry -1 of drawOrder stands for the player, so the player's effect is drawn in its
			// sorted place.
			if ((k = drawOrder[j]) == -1 && animIndex > -1) {
				if (animStep >= engine.effects.sequences[animIndex].length) {
					animIndex = -1;
				} else {
					// Placed 8 pixels right of and 23 pixels above the player's top-left pixel.
					engine.drawByteSprite(engine.effects.image, engine.effects.modules, engine.effects.frameRects,
							engine.effects.sequences[animIndex][animStep][0], cameraX + playerX + 8, cameraY + playerY - 15 - 8, 0);
					if (++effectHoldTick > engine.effects.sequences[animIndex][animStep][1]) {
						animStep++;
						effectHoldTick = 0;
					}
				}
			} else if (k > -1 && (actors[0][k].attributes[4] == 1 || actors[0][k].attributes[4] == 2)
					&& isOnScreen(
							actors[0][k].attributes[0], actors[0][k].attributes[1])
					&& (actors[0][k].animId > -1 || actors[0][k].attributes[6] != 0)) {
				// a looping animation is fixed in the actor's attributes
				if (actors[0][k].attributes[6] != 0) {
					// A looping animation id in attributes[6] overrides any one-off id on every
					// frame.
					actors[0][k].animId = actors[0][k].attributes[6];
				}
				// A one-off animation ends by clearing animId; a looping one starts over at frame
				// 0.
				if (actors[0][k].animFrame >= engine.effects.sequences[actors[0][k].animId].length) {
					if (actors[0][k].attributes[6] == 0) {
						actors[0][k].animId = -1;
						continue;
					} else {
						actors[0][k].animFrame = 0;
					}

				}
				engine.drawByteSprite(engine.effects.image, engine.effects.modules, engine.effects.frameRects,
						engine.effects.sequences[actors[0][k].animId][actors[0][k].animFrame][0],
						cameraX + (actors[0][k].attributes[0] << 4) + 8
								+ actors[0][k].offsetX,
						cameraY + (actors[0][k].attributes[1] << 4) - 15 - 8
								+ actors[0][k].offsetY, 0);
				// Same hold rule as the player effect: the frame advances once the counter passes
				// its hold value.
				if (++actors[0][k].animTick > engine.effects.sequences[actors[0][k].animId][actors[0][k].animFrame][1]) {
					actors[0][k].animFrame++;
					actors[0][k].animTick = 0;
				}
			}
		}
	}

	/**
	 * Reads the header from record 2, or writes a default header and an empty script index when
	 * the record's first byte is -1. It sets area, pixel position (tile times 16), facing,
	 * previous area and previous exit, and loads mapData from record 3 when a header exists.
	 */
	private void loadMapHeader() {
		byte[] re;
		// check if RMS contains a header
		if ((re = engine.recordIO(2, null, 1))[0] == -1) {
			// Header layout: 0 area, 1 tile x, 2 tile y, 3 facing, 5 previous area, 6 previous
			// exit; byte 4 is not read.
			re = new byte[] { 'N', 0x07, 0x20, 0x01, 0x01, 0x01, 0x02 };
			// write default map header
			engine.recordIO(2, re, 2);
			// initialize, mapData index
			this.mapData = new short[95][];
			// write map index
			engine.recordIO(3, encodeShorts(this.mapData), 2);
		} else {
			this.mapData = readMapIndex();
		}
		// Byte to tile to pixel: a stored x of 7 gives playerX 112.
		areaIndex = re[0];
		playerX = re[1] * 16;
		playerY = re[2] * 16;
		// The facing byte is also copied to engine.waitFrames.
		engine.waitFrames = facing = re[3];
		previousArea = re[5];
		previousExit = re[6];
		// Standing pose for the loaded facing.
		setAnim(false);
	}

	/**
	 * Writes the seven-byte layout that loadMapHeader reads. Positions are divided by 16, so a
	 * save taken between tiles rounds toward the lower tile.
	 */
	private void saveMapHeader() {
		byte[] re = new byte[7];
		re[0] = areaIndex;
		re[1] = (byte) (playerX / 16);
		re[2] = (byte) (playerY / 16);
		re[3] = facing;
		re[5] = previousArea;
		re[6] = previousExit;
		engine.recordIO(2, re, 2);
	}

	/**
	 * Stores the current area's state, then writes every dirty area, the flags, the script index,
	 * the dirty marks and the mission flags to their records, and ends with recordIO op 4.
	 */
	public final void saveMap() {
		// save map header
		saveMapHeader();
		// save current area
		saveMapB();
		// for each level with edits, write to RMS
		for (int i = 0; i < this.flags.length / 2; i++) {
			// if marked as changed
			if (this.dirtyAreas[i] == 1) {
				// clear mark
				this.dirtyAreas[i] = 0;
				// Area i uses record 10 + i. flags has two entries per area, so flags.length / 2
				// is the area count.
				this.engine.recordIO(10 + i, this.mapRomCache[i], 2);
			}
		}
		// Flags are written as shorts to record 9, the same record loadGame reads with readShorts.
		engine.recordIO(9, engine.writeShorts(this.flags), 2);
		// Script positions use the count-and-length byte layout that readMapIndex reads back.
		engine.recordIO(3, encodeShorts(this.mapData), 2);
		// write changed level flags
		engine.recordIO(1, this.dirtyAreas, 2);
		// Mission flags go to record 6. The dirty list written just before was cleared in the
		// loop, so it stores no pending areas.
		engine.recordIO(6, this.flagData, 2);
		// commit changes
		engine.recordIO(1, null, 4);
	}

	// returns the section at the given index; each section has a 16-bit length prefix
	private byte[] readSection(byte[] data, int index) {
		// data[0] is skipped; sections follow as a 2-byte big-endian length and that many bytes.
		// For index 1 with a first section of length 5, the result starts at offset 1 + 2 + 5 + 2
		// = 10.
		int offset = 1;
		for (int i = 0; i < index; i++) {
			int sectionLength;
			// Bytes are masked with 0xFF so lengths up to 65535 read as positive.
			sectionLength = (data[offset++] & 0xFF) << 8;
			sectionLength |= data[offset++] & 0xFF;
			offset += sectionLength;
		}
		int length;
		length = (data[offset++] & 0xFF) << 8;
		length |= data[offset++] & 0xFF;

		// The section is copied out, so the caller holds only that part.
		byte[] section = new byte[length];
		System.arraycopy(data, offset, section, 0, section.length);
		return section;
	}

	// read scripts of the current area from compiled data
	private void loadEvents() {
		// Loads the area's scripts: byte 0 is the count, then each script as a 16-bit length and
		// its bytes. A one-byte resource means the area has no scripts.
		byte[] re = engine.loadResource("event", areaIndex);
		int offset = 0;
		if (re.length == 1) {
			this.scriptCount = 0;
			return;
		} else {
			offset++;
		}
		// read the number of scripts
		this.scriptCount = re[0];
		// A value of 0 or less means the area has no stored state: every script restarts at 0 and
		// the finished mask is cleared.
		if (this.flags[this.areaIndex * 2] <= 0) {
			// if map data does not exist in RMS
			this.currentMapData = new short[this.scriptCount];
			// Shares the new array with mapData so saveMap stores the positions this area reaches.
			this.mapData[this.areaIndex] = this.currentMapData;
			this.flags[this.areaIndex * 2 + 1] = 0;
		} else {
			// scripts flagged in the area's bit mask are disabled
			for (int k = 0; k < this.mapData[this.areaIndex].length; k++) {
				// The mask is a short, so bits above 15 are never set and only scripts 0 to 15 are
				// marked here.
				if ((this.flags[this.areaIndex * 2 + 1] & (1 << k)) != 0) {
					// 24224 is past the end of any shorter script, so the length check below
					// leaves it unloaded.
					this.mapData[this.areaIndex][k] = 24224;
				}

			}
			// Keeps the stored array, so changes to currentMapData are saved with mapData.
			this.currentMapData = this.mapData[this.areaIndex];
		}
		// Entries stay null for scripts whose position is at or past their length, and runScripts
		// skips them.
		eventScripts = new byte[this.scriptCount][];
		for (int i = 0; i < this.scriptCount; i++) {
			// length is 16 bit.
			short scriptLength = (short) (((re[offset++] << 8) | (re[offset++] & 0xFF)));
			// only keep scripts longer than their stored value
			if (this.currentMapData[i] < scriptLength) {
				// Copies just this script's bytes.
				eventScripts[i] = new byte[scriptLength];
				System.arraycopy(re, offset, eventScripts[i], 0, eventScripts[i].length);
			}
			// The offset moves past every script, loaded or not, so later scripts stay aligned.
			offset += scriptLength;
		}
	}

	/**
	 * Reads the area's npc resource into cellCodes, three actor groups, chests and exits, then
	 * rebuilds drawOrder and the animation cache.
	 */
	private void loadActors() {
		// Both cursors start at 0: readOffset walks the compiled data and romPos the stored state.
		engine.readOffset = 0;
		engine.romPos = 0;
		// read data for NPCs in map
		byte[] re = engine.loadResource("npc", areaIndex);
		// cellCodes is read first and always from compiled data, since stored state does not
		// include it.
		this.cellCodes = this.readByteArray(re, this.cellCodes);
		// Actor groups 0, 1 and 2, then chests and exits, all read from the same two cursors in
		// this order. Reordering any read shifts every later one.
		if (flags[2 * areaIndex] > 0 && mapRomCache[areaIndex] == null) {
			// Stored state may not be cached yet when loadGame did not preload this area.
			mapRomCache[areaIndex] = engine.recordIO(10 + areaIndex, null, 1);
		}
		actors[0] = this.readActors(re, actors[0]);
		actors[1] = this.readActors(re, actors[1]);
		actors[2] = this.readActors(re, actors[2]);
		this.chests = this.readByteTable(re, this.chests);
		this.exits = this.readByteTable(re, this.exits);

		this.drawOrder = null;
		// One extra entry for the player marker.
		this.drawOrder = new byte[actors[0].length + 1];
		// Needs actors and the new drawOrder; it fills drawOrder and loads or frees sprites.
		this.updateNpcCache();
	}

	/**
	 * Reads a count byte, then per actor a constructor byte and its attribute bytes. homeX and
	 * homeY keep the compiled position as the patrol origin. With stored state, actors whose
	 * compiled attributes[9] is 1 take all attributes from mapRomCache in order, the same actors
	 * writeLayer wrote.
	 */
	public final Actor[] readActors(byte[] data, Actor[] previous) {
		Actor[] actor = new Actor[data[engine.readOffset++]];
		for (int i = 0; i < actor.length; i++) {
			actor[i] = new Actor(data[engine.readOffset++]);
			for (int k = 0; k < actor[i].attributes.length; k++) {
				actor[i].attributes[k] = data[engine.readOffset++];
			}
			// Home is always the compiled position, even when stored attributes replace the
			// position below.
			actor[i].homeX = actor[i].attributes[0];
			actor[i].homeY = actor[i].attributes[1];
		}
		// if RMS holds updates for this area
		if (flags[2 * areaIndex] > 0) {
			for (int i = 0; i < actor.length; i++) {
				// The stored block holds only these actors, in index order and without a count, so
				// this test must match writeLayer's.
				if (actor[i].attributes[9] == 1) {
					// read actor data from RMS
					for (int k = 0; k < actor[i].attributes.length; k++)
						actor[i].attributes[k] = mapRomCache[areaIndex][engine.romPos++];
					// Patrolling actors (attributes[8] of 5 or more) go back home, so saved patrol
					// positions are not kept.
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

	/**
	 * Reads a row count, then per row a length byte and its bytes, from stored state via romPos or
	 * from compiled data via readOffset. Lengths are signed bytes, so they must stay below 128.
	 */
	public final byte[][] readByteTable(byte[] data, byte[][] previous) {
		byte[][] table;
		// Stored tables replace compiled ones completely; compiled chests and exits are then not
		// read.
		if (flags[areaIndex * 2] > 0) {
			byte[] re = mapRomCache[areaIndex];
			table = new byte[re[engine.romPos++]][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new byte[re[engine.romPos++]];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = re[engine.romPos++];
			}
		} else {
			table = new byte[data[engine.readOffset++]][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new byte[data[engine.readOffset++]];
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = data[engine.readOffset++];
			}
		}
		return table;
	}

	/**
	 * Reads a length byte and that many bytes at engine.readOffset, moving the cursor past them.
	 */
	public final byte[] readByteArray(byte[] data, byte[] previous) {
		byte[] array;
		array = new byte[data[engine.readOffset++]];
		for (int i = 0; i < array.length; i++) {
			array[i] = data[engine.readOffset++];
		}
		return array;
	}

	/**
	 * Snapshots the current area into mapRomCache and marks it stored and dirty; the record is
	 * written later by saveMap.
	 */
	private void saveMapB() {
		// The old buffer is released before the new one is built.
		this.mapRomCache[this.areaIndex] = null;
		// write area state to buffer
		this.mapRomCache[this.areaIndex] = encodeAreaState();
		{
			// mark area as stored
			this.flags[2 * this.areaIndex] = 1;
			// mark cache as dirty
			this.dirtyAreas[this.areaIndex] = 1;
		}
	}

	// compute screen offsets for the current area
	public final void layoutScreen() {
		// Map size comes from loadMap, so it loads before the camera and scroll limits are
		// computed.
		this.loadMap();
		// The screen is 20 by 15 tiles of 16 pixels; the player stays centred except within 10
		// columns or 7 rows of an edge.
		this.cameraX = this.centerOffset(this.playerX / 16, mapCols, 20, 10, 320, 16);
		this.cameraY = this.centerOffset(this.playerY / 16, this.mapRows, 15, 7, 240, 16);

		// 152 is 160 minus half a tile: the player's centre reaches the screen centre at this x.
		scrollStartX = 152;
		// Scrolling ends where the player's centre is 160 pixels from the right edge; 30 columns
		// give 312.
		scrollEndX = (short) (mapCols * 16 - 160 - 8);
		scrollStartY = 112;
		scrollEndY = (short) (mapRows * 16 - 120 - 8);
	}

	// switch area through the current exit; returns the target exit, or -1 to go back
	private byte followExit(byte[][] exitTable) {
		// With target -1 it swaps current and previous area; otherwise it moves to the area in row
		// 4. Both record the exit used as previousExit so a later -1 exit can return to it.
		byte exit;
		if (exitTable[activeUnit][3] == -1) {
			byte area = this.areaIndex;
			this.areaIndex = previousArea;
			previousArea = area;
			// activeUnit was set to this exit's row by probeCell or moveBy before mode 5.
			previousExit = activeUnit;
			exit = -1;
		} else {
			byte area = this.areaIndex;
			this.areaIndex = exitTable[activeUnit][4];
			previousArea = area;
			previousExit = activeUnit;
			exit = exitTable[activeUnit][3];
		}
		return exit;
	}

	/**
	 * Snapshots the area before it is left and writes only the dirty marks (record 1) at once.
	 */
	private void saveArea() {
		saveMapB();
		dirtyAreas[areaIndex] = 1;
		engine.recordIO(1, dirtyAreas, 2);
	}

	public final void startTransition(int area, int exit) {
		// Mode 5 with moveTick at ticksPerTile lets update enter mode 6 on the next call, and
		// changeArea runs on the call after.
		mode = 5;
		targetArea = (byte) area;
		lastExit = (byte) exit;
		// Counts the current step as done so the exit check in update passes at once.
		moveTick = ticksPerTile;
	}

	/**
	 * Switches areas while paint shows the loading bands: stores the old area, picks the target
	 * area and exit, reloads actors, events, names and the map, places the player, sets up an
	 * optional one-tile walk-in, then restarts music and returns to mode 0.
	 */
	private void changeArea() {
		// The script picture and back buffer belong to the old area; drawState 0 repaints the
		// whole map later.
		cgImage = null;
		drawState = 0;
		engine.showLoadProgress(1, 0);
		// Runs before areaIndex changes, since saveMapB stores under areaIndex.
		saveArea();
		// Kept before followExit overwrites previousExit: it is the exit used to enter the area
		// being returned to.
		byte oldExit = previousExit;
		// -2 means no transition was requested through startTransition, so the current exit in
		// exits decides the target.
		if (lastExit != -2) {
			// A requested transition records where it came from so a -1 exit there leads back.
			previousArea = areaIndex;
			areaIndex = targetArea;
			targetArea = 0;
			previousExit = lastExit;
		}
		engine.showLoadProgress(2, 0);
		if (lastExit == -2) {
			// Without a request, the exit in activeUnit decides the area and the arrival exit.
			lastExit = followExit(exits);
		}
		engine.showLoadProgress(4, 0);
		// releaseData clears images, so loadMapArea reloads the tiles on every area change.
		releaseData();
		// Reads the new area's actors, chests and exits, which placeAtExit needs.
		loadActors();
		engine.showLoadProgress(6, 0);
		// -1 from followExit means going back: arrive at the exit that was used to enter that
		// area.
		if (lastExit == -1) {
			lastExit = oldExit;
		}
		engine.showLoadProgress(8, 0);
		if (!keepPosition) {
			// Takes position and facing from the arrival exit row.
			placeAtExit(lastExit, exits);
		} else {
			keepPosition = false;
		}
		engine.showLoadProgress(10, 0);
		// Events and names are read after the new actors and flags are in place.
		loadEvents();
		loadNames();
		engine.showLoadProgress(12, 0);
		engine.showLoadProgress(16, 0);
		// This runs after placeAtExit, because the camera is derived from the new playerX and
		// playerY.
		layoutScreen();
		// walk in from the exit
		if (exits[lastExit][5] == 1) {
			// The walk-in covers one tile: with moveSpeed 4, that is 4 steps of 4 pixels.
			ticksPerTile = (byte) (16 / moveSpeed);
			// The walk-in starts from tick 0 so the player moves one tile off the exit.
			moveTick = 0;
			moveStepX = (byte) (directionOffsets[facing][0] * moveSpeed);
			moveStepY = (byte) (directionOffsets[facing][1] * moveSpeed);
			setAnim(true);
		} else {
			setAnim(false);
		}
		mode = 0;
		// Drops input state left from before the change.
		engine.inputState = 0;
		playAreaMusic(false);
		// Clears the request so the next change follows the exit table again.
		lastExit = -2;
		engine.loadMap(areaIndex, true);
		engine.refreshDelay = 25;
		// The camera follows the player in the new area.
		cameraTarget = -1;
		engine.finishLoading();
	}

	public final void playAreaMusic(boolean loop) {
		System.gc();
		// When music follows the area, the track becomes the area's entry in engine.areaMusic;
		// otherwise the current track keeps playing.
		if (GameEngine.game.music.followArea) {
			GameEngine.game.music.currentTrack = engine.areaMusic[areaIndex];
		}
		GameEngine.game.playMusic(GameEngine.game.music.currentTrack, loop);
	}

	private void placeAtExit(byte exit, byte[][] exitTable) {
		// The exit stores the direction of travel through it, and the arrival facing is the
		// opposite one: values 1 and 2 swap (1 gives 2, 2 gives 1), as do 3 and 4 (3 gives 4, 4
		// gives 3), matching the up/down and left/right pairs of directionOffsets. A stored 0 gives 1,
		// since Java integer division truncates -1/2 to 0.
		facing = (byte) ((exitTable[exit][2] - 1) / 2 * 2 + 1 + exitTable[exit][2] % 2);
		// Exit tile times 16 gives the pixel position.
		playerX = exitTable[exit][0] * 16;
		playerY = exitTable[exit][1] * 16;
	}

	// calculate screen offset for scrolling
	private int centerOffset(int current, int max, int size, int left, int sizeLimit, int space) {
		// Returns the camera offset on one axis. A map that fits is centred: 12 columns give (320
		// - 192) / 2 = 64. Otherwise the offset is 0 near the start, sizeLimit - max * space near
		// the end (30 columns give -160), and in between puts the tile's centre at the screen
		// centre: tile 12 gives 160 - 192 - 8 = -40.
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
		// Bit 0x1000 clears layerIndex and cellIndex, 0x100 resets stepPhase, 0x10 runs the next
		// instruction now, and 1 returns to mode 0. So 4112 is 0x1010, 272 is 0x110, 17 is 0x11
		// and 4369 sets all four.
		if ((mask & 0x1000) != 0) {
			this.layerIndex = 0;
			this.cellIndex = 0;
		}

		if ((mask & 0x100) != 0) {
			stepPhase = 0;
		}

		if ((mask & 0x10) != 0) {
			continueFlag = 1;
		}

		if ((mask & 1) != 0) {
			mode = 0;
		}
	}

    // 执行各事件脚本的当前指令
    private void runScripts() {
        // Runs each script from its saved position. A script keeps executing while each
        // instruction calls clearFlags with bit 0x10; an instruction that must wait leaves
        // continueFlag at 0 and is retried on the next update. Operands start two bytes after the
        // opcode, and each instruction adds its own size to the position.
        for (int i = 0; eventScripts != null && i < eventScripts.length; i++) {
            // Scripts already finished or unloaded are skipped.
            if (eventScripts[i] != null && currentMapData[i] < eventScripts[i].length) {
                do {
                    // Cleared before each instruction so only an instruction that asks to continue
                    // runs the next one.
                    continueFlag = 0;
                    if (currentMapData[i] >= eventScripts[i].length) {
                        // A script that reaches its end is dropped and its bit set in the area's
                        // mask, so loadEvents leaves it out next time.
                        eventScripts[i] = null;
                        flags[areaIndex * 2 + 1] |= 1 << i;
                        break;
                    }
                    switch (eventScripts[i][currentMapData[i]]) {
                        case 1:
                            {
                                // Waits until the player talks to the referenced actor:
                                // interactAhead sets mode 2 with activeUnit.
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                // Only the low six bits are compared with activeUnit, so the
                                // actor's group is not checked.
                                if (mode == 2 && activeUnit == cellIndex) {
                                    // Three bytes: opcode, unused byte, actor reference.
                                    currentMapData[i] += 3;
                                    clearFlags(16);
                                }
                                break;
                            }
                        case 2:
                            // Here the pair is an area and a script in it: waits until that script
                            // is marked finished and the area has script positions.
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            if ((flags[layerIndex * 2 + 1] & 1 << cellIndex) != 0 && mapData[layerIndex] != null) {
                                currentMapData[i] += 4;
                                clearFlags(4112);
                            }
                            break;
                        case 3:
                            // Needs operand times 100 gold; e.g. operand 5 requires 500.
                            if (engine.gold >= eventScripts[i][currentMapData[i] + 2] * 100) {
                                currentMapData[i] += 3;
                                clearFlags(16);
                                break;
                            }
                            // Short of gold: shows a message, opens SmsShopMenu page 0 and
                            // restarts the script from 0 in mode 0.
                            engine.showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
                            SmsShopMenu.getInstance(engine).open(0, true);
                            resetStep(i, true);
                            break;
                        case 5:
                            // Operands: category, item id, required count; a shortfall shows a
                            // message and restarts the script.
                            if (engine.getItemCount(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3]) >= eventScripts[i][currentMapData[i] + 4]) {
                                currentMapData[i] += 5;
                                clearFlags(4112);
                                break;
                            }
                            engine.showMessage("\u9053\u5177\u4e0d\u8db3", 0);
                            resetStep(i, true);
                            break;
                        case 6:
                            // 玩家进入指定矩形区域
                            layerIndex = (byte) (playerX / 16);
                            // The player's tile, from pixel position divided by 16.
                            cellIndex = (byte) (playerY / 16);
                            // Operands are left, top, right and bottom tiles, all inclusive; the
                            // pending key is cleared before the script continues.
                            if (layerIndex >= eventScripts[i][currentMapData[i] + 2] && layerIndex <= eventScripts[i][currentMapData[i] + 4] && cellIndex >= eventScripts[i][currentMapData[i] + 3]
                                    && cellIndex <= eventScripts[i][currentMapData[i] + 5]) {
                                engine.clearPendingKey();
                                currentMapData[i] += 6;
                                clearFlags(4112);
                            }
                            break;
                        case 7:
                            // -1 clears the picture; otherwise it loads data/cg/c followed by the
                            // operand.
                            if (eventScripts[i][currentMapData[i] + 2] == -1) {
                                cgImage = null;
                            } else {
                                cgImage = engine.loadImageOrNull(new StringBuffer().append("data/cg/c").append(eventScripts[i][currentMapData[i] + 2])
                                        .toString());
                            }
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 10:
                            // Continues only with the given leader; otherwise restarts from 0
                            // without touching mode, so the check repeats every update.
                            if (currentLeader == eventScripts[i][currentMapData[i] + 2]) {
                                currentMapData[i] += 3;
                                clearFlags(16);
                                break;
                            }
                            resetStep(i, false);
                            break;
                        case 11:
                            {
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                // Continues when the actor's attributes[8] equals operand 3,
                                // otherwise restarts the script.
                                if (actors[layerIndex][cellIndex].attributes[8] == eventScripts[i][currentMapData[i] + 3]) {
                                    currentMapData[i] += 4;
                                    clearFlags(16);
                                    break;
                                }
                                resetStep(i, false);
                                break;
                            }
                        case 12:
                            // 选项菜单：12 选择中，13 已确定，14 已取消
                            if (mode != 12 && mode != 13 && mode != 14) {
                                // First visit: decodes optionCount strings, each a length byte and
                                // two bytes per character, into GameEngine.stringTable and opens
                                // mode 12 with sceneId as the cursor; handleScriptChoiceKey sets
                                // mode 13 on confirm.
                                optionCount = eventScripts[i][currentMapData[i] + 1];
                                argOffset = 0;
                                GameEngine.stringTable = null;
                                GameEngine.stringTable = new String[optionCount];
                                for (int option = 0; option < optionCount; option++) {
                                    GameEngine.stringTable[option] = engine.decodeString(eventScripts[i], currentMapData[i] + 2 + argOffset + 1, eventScripts[i][currentMapData[i] + 2 + argOffset]);
                                    // A string of n characters takes 2n + 1 bytes, so options of 3
                                    // and 4 characters move argOffset to 7 and then 16.
                                    argOffset += (eventScripts[i][currentMapData[i] + 2 + argOffset] << 1) + 1;
                                }
                                // The cursor starts on the first option.
                                engine.sceneId = 0;
                                mode = 12;
                                break;
                            }
                            if (mode == 13) {
                                argOffset += 2;
                                // After confirmation argOffset first skips the two header bytes,
                                // then reads the chosen 2-byte big-endian entry from a jump table
                                // of optionCount entries. The jump is counted from the end of that
                                // table. Example: options of 3 and 4 chars give argOffset 16, then
                                // 18; choosing option 1 whose entry is 0x0010 moves the counter by
                                // 18 + 4 + 16 = 38.
                                int jump = (eventScripts[i][currentMapData[i] + argOffset + (engine.sceneId << 1)] & 0xff) << 8
                                        | eventScripts[i][currentMapData[i] + argOffset + (engine.sceneId << 1) + 1] & 0xff;
                                // The jump moves the position past this instruction to the chosen
                                // branch.
                                currentMapData[i] += argOffset + (optionCount << 1) + jump;
                                clearFlags(17);
                                break;
                            }
                            if (mode == 14) {
                                // Mode 14 restarts the script and returns to mode 0.
                                resetStep(i, true);
                            }
                            break;
                        case 13:
                            if (stepPhase == 0) {
                                stepPhase = 1;
                                // Operand 3 of 0 sets the current main mission to operand 2; any
                                // other value makes operand 2 a mission flag, set when operand 3
                                // is 2 and cleared otherwise.
                                if (eventScripts[i][currentMapData[i] + 3] == 0) {
                                    flagData[14] = eventScripts[i][currentMapData[i] + 2];
                                    // -1 as main mission shows no message.
                                    if (flagData[14] != -1) {
                                        engine.showMessage("\u4efb\u52a1\u5df2\u66f4\u65b0\uff0c\u6309#71\u952e#0\u53ef\u67e5\u770b\u4efb\u52a1\u5217\u8868\u3002",
                                                -1);
                                    }
                                    break;
                                }
                                setFlag(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3] == 2);
                                if (eventScripts[i][currentMapData[i] + 3] == 2) {
                                    engine.showMessage("\u4efb\u52a1\u5df2\u66f4\u65b0\uff0c\u6309#71\u952e#0\u53ef\u67e5\u770b\u4efb\u52a1\u5217\u8868\u3002",
                                            -1);
                                }
                                break;
                            }
                            // The step ends once the message timer has run out; with no message
                            // shown it continues as soon as the timer is 0.
                            if (engine.messageTimer == 0) {
                                currentMapData[i] += 4;
                                clearFlags(272);
                            }
                            break;
                        case 14:
                            // Starts engine effect operand 2 from tick 0.
                            engine.effectType = eventScripts[i][currentMapData[i] + 2];
                            engine.effectTick = 0;
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 15:
                            // Unconditional restart from 0; operand 0 also returns to mode 0.
                            resetStep(i, eventScripts[i][currentMapData[i] + 2] == 0);
                            break;
                        case 16:
                            // Operand value 3 refreshes the scene; other values load face operand
                            // 2 with face mode operand 3.
                            if (eventScripts[i][currentMapData[i] + 2] == 3) {
                                engine.refreshScene();
                            } else {
                                setFace(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3]);
                            }
                            currentMapData[i] += 4;
                            clearFlags(16);
                            break;
                        case 17:
                            // Operands name an area and a script in it; clearScriptDone sets its
                            // position to 0 and clears its bit.
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            currentMapData[i] += 4;
                            clearScriptDone(layerIndex, cellIndex);
                            clearFlags(4112);
                            break;
                        case 18:
                            // 获得或失去物品
                            if (stepPhase == 0) {
                                // Operands: category, item, count; a negative count removes that
                                // many. For category 2 the count picks sockets, -1 open and -2
                                // none: 0 gives none, 1 one open socket, 2 two.
                                if (eventScripts[i][currentMapData[i] + 4] >= 0) {
                                    if (eventScripts[i][currentMapData[i] + 2] == 2) {
                                        engine.addEquipment(eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4] != 0 ? -1 : -2,
                                                eventScripts[i][currentMapData[i] + 4] == 2 ? -1 : -2);
                                    } else {
                                        engine.addItem(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4]);
                                    }
                                } else {
                                    // Removal finds the bag entry of that item first and takes the
                                    // absolute count.
                                    engine.removeItem(eventScripts[i][currentMapData[i] + 2], engine.findItem(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3]), GameEngine.absValue(eventScripts[i][currentMapData[i] + 4]));
                                }
                                // The full-bag check runs after the change and compares the
                                // category's item count with bagLimits[0].
                                if (engine.countItems(eventScripts[i][currentMapData[i] + 2]) >= GameEngine.mapScreen.bagLimits[0]) {
                                    engine.showMessage("\u80cc\u5305\u5df2\u6ee1,\u6240\u5f97\u7269\u54c1\u5c06\u4f1a\u6d88\u5931\u3002",
                                            -1);
                                } else {
                                    StringBuffer buffer;
                                    (buffer = new StringBuffer())
                                            .append(eventScripts[i][currentMapData[i] + 4] >= 0 ? "\u83b7\u5f97\uff1a"
                                            : "\u5931\u53bb\uff1a");
                                    buffer.append((Object) engine.itemNames[eventScripts[i][currentMapData[i] + 2]][eventScripts[i][currentMapData[i] + 3]]);
                                    // Equipment shows no count, since it is added one piece at a
                                    // time.
                                    if (eventScripts[i][currentMapData[i] + 2] != 2) {
                                        buffer.append(new StringBuffer().append(" x").append(GameEngine.absValue(eventScripts[i][currentMapData[i] + 4]))
                                                .toString());
                                    }
                                    engine.showMessage(buffer.toString(), 0);
                                }
                                // Next updates wait in phase 1 for the message to close.
                                stepPhase = 1;
                                break;
                            }
                            if (engine.messageTimer == 0) {
                                currentMapData[i] += 5;
                                clearFlags(272);
                            }
                            break;
                        case 19:
                            // Boss battle: loads battle map operand 2 with false, frees resources,
                            // and fills enemyTypes with 0, 1, 2 up to the boss enemy count.
                            engine.loadMap(eventScripts[i][currentMapData[i] + 2], false);
                            engine.enemyCount = (byte) engine.bossEnemies.length;
                            engine.freeResources(true);
                            System.gc();
                            engine.enemyTypes = new byte[engine.enemyCount];
                            for (int slot = engine.enemyCount - 1; slot >= 0; slot--) {
                                engine.enemyTypes[slot] = (byte) slot;
                            }
                            // The battle starts with the script already pointing past this
                            // instruction, so it resumes there afterwards.
                            engine.startBattle(false);
                            // Unlike most opcodes, this one advances without calling clearFlags.
                            currentMapData[i] += 3;
                            break;
                        case 20:
                            // previousMap must be saved before areaIndex is overwritten with the
                            // battle map.
                            engine.previousMap = areaIndex;
                            // Operands: battle map, enemy type, enemy count; every slot gets the
                            // same type.
                            areaIndex = eventScripts[i][currentMapData[i] + 2];
                            engine.enemyCount = eventScripts[i][currentMapData[i] + 4];
                            engine.freeResources(true);
                            System.gc();
                            engine.enemyTypes = new byte[engine.enemyCount];
                            for (int slot = engine.enemyCount - 1; slot >= 0; slot--) {
                                engine.enemyTypes[slot] = eventScripts[i][currentMapData[i] + 3];
                            }
                            engine.loadMap(areaIndex, true);
                            engine.startBattle(false);
                            // Like opcode 19, no clearFlags call, so the next instruction waits
                            // for a later update.
                            currentMapData[i] += 5;
                            break;
                        case 21:
                            if (stepPhase == 0) {
                                // Gold change of operand times 100, negative to lose: operand -2
                                // removes 200.
                                int amount = eventScripts[i][currentMapData[i] + 2] * 100;
                                engine.gold += amount;
                                engine.showMessage(new StringBuffer().append(amount < 0 ? "\u5931\u53bb" : "\u83b7\u5f97")
                                        .append(GameEngine.absValue(amount)).append("\u91d1").toString(), 0);
                                stepPhase = 1;
                                break;
                            }
                            if (engine.messageTimer == 0) {
                                currentMapData[i] += 3;
                                clearFlags(272);
                            }
                            break;
                        case 22:
                            // Operands: area, column, row, facing; the move happens later through
                            // mode 5 and changeArea.
                            enterMap(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5]);
                            currentMapData[i] += 6;
                            clearFlags(16);
                            break;
                        case 23:
                            // Operands name an area and a script; markScriptDone sets that
                            // script's position to 24224 and its bit.
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            currentMapData[i] += 4;
                            markScriptDone(layerIndex, cellIndex);
                            clearFlags(4112);
                            break;
                        case 24:
                            // Party restore on the engine, then continues.
                            engine.restoreParty();
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 25:
                            // Sets engine.endingReached and continues.
                            engine.endingReached = true;
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 26:
                            // 队员加入或离开，加入时补齐到队长等级
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            // Operand 3 of 0 adds the member, any other value removes it; the
                            // message is built before the change.
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            engine.showMessage(new StringBuffer().append(engine.nameTable[0][layerIndex].toString())
                                    .append(cellIndex == 0 ? "\u52a0\u5165\u961f\u4f0d" : "\u79bb\u5f00\u961f\u4f0d").toString(),
                                    0);
                            engine.setPartyMember(layerIndex, cellIndex == 0);
                            if (cellIndex == 0) {
                                // -2 means nothing learned yet; learnSkill can replace it during
                                // the level loop so one notice follows.
                                engine.learnedSkills = new byte[4];
                                engine.learnedSkills[layerIndex] = -2;
                                // Raises the joining member one level at a time to party[0]'s
                                // level, setting the experience to the next level's threshold on
                                // each pass.
                                while (GameEngine.party[layerIndex].levels[0] < GameEngine.party[0].levels[0]) {
                                    GameEngine.party[layerIndex].exps[1] = engine.expForLevel(GameEngine.party[layerIndex].levels[0] + 1);
                                    engine.levelUpStats(GameEngine.party[layerIndex].stats, layerIndex, GameEngine.party[layerIndex].levels[0]++, true);
                                    engine.learnSkill(layerIndex, engine.learnedSkills[layerIndex]);
                                }
                                if (engine.learnedSkills[layerIndex] != -2) {
                                    engine.showSkillLearned(layerIndex);
                                }
                                // stats[0] and stats[1] are the current values read by targeting
                                // and skill costs; they are filled to the raised stats[2] and
                                // stats[3].
                                GameEngine.party[layerIndex].stats[0] = GameEngine.party[layerIndex].stats[2];
                                GameEngine.party[layerIndex].stats[1] = GameEngine.party[layerIndex].stats[3];
                                engine.learnedSkills = null;
                            }
                            currentMapData[i] += 4;
                            clearFlags(4112);
                            break;
                        case 27:
                            // Plays track operand 2.
                            engine.setMusic(eventScripts[i][currentMapData[i] + 2]);
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 28:
                            // 对话
                            if (scriptDialogPhase == 0) {
                                // Phase 1 holds the script here until keyPressed sets phase 2 when
                                // the dialog closes.
                                scriptDialogPhase = 1;
                                int ref;
                                // Operand 0 means the player. The leader's name is used and
                                // cellIndex becomes 0; otherwise cellIndex becomes the actor's
                                // attributes[2] + 1.
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    currentName = getCharacterName(currentLeader);
                                    cellIndex = 0;
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    currentName = charNames[cellIndex];
                                    if (currentName.equals("\u8def\u4eba")) {
                                        currentName = null;
                                    }
                                    cellIndex = (byte) (actors[layerIndex][cellIndex].attributes[2] + 1);
                                }
                                // Face id operand 3 with face mode 0: the leader's face on the
                                // left, others on the right.
                                setFace(eventScripts[i][currentMapData[i] + 3], 0);
                                // Text at operand 4: a character count followed by two bytes per
                                // character, wrapped to 300 pixels.
                                messages = engine.wrapText(engine.decodeString(eventScripts[i], currentMapData[i] + 5, eventScripts[i][currentMapData[i] + 4]), 300);
                                messageIndex = 0;
                                mode = 1;
                                // isBusy false keeps keyPressed from restoring an actor pose when
                                // this dialog closes.
                                isBusy = false;
                                engine.clearPendingKey();
                                break;
                            }
                            if (scriptDialogPhase == 2) {
                                scriptDialogPhase = 0;
                                // The dialog text is stored as a length in characters at offset 4,
                                // followed by two bytes per character. Example: length 10 moves
                                // the position by 25. scriptDialogPhase is set to 2 outside this method,
                                // once the dialog shown in phase 1 is finished.
                                currentMapData[i] += (eventScripts[i][currentMapData[i] + 4] << 1) + 5;
                                // 4369 also returns to mode 0 and resets the dialog scratch state.
                                clearFlags(4369);
                            }
                            break;
                        case 29:
                            {
                                int ref;
                                // Operand 0 does nothing for the player. For an actor it sets the
                                // current animation, queues the next one for swapPendingAction,
                                // and restarts at frame 0.
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) != -1) {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    actors[layerIndex][cellIndex].attributes[7] = eventScripts[i][currentMapData[i] + 3];
                                    actors[layerIndex][cellIndex].nextAnim = eventScripts[i][currentMapData[i] + 4];
                                    actors[layerIndex][cellIndex].frame = 0;
                                }
                                currentMapData[i] += 5;
                                // Bit 0x1000 only: the next instruction waits for a later update.
                                clearFlags(4096);
                                break;
                            }
                        case 30:
                            {
                                // Moves the player (operand 0) or an actor one tile at a time
                                // toward operands 3 and 4, with keys blocked by mode 10; the step
                                // repeats each update until arrival.
                                mode = 10;
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    if (tryChase(eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4])) {
                                        currentMapData[i] += 5;
                                        // Nothing is cleared: mode stays 10 after the player
                                        // arrives.
                                        clearFlags(0);
                                    }
                                    break;
                                }
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                if (moveTo(actors[layerIndex][cellIndex], eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], true)) {
                                    currentMapData[i] += 5;
                                    clearFlags(4096);
                                }
                                break;
                            }
                        case 31:
                            {
                                int ref;
                                // Sets the facing of the player (standing pose) or of a group 0
                                // actor; actors in other groups are left unchanged.
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    layerIndex = eventScripts[i][currentMapData[i] + 3];
                                    facing = layerIndex;
                                    setAnim(false);
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    if (layerIndex == 0) {
                                        cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                        actors[layerIndex][cellIndex].direction = eventScripts[i][currentMapData[i] + 3];
                                        setFacing(actors[layerIndex][cellIndex], false);
                                    }
                                }
                                currentMapData[i] += 4;
                                clearFlags(4112);
                                break;
                            }
                        case 33:
                            // Switches the leader and loads that member's sprite set into the
                            // player's animation slot.
                            currentLeader = eventScripts[i][currentMapData[i] + 2];
                            switchNpcSet(currentLeader);
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 34:
                            {
                                // 参数 0 时开始登记同时移动的队列，否则执行队列直到全部到达
                                if (eventScripts[i][currentMapData[i] + 2] == 0) {
                                    pathQueue = (byte[][]) null;
                                    // Operand 3 gives the number of rows that opcode 37 fills
                                    // before the queue runs.
                                    pathQueue = new byte[eventScripts[i][currentMapData[i] + 3]][6];
                                    pathCount = 0;
                                    currentMapData[i] += 4;
                                    clearFlags(16);
                                    break;
                                }
                                // Operand 3 of 0 keeps keys locked while the queue runs.
                                if (eventScripts[i][currentMapData[i] + 3] == 0) {
                                    mode = 10;
                                }
                                // Each mover still pending is advanced once per update; arrived
                                // rows become -2 and are skipped, and the step ends when every row
                                // has arrived.
                                int entry = 0;
                                int allArrived = 1;
                                continueFlag = 0;
                                for (; entry < pathQueue.length; entry++) {
                                    byte walker;
                                    if ((walker = pathQueue[entry][0]) == -1) {
                                        // -1 rows move the player through setRoute.
                                        if (setRoute(pathQueue[entry][1], pathQueue[entry][2], pathQueue[entry][3], pathQueue[entry][4], pathQueue[entry][5])) {
                                            pathQueue[entry][0] = -2;
                                        } else {
                                            allArrived = 0;
                                        }
                                    } else if (walker != -2) {
                                        // Other rows move the actor whose cellCodes index is
                                        // stored in [0].
                                        if (setCell(walker, pathQueue[entry][1], pathQueue[entry][2], pathQueue[entry][3], pathQueue[entry][4], pathQueue[entry][5])) {
                                            pathQueue[entry][0] = -2;
                                        } else {
                                            allArrived = 0;
                                        }
                                    }
                                }
                                if (allArrived != 0) {
                                    // Drops the queue so opcode 37 executes moves directly again.
                                    pathQueue = (byte[][]) null;
                                    pathCount = 0;
                                    currentMapData[i] += 4;
                                    clearFlags(16);
                                }
                                break;
                            }
                        case 35:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    // Player operand: 1 shows the player and sets mode 10, 2
                                    // shows the player and sets mode 0, 3 hides it and sets mode 10.
                                    // Any other value changes nothing but still advances.
                                    switch (eventScripts[i][currentMapData[i] + 3]) {
                                        case 1:
                                            playerVisible = true;
                                            mode = 10;
                                            break;
                                        case 2:
                                            playerVisible = true;
                                            mode = 0;
                                            break;
                                        case 3:
                                            playerVisible = false;
                                            mode = 10;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    // For an actor, attributes[4] sets its visibility and
                                    // solidity: 1 or 2 are drawn, 1 or 3 block and can be talked
                                    // to.
                                    actors[layerIndex][cellIndex].attributes[4] = eventScripts[i][currentMapData[i] + 3];
                                }
                                currentMapData[i] += 4;
                                clearFlags(4112);
                                break;
                            }
                        case 36:
                            {
                                // Sets the actor's talk line to operand 3 plus one; attributes[5]
                                // is 1-based and 0 means nothing to say.
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                actors[layerIndex][cellIndex].attributes[5] = (byte) (eventScripts[i][currentMapData[i] + 3] + 1);
                                currentMapData[i] += 4;
                                clearFlags(4112);
                                break;
                            }
                        case 37:
                            {
                                // With a queue open the move is recorded for opcode 34; otherwise
                                // it runs now, for an actor through setCell or for the player
                                // through setRoute. Operands: target x, y, pose while moving, pose
                                // on arrival, speed.
                                mode = 10;
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                if (null != pathQueue) {
                                    pathQueue[pathCount][0] = (byte) ref;
                                    pathQueue[pathCount][1] = eventScripts[i][currentMapData[i] + 3];
                                    pathQueue[pathCount][2] = eventScripts[i][currentMapData[i] + 4];
                                    pathQueue[pathCount][3] = eventScripts[i][currentMapData[i] + 5];
                                    pathQueue[pathCount][4] = eventScripts[i][currentMapData[i] + 6];
                                    pathQueue[pathCount][5] = eventScripts[i][currentMapData[i] + 7];
                                    // Rows are filled in order, up to the size opcode 34
                                    // allocated.
                                    pathCount++;
                                    currentMapData[i] += 8;
                                    clearFlags(16);
                                    break;
                                }
                                if (ref != -1) {
                                    if (setCell(ref, eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5],
                                            eventScripts[i][currentMapData[i] + 6], eventScripts[i][currentMapData[i] + 7])) {
                                        currentMapData[i] += 8;
                                        clearFlags(4096);
                                    }
                                    break;
                                }
                                if (setRoute(eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5], eventScripts[i][currentMapData[i] + 6],
                                        eventScripts[i][currentMapData[i] + 7])) {
                                    currentMapData[i] += 8;
                                    clearFlags(4096);
                                }
                                break;
                            }
                        case 38:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) != -1) {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    if (layerIndex == 0) {
                                        // Only group 0 actors are changed. Option 0 restarts
                                        // animation operand 3 from frame 0, option 1 sets
                                        // attributes[6], and option 2 clears both.
                                        if (eventScripts[i][currentMapData[i] + 4] == 0) {
                                            actors[0][cellIndex].animId = eventScripts[i][currentMapData[i] + 3];
                                            actors[0][cellIndex].animFrame = 0;
                                            actors[0][cellIndex].animTick = 0;
                                        } else if (eventScripts[i][currentMapData[i] + 4] == 1) {
                                            actors[0][cellIndex].attributes[6] = eventScripts[i][currentMapData[i] + 3];
                                        } else if (eventScripts[i][currentMapData[i] + 4] == 2) {
                                            actors[0][cellIndex].animId = -1;
                                            actors[0][cellIndex].attributes[6] = 0;
                                        }
                                    }
                                } else {
                                    // For the player, option 2 stops the effect and any other
                                    // option starts effect operand 3 from its first frame.
                                    animIndex = eventScripts[i][currentMapData[i] + 4] == 2 ? (byte) -1 : eventScripts[i][currentMapData[i] + 3];
                                    effectHoldTick = 0;
                                    animStep = 0;
                                }
                                currentMapData[i] += 5;
                                clearFlags(4112);
                                break;
                            }
                        case 40:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    // The player's pose is the absolute value; a negative operand
                                    // also faces right so the sprite is mirrored.
                                    pose = (byte) GameEngine.absValue(eventScripts[i][currentMapData[i] + 3]);
                                    if (eventScripts[i][currentMapData[i] + 3] < 0) {
                                        facing = 4;
                                    }
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    // For an actor the operand becomes its animation directly,
                                    // sign included.
                                    actors[layerIndex][cellIndex].attributes[7] = eventScripts[i][currentMapData[i] + 3];
                                }
                                currentMapData[i] += 4;
                                clearFlags(16);
                                break;
                            }
                        case 41:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    // Teleports the player by tile; moveTick 99 ends any step in
                                    // progress.
                                    playerX = eventScripts[i][currentMapData[i] + 3] * 16;
                                    playerY = eventScripts[i][currentMapData[i] + 4] * 16;
                                    moveTick = 99;
                                    // The camera snaps to the new place unless an actor is being
                                    // followed.
                                    if (cameraTarget == -1) {
                                        cameraX = centerOffset(eventScripts[i][currentMapData[i] + 3], mapCols, 20, 10, 320, 16);
                                        cameraY = centerOffset(eventScripts[i][currentMapData[i] + 4], mapRows, 15, 7, 240, 16);
                                    }
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    // Actors are moved by tile with no slide.
                                    actors[layerIndex][cellIndex].attributes[0] = eventScripts[i][currentMapData[i] + 3];
                                    actors[layerIndex][cellIndex].attributes[1] = eventScripts[i][currentMapData[i] + 4];
                                }
                                currentMapData[i] += 5;
                                clearFlags(4112);
                                break;
                            }
                        case 42:
                            // Sub-op 0 waits until the player talks to the target and opens page 3
                            // unless bagLimits[3] is 10. Sub-op 1 passes only when bagLimits[3] is
                            // 10; otherwise the step is reset.
                            if (eventScripts[i][currentMapData[i] + 3] == 0) {
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                // activeUnit is compared with the low six bits only, as in opcode
                                // 1.
                                if (mode == 2 && activeUnit == cellIndex) {
                                    if (bagLimits[3] != 10) {
                                        SmsShopMenu.getInstance(engine).open(3, true);
                                    }
                                    currentMapData[i] += 4;
                                    clearFlags(0);
                                }
                                break;
                            }
                            if (eventScripts[i][currentMapData[i] + 3] == 1) {
                                if (bagLimits[3] != 10) {
                                    resetStep(i, true);
                                    break;
                                }
                                currentMapData[i] += 4;
                                clearFlags(16);
                            }
                            break;
                        case 43:
                            {
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                // Sets attributes[8], the value interactAhead and updateBehaviour
                                // test: 1 pushable by leader 0, 4 breakable by leader 2, 5 or more
                                // patrolling.
                                actors[layerIndex][cellIndex].attributes[8] = eventScripts[i][currentMapData[i] + 3];
                                currentMapData[i] += 4;
                                clearFlags(16);
                                break;
                            }
                        case 44:
                            // Returns every equipped item of member operand 2 to the bag.
                            clearEquipSlots(eventScripts[i][currentMapData[i] + 2]);
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 45:
                            {
                                // 镜头平移到玩家或指定角色，每帧最多移动 8 像素
                                mode = 10;
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                int tileX;
                                int tileY;
                                if (ref == -1) {
                                    tileX = playerX / 16;
                                    tileY = playerY / 16;
                                    cameraTarget = -1;
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    // Only group 0 actors can be followed; for another group
                                    // cameraTarget becomes 0.
                                    cameraTarget = layerIndex == 0 ? cellIndex : (byte) 0;
                                    tileX = actors[layerIndex][cellIndex].attributes[0];
                                    tileY = actors[layerIndex][cellIndex].attributes[1];
                                }
                                // Aims at the offset centerOffset gives for that tile. A gap of
                                // -20 moves cameraX by -8 this update; the step ends once both
                                // gaps are under 8 pixels.
                                int dx = centerOffset(tileX, mapCols, 20, 10, 320, 16) - cameraX;
                                int dy;
                                if (GameEngine.absValue(dy = centerOffset(tileY, mapRows, 15, 7, 240, 16) - cameraY) < 8 && GameEngine.absValue(dx) < 8) {
                                    currentMapData[i] += 3;
                                    clearFlags(4112);
                                    break;
                                }
                                if (GameEngine.absValue(dx) >= 8) {
                                    // dx / |dx| is the sign, so each axis moves 8 pixels per
                                    // update.
                                    cameraX += dx / GameEngine.absValue(dx) * 8;
                                }
                                if (GameEngine.absValue(dy) >= 8) {
                                    cameraY += dy / GameEngine.absValue(dy) * 8;
                                }
                                break;
                            }
                        case 46:
                            // Stores and starts effect operand 2.
                            engine.effectId = eventScripts[i][currentMapData[i] + 2];
                            engine.setEffect(eventScripts[i][currentMapData[i] + 2], false);
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 47:
                            mode = 10;
                            // Waits operand 2 updates: operand 3 continues on the third call.
                            if (++waitCounter == eventScripts[i][currentMapData[i] + 2]) {
                                waitCounter = 0;
                                currentMapData[i] += 3;
                                clearFlags(17);
                            }
                            break;
                        case 48:
                            mode = 10;
                            // Twice the operand because drawTransition flashes on every other
                            // frame.
                            flashTicks = (byte) (eventScripts[i][currentMapData[i] + 2] << 1);
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 49:
                            // While battleResult is -2, loads battle/s plus operand 2 and plays it
                            // with operands 3 to 5 on each update, with keys locked.
                            if (engine.battleResult == -2) {
                                mode = 10;
                                engine.loadSprite(new StringBuffer().append("battle/s").append(eventScripts[i][currentMapData[i] + 2]).toString(), 0, 1);
                                engine.playSprite(0, eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5], true);
                                break;
                            }
                            // Once battleResult becomes -1, it is reset to -2, the sprite is freed
                            // and the script continues.
                            if (engine.battleResult == -1) {
                                engine.battleResult = -2;
                                GameEngine.spriteCache[0][1] = null;
                                currentMapData[i] += 6;
                                clearFlags(17);
                            }
                            break;
                        case 50:
                            // 存档提示：24 已保存，25 已跳过
                            if (mode != 24 && mode != 25) {
                                // The save prompt opens only after moveTick has reached
                                // ticksPerTile. Until the player saves (mode 24) or skips (mode 25),
                                // this instruction is re-run every call.
                                if (moveTick >= ticksPerTile && mode != 23) {
                                    mode = 23;
                                    engine.menuIndex = 0;
                                }
                                break;
                            }
                            // The prompt was answered: 24 saves, 25 skips, and both continue the
                            // script and return to mode 0.
                            currentMapData[i] += 3;
                            clearFlags(16);
                            if (mode == 24) {
                                engine.saveGame();
                                engine.showMessage("\u4fdd\u5b58\u8fdb\u5ea6\u5b8c\u6210", 1);
                            }
                            mode = 0;
                            break;
                        case 51:
                            // Sub-op 0 shows the text as a message; 1 and 2 open a text page in
                            // mode 22, 2 showing all rows at once. Text is a character count at
                            // operand 3 then two bytes per character.
                            switch (eventScripts[i][currentMapData[i] + 2]) {
                                case 0:
                                    if (stepPhase == 0) {
                                        engine.showMessage(engine.decodeString(eventScripts[i], currentMapData[i] + 4, eventScripts[i][currentMapData[i] + 3]), -1);
                                        stepPhase = 1;
                                        // continue inside this do-while jumps to the loop test, so
                                        // it acts like break here.
                                        continue;
                                    }
                                    if (engine.messageTimer == 0) {
                                        currentMapData[i] += (eventScripts[i][currentMapData[i] + 3] << 1) + 4;
                                        clearFlags(272);
                                    }
                                    continue;
                                case 1:
                                case 2:
                                    if (stepPhase == 0) {
                                        // Mode 22 makes paint draw the page through
                                        // drawTransition.
                                        mode = 22;
                                        revealHalfWidth = 0;
                                        revealRow = 0;
                                        engine.setPageText(engine.decodeString(eventScripts[i], currentMapData[i] + 4, eventScripts[i][currentMapData[i] + 3]), 284, 3);
                                        // stepPhase takes the sub-op, so drawTransition can tell
                                        // page style 1 from 2.
                                        stepPhase = eventScripts[i][currentMapData[i] + 2];
                                        continue;
                                    }
                                    // keyPressed sets stepPhase 3 to close the page.
                                    if (stepPhase == 3) {
                                        currentMapData[i] += (eventScripts[i][currentMapData[i] + 3] << 1) + 4;
                                        clearFlags(272);
                                        GameEngine.pageText3 = null;
                                        revealRow = -1;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 52:
                            // Shakes the screen for operand 2 frames.
                            quakeTicks = eventScripts[i][currentMapData[i] + 2];
                            currentMapData[i] += 3;
                            clearFlags(16);
                            break;
                        case 53:
                            // Waits until mission flag operand 2 is set.
                            if (isFlagSet(eventScripts[i][currentMapData[i] + 2])) {
                                currentMapData[i] += 3;
                                clearFlags(16);
                            }
                            break;
                        // Unknown opcodes leave the position unchanged, so the script stays on
                        // them.
                        default:
                            break;
                    }
                } while (continueFlag == 1);
            }
        }
    }

  /**
   * Re-enables script tile of area layer: clears its finished bit and sets its position to 0, also
   * in currentMapData when layer is the current area.
   */
  public final void clearScriptDone(int layer, int tile)
  {
    if ((this.flags[layer * 2 + 1] & 1 << tile) != 0)
    {
      // XOR is applied only after checking the bit is set, so it always clears.
      this.flags[layer * 2 + 1] ^= 1 << tile;
    }
    if (this.mapData[layer] != null)
    {
      this.mapData[layer][tile] = 0;
      if (layer == this.areaIndex)
      {
        this.currentMapData[tile] = this.mapData[layer][tile];
      }
    }
  }

  /**
   * Marks script tile of area layer finished: sets its bit and moves its position to 24224 so
   * loadEvents and runScripts skip it.
   */
  public final void markScriptDone(int layer, int tile)
  {
    if ((this.flags[layer * 2 + 1] & 1 << tile) == 0)
    {
      this.flags[layer * 2 + 1] |= 1 << tile;
    }
    if (this.mapData[layer] != null)
    {
      this.mapData[layer][tile] = 24224;
      if (layer == this.areaIndex)
      {
        this.currentMapData[tile] = this.mapData[layer][tile];
      }
    }
  }

  /**
   * Walks the player to (tx, ty) at |length| pixels per tick. For length > 0, dirAway is the
   * walking pose and dirBack the arrival pose, a negative pose facing right; autoRedraw is off
   * meanwhile so setAnim keeps the pose. Returns true once arrived, after restoring speed 4.
   */
  private boolean setRoute(int tx, int ty, int dirAway, int dirBack, int length)
  {
    if (length > 0)
    {
      autoRedraw = false;
      pose = (byte)GameEngine.absValue(dirAway);
      if (dirAway < 0)
        facing = 4;
    }
    moveSpeed = (byte)GameEngine.absValue(length);
    // tryChase starts at most one step per call, so setRoute repeats until it returns true.
    if (tryChase(tx, ty))
    {
      moveSpeed = 4;
      autoRedraw = true;
      if (length > 0)
      {
        pose = (byte)GameEngine.absValue(dirBack);
        if (dirBack < 0)
          facing = 4;
        // 100 marks the walk idle without letting updateMove reset the arrival pose.
        moveTick = 100;
      }
      return true;
    }
    return false;
  }

  /**
   * Moves an actor one tile at a time toward (targetX, targetY) at |delay| pixels per tick. delay
   * < 0 lets moveTo set walking and standing poses; delay > 0 keeps valueA while moving and sets
   * valueB on arrival, a negative valueB mirroring. Speed returns to 4 on arrival.
   */
  private boolean setCell(int code, int targetX, int targetY, int valueA, int valueB, int delay)
  {
    // high two bits select the layer, low six bits the actor in it
    layerIndex = (byte)((this.cellCodes[code] & 0xFF) >> 6);
    cellIndex = (byte)(this.cellCodes[code] & 0x3F);
    this.actors[layerIndex][cellIndex].attributes[7] = (byte)valueA;
    this.actors[layerIndex][cellIndex].speed = (byte)GameEngine.absValue(delay);
    // The actor's speed is used by updateSprites to ease its offset back to 0.
    if (moveTo(this.actors[layerIndex][cellIndex], targetX, targetY, delay < 0))
    {
      if (delay > 0)
      {
        this.actors[layerIndex][cellIndex].attributes[7] = (byte)valueB;
        if (valueB < 0)
          this.actors[layerIndex][cellIndex].direction = 4;
      }
      this.actors[layerIndex][cellIndex].speed = 4;
      return true;
    }
    return false;
  }

  /**
   * Restarts script index from position 0; reset also returns the field to mode 0.
   */
  public final void resetStep(int index, boolean reset)
  {
    if (reset)
    {
      this.mode = 0;
    }
    this.currentMapData[index] = 0;
  }

  /**
   * One field tick: a pending area change runs alone; otherwise scripts run, then the talk,
   * encounter and exit modes are handled, and finally player movement and actor patrols advance.
   */
  public final void update()
  {
    if (this.mode == 6)
    {
      changeArea();
      return;
    }
    if (this.hasPending)
    {
      this.hasPending = false;
      // The shop opens instead of a normal tick, so scripts wait one update.
      SmsShopMenu.getInstance(this.engine).open(1, true);
      return;
    }
    // Scripts run first, so an instruction waiting on mode 2 sees the talk before it is handled
    // below.
    this.runScripts();
    // Plain talk when no script dialog is running: an actor with attributes[4] 1 or 3 and a talk
    // line opens a dialog; otherwise mode returns to 0.
    if ((this.mode == 2) && (this.scriptDialogPhase == 0))
    {
      if (((this.actors[0][this.activeUnit].attributes[4] == 1) || (this.actors[0][this.activeUnit].attributes[4] == 3)) && (this.actors[0][this.activeUnit].attributes[5] > 0))
      {
        this.currentName = this.charNames[this.activeUnit];
        // Actors named "路人" get no name tab or face.
        if (this.currentName.equals("路人"))
        {
          this.currentName = null;
        }
        this.setFace(-1, 0);
        // attributes[5] is a 1-based index into talkLines, and 0 means nothing to say.
        this.messages = this.engine.wrapText(this.talkLines[(this.actors[0][this.activeUnit].attributes[5] - 1)], 300);
        this.messageIndex = 0;
        this.mode = 1;
      }
      else
      {
        this.mode = 0;
      }
    }
    else
    {
      // Encounters wait until the current step ends.
      if ((this.mode == 8) && (this.moveTick >= this.ticksPerTile))
      {
        // encounterLock or an active effect 1 cancels the battle; the step count restarts either
        // way.
        if ((this.engine.encounterLock == 0) && (!this.engine.isEffectActive(1)))
        {
          this.engine.prepareBattle(false);
          this.engine.enterBattle(true);
          this.engine.clearPendingKey();
        }
        else
        {
          this.mode = 0;
        }
        this.resetWait();
      }
      else if ((this.mode == 5) && (this.moveTick >= this.ticksPerTile))
      {
        // moveTick 99 makes updateMove restore the standing pose; mode 6 makes the next update and
        // paint run the area change.
        this.moveTick = 99;
        this.mode = 6;
        this.engine.loadProgress = 0;
      }
    }
    // Movement runs after scripts and modes, so a step started this tick moves in the same update.
    this.updateMove();
    this.updateSprites();
  }

  /**
   * Sets the next encounter distance: 16 plus randomInt(3) plus twice the gap between the party's
   * average level and areaParams[0], at least 8, halved under effect 0. Average 10, area level 14
   * and a random 0 give 16 - 8 = 8.
   */
  private void resetWait()
  {
    this.encounterTick = 0;
    this.encounterDelay = ((short)(16 + GameEngine.randomInt(3) + 2 * (this.engine.averageLevel() - this.engine.areaParams[0])));
    if (this.encounterDelay < 8)
    {
      this.encounterDelay = 8;
    }
    if (this.engine.isEffectActive(0))
    {
      this.encounterDelay = ((short)(this.encounterDelay >> 1));
    }
  }

  /**
   * Chest items are stored plus one, so the category 0 item is chests[3] - 1, while showItemGain
   * receives the stored value. [2] set to -1 keeps the chest empty, and it is saved with the area.
   */
  private void openChest()
  {
    this.engine.addItem(0, this.chests[this.activeUnit][3] - 1, this.chests[this.activeUnit][4]);
    this.engine.showItemGain(this.chests[this.activeUnit][3], this.chests[this.activeUnit][4]);
    this.chests[this.activeUnit][2] = -1;
  }

  /**
   * Draws by mode: loading bands during an area change, the mission list or area map full screen,
   * otherwise the map, actors in layers, effects, HUD, transitions, prompts, dialog and soft key
   * labels.
   */
  public final void paint(Graphics g)
  {
    this.graphics = g;
    this.engine.setGraphics(g);
    if (this.mode == 6)
    {
      // 15 bands widen with loadProgress, so the screen fills with black as loading goes on.
      drawScreenBands(g, 15, this.engine.loadProgress);
      if (this.engine.loadProgress > 13)
      {
        g.setColor(16777215);
        // The loading text appears once progress passes 13.
        g.drawString("载入中....", 318, 238, 40);
      }
      return;
    }
    if (this.mode == 25)
    {
      drawMissionMenu();
      return;
    }
    if (this.mode == 26)
    {
      drawAreaMap();
      return;
    }
    this.engine.fillRectColor(0, 0, 0, 320, 240);
    // The camera is corrected before drawing, so every layer uses the same offsets.
    clampCamera();
    if (this.quakeTicks > 0)
    {
      this.quakeTicks--;
      // Shakes by one pixel on odd counts; the translation is undone before the HUD.
      g.translate(this.quakeTicks % 2, this.quakeTicks % 2);
    }
    if (this.engine.hasBackdrop())
    {
      this.engine.backdrop.drawFlakes(g, 0, 200, 16);
    }
    else
    {
      // drawMap updates the back buffer and copies it to the screen.
      drawMap(GameScreen.backGraphics);
    }
    // Layers: group 2, then group 0 sorted with the player, then overlay tiles, then group 1, then
    // effects.
    updateNpcs(this.actors[2]);
    drawNpcs(this.actors[0]);
    // The origin is minus the camera, so tiles scroll with the world.
    drawTiles(this.overlayTiles, this.images, -this.cameraX, -this.cameraY, this.tileMap, g, 0, 0, 320, 240, false);
    updateNpcs(this.actors[1]);
    updateAnimations();
    if ((this.engine.effectSequence > -1) && this.engine.drawAnimation(GameEngine.effectAnims[0][this.engine.effectFlag ? 1 : 0], null, 0, this.engine.effectSequence, this.cameraX + this.engine.effectX * 16 + 8, this.cameraY + this.engine.effectY * 16 + 16, 0, false))
    {
      // A finished effect sequence becomes -1 or -2 by effectFlag and returns the field to mode 0.
      this.engine.effectSequence = (byte)(this.engine.effectFlag ? -1 : -2);
      this.mode = 0;
    }
    // Removes any shake offset so the HUD is drawn steady.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    this.engine.drawHud(this.engine.hudImage, 5, 9, 0, 0, 60);
    this.engine.drawScriptSprite();
    drawTransition();
    if (this.mode == 23)
    {
      this.engine.drawTab(0, 204, 320, 36, 2);
      this.engine.drawShadowText("是否保存进度？", 160, 208, 17, 0, 0);
      this.engine.drawSoftKeys(true, true);
    }
    else if (this.mode == 24)
    {
      GameEngine.game.drawProgressBar(80, 186, 160, 10, this.engine.loadProgress, false);
    }
    else if (this.mode == 12)
    {
      // The choice menu is centred on y 120 with 18 pixels per half row.
      this.engine.drawMenu(GameEngine.stringTable, 106, 120 - 18 * (GameEngine.stringTable.length >> 1), 108, 20, -1, 8, this.engine.sceneId, true);
    }
    if (this.messageIndex > -1)
    {
      drawDialog(this.currentName);
    }
    this.engine.drawPopup();
    // Soft key labels appear only with no dialog, no text page and no save prompt.
    if ((this.messageIndex <= -1) && (this.mode != 22))
    {
      if (this.mode == 23)
      {
        return;
      }
      g.setColor(-1);
      g.drawString("游戏", 316, 237, 40);
      g.drawString("系统", 4, 237, 36);
    }
  }

  /**
   * Routes a key by mode. Keys are ignored in mode 10 and while a script runs instructions back to
   * back; dialogs advance two lines per confirm; walking keys are accepted only between steps.
   */
  public final void keyPressed(int key)
  {
    // key '0' once the full code has been typed
    if ((this.mode == 22) && (this.cheatProgress > -1) && (this.cheatProgress == GameEngine.cheatCode.length) && (key == 48))
    {
      // stepPhase 3 ends opcode 51's text page on the next update.
      this.stepPhase = 3;
      this.cheatProgress = -1;
      this.engine.clearPendingKey();
      return;
    }
    if ((this.mode != 10) && (this.continueFlag != 1))
    {
      if (this.mode == 23)
      {
        // Right soft key skips saving (mode 25), confirm saves (mode 24); opcode 50 picks up
        // either.
        if (this.engine.isRightSoftKey(key))
        {
          this.mode = 25;
        }
        else if (this.engine.isConfirmKey(key))
        {
          this.mode = 24;
        }
        this.engine.clearPendingKey();
        return;
      }
      if (this.mode == 25)
      {
        handleMissionKey(key);
        return;
      }
      if (this.mode == 26)
      {
        handleAreaMapKey(key, 20);
        return;
      }
      if (this.mode == 12)
      {
        handleScriptChoiceKey(key);
        return;
      }
      // moveTick above ticksPerTile means standing still.
      if ((this.mode == 0) && (this.moveTick > this.ticksPerTile))
      {
        if (this.engine.isRightSoftKey(key))
        {
          openGameMenu(1);
        }
        else if (key == -6)
        {
          // -6 opens the system menu on row 1.
          openSystemMenu(1);
        }
      }
      else if ((this.mode == 1) && this.engine.isConfirmKey(key))
      {
        this.engine.clearPendingKey();
        // The dialog closes once the two lines shown are the last ones: with 5 lines, indexes 0, 2
        // and 4 are shown before closing.
        if (this.messageIndex + 2 >= this.messages.length)
        {
          this.messageIndex = -1;
          this.messages = null;
          // Script dialogs hand back to opcode 28 through phase 2 instead of ending the mode.
          if (this.scriptDialogPhase == 0)
          {
            this.mode = 0;
          }
          else
          {
            this.scriptDialogPhase = 2;
          }
          clearFace();
          if (this.isBusy)
          {
            // Restores the actor's pose from before the talk; a non-negative pose is drawn
            // unmirrored.
            this.actors[0][this.activeUnit].attributes[7] = this.savedNpcPose;
            if (this.actors[0][this.activeUnit].attributes[7] > -1)
            {
              this.actors[0][this.activeUnit].direction = 3;
            }
            this.isBusy = false;
          }
          return;
        }
        this.messageIndex += 2;
        return;
      }
      if ((this.moveTick >= this.ticksPerTile) && (this.mode == 0))
      {
        // Key codes are negated so the game directions become 1..4, which index directionOffsets. The
        // digit keys '0' to '9' (48..57) become -48..-57.
        this.mapKey = (byte)-key;
        handleMapKey();
        return;
      }
      return;
    }
  }

  /**
   * Acts on mapKey: '9' switches to the next present member as leader, '7' opens equipment, '5'
   * acts on the tile ahead, '3' opens the bag, '1' the mission list, '0' the area map, and arrows
   * turn and step.
   */
  private void handleMapKey()
  {
    switch (this.mapKey)
    {
    case -57:
      // Skips members whose bit in saveData[8] is clear, so at least one bit 0 to 3 must be set.
      do
      {
        this.currentLeader = this.engine.cycleValue(this.currentLeader, 0, 3, -4);
      }
      while ((this.engine.saveData[8] & 1 << this.currentLeader) == 0);
      switchNpcSet(this.currentLeader);
      this.engine.clearPendingKey();
      break;
    case -55:
      openGameMenu(3);
      this.menuScreen = 3;
      openEquipScreen();
      return;
    case -53:
      // The tile ahead is one tile, 16 pixels, in the facing direction.
      interactAhead(this.directionOffsets[this.facing][0] * 16, this.directionOffsets[this.facing][1] * 16);
      return;
    case -51:
      openGameMenu(2);
      this.menuScreen = 2;
      openItemList(1);
      // The bag opens on tab 1, sorted by item id.
      sortSlots(this.engine.sceneId);
      return;
    case -49:
      openMissionList(0);
      return;
    case -48:
      openAreaMap();
      return;
    case 1:
    case 2:
    case 3:
    case 4:
      // Turning changes the pose only when the direction differs; the step is tried either way.
      if (this.facing != this.mapKey)
      {
        setFacing(this.mapKey);
      }
      moveBy(this.directionOffsets[this.mapKey][0] * this.moveSpeed, this.directionOffsets[this.mapKey][1] * this.moveSpeed);
      return;
    default:
      break;
    }
  }

  /**
   * Sets the player pose from facing: down 0, up 1, sideways 2 when standing, each plus 3 when
   * walking; facing right reuses the side pose mirrored.
   */
  private void setAnim(boolean forward)
  {
    if (!autoRedraw)
      return;
    if (facing == 2)
    {
      pose = (byte)(forward ? 3 : 0);
    }
    else if (facing == 1)
    {
      pose = (byte)(forward ? 4 : 1);
    }
    else
    {
      pose = (byte)(forward ? 5 : 2);
    }
  }

  /**
   * Turns the player and shows the walking pose.
   */
  private void setFacing(int dir)
  {
    facing = (byte)dir;
    setAnim(true);
  }

  /**
   * Moves the camera against the step while the mover is inside the scroll window; at an edge the
   * mover walks on and the camera stays, for example below scrollStartX.
   */
  public final void scroll(int x, int y, int dx, int dy)
  {
    if (((dx > 0) && (x >= scrollStartX) && (x < scrollEndX)) || ((dx < 0) && (x > scrollStartX) && (x <= scrollEndX)))
    {
      cameraX -= dx;
    }
    if (((dy > 0) && (y >= scrollStartY) && (y < scrollEndY)) || ((dy < 0) && (y > scrollStartY) && (y <= scrollEndY)))
    {
      cameraY -= dy;
    }
  }

  private void updateMove()
  {
    // moveTick counts movement ticks up to ticksPerTile. stopMove sets it to 99, so the next tick
    // restores 100 and the standing pose.
    if (moveTick < ticksPerTile)
    {
      // The camera follows only while cameraTarget is -1.
      if (cameraTarget == -1)
      {
        scroll(playerX, playerY, moveStepX, moveStepY);
      }
      playerX += moveStepX;
      playerY += moveStepY;
      ++moveTick;
    }
    else if (moveTick != 100)
    {
      moveTick = 100;
      setAnim(false);
    }
    // Draw order is refreshed every tick because the player's row can change during a step.
    sortDrawOrder();
  }

  /**
   * Searches from the highest index down, so the last actor on a shared tile is found; -1 when
   * none.
   */
  private byte findActorAt(Actor[] layer, int x, int y)
  {
    for (byte i = (byte)(layer.length - 1); i > -1; --i)
    {
      if ((layer[i].attributes[0] == x) && (layer[i].attributes[1] == y))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Same search for rows of a byte table whose [0] and [1] are a tile position.
   */
  private byte findRow(byte[][] rows, int x, int y)
  {
    for (byte i = (byte)(rows.length - 1); i > -1; --i)
    {
      if ((rows[i][0] == x) && (rows[i][1] == y))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the collision value at the tile as a byte; interactAhead returns it when nothing else
   * is there.
   */
  private byte tileAt(int x, int y)
  {
    short value;
    switch (value = collisionMap[x][y])
    {
      case 0:
        return 0;
      default:
        return (byte)value;
    }
  }

  /**
   * Handles the action key on the tile ahead, with dx and dy in pixels. It acts only when the
   * player stands exactly on a tile. A solid group 0 actor is pushed, broken or talked to;
   * otherwise an unopened chest is opened. Returns 99 after an actor, 0 for a chest or an invalid
   * tile, else the collision value.
   */
  private byte interactAhead(int dx, int dy)
  {
    engine.clearPendingKey();
    tileX = (byte)((playerX + dx) / 16);
    tileY = (byte)((playerY + dy) / 16);
    if ((tileX < 0) || (tileX >= mapCols) || (tileY < 0) || (tileY >= mapRows) || (playerX % 16 != 0) || (playerY % 16 != 0))
    {
      return 0;
    }
    int j = 0;
    byte npcIdx = findActorAt(actors[0], tileX, tileY);
    // Only actors with attributes[4] 1 or 3 react, and only in mode 0.
    if ((mode == 0) && (npcIdx != -1) && ((actors[0][npcIdx].attributes[4] == 1) || (actors[0][npcIdx].attributes[4] == 3)))
    {
      if ((currentLeader == 0) && (actors[0][npcIdx].attributes[8] == 1))
      {
        if (!isBlocked((playerX + 2 * dx) / 16, (playerY + 2 * dy) / 16))
        {
          actors[0][npcIdx].attributes[0] = ((byte)((playerX + 2 * dx) / 16));
          actors[0][npcIdx].attributes[1] = ((byte)((playerY + 2 * dy) / 16));
          actors[0][npcIdx].offsetX = ((byte)(-dx));
          actors[0][npcIdx].offsetY = ((byte)(-dy));
          this.engine.playEffect(0, 7, actors[0][npcIdx].attributes[0], actors[0][npcIdx].attributes[1], false);
        }
      }
      else if ((currentLeader == 2) && (actors[0][npcIdx].attributes[8] == 4))
      {
        actors[0][npcIdx].attributes[8] = -4;
        actors[0][npcIdx].attributes[7]++;
        this.engine.playEffect(0, 6, actors[0][npcIdx].attributes[0], actors[0][npcIdx].attributes[1], false);
      }
      else if (actors[0][npcIdx].attributes[8] != -4)
      {
        mode = 2;
        activeUnit = npcIdx;
        if ((actors[0][npcIdx].attributes[8] != 2) && (!charNames[npcIdx].equals("路人")))
        {
          isBusy = true;
          savedNpcPose = actors[0][npcIdx].attributes[7];
          actors[0][npcIdx].attributes[7] = ((byte)(GameEngine.absValue(savedNpcPose) / 3 * 3 + (facing < 4 ? facing - 1 : facing - 2)));
          if (facing == 3)
            actors[0][npcIdx].attributes[7] = ((byte)(-actors[0][npcIdx].attributes[7]));
          else
            actors[0][npcIdx].direction = 3;
        }
        else
        {
          isBusy = false;
        }
      }
      return 99;
    }
    byte chestRow = findRow(this.chests, tileX, tileY);
    if ((chestRow != -1) && (this.chests[chestRow][2] != -1))
    {
      this.activeUnit = chestRow;
      openChest();
      return 0;
    }
    return tileAt(tileX, tileY);
  }

  private boolean isBlocked(int x, int y)
  {
    byte npc = findActorAt(actors[0], x, y);
    if (npc != -1)
    {
      if ((actors[0][npc].attributes[4] == 1) || (actors[0][npc].attributes[4] == 3))
        return true;
      return false;
    }
    if ((x >= 0) && (x < mapCols) && (y >= 0) && (y < mapRows))
    {
      if (collisionMap[x][y] != 1)
        return false;
      else
        return true;
    }
    else
    {
      return true;
    }
  }

  private byte probeCell(int x, int y)
  {
    talkTarget = -1;
    hitIndex = findRow(exits, tileX, tileY);
    if ((hitIndex != -1) && ((exits[hitIndex][5] == 2) || (mapKey == exits[hitIndex][2])))
    {
      mode = 5;
      activeUnit = hitIndex;
      return 0;
    }
    if ((x >= 0) && (x < mapCols) && (y >= 0) && (y < mapRows))
    {
      hitIndex = findActorAt(actors[0], x, y);
      if (hitIndex != -1)
      {
        // talkTarget marks an NPC worth talking to, and moveBy stops at it.
        if ((!charNames[hitIndex].equals("路人")) || (actors[0][hitIndex].attributes[5] > 0))
          talkTarget = hitIndex;
        if ((actors[0][hitIndex].attributes[4] == 1) || (actors[0][hitIndex].attributes[4] == 3))
          return 1;
        return 0;
      }
      if (collisionMap[x][y] != 1)
        return 0;
      else
        return 1;
    }
    return 1;
  }

  private byte checkPath(byte limit, int dx, int dy)
  {
    if (limit == 0)
    {
      return 0;
    }
    byte sideA = 0;
    byte sideB = 0;
    if (dx == 0)
    {
      sideA = probeCell(tileX - 1, tileY);
      sideB = probeCell(tileX + 1, tileY);
    }
    else if (dy == 0)
    {
      sideA = probeCell(tileX, tileY - 1);
      sideB = probeCell(tileX, tileY + 1);
    }
    if ((sideA == 1) && (sideB == 1))
    {
      return limit;
    }
    tileX = (byte)(playerX / 16);
    tileY = (byte)(playerY / 16);
    if (sideA == 0)
    {
      int x = dx == 0 ? tileX - 1 : tileX;
      int y = dy == 0 ? tileY - 1 : tileY;
      if (probeCell(x, y) == 0)
      {
        return -1;
      }
    }
    if (sideB == 0)
    {
      int x = dx == 0 ? tileX + 1 : tileX;
      int y = dy == 0 ? tileY + 1 : tileY;
      if (probeCell(x, y) == 0)
      {
        return -2;
      }
    }
    return limit;
  }

  private void countEncounterStep()
  {
    if (encounterTick < encounterDelay)
    {
      ++encounterTick;
    }
    else
    {
      // Setting moveTick to ticksPerTile makes the mode 8 check in update pass on the next tick.
      moveTick = ticksPerTile;
      mode = 8;
      if (this.engine.lastPartySize == 1)
      {
        this.engine.enemyCount = ((byte)(GameEngine.randomInt(2) + 1));
      }
      else
      {
        this.engine.enemyCount = ((byte)(GameEngine.randomInt(3) + (this.engine.lastPartySize == 2 ? 1 : 2)));
      }
      if (GameEngine.party[1].attributes[0] < 6)
      {
        this.engine.enemyCount = 1;
      }
    }
  }

  private void moveBy(int dx, int dy)
  {
    moveStepX = ((byte)dx);
    moveStepY = ((byte)dy);
    if ((playerX + moveStepX < 0) || (playerX + moveStepX + 15 >= mapCols * 16) || (playerY + moveStepY < 0) || (playerY + moveStepY + 15 >= mapRows * 16))
    {
      stopMove();
      tileX = ((byte)(playerX / 16));
      tileY = ((byte)(playerY / 16));
      byte i;
      if ((i = findRow(exits, tileX, tileY)) != -1)
      {
        if ((exits[i][5] == 0) && (mapKey == exits[i][2]))
        {
          mode = 5;
          activeUnit = i;
        }
      }
      return;
    }
    computeTile();
    probeResult = probeCell(tileX, tileY);
    if (0 == probeResult)
    {
      beginStep();
      return;
    }
    if (talkTarget != -1)
    {
      this.engine.clearPendingKey();
      stopMove();
      return;
    }
    probeResult = checkPath(probeResult, moveStepX, moveStepY);
    if (probeResult == -1)
    {
      if (moveStepX == 0)
      {
        facing = 3;
      }
      else if (moveStepY == 0)
      {
        facing = 1;
      }
      beginStep();
      moveStepX = ((byte)(moveStepX != 0 ? 0 : -moveSpeed));
      moveStepY = ((byte)(moveStepY != 0 ? 0 : -moveSpeed));
      return;
    }
    if (probeResult == -2)
    {
      if (moveStepX == 0)
      {
        facing = 4;
      }
      else if (moveStepY == 0)
      {
        facing = 2;
      }
      beginStep();
      moveStepX = ((byte)(moveStepX != 0 ? 0 : moveSpeed));
      moveStepY = ((byte)(moveStepY != 0 ? 0 : moveSpeed));
      return;
    }
    this.engine.clearPendingKey();
    stopMove();
  }

  private void stopMove()
  {
    moveStepX = 0;
    moveStepY = 0;
    moveTick = 99;
  }

  private void computeTile()
  {
    // The test uses the tile under the leading edge of the 16-pixel body. Moving right adds 15, so
    // playerX 32 with step 4 gives (32+15+4)/16 = 3. Moving left gives (32-4)/16 = 1.
    tileX = (byte)(moveStepX >= 0 ? (playerX + 15 + moveStepX) / 16 : (playerX + moveStepX) / 16);
    tileY = (byte)(moveStepY >= 0 ? (playerY + 15 + moveStepY) / 16 : (playerY + moveStepY) / 16);
  }

  public final void drawDialog(String name)
  {
    int faceX = 0;
    int nameW = 0;
    int nameX = 0;
    byte line = 0;
    this.engine.drawRoundPanel(4, 190, 328, 46, 20, 20);
    if (null != name)
    {
      drawFace(faceFlipped ? 280 : 40, 190, 33, faceFlipped ? 4 : 0);
      this.engine.drawRoundPanel(0, 167, this.engine.stringWidth(name) + 16, 26, 16, 16);
      this.engine.drawShadowText(name, 8, 170, 0, -1, 1);
    }
    for (line = 0; line < 2; ++line)
    {
      if (messageIndex + line >= messages.length)
        break;
      this.engine.drawTextWithMarkers(messages[(messageIndex + line)].toString(), 15, 195 + line * 18, -1, 1);
    }
  }

  public final void releaseData()
  {
    this.chests = (byte[][])null;
    this.exits = (byte[][])null;
    this.eventScripts = (byte[][])null;
    this.images = null;
    this.tileMap = (short[][])null;
    System.gc();
  }

  public final void clearLayer(int layer)
  {
    this.actors[layer] = null;
    for (byte i = 0; i < animations[layer].length; ++i)
    {
      animations[layer][i] = null;
    }
  }

  private byte[] encodeAreaState()
  {
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    writeLayer(bao, this.actors[0]);
    writeLayer(bao, this.actors[1]);
    writeLayer(bao, this.actors[2]);
    writeTable(bao, this.chests);
    writeTable(bao, this.exits);
    byte[] aByte = bao.toByteArray();
    return aByte;
  }

  private void writeLayer(ByteArrayOutputStream bao, Actor[] layer)
  {
    try
    {
      for (int i = 0; i < layer.length; ++i)
      {
        // Only actors with attributes[9] == 1 are written, and no count precedes them. A reader has to
        // know which actors to expect.
        if (layer[i].attributes[9] != 1)
          continue;
        bao.write(layer[i].attributes);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void writeTable(ByteArrayOutputStream bao, byte[][] table)
  {
    try
    {
      bao.write(table.length);
      for (int i = 0; i < table.length; ++i)
      {
        bao.write(table[i].length);
        bao.write(table[i]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private short[][] readMapIndex()
  {
    short[][] m = null;
    ByteArrayInputStream bi;
    m = (short[][])new short[(bi = new ByteArrayInputStream(this.engine.recordIO(3, null, 1))).read()][];
    for (int i = 0; i < m.length; ++i)
    {
      int len;
      if ((len = bi.read()) == 0)
        continue;
      m[i] = new short[len];
      for (int j = 0; j < m[i].length; ++j)
      {
        m[i][j] = (short)(bi.read() | bi.read() << 8);
      }
    }
    return m;
  }

  private byte[] encodeShorts(short[][] array)
  {
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    bao.write(array.length);
    for (int i = 0; i < array.length; ++i)
    {
      if (array[i] == null)
      {
        bao.write(0);
        continue;
      }
      bao.write(array[i].length);
      for (int j = 0; j < array[i].length; ++j)
      {
        bao.write(array[i][j] & 0xFF);
        bao.write(array[i][j] >> 8 & 0xFF);
      }
    }
    return bao.toByteArray();
  }

  private void enterMap(int mapIndex, int col, int row, int dir)
  {
    this.startTransition(mapIndex, 0);
    this.keepPosition = true;
    this.playerX = (col * 16);
    this.playerY = (row * 16);
    this.facing = ((byte)dir);
  }

	private void drawLevelScreen() {
		engine.fillRectColor(10048308, 0, 0, 320, 240);
		engine.drawTab(3, 3, 181, 228, 1);
		engine.drawTab(182, 118, 134, 118, 0);
		drawFace(227, 90, engine.sceneId, false);
		engine.drawShadowText(new StringBuffer().append("等级").append(GameEngine.party[engine.sceneId].levels[0]).toString(), 257,
				92, 17, 0, 0);
		if (engine.blinkState != 1)
			engine.drawArrowPair(223, 84, 66, true, true);
		drawTextRows(engine.nameTable[3], 13, 14, 2, 4, 21, 12);
		engine.drawShadowText(engine.nameTable[3][10].toString(), 13, 56, 0, 12, 0);
		engine.drawBar(92, 24, 52, engine.sceneId, 1);
		engine.drawBar(92, 45, 52, engine.sceneId, 2);
		engine.drawBar(92, 66, 52, engine.sceneId, 3);
		drawTextRows(engine.nameTable[3], 26, 78, 4, 10, 21, 12);
		drawTextRows(GameEngine.pageText1, 90, 78, 0, 6, 21, 0);
		engine.drawWrappedText(GameEngine.pageText3[engine.sceneId].toString(), 245, 126, 19, 6);
	}

	/**
	 * This draws rows from `from` up to but not including `to`, stopping early at texts.length,
	 * with row k at y + rowSpacing * (k - from). For color -2, statDeltas must be at least as
	 * long as the rows drawn.
	 */
	public final void drawTextRows(StringBuffer[] texts, int x, int y, int from, int to, int rowSpacing, int color) {
		byte toColor = (byte) color;
		for (byte k = (byte) from; k < to && k < texts.length; k++) {
			// color -2 colours each row by the sign of its value in statDeltas
			if (color == -2) {
				if (statDeltas[k] < 0)
					toColor = 6;
				else if (statDeltas[k] > 0)
					toColor = 2;
				else
					toColor = 10;
			}
			engine.drawShadowText(texts[k].toString(), x, y + rowSpacing * (k - from), 0, toColor, 0);
		}

	}

	/**
	 * Rows are laid out horizontally, spacing px apart; the row equal to selected gets colour 0 and the
	 * rest get 10.
	 */
	public final void drawTextRowsSelect(StringBuffer[] texts, int x, int y, int from, int to, int spacing, byte selected) {
		for (byte k = (byte) from; k < to && k < texts.length; k++)
			engine.drawShadowText(texts[k].toString(), x + spacing * (k - from), y, 0, selected == k ? 0 : 10, 0);
	}

	private void drawInlayScreen() {
		engine.fillRectColor(10048308, 0, 0, 320, 240);
		engine.drawTab(1, 1, 318, 84, 0);
		drawFace(257, 88, engine.sceneId, false);
		if (engine.blinkState != 1)
			engine.drawArrowPair(253, 82, 70, true, true);
		drawTextRows(engine.nameTable[3], 7, 3, 2, 6, 20, 10);
		drawTextRows(engine.nameTable[3], 128, 3, 6, 10, 20, 10);
		drawTextRows(GameEngine.pageText1, 76, 3, 0, 4, 20, -2);
		drawTextRows(GameEngine.pageText1, 194, 3, 4, 8, 20, -2);
		int itemType = 0;
		if (engine.target == -1) {
			if (GameEngine.listCursors[1][0] == -1) {
				engine.drawTab(2, 88, 46, 148, 1);
				engine.drawTab(50, 88, 268, 148, 1);
				drawEquipSlot(engine.sceneId, 4, 92, 48, 21);
			}
		} else {
			engine.drawTab(2, 88, 316, 118, 1);
			engine.drawScrollBar(305, 93, 104, GameEngine.listCursors[1][0], cache.size() - 1);
			engine.drawFingerSelector(8, 93, 295, 21, GameEngine.listCursors[1][0] - GameEngine.listCursors[1][1]);
			itemType = GameEngine.listCursors[0][0] < 4 ? 2 : 3;
			// At most 5 rows are shown, starting at listCursors[1][1]. Row 0 is always the unequip
			// entry, so cached items start at row 1.
			for (byte row = GameEngine.listCursors[1][1]; row < GameEngine.listCursors[1][1] + 5 && row < cache.size(); row++) {
				if (row == 0) {
					engine.drawShadowText("--卸下--", 160, 93 + 19 * (row - GameEngine.listCursors[1][1]), 17, 0, 0);
				} else {
					engine.drawItem(40, 93 + 19 * (row - GameEngine.listCursors[1][1]), 108, itemType,
							engine.itemIdOf(itemType, getCachedBytes(row)[0]), false);
				}
			}
		}
		if (GameEngine.listCursors[1][0] == -1 && engine.target == -1)
			engine.drawScrollText(engine.wrappedLines, 110, 0, 0, false);
		else
			engine.drawScrollText(engine.wrappedLines, 204, 0, 0, true);
		if (engine.popupIndex > -1) {
			if (GameEngine.listCursors[1][0] == -1) {
				engine.drawMenu(GameEngine.pageText3, 106, 120 - 18 * (GameEngine.pageText3.length >> 1), 108, 25, 0, 8,
						engine.popupIndex, true);
			} else {
				engine.drawTab(2, 88, 316, 26, 1);
				engine.drawTab(2, 112, 316, 90, 1);
				engine.drawShadowText(GameEngine.listCursors[1][0] == -2 ? "请选择要取出的宝石" : "请选择要镶嵌的位置", 160, 90, 17, 12, 0);
				engine.drawUiSprite(0, slotIndex(GameEngine.listCursors[0][0], engine.sceneId), 40, 124, 10, 0);
				engine.drawItem(40, 115, GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7],
						GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6],
						GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]], false);
				engine.drawMenu(GameEngine.pageText3, 20, 128, -280, 19, 0, 8, engine.popupIndex, false);
			}
			if (engine.confirmState == 1) {
				engine.drawMessageBox(60, true, 6, 1);
			}
		}
	}

	private void drawEquipSlot(int member, int x, int y, int width, int spaceY) {
		engine.drawFingerSelector(x, y + 2, width - 14, spaceY, GameEngine.listCursors[0][0] - GameEngine.listCursors[0][1]);
		for (byte row = GameEngine.listCursors[0][1]; row < GameEngine.listCursors[0][1] + 6 && row < 6; row++)
			engine.drawUiSprite(0, slotIndex(row, member), x + 15, y + 9 + spaceY * (row - GameEngine.listCursors[0][1]), 6, 0);
		byte current = GameEngine.listCursors[0][0];
		if (GameEngine.party[member].equipment[current] == -1) {
			engine.drawWrappedText("没有装备,按5键换装", x + width + (320 - x - width >> 1), y + spaceY * 2, 22, 6);
			return;
		}
		if (current < 4)
			engine.drawItem(x + width + 8, y, GameEngine.party[member].equipment[(current << 1) + 7],
					GameEngine.party[member].equipment[(current << 1) + 6], GameEngine.party[member].equipment[current],
					false);
		else
			engine.drawShadowText(engine.itemNames[3][GameEngine.party[member].equipment[current]].toString(), x + width + 8, y,
					0, engine.itemColors[0][GameEngine.party[member].equipment[current]], 0);
	}

	public final byte slotIndex(int slot, int player) {
		if (slot == 4)
			return 9;
		if (slot == 5)
			return 10;
		return (byte) ((slot << 1) + (player < 2 ? 1 : 2));
	}

	private void drawSkillScreen() {
		byte currentSpell;
		byte type;
		engine.fillRectColor(10048308, 0, 0, 320, 240);
		engine.drawTab(0x79, 2, 150, 202, 1);
		engine.drawScrollBar(303, 12, 182, GameEngine.listCursors[0][0],
				GameEngine.party[engine.sceneId].skills[0] - 2);
		drawFace(40, 109, engine.sceneId, true);
		if (engine.blinkState != 1)
			engine.drawArrowPair(33, 103, 78, true, true);
		engine.drawRoundRect(125, 10 + 20 * (GameEngine.listCursors[0][0] - GameEngine.listCursors[0][1]),
				130, 12, 12, 0);
		engine.drawImageAt(engine.fingerImages[0], 130,
				8 + 20 * (GameEngine.listCursors[0][0] - GameEngine.listCursors[0][1]), 0, 0);
		for (byte row = GameEngine.listCursors[0][1]; row < GameEngine.listCursors[0][1]
				+ engine.visibleRows && row < GameEngine.party[engine.sceneId].skills[0] - 1; row++) {
			currentSpell = GameEngine.party[engine.sceneId].skills[(row << 1) + 3];
			engine.drawShadowText(engine.nameTable[2][currentSpell].toString(), 196,
					8 + 20 * (row - GameEngine.listCursors[0][1]), 17,
					engine.canUseItem(currentSpell) ? 0 : 12, 0);
		}
		engine.drawTab(1, 112, 117, 97, 0);
		engine.drawBar(210, 26);

		byte level = GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 4];
		type = GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 3];
		engine.drawShadowText(new StringBuffer().append("等级").append(level).toString(), 49, 116, 17,
				10, 0);
		engine.drawShadowText(
				new StringBuffer()
						.append("魔法")
						.append(engine.skillTable[type][3] + engine.skillTable[type][4]
								* level).toString(), 49, 138, 17, 10, 0);
		engine.drawShadowText(new StringBuffer().append("行动值")
				.append(GameEngine.absValue(engine.skillTable[type][1])).toString(), 49,
				160, 17, 10, 0);
		engine.drawShadowText(engine.skillTable[type][0] == -1 ? "无"
				: engine.itemNames[0][engine.skillTable[type][0]].toString(), 49, 182, 17,
				10, 0);
		engine.drawScrollText(engine.wrappedLines, 214, 10, 0, true);
	}

	private void drawPartyStatus(int x, int y, int width, int spacing) {
		byte row;
		engine.fillRectColor(6108236, 0, 0, 320, 240);

		engine.drawBar(4, 20);

		engine.drawScrollText(engine.wrappedLines, 4, 0, 0, true);

		engine.targetReady = true;
		row = 0;
		// saveData[8] holds one bit per member. row counts only present members, so panels stack
		// with no gaps.
		for (byte member = 0; member < 4; member++) {
			if ((engine.saveData[0x8] & 1 << member) != 0) {
				engine.drawTab(x + 0x6, y + 0xb + (48 + spacing) * row,
						width, 0x30, 0);
				engine.drawShadowText("生命", x + 0x37, y + 0x11
						+ (48 + spacing) * row, 0, 0, 0);
				engine.drawShadowText("魔法", x + 0x37, y + 21 + 0x12
						+ (48 + spacing) * row, 0, 0, 0);
				engine.drawBar(x + 0x37 + 36, y + 0x1b
						+ (48 + spacing) * row, 0x30, member, 1);
				engine.drawBar(x + 0x37 + 36, y + 0x1f + 0x12
						+ (48 + spacing) * row, 0x30, member, 2);
				engine.drawMember(member, x, y + (48 + spacing) * row, 0);
				if ((targetAction == 2 && engine.skillTable[GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 3]][2] < 0)
						|| member == engine.target) {
					engine.drawImageAt(engine.fingerImages[0], x + 0x1b,
							y + 0x1e + row * (48 + spacing), 24, 0);
				}
				engine.drawMemberState(x + 0x25, y + 0xa + 0x24
						+ (48 + spacing) * row, 0, member, false);
				row++;
			}
		}
		if (targetAction == 1 && engine.targetReady
				&& engine.findItem(0, GameEngine.listCursors[0][0]) == -1) {
			menuScreen = 2;
			engine.clampRange(GameEngine.tabCursors[0], engine.countItems(0), engine.visibleRows);
			return;
		}
	}

	private void drawFace(int x, int y, int index, boolean right) {
		// The face is only set while faceImage is null, so later calls reuse it whatever index
		// is passed.
		if (null == faceImage)
			setFace(toByte(index), right ? 1 : -1);
		drawFace(x + 30, y, 33, right ? 0 : 4);
		engine.drawRoundRect(right ? x - 6 : x - 2, y - 12, 70, 12, 12, 1);
		engine.drawShadowText(new StringBuffer().append("").append(engine.nameTable[0][index]).toString(),
				x + 30, y - 18, 17, 0, 0);
	}

	public final void repaintNow(int n) {
		engine.inputState = -10;
		GameEngine.game.repaint();
		GameEngine.game.serviceRepaints();
		engine.inputState = (byte) n;
	}

	// keeps the map view inside the 320x240 screen
	private void clampCamera() {
		// Map sizes are in 16 px tiles, so mapRows > 15 means the map is taller than 240 px and mapCols
		// > 20 means it is wider than 320 px. With mapRows 20 (320 px) cameraY ends up between -80 and
		// 0. Because of the else-if chain, only one edge is corrected per call.
		if ((cameraY + (mapRows << 4) < 240) && (mapRows > 15))
			cameraY = 240 - (mapRows << 4);
		else if ((cameraY > 0) && (mapRows > 15))
			cameraY = 0;
		else if ((cameraX > 0) && (mapCols > 20))
			cameraX = 0;
		else if ((cameraX + (mapCols << 4) < 320) && (mapCols > 20))
			cameraX = 320 - (mapCols << 4);
	}

	private void drawScreenBands(Graphics g, int bandSlices, int extraWidth) {
		byte bandWidth = (byte) (320 / bandSlices);

		g.setColor(0);
		for (byte i = (byte) bandSlices; i > -1; i--)
			g.fillRect(i * bandWidth, 0, GameEngine.absValue(i - bandSlices) + extraWidth, 240); // 波段绘制
	}

	public final void openShop(int shopType, int itemType) {
		engine.inputState = -33;
		engine.sceneId = 1;
		engine.target = (byte) shopType;
		engine.visibleRows = 8;

		StringBuffer title = new StringBuffer();
		if (shopType == 0)
			title.append("道具店");
		else if (shopType == 1)
			title.append("宝石店");
		else if (shopType == 2)
			title.append("装备店");

		if (shopType == 1) {
			title.append("#n交 换#n出 售#n离 开");
		} else {
			title.append("#n购 买#n出 售#n离 开");
		}
		engine.setPageText(title.toString(), 320, 1);

		if ((shopType == 2 && itemType > -1) || shopType == 1) {
			engine.loadShop(shopType == 1 ? 99 : itemType);
		}
	}

	public final void drawChoiceMenu(StringBuffer[] items, int x, int y, int width, int cursor) {
		if (width > 0)
			engine.drawTab(x, y, width, items.length * 20 + 8, 1);
		else {
			width = GameEngine.absValue(width);
		}

		engine.drawRoundRect(x + 3 - 9, y + 7 + cursor * 20, width - 6 + 18, 12, 12, -1);

		for (byte i = 0; i < items.length; i++) {
			int color;
			if (i == 0) {
				color = 9;
			} else if (i == cursor) {
				color = 0;
			} else {
				color = 12;
			}

			engine.drawShadowText(items[i].toString(), x + (width >> 1), y + 4 + i * 20, 17, color, 0);
		}

		engine.drawImageAt(engine.fingerImages[0], x + 8 - 4 - 9, y + 7 + cursor * 20, 0, 0);
	}

	private void handleScriptChoiceKey(int key) {
		if (GameEngine.game.throttleKey())
			return;

		if (engine.isConfirmKey(key)) {
			engine.clearPendingKey();
			mode = 13;
			return;
		}
		if (engine.isUpDownKey(key))
			engine.sceneId = engine.cycleValue(engine.sceneId, 0, GameEngine.stringTable.length - 1, key);
	}

	/**
	 * Screens 2 and 3 return early on an empty cache, skipping the popup and the final drawSoftKeys.
	 */
	public final void drawCurrentScreen() {
		switch (menuScreen) {
			case 1 :
				GameEngine.game.drawSaveLoad(graphics, true);
				break;
			case 2 :
				if (engine.subMode > -1) {
					engine.drawBackground(2);
					engine.drawScrollBar(306, 46, 148, GameEngine.listCursors[0][0], cache.size() - 1);
					engine.drawImageAt(engine.titleImage, 5, 6, 0, 0);
					engine.drawSoftKeys(false, true);
					if (cache.size() == 0) {
						return;
					}
					engine.drawItemList(GameEngine.listCursors[0], 30, 38, 7, cache.size(), engine.subMode, -1, true);
					engine.drawScrollText(engine.wrappedLines, 219, 0, 0, true);
				} else {
					drawStorageScreen();
				}
				if (engine.popupIndex != -1) {
					engine.drawMenu(GameEngine.pageText3, 106, 84, 108, 20, 0, 8, engine.popupIndex, true);
					if (engine.confirmState == 1)
						engine.drawMessageBox(60, true, 5, 1);
				}
				break;
			case 3 :
				if (engine.target > -1) {
					engine.drawBackground(2);
					engine.drawScrollBar(306, 46, 148, GameEngine.listCursors[1][0], cache.size() - 1);
					engine.drawImageAt(engine.titleImage, 5, 6, 0, 0);
					engine.drawSoftKeys(false, true);
					if (cache.size() == 0)
						return;
					engine.drawItemList(GameEngine.listCursors[1], 30, 38, 7, cache.size(), 1, -1, true);
					engine.drawScrollText(engine.wrappedLines, 204, 0, 0, true);
				} else {
					drawInlayScreen();
				}
				break;
			case 4 : // 技能
				drawSkillScreen();
				break;
			case 5 : // 队伍状态
				drawLevelScreen();
				break;
			case 6 : // 读取 保存
			case 7 :
				engine.drawTab(93, 36, 134, 148, 1);
				drawChoiceMenu(GameEngine.pageText0, 102, 36, -116, engine.sceneId);
				if (menuScreen == 6) {
					engine.drawBar(0, 22);
					engine.drawBar(216, 22);
					engine.drawShadowText(new StringBuffer().append("地点:").append(engine.placeNames[areaIndex].toString()).toString(),
							160, 2, 17, 7, 0);
					engine.drawNumber(new StringBuffer().append("").append(engine.gold).toString(), 142, 236, 1);
				} else {
					engine.drawVolumeBars(170, 120, GameEngine.game.musicVolume, engine.sceneId == 4 ? 15071735 : 12426037);
				}
				if (engine.confirmState != 0) {
					engine.drawMessagePanel("之前未保存的部分将会丢失，是否继续？", 60, 0);
				}
				break;
			case 8 : // 魔法
				drawPartyStatus(14, 28, 138, 14);
				break;
			case 10 :
				drawShopScreen();
				break;
			default :
		}
		engine.drawSoftKeys(menuScreen != 5, true);
	}

	public final void dispatchKey(int key) {
		if (GameEngine.game.throttleKey())
			return;
		switch (menuScreen) {
			case 10 :
				handleShopKey(key);
				break;
			case 1 :
				engine.clearPendingKey();
				if (engine.isConfirmKey(key)) {
					finishSave();
					engine.clearPages(4352);
					engine.returnToField(false);
					cache = null;
				} else if (key == (-7)) {
					openGameMenu(1);
					repaintNow(24);
				}
				break;
			case 2 :
				handleBagKey(key);
				break;
			case 3 :
				handleEquipKey(key);
				break;
			case 4 : // 技能
				handleSkillKey(key);
				break;
			case 6 :
				handleGameMenuKey(key);
				break;
			case 7 :
				handleSystemMenuKey(key);
				break;
			case 5 : // 队伍状态
				if (engine.isLeftRightKey(key)) {
					// This loops until it reaches a member whose bit is set in saveData[8], so at
					// least one of bits 0 to 3 must be set or it never ends.
					do {
						engine.sceneId = engine.cycleValue(engine.sceneId, 0, 3, key);
					} while ((engine.saveData[8] & 1 << engine.sceneId) == 0);
					showMemberStats(engine.sceneId);
					clearFace();
				} else if (key == (-7)) {
					openGameMenu(5);
					repaintNow(24);
					engine.clearPages(256);
					clearFace();
					engine.clearPendingKey();
				}
				break;
			case 8 : // 魔法
				handleTargetKey(key);
				return;
			default :
		}
	}

	private void handleTargetKey(int key) {
		if (!engine.targetReady)
			return;
		if (targetAction != 0 && engine.isUpDownKey(key)) {
			do {
				// This cycles only through present members and has the same rule that at least one
				// of bits 0 to 3 in saveData[8] must be set.
				engine.target = engine.cycleValue(engine.target, 0, 3, key);
			} while ((engine.saveData[0x8] & 1 << engine.target) == 0);
			return;
		}
		if (engine.isConfirmKey(key)) {
			engine.clearPendingKey();
			if (targetAction == 2) { // 使用魔法
				byte magic = GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 3]; // 魔法
				byte level = GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 4]; // 等级
				byte mp = (byte) (engine.skillTable[magic][3] + level * engine.skillTable[magic][4]); // 扣除魔法值
				// Skill 23 is only cast on a target whose stats[0] is 0 or less; otherwise the
				// key does nothing, with no message.
				if (magic == 23) {
					if (GameEngine.party[engine.target].stats[0] > 0) {
						return;
					}
				}
				if (GameEngine.party[engine.sceneId].stats[1] - mp < 0) {
					engine.showMessage("魔法值不足，无法施放该技能！", 0);
				} else {
					if (engine.skillTable[magic][0] != -1) {
						if (engine.findItem(0, engine.skillTable[magic][0]) != -1) {
							engine.removeItem(0, engine.findItem(0, engine.skillTable[magic][0]), 1);
						} else {
							engine.showMessage("道具不足，无法施放该技能！", 0);
							return;
						}
					}
					GameEngine.party[engine.sceneId].stats[1] -= mp;
					// Skill 22 goes to every present member with stats[0] of at least 1, but
					// every effect is played at the position of the current target.
					if (magic == 22) {
						for (byte member = 0; member < 4; member++) {
							if ((engine.saveData[8] & 1 << member) != 0
									&& GameEngine.party[member].stats[0] >= 1) {
								engine.applySkill(engine.sceneId, member, magic, level);
								engine.playSkillEffect(engine.sceneId, member, engine.targetPositions[engine.target],
										magic, level);
							}
						}
					} else {
						engine.applySkill(engine.sceneId, engine.target, magic, level);
						engine.playSkillEffect(engine.sceneId, engine.target,
								engine.targetPositions[engine.target], magic, level);
					}
				}
			} else if (targetAction == 1 && engine.targetReady) { // 使用道具
				// Item index is the cursor plus 28. Index 35 (cursor 7) only works on a target
				// with stats[0] below 1; every other item only works on one above 0.
				if ((GameEngine.listCursors[0][0] + 28 != 35 && GameEngine.party[engine.target].stats[0] > 0)
						|| (GameEngine.listCursors[0][0] + 28 == 35 && GameEngine.party[engine.target].stats[0] < 1)) {
					// The item removed is the one under the bag's tab 0 cursor, tabCursors[0][0].
					engine.removeItem(0, GameEngine.tabCursors[0][0], 1);
					engine.itemUsed = true;
					engine.useItem(engine.sceneId, engine.target,
							GameEngine.listCursors[0][0] + 28, 1);
				}
			}
		} else if (key == (-7)) {
			if (targetAction == 2) {
				menuScreen = 4;
			} else {
				menuScreen = 2;
			}
			engine.clearPendingKey();
		}
		return;
	}

    private void handleEquipKey(int key) {
        if (key == 55)
        {
        	engine.clearPendingKey();
        	
            statDeltas = null;
            engine.clearPages(4369);
            clearFace();
            engine.returnToField(false);
            clearCache();
            GameEngine.menuData = null;
        }
        if (engine.popupIndex == -1 && engine.target == -1 && engine.isLeftRightKey(key)) {
            do {
                engine.sceneId = engine.cycleValue(engine.sceneId, 0, 3, key);
            }
            while ((engine.saveData[8] & (1 << engine.sceneId)) == 0);
            showSlotDetail(engine.sceneId, GameEngine.listCursors[0][0]);
            showStats(engine.sceneId);
            clearFace();
        }
        else if (engine.confirmState == 0 && engine.isUpDownKey(key)) {
            if (engine.target == -1) {
                if (engine.popupIndex == -1) {
                    engine.updateIndex(GameEngine.listCursors[0], 0, 6, 6, key);
                    showSlotDetail(engine.sceneId, GameEngine.listCursors[0][0]);
                }
                else {
                    engine.popupIndex = engine.cycleValue(engine.popupIndex, 0, GameEngine.pageText3.length - 1, key);
                    if (GameEngine.listCursors[1][0] > -1) {
                        previewSocketChange(engine.getSlotData(1, this.getCachedBytes(GameEngine.listCursors[1][0])[0])[0]);
                    }
                    else if (GameEngine.listCursors[1][0] == -2) {
                        previewSocketChange(-1);
                    }
                }
            }
            else if (engine.target == -2) {
                engine.updateIndex(GameEngine.listCursors[1], 0, cache.size(), 5, key);
                if (GameEngine.listCursors[0][0] >= 4) {
                    if (this.getCachedBytes(GameEngine.listCursors[1][0])[0] != -1) {
                        engine.setScrollText(GameEngine.pageText2[engine.getSlotData(3, this.getCachedBytes(GameEngine.listCursors[1][0])[0])[0]].toString(), 25, 2, 18);
                    }
                    else {
                        engine.wrappedLines = null;
                    }
                }
                else {
                    if (GameEngine.listCursors[1][0] != 0) {
                        this.showChoiceDetail(GameEngine.listCursors[0][0], this.getCachedBytes(GameEngine.listCursors[1][0])[0]);
                        this.fillStats(engine.getSlotData(2, this.getCachedBytes(GameEngine.listCursors[1][0])[0]), GameEngine.listCursors[0][0]);
                    }
                    else {
                        engine.wrappedLines = null;
                        this.fillStats(this.getCachedBytes(0), GameEngine.listCursors[0][0]);
                    }
                    this.showStats(engine.sceneId);
                }
            }
            else if (engine.target > -1) {
                engine.updateIndex(GameEngine.listCursors[1], 0, cache.size(), engine.visibleRows, key);
                if (cache.size() > 0) {
                    this.showItemPopup(this.getCachedBytes(GameEngine.listCursors[1][0])[0], 1, false);
                }
            }
        }
        else if (engine.isConfirmKey(key)) {
            this.handleInlayKey(key);
            engine.clearPendingKey();
        }
        else if (key == -7) {
            if (engine.popupIndex != -1) {
                if (GameEngine.listCursors[1][0] > -1) {
                    if (engine.confirmState == 0) {
                        engine.target = 1;
                        engine.popupIndex = -1;
                        this.showItemPopup(this.getCachedBytes(GameEngine.listCursors[1][0])[0], 1, true);
                    }
                    else {
                        engine.confirmState = 0;
                    }
                }
                else if (GameEngine.listCursors[1][0] == -2) {
                    GameEngine.listCursors[1][0] = -1;
                    engine.popupIndex = -1;
                    engine.loadPageText("data/other/a3.t");
                }
                else {
                    engine.popupIndex = -1;
                }
            }
            else if (engine.target == -1) {
                statDeltas = null;
                engine.clearPages(4369);
                GameEngine.menuData = null;
                clearFace();
                clearCache();
                this.openGameMenu(3);
                this.repaintNow(24);
            }
            else {
                returnToEquipSlots();
            }
            engine.clearPendingKey();
        }
    }
    /**
     * Previews a socket change in statDeltas without changing equip. subIndex 0 puts itemIndex in
     * socket 1 and keeps socket 2. subIndex 1 does the reverse. itemIndex -1 previews an empty
     * socket, and the "返回" entry previews nothing.
     */
    private void previewSocketChange(int itemIndex) {
        this.fillStats(null, GameEngine.listCursors[0][0]);
        if (!GameEngine.pageText3[engine.popupIndex].toString().equals("返回")) {
            if (engine.popupIndex == 0) {
                engine.applyBonus(statDeltas, 2, engine.sceneId, GameEngine.listCursors[0][0], GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]], itemIndex, GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7], 1, true);
            }
            else if (engine.popupIndex == 1) {
                engine.applyBonus(statDeltas, 2, engine.sceneId, GameEngine.listCursors[0][0], GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]], GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6], itemIndex, 1, true);
            }
        }
        this.showStats(engine.sceneId);
    }
    private void handleInlayKey(int key) {
        if (engine.target == -1) {
            if (engine.popupIndex == -1) {
                if (GameEngine.listCursors[0][0] < 4 && GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]] != -1 && engine.hasSocket(GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6], GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7], 2)) {
                    engine.popupIndex = 0;
                    final StringBuffer sb = new StringBuffer();
                    // While listCursors[1][0] is -1, the menu lists actions. Otherwise it lists
                    // the sockets, stopping at the first socket that is -2.
                    if (GameEngine.listCursors[1][0] == -1) {
                        sb.append("更换装备#n镶嵌#n取出#n");
                    }
                    else {
                        if (GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6] != -2) {
                            sb.append("镶嵌孔1:" + engine.gemName(GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6]) + "#n");
                            if (GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7] != -2) {
                                sb.append("镶嵌孔2：" + engine.gemName(GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7]) + "#n");
                                if (GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6] != -1 && GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7] == -1) {
                                    engine.popupIndex = 1;
                                }
                            }
                        }
                        this.showSlotPopup(engine.sceneId, GameEngine.listCursors[0][0], false);
                    }
                    sb.append("返回");
                    engine.setPageText(sb.toString(), 320, 3);
                }else {
                    this.openChoiceList(GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]] != -1);
                }
            }
            else if (GameEngine.listCursors[1][0] == -1) {
                if (engine.popupIndex == 0) {
                    this.openChoiceList(true);
                }else if (engine.popupIndex == 1) {
                    engine.target = 1;
                    final int n = 1;
                    GameEngine.listCursors[n][0] = (GameEngine.listCursors[n][1] = 0);
                    engine.titleText = "镶嵌#8>选择宝石";
                    engine.popupIndex = -1;
                    this.buildFilteredList(engine.equipTable[GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]]][1], 1);
                    if (cache.size() > 0) {
                        this.showItemPopup(this.getCachedBytes(0)[0], 1, true);
                    }
                }
                else if (engine.popupIndex == 2) {
                    engine.target = -1;
                    engine.popupIndex = -1;
                    GameEngine.listCursors[1][0] = -2;
                    this.handleInlayKey(key);
                    this.fillStats(null, GameEngine.listCursors[0][0]);
                    this.previewSocketChange(-1);
                }
                else if (engine.popupIndex == 3) {
                    engine.popupIndex = -1;
                }
            }
            else if (GameEngine.listCursors[1][0] > -1) {
                if (GameEngine.pageText3[engine.popupIndex].toString().equals("返回")) {
                    engine.target = 1;
                    engine.popupIndex = -1;
                    this.showItemPopup(this.getCachedBytes(GameEngine.listCursors[1][0])[0], 1, true);
                }
                else if (engine.confirmState != 1) {
                    engine.confirmState = 1;
                    engine.price = engine.getPrice(engine.getSlotData(1, this.getCachedBytes(GameEngine.listCursors[1][0])[0])[0], 1, false);
                }
                else {
                    engine.confirmState = 0;
                    if (engine.pay(0, 0, true)) {
                        byte oldGem;
                        // The old gem is read before the socket is overwritten, so it can be
                        // passed to addItem.
                        if ((oldGem = GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6 + engine.popupIndex]) > -1) {
                            engine.addItem(1, oldGem, 1);
                        }
                        GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6 + engine.popupIndex] = engine.getSlotData(1, this.getCachedBytes(GameEngine.listCursors[1][0])[0])[0];
                        engine.removeItem(1, this.getCachedBytes(GameEngine.listCursors[1][0])[0], 1);
                        engine.popupIndex = -1;
                        showSlotDetail(engine.sceneId, GameEngine.listCursors[0][0]);
                        engine.showMessage("宝石已经镶嵌", 0);
                        GameEngine.listCursors[1][0] = -1;
                        // Adds the stat deltas left in statDeltas by the last preview, starting at
                        // stats[2]. The preview must therefore match the gem that was just
                        // set.
                        for (byte stat = 0; stat < statDeltas.length; ++stat) {
                            GameEngine.party[engine.sceneId].stats[stat + 2] += statDeltas[stat];
                        }
                        this.fillStats(null, GameEngine.listCursors[0][0]);
                        engine.loadPageText("data/other/a3.t");
                    }
                }
            }
            else if (GameEngine.listCursors[1][0] == -2) {
                if (!GameEngine.pageText3[engine.popupIndex].toString().equals("返回")) {
                	byte oldGem;
                    if ((oldGem = GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6 + engine.popupIndex]) > -1) {
                    	 engine.addItem(1, oldGem, 1);
                    	 GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6 + engine.popupIndex] = -1;
                    	 engine.showMessage("宝石已经取出", 0);
                    }else {
                    	engine.showMessage("没有宝石无法取出", 0);
                    }
                    for (byte stat = 0; stat < statDeltas.length; ++stat) {
                        GameEngine.party[engine.sceneId].stats[stat + 2] += statDeltas[stat];
                    }
                    this.fillStats(null, GameEngine.listCursors[0][0]);
                }
                GameEngine.listCursors[1][0] = -1;
                engine.popupIndex = -1;
                engine.loadPageText("data/other/a3.t");
                this.showSlotDetail(engine.sceneId, GameEngine.listCursors[0][0]);
            }
        }
        else if (engine.target == -2) {
            this.swapEquipSlot(GameEngine.party[engine.sceneId], GameEngine.listCursors[0][0], this.getCachedBytes(GameEngine.listCursors[1][0])[0]);
            this.returnToEquipSlots();
        }
        else if (engine.target == 1 && cache.size() > 0) {
            engine.target = -1;
            engine.popupIndex = -1;
            this.handleInlayKey(key);
            this.fillStats(null, GameEngine.listCursors[0][0]);
            final byte newGem = engine.getSlotData(1, this.getCachedBytes(GameEngine.listCursors[1][0])[0])[0];
            final byte gem1 = GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6];
            final byte gem2 = GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7];
            engine.applyBonus(statDeltas, 2, engine.sceneId, GameEngine.listCursors[0][0], GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]], (engine.popupIndex == 0) ? newGem : gem1, (engine.popupIndex == 0) ? gem2 : newGem, 1, true);
            this.showStats(engine.sceneId);
        }
    }
    private void swapEquipSlot(CharacterData member, int slot, int itemIndex) {
        if (member.equipment[slot] != -1) {
            if (engine.countItems(2) >= bagLimits[0]) {
                engine.showMessage("装备栏已满，不能更换", -1);
                return;
            }
            // slots 0-3 carry two gem sockets at (slot << 1) + 6 and (slot << 1) + 7
            if (slot < 4) {
                engine.addEquipment(member.equipment[slot], member.equipment[(slot << 1) + 6], member.equipment[(slot << 1) + 7]);
            }
            else {
                engine.addItem(3, member.equipment[slot], 1);
                engine.applyAccessoryBonus(engine.sceneId, member.equipment[slot], false);
            }
        }
        member.equipment[slot] = -1;
        if (itemIndex > -1) {
            if (slot < 4) {
                member.equipment[slot] = engine.getSlotData(2, itemIndex)[0];
                member.equipment[(slot << 1) + 6] = engine.getSlotData(2, itemIndex)[1];
                member.equipment[(slot << 1) + 7] = engine.getSlotData(2, itemIndex)[2];
                engine.removeItem(2, itemIndex, 1);
            }
            else {
                member.equipment[slot] = engine.getSlotData(3, itemIndex)[0];
                engine.removeItem(3, itemIndex, 1);
                engine.applyAccessoryBonus(engine.sceneId, member.equipment[slot], true);
            }
        }
        // Stat deltas from the last preview are added from stats[2] onward. This also runs
        // when nothing was equipped before.
        for (byte stat = 0; stat < statDeltas.length; ++stat) {
            member.stats[stat + 2] += statDeltas[stat];
        }
    }
    private void openChoiceList(boolean needStats) {
	    engine.popupIndex = -1;
        engine.target = -2;
        GameEngine.listCursors[1][0] = (GameEngine.listCursors[1][1] = 0);
        this.clearCache();
        // Entry 0 is the {-1} "unequip" choice. Code that tests listCursors[1][0] != 0 relies on
        // this position.
        cache.addElement(new byte[] { -1 });
        if (GameEngine.listCursors[0][0] >= 4) {
            for (byte idx = 0; idx < engine.countItems(3); ++idx) {
                if (engine.getSlotData(3, idx)[0] < 12) {
                    if (GameEngine.listCursors[0][0] != 5) {
	                    cache.addElement(new byte[] { idx });
                    }
                }else {
                    if (GameEngine.listCursors[0][0] != 4) {
	                    cache.addElement(new byte[] { idx });
                    }
                }
            }
        }
        else {
            final byte itemKind = slotIndex(GameEngine.listCursors[0][0], engine.sceneId);
            // The list is filled from the highest bag index down, so the newest entries come
            // first. Only items whose equipTable kind equals itemKind - 1 are kept.
            for (byte idx = (byte)(engine.countItems(2) - 1); idx > -1; --idx) {
                if (engine.equipTable[engine.getSlotData(2, idx)[0]][0] == itemKind - 1) {
                    cache.addElement(new byte[] { idx });
                }
            }
        }
        
        if (needStats && GameEngine.listCursors[0][0] < 4) {
            this.fillStats(this.getCachedBytes(0), GameEngine.listCursors[0][0]);
            this.showStats(engine.sceneId);
        }
        engine.wrappedLines = null;
    }
    private void handleSkillKey(int key) {
        if (engine.isLeftRightKey(key)) {
            do {
                engine.sceneId = engine.cycleValue(engine.sceneId, 0, 3, key);
            }
            while ((engine.saveData[8] & (1 << engine.sceneId)) == 0x0);
            final int n = 0;
            GameEngine.listCursors[n][0] = (GameEngine.listCursors[n][1] = 0);
            this.clearFace();
        }
        else if (engine.isUpDownKey(key)) {
            // skills[0] is the skill count, and skill i's id sits at skills[(i << 1) + 3].
            // For example, skill 1 is read from index 5.
            engine.updateIndex(GameEngine.listCursors[0], 0, GameEngine.party[engine.sceneId].skills[0] - 1, engine.visibleRows, key);
            engine.setScrollText(GameEngine.pageText2[GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 3]].toString(), 25, 1, 18);
        }
        else if (engine.isConfirmKey(key)) {
            // Skill id 23 skips the stats[0] > 0 requirement. Both branches clear keys, so a
            // held key does not repeat.
            if (engine.canUseItem(GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 3]) && (GameEngine.party[engine.sceneId].stats[0] > 0 || GameEngine.party[engine.sceneId].skills[(GameEngine.listCursors[0][0] << 1) + 3] == 23)) {
                menuScreen = 8;
                targetAction = 2;
                engine.target = 0;
            }
            else {
                engine.showMessage("现在无法使用", 0);
            }
            engine.clearPendingKey();
        }
        else if (key == -7) {
            menuScreen = 6;
            engine.sceneId = 4;
            this.repaintNow(24);
            engine.clearPages(16);
            clearFace();
            engine.clearPendingKey();
        }
    }
    private void handleGameMenuKey(int key) {
        if (engine.isUpDownKey(key)) {
            engine.sceneId = engine.cycleValue(engine.sceneId, 1, GameEngine.pageText0.length - 1, key);
        }
        else if (engine.isConfirmKey(key)) {
            engine.clearPendingKey();
            // The chosen tab index also becomes menuScreen, which selects the screen that handles
            // later keys.
            menuScreen = engine.sceneId;
            if (menuScreen == 6) {
                engine.clearPages(4352);
                engine.returnToField(false);
            }
            else if (menuScreen == 1) {
                engine.menuPage = 0;
            }
            else if (menuScreen == 5) {
                this.showCharacterIntro();
            }
            else if (menuScreen == 2) {
                this.openItemList(0);
                this.sortSlots(engine.sceneId);
            }
            else if (menuScreen == 3) {
                this.openEquipScreen();
            }
            else if (menuScreen == 4) {
                this.openSkillScreen();
            }
        }
        else if (engine.isRightSoftKey(key) ) {
            engine.clearPendingKey();
            engine.clearPages(4352);
            engine.returnToField(false);
            cache = null;
        }
    }

	/* =======================
	   物品/列表展示
	   ======================= */
    public final void showItemPopup(int bagIndex, int kind, boolean hasStat) {
	    if (kind != 2 && engine.countItems(kind) > 0) {
	        if (hasStat || null == GameEngine.pageText2) {
	            engine.loadPageText(new StringBuffer().append("data/other/a").append(kind).append(".t").toString());
	        }
	        engine.setScrollText(GameEngine.pageText2[
	            engine.getSlotData(kind, bagIndex)[0]
	        ].toString(), 25, 1, 18);
	    }
	    else if (engine.countItems(kind) > 0) {
	        this.showItemFromBytes(engine.getSlotData(kind, bagIndex), true);
	    }
	}
        	
    private void showSlotPopup(int member, int slot, boolean hasStat) {
	    if (slot < 4) {
	        this.showEquipInfo(GameEngine.party[member].equipment[slot], GameEngine.party[member].equipment[(slot << 1) + 6], GameEngine.party[member].equipment[(slot << 1) + 7], false, hasStat);
	    }
	    else if (GameEngine.party[member].equipment[slot] != -1) {
	        engine.setScrollText(GameEngine.pageText2[GameEngine.party[member].equipment[slot]].toString(), 25, 2, 18);
	    }
	    else {
	        engine.wrappedLines = null;
	    }
	}

    private void showSlotDetail(int member, int slot) {
	    if (slot < 4) {
	        this.showEquipInfo(GameEngine.party[member].equipment[slot], GameEngine.party[member].equipment[(slot << 1) + 6], GameEngine.party[member].equipment[(slot << 1) + 7], false);
	    }
	    else if (GameEngine.party[member].equipment[slot] != -1) {
	        engine.setScrollTextCentered(GameEngine.pageText2[GameEngine.party[member].equipment[slot]].toString(), 25, 8, 58);
	    }
	    else {
	        engine.wrappedLines = null;
	    }
	}

    private void showChoiceDetail(int slot, int bagIndex) {
	    if (cache.size() < 1) {
	    	engine.wrappedLines = null;
	    	return;
	    }else if (slot < 4) {
	        this.showEquipInfo(engine.getSlotData(2, bagIndex)[0], engine.getSlotData(2, bagIndex)[1], engine.getSlotData(2, bagIndex)[2], false, true);
	    }else {
	        engine.setScrollText(GameEngine.pageText2[engine.getSlotData(3, bagIndex)[0]].toString(), 25, 2, 18);
	    }
	}

    public final void showEquipInfo(int itemId, int gem1, int gem2, boolean checkBag, boolean showLevel) {        	
    	// When checkBag is true, the equipment bag must be non-empty. When checkBag is false, itemId
    	// must not be -1. Otherwise the text is cleared.
    	if ((!checkBag || engine.slotLists[2].size() >= 1) && (checkBag || itemId != -1)) {
        	final StringBuffer text = new StringBuffer();
        	if (showLevel) {
        		// The stored level is zero-based: equipTable[itemId][1] = 0 is shown as "1级".
        		text.append(new StringBuffer().append(engine.equipTable[itemId][1] + 1).append("级").append("装备").append("：").toString());
        	}
        	text.append(new StringBuffer().append(engine.nameTable[3][engine.equipTable[itemId][3]]).append("+").append(engine.equipTable[itemId][4]).toString());
        	// A socket value of -1 shows "可镶嵌", and -2 or lower shows nothing. A gem lists stat
        	// gemTable[g][3]+[4], plus [5]+[6] when [5] > 0.
        	if (gem1 > -1) {
        		text.append(",#8[");
        		text.append(new StringBuffer().append(engine.nameTable[3][engine.gemTable[gem1][3]]).append("+").append(engine.gemTable[gem1][4]).toString());
        		if (engine.gemTable[gem1][5] > 0) {
        			text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.gemTable[gem1][5]]).append("+").append(engine.gemTable[gem1][6]).toString());
        		}
        		text.append("]");
        	}else if (gem1 == -1) {
        		text.append(",#8[可镶嵌]");
        	}
        	if (gem2 > -1 ) {
            	text.append("#0,#8[");
            	text.append(new StringBuffer().append(engine.nameTable[3][engine.gemTable[gem2][3]]).append("+").append(engine.gemTable[gem2][4]).toString());
            	if (engine.gemTable[gem2][5] > 0) {
            		text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.gemTable[gem2][5]]).append("+").append(engine.gemTable[gem2][6]).toString());
            	}
            	text.append("]");
        	}else if (gem2 == -1) {
        		text.append("#0,#8[可镶嵌]");
        	}
        	engine.setScrollText(text.toString(), 25, 1, 15);
    	}
    	else {
    		engine.wrappedLines = null;
    	}
	}
    

    public final void showEquipSummary(int itemId, int gem1, int gem2, boolean checkBag, boolean showLevel) {
    	
    	if ((!checkBag || engine.slotLists[2].size() >= 1) && (checkBag || itemId != -1)) {
    		final StringBuffer text = new StringBuffer();
    		if (showLevel) {
    			text.append(new StringBuffer().append(engine.equipTable[itemId][1] + 1).append("级").append("装备").append("：").toString());
    		}
        	text.append(new StringBuffer().append(engine.nameTable[3][engine.equipTable[itemId][3]]).append("+").append(engine.equipTable[itemId][4]).toString());
    		if (gem1 > -1) {
            	text.append(",#8[");
            	text.append(new StringBuffer().append(engine.nameTable[3][engine.gemTable[gem1][3]]).append("+").append(engine.gemTable[gem1][4]).toString());
            	if (engine.gemTable[gem1][5] > 0) {
            		text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.gemTable[gem1][5]]).append("+").append(engine.gemTable[gem1][6]).toString());
            	}
            	text.append("]");
    		}else if (gem1 == -1) {
        		text.append(",#8[可镶嵌]");
    		}
        	if (gem2 > -1 ) {
            	text.append("#0,#8[");
            	text.append(new StringBuffer().append(engine.nameTable[3][engine.gemTable[gem2][3]]).append("+").append(engine.gemTable[gem2][4]).toString());
            	if (engine.gemTable[gem2][5] > 0) {
            		text.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.gemTable[gem2][5]]).append("+").append(engine.gemTable[gem2][6]).toString());
            	}
            	text.append("]");
        	}else if (gem2 == -1) {
        		text.append("#0,#8[可镶嵌]");
        	}

    		engine.setScrollText(text.toString(), 25, 1, 15);
		}
    	else {
    		engine.wrappedLines = null;
    	}
	}
    

    /**
     * array holds {item, socket 1, socket 2}. checkBag = b applies the non-empty bag check instead of
     * the itemId check.
     */
    public final void showItemFromBytes(final byte[] array, final boolean b) {
        this.showEquipInfo(array[0], array[1], array[2], b, true);
    }

	public final void showEquipInfo(int itemIndex, int slotA, int slotB, boolean equipMode) {
		if ((equipMode && engine.slotLists[2].size() < 1)
				|| (!equipMode && itemIndex == -1)) {
			engine.wrappedLines = null;
			return;
		}
		StringBuffer buffer = new StringBuffer();

		buffer.append(new StringBuffer().append(engine.equipTable[itemIndex][1] + 1).append("\u7ea7").append("\u88c5\u5907").append("#n").append("\u5c5e\u6027:").append("#8").append(engine.nameTable[3][engine.equipTable[itemIndex][3]]).append("+").append(engine.equipTable[itemIndex][4]).toString());

		if (slotA > -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b541:");
			buffer.append(new StringBuffer().append("#8").append(engine.nameTable[3][engine.gemTable[slotA][3]]).append("+").append(engine.gemTable[slotA][4]).toString());
			if (engine.gemTable[slotA][5] > 0) {
				buffer.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.gemTable[slotA][5]]).append("+").append(engine.gemTable[slotA][6]).toString());
			}
		} else if (slotA == -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b541:#8\u53ef\u9576\u5d4c");
		}
		if (slotB > -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b542\uff1a");
			buffer.append(new StringBuffer().append("#8").append(engine.nameTable[3][engine.gemTable[slotB][3]]).append("+").append(engine.gemTable[slotB][4]).toString());
			if (engine.gemTable[slotB][5] > 0) {
				buffer.append(new StringBuffer().append(",").append(engine.nameTable[3][engine.gemTable[slotB][5]]).append("+").append(engine.gemTable[slotB][6]).toString());
			}
		} else if (slotB == -1) {
			buffer.append("#n#0\u9576\u5d4c\u5b542\uff1a#8\u53ef\u9576\u5d4c");
		}
		engine.setScrollTextCentered(buffer.toString(), 25, 8, 58);
	}

	private void handleSystemMenuKey(int key) {
		if (engine.confirmState == 0 && engine.isUpDownKey(key)) {
			engine.sceneId = engine.cycleValue(engine.sceneId, 1, GameEngine.pageText0.length - 1, key);
		} else if (engine.isConfirmKey(key)) {

			engine.clearPendingKey();

			if (engine.sceneId == 4) {
				GameEngine.game.cycleMusicVolume(0);
				openSystemMenu(1);
				engine.sceneId = 4;
			} else if (engine.sceneId == 5) {// needs a second confirmation
				if (engine.confirmState == 1) {
					engine.confirmState = 0;
					if (GameEngine.game.musicOn) {
						GameEngine.game.playMusic(9, false);
					}
					engine.dialogStep = 0;
					clearLayer(0);
					clearLayer(1);
					clearLayer(2);
					GameEngine.game.showMainMenu();
				} else {
					engine.confirmState = 1;
				}
			} else if (engine.sceneId == 3) {
				GameEngine.game.showHelp(true);
			} else if (engine.sceneId == 1) {//short msg
				SmsShopMenu.getInstance(engine).open(0, true);
			} else if (engine.sceneId == 2) {//shop
				openShopCategory(0);
			}
		} else if (key == -7) {
			if (engine.confirmState == 0) {
				engine.clearPendingKey();
				engine.clearPages(4352);
				engine.returnToField(true);
			} else {
				engine.confirmState = 0;
				handleShopKey(24);
			}
		}
	}

	public final void openGameMenu(int menu) {
		engine.clearPendingKey();
		engine.setPageText("\u6e38\u620f\u83dc\u5355" + "#n" + "\u4fdd\u5b58\u8fdb\u5ea6" + "#n" + "\u80cc  \u5305" + "#n" + "\u88c5  \u5907" + "#n" + "\u6280  \u80fd" + "#n" + "\u72b6  \u6001" + "#n" + "\u8fd4\u56de\u6e38\u620f", 320, 0);
		engine.menuId = 24;
		menuScreen = 6;
		engine.sceneId = (byte) menu;
	}

	public final void openSystemMenu(int menu) {
		engine.clearPendingKey();
		engine.setPageText("\u7cfb\u7edf\u83dc\u5355" + "#n" + "\u77ed\u4fe1\u5546\u57ce" + "#n" + "\u968f\u8eab\u5546\u5e97" + "#n" + "\u6e38\u620f\u5e2e\u52a9" + "#n" + "\u58f0\u97f3    " + "#n" + "\u8fd4\u56de\u4e3b\u83dc\u5355", 320, 0);
		engine.menuId = 24;
		menuScreen = 7;
		engine.sceneId = (byte) menu;

		if (GameEngine.game.musicOn) {
			GameEngine.game.stopMusic();
		}
	}

	private void showCharacterIntro() {
		engine.sceneId = lowestSetBit();
		showMemberStats(engine.sceneId);
		engine.setPageText("\u51fa\u8eab\u4e8e\u5854\u6cd5\u5c3c\u4e9a\u5546\u4eba\u5bb6\u5ead\u7684\u5c11\u5e74\uff0c\u5fc3\u5730\u5584\u826f\uff0c\u6027\u683c\u6e29\u548c\u3002" + "#n" + "\u6765\u81ea\u4e8e\u5854\u6cd5\u5c3c\u4e9a\u7684\u8d2b\u6c11\u7a9f\uff0c\u6027\u683c\u6709\u4e9b\u83bd\u649e\uff0c\u4f46\u5f88\u4e3a\u4ed6\u4eba\u7740\u60f3\u3002" + "#n" + "\u795e\u79d8\u7684\u7ea2\u53d1\u5c11\u5973\uff0c\u8eab\u4e0a\u4f3c\u4e4e\u9690\u85cf\u7740\u4ec0\u4e48\u79d8\u5bc6\u3002" + "#n" + "\u6d77\u5170\u738b\u56fd\u7684\u516c\u4e3b\uff0c\u6e29\u67d4\u5982\u6c34\u7684\u5916\u8868\u4e0b\u5374\u6709\u9897\u575a\u5f3a\u7684\u5fc3\u3002",
				2304, 3);
	}

	private void openItemList(int category) {
		engine.setPageText("\u9053\u5177" + "#n" + "\u5b9d\u77f3" + "#n" + "\u88c5\u5907" + "#n" + "\u9970\u54c1", 320, 0);
		engine.sceneId = (byte) category;
		engine.subMode = -1;
		GameEngine.listCursors[1][0] = -1;
		engine.visibleRows = 6;
		engine.popupIndex = -1;

		if (GameEngine.tabCursors[engine.sceneId][0] >= engine.countItems(engine.sceneId)) {
			engine.clampRange(GameEngine.tabCursors[engine.sceneId], engine.countItems(engine.sceneId), engine.visibleRows);
		}
		showItemPopup(GameEngine.tabCursors[engine.sceneId][0], engine.sceneId, true);
	}

	private void openEquipScreen() {
		fillStats(null, 0);
		engine.sceneId = lowestSetBit();
		clearFace();
		GameEngine.listCursors[0][0] = 0;
		GameEngine.listCursors[0][1] = 0;
		GameEngine.listCursors[1][0] = -1;
		engine.target = -1;
		engine.visibleRows = 7;
		engine.popupIndex = -1;
		showStats(engine.sceneId);
		engine.loadPageText("data/other/a3.t");
		showEquipInfo(GameEngine.party[engine.sceneId].equipment[GameEngine.listCursors[0][0]], GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 6], GameEngine.party[engine.sceneId].equipment[(GameEngine.listCursors[0][0] << 1) + 7], false);
		clearCache();
	}

	private void returnToEquipSlots() {
		engine.target = -1;
		fillStats(null, 0);
		showStats(engine.sceneId);
		showSlotDetail(engine.sceneId, GameEngine.listCursors[0][0]);
		engine.clampHpMp(engine.sceneId);
		GameEngine.listCursors[1][0] = -1;

		engine.loadPageText("data/other/a3.t");
	}

	private void openSkillScreen() {
		engine.sceneId = lowestSetBit();
		engine.subMode = -1;
		GameEngine.listCursors[0][0] = 0;
		GameEngine.listCursors[0][1] = 0;
		engine.visibleRows = 9;
		engine.loadPageText("data/other/a4.t");
		engine.setScrollText(GameEngine.pageText2[GameEngine.party[engine.sceneId].attributes[3]].toString(), 25, 1, 18);
	}

	/* Cache Copy / Load */

	public final byte[] getCachedBytes(int index) {
		return (byte[]) cache.elementAt(index);
	}

	public final void clearCache() {
		if (null == cache) {
			cache = new Vector();
		}
		cache.removeAllElements();
	}

	private void showMemberStats(int index) {
		engine.setPageText(GameEngine.party[index].stats[4] + "#n" + GameEngine.party[index].stats[5] + "#n" + GameEngine.party[index].stats[6] + "#n" + GameEngine.party[index].stats[7] + "#n" + GameEngine.party[index].stats[8] + "#n" + GameEngine.party[index].stats[9], 320, 1);
	}

	/**
	 * Displays a character's base stats.
	 *
	 * @param index The character index.
	 */
	public final void showStats(int index) {
		StringBuffer informationPanel = new StringBuffer();
		for (byte statIndex = 0; statIndex < 8; statIndex++) {
			// Shows each base stat (stats[2..9]) plus the preview delta. fillStats must have run
			// first so that statDeltas is not null.
			informationPanel.append(new StringBuffer().append(GameEngine.party[index].stats[statIndex + 2] + statDeltas[statIndex]).append("#n").toString());
		}
		engine.setPageText(informationPanel.toString(), 320, 1);
	}

	public final void fillStats(byte[] data, int slot) {
		if (null == statDeltas) {
			statDeltas = new short[8];
		} else {
			for (byte index = 0; index < statDeltas.length; index++) {
				statDeltas[index] = 0;
			}
			if (null != data && slot < 4) {
				if (data[0] == -1) {//UNEQUIP
					engine.applyBonus(statDeltas, 2, engine.sceneId, slot, -1, 0, 0, 1, true);
				} else {//EQUIP
					engine.applyBonus(statDeltas, 2, engine.sceneId, slot, data[0], data[1], data[2], 1, true);
				}
			}
		}
	}

	/* Save Game */


	private void finishSave() {
		engine.saveGame();
		mode = 0;
		engine.showMessage("\u4fdd\u5b58\u8fdb\u5ea6\u5b8c\u6210", 0);
		GameEngine.menuData = null;
		GameEngine.pageText0 = null;
		GameEngine.game.playMusic(GameEngine.game.music.currentTrack, false);
	}

	public final void loadNames() {
		charNames = engine.splitLines(readSection(engine.readTextBlock(0), areaIndex));
		talkLines = engine.splitLines(readSection(engine.readTextBlock(1), areaIndex));
	}

	/* ---------------------------------------------------------------- */
	/*  Map loading, drawing, and object-layer management               */
	/* ---------------------------------------------------------------- */

	/**
	 * Loads and initializes the map system from resource data.
	 */
	private void loadMap() {
		loadMapArea();
		loadMapData(areaIndex);
	}

	/**
	 * Loads map area data and initializes tile graphics.
	 */
	private void loadMapArea() {
		engine.readOffset = 0;
		byte[] areaData = engine.loadResource("data/map/area.dat", -1);
		byte[] areaOffsets = engine.readByteArray(areaData);
		byte[][] areaMapInfo = engine.readByteMatrix(areaData);

		// The tile data is kept when the area at previousArea maps to the same map file as the new
		// area.
		if (null != images && areaOffsets[previousArea] == areaOffsets[areaIndex]) {
			return;
		}

		engine.readOffset = 0;
		tileMap = engine.readShortMatrix(
				engine.loadResource(new StringBuffer().append("data/map/").append(areaOffsets[areaIndex]).append(".data").toString(), -1), 1);
		images = null;
		images = new Image[areaMapInfo[areaOffsets[areaIndex]].length];
		for (byte tileIndex = 0; tileIndex < areaMapInfo[areaOffsets[areaIndex]].length; tileIndex++) {
			images[tileIndex] = engine.loadImageOrNull(
					new StringBuffer().append("data/map/").append(areaMapInfo[areaOffsets[areaIndex]][tileIndex]).toString());
		}
	}

	/**
	 * Loads map MID resource data.
	 *
	 * @param mapId the map identifier.
	 */
	private void loadMapData(int mapId) {
		DataInputStream dataStream = null;
		int blockCount = 0,
				currentPosition = 0;
		byte[] oneByte = new byte[2],
				fourBytes = new byte[4];

		int midCount = 0;
		groundTiles = null;
		overlayTiles = null;
		collisionMap = (short[][]) null;
		int pageCount = 0;
		try {
			dataStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/data/map/").append(mapId).append(".mid").toString()));
			dataStream.skip(6L);
			byte[] lengthBytes = new byte[dataStream.readByte()];
			dataStream.read(lengthBytes);
			dataStream.read(lengthBytes);
			mapCols = (byte) readLittleEndian(lengthBytes);
			dataStream.read(lengthBytes);
			mapRows = (byte) readLittleEndian(lengthBytes);
			collisionMap = new short[mapCols][mapRows];
			for (byte section = 0; section < 3; section++) {
				byte layerType = dataStream.readByte();
				dataStream.read(fourBytes);
				int count = (int) readLittleEndian(fourBytes);
				switch (layerType) {
				case 1:
					groundTiles = new short[count * 3];
					break;
				case 3:
					overlayTiles = new short[count * 3];
					break;
				default:
					break;
				}
				int total = count * 3;
				short pos = 0;
				while (pos < total) {
					dataStream.read(lengthBytes);
					short x = (short) readLittleEndian(lengthBytes);
					dataStream.read(lengthBytes);
					short y = (short) (mapRows - 1 - readLittleEndian(lengthBytes));
					dataStream.read(oneByte);
					short value = (short) readLittleEndian(oneByte);
					switch (layerType) {
					case 1: {
						groundTiles[pos++] = x;
						groundTiles[pos++] = y;
						groundTiles[pos++] = value;
						continue;
					}
					case 2: {
						// Type 2 entries go into the collisionMap grid instead of a list, but pos
						// still advances by 3 so the loop consumes exactly count entries.
						pos += 3;
						collisionMap[x][y] = (short) (value >> 3);
						continue;
					}
					case 3: {
						overlayTiles[pos++] = x;
						overlayTiles[pos++] = y;
						overlayTiles[pos++] = value;
						continue;
					}
					default: {
						continue;
					}
					}
				}
			}
			dataStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes a little-endian value of 1, 2, 4 or 8 bytes.
	 */
	public static final long readLittleEndian(byte[] b) {
		int result = 0;
		int length = b.length;
		for (int index = 0; index < length; index++) {
			switch (length) {
			case 4:
				result += (b[index] & 0xff) << (index * 8);
				break;
			case 2:
				result += (short) ((b[index] & 0xff) << (index * 8));
				break;
			case 1:
				result += (byte) ((b[index] & 0xff) << (index * 8));
				break;
			case 8:
				result = (int) ((long) result + ((b[index] & 0xff) << (index * 8)));
				break;
			}
		}
		return result;
	}

	/**
	 * Draws the map into the back buffer; after the first full draw, only the
	 * strips exposed by scrolling are redrawn.
	 *
	 * @param graphics Graphics context.
	 */
	public final void drawMap(Graphics graphics) {
		short prevScrollLimit = scrollTileX,
				prevScrollTileY = scrollTileY;

		if (cameraX >= 0) {
			scrollTileX = 0;
			cameraTileX = cameraX;
		} else {
			// A negative camera means the map is scrolled: the whole tiles become scrollTileX and
			// the remainder becomes the sub-tile offset. For cameraX = -37 that gives 2 and -5.
			scrollTileX = (short) (-cameraX / 16);
			cameraTileX = cameraX % 16;
		}
		if (cameraY >= 0) {
			scrollTileY = 0;
			cameraTileY = cameraY;
		} else {
			scrollTileY = (short) (-cameraY / 16);
			cameraTileY = cameraY % 16;
		}
		int pixelX = scrollTileX * 16,
				pixelY = scrollTileY * 16,
				viewRight = 0 + 336,
				viewBottom = 0 + 256;
		if (drawState == 0) {
			drawState = 1;
			drawTiles(groundTiles, images, pixelX, pixelY, tileMap, graphics, 0, 0, viewRight, viewBottom, true);
		} else if (scrollTileX != prevScrollLimit || scrollTileY != prevScrollTileY) {
			// The old content is shifted by whole tiles and only the strip that is exposed gets
			// redrawn. Moving scrollTileX from 2 to 3 shifts the image left by 16 and repaints x
			// 320..336.
			graphics.setClip(0, 0, viewRight, viewBottom);
			graphics.copyArea(0, 0, viewRight, viewBottom, -(scrollTileX -
					prevScrollLimit) * 16, -(scrollTileY -
					prevScrollTileY) * 16,
					0x14);
			if (scrollTileX < prevScrollLimit) {
				drawTiles(groundTiles, images, pixelX, pixelY, tileMap, graphics, 0, 0, -(scrollTileX -
						prevScrollLimit) * 16, viewBottom, true);

			} else if (scrollTileX > prevScrollLimit) {
				drawTiles(groundTiles, images, pixelX, pixelY, tileMap, graphics, 0 + viewRight - (scrollTileX -
						prevScrollLimit) * 16, 0, viewRight, viewBottom, true);
			}
			if (scrollTileY < prevScrollTileY) {
				drawTiles(groundTiles, images, pixelX, pixelY, tileMap, graphics, 0, 0, viewRight, -(scrollTileY -
						prevScrollTileY) * 16, true);
			} else if (scrollTileY > prevScrollTileY) {
				drawTiles(groundTiles, images, pixelX, pixelY, tileMap, graphics, 0, 0 + viewBottom - (scrollTileY -
						prevScrollTileY) * 16, viewRight, viewBottom, true);
			}
		}
		engine.drawImageAt(GameScreen.backBuffer, cameraTileX, cameraTileY, 0x14, 0);
	}

	/**
	 * Draws the tile entries (x, y, packed tile) that fall inside the clip
	 * rectangle, optionally clearing that rectangle first.
	 *
	 * @param set           Tile entries, three shorts each.
	 * @param tileSheet     Tile images.
	 * @param originX       Pixel offset X.
	 * @param originY       Pixel offset Y.
	 * @param tileDefs Tile definitions (image, source x, y, width, height).
	 * @param graphics      Graphics context.
	 * @param clipX         Clip left.
	 * @param clipY         Clip top.
	 * @param clipRight     Clip right.
	 * @param clipBottom    Clip bottom.
	 * @param clear         Whether to clear the clip rectangle first.
	 */
	public final void drawTiles(short[] set, Image[] tileSheet, int originX, int originY, short[][] tileDefs, Graphics graphics, int clipX, int clipY, int clipRight, int clipBottom, boolean clear) {
		if (null == set) {
			return;
		}
		originY -= 16;
		if (clear) {
			graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
			graphics.setColor(0);
			graphics.fillRect(clipX, clipY, clipRight - clipX, clipBottom - clipY);
		}
		int tileIndex = 0,
				quarterTurns = 0,
				screenX = 0,
				screenY = 0;
		for (int idx = 0; idx < set.length; idx += 3) {
			if (set[idx + 2] >= 0) {
				tileIndex = set[idx + 2] >> 3;
				quarterTurns = set[idx + 2] & 3;
				screenX = set[idx] * 16 - originX;
				screenY = set[idx + 1] * 16 - originY;
				short width, height;
				if (quarterTurns % 2 == 1) {
					width = tileDefs[tileIndex][4];
					height = tileDefs[tileIndex][3];
				} else {
					width = tileDefs[tileIndex][3];
					height = tileDefs[tileIndex][4];
				}
				if (screenX + width >= clipX &&
						screenX <= clipRight &&
						screenY >= clipY &&
						screenY - height <= clipBottom) {
					engine.drawRotatedImage(tileSheet[tileDefs[tileIndex][0]],
							tileDefs[tileIndex][1],
							tileDefs[tileIndex][2],
							tileDefs[tileIndex][3],
							tileDefs[tileIndex][4],
							screenX,
							screenY, 36, set[idx + 2] & 7,
							graphics);
				}
			}
		}
	}

	public final void loadNpc(String fileName, int slot, int set) {
		String path = new StringBuffer().append("data/npc").append(set).append("/").append(fileName).toString();
		byte[] data = engine.loadResource(new StringBuffer().append(path).append(".data").toString(), -1);
		engine.readOffset = 0;
		animations[set][slot] = AnimationSet.create(engine.loadImageOrNull(path), engine.readByteMatrix(data), engine.readByteCube(data), engine.readByteCube(data));
	}

	public final void switchNpcSet(int set) {
		if (set == npcId) {
			return;
		}
		npcId = (byte) set;
		String path = new StringBuffer().append("data/npc1/").append(set).toString();
		System.out.println(new StringBuffer().append("s:").append(path).toString());
		byte[] data = engine.loadResource(new StringBuffer().append(path).append(".data").toString(), -1);
		engine.readOffset = 0;
		animations[1][0].reload(engine.loadImageOrNull(path), engine.readByteMatrix(data), engine.readByteCube(data), engine.readByteCube(data));
	}

	public final void updateNpcCache() {
		byte[][] needed = new byte[3][];
		needed[0] = new byte[50];
		needed[1] = new byte[60];
		needed[2] = new byte[40];

		for (byte group = (byte) (actors.length - 1); group > -1; group--) {
			for (byte slot = (byte) (actors[group].length - 1); slot > -1; slot--) {
				// attributes[3] runs 1..3 and selects the set; attributes[2] is offset by 1, so -1 maps to
				// index 0. Sizes 50, 60 and 40 bound these indices.
				needed[actors[group][slot].attributes[3] - 1][actors[group][slot].attributes[2] + 1] = 1;
				if (group == 0) {
					// drawOrder[0] is the player marker (-1), followed by the group 0 slots in
					// order. drawOrder needs at least actors[0].length + 1 entries.
					drawOrder[slot + 1] = slot;
				}
			}
		}
		drawOrder[0] = -1;
		releaseUnused(50, 0, needed[0]);
		releaseUnused(60, 1, needed[1]);
		releaseUnused(40, 2, needed[2]);
	}

	private void releaseUnused(int count, int set, byte[] needed) {
		for (int animIndex = count - 1; animIndex > 0; animIndex--) {
			if (needed[animIndex] != 0) {
				if (null == animations[set][animIndex]) {
					loadNpc("" + animIndex, animIndex, set);
				}
			} else {
				animations[set][animIndex] = null;
			}
		}
	}

	private boolean isOnScreen(int x, int y) {
		if (cameraX + x * 16 < -64 ||
				cameraX + x * 16 > 336 + 32 ||
				cameraY + y * 16 < -64 ||
				cameraY + y * 16 > 256 + 32) {
			return false;
		}
		return true;
	}

	private void updateNpcs(Actor[] actors) {
		if (null == actors) {
			return;
		}
		for (byte index = 0; index < actors.length; index++) {
			if (actors[index].attributes[4] != 1 && actors[index].attributes[4] != 2) {
				advanceAnimation(actors, index);
			} else {
				if (isOnScreen(actors[index].attributes[0], actors[index].attributes[1])) {
					drawSprite(actors, index);
				}
				advanceAnimation(actors, index);
			}
		}
	}

	private void drawNpcs(Actor[] actors) {
		if (null == actors) {
			return;
		}
		for (byte order = 0; order < drawOrder.length; order++) {
			byte slot = drawOrder[order];
			// A -1 entry draws the player at its position plus (8, 15) when playerVisible.
			if (slot == -1) {
				if (playerVisible) {
					drawAnimation(cameraX + playerX + 8, cameraY + playerY + 15, pose, true);
				}
			} else {
				// Only actors whose attributes[4] is 1 or 2 are drawn. All actors still advance their
				// animation.
				if (actors[slot].attributes[4] != 1 && actors[slot].attributes[4] != 2) {
					advanceAnimation(actors, slot);
				} else {
					if (isOnScreen(actors[slot].attributes[0], actors[slot].attributes[1])) {
						if (!charNames[slot].equals("路人")) {
							engine.drawImageAt(engine.fingerImages[1], cameraX + actors[slot].attributes[0] * 16 + actors[slot].offsetX + 8, cameraY + actors[slot].attributes[1] * 16 + actors[slot].offsetY + 16, 33, 0);
						}
						drawSprite(actors, slot);
					}
					advanceAnimation(actors, slot);
				}
			}
		}
	}

	private void drawSprite(Actor[] actors, int index){

		byte spriteSet=(byte)(actors[index].attributes[3]-1);
		byte spriteIndex=(byte)(actors[index].attributes[2]+1);
		byte animId=actors[index].attributes[7];
		byte frameIdx=actors[index].frame;
		
		// A negative animation id means the sprite is drawn mirrored
		if(animId < 0){
			actors[index].direction=4;
			animId=(byte)-animId;
		}
		
		// Once the frame runs past the sequence end it wraps to 0. A attributes[8] of -4 then clears
		// attributes[8] and attributes[4] and skips drawing for this call. A queued animation is swapped in
		// and drawn at once. The recursion is one level deep, because the swap resets nextAnim to
		// 127.
		if(actors[index].frame >= animations[spriteSet][spriteIndex].sequences[animId].length){
			frameIdx=actors[index].frame=0;
			if(actors[index].attributes[8]==-4){
				actors[index].attributes[8]=0;
				actors[index].attributes[4]=0;
				return;
			}
			if(swapPendingAction(actors, index)){
				drawSprite(actors, index);
				return;
			}
		}
		engine.drawByteSprite(animations[spriteSet][spriteIndex].image, animations[spriteSet][spriteIndex].modules, animations[spriteSet][spriteIndex].frameRects, animations[spriteSet][spriteIndex].sequences[animId][frameIdx][0], cameraX+actors[index].attributes[0]*16+actors[index].offsetX+8, cameraY+actors[index].attributes[1]*16+actors[index].offsetY+15, (actors[index].direction == 4 ? 1 : 0));
	}
	
	private void advanceAnimation(Actor[] actors, int index){

		byte spriteSet=(byte)(actors[index].attributes[3]-1);
		byte spriteIndex=(byte)(actors[index].attributes[2]+1);
		byte animId=(byte)GameEngine.absValue(actors[index].attributes[7]);
		
		if(actors[index].frame >= animations[spriteSet][spriteIndex].sequences[animId].length){
			actors[index].frame=0;
			swapPendingAction(actors, index);
		}
		
		if(++actors[index].frameTick >= animations[spriteSet][spriteIndex].sequences[animId][actors[index].frame][1]){
			actors[index].frame++;
			actors[index].frameTick=0;
		}
	}

	// 127 marks that no animation is queued
	private boolean swapPendingAction(Actor[] actors, int index){
		if(actors[index].nextAnim != 127){
			actors[index].attributes[7] = actors[index].nextAnim;
			actors[index].nextAnim = 127;
			return true;
		}
		return false;
	}

	public final byte toByte(int value){
		return (byte)value;
	}

	public final String getCharacterName(int index){
		if(index == 0){
			return "塞西尔";
		}
		if(index == 1){
			return "凡恩";
		}
		if(index == 2){
			return "妮丝";
		}
		return "蕾莉亚";
	}

	public final void drawAnimation(int baseX, int baseY, int animId, boolean showShadow){
		if(animFrame3 >= animations[1][0].sequences[animId].length){
			animFrame3=0;
		}
		if(showShadow){
			engine.drawImageAt(engine.fingerImages[1], baseX, baseY+1, 33, 0);
		}
		engine.drawByteSprite(animations[1][0].image, animations[1][0].modules, animations[1][0].frameRects, animations[1][0].sequences[animId][animFrame3][0], baseX, baseY, (facing==4 ? 1 : 0));
		if(++animTick > animations[1][0].sequences[animId][animFrame3][1]){
			animFrame3++;
			animTick=0;
		}
	}
	
	// Insertion sort of the draw order by row; -1 stands for the player
	public final void sortDrawOrder(){
		if(null==actors){
			return;
		}
		byte outer, inner, tmp;
		for(outer=1; outer<drawOrder.length; outer++){
			for(inner=outer; inner>0; inner--){
				// The player's row comes from its pixel position nudged by the facing offset. For
				// example, playerY 47 facing down gives (47+1)/16 = row 3.
				byte rowA=(byte)(drawOrder[inner] == -1 ? (playerY+directionOffsets[facing][1])/16 : (int)actors[0][drawOrder[inner]].attributes[1]);
				byte rowB=(byte)(drawOrder[inner-1] == -1 ? (playerY+directionOffsets[facing][1])/16 : (int)actors[0][drawOrder[inner-1]].attributes[1]);
				if(rowA <= rowB){
					if(rowA != rowB || (rowA == rowB && drawOrder[inner-1] == -1)){
						tmp=drawOrder[inner];
						drawOrder[inner]=drawOrder[inner-1];
						drawOrder[inner-1]=tmp;
					}
				}else{
					break;
				}
			}
		}
	}
	
    public final void sortSlots(int slot){
        byte inner, outer;
        byte[] tmp;
        for(outer=1; engine.slotLists[slot].size() != 0 && outer < engine.slotLists[slot].size(); outer++){
            for(inner=outer; inner > 0 && engine.getSlotData(slot, inner)[0] < engine.getSlotData(slot, inner-1)[0]; inner--){
                tmp=engine.getSlotData(slot,inner);
                engine.slotLists[slot].setElementAt(engine.getSlotData(slot,inner-1), inner);
                engine.slotLists[slot].setElementAt(tmp, inner-1);
 		    }
        }
    }
	private void beginStep(){
		ticksPerTile=(byte)(16/moveSpeed);
		moveTick=0;
		setAnim(true);
		if(mode == 0 && engine.encounterKinds.length > 0){
			countEncounterStep();
		}
	}
	
	private void updateSprites(){
		byte i;
		byte dx, dy;
		for(i=0; i<actors[0].length; i++){
			updateBehaviour(actors[0][i], i);
			dx=0;
			dy=0;
			if(actors[0][i].offsetX != 0){
				dx=(byte)(actors[0][i].offsetX > 0 ? -actors[0][i].speed : (int)actors[0][i].speed);
				actors[0][i].offsetX+=dx;
			}
			if(actors[0][i].offsetY != 0){
				dy=(byte)(actors[0][i].offsetY > 0 ? -actors[0][i].speed : (int)actors[0][i].speed);
				actors[0][i].offsetY+=dy;
			}
			if(i == cameraTarget){
				scroll(actors[0][i].attributes[0]*16, actors[0][i].attributes[1]*16, dx, dy);
			}
		}
	}
	private void updateBehaviour(Actor actor, int index){

		if(actor.attributes[8] < 5){
			return;
		}
		if((actor.attributes[4] == 1 || actor.attributes[4] == 2)){
			if(mode == 1 && activeUnit == index){
				actor.attributes[7]=(byte)(GameEngine.absValue(actor.attributes[7])/3*3+(facing < 4 ? facing-1 : facing-2));
				if(facing == 3){
					actor.attributes[7] = (byte)-actor.attributes[7];
				}else{
					actor.direction=3;
				}
				return;
			}
			if(updateCooldown(actor, 30)){
				if(actor.horizontalPatrol){
					// attributes[8] values from 5 up select a pair in mapParams. For example, 6 uses
					// mapParams[3] when horizontalPatrol is set and mapParams[4] otherwise.
					patrolAlongX(actor, engine.areaParams[(actor.attributes[8]-5)*2+1]);
				}else{
					patrolAlongY(actor, engine.areaParams[(actor.attributes[8]-5)*2+2]);
				}
			}
		}
	}
	
	private boolean updateCooldown(Actor actor, int range){
		if(actor.moveCount == 0){
			if(actor.offsetX!=0 || actor.offsetY != 0){
				return false;
			}
			actor.horizontalPatrol=GameEngine.randomInt(100) < 50;
			if(GameEngine.randomInt(100) < 50){
				actor.moveCount=(byte)-(GameEngine.randomInt(range)+20);
				setFacing(actor, false);
				return false;
			}
		}else if(actor.moveCount < 0){
			actor.moveCount++;
			return false;
		}
		return true;
	}
	
	private boolean isWalkable(Actor actor, int dx, int dy){
		if(collisionMap[actor.attributes[0]+dx][actor.attributes[1]+dy] != 1 && (actor.attributes[0]+dx != playerX/16 || actor.attributes[1]+dy != playerY/16) && (actor.attributes[0]+dx*2 != playerX/16 || actor.attributes[1]+dy*2 != playerY/16)){
			return true;
		}
		return false;
	}

	private void patrolAlongY(Actor actor, int range){
		if(actor.moveCount == 0){
			actor.direction=GameEngine.randomInt(100) < 50 ? (byte)1 : (byte)2;
			if(actor.direction == 1){
				// The step count is bounded by homeY so that the patrol stays within
				// homeY..homeY+range.
				actor.moveCount=(byte)GameEngine.randomInt(actor.attributes[1]-actor.homeY+1);
			}
			if(actor.direction == 2){
				actor.moveCount=(byte)GameEngine.randomInt(range+actor.homeY-actor.attributes[1]+1);
			}
		}else if(actor.moveCount > 0 && actor.offsetY == 0){
			if(isWalkable(actor, 0, (actor.direction == 1 ? -1 : 1))){
				actor.attributes[1]+=(actor.direction == 1 ? -1 : 1);
				// The row changes at once and the pixel offset starts a full tile back. Moving up
				// gives attributes[1]-1 with offsetY 16, which updateSprites then walks to 0.
				actor.offsetY=(byte)(-directionOffsets[actor.direction][1]*16);
				actor.moveCount--;
				setFacing(actor, true);
			}else{
				actor.moveCount=-20;
				setFacing(actor, false);
			}
		}
	}
	private void patrolAlongX(Actor actor, int range){
		if(actor.moveCount == 0){
			actor.direction=GameEngine.randomInt(100) < 50 ? (byte)3 : (byte)4;
			if(actor.direction == 3){
				actor.moveCount=(byte)GameEngine.randomInt(actor.attributes[0]-actor.homeX+1);
			}
			if(actor.direction == 4){
				actor.moveCount=(byte)GameEngine.randomInt(range+actor.homeX-actor.attributes[0]+1);
			}
		}else if(actor.moveCount > 0 && actor.offsetX == 0){
			if(isWalkable(actor, (actor.direction == 3 ? -1 : 1), 0)){
				actor.attributes[0]+=(actor.direction == 3 ? -1 : 1);
				actor.offsetX=(byte)(-directionOffsets[actor.direction][0]*16);
				actor.moveCount--;
				setFacing(actor, true);
			}else{
				actor.moveCount=-20;
				setFacing(actor, false);
			}
		}
	}

	private boolean moveTo(Actor actor,  int targetCol,  int targetRow,  boolean updatePose){
		if(actor.attributes[0] == targetCol && actor.attributes[1] == targetRow && actor.offsetX == 0 && actor.offsetY == 0){
			if(updatePose){
				setFacing(actor, false);
			}
			return true;
		}
		byte dx=(byte)(actor.attributes[0]-targetCol);
		byte dy=(byte)(actor.attributes[1]-targetRow);
		if(dx != 0){
			if(actor.offsetX == 0){
				actor.attributes[0]+=(dx > 0 ? -1 : 1);
				actor.direction=(dx > 0 ? (byte)3 : (byte)4);
				actor.offsetX=(byte)(-directionOffsets[actor.direction][0]*16);
			}
		}else if(dy != 0 && actor.offsetY == 0){
			actor.attributes[1]+=(dy > 0 ? -1 : 1);
			actor.direction=(dy > 0 ? (byte)1 : (byte)2);
			actor.offsetY=(byte)(-directionOffsets[actor.direction][1]*16);
		}
		if(updatePose){
			setFacing(actor, true);
		}
		return false;
	}

	private void setFacing(Actor actor, boolean active){
		if(actor.direction == 2){
			actor.attributes[7]=(active ? (byte)3:(byte)0);
		}else if(actor.direction == 1){
			actor.attributes[7]=(active ? (byte)4:(byte)1);
		}else{
			actor.attributes[7]=(active ? (byte)5:(byte)2);
		}
	}

	private boolean tryChase(int targetCol,  int targetRow){
		if(playerX/16 == targetCol && playerY/16 == targetRow){
			// Chasing acts only after the current step has finished, which happens once moveTick
			// reaches ticksPerTile. The method returns true only on the target cell with the step
			// done.
			if(moveTick >= ticksPerTile){
				return true;
			}
		}else if(moveTick >= ticksPerTile){
			byte dx=(byte)(playerX/16-targetCol);
			byte dy=(byte)(playerY/16-targetRow);
			if(dx != 0){
				mapKey=(dx > 0 ? (byte)3 : (byte)4);
			}else if(dy != 0){
				mapKey=(dy > 0 ? (byte)1 : (byte)2);
			}
			handleMapKey();
			// When handleMapKey leaves probeResult at 1, the other axis is tried in the same call.
			if(probeResult == 1){
				if(mapKey != 3 && mapKey != 4){
					if(dx > 0){
						mapKey=3;
					}else{
						mapKey=4;
					}
				}else if(dy > 0){
					mapKey=1;
				}else{
					mapKey=2;
				}
				handleMapKey();
			}
		}
		return false;
	}

	private void drawFace(int x, int y, int anchor, int face){
		if(null!=faceImage){
			engine.drawImageAt(faceImage, x+faceX, y, anchor, engine.rotationTable[face]);
		}
		faceX=engine.approachTarget(faceX, 0, 20, false);
	}


	public final void setFace(int faceId, int faceMode){
		faceFlipped=true;
		if(faceId > -1){
			if(faceMode == 0){
				if(faceId == currentLeader){
					faceFlipped=false;
				}
			}else{
				faceFlipped=(faceMode == -1);
			}
			// The image is reloaded only when the face id changes; faceId holds the loaded id.
			// The new face slides in from ±50 pixels, and drawFace eases it back to 0.
			if(null == faceImage || this.faceId != faceId){
				faceX=(short)(faceFlipped ? 50:-50);
				this.faceId=(byte)faceId;
				faceImage=null;
				faceImage=engine.loadImageOrNull(new StringBuffer().append("data/face/").append(faceId).toString());
			}
		}else{
			clearFace();
		}
	}

	public final void clearFace(){
		faceImage=null;
	}

	private void loadMissionFlags(){
		byte[] tmp;
		if((tmp=engine.recordIO(6, null, 1))[0]==-1){
			flagData=null;
		}else{
			flagData=tmp;
		}
		if(null == flagData){
			flagData=new byte[20];
		}
	}

	private void openMissionList(int missionSet){
		// The list opens from mode 0 (or a forced paint) and switches tabs in its own mode 25.
		if(engine.inputState != -10 && mode != 0 && mode != 25){
			return;
		}
		engine.clearPendingKey();
		mode=25;
		engine.missionTab=(byte)missionSet;
		GameEngine.listCursors[0][1]=GameEngine.listCursors[0][0]=0;
		engine.readOffset=0;
		missionTexts=engine.readStringMatrix(engine.loadResource(new StringBuffer().append("data/mission").append(missionSet).append(".t").toString(), -1));
		engine.visibleRows=4;
		GameEngine.pageText0=null;
		if(missionSet == 1){
			byte count=0;
			byte i=0;
			// Only flagged entries are listed, and their indices are kept in sideMissionIds, with room
			// for 50.
			byte[] visibleItems=new byte[50];
			for(i=0; i<missionTexts.length; i++){
				if(isFlagSet(i)){
					visibleItems[count++]=i;
				}
			}
			sideMissionIds=null;
			sideMissionIds=new byte[count];
			System.arraycopy(visibleItems, 0, sideMissionIds, 0, sideMissionIds.length);
			if(sideMissionIds.length > 0){
				engine.setPageText(missionTexts[sideMissionIds[GameEngine.listCursors[0][0]]][1].toString(), 302, 0);
			}
			return;
		}
		GameEngine.listCursors[0][0]=flagData[14];
		if(flagData[14] >= engine.visibleRows){
			GameEngine.listCursors[0][1]=(byte)(GameEngine.listCursors[0][0]-engine.visibleRows+1);
		}else{
			GameEngine.listCursors[0][1]=0;
		}
		engine.setPageText(missionTexts[GameEngine.listCursors[0][0]][1].toString(), 302, 0);
	}

	// Flags are stored as bits; clearing a set flag also counts it in byte 15
	public final void setFlag(int index, boolean state){
		byte byteIndex=(byte)(index/8);
		byte bitIndex=(byte)(index%8);
		if(state){
			flagData[byteIndex]|=(1 << bitIndex);
		}else if(((int)flagData[byteIndex] & (1 << bitIndex))!=0){
			flagData[byteIndex]^=(1 << bitIndex);
			flagData[15]++;
		}
	}

	private boolean isFlagSet(int index){
		byte byteIndex = (byte)(index/8);
		byte bitIndex = (byte)(index%8);
		if (( (int)flagData[byteIndex] & (1 << bitIndex) )!=0){
			return true;
		}
		return false;
	}

	private void drawMissionMenu(){
		engine.fillRectColor(6108236, 0, 0, 320, 240);
		engine.drawTab(0, 21, 320, 18*(engine.visibleRows+1), 1);
		engine.drawTab(0, 21+18*(engine.visibleRows+1), 320, 219-18*(engine.visibleRows+1), 1);
		engine.drawBar(0, 20);
		engine.drawShadowText((engine.missionTab == 0 ? "主线剧情" : "分支任务"), 160, 1, 17, 9, 0);
		engine.drawArrowPair(106, 11, 108, true, true);
		if(GameEngine.pageText0 != null){
			engine.drawFingerSelector(8, 28, 295, 20, GameEngine.listCursors[0][0]-GameEngine.listCursors[0][1]);
			byte row;
			for(row=GameEngine.listCursors[0][1]; row<GameEngine.listCursors[0][1]+engine.visibleRows && row < (engine.missionTab == 0 ? flagData[14]+1:sideMissionIds.length); row++){
				engine.drawShadowText(new StringBuffer().append(row+1).append("" + "、").append(missionTexts[(engine.missionTab == 0 ? row : sideMissionIds[row])][0].toString()).toString(), 28, 24+20*(row-GameEngine.listCursors[0][1]), 0, (engine.missionTab == 0 && row != flagData[14] ? 12:0), 0);
			}
			engine.drawScrollBar(306, 28, engine.visibleRows*20-8, GameEngine.listCursors[0][0], (engine.missionTab == 0 ? flagData[14] : sideMissionIds.length-1));
			for(row=0; row<GameEngine.pageText0.length; row++){
				engine.drawTextWithMarkers(GameEngine.pageText0[row].toString(), 9, 28+18*(engine.visibleRows+1)+20*row, 12, 0);
			}
		}
		engine.drawSoftKeys(false, true);
	}

	private void handleMissionKey(int key){
		if(GameEngine.game.throttleKey()){
			return;
		}
		if(engine.isLeftRightKey(key)){
			engine.missionTab^=1;
			openMissionList(engine.missionTab);
			return;
		}
		if(engine.isUpDownKey(key)){
			byte maxRows=0;
			if(engine.missionTab == 0){
				maxRows=(byte)(flagData[14]+1 > missionTexts.length ? missionTexts.length:flagData[14]+1);
			}else{
				maxRows=(byte)sideMissionIds.length;
			}
			engine.updateIndex(GameEngine.listCursors[0], 0, maxRows, engine.visibleRows, key);
			if(engine.missionTab == 0){
				engine.setPageText(missionTexts[GameEngine.listCursors[0][0]][1].toString(), 302, 0);
			}else if(sideMissionIds.length > 0){
				engine.setPageText(missionTexts[sideMissionIds[GameEngine.listCursors[0][0]]][1].toString(), 302, 0);
			}else{
				GameEngine.pageText0=null;
			}
		}else if(key == -7 || key == 49 || key == 51){
			mode=0;
			sideMissionIds=null;
			missionTexts=(StringBuffer[][])null;
			GameEngine.pageText0=null;
			engine.clearPendingKey();
		}
	}

	private void openAreaMap(){
		engine.clearPendingKey();
		byte[] data=engine.loadResource("data/map.d", -1);
		engine.readOffset=0;
		overlayLayer=engine.readByteMatrix(data);
		tileInfo=engine.readByteMatrix(data);
		dialogLines=engine.readStringBuffers(data);
		mode=26;
		centerOnCurrentArea();
		engine.setScrollText("上下左右移动地图", 25, 1, 72);
	}

	// Finds the map holding the current area and centres the view on it
	private void centerOnCurrentArea(){
		mapRow=-1;
		currentTile=-1;
		mapX=mapY=0;
		byte row, col;
		for(row=0; row<overlayLayer.length; row++){
			for(col=2; col<overlayLayer[row].length; col++){
				if(areaIndex == overlayLayer[row][col]){
					currentTile=areaIndex;
					if(tileInfo[currentTile].length > 0){
						mapRow=row;
						mapX=(short)(160-(tileInfo[currentTile][0]+tileInfo[currentTile][2]/2)*cellWidth);
						mapY=(short)(120-(tileInfo[currentTile][1]+tileInfo[currentTile][3]/2)*cellHeight);
						return;
					}
				}
			}
		}
	}

	private void drawAreaMap(){
		byte i;
		engine.fillRectColor(10048308, 0, 0, 320, 240);
		engine.drawBar(0, 26);
		engine.drawBar(214, 26);
		engine.drawShadowText(new StringBuffer().append("该地图").append(engine.areaParams[0] == 0 ? "没有怪物" : new StringBuffer().append("怪物").append(engine.areaParams[0]).append("级左右").toString()).toString(), 160, 4, 17, 10, 0);
		if(mapRow == -1){
			engine.drawShadowText("该区域没有地图！", 160, 218, 17, 0, 0);
		}else{
			engine.drawScrollText(engine.wrappedLines, 218, 10, 0, true);
			graphics.clipRect(0, 26, 320, 188);
			for(i=2; i<overlayLayer[mapRow].length; i++){
				byte tileId=overlayLayer[mapRow][i];
				if(tileInfo[GameEngine.absValue(tileId)].length > 0){
					drawMapTile(2, 28, tileId, false);
				}
			}
			drawMapTile(2, 28, currentTile, true);
			graphics.setClip(0, 0, 320, 240);
		}
		engine.drawSoftKeys(false, true);
	}

	private void drawMapTile(int row, int col, int tileVal, boolean special){
		byte tileIdx=(byte)GameEngine.absValue(tileVal);
		if(special){
			engine.drawPulseBorder(0xffffff, tileInfo[tileIdx][0]*cellWidth+mapX+row, tileInfo[tileIdx][1]*cellHeight+mapY+col, tileInfo[tileIdx][2]*cellWidth, tileInfo[tileIdx][3]*cellHeight, 5);
			return;
		}else{
			engine.drawFramedBox(tileInfo[tileIdx][0]*cellWidth+mapX+row, tileInfo[tileIdx][1]*cellHeight+mapY+col, tileInfo[tileIdx][2]*cellWidth, tileInfo[tileIdx][3]*cellHeight, tileVal < 0);
			engine.drawWrappedText((tileVal < 0 ? dialogLines[tileInfo[tileIdx][4]].toString() : engine.placeNames[tileIdx].toString()), tileInfo[tileIdx][0]*cellWidth+mapX+row+tileInfo[tileIdx][2]*cellWidth/2, tileInfo[tileIdx][1]*cellHeight+col+mapY+2, 18, tileInfo[tileIdx][2]*cellWidth/18);
		}
	}

	private void handleAreaMapKey(int key, int offset){
		if(GameEngine.game.throttleKey()){
			return;
		}
		if(engine.isRightSoftKey(key) || key == 48){
			engine.clearPendingKey();
			mode=0;
			overlayLayer=(byte[][])null;
			tileInfo=(byte[][])null;
			dialogLines=null;
			return;
		}
		if(mapRow==-1)
			return;
		if(key == -3){
			if(mapX+offset < 0){
				mapX+=offset;
			}else{
				mapX=0;
			}
		} else if(key == -4){
			// MapX stays between 320-width*cellWidth and 0. A width of 20 gives -80..0.
			if(mapX-offset > 320-overlayLayer[mapRow][0]*cellWidth){
				mapX-=offset;
			}else{
				mapX=(short)(320-overlayLayer[mapRow][0]*cellWidth);
			}
		} else if(key == -1){
			if(mapY+offset < 0){
				mapY+=offset;
			}else{
				mapY=0;
			}
		} else if(key == -2){
			if(mapY-offset > 240-overlayLayer[mapRow][1]*cellHeight){
				mapY-=offset;
			}else{
				mapY=(short)(240-overlayLayer[mapRow][1]*cellHeight);
			}
		}
	}

    private void drawTransition() {
        // flash the screen white on every other frame while the counter runs down
        if (flashTicks > 0 && flashTicks-- % 2 == 0) {
            // With flashTicks starting at 4, the fill is drawn on the frames reading 4 and 2. The
            // decrement only runs while the value is positive, so it rests at 0.
            engine.fillRectColor(0xffffff, 0, 0, 320, 240);
        }

        if (barsShown) {

            graphics.setColor(0);

            // The top bar is 136 pixels tall and ends at barReach - barSlide. With
            // barReach 136 and barSlide 0 it covers 0-136 and the bottom bar covers
            // 104-240, so the screen is black. With both at 0 the bars sit off screen.
            graphics.fillRect(0, barReach - 136 - barSlide, 320, 136);


            // The bottom bar mirrors the top one and starts at 240 - (barReach - barSlide).
            graphics.fillRect(0, 240 - barReach + barSlide, 320, 136);

        }


        if (mode == 22) {
            // When stepPhase is 2, all rows are drawn at once and centred: 5 items give y = (240 -
            // 110) / 2 = 65. Otherwise rows are revealed one by one from y 45.
            drawMenuList(graphics, stepPhase == 2 ? (240 - GameEngine.pageText3.length * 22) >> 1 : 45, stepPhase == 2);
        }
    }

    // slides the dialog bars open or closed; true once the slide is done
    private boolean slideBars(int dir) {


        mode = 10;

        switch (dir) {
            case 0:
            case 1:
            case 2:

                barSlide = 0;
                barReach = (short) (dir == 1 ? 136 : 0);
                barsShown = dir == 1;

                return true;
            case 3:
            case 4:
            case 5:
            case 6:
                barsShown = true;
                // The start position is set only while barSlide is 0, which is also the
                // finished state, so a call after a slide ends begins a new one.
                if (barSlide == 0) {
                    if (dir == 6 || dir == 5) {
                        // Direction 5 starts with 80-pixel bars and ends at 40. Direction 6 starts
                        // at 40 and ends off screen, which is why only it leaves barsShown false.
                        barSlide = -40;
                        barReach = (short) (dir == 5 ? 40 : 0);
                    } else {
                        barReach = barSlide = (short) (dir == 4 ? 136 : 40);
                    }
                }


                barSlide = engine.approachTarget(barSlide, 0, 12, false);
                if (barSlide == 0) {
                    barsShown = dir != 6;
                    return true;
                }
                break;

            default:


        }


        return false;
    }

    public final void drawMenuList(final Graphics graphics, int topY, final boolean showAll) {
        final int firstRow;
        byte i;
        // With a back buffer image, the list starts 5 pixels below it and the topY argument is
        // ignored.
        topY = null != cgImage ? (cgImage.getHeight() + 5) : topY;

        if (null != cgImage) {

            i = 0;
            // First row kept in the window. Rows above it are drawn above topY and hidden by the
            // black fills. Without an image up to six rows show, e.g. revealRow 8 starts at row 3.
            firstRow = (byte) (revealRow - 1 > 0 ? (revealRow - 1) : 0);
        } else {
            i = 0;
            firstRow = (byte) (revealRow - 5 > 0 ? (revealRow - 5) : 0);
        }
        for (; ; i++) {
            if (showAll) {
                if (i >= GameEngine.pageText3.length) {
                    break;
                }
            } else if (revealRow < i || i >= GameEngine.pageText3.length) {
                break;
            }
            if (!showAll) {
                if (revealRow == i) {
                    // Only the row being revealed is clipped, to revealHalfWidth * 2 pixels wide, so it
                    // appears left to right.
                    graphics.setClip(0, topY + (i - firstRow) * 22, revealHalfWidth << 1, 22);
                }
                engine.drawTextWithMarkers(GameEngine.pageText3[i].toString(), 18, topY + (i - firstRow) * 22, 0, 0);
                graphics.setClip(0, 0, 320, 240);
            } else {
                final short width = (short) (engine.stringWidth(GameEngine.pageText3[i].toString()) - engine.measureMarkers(GameEngine.pageText3[i].toString()));
                engine.drawTextWithMarkers(GameEngine.pageText3[i].toString(), (320 - width) >> 1, topY + i * 22, 0, 0);
            }
        }
        if (!showAll) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 40);
            graphics.fillRect(0, 213, 320, 27);
        }
        if (GameEngine.pageText3 != null && revealRow == GameEngine.pageText3.length) {
            engine.drawButtonLabel(320 >> 1, 240 - 5, 33, 0);
        } else if (!showAll && (revealHalfWidth += 4) >= 160) {
            revealHalfWidth = 0;
            revealRow++;
        } else if (showAll) {
            // showAll shows every row at once, so revealRow jumps to the item count and the next
            // frame draws the next-page mark.
            revealRow = (byte) GameEngine.pageText3.length;
        }

        if (null != cgImage) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 170);
            graphics.drawImage(cgImage, 160, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // lowest of the first four bits set in flag 8, or 4 if none is set
    public final byte lowestSetBit() {
        byte i;
        for (i = 0; i < 4 && ((1 << i) & (engine.saveData[8])) == 0; i++) ;
        return i;
    }

    private void clearEquipSlots(final int memberIndex) {
        // Slots 0-3 go back as equipment with their two extra values at equipment[6 + 2i] and equipment[7
        // + 2i]; slot 3 uses 12 and 13. Slots 4 and 5 go back as one item of category 3. A slot
        // holding -1 is skipped.
        for (byte i = 0; i < 6; i++) {
            if (GameEngine.party[memberIndex].equipment[i] != -1) {
                if (i < 4) {
                    engine.addEquipment(GameEngine.party[memberIndex].equipment[i], GameEngine.party[memberIndex].equipment[i * 2 + 6], GameEngine.party[memberIndex].equipment[i * 2 + 7]);
                } else {
                    engine.addItem(3, GameEngine.party[memberIndex].equipment[i], 1);
                }
                GameEngine.party[memberIndex].equipment[i] = -1;
            }
        }
    }

    //绘制储物，背包箱(通用)
    private void drawStorageScreen() {
        engine.fillRectColor(0x995334, 0, 0, 320, 240);
        //tab
        engine.drawBar(4, 22);
        //bg top right
        engine.drawBar(218, 20);
        //bg
        engine.drawTab(3, 29, 314, 150, 1);

        //item frame
        engine.drawScrollBar(306, 46, 117, GameEngine.tabCursors[engine.sceneId][0], engine.slotLists[engine.sceneId].size() - 1);
        // tab names of bag,box
        drawTextRowsSelect(GameEngine.pageText0, 45, 6, 0, GameEngine.pageText0.length, 63, engine.sceneId);
        engine.drawArrowPair(4, 15, 310, true, true);
        if (engine.slotLists[engine.sceneId].size() > 0) {
            engine.drawItemList(GameEngine.tabCursors[engine.sceneId], 30, 32, engine.visibleRows, engine.slotLists[engine.sceneId].size(), engine.sceneId, -1, false);
            engine.drawScrollText(engine.wrappedLines, 180, 0, 0, true);
        }

        engine.drawShadowText(GameEngine.pageText0[engine.sceneId] + "背包容量：" + engine.countItems(engine.sceneId) + "/" + bagLimits[0], 160, 219, 0x11, 8, 0);


    }


    private void handleBagKey(final int i) {
        if (i == 51) {
            engine.clearPendingKey();
            engine.clearPages(4369);
            engine.returnToField(false);
            GameEngine.menuData = null;
            clearCache();
            return;
        }

        if (engine.isUpDownKey(i) && engine.countItems(engine.sceneId) > 0) {
            if (engine.popupIndex != -1) {
                engine.popupIndex = engine.cycleValue(engine.popupIndex, 0, GameEngine.pageText3.length - 1, i);
                return;
            }
            if (engine.subMode == -1) {
                engine.updateIndex(GameEngine.tabCursors[engine.sceneId], 0, engine.countItems(engine.sceneId), engine.visibleRows, i);
                showItemPopup(GameEngine.tabCursors[engine.sceneId][0], engine.sceneId, false);
                return;
            }

            if (engine.subMode == 1 || engine.subMode == 2) {
                if (cache.size() > 0) {
                    engine.updateIndex(GameEngine.listCursors[0], 0, cache.size(), engine.visibleRows, i);

                    showItemPopup(getCachedBytes(GameEngine.listCursors[0][0])[0], engine.subMode, false);
                    return;
                }

            }

        } else if (engine.isLeftRightKey(i) && engine.subMode == -1 && engine.popupIndex == -1) {
            GameEngine.listCursors[1][0] = -1;
            engine.sceneId = engine.cycleValue(engine.sceneId, 0, GameEngine.pageText0.length - 1, i);

            if (GameEngine.tabCursors[engine.sceneId][0] >= engine.countItems(engine.sceneId)) {
                engine.clampRange(GameEngine.tabCursors[engine.sceneId], engine.countItems(engine.sceneId), engine.visibleRows);
            }
            showItemPopup(GameEngine.tabCursors[engine.sceneId][0], engine.sceneId, true);
            if (engine.sceneId == 0 || engine.sceneId == 1 || engine.sceneId == 2) {
                sortSlots(engine.sceneId);

            }
            return;

        } else if (engine.isConfirmKey(i)) {
            engine.clearPendingKey();

            if (engine.subMode == -1 && engine.countItems(engine.sceneId) > 0) {
                if (engine.sceneId == 0) {

                    if (engine.canUseItem(engine.getSlotData(engine.sceneId, GameEngine.tabCursors[engine.sceneId][0])[0] + 28)) {
                        menuScreen = 8;
                        targetAction = 1;
                        engine.target = lowestSetBit();

                        GameEngine.listCursors[0][0] = engine.getSlotData(engine.sceneId, GameEngine.tabCursors[engine.sceneId][0])[0];

                        showItemPopup(GameEngine.tabCursors[engine.sceneId][0], engine.sceneId, false);
                    } else {
                        engine.showMessage("现在无法使用", 0);
                    }

                    return;
                }
                if (engine.sceneId == 1) {
                    handleCraftMenu(GameEngine.tabCursors[engine.sceneId][0]);
                    return;
                }
                if (engine.sceneId == 2) {
                    handleInlayMenu(GameEngine.tabCursors[engine.sceneId][0]);
                    return;
                }
            } else {
                if (null != cache && cache.size() > 0) {
                    if (engine.subMode == 2) {
                        handleInlayMenu(getCachedBytes(GameEngine.listCursors[0][0])[0]);
                        return;
                    }
                    if (engine.subMode == 1) {
                        //宝石合成菜单的选项
                        handleCraftMenu(getCachedBytes(GameEngine.listCursors[0][0])[0]);
                        return;
                    }
                }

            }

        } else if (i == -7) {
            engine.clearPendingKey();
            if (engine.subMode == -1 && engine.popupIndex == -1) {
                engine.clearPages(4369);
                GameEngine.menuData = null;
                clearCache();
                openGameMenu(2);
                repaintNow(24);
            } else {
                if (engine.subMode > -1) {
                    if (engine.confirmState == 0) {
                        if (engine.popupIndex == -1) {
                            engine.subMode = -1;
                            showItemPopup(GameEngine.tabCursors[engine.sceneId][0], engine.sceneId, false);
                        } else {
                            engine.popupIndex = -1;
                        }
                    } else {
                        engine.confirmState = 0;
                    }
                } else {
                    if (engine.confirmState == 0) {


                        if (engine.sceneId == 2) {
                            closeSubMenu();

                        } else if (engine.sceneId == 1) {
                            engine.popupIndex = -1;
                            GameEngine.listCursors[1][0] = -1;
                        }
                    } else {
                        engine.confirmState = 0;
                    }
                }

            }

        }


    }


    private void handleCraftMenu(final int gemPos) {
        if (engine.subMode == -1) {
            if (engine.popupIndex == -1) {
                engine.popupIndex = 0;


                final StringBuffer objects = new StringBuffer();
                if (engine.gemTable[engine.getSlotData(1, gemPos)[0]][1] != 2) {
                    objects.append("合成#n");
                }
                objects.append("返回");
                engine.setPageText(objects.toString(), 320, 3);
            } else {
                if (GameEngine.pageText3[engine.popupIndex].toString().equals("返回")) {
                    engine.popupIndex = -1;
                    GameEngine.listCursors[1][0] = -1;
                } else if (GameEngine.pageText3[engine.popupIndex].toString().equals("合成")) {
                    if (engine.confirmState != 1) {
                        engine.confirmState = 1;
                        engine.price = 500 * (engine.gemTable[engine.getSlotData(1, gemPos)[0]][1] + 2);
                    } else {
                        engine.confirmState = 0;
                        engine.popupIndex = -1;
                        if (engine.getSlotData(1, gemPos)[1] < 3) {
                            engine.showMessage("合成需要3个宝石", 0);
                            return;
                        }
                        if (engine.pay(1, (engine.getSlotData(1, gemPos)[0] + 1), false)) {
                            // Every read of the gem's slot data happens before removeItem takes the three
                            // gems away.
                            engine.showMessage("获得#8 " + engine.itemNames[1][engine.getSlotData(1, gemPos)[0] + 1] + " #0x1#n" + "失去" + "#8 " + engine.itemNames[1][engine.getSlotData(1, gemPos)[0]] + " #0x3", -1);
                            engine.addItem(1, engine.getSlotData(1, gemPos)[0] + 1, 1);
                            engine.removeItem(1, gemPos, 3);
                            engine.clampRange(GameEngine.tabCursors[engine.sceneId], engine.countItems(engine.sceneId), engine.visibleRows);
                        }

                    }
                } else if (GameEngine.pageText3[engine.popupIndex].toString().equals("镶嵌")) {
                    // Equipment selection is limited to pieces whose type matches this gem;
                    // listCursors[1][0] keeps the gem's list position.
                    engine.subMode = 2;
                    GameEngine.listCursors[0][0] = GameEngine.listCursors[0][1] = 0;
                    GameEngine.listCursors[1][0] = GameEngine.tabCursors[engine.sceneId][0];
                    engine.titleText = "镶嵌#8>选择装备";
                    engine.popupIndex = -1;
                    buildFilteredList(engine.gemTable[engine.getSlotData(1, GameEngine.listCursors[1][0])[0]][1], 2);
                    if (cache.size() > 0) {
                        showItemPopup(getCachedBytes(GameEngine.listCursors[0][0])[0], 2, false);

                    }

                }
            }
        } else {
            // The chosen cache position is kept in listCursors[1][0] and the socket popup opens for
            // the equipment under the main cursor.
            GameEngine.listCursors[1][0] = GameEngine.listCursors[0][0];
            engine.subMode = -1;
            engine.popupIndex = -1;
            handleInlayMenu(GameEngine.tabCursors[engine.sceneId][0]);
            showItemPopup(GameEngine.tabCursors[engine.sceneId][0], engine.sceneId, false);


        }
    }


    /**
     * cursors[1][0] is -1 before a choice, -2 while choosing a socket to empty, otherwise the
     * chosen gem. Socket fields 1 and 2 hold -2 for no socket, -1 for empty, or a gem id.
     */
    private void handleInlayMenu(final byte equipIndex) {
        if (engine.popupIndex == -1) {

            engine.popupIndex = 0;
            final StringBuffer objects = new StringBuffer();
            if (GameEngine.listCursors[1][0] == -1) {
                if (engine.hasSocket(engine.getSlotData(2, equipIndex)[1], engine.getSlotData(2, equipIndex)[2], 2)) {

                    objects.append("镶嵌#n取出#n");
                }
            } else {
                if (engine.getSlotData(2, equipIndex)[1] != -2) {
                    objects.append(engine.gemName(engine.getSlotData(2, equipIndex)[1]) + "#n");
                    if (engine.getSlotData(2, equipIndex)[2] != -2) {
                        objects.append(engine.gemName(engine.getSlotData(2, equipIndex)[2]) + "#n");
                        if (engine.getSlotData(2, equipIndex)[1] != -1 && engine.getSlotData(2, equipIndex)[2] == -1) {
                            engine.popupIndex = 1;
                        }
                    }
                }

            }
            objects.append("返回");
            engine.setPageText(objects.toString(), 320, 3);
        } else {
            if (GameEngine.pageText3[engine.popupIndex].toString().equals("返回")) {

                closeSubMenu();
            } else if (GameEngine.pageText3[engine.popupIndex].toString().equals("镶嵌")) {
                engine.subMode = 1;
                GameEngine.listCursors[0][0] = GameEngine.listCursors[0][1] = 0;
                engine.titleText = "镶嵌#8>选择宝石";
                engine.popupIndex = -1;
                buildFilteredList(engine.equipTable[engine.getSlotData(2, GameEngine.tabCursors[2][0])[0]][1], 1);
                if (cache.size() > 0) {
                    showItemPopup(getCachedBytes(GameEngine.listCursors[0][0])[0], 1, false);

                }

            } else if (GameEngine.pageText3[engine.popupIndex].toString().equals("取出")) {
                GameEngine.listCursors[1][0] = -2;
                engine.popupIndex = -1;
                handleInlayMenu(equipIndex);
            } else {
                if (GameEngine.listCursors[1][0] == -2) {
                    if (engine.getSlotData(2, equipIndex)[engine.popupIndex + 1] > -1) {
                        engine.addItem(1, engine.getSlotData(2, equipIndex)[engine.popupIndex + 1], 1);
                        engine.setGemSlot(equipIndex, -1, engine.popupIndex + 1);
                        engine.showMessage("宝石已经取出", 0);
                        GameEngine.listCursors[1][0] = -1;
                        engine.popupIndex = -1;
                        showItemFromBytes(engine.getSlotData(engine.sceneId, GameEngine.tabCursors[engine.sceneId][0]), true);

                    } else {
                        engine.showMessage("没有宝石无法取出", 0);
                    }
                    return;
                }


                if (engine.confirmState == 1) {
                    engine.confirmState = 0;
                    if (engine.pay(1, 1, true)) {
                        if (engine.subMode == 2) {
                            // In sub mode 2 listCursors[1][0] is already a gem position; otherwise
                            // it is a cache position that still has to be resolved.
                            moveGem(GameEngine.listCursors[1][0],equipIndex,engine.popupIndex);
                            engine.popupIndex = -1;
                            closeSubMenu();
                        } else {
                            moveGem(getCachedBytes(GameEngine.listCursors[1][0])[0],equipIndex,engine.popupIndex);
                            engine.popupIndex = -1;
                            showItemFromBytes(engine.getSlotData(2, equipIndex), true);
                        }
                        engine.showMessage("宝石已经镶嵌", 0);
                        GameEngine.listCursors[1][0] = -1;

                    } else {
                        engine.popupIndex = -1;
                    }
                } else {
                    engine.confirmState = 1;
                    if (engine.subMode == 2) {
                        engine.price = engine.getPrice(engine.getSlotData(1, GameEngine.listCursors[1][0])[0], 1, false);
                    } else {
                        engine.price = engine.getPrice(engine.getSlotData(1, getCachedBytes(GameEngine.listCursors[1][0])[0])[0], 1, false);
                    }

                }
            }
        }
    }

    private void moveGem(int from,int to,int socketIndex){
        if (engine.getSlotData(2, to)[socketIndex + 1] > -1) {
            //收回现在的宝石
            engine.addItem(1, engine.getSlotData(2, to)[socketIndex + 1], 1);
        }
        engine.setGemSlot(to, engine.getSlotData(1, from)[0], socketIndex + 1);
        engine.removeItem(1, from, 1);

    }
    private void closeSubMenu(){
        if (engine.subMode == 2) {
            if (engine.popupIndex == -1) {
                engine.subMode = -1;
                GameEngine.listCursors[1][0] = -1;
                engine.clampRange(GameEngine.tabCursors[engine.sceneId], engine.countItems(engine.sceneId), engine.visibleRows);

            } else {
                engine.popupIndex = -1;
            }
        } else {
            if (GameEngine.listCursors[1][0] > -1) {
                engine.subMode = 1;
                engine.titleText = "镶嵌#8>选择宝石";
            }
            GameEngine.listCursors[1][0] = -1;
            engine.popupIndex = -1;
        }
    }


    private void buildFilteredList(int subType, int tab) {
        clearCache();
        for (byte i = 0; i < engine.countItems(tab); i++) {
            if (tab == 2) {
                if (engine.equipTable[engine.getSlotData(2, i)[0]][1] == subType) {
                    cache.addElement(new byte[]{i});
                }
            } else {
                if (engine.gemTable[engine.getSlotData(1, i)[0]][1] == subType) {
                    cache.addElement(new byte[]{i});
                }
            }
        }

    }

    private void loadStorageCounts() {
        bagLimits = engine.recordIO(8, null, 1);


        if (bagLimits[0] == -1) {
            bagLimits = null;
            bagLimits = new byte[5];
            bagLimits[0] = 60;

        }
    }

    //商店
    private void openShopCategory(int tab) {
        menuScreen = 10;
        engine.setPageText("道具#n宝石#n装备#n饰品", 320, 0);
        engine.sceneId = (byte) tab;
        GameEngine.listCursors[0][0] = GameEngine.listCursors[0][1] = 0;
        engine.visibleRows = 6;
        engine.popupIndex = -1;

        engine.loadShop(100);
        if (engine.sceneId != 2) {

            engine.loadPageText("data/other/a" + engine.sceneId + ".t");
            engine.setScrollText(GameEngine.pageText2[engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]]].toString(), 25, 2, 18);
            return;

        }
        showEquipInfo(engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], -1, -1, false, true);


    }


    private void drawShopScreen() {
        engine.fillRectColor(0x995334, 0, 0, 320, 240);
        engine.drawBar(4, 22);
        engine.drawBar(216, 22);
        engine.drawTab(3, 29, 314, 140, 1);
        engine.drawScrollBar(306, 37, 123, GameEngine.listCursors[0][0], engine.shopItems[engine.sceneId].length - 1);
        engine.drawNumber("" + engine.gold, 125, 236, 0x1);
        drawTextRowsSelect(GameEngine.pageText0, 45 + 14, 6, 0, GameEngine.pageText0.length, 54, engine.sceneId);
        engine.drawArrowPair(4, 13, 310, true, true);
        engine.drawItemList(GameEngine.listCursors[0], 30, 37, engine.visibleRows, engine.shopItems[engine.sceneId].length, engine.sceneId, 3, true);

        engine.drawScrollText(engine.wrappedLines , 179, 0, 0, true);
        if (engine.popupIndex > -1) {
            engine.drawBuyBox(230 - 180, true, engine.sceneId, engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]]);
        }


    }

    private void handleShopKey(final int i) {
        if (engine.isLeftRightKey(i)) {
            if (engine.popupIndex == -1) {
                engine.sceneId = engine.cycleValue(engine.sceneId, 0, GameEngine.pageText0.length - 1, i);
                GameEngine.listCursors[0][0] = GameEngine.listCursors[0][1] = 0;
                if (engine.sceneId != 2) {
                    engine.loadPageText("data/other/a" + engine.sceneId + ".t");
                    engine.setScrollText(GameEngine.pageText2[engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]]].toString(), 25, 2, 18);
                    return;
                }
                showEquipSummary(engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], -1, -1, false, true);
                return;
            }

            if (engine.sceneId != 2) {
                engine.popupIndex = engine.cycleValue(engine.popupIndex, 1, 99, i);
                engine.price = engine.getPrice(engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], engine.sceneId, true) * engine.popupIndex;
                return;
            }
        } else if (engine.popupIndex == -1 && engine.isUpDownKey(i)) {
            engine.updateIndex(GameEngine.listCursors[0], 0, engine.shopItems[engine.sceneId].length, engine.visibleRows, i);
            if (engine.sceneId == 2) {
                showEquipSummary(engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], -1, -1, false, true);
                return;
            }
            engine.setScrollText(GameEngine.pageText2[engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]]].toString(), 25, 2, 18);
            return;
        } else {
            if (engine.isConfirmKey(i)) {
                if (engine.popupIndex == -1) {
                    engine.popupIndex = 1;
                    engine.price = engine.getPrice(engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], engine.sceneId, true);
                    return;
                }

                if (engine.popupIndex > 0) {
                    if (engine.sceneId != 2 && (engine.popupIndex + engine.getItemCount(engine.sceneId, engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]])) > 99) {
                        engine.showMessage("数量已到上限", 0);
                        return;
                    }

                    if (engine.pay(engine.sceneId, engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], false)) {
                        if (engine.sceneId == 2) {
                            engine.addEquipment(engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], -1, -1);
                        } else {
                            engine.addItem(engine.sceneId, engine.shopItems[engine.sceneId][GameEngine.listCursors[0][0]], engine.popupIndex);
                        }
                        engine.popupIndex = -1;
                        engine.showMessage("购买已成功", 0);
                        return;
                    }
                }
            } else if (i == -7) {
                if (engine.popupIndex != -1) {
                    engine.popupIndex = -1;
                } else {
                    openSystemMenu(2);
                    repaintNow(24);
                }

            }
        }
    }
}
