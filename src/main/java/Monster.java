/*
 * Runs one map entity, either Level.entities[0], which act treats as the player, or an enemy,
 * pickup or prop, as a body whose position uses 8 fractional bits and whose look comes from a
 * per-type SpriteSheet. loadFromBytes fills it from a 19-byte record and ends in setState, which
 * restarts the animation, reloads the box from the sheet's body bytes and seeds velocity and
 * acceleration from the sheet's offsets, mirrored by the flip flags. Each tick, update
 * (key-driven) or act (enemy) runs a state machine, move steps the position through the tile map
 * with hitsWallX and hitsWallY, and render draws the sprite, then advances the animation through
 * nextFrame. Hits pass through collidesWith and tryAttack, which lower stats[1] or the current
 * character's row in GameCanvas.playerStats.
 */
import javax.microedition.lcdui.Image;

public final class Monster {
    /**
     * Sheet for the current type, taken from Level.sheets; it supplies frame sequences, delays,
     * body boxes and the start velocities for each state.
     */
    private SpriteSheet animation;

    /**
     * flip[0] mirrors x: it negates the seeded velX and accelX, sets facingDelta to -44 and swaps
     * the box sides. flip[1] mirrors y velocities; flip[2] and flip[3] come from record flag bits
     * 2 and 3.
     */
    public boolean[] flip;
    /**
     * Box around the pixel position as left, top, right, bottom, taken from the current frame's
     * first four body bytes.
     */
    public int[] bounds;
    /**
     * Pixels shifted left by 8, so posX >> 8 is the pixel x; velocities and accelerations use the
     * same scale.
     */
    public int posX;
    public int posY;

    public int velX;
    public int velY;

    /**
     * Sheet frame index used for drawing and boxes; -1 after setState(-1), which stops nextFrame.
     */
    public int frame;
    /**
     * Ticks spent on the current sequence entry; nextFrame moves on when it reaches the sheet's
     * delay for that entry.
     */
    private byte frameTick;
    public int state;
    /**
     * Position in the current state's frame sequence.
     */
    private int seqIndex;
    public int type;
    /**
     * Record bytes 5 and 6 plus the record's last two shorts; [0] and [1] steer the
     * continue-marker handling in loadFromBytes.
     */
    public int[] extent;
    public int accelX;
    public int accelY;
    public int counter;
    private boolean hitFlag;
    /**
     * Set when a sequence wraps and cleared by setState, so state machines can wait for a one-shot
     * animation to finish.
     */
    public boolean animDone;
    public int delay;
    public int facingDelta;
    public int baseOffset;
    /**
     * Scratch box that collidesWith writes into the target from body bytes 4 to 7.
     */
    private int[] tmpBounds;
    public int stepCount;
    private boolean enabled;
    public boolean dead;
    public int slot;
    private boolean attackQueued;
    /**
     * Enemy level, hit points, attack and defence; hit points fall in tryAttack and reaching 0 or
     * less leads to death in act.
     */
    private int[] stats;
    /**
     * Fixed-point y of the ground line a launched enemy left; 0 means grounded. While set,
     * vertical wall checks are skipped and the shadow shrinks.
     */
    private int lockY;
    private int flashFrame;
    /**
     * Hit flash: random variant 0..2, pixel x, pixel y and a spare slot; render plays it for 8
     * frames from flashFrame 0.
     */
    private int[] flashPos;
    private boolean flashing;
    /**
     * Random offsets from nextInt() % 50, so -49..49 px, used when act picks a destination.
     */
    private int jitterX;
    private int jitterY;
    /**
     * nextInt() % 5, so -4..4; 0 and 1 pick a flank beside the player, any other value a random
     * point near the player.
     */
    private int jitterKind;
    /**
     * Ticks an enemy stays put after a hit; tryAttack sets 20.
     */
    private int cooldown;
    /**
     * Pixels per tick; update sets 10 each call and act sets 4 for types 8 to 10.
     */
    public int speed;
    /**
     * Pixel distance from the player an enemy uses as a flank spot.
     */
    private int minRange;
    /**
     * Horizontal pixel distance under which an enemy closes in on the player instead of wandering.
     */
    private int aggroRange;
    private int idleTimer;
    /**
     * Static, so one value covers every Monster; once set, tryAttack stops requiring vertical
     * closeness.
     */
    public static boolean buffed;
    int rushTimer;
    int kickTimer;
    /**
     * Set to 4 on a hit. While nonzero, tryAttack refuses to hurt this entity, and act spares a
     * player whose waitTimer is above 0.
     */
    public int waitTimer;
    /**
     * Fixed-point patrol limits from the record; move enforces them only when both are positive.
     */
    private int minX;
    private int maxX;

    /**
     * Tile type seen by the last probe on each side; move sets -1 first so it knows which sides
     * still need a resting probe.
     */
    private int hitTypeDown;
    private int hitTypeUp;
    private int hitTypeLeft;
    private int hitTypeRight;

    private boolean hasEffects;
    /**
     * Eight floating damage numbers of four ints each: value, pixel x, pixel y and rise. A value
     * of 0 marks a free slot.
     */
    private int[] effects;

    /**
     * Pixel destination for patrol, clamped by setHome.
     */
    private int homeX;
    private int homeY;
    /**
     * Per-axis pixel step from patrol, kept between calls.
     */
    private int stepX;
    private int stepY;
    /**
     * Three rows of ten ints read by render in slot 0: x, y and a direction code.
     */
    private int[] projectiles;

    /**
     * Allocates every array once, so reset and loadFromBytes reuse them; no sheet exists until
     * loadFromBytes or setType.
     */
    public Monster() {
        enabled = false;
        state = 1;

        dead = false;
        facingDelta = 44;
        baseOffset = -34;
        stats = new int[4];
        flashPos = new int[4];
        jitterY = 0;
        jitterX = 0;
        jitterKind = 0;
        effects = new int[32];
        projectiles = new int[30];
        flip = new boolean[4];
        bounds = new int[4];
        tmpBounds = new int[4];
        extent = new int[4];
    }

    /**
     * Clears motion, boxes and animation and drops the sheet. stats, effects, lockY, the flash and
     * the timers keep their values, and a sheet must be set again before setState or render.
     */
    public final void reset() {
        animation = null;
        posY = 0;
        posX = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        counter = 0;

        for (int loop = 0; loop < 4; ++loop) {
            flip[loop] = false;
            bounds[loop] = 0;
            tmpBounds[loop] = 0;
        }

        frame = 0;
        frameTick = 0;
        state = -1;
        seqIndex = 0;
        this.type = 0;
        hitFlag = false;
        animDone = false;
        delay = 0;
    }

