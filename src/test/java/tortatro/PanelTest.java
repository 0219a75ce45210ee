/*
 * Each test returns to the menu, makes a fresh account on the server and logs in, so the role menu
 * holds only empty slots. The tests then check that back sends nothing, that OK creates the role
 * with the chosen gender, and that picked faces land in the name.
 */
package tortatro;

import static org.junit.Assert.*;
import static tortatro.Handset.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The create-role panel, opened from the role menu's 创建 on an empty slot, against the stand-in. */
public class PanelTest {
    @BeforeClass
    public static void start() throws Exception {
        Handset.start(true);
    }

    @Before
    public void openTheCreatePanel() throws Exception {
        mainMenu();
        String[] account = newAccount();
        login(account[0], account[1]);
        // Two FIREs on the first empty slot open the create panel.
        keys(FIRE, FIRE);
        await(() -> current() == GameMidlet.currentPanel);
        assertEquals("\u521b\u5efa\u4eba\u7269", GameMidlet.currentPanel.getTitle());
    }

    private static void command(javax.microedition.lcdui.Command command) {
        // Calls the listener directly, as choosing the command on the form would.
        GameMidlet.currentPanel.commandAction(command, GameMidlet.currentPanel);
    }

    @Test
    public void okCreatesTheRoleAndBackSendsNothing() throws Exception {
        Panel panel = GameMidlet.currentPanel;
        panel.nameField.setString("hero");
        command(Panel.backCommand);
        await(() -> current() == MainCanvas.instance);
        Thread.sleep(300);
        // Back must not send anything: no main socket exists, and the role menu keeps sub-state 1.
        assertNull("nothing sent", MainCanvas.mainSocket);
        assertEquals(1, MainCanvas.subState);

        keys(FIRE, FIRE);
        GameMidlet.currentPanel.nameField.setString("hero");
        // Index 1 selects the second gender, which is checked below against MainCanvas.gender.
        GameMidlet.currentPanel.genderChoice.setSelectedIndex(1, true);
        command(Panel.okCommand);
        // The server's role list puts the new role in slot 0, and the other slots keep their
        // placeholder name.
        await(() -> GameState.roleNames[0].equals("hero") && MainCanvas.subState == 1);
        assertEquals("\u5973\u6027", MainCanvas.gender);
        assertEquals("\u65e0", GameState.roleNames[1]);
    }

    /** Opens the face picker on the canvas and moves and fires in it, back to the panel. */
    private static void pick(int... keys) throws InterruptedException {
        command(Panel.faceCommand);
        // The picker is up once the canvas is shown with navigating set.
        await(() -> current() == MainCanvas.instance && MainCanvas.navigating);
        keys(keys);
        await(() -> current() == GameMidlet.currentPanel);
    }

    @Test
    public void facesFromBothRowsGoIntoTheName() throws Exception {
        Panel panel = GameMidlet.currentPanel;
        // Four steps right on the first row give face code 4, inserted as "#4". Later picks are
        // inserted at the caret.
        pick(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals("#4", panel.nameField.getString());
        pick(DOWN, FIRE);
        pick(LEFT, LEFT, LEFT, LEFT, FIRE);
        assertEquals("#4#w#s", GameMidlet.currentPanel.nameField.getString());
    }
}
