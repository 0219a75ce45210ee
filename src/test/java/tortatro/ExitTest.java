/*
 * Fires the main menu's fifth item with no server running, then waits until the emulator no longer
 * runs the game's MIDlet.
 */
package tortatro;

import static org.junit.Assert.*;
import static tortatro.Handset.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Handset.start(false);
        keys(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertFalse(GameMidlet.started);
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
