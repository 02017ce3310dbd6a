import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The logo screen, with an Exit command. It shows the three logos in turn, about a second each,
 * centred and shifted by the offset; then it is ready and starts the game through the MIDlet.
 */
public final class GameDisplay extends Canvas implements Runnable {

    // In the order they are shown.
    static Image[] logos = new Image[3];
    private static int offsetX;
    private static int offsetY;
    private static boolean ready;
    private final Display display;
    int shown;

    public GameDisplay(Display display) {
        this.display = display;
        addCommand(new Command("Exit", Command.EXIT, 1));
    }

    static void loadLogos(String gameLogo, String icon, String sp) {
        try {
            logos[0] = Image.createImage(sp);
            logos[1] = Image.createImage(gameLogo);
            logos[2] = Image.createImage(icon);
        } catch (Exception e) {
            throw new RuntimeException("cannot load the logos: " + e);
        }
    }

    static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    static void setSize(int width, int height) {
        GameCanvas.screenWidth = width;
        GameCanvas.screenHeight = height;
    }

    static boolean isReady() {
        return ready;
    }

    void setFullScreen(boolean full) {
        setFullScreenMode(full);
    }

    void show() {
        display.setCurrent(this);
        new Thread(this).start();
    }

    public void run() {
        for (shown = 0; shown < logos.length; shown++) {
            // The phone drops a repaint asked for before it has started the MIDlet, so each
            // logo asks for its paint again every tenth of a second while it is up.
            for (int tick = 0; tick < 10; tick++) {
                repaint();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        ready = true;
        if (cMIDlet.instance != null) {
            cMIDlet.instance.startApp();
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        Image logo = logos[Math.min(shown, logos.length - 1)];
        g.drawImage(logo, getWidth() / 2 + offsetX, getHeight() / 2 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
    }
}
