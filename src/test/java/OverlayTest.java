/*
 * Exercises the in-game overlay menus on GameScreen after entering the city or the sea through
 * GameHarness. It checks both the engine's fields and the records the harness server keeps for the
 * user's role. Helpers open a menu with the left soft key (screen 1) or BACK (screen 2), move to a
 * row and press OK. screen() then waits until the wanted flags value shows with no response
 * pending, which keeps each step behind the server's reply. Static channel switches and the sea
 * mode are cleared before entering, so each test begins as a fresh start of the program would. me
 * is the server's own record of the role, so its fields reflect each request the server has
 * handled.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menus (GameScreen): left soft key the main menu, right soft key the social menu, # * 7 the chat. */
public class OverlayTest {
    /**
     * Raw key codes: -6 is the left soft key, and 35, 42 and 55 are the character codes of '#',
     * '*' and '7'.
     */
    static final int LEFT_SOFT = -6, HASH = 35, STAR = 42, SEVEN = 55;

    GameHarness h;
    /**
     * Set by enter or enterAtSea to the user's role on the server; tests read its bag, stats, gems
     * and channels after each request.
     */
    StandInServer.Role me;

    @Before
    public void start() throws Exception {
        h = GameHarness.start();
    }

    @After
    public void stop() {
        h.stop();
    }

    /**
     * The overlay lives on the engine's mapView: flags names the open screen, timer the cursor
     * row, and labels the rows shown.
     */
    GameScreen menu() {
        return h.engine().mapView;
    }

    void enter(int job) throws Exception {
        // the channel switches are static: a new start of the program has them all off
        Arrays.fill((byte[]) GameHarness.get(menu(), "toggleFlags"), (byte) 0);
        h.enterGame("sailor", job);
        // Fetched after entering, once the server has made the created role active.
        me = h.server.activeCharacter("sailor");
    }

    void screen(int flags) throws Exception {
        // Requires both the screen number and waitingResponse false. Checking flags alone could
        // pass while that screen's request is still in flight and its labels are not yet filled.
        h.waitFor("screen " + flags, () -> menu().flags == flags && !(Boolean) GameHarness.get(h.engine(), "waitingResponse"));
    }

    /** Moves the cursor to the row and presses OK. */
    void pick(int row) throws Exception {
        // Assumes the cursor is on row 0, as it is when a menu has just opened. For a menu already
        // in use, row() is needed instead.
        h.press(GameHarness.DOWN, row);
        h.press(GameHarness.OK);
        h.settle();
    }

    /** Moves the cursor to the row whatever row it is on and presses OK. */
    void row(int row) throws Exception {
        // Moves relative to timer: from row 3 to row 1 it presses UP twice, from 0 to 4 it presses
        // DOWN four times, and it presses nothing when the cursor is already there.
        int at = menu().timer;
        h.press(row < at ? GameHarness.UP : GameHarness.DOWN, Math.abs(row - at));
        h.press(GameHarness.OK);
        h.settle();
    }

    /** The opcode of the last frame waiting for the player's next request. */
    int lastPush(String player) {
        // Sessions are keyed by "player-" plus the name, and the first byte of a frame is its
        // opcode. If nothing is pending, get(-1) throws.
        java.util.List<byte[]> pending = h.server.sessions.get("player-" + player).pending;
        return pending.get(pending.size() - 1)[0];
    }

    void mainMenu(int row) throws Exception {
        // The wait for screen 1 must finish before pick moves the cursor; otherwise the presses
        // could land on the map.
        h.press(LEFT_SOFT);
        screen(1);
        pick(row);
    }

    void socialMenu(int row) throws Exception {
        // BACK on the map opens the social menu, screen 2.
        h.press(GameHarness.BACK);
        screen(2);
        pick(row);
    }

    /** Backs out of the menus until they are closed. */
    void close() throws Exception {
        // mapMode stays true while any overlay is open, and each BACK closes one level, so the
        // loop ends back on the map.
        while ((Boolean) GameHarness.get(h.engine(), "mapMode")) {
            h.press(GameHarness.BACK);
        }
    }

    String label(int i) {
        return menu().labels[i];
    }

