/*
 * Drives the game's start screens through GameHarness and checks what each step leaves behind.
 * Each test starts a fresh harness, presses keys or fills LCDUI forms, then reads the menu canvas
 * fields and what the harness's server recorded. On the canvas, flags is the screen shown and
 * timer is the cursor row or scroll offset. Forms are filled by item index with GameHarness.type
 * and submitted by firing a named command field. Replies that arrive later are awaited with
 * waitFor predicates, except in the heartbeat test. Server state a test seeds, such as accounts,
 * paid flags, roles and pushes, is set before the key press whose request should see it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu, the account jobs and the pushes any screen gets, from LMIDlet's start against the stand-in. */
public class MenuTest {
    /**
     * Replaced mid-test by savedAccountFillsBothFormsOnTheNextStart with a harness started with
     * true, so stop acts on whichever instance the field holds at the end.
     */
    GameHarness h;

    /**
     * Starts the program anew before each test, so no menu position, account or server state
     * carries over from an earlier test.
     */
    @Before
    public void start() throws Exception {
        h = GameHarness.start();
    }

    /**
     * Stops the harness the field points to at that moment, which in the restart test is the
     * second one.
     */
    @After
    public void stop() {
        h.stop();
    }

    /**
     * The register form is the second main-menu row, one DOWN from the first. Its four text fields
     * are, by index, name, password, confirmation and phone. The form is returned so callers can
     * read its status or retype fields and resubmit. Nothing is awaited here, so callers wait for
     * any reply themselves.
     */
    LoginForm register(String user, String pass, String confirm, String phone) throws Exception {
        h.mainMenu();
        h.press(GameHarness.DOWN);
        h.press(GameHarness.OK);
        LoginForm form = (LoginForm) h.form(LoginForm.class);
        GameHarness.type(form, 0, user);
        GameHarness.type(form, 1, pass);
        GameHarness.type(form, 2, confirm);
        GameHarness.type(form, 3, phone);
        GameHarness.command(form, "registerCommand");
        return form;
    }

    /**
     * Reads the form's statusItem through the harness's reflective get; validation failures write
     * their text there instead of opening a message box.
     */
    static String status(Form form) {
        return ((StringItem) GameHarness.get(form, "statusItem")).getText();
    }

    /** Chooses a row of the role menu (0 select, 1 create, 2 delete). */
    void roleAction(int row) throws Exception {
        // Assumes the cursor starts on the first row when the role menu opens, so row 2 means
        // exactly two DOWN presses.
        h.press(GameHarness.DOWN, row);
        h.press(GameHarness.OK);
    }

    /**
     * flags 1 is the screen shown before mainMenu moves on. Two DOWN presses put timer on 2 and
     * one UP brings it back to 1, showing that timer tracks the selected row.
     */
    @Test
    public void logoThenMainMenuWithPointer() throws Exception {
        assertEquals(1, h.menu().flags);
        h.mainMenu();
        h.press(GameHarness.DOWN, 2);
        assertEquals(2, h.menu().timer);
        h.press(GameHarness.UP);
        assertEquals(1, h.menu().timer);
    }

    @Test
    public void registerChecksTheFormAndSendsNothingWhenWrong() throws Exception {
        LoginForm form = register("a", "secret1", "secret1", "13800000000");
        assertEquals("用户名太短", status(form));
        GameHarness.type(form, 0, "sailor");
        GameHarness.type(form, 1, "12345");
        GameHarness.command(form, "registerCommand");
        assertEquals("密码太短", status(form));
        GameHarness.type(form, 1, "secret1");
        GameHarness.type(form, 2, "secret2");
        GameHarness.command(form, "registerCommand");
        assertEquals("密码不一致", status(form));
        GameHarness.type(form, 2, "secret1");
        GameHarness.type(form, 3, "1380000");
        GameHarness.command(form, "registerCommand");
        assertEquals("手机号码不正确", status(form));
        assertSame(form, h.current());
        assertTrue(h.server.requests.isEmpty());
    }

