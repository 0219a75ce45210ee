/*
 * Acts as the MIDlet entry point and as a static hub that switches the Display between the main
 * canvas, panels and alerts. startGame must run before the other static methods, since they all
 * use the display field it sets. showPanel stops canvas drawing and records the panel. closePanel
 * and showMenu both turn drawing back on and bring MainCanvas.instance forward. closePanel also
 * drops the panel and sets GameState.paused, while showMenu clears it.
 */
package tortatro;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    protected static GameMidlet midlet;
    private static Display display;
    protected static String version;
    protected static String spreaderCode;
    protected static boolean alphaSupported;
    /**
     * Keeps a later startApp call, such as one after pauseApp, from starting a second canvas
     * thread.
     */
    protected static boolean started;
    private static Random random = new Random();
    protected static Panel currentPanel;
    
    public final void startApp() {
        GameMidlet.spreaderCode = getAppProperty("Spreader-Code");
        if (GameMidlet.spreaderCode == null) {
            GameMidlet.spreaderCode = "finger";
        }
        GameMidlet.version = getAppProperty("MIDlet-Version");
        if (GameMidlet.version == null) {
            GameMidlet.version = "2.1";
        }
        if (!GameMidlet.started) {
            this.startGame(this, new MainCanvas());
        }
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(final boolean unconditional) {
        notifyDestroyed();
    }
    
    public final void startGame(final GameMidlet midlet, final MainCanvas mainCanvas) {
        GameMidlet.started = true;
        GameMidlet.midlet = midlet;
        MainCanvas.loadImages();
        GameMidlet.display = Display.getDisplay(midlet);
        // numAlphaLevels returns 2 when only opaque and fully transparent pixels exist, so a
        // larger count means real blending.
        GameMidlet.alphaSupported = (GameMidlet.display.numAlphaLevels() > 2);
        GameMidlet.display.setCurrent(mainCanvas);
        // The state is set before the thread starts, so its first pass already sees state 2.
        MainCanvas.setState((byte) 2);
        new Thread(mainCanvas).start();
    }
    
    protected static final void showAlert(final String text, final int timeout) {
        final Alert alert = new Alert("");
        alert.setString(text);
        alert.setTimeout(timeout);
        GameMidlet.display.setCurrent(alert);
        if (MainCanvas.state == 3) {
            GameState.alertState = 1;
        }
    }
    
    protected static final void showPanel(final byte type, final String title) {
        MainCanvas.drawEnabled = false;
        GameMidlet.currentPanel = new Panel(type, title);
        // currentPanel is still replaced by the new panel, but type 4 puts Panel.errorScreen on
        // screen instead.
        if (type == 4) {
            GameMidlet.display.setCurrent(Panel.errorScreen);
        }
        else {
            GameMidlet.display.setCurrent(GameMidlet.currentPanel);
        }
    }
    
    protected static final void handleKey(final char code) {
        MainCanvas.gameAction = 0;
        if (GameMidlet.currentPanel == null) {
            return;
        }
        GameMidlet.display.setCurrent(GameMidlet.currentPanel);
        // The code 'z' only brings the panel back to the front, without passing the key to it.
        if (code != 'z') {
            GameMidlet.currentPanel.handleKey(code);
        }
    }
    
    protected static final void showMenu() {
        MainCanvas.navigating = true;
        MainCanvas.drawEnabled = true;
        GameState.paused = false;
        GameMidlet.display.setCurrent(MainCanvas.instance);
    }
    
    protected static final void closePanel() {
        MainCanvas.drawEnabled = true;
        GameMidlet.display.setCurrent(MainCanvas.instance);
        GameMidlet.currentPanel = null;
        GameState.paused = true;
    }
    
    /**
     * Clearing the sign bit makes the value non-negative, so the result is in 0..n-1. n must be
     * positive, because % by zero throws ArithmeticException. Example: nextInt() of -5 masks to
     * 2147483643, and with n = 10 the result is 3.
     */
    protected static final int randomInt(final int n) {
        return (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % n;
    }
}
