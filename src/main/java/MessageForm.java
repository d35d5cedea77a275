/*
 * Each call to create builds a fresh mail form. In mode 1 the form shows the item being mailed; in
 * any other mode it offers a type choice. Send hands the recipient, type, subject, body, gold,
 * gems and item to sendTradeRequest. Either command then returns to the main screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// 写信: mode 0 writes or replies (letter, remittance, diamond exchange), mode 1 mails the item as a package
public class MessageForm extends Form implements CommandListener {
    // inbox types offered when writing: letter, remittance, diamond exchange
    private static final byte[] types = { 0, 3, 4 };

    private GameEngine client;
    private byte mode;
    /**
     * Only mode 1 reads its label, but it is passed to sendTradeRequest in every mode, so in other
     * modes it may be null.
     */
    private ItemRecord item;
    private TextField recipientInput;
    private TextField subjectInput;
    private TextField contentInput;
    private TextField goldInput;
    private TextField gemsInput;
    /**
     * Created only when mode is not 1; commandAction reads it only in that same case, so it is
     * never read while null.
     */
    private ChoiceGroup typeChoice;
    private Command sendCommand;
    private Command cancelCommand;

    public static Displayable create(GameEngine client, byte mode, ItemRecord item, String recipient) {
        return new MessageForm(client, mode, item, recipient);
    }

    private MessageForm(GameEngine client, byte mode, ItemRecord item, String recipient) {
        super(mode == 1 ? "邮寄物品" : "写信");
        this.client = client;
        this.mode = mode;
        this.item = item;
        recipientInput = new TextField("收件人:", recipient, 8, TextField.ANY);
        subjectInput = new TextField("标题:", "", 20, TextField.ANY);
        contentInput = new TextField("内容:", "", 100, TextField.ANY);
        // Up to 9 digits keeps the parsed value within int range, at most 999,999,999.
        goldInput = new TextField("金币:", "0", 9, TextField.NUMERIC);
        gemsInput = new TextField("钻石:", "0", 9, TextField.NUMERIC);
        append(recipientInput);
        if (mode == 1) {
            // In mode 1 item must be non-null, because its label is read here.
            append("物品:" + item.label);
        } else {
            typeChoice = new ChoiceGroup("类型", ChoiceGroup.EXCLUSIVE, new String[] { "信件", "汇款", "钻石交易" }, null);
            append(typeChoice);
        }
        append(subjectInput);
        append(contentInput);
        append(goldInput);
        append(gemsInput);
        sendCommand = new Command("发送", Command.OK, 1);
        cancelCommand = new Command("取消", Command.CANCEL, 2);
        addCommand(sendCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    private static int number(TextField field) {
        // A field the user has emptied counts as 0 rather than being passed to parseInt.
        return field.size() > 0 ? Integer.parseInt(field.getString()) : 0;
    }

    public void commandAction(Command command, Displayable display) {
        // With no recipient nothing is sent, yet the form still closes. Because create builds a
        // new form each time, whatever was typed is lost.
        if (command == sendCommand && recipientInput.size() > 0) {
            // Mode 1 always sends type 2. Otherwise the row index is looked up in types; for
            // example 汇款 at row 1 sends 3.
            byte type = mode == 1 ? 2 : types[typeChoice.getSelectedIndex()];
            client.sendTradeRequest(recipientInput.getString(), type, subjectInput.getString(),
                    contentInput.getString(), number(goldInput), number(gemsInput), item);
        }
        LMIDlet.showScreen(LMIDlet.mainScreen);
    }
}
