import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.ChoiceGroup;

import static org.junit.Assert.fail;

/**
 * Starts the stand-in server on a free loopback port and the game through LMIDlet in MicroEmulator's
 * headless host, in this JVM, and drives it as a player would: keys on the canvas, forms and their
 * commands.
 */
public class GameHarness {
    // device key codes (GameConfig.mapKeyCode): 5 = OK, right soft key = back, 2/8/4/6 = arrows
    public static final int OK = 53, BACK = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    /** The URLs the program handed to the phone (MIDlet.platformRequest), in order. */
    public static final java.util.List<String> phoneRequests = new java.util.Vector<String>();

    static {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    phoneRequests.add(text.substring(prefix.length()));
                }
            }
        });
    }

    public StandInServer server;
    public int port;

    public static GameHarness start() throws Exception {
        return start(false);
    }

    /** keepRms: keep the phone's record stores of the previous start (a second start of the phone). */
    public static GameHarness start(boolean keepRms) throws Exception {
        GameHarness h = new GameHarness();
        ServerSocket s = new ServerSocket(0);
        h.port = s.getLocalPort();
        s.close();
        h.server = StandInServer.start(h.port);
        phoneRequests.clear();
        File rms = new File(System.getProperty("user.home"), ".microemulator");
        if (!keepRms) {
            delete(rms);
        }
        File jad = new File("target/test-" + h.port + ".jad");
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        w.write("MIDlet-1: Sailing, /logo.png, LMIDlet\nMIDlet-Name: Sailing\nMIDlet-Vendor: Sailing\nMIDlet-Version: 1.0\n"
                + "Login-URL: http://127.0.0.1:" + h.port + "/log\nPay-Host: 127.0.0.1:" + h.port + "\nProxy: 127.0.0.1:" + h.port + "\n");
        w.close();
        // a new start of the program: the singletons and statics of the last start go
        LMIDlet.mainScreen = null;
        Field mode = NavMapScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.set(null, (byte) 0);
        Field toggles = GameScreen.class.getDeclaredField("toggleFlags");
        toggles.setAccessible(true);
        toggles.set(null, new byte[3]);
        for (String name : new String[] { "LoginForm", "LoginForm2", "CreateRoleForm", "ProfileBuilderForm", "ChatForm" }) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "LMIDlet" });
        h.waitFor("the canvas", () -> LMIDlet.mainScreen != null && h.engine() != null);
        return h;
    }

    /** The main menu (state 2), after the one-second logo. */
    public void mainMenu() throws Exception {
        waitFor("the main menu", () -> scene() instanceof GameMenuScreen && menu().flags == 2);
    }

    /** From the main menu: log in through LoginForm2. */
    public void login(String user, String pass) throws Exception {
        mainMenu();
        press(OK);
        Form form = form(LoginForm2.class);
        type(form, 0, user);
        type(form, 1, pass);
        command(form, "loginCommand");
    }

    /**
     * From the start to the role menu (state 4): an account made on the stand-in, marked paid by
     * this test's own call, logged in, the first server chosen.
     */
    public void roleMenu(String user) throws Exception {
        server.register(user, "secret1", "13800000000");
        server.markPaid(user);
        login(user, "secret1");
        waitFor("the server list", () -> menu().flags == 3);
        press(OK);
        waitFor("the role menu", () -> menu().flags == 4);
    }

    /** From the start into the game: a new character of the given job created and entered (the city). */
    public void enterGame(String user, int job) throws Exception {
        roleMenu(user);
        press(DOWN);
        press(OK);
        Form form = form(CreateRoleForm.class);
        type(form, 0, user);
        choose(form, 2, job);
        command(form, "createCommand");
        waitFor("the city", () -> scene() instanceof WorldScreen);
        settle();
    }

    public void stop() {
        server.stop();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** True once the MIDlet has exited (notifyDestroyed). */
    public boolean exited() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() != LMIDlet.midlet;
    }

    public GameEngine engine() {
        try {
            Field f = GameCanvas.class.getDeclaredField("gameController");
            f.setAccessible(true);
            return (GameEngine) f.get(LMIDlet.mainScreen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Sprite scene() {
        return engine().currentScene;
    }

    public GameMenuScreen menu() {
        return (GameMenuScreen) scene();
    }

    public Displayable current() {
        return Display.getDisplay(LMIDlet.midlet).getCurrent();
    }

    /** Runs a step on the display's event thread, where the phone delivers keys and commands, and waits for it. */
    public static void onEventThread(final Runnable step) throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final RuntimeException[] failure = new RuntimeException[1];
        Display.getDisplay(LMIDlet.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(8, java.util.concurrent.TimeUnit.SECONDS)) {
            fail("the event thread did not run the step");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Presses and releases a key on the game canvas, then lets the game take it in. */
    public void press(final int key) throws Exception {
        final GameCanvas canvas = (GameCanvas) LMIDlet.mainScreen;
        onEventThread(() -> {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        });
        Thread.sleep(30);
    }

    /** Holds a key down (a walker or ship moves while it is held) until the condition holds, then lets it go. */
    public void hold(final int key, String what, Callable<Boolean> until) throws Exception {
        final GameCanvas canvas = (GameCanvas) LMIDlet.mainScreen;
        onEventThread(() -> canvas.keyPressed(key));
        try {
            waitFor(what, until);
        } finally {
            onEventThread(() -> canvas.keyReleased(key));
        }
        Thread.sleep(30);
    }

    /** In the city: walks from the spawn to the sign in the given column (11, 13, 16, 18) of the row 12 or 20 until its menu opens. */
    public void walkToSign(int col, int row) throws Exception {
        WorldScreen city = (WorldScreen) scene();
        waitFor("the city's map", () -> city.mapImage != null);
        ActorSprite walker = (ActorSprite) get(city, "player");
        int x = col * 16 - 14 + 8; // the feet in the middle of the sign's column
        hold(x < walker.x ? LEFT : RIGHT, "the sign's column", () -> Math.abs(walker.x - x) <= 4);
        hold(row < 15 ? UP : DOWN, "the sign's menu", () -> city.flags != 0);
        waitFor("the walker standing", () -> walker.direction == 0);
    }

    /** In the city's menus: moves the cursor to the given row and takes it with OK. */
    public void choose(int row) throws Exception {
        WorldScreen city = (WorldScreen) scene();
        for (int i = 0; i < 20 && city.timer + city.frame > row; i++) {
            press(UP);
        }
        for (int i = 0; i < 20 && city.timer + city.frame < row; i++) {
            press(DOWN);
        }
        if (city.timer + city.frame != row) {
            fail("the cursor is not on row " + row);
        }
        press(OK);
        settle();
    }

    public void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until no request is outstanding (the wait bar is down). */
    public void settle() throws Exception {
        Thread.sleep(150);
        waitFor("the reply", () -> !(Boolean) get(engine(), "waitingResponse"));
    }

    /** The message box's text: the last message queued; OK closes it. */
    public String message() throws Exception {
        waitFor("a message", () -> engine().messages.size() > 0);
        return (String) engine().messages.lastElement();
    }

    /** The message box's text, closed with OK. */
    public String closeMessage() throws Exception {
        String text = message();
        press(OK);
        return text;
    }

    public static Object get(Object target, String name) {
        try {
            Class c = target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Form form(Class type) throws Exception {
        waitFor(type.getName(), () -> type.isInstance(current()));
        return (Form) current();
    }

    public static void type(Form form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    public static void choose(Form form, int item, int index) {
        ((ChoiceGroup) form.get(item)).setSelectedIndex(index, true);
    }

    /** Runs the form's command held in the given field, as the phone does for a soft key. */
    public static void command(final Form form, String field) throws Exception {
        final Command c = (Command) get(form, field);
        onEventThread(() -> ((CommandListener) form).commandAction(c, form));
    }
}
