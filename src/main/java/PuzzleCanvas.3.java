import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends FullCanvas implements Runnable {

    /**
     * A tile is two cells wide and tall (24 against 12), so cellBits has mapCols << 1 columns.
     */
    private int tileWidth = 24;
    private int tileHeight = 24;
    private int cellWidth = 12;
    private int cellHeight = 12;
    private int offsetX = 6;
    private int offsetY = 6;
    /**
     * With 4, one pixel is 16 units; e.g. speedX 48 moves 3 pixels per frame.
     */
    private int shiftBits = 4;                              ///< Fixed-point shift of the sub-pixel coordinates
    public String[] texts = null;                           ///< Array of loaded texts
    public String message = null;                           ///< Dialog message
    public byte phase;
    private PuzzleWorld midlet;                             ///< A reference to the global variables of the game
    private int screenHeight;
    private int hudTop;
    private int screenState;                                ///< State of the game
    private String language = "EN";
    public boolean exitDialogOpen = false;
    public boolean fullscreen = false;
    private int edgeMargin;                                 ///< Horizontal margin around the visible area
    private int halfHeight;                                 ///< Vertical margin around the visible area
    private byte[] enteredCode = new byte[6];               ///< Array of six digits usually
    // - CONTROLS -------------------------------------------------------------------
    private boolean upHeld;                                 ///< UP key was pressed
    private boolean downHeld;                               ///< DOWN key was pressed
    private boolean leftHeld;                               ///< LEFT key was pressed
    private boolean rightHeld;                              ///< RIGHT key was pressed
    private boolean fireHeld;                               ///< FIRE key was pressed
    private boolean backPressed;
    private boolean cancelPressed;                          ///< Cancel was pressed and/or is being held
    private int collisionX;                                 ///< Actor coordinates
    private int collisionY;                                 ///< Actor coordinates
    private int deltaDx;                                    ///< Change of movement until the obstacle
    private int deltaDy;                                    ///< Change of movement until the obstacle
    private int frameCount;
    private int ballX;
    private int ballY;
    private int safeX;                                      ///< Last position standing on the ground
    private int safeY;                                      ///< Last position standing on the ground
    private int yMax;
    private int cursorX;
    private int cursorY;
    private int speedX;
    private int fallSpeed;
    private int anim;
    private int spriteSrcX;
    private int spriteSrcY;
    private int timer;
    private int cooldown;
    private boolean dying;
    private boolean bounce;
    private boolean facingRight;
    private boolean onGround;
    private boolean attacking;
    private int lives;
    private int activeItem;
    private byte[] itemCounts = new byte[10];
    private byte bounceType;
    private boolean busy;
    private boolean altStep = false;
    private int swayFrame;
    private int cycleFrame;
    private int swayTick;
    private boolean swayRising;
    private int effectX;
    private int effectY;
    private byte effectTime;
    private byte effectDx;
    private byte effectDy;
    private byte animFrame4;
    private byte animTick4;
    private int bulletX;
    private int bulletY;
    private int bulletDx;
    private int bulletDy;
    private byte bulletKind;
    private byte bulletAnim;
    private byte bulletTick;
    private int shotX;
    private int shotY;
    private int shotDx;
    private int shotDy;
    private byte blinkFrame;
    private byte blinkTick;
    private int probeX;
    private int probeY;
    private byte probeStep;
    private byte[] probeCells = new byte[4];
    private boolean probeForward;
    public int score;
    public int highScore;
    public int levelIndex;
    public int maxLevel;
    public int gemsCollected;
    public int gemsTotal;
    public int playSeconds;
    public int bestSeconds;
    public int deathCount;
    public int bonusCount;
    public byte difficulty;
    public byte worldIndex;
    public byte stageIndex;
    public byte lastWorld;
    public byte lastStage;
    public byte menuIndex;
    public byte soundLevel;
    public byte keySetup;
    public boolean soundOn;
    public boolean vibraOn;
    public boolean musicOn;
    public boolean lightsOn;
    public boolean tutorialSeen;
    public boolean gameSaved;
    public boolean gameLoaded;
    public boolean cheatsOn;
    public boolean demoMode;
    private boolean boardChanged;
    private int sparkleDelay;
    private byte sparkleIndex;
    private byte sparkleTime;
    private int state;
    private int stateFrame;
    private int stateCounter;
    private byte[] cooldowns = new byte[5];
    private boolean endedFlag;                              ///< The game has ended
    private byte cursorFlags;                               ///< Cursor flags
    private int areaX;
    private int areaY;
    private int cameraLead;
    private int camX;
    private int camY;
    private long accumulatedTime;
    private long lastStart;
    private long nowTime;
    private boolean timeUp;
    private int fadeLevel;
    private byte fadeMode;
    // - MAP ---------------------------------------------------------------------------------
    private byte[][] tileMap;
    /**
     * Bit n of an entry is cell row n, so a map holds at most 64 cell rows.
     */
    private long[] cellBits;                                ///< Collision bits of each cell column
    private byte[] enemyType;
    private byte[] objectType;
    private int[] enemyX;
    private int[] enemyY;
    private byte[] enemyOrder;
    private byte[] objectOrder;
    private int enemyCount;
    private int objectCount;
    private long deadlineMillis;
    private byte cardCount;
    private int mapCols;
    private int mapRows;
    private int viewWidth;
    private int viewHeight;
    private Image endImage;                                 ///< Image shown at the end for displaying text pages
    private boolean dialogOpen = false;
    private boolean blocked2 = false;
    private boolean flagV = false;
    private boolean awaitingInput = false;
    private byte blinkTimer;

    public final boolean update() {

        try {

            if (fadeMode > 0) {
                advanceFade();
            }

            // While flagV is set, menu input replaces every screen state.
            if (flagV) {
                return updateMenuInput() || fadeMode > 0;
            }

            switch (screenState) {

                case 0:

                    initGame();
                    return true;

                case 1:

                    // The end message stays until back, cancel or fire is pressed, and those keys
                    // are then consumed.
                    if (endedFlag) { // it has already been displayed

                        if (backPressed || cancelPressed || fireHeld) {
                            fireHeld = false;
                            cancelPressed = false;
                            backPressed = false;
                            endedFlag = false;
                            return true;
                        }

                        return false;

                    }

                    // The menu opens on cancel only when no fade is running.
                    if (awaitingInput && cancelPressed && fadeMode == 0) {

                        cancelPressed = false;

                        buildMenu((byte) 1);

                        return true;

                    }

                    if (dialogOpen) {

                        if (fireHeld || backPressed) {

                            backPressed = false;
                            fireHeld = false;
                            dialogOpen = false;

                            markTime();
                            return true;
                        }

                        return fadeMode > 0;

                    }

                    if (blinkTimer > 0) {
                        blinkTimer--;
                    }

                    if (cursorFlags > 0) {
                        cursorFlags--;
                    }

                    if (!busy) {

                        // Back toggles blocked2. While blocked2 is set, fire also toggles it off.
                        // Leaving it calls beginCameraMove(false).
                        if ((!blocked2 && backPressed) || (blocked2 && (backPressed || fireHeld))) {

                            fireHeld = false;
                            backPressed = false;
                            blocked2 = !blocked2;

                            if (!blocked2) {
                                beginCameraMove(false);
                            }

                            showMessage(
                                    (byte) 75, texts[28] + (blocked2 ? texts[29] : texts[30]), (byte) 1
                            );

                        }

                    }

                    // Gameplay, the clock and cooldowns only advance while neither blocked2 nor
                    // busy is set.
                    if (!blocked2 && !busy) {

                        updateSway();

                        updateUnits();
                        updateBullets();
                        updatePlayer();

                        nowTime = System.currentTimeMillis();

                        // Elapsed time is the current run (nowTime - lastStart) plus
                        // accumulatedTime. timeUp is only ever set here, never cleared.
                        if (!timeUp && nowTime - lastStart + accumulatedTime >= deadlineMillis) {
                            timeUp = true;
                        }

                        updateCooldowns();

                        for (int i = 0; i < 5; i++) {

                            if (cooldowns[i] > 0) {
                                cooldowns[i]--;
                            }

                        }

                    } else if (blocked2) {

                        // With gameplay paused, the arrows move the camera target 12 pixels per
                        // frame, one direction at a time, then clamp it.
                        if (leftHeld) {
                            camX -= 12;
                        } else if (rightHeld) {
                            camX += 12;
                        } else if (upHeld) {
                            camY -= 12;
                        } else if (downHeld) {
                            camY += 12;
                        }

                        clampCameraTarget();
                    }

                    if (camX == areaX && camY == areaY) {
                        return true;
                    }

                    moveCameraTowardTarget();

                    return true;

                case 2:

                    midlet.destroyApp(true);
                    return false;

                case 3: return updateBlink() || fadeMode > 0;

                case 4: return handleScrollInput();

                case 6: return handleCodeInput();

                case 7: return handleConfirm() || fadeMode > 0;

                case 8: return updateGame();

                case 9: return handleLevelSelect();

                case 10: return handleMenuInput();

                case 11: // TheEndView

                    if (fadeMode == -1) {

                        // fadeLevel rises 5 per frame, reaching 255 in 51 frames. It holds for 40
                        // frames, then falls back to 0.
                        fadeLevel += 5;

                        if (fadeLevel >= 255) {
                            fadeMode = -2;
                            fadeLevel = 255;
                            timer = 0;
                        }

                        return true;

                    } else if (fadeMode == -2) {

                        timer++;

                        if (timer >= 40) {
                            fadeMode = -3;
                        }

                        return true;

                    }

                    fadeLevel -= 5;

                    if (fadeLevel <= 0) {
                        fadeMode = 0;
                        fadeLevel = 0;
                        endImage = null;
                        // Falls through to return false. The next call goes through case 0 and
                        // re-runs initGame.
                        screenState = 0;
                        break;
                    }

                    return true;

                default:
                    return false;

            }

            return false;

        } catch (Throwable t) {
            showErrorAndExit();
            return false;
        }

    }

    /**
     * Resolves a move to (x, y) with step (dx, dy) in sub-pixels. Returns true when a blocked
     * target was freed by backing off. In that case collisionX/Y hold the corrected position and
     * deltaDx/deltaDy the remaining velocity, with the blocked axis set to 0. Returns false when
     * the target is clear or nothing frees it; in the latter case collisionX/Y are back at x, y.
     */
    private final boolean tryMove(int x, int y, int dx, int dy) {

        collisionX = x;
        collisionY = y;
        deltaDx = dx;
        deltaDy = dy;

        if (!isBlocked()) {
            return false;
        }

        // The horizontal step is retried first, so a wall stops sideways motion while a jump or
        // fall keeps going.
        if (dx != 0) {

            collisionX -= dx;

            if (!isBlocked()) {
                deltaDx = 0;
                return true;
            }

            collisionX = x;

        }

        if (dy != 0) {

            if (dy < 0) {

                // moving up: try snapping down to the next cell boundary
                int pixelY = y >> shiftBits;

                // Rounds the pixel row up to the next cell boundary; e.g. pixel 30 becomes 36,
                // stored as 36 << 4 = 576.
                if (pixelY / cellHeight * cellHeight != pixelY) {
                    collisionY = (pixelY / cellHeight + 1) * cellHeight << shiftBits;
                }

                // Set to 0 before the check so isBlocked uses the non-upward test at the snapped
                // position.
                deltaDy = 0;

                if (!isBlocked()) {
                    return true;
                }

                deltaDy = dy;
                collisionY = y;

            }

            collisionY -= dy;

            if (!isBlocked()) {
                deltaDy = 0;
                return true;
            }

            collisionY = y;

        }

        // Last resort is undoing both axes. If that is still blocked, the position is restored and
        // false is returned.
        collisionX -= dx;
        collisionY -= dy;

        if (!isBlocked()) {
            deltaDx = deltaDy = 0;
            return true;
        }

        collisionX = x;
        collisionY = y;

        return false;
    }

    /**
     * Tests whether the actor at collisionX/Y overlaps solid cells in the two cell columns ax and
     * ax+1. The sign of deltaDy picks the test, so callers must set deltaDy before each call.
     */
    private final boolean isBlocked() { // true, if the object does NOT pass through the coordinates

        boolean result = false;
        int column = 0;

        int ax = ((collisionX >> shiftBits) + offsetX) / cellWidth;
        // ay rounds the pixel row up to a cell and subtracts one; e.g. pixel y 30 gives
        // (30+11)/12-1 = 2.
        int ay = ((collisionY >> shiftBits) + cellHeight - 1) / cellHeight - 1;

        if (deltaDy < 0) {

            long maskA = 15L << ay;
            long maskB = 3L << ay;
            long maskC = 6L << ay;
            long maskD = 12L << ay;
            long maskE = 7L << ay;
            long maskF = 14L << ay;
            long maskG = 11L << ay;

            do { // up

                long field = cellBits[ax + column] & maskA;
                // The four-row window from ay blocks upward movement only when it equals one of
                // these seven patterns. Any other pattern, including a single set cell, lets the
                // actor pass.
                if (field == maskA || field == maskB || field == maskC || field == maskD || field == maskE || field == maskF || field == maskG) {
                    return true;
                }

            } while (++column < 2);

            return result;
        }

        // Only row ay+2 decides here: both accepted patterns require that bit, and row ay+1 alone
        // does not block.
        long maskA = 6L << ay;
        long maskB = 4L << ay;

        // For pixel y from -11 to 0, ay is -1. Java masks a long shift count to 63, so 6L << -1 is
        // 0, and row 0 is tested instead.
        if (maskA == 0L) {
            maskA = 1L;
        }

        if (maskB == 0L) {
            maskB = 1L;
        }

        do {

            long field = cellBits[ax + column] & maskA;
            if (field == maskA || field == maskB) {
                result = true;
                break;
            }

        } while (++column < 2);

        return result;
    }

    /**
     * Supported only when y lies exactly on a cell boundary. The cell two rows below the top (4L
     * << row) in either of the actor's columns must be set. E.g. y 36 is row 3, and bit 5 is
     * tested.
     */
    private final boolean isSupported(int x, int y) {

        int row = y / cellHeight;
        if (row * cellHeight != y) {
            return false;
        }

        int col = (x + offsetX) / cellWidth;

        long supportMask = 4L << row;

        if ((cellBits[col] & supportMask) != 0L) {
            return true;
        }

        if ((cellBits[col + 1] & supportMask) != 0L) {
            return true;
        }

        return false;
    }

    /**
     * frameCount alternates 0 and 1, so frames advance every second call. In the air, rising uses
     * rows 1 to 3 and falling uses rows 4 to 6.
     */
    private final void updateWalkFrame(int oldX, int oldY) { // calculate animation frame

        if (!onGround) {

            if (frameCount == 0 && oldY != ballY) {

                if (oldY > ballY) { // rising

                    anim++;

                    if (anim > 3) {
                        anim = 3;
                    }

                } else {

                    if (anim < 4) {
                        anim = 4;
                    } else {
                        anim++;
                    }

                    if (anim > 6) {
                        anim = 6;
                    }

                }

            }

            if (facingRight) {
                spriteSrcX = 168;
            } else {
                spriteSrcX = 144;
            }

        } else if (cooldown <= 0) {

            if (speedX == 0) {

                if (bounce) {

                    if (frameCount == 0) {

                        anim++;

                        if (anim >= 10) {
                            bounce = false;
                            anim = 0;

                            if (facingRight) {
                                spriteSrcX = 24;
                            } else {
                                spriteSrcX = 0;
                            }

                        }

                    } else if (facingRight) {
                        spriteSrcX = 168;
                    } else {
                        spriteSrcX = 144;
                    }

                } else {

                    anim = 0;

                    if (facingRight) {
                        spriteSrcX = 24;
                    } else {
                        spriteSrcX = 0;
                    }

                }

            } else {

                if (bounce) {
                    anim = 0;
                    bounce = false;
                }

                if (frameCount == 0 && oldX != ballX) {
                    anim++;
                }

                if (anim > 6) {
                    anim = 0;
                }

                if (Math.abs(speedX) <= 36) {

                    if (facingRight) {
                        spriteSrcX = 24;
                    } else {
                        spriteSrcX = 0;
                    }

                } else if (facingRight) {
                    spriteSrcX = 72;
                } else {
                    spriteSrcX = 48;
                }

            }

        } else if (!attacking) {

            if (frameCount == 0 && oldX != ballX) {
                anim++;
            }

            if (anim > 6) {
                anim = 0;
            }

            if (facingRight) {
                spriteSrcX = 120;
            } else {
                spriteSrcX = 96;
            }

        }

        // anim is the sprite row, and spriteSrcX selects the column set by facing and state.
        spriteSrcY = anim * tileHeight;

        frameCount++;

        if (frameCount > 1) {
            frameCount = 0;
        }

    }

    /**
     * Item use freezes horizontal motion and shows row 7.
     */
    private final void beginItemUse() {

        state = 2;
        stateFrame = 0;
        stateCounter = 0;
        anim = 7;

        if (facingRight) {
            spriteSrcX = 72;
        } else {
            spriteSrcX = 48;
        }

        spriteSrcY = anim * tileHeight;

        speedX = 0;

    }

    private final void updatePlayer() {

        // shift the camera lead toward the facing side
        if (facingRight) {
            // The camera lead moves 3 pixels per frame, up to a quarter of the view width; e.g. a
            // 128-pixel view allows ±32.
            if (cameraLead < viewWidth >> 2) {
                cameraLead += 3;
            }
        } else if (cameraLead > -(viewWidth >> 2)) {
            cameraLead -= 3;
        }

        if (timer > 0) {
            timer--;
        }

        if (state != 0) {
            updateStepAnimation();
            computeCameraTarget();
            return;
        }

        if (dying) {

            if (lives > 0) {
                initLevel();
            } else {
                showResult(-1);
            }

            return;

        }

        // Old coordinates
        int oldx = ballX;
        int oldy = ballY;
        int oldSrcX = spriteSrcX;
        int oldSrcY = spriteSrcY;

        boolean braking = true;
        boolean collided = false;
        boolean changed = false;

        if (cooldown <= 0) {

            if (upHeld) {

                if (onGround) { // jump
                    anim = 0;
                    fallSpeed = -72;
                }

            } else if (rightHeld) {

                facingRight = true;
                braking = false;

                // Starting or reversing adds 12 at once, then 3 per frame up to 48.
                if (speedX <= 0) {
                    speedX += 12;
                } else if (speedX < 48) {
                    speedX += 3;
                }

            } else if (leftHeld) {

                facingRight = false;
                braking = false;

                if (speedX >= 0) {
                    speedX -= 12;
                } else if (speedX > -48) {
                    speedX -= 3;
                }

            } else if (downHeld) {

                downHeld = false;
                cycleItem();
                changed = true;

            } else if (fireHeld) {

                if (onGround && activeItem != -1 && itemCounts[activeItem] > 0) {

                    boolean usable = true;

                    // bulletX == -1 means no bullet is in flight. Items 3, 4 and 5 need a free
                    // bullet slot. Item 8 is refused while any object of type 7 or 8 exists.
                    if (bulletX != -1 && (activeItem == 3 || activeItem == 4 || activeItem == 5)) {
                        usable = false;
                    } else if (activeItem == 8) {

                        int index = 0;

                        while (usable && index < objectCount) {

                            byte type = objectType[objectOrder[index]];

                            if (type != 7 && type != 8) {
                                index++;
                                continue;
                            }

                            usable = false;
                        }

                    }

                    if (usable) {
                        beginItemUse();
                        return;
                    }

                }

                // Fire is consumed whether or not an item was used, so a held key does not retry
                // every frame.
                fireHeld = false;

            }

            if (speedX != 0 || fallSpeed != 0) {

                // Samples the tile under the centre of the actor's two cells.
                int col = (ballX + cellWidth) / tileWidth;
                int row = (ballY + cellHeight) / tileHeight;

                // tile type 3 limits the speed
                if (col >= 0 && col < mapCols && row >= 0 && row < mapRows && tileMap[row][col] == 3) {

                    if (speedX > 36) {
                        speedX = 36;
                    } else if (speedX < -36) {
                        speedX = -36;
                    }

                    if (fallSpeed < -72) {
                        fallSpeed = -72;
                    }

                }

                int stepX = speedX;
                // cursorX/cursorY hold the position in sub-pixels; ballX/ballY are derived from
                // them after collision.
                cursorX += speedX;
                cursorY += fallSpeed;

                if (tryMove(cursorX, cursorY, speedX, fallSpeed)) {

                    cursorX = collisionX;
                    cursorY = collisionY;

                    speedX = deltaDx;
                    fallSpeed = deltaDy;

                    collided = true;

                }

                ballX = cursorX >> shiftBits;
                ballY = cursorY >> shiftBits;

                boolean wasGrounded = onGround;

                onGround = isSupported(ballX, ballY);

                // Clearing upHeld on landing keeps the jump branch from firing again until upHeld
                // is set anew.
                if (!wasGrounded && onGround) { // landed
                    speedX = 0;
                    upHeld = false;
                    bounce = true;
                    anim = 6;
                    bounceType = -1;
                }

                if (braking && onGround) { // slow down only when on the floor

                    if (speedX > 0) {

                        speedX -= 6;

                        if (speedX < 0) {
                            speedX = 0;
                        }

                    } else if (speedX < 0) {

                        speedX += 6;

                        if (speedX > 0) {
                            speedX = 0;
                        }

                    }

                }

                // stepX is taken before collision changes speedX. A magnitude of exactly 12 marks
                // the first frame of a start or reversal, so the step effect fires once per
                // push-off.
                if ((leftHeld || rightHeld) && collided && onGround && Math.abs(stepX) == 12) {
                    emitStepEffect(facingRight, false, false);
                }

            }

            updateWalkFrame(oldx, oldy);

        } else { // knocked back step by step

            if (!attacking) {

                // Knockback alternates 1 and 2 pixel steps, 1.5 pixels per frame on average. It
                // does not apply while attacking.
                int depth = !altStep ? 1 : 2;

                altStep = !altStep;

                cursorX += facingRight ? depth << shiftBits : -(depth << shiftBits);

                ballX = cursorX >> shiftBits;

                updateWalkFrame(oldx, oldy);

            }

            cooldown--;

            // An attack fires only on the frame cooldown reaches 0, and only if fire is still
            // held.
            if (attacking && cooldown == 0 && fireHeld) {
                useItem(activeItem);
            }

        }

        if (!onGround) {

            // Speed only grows while below 48 (3 pixels per frame). Holding up halves gravity to 3
            // and lets the player steer in the air toward the facing side.
            if (fallSpeed < 48) {

                // gravity
                if (!upHeld) {
                    fallSpeed += 6;
                } else {
                    fallSpeed += 3;

                    if (facingRight) {
                        if (speedX < 48) {
                            speedX += 3;
                        }
                    } else if (speedX > -48) {
                        speedX -= 3;
                    }

                }

            }

        } else {
            // Only frames that end on the ground record the position in safeX/safeY.
            safeX = ballX;
            safeY = ballY;
        }

        if (ballY > yMax) {
            beginRespawn();
            changed = true;
        }

        computeCameraTarget();

        // Nothing moved or changed sprite, so pickups, triggers and path movement are skipped this
        // frame.
        if (!changed && ballX == oldx && ballY == oldy && spriteSrcX == oldSrcX && spriteSrcY == oldSrcY) {
            return;
        }

        if (ballX != oldx || ballY != oldy) {

            collectItems();

            checkTriggers();

            moveAlongPath();

        }

    }

    private final void updateCamera(int oldX, int oldY) {

        redrawBorder(areaX, areaY);

        // Borders are redrawn every call. Tiles, enemies and items are refreshed only when the
        // area crosses a cell boundary.
        if (areaX / cellWidth != oldX / cellWidth || areaY / cellHeight != oldY / cellHeight) {
            updateVisibleTiles();
            updateVisibleEnemies();
            updateVisibleItems();
        }

    }

    private final void cycleItem() { // select the next available item

        if (activeItem == -1) {

            for (int i = 0; i < 10; i++) {
                // Items 0, 7 and 9 are never selectable.
                if ((i != 0) && (i != 7) && (i != 9) && (itemCounts[i] > 0)) {
                    activeItem = i;
                    paintHud((byte) -1);
                    return;
                }
            }

        } else {

            int newpos = activeItem;

            // Ten steps walk the whole ring, so if the current item is the only usable one it is
            // selected again. If none has a count, the selection becomes -1.
            for (int i = 0; i < 10; i++) {

                newpos++;

                if (newpos >= 10) {
                    newpos = 0;
                }

                if ((newpos != 0) && (newpos != 7) && (newpos != 9) && (itemCounts[newpos] > 0)) {
                    activeItem = newpos;
                    paintHud((byte) -1);
                    return;
                }

            }

            activeItem = -1;
            paintHud((byte) -1);

        }

    }

    private final void updateSway() { // advance the sway animation of animated tiles

        // Runs once every 6 calls. swayFrame goes 2, 1, 0, 1, 2…, and cycleFrame counts 0 to 3.
        if (swayTick == 0) {

            if (swayRising) {

                swayFrame++;

                if (swayFrame > 2) {
                    swayFrame = 1;
                    swayRising = false;
                }

            } else {

                swayFrame--;

                if (swayFrame < 0) {
                    swayFrame = 1;
                    swayRising = true;
                }

            }

            cycleFrame++;

            if (cycleFrame > 3) {
                cycleFrame = 0;
            }

            refreshTiles((short) 111);
            refreshTiles((short) 4);
            refreshTiles((short) 126);

        }

        swayTick++;

        if (swayTick >= 6) {
            swayTick = 0;
        }

    }

    /**
     * Edges are inclusive, so boxes that only touch (xa + aw == xb) do not overlap.
     */
    private final boolean rectsOverlap(int xa, int ya, int aw, int ah, int xb, int yb, int bw, int bh) {

        boolean overlap = false;

        int leftA = xa;
        int rightA = (xa + aw) - 1;
        int leftB = xb;
        int rightB = (xb + bw) - 1;
        int topA = ya;
        int bottomA = (ya + ah) - 1;
        int topB = yb;
        int bottomB = (yb + bh) - 1;

        if (bottomA < topB) {
            return overlap;
        }

        if (topA > bottomB) {
            return overlap;
        }

        if (rightA < leftB) {
            return overlap;
        }

        if (leftA > rightB) {
            return overlap;
        }

        overlap = true;

        return overlap;

    }

    /**
     * No bounds check: ax and ay must lie inside the map. Tile types 3 and 4 count as hazards.
     */
    private final boolean isHazardAt(int ax, int ay) {

        int v1 = (ax + cellWidth - 1) / tileWidth;
        int v2 = (ay + cellHeight - 1) / tileHeight;

        byte field = tileMap[v2][v1];

        return field == 4 || field == 3;
    }

    private final short tileAt(int i, int j) {

        // Outside the map the result is -1.
        if (i >= 0 && i < mapCols && j >= 0 && j < mapRows) {
            return (short) tileMap[j][i];
        }

        return -1;
    }

    /**
     * The probe spans four cells. Backwards it starts three cells left of ax, so it ends at ax. If
     * the start cell is blocked, unsupported or a hazard, the probe is disabled (probeX = -1) and
     * false is returned.
     */
    private final boolean startProbe(int ax, int ay, boolean dir) {

        probeStep = -1;
        probeForward = dir;
        probeX = dir ? ax : ax - 3 * cellWidth;
        probeY = ay;

        for (int idx = 0; idx < 4; idx++) {
            probeCells[idx] = -1;
        }

        if (isClearAt(ax, probeY) && isSupported(ax, probeY) && !isHazardAt(ax, probeY)) {
            return true;
        }

        probeX = -1;

        return false;
    }

    private final void spawnBullet(byte type, int x, int y, int dx, int dy) {

        bulletAnim = 0;
        bulletKind = type;
        bulletX = x;
        bulletY = y;
        bulletDx = dx;
        bulletDy = dy;

    }

    private final void setEffect(byte time, int x, int y, byte dx, byte dy) {

        effectTime = time;
        effectX = x;
        effectY = y;
        effectDx = dx;
        effectDy = dy;

    }

    private final void updateBullets() {

        if (sparkleTime > 0) {
            sparkleTime--;
        } else {
            sparkleIndex = -1;
        }

        sparkleDelay--;

        if (sparkleDelay <= 0) {

            sparkleDelay = 50 + randomInt(150);

            // Halves the random value.
            sparkleIndex = (byte) (randomInt(cardCount) >> 1);
            sparkleTime = 5;

        }

        if (blinkTick == 0) {
            blinkFrame = (byte) ((blinkFrame + 1) % 2);
        }

        blinkTick++;

        if (blinkTick > 6) {
            blinkTick = 0;
        }

        // enemy shot
        if (shotX != -1) {

            shotX += shotDx;
            shotY += shotDy;

            int pomx = shotX >> shiftBits;
            int pomy = shotY >> shiftBits;

            // The player's hit box starts offsetX in from ballX and is one cell wide and one tile
            // tall. A shot only hits while not dying and timer has run out.
            if (!dying && timer <= 0 && rectsOverlap(ballX + offsetX, ballY, cellWidth, tileHeight, pomx, pomy, cellWidth, cellHeight)) {

                shotX = -1;
                beginRespawn();

            } else if (pomx >= areaX - cellWidth && pomx <= areaX + viewWidth && pomy >= areaY - cellHeight && pomy <= areaY + viewHeight) {

                int v1 = pomx / cellWidth;
                long mask = 3L << pomy / cellHeight;

                if (v1 < 0 || v1 >= mapCols << 1 || (cellBits[v1] & mask) != 0L) {
                    shotX = -1;
                }

            } else {
                // shot out of the screen
                shotX = -1;
            }

        }

        if (animTick4 == 0) {
            animFrame4 = (byte) ((animFrame4 + 1) % 4);
        }

        animTick4++;

        if (animTick4 > 3) {
            animTick4 = 0;
        }

        if (effectTime > 0) {

            effectX += effectDx;
            effectY += effectDy;
            effectTime--;

            // A moving effect, once it runs out, is restarted as a still effect for 12 more
            // frames.
            if (effectTime <= 0 && (effectDx != 0 || effectDy != 0)) {
                effectDy = 0;
                effectDx = 0;
                effectTime = 12;
            }

        }

        if (bulletX != -1) {

            if (bulletTick == 0) {
                // Kind 0 shows 2 frames, changing every 7 calls, and falls with gravity 6 up to
                // 72. Other kinds show 4 frames, changing every 4 calls.
                bulletAnim = (byte) ((bulletAnim + 1) % (bulletKind == 0 ? 2 : 4));
            }

            bulletTick++;

            if (bulletTick > (bulletKind == 0 ? 6 : 3)) {
                bulletTick = 0;
            }

            bulletX += bulletDx;
            bulletY += bulletDy;

            if (bulletKind == 0 && bulletDy < 72) {
                bulletDy += 6;
            }

            int pomx = bulletX >> shiftBits;
            int pomy = bulletY >> shiftBits;

            // The horizontal range is the view widened by edgeMargin less one tile on each side.
            if (pomx >= areaX - edgeMargin + tileWidth && pomx <= areaX + viewWidth + edgeMargin - tileWidth && pomy >= areaY - halfHeight && pomy <= areaY + viewHeight + halfHeight) {

                int v1 = pomx / cellWidth;
                long mask = 3L << pomy / cellHeight;

                if (v1 >= 0 && v1 < mapCols << 1) {

                    if ((cellBits[v1] & mask) != 0L) {

                        if (bulletKind == 0) {

                            // Kind 0 starts a probe only when itemCounts[3] is at least 2 and the
                            // start cell is usable. Otherwise it leaves a still effect.
                            if (itemCounts[3] < 2 || !startProbe(pomx - (bulletDx >= 0 ? 0 : offsetX), (pomy - cellHeight) / cellHeight * cellHeight, bulletDx >= 0)) {
                                setEffect((byte) 12, pomx, pomy, (byte) 0, (byte) 0);
                            }

                        } else {

                            setEffect((byte) 12, pomx, pomy, (byte) 0, (byte) 0);

                            if (bulletKind == 2) { // freezeball

                                for (int i = 0; i < enemyCount; i++) {

                                    byte enemy = enemyOrder[i];

                                    // Only the first overlapping enemy with type above 9 is
                                    // frozen. boardChanged flags the new type.
                                    if (enemyType[enemy] > 9 && rectsOverlap(enemyX[enemy], enemyY[enemy], tileWidth, tileHeight, pomx, pomy, cellWidth, cellHeight)) {
                                        enemyType[enemy] = (byte) freezeEnemyType((int) enemyType[enemy]);
                                        boardChanged = true;
                                        break;
                                    }

                                }

                            }

                        }

                        // Any wall hit removes the bullet.
                        bulletX = -1;

                    }

                } else {
                    bulletX = -1;
                }

            } else {
                // bullet out of the screen
                bulletX = -1;
            }

        }

        // animTick4 was incremented above, so the probe advances once every 4 calls. It ends after
        // 10 steps.
        if (animTick4 == 0 && probeX != -1) {

            probeStep++;

            if (probeStep >= 10) {
                probeX = -1;
            } else {

                boolean stopped = false;

                for (int idx = 0; idx < 4; idx++) {

                    // Cells are visited in travel order. After the first unusable cell, every
                    // later cell gets -1.
                    int cell = probeForward ? idx : 3 - idx;
                    int cellX = probeX + cell * cellWidth;

                    int frame;

                    if (!stopped && isClearAt(cellX, probeY) && isSupported(cellX, probeY) && !isHazardAt(cellX, probeY)) {

                        // Frames rise and fall in a triangle; e.g. step 5 at idx 0 gives 5, folded
                        // to 6 - 5 = 1. Negative values mark cells the wave has not reached.
                        frame = probeStep - idx;

                        if (frame > 3) {
                            frame = 6 - frame;
                        }

                    } else {
                        frame = -1;
                        stopped = true;
                    }

                    probeCells[cell] = (byte) frame;
                }

            }

        }

    }

    private final boolean isClearAt(int x, int y) {

        int v1 = x / cellWidth;
        long mask = 3L << y / cellHeight;

        // Both rows from y's cell must be empty. Columns outside the map count as not clear.
        return v1 >= 0 && v1 < mapCols << 1 && (cellBits[v1] & mask) == 0L;
    }

}