    @Test
    public void registerMakesAnUnpaidAccountWhoseOkHandsTheFeePageToThePhone() throws Exception {
        register("sailor", "secret1", "secret1", "13800000000");
        // Screen 22 is awaited as the activation prompt. By then the server holds the account with
        // the typed phone, marked unpaid.
        h.waitFor("the activation prompt", () -> h.menu().flags == 22);
        assertEquals("13800000000", h.server.account("sailor").phone);
        assertFalse(h.server.account("sailor").paid);
        // OK on the activation prompt hands the fee page to the phone and exits the program.
        h.press(GameHarness.OK);
        h.waitFor("the exit", () -> h.exited());
        // phoneRequests is read through the class; index 0 is the first address the program asked
        // the phone to open after this test's exit.
        assertEquals("http://203.0.113.2/gow/fee.jsp", GameHarness.phoneRequests.get(0));
    }

    @Test
    public void registerOfATakenNameShowsTheServersText() throws Exception {
        // The name is taken first with a different password. The second registration must show the
        // server's refusal text and leave that stored password untouched.
        h.server.register("sailor", "other12", "13900000000");
        register("sailor", "secret1", "secret1", "13800000000");
        assertEquals("用户名已存在", h.message());
        assertEquals("other12", h.server.account("sailor").password);
    }

    @Test
    public void loginPadsAShortPasswordAndStays() throws Exception {
        // A three-character password ends up in the field as abc000, padded with zeros to six. The
        // status still reads too short and no request reaches the server.
        h.login("sailor", "abc");
        LoginForm2 form = (LoginForm2) h.current();
        assertEquals("abc000", ((TextField) form.get(1)).getString());
        assertEquals("密码太短", status(form));
        assertTrue(h.server.requests.isEmpty());
    }

    @Test
    public void loginWithAWrongPasswordShowsTheServersText() throws Exception {
        h.server.register("sailor", "secret1", "13800000000");
        h.login("sailor", "wrong12");
        assertEquals("用户名或密码错误", h.message());
        // After the server's rejection text, the menu is back on screen 2, the value these tests
        // treat as the main menu.
        assertEquals(2, h.menu().flags);
    }

    @Test
    public void loginOfAnOutdatedClientOffersTheUpdate() throws Exception {
        h.server.register("sailor", "secret1", "13800000000");
        h.server.markPaid("sailor");
        h.server.setVersion("1.1");
        h.login("sailor", "secret1");
        h.waitFor("the update prompt", () -> h.menu().flags == 23);
        h.press(GameHarness.OK);
        h.waitFor("the exit", () -> h.exited());
        assertEquals("http://127.0.0.1:" + h.port + "/update", GameHarness.phoneRequests.get(0));
    }

    @Test
    public void paidLoginListsServersAndBackLeavesThem() throws Exception {
        h.server.register("sailor", "secret1", "13800000000");
        h.server.markPaid("sailor");
        h.login("sailor", "secret1");
        // Screen 3 lists the game servers; its first label must equal the server's first name.
        h.waitFor("the server list", () -> h.menu().flags == 3);
        assertEquals(StandInServer.SERVER_NAMES[0], h.menu().labels[0]);
        // BACK sends request 5, returns to screen 2 and leaves the account without a session key
        // on the server.
        h.press(GameHarness.BACK);
        h.waitFor("the leave request", () -> h.server.requests.contains(5));
        assertEquals(2, h.menu().flags);
        assertNull(h.server.sessionKey("sailor"));
    }

    @Test
    public void proxyBoxSendsThroughTheProxySetting() throws Exception {
        h.server.register("sailor", "secret1", "13800000000");
        h.mainMenu();
        h.press(GameHarness.OK);
        Form form = h.form(LoginForm2.class);
        GameHarness.type(form, 0, "sailor");
        GameHarness.type(form, 1, "secret1");
        GameHarness.choose(form, 3, 0);
        GameHarness.command(form, "loginCommand");
        h.waitFor("the activation prompt", () -> h.menu().flags == 22);
        assertEquals("127.0.0.1:" + h.port, h.server.lastProxiedHost);
    }

