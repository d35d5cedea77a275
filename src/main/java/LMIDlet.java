import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp reads the settings, builds the engine and its canvas and shows it;
 * later calls (after a pause) only show the canvas again.
 */
public class LMIDlet extends MIDlet {
    public static LMIDlet midlet;
    public static Displayable mainScreen;

    public LMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        if (mainScreen == null) {
            GameConfig.loginUrl = setting("Login-URL", GameConfig.loginUrl);
            GameConfig.payHost = setting("Pay-Host", GameConfig.payHost);
            GameConfig.proxy = setting("Proxy", GameConfig.proxy);
            mainScreen = new GameCanvas(new GameEngine());
        }
        showScreen(mainScreen);
    }

    private String setting(String key, String fallback) {
        String value = getAppProperty(key);
        return value == null || value.length() == 0 ? fallback : value;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void showScreen(Displayable screen) {
        Display.getDisplay(midlet).setCurrent(screen);
    }

    public static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
