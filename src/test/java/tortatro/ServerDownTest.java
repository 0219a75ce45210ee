/*
 * With no server on the JAD's port, logging in must show the error log naming that address while
 * the waiting screen sits at sub-state 9. Back then returns to the canvas, and the left soft key
 * returns to the main menu with no socket kept.
 */
package tortatro;

import static org.junit.Assert.*;
import static tortatro.Handset.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Logging in while no server listens on the JAD's address. */
public class ServerDownTest {
    @Test
    public void errorScreenThenTheLostConnectionDialogBackToTheMenu() throws Exception {
        Handset.start(false);
        MainCanvas.account = "13900000003";
        MainCanvas.password = "123456";
        MainCanvas.saveUser();
        keys(FIRE, FIRE);
        await(() -> current() == Panel.errorScreen);
        String log = ((StringItem) ((Form) Panel.errorScreen).get(0)).getText();
        assertTrue(log, log.contains("127.0.0.1:" + port));
        assertEquals(4, MainCanvas.state);
        assertEquals(9, MainCanvas.subState);

        // Back on the error panel closes it and brings the canvas forward.
        GameMidlet.currentPanel.commandAction(Panel.backCommand, GameMidlet.currentPanel);
        await(() -> current() == MainCanvas.instance);
        key(SOFT_LEFT);
        assertEquals(2, MainCanvas.state);
        assertNull(MainCanvas.mainSocket);
    }
}
