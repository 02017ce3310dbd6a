/*
 * Starts the MIDlet in the emulator and checks start-up end to end. While the logo screen runs, it
 * polls one display pixel and records each change of non-white colour, expecting three logos in
 * order. Then, once the game shows and has drawn frames, holding right for a second must move the
 * first entity more than 50 pixels.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.impl.DeviceImpl;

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

        // What the phone's screen shows in the middle, white aside.
        List<Integer> seen = new ArrayList<Integer>();
        int[] rgb = new int[1];
        while (!GameDisplay.isReady()) {
            Image screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
            if (screen != null) {
                screen.getRGB(rgb, 0, 1, 114, 140, 1, 1);
                // Masking drops the alpha byte so the colour can be compared with plain white.
                int shown = rgb[0] & 0xffffff;
                // Records only changes, so a logo seen over many polls counts once: polls of grey,
                // grey, red yield two entries.
                if (shown != 0xffffff && (seen.isEmpty() || seen.get(seen.size() - 1) != shown)) {
                    seen.add(shown);
                }
            }
            Thread.sleep(10);
        }
        // sp.png dark grey, gameLogo.png red, icon.png blue
        assertEquals(Arrays.asList(0x1e1e1e, 0xb41e1e, 0x1e1eb4), seen);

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
