/*
 * Drives one enemy sprite as a state machine over a byte state inherited from GameSprite, with
 * tables indexed by kind (0 to 5) supplying timings, ranges and sizes. initState picks the
 * starting state, tick advances the state once per call after updateBase, and drawSprite and
 * applyStateFrame turn the current state into what is shown. Kind 5 only alternates waiting and
 * bouncing, kind 2 wanders and fires shots, and the other kinds wander, chase when they see the
 * player and attack at close range. Public calls such as startCharge, launchShot, drawScore and
 * startSlide let outside code force a state.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemySprite extends GameSprite {

    /**
     * HUD offsets per kind, read by getHudX and getHudY; drawScore prints the X value as text, so
     * kind 1 shows 150.
     */
    private static final int[] offsetsX = { 100, 150, 50, 200, 75, -1 };
    private static final int[] offsetsY = { -20, -30, -10, -35, -15, -1 };

    /**
     * Frame heights per kind returned by getFrameSize; altHeights is used instead while in state 5
     * or 6.
     */
    private static final int[] heights = { 143, 163, 163, 184, 184, 163 };
    private static final int[] altHeights = { 184, 204, 204, 204, -1, -1 };

    /**
     * Two bytes per kind: attack range in whole units, shifted by 10 in getAttackRange, then the
     * attack duration for getAttackTime.
     */
    private static final byte[] rangeData = { 2, 3, 2, 4, 0, 0, 3, 5, -1, -1, -1, -1 };

    /**
     * Four bytes per kind starting at kind*4: minimum and maximum step time, wait time and repeat
     * count; kind 3 starts at index 12 and reads 8, 12, 1, 4.
     */
    private static final byte[] timingData = {
        6, 8, 2, 1, 4, 10, 2, 2,
        2, 6, 2, 2, 8, 12, 1, 4,
        3, 6, 1, 3, 2, 6, 2, 2
    };

    /**
     * Two bytes per kind giving the bounds of the random cooldown used for state 11; kind 2 reads
     * 4 and 8.
     */
    private static final byte[] cooldownData = { 3, 7, -1, -1, 4, 8, -1, -1, 2, 6, -1, -1 };
    /**
     * Two bytes per kind: the range used by canSeePlayer, then the pause time. Kind 5's branch of
     * tick never calls canSeePlayer or getPauseTime, so its -1 pair is not read there.
     */
    private static final byte[] pauseData = { 2, 3, 3, 0, 3, 0, 3, 0, 4, 2, -1, -1 };
    /**
     * Base animation duration indexed by state 0 to 8, read by applyStateFrame.
     */
    private static final byte[] stepDurations = { 0, 2, 4, 4, 4, 2, 2, 0, 0 };

    /**
     * Waits still allowed before leaving state 0; reloaded from getRepeatCount whenever tick or
     * initState enters state 0.
     */
    private int repeatsLeft;
    /**
     * Ticks left before canAttack may succeed again; set to 120 when an attack ends and reduced by
     * one per tick.
     */
    private int attackLockTicks;
    /**
     * Index into the overlay frame group, advanced on every drawSprite call in states 5 to 8; one
     * counter serves both groups 4 and 5.
     */
    private int frameIndex;

    /**
     * Must run before tick: kind is set first because the size, the timing tables and getFrameSize
     * all index by it. Kind 0 becomes 9 by 17 and kind 5 becomes 14 by 22.
     */
    public final void initState(int x, int y, byte type, int direction) {
        kind = type;
        setWidth(9 + kind);
        setHeight(17 + kind);
        setPosition(x, y);
        heading = direction;
        attackLockTicks = 0;
        frameIndex = 0;

        // Kinds 2 and 5 begin waiting in state 0 facing a random direction; the others begin
        // stepping along heading.
        if (kind == 2 || kind == 5) {
            repeatsLeft = getRepeatCount();
            setState((byte) 0, getWaitTime());
            turnStep = 0;
            setDirection(GameUtil.randomInt(0, 8));
            return;
        }

        setDirection(GameUtil.rotate(heading, 0));
        setState((byte) 1, getStepTime());
    }

    /**
     * Example: kind 1 returns 204 in state 6 and 163 in any state other than 5 or 6.
     */
    public final int getFrameSize() {
        if (state == 5 || state == 6) {
            return altHeights[kind];
        }
        return heights[kind];
    }

    public final void drawSprite(Graphics g) {
        // States 10 and 11 draw nothing, so a sprite that is charging or cooling down is not
        // shown.
        if (state == 10 || state == 11) {
            return;
        }
        drawBase(g);

        if (state == 7 || state == 8 || state == 5) {
            // The counter advances before a frame is picked, so the first overlay drawn uses index
            // 1 modulo the group's frame count; subtracting half the image width and height
            // centres it on the sprite.
            frameIndex = (frameIndex + 1) % GameUtil.frameCount(GameUtil.getFrames(GameUtil.spriteSheet), 4);
            int frame = GameUtil.pickFrame(GameUtil.getFrames(GameUtil.spriteSheet), 4, frameIndex);
            GameUtil.drawImage(
                GameUtil.getImage(GameUtil.spriteImage),
                g,
                frame,
                getCenterX() - GameUtil.getImageWidth(GameUtil.getImage(GameUtil.spriteImage)) / 2,
                getCenterY() - GameUtil.getImageHeight(GameUtil.getImage(GameUtil.spriteImage)) / 2
            );
            return;
        }

        if (state == 6) {
            // The attack state uses frame group 5 with the same counter, so it carries on from
            // where group 4 left off, reduced modulo this group's count.
            frameIndex = (frameIndex + 1) % GameUtil.frameCount(GameUtil.getFrames(GameUtil.spriteSheet), 5);
            int frame = GameUtil.pickFrame(GameUtil.getFrames(GameUtil.spriteSheet), 5, frameIndex);
            GameUtil.drawImage(
                GameUtil.getImage(GameUtil.spriteImage),
                g,
                frame,
                getCenterX() - GameUtil.getImageWidth(GameUtil.getImage(GameUtil.spriteImage)) / 2,
                getCenterY() - GameUtil.getImageHeight(GameUtil.getImage(GameUtil.spriteImage)) / 2
            );
        }
    }

    public final void applyStateFrame() {
        // Example: state 2 with facing 3 gives an animation duration of 4 + 1 = 5.
        if (state < 10) {
            // An odd facing adds one to the state's duration.
            setAnim(((facing & 1) != 0) ? stepDurations[state] + 1 : stepDurations[state]);
            spriteFrame = facingFrames[facing];
        }
    }

    public final void tick() {
        // updateBase runs on every tick, before the lock countdown and the kind-specific branches.
        updateBase();

        if (attackLockTicks > 0) {
            attackLockTicks--;
        }

        // Kind 5 only uses states 0 and 1; any other state leaves it idle here.
        if (kind == 5) {
            if (state == 0) {
                // Waits end when the timer reaches exactly zero, while the moving states below
                // test for below zero and so last one tick longer for the same timer.
                if (--stateTimer == 0) {
                    // The pre-decrement gives getRepeatCount + 1 waits: kind 5 loads 2, so waits
                    // run, repeat at 2→1 and 1→0, and end at 0→-1, each lasting 2*1000/83 = 24
                    // ticks.
                    if (--repeatsLeft >= 0) {
                        setDirection(GameUtil.randomInt(0, 8));
                        stateTimer = getWaitTime();
                    } else {
                        applyHeight(getFrameSize());
                        setState((byte) 1, getStepTime());
                    }
                }
                return;
            }

            if (state == 1) {
                if (--stateTimer < 0) {
                    repeatsLeft = getRepeatCount();
                    setDirection(GameUtil.randomInt(0, 8));
                    setState((byte) 0, getWaitTime());
                }
                // Movement still runs on the tick that switches back to waiting.
                moveBounce();
                return;
            }

            return;
        }

        if (kind == 2) {
            if (state == 0) {
                // Kind 2 fires instead of counting down when the player is in sight; launchShot
                // moves it to state 5.
                if (canSeePlayer(getSightRange())) {
                    launchShot();
                    return;
                }

                if (--stateTimer == 0) {
                    if (--repeatsLeft >= 0) {
                        setDirection(GameUtil.randomInt(0, 8));
                        stateTimer = getWaitTime();
                    } else {
                        applyHeight(getFrameSize());
                        setState((byte) 1, getStepTime());
                    }
                }
                return;
            }

            if (state == 11) {
                if (--stateTimer < 0) {
                    setState((byte) 1, getStepTime());
                }
                return;
            }

            if (state == 1) {
                // The shot, the timer check and moveBounce all run in this tick, so a lapsed timer
                // sets state 0 after launchShot has set state 5.
                if (canSeePlayer(getSightRange())) {
                    launchShot();
                }
                if (--stateTimer < 0) {
                    repeatsLeft = getRepeatCount();
                    setState((byte) 0, getWaitTime());
                    setDirection(GameUtil.randomInt(0, 8));
                }
                moveBounce();
                return;
            }

            if (state == 5) {
                // When the shot step completes, kind 2 enters cooldown state 11 for a random time
                // before stepping again.
                if (stepComplete()) {
                    setState((byte) 11, getCooldown());
                }
                updateFrame();
                return;
            }

            if (state == 3) {
                if (--stateTimer < 0) {
                    setState((byte) 4);
                }
                return;
            }

            if (state == 4) {
                // State 4 waits for recoil to reach zero before removing the sprite.
                if (recoil == 0) {
                    GameUtil.removeSprite(this);
                }
                return;
            }

            return;
        }

        // Kinds 0, 1, 3 and 4 share the branches from here on.
        if (state == 0) {
            // Seeing the player during a wait cuts it short and starts the chase state 7.
            if (canSeePlayer(getSightRange())) {
                startAlert();
                return;
            }

            if (--stateTimer == 0) {
                if (--repeatsLeft >= 0) {
                    setDirection(GameUtil.randomInt(0, 8));
                    stateTimer = getWaitTime();
                } else {
                    setState((byte) 1, getStepTime());
                }
            }
            return;
        }

        // State 10, entered through startCharge for 36 ticks, ends by aiming with turnStep and
        // resuming steps.
        if (state == 10) {
            if (--stateTimer < 0) {
                setDirection(GameUtil.aimAt(heading, turnStep, getPosX(), getPosY()));
                setState((byte) 1, getStepTime());
            }
            return;
        }

        if (state == 3) {
            if (--stateTimer < 0) {
                setState((byte) 4);
            }
            return;
        }

        if (state == 4) {
            if (recoil == 0) {
                GameUtil.removeSprite(this);
            }
            return;
        }

        if (state == 11) {
            if (--stateTimer < 0) {
                setState((byte) 1, getStepTime());
            }
            return;
        }

        if (state == 1) {
            // Unlike state 0 this does not return, so the step and timer checks below can still
            // replace the state set by startAlert in the same tick.
            if (canSeePlayer(getSightRange())) {
                startAlert();
            }

            if (stepComplete()) {
                // Kinds 0 and 4 take a cooldown when turnStep is zero; the direction is still
                // rotated by turnStep afterwards.
                if (turnStep == 0 && (kind == 0 || kind == 4)) {
                    setState((byte) 11, getCooldown());
                }
                setDirection(GameUtil.rotate(heading, turnStep));
            }

            if (--stateTimer < 0) {
                repeatsLeft = getRepeatCount();
                setState((byte) 0, getWaitTime());
                setDirection(GameUtil.randomInt(0, 8));
            }

            updateFrame();
            return;
        }

        if (state == 7) {
            // The direction to the player is computed once and used for the sight check, the
            // attack check and the new facing.
            int dir = directionTo(GameUtil.player.getPosX(), GameUtil.player.getPosY());
            if (!canSee(getSightRange(), dir)) {
                setState((byte) 8, getPauseTime());
            } else if (canAttack(dir) && kind != 4) {
                setState((byte) 6, getAttackTime());
            }
            setDirection(dir);
            return;
        }

        if (state == 8) {
            if (canSeePlayer(getSightRange())) {
                startAlert();
                return;
            }

            if (--stateTimer < 0) {
                setState((byte) 1, getStepTime());
            }
            return;
        }

        if (state == 6) {
            if (--stateTimer < 0) {
                // After an attack canAttack refuses for 120 ticks, so the enemy pauses and may
                // chase again before striking.
                attackLockTicks = 120;
                setState((byte) 8, getPauseTime());
            }
            // stick to the player's position while attacking
            posX = GameUtil.player.getPosX();
            posY = GameUtil.player.getPosY();
            updateFrame();
        }
    }

    /**
     * Converts the offset from this sprite to the target into a direction index through angleOf.
     */
    private int directionTo(int targetX, int targetY) {
        return GameUtil.angleOf(targetX - getPosX(), targetY - getPosY());
    }

    /**
     * Each axis moves by its speed, plus its bounce value when that axis's block flags have either
     * bit of 0xC set.
     */
    private void moveBounce() {
        driftX += speedX;
        if ((getBlockFlags(speedX) & 0xC) != 0) {
            driftX += bounceX;
        }

        driftY += speedY;
        if ((getBlockFlagsY(speedY) & 0xC) != 0) {
            driftY += bounceY;
        }

        // reverse and turn around after hitting something
        if (bounceX != 0 || bounceY != 0) {
            // Both speeds flip and facing plus four, wrapped by wrapIndex into 0 to 8, becomes the
            // new direction.
            speedX = -speedX;
            speedY = -speedY;
            setDirection(GameUtil.wrapIndex(facing + 4, 0, 8));
        }
    }

    /**
     * Tests sight toward the player's current position.
     */
    private boolean canSeePlayer(int range) {
        return canSee(range, directionTo(GameUtil.player.getPosX(), GameUtil.player.getPosY()));
    }

    private boolean canSee(int range, int dir) {
        // A dead player is never seen.
        if (!GameUtil.player.isAlive()) {
            return false;
        }

        // Only the facing direction and its two wrapped neighbours count, so a player behind or
        // beside the sprite is not seen.
        if (dir != facing &&
            dir != GameUtil.wrapIndex(facing - 1, 0, 8) &&
            dir != GameUtil.wrapIndex(facing + 1, 0, 8)) {
            return false;
        }

        int x1 = getPosX();
        int y1 = getPosY();
        int x2 = GameUtil.player.getPosX();
        int y2 = GameUtil.player.getPosY();

        // Range is tested per axis, so the visible area is a square; kind 0's 2048 allows up to
        // 2048 on x and y at once.
        if (GameUtil.distance(x2, x1) > range || GameUtil.distance(y2, y1) > range) {
            return false;
        }

        // The line test runs last, only after the cheaper checks have passed.
        return !GameUtil.lineBlocked(x2, y2, x1, y1);
    }

    private boolean canAttack(int dir) {
        if (attackLockTicks > 0) {
            return false;
        }
        return canSee(getAttackRange(), dir);
    }

    /**
     * The sprite stays in state 10 for 36 ticks; tick then aims it and resumes stepping.
     */
    public final void startCharge() {
        setState((byte) 10, 36);
    }

    public final void launchShot() {
        setDirection(GameUtil.aimAt(heading, 0, getPosX(), getPosY()));
        setState((byte) 5);
    }

    private void startAlert() {
        setState((byte) 7);
    }

    /**
     * Shows the kind's score text and HUD values, then starts the 12-tick state 3 that leads to
     * state 4 and removal.
     */
    public final void drawScore() {
        GameUtil.drawText(Integer.toString(getHudX()), getCenterX(), getCenterY(), 12);
        GameUtil.drawHudX(getHudX());
        GameUtil.drawHudY(getHudY());
        setState((byte) 3, 12);
    }

    public final void startSlide(int dir) {
        // tick has no branch for state 2, and isActive reports it as inactive.
        setState((byte) 2);
        setDirection(dir);
    }

    public final void resetIdle() {
        setState((byte) 1, getStepTime());
    }

    public final boolean isActive() {
        // Inactive states are 2 from startSlide, 3 and 4 leading to removal, and 11 for cooldown.
        return state != 4 && state != 3 && state != 2 && state != 11;
    }

    private int getStepTime() {
        // The table range is scaled by 1000/83 with integer division: kind 0 calls randomInt(6,
        // 9), so 6 gives 72 ticks and 8 gives 96.
        return GameUtil.randomInt(timingData[kind << 2], 1 + timingData[(kind << 2) + 1]) * 1000 / 83;
    }

    private int getWaitTime() {
        // Kind 0 waits 2*1000/83 = 24 ticks.
        return timingData[(kind << 2) + 2] * 1000 / 83;
    }

    private int getRepeatCount() {
        return timingData[(kind << 2) + 3];
    }

    private int getCooldown() {
        // Kind 4 reads 2 and 6, giving 24 to 72 ticks.
        return GameUtil.randomInt(cooldownData[kind << 1], 1 + cooldownData[(kind << 1) + 1]) * 1000 / 83;
    }

    private int getPauseTime() {
        // Kind 0 pauses 3*1000/83 = 36 ticks.
        return pauseData[(kind << 1) + 1] * 1000 / 83;
    }

    private int getSightRange() {
        // Shifting by 10 gives a value with 10 fractional bits, for example 2 << 10 = 2048. It is
        // compared against per-axis distances in canSee.
        return pauseData[kind << 1] << 10;
    }

    private int getAttackRange() {
        // Uses the same scale as getSightRange; kind 1 gives 3 << 10 = 3072.
        return rangeData[kind << 1] << 10;
    }

    private int getAttackTime() {
        // Kind 1 attacks for 4*1000/83 = 48 ticks.
        return rangeData[(kind << 1) + 1] * 1000 / 83;
    }

    public final int getKind() {
        return kind;
    }

    private int getHudX() {
        return offsetsX[kind];
    }

    private int getHudY() {
        return offsetsY[kind];
    }
}
