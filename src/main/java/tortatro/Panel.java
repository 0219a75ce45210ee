/*
 * Builds a form laid over the canvas. The error type shows a snapshot of the shared log, and the
 * other types hold a name field and a gender choice. Commands return to commandAction: OK copies
 * the name and gender into MainCanvas and closes the panel. The face command hands control to the
 * canvas's picker, whose choice comes back through handleKey. Back closes the panel without
 * sending. log keeps growing across panels, and errorScreen points at the latest error panel.
 */
package tortatro;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A form over the game: type 1 creates a role (name, gender, and faces picked on the canvas), type
 * 4 is the error screen that lists the log.
 */
public final class Panel extends Form implements CommandListener {
    protected static StringBuffer log = new StringBuffer();
    protected static Displayable errorScreen;
    protected static final Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    protected static final Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
    protected static final Command faceCommand = new Command("\u8868\u60c5", Command.SCREEN, 3);
    protected TextField nameField;
    protected ChoiceGroup genderChoice;

    protected Panel(byte type, String title) {
        super(title);
        if (type == 4) {
            // The log is copied as text when the panel is built, so later lines do not appear on
            // it.
            append(log.toString());
            errorScreen = this;
        } else {
            // Names are capped at 16 characters, faces included, and each face takes two.
            nameField = new TextField("\u540d\u5b57", "", 16, TextField.ANY);
            genderChoice = new ChoiceGroup("\u6027\u522b", Choice.EXCLUSIVE, new String[]{"\u7537\u6027", "\u5973\u6027"}, null);
            append(nameField);
            append(genderChoice);
            addCommand(okCommand);
            addCommand(faceCommand);
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * A face picked on the canvas comes back as its code and goes into the name as "#" and the
     * code, which ListMenu.drawIconText draws as that face.
     */
    protected final void handleKey(char code) {
        nameField.insert("#" + code, nameField.getCaretPosition());
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            MainCanvas.charName = nameField.getString();
            // The gender kept is the selected choice's label, not its index.
            MainCanvas.gender = genderChoice.getString(genderChoice.getSelectedIndex());
            GameMidlet.closePanel();
            // The role menu sends the request, in the mode it set before opening the panel.
            MainCanvas.subState = 2;
        } else if (command == faceCommand) {
            GameMidlet.showMenu();
        } else {
            GameMidlet.closePanel();
        }
    }
}
