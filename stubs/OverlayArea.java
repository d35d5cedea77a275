// Part of the stand-in for the game server (stubs/, see StandInServer.java); the real server cannot be had.
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in server: the handlers of the in-game menus (GameScreen): player info, bag, pets, team, diamond shop, friends, chat, forum, recharge. */
class OverlayArea {
    final StandInServer server;

    /** A forum post: a thread (parent 0) or a reply to one. */
    static class Post {
        int id, board, parent;
        String title, text;
    }

    /** A diamond shop article: shop list type (5 equipment, 6 scrolls, 7 pets, 8 clothes, 10 instances). */
    static class Article {
        int id, type, kind, price;
        String name, text;

        Article(int id, int type, String name, int kind, int price, String text) {
            this.id = id; this.type = type; this.name = name; this.kind = kind; this.price = price; this.text = text;
        }
    }

    static final String[] BOARDS = { "综合讨论", "新手指南", "建议反馈" };
    static final int RENAME_GEMS = 200, GOLD_PER_GEM = 1000;

    final Map<Integer, List<Integer>> friends = new HashMap<Integer, List<Integer>>();
    final Map<Integer, List<Integer>> blacklist = new HashMap<Integer, List<Integer>>();
    /** Role id -> its team (the same list object for every member). */
    final Map<Integer, List<Integer>> teams = new HashMap<Integer, List<Integer>>();
    final Map<String, Integer> nearbyPage = new HashMap<String, Integer>();
    final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
    final Map<Integer, Article> shop = new LinkedHashMap<Integer, Article>();
    int nextPostId = 1;
    boolean cardsPaid;

    OverlayArea(StandInServer server) {
        this.server = server;
        post(1, 0, "欢迎来到论坛", "GM:欢迎各位船长!");
        shop(701, 6, "回城卷轴", 30, 10, "使用后回到最近的城市");
        shop(702, 5, "钻石火炮", 1, 100, "攻击+20");
        shop(703, 7, "小海豚", 45, 150, "可召唤的宠物");
        shop(704, 7, "鹦鹉", 46, 120, "可召唤的宠物");
        shop(705, 8, "水手服", 70, 80, "时装");
        shop(706, 10, "海盗洞穴", 40, 50, "副本入场券");
    }

    void shop(int id, int type, String name, int kind, int price, String text) {
        shop.put(id, new Article(id, type, name, kind, price, text));
    }

    Post post(int board, int parent, String title, String text) {
        Post p = new Post();
        p.id = nextPostId++;
        p.board = board;
        p.parent = parent;
        p.title = title;
        p.text = text;
        posts.put(p.id, p);
        return p;
    }

    // ---- for tests ---------------------------------------------------------------------------

    /** The only way a prepaid card (10) is accepted: a test's own call. */
    public synchronized void markCardsPaid() {
        cardsPaid = true;
    }

    /** Another player, logged in (a session no client reads) and in the given city. Tests call it to set up company. */
    public StandInServer.Role addPlayer(String name, int city) {
        synchronized (server) {
            server.register(name, "secret1", "13800000000");
            StandInServer.Role c = server.createRole(name, name, 0, 0);
            c.place = city;
            StandInServer.Session s = new StandInServer.Session();
            s.key = "player-" + name;
            s.account = server.accounts.get(name);
            s.role = c;
            server.sessions.put(s.key, s);
            return c;
        }
    }

    public synchronized List<Integer> friends(int role) {
        return list(friends, role);
    }

    public synchronized List<Integer> blacklist(int role) {
        return list(blacklist, role);
    }

    public synchronized List<Integer> team(int role) {
        return teams.get(role);
    }

    public synchronized List<Post> posts() {
        return new ArrayList<Post>(posts.values());
    }

    // ---- dispatch ----------------------------------------------------------------------------

    static final java.util.Set<Integer> MINE = new java.util.HashSet<Integer>(java.util.Arrays.asList(
            10, 24, 25, 33, 35, 40, 41, 42, 44, 45, 46, 47, 48, 49, 55, 70, 72, 75, 76, 77, 78, 79, 81));

