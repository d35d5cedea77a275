/*
 * Runs the in-city screen, which covers walking on a scrolling 30 by 30 tile map, drawing the
 * scene and driving a large set of popup menus for mail, trade, guild, crafting, items, the
 * warehouse, voyages and activities. The field `flags`, set only through setState, selects the
 * current screen state, and the inherited fields `timer`, `frame`, `speed`, `posX` and `posY` hold
 * the highlighted row, scroll offset, row count, page and page count of whatever list that state
 * shows. handleKey and setFrame turn keys into state changes or player movement. The send and
 * request helpers write payloads into the shared `buffer` and `out` and enqueue them on `network`,
 * while loadData dispatches each reply by its command byte to a reader that fills fields and calls
 * setState. setDelay is the periodic tick that moves actors and times quiz questions. A map reply
 * (command 20) must arrive before walking works, because both setFrame and handleKey do nothing
 * until `mapImage` is loaded.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields such as `flags`, `timer`, `frame`, `speed`, `posX`, `posY`, `labels`, `width`, `height`,
 * `game`, `network`, `image`, `bufferImage`, `imageGraphics` and `bufferGraphics` are not declared
 * in this class, so they come from Sprite or its ancestors. Repaints are requested through
 * requestRepaint and drawing happens in paint.
 */
public class WorldScreen extends Sprite {
    /**
     * Static label arrays filled by the static initializer at the end of the class. The position
     * of each label is the `timer` value that the matching handle*Menu switch tests, so reordering
     * labels means reordering the cases as well.
     */
    private static String[] messageMenu;
    private static String[] inboxMenu;
    private static String[] mailItemMenu;
    private static String[] mailActionMenu;
    private static String[] businessMenu;
    private static String[] guildMenu;
    private static String[] guildActionMenu;
    private static String[] skillBuyMenu;
    private static String[] craftMenu;
    private static String[] recipeMenu;
    private static String[] forgeMenu;
    private static String[] itemMenu;
    private static String[] categoryMenu;
    private static String[] buyConfirmMenu;
    private static String[] sellMenu;
    private static String[] warehouseMenu;
    private static String[] voyageMenu;
    private static String[] activityMenu;
    private static String[] joinMenu;
    /**
     * Headers of the two-column paged lists. Index 0 names the label column, index 1 the value
     * column, and setState overwrites both for each list state.
     */
    private String[] columnHeaders = new String[2];
    /**
     * Second-column text for the paged lists, kept parallel to `labels` and the same length.
     */
    private String[] columnValues;
    private String title;
    /**
     * Map row and column of the tile drawn at the top-left of the view. moveActor adjusts them as
     * the view scrolls, and centerOnPlayer recomputes them from the offsets.
     */
    private int tileRow;
    private int tileCol;
    /**
     * City title drawn centred at the top. readMap sets it, and readCityInfo appends the partner
     * name in brackets when one is sent.
     */
    private String displayText = "";
    private boolean minimapVisible;
    /**
     * Static minimap width in pixels, set to 90 each time the minimap is switched on. The minimap
     * height is the literal 90 in drawMinimap.
     */
    private static short minimapSize;
    /**
     * Number of 16-pixel tile rows and columns drawn per screen. The +1 in initView covers the
     * partly visible tile at each edge.
     */
    private int visibleRows = 0;
    private int visibleCols = 0;
    /**
     * World-to-screen shift in pixels. Screen position equals world position plus offset, so both
     * values stay between -(480 - screen size) and 0.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Screen position where a 28 by 40 player sprite sits centred. Scrolling starts only once the
     * player passes this point.
     */
    private int playerCenterX = 0;
    private int playerCenterY = 0;
    private ActorSprite player;
    /**
     * Tile indices for the 480 by 480 pixel city, one byte per 16-pixel cell. An index selects a
     * 16-pixel column of `mapImage`, and -1 marks an empty cell.
     */
    private byte[][] tileMap = new byte[30][30];
    public short mapImageId;
    public Image mapImage;
    /**
     * Tile indices below this value can be walked on. isWalkable compares against it.
     */
    private byte walkThreshold;
    /**
     * Maps an image id (Short) to an Integer record number used by UiRenderer.loadCityImage, and
     * is loaded once in initView.
     */
    public Hashtable imageIndex;
    /**
     * Decoded images keyed by image id (Short). readImages fills it and loadImage reads it first.
     */
    public Hashtable imageCache = new Hashtable();
    /**
     * Set once the NPC array has been depth-sorted. The sort waits in setDelay until every NPC
     * image has loaded, because the height used for sorting comes from the image.
     */
    private boolean npcsSorted = false;
    /**
     * Static sprites from the map reply, kept sorted by bottom edge so that paintScene can merge
     * them with `actors`.
     */
    public SpriteBase[] npcs;
    /**
     * Moving units built from `game.mapUnits` by refreshActors. The block in setDelay and the
     * synchronized refreshActors both lock on this screen while using the array.
     */
    public ActorSprite[] actors;
    /**
     * Total of the times passed to setDelay while in state 0.
     */
    private long elapsed = 0L;
    /**
     * Signs parsed from the map reply. Walking into a sign's tile opens the menu its `menu` byte
     * selects, and drawSigns and drawMinimap draw them.
     */
    private RoleEntry[] signs;
    /**
     * Sprite sheets for the two genders, each three 28 by 40 frames per walking direction, indexed
     * by ActorSprite.id in drawActor.
     */
    private Image maleImage;
    private Image femaleImage;
    /**
     * One page of mail from readMail. State 12 lists their subjects and `selectedMail` holds the
     * chosen one.
     */
    private PlayerEntry[] mails;
    private PlayerEntry selectedMail;
    /**
     * Action waiting in confirmation state 15, read by confirmMailAction: 0 accepts, 1 deletes or
     * rejects one mail, 2 deletes all.
     */
    private byte pendingAction;
    /**
     * Text shown by message and digit-entry states. Some states also reuse it as scratch, for
     * example drawTitle's price text and the storage counter.
     */
    private String prompt;
    /**
     * List behind the current item screen. It is filled by openItemList, readStorage or setState
     * filters, and states 45, 53, 62 and 521 index it as `timer + posX * 13`.
     */
    private ItemRecord[] itemList;
    private ItemRecord selectedItem;
    private SpriteFrame selectedIcon;
    /**
     * Quest id captured from `game.questId` when the quest entry of the message menu is chosen. In
     * state 18 a value of zero or less offers to accept a quest.
     */
    private int activeQuestId;
    /**
     * Holds either learnable skills (readSkills) or recipes (readRecipes). Both readers replace
     * the whole array.
     */
    private Skill[] skills;
    private Skill selectedSkill;
    /**
     * Routes offered for automatic voyages, one page at a time from readRoutes.
     */
    private ItemEntry[] routeList;
    /**
     * Shared by the quiz and the event list. readQuiz stores ten question texts whose `id` later
     * receives the chosen answer, and readEvents stores events with their ids.
     */
    private ItemEntry[] questions;
    private ItemEntry selectedEvent;
    /**
     * Digits of the number being entered in states 22, 24, 26, 27 and 514, built by
     * UiRenderer.toDigits and read back with digitsToInt. `timer` is the cursor and starts at
     * index 8.
     */
    private byte[] quantities;
    /**
     * Inclusive bounds for the entered number. Digit edits that would leave the bounds are undone,
     * and state 26 also checks `minQuantity` on the way down.
     */
    private int maxQuantity;
    private int minQuantity;
    /**
     * Milliseconds spent on the current quiz question. Any answer key resets it, and setDelay
     * records answer 0 once it passes 10000.
     */
    private long questTimer = 0L;
    private PlayerProfile[] guildMembers;
    private PlayerProfile selectedGuildMember;
    /**
     * Mail or trade list category. For mail, inbox rows map to 0, 3, 2 and 4. For goods it is the
     * category sent with sendTransfer, where 1 opens state 21 and 11 marks the crafting list.
     */
    private byte category;
    /**
     * City statistics from readCityInfo. State 26 requires a minimum investment of businessAssets
     * / 19 + 1.
     */
    private int businessAssets;
    private byte businessLevel;
    private int militaryAssets;
    private byte militaryLevel;
    /**
     * Price percentage, 100 meaning list price. adjustPrice applies it only while `priceFlag` is
     * 0: above 100 it raises buying prices, and between 1 and 99 it lowers selling prices.
     */
    private int priceRate = 100;
    private byte priceFlag;
    /**
     * Tax percent, added when buying and deducted when selling unless the player's name equals
     * `partnerName`.
     */
    private byte taxRate = 20;
    /**
     * Partner name from readCityInfo. A player with this name pays no tax in adjustPrice, and a
     * null value never matches so tax applies.
     */
    private String partnerName;
    /**
     * Scratch buffer for outgoing payloads. Every sender resets it, writes through `out`, enqueues
     * `toByteArray()` and resets again, so payloads never carry bytes from an earlier request.
     */
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public DataOutputStream out = new DataOutputStream(this.buffer);
    /**
     * Reused by paintScene to format the gold and gem counts without allocating a new string every
     * frame.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Destination sent by sendAutoVoyage, kept so that readAutoVoyage can pass it to
     * `game.setPendingItems` along with the waypoints.
     */
    private short voyageDestination;

    /**
     * Builds the view geometry and player sprite, then enters state 0, the plain walking view with
     * no menu.
     */
    public WorldScreen(GameEngine parent, NetworkThread network, Image image, Image bufferImage, Graphics imageGraphics, Graphics bufferGraphics) {
        super(parent, network, image, bufferImage, imageGraphics, bufferGraphics);
        this.initView();
        this.setState((short) 0);
    }

