/*
 * Drives the game from its start through a GameHarness and its server to check sailing on the sea
 * screen, the world map, search and attack, auto-sail and the wreck's dungeon. Each test seeds the
 * server with characters through atSea, then enter presses through the character list until the
 * sea screen has loaded its middle block. Block ids count 360 per row, so CITY_BLOCK is row 60,
 * column 100. The sea screen keeps a 3x3 grid of 480 px blocks with the current one in slot 4, so
 * a grid coordinate is the block's column or row in the grid times 480 plus the local coordinate.
 * Tests read private state by reflection through GameHarness.get and poll conditions with waitFor
 * or, for long sails, sailUntil.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sea (NavMapScreen) and the dungeon (WorldScene), from LMIDlet's start against the stand-in server. */
public class SeaTest {
    static final int CITY_BLOCK = 60 * 360 + 100, OPEN_BLOCK = 60 * 360 + 105;
    /**
     * The MIDP keypad codes for the keys 9, 4 and 6, which the world map uses to open or close and
     * to scroll.
     */
    static final int NINE = 57, FOUR = 52, SIX = 54;
    GameHarness h;

    @Before
    public void start() throws Exception {
        h = GameHarness.start();
        // the sea's mode is static: a new start of the program begins sailing
        Field mode = NavMapScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        // The field is static, so it is null for the instance argument, and the byte cast is
        // needed because Field.set does not widen a boxed Integer to a byte field.
        mode.set(null, (byte) 0);
    }

    @After
    public void stop() {
        h.stop();
    }

    /** A new character of the user's, at sea in the given block at x, y. */
    StandInServer.Role atSea(String user, int block, int x, int y) {
        h.server.register(user, "secret1", "13800000000");
        StandInServer.Role c = h.server.createRole(user, user, 0, 0);
        c.atSea = true;
        c.place = block;
        c.x = x;
        c.y = y;
        return c;
    }