    Vector chat() {
        return h.engine().chatLog;
    }

    String chatLine(int i) {
        // Each chat entry keeps its wrapped text in a lines array; only the first line is
        // returned, which covers the short lines these tests send.
        return ((String[]) GameHarness.get(chat().elementAt(i), "lines"))[0];
    }

    void say(int channel, String target, String text) throws Exception {
        // '#' opens ChatForm. Item 0 picks the channel by index, item 1 takes the target name and
        // item 2 the text. Nothing is awaited after sending, so callers wait for the line or read
        // the message box.
        h.press(HASH);
        Form form = h.form(ChatForm.class);
        GameHarness.choose(form, 0, channel);
        GameHarness.type(form, 1, target);
        GameHarness.type(form, 2, text);
        GameHarness.command(form, "sendCommand");
    }

    /** A 50 yuan prepaid card through the recharge menu (main menu row 6). */
    void card(String number, String password) throws Exception {
        // Row 5 of the recharge screen (18) opens screen 186, and OK there shows the card form.
        // The wait compares the current display with the static ProfileBuilderForm.instance by
        // identity.
        mainMenu(6);
        screen(18);
        pick(5);
        screen(186);
        h.press(GameHarness.OK);
        h.waitFor("the card form", () -> h.current() == ProfileBuilderForm.instance);
        Form form = ProfileBuilderForm.instance;
        GameHarness.type(form, 0, number);
        GameHarness.type(form, 1, password);
        GameHarness.command(form, "confirmCommand");
        h.settle();
    }

    /** The message box shows the text; OK closes it. */
    void ack(String text) throws Exception {
        // Asserts before pressing, so a box that has not appeared yet fails the test rather than
        // being skipped.
        assertEquals(text, h.message());
        h.press(GameHarness.OK);
    }

    /** The name typed into the one-line form (ProfileBuilderForm) the last choice opened, confirmed. */
    void name(String name) throws Exception {
        // Fills item 0 only; any other items on the form keep their contents.
        Form form = h.form(ProfileBuilderForm.class);
        GameHarness.type(form, 0, name);
        GameHarness.command(form, "confirmCommand");
        h.settle();
    }

    /** Private chat from a player's row: the form comes up on the private channel with the name filled in. */
    void privateChat(String name, String text) throws Exception {
        // Checks that item 1 already holds the player's name before the text is typed, so the row
        // itself must fill the target in.
        Form form = h.form(ChatForm.class);
        assertEquals(name, ((javax.microedition.lcdui.TextField) form.get(1)).getString());
        GameHarness.type(form, 2, text);
        GameHarness.command(form, "sendCommand");
        h.settle();
    }

    void gems() throws Exception {
        // Cards are marked paid first, so the 17-digit number with an 18-digit password succeeds.
        // OK closes the success box, and the engine's gems then read 550, the balance the later
        // shop and service tests spend from.
        h.server.overlay.markCardsPaid();
        card("12345678901234567", "123456789012345678");
        assertEquals("冲值成功", h.message());
        h.press(GameHarness.OK);
        assertEquals(550, h.engine().gems);
    }

    // ---- chat -------------------------------------------------------------------------

    @Test
    public void chatGoesToThePlayersOnTheChannelAndThePanelShowsIt() throws Exception {
        // mate joins the public channel before sailor enters. One log line with the [公] prefix,
        // plus exactly one pending frame for mate, show the text reached both. Key 7 then sets
        // channelIndex to 3, and '*' sets viewMode to 2.
        StandInServer.Role mate = h.server.overlay.addPlayer("mate", 1);
        enter(0);
        say(0, "", "hello");
        h.waitFor("the line", () -> chat().size() == 1);
        assertEquals("[公]sailor:hello", chatLine(0));
        assertEquals(1, h.server.sessions.get("player-mate").pending.size());
        h.press(SEVEN);
        assertEquals(3, h.engine().channelIndex);
        h.press(STAR);
        assertEquals(2, h.engine().viewMode);
    }

