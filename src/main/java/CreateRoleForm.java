/*
 * Collects a nickname, gender and job for a new character. getInstance keeps one cached form, and
 * commandAction discards it after either command, so the next call builds a fresh form with empty
 * fields. On create with a non-empty name, the values go to the current scene's
 * sendCreateCharacter, and both commands then return to the main screen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CreateRoleForm extends Form implements CommandListener {
    private final Command createCommand;
    private final Command cancelCommand;
    public final ChoiceGroup jobChoice;
    public final ChoiceGroup genderChoice;
    public final TextField nameField;
    private GameEngine game;

    private static CreateRoleForm instance;
    /**
     * The game argument counts only when no form is cached, and a cached form keeps its first
     * game.
     */
    public static CreateRoleForm getInstance(GameEngine game) {
        if (instance == null) {
            instance = new CreateRoleForm(game);
        }
        return instance;
    }
    private CreateRoleForm(GameEngine game) {
        super("\u521b\u5efa\u89d2\u8272");
        this.game = game;
        // Selected indexes are sent as bytes, so positions in jobDescriptions and genderNames are
        // the codes sent.
        this.jobChoice = new ChoiceGroup("\u804c\u4e1a", ChoiceGroup.EXCLUSIVE, GameEngine.jobDescriptions, null);
        this.genderChoice = new ChoiceGroup("\u6027\u522b", ChoiceGroup.EXCLUSIVE, GameEngine.genderNames, null);
        this.nameField = new TextField("\u6635\u79f0(\u4e0d\u8d85\u8fc7\u56db\u4e2a\u6c49\u5b57\u6216\u516b\u4e2a\u5b57\u6bcd):", "", 8, TextField.ANY);
        this.append(this.nameField);
        this.append(this.genderChoice);
        this.append(this.jobChoice);
        this.createCommand = new Command("\u521b\u5efa", Command.OK, 1);
        this.addCommand(this.createCommand);
        this.cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.createCommand) {
            String name = this.nameField.getString();
            // An empty name sends nothing but still closes the form.
            if (name.length() > 0) {
                ((GameMenuScreen)game.currentScene).sendCreateCharacter(name,
                (byte)this.genderChoice.getSelectedIndex(), (byte)this.jobChoice.getSelectedIndex());
            }
        }

        LMIDlet.showScreen(LMIDlet.mainScreen);
        instance = null;
    }
}
