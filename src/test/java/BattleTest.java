/*
 * These tests drive the real client from startup against the harness's server to exercise sea
 * battles. Helpers create a character, bring it to sea, and open a fight in one of three ways: the
 * social-menu search, sendSlotChoice with kind 0 or 1, or a server-queued opcode 118. Each test
 * then presses keys and compares the client's BattleScreen units, read by field name through
 * GameHarness.get, with the server's BattleArea fighters. Replies arrive asynchronously on the
 * event thread, so checks use waitFor. start resets the static NavMapScreen mode because a static
 * outlives each harness in the same JVM.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Battles (BattleScreen) from LMIDlet's start against the stand-in: started at sea by the search
 * (64 then 115 kind 2), a siege (115 kind 0) or an attack on another character (115 kind 1),
 * fought with the keys, ended back on the sea.
 */
public class BattleTest {
    GameHarness h;

    @Before
    public void start() throws Exception {
        h = GameHarness.start();
        java.lang.reflect.Field mode = NavMapScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.set(null, (byte) 0); // a static: a new start of the program has it 0
    }

    @After
    public void stop() {
        h.stop();
    }

    /** A new character of the account, put at sea (open water east of the port) before entering. */
    StandInServer.Role atSea(String user, int job) throws Exception {
        StandInServer.Role c = character(user, job);
        // Set before entering, because the server record decides whether entering lands in port or
        // at sea.
        c.atSea = true;
        c.place = 60 * 360 + 101;
        c.x = 240;
        c.y = 240;
        return c;
    }

    /** A new character of the account, in port. */
    StandInServer.Role character(String user, int job) throws Exception {
        // Must run before pick, since the character has to exist when the client asks for the
        // account's list.
        h.server.register(user, "secret1", "13800000000");
        return h.server.createRole(user, user, 0, job);
    }

    StandInServer.Item give(StandInServer.Role c, String name, int kind, int qty, int grade) {
        // Ids come from the server's counter, so every item handed out is distinct.
        StandInServer.Item it = new StandInServer.Item(h.server.nextItemId++, name, kind, 10, false, qty);
        it.grade = grade;
        c.bag.add(it);
        return it;
    }

    /** From the start to the sea with the account's first character. */
    NavMapScreen enter(String user) throws Exception {
        pick(user);
        return sea();
    }

    void pick(String user) throws Exception {
        h.roleMenu(user);
        // The first OK opens the account's characters. Waiting for flags 7 makes sure the list is
        // showing before the second OK picks its first row.
        h.press(GameHarness.OK);
        h.waitFor("the character list", () -> h.menu().flags == 7);
        h.press(GameHarness.OK);
    }

