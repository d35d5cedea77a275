// Part of the stand-in for the game server (stubs/, see StandInServer.java); the real server cannot be had.
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: the handlers of the city (WorldScreen): post office, business, guild, skills, craft, shop, warehouse, port, activities.
 * All of it answers from the small in-memory state below; each action changes it and pushes what the client reads
 * (11 gold/gems and other fields, 13 bag, 14 cargo, 21 city info).
 */
class CityArea {
    final StandInServer server;

    CityArea(StandInServer server) {
        this.server = server;
        server.cities.put(2, new StandInServer.City(2, "风暴港", 62 * 360 + 104, 240, 290, 240, 330));
    }

    // ---- state ------------------------------------------------------------------------------------

    /** A city's economy (21): levels, assets, price rate, tax; its partner is its largest business investor. */
    static class Town {
        int businessLevel = 1, militaryLevel = 1, business = 1900, military = 500, priceRate = 100, tax = 10;
        String partner = "";
        final Map<String, Integer> investors = new LinkedHashMap<String, Integer>();
    }

    /** Something for sale: goods (shop 1), items (2, 3, 4, 9) or recipes (11). */
    static class Ware {
        int id, kind, price, grade = 1, shop;
        String name, text;

        Ware(int shop, int id, String name, int kind, int price, String text) {
            this.shop = shop; this.id = id; this.name = name; this.kind = kind; this.price = price; this.text = text;
        }
    }

    static class Mail {
        int id, type, cost, gems, gold;
        String from, to, subject, body;
        StandInServer.Item item;
    }

    static class Guild {
        int id, leader;
        String name;
        final List<Integer> members = new ArrayList<Integer>();
    }

    static final Ware[] WARES = {
        new Ware(1, 1, "小麦", 0, 20, "粮食"), new Ware(1, 2, "丝绸", 0, 120, "布匹"), new Ware(1, 3, "香料", 0, 300, "调料"),
        new Ware(2, 501, "铜炮", 1, 200, "射程近的火炮"), new Ware(2, 502, "皮甲", 3, 150, "轻便的护甲"),
        new Ware(3, 511, "小红药", 25, 10, "恢复少量生命"), new Ware(3, 512, "大红药", 26, 30, "恢复大量生命"),
        new Ware(4, 521, "铁矿", 35, 15, "合成材料"), new Ware(9, 531, "航海图", 45, 500, "记下了航线"),
        new Ware(11, 601, "精铁炮配方", 50, 100, "铁矿*3 合成 精铁炮"),
    };
    /** Recipe id -> product (name, kind, price); each takes RECIPE_QTY of RECIPE_MATERIAL. */
    static final String RECIPE_MATERIAL = "铁矿", RECIPE_PRODUCT = "精铁炮";
    static final int RECIPE_QTY = 3, GUILD_COST = 500000, AUTO_VOYAGE_GEMS = 2;
    /** The skills the guild teaches, by job: 脱逃术 (7, escape), the ids the client's battle list offers that job, a merchant's 交涉 (19). */
    static final int[][] SKILL_IDS = { { 7, 11, 12, 13, 17, 18, 19 }, { 7, 11, 12, 13, 14, 15, 17, 19 }, { 7, 11, 12, 13, 14 } };
    static final String[] QUIZ = { "1+1=? 1)2 2)3 3)4 4)5", "海水是? 1)甜 2)咸 3)苦 4)酸" };
    static final int[] QUIZ_ANSWERS = { 1, 2 };
    static final String[] EVENTS = { "海上寻宝", "港口大集" };

    final Map<Integer, Town> towns = new HashMap<Integer, Town>();
    final Map<Integer, byte[]> skills = new HashMap<Integer, byte[]>();
    final Map<Integer, List<StandInServer.Item>> warehouses = new HashMap<Integer, List<StandInServer.Item>>();
    final Map<Integer, List<Integer>> recipes = new HashMap<Integer, List<Integer>>();
    final Map<Integer, Integer> quests = new HashMap<Integer, Integer>();
    final Map<Integer, Integer> redPoints = new HashMap<Integer, Integer>();
    final Map<Integer, Integer> mailTypes = new HashMap<Integer, Integer>();
    final Map<Integer, List<Integer>> joinedEvents = new HashMap<Integer, List<Integer>>();
    final Map<Integer, Integer> quizScores = new HashMap<Integer, Integer>();
    final List<Mail> mails = new ArrayList<Mail>();
    final Map<Integer, Guild> guilds = new LinkedHashMap<Integer, Guild>();
    final List<String> challenges = new ArrayList<String>();
    int nextMailId = 1, nextGuildId = 1;

    Town town(int city) {
        Town t = towns.get(city);
        if (t == null) {
            t = new Town();
            towns.put(city, t);
        }
        return t;
    }

    byte[] skills(StandInServer.Role c) {
        byte[] s = skills.get(c.id);
        if (s == null) {
            s = new byte[20];
            if (c.job == 1) {
                s[19] = 1; // a merchant starts knowing 交涉: 2% off goods
            }
            skills.put(c.id, s);
        }
        return s;
    }

    <T> List<T> listOf(Map<Integer, List<T>> map, int id) {
        List<T> l = map.get(id);
        if (l == null) {
            l = new ArrayList<T>();
            map.put(id, l);
        }
        return l;
    }

    // ---- for tests ----------------------------------------------------------------------------------

    /** Wears the user's bag item down to the given durability; the change reaches the client with its next request. */
    public synchronized void wear(String user, StandInServer.Item it, int durability) throws IOException {
        it.durability = durability;
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(1);
        o.writeByte(3);
        o.writeInt(it.id);
        o.writeByte(durability);
        server.queue(user, 13, o);
    }