    @Test
    public void chatOnATeamOrToSomeoneAbsentIsRefused() throws Exception {
        // Channel 3 naming an absent player and channel 4 without a team are both refused with
        // message boxes, and the chat log stays empty.
        enter(0);
        say(3, "nobody", "hi");
        assertEquals("nobody不在线", h.message());
        h.press(GameHarness.OK);
        say(4, "", "hi");
        assertEquals("没有加入队伍!", h.message());
        assertEquals(0, chat().size());
    }

    @Test
    public void chatPanelSwitchAndChannelSettingsFromTheSocialMenu() throws Exception {
        // toggleFlags is the overlay's copy of the three channel switches, all 1 on first open.
        // LEFT on the first row clears public, and OK saves the change: both the server role and
        // the engine's channelSwitches then read 6. Turning public back on and leaving with BACK
        // discards that edit, so reopening shows the saved 0,1,1. With public off, only the region
        // line reaches the log.
        enter(0);
        socialMenu(3); // 聊天频道 (搜索 is hidden in the city)
        screen(25);
        pick(1);       // 切换聊天屏
        assertEquals(2, h.engine().viewMode);
        socialMenu(4); // 常用设置
        screen(26);
        pick(0);
        screen(261);
        assertArrayEquals(new byte[] { 1, 1, 1 }, (byte[]) GameHarness.get(menu(), "toggleFlags"));
        h.press(GameHarness.LEFT); // public off
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(6, me.channels);
        assertEquals(6, h.engine().channelSwitches);
        row(0);
        screen(261);
        h.press(GameHarness.LEFT); // public on again, then back out without saving
        h.press(GameHarness.BACK);
        screen(26);
        row(0);
        screen(261);
        assertArrayEquals(new byte[] { 0, 1, 1 }, (byte[]) GameHarness.get(menu(), "toggleFlags")); // as saved
        say(0, "", "public");
        say(1, "", "region");
        h.waitFor("the region line", () -> chat().size() == 1);
        assertEquals("[区]sailor:region", chatLine(0));
    }

    // ---- player info --------------------------------------------------------------------------

    @Test
    public void assignPointsThenTheStatsPageShowsThemAndNoneAreLeft() throws Exception {
        // On screen 117 the third row is the stat that five RIGHT presses raise by all five free
        // points. On the server it goes to 10, and both the server and the engine are left with 0
        // points. The stats page (112) shows the new value at label 6, and a second assign attempt
        // reports that no points are left.
        enter(0);
        mainMenu(0);
        screen(11);
        pick(5);       // 配属性点
        screen(117);
        h.press(GameHarness.DOWN, 2);
        h.press(GameHarness.RIGHT, 5); // all five points on 体质
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(10, me.stats[2]);
        assertEquals(0, me.points);
        assertEquals(0, h.engine().attributePoints);
        h.press(GameHarness.BACK);
        screen(11);
        pick(0);       // 个人属性
        screen(112);
        assertEquals("HP/MHP ：100/150", label(2));
        assertEquals("体质 ：10", label(6));
        h.press(GameHarness.BACK);
        screen(11);
        pick(5);
        assertEquals("没有可分配的属性点!", h.message());
    }

    @Test
    public void equipmentShipAndFigurePages() throws Exception {
        // Pages 111, 113 and 116 are read by fixed label index, so any change to row order on
        // those pages breaks these checks. The figure page draws a single layer for this new role.
        enter(0);
        mainMenu(0);
        screen(11);
        pick(1);
        screen(111);
        assertEquals("胸甲：布甲", label(1));
        assertEquals("火炮：铁炮", label(11));
        h.press(GameHarness.BACK);
        pick(2);
        screen(113);
        assertEquals("舰船名称：小帆船", label(0));
        assertEquals("舰船速度：2", label(2));
        assertEquals("舱位/最大舱位：10 / 100", label(6));
        assertEquals("货物1: 小麦(1) * 10", label(7));
        h.press(GameHarness.BACK);
        pick(4);
        screen(116);
        assertEquals(1, ((Object[]) GameHarness.get(menu(), "figureLayers")).length);
    }

