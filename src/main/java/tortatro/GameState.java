/*
 * Holds the game's shared screen state in static fields and draws the menus' backdrop, the status
 * line and the walking scene. loadScene keeps one picture in mapData and its number in sceneId, so
 * drawLayer reloads only when the scene changes, and gotoScene centres the role in the newly
 * loaded picture. updateScene moves the role one step per call and clamps it to the picture, and
 * drawScene scrolls a screen-sized view around the role before drawing the status line.
 * loadEffects must run before gotoScene, updateScene or drawScene, since they all measure
 * roleImage. frameTick, advanced by updateGame, drives the status line's blinking mark.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's shared state and drawing helpers. A scene is one picture, /res/map/<n>.png: scene 4
 * is the title backdrop behind the menus and scene 3 the game world the role walks in.
 */
public final class GameState {
    protected static ListMenu menu;
    /**
     * Three equal placeholder names until a role list from the server replaces them with its own
     * split names.
     */
    protected static String[] roleNames = {"\u65e0", "\u65e0", "\u65e0"};
    protected static int menuX;
    protected static int menuY;
    protected static byte roleIndex;
    protected static long lastActivity;
    protected static int idleTicks;
    protected static int stage;
    protected static boolean showScene;
    protected static boolean paused;
    protected static int alertState;
    protected static int scrollCounter;
    protected static int frameTick;
    protected static int charWidth;
    protected static int lastKey;
    /**
     * The two frames that drawHud alternates as the activity mark.
     */
    protected static Image[] effectImages = new Image[2];
    protected static Image iconImage;
    protected static Image mapData;
    private static Image roleImage;
    /**
     * The number of the scene now held in mapData, which drawLayer compares to skip a reload.
     */
    private static int sceneId;
    /**
     * Set through setBusy. While it is true, the status line shows the busy text and the mark,
     * even in the game.
     */
    private static boolean busy;
    // The role's top left corner within the scene's picture.
    protected static int roleX;
    protected static int roleY;

