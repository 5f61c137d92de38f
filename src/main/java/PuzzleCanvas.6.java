import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

// Game canvas: triggers, item pickup, portals, block pushing, camera and level loading.
public final class PuzzleCanvas extends FullCanvas implements Runnable {
    private int tileWidth = 24;
    private int tileHeight = 24;
    private int cellWidth = 12;
    private int cellHeight = 12;
    private int insetX = 6;
    private int insetY = 6;
    private int fixedShift = 4;
    public String[] texts = null;
    public String message = null;
    public byte soundSetting;
    private int screenHeight;
    public boolean paused = false;
    public boolean exitRequested = false;
    private int enemyMarginX;
    private int enemyMarginY;
    private int playerX;
    private int playerY;
    private int lastPlayerX;
    private int lastPlayerY;
    private int levelRight;
    private int levelBottom;
    private int playerFixedX;
    private int playerFixedY;
    private int velocityX;
    private int velocityY;
    private int fallCounter;
    private int blinkTimer;
    private int pushTimer;
    private boolean jumping;
    private boolean falling;
    private boolean grounded;
    private boolean sliding;
    private boolean pushedFromDistance;
    private int lives;
    private int score;
    private int selectedItem;
    private byte[] itemCounts = new byte[10];
    private byte currentPortal;
    private byte enteredPortal;
    private boolean cameraTracking;
    private boolean effectOnArrival;
    private int stageBonus;
    private int timeBonus;
    private byte playerFrame;
    private int heldBlock;
    private int targetBlock;
    private int idleDelay;
    private int attackTarget;
    public int gameState;
    public int menuIndex;
    public int menuCount;
    public int frameCount;
    public int keyState;
    public byte menuPage;
    public byte difficulty;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyFire;
    public boolean keyStar;
    public boolean keyPound;
    public boolean softLeftPressed;
    public boolean softRightPressed;
    public boolean repaintPending;
    public short recordLevel;
    public long lastFrameTime;
    private int deathTimer;
    private boolean levelLoaded;
    private int stepCounter;
    private byte[] queuedItems = new byte[5];
    private boolean messageBoxVisible;
    private byte messageTimer;
    private byte[] pushedBlocks = new byte[3];
    private int cameraX;
    private int cameraY;
    private int maxCameraX;
    private int maxCameraY;
    private int cameraOffsetX;
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeedX;
    private int cameraSpeedY;
    private int cameraBrakeX;
    private int cameraBrakeY;
    private int level;
    private int savedScore;
    private int savedLives;
    private long elapsedTime;
    private boolean levelCompleted;
    private Image blocksImage;
    private Image enemiesImage;
    private Image miscImage;
    private Image barImage;
    private Image[] tileSetImages = new Image[3];
    private Image tileAnimImage;
    private byte[][] tileMap;
    private long[] occupancy;
    private int blockCount;
    private byte[] blockTypes;
    private byte[] blockStates;
    private byte[] blockFlags;
    private byte[] blockTimers;
    private byte[] blockLinks;
    private int[] blockX;
    private int[] blockY;
    private byte[] visibleBlocks;
    private byte[] activeBlocks;
    private int visibleBlockCount;
    private int activeBlockCount;
    private int triggerCount;
    private byte[] triggerTypes;
    private byte[] triggerParams;
    private int[] triggerX;
    private int[] triggerY;
    private int enemyCount;
    private byte[] enemyTypes;
    private byte[] enemyFrames;
    private byte[] enemyTimers;
    private byte[] enemyDirections;
    private byte[] enemySteps;
    private short[] enemyFlags;
    private int[] enemyX;
    private int[] enemyY;
    private int itemCount;
    private byte[] itemTypes;
    private int[] itemX;
    private int[] itemY;
    private byte[] visibleEnemies;
    private int visibleEnemyCount;
    private byte[] visibleItems;
    private int visibleItemCount;
    private int spawnX;
    private int spawnY;
    private boolean exitReached;
    private long timeLimit;
    private short idleTicks;
    private byte portalCount;
    private int[] portalX = new int[8];
    private int[] portalY = new int[8];
    private int mapWidth;
    private int mapHeight;
    private int viewWidth;
    private int viewHeight;
    private boolean fullRedraw = false;
    private boolean fastCamera = false;
    private byte noticeId;
    private byte noticeMode;
    private String noticeText;
    private int messageX;
    private int messageScroll;
    private int messageY;
    private String messageText;

