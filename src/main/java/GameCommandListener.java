import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The logo screen's commands: Exit leaves through the MIDlet's portal request.
 */
public final class GameCommandListener implements CommandListener {
    private final cMIDlet midlet;

    public GameCommandListener(cMIDlet midlet) {
        this.midlet = midlet;
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            midlet.openUrlAndExit();
        }
    }
}
