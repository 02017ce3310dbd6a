import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen. It holds the state that Level and Monster share, loads the images, sprite
 * sheets and stages, reads the keys and runs one frame about every 66 ms while screen is 7.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static int screenWidth;
    static int screenHeight;
    static final int tileW = 16;
    static final int tileH = 16;
    // Index 0 holds the loaded map's size in tiles.
    static int[] mapWidth = new int[1];
    static int[] mapHeight = new int[1];
    static byte[] mapTiles;
    static Random random = new Random();

    // 9 ints per character: [0] level, [2]/[3] HP/max, [4]/[5] MP/max, [6] attack, [7] defense.
    static int[] playerStats = {1, 0, 200, 200, 100, 100, 51, 10, 0};
    static int currentCharacter = 0;

    // A number key n sets bit 1 << n; the game actions set the pairs in keyBits.
    static int keysPressed;
    static int lastKeys;

    static int[] levelBackground = {1, 2};
    static int stageId;
    static int selectedStage;
    // Facing flag, x and y in pixels of the player at the start of a stage.
    static int[] spawnPos = {0, 40, 240};
    static boolean stageComplete;
    static boolean continueRequested;
    static boolean cameraMoving;
    static boolean transitionActive;
    static boolean inputLocked;
    static int eventLock;
    static int enemyCount;
    static int eventLimit;
    static int cameraTarget;
    static int frameCount;
    // 7 is the game screen, 8 the game-over screen.
    static int screen = 7;
    static int lastMenu;
    static int menuTimer;
    static int defeated;

    static Graphics graphics;
    static Image numberImage;
    static Image[] hitImages = new Image[1];
    static Image player1Image, player2Image, player3Image, ceoImage, potionImage, skillImage,
            fireImage, windImage, npc0Image, npc1Image, npc2Image;

    private static final int[] BACKGROUND_COLOURS = {0x000000, 0x4a6a3a, 0x5a4a6a};
    private static Thread loop;
    private static boolean paused;
    static Level level;

    public GameCanvas() {
        try {
            player1Image = Image.createImage("/sprite/player1.png");
            ceoImage = Image.createImage("/sprite/ceo.png");
            potionImage = Image.createImage("/sprite/potion.png");
            player2Image = Image.createImage("/sprite/player2.png");
            player3Image = Image.createImage("/sprite/player3.png");
            skillImage = Image.createImage("/sprite/skill.png");
            fireImage = Image.createImage("/sprite/fire.png");
            windImage = Image.createImage("/sprite/wind.png");
            npc0Image = Image.createImage("/sprite/npc0.png");
            npc1Image = Image.createImage("/sprite/npc1.png");
            npc2Image = Image.createImage("/sprite/npc2.png");
            numberImage = Image.createImage("/number.png");
            hitImages[0] = Image.createImage("/hit.png");
            Level.sheets = new SpriteSheet[11];
            for (int i = 0; i < Level.sheets.length; i++) {
                Level.sheets[i] = loadSheet(i);
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot load the game's resources: " + e);
        }
        loadStage(0);
    }

    /**
     * Sheet n: byte S; per state byte n and n (frame, delay) pairs; per state 4 shorts; byte F;
     * per frame 4 unsigned bytes (x, y, w, h); per frame 8 signed bytes (body and hit box).
     */
    private static SpriteSheet loadSheet(int n) throws Exception {
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/sprite/" + n + ".bin"));
        SpriteSheet sheet = new SpriteSheet();
        sheet.type = n;
        int states = in.readByte();
        sheet.frameCounts = new byte[states];
        sheet.frameData = new byte[states][];
        for (int s = 0; s < states; s++) {
            sheet.frameCounts[s] = in.readByte();
            sheet.frameData[s] = new byte[sheet.frameCounts[s] * 2];
            in.readFully(sheet.frameData[s]);
        }
        sheet.offsets = new short[states * 4];
        for (int i = 0; i < sheet.offsets.length; i++) {
            sheet.offsets[i] = in.readShort();
        }
        int frames = in.readByte();
        sheet.frames = new byte[frames][4];
        for (int f = 0; f < frames; f++) {
            in.readFully(sheet.frames[f]);
        }
        sheet.body = new byte[frames * 8];
        in.readFully(sheet.body);
        in.close();
        return sheet;
    }

    private static byte[] readAll(String name) throws Exception {
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Starts stage id: the map, then the level records, the camera limits and the entities.
     */
    static void loadStage(int id) {
        stageId = id;
        Level.resetEntities();
        if (level == null) {
            level = new Level();
        }
        Level.spawnCount = 0;
        enemyCount = 0;
        cameraTarget = 0;
        try {
            byte[] map = readAll("/map/" + id + ".bin");
            mapWidth[0] = map[0] & 0xFF;
            mapHeight[0] = map[1] & 0xFF;
            mapTiles = new byte[mapWidth[0] * mapHeight[0]];
            System.arraycopy(map, 2, mapTiles, 0, mapTiles.length);
            byte[] data = readAll("/level/" + id + ".bin");
            level.loadLevel(data, data.length);
        } catch (Exception e) {
            throw new RuntimeException("cannot load stage " + id + ": " + e);
        }
        Level.resetCamera();
        level.updateEntities();
        continueRequested = stageComplete = false;
    }

    /**
     * Makes the game screen current, full screen, and runs (or resumes) its frame loop.
     */
    public void display() {
        setFullScreenMode(true);
        // Setting the shown screen again would hide it first, and so pause the loop.
        if (!isShown()) {
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        paused = false;
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void hideNotify() {
        paused = true;
    }

    /**
     * Stops the frame loop.
     */
    static void clearDisplay() {
        loop = null;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frame();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame of game logic; the next stage is loaded once the current one is complete.
     */
    void frame() {
        if (screen != 7) {
            return;
        }
        level.updateLogic();
        frameCount++;
        keysPressed = 0;
        if (stageComplete) {
            loadStage(continueRequested ? selectedStage % 100 : stageId + 1);
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(screen == 7 ? BACKGROUND_COLOURS[levelBackground[stageId]] : 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        if (screen != 7) {
            g.drawString("GAME OVER", screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
            g.drawString("press any key", screenWidth / 2, screenHeight / 2 + 20, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        level.renderEntities();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.drawString("HP " + playerStats[currentCharacter * 9 + 2] + "/" + playerStats[currentCharacter * 9 + 3]
                + " MP " + playerStats[currentCharacter * 9 + 4] + "/" + playerStats[currentCharacter * 9 + 5]
                + " KO " + defeated, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        if (screen != 7) {
            // Any key leaves the game-over screen and retries the stage.
            playerStats[currentCharacter * 9 + 2] = playerStats[currentCharacter * 9 + 3];
            playerStats[currentCharacter * 9 + 4] = playerStats[currentCharacter * 9 + 5];
            inputLocked = false;
            enemyCount = 0;
            level.updateEntities();
            screen = 7;
            return;
        }
        if (inputLocked) {
            return;
        }
        int bits = keyBits(keyCode);
        lastKeys |= bits;
        keysPressed |= bits;
    }

    protected void keyReleased(int keyCode) {
        lastKeys &= ~keyBits(keyCode);
    }

    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 10 | 1 << 2;
            case DOWN:
                return 1 << 11 | 1 << 8;
            case LEFT:
                return 1 << 12 | 1 << 4;
            case RIGHT:
                return 1 << 13 | 1 << 6;
            case FIRE:
                return 1 << 14 | 1 << 5;
            default:
                return 0;
        }
    }

    /**
     * Big-endian signed short.
     */
    static int readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
    }

    /**
     * The map's tile type at column x, row y; 0 outside the map.
     */
    static int getTileType(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth[0] || y >= mapHeight[0]) {
            return 0;
        }
        return mapTiles[y * mapWidth[0] + x];
    }

    static boolean isEnemy(Monster m) {
        return m.type == 8 || m.type == 9 || m.type == 10;
    }

    static boolean isFinalStage() {
        return stageId == levelBackground.length - 1;
    }

    /**
     * Draws value's digits left to right; digit d is cut from img at (d * w, 0, w, h).
     */
    static void drawDigits(Image img, int value, int x, int y, int w, int h, int gap) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            drawImageRegion(img, x + i * (w + gap), y, w, h, (digits.charAt(i) - '0') * w, 0);
        }
    }

    static void drawImageRegion(Image img, int x, int y, int w, int h, int sx, int sy) {
        graphics.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setGameOver() {
        screen = 8;
    }

    static void clearKeys() {
        keysPressed = 0;
        lastKeys = 0;
    }

    static void countDefeated() {
        defeated++;
    }

    static void triggerAlertSmall() {
        Display.getDisplay(cMIDlet.instance).vibrate(100);
    }

    static void triggerAlertBig() {
        Display.getDisplay(cMIDlet.instance).vibrate(400);
    }

    static void handleEvent(int id) {
        eventLock = id;
    }

    static void triggerEvent(int id, int slot) {
        cameraTarget = slot;
        eventLock = id;
    }
}