    /**
     * Acts on the first trigger whose tile-sized box holds the player's centre point. For example,
     * playerX 100 gives centerX 112, inside a trigger spanning 96..119.
     */
    private final void checkTriggers() {
        int index = 0;
        int centerX = playerX + cellWidth;
        int centerY = playerY + cellHeight;
        boolean found = false;
        while (!found && index < triggerCount) {
            int left = triggerX[index];
            int top = triggerY[index];
            // message triggers reach two tiles higher
            if (centerX >= left && centerX <= left + tileWidth - 1 && centerY >= top - (triggerTypes[index] != 15 ? 0 : tileHeight << 1) && centerY <= top + tileHeight - 1) {
                found = true;
                // With found set, the loop exits and leaves index on the match.
                continue;
            }
            index++;
        }
        if (!found) {
            return;
        }
        byte type = triggerTypes[index];
        if (type == 13) {
            triggerEvent(triggerParams[index]);
        } else if (type == 15) {
            // Setting the type to -1 makes this message trigger fire only once.
            triggerTypes[index] = -1;
            messageScroll = 0;
            messageText = texts[72 + triggerParams[index]];
            messageX = 0;
            messageY = screenHeight - 14;
            messageBoxVisible = true;
            openTextBox(null, 0, 0, false);
        }
    }

    /**
     * Picks up at most one overlapping visible item per call. Item positions are fixed point,
     * shifted by fixedShift.
     */
    private final void collectItems() {
        int index = 0;
        byte item = -1;
        boolean found = false;
        while (!found && index < visibleItemCount) {
            item = visibleItems[index];
            if (rectsOverlap(playerX + insetX, playerY, cellWidth, tileHeight, (itemX[item] >> fixedShift) + insetX, (itemY[item] >> fixedShift) + insetY, cellWidth, cellHeight)) {
                found = true;
                continue;
            }
            index++;
        }
        if (!found) {
            return;
        }
        byte kind = (byte) (itemTypes[item] - 30);
        if (kind == 7) {
            lives++;
        } else if (kind == 9) {
            spawnBonus(250, itemX[item] >> fixedShift, itemY[item] >> fixedShift);
        } else if (kind != 6 && kind != 8 && (kind != 0 || itemCounts[0] >= 2) && (kind != 3 || itemCounts[3] >= 2) && itemCounts[kind] >= 1) {
            found = false;
        } else {
            itemCounts[kind]++;
            if (selectedItem == -1) {
                selectNextItem();
            }
        }
        if (found) {
            setNotice((byte) 75, texts[61 + kind], (byte) 1);
            messageTimer = 0;
            updateItemDisplay(kind);
            // move the last item into the freed slot
            visibleItems[index] = visibleItems[--visibleItemCount];
            // Decrementing first makes itemCount the index of the last item, which is copied into
            // the freed slot. The loop then re-points the visible entry that held the old last
            // index; if the removed item was the last one, no such entry remains.
            itemCount--;
            itemTypes[item] = itemTypes[itemCount];
            itemX[item] = itemX[itemCount];
            itemY[item] = itemY[itemCount];
            for (int slot = 0; slot < visibleItemCount; slot++) {
                if (itemCount == visibleItems[slot]) {
                    visibleItems[slot] = item;
                    return;
                }
            }
        }
    }

    /**
     * Moves the player to the other end of an open portal pair and pans the camera there.
     */
    private final void checkPortals() {
        int index = 0;
        boolean found = false;
        // Portals work only when no push is in progress and the player is not moving upward.
        if (pushTimer <= 0 && velocityY >= 0) {
            while (!found && index < portalCount) {
                // Only a strip insetY high at the feet is tested, for example y + 18 to y + 23 on
                // a 24-pixel sprite. An x of -1 marks an unused slot.
                if (portalX[index] != -1 && rectsOverlap(playerX + insetX, playerY + cellHeight + insetY, cellWidth, insetY, portalX[index] + insetX, portalY[index] + cellHeight + insetY, cellWidth, insetY)) {
                    found = true;
                    continue;
                }
                index++;
            }
            if (!found) {
                currentPortal = -1;
                return;
            }
            if (!isPortalOpen(index)) {
                currentPortal = -1;
                return;
            }
            // currentPortal holds the pair index, index >> 1. Landing on the exit overlaps the
            // same pair, so no jump happens until the player steps off all portals and
            // currentPortal resets to -1.
            if (currentPortal == index >> 1) {
                return;
            }
            // portals come in pairs: the other end is the neighbouring index
            int exit = index % 2 == 0 ? index + 1 : index - 1;
            if (portalX[exit] == -1) {
                currentPortal = -1;
                return;
            }
            if (!isPortalOpen(exit)) {
                currentPortal = -1;
                setNotice((byte) 75, texts[32], (byte) 1);
                return;
            }
            currentPortal = (byte) (index >> 1);
            // enteredPortal is set only while it is -1. Standing on that same portal again updates
            // currentPortal but does not teleport.
            if (enteredPortal == index) {
                return;
            }
            if (enteredPortal == -1) {
                enteredPortal = (byte) index;
            }
            velocityX = 0;
            velocityY = 0;
            fallCounter = 0;
            falling = false;
            sliding = false;
            blinkTimer = 64;
            playerX = portalX[exit];
            playerY = portalY[exit];
            // Pixel and fixed-point positions must agree, or the next physics step would move the
            // player back.
            playerFixedX = playerX << fixedShift;
            playerFixedY = playerY << fixedShift;
            lastPlayerX = playerX;
            lastPlayerY = playerY;
            placePlayer(playerX, playerY);
            startCameraMove(true);
        }
    }

