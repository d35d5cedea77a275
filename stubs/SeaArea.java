// Part of the stand-in for the game server (stubs/, see StandInServer.java); the real server cannot be had.
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: the handlers of the sea (NavMapScreen) and the dungeon (WorldScene).
 *
 * The sea is 360x180 blocks (id = row*360+col; east of column 359 is column 0 again) of 30x30
 * tiles, sent in the client's RLE: sea with one small island (tiles 8..11 of rows 8..11) in every
 * block, but a city's block holds its port's island and marker instead. The stand-in keeps the
 * player's block, moved one block each time the ship asks for the strip past an edge (its place
 * then taken at that edge, where the client asks; the client reports no place, so the other
 * coordinate is kept, or moved to the nearest sea where it would be land), and sets the position on
 * leaving port and when a stranded ship is freed. Every sea frame comes with the other ships in the
 * 3x3 blocks around the player (15), and those around get theirs again when a ship arrives or
 * leaves. A wreck lies in WRECK_BLOCK: a sea frame that holds it offers its dungeon (field 51).
 * The dungeon (121) is one small map of raw tiles with two pirates and a chest; touching a pirate
 * takes it off the map (the fight is BattleArea's), touching the chest ends the dungeon (122) and
 * the client goes back to the city sent as field 44.
 */
class SeaArea {
    final StandInServer server;

    static final int WRECK_BLOCK = 60 * 360 + 110, WRECK = 1;
    static final String WRECK_TITLE = "沉船遗迹";
    static final int COLS = 20, ROWS = 24, START_COL = 10, START_ROW = 14;
    static final int PIRATE_IMAGE = 301, CHEST_IMAGE = 302;
    /** The dungeon's entities: id, kind (1 pirate, 2 chest), image, col, row; names alike. */
    static final int[][] ENTITIES = { { 5001, 1, PIRATE_IMAGE, 6, 14 }, { 5002, 1, PIRATE_IMAGE, 14, 14 }, { 5003, 2, CHEST_IMAGE, 10, 9 } };
    static final String[] ENTITY_NAMES = { "海盗", "海盗头目", "宝箱" };

    /** The entities left in each role's dungeon, by role id. */
    final Map<Integer, List<int[]>> dungeons = new HashMap<Integer, List<int[]>>();
    /** The destination of each role on auto-sail, by role id. */
    final Map<Integer, Integer> autoSail = new HashMap<Integer, Integer>();
    final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();

    SeaArea(StandInServer server) {
        this.server = server;
        images.put(PIRATE_IMAGE, StandInArt.figure(new Color(0x802020)));
        images.put(CHEST_IMAGE, StandInArt.figure(new Color(0xc09020)));
    }

    /** Answers op when it is this area's; false otherwise. */
    boolean handle(int op, String key, DataInputStream in, StandInServer.Reply r) throws IOException {
        switch (op) {
        case 61: case 36: case 65: case 66: case 115: case 121:
            break;
        default:
            return false;
        }
        StandInServer.Session s = server.need(key);
        StandInServer.Role c = s.role;
        if (op == 115) {
            return c != null && touch(s, in, r);
        }
        if (c == null) {
            r.frame(op, StandInServer.fail("请先选择角色"));
            return true;
        }
        switch (op) {
        case 61:
            sail(c, in, r);
            return true;
        case 36:
            findCity(in.readUTF().trim(), r);
            return true;
        case 65:
            return c.atSea && free(c, r);
        case 66: {
            int to = in.readShort();
            if (in.readByte() == 1) {
                autoSail.put(c.id, to);
            } else {
                autoSail.remove(c.id);
            }
            r.frame(66, StandInServer.ok());
            return true;
        }
        default:
            enterDungeon(c, in.readShort() == WRECK ? WRECK_TITLE : null, r);
            return true;
        }
    }

    // ---- the sea (61, 36, 65) -------------------------------------------------------------------

    /** 61: byte 0 (leave port / the whole area) or byte 3 + 3 x int block ids (the strip past an edge). */
    void sail(StandInServer.Role c, DataInputStream in, StandInServer.Reply r) throws IOException {
        int mode = in.readByte();
        if (mode == 0) {
            boolean leavingPort = !c.atSea;
            int city = c.place;
            if (leavingPort) {
                StandInServer.City port = server.cities.get(city);
                c.atSea = true;
                c.place = port.block;
                c.x = port.seaX;
                c.y = port.seaY;
            }
            show(c, area(c.place), r);
            if (leavingPort) {
                r.frame(11, server.positionOnly(c));
                server.overlay.announce(c, false, city);
            }
            return;
        }
        int[] ids = new int[mode];
        for (int i = 0; i < mode; i++) {
            ids[i] = in.readInt();
        }
        // the strip's middle block is two blocks off: the player is now in the block between, at the edge where the client asks
        int row = c.place / 360, col = c.place % 360, was = c.place;
        int east = (ids[1] % 360 - col + 540) % 360 - 180; // -2, 0 or 2 columns, across column 0 as well
        int newRow = (row + ids[1] / 360) / 2, newCol = (col + east / 2 + 360) % 360;
        int y = newRow < row ? 179 : newRow > row ? 301 : c.y;
        int x = east < 0 ? 179 : east > 0 ? 301 : c.x;
        c.place = newRow * 360 + newCol;
        // the client reports no place: the other coordinate is the last known one, or where that is land (the ship
        // can't be there) the nearest at sea in the block
        int other = newRow != row ? x : y;
        byte[] tiles = tiles(c.place);
        for (int d = 0; tiles[y / 16 * 30 + x / 16] == 2; d++) {
            int v = Math.max(0, Math.min(479, other + (d % 2 == 0 ? -1 : 1) * (d / 2 + 1) * 16));
            x = newRow != row ? v : x;
            y = newRow != row ? y : v;
        }
        c.x = x;
        c.y = y;
        show(c, ids, r);
        server.overlay.announce(c, true, was);
    }

    /** 61 with the given blocks, then the other ships around the player (15), and the wreck's offer (11, field 51) when it is among them. */
    void show(StandInServer.Role c, int[] ids, StandInServer.Reply r) throws IOException {
        r.frame(61, seaFrame(ids));
        r.frame(15, ships(c));
        for (int id : ids) {
            if (id == WRECK_BLOCK) {
                StandInServer.Out o = StandInServer.ok();
                o.writeByte(1);
                o.writeByte(51);
                o.writeShort(WRECK);
                r.frame(11, o);
            }
        }
    }

    /** 15: byte page, short total, byte n, n x (int id, UTF name, byte gender, short x, short y, byte ship, UTF guild, byte level, int block, byte tier). */
    StandInServer.Out ships(StandInServer.Role c) throws IOException {
        List<Integer> around = new ArrayList<Integer>();
        for (int id : area(c.place)) {
            around.add(id);
        }
        List<StandInServer.Role> near = new ArrayList<StandInServer.Role>();
        for (StandInServer.Role other : server.roles.values()) {
            if (other != c && other.atSea && around.contains(other.place)) {
                near.add(other);
            }
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(0);
        o.writeShort(near.size());
        o.writeByte(near.size());
        for (StandInServer.Role other : near) {
            OverlayArea.unit(o, other);
        }
        return o;
    }

    /** 36: UTF city name -> st, UTF note, int block. */
    void findCity(String name, StandInServer.Reply r) throws IOException {
        for (StandInServer.City city : server.cities.values()) {
            if (city.name.equals(name)) {
                StandInServer.Out o = StandInServer.ok();
                o.writeUTF(city.name + "[" + (city.block / 360 + 1) + "," + (city.block % 360 + 1) + "]");
                o.writeInt(city.block);
                r.frame(36, o);
                return;
            }
        }
        r.frame(36, StandInServer.fail("没有找到城市" + name));
    }

    /** 65 at sea (a stranded ship): st, then the ship is put at the nearest port's sea start (11 and the sea around it). */
    boolean free(StandInServer.Role c, StandInServer.Reply r) throws IOException {
        StandInServer.City port = nearestCity(c.place);
        int was = c.place;
        c.place = port.block;
        c.x = port.seaX;
        c.y = port.seaY;
        r.frame(65, StandInServer.ok());
        r.frame(11, server.positionOnly(c));
        show(c, area(c.place), r);
        server.overlay.announce(c, true, was);
        return true;
    }

    StandInServer.City nearestCity(int block) {
        StandInServer.City nearest = null;
        int best = Integer.MAX_VALUE;
        for (StandInServer.City city : server.cities.values()) {
            int d = Math.abs(city.block / 360 - block / 360) + Math.abs(city.block % 360 - block % 360);
            if (d < best) {
                best = d;
                nearest = city;
            }
        }
        return nearest;
    }

    /** The 3x3 block ids around a block, row-major; -1 off the 360x180 world. */
    static int[] area(int block) {
        int[] ids = new int[9];
        int row = block / 360, col = block % 360;
        for (int i = 0; i < 9; i++) {
            int r = row + i / 3 - 1, c = (col + i % 3 + 359) % 360;
            ids[i] = (r < 0 || r >= 180) ? -1 : r * 360 + c;
        }
        return ids;
    }

    /**
     * 61 after st: byte count, count x (int block id, short len, len RLE bytes, and when len > 0:
     * byte markers, n x (short city id, UTF name, short icon id, short x, short y)). Decoded tile 1
     * (code 0) is sea, 2 (code 1) land.
     */
    StandInServer.Out seaFrame(int[] ids) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(ids.length);
        for (int id : ids) {
            o.writeInt(id);
            if (id < 0) {
                o.writeShort(0);
                continue;
            }
            List<StandInServer.City> ports = new ArrayList<StandInServer.City>();
            for (StandInServer.City city : server.cities.values()) {
                if (city.block == id) {
                    ports.add(city);
                }
            }
            byte[] rle = rle(tiles(id));
            o.writeShort(rle.length);
            o.write(rle);
            o.writeByte(ports.size());
            for (StandInServer.City city : ports) {
                o.writeShort(city.id);
                o.writeUTF(city.name);
                o.writeShort(1); // icon: /city1.png
                o.writeShort(city.markerX);
                o.writeShort(city.markerY);
            }
        }
        return o;
    }

    /** A block's 30x30 tiles (1 sea, 2 land): its ports' islands, or one small island where it has no port. */
    byte[] tiles(int id) {
        byte[] tiles = new byte[900];
        Arrays.fill(tiles, (byte) 1);
        boolean port = false;
        for (StandInServer.City city : server.cities.values()) {
            if (city.block == id) {
                port = true;
                island(tiles, city.markerY / 16 - 6, city.markerX / 16 - 3, 6);
            }
        }
        if (!port) {
            island(tiles, 8, 8, 4);
        }
        return tiles;
    }

    /** Land on size x size tiles from (top, left), cut at the block's edges. */
    static void island(byte[] tiles, int top, int left, int size) {
        for (int row = Math.max(top, 0); row < Math.min(top + size, 30); row++) {
            for (int col = Math.max(left, 0); col < Math.min(left + size, 30); col++) {
                tiles[row * 30 + col] = 2;
            }
        }
    }

    /** The client's RLE (NavMapScreen.decodeRle): 1|2 + count (<=127), 65|66 + two 7-bit count bytes, else one tile. Tiles here are 1 or 2. */
    static byte[] rle(byte[] tiles) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int i = 0;
        while (i < tiles.length) {
            int j = i;
            while (j < tiles.length && tiles[j] == tiles[i]) {
                j++;
            }
            int run = j - i;
            if (run <= 127) {
                b.write(tiles[i]);
                b.write(run);
            } else {
                b.write(tiles[i] + 64);
                b.write(run >> 7 & 127);
                b.write(run & 127);
            }
            i = j;
        }
        return b.toByteArray();
    }

    // ---- the dungeon (121, 115) ---------------------------------------------------------------------

    /**
     * 121: short instance id -> st, short map type (0: its title shows), short len, len raw tiles
     * (1 floor, 2 wall), byte cols, byte rows; then its images (22), entities (123), title (124),
     * and 11 with the city it returns to (44) and the start tile (45, 46). The map under the given
     * title (null: no such instance); the guild war (instance 0) is CityArea's and enters it too.
     */
    void enterDungeon(StandInServer.Role c, String name, StandInServer.Reply r) throws IOException {
        if (name == null) {
            r.frame(121, StandInServer.fail("副本不存在"));
            return;
        }
        List<int[]> left = new ArrayList<int[]>(Arrays.asList(ENTITIES));
        dungeons.put(c.id, left);
        StandInServer.Out o = StandInServer.ok();
        o.writeShort(0);
        o.writeShort(COLS * ROWS);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                o.writeByte(row == 0 || col == 0 || row == ROWS - 1 || col == COLS - 1 ? 2 : 1);
            }
        }
        o.writeByte(COLS);
        o.writeByte(ROWS);
        r.frame(121, o);
        StandInServer.Out img = StandInServer.ok();
        img.writeByte(images.size());
        for (Map.Entry<Integer, byte[]> e : images.entrySet()) {
            img.writeShort(e.getKey());
            img.writeShort(e.getValue().length);
            img.write(e.getValue());
        }
        r.frame(22, img);
        r.frame(123, entities(left));
        StandInServer.Out title = StandInServer.ok();
        title.writeUTF(name);
        r.frame(124, title);
        StandInServer.Out f = StandInServer.ok();
        f.writeByte(3);
        f.writeByte(44); f.writeShort(c.atSea ? nearestCity(c.place).id : c.place);
        f.writeByte(45); f.writeShort(START_COL);
        f.writeByte(46); f.writeShort(START_ROW);
        r.frame(11, f);
    }

    /** 123: st, byte n, n x (int id, byte kind, UTF label, short image id, short col, short row). */
    static StandInServer.Out entities(List<int[]> left) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(left.size());
        for (int[] e : left) {
            o.writeInt(e[0]);
            o.writeByte(e[1]);
            o.writeUTF(ENTITY_NAMES[Arrays.asList(ENTITIES).indexOf(e)]);
            o.writeShort(e[2]);
            o.writeShort(e[3]);
            o.writeShort(e[4]);
        }
        return o;
    }

    /**
     * 115 kind 2 on an entity of the player's dungeon takes it off the map. The chest ends the
     * dungeon here (115, 122); a pirate is left to BattleArea's fight (false, the request unread),
     * the entities left pushed after it (123).
     */
    boolean touch(StandInServer.Session s, DataInputStream in, StandInServer.Reply r) throws IOException {
        List<int[]> left = dungeons.get(s.role.id);
        in.mark(8);
        int id = in.readInt();
        int kind = in.readByte();
        in.reset();
        int[] touched = null;
        for (int i = 0; left != null && kind == 2 && i < left.size(); i++) {
            if (left.get(i)[0] == id) {
                touched = left.get(i);
            }
        }
        if (touched == null) {
            return false;
        }
        left.remove(touched);
        if (touched[1] == 2) {
            dungeons.remove(s.role.id);
            r.frame(115, StandInServer.ok());
            r.frame(122, StandInServer.ok());
            return true;
        }
        StandInServer.Reply push = new StandInServer.Reply();
        push.frame(123, entities(left));
        s.pending.add(push.bytes.toByteArray());
        return false;
    }
}