    // drawAnchored's codes in order: as is, a quarter, half and three quarters turned clockwise,
    // then the same four mirrored first.
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};
    // Pixels the role moves in one tick.
    private static final int STEP = 4;

    /**
     * roleImage is loaded only here, so this must run before the role can be placed, moved or
     * drawn.
     */
    protected static final void loadEffects() {
        iconImage = MainCanvas.loadPng("/res/icon.png");
        roleImage = MainCanvas.loadPng("/res/role.png");
    }

    /**
     * The given picture stands for the scene when there is one; otherwise the scene's resource is
     * read.
     */
    protected static final void loadScene(int scene, Image given) {
        // sceneId is recorded even for a given picture, so a later drawLayer of the same number
        // keeps that picture instead of reading the resource.
        mapData = given != null ? given : MainCanvas.loadPng("/res/map/" + scene + ".png");
        sceneId = scene;
    }

    protected static final void drawLayer(Graphics g, int scene) {
        // The game world may have replaced the backdrop since the menus last drew it.
        if (sceneId != scene) {
            loadScene(scene, null);
        }
        // Centred horizontally at the top: a 240-pixel picture on a 176-pixel screen starts at
        // (176 - 240) >> 1 = -32, which cuts 32 pixels off each side.
        g.drawImage(mapData, (MainCanvas.screenWidth - mapData.getWidth()) >> 1, 0, 0);
    }

    /**
     * The status line at the foot of the screen: the busy mark, the wait for the server, or in the
     * game the role's name and level. The two effect images alternate as the activity mark.
     */
    protected static final void drawHud(Graphics g) {
        // Two pixels above one text line from the bottom. With a 208-pixel screen and 16-pixel
        // lines, y is 190.
        int y = MainCanvas.screenHeight - ListMenu.lineHeight - 2;
        String text;
        if (busy) {
            text = "\u8bf7\u7a0d\u5019";
        } else if (MainCanvas.state == 3) {
            text = MainCanvas.charName + " " + MainCanvas.roleLevel + "\u7ea7";
        } else {
            text = "\u8fde\u63a5\u4e2d";
        }
        // The mark shows with any text except the role line. (frameTick >> 2) & 1 holds each frame
        // for four ticks: ticks 0 to 3 draw frame 0 and ticks 4 to 7 draw frame 1.
        if (busy || MainCanvas.state != 3) {
            g.drawImage(effectImages[(frameTick >> 2) & 1], 2, y, 0);
        }
        ListMenu.drawShadowText(g, 16777215, 0, text, 20, y);
    }

    protected static final void setBusy(boolean on) {
        busy = on;
    }

    protected static final void gotoScene(int scene) {
        loadScene(scene, null);
        // Centres the role: a 12 by 16 role in a 240 by 240 picture starts at (114, 112).
        roleX = (mapData.getWidth() - roleImage.getWidth()) >> 1;
        roleY = (mapData.getHeight() - roleImage.getHeight()) >> 1;
    }

    /**
     * A held key comes as its MIDP game action (UP 1, DOWN 6, LEFT 2, RIGHT 5), any other as the
     * canvas's remapped code (up 2, down 4, left 1, right 3). The role stays inside the picture.
     */
    protected static final void updateScene(int key) {
        lastKey = key;
        int dx;
        int dy;
        // The key alone cannot tell the two numberings apart, since 1 and 2 mean different
        // directions in each, so MainCanvas.gameAction decides which one applies.
        if (MainCanvas.gameAction != 0) {
            dx = key == Canvas.LEFT ? -1 : (key == Canvas.RIGHT ? 1 : 0);
            dy = key == Canvas.UP ? -1 : (key == Canvas.DOWN ? 1 : 0);
        } else {
            dx = key == 1 ? -1 : (key == 3 ? 1 : 0);
            dy = key == 2 ? -1 : (key == 4 ? 1 : 0);
        }
        // Each axis is clamped to the range 0 through picture size minus role size. At roleX 2, a
        // left step gives -2, which is raised to 0. In a 240-wide picture with a 12-wide role, 228
        // is the most.
        roleX = Math.max(0, Math.min(mapData.getWidth() - roleImage.getWidth(), roleX + dx * STEP));
        roleY = Math.max(0, Math.min(mapData.getHeight() - roleImage.getHeight(), roleY + dy * STEP));
    }

    protected static final void updateGame() {
        frameTick++;
    }

    /**
     * The view follows the role and stops at the picture's edges.
     */
    protected static final void drawScene(Graphics g) {
        // The clip is reset and the screen cleared first, so any area the picture does not cover
        // is black instead of showing what an earlier frame left.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The view's left edge centres the role and is clamped to the range 0 through picture
        // width minus screen width. With a 176 screen, a 240 picture and roleX 200, 200 - 88 = 112
        // is lowered to 64. A picture narrower than the screen gives a negative bound, which max
        // turns to 0.
        int viewX = Math.max(0, Math.min(mapData.getWidth() - MainCanvas.screenWidth, roleX - (MainCanvas.screenWidth >> 1)));
        int viewY = Math.max(0, Math.min(mapData.getHeight() - MainCanvas.screenHeight, roleY - (MainCanvas.screenHeight >> 1)));
        g.drawImage(mapData, -viewX, -viewY, 0);
        g.drawImage(roleImage, roleX - viewX, roleY - viewY, 0);
        drawHud(g);
    }

    protected static final void drawAnchored(Graphics g, Image image, int x, int y, int code) {
        // code indexes TRANSFORMS and must be 0 to 7. The whole image is drawn with its top left
        // corner at x, y, since anchor 0 means top left.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[code], x, y, 0);
    }

    protected static final void drawBadge(Graphics g, int number) {
        // Drawn at a fixed spot, 20 pixels from the right edge and 30 from the top, in the same
        // shadowed text as the status line.
        ListMenu.drawShadowText(g, 16765440, 0, String.valueOf(number), MainCanvas.screenWidth - 20, 30);
    }
}
