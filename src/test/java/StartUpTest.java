import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void logosInTurnThenTheGameMovesWithTheKeys() throws Exception {
        cMIDlet midlet = Phone.start();
        GameDisplay logo = Phone.logoScreen;
        assertNotNull(logo);
        // startApp before the logos are done does nothing.
        midlet.startApp();
        assertSame(logo, Phone.current());
        assertEquals(0, GameCanvas.frameCount);

        List<Image> seen = new ArrayList<Image>();
        while (!GameDisplay.isReady()) {
            Image shown = GameDisplay.logos[Math.min(logo.shown, 2)];
            if (seen.isEmpty() || seen.get(seen.size() - 1) != shown) {
                seen.add(shown);
            }
            Thread.sleep(10);
        }
        // sp.png 120x60, gameLogo.png 160x80, icon.png 32x32
        assertEquals(3, seen.size());
        assertEquals(60, seen.get(0).getHeight());
        assertEquals(80, seen.get(1).getHeight());
        assertEquals(32, seen.get(2).getHeight());

        Phone.waitFor("the game screen", () -> Phone.current() == cMIDlet.game);
        Phone.waitFor("frames", () -> GameCanvas.frameCount > 3);
        Monster player = Level.entities[0];
        int x = Phone.x(player);
        Phone.hold(Canvas.RIGHT);
        Thread.sleep(1000);
        cMIDlet.game.keyReleased(cMIDlet.game.getKeyCode(Canvas.RIGHT));
        assertTrue(Phone.x(player) > x + 50);
    }
}
