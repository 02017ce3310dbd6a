/*
 * Drives fights on stages 0 and 1 through Phone. Each test loads a stage afresh with the starting
 * stats and sets up one enemy with Phone.only. It then presses keys into the game canvas, steps
 * frames by hand and checks Monster fields, the stats arrays and GameCanvas globals. The waits
 * loop up to a frame cap rather than a fixed count, so changed animation timing fails an assertion
 * instead of hanging.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class FightTest {
    /**
     * Runs even after a failed assertion. loadStage in Phone.stage leaves screen and inputLocked
     * as they are, so a test that stops on the game-over screen or with input locked does not pass
     * that on.
     */
    @After
    public void releaseKeys() {
        GameCanvas.clearKeys();
        GameCanvas.screen = 7;
        GameCanvas.inputLocked = false;
    }

    /** Frames until m's type or state changes; at most 40. */
    private static void untilChange(Monster m) {
        // Stops on the first frame where type or state differs from the starting pair; after 40
        // frames it returns anyway and the caller's assertions report it.
        int type = m.type, state = m.state;
        for (int i = 0; i < 40 && m.type == type && m.state == state; i++) {
            Phone.frames(1);
        }
    }

    /**
     * One fire tap, one frame to start the swing, then frames until it gives way, so any hit has
     * landed before the caller checks.
     */
    private static void swing(Monster player) {
        Phone.tapFire();
        Phone.frames(1);
        untilChange(player);
    }

    @Test
    public void comboQueuesFourSwingsAndAHitHurtsTheEnemy() throws Exception {
        Monster player = Phone.stage(0);
        Phone.place(player, 100, 240);
        Monster enemy = Phone.only(20, 140, 240);
        // stats[1] is the enemy's health and stats[3] what the player's starting attack of 51 is
        // reduced by; a value of 10, for example, gives 41 damage.
        int hp = Phone.stats(enemy)[1];
        int damage = 51 - Phone.stats(enemy)[3];
        Phone.tapFire();
        Phone.frames(1);
        // Expected (type, state) of the player for each swing: two states of type 3, then two of
        // type 4.
        int[][] chain = {{3, 0}, {3, 1}, {4, 0}, {4, 1}};
        for (int i = 0; i < chain.length; i++) {
            assertEquals(chain[i][0], player.type);
            assertEquals(chain[i][1], player.state);
            // Three frames let the swing land before the first swing's checks.
            Phone.frames(3);
            if (i == 0) {
                // The first hit takes health down by the damage, puts the enemy in state 3, stores
                // the damage as its first effect value and sets it flashing.
                assertEquals(hp - damage, Phone.stats(enemy)[1]);
                assertEquals(3, enemy.state);
                assertEquals(damage, ((int[]) Phone.field(enemy, "effects"))[0]);
                assertEquals(Boolean.TRUE, Phone.field(enemy, "flashing"));
            }
            // A press during each swing but the last queues the next; with none after the fourth
            // the player ends idle at (0, 0).
            if (i < chain.length - 1) {
                Phone.tapFire();
            }
            untilChange(player);
        }
        assertEquals(0, player.type);
        assertEquals(0, player.state);
    }

    @Test
    public void aSwingWithoutAFurtherPressReturnsToTheIdlePlayer() throws Exception {
        Monster player = Phone.stage(0);
        // The only enemy is sent to x 600, out of reach, so the swing meets nothing.
        Phone.only(20, 600, 240);
        swing(player);
        assertEquals(0, player.type);
        assertEquals(0, player.state);
    }

    @Test
    public void fireSkillRunsItsChainOverTheScreenAndHurtsEnemies() throws Exception {
        Monster player = Phone.stage(0);
        Monster enemy = Phone.only(20, 140, 250);
        int hp = Phone.stats(enemy)[1];
        // Key 7 spends 40 MP (100 to 60) and lifts the attack from 51 to 255 while the skill runs.
        Phone.tap(Canvas.KEY_NUM7);
        Phone.frames(1);
        assertEquals(5, player.type);
        assertEquals(60, GameCanvas.playerStats[4]);
        assertEquals(255, GameCanvas.playerStats[6]);
        // Fire entities (type 6) use slots 1 to 14. Each must appear at least once, always on a
        // grid from screen x 20, y 140 with steps of 60 and 25: four columns (0 to 180) by four
        // rows (0 to 75).
        boolean[] burnt = new boolean[15];
        // At most 300 frames; the loop ends as soon as the player is back to type 0.
        for (int f = 0; f < 300 && player.type != 0; f++) {
            Phone.frames(1);
            for (int slot = 1; slot <= 14; slot++) {
                Monster fire = Level.entities[slot];
                if (fire.type == 6) {
                    burnt[slot] = true;
                    int dx = Phone.x(fire) - Level.cameraX - 20, dy = Phone.y(fire) - 140;
                    assertTrue(dx % 60 == 0 && dx >= 0 && dx <= 180 && dy % 25 == 0 && dy >= 0 && dy <= 75);
                }
            }
        }
        for (int slot = 1; slot <= 14; slot++) {
            assertTrue("slot " + slot, burnt[slot]);
        }
        assertEquals(0, player.type);
        // Once the skill ends, the attack is back to 51 and Monster.buffed is off.
        assertEquals(51, GameCanvas.playerStats[6]);
        assertFalse(Monster.buffed);
        assertTrue(Phone.stats(enemy)[1] < hp);

        // With MP 41 or less, 7 does nothing.
        GameCanvas.playerStats[4] = 41;
        Phone.tap(Canvas.KEY_NUM7);
        Phone.frames(1);
        assertEquals(0, player.type);
        assertEquals(41, GameCanvas.playerStats[4]);
    }

    /** The enemy attacks the player standing at (100, 240) until the player's health changes. */
    private static Monster attacked(Monster enemy) {
        int hp = Phone.hp();
        // flip[3] true undoes how Phone.only puts an enemy away, so this enemy takes part again.
        enemy.flip[3] = true;
        Phone.place(enemy, 150, 240);
        // State 2 with argument 1, then at most 10 frames until the player's health moves.
        enemy.setState(2, 1);
        for (int i = 0; i < 10 && Phone.hp() == hp; i++) {
            Phone.frames(1);
        }
        // Slot 0 holds the player entity as it stands after the hit.
        return Level.entities[0];
    }

    @Test
    public void anEnemyHitHurtsThePlayerAndClearsTheHeldKeys() throws Exception {
        Monster player = Phone.stage(0);
        Phone.place(player, 100, 240);
        Monster enemy = Phone.only(20, 150, 240);
        // Enemy attack 30 against the player's defence 10 (playerStats[7]) gives 20 damage: 200 -
        // 20 = 180.
        Phone.stats(enemy)[2] = 30;
        // Key 1 is held before the hit so the check of lastKeys shows the hit clears it.
        cMIDlet.game.keyPressed(Canvas.KEY_NUM1);
        attacked(enemy);
        assertEquals(200 - (30 - 10), Phone.hp());
        assertEquals(2, player.state);
        assertEquals(0, GameCanvas.lastKeys);
        assertEquals(20, ((int[]) Phone.field(player, "effects"))[0]);
        // Putting the enemy away stops further hits; 8 frames later the player is back to state 0.
        enemy.flip[3] = false;
        Phone.frames(8);
        assertEquals(0, player.state);

        // An attack at or below the defence falls back to 3 to 13; it never heals.
        Phone.stats(enemy)[2] = 10;
        // Six rounds, each after 13 quiet frames, sample the random fallback; Phone.stage seeds
        // the random, so the run repeats.
        for (int i = 0; i < 6; i++) {
            enemy.flip[3] = false;
            Phone.frames(13);
            int hp = Phone.hp();
            attacked(enemy);
            assertTrue(hp - Phone.hp() >= 3 && hp - Phone.hp() <= 13);
        }
    }

    @Test
    public void aDefeatedEnemyCountsAndMayLeaveAPotion() throws Exception {
        Monster player = Phone.stage(0);
        Phone.place(player, 100, 240);
        Monster enemy = Phone.only(20, 140, 240);
        // Health 1, so the one swing defeats it.
        Phone.stats(enemy)[1] = 1;
        int defeated = GameCanvas.defeated, count = GameCanvas.enemyCount;
        swing(player);
        assertEquals(3, enemy.state);
        // Up to 30 frames for the defeat to be counted.
        for (int i = 0; i < 30 && GameCanvas.defeated == defeated; i++) {
            Phone.frames(1);
        }
        assertEquals(defeated + 1, GameCanvas.defeated);
        assertEquals(count - 1, GameCanvas.enemyCount);
        // Afterwards the enemy is either a type-2 potion or put away.
        assertTrue(enemy.type == 2 || !enemy.flip[3]);
    }

    @Test
    public void aPlayerAttackAtOrBelowTheDefenceFallsBackToAtMostFour() throws Exception {
        Monster player = Phone.stage(0);
        Phone.place(player, 100, 240);
        Monster enemy = Phone.only(20, 140, 240);
        int hp = Phone.stats(enemy)[1];
        // Attack 1 is at or below the enemy's defence, so the damage comes from the fallback of 0
        // to 4.
        GameCanvas.playerStats[6] = 1;
        swing(player);
        assertTrue(hp - Phone.stats(enemy)[1] >= 0 && hp - Phone.stats(enemy)[1] <= 4);
    }

    @Test
    public void potionsAddHealthOrManaOnceUpToTheMaximum() throws Exception {
        Monster player = Phone.stage(0);
        Phone.only(20, 600, 240);
        Phone.place(player, 100, 240);
        // Three enemy slots become type-2 potions in states 0, 0 and 1, placed at x 160, 220 and
        // 280 on the walk to the right.
        Monster[] potions = {Level.entities[21], Level.entities[22], Level.entities[20]};
        int[] states = {0, 0, 1};
        for (int i = 0; i < 3; i++) {
            potions[i].setType(2, states[i], false);
            potions[i].flip[3] = true;
            Phone.place(potions[i], 160 + 60 * i, 240);
        }
        GameCanvas.playerStats[2] = 150;
        GameCanvas.playerStats[4] = 90;
        Phone.hold(Canvas.RIGHT);
        for (int i = 0; i < 20 && potions[0].type == 2; i++) {
            Phone.frames(1);
        }
        // The first state-0 potion adds 20 health, 150 to 170, and its type drops to 1.
        assertEquals(170, Phone.hp());
        assertEquals(1, potions[0].type);
        // At 190 the second state-0 potion stops at the maximum 200, and the state-1 potion raises
        // MP from 90 to its maximum 100.
        GameCanvas.playerStats[2] = 190;
        Phone.frames(20);
        assertEquals(200, Phone.hp());
        assertEquals(100, GameCanvas.playerStats[4]);
        // Used potions give nothing again, so health set to 150 stays 150.
        GameCanvas.playerStats[2] = 150;
        Phone.frames(3);
        assertEquals(150, Phone.hp());
    }

    @Test
    public void deathLocksInputShowsGameOverAndAKeyRetriesTheStage() throws Exception {
        Monster player = Phone.stage(0);
        Phone.place(player, 100, 240);
        Monster enemy = Phone.only(20, 150, 240);
        Phone.stats(enemy)[2] = 30;
        // Health 5 is below the 20 that a hit with attack 30 deals, so the player dies.
        GameCanvas.playerStats[2] = 5;
        GameCanvas.playerStats[4] = 10;
        attacked(enemy);
        enemy.flip[3] = false;
        assertTrue(GameCanvas.inputLocked);
        assertEquals(3, player.state);
        Phone.hold(Canvas.RIGHT);
        // Keys pressed while input is locked are not recorded.
        assertEquals(0, GameCanvas.lastKeys);
        // Up to 60 frames for the screen to leave 7.
        for (int i = 0; i < 60 && GameCanvas.screen == 7; i++) {
            Phone.frames(1);
        }
        assertEquals(4, player.state);
        assertNotEquals(7, GameCanvas.screen);
        // frame() returns at once off screen 7, so frameCount stands still.
        int frames = GameCanvas.frameCount;
        Phone.frames(3);
        assertEquals(frames, GameCanvas.frameCount);

        // Any key on the game-over screen refills health and MP from their maxima, unlocks input
        // and puts the player back at the spawn x 40.
        Phone.tap(Canvas.KEY_NUM0);
        assertEquals(7, GameCanvas.screen);
        assertEquals(200, Phone.hp());
        assertEquals(100, GameCanvas.playerStats[4]);
        assertFalse(GameCanvas.inputLocked);
        player = Level.entities[0];
        assertEquals(0, player.type);
        assertEquals(40, Phone.x(player));
    }

    @Test
    public void onTheFinalStageHitsSkipTheDepthTest() throws Exception {
        // Stage 1 is the final stage, since levelBackground has two entries.
        for (int stage = 0; stage < 2; stage++) {
            Monster player = Phone.stage(stage);
            Phone.place(player, 300, 240);
            // The enemy stands 30 pixels lower than the player; on stage 0 that gap keeps the
            // swing from landing, on stage 1 it still lands.
            Monster enemy = Phone.only(stage == 0 ? 20 : 18, 340, 270);
            int hp = Phone.stats(enemy)[1];
            swing(player);
            assertEquals(stage == 1, Phone.stats(enemy)[1] < hp);
        }
    }
}