    /** Puts an item with the given flag bits (16 cannot be stored, 32 can be forged) into the user's bag; the client learns of it with its next request. */
    public synchronized StandInServer.Item hand(String user, String name, int kind, int price, int qty, int flags) throws IOException {
        StandInServer.Role c = server.activeCharacter(user);
        StandInServer.Item it = new StandInServer.Item(server.nextItemId++, name, kind, price, false, qty);
        c.bag.add(it);
        it.extraFlags = flags;
        server.queue(user, 13, StandInServer.bagAdd(it));
        return it;
    }

    /** Sets the character's red-name points; the client learns of them with its next request. */
    public synchronized void redName(String user, int points) throws IOException {
        StandInServer.Role c = server.activeCharacter(user);
        redPoints.put(c.id, points);
        StandInServer.Out f = new StandInServer.Out();
        f.writeByte(41); f.writeShort(points);
        server.queue(user, 11, fields(1, f));
    }

    public synchronized List<Mail> mailOf(String name) {
        List<Mail> l = new ArrayList<Mail>();
        for (Mail m : mails) {
            if (m.to.equals(name)) {
                l.add(m);
            }
        }
        return l;
    }

    public synchronized Guild guildOf(StandInServer.Role c) {
        for (Guild g : guilds.values()) {
            if (g.members.contains(c.id)) {
                return g;
            }
        }
        return null;
    }

    // ---- arrival -----------------------------------------------------------------------------------

    /** After the city (20, 22): its info (21) and the character's city fields (11). The people in town (15) are OverlayArea's. */
    void arrive(StandInServer.Session s, StandInServer.Reply r) throws IOException {
        StandInServer.Role c = s.role;
        r.frame(21, cityInfo(town(c.place)));
        byte[] levels = skills(c);
        Guild g = guildOf(c);
        StandInServer.Out f = new StandInServer.Out();
        for (int i = 0; i < 20; i++) {
            f.writeByte(20 + i); f.writeByte(levels[i]);
        }
        f.writeByte(40); f.writeInt(quests.containsKey(c.id) ? quests.get(c.id) : -1);
        f.writeByte(41); f.writeShort(red(c));
        f.writeByte(47); f.writeShort(g == null ? 0 : g.id);
        f.writeByte(48); f.writeUTF(g == null ? "" : g.name);
        f.writeByte(54); f.writeByte(g != null && g.leader == c.id ? 1 : 0);
        r.frame(11, fields(25 + questPlaces(c, f), f));
    }

    /** Fields 56/57, the blocks the world map marks: the quest's end (风暴港) and its monster place (none); 0 without a quest. */
    int questPlaces(StandInServer.Role c, StandInServer.Out f) throws IOException {
        f.writeByte(56); f.writeInt(quests.containsKey(c.id) ? server.cities.get(2).block : 0);
        f.writeByte(57); f.writeInt(0);
        return 2;
    }

    int red(StandInServer.Role c) {
        Integer p = redPoints.get(c.id);
        return p == null ? 0 : p;
    }

