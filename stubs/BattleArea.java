// Part of the stand-in for the game server (stubs/, see StandInServer.java); the real server cannot be had.
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server: the handlers of battles (BattleScreen). A battle starts at sea (or in a
 * dungeon, which is also at sea) from 115: 0 a city's guards (siege), 1 another character, 2 a
 * pirate fleet (the target found by the search, 64, or any entity touched). Its plain rules:
 * damage = attack - defence (at least 1), halved while defending; an enemy-aimed item does 30 per
 * grade, an own-side one heals (kind 31 MP +30, else HP +50); a skill costs 10 MP and does
 * attack + 10 per level to its target, to every enemy when it has none, or heals that much on our
 * side; skill 7 escapes. The player's command (119) is answered with its results and "wait", and
 * an item it used with the item's new count (13); the next poll brings the enemies' turn. The end
 * (2) pushes the player's HP/MP/gold (11).
 */
class BattleArea {
    final StandInServer server;
    /** The fights going on, by role id. */
    final Map<Integer, Battle> battles = new LinkedHashMap<Integer, Battle>();
    int nextTarget = 1;

    static final int PLAYER_IMAGE = 1, ENEMY_IMAGE = 2;
    static final int ALIGN_PLAYER = 1, ALIGN_SHIP = 2;
    static final int GOLD_PER_ENEMY = 50;

    /** One side's unit: the player (its pet rides along), a rival character, a pirate or a guard. */
    static class Fighter {
        int id, image, pet, hp, maxHp, mp, maxMp, level, attack, defence, petAttack;
        String name;
        boolean defending;
    }

    static class Battle {
        StandInServer.Role role, rival;
        Fighter player;
        final List<Fighter> enemies = new ArrayList<Fighter>();
        int alignment;
        boolean enemiesToAct;
        /** The item the player's command used, for the 13 push with its round. */
        StandInServer.Item used;
    }

    BattleArea(StandInServer server) {
        this.server = server;
    }

    /** Answers op when it is this area's; false otherwise. */
    boolean handle(int op, String key, DataInputStream in, StandInServer.Reply r) throws IOException {
        switch (op) {
        case 64:
            search(server.need(key), r);
            return true;
        case 115:
            start(server.need(key), in, r);
            return true;
        case 119:
            command(server.need(key), in, r);
            return true;
        default:
            return false;
        }
    }

    /** The fight of a role, or null. */
    Battle battle(int roleId) {
        return battles.get(roleId);
    }

    // ---- 64: search -------------------------------------------------------------------------