    /**
     * Speeds and braking distances are reset so the pan starts from rest. One scroll step runs at
     * once.
     */
    private final void startCameraMove(boolean effectOnArrival) {
        cameraOffsetX = 0;
        centerCamera();
        cameraSpeedY = 0;
        cameraSpeedX = 0;
        cameraBrakeY = 0;
        cameraBrakeX = 0;
        cameraTracking = true;
        this.effectOnArrival = effectOnArrival;
        scrollCamera();
    }

    /**
     * Pushes or pulls blocks one cell along the player's row and returns true if they start
     * moving. Columns here are cell columns, and a block is two cells wide. If the chain is empty,
     * or the cell it would enter is off the map or occupied, it returns false and changes nothing.
     */
    private final boolean pushBlocks(boolean right, boolean pull, boolean fromDistance) {
        // A chain can be up to itemCounts[0] + 1 blocks long. collectItems caps itemCounts[0] at
        // 2, which keeps this at 3 or less, the size of pushedBlocks.
        int maxBlocks = itemCounts[0] + 1;
        int column;
        int step;
        if (right) {
            // The player is two cells wide, so the cell after it is playerX / cellWidth + 2. For
            // example, playerX 48 gives cell 4 and a start column of 6.
            column = playerX / cellWidth + 2;
            step = 2;
        } else {
            column = playerX / cellWidth - 1;
            step = -2;
        }
        int row = playerY / cellHeight;
        if (fromDistance) {
            // Starts one past the last cell column (right) or at -1 (left), so any block in the
            // row in that direction can become the nearest.
            int nearest = right ? mapWidth << 1 : -1;
            boolean hit = false;
            for (int n = 0; n < visibleBlockCount; n++) {
                byte block = visibleBlocks[n];
                byte state = blockStates[block];
                if ((state == 0 || state == 1) && blockY[block] / cellHeight == row) {
                    int blockColumn = blockX[block] / cellWidth;
                    if (right && blockColumn >= column && blockColumn <= nearest) {
                        nearest = blockColumn;
                        hit = true;
                    } else if (!right && blockColumn <= column && blockColumn >= nearest) {
                        nearest = blockColumn;
                        hit = true;
                    }
                }
            }
            if (!hit) {
                return false;
            }
            column = nearest;
        }
        if (pull) {
            maxBlocks = 1;
        }
        int count = 0;
        int n = 0;
        while (n < visibleBlockCount && count < maxBlocks) {
            byte block = visibleBlocks[n];
            byte state = blockStates[block];
            if (state != 0 && state != 1 || blockX[block] / cellWidth != column || blockY[block] / cellHeight != row) {
                n++;
                continue;
            }
            pushedBlocks[count++] = block;
            column += step;
            // The scan restarts from the first visible block after each match, so chain blocks may
            // appear in any order in visibleBlocks.
            n = 0;
        }
        if (count == 0) {
            return false;
        }
        if (pull) {
            // Pulling moves the block toward the player. This check refuses the pull when the cell
            // it would enter overlaps the player's 24-pixel span.
            if (!right) {
                column += 4;
                if (column * cellWidth + cellWidth - 1 >= playerX) {
                    return false;
                }
            } else {
                column -= 3;
                if (column * cellWidth <= playerX + tileWidth - 1) {
                    return false;
                }
            }
        } else if (!right) {
            // After a left push the column sits two cells past the last block; adding one gives
            // the single cell it moves into.
            column++;
        }
        if (column >= 0 && column < mapWidth << 1) {
            // Occupancy holds one long per cell column, with one bit per cell row. A block is two
            // cells tall, so it takes bits row and row + 1; this needs rows up to 62, i.e. maps of
            // at most 32 tiles high.
            long mask = 3L << row;
            if ((occupancy[column] & mask) != 0L) {
                return false;
            }
            // Only the single cell the leading edge enters is reserved, and it is reserved before
            // any block moves, so a second push into it is refused.
            occupancy[column] |= mask;
            for (int k = 0; k < count; k++) {
                activateBlock(pushedBlocks[k]);
                boolean movingRight = right && !pull || !right && pull;
                blockStates[pushedBlocks[k]] = movingRight ? (byte) 2 : (byte) 3;
                blockFlags[pushedBlocks[k]] = 1;
                if (k == 0) {
                    // The first block gets the long timer and the followers the short one.
                    blockTimers[pushedBlocks[k]] = 72;
                    if (fromDistance) {
                        spawnEffect((byte) 8, blockX[pushedBlocks[k]] + (right ? -4 : tileWidth - 4), blockY[pushedBlocks[k]] - 4, (byte) (movingRight ? 1 : -1), (byte) 0);
                    }
                } else {
                    blockTimers[pushedBlocks[k]] = 8;
                }
            }
            pushTimer = 8 + (fromDistance ? 1 : 0);
            this.pushedFromDistance = fromDistance;
            idleTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Puts the player's centre (playerX + cellWidth) mid-view. For example, a 176-wide view with
     * playerX 300 gives a target of 312 - 88 = 224 before clamping.
     */
    private final void centerCamera() {
        cameraTargetX = playerX + cellWidth - (viewWidth >> 1) + cameraOffsetX;
        cameraTargetY = playerY + cellHeight - (viewHeight >> 1);
        clampCamera();
    }

    /**
     * maxCamera values are never negative, so a map smaller than the view pins the camera at 0.
     */
    private final void clampCamera() {
        if (cameraTargetX < 0) {
            cameraTargetX = 0;
        } else if (cameraTargetX > maxCameraX) {
            cameraTargetX = maxCameraX;
        }
        if (cameraTargetY < 0) {
            cameraTargetY = 0;
        } else if (cameraTargetY > maxCameraY) {
            cameraTargetY = maxCameraY;
        }
    }

    private final void scrollCamera() {
        int distX = cameraTargetX - this.cameraX;
        int distY = cameraTargetY - this.cameraY;
        boolean forwardX = true;
        boolean forwardY = true;
        if (distX < 0) {
            distX = -distX;
            forwardX = false;
        }
        if (distY < 0) {
            distY = -distY;
            forwardY = false;
        }
        // accelerate while far from the target, brake when close
        if (distX != 0) {
            // cameraBrake is the sum of the speeds reached so far: the distance still needed to
            // slow down one step per frame. At speed 6 it is 1 + 2 + ... + 6 = 21 pixels. The
            // camera speeds up while the gap exceeds that plus one more step, and slows down once
            // it is smaller.
            if (distX > cameraBrakeX + cameraSpeedX) {
                // Speed is capped at 6, or at 12 while tracking a portal jump or in fast mode.
                if (cameraSpeedX < (!cameraTracking && !fastCamera ? 6 : 12)) {
                    cameraSpeedX++;
                    cameraBrakeX += cameraSpeedX;
                }
            } else if (distX < cameraBrakeX + cameraSpeedX && cameraSpeedX > 1) {
                cameraBrakeX -= cameraSpeedX;
                cameraSpeedX--;
            }
        } else {
            cameraBrakeX = 0;
            cameraSpeedX = 0;
        }
        if (distY != 0) {
            if (distY > cameraBrakeY + cameraSpeedY) {
                if (cameraSpeedY < (!cameraTracking && !fastCamera ? 6 : 12)) {
                    cameraSpeedY++;
                    cameraBrakeY += cameraSpeedY;
                }
            } else if (distY < cameraBrakeY + cameraSpeedY && cameraSpeedY > 1) {
                cameraBrakeY -= cameraSpeedY;
                cameraSpeedY--;
            }
        } else {
            cameraBrakeY = 0;
            cameraSpeedY = 0;
        }
        // The last step is clipped to the remaining distance, so the camera never passes its
        // target.
        if (distX - cameraSpeedX < 0) {
            cameraSpeedX = distX;
        }
        if (distY - cameraSpeedY < 0) {
            cameraSpeedY = distY;
        }
        int oldX = this.cameraX;
        int oldY = this.cameraY;
        this.cameraX += forwardX ? cameraSpeedX : -cameraSpeedX;
        this.cameraY += forwardY ? cameraSpeedY : -cameraSpeedY;
        redrawScrolled(oldX, oldY);
        // Tracking ends only on an exact match on both axes. The arrival effect fires at most once
        // per startCameraMove.
        if (cameraTracking && cameraTargetX == this.cameraX && cameraTargetY == this.cameraY) {
            cameraTracking = false;
            if (effectOnArrival) {
                spawnEffect((byte) 24, playerX, playerY - 4, (byte) 0, (byte) 0);
                effectOnArrival = false;
            }
        }
    }

    private final void findVisibleBlocks() {
        // Keeps blocks whose sprites may reach into the view, plus one extra cell on the left and
        // top.
        int left = cameraX - tileWidth - cellWidth + 1;
        int right = cameraX + viewWidth + tileWidth;
        // widen the range on small screens
        if (viewWidth < 128) {
            // The shift binds after the subtraction. A 96-pixel view gets 16 pixels of padding on
            // each side, so the search spans at least 128 pixels.
            int pad = 128 - viewWidth >> 1;
            left -= pad;
            right += pad;
        }
        int top = cameraY - tileHeight - cellHeight + 1;
        int bottom = cameraY + viewHeight + tileHeight;
        if (viewHeight < 128) {
            int pad = 128 - viewHeight >> 1;
            top -= pad;
            bottom += pad;
        }
        visibleBlockCount = 0;
        for (int block = 0; block < blockCount; block++) {
            int x = blockX[block];
            if (x >= left && x <= right) {
                int y = blockY[block];
                if (y >= top && y <= bottom) {
                    // Indices are stored as bytes, so they stay valid only up to 127.
                    visibleBlocks[visibleBlockCount++] = (byte) block;
                }
            }
        }
    }

    private final void findVisibleEnemies() {
        int left = cameraX - enemyMarginX;
        int top = cameraY - enemyMarginY;
        int right = cameraX + viewWidth + enemyMarginX;
        int bottom = cameraY + viewHeight + enemyMarginY;
        visibleEnemyCount = 0;
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            // Enemy positions are fixed point and compared in pixels.
            int x = enemyX[enemy] >> fixedShift;
            if (x >= left && x <= right) {
                int y = enemyY[enemy] >> fixedShift;
                if (y >= top && y <= bottom) {
                    visibleEnemies[visibleEnemyCount++] = (byte) enemy;
                }
            }
        }
    }

    private final void findVisibleItems() {
        int left = cameraX - tileWidth - cellWidth + 1;
        int right = cameraX + viewWidth + tileWidth;
        int top = cameraY - tileHeight - cellHeight + 1;
        int bottom = cameraY + viewHeight + tileHeight;
        visibleItemCount = 0;
        for (int item = 0; item < itemCount; item++) {
            int x = itemX[item] >> fixedShift;
            if (x >= left && x <= right) {
                int y = itemY[item] >> fixedShift;
                if (y >= top && y <= bottom) {
                    visibleItems[visibleItemCount++] = (byte) item;
                }
            }
        }
    }

    /**
     * loadImage keeps any image already loaded, so calling this again reloads only what
     * releaseImages cleared. Tile sets load from /ts1.png to /ts3.png.
     */
    private final void loadImages() {
        for (int n = 0; n < 3; n++) {
            tileSetImages[n] = loadImage(tileSetImages[n], new StringBuffer().append("/ts").append(n + 1).append(".png").toString());
        }
        tileAnimImage = loadImage(tileAnimImage, "/ta.png");
        enemiesImage = loadImage(enemiesImage, "/enemies.png");
        blocksImage = loadImage(blocksImage, "/blocks.png");
        miscImage = loadImage(miscImage, "/misc.png");
        barImage = loadImage(barImage, "/bar.png");
    }

    /**
     * Tile set and tile animation images are kept.
     */
    private final void releaseImages() {
        enemiesImage = null;
        blocksImage = null;
        miscImage = null;
        barImage = null;
    }

    /**
     * A resume keeps lives, score and the level number.
     */
    private final void startLevel(boolean resume, int level) {
        loadImages();
        if (!resume) {
            lives = 3;
            score = 0;
            this.level = level;
        }
        initLevel(resume, false);
    }

    private final void initLevel(boolean resume, boolean restart) {
        // clearLevel runs only for a fresh load, because a resumed load rereads only the map,
        // occupancy, triggers and portals into the kept entity arrays.
        prepareScreen(true);
        if (!resume) {
            if (restart) {
                // A restart restores the lives and score recorded when the level was first
                // entered.
                lives = savedLives;
                score = savedScore;
            } else {
                savedLives = lives;
                savedScore = score;
            }
            for (int n = 0; n < 10; n++) {
                itemCounts[n] = 0;
            }
            deathTimer = 0;
            blinkTimer = 0;
            timeBonus = 0;
            stageBonus = 0;
            clearLevel();
        }
        loadLevel(level, resume);
        if (!resume) {
            resetLevelState(false);
            selectNextItem();
            elapsedTime = 0L;
        } else {
            resetLevelState(true);
        }
        if (level != 0) {
            setNotice((byte) 75, new StringBuffer().append(texts[27]).append(level).toString(), (byte) 0);
        } else {
            noticeId = 0;
        }
        updateItemDisplay((byte) -1);
        // Music is not restarted on a restart.
        if (!restart && soundSetting == 1) {
            playLevelMusic();
        }
        repaintAll();
        if (!resume && !restart && level != 0) {
            showLevelIntro();
        }
    }

    private final void playLevelMusic() {
        // Alternates /0.mid and /1.mid by level parity; for example, level 3 plays /1.mid. A
        // negative level plays /0.mid.
        playMusic(new StringBuffer().append("/").append(level >= 0 ? level % 2 : 0).append(".mid").toString(), 3, true);
    }

    private final void setNotice(byte noticeId, String noticeText, byte noticeMode) {
        this.noticeId = noticeId;
        this.noticeText = noticeText;
        this.noticeMode = noticeMode;
    }

    /**
     * A non-null image is returned unchanged. A load failure is reported and gives null.
     */
    private final Image loadImage(Image image, String path) {
        if (image != null) {
            return image;
        }
        try {
            return Image.createImage(path);
        } catch (Throwable e) {
            reportError();
            return null;
        }
    }

    private final void clearLevel() {
        mapWidth = 0;
        mapHeight = 0;
        tileMap = null;
        occupancy = null;
        blockCount = 0;
        blockTypes = null;
        blockStates = null;
        blockFlags = null;
        blockTimers = null;
        blockLinks = null;
        blockX = null;
        blockY = null;
        visibleBlocks = null;
        visibleBlockCount = 0;
        activeBlocks = null;
        activeBlockCount = 0;
        triggerCount = 0;
        triggerTypes = null;
        triggerParams = null;
        triggerX = null;
        triggerY = null;
        enemyCount = 0;
        enemyTypes = null;
        enemyFlags = null;
        enemyFrames = null;
        enemyTimers = null;
        enemyDirections = null;
        enemySteps = null;
        enemyX = null;
        enemyY = null;
        itemCount = 0;
        itemTypes = null;
        itemX = null;
        itemY = null;
        visibleEnemies = null;
        visibleEnemyCount = 0;
        visibleItems = null;
        visibleItemCount = 0;
        spawnX = 0;
        spawnY = 0;
        exitReached = false;
        timeLimit = 0L;
        idleTicks = 0;
        levelCompleted = false;
        messageTimer = 0;
        for (int n = 0; n < 5; n++) {
            // -1 marks an empty queue slot.
            queuedItems[n] = -1;
        }
        messageBoxVisible = false;
    }

    private final void resetLevelState(boolean resume) {
        // Last pixel of the map. The camera limits are clamped to 0 when the map is smaller than
        // the view.
        levelRight = mapWidth * tileWidth - 1;
        levelBottom = mapHeight * tileHeight - 1;
        maxCameraX = levelRight - viewWidth;
        maxCameraY = levelBottom - viewHeight;
        if (maxCameraX < 0) {
            maxCameraX = 0;
        }
        if (maxCameraY < 0) {
            maxCameraY = 0;
        }
        if (!resume) {
            playerFrame = 0;
            heldBlock = -1;
            targetBlock = -1;
            attackTarget = -1;
            velocityX = 0;
            velocityY = 0;
            grounded = true;
            fallCounter = 0;
            jumping = false;
            falling = false;
            sliding = false;
            pushTimer = 0;
            stepCounter = 0;
            playerX = spawnX;
            playerY = spawnY;
            playerFixedX = playerX << fixedShift;
            playerFixedY = playerY << fixedShift;
            lastPlayerX = spawnX;
            lastPlayerY = spawnY;
            enteredPortal = -1;
            currentPortal = -1;
            placePlayer(playerX, playerY);
        }
        blinkTimer = 64;
        idleDelay = 200 + randomInt(120);
        fastCamera = false;
        cameraTracking = false;
        effectOnArrival = false;
        cameraOffsetX = 0;
        centerCamera();
        // The camera jumps straight to its target here instead of scrolling.
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        // The visibility lists depend on cameraX and cameraY, so they are rebuilt only after the
        // camera is placed.
        resetTileCache();
        renderView(cameraX, cameraY);
        findVisibleBlocks();
        findVisibleEnemies();
        findVisibleItems();
        prepareEnemies();
        spawnEffect((byte) 24, playerX, playerY - 4, (byte) 0, (byte) 0);
        fullRedraw = false;
    }

    private final void loadLevel(int index, boolean resume) {
        try {
            int skipCount = index;
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(index != -1 ? "/l.pak" : "/hs.dat"));
            // skip the preceding length-prefixed level records
            int skipped = 0;
            // Each record starts with its byte length as a short. skipBytes may skip fewer bytes
            // than asked, hence the inner loop. For index -1, /hs.dat is read and nothing is
            // skipped.
            while (skipped < skipCount) {
                int remaining = stream.readShort();
                while (true) {
                    int done = stream.skipBytes(remaining);
                    if (done >= remaining) {
                        skipped++;
                        break;
                    }
                    remaining -= done;
                }
            }
            // The length prefix of the chosen record itself.
            stream.readShort();
            mapWidth = stream.readShort();
            mapHeight = stream.readByte();
            // Seconds in the file, milliseconds here.
            timeLimit = stream.readShort() * 1000;
            tileMap = new byte[mapHeight][mapWidth];
            for (int n = 0; n < mapHeight; n++) {
                stream.readFully(tileMap[n]);
            }
            // Two longs per tile column, one for each cell column, matching the occupancy indexing
            // in pushBlocks.
            occupancy = new long[mapWidth << 1];
            for (int n = 0; n < mapWidth << 1; n++) {
                occupancy[n] = stream.readLong();
            }
            if (!resume) {
                spawnX = stream.readShort() * tileWidth;
                spawnY = stream.readByte() * tileHeight;
                enemyCount = stream.readByte();
                enemyTypes = new byte[enemyCount];
                enemyFlags = new short[enemyCount];
                enemyFrames = new byte[enemyCount];
                enemyTimers = new byte[enemyCount];
                enemyDirections = new byte[enemyCount];
                enemySteps = new byte[enemyCount];
                enemyX = new int[enemyCount];
                enemyY = new int[enemyCount];
                for (int n = 0; n < enemyCount; n++) {
                    byte type = stream.readByte();
                    short column = stream.readShort();
                    byte row = stream.readByte();
                    initEnemy(n, type, column * tileWidth, row * tileHeight, true);
                }
                blockCount = stream.readByte();
                // Block arrays have enemyCount spare entries beyond the loaded blocks, and
                // visibleBlocks and activeBlocks are sized to match.
                blockTypes = new byte[blockCount + enemyCount];
                blockStates = new byte[blockCount + enemyCount];
                blockFlags = new byte[blockCount + enemyCount];
                blockTimers = new byte[blockCount + enemyCount];
                blockLinks = new byte[blockCount + enemyCount];
                blockX = new int[blockCount + enemyCount];
                blockY = new int[blockCount + enemyCount];
                for (int n = 0; n < blockCount; n++) {
                    blockTypes[n] = stream.readByte();
                    blockStates[n] = 0;
                    blockFlags[n] = 0;
                    blockLinks[n] = -1;
                    blockX[n] = stream.readShort() * tileWidth;
                    blockY[n] = stream.readByte() * tileHeight;
                }
            } else {
                // On resume the spawn, enemy, block and item sections are read and discarded. Each
                // entry is 4 bytes: type, short column, byte row. The existing entity arrays and
                // their state are kept.
                stream.readShort();
                stream.readByte();
                byte enemyRecords = stream.readByte();
                for (int n = 0; n < enemyRecords; n++) {
                    stream.readByte();
                    stream.readShort();
                    stream.readByte();
                }
                byte blockRecords = stream.readByte();
                for (int n = 0; n < blockRecords; n++) {
                    stream.readByte();
                    stream.readShort();
                    stream.readByte();
                }
            }
            triggerCount = stream.readByte();
            triggerTypes = new byte[triggerCount];
            triggerParams = new byte[triggerCount];
            triggerX = new int[triggerCount];
            triggerY = new int[triggerCount];
            for (int n = 0; n < triggerCount; n++) {
                triggerTypes[n] = stream.readByte();
                triggerX[n] = stream.readShort();
                triggerY[n] = stream.readByte();
                // type 14 is stored in pixels, all others in tiles
                if (triggerTypes[n] != 14) {
                    triggerX[n] *= tileWidth;
                    triggerY[n] *= tileHeight;
                }
                triggerParams[n] = stream.readByte();
            }
            if (!resume) {
                itemCount = stream.readByte();
                itemTypes = new byte[itemCount];
                itemX = new int[itemCount];
                itemY = new int[itemCount];
                for (int n = 0; n < itemCount; n++) {
                    itemTypes[n] = stream.readByte();
                    itemX[n] = stream.readShort() * tileWidth << fixedShift;
                    itemY[n] = stream.readByte() * tileHeight << fixedShift;
                }
            } else {
                byte itemRecords = stream.readByte();
                for (int n = 0; n < itemRecords; n++) {
                    stream.readByte();
                    stream.readShort();
                    stream.readByte();
                }
            }
            // Slots 0 and 1 are not stored in the file. The file's portals fill from slot 2, so
            // with 8 slots the file may list at most 6.
            portalCount = (byte) (stream.readByte() + 2);
            for (int n = 2; n < portalCount; n++) {
                portalX[n] = stream.readShort() * tileWidth;
                portalY[n] = stream.readByte() * tileHeight;
            }
            if (!resume) {
                // A fresh load marks slots 0 and 1 unused; a resume keeps them.
                portalX[0] = portalX[1] = -1;
            }
            stream.close();
        } catch (Exception e) {
            reportError();
        }
        if (!resume) {
            visibleBlocks = new byte[blockCount + enemyCount];
            visibleBlockCount = 0;
            visibleEnemies = new byte[enemyCount];
            visibleEnemyCount = 0;
            visibleItems = new byte[itemCount];
            visibleItemCount = 0;
            activeBlocks = new byte[blockCount + enemyCount];
            activeBlockCount = 0;
            levelLoaded = true;
        }
        // mark the cells covered by blocks as occupied
        for (int block = 0; block < blockCount; block++) {
            int x = blockX[block];
            int y = blockY[block];
            // Block marks are ORed onto the occupancy just read from the file, two columns and two
            // rows per block.
            occupancy[x / cellWidth] |= 3L << y / cellHeight;
            occupancy[x / cellWidth + 1] |= 3L << y / cellHeight;
            // A resumed block in state 2 or 3 also reserves the third cell column after its x.
            if (resume && (blockStates[block] == 2 || blockStates[block] == 3)) {
                occupancy[x / cellWidth + 2] |= 3L << y / cellHeight;
            }
        }
    }

