import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
  public Graphics graphics;
  private short cursorX;
  private short boundRight;
  private short cursorY;
  private short boundBottom;
  private short mapCols;
  private short mapRows;
  private short mapDepth;
  private int detailX;
  private int detailY;
  private int cameraX;
  private int cameraY;
  private byte cursorLeft;
  private byte frameCounter;
  private byte shakeStep;
  private byte fadeAlpha = 100;
  private byte cursorRight;
  private byte tileX;
  private byte tileY;
  private byte walkPhase;
  private byte activeUnit;
  private byte eventStep;
  private byte eventTarget;
  public byte areaIndex = 0;
  public byte cooldown = -1;
  public byte facing;
  public byte mode;
  private Actor[][] actors = new Actor[3][];
  private byte[][] exits;
  private byte[][] chests;
  private byte lockState = 0;
  private byte[][] eventTable;
  private byte layerIndex;
  private byte cellIndex;
  private short lastTick;
  private short speed = 18;
  private short[] currentMapData;
  public short[] flags;
  public short[][] mapData;
  public StringBuffer[] messages;
  public byte messageIndex = -1;
  public GameEngine engine;
  public byte menuTab = 6;
  private byte sceneStep = 0;
  private byte sceneTimer = 0;
  public byte[] cellCodes;
  private byte cheatResult = 0;
  private byte forcedMove = 0;
  private byte quakeTicks = 0;
  private byte[][] dirOffsets = new byte[][]
  {
    { 0, 0},
    { 0, -1},
    { 0, 1},
    { -1, 0},
    { 1, 0}
  };
  public byte savedTile = -1;
  public boolean isBusy = false;
  public byte dialogIndex;
  public byte blockIndex;
  private byte choiceIndex = 0;
  private String currentName = "";
  public boolean finished = false;
  public String[] characterNames;
  public String[] charNames;
  public short[][] tileMap = (short[][])null;
  public Image[] tileImages = null;
  public short[] tileFrames = null;
  public short[][] collisionMap = (short[][])null;
  public static AnimationSet[][] animations = new AnimationSet[3][];
  public byte moveSpeed = 4;
  public byte currentLeader;
  public byte pose = 0;
  public boolean autoRedraw = true;
  private byte overlayMode;
  private boolean faceFlipped = false;
  private byte selectedItem = -1;
  private byte panelLeft = 20;
  private byte panelTop = 22;
  private byte panelScroll = 0;
  public int cheatProgress;
  public boolean hasPending = false;

  public final void clearTile(int layer, int tile)
  {
    // The flag word is a short, so the bit for tile must be below 16. Higher bits are lost when
    // the compound assignment narrows to short.
    if ((this.flags[layer * 2 + 1] & 1 << tile) != 0)
    {
      this.flags[layer * 2 + 1] ^= 1 << tile;
    }
    if (this.mapData[layer] != null)
    {
      this.mapData[layer][tile] = 0;
      // currentMapData mirrors mapData[areaIndex]. The active area has to be updated in both
      // places or the live copy goes stale.
      if (layer == this.areaIndex)
      {
        this.currentMapData[tile] = this.mapData[layer][tile];
      }
    }
  }

  public final void setTile(int layer, int tile)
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

  private boolean setRoute(int tx, int ty, int dirAway, int dirBack, int length)
  {
    if (length > 0)
    {
      autoRedraw = false;
      pose = (byte)GameEngine.absValue(dirAway);
      // A negative direction also forces facing 4.
      if (dirAway < 0)
        facing = 4;
    }
    // The sign of length chooses whether the pose is overridden. Its magnitude is the chase speed
    // until tryChase succeeds, then speed returns to 4.
    moveSpeed = (byte)GameEngine.absValue(length);
    if (tryChase(tx, ty))
    {
      moveSpeed = 4;
      autoRedraw = true;
      if (length > 0)
      {
        pose = (byte)GameEngine.absValue(dirBack);
        if (dirBack < 0)
          facing = 4;
        fadeAlpha = 100;
      }
      return true;
    }
    return false;
  }

  private boolean setCell(int code, int targetX, int targetY, int valueA, int valueB, int delay)
  {
    // high two bits select the layer, low six bits the actor in it
    layerIndex = (byte)((this.cellCodes[code] & 0xFF) >> 6);
    cellIndex = (byte)(this.cellCodes[code] & 0x3F);
    this.actors[layerIndex][cellIndex].data[7] = (byte)valueA;
    // A negative delay is passed as a flag to moveTo. Only a positive delay applies valueB on
    // arrival, and a negative valueB also sets action 4.
    this.actors[layerIndex][cellIndex].delay = (byte)GameEngine.absValue(delay);
    if (moveTo(this.actors[layerIndex][cellIndex], targetX, targetY, delay < 0))
    {
      if (delay > 0)
      {
        this.actors[layerIndex][cellIndex].data[7] = (byte)valueB;
        if (valueB < 0)
          this.actors[layerIndex][cellIndex].action = 4;
      }
      // The delay returns to 4 once the target is reached.
      this.actors[layerIndex][cellIndex].delay = 4;
      return true;
    }
    return false;
  }

  public final void resetStep(int index, boolean reset)
  {
    if (reset)
    {
      this.mode = 0;
    }
    this.currentMapData[index] = 0;
  }

  public final void update()
  {
    if (this.mode == 6)
    {
      performTransition();
      return;
    }
    // A pending page is handled once and takes the whole tick.
    if (this.hasPending)
    {
      this.hasPending = false;
      SmsOrder.getInstance(this.engine).openPage(1, true);
      return;
    }
    this.tickCounters();
    if ((this.mode == 2) && (this.forcedMove == 0))
    {
      if (((this.actors[0][this.activeUnit].data[4] == 1) || (this.actors[0][this.activeUnit].data[4] == 3)) && (this.actors[0][this.activeUnit].data[5] > 0))
      {
        this.currentName = this.charNames[this.activeUnit];
        // For this name the face and name box are left out, because drawDialog skips both when the
        // name is null.
        if (this.currentName.equals("路人"))
        {
          this.currentName = null;
        }
        this.setFace(-1, 0);
        // data[5] is a 1-based index into characterNames, and 0 means nothing to say.
        this.messages = this.engine.wrapText(this.characterNames[(this.actors[0][this.activeUnit].data[5] - 1)], 300);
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
      if ((this.mode == 8) && (this.fadeAlpha >= this.shakeStep))
      {
        if ((this.engine.encounterLock == 0) && (!this.engine.isEffectActive(1)))
        {
          this.engine.prepareBattle(false);
          this.engine.enterBattle(true);
          this.engine.clearKeys();
        }
        else
        {
          this.mode = 0;
        }
        this.resetWait();
      }
      else if ((this.mode == 5) && (this.fadeAlpha >= this.shakeStep))
      {
        this.fadeAlpha = 99;
        this.mode = 6;
        this.engine.loadProgress = 0;
      }
    }
    this.updateMove();
    this.updateSprites();
  }

  private void resetWait()
  {
    this.lastTick = 0;
    // Encounter wait in ticks is 16 plus a random term plus twice the level gap. For average level
    // 5, area level 8 and random 1: 16 + 1 - 6 = 11. It is clamped to at least 8 before any
    // halving, so the halved wait can drop to 4.
    this.speed = ((short)(16 + GameEngine.random(3) + 2 * (this.engine.averageLevel() - this.engine.areaLevels[0])));
    if (this.speed < 8)
    {
      this.speed = 8;
    }
    if (this.engine.isEffectActive(0))
    {
      this.speed = ((short)(this.speed >> 1));
    }
  }

  private void openChest()
  {
    this.engine.addItem(0, this.chests[this.activeUnit][3] - 1, this.chests[this.activeUnit][4]);
    this.engine.showItemGain(this.chests[this.activeUnit][3], this.chests[this.activeUnit][4]);
    this.chests[this.activeUnit][2] = -1;
  }

  public final void paint(Graphics g)
  {
    this.graphics = g;
    Renderer.setGraphics(g);
    if (this.mode == 6)
    {
      drawLoading(g, 15, this.engine.loadProgress);
      if (this.engine.loadProgress > 13)
      {
        g.setColor(16777215);
        g.drawString("载入中....", 318, 238, 40);
      }
      return;
    }
    if (this.mode == 25)
    {
      drawSavePanel();
      return;
    }
    if (this.mode == 26)
    {
      drawListPanel();
      return;
    }
    this.engine.fillRect(0, 0, 0, 320, 240);
    updateCamera();
    if (this.quakeTicks > 0)
    {
      this.quakeTicks--;
      // The offset alternates between 1 and 0 on successive frames, giving the shake.
      g.translate(this.quakeTicks % 2, this.quakeTicks % 2);
    }
    if (this.engine.hasBackdrop())
    {
      this.engine.backdrop.draw(g, 0, 200, 16);
    }
    else
    {
      drawSortedLayer(PlayerData.heroes);
    }
    // Layer 2 draws below the sorted actors, and layer 1 draws after the tile map so it shows on
    // top.
    drawLayer(this.actors[2]);
    drawSortedLayer(this.actors[0]);
    drawTiles(this.tileFrames, this.tileImages, -this.cameraX, -this.cameraY, this.tileMap, g, 0, 0, 320, 240, false);
    drawLayer(this.actors[1]);
    drawEffects();
    if ((this.engine.effectFrame > -1) && this.engine.drawAnimation(GameEngine.effectAnims[0][this.engine.effectFlag ? 1 : 0], null, 0, this.engine.effectFrame, this.cameraX + this.engine.effectX * 16 + 8, this.cameraY + this.engine.effectY * 16 + 16, 0, false))
    {
      this.engine.effectFrame = (byte)(this.engine.effectFlag ? -1 : -2);
      this.mode = 0;
    }
    // Graphics.translate accumulates, so the quake offset is undone before drawing the HUD.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    this.engine.drawHud(this.engine.hudImage, 5, 9, 0, 0, 60);
    this.engine.drawStatus();
    drawOverlay();
    if (this.mode == 23)
    {
      this.engine.drawPanel(0, 204, 320, 36, 2);
      this.engine.drawText("是否保存进度？", 160, 208, 17, 0, 0);
      this.engine.drawSoftKeys(true, true);
    }
    else if (this.mode == 24)
    {
      GameEngine.progressBar.draw(80, 186, 160, 10, this.engine.loadProgress, false);
    }
    else if (this.mode == 12)
    {
      this.engine.drawMenu(GameEngine.systemMenuItems, 106, 120 - 18 * (GameEngine.systemMenuItems.length >> 1), 108, 20, -1, 8, this.engine.menuCursor, true);
    }
    if (this.messageIndex > -1)
    {
      drawDialog(this.currentName);
    }
    this.engine.drawPopup();
    // Soft-key labels are hidden while a dialog or mode 22 or 23 is on screen.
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

  public final void keyPressed(int key)
  {
    // key '0' once the full code has been typed
    if ((this.mode == 22) && (this.cheatProgress > -1) && (this.cheatProgress == GameEngine.cheatCode.length) && (key == 48))
    {
      this.cheatResult = 3;
      this.cheatProgress = -1;
      this.engine.clearKeys();
      return;
    }
    // In mode 10 or lock state 1 every key is ignored. The code check above still runs first.
    if ((this.mode != 10) && (this.lockState != 1))
    {
      if (this.mode == 23)
      {
        if (this.engine.isLeftSoftKey(key))
        {
          this.mode = 25;
        }
        else if (this.engine.isFireKey(key))
        {
          this.mode = 24;
        }
        this.engine.clearKeys();
        return;
      }
      if (this.mode == 25)
      {
        savePanelKey(key);
        return;
      }
      if (this.mode == 26)
      {
        listPanelKey(key, 20);
        return;
      }
      if (this.mode == 12)
      {
        systemMenuKey(key);
        return;
      }
      if ((this.mode == 0) && (this.fadeAlpha > this.shakeStep))
      {
        if (this.engine.isLeftSoftKey(key))
        {
          openMenu(1);
        }
        else if (key == -6)
        {
          openSystem(1);
        }
      }
      else if ((this.mode == 1) && this.engine.isFireKey(key))
      {
        this.engine.clearKeys();
        // Dialog shows two lines per page, so it advances by two. The page is the last one once
        // messageIndex + 2 reaches the message count.
        if (this.messageIndex + 2 >= this.messages.length)
        {
          this.messageIndex = -1;
          this.messages = null;
          if (this.forcedMove == 0)
          {
            this.mode = 0;
          }
          else
          {
            this.forcedMove = 2;
          }
          resumeMap();
          if (this.isBusy)
          {
            this.actors[0][this.activeUnit].data[7] = this.savedTile;
            if (this.actors[0][this.activeUnit].data[7] > -1)
            {
              this.actors[0][this.activeUnit].action = 3;
            }
            this.isBusy = false;
          }
          return;
        }
        this.messageIndex += 2;
        return;
      }
      if ((this.fadeAlpha >= this.shakeStep) && (this.mode == 0))
      {
        // Key codes are negated so the game directions become 1..4, which index dirOffsets. The
        // digit keys '0' to '9' (48..57) become -48..-57.
        this.cursorRight = (byte)-key;
        handleMapKey();
        return;
      }
      return;
    }
  }

  private void handleMapKey()
  {
    switch (this.cursorRight)
    {
    case -57:
      do
      {
        this.currentLeader = this.engine.cycleIndex(this.currentLeader, 0, 3, -4);
      }
      while ((this.engine.gameVars[8] & 1 << this.currentLeader) == 0);
      changeLeader(this.currentLeader);
      this.engine.clearKeys();
      break;
    case -55:
      openMenu(3);
      this.menuTab = 3;
      showStatus();
      return;
    case -53:
      tryMove(this.dirOffsets[this.facing][0] * 16, this.dirOffsets[this.facing][1] * 16);
      return;
    case -51:
      openMenu(2);
      this.menuTab = 2;
      selectTab(1);
      selectItem(this.engine.menuCursor);
      return;
    case -49:
      openQuickSlot(0);
      return;
    case -48:
      openMiniMap();
      return;
    case 1:
    case 2:
    case 3:
    case 4:
      if (this.facing != this.cursorRight)
      {
        setFacing(this.cursorRight);
      }
      moveBy(this.dirOffsets[this.cursorRight][0] * this.moveSpeed, this.dirOffsets[this.cursorRight][1] * this.moveSpeed);
      return;
    default:
      break;
    }
  }

  private void setAnim(boolean forward)
  {
    if (!autoRedraw)
      return;
    // Facings 3 and 4 share poses 2 and 5. Forward picks the walking poses.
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

  private void setFacing(int dir)
  {
    facing = (byte)dir;
    setAnim(true);
  }

  public final void scroll(int x, int y, int dx, int dy)
  {
    // The camera scrolls only while the player is between the inner bounds. Near map edges the
    // player moves and the camera holds.
    if (((dx > 0) && (x >= cursorX) && (x < boundRight)) || ((dx < 0) && (x > cursorX) && (x <= boundRight)))
    {
      cameraX -= dx;
    }
    if (((dy > 0) && (y >= cursorY) && (y < boundBottom)) || ((dy < 0) && (y > cursorY) && (y <= boundBottom)))
    {
      cameraY -= dy;
    }
  }

  private void updateMove()
  {
    // fadeAlpha counts movement ticks up to shakeStep. stopMove sets it to 99, so the next tick
    // restores 100 and the standing pose.
    if (fadeAlpha < shakeStep)
    {
      // The camera follows only while cooldown is -1.
      if (cooldown == -1)
      {
        scroll(detailX, detailY, cursorLeft, frameCounter);
      }
      detailX += cursorLeft;
      detailY += frameCounter;
      ++fadeAlpha;
    }
    else if (fadeAlpha != 100)
    {
      fadeAlpha = 100;
      setAnim(false);
    }
    sortDrawOrder();
  }

  private byte findLayer(Actor[] layer, int x, int y)
  {
    for (byte i = (byte)(layer.length - 1); i > -1; --i)
    {
      if ((layer[i].data[0] == x) && (layer[i].data[1] == y))
      {
        return i;
      }
    }
    return -1;
  }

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

  private byte tryMove(int dx, int dy)
  {
    engine.clearKeys();
    tileX = (byte)((detailX + dx) / 16);
    tileY = (byte)((detailY + dy) / 16);
    // Interaction works only from a tile-aligned position.
    if ((tileX < 0) || (tileX >= mapCols) || (tileY < 0) || (tileY >= mapRows) || (detailX % 16 != 0) || (detailY % 16 != 0))
    {
      return 0;
    }
    int j = 0;
    byte npcIdx = findLayer(actors[0], tileX, tileY);
    if ((mode == 0) && (npcIdx != -1) && ((actors[0][npcIdx].data[4] == 1) || (actors[0][npcIdx].data[4] == 3)))
    {
      // A leader 0 push moves the NPC one tile beyond it, if that tile is free. The negated pixel
      // step goes into dx and dy.
      if ((currentLeader == 0) && (actors[0][npcIdx].data[8] == 1))
      {
        if (!isBlocked((detailX + 2 * dx) / 16, (detailY + 2 * dy) / 16))
        {
          actors[0][npcIdx].data[0] = ((byte)((detailX + 2 * dx) / 16));
          actors[0][npcIdx].data[1] = ((byte)((detailY + 2 * dy) / 16));
          actors[0][npcIdx].dx = ((byte)(-dx));
          actors[0][npcIdx].dy = ((byte)(-dy));
          this.engine.playEffect(0, 7, actors[0][npcIdx].data[0], actors[0][npcIdx].data[1], false);
        }
      }
      else if ((currentLeader == 2) && (actors[0][npcIdx].data[8] == 4))
      {
        // After this change the NPC no longer starts a conversation.
        actors[0][npcIdx].data[8] = -4;
        actors[0][npcIdx].data[7]++;
        this.engine.playEffect(0, 6, actors[0][npcIdx].data[0], actors[0][npcIdx].data[1], false);
      }
      else if (actors[0][npcIdx].data[8] != -4)
      {
        mode = 2;
        activeUnit = npcIdx;
        if ((actors[0][npcIdx].data[8] != 2) && (!charNames[npcIdx].equals("路人")))
        {
          isBusy = true;
          savedTile = actors[0][npcIdx].data[7];
          // The NPC turns toward the player. The pose is taken from the row of three that holds
          // the saved value, plus 0, 1, 2, 2 for facings 1 to 4. For saved 7 and facing 3 this
          // gives 8, which is negated to -8 below.
          actors[0][npcIdx].data[7] = ((byte)(GameEngine.absValue(savedTile) / 3 * 3 + (facing < 4 ? facing - 1 : facing - 2)));
          if (facing == 3)
            actors[0][npcIdx].data[7] = ((byte)(-actors[0][npcIdx].data[7]));
          else
            actors[0][npcIdx].action = 3;
        }
        else
        {
          isBusy = false;
        }
      }
      // 99 marks an NPC interaction. A chest or out-of-range target returns 0, otherwise the
      // collision value is returned.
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
    byte npc = findLayer(actors[0], x, y);
    if (npc != -1)
    {
      if ((actors[0][npc].data[4] == 1) || (actors[0][npc].data[4] == 3))
        return true;
      return false;
    }
    // Off-map cells count as blocked. A non-solid NPC makes its cell passable whatever the
    // collision value.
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
    blockIndex = -1;
    // Exits are looked up at tileX and tileY, not at x and y. Type 2 exits trigger from any
    // direction, others only when the move direction matches exits[][2].
    dialogIndex = findRow(exits, tileX, tileY);
    if ((dialogIndex != -1) && ((exits[dialogIndex][5] == 2) || (cursorRight == exits[dialogIndex][2])))
    {
      mode = 5;
      activeUnit = dialogIndex;
      return 0;
    }
    if ((x >= 0) && (x < mapCols) && (y >= 0) && (y < mapRows))
    {
      dialogIndex = findLayer(actors[0], x, y);
      if (dialogIndex != -1)
      {
        // blockIndex marks an NPC worth talking to, and moveBy stops at it.
        if ((!charNames[dialogIndex].equals("路人")) || (actors[0][dialogIndex].data[5] > 0))
          blockIndex = dialogIndex;
        if ((actors[0][dialogIndex].data[4] == 1) || (actors[0][dialogIndex].data[4] == 3))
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

  /**
   * Slides around corners. It returns the limit when blocked, -1 to slide toward the lower side
   * and -2 toward the higher side. A zero limit means the way was open.
   */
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
    // Recompute the tile from the current position before probing the diagonal. probeCell calls
    // above may leave tileX and tileY at the leading tile.
    tileX = (byte)(detailX / 16);
    tileY = (byte)(detailY / 16);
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

  private void updateIdle()
  {
    if (lastTick < speed)
    {
      ++lastTick;
    }
    else
    {
      // Setting fadeAlpha to shakeStep makes the mode 8 check in update pass on the next tick.
      fadeAlpha = shakeStep;
      mode = 8;
      if (this.engine.encounterLevel == 1)
      {
        this.engine.enemyCount = ((byte)(GameEngine.random(2) + 1));
      }
      else
      {
        this.engine.enemyCount = ((byte)(GameEngine.random(3) + (this.engine.encounterLevel == 2 ? 1 : 2)));
      }
      // Below 6 in this attribute, an encounter always has a single enemy.
      if (GameEngine.members[1].attributes[0] < 6)
      {
        this.engine.enemyCount = 1;
      }
    }
  }

  private void moveBy(int dx, int dy)
  {
    cursorLeft = ((byte)dx);
    frameCounter = ((byte)dy);
    if ((detailX + cursorLeft < 0) || (detailX + cursorLeft + 15 >= mapCols * 16) || (detailY + frameCounter < 0) || (detailY + frameCounter + 15 >= mapRows * 16))
    {
      stopMove();
      tileX = ((byte)(detailX / 16));
      tileY = ((byte)(detailY / 16));
      byte i;
      if ((i = findRow(exits, tileX, tileY)) != -1)
      {
        // At the map edge only type 0 exits fire, and only when the move direction matches.
        if ((exits[i][5] == 0) && (cursorRight == exits[i][2]))
        {
          mode = 5;
          activeUnit = i;
        }
      }
      return;
    }
    computeTile();
    choiceIndex = probeCell(tileX, tileY);
    if (0 == choiceIndex)
    {
      beginTurn();
      return;
    }
    if (blockIndex != -1)
    {
      this.engine.clearKeys();
      stopMove();
      return;
    }
    choiceIndex = checkPath(choiceIndex, cursorLeft, frameCounter);
    if (choiceIndex == -1)
    {
      if (cursorLeft == 0)
      {
        facing = 3;
      }
      else if (frameCounter == 0)
      {
        facing = 1;
      }
      beginTurn();
      // A slide turns the move onto the other axis: the blocked axis becomes 0 and the free axis
      // gets the move speed.
      cursorLeft = ((byte)(cursorLeft != 0 ? 0 : -moveSpeed));
      frameCounter = ((byte)(frameCounter != 0 ? 0 : -moveSpeed));
      return;
    }
    if (choiceIndex == -2)
    {
      if (cursorLeft == 0)
      {
        facing = 4;
      }
      else if (frameCounter == 0)
      {
        facing = 2;
      }
      beginTurn();
      cursorLeft = ((byte)(cursorLeft != 0 ? 0 : moveSpeed));
      frameCounter = ((byte)(frameCounter != 0 ? 0 : moveSpeed));
      return;
    }
    this.engine.clearKeys();
    stopMove();
  }

  private void stopMove()
  {
    cursorLeft = 0;
    frameCounter = 0;
    fadeAlpha = 99;
  }

  private void computeTile()
  {
    // The test uses the tile under the leading edge of the 16-pixel body. Moving right adds 15, so
    // detailX 32 with step 4 gives (32+15+4)/16 = 3. Moving left gives (32-4)/16 = 1.
    tileX = (byte)(cursorLeft >= 0 ? (detailX + 15 + cursorLeft) / 16 : (detailX + cursorLeft) / 16);
    tileY = (byte)(frameCounter >= 0 ? (detailY + 15 + frameCounter) / 16 : (detailY + frameCounter) / 16);
  }

  public final void drawDialog(String name)
  {
    int faceX = 0;
    int nameW = 0;
    int nameX = 0;
    byte line = 0;
    this.engine.drawFrame(4, 190, 328, 46, 20, 20);
    if (null != name)
    {
      drawFace(faceFlipped ? 280 : 40, 190, 33, faceFlipped ? 4 : 0);
      this.engine.drawFrame(0, 167, this.engine.textWidth(name) + 16, 26, 16, 16);
      this.engine.drawText(name, 8, 170, 0, -1, 1);
    }
    for (line = 0; line < 2; ++line)
    {
      if (messageIndex + line >= messages.length)
        break;
      this.engine.drawTextLine(messages[(messageIndex + line)].toString(), 15, 195 + line * 18, -1, 1);
    }
  }

  /**
   * After this, chests, exits and the tile map are null until reloaded.
   */
  public final void releaseData()
  {
    this.chests = (byte[][])null;
    this.exits = (byte[][])null;
    this.eventTable = (byte[][])null;
    this.tileImages = null;
    this.tileMap = (short[][])null;
    System.gc();
  }

  public final void clearLayer(int layer)
  {
    this.actors[layer] = null;
    // animations is static, so clearing a layer affects every instance.
    for (byte i = 0; i < animations[layer].length; ++i)
    {
      animations[layer][i] = null;
    }
  }

  private byte[] saveData()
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
        // Only actors with data[9] == 1 are written, and no count precedes them. A reader has to
        // know which actors to expect.
        if (layer[i].data[9] != 1)
          continue;
        bao.write(layer[i].data);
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
      // Row count and row lengths are single bytes, so tables over 255 rows or entries do not
      // round-trip.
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

  private short[][] readShorts()
  {
    short[][] m = null;
    ByteArrayInputStream bi;
    m = (short[][])new short[(bi = new ByteArrayInputStream(this.engine.loadResource(3, null, 1))).read()][];
    for (int i = 0; i < m.length; ++i)
    {
      int len;
      // A zero length leaves the row null. Because of this, an empty row written by encodeShorts
      // reads back as null, not as an empty array.
      if ((len = bi.read()) == 0)
        continue;
      m[i] = new short[len];
      for (int j = 0; j < m[i].length; ++j)
      {
        // Each value is stored low byte first. The high byte is shifted into bits 8 to 15 and the
        // cast to short restores the sign: bytes 0xFE, 0xFF give 0xFFFE, which is -2.
        m[i][j] = (short)(bi.read() | bi.read() << 8);
      }
    }
    return m;
  }

  private byte[] encodeShorts(short[][] array)
  {
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    // The format is a count byte, then a length byte per row (0 for null), then two bytes per
    // value. write(int) keeps only the low 8 bits, so counts and lengths must stay within 0..255.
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
    this.finished = true;
    // Tile coordinates are turned into pixels at 16 per tile.
    this.detailX = (col * 16);
    this.detailY = (row * 16);
    this.facing = ((byte)dir);
  }
}