    /** 64 -> st, short target id, UTF text: a pirate fleet near the ship. */
    void search(StandInServer.Session s, StandInServer.Reply r) throws IOException {
        StandInServer.Role c = s.role;
        if (c == null || !c.atSea) {
            r.frame(64, StandInServer.fail("只能在海上搜索"));
            return;
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeShort(nextTarget++);
        o.writeUTF("发现海盗船" + fleetSize(c) + "艘");
        r.frame(64, o);
    }

    /** A pirate fleet has one ship per level of the player, at most three. */
    static int fleetSize(StandInServer.Role c) {
        return Math.min(3, Math.max(1, c.level));
    }

    // ---- 115: start -----------------------------------------------------------------------------

    /** 115: int id, byte kind -> st, then push 118 (the two sides). */
    void start(StandInServer.Session s, DataInputStream in, StandInServer.Reply r) throws IOException {
        int id = in.readInt();
        int kind = in.readByte();
        StandInServer.Role c = s.role;
        String error = null;
        Battle b = new Battle();
        if (c == null || !c.atSea) {
            error = "这里不能战斗";
        } else if (battles.containsKey(c.id)) {
            error = "正在战斗中";
        } else if (kind == 0) {
            if (!server.cities.containsKey(id)) {
                error = "没有这个城市";
            }
            for (int i = 0; i < 3 && error == null; i++) {
                b.enemies.add(npc(i + 1, "守卫", 3));
            }
        } else if (kind == 1) {
            StandInServer.Role rival = server.roles.get(id);
            if (rival == null || rival == c) {
                error = "目标不存在";
            } else {
                b.rival = rival;
                b.enemies.add(of(rival));
            }
        } else if (kind == 2) {
            for (int i = 0; i < fleetSize(c); i++) {
                b.enemies.add(npc(i + 1, "海盗", 1));
            }
        } else {
            error = "目标不存在";
        }
        if (error != null) {
            r.frame(115, StandInServer.fail(error));
            return;
        }
        b.role = c;
        b.player = of(c);
        b.alignment = b.rival != null ? ALIGN_PLAYER : ALIGN_SHIP;
        battles.put(c.id, b);
        r.frame(115, StandInServer.ok());
        r.frame(118, sides(b.player, b.alignment, b.enemies));
    }

    /** 118: st, byte 1, the player's unit, byte alignment, byte n, n enemy units, then the images (1 player, 2 enemy). */
    static StandInServer.Out sides(Fighter player, int alignment, List<Fighter> enemies) throws IOException {
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(1);
        unit(o, player);
        o.writeByte(alignment);
        o.writeByte(enemies.size());
        for (Fighter f : enemies) {
            unit(o, f);
        }
        byte[][] images = { StandInArt.figure(new Color(0x3060c0)), StandInArt.figure(new Color(0xc03030)) };
        o.writeByte(images.length);
        for (int i = 0; i < images.length; i++) {
            o.writeShort(i + 1);
            o.writeShort(images[i].length);
            o.write(images[i]);
        }
        return o;
    }

    /** A character as a fighter, from its stats; its pet (a kind 45..47 item marked summoned) rides along. */
    static Fighter of(StandInServer.Role c) {
        Fighter f = new Fighter();
        f.id = c.id;
        f.name = c.name;
        f.image = PLAYER_IMAGE;
        f.hp = c.hp; f.maxHp = c.maxHp; f.mp = c.mp; f.maxMp = c.maxMp;
        f.level = c.level;
        f.attack = 10 + 5 * c.level;
        f.defence = 2 + 3 * c.level;
        for (StandInServer.Item it : c.bag) {
            if (it.kind >= 45 && it.kind <= 47 && it.equipped) {
                f.pet = 1;
                f.petAttack = 5 + 5 * it.grade;
            }
        }
        return f;
    }

    static Fighter npc(int id, String name, int level) {
        Fighter f = new Fighter();
        f.id = id;
        f.name = name + id;
        f.image = ENEMY_IMAGE;
        f.hp = f.maxHp = 30 + 10 * level;
        f.mp = f.maxMp = 0;
        f.level = level;
        f.attack = 8 + 4 * level;
        f.defence = 2 * level;
        return f;
    }

    /** 118's unit: int id, UTF name, short image, short pet, short hp, maxHp, mp, maxMp, byte level. */
    static void unit(StandInServer.Out o, Fighter f) throws IOException {
        o.writeInt(f.id);
        o.writeUTF(f.name);
        o.writeShort(f.image);
        o.writeShort(f.pet);
        o.writeShort(f.hp);
        o.writeShort(f.maxHp);
        o.writeShort(f.mp);
        o.writeShort(f.maxMp);
        o.writeByte(f.level);
    }

    // ---- 119: a command or a poll ---------------------------------------------------------------

    /**
     * 119: byte type (0 poll, 1 attack, 2 item, 3 skill, 4 defend), 1..3 int target, 2..3 int id ->
     * st, byte state (0 your turn, 1 wait, 2 over), byte n, n x entry.
     */
    void command(StandInServer.Session s, DataInputStream in, StandInServer.Reply r) throws IOException {
        Battle b = s.role == null ? null : battles.get(s.role.id);
        if (b == null) {
            r.frame(119, StandInServer.fail("战斗已结束"));
            return;
        }
        int type = in.readByte();
        int target = type >= 1 && type <= 3 ? in.readInt() : 0;
        int id = type == 2 || type == 3 ? in.readInt() : 0;
        StandInServer.Out entries = new StandInServer.Out();
        int[] n = { 0 };
        int state;
        if (type == 0) {
            state = b.enemiesToAct ? enemiesTurn(b, entries, n) : 0;
        } else if (b.enemiesToAct) {
            state = 1; // the enemies' turn is still to come
        } else {
            state = playerTurn(b, type, target, id, entries, n);
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(state);
        o.writeByte(n[0]);
        o.write(entries.bytes());
        r.frame(119, o);
        if (b.used != null) {
            r.frame(13, StandInServer.bagQty(b.used)); // the new count (0 removes it)
            b.used = null;
        }
        if (state == 2) {
            end(b, r);
        }
    }

    /** The player's command and its pet's follow-up; 2 when the fight is over, else 1 (the enemies act next). */
    int playerTurn(Battle b, int type, int target, int id, StandInServer.Out e, int[] n) throws IOException {
        Fighter p = b.player;
        Fighter aim = enemy(b, target);
        if (type == 4) {
            p.defending = true;
            entry(e, n, p, p, 16, 0, 0, "防御");
        } else if (type == 1) {
            hit(e, n, p, aim, 0, p.attack, "");
        } else if (type == 2) {
            StandInServer.Item it = usable(b.role, id);
            if (it == null) {
                entry(e, n, p, p, 10, 0, 0, "没有这个道具");
            } else {
                it.qty--;
                if (it.qty == 0) {
                    b.role.bag.remove(it);
                }
                b.used = it;
                if (target == p.id) {
                    boolean mana = it.kind == 31;
                    heal(e, n, p, mana ? 0 : 50, mana ? 30 : 0, mana ? 11 : 2, it.name);
                } else {
                    hit(e, n, p, aim, 8, 30 * it.grade + aim.defence, it.name);
                }
            }
        } else if (type == 3) {
            int level = id >= 0 && id < 20 ? server.city.skills(b.role)[id] : 0; // the levels CityArea teaches
            if (level <= 0) {
                entry(e, n, p, p, 10, 0, 0, "未学会此技能");
            } else if (id == 7) {
                entry(e, n, p, p, 10, 0, 0, "脱逃成功");
                return 2;
            } else if (p.mp < 10) {
                entry(e, n, p, p, 10, 0, 0, "MP不足");
            } else {
                p.mp -= 10;
                entry(e, n, p, p, 10, 0, -10, skillName(b.role.job, id));
                int power = p.attack + 10 * level;
                if (target == p.id) {
                    heal(e, n, p, power, 0, 3, "");
                } else if (target == 0) {
                    for (Fighter f : b.enemies) {
                        if (f.hp > 0) {
                            hit(e, n, p, f, 7, power, "");
                        }
                    }
                } else {
                    hit(e, n, p, aim, 9, power, "");
                }
            }
        }
        if (p.pet > 0 && type != 4) {
            Fighter next = enemy(b, 0);
            if (next != null) {
                hit(e, n, p, next, 1, p.petAttack, "宠物攻击");
            }
        }
        if (enemy(b, 0) == null) {
            return 2;
        }
        b.enemiesToAct = true;
        return 1;
    }

    /** Every living enemy attacks the player; 2 when the player is down, else 0 (the player's turn). */
    int enemiesTurn(Battle b, StandInServer.Out e, int[] n) throws IOException {
        Fighter p = b.player;
        for (Fighter f : b.enemies) {
            if (f.hp > 0 && p.hp > 0) {
                hit(e, n, f, p, 0, f.attack, "");
            }
        }
        p.defending = false;
        b.enemiesToAct = false;
        return p.hp > 0 ? 0 : 2;
    }

    /** The living enemy of that id, else the first living one, else null. */
    static Fighter enemy(Battle b, int id) {
        Fighter first = null;
        for (Fighter f : b.enemies) {
            if (f.hp > 0) {
                if (f.id == id) {
                    return f;
                }
                if (first == null) {
                    first = f;
                }
            }
        }
        return first;
    }

    /** An item of the bag usable in a fight (kinds 25, 26, 28, 30, 31). */
    static StandInServer.Item usable(StandInServer.Role c, int id) {
        for (StandInServer.Item it : c.bag) {
            int k = it.kind;
            if (it.id == id && it.qty > 0 && (k == 25 || k == 26 || k == 28 || k == 30 || k == 31)) {
                return it;
            }
        }
        return null;
    }

    static String skillName(int job, int id) {
        if (id < 10) {
            return GameEngine.passiveSkillNames[id];
        }
        String[][] names = { GameEngine.combatSkillNames, GameEngine.abilityNames, GameEngine.craftCategoryNames };
        return names[Math.max(0, Math.min(2, job))][id - 10];
    }

    static void hit(StandInServer.Out e, int[] n, Fighter actor, Fighter target, int behave, int power, String text)
            throws IOException {
        int damage = Math.max(1, power - target.defence);
        if (target.defending) {
            damage /= 2;
        }
        damage = Math.min(damage, target.hp);
        target.hp -= damage;
        entry(e, n, actor, target, behave, -damage, 0, text);
    }

    static void heal(StandInServer.Out e, int[] n, Fighter p, int hp, int mp, int behave, String text) throws IOException {
        int dh = Math.min(hp, p.maxHp - p.hp);
        int dm = Math.min(mp, p.maxMp - p.mp);
        p.hp += dh;
        p.mp += dm;
        entry(e, n, p, p, behave, dh, dm, text);
    }

    /** int actor, int target, byte behave, short hpDelta, short hp, short mpDelta, short mp, byte 0 state icons, UTF text. */
    static void entry(StandInServer.Out e, int[] n, Fighter actor, Fighter target, int behave, int hpDelta, int mpDelta,
            String text) throws IOException {
        e.writeInt(actor.id);
        e.writeInt(target.id);
        e.writeByte(behave);
        e.writeShort(hpDelta);
        e.writeShort(target.hp);
        e.writeShort(mpDelta);
        e.writeShort(target.mp);
        e.writeByte(0);
        e.writeUTF(text);
        n[0]++;
    }

    // ---- the end ------------------------------------------------------------------------------------

    /**
     * The fight's outcome goes into the characters: HP/MP (at least 1 HP left), gold for each enemy
     * downed, a lost fight costs a tenth of the gold; pushed as 11.
     */
    void end(Battle b, StandInServer.Reply r) throws IOException {
        battles.remove(b.role.id);
        StandInServer.Role c = b.role;
        int downed = 0;
        for (Fighter f : b.enemies) {
            if (f.hp <= 0) {
                downed++;
            }
        }
        c.hp = Math.max(1, b.player.hp);
        c.mp = b.player.mp;
        c.gold += b.player.hp > 0 ? downed * GOLD_PER_ENEMY : -c.gold / 10;
        if (b.rival != null) {
            b.rival.hp = Math.max(1, b.enemies.get(0).hp);
        }
        StandInServer.Out o = StandInServer.ok();
        o.writeByte(3);
        o.writeByte(1); o.writeInt(c.gold);
        o.writeByte(16); o.writeShort(c.hp);
        o.writeByte(18); o.writeShort(c.mp);
        r.frame(11, o);
    }
}