    /** From the start into the game with the user's only character (at sea). */
    void enter(String user) throws Exception {
        // Two OK presses: the first reaches the character list (flags 7), the second picks its
        // first row, which is the user's only character.
        h.roleMenu(user);
        h.press(GameHarness.OK);
        h.waitFor("the character list", () -> h.menu().flags == 7);
        h.press(GameHarness.OK);
        // Waiting only for the scene's type is too early, because the middle block arrives after
        // the scene is shown.
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen && sea().mapBlocks[4] != null);
        h.settle();
    }

    NavMapScreen sea() {
        return (NavMapScreen) h.scene();
    }

    /**
     * Reads the same static field that start resets; 0 is sailing, 1 a search target's prompt, 2
     * the auto-sail stop prompt and 3 the world map, as the tests below expect.
     */
    byte seaMode() throws Exception {
        Field mode = NavMapScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        return (Byte) mode.get(null);
    }

    boolean overlay() {
        // The engine's mapMode flag is the overlay menu, which the tests use as the sign that a
        // city's menu is open.
        return (Boolean) GameHarness.get(h.engine(), "mapMode");
    }

    /** As waitFor, for the longer sails (the ship makes about 20 px a second at speed 2, one step a tick). */
    void sailUntil(String what, Callable<Boolean> condition) throws Exception {
        // A 40 s deadline, longer than waitFor's, checked every 50 ms; a failing or throwing
        // condition ends the test.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            assertTrue("timed out sailing until " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    // ---- sailing ----------------------------------------------------------------------------

    @Test
    public void arrowsSetHeadingAndSpeedUpToTheShipsAndTheBlocksAheadLoadWithOtherShips() throws Exception {
        // Neighbours one and three blocks east: only the first falls inside the 3x3 grid, so the
        // sea screen lists exactly one ship.
        atSea("mate", OPEN_BLOCK + 1, 100, 300);
        atSea("far", OPEN_BLOCK + 3, 100, 300);
        StandInServer.Role c = atSea("sailor", OPEN_BLOCK, 240, 10);
        enter("sailor");
        assertEquals(1, sea().ships.length);
        assertEquals("mate", sea().ships[0].unit.name);
        // The mate's block is one column east, grid column 2, so its x is 100 + 2 * 480 = 1060,
        // and row 1 gives 300 + 480 = 780.
        assertEquals(100 + 2 * 480, sea().ships[0].x);
        assertEquals(300 + 480, sea().ships[0].y);
        assertEquals(240 + 480, sea().player.x);
        assertEquals(10 + 480, sea().player.y);
        Image screen = Image.createImage(240, 320);
        sea().paint(screen.getGraphics()); // the status bar and the speed gauge

        // Three UP presses from rest: the first turns north, the others raise the speed, which the
        // ship caps at 2.
        h.press(GameHarness.UP, 3);
        assertEquals(1, sea().player.direction);
        assertEquals(2, sea().player.speed);
        // Starting at local y 10, the ship crosses into the block one row north (OPEN_BLOCK - 360)
        // within a few ticks.
        sailUntil("the blocks ahead", () -> sea().mapBlocks[4].blockId == OPEN_BLOCK - 360);
        assertEquals(OPEN_BLOCK - 360, c.place);
        assertEquals(OPEN_BLOCK - 360, h.engine().blockId);
        assertTrue(sea().player.y > 480); // the view shifted a block down with the grid
        // After the shift the new middle's north neighbour is two rows up, 720 ids less, and its
        // west neighbour is 361 less.
        assertEquals(OPEN_BLOCK - 720, sea().mapBlocks[1].blockId);
        assertEquals(OPEN_BLOCK - 361, sea().mapBlocks[3].blockId);
    }

    @Test
    public void aShipThatLeavesTheGameComesBackAtSeaInItsBlock() throws Exception {
        StandInServer.Role c = atSea("sailor", OPEN_BLOCK, 10, 10);
        enter("sailor");
        h.press(GameHarness.LEFT, 3); // west, past the strip and on, clear of the next block's island
        // With x starting at 10, the westward sail crosses the block edge quickly; the x bounds
        // show the grid has been rebuilt around the new block.
        sailUntil("the block to the west", () -> c.place == OPEN_BLOCK - 1 && sea().mapBlocks[4].blockId == OPEN_BLOCK - 1
                && sea().player.x > 480 && sea().player.x < 480 + 100); // the grid shifted: x is in the new middle block
        h.press(GameHarness.UP); // then north past the next strip
        sailUntil("the block to the north", () -> c.place == OPEN_BLOCK - 361);
        h.press(GameHarness.DOWN, 2);
        h.waitFor("the ship stopped", () -> sea().player.speed == 0);
        assertEquals(OPEN_BLOCK - 361, h.engine().blockId);
        // The soft key code -6 opens the main menu, from which the test leaves to the character
        // list and re-enters.
        h.press(-6); // 退出, the main menu's last row
        h.waitFor("the main menu", () -> h.engine().mapView.flags == 1);
        h.press(GameHarness.DOWN, 7);
        h.press(GameHarness.OK);
        h.press(GameHarness.OK);
        h.waitFor("the character list", () -> h.scene() instanceof GameMenuScreen && h.menu().flags == 7);
        // Requests sent before re-entry are skipped, so the check at the end only looks at what
        // the re-entered game sent.
        int requests = h.server.requests.size();
        h.press(GameHarness.OK); // the same character again
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen && sea().mapBlocks[4] != null);
        h.settle();
        assertEquals(OPEN_BLOCK - 361, h.engine().blockId);
        int y = sea().player.y;
        h.press(GameHarness.UP, 2); // sails on
        h.waitFor("the ship under way", () -> sea().player.y < y - 20);
        // 65 is the request the stranded test expects from a ship stuck on land, so its absence
        // shows the restored position is open sea.
        assertFalse(h.server.requests.subList(requests, h.server.requests.size()).contains(65)); // not stranded
    }

    @Test
    public void eastOfTheLastColumnTheSameRowBeginsAgain() throws Exception {
        // Column 358 at x 479 is one pixel from the east edge, so a short sail east reaches column
        // 359, the last of the row.
        StandInServer.Role c = atSea("sailor", 60 * 360 + 358, 479, 240);
        enter("sailor");
        h.press(GameHarness.RIGHT, 3);
        sailUntil("the strip east of column 359", () -> sea().mapBlocks[4].blockId == 60 * 360 + 359);
        // East of column 359 the grid wraps to column 0 of the same row, 60 * 360, not to column 0
        // of the next row; its north-east slot is row 59, column 0.
        assertEquals(60 * 360, sea().mapBlocks[5].blockId);
        assertEquals(59 * 360, sea().mapBlocks[2].blockId);
        assertEquals(60 * 360 + 359, c.place);
    }

    @Test
    public void westOfColumnZeroTheSameRowEndsItsColumns() throws Exception {
        // Column 1 at x 0 is on the west edge, so moving west enters column 0, whose west
        // neighbour wraps to column 359 of the same row.
        StandInServer.Role c = atSea("sailor", 60 * 360 + 1, 0, 240);
        enter("sailor");
        h.press(GameHarness.LEFT, 3);
        sailUntil("the strip west of column 0", () -> sea().mapBlocks[4].blockId == 60 * 360);
        assertEquals(60 * 360 + 359, sea().mapBlocks[3].blockId);
        assertEquals(59 * 360 + 359, sea().mapBlocks[0].blockId);
        assertEquals(60 * 360, c.place);
    }

    @Test
    public void aShipListedOutsideTheLoadedBlocksIsLeftOffTheMap() throws Exception {
        atSea("far", OPEN_BLOCK + 3, 100, 300);
        // The page is built around "farther", four blocks east; it lists "far", which sits three
        // blocks east of the sailor and so outside the loaded grid.
        StandInServer.Role farther = atSea("farther", OPEN_BLOCK + 4, 100, 300);
        atSea("sailor", OPEN_BLOCK, 240, 10);
        enter("sailor");
        h.server.queue("sailor", 15, h.server.sea.ships(farther)); // a page that lists only "far", three blocks east
        h.engine().idleTime = 10001; // the next tick's heartbeat brings it
        h.waitFor("the page", () -> h.engine().mapUnits != null && "far".equals(h.engine().mapUnits[0].name));
        h.settle();
        // The page reached the engine's mapUnits, yet the sea screen drew no ship for it.
        assertNull(sea().ships[0]);
    }

    @Test
    public void turnsBrakesAndLandStopsTheShipAndTheCityOnItOffersItsMenu() throws Exception {
        StandInServer.Role c = atSea("sailor", CITY_BLOCK, 240, 330);
        enter("sailor");
        // Direction 4 is east and 1 north; the presses below show that the facing key accelerates,
        // the opposite key brakes, and a side key only turns.
        assertEquals(4, sea().player.direction); // a new ship faces east at rest
        h.press(GameHarness.RIGHT);
        assertEquals(1, sea().player.speed);
        h.press(GameHarness.LEFT); // the opposite way brakes
        assertEquals(4, sea().player.direction);
        assertEquals(0, sea().player.speed);
        h.press(GameHarness.UP); // a side way turns and keeps the speed
        assertEquals(1, sea().player.direction);
        assertEquals(0, sea().player.speed);
        // Three presses from 0 would give 3, so a speed of 2 proves the cap.
        h.press(GameHarness.UP, 3);
        assertEquals(2, sea().player.speed); // the ship's speed caps it
        sailUntil("the city's menu", () -> overlay());
        h.waitFor("the ship stopped", () -> sea().player.speed == 0);
        // Heading north from local y 330, the ship halts before local y 288, where the island
        // begins, so its grid y stays at least 480 + 288 = 768.
        assertTrue(sea().player.y >= 480 + 288); // the port's island (tiles 12..17) stopped it
        // 21 is the menu value the city's menu takes here; the next OK enters the city.
        assertEquals(21, h.engine().mapView.flags);
        h.press(GameHarness.OK); // 进城
        h.waitFor("the city", () -> h.scene() instanceof WorldScreen);
        h.settle();
        assertFalse(c.atSea);
        // Going ashore clears atSea and sets place to the city's id, 1 for the port on CITY_BLOCK.
        assertEquals(1, c.place);
    }

    @Test
    public void aPortWithoutItsIconStillOffersItsMenu() throws Exception {
        atSea("sailor", CITY_BLOCK, 240, 330);
        enter("sailor");
        // With every marker's icon gone, the menu still appearing shows that the port is found
        // without its art.
        for (Object marker : sea().cityTable.values()) {
            ((CityMarker) marker).icon = null; // its art missing
        }
        h.press(GameHarness.UP, 3);
        sailUntil("the city's menu", () -> overlay());
        assertEquals(21, h.engine().mapView.flags);
    }

    @Test
    public void aStrandedShipAsksToBeFreedAndIsPutAtTheNearestPort() throws Exception {
        // This position lies on land, so the first move strands the ship and makes the client send
        // 65; the server moves it to the nearest port.
        StandInServer.Role c = atSea("sailor", CITY_BLOCK + 1, 160, 160); // on the island of the block east of the port
        enter("sailor");
        StandInServer.City port = h.server.sea.nearestCity(CITY_BLOCK + 1);
        h.press(GameHarness.UP, 2);
        h.waitFor("the freed ship", () -> h.engine().blockId == port.block && sea().mapBlocks[4].blockId == port.block);
        h.settle();
        assertTrue(h.server.requests.contains(65));
        assertEquals(port.block, c.place);
        // The freed ship sits at the port's sea coordinates inside the middle block, offset by 480
        // on each axis.
        assertEquals(port.seaX + 480, sea().player.x);
        assertEquals(port.seaY + 480, sea().player.y);
        assertFalse(h.engine().awaitingReply);
        // cityTable is keyed by a Short of the city id, so an Integer key would not find it.
        assertNotNull(sea().cityTable.get(new Short((short) port.id))); // its block was in the old grid too
        h.press(GameHarness.UP, 2); // onto the port's island: its menu
        sailUntil("the city's menu", () -> overlay());
        assertEquals(21, h.engine().mapView.flags);
    }

    // ---- the world map ----------------------------------------------------------------------

    @Test
    public void worldMapShowsTheShipScrollsAndTheCitySearchMarksTheCityOrSaysThereIsNone() throws Exception {
        atSea("sailor", CITY_BLOCK, 240, 330);
        enter("sailor");
        h.press(NINE);
        assertEquals(3, seaMode());
        Image map = (Image) GameHarness.get(sea(), "mapImage");
        // The world is 360 * 480 = 172800 px wide and 180 * 480 = 86400 px high, so the ship's
        // pixel is its world position scaled to the map image; here x comes from column 100 and
        // local x 240.
        assertEquals((100 * 480 + 240) * map.getWidth() / 172800, GameHarness.get(sea(), "shipX"));
        assertEquals((60 * 480 + 330) * map.getHeight() / 86400, GameHarness.get(sea(), "shipY"));
        int scroll = (Integer) GameHarness.get(sea(), "scrollX");
        h.press(SIX);
        // Each press of 6 moves the map view by 20 px, and 4 moves it back by the same amount.
        assertEquals(scroll - 20, GameHarness.get(sea(), "scrollX"));
        h.press(FOUR);
        assertEquals(scroll, GameHarness.get(sea(), "scrollX"));

        StandInServer.City storm = h.server.cities.get(2);
        h.press(GameHarness.OK);
        Form form = h.form(ProfileBuilderForm.class);
        GameHarness.type(form, 0, storm.name);
        GameHarness.command(form, "confirmCommand");
        h.waitFor("the city found", () -> (Boolean) GameHarness.get(sea(), "hasNote"));
        // The note's place is the city's column scaled by 415/360 and its row by 208/180, computed
        // from the block id alone.
        assertEquals(storm.block % 360 * 415 / 360, GameHarness.get(sea(), "noteX"));
        assertEquals(storm.block / 360 * 208 / 180, GameHarness.get(sea(), "noteY"));

        h.press(GameHarness.OK);
        form = h.form(ProfileBuilderForm.class);
        // A name no city has gives a message and clears any earlier note.
        GameHarness.type(form, 0, "无名港");
        GameHarness.command(form, "confirmCommand");
        assertEquals("没有找到城市无名港", h.closeMessage());
        assertFalse((Boolean) GameHarness.get(sea(), "hasNote"));
        h.press(NINE);
        assertEquals(0, seaMode());
    }

    // ---- search and attack --------------------------------------------------------------------

    @Test
    public void searchShowsATargetAndOkAttacksIt() throws Exception {
        atSea("sailor", CITY_BLOCK, 240, 330);
        enter("sailor");
        // BACK opens the overlay menu with flags 2, whose first row is the search.
        h.press(GameHarness.BACK);
        assertEquals(2, h.engine().mapView.flags);
        assertEquals("搜索", h.engine().mapView.labels[0]);
        h.press(GameHarness.OK);
        h.waitFor("the target", () -> seaMode() == 1);
        // The search reply's text is shown with the client's attack question appended, and the
        // overlay is closed.
        assertTrue(((String) GameHarness.get(sea(), "dialogText")).endsWith("是否攻打?"));
        assertFalse(overlay());
        h.press(GameHarness.OK);
        // 115 starts a battle in BattleArea; the sea returns to mode 0 while it is sent.
        h.waitFor("the attack", () -> h.server.requests.contains(115));
        assertEquals(0, seaMode());
    }

    // ---- auto-sail ----------------------------------------------------------------------------

    WorldScreen city() {
        return (WorldScreen) h.scene();
    }

    /**
     * Two ports in diagonal blocks, 80 px of sea apart each way, the user's character in the
     * north-west one; from its port's sign it takes auto-sail to the south-east one (the route
     * turns at a corner and crosses two block edges).
     */
    StandInServer.Role autoSail(String user) throws Exception {
        // 东港 at CITY_BLOCK + 363 is one row south and one column east of 西港 at CITY_BLOCK + 2,
        // which places them in diagonal blocks.
        h.server.cities.put(3, new StandInServer.City(3, "东港", CITY_BLOCK + 363, 40, 40, 40, 80));
        h.server.cities.put(4, new StandInServer.City(4, "西港", CITY_BLOCK + 2, 440, 400, 440, 440));
        h.server.register(user, "secret1", "13800000000");
        StandInServer.Role c = h.server.createRole(user, user, 0, 0);
        // A place below 360 is a city id here, so the character starts in 西港 and has enough gems
        // to pay the fare.
        c.place = 4;
        c.gems = 10;
        h.roleMenu(user);
        h.press(GameHarness.OK);
        h.waitFor("the character list", () -> h.menu().flags == 7);
        h.press(GameHarness.OK);
        h.waitFor("the city", () -> h.scene() instanceof WorldScreen);
        // The sign sits at tile 13, 12; walking onto it opens the port's menu, flags 7.
        h.walkToSign(13, 12); // 港口, north of the spawn
        assertEquals(7, city().flags);
        h.choose(1); // 自动航行
        h.choose(2); // the other ports: 海神港, 风暴港, 东港
        h.press(GameHarness.OK); // 2 gems
        // The scene switches to the sea with autoSailing already set, and the route's message
        // waits to be closed.
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen && sea().autoSailing);
        assertEquals("自动航行前往东港", h.closeMessage());
        return c;
    }

    @Test
    public void autoSailStartsWithTheSeaSailsTheRouteAndEntersTheCityAtItsEnd() throws Exception {
        StandInServer.Role c = autoSail("sailor");
        // The server records the destination city, 3, under the role id for as long as the voyage
        // lasts.
        assertEquals(Integer.valueOf(3), h.server.sea.autoSail.get(c.id));
        // From CITY_BLOCK + 2, one row south is + 362, and one column east of that is the
        // destination's + 363.
        assertEquals(CITY_BLOCK + 362, sea().route[1].first); // the corner: south first, then east
        // Any arrow key during auto-sail opens the stop prompt, mode 2, instead of steering.
        h.press(GameHarness.UP); // asks whether to stop; back goes on
        assertEquals(2, seaMode());
        h.press(GameHarness.BACK);
        assertEquals(0, seaMode());
        assertTrue(sea().autoSailing);
        sailUntil("the route's end", () -> h.scene() instanceof WorldScreen);
        assertEquals("自动航行结束!", h.closeMessage());
        h.settle();
        assertEquals(3, c.place);
        assertFalse(c.atSea);
        // Arriving clears the server's auto-sail entry and puts the character ashore in the
        // destination city.
        assertNull(h.server.sea.autoSail.get(c.id));
    }

    @Test
    public void okOnTheStopPromptStopsAutoSail() throws Exception {
        StandInServer.Role c = autoSail("sailor");
        // RIGHT opens the stop prompt as UP does, and OK on that prompt ends the voyage.
        h.press(GameHarness.RIGHT);
        h.press(GameHarness.OK);
        h.waitFor("the stop", () -> h.server.sea.autoSail.get(c.id) == null);
        assertFalse(sea().autoSailing);
        // Stopping drops the route and brings the ship to rest, so manual sailing starts again
        // from speed 0.
        assertNull(sea().route);
        assertEquals(0, sea().player.speed);
        assertEquals(0, seaMode());
    }

    // ---- the dungeon --------------------------------------------------------------------------

    WorldScene dungeon() {
        return (WorldScene) h.scene();
    }

    /** At sea in the wreck's block: its dungeon is offered, and OK enters it. */
    StandInServer.Role enterDungeon() throws Exception {
        // The wreck's block offers its dungeon when the ship enters it; the test waits for the
        // offer before pressing OK.
        StandInServer.Role c = atSea("sailor", SeaArea.WRECK_BLOCK, 240, 330);
        enter("sailor");
        h.waitFor("the offer", () -> h.engine().enteringInstance);
        h.press(GameHarness.OK);
        // The dungeon's title arrives after the scene, so both are awaited.
        h.waitFor("the dungeon", () -> h.scene() instanceof WorldScene && GameHarness.get(dungeon(), "title") != null);
        h.settle();
        return c;
    }

    Hashtable entities(WorldScene scene) {
        return (Hashtable) GameHarness.get(scene, "entities");
    }

    @Test
    public void anOfferedDungeonShowsItsMapAndTheChestEndsItBackInTheCity() throws Exception {
        StandInServer.Role c = enterDungeon();
        assertFalse(h.engine().enteringInstance);
        assertEquals(SeaArea.WRECK_TITLE, GameHarness.get(dungeon(), "title"));
        // The dungeon has three entities, each with its image loaded.
        assertEquals(3, entities(dungeon()).size());
        for (Object e : entities(dungeon()).values()) {
            assertNotNull(((MapEntity) e).image);
        }
        // Tiles are 16 px and the player stands in the centre of tile 10, 14: 10 * 16 + 8 = 168
        // and 14 * 16 + 8 = 232.
        assertEquals(10 * 16 + 8, dungeon().player.x);
        assertEquals(14 * 16 + 8, dungeon().player.y);
        Image screen = Image.createImage(240, 320);
        dungeon().paint(screen.getGraphics());

        // Two steps north reach the chest, which ends the dungeon.
        h.press(GameHarness.UP, 2);
        h.waitFor("the city", () -> h.scene() instanceof WorldScreen);
        assertEquals("副本任务完成!", h.closeMessage());
        h.settle();
        assertEquals(h.server.sea.nearestCity(SeaArea.WRECK_BLOCK).id, c.place);
        // The server's record of the dungeon is gone, and the character is in the city nearest the
        // wreck.
        assertNull(h.server.sea.dungeons.get(c.id));
    }

    @Test
    public void walkingIntoAPirateAttacksItAndTakesItOffTheMap() throws Exception {
        StandInServer.Role c = enterDungeon();
        WorldScene scene = dungeon();
        // Two steps west touch the pirate with id 5001; touching it sends the battle start, 115,
        // with kind 2.
        h.press(GameHarness.LEFT, 2);
        h.waitFor("the attack", () -> h.server.requests.contains(115));
        h.waitFor("the pirate gone", () -> entities(scene).size() == 2);
        assertNull(entities(scene).get(5001));
        // The server's entity list for the role shrinks to two, as the scene's does.
        assertEquals(2, h.server.sea.dungeons.get(c.id).size());
    }

    @Test
    public void aDungeonNarrowerThanTheScreenIsDrawnFromItsLeftEdge() throws Exception {
        enterDungeon();
        WorldScene wide = dungeon();
        Image image = (Image) GameHarness.get(wide, "image"); // the new map's scene clears it and draws anew
        StandInServer.Out map = StandInServer.ok();
        // The 121 reply: a zero short, the tile count 240, one byte per tile, then width 10 and
        // height 24, which gives a map 160 px wide and 384 px high.
        map.writeShort(0);
        map.writeShort(10 * 24);
        for (int i = 0; i < 10 * 24; i++) {
            map.writeByte(1);
        }
        map.writeByte(10);
        map.writeByte(24);
        StandInServer.Out start = StandInServer.ok();
        // Two fields follow, which put the player in column 5 and row 14, as the wait below
        // expects (x = 5 * 16 + 8).
        start.writeByte(2);
        start.writeByte(45); start.writeShort(5);
        start.writeByte(46); start.writeShort(14);
        h.server.queue("sailor", 121, map); // a map of 10 columns, 160 px
        h.server.queue("sailor", 11, start);
        h.engine().idleTime = 10001; // the next tick's heartbeat brings it
        // The wait needs both a new scene and the new position, since the old scene already had a
        // player.
        h.waitFor("the narrow map", () -> dungeon() != wide && dungeon().player.x == 5 * 16 + 8);
        h.settle();
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 1, 5 * 16 + 8, 14 * 16 + 8 - 64, 1, 1); // the view is 64 px down the map's 384
        image.getRGB(pixels, 1, 1, 200, 100, 1, 1);
        assertNotEquals(pixels[1], pixels[0]); // the tile under the player is drawn, and nothing right of the map
    }

    @Test
    public void returnToCityOnTheSocialMenuLeavesTheDungeon() throws Exception {
        StandInServer.Role c = enterDungeon();
        h.press(GameHarness.BACK);
        // In the dungeon, BACK's menu begins with the return to the city, and OK on it leaves the
        // dungeon for the city nearest the wreck.
        assertEquals("返回城市", h.engine().mapView.labels[0]);
        h.press(GameHarness.OK);
        h.waitFor("the city", () -> h.scene() instanceof WorldScreen);
        h.settle();
        assertEquals(h.server.sea.nearestCity(SeaArea.WRECK_BLOCK).id, c.place);
        assertFalse(c.atSea);
    }
}