    /**
     * Derives the tile grid size and the player's screen centre from the screen size. For a
     * 240-pixel wide screen, visibleCols is 240 / 16 + 1 = 16 and playerCenterX is (240 - 28) / 2
     * = 106.
     */
    private void initView() {
        this.npcsSorted = false;
        this.minimapVisible = false;
        this.imageIndex = UiRenderer.loadCityImageIndex();
        this.visibleRows = this.height / 16 + 1;
        this.visibleCols = this.width / 16 + 1;
        this.playerCenterX = (this.width - 28) / 2;
        this.playerCenterY = (this.height - 40) / 2;
        this.player = new ActorSprite(this, this.game);
        this.player.x = this.playerCenterX;
        this.player.y = this.playerCenterY;

        // If either sprite sheet fails to load, the error is only printed and the field stays
        // null.
        try {
            this.maleImage = UiRenderer.loadImage("/male.png");
            this.femaleImage = UiRenderer.loadImage("/female.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.game.clearBuffers();
    }

    /**
     * Drops the references to the tile map and image index. Code that reads them afterwards sees
     * null.
     */
    public void reset() {
        this.tileMap = null;
        this.imageIndex = null;
    }

    /**
     * Tests the cell under a sprite's feet: x and y are the sprite's top-left corner, and +14 and
     * +35 move to a point near the bottom centre of a 28 by 40 sprite. For example, (100, 100)
     * checks the point (114, 135), which is row 8, column 7. Points outside the bounds, and
     * indices past row 29 (y up to 460 gives 495, row 30), return false.
     */
    private boolean isWalkable(int x, int y) {
        if (x >= -14 && x <= 466 && y >= -20 && y <= 460) {
            x += 14;
            y += 35;
            byte tile;

            try {
                tile = this.tileMap[y / 16][x / 16];
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            // Walkability is a plain threshold on the tile index, so tiles need to be numbered
            // with all walkable ones first.
            if (tile < this.walkThreshold) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only when all four probes 5 pixels away in each direction are blocked. refreshActors
     * marks such actors as stuck, and moveActor logs the player out in that case.
     */
    private boolean isSurrounded(int x, int y) {
        return !this.isWalkable(x, y - 5) && !this.isWalkable(x, y + 5) && !this.isWalkable(x - 5, y) && !this.isWalkable(x + 5, y);
    }

    /**
     * Redraws every visible row into `image`. The starting column is -offsetX / 16, and the x
     * position offsetX % 16 is zero or negative, so the first column starts partly off screen. For
     * example, offsetX -37 gives column 2 drawn at x -5.
     */
    private void refreshTiles() {
        // Negative tile indices are clamped back to the top-left corner.
        if (this.tileRow < 0 || this.tileCol < 0) {
            this.tileRow = 0;
            this.tileCol = 0;
        }

        for (int i = 0; i < this.visibleRows; ++i) {
            this.drawTileRow(this.tileRow + i, -this.offsetX / 16, this.offsetX % 16, this.offsetY % 16 + i * 16);
        }

    }

    /**
     * Copies one 16 by 16 cell from `mapImage`, which is a single row of tiles, taking x = 16 *
     * id. Index -1 leaves the cell undrawn, and nothing is drawn until the map image exists.
     */
    private void drawTile(Graphics g, int id, int x, int y) {
        if (this.mapImage != null) {
            if (id == -1) {
                return;
            }

            g.setClip(0, 0, this.width, this.height);
            UiRenderer.drawImageRegion(g, this.mapImage, x, y, 16, 16, 16 * id, 0);
        }
    }

    /**
     * Slides the whole rendered map by (x, y): the current `image` is first copied into
     * `bufferImage`, then drawn back shifted. Going through the second image avoids drawing an
     * image onto itself. The strip uncovered by the shift is then repainted by the caller.
     */
    private void drawScrolled(int x, int y) {
        this.imageGraphics.setClip(0, 0, this.width, this.height);
        this.bufferGraphics.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.imageGraphics.drawImage(this.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws up to `visibleCols` tiles of one row from column `col`, advancing 16 pixels each time.
     * Rows past 29 are ignored and the loop stops at column 30.
     */
    private void drawTileRow(int row, int col, int x, int y) {
        byte id = 0;
        if (row >= 30) {
            return;
        }

        for (int i = 0; i < this.visibleCols && col < 30; ++i) {
            id = this.tileMap[row][col];
            this.drawTile(this.imageGraphics, id, x, y);
            ++col;
            x += 16;
        }

    }

    /**
     * Column counterpart of drawTileRow, used when the view scrolls sideways. Columns past 29 are
     * ignored and the loop stops at row 30.
     */
    private void drawTileColumn(int row, int col, int x, int y) {
        byte id = 0;
        if (col >= 30) {
            return;
        }

        for (int i = 0; i < this.visibleRows && row < 30; ++i) {
            id = this.tileMap[row][col];
            this.drawTile(this.imageGraphics, id, x, y);
            ++row;
            y += 16;
        }

    }

    /**
     * Moves one actor 4 pixels in its direction (1 up, 2 down, 3 left, 4 right) if the target
     * point is walkable. When the mover is the player past the screen centre and the view is not
     * at the map edge, the view scrolls by the same amount, clamped at the edge, and the two tile
     * rows or columns on the uncovered side are redrawn. Callers only call it when the direction
     * is non-zero.
     */
    private void moveActor(ActorSprite actor) {
        boolean moved = false;
        int x = 0;
        int y = 0;
        int delta;
        int limit;
        // each step moves the actor 4 pixels; the view scrolls with the player
        switch (actor.direction) {
        case 1:
            x = actor.x;
            y = actor.y - 4;
            if (this.isWalkable(x, y)) {
                moved = true;
                // Scrolls up only while the view is below the top (offsetY < 0) and the player is
                // at or above the centre line. Example: offsetY -2 gives delta 4 - 2 = 2 and
                // offsetY 0, so the map moves only 2 pixels.
                if (actor == this.player && this.offsetY < 0 && actor.y + this.offsetY <= this.playerCenterY) {
                    if (this.offsetY + 4 > 0) {
                        delta = 4 + this.offsetY;
                        this.offsetY = 0;
                    } else {
                        this.offsetY += 4;
                        delta = 4;
                    }

                    // Steps tileRow back once it is past the row now at the top of the view
                    // (-offsetY / 16), keeping tileRow in line with the offset.
                    if (this.tileRow - -this.offsetY / 16 >= 1) {
                        --this.tileRow;
                    }

                    this.drawScrolled(0, delta);
                    // Redraws the first two rows, which covers the strip of up to 4 pixels
                    // uncovered at the top together with the partial row below it.
                    this.drawTileRow(this.tileRow, this.tileCol, this.offsetX % 16, this.offsetY % 16);
                    this.drawTileRow(this.tileRow + 1, this.tileCol, this.offsetX % 16, this.offsetY % 16 + 16);
                }

                actor.y -= 4;
            }
            break;
        case 2:
            x = actor.x;
            y = actor.y + 4;
            if (this.isWalkable(x, y)) {
                moved = true;
                // The lowest allowed offset is -(480 - height). Example with height 320: limit
                // 160, and offsetY -158 gives 4 + 158 = 162 > 160, so delta is 2 and offsetY is
                // set to -160.
                if (actor == this.player && -this.offsetY < 480 - this.height && actor.y + this.offsetY >= this.playerCenterY) {
                    limit = 480 - this.height;
                    if (4 - this.offsetY > limit) {
                        delta = 4 - this.offsetY - limit;
                        this.offsetY = -limit;
                    } else {
                        delta = 4;
                        this.offsetY -= 4;
                    }

                    this.drawScrolled(0, -delta);
                    // Advances tileRow once the top of the view has moved a whole tile past it, so
                    // the redraw of the bottom rows below uses the right map rows.
                    if (-this.offsetY / 16 - this.tileRow >= 1) {
                        ++this.tileRow;
                    }

                    this.drawTileRow(this.tileRow + this.visibleRows - 2, this.tileCol, this.offsetX % 16, this.offsetY % 16 + (this.visibleRows - 2) * 16);
                    this.drawTileRow(this.tileRow + this.visibleRows - 1, this.tileCol, this.offsetX % 16, this.offsetY % 16 + (this.visibleRows - 1) * 16);
                }

                actor.y += 4;
            }
            break;
        case 3:
            x = actor.x - 4;
            y = actor.y;
            if (this.isWalkable(x, y)) {
                moved = true;
                // Same clamp as scrolling up, applied to offsetX. The first two columns are
                // redrawn after the shift.
                if (actor == this.player && this.offsetX < 0 && actor.x + this.offsetX <= this.playerCenterX) {
                    if (this.offsetX + 4 > 0) {
                        delta = 4 + this.offsetX;
                        this.offsetX = 0;
                    } else {
                        this.offsetX += 4;
                        delta = 4;
                    }

                    this.drawScrolled(delta, 0);
                    if (this.tileCol - -this.offsetX / 16 >= 1) {
                        --this.tileCol;
                    }

                    this.drawTileColumn(this.tileRow, this.tileCol, this.offsetX % 16, this.offsetY % 16);
                    this.drawTileColumn(this.tileRow, this.tileCol + 1, this.offsetX % 16 + 16, this.offsetY % 16);
                }

                actor.x -= 4;
            }
            break;
        case 4:
            x = actor.x + 4;
            y = actor.y;
            if (this.isWalkable(x, y)) {
                moved = true;
                // Right edge limit is -(480 - width). With width 240 the view stops at offsetX
                // -240, showing world x from 240 to 480.
                if (actor == this.player && -this.offsetX < 480 - this.width && actor.x + this.offsetX >= this.playerCenterX) {
                    if (-(this.offsetX - 4) > 480 - this.width) {
                        delta = -(this.offsetX - 4) - (480 - this.width);
                        this.offsetX = -(480 - this.width);
                    } else {
                        delta = 4;
                        this.offsetX -= 4;
                    }

                    this.drawScrolled(-delta, 0);
                    if (-this.offsetX / 16 - this.tileCol >= 1) {
                        ++this.tileCol;
                    }

                    // Repaints the last two visible columns, which hold the strip uncovered on the
                    // right.
                    this.drawTileColumn(this.tileRow, this.tileCol + this.visibleCols - 2, this.offsetX % 16 + (this.visibleCols - 2) * 16, this.offsetY % 16);
                    this.drawTileColumn(this.tileRow, this.tileCol + this.visibleCols - 1, this.offsetX % 16 + (this.visibleCols - 1) * 16, this.offsetY % 16);
                }

                actor.x += 4;
            }
            break;
        default:
            break;
        }

        // The player's unit record gets the new position so that other code reading `unit.x` and
        // `unit.y` sees where the player is.
        if (moved) {
            if (actor == this.player) {
                actor.unit.x = this.player.x;
                actor.unit.y = this.player.y;
            }
        } else if (actor == this.player) {
            if (this.signs == null) {
                return;
            }

            // When the player is blocked, the probe point that failed is turned into a tile with
            // the same foot shift as isWalkable, and a sign on that tile opens its menu. Walking
            // into a sign is how shop and service menus open.
            x += 14;
            y += 35;
            int row = y / 16;
            int col = x / 16;

            // bumping into a sign opens its menu
            for (int i = 0; i < this.signs.length; ++i) {
                if (this.signs[i].col == col && this.signs[i].row == row) {
                    this.openSignMenu(this.signs[i].menu);
                    break;
                }
            }

            // A player walled in on all four sides is logged out, but not while a reply is already
            // pending.
            if (this.isSurrounded(this.player.x, this.player.y) && !this.game.awaitingReply) {
                this.game.requestLogout();
                return;
            }
        } else if (actor != this.player) {
            // A blocked actor other than the player stops and shows its standing frame instead of
            // retrying the move.
            this.stopActor(actor);
        }

        this.requestRepaint();
    }

    /**
     * Handles a direction key in the walking state: UiRenderer.keyToDirection maps the key, and a
     * non-zero result only sets the player's direction. The step itself happens in setDelay, so
     * movement continues until a later handleKey call stops it.
     */
    public void setFrame(int direction) {
        if (this.mapImage == null) {
            return;
        }

        if (this.flags == 0) {
            byte move = UiRenderer.keyToDirection(direction);
            if (move != 0) {
                this.player.direction = move;
            }

            this.requestRepaint();
        }
    }

    /**
     * Entry point for key presses. Any key first stops a walking player. Then the key is
     * interpreted by the current state: 1 and 6 move the highlight or change a digit, 2 and 5 move
     * between pages or digit positions, 8 confirms, 12 goes back, and number keys 1 and 9 toggle
     * overlays on the map.
     */
    public void handleKey(int keyCode) {
        if (this.mapImage == null) {
            return;
        }

        if (this.player.direction != 0) {
            this.stopActor(this.player);
        }

        // Quiz state: each accepted key stores an answer code (2, 4, 1 or 3) in the current
        // question's `id`, moves `timer` to the next question and restarts that question's
        // 10-second clock. Key 12 leaves without sending.
        if (this.flags == 81) {
            if (keyCode == 12) {
                this.setState((short) 8);
                return;
            }

            switch (keyCode) {
            case 1:
                this.questions[this.timer++].id = 2;
                this.questTimer = 0L;
                break;
            case 2:
                this.questions[this.timer++].id = 4;
                this.questTimer = 0L;
                break;
            case Canvas.KEY_NUM1:
                this.questions[this.timer++].id = 1;
                this.questTimer = 0L;
                break;
            case Canvas.KEY_NUM3:
                this.questions[this.timer++].id = 3;
                this.questTimer = 0L;
                break;
            default:
                break;
            }

            // Once every question has an answer, the codes are sent in question order and the
            // activity menu returns.
            if (this.timer == this.questions.length) {
                byte[] answers = new byte[this.questions.length];

                for (byte i = 0; i < this.questions.length; ++i) {
                    answers[i] = (byte) this.questions[i].id;
                }

                this.sendQuizAnswers(answers);
                this.setState((short) 8);
            }

            return;
        }

        int count;
        int unitPrice;
        int total;
        byte previous;
        switch (keyCode) {
        case 1:
            switch (this.flags) {
            // Text pages: moves the first shown line up by one, stopping at the top.
            case 18:
            case 38:
            case 43:
            case 47:
            case 84:
                if (this.timer > 0) {
                    --this.timer;
                }
                return;
            case 22:
                // Raises the digit under the cursor by one, wrapping 9 to 0. A raise that makes
                // the number exceed `maxQuantity` is undone. For example, with max 35 and digits
                // reading 35, raising the last digit gives 36, which is undone.
                if (this.quantities[this.timer] < 9) {
                    ++this.quantities[this.timer];
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        --this.quantities[this.timer];
                    }
                } else {
                    this.quantities[this.timer] = 0;
                }

                count = UiRenderer.digitsToInt(this.quantities);
                unitPrice = this.selectedItem.price;
                // Job 1 gets a discount of 2% per level of ability 19 before city pricing.
                // Example: price 50 at level 5 gives 50 * 90 / 100 = 45. If integer division
                // rounds the price to 0, the full price is used.
                if (this.game.job == 1) {
                    unitPrice = unitPrice * (100 - this.game.abilityLevels[19] * 2) / 100;
                    if (unitPrice == 0) {
                        unitPrice = this.selectedItem.price;
                    }
                }

                // The prompt total uses adjustPrice, so it includes the city price rate and tax.
                // The amount sent on confirmation is only the count.
                total = count * this.adjustPrice(unitPrice, true);
                this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + total + "个金币";
                return;
            case 24:
                if (this.quantities[this.timer] < 9) {
                    ++this.quantities[this.timer];
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        --this.quantities[this.timer];
                    }
                } else {
                    this.quantities[this.timer] = 0;
                }

                count = UiRenderer.digitsToInt(this.quantities);
                // Selling prices go through adjustPrice with isPurchase false, which applies a
                // discount rate and deducts tax.
                this.prompt = "请输入您要出售货物的数量," + count + "个货物售价" + count * this.adjustPrice(this.selectedItem.price, false) + "个金币";
                return;
            case 26:
                // Investment entry keeps the previous digit so that a change crossing either bound
                // can be restored. This state is the only one that enforces `minQuantity` while
                // editing.
                previous = this.quantities[this.timer];
                if (this.quantities[this.timer] < 9) {
                    ++this.quantities[this.timer];
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                } else {
                    this.quantities[this.timer] = 0;
                    if (UiRenderer.digitsToInt(this.quantities) < this.minQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                }

                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "本城市商业等级" + this.businessLevel + "级,总资产" + this.businessAssets + "金币,";
                this.prompt = this.prompt + "向本城市商业投资," + count + "个金币,确定吗?";
                return;
            case 27:
                if (this.quantities[this.timer] < 9) {
                    ++this.quantities[this.timer];
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        --this.quantities[this.timer];
                    }
                } else {
                    this.quantities[this.timer] = 0;
                }

                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "本城市军事等级" + this.militaryLevel + "级,总资产" + this.militaryAssets + "金币,";
                this.prompt = this.prompt + "向本城市军事投资," + count + "个金币,确定吗?";
                return;
            case 514:
                // Purchase states for kinds outside isSpecialType buy exactly one item, so the
                // digit keys do nothing there.
                if (!this.isSpecialType(this.selectedItem.kind)) {
                    return;
                }

                if (this.quantities[this.timer] < 9) {
                    ++this.quantities[this.timer];
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        --this.quantities[this.timer];
                    }
                } else {
                    this.quantities[this.timer] = 0;
                }

                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + count * this.selectedItem.price + "个金币";
                return;
            default:
                // Menu navigation: up moves the highlight, then scrolls the window through
                // `frame`, and only lists shorter than 13 rows wrap around to the last row.
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }

                if (this.frame > 0) {
                    --this.frame;
                    break;
                }

                if (this.speed < 13) {
                    this.timer = Math.max(this.speed - 1, 0);
                }
                break;
            }
            break;
        case 2:
            switch (this.flags) {
            // Paged lists fetched one page at a time: moving to the previous page re-requests it,
            // and the reply rebuilds the labels.
            case 12:
                if (this.posX > 0) {
                    --this.posX;
                    this.requestMail();
                }
                break;
            case 22:
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }

                // Moving the cursor left past the first digit fills in the largest allowed amount.
                this.quantities = UiRenderer.toDigits(this.maxQuantity);
                count = UiRenderer.digitsToInt(this.quantities);
                unitPrice = this.selectedItem.price;
                if (this.game.job == 1) {
                    unitPrice = unitPrice * (100 - this.game.abilityLevels[19] * 2) / 100;
                    if (unitPrice == 0) {
                        unitPrice = this.selectedItem.price;
                    }
                }

                total = count * this.adjustPrice(unitPrice, true);
                this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + total + "个金币";
                break;
            case 24:
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }

                this.quantities = UiRenderer.toDigits(this.maxQuantity);
                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "请输入您要出售货物的数量," + count + "个货物售价" + count * this.adjustPrice(this.selectedItem.price, false) + "个金币";
                break;
            case 26:
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }

                this.quantities = UiRenderer.toDigits(this.maxQuantity);
                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "本城市商业等级" + this.businessLevel + "级,总资产" + this.businessAssets + "金币,";
                this.prompt = this.prompt + "向本城市商业投资," + count + "个金币,确定吗?";
                break;
            case 27:
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }

                this.quantities = UiRenderer.toDigits(this.maxQuantity);
                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "本城市军事等级" + this.militaryLevel + "级,总资产" + this.militaryAssets + "金币,";
                this.prompt = this.prompt + "向本城市军事投资," + count + "个金币,确定吗?";
                break;
            // Investor list, requested as profile list type 3. Guild members use type 2 in state
            // 33.
            case 28:
                if (this.posX > 0) {
                    --this.posX;
                    this.game.requestProfileList(this.posX, 3);
                }
                break;
            case 33:
                if (this.posX > 0) {
                    --this.posX;
                    this.game.requestProfileList(this.posX, 2);
                }
                break;
            case 35:
                if (this.posX > 0) {
                    --this.posX;
                    // Lists paged locally (skills, forgeable items, repairs, storable items, sell
                    // list) rebuild from memory by re-entering their own state with the new
                    // `posX`.
                    this.setState((short) 35);
                }
                break;
            case 41:
                if (this.posX > 0) {
                    --this.posX;
                    this.requestRecipes();
                }
                break;
            case 45:
                if (this.posX > 0) {
                    --this.posX;
                    this.setState((short) 45);
                }
                break;
            case 53:
                if (this.posX > 0) {
                    --this.posX;
                    this.setState((short) 53);
                }
                break;
            case 61:
                if (this.posX > 0) {
                    --this.posX;
                    this.requestStorage();
                }
                break;
            case 62:
                if (this.posX > 0) {
                    --this.posX;
                    this.setState((short) 62);
                }
                break;
            case 73:
                if (this.posX > 0) {
                    --this.posX;
                    this.requestRoutes();
                }
                break;
            // Shop list pages are requested again with the same category.
            case 511:
                if (this.posX > 0) {
                    --this.posX;
                    this.game.sendTransfer(this.category, this.posX);
                }
                break;
            case 514:
                if (!this.isSpecialType(this.selectedItem.kind)) {
                    return;
                }

                if (this.timer > 0) {
                    --this.timer;
                    break;
                }

                this.quantities = UiRenderer.toDigits(this.maxQuantity);
                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + count * this.selectedItem.price + "个金币";
                break;
            case 521:
                if (this.posX > 0) {
                    --this.posX;
                    this.setState((short) 521);
                }
                break;
            default:
                break;
            }
            break;
        case 5:
            switch (this.flags) {
            case 12:
                // Next page, bounded by the page count `posY`.
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.requestMail();
                }
                break;
            case 22:
            case 24:
            case 26:
            case 27:
                // Moves the digit cursor right through indices 0 to 8.
                if (this.timer < 8) {
                    ++this.timer;
                    break;
                }

                // Past the last digit: back to the screen's own minimum and prompt.
                this.setState(this.flags);
                break;
            case 28:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.game.requestProfileList(this.posX, 3);
                }
                break;
            case 33:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.game.requestProfileList(this.posX, 2);
                }
                break;
            case 35:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.setState((short) 35);
                }
                break;
            case 41:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.requestRecipes();
                }
                break;
            case 45:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.setState((short) 45);
                }
                break;
            case 53:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.setState((short) 53);
                }
                break;
            case 61:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.requestStorage();
                }
                break;
            case 62:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.setState((short) 62);
                }
                break;
            case 73:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.requestRoutes();
                }
                break;
            case 511:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.game.sendTransfer(this.category, this.posX);
                }
                break;
            case 514:
                if (!this.isSpecialType(this.selectedItem.kind)) {
                    return;
                }

                if (this.timer < 8) {
                    ++this.timer;
                    break;
                }

                // Past the last digit, special-kind purchases reset to 0 rather than to the
                // minimum.
                this.quantities = UiRenderer.toDigits(0);
                this.prompt = "购买0件" + this.selectedItem.label + "需要0个金币";
                break;
            case 521:
                if (this.posX < this.posY - 1) {
                    ++this.posX;
                    this.setState((short) 521);
                }
                break;
            default:
                break;
            }
            break;
        case 6:
            switch (this.flags) {
            case 18:
            case 38:
            case 43:
            case 47:
            case 84:
                // Text pages scroll down until `timer` reaches `speed` - 16, so the last 16 lines
                // stay in view.
                if (this.timer < this.speed - 16) {
                    ++this.timer;
                }
                return;
            case 22:
                // Lowers the digit under the cursor, wrapping 0 to 9 only if the result stays
                // within `maxQuantity`.
                if (this.quantities[this.timer] > 0) {
                    --this.quantities[this.timer];
                } else {
                    previous = this.quantities[this.timer];
                    this.quantities[this.timer] = 9;
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                }

                count = UiRenderer.digitsToInt(this.quantities);
                unitPrice = this.selectedItem.price;
                if (this.game.job == 1) {
                    unitPrice = unitPrice * (100 - this.game.abilityLevels[19] * 2) / 100;
                    if (unitPrice == 0) {
                        unitPrice = this.selectedItem.price;
                    }
                }

                total = count * this.adjustPrice(unitPrice, true);
                this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + total + "个金币";
                return;
            case 24:
                if (this.quantities[this.timer] > 0) {
                    --this.quantities[this.timer];
                } else {
                    previous = this.quantities[this.timer];
                    this.quantities[this.timer] = 9;
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                }

                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "请输入您要出售货物的数量," + count + "个货物售价" + count * this.adjustPrice(this.selectedItem.price, false) + "个金币";
                return;
            case 26:
                previous = this.quantities[this.timer];
                if (this.quantities[this.timer] > 0) {
                    --this.quantities[this.timer];
                    // Lowering an investment digit below `minQuantity` is undone.
                    if (UiRenderer.digitsToInt(this.quantities) < this.minQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                } else {
                    this.quantities[this.timer] = 9;
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                }

                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "本城市商业等级" + this.businessLevel + "级,总资产" + this.businessAssets + "金币,";
                this.prompt = this.prompt + "向本城市商业投资," + count + "个金币,确定吗?";
                return;
            case 27:
                if (this.quantities[this.timer] > 0) {
                    --this.quantities[this.timer];
                } else {
                    previous = this.quantities[this.timer];
                    this.quantities[this.timer] = 9;
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                }

                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "本城市军事等级" + this.militaryLevel + "级,总资产" + this.militaryAssets + "金币,";
                this.prompt = this.prompt + "向本城市军事投资," + count + "个金币,确定吗?";
                return;
            case 514:
                if (!this.isSpecialType(this.selectedItem.kind)) {
                    return;
                }

                if (this.quantities[this.timer] > 0) {
                    --this.quantities[this.timer];
                } else {
                    previous = this.quantities[this.timer];
                    this.quantities[this.timer] = 9;
                    if (UiRenderer.digitsToInt(this.quantities) > this.maxQuantity) {
                        this.quantities[this.timer] = previous;
                    }
                }

                count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + count * this.selectedItem.price + "个金币";
                return;
            default:
                // Menu navigation down: the highlight moves through rows 0 to 12, then the list
                // scrolls through `frame`. At the end, only lists shorter than 13 rows wrap back
                // to the top.
                if (this.timer + this.frame < this.speed - 1) {
                    if (this.timer == 12) {
                        ++this.frame;
                        break;
                    }

                    ++this.timer;
                    break;
                }

                if (this.speed < 13) {
                    this.timer = 0;
                }
                break;
            }
            break;
        case 8:
            switch (this.flags) {
            // In the walking view the confirm key switches the game into map mode 1, and back
            // switches it into mode 2.
            case 0:
                this.game.setMapMode(true, (byte) 1);
                break;
            case 1:
                this.handleMessageMenu();
                break;
            case 2:
                this.handleBusinessMenu();
                break;
            case 3:
                this.handleGuildSkillMenu();
                break;
            case 4:
                this.handleCraftMenu();
                break;
            case 5:
                this.handleItemMenu();
                break;
            case 6:
                this.handleWarehouseMenu();
                break;
            case 7:
                this.handleVoyageMenu();
                break;
            case 8:
                this.handleActivityMenu();
                break;
            case 11:
                // Inbox rows select mail categories 0, 3, 2 and 4 in order, starting from page 0.
                this.posX = 0;
                this.category = 0;
                switch (this.timer) {
                case 0:
                    this.category = 0;
                    break;
                case 1:
                    this.category = 3;
                    break;
                case 2:
                    this.category = 2;
                    break;
                case 3:
                    this.category = 4;
                    break;
                default:
                    break;
                }

                this.requestMail();
                break;
            case 12:
                this.selectedMail = this.mails[this.timer];
                this.setState((short) 13);
                break;
            case 13:
                this.handleMailMenu();
                break;
            case 14:
                this.setState((short) 13);
                break;
            case 15:
                this.confirmMailAction();
                break;
            case 18:
                // Quest text: with no quest captured, confirming asks whether to accept one.
                // Otherwise it returns to the message menu.
                if (this.activeQuestId <= 0) {
                    this.prompt = "接受任务吗?";
                    this.setState((short) 19);
                    break;
                }

                this.setState((short) 1);
                break;
            case 19:
                this.game.sendSelectMode((byte) 1);
                this.setState((short) 1);
                break;
            case 21:
                // The business shop list comes from the server one page at a time, so `timer`
                // indexes the page array directly.
                this.selectedItem = this.itemList[this.timer];
                this.setState((short) 22);
                break;
            case 22:
                this.game.sendItemPurchase(this.selectedItem.id, 0, UiRenderer.digitsToInt(this.quantities));
                this.setState((short) 21);
                break;
            case 23:
                // With nothing carried, confirming returns to the business menu instead of
                // selecting an item.
                if (this.game.equippedItems.size() > 0) {
                    this.selectedItem = (ItemRecord) this.game.equippedItems.elementAt(this.timer);
                    this.setState((short) 24);
                    break;
                }

                this.setState((short) 2);
                break;
            case 24:
                // Sells the entered quantity at the item's grade. The list is rebuilt later
                // through onDataChanged.
                this.sendSell(this.selectedItem.id, (byte) 0, this.selectedItem.grade, UiRenderer.digitsToInt(this.quantities));
                break;
            case 26:
                this.sendInvestment((byte) 1, UiRenderer.digitsToInt(this.quantities));
                this.setState((short) 2);
                break;
            case 27:
                this.sendInvestment((byte) 2, UiRenderer.digitsToInt(this.quantities));
                this.setState((short) 2);
                break;
            case 28:
                this.setState((short) 2);
                break;
            case 31:
                this.handleGuildMenu();
                break;
            case 32:
                this.game.sendQuery((byte) 0);
                this.setState((short) 31);
                break;
            case 33:
                this.selectedGuildMember = this.guildMembers[this.timer];
                // Only a guild member of rank 1 gets the kick confirmation, and only when the list
                // is not empty. Others go back to the guild menu.
                if (this.game.guildRank == 1 && this.guildMembers.length > 0) {
                    this.setState((short) 34);
                    break;
                }

                this.setState((short) 31);
                break;
            case 34:
                // Sends request type 5 for the chosen member along with the current page.
                this.game.sendNamedRequest(this.selectedGuildMember.id, "", (byte) 5, this.posX);
                this.setState((short) 33);
                break;
            case 35:
                // Skills are paged locally in groups of 13, so the page offset is added to the
                // highlighted row.
                this.selectedSkill = this.skills[this.timer + this.posX * 13];
                this.setState((short) 36);
                break;
            case 36:
                switch (this.timer) {
                case 0:
                    this.setState((short) 37);
                    break;
                case 1:
                    this.setState((short) 38);
                    break;
                default:
                    break;
                }
                break;
            case 37:
                this.sendLearnSkill((byte) this.selectedSkill.id);
                this.setState((short) 35);
                break;
            case 38:
                this.setState((short) 35);
                break;
            case 41:
                this.selectedSkill = this.skills[this.timer];
                this.setState((short) 42);
                break;
            case 42:
                this.handleRecipeMenu();
                break;
            case 43:
                this.setState((short) 41);
                break;
            case 44:
                this.sendRecipeAction(this.selectedSkill.id, (byte) 1);
                this.setState((short) 4);
                break;
            case 45:
                this.selectedItem = this.itemList[this.timer + this.posX * 13];
                this.setState((short) 46);
                break;
            case 46:
                this.handleForgeMenu();
                break;
            case 47:
                this.setState((short) 45);
                break;
            case 51:
                // The category choice goes to the server as a transfer request. The reply arrives
                // through openItemList, which opens state 511.
                this.selectCategory();
                this.posX = 0;
                this.game.sendTransfer(this.category, this.posX);
                break;
            case 52:
                this.posX = 0;
                // The sell list is built locally from the inventory by category, with no request.
                this.selectCategory();
                this.loadSellList();
                break;
            case 53:
                this.selectedItem = this.itemList[this.timer + this.posX * 13];
                this.setState((short) 54);
                break;
            case 54:
                this.game.sendItemAction(this.selectedItem.id, this.selectedItem.kind, (byte) 5);
                this.setState((short) 53);
                break;
            case 55:
                this.game.sendItemAction(0, (byte) 0, (byte) 5);
                this.setState((short) 5);
                break;
            case 61:
                // Taking an item out of storage uses the page-local row, because storage pages
                // come from the server.
                this.sendStorageAction(this.itemList[this.timer].id, (byte) 0);
                break;
            case 62:
                // An empty storable list goes back to the warehouse menu.
                if (this.itemList != null && this.itemList.length > 0) {
                    this.sendStorageAction(this.itemList[this.timer + this.posX * 13].id, (byte) 1);
                    break;
                }

                this.setState((short) 6);
                break;
            case 63:
                this.requestStorageUpgrade();
                this.setState((short) 6);
                break;
            case 72:
                this.game.sendEnterRequest();
                this.setState((short) 0);
                break;
            case 73:
                this.setState((short) 74);
                break;
            case 74:
                // Uses the row restored by setState when entering state 74, which still points at
                // the route highlighted in state 73.
                this.sendAutoVoyage(this.routeList[this.timer].id);
                break;
            case 82:
                this.selectedEvent = this.questions[this.timer];
                this.setState((short) 83);
                break;
            case 83:
                switch (this.timer) {
                case 0:
                    // Join sends the event id and returns to the list. View shows the event text
                    // in state 84.
                    this.sendJoinEvent((short) this.selectedEvent.id);
                    this.setState((short) 82);
                    break;
                case 1:
                    this.setState((short) 84);
                    break;
                default:
                    break;
                }
                break;
            case 84:
                this.setState((short) 82);
                break;
            case 85:
                if (this.game.gold >= this.game.redNamePoints * 100 * 0) {
                    this.requestRedNameClear();
                } else {
                    this.game.messages.addElement("你没有足够的金币!");
                }

                this.setState((short) 8);
                break;
            // Shop list row chosen, which opens the buy-or-view menu.
            case 511:
                this.selectedItem = this.itemList[this.timer];
                this.setState((short) 512);
                break;
            case 512:
                this.handleBuyMenu();
                break;
            case 513:
                this.setState((short) 511);
                break;
            case 514:
                // Only special kinds send the entered count. Every other kind buys one.
                if (this.isSpecialType(this.selectedItem.kind)) {
                    this.game.sendItemPurchase(this.selectedItem.id, this.selectedItem.kind, UiRenderer.digitsToInt(this.quantities));
                } else {
                    this.game.sendItemPurchase(this.selectedItem.id, this.selectedItem.kind, 1);
                }

                this.setState((short) 511);
                break;
            case 521:
                this.selectedItem = this.itemList[this.timer + this.posX * 13];
                this.setState((short) 522);
                break;
            case 522:
                this.handleSellMenu();
                break;
            case 523:
                this.setState((short) 521);
                break;
            case 524:
                // Sells exactly one item of its kind.
                this.sendSell(this.selectedItem.id, this.selectedItem.kind, (byte) 0, 1);
                break;
            default:
                break;
            }
            break;
        case 12:
            // Back key: each state returns to its parent menu, and top-level menus return to the
            // walking view.
            switch (this.flags) {
            case 0:
                this.game.setMapMode(true, (byte) 2);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                this.setState((short) 0);
                break;
            case 11:
            case 18:
                this.setState((short) 1);
                break;
            case 12:
                this.setState((short) 11);
                break;
            case 13:
                this.setState((short) 12);
                break;
            case 14:
                this.setState((short) 13);
                break;
            case 15:
                this.setState((short) 13);
                break;
            case 19:
                this.setState((short) 18);
                break;
            case 21:
            case 23:
            case 26:
            case 27:
            case 28:
                this.setState((short) 2);
                break;
            case 22:
                this.setState((short) 21);
                break;
            case 24:
                this.setState((short) 23);
                break;
            case 31:
            case 35:
                this.setState((short) 3);
                break;
            case 32:
            case 33:
                this.setState((short) 31);
                break;
            case 34:
                this.setState((short) 33);
                break;
            case 36:
            case 37:
            case 38:
                this.setState((short) 35);
                break;
            case 41:
            case 45:
                this.setState((short) 4);
                break;
            case 42:
            case 43:
            case 44:
                this.setState((short) 41);
                break;
            case 46:
            case 47:
                this.setState((short) 45);
                break;
            case 51:
            case 52:
            case 53:
            case 55:
                this.setState((short) 5);
                break;
            case 54:
                this.setState((short) 53);
                break;
            case 61:
            case 62:
            case 63:
                this.setState((short) 6);
                break;
            case 72:
            case 73:
                this.setState((short) 7);
                break;
            case 74:
                this.setState((short) 73);
                break;
            case 82:
            case 85:
                this.setState((short) 8);
                break;
            case 83:
            case 84:
                this.setState((short) 82);
                break;
            // The crafting list (category 11) returns to the crafting menu. Goods lists return to
            // the category menu.
            case 511:
                if (this.category == 11) {
                    this.setState((short) 4);
                    break;
                }

                this.setState((short) 51);
                break;
            case 512:
            case 513:
            case 514:
                this.setState((short) 511);
                break;
            case 521:
                this.setState((short) 52);
                break;
            case 522:
            case 523:
            case 524:
                this.setState((short) 521);
                break;
            default:
                break;
            }
            break;
        // Number key 1 toggles the nearby list, and 9 toggles the minimap. Both work only in the
        // walking view.
        case Canvas.KEY_NUM1:
            if (this.flags == 0) {
                this.game.toggleNearby();
            }
            break;
        case Canvas.KEY_NUM9:
            if (this.flags == 0) {
                this.toggleMinimap();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Wraps a quest or notice message at width 200 and shows it in state 18, which scrolls it as
     * pages.
     */
    public void setMessage(String message) {
        this.labels = UiRenderer.wrapText(message, 200);
        this.setState((short) 18);
    }

    /**
     * Shows detail text with an optional icon taken from the first frame. It switches to the
     * matching detail state only from the forge, buy and sell menus. In any other state the labels
     * change but the state does not.
     */
    public void showDialog(String text, SpriteFrame[] frames) {
        this.labels = UiRenderer.wrapText(text, 200);
        if (frames != null && frames.length > 0 && frames[0] != null) {
            this.selectedIcon = frames[0];
        } else {
            this.selectedIcon = null;
        }

        this.speed = this.labels.length;
        switch (this.flags) {
        case 46:
            this.setState((short) 47);
            break;
        case 512:
            this.setState((short) 513);
            break;
        case 522:
            this.setState((short) 523);
            break;
        default:
            break;
        }

    }

    /**
     * Receives one page of a shop list. Empty results only add a message. Category 1 opens the
     * business list in state 21, and categories 2 to 5, 9 and 11 open the shared list in state
     * 511.
     */
    public void openItemList(byte category, byte page, int totalPages, ItemRecord[] entries) {
        if (entries == null || entries.length < 1) {
            this.game.messages.addElement("没有找到相应的数据!");
            return;
        }

        this.itemList = entries;
        this.posX = page;
        this.posY = totalPages;
        this.category = category;
        switch (category) {
        case 1:
            this.setState((short) 21);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 11:
            this.setState((short) 511);
            break;
        default:
            break;
        }

    }

    /**
     * Receives a page of profiles: category 2 lists guild members (state 33), and category 3 lists
     * city investors (state 28). An empty page adds a message and returns to the related menu.
     */
    public void openGuildList(PlayerProfile[] entries, byte category, int page, int maxPage) {
        if (entries.length > 0) {
            this.posX = page;
            this.guildMembers = entries;
            this.posY = maxPage;
            if (category == 2) {
                this.setState((short) 33);
            } else if (category == 3) {
                this.setState((short) 28);
            }
        } else if (category == 2) {
            this.game.messages.addElement("无帮会成员");
            this.setState((short) 31);
        } else if (category == 3) {
            this.game.messages.addElement("该城市目前无人投资");
            this.setState((short) 2);
        }

    }

    /**
     * NPC positions are world coordinates, so the view offsets are added before drawing.
     */
    private void drawNpc(Graphics g, SpriteBase npc) {
        if (npc.image != null) {
            int x = npc.x + this.offsetX;
            int y = npc.y + this.offsetY;
            g.setClip(0, 0, this.width, this.height);
            g.drawImage(npc.image, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws the pre-rendered map, then merges the sorted NPC and actor arrays by bottom edge, the
     * way the merge step of a merge sort works. The player is drawn just before the first sprite
     * whose bottom is at or below the player's. Example: player bottom 200 with NPC bottoms 150
     * and 230 draws NPC 150, the player, then NPC 230. Signs, the minimap and the header follow on
     * top.
     */
    private void paintScene(Graphics g) {
        try {
            g.setClip(0, 0, this.width, this.height);
            g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (this.player == null) {
                return;
            }

            int npcIndex = 0;
            int actorIndex = 0;
            int playerY = this.player.y + this.player.height;
            boolean playerDrawn = false;
            int npcY;
            int actorY;

            // draw NPCs and actors ordered by their bottom edge, inserting the player in between
            do {
                npcY = -1;
                actorY = -1;
                if (this.npcs != null && this.npcs.length > 0 && npcIndex < this.npcs.length && this.npcs[npcIndex] != null) {
                    // NPC bottoms count 5 pixels higher, so the player and actors standing at the
                    // same height appear in front of them.
                    npcY = this.npcs[npcIndex].y + this.npcs[npcIndex].height - 5;
                }

                if (this.actors != null && this.actors.length > 0 && actorIndex < this.actors.length && this.actors[actorIndex] != null) {
                    actorY = this.actors[actorIndex].y + this.actors[actorIndex].height;
                }

                if (npcY >= 0 && actorY >= 0) {
                    if (npcY <= actorY) {
                        if (!playerDrawn && playerY <= npcY) {
                            this.drawActor(g, this.player);
                            playerDrawn = true;
                        }

                        this.drawNpc(g, this.npcs[npcIndex]);
                        ++npcIndex;
                    } else {
                        if (!playerDrawn && playerY <= actorY) {
                            this.drawActor(g, this.player);
                            playerDrawn = true;
                        }

                        this.drawActor(g, this.actors[actorIndex]);
                        ++actorIndex;
                    }
                } else if (npcY >= 0 && actorY < 0) {
                    if (!playerDrawn && playerY <= npcY) {
                        this.drawActor(g, this.player);
                        playerDrawn = true;
                    }

                    this.drawNpc(g, this.npcs[npcIndex]);
                    ++npcIndex;
                } else if (npcY < 0 && actorY >= 0) {
                    if (!playerDrawn && playerY <= actorY) {
                        this.drawActor(g, this.player);
                        playerDrawn = true;
                    }

                    this.drawActor(g, this.actors[actorIndex]);
                    ++actorIndex;
                }
            } while (npcY >= 0 || actorY >= 0);

            if (!playerDrawn) {
                this.drawActor(g, this.player);
            }

            this.drawSigns(g);
            if (this.minimapVisible) {
                this.drawMinimap(g);
            }

            g.setClip(0, 0, this.width, this.height);
            if (this.displayText != null) {
                // The title is centred on 240 pixels whatever the screen width, drawn in red over
                // a black copy offset by one pixel.
                int textX = (240 - g.getFont().stringWidth(this.displayText)) / 2;
                g.setColor(0);
                g.drawString(this.displayText, textX + 1, 4, Graphics.TOP | Graphics.LEFT);
                g.setColor(16711680);
                g.drawString(this.displayText, textX, 3, Graphics.TOP | Graphics.LEFT);
            }

            this.textBuffer.setLength(0);
            // Gold is drawn after a star icon at the top left. Gems are right-aligned to x 240
            // using 7 pixels per digit, with a dot icon 13 pixels before the digits. For example,
            // 1234 gems has width 28, so the digits start at 212 and the icon at 199.
            this.textBuffer.append(this.game.gold);
            UiRenderer.drawImageRegion(g, UiRenderer.sheet, 10, 21, UiRenderer.starRect[2], UiRenderer.starRect[3], UiRenderer.starRect[0], UiRenderer.starRect[1]);
            UiRenderer.drawDigits(g, this.textBuffer, 24, 24);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.game.gems);
            int digitsWidth = this.textBuffer.length() * 7;
            UiRenderer.drawDigits(g, this.textBuffer, 240 - digitsWidth, 24);
            this.textBuffer.setLength(0);
            UiRenderer.drawImageRegion(g, UiRenderer.sheet, 240 - digitsWidth - 13, 21, UiRenderer.dotRect[2], UiRenderer.dotRect[3], UiRenderer.dotRect[0], UiRenderer.dotRect[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Picks the 28-pixel column `actor.id` from the sheet matching the gender (1 uses the female
     * sheet). Stuck actors are skipped.
     */
    private void drawActor(Graphics g, ActorSprite actor) {
        if (actor == null) {
            return;
        }

        if (actor.stuck == 1) {
            return;
        }

        int x = actor.x + this.offsetX;
        int y = actor.y + this.offsetY;
        if (actor.unit.gender == 1) {
            UiRenderer.drawImageRegion(g, this.femaleImage, x, y, 28, 40, actor.id * 28, 0);
        } else {
            UiRenderer.drawImageRegion(g, this.maleImage, x, y, 28, 40, actor.id * 28, 0);
        }

        if (actor.unit != null && actor.unit.name != null) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0);
            // Centres the name over the 28-pixel sprite, 18 pixels above it. Four black copies one
            // pixel away form an outline. The name is then drawn in red for a `redName` of 1,
            // otherwise in white.
            int nameX = x - (g.getFont().stringWidth(actor.unit.name) - 28) / 2;
            y -= 18;
            g.drawString(actor.unit.name, nameX + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(actor.unit.name, nameX - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(actor.unit.name, nameX, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(actor.unit.name, nameX, y - 1, Graphics.TOP | Graphics.LEFT);
            if (actor.unit.redName == 1) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }

            g.drawString(actor.unit.name, nameX, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawSigns(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        if (this.signs != null && this.signs.length > 0) {
            for (int i = 0; i < this.signs.length; ++i) {
                if (this.signs[i] != null && this.signs[i].name != null) {
                    // Centres each sign's name over a 24-pixel span starting 4 pixels left of its
                    // tile, 42 pixels above the tile's top edge, in yellow with a black outline.
                    int x = this.signs[i].col * 16 + this.offsetX - 4 - (g.getFont().stringWidth(this.signs[i].name) - 24) / 2;
                    int y = this.signs[i].row * 16 + this.offsetY - 24 - 18;
                    g.setClip(0, 0, this.width, this.height);
                    g.setColor(0);
                    g.drawString(this.signs[i].name, x - 1, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(this.signs[i].name, x + 1, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(this.signs[i].name, x, y - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(this.signs[i].name, x, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16776960);
                    g.drawString(this.signs[i].name, x, y, Graphics.TOP | Graphics.LEFT);
                    // Signs with menu 4, which opens the message menu, get an extra icon above the
                    // name.
                    if (this.signs[i].menu == 4) {
                        UiRenderer.drawImageRegion(g, UiRenderer.sheet, this.signs[i].col * 16 + this.offsetX - 4, y - UiRenderer.confirmRect[3], UiRenderer.confirmRect[2], UiRenderer.confirmRect[3], UiRenderer.confirmRect[0], UiRenderer.confirmRect[1]);
                    }
                }
            }

        }
    }

    /**
     * Resets the width to 90 every time the minimap opens.
     */
    private void toggleMinimap() {
        if (this.minimapVisible) {
            this.minimapVisible = false;
        } else {
            minimapSize = 90;
            this.minimapVisible = true;
        }

    }

    private void drawMinimap(Graphics g) {
        // Places the minimap 5 pixels from the right edge, below the header at y 31.
        int mapX = this.width - minimapSize - 5;
        int mapY = 31;
        UiRenderer.drawTiled(g, UiRenderer.sheet, mapX, mapY, minimapSize, 90, UiRenderer.headerRect[0], UiRenderer.headerRect[1], UiRenderer.headerRect[2], UiRenderer.headerRect[3]);
        g.setClip(0, 0, this.width, this.height);
        // the city map is 480 x 480 pixels
        int mapWidth = 480;
        int mapHeight = 480;
        if (this.signs != null) {
            for (int i = 0; i < this.signs.length; ++i) {
                // Scales world pixels to minimap pixels. A sign at column 15 sits at 15 * 16 * 90
                // / 480 = 45.
                int dotX = this.signs[i].col * 16 * minimapSize / mapWidth;
                int dotY = this.signs[i].row * 16 * 90 / mapHeight;
                g.setColor(16776960);
                g.fillRect(mapX + dotX, mapY + dotY, 3, 3);
            }
        }

        // The player dot uses the same foot point as isWalkable: x + 14 and y + 35.
        int playerX = (this.player.x + 14) * minimapSize / mapWidth;
        int playerY = (this.player.y + 40 - 5) * 90 / mapHeight;
        g.setColor(16711680);
        g.fillRect(mapX + playerX, mapY + playerY, 3, 3);
    }

    /**
     * Clears the screen, draws the scene and then the overlay for the current state. Each group of
     * states shares one UiRenderer layout, so a new state must be added to one of these groups to
     * be visible.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        this.paintScene(g);
        switch (this.flags) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            UiRenderer.drawPopupMenu(g, this.labels, this.frame, this.timer);
            break;
        case 11:
        case 13:
        case 31:
        case 36:
        case 42:
        case 46:
        case 51:
        case 52:
        case 82:
        case 83:
        case 512:
        case 522:
            UiRenderer.drawMenu(g, this.labels, this.frame, this.timer);
            break;
        case 12:
        case 28:
        case 33:
        case 41:
        case 45:
        case 73:
            UiRenderer.drawSelectableList(g, this.labels, this.posX, this.posY, this.timer);
            break;
        case 14:
        case 18:
        case 38:
        case 43:
        case 84:
            UiRenderer.drawPagedList(g, this.labels, this.timer);
            break;
        case 15:
        case 19:
        case 32:
        case 34:
        case 37:
        case 44:
        case 54:
        case 55:
        case 63:
        case 72:
        case 74:
        case 85:
        case 524:
            UiRenderer.drawMessage(g, this.prompt);
            break;
        case 21:
        case 23:
        case 35:
        case 53:
        case 61:
        case 62:
        case 511:
        case 521:
            UiRenderer.drawPagedSelect(g, this.labels, this.columnValues, this.columnHeaders, this.posX, this.posY, this.timer, 0);
            break;
        case 22:
        case 24:
        case 26:
        case 27:
            UiRenderer.drawDigitEntry(g, this.prompt, this.quantities, this.timer);
            break;
        case 47:
        case 513:
        case 523:
            UiRenderer.drawPagedListWithHeader(g, this.labels, this.timer, this.selectedIcon);
            break;
        case 81:
            // The quiz overlay shows the current question, its number out of 10 and the seconds
            // left, from 10 - questTimer / 1000.
            UiRenderer.drawPagedList(g, UiRenderer.wrapText(this.questions[this.timer].text, 200), this.timer);
            g.setColor(16711680);
            g.drawString("第 " + (this.timer + 1) + "/10 题剩余时间：" + (10L - this.questTimer / 1000L), 20, 220, Graphics.TOP | Graphics.LEFT);
            break;
        case 514:
            // State 514 draws digit entry only for special kinds. Others show a one-line
            // confirmation.
            if (this.isSpecialType(this.selectedItem.kind)) {
                UiRenderer.drawDigitEntry(g, this.prompt, this.quantities, this.timer);
                break;
            }

            UiRenderer.drawMessage(g, this.prompt);
            break;
        default:
            break;
        }

        this.drawTitle(g);
    }

    /**
     * Draws per-state headings. For states 21 and 23 it writes the price rate into `prompt`, which
     * those list states do not display. Entering state 22 or 24 rebuilds the prompt.
     */
    private void drawTitle(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(16777215);
        switch (this.flags) {
        case 21:
        case 23:
            g.drawString("税 " + this.taxRate + "%", 10, 3, Graphics.TOP | Graphics.LEFT);
            this.prompt = "价 " + this.priceRate + "%";
            g.drawString(this.prompt, 235 - g.getFont().stringWidth(this.prompt), 3, Graphics.TOP | Graphics.LEFT);
            break;
        case 28:
            String heading = "商业投资人";
            g.drawString(heading, (240 - g.getFont().stringWidth(heading)) / 2, 3, Graphics.TOP | Graphics.LEFT);
            break;
        case 61:
        case 62:
            g.drawString(this.prompt, (240 - g.getFont().stringWidth(this.prompt)) / 2, 3, Graphics.TOP | Graphics.LEFT);
            break;
        default:
            break;
        }

    }

    /**
     * Switches to a state. It resets the highlight, scroll and row count, then builds `labels`,
     * `columnValues` and `prompt` for the new state. Some states check preconditions and call
     * setState again to fall back. Each such call ends with its own requestRepaint.
     */
    public void setState(short state) {
        // The old highlighted row is kept because state 74 restores it to remember the chosen
        // route.
        int previousIndex = this.timer;
        this.flags = state;
        this.timer = 0;
        this.frame = 0;
        this.speed = 0;
        switch (this.flags) {
        case 0:
            this.labels = null;
            this.speed = 0;
            break;
        case 1:
            this.labels = messageMenu;
            this.speed = this.labels.length;
            break;
        case 2:
            this.labels = businessMenu;
            this.speed = this.labels.length;
            break;
        case 3:
            this.labels = guildMenu;
            this.speed = this.labels.length;
            break;
        case 4:
            this.labels = craftMenu;
            this.speed = this.labels.length;
            break;
        case 5:
            this.labels = itemMenu;
            this.speed = this.labels.length;
            break;
        case 6:
            this.labels = warehouseMenu;
            this.speed = this.labels.length;
            break;
        case 7:
            this.labels = voyageMenu;
            this.speed = this.labels.length;
            break;
        case 8:
            this.labels = activityMenu;
            this.speed = this.labels.length;
            break;
        case 11:
            this.labels = inboxMenu;
            this.speed = this.labels.length;
            break;
        case 12:
            // Requires `mails` from readMail. The labels are the mail subjects.
            this.labels = new String[this.mails.length];

            for (byte i = 0; i < this.mails.length; ++i) {
                this.labels[i] = this.mails[i].subject;
            }

            this.speed = this.labels.length;
            break;
        case 13:
            // Categories 0 and 1 get the four-entry mail menu. Other categories get the five-entry
            // menu with accept and reject.
            if (this.category <= 1) {
                this.labels = mailItemMenu;
            } else {
                this.labels = mailActionMenu;
            }

            this.speed = this.labels.length;
            break;
        case 14:
            // Builds the mail view from sender, subject and content joined with "//", wraps it
            // into pages and clears `prompt` afterwards.
            this.prompt = this.selectedMail.sender;
            this.prompt = this.prompt + "//" + this.selectedMail.subject;
            this.prompt = this.prompt + "//" + this.selectedMail.content;
            this.labels = UiRenderer.wrapText(this.prompt, 200);
            this.prompt = null;
            break;
        case 18:
            this.speed = this.labels.length;
            break;
        case 21:
            this.columnHeaders[0] = "名称[等级]";
            this.columnHeaders[1] = "价格";
            this.selectedItem = null;
            this.selectedIcon = null;
            this.labels = new String[this.itemList.length];
            this.columnValues = new String[this.labels.length];

            for (byte i = 0; i < this.itemList.length; ++i) {
                this.labels[i] = this.itemList[i].label + "[" + this.itemList[i].grade + "]";
                this.columnValues[i] = "" + this.itemList[i].price;
            }

            this.speed = this.labels.length;
            break;
        case 22: {
            // The purchase quantity can only start when at least one item is affordable at list
            // price. Otherwise the state falls back to the list.
            if (this.game.gold < this.selectedItem.price) {
                this.game.messages.addElement("你没有足够的金币!");
                this.setState((short) 21);
                return;
            }

            this.minQuantity = 1;
            // The upper bound is the smaller of the 9-digit maximum and what the gold buys at list
            // price. Example: 1000 gold at price 30 allows 33.
            this.maxQuantity = Math.min(UiRenderer.largestWithDigits((byte) 9), this.game.gold / this.selectedItem.price);
            this.quantities = UiRenderer.toDigits(this.minQuantity);
            int count = UiRenderer.digitsToInt(this.quantities);
            int unitPrice = this.selectedItem.price;
            if (this.game.job == 1) {
                unitPrice = unitPrice * (100 - this.game.abilityLevels[19] * 2) / 100;
                if (unitPrice == 0) {
                    unitPrice = this.selectedItem.price;
                }
            }

            int total = count * this.adjustPrice(unitPrice, true);
            this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + total + "个金币";
            // Cursor on the last digit, with 9 digit positions.
            this.timer = 8;
            this.speed = 9;
            break;
        }
        case 23:
            this.columnHeaders[0] = "名称[等级]* 数量";
            this.columnHeaders[1] = "单价";
            this.selectedItem = null;
            this.labels = new String[this.game.equippedItems.size()];
            this.columnValues = new String[this.labels.length];

            for (byte i = 0; i < this.game.equippedItems.size(); ++i) {
                ItemRecord cargoItem = (ItemRecord) this.game.equippedItems.elementAt(i);
                this.labels[i] = cargoItem.label + "[" + cargoItem.grade + "] * " + cargoItem.quantity;
                this.columnValues[i] = "" + cargoItem.price;
            }

            this.speed = this.labels.length;
            break;
        case 24: {
            this.minQuantity = 1;
            // Selling is limited to the quantity held.
            this.maxQuantity = Math.min(UiRenderer.largestWithDigits((byte) 9), this.selectedItem.quantity);
            this.quantities = UiRenderer.toDigits(this.minQuantity);
            int count = UiRenderer.digitsToInt(this.quantities);
            this.prompt = "请输入您要出售货物的数量," + count + "个货物售价" + count * this.adjustPrice(this.selectedItem.price, false) + "个金币";
            this.timer = 8;
            this.speed = 9;
            break;
        }
        case 26: {
            // The minimum investment grows with the city's assets. Example: 950 assets gives 950 /
            // 19 + 1 = 51. handleBusinessMenu checks the same threshold before entering.
            this.minQuantity = this.businessAssets / 19 + 1;
            this.maxQuantity = Math.min(UiRenderer.largestWithDigits((byte) 9), this.game.gold);
            this.quantities = UiRenderer.toDigits(this.minQuantity);
            int count = UiRenderer.digitsToInt(this.quantities);
            this.prompt = "本城市商业等级" + this.businessLevel + "级,总资产" + this.businessAssets + "金币,";
            this.prompt = this.prompt + "向本城市商业投资," + count + "个金币,确定吗?";
            this.timer = 8;
            this.speed = 9;
            break;
        }
        case 27: {
            this.minQuantity = 1;
            this.maxQuantity = Math.min(UiRenderer.largestWithDigits((byte) 9), this.game.gold);
            this.quantities = UiRenderer.toDigits(this.minQuantity);
            int count = UiRenderer.digitsToInt(this.quantities);
            this.prompt = "本城市军事等级" + this.militaryLevel + "级,总资产" + this.militaryAssets + "金币,";
            this.prompt = this.prompt + "向本城市军事投资," + count + "个金币,确定吗?";
            this.timer = 8;
            this.speed = 9;
            break;
        }
        case 28:
            this.labels = new String[this.guildMembers.length];

            for (byte i = 0; i < this.guildMembers.length; ++i) {
                this.labels[i] = this.guildMembers[i].name + " " + this.guildMembers[i].caption;
            }

            this.speed = this.labels.length;
            break;
        case 31:
            this.labels = guildActionMenu;
            this.speed = this.labels.length;
            break;
        case 32:
            this.prompt = "真的要退出帮会吗?";
            break;
        case 33:
            this.labels = new String[this.guildMembers.length];

            for (byte i = 0; i < this.guildMembers.length; ++i) {
                this.labels[i] = this.guildMembers[i].name + " " + this.guildMembers[i].caption;
            }

            this.speed = this.labels.length;
            break;
        case 34:
            this.prompt = "确定要将[" + this.selectedGuildMember.name + "]踢出帮会吗?";
            break;
        case 35:
            this.columnHeaders[0] = "技能[等级]";
            this.columnHeaders[1] = "价格";
            this.selectedSkill = null;
            // Pages hold 13 rows: a page is full when (posX + 1) * 13 fits in the list, otherwise
            // it holds the remainder. Example: 30 skills on page 2 gives 39 > 30, so 30 % 13 = 4
            // rows. A list that is an exact multiple of 13 still fills its last page.
            if ((this.posX + 1) * 13 <= this.skills.length) {
                this.speed = 13;
            } else {
                this.speed = this.skills.length % 13;
            }

            this.labels = new String[this.speed];
            this.columnValues = new String[this.labels.length];

            for (byte i = 0; i < this.speed; ++i) {
                Skill skill = this.skills[i + this.posX * 13];
                this.labels[i] = skill.name + "[" + skill.level + "]";
                this.columnValues[i] = "" + skill.price;
            }
            break;
        case 36:
            this.labels = skillBuyMenu;
            this.speed = this.labels.length;
            break;
        case 37:
            this.prompt = "购买" + this.selectedSkill.name + "技能需要" + this.selectedSkill.price + "金币,确定购买吗?";
            break;
        case 38:
            this.labels = UiRenderer.wrapText(this.selectedSkill.description, 200);
            this.speed = this.labels.length;
            break;
        case 41:
            this.selectedItem = null;
            this.labels = new String[this.skills.length];

            for (byte i = 0; i < this.skills.length; ++i) {
                this.labels[i] = this.skills[i].name;
            }

            this.speed = this.labels.length;
            break;
        case 42:
            this.labels = recipeMenu;
            this.speed = this.labels.length;
            break;
        case 43:
            this.labels = UiRenderer.wrapText(this.selectedSkill.description, 200);
            break;
        case 44:
            this.prompt = "真的要遗忘技能:" + this.selectedSkill.name + "?";
            break;
        case 45: {
            // Counting first and then filling lets the filtered array be sized exactly. If nothing
            // matches, a message is added and the crafting menu opens.
            int matches = 0;

            // bit 5 of the item flags marks forgeable equipment
            for (int i = 0; i < this.game.inventory.size(); ++i) {
                if ((((ItemRecord) this.game.inventory.elementAt(i)).flags >> 5 & 1) == 1) {
                    ++matches;
                }
            }

            if (matches > 0) {
                this.itemList = new ItemRecord[matches];
                int filled = 0;

                for (int i = 0; i < this.game.inventory.size(); ++i) {
                    ItemRecord item = (ItemRecord) this.game.inventory.elementAt(i);
                    if ((item.flags >> 5 & 1) == 1) {
                        this.itemList[filled++] = item;
                    }
                }

                this.posY = UiRenderer.pageCount(filled);
                this.columnHeaders[0] = "名称[数量]";
                this.columnHeaders[1] = "价格";
                this.selectedItem = null;
                this.selectedIcon = null;
                if ((this.posX + 1) * 13 <= this.itemList.length) {
                    this.speed = 13;
                } else {
                    this.speed = this.itemList.length % 13;
                }

                this.labels = new String[this.speed];
                this.columnValues = new String[this.labels.length];

                for (byte i = 0; i < this.speed; ++i) {
                    ItemRecord item = this.itemList[i + this.posX * 13];
                    this.labels[i] = item.label + "[" + item.quantity + "]";
                    this.columnValues[i] = "" + item.price;
                }
                break;
            }

            this.game.messages.addElement("没有可以锻造的装备!");
            this.setState((short) 4);
            break;
        }
        case 46:
            this.labels = forgeMenu;
            this.speed = this.labels.length;
            break;
        case 51:
        case 52:
            this.labels = categoryMenu;
            this.speed = this.labels.length;
            break;
        case 53: {
            int matches = 0;

            for (int i = 0; i < this.game.inventory.size(); ++i) {
                ItemRecord item = (ItemRecord) this.game.inventory.elementAt(i);
                // Repairable items are category 2 with durability strictly between 0 and 100.
                if (item.category == 2 && item.durability < 100 && item.durability > 0) {
                    ++matches;
                }
            }

            if (matches > 0) {
                this.itemList = new ItemRecord[matches];
                int filled = 0;

                for (int i = 0; i < this.game.inventory.size(); ++i) {
                    ItemRecord item = (ItemRecord) this.game.inventory.elementAt(i);
                    if (item.category == 2 && item.durability < 100 && item.durability > 0) {
                        this.itemList[filled++] = item;
                    }
                }

                this.posY = UiRenderer.pageCount(filled);
                this.columnHeaders[0] = "名称[数量]";
                this.columnHeaders[1] = "修理费";
                this.selectedItem = null;
                this.selectedIcon = null;
                if ((this.posX + 1) * 13 <= this.itemList.length) {
                    this.speed = 13;
                } else {
                    this.speed = this.itemList.length % 13;
                }

                this.labels = new String[this.speed];
                this.columnValues = new String[this.labels.length];

                for (byte i = 0; i < this.speed; ++i) {
                    ItemRecord item = this.itemList[i + this.posX * 13];
                    this.labels[i] = item.label + "*" + item.quantity;
                    // Repair cost is the price scaled by the missing durability. Example: price
                    // 200 at durability 75 costs 200 * 25 / 100 = 50.
                    this.columnValues[i] = "" + item.price * (100 - item.durability) / 100;
                }
                break;
            }

            this.game.messages.addElement("目前没有需要维修的装备!");
            this.setState((short) 5);
            break;
        }
        case 54:
            this.prompt = "维修[" + this.selectedItem.label + "]需要" + this.selectedItem.price * (100 - this.selectedItem.durability) / 100 + "金币, 确定维修吗?";
            break;
        case 55: {
            int cost = 0;

            for (int i = 0; i < this.game.inventory.size(); ++i) {
                ItemRecord item = (ItemRecord) this.game.inventory.elementAt(i);
                // Sums repair costs over all damaged category 2 items with durability above 0.
                // Items at 100 add nothing.
                if (item.category == 2 && item.durability > 0) {
                    cost += item.price * (100 - item.durability) / 100;
                }
            }

            // Leaves for the item menu when the total is not affordable or is zero. Only a
            // positive, affordable total shows the confirmation.
            if (cost > this.game.gold) {
                this.game.messages.addElement("你没有足够的金币进行全部维修!");
                this.setState((short) 5);
            } else if (cost > 0) {
                this.prompt = "确定要维修所有装备吗?这大概需要" + cost + "金币";
            } else {
                this.game.messages.addElement("目前没有需要维修的装备!");
                this.setState((short) 5);
            }
            break;
        }
        case 61:
            this.columnHeaders[0] = "名称";
            this.columnHeaders[1] = "数量";
            this.labels = new String[this.itemList.length];
            this.columnValues = new String[this.labels.length];

            for (byte i = 0; i < this.itemList.length; ++i) {
                this.labels[i] = this.itemList[i].label;
                this.columnValues[i] = "" + this.itemList[i].quantity;
            }

            this.speed = this.labels.length;
            break;
        case 62: {
            int matches = 0;

            // bit 4 of the item flags marks items that cannot be stored
            for (int i = 0; i < this.game.inventory.size(); ++i) {
                if ((((ItemRecord) this.game.inventory.elementAt(i)).flags >> 4 & 1) != 1) {
                    ++matches;
                }
            }

            // Unlike states 45 and 53, this state keeps an empty array when nothing can be stored.
            // Confirming in state 62 then returns to the warehouse menu.
            this.itemList = new ItemRecord[matches];
            int filled = 0;

            for (int i = 0; i < this.game.inventory.size(); ++i) {
                if ((((ItemRecord) this.game.inventory.elementAt(i)).flags >> 4 & 1) != 1) {
                    this.itemList[filled] = (ItemRecord) this.game.inventory.elementAt(i);
                    ++filled;
                }
            }

            if ((this.posX + 1) * 13 <= filled) {
                this.speed = 13;
            } else {
                this.speed = filled % 13;
            }

            this.posY = UiRenderer.pageCount(filled);
            this.columnHeaders[0] = "名称";
            this.columnHeaders[1] = "数量";
            this.labels = new String[this.speed];
            this.columnValues = new String[this.labels.length];

            for (byte i = 0; i < this.speed; ++i) {
                ItemRecord item = this.itemList[i + this.posX * 13];
                this.labels[i] = item.label;
                this.columnValues[i] = "" + item.quantity;
            }

            // The heading counter shows the full inventory size over 50, whether or not each item
            // can be stored.
            this.prompt = "存道具" + this.game.inventory.size() + " / 50";
            break;
        }
        case 63: {
            // Expansion cost starts at 100 and multiplies by 5 for every 10 slots above the first
            // 10. Example: a warehouse of size 30 gives 2 steps, so 100 * 25 = 2500. Each
            // expansion adds 10 slots.
            int steps = this.game.warehouseSize / 10 - 1;
            int cost = 100;

            for (byte i = 0; i < steps; ++i) {
                cost *= 5;
            }

            this.prompt = "扩充包位到[" + (this.game.warehouseSize + 10) + "]需要" + cost + "金币";
            break;
        }
        case 72:
            this.prompt = "确定要出海航行吗?";
            break;
        case 73:
            this.labels = new String[this.routeList.length];

            for (byte i = 0; i < this.routeList.length; ++i) {
                this.labels[i] = this.routeList[i].text;
            }

            this.speed = this.labels.length;
            break;
        case 74:
            this.prompt = "自动航行需要2钻石,确定吗?";
            // Keeps the highlighted route so that confirming in state 74 sends the route that was
            // chosen.
            this.timer = previousIndex;
            break;
        case 82:
            this.selectedEvent = null;
            this.labels = new String[this.questions.length];

            for (byte i = 0; i < this.questions.length; ++i) {
                this.labels[i] = this.questions[i].text;
            }

            this.speed = this.labels.length;
            break;
        case 83:
            this.labels = joinMenu;
            this.speed = this.labels.length;
            break;
        case 84:
            this.labels = UiRenderer.wrapText(this.selectedEvent.text, 200);
            break;
        case 85:
            this.prompt = "交纳" + 100 * this.game.redNamePoints + "万金币可以降低红名点数";
            break;
        case 511:
            this.columnHeaders[0] = "名称";
            this.columnHeaders[1] = "价格";
            this.selectedItem = null;
            this.selectedIcon = null;
            this.labels = new String[this.itemList.length];
            this.columnValues = new String[this.labels.length];

            for (byte i = 0; i < this.itemList.length; ++i) {
                this.labels[i] = this.itemList[i].label;
                this.columnValues[i] = "" + this.itemList[i].price;
            }

            this.speed = this.labels.length;
            break;
        case 512:
            this.labels = buyConfirmMenu;
            this.speed = this.labels.length;
            break;
        case 514:
            // A purchase that cannot afford even one item at list price adds a message and falls
            // back to state 21.
            if (this.game.gold < this.selectedItem.price) {
                this.game.messages.addElement("你没有足够的金币!");
                this.setState((short) 21);
                return;
            }

            // Special kinds get quantity entry priced at plain list price. Every other kind shows
            // a single fixed-price confirmation.
            if (this.isSpecialType(this.selectedItem.kind)) {
                this.minQuantity = 1;
                this.maxQuantity = Math.min(UiRenderer.largestWithDigits((byte) 9), this.game.gold / this.selectedItem.price);
                this.quantities = UiRenderer.toDigits(this.minQuantity);
                int count = UiRenderer.digitsToInt(this.quantities);
                this.prompt = "购买" + count + "件" + this.selectedItem.label + "需要" + count * this.selectedItem.price + "个金币";
                this.timer = 8;
                this.speed = 9;
                break;
            }

            this.prompt = "购买[" + this.selectedItem.label + "]需要" + this.selectedItem.price + "个金币";
            break;
        case 521:
            this.columnHeaders[0] = "名称[数量]";
            this.columnHeaders[1] = "售价";
            this.selectedItem = null;
            this.selectedIcon = null;
            if ((this.posX + 1) * 13 <= this.itemList.length) {
                this.speed = 13;
            } else {
                this.speed = this.itemList.length % 13;
            }

            this.labels = new String[this.speed];
            this.columnValues = new String[this.labels.length];

            for (byte i = 0; i < this.speed; ++i) {
                ItemRecord item = this.itemList[i + this.posX * 13];
                // "/^1" and "/^0" are color markers for broken and nearly broken items
                if (item.durability == 0) {
                    this.labels[i] = "/^1" + item.label;
                } else if (item.durability < 10) {
                    this.labels[i] = "/^0" + item.label;
                } else {
                    this.labels[i] = item.label;
                }

                this.labels[i] = this.labels[i] + "[" + item.quantity + "]";
                // Sale value scales with durability. Example: price 80 at durability 50 sells for
                // 40.
                this.columnValues[i] = "" + item.price * item.durability / 100;
            }
            break;
        case 522:
            this.labels = sellMenu;
            this.speed = this.labels.length;
            break;
        case 524:
            this.prompt = "卖出[" + this.selectedItem.label + "]将得到" + this.selectedItem.price * this.selectedItem.durability / 100 + "金币, 确定卖出吗?";
            break;
        default:
            break;
        }

        this.requestRepaint();
    }

    /**
     * Per-tick update. In the walking view it sorts NPCs once, walks actors toward their targets,
     * re-sorts them by depth and steps the player. In the quiz state it counts down the current
     * question.
     */
    public void setDelay(long time) {
        if (this.flags == 0) {
            // Sorting waits until every NPC has a loaded image with non-zero height. Any missing
            // image returns early and the check repeats on the next tick.
            if (!this.npcsSorted && this.npcs != null) {
                for (int i = 0; i < this.npcs.length; ++i) {
                    if (this.npcs[i] == null || this.npcs[i].image == null) {
                        return;
                    }

                    this.npcs[i].height = this.npcs[i].image.getHeight();
                    if (this.npcs[i].height == 0) {
                        return;
                    }
                }

                this.sortSprites(this.npcs, 0, this.npcs.length - 1);
                this.npcsSorted = true;
            }

            this.elapsed += time;
            synchronized (this) {
                if (this.actors != null) {
                    boolean moved = false;

                    for (int i = 0; i < this.actors.length; ++i) {
                        ActorSprite actor = this.actors[i];
                        // An actor at its target stops. Otherwise it starts or keeps moving when
                        // it is already moving or lines up with curX or curY. The vertical choice
                        // overrides the horizontal one, so actors finish their vertical distance
                        // first.
                        if (actor.x == actor.targetX && actor.y == actor.targetY) {
                            if (actor.direction != 0) {
                                this.stopActor(actor);
                            }
                        } else if (actor.x == actor.curX || actor.y == actor.curY || actor.direction != 0) {
                            if (actor.targetX > actor.x) {
                                actor.direction = 4;
                            } else if (actor.targetX < actor.x) {
                                actor.direction = 3;
                            }

                            if (actor.targetY > actor.y) {
                                actor.direction = 2;
                            } else if (actor.targetY < actor.y) {
                                actor.direction = 1;
                            }

                            if (actor.direction != 0) {
                                this.advanceFrame(actor);
                                this.moveActor(actor);
                                moved = true;
                            }
                        }
                    }

                    // Moving changes bottom edges, so the array is re-sorted for paintScene's
                    // merge.
                    if (moved) {
                        this.sortSprites(this.actors, 0, this.actors.length - 1);
                    }
                }
            }

            if (this.player != null && this.player.direction != 0) {
                this.advanceFrame(this.player);
                this.moveActor(this.player);
                // The player's position is published to the game after every step.
                this.game.x = this.player.x;
                this.game.y = this.player.y;
                this.requestRepaint();
            }
        } else if (this.flags == 81) {
            this.questTimer += time;
            // each quiz question times out after 10 seconds
            if (this.questTimer > 10000L) {
                this.questTimer = 0L;
                // A timed-out question records answer 0 and moves on. After the tenth, the answers
                // are sent as if the last key had been pressed.
                this.questions[this.timer++].id = 0;
                if (this.timer == this.questions.length) {
                    byte[] answers = new byte[this.questions.length];

                    for (byte i = 0; i < this.questions.length; ++i) {
                        answers[i] = (byte) this.questions[i].id;
                    }

                    this.sendQuizAnswers(answers);
                    this.setState((short) 8);
                }
            } else {
                this.requestRepaint();
            }
        }

    }

    /**
     * Cycles `walkFrame` through 0 to 3 and maps 3 back to column 0, giving the pattern 0, 1, 2,
     * 0. The sprite index is (direction - 1) * 3 + column. Example: direction 2 at walkFrame 2
     * gives index 5.
     */
    private void advanceFrame(ActorSprite actor) {
        ++actor.walkFrame;
        if (actor.walkFrame > 3) {
            actor.walkFrame = 0;
        }

        int column;
        if (actor.walkFrame == 3) {
            column = 0;
        } else {
            column = actor.walkFrame;
        }

        actor.id = (short) ((actor.direction - 1) * 3 + column);
    }

    /**
     * Sets the standing frame, column 1 of the current direction (direction 4 gives index 10).
     * This must happen before the direction is cleared, which is why callers only call it while
     * the direction is non-zero.
     */
    private void stopActor(ActorSprite actor) {
        actor.id = (short) ((actor.direction - 1) * 3 + 1);
        actor.direction = 0;
        if (actor == this.player) {
            actor.unit.x = this.player.x;
            actor.unit.y = this.player.y;
        }

        this.requestRepaint();
    }

    /**
     * Dispatches a reply by command byte. Map data (20) is read directly. Every other reply starts
     * with a status byte, and a non-zero status carries an error text that is shown and ends the
     * waiting state. The method always returns true.
     */
    public boolean loadData(byte cmd, DataInputStream is) {
        try {
            if (cmd == 20) {
                this.readMap(is);
                return true;
            }

            if (is.readByte() != 0) {
                String error = is.readUTF();
                this.game.setWaiting(false);
                this.game.messages.addElement(error);
                return true;
            }

            switch (cmd) {
            case 21:
                this.readCityInfo(is);
                break;
            case 22:
                this.readImages(is);
                break;
            case 23:
                this.onInvestmentResult(is);
                break;
            case 26:
                this.onSellResult(is);
                break;
            case 27:
                this.onRecipeActionResult(is);
                break;
            case 28:
                this.readRecipes(is);
                break;
            case 29:
                this.onForgeResult(is);
                break;
            case 30:
                this.readMail(is);
                break;
            case 32:
                this.onMailActionResult(is);
                break;
            case 34:
                this.onRedNameCleared(is);
                break;
            case 43:
                this.readSkills(is);
                break;
            case 50:
                this.readStorage(is);
                break;
            case 51:
                this.onStorageActionResult(is);
                break;
            case 53:
                this.readEvents(is);
                break;
            case 54:
                this.onEventJoined(is);
                break;
            case 56:
                this.onSkillLearned(is);
                break;
            case 57:
                this.onStorageUpgraded(is);
                break;
            case 62:
                this.readRoutes(is);
                break;
            case 63:
                this.readAutoVoyage(is);
                break;
            case 80:
                this.onTextSubmitted(is);
                break;
            case 110:
                this.readQuiz(is);
                break;
            case 111:
                this.onQuizAnswered(is);
                break;
            case 120:
                this.onCommandSubmitted(is);
                break;
            default:
                break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Message menu: row 0 opens the inbox categories, row 1 opens a blank compose form, and row 2
     * captures the current quest id before asking for quest text in mode 0.
     */
    private void handleMessageMenu() {
        switch (this.timer) {
        case 0:
            this.setState((short) 11);
            break;
        case 1:
            LMIDlet.showScreen(MessageForm.create(this.game, (byte) 0, null, ""));
            break;
        case 2:
            this.activeQuestId = this.game.questId;
            this.game.sendSelectMode((byte) 0);
            break;
        default:
            break;
        }

    }

    /**
     * Mail categories 0 and 1 offer view, reply, delete and delete-all. Other categories replace
     * delete-all with accept and add reject.
     */
    private void handleMailMenu() {
        if (this.category <= 1) {
            switch (this.timer) {
            case 0:
                this.setState((short) 14);
                break;
            case 1:
                LMIDlet.showScreen(MessageForm.create(this.game, (byte) 0, null, this.selectedMail.sender));
                break;
            case 2:
                this.pendingAction = 1;
                this.prompt = "删除邮件 " + this.selectedMail.subject + "?";
                this.setState((short) 15);
                break;
            case 3:
                this.pendingAction = 2;
                this.prompt = "删除全部邮件?";
                this.setState((short) 15);
                break;
            default:
                break;
            }
        } else {
            switch (this.timer) {
            case 0:
                this.setState((short) 14);
                break;
            case 1:
                LMIDlet.showScreen(MessageForm.create(this.game, (byte) 0, null, this.selectedMail.sender));
                break;
            case 2:
                this.pendingAction = 1;
                this.prompt = "删除信件 " + this.selectedMail.subject + "?";
                this.setState((short) 15);
                break;
            case 3:
                // Category 3 accepts at once with no confirmation. Categories 4 and 2 first ask
                // for confirmation, with the prompt showing the gold charge and any gems.
                if (this.category == 3) {
                    this.sendMailAction(this.selectedMail.id, 0);
                } else if (this.category == 4) {
                    this.pendingAction = 0;
                    this.prompt = "接收信件,";
                    this.prompt = this.prompt + "需要支付" + this.selectedMail.gold + "金币";
                    if (this.selectedMail.gems > 0) {
                        this.prompt = this.prompt + ",同时获得" + this.selectedMail.gems + "钻石";
                    }

                    this.prompt = this.prompt + ",确定接受吗?";
                    this.setState((short) 15);
                } else {
                    this.pendingAction = 0;
                    this.prompt = "接收信件,";
                    this.prompt = this.prompt + "需要支付" + this.selectedMail.gold + "金币";
                    if (this.selectedMail.gems > 0) {
                        this.prompt = this.prompt + this.selectedMail.gems + "钻石";
                    }

                    this.prompt = this.prompt + ",确定接受吗?";
                    this.setState((short) 15);
                }
                break;
            case 4:
                this.pendingAction = 1;
                this.prompt = "拒绝信件 " + this.selectedMail.subject + "?";
                this.setState((short) 15);
                break;
            default:
                break;
            }

        }
    }

    /**
     * Sends the pending mail action: accept (type 0), delete or reject this mail (type 1), or type
     * 1 with id 0 for all mail.
     */
    private void confirmMailAction() {
        switch (this.pendingAction) {
        case 0:
            this.sendMailAction(this.selectedMail.id, 0);
            break;
        case 1:
            this.sendMailAction(this.selectedMail.id, 1);
            break;
        case 2:
            this.sendMailAction(0, 1);
            break;
        default:
            break;
        }

    }

    /**
     * Business menu: buy opens page 0 of the category 1 shop list. Sell shows carried goods. The
     * investment entries check the same minimums their entry states use. The last row requests the
     * investor list.
     */
    private void handleBusinessMenu() {
        switch (this.timer) {
        case 0:
            this.posX = 0;
            this.game.sendTransfer((byte) 1, this.posX);
            break;
        case 1:
            this.posX = 0;
            this.setState((short) 23);
            break;
        case 2:
            if (this.game.gold >= this.businessAssets / 19 + 1) {
                this.setState((short) 26);
            } else {
                this.game.messages.addElement("你没有足够的金币在本城市进行商业投资!");
            }
            break;
        case 3:
            if (this.game.gold >= 1) {
                this.setState((short) 27);
            } else {
                this.game.messages.addElement("你没有足够的金币在本城市进行军事投资!");
            }
            break;
        case 4:
            this.posX = 0;
            this.game.requestProfileList(this.posX, 3);
            break;
        default:
            break;
        }

    }

    /**
     * The skill shop opens only with unspent skill points, starting at page 0.
     */
    private void handleGuildSkillMenu() {
        switch (this.timer) {
        case 0:
            this.setState((short) 31);
            break;
        case 1:
            if (this.game.skillPoints > 0) {
                this.posX = 0;
                this.requestSkills();
            } else {
                this.game.messages.addElement("您暂时没有可以使用的技能点!");
            }
            break;
        default:
            break;
        }

    }

    /**
     * Guild menu: a `guildId` of zero or less means the player has no guild. Rank 1 is required to
     * add members (form 6) and for the last row (form 7). Leaving asks for confirmation in state
     * 32.
     */
    private void handleGuildMenu() {
        switch (this.timer) {
        case 0:
            if (this.game.guildId <= 0) {
                LMIDlet.showScreen(ProfileBuilderForm.getInstance(this.game, 5));
            } else {
                this.game.messages.addElement("你已经有帮会了!");
            }
            break;
        case 1:
            if (this.game.guildRank == 1) {
                LMIDlet.showScreen(ProfileBuilderForm.getInstance(this.game, 6));
            } else {
                this.game.messages.addElement("只有帮会会长才可以添加会员!");
            }
            break;
        case 2:
            if (this.game.guildId <= 0) {
                this.game.messages.addElement("你还没有加入帮会!");
            } else {
                this.setState((short) 32);
            }
            break;
        case 3:
            if (this.game.guildId <= 0) {
                this.game.messages.addElement("你还没有加入帮会!");
            } else {
                this.posY = 0;
                this.posX = 0;
                this.game.requestProfileList(this.posX, 2);
            }
            break;
        case 4:
            if (this.game.guildId <= 0) {
                this.game.messages.addElement("你还没有加入帮会!");
            } else {
                this.game.enterInstance((short) 0);
            }
            break;
        case 5:
            if (this.game.guildRank == 1) {
                LMIDlet.showScreen(ProfileBuilderForm.getInstance(this.game, 7));
            } else {
                this.game.messages.addElement("只有帮会会长才可以发起帮会战争!");
            }
            break;
        default:
            break;
        }

    }

    /**
     * Only job 2 may open recipes. The second row requests the category 11 list, which opens state
     * 511, and the third lists forgeable inventory from page 0.
     */
    private void handleCraftMenu() {
        switch (this.timer) {
        case 0:
            if (this.game.job == 2) {
                this.posX = 0;
                this.requestRecipes();
            } else {
                this.game.messages.addElement("只有炼金师可以合成!");
            }
            break;
        case 1:
            this.posX = 0;
            this.game.sendTransfer((byte) 11, this.posX);
            break;
        case 2:
            this.posX = 0;
            this.setState((short) 45);
            break;
        default:
            break;
        }

    }

    /**
     * Recipe menu: row 0 sends action type 0 and returns to the list, row 1 shows the description,
     * row 2 asks before sending action type 1.
     */
    private void handleRecipeMenu() {
        switch (this.timer) {
        case 0:
            this.sendRecipeAction(this.selectedSkill.id, (byte) 0);
            this.setState((short) 41);
            break;
        case 1:
            this.setState((short) 43);
            break;
        case 2:
            this.setState((short) 44);
            break;
        default:
            break;
        }

    }

    /**
     * Row 0 sends the forge request. Row 1 sends sendMoveCommand with mode 1, and showDialog
     * switches state 46 to 47 if it is called while here.
     */
    private void handleForgeMenu() {
        switch (this.timer) {
        case 0:
            this.sendForge(this.selectedItem.id);
            this.setState((short) 45);
            break;
        case 1:
            this.game.sendMoveCommand(this.selectedItem.id, this.selectedItem.kind, (byte) 1, (byte) 0);
            break;
        default:
            break;
        }

    }

    private void handleItemMenu() {
        switch (this.timer) {
        case 0:
            this.setState((short) 51);
            break;
        case 1:
            this.setState((short) 52);
            break;
        case 2:
            this.posX = 0;
            this.setState((short) 53);
            break;
        case 3:
            this.setState((short) 55);
            break;
        default:
            break;
        }

    }

    /**
     * Buy opens the purchase state only when one item is affordable at list price. View sends
     * sendMoveCommand in mode 1.
     */
    private void handleBuyMenu() {
        switch (this.timer) {
        case 0:
            if (this.game.gold >= this.selectedItem.price) {
                this.setState((short) 514);
            } else {
                this.game.messages.addElement("您的金币不足!");
            }
            break;
        case 1:
            this.game.sendMoveCommand(this.selectedItem.id, this.selectedItem.kind, (byte) 1, (byte) 0);
            break;
        default:
            break;
        }

    }

    private void handleSellMenu() {
        switch (this.timer) {
        case 0:
            this.setState((short) 524);
            break;
        case 1:
            this.game.sendMoveCommand(this.selectedItem.id, this.selectedItem.kind, (byte) 1, (byte) 0);
            break;
        default:
            break;
        }

    }

    /**
     * Storing starts at page 0 of the locally built list. Taking out requests page 0 from the
     * server. Expansion is offered only below 100 slots.
     */
    private void handleWarehouseMenu() {
        switch (this.timer) {
        case 0:
            this.posX = 0;
            this.setState((short) 62);
            break;
        case 1:
            this.posX = 0;
            this.posY = 0;
            this.requestStorage();
            break;
        case 2:
            if (this.game.warehouseSize < 100) {
                this.setState((short) 63);
            } else {
                this.game.messages.addElement("仓库位已满,不能再购买了!");
            }
            break;
        default:
            break;
        }

    }

    private void handleVoyageMenu() {
        switch (this.timer) {
        case 0:
            this.setState((short) 72);
            break;
        case 1:
            this.posX = 0;
            this.requestRoutes();
            break;
        default:
            break;
        }

    }

    private void handleActivityMenu() {
        switch (this.timer) {
        case 0:
            this.requestQuiz();
            break;
        case 1:
            this.requestEvents();
            break;
        case 2:
            this.setState((short) 85);
            break;
        default:
            break;
        }

    }

    /**
     * Parses a map reply in this order: title, sign count and signs (short id, name, menu byte,
     * column, row), one ignored short, 900 tile bytes, NPC count, NPCs (numeric id as text, x and
     * y each minus 64), map image id and walk threshold. NPC images not yet cached stay null until
     * readImages loads them.
     */
    private void readMap(DataInputStream is) {
        try {
            this.title = is.readUTF();
            this.displayText = this.title;
            byte signCount = is.readByte();
            this.signs = new RoleEntry[signCount];

            for (byte i = 0; i < signCount; ++i) {
                this.signs[i] = new RoleEntry(this, (WorldScreenTag) null);
                this.signs[i].id = is.readShort();
                this.signs[i].name = is.readUTF();
                this.signs[i].menu = is.readByte();
                this.signs[i].col = is.readByte();
                this.signs[i].row = is.readByte();
            }

            is.readShort();

            // 30 x 30 tile map, tiles are sent shifted by one
            for (int row = 0; row < 30; ++row) {
                for (int col = 0; col < 30; ++col) {
                    this.tileMap[row][col] = (byte) (is.readByte() - 1);
                }
            }

            int npcCount = is.readInt();
            this.npcs = new SpriteBase[npcCount];

            for (int i = 0; i < npcCount; ++i) {
                this.npcs[i] = new SpriteBase(this, (WorldScreenTag) null);
                this.npcs[i].id = Short.parseShort(is.readUTF());
                this.npcs[i].x = is.readInt() - 64;
                this.npcs[i].y = is.readInt() - 64;
                this.npcs[i].image = this.loadImage(this.npcs[i].id);
            }

            this.mapImageId = is.readShort();
            this.walkThreshold = is.readByte();
            // A map image already loaded is kept. Centring waits for the image, and readImages
            // centres once it arrives.
            if (this.mapImage == null) {
                this.mapImage = this.loadImage(this.mapImageId);
            }

            if (this.mapImage != null) {
                this.centerOnPlayer();
            }

            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Moves the player to the game's stored position and sets the offsets so the player sits at
     * screen centre, clamped to the map edges. Example: width 240, x 300 gives 300 - 106 = 194, so
     * offsetX is -194, within the limit -240, and tileCol is 12. The tiles are then redrawn.
     */
    public void centerOnPlayer() {
        this.player.x = this.game.x;
        this.player.y = this.game.y;
        this.offsetX = this.player.x - this.playerCenterX;
        if (this.offsetX < 0) {
            this.offsetX = 0;
        } else {
            this.offsetX = -this.offsetX;
        }

        if (this.offsetX < -(480 - this.width)) {
            this.offsetX = -(480 - this.width);
        }

        this.offsetY = this.player.y - this.playerCenterY;
        if (this.offsetY < 0) {
            this.offsetY = 0;
        } else {
            this.offsetY = -this.offsetY;
        }

        if (this.offsetY < -(480 - this.height)) {
            this.offsetY = -(480 - this.height);
        }

        this.tileRow = -this.offsetY / 16;
        this.tileCol = -this.offsetX / 16;
        this.refreshTiles();
    }

    /**
     * Maps a sign's menu byte to a menu state: 1 business, 2 voyage, 3 warehouse, 4 messages, 5
     * crafting, 6 items, 7 guild and skills, 8 activities. Other values do nothing.
     */
    private void openSignMenu(byte target) {
        switch (target) {
        case 1:
            this.setState((short) 2);
            break;
        case 2:
            this.setState((short) 7);
            break;
        case 3:
            this.setState((short) 6);
            break;
        case 4:
            this.setState((short) 1);
            break;
        case 5:
            this.setState((short) 4);
            break;
        case 6:
            this.setState((short) 5);
            break;
        case 7:
            this.setState((short) 3);
            break;
        case 8:
            this.setState((short) 8);
            break;
        default:
            break;
        }

    }

    /**
     * Kinds 0, 25, 26, 27, 35 and 36 are bought with a quantity entry. All other kinds are bought
     * one at a time.
     */
    private boolean isSpecialType(byte kind) {
        if (kind != 0 && kind != 25 && kind != 26 && kind != 27 && kind != 35 && kind != 36) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps the category menu row to goods categories 2, 3, 4 and 9. Any other row leaves
     * `category` unchanged.
     */
    private void selectCategory() {
        switch (this.timer) {
        case 0:
            this.category = 2;
            break;
        case 1:
            this.category = 3;
            break;
        case 2:
            this.category = 4;
            break;
        case 3:
            this.category = 9;
            break;
        default:
            break;
        }

    }

    /**
     * Builds the sell list from inventory items of the current category. If the current page no
     * longer exists, it steps back a page. Example: selling the 14th item leaves 13, so page 1
     * becomes page 0. An empty result stays on the category menu with a message, and from any
     * other state it returns there.
     */
    private void loadSellList() {
        int matches = 0;

        for (int i = 0; i < this.game.inventory.size(); ++i) {
            if (((ItemRecord) this.game.inventory.elementAt(i)).category == this.category) {
                ++matches;
            }
        }

        if (matches > 0) {
            this.itemList = new ItemRecord[matches];
            int filled = 0;

            for (int j = 0; j < this.game.inventory.size(); ++j) {
                ItemRecord item = (ItemRecord) this.game.inventory.elementAt(j);
                if (item.category == this.category) {
                    this.itemList[filled++] = item;
                }
            }

            this.posY = UiRenderer.pageCount(filled);
            if (this.posX == this.posY && this.posX > 0) {
                --this.posX;
            }

            this.setState((short) 521);
        } else if (this.flags == 52) {
            this.game.messages.addElement("没有此类道具!");
        } else {
            this.setState((short) 52);
        }

    }

    // quicksort by bottom edge (y + height)
    private void sortSprites(SpriteBase[] table, int begin, int end) {
        // Ranges of one item or fewer are already sorted. Otherwise the middle element is swapped
        // to the end as pivot, the range is partitioned, the pivot is moved to the split point,
        // and each side with two or more items is sorted.
        if (end <= begin) {
            return;
        }

        int middle = (begin + end) / 2;
        SpriteBase swap = table[middle];
        table[middle] = table[end];
        table[end] = swap;
        int split = this.partitionSprites(table, begin - 1, end, table[end]);
        swap = table[split];
        table[split] = table[end];
        table[end] = swap;
        if (split - begin > 1) {
            this.sortSprites(table, begin, split - 1);
        }

        if (end - split > 1) {
            this.sortSprites(table, split + 1, end);
        }

    }

    /**
     * Scans from the left for a bottom edge not below the pivot and from the right for one not
     * above it, then swaps them. When the scans cross, the last swap is undone and the left index
     * is returned. Example: bottoms [30, 20, 10] with pivot 10 return 0. The caller's swap then
     * gives [10, 20, 30].
     */
    private int partitionSprites(SpriteBase[] table, int left, int right, SpriteBase pivot) {
        while (true) {
            ++left;
            if (table[left].y + table[left].height < pivot.y + pivot.height) {
                continue;
            }

            // The right scan never goes below index 0, which also bounds it for ranges starting
            // higher.
            while (right != 0) {
                --right;
                if (table[right].y + table[right].height <= pivot.y + pivot.height) {
                    break;
                }
            }

            SpriteBase swap = table[left];
            table[left] = table[right];
            table[right] = swap;
            if (left >= right) {
                swap = table[left];
                table[left] = table[right];
                table[right] = swap;
                return left;
            }
        }
    }

    /**
     * Looks up a decoded image in the cache first. On a miss it decodes the stored record that
     * `imageIndex` names, without adding the result to the cache. It returns null when the id is
     * in neither.
     */
    public Image loadImage(short imageId) {
        Short key = new Short(imageId);
        Object value = this.imageCache.get(key);
        if (value == null) {
            Object id = this.imageIndex.get(key);
            if (id == null) {
                return null;
            }

            return UiRenderer.loadImageBytes(UiRenderer.loadCityImage(((Integer) id).intValue()));
        }

        return (Image) value;
    }

    /**
     * Reads tagged city values: a count, then pairs of tag and value, where the value's width
     * depends on the tag. Tags 0 and 1 are levels, 2 and 3 are assets, 4 is the price rate
     * (short), 5 the price flag, 6 the partner name and 7 the tax rate.
     */
    private void readCityInfo(DataInputStream is) {
        try {
            byte count = is.readByte();

            for (byte i = 0; i < count; ++i) {
                switch (is.readByte()) {
                case 0:
                    this.businessLevel = is.readByte();
                    break;
                case 1:
                    this.militaryLevel = is.readByte();
                    break;
                case 2:
                    this.businessAssets = is.readInt();
                    break;
                case 3:
                    this.militaryAssets = is.readInt();
                    break;
                case 4:
                    this.priceRate = is.readShort();
                    break;
                case 5:
                    this.priceFlag = is.readByte();
                    break;
                case 6:
                    this.partnerName = is.readUTF();
                    if (this.partnerName != null && !this.partnerName.equals("")) {
                        this.displayText = this.title + " (" + this.partnerName + ")";
                    }
                    break;
                case 7:
                    this.taxRate = is.readByte();
                    break;
                default:
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each image arrives as an id, a short length and that many bytes. It is decoded into the
     * cache and also stored through saveCityImage. The map image and any NPC images still missing
     * are then retried, and the view is centred if the map image was missing.
     */
    private void readImages(DataInputStream is) {
        try {
            byte count = is.readByte();

            for (byte i = 0; i < count; ++i) {
                short id = is.readShort();
                byte[] data = new byte[is.readShort()];
                is.readFully(data);
                Image loaded = UiRenderer.loadImageBytes(data);
                this.imageCache.put(new Short(id), loaded);
                UiRenderer.saveCityImage(id, data);
            }

            if (this.mapImage == null) {
                this.mapImage = this.loadImage(this.mapImageId);
                this.centerOnPlayer();
            }

            for (int i = 0; i < this.npcs.length; ++i) {
                if (this.npcs[i].image == null) {
                    this.npcs[i].image = this.loadImage(this.npcs[i].id);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 23 with a byte kind (1 business, 2 military) and an int amount. Like every
     * sender here, it sets the game's waiting flag, and the matching on* handler clears it when
     * the reply arrives.
     */
    private void sendInvestment(byte kind, int amount) {
        try {
            this.buffer.reset();
            this.out.writeByte(kind);
            this.out.writeInt(amount);
            this.network.enqueue((byte) 23, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onInvestmentResult(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Sends command 26 with an int id, byte type, byte level and the amount as a short. Business
     * goods pass type 0 and their grade, while item sales pass the kind, level 0 and a quantity of
     * 1.
     */
    private void sendSell(int id, byte type, byte level, int amount) {
        try {
            this.buffer.reset();
            this.out.writeInt(id);
            this.out.writeByte(type);
            this.out.writeByte(level);
            this.out.writeShort(amount);
            this.network.enqueue((byte) 26, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onSellResult(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Requests the learnable skill list (command 43) with an empty payload.
     */
    private void requestSkills() {
        try {
            this.buffer.reset();
            this.network.enqueue((byte) 43, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a byte count, then per skill a byte id, int price, name, description and byte level.
     * The whole list is kept and paged locally. An empty list clears the selection and adds a
     * message.
     */
    private void readSkills(DataInputStream is) {
        try {
            byte count = is.readByte();
            this.posY = UiRenderer.pageCount(count);
            if (count > 0) {
                this.skills = new Skill[count];

                for (byte i = 0; i < count; ++i) {
                    this.skills[i] = new Skill(this);
                    this.skills[i].id = is.readByte();
                    this.skills[i].price = is.readInt();
                    this.skills[i].name = is.readUTF();
                    this.skills[i].description = is.readUTF();
                    this.skills[i].level = is.readByte();
                }

                this.setState((short) 35);
            } else {
                this.selectedSkill = null;
                this.skills = null;
                this.game.messages.addElement("没有可以学习的技能");
            }

            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 56 with the skill id as a byte.
     */
    private void sendLearnSkill(byte skillId) {
        try {
            this.buffer.reset();
            this.out.writeByte(skillId);
            this.network.enqueue((byte) 56, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onSkillLearned(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Sends command 27 with the recipe id and an action byte (0 from the recipe menu's first row,
     * 1 after the forget confirmation).
     */
    private void sendRecipeAction(int id, byte type) {
        try {
            this.buffer.reset();
            this.out.writeInt(id);
            this.out.writeByte(type);
            this.network.enqueue((byte) 27, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onRecipeActionResult(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Requests recipe page `posX` (command 28).
     */
    private void requestRecipes() {
        try {
            this.buffer.reset();
            this.out.writeByte(this.posX);
            this.network.enqueue((byte) 28, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads page, total and count bytes, then per recipe an int id, name and description, reusing
     * the `skills` array. When the count is zero, a message is added and the state stays as it
     * was.
     */
    private void readRecipes(DataInputStream is) {
        try {
            this.posX = is.readByte();
            byte total = is.readByte();
            byte count = is.readByte();
            if (count > 0) {
                this.posY = UiRenderer.pageCount(total);
                this.skills = new Skill[count];

                for (byte i = 0; i < count; ++i) {
                    this.skills[i] = new Skill(this);
                    this.skills[i].id = is.readInt();
                    this.skills[i].name = is.readUTF();
                    this.skills[i].description = is.readUTF();
                }

                this.setState((short) 41);
            } else {
                this.game.messages.addElement("目前没有可以使用的合成公式!");
            }

            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendForge(int itemId) {
        try {
            this.buffer.reset();
            this.out.writeInt(itemId);
            this.network.enqueue((byte) 29, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onForgeResult(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Requests one page of mail in the current category (command 30).
     */
    private void requestMail() {
        try {
            this.buffer.reset();
            this.out.writeByte(this.posX);
            this.out.writeByte(this.category);
            this.network.enqueue((byte) 30, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads page, total and count, then per mail an id, sender, subject, content, gold and gems.
     * An empty page adds a message while on the inbox menu, and otherwise returns there.
     */
    private void readMail(DataInputStream is) {
        try {
            this.posX = is.readByte();
            this.posY = UiRenderer.pageCount(is.readByte());
            byte count = is.readByte();
            if (count > 0) {
                this.mails = new PlayerEntry[count];

                for (byte i = 0; i < count; ++i) {
                    this.mails[i] = new PlayerEntry(this, (WorldScreenTag) null);
                    this.mails[i].id = is.readInt();
                    this.mails[i].sender = is.readUTF();
                    this.mails[i].subject = is.readUTF();
                    this.mails[i].content = is.readUTF();
                    this.mails[i].gold = is.readInt();
                    this.mails[i].gems = is.readInt();
                }

                this.setState((short) 12);
            } else if (this.flags == 11) {
                this.game.messages.addElement("无此类信件");
            } else {
                this.setState((short) 11);
            }

            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 32 with the mail id, action type and the current page.
     */
    private void sendMailAction(int id, int type) {
        try {
            this.buffer.reset();
            this.out.writeInt(id);
            this.out.writeByte(type);
            this.out.writeByte(this.posX);
            this.network.enqueue((byte) 32, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onMailActionResult(DataInputStream is) {
        // After deleting all mail, the list is gone, so the inbox menu opens again.
        if (this.pendingAction == 2) {
            this.setState((short) 11);
        }

        this.game.setWaiting(false);
    }

    /**
     * Sends free text as command 80, for callers outside this screen.
     */
    public void submitText(String message) {
        try {
            this.buffer.reset();
            this.out.writeUTF(message);
            this.network.enqueue((byte) 80, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onTextSubmitted(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Sends a text command as command 120.
     */
    public void submitCommand(String message) {
        try {
            this.buffer.reset();
            this.out.writeUTF(message);
            this.network.enqueue((byte) 120, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onCommandSubmitted(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Requests warehouse page `posX` (command 50).
     */
    private void requestStorage() {
        try {
            this.buffer.reset();
            this.out.writeByte(this.posX);
            this.network.enqueue((byte) 50, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads page, the stored total (short) and count, then per item an id, label and byte
     * quantity. The heading counter shows stored over capacity. An empty page adds a message on
     * the warehouse menu, and otherwise returns there.
     */
    private void readStorage(DataInputStream is) {
        try {
            this.posX = is.readByte();
            short stored = is.readShort();
            byte count = is.readByte();
            if (count > 0) {
                this.posY = UiRenderer.pageCount(stored);
                this.itemList = new ItemRecord[count];

                for (byte i = 0; i < count; ++i) {
                    this.itemList[i] = new ItemRecord();
                    this.itemList[i].id = is.readInt();
                    this.itemList[i].label = is.readUTF();
                    this.itemList[i].quantity = is.readByte();
                }

                this.prompt = "取道具" + stored + " / " + this.game.warehouseSize;
                this.setState((short) 61);
            } else if (this.flags == 6) {
                this.game.messages.addElement("仓库中没有存放道具!");
            } else {
                this.setState((short) 6);
            }

            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 51 with the item id, a byte type (0 from state 61, 1 from state 62) and the
     * current page.
     */
    private void sendStorageAction(int itemId, byte type) {
        try {
            this.buffer.reset();
            this.out.writeInt(itemId);
            this.out.writeByte(type);
            this.out.writeByte(this.posX);
            this.network.enqueue((byte) 51, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the waiting flag as it is. In state 62 onDataChanged clears it.
     */
    private void onStorageActionResult(DataInputStream is) {
    }

    /**
     * Requests a warehouse expansion (command 57) with an empty payload.
     */
    private void requestStorageUpgrade() {
        try {
            this.buffer.reset();
            this.network.enqueue((byte) 57, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onStorageUpgraded(DataInputStream is) {
        this.game.setWaiting(false);
    }

    private void requestEvents() {
        try {
            this.buffer.reset();
            this.network.enqueue((byte) 53, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a byte count, then per event a short id, detail text and list text. It then opens the
     * event list.
     */
    private void readEvents(DataInputStream is) {
        try {
            byte count = is.readByte();
            this.questions = new ItemEntry[count];

            for (byte i = 0; i < count; ++i) {
                this.questions[i] = new ItemEntry(this, (WorldScreenTag) null);
                this.questions[i].id = is.readShort();
                this.questions[i].detail = is.readUTF();
                this.questions[i].text = is.readUTF();
            }

            this.setState((short) 82);
            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends command 54 with the event id as a short.
     */
    private void sendJoinEvent(short eventId) {
        try {
            this.buffer.reset();
            this.out.writeShort(eventId);
            this.network.enqueue((byte) 54, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onEventJoined(DataInputStream is) {
        try {
            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void requestQuiz() {
        try {
            this.buffer.reset();
            this.network.enqueue((byte) 110, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads exactly ten question texts and starts the quiz at question 0.
     */
    private void readQuiz(DataInputStream is) {
        try {
            this.questions = new ItemEntry[10];

            for (byte i = 0; i < this.questions.length; ++i) {
                this.questions[i] = new ItemEntry(this, (WorldScreenTag) null);
                this.questions[i].text = is.readUTF();
            }

            this.setState((short) 81);
            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the answer codes as raw bytes, one per question in order (command 111).
     */
    private void sendQuizAnswers(byte[] data) {
        try {
            this.buffer.reset();
            this.out.write(data);
            this.network.enqueue((byte) 111, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onQuizAnswered(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Requests the red-name clear (command 34) with an empty payload.
     */
    private void requestRedNameClear() {
        try {
            this.buffer.reset();
            this.network.enqueue((byte) 34, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onRedNameCleared(DataInputStream is) {
        this.game.setWaiting(false);
    }

    /**
     * Requests route page `posX` (command 62).
     */
    private void requestRoutes() {
        try {
            this.buffer.reset();
            this.out.writeByte(this.posX);
            this.network.enqueue((byte) 62, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads page, total and count, then per route a short id and text. It then opens the route
     * list.
     */
    private void readRoutes(DataInputStream is) {
        try {
            this.posX = is.readByte();
            this.posY = UiRenderer.pageCount(is.readByte());
            byte count = is.readByte();
            this.routeList = new ItemEntry[count];

            for (byte i = 0; i < count; ++i) {
                this.routeList[i] = new ItemEntry(this, (WorldScreenTag) null);
                this.routeList[i].id = is.readShort();
                this.routeList[i].text = is.readUTF();
            }

            this.setState((short) 73);
            this.game.setWaiting(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the destination as a short (command 63) and remembers it for the reply.
     */
    private void sendAutoVoyage(int destination) {
        try {
            this.buffer.reset();
            this.out.writeShort(destination);
            this.voyageDestination = (short) destination;
            this.network.enqueue((byte) 63, this.buffer.toByteArray());
            this.game.setWaiting(true);
            this.buffer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a message, then waypoints each made of an int and two shorts, each short shifted by 8.
     * The message is shown and the waypoints are handed to the game with the remembered
     * destination.
     */
    private void readAutoVoyage(DataInputStream is) {
        try {
            String message = is.readUTF();
            byte count = is.readByte();
            IntTriple[] waypoints = new IntTriple[count];

            for (byte i = 0; i < count; ++i) {
                waypoints[i] = new IntTriple();
                waypoints[i].first = is.readInt();
                waypoints[i].second = is.readShort() + 8;
                waypoints[i].third = is.readShort() + 8;
            }

            this.game.messages.addElement(message);
            this.game.setWaiting(false);
            this.game.setPendingItems(waypoints, this.voyageDestination);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds actors from the game's unit list. Positions outside -30 to 480 are moved to (240,
     * 240), and actors with no free direction are marked stuck. It runs under the same lock as
     * setDelay's actor loop.
     */
    public synchronized void refreshActors() {
        if (this.game.mapUnits == null) {
            this.actors = null;
            return;
        }

        ActorSprite[] created = new ActorSprite[this.game.mapUnits.length];

        for (int i = 0; i < created.length; ++i) {
            created[i] = new ActorSprite(this, this.game.mapUnits[i]);
            if (created[i].x < -30 || created[i].x > 480 || created[i].y < -30 || created[i].y > 480) {
                created[i].x = 240;
                created[i].y = 240;
            }

            if (this.isSurrounded(created[i].x, created[i].y)) {
                created[i].stuck = 1;
            }
        }

        // Actors already present, matched by unit id, keep their screen state. A moving actor
        // keeps its position and direction, and a resting actor keeps its position as both current
        // and displayed point. Stuck actors skip this.
        if (this.actors != null && this.actors.length != 0) {
            // keep the position and movement of actors that were already on screen
            for (int i = 0; i < created.length; ++i) {
                ActorSprite actor = created[i];
                if (actor.stuck != 1) {
                    for (int j = 0; j < this.actors.length; ++j) {
                        ActorSprite old = this.actors[j];
                        if (actor.unit.id == old.unit.id) {
                            if (old.direction != 0) {
                                actor.x = old.x;
                                actor.y = old.y;
                                actor.direction = old.direction;
                            } else if (old.x == old.targetX && old.targetY == old.y) {
                                actor.curX = old.x;
                                actor.curY = old.y;
                                actor.x = old.x;
                                actor.y = old.y;
                            }
                        }
                    }
                }
            }

            this.actors = created;
        } else {
            this.actors = created;
        }

        this.sortSprites(this.actors, 0, this.actors.length - 1);
        this.requestRepaint();
    }

    /**
     * Buying applies a rate above 100 as a surcharge, then adds tax. Example: 45 at rate 120 and
     * tax 20 gives 54, then 54 * 120 / 100 = 64. Selling applies a rate between 1 and 99 as a
     * discount, then deducts tax. Example: 50 at 80 and 20 gives 40, then 32. The rate is used
     * only while priceFlag is 0, and the partner pays no tax.
     */
    private int adjustPrice(int price, boolean isPurchase) {
        if (isPurchase) {
            if (this.priceFlag == 0 && this.priceRate > 100) {
                price = price * this.priceRate / 100;
            }

            if (!this.game.name.equals(this.partnerName)) {
                price = price * (100 + this.taxRate) / 100;
            }
        } else {
            if (this.priceFlag == 0 && this.priceRate < 100 && this.priceRate > 0) {
                price = price * this.priceRate / 100;
            }

            if (!this.game.name.equals(this.partnerName)) {
                price = price * (100 - this.taxRate) / 100;
            }
        }

        return price;
    }

    /**
     * Refreshes screens that show inventory after it changes. The sell quantity screen returns to
     * the cargo list, the forge, repair and sell lists rebuild, and the store list clamps its
     * page.
     */
    public void onDataChanged() {
        switch (this.flags) {
        case 24:
            this.setState((short) 23);
            break;
        case 45:
            this.setState((short) 45);
            break;
        case 53:
            this.setState((short) 53);
            break;
        case 62:
            // Page count from the full inventory size. If pages were lost, the last page steps
            // back, or the warehouse menu opens when none remain. The waiting flag is cleared
            // here.
            int pageTotal = UiRenderer.pageCount(this.game.inventory.size());
            if (pageTotal < this.posY) {
                if (pageTotal > 0) {
                    if (this.posX > 0 && this.posX == this.posY - 1) {
                        --this.posX;
                    }

                    this.posY = pageTotal;
                    this.setState((short) 62);
                } else {
                    this.setState((short) 6);
                }
            } else {
                this.setState((short) 62);
            }

            this.game.setWaiting(false);
            break;
        case 524:
            this.loadSellList();
            break;
        default:
            break;
        }

    }

    static {
        // Menu labels. Each array's order matches the cases of its handler, for example
        // inboxMenu's rows map to mail categories 0, 3, 2 and 4.
        messageMenu = new String[]{"收信", "写信", "任务"};
        inboxMenu = new String[]{"收邮件", "收汇款", "收包裹", "换钻石"};
        mailItemMenu = new String[]{"查看", "回复", "删除", "全部删除"};
        mailActionMenu = new String[]{"查看", "回复", "删除", "接收", "拒绝"};
        businessMenu = new String[]{"购买商品", "出售商品", "商业投资", "军事投资", "投资人"};
        guildMenu = new String[]{"帮会", "学技能"};
        guildActionMenu = new String[]{"建立帮会", "添加会员", "脱离帮会", "查看会员", "帮会战争", "挑战帮会"};
        skillBuyMenu = new String[]{"购买", "查看"};
        craftMenu = new String[]{"合成", "合成配方", "锻造"};
        recipeMenu = new String[]{"合成", "查看", "遗忘"};
        forgeMenu = new String[]{"锻造", "查看"};
        itemMenu = new String[]{"购买道具", "出售道具", "维修道具", "全部维修"};
        categoryMenu = new String[]{"武器装备", "辅助道具", "合成材料", "其他道具"};
        buyConfirmMenu = new String[]{"买入", "查看"};
        sellMenu = new String[]{"卖出", "查看"};
        warehouseMenu = new String[]{"存道具", "取道具", "购买仓库位"};
        voyageMenu = new String[]{"出港航行", "自动航行"};
        activityMenu = new String[]{"智力问答", "海神活动", "清洗红名"};
        joinMenu = new String[]{"参加", "查看"};
    }
}
