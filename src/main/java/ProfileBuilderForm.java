/*
 * A single dialog serves many short text-entry actions, such as invites, renaming, groups, posts,
 * city search and card recharge. The type index given to the constructor picks the title and
 * decides which input fields are built. The same index, kept as mode, later selects the action in
 * commandAction. On confirm, the entered text is sent through the GameEngine, its mapView, or the
 * current scene cast to a specific screen class. Cancel sends nothing. Either way the dialog
 * returns to the main screen and clears the static instance, so the next request builds a new form
 * of the requested type.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// 信息录入对话框
public class ProfileBuilderForm extends Form implements CommandListener {

    private TextField nameInput;
    private TextField contentInput;
    private Command confirmCommand;
    private Command cancelCommand;

    /**
     * The array is indexed by type: 13 titles for types 0 to 12. Any other type throws in the
     * constructor's super call before any field is built.
     */
    private static final String[] titles = {
            "组队邀请",
            "修改昵称",
            "宠物命名",
            "添加好友",
            "添加黑名单",
            "建立帮会",
            "添加会员",
            "挑战帮会",
            "发帖",
            "回帖",
            "城市查询",
            "神州行卡充值(50面额)",
            "神州行卡充值(100面额)"
    };
    /**
     * Holds the constructor's type so commandAction runs the action that matches the fields that
     * were built.
     */
    private int mode;

    // ProfileBuilderForm instance methods
    public static ProfileBuilderForm instance;
    /**
     * The type only matters when a form is created. If an add-friend form (type 3) already exists,
     * getInstance(client, 8) returns that same add-friend form, not a posting form.
     */
    public static ProfileBuilderForm getInstance(GameEngine client, int type) {
        if (instance == null) {
            instance = new ProfileBuilderForm(client, type);
        }
        return instance;
    }

    // The game engine instance
    private GameEngine client;
    private ProfileBuilderForm(GameEngine client, int type) {
        super(titles[type]);
        this.client = client;
        this.mode = type;
        // Every type from 0 to 12 builds nameInput. Only types 8, 11 and 12 also build
        // contentInput, and commandAction reads contentInput only for those same types.
        switch (type) {
            case 0: // invite
            case 3: // add friend
            case 4: // add to blacklist
            case 6: // add member
                // Names, nicknames and group names are capped at 8 characters. Titles allow 20
                // characters and content, replies and city names allow 100.
                nameInput = new TextField("昵称:", "", 8, TextField.ANY);
                append(nameInput);
                break;
            case 1: // change name
                nameInput = new TextField("昵称:", "", 8, TextField.ANY);
                append(nameInput);
                append("修改昵称需要支付200个钻石!");
                break;
            case 2: // name pet
            case 7: // challenge group
                nameInput = new TextField("名称:", "", 8, TextField.ANY);
                append(nameInput);
                break;
            
            case 5: // create group
                nameInput = new TextField("名称:", "", 8, TextField.ANY);
                append(nameInput);
                append("建立帮会需要支付50万金币!");
                break;
            case 8: // posting
                nameInput = new TextField("标题:", "", 20, TextField.ANY);
                contentInput = new TextField ("内容:", "", 100, TextField.ANY);
                append(nameInput);
                append(contentInput);
                break;
            case 9: // reply
                nameInput = new TextField("内容:", "", 100, TextField.ANY);
                append(nameInput);
                break;
            case 10: // search city
                nameInput = new TextField("城市名:", "", 100, TextField.ANY);
                append(nameInput);
                break;
            case 11: // charge card (50)
                // The card number and card password use the PHONENUMBER constraint with limits of
                // 17 and 18 characters.
                nameInput = new TextField("卡号:", "", 17, TextField.PHONENUMBER);
                contentInput = new TextField ("密码:", "", 18, TextField.PHONENUMBER);
                append(nameInput);
                append(contentInput);
                append("50元充值(550钻)：只接受50元，勿用其他面值；错误使用其他面值导致问题，星河概不负责");
                break;
            case 12: // charge card (100)
                nameInput = new TextField("卡号:", "", 17, TextField.PHONENUMBER);
                contentInput = new TextField ("密码:", "", 18, TextField.PHONENUMBER);
                append(nameInput);
                append(contentInput);
                append("100元充值(1200钻)：只接受100元，勿用其他面值；错误使用其他面值导致问题，星河概不负责");
                break;
            default:
        }
        confirmCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.CANCEL, 2);
        addCommand(confirmCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable display) {
        // Only confirm sends anything. Cancel goes straight to closing the dialog.
        if (command == confirmCommand) {
            switch (mode) {
                case 0: // invite
                    // An empty field sends nothing but still closes the dialog, as in every case
                    // below.
                    if (nameInput.size() > 0) {
                        // The byte argument selects the request kind: 6 for an invite, 0 for a
                        // friend, 2 for the blacklist and 4 for a member.
                        client.sendNamedRequest(0, nameInput.getString(), (byte) 6, 0);
                    }
                    break;
                case 1: // change name
                    if (nameInput.size() > 0) {
                        // The first argument is 0 for renaming oneself and 1 for naming a pet.
                        client.sendSummon(0, nameInput.getString());
                    }
                    break;
                case 2: // name pet
                    if (nameInput.size() > 0) {
                        client.sendSummon(1, nameInput.getString());
                    }
                    break;
                case 3: // add friend
                    if (nameInput.size() > 0) {
                        client.sendNamedRequest(0, nameInput.getString(), (byte) 0, 0);
                    }
                    break;
                case 4: // add to blacklist
                    if (nameInput.size() > 0) {
                        client.sendNamedRequest(0, nameInput.getString(), (byte) 2, 0);
                    }
                    break;
                case 5: // create group
                    // Creating and challenging a group go through the current scene. The cast
                    // throws unless that scene is a WorldScreen.
                    if (nameInput.size() > 0) {
                        ((WorldScreen) client.currentScene).submitText(nameInput.getString());
                    }
                    break;
                case 6: // add member
                    if (nameInput.size() > 0) {
                        client.sendNamedRequest(0, nameInput.getString(), (byte) 4, 0);
                    }
                    break;
                case 7: // challenge group
                    if (nameInput.size() > 0) {
                        ((WorldScreen) client.currentScene).submitCommand(nameInput.getString());
                    }
                    break;
                case 8: // posting
                    // A post needs both a title and content. A reply sends an empty title with its
                    // text as the content.
                    if (nameInput.size() > 0 && contentInput.size() > 0) {
                        client.mapView.sendPostReply(nameInput.getString(), contentInput.getString());
                    }
                    break;
                case 9: // reply
                    if (nameInput.size() > 0) {
                        client.mapView.sendPostReply("", nameInput.getString());
                    }
                    break;
                case 10: // search city
                    // City search needs the current scene to be a NavMapScreen for the cast to
                    // succeed.
                    if (nameInput.size() > 0) {
                        ((NavMapScreen) client.currentScene).sendCitySearch(nameInput.getString());
                    }
                    break;
                case 11: // charge card 50
                    if (nameInput.size() > 0 && contentInput.size() > 0) {
                        // Both recharge cases need a card number and password. The last byte is 1
                        // for the 50-value card and 2 for the 100-value card.
                        client.mapView.sendRecharge(nameInput.getString(), contentInput.getString(), (byte) 1);
                    }
                    break;

                case 12: // charge card 100
                    if (nameInput.size() > 0 && contentInput.size() > 0) {
                        client.mapView.sendRecharge(nameInput.getString(), contentInput.getString(), (byte) 2);
                    }
                    break;
            }
        }
        // After any command the main screen is shown. Clearing the instance lets the next
        // getInstance apply its new type.
        LMIDlet.showScreen(LMIDlet.mainScreen);
        instance = null;
    }
    
}
