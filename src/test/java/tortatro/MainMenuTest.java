/*
 * Drives the main menu through the handset without a server. It checks the help, about and website
 * items, then the record store helpers: named PNG records, the user record, and deleteAllStores
 * keeping only USER.
 */
package tortatro;

import static org.junit.Assert.*;
import static tortatro.Handset.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main menu's own items (each test starts and ends on the menu with 登录 chosen), and the record stores. */
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Handset.start(false);
    }

    private static void choose(int item) throws InterruptedException {
        // Moves item steps right from the first item, then fires: 2 opens help, 3 opens about and
        // 5 opens the website.
        for (int i = 0; i < item; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    @Test
    public void helpShowsTheNoticeAndGoesBack() throws Exception {
        choose(2);
        assertEquals(5, MainCanvas.state);
        assertEquals("\u5e2e\u52a9", GameState.menu.getItem(0));
        assertTrue(GameState.menu.detailMode);
        // DOWN pages the notice instead of leaving it; only the right soft key goes back.
        key(DOWN);
        assertEquals("paging stays in the notice", 5, MainCanvas.state);
        key(SOFT_RIGHT);
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void aboutShowsTheJadVersion() throws Exception {
        String version = Files.readAllLines(Paths.get("target/tortatro.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        choose(3);
        assertEquals(6, MainCanvas.state);
        assertTrue(String.join("", MainCanvas.introLines).endsWith(version));
        key(SOFT_RIGHT);
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void websiteGoesToThePlatformAndTheMenuStays() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // The emulator reports the platform request as a message, and this listener collects its
        // text.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        choose(5);
        await(() -> requests.stream().anyMatch(t -> t.contains("http://wap.online.example")));
        assertEquals(2, MainCanvas.state);
        // The menu is unchanged: the cursor is back on item 0, and all six items remain.
        assertEquals(0, GameState.menu.getCursor(0));
        assertEquals(6, GameState.menu.getItemCount(0));
    }

    @Test
    public void recordStoresKeepPngsByNameAndUserThroughDeleteAll() throws Exception {
        byte[] png = {1, 2, 3};
        MainCanvas.saveRecord("a.png", png);
        MainCanvas.saveRecord("b.png", new byte[]{4});
        assertArrayEquals(png, MainCanvas.loadRecord("a.png"));
        // Deleting one name leaves the other records in place.
        MainCanvas.deleteRecord("a.png");
        assertNull(MainCanvas.loadRecord("a.png"));
        assertArrayEquals(new byte[]{4}, MainCanvas.loadRecord("b.png"));

        MainCanvas.saveUser();
        // The PNG store is closed first, since an open record store cannot be deleted. saveUser
        // above makes sure USER exists.
        MainCanvas.closePngStore();
        RecordStore.openRecordStore("OTHER", true).closeRecordStore();
        MainCanvas.deleteAllStores();
        assertEquals(Arrays.asList("USER"), Arrays.asList(RecordStore.listRecordStores()));
        // a name saved before is kept again in the new store
        MainCanvas.saveRecord("b.png", new byte[]{5});
        assertArrayEquals(new byte[]{5}, MainCanvas.loadRecord("b.png"));
    }
}
