/*
 * Keeps the session's static connection settings and, per instance, one socket whose bytes a
 * background thread turns into messages. The endpoint starts as the JAD's Login-Server-<server>
 * address and returns to it after stop; selectServer swaps in a game server's address. start opens
 * the socket and launches run, which splits the stream at '~' and hands each message to
 * Message.loadAll. send writes UTF-8 text and can close the socket afterwards. Any failure passes
 * once through fail, which closes the socket, logs and shows the reason, and flags the lost
 * connection to a waiting screen.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One socket to the game server, read on a thread of its own. The endpoint is "host:port", or two
 * such addresses split by ',' where a line has a secondary one. The login servers' addresses come
 * from the JAD as Login-Server-0 and Login-Server-1.
 */
public final class Options implements Runnable {
    protected static byte server;
    protected static byte serverType;
    protected static byte selectedLevel;
    protected static boolean active;
    protected static byte loginMode;
    private static String endpoint;

    /**
     * Picks which address of the endpoint this socket uses: the first one, or the second one after
     * the ','.
     */
    private final boolean primary;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;
    // Set once the socket is closed, on purpose or by a failure, so that it is reported once.
    private volatile boolean closed;

    protected Options(boolean primary) {
        this.primary = primary;
    }

    /**
     * After the login screen: the login connection's type, and a new start at the chosen server's
     * address. A socket left open to the other server is forgotten.
     */
    protected static final void setMode(byte mode) {
        serverType = mode;
        begin();
    }

    protected static final void selectServer(String address) {
        endpoint = address;
    }

    protected static final boolean hasSecondary() {
        // True when the endpoint names a second address, which is the only case where a
        // non-primary socket has one to take.
        return endpoint.indexOf(',') != -1;
    }

    /**
     * Closes and forgets the sockets, so that the next request opens a new connection to the
     * endpoint chosen by then.
     */
    protected static final void refresh() {
        if (MainCanvas.mainSocket != null) {
            MainCanvas.mainSocket.close();
        }
        if (MainCanvas.backupSocket != null) {
            MainCanvas.backupSocket.close();
        }
        MainCanvas.mainSocket = null;
        MainCanvas.backupSocket = null;
    }

    /**
     * Ends the session: the endpoint is the login server's again.
     */
    protected static final void stop() {
        active = false;
        // server picks the property: 0 reads Login-Server-0 and 1 reads Login-Server-1.
        endpoint = GameMidlet.midlet.getAppProperty("Login-Server-" + server);
    }

    protected static final void begin() {
        // stop runs before refresh, so the endpoint is already the login server's when the sockets
        // go.
        stop();
        refresh();
    }

    /**
     * Opens the socket on the caller's thread, so that send may follow at once, and reads it on a
     * new one.
     */
    protected final void start() {
        // With "a:1, b:2", the primary socket dials "a:1" and the other dials " b:2", trimmed to
        // "b:2".
        String address = MainCanvas.splitString(endpoint, ',')[primary ? 0 : 1].trim();
        try {
            connection = (StreamConnection) Connector.open("socket://" + address);
            in = connection.openInputStream();
            out = connection.openOutputStream();
            // The reading thread starts only after both streams are open, so run never sees a null
            // stream.
            new Thread(this).start();
        } catch (Exception e) {
            // A failed open is reported with the address it tried, which the error log then shows.
            fail(address + " " + e.toString());
        }
    }

    protected final void send(String text, boolean close) {
        try {
            out.write(text.getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            fail(e.toString());
        }
        if (close) {
            close();
        }
    }

    /**
     * Each message ends with '~', which no UTF-8 sequence holds, so bytes are gathered up to it
     * and decoded whole.
     */
    public final void run() {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) != -1) {
                if (b == '~') {
                    // For "enter~", the bytes of "enter" are decoded whole and passed on, and
                    // reset empties the buffer for the next message. An immediate '~' still yields
                    // an empty string.
                    Message.loadAll(new String[]{new String(message.toByteArray(), "UTF-8")});
                    message.reset();
                } else {
                    // Raised with every byte of a message under way. Main.reset is what clears it.
                    Parser.parsing = true;
                    message.write(b);
                }
            }
            // End of stream counts as a failure. After a deliberate close, fail ignores it.
            fail("connection closed");
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    private void close() {
        // closed is set before the socket closes, so the read this interrupts reaches fail and
        // returns there instead of reporting a second failure.
        closed = true;
        try {
            connection.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * A failure on a socket that was not closed on purpose: the reason is logged and shown, and a
     * screen waiting for the server shows the lost-connection dialog.
     */
    private void fail(String reason) {
        if (closed) {
            return;
        }
        close();
        // The reason joins Panel.log before showPanel, so an error panel built there lists it.
        Panel.log.append(reason).append('\n');
        GameMidlet.showPanel((byte) 4, reason);
        // Only the two waiting states, 4 and 7, get sub-state 9. Elsewhere, only the log and the
        // panel report the loss.
        if (MainCanvas.state == 4 || MainCanvas.state == 7) {
            MainCanvas.subState = 9;
        }
    }
}
