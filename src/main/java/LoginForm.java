/*
 * A registration form that collects a user name, password, repeated password and phone number, and
 * prefills them from a stored account. The register command runs only when name and password are
 * both non-empty. It then checks lengths and the password match, writes the credentials and proxy
 * choice into the shared GameEngine, saves the account, and passes the phone number to the current
 * scene. If a check fails, the form stays open with a status message. Every other path returns to
 * the main screen and drops the singleton.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Join Screen Form
public class LoginForm extends Form implements CommandListener {

    private TextField nameField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField phoneField;
    private StringItem statusItem;
    private Command registerCommand;
    private Command cancelCommand;
    private ChoiceGroup proxyChoice;
    private GameEngine client;
    
    private LoginForm(GameEngine client) {
        super("海神世界");
        this.client = client;
        nameField = new TextField("用户名:", "", 11, TextField.ANY);
        append(nameField);
        passwordField = new TextField("密码:", "", 16, TextField.ANY);
        append(passwordField);
        confirmField = new TextField("重复密码:", "", 16, TextField.ANY);
        append(confirmField);
        phoneField = new TextField("手机号码:", "", 11, TextField.PHONENUMBER);
        append(phoneField);
        statusItem = new StringItem("", "");
        append(statusItem);
        String[] choices = {
            "使用代理连接"
        };
        proxyChoice = new ChoiceGroup("登陆选项", ChoiceGroup.MULTIPLE, choices, null);
        append(proxyChoice);
        registerCommand = new Command("注册", Command.OK, 1);
        cancelCommand = new Command("取消", Command.CANCEL, 2);
        addCommand(registerCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        // The stored account uses index 0 for the name, 1 for the password and 2 for the proxy
        // flag. The password is also copied into the confirm field so an unchanged form passes the
        // match check.
        String[] accountData = UiRenderer.loadAccount();
        if (accountData != null) {
            nameField.setString(accountData[0]);
            passwordField.setString(accountData[1]);
            confirmField.setString(accountData[1]);
            // Only the exact string "0" turns the proxy on. Any other value leaves the engine flag
            // and the checkbox untouched.
            if (accountData[2].equals("0")) {
                client.useProxy = true;
                proxyChoice.setSelectedIndex(0, true);
            }
        }
    }

    private static LoginForm instance;
    /**
     * Builds the form on first use and caches it. While an instance exists, the client passed on
     * later calls is ignored.
     */
    public static LoginForm getInstance(GameEngine client) {
        if (instance == null) {
            instance = new LoginForm(client);
        }
        return instance;
    }
    
    public void commandAction(Command command, Displayable display) {
        // With an empty name or password, all checks and sending are skipped and control falls
        // through to closing the form.
        if (command == registerCommand && !nameField.getString().equals("") && !passwordField.getString().equals("")) {
            String name = nameField.getString();
            String pass = passwordField.getString();
            String phone = phoneField.getString();
            // Names need at least 2 characters, passwords at least 6 and phones exactly 11. For
            // example, "ab" passes here but "a" does not.
            if (name.length() <= 1) {
                statusItem.setText("用户名太短");
                return;
            }
            if (pass.length() <= 5) {
                statusItem.setText("密码太短");
                return;
            }
            if (!pass.equals(confirmField.getString())) {
                statusItem.setText("密码不一致");
                return;
            }
            if (phone.length() != 11) {
                statusItem.setText("手机号码不正确");
                return;
            }
            client.userName = name;
            client.password = pass;
            // The checkbox overrides any proxy flag set from the stored account.
            client.useProxy = proxyChoice.isSelected(0);
            // The account is saved before the registration is sent. The next line requires the
            // current scene to be a GameMenuScreen, otherwise the cast throws.
            UiRenderer.saveAccount(name, pass, client.useProxy);
            ((GameMenuScreen) client.currentScene).sendRegistration(phone);
        }
        LMIDlet.showScreen(LMIDlet.mainScreen);
        // Clearing the singleton makes the next getInstance build a fresh form that reloads the
        // saved account.
        instance = null;
    }
}
