/*
 * Login form opened from the main menu. It collects a user name, a password and a proxy option,
 * pre-filled from the account saved by UiRenderer. Confirming with both fields filled stores the
 * credentials and proxy flag in the engine and saves them. It then starts the login request on the
 * current scene, which must be the GameMenuScreen, and returns to the main screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class LoginForm2 extends Form implements CommandListener {
	private TextField userNameField;

	private TextField passwordField;

	private StringItem statusItem;

	private Command loginCommand;

	private Command cancelCommand;

	private ChoiceGroup proxyChoice;

	private GameEngine gameHost;

	/**
	 * One form is reused until commandAction clears this field, so the next getInstance builds a
	 * fresh form that reloads the saved account.
	 */
	private static LoginForm2 instance = null;

	private LoginForm2(GameEngine game) {
		super("海神世界");

		this.gameHost = game;

		this.userNameField = new TextField("用户名:", "", 11, TextField.ANY);
		append(this.userNameField);

		this.passwordField = new TextField("密码:", "", 16, TextField.ANY);
		append(this.passwordField);

		this.statusItem = new StringItem("", "");
		append(this.statusItem);

		String[] choices = { "使用代理连接" };

		this.proxyChoice = new ChoiceGroup("登陆选项", ChoiceGroup.MULTIPLE, choices, null);
		append(this.proxyChoice);

		this.loginCommand = new Command("登录", Command.OK, 1);

		this.cancelCommand = new Command("取消", Command.CANCEL, 2);

		addCommand(this.loginCommand);
		addCommand(this.cancelCommand);

		setCommandListener(this);

		// saved account: name, password and proxy flag
		String[] accountData = UiRenderer.loadAccount();

		if (accountData != null) {
			this.userNameField.setString(accountData[0]);
			this.passwordField.setString(accountData[1]);

			// A stored third value of "0" marks the proxy option as selected, and the engine flag
			// is set directly as well.
			if (accountData[2].equals("0")) {
				game.useProxy = true;
				this.proxyChoice.setSelectedIndex(0, true);
			}
		}
	}

	public static LoginForm2 getInstance(GameEngine game) {
		if (instance == null) {
			instance = new LoginForm2(game);
		}
		return instance;
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == this.loginCommand) {
			if (!(this.userNameField.getString().equals(""))
					&& !(this.passwordField.getString().equals(""))) {
				String userName = this.userNameField.getString();
				String password = this.passwordField.getString();
				if (password.length() <= 5) {
					// pad a short password to six characters and keep the form open
					this.passwordField.setString(password + "000000".substring(password.length()));
					this.statusItem.setText("密码太短");
					return;
				} else {
					this.gameHost.userName = userName;
					this.gameHost.password = password;

					this.gameHost.useProxy = this.proxyChoice.isSelected(0);

					UiRenderer.saveAccount(userName, password,
							this.gameHost.useProxy);

					GameMenuScreen screen = (GameMenuScreen) this.gameHost.currentScene;

					screen.sendLoginInfo();
				}
			}
		}

		// Reached on cancel, on empty fields and after a sent login; only the short-password case
		// keeps the form open.
		LMIDlet.showScreen(LMIDlet.mainScreen);

		instance = null;
	}
}
