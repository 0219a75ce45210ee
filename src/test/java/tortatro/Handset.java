/*
 * Gives the tests one running game. start copies the built JAD with both login ports rewritten to
 * free local ports, optionally launches the game server script as a child process, boots the
 * MIDlet headless and waits for the main menu. The helpers then drive it from outside: key, hold
 * and keys feed presses through the emulator's display, and await polls a condition. request,
 * newAccount and login reach the server and the login screen. serverOutput collects every console
 * line of the server process so tests can search it.
 */
package tortatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside the test's JVM, with the built JAD pointed at a port of
 * this run's own, and optionally the stand-in server on that port. Keys go in as the handset's
 * buttons send them.
 */
final class Handset {
    /**
     * The handset's raw key codes as the emulator delivers them, not MIDP game actions.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final List<String> serverOutput = new CopyOnWriteArrayList<>();
    // the ports of the JAD's two login servers; the stand-in, where started, serves the first
    static int port, port2;
    private static Process server;

    static void start(boolean withServer) throws Exception {
        port = freePort();
        port2 = freePort();
        String jad = new String(Files.readAllBytes(Paths.get("target/tortatro.jad")), StandardCharsets.UTF_8);
        Path copy = Files.createTempFile("tortatro", ".jad");
        // Keeps each property's host and colon and swaps only the digits after them, so
        // "Login-Server-0: h:1234" keeps "h:" and gains the new port.
        jad = jad.replaceAll("(Login-Server-0: [^:]+:)\\d+", "$1" + port).replaceAll("(Login-Server-1: [^:]+:)\\d+", "$1" + port2);
        Files.write(copy, jad.getBytes(StandardCharsets.UTF_8));
        copy.toFile().deleteOnExit();
        if (withServer) {
            startServer();
        }
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", copy.toString(), "tortatro.GameMidlet"});
        backOnTheMenu();
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port. The socket closes at once, so the port
        // is free but not reserved.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the single-file source with the port and a loopback address on that port as
        // arguments. Merging stderr into stdout makes errors land in serverOutput too.
        server = new ProcessBuilder(java, "stubs/GameServer.java", String.valueOf(port), "127.0.0.1:" + port)
                .redirectErrorStream(true).start();
        // Destroys the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    serverOutput.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a still-open stream does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // start returns only after the server has printed its listening line.
        await(() -> serverOutput.stream().anyMatch(l -> l.startsWith("listening")));
    }

    /** Sends one request to the stand-in over a socket of the test's own, as the game words it. */
    static void request(String account, String password, String name, int mode) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Space-separated words ending in '~', the same delimiter the game's reader splits on.
            // The reply is read up to its own '~' and dropped.
            String words = "Clogin " + account + " " + password + " " + name + " \u7537\u6027 " + mode + " 0 S40_1 2.2 0 0 local~";
            socket.getOutputStream().write(words.getBytes(StandardCharsets.UTF_8));
            while (socket.getInputStream().read() != '~') {
            }
        }
    }

    /** A new account on the stand-in; its password is read from the stand-in's console. */
    static String[] newAccount() throws Exception {
        // "139" plus a number from 10000000 to 99999999 gives an 11-digit account, random so that
        // runs rarely collide.
        String account = "139" + (10000000 + new Random().nextInt(90000000));
        request(account, "*", "*", 0);
        String prefix = "password for " + account + ": ";
        // The password is whatever follows "password for <account>: " on the first matching
        // console line.
        await(() -> serverOutput.stream().anyMatch(l -> l.startsWith(prefix)));
        String line = serverOutput.stream().filter(l -> l.startsWith(prefix)).findFirst().get();
        return new String[]{account, line.substring(prefix.length())};
    }

    /** Logs in from the main menu with an account the login screen offers, and waits for the role menu. */
    static void login(String account, String password) throws Exception {
        MainCanvas.account = account;
        MainCanvas.password = password;
        // Saving the user first makes the login screen offer this account, so two FIREs submit it.
        MainCanvas.saveUser();
        keys(FIRE, FIRE);
        // State 7 at sub-state 1, with items in the menu's list 2, is the role menu filled from
        // the server's reply.
        await(() -> MainCanvas.state == 7 && MainCanvas.subState == 1 && GameState.menu.getItemCount(2) > 0);
    }

    /** Back to the main menu with no connection open, whatever the last test left. */
    static void mainMenu() throws InterruptedException {
        // Clears the picker flag and any open panel. Then begin drops the sockets and resets the
        // endpoint before the menu state is set.
        MainCanvas.navigating = false;
        if (GameMidlet.currentPanel != null) {
            GameMidlet.closePanel();
        }
        Options.begin();
        MainCanvas.setState((byte) 2);
        backOnTheMenu();
    }

    /** Waits for the main menu to be on the screen and taking keys. */
    static void backOnTheMenu() throws InterruptedException {
        await(() -> MainCanvas.state == 2 && MainCanvas.subState == 2 && current() == MainCanvas.instance);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // A short press: down, 30 ms, then up.
        Thread.sleep(30);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // two frames of the game loop
        Thread.sleep(250);
    }

    /** Holds a key down for a while, as a thumb on the pad does. */
    static void hold(int code, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(250);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails the test after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
