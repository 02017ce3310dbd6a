/*
 * MIDlet entry point: the constructor shows a logo screen through GameDisplay and creates the
 * GameCanvas. startApp shows the game only once GameDisplay reports ready, pauseApp hides it, and
 * destroyApp clears the display and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static GameCanvas game;

    static  cMIDlet instance;
    public cMIDlet() {
        instance = this;
        GameDisplay.loadLogos("/logo/gameLogo.png","/logo/icon.png","/logo/sp.png");
        GameDisplay.setOffset(-6, -7);
        GameDisplay.setSize(240, 320);
        GameDisplay logoScreen = new GameDisplay(Display.getDisplay(this));
        logoScreen.setFullScreen(false);
        logoScreen.setCommandListener(new GameCommandListener(this));
        logoScreen.show();
        game = new GameCanvas();
    }

    public void startApp(){
        // startApp may be called again later; until the logo screen is ready it does nothing.
        if(!GameDisplay.isReady())   return;
        game.display();
    }

    public void pauseApp() {
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.clearDisplay();
        notifyDestroyed();
    }

    /**
     * Asks the platform to open a portal page, ignoring any failure, then shuts the MIDlet down.
     */
    public final void openUrlAndExit() {
        try {
            instance.platformRequest("http://portal.example/go?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
        } catch (Exception e) {
        }
        destroyApp(true);
        instance = null;
    }
}
