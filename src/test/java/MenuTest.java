import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu and the account jobs, from LMIDlet's start against the stand-in server. */
public class MenuTest {
    GameHarness h;

    @Before
    public void start() throws Exception {
        h = GameHarness.start();
    }

    @After
    public void stop() {
        h.stop();
    }

    /** Waits for the main menu (state 2) after the one-second logo (state 1). */
    void mainMenu() throws Exception {
        h.waitFor("the main menu", () -> h.menu().flags == 2);
    }

    LoginForm register(String user, String pass, String confirm, String phone) throws Exception {
        mainMenu();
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

    void login(String user, String pass) throws Exception {
        mainMenu();
        h.press(GameHarness.OK);
        LoginForm2 form = (LoginForm2) h.form(LoginForm2.class);
        GameHarness.type(form, 0, user);
        GameHarness.type(form, 1, pass);
        GameHarness.command(form, "loginCommand");
    }

    @Test
    public void logoThenMainMenuWithPointer() throws Exception {
        assertEquals(1, h.menu().flags);
        mainMenu();
        h.press(GameHarness.DOWN, 2);
        assertEquals(2, h.menu().timer);
        h.press(GameHarness.UP);
        assertEquals(1, h.menu().timer);
    }

    @Test
    public void registerChecksTheFormAndSendsNothingWhenWrong() throws Exception {
        LoginForm form = register("a", "secret1", "secret1", "13800000000");
        assertEquals("用户名太短", ((StringItem) GameHarness.get(form, "statusItem")).getText());
        GameHarness.type(form, 0, "sailor");
        GameHarness.type(form, 1, "12345");
        GameHarness.command(form, "registerCommand");
        assertEquals("密码太短", ((StringItem) GameHarness.get(form, "statusItem")).getText());
        GameHarness.type(form, 1, "secret1");
        GameHarness.type(form, 2, "secret2");
        GameHarness.command(form, "registerCommand");
        assertEquals("密码不一致", ((StringItem) GameHarness.get(form, "statusItem")).getText());
        GameHarness.type(form, 2, "secret1");
        GameHarness.type(form, 3, "1380000");
        GameHarness.command(form, "registerCommand");
        assertEquals("手机号码不正确", ((StringItem) GameHarness.get(form, "statusItem")).getText());
        assertSame(form, h.current());
        assertFalse(h.server.accountExists("sailor"));
    }

    @Test
    public void registerCreatesTheAccountAndAsksForActivation() throws Exception {
        register("sailor", "secret1", "secret1", "13800000000");
        h.waitFor("the activation prompt", () -> h.menu().flags == 22);
        assertTrue(h.server.accountExists("sailor"));
        assertEquals("13800000000", h.server.account("sailor").phone);
        assertFalse(h.server.account("sailor").paid);
    }

    @Test
    public void createEntersTheCityAndTheCharacterIsListed() throws Exception {
        h.enterGame("sailor", 1);
        StandInServer.Role role = h.server.activeCharacter("sailor");
        assertEquals("sailor", role.name);
        assertEquals(1, role.job);
        assertEquals("sailor", h.engine().label);
        assertEquals(role.id, h.engine().count);
        assertEquals(1, h.engine().mode);
        assertTrue(h.engine().inventory.size() > 0);
    }
}
