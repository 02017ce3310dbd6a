/*
 * Checks that pausing stops the frame count and starting resumes it, and that the Exit command
 * destroys the MIDlet and stops the loop. It runs last in the suite.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a_ before b_, because b_ ends the MIDlet that the pause test needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeCycleTest {
    @Test
    public void a_pauseStopsFramesAndStartResumesThem() throws Exception {
        cMIDlet midlet = Phone.start();
        Phone.waitFor("the game screen", () -> Phone.current() == cMIDlet.game);
        // Started again here because Phone.stage in earlier tests stops the frame loop.
        midlet.startApp();
        int f = GameCanvas.frameCount;
        Phone.waitFor("frames", () -> GameCanvas.frameCount > f + 2);
        midlet.pauseApp();
        // The first sleep lets a frame under way finish; no frame may follow in the next 300 ms.
        Thread.sleep(150);
        int paused = GameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals(paused, GameCanvas.frameCount);
        midlet.startApp();
        Phone.waitFor("frames again", () -> GameCanvas.frameCount > paused + 2);
    }

    @Test
    public void b_exitCommandDestroysTheMidletAndStopsTheLoop() throws Exception {
        cMIDlet midlet = Phone.start();
        Phone.waitFor("the game screen", () -> Phone.current() == cMIDlet.game);
        midlet.startApp();
        // The command list and listener are read by reflection from MicroEmulator's Displayable.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command exit = (Command) ((Vector<?>) commands.invoke(Phone.logoScreen)).get(0);
        assertEquals(Command.EXIT, exit.getCommandType());

        ((CommandListener) listener.invoke(Phone.logoScreen)).commandAction(exit, Phone.logoScreen);

        // Exit leaves cMIDlet.instance null and the MIDlet marked destroyed, and the frame count
        // then stands still.
        assertNull(cMIDlet.instance);
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
        Thread.sleep(150);
        int f = GameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals(f, GameCanvas.frameCount);
    }
}
