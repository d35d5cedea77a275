/*
 * The game client's central controller, holding the local player's own state through the
 * PlayerProfile fields it inherits. Outgoing requests are built in one shared packet buffer and
 * queued on a NetworkThread. Incoming packets arrive through dispatchPacket, which checks a result
 * byte and hands the body to a handler, the map overlay (mapView) or the active scene. Most
 * requests call setWaiting(true), which blocks key input and replaces the screen with a progress
 * bar until a reply handler or a failed checkResult clears it. Each frame runs update, then
 * render, with keys arriving through onKeyPressed and onKeyHeld. The active scene is swapped
 * through setScene, and previousScene keeps a suspended scene alive during battle.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherited fields such as name, hp, x, y, level and flagged describe the local player here, and
 * handleAttributes fills them.
 */
public class GameEngine extends PlayerProfile {

    /**
     * Indexed by channelIndex. cycleChannel only ever produces 2, 3 or 6, so the title drawn in
     * chat view mode 3 always reads a non-null slot.
     */
    public final static String[] channelNames = new String[] {
            null, null, "\u533a\u57df\u9891\u9053", "\u5e2e\u4f1a\u9891\u9053", null,
            null, "\u961f\u4f0d\u9891\u9053"
    };

    /**
     * While true, render draws the entry prompt every frame, and onKeyPressed checks for key 8
     * before anything else, even while waiting for a reply.
     */
    public boolean enteringInstance = false;
    public final static String[] jobNames = new String[] {
            "\u6218\u58eb", "\u5546\u4eba", "\u70bc\u91d1\u5e08"
    };
    public final static String[] jobDescriptions = new String[] {
            "\u6218\u58eb\uff1a\u62e5\u6709\u5f3a\u5927\u7684\u6218\u6597\u529b",
            "\u5546\u4eba\uff1a\u62e5\u6709\u5929\u4e0b\u6240\u6709\u8d22\u5bcc",
            "\u70bc\u91d1\u5e08\uff1a\u62e5\u6709\u9020\u7269\u80fd\u529b"
    };
    public final static String[] genderNames = new String[] {
            "\u7537", "\u5973"
    };
    public final static String[] rankNames = new String[] {
            "\u5e73\u6c11",
        "\u5f85\u5b98","\u9a91\u58eb","\u5723\u9a91\u58eb",
        "\u52cb\u7235",
        "\u7537\u7235","\u5b50\u7235","\u4f2f\u7235","\u4faf\u7235","\u516c\u7235",
        "\u4eb2\u738b"
    };

    /**
     * Six names, as many as the slots of attributeValues, which handleAttributes fills from fields
     * 10 to 15.
     */
    public final static String[] attributeNames = new String[] {
            "\u529b\u91cf", "\u654f\u6377", "\u4f53\u8d28", "\u667a\u529b", "\u611f\u77e5",
            "\u9b45\u529b"
    };
    public final static String[] passiveSkillNames = new String[] {
        "\u732b\u9f2c","\u5065\u58ee","\u745c\u73c8\u672f",
        "\u9a7e\u9a76\u672f","\u533b\u836f\u5927\u5e08","\u706b\u70ae\u4e13\u7cbe",
        "\u5148\u53d1\u5236\u4eba","\u8131\u9003\u672f","\u89c2\u5bdf\u672f","\u751f\u5b58\u672c\u80fd"
    };
    public final static String[] combatSkillNames = new String[] {
        "\u94a2\u94c1\u610f\u5fd7","\u82f1\u52c7\u6253\u51fb","\u62b5\u6321","\u727a\u7272","\u731b\u51fb",
        "\u6218\u672f\u638c\u63e1","\u9884\u77e5","\u4e71\u821e","\u6df7\u4e71","\u6495\u88c2"
    };
    public final static String[] abilityNames = new String[] {
        "\u8eb2\u95ea","\u6218\u6597\u53f7\u89d2","\u5929\u4f7f\u4e4b\u7fbd","\u9a71\u6563\u4e4b\u6b4c","\u4f24\u5bb3\u51cf\u514d",
        "\u552c\u9a97","\u53cd\u51fb","\u5632\u8bbd","\u667a\u6167\u4e4b\u5149","\u4ea4\u6d89"
    };
    public final static String[] craftCategoryNames = new String[] {
        "\u5e7b\u5f71","\u533b\u7597\u672f","\u4f24\u5bb3\u53cd\u5f39",
        "\u6bd2\u836f\u5143\u7d20","\u672b\u65e5\u4e4b\u5149","\u667a\u6167\u4e4b\u5149",
        "\u5408\u6210\u836f\u54c1","\u5408\u6210\u88c5\u5907","\u5408\u6210\u8230\u8239","\u5408\u6210\u6b66\u5668"
    };

    /**
     * Shared scratch buffer for every outgoing packet. Each sender resets it before writing so no
     * earlier payload leaks in. toByteArray hands the queue a copy, so resetting again after
     * enqueue leaves the queued bytes intact.
     */
    public ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
    /**
     * Writes big-endian values into packetBuffer. writeUTF adds a two-byte length before the
     * modified UTF-8 bytes, and the handlers read strings back with the matching readUTF.
     */
    public DataOutputStream packetStream = new DataOutputStream(this.packetBuffer);

    /**
     * Stack of pending text boxes. render shows them while the list is non-empty, each key press
     * outside battle pops the newest one, and onKeyHeld ignores keys until the list is empty.
     */
    public java.util.Vector messages;

    /**
     * Set through setWaiting. While true, scene and overlay keys are dropped, and render draws
     * only the progress bar and the chat panel.
     */
    private boolean waitingResponse = false;

    /**
     * Milliseconds counted toward the next heartbeat. It grows only while flagged is set, and the
     * value -1 stops it from growing.
     */
    public long idleTime = 0L;
    /**
     * Animation clock for the progress bar. update advances waitFrame by 9 each time more than 300
     * ms have passed while waiting, and wraps it to 0 once it goes past 140, so it runs 0, 9, ...,
     * 135, then 0 again.
     */
    private long waitTimer = 0L;
    private int waitFrame = 0;

    /**
     * previousScene holds a NavMapScreen or WorldScene suspended while a BattleScreen is current.
     * Several handlers send their updates to it during battle, and restorePreviousScene brings it
     * back.
     */
    public Sprite currentScene;
    public Sprite previousScene;

    /**
     * Overlay drawn over the scene when mapMode is on outside battle. While mapMode is on it takes
     * the keys instead of the scene. It gets elapsed time every frame either way.
     */
    public GameScreen mapView;

    /**
     * Created with this engine. Every request goes through its enqueue with an opcode byte and a
     * payload array.
     */
    private NetworkThread connection;

    public boolean useProxy = true;

    public String secretKey;
    public String userName;
    public String password;
    public int gold;
    public int gems;
    public int warehouseSize;
    public int stage;
    /**
     * Slot n holds attribute field 10 + n from handleAttributes, so field 12 lands in slot 2.
     */
    public short[] attributeValues = new short[6];
    public short attributePoints;
    /**
     * Slot n holds ability field 20 + n, so fields 20 to 39 fill all 20 slots.
     */
    public byte[] abilityLevels = new byte[20];
    public short skillPoints;
    public int experienceNeeded;
    /**
     * Holds -1 until handleAttributes receives field 40.
     */
    public int questId = -1;
    public short redNamePoints = 0;
    public int questEndLocation;
    public int monsterLocation;
    /**
     * Set by onLoginResult and by attribute field 42. Reply 61 checks it: value 1 moves from the
     * world screen to the map, value 2 refreshes a map that is already loaded.
     */
    public byte loginStatus;
    public short exitMapId;
    public int guildId;
    public String guildName;
    public int fame;
    public byte channelSwitches;
    public byte guildRank;
    /**
     * Set from attribute field 51. A non-zero value raises the enteringInstance prompt, and key 8
     * passes this id to enterInstance.
     */
    public short instanceId;

    /**
     * Filled by handlePlayerInfo. handleEquipment recomputes its cargoUsed, and resetWorld
     * replaces the whole record.
     */
    public RecordData playerInfo;

    /**
     * ItemRecords maintained by handleInventory, matched on an int id. sendSummon scans it for a
     * usable item.
     */
    public Vector inventory;

    /**
     * ItemRecords maintained by handleEquipment and matched on id and grade together. Their
     * quantities add up to playerInfo.cargoUsed.
     */
    public Vector equippedItems;