    NavMapScreen sea() throws Exception {
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen);
        h.settle();
        return (NavMapScreen) h.scene();
    }

    /** The social menu's 搜索 (64), then OK on the attack prompt (115 kind 2). */
    BattleScreen search() throws Exception {
        NavMapScreen sea = (NavMapScreen) h.scene();
        // BACK then OK starts the search. The prompt shows only after the reply arrives, so the
        // test waits for the sea's mode to become 1 before confirming.
        h.press(GameHarness.BACK);
        h.press(GameHarness.OK);
        h.waitFor("the attack prompt", () -> ((Number) GameHarness.get(sea, "mode")).intValue() == 1);
        h.press(GameHarness.OK);
        return battle();
    }

    /** 115's sender, run on the event thread as the menus that call it are (its reply is handled there after it). */
    void attack(int id, int kind) throws Exception {
        GameHarness.onEventThread(() -> h.engine().sendSlotChoice(id, (byte) kind));
    }

    BattleScreen battle() throws Exception {
        // The scene can already be a BattleScreen before enemyUnits is filled, so the wait checks
        // the array as well.
        h.waitFor("the battle", () -> h.scene() instanceof BattleScreen && GameHarness.get(h.scene(), "enemyUnits") != null);
        return (BattleScreen) h.scene();
    }

    /** Waits until the command menu is open (the player's turn, every effect played). */
    void awaitTurn(BattleScreen b) throws Exception {
        h.waitFor("the player's turn", () -> b.commandInputOpen);
    }

    static BattleScreen.Unit[] players(BattleScreen b) {
        return (BattleScreen.Unit[]) GameHarness.get(b, "playerUnits");
    }

    static BattleScreen.Unit[] enemies(BattleScreen b) {
        return (BattleScreen.Unit[]) GameHarness.get(b, "enemyUnits");
    }

    BattleArea.Battle fight(StandInServer.Role c) {
        return h.server.battle.battle(c.id);
    }

    static List<String> labels(BattleScreen b) {
        List<String> labels = new ArrayList<String>();
        for (Object item : (Object[]) GameHarness.get(b, "menuItems")) {
            labels.add((String) GameHarness.get(item, "label"));
        }
        return labels;
    }

    static int phase(BattleScreen b) {
        return (Byte) GameHarness.get(b, "menuPhase");
    }

    /** Waits until the client shows the unit's HP as the stand-in has it. */
    void awaitHp(BattleScreen.Unit unit, BattleArea.Fighter f) throws Exception {
        // The same two objects are re-read on every poll, so this waits until the client's copy
        // has caught up with the server's fighter.
        h.waitFor(f.name + "'s HP " + f.hp, () -> unit.hp == f.hp);
    }

    int commands() {
        int n = 0;
        // Iterates over a copy of the request list, so requests added meanwhile do not disturb the
        // loop; each 119 counts as one battle command or poll.
        for (int op : new ArrayList<Integer>(h.server.requests)) {
            n += op == 119 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void searchOpensTheBattleOverTheSeaAndARoundPlaysThroughTheWait() throws Exception {
        StandInServer.Role c = atSea("sailor", 0);
        NavMapScreen sea = enter("sailor");
        BattleScreen b = search();
        assertSame(sea, h.engine().previousScene);
        BattleScreen.Unit me = players(b)[0], pirate = enemies(b)[0];
        assertEquals(1, enemies(b).length);
        assertEquals("sailor", me.name);
        assertEquals("海盗1", pirate.name);
        assertNotNull(me.image);
        assertNotNull(pirate.image);
        awaitTurn(b);
        assertEquals(1, commands()); // the opening poll
        // The turn opens with more than 25 s left on the countdown;
        // countdownsEndAttacksTheFirstEnemy ends it by calling setDelay(30000).
        assertTrue((Long) GameHarness.get(b, "countdownMs") > 25000);

        // With a single enemy, UP fires without a target step. The shot takes 13 of the pirate's
        // 40 HP, leaving 27.
        h.press(GameHarness.UP); // the only enemy is attacked at once
        BattleArea.Battle f = fight(c);
        h.waitFor("the shot", () -> f.enemies.get(0).hp == 40 - 13);
        awaitHp(pirate, f.enemies.get(0));
        assertEquals(100, me.hp); // the enemies' turn comes with the poll after "wait"
        awaitTurn(b);
        // The pirate's return blow of 7 arrives with the next poll: 100 - 7 = 93.
        assertEquals(100 - 7, f.player.hp);
        assertEquals(f.player.hp, me.hp);
        // Three 119s in all: the opening poll, the attack, and the poll after the wait that brings
        // the enemy's turn.
        assertEquals(3, commands());
    }

    @Test
    public void anEnemyWithoutAnImageLeavesTheOthersPlaced() throws Exception {
        StandInServer.Role c = atSea("sailor", 0);
        enter("sailor");
        BattleArea.Fighter hidden = BattleArea.npc(1, "海盗", 1);
        hidden.image = -1; // a fight the server starts, its first ship with no image
        h.server.queue("sailor", 118, BattleArea.sides(BattleArea.of(c), BattleArea.ALIGN_SHIP,
                java.util.Arrays.asList(hidden, BattleArea.npc(2, "海盗", 1))));
        h.engine().idleTime = 10001; // the next tick's heartbeat brings it
        BattleScreen b = battle();
        BattleScreen.Unit seen = enemies(b)[1];
        // petX is set only once a ship is placed. A nonzero value shows that placing went past the
        // first, imageless ship: the second ship's x comes from row 1 of enemySlots2, and petX
        // sits just past its image.
        h.waitFor("the second ship placed", () -> seen.petX != 0);
        assertEquals(GameConfig.enemySlots2[1][0], seen.x);
        assertEquals(seen.x + seen.image.getWidth(), seen.petX);
    }

    @Test
    public void severalEnemiesAreChosenWithLeftAndRight() throws Exception {
        StandInServer.Role c = atSea("sailor", 0);
        enter("sailor");
        attack(1, 0); // 攻城 of the port
        BattleScreen b = battle();
        // A siege of the port gives three enemies of 60 HP each.
        assertEquals(3, enemies(b).length);
        awaitTurn(b);
        // With several enemies, UP opens target choice (phase 2) instead of firing, and BACK
        // returns to phase 0. Three RIGHT presses land on the last enemy.
        h.press(GameHarness.UP);
        assertEquals(2, phase(b));
        h.press(GameHarness.BACK);
        assertEquals(0, phase(b));
        h.press(GameHarness.UP);
        h.press(GameHarness.RIGHT, 3);
        assertSame(enemies(b)[2], GameHarness.get(b, "targetUnit"));
        // LEFT moves to the middle enemy, which OK then attacks: 60 - 9 = 51, and the other two
        // keep 60.
        h.press(GameHarness.LEFT);
        h.press(GameHarness.OK);
        BattleArea.Battle f = fight(c);
        h.waitFor("the shot", () -> f.enemies.get(1).hp < 60);
        assertEquals(60, f.enemies.get(0).hp);
        assertEquals(60 - 9, f.enemies.get(1).hp);
        assertEquals(60, f.enemies.get(2).hp);
    }

    @Test
    public void keysOneAndThreeShowEachSidesList() throws Exception {
        atSea("sailor", 0);
        enter("sailor");
        BattleScreen b = search();
        h.press(49);
        // Key 49 ('1') shows one side's list as viewMode 1. Key 51 ('3') shows the other as
        // viewMode 2, and a second 51 goes back to the battle view, 0.
        assertEquals(1, b.viewMode);
        h.press(51);
        assertEquals(2, b.viewMode);
        h.press(51);
        assertEquals(0, b.viewMode);
    }

    @Test
    public void countdownsEndAttacksTheFirstEnemy() throws Exception {
        StandInServer.Role c = atSea("sailor", 0);
        enter("sailor");
        attack(1, 0);
        BattleScreen b = battle();
        awaitTurn(b);
        b.setDelay(30000); // as the game loop calls it once 30 s have gone by
        // The command menu closes at once, and the automatic attack hits only enemy 0: 60 - 9 =
        // 51.
        assertFalse(b.commandInputOpen);
        BattleArea.Battle f = fight(c);
        h.waitFor("the shot", () -> f.enemies.get(0).hp < 60);
        assertEquals(60 - 9, f.enemies.get(0).hp);
        assertEquals(60, f.enemies.get(1).hp);
    }

    @Test
    public void skillListHoldsTheJobsLearnedSkillsAndEscapeEndsTheFightOnTheSea() throws Exception {
        StandInServer.Role c = character("sailor", 0);
        // Two points pay for both guild skills bought below.
        c.skillPoints = 2;
        pick("sailor");
        h.waitFor("the city", () -> h.scene() instanceof WorldScreen);
        h.settle();
        h.walkToSign(16, 20); // 公会
        for (int row = 0; row < 2; row++) { // 脱逃术, 英勇打击
            h.choose(1); // 学技能
            h.choose(row);
            h.choose(0); // 购买
            h.press(GameHarness.OK);
            h.settle();
            h.press(GameHarness.BACK);
        }
        // Slot 7 of abilityLevels holds 脱逃术 after the purchase.
        assertEquals(1, h.engine().abilityLevels[7]);
        synchronized (h.server) {
            h.engine().sendEnterRequest(); // leaves port as the port's menu does
        }
        NavMapScreen sea = sea();
        // Recorded to show that escaping leaves the ship where it was.
        int x = sea.player.x, y = sea.player.y;
        attack(1, 0); // 攻城: the ship lies off the port
        BattleScreen b = battle();
        BattleScreen.Unit me = players(b)[0], guard = enemies(b)[0];
        awaitTurn(b);
        // LEFT opens the skill list (phase 1), which shows each learned skill with its level in
        // learning order.
        h.press(GameHarness.LEFT);
        assertEquals(1, phase(b));
        assertEquals(java.util.Arrays.asList("脱逃术1级", "英勇打击1级"), labels(b));
        // DOWN and OK pick 英勇打击, and the next OK aims it at the first guard. It costs 10 MP (50 to
        // 40) and deals 15 + 10 - 6 = 19, taking the guard from 60 to 41.
        h.press(GameHarness.DOWN);
        h.press(GameHarness.OK);
        h.press(GameHarness.OK); // on the first guard
        h.waitFor("the skill's cost and blow", () -> me.mp == 50 - 10 && guard.hp == 60 - (15 + 10 - 6));
        h.waitFor("the guards' turn", () -> me.hp < 100);
        awaitHp(me, fight(c).player);
        awaitTurn(b);
        h.press(GameHarness.LEFT);
        // 脱逃术 heads the list, so LEFT and OK select it without moving down.
        h.press(GameHarness.OK); // 脱逃术
        h.waitFor("the sea again", () -> h.scene() == sea);
        // Escaping removes the server's battle, clears previousScene and keeps the position. The
        // server's MP stays at the 40 left by the strike.
        assertNull(fight(c));
        assertNull(h.engine().previousScene);
        assertEquals(x, sea.player.x);
        assertEquals(y, sea.player.y);
        assertEquals(40, c.mp);
    }

    @Test
    public void emptyListsSayNothingIsUsable() throws Exception {
        // Job 1 with an empty bag has neither skills nor items, so both lists open empty; menuKind
        // tells which message is shown.
        StandInServer.Role c = atSea("sailor", 1);
        c.bag.clear();
        enter("sailor");
        BattleScreen b = search();
        awaitTurn(b);
        h.press(GameHarness.LEFT);
        assertEquals(0, labels(b).size());
        assertEquals(0, (byte) (Byte) GameHarness.get(b, "menuKind")); // 无技能可用
        // OK on an empty list only returns to phase 0.
        h.press(GameHarness.OK);
        assertEquals(0, phase(b));
        h.press(GameHarness.RIGHT);
        assertEquals(0, labels(b).size());
        assertEquals(1, (byte) (Byte) GameHarness.get(b, "menuKind")); // 无道具可用
    }

    @Test
    public void itemListHoldsUsableKindsAndAWonFightPaysGoldAndTakesTheItems() throws Exception {
        StandInServer.Role c = atSea("sailor", 2);
        // Starting at 40 HP makes 伤药's heal visible: 40 to 90.
        c.hp = 40;
        give(c, "伤药", 26, 1, 1);
        give(c, "炸药", 28, 1, 2);
        NavMapScreen sea = enter("sailor");
        BattleScreen b = search();
        awaitTurn(b);
        h.press(GameHarness.RIGHT);
        // 小红药*5 is from the job's starting bag; the two given items follow in the order they were
        // given.
        assertEquals(java.util.Arrays.asList("小红药*5", "伤药", "炸药"), labels(b));
        h.press(GameHarness.DOWN);
        h.press(GameHarness.OK); // 伤药 goes to our only unit at once
        h.waitFor("the healing", () -> players(b)[0].hp == 90);
        awaitTurn(b);
        // The enemy's 7 follows in the same round: 90 - 7 = 83.
        assertEquals(90 - 7, players(b)[0].hp);
        h.press(GameHarness.RIGHT);
        assertEquals(java.util.Arrays.asList("小红药*5", "炸药"), labels(b)); // 伤药 went with its round
        h.press(GameHarness.DOWN);
        h.press(GameHarness.OK); // 炸药 goes to the only enemy: 60 damage
        h.waitFor("the sea again", () -> h.scene() == sea);
        // The win adds GOLD_PER_ENEMY to 1000, and the client shows 1050; the client's HP also
        // matches the server's.
        assertEquals(1000 + BattleArea.GOLD_PER_ENEMY, c.gold);
        assertEquals(1050, h.engine().gold);
        assertEquals(c.hp, h.engine().hp);
        List<String> bag = new ArrayList<String>();
        for (Object it : h.engine().inventory) {
            bag.add(((ItemRecord) it).label + "*" + ((ItemRecord) it).quantity);
        }
        // Both used items are gone, and only the three starting items remain.
        assertEquals("[铁炮*1, 布甲*1, 小红药*5]", bag.toString());
    }

    @Test
    public void defendHalvesTheEnemysBlow() throws Exception {
        StandInServer.Role c = atSea("sailor", 0);
        enter("sailor");
        BattleScreen b = search();
        awaitTurn(b);
        h.press(GameHarness.DOWN);
        awaitTurn(b);
        // Integer division: 7 / 2 = 3, so defending leaves 100 - 3 = 97.
        assertEquals(100 - 7 / 2, fight(c).player.hp);
        assertEquals(100 - 7 / 2, players(b)[0].hp);
    }

    @Test
    public void aLostFightLeavesTheShipWithOneHpAndLessGold() throws Exception {
        StandInServer.Role c = atSea("sailor", 0);
        // With 5 HP the first enemy reply sinks the ship (state 1). The loss leaves 1 HP and takes
        // 100 of the 1000 gold, on both server and client.
        c.hp = 5;
        NavMapScreen sea = enter("sailor");
        BattleScreen b = search();
        BattleScreen.Unit me = players(b)[0];
        awaitTurn(b);
        h.press(GameHarness.UP);
        h.waitFor("the fall", () -> me.state == 1);
        h.waitFor("the sea again", () -> h.scene() == sea);
        assertEquals(1, c.hp);
        assertEquals(900, c.gold);
        assertEquals(900, h.engine().gold);
        assertEquals(1, h.engine().hp);
    }

    @Test
    public void anotherCharacterIsFoughtFromItsStatsWithBothPets() throws Exception {
        StandInServer.Role c = atSea("sailor", 0);
        // Both sides equip a pet, so both units get a petImage.
        give(c, "小海豚", 45, 1, 1).equipped = true;
        h.server.register("rival", "secret1", "13800000001");
        StandInServer.Role rival = h.server.createRole("rival", "rival", 1, 1);
        rival.level = 2;
        rival.hp = 80;
        give(rival, "小海龟", 46, 1, 1).equipped = true;
        enter("sailor");
        attack(rival.id, 1); // 攻击 in the player list
        BattleScreen b = battle();
        BattleScreen.Unit me = players(b)[0], enemy = enemies(b)[0];
        assertNotNull(me.petImage);
        assertEquals("rival", enemy.name);
        assertEquals(2, enemy.level);
        assertEquals(80, enemy.hp);
        assertNotNull(enemy.petImage);
        awaitTurn(b);
        h.press(GameHarness.UP);
        BattleArea.Fighter f = fight(c).enemies.get(0);
        // 80 - 7 - 2 = 71 once both blows land.
        h.waitFor("the shots", () -> f.hp == 80 - (15 - 8) - (10 - 8)); // the player's, then the pet's
        awaitHp(enemy, f);
    }

    @Test
    public void noFightStartsInTheCity() throws Exception {
        h.enterGame("sailor", 0);
        // Kind 2 in the city is refused with a message, and the scene stays a WorldScreen.
        attack(1, 2);
        assertEquals("这里不能战斗", h.message());
        h.settle();
        assertTrue(h.scene() instanceof WorldScreen);
    }
}