    @Test
    public void currentQuestIsShownAndAbandoned() throws Exception {
        // With no quest, the quest row only shows a message. The test then stores quest 1 on the
        // server and sets the engine's questId by hand. Abandoning through screens 114 and 115
        // must clear both, leaving questId at -1.
        enter(0);
        mainMenu(0);
        screen(11);
        pick(3);
        assertEquals("没有任务!", h.message());
        h.press(GameHarness.OK);
        h.server.city.quests.put(me.id, 1);
        h.engine().questId = 1; // as the city's accept (33/1) leaves it
        pick(0);
        screen(114);
        assertEquals("当前任务: 第1号任务", label(0));
        h.press(GameHarness.OK);
        screen(115);
        h.press(GameHarness.OK);
        h.settle();
        assertFalse(h.server.city.quests.containsKey(me.id));
        assertEquals(-1, h.engine().questId);
    }

    // ---- bag ---------------------------------------------------------------------------------------

    @Test
    public void bagUnequipsEquipsAndDecomposes() throws Exception {
        // A leading * marks an equipped item in the bag list. After unequipping, the action list
        // changes to five entries. Decomposing appends a fragment to the end of the server bag,
        // and that fragment then shows under the materials category (row 2).
        enter(0);
        mainMenu(1);
        screen(12);
        pick(0);
        screen(121);
        assertEquals("*铁炮", label(0));
        pick(0);
        screen(122);
        assertEquals("卸下", label(0));
        pick(0);
        h.waitFor("unequipped", () -> "铁炮".equals(label(0)));
        assertFalse(me.bag.get(0).equipped);
        pick(0);
        screen(122);
        assertEquals(Arrays.asList("装备", "查看", "分解", "丢弃", "邮寄"), Arrays.asList(menu().labels));
        pick(2);      // 分解
        h.waitFor("decomposed", () -> "*布甲".equals(label(0)));
        assertEquals("铁炮碎片", me.bag.get(me.bag.size() - 1).name);
        h.press(GameHarness.BACK);
        screen(12);
        pick(2);      // 合成材料
        screen(121);
        assertEquals("铁炮碎片", label(0));
    }

    @Test
    public void bagUsesViewsAndDiscardsAfterConfirming() throws Exception {
        // Using one potion drops its first column value to 4. Discarding after the confirm screen
        // 124 empties the category and leaves two items in the server bag, and row 3 then has
        // nothing to list.
        enter(0);
        mainMenu(1);
        screen(12);
        pick(1);      // 辅助道具
        screen(121);
        pick(0);
        screen(122);
        assertEquals(Arrays.asList("查看", "使用", "丢弃", "邮寄"), Arrays.asList(menu().labels));
        pick(1);      // 使用
        h.waitFor("one used", () -> "4".equals(((String[]) GameHarness.get(menu(), "columnValues"))[0]));
        pick(0);
        pick(0);      // 查看
        screen(123);
        assertTrue(label(0).startsWith("小红药"));
        h.press(GameHarness.BACK);
        pick(0);
        pick(2);      // 丢弃
        screen(124);
        h.press(GameHarness.OK);
        h.settle();
        screen(12);   // the category is empty now
        assertEquals(2, me.bag.size());
        pick(3);
        assertEquals("没有此类道具!", h.message());
    }

    @Test
    public void bagMailsAnItemAsAPackage() throws Exception {
        // Mailing the only aid item to mate through MessageForm leaves two items both in the
        // server bag and in the engine's inventory.
        h.server.overlay.addPlayer("mate", 1);
        enter(0);
        mainMenu(1);
        screen(12);
        pick(1);
        screen(121);
        pick(0);
        pick(3);      // 邮寄
        Form form = h.form(MessageForm.class);
        GameHarness.type(form, 0, "mate");
        GameHarness.command(form, "sendCommand");
        h.settle();
        assertEquals(2, me.bag.size());
        assertEquals(2, h.engine().inventory.size());
    }

    // ---- quit, help and skills -------------------------------------------------------------------------------

