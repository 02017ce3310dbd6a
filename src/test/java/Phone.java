import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's 240x320 phone headless, once for the test run, with cMIDlet on the
 * system class loader; then steps the game's frames (logic and paint) with its loop stopped.
 */
final class Phone {
    static GameDisplay logoScreen;
    static Image screen;

    static cMIDlet start() {
        if (cMIDlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "cMIDlet"});
            logoScreen = (GameDisplay) current();
        }
        return cMIDlet.instance;
    }

    static Displayable current() {
        return Display.getDisplay(cMIDlet.instance).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Stage id loaded afresh, with the starting stats and a seeded random; the loop stopped. */
    static Monster stage(int id) throws Exception {
        start();
        waitFor("the game screen", () -> current() == cMIDlet.game);
        GameCanvas.clearDisplay();
        Thread.sleep(100);
        GameCanvas.random.setSeed(id + 1);
        GameCanvas.frameCount = 0;
        GameCanvas.playerStats = new int[] {1, 0, 200, 200, 100, 100, 51, 10, 0};
        GameCanvas.clearKeys();
        Level.cameraX = 0; // as at the program's start: the stage spawns what this camera sees
        GameCanvas.loadStage(id);
        frames(1);
        return Level.entities[0];
    }

    /** The enemy at index, placed at (x, y) pixels; every other enemy put away. */
    static Monster only(int index, int x, int y) {
        for (int i = 0; i < Level.entities.length; i++) {
            Monster m = Level.entities[i];
            if (m != null && i != index && GameCanvas.isEnemy(m)) {
                m.flip[3] = false;
            }
        }
        Monster m = Level.entities[index];
        place(m, x, y);
        return m;
    }

    static void place(Monster m, int x, int y) {
        m.posX = x << 8;
        m.posY = y << 8;
    }

    static void frames(int n) {
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        for (int i = 0; i < n; i++) {
            cMIDlet.game.frame();
            cMIDlet.game.paint(screen.getGraphics());
        }
    }

    static void hold(int gameAction) {
        cMIDlet.game.keyPressed(cMIDlet.game.getKeyCode(gameAction));
    }

    static void tap(int keyCode) {
        cMIDlet.game.keyPressed(keyCode);
        cMIDlet.game.keyReleased(keyCode);
    }

    static void tapFire() {
        tap(cMIDlet.game.getKeyCode(Canvas.FIRE));
    }

    static int x(Monster m) {
        return m.posX >> 8;
    }

    static int y(Monster m) {
        return m.posY >> 8;
    }

    static int hp() {
        return GameCanvas.playerStats[2];
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A private field of Monster (stats, effects, flashing). */
    static Object field(Monster m, String name) throws Exception {
        Field f = Monster.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(m);
    }

    static int[] stats(Monster m) throws Exception {
        return (int[]) field(m, "stats");
    }
}