    /** 21: byte n, n x (byte field, value): 0 business level, 1 military level, 2/3 assets, 4 price rate, 5 price flag, 6 partner, 7 tax. */
    static StandInServer.Out cityInfo(Town t) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(8);
        o.writeByte(0); o.writeByte(t.businessLevel);
        o.writeByte(1); o.writeByte(t.militaryLevel);
        o.writeByte(2); o.writeInt(t.business);
        o.writeByte(3); o.writeInt(t.military);
        o.writeByte(4); o.writeShort(t.priceRate);
        o.writeByte(5); o.writeByte(0);
        o.writeByte(6); o.writeUTF(t.partner);
        o.writeByte(7); o.writeByte(t.tax);
        return o;
    }

    /** 11 from fields already written: st, byte n, the fields. */
    static StandInServer.Out fields(int n, StandInServer.Out f) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(n);
        o.write(f.bytes());
        return o;
    }

    /** 11: gold and gems. */
    static StandInServer.Out money(StandInServer.Role c) throws IOException {
        StandInServer.Out f = new StandInServer.Out();
        f.writeByte(1); f.writeInt(c.gold);
        f.writeByte(2); f.writeInt(c.gems);
        return fields(2, f);
    }

    static StandInServer.Item find(List<StandInServer.Item> items, int id) {
        for (StandInServer.Item it : items) {
            if (it.id == id) {
                return it;
            }
        }
        return null;
    }

    static StandInServer.Item named(List<StandInServer.Item> items, String name) {
        for (StandInServer.Item it : items) {
            if (it.name.equals(name)) {
                return it;
            }
        }
        return null;
    }

    static Ware ware(int id) {
        for (Ware w : WARES) {
            if (w.id == id) {
                return w;
            }
        }
        return null;
    }

    /** Kinds the client buys in a quantity (WorldScreen.isSpecialType): they stack in one bag item. */
    static boolean stacks(int kind) {
        return kind == 0 || kind == 25 || kind == 26 || kind == 27 || kind == 35 || kind == 36;
    }

    /** Puts qty of an item into the bag (stacking kinds join the item of the same name) and writes the 13 push. */
    void give(StandInServer.Role c, String name, int kind, int price, int qty, StandInServer.Reply r) throws IOException {
        StandInServer.Item it = stacks(kind) ? named(c.bag, name) : null;
        if (it != null) {
            it.qty += qty;
            r.frame(13, StandInServer.bagQty(it));
            return;
        }
        it = new StandInServer.Item(server.nextItemId++, name, kind, price, false, stacks(kind) ? qty : 1);
        c.bag.add(it);
        r.frame(13, StandInServer.bagAdd(it));
    }

    /** Takes qty of a bag item away and writes the 13 push. */
    static void take(StandInServer.Role c, StandInServer.Item it, int qty, StandInServer.Reply r) throws IOException {
        it.qty -= qty;
        if (it.qty <= 0) {
            it.qty = 0;
            c.bag.remove(it);
        }
        r.frame(13, StandInServer.bagQty(it));
    }

    StandInServer.Role byName(String name) {
        for (StandInServer.Role c : server.roles.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    // ---- the handlers -------------------------------------------------------------------------------

    /** Answers op when it is this area's; false otherwise. */
    boolean handle(int op, String key, DataInputStream in, StandInServer.Reply r) throws IOException {
        switch (op) {
        case 23: case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34:
        case 43: case 44: case 45: case 48: case 49: case 50: case 51: case 53: case 54: case 56: case 57:
        case 62: case 63: case 65: case 80: case 81: case 110: case 111: case 120: case 121:
            break;
        default:
            return false;
        }
        StandInServer.Session s = server.need(key);
        StandInServer.Role c = s.role;
        if (c == null) {
            r.frame(op, StandInServer.fail("请先选择角色"));
            return true;
        }
        String error = null;
        switch (op) {
        case 23:
            error = invest(c, in.readByte(), in.readInt(), r);
            break;
        case 24: {
            int shop = in.readByte();
            if (shop != 1 && shop != 2 && shop != 3 && shop != 4 && shop != 9 && shop != 11) {
                return false; // the diamond shop's: OverlayArea's
            }
            error = wares(c, shop, in.readByte(), r);
            break;
        }
        case 25: {
            Ware w = ware(in.readShort());
            if (w == null) {
                return false; // not the city's wares: OverlayArea's
            }
            error = buy(c, w, in.readByte(), in.readShort(), r);
            break;
        }
        case 26:
            error = sell(c, in.readInt(), in.readByte(), in.readByte(), in.readShort(), r);
            break;
        case 27:
            error = recipeAction(c, in.readInt(), in.readByte(), r);
            break;
        case 28:
            error = recipeList(c, in.readByte(), r);
            break;
        case 29:
            error = forge(c, in.readInt(), r);
            break;
        case 30:
            error = mailList(c, in.readByte(), in.readByte(), 30, r);
            break;
        case 31:
            error = mail(c, in.readUTF(), in.readByte(), in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), r);
            break;
        case 32:
            error = mailAction(c, in.readInt(), in.readByte(), in.readByte(), r);
            break;
        case 33:
            return quest(c, in.readByte(), r);
        case 34:
            error = clearRed(c, r);
            break;
        case 43:
            r.frame(43, skillList(c));
            break;
        case 44:
            return guildMember(c, in.readInt(), in.readUTF(), in.readByte(), in.readByte(), r);
        case 45:
            return list(c, in.readByte(), in.readByte(), r);
        case 48:
            return view(c, in.readInt(), r);
        case 49: {
            int id = in.readInt();
            in.readByte();
            if (in.readByte() != 5) {
                return false; // equip, use, discard...: the bag's (OverlayArea)
            }
            error = repair(c, id, r);
            break;
        }
        case 50:
            r.frame(50, storage(c, in.readByte()));
            break;
        case 51:
            error = store(c, in.readInt(), in.readByte(), in.readByte(), r);
            break;
        case 53:
            r.frame(53, events());
            break;
        case 54:
            error = join(c, in.readShort(), r);
            break;
        case 56:
            error = learn(c, in.readByte(), r);
            break;
        case 57:
            error = buySlots(c, r);
            break;
        case 62:
            error = destinations(c, in.readByte(), r);
            break;
        case 63:
            error = route(c, in.readShort(), r);
            break;
        case 80:
            error = createGuild(c, in.readUTF().trim(), r);
            break;
        case 81:
            if (in.readByte() != 0) {
                return false; // leaving a team: OverlayArea's
            }
            error = leaveGuild(c, r);
            break;
        case 110:
            r.frame(110, quiz());
            break;
        case 111: {
            byte[] answers = new byte[10];
            in.readFully(answers);
            error = answer(c, answers, r);
            break;
        }
        case 120:
            error = challenge(c, in.readUTF().trim(), r);
            break;
        case 121: {
            if (in.readShort() != 0) {
                in.reset();
                return false; // an offered instance: SeaArea's
            }
            Guild g = guildOf(c);
            if (g == null) {
                error = "你还没有加入帮会!";
            } else {
                server.sea.enterDungeon(c, g.name + "帮会战争", r); // the guild war: the dungeon's map under its own title
            }
            break;
        }
        case 65:
            if (c.atSea) {
                return false; // a stranded ship: SeaArea's
            }
            c.x = StandInServer.CITY_SPAWN_X; // a stuck walker: back to the spawn, the position pushed after st
            c.y = StandInServer.CITY_SPAWN_Y;
            r.frame(65, StandInServer.ok());
            r.frame(11, server.positionOnly(c));
            break;
        }
        if (error != null) {
            r.frame(op, StandInServer.fail(error));
        }
        return true;
    }

    /** The reply frame (st 0) first, then the pushes written so far into body. */
    static void reply(int op, StandInServer.Reply r, StandInServer.Reply body) throws IOException {
        r.frame(op, StandInServer.ok());
        r.bytes.write(body.bytes.toByteArray());
    }

    // ---- business (23, 24 type 1, 25 kind 0, 26 type 0, 45 list 3) ---------------------------------

    /** The price a buyer pays for goods here: merchant discount (交涉 2% a level), price rate above 100, tax unless the partner. */
    int goodsPrice(StandInServer.Role c, Town t, int price) {
        int unit = price;
        if (c.job == 1) {
            unit = unit * (100 - skills(c)[19] * 2) / 100;
            if (unit == 0) {
                unit = price;
            }
        }
        if (t.priceRate > 100) {
            unit = unit * t.priceRate / 100;
        }
        if (!c.name.equals(t.partner)) {
            unit = unit * (100 + t.tax) / 100;
        }
        return unit;
    }

    int sellPrice(StandInServer.Role c, Town t, int price) {
        if (t.priceRate < 100 && t.priceRate > 0) {
            price = price * t.priceRate / 100;
        }
        if (!c.name.equals(t.partner)) {
            price = price * (100 - t.tax) / 100;
        }
        return price;
    }

    String invest(StandInServer.Role c, int kind, int amount, StandInServer.Reply r) throws IOException {
        Town t = town(c.place);
        if (kind == 1 && amount < t.business / 19 + 1) {
            return "商业投资至少" + (t.business / 19 + 1) + "金币";
        }
        if (amount < 1 || (kind != 1 && kind != 2)) {
            return "投资金额不正确";
        }
        if (amount > c.gold) {
            return "你没有足够的金币";
        }
        c.gold -= amount;
        if (kind == 1) {
            t.business += amount;
            t.businessLevel = 1 + t.business / 10000;
            Integer before = t.investors.get(c.name);
            t.investors.put(c.name, (before == null ? 0 : before) + amount);
            int best = 0;
            for (Map.Entry<String, Integer> e : t.investors.entrySet()) {
                if (e.getValue() > best) {
                    best = e.getValue();
                    t.partner = e.getKey();
                }
            }
        } else {
            t.military += amount;
            t.militaryLevel = 1 + t.military / 10000;
        }
        r.frame(23, StandInServer.ok());
        r.frame(11, money(c));
        r.frame(21, cityInfo(t));
        return null;
    }

    /** 24: st, byte type, byte page, short total, byte n, n x (short id, UTF name, byte kind, int price, byte grade). */
    String wares(StandInServer.Role c, int shop, int page, StandInServer.Reply r) throws IOException {
        List<Ware> l = new ArrayList<Ware>();
        for (Ware w : WARES) {
            if (w.shop == shop) {
                l.add(w);
            }
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(shop);
        o.writeByte(page);
        o.writeShort(l.size());
        o.writeByte(l.size());
        for (Ware w : l) {
            o.writeShort(w.id);
            o.writeUTF(w.name);
            o.writeByte(w.kind);
            o.writeInt(w.price);
            o.writeByte(w.grade);
        }
        r.frame(24, o);
        return null;
    }

    /** 25: goods into the cargo (kind 0), a recipe learnt (shop 11) or items into the bag. */
    String buy(StandInServer.Role c, Ware w, int kind, int qty, StandInServer.Reply r) throws IOException {
        if (qty < 1) {
            return "没有这个商品";
        }
        Town t = town(c.place);
        int unit = w.shop == 1 ? goodsPrice(c, t, w.price) : w.price;
        int count = w.shop == 1 || stacks(w.kind) ? qty : 1;
        if (unit * count > c.gold) {
            return "你没有足够的金币!";
        }
        StandInServer.Reply pushes = new StandInServer.Reply();
        if (w.shop == 1) {
            StandInServer.Cargo g = null;
            for (StandInServer.Cargo x : c.cargo) {
                if (x.id == w.id && x.grade == w.grade) {
                    g = x;
                }
            }
            StandInServer.Out o = StandInServer.ok();
            o.writeByte(1);
            if (g == null) {
                g = new StandInServer.Cargo(w.id, w.name, w.grade, count, w.price);
                c.cargo.add(g);
                o.writeByte(1); o.writeShort(g.id); o.writeUTF(g.name); o.writeByte(g.grade); o.writeShort(g.qty); o.writeShort(g.price);
            } else {
                g.qty += count;
                o.writeByte(4); o.writeShort(g.id); o.writeByte(g.grade); o.writeShort(g.qty);
            }
            pushes.frame(14, o);
        } else if (w.shop == 11) {
            List<Integer> known = listOf(recipes, c.id);
            if (known.contains(w.id)) {
                return "你已经学会这个配方";
            }
            known.add(w.id);
        } else {
            give(c, w.name, w.kind, w.price, count, pushes);
        }
        c.gold -= unit * count;
        pushes.frame(11, money(c));
        reply(25, r, pushes);
        return null;
    }

    /** 26: goods from the cargo (type 0, grade), or one of a bag item (type = its kind) for price x durability. */
    String sell(StandInServer.Role c, int id, int type, int grade, int qty, StandInServer.Reply r) throws IOException {
        StandInServer.Reply pushes = new StandInServer.Reply();
        if (type == 0) {
            StandInServer.Cargo g = null;
            for (StandInServer.Cargo x : c.cargo) {
                if (x.id == id && x.grade == grade) {
                    g = x;
                }
            }
            if (g == null || qty < 1 || qty > g.qty) {
                return "没有这么多货物";
            }
            g.qty -= qty;
            if (g.qty == 0) {
                c.cargo.remove(g);
            }
            c.gold += qty * sellPrice(c, town(c.place), g.price);
            StandInServer.Out o = StandInServer.ok();
            o.writeByte(1);
            o.writeByte(4); o.writeShort(g.id); o.writeByte(g.grade); o.writeShort(g.qty);
            pushes.frame(11, money(c));
            pushes.frame(14, o);
        } else {
            StandInServer.Item it = find(c.bag, id);
            if (it == null) {
                return "没有这个道具";
            }
            if (it.equipped) {
                return "请先卸下装备";
            }
            c.gold += it.price * it.durability / 100;
            pushes.frame(11, money(c));
            take(c, it, 1, pushes);
        }
        reply(26, r, pushes);
        return null;
    }

    // ---- item shop (24, 25, 26, 48, 49 option 5) ------------------------------------------------------

    /** 48: st, UTF text, byte 0 (no pictures): a shop ware's description; bag items are OverlayArea's. */
    boolean view(StandInServer.Role c, int id, StandInServer.Reply r) throws IOException {
        Ware w = ware(id);
        if (w == null || w.shop == 1) {
            return false;
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeUTF(w.name + ": " + w.text + " 价格" + w.price);
        o.writeByte(0);
        r.frame(48, o);
        return true;
    }

    /** 49 repair: one item (price x wear), or id 0 for all equipment (kind below 25). */
    String repair(StandInServer.Role c, int id, StandInServer.Reply r) throws IOException {
        List<StandInServer.Item> worn = new ArrayList<StandInServer.Item>();
        int cost = 0;
        for (StandInServer.Item it : c.bag) {
            if ((id == 0 ? it.kind < 25 : it.id == id) && it.durability < 100 && it.durability > 0) {
                worn.add(it);
                cost += it.price * (100 - it.durability) / 100;
            }
        }
        if (worn.isEmpty()) {
            return "目前没有需要维修的装备!";
        }
        if (cost > c.gold) {
            return "你没有足够的金币!";
        }
        c.gold -= cost;
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(worn.size());
        for (StandInServer.Item it : worn) {
            it.durability = 100;
            o.writeByte(3); o.writeInt(it.id); o.writeByte(100);
        }
        r.frame(49, StandInServer.ok());
        r.frame(11, money(c));
        r.frame(13, o);
        return null;
    }

    // ---- post office (30, 31, 32, 33) -------------------------------------------------------------

    /** 30: st, byte page, byte total, byte n, n x (int id, UTF sender, UTF subject, UTF body, int cost, int gems). */
    String mailList(StandInServer.Role c, int page, int type, int op, StandInServer.Reply r) throws IOException {
        mailTypes.put(c.id, type);
        List<Mail> l = new ArrayList<Mail>();
        for (Mail m : mailOf(c.name)) {
            if (m.type == type) {
                l.add(m);
            }
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(page);
        o.writeByte(l.size());
        o.writeByte(l.size());
        for (Mail m : l) {
            o.writeInt(m.id);
            o.writeUTF(m.from);
            o.writeUTF(m.subject);
            o.writeUTF(m.body);
            o.writeInt(m.cost);
            o.writeInt(m.gems);
        }
        r.frame(op, o);
        return null;
    }

    /** 31: type 0 letter, 2 package (the item, gold = its cost), 3 remittance (gold sent), 4 diamond exchange (gems offered for gold). */
    String mail(StandInServer.Role c, String to, int type, String subject, String body, int gold, int gems, int item,
            StandInServer.Reply r) throws IOException {
        StandInServer.Role target = byName(to.trim());
        if (target == null) {
            return "收件人不存在";
        }
        if (gold < 0 || gems < 0) {
            return "金额不正确";
        }
        Mail m = new Mail();
        m.id = nextMailId++;
        m.type = type;
        m.from = c.name;
        m.to = target.name;
        m.subject = subject;
        m.body = body;
        StandInServer.Reply pushes = new StandInServer.Reply();
        if (type == 3) {
            if (gold > c.gold) {
                return "你没有足够的金币!";
            }
            c.gold -= gold;
            m.gold = gold;
        } else if (type == 4) {
            if (gems > c.gems) {
                return "你没有足够的钻石!";
            }
            c.gems -= gems;
            m.gems = gems;
            m.cost = gold;
        } else if (type == 2) {
            StandInServer.Item it = find(c.bag, item);
            if (it == null || it.equipped) {
                return "不能邮寄这个道具";
            }
            c.bag.remove(it);
            m.item = new StandInServer.Item(it.id, it.name, it.kind, it.price, false, it.qty);
            m.item.durability = it.durability;
            it.qty = 0;
            pushes.frame(13, StandInServer.bagQty(it));
            m.cost = gold;
        }
        if (type != 0) {
            pushes.frame(11, money(c));
        }
        mails.add(m);
        reply(31, r, pushes);
        return null;
    }

    /** 32: int mail (0 = all of the type last listed), byte 0 accept / 1 delete, byte page; then the page again (30). */
    String mailAction(StandInServer.Role c, int id, int action, int page, StandInServer.Reply r) throws IOException {
        Integer type = mailTypes.get(c.id);
        StandInServer.Reply pushes = new StandInServer.Reply();
        if (id == 0) {
            for (Iterator<Mail> i = mails.iterator(); i.hasNext();) {
                Mail m = i.next();
                if (m.to.equals(c.name) && type != null && m.type == type) {
                    i.remove();
                    bounce(m);
                }
            }
        } else {
            Mail m = null;
            for (Mail x : mailOf(c.name)) {
                if (x.id == id) {
                    m = x;
                }
            }
            if (m == null) {
                return "信件不存在";
            }
            if (action == 0) {
                if (m.cost > c.gold) {
                    return "你没有足够的金币!";
                }
                StandInServer.Role sender = byName(m.from);
                c.gold += m.gold - m.cost;
                c.gems += m.gems;
                if (sender != null) {
                    sender.gold += m.cost;
                    StandInServer.Session at = server.overlay.sessionOf(sender);
                    if (at != null && m.cost > 0) {
                        OverlayArea.push(at, 11, money(sender)); // the gold due reaches the sender's phone
                    }
                }
                if (m.item != null) {
                    m.item.id = server.nextItemId++;
                    c.bag.add(m.item);
                    pushes.frame(13, StandInServer.bagAdd(m.item));
                }
                pushes.frame(11, money(c));
            } else {
                bounce(m);
            }
            mails.remove(m);
        }
        reply(32, r, pushes);
        mailList(c, page, type == null ? 0 : type, 30, r);
        return null;
    }

    /** A deleted or refused mail's gold, gems or item go back to its sender. */
    void bounce(Mail m) {
        StandInServer.Role sender = byName(m.from);
        if (sender != null) {
            sender.gold += m.gold;
            sender.gems += m.gems;
            if (m.item != null) {
                sender.bag.add(m.item);
            }
        }
    }

    /** 33 modes 0 (ask) and 1 (accept): st, byte target (0 the city's text, 1 a message), UTF text. Modes 2/3 are OverlayArea's. */
    boolean quest(StandInServer.Role c, int mode, StandInServer.Reply r) throws IOException {
        if (mode != 0 && mode != 1) {
            return false;
        }
        StandInServer.Out o = StandInServer.ok();
        if (mode == 0) {
            o.writeByte(0);
            o.writeUTF(quests.containsKey(c.id) ? "当前任务:运送10个小麦到风暴港" : "任务:运送10个小麦到风暴港,奖励500金币");
            r.frame(33, o);
            return true;
        }
        if (quests.containsKey(c.id)) {
            r.frame(33, StandInServer.fail("你已经接受了任务"));
            return true;
        }
        quests.put(c.id, 1);
        o.writeByte(1);
        o.writeUTF("接受任务成功");
        r.frame(33, o);
        StandInServer.Out f = new StandInServer.Out();
        f.writeByte(40); f.writeInt(1);
        r.frame(11, fields(1 + questPlaces(c, f), f));
        return true;
    }

    // ---- warehouse (50, 51, 57) --------------------------------------------------------------------

    /** 50: st, byte page, short count, byte n, n x (int id, UTF name, byte qty), 13 a page. */
    StandInServer.Out storage(StandInServer.Role c, int page) throws IOException {
        List<StandInServer.Item> l = listOf(warehouses, c.id);
        int from = Math.min(page * 13, l.size()), to = Math.min(from + 13, l.size());
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(page);
        o.writeShort(l.size());
        o.writeByte(to - from);
        for (StandInServer.Item it : l.subList(from, to)) {
            o.writeInt(it.id);
            o.writeUTF(it.name);
            o.writeByte(it.qty);
        }
        return o;
    }

    /** 51: int item, byte 1 store / 0 take, byte page. A take is followed by the page again (50). */
    String store(StandInServer.Role c, int id, int action, int page, StandInServer.Reply r) throws IOException {
        List<StandInServer.Item> l = listOf(warehouses, c.id);
        if (action == 1) {
            StandInServer.Item it = find(c.bag, id);
            if (it == null) {
                return "没有这个道具";
            }
            if (it.equipped) {
                return "请先卸下装备";
            }
            if ((it.extraFlags & 16) != 0) {
                return "该道具不能存放";
            }
            if (l.size() >= c.storage) {
                return "仓库已满";
            }
            c.bag.remove(it);
            l.add(new StandInServer.Item(it.id, it.name, it.kind, it.price, false, it.qty));
            l.get(l.size() - 1).durability = it.durability;
            it.qty = 0;
            r.frame(51, StandInServer.ok());
            r.frame(13, StandInServer.bagQty(it));
            return null;
        }
        StandInServer.Item it = find(l, id);
        if (it == null) {
            return "仓库中没有这个道具";
        }
        if (c.bag.size() >= 50) {
            return "包裹已满";
        }
        l.remove(it);
        c.bag.add(it);
        r.frame(51, StandInServer.ok());
        r.frame(13, StandInServer.bagAdd(it));
        int pages = Math.max(1, (l.size() + 12) / 13);
        r.frame(50, storage(c, Math.min(page, pages - 1)));
        return null;
    }

    /** 57: ten more slots for 100 x 5^(slots/10 - 1) gold. */
    String buySlots(StandInServer.Role c, StandInServer.Reply r) throws IOException {
        if (c.storage >= 100) {
            return "仓库位已满,不能再购买了!";
        }
        int cost = 100;
        for (int i = 0; i < c.storage / 10 - 1; i++) {
            cost *= 5;
        }
        if (cost > c.gold) {
            return "你没有足够的金币!";
        }
        c.gold -= cost;
        c.storage += 10;
        StandInServer.Out f = new StandInServer.Out();
        f.writeByte(1); f.writeInt(c.gold);
        f.writeByte(6); f.writeByte(c.storage);
        r.frame(57, StandInServer.ok());
        r.frame(11, fields(2, f));
        return null;
    }

    // ---- port (62, 63; setting sail, 61, is SeaArea's) ------------------------------------------

    /** 62: st, byte page, byte total, byte n, n x (short city id, UTF name): the other ports. */
    String destinations(StandInServer.Role c, int page, StandInServer.Reply r) throws IOException {
        List<StandInServer.City> l = new ArrayList<StandInServer.City>();
        for (StandInServer.City city : server.cities.values()) {
            if (city.id != c.place) {
                l.add(city);
            }
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(page);
        o.writeByte(l.size());
        o.writeByte(l.size());
        for (StandInServer.City city : l) {
            o.writeShort(city.id);
            o.writeUTF(city.name);
        }
        r.frame(62, o);
        return null;
    }

    /**
     * 63: st, UTF text, byte n, n x (int block, short x, short y): from this port's sea start to the destination's, for 2 gems,
     * by a corner (the client steers along a row or a column only): south first, else east or west first, so the column
     * leg never runs into a port's island, which lies north of its sea start.
     */
    String route(StandInServer.Role c, int to, StandInServer.Reply r) throws IOException {
        StandInServer.City from = server.cities.get(c.place), dest = server.cities.get(to);
        if (dest == null || from == null || dest == from) {
            return "没有这个目的地";
        }
        if (c.gems < AUTO_VOYAGE_GEMS) {
            return "你没有足够的钻石!";
        }
        c.gems -= AUTO_VOYAGE_GEMS;
        StandInServer.Out o = StandInServer.ok();
        o.writeUTF("自动航行前往" + dest.name);
        o.writeByte(3);
        o.writeInt(from.block); o.writeShort(from.seaX); o.writeShort(from.seaY);
        boolean south = dest.block / 360 > from.block / 360;
        o.writeInt(south ? dest.block / 360 * 360 + from.block % 360 : from.block / 360 * 360 + dest.block % 360);
        o.writeShort(south ? from.seaX : dest.seaX); o.writeShort(south ? dest.seaY : from.seaY);
        o.writeInt(dest.block); o.writeShort(dest.seaX); o.writeShort(dest.seaY);
        r.frame(63, o);
        r.frame(11, money(c));
        return null;
    }

    // ---- skills (43, 56) -------------------------------------------------------------------------

    int skillPrice(int level) {
        return 100 * (level + 1);
    }

    /** 43: st, byte n, n x (byte id, int price, UTF name, UTF text, byte level). */
    StandInServer.Out skillList(StandInServer.Role c) throws IOException {
        byte[] levels = skills(c);
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(SKILL_IDS[c.job].length);
        for (int id : SKILL_IDS[c.job]) {
            String name = BattleArea.skillName(c.job, id); // the client's name for the id
            o.writeByte(id);
            o.writeInt(skillPrice(levels[id]));
            o.writeUTF(name);
            o.writeUTF(name + ": 每级提高效果");
            o.writeByte(levels[id]);
        }
        return o;
    }

    /** 56: byte skill -> one level for a skill point and its price; then 11 and the list again (43). */
    String learn(StandInServer.Role c, int id, StandInServer.Reply r) throws IOException {
        byte[] levels = skills(c);
        boolean known = false;
        for (int s : SKILL_IDS[c.job]) {
            known |= s == id;
        }
        if (!known) {
            return "没有这个技能";
        }
        if (c.skillPoints <= 0) {
            return "您暂时没有可以使用的技能点!";
        }
        int price = skillPrice(levels[id]);
        if (price > c.gold) {
            return "你没有足够的金币!";
        }
        c.gold -= price;
        c.skillPoints--;
        levels[id]++;
        StandInServer.Out f = new StandInServer.Out();
        f.writeByte(1); f.writeInt(c.gold);
        f.writeByte(50); f.writeShort(c.skillPoints);
        f.writeByte(20 + id); f.writeByte(levels[id]);
        r.frame(56, StandInServer.ok());
        r.frame(11, fields(3, f));
        r.frame(43, skillList(c));
        return null;
    }

    // ---- craft (27, 28, 29, recipes sold in 24 type 11) ----------------------------------------------

    /** 28: st, byte page, byte total, byte n, n x (int id, UTF name, UTF text): the recipes the character knows. */
    String recipeList(StandInServer.Role c, int page, StandInServer.Reply r) throws IOException {
        if (c.job != 2) {
            return "只有炼金师可以合成!";
        }
        List<Integer> known = listOf(recipes, c.id);
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(page);
        o.writeByte(known.size());
        o.writeByte(known.size());
        for (int id : known) {
            Ware w = ware(id);
            o.writeInt(id);
            o.writeUTF(w.name);
            o.writeUTF(w.text);
        }
        r.frame(28, o);
        return null;
    }

    /** 27: int recipe, byte 0 craft (takes the materials, gives the product) / 1 forget. */
    String recipeAction(StandInServer.Role c, int id, int action, StandInServer.Reply r) throws IOException {
        if (c.job != 2) {
            return "只有炼金师可以合成!";
        }
        List<Integer> known = listOf(recipes, c.id);
        if (!known.contains(id)) {
            return "你不会这个配方";
        }
        StandInServer.Reply pushes = new StandInServer.Reply();
        if (action == 1) {
            known.remove((Integer) id);
        } else {
            StandInServer.Item material = named(c.bag, RECIPE_MATERIAL);
            if (material == null || material.qty < RECIPE_QTY) {
                return "合成材料不足";
            }
            take(c, material, RECIPE_QTY, pushes);
            give(c, RECIPE_PRODUCT, 1, 400, 1, pushes);
        }
        reply(27, r, pushes);
        return null;
    }

    /** 29: forging raises a forgeable (flag 32) item's grade for 100 x grade gold. */
    String forge(StandInServer.Role c, int id, StandInServer.Reply r) throws IOException {
        StandInServer.Item it = find(c.bag, id);
        if (it == null || (it.extraFlags & 32) == 0) {
            return "不能锻造这个道具";
        }
        int cost = 100 * it.grade;
        if (cost > c.gold) {
            return "你没有足够的金币!";
        }
        c.gold -= cost;
        it.grade++;
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(1);
        o.writeByte(6); o.writeInt(it.id); o.writeByte(it.grade);
        r.frame(29, StandInServer.ok());
        r.frame(11, money(c));
        r.frame(13, o);
        return null;
    }

    // ---- guild (80, 44 actions 4/5, 45 list 2, 81 mode 0, 120, 121 instance 0) -----------------------------------------

    StandInServer.Out guildFields(StandInServer.Role c) throws IOException {
        Guild g = guildOf(c);
        StandInServer.Out f = new StandInServer.Out();
        f.writeByte(1); f.writeInt(c.gold);
        f.writeByte(47); f.writeShort(g == null ? 0 : g.id);
        f.writeByte(48); f.writeUTF(g == null ? "" : g.name);
        f.writeByte(54); f.writeByte(g != null && g.leader == c.id ? 1 : 0);
        return fields(4, f);
    }

    String createGuild(StandInServer.Role c, String name, StandInServer.Reply r) throws IOException {
        if (guildOf(c) != null) {
            return "你已经有帮会了!";
        }
        if (name.length() == 0 || name.length() > 8) {
            return "帮会名不合法";
        }
        for (Guild g : guilds.values()) {
            if (g.name.equals(name)) {
                return "帮会名已存在";
            }
        }
        if (c.gold < GUILD_COST) {
            return "建立帮会需要支付50万金币!";
        }
        c.gold -= GUILD_COST;
        Guild g = new Guild();
        g.id = nextGuildId++;
        g.name = name;
        g.leader = c.id;
        g.members.add(c.id);
        guilds.put(g.id, g);
        r.frame(80, StandInServer.ok());
        r.frame(11, guildFields(c));
        return null;
    }

    /** 44 action 4 (add by name) / 5 (kick by id), leader only: st, int id, byte 0; a kick is followed by the member list (45). */
    boolean guildMember(StandInServer.Role c, int id, String name, int action, int page, StandInServer.Reply r) throws IOException {
        if (action != 4 && action != 5) {
            return false; // friends, blacklist, team: OverlayArea's
        }
        Guild g = guildOf(c);
        String error = null;
        StandInServer.Role target = action == 4 ? byName(name.trim()) : server.roles.get(id);
        if (g == null) {
            error = "你还没有加入帮会!";
        } else if (g.leader != c.id) {
            error = "只有帮会会长才可以管理会员!";
        } else if (target == null) {
            error = "没有这个角色";
        } else if (action == 4 && guildOf(target) != null) {
            error = "对方已经有帮会了";
        } else if (action == 5 && (!g.members.contains(target.id) || target.id == c.id)) {
            error = "不能踢出这个会员";
        }
        if (error != null) {
            r.frame(44, StandInServer.fail(error));
            return true;
        }
        if (action == 4) {
            g.members.add(target.id);
        } else {
            g.members.remove((Integer) target.id);
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeInt(target.id);
        o.writeByte(0);
        r.frame(44, o);
        if (action == 5) {
            list(c, page, 2, r);
        }
        return true;
    }

    /** 45 lists 2 (guild members) and 3 (investors): st, byte list, byte page, short total, byte n, n x (int id, UTF name, UTF caption, byte status). */
    boolean list(StandInServer.Role c, int page, int kind, StandInServer.Reply r) throws IOException {
        if (kind != 2 && kind != 3) {
            return false; // friends and blacklist: OverlayArea's
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        if (kind == 2) {
            Guild g = guildOf(c);
            if (g == null) {
                r.frame(45, StandInServer.fail("你还没有加入帮会!"));
                return true;
            }
            for (int id : g.members) {
                StandInServer.Role m = server.roles.get(id);
                rows.add(new Object[] { id, m.name, id == g.leader ? "会长" : "会员" });
            }
        } else {
            int i = 1;
            for (Map.Entry<String, Integer> e : town(c.place).investors.entrySet()) {
                rows.add(new Object[] { i++, e.getKey(), "投资" + e.getValue() + "金币" });
            }
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(kind);
        o.writeByte(page);
        o.writeShort(rows.size());
        o.writeByte(rows.size());
        for (Object[] row : rows) {
            o.writeInt((Integer) row[0]);
            o.writeUTF((String) row[1]);
            o.writeUTF((String) row[2]);
            o.writeByte(1);
        }
        r.frame(45, o);
        return true;
    }

    /** 81 mode 0: leave the guild; the leader leaving ends it. */
    String leaveGuild(StandInServer.Role c, StandInServer.Reply r) throws IOException {
        Guild g = guildOf(c);
        if (g == null) {
            return "你还没有加入帮会!";
        }
        if (g.leader == c.id) {
            guilds.remove(g.id);
        } else {
            g.members.remove((Integer) c.id);
        }
        r.frame(81, StandInServer.ok());
        r.frame(11, guildFields(c));
        return null;
    }

    /** 120: the leader challenges another guild by name. */
    String challenge(StandInServer.Role c, String name, StandInServer.Reply r) throws IOException {
        Guild g = guildOf(c);
        if (g == null || g.leader != c.id) {
            return "只有帮会会长才可以发起帮会战争!";
        }
        Guild other = null;
        for (Guild x : guilds.values()) {
            if (x.name.equals(name) && x != g) {
                other = x;
            }
        }
        if (other == null) {
            return "没有这个帮会";
        }
        challenges.add(g.name + ">" + other.name);
        r.frame(120, StandInServer.ok());
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(0);
        o.writeUTF("已向" + other.name + "发出挑战");
        o.writeInt(0);
        r.frame(4, o);
        return null;
    }

    // ---- activities (110, 111, 53, 54, 34) ---------------------------------------------------------

    /** 110: st, 10 x UTF question. */
    static StandInServer.Out quiz() throws IOException {
        StandInServer.Out o = StandInServer.ok();
        for (int i = 0; i < 10; i++) {
            o.writeUTF("第" + (i + 1) + "题 " + QUIZ[i % QUIZ.length]);
        }
        return o;
    }

    /** 111: 10 answers (0 = no answer in time) -> 100 gold a right one, told as a notice (4). */
    String answer(StandInServer.Role c, byte[] answers, StandInServer.Reply r) throws IOException {
        int right = 0;
        for (int i = 0; i < 10; i++) {
            if (answers[i] == QUIZ_ANSWERS[i % QUIZ_ANSWERS.length]) {
                right++;
            }
        }
        quizScores.put(c.id, right);
        c.gold += 100 * right;
        r.frame(111, StandInServer.ok());
        r.frame(11, money(c));
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(0);
        o.writeUTF("答对" + right + "题,获得" + 100 * right + "金币");
        o.writeInt(0);
        r.frame(4, o);
        return null;
    }

    /** 53: st, byte n, n x (short id, UTF title, UTF text). */
    static StandInServer.Out events() throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(EVENTS.length);
        for (int i = 0; i < EVENTS.length; i++) {
            o.writeShort(i + 1);
            o.writeUTF(EVENTS[i]);
            o.writeUTF(EVENTS[i] + ": 本周末在海神港举行");
        }
        return o;
    }

    String join(StandInServer.Role c, int id, StandInServer.Reply r) throws IOException {
        if (id < 1 || id > EVENTS.length) {
            return "没有这个活动";
        }
        List<Integer> joined = listOf(joinedEvents, c.id);
        if (joined.contains(id)) {
            return "你已经参加了这个活动";
        }
        joined.add(id);
        r.frame(54, StandInServer.ok());
        return null;
    }

    /** 34: red-name points cleared for 100 x points 万 gold. */
    String clearRed(StandInServer.Role c, StandInServer.Reply r) throws IOException {
        int cost = red(c) * 1000000;
        if (red(c) == 0) {
            return "你没有红名点数";
        }
        if (cost > c.gold) {
            return "你没有足够的金币!";
        }
        c.gold -= cost;
        redPoints.put(c.id, 0);
        StandInServer.Out f = new StandInServer.Out();
        f.writeByte(1); f.writeInt(c.gold);
        f.writeByte(41); f.writeShort(0);
        r.frame(34, StandInServer.ok());
        r.frame(11, fields(2, f));
        return null;
    }
}
