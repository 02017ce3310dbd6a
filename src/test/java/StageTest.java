/*
 * Checks stage loading, walking, walls, the camera, wave spawners and doors on stages 0 and 1.
 * Each test starts from Phone.stage with the frame loop stopped and frames stepped by hand.
 * Positions are whole pixels read through Phone.x and Phone.y, while the entities keep them
 * shifted left by 8. The @After hook drops held keys, which would otherwise stay in lastKeys for
 * the next test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class StageTest {
    @After
    public void releaseKeys() {
        GameCanvas.clearKeys();
    }

    @Test
    public void stageZeroLoadsItsRecordsAndDrawsDeeperEnemiesOver() throws Exception {
        // Stage 0's records put the player at (40, 240), a type-1 entity in state 3 at x 920 in
        // slot 15 (the door used below) and enemies in slots 20 to 22. Slot 23 stays empty while
        // the camera is at 0.
        Monster player = Phone.stage(0);
        assertEquals(0, player.type);
        assertEquals(40, Phone.x(player));
        assertEquals(240, Phone.y(player));
        Monster door = Level.entities[15];
        assertEquals(1, door.type);
        assertEquals(3, door.state);
        assertEquals(920, Phone.x(door));
        assertEquals(8, Level.entities[20].type);
        assertEquals(9, Level.entities[21].type);
        assertTrue(GameCanvas.isEnemy(Level.entities[22])); // type 10 records are random too
        assertNull(Level.entities[23]);
        assertEquals(0, Level.cameraX);
        // Tile (24, 14) is type 3, the wall of theWallBlockStopsThePlayer; a column outside the
        // map reads 0.
        assertEquals(3, GameCanvas.getTileType(24, 14));
        assertEquals(0, GameCanvas.getTileType(-1, 14));

        // Type 8 at y 250 is deeper than type 9 at 240 and their sprites overlap near (105, 230),
        // where the deeper one is drawn on top.
        Phone.place(Level.entities[20], 100, 250);
        Phone.place(Level.entities[21], 110, 240);
        cMIDlet.game.paint(Phone.screen.getGraphics());
        assertEquals(0xc82828, Phone.pixel(105, 230)); // type 8, deeper, over type 9
        assertEquals(0x101010, Phone.pixel(70, 246)); // its shadow
    }

    @Test
    public void walkingFollowsTheKeysWithinTheBand() throws Exception {
        Monster player = Phone.stage(0);
        Phone.only(20, 600, 240);
        // Holding RIGHT, the player is in walking state 1 after four frames and moves 10 pixels a
        // frame.
        Phone.hold(Canvas.RIGHT);
        Phone.frames(4);
        assertEquals(1, player.state);
        int x = Phone.x(player);
        Phone.frames(1);
        assertEquals(x + 10, Phone.x(player));
        GameCanvas.clearKeys();

        // Keys 2 and 6 together move diagonally, 7 pixels each way a frame.
        cMIDlet.game.keyPressed(Canvas.KEY_NUM2);
        cMIDlet.game.keyPressed(Canvas.KEY_NUM6);
        Phone.frames(4);
        x = Phone.x(player);
        int y = Phone.y(player);
        Phone.frames(1);
        assertEquals(x + 7, Phone.x(player));
        assertEquals(y - 7, Phone.y(player));
        // Walking up stops at y 204 and walking down at 288 on stage 0; on stage 1 down stops at
        // 280.
        Phone.frames(10);
        assertEquals(204, Phone.y(player));
        GameCanvas.clearKeys();
        Phone.hold(Canvas.DOWN);
        Phone.frames(15);
        assertEquals(288, Phone.y(player));
        GameCanvas.clearKeys();

        // A quick tap only turns.
        Phone.frames(2);
        x = Phone.x(player);
        Phone.tap(cMIDlet.game.getKeyCode(Canvas.LEFT));
        Phone.frames(1);
        assertTrue(player.flip[0]);
        assertEquals(x, Phone.x(player));

        // Walking left stops at x 16.
        Phone.hold(Canvas.LEFT);
        Phone.frames(20);
        assertEquals(16, Phone.x(player));

        player = Phone.stage(1);
        Phone.hold(Canvas.DOWN);
        Phone.frames(10);
        assertEquals(280, Phone.y(player));
    }

    @Test
    public void theWallBlockStopsThePlayer() throws Exception {
        Monster player = Phone.stage(0);
        Phone.only(20, 100, 240);
        Phone.place(player, 340, 240);
        Phone.hold(Canvas.RIGHT);
        Phone.frames(12);
        // The wall begins at column 24, pixel 384; the player stops 12 short of pixel 383: 383 -
        // 12 = 371.
        assertEquals(24 * 16 - 1 - 12, Phone.x(player));
        GameCanvas.clearKeys();
        Phone.place(player, 400, 210);
        Phone.hold(Canvas.DOWN);
        Phone.frames(8);
        // Coming down at x 400, it stops on the last pixel above row 14: 224 - 1 = 223.
        assertEquals(14 * 16 - 1, Phone.y(player));
    }

    @Test
    public void cameraEasesAfterThePlayerAndRandomRecordsBecomeEnemies() throws Exception {
        Monster player = Phone.stage(0);
        Phone.only(20, 100, 240);
        Phone.place(player, 400, 240);
        Phone.frames(1);
        // One frame in, the camera has moved but by less than 40, so it eases.
        assertTrue(Level.cameraX > 0 && Level.cameraX < 40);
        Phone.frames(40);
        // After 40 frames it rests at 280, the player's x 400 less 120.
        assertEquals(280, Level.cameraX);
        // The moved camera spawns the record in slot 23 as a random enemy type from 8 to 10; slot
        // 24 stays empty.
        int type = Level.entities[23].type;
        assertTrue(type >= 8 && type <= 10);
        assertNull(Level.entities[24]);
        Phone.place(player, 20, 240);
        Phone.frames(40);
        assertEquals(0, Level.cameraX);
    }

    @Test
    public void waveSpawnerTurnsIntoAnEnemyAtTheRightEdgeAtItsFrame() throws Exception {
        Monster player = Phone.stage(0);
        // With frameCount at 53, slot 18 is still type 1 after one frame; on the next it has
        // become type 9 at the right screen edge, with y from 184 to 270.
        GameCanvas.frameCount = 53;
        Phone.frames(1);
        assertEquals(1, Level.entities[18].type);
        Phone.frames(1);
        Monster wave = Level.entities[18];
        assertEquals(9, wave.type);
        assertEquals(Level.cameraX + GameCanvas.screenWidth, Phone.x(wave));
        assertTrue(Phone.y(wave) >= 184 && Phone.y(wave) <= 270);
        // Only while extent0 is 0.
        Level.entities[19].extent[0] = 1;
        // Slot 19's frame comes here, but extent[0] of 1 keeps it a spawner.
        GameCanvas.frameCount = 57;
        Phone.frames(1);
        assertEquals(1, Level.entities[19].type);

        // A state-6 trigger stays put; the player passing it opens the next spawner.
        wave.setType(1, 6, false);
        wave.extent[0] = 1;
        Phone.place(wave, 80, 240);
        Phone.frames(1);
        assertEquals(1, Level.entities[19].extent[0]);
        Phone.place(player, 100, 240);
        Phone.frames(1);
        // eventLock is set back to 0 once the trigger has fired.
        GameCanvas.eventLock = 0;
        assertFalse(wave.flip[3]);
        assertEquals(0, Level.entities[19].extent[0]);
    }

    @Test
    public void cameraHandOffTurnsToTheNextRecordAndBackThenStopsAtTheMapEnd() throws Exception {
        Monster player = Phone.stage(0);
        Phone.only(20, 100, 240);
        Phone.place(player, 470, 240);
        Phone.frames(30);
        Phone.hold(Canvas.RIGHT);
        // Walking right from 470 hands the camera to the record in slot 17 within 15 frames; the
        // player then holds still and the camera settles at 680 - 120 = 560.
        for (int i = 0; i < 15 && GameCanvas.cameraTarget == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(17, GameCanvas.cameraTarget);
        int x = Phone.x(player);
        Phone.frames(30);
        assertEquals(x, Phone.x(player));
        assertEquals(680 - 120, Level.cameraX);
        GameCanvas.clearKeys();
        // With the keys released the target goes back to 0 and the camera eases back to the
        // player's x less 120.
        Phone.frames(20);
        assertEquals(0, GameCanvas.cameraTarget);
        Phone.frames(40);
        assertEquals(x - 120, Level.cameraX);

        // At x 950 the camera stops at the map's end: 60 columns of 16 pixels less the 240-wide
        // screen, 720. The player is held 24 pixels inside the right edge: 720 + 240 - 24 = 936.
        Phone.place(player, 950, 240);
        Phone.frames(40);
        assertEquals(60 * 16 - 240, Level.cameraX);
        assertEquals(Level.cameraX + 240 - 24, Phone.x(player));
    }

    @Test
    public void doorsLeadBothWaysMoreThanOnce() throws Exception {
        Monster player = Phone.stage(0);
        for (int round = 0; round < 2; round++) {
            // x 915 meets the door at 920 on stage 0 and loads stage 1 with the player at 150 + 60
            // = 210. x 155 on stage 1 loads stage 0 with the player at 920 - 60 = 860. The five
            // frames after each show no second load at once, and the two rounds show the doors
            // keep working.
            Phone.place(player, 915, 240);
            Phone.frames(1);
            assertEquals(1, GameCanvas.stageId);
            player = Level.entities[0];
            assertEquals(150 + 60, Phone.x(player));
            assertEquals(240, Phone.y(player));
            Phone.frames(5);
            assertEquals(1, GameCanvas.stageId);
            Phone.place(player, 155, 240);
            Phone.frames(1);
            assertEquals(0, GameCanvas.stageId);
            player = Level.entities[0];
            assertEquals(920 - 60, Phone.x(player));
            Phone.frames(5);
            assertEquals(0, GameCanvas.stageId);
        }
    }
}