    @Test
    public void noCharactersIsSaid() throws Exception {
        h.roleMenu("sailor");
        roleAction(0);
        assertEquals("你当前没有创建角色", h.message());
        assertEquals(4, h.menu().flags);
    }

    @Test
    public void createWithNoNameSendsNothing() throws Exception {
        h.roleMenu("sailor");
        // The request count is taken after roleMenu, so only requests caused by the empty create
        // form are counted.
        int before = h.server.requests.size();
        roleAction(1);
        Form form = h.form(CreateRoleForm.class);
        GameHarness.command(form, "createCommand");
        // Submitting with no name must return to the main canvas without sending anything or
        // adding a role.
        h.waitFor("the canvas", () -> h.current() == LMIDlet.mainScreen);
        assertEquals(before, h.server.requests.size());
        assertTrue(h.server.characters("sailor").isEmpty());
    }

    @Test
    public void createEntersTheCityWithTheCharacter() throws Exception {
        // enterGame creates a role with job 1 and enters the city. The engine's name, id, job and
        // inventory size must all match the server's active role, so the whole login reply reaches
        // the engine.
        h.enterGame("sailor", 1);
        StandInServer.Role role = h.server.activeCharacter("sailor");
        assertEquals("sailor", role.name);
        assertEquals(1, role.job);
        assertEquals("sailor", h.engine().name);
        assertEquals(role.id, h.engine().id);
        assertEquals(1, h.engine().job);
        assertEquals(role.bag.size(), h.engine().inventory.size());
    }

    @Test
    public void selectEntersWhereTheCharacterIs() throws Exception {
        h.roleMenu("sailor");
        // The role is created and sent to sea after the role menu is up but before select, so the
        // list that select fetches already carries it. Screen 7 labels it as its name plus a
        // bracketed value, and entering it opens NavMapScreen with loginStatus 2.
        h.server.createRole("sailor", "mate", 0, 2);
        h.server.characters("sailor").get(0).atSea = true;
        roleAction(0);
        h.waitFor("the character list", () -> h.menu().flags == 7);
        assertEquals("mate[1]", h.menu().labels[0]);
        h.press(GameHarness.OK);
        h.waitFor("the sea", () -> h.scene() instanceof NavMapScreen);
        assertEquals(2, h.engine().loginStatus);
        assertEquals("mate", h.engine().name);
    }

    @Test
    public void deleteAsksThenRemovesTheCharacter() throws Exception {
        h.roleMenu("sailor");
        h.server.createRole("sailor", "mate", 0, 0);
        h.server.createRole("sailor", "cook", 1, 2);
        // With two roles, the first OK on the delete list (screen 5) opens a confirmation (screen
        // 6), and the second OK removes the first role.
        roleAction(2);
        h.waitFor("the delete list", () -> h.menu().flags == 5);
        h.press(GameHarness.OK);
        assertEquals(6, h.menu().flags);
        h.press(GameHarness.OK);
        // The wait checks both screen 5 and a one-row list, because the list is fetched again
        // after the removal and screen 5 alone would already hold.
        h.waitFor("the shorter list", () -> h.menu().flags == 5 && h.menu().labels.length == 1);
        assertEquals("cook[1]", h.menu().labels[0]);
        assertEquals(1, h.server.characters("sailor").size());
    }

    @Test
    public void helpScrollsAndBackReturns() throws Exception {
        h.mainMenu();
        // Row 4 of the main menu is help, shown as screen 21.
        h.press(GameHarness.DOWN, 4);
        h.press(GameHarness.OK);
        assertEquals(21, h.menu().flags);
        // the text scrolls until its last 16 lines show; how many lines it wraps into depends on
        // the phone's font (a host without Chinese glyphs draws them narrower)
        int scrollable = h.menu().speed - 16;
        h.press(GameHarness.DOWN, 2);
        // timer here is the scroll offset. Two DOWN presses move it by two unless fewer lines can
        // scroll, and never below zero. For example, speed 17 leaves one scrollable line, so the
        // expected value is max(0, min(2, 1)) = 1.
        assertEquals(Math.max(0, Math.min(2, scrollable)), h.menu().timer);
        h.press(GameHarness.BACK);
        assertEquals(2, h.menu().flags);
    }

