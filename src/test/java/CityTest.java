/*
 * These tests drive the client from startup through each building of the city against the
 * harness's server. A test enters the game, walks to a sign given as a tile, picks rows with
 * choose, and checks the screen's flags, labels and prompt against server records. Setup goes
 * straight into server fields between key presses. Confirmation reads client fields by name, after
 * settle or waitFor lets the replies land. The first test also starts the harness a second time to
 * show that images stored on the phone are reused.
 */
import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The city (WorldScreen) and its jobs, from LMIDlet's start against the stand-in server. */
public class CityTest {
    GameHarness h;

    @Before
    public void start() throws Exception {
        h = GameHarness.start();
    }

    @After
    public void stop() {
        h.stop();
    }

    WorldScreen city() {
        return (WorldScreen) h.scene();
    }

    StandInServer.Role role(String user) {
        return h.server.activeCharacter(user);
    }

    ActorSprite walker() {
        return (ActorSprite) GameHarness.get(city(), "player");
    }

    @Test
    public void enterWalkToASignSeeTheMinimapAndPeopleAndImagesAreCachedForTheNextEntry() throws Exception {
        // A player added through overlay, and a partner named on town 1, appear in the town's
        // people and in its title text.
        h.server.overlay.addPlayer("路人", 1);
        h.server.city.town(1).partner = "老船长";
        h.enterGame("sailor", 0);
        h.waitFor("the people in town", () -> city().actors != null);
        assertEquals("海神港 (老船长)", GameHarness.get(city(), "displayText"));
        assertEquals(1, city().actors.length);
        assertEquals("路人", city().actors[0].unit.name);
        // Key 57 ('9') shows the minimap; the second press hides it again before walking.
        h.press(57);
        assertTrue((Boolean) GameHarness.get(city(), "minimapVisible"));
        h.press(57);
        h.walkToSign(13, 20); // 道具店, menu 6
        assertEquals(5, city().flags);
        assertEquals(284, walker().y); // the sign's house tile stopped the walker
        // Three images were fetched and cached by this point in the first run; the second run
        // checks that the server's session records the same three.
        assertEquals(3, city().imageCache.size());
        h.server.overlay.addPlayer("水手", 2); // in 风暴港
        other("水手", 20, new byte[] { 0, 1, 0 }); // comes to 海神港 (20: short city, byte 0 cached images)
        h.choose(0); // 购买道具
        h.choose(1); // 辅助道具: its reply brings the players around again
        // 水手 joins only when the shop request's reply brings the players around again.
        h.waitFor("水手 in town", () -> city().actors.length == 2);
        other("水手", 61, new byte[] { 0 }); // sets sail
        h.press(GameHarness.BACK);
        h.choose(1);
        // After 水手 sets sail, the next menu request's reply drops him, leaving one actor.
        h.waitFor("水手 gone", () -> city().actors.length == 1);

        h.stop();
        // A second client starts; per the asserts below it reads all three images from the phone's
        // store, and nothing new goes into its cache.
        h = GameHarness.start(true);
        h.enterGame("sailor", 0);
        h.waitFor("the city's map", () -> city().mapImage != null);
        StandInServer.Session s = h.server.sessions.get(h.server.sessionKey("sailor"));
        assertEquals(3, s.cachedImages.size());
        assertEquals(0, city().imageCache.size()); // all read back from the phone's store
        assertNotNull(city().npcs[0].image);
    }

    /** A request from the phone of another player (OverlayArea.addPlayer), handled as the stand-in handles any. */
    void other(String name, int op, byte[] payload) throws Exception {
        synchronized (h.server) {
            // Goes through the same handle path as the client's requests, with a session key of
            // "player-" plus the name. Holding the server's monitor keeps it from running
            // alongside other code synchronized on that server.
            h.server.handle("/game", "player-" + name, op, payload);
        }
    }

    String prompt() {
        return (String) GameHarness.get(city(), "prompt");
    }

