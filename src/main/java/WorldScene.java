/*
 * Scrolls a tile map with the player's ship and other ships drawn over it. Packets reach loadData,
 * which fills the tile grid, the entity table, the image cache and the title. placePlayer needs
 * that grid to place the player, centre the view and draw the visible tiles into image. Each tick,
 * setDelay calls updatePlayerMove, which moves the player, shifts the cached image with scrollMap
 * and redraws only the two exposed edge rows or columns. paint then layers that image, the
 * entities, the ships and the status bar. offsetX/offsetY and tileRow/tileCol are shared by all of
 * this drawing and must change together.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldScene extends Sprite {

    public ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    public DataOutputStream dataOut = new DataOutputStream(this.byteStream);
    /**
     * Kind of map, taken from the map packet. Type 0 shows the title in paint, and any other value
     * lets an empty entity list mark the dungeon as done.
     */
    private short mapType;
    private String title;
    private byte rowCount;
    private byte colCount;
    /**
     * Indexed [row][col]. Each value is the packet byte minus one, so a packet 0 becomes -1, which
     * drawTile skips and isWalkable rejects.
     */
    private byte[][] tiles;
    public Image shipImage;
    public Image tileImage;
    public PlayerState player;
    /**
     * Keyed by Integer entity id and replaced in full by each entity packet. imageCache is keyed
     * by imageId and keeps its images across packets.
     */
    private Hashtable entities = new Hashtable();
    private Hashtable imageCache = new Hashtable();
    private int rowsOnScreen = 0;
    private int colsOnScreen = 0;
    /**
     * Pixel shift added to map coordinates to get screen coordinates. centerView and
     * updatePlayerMove keep it between minus the scrollable range and 0.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * First tile row and column on screen, following the offsets. For example, offsetY -37 gives
     * tileRow 2.
     */
    private int tileRow;
    private int tileCol;
    private int centerX = 0;
    private int centerY = 0;
    /**
     * Other ships, compacted and sorted by ascending y in loadNpcs. drawShips relies on that order
     * for layering.
     */
    public PlayerState[] npcs;
    public StringBuffer textBuffer = new StringBuffer();
    /**
     * Set by packet 122, or by an empty entity list on a non-zero mapType. The next setDelay tick
     * consumes it.
     */
    private boolean dungeonDone = false;

    public WorldScene(GameEngine game, NetworkThread network, Image image, Image bufferImage, Graphics imageGraphics, Graphics bufferGraphics) {
        super(game, network, image, bufferImage, imageGraphics, bufferGraphics);
        // initMap reads width, height and game, so it runs after the superclass constructor.
        this.initMap();
    }

    private void initMap() {
        // rowsOnScreen counts tile rows that fit vertically and colsOnScreen counts tiles across,
        // with one extra for the partial tile. For example, height 320 gives 21.
        this.rowsOnScreen = this.height / 16 + 1;
        this.colsOnScreen = this.width / 16 + 1;
        // Screen point the view keeps the player at while scrolling
        this.centerX = (this.width - 32) / 2 + 16;
        this.centerY = (this.height - 32) / 2 + 16;
        this.player = new PlayerState();
        // The player sits at the screen centre until placePlayer moves it to the start tile.
        this.player.x = this.centerX;
        this.player.y = this.centerY;
        // The game object itself is the player's unit, so drawShip takes the name, shipType and
        // redName from it.
        this.player.unit = this.game;
        this.player.maxSpeed = this.game.playerInfo.speed;

        try {
            // A failed load is only printed. With tileImage null, drawTile draws nothing.
            this.tileImage = Image.createImage("/tile3.png");
            this.shipImage = Image.createImage("/ship_2.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.game.clearBuffers();
    }

    /**
     * Call after playerInfo.quality changes.
     */
    public void syncStats() {
        // Current speed is left as it is, and handleKey clamps it to the new maximum on the next
        // direction key.
        this.player.maxSpeed = this.game.playerInfo.speed;
    }

    public void reset() {

    }

    private boolean isWalkable(int x, int y) {
        // Takes pixel coordinates. For example, x 40 and y 20 read tiles[1][2].
        if (x < 0 || y < 0 || y >= this.rowCount * 16 || x >= this.colCount * 16) return false;
        byte tileId = this.tiles[y / 16][x / 16];
        // Negative ids, including the -1 that readMap makes from a packet 0, block movement before
        // the tile table is consulted.
        if (tileId < 0) return false;
        if (!UiRenderer.isWalkableTile(tileId)) return false;
        return true;
    }

    private void drawTileRows() {
        // centerView keeps both offsets at or below 0, so neither tile is negative.
        if (this.tileRow < 0 || this.tileCol < 0) {
            this.tileRow = 0;
            this.tileCol = 0;
        }

        // The start column is -offsetX / 16, and the starting x, offsetX % 16, lies in -15..0, so
        // a partly scrolled left tile is cut at the screen edge. With offsetX -37, drawing starts
        // at column 2 and x -5.
        for (int i = 0; i < this.rowsOnScreen; ++i) {
            this.drawTileRow(this.tileRow + i, -this.offsetX / 16, this.offsetX % 16, this.offsetY % 16 + i * 16);
        }
    }

    private void drawTile(Graphics g, int tileId, int x, int y) {
        if (this.tileImage != null && tileId != -1) {
            g.setClip(0, 0, this.width, this.height);
            // tileImage is a strip of 16px tiles side by side, and tile n is taken from x 16*n.
            UiRenderer.drawImageRegion(g, this.tileImage, x, y, 16, 16, 16 * tileId, 0);
        }

    }

    private void scrollMap(int dx, int dy) {
        this.imageGraphics.setClip(0, 0, this.width, this.height);
        // The copy into bufferImage comes first because MIDP leaves the result undefined when an
        // image is drawn onto itself.
        this.bufferGraphics.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The shift leaves a stale strip of dx or dy pixels for the caller to repaint. For
        // example, dy 5 moves the view down 5px, so the top 5px must be redrawn.
        this.imageGraphics.drawImage(this.bufferImage, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one tile row left to right from `col`, stopping after colsOnScreen tiles or at the map
     * edge. Rows past the map are ignored.
     */
    private void drawTileRow(int row, int col, int x, int y) {
        if (row < this.rowCount) {
            for (int i = 0; i < this.colsOnScreen && col < this.colCount; ++i) {
                byte tileId = this.tiles[row][col];
                this.drawTile(this.imageGraphics, tileId, x, y);
                ++col;
                x += 16;
            }

        }
    }

    /**
     * Draws one tile column downward from `row`, stopping after rowsOnScreen tiles or at the map
     * edge.
     */
    private void drawTileColumn(int row, int col, int x, int y) {
        if (col < this.colCount) {
            for (int i = 0; i < this.rowsOnScreen && row < this.rowCount; ++i) {
                byte tileId = this.tiles[row][col];
                this.drawTile(this.imageGraphics, tileId, x, y);
                ++row;
                y += 16;
            }

        }
    }

    private void interactWithEntity() {
        int px = this.player.x;
        int py = this.player.y;
        Enumeration entityEnum = this.entities.elements();

        while (entityEnum.hasMoreElements()) {
            MapEntity entity = (MapEntity) entityEnum.nextElement();
            // Entities of kind 0 are never hit.
            if (entity.kind != 0) {
                // Entities without an image get a 30x30 box, so they can be hit even though
                // drawEntities does not draw them.
                int width = 30;
                int height = 30;
                if (entity.image != null) {
                    width = entity.image.getWidth();
                    height = entity.image.getHeight();
                }

                // The box is centred on the 16px tile at entity.x/y, the same placement
                // drawEntities uses. A 48px image at x 160 spans 144 to 192.
                int left = entity.x - (width - 16) / 2;
                int top = entity.y - (height - 16) / 2;
                if (px >= left && px <= left + width && py >= top && py <= top + height) {
                    // Only the first hit in table order is reported. Setting speed to 0 stops
                    // setDelay from moving the ship, so no later tick calls this until the player
                    // presses a key.
                    this.game.sendSlotChoice(entity.id, (byte) 2);
                    this.player.speed = 0;
                    break;
                }
            }
        }

    }

    private synchronized void updatePlayerMove() {
        boolean moved = false;
        // Each case probes 8+speed pixels ahead of the ship's centre. A free tile moves the ship
        // by speed, and a blocked one lowers speed by one per tick until the ship stops.
        switch (this.player.direction) {
            case 1: // UP
                if (this.isWalkable(this.player.x, this.player.y - 8 - this.player.speed)) {
                    moved = true;
                    // The view scrolls up only when it is not already at the top and the player is
                    // at or above the centre.
                    if (this.offsetY < 0 && this.player.y + this.offsetY <= this.centerY) {
                        int offset = 0;
                        // Clamp at the top edge. With offsetY -3 and speed 5, the shift is 3 and
                        // offsetY becomes 0.
                        if (this.offsetY + this.player.speed > 0) {
                            offset = -this.offsetY;
                            this.offsetY = 0;
                        } else {
                            this.offsetY += this.player.speed;
                            offset = this.player.speed;
                        }
                        // Keeps tileRow at -offsetY / 16. When offsetY goes from -32 to -27,
                        // tileRow 2 becomes 1.
                        if (this.tileRow - -this.offsetY / 16 >= 1) {
                            --this.tileRow;
                        }
                        this.scrollMap(0, offset);
                        // The strip exposed at the top lies within the first two visible rows, so
                        // only those are redrawn.
                        this.drawTileRow(this.tileRow, this.tileCol, this.offsetX % 16, this.offsetY % 16);
                        this.drawTileRow(this.tileRow + 1, this.tileCol, this.offsetX % 16, this.offsetY % 16 + 16);
                    }
                    this.player.y -= this.player.speed;
                    if (this.player.y < 0) {
                        this.player.y = 0;
                    }
                } else if (this.player.speed > 0) {
                    --this.player.speed;
                }
                break;
            case 2: // DOWN
                if (this.isWalkable(this.player.x, this.player.y + 8 + this.player.speed)) {
                    moved = true;
                    // Largest scroll in pixels. For example, 40 rows on a 320px screen give 320.
                    int maxScroll = this.rowCount * 16 - this.height;
                    if (-this.offsetY < maxScroll && this.player.y + this.offsetY > this.centerY) {
                        int offset = 0;
                        // Clamps at the bottom edge. offsetY -318, speed 5 and maxScroll 320 give
                        // a shift of 3 and offsetY -320.
                        if (this.player.speed - this.offsetY > maxScroll) {
                            offset = this.player.speed - this.offsetY - maxScroll;
                            this.offsetY = -maxScroll;
                        } else {
                            offset = this.player.speed;
                            this.offsetY -= this.player.speed;
                        }
                        this.scrollMap(0, -offset);
                        // Advances tileRow once -offsetY / 16 passes it.
                        if (-this.offsetY / 16 - this.tileRow >= 1) {
                            ++this.tileRow;
                        }
                        // The strip exposed at the bottom lies within the last two visible rows.
                        this.drawTileRow(this.tileRow + this.rowsOnScreen - 2, this.tileCol, this.offsetX % 16, this.offsetY % 16 + (this.rowsOnScreen - 2) * 16);
                        this.drawTileRow(this.tileRow + this.rowsOnScreen - 1, this.tileCol, this.offsetX % 16, this.offsetY % 16 + (this.rowsOnScreen - 1) * 16);
                    }
                    this.player.y += this.player.speed;
                    // Clamps y to the top of the last tile row.
                    if (this.player.y > this.rowCount * 16 - 16) {
                        this.player.y = this.rowCount * 16 - 16;
                    }
                } else if (this.player.speed > 0) {
                    --this.player.speed;
                }
                break;
            case 3: // LEFT
                // Side probes use y+4, a point just below the ship's centre.
                if (this.isWalkable(this.player.x - 8 - this.player.speed, this.player.y + 4)) {
                    moved = true;
                    if (this.offsetX < 0 && this.player.x + this.offsetX < this.centerX) {
                        int offset = 0;
                        if (this.offsetX + this.player.speed > 0) {
                            offset = -this.offsetX;
                            this.offsetX = 0;
                        } else {
                            this.offsetX += this.player.speed;
                            offset = this.player.speed;
                        }
                        this.scrollMap(offset, 0);
                        if (this.tileCol - -this.offsetX / 16 >= 1) {
                            --this.tileCol;
                        }
                        this.drawTileColumn(this.tileRow, this.tileCol, this.offsetX % 16, this.offsetY % 16);
                        this.drawTileColumn(this.tileRow, this.tileCol + 1, this.offsetX % 16 + 16, this.offsetY % 16);
                    }
                    // No clamp is needed here: the probe at x-8-speed must lie inside the map, so
                    // x stays at least 8. The right case likewise keeps x below colCount*16-8.
                    this.player.x -= this.player.speed;
                } else if (this.player.speed > 0) {
                    --this.player.speed;
                }
                break;
            case 4: // RIGHT
                if (this.isWalkable(this.player.x + 8 + this.player.speed, this.player.y + 4)) {
                    moved = true;
                    // Scrolls right only while the map has not reached its right edge and the
                    // player is right of centre. With 20 columns on a 240px screen, the limit is
                    // 80.
                    if (-this.offsetX < this.colCount * 16 - this.width && this.player.x + this.offsetX > this.centerX) {
                        int offset = 0;
                        // Shifts only up to the edge. offsetX -78 and speed 5 give a shift of 3
                        // and offsetX -80.
                        if (-(this.offsetX - this.player.speed) > this.colCount * 16 - this.width) {
                            offset = -(this.offsetX - this.player.speed) - (this.colCount * 16 - this.width);
                            this.offsetX = -(this.colCount * 16 - this.width);
                        } else {
                            offset = this.player.speed;
                            this.offsetX -= this.player.speed;
                        }
                        this.scrollMap(-offset, 0);
                        if (-this.offsetX / 16 - this.tileCol >= 1) {
                            ++this.tileCol;
                        }
                        // Redraws the last two visible columns, where the exposed strip lies.
                        this.drawTileColumn(this.tileRow, this.tileCol + this.colsOnScreen - 2, this.offsetX % 16 + (this.colsOnScreen - 2) * 16, this.offsetY % 16);
                        this.drawTileColumn(this.tileRow, this.tileCol + this.colsOnScreen - 1, this.offsetX % 16 + (this.colsOnScreen - 1) * 16, this.offsetY % 16);
                    }
                    this.player.x += this.player.speed;
                } else if (this.player.speed > 0) {
                    --this.player.speed;
                }
                break;
        }
        // Only a real move updates game.x/y and checks for entities. Repaint runs every tick, so
        // the falling speed gauge shows even while blocked.
        if (moved) {
            this.syncPlayerPos();
            this.interactWithEntity();
        }
        this.requestRepaint();
    }

    /**
     * Copies pixel coordinates into game.x/y. After any move they hold pixels, while placePlayer
     * reads them as tile numbers.
     */
    private void syncPlayerPos() {
        if (this.player != null) {
            this.game.x = this.player.x;
            this.game.y = this.player.y;
        }
    }

    public void setFrame(int frame) {

    }

    /**
     * Codes 49, 8 and 12 are commands. Anything else is translated to a direction by
     * UiRenderer.keyToDirection, where 0 means none.
     */
    public synchronized void handleKey(int code) {
        if (code == Canvas.KEY_NUM1) {
            this.game.toggleNearby();
        } else if (code == 8) {
            this.game.setMapMode(true, (byte)1);
        } else if (code == 12) {
            this.game.setMapMode(true, (byte)2);
        } else {
            // Direction values 1 to 4 match the up, down, left and right cases in
            // updatePlayerMove.
            byte direction = UiRenderer.keyToDirection(code);
            if (direction != 0) {
                // With no heading yet, the key sets the heading and adds one to speed. Otherwise a
                // key pointing opposite to a moving heading lowers speed instead. The same
                // direction adds one, a side turn keeps speed, and at speed 0 the ship turns
                // without speeding up. Heading up at speed 2, three down presses give 1, then 0,
                // then a turn to down at 0.
                if (this.player.direction == 0) {
                    ++this.player.speed;
                    this.player.direction = direction;
                } else if ((this.player.direction != 1 || direction != 2) && (this.player.direction != 3 || direction != 4) && (this.player.direction != 2 || direction != 1) && (this.player.direction != 4 || direction != 3) || this.player.speed <= 0) {
                    if (direction == this.player.direction) {
                        ++this.player.speed;
                    }

                    this.player.direction = direction;
                } else {
                    // Opposite direction slows the ship down
                    --this.player.speed;
                }

                // Keeps speed within 0..maxSpeed. With maxSpeed 3, a fourth press in one direction
                // leaves speed at 3.
                if (this.player.speed < 0) {
                    this.player.speed = 0;
                }

                if (this.player.speed > this.player.maxSpeed) {
                    this.player.speed = this.player.maxSpeed;
                }
            }

            // Repaints after any non-command key, even one that maps to no direction.
            this.requestRepaint();
        }
    }

    private void drawShips(Graphics g) {
        // With no other ships, only the player is drawn.
        if (this.npcs != null && this.npcs.length != 0) {
            boolean playerDrawn = false;

            for (int i = 0; i < this.npcs.length; i++) {
                if (this.npcs[i] == null) {
                    continue;
                }

                // npcs is sorted by y, so the player is drawn just before the first ship at or
                // below it. It then appears in front of higher ships and behind lower ones.
                if (this.player.y <= this.npcs[i].y && playerDrawn == false) {
                    playerDrawn = true;
                    this.drawShip(g, this.player);
                }

                this.drawShip(g, this.npcs[i]);
            }

            // If every ship lies above the player, the player is drawn last.
            if (playerDrawn == false) {
                this.drawShip(g, this.player);
            }

        } else {
            this.drawShip(g, this.player);
        }
    }

    private void drawShip(Graphics g, PlayerState ship) {
        // The 32px frame is centred on the ship position, which is a tile centre after
        // placePlayer.
        int x = ship.x + this.offsetX - 16;
        int y = ship.y + this.offsetY - 16;
        // The frame column comes from the direction (1..4 gives x 0..96), and the row comes from
        // unit.shipType.
        UiRenderer.drawImageRegion(g, this.shipImage, x, y, 32, 32, (ship.direction - 1) * 32, ship.unit.shipType * 32);
        if (ship.unit.name != null) {
            g.setClip(0, 0, this.width, this.height);
            // Centres the name over the 32px frame. A 40px wide name starts 4px left of the frame.
            int textX = x - (g.getFont().stringWidth(ship.unit.name) - 32) / 2;
            int textY = y - 18;
            // Black copies at four 1px offsets make an outline. The final copy is red for redName 1,
            // otherwise white.
            g.setColor(0);
            g.drawString(ship.unit.name, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
            g.drawString(ship.unit.name, textX - 1, textY, Graphics.TOP | Graphics.LEFT);
            g.drawString(ship.unit.name, textX, textY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(ship.unit.name, textX, textY - 1, Graphics.TOP | Graphics.LEFT);
            if (ship.unit.redName == 1) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }

            g.drawString(ship.unit.name, textX, textY, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawEntities(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        if (this.entities != null && this.entities.size() != 0) {
            Enumeration entityEnum = this.entities.elements();

            while (entityEnum.hasMoreElements()) {
                MapEntity entity = (MapEntity) entityEnum.nextElement();
                // Entities still waiting for their image from readImages are not drawn, label
                // included.
                if (entity.image != null) {
                    int width = entity.image.getWidth();
                    int height = entity.image.getHeight();
                    // Uses the same centring as the hit box in interactWithEntity, shifted by the
                    // view offsets.
                    int x = entity.x - (width - 16) / 2 + this.offsetX;
                    int y = entity.y - (height - 16) / 2 + this.offsetY;
                    g.drawImage(entity.image, x, y, Graphics.TOP | Graphics.LEFT);
                    int textX = x - (g.getFont().stringWidth(entity.label) - entity.image.getWidth()) / 2;
                    int textY = y - 18;
                    g.setColor(0);
                    g.drawString(entity.label, textX - 1, textY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(entity.label, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(entity.label, textX, textY - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(entity.label, textX, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(entity.label, textX, textY, Graphics.TOP | Graphics.LEFT);
                }
            }

        }
    }

    public void paint(Graphics g) {
        // Layer order is the scrolled map, entities, ships, then the status bar, title and speed
        // gauge unless showNearby is set.
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawEntities(g);
        this.drawShips(g);
        if (!this.game.showNearby) {
            UiRenderer.drawStatusBar(g, this.game);
            // The gauge ends 3px short of x 240. For example, maxSpeed 4 gives cells at 213, 219,
            // 225 and 231.
            int barX = 240 - this.player.maxSpeed * 6 - 3;
            int barY = 34;
            // Only maps of type 0 that have received a title show it, centred at y 36.
            if (this.mapType == 0 && this.title != null) {
                g.setClip(0, 0, this.width, this.height);
                int textX = (this.width - g.getFont().stringWidth(this.title)) / 2;
                int textY = barY + 2;
                g.setColor(0);
                g.drawString(this.title, textX + 1, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.title, textX - 1, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.title, textX, textY + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.title, textX, textY - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.drawString(this.title, textX, textY, Graphics.TOP | Graphics.LEFT);
            }

            // Speed gauge: filled cells up to the current speed
            for (byte i = 1; i <= this.player.maxSpeed; ++i) {
                if (i <= this.player.speed) {
                    UiRenderer.drawImageRegion(g, UiRenderer.icons, barX, barY, 6, 10, 63, 49);
                } else {
                    UiRenderer.drawImageRegion(g, UiRenderer.icons, barX, barY, 6, 10, 57, 49);
                }

                barX += 6;
            }
        }

    }

    public void setDelay(long time) {
        // A pending dungeon end takes priority over movement. While another kind of scene is
        // current, the flag stays set and the ship does not move.
        if (this.dungeonDone && this.game.currentScene instanceof WorldScene) {
            this.finishDungeon();
        } else if (this.player.direction != 0 && this.player.speed > 0) {
            this.updatePlayerMove();
        }

    }

    public boolean loadData(byte type, DataInputStream in) {
        try {
            // Map packets (121) carry no status byte, and every other type starts with one.
            if (type == 121) {
                this.readMap(in);
            } else {
                // A non-zero status is followed by a message, which is queued and ends waiting.
                // The rest of the packet is left unread.
                if (in.readByte() != 0) {
                    String message = in.readUTF();
                    this.game.setWaiting(false);
                    this.game.messages.addElement(message);
                    return true;
                }

                // Unlisted types read only the status byte. The method returns true in every case,
                // including after a read error.
                switch (type) {
                    case 22:
                        this.readImages(in);
                        break;
                    case 122:
                        this.dungeonDone = true;
                        break;
                    case 123:
                        this.readEntities(in);
                        break;
                    case 124:
                        this.title = in.readUTF();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Layout is a short mapType, a short length, that many bytes, then byte column and row counts.
     * Tiles fill row by row from the start of the data, and bytes past cols*rows are ignored.
     */
    private void readMap(DataInputStream in) {
        try {
            short newMapType = in.readShort();
            short dataLength = in.readShort();
            if (dataLength < 0) {
                throw new IOException("Invalid map data length: " + dataLength);
            }
            byte[] data = new byte[dataLength];
            in.readFully(data);
            byte newColCount = in.readByte();
            byte newRowCount = in.readByte();
            // A 20x15 map needs at least 300 data bytes. On any failure the old map stays, because
            // the fields are set only after a full parse, and waiting is not ended.
            if (newColCount < 0 || newRowCount < 0 || newColCount * newRowCount > data.length) {
                throw new IOException("Invalid map size: " + newColCount + "x" + newRowCount);
            }
            byte[][] newTiles = new byte[newRowCount][newColCount];
            int index = 0;

            for (int row = 0; row < newRowCount; ++row) {
                for (int col = 0; col < newColCount; ++col) {
                    newTiles[row][col] = (byte)(data[index] - 1);
                    ++index;
                }
            }

            this.mapType = newMapType;
            this.colCount = newColCount;
            this.rowCount = newRowCount;
            this.tiles = newTiles;
            data = null;
            this.game.setWaiting(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void finishDungeon() {
        this.switchScreen();
        // Clearing the flag stops setDelay from calling this again on the next tick.
        this.dungeonDone = false;
        this.game.messages.addElement("副本任务完成!");
    }

    public void readEntities(DataInputStream in) {
        try {
            // The table is emptied first, so each packet replaces the whole set, even if reading
            // fails part way.
            this.entities.clear();
            byte count = in.readByte();
            // An empty list on a non-zero mapType ends the dungeon, while on mapType 0 it only
            // empties the map. A negative count reads nothing.
            if (count == 0 && this.mapType != 0) {
                this.dungeonDone = true;
            } else {
                for (int i = 0; i < count; ++i) {
                    MapEntity entity = new MapEntity(this, null);
                    entity.id = in.readInt();
                    entity.kind = in.readByte();
                    entity.label = in.readUTF();
                    entity.imageId = in.readShort();
                    // This may be null when the image packet arrives later, in which case
                    // readImages fills it in.
                    entity.image = (Image)this.imageCache.get(new Integer(entity.imageId));
                    // Positions arrive in tiles, so 3 gives pixel 48.
                    entity.x = in.readShort() * 16;
                    entity.y = in.readShort() * 16;
                    // A repeated id replaces the earlier entity.
                    entities.put(new Integer(entity.id), entity);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void readImages(DataInputStream in) {
        try {
            byte count = in.readByte();

            // Each record is a short id, a short length and that many bytes. A negative length
            // throws, which drops the rest of the packet but keeps the images already stored.
            for (byte i = 0; i < count; ++i) {
                short imageId = in.readShort();
                byte[] imgData = new byte[in.readShort()];
                in.readFully(imgData);
                Image img = UiRenderer.loadImageBytes(imgData);
                // A repeated id replaces the cached image, and existing entities with that imageId
                // switch to the new one.
                this.imageCache.put(new Integer(imageId), img);
                if (this.entities != null && this.entities.size() > 0) {
                    Enumeration entityEnum = this.entities.elements();

                    while (entityEnum.hasMoreElements()) {
                        MapEntity entity = (MapEntity) entityEnum.nextElement();
                        if (entity.imageId == imageId) {
                            entity.image = img;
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
     * Reads the start from game.x/y as tiles and places the player at the tile centre. For
     * example, x 5 gives a player x of 88.
     */
    public void placePlayer() {
        this.player.x = this.game.x * 16 + 8;
        this.player.y = this.game.y * 16 + 8;
        // Runs before the clamp, so game.x/y receive the unclamped pixel values.
        this.syncPlayerPos();
        // The far bounds are colCount*16 and rowCount*16, the first pixel past the map.
        if (this.player.x < 0) {
            this.player.x = 0;
        }

        if (this.player.x > this.colCount * 16) {
            this.player.x = this.colCount * 16;
        }

        if (this.player.y < 0) {
            this.player.y = 0;
        }

        if (this.player.y > this.rowCount * 16) {
            this.player.y = this.rowCount * 16;
        }

        // Needs readMap first, since the offsets and the tile drawing depend on colCount, rowCount
        // and tiles.
        this.centerView(this.player);
        this.drawTileRows();
    }

    private void centerView(PlayerState ship) {
        // Puts the ship at centerX/centerY where possible, keeping the offsets between the map's
        // scroll limit and 0. With width 240, centerX is 120, so ship x 300 gives -180, which a
        // 20-column map clamps to -80.
        this.offsetX = ship.x - this.centerX;
        if (this.offsetX < 0) {
            this.offsetX = 0;
        } else {
            this.offsetX = -this.offsetX;
        }

        // If the map is narrower than the screen, this bound is positive, and the map stays at the
        // left edge. For example, with 10 columns on 240px, offsetX stays 0.
        if (this.offsetX < -(this.colCount * 16 - this.width)) {
            this.offsetX = Math.min(0, -(this.colCount * 16 - this.width));
        }

        this.offsetY = ship.y - this.centerY;
        if (this.offsetY < 0) {
            this.offsetY = 0;
        } else {
            this.offsetY = -this.offsetY;
        }

        if (this.offsetY < -(this.rowCount * 16 - this.height)) {
            this.offsetY = Math.min(0, -(this.rowCount * 16 - this.height));
        }

        // Set here from the final offsets, then read by drawTileRows and by every later scroll.
        this.tileRow = -this.offsetY / 16;
        this.tileCol = -this.offsetX / 16;
    }

    public void switchScreen() {
        this.game.enterMap(this.game.exitMapId);
    }

    public void loadNpcs() {
        if (this.game.mapUnits == null) {
            this.npcs = null;
        } else {
            // Non-null units are packed to the front, and the trailing slots stay null.
            this.npcs = new PlayerState[this.game.mapUnits.length];
            int count = 0;

            int i;
            for (i = 0; i < this.game.mapUnits.length; ++i) {
                if (this.game.mapUnits[i] != null) {
                    this.npcs[count] = new PlayerState();
                    this.npcs[count].unit = this.game.mapUnits[i];
                    // Unit x/y are used as pixels, unlike the tile start read by placePlayer.
                    this.npcs[count].x = this.game.mapUnits[i].x;
                    this.npcs[count].y = this.game.mapUnits[i].y;
                    ++count;
                }
            }

            // Sort by y so nearer ships are drawn on top
            for (i = 0; i < this.npcs.length; ++i) {
                // In-place exchange sort, ascending by y, over the packed entries.
                if (this.npcs[i] != null) {
                    for (int j = i + 1; j < this.npcs.length; ++j) {
                        if (this.npcs[j] != null && this.npcs[i].y > this.npcs[j].y) {
                            PlayerState swap = this.npcs[i];
                            this.npcs[i] = this.npcs[j];
                            this.npcs[j] = swap;
                        }
                    }
                }
            }

            // Only a new list repaints. A null mapUnits clears npcs without repainting.
            this.requestRepaint();
        }
    }
}