    /** Answers op when it is this area's; false otherwise (the stream is then left unread). */
    boolean handle(int op, String key, DataInputStream in, StandInServer.Reply r) throws IOException {
        if (!MINE.contains(op)) {
            return false;
        }
        in.reset(); // to the payload's start (its stream's mark is 0)
        StandInServer.Session s = server.need(key);
        StandInServer.Role c = s.role;
        switch (op) {
        case 10:
            card(c, in, r);
            return true;
        case 24: {
            int type = in.readByte();
            if (type != 5 && type != 6 && type != 7 && type != 8 && type != 10) {
                break;
            }
            shopPage(type, in.readByte(), r);
            return true;
        }
        case 25:
            if (!shop.containsKey((int) in.readShort())) {
                break; // the city's wares
            }
            in.reset();
            buy(c, in, r);
            return true;
        case 33: {
            int mode = in.readByte();
            if (mode != 2 && mode != 3) {
                break; // asking for and accepting a quest are the city's
            }
            Integer quest = server.city.quests.get(c.id);
            if (quest == null) {
                r.frame(33, StandInServer.fail("没有任务!"));
                return true;
            }
            StandInServer.Out o = StandInServer.ok();
            o.writeByte(mode == 3 ? 3 : 1); // 3: the menu's text page, else the message box
            o.writeUTF(mode == 3 ? "当前任务: 第" + quest + "号任务" : "已放弃任务");
            r.frame(33, o);
            if (mode == 2) {
                server.city.quests.remove(c.id);
                StandInServer.Out f = new StandInServer.Out();
                f.writeByte(40);
                f.writeInt(-1);
                r.frame(11, CityArea.fields(1 + server.city.questPlaces(c, f), f));
            }
            return true;
        }
        case 35:
            cityInfo(in, r);
            return true;
        case 40:
            rename(c, in, r);
            return true;
        case 41:
            int who = in.readInt();
            r.frame(41, figureFrame(who == 0 ? c : server.roles.get(who)));
            return true;
        case 42:
            assignPoints(c, in, r);
            return true;
        case 44: {
            int id = in.readInt();
            String name = in.readUTF();
            int action = in.readByte();
            if (action == 4 || action == 5) {
                break; // guild members are the city's
            }
            named(s, id, name, action, r);
            return true;
        }
        case 45: {
            int page = in.readByte();
            int list = in.readByte();
            if (list != 0 && list != 1) {
                break; // guild and investor lists are the city's
            }
            playerList(c, list, page, r);
            return true;
        }
        case 46:
            morePlayers(s, in.readByte(), r);
            return true;
        case 47:
            info(in.readInt(), r);
            return true;
        case 48: {
            int id = in.readInt();
            StandInServer.Item it = item(c, id);
            Article a = shop.get(id);
            if (it == null && a == null) {
                break;
            }
            StandInServer.Out o = StandInServer.ok();
            o.writeUTF(it != null ? it.name + " 价格:" + it.price + " 耐久:" + it.durability + " 数量:" + it.qty : a.name + " " + a.text);
            o.writeByte(0);
            r.frame(48, o);
            return true;
        }
        case 49: {
            StandInServer.Item it = item(c, in.readInt());
            in.readByte();
            int action = in.readByte();
            if (action == 5) {
                break; // repair is the city's
            }
            if (it == null) {
                r.frame(49, StandInServer.fail("没有这个道具"));
                return true;
            }
            itemAction(c, it, action, r);
            return true;
        }
        case 55:
            exchange(c, in.readInt(), r);
            return true;
        case 70:
            chat(s, in.readUTF(), in.readUTF(), in.readByte(), r);
            return true;
        case 72:
            c.channels = in.readByte();
            r.frame(72, StandInServer.ok());
            r.frame(11, server.attributes(c));
            return true;
        case 75:
            boards(in.readByte(), r);
            return true;
        case 76: {
            int board = in.readInt();
            threads(76, board, 0, 1, in.readByte(), r);
            return true;
        }
        case 77: {
            int thread = in.readInt();
            int order = in.readByte();
            threads(77, posts.containsKey(thread) ? posts.get(thread).board : 0, thread, order, in.readByte(), r);
            return true;
        }
        case 78:
            read(in.readInt(), in.readInt(), in.readByte(), r);
            return true;
        case 79:
            write(c, in.readInt(), in.readInt(), in.readUTF(), in.readUTF(), r);
            return true;
        case 81: {
            if (in.readByte() != 1) {
                break; // leaving a guild is the city's
            }
            leaveTeam(c);
            r.frame(81, StandInServer.ok());
            return true;
        }
        default:
            return false;
        }
        in.reset();
        return false;
    }

