/*
 * Runs against the emulated handset without a server. It checks the title backdrop, the blinking
 * activity mark, drawAnchored's eight transforms, the status line in each state, and the role's
 * clamped movement.
 */
package tortatro;

import static org.junit.Assert.*;
import static tortatro.Handset.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStateTest {
    @BeforeClass
    public static void start() throws Exception {
        Handset.start(false);
    }

    private static int pixel(Image image, int x, int y) {
        // Reads one pixel and drops its alpha byte, so results compare as 0xRRGGBB.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startLoadsTheTitleBackdropAndTheMenuArrowsBlink() throws Exception {
        assertNotNull(GameState.effectImages[0]);
        assertNotNull(GameState.effectImages[1]);
        assertNotNull(GameState.iconImage);
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        GameState.drawLayer(screen.getGraphics(), 4);
        assertEquals(0x183060, pixel(screen, MainCanvas.screenWidth / 2, 50));
        int tick = GameState.frameTick;
        // frameTick must change within 300 ms, which shows the game loop advances it on its own.
        Thread.sleep(300);
        assertNotEquals(tick, GameState.frameTick);
    }

    @Test
    public void drawAnchoredTurnsClockwiseAndMirrors() {
        int a = 0x110000, b = 0x002200, c = 0x000033, d = 0x444444;
        Image source = Image.createRGBImage(new int[]{0xFF000000 | a, 0xFF000000 | b, 0xFF000000 | c, 0xFF000000 | d}, 2, 2, false);
        // Each code's picture of [a b / c d], row by row.
        int[][] expected = {{a, b, c, d}, {c, a, d, b}, {d, c, b, a}, {b, d, a, c},
                {b, a, d, c}, {d, b, c, a}, {c, d, a, b}, {a, c, b, d}};
        for (int code = 0; code < 8; code++) {
            Image target = Image.createImage(2, 2);
            GameState.drawAnchored(target.getGraphics(), source, 0, 0, code);
            int[] got = {pixel(target, 0, 0), pixel(target, 1, 0), pixel(target, 0, 1), pixel(target, 1, 1)};
            assertArrayEquals("code " + code, expected[code], got);
        }
    }

    @Test
    public void waitingShowsTheActivityMarkAndTheGameTheRole() {
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        Graphics g = screen.getGraphics();
        // y lies two pixels inside the mark, which drawHud places at screenHeight - lineHeight -
        // 2. x 4 is inside it too, since the mark starts at x 2.
        int y = MainCanvas.screenHeight - ListMenu.lineHeight;
        GameState.drawHud(g);
        int mark = pixel(screen, 4, y);
        // Either of the two alternating frames may be showing.
        assertTrue(mark == 0x78C8FF || mark == 0x285AC8);
        byte state = MainCanvas.state;
        // In the game, the role line replaces the mark. The screen is blacked out first so an old
        // mark cannot pass the check.
        MainCanvas.state = 3;
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        GameState.drawHud(g);
        MainCanvas.state = state;
        assertEquals("no mark in the game", 0, pixel(screen, 4, y));
    }

    @Test
    public void heldKeysMoveTheRoleInsideTheScene() throws Exception {
        MainCanvas.charName = "hero";
        // Entering the game loads a scene picture 240 pixels wide.
        MainCanvas.setState((byte) 3);
        assertEquals(240, GameState.mapData.getWidth());
        int x = GameState.roleX;
        int y = GameState.roleY;
        hold(RIGHT, 400);
        assertTrue(GameState.roleX > x);
        assertEquals(y, GameState.roleY);
        hold(DOWN, 400);
        assertTrue(GameState.roleY > y);

        // released keys come as the canvas's own codes: 1 left, 2 up
        for (int i = 0; i < 100; i++) {
            // 100 steps of 4 pixels exceed the 240-pixel picture, so both axes end at their clamp.
            GameState.updateScene(1);
            GameState.updateScene(2);
        }
        assertEquals(0, GameState.roleX);
        assertEquals(0, GameState.roleY);
        for (int i = 0; i < 100; i++) {
            GameState.updateScene(3);
            GameState.updateScene(4);
        }
        // The far clamp is the picture size minus the role's size: a 12 by 16 role stops at 228
        // and 224.
        assertEquals(240 - 12, GameState.roleX);
        assertEquals(240 - 16, GameState.roleY);
    }
}