    /**
     * x and y are in pixels and stored in fixed point. Flag 0x10 is always set, and 32 is added
     * when facing left. Type 27 takes its frame from a different range when hasWallAt is true.
     * Unlisted types use frame 0.
     */
    private final void initEnemy(int index, byte type, int x, int y, boolean facingLeft) {
        enemyTypes[index] = type;
        enemyFlags[index] = (short) (0 | (facingLeft ? 32 : 0) | 0x10);
        enemyX[index] = x << fixedShift;
        enemyY[index] = y << fixedShift;
        enemyTimers[index] = 0;
        enemyDirections[index] = 0;
        enemySteps[index] = 0;
        byte frame = 0;
        switch (type) {
            case 20:
                frame = (byte) (facingLeft ? 0 : 3);
                break;
            case 21:
                frame = (byte) (facingLeft ? 6 : 10);
                break;
            case 22:
                frame = (byte) (facingLeft ? 40 : 43);
                break;
            case 23:
                frame = (byte) (facingLeft ? 46 : 46);
                break;
            case 24:
                frame = (byte) (facingLeft ? 26 : 29);
                break;
            case 25:
                frame = (byte) (facingLeft ? 54 : 57);
                break;
            case 26:
                frame = (byte) (facingLeft ? 64 : 69);
                break;
            case 27:
                frame = (byte) (hasWallAt(x, y) ? facingLeft ? 80 : 83 : facingLeft ? 74 : 77);
                break;
            default:
                break;
        }
        enemyFrames[index] = frame;
    }
}
