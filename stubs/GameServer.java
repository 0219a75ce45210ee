/*
 * Stand-in for the game's server, for running and testing the client on one machine; not the
 * real server. Accounts live in memory. It speaks the client's protocol: the client sends
 * "C" + words split by spaces + "~"; each answer is "="-separated tokens ended by "~", UTF-8 both
 * ways.
 *
 * Run: java stubs/GameServer.java <port> <line address handed to the client, host:port>
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GameServer {
    private static final String EMPTY = "\u65e0";
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static String lineAddress;

    private static final class Account {
        String password;
        final String[] roles = {EMPTY, EMPTY, EMPTY};
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        lineAddress = args[1];
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + port);
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != '~') {
                    request.write(b);
                    continue;
                }
                String text = new String(request.toByteArray(), StandardCharsets.UTF_8);
                request.reset();
                out.write(answer(text.substring(1).split(" ")).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection: " + e);
        }
    }

    /**
     * words: login, account, password, name, gender, mode, server flag, client tag, version, stat,
     * level, spreader code. Modes: 0 register, 1 log in, 2 create, 3 delete, 4 enter.
     */
    static synchronized String answer(String[] words) {
        if (words.length < 6 || !words[0].equals("login")) {
            return alert("\u672a\u77e5\u8bf7\u6c42");
        }
        String name = words[3];
        int mode = Integer.parseInt(words[5]);
        if (mode == 0) {
            Account account = accounts.computeIfAbsent(words[1], k -> new Account());
            account.password = String.valueOf(100000 + random.nextInt(900000));
            System.out.println("password for " + words[1] + ": " + account.password);
            return alert("\u6ce8\u518c\u6210\u529f\uff0c\u5bc6\u7801\u5df2\u53d1\u9001\u5230 " + words[1]);
        }
        Account account = accounts.get(words[1]);
        if (account == null || !account.password.equals(words[2])) {
            return alert("\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef");
        }
        int slot = slotOf(account, name);
        switch (mode) {
            case 2:
                int free = slotOf(account, EMPTY);
                if (name.isEmpty() || free == -1) {
                    return alert("\u65e0\u6cd5\u521b\u5efa\u4eba\u7269") + roles(account);
                }
                account.roles[free] = name;
                return roles(account);
            case 3:
                if (slot != -1) {
                    account.roles[slot] = EMPTY;
                }
                return roles(account);
            case 4:
                return slot != -1 ? "enter~" : alert("\u4eba\u7269\u4e0d\u5b58\u5728");
            default:
                return roles(account);
        }
    }

    private static int slotOf(Account account, String name) {
        for (int i = 0; i < 3; i++) {
            if (account.roles[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // One server line, at the address given on the command line, for roles of level 1.
    private static String roles(Account account) {
        return "roles=" + String.join("|", account.roles) + "=\u6d4b\u8bd5\u7ebf=" + lineAddress + "=1~";
    }

    private static String alert(String text) {
        return "alert=" + text + "~";
    }
}