    /** The first place the client learns of the players around: on entering a city. */
    void arrive(StandInServer.Session s, StandInServer.Reply r) throws IOException {
        nearbyPage.put(s.key, 0);
        r.frame(15, nearby(s, 0));
    }

    /**
     * The mover arrived or left: the others in the city or sea area where the mover is now, or was (atSea, place),
     * get their players-around page again with their next request (StandInServer.handle).
     */
    void announce(StandInServer.Role mover, boolean atSea, int place) {
        for (StandInServer.Session s : server.sessions.values()) {
            StandInServer.Role c = s.role;
            if (c != null && c != mover && (near(c, atSea, place) || near(c, mover.atSea, mover.place))) {
                s.playersChanged = true;
            }
        }
    }

    /** 15 as the session's screen has it: the city's page it is on, or the ships around at sea. */
    StandInServer.Out playersAround(StandInServer.Session s) throws IOException {
        return s.role.atSea ? server.sea.ships(s.role) : nearby(s, nearbyPage.containsKey(s.key) ? nearbyPage.get(s.key) : 0);
    }

    /** Whether c is in the city, or at sea in the 3x3 blocks around the block, of (atSea, place). */
    static boolean near(StandInServer.Role c, boolean atSea, int place) {
        if (c.atSea != atSea) {
            return false;
        }
        return atSea ? Math.abs(c.place / 360 - place / 360) <= 1 && Math.abs(c.place % 360 - place % 360) <= 1 : c.place == place;
    }

    // ---- player (33, 40, 41, 42, 47) -----------------------------------------------------------

