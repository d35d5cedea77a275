/*
 * A single shared chat form collects a channel, an optional private-chat target and a message. On
 * send it passes them to the engine's sendChat, then returns to the main screen. showPrivateChat
 * preloads the target and selects the private channel. The chosen row's index is looked up in
 * channels to get the kind byte that is sent.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// 聊天输入: channel, target (private chat) and text, sent as opcode 70
public class ChatForm extends Form implements CommandListener {
    // channels as ChatEntry.kind: public, region, guild, private, team
    private static final byte[] channels = { 1, 2, 3, 4, 6 };
    /**
     * Parallel to channels: ChoiceGroup row i sends channels[i], so both arrays must keep the same
     * order and length; for example row 4 (队伍) sends kind 6.
     */
    private static final String[] channelLabels = { "公共", "区域", "帮会", "私聊", "队伍" };

    private ChoiceGroup channelChoice;
    private TextField targetInput;
    private TextField textInput;
    private Command sendCommand;
    private Command cancelCommand;
    private GameEngine client;

    /**
     * Every caller shares one form, so the target and any unsent text stay between openings. Only
     * the GameEngine given on the first getInstance call is kept; the argument of later calls is
     * ignored.
     */
    private static ChatForm instance;

    public static ChatForm getInstance(GameEngine client) {
        if (instance == null) {
            instance = new ChatForm(client);
        }
        return instance;
    }

    private ChatForm(GameEngine client) {
        super("聊天");
        this.client = client;
        channelChoice = new ChoiceGroup("频道", ChoiceGroup.EXCLUSIVE, channelLabels, null);
        targetInput = new TextField("私聊对象:", "", 8, TextField.ANY);
        textInput = new TextField("内容:", "", 50, TextField.ANY);
        append(channelChoice);
        append(targetInput);
        append(textInput);
        sendCommand = new Command("发送", Command.OK, 1);
        cancelCommand = new Command("返回", Command.BACK, 2);
        addCommand(sendCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    // private chat with the given player
    public void showPrivateChat(String nick) {
        targetInput.setString(nick);
        // Row 3 is 私聊 in channelLabels and so sends kind 4; this literal must move if the arrays
        // are reordered.
        channelChoice.setSelectedIndex(3, true);
        LMIDlet.showScreen(this);
    }

    public void commandAction(Command command, Displayable display) {
        // Empty text sends nothing, but either command still returns to the main screen. Only the
        // text is cleared after sending, so the private target is kept for the next message.
        if (command == sendCommand && textInput.size() > 0) {
            client.sendChat(channels[channelChoice.getSelectedIndex()], targetInput.getString(), textInput.getString());
            textInput.setString("");
        }
        LMIDlet.showScreen(LMIDlet.mainScreen);
    }
}
