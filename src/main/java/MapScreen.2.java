import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
    public Graphics graphics;
    private short cursorX;
    private short cursorY;
    private short cursorLeft;
    private short cursorTop;
    private short mapCols;
    private short mapRows;
    private short boundRight;
    private short boundBottom;
    private int playerX;
    private int playerY;
    private int cameraX;
    private int cameraY;
    private byte fadeStep;
    private byte fadeSpeed;
    private byte fadeTarget;
    private byte fadeAlpha = 100;
    private byte animFrame;
    private byte animTick;
    private byte talkTarget;
    private byte waitCounter;
    private byte animFrame2;
    public byte mapIndex = 0;
    public byte cameraTarget = -1;
    public byte facing;
    public byte mode;
    private Actor[][] actorGroups = new Actor[3][];
    private byte[][] eventHeaders;
    private byte continueFlag = 0;
    private byte[][] eventScripts;
    private byte layerIndex;
    private byte cellIndex;
    private int scriptTimer;
    private int argOffset;
    private int argCount;
    private short[] currentMapData;
    public short[] flags;
    public short[][] mapData;
    public StringBuffer[] messages;
    public byte messageIndex = -1;
    public GameEngine engine;
    private byte holdFlag = 0;
    private byte animIndex = -1;
    private byte animStep = 0;
    public byte[] cellCodes;
    private byte stepPhase = 0;
    private byte dialogPhase = 0;
    private byte displayMode = 0;
    private byte[][] directionOffsets = {{0, 0}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    public boolean dialogDone = false;
    private String currentName = "";
    public boolean locked = false;
    public Vector cache = new Vector<>();
    public short[] slotCounts;
    public String[] charNames;
    public Image[] images = null;
    public int counter = 0;
    private byte[] drawOrder;
    public byte moveSpeed = 4;
    public byte currentLeader;
    public byte playerSpeed = 0;
    public byte frameCounter = 0;
    public boolean autoRedraw = true;
    public boolean enabled = true;
    private byte pathCount;
    private byte[][] pathQueue = (byte[][]) null;
    public byte[] questData;
    public short pathLength;
    public short scrollLimit = 0;
    private byte forcedMove = 0;
    public Image cgImage = null;
    public int boxResult;
    public int boxScroll;
    public byte[] settings;

    // 执行各事件脚本的当前指令
    private void runScripts() {
        // Each non-null eventScripts[i] is a byte-coded script, and currentMapData[i] is its read
        // position. Byte 0 of an instruction is the opcode and operands start at offset 2. Case 12
        // reads offset 1 as the option count. Every handled opcode either advances the position by
        // its own length or leaves it in place so the same instruction runs again on the next
        // call.
        for (int i = 0; eventScripts != null && i < eventScripts.length; i++) {
            if (eventScripts[i] != null && currentMapData[i] < eventScripts[i].length) {
                // continueFlag is cleared before every instruction. The loop runs another
                // instruction of the same script in this call only if continueFlag is 1 again when
                // the step ends. Otherwise the script resumes on a later call.
                do {
                    continueFlag = 0;
                    if (currentMapData[i] >= eventScripts[i].length) {
                        eventScripts[i] = null;
                        // The compound assignment narrows the result back to short, so only script
                        // indexes 0 to 15 can record completion. Example: script 3 finishing on
                        // map 2 sets bit value 8 in flags[5].
                        flags[mapIndex * 2 + 1] |= 1 << i;
                        break;
                    }
                    switch (eventScripts[i][currentMapData[i]]) {
                        case 1:
                            {
                                // Actor operands are 1-based indexes into cellCodes, so operand 0
                                // becomes -1. In other opcodes -1 means the player, but this
                                // opcode always indexes cellCodes.
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                // The 0xff mask is needed because the byte is signed; without it
                                // >> 6 would keep the sign bits. The top two bits pick the actor
                                // group and the low six bits pick the index. Example: stored byte
                                // -123 (0x85) becomes 133, giving group 2 and index 5.
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                // Only the low six bits are compared with talkTarget, so the
                                // actor's group is not checked.
                                if (mode == 2 && talkTarget == cellIndex) {
                                    currentMapData[i] += 3;
                                    setFlags(16);
                                }
                                break;
                            }
                        case 2:
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            // Here layerIndex and cellIndex are reused as a map number and a
                            // script number. The check passes only if that script's completion bit
                            // is set on that map and the map's data is loaded.
                            if ((flags[layerIndex * 2 + 1] & 1 << cellIndex) != 0 && mapData[layerIndex] != null) {
                                currentMapData[i] += 4;
                                setFlags(4112);
                            }
                            break;
                        case 3:
                            // Operand 2 is in hundreds. Example: 5 requires at least 500. A signed
                            // byte operand caps this at 12700.
                            if (engine.money >= eventScripts[i][currentMapData[i] + 2] * 100) {
                                currentMapData[i] += 3;
                                setFlags(16);
                                break;
                            }
                            engine.showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
                            SmsOrder.getInstance(engine).openPage(0, true);
                            resetStep(i, true);
                            break;
                        case 5:
                            if (engine.getItemCount(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3]) >= eventScripts[i][currentMapData[i] + 4]) {
                                currentMapData[i] += 5;
                                setFlags(4112);
                                break;
                            }
                            engine.showMessage("\u9053\u5177\u4e0d\u8db3", 0);
                            resetStep(i, true);
                            break;
                        case 6:
                            // 玩家进入指定矩形区域
                            layerIndex = (byte) (playerX / 16);
                            cellIndex = (byte) (playerY / 16);
                            if (layerIndex >= eventScripts[i][currentMapData[i] + 2] && layerIndex <= eventScripts[i][currentMapData[i] + 4] && cellIndex >= eventScripts[i][currentMapData[i] + 3]
                                    && cellIndex <= eventScripts[i][currentMapData[i] + 5]) {
                                engine.resetKeys();
                                currentMapData[i] += 6;
                                setFlags(4112);
                            }
                            break;
                        case 7:
                            // -1 clears the picture; any other value loads the numbered file under
                            // data/cg.
                            if (eventScripts[i][currentMapData[i] + 2] == -1) {
                                cgImage = null;
                            } else {
                                cgImage = engine.loadImage(new StringBuffer().append("data/cg/c").append(eventScripts[i][currentMapData[i] + 2])
                                        .toString());
                            }
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 10:
                            if (currentLeader == eventScripts[i][currentMapData[i] + 2]) {
                                currentMapData[i] += 3;
                                setFlags(16);
                                break;
                            }
                            resetStep(i, false);
                            break;
                        case 11:
                            {
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                if (actorGroups[layerIndex][cellIndex].attrs[8] == eventScripts[i][currentMapData[i] + 3]) {
                                    currentMapData[i] += 4;
                                    setFlags(16);
                                    break;
                                }
                                resetStep(i, false);
                                break;
                            }
                        case 12:
                            // 选项菜单：12 选择中，13 已确定，14 已取消
                            if (mode != 12 && mode != 13 && mode != 14) {
                                argCount = eventScripts[i][currentMapData[i] + 1];
                                argOffset = 0;
                                GameEngine.choiceOptions = null;
                                GameEngine.choiceOptions = new String[argCount];
                                for (int option = 0; option < argCount; option++) {
                                    GameEngine.choiceOptions[option] = engine.readString(eventScripts[i], currentMapData[i] + 2 + argOffset + 1, eventScripts[i][currentMapData[i] + 2 + argOffset]);
                                    // Each option is stored as one length byte followed by two
                                    // bytes per character, so it takes (len << 1) + 1 bytes.
                                    // argOffset is a field and must keep this total until the mode
                                    // 13 branch reads it on a later frame.
                                    argOffset += (eventScripts[i][currentMapData[i] + 2 + argOffset] << 1) + 1;
                                }
                                engine.choiceIndex = 0;
                                mode = 12;
                                break;
                            }
                            if (mode == 13) {
                                argOffset += 2;
                                // After confirmation argOffset first skips the two header bytes,
                                // then reads the chosen 2-byte big-endian entry from a jump table
                                // of argCount entries. The jump is counted from the end of that
                                // table. Example: options of 3 and 4 chars give argOffset 16, then
                                // 18; choosing option 1 whose entry is 0x0010 moves the counter by
                                // 18 + 4 + 16 = 38.
                                int jump = (eventScripts[i][currentMapData[i] + argOffset + (engine.choiceIndex << 1)] & 0xff) << 8
                                        | eventScripts[i][currentMapData[i] + argOffset + (engine.choiceIndex << 1) + 1] & 0xff;
                                currentMapData[i] += argOffset + (argCount << 1) + jump;
                                setFlags(17);
                                break;
                            }
                            if (mode == 14) {
                                resetStep(i, true);
                            }
                            break;
                        case 13:
                            // stepPhase is one field shared by all scripts. It separates the first
                            // run of a two-phase instruction, which starts a message, from the
                            // later runs that wait for messageTimer to reach 0.
                            if (stepPhase == 0) {
                                stepPhase = 1;
                                // Operand 3 selects the action. With 0, operand 2 becomes the
                                // current quest and -1 means no quest, with no message shown. With
                                // 2 the quest update also shows a message. Other nonzero values
                                // update the quest without a message.
                                if (eventScripts[i][currentMapData[i] + 3] == 0) {
                                    questData[14] = eventScripts[i][currentMapData[i] + 2];
                                    if (questData[14] != -1) {
                                        engine.showMessage("\u4efb\u52a1\u5df2\u66f4\u65b0\uff0c\u6309#71\u952e#0\u53ef\u67e5\u770b\u4efb\u52a1\u5217\u8868\u3002",
                                                -1);
                                    }
                                    break;
                                }
                                updateQuest(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3] == 2);
                                if (eventScripts[i][currentMapData[i] + 3] == 2) {
                                    engine.showMessage("\u4efb\u52a1\u5df2\u66f4\u65b0\uff0c\u6309#71\u952e#0\u53ef\u67e5\u770b\u4efb\u52a1\u5217\u8868\u3002",
                                            -1);
                                }
                                break;
                            }
                            if (engine.messageTimer == 0) {
                                currentMapData[i] += 4;
                                setFlags(272);
                            }
                            break;
                        case 14:
                            engine.effectType = eventScripts[i][currentMapData[i] + 2];
                            engine.effectTick = 0;
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 15:
                            resetStep(i, eventScripts[i][currentMapData[i] + 2] == 0);
                            break;
                        case 16:
                            // Operand 3 refreshes the whole scene instead of calling setFace. Both
                            // paths take four bytes.
                            if (eventScripts[i][currentMapData[i] + 2] == 3) {
                                engine.refreshScene();
                            } else {
                                setFace(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3]);
                            }
                            currentMapData[i] += 4;
                            setFlags(16);
                            break;
                        case 17:
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            currentMapData[i] += 4;
                            enableEvent(layerIndex, cellIndex);
                            setFlags(4112);
                            break;
                        case 18:
                            // 获得或失去物品
                            if (stepPhase == 0) {
                                // A non-negative count adds and a negative count removes its
                                // absolute value. Category 2 is equipment: it is added one piece
                                // at a time, and its quantity is left out of the message.
                                if (eventScripts[i][currentMapData[i] + 4] >= 0) {
                                    if (eventScripts[i][currentMapData[i] + 2] == 2) {
                                        engine.addEquipment(eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4] != 0 ? -1 : -2,
                                                eventScripts[i][currentMapData[i] + 4] == 2 ? -1 : -2);
                                    } else {
                                        engine.addItem(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4]);
                                    }
                                } else {
                                    int itemSlot = engine.findItemSlot(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3]);
                                    engine.removeItem(eventScripts[i][currentMapData[i] + 2], itemSlot, GameEngine.abs(eventScripts[i][currentMapData[i] + 4]));
                                }
                                if (engine.getBagCount(eventScripts[i][currentMapData[i] + 2]) >= GameEngine.mapScreen.settings[0]) {
                                    engine.showMessage("\u80cc\u5305\u5df2\u6ee1,\u6240\u5f97\u7269\u54c1\u5c06\u4f1a\u6d88\u5931\u3002",
                                            -1);
                                } else {
                                    StringBuffer buffer;
                                    (buffer = new StringBuffer())
                                            .append(eventScripts[i][currentMapData[i] + 4] >= 0 ? "\u83b7\u5f97\uff1a"
                                            : "\u5931\u53bb\uff1a");
                                    buffer.append((Object) engine.itemNames[eventScripts[i][currentMapData[i] + 2]][eventScripts[i][currentMapData[i] + 3]]);
                                    if (eventScripts[i][currentMapData[i] + 2] != 2) {
                                        buffer.append(new StringBuffer().append(" x").append(GameEngine.abs(eventScripts[i][currentMapData[i] + 4]))
                                                .toString());
                                    }
                                    engine.showMessage(buffer.toString(), 0);
                                }
                                stepPhase = 1;
                                break;
                            }
                            if (engine.messageTimer == 0) {
                                currentMapData[i] += 5;
                                setFlags(272);
                            }
                            break;
                        case 19:
                            engine.loadScene(eventScripts[i][currentMapData[i] + 2], false);
                            engine.enemyCount = (byte) engine.enemyList.length;
                            engine.freeResources(true);
                            System.gc();
                            engine.enemyTypes = new byte[engine.enemyCount];
                            // Enemy types here are simply the slot numbers 0 to enemyCount - 1, in
                            // the order of the scene's enemy list.
                            for (int slot = engine.enemyCount - 1; slot >= 0; slot--) {
                                engine.enemyTypes[slot] = (byte) slot;
                            }
                            engine.startBattle(false);
                            // Unlike most opcodes, this one advances without calling setFlags.
                            currentMapData[i] += 3;
                            break;
                        case 20:
                            // previousMap must be saved before mapIndex is overwritten with the
                            // battle map.
                            engine.previousMap = mapIndex;
                            mapIndex = eventScripts[i][currentMapData[i] + 2];
                            engine.enemyCount = eventScripts[i][currentMapData[i] + 4];
                            engine.freeResources(true);
                            System.gc();
                            // Every enemy slot gets the same type from operand 3. Operand 4 is the
                            // enemy count.
                            engine.enemyTypes = new byte[engine.enemyCount];
                            for (int slot = engine.enemyCount - 1; slot >= 0; slot--) {
                                engine.enemyTypes[slot] = eventScripts[i][currentMapData[i] + 3];
                            }
                            engine.loadScene(mapIndex, true);
                            engine.startBattle(false);
                            currentMapData[i] += 5;
                            break;
                        case 21:
                            if (stepPhase == 0) {
                                // Operand 2 is in hundreds and may be negative. Example: -3 takes
                                // 300 away, and the message shows the absolute value, 300.
                                int amount = eventScripts[i][currentMapData[i] + 2] * 100;
                                engine.money += amount;
                                engine.showMessage(new StringBuffer().append(amount < 0 ? "\u5931\u53bb" : "\u83b7\u5f97")
                                        .append(GameEngine.abs(amount)).append("\u91d1").toString(), 0);
                                stepPhase = 1;
                                break;
                            }
                            if (engine.messageTimer == 0) {
                                currentMapData[i] += 3;
                                setFlags(272);
                            }
                            break;
                        case 22:
                            enterMap(eventScripts[i][currentMapData[i] + 2], eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5]);
                            currentMapData[i] += 6;
                            setFlags(16);
                            break;
                        case 23:
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            currentMapData[i] += 4;
                            disableEvent(layerIndex, cellIndex);
                            setFlags(4112);
                            break;
                        case 24:
                            engine.restoreParty();
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 25:
                            engine.endingReached = true;
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 26:
                            // 队员加入或离开，加入时补齐到队长等级
                            layerIndex = eventScripts[i][currentMapData[i] + 2];
                            cellIndex = eventScripts[i][currentMapData[i] + 3];
                            engine.showMessage(new StringBuffer().append(engine.characterNames[0][layerIndex].toString())
                                    .append(cellIndex == 0 ? "\u52a0\u5165\u961f\u4f0d" : "\u79bb\u5f00\u961f\u4f0d").toString(),
                                    0);
                            engine.setPartyMember(layerIndex, cellIndex == 0);
                            if (cellIndex == 0) {
                                // learnedSkills is a temporary per-member array. -2 marks that no
                                // skill was learned during the catch-up, so the learned-skill
                                // notice appears only if learnSkill replaced it.
                                engine.learnedSkills = new byte[4];
                                engine.learnedSkills[layerIndex] = -2;
                                // The new member is levelled up one level at a time until it
                                // matches party[0]. exps[1] is set to the next level's threshold
                                // before each step. levels[0]++ passes the old level to
                                // levelUpStats. Example: a member at level 3 joining a leader at
                                // level 6 runs three steps.
                                while (GameEngine.party[layerIndex].levels[0] < GameEngine.party[0].levels[0]) {
                                    GameEngine.party[layerIndex].exps[1] = engine.expForLevel(GameEngine.party[layerIndex].levels[0] + 1);
                                    engine.levelUpStats(GameEngine.party[layerIndex].stats, layerIndex, GameEngine.party[layerIndex].levels[0]++, true);
                                    engine.learnSkill(layerIndex, engine.learnedSkills[layerIndex]);
                                }
                                if (engine.learnedSkills[layerIndex] != -2) {
                                    engine.showSkillLearned(layerIndex);
                                }
                                // After levelling, entries 0 and 1 of stats are set from entries 2
                                // and 3.
                                GameEngine.party[layerIndex].stats[0] = GameEngine.party[layerIndex].stats[2];
                                GameEngine.party[layerIndex].stats[1] = GameEngine.party[layerIndex].stats[3];
                                engine.learnedSkills = null;
                            }
                            currentMapData[i] += 4;
                            setFlags(4112);
                            break;
                        case 27:
                            engine.setMusic(eventScripts[i][currentMapData[i] + 2]);
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 28:
                            // 对话
                            if (dialogPhase == 0) {
                                dialogPhase = 1;
                                int ref;
                                // Operand 0 means the player. The leader's name is used and
                                // cellIndex becomes 0; otherwise cellIndex becomes the actor's
                                // attrs[2] + 1.
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    currentName = getLeaderName(currentLeader);
                                    cellIndex = 0;
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    currentName = charNames[cellIndex];
                                    if (currentName.equals("\u8def\u4eba")) {
                                        currentName = null;
                                    }
                                    cellIndex = (byte) (actorGroups[layerIndex][cellIndex].attrs[2] + 1);
                                }
                                showPortrait(eventScripts[i][currentMapData[i] + 3], 0);
                                messages = engine.wrapText(engine.readString(eventScripts[i], currentMapData[i] + 5, eventScripts[i][currentMapData[i] + 4]), 300);
                                messageIndex = 0;
                                mode = 1;
                                dialogDone = false;
                                engine.resetKeys();
                                break;
                            }
                            if (dialogPhase == 2) {
                                dialogPhase = 0;
                                // The dialog text is stored as a length in characters at offset 4,
                                // followed by two bytes per character. Example: length 10 moves
                                // the position by 25. dialogPhase is set to 2 outside this method,
                                // once the dialog shown in phase 1 is finished.
                                currentMapData[i] += (eventScripts[i][currentMapData[i] + 4] << 1) + 5;
                                setFlags(4369);
                            }
                            break;
                        case 29:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) != -1) {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    actorGroups[layerIndex][cellIndex].attrs[7] = eventScripts[i][currentMapData[i] + 3];
                                    actorGroups[layerIndex][cellIndex].action = eventScripts[i][currentMapData[i] + 4];
                                    actorGroups[layerIndex][cellIndex].actionStep = 0;
                                }
                                currentMapData[i] += 5;
                                setFlags(4096);
                                break;
                            }
                        case 30:
                            {
                                // Mode 10 is set on every run while the move is still in progress.
                                // The instruction advances only on the call in which the move
                                // reports arrival.
                                mode = 10;
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    if (movePlayerTo(eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4])) {
                                        currentMapData[i] += 5;
                                        setFlags(0);
                                    }
                                    break;
                                }
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                if (moveActorTo(actorGroups[layerIndex][cellIndex], eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], true)) {
                                    currentMapData[i] += 5;
                                    setFlags(4096);
                                }
                                break;
                            }
                        case 31:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    layerIndex = eventScripts[i][currentMapData[i] + 3];
                                    facing = layerIndex;
                                    refreshPlayer(false);
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    // Only group 0 actors can be turned, but the position advances
                                    // in every case.
                                    if (layerIndex == 0) {
                                        cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                        actorGroups[layerIndex][cellIndex].facing = eventScripts[i][currentMapData[i] + 3];
                                        setFacing(actorGroups[layerIndex][cellIndex], false);
                                    }
                                }
                                currentMapData[i] += 4;
                                setFlags(4112);
                                break;
                            }
                        case 33:
                            currentLeader = eventScripts[i][currentMapData[i] + 2];
                            switchLeader(currentLeader);
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 34:
                            {
                                // 参数 0 时开始登记同时移动的队列，否则执行队列直到全部到达
                                if (eventScripts[i][currentMapData[i] + 2] == 0) {
                                    pathQueue = (byte[][]) null;
                                    pathQueue = new byte[eventScripts[i][currentMapData[i] + 3]][6];
                                    pathCount = 0;
                                    currentMapData[i] += 4;
                                    setFlags(16);
                                    break;
                                }
                                if (eventScripts[i][currentMapData[i] + 3] == 0) {
                                    mode = 10;
                                }
                                int entry = 0;
                                int allArrived = 1;
                                continueFlag = 0;
                                for (; entry < pathQueue.length; entry++) {
                                    byte walker;
                                    // In queue entries, -1 is the player and -2 marks an entry
                                    // that has already arrived. An arrived entry is skipped, so
                                    // each walker finishes only once.
                                    if ((walker = pathQueue[entry][0]) == -1) {
                                        if (walkPlayer(pathQueue[entry][1], pathQueue[entry][2], pathQueue[entry][3], pathQueue[entry][4], pathQueue[entry][5])) {
                                            pathQueue[entry][0] = -2;
                                        } else {
                                            allArrived = 0;
                                        }
                                    } else if (walker != -2) {
                                        if (walkActor(walker, pathQueue[entry][1], pathQueue[entry][2], pathQueue[entry][3], pathQueue[entry][4], pathQueue[entry][5])) {
                                            pathQueue[entry][0] = -2;
                                        } else {
                                            allArrived = 0;
                                        }
                                    }
                                }
                                if (allArrived != 0) {
                                    pathQueue = (byte[][]) null;
                                    pathCount = 0;
                                    currentMapData[i] += 4;
                                    setFlags(16);
                                }
                                break;
                            }
                        case 35:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    // Player control operand: 1 enables input with mode 10, 2
                                    // enables input with mode 0, 3 disables input with mode 10.
                                    // Any other value changes nothing but still advances.
                                    switch (eventScripts[i][currentMapData[i] + 3]) {
                                        case 1:
                                            enabled = true;
                                            mode = 10;
                                            break;
                                        case 2:
                                            enabled = true;
                                            mode = 0;
                                            break;
                                        case 3:
                                            enabled = false;
                                            mode = 10;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    actorGroups[layerIndex][cellIndex].attrs[4] = eventScripts[i][currentMapData[i] + 3];
                                }
                                currentMapData[i] += 4;
                                setFlags(4112);
                                break;
                            }
                        case 36:
                            {
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                actorGroups[layerIndex][cellIndex].attrs[5] = (byte) (eventScripts[i][currentMapData[i] + 3] + 1);
                                currentMapData[i] += 4;
                                setFlags(4112);
                                break;
                            }
                        case 37:
                            {
                                mode = 10;
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                if (null != pathQueue) {
                                    // The actor reference is stored as a byte, so queued
                                    // references must fit in -1 to 127.
                                    pathQueue[pathCount][0] = (byte) ref;
                                    pathQueue[pathCount][1] = eventScripts[i][currentMapData[i] + 3];
                                    pathQueue[pathCount][2] = eventScripts[i][currentMapData[i] + 4];
                                    pathQueue[pathCount][3] = eventScripts[i][currentMapData[i] + 5];
                                    pathQueue[pathCount][4] = eventScripts[i][currentMapData[i] + 6];
                                    pathQueue[pathCount][5] = eventScripts[i][currentMapData[i] + 7];
                                    pathCount++;
                                    currentMapData[i] += 8;
                                    setFlags(16);
                                    break;
                                }
                                if (ref != -1) {
                                    if (walkActor(ref, eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5],
                                            eventScripts[i][currentMapData[i] + 6], eventScripts[i][currentMapData[i] + 7])) {
                                        currentMapData[i] += 8;
                                        setFlags(4096);
                                    }
                                    break;
                                }
                                if (walkPlayer(eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5], eventScripts[i][currentMapData[i] + 6],
                                        eventScripts[i][currentMapData[i] + 7])) {
                                    currentMapData[i] += 8;
                                    setFlags(4096);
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
                                        // attrs[6], and option 2 clears both.
                                        if (eventScripts[i][currentMapData[i] + 4] == 0) {
                                            actorGroups[0][cellIndex].animId = eventScripts[i][currentMapData[i] + 3];
                                            actorGroups[0][cellIndex].animFrame = 0;
                                            actorGroups[0][cellIndex].animTick = 0;
                                        } else if (eventScripts[i][currentMapData[i] + 4] == 1) {
                                            actorGroups[0][cellIndex].attrs[6] = eventScripts[i][currentMapData[i] + 3];
                                        } else if (eventScripts[i][currentMapData[i] + 4] == 2) {
                                            actorGroups[0][cellIndex].animId = -1;
                                            actorGroups[0][cellIndex].attrs[6] = 0;
                                        }
                                    }
                                } else {
                                    // For the player, option 2 clears the animation (-1).
                                    // Otherwise operand 3 becomes the animation, and its hold flag
                                    // and step restart from 0.
                                    animIndex = eventScripts[i][currentMapData[i] + 4] == 2 ? (byte) -1 : eventScripts[i][currentMapData[i] + 3];
                                    holdFlag = 0;
                                    animStep = 0;
                                }
                                currentMapData[i] += 5;
                                setFlags(4112);
                                break;
                            }
                        case 40:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    // For the player, the magnitude is the speed, and a negative
                                    // operand also sets facing to 4.
                                    playerSpeed = (byte) GameEngine.abs(eventScripts[i][currentMapData[i] + 3]);
                                    if (eventScripts[i][currentMapData[i] + 3] < 0) {
                                        facing = 4;
                                    }
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    actorGroups[layerIndex][cellIndex].attrs[7] = eventScripts[i][currentMapData[i] + 3];
                                }
                                currentMapData[i] += 4;
                                setFlags(16);
                                break;
                            }
                        case 41:
                            {
                                int ref;
                                if ((ref = eventScripts[i][currentMapData[i] + 2] - 1) == -1) {
                                    // Player positions are in pixels and script operands are in
                                    // tiles. Example: tile 5 becomes pixel 80.
                                    playerX = eventScripts[i][currentMapData[i] + 3] * 16;
                                    playerY = eventScripts[i][currentMapData[i] + 4] * 16;
                                    fadeAlpha = 99;
                                    if (cameraTarget == -1) {
                                        // Tile coordinates are turned into a camera offset for a
                                        // 320 by 240 view of 20 by 15 tiles of 16 pixels. The
                                        // camera is recentred only while it follows the player
                                        // (cameraTarget -1).
                                        cameraX = centerOffset(eventScripts[i][currentMapData[i] + 3], mapCols, 20, 10, 320, 16);
                                        cameraY = centerOffset(eventScripts[i][currentMapData[i] + 4], mapRows, 15, 7, 240, 16);
                                    }
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    actorGroups[layerIndex][cellIndex].attrs[0] = eventScripts[i][currentMapData[i] + 3];
                                    actorGroups[layerIndex][cellIndex].attrs[1] = eventScripts[i][currentMapData[i] + 4];
                                }
                                currentMapData[i] += 5;
                                setFlags(4112);
                                break;
                            }
                        case 42:
                            // Sub-op 0 waits until the player talks to the target and opens page 3
                            // unless settings[3] is 10. Sub-op 1 passes only when settings[3] is
                            // 10; otherwise the step is reset.
                            if (eventScripts[i][currentMapData[i] + 3] == 0) {
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                if (mode == 2 && talkTarget == cellIndex) {
                                    if (settings[3] != 10) {
                                        SmsOrder.getInstance(engine).openPage(3, true);
                                    }
                                    currentMapData[i] += 4;
                                    setFlags(0);
                                }
                                break;
                            }
                            if (eventScripts[i][currentMapData[i] + 3] == 1) {
                                if (settings[3] != 10) {
                                    resetStep(i, true);
                                    break;
                                }
                                currentMapData[i] += 4;
                                setFlags(16);
                            }
                            break;
                        case 43:
                            {
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                actorGroups[layerIndex][cellIndex].attrs[8] = eventScripts[i][currentMapData[i] + 3];
                                currentMapData[i] += 4;
                                setFlags(16);
                                break;
                            }
                        case 44:
                            triggerEffect(eventScripts[i][currentMapData[i] + 2]);
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 45:
                            {
                                // 镜头平移到玩家或指定角色，每帧最多移动 8 像素
                                mode = 10;
                                int ref = eventScripts[i][currentMapData[i] + 2] - 1;
                                int step = 0;
                                int tileX;
                                int tileY;
                                if (ref == -1) {
                                    tileX = playerX / 16;
                                    tileY = playerY / 16;
                                    cameraTarget = -1;
                                } else {
                                    layerIndex = (byte) ((cellCodes[ref] & 0xff) >> 6);
                                    cellIndex = (byte) (cellCodes[ref] & 0x3f);
                                    // Only group 0 actors become the camera target. Actors in
                                    // other groups set cameraTarget to 0.
                                    cameraTarget = layerIndex == 0 ? cellIndex : (byte) 0;
                                    tileX = actorGroups[layerIndex][cellIndex].attrs[0];
                                    tileY = actorGroups[layerIndex][cellIndex].attrs[1];
                                }
                                int moved = 0;
                                int dx = centerOffset(tileX, mapCols, 20, 10, 320, 16) - cameraX;
                                int dy;
                                // The pan ends once both axes are within 8 pixels of the centred
                                // position, so up to 7 pixels of difference may remain. Example:
                                // dx = 20 moves the camera by 8 twice, then stops at 4. Each axis
                                // moves only when its distance is at least 8, so dividing by
                                // abs(dx) or abs(dy) never divides by zero.
                                if (GameEngine.abs(dy = centerOffset(tileY, mapRows, 15, 7, 240, 16) - cameraY) < 8 && GameEngine.abs(dx) < 8) {
                                    currentMapData[i] += 3;
                                    setFlags(4112);
                                    break;
                                }
                                if (GameEngine.abs(dx) >= 8) {
                                    cameraX += dx / GameEngine.abs(dx) * 8;
                                }
                                if (GameEngine.abs(dy) >= 8) {
                                    cameraY += dy / GameEngine.abs(dy) * 8;
                                }
                                break;
                            }
                        case 46:
                            GameEngine.sceneEffect.effectId = eventScripts[i][currentMapData[i] + 2];
                            GameEngine.sceneEffect.setEffect(eventScripts[i][currentMapData[i] + 2], false);
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 47:
                            mode = 10;
                            // waitCounter is one counter shared by all scripts. It counts calls
                            // until it equals operand 2, then resets to 0.
                            if (++waitCounter == eventScripts[i][currentMapData[i] + 2]) {
                                waitCounter = 0;
                                currentMapData[i] += 3;
                                setFlags(17);
                            }
                            break;
                        case 48:
                            mode = 10;
                            // The stored value is twice operand 2.
                            forcedMove = (byte) (eventScripts[i][currentMapData[i] + 2] << 1);
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 49:
                            // battleResult -2 means the sprite is still playing. It is reloaded
                            // and replayed on every call until battleResult becomes -1, then the
                            // sprite slot is released and the value set back to -2 for the next
                            // use.
                            if (engine.battleResult == -2) {
                                mode = 10;
                                engine.loadSprite(new StringBuffer().append("battle/s").append(eventScripts[i][currentMapData[i] + 2]).toString(), 0, 1);
                                engine.playSprite(0, eventScripts[i][currentMapData[i] + 3], eventScripts[i][currentMapData[i] + 4], eventScripts[i][currentMapData[i] + 5], true);
                                break;
                            }
                            if (engine.battleResult == -1) {
                                engine.battleResult = -2;
                                GameEngine.spriteCache[0][1] = null;
                                currentMapData[i] += 6;
                                setFlags(17);
                            }
                            break;
                        case 50:
                            // 存档提示：24 已保存，25 已跳过
                            if (mode != 24 && mode != 25) {
                                // The save prompt opens only after fadeAlpha has reached
                                // fadeTarget. Until the player saves (mode 24) or skips (mode 25),
                                // this instruction is re-run every call.
                                if (fadeAlpha >= fadeTarget && mode != 23) {
                                    mode = 23;
                                    engine.menuIndex = 0;
                                }
                                break;
                            }
                            // The position advances before saveGame runs, so any saved script
                            // position already points past this prompt.
                            currentMapData[i] += 3;
                            setFlags(16);
                            if (mode == 24) {
                                engine.saveGame();
                                engine.showMessage("\u4fdd\u5b58\u8fdb\u5ea6\u5b8c\u6210", 1);
                            }
                            mode = 0;
                            break;
                        case 51:
                            switch (eventScripts[i][currentMapData[i] + 2]) {
                                case 0:
                                    if (stepPhase == 0) {
                                        engine.showMessage(engine.readString(eventScripts[i], currentMapData[i] + 4, eventScripts[i][currentMapData[i] + 3]), -1);
                                        stepPhase = 1;
                                        // Inside a do-while, continue jumps to the while test, so
                                        // these branches end the step exactly as break would
                                        // unless continueFlag is 1.
                                        continue;
                                    }
                                    if (engine.messageTimer == 0) {
                                        // Message text is stored as a length in characters at
                                        // offset 3, followed by two bytes per character, so the
                                        // instruction is 4 + 2 * length bytes long.
                                        currentMapData[i] += (eventScripts[i][currentMapData[i] + 3] << 1) + 4;
                                        setFlags(272);
                                    }
                                    continue;
                                case 1:
                                case 2:
                                    if (stepPhase == 0) {
                                        mode = 22;
                                        boxScroll = 0;
                                        boxResult = 0;
                                        engine.showChoiceBox(engine.readString(eventScripts[i], currentMapData[i] + 4, eventScripts[i][currentMapData[i] + 3]), 284, 3);
                                        // stepPhase takes the box type, 1 or 2. The box is closed
                                        // only once stepPhase is 3, which this method never sets.
                                        stepPhase = eventScripts[i][currentMapData[i] + 2];
                                        continue;
                                    }
                                    if (stepPhase == 3) {
                                        currentMapData[i] += (eventScripts[i][currentMapData[i] + 3] << 1) + 4;
                                        setFlags(272);
                                        GameEngine.textBoxLines = null;
                                        boxResult = -1;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 52:
                            displayMode = eventScripts[i][currentMapData[i] + 2];
                            currentMapData[i] += 3;
                            setFlags(16);
                            break;
                        case 53:
                            if (checkCondition(eventScripts[i][currentMapData[i] + 2])) {
                                currentMapData[i] += 3;
                                setFlags(16);
                            }
                            break;
                        // Opcodes without a case leave the position unchanged, so the script stays
                        // on that instruction.
                        default:
                            break;
                    }
                } while (continueFlag == 1);
            }
        }
    }
}