    /**
     * offset must point at a record start; records are 19 bytes, so offset 38 gives slot 2.
     * Layout: type, state, flag byte, two skipped bytes, two extent bytes, then six shorts read
     * with GameCanvas.readShortAt.
     */
    public final void loadFromBytes(byte[] data, int offset) {
        slot = offset / 19;
        this.type = data[offset++];
        System.out.println("ssssssssss=" + this.type);
        // nextInt(10) % 3 is 0 for 0, 3, 6 and 9, so type 8 comes up 4 times in 10 and types 9 and
        // 10 three times each.
        if (this.type == 2 || this.type == 7 || this.type == 10 || this.type == 15) {
            switch (GameCanvas.random.nextInt(10) % 3) {
                case 0:
                    this.type = 8;
                    break;
                case 1:
                    this.type = 9;
                    break;
                case 2:
                    this.type = 10;
                    break;
            }
        }
        // The sheet is taken after the substitution, so it matches the final type.
        animation = Level.sheets[this.type];
        state = data[offset++];
        byte flags = data[offset++];
        this.flip[0] = (flags & 0x01) != 0;
        this.flip[1] = (flags & 0x02) != 0;
        this.flip[2] = (flags & 0x04) != 0;
        this.flip[3] = (flags & 0x08) != 0;
        facingDelta = flip[0] ? -44 : 44;
        // Skips record bytes 3 and 4.
        offset += 2;
        this.extent[0] = data[offset++];
        this.extent[1] = data[offset++];
        // Position and patrol limits are stored in pixels and shifted into fixed point; extent[2]
        // and extent[3] stay in raw units.
        this.posX = GameCanvas.readShortAt(data, offset) << 8;
        offset += 2;
        this.posY = GameCanvas.readShortAt(data, offset) << 8;
        offset += 2;
        this.minX = GameCanvas.readShortAt(data, offset) << 8;
        offset += 2;
        this.maxX = GameCanvas.readShortAt(data, offset) << 8;
        offset += 2;
        this.extent[2] = GameCanvas.readShortAt(data, offset);
        offset += 2;
        this.extent[3] = GameCanvas.readShortAt(data, offset);

        for (int index = 0; index < effects.length; index++) {
            effects[index] = 0;
        }

        // Only entities GameCanvas.isEnemy accepts are counted and given stats scaled from the
        // player's level.
        if (GameCanvas.isEnemy(this)) {
            GameCanvas.enemyCount++;
            // nextInt(6) is 0..5, so level is the player's playerStats[0] plus up to 5.
            int level = GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 0] + Math.abs(GameCanvas.random.nextInt(6));
            stats[0] = level;
            // Worked example, level 3: hit points 80 + 10 * 9 = 170, attack 2 * 9 = 18, defence 8
            // + 4 * 2 + 3 = 19.
            stats[1] = 80 + (10 * (stats[0] * 3));
            stats[2] = 2 * (stats[0] * 3);
            stats[3] = 8 + (4 * (stats[0] - 1)) + stats[0];
            System.out.println(" ==" + stats[0] + "\n怪物血量 ==" + stats[1] + "\n攻击 ==" + stats[2] + "\n防御 ==" + stats[3]);
        }