    public byte displayMode = 0;

    /**
     * ChatEntry objects, oldest first, capped at 30 by handleChatMessages. drawChatPanel walks it
     * from the end.
     */
    public Vector chatLog;

    /**
     * Chat panel size, cycled by the star key: 0 hidden, 1 one line, 2 three lines, 3 full height
     * with the channel title.
     */
    public byte viewMode = 1;

    /**
     * Selects which channel-specific chat kinds are shown. Kinds 0, 1 and 4 are shown regardless
     * of it.
     */
    public byte channelIndex = 2;

    /**
     * Replaced in full by reply 100 and cleared by sendQuery(1). toggleNearby refuses to show an
     * empty or null list.
     */
    public PlayerProfile[] nearbyUnits;

    public boolean showNearby;

    /**
     * Filled by reply 101. Confirming the dialog with key 8 passes dialogId to sendFocus.
     */
    private int dialogId;
    private String dialogText;

    /**
     * One page of units from reply 15, or null when the page holds no units. The active scene
     * rebuilds its actors from it.
     */
    public PlayerProfile[] mapUnits;

    /**
     * Set by requestLogout and cleared when reply 65 arrives, whatever its result.
     */
    public boolean awaitingReply;

    /**
     * Two 240x320 off-screen images shared by every scene and by mapView. clearBuffers paints both
     * white.
     */
    private Image mainBuffer;

    private Image altBuffer;

    private Graphics mainBufferGraphics;

    private Graphics altBufferGraphics;

    /**
     * True while the mapView overlay is open. Scene changes, battle start, instance entry and map
     * entry switch it off.
     */
    private boolean mapMode = false;

    /**
     * Not sent with the move command. It is kept so handleMapUpdate can tell where reply 48
     * belongs: 0 goes to the overlay, anything else to the WorldScreen.
     */
    private byte targetType;

    /**
     * Route handed over by setPendingItems. Reply 61 gives it to the freshly loaded NavMapScreen
     * when hasPendingItems is set, then clears both.
     */
    public IntTriple[] pendingItems;

    /**
     * Set by setPendingItems and written as the first field of every auto-sail request.
     */
    public short shopId;

    public boolean hasPendingItems;

    /**
     * Raised by reply 101. While true, onKeyPressed only accepts key 8 to confirm or key 12 to
     * close, and swallows every other key.
     */
    private boolean showDialog = false;

    /**
     * Image buffers are created first because the GameScreen and the initial GameMenuScreen are
     * both built on them. If createImage fails, the fields stay null because createBuffers catches
     * the error.
     */
    public GameEngine() {
        this.secretKey = "abcdef";
        this.connection = new NetworkThread(this);
        this.messages = new Vector();
        this.inventory = new Vector();
        this.equippedItems = new Vector();
        this.chatLog = new Vector();
        this.playerInfo = new RecordData();
        createBuffers(240, 320);
        this.mapView = new GameScreen(this, this.connection, this.mainBuffer,
                                       this.altBuffer, this.mainBufferGraphics, this.altBufferGraphics);
        setScene(0);
    }

    /**
     * Steps 1, 2, 3, 0, 1 in a cycle, so each press of the star key moves to the next chat panel
     * size.
     */
    public void cycleViewMode() {
        this.viewMode++;
        if (this.viewMode > 3) {
            this.viewMode = 0;
        }
    }

    /**
     * A value below 2 is first raised to 2. The step skips 4 and 5 and wraps after 6, so the cycle
     * is 2 to 3, 3 to 6, 6 to 2, and a value below 2 goes to 3.
     */
    public void cycleChannel() {
        if (this.channelIndex < 2) {
            this.channelIndex = 2;
        }
        ++this.channelIndex;
        if (this.channelIndex == 4 || this.channelIndex == 5) {
            this.channelIndex = 6;
        }
        if (this.channelIndex > 6) {
            this.channelIndex = 2;
        }
    }

