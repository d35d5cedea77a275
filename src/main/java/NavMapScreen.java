/*
 * Runs the sailing screen: a 3x3 grid of server-supplied 30x30-tile blocks, 1440 px square,
 * scrolled around the player's ship with city markers, other ships, prompts and a scrollable world
 * map. When the ship nears a grid edge, checkMapRequest asks for a strip through requestAreaMap
 * (message 61), and loadMapData either replaces all nine blocks or hands three to shiftBlocks
 * before recomputing city and ship positions. setDelay steers along a route while auto-sailing and
 * then calls moveShip, which moves the ship, scrolls the offscreen tile image a step at a time and
 * triggers strip requests. handleKey and paint both branch on the static mode.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NavMapScreen extends Sprite
{
    /**
     * Shared by every outgoing message: each sender resets buffer, writes through out and enqueues
     * buffer's bytes, so only one message can be built at a time.
     */
    public ByteArrayOutputStream buffer;
    public DataOutputStream out;
    /**
     * World-map scroll: mapImage is drawn at (scrollX, scrollY); handleKey keeps scrollX between
     * width - mapImage width and 0, and openMapView sets scrollY once.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Ship marker on the world map in mapImage pixels, set by openMapView and kept current by
     * updatePlayerBlock while mode is 3.
     */
    private int shipX;
    private int shipY;
    private Image mapImage;
    /**
     * City id from the attack prompt; confirming sends it back with sendSlotChoice choice 2.
     */
    private short targetCity;
    private String dialogText;
    // 0 = sailing, 1 = attack prompt, 2 = stop auto-sail prompt, 3 = world map view
    private static byte mode;
    public Image shipImage;
    public Image tileImage;
    /**
     * Tiles needed to cover the screen plus one for a partly shown tile; a 240 px wide screen
     * gives 240/16 + 1 = 16 columns.
     */
    private int visibleRows;
    private int visibleCols;
    /**
     * Shift from area pixels to screen pixels (screen x = area x + offsetX); centerOn and moveShip
     * keep it between -(1440 - width) and 0, and likewise for y with height.
     */
    private int offsetX;
    private int offsetY;
    /**
     * First tile row and column drawn into the image, derived from the offsets by centerOn and
     * stepped by one in moveShip when a scroll crosses a tile boundary.
     */
    private int tileRow;
    private int tileCol;
    /**
     * Screen point where the ship's centre is held; the 32 px frame is centred on the screen, so a
     * width of 240 gives (240 - 32) / 2 + 16 = 120.
     */
    private int centerX;
    private int centerY;
    /**
     * Grid slot i is row i / 3, column i % 3, and covers area pixels from (i % 3 * 480, i / 3 *
     * 480), because each block is 30 tiles of 16 px.
     */
    public MapBlock[] mapBlocks;
    public PlayerState player;
    /**
     * Set while a strip request is in flight, so checkMapRequest does not send it again.
     * pendingDirection holds that request's direction for shiftBlocks.
     */
    public boolean waitingForMapData;
    public int pendingDirection;
    /**
     * Icons keyed by Short iconId, so cities sharing an icon share one Image.
     */
    public Hashtable imageCache;
    /**
     * Markers keyed by Short cityId; releaseBlock removes a block's cities when it leaves the
     * grid, so the table holds only cities of loaded blocks.
     */
    public Hashtable cityTable;
    /**
     * Each point is (blockId, local x, local y); routeIndex is the last point reached, and
     * setDelay steers toward routeIndex + 1.
     */
    public IntTriple[] route;
    public int routeIndex;
    public boolean autoSailing;
    /**
     * Reused for each digit string so paint does not build a new buffer every frame.
     */
    public StringBuffer textBuffer;
    /**
     * Result of a city search (message 36): its text and its marker position in mapImage pixels,
     * shown only in world-map mode.
     */
    private boolean hasNote;
    private String note;
    private int noteX;
    private int noteY;
    /**
     * Other units on the loaded blocks, sorted by y; slots may be null.
     */
    public PlayerState[] ships;

    public NavMapScreen(GameEngine game, NetworkThread scene, Image offscreen, Image backbuffer, Graphics screenGraphics, Graphics bufferGraphics)
    {
        super(game, scene, offscreen, backbuffer, screenGraphics, bufferGraphics);
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        visibleRows = 0;
        visibleCols = 0;
        offsetX = 0;
        offsetY = 0;
        centerX = 0;
        centerY = 0;
        mapBlocks = new MapBlock[9];
        waitingForMapData = false;
        imageCache = new Hashtable();
        cityTable = new Hashtable();
        routeIndex = 0;
        autoSailing = false;
        textBuffer = new StringBuffer();
        hasNote = false;
        note = "";
        noteX = 0;
        noteY = 0;
        // initMap reads width, height and game from the Sprite superclass, so it runs after super;
        // it also creates player, which the key and movement code rely on.
        initMap();
    }

    /**
     * Key 8 and key 12 are the confirm and cancel keys of every prompt; the rest of each branch
     * handles keys only in that mode.
     */
    public synchronized void handleKey(int keyCode)
    {
        // Sailing mode: key 8 and key 12 go to game.setMapMode with 1 and 2, KEY_NUM9 opens the
        // world map, KEY_NUM1 toggles the nearby list, and any key that keyToDirection maps to a
        // direction steers.
        if (mode == 0)
        {
            if (keyCode == 8)
            {
                game.setMapMode(true, (byte)1);
                return;
            }
            if (keyCode == 12)
            {
                game.setMapMode(true, (byte)2);
                return;
            }
            if (keyCode == Canvas.KEY_NUM9)
            {
                openMapView();
                return;
            }
            if (keyCode == Canvas.KEY_NUM1)
            {
                game.toggleNearby();
                return;
            }
            byte dir = UiRenderer.keyToDirection(keyCode);
            if (dir != 0)
            {
                // While auto-sailing, a direction key only raises the stop prompt and does not
                // steer.
                if (autoSailing)
                {
                    mode = 2;
                    return;
                }
                // From a stop, speed rises by one in the pressed direction; the opposite key at
                // speed above 0 slows by one and keeps the heading; the same key speeds up by one;
                // any other key turns without a speed change. Heading 1 at speed 2, pressing 2
                // gives speed 1, still heading 1; at speed 0 the opposite key turns the ship
                // around.
                if (player.direction == 0)
                {
                    player.speed++;
                    player.direction = dir;
                }
                else if ((player.direction == 1 && dir == 2 || player.direction == 3 && dir == 4 || player.direction == 2 && dir == 1 || player.direction == 4 && dir == 3) && player.speed > 0)
                {
                    player.speed--;
                }
                else
                {
                    if (dir == player.direction)
                    {
                        player.speed++;
                    }
                    player.direction = dir;
                }
                // Speed always ends within 0..maxSpeed.
                if (player.speed < 0)
                {
                    player.speed = 0;
                }
                if (player.speed > player.maxSpeed)
                {
                    player.speed = player.maxSpeed;
                }
            }
        }
        else if (mode == 2)
        {
            // Stop-auto-sail prompt: confirm stops auto-sail and the route, cancel just closes the
            // prompt; other keys are ignored.
            switch (keyCode)
            {
                case 8:
                    stopAutoSail();
                    mode = 0;
                    break;

                case 12:
                    mode = 0;
                    break;
            }
        }
        else if (mode == 1)
        {
            // Attack prompt: confirm sends choice 2 for targetCity, cancel closes; either way the
            // screen returns to sailing.
            switch (keyCode)
            {
                case 8:
                    game.sendSlotChoice(targetCity, (byte)2);
                    mode = 0;
                    break;

                case 12:
                    mode = 0;
                    break;
            }
        }
        else if (mode == 3)
        {
            // World-map mode: key 2 and key 5 scroll 20 px, confirm opens ProfileBuilderForm 10
            // for a city search, and cancel or 9 leaves the view.
            switch (keyCode)
            {
                case 2:
                    scrollX += 20;
                    break;

                case 5:
                    scrollX -= 20;
                    break;

                case 8:
                    LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 10));
                    break;

                case 12:
                case Canvas.KEY_NUM9:
                    mode = 0;
                    // Returning here skips the clamp below, which would need mapImage after it has
                    // just been dropped.
                    mapImage = null;
                    return;

            }
            // Clamps so the map always covers the screen: a 600 px map on a 240 px screen keeps
            // scrollX in -360..0.
            if (scrollX > 0)
            {
                scrollX = 0;
            }
            if (scrollX < -mapImage.getWidth() + width)
            {
                scrollX = -mapImage.getWidth() + width;
            }
        }
    }

    /**
     * Tests the four corners of each city icon against a 96 px square centred on the ship, in area
     * pixels; a city without an icon is tested as a point. Returns the first match in Hashtable
     * enumeration order, or -1. With the ship at (500, 300) the box is x 452..548, y 252..348, so
     * an icon whose top-left corner is at (540, 340) matches.
     */
    public short getCityUnderShip()
    {
        int left = player.x - 48;
        int right = player.x + 48;
        int top = player.y - 48;
        int bottom = player.y + 48;
        Enumeration cities = cityTable.elements();
        do
        {
            if (!cities.hasMoreElements())
            {
                break;
            }
            CityMarker city = (CityMarker)cities.nextElement();
            int iconWidth = city.icon == null ? 0 : city.icon.getWidth();
            int iconHeight = city.icon == null ? 0 : city.icon.getHeight();
            if (city.screenX >= left && city.screenX <= right && city.screenY >= top && city.screenY <= bottom || city.screenX + iconWidth >= left && city.screenX + iconWidth <= right && city.screenY >= top && city.screenY <= bottom || city.screenX + iconWidth >= left && city.screenX + iconWidth <= right && city.screenY + iconHeight >= top && city.screenY + iconHeight <= bottom || city.screenX >= left && city.screenX <= right && city.screenY + iconHeight >= top && city.screenY + iconHeight <= bottom)
            {
                return city.cityId;
            }
        }
        while (true);
        return -1;
    }

    /**
     * Sends choice 0 for the city under the ship; with no city there nothing is sent.
     */
    public void enterCity()
    {
        short cityId = getCityUnderShip();
        if (cityId != -1)
        {
            game.sendSlotChoice(cityId, (byte)0);
        }
    }

    /**
     * Payload: a count byte, then each block id as an int, sent as message 61. A null or empty
     * list sends nothing; if writing throws, the flags stay as they were.
     */
    private void requestAreaMap(int[] blockIds, int direction)
    {
        try
        {
            if (blockIds == null || blockIds.length <= 0)
            {
                return;
            }
            buffer.reset();
            out.writeByte(blockIds.length);
            System.out.println("send_getAreaMapData location = " + game.blockId);
            for (int i = 0; i < blockIds.length; ++i)
            {
                out.writeInt(blockIds[i]);
                System.out.println("---mapID[" + i + "] = " + blockIds[i]);
            }
            System.out.println("send_getAreaMapData way = " + direction);
            network.enqueue((byte)61, buffer.toByteArray());
            // Set only after the message is queued, so checkMapRequest stops resending and
            // shiftBlocks later knows which side the strip belongs to.
            waitingForMapData = true;
            pendingDirection = direction;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Handles the reply to requestAreaMap: a nine-block reply replaces the whole grid and places
     * the player, a three-block reply becomes a strip for shiftBlocks, and both end by refreshing
     * city positions, ships and the waiting state.
     */
    private void loadMapData(DataInputStream data)
    {
        try
        {
            // Layout: count byte, then per block an int id, a short tile length, that many RLE
            // bytes, a marker count and per marker a short id, a UTF label, a short icon id and
            // short local x and y.
            byte count = data.readByte();
            MapBlock[] blocks = new MapBlock[count];
            // The count check keeps this loop to full nine-block replies; a three-block reply
            // leaves release to shiftBlocks, which drops only the side it replaces.
            for (int i = 0; count == 9 && i < 9; ++i)
            {
                // Drops the old blocks' cities from cityTable before the new markers go in.
                releaseBlock(mapBlocks[i]);
            }
            for (int i = 0; i < count; ++i)
            {
                MapBlock block = new MapBlock(this, null);
                block.blockId = data.readInt();
                short tileLength = data.readShort();
                // A block with tile length 0 keeps null tileData and cityIds, so tileAt reports -1
                // for it, drawn black and impassable, and releaseBlock skips it.
                if (tileLength == 0)
                {
                    blocks[i] = block;
                }
                else
                {
                    block.tileData = new byte[tileLength];
                    data.readFully(block.tileData);
                    // decodeRle always returns 900 bytes, one per tile of the 30x30 block.
                    block.tileData = decodeRle(block.tileData);
                    byte markerCount = data.readByte();
                    block.cityIds = new short[markerCount];
                    for (int markerIndex = 0; markerIndex < markerCount; ++markerIndex)
                    {
                        CityMarker marker = new CityMarker(this, null);
                        marker.cityId = data.readShort();
                        marker.blockId = block.blockId;
                        block.cityIds[markerIndex] = marker.cityId;
                        marker.label = data.readUTF();
                        marker.iconId = data.readShort();
                        marker.localX = data.readShort();
                        marker.localY = data.readShort();
                        // put replaces any marker already stored under the same city id.
                        cityTable.put(new Short(marker.cityId), marker);
                        // The icon image is looked up by iconId, not by cityId.
                        marker.icon = loadCityImage(marker.iconId);
                    }
                    blocks[i] = block;
                }
            }
            // Only counts of 9 and 3 change the grid; the steps after this still run for any count
            // and clear the waiting flag.
            if (count == 9)
            {
                mapBlocks = blocks;
                // Places the player from game.blockId, x and y, which needs the new blocks
                // already in mapBlocks.
                applyRouteStart();
            }
            else if (count == 3)
            {
                shiftBlocks(blocks);
            }
            // Block indices may have changed, so city and ship positions in area pixels are
            // recomputed from their block ids.
            updateCityPositions();
            rebuildShips();
            requestRepaint();
            waitingForMapData = false;
            setLoading(false);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Slides the grid one strip in pendingDirection's direction and fills the emptied side with
     * newBlocks. The player's coordinates move 480 px against the slide, so the ship keeps its
     * world position. Nothing moves if the ship has already left the edge row or column that asked
     * for the strip.
     */
    private void shiftBlocks(MapBlock[] newBlocks)
    {
        // The slot the ship is in now decides whether the strip still fits; the guard in each case
        // compares it with the edge that asked for the strip.
        int currentBlockIndex = blockIndexAt(player.x, player.y);
        switch (pendingDirection)
        {
            // Up: only when the ship is in the top row (slots 0..2). The bottom row is released,
            // rows move down three slots, and the strip fills slots 0..2. A ship at y 100 ends at
            // y 580, in the same block now at slot 3..5.
            case 1:
                if (currentBlockIndex > 2)
                {
                    return;
                }
                for (int blockIndex = 6; blockIndex < 9; ++blockIndex)
                {
                    releaseBlock(mapBlocks[blockIndex]);
                    mapBlocks[blockIndex] = null;
                }
                // Copies from the highest slot down so each slot is read before it is overwritten.
                for (int blockIndex = 5; blockIndex >= 0; --blockIndex)
                {
                    mapBlocks[blockIndex + 3] = mapBlocks[blockIndex];
                }
                System.arraycopy(newBlocks, 0, mapBlocks, 0, newBlocks.length);
                player.y += 480;
                break;

            // Down: only from the bottom row (slots 6..8); the top row is dropped, rows move up,
            // the strip fills 6..8, and y drops by 480.
            case 2:
                if (currentBlockIndex < 6)
                {
                    return;
                }
                for (int blockIndex = 0; blockIndex < 3; ++blockIndex)
                {
                    releaseBlock(mapBlocks[blockIndex]);
                    mapBlocks[blockIndex] = null;
                }
                // Copies from the lowest slot up so no source is overwritten before it is read.
                for (int blockIndex = 3; blockIndex < 9; ++blockIndex)
                {
                    mapBlocks[blockIndex - 3] = mapBlocks[blockIndex];
                }
                System.arraycopy(newBlocks, 0, mapBlocks, 6, newBlocks.length);
                player.y -= 480;
                break;

            // Left: only from the left column (slot % 3 == 0); the right column is released,
            // columns move right, the strip fills 0, 3 and 6 in reply order, and x rises by 480.
            case 3:
                if (currentBlockIndex % 3 > 0)
                {
                    return;
                }
                releaseBlock(mapBlocks[2]);
                releaseBlock(mapBlocks[5]);
                releaseBlock(mapBlocks[8]);
                // Runs from column 2 down to 1 so each column is read before it is overwritten.
                for (int blockIndex = 2; blockIndex > 0; --blockIndex)
                {
                    mapBlocks[blockIndex] = mapBlocks[blockIndex - 1];
                    mapBlocks[blockIndex + 3] = mapBlocks[blockIndex + 2];
                    mapBlocks[blockIndex + 6] = mapBlocks[blockIndex + 5];
                }
                mapBlocks[0] = newBlocks[0];
                mapBlocks[3] = newBlocks[1];
                mapBlocks[6] = newBlocks[2];
                player.x += 480;
                break;

            // Right: only from the right column; the left column is released, columns move left,
            // the strip fills 2, 5 and 8, and x drops by 480.
            case 4:
                if (currentBlockIndex % 3 < 2)
                {
                    return;
                }
                releaseBlock(mapBlocks[0]);
                releaseBlock(mapBlocks[3]);
                releaseBlock(mapBlocks[6]);
                for (int blockIndex = 1; blockIndex < 3; ++blockIndex)
                {
                    mapBlocks[blockIndex - 1] = mapBlocks[blockIndex];
                    mapBlocks[blockIndex + 2] = mapBlocks[blockIndex + 3];
                    mapBlocks[blockIndex + 5] = mapBlocks[blockIndex + 6];
                }
                mapBlocks[2] = newBlocks[0];
                mapBlocks[5] = newBlocks[1];
                mapBlocks[8] = newBlocks[2];
                player.x -= 480;
                break;
        }
        // The ship's area coordinates changed, so offsets and first tile row and column are
        // recomputed to keep the view on it.
        centerOn(player);
    }

    /**
     * Removes the block's cities from cityTable; the icon cache is left alone. A null block or one
     * without cities does nothing.
     */
    private void releaseBlock(MapBlock block)
    {
        if (block == null || block.cityIds == null)
        {
            return;
        }
        int cityLength = block.cityIds.length;
        for (int cityIndex = 0; cityIndex < cityLength; ++cityIndex)
        {
            cityTable.remove(new Short(block.cityIds[cityIndex]));
        }
    }

    private Image loadCityImage(short iconId)
    {
        Short key = new Short(iconId);
        Object cached = imageCache.get(key);
        // A failed load (null) is not cached, so the next call for that icon tries again.
        if (cached == null)
        {
            Image image = UiRenderer.loadImage("/city" + iconId + ".png");
            if (image != null)
            {
                imageCache.put(key, image);
            }
            return image;
        }
        return (Image)cached;
    }

    /**
     * Sends message 64 with an empty payload and shows the loading state; loadData routes the
     * reply to showAttackPrompt.
     */
    public void requestAttackTarget()
    {
        try
        {
            buffer.reset();
            network.enqueue((byte)64, buffer.toByteArray());
            setLoading(true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the target city and text, appends the fixed question, and switches to mode 1 so
     * handleKey and paint show the prompt.
     */
    private void showAttackPrompt(DataInputStream data)
    {
        try
        {
            setLoading(false);
            targetCity = data.readShort();
            dialogText = data.readUTF() + "\n\u662f\u5426\u653b\u6253?";
            mode = 1;
            requestRepaint();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Sends message 36 with the search text as UTF; loadData routes a successful reply to
     * loadNote.
     */
    public void sendCitySearch(String text)
    {
        try
        {
            buffer.reset();
            out.writeUTF(text);
            network.enqueue((byte)36, buffer.toByteArray());
            setLoading(true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the found city's text and world location, converts the location to a marker position,
     * and makes paint show both.
     */
    private void loadNote(DataInputStream data)
    {
        try
        {
            note = data.readUTF();
            int location = data.readInt();
            // The location is row * 360 + col; location 725 is row 2, column 5, giving noteX = 5 *
            // 415 / 360 = 5 and noteY = 2 * 208 / 180 = 2.
            noteX = location % 360 * 415 / 360;
            noteY = location / 360 * 208 / 180;
            hasNote = true;
            setLoading(false);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Dispatches a server reply by message code and returns whether reading succeeded.
     */
    public boolean loadData(byte opcode, DataInputStream data)
    {
        try
        {
            // Map data replies carry no status byte and go straight to loadMapData.
            if (opcode == 61)
            {
                loadMapData(data);
                return true;
            }
            // Other replies start with a status byte; nonzero means an error message is queued to
            // game.messages, the waiting state is cleared, and a failed search also hides the old
            // note. Codes other than 36 and 64 are accepted without further reading.
            if (data.readByte() != 0)
            {
                String message = data.readUTF();
                game.setWaiting(false);
                game.messages.addElement(message);
                if (opcode == 36)
                {
                    hasNote = false;
                }
                return true;
            }
            switch (opcode)
            {
                case 36:
                    loadNote(data);
                    break;

                case 64:
                    showAttackPrompt(data);
                    break;

            }
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Sizes the tile view, creates the player at the screen centre in area pixels, and loads the
     * tile and ship images; applyRouteStart later moves the player to its real position.
     */
    private void initMap()
    {
        // A 320 px high screen needs 320 / 16 + 1 = 21 tile rows.
        visibleRows = height / 16 + 1;
        visibleCols = width / 16 + 1;
        centerX = (width - 32) / 2 + 16;
        centerY = (height - 32) / 2 + 16;
        player = new PlayerState();
        player.x = centerX;
        player.y = centerY;
        player.unit = game;
        player.maxSpeed = game.playerInfo.speed;
        try
        {
            tileImage = UiRenderer.loadImage("/tile3.png");
            shipImage = UiRenderer.loadImage("/ship_2.png");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        game.clearBuffers();
    }

    /**
     * Starts a new route from its first point with the ship stopped; applyRouteStart consumes
     * route[0] on the next full map load.
     */
    public void setRoute(IntTriple[] path)
    {
        route = path;
        routeIndex = 0;
        player.speed = 0;
    }

    /**
     * Only the cap changes here; handleKey brings the current speed under it on the next direction
     * key.
     */
    public void syncMaxSpeed()
    {
        player.maxSpeed = game.playerInfo.speed;
    }

    public void setFrame(int frame)
    {
    }

    /**
     * Sailing modes draw the scrolled tile image, city labels, ships and the status bar; the
     * attack prompt draws only its message; world-map mode draws the map with quest, monster, note
     * and ship markers.
     */
    public void paint(Graphics g)
    {
        switch (mode)
        {
            // Mode 2 is the sailing view with the stop prompt drawn on top, so it shares this
            // branch.
            case 0:
            case 2:
                g.setClip(0, 0, width, height);
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawCityNames(g);
                drawShips(g);
                if (!game.showNearby)
                {
                    UiRenderer.drawStatusBar(g, game);
                    // The gauge has maxSpeed cells of 6 px ending at x 237; with maxSpeed 5 it
                    // starts at 240 - 30 - 3 = 207, and cells up to the current speed use the
                    // source region at x 63, the rest the region at x 57.
                    int speedX = 240 - player.maxSpeed * 6 - 3;
                    int speedY = 34;
                    UiRenderer.drawImageRegion(g, UiRenderer.icons, 2, speedY, 10, 12, 84, 32);
                    textBuffer.setLength(0);
                    textBuffer.append(game.displayMode);
                    UiRenderer.drawDigits(g, textBuffer, 13, speedY);
                    for (byte speedStep = 1; speedStep <= player.maxSpeed; ++speedStep)
                    {
                        if (speedStep <= player.speed)
                        {
                            UiRenderer.drawImageRegion(g, UiRenderer.icons, speedX, speedY, 6, 10, 63, 49);
                        }
                        else
                        {
                            UiRenderer.drawImageRegion(g, UiRenderer.icons, speedX, speedY, 6, 10, 57, 49);
                        }
                        speedX += 6;
                    }
                }
                if (mode == 2)
                {
                    UiRenderer.drawMessage(g, "\u662f\u5426\u505c\u6b62\u81ea\u52a8\u822a\u884c?");
                }
                break;

            // Only the dialog text is drawn, over whatever the screen last showed.
            case 1:
                UiRenderer.drawMessage(g, dialogText);
                break;

            case 3:
                g.setClip(0, 0, width, height);
                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(mapImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
                // game.questEndLocation and game.monsterLocation are world locations (row*360 + col).
                // Each positive one gets a 4-px marker and a caption, with captions stacking
                // upward 18 px per line from the map's bottom edge.
                int lineOffset = 1;
                if (game.questId > 0)
                {
                    if (game.questEndLocation > 0)
                    {
                        int row = game.questEndLocation / 360;
                        int col = game.questEndLocation % 360;
                        int imageX = col * mapImage.getWidth() / 360;
                        int imageY = row * mapImage.getHeight() / 180;
                        int screenX = imageX + scrollX;
                        int screenY = imageY + scrollY;
                        g.setColor(255, 0, 0);
                        g.fillRect(screenX, screenY, 4, 4);
                        String locationText = "任务结束点[" + (row + 1) + "," + (col + 1) + "]";
                        g.setColor(0);
                        // Each caption is drawn in black one pixel down and right, then in colour,
                        // giving a shadow.
                        g.drawString(locationText, 6, scrollY + mapImage.getHeight() - 18 * lineOffset - 3, Graphics.TOP | Graphics.LEFT);
                        g.setColor(255, 0, 0);
                        g.drawString(locationText, 5, scrollY + mapImage.getHeight() - 18 * lineOffset - 4, Graphics.TOP | Graphics.LEFT);
                        ++lineOffset;
                    }
                    if (game.monsterLocation > 0)
                    {
                        int row = game.monsterLocation / 360;
                        int col = game.monsterLocation % 360;
                        int imageX = col * mapImage.getWidth() / 360;
                        int imageY = row * mapImage.getHeight() / 180;
                        int screenX = imageX + scrollX;
                        int screenY = imageY + scrollY;
                        g.setColor(0, 0, 255);
                        g.fillRect(screenX, screenY, 4, 4);
                        String locationText = "魔兽点[" + (row + 1) + "," + (col + 1) + "]";
                        g.setColor(0);
                        g.drawString(locationText, 6, scrollY + mapImage.getHeight() - 18 * lineOffset - 3, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0, 0, 255);
                        g.drawString(locationText, 5, scrollY + mapImage.getHeight() - 18 * lineOffset - 4, Graphics.TOP | Graphics.LEFT);
                        ++lineOffset;
                    }
                }
                g.setColor(239, 228, 16);
                g.setColor(0);
                g.drawString("点击确定键查询城市位置", 6, 6, Graphics.TOP | Graphics.LEFT);
                g.setColor(239, 228, 16);
                g.drawString("点击确定键查询城市位置", 5, 5, Graphics.TOP | Graphics.LEFT);
                // The note's text sits below the hint line and its 4 px blue marker on the map
                // scrolls with it.
                if (hasNote)
                {
                    g.setColor(239, 228, 16);
                    g.setColor(0);
                    g.drawString(note, 6, 24, Graphics.TOP | Graphics.LEFT);
                    g.setColor(239, 228, 16);
                    g.drawString(note, 5, 23, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0, 0, 255);
                    g.fillRect(noteX + scrollX, noteY + scrollY, 4, 4);
                }
                g.setColor(239, 228, 16);
                g.fillRect(shipX + scrollX, shipY + scrollY, 4, 4);
                // Shows the 1-based block row and column plus the local position; blockId 725 with
                // x 100 and y 50 reads [3,6](100,50).
                String mapText = "[" + (game.blockId / 360 + 1) + "," + (game.blockId % 360 + 1) + "](" + game.x + "," + game.y + ")";
                g.setColor(0);
                g.drawString(mapText, 6, scrollY + mapImage.getHeight() - 18 * lineOffset - 3, Graphics.TOP | Graphics.LEFT);
                g.setColor(239, 228, 16);
                g.drawString(mapText, 5, scrollY + mapImage.getHeight() - 18 * lineOffset - 4, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Loads the world map once, places the ship marker on it, scrolls it so the ship is near the
     * screen centre, and switches to mode 3.
     */
    private void openMapView()
    {
        if (mapImage == null)
        {
            mapImage = UiRenderer.loadImage("/map.png");
        }
        // World pixels are block row or column times 480 plus the local position, scaled by the
        // map size over 360 * 480 = 172800 across and 180 * 480 = 86400 down. Block 725 with x 100
        // gives 5 * 480 + 100 = 2500, which on a 720 px map is 2500 * 720 / 172800 = 10.
        shipY = game.blockId / 360 * 30 * 16 + game.y;
        shipX = game.blockId % 360 * 30 * 16 + game.x;
        shipX = shipX * mapImage.getWidth() / 172800;
        shipY = shipY * mapImage.getHeight() / 86400;
        // Centres the ship horizontally, then clamps so neither map edge comes into view; a marker
        // left of the centre keeps the map at scroll 0.
        scrollX = shipX - centerX;
        if (scrollX < 0)
        {
            scrollX = 0;
        }
        else
        {
            scrollX = -scrollX;
        }
        if (scrollX < -(mapImage.getWidth() - width))
        {
            scrollX = -(mapImage.getWidth() - width);
        }
        // Vertical placement is fixed here, centring the map on screen; no key changes it.
        scrollY = (height - mapImage.getHeight()) / 2;
        hasNote = false;
        mode = 3;
    }

    /**
     * Draws each placed city's icon and its label, centred above the icon, with a one-pixel black
     * outline under yellow text.
     */
    private void drawCityNames(Graphics g)
    {
        if (cityTable == null || cityTable.isEmpty())
        {
            return;
        }
        g.setClip(0, 0, width, height);
        Enumeration cities = cityTable.elements();
        do
        {
            if (!cities.hasMoreElements())
            {
                break;
            }
            CityMarker city = (CityMarker)cities.nextElement();
            // Skips markers that updateCityPositions has never placed.
            if (city.screenX < 0)
            {
                continue;
            }
            int x = city.screenX + offsetX;
            int y = city.screenY + offsetY;
            if (city.icon != null)
            {
                g.drawImage(city.icon, x, y, Graphics.TOP | Graphics.LEFT);
                // Centres the label over the icon and raises it 18 px; a city with no icon gets
                // its label at the marker point.
                x -= (g.getFont().stringWidth(city.label) - city.icon.getWidth()) / 2;
                y -= 18;
            }
            g.setColor(0x000000);
            g.drawString(city.label, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(city.label, x, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(city.label, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(city.label, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffff00);
            g.drawString(city.label, x, y, Graphics.TOP | Graphics.LEFT);
        }
        while (true);
    }

    /**
     * Draws all ships with the player between them by y, so ships lower on screen overlap those
     * above.
     */
    private void drawShips(Graphics g)
    {
        if (ships == null || ships.length == 0)
        {
            drawShip(g, player);
            return;
        }
        boolean hasPlayer = false;
        for (int i = 0; i < ships.length; ++i)
        {
            if (ships[i] != null)
            {
                // ships is sorted by y, so the player goes in just before the first ship at or
                // below it; if none is, it is drawn last.
                if (player.y <= ships[i].y && !hasPlayer)
                {
                    hasPlayer = true;
                    drawShip(g, player);
                }
                drawShip(g, ships[i]);
            }
        }
        if (!hasPlayer)
        {
            drawShip(g, player);
        }
    }

    /**
     * Draws a ship frame centred on its point and its unit's name above it, outlined in black and
     * red when redName is 1, otherwise white.
     */
    private void drawShip(Graphics g, PlayerState ship)
    {
        if (ship == null || shipImage == null)
        {
            return;
        }
        int x = ship.x + offsetX - 16;
        int y = ship.y + offsetY - 16;
        // Sprite sheet of 32x32 frames: the column comes from the heading (state 1..4), the row
        // from unit.shipType. The frame is centred on the ship's point.
        UiRenderer.drawImageRegion(g, shipImage, x, y, 32, 32, (ship.direction - 1) * 32, ship.unit.shipType * 32);
        if (ship.unit.name != null)
        {
            g.setClip(0, 0, width, height);
            // Centres the name over the 32 px frame and raises it 18 px.
            int labelX = x - (g.getFont().stringWidth(ship.unit.name) - 32) / 2;
            int labelY = y - 18;
            g.setColor(0x0);
            g.drawString(ship.unit.name, labelX + 1, labelY, Graphics.TOP | Graphics.LEFT);
            g.drawString(ship.unit.name, labelX - 1, labelY, Graphics.TOP | Graphics.LEFT);
            g.drawString(ship.unit.name, labelX, labelY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(ship.unit.name, labelX, labelY - 1, Graphics.TOP | Graphics.LEFT);
            if (ship.unit.redName == 1)
            {
                g.setColor(0xff0000);
            }
            else
            {
                g.setColor(0xffffff);
            }
            g.drawString(ship.unit.name, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Redraws every visible tile row into the offscreen image from the current offsets, as needed
     * after the player is placed.
     */
    private void redrawTiles()
    {
        if (tileRow < 0 || tileCol < 0)
        {
            tileRow = 0;
            tileCol = 0;
        }
        for (int rowIndex = 0; rowIndex < visibleRows; ++rowIndex)
        {
            // Rows start at tileRow and the x start offsetX % 16 is 0 or negative, so a partly
            // scrolled tile is cut at the left edge.
            drawTileRow(tileRow + rowIndex, -offsetX / 16, offsetX % 16, offsetY % 16 + rowIndex * 16);
        }
    }

    /**
     * tileImage is a horizontal strip of 16 px tiles; clipping to one cell and shifting the strip
     * left by tileCode * 16 shows tile tileCode, while -1 fills the cell black.
     */
    private void drawTile(Graphics g, int tileCode, int x, int y)
    {
        g.setClip(x, y, 16, 16);
        if (tileCode != -1)
        {
            g.drawImage(tileImage, x - tileCode * 16, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(0);
            g.fillRect(x, y, 16, 16);
        }
    }

    /**
     * Draws up to visibleCols tiles of one row starting at screen (x, y); rows and columns of 90
     * or more lie past the 1440 px grid and are skipped.
     */
    private void drawTileRow(int row, int col, int x, int y)
    {
        if (row >= 90)
        {
            return;
        }
        byte tileCode = 0;
        int currentCol = col;
        for (int colIndex = 0; colIndex < visibleCols && currentCol < 90; ++colIndex)
        {
            tileCode = tileAt(row, currentCol);
            drawTile(imageGraphics, tileCode, x, y);
            ++currentCol;
            x += 16;
        }
    }

    private void drawTileColumn(int row, int col, int x, int y)
    {
        if (col >= 90)
        {
            return;
        }
        byte tileCode = 0;
        int currentRow = row;
        for (int rowIndex = 0; rowIndex < visibleRows && currentRow < 90; ++rowIndex)
        {
            tileCode = tileAt(currentRow, col);
            drawTile(imageGraphics, tileCode, x, y);
            ++currentRow;
            y += 16;
        }
    }

    /**
     * Maps a tile row and column in the grid to its block and its index inside that block; row 45,
     * column 70 gives block 1 * 3 + 2 = 5 and index 15 * 30 + 10 = 460.
     */
    private byte tileAt(int row, int col)
    {
        byte result = -1;
        int blockIndex = row / 30 * 3 + col / 30;
        if (blockIndex > 8)
        {
            return result;
        }
        int index = row % 30 * 30 + col % 30;
        if (mapBlocks[blockIndex] == null || mapBlocks[blockIndex].tileData == null)
        {
            return result;
        }
        if (index <= 899 && index >= 0)
        {
            // Stored codes are one higher than the tile index in tileImage, so a stored 0 becomes
            // -1 and is treated like a missing block.
            result = (byte)(mapBlocks[blockIndex].tileData[index] - 1);
        }
        return result;
    }

    /**
     * x and y are area pixels. Passable only inside the loaded area on a tile that
     * UiRenderer.isWalkableTile accepts.
     */
    private boolean canMoveTo(int x, int y)
    {
        // Area pixels are divided by 16 to get the tile; a missing tile blocks movement before the
        // range and walkability checks run.
        byte tileCode = tileAt(y / 16, x / 16);
        if (tileCode < 0)
        {
            return false;
        }
        if (x >= 0 && y >= 0 && y <= 1440 && x <= 1440)
        {
            if (UiRenderer.isWalkableTile(tileCode))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Each direction probes a point speed + 4 px ahead, and for horizontal moves 2 px lower; if it
     * is passable the ship moves by speed, otherwise speed drops by one, so repeated blocked ticks
     * bring it to a stop.
     */
    private synchronized void moveShip()
    {
        boolean moved = false;
        switch (player.direction)
        {
            case 1:
                if (canMoveTo(player.x, player.y - 4 - player.speed))
                {
                    moved = true;
                    // The view scrolls only while it is not at the top edge and the ship is at or
                    // above the centre line. The step is cut so offsetY never passes 0: offsetY -3
                    // at speed 5 scrolls 3 and ends at 0.
                    if (offsetY < 0 && player.y + offsetY <= centerY)
                    {
                        int scrollStep = 0;
                        if (offsetY + player.speed > 0)
                        {
                            scrollStep = -offsetY;
                            offsetY = 0;
                        }
                        else
                        {
                            scrollStep = player.speed;
                            offsetY += player.speed;
                        }
                        // tileRow drops by one when the new offset crosses a tile boundary;
                        // tileRow 10 with offsetY going from -161 to -156 gives 10 - 9 = 1, so
                        // tileRow becomes 9, and the two top rows are redrawn over the exposed
                        // strip.
                        if (tileRow - -offsetY / 16 >= 1)
                        {
                            --tileRow;
                        }
                        drawScrolled(0, scrollStep);
                        drawTileRow(tileRow, tileCol, offsetX % 16, offsetY % 16);
                        drawTileRow(tileRow + 1, tileCol, offsetX % 16, offsetY % 16 + 16);
                    }
                    player.y -= player.speed;
                    if (player.y < 0)
                    {
                        player.y = 0;
                    }
                    break;
                }
                if (player.speed > 0)
                {
                    --player.speed;
                }
                break;

            case 2:
                if (canMoveTo(player.x, player.y + 4 + player.speed))
                {
                    moved = true;
                    // Down: scrolls while the view is above its lowest offset -(1440 - height) and
                    // the ship is below centre. With height 320, offsetY -1118 and speed 5 the
                    // step is cut to 3 and offsetY ends at -1120.
                    if (-offsetY < 1440 - height && player.y + offsetY > centerY)
                    {
                        int scrollStep = 0;
                        if (player.speed - offsetY > 1440 - height)
                        {
                            scrollStep = player.speed - offsetY - (1440 - height);
                            offsetY = -(1440 - height);
                        }
                        else
                        {
                            scrollStep = player.speed;
                            offsetY -= player.speed;
                        }
                        drawScrolled(0, -scrollStep);
                        if (-offsetY / 16 - tileRow >= 1)
                        {
                            ++tileRow;
                        }
                        // After the shift the bottom two visible rows are redrawn over the exposed
                        // strip.
                        drawTileRow(tileRow + visibleRows - 2, tileCol, offsetX % 16, offsetY % 16 + (visibleRows - 2) * 16);
                        drawTileRow(tileRow + visibleRows - 1, tileCol, offsetX % 16, offsetY % 16 + (visibleRows - 1) * 16);
                    }
                    player.y += player.speed;
                    // Keeps the ship's y within the grid, no lower than 1440 - 16.
                    if (player.y > 1440 - 16)
                    {
                        player.y = 1440 - 16;
                    }
                    break;
                }
                if (player.speed > 0)
                {
                    --player.speed;
                }
                break;

            case 3:
                // Left and right moves follow the same scheme as up and down, with columns redrawn
                // instead of rows.
                if (canMoveTo(player.x - 4 - player.speed, player.y + 2))
                {
                    moved = true;
                    if (offsetX < 0 && player.x + offsetX < centerX)
                    {
                        int scrollStep = 0;
                        if (offsetX + player.speed > 0)
                        {
                            scrollStep = -offsetX;
                            offsetX = 0;
                        }
                        else
                        {
                            scrollStep = player.speed;
                            offsetX += player.speed;
                        }
                        drawScrolled(scrollStep, 0);
                        if (tileCol - -offsetX / 16 >= 1)
                        {
                            --tileCol;
                        }
                        drawTileColumn(tileRow, tileCol, offsetX % 16, offsetY % 16);
                        drawTileColumn(tileRow, tileCol + 1, offsetX % 16 + 16, offsetY % 16);
                    }
                    player.x -= player.speed;
                    break;
                }
                if (player.speed > 0)
                {
                    --player.speed;
                }
                break;

            case 4:
                if (canMoveTo(player.x + 4 + player.speed, player.y + 2))
                {
                    moved = true;
                    if (-offsetX < 1440 - width && player.x + offsetX > centerX)
                    {
                        int scrollStep = 0;
                        if (-(offsetX - player.speed) > 1440 - width)
                        {
                            scrollStep = -(offsetX - player.speed) - (1440 - width);
                            offsetX = -(1440 - width);
                        }
                        else
                        {
                            scrollStep = player.speed;
                            offsetX -= player.speed;
                        }
                        drawScrolled(-scrollStep, 0);
                        if (-offsetX / 16 - tileCol >= 1)
                        {
                            ++tileCol;
                        }
                        drawTileColumn(tileRow, tileCol + visibleCols - 2, offsetX % 16 + (visibleCols - 2) * 16, offsetY % 16);
                        drawTileColumn(tileRow, tileCol + visibleCols - 1, offsetX % 16 + (visibleCols - 1) * 16, offsetY % 16);
                    }
                    player.x += player.speed;
                    break;
                }
                if (player.speed > 0)
                {
                    --player.speed;
                }
                break;
        }
        // After a move the game position is updated and strip loading checked. A ship that did not
        // move and is not auto-sailing logs out if boxed in with no reply pending, and over a city
        // switches the game to map mode 3.
        if (moved)
        {
            updatePlayerBlock();
            checkMapRequest();
        }
        else if (!autoSailing)
        {
            if (isStuckAt(player.x, player.y))
            {
                if (!game.awaitingReply)
                {
                    game.requestLogout();
                    return;
                }
            }
            if (getCityUnderShip() != -1)
            {
                game.setMapMode(true, (byte)3);
            }
        }
        requestRepaint();
    }

    private void setLoading(boolean loading)
    {
        game.setWaiting(loading);
    }

    /**
     * Asks once for the next strip when the ship heads toward an edge and is within 180 px of it;
     * while a request is pending the loading state shows only once the ship reaches the edge.
     */
    private void checkMapRequest()
    {
        if (blockIndexAt(player.x, player.y) == -1)
        {
            return;
        }
        switch (player.direction)
        {
            case 1:

                if (player.y < 180)
                {
                    if (waitingForMapData)
                    {
                        if (player.y == 0)
                        {
                            setLoading(true);
                        }
                        break;
                    }
                    int[] blockIds = new int[3];
                    for (byte index = 0; index < 3; ++index)
                    {
                        // The row above has ids 360 lower; block 725 (row 2, column 5) requests
                        // 365.
                        blockIds[index] = mapBlocks[index].blockId - 360;
                    }
                    requestAreaMap(blockIds, player.direction);
                }
                break;

            case 2:

                if (player.y > 1440 - 180)
                {
                    if (waitingForMapData)
                    {
                        if (player.y == 1440 - 16)
                        {
                            setLoading(true);
                        }
                        break;
                    }
                    int[] blockIds = new int[3];
                    byte index = 0;
                    byte blockIndex = 6;
                    while (index < 3)
                    {
                        blockIds[index] = mapBlocks[blockIndex].blockId + 360;
                        ++index;
                        ++blockIndex;
                    }
                    requestAreaMap(blockIds, player.direction);
                }
                break;

            case 3:

                if (player.x < 180)
                {
                    if (waitingForMapData)
                    {
                        if (player.x == 0)
                        {
                            setLoading(true);
                        }
                        break;
                    }
                    int[] blockIds = new int[3];
                    // Columns wrap: from column 0 the block to the left is column 359 of the same
                    // row, so block 720 requests 1079.
                    if (mapBlocks[0].blockId % 360 == 0)
                    {
                        blockIds[0] = mapBlocks[0].blockId + 360 - 1;
                        blockIds[1] = mapBlocks[3].blockId + 360 - 1;
                        blockIds[2] = mapBlocks[6].blockId + 360 - 1;
                    }
                    else
                    {
                        blockIds[0] = mapBlocks[0].blockId - 1;
                        blockIds[1] = mapBlocks[3].blockId - 1;
                        blockIds[2] = mapBlocks[6].blockId - 1;
                    }
                    requestAreaMap(blockIds, player.direction);
                }
                break;

            case 4:

                if (player.x > 1440 - 180)
                {
                    if (waitingForMapData)
                    {
                        if (player.x == 1440)
                        {
                            setLoading(true);
                        }
                        break;
                    }
                    int[] blockIds = new int[3];
                    // From column 359 the block to the right wraps to column 0; block 1079
                    // requests 720.
                    if ((mapBlocks[2].blockId + 1) % 360 == 0)
                    {
                        blockIds[0] = mapBlocks[2].blockId + 1 - 360;
                        blockIds[1] = mapBlocks[5].blockId + 1 - 360;
                        blockIds[2] = mapBlocks[8].blockId + 1 - 360;
                    }
                    else
                    {
                        blockIds[0] = mapBlocks[2].blockId + 1;
                        blockIds[1] = mapBlocks[5].blockId + 1;
                        blockIds[2] = mapBlocks[8].blockId + 1;
                    }
                    requestAreaMap(blockIds, player.direction);
                }
                break;
        }
    }

    /**
     * setDelay resets the speed to 1 on each call while a route is set, so this maximum speed
     * lasts only without a route.
     */
    public void enableAutoSail()
    {
        player.speed = player.maxSpeed;
        autoSailing = true;
    }

    /**
     * Also drops the route and asks the server to stop auto-sail.
     */
    public void stopAutoSail()
    {
        autoSailing = false;
        player.speed = 0;
        route = null;
        game.sendAutoSail((byte)2);
    }

    /**
     * Shifts the current frame by (dx, dy): the image is first copied to the spare buffer and then
     * drawn back offset, since drawing an image onto itself is avoided; the uncovered strip keeps
     * old pixels until the caller redraws it.
     */
    private void drawScrolled(int dx, int dy)
    {
        imageGraphics.setClip(0, 0, width, height);
        bufferGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        imageGraphics.drawImage(bufferImage, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Before auto-sail starts, a route moves the game position to its first point and asks to start
     * auto-sail. The player is placed only if the block id is among the loaded blocks.
     */
    public void applyRouteStart()
    {
        if (route != null && !autoSailing)
        {
            game.blockId = route[0].first;
            game.x = route[0].second;
            game.y = route[0].third;
            game.sendAutoSail((byte)1);
        }
        int blockIndex = findBlockIndex(game.blockId);
        if (blockIndex == -1)
        {
            return;
        }
        // Local position plus the slot's corner gives area pixels; slot 4 with x 100 and y 50
        // gives (580, 530).
        player.x = game.x + blockIndex % 3 * 480;
        player.y = game.y + blockIndex / 3 * 480;
        centerOn(player);
        // The whole view is redrawn since the ship may have jumped anywhere in the grid.
        redrawTiles();
    }

    /**
     * Each unit's blockId is its block, and x and y are its local position. Units whose
     * block is not loaded are left out; a unit with no passable neighbour leaves a null slot.
     */
    public void rebuildShips()
    {
        if (game.mapUnits == null)
        {
            ships = null;
            return;
        }
        // The array has one slot per unit; units are packed from the front, so slots past the last
        // placed one stay null.
        ships = new PlayerState[game.mapUnits.length];
        int shipCount = 0;
        for (int unitIndex = 0; unitIndex < game.mapUnits.length; ++unitIndex)
        {
            if (game.mapUnits[unitIndex] == null)
            {
                continue;
            }
            ships[shipCount] = new PlayerState();
            ships[shipCount].unit = game.mapUnits[unitIndex];
            int blockIndex = findBlockIndex(game.mapUnits[unitIndex].blockId);
            if (blockIndex != -1)
            {
                ships[shipCount].x = game.mapUnits[unitIndex].x + blockIndex % 3 * 480;
                ships[shipCount].y = game.mapUnits[unitIndex].y + blockIndex / 3 * 480;
                // A unit boxed in by land keeps its slot as null but still advances shipCount.
                if (isStuckAt(ships[shipCount].x, ships[shipCount].y))
                {
                    ships[shipCount] = null;
                }
                ++shipCount;
            }
            else
            {
                // A unit outside the loaded blocks has no place on this map.
                ships[shipCount] = null;
            }
        }
        // sort by y so that lower ships are drawn on top
        for (int shipIndex = 0; shipIndex < ships.length; ++shipIndex)
        {
            if (ships[shipIndex] == null)
            {
                continue;
            }
            // Each pass swaps smaller y values into slot shipIndex; null slots are never swapped,
            // so they keep their places while the others end up in ascending y.
            for (int sortIndex = shipIndex + 1; sortIndex < ships.length; ++sortIndex)
            {
                if (ships[sortIndex] != null && ships[shipIndex].y > ships[sortIndex].y)
                {
                    PlayerState tempShip = ships[shipIndex];
                    ships[shipIndex] = ships[sortIndex];
                    ships[sortIndex] = tempShip;
                }
            }
        }
        requestRepaint();
    }

    /**
     * Converts markers to area pixels, with localX and localY as the local position shifted by -20
     * and -10. Markers whose block is not loaded keep their previous position.
     */
    private void updateCityPositions()
    {
        Enumeration cities = cityTable.elements();
        do
        {
            if (!cities.hasMoreElements())
            {
                break;
            }
            CityMarker city = (CityMarker)cities.nextElement();
            int blockIndex = findBlockIndex(city.blockId);
            if (blockIndex == -1)
            {
                continue;
            }
            // A marker at local (100, 50) in slot 5 lands at (100 - 20 + 960, 50 - 10 + 480) =
            // (1040, 520).
            city.screenX = city.localX - 20 + blockIndex % 3 * 480;
            city.screenY = city.localY - 10 + blockIndex / 3 * 480;
        }
        while (true);
    }

    /**
     * Offsets put the target at (centerX, centerY), clamped to the grid edges; with width 240,
     * centerX 120 and target x 1400, -1280 is clamped to -1200.
     */
    private void centerOn(PlayerState target)
    {
        offsetX = target.x - centerX;
        if (offsetX < 0)
        {
            offsetX = 0;
        }
        else
        {
            offsetX = -offsetX;
        }
        if (offsetX < -(1440 - width))
        {
            offsetX = -(1440 - width);
        }
        offsetY = target.y - centerY;
        if (offsetY < 0)
        {
            offsetY = 0;
        }
        else
        {
            offsetY = -offsetY;
        }
        if (offsetY < -(1440 - height))
        {
            offsetY = -(1440 - height);
        }
        // First tile row and column follow from the offsets so later incremental redraws start
        // from the right tiles.
        tileRow = -offsetY / 16;
        tileCol = -offsetX / 16;
    }

    /**
     * Copies the ship's block and local position into game, and while the world map is open also
     * moves its marker there.
     */
    private void updatePlayerBlock()
    {
        if (player == null)
        {
            return;
        }
        int blockIndex = blockIndexAt(player.x, player.y);
        if (blockIndex != -1)
        {
            game.blockId = mapBlocks[blockIndex].blockId;
            // Slot corners are multiples of 480, so the remainder is the local position; the ship
            // at (1000, 300) is in slot 2 at local (40, 300).
            game.x = player.x % 480;
            game.y = player.y % 480;
        }
        if (mode == 3)
        {
            shipY = game.blockId / 360 * 30 * 16 + game.y;
            shipX = game.blockId % 360 * 30 * 16 + game.x;
            shipX = shipX * mapImage.getWidth() / 172800;
            shipY = shipY * mapImage.getHeight() / 86400;
        }
    }

    /**
     * Linear search of the grid; returns the first slot holding blockId, or -1 when it is not
     * loaded.
     */
    private int findBlockIndex(int blockId)
    {
        int length = mapBlocks.length;
        for (int index = 0; index < length; ++index)
        {
            if (mapBlocks[index] != null && mapBlocks[index].blockId == blockId)
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Slot from area pixels by 480 px cells; (1000, 300) gives 0 * 3 + 2 = 2.
     */
    private int blockIndexAt(int x, int y)
    {
        int index = y / 480 * 3 + x / 480;
        if (index >= 0 && index < mapBlocks.length)
        {
            return index;
        }
        return -1;
    }

    // true when none of the four neighbouring points is passable
    private boolean isStuckAt(int x, int y)
    {
        return !(canMoveTo(x, y - 5) || canMoveTo(x, y + 5) || canMoveTo(x - 5, y) || canMoveTo(x + 5, y));
    }

    /**
     * Steers the route each call while auto-sailing, then moves the ship if it has a heading and
     * speed.
     */
    public void setDelay(long delay)
    {
        if (autoSailing && route != null)
        {
            player.speed = 1;
            if (routeIndex + 1 < route.length)
            {
                IntTriple nextStep = route[routeIndex + 1];
                // Within the same block the ship closes the x gap first, then y, and advances
                // routeIndex once the target coordinate is reached. At x 100 with target (100,
                // 150) and y 200 it heads 1 until y is 150 or less.
                if (nextStep.first == game.blockId)
                {
                    if (game.x < nextStep.second)
                    {
                        player.direction = 4;
                    }
                    else if (game.x > nextStep.second)
                    {
                        player.direction = 3;
                    }
                    else if (game.y > nextStep.third)
                    {
                        player.direction = 1;
                    }
                    else if (game.y < nextStep.third)
                    {
                        player.direction = 2;
                    }
                    switch (player.direction)
                    {
                        case 1:
                            if (game.y <= nextStep.third)
                            {
                                ++routeIndex;
                            }
                            break;

                        case 2:

                            if (game.y >= nextStep.third)
                            {
                                ++routeIndex;
                            }
                            break;

                        case 3:

                            if (game.x <= nextStep.second)
                            {
                                ++routeIndex;
                            }
                            break;

                        case 4:

                            if (game.x >= nextStep.second)
                            {
                                ++routeIndex;
                            }
                            break;
                    }
                }
                else
                {
                    // In another block the heading points to a neighbouring block in the same row
                    // or column; a diagonal target leaves the heading unchanged.
                    int currentRow = game.blockId / 360;
                    int currentCol = game.blockId % 360;
                    int nextRow = nextStep.first / 360;
                    int nextCol = nextStep.first % 360;
                    if (currentRow == nextRow && nextCol > currentCol)
                    {
                        player.direction = 4;
                    }
                    else if (currentRow == nextRow && nextCol < currentCol)
                    {
                        player.direction = 3;
                    }
                    else if (nextCol == currentCol && nextRow > currentRow)
                    {
                        player.direction = 2;
                    }
                    else if (nextCol == currentCol && nextRow < currentRow)
                    {
                        player.direction = 1;
                    }
                }
            }
            else
            {
                // The last point is reached: auto-sail stops, a message is queued, and the game
                // enters the city under the ship, or -1 when there is none.
                stopAutoSail();
                game.messages.addElement("\u81ea\u52a8\u822a\u884c\u7ed3\u675f!");
                game.enterMap(getCityUnderShip());
                requestRepaint();
            }
        }
        if (player.direction != 0 && player.speed > 0)
        {
            moveShip();
        }
    }

    /**
     * Drops images, grid, caches, route and player.
     */
    public void reset()
    {
        tileImage = null;
        mapImage = null;
        shipImage = null;
        tileImage = null;
        mapBlocks = null;
        player = null;
        imageCache = null;
        cityTable = null;
        route = null;
    }

    // run-length decoding of one 30x30 tile block
    private byte[] decodeRle(byte[] source)
    {
        // Bytes 1 and 2 start a run with a one-byte count; 65 and 66 start a run of tile 1 or 2
        // with a 14-bit count from two 7-bit bytes; any other byte is one literal tile. So 65, 1,
        // 5 writes tile 1 (1 << 7 | 5) = 133 times, and 2, 4 writes four 2s.
        int sourceLength = source.length;
        // Output is always 900 bytes; tiles the input does not reach stay 0, which tileAt reads as
        // missing.
        byte[] decoded = new byte[900];
        int outIndex = 0;
        int i = 0;
        while (i < sourceLength && outIndex < decoded.length)
        {
            try
            {
                short runLength = 0;
                byte tile = source[i];
                if (tile == 1 || tile == 2 || tile == 65 || tile == 66)
                {
                    if (tile >= 64)
                    {
                        tile = (byte)(tile - 64);
                        runLength = (short)((source[i + 1] & 127) << 7 | (source[i + 2] & 127));
                        for (short runIndex = (short)i; runIndex < (short)i + runLength; ++runIndex)
                        {
                            decoded[outIndex++] = tile;
                        }
                        i += 3;
                    }
                    else
                    {
                        byte runCount = source[i + 1];
                        for (int j = i; j < i + runCount; ++j)
                        {
                            decoded[outIndex++] = tile;
                        }
                        i += 2;
                    }
                    continue;
                }
                decoded[outIndex++] = tile;
                ++i;
            }
            catch (Exception error)
            {
                // Input ending mid-run or a run past 900 tiles throws, and decoding stops with
                // what was written so far.
                error.printStackTrace();
                break;
            }
        }
        return decoded;
    }

    /**
     * mode is static and set to 0 only when the class loads, so a new screen starts in whatever
     * mode the last one left.
     */
    static
    {
        mode = 0;
    }
}