    @Test
    public void websiteRowHandsItsUrlToThePhoneAndExits() throws Exception {
        h.mainMenu();
        // Row 3 hands the website address to the phone, and the program exits.
        h.press(GameHarness.DOWN, 3);
        h.press(GameHarness.OK);
        h.waitFor("the exit", () -> h.exited());
        assertEquals("http://wap.portal.example/gow/", GameHarness.phoneRequests.get(0));
    }

    @Test
    public void savedAccountFillsBothFormsOnTheNextStart() throws Exception {
        h.login("sailor", "secret1");
        // Waits for any reply message so the login has been handled before stop tears the harness
        // down.
        h.waitFor("the login reply", () -> h.engine().messages.size() > 0);
        h.stop();
        // On this second start, the login form comes up holding the saved name and password.
        h = GameHarness.start(true);
        h.mainMenu();
        h.press(GameHarness.OK);
        Form login = h.form(LoginForm2.class);
        assertEquals("sailor", ((TextField) login.get(0)).getString());
        assertEquals("secret1", ((TextField) login.get(1)).getString());
        // After cancelCommand, the register form shows the same name and puts the saved password
        // in its confirmation field, index 2.
        GameHarness.command(login, "cancelCommand");
        h.press(GameHarness.DOWN);
        h.press(GameHarness.OK);
        Form register = h.form(LoginForm.class);
        assertEquals("sailor", ((TextField) register.get(0)).getString());
        assertEquals("secret1", ((TextField) register.get(2)).getString());
    }

    @Test
    public void pushesReachTheMenuNoticeDialogAndSystemMessage() throws Exception {
        h.roleMenu("sailor");
        // A notice and a dialog with id 77 are queued before select, so both come with select's
        // reply. The engine shows the notice first, then the no-role text, then the dialog, and OK
        // on the dialog sends answer 77 back.
        h.server.pushNotice("sailor", 0, "风暴将至", 0);
        h.server.pushDialog("sailor", 77, "领取奖励?");
        roleAction(0);
        h.waitFor("both messages", () -> h.engine().messages.size() == 2);
        assertEquals("风暴将至", h.message());
        h.press(GameHarness.OK);
        assertEquals("你当前没有创建角色", h.message());
        h.press(GameHarness.OK);
        h.waitFor("the dialog", () -> (Boolean) GameHarness.get(h.engine(), "showDialog"));
        h.press(GameHarness.OK);
        h.waitFor("the dialog answer", () -> h.server.dialogAnswers.contains(77));
        // A system message pushed before the next select sends the program back to the main menu
        // (screen 2), with that text showing.
        h.server.pushSystemMessage("sailor", "停机维护");
        roleAction(0);
        h.waitFor("the main menu", () -> h.menu().flags == 2);
        assertEquals("停机维护", h.message());
    }

    @Test
    public void heartbeatAfterTenIdleSecondsOnceLoggedIn() throws Exception {
        h.roleMenu("sailor");
        // Requests are counted from after the role menu. The test then sleeps just past ten
        // seconds with no input, and request 52 must be among the new ones.
        int before = h.server.requests.size();
        Thread.sleep(10500);
        assertTrue(h.server.requests.subList(before, h.server.requests.size()).contains(52));
    }

    @Test
    public void lostConnectionReturnsToTheMenu() throws Exception {
        h.roleMenu("sailor");
        // The server is stopped before select, so the request fails. The program must fall back to
        // GameMenuScreen on screen 2 and show its connection-lost text.
        h.server.stop();
        roleAction(0);
        h.waitFor("the main menu", () -> h.scene() instanceof GameMenuScreen && h.menu().flags == 2);
        assertEquals("服务器连接已断!", h.message());
    }
}