    /**
     * All three fields are read for every type. Types 0 to 2 queue the text, type 3 calls enterMap
     * with the low 16 bits of the value, and any other type is dropped.
     */
    private void handleNotice(DataInputStream in) {
        try {
            byte type = in.readByte();
            String text = in.readUTF();
            int value = in.readInt();
            switch (type) {
            case 0:
            case 1:
            case 2:
                this.messages.addElement(text);
                break;
            case 3:
                enterMap((short) value);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The buffer is reset before toByteArray, so opcode 65 goes out with an empty payload. Reply
     * 65 clears both waiting flags.
     */
    public void requestLogout() {
        try {
            this.awaitingReply = true;
            this.packetBuffer.reset();
            this.connection.enqueue((byte) 65, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Most cases read the result byte with checkResult and parse the body only on success. Opcodes
     * 10, 71, 90, 118, 122, 123 and unknown opcodes skip that step, so their readers start at the
     * first payload byte. Every path asks for a repaint and returns true.
     */
    public boolean dispatchPacket(byte opcode, DataInputStream in) {
        switch (opcode) {
        case 101:
            if (checkResult(in)) {
                handleDialog(in);
            }
            break;
        case 4:
            if (checkResult(in)) {
                handleNotice(in);
            }
            break;
        case 102:
            if (checkResult(in)) {
                handleFocusAck(in);
            }
            break;
        case 81:
            if (checkResult(in)) {
                handleQueryAck(in);
            }
            break;
        case 10:
            this.mapView.onRechargeResult(in);
            break;
        case 15:
            if (checkResult(in)) {
                handleUnitList(in);
            }
            break;
        case 65:
            checkResult(in);
            setWaiting(false);
            this.awaitingReply = false;
            break;
        case 61:
            if (checkResult(in)) {
                // onLoginResult(2) first replaces the scene with a new NavMapScreen. That scene
                // then parses the body, and only after that is the pending route laid onto it.
                if (this.loginStatus == 1) {
                    onLoginResult((byte) 2);
                    this.currentScene.loadData(opcode, in);
                    if (this.hasPendingItems) {
                        ((NavMapScreen)this.currentScene).setRoute(this.pendingItems);
                        this.hasPendingItems = false;
                        this.pendingItems = null;
                    }
                    System.gc();
                } else if (this.loginStatus == 2) {
                    if (this.currentScene instanceof NavMapScreen) {
                        this.currentScene.loadData(opcode, in);
                    } else if (this.previousScene != null && this.previousScene instanceof NavMapScreen) {
                        this.previousScene.loadData(opcode, in);
                    }
                }
            }
            break;
        case 118:
            if (this.mapMode) {
                this.mapMode = false;
            }
            // A battle starts only from the map or a WorldScene. From any other scene the packet
            // body is left unread and nothing changes.
            if (this.currentScene instanceof NavMapScreen || this.currentScene instanceof WorldScene) {
                this.previousScene = this.currentScene;
                // The suspended player's speed is set to 0 before the scene is parked in
                // previousScene.
                if (this.previousScene instanceof NavMapScreen) {
                    ((NavMapScreen)this.previousScene).player.speed = 0;
                } else if (this.previousScene instanceof WorldScene) {
                    ((WorldScene)this.previousScene).player.speed = 0;
                }
                // The BattleScreen draws on the same shared buffers and parses the battle packet
                // right away.
                this.currentScene = new BattleScreen(this, this.connection, this.mainBuffer, this.altBuffer, this.mainBufferGraphics, this.altBufferGraphics);
                this.currentScene.loadData(opcode, in);
            }
            break;
        case 115:
            checkResult(in);
            break;
        case 35:
            if (checkResult(in)) {
                this.mapView.onCityInfoReceived(in);
            }
            break;
        case 42:
            if (checkResult(in)) {
                this.mapView.onStatsAck(in);
            }
            break;
        case 47:
            if (checkResult(in)) {
                this.mapView.onInfoReceived(in);
            }
            break;
        case 79:
            if (checkResult(in)) {
                this.mapView.onPurchaseAck(in);
            }
            break;
        case 72:
            if (checkResult(in)) {
                this.mapView.onChannelSwitchesAck(in);
            }
            break;
        case 49:
            if (checkResult(in)) {
                handleRecruitAck(in);
            }
            break;
        case 46:
            if (checkResult(in)) {
                this.mapView.onNearbyPageAck(in);
            }
            break;
        case 31:
            if (checkResult(in)) {
                handleTradeAck(in);
            }
            break;
        case 25:
            if (checkResult(in)) {
                handleItemAck(in);
            }
            break;
        case 55:
            if (checkResult(in)) {
                this.mapView.onExchangeAck(in);
            }
            break;
        case 75:
            if (checkResult(in)) {
                this.mapView.onBoardsReceived(in);
            }
            break;
        case 76:
            if (checkResult(in)) {
                this.mapView.onThreadsReceived(in);
            }
            break;
        case 77:
            if (checkResult(in)) {
                this.mapView.onRepliesReceived(in);
            }
            break;
        case 45:
            if (checkResult(in)) {
                handleProfileList(in);
            }
            break;
        case 13:
            if (checkResult(in)) {
                handleInventory(in);
            }
            break;
        case 40:
            if (checkResult(in)) {
                handleSummonAck(in);
            }
            break;
        case 14:
            if (checkResult(in)) {
                handleEquipment(in);
            }
            break;
        case 44:
            if (checkResult(in)) {
                handleInviteResult(in);
            }
            break;
        case 70:
            checkResult(in);
            break;
        case 41:
            if (checkResult(in)) {
                this.mapView.onFigureReceived(in);
            }
            break;
        case 33:
            if (checkResult(in)) {
                handleBroadcast(in);
            }
            break;
        case 12:
            if (checkResult(in)) {
                handlePlayerInfo(in);
            }
            break;
        case 11:
            if (checkResult(in)) {
                handleAttributes(in);
            }
            break;
        case 24:
            if (checkResult(in)) {
                handleItemList(in);
            }
            break;
        case 78:
            if (checkResult(in)) {
                this.mapView.onPostPageReceived(in);
            }
            break;
        case 71:
            handleChatMessages(in);
            break;
        case 20:
            if (checkResult(in)) {
                // Reply to the opcode 20 sent by enterMap. A new WorldScreen replaces any other
                // scene before the body is loaded, and an existing WorldScreen is kept.
                if (this.currentScene != null && !(this.currentScene instanceof WorldScreen)) {
                    setScene(1);
                }
                this.currentScene.loadData(opcode, in);
            }
            break;
        // Reply to enterInstance. The WorldScene is created directly rather than through
        // setScene, so the map overlay is turned off by hand and the old scene is reset first.
        case 121:
            if (checkResult(in)) {
                if (this.mapMode) {
                    this.mapMode = false;
                }
                // Unlike the battle case, previousScene is not touched here.
                this.currentScene.reset();
                this.currentScene = null;
                this.currentScene = new WorldScene(this, this.connection, this.mainBuffer,
                                                   this.altBuffer, this.mainBufferGraphics, this.altBufferGraphics);
                this.currentScene.loadData(opcode, in);
                System.gc();
            }
            break;
        // No break here: opcode 122 closes the overlay and then falls through to the same routing
        // as 123.
        case 122:
            if (this.mapMode) {
                this.mapMode = false;
            }
        case 123:
            // The update goes to the current WorldScene, or to one suspended behind a battle. If
            // neither exists, the body is not read.
            if (this.currentScene != null && this.currentScene instanceof WorldScene) {
                ((WorldScene)this.currentScene).loadData(opcode, in);
            } else if (this.previousScene != null && this.previousScene instanceof WorldScene) {
                ((WorldScene)this.previousScene).loadData(opcode, in);
            }
            break;
        case 48:
            if (checkResult(in)) {
                handleMapUpdate(in);
            }
            break;
        case 100:
            if (checkResult(in)) {
                handleNearbyUnits(in);
            }
            break;
        case 90:
            handleSystemMessage(in);
            break;
        case 52:
            if (checkResult(in)) {
                handleHeartbeatAck(in);
            }
            break;
        // Reply to sendAutoSail. On success auto-sailing starts only if a route is set. On
        // failure it is stopped, and checkResult has already cleared waiting.
        case 66:
            if (checkResult(in)) {
                setWaiting(false);
                if (this.currentScene instanceof NavMapScreen && ((NavMapScreen)this.currentScene).route != null) {
                    ((NavMapScreen)this.currentScene).enableAutoSail();
                }
            } else if (this.currentScene instanceof NavMapScreen) {
                ((NavMapScreen)this.currentScene).stopAutoSail();
            }
            break;
        default:
            // Unhandled opcodes go straight to the active scene with the result byte still unread.
            this.currentScene.loadData(opcode, in);
        }
        GameCanvas.needsRepaint = true;
        return true;
    }

    /**
     * Queues a notice and returns to the menu in state 2. The error text is not shown.
     */
    public boolean onConnectionLost(String error) {
        this.messages.addElement("\u670d\u52a1\u5668\u8fde\u63a5\u5df2\u65ad!");
        switchToMenu(1);
        return true;
    }

    /**
     * Held keys reach the scene only when no reply is pending, the overlay is closed and no text
     * box is queued.
     */
    public void onKeyHeld(int key) {
        if (!this.waitingResponse && this.currentScene != null && !this.mapMode && this.messages.size() <= 0) {
            this.currentScene.setFrame(key);
        }
    }

    /**
     * Keys are handled in order of precedence: the instance prompt first, then popping a text box,
     * then the dialog, then the overlay or the scene. The channel, view and chat hotkeys run after
     * that even while waiting, but not on the menu screen and not when a text box or dialog has
     * taken the key.
     */
    public void onKeyPressed(int key) {
        if (this.enteringInstance && key == 8) {
            enterInstance(this.instanceId);
            this.enteringInstance = false;
            GameCanvas.needsRepaint = true;
            return;
        } else {
            if (!this.waitingResponse) {
                // Inside a battle, text boxes and dialogs are left queued, and keys go straight to
                // the BattleScreen.
                if (this.currentScene != null && !(this.currentScene instanceof BattleScreen)) {
                    // Each press removes one box, so three queued boxes need three presses. The
                    // press is consumed, so no hotkey runs with it.
                    if (this.messages.size() > 0) {
                        this.messages.removeElementAt(this.messages.size() - 1);
                        GameCanvas.needsRepaint = true;
                        return;
                    }
                    if (this.showDialog) {
                        if (key == 8) {
                            sendFocus(this.dialogId);
                            this.showDialog = false;
                            GameCanvas.needsRepaint = true;
                        } else if (key == 12) {
                            this.showDialog = false;
                            GameCanvas.needsRepaint = true;
                        }
                        return;
                    }
                }
                if (this.mapMode) {
                    this.mapView.handleKey(key);
                } else if (this.currentScene != null) {
                    this.currentScene.handleKey(key);
                }
            }
            // Key 7 cycles the chat channel, star cycles the panel size, and pound opens the chat
            // form.
            if (!(this.currentScene instanceof GameMenuScreen)) {
                if (key == Canvas.KEY_NUM7) {
                    cycleChannel();
                } else if (key == Canvas.KEY_STAR) {
                    cycleViewMode();
                } else if (key == Canvas.KEY_POUND) {
                    LMIDlet.showScreen(ChatForm.getInstance(this));
                } 
            }
            GameCanvas.needsRepaint = true;
            return;
        }
    }

    /**
     * Layers are drawn bottom to top: scene, nearby-unit frames, overlay, chat panel, instance
     * prompt, then a queued text box or else the dialog. While waiting, only the progress bar and
     * chat are drawn. In battle, text boxes and dialogs are held back.
     */
    public void render(Graphics g) {
        try {
            g.setFont(UiRenderer.font);
            if (this.waitingResponse) {
                UiRenderer.drawProgressBar(g, this.waitFrame);
                drawChatPanel(g);
                return;
            }
            if (this.currentScene != null) {
                this.currentScene.paint(g);
            }
            if (this.showNearby && !(this.currentScene instanceof BattleScreen)) {
                drawNearbyUnits(g);
            }
            if (this.mapMode && !(this.currentScene instanceof BattleScreen)) {
                this.mapView.paint(g);
            }
            drawChatPanel(g);
            if (this.enteringInstance) {
                // The prompt box is built anew each frame it is shown.
                Vector promptLines = new Vector();
                promptLines.addElement("\u5373\u5c06\u8fdb\u5165\u526f\u672c,\u70b9\u786e\u8ba4\u952e\u7ee7\u7eed!");
                UiRenderer.drawTextBox(g, promptLines);
            }
            if (this.currentScene == null || this.currentScene instanceof BattleScreen) {
                return;
            }
            if (this.messages.size() > 0) {
                UiRenderer.drawTextBox(g, this.messages);
                return;
            }
            if (this.showDialog) {
                UiRenderer.drawMessage(g, this.dialogText);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * A heartbeat goes out once more than 10000 ms have built up outside battle. The counter still
     * grows during battle, so a heartbeat can fire on the first frame after a long battle.
     */
    public void update(long elapsedTime) {
        if (this.flagged && this.idleTime != -1) {
            this.idleTime += elapsedTime;
        }
        this.waitTimer += elapsedTime;
        if (this.flagged && this.idleTime > 10000L && this.currentScene != null && !(this.currentScene instanceof BattleScreen)) {
            sendHeartbeat();
            this.idleTime = 0L;
        }
        // The progress bar steps only while waiting. Each step forces a repaint because the frame
        // changed.
        if (this.waitingResponse && this.waitTimer > 300L) {
            GameCanvas.needsRepaint = true;
            this.waitTimer = 0L;
            this.waitFrame += 9;
            if (this.waitFrame > 140) {
                this.waitFrame = 0;
            }
        }
        // Both the overlay and the active scene advance every frame, even when the overlay is
        // hidden.
        this.mapView.setDelay(elapsedTime);
        if (this.currentScene != null) {
            this.currentScene.setDelay(elapsedTime);
        }
    }

    /**
     * Expects the stream to be at the first payload byte. A 0 byte means success and leaves the
     * stream at the body. Any other value reads an error string, queues it and clears waiting. A
     * read failure also returns false but leaves waiting set.
     */
    public boolean checkResult(DataInputStream in) {
        try {
            if (in.readByte() == 0) {
                return true;
            }
            String errorText = in.readUTF();
            this.messages.addElement(errorText);
            setWaiting(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resetting the frame and timer makes the progress bar restart from its first frame on each
     * new wait.
     */
    public void setWaiting(boolean flag) {
        this.waitingResponse = flag;
        this.waitFrame = 0;
        this.waitTimer = 0L;
    }

    /**
     * The fixed 240x320 size matches the area that clearBuffers and drawChatPanel paint.
     */
    private void createBuffers(int width, int height) {
        try {
            this.mainBuffer = Image.createImage(width, height);
            this.mainBufferGraphics = this.mainBuffer.getGraphics();
            this.altBuffer = Image.createImage(width, height);
            this.altBufferGraphics = this.altBuffer.getGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 1 opens the world screen and 2 opens the map. Any other status queues a failure text
     * and keeps the current scene, though loginStatus still stores the value.
     */
    public void onLoginResult(byte status) {
        this.loginStatus = status;
        if (status == 1) {
            setScene(1);
        } else if (status == 2) {
            setScene(2);
        } else {
            this.messages.addElement("\u767b\u9646\u5931\u8d25");
        }
        GameCanvas.needsRepaint = true;
    }

    /**
     * Clears per-character lists, nearby and dialog data, and the overlay state. Gold, attributes
     * and other scalar fields are left for later attribute updates to overwrite.
     */
    public void resetWorld(int characterId) {
        this.id = characterId;
        this.guildName = null;
        this.playerInfo = new RecordData();
        this.inventory.removeAllElements();
        this.equippedItems.removeAllElements();
        this.chatLog.removeAllElements();
        this.nearbyUnits = null;
        this.dialogText = null;
        this.dialogId = 0;
        this.mapUnits = null;
        this.pendingItems = null;
        this.mapView.resetState();
    }

    /**
     * Negative ids are ignored. Otherwise the request goes out, input blocks until reply 20, and
     * the overlay closes and resets.
     */
    public void enterMap(short mapId) {
        if (mapId > -1) {
            sendOwnedIds(mapId);
            setWaiting(true);
            this.mapMode = false;
            this.mapView.resetState();
        }
    }

    /**
     * Sends the instance id with opcode 121. Case 121 of dispatchPacket then builds the
     * WorldScene.
     */
    public void enterInstance(short instanceId) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeShort(instanceId);
            this.connection.enqueue((byte) 121, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.mapView.resetState();
            this.mapMode = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the WorldScreen, when it is current, and the overlay list rebuild from the changed item
     * lists.
     */
    private void refreshItemViews() {
        if (this.currentScene != null && this.currentScene instanceof WorldScreen) {
            ((WorldScreen) this.currentScene).onDataChanged();
        }
        this.mapView.refreshList();
    }

    /**
     * Payload: map id as a short, the key count as a byte, then each key as a short. writeByte
     * keeps only the low 8 bits of the count. Every key must be a Short, or the cast throws and
     * the packet is not sent.
     */
    private void sendOwnedIds(short mapId) {
        Hashtable cityImageIndex = UiRenderer.loadCityImageIndex();
        try {
            this.packetBuffer.reset();
            this.packetStream.writeShort(mapId);
            int keyCount = cityImageIndex.size();
            this.packetStream.writeByte(keyCount);
            // The loop body is empty. Its update clause writes each key in the order the Hashtable
            // enumeration returns.
            for (Enumeration keys = cityImageIndex.keys(); keys.hasMoreElements(); this.packetStream.writeShort(((Short) keys.nextElement()).shortValue()));
            this.connection.enqueue((byte) 20, this.packetBuffer.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opcode 61 with a single 0 byte. It clears hasPendingItems, so a route queued earlier is
     * dropped unless the caller sets the flag again afterwards, as setPendingItems does.
     */
    public void sendEnterRequest() {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeByte(0);
            this.connection.enqueue((byte) 61, this.packetBuffer.toByteArray());
            this.packetBuffer.reset();
            setWaiting(true);
            this.mapMode = false;
            this.hasPendingItems = false;
            this.mapView.resetState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sailCommand == 1 blocks input while waiting for the 66 reply.
     */
    public void sendAutoSail(byte sailCommand) {
        try {
            if (sailCommand == 1) {
                setWaiting(true);
            }
            this.packetBuffer.reset();
            // Payload: shopId as a short, then the command byte.
            this.packetStream.writeShort(this.shopId);
            this.packetStream.writeByte(sailCommand);
            this.connection.enqueue((byte) 66, this.packetBuffer.toByteArray());
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is raised after sendEnterRequest, because that call clears it. In the other order,
     * reply 61 would never apply the route.
     */
    public void setPendingItems(IntTriple[] items, short shopId) {
        this.pendingItems = items;
        this.shopId = shopId;
        sendEnterRequest();
        this.hasPendingItems = true;
    }

    /**
     * The casts hold because setScene(0) has just built a GameMenuScreen. Action 0 resets the
     * menu, action 1 puts it in state 2, and any other value leaves it as built. Pending text
     * boxes stay queued.
     */
    public void switchToMenu(int menuAction) {
        setWaiting(false);
        setScene(0);
        setMapMode(false, (byte) 0);
        this.showNearby = false;
        GameCanvas.needsRepaint = true;
        switch (menuAction) {
        case 0:
            ((GameMenuScreen) this.currentScene).resetMenu();
            break;
        case 1:
            ((GameMenuScreen) this.currentScene).setState((short) 2);
            break;
        }
        clearBuffers();
    }

    /**
     * The clip is set first so the full 240x320 area is painted, whatever clip an earlier draw
     * left.
     */
    public void clearBuffers() {
        this.mainBufferGraphics.setColor(0xffffff);
        this.mainBufferGraphics.setClip(0, 0, 240, 320);
        this.mainBufferGraphics.fillRect(0, 0, 240, 320);
        this.altBufferGraphics.setColor(0xffffff);
        this.altBufferGraphics.setClip(0, 0, 240, 320);
        this.altBufferGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Opening passes menuId to the overlay. Closing only hides it and ignores menuId.
     */
    public void setMapMode(boolean mapMode, byte menuId) {
        this.mapMode = mapMode;
        if (this.mapMode) {
            this.mapView.openMenu(menuId);
        }
    }

    /**
     * The old scene is reset and dropped before the new one is allocated, so its memory can be
     * reclaimed first. An unknown type leaves currentScene null. previousScene is untouched, and
     * the overlay always closes.
     */
    public void setScene(int sceneType) {
        if (this.currentScene != null) {
            this.currentScene.reset();
            this.currentScene = null;
            System.gc();
        }
        switch (sceneType) {
        case 0:
            this.currentScene = new GameMenuScreen(this, this.connection, this.mainBuffer,
                                              this.altBuffer, this.mainBufferGraphics, this.altBufferGraphics);
            break;
        case 1:
            this.currentScene = new WorldScreen(this, this.connection, this.mainBuffer,
                                              this.altBuffer, this.mainBufferGraphics, this.altBufferGraphics);
            break;
        case 2:
            this.currentScene = new NavMapScreen(this, this.connection, this.mainBuffer,
                                              this.altBuffer, this.mainBufferGraphics, this.altBufferGraphics);
            break;
        }
        setMapMode(false, (byte) 0);
    }

    /**
     * Resets the current scene, usually the battle, and resumes the suspended one. It does nothing
     * when no scene is suspended.
     */
    public void restorePreviousScene() {
        if (this.previousScene == null) {
            return;
        } else {
            this.currentScene.reset();
            this.currentScene = null;
            this.currentScene = this.previousScene;
            this.previousScene = null;
            return;
        }
    }

    /**
     * Payload: id as an int, then action and option as bytes. targetType stays local for routing
     * reply 48.
     */
    public void sendMoveCommand(int id, byte action, byte targetType, byte option) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeInt(id);
            this.packetStream.writeByte(action);
            this.packetStream.writeByte(option);
            this.targetType = targetType;
            this.connection.enqueue((byte) 48, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body: a text, a frame count, then each frame's index, a short-prefixed image byte block, and
     * x and y. frames stays null when the count is 0 or negative.
     */
    private void handleMapUpdate(DataInputStream in) {
        try {
            SpriteFrame[] frames = null;
            String text = in.readUTF();
            byte frameCount = in.readByte();
            if (frameCount > 0) {
                frames = new SpriteFrame[frameCount];
                for (byte index = 0; index < frameCount; index++) {
                    frames[index] = new SpriteFrame();
                    frames[index].frameIndex = in.readByte();
                    byte imageBytes[] = new byte[in.readShort()];
                    in.readFully(imageBytes);
                    frames[index].frameImage = UiRenderer.loadImageBytes(imageBytes);
                    frames[index].frameX = in.readShort();
                    frames[index].frameY = in.readShort();
                }
            }
            if (this.targetType == 0) {
                this.mapView.showPlayerDialog(text, frames);
            } else {
                ((WorldScreen) this.currentScene).showDialog(text, frames);
            }
            // Waiting is cleared only after the dialog has been handed on. A parse failure leaves
            // input blocked.
            setWaiting(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as sendMoveCommand, sent as opcode 49, with no routing target kept.
     */
    public void sendItemAction(int id, byte action, byte option) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeInt(id);
            this.packetStream.writeByte(action);
            this.packetStream.writeByte(option);
            this.connection.enqueue((byte) 49, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRecruitAck(DataInputStream in) {
        setWaiting(false);
    }

    /**
     * Writes user, then pass, then the mode byte. Reply 70 only goes through checkResult.
     */
    public void sendChat(byte mode, String user, String pass) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeUTF(user);
            this.packetStream.writeUTF(pass);
            this.packetStream.writeByte(mode);
            this.connection.enqueue((byte) 70, this.packetBuffer.toByteArray());
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This handler reads its own status byte instead of calling checkResult. A non-zero status
     * drops the whole packet without any message.
     */
    private void handleChatMessages(DataInputStream in) {
        try {
            if (in.readByte() == 0) {
                byte messageCount = in.readByte();
                for (byte index = 0; index < messageCount; index++) {
                    // keep at most 30 chat entries
                    if (this.chatLog.size() >= 30) {
                        this.chatLog.removeElementAt(0);
                    }
                    // Each message carries a text, a kind byte and a colour. Kinds 1 to 4 and 6
                    // get a bracketed tag in front, and other kinds are kept as sent.
                    ChatEntry chatItem = new ChatEntry();
                    String text = in.readUTF();
                    chatItem.kind = in.readByte();
                    chatItem.color = in.readInt();
                    switch (chatItem.kind) {
                    case 1:
                        text = "[公]" + text;
                        break;
                    case 2:
                        text = "[区]" + text;
                        break;
                    case 3:
                        text = "[帮]" + text;
                        break;
                    case 4:
                        text = "[私]" + text;
                        break;
                    case 6:
                        text = "[队]" + text;
                        break;
                    }
                    // 232 is the panel width of 240 minus the 8-pixel left margin that
                    // drawChatPanel draws at.
                    chatItem.lines = UiRenderer.wrapText(text, 232);
                    this.chatLog.addElement(chatItem);
                    chatItem = null;
                }
                GameCanvas.needsRepaint = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Panel heights are 22, 58 and 324 for view modes 1, 2 and 3, so mode 3 starts 4 pixels above
     * the screen. Line n from the bottom is drawn at y = 320 - 18n - 2, giving 300, 282 and 264
     * for the first three lines.
     */
    public void drawChatPanel(Graphics g) {
        try {
            if (this.currentScene instanceof GameMenuScreen) {
                return;
            }
            if (this.viewMode == 0) {
                return;
            }
            g.setClip(0, 0, 240, 320);
            int panelWidth = 240;
            int left = 0;
            int top = 0;
            int maxLines = -1;
            int panelHeight;
            if (this.viewMode == 1) {
                panelHeight = 22;
                maxLines = 1;
            }
            else if (this.viewMode == 2) {
                panelHeight = 58;
                maxLines = 3;
            }
            else {
                panelHeight = 324;
                maxLines = -1;
            }
            UiRenderer.drawTiled(g, UiRenderer.sheet, 0, 320 - panelHeight, panelWidth,
                                        panelHeight, UiRenderer.headerRect[0], UiRenderer.headerRect[1],
                                        UiRenderer.headerRect[2], UiRenderer.headerRect[3]);
            if (this.viewMode == 3) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xffff00);
                // The title is centred by subtracting its pixel width from 240 and halving the
                // result.
                g.drawString(channelNames[this.channelIndex], (240 - UiRenderer.font.stringWidth(channelNames[this.channelIndex])) / 2, 1, Graphics.TOP | Graphics.LEFT);
            }
            if (this.chatLog == null || this.chatLog.size() == 0) {
                return;
            }
            // The clip starts at y 18, so lines climbing past the title row are cut off.
            g.setClip(0, 18, 240, 320);
            byte lineCount = 0;
            // newest entries first, drawn upwards from the bottom until maxLines is reached
            for (int index = this.chatLog.size() - 1; index >= 0; index -= 1 )
                if (maxLines <= 0 || maxLines != lineCount) {
                    ChatEntry chatItem = (ChatEntry) this.chatLog.elementAt(index);
                    // Kinds 0, 1 and 4 always show. Any other kind shows only when it equals the
                    // selected channelIndex.
                    if (chatItem.kind == 1 || chatItem.kind == 0 || chatItem.kind == 4 || chatItem.kind == this.channelIndex) {
                        if (chatItem.lines != null) {
                            for (int lineIndex = chatItem.lines.length - 1; lineIndex >= 0; lineIndex -= 1 )
                                if (maxLines <= 0 || maxLines != lineCount) {
                                    String line = chatItem.lines[lineIndex];
                                    lineCount += 1;
                                    g.setColor(chatItem.color);
                                    g.drawString(line, 8, 320 - (lineCount * 18) - 2, Graphics.TOP | Graphics.LEFT);
                                }
                        }
                    }
                }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames stack down from the top, 54 pixels tall with a 2-pixel gap, so they start at y 0, 56,
     * 112 and so on. Each name is drawn in black one pixel down and right, then in white, as a
     * shadow.
     */
    public void drawNearbyUnits(Graphics graphics) {
        if (this.nearbyUnits == null || this.nearbyUnits.length == 0) {
            return;
        }
        int y = 0;
        int frameHeight = 18 * 3;
        for (int index = 0; index < this.nearbyUnits.length; index ++ ) {
            UiRenderer.drawFrame(graphics, y, frameHeight);
            graphics.setColor(0);
            graphics.drawString(this.nearbyUnits[index].name, 43, y + 3, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(this.nearbyUnits[index].name, 42, y + 2, Graphics.TOP | Graphics.LEFT);
            UiRenderer.drawStatBars(graphics, this.nearbyUnits[index].hp, this.nearbyUnits[index].maxHp,
                                     this.nearbyUnits[index].mp, this.nearbyUnits[index].maxMp, this.nearbyUnits[index].level,
                                     42, y + 18 + 6);
            y += frameHeight + 2;
        }
    }

    /**
     * Hiding is always allowed. Showing is refused while the list is null or empty.
     */
    public void toggleNearby() {
        if (this.showNearby) {
            this.showNearby = false;
        } else if (this.nearbyUnits == null || this.nearbyUnits.length == 0) {
            return;
        } else {
            this.showNearby = true;
        }
    }

    /**
     * Mode 1 clears the nearby list and the pending dialog before sending opcode 81. Reply 81
     * clears waiting.
     */
    public void sendQuery(byte mode) {
        try {
            if (mode == 1) {
                this.nearbyUnits = null;
                this.dialogId = 0;
                this.dialogText = null;
            }
            this.packetBuffer.reset();
            this.packetStream.writeByte(mode);
            this.connection.enqueue((byte) 81, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleQueryAck(DataInputStream in) {
        setWaiting(false);
    }

    /**
     * The body is a count followed by tagged fields. Each field byte selects both where the value
     * goes and its type, so a tag with no case here reads no value, and the bytes after it would
     * be taken as the next tag.
     */
    private void handleAttributes(DataInputStream in) {
        try {
            boolean placementChanged = false;
            byte fieldCount = in.readByte();
            for (int index = 0; index < fieldCount; index++ ) {
                byte field = in.readByte();
                switch (field) {
                default:
                    // Ranges are tested in the default branch: fields 10 to 15 fill
                    // attributeValues and 20 to 39 fill abilityLevels.
                    if (field >= 10 && field <= 15) {
                        this.attributeValues[field - 10] = in.readShort();
                        break;
                    }
                    if (field >= 20 && field <= 39) {
                        this.abilityLevels[field - 20] = in.readByte();
                    }
                    break;
                case 0:
                    this.name = in.readUTF();
                    break;
                case 1:
                    this.gold = in.readInt();
                    break;
                case 2:
                    this.gems = in.readInt();
                    break;
                case 3:
                    this.gender = in.readByte();
                    break;
                case 4:
                    this.job = in.readByte();
                    break;
                case 5:
                    this.level = in.readByte();
                    break;
                case 6:
                    this.warehouseSize = in.readByte();
                    break;
                case 7:
                    this.stage = in.readByte();
                    break;
                case 8:
                    this.fame = in.readInt();
                    break;
                case 9:
                    this.experienceNeeded = in.readInt();
                    break;
                case 16:
                    // hp and mp are clamped at 0. maxHp and maxMp are kept as sent.
                    this.hp = in.readShort();
                    if (this.hp < 0) {
                        this.hp = 0;
                    }
                    break;
                case 17:
                    this.maxHp = in.readShort();
                    break;
                case 18:
                    this.mp = in.readShort();
                    if (this.mp < 0) {
                        this.mp = 0;
                    }
                    break;
                case 19:
                    this.maxMp = in.readShort();
                    break;
                case 40:
                    this.questId = in.readInt();
                    break;
                case 41:
                    this.redNamePoints = in.readShort();
                    // redName is derived, not sent: redNamePoints 21 or more gives 1, lower gives 0.
                    if (this.redNamePoints > 20) {
                        this.redName = 1;
                    } else {
                        this.redName = 0;
                    }
                    break;
                case 42:
                    this.loginStatus = in.readByte();
                    break;
                case 43:
                    this.blockId = in.readInt();
                    break;
                case 44:
                    this.exitMapId = in.readShort();
                    break;
                case 45:
                    // A change to x or y sets placementChanged, so the scene reruns its
                    // placement after all fields are read.
                    this.x = in.readShort();
                    placementChanged = true;
                    break;
                case 46:
                    this.y = in.readShort();
                    placementChanged = true;
                    break;
                case 47:
                    // Sent as a short and widened, with its sign, into the int field.
                    this.guildId = in.readShort();
                    break;
                case 48:
                    this.guildName = in.readUTF();
                    break;
                case 49:
                    this.attributePoints = in.readShort();
                    break;
                case 50:
                    this.skillPoints = in.readShort();
                    break;
                case 51:
                    // A non-zero instanceId raises the prompt for entering an instance. The next
                    // press of key 8 sends it with enterInstance.
                    this.instanceId = in.readShort();
                    if (this.instanceId != 0) {
                        this.enteringInstance = true;
                        GameCanvas.needsRepaint = true;
                    }
                    break;
                case 53:
                    this.channelSwitches = in.readByte();
                    break;
                case 54:
                    this.guildRank = in.readByte();
                    break;
                case 56:
                    this.questEndLocation = in.readInt();
                    break;
                case 57:
                    this.monsterLocation = in.readInt();
                    break;
                case 52:
                    // Field 52 carries one byte, which is read and discarded to keep the stream
                    // aligned.
                    in.readByte();
                    break;
                case 55:
                    this.displayMode = in.readByte();
                    break;
                }
            }

            // During battle the suspended scene gets the position refresh, because the
            // BattleScreen does not show map placement.
            if (placementChanged && this.currentScene != null) {
                if (this.currentScene instanceof BattleScreen && this.previousScene != null) {
                    refreshSceneState(this.previousScene);
                } else {
                    refreshSceneState(this.currentScene);
                }
            }
            GameCanvas.needsRepaint = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies position after x or y changes: the route start for the map, the camera for
     * a WorldScreen, or player placement for a WorldScene.
     */
    public void refreshSceneState(Sprite gameScene) {
        if (gameScene instanceof NavMapScreen) {
            ((NavMapScreen)gameScene).applyRouteStart();
        } else if (gameScene instanceof WorldScreen) {
            ((WorldScreen)gameScene).centerOnPlayer();
        } else if (gameScene instanceof WorldScene) {
            ((WorldScene)gameScene).placePlayer();
        }
    }

    /**
     * Each entry is an action byte and its data: 1 adds an item, 2 sets flags, 3 sets durability, 4
     * sets quantity and removes the item at 0, 5 sets label, 6 sets grade. Items match on id, and
     * only the first match changes. An unknown action reads nothing more.
     */
    private void handleInventory(DataInputStream in) {
        try {
            byte entryCount = in.readByte();
            for (int index = 0; index < entryCount; index++ ) {
                byte action = in.readByte();
                int itemValue = 0;
                byte newValue = 0;
                switch (action) {
                default:
                    break;
                case 1: {
                    ItemRecord itemRecord = new ItemRecord();
                    itemRecord.id = in.readInt();
                    itemRecord.label = in.readUTF();
                    itemRecord.kind = in.readByte();
                    // category comes from kind: below 25 gives 2, 25 to 34 gives 3, 35 to 39 gives 4,
                    // 40 to 44 gives 20, and 45 and up gives 9.
                    if (itemRecord.kind < 25) {
                        itemRecord.category = 2;
                    } else if (itemRecord.kind < 35) {
                        itemRecord.category = 3;
                    } else if (itemRecord.kind < 40) {
                        itemRecord.category = 4;
                    } else if (itemRecord.kind < 45) {
                        itemRecord.category = 20;
                    } else {
                        itemRecord.category = 9;
                    }
                    itemRecord.price = in.readInt();
                    itemRecord.durability = in.readByte();
                    itemRecord.flags = in.readByte();
                    itemRecord.quantity = in.readByte();
                    itemRecord.grade = in.readByte();
                    this.inventory.addElement(itemRecord);
                    break;
                }

                case 2:
                    itemValue = in.readInt();
                    newValue = in.readByte();
                    for (short pos = 0; pos < this.inventory.size(); pos += 1) {
                        ItemRecord itemRecord = (ItemRecord) this.inventory.elementAt(pos);
                        if (itemRecord.id == itemValue) {
                            itemRecord.flags = newValue;
                            break;
                        }
                    }

                    break;

                case 3:
                    itemValue = in.readInt();
                    newValue = in.readByte();
                    for (short pos = 0; pos < this.inventory.size(); pos += 1) {
                        ItemRecord itemRecord = (ItemRecord) this.inventory.elementAt(pos);
                        if (itemRecord.id == itemValue) {
                            itemRecord.durability = newValue;
                            break;
                        }
                    }

                    break;

                case 4:
                    itemValue = in.readInt();
                    newValue = in.readByte();
                    // The index advances only on a mismatch, so removing the match at pos and
                    // breaking right after never skips an element.
                    for (short pos = 0; pos < this.inventory.size();) {
                        ItemRecord itemRecord = (ItemRecord) this.inventory.elementAt(pos);
                        if (itemRecord.id != itemValue) {
                            pos += 1;
                        } else {
                            itemRecord.quantity = newValue;
                            if (itemRecord.quantity == 0) {
                                this.inventory.removeElementAt(pos);
                            }
                            break;
                        }
                    }

                    break;

                case 5:
                    itemValue = in.readInt();
                    String newLabel = in.readUTF();
                    for (short pos = 0; pos < this.inventory.size(); pos += 1) {
                        ItemRecord itemRecord = (ItemRecord) this.inventory.elementAt(pos);
                        if (itemRecord.id == itemValue) {
                            itemRecord.label = newLabel;
                            break;
                        }
                    }

                    break;

                case 6:
                    itemValue = in.readInt();
                    newValue = in.readByte();
                    for (short pos = 0; pos < this.inventory.size(); pos += 1) {
                        ItemRecord itemRecord = (ItemRecord) this.inventory.elementAt(pos);
                        if (itemRecord.id == itemValue) {
                            itemRecord.grade = newValue;
                            break;
                        }
                    }

                    break;
                }
                // Runs once per entry, unknown actions included, so an n-entry packet rebuilds the
                // views n times.
                refreshItemViews();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Equipped items match on id and grade together. Action 1 adds, 2 sets price, and 4 sets
     * quantity and removes the item at 0. Unlike the inventory, id here is sent as a short.
     */
    private void handleEquipment(DataInputStream in) {
        try {
            byte entryCount = in.readByte();
            for (int index = 0; index < entryCount; index++ ) {
                byte action = in.readByte();
                short itemValue = 0;
                byte itemRank = 0;
                short newValue = 0;
                switch (action) {
                default:
                    break;
                case 1: {
                    ItemRecord itemRecord = new ItemRecord();
                    itemRecord.id = in.readShort();
                    itemRecord.label = in.readUTF();
                    itemRecord.grade = in.readByte();
                    itemRecord.quantity = in.readShort();
                    itemRecord.price = in.readShort();
                    this.equippedItems.addElement(itemRecord);
                    break;
                }

                case 2:
                    itemValue = in.readShort();
                    itemRank = in.readByte();
                    newValue = in.readShort();
                    for (short pos = 0; pos < this.equippedItems.size(); pos += 1) {
                        ItemRecord itemRecord = (ItemRecord) this.equippedItems.elementAt(pos);
                        if (itemRecord.id == itemValue && itemRecord.grade == itemRank) {
                            itemRecord.price = newValue;
                            break;
                        }
                    }

                    break;

                case 4:
                    itemValue = in.readShort();
                    itemRank = in.readByte();
                    newValue = in.readShort();
                    for (short pos = 0; pos < this.equippedItems.size();) {
                        ItemRecord itemRecord = (ItemRecord) this.equippedItems.elementAt(pos);
                        if (itemRecord.id != itemValue || itemRecord.grade != itemRank) {
                            pos += 1;
                        } else {
                            itemRecord.quantity = newValue;
                            if (itemRecord.quantity == 0) {
                                this.equippedItems.removeElementAt(pos);
                            }
                            break;
                        }
                    }

                    // Only quantity changes refresh the views here. Additions and price changes
                    // wait for the next refresh.
                    refreshItemViews();
                    break;
                }
            }

            // cargoUsed is always rebuilt as the sum of the quantity of every equipped item. For
            // example, quantities of 5 and 7 give 12. It is 0 when nothing is equipped.
            this.playerInfo.cargoUsed = 0;
            for (int index = 0; index < this.equippedItems.size(); index += 1) {
                ItemRecord itemRecord = (ItemRecord) this.equippedItems.elementAt(index);
                this.playerInfo.cargoUsed += itemRecord.quantity;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields arrive in a fixed order. The byte after speed is read and ignored, and type is also
     * copied into the inherited shipType.
     */
    private void handlePlayerInfo(DataInputStream in) {
        try {
            this.playerInfo.id = in.readInt();
            this.playerInfo.type = in.readByte();
            this.shipType = this.playerInfo.type;
            this.playerInfo.name = in.readUTF();
            this.playerInfo.magicAttribute = in.readUTF();
            this.playerInfo.price = in.readInt();
            this.playerInfo.level = in.readByte();
            this.playerInfo.speed = in.readByte();
            in.readByte();
            this.playerInfo.cargoCapacity = in.readShort();
            this.playerInfo.sail = in.readUTF();
            this.playerInfo.figurehead = in.readUTF();
            this.playerInfo.banner = in.readUTF();
            // speed is clamped to the range 1 to 4, so 0 becomes 1 and 9 becomes 4.
            if (this.playerInfo.speed < 1) {
                this.playerInfo.speed = 1;
            } else if (this.playerInfo.speed > 4) {
                this.playerInfo.speed = 4;
            }
            // After the clamp, the scene that shows the player picks up the new values: the
            // suspended scene during battle, otherwise the current one.
            if (this.currentScene instanceof BattleScreen && this.previousScene != null) {
                if (this.previousScene instanceof NavMapScreen) {
                    ((NavMapScreen)this.previousScene).syncMaxSpeed();
                } else if (this.previousScene instanceof WorldScene) {
                    ((WorldScene)this.previousScene).syncStats();
                }
            } else if (this.currentScene instanceof NavMapScreen) {
                ((NavMapScreen)this.currentScene).syncMaxSpeed();
            } else if (this.currentScene instanceof WorldScene) {
                ((WorldScene)this.currentScene).syncStats();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body: page, total and count, then each unit's fields in a fixed order. The overlay paging is
     * updated even when the page is empty.
     */
    private void handleUnitList(DataInputStream in) {
        try {
            byte page = in.readByte();
            short total = in.readShort();
            byte unitCount = in.readByte();
            this.mapUnits = null;
            if (unitCount > 0) {
                this.mapUnits = new PlayerProfile[unitCount];
                for (int index = 0; index < unitCount; index++ ) {
                    this.mapUnits[index] = new PlayerProfile();
                    this.mapUnits[index].id = in.readInt();
                    this.mapUnits[index].name = in.readUTF();
                    this.mapUnits[index].gender = in.readByte();
                    this.mapUnits[index].x = in.readShort();
                    this.mapUnits[index].y = in.readShort();
                    this.mapUnits[index].shipType = in.readByte();
                    this.mapUnits[index].guild = in.readUTF();
                    this.mapUnits[index].level = in.readByte();
                    this.mapUnits[index].blockId = in.readInt();
                    this.mapUnits[index].redName = in.readByte();
                }

            }
            this.mapView.setPaging(page, unitCount, total);
            // The current scene rebuilds its actors from mapUnits. During battle no scene
            // rebuilds.
            if (this.currentScene != null && this.currentScene instanceof NavMapScreen) {
                ((NavMapScreen) this.currentScene).rebuildShips();
            } else if (this.currentScene != null && this.currentScene instanceof WorldScene) {
                ((WorldScene) this.currentScene).loadNpcs();
            } else if (this.currentScene != null && this.currentScene instanceof WorldScreen) {
                ((WorldScreen) this.currentScene).refreshActors();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opcode 52 with an empty payload. It does not set waiting, so play continues while the
     * heartbeat is out.
     */
    private void sendHeartbeat() {
        try {
            this.connection.enqueue((byte) 52, new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply 52 needs no action beyond the result check done in dispatchPacket.
     */
    private void handleHeartbeatAck(DataInputStream in) {}

    /**
     * Payload: target id, name, mode and page, with page written as a single byte. Reply 44 goes
     * to handleInviteResult.
     */
    public void sendNamedRequest(int targetId, String name, byte mode, int page) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeInt(targetId);
            this.packetStream.writeUTF(name);
            this.packetStream.writeByte(mode);
            this.packetStream.writeByte(page);
            this.connection.enqueue((byte) 44, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result 1 calls removeContact with 0, result 3 calls it with 1, and any other result only clears
     * waiting.
     */
    private void handleInviteResult(DataInputStream in) {
        try {
            int targetId = in.readInt();
            byte result = in.readByte();
            switch (result) {
            case 1:
                this.mapView.removeContact(targetId, (byte) 0);
                break;
            case 3:
                this.mapView.removeContact(targetId, (byte) 1);
                break;
            default:
                break;
            }
            setWaiting(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both values are written as single bytes. Reply 45 is parsed by handleProfileList.
     */
    public void requestProfileList(int page, int listType) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeByte(page);
            this.packetStream.writeByte(listType);
            this.connection.enqueue((byte) 45, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A status byte of 0 marks the profile as flagged, and any other value leaves it unmarked.
     * Types 0 and 1 open the overlay contact list, types 2 and 3 open the WorldScreen guild list,
     * and other types are parsed and dropped.
     */
    private void handleProfileList(DataInputStream in) {
        try {
            byte listType = in.readByte();
            byte page = in.readByte();
            int total = in.readShort();
            byte profileCount = in.readByte();
            PlayerProfile[] profiles = new PlayerProfile[profileCount];
            for (byte index = 0; index < profileCount; index++ ) {
                profiles[index] = new PlayerProfile();
                profiles[index].id = in.readInt();
                profiles[index].name = in.readUTF();
                profiles[index].caption = in.readUTF();
                byte status = in.readByte();
                if (status == 0) {
                    profiles[index].flagged = true;
                }
            }

            switch (listType) {
            default:
                break;
                    case 0:
                    case 1:
                        this.mapView.openContactList(profiles, listType, page,
                                                  UiRenderer.pageCount(total));
                        break;

                    case 2:
                    case 3:
                        ((WorldScreen) this.currentScene).openGuildList(
                            profiles, listType, page, UiRenderer.pageCount(total));
                        break;

            }
            setWaiting(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-zero i sends the id of the first inventory item of kind 45 to 47 whose flags have
     * its low bit set. A zero i instead costs gems, needs at least 200, and sends 0. Either
     * failure only queues a message and sends nothing.
     */
    public void sendSummon(int i, String s) {
        try {
            this.packetBuffer.reset();
            // The packet holds the chosen item id, or 0 for the gem path, followed by the string
            // s.
            if (i != 0) {
                boolean flag = false;
                for (int index = 0; index < this.inventory.size(); index += 1) {
                    ItemRecord itemRecord = (ItemRecord) this.inventory.elementAt(index);
                    if (itemRecord.kind >= 45 && itemRecord.kind <= 47) {
                        if ((itemRecord.flags & 1) == 1) {
                            this.packetStream.writeInt(itemRecord.id);
                            flag = true;
                            break;
                        }
                    }
                }

                if (!flag) {
                    this.messages.addElement("\u6ca1\u6709\u53ec\u5524\u5ba0\u7269!");
                    return;
                }
            } else {
                if (this.gems < 200) {
                    this.messages.addElement("\u6ca1\u6709\u8db3\u591f\u7684\u94bb\u77f3!");
                    return;
                }
                this.packetStream.writeInt(0);
            }
            this.packetStream.writeUTF(s);
            this.connection.enqueue((byte) 40, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleSummonAck(DataInputStream in) {
        setWaiting(false);
    }

    /**
     * Replaces nearbyUnits in full and leaves showNearby as it was.
     */
    private void handleNearbyUnits(DataInputStream in) {
        try {
            byte unitCount = in.readByte();
            this.nearbyUnits = new PlayerProfile[unitCount];
            for (int index = 0; index < unitCount; index += 1) {
                this.nearbyUnits[index] = new PlayerProfile();
                this.nearbyUnits[index].id = in.readInt();
                this.nearbyUnits[index].name = in.readUTF();
                this.nearbyUnits[index].level = in.readByte();
                this.nearbyUnits[index].hp = in.readShort();
                this.nearbyUnits[index].maxHp = in.readShort();
                this.nearbyUnits[index].mp = in.readShort();
                this.nearbyUnits[index].maxMp = in.readShort();
                this.nearbyUnits[index].x = in.readShort();
                this.nearbyUnits[index].y = in.readShort();
                this.nearbyUnits[index].blockId = in.readInt();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the dialog and raises it. Key 8 later confirms it through sendFocus.
     */
    private void handleDialog(DataInputStream in) {
        try {
            this.dialogId = in.readInt();
            this.dialogText = in.readUTF();
            this.showDialog = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFocusAck(DataInputStream in) {
        setWaiting(false);
    }

    /**
     * Opcode 102 with the target id. Reply 102 clears waiting.
     */
    public void sendFocus(int targetId) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeInt(targetId);
            this.connection.enqueue((byte) 102, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opcode 115 with the target id and slot byte.
     */
    public void sendSlotChoice(int targetId, byte slot) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeInt(targetId);
            this.packetStream.writeByte(slot);
            this.connection.enqueue((byte) 115, this.packetBuffer.toByteArray());
            setWaiting(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The leading byte is discarded. The text is queued before switchToMenu, which leaves messages
     * alone, so it is shown over the menu.
     */
    private void handleSystemMessage(DataInputStream in) {
        try {
            in.readByte();
            String text = in.readUTF();
            this.messages.addElement(text);
            switchToMenu(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opcode 33 with the mode byte. Reply 33 is handled by handleBroadcast.
     */
    public void sendSelectMode(byte mode) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeByte(mode);
            this.connection.enqueue((byte) 33, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target 0 shows the text on the WorldScreen, target 3 on the overlay, and any other target
     * queues a text box. Empty text is skipped, but waiting is cleared either way.
     */
    private void handleBroadcast(DataInputStream in) {
        try {
            byte target = in.readByte();
            String text = in.readUTF();
            if (text != null && text.length() > 0) {
                if (target == 0) {
                    ((WorldScreen) this.currentScene).setMessage(text);
                } else if (target == 3) {
                    this.mapView.showText(text);
                } else {
                    this.messages.addElement(text);
                }
            }
            setWaiting(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opcode 24 with the list type and page, both as bytes. Reply 24 is parsed by handleItemList.
     */
    public void sendTransfer(byte listType, int page) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeByte(listType);
            this.packetStream.writeByte(page);
            this.connection.enqueue((byte) 24, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item ids arrive as shorts here. List types 5, 6, 7, 8 and 10 open a shop on the overlay, and
     * any other type expects a WorldScreen to be current.
     */
    private void handleItemList(DataInputStream in) {
        try {
            byte listType = in.readByte();
            byte page = in.readByte();
            int total = in.readShort();
            byte itemCount = in.readByte();
            ItemRecord items[] = new ItemRecord[itemCount];
            for (byte index = 0; index < itemCount; index = (byte) (index + 1)) {
                items[index] = new ItemRecord();
                items[index].id = in.readShort();
                items[index].label = in.readUTF();
                items[index].kind = in.readByte();
                items[index].price = in.readInt();
                items[index].grade = in.readByte();
            }

            if (listType == 5 || listType == 6 || listType == 7 || listType == 8 || listType == 10) {
                this.mapView.openShop(listType, page, UiRenderer.pageCount(total),
                                     items);
            } else {
                ((WorldScreen) this.currentScene).openItemList(listType, page,
                        UiRenderer.pageCount(total), items);
            }
            setWaiting(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleItemAck(DataInputStream in) {
        setWaiting(false);
    }

    /**
     * Payload: i as a short, j as a byte and k as a short, so only the low 16, 8 and 16 bits are
     * sent.
     */
    public void sendItemPurchase(int i, int j, int k) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeShort(i);
            this.packetStream.writeByte(j);
            this.packetStream.writeShort(k);
            this.connection.enqueue((byte) 25, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleTradeAck(DataInputStream in) {
        setWaiting(false);
    }

    /**
     * The item id is sent only for type 2 and read from item. Other types send 0, so item may be
     * null for them.
     */
    public void sendTradeRequest(String recipient, byte type, String subject, String content, int goldAmount, int gemAmount, ItemRecord item) {
        try {
            this.packetBuffer.reset();
            this.packetStream.writeUTF(recipient);
            this.packetStream.writeByte(type);
            this.packetStream.writeUTF(subject);
            this.packetStream.writeUTF(content);
            this.packetStream.writeInt(goldAmount);
            this.packetStream.writeInt(gemAmount);
            if (type == 2) {
                this.packetStream.writeInt(item.id);
            } else {
                this.packetStream.writeInt(0);
            }
            this.connection.enqueue((byte) 31, this.packetBuffer.toByteArray());
            setWaiting(true);
            this.packetBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a success or failure text, clears waiting and asks for a repaint.
     */
    public void onRechargeResult(boolean success) {
        if (success) {
            this.messages.addElement("\u51b2\u503c\u5b8c\u6210");
        } else {
            this.messages.addElement("\u51b2\u503c\u5931\u8d25");
        }
        setWaiting(false);
        GameCanvas.needsRepaint = true;
    }


    /**
     * One received chat message: kind drives its tag and the channel filter, color goes to
     * Graphics.setColor, and lines holds the text already wrapped to 232 pixels.
     */
    private class ChatEntry {
    	public byte kind;
        public int color;
        public String[] lines;
    }
}
