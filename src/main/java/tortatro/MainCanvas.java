/*
 * A full-screen GameCanvas that runs the game's frame loop on its own thread. Each pass calls
 * updateState and renderState, both of which switch on the static state byte, then flushes the
 * screen and sleeps to hold frames near 100 ms. Every state change goes through setState, which
 * clears the pending key and calls enterState to choose the subState the new state starts in. Key
 * callbacks on the platform thread write pressedKey and gameAction, the loop reads them, and
 * updateState resets pressedKey after each update. The class also sends the login request through
 * Options sockets, wraps help texts to the screen width, rebuilds stripped PNG resources, and
 * keeps account data in the "USER" record store and cached bytes in "PNGDB", with recordIndex
 * mapping names to record ids.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MainCanvas extends GameCanvas implements Runnable {
    // --- Static fields ---
    protected static String[] noticeLines;
    /**
     * introLines and noticeLines are filled by loadTexts with wrapText output and handed to the
     * menu as details in states 6 and 5.
     */
    protected static String[] introLines;
    protected static LoginForm loginForm;
    /**
     * Stored as an int in the USER record and cut back to a byte by loadUser, so only values that
     * fit a byte survive a save and load.
     */
    protected static byte serverIndex;
    /**
     * Index into a grid of two rows of five: 0 to 4 on the first row, 5 to 9 on the second. It is
     * moved only by handleKeyNav, and only while navigating is true.
     */
    protected static int cursor;
    /**
     * Cleared when FIRE is pressed in handleKeyNav, so one grid choice ends navigation.
     */
    protected static boolean navigating;
    /**
     * The defaults of 128 and 116 apply only until the constructor reads the real canvas size.
     */
    protected static int screenWidth = 128;
    protected static int screenHeight = 116;
    /**
     * Packed value: the low 5 bits hold the font height and the bits above hold a wide-character
     * width. Each must stay below 32 to be read back with the & 31 masks.
     */
    protected static int fontInfo;
    protected static Font font;
    protected static boolean ready = false;

    protected static Main messageHandler;
    protected static Options mainSocket;
    protected static Options backupSocket;

    /**
     * Frame-loop state. updateState and renderState handle 2 to 8. enterState maps 9 and unknown
     * values to 2. loadImages sets -1, which matches no case until setState runs again.
     */
    protected static byte state;
    /**
     * These "0" defaults are sent as they are in the login request until a form, a menu choice or
     * loadUser replaces them.
     */
    protected static String charName = "0";
    protected static String password = "0";
    protected static String account = "0";
    protected static String gender = "男性";
    protected static String roleStat = "0";
    protected static String roleLevel = "0";

    /**
     * Login mode sent as a word by login. Main-menu entry 0 sets 1 and entry 1 sets 0.
     * updateServerSelect sets 2 on create, 3 on a confirmed delete, and 4 on enter unless the mode
     * is 0 or 9.
     */
    protected static byte mode;
    protected static Graphics graphics;
    protected static MainCanvas instance;
    /**
     * Read by updateServerSelect: 1 stores the menu hint in roleStat, and 2 stores it in roleLevel
     * and also takes charName and selectedInfo from the menu.
     */
    protected static int menuMode = 0;
    /**
     * '|'-separated server addresses indexed by role-menu cursor. It is emptied after a successful
     * login-form entry so the following list can refill it.
     */
    protected static StringBuffer lineAddresses = new StringBuffer();
    protected static String serverList;
    protected static String selectedInfo;
    /**
     * Written on the key thread and zeroed on release, so a non-zero value means a key is still
     * held. updateGameplay prefers it over pressedKey.
     */
    protected static volatile int gameAction;
    /**
     * -1 means no key. updateState resets it after every update, so each press is seen for a
     * single frame.
     */
    protected static volatile int pressedKey = -1;
    /**
     * When false, run still updates state but skips drawing and flushing.
     */
    protected static boolean drawEnabled = true;
    protected static RecordStore pngStore;
    protected static int subState;
    /**
     * Maps a file name to its PNGDB record id, kept as a decimal String. It lives only in memory
     * and is emptied by deleteAllStores.
     */
    protected static Hashtable recordIndex = new Hashtable(64);

    protected MainCanvas() {
        // false leaves ordinary key events flowing to keyPressed and keyReleased, which is where
        // all input handling lives.
        super(false);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Only screens exactly 128 or 160 pixels high lose 12 pixels of usable height. Any other
        // height is used whole.
        if (screenHeight == 128 || screenHeight == 160) {
            screenHeight -= 12;
        }

        graphics = getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        fontInfo = font.getHeight();
        // low 5 bits: font height, bits above: width of a wide character (0x65F6)
        fontInfo |= font.stringWidth("\u65f6") << 5;
        instance = this;
        // Must follow the font setup, because wrapText divides by the packed character width and
        // would divide by zero while fontInfo is still 0.
        loadTexts();

        GameState.menu = new ListMenu();
        // The name indent is three wide-character widths; a width of 12 gives 36.
        ListMenu.nameIndent = (byte) (((fontInfo >> 5) & 31) * 3);
        ListMenu.lineHeight = fontInfo & 31;
        GameState.charWidth = (fontInfo >> 5) & 31;
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    /**
     * Loads the effect images and scene 4 only when they are still missing, so repeated calls are
     * cheap. Any failure is swallowed.
     */
    protected static final void loadImages() {
        try {
            if (GameState.effectImages[0] == null) {
                GameState.effectImages[0] = loadPng("/res/eff/25.png");
                GameState.effectImages[1] = loadPng("/res/eff/26.png");
                GameState.loadEffects();
            }
            if (GameState.mapData == null) {
                GameState.loadScene(4, null);
            }
        } catch (Exception e) {
        }

        // With state at -1, the next setState skips clearKey, so the key that led here is still
        // pending when the next state starts.
        state = -1;
    }

    public final void run() {
        // GameMidlet.started is cleared by the main menu's last entry, which ends the loop and
        // destroys the midlet below.
        while (GameMidlet.started) {
            long startTime = System.currentTimeMillis();
            updateState();
            if (drawEnabled) {
                renderState();
                flushGraphics(0, 0, screenWidth, screenHeight);
            }
            long delta;
            // Paces each frame to about 100 ms. A 30 ms frame leaves 70, which is capped at 50 ms
            // of sleep. A 70 ms frame leaves 30, giving 25 ms of sleep. A 96 ms frame leaves 4,
            // which is 5 or less, so there is no sleep.
            if ((delta = startTime + 100L - System.currentTimeMillis()) > 5L) {
                try {
                    if (delta < 50L) {
                        Thread.sleep(delta - 5L);
                    } else {
                        Thread.sleep(50L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        GameMidlet.midlet.destroyApp(true);
    }

    /**
     * Runs after every state change to set the starting subState. subState 1 is the first step in
     * each handler, and the main menu uses it to rebuild its labels.
     */
    protected final void enterState() {
        switch (state) {
            case 2:
                state = 2;
                subState = 1;
                break;

            case 3:
                // Gameplay keeps whatever subState it had and only switches the scene.
                startGameplay();
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                subState = 1;
                break;

            case 9:
            default:
                state = 2;
                subState = 1;
        }
    }

    protected final static void showServerMenu() {
        String[] options;
        // Each of the three role slots gets its own option list. A slot whose name equals the
        // marker string gets two options and the others get three. updateServerSelect later picks
        // the action by matching the option text's prefix.
        options = GameState.roleNames[0].equals("\u65e0") ? new String[]{"\u521b\u5efa", "\u9000\u51fa"} : new String[]{"\u8fdb\u5165", "\u9000\u51fa", "\u5220\u9664"};
        String[] options1;
        options1 = GameState.roleNames[1].equals("\u65e0") ? new String[]{"\u521b\u5efa", "\u9000\u51fa"} : new String[]{"\u8fdb\u5165", "\u9000\u51fa", "\u5220\u9664"};
        String[] options2;
        options2 = GameState.roleNames[2].equals("\u65e0") ? new String[]{"\u521b\u5efa", "\u9000\u51fa"} : new String[]{"\u8fdb\u5165", "\u9000\u51fa", "\u5220\u9664"};
        GameState.menu.setItems(4, GameState.roleNames, new String[][]{options, options1, options2});
        GameState.menu.scrollDetail(GameState.menuX, GameState.menuY);
        GameState.menu.setSelection(0, 0, 0);
        // enterState sets subState 1 for state 7, so the next frame starts reading menu keys.
        setState((byte) 7);
        Options.begin();
        Options.active = true;
    }

    /**
     * One update step per frame. Exceptions are printed rather than passed on, so a failing
     * handler cannot stop the frame loop.
     */
    private void updateState() {
        try {
            switch (state) {
                case 2:
                    updateMainMenu();
                    break;

                case 3:
                    updateGameplay();
                    break;

                case 4:
                    updateGameStart();
                    break;

                case 5:
                case 6:
                    GameState.menu.handleKey();
                    // Help and about pages return to the main menu as soon as the menu reports a
                    // move.
                    if (ListMenu.moved) {
                        setState((byte) 2);
                    }
                    break;

                case 7:
                    updateServerSelect();
                    break;

                case 8:
                    // On success the login mode is applied and lineAddresses is emptied for the
                    // server list that follows. Role stat and level reset to "0", and the account
                    // is saved before state 4 begins.
                    loginForm.update();
                    if (loginForm.done) {
                        Options.setMode(Options.loginMode);
                        lineAddresses.setLength(0);
                        roleStat = "0";
                        roleLevel = "0";
                        saveUser();
                        setState((byte) 4);
                    } else if (loginForm.cancelled) {
                        setState((byte) 2);
                    }
                    break;
            }

            // Runs only when the handler did not throw. After an exception the key stays pending
            // into the next frame.
            pressedKey = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void renderState() {
        switch (state) {
            case 2:
            case 5:
            case 6:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawMenuScreen(graphics);
                break;

            case 3:
                GameState.drawScene(graphics);
                break;

            case 4:
                drawGameStart(graphics);
                break;

            case 7:
                drawServerSelect(graphics);
                break;

            // The same background as drawMenuScreen, with the login form painted on top.
            case 8:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(400231);
                graphics.fillRect(0, 35, screenWidth, 100);
                GameState.drawLayer(graphics, 4);
                loginForm.paintForm(graphics);
        }
    }

    /**
     * Handles the role-selection screen. subState 1 reads the menu, 2 and 3 send login, 4 is the
     * delete confirmation, 9 is the connection dialog, and any other value waits for the server
     * with an idle timeout.
     */
    private void updateServerSelect() {
        switch (subState) {
            case 1:
                GameState.menu.handleKey();
                // Focus 0 is the role-name column; an action runs only when the option column is
                // confirmed.
                if (ListMenu.confirmed && GameState.menu.focus != 0) {
                    String choice;
                    if ((choice = GameState.menu.getItemName(1)).startsWith("\u8fdb\u5165")) {
                        subState = 2;
                        if (menuMode == 2) {
                            charName = GameState.menu.getItemName(0);
                        }
                        if (mode != 0 && mode != 9) {
                            mode = 4;
                        }
                    } else if (choice.startsWith("\u5220\u9664")) {
                        subState = 4;
                    } else if (choice.startsWith("\u521b\u5efa")) {
                        mode = 2;
                        GameMidlet.showPanel((byte) 1, "\u521b\u5efa\u4eba\u7269");
                    } else if (choice.startsWith("\u9000\u51fa")) {
                        loadImages();
                        setState((byte) 2);
                        return;
                    }

                    selectedInfo = null;
                    int index;
                    // This cursor index is used in lineAddresses, serverList and Main.levels, so
                    // each must hold an entry for every role slot.
                    index = GameState.menu.getCursor(2);
                    if (menuMode == 1) {
                        roleStat = GameState.menu.getHint();
                    } else if (menuMode == 2) {
                        roleLevel = GameState.menu.getHint();
                        try {
                            // A role level of 10 or more switches to server type 4, which makes
                            // login send "3". Example: " 12" trims to 12, which is at least 10, so
                            // the type becomes 4. Text that is not a number leaves the type
                            // unchanged.
                            if (Integer.parseInt(roleLevel.trim()) >= 10) {
                                Options.serverType = 4;
                            }
                        } catch (Exception ignored) {
                        }

                        if (serverList != null) {
                            selectedInfo = splitString(serverList, '|')[index];
                        }
                    }

                    if (Main.levels != null) {
                        Options.selectedLevel = (byte) Main.levels[index];
                    }

                    Options.refresh();
                    // Connects to the address at the same index as the chosen role.
                    Options.selectServer(splitString(lineAddresses.toString(), '|')[index].trim());
                }
                break;

            case 2:
            case 3:
                // Login is sent once, then subState 0 falls through to the idle-timeout check
                // below. It is set first, so an answer that arrives while login waits keeps the
                // state it sets.
                subState = 0;
                login(mode);
                break;

            case 4:
                // pressedKey -6 comes from one group of key codes in keyPressed. It confirms the
                // delete by sending login in mode 3 for the selected role on the next frame. -7
                // goes back to the list.
                if (isKey(-6)) {
                    mode = 3;
                    subState = 2;
                    charName = GameState.menu.getItemName(0);
                    break;
                }
                if (isKey(-7)) {
                    subState = 1;
                    break;
                }
                break;

            case 9:
                if (isKey(-7) || isKey(-6)) {
                    subState = 1;
                    break;
                }
                break;

            default:
                // Four minutes (240000 ms) after the last login or activity, the server link is
                // reset and stopped and the main menu returns.
                if (System.currentTimeMillis() - GameState.lastActivity > 240000L) {
                    Main.reset();
                    Options.stop();
                    Options.refresh();
                    setState((byte) 2);
                }
                break;
        }

        // Counts every frame of this state, whatever the subState.
        GameState.frameTick++;
    }

    protected final void drawServerSelect(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Each special subState draws its own screen and returns; every other subState shows the
        // HUD on a cleared background.
        if (subState == 1) {
            GameState.menu.paint(graphics);
            return;
        }

        if (subState == 4) {
            GameState.menu.paint(graphics);
            drawDialog(graphics, 0);
            return;
        }

        if (subState == 9) {
            drawDialog(graphics, 1);
            return;
        }

        graphics.setColor(16777215);
        GameState.drawHud(graphics);
    }

    protected final static void drawDialog(Graphics graphics, int variant) {
        // Centres a 108-pixel-wide dialog; a 128-pixel screen gives x = 10.
        int x = (screenWidth - 108) >> 1;
        ListMenu.drawPanel(graphics, x, 30, 62, 36);
        graphics.setColor(16777215);

        if (variant == 0) {
            graphics.drawString("\u786e\u8ba4\u5220\u9664\u6b64\u89d2\u8272", x + 9, 42, 0);
            graphics.drawString("\u5220\u9664", x + 9, 60, 0);
            graphics.drawString("\u8fd4\u56de", x + 55, 60, 0);
        } else {
            // The same text is drawn twice, one pixel apart and in two colours, so the first copy
            // shows as a shadow.
            graphics.setColor(0);
            graphics.drawString("\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad", x + 10, 51, 0);
            graphics.setColor(16777215);
            graphics.drawString("\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad", x + 9, 50, 0);
        }
    }

    private void updateMainMenu() {
        // frameTick wraps within 0..127 in the main menu.
        GameState.frameTick = ++GameState.frameTick & 127;
        switch (subState) {
            case 1:
                // Six labels, in the order the cursor cases 0 to 5 below expect.
                String[] labels = {"\u767b\u5f55", "\u6ce8\u518c", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u5b98\u7f51"};
                GameState.menu.setItems(1, labels, null);
                subState = 2;
                break;

            case 2:
                GameState.menu.handleKey();
                if (ListMenu.confirmed) {
                    switch (GameState.menu.getCursor(0)) {
                        case 0:
                            // A fresh form per entry, so nothing typed earlier carries over. State
                            // 8 then polls it every frame.
                            loginForm = new LoginForm("\u767b\u5f55");
                            mode = 1;
                            setState((byte) 8);
                            break;

                        case 1:
                            mode = 0;
                            loginForm = new LoginForm("\u6ce8\u518c");
                            setState((byte) 8);
                            break;

                        case 2:
                            GameState.menu.setItems(3, new String[]{"\u5e2e\u52a9"}, null);
                            GameState.menu.setDetails(noticeLines);
                            setState((byte) 5);
                            break;

                        case 3:
                            GameState.menu.setItems(3, new String[]{"\u5173\u4e8e"}, null);
                            GameState.menu.setDetails(introLines);
                            setState((byte) 6);
                            break;

                        case 4:
                            GameMidlet.started = false;
                            break;

                        case 5:
                            openWebsite();
                            // Returning to subState 1 rebuilds the menu items on the next frame.
                            subState = 1;
                            break;
                    }
                }
                break;
        }
    }

    static final void openWebsite() {
        try {
            // Any failure of the platform request is ignored and the menu stays as it was.
            GameMidlet.midlet.platformRequest("http://wap.online.example");
        } catch (Exception ignored) {
        }
    }

    private static final void drawMenuScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(400231);
        g.fillRect(0, 35, screenWidth, 100);
        GameState.drawLayer(g, 4);
        GameState.menu.paint(g);

        try {
            // This 60 ms sleep falls inside the frame that run measures, so it uses up part of the
            // 100 ms budget instead of adding to it.
            Thread.sleep(60);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Game-start flow: subState 1 resets selectedInfo, 2 sends login once and wipes cached stores,
     * 0 and other values wait with a four-minute timeout that leads to 9, and 9 returns to the
     * menu on either soft-key code.
     */
    private static void updateGameStart() {
        switch (subState) {
            case 1:
                subState = 2;
                selectedInfo = null;
                break;

            case 2:
                subState = 0;
                login(mode);
                // Drops every record store except USER, together with recordIndex, so cached bytes
                // are rebuilt for the new session.
                deleteAllStores();
                GameState.stage = 2;
                break;

            case 9:
                if (isKey(-7) || isKey(-6)) {
                    Main.reset();
                    Options.begin();
                    setState((byte) 2);
                }
                break;

            default:
                GameState.frameTick++;
                if (System.currentTimeMillis() - GameState.lastActivity > 240000L) {
                    subState = 9;
                }
                break;
        }
    }

    private static void drawGameStart(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);

        if (subState == 9) {
            drawDialog(g, 1);
        }

        // The menu is painted only in subState 3, with the HUD over it when showScene is set.
        // Every other subState shows the HUD alone.
        if (subState == 3) {
            GameState.menu.paint(g);
            if (GameState.showScene) {
                GameState.drawHud(g);
            }
        } else {
            GameState.drawHud(g);
        }
    }

    private static void startGameplay() {
        // Called by enterState whenever state 3 begins.
        GameState.gotoScene(3);
    }

    private static void updateGameplay() {
        // While a key is held, gameAction holds its MIDP game action and is passed instead of
        // pressedKey. The two codings differ (keyPressed maps UP to 2 while Canvas.UP is 1), so
        // updateScene receives either one.
        if (gameAction == 0) {
            GameState.updateScene(pressedKey);
        } else {
            GameState.updateScene(gameAction);
        }

        // Runs on every gameplay frame, whether or not a key is down.
        GameState.updateGame();
    }

    protected final static void loadTexts() {
        noticeLines = null;
        introLines = null;
        String staticNotice = "\u3000\u3000\u5982\uff3b\u65b0\u4e0a\u6d77\u6ee9\uff3d\u670d\u52a1\u5668\u65e0\u6cd5\u6b63\u5e38\u767b\u9646\uff0c\u8bf7\u767b\u9646\uff3b\u539f\u59cb\u5927\u9646\uff3d\uff0c\u5982\u679c\u770b\u4e0d\u5230\u670d\u52a1\u5668\u5217\u8868\uff0c\u53ef\u6539\u4e3acmnet\u5c1d\u8bd5.\u786e\u8ba4\u952e" +
                "\u6e38\u620f\u4e3b\u83dc\u5355\uff0c\uff17\u952e\u5feb\u901f\u8865\u6253\u602a\u7684\u8840\uff0c\uff19\u952e\u662f\u540d\u5b57\u663e\u793a\u5f00\u5173\uff0c\uff10\u952e\u8fdb\u5165\u804a\u5929\u5ba4\uff0c\uff0a\u952e\u5207\u6362\u8840\u3001\u5934\u50cf\u3001\u7b49\u7ea7\uff0c" +
                "\uff03\u952e\u5207\u6362\u94b1\u3001\u5730\u56fe\u3001\u5c5e\u6027\uff0c\uff15\u952e\u89e6\u53d1\u4efb\u52a1\u3001\u8fc7\u5730\u56fe\u3001\uff2e\uff30\uff23\u5bf9\u8bdd\u53ca\u4e0e\u5176\u4ed6\u73a9\u5bb6\u5bf9\u8bdd\u7b49\u64cd\u4f5c\uff0c\u66f4\u591a\u8bf7\u5230" +
                "\u5b98\u65b9\u7f51\u7ad9\uff1awww.online.example\uff0cwap.online.example";
        // Both texts are wrapped 8 pixels narrower than the screen, and they are rebuilt from
        // scratch on each call.
        noticeLines = wrapText(staticNotice, screenWidth - 8);
        String intro = new StringBuffer()
                .append("\uff3b\u5931\u843d\u65f6\u7a7a\uff3d\u662f\u661f\u8fb0\u5de5\u4f5c\u5ba4\u5386\u65f6\u6570\u5e74\u539f\u521b\u7684\u624b\u673a\u7f51\u6e38\uff0c\u661f\u8fb0\u8fd8\u5c06\u7ee7\u7eed\u52aa\u529b\u5b8c\u5584\u548c\u66f4\u65b0\u8fd9\u6b3e\u4ea7\u54c1\u3002\u6211\u4eec\u9700\u8981\u5927\u5bb6\u7684\u4fe1\u4efb\u548c\u652f\u6301\uff0c")
                .append("\u65e0\u8bba\u4f60\u5bf9[\u5931\u843d\u65f6\u7a7a]\u6709\u4efb\u4f55\u4e0d\u6ee1\uff0c\u8bf7\u7b2c\u4e00\u65f6\u95f4\u8054\u7cfb\u6211\u4eec\uff0c\u6211\u4eec\u5c06\u7aed\u5c3d\u5168\u529b\u4e3a\u60a8\u89e3\u51b3\u3002")
                .append("www.studio.example\uff0c0000-55501234-100\uff0c\u7248\u672c\uff1a")
                .append(GameMidlet.version).toString();
        introLines = wrapText(intro, screenWidth - 8);
    }

    public static final String[] wrapText(String text, int width) {
        int length = text.length();
        // Assumes every character is as wide as the wide sample character. width must be at least
        // that wide, or charsPerLine becomes 0 and the divisions below fail. Example: width 120
        // and char width 12 give 10 characters per line, so 25 characters make 3 lines.
        int charsPerLine = width / ((fontInfo >> 5) & 31);
        int lineCount = length / charsPerLine + (length % charsPerLine == 0 ? 0 : 1);
        String[] lines = new String[lineCount];
        // The pixel budget per line; narrower characters let a line take more than charsPerLine
        // characters.
        int lineWidth = charsPerLine * ((fontInfo >> 5) & 0x1F);
        // The width of an "@" and a digit, allowed on top of the budget for each marker a line
        // contains.
        int stringWidth = font.stringWidth("@0");
        int pos = 0;

        int i;
        for (i = 0; i < lineCount; ++i) {
            // pos carries over from the previous line, so each line starts exactly where the last
            // one ended, at pos - charsPerLine - charCount.
            pos += charsPerLine;
            int charCount = 0;
            if (pos >= length) {
                lines[i] = text.substring(pos - charsPerLine);
                break;
            }

            // an "@" followed by a digit is an inline marker; its width is allowed on top of the line width
            int extraWidth = 0;
            int markPos;
            char digit;
            if ((markPos = text.indexOf("@", pos - charsPerLine)) <= pos && markPos + 1 > pos - charsPerLine
                    && markPos + 1 < length && (digit = text.charAt(markPos + 1)) >= '0' && digit <= '9') {
                extraWidth = stringWidth;
            }

            boolean fits;
            // Grows the line one character at a time while the next, longer substring still fits
            // the budget plus any marker allowance.
            while (pos < length && (fits = font.substringWidth(text, pos - charsPerLine - charCount, charsPerLine + charCount + 1) <= lineWidth + extraWidth)) {
                ++pos;
                ++charCount;
                if (markPos > -1) {
                    // Looks for the next "@" inside the current line; a digit after it adds
                    // another allowance.
                    if ((markPos = text.indexOf("@", markPos + 1)) <= pos && markPos > pos - charsPerLine - charCount) {
                        char nextChar;
                        if ((nextChar = text.charAt(markPos + 1)) >= '0' && nextChar <= '9') {
                            extraWidth += stringWidth;
                        }
                        continue;
                    }

                    if (fits == false && markPos > pos) {
                        --pos;
                        --charCount;
                    }

                    markPos = pos;
                }
            }

            // The text ran out while the line was growing, so the rest of the text is the last
            // line.
            if (pos >= length) {
                lines[i] = text.substring(pos - charsPerLine - charCount);
                break;
            }

            lines[i] = text.substring(pos - charsPerLine - charCount, pos);
        }

        // i is the index of the line where the loop broke, so i + 1 lines were filled. When narrow
        // characters used fewer lines than estimated, the array is copied down to that size; a
        // loop that never broke leaves i at lineCount and returns the full array.
        if (++i < lineCount) {
            String[] trimmed = new String[i];
            System.arraycopy(lines, 0, trimmed, 0, i);
            return trimmed;
        } else {
            return lines;
        }
    }

    /**
     * The parameter hides the field, hence MainCanvas.state. The key is cleared only when leaving
     * a state of 0 or more, so after loadImages sets -1 the pending key carries into the new
     * state.
     */
    protected final static void setState(byte state) {
        try {
            if (MainCanvas.state >= 0) {
                clearKey();
            }

            MainCanvas.state = state;
            // enterState runs after the field changes, so it sees the new state.
            instance.enterState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends the login request on the calling thread. The words go in this order:
     * "login", account, password, charName, gender, mode, the server-type word, a fixed platform
     * tag, the version, roleStat and roleLevel.
     */
    protected final static void login(int mode) {
        if (messageHandler == null) {
            messageHandler = new Main();
        }

        Main.reset();
        Message request = new Message();
        request.appendWord("login");
        request.appendWord(account);
        // Mode 0 overwrites the static password and charName with "*" and sets gender, so those
        // values stay in place for later requests.
        if (mode == 0) {
            password = "*";
            charName = "*";
            gender = "\u7537\u6027";
        }

        request.appendWord(password);
        request.appendWord(charName);
        request.appendWord(gender);
        request.appendWord(String.valueOf(mode));
        // Server type 3 sends "2" and type 4 sends "3"; any other type sends "0".
        if (Options.serverType == 3) {
            request.appendWord("2");
        } else if (Options.serverType == 4) {
            request.appendWord("3");
        } else {
            request.appendWord("0");
        }

        request.appendWord("S40_1");
        request.appendWord(GameMidlet.version);
        request.appendWord(roleStat);
        request.appendWord(roleLevel);
        String message = request.encode(GameMidlet.spreaderCode);
        // The first call creates the socket and later calls reuse it. Type 3 needs a secondary
        // address: both sockets start and the send waits one second. Without one, subState 9 shows
        // the dialog and nothing is sent.
        if (mainSocket == null) {
            if (Options.serverType == 3) {
                if (Options.hasSecondary()) {
                    mainSocket = new Options(true);
                    mainSocket.start();
                    backupSocket = new Options(false);
                    backupSocket.start();

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }

                    mainSocket.send(message, false);
                } else {
                    subState = 9;
                }
            } else {
                mainSocket = new Options(true);
                mainSocket.start();
                mainSocket.send(message, false);
            }
        } else {
            mainSocket.send(message, false);
        }

        // The 100 ms sleep and the 1 s wait above both stall the frame loop, because login runs
        // inside updateState.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }

        // The idle timeouts in updateServerSelect and updateGameStart count from this moment, even
        // when nothing was sent.
        GameState.lastActivity = System.currentTimeMillis();
        GameState.frameTick = 0;
        GameState.idleTicks = 0;
    }

    /**
     * Tokens are counted first, then cut. "a|b|c" gives three parts, "a||b" gives "a", "" and "b",
     * "|a" starts and "a|" ends with "", and an empty input gives one empty part.
     */
    protected final static String[] splitString(String input, char delim) {
        // Two passes over the string: the first counts the delimiters and the second cuts the
        // pieces. One delimiter found means two parts.
        int length = input.length();
        int token = 0, pos = -1;

        do {
            if ((pos = input.indexOf(delim, pos + 1)) != -1) {
                ++token;
            }
        } while (pos < length && pos != -1);

        String[] parts = new String[token + 1];
        int cursorPos = 0;

        pos = input.indexOf(delim, 0);

        int partIndex = 0;
        // Fills every part except the last, each ending at a delimiter; cursorPos then moves just
        // past that delimiter.
        for (; partIndex < token + 1 && pos != -1; ++partIndex) {
            parts[partIndex] = input.substring(cursorPos, pos);
            cursorPos = pos + 1;
            pos = input.indexOf(delim, cursorPos);
        }

        // Whatever follows the last delimiter, or the whole input when there is none, becomes the
        // final part.
        parts[token] = input.substring(cursorPos);
        return parts;
    }

    /**
     * Moves the grid cursor without wrapping. DOWN applies only on the first row and UP only on
     * the second; LEFT and RIGHT step through 0 to 9, crossing between rows.
     */
    private static void handleKeyNav(int action) {
        if (action == DOWN) {
            if (cursor < 5) {
                cursor += 5;
            }
        } else if (action == UP) {
            if (cursor > 4) {
                cursor -= 5;
            }
        } else if (action == LEFT) {
            if (cursor > 0) {
                --cursor;
            }
        } else if (action == RIGHT) {
            if (cursor < 9) {
                ++cursor;
            }
        } else if (action == FIRE) {
            navigating = false;
            if (cursor < 5) {
                // The first row sends the characters '0' to '4'.
                GameMidlet.handleKey((char) (48 + cursor));
            } else {
                // The second row sends character codes 115 to 119; for example, cursor 7 gives
                // 117, which is 'u'.
                GameMidlet.handleKey((char) (110 + cursor));
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Folds platform key codes into small codes. Codes 21, -21 and -16 become -7. Codes 22,
        // -22 and -18 become -6. UP becomes 2, DOWN or code 6 becomes 4, FIRE 8, LEFT 1 and RIGHT
        // 3, and any other code is kept as it is.
        if (keyCode != 21 && keyCode != -21 && keyCode != -16) {
            if (keyCode != 22 && keyCode != -22 && keyCode != -18) {
                if (keyCode == getKeyCode(UP)) {
                    pressedKey = 2;
                } else if (keyCode != 6 && keyCode != getKeyCode(DOWN)) {
                    if (keyCode == getKeyCode(FIRE)) {
                        pressedKey = 8;
                    } else if (keyCode == getKeyCode(LEFT)) {
                        pressedKey = 1;
                    } else if (keyCode == getKeyCode(RIGHT)) {
                        pressedKey = 3;
                    } else {
                        pressedKey = keyCode;
                    }
                } else {
                    pressedKey = 4;
                }
            } else {
                pressedKey = -6;
                // The -6 key also leaves stage 6 for stage 1 and marks the game busy.
                if (GameState.stage == 6) {
                    GameState.setBusy(true);
                    GameState.stage = 1;
                }
            }
        } else {
            pressedKey = -7;
        }

        // gameAction is read for every key, including the soft keys mapped above, and feeds grid
        // navigation while it is active.
        gameAction = getGameAction(keyCode);
        if (navigating) {
            handleKeyNav(gameAction);
        }
    }

    protected final void keyReleased(int keyCode) {
        // Only the held-key value is cleared; pressedKey is reset by updateState after the frame
        // that read it.
        gameAction = 0;
    }

    protected final static void clearKey() {
        pressedKey = -1;
    }

    protected final static boolean isKey(int keyCode) {
        return pressedKey == keyCode;
    }

    /**
     * Each byte becomes one char, with no character-set decoding, so only single-byte text comes
     * through unchanged. A missing resource ends in a printed exception and an empty result.
     */
    protected final static String readResource(String resourceName) {
        StringBuffer buffer = new StringBuffer();

        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));

            int ch;
            while ((ch = in.read()) != -1) {
                buffer.append((char) ch);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer.toString();
    }

    protected final static Image loadPng(String resourceName) {
        InputStream inStream = null;
        try {
            if (null == (inStream = instance.getClass().getResourceAsStream(resourceName))) {
                return null;
            }

            // the resource holds a stripped PNG: rebuild signature, IHDR header and IEND trailer around its data
            byte[] lengthBytes = new byte[2];
            // Resource layout: a 2-byte big-endian length L, then 1 and 3 bytes placed at fixed
            // offsets, then L - 4 data bytes. The counts returned by read are not checked.
            inStream.read(lengthBytes, 0, 2);
            int dataLength;
            // Each byte is made unsigned. Example: bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
            dataLength = (lengthBytes[0] >= 0 ? lengthBytes[0] : 256 + lengthBytes[0]) * 256
                    + (lengthBytes[1] >= 0 ? lengthBytes[1] : 256 + lengthBytes[1]);
            // The size is 29 bytes before the data, plus L - 4 data bytes, plus a 12-byte trailer,
            // which is L + 37. The trailer's last byte lands on index L + 36, the array's final
            // slot.
            byte[] png;
            (png = new byte[dataLength + 37])[0] = -119;
            png[1] = 80;
            png[2] = 78;
            png[3] = 71;
            png[4] = 13;
            png[5] = 10;
            png[6] = 26;
            png[7] = 10;
            png[8] = 0;
            png[9] = 0;
            png[10] = 0;
            png[11] = 13;
            png[12] = 73;
            png[13] = 72;
            png[14] = 68;
            png[15] = 82;
            png[16] = 0;
            png[17] = 0;
            png[18] = 0;
            inStream.read(png, 19, 1);
            png[20] = 0;
            png[21] = 0;
            png[22] = 0;
            inStream.read(png, 23, 3);
            png[26] = 0;
            png[27] = 0;
            png[28] = 0;
            inStream.read(png, 29, dataLength - 4);

            // dataEnd is the last index of the copied data (dataLength + 24). The trailer starts
            // right after it, so changing the read length above shifts the trailer too.
            int dataEnd = 29 + (dataLength - 5);
            int cursor = dataEnd + 1;
            png[cursor] = 0;
            cursor++;
            png[cursor] = 0;
            cursor++;
            png[cursor] = 0;
            cursor++;
            png[cursor] = 0;
            cursor++;
            png[cursor] = 73;
            cursor++;
            png[cursor] = 69;
            cursor++;
            png[cursor] = 78;
            cursor++;
            png[cursor] = 68;
            cursor++;
            png[cursor] = -82;
            cursor++;
            png[cursor] = 66;
            cursor++;
            png[cursor] = 96;
            cursor++;
            png[cursor] = -126;
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            System.out.println("load error:" + resourceName);
            e.printStackTrace();
            // A missing resource or any failure returns null, so callers must handle a null image.
            return null;
        } finally {
            // The stream is closed on every path, including the early null return.
            try {
                if (null != inStream) {
                    inStream.close();
                }
            } catch (IOException ignored) {
            }

        }
    }

    protected final static void deleteAllStores() {
        // The record ids of the dropped "PNGDB" go with it.
        recordIndex.clear();
        try {
            String[] storeNames = RecordStore.listRecordStores();

            int i = 0;
            while (null != storeNames && i < storeNames.length) {
                // USER is kept so that saved account data survives the wipe.
                if (!storeNames[i].equals("USER")) {
                    RecordStore.deleteRecordStore(storeNames[i]);
                }

                ++i;
            }
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            closePngStore();
            try {
                RecordStore.deleteRecordStore("PNGDB");
            } catch (RecordStoreException ex) {
                e.printStackTrace();
            }

            e.printStackTrace();
        }
    }

    /**
     * Reads the layout written by saveUser: account and password as UTF, then serverIndex and
     * roleIndex as ints. Only a store with exactly one record is read; otherwise account and
     * password become empty. A record that ends early keeps the fields read before the end.
     */
    protected final static void loadUser(String recordStoreName) {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords == 1) {
                byte[] record = recordStore.getRecord(1);

                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

                try {
                    account = in.readUTF();
                    password = in.readUTF();
                    serverIndex = (byte) in.readInt();
                    GameState.roleIndex = (byte) in.readInt();
                } catch (IOException e) {
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }

                }
            } else {
                account = "";
                password = "";
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Writes account, password, serverIndex and roleIndex in the order loadUser reads them. The
     * ints come from bytes, so loadUser's cast back to byte loses nothing. A store with exactly
     * one record has record 1 overwritten; otherwise a record is added.
     */
    protected final static void saveUser() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("USER", true);
            int numRecords = recordStore.getNumRecords();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(out);

            try {
                dataOutputStream.writeUTF(account);
                dataOutputStream.writeUTF(password);
                dataOutputStream.writeInt(serverIndex);
                dataOutputStream.writeInt(GameState.roleIndex);
                dataOutputStream.flush();
                byte[] record = out.toByteArray();
                if (numRecords == 1) {
                    recordStore.setRecord(1, record, 0, record.length);
                } else {
                    recordStore.addRecord(record, 0, record.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dataOutputStream.close();
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Creates PNGDB if needed and keeps the handle open across calls. Failures are silent and
     * leave pngStore null, so callers check it.
     */
    protected final static void openPngStore() {
        try {
            if (pngStore == null) {
                pngStore = RecordStore.openRecordStore("PNGDB", true);
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * pngStore becomes null only when the close succeeds or there was nothing open. A failed close
     * keeps the old handle.
     */
    protected final static void closePngStore() {
        try {
            if (pngStore != null) {
                pngStore.closeRecordStore();
            }

            pngStore = null;
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A name seen for the first time gets a new record, and its id is remembered. A known name
     * overwrites the same record id. Store errors, including a full store, drop the write without
     * notice.
     */
    protected final static void saveRecord(String fileName, byte[] savePng) {
        try {
            if (pngStore == null) {
                openPngStore();
            }

            int index = -1;
            if (recordIndex.containsKey(fileName)) {
                index = Integer.parseInt((String) recordIndex.get(fileName));
            }

            if (index == -1) {
                int addRecord = pngStore.addRecord(savePng, 0, savePng.length);
                recordIndex.put(fileName, String.valueOf(addRecord));
            } else {
                pngStore.setRecord(index, savePng, 0, savePng.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns null when the store cannot be opened, the name has no id, or reading fails.
     */
    protected final static byte[] loadRecord(String fileName) {
        int index = -1;

        try {
            if (pngStore == null) {
                openPngStore();
            }

            if (pngStore == null) {
                return null;
            } else {
                if (recordIndex.containsKey(fileName)) {
                    index = Integer.parseInt((String) recordIndex.get(fileName));
                }

                return index == -1 ? null : pngStore.getRecord(index);
            }
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (RecordStoreNotOpenException e) {
            // A stale handle is closed so that the retry's openPngStore opens a fresh one.
            closePngStore();
            return loadRecord(fileName);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected final static void deleteRecord(String fileName) {
        try {
            int index = -1;
            if (recordIndex.containsKey(fileName)) {
                index = Integer.parseInt((String) recordIndex.get(fileName));
            }

            if (index != -1) {
                if (pngStore == null) {
                    openPngStore();
                }

                // The name's entry is removed before the record itself is deleted.
                recordIndex.remove(fileName);
                pngStore.deleteRecord(index);
            }
        } catch (RecordStoreNotOpenException e) {
            closePngStore();
            deleteRecord(fileName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