    @Test
    public void quitGoesBackToTheMenu() throws Exception {
        // Teaming with mate through the player list lets key 49, the character code of '1', show
        // the team panel. Quitting through screen 19 must return to GameMenuScreen and clear
        // showNearby.
        h.server.overlay.addPlayer("mate", 1);
        enter(0);
        socialMenu(0); // 玩家列表
        screen(22);
        row(0);
        row(0);      // 组队
        ack("mate加入了队伍");
        close();
        h.press(49); // the team panel
        assertTrue(h.engine().showNearby);
        mainMenu(7);
        screen(19);
        h.press(GameHarness.OK);
        h.waitFor("the main menu", () -> h.scene() instanceof GameMenuScreen);
        assertFalse(h.engine().showNearby);
    }

    @Test
    public void helpPageAndSkillList() throws Exception {
        // The help page lists the game site, and its OK returns to the social menu rather than to
        // the map. A job 1 role starts with a single skill at level 1.
        enter(1);
        socialMenu(5);
        screen(27);
        assertTrue(Arrays.asList(menu().labels).contains("wap.game.example"));
        h.press(GameHarness.OK);
        screen(2);
        h.press(GameHarness.BACK);
        mainMenu(2);
        screen(13);
        assertEquals(Arrays.asList("交涉 1级"), Arrays.asList(menu().labels));
    }

    // ---- recharge ---------------------------------------------------------------------------------

    @Test
    public void rechargeIsUnpaidAndTheCardFormChecksItsDigits() throws Exception {
        // Direct recharge fails while unpaid. A 16-digit card number fails the form's own check.
        // The 17-digit number passes that check, but the server reports the card unpaid and adds
        // no gems.
        enter(0);
        mainMenu(6);
        screen(18);
        pick(2);      // 直充5元
        screen(181);
        h.press(GameHarness.OK);
        assertEquals("冲值失败", h.message());
        h.press(GameHarness.OK);
        close();
        card("1234567890123456", "123456789012345678");
        assertEquals("卡号或者密码不正确!", h.message());
        h.press(GameHarness.OK);
        close();
        card("12345678901234567", "123456789012345678");
        assertEquals("充值卡未付款,充值失败", h.message());
        assertEquals(0, me.gems);
    }

    // ---- diamond shop --------------------------------------------------------------------------------

    @Test
    public void diamondShopBuysAndViews() throws Exception {
        // After the 550-gem recharge, buying the pet on screen 163 leaves 400 gems, so the pet
        // costs 150 here. It is appended to the server bag.
        enter(0);
        gems();
        close();
        mainMenu(5);
        screen(16);
        pick(2);      // 宠物
        screen(161);
        assertEquals("小海豚", label(0));
        pick(0);
        pick(1);      // 查看
        screen(164);
        h.press(GameHarness.OK);
        screen(161);
        pick(0);
        pick(0);      // 购买
        screen(163);
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(400, h.engine().gems);
        assertEquals("小海豚", me.bag.get(me.bag.size() - 1).name);
    }

    @Test
    public void servicesRenameForGemsAndTradeGemsForGold() throws Exception {
        // Renaming is refused with no gems. After the 550 recharge it leaves 350, so it costs 200.
        // Trading 2 gems for gold leaves 348 and adds 2000 to the starting 1000 gold, which is
        // 1000 gold per gem in this trace.
        enter(0);
        mainMenu(5);
        screen(16);
        pick(4);      // 服务
        screen(17);
        pick(0);      // 修改昵称
        Form form = h.form(ProfileBuilderForm.class);
        GameHarness.type(form, 0, "captain");
        GameHarness.command(form, "confirmCommand");
        assertEquals("没有足够的钻石!", h.message());
        h.press(GameHarness.OK);
        close();
        gems();
        close();
        mainMenu(5);
        pick(4);
        pick(0);
        form = h.form(ProfileBuilderForm.class);
        GameHarness.type(form, 0, "captain");
        GameHarness.command(form, "confirmCommand");
        h.settle();
        assertEquals("captain", h.engine().name);
        assertEquals(350, me.gems);
        pick(1);      // 钻石换金币
        screen(171);
        h.press(GameHarness.UP); // 1 -> 2 diamonds
        h.press(GameHarness.OK);
        screen(172);
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(348, me.gems);
        assertEquals(1000 + 2000, h.engine().gold);
    }

    // ---- pets -------------------------------------------------------------------------------------