        // Only stages 6 and 19 override the boss stats of a type 15 record, whichever type it
        // became. On other stages the values set above stay.
        if (data[slot * 19] == 15) {
            if (GameCanvas.stageId == 6) {
                stats[1] = 10000; //血量
                stats[2] = GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 7] + 3; //攻击
                stats[3] = 20; //防御
            } else if (GameCanvas.stageId == 19) {
                stats[1] = 30000; //血量
                stats[2] = GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 7] + 10; //攻击
                stats[3] = 80; //防御
            }
            System.out.println(" ==" + stats[0] + "\nBOSS血量 ==" + stats[1] + "\nBOSS攻击 ==" + stats[2] + "\nBOSS防御 ==" + stats[3]);
        }

        // Slot 0 ignores the record's position and facing and takes them from spawnPos: [0]
        // facing, [1] and [2] pixel x and y.
        if (slot == 0) {
            this.posX = GameCanvas.spawnPos[1] << 8;
            this.posY = GameCanvas.spawnPos[2] << 8;
            this.flip[0] = GameCanvas.spawnPos[0] != 0;
        }

        for (int index = 0; index < flashPos.length; index++) {
            flashPos[index] = 0;
        }
        flashing = false;

        // A type-1, state-3 record acts as a return point when a continue is requested: when
        // extent[1] / 10 equals selectedStage / 100 (for example 34 and 305 both give 3), the
        // first five entities are placed on it.
        if (this.type == 1 && state == 3 && GameCanvas.continueRequested) {
            System.out.println(GameCanvas.selectedStage / 100 + "," + this.extent[1] / 10);
            if (GameCanvas.selectedStage / 100 == this.extent[1] / 10) {
                //把前5个实体都移到该实体的位置
                for (int index = 0; index < 5; index++) {
                    Level.entities[index].posX = posX;
                    Level.entities[index].posY = posY;
                }
                // Entity 0 is then pushed 60 px away: toward +x when its pixel x is below 240,
                // otherwise toward -x.
                if ((Level.entities[0].posX >> 8) < 240) {
                    Level.entities[0].posX += 60 << 8;
                } else {
                    Level.entities[0].posX -= 60 << 8;
                }
                // Whichever of entity 0 or this marker is past pixel 240 is turned with
                // setFacing(true).
                if ((posX >> 8) > 240) {
                    Level.entities[0].setFacing(true);
                } else {
                    this.setFacing(true);
                }
                // A marker with extent[0] 99 also has flip[3] cleared.
                if (this.extent[0] == 99) {
                    flip[3] = false;
                }
            }
        }

        for (int index = 0; index < effects.length; index++) {
            effects[index] = 0;
        }
        // Must run last: setState reads the sheet, frame and flip set above to seed the frame, box
        // and velocities.
        setState(state, 1);
    }

    /**
     * Types 0, 4, 11 and 12, and any type below 0, are drawn even off screen; others go through
     * isOnScreen.
     */
    public final void render(int cameraX, int cameraY) {
        if (this.type > 0 && this.type != 4 && this.type != 11 && this.type != 12 && !isOnScreen(this)) {
            return;
        }

        // Offset from the passed camera for the sprite; the shadow and the effects below use
        // Level.cameraX and Level.cameraY.
        int entityDeltaX = (posX >> 8) - cameraX;
        int entityDeltaY = (posY >> 8) - cameraY;

        // Types 1, 2, 6, 7 and 14 get no shadow.
        if (this.type == 2 || this.type == 14 || this.type == 6
                || this.type == 7 || this.type == 1) {
        } else {

            //画人物/怪物脚下的阴影
            int shadowRadiusWidth;
            int shadowRadiusHeight;
            int shadowDeltaY;
            int shadowDeltaX = (posX >> 8) - 5;

            // While launched, the shadow stays on the lockY ground line instead of following the
            // body.
            if (lockY != 0) {
                shadowDeltaY = lockY >> 8;
            } else {
                shadowDeltaY = posY >> 8;
            }

            if (lockY == 0) {
                shadowRadiusWidth = 30;
            } else {
                // Airborne radius is 15 minus 1 per full 15 px of height; 30 px up gives 13 for
                // both width and height. The * 15 / 15 leaves the value unchanged. On the ground
                // the shadow is 30 by 15.
                shadowRadiusWidth = (((15 - (((lockY - posY) >> 8) / 15)) * 15) / 15);
            }

            if (lockY == 0) {
                shadowRadiusHeight = 15;
            } else {
                shadowRadiusHeight = (((15 - (((lockY - posY) >> 8) / 15)) * 15) / 15);
            }

            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.setColor(0x101010); // 深黑色阴影
            // Arcs equal to the full width and height make the round rect an ellipse centred 5 px
            // left of x and 5 px above the ground line.
            GameCanvas.graphics.fillRoundRect(shadowDeltaX - shadowRadiusWidth - Level.cameraX, shadowDeltaY - shadowRadiusHeight / 2 - Level.cameraY - 5, shadowRadiusWidth << 1, shadowRadiusHeight, shadowRadiusWidth << 1, shadowRadiusHeight);
        }

        // 绘制当前帧
        this.animation.blit(entityDeltaX, entityDeltaY, this.flip[0], this.flip[1], this.frame, this.slot);

        if (this.type != 1) {
            if (hasEffects) {
                int activeEffects = 0;
                // Each live number rises 3 px per frame and is cleared once its rise passes 30, so
                // it is drawn 11 times, at rises 0 to 30.
                for (int index = 0; index < 8; index++) {
                    if (this.effects[index << 2] > 0) {
                        activeEffects++;
                        GameCanvas.drawDigits(GameCanvas.numberImage, this.effects[index << 2], this.effects[(index << 2) + 1] - Level.cameraX,
                                this.effects[(index << 2) + 2] - Level.cameraY - this.effects[(index << 2) + 3], 11, 14, 0);
                        this.effects[(index << 2) + 3] += 3;
                        if (this.effects[(index << 2) + 3] > 30) {
                            for (int index2 = 0; index2 < 4; index2++) {
                                this.effects[(index << 2) + index2] = 0;
                            }
                        }
                    }
                    // The test runs at index 4, so hasEffects turns off when slots 0 to 4 hold
                    // nothing, whatever slots 5 to 7 contain.
                    if (index == 4 && activeEffects == 0) {
                        hasEffects = false;
                    }
                }
            }
            if (this.flashing) {
                // Shows a 64 by 64 cell from hitImages[0] above the hit point; the source x steps
                // 64 px every two frames, so 8 frames show 4 cells.
                GameCanvas.drawImageRegion(GameCanvas.hitImages[0], this.flashPos[1] - Level.cameraX - 32, this.flashPos[2] - Level.cameraY - 60, 64, 64, (this.flashFrame / 2) << 6, 0);
            }
            // Counts up even when no flash is showing; tryAttack sets it back to 0.
            this.flashFrame++;
            if (this.flashFrame >= 8) {
                this.flashing = false;
            }
        }

        if (slot == 0) {
            for (int index = 0; index < projectiles.length / 3; index++) {
                if (projectiles[index] != 0) {
                    int bulletX = projectiles[index];
                    int bulletY = projectiles[index + (projectiles.length / 3)];
                    GameCanvas.drawImageRegion(null, bulletX - Level.cameraX, bulletY - Level.cameraY, -1, -1, 0, 0);
                    projectiles[index] += (projectiles[(index + ((projectiles.length / 3) << 1))] % 100 == 0) ? -12 : 12;
                    if (projectiles[index] + ((Image) null).getWidth() <= Level.cameraX) {
                        projectiles[index] = 0;
                    } else if (projectiles[index] >= Level.cameraX + GameCanvas.screenWidth) {
                        projectiles[index] = 0;
                    }
                }
            }
        }

        // Animation advances only on screen 7 with no transition running; after stage completion
        // only stages 20 and 22 keep animating.
        if (GameCanvas.screen == 7 && !GameCanvas.transitionActive && !GameCanvas.stageComplete) {
            this.nextFrame(false);
        } else if (GameCanvas.stageComplete && (GameCanvas.stageId == 22 || GameCanvas.stageId == 20) && !GameCanvas.transitionActive && GameCanvas.screen == 7) {
            nextFrame(false);
        }
    }

    /**
     * Each call adds a tick; once the entry's delay is reached it moves to the next entry,
     * wrapping to 0 and setting animDone after the last. With delay 3 a frame shows for 3 calls.
     * Returns -1 while stopped.
     */
    private int nextFrame(boolean loop) {
        if ((this.frame == -1) || (this.frameTick < 0)) {
            return -1;
        }
        this.frameTick++;
        byte frameDelay = this.animation.getFrameDelay(this.state, this.seqIndex);
        if (frameTick < frameDelay) {
            return frame;
        }
        this.seqIndex++;
        if (this.seqIndex >= this.animation.getNumFrames(this.state)) {
            this.seqIndex = 0;
            this.animDone = true;
        }
        // Masking turns the sheet's signed byte into 0..255.
        this.frame = this.animation.getFrameValue(this.state, this.seqIndex) & 0xFF;
        this.frameTick = 0;
        return this.frame;
    }

    /**
     * Listed types always count as visible; others must keep their box within 100 px of the camera
     * rectangle on every side.
     */
    public static boolean isOnScreen(Monster entity) {
        if (entity.type == 1 || entity.type == 6
                || entity.type == 7 || entity.type == 13
                || entity.type == 14 || entity.type == 24
                || entity.type == 25 || entity.type == 30) {
            return true;
        }

        // Each test is one way the box can lie wholly outside the widened rectangle.
        if (((entity.posX >> 8) + entity.bounds[0] > Level.cameraX + GameCanvas.screenWidth + 100)
                || ((entity.posX >> 8) + entity.bounds[2] < Level.cameraX - 100)
                || ((entity.posY >> 8) + entity.bounds[1] > Level.cameraY + GameCanvas.screenHeight + 100)
                || ((entity.posY >> 8) + entity.bounds[3] < Level.cameraY - 100)) {
            return false;
        }
        return true;
    }

    /**
     * Runs the key-driven state machine: 0 waits for input, 1 walks, 2 is a short pause after a
     * hit, 3 plays a death animation and 4 counts down to game over.
     */
    public final void update() {
        this.speed = 10;
        // Counts lastMenu down by one per call until it reaches a multiple of 10, then zeroes it;
        // 37 runs 36, 35, and so on down to 30, then 0.
        if (GameCanvas.lastMenu % 10 != 0) {
            GameCanvas.lastMenu--;
        } else {
            GameCanvas.lastMenu = 0;
        }

        switch (this.state) {
            case 0:
                // A press of the 0x80 bits while playerStats[4] is above 41 spends 40 of it, so at
                // least 2 remain, multiplies playerStats[6] by 5, sets buffed and switches to type
                // 5.
                if (!GameCanvas.transitionActive && !GameCanvas.stageComplete && ((GameCanvas.keysPressed & 0x80) != 0) && (GameCanvas.playerStats[4 + GameCanvas.currentCharacter * 9]) > 41) {
                    rushTimer = 0;
                    buffed = true;
                    GameCanvas.playerStats[6 + GameCanvas.currentCharacter * 9] *= 5;
                    GameCanvas.playerStats[4 + GameCanvas.currentCharacter * 9] -= 40;
                    setType(5, 0, true);
                }

                // Held horizontal bits must last past two calls before walking starts; which mask
                // is held decides the facing.
                if (horizontalPressed(true)) {
                    if (++counter > 2) {
                        int keys = GameCanvas.lastKeys;
                        if ((keys & 0x1010) != 0) {
                            this.flip[0] = true;
                            this.facingDelta = -44;
                        } else if ((keys & 0x2040) != 0) {
                            this.facingDelta = 44;
                            this.flip[0] = false;
                        }
                        this.counter = 0;
                        setState(1, 1);
                        return;
                    }
                } else if (horizontalPressed(false)) {
                    this.setFacing(!GameCanvas.transitionActive && !GameCanvas.stageComplete && ((GameCanvas.keysPressed & 0x1010) != 0));
                    this.setState(this.state, 1);
                    return;
                }
                // Vertical holds use the same counter, so mixing directions still reaches the
                // threshold.
                if (verticalPressed(true)) {
                    if (++counter > 2) {
                        setState(1, 1);
                        return;
                    }
                    break;
                }
                if (verticalPressed(false)) {
                    this.setState(this.state, 1);
                    return;
                }
                // A fresh attack press switches to type 3, whose swing logic is updateSwing.
                if (attackPressed(false)) {
                    setType(3, 0, true);
                    return;
                }
                break;
            case 1:
                // Velocity is rebuilt from lastKeys each call; each direction matches two key
                // values and any other value leaves the body still. Diagonals use speed * 7 / 10,
                // so speed 10 gives 7 px per axis instead of 10.
                this.velY = 0;
                this.velX = 0;
                switch (GameCanvas.lastKeys) {
                    case 4:
                    case 1028:
                        this.velY = (-this.speed << 8);
                        break;
                    case 16:
                    case 4112:
                        this.velX = (-this.speed << 8);
                        break;
                    case 20:
                    case 5140:
                        this.velY = (-(this.speed * 7 / 10) << 8);
                        this.velX = (-(this.speed * 7 / 10) << 8);
                        break;
                    case 64:
                    case 8256:
                        this.velX = (this.speed << 8);
                        break;
                    case 68:
                    case 9284:
                        this.velY = (-(this.speed * 7 / 10) << 8);
                        this.velX = ((this.speed * 7 / 10) << 8);
                        break;
                    case 256:
                    case 2304:
                        this.velY = (this.speed << 8);
                        break;
                    case 272:
                    case 6416:
                        this.velY = ((this.speed * 7 / 10) << 8);
                        this.velX = (-(this.speed * 7 / 10) << 8);
                        break;
                    case 320:
                    case 10560:
                        this.velY = ((this.speed * 7 / 10) << 8);
                        this.velX = ((this.speed * 7 / 10) << 8);
                        break;
                }
                // Facing follows the sign of velX and is left alone when only y moves.
                if (velX != 0) {
                    this.flip[0] = (velX <= 0);
                }

                // Attack takes priority; otherwise releasing every direction returns to state 0.
                if (attackPressed(false)) {
                    setType(3, 0, true);
                } else if (!horizontalPressed(true) && !verticalPressed(true)) {
                    setState(0, 1);
                }

                // Backgrounds 1, 2 and 3 keep the pixel y in a walkable band of 204..288 or
                // 204..280.
                if (GameCanvas.levelBackground[GameCanvas.stageId] == 1) {
                    if ((posY >> 8) > 288) {
                        posY = (288 << 8);
                    }
                    if ((posY >> 8) < 204) {
                        posY = (204 << 8);
                    }
                }
                if (GameCanvas.levelBackground[GameCanvas.stageId] == 2) {
                    if ((posY >> 8) > 280) {
                        posY = (280 << 8);
                    }
                    if ((posY >> 8) < 204) {
                        posY = (204 << 8);
                    }
                }

                if (GameCanvas.levelBackground[GameCanvas.stageId] == 3) {
                    if ((posY >> 8) > 280) {
                        posY = (280 << 8);
                    }
                    if ((posY >> 8) < 204) {
                        posY = (204 << 8);
                    }
                }

                // Stage 37 ends as soon as no counted enemies remain.
                if (GameCanvas.stageId == 37 && GameCanvas.enemyCount == 0) {
                    GameCanvas.stageComplete = true;
                    return;
                }
                break;
            case 2:
                // After the 7th call, idleTimer above 6, the pause ends: into state 3 when
                // playerStats[2] is 0 or less, otherwise back to state 0.
                idleTimer++;
                if (idleTimer > 6) {
                    idleTimer = 0;
                    if (GameCanvas.playerStats[2 + GameCanvas.currentCharacter * 9] <= 0) {
                        this.setState(3, 1);
                        return;
                    }
                    this.setState(0, 1);
                }
                return;
            // Death animation must finish before the final countdown starts.
            case 3:
                if (this.animDone) {
                    this.setState(4, 1);
                    return;
                }
                break;
            case 4:
                // counter is not reset by setState, so the countdown starts from whatever value it
                // held.
                ++this.counter;
                if (this.counter > 10) {
                    GameCanvas.setGameOver();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two-hit combo for the attack type: a press queues the next hit; when state 0 ends, a queued
     * hit plays state 1 and state 1 chains into type 4, and without a queued hit both return to
     * type 0.
     */
    public final void updateSwing() {
        switch (this.state) {
            case 0:
                // counter must exceed 1, so right after a queued press the next call cannot queue
                // again.
                if (attackPressed(false) && counter > 1) {
                    attackQueued = true;
                    counter = 0;
                }
                counter++;
                if (animDone) {
                    // attackQueued is cleared only when it is used, so a press early in the swing
                    // carries to its end.
                    if (attackQueued) {
                        this.setState(1, 1);
                        attackQueued = false;
                    } else {
                        this.setType(0, 0, true);
                    }
                }
                break;
            case 1:
                // Same queueing as state 0; here the follow-up is a change of type, not of state.
                if (attackPressed(false) && counter > 1) {
                    attackQueued = true;
                    counter = 0;
                }
                counter++;
                if (animDone) {
                    if (attackQueued) {
                        this.setType(4, 0, true);
                        attackQueued = false;
                    } else {
                        this.setType(0, 0, true);
                    }
                }
                break;
        }
    }

    /**
     * The second sheet's swing: the same chain as updateSwing, except that state 1 always returns
     * to type 0.
     */
    public final void updateSecondSwing() {
        switch (this.state) {
            case 0:
                if (attackPressed(false) && counter > 1) {
                    attackQueued = true;
                    counter = 0;
                }
                counter++;

                if (animDone) {
                    if (attackQueued) {
                        this.setState(1, 1);
                        attackQueued = false;
                    } else {
                        this.setType(0, 0, true);
                    }
                }
                break;
            case 1:
                if (attackPressed(false) && counter > 1) {
                    attackQueued = true;
                    counter = 0;
                }
                counter++;
                if (animDone) {
                    if (attackQueued) {
                        this.setType(0, 0, true);
                        attackQueued = false;
                    } else {
                        this.setType(0, 0, true);
                    }
                }
                break;
        }
    }

    /**
     * Enemy tick: it first deals contact damage to the player, then runs its state machine: 0
     * idles and picks a destination, 1 walks there, 2 attacks, 3 reacts to a hit, 4 and 5 play its
     * death.
     */
    public final void act() {
        Monster player = Level.entities[0];
        // A launched enemy has landed once it is back on its lockY ground line.
        if (lockY != 0 && posY >= lockY) {
            lockY = 0;
        }

        // The player's body box must overlap this enemy's second box, the player's state must be
        // at most 17 (which covers the state 0 test), and the two must be under 20 px apart
        // vertically.
        if (player.collidesWith(this) && (player.state == 0 || player.state <= 17) && isClose(this, player, 20)) {

            int dmg = stats[2] - GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 6];

            // A player of type 5 or 7, or one whose waitTimer is still above 0, takes nothing.
            if ((player.type == 5) || (player.type == 7) || (player.waitTimer > 0)) {
            } else {
                // Damage is enemy attack minus playerStats[7]; attack 18 against 12 deals 6.
                dmg = stats[2] - GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 7];
                System.out.println("Allshuxing[2] = " + player.stats[2] + "," + GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 7]);
                // The fallback ranges from 3 to 13.
                if (dmg <= 0) {
                    dmg = 3 + Math.abs(GameCanvas.random.nextInt() % 11);
                }

                // A type-8 player is knocked into its state 3 and shows the number without losing
                // hit points; any other type loses dmg from playerStats[2].
                if (player.type == 8) {
                    player.waitTimer = 4;
                    player.setType(8, 3, false);
                    player.addEffect(dmg, (player.posX >> 8) - 10, (player.posY >> 8) - 48);
                    GameCanvas.clearKeys();
                } else {
                    GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 2] -= dmg;
                    System.out.println("主角扣" + dmg);

                    // A surviving player goes to type 0 state 2, the pause that update handles; at
                    // 0 or below, input is locked and type 0 state 3 plays the death.
                    if (GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 2] > 0) {
                        GameCanvas.clearKeys();
                        player.waitTimer = 4;
                        player.setType(0, 2, true);
                        player.addEffect(dmg, (player.posX >> 8) - 10, (player.posY >> 8) - 48);
                    } else {
                        GameCanvas.inputLocked = true;
                        player.setType(0, 3, true);
                    }
                }
            }
        }

        // Types 8 to 10 reset their speed and ranges on every call; other types keep their earlier
        // values.
        switch (this.type) {
            case 8:
            case 9:
            case 10:
                speed = 4;
                minRange = 50;
                aggroRange = 80;
                break;
        }

        int roll;
        switch (this.state) {
            case 0:
                if (cooldown != 0) {
                    cooldown--;
                    tryAttack(player);
                    return;
                }
                // When not hit and the animation has ended, a new destination is chosen. Far from
                // the player in x it wanders up to 49 px from itself; near, kinds 0 and 1 flank
                // the player by minRange on the +x or -x side, and other kinds pick a point up to
                // 49 px from the player.
                if (!tryAttack(player)) {
                    if (animDone) {
                        this.jitterX = GameCanvas.random.nextInt() % 50;
                        this.jitterY = GameCanvas.random.nextInt() % 50;
                        this.jitterKind = GameCanvas.random.nextInt() % 5;
                        if (!this.isNear(player, aggroRange)) {
                            this.setHome((this.posX >> 8) + this.jitterX, (this.posY >> 8) + this.jitterY);
                            this.setState(1, 1);
                            // A negative jitterX clears flip[0]; otherwise it is set.
                            if (this.jitterX < 0) {
                                this.setFacing(false);
                            } else {
                                this.setFacing(true);
                            }
                        } else {
                            if (this.jitterKind == 0) {
                                this.setHome((Level.entities[0].posX >> 8) + minRange, Level.entities[0].posY >> 8);
                            } else if (this.jitterKind == 1) {
                                this.setHome((Level.entities[0].posX >> 8) - minRange, Level.entities[0].posY >> 8);
                            } else {
                                this.setHome((Level.entities[0].posX >> 8) + this.jitterX, (Level.entities[0].posY >> 8) + this.jitterY);
                            }
                            this.setState(1, 1);
                        }
                    }
                } else {
                    return;
                }
                break;
            case 1:
                // A hit still counts during the cooldown, but the enemy does not walk.
                if (cooldown != 0) {
                    cooldown--;
                    tryAttack(player);
                    return;
                }
                if (!tryAttack(player)) {
                    if (!isNear(player, aggroRange)) {
                        if (patrol(5, 0)) {
                            setState(0, 1);
                        }
                        return;
                    }

                    // flip[0] is set while the enemy is left of the player.
                    flip[0] = (posX - player.posX) < 0;

                    if (patrol(5, 0)) {
                        if (jitterKind == 0 || jitterKind == 1) {
                            setState(2, 1);
                        } else {
                            setState(0, 1);
                        }
                    }
                }
                break;
            // Attack animation plays out before idling again.
            case 2:
                if (animDone) {
                    this.setState(0, 1);
                    return;
                }
                break;
            // Hit reaction ends in death when hit points are gone, otherwise in idle.
            case 3:
                System.out.println("怪物 挨打");
                if (animDone) {
                    if (stats[1] <= 0) {
                        setState(5, 1);
                    } else {
                        setState(0, 1);
                    }
                    return;
                }
                break;
            case 4:
                if (animDone) {
                    setState(5, 1);
                    return;
                }
                break;
            // Death handling. stats[1] <= 0 decrements enemyCount, matching the increment made
            // for special spawns in loadFromBytes.
            case 5:
                //怪物dead
                if (animDone) {
                    if (stats[1] <= 0) {
                        GameCanvas.countDefeated();
                        GameCanvas.enemyCount--;
                        // nextInt(20) below 5 is a 25% chance of becoming a type-2 pickup, state 0
                        // for rolls 0, 2 and 4 and state 1 for rolls 1 and 3; otherwise flip[3] is
                        // cleared.
                        if ((roll = GameCanvas.random.nextInt(20)) < 5) {
                            if (roll % 2 == 0) {
                                setType(2, 0, false);
                            } else {
                                setType(2, 1, false);
                            }
                            System.out.println("变药");
                        } else {
                            flip[3] = false;
                        }
                    }
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Returns false when both velocities are zero; otherwise the body moves by velX and velY in
     * equal sub-steps, checking walls after each one.
     */
    public final boolean move(boolean momentum) {
        if ((this.velX == 0) && (this.velY == 0)) {
            return false;
        }
        // Sub-steps keep each move within about a tile: with tileW 16 and velX 40 px, 640 >> 8 is
        // 2, plus 1 gives 3 steps of about 13.3 px. Integer division drops any remainder.
        int steps = Math.max(Math.abs(this.velX / GameCanvas.tileW) >> 8, Math.abs(this.velY / GameCanvas.tileH) >> 8)
                + 1;
        int stepXv = this.velX / steps;
        int stepYv = this.velY / steps;
        // -1 marks sides not yet probed, read by the resting probes at the end.
        hitTypeLeft = -1;
        hitTypeRight = -1;
        hitTypeUp = -1;
        hitTypeDown = -1;

        // Types outside this list get ledge, edge and patrol guards that can cancel horizontal
        // motion.
        if (this.type != 0 && this.type != 1 && this.type != 2 && this.type != 3 && this.type != 6
                && this.type != 7 && this.type != 8 && this.type != 5 && this.type != 12 && this.type != 13
                && this.type != 15 && this.type != 14) {
            boolean movingRight = stepXv > 0;

            // Tile row just below the box.
            int tileY = (this.posY >> 8) + this.bounds[3] + 1;
            tileY /= GameCanvas.tileH;

            int tileX;
            boolean atMapEdge = false;

            // Tile column just beyond the leading side of the box.
            if (!movingRight) {
                tileX = (this.posX >> 8) + this.bounds[0] - 1;
                tileX /= GameCanvas.tileW;
            } else {
                tileX = (this.posX >> 8) + this.bounds[2] + 1;
                tileX /= GameCanvas.tileW;

                // 已到达地图右边界
                atMapEdge = (this.posX >> 8) + this.bounds[2] + 1 >= GameCanvas.mapWidth[0] * GameCanvas.tileW;
            }

            // Footing needs a tile of type 3 or above beside tileX, one column toward +x when
            // flip[0] is set, and no slope tile 5 or 6 below tileX; never at the right map edge.
            boolean onGround = !atMapEdge && GameCanvas.getTileType(tileX + (this.flip[0] ? 1 : -1), tileY) >= 3
                    && GameCanvas.getTileType(tileX, tileY + 1) != 5 && GameCanvas.getTileType(tileX, tileY + 1) != 6;

            // The step is kept only with footing or while moving vertically, with no wall touching
            // the leading side and with the point 16 px ahead inside isBeyondEdge's limits. The
            // checkOnly wall probes here can still snap posX.
            if ((onGround || (stepYv != 0)) && !(this.hitsWallX(-1, true) && (!movingRight)
                    || this.hitsWallX(1, true) && movingRight) && !isBeyondEdge(this.posX >> 8, stepXv > 0)) {
            } else {
                stepXv = 0;
            }

            // Outside the patrol range, only steps heading back inside survive.
            if (this.minX > 0 && this.maxX > 0) {
                if (this.posX < this.minX && stepXv < 0) {
                    stepXv = 0;
                }

                if (this.posX > this.maxX && stepXv > 0) {
                    stepXv = 0;
                }
            }
        }

        // x moves before y in each sub-step; an axis that hits a wall has already been snapped and
        // stops for the remaining sub-steps.
        for (int index = 0; index < steps; index++) {
            this.posX += stepXv;
            if (this.velX != 0) {
                boolean hit = this.velX > 0 ? hitsWallX(1, false)
                        : hitsWallX(-1, false);
                if (hit) {
                    stepXv = 0;
                }
            }

            this.posY += stepYv;
            if (this.velY != 0) {
                boolean hit = this.velY > 0 ? hitsWallY(1, false)
                        : hitsWallY(-1, false);
                if (hit) {
                    stepYv = 0;
                }
            }
        }

        // A blocked or zero vertical step clears velY, and a downward stop also clears accelY,
        // which ends a fall.
        if (stepYv == 0) {
            if (this.velY > 0) {
                this.accelY = 0;
            }
            this.velY = 0;
        }

        // Sides not probed during the move are probed once at 1 px out, so the hitType fields and
        // snapping reflect the tiles touching the box even at rest.
        if (hitTypeLeft == -1 && velX <= 0) {
            this.hitsWallX(-1, true);
        }
        if (hitTypeRight == -1 && velX >= 0) {
            this.hitsWallX(1, true);
        }
        if (hitTypeUp == -1 && velY <= 0) {
            this.hitsWallY(-1, true);
        }
        if (hitTypeDown == -1 && velY >= 0) {
            this.hitsWallY(1, true);
        }
        return true;
    }

    /**
     * True on a fresh press of any bit in 0x4020, except during a transition or after stage
     * completion.
     */
    private static boolean attackPressed(boolean momentum) {
        if (GameCanvas.transitionActive || GameCanvas.stageComplete) {
            return false;
        } else if ((GameCanvas.keysPressed & 0x4020) != 0) {
            return true;
        }

        return false;
    }

    /**
     * momentum true reads held keys (lastKeys), false reads fresh presses (keysPressed).
     */
    private static boolean horizontalPressed(boolean momentum) {
        if (GameCanvas.transitionActive || GameCanvas.stageComplete) {
            return false;
        }

        int keys = momentum ? GameCanvas.lastKeys : GameCanvas.keysPressed;
        return ((keys & 0x3050) != 0);
    }

    /**
     * Same choice of key source as horizontalPressed, tested against the 0xd04 bits.
     */
    private static boolean verticalPressed(boolean momentum) {
        if (GameCanvas.transitionActive || GameCanvas.stageComplete) {
            return false;
        }

        int keys = momentum ? GameCanvas.lastKeys : GameCanvas.keysPressed;
        return ((keys & 0xd04) != 0);
    }

    /**
     * Does nothing when flip[0] already equals the argument; otherwise mirrors flip[0], velocity,
     * acceleration and facingDelta, and recomputes the box for the new side.
     */
    private void setFacing(boolean right) {
        if (flip[0] == right) {
            return;
        }
        flip[0] = right;
        velX = -velX;

        accelX = -accelX;
        facingDelta = -facingDelta;
        updateBounds();
    }

    /**
     * State -1 hides the entity: frame and seqIndex -1 stop nextFrame and leave an empty box. Any
     * other state restarts its sequence and seeds motion from the sheet.
     */
    final void setState(int newState, int reset) {
        animDone = false;
        state = newState;
        // Returns before the sheet is read, so state -1 works without valid sheet data for it.
        if (state == -1) {
            frame = -1;
            seqIndex = -1;
            updateBounds();
            return;
        }

        // frame must be set before updateBounds, which reads it.
        seqIndex = 0;
        frameTick = 0;
        frame = animation.getFrameValue(state, seqIndex);
        hitFlag = false;
        updateBounds();

        // Each state has four offsets, velX, velY, accelX and accelY, at state * 4; state 2 reads
        // offsets[8..11]. x values are negated under flip[0] and y values under flip[1].
        velX = animation.offsets[state << 2];
        if (flip[0]) {
            velX = -velX;
        }
        velY = animation.offsets[(state << 2) + 1];
        if (flip[1]) {
            velY = -velY;
        }
        accelX = animation.offsets[(state << 2) + 2];
        if (flip[0]) {
            accelX = -accelX;
        }
        accelY = animation.offsets[(state << 2) + 3];
        if (flip[1]) {
            accelY = -accelY;
        }
    }

    /**
     * Each frame owns 8 body bytes: 0 to 3 are this box and 4 to 7 the box collidesWith reads. An
     * empty sheet body or frame -1 leaves all zeros.
     */
    private int[] updateBounds() {
        int loop;
        for (loop = 0; loop < 4; loop++) {
            this.bounds[loop] = 0;
        }
        byte[] body = animation.body;
        if ((frame != -1) && (body != null)) {
            // Masks frame in place, so later reads use 0..255.
            frame &= 0xFF;
            bounds[1] = body[(frame << 3) + 1];
            bounds[3] = body[(frame << 3) + 3];
            // Mirroring negates and swaps the sides: left 4 and right 12 become -12 and -4.
            if (flip[0]) {
                bounds[0] = (byte) (-body[(frame << 3) + 2]);
                bounds[2] = (byte) (-body[frame << 3]);
            } else {
                bounds[0] = body[frame << 3];
                bounds[2] = body[(frame << 3) + 2];
            }
        }
        return this.bounds;
    }

    /**
     * Compares this entity's body box with the target's second box, both relative to their pixel
     * positions; a target box whose left equals its right never collides.
     */
    final boolean collidesWith(Monster target) {
        byte[] body = target.animation.body;
        for (int loop = 0; loop < 4; loop++) {
            target.tmpBounds[loop] = 0;
        }
        if ((target.frame != -1) && (body != null)) {
            target.tmpBounds[1] = body[target.frame * 8 + 4 + 1];
            target.tmpBounds[3] = body[target.frame * 8 + 4 + 3];

            if (target.flip[0]) {
                target.tmpBounds[0] = -body[target.frame * 8 + 4 + 2];
                target.tmpBounds[2] = -body[target.frame * 8 + 4];
            } else {
                target.tmpBounds[0] = body[target.frame * 8 + 4];
                target.tmpBounds[2] = body[target.frame * 8 + 4 + 2];
            }
        }
        int[] targetBox = target.tmpBounds;
        if (targetBox[0] == targetBox[2]) {
            return false;
        }
        int[] myBounds = getBounds();

        // Subtraction binds tighter than >>, so the difference is taken in fixed point and then
        // shifted to pixels.
        final int dX = target.posX - posX >> 8;
        final int dY = target.posY - posY >> 8;

        // Edges are inclusive: with dX 10, a target box of -5..5 covers 5..15 and touches a box of
        // 0..5.
        if ((dX + targetBox[0] <= myBounds[2]) && (dY + targetBox[1] <= myBounds[3])
                && (dX + targetBox[2] >= myBounds[0]) && (dY + targetBox[3] >= myBounds[1])) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live array, which the next updateBounds overwrites.
     */
    final int[] getBounds() {
        if (this.bounds == null) {
            this.updateBounds();
        }
        return this.bounds;
    }

    //检查怪物是否被击中, 被击中时扣血
    private boolean tryAttack(Monster player) {
        // Returns false without effect when the player is hidden (state below 0), no attacker is
        // found, the waitTimer is running, or the attacker is 20 px or more away vertically
        // without buffed or the final stage.
        Monster attacker = Level.findCollider(this);
        System.out.println("a1 =" + this.type);
        if (player.state < 0) {
            return false;
        }
        if (attacker == null) {
            return false;
        }
        if (waitTimer != 0) {
            return false;
        }
        if ((!buffed && !isClose(this, attacker, 20)) && !GameCanvas.isFinalStage()) {
            return false;
        }

        // abs of nextInt() % 3 gives a variant of 0..2.
        int effect = Math.abs(GameCanvas.random.nextInt() % 3);
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        this.flashPos[0] = effect;
        this.flashPos[1] = x;
        this.flashPos[2] = y;
        this.flashPos[3] = 0;
        this.flashFrame = 0;
        this.flashing = true;

        System.out.println("a1.m_iType =" + attacker.type);
        int dmg = 0;
        // A hit launches when the attacker is in state 504 or 40 to 44, or when this enemy is
        // already airborne.
        boolean launched = false;
        if (attacker.state == 504 || attacker.state == 40 || attacker.state == 41 || attacker.state == 42
                || attacker.state == 43 || attacker.state == 44 || this.lockY != 0) {
            launched = true;
        }
        // Only attacker types 3, 4, 6 and 7 deal playerStats[6] minus defence, for example 30 - 19
        // = 11; others leave 0.
        switch (attacker.type) {

            case 3:
            case 4:
            case 6:
            case 7:
                dmg = GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 6] - stats[3];
                System.out.println("hp =" + dmg);
                break;
        }

        // The fallback is 0..4, so a weak or unlisted hit can deal nothing.
        if (dmg <= 0) {
            dmg = Math.abs(GameCanvas.random.nextInt() % 5);
        }

        this.stats[1] -= dmg;
        System.out.println("怪物减血 " + dmg);

        this.waitTimer = 4;

        // Types 6, 7 and 8 keep their counter on a hit.
        if ((this.type != 6) && (this.type != 7) && (this.type != 8)) {
            this.counter = 0;
        }

        if (this.lockY != 0) {
            launched = true;
        }
        // Only types 8 to 10 react. A launch mirrors facing to the attacker and records lockY on
        // the first launch; a grounded hit plays state 3 and starts the cooldown.
        switch (this.type) {
            case 8:
            case 9:
            case 10:
                if (launched) {
                    this.setFacing(attacker.flip[0]);

                    if (this.lockY == 0) {
                        this.lockY = this.posY;
                    } else {
                        GameCanvas.triggerAlertSmall();
                    }
                    // Doubling comes after stats[1] was reduced, so it changes only the number
                    // shown.
                    dmg <<= 1;
                } else {
                    this.setState(3, 1);

                    // The big alert fires when the enemy's flip[0] differs from the attacker's.
                    if (this.flip[0] == !attacker.flip[0]) {
                        GameCanvas.triggerAlertBig();
                    }

                    if (this.type != 15) {
                        this.cooldown = 20;
                    } else {
                        this.cooldown = 2;
                    }
                }

                this.addEffect(dmg, (this.posX >> 8) - 10, (this.posY >> 8) - 48);
                break;
        }
        return true;
    }

    /**
     * Horizontal only and strict: maxDist 80 needs under 80 px of x difference.
     */
    private boolean isNear(Monster target, int maxDist) {
        if (Math.abs(this.posX - target.posX) < maxDist << 8) {
            return true;
        }

        return false;
    }

    /**
     * Vertical distance only, in pixels, with a strict less-than. It uses the lockY ground line
     * when it is set.
     */
    private static boolean isClose(Monster first, Monster second, int maxDist) {
        int y1 = first.lockY != 0 ? first.lockY : first.posY;
        int y2 = second.lockY != 0 ? second.lockY : second.posY;

        if (Math.abs(y1 - y2) < maxDist << 8) {
            return true;
        }

        return false;
    }

    /**
     * Probes 16 px ahead. The right limit is Level.cameraMaxX plus the screen width, and the left
     * limit is x 0.
     */
    private static boolean isBeyondEdge(int x, boolean movingRight) {
        int px = x + (movingRight ? 16 : -16);

        if ((px >= Level.cameraMaxX + GameCanvas.screenWidth) && movingRight) {
            return true;
        } else if ((px <= 0) && !movingRight) {
            return true;
        }

        return false;
    }

    /**
     * Probes the tile column at the box's left (dir -1) or right edge, 1 px further out when
     * checkOnly, over rows inside the box's height less 1 px at each end. On a type-3 tile it
     * snaps posX flush against it.
     */
    public final boolean hitsWallX(int dir, boolean checkOnly) {
        // A launched body ignores walls unless the point 16 px ahead, toward +x when flip[0] is
        // clear, passes isBeyondEdge's limits.
        if (lockY != 0 && !isBeyondEdge(posX >> 8, !flip[0])) {
            return false;
        }

        // The final stage and type 11 have no walls.
        if (GameCanvas.isFinalStage()) {
            return false;
        }
        if (type == 11) {
            return false;
        }

        int checkX = posX >> 8;
        int px;
        if (dir == -1) {
            px = (checkX + bounds[0]);
            if (checkOnly) {
                px -= 1;
            }
        } else {
            px = (checkX + bounds[2]);
            if (checkOnly) {
                px += 1;
            }
        }
        // Negative pixels map to column -1, since integer division would round -5 / 16 to 0.
        px = (px < 0) ? -1 : px / GameCanvas.tileW;
        int y1 = ((posY >> 8) + bounds[1] + 1) / GameCanvas.tileH;
        int y2 = ((posY >> 8) + bounds[3] - 1) / GameCanvas.tileH;

        byte tileType = 0;
        // Rows are scanned bottom up and the first type-3 tile wins.
        for (int py = y2; py >= y1; --py) {
            tileType = (byte) GameCanvas.getTileType(px, py);
            if (tileType != 3) {
                continue;
            }

            // With tileW 16, a left hit at column 3 and bounds[0] -6 puts the pixel x at 64 + 6 =
            // 70, so the box starts on the tile's right.
            if ((dir == -1) || ((dir == 0) && flip[0])) {
                posX = ((px + 1) * GameCanvas.tileW - bounds[0]) << 8;
            } else {
                posX = ((px * GameCanvas.tileW) - 1 - bounds[2]) << 8;
            }
            checkOnly = true;
            break;
        }

        // Moving probes that hit nothing leave the hitType at -1, so move probes that side again
        // at rest.
        if (checkOnly) {
            if (dir == -1) {
                hitTypeLeft = tileType;
            } else if (dir == 1) {
                hitTypeRight = tileType;
            }
        }

        // Only type 3 blocks horizontally.
        return tileType == 3;
    }

    /**
     * Probes the row at the box top (dir < 0) or bottom (dir > 0), 1 px further out when
     * checkOnly, between the columns of the box's left and right edges; slope tiles 5 and 6 are
     * handled first for some types.
     */
    private boolean hitsWallY(int dir, boolean checkOnly) {
        // A launched body skips floors and ceilings entirely; act clears lockY once it falls back
        // to its ground line.
        if (lockY != 0) {
            return false;
        }
        if (type == 11) {
            return false;
        }

        // Columns use the full box width, without the 1 px inset of hitsWallX.
        int x1 = ((posX >> 8) + bounds[0]) / GameCanvas.tileW;
        int x2 = ((posX >> 8) + bounds[2]) / GameCanvas.tileW;
        int checkY = posY >> 8;
        int py;

        if (dir < 0) {
            checkY += bounds[1];
            if (checkOnly) {
                checkY--;
            }
        } else if (dir > 0) {
            checkY += bounds[3];
            if (checkOnly) {
                checkY++;
            }
        }

        py = checkY / GameCanvas.tileH;
        byte tileType = 0;
        // Slopes apply when not rising and the type is at most eventLimit or is 5, 6, 7 or 17.
        if ((this.velY >= 0) && ((this.type <= GameCanvas.eventLimit) || (this.type == 5)
                || (this.type == 7) || (this.type == 6) || (this.type == 17))) {
            boolean flip = this.flip[0];
            int px = (this.posX >> 8) + this.bounds[2];
            px /= GameCanvas.tileW;
            // Pixels from the right edge to the last pixel of its tile: an edge at pixel 37 with
            // tileW 16 gives 15 - 5 = 10.
            int rightOffset = ((this.posX >> 8) + this.bounds[2]) % GameCanvas.tileW;
            rightOffset = (GameCanvas.tileW - 1) - rightOffset;
            // flip[0] moves one of the two sample rows 1 px lower.
            int py1 = (this.posY >> 8) + (flip ? 1 : 0);
            py1 /= GameCanvas.tileH;
            int px1 = (this.posX >> 8) + this.bounds[0];
            px1 /= GameCanvas.tileW;
            int leftOffset = (((this.posX >> 8) + this.bounds[0]) % GameCanvas.tileW);
            int py2 = (this.posY >> 8) + (flip ? 0 : 1);
            py2 /= GameCanvas.tileH;
            boolean adjusted = false;
            // On a type-5 tile the feet sit rightOffset below the tile top, so the surface rises
            // as the right edge moves toward +x; type 6 uses leftOffset and falls toward +x.
            if (GameCanvas.getTileType(px, py1) == 5) {
                this.posY = (((py1 * GameCanvas.tileH) - 1 - bounds[3]) + rightOffset) << 8;
                adjusted = true;
            } else if (GameCanvas.getTileType(px1, py2) == 6) {
                if (!flip) {
                    this.posY = (((py2 * GameCanvas.tileH) - 1 - bounds[3]) + leftOffset) << 8;
                } else {
                    this.posY = (((py2 * GameCanvas.tileH) - bounds[3]) + leftOffset) << 8;
                }
                adjusted = true;
            } else if (flip) {
                if (GameCanvas.getTileType(px, py1 + 1) == 5) {
                    this.posY = (((py1 + 1) * GameCanvas.tileH - bounds[3]) + rightOffset) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px + 1, py1) == 5) {
                    this.posY = (((py1 + 1) * GameCanvas.tileH) - 1 - bounds[3]) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px1, py2 - 1) == 6) {
                    this.posY = (((py2 - 1) * GameCanvas.tileH) - 1 - bounds[3] + leftOffset) << 8;
                    adjusted = true;
                }
            } else {
                if (GameCanvas.getTileType(px, py1 - 1) == 5) {
                    this.posY = (((py1 - 1) * GameCanvas.tileH) - 1 - bounds[3] + rightOffset) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px1, py2 + 1) == 6) {
                    this.posY = (((py2 + 1) * GameCanvas.tileH - bounds[3]) + leftOffset) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px1 - 1, py2) == 6) {
                    this.posY = (((py2 + 1) * GameCanvas.tileH) - 1 - bounds[3]) << 8;
                    adjusted = true;
                }
            }

            // A slope snap reports type 5 and skips the flat scan below.
            if (adjusted) {
                tileType = 5;
                checkOnly = true;
            }

        }

        // Types 3, 4 and 20 run this pass even while rising and whatever eventLimit is; it can
        // replace a snap from the first pass.
        if ((this.type == 4) || (this.type == 3) || (this.type == 20)) {
            // 与上面的斜坡判定相同, 但朝向取反
            boolean flip = !this.flip[0];
            int px = ((this.posX >> 8) + this.bounds[2]) / GameCanvas.tileW;
            int rightOffset = GameCanvas.tileW - 1
                    - ((this.posX >> 8) + this.bounds[2]) % GameCanvas.tileW;
            int py1 = ((this.posY >> 8) + (flip ? 1 : 0)) / GameCanvas.tileH;
            int px1 = ((this.posX >> 8) + this.bounds[0]) / GameCanvas.tileW;
            int leftOffset = ((this.posX >> 8) + this.bounds[0]) % GameCanvas.tileW;
            int py2 = ((this.posY >> 8) + (flip ? 0 : 1)) / GameCanvas.tileH;
            boolean adjusted = false;
            if (GameCanvas.getTileType(px, py1) == 5) {
                this.posY = (((py1 * GameCanvas.tileH) - 1 - bounds[3]) + rightOffset) << 8;
                adjusted = true;
            } else if (GameCanvas.getTileType(px1, py2) == 6) {
                if (!flip) {
                    this.posY = (((py2 * GameCanvas.tileH) - 1 - bounds[3]) + leftOffset) << 8;
                } else {
                    this.posY = (((py2 * GameCanvas.tileH) - bounds[3]) + leftOffset) << 8;
                }
                adjusted = true;
            } else if (flip) {
                if (GameCanvas.getTileType(px, py1 + 1) == 5) {
                    this.posY = (((py1 + 1) * GameCanvas.tileH - bounds[3]) + rightOffset) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px + 1, py1) == 5) {
                    this.posY = (((py1 + 1) * GameCanvas.tileH) - 1 - bounds[3]) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px1, py2 - 1) == 6) {
                    this.posY = (((py2 - 1) * GameCanvas.tileH) - 1 - bounds[3] + leftOffset) << 8;
                    adjusted = true;
                }
            } else {
                if (GameCanvas.getTileType(px, py1 - 1) == 5) {
                    this.posY = (((py1 - 1) * GameCanvas.tileH) - 1 - bounds[3] + rightOffset) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px1, py2 + 1) == 6) {
                    this.posY = (((py2 + 1) * GameCanvas.tileH - bounds[3]) + leftOffset) << 8;
                    adjusted = true;
                } else if (GameCanvas.getTileType(px1 - 1, py2) == 6) {
                    this.posY = (((py2 + 1) * GameCanvas.tileH) - 1 - bounds[3]) << 8;
                    adjusted = true;
                }
            }

            if (adjusted) {
                tileType = 5;
                checkOnly = true;
            }

        }

        // Upward motion stops only on type 3; downward stops on types 3 and 4, so type 4 blocks
        // only from above.
        if (tileType != 5) {
            for (int px = x1; px <= x2; px++) {
                tileType = (byte) GameCanvas.getTileType(px, py);
                if (((dir < 0) && (tileType != 3)) || ((dir > 0) && ((tileType < 3) || (tileType > 4)))) {
                    continue;
                }

                // Up puts the box top just below the tile; down puts the box bottom 1 px above the
                // tile top.
                if (dir == -1) {
                    this.posY = ((py + 1) * GameCanvas.tileH - bounds[1]) << 8;
                } else if (dir == 1) {
                    this.posY = ((py * GameCanvas.tileH) - 1 - bounds[3]) << 8;
                }
                checkOnly = true;
                break;
            }
        }

        if (checkOnly) {
            if (dir < 0) {
                hitTypeUp = tileType;
            } else if (dir > 0) {
                hitTypeDown = tileType;
            }
        }

        // Type 3 is the only ceiling.
        if (dir == -1) {
            return tileType == 3;
        }

        // A slope snap reports 5 and returns false, so move keeps stepYv and velY while on a
        // slope.
        return (tileType >= 3) && (tileType <= 4);
    }

    /**
     * entityTypes[slot] is updated before Level.isTypeUnused is asked about the old type. The old
     * image is dropped only when reset is true.
     */
    public final void setType(int type, int state, boolean reset) {
        int oldType = this.type;
        this.type = type;
        Level.entityTypes[this.slot] = this.type;
        if (reset && Level.isTypeUnused(oldType)) {
            this.animation.image = null;
        }
        this.animation = Level.sheets[type];

        // facingDelta follows flip[0] in case the new type's sheet left it out of step.
        final int dir = this.flip[0] ? -1 : 1;
        this.facingDelta = dir * 44;

        // Reloads the sheet's image before setState reads its frames.
        this.animation.updateImage();
        this.setState(state, 1);
    }

    /**
     * Takes the first free slot of eight; with all full the number is dropped, though hasEffects
     * is still set.
     */
    private void addEffect(int v, int x, int y) {
        this.hasEffects = true;

        int iIndex = 0;
        for (int i = 0; i < 8; i++) {
            if (this.effects[i << 2] == 0) {
                break;
            }

            iIndex++;
        }

        // All eight slots are busy.
        if (iIndex >= 8) {
            return;
        }

        this.effects[iIndex << 2] = v;
        this.effects[(iIndex << 2) + 1] = x;
        this.effects[(iIndex << 2) + 2] = y;
        this.effects[(iIndex << 2) + 3] = 0;
    }

    /**
     * Clamps a pixel destination to the map and the background's walkable band before storing it
     * for patrol.
     */
    private void setHome(int x, int y) {
        // Negative x becomes 16; x at or past mapWidth[0] * 16 becomes that width minus 20, so a
        // 40-tile map gives 620.
        if (x < 0) {
            x = 16;
        }

        if (x >= GameCanvas.mapWidth[0] << 4) {
            x = (GameCanvas.mapWidth[0] << 4) - 20;
        }

        // Bands match update's walking clamp: 204..288 for background 1 and 204..280 for 2 and 3.
        if (GameCanvas.levelBackground[GameCanvas.stageId] == 1) {
            if (y > 288) {
                y = 288;
            }
            if (y <= 204) {
                y = 204;
            }
        }

        if (GameCanvas.levelBackground[GameCanvas.stageId] == 2) {
            if (y > 280) {
                y = 280;
            }
            if (y <= 204) {
                y = 204;
            }
        }
        if (GameCanvas.levelBackground[GameCanvas.stageId] == 3) {
            if (y > 280) {
                y = 280;
            }
            if (y < 204) {
                y = 204;
            }
        }

        this.homeX = x;
        this.homeY = y;
    }

    /**
     * Returns true once within -5..+10 px of home on both axes; otherwise moves x, then y, by up
     * to maxStep px each and returns false, so arrival is seen on a later call.
     */
    private boolean patrol(int maxStep, int reserved) {
        if ((this.posX >> 8 >= this.homeX - 5) && (this.posX >> 8 <= this.homeX + 10) && (this.posY >> 8 >= this.homeY - 5)
                && (this.posY >> 8 <= this.homeY + 10)) {
            return true;
        }
        // The larger gap divided by maxStep gives the number of moves left, and the x step is x
        // gap divided by that. With gaps 40 and 10 and maxStep 5: 40 / 5 = 8 moves, x step 40 / 8
        // = 5.
        if (maxStep != 0) {
            int pixelX = this.posX >> 8;
            int pixelY = this.posY >> 8;
            int x = Math.abs(pixelX - this.homeX);
            int y = Math.abs(pixelY - this.homeY);

            int max;
            if (x < y) {
                max = y;
            } else {
                max = x;
            }
            max /= maxStep;
            int div = 0;
            // When both gaps are under maxStep the count is 0 and the step stays 0.
            if (max != 0) {
                div = x / max;
            }

            // A step of maxStep or more is capped at maxStep, signed toward home.
            if (div < maxStep) {
                this.stepX = (pixelX < this.homeX) ? div : -div;
            } else {
                this.stepX = (pixelX < this.homeX) ? maxStep : -maxStep;
            }
        }
        // With maxStep 0 the step from the previous call is reused.
        this.posX += (this.stepX << 8);

        if (maxStep != 0) {
            int pixelX = this.posX >> 8;
            int pixelY = this.posY >> 8;
            int x = Math.abs(pixelX - this.homeX);
            int y = Math.abs(pixelY - this.homeY);

            int max;
            if (x < y) {
                max = y;
            } else {
                max = x;
            }
            max /= maxStep;
            int div = 0;
            if (max != 0) {
                div = y / max;
            }

            if (div < maxStep) {
                this.stepY = (pixelY < this.homeY) ? div
                        : -div;
            } else {
                this.stepY = (pixelY < this.homeY) ? maxStep
                        : -maxStep;
            }
        }
        this.posY += (this.stepY << 8);
        // The y step is recomputed after x moved: with gaps 35 and 10, 35 / 5 = 7 moves and y step
        // 10 / 7 = 1.
        return false;
    }
}
