import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen{

	public Image[] images=null;
	/**
	 * Row is state[3]-1, so state[3] must be 1..3.
	 */
	public static AnimationSet[][] animations=new AnimationSet[3][];
	// Tile grid of the current map; 1 marks a blocked cell
	public short[][] animData=(short[][])null;
	
	public byte moveSpeed=4;

	private byte lastDir;
	private static Image cursorImage=null;
	private boolean faceFlipped=false;
	private byte cooldown=-1;
	private short faceX=0;
	private StringBuffer[][] itemNames;
	public byte[] flagData;
	public byte[] saveData;
	private byte[][] tileInfo;
	private byte[][] overlayLayer;
	private byte lastAction=-1;
	private byte tileWidth=20;
	private byte colLimit=22;
	private byte currentTile;
	private short mapX, mapY;
	private StringBuffer[] dialogLines;
	private byte endFlag=0;

	
	private byte[][] directionOffsets={ {0,0},{0,-1},{0,1},{-1,0},{1,0} };

    public boolean isBusy=false;
	private byte choiceIndex=0;
	private String currentName="";

	private void drawSprite(Actor[] actors, int index){

		byte charGroup=(byte)(actors[index].state[3]-1);
		byte speedGroup=(byte)(actors[index].state[2]+1);
		byte animId=actors[index].state[7];
		byte frameIdx=actors[index].frame;
		
		// A negative animation id means the sprite is drawn mirrored
		if(animId < 0){
			actors[index].direction=4;
			animId=(byte)-animId;
		}
		
		// Once the frame runs past the sequence end it wraps to 0. A state[8] of -4 then clears
		// state[8] and state[4] and skips drawing for this call. A queued animation is swapped in
		// and drawn at once. The recursion is one level deep, because the swap resets nextAnim to
		// 127.
		if(actors[index].frame >= animations[charGroup][speedGroup].sequences[animId].length){
			frameIdx=actors[index].frame=0;
			if(actors[index].state[8]==-4){
				actors[index].state[8]=0;
				actors[index].state[4]=0;
				return;
			}
			if(swapPendingAction(actors, index)){
				drawSprite(actors, index);
				return;
			}
		}
		// Sprites are anchored at the tile's horizontal centre (+8) and near its bottom (+15) of a
		// 16-pixel cell. The walking offset is added so a moving actor slides between cells.
		// Direction 4 selects the mirrored draw.
		engine.drawFrame(animations[charGroup][speedGroup].image, animations[charGroup][speedGroup].modules, animations[charGroup][speedGroup].frameRects, animations[charGroup][speedGroup].sequences[animId][frameIdx][0], cameraX+actors[index].state[0]*16+actors[index].offsetX+8, cameraY+actors[index].state[1]*16+actors[index].offsetY+15, (actors[index].direction == 4 ? 1 : 0));
	}
	
	private void advanceAnimation(Actor[] actors, int index){

		byte charGroup=(byte)(actors[index].state[3]-1);
		byte speedGroup=(byte)(actors[index].state[2]+1);
		byte animId=(byte)GameEngine.abs(actors[index].state[7]);
		
		if(actors[index].frame >= animations[charGroup][speedGroup].sequences[animId].length){
			actors[index].frame=0;
			swapPendingAction(actors, index);
		}
		
		// The second entry of each frame is its hold in ticks.
		if(++actors[index].frameTick >= animations[charGroup][speedGroup].sequences[animId][actors[index].frame][1]){
			actors[index].frame++;
			actors[index].frameTick=0;
		}
	}

	// 127 marks that no animation is queued
	private boolean swapPendingAction(Actor[] actors, int index){
		if(actors[index].nextAnim != 127){
			actors[index].state[7] = actors[index].nextAnim;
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
			engine.drawImage(engine.icons[1], baseX, baseY+1, 33, 0);
		}
		engine.drawFrame(animations[1][0].image, animations[1][0].modules, animations[1][0].frameRects, animations[1][0].sequences[animId][animFrame3][0], baseX, baseY, (facing==4 ? 1 : 0));
		// The hold uses >, so a duration of 3 lasts 4 calls. AdvanceAnimation uses >=, where the
		// same duration lasts 3.
		if(++animTick > animations[1][0].sequences[animId][animFrame3][1]){
			animFrame3++;
			animTick=0;
		}
	}
	
	
	public Graphics graphics;
	private short cursorX;
	private short boundRight;
	private short cursorY;
	private short mapCols;
	private short scrollLimit;
	private int detailX, detailY, cameraX, cameraY;
	private byte shakeStep;
	private byte fadeAlpha=100;
	private byte cursorRight;
	private byte cursor;
	private byte cursorDown;
	private byte activeUnit;
	public byte areaIndex=0;
	public byte hoverIndex=-1;
	public byte facing;
	public byte mode;
	private Actor[][] actorGroups=new Actor[3][];
	private byte[][] eventScripts;
	
	public Vector cache=new Vector();
	public String[] characterNames;
	
	private byte[] drawOrder;
	
	public byte currentLeader;
	public byte animFrame2=0;
	public byte animFrame3=0;
	public byte animTick=0;

	public GameEngine engine;

	// Insertion sort of the draw order by row; -1 stands for the player
	public final void sortDrawOrder(){
		if(null==actorGroups){
			return;
		}
		byte outer, inner, tmp;
		for(outer=1; outer<drawOrder.length; outer++){
			for(inner=outer; inner>0; inner--){
				// The player's row comes from its pixel position nudged by the facing offset. For
				// example, detailY 47 facing down gives (47+1)/16 = row 3.
				byte rowA=(byte)(drawOrder[inner] == -1 ? (detailY+directionOffsets[facing][1])/16 : (int)actorGroups[0][drawOrder[inner]].state[1]);
				byte rowB=(byte)(drawOrder[inner-1] == -1 ? (detailY+directionOffsets[facing][1])/16 : (int)actorGroups[0][drawOrder[inner-1]].state[1]);
				if(rowA <= rowB){
					// On equal rows the entries swap only when the earlier one is the player, so
					// the player always ends after actors on its own row.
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
        // The counters are bytes, so lists are sorted correctly only up to 127 entries. A strict <
        // keeps equal keys in their original order.
        for(outer=1; engine.slotLists[slot].size() != 0 && outer < engine.slotLists[slot].size(); outer++){
            for(inner=outer; inner > 0 && engine.slotEntry(slot, inner)[0] < engine.slotEntry(slot, inner-1)[0]; inner--){
                tmp=engine.slotEntry(slot,inner);
                engine.slotLists[slot].setElementAt(engine.slotEntry(slot,inner-1), inner);
                engine.slotLists[slot].setElementAt(tmp, inner-1);
 		    }
        }
    }
	private void beginTurn(){
		// MoveSpeed must divide 16. A value of 4 gives 4 steps per tile, and 0 would throw on
		// division.
		shakeStep=(byte)(16/moveSpeed);
		fadeAlpha=0;
		setAnim(true);
		if(mode == 0 && engine.eventQueue.length > 0){
			updateIdle();
		}
	}
	
	private void updateSprites(){
		byte i;
		byte dx, dy;
		for(i=0; i<actorGroups[0].length; i++){
			updateBehaviour(actorGroups[0][i], i);
			dx=0;
			dy=0;
			if(actorGroups[0][i].offsetX != 0){
				// Offsets shrink toward 0 by speed per tick. 16 at speed 4 takes 4 ticks.
				dx=(byte)(actorGroups[0][i].offsetX > 0 ? -actorGroups[0][i].speed : (int)actorGroups[0][i].speed);
				actorGroups[0][i].offsetX+=dx;
			}
			if(actorGroups[0][i].offsetY != 0){
				dy=(byte)(actorGroups[0][i].offsetY > 0 ? -actorGroups[0][i].speed : (int)actorGroups[0][i].speed);
				actorGroups[0][i].offsetY+=dy;
			}
			if(i == hoverIndex){
				// Only the hovered actor scrolls the view, by the step just applied.
				scroll(actorGroups[0][i].state[0]*16, actorGroups[0][i].state[1]*16, dx, dy);
			}
		}
	}
	private void updateBehaviour(Actor actor, int index){

		if(actor.state[8] < 5){
			return;
		}
		if((actor.state[4] == 1 || actor.state[4] == 2)){
			if(mode == 1 && activeUnit == index){
				// This keeps the group of three animation ids and picks the slot from facing: 1→0,
				// 2→1, 3 and 4→2. Facing 3 negates the id so drawSprite mirrors the slot 2 frames.
				actor.state[7]=(byte)(GameEngine.abs(actor.state[7])/3*3+(facing < 4 ? facing-1 : facing-2));
				if(facing == 3){
					actor.state[7] = (byte)-actor.state[7];
				}else{
					actor.direction=3;
				}
				return;
			}
			if(updateCooldown(actor, 30)){
				if(actor.horizontalPatrol){
					// State[8] values from 5 up select a pair in mapParams. For example, 6 uses
					// mapParams[3] when horizontalPatrol is set and mapParams[4] otherwise.
					patrolVertical(actor, engine.mapParams[(actor.state[8]-5)*2+1]);
				}else{
					patrolHorizontal(actor, engine.mapParams[(actor.state[8]-5)*2+2]);
				}
			}
		}
	}
	
	private boolean updateCooldown(Actor actor, int range){
		// New plans are chosen only at rest, so a half-finished slide is never interrupted.
		if(actor.moveCount == 0){
			if(actor.offsetX!=0 || actor.offsetY != 0){
				return false;
			}
			actor.horizontalPatrol=GameEngine.random(100) < 50;
			if(GameEngine.random(100) < 50){
				// A negative moveCount is a pause that counts up to 0. With range 30, the pause is
				// random(30)+20 ticks.
				actor.moveCount=(byte)-(GameEngine.random(range)+20);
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
		// The target cell must not be blocked and must not be the player's cell. The cell two
		// steps ahead must not be the player's cell either, so patrollers stop a tile short of the
		// player. Indices are not range-checked here.
		if(animData[actor.state[0]+dx][actor.state[1]+dy] != 1 && (actor.state[0]+dx != detailX/16 || actor.state[1]+dy != detailY/16) && (actor.state[0]+dx*2 != detailX/16 || actor.state[1]+dy*2 != detailY/16)){
			return true;
		}
		return false;
	}

	private void patrolHorizontal(Actor actor, int range){
		if(actor.moveCount == 0){
			actor.direction=GameEngine.random(100) < 50 ? (byte)1 : (byte)2;
			if(actor.direction == 1){
				// The step count is bounded by homeRow so that the patrol stays within
				// homeRow..homeRow+range.
				actor.moveCount=(byte)GameEngine.random(actor.state[1]-actor.homeRow+1);
			}
			if(actor.direction == 2){
				actor.moveCount=(byte)GameEngine.random(range+actor.homeRow-actor.state[1]+1);
			}
		}else if(actor.moveCount > 0 && actor.offsetY == 0){
			if(isWalkable(actor, 0, (actor.direction == 1 ? -1 : 1))){
				actor.state[1]+=(actor.direction == 1 ? -1 : 1);
				// The row changes at once and the pixel offset starts a full tile back. Moving up
				// gives state[1]-1 with offsetY 16, which updateSprites then walks to 0.
				actor.offsetY=(byte)(-directionOffsets[actor.direction][1]*16);
				actor.moveCount--;
				setFacing(actor, true);
			}else{
				// A blocked step turns into a 20-tick standing pause.
				actor.moveCount=-20;
				setFacing(actor, false);
			}
		}
	}
	private void patrolVertical(Actor actor, int range){
		if(actor.moveCount == 0){
			actor.direction=GameEngine.random(100) < 50 ? (byte)3 : (byte)4;
			if(actor.direction == 3){
				actor.moveCount=(byte)GameEngine.random(actor.state[0]-actor.homeCol+1);
			}
			if(actor.direction == 4){
				actor.moveCount=(byte)GameEngine.random(range+actor.homeCol-actor.state[0]+1);
			}
		}else if(actor.moveCount > 0 && actor.offsetX == 0){
			if(isWalkable(actor, (actor.direction == 3 ? -1 : 1), 0)){
				actor.state[0]+=(actor.direction == 3 ? -1 : 1);
				actor.offsetX=(byte)(-directionOffsets[actor.direction][0]*16);
				actor.moveCount--;
				setFacing(actor, true);
			}else{
				actor.moveCount=-20;
				setFacing(actor, false);
			}
		}
	}

	/**
	 * This moves one cell at a time, finishing the column first and then the row. It returns true
	 * only on the target with both offsets at zero.
	 */
	private boolean moveTo(Actor actor,  int targetCol,  int targetRow,  boolean checkArrival){
		if(actor.state[0] == targetCol && actor.state[1] == targetRow && actor.offsetX == 0 && actor.offsetY == 0){
			if(checkArrival){
				setFacing(actor, false);
			}
			return true;
		}
		byte dx=(byte)(actor.state[0]-targetCol);
		byte dy=(byte)(actor.state[1]-targetRow);
		if(dx != 0){
			if(actor.offsetX == 0){
				actor.state[0]+=(dx > 0 ? -1 : 1);
				actor.direction=(dx > 0 ? (byte)3 : (byte)4);
				actor.offsetX=(byte)(-directionOffsets[actor.direction][0]*16);
			}
		}else if(dy != 0 && actor.offsetY == 0){
			actor.state[1]+=(dy > 0 ? -1 : 1);
			actor.direction=(dy > 0 ? (byte)1 : (byte)2);
			actor.offsetY=(byte)(-directionOffsets[actor.direction][1]*16);
		}
		if(checkArrival){
			setFacing(actor, true);
		}
		return false;
	}

	/**
	 * Direction 2 maps to 0 or 3, direction 1 to 1 or 4, and any other to 2 or 5. The higher value
	 * is the walking set.
	 */
	private void setFacing(Actor actor, boolean active){
		if(actor.direction == 2){
			actor.state[7]=(active ? (byte)3:(byte)0);
		}else if(actor.direction == 1){
			actor.state[7]=(active ? (byte)4:(byte)1);
		}else{
			actor.state[7]=(active ? (byte)5:(byte)2);
		}
	}

	private boolean tryChase(int targetCol,  int targetRow){
		if(detailX/16 == targetCol && detailY/16 == targetRow){
			// Chasing acts only after the current step has finished, which happens once fadeAlpha
			// reaches shakeStep. The method returns true only on the target cell with the step
			// done.
			if(fadeAlpha >= shakeStep){
				return true;
			}
		}else if(fadeAlpha >= shakeStep){
			byte dx=(byte)(detailX/16-targetCol);
			byte dy=(byte)(detailY/16-targetRow);
			if(dx != 0){
				cursorRight=(dx > 0 ? (byte)3 : (byte)4);
			}else if(dy != 0){
				cursorRight=(dy > 0 ? (byte)1 : (byte)2);
			}
			handleKey();
			// When handleKey leaves choiceIndex at 1, the other axis is tried in the same call.
			if(choiceIndex == 1){
				if(cursorRight != 3 && cursorRight != 4){
					if(dx > 0){
						cursorRight=3;
					}else{
						cursorRight=4;
					}
				}else if(dy > 0){
					cursorRight=1;
				}else{
					cursorRight=2;
				}
				handleKey();
			}
		}
		return false;
	}

	private void drawFace(int x, int y, int anchor, int face){
		if(null!=cursorImage){
			engine.drawImage(cursorImage, x+faceX, y, anchor, engine.transforms[face]);
		}
		faceX=engine.approach(faceX, 0, 20, false);
	}


	public final void setFace(int faceId, int faceMode){
		faceFlipped=true;
		if(faceId > -1){
			// In mode 0 the face is flipped unless it belongs to the leader. A mode of -1 flips
			// it, and any other mode leaves it unflipped.
			if(faceMode == 0){
				if(faceId == currentLeader){
					faceFlipped=false;
				}
			}else{
				faceFlipped=(faceMode == -1);
			}
			// The image is reloaded only when the face id changes; cooldown holds the loaded id.
			// The new face slides in from ±50 pixels, and drawFace eases it back to 0.
			if(null == cursorImage || cooldown != faceId){
				faceX=(short)(faceFlipped ? 50:-50);
				cooldown=(byte)faceId;
				cursorImage=null;
				cursorImage=engine.loadImage(new StringBuffer().append("data/face/").append(faceId).toString());
			}
		}else{
			clearFace();
		}
	}

	public final void clearFace(){
		cursorImage=null;
	}

	private void loadSaveData(){
		byte[] tmp;
		// A first byte of -1 means there is no stored record, so the code falls back to 20 zero
		// bytes.
		if((tmp=engine.readRecord(6, null, 1))[0]==-1){
			flagData=null;
		}else{
			flagData=tmp;
		}
		if(null == flagData){
			flagData=new byte[20];
		}
	}

	private void startMission(int missionSet){
		// This returns only when both conditions hold, so mode 0 can always open the list.
		if(engine.screenState != -10 && mode != 0){
			return;
		}
		engine.resetInput();
		mode=25;
		engine.missionTab=(byte)missionSet;
		GameEngine.listCursors[0][1]=GameEngine.listCursors[0][0]=0;
		engine.readOffset=0;
		byte[] data=engine.loadData(new StringBuffer().append("data/mission").append(missionSet).append(".t").toString(), -1);
		itemNames=engine.readTextTable(data);
		engine.visibleRows=4;
		GameEngine.textLines=null;
		if(missionSet == 1){
			byte count=0;
			byte i=0;
			// Only flagged entries are listed, and their indices are kept in saveData, with room
			// for 50.
			byte[] visibleItems=new byte[50];
			for(i=0; i<itemNames.length; i++){
				if(isFlagSet(i)){
					visibleItems[count++]=i;
				}
			}
			saveData=null;
			saveData=new byte[count];
			System.arraycopy(visibleItems, 0, saveData, 0, saveData.length);
			if(saveData.length > 0){
				engine.wrapText(itemNames[saveData[GameEngine.listCursors[0][0]]][1].toString(), 302, 0);
			}
			return;
		}
		// The cursor starts on the latest main entry and scrolls so that entry is the last visible
		// row. For example, flagData[14] 6 with 4 rows gives a top row of 3.
		GameEngine.listCursors[0][0]=flagData[14];
		if(flagData[14] >= engine.visibleRows){
			GameEngine.listCursors[0][1]=(byte)(GameEngine.listCursors[0][0]-engine.visibleRows+1);
		}else{
			GameEngine.listCursors[0][1]=0;
		}
		engine.wrapText(itemNames[GameEngine.listCursors[0][0]][1].toString(), 302, 0);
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
		engine.fillRect(6108236, 0, 0, 320, 240);
		engine.drawPanel(0, 21, 320, 18*(engine.visibleRows+1), 1);
		engine.drawPanel(0, 21+18*(engine.visibleRows+1), 320, 219-18*(engine.visibleRows+1), 1);
		engine.drawBar(0, 20);
		engine.drawText((engine.missionTab == 0 ? "主线剧情" : "分支任务"), 160, 1, 17, 9, 0);
		engine.drawSoftKeys(106, 11, 108, true, true);
		if(GameEngine.textLines != null){
			engine.drawHighlight(8, 28, 295, 20, GameEngine.listCursors[0][0]-GameEngine.listCursors[0][1]);
			byte row;
			for(row=GameEngine.listCursors[0][1]; row<GameEngine.listCursors[0][1]+engine.visibleRows && row < (engine.missionTab == 0 ? flagData[14]+1:saveData.length); row++){
				// Main entries before the current one are drawn in colour 12.
				engine.drawText(new StringBuffer().append(row+1).append("" + "、").append(itemNames[(engine.missionTab == 0 ? row : saveData[row])][0].toString()).toString(), 28, 24+20*(row-GameEngine.listCursors[0][1]), 0, (engine.missionTab == 0 && row != flagData[14] ? 12:0), 0);
			}
			engine.drawScrollBar(306, 28, engine.visibleRows*20-8, GameEngine.listCursors[0][0], (engine.missionTab == 0 ? flagData[14] : saveData.length-1));
			for(row=0; row<GameEngine.textLines.length; row++){
				engine.drawTextLine(GameEngine.textLines[row].toString(), 9, 28+18*(engine.visibleRows+1)+20*row, 12, 0);
			}
		}
		engine.finishFrame(false, true);
	}

	private void handleMissionKey(int key){
		if(GameEngine.instance.isBlocked()){
			return;
		}
		if(engine.isTabKey(key)){
			engine.missionTab^=1;
			startMission(engine.missionTab);
			return;
		}
		if(engine.isNavKey(key)){
			byte maxRows=0;
			if(engine.missionTab == 0){
				// The row count is clamped to the number of loaded entries.
				maxRows=(byte)(flagData[14]+1 > itemNames.length ? itemNames.length:flagData[14]+1);
			}else{
				maxRows=(byte)saveData.length;
			}
			engine.moveCursor(GameEngine.listCursors[0], 0, maxRows, engine.visibleRows, key);
			if(engine.missionTab == 0){
				engine.wrapText(itemNames[GameEngine.listCursors[0][0]][1].toString(), 302, 0);
			}else if(saveData.length > 0){
				engine.wrapText(itemNames[saveData[GameEngine.listCursors[0][0]]][1].toString(), 302, 0);
			}else{
				GameEngine.textLines=null;
			}
		}else if(key == -7 || key == 49 || key == 51){
			mode=0;
			saveData=null;
			itemNames=(StringBuffer[][])null;
			GameEngine.textLines=null;
			engine.resetInput();
		}
	}

	private void loadMap2(){
		engine.resetInput();
		byte[] data=engine.loadData("data/map.d", -1);
		engine.readOffset=0;
		overlayLayer=engine.readByteTable(data);
		tileInfo=engine.readByteTable(data);
		dialogLines=engine.readStringList(data);
		mode=26;
		findMapTile();
		engine.showHint("上下左右移动地图", 25, 1, 72);
	}

	// Finds the map holding the current area and centres the view on it
	private void findMapTile(){
		lastAction=-1;
		currentTile=-1;
		mapX=mapY=0;
		byte row, col;
		for(row=0; row<overlayLayer.length; row++){
			// Columns 0 and 1 of each row hold the map's width and height in tiles. Area ids start
			// at column 2.
			for(col=2; col<overlayLayer[row].length; col++){
				if(areaIndex == overlayLayer[row][col]){
					currentTile=areaIndex;
					if(tileInfo[currentTile].length > 0){
						lastAction=row;
						// This centres the area's block on the 320x240 screen. For example, x 3
						// and width 4 give 160-(3+2)*20 = 60.
						mapX=(short)(160-(tileInfo[currentTile][0]+tileInfo[currentTile][2]/2)*tileWidth);
						mapY=(short)(120-(tileInfo[currentTile][1]+tileInfo[currentTile][3]/2)*colLimit);
						return;
					}
				}
			}
		}
	}

	private void drawMap(){
		byte i;
		engine.fillRect(10048308, 0, 0, 320, 240);
		engine.drawBar(0, 26);
		engine.drawBar(214, 26);
		engine.drawText(new StringBuffer().append("该地图").append(engine.mapParams[0] == 0 ? "没有怪物" : new StringBuffer().append("怪物").append(engine.mapParams[0]).append("级左右").toString()).toString(), 160, 4, 17, 10, 0);
		if(lastAction == -1){
			engine.drawText("该区域没有地图！", 160, 218, 17, 0, 0);
		}else{
			engine.drawLabel(engine.areaLabel, 218, 10, 0, true);
			graphics.clipRect(0, 26, 320, 188);
			for(i=2; i<overlayLayer[lastAction].length; i++){
				byte tileId=overlayLayer[lastAction][i];
				// A negative tile id draws the alternate block style, labelled from dialogLines
				// rather than the area name.
				if(tileInfo[GameEngine.abs(tileId)].length > 0){
					drawMapTile(2, 28, tileId, false);
				}
			}
			// The current area's outline is drawn last so it stays on top.
			drawMapTile(2, 28, currentTile, true);
			graphics.setClip(0, 0, 320, 240);
		}
		engine.finishFrame(false, true);
	}

	private void drawMapTile(int row, int col, int tileVal, boolean special){
		byte tileIdx=(byte)GameEngine.abs(tileVal);
		if(special){
			engine.drawOutline(0xffffff, tileInfo[tileIdx][0]*tileWidth+mapX+row, tileInfo[tileIdx][1]*colLimit+mapY+col, tileInfo[tileIdx][2]*tileWidth, tileInfo[tileIdx][3]*colLimit, 5);
			return;
		}else{
			engine.drawMapBlock(tileInfo[tileIdx][0]*tileWidth+mapX+row, tileInfo[tileIdx][1]*colLimit+mapY+col, tileInfo[tileIdx][2]*tileWidth, tileInfo[tileIdx][3]*colLimit, tileVal < 0);
			engine.drawFittedText((tileVal < 0 ? dialogLines[tileInfo[tileIdx][4]].toString() : engine.areaNames[tileIdx].toString()), tileInfo[tileIdx][0]*tileWidth+mapX+row+tileInfo[tileIdx][2]*tileWidth/2, tileInfo[tileIdx][1]*colLimit+col+mapY+2, 18, tileInfo[tileIdx][2]*tileWidth/18);
		}
	}

	private void handleMapKey(int key, int offset){
		if(engine.handleSystemKey(key)){
			return;
		}
		if(engine.isBackKey(key) || key == 48){
			engine.resetInput();
			mode=0;
			overlayLayer=(byte[][])null;
			tileInfo=(byte[][])null;
			dialogLines=null;
			return;
		}
		if(lastAction==-1)
			return;
		if(key == -3){
			if(mapX+offset < 0){
				mapX+=offset;
			}else{
				mapX=0;
			}
		} else if(key == -4){
			// MapX stays between 320-width*tileWidth and 0. A width of 20 gives -80..0.
			if(mapX-offset > 320-overlayLayer[lastAction][0]*tileWidth){
				mapX-=offset;
			}else{
				mapX=(short)(320-overlayLayer[lastAction][0]*tileWidth);
			}
		} else if(key == -1){
			if(mapY+offset < 0){
				mapY+=offset;
			}else{
				mapY=0;
			}
		} else if(key == -2){
			if(mapY-offset > 240-overlayLayer[lastAction][1]*colLimit){
				mapY-=offset;
			}else{
				mapY=(short)(240-overlayLayer[lastAction][1]*colLimit);
			}
		}
	}

}