    @Test
    public void petFromTheBagIsSummonedRenamedAndDismissed() throws Exception {
        // Naming fails until a pet is summoned. Summoning from screen 141 marks the server item
        // equipped. Naming renames both that item and the engine's last inventory record.
        // Dismissing clears equipped on the server and bit 0 of the record's flags.
        enter(0);
        gems();
        close();
        mainMenu(5);
        row(2);      // 宠物
        screen(161);
        row(0);
        row(0);      // 购买
        h.press(GameHarness.OK);
        h.settle();
        StandInServer.Item pet = me.bag.get(me.bag.size() - 1);
        close();
        mainMenu(3);
        screen(14);
        row(2);      // 宠物取名: none summoned yet
        name("飞飞");
        ack("没有召唤宠物!");
        row(0);      // 召唤宠物
        screen(141);
        assertEquals("小海豚", label(0));
        row(0);
        screen(14);
        assertTrue(pet.equipped);
        row(2);
        name("飞飞");
        assertEquals("飞飞", pet.name);
        assertEquals("飞飞", ((ItemRecord) h.engine().inventory.lastElement()).label);
        row(1);      // 解散宠物
        h.settle();
        assertFalse(pet.equipped);
        assertEquals(0, ((ItemRecord) h.engine().inventory.lastElement()).flags & 1);
    }

    // ---- team -------------------------------------------------------------------------------------

    @Test
    public void teamInviteByNameListMemberInfoAndLeave() throws Exception {
        // The server keeps a team as a list of ids with the inviter first. Leaving removes the
        // team for both players, after which the team list shows the no-team message again.
        StandInServer.Role mate = h.server.overlay.addPlayer("mate", 1);
        enter(0);
        mainMenu(4);
        screen(15);
        row(1);      // 队伍列表
        ack("没有加入队伍!");
        row(0);      // 组队邀请
        name("mate");
        ack("mate加入了队伍");
        assertEquals(Arrays.asList(me.id, mate.id), h.server.overlay.team(me.id));
        row(1);
        screen(151);
        assertEquals(Arrays.asList("mate"), Arrays.asList(menu().labels));
        row(0);
        screen(152);
        assertTrue(label(0).startsWith("mate 等级:1"));
        h.press(GameHarness.BACK);
        h.press(GameHarness.BACK);
        screen(15);
        row(2);      // 退出队伍
        assertNull(h.server.overlay.team(me.id));
        assertNull(h.server.overlay.team(mate.id));
        row(1);
        ack("没有加入队伍!");
    }

    // ---- the players around ------------------------------------------------------------------------

    @Test
    public void playersAroundArePagedAndTheirRowsInviteChatShowAndList() throws Exception {
        // Fourteen other players fill a first page of 13 rows and a second page of one. The same
        // player is then teamed, messaged, inspected, befriended and blacklisted from its row,
        // ending with it in both the friend and black lists.
        for (int i = 0; i < 14; i++) {
            h.server.overlay.addPlayer("p" + i, 1);
        }
        enter(0);
        StandInServer.Role p0 = h.server.overlay.roleNamed("p0");
        socialMenu(0); // 玩家列表 (搜索 is hidden in the city)
        screen(22);
        assertEquals(13, menu().labels.length);
        h.press(GameHarness.RIGHT); // the next page comes from the stand-in (46)
        h.waitFor("page 2", () -> menu().labels.length == 1);
        assertEquals("p13", label(0));
        h.press(GameHarness.LEFT);
        h.waitFor("page 1", () -> menu().labels.length == 13);
        row(0);
        screen(221);
        assertEquals(Arrays.asList("组队", "私聊", "查看信息", "查看形象", "加为好友", "加黑名单"), Arrays.asList(menu().labels));
        row(0);      // 组队
        ack("p0加入了队伍");
        assertEquals(Arrays.asList(me.id, p0.id), h.server.overlay.team(me.id));
        row(1);      // 私聊
        privateChat("p0", "hi");
        assertEquals(71, lastPush("p0"));
        row(2);      // 查看信息
        screen(222);
        h.waitFor("the info", () -> label(0).startsWith("p0 等级:1"));
        h.press(GameHarness.BACK);
        row(0);
        row(3);      // 查看形象
        screen(223);
        assertEquals(1, ((Object[]) GameHarness.get(menu(), "figureLayers")).length);
        h.press(GameHarness.BACK);
        row(0);
        row(4);      // 加为好友
        ack("已添加好友p0");
        row(5);      // 加黑名单
        ack("已加入黑名单p0");
        assertEquals(Arrays.asList(p0.id), h.server.overlay.friends(me.id));
        assertEquals(Arrays.asList(p0.id), h.server.overlay.blacklist(me.id));
    }

