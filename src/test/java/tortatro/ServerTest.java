/*
 * Drives the client through scripted key presses and checks the static state of MainCanvas and
 * GameState, the alerts it shows and what the server prints. The client is started once for the
 * whole class, and every test begins back on the main menu. The saved user, the server's accounts
 * and the role names are static and shared, so each test makes its own account with newAccount.
 * The last test opens its own sockets to see what the client sends and to feed it a reply in two
 * parts.
 */
package tortatro;

import static org.junit.Assert.*;
import static tortatro.Handset.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Register, log in and the role menu against the stand-in server, each from the main menu. */
public class ServerTest {
    /**
     * Runs once, so every test works against the same client.
     */
    @BeforeClass
    public static void start() throws Exception {
        Handset.start(true);
    }

    /**
     * Runs before each test, so a test that ends inside a menu or in the game world does not
     * affect the next one.
     */
    @Before
    public void onTheMainMenu() throws InterruptedException {
        mainMenu();
    }

    /**
     * Sends one key press per character, in order; an empty string sends nothing.
     */
    private static void typeDigits(String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    @Test
    public void registerRefusesShortNumbersAndMakesTheAccount() throws Exception {
        keys(RIGHT, FIRE);
        assertEquals(8, MainCanvas.state);
        // Ten digits followed by two FIREs must leave the form open with focus back on the first
        // field.
        typeDigits("1390000000");
        keys(FIRE, FIRE);
        assertEquals("ten digits are refused", 8, MainCanvas.state);
        assertEquals(0, MainCanvas.loginForm.focus);
        // The added digit makes eleven digits, 13900000001, which the client accepts and sends.
        typeDigits("1");
        keys(FIRE, FIRE);
        await(() -> current() instanceof Alert);
        assertTrue(((Alert) current()).getString().contains("13900000001"));
        // The server prints the generated password, which is always six digits because it is
        // 100000 plus a number below 900000.
        assertTrue(serverOutput.stream().anyMatch(l -> l.matches("password for 13900000001: \\d{6}")));
        backOnTheMenu();
    }

    @Test
    public void loginSavesTheAccountAndOpensTheRoleMenu() throws Exception {
        String[] account = newAccount();
        // A wrong saved user makes the form start with stored text, so each field is cleared with
        // LEFT before the real digits are typed.
        MainCanvas.account = "0";
        MainCanvas.password = "0";
        MainCanvas.saveUser();
        // account, down to the password, the first server, confirm; the left key deletes the
        // stored text
        keys(FIRE, LEFT);
        typeDigits(account[0]);
        keys(DOWN, LEFT);
        typeDigits(account[1]);
        keys(DOWN, FIRE, DOWN, DOWN, FIRE);
        // The wait is needed because the server's answer arrives asynchronously; a count of one in
        // list 2 matches the single line the server offers.
        await(() -> MainCanvas.state == 7 && GameState.menu.getItemCount(2) == 1);
        assertArrayEquals(new String[]{"\u65e0", "\u65e0", "\u65e0"}, GameState.roleNames);
        // Clearing the account and then loading it proves that the login saved the typed number.
        MainCanvas.account = "";
        MainCanvas.loadUser("USER");
        assertEquals(account[0], MainCanvas.account);
        keys(FIRE, DOWN, FIRE);
        backOnTheMenu();

        // Generated passwords run from 100000 to 999999, so "000000" never matches, and logging in
        // with it must end in an alert.
        MainCanvas.password = "000000";
        MainCanvas.saveUser();
        keys(FIRE, FIRE);
        await(() -> current() instanceof Alert);
        backOnTheMenu();
    }

    @Test
    public void deleteAsksAndGoesOnlyOnConfirm() throws Exception {
        String[] account = newAccount();
        // Mode 2 puts the name in the first free slot, so "hero" is expected in slot 0.
        request(account[0], account[1], "hero", 2);
        login(account[0], account[1]);
        assertEquals("hero", GameState.roleNames[0]);
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(4, MainCanvas.subState);
        // SOFT_RIGHT leaves the delete confirmation (subState 4) without sending anything, so the
        // role stays.
        key(SOFT_RIGHT);
        assertEquals(1, MainCanvas.subState);
        assertEquals("hero", GameState.roleNames[0]);
        // SOFT_LEFT confirms the delete, so the slot must come back empty from the server.
        keys(FIRE, DOWN, DOWN, FIRE, SOFT_LEFT);
        await(() -> GameState.roleNames[0].equals("\u65e0") && MainCanvas.subState == 1);
        keys(FIRE, DOWN, FIRE);
        backOnTheMenu();
    }

    @Test
    public void enterStartsTheGameWorld() throws Exception {
        String[] account = newAccount();
        request(account[0], account[1], "hero", 2);
        login(account[0], account[1]);
        keys(FIRE, FIRE);
        await(() -> MainCanvas.state == 3);
        assertEquals("hero", MainCanvas.charName);
        assertEquals(240, GameState.mapData.getWidth());
    }

    /**
     * The second login server and the second line, each a socket of the test's own: the request
     * goes to the endpoint chosen, and answers split anywhere, even inside a character, come
     * whole.
     */
    @Test
    public void endpointsFollowTheChosenServerAndLine() throws Exception {
        // Port 0 gives the line a free port, whose number goes into the scripted answer.
        try (ServerSocket second = new ServerSocket(port2); ServerSocket line = new ServerSocket(0)) {
            MainCanvas.account = "13900000002";
            MainCanvas.password = "123456";
            MainCanvas.saveUser();
            // confirm is chosen first; up to the second server's button, pick it, back to confirm
            second.setSoTimeout(20000);
            line.setSoTimeout(20000);
            keys(FIRE, UP, FIRE, DOWN, FIRE);
            Socket login = second.accept();
            assertTrue(read(login).startsWith("Clogin 13900000002 123456 "));
            byte[] answer = ("alert=\u6b22\u8fce~roles=\u7532|\u65e0|\u65e0=a|b=127.0.0.1:1|127.0.0.1:" + line.getLocalPort() + "=1|12~")
                    .getBytes(StandardCharsets.UTF_8);
            OutputStream out = login.getOutputStream();
            // In UTF-8 each of these characters takes three bytes: "alert=" is bytes 0–5, the
            // greeting 6–11, "~" 12, "roles=" 13–18 and the first role 19–21. Cutting at 20
            // therefore splits that character in two.
            int cut = 20;
            out.write(answer, 0, cut);
            out.flush();
            // The pause lets the first part arrive on its own before the rest is sent.
            Thread.sleep(200);
            out.write(answer, cut, answer.length - cut);
            out.flush();
            // Two items means both lines, a and b, were read from the joined answer.
            await(() -> MainCanvas.state == 7 && GameState.menu.getItemCount(2) == 2);
            assertEquals("\u7532", GameState.roleNames[0]);
            assertArrayEquals("an empty first field is kept", new String[]{"", "b"}, MainCanvas.splitString("|b", '|'));
            await(() -> current() == MainCanvas.instance);

            // DOWN selects the second line, whose address points at the test's own socket.
            keys(DOWN, FIRE, FIRE);
            String enter = read(line.accept());
            assertTrue(enter.startsWith("Clogin 13900000002 123456 \u7532 \u7537\u6027 4 3 "));
            login.close();
        }
    }

    private static String read(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are decoded only once the closing "~" is reached, which is itself dropped, so
        // a multi-byte character is never split.
        for (int b; (b = in.read()) != '~'; ) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
