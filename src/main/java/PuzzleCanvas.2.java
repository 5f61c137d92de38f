import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends FullCanvas implements Runnable
{

    private static final byte ITEM_STONE = 1;

    private static final byte ITEM_APPLE = 20;

    private static final byte ITEM_LEMON = 21;

    private static final byte ITEM_ORANGE = 22;

    private static final byte ITEM_COFFEE = 23;

    private static final byte ITEM_GEM_RED = 24;

    private static final byte ITEM_GEM_GREEN = 25;

    private static final byte ITEM_GEM_BLUE = 26;

    private static final byte ITEM_KEY = 27;

    private static final byte SCREEN_GAME = 1;

    private static final byte SCREEN_TITLE = 3;

    private static final byte SCREEN_LEVEL_SELECT = 4;

    private static final byte SCREEN_WAIT = 5;

    private static final byte SCREEN_PASSWORD = 6;

    private static final byte SCREEN_LOAD_NOTICE = 10;

    private static final byte SCREEN_THEATER = 11;

    private static final byte SCREEN_ERROR = 12;

    private int lineHeight = 12;

    private int tileWidth = 24;

    private int tileHeight = 24;

    private int cellWidth = 12;

    private int cellHeight = 12;

    /**
     * Half of tileWidth. Pulls sparkle offsets back so they can land on either side of the tile.
     */
    private int offsetX = 6;

    private int offsetY = 6;

    /**
     * Fixed-point positions use 4 fractional bits, which is 16 units per pixel.
     */
    private int shiftBits = 4;

    public String[] texts = null;

    private static final int maxItems = 10;

    private static final int MAX_MENU = 5;

    private static final int MAX_CARDS = 8;

    public String message = null;

    public byte phase;

    private int screenWidth;

    private int screenHeight;

    private int hudTop;

    private int screenState;

    public boolean paused = false;

    public boolean exiting = false;

    private static final int MAX_LIVES = 9;

    private static final int UP_KEY = 50;

    private static final int DOWN_KEY = 56;

    private static final int LEFT_KEY = 52;

    private static final int RIGHT_KEY = 54;

    private static final int FIRE_KEY = 53;

    private static final int GAMEA_KEY_UP = -1;

    private static final int GAMEA_KEY_DOWN = -2;

    private static final int GAMEA_KEY_LEFT = -3;

    private static final int GAMEA_KEY_RIGHT = -4;

    private static final int GAMEA_KEY_FIRE = -5;

    private static final int SOFT_LEFT = -6;

    private static final int SOFT_RIGHT = -7;

    private boolean upHeld;

    private boolean downHeld;

    private boolean leftHeld;

    private boolean rightHeld;

    private boolean fireHeld;

    private boolean backPressed;

    private boolean cancelPressed;

    private int ballX;

    private int ballY;

    private int moveSteps;

    private int elapsedSeconds;

    private int cursorX;

    private int cursorY;

    private int levelIndex;

    private int fallSpeed;

    private int bounceCount;

    private int exitSrcX;

    private int dragX;

    private int timer;

    private int cooldown;

    private boolean blinkOn;

    private boolean drifting;

    private boolean facingRight;

    private boolean alert;

    private boolean flagD;

    private int lives;

    private int score;

    private int currentItem;

    private byte[] itemCounts = new byte[maxItems];

    private byte bonusA;

    private byte bonusB;

    private boolean busy;

    private boolean flagM;

    private int animFrame;

    private int animFrame3;

    private int effectX;

    private int currentTargetY;

    private byte effectTimer;

    private byte effectDx;

    private byte effectDy;

    private byte animFrame4;

    private int bulletX;

    private int targetY;

    private int boxX;

    private int boxY;

    private byte bulletKind;

    private byte bulletAnim;

    private int flyX;

    private int flyY;

    private int comboCount;

    private int flyDy;

    private byte blinkFrame;

    private boolean bonusActive;

    private int bonusTimer;

    private int bonusMax;

    private byte chainLen;

    private byte[] chainDirs = new byte[4];

    private boolean chainActive;

    public int score2;

    public int currentLevel;

    public int bonus;

    public int cameraY;

    public int animTick3;

    public int cellRow;

    public int lastKey;

    public int keys;

    public short bonusTime;

    private byte keyMod;

    private int animState;

    private int animFrame2;

    private int animTick;

    private int[] plateX = new int[MAX_MENU];

    private int[] plateY = new int[MAX_MENU];

    private short[] plateKind = new short[MAX_MENU];

    private byte[] cooldowns = new byte[MAX_MENU];

    private boolean endedFlag;

    private byte cursorFlags;

    private short hudX;

    private short hudY;

    private int areaX;

    private int areaY;

    private int saveA;

    private int saveB;

    private int saveC;

    private long accumulatedTime;

    private long lastStart;

    private boolean dirty;

    private int fadeLevel;

    private byte fadeMode;

    private boolean fadeToggle;

    private static final byte FADE_OUT = 1;

    private static final byte FADE_IN = 2;

    private Image arrowImage;

    private Image blocksImage;

    private Image frameImage;

    private Image cellSheet;

    private Image iconImage;

    private Image cursorImage;

    private Image footerImage;

    private Image backImage;

    private Graphics backBuffer;

    private Image[] tileImages = new Image[3];

    private Image overlayImage;

    private int bulletCount;

    private byte[] bulletType;

    private byte[] bulletKind2;

    private byte[] bulletOwner;

    private byte[] frameIdD;

    private byte[] frameIdE;

    private int[] bulletX2;

    private int[] bulletY;

    private byte[] enemyOrder;

    private byte[] activeUnits;

    private int enemyCount;

    private int activeCount;

    private int enemyCount2;

    private byte[] enemyKind;

    private byte[] enemyDirA;

    private byte[] enemyDirB;

    private byte[] enemyStateA;

    private byte[] enemyDirs;

    private short[] enemyFlags;

    private int[] enemyPixelX;

    private int[] enemyPixelY;

    private int extraCount;

    private byte[] extraType;

    private int[] extraA;

    private int[] extraB;

    private byte[] itemQueue;

    private int itemQueueCount;

    private byte[] levelData;

    private int levelSize;

    private int dataOffset;

    private int dataLimit;

    private short checksum;

    private byte cardCount;

    private int[] cardX = new int[MAX_CARDS];

    private int[] cardY = new int[MAX_CARDS];

    private Image bufferImage;

    private Graphics bufferGraphics;

    private Image endImage;

    private boolean dialogOpen = false;

    private boolean blocked2 = false;

    private boolean flagV = false;

    private boolean awaitingInput = false;

    private byte blinkTimer;

    private byte menuAttrC;

    private String messageText;

    private int cursorMax;

    private int boxWidth;

    private int boxCenterY;

    /**
     * Restores the saved game from record 3 by reading fields in a fixed order and width. Every
     * read must match the byte layout of the record, because one extra, missing or resized field
     * shifts every later value. Any read or array error leads to showErrorAndExit.
     */
    private final void loadGameState()
    {
        prepareLoad();
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(readRecord(3));
            dataStream = new DataInputStream(byteStream);
            saveA = dataStream.readByte();
            lives = dataStream.readByte();
            saveC = dataStream.readByte();
            score = dataStream.readInt();
            saveB = dataStream.readInt();
            // Stored as a 4-byte int and widened to long here, so only elapsed times that fit in
            // an int survive a save.
            accumulatedTime = dataStream.readInt();
            dirty = dataStream.readBoolean();
            ballX = dataStream.readInt();
            ballY = dataStream.readInt();
            moveSteps = dataStream.readInt();
            elapsedSeconds = dataStream.readInt();
            cursorX = dataStream.readInt();
            cursorY = dataStream.readInt();
            levelIndex = dataStream.readByte();
            fallSpeed = dataStream.readByte();
            bounceCount = dataStream.readInt();
            exitSrcX = dataStream.readInt();
            dragX = dataStream.readInt();
            timer = dataStream.readInt();
            cooldown = dataStream.readByte();
            flagD = dataStream.readBoolean();
            blinkOn = dataStream.readBoolean();
            drifting = dataStream.readBoolean();
            facingRight = dataStream.readBoolean();
            alert = dataStream.readBoolean();
            animState = dataStream.readInt();
            animFrame2 = dataStream.readInt();
            animTick = dataStream.readInt();
            bonusA = dataStream.readByte();
            bonusB = dataStream.readByte();
            currentItem = dataStream.readByte();
            // The count of 10 equals maxItems and the itemCounts length. Changing one without the
            // others breaks the layout.
            for(int index = 0; index < 10; index++)itemCounts[index] = dataStream.readByte();
            effectTimer = dataStream.readByte();
            effectX = dataStream.readInt();
            currentTargetY = dataStream.readInt();
            effectDx = dataStream.readByte();
            effectDy = dataStream.readByte();
            bulletKind = dataStream.readByte();
            bulletX = dataStream.readInt();
            targetY = dataStream.readInt();
            boxX = dataStream.readInt();
            boxY = dataStream.readInt();
            flyX = dataStream.readInt();
            flyY = dataStream.readInt();
            comboCount = dataStream.readInt();
            flyDy = dataStream.readInt();
            bonusActive = dataStream.readBoolean();
            bonusTimer = dataStream.readInt();
            bonusMax = dataStream.readInt();
            chainLen = dataStream.readByte();
            // The 4 matches the chainDirs length.
            for(int index = 0; index < 4; index++)chainDirs[index] = dataStream.readByte();
            chainActive = dataStream.readBoolean();
            // Only the first two card positions are stored. The other cards keep their current
            // values.
            cardX[0] = dataStream.readInt();
            cardY[0] = dataStream.readInt();
            cardX[1] = dataStream.readInt();
            cardY[1] = dataStream.readInt();
            // Each array length is read before any contents. A negative length throws and ends in
            // the error path. These four arrays are only allocated here, and their contents are
            // not read from the record.
            enemyOrder = new byte[dataStream.readInt()];
            itemQueue = new byte[dataStream.readInt()];
            levelData = new byte[dataStream.readInt()];
            activeUnits = new byte[dataStream.readInt()];
            // One slot count sizes all seven parallel bullet arrays, so they always share an index
            // range.
            int bulletSlots = dataStream.readInt();
            bulletType = new byte[bulletSlots];
            bulletKind2 = new byte[bulletSlots];
            bulletOwner = new byte[bulletSlots];
            frameIdD = new byte[bulletSlots];
            frameIdE = new byte[bulletSlots];
            bulletX2 = new int[bulletSlots];
            bulletY = new int[bulletSlots];
            int enemySlots = dataStream.readInt();
           enemyKind = new byte[enemySlots];
            enemyFlags = new short[enemySlots];
            enemyDirA = new byte[enemySlots];
            enemyDirB = new byte[enemySlots];
            enemyStateA = new byte[enemySlots];
            enemyDirs = new byte[enemySlots];
            enemyPixelX = new int[enemySlots];
            enemyPixelY = new int[enemySlots];
            int extraSlots = dataStream.readInt();
            extraType = new byte[extraSlots];
            extraA = new int[extraSlots];
            extraB = new int[extraSlots];
            dataOffset = dataStream.readInt();
            dataLimit = dataStream.readInt();
            checksum = dataStream.readShort();
            // The live count is both the loop bound and the stored bulletCount. It must not exceed
            // bulletSlots, or the loop throws and the error path runs. The same holds for the
            // unit, enemy and extra counts below.
            int bulletTotal = bulletCount = dataStream.readInt();
            for(int index = 0; index < bulletTotal; index++)
            {
                bulletType[index] = dataStream.readByte();
                bulletKind2[index] = dataStream.readByte();
                bulletOwner[index] = dataStream.readByte();
                frameIdD[index] = dataStream.readByte();
                frameIdE[index] = dataStream.readByte();
                bulletX2[index] = dataStream.readInt();
                bulletY[index] = dataStream.readInt();
            }
            int unitTotal = activeCount = dataStream.readInt();
            for(int index = 0; index < unitTotal; index++)activeUnits[index] = dataStream.readByte();
            int enemyTotal = enemyCount2 = dataStream.readInt();
            for(int index = 0; index < enemyTotal; index++)
            {
                enemyKind[index] = dataStream.readByte();
                enemyFlags[index] = dataStream.readShort();
                enemyDirA[index] = dataStream.readByte();
                enemyDirB[index] = dataStream.readByte();
                enemyStateA[index] = dataStream.readByte();
                enemyDirs[index] = dataStream.readByte();
                enemyPixelX[index] = dataStream.readInt();
                enemyPixelY[index] = dataStream.readInt();
            }
            int extraTotal = extraCount = dataStream.readInt();
            for(int index = 0; index < extraTotal; index++)
            {
                extraType[index] = dataStream.readByte();
                extraA[index] = dataStream.readInt();
                extraB[index] = dataStream.readInt();
            }
        }
        catch(Exception ex)
        {
            showErrorAndExit();
        }
        finally
        {
            if(dataStream != null)
            {
                try{dataStream.close();}
                catch(Exception exception){}
                dataStream = null;
            }
            if(byteStream != null)
            {
                try{byteStream.close();}
                catch(Exception exception){}
                byteStream = null;
            }
        }
    }

    /**
     * A record 3 of at most one byte, as written by clearSaveFlag, means there is no saved game. A
     * missing store or record throws. The whole "PWData" store is then deleted before the error
     * screen.
     */
    private final boolean hasSavedGame()
    {
        boolean found = false;
        try
        {
            RecordStore store = RecordStore.openRecordStore("PWData", false);
            if(store.getRecordSize(3) <= 1)found = false;
            else found = true;
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            try{RecordStore.deleteRecordStore("PWData");}
            catch(Exception ignored){}
            showErrorAndExit();
        }
        return found;
    }

    /**
     * The single zero byte only marks the save as empty. hasSavedGame treats any record of one
     * byte or less as absent.
     */
    private final void clearSaveFlag()
    {
        byte[] data = new byte[1];
        data[0] = 0;
        writeRecord(3, data);
    }

    /**
     * The store is opened without creating it, so it must already exist. On any failure the whole
     * store is deleted and null is returned after showErrorAndExit.
     */
    private final byte[] readRecord(int id)
    {
        byte[] data = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore("PWData", false);
            data = store.getRecord(id);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            try{RecordStore.deleteRecordStore("PWData");}
            catch(Exception ignored){}
            showErrorAndExit();
        }
        return data;
    }

    /**
     * setRecord replaces an existing record and never adds one, so record id must already exist. A
     * failure deletes the entire store.
     */
    private final void writeRecord(int id, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("PWData", false);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            try{RecordStore.deleteRecordStore("PWData");}
            catch(Exception ignored){}
            showErrorAndExit();
        }
    }

    /**
     * Switches to the wait screen only for this paint. serviceRepaints blocks until paint has run,
     * so the state can be restored right after it. Restoring it before that call would paint the
     * real screen instead.
     */
    private final void repaintNow()
    {
        int savedState = screenState;
        screenState = SCREEN_WAIT;

        repaint();
        serviceRepaints();
        screenState = savedState;
    }

    /**
     * Key handlers only set or clear flags and take no action. A flag stays true until the
     * matching release arrives.
     */
    public final void keyPressed(int key)
    {
        if(key == 0)return;
        if(key == SOFT_LEFT)
        {
            backPressed = true;
            return;
        }
        if(key == SOFT_RIGHT)
        {
            cancelPressed = true;
            return;
        }
        // 50, 56, 52, 54 and 53 equal the MIDP KEY_NUM codes for 2, 8, 4, 6 and 5. Each maps to
        // the same flag as its negative direction code.
        if(key == UP_KEY)upHeld = true;
        else if(key == DOWN_KEY)downHeld = true;
        else if(key == LEFT_KEY)leftHeld = true;
        else if(key == RIGHT_KEY)rightHeld = true;
        else if(key == FIRE_KEY)fireHeld = true;
        else if(key == GAMEA_KEY_UP)upHeld = true;
        else if(key == GAMEA_KEY_DOWN)downHeld = true;
        else if(key == GAMEA_KEY_LEFT)leftHeld = true;
        else if(key == GAMEA_KEY_RIGHT)rightHeld = true;
        else if(key == GAMEA_KEY_FIRE)fireHeld = true;
    }

    public final void keyReleased(int key)
    {
        if(key == 0)return;
        if(key == SOFT_LEFT)
        {
            backPressed = false;
            return;
        }
        if(key == SOFT_RIGHT)
        {
            cancelPressed = false;
            return;
        }
        if(key == UP_KEY)upHeld = false;
        else if(key == DOWN_KEY)downHeld = false;
        else if(key == LEFT_KEY)leftHeld = false;
        else if(key == RIGHT_KEY)rightHeld = false;
        else if(key == FIRE_KEY)fireHeld = false;
        else if(key == GAMEA_KEY_UP)upHeld = false;
        else if(key == GAMEA_KEY_DOWN)downHeld = false;
        else if(key == GAMEA_KEY_LEFT)leftHeld = false;
        else if(key == GAMEA_KEY_RIGHT)rightHeld = false;
        else if(key == GAMEA_KEY_FIRE)fireHeld = false;
    }

    /**
     * Draw order sets layering: background, cards, items, enemies, cursor, pickups, sprites,
     * floating numbers, fade, then the footer and dialogs on top.
     */
    private final void paintGame(Graphics graphics)
    {
        drawBuffer(graphics, areaX, areaY);

        for(int index = 0; index < cardCount; index++)
        {
            if(cardX[index] != -1)
            {
                // Cards come in pairs (index >> 1). The pair equal to keyMod is drawn from
                // cursorImage instead of the card sheet.
                if((index >> 1) != keyMod)
                    drawRegion(graphics, cellSheet, 264, 96 + ((index >> 1) * tileHeight), tileWidth, tileHeight, (cardX[index] - areaX), (cardY[index] - areaY));
                else
                    drawRegion(graphics, cursorImage, 29, 0, tileWidth, tileHeight, (cardX[index] - areaX), (cardY[index] - areaY));
            }
        }

        paintItems(graphics, areaX, areaY);
        paintEnemies(graphics, areaX, areaY);

        // Bit 2 of timer hides the cursor for 4 ticks out of every 8, so it blinks.
        if(!flagM && (timer & 4) == 0)paintCursor(graphics, areaX, areaY);

        paintPickups(graphics, areaX, areaY);
        paintSprites(graphics, areaX, areaY);

        for(int index = 0; index < MAX_MENU; index++)
        {
            // The number rises as its cooldown falls. Cooldown 40 draws at plateY, and cooldown 10
            // draws (40 - 10) / 3 = 10 pixels higher.
            if(cooldowns[index] > 0)
                drawNumber(plateKind[index], graphics, plateX[index] - areaX, (plateY[index] - ((40 - cooldowns[index]) / 3)) - areaY, true);
        }

        if(fadeMode > 0)paintFade(graphics);
        // drawRegion leaves the clip set to its last rectangle, so the clip must be reset before
        // full-screen drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(footerImage, 0, screenHeight - 24, 20);

        if((cursorFlags & 4) != 0)
            drawRegion(graphics, iconImage, 175, 0, 16, 16, hudX, hudY);

        if(dialogOpen)
            drawMessageBox(graphics, texts[25], (byte)0, 0);
        else if(!flagV && blinkTimer > 0)
            drawMessageBox(graphics, messageText, menuAttrC, 0);

        if(endedFlag)
        {
            // Worked example: hudTop 31, lineHeight 12 and cursorMax 3 give ((24 / 12) + 3) * 12 +
            // 9 = 69.
            int panelHeight = ((((hudTop - 7) / lineHeight) + cursorMax) * lineHeight) + 9;
            drawPanel(graphics, (screenWidth - boxWidth) >> 1, (boxCenterY - 5), boxWidth, panelHeight, 12615680, 9461760);
            drawTextPanel(graphics, 0, 0, false);
        }
    }

    public final void paint(Graphics graphics)
    {
        switch(screenState)
        {
            case SCREEN_GAME:
                paintGame(graphics);

                break;
            case SCREEN_TITLE:
                drawBuffer(graphics, 0, 0);
                if(fadeMode > 0)paintFade(graphics);
                break;
            case SCREEN_LEVEL_SELECT:
                drawTextPanel(graphics, 12615680, 9461760, true);
                drawSoftKeys(graphics, null, texts[16]);
                break;
            case SCREEN_WAIT:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                drawMessageBox(graphics, texts[26], (byte)0, 0);

                // Returns early, so the menu and the input arrow are never drawn over the wait
                // screen.
                return;
            case SCREEN_PASSWORD:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(bufferImage, 0, 0, 20);
                drawCodeCursor(graphics);
                break;
            case 7:
                if(fadeMode > 0)paintGame(graphics);
                else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(footerImage, 0, screenHeight - 24, 20);
                }
                drawHelp(graphics);
                break;
            case 8:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(bufferImage, 0, 0, 20);
                paintCursor(graphics, 0, 0);
                paintSprites(graphics, 0, 0);
                break;
            case 9:
                drawLevelSelect(graphics);
                break;
            case SCREEN_LOAD_NOTICE:
                drawTextPanel(graphics, 12615680, 9461760, true);
                drawSoftKeys(graphics, texts[21], texts[22]);
                break;
            case SCREEN_THEATER:
                // fadeLevel serves here as the grey level of the background.
                graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(endImage, screenWidth >> 1, screenHeight >> 1, 3);
                break;
            case SCREEN_ERROR:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            default:
                break;
        }

        if(flagV)drawMenu(graphics);

        if(awaitingInput)
        {
            if(fadeMode == 0)
            {
                // On the title screen the arrow blinks with blinkOn. Elsewhere it shows whenever
                // no fade runs.
                if(screenState != SCREEN_TITLE || !blinkOn)
                    drawRegion(graphics, arrowImage, 0, 6, 11, 6, (screenWidth - 11) - 1, (screenHeight - 6) - 2);
            }
        }
    }

    /**
     * Works on local copies, so painting never changes fadeLevel or fadeToggle; advanceFade
     * advances them. Each row's band shrinks by alternately 2 and 1 pixels, which staggers the
     * rows. The fade sweeps bottom-up on FADE_OUT and top-down on FADE_IN.
     */
    private final void paintFade(Graphics graphics)
    {
        int level = fadeLevel;
        boolean toggle = fadeToggle;

        // Ceiling division covers a partial last row. For example, a height of 208 with 24-pixel
        // tiles gives (208 + 23) / 24 = 9 rows.
        int rows = ((screenHeight + tileHeight) - 1) / tileHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        int y;
        switch(fadeMode)
        {
            case FADE_OUT:
                y = (rows - 1) * tileHeight;
                for(int row = 0; row < rows; row++)
                {
                    graphics.fillRect(0, y, screenWidth, tileHeight - level);
                    level -= toggle ? 1 : 2;
                    toggle = !toggle;
                    if(level < 0)level = 0;
                    y -= tileHeight;
                }
                // Ends the fade once even the last row's level reaches a full tile. With 9 rows,
                // starting with toggle false, the steps sum to 2+1+2+1+2+1+2+1+2 = 14, so
                // fadeLevel must reach 24 + 14 = 38.
                if(level >= tileHeight)fadeMode = 0;
                break;
            case FADE_IN:
                y = 0;
                for(int row = 0; row < rows; row++)
                {
                    graphics.fillRect(0, y, screenWidth, level);
                    level -= toggle ? 1 : 2;
                    toggle = !toggle;
                    if(level < 0)level = 0;
                    y += tileHeight;
                }
                if(level >= tileHeight)fadeMode = 0;
                break;
	 default:
	}
    }

    /**
     * Alternates steps of 2 and 1, averaging 1.5 per call, the same pattern paintFade uses between
     * rows.
     */
    private final void advanceFade()
    {
        fadeLevel += fadeToggle ? 1 : 2;
        fadeToggle = !fadeToggle;
    }

    private final void paintCursor(Graphics graphics, int x, int y)
    {
        drawRegion(graphics, frameImage, exitSrcX, dragX, tileWidth, tileHeight, ballX - x, ballY - y);
    }

    /**
     * flyX, flyY, bulletX and targetY carry shiftBits fractional bits and are shifted down to
     * pixels. A value of -1 means not shown.
     */
    private final void paintSprites(Graphics graphics, int x, int y)
    {
        if(flyX != -1)drawRegion(graphics, frameImage, (bonusActive ? 132 : 132), (bonusActive ? 192 : 168) + (blinkFrame * cellHeight), cellWidth, cellHeight, (flyX >> shiftBits) - x, (flyY >> shiftBits) - y);

        if(effectTimer > 0)drawRegion(graphics, frameImage, 120, 168 + (animFrame4 * cellHeight), cellWidth, cellHeight, effectX - x, currentTargetY - y);

        if(bulletX != -1)
        {
            if(bulletKind == 0)
                drawRegion(graphics, frameImage, 132, 192 + (bulletAnim * cellHeight), cellWidth, cellHeight, (bulletX >> shiftBits) - x, (targetY >> shiftBits) - y);
            else
                drawRegion(graphics, frameImage, 120, 168 + (bulletAnim * cellHeight), cellWidth, cellHeight, (bulletX >> shiftBits) - x, (targetY >> shiftBits) - y);
        }

        // bonusTimer is used as the x position of the chain and bonusMax as its y. -1 hides the
        // chain, and negative chainDirs entries are skipped.
        if(bonusTimer != -1)
        {
            for(int index = 0; index < 4; index++)
            {
                byte dir = chainDirs[index];
                if(dir >= 0)drawRegion(graphics, frameImage, 96 + (dir * cellWidth), 216, cellWidth, tileHeight, (bonusTimer + (index * cellWidth)) - x, bonusMax - y);
            }
        }
    }

    private final void paintItems(Graphics graphics, int x, int y)
    {
        for(int index = 0; index < enemyCount; index++)
        {
            byte slot = enemyOrder[index];
            // Types up to 9 come from blocksImage: column type - 1 and row bulletOwner. Other
            // types use a cellSheet frame plus an overlay. A type outside 20..27 falls back to
            // frame 0.
            if(bulletType[slot] <= 9)drawRegion(graphics, blocksImage, ((bulletType[slot] - ITEM_STONE) * tileWidth), bulletOwner[slot] * tileHeight, tileWidth, tileHeight, (bulletX2[slot] - x), bulletY[slot] - y);
            else
            {
                int frame = 0;
                switch(bulletType[slot])
                {
                    case ITEM_APPLE:
                        frame = 0;
                        break;
                    case ITEM_LEMON:
                        frame = 6;
                        break;
                    case ITEM_ORANGE:
                        frame = 40;
                        break;
                    case ITEM_COFFEE:
                        frame = 46;
                        break;
                    case ITEM_GEM_RED:
                        frame = 35;
                        break;
                    case ITEM_GEM_GREEN:
                        frame = 54;
                        break;
                    case ITEM_GEM_BLUE:
                        frame = 64;
                        break;
                    case ITEM_KEY:
                        frame = 74;
                        break;
	         default:
		}

                paintTile(bulletX2[slot], bulletY[slot], (byte)frame, graphics, x, y);
                drawRegion(graphics, frameImage, 96, 168, tileWidth, tileHeight, bulletX2[slot] - x, bulletY[slot] - y);
                // The sparkle is drawn at a new random offset on each paint, except while any
                // blocking state is set.
                if(!blocked2 && !busy && !dialogOpen && !flagV)
                {
                    byte kind = bulletKind2[slot];
                    if(kind == 6 || kind == 7 || kind == 8)
                        drawRegion(graphics, frameImage, 120, 168 + (animFrame4 * cellHeight), cellWidth, cellHeight, ((bulletX2[slot] - offsetX) + randomInt(tileWidth)) - x, ((bulletY[slot] - offsetY) + randomInt(tileHeight)) - y);
                }
            }
        }
    }

    private final void paintEnemies(Graphics graphics, int x, int y)
    {
        for(int index = 0; index < levelSize; index++)
        {
            byte item = levelData[index];
            // levelData holds indices into the extra arrays. extraType starts at 30, so type 30
            // uses icon column 16, and the icon is inset 3 pixels within its 22x22 frame.
            drawRegion(graphics, iconImage, 16 + ((extraType[item] - 30) * 16), 0, 16, 16, (extraA[item] >> shiftBits) - x + 3, (extraB[item] >> shiftBits) - y + 3);
            drawRegion(graphics, frameImage, 96, 192, 22, 22, (extraA[item] >> shiftBits) - x, (extraB[item] >> shiftBits) - y);
        }
    }

    private final void paintHud(byte selected)
    {
        // Draws the HUD into the top 24 rows of the back buffer, tiling backImage every 48 pixels.
        backBuffer.setClip(0, 0, screenWidth, 24);
        for(int px = 0; px < screenWidth; px += 48)backBuffer.drawImage(backImage, px, 0, 20);

        int x = 2;
        for(int slot = 0; slot < maxItems; slot++)
        {
            // Slots 7 and 9 get no icon, so 8 icons are placed 18 pixels apart. The last one sits
            // at x = 2 + 7 * 18 = 128.
            if(slot != 7 && slot != 9)
            {
                if(slot == currentItem)drawRegion(backBuffer, cursorImage, 0, 0, 20, 20, x - 2, 2);
                drawRegion(backBuffer, iconImage, 16 + (slot * 16), 0, 16, 16, x, 4);
                if(slot == selected)
                {
                    cursorFlags = 75;
                    hudX = (short)x;
                    // With a height of 208 this is 208 - 24 + 4 - 16 = 172, 12 pixels above the
                    // footer's top edge.
                    hudY = (short)((screenHeight - 24) + 4 - 16);
                }
                if(itemCounts[slot] <= 0)drawRegion(backBuffer, iconImage, 0, 0, 16, 16, x, 4);
                x += 18;
            }
        }

        drawRegion(backBuffer, cursorImage, 20, 0, 9, 9, ((screenWidth - 2) - 18) - 9, 13);
        // The display is capped at MAX_LIVES, so it never needs more than one digit.
        drawNumber(lives > MAX_LIVES ? MAX_LIVES : lives, backBuffer, (screenWidth - 2) - 12, 14, false);
        drawNumber(score, backBuffer, screenWidth - 2, 3, false);
    }

    private final void paintPickups(Graphics graphics, int x, int y)
    {
        for(int index = 0; index < itemQueueCount; index++)
        {
            byte item = itemQueue[index];
            byte dir = enemyDirA[item];
            paintTile(enemyPixelX[item] >> shiftBits, enemyPixelY[item] >> shiftBits, dir, graphics, x, y);
            // The sparkle shows only when the low three flag bits equal 4.
            if((enemyFlags[item] & 7) == 4 && !blocked2 && !busy && !dialogOpen && !flagV)
                drawRegion(graphics, frameImage, 120, 168 + (animFrame4 * cellHeight), cellWidth, cellHeight, ((enemyPixelX[item] >> shiftBits) - offsetX + randomInt(tileWidth)) - x, ((enemyPixelY[item] >> shiftBits) - offsetY + randomInt(tileHeight)) - y);
        }
    }

    /**
     * cellSheet stores 8 frames per column. Frame 35 gives column 4, row 3, which is source (96,
     * 72) with 24-pixel tiles.
     */
    private final void paintTile(int x, int y, byte index, Graphics graphics, int camX, int camY)
    {
        int col = index >> 3;
        drawRegion(graphics, cellSheet, col * tileWidth, (index - (col << 3)) * tileHeight, tileWidth, tileHeight, x - camX, y - camY);
    }

    /*
     * Draws the source rectangle of the image at the destination,
     * clipped to the rectangle's size.
     */
    private final void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int dstX, int dstY)
    {
        graphics.setClip(dstX, dstY, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Offsetting by the source position makes the
        // clip window show just that region.
        graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * The overlay holds 4 frames per row, so index 5 gives source (24, 24). It relies on the clip
     * set by drawTile.
     */
    private final void drawOverlayTile(int x, int y, int index)
    {
        int row = index >> 2;
        int py = row * tileHeight;
        int px = (index - (row << 2)) * tileWidth;
        bufferGraphics.drawImage(overlayImage, x - px, y - py, 20);
    }

    /**
     * Overlay frames replace tile 111 (from animFrame) and tiles 4 and 126 (from animFrame3) while
     * their counter is non-zero.
     */
    private final void drawTile(short tile, int x, int y)
    {
        bufferGraphics.setClip(x, y, tileWidth, tileHeight);
        if(tile == 111 && animFrame != 0)
            drawOverlayTile(x, y, animFrame - 1);
        else if(tile == 4 && animFrame3 != 0)
            drawOverlayTile(x, y, 1 + animFrame3);
        else if(tile == 126 && animFrame3 != 0)
            drawOverlayTile(x, y, 4 + animFrame3);
        else
        {
            // Each of the three tile images holds 64 tiles, 16 per row, so tile must stay below
            // 192. Tile 83 gives image 1, sub-index 19, source (72, 24).
            int group = tile >> 6;
            short sub = (short)(tile - (group << 6));
            int row = sub >> 4;
            int py = row * tileHeight;
            int px = (sub - (row << 4)) * tileWidth;
            bufferGraphics.drawImage(tileImages[group], x - px, y - py, 20);
        }
    }

    /**
     * Adds the time since markTime. Calling it twice without markTime counts that stretch twice.
     */
    private final void stopTimeNow()
    {
        accumulatedTime += System.currentTimeMillis() - lastStart;
    }

    private final void markTime(){lastStart = System.currentTimeMillis();}
}