    /** From the start into the game at sea: a new character of the user's (and the others given) in the block at x, y. */
    void enterAtSea(int x, int y, StandInServer.Role... others) throws Exception {
        // The sea mode is static, so it is reset by reflection, and the channel switches are
        // cleared as in enter. The user's role is created directly on the server. It is then
        // placed, with any others given, at sea in one block at x, y before the role menu loads,
        // so select finds them all there.
        java.lang.reflect.Field mode = NavMapScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.set(null, (byte) 0); // the sea's mode is static: a new start of the program begins sailing
        Arrays.fill((byte[]) GameHarness.get(menu(), "toggleFlags"), (byte) 0);
        h.server.register("sailor", "secret1", "13800000000");
        me = h.server.createRole("sailor", "sailor", 0, 0);
        // copyOf pads others with one empty slot, which me then fills, so the loop places every
        // given role and the user's own.
        StandInServer.Role[] all = Arrays.copyOf(others, others.length + 1);
        all[others.length] = me;
        for (StandInServer.Role c : all) {
            c.atSea = true;
            c.place = 60 * 360 + 100; // the port's block
            c.x = x;
            c.y = y;
        }
        h.roleMenu("sailor");
        h.press(GameHarness.OK);
        h.waitFor("the character list", () -> h.menu().flags == 7);
        h.press(GameHarness.OK);
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen);
        h.settle();
    }

    @Test
    public void aShipAroundAtSeaCanBeAttacked() throws Exception {
        // At sea the player list is social row 1, and a nearby ship's first action is attack,
        // which sends request 115.
        enterAtSea(240, 240, h.server.overlay.addPlayer("rival", 0));
        socialMenu(1); // 玩家列表
        screen(22);
        assertEquals("rival", label(0));
        row(0);
        screen(221);
        assertEquals("攻击", label(0));
        row(0);
        h.waitFor("the attack", () -> h.server.requests.contains(115));
    }

    // ---- friends and blacklist ----------------------------------------------------------------------

    @Test
    public void friendAndBlacklistAddedByNameListedUsedAndRemoved() throws Exception {
        // Adding an unknown name is refused. A listed friend's rows are team, private chat and
        // delete, and deleting leads back to an empty list. The blacklist follows the same path,
        // with delete as its only action.
        StandInServer.Role mate = h.server.overlay.addPlayer("mate", 1);
        enter(0);
        socialMenu(1); // 好友列表
        screen(23);
        row(1);      // 加好友
        name("nobody");
        ack("没有这个玩家");
        row(1);
        name("mate");
        ack("已添加好友mate");
        row(0);      // 查看
        screen(231);
        assertEquals(Arrays.asList("mate 在线"), Arrays.asList(menu().labels));
        row(0);
        screen(232);
        row(0);      // 组队
        ack("mate加入了队伍");
        assertEquals(Arrays.asList(me.id, mate.id), h.server.overlay.team(me.id));
        row(1);      // 私聊
        privateChat("mate", "hi");
        assertEquals(71, lastPush("mate"));
        row(2);      // 删除
        screen(231);
        assertEquals(0, menu().labels.length);
        assertTrue(h.server.overlay.friends(me.id).isEmpty());
        close();
        socialMenu(2); // 黑名单
        screen(24);
        row(1);      // 加入黑名单
        name("mate");
        ack("已加入黑名单mate");
        row(0);
        screen(241);
        assertEquals(Arrays.asList("mate 在线"), Arrays.asList(menu().labels));
        row(0);
        screen(242);
        row(0);      // 删除
        screen(241);
        assertEquals(0, menu().labels.length);
        assertTrue(h.server.overlay.blacklist(me.id).isEmpty());
    }

    // ---- forum ------------------------------------------------------------------------------------

    String[] labels() {
        return menu().labels;
    }

    /**
     * A body of 70 letters cycling a to z is posted. Its first page starts with "sailor:abc", and
     * the second holds the last 17 letters, from the b at index 53 to the r at index 69. posY
     * reads 2, and posX becomes 1 after RIGHT, which matches two pages with the second shown.
     * Earliest replies list "one" before "two", and latest replies list them the other way round.
     */
    @Test
    public void forumPostsAThreadReadsItsPagesAndListsRepliesBothWays() throws Exception {
        enter(0);
        socialMenu(6); // 官方论坛
        screen(3);
        assertEquals("0.综合讨论", label(0));
        row(0);
        screen(31);
        assertEquals(Arrays.asList("0.欢迎来到论坛"), Arrays.asList(labels()));
        row(0);
        screen(32);
        row(0);      // 发表新帖
        Form form = h.form(ProfileBuilderForm.class);
        GameHarness.type(form, 0, "船期");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 70; i++) {
            text.append((char) ('a' + i % 26));
        }
        GameHarness.type(form, 1, text.toString());
        GameHarness.command(form, "confirmCommand");
        h.settle();
        ack("发帖成功");
        h.press(GameHarness.BACK); // the thread list as it was
        screen(31);
        h.press(GameHarness.BACK); // the boards, fetched again
        screen(3);
        row(0);
        screen(31);
        assertEquals("1.船期", label(1));
        row(1);
        screen(32);
        row(1);      // 查看内容
        screen(33);
        assertEquals(2, menu().posY);
        assertTrue(String.join("", labels()).startsWith("sailor:abc"));
        h.press(GameHarness.RIGHT);
        h.waitFor("page 2", () -> menu().posX == 1);
        assertEquals("bcdefghijklmnopqr", String.join("", labels()));
        h.press(GameHarness.BACK);
        screen(31);
        row(1);
        for (String reply : new String[] { "one", "two" }) {
            row(2);  // 回复本贴
            Form r = h.form(ProfileBuilderForm.class);
            GameHarness.type(r, 0, reply);
            GameHarness.command(r, "confirmCommand");
            h.settle();
            ack("回帖成功");
        }
        row(3);      // 最早回复
        screen(34);
        assertEquals(Arrays.asList("0.sailor:one", "1.sailor:two"), Arrays.asList(labels()));
        row(1);
        screen(35);
        assertEquals("sailor:two", label(0));
        h.press(GameHarness.BACK);
        screen(34);
        h.press(GameHarness.BACK); // the board's threads
        screen(31);
        row(1);
        row(4);      // 最新回复
        screen(34);
        assertEquals(Arrays.asList("0.sailor:two", "1.sailor:one"), Arrays.asList(labels()));
    }

    // ---- the city menu at sea ------------------------------------------------------------------------

    /** The city's menu over the sea, once the blocked ship has lost its speed: till then each tick opens it anew. */
    void cityMenu() throws Exception {
        h.waitFor("the city's menu", () -> menu().flags == 21 && (Boolean) GameHarness.get(h.engine(), "mapMode")
                && ((NavMapScreen) h.scene()).player.speed == 0);
    }

    @Test
    public void aShipHaltedAtAPortAsksTheCitysInfoAndLaysSiege() throws Exception {
        // Starting at y 330, four UP presses run the ship into the port's island. After the city
        // info box closes the menu, one more UP reopens it. Siege sends request 115, and the
        // server opens a battle for the role.
        enterAtSea(240, 330);
        h.press(GameHarness.UP, 4); // north into the port's island
        cityMenu();
        row(1);       // 城市信息
        ack("海神港 港口城市");
        h.press(GameHarness.UP); // the menu closed: one more push against the shore opens it again
        cityMenu();
        row(2);       // 攻城
        h.waitFor("the siege", () -> h.server.requests.contains(115));
        assertNotNull(h.server.battle.battle(me.id));
    }
}