    @Test
    public void businessBuysGoodsWithTaxAndDiscountSellsThemAndInvests() throws Exception {
        h.enterGame("trader", 1); // a merchant: 交涉 1 takes 2% off goods
        h.walkToSign(11, 12); // 交易所
        h.choose(0); // 购买商品
        assertEquals(21, city().flags);
        assertEquals("丝绸[1]", city().labels[1]); // name[grade]
        // 120 less 2% is 117.6, truncated to 117; 117 plus 10% is 128.7, truncated to 128.
        h.choose(1); // 丝绸 at 120: 117 for the merchant, 128 with the 10% tax
        assertEquals("购买1件丝绸需要128个金币", prompt());
        // UP twice raises the count from 1 to 3: 3 × 128 = 384.
        h.press(GameHarness.UP, 2);
        assertEquals("购买3件丝绸需要384个金币", prompt());
        h.press(GameHarness.OK);
        h.settle();
        // 1000 - 384 = 616, the same on server and client.
        assertEquals(616, role("trader").gold);
        assertEquals(616, h.engine().gold);
        // Bought goods go into equippedItems, after the 小麦 at index 0.
        ItemRecord silk = (ItemRecord) h.engine().equippedItems.elementAt(1);
        assertEquals("丝绸", silk.label);
        assertEquals(3, silk.quantity);

        h.press(GameHarness.BACK);
        h.choose(1); // 出售商品
        assertEquals("小麦[1] * 10", city().labels[0]);
        h.choose(0); // 小麦 * 10 at 20: 18 after the tax
        // UP once makes 2: 2 × 18 = 36.
        h.press(GameHarness.UP);
        assertEquals("请输入您要出售货物的数量,2个货物售价36个金币", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(23, city().flags);
        // 616 + 36 = 652, and the wheat stack drops from 10 to 8.
        assertEquals(652, h.engine().gold);
        assertEquals(8, ((ItemRecord) h.engine().equippedItems.elementAt(0)).quantity);

        h.press(GameHarness.BACK);
        h.choose(2); // 商业投资: at least 1900 / 19 + 1
        h.press(GameHarness.RIGHT); // past the last digit: the minimum again
        h.press(GameHarness.DOWN);
        // 1900 / 19 = 100, plus 1, gives the 101 in the prompt.
        assertTrue(prompt().endsWith("向本城市商业投资,101个金币,确定吗?"));
        h.press(GameHarness.OK);
        h.settle();
        // Business grows from 1900 by 101 to 2001.
        assertEquals(2001, h.server.city.town(1).business);
        assertEquals("海神港 (trader)", GameHarness.get(city(), "displayText")); // the largest investor is the partner
        h.choose(3); // 军事投资
        h.press(GameHarness.OK);
        h.settle();
        // Gold goes 652 - 101 = 551 and then to 550, so the military investment confirmed here is
        // 1 gold, taking military from 500 to 501.
        assertEquals(501, h.server.city.town(1).military);
        assertEquals(550, h.engine().gold);
        h.choose(4); // 投资人
        assertEquals(28, city().flags);
        // 投资人 lists each investor with their sum; here only trader's 101.
        assertEquals("trader 投资101金币", city().labels[0]);
    }

    @Test
    public void itemShopBuysByCategoryViewsSellsAndRepairs() throws Exception {
        h.enterGame("sailor", 0);
        StandInServer.Role c = role("sailor");
        h.server.city.wear("sailor", c.bag.get(0), 40); // 铁炮 at 100: 60 to repair
        h.server.city.wear("sailor", c.bag.get(1), 50); // 布甲 at 80: 40 to repair
        h.walkToSign(13, 20); // 道具店
        h.choose(0); // 购买道具
        h.choose(1); // 辅助道具
        assertEquals(511, city().flags);
        h.choose(0); // 小红药
        h.choose(1); // 查看
        assertEquals(513, city().flags);
        assertTrue(city().labels[0].startsWith("小红药: 恢复少量生命"));
        h.press(GameHarness.OK);
        h.choose(0); // 小红药
        h.choose(0); // 买入: it stacks, so a quantity
        h.press(GameHarness.UP, 2);
        // 3 × 10 = 30 gold, and the stack in inventory slot 2 grows from 5 to 8.
        assertEquals("购买3件小红药需要30个金币", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(8, ((ItemRecord) h.engine().inventory.elementAt(2)).quantity);
        h.press(GameHarness.BACK);
        h.choose(0); // 武器装备
        h.choose(0); // 铜炮
        h.choose(0); // 买入: one
        assertEquals("购买[铜炮]需要200个金币", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals("铜炮", ((ItemRecord) h.engine().inventory.elementAt(3)).label);
        // 1000 - 30 - 200 = 770.
        assertEquals(770, h.engine().gold);

        h.press(GameHarness.BACK, 2);
        h.choose(1); // 出售道具
        h.choose(1); // 辅助道具
        h.choose(0); // 小红药
        h.choose(0); // 卖出
        assertEquals("卖出[小红药]将得到10金币, 确定卖出吗?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(521, city().flags);
        // Selling one 小红药 pays 10, and the server's stack drops from 8 to 7.
        assertEquals(7, c.bag.get(2).qty);

        h.press(GameHarness.BACK, 2);
        h.choose(2); // 维修道具
        // The repair list shows only the two worn items, 铁炮 and 布甲.
        assertEquals(2, city().labels.length);
        h.choose(0); // 铁炮
        assertEquals("维修[铁炮]需要60金币, 确定维修吗?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(1, city().labels.length); // 布甲 left
        assertEquals(100, c.bag.get(0).durability);
        h.press(GameHarness.BACK);
        h.choose(3); // 全部维修
        assertEquals("确定要维修所有装备吗?这大概需要40金币", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(100, c.bag.get(1).durability);
        // 770 + 10 for the sale, - 60 and - 40 for the repairs, = 680.
        assertEquals(680, c.gold);
        assertEquals(680, h.engine().gold);
    }

    /** A mail waiting in a character's inbox, as another player would have sent it. */
    CityArea.Mail mail(String from, String to, int type, String subject, int cost, int gems, int gold, StandInServer.Item item) {
        CityArea.Mail m = new CityArea.Mail();
        // Ids come from the server's mail counter, so each mail is distinct.
        m.id = h.server.city.nextMailId++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.subject = subject;
        // The body comes from the subject, which lets the 查看 assert predict the text.
        m.body = subject + "的内容";
        m.cost = cost;
        m.gems = gems;
        m.gold = gold;
        m.item = item;
        h.server.city.mails.add(m);
        return m;
    }

    /** From the post office's menu: an inbox (0 letters, 1 remittances, 2 packages, 3 diamond exchange), its first mail, an action. */
    void firstMail(int inbox, int action) throws Exception {
        h.choose(0); // 收信
        h.choose(inbox);
        // Checked before a mail is picked, so every caller is on the list page when it chooses the
        // first row.
        assertEquals(12, city().flags);
        h.choose(0);
        h.choose(action);
    }

    @Test
    public void postOfficeWritesReadsRepliesDeletesAndAccepts() throws Exception {
        h.server.overlay.addPlayer("bob", 1);
        mail("bob", "alice", 0, "你好", 0, 0, 0, null);
        mail("bob", "alice", 0, "再会", 0, 0, 0, null);
        // Types 3, 2 and 4 are a 300-gold remittance, a package with a 50 fee and an item, and a
        // diamond sale of 10 gems for 200 gold.
        mail("bob", "alice", 3, "工钱", 0, 0, 300, null);
        mail("bob", "alice", 2, "礼物", 50, 0, 0, new StandInServer.Item(900, "航海图", 45, 500, false, 1));
        mail("bob", "alice", 4, "卖钻石", 200, 10, 0, null);
        h.enterGame("alice", 0);
        h.walkToSign(18, 12); // 邮局
        h.choose(1); // 写信
        MessageForm form = (MessageForm) h.form(MessageForm.class);
        GameHarness.type(form, 0, "bob");
        // Form item 1 is the type choice, and row 1 (汇款) sends type 3. Item order is recipient,
        // type, subject, content, gold, gems, so item 2 is the subject and item 4 is the gold.
        GameHarness.choose(form, 1, 1); // 汇款
        GameHarness.type(form, 2, "船费");
        GameHarness.type(form, 4, "100");
        GameHarness.command(form, "sendCommand");
        h.settle();
        CityArea.Mail sent = h.server.city.mailOf("bob").get(0);
        assertEquals(3, sent.type);
        assertEquals(100, sent.gold);
        // 1000 - 100 remitted = 900.
        assertEquals(900, h.engine().gold);

        firstMail(0, 0); // 收邮件, 查看
        assertEquals("bob|你好|你好的内容", String.join("|", city().labels)); // "//" breaks the line
        h.press(GameHarness.BACK);
        h.choose(1); // 回复
        form = (MessageForm) h.form(MessageForm.class);
        // Replying opens a MessageForm with the sender already in item 0.
        assertEquals("bob", ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        GameHarness.type(form, 2, "回信");
        GameHarness.command(form, "sendCommand");
        h.settle();
        assertEquals("回信", h.server.city.mailOf("bob").get(1).subject);
        h.choose(2); // 删除
        h.press(GameHarness.OK);
        h.settle();
        // Deleting 你好 leaves only 再会 on the page.
        assertEquals(12, city().flags); // the page again, 再会 left
        assertEquals(1, city().labels.length);
        h.choose(0);
        h.choose(3); // 全部删除
        h.press(GameHarness.OK);
        h.settle();
        // Deleting all empties the letters box, so it reports none.
        assertEquals("无此类信件", h.closeMessage());
        // The three mails of other types stay on the server.
        assertEquals(3, h.server.city.mailOf("alice").size());

        h.press(GameHarness.BACK);
        firstMail(1, 3); // 收汇款, 接收
        h.settle();
        // Accepting the 300 remittance: 900 + 300 = 1200.
        assertEquals(1200, h.engine().gold);
        h.press(GameHarness.BACK);
        firstMail(2, 3); // 收包裹, 接收
        assertEquals("接收信件,需要支付50金币,确定接受吗?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        // The package's 50 fee takes gold to 1150, and 航海图 becomes the last inventory entry.
        assertEquals("航海图", ((ItemRecord) h.engine().inventory.lastElement()).label);
        h.press(GameHarness.BACK);
        firstMail(3, 3); // 换钻石, 接收
        assertEquals("接收信件,需要支付200金币,同时获得10钻石,确定接受吗?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        // The diamond sale costs 200: 1150 - 200 = 950, plus 10 gems; alice has no mail left.
        assertEquals(950, h.engine().gold);
        assertEquals(10, h.engine().gems);
        assertEquals(0, h.server.city.mailOf("alice").size());
        assertEquals(1250, h.server.activeCharacter("bob").gold);
        java.util.List<byte[]> bobs = h.server.sessions.get("player-bob").pending;
        byte[] push = bobs.get(bobs.size() - 1);
        // bob's latest pending push is read raw: its first byte and the int at offset 8 carry his
        // gold.
        assertEquals(11, push[0]); // bob's phone is told his gold (field 1)
        // ByteBuffer reads big-endian by default, the same order DataOutputStream writes.
        assertEquals(1250, java.nio.ByteBuffer.wrap(push, 8, 4).getInt());
    }

    @Test
    public void warehouseStoresTakesAndBuysSlots() throws Exception {
        h.enterGame("sailor", 0);
        h.server.city.hand("sailor", "船长信物", 45, 0, 1, 16); // cannot be stored (bit 4)
        h.walkToSign(16, 12); // 仓库
        h.choose(1); // 取道具
        // An empty warehouse is refused with a message before any list opens.
        assertEquals("仓库中没有存放道具!", h.closeMessage());
        h.choose(0); // 存道具
        assertEquals("存道具4 / 50", prompt());
        // The prompt counts 4 bag items, but only 3 rows are listed; the 船长信物 handed above is not
        // among the assertions that follow.
        assertEquals(3, city().labels.length);
        h.choose(0); // 铁炮, equipped
        // Equipped items are refused with a message, and the list stays open.
        assertEquals("请先卸下装备", h.closeMessage());
        h.choose(2); // 小红药
        h.waitFor("the list without it", () -> city().labels.length == 2);
        assertEquals("小红药", h.server.city.warehouses.get(role("sailor").id).get(0).name);
        h.press(GameHarness.BACK);
        h.choose(1); // 取道具
        assertEquals(61, city().flags);
        // The warehouse starts with 10 slots; the one stored item shows as 1 / 10.
        assertEquals("取道具1 / 10", prompt());
        h.choose(0);
        h.waitFor("the warehouse's menu", () -> city().flags == 6);
        assertEquals("小红药", ((ItemRecord) h.engine().inventory.lastElement()).label);
        assertEquals(0, h.server.city.warehouses.get(role("sailor").id).size());
        h.choose(2); // 购买仓库位
        assertEquals("扩充包位到[20]需要100金币", prompt());
        h.press(GameHarness.OK);
        h.settle();
        // Buying slots takes the warehouse from 10 to 20 for 100 gold: 1000 - 100 = 900; the
        // server's storage matches.
        assertEquals(20, h.engine().warehouseSize);
        assertEquals(900, h.engine().gold);
        assertEquals(20, role("sailor").storage);
    }

    @Test
    public void portSetsSail() throws Exception {
        h.enterGame("sailor", 0);
        h.walkToSign(13, 12); // 港口
        h.choose(0); // 出港航行
        assertEquals("确定要出海航行吗?", prompt());
        h.press(GameHarness.OK);
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen);
        // Confirming sets the server's atSea flag as the scene turns to the sea.
        assertTrue(role("sailor").atSea);
    }

    @Test
    public void autoVoyageCostsTwoGemsAndHandsTheRouteToTheSea() throws Exception {
        h.enterGame("sailor", 0);
        h.walkToSign(13, 12); // 港口
        h.choose(1); // 自动航行
        assertEquals(73, city().flags);
        assertEquals("风暴港", city().labels[0]);
        h.choose(0);
        assertEquals("自动航行需要2钻石,确定吗?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        // The first confirm fails because there are no gems.
        assertEquals("你没有足够的钻石!", h.closeMessage());
        role("sailor").gems = 3;
        // Once the server record holds 3 gems, a second OK on the same prompt goes through and
        // takes 2, leaving 1.
        h.press(GameHarness.OK);
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen);
        assertEquals("自动航行前往风暴港", h.closeMessage());
        // shopId holds the destination town, 2, whose block the route ends on.
        assertEquals(2, h.engine().shopId);
        assertEquals(1, role("sailor").gems);
        h.waitFor("the route", () -> GameHarness.get(h.scene(), "route") != null);
        assertEquals(62 * 360 + 104, ((IntTriple[]) GameHarness.get(h.scene(), "route"))[2].first); // 风暴港's block, after the corner
    }

    @Test
    public void skillsAreLearntWithAnUnusedPointAndGold() throws Exception {
        h.enterGame("sailor", 0); // one unused skill point
        h.walkToSign(16, 20); // 公会
        h.choose(1); // 学技能
        assertEquals(35, city().flags);
        assertEquals("脱逃术[0]", city().labels[0]); // the job's own skills under the client's names
        assertEquals("英勇打击[0]", city().labels[1]);
        h.choose(1);
        h.choose(1); // 查看
        assertEquals(38, city().flags);
        h.press(GameHarness.BACK);
        h.choose(1);
        h.choose(0); // 购买
        assertEquals("购买英勇打击技能需要100金币,确定购买吗?", prompt());
        h.press(GameHarness.OK);
        h.waitFor("the list again", () -> "英勇打击[1]".equals(city().labels[1]));
        // Slot 11 of abilityLevels holds 英勇打击. The one point is spent, and 1000 - 100 = 900 gold
        // remains.
        assertEquals(1, h.engine().abilityLevels[11]);
        assertEquals(0, h.engine().skillPoints);
        assertEquals(900, h.engine().gold);
        h.press(GameHarness.BACK);
        h.choose(1); // 学技能, no point left
        assertEquals("您暂时没有可以使用的技能点!", h.closeMessage());
        h.press(GameHarness.BACK);
        h.press(-6); // the main menu's 技能 page names it as the guild did
        // The key press opens the main menu, seen as flags 1.
        h.waitFor("the main menu", () -> h.engine().mapView.flags == 1);
        h.press(GameHarness.DOWN, 2);
        h.press(GameHarness.OK);
        h.waitFor("the skills page", () -> h.engine().mapView.flags == 13);
        // The skills page shows only skills of level 1 or more, here 英勇打击.
        assertEquals("[英勇打击 1级]", java.util.Arrays.toString(h.engine().mapView.labels));
    }

    @Test
    public void craftIsForAlchemistsOnlyAndForgeRaisesAForgeableItem() throws Exception {
        h.enterGame("sailor", 0);
        h.server.city.hand("sailor", "精钢炮", 1, 300, 1, 32); // forgeable (bit 5)
        h.walkToSign(11, 20); // 工坊
        h.choose(0); // 合成
        // A job-0 character is refused crafting with a message.
        assertEquals("只有炼金师可以合成!", h.closeMessage());
        h.choose(1); // 合成配方
        h.press(GameHarness.BACK);
        h.choose(2); // 锻造: only the forgeable
        assertEquals(45, city().flags);
        // Only the forgeable item is listed, shown with its grade.
        assertArrayEquals(new String[] { "精钢炮[1]" }, city().labels);
        h.choose(0);
        h.choose(0); // 锻造
        h.settle();
        // Forging raises grade 1 to 2 for 100 gold: 1000 - 100 = 900.
        assertEquals(2, ((ItemRecord) h.engine().inventory.lastElement()).grade);
        assertEquals(900, h.engine().gold);
    }

    @Test
    public void alchemistBuysARecipeCraftsWithItAndForgetsIt() throws Exception {
        h.enterGame("alchemy", 2);
        h.server.city.hand("alchemy", "铁矿", 35, 15, 3, 0);
        h.walkToSign(11, 20); // 工坊
        h.choose(1); // 合成配方: the recipe shop
        assertEquals(511, city().flags);
        h.choose(0); // 精铁炮配方
        h.choose(0); // 买入
        assertEquals("购买[精铁炮配方]需要100个金币", prompt());
        h.press(GameHarness.OK);
        h.settle();
        h.press(GameHarness.BACK);
        // BACK from the recipe shop returns to the workshop menu, flags 4.
        assertEquals(4, city().flags);
        h.choose(0); // 合成
        assertEquals("精铁炮配方", city().labels[0]);
        h.choose(0);
        h.choose(0); // 合成
        h.waitFor("the product", () -> "精铁炮".equals(((ItemRecord) h.engine().inventory.lastElement()).label));
        // Crafting adds 精铁炮 and consumes every 铁矿 on the server.
        assertNull(CityArea.named(role("alchemy").bag, "铁矿"));
        h.choose(0);
        h.choose(2); // 遗忘
        assertEquals("真的要遗忘技能:精铁炮配方?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(4, city().flags);
        assertTrue(h.server.city.recipes.get(role("alchemy").id).isEmpty());
        // Gold is 1000 less only the recipe's 100, so neither crafting nor forgetting cost gold.
        assertEquals(900, h.engine().gold);
    }

    ProfileBuilderForm guildForm(int row, String name) throws Exception {
        // Each guild action that needs a name opens a ProfileBuilderForm; item 0 holds the name,
        // and confirmCommand sends it.
        h.choose(row);
        ProfileBuilderForm form = (ProfileBuilderForm) h.form(ProfileBuilderForm.class);
        GameHarness.type(form, 0, name);
        GameHarness.command(form, "confirmCommand");
        h.settle();
        return form;
    }

    @Test
    public void guildIsCreatedForGoldManagedByItsLeaderAndLeft() throws Exception {
        StandInServer.Role mate = h.server.overlay.addPlayer("mate", 1);
        StandInServer.Role rival = h.server.overlay.addPlayer("rival", 1);
        h.enterGame("boss", 0);
        h.walkToSign(16, 20); // 公会
        h.choose(0); // 帮会
        h.choose(2); // 脱离帮会
        assertEquals("你还没有加入帮会!", h.closeMessage());
        h.choose(1); // 添加会员
        assertEquals("只有帮会会长才可以添加会员!", h.closeMessage());
        guildForm(0, "海盗"); // 建立帮会
        // The first try, with 1000 gold, is refused because the fee is 500,000.
        assertEquals("建立帮会需要支付50万金币!", h.closeMessage());
        role("boss").gold = 600000;
        guildForm(0, "海盗");
        assertEquals("海盗", h.engine().guildName);
        assertEquals(1, h.engine().guildRank);
        // With 600,000 gold, founding leaves 100,000 and makes the founder rank 1.
        assertEquals(100000, h.engine().gold);
        guildForm(1, "mate"); // 添加会员
        assertSame(h.server.city.guildOf(role("boss")), h.server.city.guildOf(mate));

        h.choose(3); // 查看会员
        assertEquals(33, city().flags);
        assertEquals("mate 会员", city().labels[1]);
        h.choose(1); // mate
        assertEquals("确定要将[mate]踢出帮会吗?", prompt());
        h.press(GameHarness.OK);
        // Kicking mate goes back to the member page with only the leader left.
        h.waitFor("the members again", () -> city().flags == 33 && city().labels.length == 1);
        assertNull(h.server.city.guildOf(mate));

        h.press(GameHarness.BACK);
        // A rival guild is put straight into the server so that 挑战帮会 has a target.
        CityArea.Guild other = new CityArea.Guild();
        other.id = 99;
        other.name = "海军";
        other.leader = rival.id;
        other.members.add(rival.id);
        h.server.city.guilds.put(other.id, other);
        guildForm(5, "海军"); // 挑战帮会
        assertEquals("已向海军发出挑战", h.closeMessage());
        // The challenge is stored as challenger>target.
        assertEquals("海盗>海军", h.server.city.challenges.get(0));

        h.choose(2); // 脱离帮会
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(0, h.engine().guildId);
        // Leaving clears guildId on the client and the membership on the server.
        assertNull(h.server.city.guildOf(role("boss")));
    }

    @Test
    public void guildWarEntersTheGuildsInstanceAndIsRefusedOutsideAGuild() throws Exception {
        h.enterGame("boss", 0);
        role("boss").gold = 600000;
        h.walkToSign(16, 20); // 公会
        h.choose(0); // 帮会
        guildForm(0, "海盗");
        CityArea.Guild g = h.server.city.guildOf(role("boss"));
        h.server.city.guilds.remove(g.id); // ended meanwhile: the client still has it
        h.choose(4); // 帮会战争
        assertEquals("你还没有加入帮会!", h.closeMessage());
        h.server.city.guilds.put(g.id, g);
        h.choose(4);
        // Waits for the title as well, since the guild war scene may show before its title is set.
        h.waitFor("the guild war", () -> h.scene() instanceof WorldScene && GameHarness.get(h.scene(), "title") != null);
        assertEquals("海盗帮会战争", GameHarness.get(h.scene(), "title"));
        // The guild war scene holds 3 entities.
        assertEquals(3, ((java.util.Hashtable) GameHarness.get(h.scene(), "entities")).size());
    }

    @Test
    public void quizAsksTenQuestionsOnAClockAndPaysForRightAnswers() throws Exception {
        h.enterGame("sailor", 0);
        h.walkToSign(18, 20); // 活动
        h.choose(0); // 智力问答
        assertEquals(81, city().flags);
        for (int i = 0; i < 9; i++) {
            h.press(i % 2 == 0 ? 49 : 50); // '1' and '2': the right answers
        }
        // After nine answers the timer reads 9.
        assertEquals(9, city().timer);
        // The tenth question is left unanswered so that its clock ends the quiz.
        long end = System.currentTimeMillis() + 15000; // the last question runs out of its 10 s
        while (city().flags == 81 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(8, city().flags);
        assertEquals("答对9题,获得900金币", h.closeMessage());
        // Nine right answers at 100 each: 1000 + 900 = 1900.
        assertEquals(1900, h.engine().gold);
    }

    @Test
    public void eventsAreListedViewedAndJoinedOnceAndRedNameIsClearedForGold() throws Exception {
        h.enterGame("sailor", 0);
        // Two red-name points, to be cleared below.
        h.server.city.redName("sailor", 2);
        h.walkToSign(18, 20); // 活动
        h.choose(1); // 海神活动
        assertEquals(82, city().flags);
        assertEquals("海上寻宝: 本周末在海神港举行", city().labels[0]);
        h.choose(0);
        h.choose(1); // 查看
        assertEquals(84, city().flags);
        h.press(GameHarness.BACK);
        h.choose(0);
        h.choose(0); // 参加
        assertEquals(82, city().flags);
        h.choose(0);
        h.choose(0); // 参加 again
        assertEquals("你已经参加了这个活动", h.closeMessage());
        // Joining twice still leaves one joined event on the server.
        assertEquals(1, h.server.city.joinedEvents.get(role("sailor").id).size());

        h.press(GameHarness.BACK);
        h.choose(2); // 清洗红名
        assertEquals("交纳200万金币可以降低红名点数", prompt());
        h.press(GameHarness.OK);
        h.settle();
        // The 2,000,000 fee is refused while the character holds 1000.
        assertEquals("你没有足够的金币!", h.closeMessage());
        role("sailor").gold = 2000500;
        h.choose(2);
        h.press(GameHarness.OK);
        h.settle();
        assertEquals(0, h.engine().redNamePoints);
        // With 2,000,500 gold, clearing leaves 500 and sets the points to 0.
        assertEquals(500, h.engine().gold);
    }

    @Test
    public void questIsAskedForAndAcceptedOnce() throws Exception {
        h.enterGame("sailor", 0);
        h.walkToSign(18, 12); // 邮局
        h.choose(2); // 任务
        assertEquals(18, city().flags);
        assertEquals("任务:运送10个小麦到风暴港,奖励500金币", String.join("", city().labels));
        h.press(GameHarness.OK);
        assertEquals("接受任务吗?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        assertEquals("接受任务成功", h.closeMessage());
        assertEquals(1, h.engine().questId);
        // The quest's end location is 风暴港's block, where the world map puts its marker.
        assertEquals(h.server.cities.get(2).block, h.engine().questEndLocation); // the world map's marker: 风暴港's block
        assertEquals(Integer.valueOf(1), h.server.city.quests.get(role("sailor").id));
        h.choose(2); // 任务 again: the current one, nothing to accept
        // With a quest running, the page shows the current one and offers nothing to accept.
        assertEquals("当前任务:运送10个小麦到风暴港", String.join("", city().labels));
        h.press(GameHarness.OK);
        // OK on that page returns to flags 1.
        assertEquals(1, city().flags);
    }

    @Test
    public void refusedPackageGoesBackToItsSender() throws Exception {
        StandInServer.Role bob = h.server.overlay.addPlayer("bob", 1);
        mail("bob", "alice", 2, "礼物", 50, 0, 0, new StandInServer.Item(900, "航海图", 45, 500, false, 1));
        h.enterGame("alice", 0);
        h.walkToSign(18, 12); // 邮局
        firstMail(2, 4); // 收包裹, 拒绝
        assertEquals("拒绝信件 礼物?", prompt());
        h.press(GameHarness.OK);
        h.settle();
        // Refusing sends 航海图 back to the end of bob's bag.
        assertEquals("航海图", bob.bag.get(bob.bag.size() - 1).name);
        // alice pays nothing: her gold stays 1000, and her inbox is empty.
        assertEquals(1000, h.engine().gold);
        assertTrue(h.server.city.mailOf("alice").isEmpty());
    }
}