    void assignPoints(StandInServer.Role c, DataInputStream in, StandInServer.Reply r) throws IOException {
        int[] add = new int[6];
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            add[i] = in.readByte();
            if (add[i] < 0) {
                r.frame(42, StandInServer.fail("属性点不正确"));
                return;
            }
            sum += add[i];
        }
        if (sum == 0 || sum > c.points) {
            r.frame(42, StandInServer.fail("没有可分配的属性点!"));
            return;
        }
        for (int i = 0; i < 6; i++) {
            c.stats[i] += add[i];
        }
        c.points -= sum;
        c.maxHp += 10 * add[2]; // 体质
        r.frame(42, StandInServer.ok());
        r.frame(11, server.attributes(c));
    }

    /** 41: byte n, n x (short x, short y, short len, PNG): a layer per equipped armour piece. */
    StandInServer.Out figureFrame(StandInServer.Role c) throws IOException {
        if (c == null) {
            return StandInServer.fail("没有这个玩家");
        }
        List<StandInServer.Item> worn = new ArrayList<StandInServer.Item>();
        for (StandInServer.Item it : c.bag) {
            if (it.equipped && it.kind >= 2 && it.kind <= 10) {
                worn.add(it);
            }
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(worn.size());
        for (int i = 0; i < worn.size(); i++) {
            byte[] png = StandInArt.figure(new Color(0x204080 + 0x302010 * i));
            o.writeShort(60);
            o.writeShort(40 + 30 * i);
            o.writeShort(png.length);
            o.write(png);
        }
        return o;
    }

    void info(int id, StandInServer.Reply r) throws IOException {
        StandInServer.Role c = server.roles.get(id);
        if (c == null) {
            r.frame(47, StandInServer.fail("没有这个玩家"));
            return;
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeUTF(c.name + " 等级:" + c.level + " 职业:" + GameEngine.jobNames[c.job] + " HP:" + c.hp + "/" + c.maxHp);
        r.frame(47, o);
    }

    /** 40: int pet item (0 = the character, for 200 gems), UTF name. */
    void rename(StandInServer.Role c, DataInputStream in, StandInServer.Reply r) throws IOException {
        int id = in.readInt();
        String name = in.readUTF().trim();
        if (name.length() == 0 || name.length() > 8) {
            r.frame(40, StandInServer.fail("名称不合法"));
            return;
        }
        if (id == 0) {
            if (c.gems < RENAME_GEMS) {
                r.frame(40, StandInServer.fail("没有足够的钻石!"));
                return;
            }
            for (StandInServer.Role other : server.roles.values()) {
                if (other.name.equals(name)) {
                    r.frame(40, StandInServer.fail("角色名已存在"));
                    return;
                }
            }
            c.gems -= RENAME_GEMS;
            c.name = name;
            r.frame(40, StandInServer.ok());
            r.frame(11, server.attributes(c));
            return;
        }
        StandInServer.Item pet = item(c, id);
        if (pet == null || pet.kind < 45 || pet.kind > 47 || !pet.equipped) {
            r.frame(40, StandInServer.fail("没有召唤宠物!"));
            return;
        }
        pet.name = name;
        r.frame(40, StandInServer.ok());
        StandInServer.Out o = inventory(5, pet);
        o.writeUTF(name);
        r.frame(13, o);
    }

    // ---- bag (31, 48, 49) ------------------------------------------------------------------------

    static StandInServer.Item item(StandInServer.Role c, int id) {
        for (StandInServer.Item it : c.bag) {
            if (it.id == id) {
                return it;
            }
        }
        return null;
    }

    /** A 13 frame of one entry: action, int item id; the caller writes the value. */
    static StandInServer.Out inventory(int action, StandInServer.Item it) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(1);
        o.writeByte(action);
        o.writeInt(it.id);
        return o;
    }

    static StandInServer.Out flagsFrame(StandInServer.Item it) throws IOException {
        StandInServer.Out o = inventory(2, it);
        o.writeByte(StandInServer.flags(it));
        return o;
    }

    /** 49: 0 equip (a pet: summon), 1 unequip (dismiss), 2 discard, 3 use, 4 decompose. */
    void itemAction(StandInServer.Role c, StandInServer.Item it, int action, StandInServer.Reply r) throws IOException {
        boolean pet = it.kind >= 45 && it.kind <= 47;
        List<StandInServer.Item> changed = new ArrayList<StandInServer.Item>();
        switch (action) {
        case 0:
            if (it.kind > 11 && !pet) {
                r.frame(49, StandInServer.fail("不能装备"));
                return;
            }
            int worn = 0;
            for (StandInServer.Item other : c.bag) {
                boolean sameSlot = pet ? other.kind >= 45 && other.kind <= 47 : other.kind == it.kind;
                if (other != it && other.equipped && sameSlot && (it.kind != 11 || ++worn >= 2)) {
                    other.equipped = false;
                    changed.add(other);
                }
            }
            it.equipped = true;
            changed.add(it);
            break;
        case 1:
            it.equipped = false;
            changed.add(it);
            break;
        case 2:
            if (it.equipped) {
                r.frame(49, StandInServer.fail("请先卸下装备"));
                return;
            }
            c.bag.remove(it);
            it.qty = 0;
            r.frame(49, StandInServer.ok());
            r.frame(13, StandInServer.bagQty(it));
            return;
        case 3:
            if (it.kind < 25 || it.kind >= 35) {
                r.frame(49, StandInServer.fail("不能使用"));
                return;
            }
            c.hp = Math.min(c.maxHp, c.hp + 50);
            if (--it.qty == 0) {
                c.bag.remove(it);
            }
            r.frame(49, StandInServer.ok());
            r.frame(13, StandInServer.bagQty(it));
            r.frame(11, server.attributes(c));
            return;
        case 4: {
            if (it.kind >= 25 || it.equipped) {
                r.frame(49, StandInServer.fail(it.equipped ? "请先卸下装备" : "不能分解"));
                return;
            }
            c.bag.remove(it);
            it.qty = 0;
            StandInServer.Item part = new StandInServer.Item(server.nextItemId++, it.name + "碎片", 35, it.price / 4, false, 1);
            c.bag.add(part);
            r.frame(49, StandInServer.ok());
            r.frame(13, StandInServer.bagQty(it));
            r.frame(13, StandInServer.bagAdd(part));
            return;
        }
        default:
            r.frame(49, StandInServer.fail("不能这样做"));
            return;
        }
        r.frame(49, StandInServer.ok());
        for (StandInServer.Item x : changed) {
            r.frame(13, flagsFrame(x));
        }
    }

    StandInServer.Role roleNamed(String name) {
        for (StandInServer.Role c : server.roles.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    // ---- diamond shop and recharge (10, 24, 25, 55) -----------------------------------------------

    void shopPage(int type, int page, StandInServer.Reply r) throws IOException {
        List<Article> list = new ArrayList<Article>();
        for (Article a : shop.values()) {
            if (a.type == type) {
                list.add(a);
            }
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(type);
        o.writeByte(page);
        o.writeShort(list.size());
        int from = Math.min(page * 13, list.size()), to = Math.min(from + 13, list.size());
        o.writeByte(to - from);
        for (Article a : list.subList(from, to)) {
            o.writeShort(a.id);
            o.writeUTF(a.name);
            o.writeByte(a.kind);
            o.writeInt(a.price);
            o.writeByte(1);
        }
        r.frame(24, o);
    }

    /** 25: short id, byte kind, short qty. */
    void buy(StandInServer.Role c, DataInputStream in, StandInServer.Reply r) throws IOException {
        Article a = shop.get((int) in.readShort());
        in.readByte();
        int qty = in.readShort();
        if (a == null || qty < 1) {
            r.frame(25, StandInServer.fail("没有这个商品"));
            return;
        }
        if (c.gems < a.price * qty) {
            r.frame(25, StandInServer.fail("没有足够的钻石!"));
            return;
        }
        c.gems -= a.price * qty;
        StandInServer.Item it = new StandInServer.Item(server.nextItemId++, a.name, a.kind, a.price, false, qty);
        c.bag.add(it);
        r.frame(25, StandInServer.ok());
        r.frame(11, server.attributes(c));
        r.frame(13, StandInServer.bagAdd(it));
    }

    void exchange(StandInServer.Role c, int gems, StandInServer.Reply r) throws IOException {
        if (gems < 1 || gems > c.gems) {
            r.frame(55, StandInServer.fail("你没有足够的钻石!"));
            return;
        }
        c.gems -= gems;
        c.gold += gems * GOLD_PER_GEM;
        r.frame(55, StandInServer.ok());
        r.frame(11, server.attributes(c));
    }

    /** 10: UTF card, UTF password, byte 1 (50 yuan) / 2 (100 yuan) -> byte status, text when not 0 (no checkResult). */
    void card(StandInServer.Role c, DataInputStream in, StandInServer.Reply r) throws IOException {
        in.readUTF();
        in.readUTF();
        int type = in.readByte();
        if (!cardsPaid) {
            StandInServer.Out o = new StandInServer.Out();
            o.writeByte(1);
            o.writeUTF("充值卡未付款,充值失败");
            r.frame(10, o);
            return;
        }
        c.gems += type == 2 ? 1200 : 550;
        r.frame(10, StandInServer.ok());
        r.frame(11, server.attributes(c));
    }

    // ---- social: nearby, friends, blacklist, team (15, 44, 45, 46, 47, 81, 100) ----------------------

    List<StandInServer.Role> around(StandInServer.Role me) {
        List<StandInServer.Role> list = new ArrayList<StandInServer.Role>();
        for (StandInServer.Session s : server.sessions.values()) {
            StandInServer.Role c = s.role;
            if (c != null && c != me && c.atSea == me.atSea && c.place == me.place) {
                list.add(c);
            }
        }
        return list;
    }

    /** 15: byte page, short total, byte n, n x (int id, UTF name, byte gender, short x, short y, byte ship, UTF guild, byte level, int block, byte tier). */
    StandInServer.Out nearby(StandInServer.Session s, int page) throws IOException {
        List<StandInServer.Role> list = around(s.role);
        int from = Math.min(page * 13, list.size()), to = Math.min(from + 13, list.size());
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(page);
        o.writeShort(list.size());
        o.writeByte(to - from);
        for (StandInServer.Role c : list.subList(from, to)) {
            unit(o, c);
        }
        return o;
    }

    /** One player of a 15 push. */
    static void unit(StandInServer.Out o, StandInServer.Role c) throws IOException {
        o.writeInt(c.id);
        o.writeUTF(c.name);
        o.writeByte(c.gender);
        o.writeShort(c.x);
        o.writeShort(c.y);
        o.writeByte(0);
        o.writeUTF("");
        o.writeByte(c.level);
        o.writeInt(c.place);
        o.writeByte(0);
    }

    /** 46: byte 1 previous / 0 next page of the players around. */
    void morePlayers(StandInServer.Session s, int direction, StandInServer.Reply r) throws IOException {
        int page = nearbyPage.containsKey(s.key) ? nearbyPage.get(s.key) : 0;
        int pages = (around(s.role).size() + 12) / 13;
        page = Math.max(0, Math.min(pages - 1, page + (direction == 1 ? -1 : 1)));
        nearbyPage.put(s.key, page);
        r.frame(46, StandInServer.ok());
        r.frame(15, nearby(s, page));
    }

    static List<Integer> list(Map<Integer, List<Integer>> map, int role) {
        List<Integer> l = map.get(role);
        if (l == null) {
            l = new ArrayList<Integer>();
            map.put(role, l);
        }
        return l;
    }

    /** 44: int id (0 = by name), UTF name, byte action (0 friend+, 1 friend-, 2 black+, 3 black-, 6 team invite), byte page. */
    void named(StandInServer.Session s, int id, String name, int action, StandInServer.Reply r) throws IOException {
        StandInServer.Role me = s.role;
        StandInServer.Role other = id != 0 ? server.roles.get(id) : roleNamed(name);
        if (other == null || other == me) {
            r.frame(44, StandInServer.fail("没有这个玩家"));
            return;
        }
        List<Integer> target = action <= 1 ? list(friends, me.id) : list(blacklist, me.id);
        String done;
        switch (action) {
        case 0:
        case 2:
            if (target.contains(other.id)) {
                r.frame(44, StandInServer.fail(other.name + (action == 0 ? "已经是好友" : "已经在黑名单中")));
                return;
            }
            target.add(other.id);
            done = (action == 0 ? "已添加好友" : "已加入黑名单") + other.name;
            break;
        case 1:
        case 3:
            target.remove((Integer) other.id);
            done = null;
            break;
        case 6:
            if (!online(other)) {
                r.frame(44, StandInServer.fail(other.name + "不在线"));
                return;
            }
            if (teams.get(other.id) != null) {
                r.frame(44, StandInServer.fail(other.name + "已经在队伍中"));
                return;
            }
            List<Integer> team = teams.get(me.id);
            if (team == null) {
                team = new ArrayList<Integer>();
                team.add(me.id);
                teams.put(me.id, team);
            }
            team.add(other.id);
            teams.put(other.id, team);
            done = other.name + "加入了队伍";
            break;
        default:
            r.frame(44, StandInServer.fail("不能这样做"));
            return;
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeInt(other.id);
        o.writeByte(action == 1 ? 1 : action == 3 ? 3 : 0);
        r.frame(44, o);
        if (done != null) {
            r.frame(4, notice(done));
        }
        if (action == 6) {
            pushTeam(teams.get(me.id));
        }
    }

    static StandInServer.Out notice(String text) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(0);
        o.writeUTF(text);
        o.writeInt(0);
        return o;
    }

    boolean online(StandInServer.Role c) {
        return sessionOf(c) != null;
    }

    StandInServer.Session sessionOf(StandInServer.Role c) {
        for (StandInServer.Session s : server.sessions.values()) {
            if (s.role == c) {
                return s;
            }
        }
        return null;
    }

    static void push(StandInServer.Session s, int op, StandInServer.Out o) throws IOException {
        StandInServer.Reply r = new StandInServer.Reply();
        r.frame(op, o);
        s.pending.add(r.bytes.toByteArray());
    }

    /** 100 to every member: byte n, n x (int id, UTF name, byte level, short hp, maxHp, mp, maxMp, short x, short y, int block); the others only. */
    void pushTeam(List<Integer> team) throws IOException {
        for (int member : team) {
            StandInServer.Session s = sessionOf(server.roles.get(member));
            if (s == null) {
                continue;
            }
            StandInServer.Out o = StandInServer.ok();
            o.writeByte(team.size() - 1);
            for (int id : team) {
                StandInServer.Role c = server.roles.get(id);
                if (id == member) {
                    continue;
                }
                o.writeInt(c.id);
                o.writeUTF(c.name);
                o.writeByte(c.level);
                o.writeShort(c.hp);
                o.writeShort(c.maxHp);
                o.writeShort(c.mp);
                o.writeShort(c.maxMp);
                o.writeShort(c.x);
                o.writeShort(c.y);
                o.writeInt(c.place);
            }
            push(s, 100, o);
        }
    }

    void leaveTeam(StandInServer.Role c) throws IOException {
        List<Integer> team = teams.remove(c.id);
        if (team == null) {
            return;
        }
        team.remove((Integer) c.id);
        if (team.size() == 1) {
            teams.remove(team.get(0)); // the last one left has no team
        }
        pushTeam(team);
    }

    /** 45: st, byte list, byte page, short total, byte n, n x (int id, UTF name, UTF caption, byte status 0 online). */
    void playerList(StandInServer.Role me, int which, int page, StandInServer.Reply r) throws IOException {
        List<Integer> ids = which == 0 ? list(friends, me.id) : list(blacklist, me.id);
        int from = Math.min(page * 13, ids.size()), to = Math.min(from + 13, ids.size());
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(which);
        o.writeByte(page);
        o.writeShort(ids.size());
        o.writeByte(to - from);
        for (int id : ids.subList(from, to)) {
            StandInServer.Role c = server.roles.get(id);
            o.writeInt(c.id);
            o.writeUTF(c.name);
            o.writeUTF(online(c) ? "在线" : "离线");
            o.writeByte(online(c) ? 0 : 1);
        }
        r.frame(45, o);
    }

    // ---- chat (70, 71, 72) -------------------------------------------------------------------------

    /** 70: UTF target, UTF text, byte channel -> st; the line goes as 71 to everyone on the channel, the sender included. */
    void chat(StandInServer.Session s, String target, String text, int channel, StandInServer.Reply r) throws IOException {
        StandInServer.Role me = s.role;
        List<StandInServer.Session> to = new ArrayList<StandInServer.Session>();
        String line = me.name + ":" + text;
        switch (channel) {
        case 1:
        case 2:
            for (StandInServer.Session other : server.sessions.values()) {
                StandInServer.Role c = other.role;
                boolean here = channel == 1 || c != null && c.atSea == me.atSea && c.place == me.place;
                if (c != null && here && (c.channels >> (channel - 1) & 1) == 1) {
                    to.add(other);
                }
            }
            break;
        case 3:
            r.frame(70, StandInServer.fail("你还没有加入帮会"));
            return;
        case 4: {
            StandInServer.Role other = roleNamed(target);
            if (other == null || !online(other)) {
                r.frame(70, StandInServer.fail(target + "不在线"));
                return;
            }
            if (list(blacklist, other.id).contains(me.id)) {
                r.frame(70, StandInServer.fail(target + "拒绝了你的消息"));
                return;
            }
            to.add(s);
            to.add(sessionOf(other));
            line = me.name + "对" + other.name + "说:" + text;
            break;
        }
        case 6: {
            List<Integer> team = teams.get(me.id);
            if (team == null) {
                r.frame(70, StandInServer.fail("没有加入队伍!"));
                return;
            }
            for (int id : team) {
                StandInServer.Session other = sessionOf(server.roles.get(id));
                if (other != null) {
                    to.add(other);
                }
            }
            break;
        }
        default:
            r.frame(70, StandInServer.fail("没有这个频道"));
            return;
        }
        r.frame(70, StandInServer.ok());
        for (StandInServer.Session other : to) {
            if (other.role != null && list(blacklist, other.role.id).contains(me.id)) {
                continue;
            }
            StandInServer.Out o = StandInServer.ok();
            o.writeByte(1);
            o.writeUTF(line);
            o.writeByte(channel);
            o.writeInt(channel == 4 ? 0xff80ff : 0xffffff);
            push(other, 71, o);
        }
    }

    // ---- forum (75..79) ------------------------------------------------------------------------------

    void boards(int page, StandInServer.Reply r) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(0);
        o.writeByte(BOARDS.length);
        o.writeByte(BOARDS.length);
        for (int i = 0; i < BOARDS.length; i++) {
            o.writeInt(i + 1);
            o.writeUTF(BOARDS[i]);
        }
        r.frame(75, o);
    }

    /** 76 (threads of a board) / 77 (replies of a thread, order 1 earliest first, 2 latest first): byte page, short total, byte n, n x (int id, UTF title). */
    void threads(int op, int board, int parent, int order, int page, StandInServer.Reply r) throws IOException {
        List<Post> list = new ArrayList<Post>();
        for (Post p : posts.values()) {
            if (p.board == board && p.parent == parent) {
                list.add(order == 2 ? 0 : list.size(), p);
            }
        }
        int from = Math.min(page * 13, list.size()), to = Math.min(from + 13, list.size());
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(page);
        o.writeShort(list.size());
        o.writeByte(to - from);
        for (Post p : list.subList(from, to)) {
            o.writeInt(p.id);
            o.writeUTF(p.title);
        }
        r.frame(op, o);
    }

    static final int PAGE_CHARS = 60;

    /** 78: int board, int post, byte page -> byte page, byte pages, UTF text of that page. */
    void read(int board, int id, int page, StandInServer.Reply r) throws IOException {
        Post p = posts.get(id);
        if (p == null) {
            r.frame(78, StandInServer.fail("帖子不存在"));
            return;
        }
        int pages = Math.max(1, (p.text.length() + PAGE_CHARS - 1) / PAGE_CHARS);
        page = Math.max(0, Math.min(pages - 1, page));
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(page);
        o.writeByte(pages);
        o.writeUTF(p.text.substring(page * PAGE_CHARS, Math.min(p.text.length(), (page + 1) * PAGE_CHARS)));
        r.frame(78, o);
    }

    /** 79: int board, int thread (0 = a new thread), UTF content, UTF title. */
    void write(StandInServer.Role c, int board, int thread, String content, String title, StandInServer.Reply r) throws IOException {
        if (board < 1 || board > BOARDS.length || thread != 0 && !posts.containsKey(thread) || content.length() == 0) {
            r.frame(79, StandInServer.fail("发帖失败"));
            return;
        }
        String head = thread == 0 ? title : c.name + ":" + content;
        post(board, thread, head.length() > 12 ? head.substring(0, 12) : head, c.name + ":" + content);
        r.frame(79, StandInServer.ok());
        r.frame(4, notice(thread == 0 ? "发帖成功" : "回帖成功"));
    }

    // ---- the city menu at sea (35) -------------------------------------------------------------------

    void cityInfo(DataInputStream in, StandInServer.Reply r) throws IOException {
        StandInServer.City city = server.cities.get((int) in.readShort());
        if (city == null) {
            r.frame(35, StandInServer.fail("没有这个城市"));
            return;
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeUTF(city.name + " 港口城市");
        r.frame(35, o);
    }
}
